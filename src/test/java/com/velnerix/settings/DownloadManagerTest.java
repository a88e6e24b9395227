/*
 * Downloads the server's apk through DownloadManager, stopping it partway, resuming it and
 * checking the file it ends with. The expected bytes are read straight from the URL first. One
 * listener serves both starts: its progress handler asks for a stop once a quarter is read, onStop
 * counts stops, and onFinish records the final path. After the stop, the stored task must be
 * paused with a partial byte count; starting again from that stored record must end with identical
 * bytes at the path DownloadUtils.getGameAppFile gives for the same id and version.
 */
package com.velnerix.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnerix.AppHarness;
import com.velnerix.util.DownloadUtils;
import com.velnerix.youplay.download.DownloadManager;
import com.velnerix.youplay.download.bean.DownloadTaskInfo;
import com.velnerix.youplay.download.network.MyDownloadListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    @Test
    public void downloadIsStoppedResumedAndEndsWithTheSameBytes() throws Exception {
        AppHarness.launchHome();
        // The same URL read directly gives the bytes the finished file must equal.
        String url = AppHarness.server().baseUrl() + "client/app.apk";
        byte[] expected;
        try (InputStream in = new URL(url).openStream()) {
            expected = in.readAllBytes();
        }
        DownloadTaskInfo info = new DownloadTaskInfo();
        // The id "game-1" and version "2" set here are the pair passed to getGameAppFile at the
        // end.
        info.dlDownloadId = "game-1";
        info.dlUri = url;
        info.dlTitle = "Game";
        info.dlVersion = "2";
        DownloadManager manager = DownloadManager.Default(AppHarness.app());
        AtomicInteger stops = new AtomicInteger();
        AtomicReference<String> finished = new AtomicReference<>();
        MyDownloadListener listener = new MyDownloadListener("DownloadManagerTest") {
            public void onProgress(long read, long max) {
                // A stop is asked for only while stops is still 0; with max 4000 that happens once
                // read reaches 1000, and after onStop counts 1 later progress no longer stops, so
                // the second start can run to the end.
                if (read >= max / 4 && stops.get() == 0) {
                    manager.stop("game-1");
                }
            }

            public void onStop() {
                stops.incrementAndGet();
            }

            public void onFinish(String path) {
                finished.set(path);
            }

            public void onError(int errorCode) {
                // Any error reported by the manager ends in an AssertionError instead of being
                // ignored.
                throw new AssertionError("download error " + errorCode);
            }

            public void onCancel(String downloadId) {
            }

            public void onPending() {
            }

            public void onRunning() {
            }
        };
        manager.start(DownloadUtils.getRequest(info), listener);
        assertTrue(AppHarness.waitFor(() -> stops.get() == 1));
        DownloadTaskInfo paused = manager.queryDownloadTaskByDownloadId("game-1");
        assertTrue(paused.isPause());
        // The stored byte count lies strictly between 0 and the full size, so the download did
        // stop partway.
        assertTrue(paused.dlCurrentBytes > 0 && paused.dlCurrentBytes < expected.length);

        // The request is built from the stored paused record, not from the fresh info object.
        manager.start(DownloadUtils.getRequest(paused), listener);
        assertTrue(AppHarness.waitFor(() -> finished.get() != null));
        // The whole file is compared with the bytes read directly.
        assertArrayEquals(expected, Files.readAllBytes(new File(finished.get()).toPath()));
        assertTrue(manager.queryDownloadTaskByDownloadId("game-1").isSuccess());
        assertEquals(new File(finished.get()), DownloadUtils.getGameAppFile(AppHarness.app(), "game-1", "2"));
    }
}
