/*
 * Checks a remote feed for a newer build of this app and offers a dialog that opens the product
 * page. Resuming the launcher activity may start one background check, throttled to once per 30
 * minutes per process and once a day after a completed check. The worker thread hands its result
 * back through the main-thread handler, so every field except the immutable ones is read and
 * written only on the main thread. A result waits in pending until a launcher activity is in the
 * foreground and no update dialog is already open.
 */
package cn.welbevo.apkupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateReminder implements Application.ActivityLifecycleCallbacks {
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Application app;
  private final SharedPreferences preferences;
  private Activity foreground;
  /**
   * Non-null while an update dialog exists; cleared by its dismiss listener, and blocks a second
   * dialog.
   */
  private AlertDialog dialog;
  /**
   * A validated feed with a newer versionCode, held until it can be shown.
   */
  private JSONObject pending;
  private boolean checking;
  /**
   * Kept only in memory, so a new process may retry at once.
   */
  private long lastAttempt;

  UpdateReminder(Application application) {
    this.app = application;
    preferences = application.getSharedPreferences("welbevo_apk_update", Context.MODE_PRIVATE);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle state) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Only the activity named by the launch intent counts; if the package has no launch intent,
    // nothing is ever checked.
    if (launch == null || !activity.getComponentName().equals(launch.getComponent())) {
      return;
    }
    foreground = activity;
    if (pending != null) {
      showIfReady();
      return;
    }
    long now = System.currentTimeMillis();
    // E.g. an attempt at 10:00 skips a resume at 10:20; a stored check from 9:00 yesterday no
    // longer blocks a resume at 10:00 today.
    if (checking || recent(now, lastAttempt, TimeUnit.MINUTES.toMillis(30))
        || recent(now, preferences.getLong("checked", 0), TimeUnit.DAYS.toMillis(1))) {
      return;
    }
    checking = true;
    lastAttempt = now;
    new Thread(this::check, "apk-update-check").start();
  }

  /**
   * Runs on the worker thread. Any failure (network, missing key, bad JSON) leaves ok false, so
   * nothing is persisted and only the 30-minute limit delays the next try.
   */
  private void check() {
    JSONObject update = null;
    boolean ok = false;
    try {
      String pkg = app.getPackageName();
      JSONObject data = fetch(pkg);
      long current = app.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode();
      long latest = data.getLong("versionCode");
      String product = data.getString("product");
      ok = pkg.equals(data.getString("applicationId"))
          && latest > 0  && product.matches("[a-z0-9-]+")
          && !data.getString("versionName").isEmpty();
      if (ok && latest > current) {
        update = data;
      }
    } catch (Exception unavailable) {
    } finally {
      // Copied into locals because the posted lambda needs effectively final values.
      JSONObject result = update;
      boolean checked = ok;
      main.post(() -> {
        checking = false;
        pending = result;
        // A valid feed without a newer version counts as a completed check.
        if (checked && result == null) {
          markChecked();
        }
        showIfReady();
      });
    }
  }

  private JSONObject fetch(String pkg) throws Exception {
    URL url = new URL("https://vendor.example/android-updates/" + pkg + ".json");
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      connection.setInstanceFollowRedirects(false);
      // Redirects are not followed, so a 3xx response also ends up here as a failure.
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
        throw new IOException("Unavailable feed");
      }
      try (InputStream stream = connection.getInputStream()) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          // The body is capped at 16 KiB: with 16,000 bytes stored, a further 1,024-byte read
          // throws.
          if (body.size() + read > 16 * 1024) {
            throw new IOException("Oversized feed");
          }
          body.write(buffer, 0, read);
        }
        return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
      }
    } finally {
      connection.disconnect();
    }
  }

  private void markChecked() {
    preferences.edit().putLong("checked", System.currentTimeMillis()).apply();
  }

  /**
   * Needs a live foreground activity, a pending result and no open dialog; otherwise the result
   * stays pending for the next resume.
   */
  private void showIfReady() {
    Activity activity = foreground;
    if (activity == null || pending == null || dialog != null
        || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    JSONObject data = pending;
    String locale = activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    JSONObject notes = data.optJSONObject("notes");
    String message = activity.getString(R.string.apk_update_message, data.optString("versionName"));
    if (notes != null) {
      // Lookup order for locale "pt-BR": key "pt-BR", then "pt", then "en", else an empty note.
      String note = notes.optString(locale, notes.optString(locale.split("-")[0], notes.optString("en")));
      if (!note.isEmpty()) {
        message += "\n\n" + note;
      }
    }
    Uri uri = Uri.parse("https://vendor.example/products/" + data.optString("product") + "/#platforms");
    dialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.apk_update_title)
        .setMessage(message)
        .setNegativeButton(R.string.apk_update_later, null)
        .setPositiveButton(R.string.apk_update_open, (current, which) -> {
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (ActivityNotFoundException notFound) {
            Toast.makeText(activity, uri.toString(), Toast.LENGTH_LONG).show();
          }
        })
        .create();
    dialog.setOnDismissListener(current -> {
      // Only clears the field if it still refers to this dialog, so a stale dismissal cannot drop
      // a newer dialog.
      if (dialog == current) {
        dialog = null;
      }
    });
    dialog.setOwnerActivity(activity);
    dialog.show();
    // The check is recorded only once the dialog is shown, so a result that arrives in the
    // background is not lost.
    pending = null;
    markChecked();
  }

  @Override
  public void onActivityPaused(Activity activity) {
    if (foreground == activity) {
      foreground = null;
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle state) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Dismissing here keeps the dialog from outliving its owner; the dismiss listener then clears
    // the field.
    if (dialog != null && dialog.getOwnerActivity() == activity) {
      dialog.dismiss();
    }
  }

  /**
   * A zero or future timestamp never counts as recent, e.g. an unset preference of 0 allows a
   * check.
   */
  private static boolean recent(long now, long then, long maximum) {
    return then > 0 && now >= then && now - then < maximum;
  }
}
