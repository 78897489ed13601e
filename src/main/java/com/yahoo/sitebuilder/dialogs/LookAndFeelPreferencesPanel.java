/*
 * Builds a preferences panel where the user picks a look and feel, a base font family and size,
 * and eight theme colors, next to a live sample window with a menu bar, two toolbars and a tabbed
 * page. Every change in a combo box or color button calls updateLookAndFeelSample, which writes
 * the form's values into Preferences through apply(false), rebuilds the sample's UI delegates, and
 * on a later event-queue turn puts the earlier stored values and look and feel back. The updating
 * and ignoreThemeUpdate flags stop listeners from refreshing or overwriting colors while another
 * listener or a color button is setting values. apply() stores the choices and reinstalls the
 * application's look and feel only when some refresh ran after construction. The sample has its
 * mouse handling stripped, so it shows the chosen style without reacting to clicks.
 */
package com.yahoo.sitebuilder.dialogs;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.EmptyIcon;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.SiteBuilderTheme;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.TextElement;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalScrollBarUI;
import javax.swing.plaf.metal.MetalTheme;

/**
 * The Look and Feel preferences panel.
 */
public class LookAndFeelPreferencesPanel extends AbstractPreferencesPanel {
   private JComboBox lookAndFeel;
   private JComboBox fontFamily;
   private JComboBox fontSize;
   private JPanel themePanel;
   private TitledBorder themeBorder;
   private JLabel themeLabel;
   private JComboBox themeChooser;
   private JLabel primariesLabel;
   private ColorButton primary1;
   private ColorButton primary2;
   private ColorButton primary3;
   private JLabel secondariesLabel;
   private ColorButton black;
   private ColorButton secondary1;
   private ColorButton secondary2;
   private ColorButton secondary3;
   private ColorButton white;
   private JComponent lookAndFeelSample;
   private JScrollPane scrollPane;
   /**
    * Set by the look-and-feel and theme listeners while they run; the font listeners check it and
    * skip their own sample refresh while it is set.
    */
   private boolean updating;
   /**
    * Set by every sample refresh; apply reinstalls the look and feel only when it is true, and the
    * constructor clears it at its end because selecting the stored entries may already have run a
    * refresh.
    */
   private boolean changed;
   /**
    * Set by ThemeColorButton while it re-matches the theme combo, so the theme listener does not
    * copy the matched theme's colors back over the one just picked.
    */
   private boolean ignoreThemeUpdate;
   /**
    * menuBar and menu are assigned while the sample menu bar is built; menu ends up as the last
    * menu created and is the anchor for showing popup, which the help menu's updateUI keeps
    * pointing at its current popup menu.
    */
   private JMenuBar menuBar;
   private JMenu menu;
   private JPopupMenu popup;

   /**
    * Color button whose chooser, once closed, re-selects the theme entry that matches all eight
    * colors (or the custom entry) and refreshes the sample.
    */
   private class ThemeColorButton extends ColorButton {
      public ThemeColorButton(Color color) {
         super(color);
      }

      public void showColorChooser() {
         super.showColorChooser();

         // Keep the theme chooser listener from resetting the colors
         // while the selected theme is updated
         ignoreThemeUpdate = true;
         try {
            updateSelectedTheme();
            updateLookAndFeelSample();
         }
         finally {
            // Cleared in finally so a failing refresh cannot leave the theme listener switched off
            // for good.
            ignoreThemeUpdate = false;
         }
      }
   }

   /**
    * Lays out the form in a GridBagLayout, builds the sample, then adds the listeners; the theme
    * listener is added only after the stored theme is selected so that first selection does not
    * overwrite the stored colors.
    */
   protected LookAndFeelPreferencesPanel() {
      Container pane = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      // Look and Feel combo box
      AdvancedLabel lookAndFeelLabel =
         new AdvancedLabel(Util.msg("preferences.lookAndFeel.label"));
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(6, 6, 3, 3);
      pane.add(lookAndFeelLabel, c);

      lookAndFeel = new JComboBox();
      // Each entry pairs a display name with the numeric id written to Preferences; the theme
      // controls are enabled only for the entry with id 1040.
      lookAndFeel.addItem(new LookAndFeel(Util.msg("lookAndFeel.metal.name"),
         1040));
      lookAndFeel.addItem(new LookAndFeel(
         Util.msg("lookAndFeel.windows.name"),
         1041));
      lookAndFeelLabel.setLabelFor(lookAndFeel);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(6, 3, 3, 3);
      pane.add(lookAndFeel, c);

      // Base font
      AdvancedLabel fontLabel =
         new AdvancedLabel(Util.msg("preferences.font.label"));
      c.gridwidth = 1;
      c.insets = new Insets(3, 6, 3, 3);
      pane.add(fontLabel, c);

      fontFamily = Util.createFontChooser(false);
      // Removing the empty entry, a no-op when there is none, keeps the base font a named family.
      fontFamily.removeItem("");
      // Dialog stays selected when the stored family is not in the list; if the stored name occurs
      // more than once, the loop leaves the last match selected.
      fontFamily.setSelectedItem("Dialog");

      String selectedFontFamily =
         Preferences.get(Preferences.KEY_BASE_FONT_FAMILY);
      for (int i = 0; i < fontFamily.getItemCount(); i++) {
         if (selectedFontFamily.equals((String)fontFamily.getItemAt(i))) {
            fontFamily.setSelectedIndex(i);
         }
      }

      fontLabel.setLabelFor(fontFamily);
      c.insets = new Insets(3, 3, 3, 3);
      pane.add(fontFamily, c);

      // Only these six sizes are offered; a stored size outside them, such as 11, leaves the first
      // item, 10, selected.
      fontSize = new JComboBox(new Integer[] {
         new Integer(10), new Integer(12), new Integer(14),
         new Integer(16), new Integer(18), new Integer(20) });

      int selectedFontSize = Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE);

      for (int i = 0; i < fontSize.getItemCount(); i++) {
         if (selectedFontSize == ((Integer)fontSize.getItemAt(i)).intValue()) {
            fontSize.setSelectedIndex(i);
         }
      }

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0;
      c.insets = new Insets(3, 3, 3, 6);
      pane.add(fontSize, c);

      // Theme panel
      themePanel = new JPanel(new GridBagLayout());
      themeBorder = BorderFactory.createTitledBorder(
         Util.msg("preferences.theme.title"));
      themePanel.setBorder(themeBorder);
      themeLabel = new AdvancedLabel(Util.msg("preferences.theme.label"));
      c.gridwidth = 1;
      c.weightx = 0.0;
      c.insets = new Insets(0, 3, 3, 3);
      themePanel.add(themeLabel, c);

      // Theme chooser
      themeChooser = new JComboBox();
      themeLabel.setLabelFor(themeChooser);

      // The message "themes" is split on commas, spaces and tabs, and each token becomes a theme
      // built from that key.
      StringTokenizer st =
         new StringTokenizer(Util.msg("themes"), ", \t");
      while (st.hasMoreTokens()) {
         themeChooser.addItem(new SiteBuilderTheme(st.nextToken()));
      }

      // The no-argument theme is appended last; updateSelectedTheme treats the last item as the
      // custom fallback, so listed themes must be added before it.
      themeChooser.addItem(new SiteBuilderTheme());
      c.gridwidth = GridBagConstraints.REMAINDER;
      themePanel.add(themeChooser, c);

      // Secondary colors
      secondariesLabel =
         new AdvancedLabel(Util.msg("preferences.secondaries.label"));
      c.gridwidth = 1;
      c.insets = new Insets(3, 3, 5, 3);
      themePanel.add(secondariesLabel, c);

      // The five secondary buttons run from white to black in one row, each starting from its
      // stored color.
      white = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_WHITE));

      secondariesLabel.setLabelFor(white);
      themePanel.add(white, c);
      secondary3 = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_SECONDARY3));

      themePanel.add(secondary3, c);
      secondary2 = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_SECONDARY2));

      themePanel.add(secondary2, c);
      secondary1 = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_SECONDARY1));

      themePanel.add(secondary1, c);
      black = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_BLACK));

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0;
      themePanel.add(black, c);

      // Primary colors
      primariesLabel =
         new AdvancedLabel(Util.msg("preferences.primaries.label"));
      c.gridwidth = 1;
      c.weightx = 0.0;
      c.insets = new Insets(3, 3, 3, 3);
      themePanel.add(primariesLabel, c);

      primary3 = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_PRIMARY3));
      primariesLabel.setLabelFor(primary3);
      themePanel.add(primary3, c);

      primary2 = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_PRIMARY2));

      themePanel.add(primary2, c);
      primary1 = new ThemeColorButton(
         Preferences.getColor(Preferences.KEY_COLOR_PRIMARY1));

      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0;
      themePanel.add(primary1, c);

      // Add the theme panel
      c.insets = new Insets(3, 6, 6, 6);
      c.fill = GridBagConstraints.BOTH;
      pane.add(themePanel, c);
      setLayout(new GridBagLayout());

      // Fresh constraints put the form at the top center at its preferred size rather than
      // stretching it.
      c = new GridBagConstraints();
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.NORTH;
      add(pane, c);

      //
      // Look and Feel sample
      //
      JPanel samplePanel = new JPanel(new GridBagLayout()) {
         public void updateUI() {
            super.updateUI();
            setMinimumSize(new Dimension(300, 200));
            setPreferredSize(getMinimumSize());
         }
      };

      samplePanel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createBevelBorder(BevelBorder.LOWERED),
         BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(6, 6, 6, 6, Color.GRAY),
            BorderFactory.createBevelBorder(BevelBorder.RAISED))));

      // Create the sample and remove all its listeners
      lookAndFeelSample = createLookAndFeelSample();
      // The sample is display only, so its mouse listeners and mouse event delivery are removed
      // right after it is built.
      removeListeners(lookAndFeelSample);

      c.fill = GridBagConstraints.BOTH;
      samplePanel.add(lookAndFeelSample, c);
      c.weightx = 0.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(6, 6, 6, 6);
      add(samplePanel, c);

      //
      // Add listeners
      //

      // Look and Feel type
      lookAndFeel.addItemListener(new ItemListener() {
         // Runs on every selection change, including the one made in the constructor when the
         // stored id differs from the first entry; enables the theme controls and refreshes the
         // sample unless another refresh is already in progress.
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               LookAndFeel current =
                  (LookAndFeel)lookAndFeel.getSelectedItem();

               setThemeEnabled(current != null &&
                  current.id == 1040);

               if (!updating) {
                  updating = true;

                  try {
                     updateLookAndFeelSample();
                  }
                  finally {
                     updating = false;
                  }
               }
            }
         }
      });

      // Select the current look and feel
      int selectedLookAndFeel = Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL);
      // A stored id of 0 counts as no choice, so the application's system default id is used; an
      // id matching no entry keeps the first entry selected.
      if (selectedLookAndFeel == 0) {
         selectedLookAndFeel = ApplicationFrame.getSystemDefaultLookAndFeel();
      }

      for (int i = 0; i < lookAndFeel.getItemCount(); i++) {
         if (selectedLookAndFeel == ((LookAndFeel)lookAndFeel.getItemAt(i)).id) {
            lookAndFeel.setSelectedIndex(i);
         }
      }

      // Select the theme
      updateSelectedTheme();

      themeChooser.addItemListener(new ItemListener() {
         // Copies the chosen theme's eight colors into the buttons, and refreshes the sample once
         // after all eight are set; the custom entry is replaced by a newly built no-argument
         // theme before its colors are read.
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED &&
                !ignoreThemeUpdate) {
               updating = true;
               try {
                  SiteBuilderTheme current =
                     (SiteBuilderTheme)themeChooser.getSelectedItem();
                  if (current.getKey().equals("custom")) {
                     current = new SiteBuilderTheme(); // Grab current
                  }

                  primary1.setColor(current.getPrimary1());
                  primary2.setColor(current.getPrimary2());
                  primary3.setColor(current.getPrimary3());
                  secondary1.setColor(current.getSecondary1());
                  secondary2.setColor(current.getSecondary2());
                  secondary3.setColor(current.getSecondary3());
                  white.setColor(current.getWhite());
                  black.setColor(current.getBlack());
                  updateLookAndFeelSample();
               }
               finally {
                  updating = false;
               }
            }
         }
      });

      // Font
      fontFamily.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
               updateLookAndFeelSample();
            }
         }
      });

      fontSize.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
               updateLookAndFeelSample();
            }
         }
      });

      // Nothing has changed yet
      changed = false;
   }

   /**
    * Apply the changes.
    */
   public void apply() {
      apply(true);
   }

   /**
    * Writes every form value into Preferences; the casts need a selected item in each combo, which
    * the constructor's selections provide. The look and feel is reinstalled with the given update
    * flag only when changed is set, so apply() right after construction just saves values.
    */
   private void apply(boolean update) {
      // Save the current Look and Feel
      int id = ((LookAndFeel)lookAndFeel.getSelectedItem()).id;
      Preferences.setInt(Preferences.KEY_LOOK_AND_FEEL, id);

      // Save the fonts
      Preferences.set(Preferences.KEY_BASE_FONT_FAMILY,
         (String)fontFamily.getSelectedItem());

      Preferences.setInt(Preferences.KEY_BASE_FONT_SIZE,
         ((Integer)fontSize.getSelectedItem()).intValue());

      // Save the colors
      Preferences.setColor(Preferences.KEY_COLOR_PRIMARY1, primary1.getColor());
      Preferences.setColor(Preferences.KEY_COLOR_PRIMARY2, primary2.getColor());
      Preferences.setColor(Preferences.KEY_COLOR_PRIMARY3, primary3.getColor());
      Preferences.setColor(Preferences.KEY_COLOR_BLACK, black.getColor());

      Preferences.setColor(Preferences.KEY_COLOR_SECONDARY1, secondary1.getColor());
      Preferences.setColor(Preferences.KEY_COLOR_SECONDARY2, secondary2.getColor());
      Preferences.setColor(Preferences.KEY_COLOR_SECONDARY3, secondary3.getColor());
      Preferences.setColor(Preferences.KEY_COLOR_WHITE, white.getColor());

      if (changed) {
         ApplicationFrame.setLookAndFeel(id, update);
      }
   }

   /**
    * Calls MetalScrollBarUI's non-public configureScrollBarColors through reflection on the
    * sample's vertical scroll bar UI, so the bar reads its colors again from the current defaults;
    * nothing happens under other scroll bar UIs, and any failure is reported instead of thrown.
    */
   public void dispose() {
      try {
         // Reconfigure the sample's Metal scroll bar colors
         ScrollBarUI vsbui = scrollPane.getVerticalScrollBar().getUI();

         if (vsbui instanceof MetalScrollBarUI) {
            Method configureScrollBarColors =
               MetalScrollBarUI.class.getDeclaredMethod(
                  "configureScrollBarColors");

            configureScrollBarColors.setAccessible(true);

            configureScrollBarColors.invoke(vsbui);
         }
      }
      catch (Exception e) {
         Util.reportException(e);
      }
   }

   /**
    * On activation the help popup is opened two event-queue turns later, with its first item
    * armed; on deactivation it is hidden.
    */
   public void setActive(boolean active) {
      super.setActive(active);

      if (active) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // Open the help menu
               SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                     // Arm the first menu item
                     ((JMenuItem)popup.getComponent(0)).getModel().setArmed(true);

                     if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
                        // Use a fixed border for the popup menu under Metal
                        popup.setBorder(new FixedPopupMenuBorder());
                     }

                     // The x offset moves the popup left only when it would pass the menu bar's
                     // right edge: a bar 300 wide, a menu at x 250 and a popup 120 wide give
                     // min(0, 300 - 250 - 120) = -70, so the popup spans 180 to 300; when it fits,
                     // the offset is 0.
                     popup.show(menu, Math.min(0,
                        menuBar.getWidth() - menu.getX() -
                           popup.getPreferredSize().width), menu.getHeight()); 
                     // Stripped after show so the open popup does not react to the mouse.
                     removeListeners(popup);
                  }
               });
            }
         });
      }
      else {
         popup.setVisible(false);
      }
   }

   /**
    * Combo entry for one look and feel; toString supplies the text the combo displays, and id is
    * the value saved in Preferences.
    */
   private class LookAndFeel {
      String name;
      int id;

      public LookAndFeel(String name, int id) {
         this.name = name;
         this.id = id;
      }

      public String toString() { return name; }
   }

   /**
    * Popup border drawn with the Metal theme colors read when the border is created, so later
    * theme changes do not affect an existing border; its insets come from a static object shared
    * by every instance.
    */
   public static class FixedPopupMenuBorder extends AbstractBorder implements UIResource {
      protected static Insets borderInsets = new Insets(3, 1, 2, 1);

      // colors
      private Color darkShadow =
         MetalLookAndFeel.getPrimaryControlDarkShadow();
      private Color highlight =
         MetalLookAndFeel.getPrimaryControlHighlight();

      public FixedPopupMenuBorder() {
      }


      public void paintBorder(Component c, Graphics g, int x, int y,
            int w, int h) {
         // paint the border
         g.translate(x, y);
         g.setColor(darkShadow);
         g.drawRect(0, 0, w - 1, h - 1);
         g.setColor(highlight);  
         g.drawLine(1, 1, w - 2, 1);   // Top
         g.drawLine(1, 2, 1, 2);
         g.drawLine(1, h - 2, 1, h - 2);  // Bottom

         g.translate(-x, -y);
      }


      public Insets getBorderInsets(Component c) {
         return borderInsets;
      }


      /**
       * Copies the fixed insets into the caller's object and returns it, leaving the shared static
       * insets untouched.
       */
      public Insets getBorderInsets(Component c, Insets newInsets) {
         newInsets.top = borderInsets.top;
         newInsets.left = borderInsets.left;
         newInsets.bottom = borderInsets.bottom;
         newInsets.right = borderInsets.right;

         return newInsets;
      }
   }
   
   /**
    * Builds one menu for each token of the message "menus", skipping debug, window and arrange;
    * each label and mnemonic comes from parsing "menu.<token>.name". Only the help menu gets
    * items.
    */
   private JMenuBar createSampleMenuBar() {
      menuBar = new JMenuBar();
      StringTokenizer st = new StringTokenizer(Util.msg("menus"), ", \t");
      while (st.hasMoreTokens()) {
         final String token = st.nextToken();
         if (token.equals("debug") || token.equals("window") ||
            token.equals("arrange")) {
            continue;
         }

         LabelInfo labelInfo = LabelInfo.parse(Util.msg("menu." + token + ".name"));

         if (!token.equals("help")) {
            menu = new JMenu(labelInfo.getText());
         }
         else {
            // updateUI also runs while the menu is constructed, so popup is set as soon as the
            // help menu exists and is set again after every UI update.
            menu = new JMenu(labelInfo.getText()) {
               public void updateUI() {
                  super.updateUI();
                  getModel().setArmed(true);
                  popup = getPopupMenu();
               }
            };
         }

         menu.setMnemonic(labelInfo.getMnemonic());
         menu.setDisplayedMnemonicIndex(labelInfo.getMnemonicIndex());

         if (token.equals("help")) {
            StringTokenizer st1 = new StringTokenizer(
               Util.msg("menu." + token + ".actions"), ", \t");

            // Items come from the help actions message; "-" adds a separator.
            while (st1.hasMoreTokens()) {
               final String token1 = st1.nextToken();
                  if (token1.equals("-")) {
                     menu.addSeparator();
                     continue;
                  }

               JMenuItem menuItem = new JMenuItem(
                  ApplicationFrame.getInstance().getAction(token1)) {
                  // Chooses the icon again after every UI update: when the look and feel shows
                  // menu icons, the action's configured icon or a blank 16 by 16 one so labels
                  // line up, otherwise none.
                  public void updateUI() {
                     super.updateUI();

                     if (UIManager.getBoolean("MenuItem.displayIcon")) {
                        Icon icon = Util.getIcon(
                           Util.optMsg("action." + token1 + ".icon"));

                        if (icon == null) {
                           icon = new EmptyIcon(16, 16);
                        }

                        setIcon(icon);
                     }
                     else {
                        setIcon(null);
                     }

                     setDisabledIcon(null);
                  }
               };

               if (menuItem.getIcon() == null) {
                  menuItem.setIcon(new EmptyIcon(16, 16));
               }

               // Accelerators are cleared so the sample items show no key shortcuts.
               menuItem.setAccelerator(null);
               menu.add(menuItem);
            }
         }

         menuBar.add(menu);
      }

      return menuBar;
   }

   /**
    * Non-floating rollover toolbar whose buttons show only icons, one per token of
    * "toolbar.actions", with "-" giving separators; the buttons have no actions.
    */
   private JToolBar createSampleToolBar() {
      JToolBar result = new JToolBar();
      result.setFloatable(false);
      result.setRollover(true);

      StringTokenizer st = new StringTokenizer(
         Util.msg("toolbar.actions"), ", \t");

      while (st.hasMoreTokens()) {
         final String token = st.nextToken();
         if (token.equals("-")) {
            result.addSeparator();
            continue;
         }

         JButton button = new JButton() {
            // The icon is set in setUI, so it is loaded again after every UI update; a token with
            // no icon message gets a button with no icon.
            public void setUI(ButtonUI ui) {
               super.setUI(ui);

               String icon = Util.optMsg("action." + token + ".icon");
               if (icon != null) {
                  setIcon(Util.getIcon(icon));
               }
            }
         };

         button.setMargin(new Insets(0, 0, 0, 0));
         result.add(button);
      }

      return result;
   }

   /**
    * Same pattern as the main toolbar for "text.toolbar.actions", except the font and size tokens
    * become combos holding one fixed sample entry each, with a 4 pixel strut before the size
    * combo.
    */
   private JToolBar createSampleTextToolBar() {
      JToolBar result = new JToolBar();
      result.setFloatable(false);
      result.setRollover(true);
      StringTokenizer st = new StringTokenizer(
         Util.msg("text.toolbar.actions"), ", \t");

      while (st.hasMoreTokens()) {
         final String token = st.nextToken();
         if (token.equals("-")) {
            result.addSeparator();
            continue;
         }

         if (token.equals("$fontChooser")) {
            JComboBox fontChooser = new JComboBox();
            fontChooser.addItem("Times New Roman");
            result.add(fontChooser);
            continue;
         }

         if (token.equals("$sizeChooser")) {
            JComboBox sizeChooser = new JComboBox();
            sizeChooser.addItem("16");
            result.add(Box.createHorizontalStrut(4));
            result.add(sizeChooser);
            continue;
         }

         JButton button = new JButton() {
            public void setUI(ButtonUI ui) {
               super.setUI(ui);
               // Unlike the main toolbar, this uses Util.msg, so every token here is expected to
               // have an icon message.
               setIcon(Util.getIcon(Util.msg("action." + token + ".icon")));
            }
         };

         button.setMargin(new Insets(0, 0, 0, 0));
         result.add(button);
      }

      return result;
   }

   /**
    * Returns a Metal theme holding the eight colors the buttons show at the moment of the call, so
    * each paint of the sample sees the latest edits.
    */
   protected MetalTheme getCurrentTheme() {
      return new DefaultMetalTheme() {
         private FontUIResource controlFont;
         private FontUIResource userFont;
         private ColorUIResource primary1 =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.primary1.getColor());
         private ColorUIResource primary2 =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.primary2.getColor());
         private ColorUIResource primary3 =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.primary3.getColor());
         private ColorUIResource secondary1 =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.secondary1.getColor());
         private ColorUIResource secondary2 =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.secondary2.getColor());
         private ColorUIResource secondary3 =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.secondary3.getColor());
         private ColorUIResource white =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.white.getColor());
         private ColorUIResource black =
            new ColorUIResource(LookAndFeelPreferencesPanel.this.black.getColor());

         public ColorUIResource getPrimary1() { return primary1; }
         public ColorUIResource getPrimary2() { return primary2; }
         public ColorUIResource getPrimary3() { return primary3; }
         public ColorUIResource getBlack() { return black; }
         public ColorUIResource getSecondary1() { return secondary1; }
         public ColorUIResource getSecondary2() { return secondary2; }
         public ColorUIResource getSecondary3() { return secondary3; }
         public ColorUIResource getWhite() { return white; }
      };
   }
         
   protected JComponent createLookAndFeelSample() {
      // Metal's current theme is global, so it is swapped to the form's colors only while the
      // sample paints, and a new SiteBuilderTheme is installed afterward for the rest of the
      // application.
      JRootPane result = new JRootPane() {
         public void paint(Graphics g) {
            MetalLookAndFeel.setCurrentTheme(getCurrentTheme());
            super.paint(g);
            MetalLookAndFeel.setCurrentTheme(new SiteBuilderTheme());
         }
      };

      JMenuBar menuBar = createSampleMenuBar();
      JMenu help = (JMenu)menuBar.getComponent(menuBar.getComponentCount() - 1);
      result.setJMenuBar(menuBar);
      Container pane = result.getContentPane();
      pane.setLayout(new GridBagLayout());
      
      GridBagConstraints c = new GridBagConstraints();
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      pane.add(createSampleToolBar(), c);
      pane.add(createSampleTextToolBar(), c);

      c.weighty = 1.0;
      c.fill = GridBagConstraints.BOTH;
      JTabbedPane tabs = new JTabbedPane();
      // The page has zero margins and one text element at 5, 5, 200 by 30 showing the sample text;
      // the scroll pane is kept in a field for dispose.
      Page page = new Page();
      page.setXMargin(0);
      page.setYMargin(0);

      TextElement element = new TextElement("<html><font size=5>" +
         Util.msg("preferences.lookAndFeel.sample") +
         "</font></html>");
      element.setBounds(5, 5, 200, 30);
      element.setPublishHorizontalAlignment(0);
      element.setPublishVerticalAlignment(0);
      page.add(element);

      scrollPane = new JScrollPane(page);
      tabs.addTab(Util.msg("preferences.lookAndFeel.sample") + ".html", scrollPane);
      tabs.addTab(Util.msg("preferences.lookAndFeel.sample") + "2.html",
         new JButton("foo"));
      pane.add(tabs, c);

      return result;
   }

   /**
    * Works depth first, children before the component itself; each listener array is read once
    * before the loop, so removing entries while looping skips none. A null component is ignored.
    */
   private void removeListeners(Component c) {
      if (c == null) {
         return;
      }

      if (c instanceof Container) {
         Container container = (Container)c;

         for (int i = 0; i < container.getComponentCount(); i++) {
            removeListeners(container.getComponent(i));
         }
      }

      MouseListener[] mouseListeners = c.getMouseListeners();
      for (int i = 0; i < mouseListeners.length; i++) {
         c.removeMouseListener(mouseListeners[i]);
      }

      MouseMotionListener[] mouseMotionListeners = c.getMouseMotionListeners();
      for (int i = 0; i < mouseMotionListeners.length; i++) {
         c.removeMouseMotionListener(mouseMotionListeners[i]);
      }

      // Component.disableEvents() is protected, so call it through reflection
      try {
         // Clearing the mouse and mouse-motion bits of the event mask stops the component from
         // processing those events even though it has no listeners left; a reflection failure is
         // reported and leaves the listeners already removed.
         Method disable = Component.class.getDeclaredMethod("disableEvents",
            new Class[] { long.class });
         disable.setAccessible(true);
         disable.invoke(c, new Object[] { new Long(AWTEvent.MOUSE_EVENT_MASK |
            AWTEvent.MOUSE_MOTION_EVENT_MASK) });
      }
      catch (Exception e) {
         Util.reportException(e);
      }
   }

   /**
    * Previews the form by temporarily making it the stored setting: the stored values are saved,
    * apply(false) writes the form's values and installs their look and feel, and the sample's UI
    * delegates are rebuilt under it.
    */
   private void updateLookAndFeelSample() {
      changed = true;

      final int oldId = Preferences.getInt(Preferences.KEY_LOOK_AND_FEEL);
      final String oldFontFamily =
         Preferences.get(Preferences.KEY_BASE_FONT_FAMILY);
      final int oldFontSize = Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE);
      final Color oldPrimary1 = Preferences.getColor(Preferences.KEY_COLOR_PRIMARY1);
      final Color oldPrimary2 = Preferences.getColor(Preferences.KEY_COLOR_PRIMARY2);
      final Color oldPrimary3 = Preferences.getColor(Preferences.KEY_COLOR_PRIMARY3);
      final Color oldBlack = Preferences.getColor(Preferences.KEY_COLOR_BLACK);
      final Color oldSecondary1 = Preferences.getColor(Preferences.KEY_COLOR_SECONDARY1);
      final Color oldSecondary2 = Preferences.getColor(Preferences.KEY_COLOR_SECONDARY2);
      final Color oldSecondary3 = Preferences.getColor(Preferences.KEY_COLOR_SECONDARY3);
      final Color oldWhite = Preferences.getColor(Preferences.KEY_COLOR_WHITE);

      apply(false);
      SwingUtilities.updateComponentTreeUI(lookAndFeelSample);
      // Rebuilding the UI delegates installs new mouse listeners, so they are stripped again.
      removeListeners(lookAndFeelSample);
      // Runs after the current events, putting back the saved values and look and feel, so the
      // sample keeps its preview delegates while the rest of the application returns to the stored
      // settings.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            Preferences.setInt(Preferences.KEY_LOOK_AND_FEEL, oldId);
            Preferences.set(Preferences.KEY_BASE_FONT_FAMILY, oldFontFamily);
            Preferences.setInt(Preferences.KEY_BASE_FONT_SIZE, oldFontSize);
            Preferences.setColor(Preferences.KEY_COLOR_PRIMARY1, oldPrimary1);
            Preferences.setColor(Preferences.KEY_COLOR_PRIMARY2, oldPrimary2);
            Preferences.setColor(Preferences.KEY_COLOR_PRIMARY3, oldPrimary3);
            Preferences.setColor(Preferences.KEY_COLOR_BLACK, oldBlack);
            Preferences.setColor(Preferences.KEY_COLOR_SECONDARY1, oldSecondary1);
            Preferences.setColor(Preferences.KEY_COLOR_SECONDARY2, oldSecondary2);
            Preferences.setColor(Preferences.KEY_COLOR_SECONDARY3, oldSecondary3);
            Preferences.setColor(Preferences.KEY_COLOR_WHITE, oldWhite);
            ApplicationFrame.setLookAndFeel(oldId, false);
            repaint();
         }
      });
   }

   /**
    * Checks every theme except the last, comparing all eight colors with equals, and selects the
    * first full match; if any color differs from every listed theme, for example only secondary2,
    * the last (custom) entry is selected.
    */
   private void updateSelectedTheme() {
      for (int i = 0; i < themeChooser.getItemCount() - 1; i++) {
         SiteBuilderTheme theme = (SiteBuilderTheme)themeChooser.getItemAt(i);

         if (theme.getBlack().equals(black.getColor()) &&
            theme.getWhite().equals(white.getColor()) &&
            theme.getPrimary1().equals(primary1.getColor()) &&
            theme.getPrimary2().equals(primary2.getColor()) &&
            theme.getPrimary3().equals(primary3.getColor()) &&
            theme.getSecondary1().equals(secondary1.getColor()) &&
            theme.getSecondary2().equals(secondary2.getColor()) &&
            theme.getSecondary3().equals(secondary3.getColor())) {
            themeChooser.setSelectedIndex(i);
            return;
         }
      }

      // Select the last element which is the "Custom" theme
      themeChooser.setSelectedIndex(themeChooser.getItemCount() - 1);
   }

   /**
    * Enables or disables all theme controls together and switches the border title between the
    * normal title color and controlShadow; the panel is repainted because changing the title color
    * does not repaint it.
    */
   private void setThemeEnabled(boolean enabled) {
      themeLabel.setEnabled(enabled);
      themeChooser.setEnabled(enabled);

      secondariesLabel.setEnabled(enabled);
      white.setEnabled(enabled);
      secondary3.setEnabled(enabled);
      secondary2.setEnabled(enabled);
      secondary1.setEnabled(enabled);
      black.setEnabled(enabled);

      primariesLabel.setEnabled(enabled);
      primary3.setEnabled(enabled);
      primary2.setEnabled(enabled);
      primary1.setEnabled(enabled);

      themeBorder.setTitleColor(enabled ? UIManager.getColor("TitledBorder.titleColor") :
         UIManager.getColor("controlShadow"));
      themePanel.repaint();
   }
}
