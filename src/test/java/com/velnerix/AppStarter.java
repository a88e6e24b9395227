package com.velnerix;

import android.app.Activity;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app (README: the start command): the backend stand-in on 127.0.0.1, then the
 * manifest's launcher under Robolectric, twice (a first run, then a second); each screen reached is
 * printed and saved as a PNG under target/screens. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {
    private int shot;

    @Test
    public void start() {
        new File("target/screens").mkdirs();
        System.out.println("backend stand-in: " + AppHarness.server().baseUrl());
        for (int run = 1; run <= 2; run++) {
            System.out.println("run " + run + ": launching " + AppHarness.app().getPackageName());
            Activity screen = AppHarness.launch();
            show(screen);
            if (screen instanceof GuideActivity) {
                screen.findViewById(R.id.btn_start).performClick();
                show(AppHarness.follow());
            }
        }
    }

    private void show(Activity screen) {
        AppHarness.waitFor(() -> false, 1500);
        String png = String.format("target/screens/%02d-%s.png", ++shot, screen.getClass().getSimpleName());
        AppHarness.snapshot(screen, png);
        System.out.println("screen: " + screen.getClass().getName() + " -> " + png);
    }
}
