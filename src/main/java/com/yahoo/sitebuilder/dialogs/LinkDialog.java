/*
 * Shows a modal dialog around a NewLinkChooser for editing a link, starting from a given link. On
 * OK, a link to a local file is first imported into the site's file folder and replaced by a link
 * to the imported asset's HREF, keeping the chosen target. Callers check getResult and read
 * getSelectedLink after the modal call returns.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.HREF;
import com.yahoo.sitebuilder.Link;
import com.yahoo.sitebuilder.NewLinkChooser;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class LinkDialog extends ModalDialog
{
	/**
	 * True only after OK; until then selectedLink holds the incoming default.
	 */
	private boolean result = false;
	private Link selectedLink;
	private JComboBox target;
	
	public LinkDialog(Frame parent, Link defaultValue, String productId)
	{
		super(parent, Util.msg("link.dialog.title"));
		init(defaultValue, productId);
	}
	
	public LinkDialog(Dialog parent, Link defaultValue, String productId)
	{
		super(parent, Util.msg("link.dialog.title"));
		init(defaultValue, productId);
	}
	
	/**
	 * Shared by both constructors, which differ only in the parent window type.
	 */
	private void init(Link defaultValue, String productId)
	{
		selectedLink = defaultValue;
		
		setResizable(false);
		
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		final NewLinkChooser chooser = new NewLinkChooser(Util.msg("link.dialog.link.type.label"), defaultValue, "", productId, false);		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		pane.add(chooser, c);

		final OKCancelButtonPanel buttons = new OKCancelButtonPanel(this, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						Link link = chooser.getSelectedLink();
						
						// A local file has to be imported into the site before it can be linked
						if (chooser.isSelectedHREFLocal())
						{
					        int result = JOptionPane.showConfirmDialog(LinkDialog.this, 
					        		Util.msg("link.local.file.message"), 
					        		Util.msg("warning"),
					        		JOptionPane.OK_CANCEL_OPTION);
					        
					    	// Cancelling the confirmation returns without closing, so the user can
					    	// pick another link.
					    	if (result != JOptionPane.OK_OPTION)
					    		return;
						
							HREF href = link.getHREF();
							try
							{
								// The file is imported under Site.FILE_PATH. A null asset or an
								// IOException leaves link as the chooser's original local link,
								// and the dialog still closes with result true.
								Asset asset = 
									Site.getActiveSite().importAsset(
										new URL(href.getLinkString(null)), 
										Site.FILE_PATH + "/",
										Util.getActiveWindow());
								if (asset != null)
									link = new Link(asset.getHREF(), chooser.getSelectedLink().getTarget());
							}
							catch (IOException ex)
							{
								Util.reportException(ex);
							}
						}
						
						result = true;
						selectedLink = link;
						dispose();
					}
				},
				"context.link.dialog");
		c.insets = new Insets(12, 3, 3, 3);
		c.weightx = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = Util.getButtonAlignment();
		pane.add(buttons, c);

		chooser.requestFocus();
	}

	public void updateSize()
	{
		pack();
		// Adds 80 pixels of width beyond the packed size before centring on the parent.
		setSize(getWidth() + 80, getHeight());
		setLocationRelativeTo(getParent());
	}
	
	public Link getSelectedLink()
	{
		return selectedLink;
	}

	public boolean getResult()
	{
		return result;
	}
}
