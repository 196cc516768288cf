package ru.welrizo.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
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
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }

    @Test
    public void firstLaunchOfflineShowsRetryThatStartsOnceOnline() throws Exception {
        setNetwork(false);
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.retry_button));

        activity.findViewById(R.id.retry_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        assertEquals(context.getString(R.string.no_network_still_offline), ShadowToast.getTextOfLatestToast());

        setNetwork(true);
        activity.findViewById(R.id.retry_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().findViewById(R.id.retry_button));
    }
}
