package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the one GameCanvas on the first start and shows it again on every later
 * start.
 */
public class Main extends MIDlet {
    static Main instance;
    static Display display;
    static TextTool textTool = new TextTool();

    private GameCanvas canvas;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Text conversion hook for message lines; the texts are stored ready to show. */
    static class TextTool {
        String convert(String s) {
            return s;
        }
    }
}
