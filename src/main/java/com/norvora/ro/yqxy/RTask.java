/*
 * Calls GoogleBillingManager's createClient with the given Context on AsyncTask's background
 * thread, keeping that setup off the caller's thread, and returns no result.
 */
package com.norvora.ro.yqxy;

import android.content.Context;
import android.os.AsyncTask;

import com.norvora.googleplay.GoogleBillingManager;

/**
 * 讀取配置後，在有Google服務時初始化並連接谷歌支付客户端
 */
public class RTask extends AsyncTask<Void, Void, Void> {
    private Context context;

    public RTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        GoogleBillingManager.getInstance().createClient(context);
        return null;
    }
}
