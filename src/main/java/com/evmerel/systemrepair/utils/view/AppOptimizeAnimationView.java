/*
 * Plays an app-optimizing animation: the view inflates a layout with a ConstraintLayout and two
 * Lottie views, and callers feed it app icons one at a time through addIcon. Each icon is added
 * hidden, pinned to the top and alternately to the start or end edge, then animateSwing shows it
 * after a delay and moves it half a screen sideways and down to targetY while animateBias changes
 * its vertical bias. Screen size is read once in initView; showCacheCleaner swaps the visible
 * Lottie view and background.
 */
package com.evmerel.systemrepair.utils.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.evmerel.systemrepair.R;
import com.evmerel.systemrepair.application.BaseApplication;

import java.util.concurrent.TimeUnit;

public class AppOptimizeAnimationView extends FrameLayout {
    int addedCount = 0;
    int halfWidth;
    int screenWidth;
    int screenHeight;
    int targetY;
    ConstraintLayout container;
    LottieAnimationView scanAnimationView;
    LottieAnimationView cleanerAnimationView;

    private Context context;
    /**
     * Both flags flip on each icon; starting false, the first icon is anchored to the start edge
     * and swings right.
     */
    private boolean toggleAnchor = false;
    private boolean movingRight = false;

    public AppOptimizeAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void animateBias(long duration, ImageView iconView) {
        // Runs 0 to 274 over the given duration, linearly, writing each frame's value into the
        // icon's verticalBias.
        ValueAnimator animator = ValueAnimator.ofInt(0, 274);
        // The nested delays hide the icon 700 ms (100 + 600) after this call while the animator
        // keeps updating it.
        postDelayed(() -> {
            postDelayed(() -> iconView.setVisibility(GONE), 600);
        }, 100);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
                params.verticalBias = animatedValue;
                iconView.setLayoutParams(params);

            }

        });
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private void animateSwing(long duration, ImageView iconView) {
        // Subtracts a 350 ms lead but never goes below 350 unless exactly 350 was asked: 1,000
        // gives 650, 350 gives 0, 200 gives 350.
        if (duration - 350 >= 0) {
            duration = duration - 350;
        } else {
            duration = 350;

        }
        postDelayed(() -> {

            iconView.setVisibility(VISIBLE);
            iconView.setTranslationY(0);
            iconView.setTranslationX(0);

            // Alternate the swing direction for each new icon
            int horizontalOffset = -halfWidth;
            if (movingRight) {
                movingRight = false;
                iconView.animate()
                        .translationY(targetY)
                        .translationX(horizontalOffset)
                        .setDuration(1000)
                        .start();
            } else {
                movingRight = true;
                iconView.animate()
                        .translationY(targetY)
                        .translationX(halfWidth)
                        .setDuration(1000)
                        .start();
            }

        }, duration);
        // Fires 50 ms after addIcon regardless of the swing delay, so the bias animation runs
        // alongside the swing and hides the icon about 750 ms after it was added.
        postDelayed(() -> {
            animateBias(TimeUnit.SECONDS.toMillis(5), iconView);
        }, 50);
    }


    public void addIcon(int duration, Drawable drawable) {
        ConstraintSet constraintSet = new ConstraintSet();
        ImageView iconView = new ImageView(getContext());
        // A freshly created view has no layout params yet, so the else branch normally builds
        // them.
        ViewGroup.LayoutParams params = iconView.getLayoutParams();

        int iconWidth = 130;
        try {
            // Icons are a tenth of the screen width, e.g. 108 px on a 1,080 px display, or 0 if
            // the display size could not be read.
            iconWidth = screenWidth / 10;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (params != null) {
            params.width = iconWidth;
            params.height = iconWidth;
        } else {
            params = new ViewGroup.LayoutParams(iconWidth, iconWidth);
        }

        iconView.setLayoutParams(params);
        // ConstraintSet refers to views by id, so each icon needs a unique generated one.
        iconView.setId(View.generateViewId());
        iconView.setVisibility(GONE);
        // Index 0 puts the icon behind the container's existing children, which are drawn after
        // it.
        container.addView(iconView, 0);

        // Cloning after addView makes the set include the new icon; applyTo then writes the
        // constraints back.
        constraintSet.clone(container);

        addedCount++;


        iconView.setImageDrawable(drawable);
        constraintSet.connect(iconView.getId(), ConstraintSet.TOP, container.getId(), ConstraintSet.TOP, 0);


        // Alternate anchoring new icons to the end and start edges
        if (toggleAnchor) {
            toggleAnchor = false;
            constraintSet.connect(iconView.getId(), ConstraintSet.END, container.getId(), ConstraintSet.END, 0);
        } else {
            toggleAnchor = true;
            constraintSet.connect(iconView.getId(), ConstraintSet.START, container.getId(), ConstraintSet.START, 0);

        }
        constraintSet.applyTo(container);
        animateSwing(duration, iconView);
    }


    public void initView() {
        inflate(getContext(), R.layout.layout_app_optimize_animation, this);
        container = findViewById(R.id.clApp);
        scanAnimationView = findViewById(R.id.lavScan);
        cleanerAnimationView = findViewById(R.id.lavCleaner);

        WindowManager wm = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        if (wm != null) {
            display = wm.getDefaultDisplay();
        }

        // If the window manager or display is unavailable the point stays 0,0, making every
        // derived size 0.
        Point size = new Point();
        if (display != null) {
            display.getSize(size);
        }

        int width = size.x;
        int height = size.y;

        this.screenWidth = width;
        this.screenHeight = height;
        this.halfWidth = width / 2;
        this.targetY = height / 2;
        // targetY ends at five-eighths of the height: 2,000 px gives 1,000 + 250 = 1,250.
        this.targetY += this.targetY / 4;

    }

    public void showCacheCleaner() {

        Log.e("appOptimizeView", " setCacheCleanerView");
        if (scanAnimationView != null) {
            scanAnimationView.setVisibility(GONE);

        }
        if (cleanerAnimationView != null) {
            cleanerAnimationView.setVisibility(VISIBLE);

        }
        if (container != null) {
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_blue_color));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
