// Stand-in for the phone maker's game center app's preload provider (another app), authority
// com.xiaomi.gamecenter.preload. It answers from a small in-memory table of preloaded sources
// (columns md5, fileUri, state; state 2 = ready): ?query=list&md5= lists the rows of that md5,
// ?query=support gives 1 (supported), delete ?finished=true|false removes the ready or the
// not-ready rows. insert adds a row: the test's own call, as the game center would.
package com.xiaomi.gamecenter.preload;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameSourceContentProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("support".equals(uri.getQueryParameter("query"))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"support"});
            cursor.addRow(new Object[]{1});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"md5", "fileUri", "state"});
        String md5 = uri.getQueryParameter("md5");
        for (ContentValues row : rows) {
            if (md5 == null || md5.equalsIgnoreCase(row.getAsString("md5"))) {
                cursor.addRow(new Object[]{row.getAsString("md5"), row.getAsString("fileUri"), row.getAsInteger("state")});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return uri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean finished = Boolean.parseBoolean(uri.getQueryParameter("finished"));
        int count = 0;
        for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
            if ((it.next().getAsInteger("state") == 2) == finished) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
