import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/** Runs the real SMIDlet in MicroEmulator, in-process and headless, and presses keys as a user would. */
final class Phone {
    /**
     * Key codes as the game reads them; -6 and -7 are the soft keys that TextScreen checks.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * URLs the MIDlet passed to platformRequest, in order; cleared on each start.
     */
    static final List<String> requests = new ArrayList<String>();
    private static Common common;
    private static Thread host;

    /** Starts SMIDlet on a new 240x320 host with empty memory record stores, at the sound prompt. */
    static void start(String... args) throws Exception {
        // Ends a host left running by an earlier test before replacing it.
        stop();
        requests.clear();
        common = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Records the URL instead of opening it; false tells the MIDlet it need not exit
            // first, as MIDP defines that value.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        });
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320"));
        params.addAll(Arrays.asList(args));
        params.add("SMIDlet");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        restart();
    }

    /** Starts a new SMIDlet in the same host and record stores; startApp blocks, so on its own thread. */
    static void restart() throws Exception {
        stop();
        host = new Thread(new Runnable() {
            // initMIDlet runs startApp, which does not return until the MIDlet ends.
            public void run() { common.initMIDlet(true); }
        });
        // Daemon, so a MIDlet that never ends cannot keep the JVM alive.
        host.setDaemon(true);
        // Statics outlive a MIDlet in one JVM; a phone starts each launch on the first title item.
        Field index = InternetCafeCanvas.class.getDeclaredField("selectedIndex");
        index.setAccessible(true);
        index.setInt(null, 0);
        host.start();
        waitFor(showing(TextScreen.class));
    }

    /** Hides the canvas, which pauses its loop, and lets the blocked startApp end the MIDlet. */
    static void stop() throws Exception {
        if (host == null) {
            return;
        }
        if (host.isAlive()) {
            // Another screen hides the canvas, so its loop pauses before exit is asked.
            display().setCurrent(new Form(""));
            SMIDlet.exitRequested = true;
            // Waits at most 10 seconds; the host is dropped even if it is still running.
            host.join(10000);
        }
        host = null;
    }

    /** True once the MIDlet's startApp has returned. */
    static boolean ended() {
        // Call before stop, which clears host.
        return !host.isAlive();
    }

    static DisplayAccess display() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Both a press and a release, as a real key gives.
            display().keyPressed(key);
            display().keyReleased(key);
        }
    }

    /** Presses the key, and again now and then, until the condition holds: screens drop keys while they arm. */
    static void pressUntil(int key, Callable<Boolean> condition) throws Exception {
        // 15 seconds in all; the error names screenState to show where it stuck.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + InternetCafeCanvas.screenState);
            }
            press(key);
            // Waits up to 400 ms for the key to take effect before pressing again, so a slow
            // screen is not flooded.
            for (long next = System.currentTimeMillis() + 400; !condition.call() && System.currentTimeMillis() < next;) {
                Thread.sleep(20);
            }
        }
    }

    /** Fires the current screen's command with this label, as its soft key does. */
    static void command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                // Goes through the display, as the soft key would, so the screen's command
                // listener runs.
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Record 1 of the named record store, or null when there is none. */
    static byte[] record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException missing) {
            return null;
        }
    }

    /** Writes record 1 of "game" in saveGame's layout, as the player's own save. */
    static void save(int money, int customers, int satisfaction, int difficulty, int ticks) throws Exception {
        // 118 bytes, the length that load accepts; every field not set here is 0.
        byte[] data = new byte[118];
        SMIDlet.writeIntLE(data, 0, money);
        SMIDlet.writeIntLE(data, 4, customers);
        SMIDlet.writeIntLE(data, 20, satisfaction);
        data[74] = (byte) difficulty;
        // Two UTF-16 characters, 4 bytes; the name ends at the zero that follows.
        System.arraycopy(SMIDlet.encodeUtf16("Al"), 0, data, 90, 4);
        SMIDlet.writeIntLE(data, 114, ticks);
        RecordStore store = RecordStore.openRecordStore("game", true);
        // Record 1 is added once and then overwritten, so a test can save several times.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** The lines on screen, joined. */
    static String text() {
        Vector lines = InternetCafeCanvas.lines;
        StringBuilder text = new StringBuilder();
        // lines is null before any text is laid out; toArray copies under the Vector's lock while
        // the game loop may change it.
        for (Object line : lines == null ? new Object[0] : lines.toArray()) {
            text.append(line);
        }
        return text.toString();
    }

    /** Answers the sound prompt with this soft key and waits for the game canvas. */
    static void answer(int softKey) throws Exception {
        press(softKey);
        waitFor(showing(InternetCafeCanvas.class));
    }

    /** Moves a menu's cursor down, a step at a time as the loop takes them, to the item and selects it. */
    static void choose(int index, Callable<Boolean> selected) throws Exception {
        // field gives an Integer, which equals the boxed index.
        while (!field("selectedIndex").equals(index)) {
            final Object before = field("selectedIndex");
            // One DOWN at a time, waiting for the cursor to move, so a press that is dropped
            // cannot stall the walk and none is sent twice; it only moves down.
            pressUntil(DOWN, new Callable<Boolean>() {
                public Boolean call() throws Exception { return !before.equals(field("selectedIndex")); }
            });
        }
        pressUntil(SELECT, selected);
    }

    /** From the game scene: the game menu, once it has put its cursor on the first item. */
    static void menu() throws Exception {
        pressUntil(LEFT_SOFT, state(22));
        // choose counts from the cursor, so wait until the menu has reset it.
        waitFor(field("selectedIndex", 0));
    }

    /** From the title: 载入进度, to the game scene. */
    static void load() throws Exception {
        choose(1, state(40));
    }

    /** From the game scene: 保存进度 in the game menu; returns record 1 of "game", back on the scene. */
    static byte[] saveGame() throws Exception {
        menu();
        choose(1, state(18));
        // Read while the save's message shows, before leaving it.
        byte[] game = record("game");
        pressUntil(SELECT, state(40));
        return game;
    }

    /** A private static of the canvas, as its screen shows it. */
    static Object field(String name) throws Exception {
        Field field = InternetCafeCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver works only for static fields.
        return field.get(null);
    }

    static Callable<Boolean> field(final String name, final Object value) {
        return new Callable<Boolean>() {
            // Compared with equals, so value must be boxed as the field's type: 1000 matches an
            // int field, 1000L does not.
            public Boolean call() throws Exception { return value.equals(field(name)); }
        };
    }

    /** From the title: 开始游戏, a difficulty and a name, past the intro to the game scene. */
    static void newGame(int difficulty, String name) throws Exception {
        choose(0, state(21));
        choose(difficulty, showing(TextBox.class));
        ((TextBox) current()).setString(name);
        command("确定");
        waitFor(state(16));
        pressUntil(RIGHT_SOFT, state(40));
    }

    /** True while a screen of this class is current. */
    static Callable<Boolean> showing(final Class<?> screen) {
        return new Callable<Boolean>() {
            public Boolean call() { return screen.isInstance(current()); }
        };
    }

    static Callable<Boolean> state(final int screenState) {
        return new Callable<Boolean>() {
            public Boolean call() { return InternetCafeCanvas.screenState == screenState; }
        };
    }

    /** Polls the condition until it holds; fails after 15 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + InternetCafeCanvas.screenState);
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }
}
