/*
 * Page asset for .tms message files that always returns a MessagePage from getPage. When the asset
 * is open, the loaded page is cast directly; otherwise the elements of the generic page loaded by
 * the superclass are copied into a new MessagePage that is then bound to this asset.
 */
package com.yahoo.sitebuilder.messaging;

import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.site.PageAssetImpl;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.io.IOException;

public class MessageAsset extends PageAssetImpl
{
	public static final String MESSAGE_EXTENSION = ".tms";
	
	public MessageAsset(Site site, String relativePath)
	{
		super(site, relativePath);
	}
	
	public MessagePage getPage(ProgressTracker tracker, boolean showAssetErrors, Component dialogParent)
		throws IOException
	{
		Page page = super.getPage(tracker, showAssetErrors, dialogParent);
		if(isOpen())
		{
			// The cast requires that the open page was built as a MessagePage.
			return (MessagePage)page;
		}
		else
		{
			MessagePage result = new MessagePage();
			Element[] elements = page.getElements();
			for(int i = 0; i < elements.length; i++)
			{
				result.addElement(elements[i]);
			}
			result.setPageAsset(this);
			return result;
		}
	}
}
