package com.yahoo.sitebuilder.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Generates a color palette from a 24-bit color image.
 */
public class MedianCut
{
	//number of most significant bits of each color component used in the histogram
	private static final int HISTOGRAM_BITS = 5;

	//number of colors in a band
	private static final int COLORS_PER_BAND = (int)Math.pow(2, HISTOGRAM_BITS);

	//bitwise AND operation to get the HISTOGRAM_BITS
	private static final int HISTOGRAM_BITS_MASK = COLORS_PER_BAND - 1;

	private static final int RED_AXIS = 0;
	private static final int GREEN_AXIS = 1;
	private static final int BLUE_AXIS = 2;

	/**
	 * A subspace within the color cube.
	 */
	private static class ColorCube
	{
		/**
		 * A colorCount of -1 means not yet counted; the first getColorCount call caches it.
		 * Shrinking never changes it because only empty cells are dropped.
		 */
		int rMin, gMin, bMin, rMax, gMax, bMax, colorCount = -1;

		public ColorCube(int rMin, int gMin, int bMin, int rMax, int gMax, int bMax)
		{
			this.rMin = rMin;
			this.gMin = gMin;
			this.bMin = bMin;
			this.rMax = rMax;
			this.gMax = gMax;
			this.bMax = bMax;
		}

		/**
		 * Resets min and max values to the smallest cube containing the
		 * nonzero colors of the histogram.
		 * @param histogram color histogram
		 */
		public void shrink(int[][][] histogram)
		{
			// Min starts above and max below every band index; if the cube holds no colors they
			// stay inverted at 32 and 0.
			int newrMin = COLORS_PER_BAND, newgMin = COLORS_PER_BAND, newbMin = COLORS_PER_BAND;
			int newrMax = 0, newgMax = 0, newbMax = 0;
			for(int r = rMin; r <= rMax; r++)
			{
				for(int g = gMin; g <= gMax; g++)
				{
					for(int b = bMin; b <= bMax; b++)
					{
						int count = histogram[r][g][b];
						if(count > 0)
						{
							newrMin = Math.min(newrMin, r);
							newgMin = Math.min(newgMin, g);
							newbMin = Math.min(newbMin, b);

							newrMax = Math.max(newrMax, r);
							newgMax = Math.max(newgMax, g);
							newbMax = Math.max(newbMax, b);
						}
					}
				}
			}
			rMin = newrMin;
			gMin = newgMin;
			bMin = newbMin;
			rMax = newrMax;
			gMax = newgMax;
			bMax = newbMax;
		}

		/**
		 * Gets the longest axis of this compound cube.
		 */
		public int getLongestAxis()
		{
			int r = rMax - rMin;
			int g = gMax - gMin;
			int b = bMax - bMin;
			// Ties go to the later axis: equal red and green picks green, and equal green and blue
			// picks blue.
			if(r > g && r > b)
			{
				return RED_AXIS;
			}
			else if(g > b)
			{
				return GREEN_AXIS;
			}
			else
			{
				return BLUE_AXIS;
			}
		}

		/**
		 * Counts the number of colors in a plane at the given axis and index.
		 * @param histogram color histogram
		 * @param axis zero-based axis
		 * @param index index on axis
		 */
		public int countColorsInPlane(int[][][] histogram, int axis, int index)
		{
			// Sums pixel counts, not distinct colors, so split balances the halves by pixels.
			int result = 0;
			switch(axis)
			{
				case RED_AXIS:
					for(int g = gMin; g <= gMax; g++)
					{
						for(int b = bMin; b <= bMax; b++)
						{
							result += histogram[index][g][b];
						}
					}
					break;
				case GREEN_AXIS:
					for(int r = rMin; r <= rMax; r++)
					{
						for(int b = bMin; b <= bMax; b++)
						{
							result += histogram[r][index][b];
						}
					}
					break;
				case BLUE_AXIS:
					for(int r = rMin; r <= rMax; r++)
					{
						for(int g = gMin; g <= gMax; g++)
						{
							result += histogram[r][g][index];
						}
					}
					break;
				default:
					throw new InternalError();
			}
			return result;
		}

		/**
		 * Calculates the color of the cube by averaging all its colors.
		 * @param histogram color histogram
		 */
		public Color getAverageColor(int[][][] histogram)
		{
			int shift = 3;  //shift to convert from band value to a color component in a Color object
			long totalR = 0, totalG = 0, totalB = 0;
			int totalCount = 0;
			for(int r = rMin; r <= rMax; r++)
			{
				for(int g = gMin; g <= gMax; g++)
				{
					for(int b = bMin; b <= bMax; b++)
					{
						int count = histogram[r][g][b];
						totalR += r * count;
						totalG += g * count;
						totalB += b * count;
						totalCount += count;
					}
				}
			}
			if(totalCount == 0)
			{
				return Color.BLACK;
			}
			else
			{
				// Shifting by 3 maps a 5-bit band to the low end of its 0-255 range, e.g. band 25
				// becomes 200.
				return new Color((int)(totalR / totalCount) << shift,
						(int)(totalG / totalCount) << shift,
						(int)(totalB / totalCount) << shift);
			}
		}

		/**
		 * Determines whether this cube contains no color of the histogram.
		 * @param histogram color histogram
		 * @return true if cube contains no colors
		 */
		public boolean isEmpty(int[][][] histogram)
		{
			return getColorCount(histogram) == 0;
		}

		/**
		 * Gets the number of unique colors in this cube
		 * @param histogram color histogram
		 * @return number of colors in histogram
		 */
		public int getColorCount(int[][][] histogram)
		{
			if(colorCount == -1)
			{
				colorCount = 0;
				for(int r = rMin; r <= rMax; r++)
				{
					for(int g = gMin; g <= gMax; g++)
					{
						for(int b = bMin; b <= bMax; b++)
						{
							if(histogram[r][g][b] > 0)
							{
								colorCount++;
							}
						}
					}
				}
			}
			return colorCount;
		}

		/**
		 * Splits this cube into two.
		 * @param axis axis to split on
		 * @param index index on axis to split at
		 * @return two subcubes of this cube
		 */
		public ColorCube[] split(int axis, int index)
		{
			// The plane at index goes to the first cube, so the two halves share no plane.
			switch(axis)
			{
				case RED_AXIS:
					return new ColorCube[]{
						new ColorCube(rMin, gMin, bMin, index, gMax, bMax),
						new ColorCube(index + 1, gMin, bMin, rMax, gMax, bMax)
					};
				case GREEN_AXIS:
					return new ColorCube[]{
						new ColorCube(rMin, gMin, bMin, rMax, index, bMax),
						new ColorCube(rMin, index + 1, bMin, rMax, gMax, bMax)
					};
				case BLUE_AXIS:
					return new ColorCube[]{
						new ColorCube(rMin, gMin, bMin, rMax, gMax, index),
						new ColorCube(rMin, gMin, index + 1, rMax, gMax, bMax)
					};
				default:
					throw new InternalError();
			}
		}

		@Override
		public String toString()
		{
			return "ColorCube[" + rMin + ", " + gMin + ", " + bMin + " : " + rMax + ", " + gMax + ", " + bMax + "]";
		}
	}

	/**
	 * Prevent instantiation.
	 */
	private MedianCut()
	{
	}

	/**
	 * Builds a color histogram from a raster.
	 * @param raster raster to examine
	 * @param model raster color model
	 * @return 3 dimensional histogram array
	 */
	private static int[][][] buildHistogram(Raster raster, ColorModel model)
	{
		Object pixel = null;
		// One cell per 5-bit red, green and blue triple, 32 by 32 by 32, each holding a pixel
		// count.
		int[][][] histogram = new int[COLORS_PER_BAND][COLORS_PER_BAND][COLORS_PER_BAND];
		for(int x = raster.getWidth() - 1; x >= 0; x--)
		{
			for(int y = raster.getHeight() - 1; y >= 0; y--)
			{
				// Passing pixel back in lets getDataElements refill the same array instead of
				// allocating one per pixel.
				pixel = raster.getDataElements(x, y, pixel);
				int rgb = model.getRGB(pixel);
				// Addition binds tighter than >>, so the shifts are 19, 11 and 3, taking the top 5
				// bits of red, green and blue; a red of 200 lands in band 25.
				histogram[rgb >> 8 + 11 & HISTOGRAM_BITS_MASK][rgb >> 8 + 3 & HISTOGRAM_BITS_MASK][rgb >> 3 & HISTOGRAM_BITS_MASK]++;
			}
		}
		return histogram;
	}

	/**
	 * Splits a color cube into two along its longest axis.
	 * @param cube color cube to split
	 * @param histogram color histogram
	 * @return array of two subcubes
	 */
	private static ColorCube[] split(ColorCube cube, int[][][] histogram)
	{
		// Shrinking first makes the search below span only occupied planes.
		cube.shrink(histogram);
		int axis = cube.getLongestAxis();
		int bottomCount = 0, topCount = 0;
		int bottomIndex, topIndex;
		switch(axis)
		{
			case RED_AXIS:
				bottomIndex = cube.rMin;
				topIndex = cube.rMax;
				break;
			case GREEN_AXIS:
				bottomIndex = cube.gMin;
				topIndex = cube.gMax;
				break;
			case BLUE_AXIS:
				bottomIndex = cube.bMin;
				topIndex = cube.bMax;
				break;
			default:
				throw new InternalError();
		}
		// Walks inward from both ends, advancing whichever side holds fewer pixels, until they
		// meet; bottomIndex then marks the last plane of the lower half.
		while(bottomIndex < topIndex)
		{
			if(topCount > bottomCount)
			{
				bottomCount += cube.countColorsInPlane(histogram, axis, ++bottomIndex);
			}
			else
			{
				topCount += cube.countColorsInPlane(histogram, axis, --topIndex);
			}
		}
		return cube.split(axis, bottomIndex);
	}

	/**
	 * Generates the color palette for a raster with the given color model.
	 * @param raster raster containing pixels
	 * @param model color model of the raster
	 * @param maxColors maximum number of colors, must be at least 3
	 * @return array of at most <tt>maxColors</tt> colors
	 */
	public static Color[] createColorPalette(Raster raster, ColorModel model, int maxColors)
	{
		int[][][] histogram = buildHistogram(raster, model);
		List cubes = new ArrayList();
		// Each pass below removes one cube and adds two, so the list grows by one and stops at
		// maxColors - 3 cubes; 256 allows at most 253, leaving room for the three reserved
		// entries.
		cubes.add(new ColorCube(0, 0, 0, COLORS_PER_BAND - 1, COLORS_PER_BAND - 1, COLORS_PER_BAND - 1));
		//reserve three colors
		while(cubes.size() < maxColors - 3)
		{
			int maxColorCount = 0;
			ColorCube maxCube = null;

			//remove empty cubes
			Iterator i = cubes.iterator();
			// Emptiness is rechecked every pass because a split can leave one half without colors.
			while(i.hasNext())
			{
				ColorCube cube = (ColorCube)i.next();
				if(cube.isEmpty(histogram))
				{
					i.remove();
				}
				else
				{
					int colorCount = cube.getColorCount(histogram);
					if(colorCount > maxColorCount)
					{
						maxCube = cube;
						maxColorCount = colorCount;
					}
				}
			}

			//all cubes contain one color?
			if(maxColorCount == 1)
			{
				// When no cube holds more than one distinct color, further splits cannot add
				// palette entries.
				break;
			}

			cubes.remove(maxCube);
			cubes.addAll(Arrays.asList(split(maxCube, histogram)));
		}

		// The palette can be shorter than maxColors when the image has few distinct colors.
		Color[] result = new Color[cubes.size() + 3];

		//set the reserved colors
		result[0] = Color.BLACK;
		result[1] = Color.WHITE;
		result[2] = new Color(0, 0, 0);

		for(int i = 3; i < result.length; i++)
		{
			// Cube colors follow the three reserved entries.
			result[i] = ((ColorCube)cubes.get(i - 3)).getAverageColor(histogram);
		}
		return result;
	}

	/**
	 * Generates the color palette for the image.
	 * @param image image to analyze
	 * @param maxColors maximum number of colors, must be at least 3
	 * @return array of at most <tt>maxColors</tt> colors
	 */
	public static Color[] createColorPalette(BufferedImage image, int maxColors)
	{
		return createColorPalette(image.getRaster(), image.getColorModel(), maxColors);
	}
}
