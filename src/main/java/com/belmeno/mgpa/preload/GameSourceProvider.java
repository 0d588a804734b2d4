/*
 * Connects PreloadApi to another app's preload content provider, which is reached through an
 * unstable provider client on Android N (API 24) and later. getFileUri looks up rows by md5 and
 * returns a file uri. isSupported reads a single support value. deleteGameSources asks the
 * provider to delete sources unless a marker file is present. Each call acquires its own client
 * and closes it, with any cursor, in a finally block, so no state is kept between calls. Below API
 * 24, on an exception, or when no row matches, the result is "none", false, or nothing done.
 */
package com.belmeno.mgpa.preload;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.DeviceUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import java.io.File;
import java.util.List;

public class GameSourceProvider implements PreloadApi {
    /**
     * Returns null below API 24, because acquireUnstableContentProviderClient only exists from N
     * onward. An unstable client means the provider's process dying surfaces as an exception here
     * rather than taking this process down too.
     */
    private ContentProviderClient acquireProviderClient() {
        ContentProviderClient client;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            client = AppUtil.getAppContext().getContentResolver().acquireUnstableContentProviderClient(Uri.parse("content://com.xiaomi.gamecenter.preload/"));
        } else {
            client = null;
        }

        return client;
    }

    @Override
    public String getFileUri(String md5, String extra) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "none";
        }

        ContentProviderClient client = null;
        Cursor cursor = null;
        try {
            client = this.acquireProviderClient();
            if (client == null) {
                return "none";
            }

            // appendQueryParameter adds to the query already present, so the request becomes
            // game_source?query=list&md5=<md5>.
            cursor = client.query(Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?query=list").buildUpon().appendQueryParameter("md5", md5).build(), null, null, null, null);
            if (cursor == null) {
                return "none";
            }

            int md5Index = cursor.getColumnIndex("md5");
            int fileUriIndex = cursor.getColumnIndex("fileUri");
            int stateIndex = cursor.getColumnIndex("state");
            // getColumnIndex gives -1 for an absent column, so a provider lacking any of the three
            // columns yields "none" instead of a read error.
            if (md5Index < 0 || fileUriIndex < 0 || stateIndex < 0) {
                return "none";
            }

            // first row with the same md5, state 2 and a non-empty file uri
            while (cursor.moveToNext()) {
                String rowMd5 = cursor.getString(md5Index);
                String fileUri = cursor.getString(fileUriIndex);
                int state = cursor.getInt(stateIndex);
                // The md5 comparison ignores case, so an uppercase hex digest in a row still
                // matches a lowercase argument.
                if (md5.equalsIgnoreCase(rowMd5) && state == 2 && !TextUtils.isEmpty(fileUri)) {
                    return fileUri;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(cursor);
            CloserUtil.close(client);
        }

        return "none";
    }

    @Override
    public boolean hasPreloadedSources(List<String> list) {
        return false;
    }

    @Override
    public void setPreloadState(String id, boolean flag, String value) {
    }

    @Override
    public void deleteGameSources(boolean finished) {
        ContentProviderClient client = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // a marker file in the pre-download directory keeps the sources
                if (FileUtil.isFileExsits(new File(SdkUtil.getPreDownloadDir() + File.separator + "noDeletePD.tmp"))) {
                    return;
                }

                client = this.acquireProviderClient();
                // The flag only selects the finished=true or finished=false query parameter; which
                // rows go is left to the provider.
                if (finished) {
                    client.delete(Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?finished=true"), null, null);
                } else {
                    client.delete(Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?finished=false"), null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloserUtil.close(client);
            }
        }

    }

    @Override
    public boolean isSupported() {
        ContentProviderClient client = null;
        Cursor cursor = null;
        boolean supported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                client = this.acquireProviderClient();
                if (client == null) {
                    return false;
                }

                cursor = client.query(Uri.parse("content://com.xiaomi.gamecenter.preload/game_source?query=support"), null, null, null, null);
                // Only column 0 of the first row is read. A null or empty cursor leaves supported
                // false, and any value other than 2 counts as supported.
                if (cursor != null && cursor.moveToFirst()) {
                    int value = cursor.getInt(0);
                    if (value != 2) {
                        supported = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CloserUtil.close(cursor);
                CloserUtil.close(client);
            }
        }

        return supported;
    }

    @Override
    public void setPreloadEnabled(boolean enabled) {
    }

    @Override
    public String getManufacturerName() {
        // toLowerCase() uses the default locale.
        return DeviceUtil.getProductManufacture().toLowerCase();
    }
}
