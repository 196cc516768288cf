/*
 * Drives MainActivity's back handling and its teardown. Back presses go to the WebView while it
 * can go back; after that, two presses close together are needed to finish the activity.
 * Destroying the activity must leave no queued main-looper work and no download-completion
 * receiver, whether it started online or offline with a retry pending.
 */
package ru.welrizo.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class BackAndTeardownTest extends TesseraTest {

    @Test
    public void backGoesBackInTheWebViewThenExitsOnASecondPress() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Moving the clock 3 seconds on keeps this press apart from the earlier one, so it only
        // shows the exit toast. The press 1 second later counts as the second one and finishes the
        // activity.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Нажмите ещё раз, чтобы выйти из Тессеры", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void assertTornDown() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports Duration.ZERO when nothing is left scheduled, so any poll or retry
        // still queued after destroy fails this check.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(0, completionReceivers());
    }

    @Test
    public void destroyDropsPollsRetriesAndTheReceiver() throws Exception {
        launch();
        assertTornDown();

        setNetwork(false);
        // Clicking retry while offline schedules a delayed recheck, which the teardown must also
        // drop.
        launch().findViewById(R.id.retry_button).performClick();
        assertTornDown();
    }
}
