/*
 * Builds a Metal theme whose fonts come from the stored base-font preferences and whose eight
 * colors come either from preferences or from message entries named after the theme key. The
 * constructor computes every value once and stores it in fields, and the overriding getters only
 * return those fields, so a later preference change is seen only by a newly constructed theme.
 * System and menu text reuse the control font, while user text gets a non-bold variant.
 */
package com.yahoo.sitebuilder;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * Provides color and font customization for the application chrome
 *
 */
public class SiteBuilderTheme extends DefaultMetalTheme {

    /**
     * Display name looked up from the message entry "theme.<key>.name"; it is what toString
     * returns.
     */
    private String name;

    /**
     * Chooses where the colors come from: the key "custom" reads preferences, and any other key
     * reads message entries.
     */
    private String key;

    /**
     * Returned for control, system and menu text, so all three share one font object.
     */
    private FontUIResource controlFont;

    /**
     * Same family and size as controlFont but with the bold bit removed from the style.
     */
    private FontUIResource userFont;

    /**
     * The eight colors below are all wrapped as ColorUIResource so that they act as look-and-feel
     * defaults for the Metal theme.
     */
    private ColorUIResource primary1;

    private ColorUIResource primary2;

    private ColorUIResource primary3;

    private ColorUIResource secondary1;

    private ColorUIResource secondary2;

    private ColorUIResource secondary3;

    private ColorUIResource white;

    private ColorUIResource black;

    /**
     * Default constructor
     */
    public SiteBuilderTheme() {
        // default theme...
        this("custom");
    }

    /**
     * Constructor specifying the theme name
     * @param key the theme key
     */
    public SiteBuilderTheme(String key) {
        this.key = key;
        name = Util.msg("theme." + key + ".name");
        controlFont = new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY), Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE), Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE));
        // Masking with ~Font.BOLD clears only the bold bit, so a base style of BOLD|ITALIC (3)
        // becomes ITALIC (2), and PLAIN (0) stays 0.
        userFont = new FontUIResource(Preferences.get(Preferences.KEY_BASE_FONT_FAMILY), Preferences.getInt(Preferences.KEY_BASE_FONT_STYLE) & ~Font.BOLD, Preferences.getInt(Preferences.KEY_BASE_FONT_SIZE));

        // The comparison is called on key itself, so a null key throws NullPointerException here,
        // after the name lookup on the previous lines has already run.
        if (key.equals("custom")) {
            // Custom colors are read once from the current preferences and are never refreshed
            // afterwards.
            primary1 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY1));
            primary2 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY2));
            primary3 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_PRIMARY3));
            secondary1 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY1));
            secondary2 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY2));
            secondary3 = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_SECONDARY3));
            black = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_BLACK));
            white = new ColorUIResource(Preferences.getColor(Preferences.KEY_COLOR_WHITE));
        } else {
            // Each color comes from a message entry built from the key, so for a key k the first
            // entry read is "theme.k.primary1" and the last is "theme.k.white".
            primary1 = new ColorUIResource(Util.msgColor("theme." + key + ".primary1"));
            primary2 = new ColorUIResource(Util.msgColor("theme." + key + ".primary2"));
            primary3 = new ColorUIResource(Util.msgColor("theme." + key + ".primary3"));
            secondary1 = new ColorUIResource(Util.msgColor("theme." + key + ".secondary1"));
            secondary2 = new ColorUIResource(Util.msgColor("theme." + key + ".secondary2"));
            secondary3 = new ColorUIResource(Util.msgColor("theme." + key + ".secondary3"));
            black = new ColorUIResource(Util.msgColor("theme." + key + ".black"));
            white = new ColorUIResource(Util.msgColor("theme." + key + ".white"));
        }
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getPrimary1()
    */
    public ColorUIResource getPrimary1() {
        return primary1;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getPrimary2()
    */
    public ColorUIResource getPrimary2() {
        return primary2;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getPrimary3()
    */
    public ColorUIResource getPrimary3() {
        return primary3;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getBlack()
    */
    public ColorUIResource getBlack() {
        return black;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getSecondary1()
    */
    public ColorUIResource getSecondary1() {
        return secondary1;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getSecondary2()
    */
    public ColorUIResource getSecondary2() {
        return secondary2;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getSecondary3()
    */
    public ColorUIResource getSecondary3() {
        return secondary3;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getWhite()
    */
    public ColorUIResource getWhite() {
        return white;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getControlTextFont()
    */
    public FontUIResource getControlTextFont() {
        return controlFont;
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getSystemTextFont()
    */
    public FontUIResource getSystemTextFont() {
        // Delegates to getControlTextFont, so a subclass that overrides that method also changes
        // the system text font.
        return getControlTextFont();
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getMenuTextFont()
    */
    public FontUIResource getMenuTextFont() {
        // Uses the same delegation as getSystemTextFont, so menu text follows any change to
        // getControlTextFont.
        return getControlTextFont();
    }

    /**
    * @see javax.swing.plaf.metal.MetalTheme#getUserTextFont()
    */
    public FontUIResource getUserTextFont() {
        return userFont;
    }

    /**
     * @return theme key
     */
    public String getKey() {
        return this.key;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Returns the localized name rather than the key; use getKey to get the identifier.
        return name;
    }

}
