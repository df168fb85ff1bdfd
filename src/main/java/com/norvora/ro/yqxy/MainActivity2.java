/*
 * Hosts the game in a full-screen WebView. onCreate loads the game server's page with the player's
 * nickname and login type from the "BC" preferences, and exposes a JsInterface built on this
 * activity under JS_NAME. showProgress and showMsg serve calls from that bridge, which arrive off
 * the UI thread, so both post their dialog work through runOnUiThread.
 */
package com.norvora.ro.yqxy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.norvora.utils.Constants;

import und.yws.usdd1.R;

/**
 * 遊戲頁：WebView載入遊戲伺服器的頁面，網頁通過JsInterface調用本地功能
 */
public class MainActivity2 extends AppCompatActivity {
    // 網頁中調用JsInterface所用的名字
    public static final String JS_NAME = "android";
    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsInterface(this, webView, this), JS_NAME);

        SharedPreferences gameSp = getSharedPreferences("BC", MODE_MULTI_PROCESS);
        // 遊戲版本有更新時清除網頁緩存
        if (gameSp.getBoolean("updateGame", false)) {
            webView.clearCache(true);
            gameSp.edit().putBoolean("updateGame", false).commit();
        }
        // Both values are percent-encoded. Nickname "玩家 1" with loginType "google" gives
        // ?nickname=%E7%8E%A9%E5%AE%B6%201&loginType=google, and missing values give empty
        // parameters.
        webView.loadUrl("http://" + Constants.gameServerIp
                + "/?nickname=" + Uri.encode(gameSp.getString("nickname", ""))
                + "&loginType=" + Uri.encode(gameSp.getString("loginType", "")));
    }

    /**
     * @param show 1顯示處理中的進度框，0關閉
     */
    public void showProgress(final int show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any value other than 1 dismisses the current dialog, if one is showing, and
                // drops the reference to it.
                if (show == 1) {
                    progressDialog = ProgressDialog.show(MainActivity2.this, "提示", "正在處理中");
                } else if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * @param state 1成功，0失败
     * @param msg   提示內容
     */
    public void showMsg(final int state, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity2.this)
                        .setTitle(state == 1 ? "成功" : "提示：")
                        .setMessage(msg)
                        .setPositiveButton("確定", null)
                        .show();
            }
        });
    }
}
