/*
 * Shows the installed app's version name in two text views. A button starts an update check
 * through UpdateChecker, and the back button closes the screen. Like the other screens, it
 * registers with ActivityStack while alive.
 */
package com.aldaza.javavncsrv;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import app.chat2.ActivityStack;
import app.chat2.AppConfig;
import app.chat2.StatusBarUtil;
import app.chat2.WindowHelper;
import app.update.UpdateChecker;

public class UpdataAppActivity extends AppCompatActivity {

  public TextView versionNameText;
  public TextView versionText;
  public View statusBar;
  public View goToUpdateButton;
  public View backButton;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_updata_app);
    WindowHelper.setupWindow(UpdataAppActivity.this);
    WindowHelper.setupStatusBar(this);
    // Paired with ActivityStack.remove in onDestroy.
    ActivityStack.push(this);
    versionNameText = findViewById(R.id.version_name);
    statusBar = findViewById(R.id.status_bar);
    versionText = findViewById(R.id.version);
    goToUpdateButton = findViewById(R.id.go_to_updata);
    backButton = findViewById(R.id.title_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    goToUpdateButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UpdateChecker updateHelper = new UpdateChecker();
        // Each tap builds a new UpdateChecker and passes it the app config, this activity as
        // context, and the literal 1.
        updateHelper.checkUpdate(AppConfig.get(), UpdataAppActivity.this, 1);
      }
    });
    StatusBarUtil.setConstraintStatusBarHeight(this, statusBar);
    PackageManager pm = getPackageManager();
    PackageInfo pi = null;
    try {
      // Flags 0 ask for basic package info only, which is enough to read versionName.
      pi = pm.getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    String versionName = pi.versionName;
    // The same version name fills both views with different prefixes. Example: versionName "2.1"
    // gives "版本v2.1" here and "v2.1" below.
    versionNameText.setText("版本v" + versionName);
    versionText.setText("v" + versionName);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    ActivityStack.remove(this);
  }
}
