/*
 * Runs an applet from the site's local folder live inside the editor. A rebuild renders the
 * element through publish into a string, parses that as HTML, and reads the APPLET and PARAM tags
 * into code, codeBase, size and parameters. It then destroys the old applet and loads a new one
 * through a fresh class loader, with a minimal stub and context. The new applet is added and, if
 * displayable, started. Rebuilds happen on addNotify and, deferred to the event thread, after
 * writes through the wrapped property set. removeNotify destroys the applet.
 */
package com.yahoo.sitebuilder.elements;

import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.html.HTMLDocument;
import com.yahoo.sitebuilder.html.HTMLElement;
import com.yahoo.sitebuilder.html.Node;
import com.yahoo.sitebuilder.properties.PropertySet;
import com.yahoo.sitebuilder.site.Site;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import sun.awt.NullComponentPeer;

/**
 * An element wrapping a Java applet.
 */
public class JavaAppletElement
    extends AddOnElement
{
    /** The applet we're wrapping. */
    protected Applet applet;

    /** The applet's width. */
    protected int width;

    /** The applet's height. */
    protected int height;

    /** The applet's class name. */
    protected String code;

    /** The applet's code base. */
    protected String codeBase;

    /** The applet's parameters. */
    protected Map<String, String> parameters;

    /** The property set. */
    protected PropertySet propertySet;

    /** Is the applet being updated in reaction to a property change? */
    private boolean updatePending;

    /**
     * Construct an element.
     */
    public JavaAppletElement (String classname)
    {
        this(classname, null);
    }

    /**
     * Construct an element.
     */
    public JavaAppletElement (String classname, Map<String, String> properties)
    {
        super(classname, properties);
        setBackground(Color.RED);
    }

    /**
     * Destroy the applet.
     */
    protected void destroyApplet ()
    {
        // The null check makes repeated calls harmless, since applet is null afterwards. The
        // applet is stopped before it leaves the container and destroyed after.
        if (applet != null)
        {
            applet.stop();
            remove(applet);
            applet.destroy();
            applet = null;
        }
    }

    // documentation inherited
    public void addNotify ()
    {
        super.addNotify();
        // Rebuilding here means the applet is created when the element becomes displayable, which
        // is the condition for calling init and start.
        updateAppletParameters();
    }

    // documentation inherited
    public void removeNotify ()
    {
        // The applet is stopped and removed while this element is still in the hierarchy.
        destroyApplet();
        super.removeNotify();
    }

    // documentation inherited
    public PropertySet getAddOnPropertySet ()
    {
        // The wrapper is created once and delegates reads unchanged. A write goes to the
        // underlying set first, then may schedule a rebuild.
        if (propertySet == null)
        {
            final PropertySet superProperties = super.getAddOnPropertySet();

            propertySet = new PropertySet() {
                public Object getProperty (String key) {
                    return superProperties.getProperty(key);
                }
                public void setProperty (String key, Object value) {
                    superProperties.setProperty(key, value);
                    synchronized (this) {
                        // This locks the wrapper object, not the element. updatePending coalesces
                        // changes, so many writes before the event thread runs give one
                        // invokeLater. Writes while not displayable schedule nothing, and the next
                        // addNotify rebuilds instead.
                        if (!updatePending && isDisplayable()) {
                            updatePending = true;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run () {
                                    updateAppletParameters();
                                }
                            });
                        }
                    }
                }
            };
        }
        return propertySet;
    }

    /**
     * Update parameters for the applet that we're wrapping.
     */
    protected synchronized void updateAppletParameters ()
    {
        // The flag is cleared first, so a property change during this rebuild schedules another
        // one.
        updatePending = false;
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        // The element's own published markup is reparsed, so the running applet gets the same
        // attributes and PARAM values as the published page.
        publish(PublishContext.createLocalContext(), out);
        out.flush();

        try
        {
            // A fresh map per rebuild. The stub's getParameter reads the field at call time.
            parameters = new HashMap<String, String>();
            HTMLDocument document = new HTMLDocument(
                    new StringReader(
                            buffer.toString().replaceAll("[$#]begin exclude[$#]", " ")),
                            null,
                            0
                            );
            process(document);

            // If parsing throws, control skips to the catch and the previous applet keeps running.
            destroyApplet();
            collectAssets();
            applet = createApplet();
            if (applet != null)
            {
                add(applet);
                validate();
                // If the element is not displayable, the applet is added but init and start are
                // not called.
                if (isDisplayable())
                {
                    applet.init();
                    applet.start();
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is reported and not rethrown, leaving applet null or unchanged.
            Util.reportException(e);
        }
    }

    /**
     * Process the specified element.
     */
    private void process (HTMLElement element)
    {
        // Depth-first over every element. If several APPLET tags occur, the last one visited wins.
        // Later PARAM entries with the same NAME overwrite earlier ones.
        if (element.getName().equals("APPLET"))
        {
            code = element.getAttribute("CODE");
            codeBase = element.getAttribute("CODEBASE");

            // A missing or non-numeric WIDTH makes parseInt throw, so the width stays 100. For
            // example, "50%" gives 100.
            width = 100;
            try
            {
                width = Integer.parseInt(element.getAttribute("WIDTH"));
            }
            catch (Exception e)
            {
                // nothing
            }

            height = 100;
            try
            {
                height = Integer.parseInt(element.getAttribute("HEIGHT"));
            }
            catch (Exception e)
            {
                // nothing
            }
        }
        else if (element.getName().equals("PARAM"))
        {
            parameters.put(element.getAttribute("NAME"), element.getAttribute("VALUE"));
        }

        for (int i = 0; i < element.getChildCount(); i++)
        {
            Node child = element.getChild(i);
            if (child instanceof HTMLElement)
                process((HTMLElement)child);
        }
    }

    /**
     * Create the applet.
     */
    protected Applet createApplet ()
    {
        try
        {
            collectAssets();
        }
        catch (IOException e)
        {
            Util.reportException(e);
        }

        // '/' in CODEBASE becomes the platform separator, and the path is resolved under the
        // active site's local folder.
        final File codeBasePath = new File(Site.getActiveSite().getLocalPath(),
                                     codeBase.replace('/', File.separatorChar));

        try
        {
            // A new loader per creation means a rebuilt applet loads its classes afresh from the
            // codebase folder.
            ClassLoader appletLoader = new URLClassLoader(new URL[]{ Util.fileToURL(codeBasePath) });
            String name = code;
            // "Clock.class" becomes "Clock".
            if (name.endsWith(".class"))
                name = name.substring(0, name.length() - ".class".length());
            Applet applet = (Applet) Class.forName(
                    name, true, appletLoader).newInstance();

            // Only getImage does any work, through the element's toolkit. Every other method
            // returns null or ignores its arguments.
            final AppletContext context = new AppletContext() {
                public Applet getApplet (String name) {
                    return null;
                }
                public Enumeration getApplets () {
                    return null;
                }
                public AudioClip getAudioClip (URL url) {
                    return null;
                }
                public Image getImage (URL url) {
                    return getToolkit().getImage(url);
                }
                public InputStream getStream (String key) {
                    return null;
                }
                public Iterator getStreamKeys () {
                    return null;
                }
                public void setStream (String key, InputStream stream) {
                }
                public void showDocument (URL url) {
                }
                public void showDocument (URL url, String target) {
                }
                public void showStatus (String status) {
                }
            };

            // Resize requests are ignored, isActive always reports true, and parameters come from
            // the field filled by process.
            applet.setStub(new AppletStub() {
                public void appletResize (int width, int height) {
                }
                public AppletContext getAppletContext () {
                    return context;
                }
                public URL getCodeBase () {
                    // The code base is reported as the CODEBASE directory used for loading.
                    return Util.fileToURL(codeBasePath);
                }
                public URL getDocumentBase () {
                    return Util.fileToURL(Site.getActiveSite().getLocalPath());
                }
                public String getParameter (String name) {
                    return parameters.get(name);
                }
                public boolean isActive () {
                    return true;
                }
            });

            // Give the applet a NullComponentPeer so it has a peer
            // without being shown.
            try
            {
                // The private peer field is set by reflection. If that fails, the exception is
                // reported and the applet is still returned.
                Field peer = Component.class.getDeclaredField("peer");
                peer.setAccessible(true);
                peer.set(applet, new NullComponentPeer());
            }
            catch (Exception e)
            {
                Util.reportException(e);
            }

            return applet;
        }
        catch (ClassNotFoundException e)
        {
            // A missing class is printed to standard error rather than reported. The method
            // returns null, so nothing is added.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Util.reportException(e);
        }

        return null;
    }
}
