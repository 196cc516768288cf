/*
 * Hosts the Capacitor web app and adds native behaviour around it. On a first launch without a
 * validated network it shows an offline screen instead. Otherwise it starts a watch that records
 * the first launch as done only once the WebView has fully loaded the expected host and the page
 * holds a /_next/ script. A background thread compares the server manifest's versionCode with the
 * installed one and can download a newer APK through DownloadManager, verify it and open the
 * system installer. WebView file downloads are also handed to DownloadManager with the page's
 * cookies. One download-complete receiver tells the update apart from ordinary files by comparing
 * ids with updateDownloadId, and onDestroy clears the main-thread Handler and that receiver.
 */
package ru.welrizo.tessera;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * getBridge() and its WebView are usable only after BridgeActivity.onCreate has run, which is why
 * every native setup call in onCreate comes after super.onCreate.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Two back presses closer than this, measured with elapsedRealtime, close the activity.
     */
    private static final long BACK_EXIT_WINDOW_MS = 2000L;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult below never inspects it.
     */
    private static final int REQUEST_WRITE_STORAGE = 1001;
    /**
     * Kept in its own preference file, separate from PREFS, which holds the first-launch flag.
     */
    private static final String DOWNLOAD_PREFS = "tessera_download_bridge";
    /**
     * shouldShowRequestPermissionRationale returns false both before the first request and after a
     * permanent denial, so this stored flag is what separates the two cases.
     */
    private static final String PREF_REQUESTED_STORAGE_PERMISSION = "requested_write_storage_permission";

    /**
     * Null means there is nothing to unregister, which is the case on the offline-screen path,
     * where onCreate returns before registration.
     */
    private BroadcastReceiver downloadCompleteReceiver;
    private static final String TAG = "TesseraDownload";

    // SharedPreferences для флага первого лаунча.
    private static final String PREFS = "tessera_prefs";
    /**
     * Stays absent or false until markLaunched writes true; isFirstLaunch returns its negation.
     */
    private static final String KEY_FIRST_LAUNCH_DONE = "first_launch_done";

    // Минимальная версия WebView для спокойной работы веб-приложения.
    private static final int MIN_WEBVIEW_MAJOR = 90;

    /**
     * 0 means no exit window is open; it is reset after a WebView history step so that step never
     * counts as the first of two exit presses.
     */
    private long lastBackPressAt = 0L;
    /**
     * Posts run on the main thread, which the WebView calls made from the polling code require;
     * onDestroy removes every pending post.
     */
    private final Handler startupHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // На первом лаунче без сети WebView стартовать не может: сначала экран
        // "Нет связи" с кнопкой "Повторить", после появления сети — полный запуск.
        boolean firstLaunch = isFirstLaunch();
        if (firstLaunch && !hasNetwork()) {
            // super.onCreate must run on this early-return path too, because Android throws if an
            // activity's onCreate skips it. Download handling, the back callback and the update
            // check are all skipped here, and the retry button's recreate() later runs this method
            // again from the top.
            super.onCreate(savedInstanceState);
            showNoNetworkScreen();
            return;
        }

        super.onCreate(savedInstanceState);
        warnIfWebViewOutdated();
        setupDownloadListener();
        registerDownloadCompleteReceiver();
        // Passing this as the lifecycle owner keeps the callback active only while the activity is
        // started.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // On later launches no polling runs, because the flag is already stored.
        if (firstLaunch) {
            // markLaunched() ждёт успешную загрузку нужного хоста
            // и наличие Next-скрипта в DOM.
            confirmFirstLaunchAndMarkLaunched();
        }

        // Фоновая проверка обновления: есть обновление — покажем диалог,
        // нет — молча продолжаем.
        checkForUpdate();
    }

    // Фоновая проверка свежей версии на сервере: приложение открывается
    // сразу, без ожидания ответа, а диалог показывается только если ответ
    // пришёл и обновление действительно доступно. Ошибки только логируем.
    private void checkForUpdate() {
        // Network I/O has to stay off the main thread. This thread is not tied to the activity
        // lifecycle, so the UI step below checks that the activity is still alive.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_MANIFEST_URL).openConnection();
                // Each timeout is 5 s; a stalled server ends in an exception caught at the bottom,
                // so no dialog appears.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                StringBuilder body = new StringBuilder();
                try (BufferedReader reader =
                        new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops the line breaks; joining lines without separators is
                        // harmless for JSON, where raw line breaks can only be whitespace between
                        // tokens.
                        body.append(line);
                    }
                }

                JSONObject manifest = new JSONObject(body.toString());
                // A missing or non-numeric versionCode throws JSONException, which is logged and
                // ends the check silently.
                int latestVersionCode = manifest.getInt("versionCode");
                int installedVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // Example: manifest 43 and installed 42 lead to the dialog, while 42 against 42
                // returns here with nothing shown.
                if (latestVersionCode <= installedVersionCode) {
                    return;
                }

                // Dialogs must be built on the UI thread, and the activity may have finished while
                // the request was in flight.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The negative button has a null listener, so it only dismisses the dialog and
                    // the offer returns on the next onCreate.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.update_title)
                            .setMessage(R.string.update_text)
                            .setPositiveButton(R.string.update_yes, (dialog, which) ->
                                    startUpdateDownload(UPDATE_APK_URL))
                            .setNegativeButton(R.string.update_later, null)
                            .show();
                });
            } catch (Exception e) {
                // HttpURLConnection throws IOException from getInputStream for error status codes,
                // so those also end here.
                Log.e(TAG, "Не удалось проверить обновление", e);
            }
        }).start();
    }

    // Id последней закачки обновления. Нужен, чтобы BroadcastReceiver
    // отличал обновление (сразу открываем установщик) от обычных файлов
    // веб-приложения.
    private long updateDownloadId = -1L;

    /**
     * Compared exactly with Uri.getHost() of the current URL, so any other host, including a
     * subdomain, keeps the check polling.
     */
    private static final String TESSERA_HOST = "app.example";
    /**
     * evaluateJavascript returns the result JSON-encoded, so a match arrives as the string "true".
     */
    private static final String NEXT_JS_LOADED_CHECK_JS =
            "!!document.querySelector('script[src*=\"/_next/\"]')";
    /**
     * Every 500 ms over a 30 s budget gives about 60 checks at most.
     */
    private static final long FIRST_LOAD_CHECK_INTERVAL_MS = 500L;
    private static final long FIRST_LOAD_CHECK_TIMEOUT_MS = 30_000L;
    /**
     * Grace delay before the retry button checks the network a second time.
     */
    private static final long RETRY_VALIDATION_GRACE_MS = 1_500L;
    /**
     * The manifest must be a JSON object with an integer versionCode field.
     */
    private static final String UPDATE_MANIFEST_URL = "https://app.example/apk/latest.json";
    private static final String UPDATE_APK_URL = "https://app.example/apk/app-latest.apk";
    /**
     * The same name is used as the DownloadManager destination and in handleUpdateDownloaded, so
     * both refer to one file in the app's external Downloads folder.
     */
    private static final String UPDATE_FILE_NAME = "tessera-update.apk";

    // Стартуем закачку APK через DownloadManager во внешнюю папку самого
    // приложения, чтобы потом открыть файл системным установщиком.
    private void startUpdateDownload(String url) {
        // Without install permission the settings screen opens and nothing is queued; the dialog
        // is already gone, so the offer comes back only with the next check in onCreate.
        if (!ensureInstallPermission()) {
            return;
        }

        try {
            File targetFile = new File(
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    UPDATE_FILE_NAME
            );
            // handleUpdateDownloaded reads this fixed name, so a leftover file from an earlier
            // download is removed first; a failed delete is only logged and the download still
            // goes ahead.
            if (targetFile.exists() && !targetFile.delete()) {
                Log.e(TAG, "Не удалось удалить старый файл обновления");
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Обновление Тессеры");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // An app-specific external folder, so no storage permission is needed for the update.
            request.setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    UPDATE_FILE_NAME
            );

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                return;
            }

            // The id is kept so the receiver can tell this download apart. A second tap overwrites
            // it, and only the latest update download then opens the installer.
            updateDownloadId = manager.enqueue(request);
            Toast.makeText(this, R.string.update_downloading, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Не удалось начать скачивание обновления", e);
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }

    private boolean ensureInstallPermission() {
        // Returns true when the user has allowed this app to install packages.
        if (getPackageManager().canRequestPackageInstalls()) {
            return true;
        }

        Toast.makeText(this, R.string.update_install_permission, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:" + getPackageName()));
        // Returns at once; the settings screen's result is never awaited.
        startActivity(intent);
        return false;
    }

    // Флаг "первый лаунч ещё не подтверждён" вычисляем один раз на старте.
    // Подтверждаем его только после того, как WebView загрузил домен Тессеры
    // и в DOM есть Next-скрипт /_next/.
    private boolean isFirstLaunch() {
        // Missing key reads as false, so a fresh install or cleared data counts as a first launch.
        return !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_FIRST_LAUNCH_DONE, false);
    }

    private void markLaunched() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        editor.putBoolean(KEY_FIRST_LAUNCH_DONE, true);
        // apply updates the in-memory value at once and writes to disk in the background.
        editor.apply();
    }

    private void confirmFirstLaunchAndMarkLaunched() {
        // elapsedRealtime is not affected by wall-clock changes, so the 30 s budget holds.
        long deadline = SystemClock.elapsedRealtime() + FIRST_LOAD_CHECK_TIMEOUT_MS;
        checkFirstLaunchPageLoaded(deadline);
    }

    private void checkFirstLaunchPageLoaded(long deadline) {
        // The JavaScript callback and posted checks can arrive late, so each step first checks
        // that the activity still exists.
        if (isDestroyed()) return;

        if (getBridge() == null) {
            scheduleNextFirstLaunchCheckOrGiveUp(deadline);
            return;
        }

        WebView webView = getBridge().getWebView();
        // Progress 100 means the current page has finished loading; each unmet condition
        // reschedules rather than failing.
        if (webView == null || webView.getProgress() < 100) {
            scheduleNextFirstLaunchCheckOrGiveUp(deadline);
            return;
        }

        String url = webView.getUrl();
        // A redirect to another host keeps polling until the deadline.
        if (url == null || !TESSERA_HOST.equals(Uri.parse(url).getHost())) {
            scheduleNextFirstLaunchCheckOrGiveUp(deadline);
            return;
        }

        webView.evaluateJavascript(NEXT_JS_LOADED_CHECK_JS, value -> {
            if (isDestroyed()) return;
            // "false", "null" or anything else reschedules; only "true" stores the flag.
            if ("true".equals(value)) {
                markLaunched();
            } else {
                scheduleNextFirstLaunchCheckOrGiveUp(deadline);
            }
        });
    }

    private void scheduleNextFirstLaunchCheckOrGiveUp(long deadline) {
        // Gives up silently, leaving the flag unset so the next start is again a first launch.
        // Example: a check 200 ms before the deadline posts one more at +500 ms; if that one also
        // fails, this test stops the loop.
        if (isDestroyed() || SystemClock.elapsedRealtime() >= deadline) {
            return;
        }
        startupHandler.postDelayed(
                () -> checkFirstLaunchPageLoaded(deadline),
                FIRST_LOAD_CHECK_INTERVAL_MS
        );
    }

    private void showNoNetworkScreen() {
        // Replaces whatever layout super.onCreate set up with the offline screen.
        setContentView(R.layout.activity_no_network);
        Button retry = findViewById(R.id.retry_button);
        retry.setOnClickListener(v -> {
            if (hasNetwork()) {
                // recreate() reruns onCreate, which recomputes firstLaunch and checks the network
                // again.
                recreate();
                return;
            }
            // A network that has just connected may still lack VALIDATED, so one more check runs
            // 1.5 s later; each tap schedules its own check.
            startupHandler.postDelayed(() -> {
                if (hasNetwork()) {
                    recreate();
                } else {
                    Toast.makeText(this, R.string.no_network_still_offline, Toast.LENGTH_SHORT).show();
                }
            }, RETRY_VALIDATION_GRACE_MS);
        });
    }

    private boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without the service the device is treated as offline.
        if (cm == null) return false;
        // capabilities can be null when there is no active network, which counts as offline.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // NET_CAPABILITY_VALIDATED отличает реальный выход в интернет от
        // Wi-Fi, подключённого к сети без интернета.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // Предупреждает, если на устройстве старая WebView, до загрузки
    // веб-страницы: старый движок может не поддерживать нужный JavaScript.
    private void warnIfWebViewOutdated() {
        try {
            PackageInfo info = WebViewCompat.getCurrentWebViewPackage(this);
            if (info == null) return;
            String versionName = info.versionName;
            // Example: versionName "120.0.6099.230" gives major 120. A null name or a non-numeric
            // first part throws, and the catch below swallows it.
            int major = Integer.parseInt(versionName.split("\\.")[0]);
            // Example: major 89 shows the dialog and 90 does not; the dialog informs only and
            // never blocks the app.
            if (major < MIN_WEBVIEW_MAJOR) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.old_webview_title)
                        .setMessage(R.string.old_webview_text)
                        .setPositiveButton(R.string.old_webview_ok, null)
                        .show();
            }
        } catch (Exception ignored) {
            // Не удалось узнать версию — не блокируем запуск.
        }
    }

    // Кнопка/жест "Назад" сначала переходит по истории WebView, а когда
    // идти назад некуда, просит нажать "Назад" ещё раз, чтобы выйти из
    // приложения.
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (getBridge() != null && getBridge().getWebView().canGoBack()) {
                // goBack stays inside the web app; the activity is not closed.
                getBridge().getWebView().goBack();
                // Reset so the next press at the root of the history opens a fresh exit window.
                lastBackPressAt = 0L;
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // Example: a press at 10000 ms stores 10000; a press at 11500 gives 1500 < 2000 and
            // finishes, while one at 12500 gives 2500 and shows the hint again.
            if (now - lastBackPressAt < BACK_EXIT_WINDOW_MS) {
                finish();
                return;
            }

            lastBackPressAt = now;
            Toast.makeText(MainActivity.this, "Нажмите ещё раз, чтобы выйти из Тессеры", Toast.LENGTH_SHORT).show();
        }
    };

    // Сбрасываем cookies WebView на диск, когда приложение уходит в фон.
    @Override
    public void onPause() {
        super.onPause();
        // Flushing stores the session cookies on disk, so a process killed in the background keeps
        // the session that both the WebView and the download listener use.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed before teardown so no polling or retry post runs against a
        // destroyed activity. The receiver was registered on this context and must be unregistered
        // here.
        CookieManager.getInstance().flush();
        startupHandler.removeCallbacksAndMessages(null);
        if (downloadCompleteReceiver != null) {
            unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }
        super.onDestroy();
    }

    // Перехватываем скачивание файлов из WebView и передаём его в
    // DownloadManager вместе с сохранённой cookie авторизации; файл
    // появляется в "Загрузках", а о неудаче сообщаем пользователю.
    private void setupDownloadListener() {
        // Assumes the bridge exists; it is called only from onCreate after super.onCreate.
        WebView webView = getBridge().getWebView();
        // userAgent, contentDisposition и mimeType из ответа сервера передаём в
        // DownloadManager, чтобы файл скачивался с правильным именем и типом.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // On older Android this may start a permission request and return; that click is
            // dropped and the user taps again.
            if (!ensureStoragePermission()) {
                return;
            }
            // Only cookies the WebView holds for this exact URL are attached; null means there are
            // none.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies == null) {
                // Нет cookies — не шлём неавторизованную закачку в
                // DownloadManager, а говорим пользователю, что нужно войти заново.
                Toast.makeText(
                        MainActivity.this,
                        "Не получилось скачать: похоже, вы вышли из аккаунта. Войдите заново и попробуйте ещё раз",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.addRequestHeader("Cookie", cookies);
                // The WebView's own User-Agent is sent, so the server sees the same client as for
                // the page.
                request.addRequestHeader("User-Agent", userAgent);

                // Имя берём из Content-Disposition через URLUtil, тип — из ответа.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                request.setTitle(fileName);
                request.setDescription("Тессера сохраняет файл");
                request.setMimeType(mimeType);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Кладём в публичную папку Downloads на устройстве.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) {
                    showError();
                    return;
                }
                // The id is not kept, so completion goes through the ordinary-file branch of
                // checkDownloadOutcome.
                manager.enqueue(request);

                Toast.makeText(MainActivity.this, "Сохраняем файл в «Загрузки»…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "Не удалось поставить файл в очередь на скачивание: url=" + url, e);
                showError();
            }
        });
    }

    private void registerDownloadCompleteReceiver() {
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the default when the extra is missing; such intents are ignored.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (completedId != -1L) {
                    checkDownloadOutcome(completedId);
                }
            }
        };
        // Active only while this activity exists, so a download finishing after onDestroy triggers
        // nothing, including the installer.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Broadcast о завершении закачки шлёт процесс DownloadManager,
        // поэтому receiver регистрируем как exported.
        ContextCompat.registerReceiver(
                this,
                downloadCompleteReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
        );
    }

    private void checkDownloadOutcome(long downloadId) {
        // Закачка обновления APK: при успехе сразу открываем системный
        // установщик.
        if (downloadId == updateDownloadId) {
            handleUpdateDownloaded(downloadId);
            return;
        }

        // Не молчим о неудачной закачке обычного файла
        // (сетевой обрыв, истёкшая cookie и т.п.).
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        // Filtering by a single id yields at most one row.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = manager.query(query)) {
            // No row means DownloadManager no longer knows the id, and nothing is shown.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusIndex < 0) {
                return;
            }
            int status = cursor.getInt(statusIndex);
            // Only STATUS_FAILED is reported; success and other statuses stay silent, since the
            // system notification covers completion.
            if (status == DownloadManager.STATUS_FAILED) {
                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                // -1 stands for an unknown reason when the column is missing.
                int reason = reasonIndex >= 0 ? cursor.getInt(reasonIndex) : -1;
                // Причину из COLUMN_REASON пишем в лог, а в UI — понятное
                // сообщение из showError().
                Log.e(TAG, "Закачка провалилась: id=" + downloadId + ", reason=" + reason);
                showError();
            }
        } catch (Exception e) {
            Log.e(TAG, "Не удалось проверить статус закачки: id=" + downloadId, e);
        }
    }

    private void handleUpdateDownloaded(long downloadId) {
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }

        // A null resource is allowed in try-with-resources and is simply not closed, so the null
        // test below is enough.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // A missing status column gives -1, which is treated as a failure.
            int status = statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                Log.e(TAG, "Обновление не скачалось: id=" + downloadId);
                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                return;
            }

            // The same path startUpdateDownload wrote to.
            File apkFile = new File(
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    UPDATE_FILE_NAME
            );
            // The file is checked before the installer sees it; a rejection is logged inside
            // isOurUpdateApk.
            if (!isOurUpdateApk(apkFile)) {
                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                return;
            }

            // The authority must match a FileProvider declared with a path covering this folder;
            // otherwise getUriForFile throws, which lands in the catch below.
            Uri apkUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    apkFile
            );

            // The read grant lets the installer open the content URI, and NEW_TASK starts it in
            // its own task.
            Intent installIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        } catch (Exception e) {
            Log.e(TAG, "Не удалось открыть установщик обновления", e);
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the file only if it parses as an APK, has this app's package name and a higher
     * version code; any exception counts as a rejection.
     */
    private boolean isOurUpdateApk(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (info == null || !getPackageName().equals(info.packageName)) {
                Log.e(TAG, "Файл обновления не прошёл проверку: " +
                        (info == null ? "не парсится как APK" : "чужой пакет " + info.packageName));
                return false;
            }

            // getLongVersionCode exists only from API 28; older devices read the int field.
            long downloadedVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            // Example: downloaded 43 against installed 42 passes; 42 against 42 is refused.
            if (downloadedVersionCode <= pm.getPackageInfo(getPackageName(), 0).versionCode) {
                Log.e(TAG, "Файл обновления не новее установленной версии: " + downloadedVersionCode);
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Не удалось проверить файл обновления", e);
            return false;
        }
    }

    // Для старых API запрашивать WRITE_EXTERNAL_STORAGE нужно ровно в момент
    // нажатия "Скачать", а не на старте. От результата в onRequestPermissionsResult
    // ничего не требуем — после разрешения пользователю достаточно нажать ещё раз.
    private boolean ensureStoragePermission() {
        // From API 29 (Q) no permission is requested for the public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // After a permanent denial a new request would return without a dialog, so the user is
        // sent to the app settings instead.
        if (isStoragePermissionPermanentlyDenied()) {
            Toast.makeText(
                    this,
                    "Чтобы сохранять файлы, включите разрешение в настройках приложения. Открываем настройки…",
                    Toast.LENGTH_LONG
            ).show();
            openAppSettings();
            return false;
        }

        // The request is asynchronous, and this call returns false whatever the user picks.
        ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE
        );
        // Marked at request time, before any answer, so the next call can tell "never asked" from
        // "denied for good".
        markStoragePermissionRequested();
        Toast.makeText(this, "Разрешите сохранение файлов и нажмите «Скачать» ещё раз", Toast.LENGTH_LONG).show();
        return false;
    }

    // Если системный диалог разрешений уже показывали и shouldShowRequestPermissionRationale
    // вернул false, пользователь чаще всего выбрал "Don't ask again". Нужно
    // вести его в системные настройки приложения: иначе ensureStoragePermission
    // будет вечно молча отклонять "Скачать".
    private boolean isStoragePermissionPermanentlyDenied() {
        SharedPreferences prefs = getSharedPreferences(DOWNLOAD_PREFS, MODE_PRIVATE);
        boolean alreadyRequested = prefs.getBoolean(PREF_REQUESTED_STORAGE_PERMISSION, false);
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        // Not yet requested gives false, so the first request happens; requested with rationale
        // true means a single denial and asks again; requested with rationale false is treated as
        // permanent.
        return alreadyRequested && !shouldShowRationale;
    }

    private void markStoragePermissionRequested() {
        SharedPreferences prefs = getSharedPreferences(DOWNLOAD_PREFS, MODE_PRIVATE);
        // apply stores the flag in memory at once, so the next tap already sees it.
        prefs.edit().putBoolean(PREF_REQUESTED_STORAGE_PERMISSION, true).apply();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package:<name> URI opens this app's own details page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the base class; the download is not retried here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shared message for a failed queueing attempt and for an ordinary download that ended in
     * STATUS_FAILED.
     */
    private void showError() {
        Toast.makeText(
                this,
                "Не получилось сохранить файл. Попробуйте ещё раз",
                Toast.LENGTH_LONG
        ).show();
    }
}
