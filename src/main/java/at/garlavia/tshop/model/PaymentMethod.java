/*
 * Holds one way a customer can pay: its id, display name, an intent string, and whether it is
 * enabled and whether it is a system method. Only `getId` computes anything. It shifts the ids of
 * non-system methods by a fixed offset, so system and user-defined ids come back in separate
 * ranges.
 */
package at.garlavia.tshop.model;

public class PaymentMethod
{
	private long id;
	private String name;
	private String intentStr;
	private boolean enabled;
	private boolean system;

	public PaymentMethod(long id, String name, String intentStr, boolean enabled, boolean system)
	{
		this.setId(id);
		this.setName(name);
		this.setIntentStr(intentStr);
		this.setEnabled(enabled);
		this.setSystem(system);
	}

	public long getId()
	{
		// The stored id stays raw and only the returned value is shifted. For example, a
		// user-defined method stored with id 3 reports 3 + `Invoice.CHECKOUT_TYPE_USERDEFINED`.
		// Passing `getId()` back into `setId` would add the offset twice.
		return isSystem() ? id : id+Invoice.CHECKOUT_TYPE_USERDEFINED;
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIntentStr() {
		return intentStr;
	}

	public void setIntentStr(String intentStr)
	{
		this.intentStr = intentStr;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
