import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {

    @Test
    public void startLoadsTheSpritesAndPaintsFullScreen() throws Exception {
	Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Game"});
	Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	while (display.getCurrent() == null) {
	    Thread.sleep(10);
	}
	Engine engine = (Engine) display.getCurrent();
	assertEquals(3, Sprite.sprites.length);
	assertEquals(23 * 32, Sprite.palette.length);
	assertNotNull(Sprite.argbPalettes[5]);
	assertEquals(176, engine.getWidth());
	assertEquals(220, engine.getHeight());
	Image screen = Image.createImage(176, 220);
	engine.paint(screen.getGraphics());
	int[] pixel = new int[1];
	screen.getRGB(pixel, 0, 1, 0, 219, 1, 1);
	assertEquals(0xFFFFFFFF, pixel[0]);
    }
}
