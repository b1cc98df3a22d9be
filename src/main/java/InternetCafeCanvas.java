/*
 * Runs an internet-café management game on one MIDP canvas. A loop thread in run moves a state
 * machine keyed by screenState: splash, title, menus, dialogs, text entry and the in-game state
 * 40, whose views are chosen by subState. paint draws whatever screenState selects. keyPressed,
 * keyReleased and commandAction only record input in heldKey, pendingKey and pendingCommand, which
 * the loop reads and clears on its next frame. In state 40, each second of game time calls
 * tickBusiness to update satisfaction, customers and money. Every 30th tick brings a random event,
 * and the game ends on reaching the difficulty's money goal or on zero visitors. Nearly all state
 * is static and shared by the loop thread, paint and the event callbacks, including scratch fields
 * such as loopIndex and tempValue, and progress is kept in two record stores in fixed byte
 * layouts.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop started by showNotify. CommandListener receives the OK and back
 * commands of the TextBox used for the player name and the phone number.
 */
public final class InternetCafeCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Translucent fill for the large panel: 9750 ints that the constructor sets to one colour with
     * a low alpha byte. drawPanel reads 128 columns by 73 rows of it (9344 values) with drawRGB
     * and alpha processing on.
     */
    public static int[] pixelBuffer;

    /**
     * Fixed at 240x320 by the constructor. Most layout is written for a 176x208 area placed at
     * originX and originY.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font currentFont;
    /**
     * Starts as the offset that centres a 176x208 area on the 240x320 screen: (240 - 176) >> 1 =
     * 32 and (320 - 208) >> 1 = 56. drawMainScene reuses both as drawing offsets and leaves them
     * at 0.
     */
    private static int originX;
    private static int originY;
    /**
     * Created anew each time state 0 or 3 runs. randomInt uses it, so no business tick or event
     * may run before the title state has executed once.
     */
    private static Random random;
    private static SMIDlet midlet;
    private static final String[] difficultyNames = {"简单", "容易", "困难"};
    /**
     * Title menu rows in the order handleMenuSelect switches on. drawTitle overwrites entry 4 with
     * a sound on or off label, so the array contents change even though the reference is final.
     */
    private static final String[] mainMenuItems = {"开始游戏", "载入进度", "更多游戏", "游戏信息", "音效", "退出游戏"};
    private static final String[] gameMenuItems = {"返回游戏", "保存进度", "载入进度", "音效:", "游戏信息", "结束游戏"};
    /**
     * Names indexed by the byte tables below: 0..11 are buildable furniture, 12..15 staff, 16..19
     * advertising, 20..24 game zones and 25..32 category titles. The furniture names are not in
     * the same order as ownedRooms, so only the byte tables map between them.
     */
    private static final String[] itemNames = {"情侣座", "豪华厢", "VIP包厢", "饮料台", "咖啡台", "小酒吧", "凳子", "靠背椅",
            "沙发椅", "小型台", "中型台", "大型台", "网管", "保安", "清洁工", "经理", "发放传单", "优惠券", "街头广告", "电视广告",
            "传世", "街球", "劲乐", "洛齐", "魔兽", "网吧设备", "游戏专区", "工作人员", "宣传广告", "休息区", "接待台", "休闲区",
            "包厢"};
    /**
     * One row per game zone. Column 0 is the shop description and column 1 is the banner shown on
     * the main scene while that zone's ownedGames counter is above 7.
     */
    private static final String[][] gameIntros = {
            {"韩式网游，PK者最爱", "20万人同时在线的传奇！"},
            {"体育类的休闲网游", "一起来，在球场上展示天赋与个性！"},
            {"音乐网游，拥护者众多", "劲爆乐团，绚染你的生活！"},
            {"可爱卡通风格，女玩家最爱", "享受田园风光，轻松休闲生活！"},
            {"著名的魔兽故事的网游", "魔兽世界，绑定你的快乐！"}};
    /**
     * Indexed like ownedRooms and buildCosts, group * 3 + row, with groups in shop order: rest
     * area, counter, bar, booth.
     */
    private static final String[] equipmentDescs = {"不必站着等候，坐下等吧", "有软垫的椅子，坐着挺舒服", "非常舒适的沙发座椅",
            "较快地提供服务", "速度更快，服务更周到", "最快速度满足顾客的需要", "提供各种常见饮料", "现冲现卖咖啡红茶等饮料",
            "提供各种酒水点心", "可以享受二人世界", "舒适沙发，小心别睡着了", "专业音响设备，顶级享受"};
    /**
     * Column 0 describes an ad in the shop. Column 1 is shown after purchase, through messageIndex
     * = ad index + 1.
     */
    private static final String[][] adDescs = {
            {"在街上散发广告传单", "人们渐渐知道了这里"},
            {"推出优惠服务", "人们开始对这里产生兴趣"},
            {"在街头竖立广告牌做宣传", "光顾网吧的人日益增加"},
            {"在电视上做广告宣传", "人们蜂拥而来"}};
    /**
     * pickEvent gives index ranges different meanings. The first ten are money changes paired with
     * eventPercents, the next two report a staff member leaving and get that person's name
     * prefixed, the one after that is accepted only with fewer than four staff hired, and the rest
     * are plain tips.
     */
    private static final String[] eventTexts = {"工商局查出偷税漏税，罚你", "有小流氓在店里闹事，损失",
            "小偷偷了客人的东西,赔客人", "政府机关来检查，送出", "卫生不合格列入黑名单，损失", "服务好，回头客多，增加收入",
            "有名人来到店里，收入增加", "被杂志做为A级店重点推荐，收入增加", "节假日，网吧的人增多，多赚",
            "天气好，人们都来光顾,多收入", "嫌他的薪水太低了,所以他离开了", "向你提出辞职,他抱怨网吧生活太辛苦",
            "顾客非常喜欢这个网吧", "你应该多雇佣工作人员", "防止小偷顺手牵羊,要提醒大家小心", "应该为顾客带来好的服务",
            "大家心情好了,自然人数就多了", "有必要时,做一点商业炒作也是好的", "雇佣网管可以有效的管理",
            "网吧的服务吸引了更多的人", "客人的需要要及时满足", "网吧内的垃圾要及时清洁", "添置设备能够增加网吧顾客人数",
            "保安可以减少顾客丢东西的情况", "开设游戏专区可以影响大家的心情"};
    /**
     * Shown when messageIndex is 10..14, entry messageIndex - 10. tickBusiness queues 10, 11, 13
     * and 14 as satisfaction crosses its band limits.
     */
    private static String[] feedbackTexts = {"顾客开始讨厌这个网吧了", "顾客对网吧有点意见", "顾客渐渐喜欢这个网吧了",
            "顾客对这个网吧比较满意", "顾客爱上这个网吧了"};
    /**
     * One-based index into eventTexts chosen by pickEvent, with 0 meaning no event pending.
     */
    private static int eventIndex;
    /**
     * hiredStaff index of the member removed by the last staff-leaving event, from 0 to 3.
     */
    private static int removedIndex;
    /**
     * Signed money change of the last money event. The dialog shows its absolute value.
     */
    private static int eventDelta;
    /**
     * Percent of current money added by each money event. For example, money 2000 with -30 gives a
     * delta of -600.
     */
    private static final int[] eventPercents = {-10, -30, -30, -20, -10, 10, 10, 20, 20, 20};
    /**
     * Prices indexed by ownedRooms position. The bar row 1 is index 2 * 3 + 1 = 7 and costs 800.
     */
    private static final int[] buildCosts = {1000, 1500, 2500, 500, 1000, 1700, 100, 800, 1600, 700, 1200, 1500};
    /**
     * Visitor capacity each built item adds on top of the base 150 in maxCapacity.
     */
    private static final int[] capacityPerItem = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    /**
     * Opening price of each game zone. Buying one replaces any zone already running.
     */
    private static final int[] gameCosts = {500, 1000, 2000, 3000, 5000};
    /**
     * Satisfaction added per tick by an open zone while its counter lasts.
     */
    private static final int[] gameBonuses = {200, 300, 500, 600, 700};
    /**
     * Hiring cost per hiredStaff index. A member can be hired only once.
     */
    private static final int[] staffCosts = {300, 500, 700, 900};
    private static final int[] adCosts = {300, 600, 1000, 1500};
    /**
     * Peak visitor bonus per ad, scaled by the ad's current strength in tickBusiness and
     * drawMainScene.
     */
    private static final short[] adBonuses = {100, 200, 300, 400};
    /**
     * Money needed to win at each difficulty; run checks it once per game second.
     */
    private static final int[] goalMoney = {20000, 25000, 30000};
    /**
     * Rows of the top shop menu (subState 10), as itemNames indices.
     */
    private static final byte[] shopCategories = {25, 26, 27, 28};
    /**
     * Rows of the equipment menu (subState 11). Their order matches the ownedRooms groups 0..3.
     */
    private static final byte[] equipmentCategories = {29, 30, 31, 32};
    private static final byte[] restAreaItems = {6, 7, 8};
    private static final byte[] counterItems = {9, 10, 11};
    private static final byte[] barItems = {3, 4, 5};
    private static final byte[] boothItems = {0, 1, 2};
    private static final byte[] gameZoneItems = {20, 21, 22, 23, 24};
    /**
     * Maps a hiredStaff index to its itemNames entry. hiredStaff[0] is shown with name 14, [1]
     * with 13, [2] with 12 and [3] with 15.
     */
    private static final byte[] staffItems = {14, 13, 12, 15};
    private static final byte[] adItems = {16, 17, 18, 19};
    /**
     * Wrapped text for the scroller, message boxes, dialogs, shop descriptions and the zone
     * banner. Each show helper calls a SMIDlet wrap method before switching to the state that
     * draws these lines, and any new wrap replaces what the previous view showed.
     */
    public static Vector lines;
    /**
     * In states 4 and 16 this is a pixel offset that grows each frame. In states 9 and 17 it is
     * the index of the first visible line.
     */
    private static int scrollOffset;
    private static int lineHeight;
    /**
     * Cursor shared by every list: title, menus and shop. Whenever a list changes, itemCount must
     * be set along with it, because navigation wraps at itemCount.
     */
    private static int selectedIndex;
    private static int itemCount;
    /**
     * Main state. previousState holds the state of the last loop frame, so a state sees its first
     * frame when the two differ, and several states use that to arm dialogs or reload art.
     */
    public static int screenState;
    public static int previousState;
    /**
     * In-game view while screenState is 40. 0 is the café, 1 a one-frame return step, 10..18 shop
     * lists, 20..26 purchase confirmations.
     */
    private static int subState;
    /**
     * Direction held down, cleared by keyReleased. pendingKey is the same code queued once per
     * press, and the loop consumes it. The codes are -2 up, 2 down, -1 left and 1 right.
     */
    private static int heldKey;
    private static int pendingKey;
    /**
     * True while hidden or before the first showNotify. run exits when it sees this, and paint
     * draws nothing.
     */
    private static boolean paused;
    private static boolean repaintPending;
    public static boolean musicOn = false;
    /**
     * Decides whether the info screen returns to the game menu or the title, and whether "return
     * to game" in the game menu does anything.
     */
    private static boolean gameStarted;
    /**
     * Armed on the first frame of a dialog state. The next suitable key press in keyPressed clears
     * it, and the loop then leaves the dialog.
     */
    private static boolean dialogActive;
    /**
     * Target frame length in milliseconds. Each state sets its own value, and in-game seconds are
     * counted from it rather than from the wall clock.
     */
    private static int frameDelay;
    /**
     * Halves the repeat rate of a held key in menus and scrolling: the held direction counts only
     * on frames where this bit returns to 0.
     */
    private static int keyToggle;
    /**
     * Soft key code waiting for the loop: -6 left, -7 right, -5 or -10 confirm. Every handler
     * resets it to 0 after reading it.
     */
    private static int pendingCommand;
    private static long frameStart;
    private static long frameElapsed;
    private static int loopIndex;
    private static int lineY;
    private static int tempValue;
    /**
     * Doubles as the title blink counter, read through (animTick >> 2 & 1), and as a scratch
     * counter in drawMainScene.
     */
    private static int animTick = 0;
    private static int textX;
    private static int textY;
    private static int textLeft;
    private static int cursorY;
    /**
     * View rectangle that clipToBox intersects every sprite box with. It is normally 176x208, and
     * during a view transition it is one 44x52 tile.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Frames left in the tile-by-tile reveal. While it is non-zero, the game clock and input are
     * held.
     */
    private static int transitionFrames = 0;
    public static Image backgroundImage;
    public static Image backImage;
    private static Image iconImage;
    private static Image spriteSheet;
    private static Image panelImage;
    private static Image furnitureImage;
    private static Image girlImage;
    private static Image avatarImage;
    private static Image bodyImage;
    private static Image numberImage;
    private static Image buttonImage;
    private static Image arrowImage;
    private static String playerName;
    private static String phoneNumber = "";
    /**
     * Business ticks played, shown in the bottom corner and saved. calcScore charges one point per
     * five ticks.
     */
    private static int ticks;
    /**
     * Milliseconds of game time accrued from frameDelay. Each full 1000 runs one business step in
     * run.
     */
    private static int gameTimer;
    private static int money;
    private static int customers;
    private static int satisfaction;
    /**
     * Animation counter advanced once per café frame. It is reset to 0 after passing 2^30 - 1, so
     * bit tests and modulo cycles never see a negative value.
     */
    private static int frameCounter;
    private static int score;
    /**
     * 0 means no capacity warning is pending, 1 that capacity was reached and the warning is due,
     * and 2 that it has been shown or is suppressed. tickBusiness resets it to 0 once visitors
     * fall below capacity.
     */
    private static int warningLevel;
    /**
     * Index into goalMoney, used for income rates and starting money, from 0 to 2.
     */
    private static int difficultyLevel;
    /**
     * Flags per buildable item. ownedGames and activeAds hold countdowns instead: a zone starts at
     * 10 and an ad at 20, and each tick lowers them.
     */
    private static byte[] ownedRooms;
    private static byte[] hiredStaff;
    private static byte[] ownedGames;
    private static byte[] activeAds;
    /**
     * Message queued for the café view: 0 none, 1..4 an ad's second description, 5 the text in
     * message, 10..14 a feedbackTexts entry.
     */
    private static byte messageIndex;
    /**
     * Horizontal scroll of the café background, moved in steps of 8 and kept within 0 to the
     * background width minus 176.
     */
    private static int scrollX;
    private static String message;
    /**
     * Frames left before a timed dialog closes itself, at 100 ms per frame. -1 means it waits for
     * a key.
     */
    private static int messageTimer;
    /**
     * Lines that fit in a message box, computed from the font height by state 0 or 3.
     */
    private static int visibleLines;
    /**
     * State entered when the current dialog, notice or message closes.
     */
    private static int returnState;
    /**
     * One TextBox field reused for both the name entry and the phone entry, told apart by
     * screenState 11 or 14.
     */
    private static TextBox nameBox;
    private static Command okCommand;
    /**
     * Read only by state 9. A negative value leads to state 24, otherwise it is reset to -1 and
     * the title follows.
     */
    private static byte pendingChoice;
    private static Command backCommand;
    public Font font;
    // Screen positions of the customer seats in the main scene
    private static int[] slotX = {53, 87, 126, 85, 120, 158, 117, 154, 190};
    /**
     * Nine positions indexed by the values in customerSlots. The furniture loop draws at the first
     * eight.
     */
    private static int[] slotY = {90, 120, 150, 76, 106, 136, 62, 89, 112};
    public static int slotIndex = 0;
    /**
     * Seat index for each customer figure drawn. run refills it with random seats 0..7, one entry
     * per 100 customers.
     */
    public static int[] customerSlots = new int[9];
    public static int slotCount = 0;
    /**
     * Kept in fields so fetchUrl's error path can close whichever of the two was opened.
     */
    public HttpConnection connection;
    public InputStream inputStream;
    public String gameUrl = "http://portal.games.example/go/jpgd";
    public Image lastImage;

    /**
     * Adds the "/res" prefix to the path. On any failure it prints the path and returns null
     * instead of throwing.
     */
    private static Image loadImage(String path) {

        Image image;
        try {
            image = Image.createImage("/res" + path);
            return image;
        } catch (Exception e) {
            System.out.println("img error: " + path);
            return null;
        }
    }
    public static Player musicPlayer;

    /**
     * Builds a new looping MIDI player and realizes it, but does not start it. Callers close the
     * old player first and call start themselves, and a loop count of -1 repeats without end.
     */
    private void startMusic() {
        try {

            musicPlayer = Manager.
                    createPlayer(this.getClass().getResourceAsStream("/res/music.mid"), "audio/midi");

            musicPlayer.setLoopCount(-1);
            musicPlayer.realize(); // 让Player加载资源，使其准备就绪

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the canvas without starting the loop. It starts in title state 3, paused, with
     * SMIDlet.loopStopped true, so the first showNotify launches the thread. It also reads saved
     * parameters and prepares the music player.
     */
    public InternetCafeCanvas(SMIDlet midlet) {
        this.setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.charWidth('a');
        screenState = 3;
        previousState = -1;
        subState = 0;
        paused = true;
        SMIDlet.loopStopped = true;
        InternetCafeCanvas.midlet = midlet;
        screenWidth = 240;
        screenHeight = 320;
        originX = screenWidth - 176 >> 1;
        originY = screenHeight - 208 >> 1;
        currentFont = defaultFont;
        lineHeight = currentFont.getHeight();
        repaintPending = false;
        dialogActive = false;
        gameStarted = false;
        backgroundImage = loadImage("/first.png");
        loadImage("/form.png");
        // 9750 entries cover the 128-pixel-wide, 73-row region that drawPanel passes to drawRGB.
        pixelBuffer = new int[9750];
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0x1ccccccc;
        }
        // Runs before the title first appears, so the stored name, phone and score are available
        // to the first screens.
        loadParams();
        startMusic();
    }


    /**
     * Marks the canvas paused so the loop thread exits, and requests the exit that startApp waits
     * for, so the MIDlet ends.
     */
    private static void exitGame() {
        // Order matters only loosely: the loop thread stops at its next paused check, and startApp
        // is the one waiting on exitRequested.
        paused = true;
        SMIDlet.exitRequested = true;
    }

    /**
     * Opens message box state 17 with a title and wrapped text. With no content it skips straight
     * to nextState. The timeout is in milliseconds and is turned into 100 ms frames, so 3000
     * becomes 30 frames and 1 becomes 0, which closes the box on its first loop frame. A negative
     * timeout waits for a key.
     */
    private static void showTimedMessage(String title, String content, int timeout, int nextState) {
        if (content == null || content == "") {
            screenState = nextState;
            return;
        }
        message = title;
        SMIDlet.wrapText(content);
        if (timeout >= 0) {
            // Integer division: timeouts under 100 ms give 0 frames.
            messageTimer = timeout / 100;
        } else {
            messageTimer = -1;
        }
        screenState = 17;
        // The box always opens at its first line, whatever earlier message was scrolled.
        scrollOffset = 0;
        returnState = nextState;
    }

    /**
     * Fills the lines at 156 pixels for scroller state 16. The scroller ends when the text has
     * passed or the right soft key is pressed, then enters nextState.
     */
    private static void showNotice(String content, int nextState) {
        SMIDlet.wrapTextToWidth(content, 156);
        screenState = 16;
        scrollOffset = 0;
        returnState = nextState;
    }

    /**
     * Opens the small info panel of state 18 with text wrapped at 120 pixels. Timing works as in
     * showTimedMessage, but scrollOffset is left untouched because the panel does not scroll.
     */
    private static void showDialog(String text, int timeout, int nextState) {
        if (text == null || text == "") {
            screenState = nextState;
            return;
        }
        SMIDlet.wrapTextToWidth(text, 120);
        if (timeout >= 0) {
            messageTimer = timeout / 100;
        } else {
            messageTimer = -1;
        }
        screenState = 18;
        returnState = nextState;
    }

    /**
     * Waits for a key, then returns to the game menu if a game is running, otherwise to the title.
     */
    private static void showAbout() {
        String content = "客服信息:\n发行:\n示例发行商\n客服电话: \n000-00000000\nEmail:\nservice@mail.example\n\n游戏主页面左软键：返回系统菜单；中间确定键，方向下键或数字8键呼出游戏选项菜单，方向键或数字2，4，6，8键移动光标，左软键：确定，右软键：返回";

        showTimedMessage("游戏信息", content, -1, gameStarted ? 22 : 3);
    }

    // Clips to the part of the given box that lies inside the current view rectangle
    private static void clipToBox(Graphics graphics, int x, int y, int width, int height) {
        // Boxes that only touch the view edge still count as overlapping. For example, with the
        // view at x 0 and width 176, a box at x -10 with width 30 is clipped to x 0 and width 20.
        if (x + width >= clipX && clipX + clipWidth >= x && y + height >= clipY && clipY + clipHeight >= y) {
            if (x < clipX) {
                if ((width = width + x - clipX) > clipWidth) {
                    width = clipWidth;
                }

                x = clipX;
            } else if (clipWidth + clipX < width + x) {
                width = clipWidth + clipX - x;
            }

            if (y < clipY) {
                if ((height -= clipY - y) > clipHeight) {
                    height = clipHeight;
                }

                y = clipY;
            } else if (clipHeight + clipY < height + y) {
                height = clipHeight + clipY - y;
            }

            graphics.setClip(x, y, width, height);
        } else {
            // A box wholly outside the view gets an empty clip, so the drawImage that follows
            // paints nothing.
            graphics.setClip(0, 0, 0, 0);
        }
    }

    /**
     * Draws n seated customers from customerSlots. Even and odd seats animate in opposite phase so
     * that neighbours do not move in step.
     */
    private static void drawCustomers(Graphics graphics, int n) {
        for (int i = 0; i < n; i++) {
            // avatarImage is 28x46, two 14-pixel columns by two 23-pixel rows. Even seats show
            // column 0, and the row alternates every 8 frames.
            slotIndex = customerSlots[i];
            if (slotIndex % 2 == 0) {
                clipToBox(graphics, originX - scrollX + slotX[slotIndex] + 15, originY + slotY[slotIndex] + 8, 14, 23);
                graphics.drawImage(avatarImage, originX - scrollX + slotX[slotIndex] + 15, originY + slotY[slotIndex] + 8 - (frameCounter >> 3 & 1) * 23, 20);
                // Even seats show the 10-pixel-wide body animation for frames 0..29 of each
                // 50-frame cycle. Its horizontal offset steps through the 50-pixel strip once
                // every 64 frames, shifted by 80 frames.
                if (frameCounter % 50 < 30) {
                    clipToBox(graphics, originX - scrollX + slotX[slotIndex] + 28, originY + slotY[slotIndex] + 15, 10, 22);
                    graphics.drawImage(bodyImage, originX - scrollX + slotX[slotIndex] + 38 - (frameCounter + 80 >> 6) % 5 * 10, originY + slotY[slotIndex] + 20, 20);
                }
            } else {
                clipToBox(graphics, originX - scrollX + slotX[slotIndex] + 15, originY + slotY[slotIndex] + 8, 14, 23);
                // Odd seats shift the image 14 pixels left to show its second column, and take the
                // opposite row from even seats.
                graphics.drawImage(avatarImage, originX - scrollX - 14 + slotX[slotIndex] + 15, originY + slotY[slotIndex] + 8 - 23 + (frameCounter >> 3 & 1) * 23, 20);
                // Odd seats show the body for frames 21..49, so the two parities overlap only part
                // of the time.
                if (frameCounter % 50 > 20) {
                    clipToBox(graphics, originX - scrollX + slotX[slotIndex] + 28, originY + slotY[slotIndex] + 15, 10, 22);
                    graphics.drawImage(bodyImage, originX - scrollX + slotX[slotIndex] + 38 - (frameCounter >> 6) % 5 * 10, originY + slotY[slotIndex] + 20, 20);
                }
            }
        }

        // Restores a full-view clip for whatever is drawn next.
        clipToBox(graphics, originX, originY, screenWidth, screenHeight);
    }

    // Fills the background with a two-tone 16px checkerboard
    private static void drawCheckerboard(Graphics graphics, int x, int y) {
        // Fifteen columns by twenty rows of 16 pixels cover 240x320, the screen size set in the
        // constructor. The two colours swap on the parity of column and row.
        for (int index1 = 1; index1 < 16; index1++) {
            for (int index2 = 1; index2 < 21; index2++) {
                if (index1 % 2 == 0) {
                    if (index2 % 2 == 0) {
                        graphics.setColor(13421772); // 使用颜色1
                        graphics.fillRect(x + (index1 - 1) * 16, y + (index2 - 1) * 16, 16, 16);
                    } else {
                        graphics.setColor(10066380); // 使用颜色2
                        graphics.fillRect(x + (index1 - 1) * 16, y + (index2 - 1) * 16, 16, 16);
                    }
                } else if (index2 % 2 == 0) {
                    graphics.setColor(10066380); // 使用颜色2
                    graphics.fillRect(x + 16 * (index1 - 1), y + (index2 - 1) * 16, 16, 16);
                } else {
                    graphics.setColor(13421772); // 使用颜色1
                    graphics.fillRect(x + 16 * (index1 - 1), y + (index2 - 1) * 16, 16, 16);
                }
            }
        }
    }

    /**
     * Draws the café view: background, furniture, customers, the highest built tier of each
     * equipment group, animated staff, the zone banner, the header counters and soft-key icons. It
     * uses originX and originY as temporary offsets and leaves both at 0. The sprite sheet regions
     * match the confirmation previews in drawGameScreen.
     */
    private static void drawMainScene(Graphics graphics) {
        // drawGameScreen calls this only for subState 0. Other values skip straight to the final
        // clip.
        if (subState == 0 || subState == 26 || subState == 37) {
            int viewScrollX = scrollX;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The background slides left as scrollX grows. Anchor 20 is TOP | LEFT, as in every
            // drawImage call with 20 here.
            graphics.drawImage(backgroundImage, originX - scrollX, 0, 20);
            if (customers >= 0) {
                clipToBox(graphics, originX, originY, screenWidth, screenHeight);
                // The furniture is drawn with a fixed 10-pixel offset. After the customers are
                // drawn, originY is cleared and the view's scroll restored.
                originY = 10;
                scrollX = 10;
                animTick = 0;

                // Draws eight furniture pieces at seat positions 0..7.
                while (animTick < 8) {
                    graphics.drawImage(furnitureImage, originX - scrollX + slotX[animTick], originY + slotY[animTick], 20);
                    animTick++;
                }
            }

            // One figure per 100 customers, capped at 9: 450 customers draws 4 figures and 2000
            // draws 9.
            slotCount = customers;
            if (slotCount >= 900) {
                slotCount = 900;
            }

            drawCustomers(graphics, slotCount / 100);
            scrollX = viewScrollX;
            originY = 0;
            // Only the highest built counter tier is drawn. Tiers sit 35 pixels apart in the
            // sprite sheet.
            if (ownedRooms[5] > 0) {
                clipToBox(graphics, originX - scrollX + 92, originY + 10, 48, 35);
                graphics.drawImage(spriteSheet, originX - scrollX + 92 - 101, originY + 10 - 144 - 70, 20);
            } else if (ownedRooms[4] > 0) {
                clipToBox(graphics, originX - scrollX + 92, originY + 10, 48, 35);
                graphics.drawImage(spriteSheet, originX - scrollX + 92 - 101, originY + 10 - 144 - 35, 20);
            } else if (ownedRooms[3] > 0) {
                clipToBox(graphics, originX - scrollX + 92, originY + 10, 48, 35);
                graphics.drawImage(spriteSheet, originX - scrollX + 92 - 101, originY + 10 - 144, 20);
            }

            // hiredStaff[3] stands still at the left edge.
            if (hiredStaff[3] > 0) {
                clipToBox(graphics, originX - scrollX + 2, originY + 75, 12, 22);
                graphics.drawImage(spriteSheet, originX - scrollX + 2 - 175, originY + 75 - 172, 20);
            }

            // Bar tiers sit 88 pixels apart in the sheet. Only the highest built one is drawn.
            if (ownedRooms[8] > 0) {
                clipToBox(graphics, originX - scrollX, originY, 101, 88);
                graphics.drawImage(spriteSheet, originX - scrollX, originY - 176, 20);
            } else if (ownedRooms[7] > 0) {
                clipToBox(graphics, originX - scrollX, originY, 101, 88);
                graphics.drawImage(spriteSheet, originX - scrollX, originY - 88, 20);
            } else if (ownedRooms[6] > 0) {
                clipToBox(graphics, originX - scrollX, originY, 101, 88);
                graphics.drawImage(spriteSheet, originX - scrollX, originY, 20);
            }

            // hiredStaff[2] walks a 140-frame path: left by one pixel and down by half a pixel per
            // frame, with a two-frame step that flips every 4 frames.
            if (hiredStaff[2] > 0) {
                animTick = frameCounter % 140;
                clipToBox(graphics, originX - scrollX + 120 - animTick, originY + 41 + (animTick >> 1), 10, 22);
                graphics.drawImage(spriteSheet, originX - scrollX + 120 - 187 - animTick - (frameCounter >> 2 & 1) * 10, originY + 41 - 172 + (animTick >> 1), 20);
            }

            // Rest-area tiers share one 52-pixel-wide column of the sheet, with heights 62, 52 and
            // 48.
            if (ownedRooms[2] > 0) {
                clipToBox(graphics, originX - scrollX + 125, originY + 26, 52, 62);
                graphics.drawImage(spriteSheet, originX - scrollX + 125 - 168, originY + 26, 20);
            } else if (ownedRooms[1] > 0) {
                clipToBox(graphics, originX - scrollX + 125, originY + 30, 52, 52);
                graphics.drawImage(spriteSheet, originX - scrollX - 168 + 125, originY + 30 - 62, 20);
            } else if (ownedRooms[0] > 0) {
                clipToBox(graphics, originX - scrollX + 125, originY + 40, 52, 48);
                graphics.drawImage(spriteSheet, originX - scrollX + 125 - 168, originY + 40 - 114, 20);
            }

            // With no booth built, a figure crosses the floor along a 110-frame diagonal path that
            // would overlap the booths otherwise.
            if (ownedRooms[11] <= 0 && ownedRooms[10] <= 0 && ownedRooms[9] <= 0) {
                animTick = frameCounter % 110;
                clipToBox(graphics, originX - scrollX - 15 + (animTick + 15), originY + 110 + (animTick - 10), 9, 22);
                graphics.drawImage(spriteSheet, originX - scrollX - 15 + (animTick + 15) - 151 - (frameCounter >> 2 & 1) * 9, originY + 110 - 194 + animTick - 10, 20);
            }

            // originX is borrowed as a -15 shift for the booth row. Each of the three booth tiles
            // is placed 42 pixels right and 26 pixels down from the previous one.
            originX = -15;
            if (ownedRooms[11] > 0) {
                animTick = 1;

                while (animTick < 4) {
                    clipToBox(graphics, originX - scrollX + 42 * animTick - 60, originY + 96 + 26 * animTick, 66, 48);
                    graphics.drawImage(spriteSheet, originX - scrollX - 101 - 60 + 42 * animTick, originY + 96 - 96 + 26 * animTick, 20);
                    animTick++;
                }
            } else if (ownedRooms[10] > 0) {
                animTick = 1;

                while (animTick < 4) {
                    clipToBox(graphics, originX - scrollX + 42 * animTick - 60, originY + 96 + 26 * animTick, 66, 48);
                    graphics.drawImage(spriteSheet, originX - scrollX - 101 - 60 + 42 * animTick, originY + 96 - 48 + 26 * animTick, 20);
                    animTick++;
                }
            } else if (ownedRooms[9] > 0) {
                animTick = 1;

                while (animTick < 4) {
                    clipToBox(graphics, originX - scrollX + 42 * animTick - 60, originY + 96 + 26 * animTick, 66, 48);
                    graphics.drawImage(spriteSheet, originX - scrollX + 42 * animTick - 60 - 101, originY + 96 + 26 * animTick, 20);
                    animTick++;
                }
            }

            originX = 0;
            // hiredStaff[0] has two routes. With no booths it walks 185 frames, diagonally for the
            // first 75 and then along the floor at y 174. With booths it paces near x 165 in a
            // 64-frame cycle: left for 32 frames, then back right.
            if (hiredStaff[0] > 0) {
                originY = 10;
                if (ownedRooms[11] <= 0 && ownedRooms[10] <= 0 && ownedRooms[9] <= 0) {
                    animTick = frameCounter % 185;
                    originX = -20;
                    if (animTick > 74) {
                        clipToBox(graphics, originX - scrollX - 15 + (animTick + 15), originY + 174, 12, 22);
                        graphics.drawImage(spriteSheet, originX - scrollX - 15 - 151 + animTick + 15 - (frameCounter >> 2 & 1) * 12, originY + 174 - 172, 20);
                    } else {
                        clipToBox(graphics, originX - scrollX - 15 + (animTick + 15), originY + 110 + (animTick - 10), 12, 22);
                        graphics.drawImage(spriteSheet, originX - scrollX - 15 + (animTick + 15) - 151 - (frameCounter >> 2 & 1) * 12, originY + 110 - 172 + animTick - 10, 20);
                    }

                    originX = 0;
                } else {
                    animTick = frameCounter % 64;
                    if (animTick >= 32) {
                        clipToBox(graphics, originX - scrollX + 165 - 32 + animTick - 32, originY + 174, 12, 22);
                        graphics.drawImage(spriteSheet, originX - scrollX + 165 - 151 - 32 + animTick - 32 - (frameCounter >> 2 & 1) * 12, originY + 174 - 172, 20);
                    } else {
                        clipToBox(graphics, originX - scrollX + 165 - animTick, originY + 174, 12, 22);
                        graphics.drawImage(spriteSheet, originX - scrollX - animTick + 165 - 151 - (frameCounter >> 2 & 1) * 12, originY + 174 - 172, 20);
                    }
                }

                originY = 0;
            }

            // hiredStaff[1] stands still on the right.
            if (hiredStaff[1] > 0) {
                clipToBox(graphics, originX - scrollX + 165, originY + 80, 9, 22);
                graphics.drawImage(spriteSheet, originX - scrollX + 165 - 207, originY + 80 - 172, 20);
            }

            // A zone counter above 7 holds for its first 3 ticks after opening at 10. The first
            // such zone shows its 128-pixel portrait column and a panel with the wrapped banner
            // lines.
            loopIndex = 0;

            while (loopIndex < ownedGames.length) {
                if (ownedGames[loopIndex] > 7) {
                    clipToBox(graphics, originX, originY, screenWidth, screenHeight);
                    graphics.setClip((originX + 176 - 128) / 2, originY + 20, 128, 128);
                    graphics.drawImage(girlImage, (originX + 176 - 128) / 2 - loopIndex * 128, originY + 20, 20);
                    graphics.setClip(originX, originY, screenWidth, screenHeight);
                    if (lines != null) {
                        cursorY = originY + 208 - 2 - 60;
                        drawPanel(graphics, originX + 2, cursorY, false);
                        // Centres the lines in a 45-pixel band. With lineHeight 12 and two lines,
                        // the offset is (45 - 26) >> 1 = 9.
                        cursorY += 45 - lines.size() * (lineHeight + 1) >> 1;

                        for (lineY = 0; lineY < lines.size(); ++lineY) {
                            graphics.drawString(lines.elementAt(lineY).toString(), originX + 4, cursorY, Graphics.LEFT | Graphics.TOP);
                            cursorY += lineHeight + 1;
                        }
                    }
                    break;
                }
                ++loopIndex;
            }

            // Header icons alternate between two frames every 4 frames.
            clipToBox(graphics, originX + 7, originY + 1, 15, 10);
            graphics.drawImage(iconImage, originX + 7 - 5 * 104, originY + 1 - (frameCounter >> 2 & 1) * 10, 20);
            clipToBox(graphics, originX + 65, originY + 1, 10, 10);
            graphics.drawImage(iconImage, originX + 65 - 5 * 100, originY + 1 - 10 + (frameCounter >> 2 & 1) * 10, 20);
            clipToBox(graphics, originX + 115, originY + 1, 10, 9);
            graphics.drawImage(iconImage, originX + 115 - 102 * 5, originY + 1 - (frameCounter >> 2 & 1) * 9, 20);
            // The customer figure shown includes the bonus of the first active ad, computed as in
            // tickBusiness but without ageing the ad.
            tempValue = customers;

            for (loopIndex = 0; loopIndex < activeAds.length; ++loopIndex) {
                if (activeAds[loopIndex] > 0) {
                    // Strength rises and falls as the ad counter runs down from 20: counter 20
                    // gives 0, 15 gives 5, 10 gives 10, 5 gives 5. For example, ad 3 at counter 15
                    // adds 400 * 5 / 10 = 200.
                    int strength = 10 - Math.abs(10 - activeAds[loopIndex]);
                    int bonus = adBonuses[loopIndex] * strength / 10;
                    tempValue += bonus;
                    break;
                }
            }

            if (tempValue < 0) {
                tempValue = 0;
            } else if (tempValue > maxCapacity()) {
                tempValue = maxCapacity();
            }

            // The counts are scaled for the header. Customers and satisfaction are divided by 10
            // and 100, so 6000 shows as 60.
            drawNumber(graphics, tempValue / 10, originX + 22, originY + 2, true);
            drawNumber(graphics, satisfaction / 100, originX + 77, originY + 2, true);
            // Money is shown unscaled. Ticks are drawn right-aligned to the bottom-right corner.
            drawNumber(graphics, money, originX + 127, originY + 2, true);
            drawNumber(graphics, ticks, originX + 176, originY + 208 - 10, false);
            // Soft-key icons from the two 15-pixel frames of buttonImage.
            clipToBox(graphics, originX + 5, 193, 15, 15);
            graphics.drawImage(buttonImage, originX + 5 - 15, 193, 20);
            clipToBox(graphics, 80, 193, 15, 15);
            graphics.drawImage(buttonImage, 20, 193, 20);
            clipToBox(graphics, 0, 0, screenWidth, screenHeight);
        }

        // Leaves the clip on the 176x208 design area.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Runs one business tick. It updates the satisfaction meter, customer count, ad decay and
     * income, and returns -1 when no customers remain, otherwise 0.
     */
    private static int tickBusiness() {
        // The returned -1 is the only bankruptcy signal run checks.
        int oldSatisfaction = satisfaction;
        // The meter drains 34 per tick. Each opened game zone adds its gameBonuses entry for as
        // long as its ownedGames counter is above 0. A zone bought at 10 therefore contributes for
        // 10 ticks. For example, zone 2 adds 500 - 34 = 466 net per tick.
        satisfaction -= 34;

        for (loopIndex = 0; loopIndex < ownedGames.length; ++loopIndex) {
            if (ownedGames[loopIndex] > 0) {
                satisfaction += gameBonuses[loopIndex];
                --ownedGames[loopIndex];
            }
        }

        // Keeps the meter within 0..9999.
        if (satisfaction < 0) {
            satisfaction = 0;
        } else if (satisfaction > 9999) {
            satisfaction = 9999;
        }

        // Below 5000 customers fall by 10 per tick, and at 5000 or more they rise by 10. A
        // feedback message is queued only on the tick a band limit is crossed. For example, 5010
        // with no zone drains to 4976, crossing 5000 and queuing message 11.
        if (satisfaction < 4000) {
            customers -= 10;
            if (oldSatisfaction >= 4000) {
                messageIndex = 10;
            }
        } else if (satisfaction < 5000) {
            customers -= 10;
            if (oldSatisfaction >= 5000) {
                messageIndex = 11;
            }
        } else if (satisfaction >= 9100) {
            customers += 10;
            if (oldSatisfaction < 9100) {
                messageIndex = 14;
            }
        } else if (satisfaction >= 7100) {
            customers += 10;
            if (oldSatisfaction < 7100) {
                messageIndex = 13;
            }
        } else {
            customers += 10;
        }

        // Customers are held within 0..maxCapacity. Reaching the cap arms the warning only from
        // level 0, so a shown warning is not repeated while the cap holds.
        if (customers < 0) {
            customers = 0;
        } else if (customers >= maxCapacity()) {
            customers = maxCapacity();
            if (warningLevel == 0) {
                warningLevel = 1;
            }
        }

        // Effective visitors are customers plus the first active ad's bonus. That ad also ages by
        // one tick here, and only one ad can be active after a purchase.
        tempValue = customers;

        for (loopIndex = 0; loopIndex < activeAds.length; ++loopIndex) {
            if (activeAds[loopIndex] > 0) {
                int strength = 10 - Math.abs(10 - activeAds[loopIndex]);
                int bonus = adBonuses[loopIndex] * strength / 10;
                tempValue += bonus;
                --activeAds[loopIndex];
                break;
            }
        }

        // Visitors below capacity reset warningLevel to 0, so the warning can fire again the next
        // time the cap is reached.
        if (tempValue < 0) {
            tempValue = 0;
        } else if (tempValue >= maxCapacity()) {
            tempValue = maxCapacity();
            if (warningLevel == 0) {
                warningLevel = 1;
            }
        } else {
            warningLevel = 0;
        }

        // Zero effective visitors means bankruptcy. Otherwise income is added by difficulty: 10%,
        // 8% or 6% of visitors. For example, 600 visitors earn 60, 48 or 36.
        if (tempValue == 0) {
            return -1;
        } else {
            if (difficultyLevel == 0) {
                money += tempValue / 10;
            } else if (difficultyLevel == 1) {
                money += tempValue * 8 / 100;
            } else if (difficultyLevel == 2) {
                money += tempValue * 6 / 100;
            }

            return 0;
        }
    }

    /**
     * Draws random events until one applies and applies its effect to money or staff. The caller
     * reads eventIndex, eventDelta and removedIndex afterwards to build the dialog text.
     */
    private static void pickEvent() {
        boolean done = false;

        while (!done) {
            // One-based, so eventIndex - 1 indexes eventTexts.
            eventIndex = randomInt(eventTexts.length) + 1;
            tempValue = 1;
            // For the first four events, a hired staff member at the same hiredStaff index blocks
            // the event half the time (randomInt(2) == 0), and a new event is drawn.
            if (eventIndex - 1 < 4 && hiredStaff[eventIndex - 1] > 0) {
                tempValue = randomInt(2);
            }

            if (tempValue == 1) {
                if (eventIndex - 1 < eventPercents.length) {
                    // Integer arithmetic truncates toward zero: money 1234 with -30 gives -37020 /
                    // 100 = -370.
                    eventDelta = money * eventPercents[eventIndex - 1] / 100;
                    money += eventDelta;
                    done = true;
                } else if (eventIndex - 1 < eventPercents.length + 2) {
                    int staffCount = 0;

                    for (loopIndex = 0; loopIndex < hiredStaff.length; ++loopIndex) {
                        if (hiredStaff[loopIndex] > 0) {
                            ++staffCount;
                        }
                    }

                    if (staffCount > 0) {
                        tempValue = randomInt(staffCount);
                        int seen = 0;

                        for (loopIndex = 0; loopIndex < hiredStaff.length; ++loopIndex) {
                            if (hiredStaff[loopIndex] > 0) {
                                if (seen == tempValue) {
                                    hiredStaff[loopIndex] = 0;
                                    removedIndex = loopIndex;
                                    break;
                                }

                                ++seen;
                            }
                        }

                        done = true;
                    }
                } else if (eventIndex - 1 == eventPercents.length + 2) {
                    int staffCount = 0;

                    for (loopIndex = 0; loopIndex < hiredStaff.length; ++loopIndex) {
                        if (hiredStaff[loopIndex] > 0) {
                            ++staffCount;
                        }
                    }

                    if (staffCount < 4) {
                        done = true;
                    }
                } else {
                    // Every remaining index is a tip that needs no effect.
                    done = true;
                }
            }
        }

    }

    /**
     * Game loop thread. It exits when paused and sets SMIDlet.loopStopped so that showNotify can
     * start exactly one new thread on resume.
     */
    public final void run() {
        while (true) {
            if (paused) {
                SMIDlet.loopStopped = true;
                return;
            }

            frameStart = System.currentTimeMillis();
            // The game clock runs only on the café view with no transition. Each accrued second
            // checks, in order, the money goal, then a pending capacity warning, then one business
            // tick, so money earned in a tick is checked for the goal a second later.
            if (screenState == 40 && subState == 0 && transitionFrames == 0 && gameTimer > 1000) {
                gameTimer -= 1000;
                if (money >= goalMoney[difficultyLevel]) {
                    // Game art is dropped before the celebration sheet loads, so the two are never
                    // held together.
                    backgroundImage = null;
                    girlImage = null;
                    System.gc();
                    backgroundImage = loadImage("/yh.png");
                    // The score depends only on ticks played. Closing the dialog leads to the
                    // celebration state 45.
                    score = calcScore();
                    frameCounter = 0;
                    showDialog("恭喜您,您的资金已经超过" + goalMoney[difficultyLevel] + "G!", -1, 45);
                    repaint();
                } else if (warningLevel == 1) {
                    showDialog("网吧人数已经达到最高，请增加新的设备。", -1, 40);
                    // Set to 2 so the dialog appears once. tickBusiness lowers the level again
                    // only after visitors drop below capacity.
                    warningLevel = 2;
                } else if (tickBusiness() == -1) {
                    backgroundImage = null;
                    girlImage = null;
                    gameStarted = false;
                    System.gc();
                    backgroundImage = loadImage("/title.png");
                    backImage = loadImage("/back.png");
                    score = 0;
                    // Bankruptcy clears the score and returns to the title once the dialog is
                    // dismissed.
                    showDialog("很遗憾,由于没有人光顾你的网吧,您破产了!", -1, 3);
                    repaint();
                } else {
                    ++ticks;
                    if (ticks % 30 == 0) {
                        pickEvent();
                        // subState 1 makes the café pass through updateGame's rewrap step when the
                        // dialog returns to state 40, restoring the banner lines the dialog
                        // replaced.
                        subState = 1;
                        String eventText = eventTexts[eventIndex - 1];
                        if (eventIndex - 1 < eventPercents.length) {
                            // Money events end with the amount changed and the unit, such as 370G.
                            eventText = eventText + Math.abs(eventDelta) + "G";
                        } else if (eventIndex - 1 < eventPercents.length + 2) {
                            // removedIndex is a hiredStaff index 0..3, and staffItems maps it to
                            // that staff member's entry in itemNames.
                            eventText = itemNames[staffItems[removedIndex]] + eventText;
                        }

                        showDialog(eventText, -1, 40);
                    }
                }
            }

            switch (screenState) {
                case 0: {
                    // Splash setup over two frames. The first only marks the state; the second
                    // allocates the game arrays, input commands and random source, loads the logo
                    // and moves to state 1 after 2500 ms.
                    if (previousState != 0) {
                        previousState = 0;
                        frameDelay = 1;
                    } else {
                        ownedRooms = new byte[12];
                        ownedGames = new byte[5];
                        hiredStaff = new byte[4];
                        activeAds = new byte[4];
                        score = 0;
                        // Rows below the header. With lineHeight 12, this is (208 - 32) / 13 = 13.
                        visibleLines = (208 - (lineHeight + 20)) / (lineHeight + 1);
                        pendingCommand = 0;
                        pendingChoice = -1;
                        playerName = "";
                        clipX = originX;
                        clipY = originY;
                        clipWidth = 176;
                        clipHeight = 208;
                        selectedIndex = 0;
                        itemCount = mainMenuItems.length;
                        random = new Random();
                        okCommand = new Command("确定", Command.OK, 1);
                        backCommand = new Command("返回", Command.BACK, 1);
                        backgroundImage = null;
                        backgroundImage = loadImage("/logo.png");
                        screenState = 1;
                        frameDelay = 2500;
                    }
                    break;
                }

                case 1: {
                    frameDelay = 1;
                    screenState = 100;
                    previousState = 1;
                    break;
                }
                case 3: {
                    // Runs on every title frame, so the arrays, commands and random source are
                    // rebuilt for as long as the title shows. loadGame copies into these arrays,
                    // so they must exist before a save is loaded.
                    ownedRooms = new byte[12];
                    ownedGames = new byte[5];
                    hiredStaff = new byte[4];
                    activeAds = new byte[4];
                    score = 0;
                    // The title's message box uses 12 more pixels. With lineHeight 12, this is
                    // (220 - 32) / 13 = 14.
                    visibleLines = (208 + 12 - (lineHeight + 20)) / (lineHeight + 1);
                    pendingCommand = 0;
                    pendingChoice = -1;
                    playerName = "";
                    clipX = originX;
                    clipY = originY;
                    clipWidth = 176;
                    clipHeight = 208 + 12;
                    itemCount = mainMenuItems.length;
                    random = new Random();
                    okCommand = new Command("确定", Command.OK, 1);
                    backCommand = new Command("返回", Command.BACK, 1);
                    frameDelay = 2500;
                    loadImages();
                    // previousState 2 is set only by the splash on its way here, so the music
                    // restarts once and the state then marks itself 3.
                    if (previousState == 2) {
                        if (musicOn) {
                            try {
                                musicPlayer.close();
                                startMusic();
                                musicPlayer.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    ++animTick;
                    // Wraps at 2^22 - 1 so the blink counter stays positive.
                    if (animTick > 4194303) {
                        animTick = 0;
                    }

                    previousState = 3;
                    // Overrides the 2500 above, so the title polls almost continuously.
                    frameDelay = 2;
                    break;
                }
                case 4:
                case 16: {
                    // Scroller: scrollOffset grows one pixel every 100 ms, plus 3 per frame while
                    // down is held or pressed. It ends after the last line has passed: with 10
                    // lines of 13 pixels, scrollOffset must reach 130 + 178 = 308.
                    previousState = screenState;
                    if (pendingKey == 2 || heldKey == 2) {
                        scrollOffset += 3;
                        pendingKey = 0;
                    }

                    frameDelay = 100;
                    ++scrollOffset;
                    // State 16 also ends on the right soft key and returns to its returnState.
                    // State 4 instead saves parameters and moves to state 5 with the ending art.
                    if (scrollOffset - 208 + 30 >= lines.size() * (lineHeight + 1) || screenState == 16 && pendingCommand == -7) {
                        if (screenState == 16) {
                            screenState = returnState;
                            dialogActive = false;
                        } else {
                            backgroundImage = null;
                            backgroundImage = loadImage("/end1.png");
                            saveParams();
                            screenState = 5;
                        }

                        frameDelay = 1;
                        scrollOffset = 0;
                        pendingCommand = 0;
                    }
                    break;
                }

                case 9:
                case 17:
                case 18:
                case 19: {
                    frameDelay = 100;
                    // The first frame of a dialog state arms dialogActive so the next key can
                    // close it.
                    if (previousState != screenState && screenState != 8) {
                        dialogActive = true;
                    }

                    previousState = screenState;
                    // Timed closing applies only to states 17 and above. A timer of -1 never
                    // reaches 0.
                    if (messageTimer > 0 && screenState >= 17) {
                        --messageTimer;
                    }

                    // Only states 9 and 17 scroll, one line per press and every other frame while
                    // held. State 17 stops once the last line is visible: 20 lines with 13 visible
                    // allow offsets up to 7.
                    if (screenState <= 17) {
                        tempValue = 0;
                        if (pendingKey != 0) {
                            tempValue = pendingKey;
                            pendingKey = 0;
                            keyToggle = 0;
                        } else if (heldKey != 0) {
                            keyToggle = keyToggle + 1 & 1;
                            if (keyToggle == 0) {
                                tempValue = heldKey;
                            }
                        }

                        if (tempValue < 0) {
                            if (scrollOffset > 0) {
                                --scrollOffset;
                            }
                        } else if (tempValue > 0 && scrollOffset + (screenState != 8 ? visibleLines : visibleLines - 1) < (screenState != 9 ? lines.size() : 10)) {
                            ++scrollOffset;
                        }
                    }

                    // Closes on timeout or once keyPressed has cleared dialogActive, going to
                    // returnState, except that state 9 chooses between 24 and the title by
                    // pendingChoice.
                    if (screenState >= 17 && messageTimer == 0 || !dialogActive) {
                        if (screenState == 9) {
                            if (pendingChoice < 0) {
                                screenState = 24;
                            } else {
                                pendingChoice = -1;
                                screenState = 3;
                            }
                        } else {
                            screenState = returnState;
                        }

                        dialogActive = false;
                        frameDelay = 1;
                        pendingCommand = 0;
                    }
                    break;
                }

                case 11:
                case 14: {
                    // States 11 and 14 wait while a TextBox is on screen, and commandAction moves
                    // them on.
                    frameDelay = 120;
                    previousState = screenState;
                    break;
                }

                case 12: {
                    tempValue = 0;
                    // Builds the intro text with the difficulty's goal and the player's name.
                    // After the scroller ends, state 13 starts the new game.
                    showNotice("  经营自己的网吧，需要不断扩张规模，购买新的设备，吸引客人们来到你这里消费。赚到足够的金钱数目以获得游戏胜利。开始挑战你的经商指数吧！投资方要求您盈利" + goalMoney[difficultyLevel] + "G加油吧，尊敬的老板" + playerName + "！让所有人见证一下你的才能吧!", 13);
                    break;
                }

                case 13: {
                    // Only a new game passes through resetGame. Loading a save goes straight to 41
                    // and keeps the loaded values.
                    resetGame();
                    screenState = 41;
                    break;
                }

                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    frameDelay = 120;
                    previousState = screenState;
                    // The game menu and difficulty list poll soft keys and arrows here every 120
                    // ms.
                    handleMenuSelect();
                    break;
                }

                case 40: {
                    frameDelay = 130;
                    previousState = 40;
                    updateGame();
                    break;
                }

                case 41: {
                    // startGame runs once, then the café view takes over from subState 0.
                    startGame();
                    frameDelay = 1;
                    subState = 0;
                    screenState = 40;
                    break;
                }

                case 45: {
                    frameDelay = 100;
                    // Celebration: frameCounter animates the sprites until a key clears
                    // dialogActive. Then the art is released and an 11-digit phone entry box takes
                    // over the display while state 14 waits.
                    if (previousState != 45) {
                        dialogActive = true;
                        previousState = 45;
                    } else if (!dialogActive) {
                        backgroundImage = null;
                        gameStarted = false;
                        System.gc();
                        backgroundImage = loadImage("/title.png");
                        backImage = loadImage("/back.png");
                        // The box allows at most 11 characters, and commandAction accepts only
                        // exactly 11.
                        nameBox = new TextBox("请输入手机号码：", phoneNumber, 11, TextField.PHONENUMBER);
                        nameBox.addCommand(okCommand);
                        nameBox.addCommand(backCommand);
                        SMIDlet.display.setCurrent(nameBox);
                        nameBox.setCommandListener(this);
                        screenState = 14;
                    } else {
                        ++frameCounter;
                        if (frameCounter > 1073741823) {
                            frameCounter = 0;
                        }
                    }
                    break;
                }
                case 61: {
                    // Marked like the other states, so that the reply's dialog (17) arms itself and
                    // waits for a key.
                    previousState = 61;
                    String content = null;
                    try {
                        // The host comes from the MIDlet's Connect-Host application property. A
                        // null reply skips the message and returns straight to the game menu.
                        content = fetchUrl("http://" + midlet.getAppProperty("Connect-Host") + "/common/connect.jsp?gameid=YOUR_GAME_ID");
                    } catch (IOException e) {
                    }
                    showTimedMessage("更多精彩", content, -1, 22);
                    break;
                }
                case 100: {
                    // First frame: loads all art with progressive repaints and holds the splash
                    // for 1500 ms. Second frame: loads the title art, turns music on and goes to
                    // the title through previousState 2, so state 3 starts the player.
                    if (previousState != 100) {
                        loadImages();
                        System.gc();
                        repaintNow((byte) 100);
                        repaint();
                        previousState = 100;
                        frameDelay = 1500;
                    } else {
                        backgroundImage = null;
                        backgroundImage = loadImage("/title.png");
                        backImage = loadImage("/back.png");
                        previousState = 2;
                        screenState = 3;
                        musicOn = true;
                        frameDelay = 1;
                    }
                    break;
                }

            }


            // State 11 skips painting because its TextBox is the current displayable. Every other
            // state is painted synchronously before the frame is timed.
            if (screenState != 11) {
                repaintPending = true;
                repaint();
                serviceRepaints();
            }

            // A frame that took longer than frameDelay skips the sleep. Both paths add frameDelay,
            // not the measured time, to gameTimer, so a slow device plays in slow motion rather
            // than skipping ticks.
            frameElapsed = System.currentTimeMillis() - frameStart;
            if (frameElapsed >= frameDelay) {
                if (screenState != 40 || subState != 0 || transitionFrames != 0) {
                    continue;
                }

                gameTimer += frameDelay;
                // Once every 150 café frames, at phase 100, the customer figures are moved to
                // random seats.
                if (frameCounter % 150 == 100) {
                    slotCount = customers;
                    if (slotCount >= 900) {
                        slotCount = 900;
                    }

                    loopIndex = 0;

                    while (loopIndex < slotCount / 100) {
                        slotIndex = randomInt(8);
                        customerSlots[loopIndex] = slotIndex;
                        ++loopIndex;
                    }
                }
                continue;
            }

            try {
                Thread.sleep(frameDelay - frameElapsed);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (screenState == 40 && subState == 0 && transitionFrames == 0) {
                gameTimer += frameDelay;
                if (frameCounter % 150 == 100) {
                    slotCount = customers;
                    if (slotCount >= 900) {
                        slotCount = 900;
                    }

                    loopIndex = 0;

                    while (loopIndex < slotCount / 100) {
                        slotIndex = randomInt(8);
                        customerSlots[loopIndex] = slotIndex;
                        ++loopIndex;
                    }
                }
            }
        }
    }

    /**
     * Handles soft keys and list navigation for the title (called from keyPressed) and for menu
     * states 20..24 (called from the loop). The right soft key backs out: the difficulty list goes
     * to the title with the cursor reset, and the game menu goes back to the café.
     */
    private void handleMenuSelect() {
        if (pendingCommand == -7) {
            switch (screenState) {
                case 20:
                    screenState = 3;
                    repaint();
                    break;
                case 21:
                    screenState = 3;
                    selectedIndex = 0;
                    itemCount = mainMenuItems.length;
                    break;
                case 22:
                    screenState = 40;
                    break;
            }
        } else if (pendingCommand == -6 || pendingCommand == -10 || pendingCommand == -5) {
            switch (screenState) {
                case 3:
                    switch (selectedIndex) {
                        // Start leads to the three-row difficulty list.
                        case 0:
                            screenState = 21;
                            itemCount = 3;
                            selectedIndex = 0;
                            break;
                        case 1:
                            // A loaded save skips the intro and resetGame and goes straight to
                            // startGame through state 41. Without a save, a 3-second dialog
                            // returns to the title.
                            if (loadGame()) {
                                backgroundImage = null;
                                backImage = null;
                                System.gc();
                                screenState = 41;
                            } else {
                                showDialog("没有进度", 3000, screenState);
                            }
                            selectedIndex = 0;
                            break;
                        case 2:
                            System.out.println("更多游戏");
                            // Both "more games" and "exit" open confirmation screen 105. Its text
                            // and keys depend on selectedIndex still being 2 or 5.
                            screenState = 105;
                            break;
                        case 3:
                            showAbout();
                            repaint();
                            break;
                        case 4:
                            // Turning sound on replaces the player with a fresh one and starts it.
                            // Turning it off only stops the current player.
                            musicOn = !musicOn;
                            if (musicOn) {
                                try {
                                    musicPlayer.close();
                                    startMusic();
                                    musicPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    musicPlayer.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Rewrites the parameter record of score, name and phone.
                            saveParams();
                            break;
                        case 5:
                            screenState = 105;
                            break;
                    }
                    tempValue = 0;
                    break;


                case 21:
                    screenState = 11;
                    // The selected row becomes the difficulty. The name box holds at most 3
                    // characters, and state 11 waits for commandAction.
                    difficultyLevel = selectedIndex;
                    nameBox = new TextBox("请输入您的名字：", playerName, 3, TextField.ANY);
                    nameBox.addCommand(okCommand);
                    nameBox.addCommand(backCommand);
                    SMIDlet.display.setCurrent(nameBox);
                    nameBox.setCommandListener(this);
                    break;
                case 22:
                    switch (selectedIndex) {
                        case 0:
                            // "Return to game" works only after startGame has run.
                            if (gameStarted) {
                                screenState = 40;
                            }
                            break;
                        case 1:

                            if (saveGame()) {
                                // A successful save closes itself after 3 seconds. A failure waits
                                // for a key.
                                showDialog("保存进度成功", 3000, 40);
                            } else {
                                showDialog("保存进度失败", -1, 40);
                            }
                            break;
                        case 2:
                            if (loadGame()) {
                                // Loading from the game menu reruns startGame with the restored
                                // values.
                                screenState = 41;
                            } else {
                                showDialog("没有进度", 3000, screenState);
                            }
                            selectedIndex = 0;
                            break;
                        case 3:
                            musicOn = !musicOn;
                            if (musicOn) {
                                try {
                                    musicPlayer.close();
                                    startMusic();
                                    musicPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    musicPlayer.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            saveParams();
                            break;
                        case 4:
                            showAbout();
                            break;
                        case 5:
                            // Ending the game first asks for confirmation in state 107.
                            screenState = 107;
                            break;
                    }
                    break;

            }
        } else {
            // Navigation wraps: with 6 items, up from row 0 goes to row 5, and down from row 5 to
            // row 0.
            tempValue = 0;
            if (pendingKey != 0) {
                tempValue = pendingKey;
                pendingKey = 0;
                keyToggle = 0;
            } else if (heldKey != 0) {
                keyToggle = keyToggle + 1 & 1;
                if (keyToggle == 0) {
                    tempValue = heldKey;
                }
            }

            if (tempValue < 0) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                }
            } else if (tempValue > 0) {
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
            }
        }
        // Consumes the command so it does not act again on the next frame.
        pendingCommand = 0;
    }

    /**
     * Shop navigation for subStates 10..18, called by updateGame. The right soft key climbs one
     * level. From the top list it closes the shop with a transition through subState 1. From an
     * inner list it returns to the parent list with the cursor on the category just left.
     */
    private void handleMenuAction() {
        if (pendingCommand == -7) {
            message = null;
            switch (subState) {
                case 10:
                    startTransition();
                    subState = 1;
                    repaint();
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    // For example, leaving the staff list (13) puts the cursor back on top-menu
                    // row 2.
                    selectedIndex = subState - 11;
                    itemCount = shopCategories.length;
                    subState = 10;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                    selectedIndex = subState - 15;
                    itemCount = equipmentCategories.length;
                    subState = 11;
                    break;
            }
        } else if (pendingCommand == -6 || pendingCommand == -10 || pendingCommand == -5) {
            message = null;
            switch (subState) {
                case 10:
                    switch (selectedIndex) {
                        case 0:
                            itemCount = equipmentCategories.length;
                            selectedIndex = 0;
                            subState = 11;
                            break;
                        case 1:
                            itemCount = gameZoneItems.length;
                            selectedIndex = 0;
                            subState = 12;
                            break;
                        case 2:
                            itemCount = staffItems.length;
                            selectedIndex = 0;
                            subState = 13;
                            break;
                        case 3:
                            itemCount = adItems.length;
                            selectedIndex = 0;
                            subState = 14;
                            break;
                    }
                    // Fills the description panel for the new list's first row.
                    showCategoryText();
                    break;
                case 11:
                    switch (selectedIndex) {
                        case 0:
                            itemCount = restAreaItems.length;
                            selectedIndex = 0;
                            subState = 15;
                            break;
                        case 1:
                            itemCount = counterItems.length;
                            selectedIndex = 0;
                            subState = 16;
                            break;
                        case 2:
                            itemCount = barItems.length;
                            selectedIndex = 0;
                            subState = 17;
                            break;
                        case 3:
                            itemCount = boothItems.length;
                            selectedIndex = 0;
                            subState = 18;
                            break;
                    }
                    showCategoryText();
                    break;
                case 12:
                    // Game zones check only money, since buying one replaces whatever zone is
                    // running.
                    if (gameCosts[selectedIndex] > money) {
                        message = "资金不足";
                    } else {
                        subState = 20;
                    }
                    break;
                case 13:
                    if (hiredStaff[selectedIndex] > 0) {
                        message = "已经雇佣该人员";
                    } else if (staffCosts[selectedIndex] > money) {
                        message = "资金不足";
                    } else {
                        subState = 21;
                    }
                    break;
                case 14:
                    if (adCosts[selectedIndex] > money) {
                        message = "资金不足";
                    } else {
                        subState = 22;
                    }
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                    // Group offset as in buildCosts: the bar list (17), row 1, checks
                    // ownedRooms[7] and a price of 800.
                    if (ownedRooms[selectedIndex + (subState - 15) * 3] > 0) {
                        message = "已经建造该项目";
                    } else if (buildCosts[selectedIndex + (subState - 15) * 3] > money) {
                        message = "资金不足";
                    } else {
                        // 15..18 become confirmation views 23..26.
                        subState += 8;
                    }
                    break;
            }
        } else {
            tempValue = 0;
            if (pendingKey != 0) {
                tempValue = pendingKey;
                pendingKey = 0;
                keyToggle = 0;
            } else if (heldKey != 0) {
                keyToggle = keyToggle + 1 & 1;
                if (keyToggle == 0) {
                    tempValue = heldKey;
                }
            }

            // Moving the cursor refreshes the description for the new row.
            if (tempValue != 0) {
                if (tempValue < 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                } else {
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }
                showCategoryText();
            }
        }

        pendingCommand = 0;
    }

    /**
     * Clears any status text and rewraps the description of the current row at 120 pixels.
     * subStates 10, 11 and 13 leave lines null, and drawGameScreen gives those lists a default
     * prompt instead of reading lines.
     */
    private static void showCategoryText() {
        message = null;
        InternetCafeCanvas.lines = null;
        switch (subState) {
            case 12:
                SMIDlet.wrapTextToWidth(gameIntros[selectedIndex][0], 120);
                break;
            case 14:
                SMIDlet.wrapTextToWidth(adDescs[selectedIndex][0], 120);
                break;
            case 15:
                SMIDlet.wrapTextToWidth(equipmentDescs[selectedIndex], 120);
                break;
            case 16:
                SMIDlet.wrapTextToWidth(equipmentDescs[selectedIndex + 3], 120);
                break;
            case 17:
                SMIDlet.wrapTextToWidth(equipmentDescs[selectedIndex + 6], 120);
                break;
            case 18:
                SMIDlet.wrapTextToWidth(equipmentDescs[selectedIndex + 9], 120);
        }
    }

    /**
     * Returns a value from 0 to bound - 1.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Starts the 16-frame tile reveal used when switching views
    private static void startTransition() {
        // Starts with the top-left tile. The 4x4 tiles of 44x52 cover 176x208, and updateGame
        // advances one tile per frame.
        transitionFrames = 16;
        clipX = originX;
        clipY = originY;
        clipWidth = 44;
        clipHeight = 52;
        frameDelay = 30;
    }

    /**
     * Runs the café (subState 0), the return step (1), the shop lists (10..18, delegated) and the
     * confirmation views (20..26). Purchases charge money and set ownership here, then go back to
     * the café with a transition and a queued message.
     */
    private void updateGame() {
        // During a transition, each frame exposes the next tile in row order, because clipToBox
        // clips every draw to it. For example, transitionFrames 15 gives tile 1, at x + 44. At 0
        // the full view returns. Input is thrown away until then. subState 1 holds the countdown
        // for one frame.
        if (transitionFrames > 0 && subState != 1) {
            --transitionFrames;
            if (transitionFrames == 0) {
                clipX = originX;
                clipY = originY;
                clipWidth = 176;
                clipHeight = 208;
            } else {
                clipWidth = 44;
                clipHeight = 52;
                clipX = originX + (16 - transitionFrames) % 4 * clipWidth;
                clipY = originY + (16 - transitionFrames) / 4 * clipHeight;
            }

            frameDelay = 30;
            pendingCommand = 0;
            pendingKey = 0;
            keyToggle = 0;
        } else {
            switch (subState) {
                case 0:
                    ++frameCounter;
                    if (frameCounter > 1073741823) {
                        frameCounter = 0;
                    }

                    if (messageIndex > 0) {
                        subState = 1;
                        // 10..14 pick a feedback text, 5 shows the text in message, and 1..4 show
                        // an ad's result text.
                        if (messageIndex >= 10) {
                            showDialog(feedbackTexts[messageIndex - 10], -1, 40);
                        } else if (messageIndex > adDescs.length) {
                            showDialog(message, -1, 40);
                        } else {
                            showDialog(adDescs[messageIndex - 1][1], -1, 40);
                        }

                        messageIndex = 0;
                    }
                    break;
                case 1:
                    // Dialogs overwrite lines, so the banner of a zone still above 7 is rewrapped
                    // before the café is drawn again.
                    for (loopIndex = 0; loopIndex < ownedGames.length; ++loopIndex) {
                        if (ownedGames[loopIndex] > 7) {
                            SMIDlet.wrapTextToWidth(gameIntros[loopIndex][1], 150);
                            break;
                        }
                    }

                    subState = 0;
                    frameDelay = 1;
                    eventIndex = 0;
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    frameDelay = 120;
                    handleMenuAction();
                    pendingCommand = 0;
                    return;
            }

            if (pendingCommand == -7) {
                // The right soft key in a confirmation view returns to its list (20 to 12, and so
                // on) with the row still selected.
                if (subState >= 20 && subState <= 26) {
                    subState -= 8;
                }
            } else if (pendingCommand == -6 || pendingCommand == -10 || pendingCommand == -5) {
                switch (subState) {
                    case 0:
                        // On the café, the left soft key opens the game menu and the confirm keys
                        // open the shop.
                        if (pendingCommand == -6) {
                            screenState = 22;
                            itemCount = gameMenuItems.length;
                            selectedIndex = 0;
                            break;
                        }
                        startTransition();
                        message = null;
                        subState = 10;
                        selectedIndex = 0;
                        itemCount = shopCategories.length;
                        break;
                    case 20:
                        // Only one zone runs at a time: all counters are cleared before the new
                        // one starts at 10 ticks.
                        for (loopIndex = 0; loopIndex < ownedGames.length; ++loopIndex) {
                            ownedGames[loopIndex] = 0;
                        }
                        ownedGames[selectedIndex] = 10;
                        money -= gameCosts[selectedIndex];
                        // Clearing the banner lines here leaves them to be refilled by the "done"
                        // dialog that messageIndex 5 queues.
                        lines = null;
                        message = "完成开设!";
                        messageIndex = (byte) (adDescs.length + 1);
                        startTransition();
                        subState = 0;
                        break;
                    case 21:
                        hiredStaff[selectedIndex] = 1;
                        money -= staffCosts[selectedIndex];
                        message = "完成雇佣!";
                        messageIndex = (byte) (adDescs.length + 1);
                        startTransition();
                        subState = 0;
                        break;
                    case 22:
                        // Only one ad runs at a time, starting at 20 ticks.
                        for (loopIndex = 0; loopIndex < activeAds.length; ++loopIndex) {
                            activeAds[loopIndex] = 0;
                        }
                        activeAds[selectedIndex] = 20;
                        money -= adCosts[selectedIndex];
                        messageIndex = (byte) (selectedIndex + 1);
                        startTransition();
                        subState = 0;
                        break;
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        // 23..26 map back to ownedRooms groups 0..3.
                        ownedRooms[selectedIndex + (subState - 23) * 3] = 1;
                        money -= buildCosts[selectedIndex + (subState - 23) * 3];
                        message = "完成建造!";
                        messageIndex = (byte) (adDescs.length + 1);
                        startTransition();
                        subState = 0;
                        break;
                }
            } else {
                // Unlike the menus, a held key here repeats on every frame from the second frame
                // after the press, because keyToggle only grows until the next press resets it.
                tempValue = 0;
                if (pendingKey != 0) {
                    tempValue = pendingKey;
                    pendingKey = 0;
                    keyToggle = 0;
                } else if (heldKey != 0) {
                    ++keyToggle;
                    if (keyToggle > 1) {
                        tempValue = heldKey;
                    }
                }

                if (subState == 0) {
                    switch (tempValue) {
                        case -1:
                            scrollX -= 8;
                            if (scrollX < 0) {
                                scrollX = 0;
                            }
                            break;
                        case 1:
                            scrollX += 8;
                            // Stops where the right edge of the background meets the right edge of
                            // the 176-pixel view.
                            if (scrollX >= backgroundImage.getWidth() - 176) {
                                scrollX = backgroundImage.getWidth() - 176;
                            }
                            break;
                        case 2:
                            // The down key opens the shop too.
                            startTransition();
                            message = null;
                            subState = 10;
                            selectedIndex = 0;
                            itemCount = shopCategories.length;
                            break;
                    }
                }

            }

            pendingCommand = 0;
        }
    }

    /**
     * Paints immediately on the calling thread. Image loading calls it between loads so the splash
     * stays current.
     */
    private void repaintNow(byte step) {
        repaint();
        repaintPending = true;
        serviceRepaints();
    }

    /**
     * Resuming restarts music and starts a new loop thread only after the old thread has exited
     * and set SMIDlet.loopStopped. This keeps a single thread running.
     */
    public final void showNotify() {
        if (paused) {
            paused = false;
            if (musicOn) {
                try {
                    // A fresh player replaces the old one, which was stopped by hideNotify.
                    musicPlayer.close();
                    startMusic();
                    musicPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (SMIDlet.loopStopped) {
                System.gc();
                SMIDlet.loopStopped = false;
                // Input from before the pause is dropped so it cannot act in the new thread.
                heldKey = 0;
                pendingKey = 0;
                pendingCommand = 0;
                (new Thread(this)).start();
            }

        }
    }

    /**
     * The loop thread exits at its next paused check and sets SMIDlet.loopStopped, which lets the
     * next showNotify start a replacement.
     */
    public final void hideNotify() {
        if (musicOn) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        paused = true;
    }

    /**
     * Reloads both title images on each paint. The 96-pixel blinking strip switches frames on bit
     * 2 of animTick, and only the selected menu item is written.
     */
    private void drawTitle(Graphics graphics) {

        backgroundImage = loadImage("/title.png");

        backImage = loadImage("/back.png");

        graphics.drawImage(backImage, 0, 0, 0);
        tempValue = selectedIndex;
        graphics.setClip(101, 207, 96, 25);
        graphics.drawImage(backgroundImage, 101 - (animTick >> 2 & 1) * 96, 207, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        if (tempValue == 4) {
            mainMenuItems[tempValue] = musicOn ? "音效:开" : "音效:关";
        }
        drawOutlinedText(graphics, mainMenuItems[tempValue], 115, 211);
    }

    /**
     * Paints black copies one pixel around the point, then the text in light cyan on top, giving
     * an outlined label.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.drawString(text, x - 1, y - 1, 20);
        graphics.drawString(text, x - 1, y + 1, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x + 1, y - 1, 20);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(0xccffff);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Draws the view of the current screenState and resets font, colour and stroke both before and
     * after, so each helper starts from black with the small font. While paused it draws nothing.
     */
    public final void paint(Graphics graphics) {
        System.out.println("bm===" + selectedIndex);
        currentFont = defaultFont;
        if (paused) {
            repaintPending = false;
        } else {
            graphics.setFont(currentFont);
            graphics.setColor(0);
            graphics.setStrokeStyle(Graphics.SOLID);
            switch (screenState) {
                case 0:
                    graphics.drawImage(backgroundImage, originX + 88, originY + 104, 3);
                    break;
                case 2:
                case 3:
                case 5:
                    drawTitle(graphics);
                    break;
                case 4:
                case 16:
                    drawScrollingText(graphics);
                    break;
                case 8:
                    drawMessageBox(graphics, "", lines.size());
                    break;
                case 17:
                    drawMessageBox(graphics, message, lines.size());
                    graphics.setColor(0);
                    graphics.drawString("返回", 186, 293, 20);
                    break;
                case 18:
                    drawInfoPanel(graphics);
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    // The difficulty list and the game menu get their own titles. States 23 and 24
                    // draw rows without a header.
                    if (screenState != 20 && screenState != 22) {
                        if (screenState == 21) {
                            drawHeaderPanel(graphics, "难    度", 1);
                        }
                    } else {
                        drawHeaderPanel(graphics, "菜    单", 1);
                    }

                    graphics.setColor(0);
                    textLeft = originX + 88;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    loopIndex = 0;
                    int rowBase = originY;
                    // The first row sits 35 pixels below originY, or 50 in the difficulty list,
                    // and later rows follow every lineHeight + 8. With lineHeight 12, rows fall at
                    // 35, 55, 75 and so on.
                    int rowStep = screenState != 21 ? 35 : 50;

                    while (true) {
                        lineY = rowBase + rowStep;
                        if (loopIndex >= itemCount) {
                            break;
                        }

                        if (selectedIndex == loopIndex) {
                            graphics.drawImage(arrowImage, originX + 35, lineY - 4, 20);
                        }

                        if (screenState == 20) {
                            String label = null;
                            if (loopIndex == 3) {
                                label = mainMenuItems[loopIndex] + (musicOn ? "开" : "关");
                            } else {
                                label = mainMenuItems[loopIndex];
                            }
                            graphics.drawString(label, textLeft, lineY, 17);
                        } else if (screenState == 21) {
                            graphics.drawString(difficultyNames[loopIndex], textLeft, lineY, 17);
                        } else if (screenState == 22) {
                            String label = null;
                            // The sound row shows its current setting appended.
                            if (loopIndex == 3) {
                                label = gameMenuItems[loopIndex] + (musicOn ? "开" : "关");
                            } else {
                                label = gameMenuItems[loopIndex];
                            }

                            graphics.drawString(label, textLeft, lineY, 17);
                        }

                        ++loopIndex;
                        rowBase = lineY;
                        rowStep = lineHeight + 8;
                    }
                    break;
                case 40:
                    drawGameScreen(graphics);
                    break;
                case 41:
                    graphics.setColor(0);
                    graphics.fillRect(originX, originY, 176, 208);
                    graphics.setColor(0xffffff);
                    graphics.drawString("载入数据...", originX + 88, originY + 104 - 8, 17);
                    break;
                case 45:
                    graphics.setColor(0);
                    graphics.fillRect(originX, originY, 176, 208);
                    // Five sprites from the celebration sheet, each visible only while its frame
                    // index is below 3. The first cycles every 14 frames and shows during the last
                    // six.
                    tempValue = 6 - (frameCounter >> 1) % 7;
                    if (tempValue < 3) {
                        graphics.setClip(originX + 15, originY + 20, 50, 50);
                        graphics.drawImage(backgroundImage, originX + 15 - tempValue * 50, originY + 20, 20);
                    }

                    tempValue = 3 - ((frameCounter >> 1) + 1 & 3);
                    if (tempValue < 3) {
                        graphics.setClip(originX + 90, originY + 35, 25, 25);
                        graphics.drawImage(backgroundImage, originX + 90 - 150 - tempValue * 25, originY + 35, 20);
                    }

                    tempValue = ((frameCounter >> 2) + 2) % 6;
                    if (tempValue < 3) {
                        graphics.setClip(originX + 30, originY + 75, 75, 75);
                        graphics.drawImage(backgroundImage, originX + 30 - tempValue * 75, originY + 75 - 50, 20);
                    }

                    tempValue = 4 - ((frameCounter >> 1) + 3) % 5;
                    if (tempValue < 3) {
                        graphics.setClip(originX + 100, originY + 95, 50, 50);
                        graphics.drawImage(backgroundImage, originX + 100 - tempValue * 50, originY + 95, 20);
                    }

                    tempValue = 3 - ((frameCounter >> 2) + 1 & 3);
                    if (tempValue < 3) {
                        graphics.setClip(originX + 20, originY + 140, 25, 25);
                        graphics.drawImage(backgroundImage, originX + 20 - 150 - tempValue * 25, originY + 140, 20);
                    }

                    graphics.setClip(originX, originY, 176, 208);
                    graphics.setColor(0xffffff);
                    // The banner box is drawn last, over the sprites.
                    graphics.fillRoundRect(25, originY + 81, 130, 45, 10, 10);
                    graphics.setColor(0x9ddbfb);
                    graphics.fillRoundRect(25 + 1, originY + 81 + 1, 130 - 2, 45 - 2, 10, 10);
                    graphics.setColor(0xffffff);
                    graphics.drawString("恭喜过关！", 30, originY + 81 + 10, 20);
                    break;
                case 100:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 105:
                    drawExitConfirm(graphics, screenWidth, screenHeight);
                    break;
                case 106:
                    drawMoreGames(graphics, screenWidth, screenHeight);
                    break;
                case 107:
                    drawResetConfirm(graphics);
                    break;
            }

            graphics.setFont(currentFont);
            graphics.setColor(0);
            graphics.setStrokeStyle(Graphics.SOLID);
            repaintPending = false;
        }
    }

    /**
     * Checkerboard background, the two soft-key icons when showButtons is non-zero, and the title
     * centred at the top with anchor 17, HCENTER | TOP.
     */
    private static void drawHeaderPanel(Graphics graphics, String text, int showButtons) {
        drawCheckerboard(graphics, 0, 0);
        if (showButtons != 0) {
            clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
            graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
            clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
            graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
            clipToBox(graphics, 0, 0, screenWidth, screenHeight);
        }

        textLeft = originX + 88;
        graphics.setColor(0);
        graphics.drawString(text, textLeft, originY + 6, 17);
    }

    private static void drawScrollingText(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.setClip(10, 10, 156, 178);

        int firstLine;
        if ((firstLine = (scrollOffset - 208 + 30) / (lineHeight + 1)) < 0) {
            firstLine = 0;
        }

        int lastLine;
        if ((lastLine = scrollOffset / (lineHeight + 1)) >= lines.size()) {
            lastLine = lines.size() - 1;
        }

        textY = originY + 10 + 208 - 30 - scrollOffset + firstLine * (lineHeight + 1);

        for (loopIndex = firstLine; loopIndex <= lastLine; ++loopIndex) {
            graphics.drawString(lines.elementAt(loopIndex).toString(), 10, textY, Graphics.LEFT | Graphics.TOP);
            textY += lineHeight + 1;
        }

        graphics.setClip(originX + 176 - 20, originY + 208 - 20, 15, 15);
        graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
        clipToBox(graphics, originX + 80, originY + 208 - 20, 15, 15);
        graphics.drawImage(buttonImage, originX + 80 - 60, originY + 208 - 20, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the header with the title, then up to visibleLines lines (one fewer in state 8)
     * starting at scrollOffset. With 20 lines, offset 10 and 13 visible, the last 10 are drawn.
     */
    private static void drawMessageBox(Graphics graphics, String title, int lineCount) {
        drawHeaderPanel(graphics, title, 0);
        if (screenState == 8) {
            loopIndex = 208 - lineHeight * 2 - 20;
        } else {
            loopIndex = 208 - lineHeight - 20;
        }

        textY = originY + lineHeight + 11;
        textLeft = originX + 9;
        textX = originX + 176 - 8;
        if (screenState == 8) {
            tempValue = visibleLines - 1;
        } else {
            tempValue = visibleLines;
        }

        if (lineCount - scrollOffset < tempValue) {
            tempValue = lineCount - scrollOffset;
        }

        graphics.setColor(0);
        cursorY = originY + lineHeight + 11;

        loopIndex = 0;
        while (loopIndex < tempValue) {
            graphics.drawString(lines.elementAt(scrollOffset + loopIndex).toString(), textLeft,
                    cursorY, Graphics.LEFT | Graphics.TOP);
            ++loopIndex;
            cursorY += lineHeight + 1;
        }
    }

    /**
     * The large panel is an outlined box with the translucent pixelBuffer fill. The small one is a
     * filled blue box 176 pixels wide when placed at originX + 2, the café banner position, and
     * 135 pixels wide elsewhere. The colour is left black.
     */
    private static void drawPanel(Graphics g, int x, int y, boolean large) {
        if (large) {
            g.setColor(0xffffff);
            g.drawRoundRect(x, y, 135 - 5, 75, 10, 10);
            g.drawRoundRect(x + 1, y + 1, 135 - 7, 73, 10, 10);
            g.drawRGB(pixelBuffer, 0, 135 - 7, x + 1, y + 1, 135 - 7, 73, true);
        } else {
            if (x == originX + 2) {
                g.setColor(0xffffff);
                g.fillRoundRect(x, y, 176, 65, 10, 10);
                g.setColor(0x9ddbfb);
                g.fillRoundRect(x + 1, y + 1, 176 - 2, 65 - 2, 10, 10);
            } else {
                g.setColor(0xffffff);
                g.fillRoundRect(x, y, 135, 65, 10, 10);
                g.setColor(0x9ddbfb);
                g.fillRoundRect(x + 1, y + 1, 135 - 2, 65 - 2, 10, 10);
            }

        }

        g.setColor(0);
    }

    /**
     * State 18 dialog: portrait panel centred vertically on the left, large panel beside it, and
     * the lines in blue starting 5 pixels inside.
     */
    private static void drawInfoPanel(Graphics graphics) {
        graphics.drawImage(panelImage, originX + 8, originY + (208 - panelImage.getHeight() >> 1), 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        cursorY = originY + 113 - 32;

        drawPanel(graphics, originX + 40, cursorY, true);
        graphics.setColor(0xff);
        cursorY += 5;
        loopIndex = 0;
        while (loopIndex < lines.size()) {
            graphics.drawString(lines.elementAt(loopIndex).toString(), originX + 45, cursorY,
                    Graphics.LEFT | Graphics.TOP);
            ++loopIndex;
            cursorY += lineHeight + 1;
        }
    }

    /**
     * Draws the in-game view for subState. The café draws the scene, the lists draw an item table
     * with icons, prices and a description panel, and 20..26 draw a confirmation view with a
     * preview sprite matching the café art.
     */
    private static void drawGameScreen(Graphics graphics) {
        clipToBox(graphics, originX, originY, screenWidth, screenHeight);
        switch (subState) {
            case 0:
                loopIndex = 0;
                // While a zone banner shows, warningLevel is forced to 2, so the capacity warning
                // waits until the banner ends and tickBusiness resets the level.
                while (loopIndex < ownedGames.length) {
                    if (ownedGames[loopIndex] > 7) {
                        SMIDlet.wrapTextToWidth(gameIntros[loopIndex][1], screenWidth - 70);
                        warningLevel = 2;
                        break;
                    }
                    ++loopIndex;
                }
                drawMainScene(graphics);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                int[] prices = null;
                int priceOffset = 0;
                String body = message;
                byte[] items;
                String title;
                switch (subState) {
                    case 11:
                        items = equipmentCategories;
                        // Lists without descriptions show a prompt when no status text is set.
                        // Priced lists leave body null so the wrapped description is shown.
                        if (body == null || body.compareTo("") == 0) {
                            body = "选择您的操作";
                        }
                        title = "网吧设备";
                        break;
                    case 12:
                        items = gameZoneItems;
                        title = "游戏专区";
                        prices = gameCosts;
                        break;
                    case 13:
                        items = staffItems;
                        if (body == null || body.compareTo("") == 0) {
                            body = "选择您的操作";
                        }
                        title = "工作人员";
                        prices = staffCosts;
                        break;
                    case 14:
                        items = adItems;
                        title = "宣传广告";
                        prices = adCosts;
                        break;
                    case 15:
                        items = restAreaItems;
                        title = "休息区";
                        prices = buildCosts;
                        break;
                    case 16:
                        items = counterItems;
                        title = "接待台";
                        prices = buildCosts;
                        // Offset into buildCosts for the group: rows 0..2 of the counter list show
                        // prices 3..5.
                        priceOffset = 3;
                        break;
                    case 17:
                        items = barItems;
                        title = "酒水区";
                        prices = buildCosts;
                        priceOffset = 6;
                        break;
                    case 18:
                        items = boothItems;
                        title = "包厢";
                        prices = buildCosts;
                        priceOffset = 9;
                        break;
                    default:
                        items = shopCategories;
                        if (body == null || body.compareTo("") == 0) {
                            body = "选择您的操作";
                        }
                        title = "购买";
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawCheckerboard(graphics, 0, 0);
                graphics.setColor(0);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 136, false);
                graphics.drawString(title, originX + 88, originY + 4, 17);

                if (body == null || body.compareTo("") == 0) {
                    // Centres the description in the 45-pixel panel, as the café banner does.
                    cursorY = originY + 143 + (45 - lines.size() * (lineHeight + 1) >> 1);
                    loopIndex = 0;

                    while (loopIndex < lines.size()) {
                        graphics.drawString(lines.elementAt(loopIndex).toString(), originX + 45, cursorY, Graphics.LEFT | Graphics.TOP);
                        ++loopIndex;
                        cursorY += lineHeight + 1;
                    }
                } else {
                    drawPanel(graphics, originX + 40, originY + 136, false);
                    graphics.drawString(body, originX + 45, originY + 159, Graphics.LEFT | Graphics.TOP);
                }

                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                clipToBox(graphics, 0, 0, screenWidth, screenHeight);
                textY = originY + 25;
                loopIndex = 0;

                // Rows are 24 pixels apart from originY + 25. The icon of item n is 20 pixels wide
                // at offset n * 20 in the icon strip.
                while (loopIndex < itemCount) {
                    graphics.drawString(itemNames[items[loopIndex]], originX + 60, textY, Graphics.LEFT | Graphics.TOP);
                    // Only items below index 25 have an icon in the icon strip
                    if (items[loopIndex] < 25) {
                        graphics.setClip(originX + 38, textY - 2, 20, 18);
                        graphics.drawImage(iconImage, originX + 38 - items[loopIndex] * 20, textY - 2, 20);
                        clipToBox(graphics, 0, 0, screenWidth, screenHeight);
                    }

                    if (selectedIndex == loopIndex) {
                        graphics.drawImage(arrowImage, originX + 15, textY - 2, 20);
                    }

                    ++loopIndex;
                    textY += 24;
                }

                if (prices == null) {
                    break;
                }

                textY = originY + 25;
                loopIndex = 0;

                while (loopIndex < itemCount) {
                    // Anchor 24 is RIGHT | TOP, so prices end at the right edge of the design
                    // area.
                    graphics.drawString(prices[loopIndex + priceOffset] + " G", originX + 176 - 5, textY, 24);
                    ++loopIndex;
                    textY += 24;
                }
                break;
            }
            case 20:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, screenWidth, screenHeight);

                graphics.setColor(0);
                graphics.setClip((originX + 176 - 128) / 2, originY + 20, 128, 128);
                // Each zone's portrait is a 128-pixel column of the portrait image.
                graphics.drawImage(girlImage, (originX + 176 - 128) / 2 - selectedIndex * 128, originY + 20, 20);
                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[gameZoneItems[selectedIndex]], originX + 5, originY + 15, 20);
                graphics.drawString(gameCosts[selectedIndex] + " G", originX + 5, originY + 15 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要开设吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                break;
            case 21:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, 176, 208);
                graphics.setColor(0);
                textX = originX + 80;
                textY = originY + 80;
                // The sprite regions match the café drawing of the same staff index, so row 1
                // previews the figure drawn for hiredStaff[1].
                switch (selectedIndex) {
                    case 1:
                        clipToBox(graphics, textX, textY, 9, 22);
                        graphics.drawImage(spriteSheet, textX - 207, textY - 172, 20);
                        break;
                    case 2:
                        clipToBox(graphics, textX, textY, 10, 22);
                        graphics.drawImage(spriteSheet, textX - 187, textY - 172, 20);
                        break;
                    case 3:
                        clipToBox(graphics, textX, textY, 12, 22);
                        graphics.drawImage(spriteSheet, textX - 175, textY - 172, 20);
                        break;
                    default:
                        clipToBox(graphics, textX, textY, 12, 22);
                        graphics.drawImage(spriteSheet, textX - 151, textY - 172, 20);
                        break;
                }

                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[staffItems[selectedIndex]], textX, textY + 35, 20);
                graphics.drawString(staffCosts[selectedIndex] + " G", textX, textY + 35 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要雇佣吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                break;
            case 22:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, 176, 208);
                graphics.setColor(0);
                textX = originX + 50;
                textY = originY + 50;
                graphics.setClip(textX, textY, 20, 18);
                // adItems[i] * 5 * 4 is the item's 20-pixel icon offset, as in the list view.
                graphics.drawImage(iconImage, textX - adItems[selectedIndex] * 5 * 4, textY, 20);
                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[adItems[selectedIndex]], textX, textY + 22, 20);
                graphics.drawString(adCosts[selectedIndex] + " G", textX, textY + 22 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要采用吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                break;
            case 23:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, 176, 208);
                graphics.setColor(0);
                textX = originX + 60;
                textY = originY + 30;
                switch (selectedIndex) {
                    case 1:
                        clipToBox(graphics, textX, textY, 52, 52);
                        graphics.drawImage(spriteSheet, textX - 168, textY - 62, 20);
                        break;
                    case 2:
                        clipToBox(graphics, textX, textY, 52, 62);
                        graphics.drawImage(spriteSheet, textX - 168, textY, 20);
                        break;
                    default:
                        clipToBox(graphics, textX, textY, 52, 48);
                        graphics.drawImage(spriteSheet, textX - 168, textY - 114, 20);
                        break;
                }

                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[restAreaItems[selectedIndex]], textX, textY + 80, 20);
                // Rest area is group 0, so its prices are buildCosts[0..2] without an offset.
                graphics.drawString(buildCosts[selectedIndex] + " G", textX, textY + 80 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要建造吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                break;
            case 24:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, 176, 208);
                graphics.setColor(0);
                textX = originX + 50;
                textY = originY + 20;
                // Counter tiers use the same 35-pixel steps as the café drawing. The same holds
                // for bar (88) and booth (48) below.
                clipToBox(graphics, textX, textY, 48, 35);
                switch (selectedIndex) {
                    case 1:
                        graphics.drawImage(spriteSheet, textX - 101, textY - 144 - 35, 20);
                        break;
                    case 2:
                        graphics.drawImage(spriteSheet, textX - 101, textY - 144 - 70, 20);
                        break;
                    default:
                        graphics.drawImage(spriteSheet, textX - 101, textY - 144, 20);
                        break;
                }

                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[counterItems[selectedIndex]], textX, textY + 70, 20);
                graphics.drawString(buildCosts[selectedIndex + 3] + " G", textX, textY + 70 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要建设吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                break;
            case 25:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, 176, 208);
                graphics.setColor(0);
                textX = originX + 30;
                textY = originY + 20;
                clipToBox(graphics, textX, textY, 101, 88);
                switch (selectedIndex) {
                    case 1:
                        graphics.drawImage(spriteSheet, textX, textY - 88, 20);
                        break;
                    case 2:
                        graphics.drawImage(spriteSheet, textX, textY - 176, 20);
                        break;
                    default:
                        graphics.drawImage(spriteSheet, textX, textY, 20);
                        break;
                }

                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[barItems[selectedIndex]], textX, textY + 95, 20);
                graphics.drawString(buildCosts[selectedIndex + 6] + " G", textX, textY + 95 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要建设吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
                break;
            case 26:
                graphics.setColor(0xccccff);
                graphics.fillRect(originX, originY, 176, 208);
                graphics.setColor(0);
                textX = originX + 50;
                textY = originY + 30;
                clipToBox(graphics, textX, textY, 66, 48);
                switch (selectedIndex) {
                    case 1:
                        graphics.drawImage(spriteSheet, textX - 101, textY - 48, 20);
                        break;
                    case 2:
                        graphics.drawImage(spriteSheet, textX - 101, textY - 96, 20);
                        break;
                    default:
                        graphics.drawImage(spriteSheet, textX - 101, textY, 20);
                        break;
                }

                graphics.setClip(originX, originY, 176, 208);
                graphics.drawString(itemNames[boothItems[selectedIndex]], textX, textY + 50, 20);
                graphics.drawString(buildCosts[selectedIndex + 9] + " G", textX, textY + 50 + lineHeight + 2, 20);
                graphics.drawImage(panelImage, originX + 5, originY + 138, 20);
                drawPanel(graphics, originX + 40, originY + 133, false);
                graphics.drawString("确认要建造吗？", originX + 48, originY + 158, Graphics.LEFT | Graphics.TOP);
                clipToBox(graphics, originX + 5, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 5 - 15, originY + 208 - 20, 20);
                clipToBox(graphics, originX + 176 - 20, originY + 208 - 20, 15, 15);
                graphics.drawImage(buttonImage, originX + 176 - 20, originY + 208 - 20, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
    }

    /**
     * Draws digits from numberImage, an 8-pixel cell per digit, units first and moving left. With
     * alignRight true, the number's left edge is at x: 345 at x 22 puts digits at 22, 30 and 38.
     * With false, it ends at x. Zero is a single 0, and negatives lose their sign.
     */
    private static void drawNumber(Graphics graphics, long number, int x, int y, boolean alignRight) {
        if (number != 0L) {
            int digitCount = 0;
            long unsigned;
            for (long value = unsigned = Math.abs(number); value > 0L; ++digitCount) {
                value /= 10L;
            }

            if (alignRight) {
                textX = x + (digitCount - 1) * 8;
            } else {
                textX = x - 8;
            }

            loopIndex = 0;
            while (loopIndex < digitCount) {
                int digit;
                if (unsigned == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (unsigned % 10L);
                    unsigned /= 10L;
                }

                clipToBox(graphics, textX, y, 8, 8);
                graphics.drawImage(numberImage, textX - digit * 8, y, 20);
                textX -= 8;
                ++loopIndex;
            }
        } else {
            if (!alignRight) {
                x -= 8;
            }

            clipToBox(graphics, x, y, 8, 8);
            graphics.drawImage(numberImage, x, y, 20);
        }

        clipToBox(graphics, 0, 0, screenWidth, screenHeight);
    }

    public final void keyPressed(int keyCode) {

        // Exit confirmation: the right soft key ("yes") either opens the game portal address, when
        // reached from "more games" (row 2), and then ends the MIDlet, or moves to screen 106. The
        // left soft key ("no") returns to the title.
        if (screenState == 105) {
            switch (keyCode) {
                case -7:
                    if (selectedIndex == 2) {
                        try {
                            midlet.platformRequest(gameUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The MIDlet ends after the platform request, whether or not the
                            // host could open the address.
                            exitGame();
                        }
                    } else {
                        screenState = 106;
                    }
                    break;
                case -6:
                    gameStarted = false;
                    screenState = 3;
                    // keyCode is replaced so the title handling below, which now runs because
                    // screenState became 3, does not take the same press as a select.
                    keyCode = -333;
                    backgroundImage = null;
                    backgroundImage = loadImage("/title.png");
                    backImage = loadImage("/back.png");
                    tempValue = 0;
                    animTick = 0;
                    selectedIndex = 0;
                    itemCount = mainMenuItems.length;
                    break;
            }
        } else if (screenState == 106) {
            // Screen 106: the right soft key exits, and the left opens the portal address and then
            // exits, even if the request failed.
            switch (keyCode) {
                case -7:
                    exitGame();
                    break;
                case -6:
                    try {
                        midlet.platformRequest(gameUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        exitGame();
                    }
                    break;
            }
        } else if (screenState == 107) {
            // Reset confirmation: the left soft key ("yes") ends the game and returns to the
            // title, and the right goes back to the game menu.
            switch (keyCode) {
                case -7:
                    screenState = 22;
                    itemCount = gameMenuItems.length;
                    selectedIndex = 0;
                    keyCode = -333;
                    break;
                case -6:
                    gameStarted = false;
                    screenState = 3;
                    keyCode = -333;
                    backgroundImage = null;
                    backgroundImage = loadImage("/title.png");
                    backImage = loadImage("/back.png");
                    tempValue = 0;
                    animTick = 0;
                    selectedIndex = 0;
                    itemCount = mainMenuItems.length;
                    break;
            }
        }
        if (screenState == 3) {
            // The title handles arrows here at once rather than in the loop. FIRE queues its code
            // and falls through to the default case, where the left soft key selects as well.
            switch (getGameAction(keyCode)) {
                case UP:
                case LEFT:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = mainMenuItems.length - 1;
                    }
                    break;
                case DOWN:
                case RIGHT:
                    selectedIndex++;
                    if (selectedIndex >= mainMenuItems.length) {
                        selectedIndex = 0;
                    }
                    break;
                case FIRE:
                    pendingCommand = keyCode;
                    handleMenuSelect();

                default:
                    if (keyCode == -6) {
                        pendingCommand = keyCode;
                        handleMenuSelect();
                        break;
                    }
                    break;
            }
            // Any key on the title dismisses a dialog flag left over from an earlier screen.
            dialogActive = false;
        } else if (dialogActive) {
            // While a dialog is armed, up and down scroll the message boxes in states 9 and 17
            // without closing them. State 17 closes only on the right soft key, state 9 on any
            // other key, and the other dialog states on any key.
            if (screenState == 9 || screenState == 17) {
                int gameAction;
                if (((gameAction = this.getGameAction(keyCode)) == UP || keyCode == KEY_NUM2) && heldKey != -2) {
                    heldKey = -2;
                    pendingKey = -2;
                } else if ((gameAction == DOWN || keyCode == KEY_NUM8) && heldKey != 2) {
                    heldKey = 2;
                    pendingKey = 2;
                } else if (screenState != 17) {
                    dialogActive = false;
                    pendingCommand = 0;
                    pendingKey = 0;
                    heldKey = 0;
                } else if (keyCode == -7) {
                    dialogActive = false;
                    pendingCommand = 0;
                    pendingKey = 0;
                    heldKey = 0;
                }
            } else {
                dialogActive = false;
                pendingCommand = 0;
                pendingKey = 0;
                heldKey = 0;
            }
        } else if (keyCode == -6 || keyCode == -10 || keyCode == -7 || keyCode == -5) {
            // Soft keys are queued for the loop to act on in its next frame.
            pendingCommand = keyCode;
        } else if (screenState >= 7 && screenState <= 40 || screenState >= 60 || screenState == 4) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    if (heldKey != -2) {
                        heldKey = -2;
                        pendingKey = -2;
                    }
                    break;
                case DOWN:
                    if (heldKey != 2) {
                        heldKey = 2;
                        pendingKey = 2;
                    }
                    break;
                case LEFT:

                    if (heldKey != -1) {
                        heldKey = -1;
                        pendingKey = -1;
                    }
                    break;
                case RIGHT:

                    if (heldKey != 1) {
                        heldKey = 1;
                        pendingKey = 1;
                    }
                    break;
                default:
                    switch (keyCode) {
                        case KEY_NUM2:
                            if (heldKey != -2) {
                                heldKey = -2;
                                pendingKey = -2;
                            }
                            break;
                        case KEY_NUM4:
                            if (heldKey != -1) {
                                heldKey = -1;
                                pendingKey = -1;
                            }
                            break;
                        case KEY_NUM6:
                            if (heldKey != 1) {
                                heldKey = 1;
                                pendingKey = 1;
                            }
                            break;
                        case KEY_NUM8:
                            if (heldKey != 2) {
                                heldKey = 2;
                                pendingKey = 2;
                            }
                        default:
                    }

            }
        }
    }

    /**
     * Any release clears the held direction. pendingKey stays, so a quick tap still counts once.
     */
    public final void keyReleased(int event) {
        heldKey = 0;
    }

    /**
     * Loads the shared art and repaints between loads to keep the splash showing. Three sprites
     * are cut from fixed regions of the sprite sheet.
     */
    private void loadImages() {
        iconImage = loadImage("/icon.png");
        repaintNow((byte) 50);
        spriteSheet = loadImage("/res.png");
        repaintNow((byte) 60);
        furnitureImage = createClippedImage("/res.png", 149, 232, 28, 32);
        avatarImage = createClippedImage("/res.png", 180, 218, 28, 46);
        bodyImage = createClippedImage("/res.png", 170, 194, 50, 22);
        numberImage = loadImage("/num.png");
        arrowImage = loadImage("/arrow.png");
        repaintNow((byte) 80);
        buttonImage = loadImage("/yesno.png");
        panelImage = loadImage("/mi.png");
    }

    /**
     * Writes the 60-byte parameter record: score at offset 1, the name as UTF-16 in bytes 10..29
     * (10 characters at most) and the phone number in bytes 30..59, with zero padding. Failures
     * are printed and otherwise ignored.
     */
    private static void saveParams() {
        try {
            RecordStore store = RecordStore.openRecordStore("para", true);
            byte[] data = new byte[60];
            SMIDlet.writeIntLE(data, 1, score);
            System.arraycopy(SMIDlet.encodeUtf16(playerName), 0, data, 10, playerName.length() << 1);
            loopIndex = 10 + (playerName.length() << 1);

            while (loopIndex < 30) {
                data[loopIndex] = 0;
                ++loopIndex;
            }

            System.arraycopy(SMIDlet.encodeUtf16(phoneNumber), 0, data, 30, phoneNumber.length() << 1);
            loopIndex = 30 + (phoneNumber.length() << 1);

            while (loopIndex < 60) {
                data[loopIndex] = 0;
                ++loopIndex;
            }

            try {
                // Record 1 is overwritten if present. When it is missing, addRecord creates it,
                // and the first record in a new store gets id 1.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException missing) {
                try {
                    store.addRecord(data, 0, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("savepara err");
        }
    }

    /**
     * Missing or unreadable parameters leave the defaults: phoneNumber stays empty on first launch,
     * and playerName stays unset until the title state sets it to "".
     */
    private static void loadParams() {
        try {
            RecordStore store = RecordStore.openRecordStore("para", true);
            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            // String.trim removes characters up to U+0020, so NUL characters from the zero padding
            // disappear from name and phone.
            score = SMIDlet.readIntLE(data, 1);
            playerName = SMIDlet.decodeUtf16(data, 10, 29).trim();
            phoneNumber = SMIDlet.decodeUtf16(data, 30, 59).trim();
        } catch (Exception ex) {
            System.out.println("readPara err");
        }
    }

    /**
     * Save record layout (118 bytes): money at 0, customers at 4, satisfaction at 20, ownedRooms
     * at 48..59, ownedGames at 60..64, hiredStaff at 65..68, activeAds at 69..72, difficulty at
     * 74, name as UTF-16 at 90..109 and ticks at 114. The gaps stay zero.
     */
    private static boolean saveGame() {
        byte[] buffer = new byte[118];

        SMIDlet.writeIntLE(buffer, 0, money);
        SMIDlet.writeIntLE(buffer, 4, customers);
        SMIDlet.writeIntLE(buffer, 20, satisfaction);

        System.arraycopy(ownedRooms, 0, buffer, 48, 12);
        System.arraycopy(ownedGames, 0, buffer, 60, 5);
        System.arraycopy(hiredStaff, 0, buffer, 65, 4);
        System.arraycopy(activeAds, 0, buffer, 69, 4);
        buffer[74] = (byte) difficultyLevel;

        // The name box allows 3 characters, 6 bytes, well within the 20 bytes up to offset 110.
        System.arraycopy(SMIDlet.encodeUtf16(playerName), 0, buffer, 90, playerName.length() << 1);
        loopIndex = 90 + (playerName.length() << 1);

        while (loopIndex < 110) {
            buffer[loopIndex] = 0;
            ++loopIndex;
        }

        SMIDlet.writeIntLE(buffer, 114, ticks);
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            boolean saved = true;
            try {
                // Record 1 holds the only save, so saving always overwrites the previous game.
                store.setRecord(1, buffer, 0, buffer.length);
            } catch (InvalidRecordIDException err) {
                try {
                    store.addRecord(buffer, 0, buffer.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                saved = false;
            }
            store.closeRecordStore();

            // A failed write, like a failure to open or close the store, reports false.
            return saved;
        } catch (Exception ex) {
            System.out.println("savegame err");
            return false;
        }
    }

    /**
     * Restores the values written by saveGame into the arrays allocated by the title state. A
     * missing record (the store is created empty on first use), a wrong length or any exception
     * returns false without a partial claim of success. Timers, view and score are not stored;
     * startGame resets the first two.
     */
    private static boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            byte[] data;
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            // Only a record of exactly 118 bytes is accepted.
            if (data.length != 118) {
                return false;
            }
            money = SMIDlet.readIntLE(data, 0);

            customers = SMIDlet.readIntLE(data, 4);

            satisfaction = SMIDlet.readIntLE(data, 20);


            System.arraycopy(data, 48, ownedRooms, 0, 12);
            System.arraycopy(data, 60, ownedGames, 0, 5);
            System.arraycopy(data, 65, hiredStaff, 0, 4);
            System.arraycopy(data, 69, activeAds, 0, 4);
            difficultyLevel = data[74];
            playerName = SMIDlet.decodeUtf16(data, 90, 109).trim();
            ticks = SMIDlet.readIntLE(data, 114);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Base 150 plus 100 for each built item, up to 1350 with all twelve. It overwrites loopIndex,
     * so it must not be called inside a loop over loopIndex.
     */
    private static int maxCapacity() {
        int capacity = 150;
        loopIndex = 0;

        while (loopIndex < ownedRooms.length) {
            if (ownedRooms[loopIndex] > 0) {
                capacity += capacityPerItem[loopIndex];
            }
            ++loopIndex;
        }

        return capacity;
    }

    /**
     * Clears all purchases and sets the difficulty's starting money. Every difficulty starts with
     * 100 customers and a satisfaction meter of 6000, which sits in the rising band of
     * tickBusiness.
     */
    private static void resetGame() {
        ticks = 0;

        for (loopIndex = 0; loopIndex < ownedRooms.length; ++loopIndex) {
            ownedRooms[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < ownedGames.length; ++loopIndex) {
            ownedGames[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < hiredStaff.length; ++loopIndex) {
            hiredStaff[loopIndex] = 0;
        }

        for (loopIndex = 0; loopIndex < activeAds.length; ++loopIndex) {
            activeAds[loopIndex] = 0;
        }

        // Starting money is 5000, 1500 or 1000 by difficulty.
        switch (difficultyLevel) {
            case 0:
                money = 5000;
                customers = 100;
                satisfaction = 6000;
                break;
            case 1:
                money = 1500;
                customers = 100;
                satisfaction = 6000;
                break;
            case 2:
                money = 1000;
                customers = 100;
                satisfaction = 6000;
                break;
        }

    }

    /**
     * Shared by new and loaded games, so it resets only timers, messages, view and media and never
     * the business values. It releases the title art, loads the café background and portraits,
     * rewraps an active zone banner, starts the reveal transition and restarts music with a new
     * player.
     */
    private void startGame() {
        gameStarted = true;
        backgroundImage = null;
        backImage = null;
        System.gc();
        if (musicOn) {
            try {
                musicPlayer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        backgroundImage = loadImage("/bg.png");
        girlImage = loadImage("/girl.png");


        for (loopIndex = 0; loopIndex < ownedGames.length; ++loopIndex) {
            if (ownedGames[loopIndex] > 7) {
                SMIDlet.wrapTextToWidth(gameIntros[loopIndex][1], 150);
                break;
            }
        }


        frameCounter = 0;
        scrollX = 0;
        gameTimer = 0;
        eventIndex = 0;
        messageIndex = 0;
        warningLevel = 0;
        clipX = originX;
        clipY = originY;
        clipWidth = 176;
        clipHeight = 208;
        startTransition();
        scrollOffset = 0;
        pendingCommand = 0;
        heldKey = 0;
        if (musicOn) {
            try {
                startMusic();
                musicPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One point per five ticks is subtracted from 50000, with a floor of 1: 600 ticks score 49880,
     * and 250000 or more score 1.
     */
    private static int calcScore() {
        int base = 50000;
        int result;
        if ((result = base - ticks / 5) <= 0) {
            result = 1;
        }

        return result;
    }

    /**
     * OK in the name box accepts only a non-empty name, saves it and shows the intro. OK in the
     * phone box accepts exactly 11 characters, saves the number and shows a one-frame "connecting"
     * message before state 61 fetches. Back returns to the difficulty list or the title.
     */
    public final void commandAction(Command event, Displayable displayable) {
        if (event == okCommand) {
            if (screenState == 11) {
                if (nameBox.getString().compareTo("") != 0) {
                    playerName = nameBox.getString();
                    saveParams();
                    screenState = 12;
                    SMIDlet.display.setCurrent(this);
                    return;
                }
            } else if (screenState == 14 && nameBox.getString().length() == 11) {
                phoneNumber = nameBox.getString();
                saveParams();

                // A 1 ms timeout becomes messageTimer 0, so state 17 hands over to state 61 on its
                // first loop frame.
                showTimedMessage("上传成绩", "正在连接......", 1, 61);

                SMIDlet.display.setCurrent(this);
                return;
            }
        } else if (event == backCommand) {
            if (screenState == 11) {
                screenState = 21;
                SMIDlet.display.setCurrent(this);
                return;
            } else if (screenState == 14) {
                screenState = 3;
                SMIDlet.display.setCurrent(this);
                return;
            }
        }

    }

    /**
     * Opens an HTTP connection, reads the whole reply as UTF-8 through the MIDlet's reader and
     * closes both ends. On any failure it closes what it can and returns a fixed "network busy"
     * notice instead of throwing.
     */
    private String fetchUrl(String url) throws IOException {
        try {
            System.out.println("opening");
            connection = (HttpConnection) Connector.open(url);
            inputStream = connection.openInputStream();
            midlet.setSource(inputStream, "UTF8");
            String content = midlet.readAll();
            System.out.println("get=" + content + "=get");
            inputStream.close();
            connection.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                connection.close();
                inputStream.close();
            } catch (Exception closing) {
            }
            return "网络忙，请稍候再试!";
        }
    }
    /**
     * Cuts a region from a freshly loaded image. Only the cut copy is kept, and the full image is
     * left for collection.
     */
    private static Image createClippedImage(String path, int x, int y, int width, int height) {
        Image clipped = Image.createImage(loadImage(path), x, y, width, height, Sprite.TRANS_NONE);
        System.gc();
        return clipped;
    }

    /**
     * Screen 106: black background, the shared ending image loaded once without the "/res" prefix
     * loadImage adds, three centred text lines starting a third of the way down and spaced font
     * height + 4 apart, and the soft-key labels. The caller's font is restored.
     */
    private void drawMoreGames(Graphics graphics, int width, int height) {

        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] allHelp = {
            "更多精彩游戏",
            "尽在游戏频道",
            "wap.games.example"
        };
        int lineSpace = 4;
        Font oldFont = graphics.getFont();
        graphics.setFont(defaultFont);

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x808080);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setColor(0xffffff);
        graphics.drawImage(lastImage, screenWidth >> 1, screenHeight >> 1, 3);
        for (int i = 0; i < allHelp.length; ++i) {
            graphics.drawString(allHelp[i], width >> 1, height / 3 + i * (defaultFont.getHeight() + lineSpace), Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(0xffffff);
        graphics.drawString("确定", 3, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("退出", width - 3, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setFont(oldFont);
    }


    /**
     * Screen 105: the prompt depends on whether the confirmation came from "more games" (row 2) or
     * "exit". "No" sits on the left soft key and "yes" on the right, matching keyPressed.
     */
    private void drawExitConfirm(Graphics graphics, int width, int height) {

        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x808080);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.setColor(0xffffff);
        graphics.drawImage(lastImage, screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(defaultFont);
        if (selectedIndex == 2) {
            graphics.drawString("你确认要访问", width >> 1, height >> 1, 33);
            graphics.drawString("游戏频道？", width >> 1, (height >> 1) + 20, 33);
        } else {
            graphics.drawString("退出游戏", width >> 1, height >> 1, 33);
        }

        graphics.drawString("否", 3, height - 2, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("是", width - 3, height - 2, Graphics.RIGHT | Graphics.BOTTOM);

    }


    /**
     * Screen 107: the bold font only measures label positions, and the strings are drawn with the
     * font already set on the Graphics. "Yes" sits on the left soft key, matching keyPressed.
     */
    private static void drawResetConfirm(Graphics graphics) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("确认回主菜单", screenWidth >> 1, screenHeight >> 1, 17);
        graphics.drawString("是", 2, screenHeight - font.getHeight(), 0);
        graphics.drawString("否", screenWidth - font.stringWidth("否"), screenHeight - font.getHeight(), 0);
    }
}
