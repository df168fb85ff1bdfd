/*
 * Draws a solid-coloured bar that stays invisible until start(), then grows its width from zero to
 * full over DURATION milliseconds.
 */
package com.norvora.launcher;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * 啟動頁的載入條：start()後從左向右填滿，直到進入遊戲頁
 */
public class LauncherView extends View {
    // 載入條填滿的時間，略短於啟動頁停留的7秒
    private static final long DURATION = 6500;

    public LauncherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#FFC107"));
        setVisibility(INVISIBLE);
    }

    public void start() {
        // X scales from 0 to 1 while Y stays at 1, pivoting on the view's left edge, so the bar
        // fills from left to right. Fill-after keeps it full once the animation ends.
        ScaleAnimation fill = new ScaleAnimation(0f, 1f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        fill.setDuration(DURATION);
        fill.setInterpolator(new LinearInterpolator());
        fill.setFillAfter(true);
        setVisibility(VISIBLE);
        startAnimation(fill);
    }
}
