/*
 * Loads and draws animated sprites stored in one of two formats. One format builds each frame from
 * rectangles cut out of a shared image atlas. The other stores frames as run-length encoded
 * palette indices and decodes them into 4444 ARGB pixels. readFrames must run before paint: it
 * reads a format code, then either the RLE resource (code 258) or the atlas rectangles and
 * per-frame part lists, and then the animation sequences. paint uses that code to choose
 * paintParts (clipped drawImage/drawRegion on a 176x220 screen) or paintFrame (decode into the
 * static frameBuffer, optional scaling, Nokia drawPixels). runShift, indexMask, palettes and the
 * buffers are static, so every instance shares them and each RLE load overwrites the two shift
 * values.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public static Sprite[] sprites;
    /**
     * Atlas cache indexed by frameCode - 255, so one Image is created per slot and shared by all
     * sprites using it.
     */
    public static Image[] images = new Image[8];

    public int colorMode; // 1 = apply the per-frame blend patch
    private int frameCode;
    private int imageIndex;
    private short imageWidth;
    private short imageHeight;
    /**
     * Four shorts per atlas rectangle: x, y, width, height.
     */
    private short[] frameRects;
    /**
     * Per frame, four shorts per part: rectangle index, flip flags (bit 0 horizontal, bit 1
     * vertical), x offset, y offset from the anchor.
     */
    private short[][] frameParts;
    /**
     * Four bytes per RLE frame: width and height, read unsigned, then x and y draw offsets, read
     * signed.
     */
    public byte[] frameSizes;
    private byte[] pixelRuns;
    /**
     * Start position of each frame's runs inside pixelRuns.
     */
    private int[] pixelOffsets;
    /**
     * Per-frame start of the patch data in blendMap, with -1 meaning the frame has none.
     */
    private short[] blendOffsets;
    private byte[] blendMap;
    public short[][] sequences;
    /**
     * A run byte keeps the palette index in its low runShift bits and the run length minus one in
     * the rest; with runShift 5, byte 69 gives index 69 & 31 = 5 and length (69 >> 5) + 1 = 3.
     */
    private static int runShift;
    private static int indexMask;

    /**
     * Master palette of 32-entry banks in 4444 ARGB, filled only by the first loadResource call.
     */
    public static short[] palette;
    public static short[][] palettes = new short[50][32];
    public static int[][] argbPalettes = new int[50][32];
    /**
     * Decode target sized for the largest frame; cleanBuffer is never written here, so copying it
     * over frameBuffer resets every pixel to 0.
     */
    private static short[] frameBuffer = new short[2368];
    private static short[] cleanBuffer = new short[2368];
    public static boolean scaled = false;
    public static int scaleNumerator;
    public static int scaleDenominator;
    /**
     * Outputs of the last paintFrame call, read by other code after drawing.
     */
    public static int drawOffsetY;
    public static int drawCenterX;

    public final void readFrames(DataInputStream in) throws Exception {
	// read frame codes
	this.frameCode = in.readUnsignedShort();
	this.imageIndex = this.frameCode - 255;
	// Code 258 marks an RLE sprite. The first such load reads strings[251] and then builds the
	// composite palettes; later loads read strings[238], which also carries blend data.
	if (this.frameCode == 258) {
	    if (palette == null) {
		loadResource(Engine.strings[251]);
		initPalettes();
	    } else {
		loadResource(Engine.strings[238]);
	    }
	} else {
	    // read image
	    if (images[this.imageIndex] == null) {
		// The resource path is "/" followed by the string table entry for frameCode.
		images[this.imageIndex] =
		    Image.createImage(new StringBuffer().append("/").append(Engine.strings[this.frameCode]).toString());
	    }
	    this.imageWidth = (short) images[this.imageIndex].getWidth();
	    this.imageHeight = (short) images[this.imageIndex].getHeight();
	    int rectCount = in.readUnsignedShort();
	    this.frameRects = new short[rectCount * 4];
	    for (int rect = 0; rect < rectCount; rect++) {
		// Positions are 16-bit, sizes 8-bit, so a rectangle is at most 255x255.
		this.frameRects[rect * 4] = (short) in.readUnsignedShort();
		this.frameRects[rect * 4 + 1] = (short) in.readUnsignedShort();
		this.frameRects[rect * 4 + 2] = (short) in.readUnsignedByte();
		this.frameRects[rect * 4 + 3] = (short) in.readUnsignedByte();
	    }
	    int frameCount = in.readUnsignedShort();
	    this.frameParts = new short[frameCount][];
	    for (int frame = 0; frame < frameCount; frame++) {
		// Two bytes per frame header are not used.
		in.skipBytes(2);
		int partCount = in.readUnsignedByte();
		this.frameParts[frame] = new short[partCount * 4];
		for (int k = 0; k < partCount * 4; k++)
		    this.frameParts[frame][k] = (short) in.readUnsignedShort();
	    }
	}
	// read sequences
	int sequenceCount = in.readUnsignedShort();
	this.sequences = new short[sequenceCount][];
	for (int seq = 0; seq < sequenceCount; seq++) {
	    // Steps are stored low byte first: lo 0x34, hi 0x12 gives 0x1234; values of 0x8000 or more
	    // become negative after the short cast.
	    in.skipBytes(1);
	    int length = in.readUnsignedByte();
	    this.sequences[seq] = new short[length];
	    for (int step = 0; step < length; step++) {
		int lo = in.readUnsignedByte();
		int hi = in.readUnsignedByte();
		this.sequences[seq][step] = (short) ((hi << 8) + lo);
	    }
	}
    }

    private void loadResource(String resource) throws Exception {
	DataInputStream in = new DataInputStream(resource.getClass().getResourceAsStream(resource));
	// Layout: 4 skipped bytes, runShift, run data length, palette count, one unused byte,
	// palettes, run data, frame count, size table, run offsets, then blend data for strings[238]
	// only.
	in.skipBytes(4);
	runShift = in.readUnsignedByte();
	// Subtraction binds before the shift, so this is 255 >> (8 - runShift): a mask of runShift low
	// bits.
	indexMask = 255 >> 8 - runShift;
	int length = in.readInt();
	int paletteCount = in.readUnsignedByte();
	in.readUnsignedByte();
	if (palette == null) {
	    palette = new short[paletteCount * 32];
	    for (int idx = 0; idx < paletteCount; idx++) {
		for (int color = 0; color < 32; color++) {
		    short pixel = (short) in.readUnsignedShort();
		    // Colors whose alpha nibble is zero become exactly 0, the value paintFrame treats as
		    // transparent.
		    if ((pixel & 0xF000) == 0) pixel = 0;
		    palette[idx * 32 + color] = pixel;
		}
	    }
	} else {
	    // Once the master palette exists, the palette bytes are still read so the stream stays
	    // aligned with the run data.
	    for (int idx = 0; idx < paletteCount; idx++) {
		for (int color = 0; color < 32; color++) {
		    in.readUnsignedShort();
		}
	    }
	}
	pixelRuns = new byte[length];
	in.readFully(pixelRuns);
	int frameCount = in.readUnsignedShort();
	frameSizes = new byte[frameCount * 4];
	in.readFully(frameSizes);
	pixelOffsets = new int[frameCount];
	for (int idx = 0; idx < frameCount; idx++) {
	    pixelOffsets[idx] = in.readInt();
	}
	// This is a reference comparison, so it only matches when the caller passes the same table
	// string, as readFrames does.
	if (resource == Engine.strings[238]) {
	    blendOffsets = new short[frameCount];
	    for (int idx = 0; idx < frameCount; idx++) {
		blendOffsets[idx] = in.readShort();
	    }
	    blendMap = new byte[in.readShort()];
	    in.readFully(blendMap);
	}
	in.close();

	// debug check for frame sizes
	for (int idx = 0; idx < pixelOffsets.length; idx++) {
	    // Frames larger than frameBuffer's 2368 entries are only logged; loading continues.
	    int size = (frameSizes[idx * 4] & 0xFF) * (frameSizes[idx * 4 + 1] & 0xFF);
	    if (size > 2368) {
		Engine.log(new StringBuffer().append("frame ").append(idx)
			.append(" size too large:").append(size).toString());
	    }
	}
    }

    public final static void initPalettes() {
	// Builds composite palettes 0 to 5 from master banks; palette must already be loaded.
	buildPalette(0, 19, 0, 0, 0, 0, 0);

	buildPalette(1, 19, 4, 4, 4, 4, 0);

	buildPalette(2, 6, 6, 6, 6, 6, 6);

	buildPalette(3, 22, 22, 22, 22, 22, 22);

	buildPalette(4, 21, 21, 21, 21, 21, 21);

	buildPalette(5, 20, 20, 20, 20, 20, 20);
    }

    /**
     * Fills one composite palette slot range by slot range from master banks: bodyIdx gives 0-1,
     * 10-12 and 30-31, skinIdx 2-9, detailIdx 13-17, armorIdx 18-20, bodyIdxB 21-23, accentIdx
     * 24-29. The detail and armor loops must follow the 10-20 loop because they overwrite part of
     * it. bodyIdx -3 yields flat gray with slot 31 cleared, and -1 or -2 substitute preset banks
     * while keeping detailIdx and armorIdx. For example, buildPalette(1, 19, 4, 4, 4, 4, 0) takes
     * slots 2-9 from bank 4 and slots 18-20 from bank 0.
     */
    public final static void buildPalette(int palIndex, int bodyIdx, int skinIdx, int accentIdx, int bodyIdxB, int detailIdx, int armorIdx) {
	if (bodyIdx == -3) {
	    for (int i = 0; i < 32; i++) {
		palettes[palIndex][i] = (short) 0xF555;
	    }
	    palettes[palIndex][31] = 0x0000;
	} else {
	    if (bodyIdx == -1) {
		bodyIdx = 19;
		skinIdx = 10;
		bodyIdxB = 10;
		accentIdx = 10;
	    }
	    if (bodyIdx == -2) {
		bodyIdx = 19;
		skinIdx = 21;
		bodyIdxB = 21;
		accentIdx = 21;
	    }
	    for (int i = 0; i < 2; i++) {
		palettes[palIndex][i] = palette[bodyIdx * 32 + i];
	    }
	    for (int i = 10; i < 21; i++) {
		palettes[palIndex][i] = palette[bodyIdx * 32 + i];
	    }
	    for (int i = 13; i < 18; i++) {
		palettes[palIndex][i] = palette[detailIdx * 32 + i];
	    }
	    for (int i = 18; i < 21; i++) {
		palettes[palIndex][i] = palette[armorIdx * 32 + i];
	    }
	    for (int i = 30; i < 32; i++) {
		palettes[palIndex][i] = palette[bodyIdx * 32 + i];
	    }
	    for (int i = 2; i < 10; i++) {
		palettes[palIndex][i] = palette[skinIdx * 32 + i];
	    }
	    for (int i = 21; i < 24; i++) {
		palettes[palIndex][i] = palette[bodyIdxB * 32 + i];
	    }
	    for (int i = 24; i < 30; i++) {
		palettes[palIndex][i] = palette[accentIdx * 32 + i];
	    }
	}

	// The same slot mapping is repeated for the int ARGB table through Engine.toArgb.
	if (bodyIdx == -3) {
	    for (int i = 0; i < 32; i++) {
		argbPalettes[palIndex][i] = 0xFF5F5F5F;
	    }
	    argbPalettes[palIndex][31] = 0x00000000;
	    return;
	}
	if (bodyIdx == -1) {
	    bodyIdx = 19;
	    skinIdx = 10;
	    bodyIdxB = 10;
	    accentIdx = 10;
	}
	if (bodyIdx == -2) {
	    bodyIdx = 19;
	    skinIdx = 21;
	    bodyIdxB = 21;
	    accentIdx = 21;
	}
	for (int i = 0; i < 2; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[bodyIdx * 32 + i]);
	}
	for (int i = 10; i < 21; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[bodyIdx * 32 + i]);
	}
	for (int i = 13; i < 18; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[detailIdx * 32 + i]);
	}
	for (int i = 18; i < 21; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[armorIdx * 32 + i]);
	}
	for (int i = 30; i < 32; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[bodyIdx * 32 + i]);
	}
	for (int i = 2; i < 10; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[skinIdx * 32 + i]);
	}
	for (int i = 21; i < 24; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[bodyIdxB * 32 + i]);
	}
	for (int i = 24; i < 30; i++) {
	    argbPalettes[palIndex][i] = Engine.toArgb(palette[accentIdx * 32 + i]);
	}
    }

    /**
     * The MIDP Sprite transform for drawRegion: a vertical mirror is TRANS_MIRROR_ROT180, both
     * mirrors TRANS_ROT180.
     */
    public final static int flipIndex(boolean flipX, boolean flipY) {
	if (flipX) {
	    if (flipY) {
		return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
	    }
	    return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
	}
	if (flipY) {
	    return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
	}
	return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }

    /**
     * The Nokia DirectGraphics flip flags for drawPixels.
     */
    public final static int flipBits(boolean flipX, boolean flipY) {
	if (flipX) {
	    if (flipY) {
		return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
	    }
	    return DirectGraphics.FLIP_HORIZONTAL;
	}
	if (flipY) {
	    return DirectGraphics.FLIP_VERTICAL;
	}
	return 0;
    }

    /**
     * frameCode set by readFrames decides which decoder runs.
     */
    public final void paint(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int colorVariant) {
	if (this.frameCode == 258) {
	    paintFrame(g, x, y, flipH, flipV, frame, colorVariant);
	} else {
	    paintParts(g, x, y, flipH, flipV, frame);
	}
    }

    private void paintParts(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame) {
	Image img = images[this.imageIndex];
	short[] parts = this.frameParts[frame];
	for (int i = 0; i < parts.length; i += 4) {
	    // Part's rectangle index times four, the rectangle's start in frameRects.
	    int idx = (parts[i] & 0xFFFF) << 2;
	    int flags = parts[i + 1] & 0xFFFF;
	    short srcX = this.frameRects[idx];
	    short srcY = this.frameRects[idx + 1];
	    short width = this.frameRects[idx + 2];
	    short height = this.frameRects[idx + 3];
	    // Rectangles reaching past the atlas edge are trimmed; empty results are skipped below.
	    if (srcX + width > this.imageWidth) {
		width = (short) (this.imageWidth - srcX);
	    }
	    if (srcY + height > this.imageHeight) {
		height = (short) (this.imageHeight - srcY);
	    }
	    if (width > 0 && height > 0) {
		// part flags flip the part relative to the whole sprite
		boolean partFlipX = flipH ^ (flags & 0x1) != 0;
		// != binds before ^, so a part flipped in the data cancels out a sprite flip on the same
		// axis.
		boolean partFlipY = flipV ^ (flags & 0x2) != 0;

		int drawX;
		int drawY;
		// A sprite flip mirrors the part offset about the anchor, and a part flip then moves the
		// left edge back by the width: x 100, offset 10, width 20 with flipH gives drawX 90 - 20 =
		// 70, covering 70 to 90.
		if (flipH) {
		    drawX = x - parts[i + 2];
		} else {
		    drawX = x + parts[i + 2];
		}
		if (flipV) {
		    drawY = y - parts[i + 3];
		} else {
		    drawY = y + parts[i + 3];
		}
		if (partFlipX) {
		    drawX -= width;
		}
		if (partFlipY) {
		    drawY -= height;
		}
		int transformIndex = flipIndex(partFlipX, partFlipY);
		// Parts lying fully off the 176x220 screen are skipped.
		if (drawX + width < 0 || drawX >= 176 ||
			drawY + height < 0 || drawY >= 220) {
		    continue;
		}
		// The clip is the part's on-screen rectangle, because the whole atlas is drawn and only
		// this region may show.
		int clipX = drawX;
		int clipY = drawY;
		int clipW = width;
		int clipH = height;
		if (clipY < 0) {
		    clipH += clipY;
		    clipY = 0;
		}
		if (clipY + clipH > 220) {
		    clipH = 220 - clipY;
		}
		if (clipX < 0) {
		    clipW += clipX;
		    clipX = 0;
		}
		if (clipX + clipW > 176) {
		    clipW = 176 - clipX;
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// Shifts the whole atlas so the rectangle lands at drawX. Mirroring moves the rectangle to
		// imageWidth - srcX - width: with an atlas width of 128, srcX 16 and width 20, it sits at
		// 92.
		int adjustedX = drawX - (partFlipX ? this.imageWidth - srcX - width : srcX);
		int adjustedY = drawY - (partFlipY ? this.imageHeight - srcY - height : srcY);
		if (transformIndex == javax.microedition.lcdui.game.Sprite.TRANS_NONE) {
		    g.drawImage(img, adjustedX, adjustedY, Graphics.TOP | Graphics.LEFT);
		} else {
		    g.drawRegion(img, 0, 0, this.imageWidth, this.imageHeight,
			    transformIndex, adjustedX, adjustedY, Graphics.TOP | Graphics.LEFT);
		}
	    }
	}
	// Restores the full-screen clip for later drawing.
	g.setClip(0, 0, 176, 220);
    }

    private void paintFrame(Graphics g, int x, int y, boolean flipH, boolean flipV, int frame, int colorVariant) {
	g.setClip(0, 0, 176, 220);
	int width = this.frameSizes[frame * 4] & 0xFF;
	int height = this.frameSizes[frame * 4 + 1] & 0xFF;
	int offsetX = this.frameSizes[frame * 4 + 2];
	int offsetY = this.frameSizes[frame * 4 + 3];
	// Bit 7 of colorVariant asks for the blend patch, and the low seven bits pick the palette:
	// 0x83 means patch plus palette 3.
	boolean withBlend = (colorVariant & 0x80) != 0;
	int palIndex = colorVariant & ~0x80;
	// Clearing is needed because transparent runs skip their pixels rather than writing 0.
	System.arraycopy(cleanBuffer, 0, frameBuffer, 0, 2368);

	int bufferIndex = 0;
	int length = width * height;

	short[] pal = palettes[palIndex];
	// In these engine states slot 11 is set to 0, making it transparent; the write lands in the
	// shared palettes table and stays for later draws.
	if (Engine.state == 2 && Engine.subState == 118 || Engine.state == 6) {
	    pal[11] = 0;
	}

	// decode run-length encoded palette indices; color 0 is transparent
	int runIndex = this.pixelOffsets[frame];
	// Each run byte fills runLength pixels with one color or skips them when the color is 0.
	while (bufferIndex < length) {
	    int run = this.pixelRuns[runIndex++] & 0xFF;
	    int runLength = (run >> runShift) + 1;
	    short color = pal[run & indexMask];
	    if (color != 0) {
		int end = bufferIndex + runLength;
		do {
		    frameBuffer[bufferIndex++] = color;
		} while (bufferIndex < end);
	    } else {
		bufferIndex += runLength;
	    }
	}

	// The patch holds a start index into frameBuffer, then 25 palette indices written as a 5x5
	// block, stepping width - 5 after each row.
	if (this.colorMode == 1 && withBlend && this.blendOffsets[frame] != -1) {
	    int blendCursor = this.blendOffsets[frame];
	    int index = Engine.readShort(this.blendMap, blendCursor);
	    blendCursor += 2;
	    for (int i = 0; i < 5; i++) {
		for (int j = 0; j < 5; j++) {
		    frameBuffer[index++] = pal[this.blendMap[blendCursor++]];
		}
		index += width - 5;
	    }
	}

	short[] pixels = frameBuffer;
	// Unscaled path. When mirrored, the frame is placed at x - width - offsetX so it mirrors about
	// the anchor.
	if (!Engine.scalingEnabled || !scaled || scaleDenominator == 0) {
	    x += flipH ? -width - offsetX : offsetX;
	    y += offsetY;
	    if (x + width < 0 || x >= 176) {
		return;
	    }
	    if (y + height < Engine.viewTop || y >= Engine.viewTop + Engine.viewHeight) {
		return;
	    }
	    g.setClip(0, Engine.viewTop, 176, Engine.viewHeight);
	} else {
	    // Size and offsets scale by scaleNumerator/scaleDenominator, so width 30 at 2/3 gives 20,
	    // with a floor of 4x6. A new buffer is allocated on each scaled draw.
	    int scaledWidth = (width * scaleNumerator) / scaleDenominator;
	    int scaledHeight = (height * scaleNumerator) / scaleDenominator;
	    if (scaledWidth < 4) {
		scaledWidth = 4;
	    }
	    if (scaledHeight < 6) {
		scaledHeight = 6;
	    }

	    short[] scaledFrameBuffer = new short[scaledWidth * scaledHeight];
	    Engine.scalePixels(width, height, frameBuffer,
		    scaledWidth, scaledHeight, scaledFrameBuffer);
	    width = scaledWidth;
	    height = scaledHeight;
	    offsetX = ((offsetX * scaleNumerator) / scaleDenominator);
	    offsetY = ((offsetY * scaleNumerator) / scaleDenominator);
	    x += flipH ? -width - offsetX : offsetX;
	    y += offsetY;
	    pixels = scaledFrameBuffer;
	    if (x + width < 0 || x >= 176) {
		return;
	    }
	    if (y + height < Engine.viewTop || y >= Engine.viewTop + Engine.viewHeight) {
		return;
	    }
	    g.setClip(0, Engine.viewTop, 176, Engine.viewHeight);
	}
	// Scan length equals width, and transparency is on, so 0 pixels leave the background visible.
	DirectUtils.getDirectGraphics(g).drawPixels(pixels, true,
		0, width, x, y, width, height, flipBits(flipH, flipV), DirectGraphics.TYPE_USHORT_4444_ARGB);
	g.setClip(0, 0, 176, 220);
	// Records the vertical offset and horizontal center of what was just drawn, in scaled units
	// when scaling applied.
	drawOffsetY = offsetY;
	drawCenterX = offsetX + (width >> 1);
    }
}
