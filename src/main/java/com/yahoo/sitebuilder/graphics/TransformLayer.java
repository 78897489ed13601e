package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class TransformLayer extends CompoundLayer
{
	private AffineTransform transform;

	public TransformLayer(AffineTransform transform)
	{
		if(transform == null)
		{
			throw new NullPointerException("transform is null");
		}
		this.transform = transform;
	}

	/**
	 * gets the value for transform
	 */
	public AffineTransform getTransform()
	{
		return transform;
	}

	/**
	 * sets the value for transform
	 */
	public void setTransform(AffineTransform transform)
	{
		this.transform = transform;
	}

	public void renderLayer(int i, Graphics2D g)
	{
		// Composes with g's existing transform; each child gets its own copy of g,
		// so this does not leak between children.
		g.transform(transform);
		super.renderLayer(i, g);
	}

	public Rectangle2D getLayerBounds()
	{
		// When rotated or sheared, the transformed union widens to an axis-aligned box.
		return transform.createTransformedShape(super.getLayerBounds()).getBounds2D();
	}
}
