/*
 * Stand-in for the app's backend server (can't be had): in-memory, serves 127.0.0.1 only.
 *
 * StubServer server = StubServer.start();   // free ports on 127.0.0.1; server.stop() when done
 *
 * HTTP (one port; every route takes GET and POST; query, form, multipart and JSON body merged; "//"
 * collapsed; a second '?' in the query tolerated; replies application/json; charset=utf-8 in the
 * envelope {"status":0,"errmsg":"","data":...}; -10009 = unknown or missing ut on a login call):
 *   /entrypoint                       bootstrap: {"entrypoint":"http://127.0.0.1:PORT/","danmu":"ws://127.0.0.1:WSPORT"}
 *   /users/sms_code, /users/verify_sms_code, /users/register_phone, /users/login, /partner/users/login,
 *   /users/refresh_token, /users/binding, /users/level/info, /credit/user, /user/follow-user,
 *   /user/unfollow-user, /users/share, /users/{uid}, /users/{uid}/modify-info, /users/{uid}/live_video
 *   /users/{uid}/followers, /users/{uid}/followings          (chosen paths; maxs paging, data.users)
 *   /home, /categories, /videos/category/{cid}/latest|popular|forecast|subscribe-forecast,
 *   /videos/topic/{tid}, /videos/user/{uid}[/forecast|/favors], /hot-search, /search
 *   /videos (create live or forecast), /videos/{id} (view, or edit by the owner), /videos/{id}/finish,
 *   /videos/{id}/delete, /videos/{id}/danmu (list; with "text" = send; on a VOD it is also a comment), /videos/user/[un]like-video,
 *   [un]favorite-video, [un]subscribe-forecast, /user/report-video, /share/page/{id} (HTML)
 *   /videos/{id}/comments             (chosen: comment list, maxs paging, data.comments)
 *   /comments/create                  (chosen: ut, video_id, content -> data.comment)
 *   /comments/delete                  (chosen: ut, comment_id; the comment's author or the video's owner)
 *   /replies/create, /comment/{cid}/replies, /replies/{rid}/delete
 *   /topic/popular, /topic/new, /topic/{id}, /topic/{id}/update-topic
 *   /gifts/all_gifts, /gifts/user_gifts, /gifts/send_gift, /gifts/top_users, /task/user_tasks, /task/receive_reward
 *   /messages/home, /messages/delete, /letters/detail, /letters/delete, /letters/send, /async/msg (long poll)
 *   /upload/upload-small-file, and for the lfupload host (uploadBaseUrl(), the same host:port):
 *   /videos/new-video, /upload/upload-large-file, PUT /upload/{file_id} (strict raw reply)
 *   /img/{name}.png (placeholder), /media/{id}.mp4 and /files/{name} (bytes, Range), /client/ver_hf.json
 *   (update JSON), /client/app.apk (Range)
 * WebSocket: ws://127.0.0.1:WSPORT/notify/ws/videos/{video_id} (see Notify).
 * Live ingest: a live created by POST /videos publishes to its own listener (see Rtmp); liveBytes(id).
 *
 * Seed: users u1..u5 ("Xiao Ming", "Lily", "Game King", "Dancer Amy", "Chef Wu"), phones 13800000001..5,
 * 200 gold and 100 gems each; categories "1" Games, "2" Music, "3" Lifestyle; videos v1..v26 (live: v3 by u5,
 * v10 by u4, v17 by u3, v24 by u2; forecasts v5, v12, v19, v26; the rest vod); topics t1..t4; gifts 1 Flower
 * (1 gold), 2 Cake (10 gold), 3 Sports car (50 gems), 4 Rocket (500 gems); tasks 1..5 per user (task 1 is
 * claimable at once; 2 photo upload, 3 follow, 4 share, 5 send a gift make the others claimable).
 */
package backend;

import com.google.gson.JsonObject;

public final class StubServer {
    private final Http http;
    private final Notify ws;
    private final Store store;

    private StubServer() throws Exception {
        http = new Http();
        ws = new Notify();
        ws.open();
        store = new Store(baseUrl(), ws);
        ws.stateOf = id -> {
            synchronized (store) {
                Store.Video v = store.videos.get(id);
                return v == null ? "" : v.state;
            }
        };
        http.handler = new Api(store, ws)::handle;
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in server did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.port() + "/";
    }

    /** The bootstrap URL (HttpManager's entry point). */
    public String entryPointUrl() {
        return baseUrl() + "entrypoint";
    }

    /** The lfupload host (VideoFilesManager's prefix): the same host:port, so the raw PUT parts land here. */
    public String uploadBaseUrl() {
        return baseUrl();
    }

    /** The app-update version JSON (version_code 2; apk_url on this server). */
    public String updateUrl() {
        return baseUrl() + "client/ver_hf.json";
    }

    public String danmuUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    /** Stops answering on the HTTP port (connects are refused), keeping the store, until resume(). */
    public void pause() {
        http.pause();
    }

    /** Takes connections again on the same port after pause(). */
    public void resume() {
        try {
            http.listen(http.port());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.close();
        store.rtmp.stop();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The last SMS code sent to this phone and not yet used by a login or registration, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.sms.get(phone);
        }
    }

    /** A user (by user_id or phone) as he sees himself, plus "ut": a valid token for him. Null if unknown. */
    public JsonObject user(String uidOrPhone) {
        synchronized (store) {
            Store.User u = store.users.containsKey(uidOrPhone) ? store.users.get(uidOrPhone) : store.byPhone(uidOrPhone);
            if (u == null) return null;
            JsonObject o = store.user(u, u);
            o.addProperty("ut", store.utOf(u));
            return o;
        }
    }

    /** A video as an anonymous viewer sees it (deleted ones too), or null. */
    public JsonObject video(String videoId) {
        synchronized (store) {
            Store.Video v = store.videos.get(videoId);
            return v == null ? null : store.video(v, null);
        }
    }

    /** Bytes of live stream received for this video (FLV header and tags), 0 if none. */
    public long liveBytes(String videoId) {
        return store.rtmp.bytes(videoId);
    }

    /** How long /async/msg holds a request when nothing changes (25 s by default). */
    public void setHoldMillis(long millis) {
        synchronized (store) {
            store.holdMillis = millis;
            store.notifyAll();
        }
    }

    /** Adds a system message for one user, or for everyone (logged-out clients too) when uid is null. */
    public void pushSystemMessage(String uid, String title, String content) {
        synchronized (store) {
            store.sysMsg(uid == null ? "all" : uid, title, content);
        }
    }

    /** The same with a link (an http URL, an intent command or playsdk://user/{id}) that the notice opens. */
    public void pushSystemMessage(String uid, String title, String content, String link) {
        synchronized (store) {
            store.sysMsg(uid == null ? "all" : uid, title, content).link = link;
        }
    }

    /** The bytes of the large file uploaded in parts for this target (a video_id) once complete, else null. */
    public byte[] uploadedFile(String targetId) {
        synchronized (store) {
            for (Store.Upload up : store.uploads.values()) if (up.done && up.targetId.equals(targetId)) return up.data.clone();
            return null;
        }
    }

    /** The params of each /users/share call so far, oldest first. */
    public java.util.List<java.util.Map<String, String>> shares() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.shares);
        }
    }

    /** The params of each /user/report-video call so far, oldest first. */
    public java.util.List<java.util.Map<String, String>> reports() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.reports);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start();
        System.out.println("entry point: " + s.entryPointUrl());
        System.out.println("base:        " + s.baseUrl());
        System.out.println("danmu:       " + s.danmuUrl());
        System.out.println("upload base: " + s.uploadBaseUrl());
        System.out.println("update:      " + s.updateUrl());
        Thread.currentThread().join();
    }
}
