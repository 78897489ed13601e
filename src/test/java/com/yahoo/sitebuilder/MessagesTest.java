package com.yahoo.sitebuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.elements.MessageSettingsElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.messaging.Message;
import com.yahoo.sitebuilder.messaging.MessageManager;
import com.yahoo.sitebuilder.messaging.MessagePage;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JFileChooser;

import org.junit.Test;

/**
 * J27: the message site is opened (as the messages account), a new message is made and published;
 * the server's message list then shows in the message panel.
 */
public class MessagesTest {
    @Test
    public void publishedMessageShowsInThePanel() throws Exception {
        ApplicationFrame frame = AppFixture.start();
        File member = new File(AppFixture.serverFolder, "members/" + MessageManager.MESSAGE_USERNAME);
        new File(member, "sitebuilder").mkdirs();
        Files.write(new File(member, ".account").toPath(), "services=WEB,SB\n".getBytes());

        later("openMessageSite"); // the open site is closed first
        AppFixture.waitFor("sign-in asked", () -> AppFixture.answerCloseQuestions() && Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && w instanceof Dialog && Util.msg("signin.dialog.title").equals(((Dialog) w).getTitle())));
        AppFixture.answerSignIn(MessageManager.MESSAGE_USERNAME, "secret");
        File root = new File(System.getProperty("user.home"), ".siteeditor/messages");
        Dialog imported = titled(Util.msg("import.confirmation.title"));
        AppFixture.click(imported, Util.msg("ok"));
        idle();
        assertEquals(root.getCanonicalFile(), Site.getActiveSite().getLocalPath().getCanonicalFile());

        run("newMessage");
        AppFixture.waitFor("message page", () -> frame.getActivePage() instanceof MessagePage);
        Page page = frame.getActivePage();
        run("insertText");
        TextElement text = AppFixture.onEdt(() -> (TextElement) page.getSelectedElements()[0]);
        AppFixture.onEdt(() -> text.setText("News for members"));
        // A new message ends at once; the author gives it an end date (its settings element).
        MessageSettingsElement settings = (MessageSettingsElement) page.getElementOfType("MessageSettings");
        AppFixture.onEdt(() -> settings.setExpiration(new Date(System.currentTimeMillis() + 86400000L)));
        later("savePage");
        JFileChooser files = AppFixture.find(AppFixture.waitForDialog(), JFileChooser.class, c -> true);
        AppFixture.onEdt(() -> {
            files.setSelectedFile(new File(root, "news.tms"));
            files.approveSelection();
        });
        AppFixture.waitFor("message saved", () -> new File(root, "news.tms").isFile() && !page.isModifiedSinceLastSave());
        run("closePage");
        AppFixture.waitFor("page closed", () -> frame.getActivePage() != page);

        later("publish");
        AppFixture.click(AppFixture.waitForDialog(), Util.msg("ok")); // the server folder
        Dialog noIndex = next(Util.msg("warning"));
        AppFixture.click(noIndex, Util.msg("ok"));
        Dialog done = titled(Util.msg("publish.success.title"));
        AppFixture.click(done, Util.msg("ok"));
        idle();

        assertTrue(new File(member, "sitebuilder/server_messages.bin").isFile());
        Message[] messages = MessageManager.getMessages();
        assertEquals(1, messages.length);
        assertNotNull(messages[0].getImage());
        assertSame(MessageManager.getCurrentMessage(), frame.getMessagePanel().getMessage());
        assertSame(messages[0], frame.getMessagePanel().getMessage());
    }

    private static void run(String key) throws Exception {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.onEdt(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    private static void later(String key) {
        ApplicationFrame frame = ApplicationFrame.getInstance();
        AppFixture.later(() -> frame.getAction(key).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, key)));
    }

    private static Dialog titled(String title) throws Exception {
        Dialog d = (Dialog) AppFixture.waitForWindow(w -> w instanceof Dialog && w.isShowing()
                && title.equals(((Dialog) w).getTitle()), 60000);
        if (d == null) {
            PageLifecycleTest.dump();
            throw new AssertionError("no dialog " + title);
        }
        return d;
    }

    private static Dialog next(String title) throws Exception {
        return titled(title);
    }

    private static void idle() throws Exception {
        AppFixture.waitFor("no dialog", () -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
    }
}
