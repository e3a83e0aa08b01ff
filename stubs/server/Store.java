// Stand-in server state: the accounts, profiles, chips and event data that the stand-in chat
// component and web API share while they run (memory only). Not the maker's server.
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    /** One user of the stand-in servers: XMPP account <phone>@<domain> plus its web profile. */
    public static class Account {
        public String phone;            // JID local part: international digits, no "+"
        public String phoneFormat;      // "+976-88112233"
        public String imei;
        public String password;         // plain XMPP password the account has in prosody
        public String apiKey;           // "apikey" form field of the web API
        public String verifyCode;       // last code sent by SMS
        public boolean verified;
        public String nickname = "", status = "", gender = "", region = "", publicId = "",
                hash = "", facebookId = "", email = "", emailPassword = "", userId = "",
                autofriend = "1";
        public int chips;               // billing never charges: stays 0
        public final Map<String, String> extra = new ConcurrentHashMap<>();
        // chat component: registration, find-friends, event and promotion state of this account
        public String joinImei;          // IMEI sent with the last joinRequest (key of its encrypted password)
        public String takeoverImei;      // device that proved the code while another device holds the number
        public String smsDay = "";       // day of smsCount (yyyy-mm-dd)
        public int smsCount;             // codes sent that day
        public int lockState = -1;       // LockedUserState ordinal set by the operator, -1 = not locked
        public Double lat, lon;          // last position sent with Nearby/Shake
        public long lastSeen, shakeTime; // ms of the last query / of the last inform/shake
        public boolean student;          // resident number confirmed
        public String residentNo = "";
        public int studentTries;         // wrong resident numbers (3 = locked)
        public int mark;                 // event points earned by this member
        public int chances = 3;          // quiz chances
        public String newChanceDay = ""; // day of the last s_event_getnewchance
        public String questionRound = "", answeredRound = ""; public int questionIdx = -1;
        public final List<String> gifts = Collections.synchronizedList(new ArrayList<>()); // quiz/promotion gifts won
        public String promoDay = ""; public int promoWrong;   // wrong promotion codes that day
        public String pendingEmail, emailCode;                // e-mail waiting for its confirmation code
    }

    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();   // by phone

    public static synchronized Account account(String phone) {
        return accounts.computeIfAbsent(phone, p -> { Account a = new Account(); a.phone = p; return a; });
    }

    public static Account byApiKey(String key) {
        if (key == null) return null;
        for (Account a : accounts.values()) if (key.equals(a.apiKey)) return a;
        return null;
    }

    /** An official "Pica star" account (JID local part starts with "pls"). */
    public static class Star {
        public String userId, name = "", status = "", greeting = "";
        public String password;          // its XMPP password, set when the chat side creates it
        public final Set<String> followers = ConcurrentHashMap.newKeySet();   // phones
    }

    public static final Map<String, Star> stars = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Outgoing SMS texts, newest last, per phone: the SMS gateway stand-in's outbox. */
    public static final Map<String, List<String>> smsOutbox = new ConcurrentHashMap<>();

    public static void sendSms(String phone, String text) {
        smsOutbox.computeIfAbsent(phone, p -> Collections.synchronizedList(new ArrayList<>())).add(text);
        System.out.println("[sms] to " + phone + ": " + text);
    }

    // chat component: student event, promotion codes, e-mail outbox, offered app version.
    public static class Group {
        public String id, name, admin, profileHash = "", giftId = "";
        public int points, answers;
        public final Set<String> members = Collections.synchronizedSet(new LinkedHashSet<>());  // phones, admin first
        public final Set<String> noChat = Collections.synchronizedSet(new LinkedHashSet<>());   // not yet invited to the room
    }
    public static final Map<String, Group> groups = Collections.synchronizedMap(new LinkedHashMap<>());
    public static int nextGroupId = 1;
    public static final Map<String, Set<String>> invitations = new ConcurrentHashMap<>();    // phone -> group ids
    public static final Map<String, String> students = new ConcurrentHashMap<>();            // resident number -> phone ("" = free)

    public static Group groupOf(String phone) {
        synchronized (groups) { for (Group g : groups.values()) if (g.members.contains(phone)) return g; }
        return null;
    }

    /** Group gifts offered to the event: stock left per gift id. */
    public static class Gift { public String id, giftId, category, name, img; public int stock, minPoint; }
    public static final Map<String, Gift> groupGifts = Collections.synchronizedMap(new LinkedHashMap<>());  // by giftId
    public static long eventEnd = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    public static int questionBumps;    // daily questions published on the control port today

    public static class Promo { public String code, usedBy, gift; public long expires; }
    public static final Map<String, Promo> promos = new ConcurrentHashMap<>();

    public static volatile String versionCode = "1", versionName = "1.0", appPolicy = "update";

    /** Outgoing e-mails, newest last, per address: the mail gateway stand-in's outbox. */
    public static final Map<String, List<String>> mailOutbox = new ConcurrentHashMap<>();

    public static void sendMail(String to, String text) {
        mailOutbox.computeIfAbsent(to, p -> Collections.synchronizedList(new ArrayList<>())).add(text);
        System.out.println("[mail] to " + to + ": " + text);
    }

    // web API: chip movements and store items per account, kept by the web stand-in (WebApi).
    /** One chip movement: kind "charge" (a charge; billing answers unpaid, so none is made), "0" sticker pack bought, "1" theme bought. */
    public static class ChipEntry {
        public String phone, kind, itemId;
        public int chips;
        public long time = System.currentTimeMillis();
    }

    public static final List<ChipEntry> chipLog = Collections.synchronizedList(new ArrayList<>());

    /** Store items an account owns, by phone, oldest first: "s<id>" sticker pack, "t<id>" theme (bought, or free and downloaded). */
    public static final Map<String, Set<String>> owned = new ConcurrentHashMap<>();

    public static Set<String> owned(String phone) {
        return owned.computeIfAbsent(phone, p -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }
}
