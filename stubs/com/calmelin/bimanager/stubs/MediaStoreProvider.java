package com.calmelin.bimanager.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for Android's media index (the host's MediaStore provider, which Robolectric lacks),
 * registered for the authority "media". Every call indexes the image files under external storage
 * afresh, with the columns _id, _data (the file's path) and title (its name without extension);
 * query answers in the order its sort arguments ask, delete deletes the selected files.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT)");
        return true;
    }

    private void index() {
        db.delete("images", null, null);
        index(Environment.getExternalStorageDirectory());
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (f.isDirectory()) {
                index(f);
            } else if (dot > 0 && name.substring(dot + 1).toLowerCase().matches("jpe?g|png|gif|bmp|webp")) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                row.put(MediaStore.Images.Media.TITLE, name.substring(0, dot));
                db.insert("images", null, row);
            }
        }
    }

    /**
     * The uri is ignored: unlike MediaStore, every uri reads the same images table.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        index();
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        index();
        int count = 0;
        try (Cursor c = db.query("images", new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (new File(c.getString(0)).delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Unlike MediaStore, which adds a row, this stub always throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
