/*
 * Stops stress-test recording and writes the recorded events to a file the user chooses. The first
 * line holds the main frame's bounds, as in FrameBounds[0, 0, 1024, 768], and each recorded
 * event's text form follows on its own line.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.io.ExtensionFilter;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

public class SaveStressTestAction extends AbstractAction {

    public SaveStressTestAction(SiteBuilderWindow window, String actionCommand) {
        super(window, actionCommand);
    }

    public void actionPerformed(ActionEvent ev) {
        // Recording is stopped first so no more events join the list while it is being written.
        Util.getAction(window, "stopRecordingStressTest").actionPerformed(ev);

        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(ExtensionFilter.getFilter("macro"));
        int result = chooser.showSaveDialog(Util.getActiveWindow());
        // Cancelling the chooser writes nothing. Write errors are reported, and try-with-resources
        // closes the writer.
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try (FileWriter out = new FileWriter(file)) {
                Rectangle bounds = ApplicationFrame.getInstance().getBounds();
                out.write("FrameBounds[" + bounds.x + ", " + bounds.y +
                          ", " + bounds.width + ", " + bounds.height + "]\n");
                for (PlayStressTestAction.RobotEvent event : RecordStressTestAction.events) {
                    out.write(event.toString());
                    out.write('\n');
                }
            } catch (IOException ex) {
                Util.reportException(ex);
            }
        }
    }
}
