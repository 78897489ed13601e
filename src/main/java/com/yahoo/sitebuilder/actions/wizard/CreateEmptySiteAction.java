/*
 * Creates a new, empty site from the wizard's values and closes the wizard. actionPerformed
 * validates the chosen directory, creates it, and hands it to NewSiteAction.newSite together with
 * the Runnable from getImportAction. That Runnable asks the user for a local folder and a remote
 * server folder, starting from the paths saved in Preferences. It then runs the importSite action
 * on the selection and saves the chosen paths for next time.
 */
package com.yahoo.sitebuilder.actions.wizard;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.actions.ImportSiteAction;
import com.yahoo.sitebuilder.actions.NewSiteAction;
import com.yahoo.sitebuilder.dialogs.ImportDirectoryChooserDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.LocalDirectoryAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.xml.XMLLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 *  Creates an empty site and then offers to import existing content into it.
 * 
 */
public class CreateEmptySiteAction extends CreateSiteAction {
    public CreateEmptySiteAction ( XMLLayout xmlContext, Element xmlNode ) {
        super ( xmlContext, xmlNode );
    }

    public void actionPerformed ( ActionEvent e ) {
        Map<String, Object> map = getXMLContext() .getValues();
        Map<String, String> messages = getMessageMap ();

        // An invalid directory returns here with the wizard still open, so the user can correct
        // it.
        if ( !isDirectoryValid ( map, messages, false ) ) return;

        File newDir = createSiteDirectory( map, messages );
        // If the directory could not be created, no site is made, yet the window below is still
        // disposed.
        if (newDir != null) {
            NewSiteAction.newSite(newDir, getImportAction());
        }
        Window window = SwingUtilities.getWindowAncestor(
            getXMLContext() .getRootComponent() );
    
        if (window != null) {
            window.dispose();
        } 
    }
    public static Runnable getImportAction () {
        return new Runnable () {
            public void run () {
                try {
                    ApplicationFrame frame = ApplicationFrame.getInstance();
                    final ServerFile ROOT_SERVER_DIR =
                        new ServerFile ("@geocities/sitebuilder:/");
                    String localPath =
                        Preferences.get ( Preferences.KEY_LAST_IMPORT_LOCAL_PATH );
                    Asset asset = Site.getActiveSite() .getAsset(localPath);
                    // The saved local path is kept only when the active site maps it to a local
                    // directory asset; otherwise browsing starts at "/".
                    if (asset == null || !(asset instanceof LocalDirectoryAsset)) {
                        localPath = "/";
                    }
                    String remoteDir = Preferences.get(
                        Preferences.KEY_LAST_IMPORT_REMOTE_PATH );
                    ServerFile startDir = ROOT_SERVER_DIR;
                    // A saved remote path that cannot be resolved under the server root, or that
                    // does not exist there, falls back to the root with an empty remote path.
                    try {
                        startDir = new ServerFile (ROOT_SERVER_DIR,
                            remoteDir);
                    } catch (Exception ex) {
                        remoteDir = "";
                    }
                    if (!startDir.exists()) {
                        startDir = ROOT_SERVER_DIR;
                        remoteDir = "";
                    }
                    ImportDirectoryChooserDialog idcd2 =
                        new ImportDirectoryChooserDialog (frame, "Import Site",
                        localPath, ROOT_SERVER_DIR, remoteDir);
                    idcd2.setVisible(true);
                    // Only a confirmed dialog leads to an import; otherwise nothing is saved.
                    if (idcd2.getResult()) {
                        ImportSiteAction action =
                            (ImportSiteAction) Util.getAction(frame, "importSite");
                        action.importSite(idcd2.getSelectedLocalPath(),
                            idcd2.getSelectedRemotePath(),
                            null);
                        Preferences.set(Preferences.KEY_LAST_IMPORT_LOCAL_PATH,
                            idcd2.getSelectedLocalPath());
                        // The first character of the remote path is dropped so it is stored
                        // relative to the root; for example, "/images" is saved as "images".
                        Preferences.set(Preferences.KEY_LAST_IMPORT_REMOTE_PATH,
                            idcd2.getSelectedRemotePath().getLocalPath()
                            .substring(1));
                    }
                } catch (FilestoreException fse) {
                    Util.reportException (fse);
                }
            }
        };
    }
}
