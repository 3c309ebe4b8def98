import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game's canvas.
 */
public final class Game extends MIDlet {

    protected void startApp() {
	try {
	    Display.getDisplay(this).setCurrent(new Engine());
	} catch (Exception e) {
	    throw new RuntimeException(e.toString());
	}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
