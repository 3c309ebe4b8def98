import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's engine and full-screen canvas: its string table, state and the helpers the sprites use.
 */
public final class Engine extends Canvas {

    public static String[] strings;
    public static int state;
    public static int subState;
    public static boolean scalingEnabled;
    public static int viewTop = 0;
    public static int viewHeight = 220;

    public Engine() throws Exception {
	setFullScreenMode(true);
	// the string table: line N is entry N
	InputStream in = getClass().getResourceAsStream("/strings.txt");
	Vector lines = new Vector();
	StringBuffer line = new StringBuffer();
	for (int c = in.read(); c != -1; c = in.read()) {
	    if (c == '\n') {
		lines.addElement(line.toString());
		line.setLength(0);
	    } else {
		line.append((char) c);
	    }
	}
	in.close();
	strings = new String[lines.size()];
	lines.copyInto(strings);
	// the sprite table: a count, then each sprite as Sprite.readFrames reads it
	DataInputStream data = new DataInputStream(getClass().getResourceAsStream(strings[0]));
	Sprite.sprites = new Sprite[data.readUnsignedShort()];
	for (int i = 0; i < Sprite.sprites.length; i++) {
	    Sprite.sprites[i] = new Sprite();
	    Sprite.sprites[i].readFrames(data);
	}
	data.close();
    }

    protected void paint(Graphics g) {
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, 176, 220);
	for (int i = 0; i < Sprite.sprites.length; i++) {
	    Sprite.sprites[i].paint(g, 16 + i * 176 / Sprite.sprites.length, 110, false, false, 0, 0);
	}
    }

    public static void log(String line) {
	System.out.println(line);
    }

    /**
     * A 4444 colour as ARGB 8888: each nibble n becomes n * 16 + 15, and 0 stays 0.
     */
    public static int toArgb(short color) {
	if (color == 0) {
	    return 0;
	}
	return (color & 0xF000) << 16 | (color & 0xF00) << 12 | (color & 0xF0) << 8 | (color & 0xF) << 4 | 0x0F0F0F0F;
    }

    /**
     * Reads a big-endian short, as DataInputStream does.
     */
    public static short readShort(byte[] data, int offset) {
	return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }

    /**
     * Resamples a w x h frame into sw x sh, taking the nearest pixel.
     */
    public static void scalePixels(int w, int h, short[] src, int sw, int sh, short[] dst) {
	for (int y = 0; y < sh; y++) {
	    for (int x = 0; x < sw; x++) {
		dst[y * sw + x] = src[y * h / sh * w + x * w / sw];
	    }
	}
    }
}
