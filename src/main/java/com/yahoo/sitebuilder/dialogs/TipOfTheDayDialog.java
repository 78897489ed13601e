/*
 * Shows one tip from a list in a small dialog, starting at a random tip, with a button to step
 * through the rest in a loop. The dialog is not modal, so show returns at once; the after callback
 * runs when the dialog is disposed by Close, by the window's close box or by any other dispose
 * call. Only the Close button stores the "show next time" checkbox in Preferences.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.CancelAction;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class TipOfTheDayDialog extends JDialog {

  /**
   * A dialog needs a Frame or Dialog owner, so the window is dispatched to the matching overload.
   * Any other window falls back to the application frame.
   */
  public static void show(Window parent, List tips, Runnable after) {
    if (parent instanceof Frame) {
      show((Frame)parent, tips, after);
    }
    else if (parent instanceof Dialog) {
      show((Dialog)parent, tips, after);
    }
    else {
      show(ApplicationFrame.getInstance(), tips, after);
    }
  }

  public static void show(Frame parent, List tips, Runnable after) {
    TipOfTheDayDialog dialog = new TipOfTheDayDialog(parent, tips, after);
    dialog.setVisible(true);
  }

  public static void show(Dialog parent, List tips, Runnable after) {
    TipOfTheDayDialog dialog = new TipOfTheDayDialog(parent, tips, after);
    dialog.setVisible(true);
  }

  // ---------------------------------------------------------------------------

  private int tipIndex;
  private List tips;
  private Runnable after;
  private JScrollPane scrollPane;
  private JEditorPane tip;

  private TipOfTheDayDialog(Frame parent, List tips, Runnable after) {
    super(parent, Util.msg("tip.dialog.title"));
    init(tips, after);
  }

  private TipOfTheDayDialog(Dialog parent, List tips, Runnable after) {
    super(parent, Util.msg("tip.dialog.title"));
    init(tips, after);
  }

  private void init(List tips, Runnable after) {
    setResizable(false);
    // Closing from the title bar goes through dispose, so after still runs, but the checkbox is
    // not saved in that case.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.tips = tips;
    this.after = after;

    Container pane = getContentPane();
    pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    JLabel icon = new JLabel(Util.getIcon("TipOfTheDayDialog.gif"));
    c.anchor = GridBagConstraints.NORTH;
    c.gridheight = 2;
    c.insets = new Insets(8,6,3,3);
    pane.add(icon, c);

    AdvancedLabel header = new AdvancedLabel(Util.msg("tip.dialog.header"));
    header.setAntialiased(true);
    // The header uses the base font preferences, bold on top of the base style, four points larger
    // than the base size.
    header.setFont(new Font(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY), Font.BOLD | Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE), Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) + 4));
    c.gridheight = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(6,3,3,8);
    pane.add(header, c);

    tip = new JEditorPane();
    tip.setContentType("text/html");
    tip.setEditable(false);
    tip.setMinimumSize(new Dimension(200, 125));
    tip.setPreferredSize(tip.getMinimumSize());
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(3,3,6,8);
    scrollPane = new JScrollPane(tip);
    pane.add(scrollPane, c);

    c.weightx = 0f;
    c.weighty = 0f;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    final JCheckBox showTips = new JCheckBox(Util.msg("tip.dialog.show.next.time"));
    showTips.setSelected(Preferences.getBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY));
    pane.add(showTips, c);

    c.gridwidth = 1;
    c.insets = new Insets(3,3,6,3);
    JButton next = new JButton("Next Tip");
    next.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        nextTip();
      }
    });
    pane.add(next, c);

    c.insets = new Insets(3,3,6,8);
    JButton close = new JButton("Close");
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Preferences.setBoolean(Preferences.KEY_SHOW_TIP_OF_THE_DAY, showTips.isSelected());
        dispose();
      }
    });
    pane.add(close, c);

    // Both buttons get the larger of their two preferred sizes so they match.
    Dimension size = Util.max(next.getPreferredSize(), close.getPreferredSize());
    next.setMinimumSize(size);
    next.setPreferredSize(size);
    close.setMinimumSize(size);
    close.setPreferredSize(size);

    JRootPane rootPane = getRootPane();
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
    CancelAction cancelAction = new CancelAction(this);
    rootPane.getActionMap().put("cancel", cancelAction);
    // Enter triggers Next Tip, and Escape is mapped to the cancel action.
    rootPane.setDefaultButton(next);

    // tips must not be empty, because nextInt(0) throws an IllegalArgumentException.
    setTip(Util.random.nextInt(tips.size()));
    pack();
    setLocationRelativeTo(getParent());
  }

  public void setTip(int tipIndex) {
    this.tipIndex = tipIndex;
    // Each tip is wrapped in a div styled with the base font size and family preferences.
    // Resetting the caret and scroll bar shows the new tip from its top.
    tip.setText("<div style=\"font-size:" + Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE) + ";font-family:" + Preferences.get(Preferences.KEY_BASE_FONT_FAMILY) + "\">" + tips.get(tipIndex).toString() + "</div>");
    tip.setCaretPosition(0);
    scrollPane.getVerticalScrollBar().setValue(0);
  }

  public void nextTip() {
    // Wraps around to the first tip. For example, with 5 tips, index 4 goes to (4+1)%5 = 0.
    setTip((tipIndex + 1) % tips.size());
  }

  @Override
  public void dispose() {
    super.dispose();
    // Runs after the window is released, so the caller's follow-up work sees the dialog closed.
    if (after != null) {
      after.run();
    }
  }

}
