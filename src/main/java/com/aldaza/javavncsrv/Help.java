/*
 * Shows a help screen with three collapsible sections. Tapping a section header toggles its
 * content between GONE and VISIBLE and turns its arrow between 0 and 90 degrees. Sections 1 and 2
 * also show a hint view whenever their content is hidden. The back button closes the screen. The
 * activity is added to ActivityStack in onCreate and removed in onDestroy.
 */
package com.aldaza.javavncsrv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.chat2.ActivityStack;
import app.chat2.StatusBarUtil;
import app.chat2.WindowHelper;

public class Help extends AppCompatActivity implements View.OnClickListener {

  /**
   * Every view field is filled in onCreate before any click listener is attached, so onClick never
   * reads an unassigned field.
   */
  public View section3Header;
  public View section3Content;
  public View section2Header;
  public View section2Content;
  public View section1Content;
  public View section1Header;
  public View arrow2;
  public View arrow1;
  public View arrow3;
  public View collapsedHint1;
  public View collapsedHint2;
  public View backButton;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
    WindowHelper.setupWindow(Help.this);
    WindowHelper.setupStatusBar(this);
    // Paired with ActivityStack.remove in onDestroy; if either call is dropped, the stack keeps a
    // destroyed activity or never sees this one.
    ActivityStack.push(this);
    View statusBar = findViewById(R.id.status_bar);
    StatusBarUtil.setConstraintStatusBarHeight(this, statusBar);

    section1Header = findViewById(R.id.id1);
    section2Header = findViewById(R.id.id2);
    section3Header = findViewById(R.id.id3);

    section1Content = findViewById(R.id.id11);
    section2Content = findViewById(R.id.id22);
    section3Content = findViewById(R.id.id33);

    arrow1 = findViewById(R.id.image1);
    arrow2 = findViewById(R.id.image2);
    arrow3 = findViewById(R.id.image3);

    collapsedHint1 = findViewById(R.id.viewxi);
    collapsedHint2 = findViewById(R.id.viewxi2);

    // Listeners are attached only after all content, arrow and hint views have been looked up.
    section1Header.setOnClickListener(this);
    section2Header.setOnClickListener(this);
    section3Header.setOnClickListener(this);
    backButton = findViewById(R.id.title_back);
    backButton.setOnClickListener(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    ActivityStack.remove(this);
  }

  /**
   * Dispatches on the clicked view's id; an id not listed here does nothing.
   */
  @Override public void onClick(View view) {
    int viewId = view.getId();
    if (viewId == R.id.id1) {
      // Only GONE counts as collapsed, so INVISIBLE content is treated as expanded and gets
      // hidden. Example: GONE content becomes VISIBLE, the arrow turns to 90 and the hint is
      // hidden.
      if (section1Content.getVisibility() == View.GONE) {
        section1Content.setVisibility(View.VISIBLE);
        arrow1.setRotation(90);
        collapsedHint1.setVisibility(View.GONE);
      } else {
        section1Content.setVisibility(View.GONE);
        arrow1.setRotation(0);
        collapsedHint1.setVisibility(View.VISIBLE);
      }
    } else if (viewId == R.id.id2) {
      if (section2Content.getVisibility() == View.GONE) {
        section2Content.setVisibility(View.VISIBLE);
        arrow2.setRotation(90);
        collapsedHint2.setVisibility(View.GONE);
      } else {
        section2Content.setVisibility(View.GONE);
        arrow2.setRotation(0);
        collapsedHint2.setVisibility(View.VISIBLE);
      }
    } else if (viewId == R.id.id3) {
      // Section 3 has no hint view, so only its arrow and content change.
      if (section3Content.getVisibility() == View.GONE) {
        arrow3.setRotation(90);
        section3Content.setVisibility(View.VISIBLE);
      } else {
        arrow3.setRotation(0);
        section3Content.setVisibility(View.GONE);
      }
    } else if (viewId == R.id.title_back) {
      finish();
    }
  }
}
