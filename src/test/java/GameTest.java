/*
 * Plays the game in MicroEmulator through Phone: each test starts a fresh MIDlet with empty memory
 * record stores, answers the sound prompt and reaches each job from the title by keys and
 * commands. Results come from InternetCafeCanvas statics, the joined dialog lines, and record 1 of
 * the "game" and "para" stores. Positions are set up by writing a save with Phone.save and loading
 * it, and read back by saving through the game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The game's jobs, each through the real MIDlet in MicroEmulator, driven with keys. */
public class GameTest {
    /**
     * The right softkey leaves musicOn false, so every test begins on the title, state 3, with
     * sound off; the sound test relies on that.
     */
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
    public void newGameTakesDifficultyAndNameThenStartsTheScene() throws Exception {
        Phone.choose(0, Phone.state(21));
        Phone.choose(1, Phone.showing(TextBox.class));
        Phone.command("确定");
        // Firing 确定 on an empty box leaves screenState at 11.
        assertEquals("an empty name is refused", 11, InternetCafeCanvas.screenState);
        Phone.command("返回");
        assertEquals(21, InternetCafeCanvas.screenState);
        Phone.waitFor(Phone.showing(InternetCafeCanvas.class));
        // The difficulty menu's cursor is still on item 1, so SELECT alone reopens the name box;
        // offset 74 of the save below confirms that difficulty.
        Phone.pressUntil(Phone.SELECT, Phone.showing(TextBox.class));
        ((TextBox) Phone.current()).setString("Bo");
        Phone.command("确定");
        // State 16 is the intro, whose text names the 25000G goal; RIGHT_SOFT leaves it for the
        // scene, state 40.
        Phone.waitFor(Phone.state(16));
        assertTrue(Phone.text(), Phone.text().contains("25000G"));
        Phone.pressUntil(Phone.RIGHT_SOFT, Phone.state(40));

        byte[] game = Phone.saveGame();
        assertEquals("容易 starts with 1500", 1500, SMIDlet.readIntLE(game, 0));
        assertEquals(1, game[74]);
        // Offsets 90 to 109 hold the name as little-endian UTF-16, which decodeUtf16 reads up to
        // the first 0x0000.
        assertEquals("Bo", SMIDlet.decodeUtf16(game, 90, 109));
    }

    @Test
    public void businessTicksMoveSatisfactionCustomersAndMoney() throws Exception {
        Phone.newGame(0, "Al");
        Phone.pressUntil(Phone.RIGHT, Phone.field("scrollX", 8));
        Phone.pressUntil(Phone.LEFT, Phone.field("scrollX", 0));
        byte[] game = Phone.saveGame();
        long end = System.currentTimeMillis() + 30000;
        // Saves once a second until the tick count at offset 114 reaches 2, failing after 30
        // seconds.
        while (SMIDlet.readIntLE(game, 114) < 2) {
            assertTrue("ticks", System.currentTimeMillis() < end);
            Thread.sleep(1000);
            game = Phone.saveGame();
        }
        int ticks = SMIDlet.readIntLE(game, 114);
        // Rebuilds money from the new game's 5000: customers grow by 10 per tick from 100 up to
        // 150, and difficulty 0 earns a tenth of them. For two ticks that is 5000 + 11 + 12 =
        // 5023, satisfaction 6000 - 68 = 5932 and customers 120.
        int money = 5000;
        for (int tick = 1; tick <= ticks; tick++) {
            money += Math.min(100 + 10 * tick, 150) / 10;
        }
        assertEquals(6000 - 34 * ticks, SMIDlet.readIntLE(game, 20));
        assertEquals(Math.min(100 + 10 * ticks, 150), SMIDlet.readIntLE(game, 4));
        assertEquals(money, SMIDlet.readIntLE(game, 0));
    }

    @Test
    public void incomeFollowsDifficultyUpToCapacity() throws Exception {
        // Income per tick at 150 customers for difficulties 0, 1 and 2.
        int[] income = {15, 12, 9};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            Phone.save(1000, 300, 6000, difficulty, 0);
            if (difficulty == 0) {
                Phone.load();
            } else {
                // After the first round the game is already on the scene, so the overwritten save
                // is loaded through game menu item 2.
                Phone.menu();
                Phone.choose(2, Phone.field("money", 1000));
            }
            // One tick caps 310 customers at 150; the next shows the capacity warning instead.
            Phone.waitFor(Phone.state(18));
            assertTrue(Phone.text(), Phone.text().contains("网吧人数已经达到最高"));
            byte[] game = Phone.saveGame();
            assertEquals(150, SMIDlet.readIntLE(game, 4));
            assertEquals(1000 + income[difficulty], SMIDlet.readIntLE(game, 0));
        }
    }

    @Test
    public void shopBuysOnceAndRefusesWhatMoneyCannotPay() throws Exception {
        // The purchase below costs 1000 of the 1200, leaving 200.
        Phone.save(1200, 100, 6000, 0, 0);
        Phone.load();
        Phone.pressUntil(Phone.SELECT, Phone.field("subState", 10));
        Phone.pressUntil(Phone.SELECT, Phone.field("subState", 11));
        Phone.pressUntil(Phone.SELECT, Phone.field("subState", 15));
        // Item 2 is refused with the 资金不足 message; item 0 then reaches the confirm step, subState
        // 23.
        Phone.choose(2, Phone.field("message", "资金不足"));
        Phone.choose(0, Phone.field("subState", 23));
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone.state(18));
        assertEquals("完成建造!", Phone.text());

        byte[] game = Phone.saveGame();
        // The sum leaves out the 150 customer cap, so it matches only while at most five ticks
        // have run.
        int money = 200;
        for (int tick = 1; tick <= SMIDlet.readIntLE(game, 114); tick++) {
            money += (100 + 10 * tick) / 10;
        }
        assertEquals(money, SMIDlet.readIntLE(game, 0));
        // Offset 48 of the save flags item 0 as owned.
        assertEquals("凳子 owned", 1, game[48]);

        Phone.pressUntil(Phone.SELECT, Phone.field("subState", 10));
        Phone.pressUntil(Phone.SELECT, Phone.field("subState", 11));
        Phone.pressUntil(Phone.SELECT, Phone.field("subState", 15));
        // A second purchase of item 0 is refused with a message.
        Phone.choose(0, Phone.field("message", "已经建造该项目"));
        Phone.pressUntil(Phone.RIGHT_SOFT, Phone.field("subState", 11));
    }

    @Test
    public void everyThirtyTicksAnEventShowsADialog() throws Exception {
        // Saved at tick 29, so the first tick after loading is the 30th.
        Phone.save(1000, 100, 6000, 0, 29);
        Phone.load();
        Phone.waitFor(Phone.state(18));
        boolean known = false;
        for (String event : (String[]) Phone.field("eventTexts")) {
            known |= Phone.text().contains(event);
        }
        assertTrue(Phone.text(), known);
    }

    @Test
    public void bankruptcyEndsAtTheTitleAndTheGoalWins() throws Exception {
        // Zero satisfaction brings a bankruptcy dialog, and SELECT from it returns to the title.
        Phone.save(1000, 10, 0, 0, 0);
        Phone.load();
        Phone.waitFor(Phone.state(18));
        assertTrue(Phone.text(), Phone.text().contains("破产"));
        Phone.pressUntil(Phone.SELECT, Phone.state(3));

        // At difficulty 1 one tick at 150 customers earns 12, taking 24990 to 25002, past the
        // 25000G goal; SELECT leaves the win dialog for state 45.
        Phone.save(24990, 150, 6000, 1, 0);
        Phone.load();
        Phone.waitFor(Phone.state(18));
        assertTrue(Phone.text(), Phone.text().contains("25000G"));
        Phone.pressUntil(Phone.SELECT, Phone.state(45));
    }

    @Test
    public void gameMenuLoadsTheSaveAndEndsTheGame() throws Exception {
        Phone.save(1000, 100, 6000, 0, 0);
        Phone.load();
        Phone.menu();
        Phone.choose(0, Phone.state(40));
        // Boxed as an Integer so that equals compares it with the reflected money field.
        final Object saved = SMIDlet.readIntLE(Phone.saveGame(), 0);
        // Waits for a tick to change money, so the reload below has something to restore.
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return !saved.equals(Phone.field("money")); }
        });
        Phone.menu();
        Phone.choose(2, Phone.field("money", saved));

        // A phone whose storage is full.
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) { return 0; }
        });
        Phone.menu();
        // With no space available, item 1 shows 保存进度失败 in a dialog.
        Phone.choose(1, Phone.state(18));
        assertEquals("保存进度失败", Phone.text());
        Phone.pressUntil(Phone.SELECT, Phone.state(40));

        Phone.menu();
        // In state 107 RIGHT_SOFT goes back to the game menu with its cursor reset to item 0, and
        // LEFT_SOFT ends at the title.
        Phone.choose(5, Phone.state(107));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.state(22));
        Phone.waitFor(Phone.field("selectedIndex", 0));
        Phone.choose(5, Phone.state(107));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.state(3));
    }

    @Test
    public void loadRefusesAMissingOrShortSave() throws Exception {
        Phone.choose(1, Phone.state(18));
        assertEquals("没有进度", Phone.text());
        Phone.pressUntil(Phone.SELECT, Phone.state(3));

        RecordStore store = RecordStore.openRecordStore("game", true);
        // A record one byte short of the 118-byte layout counts as no save.
        store.addRecord(new byte[117], 0, 117);
        store.closeRecordStore();
        Phone.choose(1, Phone.state(18));
        assertEquals("a record not 118 bytes is no save", "没有进度", Phone.text());
    }

    @Test
    public void soundFlipsOnTheTitleAndInTheGameMenu() throws Exception {
        // Title item 4 flips musicOn and relabels mainMenuItems[4]; SELECT again flips both back.
        Phone.choose(4, music(true));
        Phone.waitFor(label("音效:开"));
        Phone.press(Phone.SELECT);
        Phone.waitFor(music(false));
        Phone.waitFor(label("音效:关"));

        Phone.save(1000, 100, 6000, 0, 0);
        Phone.load();
        Phone.menu();
        Phone.choose(3, music(true));
        Phone.pressUntil(Phone.SELECT, music(false));
    }

    @Test
    public void gameInfoReturnsWhereItCameFrom() throws Exception {
        // The info screen, state 17, returns with RIGHT_SOFT to wherever it was opened from: the
        // title here, the game menu, state 22, below.
        Phone.choose(3, Phone.state(17));
        assertTrue(Phone.text(), Phone.text().startsWith("客服信息"));
        Phone.pressUntil(Phone.RIGHT_SOFT, Phone.state(3));

        Phone.save(1000, 100, 6000, 0, 0);
        Phone.load();
        Phone.menu();
        Phone.choose(4, Phone.state(17));
        Phone.pressUntil(Phone.RIGHT_SOFT, Phone.state(22));
    }

    @Test
    public void moreGamesGoesBackAndExitEndsTheMidlet() throws Exception {
        Phone.choose(2, Phone.state(105));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(Phone.state(3));
        // Item 5 also opens state 105, but there RIGHT_SOFT leads to state 106, whose RIGHT_SOFT
        // ends the MIDlet without a platform request.
        Phone.choose(5, Phone.state(105));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(Phone.state(106));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(ended());
        assertTrue(Phone.requests.isEmpty());
    }

    @Test
    public void moreGamesOpensThePortalAndEndsTheMidlet() throws Exception {
        Phone.choose(2, Phone.state(105));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(ended());
        // RIGHT_SOFT after title item 2 ends the MIDlet with exactly one platform request.
        assertEquals(Arrays.asList("http://portal.games.example/go/jpgd"), Phone.requests);
    }

    @Test
    public void nameEntrySavesThePlayerRecord() throws Exception {
        Phone.newGame(0, "Al");
        // The player record is 60 bytes: score int at offset 1, still 0 here, and the name from
        // offset 10.
        byte[] para = Phone.record("para");
        assertNotNull("record 1 of para", para);
        assertEquals(60, para.length);
        assertEquals("Al", SMIDlet.decodeUtf16(para, 10, 29));
        assertEquals(0, SMIDlet.readIntLE(para, 1));

        // restart keeps the host and its memory record stores.
        Phone.restart();
        assertEquals("the next launch keeps the record", "Al", SMIDlet.decodeUtf16(Phone.record("para"), 10, 29));
    }

    private static Callable<Boolean> ended() {
        return new Callable<Boolean>() {
            public Boolean call() { return Phone.ended(); }
        };
    }

    private static Callable<Boolean> label(final String label) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception { return label.equals(((String[]) Phone.field("mainMenuItems"))[4]); }
        };
    }

    private static Callable<Boolean> music(final boolean on) {
        return new Callable<Boolean>() {
            public Boolean call() { return InternetCafeCanvas.musicOn == on; }
        };
    }
}
