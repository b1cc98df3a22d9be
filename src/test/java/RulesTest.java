/*
 * Tests SMIDlet's static text and byte helpers directly, with one MIDlet running for the whole
 * class: the canvas supplies currentFont for measuring, and the reader works on the instance
 * through setSource. Line breaking, the reader's handling of byte order marks, CRLF and blank
 * lines, and the little-endian codecs are pinned by exact values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** SMIDlet's text and byte helpers, which the jobs rest on; fonts and the reader need the running MIDlet. */
public class RulesTest {
    private static SMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        midlet = (SMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void linesBreakAtNewlinesAndBeforeTheOverflowingCharacter() {
        Font font = InternetCafeCanvas.currentFont;
        // findLineBreak returns the index just past a newline, 0 when all text fits, otherwise the
        // first overflowing character: room for three 'a's plus one pixel breaks at 3.
        assertEquals(3, SMIDlet.findLineBreak("ab\ncd", font, 1000, false));
        assertEquals(1, SMIDlet.findLineBreak("\ncd", font, 1000, false));
        assertEquals("fits", 0, SMIDlet.findLineBreak("abcd", font, 1000, false));
        int width = font.charWidth('a') * 3 + 1;
        assertEquals(3, SMIDlet.findLineBreak("aaaaaaa", font, width, false));

        SMIDlet.wrapTextToWidth("ab\ncd\n\naaaaaaa", width);
        assertEquals(Arrays.asList("ab", "cd", "", "aaa", "aaa", "a"), InternetCafeCanvas.lines);
        SMIDlet.wrapTextToWidth("", width);
        assertEquals(Arrays.asList(""), InternetCafeCanvas.lines);
    }

    @Test
    public void readerTakesUtf8AndBothUtf16OrdersAndSkipsBlankLines() throws Exception {
        // readAll drops a byte order mark, turns CRLF into newlines, skips blank lines and ends
        // each line with a newline, while readLine returns a blank line as an empty string.
        assertEquals("ab\ncd\n", readAll("\uFEFFab\r\n\r\ncd".getBytes("UTF-8"), "UTF8"));
        assertEquals("ab\ncd\n", readAll("\uFEFFab\r\n\ncd\n".getBytes("UTF-16BE"), "Unicode"));
        assertEquals("ab\ncd\n", readAll("\uFEFFab\n\ncd".getBytes("UTF-16LE"), "Unicode"));
        assertEquals("no byte order mark reads big-endian", "网吧\n", readAll("网吧".getBytes("UTF-16BE"), "Unicode"));

        midlet.setSource(new ByteArrayInputStream("x\r\n\r\ny".getBytes("UTF-8")), "UTF8");
        assertEquals("x", midlet.readLine());
        assertEquals("", midlet.readLine());
        assertEquals("y", midlet.readLine());
        assertNull(midlet.readLine());

        try {
            readAll(new byte[] {'a', (byte) 0xFF}, "UTF8");
            fail("malformed UTF-8");
        } catch (IOException expected) {
        }
    }

    @Test
    public void bytesRoundTripLittleEndian() {
        byte[] name = new byte[20];
        // Low byte first, so the third character fills bytes 4 and 5.
        System.arraycopy(SMIDlet.encodeUtf16("Al网"), 0, name, 0, 6);
        assertEquals((byte) 0x51, name[4]);
        assertEquals((byte) 0x7F, name[5]);
        assertEquals("stops at 0x0000", "Al网", SMIDlet.decodeUtf16(name, 0, 18));

        byte[] buffer = {0x01, (byte) 0xFF, 0x00, 0x00, 0, 0, 0, 0};
        // Bytes 01 FF 00 00 read as 0xFF01, which is 65281.
        assertEquals(65281, SMIDlet.readIntLE(buffer, 0));
        SMIDlet.writeIntLE(buffer, 4, -129);
        assertEquals((byte) 0x7F, buffer[4]);
        assertEquals((byte) 0xFF, buffer[5]);
        assertEquals(-129, SMIDlet.readIntLE(buffer, 4));
        SMIDlet.writeIntLE(buffer, 4, 0x80C0E0F0);
        assertEquals(0x80C0E0F0, SMIDlet.readIntLE(buffer, 4));
    }

    private static String readAll(byte[] data, String encoding) throws Exception {
        midlet.setSource(new ByteArrayInputStream(data), encoding);
        return midlet.readAll();
    }
}
