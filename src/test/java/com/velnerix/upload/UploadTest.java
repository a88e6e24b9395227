/*
 * Exercises the video upload library and the watch history. start() logs in, gives the library its
 * context and the test server's upload base URL, initialises VideoFilesManager with the user's ut
 * and registers a receiver that collects every upload broadcast. record() writes a random video
 * and a cover under the app data path and stores an SRVideo row for PKG; the upload tests then
 * start ServiceFilesMan and judge the outcome from the collected broadcasts through reported().
 * The history test plays videos through PlayerAty and reads VideoObject rows for the logged-in
 * user.
 */
package com.velnerix.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.velnerix.AppHarness;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MediaBean;
import com.velnerix.lfupload.ServiceFilesMan;
import com.velnerix.lfupload.VideoFilesManager;
import com.velnerix.lfupload.manager.RuntimeManager;
import com.velnerix.lfupload.pojo.SRVideo;
import com.velnerix.lfupload.pojo.SRVideoStatus;
import com.velnerix.pojo.VideoObject;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.PlayerAty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    private static final String PKG = "com.velnerix.anchor";
    /**
     * The VideoFilesManager singleton, shared by every test in this class.
     */
    private final VideoFilesManager files = VideoFilesManager.getInstance();
    /**
     * A copy-on-write list lets reported() iterate while the receiver adds broadcasts, without a
     * ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    /** The app started and logged in; the upload library set up as its host does, pointed at the stand-in. */
    private void start() {
        AppHarness.launchHome();
        AppHarness.loginAs("13800000003");
        RuntimeManager.initContext(AppHarness.app());
        VideoFilesManager.STRURL_VideoApiPREF = AppHarness.server().uploadBaseUrl();
        files.init(UserCenter.user().ut, "playsdk");
        ServiceFilesMan.registerReceiver_VidUp(AppHarness.app(), new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
    }

    /** A recording with its cover, registered in the local database. */
    private SRVideo record(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with size makes the content repeatable per size: two 4096-byte records
        // get identical bytes.
        new Random(size).nextBytes(data);
        File video = new File(files.getAppDataPath(name + ".mp4"));
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), data);
        // The cover holds three bytes; no test checks its content.
        Files.write(new File(files.getAppDataPath(name + ".jpg")).toPath(), new byte[]{1, 2, 3});
        SRVideo v = new SRVideo();
        // path and thumbnail are stored relative to the app data path, the same names passed to
        // getAppDataPath above.
        v.path = name + ".mp4";
        v.thumbnail = name + ".jpg";
        v.description = name;
        v.width = 1280;
        v.height = 720;
        v.duration = 30;
        // NotUpload and PKG are what the first test relies on to find the row in
        // listLocalVideos(PKG) and getLocalVideosCount(PKG).
        v.status = SRVideoStatus.NotUpload;
        v.appPackage = PKG;
        v.recordTime = new Date();
        // insertOrUpdate must succeed; the tests then use v._id to address the row.
        assertTrue(v.insertOrUpdate());
        return v;
    }

    private boolean reported(String extra) {
        for (Intent i : broadcasts) {
            // Any broadcast carrying the extra counts, except EXT_VIDUP_UpFile, which counts only
            // when its boolean is true; an UpFile broadcast with false is ignored.
            if (i.hasExtra(extra) && (!extra.equals(ServiceFilesMan.EXT_VIDUP_UpFile) || i.getBooleanExtra(extra, false))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void localVideoIsRegisteredListedAndRemoved() throws Exception {
        start();
        // Counts are compared with before, since the database may already hold rows for PKG.
        int before = SRVideo.getLocalVideosCount(PKG);
        SRVideo v = record("local", 4096);
        assertEquals("local.mp4", files.getVideoLocal(v._id).path);
        // The new record is expected first in listLocalVideos.
        assertEquals(v._id, SRVideo.listLocalVideos(PKG).get(0)._id);
        assertEquals(before + 1, SRVideo.getLocalVideosCount(PKG));
        assertTrue(files.removeVideo_loc(v._id));
        assertNull(files.getVideoLocal(v._id));
        assertFalse(new File(files.getAppDataPath("local.mp4")).exists());
        // Removing an id already removed must return false.
        assertFalse(files.removeVideo_loc(v._id));
        assertEquals(before, SRVideo.getLocalVideosCount(PKG));
    }

    @Test
    public void videoUploadsInPartsAndTheServerHoldsTheSameBytes() throws Exception {
        start();
        // 3 << 20 is 3 MiB (3,145,728 bytes), which the test name expects to go up in parts.
        SRVideo v = record("clip", 3 << 20);
        // uploadVideo returns true before the service starts; the transfer and its broadcasts only
        // come once ServiceFilesMan runs.
        assertTrue(files.uploadVideo(v._id));
        AppHarness.startService(ServiceFilesMan.class);
        // Waiting for either outcome makes a failure show as an error broadcast rather than a
        // timeout; the next line then rejects that error.
        assertTrue(AppHarness.waitFor(() -> reported(ServiceFilesMan.EXT_VIDUP_UpFile) || reported(ServiceFilesMan.EXT_VIDUP_Error)));
        assertFalse(reported(ServiceFilesMan.EXT_VIDUP_Error));
        // The upload fills remoteVideoId in the local row; the server's stored bytes must match
        // the file and the video's state must be "vod".
        String remoteId = files.getVideoLocal(v._id).remoteVideoId;
        assertArrayEquals(Files.readAllBytes(new File(files.getAppDataPath("clip.mp4")).toPath()),
                AppHarness.server().uploadedFile(remoteId));
        assertEquals("vod", AppHarness.server().video(remoteId).get("state").getAsString());
    }

    @Test
    public void cancelledUploadStopsAndReportsIt() throws Exception {
        start();
        SRVideo v = record("cancel", 3 << 20);
        files.uploadVideo(v._id);
        AppHarness.startService(ServiceFilesMan.class);
        // Spins for up to 5 s until the upload is running, so the cancel reaches an active
        // transfer.
        long end = System.currentTimeMillis() + 5000;
        while (!files.isVideoUploading(v._id, null) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(files.uploadCancel(v._id));
        // Both the error broadcast and the end of uploading are required before the codes are
        // checked.
        assertTrue(AppHarness.waitFor(() -> reported(ServiceFilesMan.EXT_VIDUP_Error) && !files.isVideoUploading(v._id, null)));
        // Each error broadcast must carry ERRC_FMAN_USERABORT as its code.
        for (Intent i : broadcasts) {
            if (i.hasExtra(ServiceFilesMan.EXT_VIDUP_Error)) {
                assertEquals(VideoFilesManager.ERRC_FMAN_USERABORT, i.getIntExtra(ServiceFilesMan.EXT_VIDUP_Error, 0));
            }
        }
        assertFalse(reported(ServiceFilesMan.EXT_VIDUP_UpFile));
    }

    @Test
    public void watchHistoryKeepsTheVideosWatchedNewestFirst() throws Exception {
        HomeAty home = AppHarness.launchHome();
        AppHarness.loginAs("13800000005");
        // A where-clause that limits history rows to the logged-in user.
        String mine = "user_id = '" + UserCenter.user().user_id + "'";
        // v1, v2, then v1 again: replaying v1 must bring it back to the front, not add a second
        // row.
        for (String id : new String[]{"v1", "v2", "v1"}) {
            PlayerAty.start(home, new Gson().fromJson(AppHarness.server().video(id), MediaBean.class));
            PlayerAty player = AppHarness.follow();
            assertTrue(AppHarness.waitFor(() -> {
                List<VideoObject> h = VideoObject.getAll(mine);
                return !h.isEmpty() && id.equals(h.get(0).video_id);
            }));
            player.finish();
            // More than a second passes between viewings before the next one starts.
            Thread.sleep(1100);
        }
        List<VideoObject> history = VideoObject.getAll(mine);
        assertEquals("v1", history.get(0).video_id);
        assertEquals("v2", history.get(1).video_id);
        // No v1 row may remain after index 0, so the replay left no duplicate.
        assertFalse(history.subList(1, history.size()).stream().anyMatch(h -> "v1".equals(h.video_id)));
    }
}
