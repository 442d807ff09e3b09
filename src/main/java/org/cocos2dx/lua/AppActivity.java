/*
 * Starts location permission handling as soon as the activity is created: onCreate hands the
 * activity to PermissionHelper, registers itself as the callback and asks for permissions at once.
 * Android's permission results are passed back into the helper, which reports each outcome through
 * the two callback methods; here those methods only log.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The start: joins PermissionHelper to Android. The cocos2d-x engine and its Lua bridge are not
 * part of this repository.
 */
public class AppActivity extends Activity implements PermissionHelper.PermissionCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before the request, because the helper checks and asks for permissions
        // through this activity.
        PermissionHelper.init(this);
        PermissionHelper.setCallback(this);
        PermissionHelper.requestLocationPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; after release the tests see every check return false
        // and requests ask nothing.
        PermissionHelper.release();
        super.onDestroy();
    }

    @Override
    public void onPermissionResult(boolean granted, String permission) {
        Log.d("AppActivity", "Permission result: " + permission + " granted=" + granted);
    }

    @Override
    public void onPermissionPermanentlyDenied(String permission) {
        Log.d("AppActivity", "Permission permanently denied: " + permission);
    }
}
