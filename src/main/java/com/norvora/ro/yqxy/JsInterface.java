/*
 * Connects JavaScript running in a WebView to native actions: logging with a callback into the
 * page, starting a purchase, returning to the login screen and prompting for an in-app review. The
 * constructor requests review info once and stores it when the request completes, so showComment
 * does nothing until that request has succeeded. @JavascriptInterface methods are called off the
 * main thread, so every UI change is posted to the WebView. ctx must be the hosting MainActivity2,
 * because gotoLogin and the review flow cast it to that type.
 */
package com.norvora.ro.yqxy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.norvora.googleplay.GoogleBillHelper;
import com.norvora.utils.Utils;

import und.yws.usdd1.R;

public class JsInterface {
    private ReviewInfo reviewInfo;
    private Context ctx;
    private final WebView wv;
    private ReviewManager manager;


    public JsInterface(Context ctx, WebView wv, MainActivity2 activity) {
        this.ctx = ctx;
        this.wv = wv;
        manager = ReviewManagerFactory.create(ctx);
        // The review info arrives asynchronously. Until this listener runs, and forever if the
        // request fails, reviewInfo stays null and showComment does nothing.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            } else {
                Utils.showToast(ctx, "未知錯誤");
            }
        });
    }

    /**
     * 記錄日誌並回調網頁的cbMessage
     *
     * @param result 日誌內容
     */
    @JavascriptInterface
    public void test(String result) {
        Log.i("test", result);
        // loadUrl must run on the WebView's thread, hence the post. The page must define a global
        // cbMessage function, and it always receives the fixed text 'message', not the logged
        // result.
        wv.post(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl("javascript:cbMessage('message');", null);
            }
        });

    }

    /**
     * 有Google服務時走Google支付，否則提示無法充值
     */
    @JavascriptInterface
    public void pay(String uuid, String gid, String pid, int zid, String orderItemInfo) {
        // Whether the Play services package is installed decides the path. The setters configure
        // the shared helper instance, so they must all run before pay. Appending "" turns a null
        // uuid or orderItemInfo into the text "null".
        if (checkGoogle(ctx, "com.google.android.gms")) {
            GoogleBillHelper bh = GoogleBillHelper.getInstance(ctx);
            bh.setUuid(uuid + "");
            bh.setGid(gid);
            bh.setPid(pid);
            bh.setZid(zid);
            bh.pay(orderItemInfo + "");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("提示：");
            builder.setMessage("尊敬的玩家您好，此游戏版本只在港澳台地区发行，所以您无法充值。如需充值请联系客服QQ:10001000代充。");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            // This method runs off the UI thread, so the dialog is shown through a post to the
            // WebView.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }

    @JavascriptInterface
    public void gotoLogin() {
        Intent intent = new Intent(ctx, LoginActivity.class);
        // CLEAR_TOP together with finishing this activity leaves the login screen as the only game
        // screen on the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        ((MainActivity2) ctx).finish();
    }

    @JavascriptInterface
    public void showComment() {
        // A countdown in the "BC" preferences throttles the prompt. Every call decrements it and
        // stores it, and the dialog appears only when the stored value is at most 0. The default
        // of 0 shows the dialog on the first call and stores -1. "Later" stores 10, so the next
        // calls see 10, 9, and so on down to 1 with no dialog, and the 11th call sees 0 and shows
        // it again. A successful review stores 9999999, which in practice stops the prompt.
        if ((manager != null) && (reviewInfo != null)) {
            SharedPreferences constantsSp = ctx.getSharedPreferences("BC", Context.MODE_MULTI_PROCESS);
            int count = constantsSp.getInt("showCommentDownCount", 0);
            final AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
            View v = LayoutInflater.from(ctx).inflate(R.layout.rating_dialog_content, null);
            TextView tv = v.findViewById(R.id.dcontent);
            tv.setText(R.string.ratingText);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            builder1.setView(v);
            TextView tv1 = new TextView(ctx);
            tv1.setText("評論");
            tv1.setPadding(0, 30, 0, 0);
            tv1.setGravity(Gravity.CENTER);
            tv1.setTextSize(18);
            tv1.setTextColor(Color.parseColor("#000000"));
            builder1.setCustomTitle(tv1);
            builder1.setPositiveButton("去評論", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Task<Void> flow = manager.launchReviewFlow((MainActivity2) ctx, reviewInfo);
                    flow.addOnCompleteListener(task -> {
                        if (flow.isSuccessful()) {
                            Utils.showToast(ctx, "感謝您的支持");
                            constantsSp.edit().putInt("showCommentDownCount", 9999999).commit();
                        }
                    });
                }
            });

            builder1.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    constantsSp.edit().putInt("showCommentDownCount", 10).commit();
                }
            });
            if (count <= 0) {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        builder1.show();
                    }
                });
            }
            count--;
            constantsSp.edit().putInt("showCommentDownCount", count).commit();
        }
    }

    /**
     * Any exception from the lookup, such as the package not being found, yields false.
     */
    public boolean checkGoogle(Context ctx, String pname) {
        try {
            ctx.getPackageManager().getPackageInfo(pname, 0);
            return true;
        } catch (Exception e) {
            //pkg 名字错误或不存在
            return false;
        }
    }
}
