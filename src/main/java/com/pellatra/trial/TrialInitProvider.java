/*
 * Exists only for its onCreate, which Android runs as the process starts, before
 * Application.onCreate. There it installs TrialRuntime's activity tracker and delayed watchdog. It
 * serves no data: query and getType return null, and every write throws
 * UnsupportedOperationException.
 */
package com.pellatra.trial;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class TrialInitProvider extends ContentProvider {
    @Override public final boolean onCreate() {
        TrialRuntime.install((Application) getContext().getApplicationContext());
        return true;
    }
    @Override public final Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) { return null; }
    @Override public final String getType(Uri uri) { return null; }
    @Override public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(); }
    @Override public final int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException(); }
    @Override public final int update(Uri uri, ContentValues values, String selection,
            String[] args) { throw new UnsupportedOperationException(); }
}
