/*
 * Serves the downloaded update to the package installer: openFile opens cache/update.apk
 * read-only, and getType always names the APK type. The query, insert, delete and update methods
 * do nothing and return null or 0.
 */
package com.jalnofen.noor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** يقدّم حزمة التحديث المنزّلة (cache/update.apk) لمثبّت النظام عبر content:// بإذن قراءة مؤقت */
public class UpdProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    // The URI path and the requested mode are ignored; if the file is missing,
    // ParcelFileDescriptor.open throws FileNotFoundException to the caller.
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
