/*
 * Lets the web layer read the installed version and trigger an APK self-update. update resolves at
 * once, and a worker thread downloads into cache/apk and then opens the system installer on a
 * FileProvider content URI. The outcome reaches JS only as an update event, which emit posts to
 * the main thread.
 */
package com.ralrotor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 原生安装升级：下载 APK 到应用缓存后创建系统安装 Intent。
 * 前端监听 {@link #EVENT} 事件：state=downloaded / store_update / failed。
 */
@CapacitorPlugin(name = "MirrorUpdate")
public class MirrorUpdatePlugin extends Plugin {

  private static final String EVENT = "updateEvent";

  /** 获取宿主应用的版本信息，供 JS 对比 */
  @PluginMethod
  public void getAppVersion(PluginCall call) {
    try {
      Context ctx = getContext();
      String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
      long versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
      JSObject out = new JSObject();
      out.put("version", versionName);
      out.put("versionCode", versionCode);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("获取版本失败: " + e.getMessage());
    }
  }

  private static final String TAG = "MirrorUpdate";

  /**
   * Main-looper handler so listeners are notified on the UI thread, not on the download thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @PluginMethod
  public void update(PluginCall call) {
    final String url = call.getString("url");
    final String fileName = call.getString("fileName", "ralrotor.apk");
    if (url == null || url.isEmpty()) {
      call.reject("url 不能为空");
      return;
    }
    // Resolving before the download means the promise only confirms the request was accepted;
    // later errors surface as failed events.
    call.resolve();
    downloadAndInstall(url, fileName);
  }

  private void downloadAndInstall(final String url, final String fileName) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          File apk = downloadToCache(url, fileName);
          // A false result means installApk already emitted store_update, so downloaded is sent
          // only when the installer was actually launched.
          if (installApk(apk)) {
            emit("downloaded");
          }
        } catch (Exception ex) {
          Log.e(TAG, "update failed", ex);
          emit("failed");
        }
      }
    }).start();
  }

  /** 下载到应用缓存目录 cache/apk/ */
  private File downloadToCache(String urlStr, String fileName) throws Exception {
    File dir = new File(getContext().getCacheDir(), "apk");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    File target = new File(dir, fileName);
    // The trailing separator keeps a sibling directory such as cache/apkx from passing. For
    // fileName ../a.apk the target resolves to cache/a.apk, which does not start with cache/apk/,
    // so it throws.
    String dirPath = dir.getCanonicalPath() + File.separator;
    if (!target.getCanonicalPath().startsWith(dirPath)) {
      throw new Exception("文件名无效: " + fileName);
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);
    try {
      conn.connect();
      // Any status other than 200 throws before the target file is opened for writing.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("下载失败 HTTP " + conn.getResponseCode());
      }
      try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
          out.write(buffer, 0, len);
        }
        out.flush();
      }
    } finally {
      conn.disconnect();
    }
    return target;
  }

  private boolean installApk(File apk) throws Exception {
    Context ctx = getContext();
    // On API 26 and later, if the user has not allowed this app to install unknown apps, the file
    // stays in cache and store_update is emitted instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !ctx.getPackageManager().canRequestPackageInstalls()) {
      emit("store_update");
      return false;
    }
    // getUriForFile throws if no provider with this authority covers the cache/apk path, and the
    // worker then reports failed.
    Uri apkUri = FileProvider.getUriForFile(
        ctx,
        ctx.getPackageName() + ".fileprovider",
        apk);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (intent.resolveActivity(ctx.getPackageManager()) == null) {
      throw new Exception("无应用可打开安装包");
    }
    ctx.startActivity(intent);
    return true;
  }

  /**
   * retainUntilConsume is false, so an event fired before any JS listener is registered is lost.
   */
  private void emit(final String state) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        JSObject payload = new JSObject();
        payload.put("state", state);
        notifyListeners(EVENT, payload, false);
      }
    });
  }
}
