package cn.welbevo.apkupdate;

import android.app.Application;

/**
 * The app's Application (AndroidManifest.xml): registers the update reminder when the app starts.
 */
public class UpdateReminderApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    registerActivityLifecycleCallbacks(new UpdateReminder(this));
  }
}
