// The local stand-in for the app's backend: accounts, tokens, lists, messages, media, live connections, credits.
package stubserver;

import com.google.gson.reflect.TypeToken;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Keeps the whole service state in memory: accounts with their profile fields and relation sets, a
 * token-to-account map for sessions, messages, live connections keyed by id, and uploaded files
 * keyed by their /files/ path. handle(Req) routes on the first path segment and the method. Routes
 * that need no session (files, login, sign-up, password reset, the web page, packages, media and
 * the legacy URLs) are tried first. Every other request must carry a token found in tokens, or it
 * fails with 401, and the sender's last-seen time is refreshed. Errors are thrown as Fail,
 * carrying an HTTP status and an {"error": ...} body. Message ids, connection ids and stored file
 * names all draw from the one seq counter. Accounts loaded by seed(Reader) start with an open
 * session whose token is the md5 of the password.
 */
final class Backend {
    /** An error answer: HTTP status plus {"error": ...}. */
    static final class Fail extends RuntimeException {
        final int code;
        final Map<String, Object> body;

        Fail(int code, String error) {
            super(error, null, false, false);
            this.code = code;
            body = obj("error", error);
        }

        Fail with(String k, Object v) {
            body.put(k, v);
            return this;
        }
    }

    /** A stored file, answered with its own content type. */
    static final class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static final class Acct {
        int id, gender, balance;
        String hash, push;
        long seen;
        final Map<String, String> f = new LinkedHashMap<>();
        final TreeMap<Integer, String[]> pics = new TreeMap<>(); // order -> {picture, thumb}
        final Set<Integer> hotlist = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(),
                unlocked = new LinkedHashSet<>(), requests = new LinkedHashSet<>(), viewed = new LinkedHashSet<>();
        final Deque<Map<String, Object>> notes = new ArrayDeque<>();

        String get(String k) {
            String v = f.get(k);
            return v == null ? "" : v;
        }
    }

    static final class Msg {
        int id, from, to;
        String type, data;
        long t;
        boolean unread = true;
        final Set<Integer> hidden = new HashSet<>();
    }

    static final class Conn {
        int id, caller, callee, state;
        String auth, type;
        long t;
    }

    // live connection states, as the app numbers them
    static final int NEW = 0, RECEIVED = 1, ACCEPTED = 2, REJECTED = 3, CANCELLED = 4, CONNECTED = 5,
            DISCONNECTED = 6, BUSY = 8, EXPIRED = 9, CONN_TIMEOUT = 60, COST = 1;
    static final Set<String> MSG_TYPES = Set.of("text", "location", "audio", "picture", "video", "ivr");
    static final String[] TEXT = {"profile_name", "status_message", "position", "what_i_do", "interests",
            "looking_for", "where_i_live", "city_name", "greeting", "video", "dob"};
    static final String[] NUM = {"height", "weight", "ethnicity", "body_hair", "relationship_status", "category",
            "open_to", "latitude", "longitude"};
    /** Fields only their owner sees. */
    static final Set<String> OWN = Set.of("email", "phone_number", "first_name", "last_name", "notifications",
            "timeout", "stealth", "metric", "heard", "opt_in", "location_update_time", "device_uid", "platform",
            "product", "login_type");
    /** The billing SKUs (billing.Product) with their credits and prices. */
    static final Object[][] PACKAGES = {{"credit_40_nl", 40, 3.99}, {"credit_180_nl", 180, 14.99},
            {"credit_320_nl", 320, 24.99}, {"credit_20_nl", 20, 1.99}, {"credit_90_nl", 90, 7.99},
            {"credit_160_nl", 160, 13.99}};

    final String base;
    final Map<Integer, Acct> accts = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<Integer, Conn> conns = new HashMap<>();
    final Map<String, Blob> files = new HashMap<>();
    final Set<String> purchases = new HashSet<>();
    final SecureRandom random = new SecureRandom();
    int nextAcct = 1, seq = 1;

    Backend(String base) {
        this.base = base;
    }

    // ---------------------------------------------------------------- seed

    void seed(Reader in) {
        List<Map<String, Object>> list = StubServer.GSON.fromJson(in, new TypeToken<List<Map<String, Object>>>() {}.getType());
        if (list == null) return;
        String silence = null;
        for (Map<String, Object> s : list) {
            Acct a = new Acct();
            a.id = nextAcct++;
            for (Map.Entry<String, Object> e : s.entrySet()) {
                String k = e.getKey(), v = str(e.getValue());
                switch (k) {
                    case "password": a.hash = md5(v); break;
                    case "gender": a.gender = Integer.parseInt(v); break;
                    case "balance": a.balance = Integer.parseInt(v); break;
                    case "age": a.f.put("dob", LocalDate.now().minusYears(Integer.parseInt(v)).toString()); break;
                    case "status": a.seen = "0".equals(v) ? Long.MAX_VALUE / 4 : "1".equals(v) ? now() - 600_000 : 0; break;
                    case "greeting":
                        if ("true".equals(v)) a.f.put("greeting", silence = silence != null ? silence : store("audio/wav", silence(), "greeting.wav"));
                        break;
                    default: a.f.put(k, v);
                }
            }
            accts.put(a.id, a);
            if (a.hash != null) tokens.put(a.hash, a.id); // a seeded account starts with an open session
        }
    }

    // ---------------------------------------------------------------- routing

    Object handle(Req r) {
        String top = r.seg(0), m = r.method;
        switch (top) { // what needs no session
            case "files": {
                Blob b = files.get("/files/" + r.seg(1));
                if (b == null) throw new Fail(404, "No such file");
                return b;
            }
            case "login":
                if (m.equals("POST") && r.seg.length > 1) return check(r);
                if (m.equals("POST")) return login(r);
                if (m.equals("DELETE")) {
                    if (r.token != null) tokens.remove(r.token.trim().toLowerCase());
                    return obj();
                }
                break;
            case "account":
                if (m.equals("POST")) return signUp(r);
                break;
            case "fp": return forgot(r);
            case "": // the web page behind the app's logo button (WebViewActivity)
                if (m.equals("GET")) return new Blob("text/html; charset=UTF-8", ("<html><head><title>Welcome</title></head>"
                        + "<body><h1>Welcome</h1><p>" + accts.size() + " members are here to chat.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                break;
            case "billing":
                if (m.equals("GET") && r.seg(1).equals("packages")) return packages(auth(r.token));
                break;
            case "media":
                if (m.equals("GET")) return picture(r.seg(1), r.seg(2), r.seg(3));
                break;
            case "api.php": // the media path of Utils.getPictureMediaURL: /api.php/gm/<viewer>/<pass>/picture/<accountID>/<order>
                if (m.equals("GET") && r.seg(1).equals("gm") && r.seg(4).equals("picture")) return picture(r.seg(5), r.seg(6), "");
                break;
            case "get_user_data": case "update_my_info": case "misc": case "auth": case "avm":
                return legacy(r);
        }
        Acct me = auth(r.token);
        if (me == null) throw new Fail(401, "Invalid Credentials");
        me.seen = Math.max(me.seen, now());
        switch (top + " " + m) {
            case "account GET":
                if (r.seg.length > 1) {
                    Acct a = acct(r.seg(1));
                    if (a != me) saw(me, a);
                    return view(a, me, at(r, me));
                }
                return view(me, me, at(r, me));
            case "account PUT":
                update(me, flat(r), false);
                return view(me, me, at(r, me));
            case "list GET": return list(r, me);
            case "list POST": return listAdd(r, me);
            case "list DELETE": return listRemove(r, me);
            case "message GET": return messages(r, me);
            case "message POST": {
                String type = r.s("type"), data = r.s("data");
                if (!MSG_TYPES.contains(type)) throw new Fail(400, "Unknown message type");
                if (data.isEmpty()) throw new Fail(400, "The message is empty");
                Msg msg = send(me, acct(r.s("to")), type, data);
                return obj("message_id", msg.id, "balance_credit", me.balance);
            }
            case "info GET": return info(me);
            case "touch PUT": return obj();
            case "push POST":
                if (r.s("token").isEmpty()) throw new Fail(400, "Missing token");
                me.push = r.s("token");
                return obj();
            case "media POST": return upload(r, me);
            case "media DELETE": return deleteMedia(r, me);
            case "live_conn POST": return live(r, me);
            case "billing POST":
                if (r.seg(1).equals("verify_android")) return verify(r, me);
        }
        throw new Fail(404, "Not found: " + m + " " + String.join("/", r.seg));
    }

    // ---------------------------------------------------------------- accounts and sessions

    Acct auth(String token) {
        Integer id = token == null ? null : tokens.get(token.trim().toLowerCase());
        return id == null ? null : accts.get(id);
    }

    Acct acct(String id) {
        Acct a = null;
        try {
            a = accts.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException ignored) {
        }
        if (a == null) throw new Fail(404, "No such user");
        return a;
    }

    Acct byEmail(String email) {
        for (Acct a : accts.values()) if (a.get("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    static boolean passwordOk(Acct a, String pw) {
        return !pw.isEmpty() && a.hash != null && (a.hash.equalsIgnoreCase(pw) || a.hash.equals(md5(pw)));
    }

    /** POST /login/0/0/json, action CHECK: e-mail + md5 password. */
    Object check(Req r) {
        Acct a = byEmail(r.s("email"));
        if (a == null) return obj("login_ok", 0, "error", "No account uses this e-mail");
        if (!passwordOk(a, r.s("password")))
            return obj("login_ok", 0, "error", "Wrong password", "account_id", String.valueOf(a.id));
        tokens.put(a.hash, a.id);
        a.seen = Math.max(a.seen, now());
        return obj("login_ok", 1, "account_id", String.valueOf(a.id));
    }

    /** POST /login: e-mail + password (plain or md5); the session token is md5(password). */
    Object login(Req r) {
        Acct a = byEmail(r.s("email"));
        if (a == null || !passwordOk(a, r.s("password"))) throw new Fail(401, "Wrong e-mail or password");
        tokens.put(a.hash, a.id);
        a.seen = Math.max(a.seen, now());
        Map<String, Object> m = view(a, a, loc(a));
        m.put("access_token", a.hash);
        return m;
    }

    /** POST /account: sign-up with a plain password; answers user_id and a fresh access_token. */
    Object signUp(Req r) {
        String email = r.s("email").trim(), pw = r.s("password");
        if (!email.contains("@")) throw new Fail(400, "Please enter a valid e-mail address");
        if (pw.isEmpty()) throw new Fail(400, "Please enter a password");
        if (r.s("profile_name").trim().isEmpty()) throw new Fail(400, "Please enter a profile name");
        if (byEmail(email) != null) throw new Fail(409, "This e-mail address is already registered");
        Acct a = new Acct();
        a.id = nextAcct++;
        a.hash = md5(pw);
        a.gender = r.num("gender", 1);
        a.seen = now();
        for (String k : r.params.keySet()) if (!k.equals("password") && !k.equals("gender")) a.f.put(k, r.s(k));
        a.f.put("email", email);
        accts.put(a.id, a);
        String token = hex(randomBytes());
        tokens.put(token, a.id);
        Map<String, Object> m = view(a, a, loc(a));
        m.put("access_token", token);
        return m;
    }

    Object forgot(Req r) {
        Acct a = byEmail(r.s("email"));
        if (a == null) throw new Fail(404, "No account uses this e-mail address");
        return obj("message", "The instructions to reset your password were sent to " + a.get("email"));
    }

    /** Applies profile fields (PUT /account, update_my_info); checks all before changing any. */
    void update(Acct a, Map<String, String> in, boolean hashed) {
        for (Map.Entry<String, String> e : in.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("password") && v.isEmpty()) throw new Fail(400, "The password is empty");
            if (k.equals("email")) {
                if (!v.contains("@")) throw new Fail(400, "Please enter a valid e-mail address");
                Acct o = byEmail(v);
                if (o != null && o != a) throw new Fail(409, "This e-mail address is already registered");
            }
            try {
                if (k.equals("latitude") || k.equals("longitude")) Double.parseDouble(v);
                if (k.equals("gender")) Integer.parseInt(v.trim());
            } catch (NumberFormatException x) {
                throw new Fail(400, "Invalid " + k + ": " + v);
            }
        }
        for (Map.Entry<String, String> e : in.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("password")) a.hash = hashed ? v.toLowerCase() : md5(v);
            else if (k.equals("gender")) a.gender = Integer.parseInt(v.trim());
            else a.f.put(k, k.equals("email") ? v.trim() : v);
        }
    }

    /** The legacy URLs /<endpoint>/<accountID>/<pass>/json (and /avm/POST/<pass>/json, and /<endpoint>/json with the
     *  X-Access-Token header); replies carry response_code. */
    Object legacy(Req r) {
        String top = r.seg(0);
        Acct me = auth(r.seg.length > 2 ? r.seg(2) : r.token);
        if (me == null || !(top.equals("avm") || r.seg.length <= 2 || r.seg(1).equals(String.valueOf(me.id))))
            throw new Fail(401, "Invalid Credentials").with("response_code", 401);
        me.seen = Math.max(me.seen, now());
        Map<String, Object> ok = obj("response_code", 200);
        switch (top) {
            case "get_user_data":
                if (!r.s("data").isEmpty()) update(me, decode(r.s("data")), false);
                Acct a = r.s("account_id").isEmpty() ? me : acct(r.s("account_id"));
                ok.put("list", List.of(view(a, me, loc(me))));
                return ok;
            case "update_my_info":
                update(me, decode(r.s("data")), true);
                return ok;
            case "avm":
                Acct seen = acct(r.s("viewedAcct"));
                if (seen != me) saw(me, seen);
                return ok;
            case "misc": {
                Acct x = acct(r.s("account_id"));
                if (r.s("action").equals("HOT")) hot(me, x);
                else if (r.s("action").equals("UNHOT")) me.hotlist.remove(x.id);
                else return obj("response_code", 400, "error", "Unknown action");
                return ok;
            }
            default: { // auth: private photos
                Acct x = acct(r.s("account_id"));
                String name = me.get("profile_name");
                switch (r.s("action")) {
                    case "unlock":
                        me.requests.remove(x.id);
                        if (x != me && me.unlocked.add(x.id))
                            x.notes.add(note(name + " has unlocked their private photos for you", "unlocked", me));
                        return ok;
                    case "lock":
                        me.unlocked.remove(x.id);
                        return ok;
                    case "unlock_me":
                        if (x != me && !x.unlocked.contains(me.id) && x.requests.add(me.id))
                            x.notes.add(note(name + " has asked you to unlock your private photos", "unlock-me", me));
                        return ok;
                    case "ignore_request":
                        me.requests.remove(x.id);
                        return ok;
                    default:
                        return obj("response_code", 400, "error", "Unknown action");
                }
            }
        }
    }

    Map<String, String> decode(String base64) {
        String json = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        Map<String, Object> in = StubServer.GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        Map<String, String> out = new LinkedHashMap<>();
        if (in != null) in.forEach((k, v) -> out.put(k, str(v)));
        return out;
    }

    static Map<String, String> flat(Req r) {
        Map<String, String> m = new LinkedHashMap<>();
        r.params.forEach((k, v) -> m.put(k, v.get(0)));
        return m;
    }

    void saw(Acct me, Acct other) { // records "I viewed"
        me.viewed.remove(other.id);
        me.viewed.add(other.id);
    }

    void hot(Acct me, Acct x) {
        if (x != me && me.hotlist.add(x.id))
            x.notes.add(note(me.get("profile_name") + " has added you to their hotlist", "hotlisted", me));
    }

    Map<String, Object> note(String msg, String host, Acct from) {
        return obj("msg", msg, "msgurl", "chatapp://" + host + "?account_id=" + from.id + "&profile_name="
                + URLEncoder.encode(from.get("profile_name"), StandardCharsets.UTF_8), "error", "");
    }

    // ---------------------------------------------------------------- account as the app reads it

    String presence(Acct a) {
        long idle = now() - a.seen;
        return idle < 120_000 ? "0" : idle < 1_800_000 ? "1" : "2";
    }

    static String age(Acct a) {
        try {
            return String.valueOf(Period.between(LocalDate.parse(a.get("dob")), LocalDate.now()).getYears());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static double[] loc(Acct a) {
        return new double[]{dbl(a.get("latitude")), dbl(a.get("longitude"))};
    }

    /** Where the asker stands: a chosen city (fake_location) or the account's own coordinates. */
    static double[] at(Req r, Acct me) {
        if (r.s("fake_location").equals("1") && !r.s("fake_latitude").isEmpty() && !r.s("fake_longitude").isEmpty())
            return new double[]{Double.parseDouble(r.s("fake_latitude")), Double.parseDouble(r.s("fake_longitude"))};
        return loc(me);
    }

    static double km(double[] p, Acct a) {
        double[] q = loc(a);
        double dLat = Math.toRadians(q[0] - p[0]), dLon = Math.toRadians(q[1] - p[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    int unread(int from, int to) {
        int n = 0;
        for (Msg m : msgs) if (m.from == from && m.to == to && m.unread && !m.hidden.contains(to)) n++;
        return n;
    }

    /** One account in the keys of NetResponse.Account, AccountParcelable and Response, as seen by viewer v. */
    Map<String, Object> view(Acct a, Acct v, double[] at) {
        boolean self = a == v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : TEXT) m.put(k, "");
        for (String k : NUM) m.put(k, "0");
        a.f.forEach((k, x) -> {
            if (self || !OWN.contains(k)) m.put(k, x);
        });
        String id = String.valueOf(a.id);
        m.put("user_id", id);
        m.put("id", id);
        m.put("type", "app");
        m.put("gender", a.gender);
        m.put("name", m.get("profile_name"));
        m.put("categories", m.get("category"));
        m.put("profile_vid", m.get("video"));
        m.put("status", presence(a));
        String age = age(a);
        if (age != null) m.put("age", age);
        String greet = ((String) m.get("greeting")).isEmpty() ? "0" : "1";
        m.put("has_ivr_greet", greet);
        m.put("has_voice_greeting", greet);
        m.put("pictures", a.pics.keySet().stream().map(String::valueOf).collect(Collectors.joining(",")));
        List<Object> pics = new ArrayList<>();
        // private pictures (order above 5) too: the app shows them only when unlocked_me says so
        a.pics.forEach((o, u) -> pics.add(obj("order", o, "picture", u[0], "thumb", u[1])));
        m.put("profile_pics", pics);
        m.put("profile_pic", a.pics.containsKey(1) ? "1" : "0");
        m.put("live_conn", "1");
        m.put("hotlist", flag(v.hotlist.contains(a.id)));
        m.put("hotlist_me", flag(a.hotlist.contains(v.id)));
        m.put("blocked", flag(v.blocked.contains(a.id)));
        m.put("unlocked", flag(v.unlocked.contains(a.id)));
        m.put("unlocked_me", flag(a.unlocked.contains(v.id)));
        m.put("new_msg_count", String.valueOf(unread(a.id, v.id)));
        m.put("distance", String.format(Locale.US, "%.1f", self ? 0 : km(at, a)));
        if (self) m.put("balance", a.balance);
        return m;
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    // ---------------------------------------------------------------- lists

    Object list(Req r, Acct me) {
        String type = r.seg(1);
        int start = r.seg.length > 2 ? Integer.parseInt(r.seg(2)) : 0, count = r.seg.length > 3 ? Integer.parseInt(r.seg(3)) : 20;
        List<Map<String, Object>> rows = new ArrayList<>();
        double[] at = at(r, me);
        if (type.equals("inbox")) {
            Map<Integer, Msg> last = new HashMap<>();
            for (Msg m : msgs) {
                int other = m.from == me.id ? m.to : m.from;
                if ((m.from == me.id || m.to == me.id) && !m.hidden.contains(me.id) && !me.blocked.contains(other))
                    last.put(other, m);
            }
            last.entrySet().stream().sorted((x, y) -> y.getValue().id - x.getValue().id).forEach(e -> {
                Msg m = e.getValue();
                Map<String, Object> row = view(accts.get(e.getKey()), me, at);
                row.put("last_message", m.data);
                row.put("last_message_type", m.type);
                row.put("last_message_timestamp", String.valueOf(m.t / 1000));
                row.put("last_message_secs_ago", String.valueOf((now() - m.t) / 1000));
                rows.add(row);
            });
        } else {
            List<Acct> pick = new ArrayList<>();
            for (Acct a : accts.values()) {
                boolean in;
                switch (type) {
                    case "users": case "app": case "SEARCH":
                        in = a != me && !me.blocked.contains(a.id) && !a.blocked.contains(me.id) && matches(a, r);
                        break;
                    case "hotlist": in = me.hotlist.contains(a.id); break;
                    case "HOTLISTME": in = a.hotlist.contains(me.id); break;
                    case "VIEWEDME": in = a.viewed.contains(me.id); break;
                    case "UNLOCKED": in = a.unlocked.contains(me.id); break;
                    case "MYUNLOCKS": in = me.unlocked.contains(a.id); break;
                    case "UNLOCK_REQUESTS": in = me.requests.contains(a.id); break;
                    case "blocked": in = me.blocked.contains(a.id); break;
                    case "IVIEWED": in = false; break; // kept in viewing order below
                    case "ivr": in = false; break; // no phone users here
                    default: throw new Fail(404, "Unknown list " + type);
                }
                if (in) pick.add(a);
            }
            if (type.equals("IVIEWED")) {
                List<Integer> ids = new ArrayList<>(me.viewed);
                Collections.reverse(ids);
                for (int id : ids) pick.add(accts.get(id));
            }
            if (type.equals("users") || type.equals("app") || type.equals("SEARCH")) {
                boolean byDistance = r.s("sort_by").equals("DISTANCE");
                pick.sort(Comparator.comparing((Acct a) -> byDistance ? "" : presence(a))
                        .thenComparingDouble(a -> km(at, a)).thenComparingInt(a -> a.id));
            }
            for (Acct a : pick) rows.add(view(a, me, at));
        }
        return rows.subList(Math.min(start, rows.size()), Math.min(start + Math.max(count, 0), rows.size()));
    }

    /** The listing filters (FilterListFragment) and the name search. */
    static boolean matches(Acct a, Req r) {
        String q = r.s("search_string").trim();
        if (!q.isEmpty() && !a.get("profile_name").toLowerCase().contains(q.toLowerCase())) return false;
        String age = age(a);
        if (!inRange(age == null ? -1 : Integer.parseInt(age), r, "age", false)) return false;
        if (!inRange(dbl(a.get("height")), r, "height", false)) return false;
        if (!inRange(dbl(a.get("weight")), r, "weight", true)) return false;
        String pos = r.s("position");
        if (!pos.isEmpty() && Arrays.stream(pos.split("\\|")).noneMatch(p -> !p.isEmpty()
                && a.get("position").toLowerCase().contains(p.trim().toLowerCase()))) return false;
        for (String k : new String[]{"category", "open_to"}) { // bit masks on both sides
            int mask = r.num(k, 0), v = (int) dbl(a.get(k));
            if (mask > 0 && (v & mask) == 0) return false;
        }
        for (String k : new String[]{"ethnicity", "body_hair", "relationship_status"}) { // account: index from 1
            int mask = r.num(k, 0), v = (int) dbl(a.get(k));
            if (mask > 0 && (v <= 0 || v > 31 || (mask & (1 << (v - 1))) == 0)) return false;
        }
        return true;
    }

    /** Weight bounds arrive in grams (Utils.convertKGtoG); a bound above 1000 is read as grams. */
    static boolean inRange(double v, Req r, String k, boolean grams) {
        double lo = r.s(k + "_from").isEmpty() ? Double.NEGATIVE_INFINITY : Double.parseDouble(r.s(k + "_from"));
        double hi = r.s(k + "_to").isEmpty() ? Double.POSITIVE_INFINITY : Double.parseDouble(r.s(k + "_to"));
        if (grams && lo > 1000) lo /= 1000;
        if (grams && hi > 1000 && hi != Double.POSITIVE_INFINITY) hi /= 1000;
        return v >= lo && v <= hi;
    }

    Object listAdd(Req r, Acct me) {
        Acct x = acct(r.s("user_id"));
        if (x == me) throw new Fail(400, "That is your own account");
        switch (r.seg(1)) {
            case "hotlist": hot(me, x); break;
            case "blocked":
                me.blocked.add(x.id);
                me.hotlist.remove(x.id);
                break;
            default: throw new Fail(404, "Unknown list " + r.seg(1));
        }
        return obj();
    }

    Object listRemove(Req r, Acct me) {
        int id = acct(r.s("user_id")).id;
        switch (r.seg(1)) {
            case "inbox": // the conversation leaves my inbox and history
                for (Msg m : msgs)
                    if ((m.from == me.id && m.to == id) || (m.from == id && m.to == me.id)) {
                        m.hidden.add(me.id);
                        if (m.to == me.id) m.unread = false;
                    }
                break;
            case "hotlist": me.hotlist.remove(id); break;
            case "blocked": me.blocked.remove(id); break;
            case "UNLOCK_REQUESTS": me.requests.remove(id); break;
            case "MYUNLOCKS": me.unlocked.remove(id); break;
            default: throw new Fail(404, "Unknown list " + r.seg(1));
        }
        return obj();
    }

    // ---------------------------------------------------------------- messages, info

    /** A paid action for male users: one credit each. */
    Msg send(Acct me, Acct to, String type, String data) {
        allowed(me, to);
        if (me.gender == 1) me.balance -= COST;
        Msg m = new Msg();
        m.id = seq++;
        m.from = me.id;
        m.to = to.id;
        m.type = type;
        m.data = data;
        m.t = now();
        msgs.add(m);
        return m;
    }

    static void allowed(Acct me, Acct to) {
        if (to == me) throw new Fail(400, "You can't message yourself");
        if (to.blocked.contains(me.id) || me.blocked.contains(to.id)) throw new Fail(403, "This user can't receive your messages");
        if (me.gender == 1 && me.balance < COST) throw new Fail(402, "You have no credits left").with("balance_credit", me.balance);
    }

    /** GET /message/<n>/<partner>: n > 0 the last n of the conversation, 0 the unread received ones; both mark read. */
    Object messages(Req r, Acct me) {
        int n = Integer.parseInt(r.seg(1));
        int other = acct(r.seg(2)).id;
        List<Msg> conv = new ArrayList<>();
        for (Msg m : msgs)
            if (((m.from == me.id && m.to == other) || (m.from == other && m.to == me.id)) && !m.hidden.contains(me.id))
                conv.add(m);
        List<Msg> pick = n > 0 ? conv.subList(Math.max(0, conv.size() - n), conv.size())
                : conv.stream().filter(m -> m.to == me.id && m.unread).collect(Collectors.toList());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Object> out = new ArrayList<>();
        for (Msg m : pick)
            out.add(obj("id", m.id, "from", m.from, "to", m.to, "type", m.type, "data", m.data, "unread", m.unread ? 1 : 0,
                    "time_inserted", fmt.format(new Date(m.t)), "secs_ago", (int) ((now() - m.t) / 1000),
                    "direction", m.from == me.id ? "sent" : "received"));
        for (Msg m : conv) if (m.to == me.id) m.unread = false;
        return out;
    }

    Object info(Acct me) {
        int newMsgs = 0, online = 0, hotMe = 0, viewedMe = 0, unlockedMe = 0;
        for (Msg m : msgs)
            if (m.to == me.id && m.unread && !m.hidden.contains(me.id) && !me.blocked.contains(m.from)) newMsgs++;
        for (Acct a : accts.values()) {
            if (a == me) continue;
            if (presence(a).equals("0")) online++;
            if (a.hotlist.contains(me.id)) hotMe++;
            if (a.viewed.contains(me.id)) viewedMe++;
            if (a.unlocked.contains(me.id)) unlockedMe++;
        }
        List<Object> data = new ArrayList<>();
        for (Conn c : conns.values()) {
            expire(c);
            if (c.callee == me.id && c.state == NEW) {
                Map<String, Object> a = view(accts.get(c.caller), me, loc(me));
                a.put("conn_id", String.valueOf(c.id));
                a.put("conn_auth", c.auth);
                data.add(a);
            }
        }
        Map<String, Object> note = me.notes.poll();
        return obj("new_msg_count", newMsgs, "app_count", online, "phone_count", 0, "hotlisted_me", hotMe,
                "viewed_me", viewedMe, "unlocked_me", unlockedMe, "unlock_requests", me.requests.size(),
                "data", data, "message", note == null ? List.of() : List.of(note));
    }

    // ---------------------------------------------------------------- media

    String store(String type, byte[] data, String filename) {
        String ext = filename != null && filename.lastIndexOf('.') > 0 ? filename.substring(filename.lastIndexOf('.')) : "";
        String path = "/files/" + (seq++) + ext.replaceAll("[^A-Za-z0-9.]", "");
        files.put(path, new Blob(type == null || type.isEmpty() ? "application/octet-stream" : type, data));
        return base + path;
    }

    /** A JPEG at most 160 px wide or high; the picture itself when it can't be read as an image. */
    String thumb(Req.Part p, String url) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(p.data));
            if (img == null) return url;
            double s = Math.min(1, 160.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) (img.getWidth() * s)), h = Math.max(1, (int) (img.getHeight() * s));
            BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(t, "jpg", out);
            return store("image/jpeg", out.toByteArray(), "thumb.jpg");
        } catch (Exception e) {
            return url;
        }
    }

    Object upload(Req r, Acct me) {
        if (r.files.isEmpty()) throw new Fail(400, "No file was sent");
        Map<String, Object> out = new LinkedHashMap<>();
        List<String> orders = r.all("order");
        int pictureIndex = 0;
        for (Req.Part p : r.files) {
            switch (p.name) {
                case "voice_greeting": {
                    String url = store(p.type, p.data, p.filename);
                    me.f.put("greeting", url);
                    out.put("greeting", url);
                    out.put("voice_greeting", url);
                    break;
                }
                case "profile_video": {
                    String url = store(p.type, p.data, p.filename);
                    me.f.put("video", url);
                    out.put("video", url);
                    out.put("url", url);
                    break;
                }
                case "profile_picture": {
                    int order = pictureIndex < orders.size() ? Integer.parseInt(orders.get(pictureIndex).trim()) : 1;
                    pictureIndex++;
                    String url = store(p.type, p.data, p.filename), thumb = thumb(p, url);
                    me.pics.put(order, new String[]{url, thumb});
                    out.put("picture", url);
                    out.put("thumb", thumb);
                    break;
                }
                case "picture_message": case "audio_message": case "ivr_audio_message": case "video_message": {
                    if (r.s("to").isEmpty()) throw new Fail(400, "No recipient was given");
                    Acct to = acct(r.s("to"));
                    String type = p.name.startsWith("picture") ? "picture" : p.name.startsWith("video") ? "video" : "audio";
                    allowed(me, to); // before anything is stored
                    String url = store(p.type, p.data, p.filename);
                    if (type.equals("picture")) {
                        out.put("picture", url);
                        out.put("thumb", thumb(p, url));
                    }
                    out.put("url", url);
                    out.put("message_id", send(me, to, type, url).id);
                    break;
                }
                default:
                    throw new Fail(400, "Unknown media field " + p.name);
            }
        }
        out.put("balance_credit", me.balance);
        return out;
    }

    Object deleteMedia(Req r, Acct me) {
        switch (r.s("type")) {
            case "voice_greeting":
                if (me.get("greeting").isEmpty()) throw new Fail(404, "There is no voice greeting");
                me.f.put("greeting", "");
                break;
            case "profile_video":
                me.f.put("video", "");
                break;
            case "profile_picture":
                if (me.pics.remove(r.num("order", 1)) == null) throw new Fail(404, "There is no picture at this place");
                break;
            default:
                throw new Fail(400, "Unknown media type");
        }
        return view(me, me, loc(me));
    }

    /** GET /media/<accountID>/<order>[/thumb]: an account's picture. */
    Object picture(String account, String order, String thumb) {
        String[] u = acct(account).pics.get(Integer.parseInt(order));
        Blob b = u == null ? null : files.get(u[thumb.equals("thumb") ? 1 : 0].substring(base.length()));
        if (b == null) throw new Fail(404, "No such picture");
        return b;
    }

    static byte[] silence() { // half a second of 8 kHz 8-bit mono PCM silence
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        while (b.hasRemaining()) b.put((byte) 128);
        return b.array();
    }

    // ---------------------------------------------------------------- live connection

    void expire(Conn c) {
        if ((c.state == NEW || c.state == RECEIVED) && now() - c.t > CONN_TIMEOUT * 1000L) c.state = EXPIRED;
    }

    boolean busy(int id) {
        for (Conn c : conns.values()) {
            expire(c);
            if ((c.caller == id || c.callee == id) && (c.state == NEW || c.state == RECEIVED || c.state == ACCEPTED || c.state == CONNECTED))
                return true;
        }
        return false;
    }

    Object live(Req r, Acct me) {
        String action = r.s("action");
        Conn c;
        if (action.equals("ADD")) {
            Acct x;
            try {
                x = acct(r.s("user_id"));
            } catch (Fail f) {
                throw new Fail(444, "This user can't be reached");
            }
            if (x == me || x.blocked.contains(me.id) || me.blocked.contains(x.id))
                throw new Fail(444, "This user can't be reached");
            if (busy(x.id) || busy(me.id)) throw new Fail(423, "This user is busy, please try again later").with("state", BUSY);
            c = new Conn();
            c.id = seq++;
            c.caller = me.id;
            c.callee = x.id;
            c.auth = hex(randomBytes());
            c.type = r.s("type").isEmpty() ? "app" : r.s("type");
            c.t = now();
            conns.put(c.id, c);
        } else {
            c = conns.get(r.num("conn_id", -1));
            if (c == null || !c.auth.equals(r.s("conn_auth")) || (c.caller != me.id && c.callee != me.id))
                throw new Fail(403, "Unknown connection");
            expire(c);
            boolean callee = c.callee == me.id, pending = c.state == NEW || c.state == RECEIVED;
            switch (action) {
                case "ACK":
                    if (callee && c.state == NEW) c.state = RECEIVED;
                    break;
                case "ACCEPT": case "REJECT":
                    if (!callee) throw new Fail(403, "Only the called user can answer this request");
                    if (!pending) throw new Fail(423, "This request is no longer active").with("state", c.state);
                    c.state = action.equals("ACCEPT") ? ACCEPTED : REJECTED;
                    break;
                case "CANCEL":
                    if (!pending && c.state != ACCEPTED) throw new Fail(403, "This request can't be cancelled").with("state", c.state);
                    c.state = CANCELLED;
                    break;
                case "CONNECT":
                    if (c.state != ACCEPTED && c.state != CONNECTED) throw new Fail(423, "This request is no longer active").with("state", c.state);
                    c.state = CONNECTED;
                    break;
                case "DISCONNECT":
                    if (pending || c.state == ACCEPTED || c.state == CONNECTED) c.state = DISCONNECTED;
                    break;
                case "STATUS":
                    break;
                default:
                    throw new Fail(400, "Unknown action");
            }
        }
        Acct other = accts.get(c.caller == me.id ? c.callee : c.caller);
        return obj("state", c.state, "conn_id", c.id, "conn_auth", c.auth, "conn_timeout", String.valueOf(CONN_TIMEOUT),
                "data", List.of(view(other, me, loc(me))));
    }

    // ---------------------------------------------------------------- billing

    Object packages(Acct me) {
        List<Object> out = new ArrayList<>();
        for (Object[] p : PACKAGES)
            out.add(obj("code", p[0], "price", p[2], "amount", p[1], "unit", "credits", "seconds", 0,
                    "currency_symbol", "$", "short_desc", p[1] + " credits",
                    "long_desc", p[1] + " credits for messages and media", "balance_credit", me == null ? 0 : me.balance));
        return out;
    }

    /** POST /billing/verify_android: the purchase data must name this product and token, be paid, and be new. */
    Object verify(Req r, Acct me) {
        String sku = r.s("product_id"), token = r.s("token");
        Object[] pack = Arrays.stream(PACKAGES).filter(p -> p[0].equals(sku)).findFirst().orElse(null);
        if (pack == null) throw new Fail(400, "Unknown product");
        if (token.isEmpty()) throw new Fail(400, "The purchase token is missing");
        Map<String, Object> p;
        try {
            p = StubServer.GSON.fromJson(r.s("purchase"), new TypeToken<Map<String, Object>>() {}.getType());
        } catch (RuntimeException e) {
            p = null;
        }
        if (p == null || !sku.equals(str(p.get("productId"))) || !token.equals(str(p.get("purchaseToken"))))
            throw new Fail(400, "The purchase does not match");
        if (p.containsKey("purchaseState") && !"0".equals(str(p.get("purchaseState"))))
            throw new Fail(402, "The purchase is not paid");
        if (!purchases.add(token)) throw new Fail(409, "This purchase was already credited");
        me.balance += (Integer) pack[1];
        return obj("credit", me.balance);
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Object o) {
        if (o == null) return "";
        if (o instanceof Double && (Double) o == Math.rint((Double) o) && !((Double) o).isInfinite())
            return String.valueOf(((Double) o).longValue());
        return String.valueOf(o);
    }

    byte[] randomBytes() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return b;
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
