/*
 * Modal dialog that lets the user pick which web site's store to import. The constructors call
 * init, which lists every available site that has a store ID and shows the chooser, or shows an
 * upsell message with a change-user button when there are none. After the dialog closes, the
 * caller reads getResult and, if true, getSelectedStore. Changing user signs in on a background
 * thread and then rebuilds the dialog contents by calling init again on the event thread.
 */
package com.yahoo.sitebuilder.store;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ButtonPanel;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.SignInAction;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.FilestoreFactory.WebSite;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Dialog for choosing the store to import.
 * 
 */
public class ImportStoreChooserDialog extends ModalDialog {
	/**
	 * Becomes true only when a store is confirmed.
	 */
	private boolean[] result = { false };
	/**
	 * Set whenever OK is pressed, even if the user then declines the warning, so it should only be
	 * read when getResult is true.
	 */
	private WebSite selectedStore = null;

	public ImportStoreChooserDialog(Frame owner, String title) throws FilestoreException {
		super(owner, title);
		init();
	}

	public ImportStoreChooserDialog(Dialog owner, String title) throws FilestoreException {
		super(owner, title);
		init();
	}

	/**
	 * Initialize the dialog. If no Web Site is available, give upsell dialog,
	 * otherwise, let user choose available stores.
	 */
	private void init(){
		// Only sites with a non-null, non-empty store ID are added; the one matching
		// StoreManager's current store ID is preselected.
		final JComboBox storeComboBox = new JComboBox();
		Set<WebSite> webSites = FilestoreFactory.getAvailableWebSites();
		Iterator<WebSite> i = webSites.iterator();
		// Need to get rid of any websites without a valid store id.
		while (i.hasNext()) {
			WebSite webSite = i.next();
			if (webSite.getStoreID() != null && !webSite.getStoreID().equals("")) {
				storeComboBox.addItem(webSite);
				if (webSite.getStoreID().equals(StoreManager.getInstance().getStoreID())) {
					storeComboBox.setSelectedItem(webSite);
				}
			}
		}
		// With no qualifying site, the upsell is shown instead of the chooser.
		if (storeComboBox.getItemCount() < 1) {
			displayUpsellDialog();
			return;
		}
		displayStoreChooser(storeComboBox);
	}
	
	/**
	 * Displays the upsell dialog and provides the change user button.
	 */
	private void displayUpsellDialog() {
		// The message pane and the button row are stacked in one column, because gridy is RELATIVE
		// and gridx stays 0.
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 6, 6, 6);
		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;

		Component p = Util.createEditorPane(Util.msg("store.no.store.upsell"), UIManager.getFont("Label.font"));
		pane.add(p, c);

		// Shared by the Cancel button and the Escape key binding below.
		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		JButton cancel = new JButton(cancelAction);
		cancel.setText(Util.msg("cancel"));

		JButton changeUser = new JButton(new AbstractAction() {
			// Sign-in runs off the event thread. If no cookies exist afterwards, sign-in is
			// treated as not completed and the dialog closes; otherwise the contents are cleared
			// and init runs again, which may show the chooser or the upsell.
			public void actionPerformed(ActionEvent e) {
				// Sign-in runs on its own thread in the application group. The chooser is then
				// built on the event thread.
				new Thread(ApplicationFrame.THREAD_GROUP, "ChangeUser") {
					public void run() {
						((SignInAction) Util.getAction(ApplicationFrame.getInstance(), "signIn")).doSignIn(true, "");
						if (Util.getCookies() == null) {
							dispose();
						} else {
							Util.runInEventThread(new Runnable() {
								public void run() {
									getContentPane().removeAll();
									init();
								}
							});
						}
					}
				}.start();
			}
		});

		// Records the mnemonic letters already taken, so the button gets one that does not clash.
		Set<Character> usedMnemonics = new HashSet<Character>();
		LabelInfo.configureButton(changeUser, Util.msg("store.change.user.to.name"), usedMnemonics);

		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.addButton(changeUser);
		buttonPanel.addButton(cancel);

		c.fill = GridBagConstraints.NONE;
		c.anchor = Util.getButtonAlignment();
		getContentPane().add(buttonPanel, c);
		
		JRootPane rootPane = getRootPane();
		// Any existing Escape binding on the root pane is removed before Escape is mapped to
		// cancelAction.
		KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
		Util.removeKeyStroke(rootPane, escape);
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "cancel");
		rootPane.getActionMap().put("cancel", cancelAction);

		// The dialog is only shown if it is not already visible, so a rebuild after sign-in reuses
		// the open dialog.
		pack();
		if (!isVisible())
			setVisible(true);
	}
	
	/**
	 * @param storeComboBox
	 * Displays the store chooser with the already provided list of Web Sites.
	 */
	private void displayStoreChooser(final JComboBox storeComboBox) {
	    // The message spans the first row, the label and combo share the second, and the OK/Cancel
	    // panel sits in row 2.
	    Container pane = getContentPane();
	    pane.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6,6,6,6);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
	    pane.add(new AdvancedLabel(Util.msg("import.store.chooser.dialog.message")), c);

	    c.gridwidth = 1;
	    c.insets = new Insets(6,6,6,0);
	    pane.add(new JLabel(Util.msg("import.store.chooser.dialog.domains")), c);
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.insets = new Insets(6,6,6,6);
	    pane.add(storeComboBox, c);
	    
	    c.gridx = 0;
	    c.gridy = 2;
	    c.fill = GridBagConstraints.NONE;
	    c.anchor = Util.getButtonAlignment();
	    c.insets = new Insets(6, 3, 6, 3);
	    pane.add(new OKCancelButtonPanel(this, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Confirms at once when nothing is selected, no earlier store web site is
				// recorded, or the same one is chosen again. Otherwise a warning naming the old
				// store is shown, with No as the default. For example, old "a.com" and selected
				// "b.com" trigger the warning.
				selectedStore = (WebSite)storeComboBox.getSelectedItem();
				String oldStore = StoreManager.getInstance().getStoreWebSite();
				if (selectedStore == null ||  oldStore == null ||  oldStore.equals("") || selectedStore.toString().equals(oldStore)) {
					result[0] = true;
					dispose();
				} else {
					LabelInfo labelInfo = LabelInfo.parse(Util.msg("no"));
					Object[] options = {Util.msg("yes"), labelInfo.getText()};
	
					int choice = JOptionPane.showOptionDialog(Util.getActiveWindow(),
							Util.msg("store.choose.different.store.warning", oldStore),
							Util.msg("warning"),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							options,
							options[1]);
					 // YES_OPTION is 0, the index of "yes" in options. Choosing No or closing the
					 // warning leaves the dialog open with result still false.
					 if (choice == JOptionPane.YES_OPTION) {
						 result[0] = true;
						 dispose();
					 }
				}
			}
		}, "context.store.import"), c);

	    pack();
		if (!isVisible()) {
	    	this.setVisible(true);
		}
	}

	/**
	 * @return success - true if user didn't cancel, false otherwise.
	 * Get the status to know whether user choose or import or not.
	 */
	public boolean getResult() {
	    // Cancel and Escape never set it, so it stays false unless a choice was confirmed.
	    return result[0];
	}
	
	/**
	 * @return the store to import
	 */
	public WebSite getSelectedStore() {
		return selectedStore;
	}
}
