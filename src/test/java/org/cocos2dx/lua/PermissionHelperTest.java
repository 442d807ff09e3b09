/*
 * Exercises PermissionHelper's static API against a Robolectric-built AppActivity. Shadows fake
 * the Android level, manufacturer, emulator fingerprint, granted permissions, rationale flags and
 * which intents resolve. Each helper that changes build data calls init again, because the
 * expected behaviour depends on device facts taken at init. A recording callback turns every
 * outcome into a string in events, so tests can assert their exact order. tearDown restores
 * SDK_INT and releases the helper, because both are static and shared across tests.
 */
package org.cocos2dx.lua;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    /**
     * Kept so tearDown and sdk(SDK) can restore the runner's real level; tests whose names mention
     * Android 14 rely on this default.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private AppActivity activity;
    /**
     * Entries look like "true <permission>" or "permanently denied <permission>", in the order the
     * callback received them.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() runs onCreate, so the helper is already initialised and has made one request
        // before this callback replaces the activity's own.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PermissionHelper.setCallback(new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted, String permission) {
                events.add(granted + " " + permission);
            }

            @Override
            public void onPermissionPermanentlyDenied(String permission) {
                events.add("permanently denied " + permission);
            }
        });
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
        PermissionHelper.release();
    }

    /**
     * Writes SDK_INT by reflection and then re-runs init so the helper sees the new level; 28 is
     * the last level before background location became a separate permission.
     */
    private void sdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        PermissionHelper.init(activity);
    }

    /**
     * The tests expect init to log this value lowercased, with null logged as empty.
     */
    private void vendor(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        PermissionHelper.init(activity);
    }

    /**
     * A fingerprint starting with "generic" is one of the builds isEmulator accepts.
     */
    private void emulator() {
        ShadowBuild.setFingerprint("generic/sdk/x86");
        PermissionHelper.init(activity);
    }

    /**
     * Takes the newest message under the helper's tag; it throws if nothing was logged, so it is
     * only called after an init.
     */
    private String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PermissionHelper");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Grants accumulate within a test and are read by the activity's permission checks.
     */
    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Makes Android report that an explanation should be shown for this permission, the state
     * after a plain denial.
     */
    private void rationale(String permission) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    private PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void assertRequested(int code, String... permissions) {
        assertEquals(code, lastRequest().requestCode);
        assertArrayEquals(permissions, lastRequest().requestedPermissions);
    }

    /**
     * Compares object identity, so any new request fails the check, even one with the same content
     * as before.
     */
    private void requestAsksNothing() {
        PermissionsRequest before = lastRequest();
        PermissionHelper.requestLocationPermissions();
        assertSame(before, lastRequest());
    }

    /**
     * Robolectric resolves no intent by default, so this registers a dummy target; without it the
     * helper falls back to other screens.
     */
    private void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Each call takes the next started intent, so successive calls see successive launches.
     */
    private String nextStartedAction() {
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    /**
     * Idling the main looper lets work posted by the click run before the caller's assertions.
     */
    private void clickPositive(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initLogsNormalizedDeviceInfoAndReleaseStopsEverything() {
        // Pairs of raw manufacturer and the value expected in the log, e.g. "HONOR" gives "honor"
        // and null gives an empty string.
        String[][] cases = {{"Xiaomi", "xiaomi"}, {"HONOR", "honor"}, {null, ""}};
        for (String[] c : cases) {
            vendor(c[0]);
            assertTrue(lastLog().contains("manufacturer=" + c[1] + ","));
        }
        emulator();
        assertTrue(lastLog().contains("emulator=true"));

        // Both permissions are granted, yet after release every query is false, so the helper no
        // longer uses the activity.
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        PermissionHelper.release();
        assertFalse(PermissionHelper.hasForegroundPermission());
        assertFalse(PermissionHelper.hasBackgroundPermission());
        assertFalse(PermissionHelper.checkLocationPermission());
        assertFalse(PermissionHelper.isLocationEnabled());
        requestAsksNothing();
    }

    @Test
    public void legacyRequestAsksOnlyForMissingForegroundPermissions() {
        // At level 28 with fine already granted, only coarse is requested, under code 1001.
        sdk(28);
        grant(ACCESS_FINE_LOCATION);
        PermissionHelper.requestLocationPermissions();
        assertRequested(1001, ACCESS_COARSE_LOCATION);

        // Once both are granted nothing is asked, because below 29 there is no background step.
        grant(ACCESS_COARSE_LOCATION);
        requestAsksNothing();
    }

    @Test
    public void android10To13RequestsBackgroundAfterForeground() {
        sdk(29);
        // At level 29 with foreground granted, the request moves on to background under code 1002.
        grant(ACCESS_FINE_LOCATION);
        PermissionHelper.requestLocationPermissions();
        assertRequested(1002, ACCESS_BACKGROUND_LOCATION);

        // On an emulator the same state asks nothing, so the background step is skipped there.
        emulator();
        requestAsksNothing();
    }

    @Test
    public void backgroundRationaleDialogAsksForBackground() {
        sdk(29);
        grant(ACCESS_FINE_LOCATION);
        // With a background rationale the request shows a dialog instead of asking; only its
        // positive button sends the 1002 request.
        rationale(ACCESS_BACKGROUND_LOCATION);
        requestAsksNothing();
        clickPositive("需要定位权限");
        assertRequested(1002, ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void android14RequestsBackgroundExceptOnVivoAndOppo() {
        // At the default level, a manufacturer outside the exempt pair still gets the background
        // request.
        vendor("samsung");
        grant(ACCESS_FINE_LOCATION);
        PermissionHelper.requestLocationPermissions();
        assertRequested(1002, ACCESS_BACKGROUND_LOCATION);

        // For an exempt manufacturer nothing is asked; the callback is told background is granted.
        // That is the only event, because the earlier request was never answered.
        vendor("vivo");
        requestAsksNothing();
        assertEquals(List.of("true " + ACCESS_BACKGROUND_LOCATION), events);
    }

    @Test
    public void android14LocationOffDialogOpensLocationSettings() {
        // With every permission granted but location switched off, the request shows a dialog
        // whose button opens the system location page, made resolvable first.
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        resolvable(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        PermissionHelper.requestLocationPermissions();
        clickPositive("位置服务未开启");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction());
    }

    @Test
    public void checkLocationPermissionFollowsVersionAndVendor() {
        // Below 29, coarse alone counts as full permission.
        sdk(28);
        grant(ACCESS_COARSE_LOCATION);
        assertTrue(PermissionHelper.checkLocationPermission());

        // At 29 the same grant fails because background is missing, unless the device is an
        // emulator.
        sdk(29);
        assertFalse(PermissionHelper.checkLocationPermission());
        emulator();
        assertTrue(PermissionHelper.checkLocationPermission());

        // At the default level an exempt manufacturer passes with foreground only, while another
        // manufacturer also needs background.
        sdk(SDK);
        vendor("OPPO");
        assertTrue(PermissionHelper.checkLocationPermission());
        vendor("samsung");
        assertFalse(PermissionHelper.checkLocationPermission());
        grant(ACCESS_BACKGROUND_LOCATION);
        assertTrue(PermissionHelper.checkLocationPermission());
    }

    @Test
    public void permissionStateChecks() {
        // Fine is neither granted nor flagged for rationale, and that combination counts as
        // permanently denied.
        assertFalse(PermissionHelper.hasForegroundPermission());
        assertFalse(PermissionHelper.hasBackgroundPermission());
        assertTrue(PermissionHelper.isPermissionPermanentlyDenied(ACCESS_FINE_LOCATION));
        assertFalse(PermissionHelper.shouldShowPermissionRationale());

        // Rationale is checked for the background permission, and a permission with rationale is
        // not counted as permanently denied.
        rationale(ACCESS_BACKGROUND_LOCATION);
        assertTrue(PermissionHelper.shouldShowPermissionRationale());
        assertFalse(PermissionHelper.isPermissionPermanentlyDenied(ACCESS_BACKGROUND_LOCATION));
        // At 28 there is no background rationale and background counts as held, because that
        // permission does not exist at that level.
        sdk(28);
        assertFalse(PermissionHelper.shouldShowPermissionRationale());
        assertTrue(PermissionHelper.hasBackgroundPermission());

        sdk(SDK);
        // For an exempt manufacturer, coarse alone makes both checks true, and the granted
        // permission is not reported as permanently denied.
        vendor("vivo");
        grant(ACCESS_COARSE_LOCATION);
        assertTrue(PermissionHelper.hasForegroundPermission());
        assertTrue(PermissionHelper.hasBackgroundPermission());
        assertFalse(PermissionHelper.isPermissionPermanentlyDenied(ACCESS_COARSE_LOCATION));
    }

    @Test
    public void isLocationEnabledReadsSwitchOrMode() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // At the default level the LocationManager switch decides.
        shadowOf(manager).setLocationEnabled(false);
        assertFalse(PermissionHelper.isLocationEnabled());

        // At 28 the helper reads Settings.Secure.LOCATION_MODE instead: high accuracy counts as on
        // and OFF as off.
        sdk(28);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(PermissionHelper.isLocationEnabled());
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(PermissionHelper.isLocationEnabled());
    }

    @Test
    public void openAppSettingsFallsBackToSettingsHome() {
        // Nothing resolves the app details page yet, so the general settings screen opens.
        PermissionHelper.openAppSettings();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedAction());

        // Once the details intent for this package resolves, it is started with the package name
        // in its URI.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        resolvable(details);
        PermissionHelper.openAppSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getData().getSchemeSpecificPart());
    }

    @Test
    public void openLocationSettingsPrefersVendorThenSystemPage() {
        // With nothing resolvable, even for a manufacturer that has its own page, the general
        // settings screen opens.
        vendor("Xiaomi");
        PermissionHelper.openLocationSettings();
        assertEquals(Settings.ACTION_SETTINGS, nextStartedAction());

        resolvable(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        PermissionHelper.openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedAction());

        // When the manufacturer-specific action also resolves, it is chosen over the system
        // location page.
        resolvable(new Intent("miui.intent.action.LOCATION_SETTINGS"));
        PermissionHelper.openLocationSettings();
        assertEquals("miui.intent.action.LOCATION_SETTINGS", nextStartedAction());
    }

    @Test
    public void resultsReachTheCallbackThroughTheActivity() {
        // Fine has a rationale, so its denial is an ordinary false result; coarse is reported as
        // granted.
        rationale(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1001,
                new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Background denied without a rationale produces the permanently denied event before its
        // false result.
        activity.onRequestPermissionsResult(1002, new String[] {ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result array adds no events, so the list holds only the four from the calls
        // above.
        activity.onRequestPermissionsResult(1001, new String[] {ACCESS_FINE_LOCATION}, new int[0]);
        assertEquals(List.of("false " + ACCESS_FINE_LOCATION, "true " + ACCESS_COARSE_LOCATION,
                "permanently denied " + ACCESS_BACKGROUND_LOCATION, "false " + ACCESS_BACKGROUND_LOCATION),
                events);
    }

    @Test
    public void isEmulatorMatchesEmulatorBuilds() {
        // isEmulator picks up these Build changes without init, so it reads Build on each call; a
        // generic fingerprint or an sdk_gphone product each make it true.
        assertFalse(PermissionHelper.isEmulator());
        ShadowBuild.setFingerprint("generic/sdk/x86");
        assertTrue(PermissionHelper.isEmulator());
        ShadowBuild.setFingerprint("google/device/release-keys");
        ShadowBuild.setProduct("sdk_gphone64_arm64");
        assertTrue(PermissionHelper.isEmulator());
    }
}
