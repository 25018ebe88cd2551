/*
 * A base activity that reports its starts and stops to the app object and skips both reports
 * around configuration changes such as rotation. The rotated flag is carried over to the recreated
 * instance through the non-configuration instance. lockIfNeeded opens the password screen when the
 * settings say the app is locked.
 */
package ru.alrolor.bp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.alrolor.bp.BpApp;

public class LockAwareActivity extends AppCompatActivity {
  /**
   * Set in onStop when the activity is stopping for a configuration change, so the next instance
   * skips activityStart in the same way that this stop skipped activityStop.
   */
  private boolean rotated;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Boolean r = (Boolean) getLastCustomNonConfigurationInstance();
    if (r == null)
      rotated = false;
    else
      rotated = r;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    if (!rotated) {
      BpApp.getInstance().activityStart();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    rotated = isBeingRotated();

    if (!rotated) {
      BpApp.getInstance().activityStop();
    }
  }

  private boolean isBeingRotated() {
    return isChangingConfigurations();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return rotated ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Any activity result clears the lock flag.
    BpApp.getSettings().setIsLocked(false);
  }

  /**
   * Returns true when it has launched the password screen, so callers can skip the rest of their
   * resume work.
   */
  protected boolean lockIfNeeded() {
    if (BpApp.getSettings().IsLocked) {
      Intent intent = new Intent();
      BpApp.setIntentClass(intent, Password.class.getSimpleName());
      startActivity(intent);
      return true;
    }
    else {
      return false;
    }
  }
}
