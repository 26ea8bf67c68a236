/*
 * Drives the MirrorUpdate plugin through bridge calls against an HTTP server on the loopback
 * address that a fresh port hosts for each test. getAppVersion must report the manifest's version.
 * update must fail or succeed depending on install permission, a resolvable installer activity,
 * the URL and the file name. Progress arrives as updateEvent events on the callback from listen.
 * The call's own reply is used only for the successful download and for an empty URL.
 */
package com.ralrotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

// FileProvider keeps the cache root of its first call in a static map, so only one test here may reach it.
public class MirrorUpdatePluginTest extends BridgeTest {
  private static final String APK = "application/vnd.android.package-archive";
  private static final byte[] BYTES = {1, 2, 3, 4};
  private HttpServer server;
  private String url;

  /** Serves BYTES at /app.apk on this machine, and 404 for anything else. */
  @Before
  public void serve() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back into url once the server has
    // started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
      // A length of -1 tells HttpServer there is no response body, so the 404 sends no content.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? BYTES.length : -1);
      exchange.getResponseBody().write(found ? BYTES : new byte[0]);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void getAppVersionAnswersTheManifestVersion() throws Exception {
    JSONObject data = reply(call("MirrorUpdate", "getAppVersion", new JSObject())).getJSONObject("data");
    assertEquals("1.0", data.getString("version"));
    assertEquals(1, data.getLong("versionCode"));
  }

  @Test
  public void updateDownloadsAndOpensTheInstaller() throws Exception {
    String events = listen("MirrorUpdate", "updateEvent");
    ShadowPackageManager pm = shadowOf(controller.get().getPackageManager());
    pm.setCanRequestPackageInstalls(true);
    update(url + "/app.apk", "new.apk");
    // Installs are allowed, but no activity yet takes an ACTION_VIEW of an APK, and the download
    // ends as failed.
    assertEquals("failed", state(events));

    ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, APK);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    pm.addActivityIfNotPresent(installer);
    pm.addIntentFilterForActivity(installer, filter);
    // After the installer is registered, the same request succeeds, and the call itself answers
    // success.
    assertEquals(true, reply(update(url + "/app.apk", "new.apk")).getBoolean("success"));
    assertEquals("downloaded", state(events));
    Intent intent = shadowOf(controller.get().getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(APK, intent.getType());
    // Reading the content URI that the installer intent carries must give back exactly BYTES,
    // which checks that the served file was saved and shared.
    assertArrayEquals(BYTES, controller.get().getContentResolver().openInputStream(intent.getData()).readAllBytes());
  }

  @Test
  public void updateErrorPaths() throws Exception {
    // An empty URL rejects the call itself with an error message, before any event is sent.
    JSONObject rejected = reply(update("", "new.apk"));
    assertFalse(rejected.getBoolean("success"));
    assertEquals("url 不能为空", rejected.getJSONObject("error").getString("message"));

    String events = listen("MirrorUpdate", "updateEvent");
    update(url + "/app.apk", "new.apk");
    // setCanRequestPackageInstalls is never set in this test, and the update ends as store_update.
    assertEquals("store_update", state(events));
    update(url + "/missing.apk", "new.apk");
    // The server answers 404 for this path, and the state is failed.
    assertEquals("failed", state(events));
    update(url + "/app.apk", "../x.apk");
    assertEquals("failed", state(events));
    // A fileName that climbs out with ../ ends as failed, and no x.apk appears in the cache dir.
    assertFalse(new File(controller.get().getCacheDir(), "x.apk").exists());
  }

  private String update(String url, String fileName) {
    JSObject options = new JSObject();
    options.put("url", url);
    options.put("fileName", fileName);
    return call("MirrorUpdate", "update", options);
  }

  /**
   * reply removes the script it matched, so each call takes the next event sent to this listener,
   * in the order the plugin sent them.
   */
  private String state(String events) throws Exception {
    return reply(events).getJSONObject("data").getString("state");
  }
}
