/*
 * Capacitor host activity that registers the update and WeChat login plugins so the bridge exposes
 * both to the web layer.
 */
package com.ralrotor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 必须在 super.onCreate 之前注册插件
        registerPlugin(MirrorWechatPlugin.class);
        registerPlugin(MirrorUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
