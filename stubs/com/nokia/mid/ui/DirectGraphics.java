// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics g;

    DirectGraphics(Graphics g) {
	this.g = g;
    }

    /**
     * Draws 4444 pixels (4 bits each of alpha, red, green, blue) as an image, so the clip and the
     * transparent pixels hold.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
	int[] argb = new int[width * height];
	for (int row = 0; row < height; row++) {
	    for (int col = 0; col < width; col++) {
		int p = pixels[offset + row * scanlength + col];
		int dx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
		int dy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
		argb[dy * width + dx] = (p & 0xF000) * 0x11000 | (p & 0xF00) * 0x1100 | (p & 0xF0) * 0x110 | (p & 0xF) * 0x11;
	    }
	}
	this.g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
