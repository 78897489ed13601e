package com.yahoo.sitebuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Hyperlinked label component.
 * <p>
 * Unlike the label component, this component <b>not</b> styled according to the currently installed look-and-feel.
 */
public class LinkLabel extends JButton {
    /** Default color if enabled */
    private static final Color DEFAULT_COLOR = Color.BLUE;

    /** Default color if armed */
    private static final Color ARMED_COLOR = Color.RED;

    /** The URL to visit when clicked */
    private URL url;

    /** Is the underline currently drawn? */
    private boolean underlined = true;

    /** Default color if enabled */
    private Color defaultColor;

    /** Default color if armed */
    private Color armedColor;

    /**
     * <code>true</code> if this is underlined <i>only</i> on rollover.
     */
    private boolean underlineRollover;

    /**
     * <code>true</code> if we should check for an available connection before opening the URL.
     */
    private boolean requireOnline;

    /**
     * Doesn't set the url to anything by default
     */
    public LinkLabel() {
        // The text is "foo" until setText or setLabel replaces it, and with no URL a click does
        // nothing.
        this("foo");
    }

    /**
     * Creates a new link label with the given url, which is used as the displayed text.
     *
     * @param url The url that the label displays and visits
     */
    public LinkLabel(URL url) {
        // The URL must not be null, since its string form becomes the label text.
        this(url.toString(), url);
    }

    /**
     * Creates a new link label without the given url
     *
     * @param text The label's text
     */
    public LinkLabel(String text) {
        this(text, null);
    }

    /**
     * Creates a new link label with the given text and optional url.
     *
     * @param text The label's text
     * @param url An optional URL
     */
    public LinkLabel(String text, URL url) {
        this(text, url, false);
    }

    /**
     * The main constructor. When requireOnline is true, a click checks for a connection before
     * opening the URL.
     */
    public LinkLabel(String text, URL url, boolean requireOnline) {
        super(text);

        setRequireOnline(requireOnline);

        setURL(url);
        addActionListener(defaultListener);

        // Runs the setFont override again so the vertical alignment is computed from this label's
        // text and font.
        setFont(getFont());

        // The label is not focusable, has no border and fills no content area, so it looks like
        // plain text.
        setFocusable(false);
        setBorder(null);

        setContentAreaFilled(false);

        // The default color is set before the armed color. updateColor reads the armed color only
        // while the model is armed, which it is not at construction.
        setDefaultColor(DEFAULT_COLOR);
        setForeground(getDefaultColor());
        setArmedColor(ARMED_COLOR);

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Handles the rollover underline. Entering always underlines. Exiting removes the
        // underline only when underlineRollover is true. When it is false, the exit handler puts
        // back an underline that is missing.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                if (!underlined) {
                    underlined = true;
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                // This is true in two cases: rollover mode with the underline drawn, or
                // non-rollover mode with it missing. Either way the underline flips back to its
                // resting state, !underlineRollover.
                if (underlined == underlineRollover) {
                    underlined = !underlineRollover;
                    repaint();
                }
            }
        });
    }

    /**
     * Overridden to force the button UI to be used regardless of the current look and feel.
     */
    @Override
    public void updateUI() {
        setUI(new BasicButtonUI());
    }

    @Override
    protected ChangeListener createChangeListener() {
        final ChangeListener superListener = super.createChangeListener();

        return new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The foreground is updated before delegating, so the repaint from the default
                // listener already uses the new color.
                updateColor();
                superListener.stateChanged(e);
            }
        };
    }

    private void updateColor() {
        setForeground(getModel().isArmed() ? getArmedColor() : getDefaultColor());
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);

        LineMetrics m = font.getLineMetrics(getText(), new FontRenderContext(new AffineTransform(), false, false));
        // Sets the alignment at the baseline fraction of the line height. For example, height 16
        // and descent 4 give 0.75.
        setAlignmentY((m.getHeight() - m.getDescent()) / m.getHeight());
    }

    public URL getURL() {
        return url;
    }

    @Override
    public void setLabel(String label) {
        setText(label);
    }

    /**
     * A malformed string throws IllegalArgumentException and leaves the current URL unchanged.
     */
    public void setUrl(String pageURL) {
        try {
            setURL(new URL(pageURL));
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("invalid url: " + pageURL);
        }
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(Color defaultColor) {
        this.defaultColor = defaultColor;
        // The new color shows at once. setArmedColor does not refresh; it takes effect on the next
        // armed change.
        updateColor();
    }

    public Color getArmedColor() {
        return armedColor;
    }

    public void setArmedColor(Color armedColor) {
        this.armedColor = armedColor;
    }

    public boolean isUnderlineRollover() {
        return underlineRollover;
    }

    public void setUnderlineRollover(boolean underlineRollover) {
        this.underlineRollover = underlineRollover;
        // Resets the underline to the non-hover state. No repaint is done here.
        underlined = !underlineRollover;
    }

    public void setRequireOnline(boolean requireOnline) {
        this.requireOnline = requireOnline;
    }

    public boolean isRequireOnline() {
        return requireOnline;
    }

    @Override
    public void doClick() {
        // Fires the action straight away without pressing the model, so the armed color never
        // shows and listeners run before this returns.
        fireActionPerformed(new ActionEvent(this, 0, "click"));
    }

    private ActionListener defaultListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            // With no URL, a click is ignored.
            if (url == null) {
                return;
            }

            if (isRequireOnline()) {
                // Check the connection off the event thread, then open the URL on it.
                Thread thread = new Thread(ApplicationFrame.THREAD_GROUP, "OpenURLFromLinkLabel") {
                    @Override
                    public void run() {
                        ApplicationFrame frame = ApplicationFrame.getInstance();

                        if (frame.checkOnline(frame)) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Util.showDocument(url);
                                }
                            });
                        }
                    }
                };
                thread.start();
            } else {
                Util.showDocument(url);
            }
        }
    };

    // Reused so a new rectangle isn't allocated on every paint
    Rectangle bounds = new Rectangle();

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Nothing is underlined when the text is null or empty.
        if (underlined && getText() != null && getText().length() > 0) {
            FontMetrics fm = g.getFontMetrics();
            Rectangle viewR = SwingUtilities.calculateInnerArea(this, bounds);
            Insets i = getInsets();

            // Centers the font's line box in the inner area and draws one pixel below the
            // baseline. For example, y 2, height 20, font height 16 and ascent 12 give 2 + 2 + 12
            // + 1 = 17.
            int y = bounds.y + (bounds.height - fm.getHeight()) / 2 + fm.getAscent() + 1;
            // The underline spans only the text width, capped at the inner width, even when the
            // button is stretched wider.
            int width = Math.min(getMinimumSize().width - i.left - i.right, viewR.width);

            g.drawLine(i.left, y, i.left + width, y);
        }
    }
}
