/*
 * Renders a hit-counter add-on as a bitmap in the editor and publishes its settings. A style id
 * formed as style + size*25 selects a pair of greyscale PGM images named by message keys: a strip
 * of ten digit glyphs and a background tile. CounterStyle tints the tile with the background
 * color, alpha-blends tinted digits over it, and caches both rasters. The element rebuilds its
 * image from addOnProperties whenever its data changes. The general tab drives a cloned preview
 * through listeners on the dialog controls, and apply copies the values back as one undoable edit.
 * Publishing stores derived style and length values, saves the image as a PNG thumbnail when
 * local, then defers to the add-on base class.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.ColorButton;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Represents a counter add-on element.
 */
public class CounterElement extends AddOnElement {
  /**
   * Current rendered counter; updateData replaces it, paintComponent draws it, and its size
   * defines the element size.
   */
  private BufferedImage counterImage;
  /**
   * True only while initialInsert runs, so that createGeneralTab can seed the font color from the
   * page during that call.
   */
  private boolean isInitialInsert = false;

  /**
   * A class representing a counter style.
   * This class has methods to get either the background style image or
   * the font style image, and a method to create an image based on a
   * value and style.
   */
  private class CounterStyle {
    /**
     * Rasters are loaded on first use and kept for the life of the style object; a failed load is
     * reported and leaves the field null, so a later call tries again.
     */
    private Raster rawImage;
    private Raster backgroundImage;
    /**
     * Combined id: for example, style 3 at size 1 gives 28, which selects the message keys naming
     * the image files.
     */
    private int styleID;

    public CounterStyle(final int styleID) {
      this.styleID = styleID;
    }

    /**
     * Return the style ID of the counter
     */
    public int getStyleID() {
      return styleID;
    }

    /**
     * Return the raw image as a BufferedImage
     */
    public Image getImage() {
      // Builds a greyscale image of the digit strip, which the style combo shows as this style's
      // icon.
      final Raster image = getRasterImage();
      final BufferedImage img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
      img.setData(rawImage);
      return img;
    }

    /**
     * Return the font style image
     */
    public Raster getRasterImage() {
      if (rawImage == null) {
        try {
          rawImage = getRawImage(Util.msg("addon.counter." + styleID + ".fontStyle"));
        } catch (IOException ex) {
          Util.reportException(ex);
        }
      }
      return rawImage;
    }

    /**
     * Return the background style image
     */
    public Raster getBackgroundImage() {
      if (backgroundImage == null) {
        try {
          backgroundImage = getRawImage(Util.msg("addon.counter." + styleID + ".backgroundStyle"));
        } catch (IOException ex) {
          Util.reportException(ex);
        }
      }
      return backgroundImage;
    }

    /**
     * Return a Raster image containing the contents of the input file
     * The file is assumed to be in .PGM format.
     * Reads only the 'raw' format.
     */
    private Raster getRawImage(final String url) throws IOException {
      final InputStream in = Util.loadURL(url);
      // ISO-8859-1 maps each byte to one char of the same value, so reader.read() below returns
      // raw pixel bytes in the range 0-255.
      final Reader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
      // check the 2-letter code - 'P5' for a raw format
      final int firstChar = reader.read();
      final int secondChar = reader.read();
      if (firstChar != 'P' || secondChar != '5') {
        throw new IllegalArgumentException("The file is not a PGM file");
      }
      // The header after the P5 magic is width, height and max grey value as text tokens, with #
      // comments skipped; one byte per pixel follows in row order.
      final StreamTokenizer lexer = new StreamTokenizer(reader);
      lexer.commentChar('#');
      if (lexer.nextToken() != StreamTokenizer.TT_NUMBER) {
        throw new IllegalArgumentException("Number expected (image width)");
      }
      final int width = (int) lexer.nval;
      if (lexer.nextToken() != StreamTokenizer.TT_NUMBER) {
        throw new IllegalArgumentException("Number expected (image height)");
      }
      final int height = (int) lexer.nval;
      if (lexer.nextToken() != StreamTokenizer.TT_NUMBER) {
        throw new IllegalArgumentException("Number expected (max grey value)");
      }
      // A max value above 255 would mean two-byte samples, which this reader does not handle.
      if (lexer.nval > 255) {
        throw new IllegalArgumentException("Can only process 8-bit greyscale");
      }
      final WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, width, height, 1, new Point());
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // Samples are rescaled to 0-255: with max 15, a byte of 15 gives 256/15*15 = 256,
          // clamped to 255, and a byte of 8 gives 136.
          raster.setSample(x, y, 0, Math.min(255, (int) (0x100 / (float) lexer.nval * reader.read())));
        }
      }
      in.close();
      return raster;
    }

    /**
    * Construct an Raster foreground image of the anti-aliased 
    * fonts to go onto the background image.
    */
    private BufferedImage constructForegroundImage(int presetValue, final int length, final Color fontColor) {
      // Each digit cell is one tenth of the strip width, and the output is length cells placed
      // side by side.
      final int height = getRasterImage().getHeight();
      final int width = getRasterImage().getWidth() / 10;
      final BufferedImage newImg = new BufferedImage(width * length, height, BufferedImage.TYPE_INT_ARGB);
      final Graphics g = newImg.getGraphics();

      // Digits are taken from the most significant down: for 42 with length 4, i=3 and i=2 give 0,
      // i=1 gives 4 and leaves 2, and i=0 gives 2, so the image reads 0042.
      for (int i = length - 1; i > -1; i--) {
        final int pos = presetValue / (int) Math.pow(10, i);
        presetValue -= pos * (int) Math.pow(10, i);
        final BufferedImage digit = drawDigit(pos, fontColor);
        g.drawImage(digit, width * (length - i - 1), 0, null);
      }
      g.dispose();
      return newImg;
    }

    /**
     * Cuts glyph pos from the strip, starting at column pos*width, and makes a solid font-color
     * image whose alpha is 255 minus the grey level. Black glyph pixels become opaque and white
     * ones transparent. rawImage is loaded by the getRasterImage call on the next line.
     */
    private BufferedImage drawDigit(final int pos, final Color fontColor) {
      final int height = getRasterImage().getHeight();
      final int width = getRasterImage().getWidth() / 10;
      final BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      final WritableRaster colorRaster = newImg.getRaster();

      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          final int p = pos * width + x;
          final int sample = rawImage.getSample(p, y, 0);
          colorRaster.setSample(x, y, 3, 0xFF - sample);
          colorRaster.setSample(x, y, 0, fontColor.getRed());
          colorRaster.setSample(x, y, 1, fontColor.getGreen());
          colorRaster.setSample(x, y, 2, fontColor.getBlue());
        }
      }
      newImg.setData(colorRaster);
      return newImg;
    }

    /**
     * Construct a color image of the counter based on the various
     * inputs provided.
     *
     * @param   length        the total elements in the counter
     * @param   bgColor       background color of the counter
     * @param   fontColor     font color of the counter   
     * @param   presetValue   custom value the counter should show  
     *
     * @return  image         the counter image to insert/publish
     */
    private BufferedImage constructCounterImage(final int length, final Color bgColor, final Color fontColor, final int presetValue) {
      final int height = getRasterImage().getHeight();
      final int width = getRasterImage().getWidth() / 10;
      // maxSample is the brightest background level, so the brightest tile pixel gets exactly the
      // background color and darker ones scale toward black. For example, a sample of 128 with max
      // 255 and red 200 gives red 100. If the tile is all zero, 0/0 is NaN and the cast yields 0.
      int maxSample = 0x00;
      // find the brightest background sample to scale the background color by
      final Raster bgImage = getBackgroundImage();
      for (int y = 0; y < bgImage.getHeight(); y++) {
        for (int x = 0; x < bgImage.getWidth(); x++) {
          maxSample = Math.max(maxSample, bgImage.getSample(x, y, 0));
        }
      }
      final BufferedImage newImg = constructForegroundImage(presetValue, length, fontColor);
      BufferedImage img = null;
      // A fully transparent background color selects an ARGB image so the background can carry
      // zero alpha; any other alpha gives an opaque RGB image.
      if (bgColor.getAlpha() == 0) {
        img = (new BufferedImage(width * length, height, BufferedImage.TYPE_INT_ARGB));
      } else {
        img = (new BufferedImage(width * length, height, BufferedImage.TYPE_INT_RGB));
      }

      final WritableRaster colorRaster = img.getRaster();

      for (int l = 0; l < length; l++) {
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            final int p = l * width + x;
            // The same tile columns 0..width-1 are repeated for each of the length cells, so the
            // tile must be at least one digit cell wide and as tall as the glyph strip.
            final int sample = backgroundImage.getSample(x, y, 0);
            colorRaster.setSample(p, y, 0, (int) ((float) sample / maxSample * bgColor.getRed()));
            colorRaster.setSample(p, y, 1, (int) ((float) sample / maxSample * bgColor.getGreen()));
            colorRaster.setSample(p, y, 2, (int) ((float) sample / maxSample * bgColor.getBlue()));
            if (bgColor.getAlpha() == 0) {
              colorRaster.setSample(p, y, 3, 0x00);
            }
          }
        }
      }
      img.setData(colorRaster);
      // place the fonts over the background image
      final Graphics g = img.getGraphics();
      // drawImage composites the digits by their alpha, so only glyph pixels cover the tinted
      // background.
      g.drawImage(newImg, 0, 0, null);
      g.dispose();
      return img;
    }

  } /*** end of CounterStyle class */


  /**
   * Creates a new instance of CounterElement.
   *
   * @param   url     The add-on URL
   */
  public CounterElement(final String url) {
    this(url, null);
  }

  /**
   * Creates a new instance of the CounterElement and provide a property map for it.
   *
   * @param   url               The add-on URL
   * @param   cachedProperties  The property map to create based on
   */
  public CounterElement(final String url, final Map<String, Object> cachedProperties) {
    super(url, cachedProperties);
    // The image is built right away, so addOnProperties must already hold style, size,
    // backgroundColor, transparent, useCounterValue, length and fontColor, or the casts in
    // getCounterImage fail.
    counterImage = getCounterImage();
    setElementSize(counterImage.getWidth(null), counterImage.getHeight(null));
    setPreferredSize(this.getSize());
    setOverlappable(true);
  }

  @Override
  public void paintComponent(final Graphics g) {
    final Rectangle innerBounds = getInnerBounds();
    // Drawn at the inner bounds origin without scaling, since the element size was set from the
    // image itself.
    g.drawImage(counterImage, innerBounds.x, innerBounds.y, null);
  }

  /**
   * Notification that something in the form changed.
   */
  @Override
  public boolean updateData() {
    // getCounterImage creates a new CounterStyle each time, so every rebuild also reloads the
    // style images.
    counterImage = getCounterImage();
    setElementSize(counterImage.getWidth(null), counterImage.getHeight(null));
    setPreferredSize(this.getSize());
    repaint();
    return true;
  }

  private BufferedImage getCounterImage() {
    // Sizes are offset in steps of 25 ids, matching the 25 base style ids listed in
    // createStyleCombo.
    final CounterStyle style = new CounterStyle((Integer) addOnProperties.get("style")
        + ((Integer) addOnProperties.get("size")) * 25);
    Color bgColor = (Color) addOnProperties.get("backgroundColor");
    // Transparent mode only zeroes the alpha and keeps the RGB; constructCounterImage checks alpha
    // == 0 to choose an ARGB image.
    if (((String) addOnProperties.get("transparent")).equals("transparent")) {
      bgColor = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 0);
    }
    // Any mode other than preset renders zeros.
    int value = 0;
    if (((String) addOnProperties.get("useCounterValue")).equals("preset")) {
      value = getPresetValue(addOnProperties);
    }
    final int length = (Integer) addOnProperties.get("length");
    return style.constructCounterImage(length, bgColor, (Color) addOnProperties.get("fontColor"), value);
  }

  /**
   * Service method to get the preset value.
   * The preset value is adjusted if its number of digits is greater than
   * the length of the counter.
   */
  private int getPresetValue(final Map<String, Object> results) {
    // Keeps the leading digits when the value is too long: 123456 with length 4 has 6 digits and
    // is divided by 100, giving 1234.
    int value = (Integer) results.get("presetValue");
    final int presetLength = Integer.toString(value).length();
    final int length = (Integer) results.get("length");
    if (presetLength > length) {
      value = value / (int) Math.pow(10, presetLength - length);
    }
    return value;
  }

  /**
   * Define the Add-On's general tab
   */
  @Override
  protected PropertiesTab createGeneralTab() {
    try {
      // Returns null when the add-on file has no Dialog section; a read failure is reported and
      // also returns null.
      final String xml = getAddOnFileSection("Dialog");
      if (xml == null || xml.trim().length() <= 0) {
        return null;
      } else {
        final XMLLayout result = XMLLayout.parse(xml, getCompositePropertySet());
        final JPanel previewPanel = (JPanel) result.getComponent("previewPanel");
        // The font color defaults to the page text color only during initialInsert; reopening the
        // dialog keeps the stored color.
        if (isInitialInsert) {
          final Page page = getTopLevelPage();
          if (page != null) {
            addOnProperties.put("fontColor", page.getTextColor());
          }
        }
        // the preview image
        final CounterElement previewElement = (CounterElement) clone();
        previewElement.updateData();
        previewPanel.add(previewElement);
        // counter styles menu
        final JPanel panel = (JPanel) result.getComponent("stylePanel");
        final JComboBox combo = createStyleCombo((Integer) getCompositePropertySet().getProperty("style"));
        panel.add(combo);
        // register the combo box
        result.registerComponent(combo, new XMLLayout.Value() {
          @Override
          public Object getValue() {
            return new Integer(((CounterStyle) combo.getSelectedItem()).getStyleID());
          }
        }, "style");
        // manually link the label and combo box
        result.getLabel("style").setLabelFor(combo);
        // build the action listener
        final JSpinner presetValue = (JSpinner) result.getComponent("presetValue");
        final ColorButton backgroundColor = (ColorButton) result.getComponent("backgroundColor");
        // Shared by the style combo, the size combo and both radio groups; each event copies the
        // whole form into the preview.
        final ActionListener actionListener = new ActionListener() {
          /**
           * When the user chooses the "use preset" or "transparent" 
           * option in the dialog, enable/disable the corresponding field.
           */
          public void actionPerformed(final ActionEvent e) {
            final Map<String, Object> values = result.getValues();
            final String transparent = (String) values.get("transparent");
            if (transparent.equals("transparent")) {
              backgroundColor.setEnabled(false);
            } else {
              backgroundColor.setEnabled(true);
            }
            final String useCounterValue = (String) values.get("useCounterValue");
            if (useCounterValue.equals("preset")) {
              presetValue.setEnabled(true);
            } else {
              presetValue.setEnabled(false);
            }
            // apply the update
            Util.applyUndoableProperties(values, previewElement.getCompositePropertySet());
            previewElement.updateData();
            previewPanel.revalidate();
          }
        };

        // set an input verifier on the preset value text field
        final JSpinner length = (JSpinner) result.getComponent("length");
        final JFormattedTextField field = ((JSpinner.DefaultEditor) presetValue.getEditor()).getTextField();

        // verify accepts the text only if the field's formatter can parse it; a field without a
        // formatter always passes.
        field.setInputVerifier(new InputVerifier() {
          private boolean isDisplayingMessage = false;

          @Override
          public boolean verify(final JComponent input) {
            boolean ok;
            if (input instanceof JFormattedTextField) {
              final JFormattedTextField ftf = (JFormattedTextField) input;
              final JFormattedTextField.AbstractFormatter formatter = ftf.getFormatter();
              if (formatter != null) {
                final String text = ftf.getText();
                try {
                  formatter.stringToValue(text);
                  ok = true;
                } catch (ParseException pe) {
                  ok = false;
                }
              } else {
                ok = true;
              }
            } else {
              ok = true;
            }
            return ok;
          }

          @Override
          public boolean shouldYieldFocus(final JComponent input) {
            final boolean ver = verify(input);
            // While the message dialog is showing, any nested call lets focus go, so only one
            // message is shown at a time.
            if (isDisplayingMessage) {
              return true;
            }
            if (!ver) {
              isDisplayingMessage = true;
              final SpinnerNumberModel model = (SpinnerNumberModel) presetValue.getModel();
              // The message quotes the spinner model's current minimum and maximum, and the length
              // listener keeps the maximum at 10^length - 1.
              JOptionPane.showMessageDialog(Util.getActiveWindow(), Util.msg("input.number.error", new String[] {String.valueOf(model.getMinimum()), String.valueOf(model.getMaximum())}), Util.msg("error"), JOptionPane.ERROR_MESSAGE);
              isDisplayingMessage = false;
            }
            return ver;
          }
        });

        final ChangeListener changeListener = new ChangeListener() {
          public void stateChanged(final ChangeEvent e) {
            final int l = Integer.parseInt(length.getValue().toString());
            // For length 3 the largest value that can be shown is 999; a larger preset is not
            // applied to the preview, and focus is sent back to the field instead.
            final int maxValue = (int) (Math.pow(10, l)) - 1;
            final SpinnerNumberModel model = (SpinnerNumberModel) presetValue.getModel();
            if (model.getNumber().intValue() > maxValue) {
              field.requestFocus();
              return;
            }
            Util.applyUndoableProperties(result.getValues(), previewElement.getCompositePropertySet());
            previewElement.updateData();
            previewPanel.revalidate();
          }
        };
        presetValue.addChangeListener(changeListener);
        length.addChangeListener(new ChangeListener() {
          public void stateChanged(final ChangeEvent e) {
            final int l = Integer.parseInt(length.getValue().toString());
            final int maxValue = (int) (Math.pow(10, l)) - 1;
            final SpinnerNumberModel model = (SpinnerNumberModel) presetValue.getModel();
            // The maximum is updated before the check, so lowering the length from 4 to 2 sets it
            // to 99, and a preset of 500 then sends focus back to the field.
            model.setMaximum(new Integer(maxValue));
            if (model.getNumber().intValue() > maxValue) {
              field.requestFocus();
              return;
            }
            Util.applyUndoableProperties(result.getValues(), previewElement.getCompositePropertySet());
            previewElement.updateData();
            previewPanel.revalidate();
          }
        });

        combo.addActionListener(actionListener);
        final JComboBox size = (JComboBox) result.getComponent("size");
        size.addActionListener(actionListener);
        ButtonGroup group = result.getButtonGroup("transparent");

        for (final Enumeration e = group.getElements(); e.hasMoreElements();) {
          final AbstractButton button = (AbstractButton) e.nextElement();
          button.addActionListener(actionListener);
        }

        group = result.getButtonGroup("useCounterValue");
        for (final Enumeration e = group.getElements(); e.hasMoreElements();) {
          final AbstractButton button = (AbstractButton) e.nextElement();
          button.addActionListener(actionListener);
        }
        // Called once with a null event to set the enabled state of the background color and
        // preset fields and to render the first preview.
        actionListener.actionPerformed(null);
        final PropertyChangeListener propertyListener = new PropertyChangeListener() {
          public void propertyChange(final PropertyChangeEvent evt) {
            // Only changes to the icon property refresh the preview.
            if (evt.getPropertyName().equals("icon")) {
              Util.applyUndoableProperties(result.getValues(), previewElement.getCompositePropertySet());
              previewElement.updateData();
            }
          }
        };
        ((ColorButton) result.getComponent("fontColor")).addPropertyChangeListener(propertyListener);
        ((ColorButton) result.getComponent("backgroundColor")).addPropertyChangeListener(propertyListener);

        // preselect the default time zone
        TimeZone timeZone = TimeZone.getDefault();
        // The raw offset is in milliseconds, and integer division truncates it to whole hours:
        // -18000000 gives -5, and a 5.5-hour zone gives 5.
        int offset = timeZone.getRawOffset();
        offset = offset / (1000 * 60 * 60);
        final JComboBox timeZones = (JComboBox) result.getComponent("timeZone");
        // A default is chosen only when no zone is stored; the loop does not stop at a match, so
        // if several items match, the last one is selected.
        if (addOnProperties.get("timeZone").equals("")) {
          for (int i = 0; i < timeZones.getItemCount(); i++) {
            final XMLLayout.Values values = (XMLLayout.Values) timeZones.getItemAt(i);
            if (values.getValues().get("timeZone").equals(String.valueOf(offset))) {
              timeZones.setSelectedIndex(i);
            }
          }
        }
        return new PropertiesTab(Util.msg("general.tab.name"), result) {
          @Override
          public boolean apply() {
            if (!result.isValid()) {
              showTab();
              return false;
            }
            final Map<String, Object> results = result.getValues();
            // The preset is truncated to the chosen length before it is stored, so 12345 with
            // length 3 becomes 123.
            results.put("presetValue", new Integer(CounterElement.this.getPresetValue(results)));
            CounterElement.this.getPage().getUndoManager().addEdit(
                Util.applyUndoableProperties(results, CounterElement.this.getCompositePropertySet()));
            // Rebuilds this element's image once the values are in its property set.
            CounterElement.this.updateData();
            return true;
          }
        };
      }
    } catch (IOException e) {
      Util.reportException(e);
      return null;
    }
  }

  /**
   * Construct the contents of the JComboBox that contains all 
   * the possible styles.  Display the style examples as icons.
   * The currently-selected style is chosen.
   */
  private JComboBox createStyleCombo(int selected) {
    final JComboBox combo = new JComboBox();
    // Ids 2 through 26 give 25 base styles without the size offset, so the combo always shows the
    // base-size images.
    for (int i = 2; i < 27; i++) {
      final CounterStyle style = new CounterStyle(i);
      combo.addItem(style);
      if (i == selected) {
        combo.setSelectedItem(style);
      }
    }
    combo.setRenderer(new BasicComboBoxRenderer() {
      @Override
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        final Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (comp instanceof JLabel) {
          final JLabel label = (JLabel) comp;
          // Each row shows the style's digit strip as an icon with its text cleared; building the
          // icon loads that style's raster the first time the row is shown.
          label.setIcon(new ImageIcon(((CounterStyle) value).getImage()));
          label.setText("");
        }
        return comp;
      }
    });
    return combo;
  }

  /**
   * Get the publishing code for this add-on.
   */
  @Override
  public synchronized void publish(final PublishContext context, final PrintWriter out) {
    // Combine style and size into the published style id.
    final int style = (Integer) addOnProperties.get("style") + ((Integer) addOnProperties.get("size")) * 25;
    // Derived values are put into addOnProperties before super.publish runs: for example, style 3
    // at size 1 becomes 28, and a length of 5 is stored as 4.
    addOnProperties.put("publish.style", new Integer(style));

    addOnProperties.put("publish.length", new Integer(((Integer) addOnProperties.get("length")) - 1));

    // Only local publishing writes the thumbnail and sets previewPath; an IOException is reported,
    // and publishing still continues.
    if (context.isLocal()) {
      // If publishing locally then save the thumbnail to the affected pages thumb nail path.
      try {
        saveCounterImage(counterImage);

        // set the preview image path
        addOnProperties.put("previewPath", context.getRemoteRootPath().getLocalPath() + getPreviewImagePath());

      } catch (IOException e) {
        Util.reportException(e);
      }
    }

    super.publish(context, out);
  }

  /**
   * Update the data.
   */
  @Override
  public void setDataFrom(final Element src) {
    super.setDataFrom(src);
    updateData();
  }

  /**
   * Return the HTML attributes of this element
   */
  public Map<String, String> getAttributes() {
    final Map<String, String> result = new HashMap<String, String>();
    // Uses the same derived values as publish: the length is stored minus one, and presetValue is
    // included only when useCounterValue is not counter.
    result.put("u", ((Boolean) addOnProperties.get("useCookies")).booleanValue() ? "1" : "0");
    result.put("Z", addOnProperties.get("timeZone").toString());
    final int style = ((Integer) addOnProperties.get("style")).intValue()
        + ((Integer) addOnProperties.get("size")).intValue() * 25;
    result.put("f", String.valueOf(style));
    result.put("l", String.valueOf(((Integer) addOnProperties.get("length")).intValue() - 1));
    if (!addOnProperties.get("useCounterValue").equals("counter")) {
      result.put("C", addOnProperties.get("presetValue").toString());
    }
    return result;
  }

  /**
   * Return the query string for the counter's settings.
   */
  public String getQueryString() {
    // Holds only the cookie flag, the time zone and, outside counter mode, the preset value, for
    // example &u=1&Z=-5&C=42; style and length are not part of it.
    String query = "&u=" + (((Boolean) addOnProperties.get("useCookies")).booleanValue() ? "1" : "0") + "&Z="
       + addOnProperties.get("timeZone");
    if (!addOnProperties.get("useCounterValue").equals("counter")) {
      query += "&C=" + addOnProperties.get("presetValue");
    }
    return query;
  }

  /**
   * Save the preview image to the site.
   */
  public void saveCounterImage(final BufferedImage image) throws IOException {
    // When no PNG format is registered, an error is printed and no file is written; otherwise the
    // image is stored as a site image asset at getPreviewImagePath.
    final PictureElement.ImageFormat png = PictureElement.getImageFormatByExtension(".png");

    if (png == null) {
      System.err.println("*** ERROR: png format unsupported");
    } else {
      // generate/place the thumbnail
      final ImageAsset thumbNailAsset = Site.getActiveSite().createImageAsset(image, png, getPreviewImagePath());
      final ServerFile serverFile = thumbNailAsset.getBestPath();

      // Remove the new thumbnail from the cache
      serverFile.removeFromCache();
    }
  }

  /**
   * Place the preview image under the site path
   */
  public String getPreviewImagePath() {

    // For a page at /about/index.html this yields AUTO_IMAGE_PATH +
    // /thumbnails/about/index_counter.png; a path with no dot simply gets the suffix appended. A
    // top-level page with a page asset is required.
    String relativePath = getTopLevelPage().getPageAsset().getRelativePath();
    final int pos = relativePath.lastIndexOf(".");
    if (pos != -1) {
      relativePath = relativePath.substring(0, pos);
    }
    relativePath += "_counter.png";
    return Site.AUTO_IMAGE_PATH + "/thumbnails" + relativePath;
  }
  /**
   * Return the HelpTopic name for the invocation of the Properties Dialog.
   *
   * @return The String HelpTopic for the properties Dialog.
   */
  @Override
  protected String getPropertiesHelpTopic() {
    return "context.addon.counter.properties.dialog";
  }

  /**
   * Perform additional initialization tasks after the add-on
   * is added to a page.
   */
  @Override
  public void initialInsert() {
    // Any createGeneralTab call made from within super.initialInsert sees the flag set.
    isInitialInsert = true;
    super.initialInsert();
    isInitialInsert = false;
  }
} /*** end class */
