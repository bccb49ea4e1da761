/*
 * Downloads an APK from the URL given in the launching intent into /sdcard/Download on a
 * background thread, then hands the file to the system package installer. The worker thread writes
 * the progress field and posts message codes to the handler: 1 for a progress update, 2 at end of
 * stream to install and close, 3 on failure to show a toast and close. The cancel button sets the
 * cancelled flag, which the copy loop checks after each chunk, and closes the screen. Both the
 * download and the install step require the resolved file to stay inside the download folder.
 */
package com.aldaza.javavncsrv.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.chat2.WindowHelper;

import cn.bingoogolapple.progressbar.BGAProgressBar;

import com.aldaza.javavncsrv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 用途：升级。
 */

public class DownlodAct extends AppCompatActivity
{
    public String downloadUrl;
    public String apkName;
    public String introduction;
    public Thread downloadThread;
    public BGAProgressBar progressBar;
    public TextView cancelButton;
    /**
     * Set on the UI thread by the cancel button; the copy loop ends after the current chunk once
     * it is true.
     */
    public boolean cancelled=false;
    /**
     * Percentage written by the worker thread before each message 1 and read by the handler when
     * it updates the bar.
     */
    public int progress;

    public Runnable downloadTask=new Runnable()
    {
        @Override
        public void run()
        {
            InputStream is=null;
            FileOutputStream fos=null;
            try
            {
                URL url=new URL(downloadUrl);
                HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.connect();
                // Total byte count from the response headers, used only as the divisor for the
                // percentage.
                int length=conn.getContentLength();
                is=conn.getInputStream();
                File file = new File("/sdcard/Download/");
                if(!file.exists()){//判断文件目录是否存在
                    file.mkdir();
                }
                // The name comes from an intent extra, so a name like "../x.apk" could point
                // outside the folder; the canonical check rejects it, closes the stream and takes
                // the failure path with message 3.
                File ApkFile = new File("/sdcard/Download/", apkName);
                if(!isInsideFolder(file, ApkFile)){
                    is.close();
                    throw new IOException("Invalid apk name: " + apkName);
                }
                fos=new FileOutputStream(ApkFile);
                int count=0;
                byte[] buf=new byte[1024];
                do{
                    int numread=is.read(buf);
                    count+=numread;
                    // The float cast avoids integer division, which would give 0 until the end;
                    // with length 4096 and count 3072, 3072/4096 = 0.75 gives 75.
                    progress=(int)(((float)count/length)*100);
                    //更新进度
                    handler.sendEmptyMessage(1);
                    // A read of -1 means end of stream, so message 2 installs the file and
                    // finishes. A cancelled download leaves through the while condition and never
                    // posts 2, so nothing is installed.
                    if(numread<=0){
                        handler.sendEmptyMessage(2);
                        break;
                    }
                    fos.write(buf,0,numread);
                }while(!cancelled);
                fos.close();
                is.close();
            } catch(MalformedURLException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }catch(IOException e){
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }finally{
                // Closes the streams on every path, including the exception paths that never reach
                // the closes above.
                try{
                    if(fos!=null) fos.close();
                    if(is!=null) is.close();
                }catch(IOException ignored){
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so the handler runs there and can touch views
     * the worker thread must not.
     */
    public Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    // The installer is started before finish(), so the install screen opens as
                    // this activity closes.
                    installApk();
                    finish();
                    break;
                case 3:
                    Toast.makeText(DownlodAct.this, "下载失败，请稍后再试", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.setup(this);
        setContentView(R.layout.activity_downlod);

        Intent intent = getIntent();
        // The extra keys must match the ones UpadaeAct puts when it starts this activity.
        downloadUrl = intent.getStringExtra("downloadUrl");
        apkName = intent.getStringExtra("apkName");
        introduction=intent.getStringExtra("file_introduce");

        progressBar = findViewById(R.id.rich_pb_progress);

        cancelButton = findViewById(R.id.beta_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The worker thread is not stopped here; it sees the flag after its current chunk
                // and stops writing.
                cancelled = true;
                finish();
            }
        });

        //开始下载
        startDownload();
    }

    /**
     * Each call starts a new thread running the same task, with no check for one already running.
     */
    public final void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    public final void installApk() {
        final String apkFilePath= "/sdcard/Download/" + apkName;
        final File apkFile = new File(apkFilePath);
        // Checks again that the file exists and is inside the folder, since apkName is read again
        // here; otherwise nothing is installed.
        if(!apkFile.exists() || !isInsideFolder(new File("/sdcard/Download/"), apkFile)) {
            return;
        }
        //创建URI
        Uri apkUri;
        Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
        installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT>=24) //判读版本是否在7.0以上
        {
            installApkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must equal the provider authority declared in the manifest, or
            // getUriForFile throws.
            apkUri = FileProvider.getUriForFile(this, "com.aldaza.javavncsrv.fileProvider", apkFile);//在AndroidManifest中的android:authorities值
        }
        else
        {
            apkUri = Uri.parse("file://" + apkFile.toString());
        }
        installApkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        startActivity(installApkIntent);
    }

    /**
     * The separator is added so a sibling like "/sdcard/Download2/a.apk" does not pass a plain
     * prefix test; if a path cannot be resolved, the answer is false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
