/*
 * Checks with Robolectric that creating AppActivity is enough to start the first permission
 * request. The last request recorded on the shadow activity must use code 1001 and list fine
 * before coarse location.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @After
    public void tearDown() {
        // PermissionHelper's state is static, so it is released after each test to keep it from
        // leaking into the next one.
        PermissionHelper.release();
    }

    @Test
    public void startAsksForForegroundLocation() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }
}
