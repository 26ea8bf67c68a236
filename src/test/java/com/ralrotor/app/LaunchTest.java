package com.ralrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Test;

public class LaunchTest extends BridgeTest {
  @Test
  public void startsTheBridgeWithBothPluginsAndServesThePage() throws Exception {
    assertTrue(bridge.getPlugin("MirrorWechat").getInstance() instanceof MirrorWechatPlugin);
    assertNotNull(MirrorWechatPlugin.getWxApi());
    assertTrue(bridge.getPlugin("MirrorUpdate").getInstance() instanceof MirrorUpdatePlugin);
    assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());

    // WebResourceRequest is an interface, so a dynamic proxy builds one: getUrl gives the root
    // URL, getMethod gives GET, and every other call gets an empty header map.
    Uri url = Uri.parse("http://localhost/");
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? url
            : method.getName().equals("getMethod") ? "GET" : new HashMap<String, String>());
    String page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(), "UTF-8");
    String index = new String(Files.readAllBytes(Paths.get("src/main/assets/public/index.html")), "UTF-8");
    // Only the part from <body> onward must appear in the served page, so changes the server makes
    // before it don't fail the test.
    assertTrue(page.contains(index.substring(index.indexOf("<body>"))));
  }
}
