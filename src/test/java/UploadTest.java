/*
 * Points the game at a local ConnectServer through a temporary JAD with a Connect-Host property,
 * then wins from a near-goal save and sends a phone number. It checks the shown reply, the score
 * and number stored in the "para" record, the busy message once the server is stopped, and leaving
 * the phone box with 返回.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The score upload after a win, against the stand-in connect server. */
public class UploadTest {
    private HttpServer server;

    @After
    public void stop() throws Exception {
        Phone.stop();
        server.stop(0);
    }

    @Test
    public void phoneBoxUploadsTheScore() throws Exception {
        // Port 0 takes a free port, which the JAD below names.
        server = ConnectServer.start(0);
        File jad = File.createTempFile("connect", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("Connect-Host: 127.0.0.1:" + server.getAddress().getPort() + "\n").getBytes("UTF-8"));
        out.close();
        Phone.start("--propertiesjad", jad.getPath());
        Phone.save(19990, 150, 6000, 0, 0);

        String reply = upload("1380013800");
        assertTrue(reply, reply.contains("YOUR_GAME_ID"));
        byte[] para = Phone.record("para");
        // The number sits at offset 30 of "para", after the score at 1 and the name at 10.
        assertEquals("the win's score", 50000, SMIDlet.readIntLE(para, 1));
        assertEquals("13800138000", SMIDlet.decodeUtf16(para, 30, 58));

        server.stop(0);
        // restart keeps the memory record stores, so the save written above loads again.
        Phone.restart();
        assertEquals("网络忙，请稍候再试!", upload("1380013800"));

        Phone.restart();
        phoneBox();
        Phone.command("返回");
        Phone.waitFor(Phone.state(3));
        Phone.waitFor(Phone.showing(InternetCafeCanvas.class));
    }

    /** Loads the save one tick short of the goal, wins and leaves the win screen for the phone box. */
    private static void phoneBox() throws Exception {
        Phone.answer(Phone.RIGHT_SOFT);
        Phone.load();
        Phone.waitFor(Phone.state(18));
        Phone.pressUntil(Phone.SELECT, Phone.showing(TextBox.class));
        assertEquals(14, InternetCafeCanvas.screenState);
    }

    /** Wins, refuses ten digits in the phone box, sends eleven; returns the reply shown. */
    private static String upload(String tenDigits) throws Exception {
        phoneBox();
        ((TextBox) Phone.current()).setString(tenDigits);
        Phone.command("确定");
        assertEquals("ten digits keep the box", 14, InternetCafeCanvas.screenState);
        ((TextBox) Phone.current()).setString(tenDigits + "0");
        Phone.command("确定");
        Phone.waitFor(new Callable<Boolean>() {
            // State 17 first shows 正在连接, so this waits until the reply has replaced it.
            public Boolean call() { return InternetCafeCanvas.screenState == 17 && !Phone.text().contains("正在连接"); }
        });
        Phone.waitFor(Phone.field("dialogActive", true));
        String reply = Phone.text();
        Phone.pressUntil(Phone.RIGHT_SOFT, Phone.state(22));
        return reply;
    }
}
