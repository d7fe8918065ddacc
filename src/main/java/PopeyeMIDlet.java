/*
 * Connects the MIDlet lifecycle to one game canvas. The first start creates and shows a
 * GameScreen, and later starts call showNotify. Pause forwards to hideNotify and destroy forwards
 * to shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PopeyeMIDlet extends MIDlet {
    private volatile GameCanvas canvas;

    public PopeyeMIDlet() {}

    public void startApp() {
        // lazily create the game canvas and hand it to the display
        if (canvas == null) {
            canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas.shutdown(3);
    }

    public void pauseApp() {
        canvas.hideNotify();
    }
}
