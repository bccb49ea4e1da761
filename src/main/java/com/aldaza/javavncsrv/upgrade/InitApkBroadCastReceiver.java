/*
 * Deletes the downloaded APK named in pendingApkName from /sdcard/Download when a package-added,
 * package-removed or package-replaced broadcast arrives, and shows a toast only if the delete
 * succeeded. The static name is shared state: when it is null or blank, nothing is deleted. The
 * file must also resolve inside the download folder.
 */
package com.aldaza.javavncsrv.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 收到安装包变化广播后删除已下载的安装包
 */
public class InitApkBroadCastReceiver extends BroadcastReceiver
{
    /**
     * Static so other code can set it before the broadcast arrives; a null or blank value means
     * each broadcast does nothing.
     */
    public static String pendingApkName;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
        {
            // All three actions run the same delete, so whichever broadcast comes first removes
            // the file. A later one gets false from delete and shows no toast.
            if (deleteApk(pendingApkName))
            {
                Toast.makeText(context, "安装包删除完成", Toast.LENGTH_SHORT).show();
            }
        }
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
        {
            if (deleteApk(pendingApkName))
            {
                Toast.makeText(context, "安装包删除完成", Toast.LENGTH_SHORT).show();
            }
        }
        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
        {
            if (deleteApk(pendingApkName))
            {
                Toast.makeText(context, "安装包删除完成", Toast.LENGTH_SHORT).show();
            }
        }
    }
    public File getApkFile(String apkFileName)
    {
        return new File("/sdcard/Download/", apkFileName);
    }
    public boolean deleteApk(String apkName)
    {
        // A null or whitespace-only name returns false before any file is built.
        if (apkName != null && apkName.trim().length() != 0)
        {
            File file = getApkFile(apkName);
            // Rejects names such as "../other" whose canonical path leaves the folder.
            if (!isInsideFolder(new File("/sdcard/Download/"), file))
            {
                return false;
            }
            // File.delete returns false when the file is already gone, which suppresses the toast.
            return file.delete();
        }
        return false;
    }

    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            // The trailing separator stops a sibling folder with the same prefix from matching; an
            // unresolvable path counts as outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
