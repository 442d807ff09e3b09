/*
 * Decides whether the app may use location, and prompts the user for it, through static state that
 * the host activity must set up first. init stores the activity, builds a DeviceInfo snapshot
 * (normalized manufacturer, emulator flag) and logs it; requestLocationPermissions and
 * checkLocationPermission then pick a path by SDK level, and several paths change their rules for
 * vivo, oppo or emulator devices. Foreground requests use code 1001 and background requests 1002,
 * and the host must forward the system result to onRequestPermissionsResult, which reports each
 * permission to the registered callback. release clears the activity, callback and device info,
 * after which the public methods take their null-activity branches.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so one activity, one callback and one device snapshot are shared by all
 * callers until release or the next init.
 */
public abstract class PermissionHelper {
    /**
     * Set by init and cleared by release; most entry points return early or false while it is
     * null.
     */
    private static Activity activity;
    /**
     * May be null; each use checks it first, so results are then only logged.
     */
    private static PermissionCallback callback;
    
    // 权限常量定义
    private static final String[] foregroundPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Requested alone, with code 1002, and only once a foreground permission is held.
     */
    private static final String[] backgroundPermissions = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    private static final String[] allPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };
    
    /**
     * 设备信息类，用于缓存系统信息
     */
    private static class DeviceInfo {
        /**
         * Lowercased and normalized by normalizeManufacturer, and never null because null maps to
         * an empty string; the vendor checks below compare against these normalized names.
         */
        String manufacturer;
        /**
         * Normalized the same way but read only for logging.
         */
        String brand;
        String model;
        String product;
        int sdkVersion;
        /**
         * Result of isEmulator at init time; on Android 10 to 13 it waives the background
         * permission in both the check and the request paths.
         */
        boolean emulator;
        /**
         * Filled only with non-empty values read by collectSystemProperties, and used only by
         * logDeviceInfo.
         */
        Map<String, String> systemProperties = new HashMap<>();
        
        @Override
        public String toString() {
            // Leaves out systemProperties, which logDeviceInfo logs on its own line.
            return String.format("DeviceInfo{manufacturer=%s, brand=%s, model=%s, product=%s, api=%d, emulator=%b}",
                    manufacturer, brand, model, product, sdkVersion, emulator);
        }
    }
    
    /**
     * Null before init and after release; methods that read it directly rely on their try blocks
     * to catch the resulting exception.
     */
    private static DeviceInfo deviceInfo;
    
    /**
     * 权限检查和请求的主要入口
     */
    public static void requestLocationPermissions() {
        // Without an activity nothing can be checked or requested, so the call is only logged.
        if (activity == null) {
            Log.w("PermissionHelper", "Activity is null, cannot request permissions");
            return;
        }
        
        try {
            // 根据Android版本选择权限请求策略
            if (isAndroid14OrHigher()) {
                // Android 14 and up is tested first because it also satisfies the Android 10
                // check.
                requestPermissionsAndroid14Plus();
            } else if (isAndroid10OrHigher()) {
                requestPermissionsAndroid10To13();
            } else {
                // Below Android 10 there is no separate background permission, so only fine and
                // coarse are requested.
                requestPermissionsLegacy();
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error requesting location permissions", e);
        }
    }
    
    /**
     * Android 14+专用权限请求策略
     */
    private static void requestPermissionsAndroid14Plus() {
        Log.d("PermissionHelper", "Requesting location permissions for Android 14+");
        
        try {
            // 1. 首先检查是否有基础的前台权限
            if (!hasForegroundPermission()) {
                // Unlike the Android 10 to 13 path this does not return, so the location service
                // check below still runs while the system prompt is pending.
                requestForegroundPermissions();
            } else {
                // 2. 检查后台权限（针对特定厂商）
                String manufacturer = deviceInfo.manufacturer;
                // For these vendors the background prompt is skipped and the callback is told it
                // was granted, even though the permission itself is not checked.
                if ("vivo".equals(manufacturer) || "oppo".equals(manufacturer)) {
                    // Vivo/Oppo跳过后台权限请求，直接按已授权通知
                    Log.d("PermissionHelper", "Skipping background permission request for " + manufacturer);
                    notifyPermissionResult(true, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else if (isBackgroundPermissionRequired() && !hasBackgroundPermission()) {
                    // isBackgroundPermissionRequired always returns true, so in practice this
                    // depends only on hasBackgroundPermission.
                    showBackgroundPermissionDialog();
                }
            }
            
            // 3. 检查位置服务开关
            if (!isLocationEnabled()) {
                // Runs whatever the permission state was, so a device with location switched off
                // sees this dialog even on the first request.
                showLocationServiceDialog();
            }
            
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error requesting Android 14+ permissions", e);
        }
    }
    
    /**
     * Android 10-13权限请求策略
     */
    private static void requestPermissionsAndroid10To13() {
        Log.d("PermissionHelper", "Requesting location permissions for Android 10-13");
        
        try {
            // 1. 优先请求前台权限
            if (!hasForegroundPermission()) {
                // Background access is asked for only after a foreground grant, so this call ends
                // here and the caller must call again once the result arrives.
                requestForegroundPermissions();
                return;
            }
            
            // 2. 前台权限有了之后，再考虑后台权限
            if (isAndroid10OrHigher() && !hasBackgroundPermission()) {
                // 模拟器环境跳过后台权限
                if (deviceInfo.emulator) {
                    // Emulators are not asked for background location on this path.
                    return;
                }
                
                showBackgroundPermissionDialog();
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error requesting Android 10-13 permissions", e);
        }
    }
    
    /**
     * 传统权限请求策略（Android 9以下）
     */
    private static void requestPermissionsLegacy() {
        Log.d("PermissionHelper", "Requesting location permissions for Android 9 and below");
        // Requests only whichever of fine and coarse is still missing; if both are held, nothing
        // happens and no result arrives.
        requestForegroundPermissions();
    }

    
    /**
     * 只请求前台权限
     */
    private static void requestForegroundPermissions() {
        // Guarded here too because requestBackgroundPermission and the dialog button reach this
        // method without passing the entry point's check.
        if (activity == null) {
            return;
        }
        try {
            // Collects only the permissions not yet granted, so a user who already gave coarse is
            // asked only for fine.
            List<String> permissionsToRequest = new ArrayList<>();
            
            for (String permission : foregroundPermissions) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }
            
            if (!permissionsToRequest.isEmpty()) {
                Log.d("PermissionHelper", "Requesting foreground location permissions: " + permissionsToRequest);
                // Request code 1001 marks a foreground request; onRequestPermissionsResult
                // special-cases only 1002.
                ActivityCompat.requestPermissions(activity,
                        permissionsToRequest.toArray(new String[0]),
                        1001);
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error requesting foreground permissions", e);
        }
    }
    
    /**
     * 只请求后台权限
     */
    private static void requestBackgroundPermission() {
        if (activity == null) {
            return;
        }
        try {
            // Does nothing below Android 10, where no background permission exists.
            if (isAndroid10OrHigher()) {
                if (hasForegroundPermission()) {
                    Log.d("PermissionHelper", "Requesting background location permission");
                    // Code 1002 lets onRequestPermissionsResult run
                    // checkBackgroundPermissionResults on the answer.
                    ActivityCompat.requestPermissions(activity, backgroundPermissions, 1002);
                } else {
                    // Falls back to the foreground request when neither fine nor coarse is held
                    // yet.
                    requestForegroundPermissions();
                }
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error requesting background permission", e);
        }
    }
    
    /**
     * 权限检查方法 - 统一的权限检查入口
     */
    public static boolean checkLocationPermission() {
        // Returns false rather than throwing when init has not run or release was called.
        if (activity == null) {
            Log.w("PermissionHelper", "Activity is null");
            return false;
        }
        
        try {
            // Same SDK dispatch as requestLocationPermissions, so the check and the request follow
            // matching rules.
            if (isAndroid14OrHigher()) {
                return hasLocationPermissionAndroid14Plus();
            } else if (isAndroid10OrHigher()) {
                return hasLocationPermissionAndroid10To13();
            } else {
                return hasLegacyLocationPermission();
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking location permission", e);
            return false;
        }
    }
    
    /**
     * Android 10-13权限检查
     */
    private static boolean hasLocationPermissionAndroid10To13() {
        Log.d("PermissionHelper", "Checking location permissions for Android 10-13");
        
        try {
            // 1. 检查前台权限（必须）
            boolean hasForegroundPermission = false;
            // Either fine or coarse counts as a foreground grant; the loop stops at the first one
            // held.
            for (String permission : foregroundPermissions) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    hasForegroundPermission = true;
                    break;
                }
            }
            
            if (!hasForegroundPermission) {
                return false;
            }
            
            // 2. 检查后台权限
            int backgroundResult = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            
            // 3. 模拟器环境跳过后台权限
            if (deviceInfo.emulator) {
                // The background result read above is ignored on emulators, so a foreground grant
                // alone is enough there.
                Log.d("PermissionHelper", "Running on emulator, returning true");
                return true;
            }
            
            // On real devices both a foreground and the background grant are needed, with no
            // vendor exception on this path.
            return backgroundResult == PackageManager.PERMISSION_GRANTED;
            
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error in Android 10-13 permission check", e);
            return false;
        }
    }
    
    /**
     * Android 14+权限检查
     */
    private static boolean hasLocationPermissionAndroid14Plus() {
        Log.d("PermissionHelper", "Checking location permissions for Android 14+");
        
        try {
            // 1. 检查前台权限（基础要求）
            boolean hasForegroundPermission = false;
            // Any one of fine or coarse is enough, as in hasForegroundPermission.
            for (String permission : foregroundPermissions) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    hasForegroundPermission = true;
                    break;
                }
            }
            
            if (!hasForegroundPermission) {
                Log.d("PermissionHelper", "No foreground location permission on Android 14+");
                return false;
            }
            
            // 2. Android 14+对后台权限的处理
            boolean hasBackgroundPermission = false;
            // A failing background check counts as not granted instead of failing the whole
            // method.
            try {
                int backgroundResult = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                hasBackgroundPermission = backgroundResult == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                Log.w("PermissionHelper", "Background permission check failed on Android 14+", e);
                hasBackgroundPermission = false;
            }
            
            // 3. 根据厂商策略和后台权限状态判断
            String manufacturer = deviceInfo.manufacturer;
            
            // Vivo/Oppo等厂商对后台权限的处理
            if ("vivo".equals(manufacturer) || "oppo".equals(manufacturer)) {
                // 这些厂商只要求前台权限
                Log.d("PermissionHelper", "Vivo/Oppo device on Android 14, background permission may not be required");
                // vivo and oppo pass with a foreground grant alone, whatever the background
                // result.
                return true;
            } else if ("xiaomi".equals(manufacturer) || "huawei".equals(manufacturer) ||
                    "samsung".equals(manufacturer)) {
                // 这些厂商按是否需要后台权限判断
                if (!hasBackgroundPermission && isBackgroundPermissionRequired()) {
                    // Since isBackgroundPermissionRequired is always true, these vendors end up
                    // with the same result as the generic check below.
                    Log.d("PermissionHelper", "Background permission required but not granted on " + manufacturer);
                    return false;
                }
            }
            
            // Every other manufacturer, including an unknown one or an empty name, needs the
            // background grant; the emulator flag is not consulted on Android 14 and up.
            if (!hasBackgroundPermission) {
                Log.d("PermissionHelper", "No background permission on Android 14+");
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error in Android 14+ permission check", e);
            return false;
        }
    }
    
    /**
     * 传统权限检查（Android 9以下）
     */
    private static boolean hasLegacyLocationPermission() {
        // Before Android 10, holding either fine or coarse is full location access.
        Log.d("PermissionHelper", "Checking location permissions for Android 9 and below");
        
        try {
            // 检查任何一个位置权限
            for (String permission : foregroundPermissions) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error in legacy permission check", e);
            return false;
        }
    }
    
    /**
     * 检查前台权限
     */
    public static boolean hasForegroundPermission() {
        if (activity == null) {
            return false;
        }
        
        try {
            // Returns true at the first granted entry, so coarse alone is enough.
            for (String permission : foregroundPermissions) {
                int result = ContextCompat.checkSelfPermission(activity, permission);
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking foreground permission", e);
            return false;
        }
    }
    
    /**
     * 检查后台权限
     */
    public static boolean hasBackgroundPermission() {
        if (activity == null) {
            return false;
        }
        
        try {
            // Below Android 10 background access comes with the foreground grant, so true here.
            if (!isAndroid10OrHigher()) {
                return true; // Android 10以下不需要后台权限
            }
            
            // 模拟器环境默认返回true
            if (deviceInfo.emulator) {
                // Matches the emulator waiver used in the Android 10 to 13 request and check
                // paths.
                return true;
            }
            
            // 特定厂商的处理
            if ("vivo".equals(deviceInfo.manufacturer) || "oppo".equals(deviceInfo.manufacturer)) {
                // 这些厂商以前台权限为准
                return hasForegroundPermission();
            }
            
            // Generic case: reads the actual background permission state.
            int result = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            return result == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking background permission", e);
            return false;
        }
    }

    
    /**
     * 检查位置服务是否开启
     */
    public static boolean isLocationEnabled() {
        // A missing activity reads as location off, the same as a failure.
        if (activity == null) {
            return false;
        }
        
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            }
            
            // Android 10 and up reads the master location switch directly from LocationManager.
            if (isAndroid10OrHigher()) {
                return locationManager.isLocationEnabled();
            } else {
                // 兼容旧版本
                if (isSettingsModeSupported()) {
                    try {
                        // The secure LOCATION_MODE setting counts as on for any mode other than
                        // off.
                        int mode = Settings.Secure.getInt(activity.getContentResolver(),
                                Settings.Secure.LOCATION_MODE);
                        return mode != Settings.Secure.LOCATION_MODE_OFF;
                    } catch (Settings.SettingNotFoundException e) {
                        // If that setting is absent, provider state decides instead.
                        return isAnyProviderEnabled(locationManager);
                    }
                } else {
                    // isSettingsModeSupported always returns true, so this branch is not reached
                    // at present.
                    return isAnyProviderEnabled(locationManager);
                }
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking location enabled", e);
            return false;
        }
    }
    
    /**
     * 检查是否有任何位置提供者可用
     */
    private static boolean isAnyProviderEnabled(LocationManager locationManager) {
        try {
            // Checks GPS and network providers separately; either one enabled counts as location
            // on.
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            // Vivo设备的特殊处理
            if ("vivo".equals(deviceInfo.manufacturer)) {
                try {
                    // On vivo a "fused" provider also counts; if that lookup throws, the code
                    // falls through to the GPS or network result.
                    boolean fusedEnabled = locationManager.isProviderEnabled("fused");
                    return gpsEnabled || networkEnabled || fusedEnabled;
                } catch (Exception e) {
                    // 忽略fused provider检查失败
                }
            }
            return gpsEnabled || networkEnabled;
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking location providers", e);
            return false;
        }
    }
    
    // ==================== 设置跳转 ====================
    
    /**
     * 跳转到应用权限设置页面
     */
    public static void openAppSettings() {
        if (activity == null) {
            return;
        }
        
        try {
            // Opens this app's own details page, built from the package name, where its
            // permissions can be changed.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Opens the page only when some activity can handle it; otherwise it falls back to the
            // general settings screen.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                // 备用方案：跳转到设置主页
                intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This fallback is started without a resolve check; any exception it throws is
                // caught and logged below.
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error opening app settings", e);
        }
    }
    
    /**
     * 跳转到位置设置页面
     */
    public static void openLocationSettings() {
        if (activity == null) {
            return;
        }
        
        try {
            // 尝试跳转到厂商特定的位置设置
            if (tryOpenManufacturerLocationSettings()) {
                // A vendor page was found and opened, so the system page is not needed.
                return;
            }
            
            // 跳转到系统位置设置
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Falls back through the standard location settings screen to the app details page, so
            // some settings screen is tried even when earlier targets are missing.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                openAppSettings();
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error opening location settings", e);
            // An exception anywhere above still leads to the app details page as a last attempt.
            openAppSettings();
        }
    }
    
    /**
     * 尝试打开厂商特定的位置设置页面
     */
    private static boolean tryOpenManufacturerLocationSettings() {
        try {
            Intent intent = new Intent();
            
            // Switches on the normalized name, which is never null; names such as "honor", "meizu"
            // or "" go to default.
            switch (deviceInfo.manufacturer) {
                case "vivo":
                    intent.setAction("vivo.settings.ACTION_LOCATION_SOURCE_SETTINGS");
                    break;
                case "huawei":
                    intent.setAction("huawei.intent.action.LOCATION_SETTINGS");
                    break;
                case "oppo":
                    intent.setAction("oppo.settings.ACTION_LOCATION_SOURCE_SETTINGS");
                    break;
                case "xiaomi":
                    intent.setAction("miui.intent.action.LOCATION_SETTINGS");
                    break;
                case "samsung":
                    intent.setAction("com.android.settings.SETTINGS");
                    // Samsung is addressed by an explicit component as well as an action, unlike
                    // the other vendors.
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$LocationSettingsActivity");
                    break;
                default:
                    // Returning false makes openLocationSettings use the standard location
                    // settings action.
                    return false;
            }
            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // True is returned only when the intent resolved and the start did not throw;
            // otherwise the caller tries the standard page.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            Log.w("PermissionHelper", "Failed to open manufacturer location settings", e);
        }
        return false;
    }
    
    // ==================== 权限请求结果处理 ====================
    
    /**
     * 处理权限请求结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Expected to be called from the activity's own result handler for request codes 1001 and
        // 1002; other codes are handled the same way but get no extra step.
        Log.d("PermissionHelper", "onRequestPermissionsResult: requestCode=" + requestCode);
        
        try {
            // An empty result array is skipped with no callbacks.
            if (grantResults.length == 0) {
                return;
            }
            
            Map<String, Boolean> permissionResults = new HashMap<>();
            
            // Indexes grantResults by the position of each permission, so both arrays must have
            // the same length.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // For example, a result of fine granted and coarse denied calls onPermissionResult
                // with true, then with false.
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                permissionResults.put(permission, granted);
                
                Log.d("PermissionHelper", "Permission: " + permission +
                        " Result: " + (granted ? "GRANTED" : "DENIED"));
                
                // 检查权限是否被永久拒绝
                if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // A denial with no rationale to show is treated as permanent, and the callback
                    // hears about it before the matching onPermissionResult for that permission.
                    Log.d("PermissionHelper", "Permission permanently denied: " + permission);
                    if (callback != null) {
                        callback.onPermissionPermanentlyDenied(permission);
                    }
                }
                
                // 通知回调
                if (callback != null) {
                    callback.onPermissionResult(granted, permission);
                }
            }
            
            // 处理后台权限的特殊情况
            if (requestCode == 1002) { // 后台权限请求
                // A map keyed by permission name keeps only the last result if a name appears
                // twice.
                checkBackgroundPermissionResults(permissionResults);
            }
            
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error processing permission result", e);
        }
    }
    
    /**
     * 检查后台权限结果
     */
    private static void checkBackgroundPermissionResults(Map<String, Boolean> results) {
        // Starts true, so an empty map counts as all granted.
        boolean allGranted = true;
        for (boolean granted : results.values()) {
            if (!granted) {
                allGranted = false;
                break;
            }
        }
        
        // On a denial the only action is a log line for vivo and oppo; no callback or retry
        // follows.
        if (!allGranted) {
            // 针对特定厂商的特殊处理
            if ("vivo".equals(deviceInfo.manufacturer) || "oppo".equals(deviceInfo.manufacturer)) {
                Log.d("PermissionHelper", "Background permission denied on " + deviceInfo.manufacturer +
                        ", but may still work due to system integration");
            }
        }
    }
    
    // ==================== 对话框显示 ====================
    
    /**
     * 显示位置服务未开启对话框
     */
    private static void showLocationServiceDialog() {
        // Uses the activity without a null check, so it depends on the caller having passed the
        // entry point's check.
        new AlertDialog.Builder(activity)
                .setTitle("位置服务未开启")
                .setMessage("请开启位置服务以获得更好的体验")
                .setPositiveButton("去设置", (dialog, which) -> {
                    onLocationSettingsClick(dialog, which);
                })
                .setNegativeButton("取消", null)
                .show();
    }
    
    /**
     * 显示后台权限对话框
     */
    private static void showBackgroundPermissionDialog() {
        // When Android wants a rationale shown, the user first sees an explanation and the request
        // happens only if they tap the positive button; otherwise the system prompt comes up
        // directly.
        if (shouldShowPermissionRationale()) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要定位权限")
                    .setMessage("应用需要在后台获取位置信息，请允许定位权限")
                    .setPositiveButton("去授权", (dialog, which) -> {
                        onBackgroundPermissionClick(dialog, which);
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            // Without a rationale the background request goes straight to the system, which itself
            // switches to a foreground request if needed.
            requestBackgroundPermission();
        }
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 收集系统属性
     */
    private static void collectSystemProperties() {
        try {
            // Reads system properties through reflection on the android.os.SystemProperties class,
            // calling its static get(String) with a null receiver.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            
            // Each key is read separately so a missing one does not stop the others.
            String[] propertyKeys = {
                    "ro.build.version.emui",        // 华为EMUI
                    "ro.miui.ui.version.name",       // 小米MIUI
                    "ro.build.version.opporom",      // OPPO ColorOS
                    "ro.vivo.os.version",           // Vivo
                    "ro.build.version.oneui",       // 三星OneUI
                    "ro.build.version.oxygen",      // 一加OxygenOS
                    "ro.realme.ui.version.name"     // Realme
            };
            
            for (String key : propertyKeys) {
                try {
                    String value = (String) getMethod.invoke(null, key);
                    // Empty or null values are dropped, so only keys that report a value end up in
                    // the map.
                    if (value != null && !value.isEmpty()) {
                        deviceInfo.systemProperties.put(key, value);
                    }
                } catch (Exception e) {
                    // 忽略单个属性读取失败
                }
            }
            
        } catch (Exception e) {
            Log.w("PermissionHelper", "Failed to collect system properties", e);
        }
    }
    
    /**
     * 规范化厂商名称
     */
    private static String normalizeManufacturer(String manufacturer) {
        // Null becomes an empty string, which matches none of the vendor names used elsewhere.
        if (manufacturer == null) {
            return "";
        }
        
        // Lowercases with the default locale before matching.
        String name = manufacturer.toLowerCase();
        
        // 识别常见的厂商标识
        if (name.contains("xiaomi") || name.equals("mi") || name.contains("redmi")) {
            // For example "Xiaomi", "Redmi" or exactly "mi" all become "xiaomi".
            return "xiaomi";
        } else if (name.contains("huawei") || name.contains("honor")) {
            // Checked within one branch so "HONOR" becomes "honor" while "HUAWEI" becomes
            // "huawei".
            return name.contains("honor") ? "honor" : "huawei";
        } else if (name.contains("oppo")) {
            return "oppo";
        } else if (name.contains("vivo") || name.contains("bbk")) {
            return "vivo";
        } else if (name.contains("samsung")) {
            return "samsung";
        } else if (name.contains("meizu")) {
            return "meizu";
        } else if (name.contains("lenovo") || name.contains("motorola")) {
            return "lenovo";
        } else if (name.contains("oneplus")) {
            return "oneplus";
        } else if (name.contains("realme")) {
            return "realme";
        }
        
        // Unrecognized names come back lowercased, for example "Google" becomes "google".
        return name;
    }
    
    // ==================== 版本检查方法 ====================
    
    /**
     * 检查设备是否运行Android 10或更高版本
     */
    private static boolean isAndroid10OrHigher() {
        // Android 10 is API level 29 (Q), the first level with a separate background location
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    
    /**
     * 检查设备是否运行Android 14或更高版本
     */
    private static boolean isAndroid14OrHigher() {
        // Android 14 is API level 34 (UPSIDE_DOWN_CAKE).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
    
    /**
     * 检查设备是否需要后台权限（始终需要）
     */
    private static boolean isBackgroundPermissionRequired() {
        // Always true, so every branch guarded by it runs as if the background permission were
        // required.
        return true;
    }
    
    /**
     * 检查是否支持设置模式API（始终支持）
     */
    private static boolean isSettingsModeSupported() {
        // Always true, so isLocationEnabled below Android 10 always reads LOCATION_MODE first.
        return true;
    }

    
    /**
     * 检查是否需要显示权限理由
     */
    public static boolean shouldShowPermissionRationale() {
        // Without an activity it reports no rationale, which makes showBackgroundPermissionDialog
        // skip its dialog.
        if (activity == null) {
            return false;
        }
        
        try {
            // On Android 10 and up a rationale for fine, coarse or background location each
            // counts.
            if (isAndroid10OrHigher()) {
                // 检查前台权限
                for (String permission : foregroundPermissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        return true;
                    }
                }
                
                // 检查后台权限
                return ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            } else {
                // Android 10以下只检查前台权限
                for (String permission : foregroundPermissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        return true;
                    }
                }
                // Below Android 10 the background permission is not considered.
                return false;
            }
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking permission rationale", e);
            return false;
        }
    }
    
    // ==================== 回调接口 ====================
    
    /**
     * 权限回调接口
     */
    public interface PermissionCallback {
        /**
         * Called once per permission in each forwarded result, and once by the vivo/oppo shortcut
         * in the Android 14 request path.
         */
        void onPermissionResult(boolean granted, String permission);
        /**
         * Called when a permission is denied and Android reports no rationale to show.
         */
        void onPermissionPermanentlyDenied(String permission);
    }
    
    /**
     * 设置权限回调
     */
    public static void setCallback(PermissionCallback callback) {
        // Replaces any earlier callback; passing null turns notifications off.
        PermissionHelper.callback = callback;
    }
    
    // ==================== 初始化和清理 ====================
    
    /**
     * 初始化Helper
     */
    public static void init(Activity activity) {
        // Must run before the other methods; without it activity and deviceInfo stay null.
        PermissionHelper.activity = activity;
        // Device info is built before it is logged, since logDeviceInfo reads it without a null
        // check.
        initDeviceInfo();
        logDeviceInfo();
    }
    
    /**
     * 释放资源
     */
    public static void release() {
        // Drops the activity reference along with the callback and device snapshot.
        activity = null;
        callback = null;
        deviceInfo = null;
        Log.d("PermissionHelper", "PermissionHelper released");
    }
    
    /**
     * 初始化设备信息
     */
    private static void initDeviceInfo() {
        deviceInfo = new DeviceInfo();
        // Normalized here so that later vendor checks can compare plain lowercase names.
        deviceInfo.manufacturer = normalizeManufacturer(android.os.Build.MANUFACTURER);
        deviceInfo.brand = normalizeManufacturer(android.os.Build.BRAND);
        deviceInfo.model = android.os.Build.MODEL;
        deviceInfo.product = android.os.Build.PRODUCT;
        deviceInfo.sdkVersion = Build.VERSION.SDK_INT;
        // Computed once here; later checks read the cached flag rather than calling isEmulator
        // again.
        deviceInfo.emulator = isEmulator();
        
        // 收集系统属性
        collectSystemProperties();
    }
    
    /**
     * 记录设备信息到日志
     */
    private static void logDeviceInfo() {
        Log.i("PermissionHelper", "Device Info: " + deviceInfo.toString());
        // The property map is logged only when at least one vendor property was found.
        if (!deviceInfo.systemProperties.isEmpty()) {
            Log.i("PermissionHelper", "System Properties: " + deviceInfo.systemProperties);
        }
    }
    
    /**
     * 检测是否为模拟器
     */
    public static boolean isEmulator() {
        try {
            // Any one match is enough; the checks look at the fingerprint, model, manufacturer,
            // brand together with device, and product strings.
            return Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                    "google_sdk".equals(Build.PRODUCT) ||
                    Build.PRODUCT.contains("sdk") ||
                    Build.PRODUCT.contains("vbox") ||
                    Build.PRODUCT.contains("emulator");
        } catch (Exception e) {
            // A failure during the check counts as a real device.
            Log.w("PermissionHelper", "Error checking if device is emulator", e);
            return false;
        }
    }
    
    // ==================== 回调方法实现 ====================
    
    private static void onLocationSettingsClick(DialogInterface dialog, int which) {
        // The dialog and button arguments are not used.
        openLocationSettings();
    }
    
    private static void onBackgroundPermissionClick(DialogInterface dialog, int which) {
        // Goes through the same foreground check as a direct call, so tapping the button can still
        // end in a foreground request.
        requestBackgroundPermission();
    }
    
    /**
     * 通知权限结果
     */
    private static void notifyPermissionResult(boolean granted, String permission) {
        // Does nothing when no callback is set.
        if (callback != null) {
            callback.onPermissionResult(granted, permission);
        }
    }
    
    /**
     * 检查权限是否被永久拒绝
     */
    public static boolean isPermissionPermanentlyDenied(String permission) {
        if (activity == null) {
            return false;
        }
        
        try {
            // Compares the live permission state for any permission name, not only location ones.
            boolean notGranted = ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            // Android also reports no rationale for a permission that has never been requested, so
            // such a permission counts as permanently denied here too.
            return notGranted && !shouldShowRationale;
        } catch (Exception e) {
            Log.e("PermissionHelper", "Error checking if permission permanently denied", e);
            return false;
        }
    }
}
