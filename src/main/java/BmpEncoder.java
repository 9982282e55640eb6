import javax.microedition.lcdui.Image;

/**
 * Minimal 8-bit BMP writer.
 */
public abstract class BmpEncoder {
	/**
	 * Encodes a packaged image resource into an 8-bit BMP byte array.
	 *
	 * @param imagePath Resource path.
	 * @param background Preferred palette color.
	 * @return BMP bytes, or null when encoding fails.
	 */
	public static final byte[] encodeImage(String imagePath, int background) {
		try {
			Image source;
			int[] rgb = new int[(source = TextResources.loadImage(imagePath)).getWidth() * source.getHeight()];
			source.getRGB(rgb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
			return toBmp(rgb, source.getWidth(), source.getHeight(), background);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Converts ARGB pixels to an 8-bit BMP byte array.
	 *
	 * @param argbPixels Source pixels.
	 * @param width Image width.
	 * @param height Image height.
	 * @param background Preferred palette color.
	 * @return BMP bytes.
	 */
	public static final byte[] toBmp(int[] argbPixels, int width, int height, int background) {
		byte[] file = createBmpHeader(width, height, background);
		// BMP rows are stored bottom-up, so the first source row goes last, and each row is padded
		// to a multiple of 4 bytes. The 1078 bytes are a 54-byte header plus 256 palette entries of
		// 4 bytes. For example, width 10 (rows of 12 bytes) and height 3 puts the first row at 1102.
		int rowSize = (width + 3) & ~3;
		int index = 1078 + (rowSize * (height - 1));
		int source = 0;
		// This starts as the background with index 0, matching the single palette entry written by
		// the header.
		int lastColor = background;
		byte lastPaletteIndex = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Runs of the same color reuse the last index and skip the palette search.
				if (argbPixels[source] == lastColor) {
					file[index + x] = lastPaletteIndex;
				} else {
					lastColor = argbPixels[source];
					lastPaletteIndex = findPaletteIndex(file, lastColor);
					file[index + x] = lastPaletteIndex;
				}
				++source;
			}
			source = width * (y + 1);
			index -= rowSize;
		}
		return file;
	}

	/**
	 * Finds or appends a palette entry for an opaque RGB color.
	 *
	 * @param file BMP bytes being edited.
	 * @param argb Color to find in the table.
	 * @return Palette index.
	 */
	private static byte findPaletteIndex(byte[] file, int argb) {
		int paletteIndex = -1;
		int entryCount = readInt32(file, 46);
		int offset = 54;
		// Alpha is dropped, so colors differing only in alpha share one entry.
		byte red = (byte)(argb >> 16 & 255);
		byte green = (byte)(argb >> 8 & 255);
		byte blue = (byte)(argb & 255);
		for (int i = 0; i < entryCount; i++) {
			// Palette entries are stored as blue, green, red, then an unused byte.
			if (blue == file[offset] && green == file[offset + 1] && red == file[offset + 2]) {
				paletteIndex = i;
				// Setting i to the count ends the loop at the first match.
				i = entryCount;
			}
			offset += 4;
		}
		if (paletteIndex < 0) {
			// Once 256 entries exist, every new color overwrites entry 255 and the count stays at
			// 256.
			if (entryCount == 256) {
				--entryCount;
			}
			offset = 54 + (entryCount * 4);
			file[offset] = blue;
			file[offset + 1] = green;
			file[offset + 2] = red;
			// The count is kept at both offset 46 and offset 50.
			writeInt32(file, entryCount + 1, 46);
			writeInt32(file, entryCount + 1, 50);
			paletteIndex = entryCount;
		}
		return (byte)paletteIndex;
	}

	/**
	 * Builds the fixed BMP header fields used by this 8-bit format.
	 *
	 * @param width Image width.
	 * @param height Image height.
	 * @param background Initial palette color.
	 * @return Header-filled BMP bytes.
	 */
	private static byte[] createBmpHeader(int width, int height, int background) {
		// The file holds one byte per pixel after the header and palette, with each row padded to a
		// multiple of 4 bytes.
		int imageSize = ((width + 3) & ~3) * height;
		byte[] file = new byte[1078 + imageSize];
		writeInt16(file, (short)19778, 0);
		writeInt32(file, 1078 + imageSize, 2);
		writeInt32(file, 1078, 10);
		writeInt32(file, 40, 14);
		writeInt32(file, width, 18);
		writeInt32(file, height, 22);
		writeInt16(file, (short)1, 26);
		writeInt16(file, (short)8, 28);
		writeInt32(file, imageSize, 34);
		writeInt32(file, 2834, 38);
		writeInt32(file, 2834, 42);
		writeInt32(file, 1, 46);
		writeInt32(file, 1, 50);
		// The background becomes palette entry 0 in blue, green, red byte order.
		writeInt32(file, background, 54);
		return file;
	}

	/**
	 * Writes one little-endian 32-bit value into a BMP byte array.
	 *
	 * @param buffer Destination bytes.
	 * @param value Integer value.
	 * @param offset Byte offset.
	 */
	private static void writeInt32(byte[] buffer, int value, int offset) {
		// Each shift pair isolates one byte, with the lowest byte first.
		buffer[offset] = (byte)(value << 24 >>> 24);
		buffer[offset + 1] = (byte)(value << 16 >>> 24);
		buffer[offset + 2] = (byte)(value << 8 >>> 24);
		buffer[offset + 3] = (byte)(value >>> 24);
	}

	/**
	 * Writes one little-endian 16-bit value into a BMP byte array.
	 *
	 * @param buffer Destination bytes.
	 * @param value Integer value.
	 * @param offset Byte offset.
	 */
	private static void writeInt16(byte[] buffer, short value, int offset) {
		buffer[offset] = (byte)(value & 255);
		buffer[offset + 1] = (byte)(value >> 8 & 255);
	}

	/**
	 * Reads one little-endian 32-bit value from a byte buffer.
	 *
	 * @param buffer Source bytes.
	 * @param offset Byte offset.
	 * @return Integer value.
	 */
	public static final int readInt32(byte[] buffer, int offset) {
		int a = 0;
		int value;
		// Java bytes are signed, so the shifts strip sign extension. For example, byte -1 at
		// offset 1 adds 0xFF00.
		if ((value = buffer[offset]) < 0) {
			value = value << 24 >>> 24;
		}
		if ((a = buffer[offset + 1]) < 0) {
			value |= a << 24 >>> 16;
		} else {
			value |= a << 8;
		}
		if ((a = buffer[offset + 2]) < 0) {
			value |= a << 24 >>> 8;
		} else {
			value |= a << 16;
		}
		// The top byte needs no masking, because its sign lands in bit 31.
		value |= buffer[offset + 3] << 24;
		return value;
	}
}
