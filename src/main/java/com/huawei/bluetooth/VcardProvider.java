/*
 * Serves one fixed file, temp.vcf in this app's private files directory, as a read-only descriptor
 * whatever Uri is asked for, and reports every Uri as text/x-vcard. Query, insert, delete and
 * update do nothing.
 */
package com.huawei.bluetooth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Serves the imported temp.vcf, which is private to this app, read-only to the
 * Contacts app that VIEW_BT_VCARD grants it to.
 */
public class VcardProvider extends ContentProvider {
    public static final String AUTHORITY = "com.huawei.bluetooth.vcard";

    @Override
    public boolean onCreate() {
        // Nothing is set up here, because each openFile call looks the file up again.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode are ignored, so every Uri opens the same file read-only; if temp.vcf
        // does not exist, ParcelFileDescriptor.open throws FileNotFoundException.
        return ParcelFileDescriptor.open(getContext().getFileStreamPath("temp.vcf"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "text/x-vcard";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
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
