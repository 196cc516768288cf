/*
 * Tests the update path end to end. The local server serves a manifest whose versionCode is
 * compared with the installed package's, and a newer version offers a dialog. Accepting it either
 * sends the user to the unknown-sources settings or deletes any old APK and queues a download into
 * the app's external Downloads folder. On completion, a successful download opens the package
 * installer through the FileProvider. A failed download, or an APK whose version the app already
 * has, ends in the failure toast instead.
 */
package ru.welrizo.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends TesseraTest {

    private File updateFile() {
        // The same path that the update download targets and that the completion check reads.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tessera-update.apk");
    }

    private void installedVersion(long versionCode) {
        // Changes the version code the shadow package manager reports for this app, which both the
        // manifest check and the APK check compare against.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .setLongVersionCode(versionCode);
    }

    /** Starts with versionCode 2 on the server and answers "Yes" in the update dialog. */
    private MainActivity acceptUpdate(boolean mayInstall) throws Exception {
        updateManifest = "{\"versionCode\": 2}";
        // This permission decides what Yes does: false opens the settings, true queues the
        // download.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        MainActivity activity = launch();
        // The positive button is the Yes button checked in newerVersionOffersTheUpdate; idling
        // runs what its click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        updateManifest = "{\"versionCode\": 2}";
        launch();
        AlertDialog dialog = assertLatestDialog(R.string.update_title, R.string.update_text, R.string.update_yes);
        assertEquals(context.getString(R.string.update_later), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void sameVersionOrManifestWithoutVersionOffersNothing() throws Exception {
        // Each manifest gets its own launch. Neither a versionCode the app does not exceed nor a
        // manifest with only a "version" key opens a dialog.
        for (String manifest : new String[] {"{\"versionCode\": 1}", "{\"version\": 2}"}) {
            updateManifest = manifest;
            launch();
            assertNull(manifest, ShadowAlertDialog.getLatestAlertDialog());
        }
        installedVersion(2);
        updateManifest = "{\"versionCode\": 2}";
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void yesQueuesTheApkDownloadInPlaceOfTheOldFile() throws Exception {
        // The non-short-circuit | runs both calls, so the old file exists before Yes whether or
        // not its folder was already there.
        assertTrue(updateFile().getParentFile().mkdirs() | updateFile().createNewFile());
        acceptUpdate(true);

        assertFalse(updateFile().exists());
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("https://app.example/apk/app-latest.apk", request.getUri().toString());
        // Compared through toURI so that both sides are absolute file-URI paths of the same file.
        assertEquals(updateFile().toURI().getPath(), request.getDestination().getPath());
        assertEquals(context.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yesWithoutInstallRightOpensUnknownSourcesSettings() throws Exception {
        MainActivity activity = acceptUpdate(false);

        assertEquals(context.getString(R.string.update_install_permission), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.welrizo.tessera", settings.getDataString());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void downloadedNewerApkOpensTheInstaller() throws Exception {
        MainActivity activity = acceptUpdate(true);
        // The file is put in place before the completion broadcast, since the receiver checks the
        // file it finds at this path.
        Files.copy(Paths.get("target/tessera-update-v2.apk"), updateFile().toPath());
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("ru.welrizo.tessera.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the file through the content URI, so the intent must carry the read
        // grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void apkOfTheInstalledVersionOrFailedDownloadIsRefused() throws Exception {
        MainActivity activity = acceptUpdate(true);
        // Raising the installed version to 2 makes the same APK no newer than the app, so even a
        // successful download ends in the failure toast.
        installedVersion(2);
        Files.copy(Paths.get("target/tessera-update-v2.apk"), updateFile().toPath());
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(context.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());

        installedVersion(1);
        ShadowToast.reset();
        // The same id completes again, now as failed, with the installed version back at 1, so
        // only the status causes the refusal.
        completeDownload(0, DownloadManager.STATUS_FAILED);
        assertEquals(context.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        // Neither completion started an installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
