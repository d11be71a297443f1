/*
 * Checks the Qah_appOperation module's queryAppinformation and startApp against a Robolectric
 * device with one installed package, com.example.maps, that has a launcher activity. setUp
 * installs that package before each test and builds a fresh module on a new activity, and query
 * runs one call and returns what the module answered. The tests pin the answer flag and message
 * for found, missing and unnamed packages, and check which intent, if any, was started.
 */
package com.cyvivex.appoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Qah_appOperationTest {

    private Activity activity;
    private Qah_appOperation module;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        packages.installPackage(info);
        // Installing the PackageInfo alone gives no launcher; this activity with a MAIN/LAUNCHER
        // filter is what a launch-intent lookup for the package resolves to.
        ComponentName launcher = new ComponentName("com.example.maps", "com.example.maps.MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        module = new Qah_appOperation(new UZWebView(activity));
    }

    /**
     * Both the found and the not-found case are read from ret, through its queryResult flag and
     * msg.
     */
    private JSONObject query(String params) throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject(params));
        module.jsmethod_queryAppinformation(context);
        return context.getRet();
    }

    @Test
    public void queryFindsAnInstalledPackageWhateverItsCase() throws Exception {
        // The mixed-case COM.Example.Maps still matches the installed com.example.maps, so the
        // module's comparison has to ignore case.
        JSONObject ret = query("{\"packageName\": \"COM.Example.Maps\"}");
        assertTrue(ret.getBoolean("queryResult"));
        assertEquals("查询成功", ret.getString("msg"));
    }

    @Test
    public void queryOfAPackageNotInstalledOrNotNamedIsFalse() throws Exception {
        // An unknown name and a missing packageName must give the same false answer and message;
        // params is the assertion message, so a failure names the case.
        for (String params : new String[] {"{\"packageName\": \"com.example.none\"}", "{}"}) {
            JSONObject ret = query(params);
            assertFalse(params, ret.getBoolean("queryResult"));
            assertEquals(params, "未查询到该包名", ret.getString("msg"));
        }
    }

    @Test
    public void startAppStartsThePackagesLaunchActivity() throws Exception {
        module.jsmethod_startApp(new UZModuleContext(new JSONObject("{\"packageName\": \"com.example.maps\"}")));
        // getNextStartedActivity returns null when nothing was started, which the two error tests
        // rely on.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.maps", "com.example.maps.MainActivity"), started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void startAppWithoutAPackageNameAnswersAnErrorAndStartsNothing() throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject());
        module.jsmethod_startApp(context);
        // Without packageName the module answers through error, and the text sits in err's errmsg.
        assertEquals("包名为null", context.getErr().getString("errmsg"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startAppOfAPackageNotInstalledAnswersAnErrorAndStartsNothing() throws Exception {
        // com.example.none was never installed, so no launch activity is found and the module
        // reports that through errmsg.
        UZModuleContext context = new UZModuleContext(new JSONObject("{\"packageName\": \"com.example.none\"}"));
        module.jsmethod_startApp(context);
        assertEquals("未找到该应用的启动页", context.getErr().getString("errmsg"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
