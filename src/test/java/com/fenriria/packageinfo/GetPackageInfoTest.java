/*
 * Checks GetPackageInfo's getPackageInfo answer for one package installed with a known label,
 * version and install times. setUp installs that package through the shadow package manager and
 * builds the module on the same activity, and call runs the method for a given name and returns
 * its context. The tests cover the fields of a found package, the error for a missing one, and no
 * answer for an empty name.
 */
package com.fenriria.packageinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetPackageInfoTest {

    private GetPackageInfo module;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.maps";
        info.versionName = "2.1";
        info.versionCode = 21;
        info.firstInstallTime = 1600000000000L;
        info.lastUpdateTime = 1700000000000L;
        // nonLocalizedLabel gives the package a label without a resource, which the test expects
        // back as appName Maps.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(activity.getPackageManager()).installPackage(info);
        module = new GetPackageInfo(new UZWebView(activity));
    }

    private UZModuleContext call(String packageName) throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject().put("packageName", packageName));
        module.jsmethod_getPackageInfo(context);
        return context;
    }

    @Test
    public void anInstalledPackagesDetailsAreAnswered() throws Exception {
        JSONObject ret = call("com.example.maps").getRet();
        // The expected strings use the pattern yyyy/MM/dd HH:mm:ss in this JVM's default time
        // zone, so they match only if the module formats its times the same way.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        assertEquals("Maps", ret.getString("appName"));
        assertEquals("2.1", ret.getString("versionName"));
        assertEquals(21, ret.getInt("versionCode"));
        // The raw times come back as epoch milliseconds next to the formatted strings.
        assertEquals(1600000000000L, ret.getLong("firstInstallTime"));
        assertEquals(1700000000000L, ret.getLong("lastUpdateTime"));
        assertEquals(format.format(new Date(1600000000000L)), ret.getString("firstInstallTime_format"));
        assertEquals(format.format(new Date(1700000000000L)), ret.getString("lastUpdateTime_format"));
    }

    @Test
    public void aPackageNotInstalledIsAnErrorNamingIt() throws Exception {
        UZModuleContext context = call("com.example.none");
        // Only that errmsg contains the package name is checked, not the whole message.
        assertTrue(context.getErr().getString("errmsg").contains("com.example.none"));
    }

    @Test
    public void anEmptyPackageNameGetsNoCallback() throws Exception {
        // For an empty packageName ret stays null, so no success answer is given.
        assertNull(call("").getRet());
    }
}
