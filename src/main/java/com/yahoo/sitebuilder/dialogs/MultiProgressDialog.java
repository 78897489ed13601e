/*
 * Builds a modal progress dialog with an intro message, one cumulative progress bar, a fixed
 * number of labelled individual progress bars and a Cancel button that calls the abstract
 * cancel(). The whole layout is built once in init, which both constructors call right after the
 * superclass sets up the window. A subclass shows the dialog and then drives progress through the
 * accessors, setting values on each bar's 0..100 range and text on the row labels. The arrays
 * behind the accessors exist only once init has run.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.Util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public abstract class MultiProgressDialog extends ModalDialog {
    private JProgressBar[] individualProgressBars;
    private JLabel[] individualLabels;
    private JProgressBar cumulativeProgressBar;
    private JLabel message;
    private int count;

    public MultiProgressDialog(Frame parent, String title, String introText, int count) {
        super(parent, title);
        init(introText, count);
    }

    public MultiProgressDialog(Dialog parent, String title, String introText, int count) {
        super(parent, title);
        init(introText, count);
    }

    /**
     * One GridBagConstraints object is reused for every add; GridBagLayout keeps its own copy per
     * component, so later edits never move earlier components. Fields not reset carry over to the
     * next add, such as anchor WEST, which stays in force until the Cancel button.
     */
    protected void init(String introText, int count) {
        this.count = count;
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        message = new AdvancedLabel(introText);
        // REMAINDER ends the row, so the intro message spans the full width on its own line.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 6, 6, 6);
        c.fill = GridBagConstraints.BOTH;
        p.add(message, c);

        JLabel cumulativeLabel = new JLabel(Util.msg("progress.cumulative"));
        // Width 1 with no horizontal weight keeps the label at its own size, so the bar added next
        // takes all extra width.
        c.gridwidth = 1;
        c.weightx = 0;
        p.add(cumulativeLabel, c);
        
        cumulativeProgressBar = new JProgressBar(0, 100);
        c.insets = new Insets(3, 6, 3, 6);
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1;
        p.add(cumulativeProgressBar, c);
        
        // A count of 0 gives empty arrays and no individual rows; a negative count throws
        // NegativeArraySizeException here.
        individualProgressBars = new JProgressBar[count];
        individualLabels = new JLabel[count];
        
        for (int i = 0; i < count; i++) {
            // The single space gives the label a real text height, which sizes the fixed label box
            // below.
            individualLabels[i] = new JLabel(" ");
            c.insets = new Insets(3, 6, 3, 6);
            c.gridwidth = 1;
            c.weightx = 0;
            c.ipadx = 0;
            // Pinning minimum, preferred and maximum size to 150 pixels wide keeps the label
            // column steady while a subclass changes label text during progress.
            individualLabels[i].setMinimumSize(new Dimension(150, individualLabels[i].getPreferredSize().height));
            individualLabels[i].setPreferredSize(individualLabels[i].getMinimumSize());
            individualLabels[i].setMaximumSize(individualLabels[i].getMinimumSize());
            p.add(individualLabels[i], c);
            
            individualProgressBars[i] = new JProgressBar(0, 100);
            c.insets = new Insets(3, 6, 0, 6);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1;
            // ipadx of 100 adds 100 pixels to the bar's minimum width.
            c.ipadx = 100;
            p.add(individualProgressBars[i], c);
        }
        
        JButton cancel = new JButton(Util.msg("cancel"));
        cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
            });
        // The button keeps gridwidth REMAINDER from the last bar added, so it sits on its own row,
        // centred and unstretched because fill is NONE.
        c.insets = new Insets(12, 6, 6, 6);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        c.ipadx = 0;
        p.add(cancel, c);
        
        getContentPane().add(p);
        pack();
    }

    public int getIndividualProgressBarCount() {
        return count;
    }

    public JLabel getMessage() {
        return message;
    }

    /**
     * index must lie in 0..count-1, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public JLabel getIndividualLabel(int index) {
        return individualLabels[index];
    }

    public JProgressBar getCumulativeProgressBar() {
        return cumulativeProgressBar;
    }

    public JProgressBar getIndividualProgressBar(int index) {
        return individualProgressBars[index];
    }

    public abstract void cancel();

    /**
     * Focus is requested before the superclass shows the window, so the cumulative bar holds it
     * when the dialog opens.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            cumulativeProgressBar.requestFocus();
        }
        super.setVisible(visible);
    }
}
