/*
 * Plays the sound asset of the selected background sound element; any other kind of selection is
 * ignored.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.BackgroundSoundElement;
import com.yahoo.sitebuilder.elements.Element;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class PlayBackgroundSoundAction extends AbstractSingleElementAction
{
	public PlayBackgroundSoundAction(SiteBuilderWindow window, String actionName)
	{
		super(window, actionName);
	}

	public void actionPerformed(ActionEvent e)
	{
		Element element = getSelectedElement();

		if (element instanceof BackgroundSoundElement)
		{
			try
			{
				((BackgroundSoundElement) element).getSoundAsset().getSound().play(false);
			}
			catch (IOException ex)
			{
				// A failure loading the sound is reported through Util.reportException instead of
				// escaping the event handler.
				Util.reportException(ex);
			}
		}
	}
}
