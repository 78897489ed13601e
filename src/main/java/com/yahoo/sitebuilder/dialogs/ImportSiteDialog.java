/*
 * Shows a modal import-site wizard whose content is laid out from an XML resource, with message
 * keys resolved through a property set; the constructor blocks in setVisible until the dialog
 * closes.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.properties.CompositePropertySet;
import com.yahoo.sitebuilder.properties.MapPropertySet;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class ImportSiteDialog extends ModalDialog
{
	public static void show(Frame parent)
	{
		new ImportSiteDialog(parent);
	}
	
	private ImportSiteDialog(Frame parent)
	{
		super(parent, Util.msg("template.chooser.dialog.title"));
		
		try
		{
			String xml = 
				Util.readFully(
					new InputStreamReader(
						Util.class.getResourceAsStream("/resources/xml/import_site_wizard.xml")));

			CompositePropertySet compositePropertySet = new CompositePropertySet();
			// Keys prefixed "message." resolve to the application messages; other keys fall
			// through to an empty map.
			compositePropertySet.addPropertySet("message.", Util.getMessagePropertySet());
			compositePropertySet.setBasePropertySet(new MapPropertySet());
			
			XMLLayout context = XMLLayout.parse(xml, compositePropertySet);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(context.getRootComponent(), BorderLayout.CENTER);

			JRootPane rootPane = getRootPane();
			KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
			Util.removeKeyStroke(rootPane, escape);
			
			setVisible(true);
		}
		catch (IOException e)
		{
			// An IOException while reading or parsing is reported, and the dialog is never made
			// visible.
			Util.reportException(e);
		}
	}
	
	public void updateSize()
	{
		// Uses a fixed 600 by 450 size in place of ModalDialog's pack-based sizing.
		setSize(600, 450);
		setLocationRelativeTo(getParent());
	}
}
