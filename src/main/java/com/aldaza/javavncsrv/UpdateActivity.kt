/*
 * Checks a configured address for a newer app version, lets the user download it and hands the
 * saved APK to the system installer. Both network callbacks post to handler (what 101 for the
 * check, 102 for the download), with arg1 1 plus the String data on success or arg1 0 on failure.
 * The 101 branch fills latestVersion and downloadUrl and shows the update button. The button's
 * click listener reads those fields, and the 102 branch stores apkPath for installApk. installApk
 * can stop to ask for the unknown-sources grant and is called again from onActivityResult.
 */
package com.aldaza.javavncsrv

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.chat2.ActivityStack
import app.chat2.AppConfig
import app.chat2.DeviceUtils
import app.chat2.RequestManager
import app.chat2.StatusBarUtil
import app.chat2.WindowHelper
import java.io.File

class UpdateActivity : AppCompatActivity() {
    private lateinit var updateInfo: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var backButton: ImageView
    private lateinit var updateButton: Button
    private lateinit var downloadInfo: TextView

    /**
     * currentVersion comes from the installed package; latestVersion and downloadUrl stay empty
     * until a successful 101 message parses them, and apkPath until a successful 102 message.
     */
    private var currentVersion = ""
    private var latestVersion = ""
    private var downloadUrl = ""
    private var apkPath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        WindowHelper.setupWindow(this)
        WindowHelper.setupStatusBar(this)
        // Paired with ActivityStack.remove in onDestroy.
        ActivityStack.push(this)

        backButton = findViewById(R.id.title_back)
        backButton.setOnClickListener {
            finish()
        }

        currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.version_name).text = "当前版本 v$currentVersion"

        StatusBarUtil.setConstraintStatusBarHeight(this, findViewById<RelativeLayout>(R.id.status_bar))

        updateInfo  = findViewById<TextView>(R.id.check_info)
        progressBar = findViewById<ProgressBar>(R.id.update_progress)

        var versionLink  = findViewById<ConstraintLayout>(R.id.go_to_updata)
        var contactLink  = findViewById<ConstraintLayout>(R.id.go_to_lianxi)

        versionLink.setOnClickListener {
            val intent = Intent(this, UpdataAppActivity::class.java)
            startActivity(intent)
        }

        contactLink.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            startActivity(intent)
        }

        updateButton = findViewById(R.id.btn_update)
        updateButton.setOnClickListener(View.OnClickListener {
            // The file name embeds the server-supplied version; for example, version 1.4.2 yields
            // update-1.4.2.apk directly inside Downloads.
            var strAbPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
            val apkFile = File(strAbPath, "update-" + latestVersion + ".apk")
            // The canonical path must still start with the Downloads directory plus a separator. A
            // version string containing path segments such as ../ would resolve outside it, so the
            // download is refused with the failure toast.
            if (!apkFile.canonicalPath.startsWith(File(strAbPath).canonicalPath + File.separator)) {
                Toast.makeText(this, "下载失败，请稍后再试", Toast.LENGTH_LONG).show()
                return@OnClickListener
            }
            // The clicked button is hidden during the download; the 102 branch shows it again on
            // success or failure, so a failed download can be retried.
            it.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            downloadInfo.visibility = View.VISIBLE
            // The download callback's sData is treated as the saved file's path: the 102 branch
            // stores it in apkPath. An empty sData counts as a failure.
            RequestManager.obtain(this).download(downloadUrl, apkFile.path,
                { bSuccess: Boolean, sData: String, sHdr: List<String>? ->
                    handler.obtainMessage(102).apply {
                        if (bSuccess && sData.isNotEmpty()) {
                            arg1 = 1
                            obj = sData
                        } else {
                            arg1 = 0
                        }
                        handler.sendMessage(this)
                    }
                })
        })

        // Assigned after the click listener is set, but the listener only runs on a click after
        // onCreate returns, so downloadInfo is initialized by then.
        downloadInfo = findViewById(R.id.download_info)

        // Started last, because the 101 branch touches progressBar, updateInfo and updateButton,
        // which must already be assigned.
        checkUpdate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 1001: returning from the unknown-sources settings screen, which reports no result, so
        // the grant itself is checked
        if (1001 == requestCode && packageManager.canRequestPackageInstalls()) {
            // apkPath still holds the path stored by the earlier 102 message, so the install
            // resumes with the same file.
            installApk()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.remove(this)
    }

    /**
     * Runs both network results as messages on this handler's thread, so the views are only
     * changed from there.
     */
    val handler = Handler { msg: Message ->
        when (msg.what) {
            101 -> {
                progressBar.visibility = View.GONE
                if (msg.arg1 == 0) {
                    updateInfo.text = "没有检测到新版本"
                } else {
                    var strData = msg.obj as String
                    // Expected format: key=value pairs separated by ';'
                    if (strData.contains("version=") && strData.contains("url=")) {
                        var list = strData.split(";")
                        for (item in list) {
                            // Limit 2 keeps any later '=' inside the value, so a url value such as
                            // a?b=c stays whole.
                            var itemList = item.split("=", limit = 2)
                            // Segments without '=', such as the empty one after a trailing ';',
                            // are skipped.
                            if (itemList.size < 2) continue
                            when (itemList[0]) {
                                "version" -> latestVersion = itemList[1]
                                "url" -> downloadUrl = itemList[1]
                            }
                        }
                        // Only a positive comparison result shows the update button; zero or
                        // negative reports no new version.
                        if (DeviceUtils.compareVersion(latestVersion, currentVersion) > 0) {
                            updateInfo.text = "发现新版本 V$latestVersion"
                            updateButton.visibility = View.VISIBLE
                        } else {
                            updateInfo.text = "没有检测到新版本"
                        }
                    } else {
                        updateInfo.text = "没有检测到新版本"
                    }
                }
            }
            102 -> {
                updateButton.visibility = View.VISIBLE
                progressBar.visibility  = View.GONE
                downloadInfo.visibility = View.GONE

                if (msg.arg1 == 0) {
                    Toast.makeText(this, "下载失败，请稍后再试", Toast.LENGTH_LONG).show()
                } else {
                    apkPath = msg.obj as String
                    installApk()
                }
            }
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        false
    }

    private fun checkUpdate() {
        RequestManager.obtain(this).httpGetUrl(
            AppConfig.get().updateInfoUrl,
            { bSuccess: Boolean, sData: String, sHdr: List<String>? ->
                handler.obtainMessage(101).apply {
                    if (bSuccess && sData.isNotEmpty())    {
                        arg1 = 1
                        obj = sData
                    } else {
                        arg1 = 0
                    }
                    handler.sendMessage(this)
                }
            })
    }

    private fun installApk() {
        // On these versions the app must be allowed to install unknown apps. Without that grant
        // the user is sent to the settings screen, and the flow resumes in onActivityResult with
        // request code 1001.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val uri = Uri.parse("package:$packageName")
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                startActivityForResult(intent, 1001)
                return
            }
        }

        // The downloaded archive is installed only if hasSameSignature accepts it; otherwise the
        // same failure toast as a failed download is shown.
        if (!hasSameSignature(apkPath)) {
            Toast.makeText(this, "下载失败，请稍后再试", Toast.LENGTH_LONG).show()
            return
        }

        val file = File(apkPath)
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val apkUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // FileProvider throws if no provider with this authority is configured to cover
                // the file's location.
                FileProvider.getUriForFile(this, "$packageName.fileProvider", file)
            } else {
                Uri.fromFile(file)
            }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The read and prefix grants are also added to the intent as flags, so the activity
            // handling ACTION_VIEW can open the content URI.
            grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        startActivity(intent)
    }

    @Suppress("DEPRECATION")
    private fun hasSameSignature(path: String): Boolean {
        // Null means the file could not be parsed as a package, which counts as a mismatch.
        val archiveInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES) ?: return false
        // The archive must declare this app's own package name.
        if (archiveInfo.packageName != packageName) return false
        val archived = archiveInfo.signatures ?: return false
        val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
        // The signatures are compared as sets, so order and duplicates are ignored. An archive
        // with no signatures fails even if the installed set is also empty.
        return archived.isNotEmpty() && archived.toSet() == installed.toSet()
    }
}
