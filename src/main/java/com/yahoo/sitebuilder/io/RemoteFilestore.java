/*
 * Talks to a remote storage CGI by writing HTTP/1.0 requests by hand over raw sockets, and turns
 * each filestore operation into a CGI command with a query string. doGet and doPost send the
 * request and return the response stream positioned just past the HTTP headers. checkHeader or
 * getHeader then parse the store's own KEY=value header block, where checkResultCode decides
 * whether the RESULT code passes, gets reported or becomes a FilestoreException. init caches the
 * server's properties and publishes the available web sites to FilestoreFactory, whose current
 * site is read by every request. Most operations catch a FilestoreException, try an interactive
 * re-sign-in through cookieExpiredResignin and repeat themselves if it reports success.
 */
package com.yahoo.sitebuilder.io;

import com.yahoo.sitebuilder.ProgressTracker;
import com.yahoo.sitebuilder.PublishContext;
import com.yahoo.sitebuilder.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Implementation of a remote filestore.
 */
class RemoteFilestore extends AbstractFilestore {
    /** Alternate URL prefix for this filestore. */
    private String urlPrefix;
    /** Base URL of the CGI. */
    private String baseURL;
    /** Initialization parameters reported by the server. */
    private Map<String, String> properties;

    /**
     * Creates a new RemoteFilestore instance, with the specified name and
     * CGI URL.
     */
    public RemoteFilestore(final String name, final String baseURL) {
        super(name);
        // doGet and doPost append "/" and the command name to this value, so a base ending in
        // /store with command "list" requests /store/list.
        this.baseURL = baseURL;
    }

    /** Get the URL of the storage CGI. */
    public String getBaseURL() {
        return baseURL;
    }

    /** Set the alternate URL prefix for this filestore. */
    public void setURLPrefix(final String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    /** Get the (possibly alternate) URL prefix for this filestore. */
    @Override
    public String getURLPrefix() throws FilestoreException {
        // An explicitly set prefix overrides whatever the superclass derives; setting it back to
        // null restores the superclass value.
        if (urlPrefix != null) {
            return urlPrefix;
        }
        return super.getURLPrefix();
    }

    /** Interpret a RESULT code returned by the server. */
    private void checkResultCode(String value) throws FilestoreException {
        // The value is a numeric code, optionally followed by a space and a message: "11 Partial"
        // yields code 11 and header "Partial", while a bare "11" makes spacePos the length so the
        // header is empty.
        int spacePos = value.indexOf(" ");
        if (spacePos == -1) {
            spacePos = value.length();
        }
        try {
            int resultCode = Integer.parseInt(value.substring(0,spacePos));
            String resultHeader = value.substring(spacePos).trim();
            // Code 99 is thrown with the server's message unprefixed, before the range check below
            // could add "Remote error:".
            if (resultCode == 99) {
                throw new FilestoreException(resultCode, resultHeader);
            }
            // Codes 10..19 are warnings, everything else is an error
            if (resultCode < 10 ||
                    resultCode > 19) {
                throw new FilestoreException(resultCode, "Remote error: " + resultHeader);
            }
            // Only code 12 within the accepted 10..19 range is reported through
            // Util.reportException, and processing then continues. Codes such as 0 or 20 fail the
            // range test, so "0 OK" raises "Remote error: OK".
            if (resultCode == 12) {
                Util.reportException(new FilestoreException(resultCode, resultHeader));
            }
        } catch (NumberFormatException e) {
            // A non-numeric prefix such as "OK" becomes code 52, the code this class uses for
            // local protocol and I/O failures.
            throw new FilestoreException(
                52,
                "NumberFormatException: " + value);
        }
    }

    /**
     * Process the HTTP result header returned by the server (RESULT
     * and VER headers are processed and hidden, the rest are added
     * to a Map that is returned to the caller).
     */
    private Map<String, String> checkHeader(InputStream in)
        throws FilestoreException {
        // Unlike getHeader, this variant drops RESULT and VER from the returned map and closes the
        // stream in every path, so it suits commands whose response carries nothing after the
        // header.
        Map<String, String> result = new HashMap<>();
        try {
            DataInputStream reader = new DataInputStream(in);
            boolean resultSeen = false;
            // Reads KEY=value lines until end of stream or the first blank line. The value is
            // everything after the first '=', so "A=b=c" maps A to "b=c".
            while (true) {
                String line = reader.readLine();
                if (line == null || line.trim().equals("")) {
                    break;
                }
                int equalsPos = line.indexOf("=");
                if (equalsPos == -1) {
                    throw new FilestoreException(
                        52,
                        "Malformed header line: " + line);
                }
                String key = line.substring(0,equalsPos);
                String value = line.substring(equalsPos+1);
                // checkResultCode throws on an error code, and that exception leaves the method
                // before any map is returned.
                if (key.equals("RESULT")) {
                    checkResultCode(value);
                    resultSeen = true;
                } else if (!key.equals("VER")) {
                    result.put(key,value);
                }
            }
            // A header with no RESULT line counts as a protocol failure even if every other line
            // parsed.
            if (!resultSeen) {
                throw new FilestoreException(
                    52, "No RESULT header");
            }
            return result;
        } catch (FilestoreException e) {
            // Rethrown unchanged so that the IOException branch below does not rewrap it.
            throw e;
        } catch (IOException e) {
            throw new FilestoreException(
                52, e.toString());
        } finally {
            try {
                // Close failures are ignored so that they cannot replace the result or the
                // exception already being thrown.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Translate a boolean into the string used for it by the CGI
     * protocol.
     */
    private String booleanToString(boolean b) {
        // For example, true becomes "y", which is the form used for the .recur and .nc query
        // parameters.
        return (b ? "y" : "n");
    }

    /**
     * Read an InputStream to the end of the header, and return a
     * Map containing the header data.
     */
    private Map<String, String> getHeader(InputStream in)
        throws FilestoreException {
        // Leaves the stream open and keeps RESULT and VER in the map. This lets read, list and
        // get_attrib keep reading the body that follows the blank line from the same stream.
        try {
            DataInputStream data = new DataInputStream(in);
            boolean resultSeen = false;
            Map<String, String> header = new HashMap<>();
            while (true) {
                String line = data.readLine();
                if (line == null || line.trim().equals("")) {
                    break;
                }
                int equalsPos = line.indexOf("=");
                if (equalsPos == -1) {
                    throw new FilestoreException(
                        52,
                        "Malformed header line: " + line);
                }
                String key = line.substring(0,equalsPos);
                String value = line.substring(equalsPos+1);
                if (key.equals("RESULT")) {
                    checkResultCode(value);
                    resultSeen = true;
                }
                // If a key repeats, the last value seen is kept.
                header.put(key,value);
            }
            if (!resultSeen) {
                throw new FilestoreException(
                    52, "No RESULT header");
            }
            return header;
        } catch (FilestoreException e) {
            throw e;
        } catch (IOException e) {
            throw new FilestoreException(
                52, e.toString());
        }
    }

    /**
     * Get an HTTP <code>User-Agent</code> string to use when making
     * CGI requests.
     */
    private String getUserAgent() {
        // Sent as the User-Agent header by both doGet and doPost.
        return Util.getVersionDescriptor();
    }

    /**
     * Perform an HTTP GET request to the specified CGI URL and return
     * the response.  An HTTP status code other than 200 (OK) results
     * in a FilestoreException.
     */
    protected InputStream doGet(String command) throws FilestoreException {
        // A null query sends only the .ver=1.0 parameter.
        return doGet(command, null);
    }

    /**
     * Perform an HTTP GET request to the specified CGI URL and return
     * the response.  An HTTP status code other than 200 (OK) results
     * in a FilestoreException.
     */
    protected InputStream doGet(String command, String query)
        throws FilestoreException {
        Socket s = null;
        boolean done = false;
        try {
            // Command "mkdir" with query ".path=/a%20b" requests baseURL +
            // "/mkdir?.ver=1.0&.path=/a%20b". Callers must escape the query values before passing
            // them in.
            URL url = new URL(getBaseURL()
                              + "/" + command
                              + (query == null
                                 ? "?.ver=1.0" : "?.ver=1.0&" + query));
            // Reads the current web site here and in the X-Domain header, so FilestoreFactory must
            // hold a site before the first request; init sets a placeholder for this reason.
            System.err.println ("RemoteFilestore: "+FilestoreFactory.getCurrentWebSite().getSiteCode()+" -- "+url);
            String host = url.getHost();
            int port = url.getPort();
            s = new Socket();
            // A URL without an explicit port gives -1, which is mapped to port 80. The connect
            // attempt may wait up to 20 seconds.
            s.connect(new InetSocketAddress(host, (port == -1) ? 80 : port), /* connect timeout = */ 20000);
            // Every later read on this socket fails after five minutes without data, including
            // reads made by whoever consumes the returned stream.
            s.setSoTimeout(300000); /* in milliseconds. 5 minutes. */
            OutputStream out = s.getOutputStream();
            // The request is HTTP/1.0, so the server closes the connection after one response. The
            // double CRLF after the Cookie header ends the request headers.
            out.write(("GET "+url.getFile()+" HTTP/1.0\r\n").getBytes());
            out.write(("Host: "+host+"\r\n").getBytes());
            out.write(("User-Agent: "+getUserAgent()+"\r\n").getBytes());
            out.write(("X-Domain: "+FilestoreFactory.getCurrentWebSite().getSiteCode()+"\r\n").getBytes());
            out.write(("Cookie: "+Util.getCookies()+"\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            DataInputStream din = new DataInputStream(in);
            String line = din.readLine();
            if (line == null) throw new IOException("Bad HTTP Response");
            // The status line is split on whitespace: "HTTP/1.0 200 OK" gives the tokens HTTP/1.0,
            // 200 and OK, and only the second token is checked.
            StringTokenizer st = new StringTokenizer(line);
            st.nextToken();
            String code = st.nextToken();
            try {
                if (Integer.parseInt(code) != 200) {
                    throw new IOException("HTTP Response: "+line+
                                          " ("+url+")");
                }
            } catch (NumberFormatException e) {
                // Rethrown with the URL and the line added. The exception is unchecked, so the
                // catch blocks below do not convert it to a FilestoreException.
                throw new NumberFormatException("first line of HTTP response ("+url+"): "+line);
            }
            // Skips the HTTP headers up to the blank line and ignores lines without a colon. An
            // X-Store-Response header is checked like a RESULT value, so an error code aborts
            // before the body is handed back.
            while (line != null && !line.equals("")) {
                line = din.readLine();
                int colonPos = line.indexOf(":");
                if (colonPos == -1) continue;
                String key = line.substring(0,colonPos).trim();
                String value = line.substring(colonPos+1).trim();
                if (key.equals("X-Store-Response")) {
                    checkResultCode(value);
                }
            }
            // Marks success so the finally block leaves the socket open. The caller now owns the
            // returned stream, and closing it closes the socket.
            done = true;
            return din;
        } catch (FilestoreException e) {
            throw e;
        } catch (IOException e) {
            throw new FilestoreException(
                52, e.toString());
        } finally {
            if (!done) {
                // Any failure before the return closes the socket, so the connection is not left
                // open.
                Util.closeQuietly(s);
            }
        }
    }

    /**
     * Perform an HTTP POST request to the specified CGI URL and
     * return the response.  An HTTP status code other than 200
     * results in a FilestoreException.
     */
    protected InputStream doPost(String command, String query,
                                 InputStream data, long length)
        throws FilestoreException {
        // Delegates with no extra headers and no progress tracking.
        return doPost(command, query, data, length, null, null);
    }

    /**
     * Perform an HTTP POST request to the specified CGI URL and
     * return the response.  An HTTP status code other than 200
     * results in a FilestoreException.
     */
    protected InputStream doPost(String command, String query,
                                 InputStream data, long length,
                                 String extraHeaders,
                                 ProgressTracker progress)
        throws FilestoreException {
        Socket s = null;
        boolean done = false;
        try {
            URL url = new URL(getBaseURL()
                              + "/" + command
                              + (query == null
                                 ? "?.ver=1.0" : "?.ver=1.0&" + query));
            System.out.println ("RemoteFilestore: "+url);
            String host = url.getHost();
            int port = url.getPort();
            s = new Socket();
            s.connect(new InetSocketAddress(host, (port == -1) ? 80 : port), /* connect timeout = */ 20000);
            s.setSoTimeout(300000); /* in milliseconds. 5 minutes. */
            OutputStream out = s.getOutputStream();
            out.write(("POST "+url.getFile()+" HTTP/1.0\r\n").getBytes());
            out.write(("Host: "+host+"\r\n").getBytes());
            out.write(("User-Agent: "+getUserAgent()+"\r\n").getBytes());
            out.write(("Cookie: "+Util.getCookies()+"\r\n").getBytes());
            out.write(("X-Domain: "+FilestoreFactory.getCurrentWebSite().getSiteCode()+"\r\n").getBytes());
            // The server expects exactly length body bytes, so this value must match what the copy
            // loop below sends.
            out.write(("Content-Length: "+length+"\r\n").getBytes());
            if (extraHeaders != null) {
                // Written as given, so each extra header line must carry its own CRLF terminator.
                out.write(extraHeaders.getBytes());
            }
            // CR and LF (13, 10) end the header block, and the body follows immediately after
            // them.
            out.write(13);
            out.write(10);
            if (progress != null) {
                // The tracker works in int, so length is narrowed here, and the current value
                // below uses the same cast.
                progress.setMaximum((int) length);
            }
            byte[] buffer = new byte[128];
            long count = 0;
            try {
                // Copies the body in 128-byte chunks until count reaches length. A single read may
                // return fewer bytes than the buffer holds, so count grows by the number actually
                // read.
                while (count < length) {
                    int bytes = data.read(buffer);
                    out.write(buffer, 0, bytes);
                    count += bytes;
                    if (progress != null) {
                        progress.setCurrentValue((int) count);
                    }
                }
            } catch (IOException e) {
                // An IOException whose message contains "Socket closed" is only printed, and the
                // method goes on to read the server's response. Any other I/O error aborts the
                // upload.
                if (e.getMessage().indexOf("Socket closed") == -1) {
                    throw e;
                } else {
                    e.printStackTrace();
                }
            }
            InputStream in = s.getInputStream();
            DataInputStream din = new DataInputStream(in);
            String line = din.readLine();
            if (line == null) throw new IOException("Bad HTTP Response");
            StringTokenizer st = new StringTokenizer(line);
            st.nextToken();
            String code = st.nextToken();
            if (Integer.parseInt(code) != 200) {
                throw new IOException("HTTP Response: "+line+
                                      " ("+url+")");
            }
            // The HTTP headers are skipped without looking at X-Store-Response. The store's result
            // is checked afterwards, from the body, by the caller.
            while (line != null && !line.equals("")) {
                line = din.readLine();
            }
            done = true;
            return din;
        } catch (IOException e) {
            throw new FilestoreException(
                52, e.toString());
        } finally {
            if (!done) {
                Util.closeQuietly(s);
            }
        }
    }

    /** Escape a string for use as part of an HTTP URL. */
    private static String escape(String raw) {
        // Builds the escaped form one character at a time; the buffer is sized for the common case
        // where nothing needs escaping.
        StringBuffer result = new StringBuffer(raw.length());
        for (int i=0; i<raw.length(); i++) {
            char c = raw.charAt(i);
            // Printable ASCII is kept as is, except ':', '%', '+', '&' and '#', which carry
            // meaning in a URL query. Space, control characters and anything above 127 are
            // percent-encoded.
            if (c > 32 && c <= 127 && c != ':' && c != '%' && c != '+'
                    && c != '&' && c != '#') {
                result.append(c);
            } else {
                result.append('%');
                // Each escaped character becomes % plus two lowercase hex digits from its low
                // eight bits: space gives %20, ':' gives %3a and 'é' (0xE9) gives %e9.
                result.append(Character.forDigit((c>>4)&0x0f, 16));
                result.append(Character.forDigit(c&0x0f, 16));
            }
        }
        return result.toString();
    }

    /** Initialize the connection to the filestore. */
    @Override
    public Map<String, String> init(ServerFile path) throws FilestoreException {
        // Only the first call after construction or flushCache contacts the server; later calls
        // return the cached map.
        if (properties == null) {
            // Placeholder web site until the init response has been processed
            FilestoreFactory.setCurrentWebSite(
                new FilestoreFactory.WebSite("us", "error"));
            InputStream in = doGet("init", ".path="+escape(path.toString()));
            try {
                properties = getHeader(in);
            } catch (FilestoreException e) {
                // A failed init clears the stored cookies before rethrowing, so the next request
                // goes out without them.
                Util.setCookies(null);
                throw e;
            } finally {
                Util.closeQuietly(in);
            }
            System.out.println(properties);
            // getHeader keeps RESULT and VER, so they are removed here to leave only the server's
            // properties.
            properties.remove("RESULT");
            properties.remove("VER");
            Set<FilestoreFactory.WebSite> webSites = new HashSet<>();
            for (Iterator<Map.Entry<String, String>> i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, String> e = i.next();
                String key = e.getKey();
                // Each GEO.SC.INFO.<site code> key describes one site. Its value is split on '|'
                // with a negative limit so trailing empty fields are kept: "P|en,fr|" gives P,
                // en,fr and an empty string.
                if (key.startsWith("GEO.SC.INFO.")) {
                    String siteCode = key.substring("GEO.SC.INFO.".length());
                    String[] tokens = e.getValue().split("\\|", -1);
                    // Entries whose first field is empty are skipped. The first field fills the
                    // same constructor position that the fallback below fills with URLPREFIX, and
                    // the full token array is passed along with it.
                    if (tokens[0].length() > 0) {
                        Set<String> languages = new HashSet<>(Arrays.asList(tokens[1].split(",")));
                        FilestoreFactory.WebSite webSite =
                            new FilestoreFactory.WebSite(siteCode, tokens[0], tokens);
                        webSites.add(webSite);
                    }
                }
            }
            // With no usable site entries, a single "us" site built from the URLPREFIX property is
            // both published and made current. When entries do exist, this method does not change
            // the current site.
            if (webSites.isEmpty()) {
                FilestoreFactory.WebSite webSite =
                    new FilestoreFactory.WebSite("us", properties.get("URLPREFIX"));
                webSites.add(webSite);
                FilestoreFactory.setCurrentWebSite(webSite);
            }
            FilestoreFactory.setAvailableWebSites(webSites);
        }
        return properties;
    }

    /**
     * If a FilestoreException indicates that the user has been
     * forced to sign in again due to an expired cookie, prompt the
     * user to sign back in.
     */
    private boolean cookieExpiredResignin(FilestoreException e) {
        // Synchronizing on the class lets only one re-sign-in run at a time across all instances,
        // so concurrent failures do not open several dialogs at once.
        synchronized (RemoteFilestore.class) {
            // Only result code 32 starts a re-sign-in. Every other exception returns false, and
            // the caller rethrows it.
            if (e.getResultCode() == 32) {
                try {
                    System.err.println("** cookieExpiredResignin");
                    System.err.println("** running init()");
                    // If this init succeeds, no dialog is shown and the method still returns
                    // false, so the caller rethrows the original exception.
                    new ServerFile("@"+getName()+":/").init();
                    System.err.println("** survived init()");
                } catch (FilestoreException ex) {
                    System.err.println("** failed init()");
                    properties = null; // Force it to re-init next time
                    Util.setCookies(null);
                    int result = JOptionPane.showConfirmDialog
                        (Util.getActiveWindow(),
                         Util.msg("signin.expired"),
                         Util.msg("warning"),
                         JOptionPane.OK_CANCEL_OPTION,
                         JOptionPane.WARNING_MESSAGE);
                    // Returns true only when the init failed, the user chose OK and checkSignIn
                    // reports success; callers then repeat their operation.
                    if (result == JOptionPane.OK_OPTION) {
                        System.err.println("** checkSignIn");
                        return PublishContext.createGeoCitiesContext().
                            checkSignIn(false);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Read the contents of the file specified by a server-side path.
     * Returns an InputStream which will deliver the file's contents.
     */
    @Override
    public InputStream read(ServerFile path) throws FilestoreException {
        // getHeader consumes only the store header, so the returned stream still holds the file
        // body. The caller must close it.
        InputStream in = doGet("read", ".path="+escape(path.toString()));
        try {
            getHeader(in);
            return in;
        } catch (FilestoreException e) {
            // The failed stream is closed before any retry, because the retry opens its own
            // connection.
            Util.closeQuietly(in);
            if (cookieExpiredResignin(e)) {
                // Retries recursively after a successful re-sign-in. A retry that fails again with
                // code 32 goes through the same prompt.
                return read(path);
            } else {
                throw e;
            }
        }
    }

    /** Verifies that a filename is valid; every name is accepted here. */
    protected void checkFilename(String filename) throws FilestoreException {
    }

    /**
     * Write the contents of a file to a server-side path.
     *
     * @param path The path to write to.
     * @param data The data to be written to the specified path.
     * @param length Expected length of the file.
     * @param nc Don't name compress (NC) flag.
     * @param progress Optional ProgressTracker to be updated.
     */
    @Override
    public Map<String, String> write(ServerFile path,
                                     InputStream data, long length,
                                     boolean nc,
                                     ProgressTracker progress)
        throws FilestoreException {
        // Only the target's local path is checked. checkFilename accepts every name in this class,
        // so this check has no effect here.
        checkFilename(path.getLocalPath());
        Map<String, String> result = null;
        try {
            // checkHeader closes the response and returns the store's headers without RESULT and
            // VER.
            result = checkHeader
                (doPost("write",".path="+escape(path.toString())+
                                "&.nc="+booleanToString(nc),
                        data, length, /*extraHeaders*/ null, progress));
        } catch (FilestoreException e) {
            // A successful re-sign-in does not retry the upload here; the exception is rethrown in
            // every case.
            cookieExpiredResignin(e);
            throw e;
        }
        return result;
    }

    /** Parse a line returned by the list CGI. */
    private ServerFile parseListLine(String line, ServerFile parent)
        throws FilestoreException {
        int delimiter = line.indexOf((char) 1);
        String localName = line.substring(0,delimiter);
        int delimiter2 = line.indexOf((char) 1, delimiter+1);
        String typecode;
        if (delimiter2 == -1) {
            typecode = line.substring(delimiter+1);
        } else {
            typecode = line.substring(delimiter+1,delimiter2);
        }
        // 1 = file, 2 = folder, 3 = link
        int type;
        // The single-letter code maps to 1, 2 or 3 as noted above. Any other code, including an
        // empty one, is rejected with code 52.
        if (typecode.equals("f")) {
            type = 1;
        } else if (typecode.equals("d")) {
            type = 2;
        } else if (typecode.equals("l")) {
            type = 3;
        } else {
            throw new FilestoreException(
                52,
                "Unrecognized file type: "+typecode);
        }
        Map<String, String> info = new HashMap<>();
        // Each pass reads one key up to byte 2 and its value up to the next byte 1. The loop stops
        // when no byte 1 follows or when the line ends with one.
        while (delimiter2 != -1 && delimiter2 != line.length()-1) {
            delimiter = line.indexOf((char) 2, delimiter2);
            String key = line.substring(delimiter2+1,delimiter);
            delimiter2 = line.indexOf((char) 1, delimiter);
            String value;
            if (delimiter2 == -1) {
                value = line.substring(delimiter+1);
            } else {
                value = line.substring(delimiter+1,delimiter2);
            }
            info.put(key,value);
        }
        // The new entry takes its filestore name, user id and local path from parent.
        return new ServerFile(localName, parent.getFilestoreName(),
                              parent.getUserId(), parent.getLocalPath(),
                              type, info);
    }

    /** Query syntax for specifying a list of requested attributes. */
    private String attr(Set<String> requestedAttributes) {
        // A null set adds nothing to the query. Otherwise each name becomes "&.<name>=y", so
        // {size} gives "&.size=y", in the set's iteration order and without escaping.
        if (requestedAttributes == null) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (Iterator i=requestedAttributes.iterator(); i.hasNext(); ) {
            result.append("&.");
            result.append(i.next());
            result.append("=y");
        }
        return result.toString ();
    }

    /** Query syntax for specifying a list of attributes to set. */
    private String attr(Map<String, String> attributes) {
        // Each entry is appended as "&key=value" with no leading dot and no escaping, so keys and
        // values must already be URL-safe. An empty map yields an empty string.
        StringBuffer result = new StringBuffer();
        for (Iterator<Map.Entry<String, String>> i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, String> e = i.next();
            result.append('&');
            result.append(e.getKey());
            result.append('=');
            result.append(e.getValue());
        }
        return result.toString();
    }

    /**
     * Returns a string that can be appended to a filestore request URL
     * to pass additional filestore-specific parameters depending on the
     * filestore configuration.
     */
    public String getFilestoreParameters() {
        // The base implementation adds nothing; list and get_attrib append whatever this returns
        // to their query.
        return "";
    }

    /** List files or folders. */
    @Override
    public ServerFile[] list(ServerFile path, boolean recur,
                             Set<String> requestedAttributes)
        throws FilestoreException {
        // Path /a with recur false, empty filestore parameters and attributes {size} gives the
        // query .path=/a&.recur=n&.size=y.
        InputStream in = doGet("list",
                               ".path="+escape(path.toString())+
                               "&.recur="+booleanToString(recur)+
                               getFilestoreParameters()+
                               attr(requestedAttributes));
        try {
            // The store header is consumed first. Every following line, up to end of stream,
            // describes one entry relative to path.
            getHeader(in);
            List<ServerFile> files = new ArrayList<>();
            DataInputStream data = new DataInputStream(in);
            String line;
            while ((line = data.readLine()) != null) {
                files.add(parseListLine(line,path));
            }
            return files.toArray(new ServerFile[files.size()]);
        } catch (FilestoreException e) {
            // The finally block still closes this stream, and a retry opens a fresh one.
            if (cookieExpiredResignin(e)) {
                return list(path, recur, requestedAttributes);
            } else {
                throw e;
            }
        } catch (IOException e) {
            throw new FilestoreException(
                52, e.toString());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Set the attributes of a given file/folder. */
    @Override
    public void set_attrib(ServerFile path, Map<String, String> attributes)
        throws FilestoreException {
        try {
            // checkHeader closes the response. The attribute pairs are appended exactly as
            // attr(Map) builds them.
            checkHeader(doGet("set_attrib",
                              ".path="+escape(path.toString())+attr(attributes)));
        } catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                set_attrib(path, attributes);
            } else {
                throw e;
            }
        }
    }

    /** Get the attributes of a given file/folder. */
    @Override
    public Map<String, String> get_attrib(ServerFile path,
                                          Set<String> requestedAttributes)
        throws FilestoreException {
        // Unlike list, this query puts the filestore parameters after the requested attributes.
        InputStream in = doGet("get_attrib",
                               ".path="+escape(path.toString())+
                               attr(requestedAttributes)+
                               getFilestoreParameters());
        try {
            // Header errors get their own block so the stream is closed before a possible retry;
            // body parsing below uses a separate try.
            getHeader(in);
        } catch (FilestoreException e) {
            Util.closeQuietly(in);
            if (cookieExpiredResignin(e)) {
                return get_attrib(path, requestedAttributes);
            } else {
                throw e;
            }
        }
        try {
            DataInputStream data = new DataInputStream(in);
            String line = data.readLine();
            // The body's first line is parsed like a list entry. A root path with no parent uses
            // itself as the parent.
            ServerFile parent = path.getParent();
            if (parent == null) parent = path;
            ServerFile file = parseListLine(line,parent);
            Map<String, String> result = file.getAttributes();
            if (result == null) {
                result = new HashMap<>();
            }
            // The entry's type code is added to the attribute map under the key {TYPE}, next to
            // the server-supplied attributes.
            result.put("{TYPE}",file.getTypeCode());
            return result;
        } catch (FilestoreException e) {
            throw e;
        } catch (IOException e) {
            throw new FilestoreException(
                52, e.toString());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Delete a file or directory from the filestore. */
    @Override
    public void delete(ServerFile path, boolean recur) throws FilestoreException {
        try {
            // recur is sent as y or n. Errors follow the same re-sign-in and retry pattern as the
            // other commands.
            checkHeader(doGet("delete",
                              ".path="+escape(path.toString())+"&"+
                                              ".recur="+booleanToString(recur)));
        } catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                delete(path, recur);
            } else {
                throw e;
            }
        }
    }

    /** Create a new directory in the filestore. */
    @Override
    public void mkdir(ServerFile path) throws FilestoreException {
        // Only the new folder's local path is checked, by the hook that accepts every name in this
        // class.
        checkFilename(path.getLocalPath());
        try {
            checkHeader(doGet("mkdir", ".path="+escape(path.toString())));
        } catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                mkdir(path);
            } else {
                throw e;
            }
        }
    }

    /** Create a symbolic link in the filestore. */
    @Override
    public void mklink(ServerFile path, ServerFile destpath)
        throws FilestoreException {
        checkFilename(path.getLocalPath());
        try {
            // The link path and its destination are escaped separately into .path and .destpath.
            checkHeader(doGet("mklink",
                              ".path="+escape(path.toString())+
                              "&.destpath="+escape(destpath.toString())));
        } catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                mklink(path, destpath);
            } else {
                throw e;
            }
        }
    }

    /** Copy a file or directory. */
    @Override
    public void copy(ServerFile path, ServerFile destpath,
                     boolean recur, boolean nc) throws FilestoreException {
        // For copy, the destination is the name that gets checked, since that is the name being
        // created.
        checkFilename(destpath.getLocalPath());
        try {
            checkHeader(doGet("copy",
                              ".path="+escape(path.toString())+
                              "&.destpath="+escape(destpath.toString())+
                              "&.recur="+booleanToString(recur)+
                              "&.nc="+booleanToString(nc)));
        } catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                copy(path, destpath, recur, nc);
            } else {
                throw e;
            }
        }
    }

    /** Move a file or directory. */
    @Override
    public void move(ServerFile path, ServerFile destpath,
                     boolean recur, boolean nc) throws FilestoreException {
        checkFilename(destpath.getLocalPath());
        try {
            // Same query as copy; only the command name differs.
            checkHeader(doGet("move",
                              ".path="+escape(path.toString())+
                              "&.destpath="+escape(destpath.toString())+
                              "&.recur="+booleanToString(recur)+
                              "&.nc="+booleanToString(nc)));
        } catch (FilestoreException e) {
            if (cookieExpiredResignin(e)) {
                move(path, destpath, recur, nc);
            } else {
                throw e;
            }
        }
    }

    /**
     * Dropping the cached properties makes the next init call contact the server again and rebuild
     * the web site list.
     */
    @Override
    public void flushCache() {
        properties = null;
    }
}
