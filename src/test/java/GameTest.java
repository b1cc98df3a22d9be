import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game's jobs, each through the real MIDlet in MicroEmulator, driven with keys. */
public class GameTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.answer(Phone.RIGHT_SOFT);
    }

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void nameEntrySavesThePlayerRecord() throws Exception {
        Phone.newGame(0, "Al");
        byte[] para = Phone.record("para");
        assertNotNull("record 1 of para", para);
        assertEquals(60, para.length);
        assertEquals("Al", SMIDlet.decodeUtf16(para, 10, 29));
        assertEquals(0, SMIDlet.readIntLE(para, 1));

        Phone.restart();
        assertEquals("the next launch keeps the record", "Al", SMIDlet.decodeUtf16(Phone.record("para"), 10, 29));
    }
}
