/*
 * Decodes a Windows icon stream into arrays of packed RGB ints. It reads the header and the
 * directory entries, then sorts the entries by image offset so the forward-only stream can reach
 * each image with seek. For each image it reads the bitmap header, the palette, the pixel rows and
 * the AND mask in stream order, and stores the converted pixels in iconImages. Every byte goes
 * through read(), so curPos always equals the bytes consumed. getMemoryImageSource wraps an image
 * lazily, and getImage turns that into an AWT Image.
 */
package com.welbenex.ecs.exec;

import java.awt.Color;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * Valid for Windows .ICO file format
 */
class MediaImageICO {
	/**
	 * Valid for BitmapInfoHeader.compression
	 */
	private final static int BI_RGB = 0;
	/**
	 * Indexed in sorted offset order, not in the order the entries appear in the directory.
	 */
	private IconImage iconImages[] = null;
	private MemoryImageSource mis[] = null;
	private int curPos = 0;

	/**
	 * Advances curPos even when the stream is at its end, so curPos counts calls rather than bytes
	 * actually delivered; the -1 is returned unchanged.
	 */
	private int read(InputStream is) throws IOException {
		curPos++;
		return is.read();
	}

	/**
	 * Moves forward only: if position is at or before curPos nothing is read and true is returned;
	 * false means the stream ended before reaching position.
	 */
	private boolean seek(InputStream is, int position) throws IOException {
		while (curPos < position) 
			if (read(is) < 0) 
				return false;
		return true;
	}

	/**
	 * @param is open input stream valid for read operations in binary mode
	 * @throws IOException if unable to read it and/or its data is corrupted
	 */
	MediaImageICO(InputStream is) throws IOException {
		this(is, 0);
	}

	/**
	 * @param is open input stream valid for read operations in binary mode
	 * @throws IOException if unable to read it and/or its data is corrupted
	 * @param iconIndex icon index (not used)
	 */
	MediaImageICO(InputStream is, int iconIndex) throws IOException {
		// readHeader rejects anything whose first two 16-bit fields are not 0 and 1, then returns
		// the 16-bit image count.
		final int numImages = readHeader(is);

	    if (numImages < 1) throw new IOException("No icons present");
	    iconImages = new IconImage[numImages];
	    final IconDirEntry[] ide = new IconDirEntry[numImages];
	    for (int i = 0; i < ide.length; i++)
			readIDE(is, ide[i] = new IconDirEntry());

	    // order the entries by their offset in the stream
	    IconDirEntry swap = null;
	    final int length = ide.length;
	    // Exchange sort by imageOffset so images are visited in increasing stream order; with
	    // offsets 300 and 22, the image at 22 is decoded first and seek then skips ahead to 300.
	    for (int i = 0; i < length - 1; ++i)
	    	for (int j = i+1; j < length; ++j)
	    		if (ide[i].imageOffset > ide[j].imageOffset) {
	                swap = ide[i];
	                ide[i] = ide[j];
	                ide[j] = swap;
	    		}
	    mis = new MemoryImageSource[ide.length];
	    for (int i = 0; i < ide.length; i++) {
			iconImages[i] = new IconImage();
			iconImages[i].bmiHeader = new BitmapInfo();
		    iconImages[i].numBytes = ide[i].bytesInRes;
		    seek(is, ide[i].imageOffset);
		    iconImages[i].bmiHeader = new BitmapInfo();
		    readBMIHeader(is, iconImages[i].bmiHeader);
		    // Validates bitCount, size and clrUsed, and sets width and height from the header
		    // before any buffer is sized from them.
		    AdjustIconImagePointers(iconImages[i]);
			int width = iconImages[i].width;
			int height = iconImages[i].height;
			int bitCount = iconImages[i].bmiHeader.bitCount;
			int cmaplen;
			Color [] cmap = null;
			int ix;
			int r,g,b;
			Color alpha = null;
			/* Transparent color is fully transparent black, else the Java control face */
			int alphaRGB = SystemColor.control.getRGB();
			try {
				Class<Color> colorClass = Color.class;
				// Uses the four-int (RGBA) Color constructor by reflection; if that fails, alpha
				// stays null and the mask is ignored, so masked pixels keep their colour.
				Constructor<Color> con = colorClass.getConstructor(int.class, int.class, int.class, int.class);
				alpha = con.newInstance(0, 0, 0, 0);
			} catch (Throwable e) {
				alpha = null;
			}
			if (alpha != null) {
				alphaRGB = alpha.getRGB();
			}

			if (bitCount != 24) {
				// Palette size is clrUsed when nonzero, else 2^bitCount; a 4-bit image with
				// clrUsed 0 reads 16 four-byte entries stored blue, green, red, reserved.
				cmaplen = iconImages[i].bmiHeader.clrUsed != 0 ? iconImages[i].bmiHeader.clrUsed : 1<<bitCount;
				cmap = new Color[cmaplen+1];
				
				for (ix=0; ix<cmaplen; ix++) {
					b = read(is);
					g = read(is);
					r = read(is);
					read(is);	/* reserved byte of the palette entry */
					cmap[ix] = new Color(r, g, b);
				}
				cmap[ix] = new Color(127,127,127); /* not used */
			}

			// 24-bit images need three bytes per pixel (16x16 gives 768), while the other depths
			// store one palette index per pixel.
			int limit = bitCount == 24 ? width * height * 3 : width * height;
			byte rgb[] = new byte[limit];
			byte mapAlpha[] = new byte[limit]; /* 1 == transparent */
			switch (bitCount) {
				case 1:
					readIcon1(is, rgb, width, height, mapAlpha);
					break;
				case 4:
					readIcon4(is, rgb, width, height, iconImages[i].bmiHeader.compression, mapAlpha);
					break;
				case 8:
					readIcon8(is, rgb, width, height, iconImages[i].bmiHeader.compression, mapAlpha);
					break;
				// AdjustIconImagePointers already limits bitCount to 1, 4, 8 or 24, so default is
				// reached only by 24.
				default:
				case 24:
					readIcon24(is, rgb, width, height, mapAlpha);
					break;
			}	// ^-- address origin of the image at top left corner

			// Row-major with row 0 at the top, because the readers flip the bottom-up rows of the
			// file.
			int [] np = new int[width * height];
			iconImages[i].bits = np;
			if (bitCount == 24) {
				for (int ix1 = 0; ix1 < np.length; ix1++) {
					if (mapAlpha[ix1] != 0 && alpha != null) {
						np[ix1] = alphaRGB;
					} else
						np[ix1] = ((rgb[ix1 * 3] & 0xff) << 16) | ((rgb[ix1 * 3 + 1] & 0xff) << 8) | (rgb[ix1 * 3 + 2] & 0xff);
				}
			} else {	// 8 bit or 4 bit or less
				for (int ix1 = 0; ix1 < np.length; ix1++) {
					if (mapAlpha[ix1] != 0 && alpha != null)
						np[ix1] = alphaRGB;
					else {
						int idx = rgb[ix1] & 0xff;
						// An index past the palette, such as 200 with clrUsed 16, falls back to
						// the last slot.
						Color c = idx < cmap.length - 1 ? cmap[idx] : cmap[cmap.length - 1];
						np[ix1] = MediaImage.remapColor(c.getRGB());
					}
				}
			}
		}
	}

	/**
	 * bits holds width*height packed pixels; width and height are the visible size, not the
	 * header's doubled height.
	 */
	class IconImage {
		int width;
		int height;
		int colors;
		int bits[] = null;
		int numBytes;
		BitmapInfo bmiHeader;
	}

	/**
	 * Fields are in the order of the 40-byte header that readBMIHeader reads.
	 */
	class BitmapInfo {
		int size;
		int width;
		int height;
		short planes;
		short bitCount;
		int compression;
		int sizeImage;
		int xPelsPerMeter;
		int yPelsPerMeter;
		int clrUsed;
		int clrImportant;
	}
	
	/**
	 * 16-byte directory record; the constructor uses only bytesInRes and imageOffset from it.
	 */
	class IconDirEntry {
		byte width;
		byte height;
		byte colorCount;
	    byte reserved;
	    short planes;
	    short bitCount;
	    int bytesInRes;
	    int imageOffset;
	}

	int getIconCount() {
		return iconImages.length;
	}

	/**
	 * Builds the source on first request and caches it; an out-of-range i or a missing image
	 * yields null instead of an exception.
	 */
	MemoryImageSource getMemoryImageSource(int i) {
		try {
			if (mis[i] == null) {
				mis[i] = new MemoryImageSource(iconImages[i].width, iconImages[i].height, iconImages[i].bits, 0, iconImages[i].width);
			}
			return mis[i];
		} catch (Exception noSuchIcon) { }
		return null;
	}

	Image getImage(int i) {
		MemoryImageSource mis = getMemoryImageSource(i);
		if (mis == null) return null;
		return Toolkit.getDefaultToolkit().createImage(mis);
	}

	/**
	 * Rejects negative sizes and unsupported depths; the header height counts both bitmaps, so
	 * 32x64 becomes 32x32.
	 */
	private static void AdjustIconImagePointers(IconImage image) throws IOException {
		if (image.bmiHeader.width < 0 || image.bmiHeader.height < 0)
			throw new IOException("Unexpected format");
		switch (image.bmiHeader.bitCount) {
			case 1:
			case 4:
			case 8:
			case 24:
				break;
			default:
				throw new IOException("Unexpected format");
		}
		image.width = image.bmiHeader.width;
		// the header height covers both the XOR and the AND bitmap
		image.height = image.bmiHeader.height/2;
		// Checked in long arithmetic because the constructor allocates width*height*3 bytes as an
		// int-sized array.
		if ((long) image.width * image.height * 3 > Integer.MAX_VALUE)
			throw new IOException("Unexpected format");
		// clrUsed may not exceed the palette a depth allows, such as 16 for 4-bit, which keeps
		// cmap from being oversized.
		if (image.bmiHeader.bitCount != 24
				&& (image.bmiHeader.clrUsed < 0 || image.bmiHeader.clrUsed > (1 << image.bmiHeader.bitCount)))
			throw new IOException("Unexpected format");
		image.colors = (1 << image.bmiHeader.bitCount);
	}

	private int readHeader(InputStream is) throws IOException {
		if (readInt16(is) != 0)
			throw new IOException("Unexpected format");
		if (readInt16(is) != 1)
			throw new IOException("Unexpected format");
		return readInt16(is);
	}

	private int readInt16(InputStream is) throws IOException {
		int ret = read(is);
		ret |= read(is) << 8;
		return ret;
	}

	/**
	 * Little-endian: the bytes 0x16 0 0 0 give 22.
	 */
	private int readInt32(InputStream is) throws IOException {
		int ret = read(is);
		ret |= read(is) << 8;
		ret |= read(is) << 16;
		ret |= read(is) << 24;
		return ret;
	}

	private void readIDE(InputStream is, IconDirEntry ide) throws IOException {
		ide.width = (byte) read(is);
		ide.height = (byte) read(is);
		ide.colorCount = (byte) read(is);
		ide.reserved = (byte) read(is);
		ide.planes = (short) readInt16(is);
		ide.bitCount = (short) readInt16(is);
		ide.bytesInRes = readInt32(is);
		ide.imageOffset = readInt32(is);
	}
	
	private void readBMIHeader(InputStream is, BitmapInfo bmi) throws IOException {
		bmi.size = readInt32(is);
		bmi.width = readInt32(is);
		bmi.height = readInt32(is);
		bmi.planes = (short) readInt16(is);
		bmi.bitCount = (short) readInt16(is);
		bmi.compression = readInt32(is);
		bmi.sizeImage = readInt32(is);
		bmi.xPelsPerMeter = readInt32(is);
		bmi.yPelsPerMeter = readInt32(is);
		bmi.clrUsed = readInt32(is);
		bmi.clrImportant = readInt32(is);
	}
	
	/**
	 * One mask bit per pixel, most significant bit first, with rows padded to 32 bits and stored
	 * bottom-up; a 16-pixel row takes 4 bytes with 16 of the bits used. A set bit marks the pixel
	 * as transparent.
	 */
	private void readAndBitmap(InputStream is, byte map[], int w, int h, byte mapAlpha[]) throws IOException {
		int c = 0;
		int bitnum = 0;
		int padw = 32 * ((w + 31) / 32);
		for (int i = h - 1; i >= 0; i--) {
			for (int j = 0; j < padw; j++) {
				// A fresh byte is fetched every 8 bits, and shifting left brings the next bit into
				// the 0x80 position.
				if ((bitnum & 7) == 0) {
					c = read(is); 
					bitnum = 0;
				}
				if (j < w)
					mapAlpha[j + i*w] = (byte) ((c & 0x80) != 0? 1 : 0);
				c <<= 1;
				bitnum++;
			}
		}
	}

	/**
	 * Same bit layout as the mask, but each bit is a palette index 0 or 1; the mask follows
	 * immediately.
	 */
	private void readIcon1(InputStream is, byte map[], int w, int h, byte mapAlpha[]) throws IOException {
		int c = 0;
		int bitnum = 0;
		int padw = 32 * ((w + 31) / 32);
		for (int i = h - 1; i >= 0; i--) {
			for (int j = 0; j < padw; j++) {
				if ((bitnum & 7) == 0) {
					c = read(is); 
					bitnum = 0;
				}
				if (j < w)
					map[j + i*w] = (byte) ((c & 0x80) != 0? 1 : 0);
				c <<= 1;
				bitnum++;
			}
		}
		readAndBitmap(is, map, w, h, mapAlpha);
	}

	private void readIcon4(InputStream is, byte map[], int w, int h, int comp, byte mapAlpha[]) throws IOException {
		int c = 0;
		int nybnum = 0;
		if (comp == BI_RGB) {
			// Rows hold a multiple of 8 pixels, so a 10-pixel row reads 16 nibbles (8 bytes), high
			// nibble first.
			int padw = 8 * ((w + 7)/8);
			for (int i = h - 1; i >= 0; i--) {
				for (int j = 0; j < padw; j++) {
					if ((nybnum & 1) == 0) {
						c = read(is);
						nybnum = 0;
					}
					if (j < w)
						map[j + i*w] = (byte) ((c & 0xf0) >>> 4);
					c <<= 4;
					nybnum++;
				}
			}
			readAndBitmap(is, map, w, h, mapAlpha);
			return;
		}
		throw new IOException("Compression is not supported");
	}
	
	private void readIcon8(InputStream is, byte map[], int w, int h, int comp, byte mapAlpha[]) throws IOException {
		int c = 0;
		if (comp == BI_RGB) {
			// Rows are padded to 4 bytes, so a 10-pixel row reads 12 bytes.
			int padw = 4 * ((w + 3) / 4);
			for (int i = h - 1; i >= 0; i--) {
				for (int j = 0; j < padw; j++) {
					c = read(is);
					if (j < w)
						map[j + i*w] = (byte) c;	// palette index
				}
			}
			readAndBitmap(is, map, w, h, mapAlpha);
			return;
		}
		throw new IOException("Compression is not supported");
	}

	private void readIcon24(InputStream is, byte map[], int w, int h, byte mapAlpha[]) throws IOException {
		int c;
		int r;
		int g;
		int b;
		// Pads each row to 4 bytes: width 5 uses 15 bytes, giving padb 1; width 4 uses 12 bytes,
		// where 4 is masked to 0.
		int padb = 4 - (w*3) % 4;
		padb = padb & 0x03;
		for (int i = h - 1; i >= 0; i--) {
			for (int j = 0; j < w; j++) {
				b = read(is);
				g = read(is);
				r = read(is);
				c = j + i*w;
				// File order is blue, green, red; stored as red, green, blue for the packing in
				// the constructor.
				map[c*3] = (byte) r;
				map[c*3+1] = (byte) g;
				map[c*3+2] = (byte) b;
			}
			for (int j = 0; j < padb; j++)	// ingest padding bytes
				read(is);
		}
		readAndBitmap(is, map, w, h, mapAlpha);
	}

}
