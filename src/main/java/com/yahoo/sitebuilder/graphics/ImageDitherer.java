package com.yahoo.sitebuilder.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reduces a full-colour image to an indexed image on a given palette, spreading the rounding
 * error of each pixel over its neighbours (Floyd-Steinberg error diffusion) so that gradients
 * and antialiased edges keep their look.
 */
public class ImageDitherer
{
	/**
	 * Pixels with an alpha below this become the transparent colour.
	 */
	private static final int ALPHA_THRESHOLD = 128;

	/**
	 * Prevent instantiation.
	 */
	private ImageDitherer()
	{
	}

	/**
	 * Maps every pixel of the image onto the palette.
	 * <p>
	 * The palette entry at <tt>transparentIndex</tt> is kept for transparent pixels: it is the
	 * transparent colour of the result, pixels whose alpha is below one half take it, and no
	 * other pixel does. A palette from {@link MedianCut#createColorPalette} reserves index 2 for
	 * this. A negative index gives an opaque result in which alpha is ignored.
	 *
	 * @param image the image to reduce
	 * @param palette the colours to use, at most 256
	 * @param transparentIndex the palette index of the transparent colour, or -1 for none
	 * @return an indexed image of the same size with the palette as its colour model
	 */
	public static BufferedImage dither(BufferedImage image, Color[] palette, int transparentIndex)
	{
		if(palette.length == 0 || palette.length > 256)
		{
			throw new IllegalArgumentException("palette must hold 1 to 256 colors: " + palette.length);
		}
		if(transparentIndex >= palette.length)
		{
			throw new IllegalArgumentException("transparent index " + transparentIndex
					+ " is outside the palette of " + palette.length + " colors");
		}
		if(transparentIndex >= 0 && palette.length == 1)
		{
			throw new IllegalArgumentException("palette holds only the transparent color");
		}

		int size = palette.length;
		byte[] reds = new byte[size];
		byte[] greens = new byte[size];
		byte[] blues = new byte[size];
		for(int i = 0; i < size; i++)
		{
			reds[i] = (byte)palette[i].getRed();
			greens[i] = (byte)palette[i].getGreen();
			blues[i] = (byte)palette[i].getBlue();
		}
		IndexColorModel model = transparentIndex >= 0
				? new IndexColorModel(8, size, reds, greens, blues, transparentIndex)
				: new IndexColorModel(8, size, reds, greens, blues);

		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		WritableRaster raster = result.getRaster();

		// Error still to be added to the pixels of the current and the next row, per channel.
		// The arrays are two wider than the image, so the neighbours of the edge pixels exist.
		int[][] thisRow = new int[3][width + 2];
		int[][] nextRow = new int[3][width + 2];
		Map<Integer, Integer> nearest = new HashMap<Integer, Integer>();
		boolean transparency = transparentIndex >= 0;

		for(int y = 0; y < height; y++)
		{
			for(int x = 0; x < width; x++)
			{
				int argb = image.getRGB(x, y);
				if(transparency && (argb >>> 24) < ALPHA_THRESHOLD)
				{
					// A transparent pixel takes no error and passes none on.
					raster.setSample(x, y, 0, transparentIndex);
					continue;
				}
				int r = clamp(((argb >> 16) & 0xff) + thisRow[0][x + 1] / 16);
				int g = clamp(((argb >> 8) & 0xff) + thisRow[1][x + 1] / 16);
				int b = clamp((argb & 0xff) + thisRow[2][x + 1] / 16);

				int index = findNearest(palette, transparentIndex, r, g, b, nearest);
				raster.setSample(x, y, 0, index);

				// The error is kept in sixteenths: 7 to the right, 3 below left, 5 below and 1
				// below right.
				spread(thisRow[0], nextRow[0], x + 1, r - palette[index].getRed());
				spread(thisRow[1], nextRow[1], x + 1, g - palette[index].getGreen());
				spread(thisRow[2], nextRow[2], x + 1, b - palette[index].getBlue());
			}
			int[][] done = thisRow;
			thisRow = nextRow;
			nextRow = done;
			for(int c = 0; c < 3; c++)
			{
				Arrays.fill(nextRow[c], 0);
			}
		}
		return result;
	}

	private static void spread(int[] thisRow, int[] nextRow, int i, int error)
	{
		thisRow[i + 1] += error * 7;
		nextRow[i - 1] += error * 3;
		nextRow[i] += error * 5;
		nextRow[i + 1] += error;
	}

	private static int clamp(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	/**
	 * Returns the index of the palette colour closest to the given one, skipping the
	 * transparent entry. Answers are remembered, since dithered images repeat colours often.
	 */
	private static int findNearest(Color[] palette, int transparentIndex, int r, int g, int b,
			Map<Integer, Integer> nearest)
	{
		Integer key = Integer.valueOf((r << 16) | (g << 8) | b);
		Integer known = nearest.get(key);
		if(known != null)
		{
			return known.intValue();
		}
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		for(int i = 0; i < palette.length; i++)
		{
			if(i == transparentIndex)
			{
				continue;
			}
			int dr = r - palette[i].getRed();
			int dg = g - palette[i].getGreen();
			int db = b - palette[i].getBlue();
			// Green counts most and blue least, as for the eye.
			int distance = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
			if(distance < bestDistance)
			{
				best = i;
				bestDistance = distance;
			}
		}
		nearest.put(key, Integer.valueOf(best));
		return best;
	}
}
