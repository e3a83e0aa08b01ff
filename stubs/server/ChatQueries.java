// Stand-in for the maker's chat server (not the real one): answers Pica's query IQs (the
// class/cmd maps: registration, settings, find friends, Pica account, student event, promotion,
// Pica star) from the state in Store. ChatComponent carries them on the XMPP stream.
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

public class ChatQueries {
    static final String APK_URL = "http://download.messenger.example/app/pica.apk";
    static final int SMS_PER_DAY = 5, GROUP_MAX = 20, ANSWER_POINTS = 5, EXTRA_CHANCE_GIFT = 27, NO_UNITEL_GIFT = 26;
    static final double NEAR_KM = 20;
    static final long ONLINE_MS = 10 * 60_000, SHAKE_MS = 10_000;

    /** The daily quiz: question, four answers, number of the right one. */
    static final String[][] QUESTIONS = {
            {"Which planet is closest to the Sun?", "Venus", "Mercury", "Mars", "Earth", "2"},
            {"How many players does a football team have on the field?", "9", "10", "11", "12", "3"},
            {"What is the capital of Mongolia?", "Ulaanbaatar", "Erdenet", "Darkhan", "Kharkhorin", "1"},
            {"Which gas do plants take in?", "Oxygen", "Nitrogen", "Helium", "Carbon dioxide", "4"},
            {"How many sides does a hexagon have?", "5", "6", "7", "8", "2"},
            {"Who wrote \"Romeo and Juliet\"?", "Dickens", "Tolstoy", "Shakespeare", "Goethe", "3"},
            {"What is 12 x 12?", "144", "124", "132", "154", "1"},
            {"Which is the longest river in the world?", "Amazon", "Nile", "Yangtze", "Selenge", "2"},
    };

    static {
        for (int i = 1; i <= 20; i++) Store.students.put(String.format("УБ%08d", 99010100 + i), "");
        String[][] gifts = {   // id, giftid, category (1 = shown only), name, image, stock, minimum points
                {"1", "101", "1", "Laptop for the best group", "gift_laptop.png", "1", "500"},
                {"2", "102", "2", "Cinema tickets   for the whole group", "gift_cinema.png", "5", "50"},
                {"3", "103", "2", "Pizza party", "gift_pizza.png", "3", "30"},
                {"4", "104", "2", "1 GB data   for each member", "gift_data.png", "10", "10"},
                {"5", "105", "3", "Pica sticker pack", "gift_sticker.png", "20", "0"}};
        for (String[] g : gifts) {
            Store.Gift x = new Store.Gift();
            x.id = g[0]; x.giftId = g[1]; x.category = g[2]; x.name = g[3]; x.img = g[4];
            x.stock = Integer.parseInt(g[5]); x.minPoint = Integer.parseInt(g[6]);
            Store.groupGifts.put(x.giftId, x);
        }
    }

    static String round() { return LocalDate.now() + "#" + Store.questionBumps; }
    static String today() { return LocalDate.now().toString(); }

    /** Answers one query from the full JID `from`; null = unknown cmd. */
    static Map<String, String> answer(String from, Map<String, String> in) throws Exception {
        String cmd = in.getOrDefault("cmd", "");
        String phone = from == null ? "" : from.replaceAll("@.*", "");
        Store.Account me = Store.accounts.get(phone);
        if (me != null) me.lastSeen = System.currentTimeMillis();
        System.out.println("[query] " + phone + " " + in);
        switch (cmd) {
            case "signin": return signin(in);
            case "settings": return me == null ? err("no account") : settings(me);
            case "findfriends": return me == null ? err("no account") : findFriends(me, in);
            case "shake": if (me != null) me.shakeTime = System.currentTimeMillis(); return new LinkedHashMap<>();
            case "first_message": return me == null ? err("no account") : firstMessage(me, in.getOrDefault("id", ""));
            case "pica_password_forgot": case "pica_email_send": case "pica_email_confirm":
            case "pica_account_password": case "delete_account": case "restore_contact":
                return me == null ? err("no account") : picaAccount(me, cmd, in);
            case "valid": case "gift":
                return me == null ? err("no account") : promotion(me, cmd, in);
        }
        if (!EVENT_CMDS.contains(cmd)) return null;
        if (me == null) return err("no account");
        synchronized (Store.class) { return event(me, cmd, in); }
    }

    static Map<String, String> err(String text) { Map<String, String> m = new LinkedHashMap<>(); m.put("error", text); return m; }
    static Map<String, String> ok() { return err(""); }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // ---- registration: joinRequest / veriCode / newRegisterOK ----

    static Map<String, String> signin(Map<String, String> in) throws Exception {
        String token = in.getOrDefault("token", ""), value = in.getOrDefault("tokenValue", "");
        String imei = in.containsKey("IMEI") ? in.get("IMEI") : in.get("imei");
        if (token.equals("joinRequest")) {
            if (!value.matches("\\d{6,15}")) return map("result", "bad phone number");
            Store.Account a = Store.account(value);
            synchronized (a) {
                if (a.lockState >= 0) return map("result", "result_ok", "value", "-2", "extra", String.valueOf(a.lockState));
                if (imei != null) a.joinImei = imei;
                if (in.containsKey("phone_format")) a.phoneFormat = in.get("phone_format");
                if (!a.smsDay.equals(today())) { a.smsDay = today(); a.smsCount = 0; }
                if (a.smsCount >= SMS_PER_DAY) return map("result", "result_ok", "value", "-1", "extra", "0");   // OVERFLOWED
                a.verifyCode = ChatComponent.digits(6);
                a.smsCount++;
                Store.sendSms(a.phone, "Your Pica verification code is (" + a.verifyCode + ")");
                return map("result", "result_ok", "value", String.valueOf(a.smsCount));
            }
        }
        Store.Account a = Store.accounts.get(in.getOrDefault("username", ""));
        if (a == null) return map("result", "unknown number");
        String pw;
        synchronized (a) {
            if (token.equals("veriCode")) {
                if (a.verifyCode == null || !a.verifyCode.equals(value)) return map("result", "result_ok", "value", "notMatch");
                if (a.verified && a.imei != null && imei != null && !a.imei.equals(imei)) {
                    a.takeoverImei = imei;
                    return map("result", "result_ok", "value", "otherJoin");
                }
            } else if (token.equals("newRegisterOK")) {
                if (a.takeoverImei == null || !a.takeoverImei.equals(imei))
                    return map("result", "result_ok", "value", "otherJoinFailed");
            } else return map("result", "unknown token");
            try {
                pw = decrypt(in.getOrDefault("password", ""), a.joinImei != null ? a.joinImei : imei);
            } catch (Exception e) {
                return map("result", "password cannot be decrypted");
            }
        }
        String outcome = token.equals("newRegisterOK") ? "otherJoined" : a.verified ? "reJoin" : "newJoin";
        if (outcome.equals("otherJoined")) ChatComponent.push(a.phone, "action", "CHANGE_ACCOUNT");  // to the old device
        try {
            ChatComponent.setPassword(a.phone, a.password, pw);
        } catch (Exception e) {
            System.out.println("[signin] " + a.phone + ": " + e);
            return map("result", "account error");
        }
        synchronized (a) {
            a.password = pw;
            a.verified = true;
            a.imei = imei;
            a.verifyCode = null;
            a.takeoverImei = null;
            if (a.apiKey == null) a.apiKey = ChatComponent.digits(32);
        }
        return map("result", "result_ok", "value", outcome);
    }

    /** EncDecDes: DES/ECB/PKCS5Padding, key = first 8 UTF-8 bytes of the key string (zero-padded), Base64. */
    static String decrypt(String b64, String key) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        return new String(c.doFinal(Base64.getDecoder().decode(b64.replaceAll("\\s", ""))), StandardCharsets.UTF_8);
    }

    /** Decrypts a value the app encrypted with its key: the IMEI of the device holding the number. */
    static String decryptFor(Store.Account a, String b64) {
        for (String k : new String[]{a.imei, a.joinImei})
            if (k != null) try { return decrypt(b64, k); } catch (Exception ignored) { }
        return null;
    }

    // ---- settings after login ----

    static Map<String, String> settings(Store.Account a) {
        return map("api_key", a.apiKey == null ? "" : a.apiKey, "versionCode", Store.versionCode, "versionName", Store.versionName,
                "apkUrl", APK_URL, "appPolicy", Store.appPolicy,
                "last_notices_id", String.valueOf(WebApi.lastNoticeId()), "last_help_id", String.valueOf(WebApi.lastHelpId()),
                "last_sticker_time", String.valueOf(WebApi.lastStickerTime()), "last_theme_time", String.valueOf(WebApi.lastThemeTime()),
                "useEvent", "true", "usePromotion", "true", "eventAnswerTime", "30",
                "existQuestion", String.valueOf(!round().equals(a.answeredRound)));
    }

    // ---- find friends ----

    static Map<String, String> findFriends(Store.Account me, Map<String, String> in) {
        String type = in.getOrDefault("type", ""), param = in.getOrDefault("param", "").trim();
        Double lat = num(in.get("lat")), lon = num(in.get("lon"));
        long now = System.currentTimeMillis();
        if (lat != null && lon != null && (type.equals("Nearby") || type.equals("Shake"))) { me.lat = lat; me.lon = lon; }
        List<Store.Account> found = new ArrayList<>();
        for (Store.Account a : Store.accounts.values()) {
            if (a == me || !a.verified) continue;
            boolean take = switch (type) {
                case "Search" -> !param.isEmpty() && (param.equalsIgnoreCase(a.publicId) || a.phone.equals(param)
                        || (!a.nickname.isEmpty() && a.nickname.toLowerCase().contains(param.toLowerCase())));
                case "SearchByPhone" -> a.phone.equals(param);
                case "Nearby" -> me.lat != null && a.lat != null && km(me, a) <= NEAR_KM && switch (param) {
                    case "Male", "Female" -> param.equals(a.gender);
                    case "Online" -> now - a.lastSeen <= ONLINE_MS;
                    default -> true;
                };
                case "Shake" -> a.shakeTime > 0 && Math.abs(a.shakeTime - (me.shakeTime > 0 ? me.shakeTime : now)) <= SHAKE_MS
                        && now - a.shakeTime <= 2 * SHAKE_MS && (me.lat == null || a.lat == null || km(me, a) <= NEAR_KM);
                default -> false;
            };
            if (take) found.add(a);
        }
        found.sort(Comparator.comparingDouble(a -> me.lat == null || a.lat == null ? Double.MAX_VALUE : km(me, a)));
        String list = found.stream().limit(100).map(a -> String.join("^^^", a.phone + "@" + ChatComponent.DOMAIN, a.nickname,
                me.lat == null || a.lat == null ? "" : String.valueOf(Math.round(km(me, a) * 1000)),
                a.gender, a.status, a.region, a.facebookId)).collect(Collectors.joining(":::"));
        return map("contacts", list);
    }

    static Double num(String s) { try { return s == null || s.isEmpty() ? null : Double.valueOf(s); } catch (Exception e) { return null; } }

    static double km(Store.Account a, Store.Account b) {
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat), dp = p2 - p1, dl = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---- Pica star greeting ----

    static Map<String, String> firstMessage(Store.Account me, String id) {
        Store.Star star = Store.stars.get(id);
        if (star == null) synchronized (Store.stars) {
            for (Store.Star s : Store.stars.values()) if (id.equals(s.userId)) star = s;
        }
        if (star == null || star.password == null || !star.followers.contains(me.phone) || star.greeting.isEmpty()) return new LinkedHashMap<>();
        Store.Star s = star;
        ChatComponent.pool.submit(() -> {
            try { ChatComponent.sendChat(s.userId, s.password, me.phone + "@" + ChatComponent.DOMAIN, s.greeting); }
            catch (Exception e) { System.out.println("[star] " + s.userId + ": " + e); }
        });
        return new LinkedHashMap<>();
    }

    // ---- Pica account (convention P: no "error" key on success) ----

    static Map<String, String> picaAccount(Store.Account a, String cmd, Map<String, String> in) {
        String email = in.getOrDefault("email", "").trim();
        switch (cmd) {
            case "pica_password_forgot": {
                Store.Account owner = null;
                for (Store.Account x : Store.accounts.values()) if (!email.isEmpty() && email.equalsIgnoreCase(x.email)) owner = x;
                if (owner == null || owner.emailPassword.isEmpty()) return map("result", "not_account");
                Store.sendMail(email, "Your Pica account password is: " + owner.emailPassword);
                return map("result", "ok");
            }
            case "pica_email_send": {
                if (!email.contains("@")) return map("result", "bad_email");
                a.pendingEmail = email;
                a.emailCode = ChatComponent.digits(6);
                Store.sendMail(email, "Your Pica e-mail confirmation code is (" + a.emailCode + ")");
                return map("result", "ok");
            }
            case "pica_email_confirm": {
                String code = decryptFor(a, in.getOrDefault("password", ""));
                if (code == null || a.emailCode == null || !code.equals(a.emailCode) || !email.equalsIgnoreCase(a.pendingEmail))
                    return map("result", "notMatch");
                a.email = a.pendingEmail;
                a.pendingEmail = a.emailCode = null;
                return map("result", "ok");
            }
            case "pica_account_password": {
                String pw = decryptFor(a, in.getOrDefault("password", ""));
                if (pw == null || pw.length() < 6) return map("result", "invalid");
                a.emailPassword = pw;
                return map("result", "ok");
            }
            case "delete_account": {
                synchronized (Store.class) {
                    Store.Group g = Store.groupOf(a.phone);
                    if (g != null) leave(g, a.phone);
                    Store.invitations.remove(a.phone);
                    Store.students.replaceAll((k, v) -> v.equals(a.phone) ? "" : v);
                    synchronized (Store.stars) { for (Store.Star s : Store.stars.values()) s.followers.remove(a.phone); }
                    Store.accounts.remove(a.phone);
                }
                ChatComponent.pool.submit(() -> {   // after the answer has gone out
                    try { Thread.sleep(300); ChatComponent.deleteAccount(a.phone, a.password); }
                    catch (Exception e) { System.out.println("[delete] " + a.phone + ": " + e); }
                });
                return map("result", "ok");
            }
            default:   // restore_contact: the roster lives in prosody, nothing to restore here
                return map("result", "ok");
        }
    }

    // ---- promotion codes ----

    static Map<String, String> promotion(Store.Account a, String cmd, Map<String, String> in) {
        String code = in.getOrDefault("code", "").replaceAll("\\D", "");
        synchronized (Store.class) {
            Store.Promo p = Store.promos.get(code);
            long now = System.currentTimeMillis();
            if (cmd.equals("gift")) {
                int gift = (int) (num(in.get("giftid")) == null ? 0 : num(in.get("giftid")));
                if (p == null || p.usedBy != null || p.expires < now) return map("error", "invalid code", "result", "0");
                if (gift < 1 || gift > 32 || (code.length() == 8 && gift > 24)) return map("error", "gift not allowed", "result", "0");
                p.usedBy = a.phone;
                p.gift = String.valueOf(gift);
                a.gifts.add("promotion:" + gift);
                return map("error", "", "result", "1");
            }
            if (!a.promoDay.equals(today())) { a.promoDay = today(); a.promoWrong = 0; }
            if (a.promoWrong >= 3) return map("result", "7", "count", "0", "phonenum", a.phone);
            int result = !code.matches("\\d{8}|\\d{12}") ? 5 : p == null ? 2 : p.usedBy != null ? 4 : p.expires < now ? 3 : code.length() == 8 ? 6 : 1;
            if (result >= 2 && result <= 5) a.promoWrong++;
            return map("result", String.valueOf(result), "count", String.valueOf(3 - a.promoWrong),
                    "phonenum", a.phoneFormat != null ? a.phoneFormat : a.phone);
        }
    }

    // ---- student event (convention E: "error" present, "" = ok) ----

    static final Set<String> EVENT_CMDS = Set.of("s_event_groupinfo_by_member", "s_event_studentflag", "s_event_invitelist",
            "s_event_groupinfo", "s_event_creategroup", "s_event_changegroup", "s_event_deletegroup", "s_event_deletemembers",
            "s_event_changeadmin", "s_event_invite", "s_event_deletegroupinvite", "s_event_insertmembers", "getmemberinfo",
            "s_event_getnochatlist", "s_event_resetnochateventmember", "s_event_deletenochateventmember",
            "s_event_insertedmemberinvite", "existsquestion", "getquestionerror", "getquestion", "answer", "s_event_getchance",
            "getchance", "s_event_getnewchance", "s_event_groupgiftlist", "s_event_groupgift");

    static Map<String, String> event(Store.Account me, String cmd, Map<String, String> in) {
        Store.Group my = Store.groupOf(me.phone);
        String gid = in.getOrDefault("groupid", "");
        Store.Group g = Store.groups.get(gid);
        switch (cmd) {
            case "s_event_groupinfo_by_member": {
                Store.Account who = in.getOrDefault("phone", "").isEmpty() ? me : Store.accounts.get(in.get("phone"));
                Store.Group x = who == null ? null : Store.groupOf(who.phone);
                if (x == null) return map("error", "", "groupid", "", "groupname", "", "adminname", "", "nickname", "",
                        "profilehash", "", "membercount", "0", "groupScore", "0", "isAdmin", "No");
                return map("error", "", "groupid", x.id, "groupname", x.name, "adminname", x.admin, "nickname", nick(x.admin),
                        "profilehash", x.profileHash, "membercount", String.valueOf(x.members.size()),
                        "groupScore", String.valueOf(x.points), "isAdmin", x.admin.equals(who.phone) ? "Yes" : "No");
            }
            case "s_event_studentflag": {
                Store.Account who = in.getOrDefault("phone", "").isEmpty() ? me : Store.accounts.get(in.get("phone"));
                if (who == null) return err("unknown user");
                String rno = in.getOrDefault("residentno", "").trim().toUpperCase();
                if (!rno.isEmpty() && who == me && !me.student && me.studentTries < 3) {
                    if ("".equals(Store.students.get(rno))) {
                        Store.students.put(rno, me.phone);
                        me.student = true;
                        me.residentNo = rno;
                    } else me.studentTries++;
                }
                return map("error", "", "isstudent", who.student ? "Yes" : who.studentTries >= 3 ? "3_times" : "No");
            }
            case "s_event_invitelist": {
                Set<String> ids = Store.invitations.getOrDefault(me.phone, Set.of());
                return map("error", "", "groupinfo", Store.groups.values().stream().filter(x -> ids.contains(x.id))
                        .map(ChatQueries::groupInfoRow).collect(Collectors.joining(":::")));
            }
            case "s_event_groupinfo":
                synchronized (Store.groups) {
                    return map("error", "", "groupinfo", Store.groups.values().stream().map(ChatQueries::groupInfoRow).collect(Collectors.joining(":::")));
                }
            case "s_event_creategroup": {
                String name = in.getOrDefault("name", "").trim();
                if (!me.student) return err("You are not a confirmed student.");
                if (my != null) return err("You are already in a group.");
                if (name.isEmpty() || name.equals("none")) return err("Invalid group name.");
                Store.Group x = new Store.Group();
                x.id = String.valueOf(Store.nextGroupId++);
                x.name = name;
                x.admin = me.phone;
                x.members.add(me.phone);
                Store.groups.put(x.id, x);
                return map("error", "", "groupid", x.id);
            }
            case "s_event_changegroup": {
                if (my == null || !my.admin.equals(me.phone)) return err("Only the group admin can change the group.");
                String name = in.getOrDefault("name", "none").trim(), hash = in.getOrDefault("profileHash", "none");
                if (name.isEmpty()) return err("Invalid group name.");
                if (!name.equals("none")) my.name = name;
                if (!hash.equals("none")) my.profileHash = hash;
                pushGroup(my, me.phone, "action", "STUDENTEVENT_CHANGE");
                return ok();
            }
            case "s_event_deletegroup": {
                if (g == null || g != my) return err("You are not in this group.");
                if (!g.admin.equals(me.phone) && g.members.size() > 1) return err("Only the group admin can delete the group.");
                deleteGroup(g, me.phone);
                return ok();
            }
            case "s_event_deletemembers": {
                if (g == null || g != my) return err("You are not in this group.");
                String who = in.getOrDefault("members", "").trim();
                if (who.isEmpty() || who.equals(me.phone)) {
                    if (g.admin.equals(me.phone) && g.members.size() > 1) return err("The admin cannot leave; change the admin first.");
                    leave(g, me.phone);
                    return ok();
                }
                if (!g.admin.equals(me.phone)) return err("Only the group admin can remove members.");
                if (!g.members.contains(who)) return err("Not a member of this group.");
                leave(g, who);
                ChatComponent.push(who, "action", "STUDENTEVENT_DELETE");
                return ok();
            }
            case "s_event_changeadmin": {
                String who = in.getOrDefault("newadmin", "").trim();
                if (my == null || !my.admin.equals(me.phone)) return err("Only the group admin can change the admin.");
                if (who.equals(me.phone) || !my.members.contains(who)) return err("Not a member of this group.");
                my.admin = who;
                pushGroup(my, me.phone, "action", "STUDENTEVENT_CHANGE");
                return ok();
            }
            case "s_event_invite": {
                if (g == null || g != my) return err("You are not in this group.");
                for (String p : in.getOrDefault("members", "").split(",")) {
                    p = p.trim().replaceAll("@.*", "");
                    if (p.matches("\\d{8}")) p = "976" + p;
                    if (!p.matches("\\d{6,15}") || g.members.contains(p)) continue;
                    Store.invitations.computeIfAbsent(p, k -> Collections.synchronizedSet(new LinkedHashSet<>())).add(g.id);
                    Store.Account a = Store.accounts.get(p);
                    if (a != null && a.verified) ChatComponent.push(p, "action", "STUDENTEVENT_INVITE", "se_invite_groupid", g.id,
                            "se_invite_groupname", g.name, "se_invite_adminname", g.admin);
                }
                return ok();
            }
            case "s_event_deletegroupinvite":
                Store.invitations.getOrDefault(me.phone, new HashSet<>()).remove(gid);
                return ok();
            case "s_event_insertmembers": {
                if (g == null) return err("This group no longer exists.");
                if (!me.student) return err("You are not a confirmed student.");
                if (my != null) return err("You are already in a group.");
                if (!Store.invitations.getOrDefault(me.phone, Set.of()).contains(g.id)) return err("You are not invited to this group.");
                if (g.members.size() >= GROUP_MAX) return err("fulled");
                g.members.add(me.phone);
                g.noChat.add(me.phone);
                Store.invitations.get(me.phone).remove(g.id);
                pushGroup(g, me.phone, "action", "STUDENTEVENT_INSERT", "se_insert_username", me.phone);
                return ok();
            }
            case "getmemberinfo": {
                if (my == null) return map("error", "", "groupid", "", "memberinfo", "");
                return map("error", "", "groupid", my.id, "memberinfo", new ArrayList<>(my.members).stream().map(p -> {
                    Store.Account a = Store.accounts.get(p);
                    return p + "^^^" + nick(p) + "^^^" + (a == null ? 0 : a.mark);
                }).collect(Collectors.joining(":::")));
            }
            case "s_event_getnochatlist":
                if (g == null || g != my) return err("You are not in this group.");
                return map("error", "", "nochatlist", new ArrayList<>(g.noChat).stream().filter(p -> !p.equals(me.phone))
                        .collect(Collectors.joining(":::")));
            case "s_event_resetnochateventmember": {
                if (g == null || g != my) return err("You are not in this group.");
                String who = in.getOrDefault("username", "").replaceAll("@.*", "");
                if (who.isEmpty()) for (String p : g.members) { if (!p.equals(me.phone)) g.noChat.add(p); }
                else if (g.members.contains(who)) g.noChat.add(who);
                return ok();
            }
            case "s_event_deletenochateventmember":
                if (g == null || g != my) return err("You are not in this group.");
                g.noChat.remove(in.getOrDefault("username", "").replaceAll("@.*", ""));
                return ok();
            case "s_event_insertedmemberinvite":
                if (g == null || g != my) return err("You are not in this group.");
                for (String p : new ArrayList<>(g.noChat))
                    for (String m : new ArrayList<>(g.members))
                        if (!g.noChat.contains(m)) ChatComponent.push(m, "action", "STUDENTEVENT_INSERT", "se_insert_username", p);
                return ok();
            case "existsquestion":
                return map("error", "", "existsquestion", round().equals(me.answeredRound) ? "0" : "1");
            case "getquestionerror":
            case "getquestion": {
                String gift = my != null && my.giftId.isEmpty() && my.admin.equals(me.phone) ? "1" : "0";
                String gpoint = my == null ? "0" : String.valueOf(my.points);
                if (!me.student) return map("error", "Only confirmed students can answer questions.", "groupgift", gift);
                if (my == null) return map("error", "Join or create a group to answer questions.", "groupgift", gift);
                if (round().equals(me.answeredRound))
                    return map("error", "You have already answered today's question.", "groupgift", gift, "gpoint", gpoint);
                if (cmd.equals("getquestionerror"))
                    return map("error", "", "groupgift", gift, "gpoint", gpoint, "category1", "", "category2", "");
                boolean again = "has".equals(in.get("haschance")) && round().equals(me.questionRound);
                int idx = again ? (me.questionIdx + 1) % QUESTIONS.length
                        : Math.floorMod((round() + in.getOrDefault("category", "")).hashCode(), QUESTIONS.length);
                me.questionRound = round();
                me.questionIdx = idx;
                String[] q = QUESTIONS[idx];
                return map("error", "", "groupgift", gift, "gpoint", gpoint, "question", q[0], "a1", q[1], "a2", q[2],
                        "a3", q[3], "a4", q[4], "answer", q[5]);
            }
            case "answer": {
                if (my == null || !round().equals(me.questionRound) || round().equals(me.answeredRound))
                    return err("There is no open question.");
                me.answeredRound = round();
                if (!QUESTIONS[me.questionIdx][5].equals(in.getOrDefault("answer", "")))
                    return map("error", "", "gift", "", "gpoint", String.valueOf(my.points));
                my.points += ANSWER_POINTS;
                my.answers++;
                me.mark += ANSWER_POINTS;
                String gift = in.getOrDefault("giftid", "0");
                Map<String, String> r = map("error", "", "gift", "ok", "gpoint", String.valueOf(my.points));
                if (gift.equals(String.valueOf(NO_UNITEL_GIFT))) {
                    r.put("gift", "ok_no_unitel");
                    r.put("code", ChatComponent.digits(8));
                    me.gifts.add("quiz:" + gift + ":" + r.get("code"));
                } else if (!gift.equals("0")) {
                    me.gifts.add("quiz:" + gift);
                    if (gift.equals(String.valueOf(EXTRA_CHANCE_GIFT))) me.chances++;
                }
                return r;
            }
            case "s_event_getchance":
            case "getchance":
                if ("-1".equals(in.get("flag"))) {
                    if (me.chances <= 0) return map("error", "You have no chances left.", "count", "0");
                    me.chances--;
                }
                return map("error", "", "count", String.valueOf(me.chances));
            case "s_event_getnewchance":
                if (today().equals(me.newChanceDay))
                    return map("error", "already", "reason", "You have already received today's chance.");
                me.newChanceDay = today();
                me.chances++;
                return map("error", "", "count", String.valueOf(me.chances));
            case "s_event_groupgiftlist": {
                if (my == null) return err("Join or create a group to choose a gift.");
                int selectable = !my.giftId.isEmpty() || !my.admin.equals(me.phone) ? 3 : my.points > 0 ? 1 : 2;
                String list;
                synchronized (Store.groupGifts) {
                    list = Store.groupGifts.values().stream().map(x -> String.join("^^^", x.id, x.giftId, x.category, x.name,
                            x.img, String.valueOf(x.stock), String.valueOf(x.minPoint))).collect(Collectors.joining(":::"));
                }
                return map("error", "", "expireddate", String.valueOf(Store.eventEnd), "giftid", my.giftId,
                        "desc", my.giftId.isEmpty() ? "" : "OK", "allpoint", String.valueOf(my.points),
                        "selectable", String.valueOf(selectable), "giftlist", list);
            }
            case "s_event_groupgift": {
                Store.Gift x = Store.groupGifts.get(in.getOrDefault("giftid", ""));
                if (my == null || !my.admin.equals(me.phone)) return err("Only the group admin can choose the gift.");
                if (!my.giftId.isEmpty()) return err("Your group has already chosen its gift.");
                if (x == null || x.stock <= 0 || x.category.equals("1")) return err("This gift cannot be chosen.");
                if (my.points > 0 ? x.minPoint == 0 || x.minPoint > my.points : x.minPoint != 0) return err("Not enough points.");
                x.stock--;
                my.giftId = x.giftId;
                return ok();
            }
        }
        return null;
    }

    static String nick(String phone) {
        Store.Account a = Store.accounts.get(phone);
        return a == null ? "" : a.nickname;
    }

    static String groupInfoRow(Store.Group x) {
        return String.join("^^^", x.id, x.name, x.admin, nick(x.admin), String.valueOf(x.members.size()),
                String.valueOf(x.answers), String.valueOf(x.points));
    }

    /** Pushes to every member of g but `except`. */
    static void pushGroup(Store.Group g, String except, String... kv) {
        for (String p : new ArrayList<>(g.members)) if (!p.equals(except)) ChatComponent.push(p, kv);
    }

    /** phone leaves g; the last member leaving deletes it, a leaving admin hands over to the next member. */
    static void leave(Store.Group g, String phone) {
        g.members.remove(phone);
        g.noChat.remove(phone);
        if (g.members.isEmpty()) { deleteGroup(g, phone); return; }
        if (g.admin.equals(phone)) g.admin = g.members.iterator().next();
        pushGroup(g, phone, "action", "STUDENTEVENT_DELETE");
    }

    static void deleteGroup(Store.Group g, String by) {
        Store.groups.remove(g.id);
        for (Set<String> s : Store.invitations.values()) s.remove(g.id);
        pushGroup(g, by, "action", "STUDENTEVENT_DELETE");
        g.members.clear();
    }
}
