/*
 * Stand-in for the app's backend server (can't be had): in-memory, serves 127.0.0.1 only.
 * The routes (see StubServer for the list). Every route takes GET and POST alike; handlers return the
 * envelope's "data" (null means {}), throw Fail for {"status":!=0,"errmsg":...}, or return a raw Resp.
 */
package backend;

import backend.Http.Req;
import backend.Http.Resp;
import backend.Store.*;
import com.google.gson.*;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Maps request paths to handlers and wraps what each handler returns in the JSON envelope. The
 * constructor registers every route through on(), and handle() tries them in that order, so the
 * first pattern that matches the whole path wins. A fixed path such as /users/login would also
 * match /users/{}, so fixed paths are registered ahead of the catch-all in each group. Every
 * handler runs while handle() holds the Store's monitor: handlers change shared state one at a
 * time, /async/msg can wait on that monitor, and /letters/send wakes it. Placeholder images, the
 * media bytes and the update package are built here rather than read from the Store.
 */
final class Api {
    /**
     * An expected refusal carrying the envelope's status; handle() turns it into status and
     * errmsg, with no data member.
     */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            // No stack trace is filled in, since a Fail is an answer for the client, and handle()
            // never prints it.
            super(msg, null, false, false);
            this.status = status;
        }
    }

    /**
     * g holds one entry per capture group of the route's pattern, and null for an optional group
     * that took no part.
     */
    interface H {
        Object on(Req r, String[] g) throws Exception;
    }

    /**
     * Matches one #topic# at the very start of a title, after optional whitespace; edit() peels
     * these off one at a time.
     */
    private static final Pattern TAG = Pattern.compile("^\\s*#([^#]+)#");
    /**
     * The arguments are swapped, so the largest create_at comes first.
     */
    private static final Comparator<Video> NEWEST = (a, b) -> Double.compare(b.create_at, a.create_at);
    private final Store s;
    private final Notify ws;
    /**
     * Pairs of compiled pattern and handler, kept in registration order, which is the order
     * handle() tries them.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /**
     * Placeholder PNGs by name, made on the first request for a name and reused afterwards.
     */
    private final Map<String, byte[]> images = new HashMap<>();
    /**
     * Both are built once per Api; every /media/ path serves the same 256 KiB.
     */
    private final byte[] apk = apk(), media = new byte[256 * 1024];

    Api(Store store, Notify notify) {
        s = store;
        ws = notify;
        // The fixed seed gives the same media bytes on every run.
        new Random(7).nextBytes(media);
        routesAuth();
        routesLists();
        routesVideo();
        routesSocial();
        routesFiles();
    }

    /**
     * Status -1 is the generic refusal; routes the client must tell apart use their own codes,
     * such as -10009 and -10004.
     */
    static Fail fail(String msg) {
        return new Fail(-1, msg);
    }

    /**
     * Parsing through double accepts "3.0" or " 7 " as 3 and 7; any exception, such as an empty or
     * non-numeric value, gives d. The cast clamps values beyond int range, so "1e10" gives
     * 2147483647.
     */
    static int num(String v, int d) {
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * Same fallback rule as num, without the cast to int.
     */
    static double dbl(String v, double d) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * Each {} becomes a group matching one path segment, and the rest is used as a regex, so
     * groups such as (un)? count in g too; "/users/{}/followers" matches "/users/u1/followers"
     * with g = {"u1"}.
     */
    private void on(String path, H h) {
        routes.add(new Object[]{Pattern.compile(path.replace("{}", "([^/]+)")), h});
    }

    Resp handle(Req r) {
        // The lookup and the handler both run under the Store's monitor, which /async/msg releases
        // only while it waits.
        synchronized (s) {
            for (Object[] rt : routes) {
                Matcher m = ((Pattern) rt[0]).matcher(r.path);
                if (!m.matches()) continue;
                // For example "/videos/user/unlike-video" gives g = {"un", "like"}, and
                // "like-video" gives {null, "like"}.
                String[] g = new String[m.groupCount()];
                for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
                JsonObject env = new JsonObject();
                try {
                    Object d = ((H) rt[1]).on(r, g);
                    // A Resp is sent as it is, bypassing the envelope; files, HTML and the strict
                    // upload reply use this.
                    if (d instanceof Resp) return (Resp) d;
                    env.addProperty("status", 0);
                    env.addProperty("errmsg", "");
                    // Handlers must return null, a Resp or a JsonElement; any other type fails the
                    // cast, and the catch below answers with a server error.
                    env.add("data", d == null ? new JsonObject() : (JsonElement) d);
                } catch (Fail f) {
                    env.addProperty("status", f.status);
                    env.addProperty("errmsg", f.getMessage());
                } catch (InterruptedException e) {
                    return Resp.text(503, Http.JSON, "{\"status\":-1,\"errmsg\":\"server stopping\"}");
                } catch (Exception e) {
                    e.printStackTrace();
                    env.addProperty("status", -1);
                    env.addProperty("errmsg", "server error: " + e);
                }
                return Resp.json(env);
            }
        }
        // Reached when no route matched; quotes are stripped from the echoed path so the
        // hand-built JSON keeps its string delimiters.
        return Resp.text(404, Http.JSON, "{\"status\":-1,\"errmsg\":\"no such path: " + r.path.replace("\"", "") + "\"}");
    }

    // ---- helpers ----

    private User viewer(Req r) {
        // A ut that is not in the token map gives null, which the routes treat as an anonymous
        // viewer.
        String uid = s.uts.get(r.p("ut"));
        return uid == null ? null : s.users.get(uid);
    }

    private User me(Req r) {
        User u = viewer(r);
        // -10009 is the status for a missing or unknown login in every route that needs one.
        if (u == null) throw new Fail(-10009, "Please log in");
        return u;
    }

    private User user(String uid) {
        User u = s.users.get(uid);
        if (u == null) throw fail("User not found");
        return u;
    }

    private Video video(String id) {
        Video v = s.videos.get(id);
        // Deleted videos stay in the map, but lookups through here treat them as absent.
        if (v == null || v.deleted) throw fail("Video not found");
        return v;
    }

    private Video own(Req r, String id) {
        Video v = video(id);
        // me(r) rejects an anonymous caller before ownership is compared by user id.
        if (!v.authorId.equals(me(r).user_id)) throw fail("Not your video");
        return v;
    }

    private void checkCode(String phone, String code) {
        String c = s.sms.get(phone);
        // A phone with no pending code fails like a wrong code; the code is trimmed here but the
        // phone is not, while sms_code stores its key trimmed, so a phone sent with spaces finds
        // no code.
        if (c == null || !c.equals(code.trim())) throw fail("Wrong verification code");
    }

    private JsonObject login(User u, String ut) {
        JsonObject d = new JsonObject();
        // The user is rendered with u as both subject and viewer, then ut is added to it and also
        // set at the top level of data.
        JsonObject uj = s.user(u, u);
        uj.addProperty("ut", ut);
        d.add("user", uj);
        d.addProperty("ut", ut);
        return d;
    }

    /**
     * Arguments alternate key and value and must come in pairs; obj("gold", 5, "ok", true) gives
     * {"gold":5,"ok":true}. JsonElements nest, numbers and booleans keep their type, and anything
     * else, null included, becomes String.valueOf text, so null turns into "null".
     */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        // JsonElements are added as they are; other objects go through the Store's Gson.
        for (Object o : items) a.add(o instanceof JsonElement ? (JsonElement) o : s.gson.toJsonTree(o));
        return a;
    }

    private JsonObject videos(Req r, Predicate<Video> f, Comparator<Video> order) {
        List<Video> l = new ArrayList<>();
        // Deleted and hidden videos are dropped before f is asked, so no list built here shows
        // them.
        for (Video v : s.videos.values()) if (!v.deleted && v.visible && f.test(v)) l.add(v);
        l.sort(order);
        // The viewer may be null; each video is rendered for whoever asked.
        User me = viewer(r);
        return s.page(r.p, "videos", l, v -> s.video(v, me));
    }

    private JsonObject users(Req r, List<User> l) {
        User me = viewer(r);
        return s.page(r.p, "users", l, u -> s.user(u, me));
    }

    // ---- bootstrap, auth and user ----

    private void routesAuth() {
        // Gives the client the API base and the websocket address for live danmu on the loopback
        // port from Notify.
        on("/entrypoint", (r, g) -> obj("entrypoint", s.base, "danmu", "ws://127.0.0.1:" + ws.getPort()));
        on("/users/sms_code", (r, g) -> {
            String phone = r.p("phone").trim();
            // After trimming, exactly 11 digits starting with 1 are accepted, such as 13812345678.
            if (!phone.matches("1\\d{10}")) throw fail("Invalid phone number");
            // With action=reg a registered phone is refused with -10004 before any code is made;
            // any other action gets a code regardless.
            if ("reg".equals(r.p("action")) && s.byPhone(phone) != null) throw new Fail(-10004, "This phone number is already registered");
            // Six digits with leading zeros, so 42 becomes "000042"; a new request replaces the
            // phone's earlier code.
            String code = String.format("%06d", s.rnd.nextInt(1000000));
            s.sms.put(phone, code);
            // The code is only printed to the console.
            System.out.println("SMS code for " + phone + ": " + code);
            return null;
        });
        on("/users/verify_sms_code", (r, g) -> {
            // Checking leaves the code in place, so register_phone or login can use the same code
            // afterwards.
            checkCode(r.p("phone"), r.p("code"));
            return null;
        });
        on("/users/register_phone", (r, g) -> {
            String phone = r.p("phone"), nick = r.p("nickname").trim();
            checkCode(phone, r.p("code"));
            // Checked after the code, so a wrong code is reported first.
            if (s.byPhone(phone) != null) throw new Fail(-10004, "This phone number is already registered");
            if (nick.isEmpty()) throw fail("Please enter a nickname");
            User u = s.newUser(nick, phone);
            // Gender is 1 when absent or not a number.
            u.gender = num(r.p("gender"), 1);
            // The code is spent only after every check has passed, so a refused attempt can be
            // retried with it.
            s.sms.remove(phone);
            return login(u, s.newUt(u));
        });
        on("/users/login", (r, g) -> {
            String phone = r.p("phone");
            checkCode(phone, r.p("code"));
            // Login spends the code, then signs in the phone's user or creates one named after the
            // last four digits, so 13812345678 becomes User5678.
            s.sms.remove(phone);
            User u = s.byPhone(phone);
            if (u == null) u = s.newUser("User" + phone.substring(Math.max(0, phone.length() - 4)), phone);
            return login(u, s.newUt(u));
        });
        on("/partner/users/login", (r, g) -> {
            String platform = r.p("platform"), openid = r.p("openid");
            // access_token is read first; token is the fallback name for the same value.
            String token = r.p("access_token").isEmpty() ? r.p("token") : r.p("access_token");
            if (platform.isEmpty() || openid.isEmpty() || token.isEmpty()) throw fail("Sign-in failed");
            // Partner accounts are keyed by platform and openid, such as "weixin:o1234".
            String uid = s.partners.get(platform + ":" + openid);
            User u = uid == null ? null : s.users.get(uid);
            if (u == null) {
                String nick = r.p("nickname");
                // Without a nickname the name is the platform plus the openid's last four
                // characters; the phone is left empty.
                u = s.newUser(nick.isEmpty() ? platform + " user " + openid.substring(Math.max(0, openid.length() - 4)) : nick, "");
                bind(u, platform, true);
                s.partners.put(platform + ":" + openid, u.user_id);
            }
            return login(u, s.newUt(u));
        });
        // Refreshing answers with the same ut it was given; no new token is issued.
        on("/users/refresh_token", (r, g) -> login(me(r), r.p("ut")));
        on("/users/binding", (r, g) -> {
            User u = me(r);
            String platform = r.p("platform"), openid = r.p("openid"), token = r.p("token");
            // For phone binding, openid carries the phone number and token carries the SMS code.
            if (platform.equals("phone")) {
                checkCode(openid, token);
                User other = s.byPhone(openid);
                // Binding the caller's own current phone again passes; a phone belonging to
                // another account is refused.
                if (other != null && other != u) throw fail("This phone number is bound to another account");
                s.sms.remove(openid);
                u.phone = openid;
            } else {
                if (openid.isEmpty() || token.isEmpty()) throw fail("Binding failed");
                String other = s.partners.get(platform + ":" + openid);
                // The same partner id may be bound again by its owner, but not moved to another
                // user.
                if (other != null && !other.equals(u.user_id)) throw fail("This account is bound to another user");
                s.partners.put(platform + ":" + openid, u.user_id);
            }
            // Only qq, weixin and phone set a flag in bind(); other platforms still get the
            // partner mapping.
            bind(u, platform, true);
            return null;
        });
        on("/users/level/info", (r, g) -> {
            User u = me(r);
            JsonArray levels = new JsonArray();
            // Each threshold is listed with its 1-based level, so LEVELS[0] is level 1.
            for (int i = 0; i < Store.LEVELS.length; i++) levels.add(obj("level", i + 1, "total_gold", Store.LEVELS[i]));
            return obj("user_level", Store.level(u.total_gold), "user_total_gold", u.total_gold, "levels", levels);
        });
        on("/credit/user", (r, g) -> {
            User u = me(r);
            return obj("gold", u.gold, "gem", u.gem);
        });
        on("/user/(un)?follow-user", (r, g) -> {
            User u = me(r);
            String tid = r.p("follow_id");
            // The target is follow_id, then target_id, then user_id, the last only when it differs
            // from the caller's own id.
            if (tid.isEmpty()) tid = r.p("target_id");
            if (tid.isEmpty() && !r.p("user_id").equals(u.user_id)) tid = r.p("user_id");
            User t = user(tid);
            // Identity comparison works because both users come from the Store's one user map.
            if (t == u) throw fail("You can't follow yourself");
            // g[0] is "un" for unfollow and null for follow.
            if (g[0] != null) {
                // Unfollowing sets no flag and gives no task progress, and unfollowing someone not
                // followed is no error.
                u.following.remove(t.user_id);
            } else if (s.follow(u.user_id, t.user_id)) {
                t.newFollow = true; // announced by has_new_follow; operation messages are about videos
                s.progress(u, "3");
            }
            return null;
        });
        on("/users/share", (r, g) -> {
            // A copy of the request's parameters is kept; an anonymous share is recorded but
            // advances no task.
            s.shares.add(new HashMap<>(r.p));
            User u = viewer(r);
            if (u != null) s.progress(u, "4");
            return null;
        });
        on("/users/{}/modify-info", (r, g) -> {
            User u = me(r);
            // Only the user named in the path may change it.
            if (!g[0].equals(u.user_id)) throw fail("Not allowed");
            // nickpy is set to the same text as nickname.
            if (!r.p("nickname").trim().isEmpty()) u.nickname = u.nickpy = r.p("nickname").trim();
            if (!r.p("gender").isEmpty()) u.gender = num(r.p("gender"), u.gender);
            // signature and birthday are taken whenever present, even empty, while a blank
            // nickname or gender keeps the old value.
            if (r.p.containsKey("signature")) u.signature = r.p("signature");
            if (r.p.containsKey("birthday")) u.birthday = r.p("birthday");
            // Answers like a login, echoing the caller's ut.
            return login(u, r.p("ut"));
        });
        on("/users/{}/followers", (r, g) -> {
            List<User> l = new ArrayList<>();
            // Followers are found by scanning every user's following set, since no reverse index
            // is kept.
            for (User x : s.users.values()) if (x.following.contains(user(g[0]).user_id)) l.add(x);
            return users(r, l);
        });
        on("/users/{}/followings", (r, g) -> {
            List<User> l = new ArrayList<>();
            for (String id : user(g[0]).following) l.add(s.users.get(id));
            return users(r, l);
        });
        on("/users/{}/live_video", (r, g) -> {
            // Returns the first live, undeleted video by that author in map order, or empty data
            // if there is none.
            for (Video v : s.videos.values())
                if (!v.deleted && v.authorId.equals(g[0]) && "live".equals(v.state)) return s.video(v, viewer(r));
            return null;
        });
        // Kept last in this group because fixed one-segment paths such as /users/login and
        // /users/share would also match {}.
        on("/users/{}", (r, g) -> s.user(user(g[0]), viewer(r)));
    }

    /**
     * An unknown platform leaves every binding flag untouched.
     */
    private static void bind(User u, String platform, boolean on) {
        if (platform.equals("qq")) u.binding.qq = on;
        if (platform.equals("weixin")) u.binding.weixin = on;
        if (platform.equals("phone")) u.binding.phone = on;
    }

    // ---- home, categories, lists, search ----

    private void routesLists() {
        on("/home", (r, g) -> {
            JsonArray cats = new JsonArray();
            for (Cat c : s.cats) cats.add(s.category(c));
            // /home sends the banners, while /categories sends an empty banner list.
            return obj("categories", cats, "banners", arr(s.banners));
        });
        on("/categories", (r, g) -> {
            JsonArray cats = new JsonArray();
            for (Cat c : s.cats) cats.add(s.category(c));
            return obj("categories", cats, "banners", new JsonArray());
        });
        // Forecasts are left out of latest and popular; they have lists of their own.
        on("/videos/category/{}/latest", (r, g) -> videos(r, v -> v.category_id.equals(g[0]) && !"forecast".equals(v.state), NEWEST));
        // The score is views plus ten per like, highest first: 30 views and 2 likes score 50 and
        // rank above 45 views with no likes.
        on("/videos/category/{}/popular", (r, g) -> videos(r, v -> v.category_id.equals(g[0]) && !"forecast".equals(v.state),
                (a, b) -> Integer.compare(b.vv + 10 * b.likers.size(), a.vv + 10 * a.likers.size())));
        // The viewer's subscribed forecasts are left out here: the client lists them first from subscribe-forecast.
        on("/videos/category/{}/forecast", (r, g) -> videos(r, v -> v.category_id.equals(g[0]) && "forecast".equals(v.state)
                && (viewer(r) == null || !v.subscribers.contains(viewer(r).user_id)), (a, b) -> Double.compare(a.expected, b.expected)));
        // An anonymous caller is matched against the id "", but one who sent a ut that no longer
        // resolves gets -10009 instead of a list.
        on("/videos/category/{}/subscribe-forecast", (r, g) -> {
            User u = viewer(r);
            if (u == null && !r.p("ut").isEmpty()) throw new Fail(-10009, "Please log in");
            String me = u == null ? "" : u.user_id;
            // Forecasts are listed by expected time, soonest first.
            return videos(r, v -> v.category_id.equals(g[0]) && "forecast".equals(v.state) && v.subscribers.contains(me),
                    (a, b) -> Double.compare(a.expected, b.expected));
        });
        on("/videos/topic/{}", (r, g) -> videos(r, v -> v.topicIds.contains(g[0]) && !"forecast".equals(v.state), NEWEST));
        // g[0] is "un" or null and g[1] picks the set; the -video or -forecast suffix is not
        // captured, so both work on any video.
        on("/videos/user/(un)?(favorite|like|subscribe)-(?:video|forecast)", (r, g) -> {
            User u = me(r);
            Video v = video(r.p("video_id"));
            Set<String> set = g[1].equals("favorite") ? v.favorers : g[1].equals("like") ? v.likers : v.subscribers;
            if (g[0] != null) set.remove(u.user_id);
            else if (set.add(u.user_id) && g[1].equals("like")) s.opMsg(u, s.users.get(v.authorId), "like", v, "");
            return null;
        });
        on("/videos/user/{}/forecast", (r, g) -> videos(r, v -> v.authorId.equals(g[0]) && "forecast".equals(v.state), NEWEST));
        // Favorites are ordered by the video's create_at, not by when they were favored, and
        // forecasts are included.
        on("/videos/user/{}/favors", (r, g) -> videos(r, v -> v.favorers.contains(g[0]), NEWEST));
        on("/videos/user/{}", (r, g) -> videos(r, v -> v.authorId.equals(g[0]) && !"forecast".equals(v.state), NEWEST));
        on("/hot-search", (r, g) -> {
            // followers() rescans every user on each comparison, and the top three by follower
            // count are sent.
            List<User> top = new ArrayList<>(s.users.values());
            top.sort((a, b) -> Integer.compare(followers(b), followers(a)));
            JsonArray us = new JsonArray();
            for (User u : top.subList(0, Math.min(3, top.size()))) us.add(s.user(u, viewer(r)));
            JsonArray ts = new JsonArray();
            for (Topic t : s.topics.values()) ts.add(s.topic(t));
            return obj("keywords", arr(Arrays.asList("Boss fight", "Guitar", "Street food", "Speedrun")), "users", us, "topics", ts);
        });
        on("/search", (r, g) -> {
            // q is preferred over keyword, and matching is case-insensitive through lower case in
            // the root locale.
            String q = (r.p("q").isEmpty() ? r.p("keyword") : r.p("q")).trim().toLowerCase(Locale.ROOT);
            String type = r.p("type").isEmpty() ? "all" : r.p("type");
            User me = viewer(r);
            JsonArray us = new JsonArray(), vs = new JsonArray();
            // type video skips users and type user skips videos; any other value, such as all,
            // searches both.
            if (!q.isEmpty() && !type.equals("video"))
                for (User u : s.users.values())
                    if (u.nickname.toLowerCase(Locale.ROOT).contains(q) || u.user_id.equals(q)) us.add(s.user(u, me));
            if (!q.isEmpty() && !type.equals("user")) {
                List<Video> l = new ArrayList<>(s.videos.values());
                l.sort(NEWEST);
                for (Video v : l) {
                    boolean hit = v.title.toLowerCase(Locale.ROOT).contains(q);
                    // A video also hits when any of its topic titles contains q.
                    for (String t : v.topicIds) hit |= s.topics.get(t).title.toLowerCase(Locale.ROOT).contains(q);
                    // Only deleted and hidden videos are dropped, so forecasts appear in search,
                    // unlike the category lists.
                    if (hit && !v.deleted && v.visible) vs.add(s.video(v, me));
                }
            }
            // Search results are not paged: everything is sent with end_page true.
            return obj("users", us, "videos", vs, "maxs", "0", "end_page", true);
        });
    }

    private int followers(User u) {
        int n = 0;
        for (User x : s.users.values()) if (x.following.contains(u.user_id)) n++;
        return n;
    }

    // ---- video, live, forecast, danmu, topics ----

    private void routesVideo() {
        on("/videos/new-video", (r, g) -> {
            User u = me(r);
            // An uploaded video starts in state trans in the first category; complete() makes it
            // vod once a videos.url upload for it finishes.
            Video v = s.newVideo(u, r.p("title"), s.cats.get(0).category_id, "trans", s.now());
            if (!r.p("ratio").isEmpty()) v.ratio = r.p("ratio");
            // A missing or non-numeric duration is 0.
            v.duration = num(r.p("duration"), 0);
            return obj("video_id", v.video_id, "share_url", v.share.mobile);
        });
        on("/videos", (r, g) -> {
            User u = me(r);
            // A non-empty expected makes this a forecast; otherwise any live video by the same
            // author is finished first, so this route leaves each author at most one live video.
            boolean forecast = !r.p("expected").isEmpty();
            if (!forecast) for (Video o : s.videos.values()) if (o.authorId.equals(u.user_id) && "live".equals(o.state)) s.finish(o);
            Video v = s.newVideo(u, "", s.cats.get(0).category_id, forecast ? "forecast" : "live", s.now());
            edit(v, r, u);
            // Only live videos get a publish URL; forecasts get none.
            if (!forecast) v.url.rtmp_publish_url = s.rtmp.publishUrl(v.video_id);
            return s.video(v, u);
        });
        on("/videos/{}/finish", (r, g) -> {
            Video v = own(r, g[0]);
            // Finishing a video that is not live changes nothing and still returns it.
            if ("live".equals(v.state)) s.finish(v);
            return s.video(v, me(r));
        });
        on("/videos/{}/delete", (r, g) -> {
            // Soft delete: the video stays in the Store, but video() and the lists skip it.
            own(r, g[0]).deleted = true;
            return null;
        });
        on("/videos/{}/danmu", (r, g) -> {
            Video v = video(g[0]);
            // With a text parameter this posts a danmu; without one it lists them.
            if (r.p.containsKey("text")) {
                if (r.p("text").trim().isEmpty()) throw fail("Empty danmu");
                boolean live = "live".equals(v.state);
                // Live danmu get rtime 0; on a replay rtime places the danmu on the video's
                // timeline.
                Danmu d = s.addDanmu(v, me(r), r.p("text"), live ? 0 : dbl(r.p("rtime"), 0));
                // Live danmu are pushed to the room at once, and nothing is pushed for a replay.
                if (live) ws.broadcast(v.video_id, "danmu", s.danmu(d));
                else s.addComment(v, me(r), r.p("text").trim()); // the player's comment bar sends VOD comments as danmu
                return null;
            }
            List<Danmu> l = new ArrayList<>(v.danmu);
            // Replays list danmu by rtime; live danmu keep their arrival order.
            if (!"live".equals(v.state)) l.sort((a, b) -> Double.compare(a.rtime, b.rtime));
            JsonArray a = new JsonArray();
            for (Danmu d : l) a.add(s.danmu(d));
            return obj("danmu", a, "maxs", "0", "end_page", true);
        });
        on("/videos/{}/comments", (r, g) -> {
            Video v = video(g[0]);
            List<Comment> l = new ArrayList<>();
            // Each match is put at the front, so the list is the reverse of the comment map's
            // iteration order.
            for (Comment c : s.comments.values()) if (c.videoId.equals(v.video_id)) l.add(0, c);
            User me = viewer(r);
            return s.page(r.p, "comments", l, c -> s.comment(c, me));
        });
        on("/videos/{}", (r, g) -> {
            Video v = video(g[0]);
            User me = viewer(r);
            // Any of title, category_id or expected makes the request an edit, which requires
            // ownership; a plain fetch counts one view instead, so edits never raise vv.
            if (r.p.containsKey("title") || r.p.containsKey("category_id") || r.p.containsKey("expected")) {
                edit(own(r, g[0]), r, me);
            } else {
                v.vv++;
            }
            return s.video(v, me);
        });
        on("/user/report-video", (r, g) -> {
            // The video must exist and not be deleted before the report is kept.
            video(r.p("video_id"));
            s.reports.add(new HashMap<>(r.p));
            return null;
        });
        on("/share/page/{}", (r, g) -> {
            Video v = s.videos.get(g[0]);
            // A missing video gives a 404 page; a deleted one still renders, since this reads the
            // map directly.
            String title = v == null ? "Video not found" : v.title.replace("<", "&lt;");
            String img = v == null ? "" : "<img src=\"" + v.cover + "\">";
            return Resp.text(v == null ? 404 : 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                            + title + "</h1>" + img + "</body></html>");
        });
        on("/topic/popular", (r, g) -> {
            List<Topic> l = new ArrayList<>(s.topics.values());
            // Topics are ranked by their count of undeleted videos, recounted on every comparison.
            l.sort((a, b) -> Integer.compare(topicVideos(b), topicVideos(a)));
            JsonArray a = new JsonArray();
            for (Topic t : l) a.add(s.topic(t));
            return obj("topics", a);
        });
        on("/topic/new", (r, g) -> {
            User u = me(r);
            // Hash signs are stripped, so "#Guitar#" and "Guitar" reach topicByTitle as the same
            // title.
            String title = r.p("title").replace("#", "").trim();
            if (title.isEmpty()) throw fail("Please enter a topic title");
            return obj("topic", s.topic(s.topicByTitle(title, u)));
        });
        on("/topic/{}/update-topic", (r, g) -> {
            User u = me(r);
            Topic t = topic(g[0]);
            // Only the topic's creator may change its description.
            if (!t.creatorId.equals(u.user_id)) throw fail("Only the topic's creator can edit it");
            t.desc = r.p("desc");
            return obj("topic", s.topic(t));
        });
        on("/topic/{}", (r, g) -> obj("topic", s.topic(topic(g[0]))));
    }

    private Topic topic(String id) {
        Topic t = s.topics.get(id);
        if (t == null) throw fail("Topic not found");
        return t;
    }

    private int topicVideos(Topic t) {
        int n = 0;
        for (Video v : s.videos.values()) if (!v.deleted && v.topicIds.contains(t.topic_id)) n++;
        return n;
    }

    /** Applies title (leading #tag# topics parsed off), orientation, category_id and expected. */
    private void edit(Video v, Req r, User u) {
        if (r.p.containsKey("title")) {
            String title = r.p("title");
            // A new title replaces the video's topics completely, even when it carries no tags.
            v.topicIds.clear();
            Matcher m;
            // At most five leading tags are read: "#Guitar# #Live# Evening set" gives the topics
            // Guitar and Live and the title "Evening set"; a sixth tag stays in the title.
            for (int n = 0; n < 5 && (m = TAG.matcher(title)).find(); n++) {
                String id = s.topicByTitle(m.group(1).trim(), u).topic_id;
                // A tag repeated in the title adds its topic only once.
                if (!v.topicIds.contains(id)) v.topicIds.add(id);
                title = title.substring(m.end());
            }
            v.title = title.trim();
        }
        if (!r.p("orientation").isEmpty()) v.orientation = r.p("orientation");
        // An unknown category_id is ignored and the old category kept.
        for (Cat c : s.cats) if (c.category_id.equals(r.p("category_id"))) v.category_id = c.category_id;
        // A non-numeric expected keeps the old value.
        if (!r.p("expected").isEmpty()) v.expected = dbl(r.p("expected"), v.expected);
        // update_at moves on every edit, even one that changed nothing.
        v.update_at = s.now();
    }

    // ---- comments, replies, gifts, tasks, messages, letters, long poll ----

    private void routesSocial() {
        on("/comments/create", (r, g) -> {
            User u = me(r);
            Video v = video(r.p("video_id"));
            if (r.p("content").trim().isEmpty()) throw fail("Please enter a comment");
            Comment c = s.addComment(v, u, r.p("content").trim());
            s.opMsg(u, s.users.get(v.authorId), "comment", v, c.content);
            return obj("comment", s.comment(c, u));
        });
        on("/comments/delete", (r, g) -> {
            User u = me(r);
            Comment c = s.comments.get(r.p("comment_id"));
            if (c == null) throw fail("Comment not found");
            // The comment's author or the video's author may delete it; the comment's replies are
            // removed with it.
            if (!c.authorId.equals(u.user_id) && !s.videos.get(c.videoId).authorId.equals(u.user_id)) throw fail("Not allowed");
            s.comments.remove(c.comment_id);
            s.replies.values().removeIf(x -> x.commentId.equals(c.comment_id));
            return null;
        });
        on("/replies/create", (r, g) -> {
            User u = me(r);
            Reply to = s.replies.get(r.p("reply_id"));
            // When replying to a reply, that reply's comment is used and comment_id is ignored.
            Comment c = s.comments.get(to != null ? to.commentId : r.p("comment_id"));
            if (c == null) throw fail("Comment not found");
            if (r.p("content").trim().isEmpty()) throw fail("Please enter a reply");
            // The reply is addressed to the earlier reply's sender, or to no one when it answers
            // the comment itself.
            Reply re = s.addReply(c, u, to == null ? null : to.fromId, r.p("content").trim());
            // The operation message goes to that sender, or else to the comment's author.
            s.opMsg(u, s.users.get(to == null ? c.authorId : to.fromId), "reply", s.videos.get(c.videoId), re.content);
            return obj("reply", s.reply(re));
        });
        on("/comment/{}/replies", (r, g) -> {
            Comment c = s.comments.get(g[0]);
            if (c == null) throw fail("Comment not found");
            return s.page(r.p, "replies", s.repliesOf(c), s::reply);
        });
        on("/replies/{}/delete", (r, g) -> {
            User u = me(r);
            Reply re = s.replies.get(g[0]);
            if (re == null) throw fail("Reply not found");
            Comment c = s.comments.get(re.commentId);
            // The reply's sender or the video's author may delete it; once the comment is gone
            // only the sender can.
            if (!re.fromId.equals(u.user_id) && (c == null || !s.videos.get(c.videoId).authorId.equals(u.user_id))) throw fail("Not allowed");
            s.replies.remove(re.reply_id);
            return null;
        });
        on("/gifts/all_gifts", (r, g) -> obj("gifts", arr(s.gifts.values()),
                "available_num", arr(Arrays.asList("1", "5", "10", "20", "99")), "maxs", "0", "end_page", true));
        on("/gifts/user_gifts", (r, g) -> {
            User u = me(r);
            JsonArray a = new JsonArray();
            for (Map.Entry<Integer, Integer> e : u.received.entrySet()) {
                // Each received gift is its catalogue entry with num set to how many arrived.
                JsonObject o = s.gson.toJsonTree(s.gifts.get(e.getKey())).getAsJsonObject();
                o.addProperty("num", e.getValue());
                a.add(o);
            }
            return obj("gifts", a, "maxs", "0", "end_page", true);
        });
        on("/gifts/send_gift", (r, g) -> sendGift(r));
        on("/gifts/top_users", (r, g) -> {
            User author = user(r.p("user_id"));
            List<Map.Entry<String, Long>> l = new ArrayList<>(author.givers.entrySet());
            // Givers are ranked by the total they spent on this author, highest first, and that
            // sum is sent as total_gold.
            l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            User me = viewer(r);
            return s.page(r.p, "users", l, e -> {
                JsonObject o = s.user(s.users.get(e.getKey()), me);
                o.addProperty("total_gold", e.getValue());
                return o;
            });
        });
        on("/task/user_tasks", (r, g) -> {
            User u = me(r);
            JsonArray novice = new JsonArray(), daily = new JsonArray();
            for (Task k : u.tasks) {
                // btn_desc follows task_status: 1 is Go, 2 is Claim, anything else Done; task_type
                // 1 is novice and any other type daily.
                k.btn_desc = k.task_status == 1 ? "Go" : k.task_status == 2 ? "Claim" : "Done";
                (k.task_type == 1 ? novice : daily).add(s.gson.toJsonTree(k));
            }
            return obj("user_reward_gold", u.rewardGold, "upper_gold", Store.DAILY_GOLD_CAP,
                    "novice_tasks", novice, "daily_tasks", daily, "game_tasks", new JsonArray());
        });
        on("/task/receive_reward", (r, g) -> {
            User u = me(r);
            for (Task k : u.tasks) {
                if (!k.task_id.equals(r.p("task_id"))) continue;
                // Checks run in order: already claimed, not finished, then the daily cap, which
                // only daily tasks count against; with rewardGold 90, a cap of 100 and a 20-gold
                // daily task, the claim fails.
                if (k.task_status == 3) throw fail("Reward already claimed");
                if (k.task_status != 2) throw fail("Task not finished yet");
                if (k.task_type == 2 && u.rewardGold + k.product_num > Store.DAILY_GOLD_CAP) throw fail("Daily gold limit reached");
                k.task_status = 3;
                k.btn_desc = "Done";
                // Gold goes to both the spendable balance and the lifetime total that sets the
                // level.
                u.gold += k.product_num;
                u.total_gold += k.product_num;
                if (k.task_type == 2) u.rewardGold += k.product_num;
                JsonArray rw = new JsonArray();
                rw.add(obj("name", "Gold", "num", k.product_num));
                return obj("rewards", rw);
            }
            // Reached only when no task of the caller has that id.
            throw fail("Task not found");
        });
        on("/messages/home", (r, g) -> {
            User u = viewer(r);
            // lrt only filters system messages, sending those created after it; operation messages
            // and letters come regardless.
            double lrt = dbl(r.p("lrt"), 0);
            JsonArray ms = new JsonArray(), sys = new JsonArray(), ls = new JsonArray();
            // Walking backwards sends newest first; an anonymous viewer gets no messages or
            // letters, but still gets system messages addressed to all.
            for (int i = s.msgs.size() - 1; u != null && i >= 0; i--) if (s.msgs.get(i).user_id.equals(u.user_id)) ms.add(s.msg(s.msgs.get(i)));
            for (int i = s.sysMsgs.size() - 1; i >= 0; i--) {
                SysMsg m = s.sysMsgs.get(i);
                if (m.create_at > lrt && (m.user_id.equals("all") || u != null && m.user_id.equals(u.user_id))) sys.add(s.gson.toJsonTree(m));
            }
            for (int i = s.letters.size() - 1; u != null && i >= 0; i--) if (s.letters.get(i).toId.equals(u.user_id)) ls.add(s.letter(s.letters.get(i), u));
            return obj("msgs", ms, "sys_msgs", sys, "letters", ls);
        });
        on("/messages/delete", (r, g) -> {
            User u = me(r);
            double lrt = dbl(r.p("lrt"), 0);
            // Removes the caller's operation messages created at or before lrt; a missing lrt is
            // 0.
            s.msgs.removeIf(m -> m.user_id.equals(u.user_id) && m.create_at <= lrt);
            return null;
        });
        on("/letters/detail", (r, g) -> {
            User u = me(r);
            JsonArray a = new JsonArray();
            for (int i = s.letters.size() - 1; i >= 0; i--) {
                Letter l = s.letters.get(i);
                // Only letters from sender to the caller are listed, newest first; the caller's
                // replies to that sender are not included.
                if (l.toId.equals(u.user_id) && l.fromId.equals(r.p("sender"))) a.add(s.letter(l, u));
            }
            return obj("letters", a);
        });
        on("/letters/delete", (r, g) -> {
            User u = me(r);
            double lrt = dbl(r.p("lrt"), 0);
            // Same lrt rule as message deletion, limited to the one sender's letters.
            s.letters.removeIf(l -> l.toId.equals(u.user_id) && l.fromId.equals(r.p("sender")) && l.create_at <= lrt);
            return null;
        });
        on("/letters/send", (r, g) -> {
            User u = me(r);
            User to = user(r.p("receiver"));
            if (to == u) throw fail("You can't write to yourself");
            if (r.p("content").trim().isEmpty()) throw fail("Please enter a message");
            Letter l = new Letter();
            l.msg_id = s.id("l");
            l.fromId = u.user_id;
            l.toId = to.user_id;
            // The content is stored untrimmed; trimming is used only for the blank check.
            l.content = r.p("content");
            l.create_at = s.now();
            s.letters.add(l);
            to.newMsg = true;
            // notifyAll wakes any /async/msg poll waiting on the Store, so the receiver's poll
            // answers now instead of when its hold runs out.
            s.notifyAll();
            return obj("letter", s.letter(l, u));
        });
        on("/async/msg", (r, g) -> {
            User u = viewer(r);
            long start = Store.millis(); // holdMillis is re-read, so setHoldMillis also shortens a held poll
            // Waiting in a loop copes with early wakeups and with wakeups for other users; the
            // wait releases the Store's monitor so other requests go on. The left > 0 test
            // matters, since wait(0) would block with no time limit.
            for (long left; !flagged(u) && (left = start + s.holdMillis - Store.millis()) > 0; ) s.wait(left);
            if (r.gone.getAsBoolean()) return null; // a client that gave up the poll leaves the flags to the next one
            JsonObject d = obj("has_new_follow", u != null && u.newFollow, "has_new_msg", u == null ? s.anonMsg : u.newMsg,
                    "has_new_task", u != null && u.newTask);
            // Flags are cleared as they are reported, so each piece of news reaches one poll; all
            // anonymous pollers share the single anonMsg flag.
            if (u == null) s.anonMsg = false;
            else u.newFollow = u.newMsg = u.newTask = false;
            return d;
        });
    }

    private boolean flagged(User u) {
        // Anonymous pollers only learn of anonMsg; signed-in ones wake on any of their three
        // flags.
        return u == null ? s.anonMsg : u.newFollow || u.newMsg || u.newTask;
    }

    private Object sendGift(Req r) {
        User u = me(r);
        // A missing or non-numeric gift_id becomes -1 for the lookup.
        Gift gf = s.gifts.get(num(r.p("gift_id"), -1));
        if (gf == null) throw fail("Gift not found");
        Video v = s.videos.get(r.p("from_id"));
        User to = s.users.get(r.p("user_id"));
        // The receiver is user_id, or else the author of the video named by from_id; from_id may
        // name no video at all.
        if (to == null && v != null) to = s.users.get(v.authorId);
        if (to == null) throw fail("User not found");
        if (to == u) throw fail("You can't send a gift to yourself");
        // A num below 1 counts as 1, and the cost is value times count, so five 10-credit gifts
        // cost 50.
        int n = Math.max(1, num(r.p("num"), 1));
        long cost = gf.credit_value * n;
        // credit_type 1 is paid in gold and 2 in gems; any other type charges the sender nothing.
        if (gf.credit_type == 1) {
            if (u.gold < cost) throw fail("Not enough gold");
            u.gold -= cost;
        } else if (gf.credit_type == 2) {
            if (u.gem < cost) throw fail("Not enough gems");
            u.gem -= cost;
        }
        // The receiver always earns the cost in gold, whatever currency was spent.
        to.gold += cost;
        to.total_gold += cost;
        to.gift_num += n;
        to.received.merge(gf.gift_id, n, Integer::sum);
        to.givers.merge(u.user_id, cost, Long::sum);
        s.progress(u, "5");
        s.opMsg(u, to, "gift", v, gf.product_name);
        // gift_from 1 pushes the gift to the video's live room; otherwise a gift on a video is
        // kept as a gift-type comment.
        if (v != null && "1".equals(r.p("gift_from"))) {
            ws.broadcast(v.video_id, "gift", obj("author", s.user(u, null), "gift_name", gf.product_name, "gift_num", n,
                    "gift_image", gf.product_image, "event_id", s.id("e"), "user_id", u.user_id, "username", u.nickname,
                    "create_at", Store.t(s.now())));
        } else if (v != null) {
            Comment c = s.addComment(v, u, gf.product_name);
            c.type = "gift";
            c.num = n;
            c.gift = gf;
        }
        return null;
    }

    // ---- uploads, media, update ----

    private void routesFiles() {
        on("/upload/upload-small-file", (r, g) -> {
            byte[] f = r.files.get("file");
            if (f == null) throw fail("No file");
            String type = r.p("type"), target = r.p("target_id");
            // The extension comes from the file name, else ogg for voice clips and jpg for the
            // rest; "a.PNG" is stored as png.
            String ext = r.fileName.contains(".") ? r.fileName.substring(r.fileName.lastIndexOf('.') + 1) : type.equals("voices.audio") ? "ogg" : "jpg";
            String url = s.saveFile(f, ext.toLowerCase(Locale.ROOT));
            // photo and logo both set the avatar and advance task 2; target_id may be empty or the
            // caller's own id.
            if (type.equals("users.photo") || type.equals("users.logo")) {
                User u = me(r);
                if (!target.isEmpty() && !target.equals(u.user_id)) throw fail("Not allowed");
                u.photo = url;
                s.progress(u, "2");
            } else if (type.equals("videos.cover")) {
                // Covers and snapshots need no login; the video only has to exist.
                video(target).cover = url;
            } else if (type.equals("videos.snapshot")) {
                video(target).snapshot = url;
            } else if (type.equals("voices.audio")) {
                User u = me(r);
                ws.broadcast(video(target).video_id, "audio", obj("author", s.user(u, null), "create_at", Store.t(s.now()),
                        "event_id", s.id("e"), "audio", url));
            }
            // Any other type only stores the file and returns its URL.
            return obj("target_id", target, "type", type, "url", url);
        });
        on("/upload/upload-large-file", (r, g) -> {
            me(r);
            int size = num(r.p("size"), -1);
            // size must be positive, since the whole buffer is allocated from it now.
            if (size <= 0) throw fail("Bad file size");
            Upload up = new Upload();
            up.id = s.id("up");
            up.targetId = r.p("target_id");
            up.type = r.p("type");
            // ext is mp4 when not given.
            up.ext = r.p("ext").isEmpty() ? "mp4" : r.p("ext");
            up.data = new byte[size];
            s.uploads.put(up.id, up);
            return obj("file_id", up.id);
        });
        on("/upload/{}", (r, g) -> {
            // one part of a large file: strict reply (exact "Content-Type: application/json", then close)
            JsonObject env = obj("status", 0, "errmsg", "");
            Upload up = s.uploads.get(g[0]);
            // The range gives the part's start, so "bytes=65536-" writes the body from offset
            // 65536; any end in the range is ignored and the body's length used.
            Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(r.header("range"));
            // A part is refused when the upload is unknown, the range is missing, the ut is not
            // signed in, or the part would run past the declared size.
            if (up == null || !m.find() || !s.uts.containsKey(r.p("ut"))
                    || Long.parseLong(m.group(1)) + r.body.length > up.data.length) {
                env = obj("status", -1, "errmsg", up == null ? "Unknown file" : "Bad part");
            } else {
                // The check above keeps offset plus length within the int-sized buffer, so this
                // int parse cannot overflow.
                int off = Integer.parseInt(m.group(1));
                System.arraycopy(r.body, 0, up.data, off, r.body.length);
                // got records every received byte, so parts may arrive in any order or overlap;
                // the file is whole when no bit below its size is clear.
                up.got.set(off, off + r.body.length);
                // done keeps complete() from running again for parts that arrive afterwards.
                if (!up.done && up.got.nextClearBit(0) >= up.data.length) complete(up);
                env.add("data", obj("complete", up.done));
            }
            // Returned as a Resp, so success and refusal alike bypass handle()'s envelope.
            return new Resp("application/json", env.toString().getBytes(StandardCharsets.UTF_8));
        });
        // Any name yields an image, made once and then served from the cache.
        on("/img/{}", (r, g) -> Resp.bytes(r, "image/png", images.computeIfAbsent(g[0], Api::png)));
        // Every media id serves the same random bytes.
        on("/media/{}", (r, g) -> Resp.bytes(r, "video/mp4", media));
        on("/files/{}", (r, g) -> {
            byte[] b = s.files.get(g[0]);
            if (b == null) return Resp.text(404, "text/plain", "not found");
            // The type comes from the stored name's extension; a name without a dot is taken whole
            // as its extension and falls to octet-stream.
            String ext = g[0].substring(g[0].lastIndexOf('.') + 1);
            String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("ogg") ? "audio/ogg"
                    : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
            return Resp.bytes(r, type, b);
        });
        // apk_size is the byte length of the package built in this Api, sent as a string.
        on("/client/ver_hf.json", (r, g) -> Resp.json(obj("status", 0, "errmsg", "", "data", obj("apk_url", s.base + "client/app.apk",
                "apk_size", String.valueOf(apk.length), "version_code", 2, "version_name", "1.1", "support_os_version", 9,
                "version_content", arr(Arrays.asList("Faster loading", "Bug fixes")), "ver_url", "", "isForcibleUpdate", false))));
        on("/client/app.apk", (r, g) -> Resp.bytes(r, "application/vnd.android.package-archive", apk));
    }

    private void complete(Upload up) {
        // Marked first, so parts arriving later don't complete the upload again.
        up.done = true;
        String name = up.id + "." + up.ext;
        // s.files holds the very array the upload writes into.
        s.files.put(name, up.data);
        Video v = s.videos.get(up.targetId);
        // Only a videos.url upload whose target_id names a video turns it into a replay: vod_url
        // points at the file, state becomes vod, and the room is told.
        if (v != null && "videos.url".equals(up.type)) {
            v.url.vod_url = s.base + "files/" + name;
            v.state = "vod";
            v.publish_at = v.update_at = s.now();
            ws.broadcast(v.video_id, "state", new JsonPrimitive("vod"));
        }
    }

    /** A 96x96 solid PNG whose colour follows the name, so placeholders tell things apart. */
    private static byte[] png(String name) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // The hue comes from the low 8 bits of the name's hash, so there are 256 colours and
            // different names can share one; a hash ending in 0x80 gives hue 128/255.
            int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The update package: a small zip (an APK is a zip) with a placeholder entry. */
    private static byte[] apk() {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                byte[] filler = new byte[64 * 1024];
                // Random bytes barely shrink when zipped, so the package stays close to 64 KiB,
                // and the fixed seed makes it identical on every run.
                new Random(1).nextBytes(filler);
                z.write(filler);
            }
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
