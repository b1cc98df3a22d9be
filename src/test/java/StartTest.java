/*
 * Answering the sound prompt with the right softkey leaves sound off and opens the title screen,
 * state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void soundPromptShowsTheTitle() throws Exception {
        Phone.start();
        Phone.answer(Phone.RIGHT_SOFT);
        assertEquals(3, InternetCafeCanvas.screenState);
        assertFalse(InternetCafeCanvas.musicOn);
    }
}
