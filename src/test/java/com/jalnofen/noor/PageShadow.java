package com.jalnofen.noor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; the page here is this list of every script the app sent it. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
  static final List<ValueCallback<String>> callbacks = Collections.synchronizedList(new ArrayList<>());

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> cb) {
    super.evaluateJavascript(script, cb);
    scripts.add(script);
    callbacks.add(cb);
  }

  /** What the device's WebView provider does with the picker's answer: the picked Uri, or none. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class Chooser {
    @Implementation protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }
}
