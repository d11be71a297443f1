/*
 * Checks how QahyTest's qahyGetChannel derives the agent string from the entry names in the app's
 * APK. channelOf writes a zip holding just the given names, points a new activity's sourceDir at
 * it, runs the call and returns the answered agent.
 */
package com.cyvivex.modelDemo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QahyTestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The agent that qahyGetChannel answers when the app's APK holds these entries. */
    private String channelOf(String... entries) throws Exception {
        // TemporaryFolder deletes the file after each test.
        File apk = folder.newFile();
        // Entries are written empty; only their names matter to the channel.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.getApplicationInfo().sourceDir = apk.getPath();
        UZModuleContext context = new UZModuleContext(new JSONObject());
        new QahyTest(new UZWebView(activity)).jsmethod_qahyGetChannel(context);
        return context.getRet().getString("agent");
    }

    @Test
    public void theChannelIsTheFirstGamechannelEntrysPartBetweenItsFirstTwoUnderscores() throws Exception {
        // META-INF/gamechannel_abc_1 is the first matching entry, and the text between its first
        // and second underscore is abc; the later xyz entry is ignored.
        assertEquals("abc", channelOf("META-INF/MANIFEST.MF", "META-INF/gamechannel_abc_1", "META-INF/gamechannel_xyz_2"));
    }

    @Test
    public void anApkWithoutAGamechannelEntryHasAnEmptyChannel() throws Exception {
        // classes_1.dex has underscores but no gamechannel name, so agent is the empty string
        // rather than missing.
        assertEquals("", channelOf("META-INF/MANIFEST.MF", "classes_1.dex"));
    }
}
