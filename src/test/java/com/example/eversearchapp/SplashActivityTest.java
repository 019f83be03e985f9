/*
 * Checks SplashActivity's startup under Robolectric. Online, it shows the loading message and
 * animation, then opens MainActivity after 1500 ms; offline, it shows the offline message with a
 * retry button and stays. start sets connectivity through Connectivity before building the
 * activity, so its first check sees that state. The assert helpers then read the started intents
 * and view states.
 */
package com.example.eversearchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Compared with equals, so it must match the splash's offline text exactly, including the
     * newline.
     */
    private static final String OFFLINE = "📡 인터넷 연결이 필요합니다.\nWi-Fi 또는 데이터를 켜주세요.";

    private static SplashActivity start(boolean online) {
        Connectivity.setOnline(online);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Consumes the started intent, so a later null from getNextStartedActivity means no second
     * launch happened.
     */
    private static void assertOpenedMain(SplashActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Besides the views, the error state requires that nothing was started and that the splash is
     * not finishing.
     */
    private static void assertErrorScreen(SplashActivity splash) {
        TextView message = splash.findViewById(R.id.loadingMessage);
        assertEquals(OFFLINE, message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.retryButton).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.lottieAnimationView).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void onlineStartShowsLoadingThenOpensMainAfter1500ms() {
        SplashActivity splash = start(true);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loadingMessage).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.lottieAnimationView).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.retryButton).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertOpenedMain(splash);

        // A splash destroyed before its delay runs must not open MainActivity when the 1500 ms
        // pass afterwards.
        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    @Test
    public void offlineStartShowsErrorAndStaysAfter1500ms() {
        SplashActivity splash = start(false);
        assertErrorScreen(splash);
        // Offline, the passing of the delay changes nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertErrorScreen(splash);
    }

    @Test
    public void retryStaysWhileOfflineAndOpensMainOnceOnline() {
        SplashActivity splash = start(false);
        // Retry while still offline keeps the error screen unchanged.
        splash.findViewById(R.id.retryButton).performClick();
        assertErrorScreen(splash);

        Connectivity.setOnline(true);
        // Once online, retry opens MainActivity at once, without waiting out the delay, and no
        // second launch follows after 1500 ms.
        splash.findViewById(R.id.retryButton).performClick();
        assertOpenedMain(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
