package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;

/**
 * A layer that draws an image at the origin, at its own size or stretched to a set size.
 */
public class ImageLayer implements Layer, Cloneable
{
	private Image image;
	private int width;
	private int height;

	/**
	 * @param image the image to draw; it is loaded fully first so that its size is known
	 */
	public ImageLayer(Image image)
	{
		if(image == null)
		{
			throw new NullPointerException("image is null");
		}
		// ImageIcon waits until the image is loaded, so the width and height below are known.
		this.image = new ImageIcon(image).getImage();
		this.width = Math.max(0, this.image.getWidth(null));
		this.height = Math.max(0, this.image.getHeight(null));
	}

	/**
	 * Sets the size the image is stretched to.
	 */
	public void setSize(int width, int height)
	{
		if(width < 0 || height < 0)
		{
			throw new IllegalArgumentException("negative size: " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
	}

	public Rectangle2D getLayerBounds()
	{
		return new Rectangle2D.Float(0, 0, width, height);
	}

	public void render(Graphics2D g)
	{
		if(width == 0 || height == 0)
		{
			return;
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, width, height, null);
	}

	@Override
	public Object clone()
	{
		try
		{
			// Shallow copy: the clone shares the image, which is never changed here.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}
}
