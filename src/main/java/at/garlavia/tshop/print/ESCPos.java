/*
 * Turns text, style, barcode, QR, two-dimensional code and image calls into ESC/POS control byte
 * sequences and pushes each piece straight to the PrinterConnection; this class does no buffering.
 * Each command method writes an ESC or GS prefix, a command letter, then its arguments as single
 * bytes through the two write helpers. Settings such as bold or justification stay active on the
 * printer until changed. Callers therefore set them before the text they affect and reset them
 * afterwards, as printSampler does.
 */
package at.garlavia.tshop.print;

import android.graphics.Bitmap;

import at.garlavia.tshop.print.printer.PrinterConnection;

/**
 * Generates bytes for configuring ESCPOS printers
 */
public class ESCPos {
	
	// Basic chars
	private static final char ESC_CHAR = 0x1B;
    private static final char GS = 0x1D;
    
    // Control bytes
	private static final byte[] LINE_FEED = new byte[] {0x0a};
	private static final byte[] SELECT_BIT_IMAGE_MODE = new byte[] {0x1B, 0x2A, 33};
	private static final byte[] SET_LINE_SPACE_24 = new byte[] {0x1B, 0x33, 0x18};
	private static final byte[] SET_LINE_SPACE_30 = new byte[] {0x1B, 0x33, 0x1E};
	
	public static final byte[] FONT_SIZES = new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
	
	private PrinterConnection printer;

    public ESCPos(PrinterConnection printer) {
        this.printer = printer;
    }

    /**
     * Text goes out in the platform default charset, so characters outside ASCII depend on that
     * charset matching the printer's selected table.
     */
    private void write(String data) {
        printer.print(data.getBytes());
    }

    /**
     * Only the low eight bits are kept, so 300 is sent as 44; every numeric argument in this class
     * is limited to one byte this way.
     */
    private void write(int data) {
        printer.print(new byte[]{(byte)data});
    }
	
	// Generic commands
    
    public void escInit() {
        this.write( ESC_CHAR );
        this.write( "@" );
    }

    /**
     * Sends four separate commands; justification 0 is the setting printSampler labels as left.
     */
    public void resetToDefault() {
        // set to sane defaults
        setInverse(false);
        setBold(false);
        setUnderline(0);
        setJustification(0);
    }
    
    /**
     * The trailing byte 10 is a line feed, which prints the line. storeString omits it, so several
     * pieces can share one line until printStorage sends the feed.
     */
    public void printString(String str) {
        this.write( str );
        this.write( 10 );
    }

    public void storeString(String str) {
        this.write( str );
    }
    public void storeChar(int hex) {
        this.write( hex );
    }
    
    public void printStorage() {
        this.write( 10 );
    }

    public void feed(int feed) {
        // Print and feed paper N lines
        this.write( ESC_CHAR );
        this.write( "d" );
        this.write( feed );
    }

    public void printAndFeed(String str, int feed) {
        // Print and feed paper N lines
        this.write( str );
        this.write( ESC_CHAR );
        this.write( "d" );
        this.write( feed );
    }

    public void setBold(Boolean bool) {
        this.write( ESC_CHAR );
        this.write( "E" );
        this.write( bool ? 1 : 0 );
    }
    
    public void setInverse(Boolean bool) {
        this.write( GS );
        this.write( "B" );
        this.write( bool ? 1 : 0 );
    }

    public void setUnderline(int val) {
        this.write( ESC_CHAR );
        this.write( "-" );
        this.write( val );
    }

    public void setJustification(int val) {
        this.write( ESC_CHAR );
        this.write( "a" );
        this.write( val );
    }

    public void printQR(String str, int errCorrect, int moduleSize) {
        // GS ( k sequences: store the data, set error correction,
        // set module size, then print the stored symbol

        this.write( GS );
        this.write( "(k" );
        // The length byte counts the data plus the three bytes 49, 80 and 48 that follow the zero
        // high byte, so "ABC" gives 6. With the high byte fixed at 0, the total must fit in one
        // byte.
        this.write( str.length()+3 );
        this.write( 0 );
        this.write( 49 );
        this.write( 80 );
        this.write( 48 );
        this.write( str );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 49 );
        this.write( 69 );
        this.write( errCorrect );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 49 );
        this.write( 67 );
        this.write( moduleSize );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
		this.write( 49 );
		this.write( 81 );
		this.write( 48 );
    }

    /**
     * Position, font, height and width are sent before the print command so they apply to this
     * barcode, and they stay set for later ones.
     */
    public void printBarcode(String code, int type, int h, int w, int font, int pos) {
    	this.write( GS );
        this.write( "H" );
        this.write( pos );

        this.write( GS );
        this.write( "f" );
        this.write( font );

        this.write( GS );
        this.write( "h" );
        this.write( h );

        this.write( GS );
        this.write( "w" );
        this.write( w );

        this.write( GS );
        this.write( "k" );
        this.write( type );
        this.write( code.length() );
        this.write( code );
        this.write( 0 );

    }

    public void printPSDCode(String code, int type, int h, int w, int cols, int rows, int error) {
        this.write( GS );
        this.write( "(k" );
        this.write( code.length()+3 ); // data plus cn, fn, m
        this.write( 0 );
        this.write( 48 );
        this.write( 80 ); // Define Symbol Data
        this.write( 48 );
        this.write( code );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 48 );
        this.write( 65 ); // Set number of columns
        this.write( cols );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 48 );
        this.write( 66 ); // Set number of rows
        this.write( rows );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 48 );
        this.write( 67 ); // Set module width
        this.write( w );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 48 );
        this.write( 68 ); // Set module height
        this.write( h );

        this.write( GS );
        this.write( "(k" );
        this.write( 4 );
        this.write( 0 );
        this.write( 48 );
        this.write( 69 ); // Set error correction level
        this.write( 48 );
        this.write( error );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 48 );
        this.write( 70 ); // Set format type
        this.write( type );

        this.write( GS );
        this.write( "(k" );
        this.write( 3 );
        this.write( 0 );
        this.write( 48 );
        this.write( 81 ); // Print stored PDF
        this.write( 48 );
    }

    /**
     * The column count is derived from the mode: 72 values give 24 columns in a three-byte mode
     * and 72 columns in mode 0 or 1. The high count byte is always 0, so the count must stay under
     * 256.
     */
    public void storeCustomChar(int[] columnArray, int mode) {
        // no range checking
        // modes 0 and 1 take one byte per column, other modes three bytes per column
        this.write( ESC_CHAR );
        this.write( "*" );
        this.write( mode );
        this.write( (mode != 0 && mode != 1) ? columnArray.length/3 : columnArray.length );
        this.write( 0 );

        for( int i = 0; i < columnArray.length; i++ ) {
            this.write( columnArray[i] );
        }
    }

    public void setLineSpacing(int spacing) {
    	this.write( ESC_CHAR );
        this.write( "3" );
        this.write( spacing );
    }

    public void setCharSize(byte size) {
    	this.write( GS );
        this.write( 33 );
        this.write( size );
    }

    public void cut() {
        this.write( GS );
        this.write( "V" );
        this.write( 48 );
        this.write( 0 );
    }

    public void feedAndCut(int feed) {
        feed(feed);
        cut();
    }

    public void beep() {
    	this.write( ESC_CHAR );
        this.write( "(A" );
        this.write( 4 ); // length -> function + times + on + off
        this.write( 0 );
        this.write( 48 ); // function
        this.write( 55 ); // times
        this.write( 3 ); // on
        this.write( 15 ); // off
    }

    // sampler

    public void printSampler() {
        // Exercises the text, style, justification and QR calls on one slip. It ends with
        // resetToDefault so later output is not left underlined, inverse or centered.
        resetToDefault();
        escInit();
        storeChar(0xb2);
        storeChar(0xb1);
        storeChar(0xb0);
        storeString("Hello World");
        printStorage();
        printString("printString();");
        setBold( true );
        printString("setBold(true)");
        setBold( false );
        setUnderline( 1 );
        printString("setUnderline(1)");
        setUnderline( 2 );
        printString("setUnderline(2)");
        setUnderline( 0 );
        setInverse( true );
        printString("setInverse(true)");
        setInverse( false );
        setJustification(0);
        printString("setJustification(0)\n//left - default");
        setJustification(1);
        printString("setJustification(1)\n//center");
        setJustification(2);
        printString("setJustification(2)\n//right");
        setJustification(1);
        printQR("http://www.vendor.example",51,8);
        printAndFeed("\n##name## ##version##\nby Jane Doe\nwww.sample-printing.example", 4);
        resetToDefault();
    }
    
    // Image handling
    
    public void printImage(Bitmap bmp) {
    	// A null bitmap prints nothing. Pixels are copied into a [row][column] array, so getPixel
    	// takes (x, y) while the array is indexed (y, x).
    	if (bmp != null) {
			int[][] pixels = new int[bmp.getHeight()][bmp.getWidth()];

			for (int h = 0; h < bmp.getHeight(); h++) {
				for (int w = 0; w < bmp.getWidth(); w++) {
					pixels[h][w] = bmp.getPixel(w, h);
				}
			}
			printImage(pixels);
		}
    }
    
    private void printImage(int[][] pixels) {
        // Line spacing is set to 24 dots to match the 24-row bands printed below;
        // SET_LINE_SPACE_30 is sent after the last band.
        printer.print(SET_LINE_SPACE_24);
        for (int y = 0; y < pixels.length; y += 24) {
            printer.print(SELECT_BIT_IMAGE_MODE);
            // Width goes out as two bytes, low then high, so a 384-pixel-wide image gives 0x80 and
            // 0x01. The width is taken from the band's first row, which works because every row
            // copied from a bitmap has the same length.
            printer.print(new byte[] { (byte)(pixels[y].length & 0xFF), (byte)((pixels[y].length & 0xFF00) >> 8) });
            for (int x = 0; x < pixels[y].length; x++)
                printer.print(recollectSlice(y, x, pixels));
            printer.print(LINE_FEED);
        }
        printer.print(SET_LINE_SPACE_30);
    }

    /**
     * Packs column x of rows y to y+23 into three bytes of eight rows each, with the topmost row
     * of each group in bit 7.
     */
    private byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = { 0, 0, 0 };
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows below the image bottom stay 0 (unprinted). An image 50 rows high therefore
                // gets a last band at y = 48 with only rows 48 and 49 filled.
                if (yyy >= img.length)
                    continue;
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    /**
     * A pixel is printed only when it is fully opaque and its weighted luminance is under 127.
     * Pure red (255, 0, 0) gives 76 and prints, while (200, 200, 200) gives 200 and stays blank.
     */
    private boolean shouldPrintColor(int col) {
    	boolean ret = false;
        final int threshold = 127;
        int a, r, g, b, luminance;
        a = (col >> 24) & 0xff;
        if (a != 0xff)// Ignore transparencies
            return false;
        r = (col >> 16) & 0xff;
        g = (col >> 8) & 0xff;
        b = col & 0xff;
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        ret = luminance < threshold;
        return ret;
    }
    
    public void setCharTable(int escPosCharTable) {
		write(ESC_CHAR);
    	write((byte)116);
    	write((byte)escPosCharTable);  	
    }
}
