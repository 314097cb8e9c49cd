/*
 * Runs a playlist screen through its user-facing jobs, with each concrete subclass naming the
 * activity in screen(). The array of track titles and the saved-playlist file are both named from
 * that activity's simple name. open() registers the two services as bindable, launches the screen
 * with a launcher intent and fills the controller and activity fields. Every helper reads those
 * fields, so a test that reopens the screen calls close() first, and after recreate() it must
 * reassign activity. The click, menu and context helpers each end with host.waitFor(() -> true),
 * the step that pickContext leaves out.
 */
package com.mivorio.dev763603.app856348;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of a playlist screen, run as a user runs them: the screen started from its launcher
 * entry, its views clicked and its menu and context-menu items chosen.
 */
public abstract class ScreenTest {
    /**
     * Package prefix joined with name() to build the launched class name, and with
     * "audio.action.START" to build the service intent.
     */
    static final String P = "com.mivorio.dev763603.app856348.";

    /**
     * JUnit makes a new instance for each test method, so host and the intents it has recorded
     * start fresh in every test.
     */
    final Host host = new Host();
    ActivityController<? extends Activity> controller;
    Activity activity;

    /**
     * The activity under test, which decides every name-derived lookup below.
     */
    abstract Class<? extends Activity> screen();

    String name() {
        return screen().getSimpleName();
    }

    /**
     * Finds the array by name at run time, so a screen whose simple name is Audio1 reads
     * Audio1_track_titles. If no such array exists, getIdentifier gives 0 and getStringArray
     * throws Resources.NotFoundException.
     */
    String[] titles() {
        return host.app.getResources().getStringArray(host.app.getResources().getIdentifier(name() + "_track_titles", "array", host.app.getPackageName()));
    }

    /**
     * For example, number 2 gives Host.BASE + "/<name>/episode2.wav". The share tests expect
     * exactly this form.
     */
    String episode(int number) {
        return Host.BASE + "/" + name() + "/episode" + number + ".wav";
    }

    /** Starts the screen from its launcher entry and waits for its four rows. */
    Activity open(int autoPlayTrack) {
        // Both services are registered before setup() runs the screen's lifecycle, so that binds
        // made while the screen starts are covered.
        host.bindable(new Intent(P + "audio.action.START", null, host.app, AudioService.class));
        host.bindable(new Intent(host.app, AudioCacheService.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, P + name());
        // A negative value sends no extra, which is how most tests call it. open(3) sends
        // AutoPlayTrack=3.
        if (autoPlayTrack >= 0) {
            launch.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // Fails at once if the manifest has no launcher-matching entry for this class, before any
        // lifecycle code runs.
        assertNotNull(host.app.getPackageManager().resolveActivity(launch, 0));
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(screen(), launch).setup();
        activity = controller.get();
        // Four rows means the two titles from the array plus the two feed episodes, as the first
        // test asserts.
        host.waitFor(() -> rows().size() == 4);
        return activity;
    }

    void close() {
        // The waitFor that follows lets the work queued by teardown run before the next open()
        // replaces the controller.
        controller.pause().stop().destroy();
        host.waitFor(() -> true);
    }

    ViewGroup list() {
        // Rows are the children of child 0 of R.id.recycler, so the row numbers used below are
        // child positions within that view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    String rowState(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.row_state)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A missing or unreadable file reads as "", so a check such as contains(...) is false rather
     * than throwing before the first save.
     */
    String savedPlaylist() {
        try {
            return new String(Files.readAllBytes(host.app.getFileStreamPath(name() + "_playlist.json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.waitFor(() -> true);
    }

    /**
     * The menu is prepared before the selection, so checked and visible states match the current
     * playback state, as they would when the menu opens.
     */
    void chooseMenu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        host.waitFor(() -> true);
    }

    /**
     * Does not prepare the menu, so a caller that reads isChecked() prepares it first, as the
     * shuffle test does.
     */
    MenuItem optionsItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Long-presses a row and chooses the context-menu entry with this title. */
    void chooseContext(int row, int titleRes) {
        pickContext(row, titleRes);
        // This trailing wait is what lets the chosen action's work run.
        host.waitFor(() -> true);
    }

    /** Chooses the entry and lets nothing run after it. */
    void pickContext(int row, int titleRes) {
        // The long press must be handled, and the context menu is then taken to be the latest
        // dialog, an AlertDialog with a list. Entries are matched by their displayed text, not by
        // position.
        assertTrue(list().getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(title + " not offered for row " + row);
    }

    /**
     * Unlike pickContext, this does not assert that the long press was handled. It also dismisses
     * the menu, so it can be called over and over as a wait condition while the offered entries
     * change.
     */
    boolean offered(int row, int titleRes) {
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        boolean found = false;
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            found |= activity.getString(titleRes).equals(menu.getListView().getAdapter().getItem(i).toString());
        }
        menu.dismiss();
        return found;
    }

    void play(int row) {
        list().getChildAt(row).performClick();
        host.waitFor(() -> "Playing".equals(rowState(row)));
    }

    @Test
    public void opensWithTheExpandedPlaylistAndLoadsTheSavedOneNextTime() {
        open(-1);
        String[] titles = titles();
        assertEquals(List.of(titles[0], titles[1], "Episode 1", "Episode 2"), rows());
        host.waitFor(() -> host.app.getFileStreamPath(name() + "_playlist.json").exists());
        close();
        // Taken after the first run, so the equality check after reopening proves the second open
        // did not expand.
        int expands = count(".action.EXPAND");
        open(-1);
        assertEquals(List.of(titles[0], titles[1], "Episode 1", "Episode 2"), rows());
        assertEquals(expands, count(".action.EXPAND"));
        assertTrue(count(".action.LOAD") >= 2);

        // Left before its services answer, the screen lets both bindings go.
        close();
        // A fresh controller made outside open(), stopped right after start, so the services have
        // not answered when the screen goes.
        Robolectric.buildActivity(screen()).create().start().stop().destroy();
        host.waitFor(() -> true);
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    /**
     * Counts by suffix, so an action ending in ".action.EXPAND" counts once whatever its prefix,
     * and intents with no action count zero.
     */
    int count(String actionSuffix) {
        int count = 0;
        // Iterates while holding host.started's monitor, so a writer that locks the same object
        // cannot change the list during the loop.
        synchronized (host.started) {
            for (Intent intent : host.started) {
                count += intent.getAction() != null && intent.getAction().endsWith(actionSuffix) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open(-1);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        play(0);
        assertTrue(!shown(R.id.play) && shown(R.id.pause));
        assertEquals(titles()[0], text(R.id.track_title));
    }

    @Test
    public void playPausePreviousNextAndStop() {
        open(-1);
        play(0);
        // Pausing keeps the row current but marks it "Paused". Stop, chosen later from the menu,
        // leaves it "Current" with the play button back.
        click(R.id.pause);
        assertEquals("Paused", rowState(0));
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals("Playing", rowState(0));
        click(R.id.next);
        host.waitFor(() -> "Playing".equals(rowState(1)));
        assertEquals(titles()[1], text(R.id.track_title));
        click(R.id.prev);
        host.waitFor(() -> "Playing".equals(rowState(0)));
        chooseMenu(R.id.stop);
        assertEquals("Current", rowState(0));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void theSeekBarSeeksAndTheTimeBlinksWhilePaused() {
        open(-1);
        play(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Max and progress are in milliseconds: 30000 shows as "0:30", and the 12000 passed below
        // shows as "0:12".
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        // Calls the listener directly with fromUser true, the form a drag by the user would take.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.waitFor(() -> text(R.id.time_current).equals("0:12"));

        click(R.id.pause);
        List<Integer> visibility = new ArrayList<>();
        // Four samples taken 500 ms apart over two seconds of main-looper time. A blink must show
        // both VISIBLE and INVISIBLE, and pressing play must leave the time visible.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            visibility.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(visibility.contains(View.VISIBLE) && visibility.contains(View.INVISIBLE));
        click(R.id.play);
        assertTrue(shown(R.id.time_current));
    }

    /**
     * Returns the resource id the indicator's drawable was built from, so it can be compared with
     * R.drawable ids.
     */
    int indicator(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatAreSetAndRemembered() {
        open(-1);
        // From the starting state, one tap on shuffle turns it on and one tap on repeat gives
        // repeat-one. The menu then sets repeat-all, and both choices must still be checked after
        // reopening. From repeat-all, a tap on the indicator turns repeat off.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicator(R.id.indicator_repeat));
        chooseMenu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, indicator(R.id.indicator_repeat));
        close();

        open(-1);
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsItem(R.id.repeat_mode_all).isChecked());
        chooseMenu(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the latest dialog is showing and has the info layout, so a context menu dialog
     * still on top is not mistaken for it.
     */
    View infoDialog() {
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * A hidden field reads as "", so an absent artist and an empty one are asserted the same way.
     */
    String infoText(int id) {
        TextView view = (TextView) infoDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void showsTrackInfoFromTagsFromTheStreamServerOrJustTheTrack() {
        open(-1);
        // Row 0 reads tags from an asset, row 1 reads stats from a stream server (12 current, 9
        // unique listeners), and row 2 is an episode with notes but no artist.
        chooseContext(0, R.string.audio_context_menu_track_info);
        assertEquals("Mivorio Players", infoText(R.id.artist_text));
        assertEquals("2026", infoText(R.id.year_text));

        // Robolectric prepares a managed dialog only when it creates it, so each lookup gets a fresh screen.
        close();
        open(-1);
        chooseContext(1, R.string.audio_context_menu_track_info);
        assertTrue(infoText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(infoText(R.id.title_text).contains("Live Song"));
        close();
        open(-1);

        chooseContext(2, R.string.audio_context_menu_track_info);
        assertEquals("", infoText(R.id.artist_text));
        assertEquals("Episode 1 notes", infoText(R.id.description_text));

        // Turned while the asset's tags are read: the dialog comes back before the playlist does.
        close();
        open(-1);
        // pickContext rather than chooseContext, so the tag read has not finished when the
        // activity is recreated.
        pickContext(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // recreate() makes a new instance, and every helper reads this field.
        activity = controller.get();
        // The system reopens the dialog on restore; Robolectric leaves that to the test.
        activity.showDialog(3);
        assertEquals("Mivorio Players", infoText(R.id.artist_text));
    }

    /** The listener's answer on the system's "modify system settings" screen. */
    void allowWriteSettings(int mode) {
        // The app-op is derived from the WRITE_SETTINGS permission and set for this process's uid
        // and the app's package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.permissionToOp(android.Manifest.permission.WRITE_SETTINGS),
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionRequests() {
        open(-1);
        // With the op refused, choosing ringtone must first show a prompt whose positive button
        // opens the system's write-settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        chooseContext(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> true);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Delivering RESULT_OK after allowing the op must lead the screen on to request
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting through the shadow does not call back, so the test delivers the result itself
        // with the request code the screen used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        chooseContext(0, R.string.audio_context_menu_notification_sound);
        // Both permissions are now held, so the later choices go straight to waiting for each
        // default uri.
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        chooseContext(2, R.string.audio_context_menu_alarm_sound);
        host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    String sharedText() {
        // Takes the next activity the screen started, which must be a send intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open(-1);
        chooseContext(2, R.string.audio_context_menu_share);
        // The two share paths format differently. The context entry puts "title url" inside
        // listening_to, while the menu formats only the title and appends the url after a space.
        assertEquals(activity.getString(R.string.listening_to, "Episode 1 " + episode(1)), sharedText());
        play(3);
        chooseMenu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Episode 2") + " " + episode(2), sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheSpinnerTurns() {
        open(-1);
        int expands = count(".action.EXPAND");
        MenuItem refresh = optionsItem(R.id.refresh);
        // The feed revises its notes, so only a save of the refreshed playlist holds them.
        Host.revisedNotes = true;
        try {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
            // The refresh item's action view stays expanded while the reload runs and collapses
            // when it ends. Exactly one more EXPAND must be sent, and the four rows must remain.
            assertTrue(refresh.isActionViewExpanded());
            host.waitFor(() -> !refresh.isActionViewExpanded());
            assertEquals(expands + 1, count(".action.EXPAND"));
            assertEquals(4, rows().size());
            host.waitFor(() -> savedPlaylist().contains("Episode 2 revised notes"));
        } finally {
            Host.revisedNotes = false;
        }
    }

    @Test
    public void downloadsPlaysCancelsResetsAndDeletesThroughTheCacheEntries() {
        open(-1);
        // The cache entries offered for a row follow its state: download-and-play, then delete
        // once cached, then download again after deletion.
        host.waitFor(() -> offered(2, R.string.audio_context_menu_download_play));
        chooseContext(2, R.string.audio_context_menu_download_play);
        host.waitFor(() -> "Playing".equals(rowState(2)));
        host.waitFor(() -> offered(2, R.string.audio_context_menu_delete));

        chooseContext(2, R.string.audio_context_menu_reset_position);
        assertEquals("0:00", text(R.id.time_current));

        chooseContext(2, R.string.audio_context_menu_delete);
        host.waitFor(() -> offered(2, R.string.audio_context_menu_download));

        // Slow episodes keep the download in flight long enough for cancel-download to be offered
        // and chosen. The flag is reset in finally.
        Host.slowEpisodes = true;
        try {
            chooseContext(3, R.string.audio_context_menu_download);
            host.waitFor(() -> offered(3, R.string.audio_context_menu_cancel_download));
            chooseContext(3, R.string.audio_context_menu_cancel_download);
            host.waitFor(() -> offered(3, R.string.audio_context_menu_download));
        } finally {
            Host.slowEpisodes = false;
        }
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnOpen() {
        open(3);
        host.waitFor(() -> "Playing".equals(rowState(3)));
        chooseMenu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
