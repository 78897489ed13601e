package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Starts the program once for all tests, as its README command does (ApplicationFrame.main), with
 * the server stand-in on a free port of this machine, and offers the waits and look-ups the job
 * tests share. The home directory is the one failsafe gives (target/test-home).
 */
public final class AppFixture {
    /** The stand-in's base address, e.g. http://127.0.0.1:40123 */
    public static String server;
    /** The stand-in's state folder (members/, errorlog/, ...). */
    public static File serverFolder;
    /** Whether the tip of the day came up at start. */
    public static boolean tipShown;

    private static Process serverProcess;
    private static int sites;

    private AppFixture() {
    }

    /** Starts the stand-in and the program, once; returns the main window. */
    public static synchronized ApplicationFrame start() throws Exception {
        if (serverProcess == null) {
            startServer();
            ApplicationFrame.main(new String[0]);
            waitFor("start", () -> ApplicationFrame.isInitialized());
            Window tip = waitForWindow(w -> w.getClass().getSimpleName().equals("TipOfTheDayDialog"), 5000);
            tipShown = tip != null;
            if (tip != null) {
                onEdt(() -> tip.dispose());
            }
            // The site open at the last exit (an earlier run in this home) comes back on a worker.
            waitFor("session restored", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("SessionRestorer")));
        }
        return ApplicationFrame.getInstance();
    }

    /** The stand-in, on a free port; every bundle address at 127.0.0.1:8765 is pointed at it. */
    private static void startServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = "http://127.0.0.1:" + port;
        serverFolder = Files.createTempDirectory(new File("target").toPath(), "server").toFile();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        serverProcess = new ProcessBuilder(java, "stubs/server/SiteServer.java", String.valueOf(port),
                serverFolder.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(serverFolder, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> serverProcess.destroy()));
        Properties bundle = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/resources/messages.properties")) {
            bundle.load(in);
        }
        for (String key : bundle.stringPropertyNames()) {
            String value = bundle.getProperty(key);
            if (value.contains("127.0.0.1:8765")) {
                System.setProperty(key, value.replace("127.0.0.1:8765", "127.0.0.1:" + port));
            }
        }
        waitFor("server", () -> {
            try {
                new URL(server + "/login").openStream().close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** A new empty site, created and opened by the program (NewSiteAction.newSite). */
    public static Site newSite() throws Exception {
        start();
        File dir = new File(Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "sites").toFile(),
                "site" + (++sites));
        dir.mkdirs(); // as the new-site dialogs do before NewSiteAction.newSite
        NewSiteAction.newSite(dir, null);
        waitFor("site " + dir, () -> answerCloseQuestions() && Site.getActiveSite() != null
                && dir.getAbsoluteFile().equals(Site.getActiveSite().getLocalPath().getAbsoluteFile())
                && java.util.Arrays.stream(Window.getWindows()).noneMatch(
                        w -> w.isShowing() && w instanceof Dialog && ((Dialog) w).isModal()));
        return Site.getActiveSite();
    }

    /**
     * Answers what the program asks when a site open is closed (CloseSiteAction): OK to close it,
     * No to publishing its changes first. Always true, for use in a waitFor condition.
     */
    public static boolean answerCloseQuestions() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof Dialog) || !w.isShowing()) {
                continue;
            }
            try {
                if (Util.msg("site.modified.title").equals(((Dialog) w).getTitle())) {
                    click((Dialog) w, Util.msg("no.mnemonic").replace("_", ""));
                } else if (find((Dialog) w, javax.swing.JOptionPane.class,
                        p -> Util.msg("closeSite.message").equals(p.getMessage())) != null) {
                    click((Dialog) w, Util.msg("ok"));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /**
     * Signs in with the program's sign-in action (the stand-in makes the account at first sign-in)
     * and waits until the session cookies are kept.
     */
    public static void signIn(String member, String password) throws Exception {
        start();
        later(() -> ApplicationFrame.getInstance().getAction("signIn").actionPerformed(null));
        answerSignIn(member, password);
        waitFor("signed in as " + member, () -> Util.getCookies() != null
                && Util.getCookies().contains("Y=" + member) && signInDone());
    }

    /** True once the program's sign-in wait dialog is no longer showing. */
    public static boolean signInDone() {
        return java.util.Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof Dialog
                && Util.msg("signin.please.wait.dialog.title").equals(((Dialog) w).getTitle()));
    }

    /** Answers the sign-in dialog that the program shows with the member name and password. */
    public static void answerSignIn(String member, String password) throws Exception {
        // the sign-in dialog may come after a please-wait dialog of the program (opening the site, signing in)
        Dialog d = (Dialog) waitForWindow(w -> w instanceof Dialog && ((Dialog) w).isModal()
                && !Util.msg("please.wait").equals(((Dialog) w).getTitle())
                && !Util.msg("signin.please.wait.dialog.title").equals(((Dialog) w).getTitle()), 30000);
        if (d == null) {
            throw new AssertionError("no sign-in dialog came up");
        }
        answerSignIn(d, member, password);
    }

    /** Answers the given dialog, which must be the sign-in dialog, with the member name and password. */
    public static void answerSignIn(Dialog d, String member, String password) throws Exception {
        waitFor("dialog thread blocked", AppFixture::showsSettled);
        if (!Util.msg("signin.dialog.title").equals(d.getTitle())) {
            javax.swing.JOptionPane pane = find(d, javax.swing.JOptionPane.class, p -> true);
            throw new AssertionError("not the sign-in dialog: " + d.getTitle() + (pane == null ? "" : ": " + pane.getMessage()));
        }
        onEdt(() -> {
            find(d, javax.swing.JTextField.class, f -> !(f instanceof javax.swing.JPasswordField)).setText(member);
            find(d, javax.swing.JPasswordField.class, f -> true).setText(password);
        });
        click(d, Util.msg("ok"));
    }

    /** Runs the task on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    public static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** Runs the task later on the event thread, for actions that open a modal dialog. */
    public static void later(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /**
     * Brings the window to the front and waits until it is the active one, asking again while it is
     * not: under Xvfb, with no window manager, a request can be lost to another window's.
     */
    public static void activate(Window window) throws InterruptedException {
        waitFor("active " + window.getName(), () -> {
            if (Util.getActiveWindow() == window) {
                return true;
            }
            SwingUtilities.invokeLater(() -> {
                window.toFront();
                window.requestFocus();
            });
            return false;
        });
    }

    /** Waits up to 30 s for the condition; fails the test when it stays false. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The first showing window that matches, waiting up to millis; null if none came. */
    public static Window waitForWindow(Predicate<Window> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits for a showing modal dialog and returns it; fails when none comes. */
    public static Dialog waitForDialog() throws InterruptedException {
        Window w = waitForWindow(d -> d instanceof Dialog && ((Dialog) d).isModal(), 30000);
        if (w == null) {
            throw new AssertionError("no dialog came up");
        }
        // A modal dialog shown off the event thread must have blocked its thread before it is
        // answered, or that thread waits on it for ever.
        waitFor("dialog thread blocked", AppFixture::showsSettled);
        return (Dialog) w;
    }

    /** True when every thread but the event thread that is in Dialog.show waits in its modal loop. */
    public static boolean showsSettled() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean inShow = false;
            boolean entered = false;
            for (StackTraceElement f : e.getValue()) {
                inShow |= f.getClassName().equals("java.awt.Dialog") && f.getMethodName().equals("show");
                entered |= f.getClassName().equals("java.awt.WaitDispatchSupport") && f.getMethodName().equals("enter");
            }
            if (inShow && !e.getKey().getName().startsWith("AWT-EventQueue")
                    && !(entered && e.getKey().getState() == Thread.State.WAITING)) {
                return false;
            }
        }
        return true;
    }

    /** The first component of the class under the container whose text (if a button) matches. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button whose text is the given one, on the event thread. */
    public static void click(Container root, String text) throws Exception {
        AbstractButton b = find(root, AbstractButton.class, x -> text.equals(x.getText()));
        if (b == null) {
            throw new AssertionError("no button " + text + " in " + root);
        }
        onEdt(() -> b.doClick());
    }

    /**
     * Run before each test (failsafe's listener): a modal dialog that an earlier test left showing
     * is closed, so that one failure does not stop every test after it.
     */
    public static class LeftoverDialogs extends org.junit.runner.notification.RunListener {
        @Override
        public void testStarted(org.junit.runner.Description description) throws Exception {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
                    System.err.println("closing dialog left open before " + description + ": " + ((Dialog) w).getTitle());
                    onEdt(() -> w.dispose());
                }
            }
            if (ApplicationFrame.isInitialized()) {
                onEdt(() -> ApplicationFrame.getInstance().toFront());
            }
        }
    }

    /**
     * Double-clicks where the mouse points as the user aims it (a point of the component, read on
     * the event thread at each click, as the user sees it then): each click goes to the component
     * found there, the first painted before the second comes; the second is sent later, for the
     * dialog it may open.
     */
    public static void doubleClick(javax.swing.JComponent root, java.util.function.Supplier<java.awt.Point> aim) throws Exception {
        for (int clicks = 1; clicks <= 2; clicks++) {
            int count = clicks;
            Runnable click = () -> {
                java.awt.Point p = aim.get();
                Component c = SwingUtilities.getDeepestComponentAt(root, p.x, p.y);
                java.awt.Point at = SwingUtilities.convertPoint(root, p, c);
                for (int id : new int[] { java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED,
                        java.awt.event.MouseEvent.MOUSE_CLICKED }) {
                    c.dispatchEvent(new java.awt.event.MouseEvent(c, id, System.currentTimeMillis(),
                            id == java.awt.event.MouseEvent.MOUSE_PRESSED ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0,
                            at.x, at.y, count, false, java.awt.event.MouseEvent.BUTTON1));
                }
                root.paintImmediately(root.getVisibleRect());
            };
            if (count == 1) {
                onEdt(click);
            } else {
                later(click);
            }
        }
    }
}
