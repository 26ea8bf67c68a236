/*
 * Exercises the MirrorWechat login flow. A login call makes the OpenSDK start an activity in
 * com.tencent.mm, and request() takes that intent from the started activities. WeChatApp.answer
 * turns it into a response, which is delivered either to WXEntryActivity or, through newIntent, to
 * the running MainActivity. In both cases the pending login call resolves with the code and state.
 * The same data also arrives as a wechatLogin event.
 */
package com.ralrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.ralrotor.app.wxapi.WXEntryActivity;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MirrorWechatPluginTest extends BridgeTest {
  @Test
  public void loginIsAnsweredThroughWXEntryActivity() throws Exception {
    // Installing the com.tencent.mm package lets the SDK find WeChat on the device.
    WeChatApp.install(controller.get().getApplication());
    String events = listen("MirrorWechat", "wechatLogin");
    String login = call("MirrorWechat", "login", new JSObject());
    Intent request = request();
    assertEquals("com.tencent.mm", request.getComponent().getPackageName());
    assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

    Intent answer = WeChatApp.answer(request, BaseResp.ErrCode.ERR_OK, "c0de");
    // WXEntryActivity hands the answer on and finishes itself at once.
    assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
    JSONObject data = reply(login).getJSONObject("data");
    assertEquals("c0de", data.getString("code"));
    // The state comes from the request, because answer copies it from the request's extras.
    assertEquals("ralrotor_wechat_login", data.getString("state"));
    assertEquals(data.toString(), reply(events).getJSONObject("data").toString());
  }

  @Test
  public void answerToMainActivityResolvesThePendingLogin() throws Exception {
    WeChatApp.install(controller.get().getApplication());
    assertEquals("c0de", loginAnsweredToMainActivity(BaseResp.ErrCode.ERR_OK).getString("code"));
  }

  @Test
  public void loginErrorPaths() throws Exception {
    // With checkActivities on, Robolectric rejects starts that no activity resolves; WeChat isn't
    // installed yet, and login fails with an error.
    shadowOf(controller.get().getApplication()).checkActivities(true);
    JSONObject missing = reply(call("MirrorWechat", "login", new JSObject()));
    assertFalse(missing.getBoolean("success"));
    assertEquals("微信未安装，请先安装微信", missing.getJSONObject("error").getString("message"));

    // Turned off again, so the request can be started for the installed package, which declares no
    // activities.
    shadowOf(controller.get().getApplication()).checkActivities(false);
    WeChatApp.install(controller.get().getApplication());
    // A user cancel resolves the login with cancelled set rather than rejecting it.
    assertTrue(loginAnsweredToMainActivity(BaseResp.ErrCode.ERR_USER_CANCEL).getBoolean("cancelled"));
    // Other failure codes resolve with an error text that carries the errCode.
    assertEquals("微信授权失败 errCode=-1", loginAnsweredToMainActivity(BaseResp.ErrCode.ERR_COMM).getString("error"));

    // WeChat answers after the app's process was killed, before the plugin loads again.
    forgetWxApi();
    // With no WeChat API kept, WXEntryActivity must still finish rather than stay open.
    assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
  }

  private JSONObject loginAnsweredToMainActivity(int errCode) throws Exception {
    String login = call("MirrorWechat", "login", new JSObject());
    // newIntent delivers the answer to the already running MainActivity instead of to
    // WXEntryActivity.
    controller.newIntent(WeChatApp.answer(request(), errCode, "c0de"));
    return reply(login).getJSONObject("data");
  }

  private Intent request() throws Exception {
    // The request to WeChat may be started after call returns, so this polls up to 1000 times at
    // 10 ms, about 10 seconds, before giving up.
    for (int i = 0; i < 1000; i++) {
      Intent started = shadowOf(controller.get().getApplication()).getNextStartedActivity();
      if (started != null) {
        return started;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no request to WeChat");
  }
}
