/*
 * Reads a JSON file of page calls named by the calls system property, sets up a Robolectric device
 * from it, then invokes each call on a module and prints how it answered. run first installs the
 * listed apps, each with a launcher activity, points the app's sourceDir at the given APK and sets
 * the external storage state, then walks the calls in order. A module is built once per class and
 * reused by later calls on that class, so any state it keeps carries from call to call. After each
 * module creation and each call, printDevice reports what changed on the device, using the fields
 * that remember the last permission request and toast it printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the engine's and the device's part for the page's calls in the file that -Dcalls names
 * (see ../shared/JOBS.md): mvn -B test -Dtest=ModuleExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    /**
     * The Robolectric activity that every module's UZWebView wraps; printDevice inspects its
     * shadow.
     */
    private Activity activity;
    /**
     * Last permission request already printed; printDevice compares by reference, so each new
     * request object prints once.
     */
    private ShadowActivity.PermissionsRequest permissions;
    /**
     * Last toast already printed, compared by reference in the same way.
     */
    private Toast toast;

    @Test
    public void run() throws Exception {
        // The whole file is read as UTF-8 and parsed as one object with the keys apps, apk, sdcard
        // and calls, of which only calls is required.
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"));
        activity = Robolectric.setupActivity(Activity.class);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // apps is optional: when it is absent, optJSONArray gives null and the loop runs zero
        // times.
        JSONArray apps = input.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            PackageInfo info = new PackageInfo();
            // packageName is required for each app because getString throws without it; the other
            // fields fall back to null or 0.
            info.packageName = app.getString("packageName");
            info.versionName = app.optString("versionName", null);
            info.versionCode = app.optInt("versionCode");
            info.firstInstallTime = app.optLong("firstInstallTime");
            info.lastUpdateTime = app.optLong("lastUpdateTime");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.nonLocalizedLabel = app.optString("label", null);
            packages.installPackage(info);
            // Each app gets an activity named packageName + ".MainActivity" with a MAIN/LAUNCHER
            // filter, so a launch-intent lookup resolves to it; for example com.example.maps gets
            // com.example.maps.MainActivity.
            ComponentName launcher = new ComponentName(info.packageName, info.packageName + ".MainActivity");
            packages.addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(launcher, filter);
        }
        // sourceDir is replaced only when apk is given, so a module that opens the app's own APK
        // reads the chosen file.
        if (input.has("apk")) {
            activity.getApplicationInfo().sourceDir = input.getString("apk");
        }
        // Without sdcard the storage reads as removed.
        ShadowEnvironment.setExternalStorageState(input.optString("sdcard", Environment.MEDIA_REMOVED));

        // One web view, and so one activity, is shared by every module created in this run.
        UZWebView webView = new UZWebView(activity);
        Map<Class<?>, Object> modules = new HashMap<>();
        JSONArray calls = input.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            // Each call is an array of class name, method name and an optional params object.
            JSONArray call = calls.getJSONArray(i);
            // The method name is read outside the try so the catch can print it; a call without
            // one ends the whole run.
            String method = call.getString(1);
            try {
                Class<?> type = Class.forName(call.getString(0));
                // A class is constructed only on its first call, and the printDevice right after
                // shows what the constructor alone did, such as a permission request.
                if (!modules.containsKey(type)) {
                    modules.put(type, type.getConstructor(UZWebView.class).newInstance(webView));
                    printDevice();
                }
                // Missing or non-object params become an empty object, so the module always gets
                // parameters to read.
                JSONObject params = call.optJSONObject(2);
                UZModuleContext context = new UZModuleContext(params != null ? params : new JSONObject());
                // A page method name m maps to the public Java method jsmethod_m taking one
                // UZModuleContext; startApp, for example, calls jsmethod_startApp.
                type.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(modules.get(type), context);
                // err is tested first because error sets both ret and err, while success sets only
                // ret; neither set means the module never answered.
                if (context.getErr() != null) {
                    System.out.println(method + " error " + context.getRet() + " " + context.getErr());
                } else if (context.getRet() != null) {
                    System.out.println(method + " success " + context.getRet());
                } else {
                    System.out.println(method + " no callback");
                }
            } catch (Exception e) {
                // Reflection wraps what the module threw in InvocationTargetException, so its
                // cause is printed; failures without a cause print as themselves.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println(method + " threw " + cause);
            }
            // This also runs after a failed call, so device effects made before a throw still
            // show.
            printDevice();
        }
    }

    /** Prints what the device showed since the last look: a permission request, started activities, a toast. */
    private void printDevice() {
        ShadowActivity shadow = shadowOf(activity);
        // getLastRequestedPermission stays null until something asks, so nothing prints while no
        // request has been made.
        if (shadow.getLastRequestedPermission() != permissions) {
            permissions = shadow.getLastRequestedPermission();
            System.out.println("permissions " + Arrays.toString(permissions.requestedPermissions));
        }
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // no intent prints twice.
        for (Intent started = shadow.getNextStartedActivity(); started != null; started = shadow.getNextStartedActivity()) {
            System.out.println("started " + started);
        }
        // Only the latest toast is looked at, so of several toasts shown in one call just the last
        // prints.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
