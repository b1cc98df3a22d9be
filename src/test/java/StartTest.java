import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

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
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() { return Phone.current() instanceof InternetCafeCanvas; }
        });
        assertEquals(3, InternetCafeCanvas.screenState);
        assertFalse(InternetCafeCanvas.musicOn);
    }
}
