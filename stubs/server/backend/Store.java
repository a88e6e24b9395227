/*
 * Stand-in for the app's backend server (can't be had): in-memory, serves 127.0.0.1 only.
 * The data model: the entities, the seed data set and the JSON views that the app's beans parse.
 * Every access happens while holding this object's monitor (see Api.handle).
 */
package backend;

import com.google.gson.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;

/**
 * Holds every entity in in-memory maps and lists, with ids made from one counter per prefix, so
 * the first user is "u1" and the first video "v1". seed() fills it with five users, four topics,
 * three categories, twenty-six videos, four gifts, two banners and a few messages. The JSON views
 * serialize an entity with Gson, which leaves out the transient fields, and then add
 * viewer-relative flags and counts. The mutations that raise a user's new-message or new-task flag
 * call notifyAll, so they must run while holding this object's monitor, or they throw
 * IllegalMonitorStateException. page() cuts any list into one page of a reply.
 */
final class Store {
    static final class Binding { boolean qq, weixin, phone; }

    static final class User {
        String user_id, nickname, name = "", photo, signature = "", nickpy = "", announcement = "", birthday = "",
                phone = "", email = "", live_id = "";
        int gender = 1, gift_num;
        long gold, gem, total_gold;
        double register_at;
        Binding binding = new Binding();
        transient Set<String> following = new LinkedHashSet<>();
        transient Map<String, Long> givers = new HashMap<>();          // sender -> gold value given to this user
        transient Map<Integer, Integer> received = new LinkedHashMap<>(); // gift_id -> count
        transient List<Task> tasks = new ArrayList<>();
        transient long rewardGold;
        transient boolean newFollow, newMsg, newTask;
    }

    static final class Url { String rtmp_publish_url = "", rtmp_url = "", hls_url = "", vod_url = ""; }

    static final class Share { String mobile; }

    static final class Video {
        String video_id, title, state, orientation = "vertical", ratio = "720x1280", cover, snapshot = "", category_id, token = "";
        String[] images = new String[0];
        Url url = new Url();
        Share share = new Share();
        int vv;
        long duration;
        double create_at, update_at, expected, publish_at, end_at;
        boolean visible = true, deleted;
        transient String authorId;
        transient List<String> topicIds = new ArrayList<>();
        transient Set<String> likers = new LinkedHashSet<>(), favorers = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();
        transient List<Danmu> danmu = new ArrayList<>();
    }

    static final class TopicShare { String share_url, share_title; }

    static final class Topic {
        String topic_id, title, desc = "";
        TopicShare share = new TopicShare();
        transient String creatorId;
    }

    static final class Cat {
        String category_id, name;
        transient List<String> topicIds = new ArrayList<>();
    }

    static final class Banner {
        String banner_id, action, image, expire_at = "";
        int duration = 5;
        double create_at;
    }

    static final class Gift {
        int gift_id, credit_type, sell_gem_price, product_type = 1;
        long credit_value;
        boolean on_sale = true;
        String product_id, product_name, product_image;
    }

    static final class Task {
        String task_id, title, image, description, btn_desc;
        int task_type, task_status;
        long product_num;
    }

    static final class Comment {
        String comment_id, type = "comment", content, createdTime, liked = "0", like = "0";
        int num;
        double create_at;
        transient String authorId, videoId;
        transient Gift gift;
    }

    static final class Reply {
        String reply_id, content;
        double create_at;
        transient String commentId, fromId, toId;
    }

    static final class Danmu {
        String danmu_id, video_id, kind = "text", data;
        double rtime, create_at;
        transient String authorId;
    }

    static final class Letter {
        String msg_id, content;
        double create_at;
        transient String fromId, toId;
    }

    static final class Msg {
        String msg_id, action, content = "", user_id;
        double create_at;
        transient String operatorId, videoId;
    }

    static final class SysMsg { String msg_id, title, content, image = "", link = "", user_id; double create_at; }

    static final class Upload {
        String id, targetId, type, ext;
        byte[] data;
        BitSet got = new BitSet();
        boolean done;
    }

    static final long[] LEVELS = {0, 10, 50, 100, 200, 500, 1000, 2000, 5000, 10000};
    static final long DAILY_GOLD_CAP = 100;
    // id, type (1 novice, 2 daily), title, reward gold, initial status
    private static final String[][] TASKS = {{"1", "1", "Sign up", "5", "2"}, {"2", "1", "Set a profile photo", "10", "1"},
            {"3", "1", "Follow someone", "5", "1"}, {"4", "2", "Share a video", "10", "1"}, {"5", "2", "Send a gift", "10", "1"}};

    final String base;
    final Notify ws;
    final Rtmp rtmp = new Rtmp();
    final Gson gson;
    final Random rnd = new Random();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> uts = new HashMap<>();      // ut -> user_id
    final Map<String, String> partners = new HashMap<>(); // platform:openid -> user_id
    final Map<String, String> sms = new HashMap<>();      // phone -> last code sent
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final List<Cat> cats = new ArrayList<>();
    final List<Banner> banners = new ArrayList<>();
    final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Reply> replies = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final List<SysMsg> sysMsgs = new ArrayList<>();
    final List<Letter> letters = new ArrayList<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<Map<String, String>> shares = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private long lastMillis;
    boolean anonMsg;
    long holdMillis = 25000;

    Store(String base, Notify ws) {
        this.base = base;
        this.ws = ws;
        JsonSerializer<Double> plain = (d, t, c) -> new JsonPrimitive(BigDecimal.valueOf(d));
        gson = new GsonBuilder().registerTypeAdapter(Double.class, plain).registerTypeAdapter(double.class, plain).create();
        synchronized (this) {
            seed();
        }
    }

    String id(String prefix) {
        return prefix + counters.merge(prefix, 1, Integer::sum);
    }

    /** Wall-clock millis read through Date: Robolectric fakes System.currentTimeMillis in the classes it loads. */
    static long millis() {
        return new Date().getTime();
    }

    /** Epoch seconds, strictly increasing so that lrt acks never hit two items at once. */
    double now() {
        lastMillis = Math.max(lastMillis + 1, millis());
        return lastMillis / 1000.0;
    }

    static BigDecimal t(double d) {
        return BigDecimal.valueOf(d);
    }

    // ---- seed ----

    private void seed() {
        double now = now();
        String[] names = {"Xiao Ming", "Lily", "Game King", "Dancer Amy", "Chef Wu"};
        for (int i = 0; i < names.length; i++) {
            User u = newUser(names[i], "1380000000" + (i + 1));
            u.gender = i % 2 == 0 ? 1 : 2;
            u.gold = 200;
            u.gem = 100;
            u.total_gold = i * 60;
            u.signature = "Hello from " + names[i];
            u.register_at = now - 86400 * (30 - i);
        }
        follow("u1", "u2");
        follow("u1", "u3");
        follow("u2", "u1");
        follow("u4", "u1");
        String[][] tps = {{"funny", "Things that make you laugh"}, {"dance", "Moves"}, {"esports", "Pro play"}, {"food", "Cooking"}};
        for (String[] tp : tps) topicByTitle(tp[0], users.get("u2")).desc = tp[1];
        String[][] cs = {{"Games", "t3"}, {"Music", "t2"}, {"Lifestyle", "t1"}};
        for (int i = 0; i < cs.length; i++) {
            Cat c = new Cat();
            c.category_id = String.valueOf(i + 1);
            c.name = cs[i][0];
            c.topicIds.add(cs[i][1]);
            cats.add(c);
        }
        cats.get(2).topicIds.add("t4");
        String[] words = {"Boss fight", "Epic win", "Morning jam", "Street food", "Speedrun", "Guitar cover", "Cat video", "Pasta night"};
        for (int i = 1; i <= 26; i++) {
            String cat = i <= 14 ? "1" : i <= 21 ? "2" : "3";
            String state = i % 7 == 3 ? "live" : i % 7 == 5 ? "forecast" : "vod";
            User a = users.get(i % 5 == 1 ? "u1" : "u" + (2 + i % 4));
            Video v = newVideo(a, words[i % words.length] + " " + i, cat, state, now - (30 - i) * 3600);
            if (i % 2 == 0) v.topicIds.add("t" + (1 + i / 2 % 4));
            v.vv = i * 37 % 500;
            if (state.equals("forecast")) v.expected = now + i * 3600;
            if (i % 3 == 0) v.likers.add("u" + (1 + i % 5));
            if (state.equals("vod")) {
                v.duration = 60 + i;
                addDanmu(v, users.get("u2"), "First!", 1.0);
                addDanmu(v, users.get("u3"), "So good", 3.5);
            }
            if (i % 2 == 0 && !state.equals("forecast")) {
                Comment c = addComment(v, users.get("u3"), "Nice one!");
                addReply(c, a, null, "Thanks!");
            }
        }
        int[][] gs = {{1, 1, 1}, {2, 1, 10}, {3, 2, 50}, {4, 2, 500}};
        String[] gn = {"Flower", "Cake", "Sports car", "Rocket"};
        for (int[] g : gs) {
            Gift gf = new Gift();
            gf.gift_id = g[0];
            gf.credit_type = g[1];
            gf.credit_value = g[2];
            gf.sell_gem_price = g[1] == 2 ? g[2] : 0;
            gf.product_id = "p" + g[0];
            gf.product_name = gn[g[0] - 1];
            gf.product_image = base + "img/gift_" + g[0] + ".png";
            gifts.put(gf.gift_id, gf);
        }
        for (int i = 1; i <= 2; i++) {
            Banner b = new Banner();
            b.banner_id = "b" + i;
            b.action = i == 1 ? base + "share/page/v1" : "playsdk://user/u2";
            b.image = base + "img/banner_" + i + ".png";
            b.create_at = now;
            banners.add(b);
        }
        sysMsg("all", "Welcome", "Welcome to the app!");
        videos.get("v1").likers.add("u2");
        opMsg(users.get("u2"), users.get("u1"), "like", videos.get("v1"), "");
        Letter l = new Letter();
        l.msg_id = id("l");
        l.fromId = "u2";
        l.toId = "u1";
        l.content = "Hi there!";
        l.create_at = now();
        letters.add(l);
    }

    // ---- mutations ----

    User newUser(String nickname, String phone) {
        User u = new User();
        u.user_id = id("u");
        u.nickname = nickname;
        u.nickpy = nickname.toLowerCase(Locale.ROOT);
        u.phone = phone;
        u.binding.phone = !phone.isEmpty();
        u.photo = base + "img/user_" + u.user_id + ".png";
        u.register_at = now();
        for (String[] t : TASKS) {
            Task k = new Task();
            k.task_id = t[0];
            k.task_type = Integer.parseInt(t[1]);
            k.title = t[2];
            k.description = t[2] + " to earn " + t[3] + " gold";
            k.product_num = Long.parseLong(t[3]);
            k.task_status = Integer.parseInt(t[4]);
            k.image = base + "img/task_" + t[0] + ".png";
            u.tasks.add(k);
        }
        users.put(u.user_id, u);
        return u;
    }

    User byPhone(String phone) {
        for (User u : users.values()) if (!phone.isEmpty() && phone.equals(u.phone)) return u;
        return null;
    }

    String newUt(User u) {
        String ut = UUID.randomUUID().toString().replace("-", "");
        uts.put(ut, u.user_id);
        return ut;
    }

    String utOf(User u) {
        for (Map.Entry<String, String> e : uts.entrySet()) if (e.getValue().equals(u.user_id)) return e.getKey();
        return newUt(u);
    }

    boolean follow(String from, String to) {
        return users.get(from).following.add(to);
    }

    Video newVideo(User author, String title, String cat, String state, double at) {
        Video v = new Video();
        v.video_id = id("v");
        v.authorId = author.user_id;
        v.title = title;
        v.category_id = cat;
        v.state = state;
        v.create_at = v.update_at = at;
        v.cover = base + "img/cover_" + v.video_id + ".png";
        v.share.mobile = base + "share/page/" + v.video_id;
        if (state.equals("live")) {
            v.url.rtmp_publish_url = v.url.rtmp_url = "rtmp://127.0.0.1:" + base.replaceAll(".*:(\\d+)/$", "$1") + "/live/" + v.video_id;
            v.publish_at = at;
            author.live_id = v.video_id;
        } else if (state.equals("vod")) {
            v.url.vod_url = base + "media/" + v.video_id + ".mp4";
            v.publish_at = at;
        }
        videos.put(v.video_id, v);
        return v;
    }

    Topic topicByTitle(String title, User creator) {
        for (Topic t : topics.values()) if (t.title.equalsIgnoreCase(title)) return t;
        Topic t = new Topic();
        t.topic_id = id("t");
        t.title = title;
        t.creatorId = creator.user_id;
        t.share.share_url = base + "share/topic/" + t.topic_id;
        t.share.share_title = "#" + title + "#";
        topics.put(t.topic_id, t);
        return t;
    }

    void finish(Video v) {
        v.state = "finish";
        v.end_at = v.update_at = now();
        v.duration = (long) (v.end_at - v.publish_at);
        v.url.vod_url = base + "media/" + v.video_id + ".mp4";
        User a = users.get(v.authorId);
        if (v.video_id.equals(a.live_id)) a.live_id = "";
        rtmp.close(v.video_id);
        ws.broadcast(v.video_id, "state", new JsonPrimitive("finish"));
    }

    Danmu addDanmu(Video v, User u, String text, double rtime) {
        Danmu d = new Danmu();
        d.danmu_id = id("d");
        d.video_id = v.video_id;
        d.authorId = u.user_id;
        d.data = text;
        d.rtime = rtime;
        d.create_at = now();
        v.danmu.add(d);
        return d;
    }

    Comment addComment(Video v, User u, String content) {
        Comment c = new Comment();
        c.comment_id = id("cm");
        c.videoId = v.video_id;
        c.authorId = u.user_id;
        c.content = content;
        c.create_at = now();
        c.createdTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) (c.create_at * 1000)));
        comments.put(c.comment_id, c);
        return c;
    }

    Reply addReply(Comment c, User from, String toId, String content) {
        Reply r = new Reply();
        r.reply_id = id("r");
        r.commentId = c.comment_id;
        r.fromId = from.user_id;
        r.toId = toId;
        r.content = content;
        r.create_at = now();
        replies.put(r.reply_id, r);
        return r;
    }

    List<Reply> repliesOf(Comment c) {
        List<Reply> l = new ArrayList<>();
        for (Reply r : replies.values()) if (r.commentId.equals(c.comment_id)) l.add(r);
        return l;
    }

    /** An operation message (follow, like, comment, reply, gift) for {@code to}; none for one's own acts. */
    void opMsg(User op, User to, String type, Video v, String content) {
        if (to == null || op == to) return;
        Msg m = new Msg();
        m.msg_id = id("m");
        m.action = type;
        m.operatorId = op.user_id;
        m.user_id = to.user_id;
        m.videoId = v == null ? null : v.video_id;
        m.content = content;
        m.create_at = now();
        msgs.add(m);
        to.newMsg = true;
        notifyAll();
    }

    /** A system message for one user, or for everyone (also logged-out clients) when uid is "all". */
    SysMsg sysMsg(String uid, String title, String content) {
        SysMsg m = new SysMsg();
        m.msg_id = id("s");
        m.user_id = uid;
        m.title = title;
        m.content = content;
        m.create_at = now();
        sysMsgs.add(m);
        for (User u : users.values()) if (uid.equals("all") || uid.equals(u.user_id)) u.newMsg = true;
        if (uid.equals("all")) anonMsg = true;
        notifyAll();
        return m;
    }

    /** Moves a task from "not done" to "claimable" and raises the user's has_new_task flag. */
    void progress(User u, String taskId) {
        for (Task k : u.tasks) {
            if (k.task_id.equals(taskId) && k.task_status == 1) {
                k.task_status = 2;
                u.newTask = true;
                notifyAll();
            }
        }
    }

    String saveFile(byte[] data, String ext) {
        String name = id("f") + "." + ext;
        files.put(name, data);
        return base + "files/" + name;
    }

    // ---- JSON views (viewer-relative where the beans say so) ----

    static int level(long totalGold) {
        int l = 0;
        for (long g : LEVELS) if (totalGold >= g) l++;
        return l;
    }

    JsonObject user(User u, User viewer) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.addProperty("level", level(u.total_gold));
        o.addProperty("is_followed", viewer != null && viewer.following.contains(u.user_id));
        o.addProperty("is_following", viewer != null && u.following.contains(viewer.user_id));
        int followers = 0, vids = 0, favs = 0;
        for (User x : users.values()) if (x.following.contains(u.user_id)) followers++;
        for (Video v : videos.values()) {
            if (!v.deleted && v.authorId.equals(u.user_id)) vids++;
            if (!v.deleted && v.favorers.contains(u.user_id)) favs++;
        }
        o.addProperty("follower_count", followers);
        o.addProperty("following_count", u.following.size());
        o.addProperty("video_count", vids);
        o.addProperty("favor_count", favs);
        return o;
    }

    JsonObject video(Video v, User viewer) {
        JsonObject o = gson.toJsonTree(v).getAsJsonObject();
        String me = viewer == null ? "" : viewer.user_id;
        if (!v.authorId.equals(me)) o.getAsJsonObject("url").addProperty("rtmp_publish_url", "");
        o.add("author", user(users.get(v.authorId), viewer));
        JsonArray ts = new JsonArray();
        for (String id : v.topicIds) ts.add(topic(topics.get(id)));
        o.add("topics", ts);
        int cc = 0;
        for (Comment c : comments.values()) if (c.videoId.equals(v.video_id)) cc++;
        o.addProperty("comment_count", cc);
        o.addProperty("like_count", v.likers.size());
        o.addProperty("online", ws.count(v.video_id));
        o.addProperty("is_online", "live".equals(v.state));
        o.addProperty("liked", v.likers.contains(me));
        o.addProperty("favored", v.favorers.contains(me));
        o.addProperty("subscribed", v.subscribers.contains(me));
        return o;
    }

    JsonObject topic(Topic t) {
        JsonObject o = gson.toJsonTree(t).getAsJsonObject();
        o.add("user", user(users.get(t.creatorId), null));
        return o;
    }

    JsonObject category(Cat c) {
        JsonObject o = gson.toJsonTree(c).getAsJsonObject();
        JsonArray ts = new JsonArray();
        for (String id : c.topicIds) ts.add(topic(topics.get(id)));
        o.add("topic", ts);
        return o;
    }

    JsonObject comment(Comment c, User viewer) {
        JsonObject o = gson.toJsonTree(c).getAsJsonObject();
        o.add("author", user(users.get(c.authorId), viewer));
        List<Reply> rs = repliesOf(c);
        o.addProperty("reply", String.valueOf(rs.size()));
        JsonArray a = new JsonArray();
        for (Reply r : rs.subList(0, Math.min(3, rs.size()))) a.add(reply(r));
        o.add("replies", a);
        if (c.gift != null) o.add("product", gson.toJsonTree(c.gift));
        return o;
    }

    JsonObject reply(Reply r) {
        JsonObject o = gson.toJsonTree(r).getAsJsonObject();
        o.addProperty("comment_id", r.commentId);
        o.add("reply_from", user(users.get(r.fromId), null));
        if (r.toId != null) o.add("reply_to", user(users.get(r.toId), null));
        return o;
    }

    JsonObject danmu(Danmu d) {
        JsonObject o = gson.toJsonTree(d).getAsJsonObject();
        o.add("author", user(users.get(d.authorId), null));
        return o;
    }

    /** A letter as seen by {@code viewer}: type 1 received (target = sender), 2 sent (target = receiver). */
    JsonObject letter(Letter l, User viewer) {
        JsonObject o = gson.toJsonTree(l).getAsJsonObject();
        boolean received = l.toId.equals(viewer.user_id);
        o.addProperty("type", received ? 1 : 2);
        o.add("target", user(users.get(received ? l.fromId : l.toId), viewer));
        o.addProperty("user_id", viewer.user_id);
        return o;
    }

    JsonObject msg(Msg m) {
        JsonObject o = gson.toJsonTree(m).getAsJsonObject();
        o.add("operator", user(users.get(m.operatorId), null));
        Video v = m.videoId == null ? null : videos.get(m.videoId);
        if (v != null) {
            o.addProperty("obj_id", v.video_id);
            JsonObject obj = new JsonObject();
            obj.addProperty("video_id", v.video_id);
            obj.addProperty("title", v.title);
            obj.addProperty("cover", v.cover);
            obj.addProperty("isLive", "live".equals(v.state));
            o.add("obj", obj);
        }
        return o;
    }

    /**
     * One page of a list: page paging when "page" is sent (1-based; maxs echoes the page), otherwise the
     * maxs cursor (an offset; "0" first). nbr is the page size (8 by default). end_page is true on the
     * last page and whenever the page is empty.
     */
    <T> JsonObject page(Map<String, String> p, String key, List<T> items, Function<T, JsonElement> f) {
        int nbr = Api.num(p.get("nbr"), 8);
        if (nbr <= 0) nbr = 8;
        int from, pg = 0;
        if (p.containsKey("page")) {
            pg = Math.max(1, Api.num(p.get("page"), 1));
            from = (pg - 1) * nbr;
        } else {
            from = Math.max(0, Api.num(p.get("maxs"), 0));
        }
        int to = Math.max(from, Math.min(items.size(), from + nbr));
        JsonArray a = new JsonArray();
        for (int i = from; i < to; i++) a.add(f.apply(items.get(i)));
        JsonObject o = new JsonObject();
        o.add(key, a);
        o.addProperty("maxs", String.valueOf(pg > 0 ? pg : to));
        o.addProperty("end_page", to >= items.size() || a.size() == 0);
        return o;
    }
}
