/*
 * Checks the Qahy_FileWR module's key-value calls, backed by Settings.System, and its file calls
 * under the external storage directory on a Robolectric device. setUp gives each test a new
 * activity and module, and because the module's constructor may ask for storage permission, that
 * request is already recorded when a test starts. File tests set storage to mounted before saving
 * or reading, and one leaves it removed to check the toast path. Errors are checked through err's
 * errmsg, and the absence of any answer through a null ret.
 */
package com.cyvivex.wr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Qahy_FileWRTest {

    private Activity activity;
    private Qahy_FileWR module;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        module = new Qahy_FileWR(new UZWebView(activity));
    }

    /**
     * The module's answer is read back later from the same context this returns.
     */
    private static UZModuleContext call(String params) throws Exception {
        return new UZModuleContext(new JSONObject(params));
    }

    @Test
    public void aStringPutIsReadBack() throws Exception {
        UZModuleContext put = call("{\"keyName\": \"city\", \"content\": \"Oslo\"}");
        module.jsmethod_putString(put);
        // A true state in ret marks a successful put.
        assertTrue(put.getRet().getBoolean("state"));
        UZModuleContext get = call("{\"keyName\": \"city\"}");
        module.jsmethod_getString(get);
        assertEquals("Oslo", get.getRet().getString("backValue"));
    }

    @Test
    public void aKeyNeverSetHasNoBackValue() throws Exception {
        UZModuleContext get = call("{\"keyName\": \"never\"}");
        module.jsmethod_getString(get);
        // An unset key still gets an answer, but ret carries no backValue key at all.
        assertFalse(get.getRet().has("backValue"));
    }

    @Test
    public void withoutAKeyNameBothCallsUseTheDefaultKey() throws Exception {
        module.jsmethod_putString(call("{\"content\": \"one\"}"));
        // Without keyName the content goes to the Settings.System key 7ahy_app, read here straight
        // from the content resolver.
        assertEquals("one", Settings.System.getString(activity.getContentResolver(), "7ahy_app"));
        // Writing two directly into settings and then reading with {} shows getString reads the
        // same default key, not a value the module kept.
        Settings.System.putString(activity.getContentResolver(), "7ahy_app", "two");
        UZModuleContext get = call("{}");
        module.jsmethod_getString(get);
        assertEquals("two", get.getRet().getString("backValue"));
    }

    @Test
    public void creationAsksForStorageOnlyWhenWriteIsNotGranted() {
        // setUp's module was created with nothing granted, so its constructor asked for read and
        // then write storage, with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        assertEquals(1, asked.requestCode);

        Activity granted = Robolectric.setupActivity(Activity.class);
        // Granting only WRITE_EXTERNAL_STORAGE is enough to stop the request, so the decision
        // rests on the write permission alone.
        shadowOf(granted.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new Qahy_FileWR(new UZWebView(granted));
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void aFileSavedIsReadBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UZModuleContext save = call("{\"filename\": \"note.txt\", \"filecontent\": \"hello\"}");
        module.jsmethod_savaFileToSD(save);
        assertTrue(save.getRet().getBoolean("state"));
        UZModuleContext read = call("{\"filename\": \"note.txt\"}");
        module.jsmethod_readFromSD(read);
        assertEquals("hello", read.getRet().getString("backValue"));
    }

    @Test
    public void aFileWithCharactersAcrossTheReadBufferIsReadBackWhole() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After 1023 one-byte characters, é's two UTF-8 bytes sit at offsets 1023 and 1024,
        // straddling a 1024-byte boundary; the text must still come back unchanged.
        String text = "a".repeat(1023) + "éü中文";
        module.jsmethod_savaFileToSD(new UZModuleContext(new JSONObject().put("filename", "wide.txt").put("filecontent", text)));
        UZModuleContext read = call("{\"filename\": \"wide.txt\"}");
        module.jsmethod_readFromSD(read);
        assertEquals(text, read.getRet().getString("backValue"));
    }

    @Test
    public void aNameLeavingTheStorageRootWritesNothingAndAnswersAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The target is the canonical storage directory's parent, where ../outside.txt would land
        // if the name were used as given.
        File outside = new File(Environment.getExternalStorageDirectory().getCanonicalFile().getParentFile(), "outside.txt");
        UZModuleContext save = call("{\"filename\": \"../outside.txt\", \"filecontent\": \"x\"}");
        module.jsmethod_savaFileToSD(save);
        assertFalse(outside.exists());
        // Such a name must be refused through error, not just left unwritten.
        assertEquals("失败", save.getErr().getString("errmsg"));
    }

    @Test
    public void readingAFileThatDoesNotExistAnswersAnError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UZModuleContext read = call("{\"filename\": \"missing.txt\"}");
        module.jsmethod_readFromSD(read);
        // A missing file answers through error with the same errmsg as a refused save.
        assertEquals("失败", read.getErr().getString("errmsg"));
    }

    @Test
    public void savingWithoutMountedStorageShowsAToastAndAnswersNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        UZModuleContext save = call("{\"filename\": \"note.txt\", \"filecontent\": \"hello\"}");
        module.jsmethod_savaFileToSD(save);
        // With storage removed the module shows only a toast and never answers, so ret stays null.
        assertEquals("SD卡不存在或者不可读写", ShadowToast.getTextOfLatestToast());
        assertNull(save.getRet());
    }
}
