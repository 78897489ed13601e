/*
 * Saves a page to its file. After an optional warning about fonts outside a fixed common set,
 * savePage starts a background thread that renders the page through PublishingEngine into memory
 * and writes it to the page asset's local path. It then drops the autosave copy, refreshes the
 * thumbnail and the recent-pages list, and clears the page's modified flag on the event thread. A
 * page with no asset is handed to SavePageAsAction.savePageAs instead. The wait cursor goes up
 * before the work and comes down when the thread or the hand-off ends, and the static helpers for
 * thumbnails, save-error dialogs and autosave cleanup are shared with SavePageAsAction.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OverlapException;
import com.yahoo.sitebuilder.Page;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.PublishingEngine;
import com.yahoo.sitebuilder.SiteBuilderPageWindow;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.ElementContainer;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SavePageAction extends AbstractPageAction {

    public SavePageAction(SiteBuilderWindow window, String actionCommand) {
        super(window, actionCommand);
    }

    /**
     * Does nothing for a page with no asset, or when the page yields no image; otherwise it
     * replaces the asset's stored thumbnail. Both save paths call it after a successful write, so
     * the thumbnail matches the saved file.
     */
    public static void createThumbnail(Page page) throws IOException {
        PageAsset pageAsset = page.getPageAsset();
        if (pageAsset != null) {
            // Update the thumbnail
            BufferedImage image = page.createThumbnail();
            if(image != null) {
                pageAsset.saveThumbnail(image);
            }
        }
    }


    public void actionPerformed(ActionEvent ev) {
        // Saves the window's active page with no follow-up callbacks.
        savePage(getWindow(), getActivePage(), null, null);
    }

    /**
     * One matcher is shared and reset for each text. It is reached only through gatherFonts, which
     * runs inside the synchronized showFontWarning, so uses never interleave. Group 1 is the face
     * value: for <font size="2" face="Georgia"> it is Georgia.
     */
    private static Matcher matcher = Pattern.compile("<font[^>]+face=\"?([^\"]+)\"?[^>]*>").matcher("");

    /**
     * Walks an element tree depth first and adds every font face named in the markup of text
     * elements that are not rendered as images. A quoted face list such as "Arial, Helvetica" is
     * added as a single entry.
     */
    private static void gatherFonts(Element elm, Set fonts) {
        if (elm instanceof TextElement && !((TextElement) elm).isRenderedAsImage()) {
            matcher.reset(((TextElement) elm).getText());
            while (matcher.find()) {
                fonts.add(matcher.group(1));
            }
        }
        if (elm instanceof ElementContainer) {
            Element[] elms = ((ElementContainer) elm).getElements();
            for (int i = 0; i < elms.length; i++) {
                gatherFonts(elms[i], fonts);
            }
        }
    }

    /**
     * Returns true when saving may go on: the warning preference is off, every font used is in the
     * common set below, or the user pressed OK. Cancel or closing the dialog returns false.
     */
    public synchronized static boolean showFontWarning(Page page) {
        if (Preferences.getBoolean(Preferences.KEY_SHOW_FONT_WARNING)) {
            // TreeSet keeps the names sorted for the list and collapses repeats. The page's
            // default family is added so it is checked like any other font.
            Set fonts = new TreeSet();
            fonts.add(page.getDefaultFontFamily());
            // Gather all fonts to report.
            Element[] elms = page.getElements();
            for (int i = 0; i < elms.length; i++) {
                gatherFonts(elms[i], fonts);
            }

            // Remove default fonts.
            fonts.remove("Arial");
            fonts.remove("Arial Black");
            fonts.remove("Comic Sans MS");
            fonts.remove("Courier");
            fonts.remove("Courier New");
            fonts.remove("Franklin Gothic Medium");
            fonts.remove("Georgia");
            fonts.remove("Helvetica");
            fonts.remove("Impact");
            fonts.remove("Microsoft Sans Serif");
            fonts.remove("Palatino Linotype");
            fonts.remove("Sylfaen");
            fonts.remove("Tahoma");
            fonts.remove("Times New Roman");
            fonts.remove("Trebuchet MS");
            fonts.remove("Verdana");

            // Removal matches exact, case-sensitive strings, so a face written as "arial" would
            // still be listed.
            if (!fonts.isEmpty()) {
                JComponent message = new JPanel(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                c.gridwidth = GridBagConstraints.REMAINDER;
                c.anchor = GridBagConstraints.WEST;
                message.add(new JLabel(Util.msg("font.warning.message.top")), c);

                // Each font is listed in its own face, one per line, and is HTML-encoded both as
                // the attribute and as the text.
                StringBuffer text = new StringBuffer("<html>");
                for (Iterator i = fonts.iterator(); i.hasNext();) {
                    String font = (String) i.next();
                    text.append("<font face=\"" + Util.htmlEncode(font) + "\">" +
                        Util.htmlEncode(font) + "</font><br>");
                }
                text.append("</html>");

                AdvancedLabel list = new AdvancedLabel(text.toString());
                list.setFont(new Font("SanSerif", Font.PLAIN, 16));
                list.setAntialiased(true);
                list.setVerticalAlignment(SwingConstants.TOP);
                list.setBackground(UIManager.getColor("TextArea.background"));
                list.setOpaque(true);
                JScrollPane sp = new JScrollPane(list);
                // The fixed 300 by 100 size makes a long list scroll instead of stretching the
                // dialog.
                sp.setPreferredSize(new Dimension(300, 100));
                c.insets = new Insets(6, 0, 0, 0);
                c.fill = GridBagConstraints.BOTH;
                message.add(sp, c);

                c.insets = new Insets(12, 0, 0, 0);
                c.fill = GridBagConstraints.NONE;
                message.add(new JLabel(Util.msg("font.warning.message.bottom")), c);

                JCheckBox checkBox = new JCheckBox();
                LabelInfo.configureButton(checkBox, Util.msg("do.not.show.warning.again"));
                message.add(checkBox, c);

                int result = JOptionPane.showConfirmDialog(
                    Util.getActiveWindow(), message,
                    Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

                // The checkbox is stored whichever button was pressed, so ticking it and then
                // cancelling still silences later warnings.
                Preferences.setBoolean(Preferences.KEY_SHOW_FONT_WARNING, !checkBox.isSelected());

                return (result == JOptionPane.OK_OPTION);
            }
        }

        return true;
    }

    /**
     * Only the warning and the thread start run on the caller's thread. afterAction runs on the
     * saver thread after a successful write; failedAction runs after an overlap or a declined
     * retry. If the font warning is cancelled, nothing happens and no callback runs.
     */
    public static void savePage(final SiteBuilderPageWindow window, final Page page, final Runnable afterAction, final Runnable failedAction) {
        if (showFontWarning(page)) {
            window.waitCursorUp();
            final PageAsset asset = page.getPageAsset();
            if (asset != null) {
                // Each pass of the loop reads the asset's path again, so a retry writes to the
                // asset's current location.
                Thread saver = new Thread(ApplicationFrame.THREAD_GROUP, "PageSaver") {
                    public void run() {
                        try {
                            boolean retry;
                            do {
                                retry = false;
                                File path = asset.getLocalPath();
                                System.err.println("file: " + path);
                                Writer out = null;
                                try {
                                    PublishContext context = PublishContext.createLocalContext();
                                    StringWriter buffer = new StringWriter();
                                    // Rendering into memory first means an OverlapException is
                                    // raised before the file is opened, so the existing file is
                                    // left as it was.
                                    PublishingEngine.publishPage(context, page, buffer);
                                    out = new FileWriter(path);
                                    out.write(buffer.toString());
                                    out.close();
                                    // The autosave copy goes only once the page is written.
                                    SavePageAction.deleteAutosavePageAsset(page.getAutosavePageAsset());
                                    Site.getActiveSite().setModified(true);
                                    SavePageAction.createThumbnail(page);

                                    Preferences.addFileToArray(Preferences.KEY_RECENT_PAGES, 5, path);
                                    ApplicationFrame.getInstance().updateRecentFilesMenu();

                                    // The page flags change on the event thread. This call is only
                                    // queued, so afterAction may run before it takes effect.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            Site.getActiveSite().setModified(true);
                                            page.setModified(false);
                                        }
                                    });
                                    if (afterAction != null) {
                                        afterAction.run();
                                    }
                                } catch (final OverlapException ex) {
                                    // The overlap report is shown on the event thread, and the
                                    // saver waits for it before running failedAction.
                                    Util.invokeAndWait(new Runnable() {
                                        public void run() {
                                            page.reportOverlapException(ex);
                                        }
                                    });
                                    if (failedAction != null) {
                                        failedAction.run();
                                    }
                                } catch (IOException ex) {
                                    // Retry repeats the whole render and write; Cancel ends the
                                    // loop and runs failedAction.
                                    retry = reportSaveException((Component) window, asset.getDisplayPath(), ex);
                                    if (!retry && failedAction != null) {
                                        failedAction.run();
                                    }
                                } finally {
                                    // Closes the writer if a step after opening it failed; an
                                    // error from this close is only reported.
                                    try {
                                        if (out != null) {
                                            out.close();
                                        }
                                    } catch (IOException ex) {
                                        Util.reportException(ex);
                                    }
                                }
                            } while (retry);
                        } catch (Exception ex) {
                            Util.reportException(ex);
                        } finally {
                            // Runs however the thread ends, matching the waitCursorUp above.
                            window.waitCursorDown();
                        }
                    }
                };

                saver.start();
            } else {
                try {
                    // A page that was never saved has no file yet, so Save becomes Save As. The
                    // false argument skips a second font warning, because one was just passed.
                    SavePageAsAction action = (SavePageAsAction) Util.getAction(window, "savePageAs");
                    action.savePageAs(window, page, afterAction, failedAction, false);
                } finally {
                    window.waitCursorDown();
                }
            }
        }
    }

    /**
     * Same as the four-argument form with a Retry choice offered.
     */
    public static boolean reportSaveException(Component parent, String displayPath, IOException ex) {
        return reportSaveException(parent, displayPath, ex, true);
    }

    /**
     * Picks a message key by searching the exception text and appends .retry when a Retry button
     * will be offered. For example, text containing "Access is denied" with retry true gives
     * save.error.read.only.retry. Returns true only when retry is true and the user chose Retry.
     */
    public static boolean reportSaveException(Component parent, String displayPath, IOException ex, boolean retry) {
        System.out.println("*** save exception:");
        ex.printStackTrace();
        String message;
        if (ex.toString().indexOf("not enough space") != -1) {
            message = Util.msg("save.error.disk.full" + (retry ? ".retry" : ""), displayPath);
        } else if (ex.toString().indexOf("Access is denied") != -1) {
            message = Util.msg("save.error.read.only" + (retry ? ".retry" : ""), displayPath);
        } else if (ex.getMessage().startsWith("mkdir failed:")) {
            // For mkdir failures the path shown is the text after the prefix, so "mkdir
            // failed:/site/img" shows /site/img instead of the file being saved.
            displayPath = ex.getMessage().substring("mkdir failed:".length());
            message = Util.msg("mkdir.error.generic" + (retry ? ".retry" : ""), displayPath);
        } else {
            message = Util.msg("save.error.generic" + (retry ? ".retry" : ""), displayPath);
        }
        if (retry) {
            int result = JOptionPane.showOptionDialog(
                parent, message, Util.msg("warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                null, new String[] {Util.msg("retry"), Util.msg("cancel")}, Util.msg("retry"));
            // Option 0 is Retry. Cancel gives 1 and closing the dialog gives -1, and both return
            // false.
            return (result == 0);
        } else {
            JOptionPane.showMessageDialog(parent, message, Util.msg("warning"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Does nothing for a null asset or when no site is active. The file path is read before the
     * asset is removed from the site, and then that file is deleted.
     */
    protected static void deleteAutosavePageAsset(PageAsset autosavePageAsset) {
        if (autosavePageAsset != null) {
            Site site = Site.getActiveSite();
            if (site != null) {
                File savedPath = autosavePageAsset.getLocalPath();
                site.removeAsset(autosavePageAsset);
                savedPath.delete();
            }
        }
    }
}
