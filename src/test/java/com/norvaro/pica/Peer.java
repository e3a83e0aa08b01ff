/*
 * Registers a phone number as a second chat user and then acts as that user over its own XMPP
 * connection. register sends two signin queries, each from a throwaway guest account, then logs in
 * as the number itself, fetches the api_key and posts the profile over HTTP. The returned object
 * keeps that live connection. The collector made in the constructor queues every incoming chat
 * message until nextMessage reads it. presence and send write on the same connection, and close
 * ends it. query is shared with register and builds the component's IQ by hand, then reads the
 * items back by splitting the answer's text.
 */
package com.norvaro.pica;

import com.norvaro.pica.global.GlobalConstrants;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Another user of the stand-in servers, on another device: a plain XMPP client registered by phone. */
public class Peer {
    /**
     * "976" followed by the number passed to register, which is also the XMPP username that
     * register logs in with.
     */
    public final String phone;
    /**
     * The bare address made from the phone and the server domain, which other clients use as the
     * target of send or presence.
     */
    public final String address;
    public final XMPPConnection xmpp;
    /**
     * Created in the constructor, so it queues each Message packet received from then on, in
     * arrival order, until nextMessage takes it.
     */
    private final PacketCollector messages;

    static {
        try {   // registers the provider of the component's query answers, as the app's connection does
            // Class.forName initializes the class, so its static initializers run; a bare .class
            // reference would not do this.
            Class.forName(com.norvaro.pica.app.im.plugin.xmpp.XmppConnection.class.getName());
        } catch (ClassNotFoundException e) {
            // An AssertionError here makes loading Peer itself fail, instead of letting queries
            // run without the provider.
            throw new AssertionError(e);
        }
    }

    private Peer(String phone, XMPPConnection xmpp) {
        this.phone = phone;
        this.address = phone + "@" + GlobalConstrants.server_domain;
        this.xmpp = xmpp;
        this.messages = xmpp.createPacketCollector(new PacketTypeFilter(Message.class));
    }

    private static XMPPConnection connect() throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, GlobalConstrants.server_domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setTruststorePath(System.getProperty("pica.xmpp.truststore"));
        config.setTruststoreType("JKS");
        config.setTruststorePassword("changeit");
        XMPPConnection c = new XMPPConnection(config);
        // Only connects; each caller must log in itself, as a guest in signin or as the phone in
        // register.
        c.connect();
        return c;
    }

    /**
     * Sends the signin command before the number has an account of its own, by creating a random
     * guest account ("peer" plus 32 hex digits of a UUID), querying as that guest and then
     * deleting it again.
     */
    private static Map<String, String> signin(Map<String, String> items) throws Exception {
        XMPPConnection c = connect();
        String guest = "peer" + UUID.randomUUID().toString().replace("-", "");
        new AccountManager(c).createAccount(guest, "pw");
        c.login(guest, "pw", "peer");
        Map<String, String> answer = query(c, items);
        // deleteAccount removes the account that is currently logged in, which is the guest,
        // before the connection is closed.
        new AccountManager(c).deleteAccount();
        c.disconnect();
        return answer;
    }

    /** A query IQ to the server's component, answered as key/value items. */
    public static Map<String, String> query(XMPPConnection c, Map<String, String> items) throws Exception {
        // Keys are inserted as they are and values are XML-escaped, e.g. {cmd=settings} becomes
        // <query xmlns="urn:pica:query"><item k="cmd">settings</item></query>.
        StringBuilder xml = new StringBuilder("<query xmlns=\"urn:pica:query\">");
        for (Map.Entry<String, String> e : items.entrySet()) {
            xml.append("<item k=\"").append(e.getKey()).append("\">").append(StringUtils.escapeForXML(e.getValue())).append("</item>");
        }
        final String child = xml.append("</query>").toString();
        IQ iq = new IQ() {
            public String getChildElementXML() { return child; }
        };
        // A SET IQ addressed to the component at "pica." plus the server domain.
        iq.setType(IQ.Type.SET);
        iq.setTo("pica." + GlobalConstrants.server_domain);
        // The collector is registered before sending so the reply cannot arrive unseen; filtering
        // on the packet ID picks only this IQ's answer.
        PacketCollector collector = c.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        c.sendPacket(iq);
        Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // cancel detaches the collector from the connection after the single reply or the timeout.
        collector.cancel();
        Map<String, String> out = new LinkedHashMap<>();
        String text = answer.toXML();
        // Every split part after the first starts with a key up to its first quote, and its value
        // lies between the first '>' and "</item>". For example, `api_key">abc</item></query>`
        // gives api_key=abc. The leading part has no </item> and is skipped, and a repeated key
        // keeps its last value.
        for (String part : text.split("<item k=\"")) {
            if (part.contains("</item>")) {
                out.put(part.substring(0, part.indexOf('"')), StringUtils.unescapeNode(part.substring(part.indexOf('>') + 1, part.indexOf("</item>"))));
            }
        }
        return out;
    }

    /** Registers the number as the app does (code by SMS, DES-encrypted password), signs in, sets the nickname. */
    public static Peer register(String number, String nickname) throws Exception {
        // Uses the gender "Male" and an empty public ID.
        return register(number, nickname, "Male", "");
    }

    /** As register, with the profile's gender and public ID. */
    public static Peer register(String number, String nickname, String gender, String publicId) throws Exception {
        // For the number 88123456 this gives phone 97688123456, imei peer88123456 and password
        // p88123456.
        String phone = "976" + number, imei = "peer" + number, password = "p" + number;
        Map<String, String> q = new LinkedHashMap<>();
        // The first round is the join request, and its answer is ignored; the code check below
        // depends on this round having caused the SMS.
        q.put("cmd", "signin"); q.put("token", "joinRequest"); q.put("username", "newaccount"); q.put("password", "");
        q.put("tokenValue", phone); q.put("phone_format", "+976-" + number); q.put("imei", imei);
        signin(q);
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The DES key is the first 8 bytes of the imei; for an 8-digit number the 12-byte imei is
        // cut down, e.g. to "peer8812".
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(imei.getBytes("UTF-8"), 8), "DES"));
        // The same map is reused, so cmd stays "signin"; the lowercase imei key is swapped for the
        // uppercase IMEI added two lines down.
        q.put("token", "veriCode"); q.put("username", phone); q.remove("phone_format"); q.remove("imei");
        q.put("password", Base64.getEncoder().encodeToString(des.doFinal(password.getBytes("UTF-8"))));
        // The code is read back from the control port's record of the SMS sent to this phone.
        q.put("tokenValue", Stubs.smsCode(phone)); q.put("IMEI", imei);
        signin(q);
        // After the second round the phone's own account exists, and it logs in with the plain
        // password.
        XMPPConnection c = connect();
        c.login(phone, password, "peer");
        // The Peer is made before the settings query, so its message collector is already running
        // during the profile steps.
        Peer peer = new Peer(phone, c);
        Map<String, String> s = new LinkedHashMap<>();
        s.put("cmd", "settings");
        // The api_key in the settings answer authorizes the HTTP profile update that follows.
        String apiKey = query(c, s).get("api_key");
        post("http://api.server.example/API_PATH_TOKEN/updateprofile.php", "apikey", apiKey, "nickname", nickname,
                "region", "", "gender", gender, "public_id", publicId, "status", "", "hash", "", "facebookid", "", "userid", "", "autofriend", "1");
        return peer;
    }

    /**
     * kv alternates names and values and must have even length, or kv[i + 1] throws. Only the
     * values are URL-encoded, e.g. ("a","x y","b","1") gives a=x+y&b=1.
     */
    static void post(String url, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        // Writing a request body turns the HttpURLConnection request into a POST.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reading the response completes the exchange; HttpURLConnection throws on an error status
        // here, so a failed post fails register.
        c.getInputStream().readAllBytes();
    }

    public void presence(Presence.Type type, String to, String status) {
        Presence p = new Presence(type);
        p.setTo(to);
        p.setStatus(status);
        xmpp.sendPacket(p);
    }

    public void send(String to, String body) {
        Message m = new Message(to, Message.Type.chat);
        m.setBody(body);
        xmpp.sendPacket(m);
    }

    /** The next message body that arrives within the time, or null. */
    public String nextMessage(long millis) {
        // Waits up to millis; null means no message arrived in time. The cast always holds,
        // because the collector filters on Message.
        Message m = (Message) messages.nextResult(millis);
        return m == null ? null : m.getBody();
    }

    public void close() {
        xmpp.disconnect();
    }
}
