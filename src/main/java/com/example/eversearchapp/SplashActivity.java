/*
 * Shows a splash screen that checks for an internet connection, then opens MainActivity, or shows
 * an offline message with a retry button. onCreate picks the first view from one connectivity
 * check, wires the retry button and schedules a delayed check. Both the retry and the delayed
 * check start MainActivity and finish the splash once connected. The shared Handler holds that
 * pending check, and clearing it on a successful retry or on destroy stops it from running again.
 */
package com.example.eversearchapp;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;

public class SplashActivity extends AppCompatActivity {

    private TextView loadingMessage;
    private LottieAnimationView lottieAnimationView;
    private Button retryButton;
    /**
     * Built without an explicit Looper, so it posts to the thread that constructs the activity,
     * which is the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        loadingMessage = findViewById(R.id.loadingMessage);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        retryButton = findViewById(R.id.retryButton);

        if (isNetworkConnected()) {
            showLoadingIndicator();
        } else {
            showErrorScreen();
        }

        retryButton.setOnClickListener(v -> {
            if (isNetworkConnected()) {
                // Cancels the pending delayed check first, so it cannot launch a second
                // MainActivity after this one.
                handler.removeCallbacksAndMessages(null);
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            } else {
                showErrorScreen();
            }
        });

        // Runs 1500 ms after onCreate whatever the first check found, so a connection that appears
        // within that time still opens MainActivity. If still offline, the error screen stays
        // until retry succeeds. A successful retry, or the splash being destroyed, cancels it.
        handler.postDelayed(() -> {
            if (isNetworkConnected()) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            } else {
                showErrorScreen();
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending delayed check so it never runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showLoadingIndicator() {
        runOnUiThread(() -> {
            loadingMessage.setVisibility(View.VISIBLE);
            lottieAnimationView.setVisibility(View.VISIBLE);
        });
    }

    private void showErrorScreen() {
        runOnUiThread(() -> {
            loadingMessage.setText("📡 인터넷 연결이 필요합니다.\nWi-Fi 또는 데이터를 켜주세요.");
            loadingMessage.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            // GONE rather than INVISIBLE, so the animation also gives up its layout space.
            lottieAnimationView.setVisibility(View.GONE);
        });
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            // From API 23, connected means the active network reports the internet capability;
            // older versions fall back to NetworkInfo.isConnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnected();
            }
        }
        // With no ConnectivityManager the device counts as offline, so the error screen is shown.
        return false;
    }
}
