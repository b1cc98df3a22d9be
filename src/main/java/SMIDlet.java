import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the screen and canvas objects and keeps the app alive in startApp until an exit is
 * requested. It also wraps text into the canvas's shared line list, packs little-endian integers
 * and UTF-16 strings into byte arrays, and reads a text stream as UTF-8 or byte-order-marked
 * UTF-16. The stream is read once into a single string, and then readLine or readAll walks it line
 * by line.
 */
public class SMIDlet extends MIDlet {
	public TextScreen screen;
	public static Display display;
	private static InternetCafeCanvas canvas;

	public static boolean loopStopped;
    public static boolean exitRequested;
    static {
        // Ask the VM to collect garbage when the class is loaded.
        System.gc();   
    }
    public SMIDlet() {
        // Because loopStopped starts true, the wait in startApp ends as soon as exitRequested
        // becomes true.
        loopStopped = true;
        exitRequested = false;
    display = Display.getDisplay(this);
        canvas = new InternetCafeCanvas(this);
        screen = new TextScreen(this,canvas);
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
        //This is called when our app is paused by a phone call, etc.  We do nothing.
    }

    public void startApp() {
        // Blocks startApp until an exit is requested and the loop thread has stopped, then destroys
        // the MIDlet.
        while(!exitRequested || !loopStopped) {
            try {
                // Polls every 200 ms; startApp does not return until both flags allow it, and then
                // it destroys the MIDlet itself.
                Thread.sleep(200);
            } catch (Exception e) {}
        }
        destroyApp(true);
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        canvas = null;
        notifyDestroyed();
    }

    /**
     * wrap the text for scrolling
     */
    public static void wrapText(String currText) {
        // charWidth gives pixel widths, so lines break at 161 pixels in the canvas's current font.
        wrapTextToWidth(currText, 161);
    }

    public static void wrapTextToWidth(String currText, int width) {
   
        // Replaces the shared InternetCafeCanvas.lines each time, so any earlier wrap is
        // discarded.
        InternetCafeCanvas.lines = null;
        InternetCafeCanvas.lines = new Vector();

        int lineEnd = 0;

        while ((lineEnd = findLineBreak(currText, InternetCafeCanvas.currentFont, width, false)) != 0) {

            String lineAdd = "";

            // A break taken at a newline ends just past that '\n', so the newline is dropped from
            // the stored line.
            if (currText.charAt(lineEnd - 1) == '\n') {

                lineAdd = currText.substring(0, lineEnd - 1);

            }

            else {

                lineAdd = currText.substring(0, lineEnd);

            }

            InternetCafeCanvas.lines.addElement(lineAdd);

            currText = currText.substring(lineEnd, currText.length());

        }

        // The tail that fits on one line is always added, so empty input still yields one empty
        // line.
        InternetCafeCanvas.lines.addElement(currText);
    }

    /**
     * Returns how many leading chars make up the first line, or 0 if the whole text fits. With
     * 7-pixel chars and width 161, chars 0 to 22 total 161 and fit, the 24th makes 168, and the
     * result is 23.
     */
    public static int findLineBreak(String text, Font f, int width, boolean spaceBreak) {

        int lastValid = 0;
        int tempWidth = 0;

        for (int x = 0; x < text.length(); x++) {

            if (text.charAt(x) == '\n') {

                if (x == 0) {

                    // A leading '\n' gives 1, so the caller emits an empty line and skips the
                    // newline.
                    return lastValid + 1;

                }

                else {

                    // Here lastValid is x-1, so this returns x+1, the index just past the newline.
                    return lastValid + 2;
                }
            }

            tempWidth = tempWidth + f.charWidth(text.charAt(x));

            if (tempWidth > width) {

                // Moves the break back to the last char below '0' or at or above 0x80, such as a
                // space or punctuation mark, so a word is not split.
                if (spaceBreak) {

                    for (int y = lastValid; y >= 0; --y) {

                        if (text.charAt(y) < '0' || text.charAt(y) >= '\u0080') {
                            lastValid = y;

                            break;
                        }
                    }
                }

                // When even the first char is too wide, lastValid is 0 and this returns 1, so
                // wrapping still consumes a char each pass and does not loop forever.
                return lastValid + 1;
            }

            lastValid = x;
        }

        //If we get to here that means the text will fit all by itself on one line
        //Return "0" which means the text will fit and there's no need to cut it down
        return 0;


    }

    /**
     * Reads low byte first, two bytes per char, from index i while i is at most l. It stops early
     * at a 0x0000 pair, so {0x41,0,0,0} gives "A".
     */
    public static String decodeUtf16(byte[] buf, int i, int l) {

        StringBuffer outputStr = new StringBuffer();

        while (i <= l) {

            if (buf[i] == 0 && buf[i + 1] == 0) {

                break;
            }

            outputStr.append((char) ((buf[i] & 0xFF) | (buf[i + 1] << 8)));

            i = i + 2;
        }
        return new String(outputStr);
    }

    public static byte[] encodeUtf16(String str) {

        int strLen = str.length();

        // Two bytes per char, low byte first, with no byte order mark and no terminator. For
        // example, "A" becomes {0x41,0x00}.
        byte[] outputArray = new byte[strLen << 1];

        int ptr = 0;

        for (int i = 0; i < strLen; i++) {

            char current = str.charAt(i);

            outputArray[ptr++] = (byte) (current & 0xFF);

            outputArray[ptr++] = (byte) (current >> 8);

        }
        return outputArray;
    }

    /**
     * Stores value low byte first. readIntLE reverses it, so 513 is stored as
     * {0x01,0x02,0x00,0x00}.
     */
    public static void writeIntLE(byte[] buffer, int offset, int value) {

        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buffer[offset + 3] = (byte) (value >> 24);
    }

    public static int readIntLE(byte[] buffer, int offset) {

        // Each signed byte is lifted into 0..255 before shifting, so 0xFF adds 255 and not -1.
        int result = buffer[offset];

        if (result < 0) {
            result = result + 256;
        }

        int b = buffer[offset + 1];
        // ensure byte is positive
        if (b < 0) {
            b = b + 256;
        }
        result = result + (b << 8);

        b = buffer[offset + 2];
        // ensure byte is positive
        if (b < 0) {
            b = b + 256;
        }
        result = result + (b << 16);

        b = buffer[offset + 3];
        // ensure byte is positive
        if (b < 0) {
            b = b + 256;
        }

        result = result + (b << 24);

        return result;
    }
    /**
     * Internal codes chosen by setSource and switched on in loadText.
     */
    private final static int ENCODING_UTF8 = 10;
    private final static int ENCODING_UTF16 = 20;
    private InputStream source;
    private int encoding;
    private int position;
    public String text;
   
  public final void setSource(final InputStream in,
            final String encoding) throws UnsupportedEncodingException {
        // Clearing text and position makes the next readLine or readAll load the new stream from
        // the start.
        this.source = in;
        this.text = null;
        this.position = 0;
        if ("UTF8".equals(encoding)) {
            this.encoding = ENCODING_UTF8;
        } else if ("Unicode".equals(encoding)) {
        	this.encoding = ENCODING_UTF16;
        } else {
            throw new UnsupportedEncodingException(encoding);
        }
    }
  public final String readLine() throws IOException {
	  int i;
      if (this.text == null) {
          this.loadText();
          }
      // Returns null once every char has been consumed.
      if (this.position >= this.text.length()) {
          return null;
          }
      if ((i = this.text.indexOf('\n', this.position)) == -1) {
          int start = this.position;
          this.position = this.text.length();
          return this.text.substring(start);
          }
      String line = this.text.substring(this.position, i);
      this.position = i + 1;
      // Strips the '\r' of a CRLF ending.
      if (line.endsWith("\r")) {
          return line.substring(0, line.length() - 1);
          }
      return line;
      }

  	 public final void loadText() throws IOException {
  	 try{
  	        int i;
  	        byte[] buffer = new byte[4096];
  	        ByteArrayOutputStream out = new ByteArrayOutputStream();
  	        // Two placeholder bytes, later overwritten with the payload length, form the length
  	        // prefix that DataInputStream.readUTF expects.
  	        out.write(0);
  	        out.write(0);
  	        i = source.read(buffer);
  	 
  	        while (i > 0) {
  	            out.write(buffer, 0, i);
  	            i = source.read(buffer);
  	            }
  	        out.close();
  	        buffer = out.toByteArray();
  	        // set the length of the chunk
  	        buffer[0] = (byte) (((buffer.length - 2) & 0x0000ff00) >> 8);
  	        buffer[1] = (byte) (buffer.length - 2);
  	        switch (this.encoding) {
  	            case ENCODING_UTF8:
  	                // enable UTF-8 support with DataInputStream:
  	            	DataInputStream din = new DataInputStream( new ByteArrayInputStream(buffer) );
  	            	
  	            	this.text=din.readUTF();
  	            	
  	                din.close();
  	                break;
  	            case ENCODING_UTF16:
  	            	
  	                StringBuffer token = new StringBuffer();
  	                // 1 when the byte order mark says the bytes of each char are swapped
  	                int offset = 0;
  	                char c;
  	            	// The first two data bytes are read big-endian. 0xFEFF keeps big-endian order,
  	            	// 0xFFFE sets offset 1 so each pair is read low byte first, and any other
  	            	// value is a real char and is kept.
  	            	c =(char)((buffer[2]<<8 & 0xff00) | (buffer[3] & 0xff)); 
  	                switch (c) {
  	                    case (char) 0xfeff:
  	                        break;
  	                	case(char) 0xfffe:
  	                        offset = 1;
  	                        break;
  	                    default:
  	                        token.append(c);
  	                        break;
  	                }
  	                
  	               int index = 4;
  	                while (index < buffer.length) {
  	                    // With offset 1 the high byte comes from index+1 and the low byte from
  	                    // index.
  	                    token.append((char) (((buffer[index + offset] << 8) & 0xff00) | (buffer[index + 1 - offset] & 0xff)));
  	                    index = index + 2;
  	                    }
  	               
  	                    this.text = token.toString();
  	                    System.out.println("str is "+this.text); 
  	                    break;
  	            default:
  	                break;
  	        }
  	        // Drops a leading U+FEFF, which readUTF leaves in place for UTF-8 input.
  	        if (((char) 0xfeff) == this.text.charAt(0)) {
  	            // remove preceding zero width no break space:
  	            this.text = this.text.substring(1);
  	            }
  	    }catch (Exception e){
  		System.out.println("e is "+e.toString());
  		// Text that could not be read at all is reported to the caller of readLine or readAll.
  		if (this.text == null) {
  			throw new IOException(e.toString());
  		}
  	}
  		}

  /**
   * Returns the remaining lines from the current position, each followed by '\n', and leaves the
   * reader at the end. It returns null if nothing is left.
   */
  public final String readAll() throws IOException {
		if (this.text == null) {
		this.loadText();
		}
		if (this.position >= this.text.length()) {
		return null;
		}
		final StringBuffer buf = new StringBuffer();
		String line;
		while ((line = this.readLine()) !=null ) {
			// Empty lines, including those left from blank CRLF lines, are skipped.
			if (!(line.equals(""))) {
			buf.append(line);
			buf.append('\n');
			}
		}
		System.out.println(buf.toString()+"");
		return buf.toString();
		}
 
}
