/*
 * Drives the update reminder through MainActivity under zh-CN. Each resume can start a thread
 * named "apk-update-check", which resume() waits out before draining the main looper so that any
 * update dialog is on screen. Each test serves its feed from a fresh temp folder. It then reads or
 * seeds the "checked" time in the reminder's preferences to see which checks count as completed
 * and when a check is skipped. quiet() leaves an empty folder served once the class is done.
 */
package cn.welbevo.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.welbevo.gridemi.MainActivity;

import example.vendor.UpdateFeedServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The update reminder, with the feed stand-in (stubs/android-updates) on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class UpdateReminderTest {
    /**
     * Null until the first resume. Later resumes pause and resume this same activity.
     */
    ActivityController<MainActivity> controller;

    /** Resumes the launcher activity, then waits for the update check that it started, if any. */
    void resume() throws InterruptedException {
        if (controller == null) controller = Robolectric.buildActivity(MainActivity.class).setup();
        else controller.pause().resume();
        // Polls every 20 ms, with no time limit, while a thread of that name is alive.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("apk-update-check")))
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first showing AlertDialog whose title is the reminder's, or null when there is
     * none.
     */
    static AlertDialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog a && a.isShowing() && "发现新版本".equals(String.valueOf(shadowOf(a).getTitle())))
                return a;
        return null;
    }

    static void serve(String feed) throws Exception {
        // A fresh folder is made on each call, so a null feed serves no file at all.
        Path folder = Files.createTempDirectory("feeds");
        if (feed != null)
            Files.write(folder.resolve("cn.welbevo.gridemi.json"), feed.getBytes(StandardCharsets.UTF_8));
        UpdateFeedServer.serve(folder);
    }

    /**
     * Only the package and versionCode vary. versionName is always "9.9", and the notes hold just
     * an English entry.
     */
    static String feed(String applicationId, int versionCode) {
        return "{\"applicationId\":\"" + applicationId + "\",\"versionCode\":" + versionCode
            + ",\"versionName\":\"9.9\",\"product\":\"gridemi\",\"notes\":{\"en\":\"Faster.\"}}";
    }

    /** The reminder's own preferences, where it keeps the time of its last completed check. */
    static SharedPreferences reminder() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("welbevo_apk_update", 0);
    }

    /**
     * Zero when no check has completed.
     */
    static long checked() {
        return reminder().getLong("checked", 0);
    }

    @AfterClass public static void quiet() throws Exception {
        serve(null);
    }

    @Test public void newerVersionShowsTheDialog() throws Exception {
        UpdateFeedServer.serve(Paths.get(System.getProperty("vendor.feeds")));
        // The feed folder comes from the vendor.feeds system property. The positive button then
        // opens the product page through a new activity.
        resume();
        AlertDialog dialog = updateDialog();
        assertEquals("新版本 1.0.2 已发布。\n\n新增更多题目，改进提示说明。", shadowOf(dialog).getMessage().toString());
        assertTrue(checked() > 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("https://vendor.example/products/gridemi/#platforms", page.getDataString());
    }

    @Test public void feedOfAnotherPackageShowsNothing() throws Exception {
        serve(feed("cn.welbevo.other", 99));
        resume();
        assertNull(updateDialog());
        // A feed for another package shows nothing and does not count as a completed check:
        // checked stays 0.
        assertEquals(0, checked());
    }

    @Test public void noNewerVersionShowsNothingAndCountsAsChecked() throws Exception {
        // versionCode 3 is not newer than the app, while 4 in the later tests is. Nothing is
        // shown, yet the check counts as completed.
        serve(feed("cn.welbevo.gridemi", 3));
        resume();
        assertNull(updateDialog());
        assertTrue(checked() > 0);
    }

    @Test public void failedCheckWaitsThirtyMinutes() throws Exception {
        serve(null);
        resume();
        // The first check found no feed. On resuming right away, the newer feed brings no dialog
        // and no completed check.
        serve(feed("cn.welbevo.gridemi", 4));
        resume();
        assertNull(updateDialog());
        assertEquals(0, checked());
    }

    @Test public void completedCheckWaitsADay() throws Exception {
        serve(feed("cn.welbevo.gridemi", 4));
        long now = System.currentTimeMillis();
        // 23 hours after the last completed check, the reminder does not check again. At 25 hours
        // it does.
        reminder().edit().putLong("checked", now - TimeUnit.HOURS.toMillis(23)).commit();
        resume();
        assertNull(updateDialog());
        reminder().edit().putLong("checked", now - TimeUnit.HOURS.toMillis(25)).commit();
        resume();
        // Only the "en" note exists, and it is shown even under zh-CN.
        assertEquals("新版本 9.9 已发布。\n\nFaster.", shadowOf(updateDialog()).getMessage().toString());
    }
}
