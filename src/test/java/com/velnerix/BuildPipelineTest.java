/*
 * Checks the storage-permission helper against a bare Robolectric activity. The helper must refuse
 * and file a permission request with its own request code while nothing is granted, and return
 * true once the application's shadow holds the grant. The tip string is also read through R, so
 * the app's string resources must resolve in the test build.
 */
package com.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velnerix.huangfeng.R;
import com.velnerix.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The resource pipeline: the app's own code reads its strings through R under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void storagePermissionIsRequestedWithTheAppTipUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With nothing granted, the call returns false and leaves a request on the activity's
        // shadow, whose request code is compared next.
        assertFalse(PermissionUtils.checkAndRequestStoragePermission(activity));
        assertEquals(PermissionUtils.PERMISSION_STORAGE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.getString(R.string._permission_sdcard_tip_default).isEmpty());

        // The grant is made on the application's shadow, so the same check on the activity now
        // passes and the second call returns true.
        shadowOf(activity.getApplication()).grantPermissions(PermissionUtils.PERMISSION_STORAGE);
        assertTrue(PermissionUtils.checkAndRequestStoragePermission(activity));
    }
}
