package com.yahoo.sitebuilder.actions;

import obnotor.engine.CharChecker;
import obnotor.ui.JSpellDialog;
import obnotor.ui.SpellControl;
import obnotor.ui.TextSource;
import obnotor.util.StringCharSeq;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.StoreElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/**
 * Spell checks one or more pages in a dialog that runs on a background thread. PageTextSource
 * feeds it text element by element.
 */
public class SpellCheckPageAction extends AbstractPageAction 
{
	/** @param window The window in which this action will take place */
	public SpellCheckPageAction(SiteBuilderWindow window, String name) 
	{
		super(window, name);
	}

	public void actionPerformed(ActionEvent e) 
	{
		checkSpelling(getActivePage());
	}
	
	public static void checkSpelling(Page page)
	{
		// A singleton iterator does not support remove(). getText catches the
		// UnsupportedOperationException this throws.
		checkSpelling(Collections.singleton(page).iterator(), false);
	}
	
	public static void checkSpelling(Iterator<Page> pages)
	{
		checkSpelling(pages, false);
	}
	
	/** Shared with SpellCheckSiteAction */
	protected static JSpellDialog spellDialog;
	/** 
	 * Spellcheck the given pages.
	 */
	public static void checkSpelling(final Iterator<Page> pages, final boolean checkSelectedText)
	{
		// The wait cursor goes up before the thread starts. The finally block in run() lowers it
		// again even when setup throws.
		ApplicationFrame.getInstance().waitCursorUp();
		new Thread() 
		{
			public void run() 
			{
				try 
				{
					String language = Preferences.get(Preferences.KEY_SPELL_LANGUAGE);
					// A new dialog is built on every call and stored in the static field, so
					// SpellCheckSiteAction can pop it up again after loading a page.
					spellDialog = new JSpellDialog(ApplicationFrame.getInstance(), null, null, language, true){
						public void reshape(int x, int y, int width, int height)
						{
							// Every reshape, including the one from pack(), forces the width to
							// 350. Height and position are left as requested.
							width = 350;
							super.reshape(x, y, width, height);
						}
					};
					spellDialog.pack();
					Rectangle bounds = spellDialog.getParent().getBounds();
					// Puts the dialog 15 pixels inside the parent's right edge, centred
					// vertically. For a parent at x=0 with width 1000 and a dialog width of 350, x
					// is 1000 - 350 - 15 = 635.
					spellDialog.setLocation(bounds.x + bounds.width - spellDialog.getWidth() - 15, bounds.y + (bounds.height - spellDialog.getHeight())/2);
					// The source is set before popup so the dialog has text to ask for as soon as
					// it shows.
					spellDialog.setSource(new PageTextSource(pages, checkSelectedText));
					spellDialog.popup(true);
				} catch (Exception e) 
				{
					e.printStackTrace();
					Util.reportException(e);
				} finally
				{
					ApplicationFrame.getInstance().waitCursorDown();
				}
			}
		}.start();
	}
	
	/**
	 * Implementation of the <b>TextSource</b> interface for a <b>Page</b>;
	 * be sure to call <b>highlight</b> and <b>replace</b> in the event 
	 * dispatch thread.  Not thread-safe.
	 */
	public static class PageTextSource implements TextSource 
	{
		private boolean checkSelectedText;
		private boolean hadSelection = false;
		private Page page;
		private Iterator<Page> pages;
		/**
		 * Starts empty so the first getText call sees i == elements.length (0 == 0) and loads the
		 * first page.
		 */
		private Element[] elements = new Element[0];
		private Component[] selectedElements;
		private int i = 0;
		private Caret savedCaret;
		/**
		 * Captured at construction, so the container that was active when checking began is the
		 * one restored at the end.
		 */
		private ElementContainer oldElementContainer = ApplicationFrame.getInstance().getActiveElementContainer();
		
		/** The textpane we are currently spell checking */
		protected JTextComponent source_;
		/** The starting point in this textpane after the last successful spell check */
		protected int currentStart_;
		/** The location of the start of the selection in this textpane (if any) */
		protected int selectionStart;
		/** The location of the end of the selection in this textpane (if any) */
		protected Position selectionEnd;
		/** True if we are in the middle of a content modifications */
		protected boolean busy_ = false;

		/** A Caret that overrides the selection setting to display a selection */
		private Caret overloadedCaret = new DefaultCaret() {
			// Ignores requests to hide the selection, for example when the pane loses focus to the
			// dialog, so the highlighted word stays visible.
			public void setSelectionVisible(boolean v) 
			{
				if (!v)
					return;
				super.setSelectionVisible(v);
			}
		};
		
		/**
		 * Construct a new <b>PageTextSource</b>
		 * @param pages The pages to use.
		 */
		public PageTextSource(Iterator<Page> pages)
		{
			this(pages, false);
		}
		
		/**
		 * Construct a new <b>PageTextSource</b>
		 * @param pages The pages to use.
		 * @param checkSelectedText If true, text components that are not selected will be ignored.
		 */
		public PageTextSource(Iterator<Page> pages, boolean checkSelectedText)
		{
			this.pages = pages;
			this.checkSelectedText = checkSelectedText;
		}
		
			
		/** 
		 * Begin spell checking the given spell checker
		 * @param checker The spell checker that will be used to spellcheck.
		 * @return The next <b>CharSequence</b> to be spell checked.
		 */
		public obnotor.util.CharSequence getText(CharChecker checker)
		{
			// State in i, elements and source_ persists between calls. Each call resumes at the
			// same element and returns its next chunk, or null once every page is done or checking
			// was stopped.
			while (true)
			{
				// if we are done with the elements of the page, go to the next page
				if (i == elements.length)
				{
					// try to remove the finished page; not every page iterator supports this
					try {pages.remove();} catch (UnsupportedOperationException ex){};
					// if there are no more pages
					if (!pages.hasNext())
					{
						// if there are no more pages and we still have selected elements
						// which we did not deselect, reselect them and return null
						if (checkSelectedText && !hadSelection && selectedElements.length > 0)
						{
							// reselect on the EDT
							Util.invokeAndWait(new Runnable()
							{
								public void run()
								{									
									// restore the previously active element container
									ApplicationFrame.getInstance().setActiveElementContainer(oldElementContainer);
									// re-select the elements
									for (int i = 0; i < selectedElements.length; i++)
									{
										if (selectedElements[i] instanceof TableElement.TableCell)
											((TableElement.TableCell)selectedElements[i]).setSelected(true);
										else
											((Element)selectedElements[i]).setSelected(true);
										if (i == 0)
										{
											if (selectedElements[i] instanceof TableElement.TableCell)
												((TableElement.TableCell)selectedElements[i]).setSelected(true);
											else
												((Element)selectedElements[i]).setSelected(true);
										}
									}
								}
							});
						}
						// Null tells the dialog there is nothing left to check.
						return null;
					}
					// get the next page
					page = pages.next();
					// skip missing pages
					if (page == null)
						continue;
					// reset the counter
					i = 0;
					// get the text elements on the page (or in the active container)
					ArrayList result = new ArrayList(); // elements
					ArrayList selected = new ArrayList(); // selected elements
					// In selected-text mode the elements come from the active element container,
					// not the page. The page is then used only for sorting and activation.
					if (checkSelectedText)
						getTextElements(result, selected, (Container)ApplicationFrame.getInstance().getActiveElementContainer(), true, false);
					else
						getTextElements(result, selected, page, false, false);
					elements = new Element[result.size()];
					result.toArray(elements);
					// sortElements sorts the elements field in place, so the field must be filled
					// first.
					sortElements(page);
					
					// save the selected elements
					selectedElements = new Component[selected.size()];
					selected.toArray(selectedElements);
					
					// Blocks until the page is active on the EDT, so it is shown before any of its
					// text is highlighted.
					Util.invokeAndWait(new Runnable()
					{
						public void run()
						{
							// select the source page
							ApplicationFrame.getInstance().setActivePage(page);
						}
					});
				}
				// while we have elements to process
				while (i < elements.length)
				{
					// Checked before every element, so a stop request takes effect at the next
					// element boundary.
					if (SpellControl.stopSpellChecking)
						return null;

					// if the element is not a text element or the text in the element is empty
					if (!elements[i].getElementType().equals("Text") ||
							((TextElement)elements[i]).getTextPane().getText().equals(""))
					{ // skip it
					}
					else
					{
						// select the element and edit it
						if (source_ == null)
						{
							// A null source_ means this element has not been set up yet. A
							// non-null one means a later call is continuing the same element.
							Util.invokeAndWait(new Runnable() 
							{
								public void run()
								{
									// get the next text element
									TextElement text = (TextElement)elements[i];
									// try to spellcheck selection if any; else spell check all
									source_ = text.getTextPane();								
									// A user selection inside the pane switches to selection mode
									// and keeps the pane's own caret. Otherwise the always-visible
									// caret is swapped in and checking starts at offset 0.
									if (checkSelectedText && source_.getSelectedText() != null)
									{
										hadSelection = true;
									}
									else
									{
										hadSelection = false;
										savedCaret = source_.getCaret();
										source_.setCaret(overloadedCaret);
										source_.getCaret().setSelectionVisible(true);
										source_.setCaretPosition(0);
									}									
									text.setSelected(true);
									text.setEditMode(true);
								}
							}); // must invoke and wait on the EDT
						}
						// Null means this element has no more text, so it is torn down and the
						// loop moves on.
						obnotor.util.CharSequence next = getNextText(checker);
						if (next != null)
							return next;
						
						Util.invokeAndWait(new Runnable() 
						{
							public void run()
							{
								// get the next text element
								TextElement text = (TextElement)elements[i];
								// if this is a selection
								if (checkSelectedText && selectionEnd != null)
									source_.setSelectionStart(selectionStart);
								else								
									text.setSelected(false);
								// restore the caret
								if (savedCaret != null)
								{
									source_.setCaret(savedCaret);
									savedCaret = null;
								}
							}								
						});
						// Cleared so the next text element goes through setup again.
						source_ = null;
						selectionEnd = null;
					}
					// move to the next element
					i++;
				}
			}
		}

		/**
		 * Sort the elements on the given conainer in order from
		 * the top of the container to the bottom and from left 
		 * to right.
		 */
		private void sortElements(final Page page)
		{
			// Reading order in page coordinates: top to bottom, then left to right. Arrays.sort on
			// objects is stable, so elements at the same point keep their collection order.
			Arrays.sort(elements, new Comparator<Element>() {
				public int compare(Element e1, Element e2) {
					Point e1Point = SwingUtilities.convertPoint(e1, 0, 0, page);
					Point e2Point = SwingUtilities.convertPoint(e2, 0, 0, page);
					if (e1Point.getY() > e2Point.getY())
						return 1;
					else if (e1Point.getY() < e2Point.getY())
						return -1;
					else if (e1Point.getX() > e2Point.getX())
						return 1;
					else if (e1Point.getX() < e2Point.getX())
						return -1;
					else // equal locations
						return 0;
				}	
			});
		}
		
		/**
		 * Get the text elements from the given container and its subcontainers
		 * (including <b>Table</b>s). If <b>getSelected</b> is true, only selected
		 * text elements (or all children of selected tables and cells) are added,
		 * and selected elements are noted in <b>selected</b>.
		 */
		private void getTextElements(ArrayList result, ArrayList selected, Container container, boolean getSelected, boolean checkAllChildren)
		{
			// get the number of elements in the container
			int count = container.getComponentCount();
			// process each element
			for (int i = 0; i < count; i++)
			{
				// get a handle to the next component
				Component nextComponent = container.getComponent(i);
				// if the next component is selected
				if (selected != null && getSelected && (((nextComponent instanceof Element) && ((Element)nextComponent).isSelected())
					|| ((nextComponent instanceof TableElement.TableCell) && ((TableElement.TableCell)nextComponent).isSelected())))
					// make a note of it
					selected.add(nextComponent);
				// if the next component is a text element
				if (nextComponent instanceof TextElement)
				{
					// add ot to the results if we are requested to get all of the components, 
					// or if it is selected
					if (!getSelected || 
						(getSelected && (checkAllChildren || ((Element)nextComponent).isSelected())))
						result.add((TextElement)nextComponent);
				} 
				else if (nextComponent instanceof TableElement)
				{
					// get the elements in the table if we are requested to get all of the 
					// components, or the table is selected
					if (!getSelected)
						getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
					else if (checkAllChildren || ((TableElement)nextComponent).isSelected())
					{
						// check all children only if none of them are selected
						boolean oldCheckAllChildren = checkAllChildren;						
						// If no direct Text or Table child of this table is selected, every text
						// element inside it is taken. Otherwise only the selected ones are.
						checkAllChildren = shouldCheckAllChildren((Container)nextComponent);
						getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
						// restore state
						checkAllChildren = oldCheckAllChildren;
					}
				}
				else if (nextComponent instanceof TableElement.TableCell)
				{ // else if the next component is a table cell
					// get the elements in the table cell if we are requested to get all of the 
					// components, or the table cell is selected
					if (!getSelected)
						getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
					else if (checkAllChildren || ((TableElement.TableCell)nextComponent).isSelected())
					{
						// check all children only if none of them are selected
						boolean oldCheckAllChildren = checkAllChildren;						
						checkAllChildren = shouldCheckAllChildren((Container)nextComponent);
						getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
						// retore our state
						checkAllChildren = oldCheckAllChildren;
					}
				}
				else if (nextComponent instanceof StoreElement)
				{ // else if the next component is any store element
					// do nothing
				
				} else if (nextComponent instanceof Container)
				{ // else if the next component is other container
					// recursively check the elements contained in 
					getTextElements(result, selected, (Container)nextComponent, getSelected, checkAllChildren);
				}
			}
		}

		/**
		 * Returns whether or not the contents of the given <b>Container</b>
		 * should be processed, that is, if none of it's child <b>Text</b> 
		 * or <b>Table</b> elements are selected.
		 */
		private boolean shouldCheckAllChildren(Container table)
		{
			// scan every child to see if any of them are selected
			for (int i = 0; i < table.getComponentCount(); i++)
			{
				Component nextComponent = table.getComponent(i);
				if (nextComponent instanceof TextElement && ((TextElement)nextComponent).isSelected())
					return false;
				else if (nextComponent instanceof TableElement && ((TableElement)nextComponent).isSelected())
					return false;
			}
			// Also true for a container with no children. Only direct children are examined.
			return true;
		}
		
		/** 
		 * Get and set the next section of the text to check.
		 * @return The next section of text to spell check.
		 */
		private obnotor.util.CharSequence getNextText(CharChecker checker)
		{
			if (checker == null)
				throw new IllegalArgumentException("no spell-checker");
			Document doc = source_.getDocument();
			// get the length of the text
			int textSourceLength = doc.getLength();
			// if there is no selection
			if (!hadSelection)
			{
				// if we have reached the end
				if (source_.getSelectionEnd() >= textSourceLength)
				{
					// The selection end reaching the document length means the last word has been
					// passed. currentStart_ is reset for the next element.
					currentStart_ = 0;
					return null;
				}
				// get the entire contents of the text component starting at the end of
				// the current selection
				String text = "";
				try {
					// The whole text is read, then cut at the selection end so checking resumes
					// after the last highlighted word.
					text = doc.getText(0, doc.getLength());
				} 
				catch (BadLocationException e) { Util.reportException(e); }
				
				// if there is a selection
				if (source_.getSelectionEnd() > 0)
				{
					// currentStart_ maps chunk offsets back to the document. With a selection end
					// of 12, index 0 of the chunk is document offset 12.
					currentStart_ = source_.getSelectionEnd();
					text = text.substring(currentStart_);
				}
				return new StringCharSeq(text, text.length());
			}			
			// else if this is the first time checking the selection
			if (selectionEnd == null) 
			{				
				// record the location of the selection and start to spell check
				try {
					int start = source_.getSelectionStart();
					int end = source_.getSelectionEnd();
				
					// extend the start to capture the entire word 'touched' by it
					if (start > 0)
					{
						// Reads one character past start, so prelude.charAt(start) is the first
						// selected character. The loop below walks back over word characters to
						// the start of the touched word.
						String prelude = source_.getText(0, start + 1);
						if (checker.isWordEnd(prelude.charAt(start)) || !checker.isWordEnd(prelude.charAt(start - 1)))
						{
							while (start >= 0 && checker.isWordChar(prelude.charAt(start)))
								start--;
							start++;
						}
					}
					
					// extend the end to capture the entire word 'touched' by it				
					if (end < textSourceLength)
					{
						// get the remaining text from the last selected character to the end
						String finale = source_.getText(end - 1, textSourceLength - end + 1);
						// if the last selected character is a word end
						if (checker.isWordEnd(finale.charAt(0)))
						{
							// The loop counts the last selected character too. That is why end is
							// decremented once afterwards.
							for (int i = 0; i < finale.length(); i++)
								if (checker.isWordChar(finale.charAt(i)))
								{
									end++;
									continue;
								}
								else
									break;
							end--;
						}
					}
					selectionStart = start;
					// A Position tracks edits, so replacing a word with a longer or shorter one
					// moves the selection's end with the text.
					selectionEnd = ((AbstractDocument)source_.getDocument()).createPosition(end);
					// The first chunk starts at the widened start, so highlight offsets are taken
					// relative to it.
					currentStart_ = start;
					// we now have a set of completely selected words, so return it for processing
					String text = source_.getText(start, end - start);
					return new StringCharSeq(text, text.length());
				} catch (BadLocationException ex)
				{ Util.reportException(ex); ex.printStackTrace(); return null;}
			}
			// else, this is the second or later time checking the selection
			return getNextText(selectionEnd.getOffset());
		}
		
		/** 
		 * Get and set the next section of the text to check. Returns the next
		 * string from the current text point to the bounds.
		 */
		private obnotor.util.CharSequence getNextText(int textEnd)
		{
			// if we have reached the end
			if (source_.getSelectionEnd() >= textEnd)
			{
				// End of the tracked selection reached, so this element is finished.
				currentStart_ = 0;
				return null;
			}
			// get the entire contents of the text component starting at the end of
			// the current selection
			String text;
			try {
				// if there is a selection
				if (source_.getSelectionEnd() > 0)
				{
					currentStart_ = source_.getSelectionEnd();
					// The chunk stops at textEnd, the tracked selection end, rather than at the
					// end of the document.
					text = source_.getText(currentStart_, textEnd - currentStart_);
				}
				else
				{
					currentStart_ = 0;
					// With the selection end at 0 the whole text is returned, starting at offset
					// 0.
					text = source_.getText();
				}
			} catch (BadLocationException e) 
			{ Util.reportException(e); e.printStackTrace(); return null;}

			return new StringCharSeq(text, text.length());
		}
		
		
		/** 
		 * Highlight the indicated range of text, the range are zero based 
		 * indices into the currently open section of text which was returned 
		 * in the most recent call to <b>getText()</b>. 
		 * @param position The initial character of the highlighted range.
		 * @param length The length of the highlighted range.
		 */
		public void highlight(int position, int length) 
		{
			// Touches the text component, so it must run on the event dispatch thread.
			assert (SwingUtilities.isEventDispatchThread());
			// Offsets are relative to the last chunk. With currentStart_=12, position=3 and
			// length=5, document range 15..20 is selected.
			if (source_ != null)
				source_.select(currentStart_ + position, 
						currentStart_ + position + length);
		}
		
		/** 
		 * Replace a range of text. The range is specified as for 
		 * <b>highlight()</b> above. 
		 * @param start The initial character of the replaced range.
		 * @param length The length of the replaced range.
		 * @param value The string to replace the range of characters with.
		 */
		public void replace(int start, int length, String value) 
		{
			assert (SwingUtilities.isEventDispatchThread());
			// busy_ stays true while the document is being changed.
			busy_ = true;
			if (source_ != null) 
			{
				highlight(start, length);
				// replaceSelection replaces the highlighted word. The re-highlight below uses the
				// new length, so the selection end, where the next chunk starts, sits after the
				// replacement.
				source_.replaceSelection(value);
			}
			highlight(start, value.length());
			busy_ = false;
		}
	}
}
