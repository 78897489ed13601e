package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A layer that fills one shape with one paint, antialiased unless turned off.
 */
public class SimpleShapeLayer implements Layer, Cloneable
{
	private Shape shape;
	private Paint paint;
	private boolean antialiased = true;

	/**
	 * @param shape the shape to fill
	 * @param paint the colour, gradient or texture to fill it with
	 */
	public SimpleShapeLayer(Shape shape, Paint paint)
	{
		this.shape = shape;
		this.paint = paint;
	}

	/**
	 * gets the value for antialiased
	 */
	public boolean isAntialiased()
	{
		return antialiased;
	}

	/**
	 * sets the value for antialiased
	 */
	public void setAntialiased(boolean antialiased)
	{
		this.antialiased = antialiased;
	}

	/**
	 * sets the value for shape
	 */
	public void setShape(Shape shape)
	{
		this.shape = shape;
	}

	public Rectangle2D getLayerBounds()
	{
		return shape.getBounds2D();
	}

	public void render(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiased
				? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setPaint(paint);
		g.fill(shape);
	}

	@Override
	public Object clone()
	{
		try
		{
			// Shallow copy: the clone shares the shape and the paint. Setters replace them
			// rather than change them, so the copies stay independent.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}
}
