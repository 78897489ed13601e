/*
 * Keeps the application-wide, static rotation of message banners. Messages come from preferences
 * or from a server object stream and are held in a priority-sorted list, with a placeholder
 * default message inserted before sorting. A one-minute Swing timer, together with the panel
 * buttons, moves index through nextMessage and previousMessage. Each load and each step fires
 * messageChanged to registered listeners. Stored bytes are read through a stream that rejects any
 * class outside a fixed set, and the list is saved back to preferences as a count plus one byte
 * array per message.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.event.MessageEvent;
import com.yahoo.sitebuilder.event.MessageListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Timer;

public class MessageManager
{
	// static

	private static final int ONE_MINUTE = 60 * 1000;
	public static final String MESSAGE_USERNAME = "sitebuilder_messages";
	/**
	 * Has no image or links, priority -1, no expiry and no conditions, so it is always showable.
	 * getMessages removes it by reference, so it is never saved.
	 */
	private static final Message DEFAULT_MESSAGE = new Message(null, new HashMap(), -1, null, new int[0]);
	/**
	 * Position of the shown message in messages; when the list is empty it can equal the size, and
	 * getCurrentMessage then returns null.
	 */
	private static int index;
	private static List<Message> messages = new ArrayList<Message>();
	private static List<MessageListener> messageListeners = new ArrayList<MessageListener>();
	/**
	 * Class names accepted during deserialization: Message, the types of its fields, ArrayList for
	 * the server list, and "[I", the JVM name of int[], for the conditions array.
	 */
	private static final Set<String> MESSAGE_CLASSES = new HashSet<String>(Arrays.asList(new String[] {
		Message.class.getName(), "java.util.ArrayList", "java.util.HashMap", "java.awt.Rectangle",
		"java.net.URL", "java.util.Date", "[I" }));
	
	private static ObjectInputStream openMessageStream(InputStream stream)
		throws IOException
	{
		return new ObjectInputStream(stream)
		{
			protected Class<?> resolveClass(ObjectStreamClass desc)
				throws IOException, ClassNotFoundException
			{
				// The check runs before the class is resolved, so an unlisted class fails the read
				// with InvalidClassException.
				if(!MESSAGE_CLASSES.contains(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "unexpected class in message data");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	static
	{
		// The static initializer starts this repeating timer the first time the class is used; it
		// fires on the Swing event thread.
		new Timer(ONE_MINUTE, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				nextMessage();
			}
		}).start();
	}
	
	// loads the messages cached in the preferences
	public static void loadMessagesFromPreferences()
	{
		try
		{
			int count = Preferences.getInt(Preferences.KEY_DOWNLOADED_MESSAGE_COUNT);
			for(int i = 0; i < count; i++)
			{
				// Missing slots are skipped, so a gap in the numbering does not stop the loop.
				byte[] data = Preferences.getDynamicByteArray("MessageManager.message." + i, null);
				if(data != null)
				{
					ObjectInputStream in = openMessageStream(new ByteArrayInputStream(data));
					Message message = (Message)in.readObject();
					messages.add(message);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Collections.sort is stable, so the default, placed first, stays ahead of any other
		// priority -1 message. For example, [default(-1), A(-1), B(2)] sorts to [B, default, A].
		messages.add(0, DEFAULT_MESSAGE);
		// Resetting to 0 starts the rotation at the highest priority after sorting.
		index = 0;
		sortMessages();
		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
	}
	
	// loads messages from the yahoo server
	public static void loadMessagesFromServer()
		throws IOException
	{
		InputStream stream = new URL(Util.msg("server.messages.url")).openConnection().getInputStream();
		try
		{
			ObjectInputStream in = openMessageStream(stream);
			// Replaces the whole list; the messages are not filtered here, and expired ones are
			// dropped on the next step by removeUnshowableMessages.
			messages = (List)in.readObject();
		}
		catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
			// A class error leaves the previous list untouched, and nothing is fired or saved.
			return;
		}
		finally
		{
			stream.close();
		}
		messages.add(0, DEFAULT_MESSAGE);
		index = 0;
		sortMessages();
		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
		saveMessagesToPreferences();
	}
	
	private static void saveMessagesToPreferences()
	{
		try
		{
			Message[] messages = getMessages();
			// The count is written first; slots beyond the new count may remain stored but are
			// never read, because loading stops at the count.
			Preferences.setInt(Preferences.KEY_DOWNLOADED_MESSAGE_COUNT, messages.length);
			for(int i = 0; i < messages.length; i++)
			{
				Preferences.setDynamicByteArray("MessageManager.message." + i, messages[i].toByteArray());
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static Message getCurrentMessage()
	{
		return (index < messages.size()) ? (Message)messages.get(index) : null;
	}
	
	public static Message[] getMessages()
	{
		List<Message> clone = new ArrayList<Message>(messages);
		clone.remove(DEFAULT_MESSAGE);
		return (Message[])clone.toArray(new Message[clone.size()]);
	}
	
	private static void sortMessages()
	{
		Collections.sort(messages, new Comparator<Message>()
		{
			public int compare(Message a, Message b)
			{
				// Sorts by descending priority: for example, 5, -1, 3 becomes 5, 3, -1.
				return b.getPriority() - a.getPriority();
			}
		});
	}
	
	public static void removeAllMessages()
	{
		// This also removes the default message; nextMessage then finds an empty list, sets index
		// to 0 and fires a null message.
		messages.clear();
		nextMessage();
	}
	
	public static void addMessage(Message message)
	{
		// Unshowable messages are dropped silently; adding fires no event and leaves index
		// unchanged.
		if(message.isShowable())
		{
			messages.add(message);
			sortMessages();
		}
	}
	
	public static void addMessageListener(MessageListener listener)
	{
		messageListeners.add(listener);
	}
	
	public static void removeMessageListener(MessageListener listener)
	{
		messageListeners.remove(listener);
	}
	
	private static void fireMessageChanged(MessageEvent e)
	{
		for(int i = 0; i < messageListeners.size(); i++)
		{
			((MessageListener)messageListeners.get(i)).messageChanged(e);
		}
	}
	
	private static void removeUnshowableMessages()
	{
		boolean modified = false;
		// Walking backward keeps the indices still to be visited valid after each removal.
		for(int i = messages.size() - 1; i >= 0; i--)
		{
			if(!((Message)messages.get(i)).isShowable())
			{
				messages.remove(i);
				// A removal before the current position shifts that message down, so index follows
				// it. If the current message itself is removed, index now points at its successor.
				if(index > i)
				{
					index--;
				}
				modified = true;
			}
		}
		if(modified)
		{
			saveMessagesToPreferences();
		}
	}
	
	public static void nextMessage()
	{
		Message currentMessage = getCurrentMessage();
		int currentPriority = currentMessage != null ? currentMessage.getPriority() : -1;
		removeUnshowableMessages();
		// Once the current message is gone, the priority bar drops to -1, so any message qualifies
		// as the next one.
		if(!messages.contains(currentMessage))
		{
			currentPriority = -1;
		}
		// step forward, wrapping around, to the first message of at least the current priority
		int newIndex = index + 1;
		while(true)
		{
			if(newIndex >= messages.size())
			{
				newIndex = 0;
			}
			// Coming back to the start position means no other message qualifies, so the index
			// stays. The size test covers an empty list, where newIndex is 0.
			if(newIndex == index || newIndex >= messages.size())
			{
				break;
			}
			Message message = (Message)messages.get(newIndex);
			if(message.getPriority() >= currentPriority)
			{
				break;
			}
			newIndex++;
		}
		index = newIndex;
		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
	}
	
	public static void previousMessage()
	{
		Message currentMessage = getCurrentMessage();
		int currentPriority = currentMessage != null ? currentMessage.getPriority() : -1;
		removeUnshowableMessages();
		if(!messages.contains(currentMessage))
		{
			currentPriority = -1;
		}
		// step backward, wrapping around, to the first message of at least the current priority
		int newIndex = index - 1;
		while(true)
		{
			if(newIndex < 0)
			{
				// Wraps to the last message; Math.max keeps the index at 0 when the list is empty.
				newIndex = Math.max(messages.size() - 1, 0);
			}
			if(newIndex == index || newIndex >= messages.size())
			{
				break;
			}
			Message message = (Message)messages.get(newIndex);
			if(message.getPriority() >= currentPriority)
			{
				break;
			}
			newIndex--;
		}
		index = newIndex;
		fireMessageChanged(new MessageEvent(MessageManager.class, getCurrentMessage()));
	}
}
