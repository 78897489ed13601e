package com.yahoo.sitebuilder.graphics;

import com.yahoo.sitebuilder.Util;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * This class provides the methods to capture layer rendering to various output
 * formats.
 */
public class Layers
{
	/**
	 * Prevent instantiation.
	 */
	private Layers()
	{
	}

	/**
	 * Renders a layer to an image.
	 * @param layer layer to render
	 * @return image containing the layer
	 */
	public static BufferedImage renderBufferedImage(Layer layer)
	{
		Rectangle2D bounds = layer.getLayerBounds();
		// The image spans from the origin to the far edge of the bounds, so content keeps its own
		// coordinates and anything left of or above 0 is cut off. Bounds ending at or before 0 on
		// either axis give a zero size, which BufferedImage rejects.
		BufferedImage result = new BufferedImage((int)Math.ceil(bounds.getX() + bounds
				.getWidth()), (int)Math.ceil(bounds.getY() + bounds.getHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		layer.render(g);
		g.dispose();
		return result;
	}

	/**
	 * Renders a layer to a full-color PNG image.
	 * @param layer layer to render
	 * @param png file to save to
	 * @exception IOException if an I/O error occurs
	 */
	public static void renderPNG(Layer layer, File png) throws IOException
	{
		BufferedImage image = renderBufferedImage(layer);
		Util.writeImage(image, "png", png);
	}

	/**
	 * Renders a layer to an 8-bit PNG image.
	 * @param layer layer to render
	 * @param png file to save to
	 * @exception IOException if an I/O error occurs
	 */
	public static void render8BitPNG(Layer layer, File png) throws IOException
	{
		BufferedImage image = renderBufferedImage(layer);
		// Maps every pixel onto a palette of at most 256 colors built from this same image.
		image = ImageDitherer.dither(image, MedianCut.createColorPalette(image, 256),
				2);
		Util.writeImage(image, "png", png);
	}

	/**
	 * Renders a layer to an 8-bit PNG image.
	 * @param layer layer to render
	 * @param png stream to save to
	 * @exception IOException if an I/O error occurs
	 */
	public static void render8BitPNG(Layer layer, ImageOutputStream png) throws IOException
	{
		BufferedImage image = renderBufferedImage(layer);
		image = ImageDitherer.dither(image, MedianCut.createColorPalette(image, 256),
				2);
		Util.writeImage(image, "png", png);
	}
}
