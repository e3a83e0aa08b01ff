// Stand-in for the maker's chat server (not the real one): the XEP-0114 external component
// "pica.chat.messenger.example" that prosody hands Pica's query IQs to, the server pushes, the
// Smack logins it uses to create and re-password accounts in prosody, and its control endpoints.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.*;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;

public class ChatComponent {
    static final String DOMAIN = "chat.messenger.example", JID = "pica." + DOMAIN, NS = "urn:pica:query";
    static final SecureRandom RND = new SecureRandom();
    static final ExecutorService pool = Executors.newCachedThreadPool();
    static volatile Writer out;
    static final CountDownLatch connected = new CountDownLatch(1);

    public static void start(HttpServer control) {
        control.createContext("/sms", ex -> {
            List<String> l = Store.smsOutbox.get(param(ex, "phone"));
            reply(ex, l == null || l.isEmpty() ? 404 : 200, l == null || l.isEmpty() ? "no sms" : l.get(l.size() - 1));
        });
        control.createContext("/mail", ex -> {
            List<String> l = Store.mailOutbox.get(param(ex, "to"));
            reply(ex, l == null || l.isEmpty() ? 404 : 200, l == null || l.isEmpty() ? "no mail" : l.get(l.size() - 1));
        });
        control.createContext("/promo", ex -> {   // issue a code: len=12 (default) or 8 ("short"), ttl seconds
            String len = param(ex, "len"), ttl = param(ex, "ttl");
            Store.Promo p = new Store.Promo();
            p.code = digits("8".equals(len) ? 8 : 12);
            p.expires = System.currentTimeMillis() + (ttl.isEmpty() ? 7L * 24 * 3600 : Long.parseLong(ttl)) * 1000;
            Store.promos.put(p.code, p);
            reply(ex, 200, p.code);
        });
        control.createContext("/version", ex -> {  // offer a version: code, name, policy (update|mandatory)
            if (!param(ex, "code").isEmpty()) Store.versionCode = param(ex, "code");
            if (!param(ex, "name").isEmpty()) Store.versionName = param(ex, "name");
            if (!param(ex, "policy").isEmpty()) Store.appPolicy = param(ex, "policy");
            for (Store.Account a : Store.accounts.values())
                if (a.verified) push(a.phone, "action", "PICA_VERSION_UPDATE", "app_url", ChatQueries.APK_URL);
            reply(ex, 200, Store.versionCode + " " + Store.versionName + " " + Store.appPolicy);
        });
        control.createContext("/question", ex -> {  // publish a new daily question now
            synchronized (Store.class) { Store.questionBumps++; }
            questionPush();
            reply(ex, 200, ChatQueries.round());
        });
        control.createContext("/student", ex -> {   // the school office registers one more student: a free resident number
            String rno;
            do rno = "УБ" + digits(8); while (Store.students.putIfAbsent(rno, "") != null);
            reply(ex, 200, rno);
        });
        control.createContext("/lock", ex -> {      // operator locks a number: state = LockedUserState ordinal, -1 unlocks
            Store.account(param(ex, "phone")).lockState = Integer.parseInt(param(ex, "state"));
            reply(ex, 200, "ok");
        });
        Thread t = new Thread(ChatComponent::connectLoop, "component");
        t.start();
        try { connected.await(30, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        starAccounts();   // before the control port opens, so the stand-ins are ready once it answers
        ScheduledExecutorService day = Executors.newSingleThreadScheduledExecutor(r -> { Thread d = new Thread(r); d.setDaemon(true); return d; });
        String[] today = { LocalDate.now().toString() };
        day.scheduleAtFixedRate(() -> {            // a new day brings a new daily question
            if (!today[0].equals(LocalDate.now().toString())) { today[0] = LocalDate.now().toString(); Store.questionBumps = 0; questionPush(); }
        }, 1, 1, TimeUnit.MINUTES);
    }

    static void questionPush() {
        for (Store.Account a : Store.accounts.values()) if (a.verified) push(a.phone, "action", "EVENT_QUESTION");
    }

    // ---- the component stream ----

    static void connectLoop() {
        String secret = System.getenv("PICA_COMPONENT_SECRET");
        while (true) {
            try (Socket s = new Socket("127.0.0.1", 5347)) {
                Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                w.write("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' "
                        + "xmlns:stream='http://etherx.jabber.org/streams' to='" + JID + "'>");
                w.flush();
                XmlPullParser p = new MXParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                while (p.next() != XmlPullParser.START_TAG) { }
                String id = p.getAttributeValue(null, "id");
                w.write("<handshake>" + sha1(id + secret) + "</handshake>");
                w.flush();
                while (p.next() != XmlPullParser.START_TAG) { }
                El hs = El.read(p);
                if (!hs.name.equals("handshake")) throw new IOException("handshake refused: " + hs.kids);
                out = w;
                connected.countDown();
                System.out.println("[component] connected as " + JID);
                for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT && ev != XmlPullParser.END_TAG; ev = p.next())
                    if (ev == XmlPullParser.START_TAG) dispatch(El.read(p));
                System.out.println("[component] stream closed");
            } catch (Exception e) {
                System.out.println("[component] " + e);
            }
            out = null;
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
        }
    }

    static void dispatch(El e) {
        if (e.name.equals("iq") && ("get".equals(e.attr("type")) || "set".equals(e.attr("type"))))
            pool.submit(() -> handleIq(e));
        else if (e.name.equals("error")) System.out.println("[component] stream error " + e.kids);
    }

    static void handleIq(El iq) {
        El q = iq.kids.isEmpty() ? null : iq.kids.get(0);
        String ns = q == null ? "" : q.ns;
        try {
            if (ns.equals("http://jabber.org/protocol/disco#info"))
                send(iqHead(iq, "result") + "<query xmlns='" + ns + "'><identity category='component' type='generic' name='Pica'/>"
                        + "<feature var='" + NS + "'/><feature var='" + ns + "'/></query></iq>");
            else if (ns.equals("http://jabber.org/protocol/disco#items"))
                send(iqHead(iq, "result") + "<query xmlns='" + ns + "'/></iq>");
            else if (ns.equals(NS) && q.name.equals("query")) {
                Map<String, String> in = new LinkedHashMap<>();
                for (El it : q.kids) if (it.name.equals("item")) in.put(it.attr("k"), it.text.toString());
                Map<String, String> res = ChatQueries.answer(iq.attr("from"), in);
                if (res == null) error(iq, "cancel", "feature-not-implemented");
                else {
                    StringBuilder b = new StringBuilder(iqHead(iq, "result")).append("<query xmlns='").append(NS).append("'>");
                    res.forEach((k, v) -> b.append("<item k='").append(esc(k)).append("'>").append(esc(v)).append("</item>"));
                    send(b.append("</query></iq>").toString());
                }
            } else error(iq, "cancel", "service-unavailable");
        } catch (Exception e) {
            e.printStackTrace(System.out);
            error(iq, "wait", "internal-server-error");
        }
    }

    static String iqHead(El iq, String type) {
        return "<iq type='" + type + "' from='" + JID + "' to='" + esc(iq.attr("from")) + "' id='" + esc(iq.attr("id")) + "'>";
    }

    static void error(El iq, String type, String cond) {
        send(iqHead(iq, "error") + "<error type='" + type + "'><" + cond + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
    }

    /** Server push to a user's bare JID, keys and values alternating; a headline, so never stored for later. */
    static void push(String phone, String... kv) {
        StringBuilder b = new StringBuilder("<message type='headline' to='").append(esc(phone + "@" + DOMAIN)).append("' from='")
                .append(JID).append("'><push xmlns='").append(NS).append("'>");
        for (int i = 0; i + 1 < kv.length; i += 2)
            b.append("<item k='").append(esc(kv[i])).append("'>").append(esc(kv[i + 1])).append("</item>");
        send(b.append("</push></message>").toString());
    }

    static void send(String xml) {
        Writer w = out;
        if (w == null) { System.out.println("[component] not connected, dropped " + xml); return; }
        synchronized (ChatComponent.class) {
            try { w.write(xml); w.flush(); } catch (IOException e) { System.out.println("[component] send " + e); }
        }
    }

    // ---- prosody accounts through Smack (c2s on loopback, no TLS) ----

    static XMPPConnection c2s() throws XMPPException {
        ConnectionConfiguration cc = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
        cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        cc.setRosterLoadedAtLogin(false);
        cc.setSendPresence(false);
        cc.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(cc);
        c.connect();
        return c;
    }

    /** Creates user with password pw (oldPw null), or logs in with oldPw and changes it to pw. */
    static void setPassword(String user, String oldPw, String pw) throws XMPPException {
        XMPPConnection c = c2s();
        try {
            if (oldPw == null) c.getAccountManager().createAccount(user, pw);
            else if (!oldPw.equals(pw)) { c.login(user, oldPw, "stub" + digits(6)); c.getAccountManager().changePassword(pw); }
        } finally { c.disconnect(); }
    }

    static void deleteAccount(String user, String pw) throws XMPPException {
        XMPPConnection c = c2s();
        try { c.login(user, pw, "stub" + digits(6)); c.getAccountManager().deleteAccount(); } finally { c.disconnect(); }
    }

    /** Sends a chat message from user's own JID. */
    static void sendChat(String user, String pw, String to, String body) throws XMPPException {
        XMPPConnection c = c2s();
        try {
            c.login(user, pw, "stub" + digits(6));
            Message m = new Message(to, Message.Type.chat);
            m.setBody(body);
            c.sendPacket(m);
            ServiceDiscoveryManager.getInstanceFor(c).discoverInfo(DOMAIN);   // round trip: the message is through
        } finally { c.disconnect(); }
    }

    /** Every Pica star gets its XMPP account (its local part is the star's user id). */
    static void starAccounts() {
        for (Store.Star s : new ArrayList<>(Store.stars.values())) {
            try {
                String pw = digits(12);
                setPassword(s.userId, s.password, pw);
                s.password = pw;
            } catch (Exception e) { System.out.println("[component] star " + s.userId + ": " + e); }
        }
    }

    // ---- small helpers ----

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RND.nextInt(10));
        return b.toString();
    }

    static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** A parsed stanza: element name, namespace, attributes, children and text. */
    static class El {
        String name, ns;
        final Map<String, String> attrs = new HashMap<>();
        final List<El> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        String attr(String k) { return attrs.get(k); }

        static El read(XmlPullParser p) throws Exception {
            El e = new El();
            e.name = p.getName();
            e.ns = p.getNamespace();
            for (int i = 0; i < p.getAttributeCount(); i++) e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            for (int ev = p.next(); ev != XmlPullParser.END_TAG; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) e.kids.add(read(p));
                else if (ev == XmlPullParser.TEXT) e.text.append(p.getText());
                else if (ev == XmlPullParser.END_DOCUMENT) throw new EOFException();
            }
            return e;
        }

        public String toString() { return name; }
    }
}
