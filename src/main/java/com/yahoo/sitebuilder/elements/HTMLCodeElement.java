/*
 * Shows an HTML snippet on the page and publishes it as that raw HTML. The snippet is kept in a
 * child text area, and a translucent glass pane with the element's label covers that text area.
 * Editing goes through a modal dialog. Confirmed edits replace the text while the page's undo
 * listening is paused, and are then recorded as one HTMLEdit. Publishing writes a div sized to the
 * inner bounds, wrapped in marker comments. In preview, some snippets are swapped for message
 * text.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.undo.HTMLEdit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HTMLCodeElement extends Element
{
	/**
	 * The text area is the only store of the HTML. getText and setText read and write it directly.
	 */
	private JTextArea text;

	/**
	 * Used in publish only when no non-blank overflow is set. It is never written into the begin
	 * marker.
	 */
	private static final String DEFAULT_OVERFLOW = "auto";
	/**
	 * Do not set anything by default. 
	 */
	private String overflow;
	
	public HTMLCodeElement()
	{
		setOverlappable(true);
		setLabel(getDisplayName());
        text = new JTextArea();
        add(text);
        setGlassPane(createGlassPane());	
	}

	protected JComponent createGlassPane()
	{
		// The panel is non-opaque, so Swing paints no background for it. This override fills the
		// whole area with the background colour, which has alpha 160, giving a translucent tint
		// before the label is drawn.
		JPanel result = new JPanel(new GridBagLayout())
			{
				public void paint(Graphics g)
				{
					g.setColor(getBackground());
					g.fillRect(0, 0, getWidth(), getHeight());
					super.paint(g);
				}
			};

		JLabel label = new JLabel(getDisplayName());
		
		label.setBackground(new Color(192, 192, 255));
		label.setOpaque(true);
		label.setBorder(BorderFactory.createCompoundBorder
						(BorderFactory.createLineBorder(Color.BLACK),
						 BorderFactory.createEmptyBorder(0, 2, 0, 1)));
		result.add(label, new GridBagConstraints());
		result.setOpaque(false);
		result.setBackground(new Color(192, 192, 255, 160));
        
		return result;	
	}
	
	public String getElementType()
	{
		return "HTML";
	}
	
	public void initialInsert()
	{
		// Cancelling the dialog on first insertion removes the element from its parent. A new HTML
		// element is therefore kept only after OK.
		if(!showPropertiesDialog())
        {
            getParent().remove(this);
        }
	}
	
	public Dimension getMinimumSize()
	{
		Insets i = getInsets();
		// The minimum is 4 pixels plus the insets on each axis. For example, insets of 1 on every
		// side give 6 by 6.
		return new Dimension(4 + i.left + i.right, 4 + i.top + i.bottom);
	}
	
	public String getText()
	{
		return text.getText();
	}
	
	public void setText(String html)
	{
		text.setText(html);
	}

	private class HTMLDialog extends ModalDialog
	{
		public HTMLDialog()
		{
			super(ApplicationFrame.getInstance(), Util.msg("html.code.dialog.title"));
			Container pane = getContentPane();
			pane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			JLabel message = new JLabel(Util.msg("html.code.dialog.message"));
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(6, 6, 6, 6);
			pane.add(message, c);
			
	        c.gridwidth = GridBagConstraints.REMAINDER;
	        c.anchor = GridBagConstraints.EAST;
	        pane.add(Util.createToolBar(ApplicationFrame.getInstance(),"textComponent.toolbar",null), c);
	
			// The dialog is an inner class, so getText() reads the enclosing element's current
			// HTML. Edits stay in this copy until OK.
			textArea = new JTextArea(getText());
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			Util.attachPopupMenu(ApplicationFrame.getInstance(), "menu.context.textComponent.actions", textArea);
	
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			JScrollPane scrollPane = new JScrollPane(textArea);
			scrollPane.setMinimumSize(new Dimension(350, 250));
			scrollPane.setPreferredSize(scrollPane.getMinimumSize());
			pane.add(scrollPane, c);
	
			OKCancelButtonPanel buttons = new OKCancelButtonPanel
					(this,
					 new ActionListener()
					 {
						 public void actionPerformed(ActionEvent e)
						 {
							 // Only the OK listener sets result to true. A cancel or close leaves
							 // it false.
							 result = true;
							 dispose();
						 }
					 },
					 "context.html.code.dialog");
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = Util.getButtonAlignment();
			pane.add(buttons, c);
		}

		public void setVisible(boolean visible)
		{
			// Focus is requested before super.setVisible because a modal dialog's setVisible(true)
			// blocks until the dialog is disposed.
			if (visible) 
				textArea.requestFocus();
			super.setVisible(visible);
		}

		boolean result;
		JTextArea textArea;
	}

	protected void elementDoubleClicked(MouseEvent e)
	{
		String type = MouseEvent.getMouseModifiersText(e.getModifiers());
		// The dialog opens only on a double click with button 1, no other modifier text, and this
		// element as the single selected item.
		if (type.equals("Button1") && isSelected() && getPage().getSelectedCount() == 1)
			editProperties();
	}

	public boolean showPropertiesDialog()
	{
		HTMLDialog dialog = new HTMLDialog();
		dialog.setVisible(true);
		if (dialog.result)
		{
			String oldHTML = getText();
			String newHTML = dialog.textArea.getText();
			// The page's undo listener is paused so setText is not recorded by it. The finally
			// block restores listening even if setText throws. A single HTMLEdit holding the old
			// and new text is then added, even when they are equal.
			getPage().stopUndoListening();
			try
            {
				setText(newHTML);
            }
            finally
            {
                getPage().startUndoListening();
            }
			getPage().getUndoManager().addEdit(new HTMLEdit(this, oldHTML, newHTML));
		}
		return dialog.result;
	}
	
	public void setEditMode(boolean editMode)
	{
		// The argument is ignored and false is always passed on. The snippet is never edited in
		// place, only through the dialog.
		super.setEditMode(false);
	}
	
	protected void textUpdated() {}

	protected String getPopupMenuKey()
	{
		return "menu.context.htmlCode.actions";
	}

	public void setDataFrom(Element source)
	{
		super.setDataFrom(source);
		// The source is cast, so a source that is not an HTMLCodeElement throws
		// ClassCastException.
		setText(((HTMLCodeElement)source).getText());
		setOverflow(((HTMLCodeElement)source).getOverflow());
	}

	public void setOverflow(String overflow)
	{
		this.overflow = overflow;
	}

	protected String getOverflow()
	{
		return overflow;
	}

	protected boolean isOverflowDefined()
	{
		// A null, empty or whitespace-only overflow all count as undefined.
		return getOverflow() != null && getOverflow().trim().length() > 0;
	}

	public void publish(PublishContext context, PrintWriter out)
	{
		Rectangle rect = getInnerBounds();
		String overflowProperty = isOverflowDefined() ?  getOverflow() : DEFAULT_OVERFLOW;
		
		// For example, inner bounds of 200 by 100 with no overflow set give `<div
		// style="width:200px;height:100px;overflow:auto;">`.
		out.print("<div style=\"width:" + rect.width + "px;" + "height:" + rect.height + "px;" + "overflow:" + overflowProperty + ";\">");
		
		if (getName() != null)
			out.print("<!--$name " + getName() + "" + "$" + "-->");

		// The attribute is written only for a user-defined overflow, so the default is never
		// recorded in the marker.
		String overflowAttr = isOverflowDefined() ? " overflow=" + getOverflow() : "";
		out.print("<!--$begin html" + overflowAttr + "$" + "-->");
        String text = getText();

        if (context.isPreview())
        {
            // Preview only. Because `.` does not match newlines, each `<!--#...-->` is replaced
            // within a single line. The match is greedy, so two such comments on one line become
            // one replacement.
            text = text.replaceAll("<!--#.*-->", Util.msg("html.code.publish.required"));
            // This matches a counter block only when it spans exactly three lines separated by
            // `\n`.
            text = text.replaceAll("<!-- begin geo counter -->\n.*\n<!-- end geo counter -->", Util.msg("html.code.publish.required.counter"));
        }
        
        out.print(text);
		// The closing markers are written in reverse order of the opening ones.
		out.print("<!--$end html$-->");
		if (getName() != null)
			out.print("<!--$end name$-->");
		out.println("</div>");		
	}
}
