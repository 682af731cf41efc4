/*
 * Keeps image rows in an in-memory SQLite table that lives only as long as the provider instance,
 * so each install starts empty. Inserts fill in a file path and an add time. openFile opens the
 * path that a row names, creating its folder first. call looks a path up, or inserts it, and
 * returns the row's content URI. Every cursor that query returns is recorded in a static list, so
 * a test can count the ones its reader left open.
 */
package com.torderio.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as it serves an app that targets an old platform: each image row names its file in
 * _data (a row made without one gets a file in Pictures), and "scan_file" indexes a file, as the platform asks
 * when such an app hands a file:// output to the camera.
 */
public final class DeviceMediaStore extends ContentProvider {
    /**
     * Static, so it outlives provider instances; install clears it, which limits openCursors to
     * the current test's queries.
     */
    private static final List<Cursor> handedOut = new ArrayList<>();
    private SQLiteDatabase db;

    /** Serves the media store for the running test in place of Robolectric's. */
    public static void install() {
        DeviceMediaStore store = new DeviceMediaStore();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        handedOut.clear();
        // attachInfo runs onCreate, which creates the table before the provider is registered.
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    @Override
    public boolean onCreate() {
        // A null path makes the database purely in memory, with nothing on disk to clear between
        // tests.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A URI ending in a number, such as .../images/media/7, becomes a lookup of _id 7 and
        // replaces any selection and arguments the caller passed.
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = Media._ID + "=?";
            args = new String[] {uri.getLastPathSegment()};
        }
        Cursor rows = db.query("images", projection, selection, args, null, null, sort);
        // Closed cursors stay in the list; openCursors filters them when it counts.
        handedOut.add(rows);
        return rows;
    }

    /** Cursors this store handed out that their reader has not closed. */
    public static long openCursors() {
        return handedOut.stream().filter(c -> !c.isClosed()).count();
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        // Works on a copy, so the caller's values never gain the filled-in fields.
        ContentValues values = new ContentValues(given);
        // A row inserted without _data gets Pictures/<display name> in public external storage as
        // its file.
        if (!values.containsKey(Media.DATA))
            values.put(Media.DATA, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    values.getAsString(Media.DISPLAY_NAME)).getPath());
        // nanoTime increases within a run, so sorting by date_added follows insertion order.
        values.put(Media.DATE_ADDED, System.nanoTime());
        // The new row id becomes the URI's last segment, which query and openFile turn back into
        // an _id lookup.
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Routed through query so that the URI's numeric segment selects the row;
        // try-with-resources closes the cursor, so it never counts as open.
        try (Cursor row = query(uri, new String[] {Media.DATA}, null, null, null)) {
            // An id with no row surfaces as FileNotFoundException, the exception openFile
            // declares.
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(row.getString(0));
            // Creates Pictures or any other parent folder first, so opening the file for writing
            // on a fresh storage tree succeeds.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** The one call the platform makes here: "scan_file", answered with the file's row. */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        Uri uri;
        // Reuses an existing row with the same _data, so scanning one path twice leaves a single
        // row.
        try (Cursor row = query(Media.EXTERNAL_CONTENT_URI, new String[] {Media._ID}, Media.DATA + "=?", new String[] {path}, null)) {
            ContentValues values = new ContentValues();
            values.put(Media.DATA, path);
            // The inserted row carries only _data, so insert keeps that path instead of deriving
            // one from a display name.
            uri = row.moveToFirst() ? ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, row.getLong(0)) : insert(Media.EXTERNAL_CONTENT_URI, values);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, and update and delete below change nothing and
        // report zero rows.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
