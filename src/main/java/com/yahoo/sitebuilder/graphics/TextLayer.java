package com.yahoo.sitebuilder.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Renders a line of text.
 * @see GlyphVector.getOutline
 */
public class TextLayer extends SimpleShapeLayer
{
	private String text;
	private Font font;
	private float x, y;

	public TextLayer(String text)
	{
		this(text, new Font("Serif", Font.PLAIN, 12));
	}

	public TextLayer(String text, Font font)
	{
		this(text, font, Color.BLACK);
	}

	public TextLayer(String text, Font font, Paint paint)
	{
		this(text, font, paint, 0, 20);
	}

	public TextLayer(String text, Font font, Paint paint, float x, float y)
	{
		// The empty rectangle is a placeholder that updateShape replaces once the fields are set.
		super(new Rectangle(0, 0, 0, 0), paint);
		this.text = text;
		this.font = font;
		this.x = x;
		this.y = y;
		updateShape();
	}

	private Shape getTextShape()
	{
		// Fractional metrics are on here, as render also turns them on.
		return getTextShape(new FontRenderContext(new AffineTransform(), isAntialiased(), true));
	}

	private Shape getTextShape(FontRenderContext context)
	{
		// x and y place the start of the baseline; the default y of 20 leaves room above it for
		// 12-point glyphs.
		return font.createGlyphVector(context, text).getOutline(x, y);
	}

	/**
	 * sets the value for shape
	 */
	private void updateShape()
	{
		// Calls the superclass directly because this class's setShape always throws.
		super.setShape(getTextShape());
	}

	/**
	 * sets the value for antialiased
	 */
	public void setAntialiased(boolean antialiased)
	{
		super.setAntialiased(antialiased);
		// Text, location and antialiasing all change the outline, so each setter rebuilds it.
		updateShape();
	}

	/**
	 * this operation is not supported on texts
	 */
	public void setShape(Shape shape)
	{
		// The shape is always derived from the text, font and location.
		throw new UnsupportedOperationException();
	}

	/**
	 * gets the value for text
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * sets the value for text
	 */
	public void setText(String text)
	{
		this.text = text;
		updateShape();
	}

	/**
	 * gets the value for location
	 */
	public Point2D getLocation()
	{
		return new Point2D.Float(x, y);
	}

	/**
	 * sets the value for location
	 */
	public void setLocation(Point2D location)
	{
		setLocation((float)location.getX(), (float)location.getY());
	}

	/**
	 * sets the value for location
	 */
	public void setLocation(float x, float y)
	{
		this.x = x;
		this.y = y;
		updateShape();
	}

	public void render(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		super.render(g);
	}
}
