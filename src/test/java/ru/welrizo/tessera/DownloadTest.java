/*
 * Checks how MainActivity hands WebView downloads to DownloadManager by firing the WebView's
 * download listener directly, then reading the queued request, the latest toast and any started
 * activity. A download is queued only when CookieManager holds a cookie for its URL. The request
 * carries that cookie and the page's user agent as headers, takes its file name from
 * Content-Disposition and uses the public Downloads folder as its destination. A completion
 * broadcast reports a failure by toast and stays silent on success, and below API 29 the storage
 * permission must be granted first.
 */
package ru.welrizo.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DownloadTest extends TesseraTest {
    private static final String FILE_URL = "https://app.example/files/42";

    /** Starts the app with a session cookie stored for FILE_URL. */
    private MainActivity launchSignedIn() throws InterruptedException {
        MainActivity activity = launch();
        CookieManager.getInstance().setCookie(FILE_URL, "session=abc");
        return activity;
    }

    private void download(MainActivity activity, String url) {
        // The arguments follow DownloadListener.onDownloadStart: user agent, Content-Disposition,
        // MIME type and a content length of 100 bytes.
        shadowOf(activity.getBridge().getWebView()).getDownloadListener().onDownloadStart(url, "TesseraTest/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
    }

    @Test
    public void pageDownloadIsQueuedWithTheSessionCookie() throws Exception {
        MainActivity activity = launchSignedIn();
        download(activity, FILE_URL);

        // The title comes from the filename in the Content-Disposition passed by download, not
        // from the URL's last segment.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "TesseraTest/1")));
        assertEquals("report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "report.pdf").getPath(), request.getDestination().getPath());
        assertEquals("Сохраняем файл в «Загрузки»…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutCookieIsNotQueued() throws Exception {
        // This host has no cookie, because launchSignedIn stores one only for FILE_URL.
        download(launch(), "https://files.example/42");

        assertEquals(0, downloads().getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("вышли из аккаунта"));
    }

    @Test
    public void failedDownloadIsReportedAndSuccessfulOneIsNot() throws Exception {
        MainActivity activity = launchSignedIn();
        download(activity, FILE_URL);
        download(activity, FILE_URL);

        // ShadowDownloadManager gives the two downloads ids 0 and 1 in queue order, so each
        // completion targets one of them.
        completeDownload(0, DownloadManager.STATUS_FAILED);
        assertEquals("Не получилось сохранить файл. Попробуйте ещё раз", ShadowToast.getTextOfLatestToast());
        // Clearing the toast log lets the check below prove that the success broadcast shows no
        // toast at all.
        ShadowToast.reset();
        completeDownload(1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void belowApi29StoragePermissionIsAskedThenSentToSettings() throws Exception {
        MainActivity activity = launchSignedIn();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally to keep later tests from running
        // as API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            download(activity, FILE_URL);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("нажмите «Скачать» ещё раз"));
            // Drains the activity started by the first press, so the call after the second press
            // returns the settings intent.
            shadowOf(activity).getNextStartedActivity();

            download(activity, FILE_URL);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("включите разрешение в настройках"));
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:ru.welrizo.tessera", settings.getDataString());
            // Neither press queued anything, because the permission was never granted.
            assertEquals(0, downloads().getRequestCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
