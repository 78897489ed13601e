/*
 * Shows one Page inside a scroll pane, with the page sitting in a bordered panel that is centered
 * in the view or, for a max page, stretched to fill it. Control of layout stays here: this panel
 * has no layout manager and is the validate root, so any revalidate inside the page reaches
 * doLayout, which sizes the scroll pane and re-centers the page in the same pass. Clicking the
 * empty area around the page deselects everything on it. The nudge keystrokes are stripped from
 * the input maps of the scroll pane and its ancestors up to the root pane, both when the panel is
 * added to a window and after a look-and-feel change.
 */
package com.yahoo.sitebuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.PanelUI;

class PageScrollPane extends JPanel {
	private final Page page;
	private final JPanel border;
	private final JScrollPane pageScrollPane;
	private final JComponent main;
	private final boolean maxPage;

    public PageScrollPane(Page page) {
    	this(page, false);
    }

    public PageScrollPane(Page page, final boolean maxPage) {
    	super(null);

    	if (page == null) {
    		throw new NullPointerException("page is null");
    	}

    	this.page = page;
    	this.maxPage = maxPage;
    	// The overrides read border, which is only assigned further down, so they depend on being
    	// called after the constructor has finished.
    	this.main = new JPanel() {
        	@Override
			public void doLayout() {
    			if (maxPage) {
    				// Max page: the component should cover the entire width and
    				// height of the parent.
    				border.setBounds(0, 0, getWidth(), getHeight());
    			} else {
    				// User page: the component should be centered in the view
    				// horizontally and vertically.
    				Dimension preferredSize = border.getPreferredSize(); 
                	// Extra room is split evenly: with main at 800x600 and a preferred size of
                	// 600x400, border gets bounds (100, 100, 600, 400).
                	border.setBounds((getWidth() - preferredSize.width) / 2, (getHeight() - preferredSize.height) / 2,
                			preferredSize.width, preferredSize.height);
    			}
            }

        	@Override
			public boolean isOptimizedDrawingEnabled() {
                // Reports that children may overlap, so Swing paints through the whole hierarchy
                // instead of assuming the children are tiled.
                return false;
            }

            @Override
			public Dimension getMinimumSize() {
                // Main's minimum and preferred sizes are both the bordered page's preferred size,
                // so the scroll pane shows scroll bars rather than squeezing the page.
                return getPreferredSize();
            }

            @Override
			public Dimension getPreferredSize() {
                return border.getPreferredSize();
            }
        };

        border = new JPanel(new BorderLayout());
        border.add(page);
        if (!maxPage)
        	border.setBorder(UIManager.getBorder("Page.border"));
        main.add(border);
        // The listener is on main, so it only fires for presses on the margin around the page, not
        // on the page itself.
        main.addMouseListener(new MouseAdapter() {
        	@Override
			public void mousePressed(MouseEvent e) {
        		page.deselectAll();
            }
        });

        pageScrollPane = new JScrollPane(main) {
            @Override
            public boolean isValidateRoot() {
                // Declining to be a validate root passes revalidation up to this panel, whose
                // isValidateRoot returns true and whose doLayout re-centers the page.
                return false;
            }
        };

        // Scrolls 25 pixels per arrow step and 250 pixels per page step in both directions.
        pageScrollPane.getVerticalScrollBar().setUnitIncrement(25);
        pageScrollPane.getHorizontalScrollBar().setUnitIncrement(25);
        pageScrollPane.getVerticalScrollBar().setBlockIncrement(250);
        pageScrollPane.getHorizontalScrollBar().setBlockIncrement(250);

        add(pageScrollPane, BorderLayout.CENTER);
    }

    @Override
    public void setUI(PanelUI ui) {
    	super.setUI(ui);
    	// The JPanel constructor calls setUI before the fields are assigned, so border is still
    	// null on that first call.
    	if (border != null && !maxPage) {
            border.setBorder(UIManager.getBorder("Page.border"));
    	}
    	if (isShowing()) {
    		// Deferred so the cleanup runs after the current look-and-feel change has finished,
    		// since that change can install fresh input maps.
    		SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cleanMaps(pageScrollPane);
                }
            });
    	}
    }

    /**
     * Handles the parent chain first, then removes the four nudge keystrokes from this map, so no
     * inherited binding for them is left in the chain.
     */
    private static void cleanMap(InputMap map) {
    	if (map.getParent() != null) {
    		cleanMap(map.getParent());
    	}
    	map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeUp.keystroke")));
    	map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeLeft.keystroke")));
    	map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeRight.keystroke")));
    	map.remove(KeyStroke.getKeyStroke(Util.optMsg("action.nudgeDown.keystroke")));
    }

    static void cleanMaps(Component c) {
    	// Walks from c up through its ancestors, cleaning both the ancestor-of-focused and focused
    	// maps of each JComponent and stopping before the JRootPane.
    	while (c != null && !(c instanceof JRootPane)) {
    		if (c instanceof JComponent) {
    			cleanMap(((JComponent)c).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
    			cleanMap(((JComponent)c).getInputMap(JComponent.WHEN_FOCUSED));
    		}
    		c = c.getParent();
    	}
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Once the panel is in a displayable hierarchy its ancestors are known, so their maps can
        // be cleaned.
        cleanMaps(pageScrollPane);
    }

    @Override
	public boolean isValidateRoot() {
        return true;
    }

    public JComponent getMainPanel() {
    	return main;
    }

    public JScrollPane getScrollPane() {
        return pageScrollPane;
    }

    @Override
	public void doLayout() {
        // The scroll pane and main are laid out directly so the page is positioned within the same
        // layout pass.
        pageScrollPane.setBounds(0, 0, getWidth(), getHeight());
        pageScrollPane.doLayout();
        main.doLayout();
    }

    public Page getPage() {
        return page;
    }
}
