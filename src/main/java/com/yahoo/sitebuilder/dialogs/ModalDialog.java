/*
 * Base class for the application's modal dialogs. It tracks showing dialogs on a static stack so
 * that getActiveDialog returns the innermost one, and it records every dialog ever shown in a weak
 * map. Before each showing it recomputes the size through the overridable updateSize, after first
 * restoring any size saved by hide. waitCursorUp and waitCursorDown nest through a counter on the
 * event thread and swap in a glass pane that takes mouse events.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.Util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ModalDialog extends JDialog
{
	/**
	 * Dialogs currently inside show(), with the innermost on top.
	 */
	private static Stack<ModalDialog> activeDialog = new Stack<ModalDialog>(); 
	/**
	 * Keys are weak, so dialogs no longer referenced elsewhere drop out; the values are unused.
	 */
	private static WeakHashMap<ModalDialog, Object> allDialogs = new WeakHashMap<ModalDialog, Object>(); 
	
	private Dimension restoreSize;
	private Component oldGlassPane;
	private int waitCount;

	public ModalDialog(Frame parent, String title)
	{
		super(parent,title,true);
		
		setResizable(false);
	}

	public ModalDialog(Dialog parent, String title)
	{
		super(parent,title,true);

		setResizable(false);
	}
	
	/**
	 * For a modal dialog, super.show() blocks until the dialog is hidden or disposed. The finally
	 * block therefore runs after it closes, removing it from the stack and refocusing the parent
	 * later on the event thread.
	 */
	public void show()
	{
		if (restoreSize != null)
		{
			setSize(restoreSize);
			restoreSize = null;
		}
		allDialogs.put(this, null);
		Util.invokeAndWait(new Runnable()
		{
			public void run()
			{
				updateSize();
			}
		});
		Window activeWindow = Util.getActiveWindow();
		activeDialog.push(this);
		try {
			assert(getParent() == activeWindow) : "active window is " + Util.getActiveWindow() + ", but trying to show with parent " + getParent();
			super.show();
		}
		finally {
			activeDialog.remove(this);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					getParent().requestFocus();
				}
				
			});
		}
	}
	
	public void hide()
	{
		// Saves the real size before shrinking to zero; the next show restores it before
		// updateSize runs.
		restoreSize = getSize();
		setSize(0, 0);
		super.hide();
		activeDialog.remove(this);
	}
	
	public void updateSize()
	{
		if (!isResizable())
			pack();
		setLocationRelativeTo(getParent());
	}
	
	public static ModalDialog[] getAllResidentDialogs()
	{
		return allDialogs.keySet().toArray(new ModalDialog[allDialogs.size()]);
	}
	
	public static ModalDialog getActiveDialog()
	{
		return !activeDialog.empty() ? activeDialog.peek() : null;
	}
	
	public void waitCursorUp()
	{
		Util.invokeAndWait(new Runnable()
		{
			public void run()
			{
				waitCount++;
				if (waitCount == 1)
				{
					oldGlassPane = getGlassPane();
					JPanel glassPane = new JPanel();
					glassPane.setOpaque(false);
					// Swallows mouse events while the wait cursor is shown
					glassPane.addMouseListener(new MouseAdapter(){});
					setGlassPane(glassPane);
					glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					glassPane.setVisible(true);
				}
			}
		});
	}
	
	public void waitCursorDown()
	{
		Util.invokeAndWait(new Runnable()
		{
			public void run()
			{
				// Clamped at zero so an extra down call cannot drive the count negative and throw
				// off later up calls.
				waitCount = Math.max(0, waitCount - 1);
				if (waitCount == 0 && oldGlassPane != null)
				{
					setGlassPane(oldGlassPane);
					oldGlassPane.setVisible(false);
					oldGlassPane = null;
				}
			}
		});
	}
}
