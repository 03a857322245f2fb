import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game, over the phone's own fonts. The game draws every text
 * through one of the static fonts below.
 */
public class AppCore {

    public static AppCore font = new AppCore(Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static AppCore smallFont;
    public static AppCore titleFont;
    public static AppCore textFont;
    public static AppCore menuFont;
    public static AppCore messageFont;
    public static AppCore softKeyFont;

    static {
        font.init();
    }

    public Font face;

    public AppCore(int style, int size) {
        face = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
    }

    /** Sets up the fonts the screens use. */
    public void init() {
        smallFont = this;
        textFont = this;
        messageFont = this;
        softKeyFont = this;
        titleFont = new AppCore(Font.STYLE_BOLD, Font.SIZE_SMALL);
        menuFont = titleFont;
    }

    public int getHeight() {
        return face.getHeight();
    }

    public int stringWidth(String s) {
        return face.stringWidth(s);
    }

    public int charWidth(char c) {
        return face.charWidth(c);
    }

    /** Graphics.drawString with this font; a VCENTER anchor centres the line on y. */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= face.getHeight() / 2;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(face);
        g.drawString(text, x, y, anchor);
    }
}
