/*
 * Robolectric tests for the app's update path. It fetches a version text from a MockWebServer,
 * compares it with the installed versionName, downloads the archive, checks its signer against the
 * installed package and opens the installer through FileProvider. They also cover the version
 * screen, the upgrade dialog, the download screen and the receiver that deletes the downloaded
 * archive after a package broadcast. The version text is semicolon-separated key=value pairs:
 * version, url and an optional introduce. Each instance resets singletons, points AppConfig at the
 * mock server and puts the Download folder inside FileProvider's external storage. tearDown
 * removes the files tests may leave, including the two placed outside Download.
 */
package com.aldaza.javavncsrv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.chat2.AppConfig
import com.aldaza.javavncsrv.upgrade.DownlodAct
import com.aldaza.javavncsrv.upgrade.InitApkBroadCastReceiver
import com.aldaza.javavncsrv.upgrade.UpadaeAct
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /** The folder that DownlodAct and the receiver name; made here when this machine lacks it. */
    private val madeSdcard = !File("/sdcard").exists()
    /**
     * Made up front so tests can write pending archives into it and check downloaded files there.
     */
    private val download = File("/sdcard/Download").apply { mkdirs() }

    init {
        resetSingletons()
        // Every screen under test reads the version text from this mock-server URL, so each
        // response must be queued before the screen asks for it.
        AppConfig.get().updateInfoUrl = server.url("/androidinfo.txt").toString()
        // as on a device, the public Download folder lies in the external storage that FileProvider reads
        ShadowEnvironment.setExternalStorageDirectory(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
    }

    @After
    fun tearDown() {
        server.shutdown()
        // "../outside.apk" and "../keep.apk" resolve beside Download, so they are deleted here
        // too.
        listOf("2.0.0", "../outside.apk", "../keep.apk").forEach { File(download, it).delete() }
        if (madeSdcard) File("/sdcard").deleteRecursively()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openUpdate(info: String): UpdateActivity {
        // Queued before setup because the activity requests the version info while it is being set
        // up.
        server.enqueue(MockResponse().setBody(info))
        val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // The fetch runs off the main thread; the hidden progress bar marks that its result has
        // been shown.
        waitUntil("version info") { update.findViewById<View>(R.id.update_progress).visibility == View.GONE }
        return update
    }

    /** What the device's package parser reports for the downloaded archive, and the installed signer. */
    private fun archive(version: String, signer: String) {
        // Gives the installed package the signer "0102" and reports the given signer for
        // Download/update-<version>.apk, the path where the downloaded archive is parsed. A
        // matching signer lets the install go on; any other signer gets it refused.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        val path = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "update-$version.apk").path
        pm.setPackageArchiveInfo(path, PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(Signature(signer)) })
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalled() {
        // 9.10.0 must count as newer than 9.9.9, so versions are compared part by part as numbers:
        // 10 > 9 in the second part. As plain text, "9.10.0" would sort before "9.9.9".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "9.9.9"
        val update = openUpdate("version=9.10.0;url=${server.url("/app.apk?v=2")}")
        assertEquals("发现新版本 V9.10.0", update.text(R.id.check_info))
        server.enqueue(MockResponse().setBody("APK"))
        archive("9.10.0", "0102")
        update.findViewById<View>(R.id.btn_update).performClick()
        // Installs from unknown sources are not allowed yet, so the update button first opens that
        // settings screen for a result.
        val settings = waitFor("unknown sources") { shadowOf(update).nextStartedActivityForResult?.intent }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The result comes back RESULT_CANCELED, yet the install still starts once permission is
        // granted. The activity therefore checks the permission again rather than the result code.
        shadowOf(update).receiveResult(settings, Activity.RESULT_CANCELED, null)
        val install = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.aldaza.javavncsrv.fileProvider", install.data!!.authority)
        // Reading the content URI gives back the downloaded bytes, which works only because init
        // placed Download inside FileProvider's external storage.
        assertEquals("APK", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        // The first request is the version info and is skipped; the second shows the download
        // keeps the URL's path and query.
        server.takeRequest()
        assertEquals("/app.apk?v=2", server.takeRequest().path)

        update.findViewById<View>(R.id.go_to_updata).performClick()
        assertEquals(UpdataAppActivity::class.java.name, shadowOf(update).nextStartedActivity.component!!.className)
        update.findViewById<View>(R.id.go_to_lianxi).performClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(update).nextStartedActivity.component!!.className)
    }

    @Test
    fun olderFailedEscapingOrOtherSignedVersionsInstallNothing() {
        // An older version, the same version as installed and an empty body all show the no-update
        // text.
        for (info in listOf("version=0.9.0;url=x", "version=1.0.0;url=x", "")) {
            assertEquals("没有检测到新版本", openUpdate(info).text(R.id.check_info))
        }
        // The version becomes the file name, and this one climbs out of Download. The click shows
        // the failure toast and leaves the button visible for a retry.
        val escaping = openUpdate("version=9/../../../../x;url=${server.url("/a.apk")}")
        escaping.findViewById<View>(R.id.btn_update).performClick()
        assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, escaping.findViewById<View>(R.id.btn_update).visibility)

        // Install permission is granted up front, so the signer check alone decides the outcome
        // below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val other = openUpdate("version=9.9.8;url=${server.url("/app.apk")}")
        server.enqueue(MockResponse().setBody("APK"))
        // Signer "0a0b" differs from the installed "0102", so the archive is refused after
        // download and no installer is started.
        archive("9.9.8", "0a0b")
        other.findViewById<View>(R.id.btn_update).performClick()
        waitUntil("refusal") { other.findViewById<View>(R.id.btn_update).visibility == View.VISIBLE }
        assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(other).nextStartedActivity)
        // Three plain checks, plus the escaping version's check, plus this version's check and
        // download, make 6. The escaping archive was never requested.
        assertEquals(6, server.requestCount)
    }

    @Test
    fun versionScreenRunsTheChecker() {
        val screen = Robolectric.buildActivity(UpdataAppActivity::class.java).setup().get()
        // The screen shows the installed versionName with a prefix.
        assertEquals("版本v1.0.0", screen.text(R.id.version_name))
        server.enqueue(MockResponse().setBody("version=1.0.0;url=x"))
        screen.findViewById<View>(R.id.go_to_updata).performClick()
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == "没有检测到新版本" }
        // Raised to 1.9.0 so that 1.10.0 counts as newer, by the same part-by-part comparison.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.0"
        server.enqueue(MockResponse().setBody("version=1.10.0;url=http://updates.test/a.apk;introduce=修复问题"))
        screen.findViewById<View>(R.id.go_to_updata).performClick()
        // A newer version opens the upgrade dialog with the URL, the version as archive name and
        // the introduce text as extras.
        val dialog = waitFor("upgrade dialog") { shadowOf(screen).nextStartedActivity }
        assertEquals(UpadaeAct::class.java.name, dialog.component!!.className)
        assertEquals("http://updates.test/a.apk", dialog.getStringExtra("downloadUrl"))
        assertEquals("1.10.0", dialog.getStringExtra("apkName"))
        assertEquals("修复问题", dialog.getStringExtra("file_introduce"))
        // The version is recorded for the package broadcast receiver, which later deletes the file
        // of that name.
        assertEquals("1.10.0", InitApkBroadCastReceiver.pendingApkName)
    }

    /**
     * Gives DownlodAct the mock server's archive URL and the name the file is saved under inside
     * Download.
     */
    private fun downloadIntent(name: String) = Intent(app, DownlodAct::class.java)
        .putExtra("downloadUrl", server.url("/app.apk").toString()).putExtra("apkName", name)

    @Test
    fun upgradeDialogDownloadsIntoDownloadFolderAndInstalls() {
        // The same extras serve the dialog once the intent's target is switched to UpadaeAct.
        val dialog = Robolectric.buildActivity(UpadaeAct::class.java, downloadIntent("2.0.0").putExtra("file_introduce", "修复问题")
            .setClass(app, UpadaeAct::class.java)).setup().get()
        assertEquals("远程协助新版本", dialog.text(R.id.beta_title))
        assertEquals("v2.0.0", dialog.text(R.id.code))
        assertEquals("修复问题", dialog.text(R.id.beta_upgrade_feature))
        // Confirming hands the same extras on to DownlodAct and closes the dialog.
        dialog.findViewById<View>(R.id.beta_confirm_button).performClick()
        val next = shadowOf(dialog).nextStartedActivity
        assertEquals(DownlodAct::class.java.name, next.component!!.className)
        assertTrue(dialog.isFinishing)

        server.enqueue(MockResponse().setBody("A".repeat(5000)))
        val downloading = Robolectric.buildActivity(DownlodAct::class.java, next).setup().get()
        // DownlodAct finishes on its own once the download is done and the installer has been
        // started.
        waitUntil("installed") { downloading.isFinishing }
        assertTrue(downloading.findViewById<ProgressBar>(R.id.rich_pb_progress).progress > 90)
        // The file is saved under the bare name passed as apkName, with no extension added.
        assertEquals("A".repeat(5000), File(download, "2.0.0").readText())
        val install = shadowOf(downloading).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("com.aldaza.javavncsrv.fileProvider", install.data!!.authority)
    }

    @Test
    fun cancelStopsAndNamesOutsideDownloadAreRefused() {
        // At 100 bytes a second, the 5000-byte body would take about 50 s, so the cancel below
        // lands mid-download.
        server.enqueue(MockResponse().setBody("B".repeat(5000)).throttleBody(100, 1, TimeUnit.SECONDS))
        val cancelled = Robolectric.buildActivity(DownlodAct::class.java, downloadIntent("2.0.0")).setup().get()
        cancelled.findViewById<View>(R.id.beta_cancel_button).performClick()
        assertTrue(cancelled.isFinishing)
        // Cancelling must also stop the download thread, within 5 s, leaving a partial file.
        cancelled.downloadThread.join(5000)
        assertFalse(cancelled.downloadThread.isAlive)
        assertTrue(File(download, "2.0.0").length() < 5000)

        // A 404 finishes the screen with the failure toast.
        server.enqueue(MockResponse().setResponseCode(404))
        val failed = Robolectric.buildActivity(DownlodAct::class.java, downloadIntent("2.0.0")).setup().get()
        waitUntil("failure") { failed.isFinishing }
        assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast())

        server.enqueue(MockResponse().setBody("C"))
        // "../outside.apk" would land beside Download; nothing may be written there and no
        // installer started.
        val outside = Robolectric.buildActivity(DownlodAct::class.java, downloadIntent("../outside.apk")).setup().get()
        outside.downloadThread.join(5000)
        // Lets work the finished thread posted to the main looper run before checking.
        idleFor(50)
        assertFalse(File(download, "../outside.apk").exists())
        assertNull(shadowOf(outside).nextStartedActivity)
    }

    @Test
    fun packageBroadcastDeletesOnlyThePendingApkInDownload() {
        val pending = File(download, "2.0.0").apply { writeText("apk") }
        // The receiver deletes the file of this name in Download and shows a toast once it is
        // gone.
        InitApkBroadCastReceiver.pendingApkName = "2.0.0"
        // Robolectric registers the manifest's receivers by their actions alone, so the package data is left off
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED))
        idleFor(50)
        assertFalse(pending.exists())
        assertEquals("安装包删除完成", ShadowToast.getTextOfLatestToast())

        val outside = File(download, "../keep.apk").apply { writeText("keep") }
        // A pending name that climbs out of Download must leave that file in place.
        InitApkBroadCastReceiver.pendingApkName = "../keep.apk"
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED))
        idleFor(50)
        assertTrue(outside.exists())
    }
}
