/*
 * Signs the user in to the server over a hand-written HTTP exchange and keeps the returned cookies
 * for later server actions. The public doSignIn methods run a retry loop. In each round
 * SignInDialog collects the username and password, which are URL-encoded and passed to
 * DoSignInDialog, whose setVisible starts a worker thread. That thread fetches hidden form inputs
 * from the sign-in page, posts them with the credentials over a socket, and follows location
 * headers while no Y or T cookie has arrived, then stores the cookie pair through Util.setCookies.
 * On success it saves the member name and site access in Preferences; on failure the user may
 * retry, which sets tryAgain so the outer loop prompts again.
 */
package com.yahoo.sitebuilder.actions;

import com.yahoo.sitebuilder.AdvancedLabel;
import com.yahoo.sitebuilder.ApplicationFrame;
import com.yahoo.sitebuilder.LinkLabel;
import com.yahoo.sitebuilder.OKCancelButtonPanel;
import com.yahoo.sitebuilder.Preferences;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.SiteBuilderWindow;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.dialogs.ExceptionDialog;
import com.yahoo.sitebuilder.dialogs.ModalDialog;
import com.yahoo.sitebuilder.html.HTMLDocument;
import com.yahoo.sitebuilder.html.HTMLElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.FilestoreFactory;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.messaging.MessageManager;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Allows a user to authenticate with the server in order perform certain
 * server actions.
 */
public class SignInAction extends AbstractAction {

  /** Timeout in milliseconds. */
  private static final int TIMEOUT = 120 * 1000;

  /**
   * Typical constructor.
   * @param siteBuilderWindow the parent of the action
   * @param key start key for the resources
   */
  public SignInAction(SiteBuilderWindow siteBuilderWindow, String key) {

    super(siteBuilderWindow, key);
  }

  /**
   * The dialog that prompts for the username and password.
   */
  protected class SignInDialog extends ModalDialog {

    /**
     * Simple constructor.
     * @param parent parent of this dialog
     * @param title title
     * @param usernameEditable whether the username field is editable
     * @param userId the initial user id
     */
    public SignInDialog(Frame parent, String title,
        boolean usernameEditable, String userId) {

      // Both fields must be assigned before init, which reads userId and usernameEditable while
      // building the username field.
      super(parent, title);
      this.usernameEditable = usernameEditable;
      this.userId = userId;
      init();
    }

    /**
     * Simple constructor.
     * @param parent parent of this dialog
     * @param title title
     * @param usernameEditable whether the username field is editable
     * @param userId the initial user id
     */
    public SignInDialog(Dialog parent, String title,
        boolean usernameEditable, String userId) {

      super(parent, title);
      this.usernameEditable = usernameEditable;
      this.userId = userId;
      init();
    }

    /**
     * Builds a grid-bag form row by row: message, username, password, a smaller teaser with a
     * link, then the OK/Cancel panel; gridwidth REMAINDER ends each row.
     */
    private void init() {

      Container pane = this.getContentPane();
      pane.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      JLabel message = new JLabel(Util.msg("signin.dialog.message"));
      c.insets = new Insets(6, 6, 6, 3);
      c.gridwidth = GridBagConstraints.REMAINDER;
      pane.add(message, c);

      JLabel usernameLabel = new AdvancedLabel(Util.msg("signin.dialog.username.prompt"));
      c.gridwidth = 1;
      c.insets = new Insets(6, 6, 3, 3);
      pane.add(usernameLabel, c);
      String defaultUsername = userId;
      // A given userId wins; only a null one falls back to the saved username preference.
      if (defaultUsername == null) defaultUsername = Preferences.get(Preferences.KEY_USERNAME);
      username = new JTextField(defaultUsername);
      username.setEditable(usernameEditable);
      // Focus stays off until the task queued in setVisible turns it back on and chooses which
      // field gets focus.
      username.setFocusable(false);
      // Fixes the width at 125 pixels while keeping the field's natural height.
      username.setPreferredSize(new Dimension(125, username.getPreferredSize().height));
      usernameLabel.setLabelFor(username);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      pane.add(username, c);

      JLabel passwordLabel = new AdvancedLabel(Util.msg("signin.dialog.password.prompt"));
      c.insets = new Insets(3, 6, 3, 3);
      c.weightx = 0.0;
      c.gridwidth = 1;
      c.ipadx = 0;
      pane.add(passwordLabel, c);
      password = new JPasswordField();
      passwordLabel.setLabelFor(password);
      c.weightx = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      pane.add(password, c);

      // If the link URL from the messages is malformed, the first teaser line has already been
      // added but the line with the link is not; the error is reported and the dialog still gets
      // its buttons.
      try {
        c.insets = new Insets(6, 6, 0, 6);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        Font font = UIManager.getFont("Label.font");
        // One point smaller than the standard label font, for example 12 becomes 11.
        font = font.deriveFont(font.getSize() - 1f);
        JLabel teaser1 = new JLabel(Util.msg("signin.dialog.teaser.text.line1"));
        teaser1.setFont(font);
        pane.add(teaser1, c);
        Box line2 = new Box(BoxLayout.X_AXIS);
        JLabel teaser2 = new JLabel(Util.msg("signin.dialog.teaser.text.line2") + " ");
        teaser2.setFont(font);
        line2.add(teaser2);
        LinkLabel link = new LinkLabel(Util.msg("signin.dialog.link.text"),
          new URL(Util.msg("signin.dialog.link.url")));
        link.setFont(font);
        line2.add(link);
        c.insets = new Insets(0, 6, 0, 6);
        pane.add(line2, c);
      }
      catch (MalformedURLException e) {
        Util.reportException(e);
      }

      c.insets = new Insets(10, 3, 6, 3);
      c.anchor = Util.getButtonAlignment();
      // Only this OK listener sets result, so any other way of closing leaves it false.
      pane.add(new OKCancelButtonPanel(this, new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            result = true;
            dispose();
          }
        }, "context.signin.dialog"), c);
    }

    //++++ JDialog implementation... ++++//

    /**
     * Over-ridden.
     */
    @Override
    public void setVisible(boolean visible) {

      // Queued before super.setVisible so it runs once the dialog is up: an empty username gets
      // focus, otherwise the password field does.
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            username.setFocusable(true);
            if (username.getText().length() == 0) {
              username.requestFocus();
            }
            else {
              password.requestFocus();
            }
          }
        });
      super.setVisible(visible);
    }

    //++++ Convenience... ++++//

    /**
     * Returns the username.
     * @return the username
     */
    public String getUsername() {

      // Leading and trailing spaces are dropped before the caller encodes the value.
      return username.getText().trim();
    }

    /**
     * Returns the password.
     * @return the password
     */
    public String getPassword() {

      // The password is trimmed as well, so surrounding spaces never reach the server.
      return new String(password.getPassword()).trim();
    }

    /**
     * Clears out the text fields.
     */
    public void clear() {

      username.setText(null);
      password.setText(null);
    }

    //++++ Instance variables... ++++//

    JTextField username;
    JPasswordField password;

    boolean usernameEditable;
    /**
     * Read by the caller right after setVisible(true) returns to decide whether to sign in.
     */
    boolean result;
    String userId;
  }

  /**
   * The status dialog for sign in.
   */
  private class DoSignInDialog extends ModalDialog {

    public DoSignInDialog(Frame parent, String username, String password) {

      super(parent, Util.msg("signin.please.wait.dialog.title"));
      this.username = username;
      this.password = password;
      init();
    }

    public DoSignInDialog(Dialog parent, String username, String password) {

      super(parent, Util.msg("signin.please.wait.dialog.title"));
      this.username = username;
      this.password = password;
      init();
    }

    /**
     * Shows a wait message and a Cancel button; the Escape key runs the same CancelAction through
     * the root pane's input and action maps.
     */
    private void init() {

      Container pane = this.getContentPane();
      pane.setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      JLabel label = new JLabel(Util.msg("signin.please.wait.dialog.message"));
      c.insets = new Insets(12, 12, 6, 12);
      c.gridwidth = GridBagConstraints.REMAINDER;
      pane.add(label, c);
      c.insets = new Insets(6, 12, 6, 12);

      CancelAction cancelAction = new CancelAction(this);
      JButton cancelButton = new JButton(cancelAction);
      pane.add(cancelButton, c);

      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
      rootPane.getActionMap().put("cancel", cancelAction);
    }

    /**
     * A port of -1, which URL.getPort gives when none is set, becomes 443. The plain socket is
     * connected with the two-minute timeout for both connect and reads, then wrapped in SSL with
     * autoClose true, so closing the SSL socket also closes the plain one.
     */
    private SSLSocket openSecureSocket(String server, int port) throws IOException {

      if (port == -1) port = 443;
      SSLSocketFactory factory =
        (SSLSocketFactory)SSLSocketFactory.getDefault();
      Socket raw = new Socket();
      raw.setSoTimeout(TIMEOUT);
      raw.connect(new InetSocketAddress(server, port), TIMEOUT);
      SSLSocket result =
        (SSLSocket)factory.createSocket(raw, server, port, true);
      return result;
    }

    /**
     * Plain-text counterpart of openSecureSocket: port -1 becomes 80, with the same connect and
     * read timeouts.
     */
    private Socket openSocket(String server, int port) throws IOException {

      if (port == -1) port = 80;
      Socket result = new Socket();
      result.setSoTimeout(TIMEOUT);
      result.connect(new InetSocketAddress(server, port), TIMEOUT);
      return result;
    }

    /**
     * Walks the element tree depth-first, mapping each hidden input's NAME to its URL-encoded
     * VALUE. A missing value becomes an empty string, and when names repeat, the input met last in
     * document order wins.
     */
    private void getHiddenInputs(HTMLElement element, Map<String, String> result) {

      if (element.getName().equals("INPUT") && "HIDDEN".equalsIgnoreCase(element.getAttribute("TYPE"))) {
        // Encoded like the member name and password, which come here encoded already
        String value = element.getAttribute("VALUE");
        result.put(element.getAttribute("NAME") , URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
      }
      for (int i=0; i<element.getChildCount(); i++) {
        if (element.getChild(i) instanceof HTMLElement) {
          getHiddenInputs((HTMLElement)element.getChild(i), result);
        }
      }
    }

    /** Number of redirects followed so far */
    private int redirectCount;
    private static final int MAX_REDIRECT = 10;

    /**
     * Resets the redirect counter so that each fetch gets its own budget of redirects.
     */
    private synchronized Map<String, String> getHiddenInputs() throws IOException {

      redirectCount = 0;
      return getHiddenInputsFollowRedirects(Util.msg("server.signin.url"));
    }
    
    /**
     * Reading the location header makes the connection; if present, the method recurses on that
     * address. The counter reaches 11 on the eleventh redirect, which throws, so at most ten are
     * followed. Otherwise the page body is parsed and its hidden inputs collected.
     */
    private Map<String, String> getHiddenInputsFollowRedirects(String url)
    throws IOException {
    	
      System.err.println("Contacting "+url+" for hidden inputs...");
      URL u = new URL(url);
      URLConnection urlConnection = u.openConnection();
      
      String header = urlConnection.getHeaderField("location");
      if (header != null) {
    	  redirectCount++;
    	  if (redirectCount > MAX_REDIRECT)
    		  throw new IOException("Exceeding maximum redirect "+ MAX_REDIRECT);
    	  return getHiddenInputsFollowRedirects(header);
      }
      Reader in = new InputStreamReader(urlConnection.getInputStream());
      HTMLDocument document = new HTMLDocument(in, null, 0);
      // A failure while closing is ignored because the document has already been read.
      try { in.close(); } catch(Exception ignore) {}

      Map<String, String> result = new HashMap<String, String>();
      getHiddenInputs(document, result);
      return result;
    }

    /**
     * Returns the cookie pair as "Y=...; T=..." or null. Called first with post true for the
     * sign-in path, then recursively with GET for each redirect that comes back without those
     * cookies, passing the sign-in URL as referer.
     */
    private String doSignIn(String server, int port, String path,
    		                     String username, String password,
                               boolean post, String referer)
    throws IOException {

      try {
        // The path of a redirect may carry the password in its query
        System.out.println("Contacting "+server+path.replaceAll("passwd=[^&]*", "passwd=***")+"...");
        Socket s;
        // A plain http sign-in address (such as a local stand-in) is contacted without SSL
        if (Preferences.getBoolean(Preferences.KEY_USE_SSL) && Util.msg("server.signin.url").startsWith("https:")) {
          // A NoClassDefFoundError means SSL could not be set up: Cancel ends the sign-in with
          // null, while OK turns the SSL preference off for later runs and connects in plain text.
          try {
            s = openSecureSocket(server, port);
          }
          catch (NoClassDefFoundError e) {
            int result = JOptionPane.showConfirmDialog(
              Util.getActiveWindow(),
              Util.msg("ssl.initialization.error"),
              Util.msg("warning"),
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE
            );
            if (result != JOptionPane.OK_OPTION) return null;
            Preferences.setBoolean(Preferences.KEY_USE_SSL, false);
            s = openSocket(server, port);
          }
        }
        else {
          s = openSocket(server, port);
        }
        OutputStream out = s.getOutputStream();

        // The hidden inputs come from a separate connection; if that fails, the error is printed
        // and the request carries only login and passwd.
        Map<String, String> data = null;
        try {
          data = getHiddenInputs();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        if (data == null) data = new HashMap<String, String>();
        // Put after the hidden inputs, so these values replace any hidden fields with the same
        // names.
        data.put("login", username);
        data.put("passwd", password);

        // The body is key=value pairs, each followed by '&', in the map's unspecified order; all
        // values are already encoded. For example {login=a, passwd=b} gives "login=a&passwd=b&",
        // 17 bytes.
        if (post) {
          out.write(("POST " + path + "? HTTP/1.0\r\n").getBytes());
          out.write(("User-Agent: " + Util.msg("application.title") + "\r\n").getBytes());
          if (referer != null) {
            out.write(("Referer: " + referer + "\r\n").getBytes());
          }
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          Iterator<Map.Entry<String, String>> i = data.entrySet().iterator();
          while (i.hasNext()) {
            Map.Entry<String, String> e = i.next();
            buffer.write(e.getKey().getBytes());
            buffer.write('=');
            buffer.write(e.getValue().getBytes());
            buffer.write('&');
          }
          byte[] bytes = buffer.toByteArray();
          // The blank line after Content-Length ends the headers before the body bytes are
          // written.
          out.write(("Content-Length: " + bytes.length + "\r\n\r\n").getBytes());
          out.write(bytes);
        }
        else {
          // Used for redirects, whose path already carries the query string.
          out.write(("GET " + path + " HTTP/1.0\r\n").getBytes());
          if (referer != null) {
            out.write(("Referer: " + referer + "\r\n").getBytes());
          }
          out.write(("User-Agent: " + Util.msg("application.title") + "\r\n\r\n").getBytes());
        }

        String yCookie = null;
        String tCookie = null;
        URL redirect = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        try {
          // This first line is the status line and is not inspected; the loop then reads headers
          // and body alike until the stream ends.
          String line = in.readLine();
          while ((line = in.readLine()) != null) {
            if (line.toLowerCase().startsWith("set-cookie:")) {
              // Keeps the text up to the first semicolon, dropping cookie attributes: "Set-Cookie:
              // Y=abc; path=/" gives "Y=abc".
              String cookie = line.substring("set-cookie:".length(), line.indexOf(";") < 0 ? line.length() : line.indexOf(";")).trim();
              // Only Y and T cookies are kept; a later one of the same name replaces an earlier
              // one.
              if (cookie.startsWith("Y=")) {
                yCookie = cookie;
              }
              else if (cookie.startsWith("T=")) {
                tCookie = cookie;
              }
            }
            else if (line.toLowerCase().startsWith("location:")) {
              // The next request in the chain names the sign-in URL as its referer.
              referer = Util.msg("server.signin.url");
              String location = line.substring("location:".length()).trim();
              // Strips these parameters from the location before following it.
              location = location.replaceAll(".md5=&", "");
              location = location.replaceAll(".js=1&", "");
              location = location.replaceAll(".hash=&", "");
              // A relative location resolves against this address built from the current request;
              // an absolute one replaces it.
              URL base = new URL("http://"+server + ((port!=-1) ?":"+port:"")+"/"+path);
              redirect = new URL(base, location);
              // The password only goes back to the server that asked for it
              if (server.equalsIgnoreCase(redirect.getHost())) {
                // Puts the encoded password back into a non-empty passwd parameter of the
                // location.
                location = location.replaceAll("passwd=[^&]+", "passwd=" + password);
                redirect = new URL(base, location);
              }
            }
          }
        }
        finally {
          in.close();
        }

        // A redirect is followed only when neither cookie came back; if just one arrived, the
        // chain stops and the method returns null.
        if (redirect != null && yCookie == null && tCookie == null) {
          String _path = redirect.getPath() + "?" + redirect.getQuery();
          return doSignIn(redirect.getHost(), redirect.getPort(),
        		  _path, username, password, false, referer);
        }
        else {
          try {
            // Server messages are reloaded once the chain ends, whether or not sign-in succeeded;
            // a failure is only printed.
            MessageManager.loadMessagesFromServer();
          }
          catch (IOException e) {
            e.printStackTrace();
          }
          System.out.println("Done.");
          // Both cookies are required; for example Y=a and T=b give "Y=a; T=b".
          return (yCookie != null && tCookie != null) ? (yCookie + "; " + tCookie) : null;
        }
      }
      catch (javax.net.ssl.SSLHandshakeException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(
          Util.getActiveWindow(),
          Util.msg("ssl.handshake.error"),
          Util.msg("error"),
          JOptionPane.ERROR_MESSAGE
        );
      }
      return null;
    }

    /**
     * Over-ridden.
     */
    @Override
    public void setVisible(boolean visible) {

      // The worker thread is started before super.setVisible so it runs while the dialog is up;
      // tryAgain is cleared for each showing.
      if (visible) {
        tryAgain = false;
        new Thread(ApplicationFrame.THREAD_GROUP, "SignIn") {
            @Override
            public void run() {
              ApplicationFrame.getInstance();
              // This dialog is shown only after the thread starts: a quick answer must not
              // dispose it before it shows, or it would stay open.
              for (int i = 0; i < 250 && !isShowing(); i++) {
                try {
                  // Polls every 20 ms, so 250 rounds cap the wait at 5 seconds; sign-in then goes
                  // ahead even if the dialog never appeared.
                  Thread.sleep(20);
                }
                catch (InterruptedException e) {
                  break;
                }
              }
              // Cookies are cleared first, so a failed attempt leaves none set.
              Util.setCookies(null);
              try {
                URL signInURL = new URL(Util.msg("server.signin.url"));
                // Starts the chain with a POST to the sign-in URL's own host, port and path, with
                // no referer.
                String cookies = doSignIn(signInURL.getHost(), signInURL.getPort(), signInURL.getPath(), username, password, true, null);
                // When die is set, the thread returns without touching cookies or prompts; the
                // finally block still disposes the dialog.
                if (die) {
                  return;
                }
                if (cookies != null) {
                  Util.setCookies(cookies);

                  // Once the cookies are stored, the member name from the remote root's properties
                  // becomes the saved username.
                  Map<String, String> properties = PublishContext.createGeoCitiesContext().getRemoteRootPath().init();
                  String membername = properties.get("MEMBERNAME");
                  Preferences.set(Preferences.KEY_USERNAME, membername);

                  // Find out if one of the web sites is publishable
                  boolean sb = false;
                  // The flag is true if any available site is publishable, and false for an empty
                  // set.
                  Set<FilestoreFactory.WebSite> sites = FilestoreFactory.getAvailableWebSites();
                  for (Iterator<FilestoreFactory.WebSite> i = sites.iterator();i.hasNext();) {
                    if (i.next().isPublishable()) {
                      sb = true;
                      break;
                    }
                  }
                  Preferences.setBoolean(Preferences.KEY_LAST_USERNAME_HAS_SB_ACCESS, sb);
                }
                else {
                  // OK asks for another round by setting tryAgain and disposing; Cancel leaves
                  // tryAgain false, and the finally block disposes anyway.
                  if (JOptionPane.showConfirmDialog(
                          Util.getActiveWindow(),
                          Util.msg("signin.failed"),
                          Util.msg("warning"),
                          JOptionPane.OK_CANCEL_OPTION,
                          JOptionPane.WARNING_MESSAGE
                      ) == JOptionPane.OK_OPTION) {
                    tryAgain = true;
                    dispose();
                  }
                }
              }
              catch (IOException e) {
                e.printStackTrace();
                // Any IOException leaves the user signed out.
                Util.setCookies(null);
                if (e instanceof FilestoreException) {
                  // For these two result codes the exception is only reported and the thread
                  // returns; the finally block still closes the dialog.
                  int resultCode = ((FilestoreException)e).getResultCode();
                  switch (resultCode) {
                    case 99:
                    case 12:
                      Util.reportException(e);
                      return;
                  }
                }
                // The message is chosen in order: the .grc text in the exception, then a
                // ConnectException whose message mentions a refused or timed-out connection,
                // otherwise the generic I/O message.
                boolean grc = e.toString().indexOf("Could not open .grc file for user") != -1;
                String message = "";
                if (grc) {
                  message = Util.msg("signin.grc.problem");
                }
                else if (e instanceof ConnectException) {
                  String exMessage = e.getMessage();
                  if (exMessage.toLowerCase().contains("connection refused")) {
                    message = Util.msg("signin.connectexception", Util.msg("connection.refused"));
                  } else if (exMessage.toLowerCase().contains("connection timed out")) {
                    message = Util.msg("signin.connectexception", Util.msg("connection.timedout"));
                  } else {
                    message = Util.msg("signin.ioexception");
                  }
                } else {
                  message = Util.msg("signin.ioexception");
                }
                ExceptionDialog.show(
                  Util.getActiveWindow(),
                  message,
                  e,
                  true
                );
              }
              finally {
                // On the event thread, after the show has finished there.
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    // Disposing closes the wait dialog, which lets the outer loop continue.
                    dispose();
                  }
                });
              }
            }
          }.start();
      }
      super.setVisible(visible);
    }

    private String username;
    private String password;

    boolean tryAgain; // Set if we should try again.

    /**
     * Volatile because it is read on the worker thread.
     */
    private volatile boolean die;
  }

  //++++ AbstractAction implementation... ++++//

  /**
   * Starts the sign-in process.
   */
  public void actionPerformed(ActionEvent e) {

    doSignIn();
  }

  //++++ Convenience... ++++//

  /**
   * Does the sign-in process.
   */
  public void doSignIn() {

    // Defaults to an editable username with no preset user id.
    doSignIn(true);
  }

  /**
   * Does the sign-in process.
   * @param usernameEditable whether the username can be changed
   */
  public void doSignIn(boolean usernameEditable) {

    doSignIn(usernameEditable, null);
  }

  /**
   * Does the sign-in process.
   * @param usernameEditable whether the username can be changed
   * @param userId the initial user id
   */
  public void doSignIn(boolean usernameEditable, String userId) {

    // Shows the prompt and the wait dialog in turn and reads their results right after each
    // setVisible returns.
    Runnable runnable = new Runnable() {
      public void run() {

        ApplicationFrame applicationFrame = ApplicationFrame.getInstance();
        // The dialogs need a Frame or Dialog parent, so any other active window is replaced by the
        // application frame.
        Window parentComponent = Util.getActiveWindow();
        if (!(parentComponent instanceof Dialog ||
              parentComponent instanceof Frame)) {
          parentComponent = ApplicationFrame.getInstance();
        }
        // When checkOnline returns false, nothing is shown.
        if (applicationFrame.checkOnline(applicationFrame)) {
          boolean retry;
          do {
            retry = false;
            // Each round starts signed out, with server caches flushed, before the prompt appears.
            Util.setCookies(null);
            // Flush the caches so that no stale server information remains.
            ServerFile.flushCaches();
            SignInDialog dialog = (parentComponent instanceof Frame) ?
              new SignInDialog(
                (Frame)parentComponent, Util.msg("signin.dialog.title"), usernameEditable, userId
              ) :
              new SignInDialog(
                (Dialog)parentComponent, Util.msg("signin.dialog.title"), usernameEditable, userId
              );
            dialog.setVisible(true);
            // True only if OK closed the prompt.
            if (dialog.result) { // They hit OK or the equivalent.
              try {
                // Encoded as UTF-8 here so the request body can carry them unchanged.
                String usernameString = URLEncoder.encode(dialog.getUsername(), "utf-8");
                String passwordString = URLEncoder.encode(dialog.getPassword(), "utf-8");
                DoSignInDialog doSignInDialog;
                if (parentComponent instanceof Frame) {
                  doSignInDialog = new DoSignInDialog(
                    (Frame)parentComponent, usernameString, passwordString
                  );
                }
                else {
                  doSignInDialog = new DoSignInDialog(
                    (Dialog)parentComponent, usernameString, passwordString
                  );
                }
                doSignInDialog.setVisible(true);
                // Loops again only when the user chose OK on the failure prompt.
                retry = doSignInDialog.tryAgain;
              }
              catch (UnsupportedEncodingException e) {
                Util.reportException(e);
              }
            }
          } while (retry);
        }
      }
    };
    // From the event thread the loop runs on a new thread, since it waits on each dialog in turn;
    // any other caller runs it on its own thread.
    if (SwingUtilities.isEventDispatchThread()) {
      new Thread(runnable).start();
    }
    else {
      runnable.run();
    }
  }
}
