/*
 * One end-to-end test drives the running program through AppFixture. It creates the message
 * account's folder with an .account file on the fixture's server, opens the message site, and
 * signs in as that account. It then writes a message with text and an end date a week ahead, saves
 * it, and publishes it. Finally it clears the local messages and signs in as another member to
 * check that the panel holds the published message and draws it. The helpers wrap the frame's
 * actions and dialog waits: run performs an action through AppFixture.onEdt, and later through
 * AppFixture.later. The test uses later for each step after which it waits for a dialog. The steps
 * share the frame, page, root and date, so their order is fixed.
 */
package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.messaging.Message;
import com.yahoo.sitebuilder.messaging.MessageAsset;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.messaging.MessagePanel;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;

import org.junit.Test;

/**
 * The message site is opened (as the messages account), a new message is made, its end date
 * set in its settings dialog (opened from its icon among the page effects), saved and published;
 * another member's sign-in then shows it in the message panel.
 */
public class MessagesTest {
    @Test
    public void publishedMessageShowsInThePanel() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        // The member folder is named by MessageManager.MESSAGE_USERNAME inside the fixture's
        // server folder and must exist before the sign-in. Publishing later writes into it.
        File member = new File(AppFixture.serverFolder, "members/" + MessageManager.MESSAGE_USERNAME);
        member.mkdirs();
        Files.write(new File(member, ".account").toPath(), "services=WEB,SB\n".getBytes());

        later("openMessageSite"); // the open site is closed first
        // answerCloseQuestions is called on every poll. Because of the short-circuit &&, the
        // sign-in dialog is looked for only once it returns true.
        AppFixture.waitFor("sign-in asked", () -> AppFixture.answerCloseQuestions() && Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && w instanceof Dialog && Util.msg("signin.dialog.title").equals(((Dialog) w).getTitle())));
        AppFixture.answerSignIn(MessageManager.MESSAGE_USERNAME, "secret");
        // The message site is expected at ~/.siteeditor/messages.
        File root = new File(System.getProperty("user.home"), ".siteeditor/messages");
        Dialog imported = titled(Util.msg("import.confirmation.title"));
        AppFixture.click(imported, Util.msg("ok"));
        idle();
        // Both sides are made canonical so that differing but equivalent paths, such as relative
        // parts or links, still compare equal.
        assertEquals(root.getCanonicalFile(), Site.getActiveSite().getLocalPath().getCanonicalFile());

        run("newMessage");
        AppFixture.waitFor("message page", () -> frame.getActivePage() instanceof MessagePage);
        Page page = frame.getActivePage();
        run("insertText");
        // This assumes insertText leaves the new text element as the first selected element of the
        // page.
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText("News for members"));
        // The preview shows the page as the editor does, on what lies behind it: not black.
        BufferedImage preview = page.createThumbnail(150, 175);
        // The sampled point (75,170) lies near the bottom of the 150×175 thumbnail. Building each
        // Color from an int drops alpha, so the two are compared as opaque RGB.
        assertEquals(new Color(AppFixture.onEdt(() -> page.getParent().getBackground().getRGB())),
                new Color(preview.getRGB(75, 170)));
        // A new message ends at once; the author gives it an end date in its settings, whose icon
        // shows among the page effects: a double click opens them.
        Element.IconView settings = AppFixture.find(frame, Element.IconView.class,
                v -> v.getElement() instanceof MessageSettingsElement);
        // The null check sits in the same assert, so a missing icon fails here rather than with a
        // NullPointerException below.
        assertTrue(settings != null && settings.isShowing());
        AppFixture.later(() -> {
            // Two rounds of press, release and click are sent at (5,5) inside the icon view. The
            // second round carries clickCount 2, which makes it a double click. Only the press has
            // BUTTON1_DOWN_MASK set. This runs through later because the double click opens the
            // settings dialog.
            for (int clicks = 1; clicks <= 2; clicks++) {
                for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    settings.dispatchEvent(new MouseEvent(settings, id, System.currentTimeMillis(),
                            id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, 5, 5, clicks, false, MouseEvent.BUTTON1));
                }
            }
        });
        Dialog properties = AppFixture.waitForDialog();
        // The end-date field is found as the formatted field whose value is a Date.
        JFormattedTextField expiration = AppFixture.find(properties, JFormattedTextField.class,
                f -> f.getValue() instanceof Date);
        // The date is written and parsed in the default locale's date style, which carries no time
        // of day.
        DateFormat format = DateFormat.getDateInstance();
        // 86400000 ms is one day, so this is the date seven days from now.
        String end = format.format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        AppFixture.onEdt(() -> expiration.setText(end));
        AppFixture.click(properties, Util.msg("ok"));
        idle();
        // The field's text, not its value, was set. Parsing the same text gives that day at
        // midnight in the default time zone, which is what the saved file and the server's message
        // must hold.
        Date expires = format.parse(end);

        later("savePage");
        // The first JFileChooser in the dialog is taken.
        JFileChooser files = AppFixture.find(AppFixture.waitForDialog(), JFileChooser.class, c -> true);
        // older.tms need not exist; only the filter's answer for the name is checked.
        assertTrue(files.getFileFilter().accept(new File(root, "older.tms"))); // the chooser lists messages
        AppFixture.later(() -> {
            files.setSelectedFile(new File(root, "news"));
            files.approveSelection();
        });
        // The chooser was given "news", and the saved file carries MessageAsset.MESSAGE_EXTENSION
        // after it.
        File saved = new File(root, "news" + MessageAsset.MESSAGE_EXTENSION);
        // Waiting for the modified flag to clear as well means the save has finished, not merely
        // created the file.
        AppFixture.waitFor("message saved", () -> saved.isFile() && !page.isModifiedSinceLastSave());
        String html = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // The expiration is stored as epoch milliseconds.
        assertTrue(html, html.contains("expiration=\"" + expires.getTime() + "\""));
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);

        later("publish");
        AppFixture.click(AppFixture.waitForDialog(), Util.msg("ok")); // the server folder
        Dialog noIndex = next(Util.msg("warning"));
        AppFixture.click(noIndex, Util.msg("ok"));
        Dialog done = titled(Util.msg("publish.success.title"));
        AppFixture.click(done, Util.msg("ok"));
        idle();
        // Publishing leaves server_messages.bin in the member's sitebuilder folder.
        assertTrue(new File(member, "sitebuilder/server_messages.bin").isFile());

        // another member's program has no message yet; signing in, it is shown the server's list
        AppFixture.onEdt(MessageManager::removeAllMessages);
        // With local messages removed, the panel starts empty, so the sign-in that follows is what
        // fills it.
        assertNull(frame.getMessagePanel().getMessage());
        AppFixture.signIn("reader", "secret");
        Message[] messages = MessageManager.getMessages();
        // Exactly one message is expected on the server: the one just published.
        assertEquals(1, messages.length);
        assertEquals(expires, messages[0].getExpiration());
        MessagePanel panel = frame.getMessagePanel();
        // assertSame requires the panel to hold the very object that getMessages returns, not an
        // equal copy.
        assertSame(messages[0], panel.getMessage());
        BufferedImage shown = AppFixture.onEdt(() -> {
            // The panel is painted into an image of its own size on the event thread. A panel of
            // zero width or height would make this constructor throw.
            BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            panel.paint(g);
            g.dispose();
            return image;
        });
        // A pixel counts as dark when its red, green and blue sum below 150. More than 20 dark
        // pixels are taken as drawn text.
        int dark = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                Color c = new Color(shown.getRGB(x, y));
                dark += c.getRed() + c.getGreen() + c.getBlue() < 150 ? 1 : 0;
            }
        }
        assertTrue("the message's text is drawn", dark > 20);
    }

    /**
     * Performs the frame's action named by key through AppFixture.onEdt, with an ActionEvent from
     * the frame whose command is the key.
     */
    private static void run(String key) throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.onEdt(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    /**
     * Same as run, but handed to AppFixture.later, so the test thread can go on to answer a dialog
     * the action opens.
     */
    private static void later(String key) {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.later(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    /**
     * Passes 60000 to waitForWindow. When no showing dialog with exactly this title is found, it
     * dumps state through PageLifecycleTest.dump and fails with the title.
     */
    private static Dialog titled(String title) throws Exception {
        Dialog d = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && w.isShowing()
                && title.equals(((Dialog) w).getTitle()), 60000);
        if (d == null) {
            PageLifecycleTest.dump();
            throw new AssertionError("no dialog " + title);
        }
        return d;
    }

    /**
     * Identical to titled.
     */
    private static Dialog next(String title) throws Exception {
        return titled(title);
    }

    /**
     * Waits until no modal dialog is showing; non-modal windows are ignored.
     */
    private static void idle() throws Exception {
        AppFixture.waitFor("no dialog", () -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
    }
}
