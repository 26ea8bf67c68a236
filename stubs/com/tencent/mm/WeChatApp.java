// Stand-in for the WeChat app (com.tencent.mm), which can't be had here: under Robolectric it is installed on the
// device, takes the login request that the OpenSDK started and answers it as WeChat does, in the SDK's envelope.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class WeChatApp {
  public static void install(Application app) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.tencent.mm";
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /** Answers a SendAuth request that the SDK started in WeChat, to the requesting app's wxapi.WXEntryActivity. */
  public static Intent answer(Intent request, int errCode, String code) throws Exception {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = errCode;
    resp.code = code;
    resp.state = request.getStringExtra("_wxapi_sendauth_req_state");
    Bundle envelope = new Bundle();
    resp.toBundle(envelope);
    String content = request.getStringExtra("_mmessage_content");
    int sdkVersion = request.getIntExtra("_mmessage_sdkVersion", 0);
    // the checksum, made as the SDK makes and checks it
    byte[] md5 = MessageDigest.getInstance("MD5").digest(
        (content + sdkVersion + "com.tencent.mm" + "mMcShCsTr").substring(1, 9).getBytes());
    envelope.putString("_mmessage_content", content);
    envelope.putInt("_mmessage_sdkVersion", sdkVersion);
    envelope.putString("_mmessage_appPackage", "com.tencent.mm");
    envelope.putString("wx_token_key", "com.tencent.mm.openapi.token");
    envelope.putByteArray("_mmessage_checksum", String.format("%032x", new BigInteger(1, md5)).getBytes());
    String app = request.getStringExtra("_mmessage_appPackage");
    return new Intent().setClassName(app, app + ".wxapi.WXEntryActivity").putExtras(envelope);
  }
}
