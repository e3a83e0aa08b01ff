// Stand-in for the maker's web API, not the real server: the profile API, item store, chips,
// Pica stars, photo and media uploads, static pages and the APK download, answered from the
// in-memory state in Store and the text files in stubs/data. Listens on 127.0.0.1 only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebApi {
    static final String API_ROOT = "/API_PATH_TOKEN/", WEB_ROOT = "/YOUR_SECRET_PATH/", APK_ROOT = "/app/";
    static final String WEB_URL = "http://test.messenger.example" + WEB_ROOT;
    // errstring values of failed flat answers
    static final int E_ACCOUNT = 1, E_UNKNOWN = 2, E_CHIPS = 3, E_TAKEN = 4, E_BILLING = 9;

    /** A sticker pack or a theme of the item store. */
    static class Item {
        String id, shortname, key, title, owner;
        int cost, count;
        Color colour;
        long start;
        String[] previews = {}, drawables = {};
        boolean theme;
        String tag() { return (theme ? "t" : "s") + id; }
    }

    static class StarInfo { String induce, description, phone, website; int covers; Color colour; }

    static Path data;
    static final List<Item> stickers = new ArrayList<>(), themes = new ArrayList<>();
    static final Map<String, StarInfo> starInfo = new LinkedHashMap<>();
    static final List<String[]> banners = new ArrayList<>(), notices = new ArrayList<>(), helps = new ArrayList<>();
    static final Map<String, Integer> downloadCount = new ConcurrentHashMap<>();   // by item tag
    static final Map<String, byte[][]> photos = new ConcurrentHashMap<>();   // "<phone>" / "group<id>" -> {avatar, cover}
    static final Map<String, String> groupHash = new ConcurrentHashMap<>();
    static final Map<String, byte[]> media = new ConcurrentHashMap<>();      // "<n>/<file name>" -> bytes
    static final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    static final Map<String, byte[]> drawn = new ConcurrentHashMap<>();      // generated images and zips
    static int mediaSeq;

    public static void start(HttpServer control) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(System.getProperty("stubs.data", "stubs/data"));
        load();
        int port = Integer.getInteger("stubs.web.port", 80);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        s.createContext("/", WebApi::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("[web] web API stand-in on 127.0.0.1:" + port);
    }

    // ---- values the chat side may hand out in the app settings (ImApp.checkFirstSetting)
    public static long lastStickerTime() { return stickers.stream().mapToLong(i -> i.start).max().orElse(0); }
    public static long lastThemeTime() { return themes.stream().mapToLong(i -> i.start).max().orElse(0); }
    public static long lastNoticeId() { return notices.stream().mapToLong(n -> Long.parseLong(n[0])).max().orElse(0); }
    public static long lastHelpId() { return helps.stream().mapToLong(n -> Long.parseLong(n[0])).max().orElse(0); }

    // ---------------------------------------------------------------- data
    static List<String[]> lines(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim().split("\\s*\\|\\s*"));
        return out;
    }

    static long date(String d) { return LocalDate.parse(d).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

    static void load() throws IOException {
        for (String[] f : lines("stickers.txt")) {
            Item i = item(f);
            i.count = Integer.parseInt(f[6]); i.colour = Color.decode(f[7]); i.start = date(f[8]);
            stickers.add(i);
        }
        for (String[] f : lines("themes.txt")) {
            Item i = item(f);
            i.theme = true; i.colour = Color.decode(f[6]); i.start = date(f[7]);
            i.previews = f[8].split(","); i.drawables = f[9].split(","); i.count = i.previews.length;
            themes.add(i);
        }
        for (String[] f : lines("stars.txt")) {
            Store.Star s = Store.stars.computeIfAbsent(f[0], k -> new Store.Star());
            s.userId = f[0]; s.name = f[1]; s.status = f[2]; s.greeting = f[9];
            StarInfo x = new StarInfo();
            x.induce = f[3]; x.description = f[4]; x.phone = f[5]; x.website = f[6];
            x.covers = Integer.parseInt(f[7]); x.colour = Color.decode(f[8]);
            starInfo.put(f[0], x);
        }
        banners.addAll(lines("banners.txt"));
        notices.addAll(lines("notices.txt"));
        helps.addAll(lines("help.txt"));
    }

    static Item item(String[] f) {
        Item i = new Item();
        i.id = f[0]; i.shortname = f[1]; i.key = f[2]; i.title = f[3]; i.owner = f[4]; i.cost = Integer.parseInt(f[5]);
        return i;
    }

    static Item find(List<Item> list, Map<String, String> f) {
        for (Item i : list)
            if (i.id.equals(f.get("id")) || i.shortname.equals(f.get("shortname")) || i.shortname.equals(f.get("cat"))
                    || i.key.equals(f.get("key"))) return i;
        return null;
    }

    // ---------------------------------------------------------------- HTTP plumbing
    static class Reply {
        int status = 200; String type; byte[] body;
        Reply(String type, byte[] body) { this.type = type; this.body = body; }
    }

    static Reply xml(String s) { return new Reply("text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply html(String s) { return new Reply("text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Reply png(byte[] b) { return b == null ? null : new Reply("image/png", b); }
    static Reply bin(byte[] b) { return new Reply("application/octet-stream", b); }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Flat answer: code Y, errstring 0, then the given key/value pairs as child elements. */
    static Reply ok(Object... kv) {
        StringBuilder b = new StringBuilder("<result><code>Y</code><errstring>0</errstring>");
        for (int i = 0; i < kv.length; i += 2)
            b.append('<').append(kv[i]).append('>').append(esc(kv[i + 1] == null ? "" : kv[i + 1])).append("</").append(kv[i]).append('>');
        return xml(b.append("</result>").toString());
    }

    static Reply fail(int err) { return xml("<result><code>N</code><errstring>" + err + "</errstring></result>"); }

    /** Record list: one <record> per row, empty values left out (the app reads only non-empty elements). */
    static Reply records(List<Object[]> rows) {
        StringBuilder b = new StringBuilder("<result><code>Y</code><errstring>0</errstring>");
        for (Object[] kv : rows) {
            b.append("<record>");
            for (int i = 0; i < kv.length; i += 2)
                if (kv[i + 1] != null && !String.valueOf(kv[i + 1]).isEmpty())
                    b.append('<').append(kv[i]).append('>').append(esc(kv[i + 1])).append("</").append(kv[i]).append('>');
            b.append("</record>");
        }
        return xml(b.append("</result>").toString());
    }

    static <T> List<T> page(List<T> l, Map<String, String> f) {
        int off = num(f.get("soffset"), 0), cnt = num(f.get("scount"), l.size());
        return l.subList(Math.min(off, l.size()), Math.min(l.size(), off + Math.max(cnt, 0)));
    }

    static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    static void send(HttpExchange x, Reply r) throws IOException {
        if (r == null) { r = new Reply("text/plain; charset=UTF-8", "not found\n".getBytes()); r.status = 404; }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
    }

    /** GET query strings arrive without URL-encoding, so only %XX is decoded there; form bodies are decoded fully. */
    static void params(String s, Map<String, String> f, boolean form) {
        if (s == null) return;
        for (String p : s.split("&")) {
            int e = p.indexOf('=');
            if (e < 0) continue;
            f.put(decode(p.substring(0, e), form), decode(p.substring(e + 1), form));
        }
    }

    static String decode(String s, boolean form) {
        try { return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (Exception e) { return s; }
    }

    static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\""), FILE = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** multipart/form-data: text parts go to f, file parts to files (their file name to f as "<name>.filename"). */
    static void multipart(byte[] b, String boundary, Map<String, String> f, Map<String, byte[]> files) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int p = indexOf(b, d, 0);
        while (p >= 0) {
            int s = p + d.length;
            if (s + 1 < b.length && b[s] == '-' && b[s + 1] == '-') break;
            s += 2;
            int n = indexOf(b, d, s), h = indexOf(b, "\r\n\r\n".getBytes(), s);
            if (n < 0 || h < 0 || h > n) break;
            String head = new String(b, s, h - s, StandardCharsets.UTF_8);
            byte[] body = Arrays.copyOfRange(b, h + 4, n - 2);
            Matcher nm = NAME.matcher(head), fm = FILE.matcher(head);
            if (nm.find()) {
                if (fm.find()) { files.put(nm.group(1), body); f.put(nm.group(1) + ".filename", fm.group(1)); }
                else f.put(nm.group(1), new String(body, StandardCharsets.UTF_8));
            }
            p = n;
        }
    }

    static int indexOf(byte[] b, byte[] d, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            Map<String, String> f = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            params(x.getRequestURI().getRawQuery(), f, false);
            if ("POST".equals(x.getRequestMethod())) {
                byte[] body = x.getRequestBody().readAllBytes();
                String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
                if (ct.startsWith("multipart/") && m.find()) multipart(body, m.group(1), f, files);
                else params(new String(body, StandardCharsets.UTF_8), f, true);
            }
            String path = x.getRequestURI().getPath();
            Reply r;
            if (path.startsWith(APK_ROOT)) r = apk(path.substring(path.lastIndexOf('/') + 1));
            else if (path.startsWith(API_ROOT)) r = endpoint(path.substring(API_ROOT.length()), f, files);
            else if (path.startsWith(WEB_ROOT)) r = endpoint(path.substring(WEB_ROOT.length()), f, files);
            else r = null;
            send(x, r);
        } catch (Exception e) {
            e.printStackTrace();
            Reply r = new Reply("text/plain", ("error: " + e + "\n").getBytes());
            r.status = 500;
            send(x, r);
        }
    }

    // ---------------------------------------------------------------- endpoints
    static Reply endpoint(String name, Map<String, String> f, Map<String, byte[]> files) throws Exception {
        Store.Account a = Store.byApiKey(f.get("apikey"));
        if (name.startsWith("media/")) return media.containsKey(name.substring(6)) ? bin(media.get(name.substring(6))) : null;
        if (name.endsWith(".htm")) {
            Path p = data.resolve("pages").resolve(Paths.get(name).getFileName().toString());
            return Files.exists(p) ? html(Files.readString(p)) : null;
        }
        switch (name) {
            // ---- profile API
            case "updateprofile.php": {
                if (a == null) return fail(E_ACCOUNT);
                String uid = f.get("userid");
                if (uid != null && !uid.isEmpty() && userIdTaken(uid, a)) return fail(E_TAKEN);
                if (f.containsKey("nickname")) a.nickname = f.get("nickname");
                if (f.containsKey("region")) a.region = f.get("region");
                if (f.containsKey("gender")) a.gender = f.get("gender");
                if (f.containsKey("public_id")) a.publicId = f.get("public_id");
                if (f.containsKey("status")) a.status = f.get("status");
                if (f.containsKey("hash")) a.hash = f.get("hash");
                if (f.containsKey("facebookid")) a.facebookId = f.get("facebookid");
                if (uid != null) a.userId = uid;
                if (f.containsKey("autofriend")) a.autofriend = f.get("autofriend");
                return ok();
            }
            case "getmyprofile.php":
                if (a == null) return fail(E_ACCOUNT);
                return ok("nickname", a.nickname, "gender", a.gender, "hash", a.hash, "region", a.region,
                        "public_id", a.publicId, "status", a.status, "facebookid", a.facebookId, "email", a.email,
                        "pwd", a.emailPassword, "userid", a.userId, "autofriend", a.autofriend);
            case "getprofile.php": {
                Store.Account u = f.get("username") == null ? null : Store.accounts.get(f.get("username"));
                if (u == null) return fail(E_UNKNOWN);
                return ok("nickname", u.nickname, "gender", u.gender, "hash", u.hash, "region", u.region,
                        "status", u.status, "facebookid", u.facebookId);
            }
            case "setuserid.php":
                if (a == null) return fail(E_ACCOUNT);
                if (userIdTaken(f.get("userid"), a)) return fail(E_TAKEN);
                a.userId = f.getOrDefault("userid", "");
                return ok();
            case "checkexistsuserid.php":   // Y: another account already has this user id
                if (a == null) return fail(E_ACCOUNT);
                return userIdTaken(f.get("userid"), a) ? ok() : fail(E_UNKNOWN);
            case "setautofriend.php":
                if (a == null) return fail(E_ACCOUNT);
                a.autofriend = f.getOrDefault("set", a.autofriend);
                return ok();
            case "uploadphoto.php":
                if (a == null) return fail(E_ACCOUNT);
                return savePhoto(a.phone, files);
            case "removephoto.php":
                if (a == null) return fail(E_ACCOUNT);
                photos.remove(a.phone);
                return ok();
            case "uploadgroupphoto.php":
                if (f.get("id") == null) return fail(E_UNKNOWN);
                return savePhoto("group" + f.get("id"), files);
            case "removegroupphoto.php":
                if (f.get("id") == null) return fail(E_UNKNOWN);
                photos.remove("group" + f.get("id"));
                groupHash.remove(f.get("id"));
                return ok();
            case "updategroupprofile.php":
                if (f.get("id") == null) return fail(E_UNKNOWN);
                groupHash.put(f.get("id"), f.getOrDefault("hash", ""));
                return ok();
            case "getphoto.php": {   // type "cover" gives the second uploaded image, any other type the avatar
                byte[][] p = photos.get(String.valueOf(f.get("username")));
                if (p == null) return null;
                byte[] b = "cover".equals(f.get("type")) && p[1] != null ? p[1] : p[0];
                return new Reply(b.length > 1 && (b[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", b);
            }

            // ---- item store: lists and counts
            case "getstickerlist.php": {
                List<Item> l = sorted(stickers, f);
                if ("1".equals(f.get("free"))) l.removeIf(i -> i.cost > 0);
                return records(rows(page(l, f)));
            }
            case "getstickerallcount.php":
                return ok("allcount", stickers.stream().filter(i -> !"1".equals(f.get("free")) || i.cost == 0).count());
            case "getthemelist.php":
                return records(rows(page(sorted(themes, f), f)));
            case "getthemeallcount.php":
                return ok("allcount", themes.size());
            case "getmystickerlist.php": {
                if (a == null) return fail(E_ACCOUNT);
                List<Item> l = new ArrayList<>();
                for (String t : new ArrayList<>(Store.owned(a.phone)))
                    for (Item i : stickers) if (i.tag().equals(t)) l.add(0, i);
                return records(rows(l));
            }
            case "getbannerlist.php": {
                List<Object[]> rows = new ArrayList<>();
                for (String[] b : banners) rows.add(new Object[]{"title", b[0], "image_url", b[1], "url", WEB_URL + b[2]});
                return records(rows);
            }
            case "adddownloadstickercount.php":
            case "adddownloadthemecount.php": {
                Item i = find(name.contains("sticker") ? stickers : themes, f);
                if (i == null) return fail(E_UNKNOWN);
                downloadCount.merge(i.tag(), 1, Integer::sum);
                return ok();
            }

            // ---- item store: purchases and chips
            case "getstickerbuyyn.php": {
                if (a == null) return fail(E_ACCOUNT);
                Item i = find(stickers, f);
                if (i == null) return fail(E_UNKNOWN);
                return ok("buyyn", Store.owned(a.phone).contains(i.tag()) ? "1" : "0");
            }
            case "buysticker.php":
            case "buytheme.php":
                return buy(a, find(name.equals("buysticker.php") ? stickers : themes, f));
            case "getmychips.php":
                if (a == null) return fail(E_ACCOUNT);
                return ok("chips", a.chips, "chargecount", chipRows(a, true).size(), "usecount", chipRows(a, false).size());
            case "getchipchargelist.php":
            case "getchipuselist.php": {
                if (a == null) return fail(E_ACCOUNT);
                List<Object[]> rows = new ArrayList<>();
                for (Store.ChipEntry c : page(chipRows(a, name.equals("getchipchargelist.php")), f))
                    rows.add(c.kind.equals("charge") ? new Object[]{"chips", c.chips, "cdate", c.time}
                            : new Object[]{"chips", c.chips, "kind", c.kind, "cdate", c.time});
                return records(rows);
            }
            case "picasms.php":              // billing: the stand-in never charges chips
            case "picachargebynumber.php":
                return fail(E_BILLING);

            // ---- item store: images and packages
            case "getmainsticker.php": {
                Item i = find(stickers, f);
                return i == null ? null : png(image(i.tag() + "/main", "png", 120, 120, i.colour, 2));
            }
            case "getsticker.php":
            case "getstickergif.php": {
                Item i = find(stickers, f);
                int n = num(f.get("no"), 0);
                if (i == null || n < 1 || n > i.count) return null;
                String fmt = name.equals("getsticker.php") ? "png" : "gif";
                return new Reply("image/" + fmt, image(i.tag() + "/" + n + "." + fmt, fmt, 160, 160, shade(i.colour, n), 1));
            }
            case "getstickerpackage.php":
            case "getthemepackage.php": {
                Item i = find(name.equals("getstickerpackage.php") ? stickers : themes, f);
                if (i == null) return null;
                if (i.cost > 0 && (a == null || !Store.owned(a.phone).contains(i.tag()))) {
                    Reply r = fail(E_CHIPS);
                    r.status = 403;
                    return r;
                }
                if (a != null) Store.owned(a.phone).add(i.tag());
                return bin(i.theme ? themePackage(i) : stickerPackage(i));
            }
            case "getthememainimage.php": {
                Item i = find(themes, f);
                return i == null ? null : png(image(i.tag() + "/main", "png", 240, 400, i.colour, 0));
            }
            case "getthemeimage.php": {
                Item i = find(themes, f);
                int n = i == null ? -1 : Arrays.asList(i.previews).indexOf(f.get("imagename"));
                return n < 0 ? null : png(image(i.tag() + "/" + i.previews[n], "png", 240, 400, shade(i.colour, n + 1), 0));
            }
            case "image.php":
                for (int n = 0; n < banners.size(); n++)
                    if (banners.get(n)[1].equals(f.get("filename")))
                        return png(image("banner/" + n, "png", 640, 240, Color.decode(banners.get(n)[3]), 0));
                return null;
            case "getgiftimage.php": {   // any gift file name: a square in a colour of its own
                String fn = String.valueOf(f.get("filename"));
                return png(image("gift/" + fn, "png", 160, 160, Color.getHSBColor((fn.hashCode() & 0xffff) / 65536f, 0.7f, 0.9f), 0));
            }

            // ---- Pica stars
            case "getpicastarlist.php":
            case "getmypicastarlist.php": {
                if (a == null) return fail(E_ACCOUNT);
                List<Object[]> rows = new ArrayList<>();
                int n = 0;
                for (Store.Star s : new ArrayList<>(Store.stars.values())) {
                    n++;
                    if (name.equals("getpicastarlist.php") || s.followers.contains(a.phone)) rows.add(star(s, n, a));
                }
                return records(rows);
            }
            case "getpicastarprofile.php": {
                int n = 0;
                for (Store.Star s : new ArrayList<>(Store.stars.values())) {
                    n++;
                    if (s.userId.equals(f.get("id")) || s.userId.equals(f.get("userid"))) return ok(star(s, n, a));
                }
                return fail(E_UNKNOWN);
            }
            case "followpicastar.php":
            case "unfollowpicastar.php": {
                if (a == null) return fail(E_ACCOUNT);
                Store.Star s = f.get("id") == null ? null : Store.stars.get(f.get("id"));
                if (s == null) return fail(E_UNKNOWN);
                if (name.startsWith("follow")) s.followers.add(a.phone); else s.followers.remove(a.phone);
                return ok("follow_count", s.followers.size());
            }
            case "getpicastarlogo.php": {
                StarInfo s = starInfo.get(starId(f));
                return s == null ? null : png(image("star/" + starId(f), "png", 160, 160, s.colour, 1));
            }
            case "getpicastarbackground.php": {
                StarInfo s = starInfo.get(starId(f));
                int n = num(f.get("no"), 1);
                return s == null || n < 1 || n > s.covers ? null
                        : png(image("star/" + starId(f) + "/" + n, "png", 640, 360, shade(s.colour, n), 0));
            }

            // ---- chat media
            case "uploadmedia.php": {
                if (a == null) return fail(E_ACCOUNT);
                if (!files.containsKey("uploadFile1")) return fail(E_UNKNOWN);
                int n;
                synchronized (WebApi.class) { n = ++mediaSeq; }
                String url = putMedia(n, f.get("uploadFile1.filename"), files.get("uploadFile1"));
                String thumb = files.containsKey("uploadFile2") ? putMedia(n, "thumb_" + f.get("uploadFile2.filename"), files.get("uploadFile2")) : "";
                return ok("url", url, "thumb", thumb);
            }

            // ---- pages and small things
            case "notice.php": {
                StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Notices</title></head><body>");
                for (int n = notices.size() - 1; n >= 0; n--) {
                    String[] e = notices.get(n);
                    if (f.get("id") == null || f.get("id").equals(e[0]))
                        b.append("<h3>").append(esc(e[2])).append("</h3><p><i>").append(e[1]).append("</i></p><p>").append(esc(e[3])).append("</p>");
                }
                return html(b.append("</body></html>").toString());
            }
            case "help.php": {
                StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Help</title></head><body>");
                for (String[] e : helps) b.append("<h3>").append(esc(e[1])).append("</h3><p>").append(esc(e[2])).append("</p>");
                return html(b.append("</body></html>").toString());
            }
            case "userfeedback.php": {
                Map<String, String> m = new HashMap<>(f);
                m.put("phone", a == null ? "" : a.phone);
                feedback.add(m);
                System.out.println("[web] feedback: " + m);
                return ok();
            }
            case "gettime.php":
                return ok("time", System.currentTimeMillis());
            default:
                return null;
        }
    }

    static boolean userIdTaken(String uid, Store.Account me) {
        if (uid == null || uid.isEmpty()) return false;
        for (Store.Account o : Store.accounts.values()) if (o != me && uid.equals(o.userId)) return true;
        return false;
    }

    static Reply savePhoto(String user, Map<String, byte[]> files) {
        byte[] p1 = files.get("uploadFile1");
        if (p1 == null || p1.length == 0) return fail(E_UNKNOWN);
        photos.put(user, new byte[][]{p1, files.get("uploadFile2")});
        return ok();
    }

    static String putMedia(int n, String file, byte[] b) {
        String name = n + "/" + String.valueOf(file).replaceAll("[^A-Za-z0-9._-]", "_");
        media.put(name, b);
        return WEB_URL + "media/" + name;
    }

    /** orderby 1: most downloads (as the apps count them) first; otherwise newest first. */
    static List<Item> sorted(List<Item> items, Map<String, String> f) {
        List<Item> l = new ArrayList<>(items);
        l.sort(Comparator.comparingLong((Item i) -> -i.start));
        if ("1".equals(f.get("orderby"))) l.sort(Comparator.comparingInt((Item i) -> -downloadCount.getOrDefault(i.tag(), 0)));
        return l;
    }

    static List<Object[]> rows(List<Item> items) {
        List<Object[]> rows = new ArrayList<>();
        for (Item i : items)
            rows.add(new Object[]{"id", i.id, "key", i.key, "shortname", i.shortname, "title", i.title, "cost", i.cost,
                    "scount", i.count, "ownername", i.owner, "start_date", i.start,
                    "theme_images", i.theme ? String.join(",", i.previews) : null});
        return rows;
    }

    /** Buying spends the item's cost in chips; only an account holding enough chips can buy. */
    static Reply buy(Store.Account a, Item i) {
        if (a == null) return fail(E_ACCOUNT);
        if (i == null) return fail(E_UNKNOWN);
        synchronized (a) {
            Set<String> own = Store.owned(a.phone);
            if (!own.contains(i.tag())) {
                if (a.chips < i.cost) return fail(E_CHIPS);
                a.chips -= i.cost;
                if (i.cost > 0) {
                    Store.ChipEntry c = new Store.ChipEntry();
                    c.phone = a.phone; c.kind = i.theme ? "1" : "0"; c.itemId = i.id; c.chips = i.cost;
                    Store.chipLog.add(c);
                }
                own.add(i.tag());
            }
            return ok("chips", a.chips);
        }
    }

    /** The account's charges or purchases, newest first. */
    static List<Store.ChipEntry> chipRows(Store.Account a, boolean charges) {
        List<Store.ChipEntry> l = new ArrayList<>();
        synchronized (Store.chipLog) {
            for (Store.ChipEntry c : Store.chipLog)
                if (c.phone.equals(a.phone) && c.kind.equals("charge") == charges) l.add(0, c);
        }
        return l;
    }

    static String starId(Map<String, String> f) { return f.containsKey("id") ? f.get("id") : f.get("userid"); }

    static Object[] star(Store.Star s, int n, Store.Account a) {
        StarInfo x = starInfo.getOrDefault(s.userId, new StarInfo());
        return new Object[]{"id", n, "userid", s.userId, "display_name", s.name, "status_message", s.status,
                "induce_message", x.induce, "description", x.description, "phone_number", x.phone,
                "image_count", x.covers, "follow_count", s.followers.size(), "home_url", x.website, "website", x.website,
                "isfriend", a != null && s.followers.contains(a.phone) ? "1" : "0"};
    }

    // ---------------------------------------------------------------- generated images and packages
    static Color shade(Color c, int n) {
        float[] h = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        return Color.getHSBColor(h[0] + n * 0.07f, h[1], h[2]);
    }

    /** One solid shape (0 rectangle, 1 circle, 2 triangle) of colour c; png on transparent, gif on white. */
    static byte[] image(String key, String fmt, int w, int h, Color c, int shape) {
        return drawn.computeIfAbsent(key + "." + fmt, k -> {
            BufferedImage im = new BufferedImage(w, h, fmt.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (!fmt.equals("png")) { g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); }
            g.setColor(c);
            int m = Math.min(w, h) / 10;
            if (shape == 0) g.fillRect(m, m, w - 2 * m, h - 2 * m);
            else if (shape == 1) g.fillOval(m, m, w - 2 * m, h - 2 * m);
            else g.fillPolygon(new int[]{w / 2, w - m, m}, new int[]{m, h - m, h - m}, 3);
            g.dispose();
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                ImageIO.write(im, fmt, o);
                return o.toByteArray();
            } catch (IOException e) { throw new UncheckedIOException(e); }
        });
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return o.toByteArray();
    }

    /** <shortname>/0.png (tab icon), main.png, 1..N.png, and 1..N.gif for "gif-" packs. */
    static byte[] stickerPackage(Item i) throws IOException {
        Map<String, byte[]> e = new LinkedHashMap<>();
        String d = i.shortname + "/";
        e.put(d + "0.png", image(i.tag() + "/tab", "png", 64, 64, shade(i.colour, -1), 0));
        e.put(d + "main.png", image(i.tag() + "/main", "png", 120, 120, i.colour, 2));
        for (int n = 1; n <= i.count; n++) {
            e.put(d + n + ".png", image(i.tag() + "/" + n + ".png", "png", 160, 160, shade(i.colour, n), 1));
            if (i.shortname.startsWith("gif-")) e.put(d + n + ".gif", image(i.tag() + "/" + n + ".gif", "gif", 160, 160, shade(i.colour, n), 1));
        }
        return zip(e);
    }

    /**
     * The theme package (saved by the app as Themes/<shortname>.apk): a resource-only Android package
     * com.norvaro.picatalk.theme.<shortname> holding res/drawable/<thm_name>.png per drawable, built once
     * by Debian's aapt against the framework resources (-Dstubs.framework); it is not signed.
     */
    static byte[] themePackage(Item i) throws IOException {
        byte[] apk = drawn.get("theme/" + i.shortname + ".apk");
        if (apk != null) return apk;
        Path dir = Files.createTempDirectory("theme-" + i.shortname);
        try {
            Path res = Files.createDirectories(dir.resolve("res/drawable"));
            for (int n = 0; n < i.drawables.length; n++)
                Files.write(res.resolve(i.drawables[n] + ".png"), image(i.tag() + "/" + i.drawables[n], "png", 96, 96, shade(i.colour, n + 1 + i.previews.length), 0));
            Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.norvaro.picatalk.theme." + i.shortname + "\" android:versionCode=\"1\" android:versionName=\"1.0\">"
                    + "<application android:label=\"" + esc(i.title).replace("\"", "&quot;") + "\" android:hasCode=\"false\"/></manifest>\n");
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(),
                    "-S", dir.resolve("res").toString(), "-I", System.getProperty("stubs.framework", "/usr/share/android-framework-res/framework-res.apk"),
                    "-F", dir.resolve("theme.apk").toString()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("aapt: " + out);
            apk = Files.readAllBytes(dir.resolve("theme.apk"));
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            try (var walk = Files.walk(dir)) { walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        }
        drawn.put("theme/" + i.shortname + ".apk", apk);
        return apk;
    }

    /** Any /app/<file>.apk: a small zip file, as an Android package is one. */
    static Reply apk(String file) throws IOException {
        if (!file.endsWith(".apk")) return null;
        byte[] b = drawn.get("apk/" + file);
        if (b == null) {
            b = zip(Map.of("stand-in.txt", ("Stand-in download " + file + " of the stand-in web API, not a real app.\n").getBytes()));
            drawn.put("apk/" + file, b);
        }
        return new Reply("application/vnd.android.package-archive", b);
    }
}
