/*
 * Finds content packages on the server that suit this application's version and are not yet
 * installed. It asks the user to confirm, then installs the packages while a progress dialog is
 * shown. ContentPackage wraps one package zip, its properties taken from a shared properties
 * archive, and the server files under the zip's directory; getAvailableContentPackages builds
 * these. actionPerformed starts a background thread that calls downloadContentPackages, which
 * shows a time estimate and then hands the packages to installContentPackages. That method
 * installs them in order and drives two progress bars from one shared ProgressTracker.
 * downloadTemplatePackage installs only the package that defines one template, after an optional
 * warning.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LabelInfo;
import com.yahoo.sitebuilder.OptionPaneButton;
import com.yahoo.sitebuilder.OptionPaneHelpButton;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.Version;
import com.yahoo.sitebuilder.dialogs.CumulativeProgressDialog;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Site;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DownloadContentPackagesAction extends AbstractAction { 
    
    
    // A content package is a collection of templates, images, et cetera available on the server.
    static class ContentPackage {
        /**
         * path is the package's zip on the server; url, name and size are derived from it in the
         * constructor. contents holds every listed file whose local path starts with the zip path
         * minus ".zip" plus "/".
         */
        private ServerFile path;
        private int size;
        private URL url;
        private String name;
        private ServerFile[] contents;
        /**
         * Read for the description, icon.path, sitebuilder.version, package.version and
         * template.*.name keys.
         */
        private Map<String, String> packageProperties;
        private Icon icon;
        /**
         * setSelected notifies all listeners on every call, even when the value does not change.
         */
        private boolean selected;
        private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
        
        /**
         * name keeps only the last segment of the URL's file part, so a file ending in "/foo.zip"
         * gives "foo.zip".
         */
        private ContentPackage(ServerFile path, Map<String, String> packageProperties,
                ServerFile[] contents) throws IOException {
            this.path = path;
            url = path.getURL();
            name = url.getFile();
            size = path.getSize();
            icon = Util.getIcon("ContentPackage.gif", null);
            name = name.substring(name.lastIndexOf("/") + 1);
            this.contents = contents;
            this.packageProperties = packageProperties;
            String iconPath = (String) packageProperties.get("icon.path");
            if (iconPath != null) {
                try {
                    String zipPath = path.toString();
                    // Strips the trailing ".zip" from the zip path and appends icon.path. If
                    // loading the image throws FilestoreException, the default ContentPackage.gif
                    // icon stays.
                    iconPath = zipPath.substring(0, zipPath.length() - ".zip".length()) + iconPath;
                    icon = new ImageIcon(new ServerFile(iconPath).getImage());
                }
                catch(FilestoreException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /** Installs content package, including properties */
        public void install(ProgressTracker tracker, boolean update) throws IOException {
            // The batch installer passes update=false; the one-argument overload passes true. The
            // returned location is kept in installedLocation.
            installedLocation = com.yahoo.sitebuilder.site.Site.installContentPackage(url, name, tracker, update);
        }
        
        /** Installs content package, including properties */
        public void install(ProgressTracker tracker) throws IOException {
            install(tracker, true);
        }
            
        public ServerFile getPath() {
            return path;
        }
            
        public String getName() {
            return name;
        }
        
        public Icon getIcon() {
            return icon;
        }
        
        public String getDescription() {
            return (String) packageProperties.get("description");
        }
        
        /**
         * The size is shown in thousands using integer division, so 2,500,000 bytes shows as 2500
         * and 999 bytes shows as 0.
         */
        public String getHTMLDescription() {
            return Util.msg("download.content.dialog.package.description",
                    new String[] { (String) packageProperties.get("description"),
                            String.valueOf(getSize() / 1000) });
        }
        
        /** In bytes */
        public int getSize() {
            return size;
        }
        
        public Map<String, String> getTemplateProperties() {
            return packageProperties;
        }
        
        public ServerFile[] getContents() {
            return contents;
        }
        
        /**
         * Counts distinct templates among "template.*.name" values that contain "/". Each value is
         * cut at its last "/". If the rest still has a "/", the map key is that rest; otherwise it
         * is the full value. For example, "a/b/c" keys as "a/b", while "x/y" keys as "x/y". Values
         * without "/" are not counted.
         */
        public int getTemplateCount() {
            int count = 0;
            Map<String, String> templates = new HashMap<String, String>();
            for( Iterator i = getTemplateProperties().entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry)i.next();
                String key = (String)e.getKey();
                String value = (String)e.getValue();
                if( key.startsWith( "template." ) && key.endsWith( ".name" ) && value.indexOf( "/" ) != -1 ) {
                    value = value.substring( 0, value.lastIndexOf( "/" ));
                    if( value.indexOf( "/" ) != -1 )
                        templates.put( value, value );
                    else
                        templates.put( (String)e.getValue(), value );
                }
                count++;
            }
            return templates.size();
        }
        
        /**
         * Counts the package files under "/site/clipart/" whose type is 1. A FilestoreException is
         * reported, and the count reached so far is returned.
         */
        public int getClipartCount() {
            int count = 0;
            try {
                for( int i = 0; i < contents.length; i++ )
                    if( contents[i].getLocalPath().indexOf( "/site/clipart/" ) != -1 && contents[i].getType() == 1 )
                        count++;
            }
            catch( FilestoreException e ) {
                Util.reportException( e );
            }
            return count;
        }
        
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            fireChangeEvent();
        }
        
        public void addChangeListener(ChangeListener l) {
            changeListeners.add(l);
        }
        
        public void removeChangeListener(ChangeListener l) {
            changeListeners.remove(l);
        }
        
        public void fireChangeEvent() {
            ChangeEvent e = null;
            // Walks the listeners from last to first. One ChangeEvent is created lazily and shared
            // by all of them, so none is built when there are no listeners.
            for (int i = changeListeners.size() - 1; i >= 0; i--) {
                if (e == null) {
                    e = new ChangeEvent(this);
                }
                ((ChangeListener)changeListeners.get(i)).stateChanged(e);
            }
        }

        public String toString() {
            return getHTMLDescription();
        }
        
        private File installedLocation;
        
        /**
         * Builds packages for the zips in the server content root, skipping the shared properties
         * zip, packages that need a newer application and packages whose version is already
         * installed.
         */
        public static ContentPackage[] getAvailableContentPackages() throws IOException {
            Set<String> size = new HashSet<String>();
            size.add("size");
            // Asks for the "size" attribute of each listed file, which the constructor reads
            // through getSize.
            ServerFile[] list = new ServerFile("@sitebuilder/content:/").list(true, size);

            // all-properties.zip holds the properties of every package. Each entry is keyed by "/"
            // plus its entry name so that it matches the prefix-based keys built from local paths
            // below.
            ZipInputStream in = new ZipInputStream(new ServerFile("@sitebuilder/content:/all-properties.zip").getInputStream());
            Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
            try {
                for( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
                    properties.put( "/" + entry.getName(), Util.loadProperties( in ));
            }
            finally {
                in.close();
            }

            Version sbVersion = null;
            // If the application version can't be parsed, sbVersion stays null and the
            // compatibility check below admits every package.
            try {
                sbVersion = new Version(Util.msg("application.version"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            
            List<ContentPackage> result = new ArrayList<ContentPackage>();
            for( int i = 0; i < list.length; i++ ) {
                if( list[i].getName().endsWith( ".zip" ) && !list[i].getName().endsWith( "all-properties.zip" )) {
                    String prefix = list[i].getLocalPath();
                    // For example, a local path "/pkgs/foo.zip" gives name "/foo.zip" (the slash
                    // is kept), prefix "/pkgs/foo/", and the properties key
                    // "/pkgs/foo/resources/package.properties".
                    String name = prefix.substring( prefix.lastIndexOf( "/" ));
                    prefix = prefix.substring(0, prefix.length() - ".zip".length()) + "/";
                    Map<String, String> packageProperties = properties.get( prefix + "resources/package.properties" );
                    /* Don't return packages that aren't compatible */
                    String requiredSBVersion = packageProperties.get("sitebuilder.version");
                    // A package is kept when either version is unknown, or when comparing its
                    // required version with the application's does not return 1.
                    if ((sbVersion == null) || (requiredSBVersion == null) || (new Version(requiredSBVersion).compareTo(sbVersion) != 1)) {
                        Version packageVersion;
                        // Packages that declare no package.version are treated as version 1 when
                        // checking what is installed.
                        if (packageProperties.get("package.version") == null) {
                            packageVersion = new Version(Integer.valueOf(1));
                        }
                        else {
                            packageVersion = new Version(packageProperties.get("package.version"));
                        }
                        Site.getActiveSite();
                        if (!Site.isContentPackageInstalled(name, packageVersion)) {
                            List<ServerFile> contents = new ArrayList<ServerFile>();
                            // Scans the whole listing once for each package to collect the files
                            // under this package's prefix.
                            for( int j = 0; j < list.length; j++ )
                                if( list[j].getLocalPath().startsWith( prefix ))
                                    contents.add( list[j] );
                            result.add( new ContentPackage( list[i], packageProperties, contents.toArray( new ServerFile[contents.size()]) ));
                        }
                    }
                }
            }
            
            return (ContentPackage[])result.toArray( new ContentPackage[result.size()] );
        }
    }
    
    /**
     * Warns the user and, if confirmed, downloads the server package that contains the
     * given template.
     * @return true if the template was downloaded; false otherwise
     */
    public static boolean downloadTemplatePackage( String templateName ) throws IOException {
        // The warning comes first. The online check runs only if the warning is confirmed or
        // turned off.
        if( showDownloadWarning() && ApplicationFrame.getInstance().checkOnline( ApplicationFrame.getInstance())) {
            ContentPackage packages[] = ContentPackage.getAvailableContentPackages();
            for( int i = 0; i < packages.length; i++ ) {
                // The first package whose properties define "template.<templateName>.name" is
                // installed with update=true, and the search stops there.
                if( packages[i].getTemplateProperties().get( "template." + templateName + ".name" ) != null ) {
                    packages[i].install( new ProgressTracker());
                    return true;
                }
            }
        }
        return false;
    }
    
    private static boolean showDownloadWarning() {
        // With the warning turned off, no dialog is shown and the download goes ahead.
        if (Preferences.getBoolean(Preferences.KEY_SHOW_DOWNLOAD_TEMPLATE_WARNING)) {
            OptionPaneButton okButton = new OptionPaneButton(Util.msg("ok"));
            OptionPaneButton cancelButton = new OptionPaneButton(Util.msg("cancel"));
            Object[] buttons = new Object[] { okButton, cancelButton };
            JComponent message = new JPanel(new GridBagLayout());
            JCheckBox doNotShowAgain = new JCheckBox();
            LabelInfo.configureButton(doNotShowAgain,
                    Util.msg("do.not.show.dialog.again"),
                    null);
            doNotShowAgain.setBorder(BorderFactory.createEmptyBorder(10, 0, 2, 0));
            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.NORTHWEST;
            message.add(Util.createEditorPane(Util.msg("download.template.warning"), UIManager.getFont("Label.font")), c);
            message.add(doNotShowAgain, c);
            ApplicationFrame.getInstance().requestFocus();
            boolean result = true;
            // showOptionDialog returns the index of the chosen button. Only OK (index 0) keeps
            // result true; Cancel or closing the dialog (-1) gives false.
            if (JOptionPane.showOptionDialog(Util.getActiveWindow(),
                    message,
                    Util.msg("warning"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    buttons,
                    okButton) != 0) {
                result =  false;
            }
            // The checkbox choice is saved whichever button was pressed.
            Preferences.setBoolean(Preferences.KEY_SHOW_DOWNLOAD_TEMPLATE_WARNING, !doNotShowAgain.isSelected());
            return result;
        }
        else {
            return true;
        }
    }
    
    public DownloadContentPackagesAction(SiteBuilderWindow window, String key) {
        super(window, key);
    }
    
    /**
     * Installs the packages one at a time behind a cumulative progress dialog, then reports the
     * template and clipart totals. It returns with no dialog when packages is null or empty.
     */
    private static void installContentPackages(ContentPackage[] packages) {
        // Show a cumulative progress dialog.
        int totalSize = 0;
        int count = 0;
        if( packages != null )
            for( int i = 0; i < packages.length; i++ ) {
                totalSize += packages[i].getSize();
                count++;
            }
        
        if (count == 0) {
            return ;
        }
        
        final CumulativeProgressDialog dialog;
        // The dialog is owned by the active window, which is cast to Frame or else to Dialog.
        // count > 1 is passed to the dialog constructor.
        if (Util.getActiveWindow() instanceof Frame) {
            dialog = new CumulativeProgressDialog((Frame) Util.getActiveWindow(),
                    Util.msg("download.content.progress.dialog.title"),
                    Util.msg("download.content.progress.dialog.message"),
                    count > 1);
        }
        else {
            dialog = new CumulativeProgressDialog((Dialog) Util.getActiveWindow(),
                    Util.msg("download.content.progress.dialog.title"),
                    Util.msg("download.content.progress.dialog.message"),
                    count > 1);
        }
        final JProgressBar cumulativeProgressBar = dialog.getCumulativeProgressBar();
        final JProgressBar currentFileProgressBar = dialog.getCurrentFileProgressBar();
        // One-element arrays let the anonymous Runnables and listeners below read and change these
        // values.
        final int[] skippedBytes = new int[] { 0 };
        final boolean[] installed = new boolean[packages.length];
        
        cumulativeProgressBar.setMaximum(totalSize);
        // This is queued before the first invokeAndWait cancel check. The event queue runs events
        // in order, so the show request runs before that check.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                dialog.setVisible(true);
            }
            
        });
        try {
            final ProgressTracker progressTracker = new ProgressTracker();
            progressTracker.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The tracker may change on this worker thread, so the bar updates are posted
                    // to the Swing event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            currentFileProgressBar.setMaximum(progressTracker.getMaximum());
                            int value = progressTracker.getCurrentValue();
                            // The current-file bar shows the tracker value less
                            // skippedBytes; the cumulative bar shows the raw value.
                            currentFileProgressBar.setValue(value - skippedBytes[0]);
                            cumulativeProgressBar.setValue(value);
                        }
                    });
                }
            });
            for( int i = 0; i < packages.length; i++ ) {
                // Check to see if the dialog has been canceled.
                final boolean[] isCanceled = new boolean[1];
                // Cancelling is detected by the dialog no longer showing. The check runs on the
                // event thread before each package starts.
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        if (!dialog.isShowing()) {
                            isCanceled[0] = true;
                        }
                    }
                });
                if (isCanceled[0]) {
                    // Template listeners are notified even on cancel, so packages installed before
                    // the cancel are picked up. The finally block still disposes the dialog.
                    Site.fireTemplateChanged( new ChangeEvent( Site.getTemplateProperties()));
                    return ;
                }

                final ContentPackage currentPackage = packages[i];
                // The tracker's maximum is reset to each package's size before that package
                // installs.
                progressTracker.setMaximum(currentPackage.getSize());
                Util.invokeAndWait(new Runnable() {
                    public void run() {
                        dialog.setCurrentFileText(currentPackage.getDescription());
                    }
                });
                try {
                    packages[i].install(progressTracker, false);
                    installed[i] = true;
                }
                catch (IOException e) {
                    // Pressing OK (0) goes on to the next package. Any other answer, including
                    // closing the dialog, stops the loop, but the totals and the success message
                    // below still follow.
                    if (JOptionPane.showConfirmDialog(
                            Util.getActiveWindow(),
                            Util.msg("download.content.error.generic",
                                    new String[] { currentPackage.getDescription() }),
                            Util.msg("error"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.ERROR_MESSAGE) != 0) {
                        // An error occurred and the user elected to bail.
                        break;
                    }
                    else {
                        // Let the cumulative progress bar account for the
                        // missing package.
                        skippedBytes[0] += packages[i].getSize();
                    }
                }
            }
            
            // The totals cover only the packages whose install finished.
            int templateCount = 0;
            int clipartCount = 0;
            for( int i = 0; i < packages.length; i++ ) {
                if( !installed[i] )
                    continue;
                templateCount += packages[i].getTemplateCount();
                clipartCount += packages[i].getClipartCount();
            }

            // Listeners are told about the template changes once, after all installs have been
            // tried.
            Site.fireTemplateChanged( new ChangeEvent( Site.getTemplateProperties()));
            
            JOptionPane.showMessageDialog( Util.getActiveWindow(), 
                    Util.msg( "download.content.success.message",
                            new Integer[] { new Integer( templateCount ),
                                            new Integer( clipartCount )}),
                    Util.msg( "download.content.success.title" ),
                    JOptionPane.INFORMATION_MESSAGE );
        }
        finally {
            // Disposing here covers the cancel return and any runtime exception as well as normal
            // completion.
            dialog.dispose();
        }
    }
    
    /**
     * Asks the user to confirm with a time estimate, then installs every available package. It
     * does nothing when the user is offline, and shows a message when nothing new is available.
     */
    public static void downloadContentPackages(Runnable afterAction) {
        if (ApplicationFrame.getInstance().checkOnline(ApplicationFrame.getInstance())) {
            try {
                final ContentPackage packages[] = ContentPackage.getAvailableContentPackages();
                if( packages == null || packages.length == 0 ) {
                    JOptionPane.showMessageDialog( Util.getActiveWindow(),
                            Util.msg( "newSite.no.new.content" ));
                    return;
                }
        
                int totalSize = 0;
                for( int i = 0; i < packages.length; i++ )
                    totalSize += packages[i].getSize();
                Object options[] = new Object[] {
                    new OptionPaneButton( Util.msg( "continue" )),
                    new OptionPaneButton( Util.msg( "cancel" )),    
                    new OptionPaneHelpButton( "templates.download" ) };
                // Two estimates in seconds come from the total size. For 4,800,000 bytes,
                // 4,800,000 / 10 / 8000 = 60 gives "1 minute" and 4,800,000 / 10 / 400 = 1200
                // gives "20 minutes".
                int result = JOptionPane.showOptionDialog( Util.getActiveWindow(), 
                        Util.msg( "newSite.download.content.confirm", 
                                getTimeString( totalSize / 10 / 8000 ),
                                getTimeString( totalSize / 10 / 400 )),
                        Util.msg( "confirm" ),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null, options, options[0] );
                // Only the Continue button (index 0) installs; any other result returns without
                // installing.
                if( result == 0 )
                    installContentPackages(packages);
                else
                    return;
            }
            catch (IOException e) {
                Util.reportException(e);
            }
        }
    }
    
    /**
     * Below 60 the seconds are shown as they are. Below 3600 the value is rounded to the nearest
     * minute: 89 gives 1 and 90 gives 2. Above that come hours plus rounded minutes, so 3700 gives
     * 1 hour 2 minutes.
     */
    private static String getTimeString( int seconds ) {
        if( seconds < 60 )
            return Util.msg( "seconds", new Integer[] { new Integer( seconds ) } );

        if( seconds < 3600 ) {
            int minutes = ( seconds + 30 ) / 60 ;
            return Util.msg( "minutes", new Integer[] { new Integer( minutes ) } );
        }

        int hours = seconds / 3600;
        int minutes = ( seconds % 3600 + 30 ) / 60;
        return Util.msg( "hours.minutes", new Integer[] { new Integer( hours ), new Integer( minutes ) } );
    }
    
    public void actionPerformed(ActionEvent e) {
        // The download and install run on a separate thread in the application's thread group, so
        // the dialogs and invokeAndWait calls are not made from the event thread. The wait cursor
        // is lowered in finally.
        ApplicationFrame.getInstance().waitCursorUp();
        (new Thread(ApplicationFrame.THREAD_GROUP, "DownloadContentPackages") {
            public void run() {
                try {
                    downloadContentPackages(null);
                }
                finally {
                    ApplicationFrame.getInstance().waitCursorDown();
                }
            }
        }).start();
    }
}
