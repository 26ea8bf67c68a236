/*
 * Activity that WeChat opens with its reply. It passes its intent to the plugin's shared IWXAPI
 * with itself as handler, and it finishes immediately if the plugin never created that API.
 */
package com.ralrotor.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrotor.app.MirrorWechatPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/** 接收微信登录/授权回调的 Activity。 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (MirrorWechatPlugin.getWxApi() == null) {
      finish();
      return;
    }
    MirrorWechatPlugin.getWxApi().handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    MirrorWechatPlugin.getWxApi().handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    // 从微信发起的请求不处理
  }

  @Override
  public void onResp(BaseResp resp) {
    // 将微信授权回调分发给 WeChat 插件
    MirrorWechatPlugin.handleWxResp(resp);
    // Forward first, then close, so this transient screen does not stay on top of the app.
    finish();
  }
}
