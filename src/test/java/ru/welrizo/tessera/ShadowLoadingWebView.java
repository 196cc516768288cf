package ru.welrizo.tessera;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-side stand-in for a page's load progress: Robolectric's WebView always reports 0, this one
 * reports the progress that a test sets, as a phone's WebView does once the page has loaded.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
    static int progress;

    @Implementation
    protected int getProgress() {
        return progress;
    }
}
