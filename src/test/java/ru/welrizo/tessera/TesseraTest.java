/*
 * Base for all app tests. Each test gets a fresh Robolectric application whose network, WebView
 * version and download shadows the helpers set. One local HTTP server, shared by every test in the
 * JVM, answers the update-manifest request with the current updateManifest. launch builds
 * MainActivity from the launcher intent and, unless the offline retry screen is shown, blocks
 * until the background update check has fetched the manifest, its thread has ended and its results
 * posted to the main looper have run, so tests can assert on dialogs straight after.
 */
package ru.welrizo.tessera;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the launcher does, with https://app.example routed to a server on 127.0.0.1
 * that serves the update manifest each test gives, so that no test reaches the internet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TesseraTest {
    /**
     * Volatile because the server thread reads it while the test thread writes it; setUpHost
     * resets it to an empty JSON object before each test.
     */
    static volatile String updateManifest = "{}";
    /**
     * Counts the manifest responses sent; launch compares it before and after to see that its own
     * update check reached the server.
     */
    private static final AtomicInteger updateRequests = new AtomicInteger();
    /**
     * Held statically and started only once, because URL.setURLStreamHandlerFactory may be called
     * only once per JVM, so the redirect it sets up must outlive each test.
     */
    private static HttpServer server;

    protected final Context context = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() throws IOException {
        startUpdateServer();
        updateManifest = "{}";
        ShadowLoadingWebView.progress = 0;
        webViewVersion("120.0.6099.43");
        setNetwork(true);
        // FileProvider keeps the first test's files folder as its root; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static synchronized void startUpdateServer() throws IOException {
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which the redirect below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk/latest.json", exchange -> {
            byte[] body = updateManifest.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted after the response is written and closed, so a waiting test never resumes
            // before the body has been sent.
            updateRequests.incrementAndGet();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Returning null for other protocols leaves their default handlers in place. Every https
        // URL, on any host, goes to the local server over http with its path and query kept.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    /**
     * Sets the capabilities of the active network: true gives INTERNET and VALIDATED, while false
     * gives none, which the app treats as offline.
     */
    protected void setNetwork(boolean validated) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    protected static void webViewVersion(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(info);
    }

    /** Launches MainActivity from the launcher intent and waits for its update check to end. */
    protected MainActivity launch() throws InterruptedException {
        // Read before the activity is built, so a request made during setup already counts as new.
        int requests = updateRequests.get();
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        MainActivity activity = controller.setup().get();
        // The retry screen appears only for an offline launch, and then launch does not wait for
        // an update check.
        if (activity.findViewById(R.id.retry_button) == null) {
            awaitUpdateCheck(requests);
        }
        return activity;
    }

    /**
     * Counts the receivers the application holds for ACTION_DOWNLOAD_COMPLETE; tests expect 1
     * while the activity runs and 0 after destroy.
     */
    protected static int completionReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size();
    }

    /** Checks the latest dialog's title, text and positive button, and returns it. */
    protected AlertDialog assertLatestDialog(int title, int text, int positive) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(text), shadowOf(dialog).getMessage().toString());
        assertEquals(context.getString(positive), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        return dialog;
    }

    protected ShadowDownloadManager downloads() {
        return shadowOf(context.getSystemService(DownloadManager.class));
    }

    /** Plays DownloadManager finishing download {@code id} with {@code status}. */
    protected void completeDownload(long id, int status) {
        // The status is set before the broadcast so the receiver sees the final status when it
        // queries the download; idling then runs the receiver on the main looper.
        shadowOf(downloads().getRequest(id)).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitUpdateCheck(int requestsBefore) throws InterruptedException {
        // Waits up to 10 seconds, polling every 10 ms, for the count to move past requestsBefore.
        // If it never moves, the method goes on after the deadline.
        long deadline = System.currentTimeMillis() + 10_000;
        while (updateRequests.get() == requestsBefore && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Any other thread with a MainActivity frame on its stack is taken as the update check
        // still working and is joined for up to 10 seconds. The break stops scanning that thread's
        // frames after the join.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (thread != Thread.currentThread() && frame.getClassName().equals(MainActivity.class.getName())) {
                    thread.join(10_000);
                    break;
                }
            }
        }
        // Runs what the finished check posted to the main thread, such as the update dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
