/*
 * Menu action that adds a new MessagePage to the application frame. The addPage call is wrapped in
 * a Runnable and handed to ensureSiteOpened.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.actions.AbstractAction;

import java.awt.event.ActionEvent;

public class NewMessageAction extends AbstractAction
{
	public NewMessageAction( SiteBuilderWindow window, String key )
	{
		super(window, key);
	}
	
	public void actionPerformed( ActionEvent e )
	{
		final ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
		applicationFrame.ensureSiteOpened(applicationFrame, new Runnable()
			{
				public void run()
				{
					ApplicationFrame.getInstance().addPage(new MessagePage(), true);
				}
			});
	}
}
