/*
 * Stand-in for the hosting servers the site editor talks to, which can't be had here:
 *  - the file and publishing server (the filestore CGI that io.RemoteFilestore speaks), with the
 *    member web server that serves the published pages (and the messages file MessageManager reads);
 *  - the sign-in server (actions.SignInAction);
 *  - the content-download server (DownloadContentPackagesAction, Site.installContentPackage);
 *  - the store catalog server and its product images (ImportStoreAction, store.CatalogParser);
 *  - the error-report store (dialogs.ExceptionDialog);
 *  - the shared clip-art folder that html.Importer recognises in imported pages;
 *  - the online tutorial (tutorial.url) and the upgrade page (upsell.url) the program opens in the browser.
 *
 * Start (from the project folder): java stubs/server/SiteServer.java <port> <folder> [<data>]
 * It listens on 127.0.0.1 only. <folder> keeps the state: members/<member>/ (the member's web
 * folder, with .password and the optional .account), stats/<member>/, errorlog/; it holds the
 * sitebuilder/ folder of the messages account (members/sitebuilder_messages/sitebuilder/), where
 * that account's publish writes the messages file. <data> (default:
 * the "data" folder beside this file) holds the content packages (content/<pkg>/, zipped on
 * request), the store catalogs (store/<storeID>/catalog.xml) and the shared clip art (clipart/).
 * content/extra/resources links to the project's src/content/us/extra, so the downloadable package
 * the program lists (but does not hold) is offered as extra.zip, as the build makes it.
 *
 * .account is a properties file the stand-in reads on every request and never writes:
 * services (default WEB; publishing is paid and needs SB), level (default basic), store (store
 * ID, default none), quota (bytes, default 100000000).
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class SiteServer {
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final Set<String> RESERVED = new HashSet<>(Arrays.asList(".account", ".password"));
    static final String SITE_CODE = "web";
    /** The account whose publish writes the messages file (messaging.MessageManager.MESSAGE_USERNAME). */
    static final String MESSAGES_MEMBER = "sitebuilder_messages";
    static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(
            "init", "list", "get_attrib", "set_attrib", "read", "write", "mkdir", "mklink", "delete", "copy", "move"));
    static String base;
    static File folder, data;
    /** Session token (T cookie) to member name (Y cookie); sessions end when the stand-in stops. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Challenges handed out by the sign-in form, each good for one sign-in. */
    static final Set<String> challenges = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static final AtomicInteger reports = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java SiteServer.java <port> <folder> [<data>]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        folder = new File(args[1]).getAbsoluteFile();
        data = args.length > 2 ? new File(args[2]).getAbsoluteFile() : new File(new File(System.getProperty(
                "jdk.launcher.sourcefile", "stubs/server/SiteServer.java")).getAbsoluteFile().getParentFile(), "data");
        for (String d : new String[] {"members", "stats", "errorlog"}) new File(folder, d).mkdirs();
        new File(memberDir(MESSAGES_MEMBER), "sitebuilder").mkdirs();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        base = "http://127.0.0.1:" + server.getLocalPort();
        System.out.println("SiteServer at " + base + " (state " + folder + ", data " + data + ")");
        java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket s = server.accept();
            pool.execute(() -> serve(s));
        }
    }

    // ------------------------------------------------------------------ HTTP

    static class Request {
        String method, path, query = "";
        Map<String, String> headers = new HashMap<>();
        byte[] body;
    }

    static class Response {
        int status;
        String type;
        byte[] body;
        List<String> headers = new ArrayList<>();
        Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    /** A filestore failure: its RESULT code and text. */
    static class Fail extends Exception {
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            // The target runs to the protocol name, so an unescaped space in a query value stays in it.
            int sp1 = line.indexOf(' '), sp2 = line.lastIndexOf(" HTTP/");
            Request r = new Request();
            r.method = sp1 < 0 ? line : line.substring(0, sp1);
            String target = sp1 < 0 ? "/" : sp2 > sp1 ? line.substring(sp1 + 1, sp2) : line.substring(sp1 + 1);
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) r.query = target.substring(q + 1);
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) r.headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
            }
            r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
            Response resp;
            try {
                resp = route(r);
            } catch (Exception e) {
                e.printStackTrace();
                resp = html(500, "Server error", e.toString());
            }
            StringBuilder head = new StringBuilder("HTTP/1.0 " + resp.status + (resp.status < 300 ? " OK" : resp.status < 400
                    ? " Moved" : resp.status == 404 ? " Not Found" : " Error") + "\r\n");
            head.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length).append("\r\n");
            for (String h : resp.headers) head.append(h).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(LATIN1));
            if (!r.method.equals("HEAD")) out.write(resp.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("SiteServer: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') b.append((char) c);
        if (c == -1 && b.length() == 0) return null;
        return b.toString().endsWith("\r") ? b.substring(0, b.length() - 1) : b.toString();
    }

    static Response route(Request r) throws IOException {
        String p = r.path;
        if (p.equals("/fs") || p.startsWith("/fs/")) return filestore(r, p.length() > 4 ? p.substring(4) : "");
        if (p.equals("/login")) return r.method.equals("POST") ? signIn(r) : signInForm();
        if (p.startsWith("/sites/")) return staticFile(r, new File(folder, "members"), decode(p.substring(7), StandardCharsets.UTF_8, false), false);
        if (p.startsWith("/content/")) return staticFile(r, new File(data, "content"), decode(p.substring(9), StandardCharsets.UTF_8, false), true);
        if (p.startsWith("/clipart/")) return staticFile(r, new File(data, "clipart"), decode(p.substring(9), StandardCharsets.UTF_8, false), false);
        // Any .gif, .png or .jpg path here gets the same blank 120-pixel picture with a cross,
        // whatever product it names, where a catalog's image host serves each product's own
        // picture.
        if (p.startsWith("/store/images/")) return placeholder(p);
        if (p.equals("/store") || p.equals("/store/")) {
            String[] ids = new File(data, "store").list();
            return html(200, "Store catalogs", "A store's catalog is exported to the catalog server as " + data
                    + "/store/&lt;store ID&gt;/catalog.xml. Exported: " + (ids == null ? "none" : String.join(", ", ids)));
        }
        if (p.equals("/cp")) return controlPanel(r);
        if (p.equals("/help/tutorial.html")) return html(200, "Tutorial", "Make a site in four steps: create it (File &gt; New Site),"
                + " add pages from a template or blank, lay out text, pictures and navbars on them, then publish (File &gt; Publish Site).");
        if (p.equals("/upgrade")) return html(200, "Upgrade", "Publishing and the control panel need a web hosting plan."
                + " Accounts on this stand-in have none (services WEB); plans are not sold here.");
        return html(404, "Not found", r.path);
    }

    static Response html(int status, String title, String text) {
        return new Response(status, "text/html; charset=utf-8", ("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>"
                + title + "</H1><P>" + text + "</P></BODY></HTML>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-decodes; the filestore client escapes each char as its low byte, so that is Latin-1. */
    static String decode(String s, Charset cs, boolean form) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(form && c == '+' ? ' ' : c);
            }
        }
        return new String(b.toByteArray(), cs);
    }

    static boolean isHex(String s, int i) {
        return i < s.length() && Character.digit(s.charAt(i), 16) >= 0;
    }

    static Map<String, String> params(String query, Charset cs, boolean form) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            result.put(decode(e < 0 ? pair : pair.substring(0, e), cs, form), e < 0 ? "" : decode(pair.substring(e + 1), cs, form));
        }
        return result;
    }

    // ------------------------------------------------------------------ accounts and sign-in

    static File memberDir(String member) {
        return new File(new File(folder, "members"), member);
    }

    static Properties account(String member) {
        Properties p = new Properties();
        File f = new File(memberDir(member), ".account");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                System.err.println("SiteServer: " + f + ": " + e);
            }
        }
        return p;
    }

    static String urlPrefix(String member) {
        return base + "/sites/" + member + "/";
    }

    /** The signed-in member named by the Y and T cookies, or null. */
    static String member(Request r) {
        String y = null, t = null;
        for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
            c = c.trim();
            if (c.startsWith("Y=")) y = c.substring(2);
            if (c.startsWith("T=")) t = c.substring(2);
        }
        return y != null && t != null && y.equals(sessions.get(t)) ? y : null;
    }

    static String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Response signInForm() {
        String challenge = token();
        challenges.add(challenge);
        return html(200, "Sign in", "<FORM METHOD=\"POST\" ACTION=\"/login\">"
                + "<INPUT TYPE=\"HIDDEN\" NAME=\".challenge\" VALUE=\"" + challenge + "\">"
                + "<INPUT TYPE=\"HIDDEN\" NAME=\".src\" VALUE=\"sitebuilder\">"
                + "Member name <INPUT NAME=\"login\"> Password <INPUT TYPE=\"PASSWORD\" NAME=\"passwd\">"
                + "<INPUT TYPE=\"SUBMIT\" VALUE=\"Sign in\"></FORM>");
    }

    /**
     * Checks the posted member name and password. A name seen for the first time becomes an
     * account with that password (stored as a SHA-256 hash in members/<member>/.password).
     */
    static Response signIn(Request r) throws IOException {
        Map<String, String> form = params(new String(r.body, LATIN1), StandardCharsets.UTF_8, true);
        String member = form.getOrDefault("login", "").trim().toLowerCase();
        String password = form.getOrDefault("passwd", "");
        String challenge = form.get(".challenge");
        if (challenge == null || !challenges.remove(challenge)) return html(200, "Sign in failed", "The sign-in form has expired.");
        if (!member.matches("[a-z0-9_][a-z0-9_.-]{0,31}") || password.isEmpty()) {
            return html(200, "Sign in failed", "Invalid member name or password.");
        }
        String hash = sha256(member + ":" + password);
        File pw = new File(memberDir(member), ".password");
        synchronized (SiteServer.class) {
            if (!pw.isFile()) {
                memberDir(member).mkdirs();
                Files.write(pw.toPath(), hash.getBytes(LATIN1));
            } else if (!new String(Files.readAllBytes(pw.toPath()), LATIN1).trim().equals(hash)) {
                return html(200, "Sign in failed", "Invalid member name or password.");
            }
        }
        String t = token();
        sessions.put(t, member);
        Response resp = html(200, "Signed in", "Welcome, " + member + ".");
        resp.headers.add("Set-Cookie: Y=" + member + "; path=/");
        resp.headers.add("Set-Cookie: T=" + t + "; path=/");
        return resp;
    }

    static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Response controlPanel(Request r) {
        Map<String, String> q = params(r.query, StandardCharsets.UTF_8, true);
        String member = q.getOrDefault("member", "").toLowerCase();
        if (!member.matches("[a-z0-9_][a-z0-9_.-]{0,31}") || !memberDir(member).isDirectory()) return html(404, "Control panel", "No such member.");
        Properties a = account(member);
        return html(200, "Control panel", "Member " + member + ", site " + q.get("site") + " (" + urlPrefix(member) + "), services "
                + a.getProperty("services", "WEB") + ", level " + a.getProperty("level", "basic") + ", " + usage(memberDir(member))
                + " of " + a.getProperty("quota", "100000000") + " bytes used.");
    }

    // ------------------------------------------------------------------ filestore CGI

    /** Where a ".path" points: its filestore, the folder that holds that filestore, and the member. */
    static class Loc {
        String store, local, member;
        File root;
        File file() { return local.equals("/") ? root : new File(root, local.substring(1)); }
        String name() { return local.substring(local.lastIndexOf('/') + 1); }
    }

    static Loc locate(Request r, String spec) throws Fail {
        int at = spec.indexOf('@'), colon = spec.indexOf(':', Math.max(at, 0));
        if (at < 0 || colon < 0) throw new Fail(39, "Bad path: " + spec);
        Loc loc = new Loc();
        String user = spec.substring(0, at);
        loc.store = spec.substring(at + 1, colon);
        loc.local = spec.substring(colon + 1);
        if (loc.local.length() > 1 && loc.local.endsWith("/")) loc.local = loc.local.substring(0, loc.local.length() - 1);
        if (!loc.local.startsWith("/")) throw new Fail(39, "Path must begin with a '/': " + spec);
        for (String seg : loc.local.substring(1).split("/", -1)) {
            if (loc.local.length() > 1 && (seg.isEmpty() || seg.equals(".") || seg.equals("..") || RESERVED.contains(seg))) {
                throw new Fail(39, "Bad file name: " + loc.local);
            }
        }
        switch (loc.store) {
            case "sitebuilder/content": loc.root = new File(data, "content"); return loc;
            case "sitebuilder/errorlog": loc.root = new File(folder, "errorlog"); return loc;
            case "geocities": case "geocities/sitebuilder": case "stats": case "store": break;
            default: throw new Fail(42, "Unsupported filestore: " + loc.store);
        }
        loc.member = member(r);
        if (loc.member == null) throw new Fail(32, "Not signed in");
        if (!user.isEmpty() && !user.equalsIgnoreCase(loc.member)) throw new Fail(33, "Permission denied: " + spec);
        if (loc.store.equals("store")) {
            loc.root = new File(data, "store");
            String id = account(loc.member).getProperty("store", "");
            if (id.isEmpty() || !(loc.local + "/").startsWith("/" + id + "/")) throw new Fail(33, "Not your store: " + loc.local);
        } else if (loc.store.equals("stats")) {
            loc.root = new File(new File(folder, "stats"), loc.member);
            String domain = "/" + urlPrefix(loc.member).substring("http://".length());
            if (!(loc.local + "/").startsWith(domain)) throw new Fail(33, "Not your site: " + loc.local);
        } else {
            loc.root = memberDir(loc.member);
        }
        return loc;
    }

    static Response filestore(Request r, String command) throws IOException {
        Map<String, String> head = new TreeMap<>();
        byte[] body = new byte[0];
        int code = 10;
        String text = "OK";
        try {
            if (command.isEmpty()) {
                text = "Filestore ready";
            } else {
                Map<String, String> q = params(r.query, LATIN1, false);
                if (!"1.0".equals(q.get(".ver"))) throw new Fail(99, "This program is too old for the server; please upgrade.");
                if (q.get(".path") == null) throw new Fail(30, "Missing .path");
                Loc loc = locate(r, q.get(".path"));
                Set<String> wanted = new HashSet<>();
                for (String k : q.keySet()) if (k.startsWith(".") && "y".equals(q.get(k))) wanted.add(k.substring(1));
                if (!COMMANDS.contains(command)) throw new Fail(51, "Unknown command: " + command);
                allow(loc, command);
                switch (command) {
                    case "init": init(loc, head); break;
                    case "list": body = list(loc, "y".equals(q.get(".recur")), wanted).getBytes(LATIN1); break;
                    case "get_attrib": body = (entry(loc.name(), loc, wanted) + "\n").getBytes(LATIN1); break;
                    case "read": body = read(loc); head.put("LASTMODIFIED", String.valueOf(modified(loc) / 1000)); break;
                    case "write": head.put("LASTMODIFIED", String.valueOf(write(loc, r.body, "y".equals(q.get(".nc"))) / 1000)); break;
                    case "set_attrib": code = setAttrib(loc, q); text = code == 10 ? "OK" : "Unrecognized attributes"; break;
                    case "delete": delete(loc, "y".equals(q.get(".recur"))); break;
                    case "mkdir": mkdir(loc); break;
                    case "mklink": mklink(loc, dest(r, loc, q)); break;
                    case "copy": case "move":
                        copyOrMove(loc, dest(r, loc, q), "y".equals(q.get(".recur")), "y".equals(q.get(".nc")), command.equals("move"));
                        break;
                    default: break;
                }
            }
        } catch (Fail f) {
            code = f.code;
            text = f.getMessage();
            head.clear();
            body = new byte[0];
        }
        StringBuilder s = new StringBuilder("RESULT=" + code + " " + text.replace('\n', ' ') + "\nVER=1.0\n");
        for (Map.Entry<String, String> e : head.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(s.append('\n').toString().getBytes(LATIN1));
        out.write(body);
        return new Response(200, "application/octet-stream", out.toByteArray());
    }

    /** Which commands each filestore takes. */
    static void allow(Loc loc, String command) throws Fail {
        String allowed = loc.store.startsWith("geocities") ? "*"
                : loc.store.equals("stats") ? "init list get_attrib set_attrib"
                : loc.store.equals("sitebuilder/errorlog") ? "init write"
                : "init list get_attrib read";
        if (!allowed.equals("*") && !Arrays.asList(allowed.split(" ")).contains(command)) {
            throw new Fail(33, "Permission denied: " + command + " on " + loc.store);
        }
    }

    static Loc dest(Request r, Loc loc, Map<String, String> q) throws Fail {
        if (q.get(".destpath") == null) throw new Fail(30, "Missing .destpath");
        Loc d = locate(r, q.get(".destpath"));
        if (!d.store.equals(loc.store)) throw new Fail(30, "Source and destination are in different filestores");
        return d;
    }

    static void init(Loc loc, Map<String, String> head) {
        if (loc.member == null) {
            if (loc.store.equals("sitebuilder/content")) head.put("URLPREFIX", base + "/content/");
            return;
        }
        Properties a = account(loc.member);
        String store = a.getProperty("store", "").trim();
        head.put("MEMBERNAME", loc.member);
        head.put("URLPREFIX", urlPrefix(loc.member));
        head.put("USAGE", String.valueOf(usage(memberDir(loc.member))));
        head.put("QUOTA", a.getProperty("quota", "100000000").trim());
        head.put("GEO.SC.INFO." + SITE_CODE, urlPrefix(loc.member) + "|" + a.getProperty("services", "WEB").trim() + "|"
                + a.getProperty("level", "basic").trim() + (store.isEmpty() ? "" : "|" + store));
    }

    static boolean exists(File f) {
        return Files.exists(f.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /** One list line: name, type, then the requested attributes (date in seconds, size). */
    static String entry(String name, Loc loc, Set<String> wanted) throws Fail {
        boolean v = isVirtual(loc);
        File f = loc.file();
        StringBuilder s = new StringBuilder(name).append('\1');
        if (v) {
            s.append('f');
        } else if (!exists(f)) {
            throw new Fail(34, "File not found: " + loc.local);
        } else {
            s.append(Files.isSymbolicLink(f.toPath()) ? 'l' : f.isDirectory() ? 'd' : 'f');
        }
        if (v || f.isFile()) {
            if (wanted.contains("date")) s.append("\1date\2").append(modified(loc) / 1000);
            if (wanted.contains("size")) s.append("\1size\2").append(v ? virtual(loc).length : f.length());
        }
        if (loc.store.equals("stats") && f.isFile()) {
            for (Map.Entry<Object, Object> e : loadProperties(f).entrySet()) s.append('\1').append(e.getKey()).append('\2').append(e.getValue());
        }
        return s.toString();
    }

    static Loc child(Loc loc, String relative) {
        Loc c = new Loc();
        c.store = loc.store;
        c.member = loc.member;
        c.root = loc.root;
        c.local = (loc.local.equals("/") ? "" : loc.local) + "/" + relative;
        return c;
    }

    static String list(Loc loc, boolean recur, Set<String> wanted) throws Fail {
        File d = loc.file();
        if (isVirtual(loc) || (exists(d) && !d.isDirectory())) throw new Fail(37, "Only directories may be listed");
        if (!d.isDirectory()) throw new Fail(34, "File not found: " + loc.local);
        StringBuilder s = new StringBuilder();
        listInto(s, loc, "", recur, wanted);
        if (loc.store.equals("sitebuilder/content") && loc.local.equals("/")) {
            for (String pkg : packages()) {
                if (!new File(d, pkg + ".zip").exists()) s.append(entry(pkg + ".zip", child(loc, pkg + ".zip"), wanted)).append('\n');
            }
            s.append(entry("all-properties.zip", child(loc, "all-properties.zip"), wanted)).append('\n');
        }
        return s.toString();
    }

    static void listInto(StringBuilder s, Loc loc, String prefix, boolean recur, Set<String> wanted) throws Fail {
        String[] names = loc.file().list();
        if (names == null) return;
        Arrays.sort(names);
        for (String n : names) {
            if (RESERVED.contains(n)) continue;
            Loc c = child(loc, n);
            s.append(entry(prefix + n, c, wanted)).append('\n');
            // The content store's package folders may be links (see the top); members' links are not followed.
            if (recur && c.file().isDirectory() && (!Files.isSymbolicLink(c.file().toPath()) || loc.store.equals("sitebuilder/content"))) {
                listInto(s, c, prefix + n + "/", true, wanted);
            }
        }
    }

    static long modified(Loc loc) {
        File f = loc.file();
        if (!isVirtual(loc)) return f.lastModified();
        return loc.name().equals("all-properties.zip") ? newest(new File(data, "content"))
                : newest(new File(loc.root, loc.name().substring(0, loc.name().length() - 4)));
    }

    static long newest(File f) {
        long t = f.lastModified();
        File[] c = f.listFiles();
        if (c != null) for (File x : c) t = Math.max(t, newest(x));
        return t;
    }

    static byte[] read(Loc loc) throws Fail, IOException {
        byte[] v = virtual(loc);
        if (v != null) return v;
        File f = loc.file();
        if (!f.exists()) throw new Fail(34, "File not found: " + loc.local);
        if (f.isDirectory()) throw new Fail(37, "Can't read a directory: " + loc.local);
        byte[] b = Files.readAllBytes(f.toPath());
        // Exported catalogs name their product images by full address; ${server} stands for this server.
        if (loc.store.equals("store") && f.getName().endsWith(".xml")) {
            b = new String(b, StandardCharsets.UTF_8).replace("${server}", base).getBytes(StandardCharsets.UTF_8);
        }
        return b;
    }

    static long write(Loc loc, byte[] bytes, boolean noClobber) throws Fail, IOException {
        File f = loc.file();
        if (loc.store.equals("sitebuilder/errorlog") && f.isDirectory()) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            f = new File(f, "report-" + stamp + "-" + reports.incrementAndGet() + ".txt");
        }
        if (f.isDirectory()) throw new Fail(37, "Can't write a directory: " + loc.local);
        if (noClobber && exists(f)) throw new Fail(38, "The destination path exists: " + loc.local);
        if (!f.getParentFile().isDirectory()) throw new Fail(34, "Path not found: " + loc.local);
        checkQuota(loc, bytes.length - (f.isFile() ? f.length() : 0));
        File tmp = new File(f.getParentFile(), ".upload-" + token());
        Files.write(tmp.toPath(), bytes);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f.lastModified();
    }

    static void checkQuota(Loc loc, long growth) throws Fail {
        if (!loc.store.startsWith("geocities") || growth <= 0) return;
        long quota = Long.parseLong(account(loc.member).getProperty("quota", "100000000").trim());
        if (usage(memberDir(loc.member)) + growth > quota) throw new Fail(35, "Disk full: the quota is " + quota + " bytes");
    }

    static long usage(File f) {
        if (RESERVED.contains(f.getName()) || Files.isSymbolicLink(f.toPath())) return 0;
        if (f.isFile()) return f.length();
        long n = 0;
        File[] c = f.listFiles();
        if (c != null) for (File x : c) n += usage(x);
        return n;
    }

    static Properties loadProperties(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("SiteServer: " + f + ": " + e);
        }
        return p;
    }

    /** Attributes are the query keys without a leading dot; stats keeps a page counter's settings. */
    static int setAttrib(Loc loc, Map<String, String> q) throws Fail, IOException {
        Map<String, String> attributes = new TreeMap<>();
        for (Map.Entry<String, String> e : q.entrySet()) if (!e.getKey().startsWith(".")) attributes.put(e.getKey(), e.getValue());
        File f = loc.file();
        if (!loc.store.equals("stats")) {
            if (!exists(f)) throw new Fail(34, "File not found: " + loc.local);
            return attributes.isEmpty() ? 10 : 11;
        }
        if (f.isDirectory()) throw new Fail(37, "Counters belong to pages, not folders: " + loc.local);
        f.getParentFile().mkdirs();
        Properties p = f.isFile() ? loadProperties(f) : new Properties();
        p.putAll(attributes);
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "counter settings for " + loc.local);
        }
        return 10;
    }

    static void delete(Loc loc, boolean recur) throws Fail, IOException {
        if (loc.local.equals("/")) throw new Fail(30, "Cannot delete the root directory '/'");
        File f = loc.file();
        if (!exists(f)) throw new Fail(34, "File not found: " + loc.local);
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            String[] c = f.list();
            if (c != null && c.length > 0 && !recur) throw new Fail(36, "Directory not empty: " + loc.local);
        }
        deleteTree(f);
    }

    static void deleteTree(File f) throws IOException {
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] c = f.listFiles();
            if (c != null) for (File x : c) deleteTree(x);
        }
        Files.delete(f.toPath());
    }

    static void mkdir(Loc loc) throws Fail {
        File f = loc.file();
        if (exists(f)) throw new Fail(38, "The destination path exists: " + loc.local);
        if (!f.getParentFile().isDirectory()) throw new Fail(34, "Path not found: " + loc.local);
        if (!f.mkdir()) throw new Fail(50, "Could not create " + loc.local);
    }

    /** Makes loc a symbolic link to dest. */
    static void mklink(Loc loc, Loc dest) throws Fail, IOException {
        File link = loc.file(), target = dest.file();
        if (exists(link)) throw new Fail(38, "The destination path exists: " + loc.local);
        if (!link.getParentFile().isDirectory()) throw new Fail(34, "Path not found: " + loc.local);
        if (!exists(target)) throw new Fail(34, "File not found: " + dest.local);
        Files.createSymbolicLink(link.toPath(), link.getParentFile().toPath().relativize(target.toPath()));
    }

    static void copyOrMove(Loc loc, Loc dest, boolean recur, boolean noClobber, boolean move) throws Fail, IOException {
        File src = loc.file(), to = dest.file();
        if (loc.local.equals("/")) throw new Fail(30, "Cannot " + (move ? "move" : "copy") + " the root directory '/'");
        if (!exists(src)) throw new Fail(34, "File not found: " + loc.local);
        if (exists(to) && (noClobber || to.isDirectory() || src.isDirectory())) throw new Fail(38, "The destination path exists: " + dest.local);
        if (!to.getParentFile().isDirectory()) throw new Fail(34, "Path not found: " + dest.local);
        if ((dest.local + "/").startsWith(loc.local + "/")) throw new Fail(30, "Cannot put a folder inside itself");
        String[] c = src.isDirectory() ? src.list() : null;
        if (c != null && c.length > 0 && !recur) throw new Fail(36, "Directory not empty: " + loc.local);
        if (move) {
            Files.move(src.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            checkQuota(dest, usage(src) - (to.isFile() ? to.length() : 0));
            copyTree(src.toPath(), to.toPath());
        }
    }

    static void copyTree(Path src, Path to) throws IOException {
        Files.copy(src, to, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
        if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
            try (java.util.stream.Stream<Path> c = Files.list(src)) {
                for (Path x : (Iterable<Path>) c::iterator) copyTree(x, to.resolve(x.getFileName()));
            }
        }
    }

    // ------------------------------------------------------------------ content packages

    static List<String> packages() {
        List<String> result = new ArrayList<>();
        File[] dirs = new File(data, "content").listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) result.add(d.getName());
        result.sort(null);
        return result;
    }

    /**
     * The content store's made-up files: <pkg>.zip holds the folder content/<pkg>/, and
     * all-properties.zip holds every package's .properties files as <pkg>/<path>. Null for others.
     */
    static boolean isVirtual(Loc loc) {
        String n = loc.name();
        return loc.store.equals("sitebuilder/content") && loc.local.lastIndexOf('/') == 0 && !loc.file().exists()
                && (n.equals("all-properties.zip") || n.endsWith(".zip") && n.length() > 4
                        && new File(loc.root, n.substring(0, n.length() - 4)).isDirectory());
    }

    static byte[] virtual(Loc loc) {
        if (!isVirtual(loc)) return null;
        try {
            if (loc.name().equals("all-properties.zip")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(b)) {
                    for (String pkg : packages()) addToZip(zip, new File(loc.root, pkg), pkg + "/", true);
                }
                return b.toByteArray();
            }
            File dir = new File(loc.root, loc.name().substring(0, loc.name().length() - 4));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(b)) {
                addToZip(zip, dir, "", false);
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void addToZip(ZipOutputStream zip, File dir, String prefix, boolean propertiesOnly) throws IOException {
        File[] c = dir.listFiles();
        if (c == null) return;
        Arrays.sort(c);
        for (File f : c) {
            if (f.isDirectory()) {
                if (!propertiesOnly) {
                    zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                    zip.closeEntry();
                }
                addToZip(zip, f, prefix + f.getName() + "/", propertiesOnly);
            } else if (!propertiesOnly || f.getName().endsWith(".properties")) {
                ZipEntry e = new ZipEntry(prefix + f.getName());
                e.setTime(f.lastModified());
                zip.putNextEntry(e);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    // ------------------------------------------------------------------ web pages

    /** Serves a file under root (member web folders, or the content store with its zips). */
    static Response staticFile(Request r, File root, String path, boolean content) throws IOException {
        for (String seg : path.split("/")) {
            if (seg.equals("..") || seg.equals(".") || RESERVED.contains(seg)) return html(404, "Not found", r.path);
        }
        if (content && path.indexOf('/') < 0) {
            Loc loc = new Loc();
            loc.store = "sitebuilder/content";
            loc.root = root;
            loc.local = "/" + path;
            byte[] v = virtual(loc);
            if (v != null) return new Response(200, "application/zip", v);
        }
        File f = new File(root, path);
        if (f.isDirectory()) {
            if (!path.isEmpty() && !path.endsWith("/")) {
                Response moved = html(301, "Moved", r.path + "/");
                moved.headers.add("Location: " + base + r.path + "/");
                return moved;
            }
            f = new File(f, "index.html").isFile() ? new File(f, "index.html") : new File(f, "index.htm");
        }
        if (!f.isFile() || path.isEmpty()) return html(404, "Not found", r.path);
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return new Response(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    /** A blank product picture (gif, png or jpg, by the name's extension) for any store image. */
    static Response placeholder(String path) throws IOException {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("jpeg")) ext = "jpg";
        if (!Arrays.asList("gif", "png", "jpg").contains(ext) || path.lastIndexOf('.') < path.lastIndexOf('/')) return html(404, "Not found", path);
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEEEE));
        g.fillRect(0, 0, 120, 120);
        g.setColor(new Color(0x999999));
        g.drawRect(0, 0, 119, 119);
        g.drawLine(0, 0, 119, 119);
        g.drawLine(0, 119, 119, 0);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, ext.equals("jpg") ? "jpeg" : ext, b);
        return new Response(200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), b.toByteArray());
    }
}
