package com.yahoo.sitebuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yahoo.sitebuilder.templates.TemplateFactory;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The clip art sorter and the template thumbnail maker, each run by its own main in a child
 * JVM (both change process-wide state; the thumbnail maker ends with System.exit). Each works in a
 * scratch folder holding what it reads relative to the working directory: src/content/us (the
 * content sources) and build/us/content/us (the content packages the build makes in
 * target/content/us).
 */
public class ToolMainsTest {
    @Test
    public void templateFactoryWritesThumbnails() throws Exception {
        File dir = scratch("thumbnails");
        File classic = new File(dir, "src/content/us/basic/thumbnails/classic.jpg");
        File flyer = new File(dir, "src/content/us/basic/thumbnails/flyer.png");
        byte[] flyerBefore = Files.readAllBytes(flyer.toPath());
        // the thumbnails the tool writes are named and shipped as the JPEG data it writes
        byte[] shipped = Files.readAllBytes(classic.toPath());
        assertEquals("a JPEG thumbnail shipped", 0xFFD8, ((shipped[0] & 0xff) << 8) | (shipped[1] & 0xff));
        String out = run(dir, jar(), TemplateFactory.class.getName());
        assertTrue(out, out.contains("*** writing src/content/us/basic/thumbnails/classic.jpg"));
        assertTrue(out, out.contains("*** writing src/content/us/extra/thumbnails/modern.jpg"));
        byte[] image = Files.readAllBytes(classic.toPath());
        assertEquals("a JPEG thumbnail", 0xFFD8, ((image[0] & 0xff) << 8) | (image[1] & 0xff));
        // a template without a blank variant gets no thumbnail
        assertFalse(out, out.contains("flyer"));
        assertArrayEquals(flyerBefore, Files.readAllBytes(flyer.toPath()));
    }

    @Test
    public void sortClipartSavesMappingsFromPackages() throws Exception {
        File dir = scratch("clipart");
        File basic = new File(dir, "src/content/us/basic/clipart.xml");
        List<String> source = Files.readAllLines(basic.toPath());
        basic.delete();
        String out = run(dir, System.getProperty("java.class.path"), ClipartHost.class.getName());
        assertTrue(out, out.contains("saved"));
        // the mappings loaded from the packages are written back as they were
        assertEquals(source, Files.readAllLines(basic.toPath()));
        assertTrue(Files.readAllLines(new File(dir, "src/content/us/extra/clipart.xml").toPath())
                .contains("  <image path=\"/clipart/signs/arrow.png\">"));
    }

    /** Plays the user of SortClipart in the child JVM: File > Save, then close the window. */
    public static final class ClipartHost {
        public static void main(String[] args) throws Exception {
            SortClipart.main(args);
            JFrame[] frame = new JFrame[1];
            long end = System.currentTimeMillis() + 60000;
            while (frame[0] == null && System.currentTimeMillis() < end) {
                for (Frame f : Frame.getFrames()) {
                    if (f.isShowing() && "Clipart Organizer".equals(f.getTitle())) {
                        frame[0] = (JFrame) f;
                    }
                }
                Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(() -> {
                JMenuItem save = frame[0].getJMenuBar().getMenu(0).getItem(0);
                save.doClick();
                System.out.println("saved");
                System.out.flush();
                frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING));
            });
        }
    }

    private static String jar() throws Exception {
        return new File(TemplateFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** A scratch working folder with src/content/us and build/us/content/us. */
    private static File scratch(String name) throws Exception {
        File dir = Files.createTempDirectory(new File("target").toPath(), name).toFile();
        copy(new File("src/content/us").toPath(), new File(dir, "src/content/us").toPath());
        copy(new File("target/content/us").toPath(), new File(dir, "build/us/content/us").toPath());
        return dir;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Files.createDirectories(to.resolve(from.relativize(p).toString()).getParent());
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Runs the class's main in a child JVM started as the README starts the program; returns its output. */
    private static String run(File dir, String classPath, String main) throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        List<String> command = new ArrayList<String>(Arrays.asList(java, "-Duser.home=" + new File(dir, "home"),
                "--add-opens", "java.desktop/javax.swing=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
                "--add-opens", "java.desktop/javax.swing.plaf.metal=ALL-UNNAMED",
                "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-cp", classPath, main));
        File log = new File(dir, "output.txt");
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        try {
            assertTrue("tool ended", p.waitFor(120, TimeUnit.SECONDS));
        } finally {
            p.destroy();
        }
        String out = new String(Files.readAllBytes(log.toPath()));
        assertEquals(out, 0, p.exitValue());
        return out;
    }
}
