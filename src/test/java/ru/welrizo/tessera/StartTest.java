/*
 * Covers what a launch does before the user acts. It loads the web app into Capacitor's WebView,
 * registers the back callback and one download-completion receiver, and shows a retry screen when
 * the first launch is offline. It also confirms the first launch once the loaded page passes a
 * script check, and warns about an old WebView. The first-launch flag kept in SharedPreferences is
 * what lets later offline launches skip the retry screen.
 */
package ru.welrizo.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends TesseraTest {

    @Test
    public void startsTheBridgeOnTheWebApp() throws Exception {
        MainActivity activity = launch();

        WebView webView = activity.getBridge().getWebView();
        assertSame(webView, activity.findViewById(com.getcapacitor.android.R.id.webview));
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        assertEquals(1, completionReceivers());
    }

    @Test
    public void firstLaunchOfflineShowsRetryThatStartsOnceOnline() throws Exception {
        setNetwork(false);
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.retry_button));

        activity.findViewById(R.id.retry_button).performClick();
        // 1.5 seconds is enough for the delayed recheck after the click to run and report that the
        // device is still offline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        assertEquals(context.getString(R.string.no_network_still_offline), ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        activity.findViewById(R.id.retry_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // controller.get() is read because launch was not called again; the online retry removes
        // the retry screen from the same activity.
        assertNull(controller.get().findViewById(R.id.retry_button));
    }

    @Test
    public void firstLaunchIsConfirmedOnceTheWebAppHasLoaded() throws Exception {
        WebView webView = launch().getBridge().getWebView();
        ShadowLoadingWebView.progress = 100;
        // The check waits for progress 100, then evaluates a script that is true only when the
        // page has a script loaded from a "/_next/" path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("!!document.querySelector('script[src*=\"/_next/\"]')",
                shadowOf(webView).getLastEvaluatedJavascript());
        // A "false" answer leaves the flag unset, and the check is evaluated again after another
        // 500 ms.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        SharedPreferences prefs = context.getSharedPreferences("tessera_prefs", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("first_launch_done", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(prefs.getBoolean("first_launch_done", false));
        setNetwork(false);
        // With the flag saved, an offline launch no longer shows the retry screen.
        assertNull(launch().findViewById(R.id.retry_button));
    }

    @Test
    public void oldWebViewIsWarnedAboutAndUnreadableVersionIsNot() throws Exception {
        // This version is below the 120.0 that setUpHost sets by default. "dev" carries no
        // readable version number, so no warning is shown for it.
        webViewVersion("80.0.3987.99");
        launch();
        assertLatestDialog(R.string.old_webview_title, R.string.old_webview_text, R.string.old_webview_ok);

        ShadowAlertDialog.reset();
        webViewVersion("dev");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
