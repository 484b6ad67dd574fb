package com.startapp.smtrail.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The provider of the account's content authority that the sync adapter is declared for. The
 * synced data lives in SMTStorage, so it serves no rows itself.
 */
public class SMTSyncProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // True: there is nothing to set up, and the provider counts as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every call answers null or 0, since no rows exist here to read, add, change or remove.
        return null;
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
