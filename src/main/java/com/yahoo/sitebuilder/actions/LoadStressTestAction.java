/*
 * Loads a macro file of recorded input events into the shared RecordStressTestAction.events list.
 * actionPerformed first triggers the stopRecordingStressTest and restoreDefaultView actions, then
 * lets the user pick a file filtered by the macro extension and reads it through load. load clears
 * the event list and parses the file line by line. parse turns mouse and key lines into robot
 * events and applies a FrameBounds line directly to the application frame.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

public class LoadStressTestAction extends AbstractAction {
    public LoadStressTestAction(SiteBuilderWindow frame, String actionId) {
        super(frame, actionId);
    }

    public void actionPerformed(ActionEvent ev) {
        Util.getAction(window, "stopRecordingStressTest").actionPerformed(ev);
        Util.getAction(window, "restoreDefaultView").actionPerformed(ev);
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(ExtensionFilter.getFilter("macro"));
        int result = chooser.showOpenDialog(Util.getActiveWindow());
        if(result == JFileChooser.APPROVE_OPTION) {
            try {
                File file = chooser.getSelectedFile();
                FileReader in = new FileReader(file);
                try {
                    load(in);
                }
                finally {
                    // The reader is closed even if parsing throws. An IllegalArgumentException
                    // from parse is not an IOException, so the handler below does not catch it.
                    in.close();
                }
            }
            catch(IOException ex) {
                Util.reportException(ex);
            }
        }
    }

    /**
     * Each pattern must match a whole line of the form Name[n, n, ...], with optional spaces and
     * unsigned decimal integers. FrameBounds takes four numbers, MouseMotion three, and the rest
     * two.
     */
    Pattern frameBounds = Pattern.compile("\\s*FrameBounds\\s*\\[(\\d+),\\s*(\\d+),\\s*(\\d+)\\s*\\,\\s*(\\d+)\\s*\\]\\s*");
    Pattern mouseMotion = Pattern.compile("\\s*MouseMotion\\s*\\[(\\d+),\\s*(\\d+),\\s*(\\d+)\\s*\\]\\s*");
    Pattern mousePress = Pattern.compile("\\s*MousePress\\s*\\[(\\d+),\\s*(\\d+)\\s*\\]\\s*");
    Pattern mouseRelease = Pattern.compile("\\s*MouseRelease\\s*\\[(\\d+),\\s*(\\d+)\\s*\\]\\s*");
    Pattern keyPress = Pattern.compile("\\s*KeyPress\\s*\\[(\\d+),\\s*(\\d+)\\s*\\]\\s*");
    Pattern keyRelease = Pattern.compile("\\s*KeyRelease\\s*\\[(\\d+),\\s*(\\d+)\\s*\\]\\s*");

    /**
     * Patterns are tried in a fixed order and the first whole-line match wins. A FrameBounds line
     * is applied at once and returns null, and a line matching none of the patterns throws, a
     * blank line included.
     */
    public PlayStressTestAction.RobotEvent parse(String line) {
        Matcher m = mouseMotion.matcher(line);
        if(m.matches()) {
            return new RecordStressTestAction.MouseMotion(
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        m = mousePress.matcher(line);
        if(m.matches()) {
            return new RecordStressTestAction.MousePress(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        m = mouseRelease.matcher(line);
        if(m.matches()) {
            return new RecordStressTestAction.MouseRelease(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        m = keyPress.matcher(line);
        if(m.matches()) {
            return new RecordStressTestAction.KeyPress(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        m = keyRelease.matcher(line);
        if(m.matches()) {
            return new RecordStressTestAction.KeyRelease(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        m = frameBounds.matcher(line);
        if(m.matches()) {
            ApplicationFrame.getInstance().setBounds(
                Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            return null;
        }
        throw new IllegalArgumentException("no match: " + line);
    }

    public void load(Reader rawIn) throws IOException {
        // Clearing first makes the file replace any events already held rather than add to them. A
        // parse failure partway through leaves only the events from the lines read before it.
        RecordStressTestAction.events.clear();
        BufferedReader in = new BufferedReader(rawIn);
        for(String line = in.readLine(); line != null; line=in.readLine()) {
            PlayStressTestAction.RobotEvent event = parse(line);
            if (event != null) {
                RecordStressTestAction.events.add(event);
            }
        }
    }
}
