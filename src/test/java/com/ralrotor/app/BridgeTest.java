package com.ralrotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity and calls its plugins as the page does, through Capacitor's JS bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  ActivityController<MainActivity> controller;
  Bridge bridge;
  WebView webView;
  private int ids;

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
    webView = bridge.getWebView();
  }

  String call(String pluginId, String method, JSObject options) {
    String id = "cb" + ++ids;
    JSObject message = new JSObject();
    message.put("callbackId", id);
    message.put("pluginId", pluginId);
    message.put("methodName", method);
    message.put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Runs the main looper a task at a time until the native side answers the callback, and returns that answer. */
  JSONObject reply(String callbackId) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(10);
        continue;
      }
      shadowOf(Looper.getMainLooper()).runOneTask();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
        webView.evaluateJavascript("", null);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
    }
    throw new AssertionError("no reply to " + callbackId);
  }
}
