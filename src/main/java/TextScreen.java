import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether to turn sound on, then shows the game canvas.
 */
public class TextScreen extends Canvas {
    private InternetCafeCanvas canvas;

    public TextScreen(SMIDlet midlet, InternetCafeCanvas canvas) {
        this.setFullScreenMode(true);
        this.canvas = canvas;
    }

    protected void paint(Graphics graphics) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.drawImage(InternetCafeCanvas.backgroundImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0xFFFFFF);
        // Anchor 17 is Graphics.TOP | HCENTER, so the prompt's top edge sits on the centre line.
        graphics.drawString("开启音效？", getWidth() >> 1, getHeight() >> 1, 17);
        // Anchor 0 is taken as TOP | LEFT; each label sits one font height above the bottom, over
        // its soft key.
        graphics.drawString("是", 2, getHeight() - font.getHeight(), 0);
        graphics.drawString("否", getWidth() - font.stringWidth("否"), getHeight() - font.getHeight(), 0);
    }

    /**
     * The left softkey (-6) turns sound on and the right softkey (-7) off. Either one shows the
     * canvas, whose showNotify starts the loop and, when musicOn is set, the music.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == -6) {
            InternetCafeCanvas.musicOn = true;
        } else if (keyCode == -7) {
            InternetCafeCanvas.musicOn = false;
        } else {
            // Any other key leaves the prompt showing and musicOn unchanged.
            return;
        }
        SMIDlet.display.setCurrent(canvas);
    }
}
