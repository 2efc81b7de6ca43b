package com.calvivia.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * A content provider of the device that holds nothing: it starts, names no types and takes no
 * writes. The device providers the tests install (phone book, media store, gallery) extend it and
 * answer only what they serve.
 */
public abstract class EmptyProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
