/*
 * Holds one fixed-size message banner: a rendered image, clickable rectangles mapped to URLs, a
 * priority, an optional expiration and condition codes that gate display. isShowable combines the
 * expiry check with isConditionSatisfied for each condition code. toByteArray uses Java
 * serialization, where the custom writeObject and readObject pair appends the transient image as
 * PNG after the default fields, so both sides must handle the fields and the image in that order.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Preferences;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

public class Message implements Serializable
{
	// static
	public static int WIDTH = 200;
	public static int HEIGHT = 50;
	public static final int CONDITION_NONE = 0;
	public static final int CONDITION_NEVER_PUBLISHED = 3;
	
	// instance
	private transient BufferedImage image;
	private Map<Rectangle, URL> links;
	private int priority;
	private Date expiration;
	private int[] conditions;
	
	public Message(BufferedImage image, Map<Rectangle, URL> links, int priority, Date expiration, int[] conditions)
	{
		this.image = image;
		this.links = links;
		this.priority = priority;
		this.expiration = expiration;
		this.conditions = conditions;
	}
	
	public BufferedImage getImage() { return image; }
	public Map<Rectangle, URL> getLinks() { return links; }
	public int getPriority() { return priority; }
	public Date getExpiration() { return expiration; }
	public boolean isExpired()
	{
		// A null expiration never expires; otherwise the message counts as expired from the exact
		// expiration millisecond onward.
		return expiration != null && System.currentTimeMillis() >= expiration.getTime();
	}
	
	public boolean isShowable()
	{
		if(isExpired())
		{
			return false;
		}
		// conditions must be non-null; an empty array leaves only the expiry check.
		for(int i = 0; i < conditions.length; i++)
		{
			if(!isConditionSatisfied(conditions[i]))
			{
				return false;
			}
		}
		return true;
	}
	
	public static boolean isConditionSatisfied(int condition)
	{
		switch(condition)
		{
		case CONDITION_NONE:
			return true;
		case CONDITION_NEVER_PUBLISHED:
			// Satisfied only while the stored last-publish time is still 0.
			return Preferences.getLong(Preferences.KEY_LAST_PUBLISH_TIME) == 0;
		default:
			// An unknown code throws, and the exception propagates out of isShowable to its
			// caller.
			throw new IllegalArgumentException("invalid condition: " + condition);
		}
	}
	
	public byte[] toByteArray()
	{
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(buffer);
			out.writeObject(this);
			out.close();
			return buffer.toByteArray();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		// Reached only after an IOException was printed, so callers get null instead of bytes.
		return null;
	}
	
	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		out.defaultWriteObject();
		ImageIO.write(image, "png", out);
	}
	
	private void readObject(ObjectInputStream in)
		throws IOException
	{
		try
		{
			// A ClassNotFoundException is only printed, and the image is still read from the
			// stream afterwards.
			in.defaultReadObject();
		}
		catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		// Reads the PNG that writeObject appended after the default fields.
		image = ImageIO.read(in);
	}
}
