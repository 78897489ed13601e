/*
 * Lets the user pick a page template, or a blank page, from a tree of templates that a background
 * thread fills in, and shows a preview of the selection. A single lazily created dialog instance
 * is reused by show, which resets the result, blocks in setVisible and then asks
 * getSelectedTemplate for the choice. The radio buttons, tree selection, mouse and focus listeners
 * keep the radio state, the wizard button and the preview in step with each other. flush reloads
 * the tree of the existing instance so later calls see a fresh list.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.EmptyIcon;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.RelativePathTree;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.templates.Template;
import com.yahoo.sitebuilder.templates.TemplateFactory;
import com.yahoo.sitebuilder.templates.WizardTemplate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TemplateChooserDialog extends ModalDialog {

  /**
   * Guards creation of the shared instance in show and its read in flush.
   */
  private static Object instanceLock = new String("instanceLock");
  /**
   * The one dialog reused by every call to show, created on first use and kept afterwards.
   */
  private static TemplateChooserDialog instance;

  private RelativePathTree chooser;
  private JRadioButton blankPageRB;
  private JRadioButton templatePageRB;
  private AdvancedLabel previewLabel;
  private JButton runWizardButton;
  /**
   * Set to true only by a double-click on a template or by OK with a template chosen; show resets
   * it to false before each display.
   */
  private boolean result;

  /** Shows this dialog modally and returns when it closes.
    * @return the selected Template, or null if none selected */
  public static Template show(Frame parent) {
    TemplateChooserDialog localInstance = null;
    synchronized (TemplateChooserDialog.instanceLock) {
      TemplateChooserDialog instance = TemplateChooserDialog.instance;
      if (instance == null) {
        instance = new TemplateChooserDialog(parent);
        TemplateChooserDialog.instance = instance;
      }
      localInstance = instance;
    }
    // Resets any result left from an earlier showing, so a cancel now returns null.
    localInstance.result = false;
    localInstance.setVisible(true);
    if (localInstance.getResult()) {
      return localInstance.getSelectedTemplate();
    }
    return null;
  }

  // -------------------------------------------------------------------------

  private TemplateChooserDialog(Frame parent) {
    // Create and configure dialog:
    super(parent, Util.msg("template.chooser.dialog.title"));
    JComponent pane = (JComponent)getContentPane();
    pane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
    pane.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(6,6,0,3);

    JLabel chooseMessage = new JLabel(Util.msg("template.chooser.dialog.choose.message"));
    pane.add(chooseMessage, c);

    JPanel radioButtons = new JPanel(new GridLayout(2, 1));
    c.insets = new Insets(6,3,0,3);
    c.gridwidth = 1;
    blankPageRB = new JRadioButton("", true);
    LabelInfo.configureButton(blankPageRB, Util.msg("template.chooser.dialog.choose.create.new"));
    // Choosing a blank page drops any tree selection, so the preview and getSelectedTemplate no
    // longer point at a template.
    blankPageRB.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (blankPageRB.isSelected()) {
          chooser.clearSelection();
        }
      }
    });
    radioButtons.add(blankPageRB);
    c.gridheight = 1;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0,3,0,3);
    templatePageRB = new JRadioButton("");
    LabelInfo.configureButton(templatePageRB, Util.msg("template.chooser.dialog.choose.create.template"));
    radioButtons.add(templatePageRB);
    ButtonGroup newPageGroup = new ButtonGroup();
    newPageGroup.add(blankPageRB);
    newPageGroup.add(templatePageRB);

    c.gridwidth = GridBagConstraints.REMAINDER;
    pane.add(radioButtons, c);

    // Create and configure splitPane:
    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true) {
      public void updateUI() {
        super.updateUI();
        setBorder(null);
        setDividerSize(4);
      }
    };

    // Setup left side of splitPane:
    chooser = createChooser();
    // The update is deferred with invokeLater, so it runs after the current event has been
    // handled. While the blank radio is still on, getSelectedTemplate returns the blank template,
    // which is not null, so a new tree selection switches the radio to the template option.
    chooser.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            Template selected = getSelectedTemplate();
            // The wizard button is enabled only for a WizardTemplate, which the cast in its action
            // listener relies on.
            if (selected != null && (selected instanceof WizardTemplate)) {
              runWizardButton.setEnabled(true);
            }
            else {
              runWizardButton.setEnabled(false);
            }
            if (selected != null && chooser.getSelectionCount() > 0) {
              templatePageRB.setSelected(true);
            }
            updateIcon();
          }
        });
      }
    });
    chooser.addMouseListener(new MouseAdapter() {
      // Pressing a folder row (any node that is not a Template) expands it. Pressing a LinkLabel
      // row arms it and repaints that row at once, so it looks pressed before the mouse is
      // released.
      public void mousePressed(MouseEvent e) {
        TreePath selectedPath = chooser.getPathForLocation(e.getX(), e.getY());
        if (e.getClickCount() == 1 && selectedPath != null) {
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
          Object userObject = node.getUserObject();
          if (!(userObject instanceof Template)) {
            if (!chooser.isExpanded(selectedPath)) {
              chooser.expandPath(selectedPath);
            }
          }
          if (userObject instanceof LinkLabel) {
            armed = (LinkLabel)userObject;
            armed.getModel().setArmed(true);
            armedPath = selectedPath;
            chooser.paintImmediately(chooser.getPathBounds(armedPath));
          }
        }
      }
      // The link fires only if the mouse is released over the same LinkLabel that was armed.
      // Releasing anywhere else just disarms it, and both cases clear armed and armedPath.
      public void mouseReleased(MouseEvent e) {
        if (armed != null) {
          armed.getModel().setArmed(false);
          chooser.paintImmediately(chooser.getPathBounds(armedPath));
          TreePath releasePath = chooser.getPathForLocation(e.getX(), e.getY());
          if (releasePath != null) {
            Object releaseObject = ((DefaultMutableTreeNode)releasePath.getLastPathComponent()).getUserObject();
            if (releaseObject == armed) {
              armed.doClick();
            }
          }
          armed = null;
          armedPath = null;
        }
      }
      // A double-click on a template accepts the dialog, the same as pressing OK.
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1 && getSelectedTemplate() != null) {
          result = true;
          hide();
        }
      }
    });
    chooser.addFocusListener(new FocusAdapter() {
      // Moving focus into the tree implies the template option, so the radio follows it.
      public void focusGained(FocusEvent e) {
        templatePageRB.setSelected(true);
      }
    });
    JPanel leftPane = new JPanel(new GridBagLayout());
    JScrollPane sp = new JScrollPane(chooser);
    sp.setMinimumSize(new Dimension(250,150));
    sp.setPreferredSize(sp.getMinimumSize());
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0,0,0,0);
    leftPane.add(sp, c);

    JButton download = new JButton();
    if (Util.useButtonMargins()) {
      download.setMargin(new Insets(2,2,2,2));
    }
    download.setFont(download.getFont().deriveFont(download.getFont().getSize()-1f));
    LabelInfo.configureButton(download, Util.msg("download.content.button.label"));
    download.setIcon(Util.getIcon("DownloadNewContent.gif"));
    // Reuses the application frame's downloadNewContent action. After new content arrives, flush
    // can refresh this tree.
    download.addActionListener(ApplicationFrame.getInstance().getAction("downloadNewContent"));
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.insets = new Insets(6,0,0,0);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    leftPane.add(download, c);
    splitPane.add(leftPane);

    // Setup right side of splitPane:
    JPanel rightPane = new JPanel(new GridBagLayout());
    rightPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, UIManager.getColor("controlDkShadow")));
    // Preview settings are applied in updateUI so they survive a look-and-feel change. Its size is
    // fixed at 150x175 for both minimum and preferred.
    previewLabel = new AdvancedLabel("", SwingConstants.CENTER) {
      public void updateUI() {
        super.updateUI();
        setBackground(UIManager.getColor("window"));
        setOpaque(true);
        setForeground(new Color(128,128,128));
        Font font = getFont();
        setFont(new FontUIResource(font.getFamily(), Font.ITALIC, font.getSize()-2));
      }
      public Dimension getMinimumSize() {
        return new Dimension(150,175);
      }
      public Dimension getPreferredSize() {
        return getMinimumSize();
      }
    };
    previewLabel.setAntialiased(true);
    previewLabel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlDkShadow")));
    // At this point nothing is selected in the tree and the blank radio is on, so the preview
    // starts with the blank template's large icon.
    updateIcon();
    c.anchor = GridBagConstraints.NORTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(5,5,5,5);
    rightPane.add(previewLabel, c);
    runWizardButton = new JButton(Util.msg("template.chooser.dialog.run.wizard.button.label")) {
      public void updateUI() {
        super.updateUI();
        setIcon(Util.getIcon("WizardGears.gif"));
      }
    };
    // The cast is safe because the button is enabled only while a WizardTemplate is selected.
    runWizardButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        hide();
        ((WizardTemplate)getSelectedTemplate()).create();
      }
    });
    runWizardButton.setEnabled(false);
    c.anchor = GridBagConstraints.SOUTH;
    c.insets = new Insets(0,5,5,5);
    rightPane.add(runWizardButton, c);

    // Add rightPane to splitPane:
    splitPane.add(rightPane);

    // Add splitPane to frame:
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0,25,3,10);
    pane.add(splitPane, c);

    // Add OKCancelButtonPanel:
    c.insets = new Insets(6,3,6,3);
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = Util.getButtonAlignment();
    OKCancelButtonPanel buttonPanel = new OKCancelButtonPanel(this, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // OK closes only when getSelectedTemplate returns a template. Otherwise it expands the
        // selected folder, if there is one, and warns the user.
        if (getSelectedTemplate() != null) {
          result = true;
          dispose();
        }
        else {
          TreePath path = chooser.getLeadSelectionPath();
          if (path != null) {
            chooser.expandPath(path);
          }
          JOptionPane.showMessageDialog(TemplateChooserDialog.this, Util.msg("template.chooser.dialog.please.choose.warning"), Util.msg("template.chooser.dialog.title"), JOptionPane.WARNING_MESSAGE);
        }
      }
    }, "context.template.chooser.dialog");
    buttonPanel.setCancelAction(JOptionPane.CANCEL_OPTION);
    pane.add(buttonPanel, c);
  }

  /**
   * Serializes loadTemplates, so a reload from flush cannot interleave with the initial load of
   * the same tree.
   */
  private Object lock = new String("lock");
  /**
   * Runs on a background thread. Clearing and filling the tree are done on the event thread with
   * invokeAndWait, while fetching the templates stays off it. If getAllTemplates returns null, the
   * tree stays empty and loaded stays false, so the root keeps reading "Loading List...".
   * Templates whose isVisible is false are skipped.
   */
  protected void loadTemplates(RelativePathTree chooser) {
    synchronized (lock) {
      loaded = false;
      Util.invokeAndWait(new Runnable() {
        public void run() {
          chooser.clear();
        }
      });
      final Template[] templates = TemplateFactory.getAllTemplates();
      if (templates != null) {
        Util.invokeAndWait(new Runnable() {
          public void run() {
            loaded = true;
            for (int i=0; i<templates.length; i++) {
              if (templates[i].isVisible()) {
                chooser.addNode(templates[i], templates[i].getLogicalPath());
              }
            }
            chooser.expandRow(0);
          }
        });
      }
    }
  }

  /**
   * Read by the root's toString and the renderer to choose between the loading label and the
   * normal label.
   */
  private boolean loaded;
  /**
   * The LinkLabel pressed but not yet released, with armedPath as its tree row. Both are null when
   * no link is armed.
   */
  private LinkLabel armed;
  private TreePath armedPath;
  protected RelativePathTree createChooser() {
    // The root's label is computed each time it is drawn, so it changes from the loading text to
    // "Templates" without replacing the node.
    Object root = new Object() {
      public String toString() {
        return loaded ? "Templates" : "Loading List...";
      }
    };
    RelativePathTree chooser = new RelativePathTree(root) {
      // Collapsing the root is refused, because it is a single-element path with state false.
      // Expanding the root, and any change to deeper paths, passes through.
      public void setExpandedState(TreePath path, boolean state) {
        if (path.getPathCount() > 1 || state) {
          super.setExpandedState(path, state);
        }
      }
      public void updateUI() {
        super.updateUI();
        // The renderer is created inside updateUI, so a look-and-feel change gets a fresh one.
        // User objects that are Components, such as LinkLabels, render as themselves. Templates
        // use their small icon, getIcon(0). The root gets a spacer icon and a bold italic font
        // only while loading.
        setCellRenderer(new DefaultTreeCellRenderer() {
          private Icon wizardIcon = Util.getIcon("WizardDocument.gif");
          public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Object node = ((DefaultMutableTreeNode)value).getUserObject();
            if (node instanceof Component) {
              return (Component)node;
            }
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            setFont(UIManager.getFont("Label.font"));
            if (node instanceof Template) {
              setIcon(((Template)node).getIcon(0));
            }
            else if (node == root && !loaded) {
              setIcon(new EmptyIcon(4,10));
              setFont(getFont().deriveFont(Font.BOLD | Font.ITALIC));
            }
            return this;
          }
        });
      }
      protected Comparator<DefaultMutableTreeNode> getNodeComparator() {
        return new Comparator<DefaultMutableTreeNode>() {
          public int compare(DefaultMutableTreeNode aNode,
                             DefaultMutableTreeNode bNode) {
            Object a = aNode.getUserObject();
            Object b = bNode.getUserObject();
            // Objects of the same Comparable class use their natural order, and mixed types
            // compare by their toString text. For example, a Template next to a folder name is
            // ordered by the two strings.
            if (a.getClass() == b.getClass() && a instanceof Comparable) {
              return ((Comparable)a).compareTo(b);
            }
            else {
              return String.valueOf(a).compareTo(String.valueOf(b));
            }
          }
        };
      }
    };
    chooser.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Loading starts on its own thread so the dialog can be built and shown while the list is
    // still being read.
    new Thread(ApplicationFrame.THREAD_GROUP, "LoadTemplates") {
      public void run() {
        loadTemplates(chooser);
      }
    }.start();
    // Called explicitly so the custom renderer is installed before the tree is first shown.
    chooser.updateUI();
    return chooser;
  }

  /**
   * With a lead path, a Template node shows its large icon, getIcon(1), and any other node shows
   * the prompt text. Without a lead path, the preview shows the blank template's icon when the
   * blank radio is on; otherwise it is left unchanged.
   */
  private void updateIcon() {
    TreePath path = chooser.getLeadSelectionPath();
    if (path != null) {
      Object selected = path.getLastPathComponent();
      if (selected instanceof DefaultMutableTreeNode) {
        Object userObject = ((DefaultMutableTreeNode)selected).getUserObject();
        if (userObject instanceof Template) {
          previewLabel.setText(null);
          previewLabel.setIcon(((Template)userObject).getIcon(1));
          return;
        }
      }
      previewLabel.setText(Util.msg("template.chooser.dialog.please.choose.message"));
      previewLabel.setIcon(null);
    }
    else {
      Template template = getSelectedTemplate();
      if (template != null) {
        previewLabel.setText(null);
        previewLabel.setIcon(template.getIcon(1));
      }
    }
  }

  public boolean getResult() {
    return result;
  }

  /**
   * The blank radio takes priority over the tree selection. Folder and link nodes yield null.
   */
  public Template getSelectedTemplate() {
    if (blankPageRB.isSelected()) {
      return TemplateFactory.getTemplate("blank");
    }
    TreePath path = chooser.getLeadSelectionPath();
    if (path == null) {
      return null;
    }
    Object selected = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
    return selected instanceof Template ? (Template)selected : null;
  }

  public void setVisible(boolean visible) {
    if (visible) {
      requestFocus();
    }
    super.setVisible(visible);
  }

  /**
   * Does nothing if the dialog has never been shown. Otherwise the existing tree is reloaded in
   * the background.
   */
  public static void flush() {
    synchronized (instanceLock) {
      if (instance != null) {
        final TemplateChooserDialog dialog = instance;
        new Thread(ApplicationFrame.THREAD_GROUP, "LoadTemplates") {
          public void run() {
            dialog.loadTemplates(dialog.chooser);
          }
        }.start();
      }
    }
  }

}
