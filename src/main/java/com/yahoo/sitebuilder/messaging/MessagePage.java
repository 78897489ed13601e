/*
 * Editable page, fixed at Message.WIDTH by Message.HEIGHT, that renders itself into a Message. It
 * starts with a MessageSettingsElement, from which createMessage takes the priority, expiration
 * and conditions. createMessage prints the page into a transparent ARGB image and collects link
 * rectangles in page coordinates from text links and linkable elements.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.StaticHREF;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.Linkable;
import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessagePage extends Page
{
	public MessagePage()
	{
		// Being non-opaque, the page leaves unpainted areas transparent in the ARGB image.
		setOpaque(false);
		addElement(new MessageSettingsElement());
	}
	
	public void reshape(int x, int y, int width, int height)
	{
		// Any requested size is ignored, so the layout can never resize the page.
		super.reshape(x, y, Message.WIDTH, Message.HEIGHT);
	}
	
	protected void paintBackground(Graphics2D g, Rectangle bounds)
	{
		// A plain white background with no image is not painted, so those pixels stay transparent
		// in the message image.
		if(getBackgroundImageAsset() == null && getBackground().equals(Color.WHITE)) return;
		super.paintBackground(g, bounds);
	}
	
	public Message createMessage()
	{
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics g = image.getGraphics();
		// a page read for publishing was never shown: it is laid out, then printed, on the event thread
		Util.invokeAndWait(new Runnable()
		{
			public void run()
			{
				validate();
				print(g);
			}
		});
		// Disposed only after invokeAndWait returns, because printing must be finished first.
		g.dispose();
		
		Map<Rectangle, URL> links = new HashMap<Rectangle, URL>();
		Element[] elements = getElements();
		for(int i = 0; i < elements.length; i++)
		{
			if(elements[i] instanceof TextElement)
			{
				Map textLinks = ((TextElement)elements[i]).getLinkMap();
				Iterator j = textLinks.entrySet().iterator();
				while(j.hasNext())
				{
					Map.Entry entry = (Map.Entry)j.next();
					try
					{
						// Text link rectangles are relative to their element and are shifted by
						// the element's position: a rectangle at (4,2) in an element at (10,20)
						// becomes (14,22).
						Rectangle rect = (Rectangle)entry.getKey();
						links.put(
							new Rectangle(rect.x + elements[i].getElementX(), rect.y + elements[i].getElementY(), rect.width, rect.height),
							new URL(((StaticHREF)((Link)entry.getValue()).getHREF()).getLinkString(null)));
					}
					catch(Exception ex)
					{
						Util.reportException(ex);
					}
				}
			}
			else if(elements[i].isLinkable())
			{
				Link link = ((Linkable)elements[i]).getLink();
				if(link != null)
				{
					try
					{
						// Links are keyed by rectangle, so two links with equal bounds keep only
						// the later one.
						links.put(elements[i].getElementBounds(), new URL(((StaticHREF)link.getHREF()).getLinkString(null)));
					}
					catch(Exception ex)
					{
						Util.reportException(ex);
					}
				}
			}
		}
		
		// Depends on the settings element that the constructor added.
		MessageSettingsElement settings = (MessageSettingsElement)getElementOfType("MessageSettings");
		return new Message(image, links, settings.getPriority(), settings.getExpiration(), settings.getConditions());
	}
}
