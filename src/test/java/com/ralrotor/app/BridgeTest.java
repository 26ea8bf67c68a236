package com.ralrotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity and calls its plugins as the page does, through Capacitor's JS bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ScriptsWebView.class)
public abstract class BridgeTest {
  /** Keeps every script that the native side evaluates in the page, where ShadowWebView keeps the last. */
  @Implements(WebView.class)
  public static class ScriptsWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  ActivityController<MainActivity> controller;
  Bridge bridge;
  WebView webView;
  private int ids;

  @Before
  public void launch() throws Exception {
    forgetWxApi();
    ScriptsWebView.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge = controller.get().getBridge();
    webView = bridge.getWebView();
  }

  /** MirrorWechatPlugin keeps the first launch's WeChat API in a static field, which outlives a test here. */
  static void forgetWxApi() throws Exception {
    Field wxApi = MirrorWechatPlugin.class.getDeclaredField("wxApi");
    wxApi.setAccessible(true);
    wxApi.set(null, null);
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

  /** Listens to a plugin's event as the page does; each event answers the returned callback. */
  String listen(String pluginId, String eventName) {
    JSObject options = new JSObject();
    options.put("eventName", eventName);
    return call(pluginId, "addListener", options);
  }

  /** Idles the main looper until the native side answers the callback, and takes that answer. */
  JSONObject reply(String callbackId) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String js : ScriptsWebView.scripts) {
        if (js.contains("\"callbackId\":\"" + callbackId + "\"")) {
          ScriptsWebView.scripts.remove(js);
          return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        }
      }
    }
    throw new AssertionError("no reply to " + callbackId);
  }
}
