/*
 * Native WeChat sign-in for the web layer. login sends an auth request through a process-wide
 * IWXAPI created in load and parks the call in the static pendingLoginCall. The reply comes back
 * either through WXEntryActivity calling handleWxResp or through the host activity's intent hooks.
 * dispatchWxResp then resolves the parked call and also fires the wechatLogin event. WeChat errors
 * resolve with cancelled or error fields rather than rejecting.
 */
package com.ralrotor.app;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 原生微信登录插件，由 MainActivity 注册。
 */
@CapacitorPlugin(name = "MirrorWechat")
public class MirrorWechatPlugin extends Plugin implements IWXAPIEventHandler {

  /** 微信开放平台 AppID */
  private static final String APP_ID = "YOUR_WECHAT_APP_ID";

  /** 微信登录结果事件名 */
  public static final String EVENT_WECHAT_LOGIN = "wechatLogin";

  /**
   * Kept for the whole process and shared with WXEntryActivity through getWxApi; it is null until
   * the first load.
   */
  private static IWXAPI wxApi;
  /**
   * The most recently loaded plugin; handleWxResp drops any response that arrives while this is
   * null.
   */
  private static MirrorWechatPlugin instance;
  private static PluginCall pendingLoginCall;

  public static IWXAPI getWxApi() {
    return wxApi;
  }

  /** 供 WXEntryActivity 把微信响应转交给当前插件实例 */
  public static void handleWxResp(BaseResp resp) {
    if (instance != null) {
      instance.dispatchWxResp(resp);
    }
  }

  @Override
  public void load() {
    instance = this;
    if (wxApi == null) {
      wxApi = WXAPIFactory.createWXAPI(getContext(), APP_ID, false);
      wxApi.registerApp(APP_ID);
    }
  }

  /** 发起微信授权登录，异步结果由 resolve/reject 或 {@link #EVENT_WECHAT_LOGIN} 通知 */
  @PluginMethod
  public void login(PluginCall call) {
    // Only one login can be pending, so a superseded call is rejected and its promise still
    // settles.
    if (pendingLoginCall != null) {
      pendingLoginCall.reject("新的微信登录已发起");
    }
    pendingLoginCall = call;
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "ralrotor_wechat_login";
    // When the send fails, the pending call is cleared and the package lookup picks the rejection
    // message.
    boolean sent = wxApi.sendReq(req);
    if (!sent) {
      pendingLoginCall = null;
      if (isWechatInstalled()) {
        call.reject("微信登录发起失败");
      } else {
        call.reject("微信未安装，请先安装微信");
      }
    }
  }

  private boolean isWechatInstalled() {
    try {
      getContext().getPackageManager().getPackageInfo("com.tencent.mm", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** 实现 IWXAPIEventHandler */
  @Override
  public void onReq(BaseReq req) {
    // 微信发起的请求不处理
  }

  @Override
  public void onResp(BaseResp resp) {
    dispatchWxResp(resp);
  }

  private void dispatchWxResp(BaseResp resp) {
    // Non-auth responses are ignored and leave any pending call waiting.
    if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
      return;
    }
    // SendAuth 授权响应
    SendAuth.Resp authResp = (SendAuth.Resp) resp;
    JSObject ret = new JSObject();
    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
      ret.put("code", authResp.code);
      ret.put("state", authResp.state);
    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      ret.put("cancelled", true);
    } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
      ret.put("cancelled", true);
    } else {
      ret.put("error", "微信授权失败 errCode=" + resp.errCode);
    }
    // The event is sent whether or not a call was pending, so listeners see every auth reply.
    if (pendingLoginCall != null) {
      pendingLoginCall.resolve(ret);
      pendingLoginCall = null;
    }
    // 通知前端便于异步监听
    notifyListeners(EVENT_WECHAT_LOGIN, ret, false);
  }

  // --- 宿主 Activity 生命周期回调中把 intent 交给 wxApi 处理

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);
    if (wxApi != null) {
      wxApi.handleIntent(data, this);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    if (wxApi != null) {
      // 更新宿主 Activity 的当前 intent
      getActivity().setIntent(intent);
      wxApi.handleIntent(intent, this);
    }
  }

  @Override
  protected void handleOnStart() {
    super.handleOnStart();
    // Each start hands the host's current intent to wxApi again, with the static instance as
    // handler.
    if (wxApi != null && instance != null) {
      // 读取宿主 Activity 当前 intent 交给 wxApi 处理
      wxApi.handleIntent(instance.getActivity().getIntent(), instance);
    }
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // 不释放 wxApi 全局引用
  }
}
