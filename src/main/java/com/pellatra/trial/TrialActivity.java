/*
 * Shows the activation screen for trial packages, with every view built in code. On create it
 * stores a 24-character invite code from an "activate" deep link. Without such a code, and with
 * TrialRuntime already allowing access, it forwards to the main activity. Otherwise it shows a
 * spinner and submits at once, running ActivationTask on a background thread while the submitting
 * flag blocks repeat submissions. showError either replaces the page with a message and a retry
 * button or, once errorShown is set, writes into statusText and re-enables actionButton.
 */
package com.pellatra.trial;

import app.audio.InsetsPaddingListener;
import app.audio.WindowStyles;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import trial.ui.ActivationTask;
import trial.ui.TrialClickListener;

import java.util.Locale;

public final class TrialActivity extends Activity {
    public static final int INITIAL_STATE = 0;
    /**
     * These views stay null until a page assigns them. submitCode treats a null codeInput as an
     * empty code.
     */
    public TextView statusText;
    public EditText codeInput;
    public Button actionButton;
    /**
     * Set before the worker thread starts, so a second call to submitCode returns at once.
     */
    public boolean submitting;
    public boolean errorShown;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 30) WindowStyles.disableFitSystemWindows(getWindow());
        // 0x10 is SOFT_INPUT_ADJUST_RESIZE, so the window shrinks for the keyboard instead of
        // covering the input.
        getWindow().setSoftInputMode(0x10);
        // 带有效邀请码的激活链接直接进入验证，不先检查现有授权。
        boolean invited = false;
        try {
            Uri uri = getIntent().getData();
            if (uri != null && "activate".equals(uri.getHost())) {
                String code = uri.getQueryParameter("code");
                // The code must be exactly 24 letters, digits, underscores or hyphens. Anything
                // else is ignored and the start proceeds as a normal launch.
                if (code != null && code.matches("[A-Za-z0-9_-]{24}")) {
                    SharedPreferences sharedPreferences = getSharedPreferences("pellatra-trial-v1", MODE_PRIVATE);
                    sharedPreferences.edit()
                            .putString("invite_code", code)
                            .apply();
                    invited = true;
                }
            }
        } catch (Exception ignored) {
            // 链接解析失败时按普通启动处理。
        }
        if (!invited && TrialRuntime.allowed(this)) {
            // A finishing or destroyed activity must not start the main screen again.
            if (!isFinishing() && !isDestroyed()) {
                startActivity(TrialRuntime.mainIntent(this));
                finish();
            }
            return;
        }
        LinearLayout layout = createRootLayout();
        layout.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this);
        layout.addView(progressBar);
        showPage(layout);
        // codeInput is still null here, so this first submission stores an empty authorization
        // code. The request then carries only a stored invite code, if there is one.
        submitCode();
    }

    public final void submitCode() {
        if (submitting) return;
        // Normalises input before checking it, e.g. " lg-3f a0 " becomes "LG3FA0".
        String code = codeInput == null ? "" : codeInput.getText()
                .toString().trim().toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
        // An empty code passes. Otherwise it must be "LG" plus 40 uppercase hex digits, 42
        // characters in all.
        if (!code.isEmpty() && !code.matches("LG[A-F0-9]{40}")) {
            statusText.setText("授权码不完整");
            return;
        }
        // The code is stored even when empty, replacing any earlier one. TrialRuntime.activate
        // leaves an empty code out of the request.
        getSharedPreferences("pellatra-trial-v1", MODE_PRIVATE).edit()
                .putString("authorization_code", code).apply();
        submitting = true;
        if (actionButton != null) actionButton.setEnabled(false);
        if (statusText != null) statusText.setText("正在确认…");
        // The network call must stay off the UI thread.
        new Thread(new ActivationTask(this, 0), "device-activation").start();
    }

    public final void showError(String message) {
        // While errorShown is false, each error rebuilds the whole page, which also removes the
        // spinner. Once it is true, only the status line and button change.
        if (!errorShown) {
            LinearLayout layout = createRootLayout();
            layout.setGravity(Gravity.CENTER);
            layout.addView(createMessageView(message, 19));
            Button retryButton = createButton("重试");
            layout.addView(retryButton);
            retryButton.setOnClickListener(new TrialClickListener(this, retryButton, 0));
            showPage(layout);
            return;
        }
        statusText.setText(message);
        if (actionButton != null) actionButton.setEnabled(true);
    }

    public final TextView createMessageView(String message, int titleFontSize) {
        TextView messageView = new TextView(this);
        messageView.setText(message);
        // setTextSize with one argument uses sp units.
        messageView.setTextSize(titleFontSize);
        messageView.setTextColor(Color.rgb(31, 66, 55));
        messageView.setPadding(0, dp(10), 0, dp(10));
        return messageView;
    }

    public final LinearLayout createRootLayout() {
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(dp(24), dp(32), dp(24), dp(24));
        rootLayout.setBackgroundColor(Color.rgb(244, 247, 244));
        rootLayout.setFocusableInTouchMode(true);
        return rootLayout;
    }

    public final Button createButton(String actionText) {
        Button button = new Button(this);
        button.setText(actionText);
        button.setTextSize(17);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        return button;
    }

    public final void showPage(LinearLayout rootLayout) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(244, 247, 244));
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the content fills the width and grows in
        // height as needed.
        scrollView.addView(rootLayout, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.rgb(244, 247, 244));
        frameLayout.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        frameLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(2));
        setContentView(frameLayout);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) WindowStyles.setLightSystemBars(insetsController);
        } else {
            // 0x2000 is SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. On API 26 and later, 16 adds
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, so the bar icons turn dark on the light
            // background.
            getWindow().getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= 26 ? 16 : 0)
                    | 0x00002000);
        }
    }

    public final int dp(int value) {
        // Rounds to the nearest pixel, e.g. with density 2.75, dp(10) = round(27.5) = 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
