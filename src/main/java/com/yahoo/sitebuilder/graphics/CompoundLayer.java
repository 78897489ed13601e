/*
 * Treats a list of child layers as one layer: bounds are the union of the children's bounds, and
 * children render in list order on separate graphics copies.
 */
package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A compound layer is a collection of sublayers.
 */
public class CompoundLayer extends ArrayList<Layer> implements Layer
{
	public CompoundLayer()
	{
	}

	public Rectangle2D getLayerBounds()
	{
		if(size() > 0)
		{
			Rectangle2D result = get(0).getLayerBounds();
			for(int i = 1; i < size(); i++)
			{
				result = result.createUnion(get(i).getLayerBounds());
			}
			return result;
		}
		else
		{
			// An empty compound reports a zero-size rectangle at the origin.
			return new Rectangle(0, 0, 0, 0);
		}
	}

	protected void renderLayer(int i, Graphics2D g)
	{
		get(i).render(g);
	}

	public void render(Graphics2D g)
	{
		for(int i = 0; i < size(); i++)
		{
			Graphics2D childGraphics = (Graphics2D)g.create();
			renderLayer(i, childGraphics);
			childGraphics.dispose();
		}
	}
}
