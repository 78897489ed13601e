/*
 * Swing panel that shows the current message image next to up and down arrow buttons and stays in
 * step with MessageManager by registering as its listener. setMessage is the single update path:
 * it stores the message, shows the buttons only when more than one stored message has at least the
 * current priority, and repaints the view. Mouse handlers on the panel test the message's link
 * rectangles, both to show a hand cursor and to open the URL that was clicked.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.event.MessageEvent;
import com.yahoo.sitebuilder.event.MessageListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

public class MessagePanel extends JPanel implements MessageListener
{
	private JButton nextButton;
	/**
	 * This button is replaced by an arrow button in the constructor before it is shown.
	 */
	private JButton previousButton = new JButton("Previous");
	/**
	 * The view paints whatever the outer message field holds at repaint time.
	 */
	private JComponent messageView = new JComponent()
		{
			{
				setPreferredSize(new Dimension(Message.WIDTH, Message.HEIGHT));
			}
			
			public void paintComponent(Graphics g)
			{
				// Clearing first keeps the previous message's pixels from showing through
				// transparent areas of the new image.
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				if(message != null && message.getImage() != null)
				{
					// The image is scaled into at most WIDTH by HEIGHT; a smaller view squeezes
					// it, and a larger view leaves it at full size in the top-left corner.
					g.drawImage(message.getImage(), 0, 0, Math.min(Message.WIDTH, getWidth()), Math.min(Message.HEIGHT, getHeight()), null);
				}
			}
		};
	private Message message;
	
	public MessagePanel()
	{
		super(new BorderLayout());
		
		// create buttons
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The upward arrow advances to the next message.
		nextButton = new BasicArrowButton(SwingConstants.NORTH);
		nextButton.setMargin(new Insets(0, 0, 0, 0));
		nextButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					MessageManager.nextMessage();
				}
			});
		// REMAINDER places each button on its own row; weight 1 with NORTH and SOUTH anchors
		// pushes the next button to the top and the previous button to the bottom.
		c.insets = new Insets(5, 2, 5, 2);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTH;
		buttonPanel.add(nextButton, c);
		previousButton = new BasicArrowButton(SwingConstants.SOUTH);
		previousButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					MessageManager.previousMessage();
				}
			});
		c.anchor = GridBagConstraints.SOUTH;
		buttonPanel.add(previousButton, c);
		
		// add components
		add(buttonPanel, BorderLayout.EAST);
		add(messageView, BorderLayout.CENTER);
		// Shows the current state right away, which is null before any messages are loaded.
		setMessage(MessageManager.getCurrentMessage());
		setMinimumSize(getPreferredSize());
		
		// add listeners
		addMouseListener(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					if(message != null)
					{
						int x = e.getX();
						int y = e.getY();
						Iterator i = message.getLinks().entrySet().iterator();
						while(i.hasNext())
						{
							Map.Entry entry = (Map.Entry)i.next();
							if(((Rectangle)entry.getKey()).contains(x, y))
							{
								Util.showDocument((URL)entry.getValue());
								// Only the first matching rectangle opens; overlapping rectangles
								// are tried in HashMap iteration order.
								break;
							}
						}
					}
				}
				public void mouseEntered(MouseEvent e)
				{
					updateCursor(e);
				}
			});
		addMouseMotionListener(
			new MouseMotionAdapter()
			{
				public void mouseMoved(MouseEvent e)
				{
					updateCursor(e);
				}
			});
		// The manager's static list keeps a reference to this panel until removeMessageListener is
		// called.
		MessageManager.addMessageListener(this);
	}
	
	private void updateCursor(MouseEvent e)
	{
		boolean foundMatch = false;
		if(message != null)
		{
			int x = e.getX();
			int y = e.getY();
			Iterator i = message.getLinks().entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry entry = (Map.Entry)i.next();
				if(((Rectangle)entry.getKey()).contains(x, y))
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					foundMatch = true;
					break;
				}
			}
		}
		if(!foundMatch)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	public Message getMessage()
	{
		return message;
	}
	
	public void setMessage(Message message)
	{
		this.message = message;
		int count = 0;
		if(message != null)
		{
			// getMessages excludes the default. For example, with stored priorities 3, 3, 1: a
			// current priority of 3 counts 2 and shows the buttons, and the default at -1 counts
			// all 3.
			Message[] messages = MessageManager.getMessages();
			for(int i = 0; i < messages.length; i++)
			{
				if(messages[i].getPriority() >= message.getPriority())
				{
					count++;
				}
			}
		}
		setButtonsVisible(count > 1);
		messageView.repaint();
	}
	
	public void setButtonsVisible(boolean buttonsVisible)
	{
		nextButton.setVisible(buttonsVisible);
		previousButton.setVisible(buttonsVisible);
	}
	
	public void messageChanged(MessageEvent e)
	{
		setMessage(e.getNewMessage());
	}
}
