/*
 * Reads the whole GIF into a byte buffer and walks its blocks in file order with one shared read
 * position. A graphic control block sets the delay, disposal and transparency for the next image
 * only. Each image is LZW-decoded by decodeLzw, painted by drawImage onto a canvas the size of the
 * logical screen, and copied into a frame. The canvas carries over between images, so each frame
 * also shows the earlier images as their disposal left them. Decoding stops at the trailer, at an
 * unknown block or at the end of the data, and the frames made so far are kept.
 */
package com.norvaro.pica.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * An AnimationDrawable built from an animated GIF file: every image of the GIF is composed onto
 * the logical screen (colour tables, transparency, disposal) and added as a frame with its delay.
 */
public class GifAnimationDrawable extends AnimationDrawable {

	private static final int DEFAULT_DELAY_MS = 100;

	/**
	 * Every read helper advances mPos through this buffer. Reading past the end throws
	 * ArrayIndexOutOfBoundsException, which the constructor treats as a truncated file.
	 */
	private byte[] mData;
	private int mPos;

	public GifAnimationDrawable(File file) throws IOException {
		mData = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(mData);
		} finally {
			in.close();
		}
		try {
			decode();
		} catch (ArrayIndexOutOfBoundsException e) {
			// truncated file: keep the frames decoded so far
		}
		mData = null;
		if (getNumberOfFrames() == 0)
			throw new IOException("GIF has no images");
		selectDrawable(0);
	}

	private int readByte() {
		return mData[mPos++] & 0xff;
	}

	private int readShort() {
		// Little-endian, as GIF stores all 16-bit values: the bytes 0x40, 0x01 give 320.
		return readByte() | (readByte() << 8);
	}

	private int[] readColorTable(int size) {
		int[] table = new int[size];
		for (int i = 0; i < size; i++)
			table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
		return table;
	}

	/** Reads data sub-blocks up to the terminator; returns their bytes when keep is set. */
	private byte[] readSubBlocks(boolean keep) {
		ByteArrayOutputStream out = keep ? new ByteArrayOutputStream() : null;
		int size;
		while ((size = readByte()) != 0) {
			// Copies only what is left in the buffer, so a sub-block cut short by the end of the
			// file still keeps its bytes; the next readByte then runs off the end.
			if (keep)
				out.write(mData, mPos, Math.min(size, mData.length - mPos));
			mPos += size;
		}
		return keep ? out.toByteArray() : null;
	}

	private void decode() throws IOException {
		if (mData.length < 13 || mData[0] != 'G' || mData[1] != 'I' || mData[2] != 'F')
			throw new IOException("not a GIF file");
		mPos = 6;
		int width = readShort();
		int height = readShort();
		int packed = readByte();
		mPos += 2;	// background colour index, pixel aspect ratio
		// The table size is 2 shifted left by the low three bits: 0 gives 2 entries and 7 gives
		// 256.
		int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		if (width <= 0 || height <= 0)
			throw new IOException("bad GIF size");

		int[] canvas = new int[width * height];	// fully transparent to start
		int[] saved = null;
		int delay = 0, disposal = 0, transparent = -1;

		while (mPos < mData.length) {
			int block = readByte();
			if (block == 0x3B) {	// trailer
				break;
			} else if (block == 0x21) {	// extension
				int label = readByte();
				if (label == 0xF9) {	// graphic control
					int size = readByte();
					int end = mPos + size;
					int flags = readByte();
					// The GIF delay is in hundredths of a second, so 5 becomes 50 ms.
					delay = readShort() * 10;
					int index = readByte();
					disposal = (flags >> 2) & 7;
					transparent = (flags & 1) != 0 ? index : -1;
					// Skips the block by its declared size, so extra or missing fields don't shift
					// the reads that follow.
					mPos = end;
					readSubBlocks(false);
				} else {
					readSubBlocks(false);
				}
			} else if (block == 0x2C) {	// image
				int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
				int flags = readByte();
				int[] table = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : globalTable;
				boolean interlaced = (flags & 0x40) != 0;
				int minCodeSize = readByte();
				byte[] pixels = decodeLzw(readSubBlocks(true), minCodeSize, iw * ih);
				if (table == null)
					throw new IOException("GIF image without colour table");

				if (disposal == 3)
					saved = canvas.clone();
				drawImage(canvas, width, height, pixels, table, transparent, ix, iy, iw, ih, interlaced);

				// createBitmap copies the canvas pixels, so drawing later images into the canvas
				// leaves this frame unchanged.
				Bitmap bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
				bitmap.setDensity(Bitmap.DENSITY_NONE);	// intrinsic size = GIF pixels
				// A delay of 10 ms or less, including no control block at all, becomes
				// DEFAULT_DELAY_MS; 20 ms and longer are kept.
				addFrame(new BitmapDrawable(Resources.getSystem(), bitmap), delay > 10 ? delay : DEFAULT_DELAY_MS);

				// prepare the canvas for the next image
				if (disposal == 2) {
					for (int y = Math.max(0, iy); y < Math.min(height, iy + ih); y++)
						for (int x = Math.max(0, ix); x < Math.min(width, ix + iw); x++)
							canvas[y * width + x] = 0;
				} else if (disposal == 3 && saved != null) {
					// Disposal 3 undoes this image by switching to the copy taken before it was
					// drawn.
					canvas = saved;
				}
				// The control values apply to one image only; the next image uses these defaults
				// unless a new control block comes first.
				delay = 0;
				disposal = 0;
				transparent = -1;
			} else {
				break;	// unknown block: keep what was decoded
			}
		}
	}

	private static void drawImage(int[] canvas, int width, int height, byte[] pixels, int[] table,
			int transparent, int ix, int iy, int iw, int ih, boolean interlaced) {
		// Interlaced rows are stored in four passes: every 8th row from 0, every 8th from 4, every
		// 4th from 2, then every 2nd from 1. Here i counts stored rows and row is the screen row.
		int pass = 0, step = interlaced ? 8 : 1, row = 0;
		for (int i = 0; i < ih; i++) {
			int y = iy + row;
			if (y >= 0 && y < height) {
				for (int j = 0; j < iw; j++) {
					int x = ix + j;
					int index = pixels[i * iw + j] & 0xff;
					if (x >= 0 && x < width && index != transparent && index < table.length)
						canvas[y * width + x] = table[index];
				}
			}
			row += step;
			if (interlaced) {
				// This is a loop so that a pass whose first row is already at or past ih is
				// skipped. With ih 10 the rows come in the order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
				while (row >= ih && pass < 3) {
					pass++;
					row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
					step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
				}
			}
		}
	}

	/** Decodes GIF LZW data into npix colour indexes; missing pixels stay 0. */
	private static byte[] decodeLzw(byte[] data, int minCodeSize, int npix) {
		byte[] out = new byte[npix];
		if (minCodeSize < 1 || minCodeSize > 11)
			return out;
		// For minCodeSize 8, clear is 256, end is 257 and the first free code is 258.
		int clear = 1 << minCodeSize, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;

		int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1, next = clear + 2;
		int old = -1, first = 0, bits = 0, datum = 0, in = 0, op = 0;
		while (op < npix) {
			while (bits < codeSize) {
				if (in >= data.length)
					return out;
				datum |= (data[in++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & codeMask;
			datum >>>= codeSize;
			bits -= codeSize;

			if (code == clear) {
				codeSize = minCodeSize + 1;
				codeMask = (1 << codeSize) - 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end || code > next)
				break;
			// The first code after a clear must be a literal; it is output without adding a
			// dictionary entry.
			if (old == -1) {
				if (code >= clear)
					break;
				out[op++] = suffix[code];
				old = first = code;
				continue;
			}
			int current = code, sp = 0;
			if (code == next) {	// the code being defined: old's string plus its first byte
				stack[sp++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[sp++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[sp++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				// Widens codes once next outgrows the mask. With minCodeSize 2, codes start at 3
				// bits with mask 7; when next reaches 8 they grow to 4 bits with mask 15. They
				// never grow past 12 bits.
				if ((next & codeMask) == 0 && next < 4096) {
					codeSize++;
					codeMask += next;
				}
			}
			old = current;
			// Pops the stack in reverse, so the string comes out in order; any part that would run
			// past npix is cut off.
			while (sp > 0 && op < npix)
				out[op++] = stack[--sp];
		}
		return out;
	}
}
