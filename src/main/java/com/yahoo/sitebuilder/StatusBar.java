/*
 * Shows an application status bar: a left panel holding a message label and a normally hidden
 * progress bar, and a right label for mouse coordinates. Every visible change is handed to
 * Util.runInEventThread, so the synchronized methods only serialize the posting of updates, not
 * the updates themselves. showProgressBar switches into progress mode and returns a shared
 * ProgressTracker whose changes are copied into the bar; while the bar is visible, status messages
 * are ignored until hideProgressBar.
 */
package com.yahoo.sitebuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * "App level" status bar - shows generic messages and the current mouse X,Y coordinates when applicable.
 */
public class StatusBar extends JPanel {
    // message
    private JLabel statusMessage;

    // optional progress bar
    private JProgressBar progressBar;
    /**
     * Created on the first showProgressBar call and reused afterwards, so its single change
     * listener is registered only once.
     */
    private ProgressTracker progressTracker;
    
    // mouse coordinates
    private JLabel coordinates; 

    public StatusBar() {
        super(new GridBagLayout());
        setFont(new Font("Dialog", Font.PLAIN, 11));

        JComponent leftPanel = new JPanel(new GridBagLayout());
        // status message label
        statusMessage = new JLabel("Empty");
        // A null font makes the label inherit the 11-point font set on this panel.
        statusMessage.setFont(null);
        statusMessage.setText(null);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        leftPanel.add(statusMessage, c);
        
        // border for the left side
        Border border = new Border() {
            // Shared by the left panel and the coordinates label; paintBorder draws a sunken
            // rectangle starting 3 pixels down, matching the larger top inset.
            Insets insets = new Insets(4, 3, 2, 1);
            
            public Insets getBorderInsets(Component c) { return insets; }
            public boolean isBorderOpaque() { return true; }

            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                g.setColor(UIManager.getColor("control"));
                g.draw3DRect(x, y + 3, width - 1, height - 4, false);
            }
        };
        
        // add the progress bar
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 6, 1, 0);
        // The 100-pixel minimum width is reapplied inside updateUI so a look-and-feel change does
        // not reset it; the preferred size is pinned to the same value.
        progressBar = new JProgressBar() {
            @Override
            public void updateUI() {
                super.updateUI();
                setMinimumSize(new Dimension(100, 0));
                setPreferredSize(getMinimumSize());
            }
        };
        progressBar.setVisible(false);
        // The constraints object is reused, so the progress bar and the later components inherit
        // the vertical weight, BOTH fill and insets set above.
        leftPanel.add(progressBar, c);

        // add some glue to the end
        c.weightx = 1.0;
        // The glue takes all extra width, keeping the message and progress bar pressed to the
        // left.
        leftPanel.add(Box.createGlue(), c);
        
        leftPanel.setBorder(border);
        c.insets = new Insets(0, 0, 0, 0);
        // Added with weightx 1, so the left panel takes the spare width while the coordinates
        // label keeps its fixed size.
        add(leftPanel, c);
        
        // standard formatting
        coordinates = new JLabel();
        coordinates.setFont(null);
        coordinates.setBorder(border);
        
        // add the mouse x,y position and reserve room for it by sizing the label
        // to a sample text with bounds of 1000
        c.weightx = 0.0;
        c.insets = new Insets(0, 3, 0, 0);
        add(coordinates, c);
        setCoordinateBounds(1000, 1000, 1000, 1000);
        // Turns the size measured for the sample text into explicit minimum and preferred sizes,
        // so shorter coordinate strings later do not shrink the label or shift the layout.
        coordinates.setMinimumSize(coordinates.getMinimumSize());
        coordinates.setPreferredSize(coordinates.getMinimumSize());
        clearCoordinates();
    }
    
    public synchronized void setStatusMessage(final String message) {
        Util.runInEventThread(new Runnable() {
            public void run() {
                // suppress the status bar message if we're in progress bar mode
                if (! progressBar.isVisible()) {
                    statusMessage.setText(message);
                    validate();
                }
            }
        });
    }
    
    private synchronized void setProgressBarVisible(final boolean visible) {
        Util.runInEventThread(new Runnable() {
            public void run() {
                // Each show or hide resets the bar to zero so a new task does not start from the
                // previous value.
                progressBar.setValue(0);
                progressBar.setVisible(visible);
            }
        });
    }
    
    public synchronized ProgressTracker showProgressBar(String message) {
        // Clears any earlier progress state and message before the new ones are shown.
        hideProgressBar();
        
        if (progressTracker == null) {
            progressTracker = new ProgressTracker();
            progressTracker.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    Util.runInEventThread(new Runnable() {
                        public void run() {
                            // Maximum is set before value so the new value is not clamped against
                            // an older, smaller maximum.
                            progressBar.setMaximum(progressTracker.getMaximum());
                            progressBar.setValue(progressTracker.getCurrentValue());
                        }
                    });
                }
            });
        }
        // The message is posted before the bar becomes visible, because setStatusMessage drops
        // text while the bar is showing.
        setStatusMessage(message);
        setProgressBarVisible(true);
        return progressTracker;
    }
    
    public void hideProgressBar() {
        // Hiding comes first for the same reason, so the null message that clears the label is not
        // suppressed.
        setProgressBarVisible(false);
        setStatusMessage(null);
    }
    
    private synchronized void setCoordinateText(final String text) {
        Util.runInEventThread(new Runnable() {
            public void run() {
                coordinates.setText(text);
            }
        });
    }
    
    public void clearCoordinates() {
        setCoordinateText(null);
    }
    
    public void setCoordinates(int x, int y) {
        setCoordinateText("x, y: " + x + ", " + y);
    }

    public void setCoordinateBounds(int x, int y, int width, int height) {
        setCoordinateText("x, y: " + x + ", " + y + "  w, h: " + width + ", " + height);
    }
}
