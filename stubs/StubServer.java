// StubServer: a stand-in for the messaging server the MIDlet talks to. The real server cannot be had,
// so this small replacement was written for local runs and tests. It is NOT the real server.
//
// It keeps everything in memory: accounts, sessions, buddy lists, presence properties, queued
// messages and the foreign-network gateway state. The foreign networks, their accounts and their
// contacts come from a small data file (stubs/gateway-accounts.txt by default). The RSA private key
// for /ldapauthentication/login is read from stubs/server-rsa-key.txt. Both paths are resolved
// against the current directory. The wire format and the requests are read off the client code
// (HttpRequest, ServerResponse, IqSender, BuddyRequests, PresencePropertiesIq, MessagingProtocol).
//
// Run from the repository root:   java stubs/StubServer.java PORT [DATAFILE]

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.RSAPrivateKeySpec;
import java.util.*;
import javax.crypto.Cipher;

public class StubServer {

    // ---- data of the foreign networks (read-only after start) ----

    record Contact(String id, String group, String nick) {}

    record Foreign(String net, String user, String password, List<Contact> contacts) {}

    /** Network name (lower case) -> its accounts, in file order. */
    static final Map<String, List<Foreign>> FOREIGN = new LinkedHashMap<>();

    static PrivateKey rsaKey;

    // ---- in-memory state, guarded by LOCK ----

    static final Object LOCK = new Object();

    record Buddy(String id, String nick) {}

    record Msg(String from, long time, String text) {}

    static final class Account {
        String name, password;
        final Map<String, String> props = new LinkedHashMap<>();
        /** group -> (lower-case buddy id -> buddy) */
        final Map<String, Map<String, Buddy>> groups = new LinkedHashMap<>();
        final List<Msg> queue = new ArrayList<>();
        /** lower-case names of users who asked /subscribe for this user */
        final Set<String> watchers = new HashSet<>();
        /** network -> foreign account registered by this user */
        final Map<String, Foreign> regs = new HashMap<>();
        final Set<String> connected = new HashSet<>();
        final Map<String, String> useGroup = new HashMap<>();
        final Map<String, Account> lastCaller = new HashMap<>();
        Session session;

        Account(String name, String password) { this.name = name; this.password = password; }
    }

    static final class Session {
        final String token;
        final Account acct;
        Conn conn;

        Session(String token, Account acct, Conn conn) { this.token = token; this.acct = acct; this.conn = conn; }
    }

    static final Map<String, Account> accounts = new HashMap<>();   // by lower-case name
    static final Map<String, Session> sessions = new HashMap<>();   // by cookie

    static final Set<String> PATHS = Set.of(
        "/authentication/logout", "/storage/domains/list", "/storage/domains/user_registered",
        "/storage/domains/register_user", "/storage/domains/unregister_user",
        "/presence/buddies/get", "/presence/buddies/add", "/presence/buddies/delete",
        "/presence/properties/get", "/presence/properties/set", "/presence/properties/delete",
        "/presence/properties/subscribe", "/presence/properties/subscribed",
        "/presence/properties/unsubscribe", "/messaging/send", "/messaging/get");

    static final SecureRandom RANDOM = new SecureRandom();
    static int connCount;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StubServer.java PORT [DATAFILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        loadData(Path.of(args.length > 1 ? args[1] : "stubs/gateway-accounts.txt"));
        loadKey(Path.of("stubs/server-rsa-key.txt"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("StubServer listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(new Conn(socket), "conn").start();
        }
    }

    static void loadData(Path file) throws IOException {
        Foreign last = null;
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+", 4);
            if (f.length == 4 && f[0].equals("account")) {
                last = new Foreign(lc(f[1]), f[2], f[3], new ArrayList<>());
                FOREIGN.computeIfAbsent(last.net(), k -> new ArrayList<>()).add(last);
            } else if (f.length == 4 && f[0].equals("contact") && last != null) {
                last.contacts().add(new Contact(f[1], f[2], f[3]));
            } else {
                throw new IOException(file + ":" + n + ": bad line: " + line);
            }
        }
    }

    static void loadKey(Path file) {
        try {
            Map<String, String> kv = new HashMap<>();
            for (String line : Files.readAllLines(file)) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) kv.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            rsaKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
                new BigInteger(kv.get("modulus"), 16), new BigInteger(kv.get("private-exponent"), 16)));
        } catch (Exception e) {
            log("warning: no RSA key from " + file + " (" + e + "); RSA logins will fail");
        }
    }

    /** Base64 of a PKCS#1 v1.5 RSA block -> UTF-8 text, or null. */
    static String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("RSA decryption failed: " + e);
            return null;
        }
    }

    static synchronized void log(String s) { System.out.println(s); }

    static String lc(String s) { return s == null ? null : s.toLowerCase(); }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static String token() { return new BigInteger(96, RANDOM).toString(36); }

    static boolean online(Account a) { return a.session != null && a.session.conn != null; }

    static String status(Account a) { return online(a) ? a.props.getOrDefault("online-status", "online") : "offline"; }

    static boolean hasBuddy(Account a, String id) {
        for (Map<String, Buddy> g : a.groups.values()) if (g.containsKey(lc(id))) return true;
        return false;
    }

    /** A contact id or an account user name of that foreign network. */
    static boolean knownForeign(String net, String x) {
        for (Foreign f : FOREIGN.getOrDefault(net, List.of())) {
            if (f.user().equalsIgnoreCase(x)) return true;
            for (Contact c : f.contacts()) if (c.id().equalsIgnoreCase(x)) return true;
        }
        return false;
    }

    /** Status line, headers (no space after ':'), content-length, blank line, UTF-8 body. */
    static byte[] render(int code, String text, Map<String, String> headers, String body) {
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + code + " " + text + "\r\n");
        headers.forEach((k, v) -> sb.append(k).append(':').append(v).append("\r\n"));
        if (b.length > 0) {
            if (!headers.containsKey("content-type")) sb.append("content-type:text/plain; charset=UTF-8\r\n");
            sb.append("content-length:").append(b.length).append("\r\n");
        }
        sb.append("\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(b);
        return out.toByteArray();
    }

    static Map<String, String> headers(String... nameValue) {
        Map<String, String> h = new LinkedHashMap<>();
        for (int i = 0; i < nameValue.length; i += 2) h.put(nameValue[i], nameValue[i + 1]);
        return h;
    }

    static final class Reply {
        final int code;
        final String text;
        final Map<String, String> headers = new LinkedHashMap<>();
        String body;

        Reply(int code, String text) { this.code = code; this.text = text; }

        Reply header(String name, String value) {
            if (value != null) headers.put(name, value);
            return this;
        }
    }

    static Reply reply(int code) {
        return new Reply(code, switch (code) {
            case 200 -> "OK";
            case 204 -> "No Content";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 406 -> "Not Acceptable";
            case 409 -> "Conflict";
            case 501 -> "Not Implemented";
            default -> "Bad Request";
        });
    }

    /** 200 with the text, or 204 when there is none: the client cannot parse a 200 without a body. */
    static Reply ok(CharSequence body) {
        if (body.length() == 0) return reply(204);
        Reply r = reply(200);
        r.body = body.toString();
        return r;
    }

    record Push(Conn to, byte[] data) {}

    /** One client connection: reads requests, answers each one, then sends the pushes it caused. */
    static final class Conn implements Runnable {
        final Socket socket;
        final int id;
        OutputStream out;
        Session session;                         // the session bound to this connection
        final List<Push> pushes = new ArrayList<>();

        Conn(Socket socket) {
            this.socket = socket;
            synchronized (LOCK) { id = ++connCount; }
        }

        public void run() {
            log("#" + id + " connected");
            try (Socket s = socket) {
                out = s.getOutputStream();
                InputStream in = s.getInputStream();
                while (true) {
                    String line = readLine(in);
                    if (line == null) break;
                    if (line.isEmpty()) continue;
                    String[] parts = line.split(" ");
                    String path = parts.length > 1 ? parts[1] : "/";
                    Map<String, String> h = new HashMap<>();
                    String hl;
                    while ((hl = readLine(in)) != null && !hl.isEmpty()) {
                        int colon = hl.indexOf(':');
                        if (colon > 0) h.put(lc(hl.substring(0, colon).trim()), hl.substring(colon + 1));
                    }
                    String body = null;
                    if (h.containsKey("content-length")) {
                        byte[] b = in.readNBytes(Integer.parseInt(h.get("content-length").trim()));
                        body = new String(b, StandardCharsets.UTF_8);
                    }
                    Reply r;
                    synchronized (LOCK) {
                        log("#" + id + " -> " + parts[0] + " " + path + (h.containsKey("packet-id") ? " packet-id " + h.get("packet-id") : "")
                            + (session != null ? " (" + session.acct.name + ")" : "") + (body != null ? " body " + body.length() + " chars" : ""));
                        try {
                            r = handle(path, h, body);
                        } catch (RuntimeException e) {
                            e.printStackTrace(System.out);
                            r = new Reply(400, "Bad Request");
                        }
                    }
                    Map<String, String> rh = new LinkedHashMap<>();
                    rh.put("service-type", path);
                    if (h.containsKey("packet-id")) rh.put("packet-id", h.get("packet-id"));
                    rh.putAll(r.headers);
                    log("#" + id + " <- " + r.code + " " + r.text + (r.headers.isEmpty() ? "" : " " + r.headers));
                    send(render(r.code, r.text, rh, r.body));
                    flushPushes();
                }
            } catch (IOException | RuntimeException e) {
                log("#" + id + " error: " + e);
            }
            synchronized (LOCK) {
                log("#" + id + " closed");
                detach();                           // the session stays resumable; the user shows offline
            }
            flushPushes();
        }

        static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
            if (c == -1 && b.size() == 0) return null;
            return b.toString(StandardCharsets.UTF_8);
        }

        synchronized void send(byte[] data) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                log("#" + id + " write failed: " + e);
            }
        }

        void flushPushes() {
            for (Push p : pushes) p.to().send(p.data());
            pushes.clear();
        }

        // ---- pushes (collected while LOCK is held, sent after the reply) ----

        void push(Conn to, int code, String text, Map<String, String> headers, String body) {
            log("#" + to.id + " <= push " + code + " " + headers.get("service-type") + " " + (body != null ? body.replace("\r\n", "|") : headers));
            pushes.add(new Push(to, render(code, text, headers, body)));
        }

        /** A text from 'from' to an online user, as /messaging/get. */
        void pushText(Account to, String from, String text) {
            if (!online(to)) return;
            push(to.session.conn, 200, "OK", headers("service-type", "/messaging/get", "from", from,
                "time-stamp", String.valueOf(System.currentTimeMillis()), "content-type", "text/plain; charset=UTF-8"), text);
        }

        void pushPresence(Conn to, String presentity, String lines) {
            push(to, 200, "OK", headers("service-type", "/presence/properties/get", "content-type", "text/plain; charset=UTF-8"),
                "Presentity:" + presentity + "\r\n" + lines);
        }

        /** Online users who have a in their buddy list or asked /subscribe for a. */
        void pushToSubscribers(Account a, String lines) {
            for (Account b : accounts.values()) {
                if (online(b) && (hasBuddy(b, a.name) || a.watchers.contains(lc(b.name)))) pushPresence(b.session.conn, a.name, lines);
            }
        }

        void pushStatus(Account a) { pushToSubscribers(a, "online-status:" + status(a) + "\r\n"); }

        // ---- requests ----

        Reply handle(String path, Map<String, String> h, String body) {
            switch (path) {
                case "/authentication/login": return login(h.get("user"), h.get("client-channel"));
                case "/ldapauthentication/login": return login(h.get("user"), decrypt(h.getOrDefault("client-channel", "")));
                case "/authentication/resume": return resume(h);
                case "/authentication/register/set": return registerSet(h, body);
                default: break;
            }
            if (!PATHS.contains(path)) return reply(501);
            Session s = sessionOf(h);
            if (s == null) return invalidCookie(h);
            Account me = s.acct;
            switch (path) {
                case "/authentication/logout": return logout(s);
                case "/storage/domains/list": return ok(domainsList());
                case "/storage/domains/user_registered": return ok(userRegistered(me, body));
                case "/storage/domains/register_user": return ok(registerUser(me, body));
                case "/storage/domains/unregister_user": return unregisterUser(me, body);
                case "/presence/buddies/get": return ok(buddiesGet(me));
                case "/presence/buddies/add": return buddiesAdd(me, body);
                case "/presence/buddies/delete": return buddiesDelete(me, h.get("buddy"));
                case "/presence/properties/get": return ok(propertiesGet(me, h.get("to"), h.get("properties")));
                case "/presence/properties/set": return propertiesSet(me, body);
                case "/presence/properties/delete": return propertiesDelete(me, h.get("properties"));
                case "/presence/properties/subscribe": return subscribe(me, h.get("to"));
                case "/presence/properties/subscribed": return subscribed(me, h.get("to"));
                case "/presence/properties/unsubscribe": return unsubscribe(me, h.get("to"));
                case "/messaging/send": return messagingSend(me, h.get("to"), body);
                default: return messagingGet(me);
            }
        }

        static String cookieOf(Map<String, String> h) { return h.containsKey("cookie") ? h.get("cookie") : h.get("from"); }

        static Session sessionOf(Map<String, String> h) {
            String cookie = cookieOf(h);
            return cookie == null ? null : sessions.get(cookie);
        }

        /** The client shows "The session has expired!" for this exact text; it reads the cookie header. */
        static Reply invalidCookie(Map<String, String> h) { return new Reply(400, "Invalid cookie").header("cookie", cookieOf(h)); }

        /** Ends this connection's session binding; its user is shown offline. */
        void detach() {
            if (session == null) return;
            Account a = session.acct;
            session.conn = null;
            session = null;
            pushStatus(a);
        }

        Reply login(String user, String password) {
            Account a = user == null ? null : accounts.get(lc(user));
            if (a == null || password == null || !a.password.equals(password)) return reply(401);
            Session old = a.session;
            if (old != null) {                       // the old session ends; its connection hears 409
                sessions.remove(old.token);
                if (old.conn != null && old.conn != this) {
                    old.conn.session = null;
                    push(old.conn, 409, "Conflict", headers("service-type", "/authentication/login", "cookie", old.token), null);
                }
                if (session == old) session = null;
            }
            detach();
            Session s = new Session(token(), a, this);
            sessions.put(s.token, s);
            a.session = s;
            session = s;
            a.connected.clear();
            a.props.put("online-status", "online");
            pushStatus(a);
            return reply(204).header("set-cookie", s.token).header("user-id", a.name).header("subscription-state", "free");
        }

        Reply logout(Session s) {
            sessions.remove(s.token);
            s.acct.session = null;
            if (s.conn != null) s.conn.session = null;
            s.acct.connected.clear();
            pushStatus(s.acct);
            return reply(204);
        }

        Reply resume(Map<String, String> h) {
            Session s = sessionOf(h);
            if (s == null) return reply(401);
            if (s.conn != this) {
                if (s.conn != null) s.conn.session = null;
                detach();
                s.conn = this;
                session = s;
                pushStatus(s.acct);
            }
            return reply(204);
        }

        static Map<String, String> fields(String body) {
            Map<String, String> f = new HashMap<>();
            if (body != null) {
                for (String line : body.split("\r\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) f.put(lc(line.substring(0, eq).trim()), line.substring(eq + 1));
                }
            }
            return f;
        }

        Reply registerSet(Map<String, String> h, String body) {
            Session s = null;
            if (cookieOf(h) != null) {
                s = sessionOf(h);
                if (s == null) return invalidCookie(h);
            }
            Map<String, String> f = fields(body);
            String user = f.get("username"), password = f.get("password");
            if (empty(user) || empty(password)) return reply(406);
            Account other = accounts.get(lc(user));
            if (s == null) {
                if (other != null) return reply(409);
                accounts.put(lc(user), new Account(user, password));
                return reply(204);
            }
            Account me = s.acct;
            if (other != null && other != me) return reply(409);
            accounts.remove(lc(me.name));
            me.name = user;
            me.password = password;
            accounts.put(lc(user), me);
            return reply(204);
        }

        // ---- storage/domains ----

        static String domainsList() {
            StringBuilder sb = new StringBuilder();
            for (String net : FOREIGN.keySet()) sb.append("domain:").append(net).append("\r\n");
            return sb.toString();
        }

        /** The text after the last ':' of a "domain...:NAME" line, lower case. */
        static String domainName(String line) { return lc(line.substring(line.lastIndexOf(':') + 1).trim()); }

        static String userRegistered(Account me, String body) {
            StringBuilder sb = new StringBuilder();
            for (String line : body == null ? new String[0] : body.split("\r\n")) {
                if (line.indexOf(':') < 0) continue;
                String net = domainName(line);
                Foreign f = me.regs.get(net);
                sb.append("domain=").append(f == null ? "" : f.user()).append(";registered=")
                  .append(f == null ? "NO" : "YES").append(':').append(net).append("\r\n");
            }
            return sb.toString();
        }

        static String registerUser(Account me, String body) {
            String line = body == null ? "" : body.split("\r\n")[0];
            if (line.indexOf(':') < 0) return "";
            String net = domainName(line);
            Map<String, String> p = new HashMap<>();
            for (String part : line.substring(0, line.lastIndexOf(':')).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) p.put(lc(part.substring(0, eq)), part.substring(eq + 1));
            }
            for (Foreign f : FOREIGN.getOrDefault(net, List.of())) {
                if (f.user().equalsIgnoreCase(p.get("username")) && f.password().equals(p.get("password"))) {
                    me.regs.put(net, f);
                    return "domain=YES:" + net + "\r\n";
                }
            }
            return "domain=NO:" + net + "\r\n";
        }

        static Reply unregisterUser(Account me, String body) {
            if (body != null && body.indexOf(':') >= 0) {
                String net = domainName(body.split("\r\n")[0]);
                me.regs.remove(net);
                me.connected.remove(net);
            }
            return reply(204);
        }

        // ---- presence/buddies ----

        static String buddiesGet(Account me) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Map<String, Buddy>> g : me.groups.entrySet()) {
                if (g.getValue().isEmpty()) continue;
                sb.append("group:").append(g.getKey()).append("\r\n");
                for (Buddy b : g.getValue().values()) sb.append("buddy;ID=").append(b.id()).append(':').append(b.nick()).append("\r\n");
            }
            return sb.toString();
        }

        Reply buddiesAdd(Account me, String body) {
            String group = "", id = null, label = null;
            for (String line : body == null ? new String[0] : body.split("\r\n")) {
                if (lc(line).startsWith("group:")) group = line.substring(6);
                int at = lc(line).indexOf("id=");
                if (lc(line).startsWith("buddy;") && at > 0 && line.indexOf(':', at) > 0) {
                    id = line.substring(at + 3, line.indexOf(':', at)).trim();
                    label = line.substring(line.indexOf(':', at) + 1);
                }
            }
            if (empty(id)) return new Reply(400, "Unknown user");
            int slash = id.indexOf('/');
            String unknownNet = null;
            if (slash < 0) {
                Account a = accounts.get(lc(id));
                if (a == null) return new Reply(400, "Unknown user");
                id = a.name;
            } else {
                String net = lc(id.substring(0, slash));
                if (!FOREIGN.containsKey(net)) return new Reply(400, "Unknown user");
                id = net + id.substring(slash);
                if (!knownForeign(net, id.substring(slash + 1))) unknownNet = net;
            }
            me.groups.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(lc(id), new Buddy(id, empty(label) ? id : label));
            if (unknownNet != null) pushText(me, unknownNet + "/System", "unknown user: " + id.substring(slash + 1));
            return reply(204);
        }

        static Reply buddiesDelete(Account me, String id) {
            if (id != null) {
                for (Map<String, Buddy> g : me.groups.values()) g.remove(lc(id.trim()));
                me.groups.values().removeIf(Map::isEmpty);
            }
            return reply(204);
        }

        // ---- presence/properties ----

        /** The properties of a user as the requester sees them, or null for an unknown local user. */
        static Map<String, String> propsOf(Account me, String id) {
            Map<String, String> m = new LinkedHashMap<>();
            int slash = id.indexOf('/');
            if (slash >= 0) {
                m.put("online-status", me.connected.contains(lc(id.substring(0, slash))) ? "online" : "offline");
                return m;
            }
            Account a = accounts.get(lc(id));
            if (a == null) return null;
            m.putAll(a.props);
            m.put("online-status", status(a));
            return m;
        }

        /** "Presentity:ID" and its property lines; at least one line, falling back to online-status. */
        static String entry(String id, Map<String, String> props, String filter) {
            Set<String> names = filter == null ? null : new HashSet<>(List.of(filter.split(",")));
            StringBuilder sb = new StringBuilder("Presentity:" + id + "\r\n");
            int n = 0;
            for (Map.Entry<String, String> p : props.entrySet()) {
                if (names != null && !names.contains(p.getKey())) continue;
                sb.append(p.getKey()).append(':').append(p.getValue()).append("\r\n");
                n++;
            }
            if (n == 0) sb.append("online-status:").append(props.getOrDefault("online-status", "offline")).append("\r\n");
            return sb.toString();
        }

        static String canonical(String id) {
            int slash = id.indexOf('/');
            if (slash >= 0) return lc(id.substring(0, slash)) + id.substring(slash);
            Account a = accounts.get(lc(id));
            return a == null ? id : a.name;
        }

        static String propertiesGet(Account me, String to, String filter) {
            StringBuilder sb = new StringBuilder();
            if (to != null) {
                Map<String, String> props = propsOf(me, to.trim());
                if (props != null) sb.append(entry(canonical(to.trim()), props, filter));
                return sb.toString();
            }
            Set<String> seen = new HashSet<>();
            for (Map<String, Buddy> g : me.groups.values()) {
                for (Buddy b : g.values()) {
                    if (!seen.add(lc(b.id()))) continue;
                    Map<String, String> props = propsOf(me, b.id());
                    sb.append(entry(b.id(), props != null ? props : Map.of("online-status", "offline"), filter));
                }
            }
            return sb.toString();
        }

        Reply propertiesSet(Account me, String body) {
            StringBuilder changed = new StringBuilder();
            for (String line : body == null ? new String[0] : body.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                int semi = line.indexOf(';');
                String name = line.substring(0, semi >= 0 && semi < colon ? semi : colon).trim();
                String value = line.substring(colon + 1);
                me.props.put(name, value);
                changed.append(name).append(':').append(value).append("\r\n");
            }
            if (changed.length() > 0) pushToSubscribers(me, changed.toString());
            return reply(204);
        }

        static Reply propertiesDelete(Account me, String names) {
            if (names != null) for (String n : names.split(",")) me.props.remove(n.trim());
            return reply(204);
        }

        Reply subscribe(Account me, String to) {
            if (to == null) return new Reply(400, "Unknown user");
            to = to.trim();
            Map<String, String> props = propsOf(me, to);
            if (props == null) return new Reply(400, "Unknown user");
            Account t = accounts.get(lc(to));
            if (t != null) t.watchers.add(lc(me.name));
            if (t != null && online(t)) pushPresence(t.session.conn, me.name, "online-status;status=inquiry:\r\n");
            else pushPresence(this, canonical(to), "online-status:" + props.get("online-status") + "\r\n");
            return reply(204);
        }

        Reply subscribed(Account me, String to) {
            Account q = to == null ? null : accounts.get(lc(to.trim()));
            if (q == null) return new Reply(400, "Unknown user");
            me.watchers.add(lc(q.name));
            if (online(q)) pushPresence(q.session.conn, me.name, "online-status:" + status(me) + "\r\n");
            return reply(204);
        }

        static Reply unsubscribe(Account me, String to) {
            Account t = to == null ? null : accounts.get(lc(to.trim()));
            if (t != null) t.watchers.remove(lc(me.name));
            return reply(204);
        }

        // ---- messaging ----

        Reply messagingSend(Account me, String to, String body) {
            String text = body == null ? "" : body;
            List<String> undelivered = new ArrayList<>();
            Set<String> nets = new LinkedHashSet<>();
            for (String addr : to == null ? new String[0] : to.split(",")) {
                addr = addr.trim();
                int slash = addr.indexOf('/');
                if (addr.isEmpty()) continue;
                if (lc(addr).endsWith("/system")) {
                    nets.add(lc(addr.substring(0, addr.length() - "/system".length())));
                } else if (slash >= 0) {
                    if (!sendForeign(me, lc(addr.substring(0, slash)), addr.substring(slash + 1), text)) undelivered.add(addr);
                } else {
                    Account a = accounts.get(lc(addr));
                    if (a == null) undelivered.add(addr);
                    else if (online(a)) pushText(a, me.name, text);
                    else a.queue.add(new Msg(me.name, System.currentTimeMillis(), text));
                }
            }
            for (String net : nets) gateway(me, net, text.trim(), undelivered);
            Reply r = reply(204);
            if (!undelivered.isEmpty()) r.header("undelivered-to", String.join(",", undelivered));
            return r;
        }

        /** A chat to NET/x leaves through the gateway when it is connected; local users registered as x on NET get it. */
        boolean sendForeign(Account me, String net, String x, String text) {
            if (!me.connected.contains(net)) return false;
            Foreign mine = me.regs.get(net);
            for (Account a : accounts.values()) {
                Foreign f = a.regs.get(net);
                if (f != null && f.user().equalsIgnoreCase(x)) pushText(a, net + "/" + (mine != null ? mine.user() : me.name), text);
            }
            return true;
        }

        Reply messagingGet(Account me) {
            List<Msg> q = new ArrayList<>(me.queue);
            me.queue.clear();
            if (q.isEmpty()) return reply(204);
            Reply r = reply(200);
            if (q.size() == 1) {
                Msg m = q.get(0);
                r.header("from", m.from()).header("time-stamp", String.valueOf(m.time())).header("content-type", "text/plain; charset=UTF-8");
                r.body = m.text();
                return r;
            }
            // Parts "From:/time-stamp:/blank line/text", joined by CRLF + boundary + CRLF; no boundary
            // before the first part nor after the last (that is what the client's parser expects).
            List<String> parts = new ArrayList<>();
            for (Msg m : q) parts.add("From:" + m.from() + "\r\ntime-stamp:" + m.time() + "\r\n\r\n" + m.text());
            String boundary;
            do {
                boundary = "--part" + Integer.toHexString(RANDOM.nextInt());
            } while (String.join("", parts).contains(boundary));
            r.header("content-type", "multipart/mixed; charset=UTF-8; boundary=" + boundary);
            r.body = String.join("\r\n" + boundary + "\r\n", parts);
            return r;
        }

        // ---- the foreign-network gateway: texts sent to NET/System ----

        void gateway(Account me, String net, String text, List<String> undelivered) {
            String sys = net + "/System";
            int sp = text.indexOf(' ');
            String word = lc(sp < 0 ? text : text.substring(0, sp));
            String arg = sp < 0 ? "" : text.substring(sp + 1).trim();
            if (!FOREIGN.containsKey(net)) {
                undelivered.add(word.equals("status") ? net : sys);
                return;
            }
            switch (word) {
                case "connect" -> {
                    if (me.regs.containsKey(net)) me.connected.add(net);
                    pushText(me, sys, me.connected.contains(net) ? "Connected" : "Disconnected");
                }
                case "disconnect" -> {
                    me.connected.remove(net);
                    pushText(me, sys, "Disconnected");
                }
                case "status" -> { if (!me.connected.contains(net)) undelivered.add(net); }
                case "syncbl" -> syncbl(me, net, arg);
                case "usegroup" -> me.useGroup.put(net, arg);
                case "call" -> call(me, net, arg);
                case "call-accept", "call-reject" -> {
                    Account caller = me.lastCaller.remove(net);
                    if (caller != null) pushText(caller, sys, word.equals("call-accept") ? "call status: 200 OK" : "call-reject status: 603 Declined");
                }
                default -> undelivered.add(sys);
            }
        }

        /** syncbl [-s] [-fGROUP] [PARENT...] [-n] [-cN]: import the registered account's contacts. */
        void syncbl(Account me, String net, String arg) {
            Foreign f = me.regs.get(net);
            if (f == null) {
                pushText(me, net + "/System", "404 No account registered");
                return;
            }
            String only = null;
            List<String> parent = new ArrayList<>();
            int max = Integer.MAX_VALUE;
            for (String t : arg.split("\\s+")) {
                if (t.isEmpty() || t.equals("-s") || t.equals("-n")) continue;
                if (t.startsWith("-f")) only = t.length() > 2 ? t.substring(2) : null;
                else if (t.startsWith("-c") && t.substring(2).matches("\\d+")) max = Integer.parseInt(t.substring(2));
                else parent.add(t);
            }
            int taken = 0, added = 0;
            for (Contact c : f.contacts()) {
                if (only != null && !c.group().equalsIgnoreCase(only)) continue;
                if (taken++ >= max) break;
                String group = parent.isEmpty() ? c.group() : String.join(" ", parent);
                String id = net + "/" + c.id();
                if (me.groups.computeIfAbsent(group, k -> new LinkedHashMap<>()).put(lc(id), new Buddy(id, c.nick())) == null) added++;
            }
            pushText(me, net + "/System", "200 imported " + added);
        }

        /** call a,b: the caller hears whether all callees are known; callees online here hear the call. */
        void call(Account me, String net, String arg) {
            Foreign mine = me.regs.get(net);
            String callerName = mine != null ? mine.user() : me.name;
            boolean allKnown = true, any = false;
            List<Account> ring = new ArrayList<>();
            for (String x : arg.split(",")) {
                String callee = x.trim();
                if (callee.isEmpty()) continue;
                any = true;
                boolean known = mine != null && mine.contacts().stream().anyMatch(c -> c.id().equalsIgnoreCase(callee));
                for (Account a : accounts.values()) {
                    Foreign f = a.regs.get(net);
                    if (f != null && f.user().equalsIgnoreCase(callee)) {
                        known = true;
                        if (online(a) && a != me && !ring.contains(a)) ring.add(a);
                    }
                }
                allKnown &= known;
            }
            pushText(me, net + "/System", allKnown && any ? "call status: 200 OK" : "call status: 404 Not Found");
            for (Account a : ring) {
                a.lastCaller.put(net, me);
                pushText(a, net + "/System", "call incoming: " + callerName);
            }
        }
    }
}
