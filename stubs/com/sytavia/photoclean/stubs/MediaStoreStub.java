package com.sytavia.photoclean.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the phone's media store (content authority "media"), which Robolectric does not
 * have. Like the real store it indexes the image files under external storage: an in-memory SQLite
 * table, brought up to date from disk at each call, so that a file keeps its _id across queries
 * and files added or removed on disk show at the next call. It answers the app's queries and
 * deletes, and deleting a row deletes its file.
 */
public class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT UNIQUE, _display_name TEXT, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        scan();
        return database.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Deletes the image that a content://media/external/images/media/ID uri names, or those that
     * the selection matches on the collection uri, with their files.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            selection = "_id=?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
        int deleted = 0;
        try (Cursor cursor = database.query("images", new String[]{"_id", "_data"},
                selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(1)).delete()) {
                    database.delete("images", "_id=?", new String[]{cursor.getString(0)});
                    deleted++;
                }
            }
        }
        return deleted;
    }

    /** Drops the rows whose file is gone, then adds or updates a row for each image on disk. */
    private void scan() {
        try (Cursor cursor = database.query("images", new String[]{"_data"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!new File(cursor.getString(0)).exists()) {
                    database.delete("images", "_data=?", new String[]{cursor.getString(0)});
                }
            }
        }
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", file.getName());
                values.put("date_modified", file.lastModified() / 1000);
                if (database.update("images", values, "_data=?", new String[]{file.getAbsolutePath()}) == 0) {
                    database.insert("images", null, values);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
