package com.garnetor.SameGame;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider, which the gallery's picks point at: a test registers
 * it for MediaStore's authority and hands it image files. A query on a picked image's uri answers
 * with that file's path in MediaStore's DATA column.
 */
public class MediaProviderStub extends ContentProvider {
    private final List<String> paths = new ArrayList<>();

    /** Lists an image file as the gallery would, and returns the uri that a pick of it gives. */
    public Uri add(File image) {
        paths.add(image.getPath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals(MediaStore.Images.Media.DATA)) {
                row[i] = paths.get((int) ContentUris.parseId(uri) - 1);
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
