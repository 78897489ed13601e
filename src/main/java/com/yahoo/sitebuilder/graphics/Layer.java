package com.yahoo.sitebuilder.graphics;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A layer is a drawable object.
 */
public interface Layer extends Cloneable
{
	public Rectangle2D getLayerBounds();
	public void render(Graphics2D g);
	/**
	 * Public here so a layer can be copied through the interface.
	 */
	public Object clone();
}
