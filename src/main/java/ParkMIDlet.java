import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts: it shows the game's canvas and runs the game thread. */
public class ParkMIDlet extends MIDlet {

    protected void startApp() {
        if (GameCanvas.canvas == null) {
            GameCanvas.midlet = this;
            GameCanvas.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.canvas);
            GameCanvas.mainThread = new Thread(GameCanvas.canvas);
            GameCanvas.mainThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.mainThread = null;
    }
}
