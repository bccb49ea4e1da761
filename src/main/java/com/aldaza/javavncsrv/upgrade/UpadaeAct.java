/*
 * Shows an update prompt built from three intent extras: the APK URL, the APK name shown as the
 * version, and the feature text. Close and cancel just finish. Confirm passes the same three
 * extras to DownlodAct and finishes this screen. A permission result for the stored request code
 * starts the same download when granted and shows a toast otherwise. The activity is pushed onto
 * ActivityStack on create and removed on destroy.
 */
package com.aldaza.javavncsrv.upgrade;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.chat2.ActivityStack;
import app.chat2.WindowHelper;

import com.aldaza.javavncsrv.MyApplication;
import com.aldaza.javavncsrv.R;

public class UpadaeAct extends AppCompatActivity
{
    public String downloadUrl;
    public String apkName;
    public String introduction;
    /**
     * Compared against requestCode in onRequestPermissionsResult; results for other codes are
     * ignored.
     */
    public int upgradeRequestCode = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is pushed onto ActivityStack here, and onDestroy removes it so the stack
        // holds no finished activity.
        WindowHelper.setup(this);
        //将Act加入堆栈
        ActivityStack.push(this);
        setContentView(R.layout.upgrade_dialog);

        Intent intent = getIntent();
        downloadUrl = intent.getStringExtra("downloadUrl");
        apkName = intent.getStringExtra("apkName");
        introduction=intent.getStringExtra("file_introduce");

        //获取控件
        ImageView delete=findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView beta_title = findViewById(R.id.beta_title);
        // The title uses the application name string from the app context, followed by a fixed
        // suffix.
        beta_title.setText(MyApplication.getContext().getString(R.string.app_name)+"新版本");

        TextView beta_upgrade_feature = findViewById(R.id.beta_upgrade_feature);
        beta_upgrade_feature.setText(introduction);

        TextView code = findViewById(R.id.code);
        // The apkName extra is shown as the version with a "v" prefix, e.g. "1.2" becomes "v1.2".
        code.setText("v"+apkName);

        TextView beta_cancel_button = findViewById(R.id.beta_cancel_button);
        beta_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView beta_confirm_button = findViewById(R.id.beta_confirm_button);
        beta_confirm_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The extra keys must match the ones DownlodAct reads in onCreate.
                Intent intent1=new Intent(UpadaeAct.this, DownlodAct.class);
                intent1.putExtra("downloadUrl", downloadUrl);
                intent1.putExtra("apkName", apkName);
                intent1.putExtra("file_introduce", introduction);
                UpadaeAct.this.startActivity(intent1);
                // Finishing here means going back from the download screen skips this prompt.
                UpadaeAct.this.finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode== upgradeRequestCode){
            // The array is empty when the request was interrupted, so the length check comes
            // before reading the first result.
            if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                Intent intent=new Intent(this,DownlodAct.class);
                intent.putExtra("downloadUrl", downloadUrl);
                intent.putExtra("apkName", apkName);
                intent.putExtra("file_introduce", introduction);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(this, "请设置读取权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The activity is removed from ActivityStack here, matching the push in onCreate.
        super.onDestroy();
        //将Act从堆栈移除
        ActivityStack.remove(this);
    }
}
