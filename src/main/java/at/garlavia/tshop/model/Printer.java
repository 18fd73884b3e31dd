/*
 * Describes a receipt printer by name, plus the raw command bytes it accepts to open a cash drawer
 * and to cut paper. `createPrinter` maps a numeric printer type to a preset, and the getters turn
 * those byte arrays into strings to send to the device.
 */
package at.garlavia.tshop.model;

public class Printer
{
	private String name;
	private int[] drawerCmd;
	private int[] cutterCmd;

	public Printer(String name, int[] drawerCmd, int[] cutterCmd)
	{
		this.name = name;
		this.drawerCmd = drawerCmd;
		this.cutterCmd = cutterCmd;
	}

	/**
	 * Type ids 0 and 1 select presets. Any other id gives a printer named "-" whose drawer and
	 * cutter commands are empty, so both getters return an empty string.
	 */
	public static Printer createPrinter(int printerTypeId)
	{
		Printer p;
		switch (printerTypeId)
		{
			case 0:
				p = new Printer("Citizen CBM-210/CBM-220", new int[]{0x07}, new int[]{});
				break;

			case 1:
				p = new Printer("Citizen CBM-230", new int[]{0x1B, 0x70, 0x0, 0x32, 0xFA}, new int[]{});
				break;

			default:
				p = new Printer("-", new int[]{}, new int[]{});
		}

		return p;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Each int becomes one char of the result. The values here all fit in one byte, so the string
	 * carries the command bytes one-to-one.
	 */
	public String getDrawerCmd() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<drawerCmd.length; i++)
			sb.append((char)drawerCmd[i]);
		return sb.toString();
	}
	public String getCutterCmd() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<cutterCmd.length; i++)
			sb.append((char)cutterCmd[i]);
		return sb.toString();
	}
}
