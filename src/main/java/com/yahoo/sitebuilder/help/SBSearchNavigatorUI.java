/*
 * Search navigator delegate that shows the result tree when a finished search has entries, and
 * otherwise a panel with a localized empty-result message. Swing calls createUI to build the
 * delegate. installUI lets the base class create the tree first, then builds the empty-result
 * panel, which copies the tree's colors. searchFinished swaps the viewport content between those
 * two views.
 */
package com.yahoo.sitebuilder.help;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.Util;

import java.awt.BorderLayout;

import javax.help.JHelpSearchNavigator;
import javax.help.plaf.basic.BasicSearchNavigatorUI;
import javax.help.search.SearchEvent;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

public class SBSearchNavigatorUI extends BasicSearchNavigatorUI {

    /**
     * UIManager calls this static factory reflectively with the component being installed; the
     * cast requires that component to be a JHelpSearchNavigator.
     */
    public static ComponentUI createUI(JComponent x) {
        return new SBSearchNavigatorUI((JHelpSearchNavigator)x);
    }

    public SBSearchNavigatorUI(JHelpSearchNavigator b) {
        super(b);
    }
    
    public void installUI(JComponent c) {
        super.installUI(c);
        createEmptyResultDisplay();
    }
    
    protected void createEmptyResultDisplay() {
    	// The guard makes repeated installUI calls reuse the existing panel instead of building a
    	// new one.
    	if (emptyResultDisplay != null) return;
    	emptyResultDisplay = new JPanel(new BorderLayout());
    	emptyResultDisplay.setBackground(tree.getBackground());
    	AdvancedLabel label = new AdvancedLabel(Util.msg("help.search.result.empty"));
    	label.setBackground(tree.getBackground());
    	label.setForeground(tree.getForeground());
    	// The blank panel fills the CENTER area with the tree's background, which keeps the
    	// message label at the top.
    	JPanel classic = new JPanel();
    	classic.setBackground(tree.getBackground());
    	emptyResultDisplay.add(label, BorderLayout.NORTH);
    	emptyResultDisplay.add(classic, BorderLayout.CENTER);
    }

    protected JComponent emptyResultDisplay;

    public synchronized void searchFinished(SearchEvent e) {
        // Swap the result view on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    tree.getSelectionModel();
                    // The tree is shown only when lastTOCnode is null and the results root has at
                    // least one child; every other case shows the empty-result panel, and adding
                    // to the viewport replaces its current view.
                    if (lastTOCnode==null && topNode.getChildCount()>0) {
                        sp.getViewport().add(tree);
                    } else {
                        sp.getViewport().add(emptyResultDisplay);
                    }
                }
            });
        // This runs immediately, so the base class handles the event before the queued view swap
        // executes.
        super.searchFinished(e);            
    }
}
