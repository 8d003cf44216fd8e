package com.calvibex.frasesdemujerfuerte;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base screen: the subclass lays out its content in setContentView(), and the action bar shows
 * its title and, where the parent screen is reachable, the up arrow that leads there.
 */
public abstract class AndromoActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (!isToolbarEnabled())
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getActionBar();
    if (actionBar != null)
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      Intent intent = new Intent(this, NavModeChecker.getParentClass(this));
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Called when the screen's ads are to be loaded later than its content. */
  public void onDelayedAdLoad() {
  }

  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  protected abstract boolean isDetailActivity();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** Class names of the screens that this one's up arrow may lead to. */
  public abstract String[] getParentClassNamesArray();
}
