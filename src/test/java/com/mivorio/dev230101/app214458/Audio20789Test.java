/*
 * Robolectric tests of the Audio20789 activity. They cover the launched list of three sounds, row
 * taps and transport views driving Host.playback, and the options menu changing repeat mode,
 * stopping and refreshing. They also cover the context menu setting a notification or alarm sound
 * through the write-settings and storage permissions. launch builds a fresh activity before each
 * test, and list() lays the recycler out so its rows exist as children. click, select and
 * chooseFromContextMenu act and then call Host.run before any assertion.
 */
package com.mivorio.dev230101.app214458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio20789Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio20789> controller;
    private Audio20789 activity;

    /**
     * Host.start comes before the activity is built and Host.run after setup, so each test begins
     * from a launched screen whose playlist is already shown.
     */
    @Before
    public void launch() {
        Host.start();
        controller = Robolectric.buildActivity(Audio20789.class).setup();
        activity = controller.get();
        Host.run();
    }

    /**
     * RecyclerView creates child views only during layout, so the recycler is measured and laid
     * out at 480x800 before its children are read; that height holds all three rows.
     */
    private RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    /** The action bar's own menu, as the user sees it. */
    private Menu optionsMenu() {
        // Invalidating first rebuilds the menu, so the checked items reflect the current repeat
        // mode.
        activity.invalidateOptionsMenu();
        Host.run();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /**
     * Runs the item as if it had been chosen, then runs the host so its effects land before the
     * assertions.
     */
    private void select(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        Host.run();
    }

    @Test
    public void launchShowsTheSoundsThroughExpandAndSave() {
        assertEquals("Soundboard", activity.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = list();
        assertEquals(3, recycler.getChildCount());
        assertEquals("Middle tone", ((TextView) recycler.getChildAt(1)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio20789_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio20789_PlaylistManager.getStatus(app));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());

        // Recreated while the manager is busy: the new screen shows the manager's playlist.
        app.getSharedPreferences(Audio20789_PlaylistManager.PREF_PREFIX, Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // commit, unlike apply, writes before it returns, so the recreated activity already reads
        // LOADING.
        activity = controller.recreate().get();
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void tappingARowPlaysItAndTappingAgainRestartsIt() {
        list().getChildAt(1).performClick();
        Host.run();
        assertTrue(Host.playback.isPlaying());
        assertEquals("Middle tone", Host.playback.getNowPlayingText());
        // The clock advances 500 ms, so a position under 500 after the second tap can only come
        // from a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        list().getChildAt(1).performClick();
        Host.run();
        assertTrue(Host.playback.isPlaying());
        assertTrue(Host.playback.getCurrentPosition() < 500);
    }

    @Test
    public void transportViewsDriveTheService() {
        // The rows are Low, Middle, High: play starts at Low and next gives Middle. The two prevs
        // go Middle to Low and then wrap to High.
        click(R.id.play);
        assertEquals("Low tone", Host.playback.getNowPlayingText());
        click(R.id.next);
        assertEquals("Middle tone", Host.playback.getNowPlayingText());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("High tone", Host.playback.getNowPlayingText());
        click(R.id.pause);
        assertTrue(Host.playback.isPaused());
        click(R.id.play);
        assertTrue(Host.playback.isPlaying());
        click(R.id.stop);
        assertTrue(Host.playback.isStopped());

        // Each tap steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toasts are
        // checked for two of the steps.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.playback.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.playback.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, Host.playback.getRepeatMode());
    }

    @Test
    public void optionsMenuRepeatsStopsRefreshesAndFindsTheTrack() {
        Menu menu = optionsMenu();
        assertNull(menu.findItem(R.id.share));
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        select(menu, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.playback.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.play);
        select(menu, R.id.stop);
        assertTrue(Host.playback.isStopped());

        // After stop no sound is current, so going to it only shows a toast.
        select(menu, R.id.goto_current_track);
        assertEquals("No sound is playing", ShadowToast.getTextOfLatestToast());

        // Host.run is held back, so the refresh action view is seen expanded while the refresh is
        // pending and collapsed once it ends.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        Host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio20789_PlaylistManager.getStatus(app));
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        click(R.id.play);
        // Leaving the screen and pausing the activity must each stop playback on their own.
        activity.onUserLeaveHint();
        Host.run();
        assertTrue(Host.playback.isStopped());

        click(R.id.play);
        controller.pause();
        Host.run();
        assertTrue(Host.playback.isStopped());

        // Left before the service connects: the binding is undone all the same.
        Robolectric.buildActivity(Audio20789.class).create().start().stop();
        // Only the new activity unbinds; the one from launch is still bound, so exactly one
        // connection is listed.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * A real ContextMenuBuilder is filled by the row's own context-menu listener, and then every
     * item in the given group is chosen. Group 2 on row 2 sets a notification sound and group 3 on
     * row 0 an alarm sound, as the assertions show.
     */
    private void chooseFromContextMenu(int row, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
            }
        }
        Host.run();
    }

    /**
     * Sets the write-settings app op for this app's uid and package, which is what
     * Settings.System.canWrite reads.
     */
    private static void writeSettings(Context context, int mode) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void contextMenuSetsTheSoundThroughBothPermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(activity, AppOpsManager.MODE_IGNORED);
        assertFalse(Settings.System.canWrite(activity));
        chooseFromContextMenu(2, 2);
        // Without the right, a dialog appears; its positive button, button1, opens the
        // write-settings screen for a result.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Back without the right: the request is dropped, so a later grant asks nothing.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The right is allowed before the second result, yet no storage permission is requested,
        // because the canceled result dropped the pending request.
        writeSettings(activity, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With write-settings allowed, the choice asks for storage with request code 2; granting
        // it runs the copy into the notifications folder.
        chooseFromContextMenu(2, 2);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run();
        // High tone's sound is copied as high_tone.wav, the last segment of its URI.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "high_tone.wav");
        assertTrue(copy.exists());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With storage removed, the choice is refused with a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        chooseFromContextMenu(0, 3);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
