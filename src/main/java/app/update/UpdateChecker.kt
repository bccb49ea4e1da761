/*
 * Fetches a short key=value text from AppConfig's updateInfoUrl and compares its version with the
 * installed versionName. When the fetched version is newer, it starts the upgrade screen with the
 * download url, the version and the notes. The reply is parsed in the callback, and all UI work is
 * posted to the UI thread.
 */
package app.update

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import app.chat2.AppConfig
import app.chat2.DeviceUtils
import app.chat2.RequestManager
import com.aldaza.javavncsrv.upgrade.InitApkBroadCastReceiver
import com.aldaza.javavncsrv.upgrade.UpadaeAct

class UpdateChecker {
    /**
     * 取版本信息（version=…;url=…;introduce=…），比已安装的版本新时打开升级对话框。
     * mode 1 为用户手动检查：没有新版本或获取失败时提示。
     */
    fun checkUpdate(config: AppConfig, activity: Activity, mode: Int) {
        val currentVersion = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        RequestManager.obtain(activity).httpGetUrl(config.updateInfoUrl) { bSuccess: Boolean, sData: String, _: List<String>? ->
            val fields = HashMap<String, String>()
            for (item in sData.split(";")) {
                // limit 2 splits at the first '=' only, so a url containing '=' stays whole. Items
                // without '=' are skipped, and a repeated key keeps its last value.
                val pair = item.split("=", limit = 2)
                if (pair.size == 2) fields[pair[0]] = pair[1]
            }
            // A missing version becomes "", which compares as 0 in every part and so is never
            // newer than the installed one.
            val version = fields["version"] ?: ""
            val url = fields["url"]
            activity.runOnUiThread {
                // A failed request or a missing url counts as no update, even when a version was
                // read.
                if (bSuccess && url != null && DeviceUtils.compareVersion(version, currentVersion) > 0) {
                    // The receiver's pending name is set before the upgrade screen starts.
                    InitApkBroadCastReceiver.pendingApkName = version
                    val intent = Intent(activity, UpadaeAct::class.java)
                    intent.putExtra("downloadUrl", url)
                    intent.putExtra("apkName", version)
                    intent.putExtra("file_introduce", fields["introduce"] ?: "")
                    activity.startActivity(intent)
                } else if (mode == 1) {
                    Toast.makeText(activity, if (bSuccess) "没有检测到新版本" else "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
