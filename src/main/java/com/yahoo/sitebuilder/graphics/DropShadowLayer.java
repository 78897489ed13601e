/*
 * Draws a blurred, tinted and offset copy of a wrapped layer's silhouette. Render paints the layer
 * into a padded ARGB buffer at the set opacity. It then replaces every pixel's color with the
 * shadow color while keeping its alpha, blurs the buffer with the Gaussian kernel built in
 * setBlurSize, and draws the result shifted by the offsets. The bounds are the wrapped layer's
 * bounds moved by the offsets, without the extra spread added by the blur.
 */
package com.yahoo.sitebuilder.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;

public class DropShadowLayer implements Layer, Cloneable
{
	private Layer layer;
	private Color shadowColor;
	private int blurSize;
	private float xOffset;
	private float yOffset;
	private float opacity;
	private ConvolveOp blur;

	public DropShadowLayer(Layer layer)
	{
		this.layer = layer;
		setShadowColor(Color.BLACK);
		setXOffset(2);
		setYOffset(2);
		setBlurSize(5);
		setOpacity(0.4f);
	}

	public float getXOffset()
	{
		return xOffset;
	}

	public void setXOffset(float xOffset)
	{
		this.xOffset = xOffset;
	}

	public float getYOffset()
	{
		return yOffset;
	}

	public void setYOffset(float yOffset)
	{
		this.yOffset = yOffset;
	}

	public int getBlurSize()
	{
		return blurSize;
	}

	public void setBlurSize(int blurSize)
	{
		// Only odd sizes from 1 through 11 pass, so the kernel always has a center cell.
		if(blurSize % 2 != 1 || blurSize < 1 || blurSize > 11)
		{
			throw new IllegalArgumentException("blur size must be 1, 3, 5, 7, 9, or 11");
		}

		this.blurSize = blurSize;
		float[] gaussian = new float[blurSize * blurSize];
		if(blurSize == 0)
		{
			gaussian[0] = 1.0f;
		}
		else
		{
			int blurRadius = blurSize / 2;
			
			// Sigma grows with the radius; for size 5 the radius is 2, which gives a sigma of 1.3.
			float sigma = 0.5f + (blurRadius * 0.4f);
			float sum = 0;
			for(int x = -blurRadius; x <= blurRadius; x++)
			{
				for(int y = -blurRadius; y <= blurRadius; y++)
				{
					gaussian[(x + blurRadius) * blurSize + (y + blurRadius)] = (float)(1 / (2 * Math.PI * sigma * sigma) * Math.pow(Math.E, -(x * x + y * y) / (2 * sigma * sigma)));
					sum += gaussian[(x + blurRadius) * blurSize + (y + blurRadius)];
				}
			}
			for(int i = 0; i < gaussian.length; i++)
			{
				// Dividing by the sum makes the weights add up to 1, so the blur keeps the overall
				// alpha.
				gaussian[i] /= sum;
			}
		}
		blur = new ConvolveOp(new Kernel(blurSize, blurSize, gaussian));
	}

	public Color getShadowColor()
	{
		return shadowColor;
	}

	public void setShadowColor(Color shadowColor)
	{
		this.shadowColor = shadowColor;
	}

	public float getOpacity()
	{
		return opacity;
	}

	public void setOpacity(float opacity)
	{
		this.opacity = opacity;
	}

	public Rectangle2D getLayerBounds()
	{
		Rectangle2D bounds = layer.getLayerBounds();
		return new Rectangle2D.Float((float)bounds.getX() + xOffset, (float)bounds.getY() + yOffset, (float)bounds.getWidth(), (float)bounds.getHeight());
	}

	public void render(Graphics2D g)
	{
		// The buffer is padded by blurSize pixels on each side, which is more than the kernel
		// radius, so the blur has room to spread past the layer's edge.
		int fudge = blurSize;

		Rectangle bounds = layer.getLayerBounds().getBounds();
		int width = bounds.width + fudge * 2;
		int height = bounds.height + fudge * 2;
		BufferedImage buffer = new BufferedImage(width,
				height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D bufferGraphics = buffer.createGraphics();
		bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
		// Example: bounds.x 10 and fudge 5 put the layer at buffer x 5; with xOffset 2 the buffer is
		// drawn at x 7, so the shadow lands at 12.
		bufferGraphics.translate(-bounds.x + fudge, -bounds.y + fudge);
		layer.render(bufferGraphics);
		bufferGraphics.dispose();

		// Only bands 0 to 2 are overwritten; band 3 holds the alpha left by the render and keeps
		// the layer's shape.
		WritableRaster raster = buffer.getRaster();
		for(int x = 0; x < width; x++)
		{
			for(int y = 0; y < height; y++)
			{
				raster.setSample(x, y, 0, shadowColor.getRed());
				raster.setSample(x, y, 1, shadowColor.getGreen());
				raster.setSample(x, y, 2, shadowColor.getBlue());
			}
		}

		buffer = blur.filter(buffer, null);
		// Subtracting fudge undoes the padding, and the offsets shift the shadow away from the
		// layer.
		g.drawImage(buffer, AffineTransform.getTranslateInstance(bounds.x - fudge + xOffset, bounds.y - fudge + yOffset), null);
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}
}
