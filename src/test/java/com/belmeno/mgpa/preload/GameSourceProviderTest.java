/*
 * Registers GameSourceContentProvider under the authority that GameSourceProvider queries and
 * fills it with rows of md5, file URI and state. The test then checks GameSourceProvider's URI
 * lookup, its deletion of sources while a marker file is or is not present, and the lowercased
 * manufacturer name.
 */
package com.belmeno.mgpa.preload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.belmeno.mgpa.bgdownload.util.PreDownloadUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.xiaomi.gamecenter.preload.GameSourceContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GameSourceProviderTest {
    /**
     * The table URI uses the same authority the provider is set up with below.
     */
    private static final Uri SOURCES = Uri.parse("content://com.xiaomi.gamecenter.preload/game_source");

    /**
     * Inserts one source row; its state decides whether a lookup returns the URI.
     */
    private static void add(ContentResolver resolver, String md5, String fileUri, int state) {
        ContentValues row = new ContentValues();
        row.put("md5", md5);
        row.put("fileUri", fileUri);
        row.put("state", state);
        resolver.insert(SOURCES, row);
    }

    @Test
    public void answersFromThePreloadProvider() {
        Robolectric.setupContentProvider(GameSourceContentProvider.class, "com.xiaomi.gamecenter.preload");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The state-2 row is expected to be served, and the state-1 row is not.
        add(resolver, "abc123", "content://gc/abc.pak", 2);
        add(resolver, "def456", "content://gc/def.pak", 1);
        PreloadApi preload = new GameSourceProvider();

        assertTrue(preload.isSupported());
        // "ABC123" finds the row stored as "abc123", so md5 matching ignores case.
        assertEquals("content://gc/abc.pak", preload.getFileUri("ABC123", ""));
        // The state-1 row answers "none", the same text the call gives when no source can be used.
        assertEquals("none", preload.getFileUri("def456", ""));

        // the marker file in the pre-download folder keeps the sources
        File marker = new File(PreDownloadUtil.getPreDownloadDir(), "noDeletePD.tmp");
        assertTrue(FileUtil.createOrExistsDir(marker.getParentFile()));
        FileUtil.saveFile(marker.getPath(), "");
        preload.deleteGameSources(true);
        assertEquals("content://gc/abc.pak", preload.getFileUri("abc123", ""));
        // With the marker gone, the same delete call removes the rows, and the lookup falls back
        // to "none".
        assertTrue(marker.delete());
        preload.deleteGameSources(true);
        assertEquals("none", preload.getFileUri("abc123", ""));

        // The manufacturer name is returned in lower case.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("xiaomi", preload.getManufacturerName());
    }
}
