/*
 * Runs playlist loading, expansion and saving as queued background work, handled one intent at a
 * time on the service's worker thread. onHandleIntent picks a branch by action. Loading goes
 * through loadPlaylist. Expansion merges resource string arrays into the current playlist with a
 * PlaylistBuilder. Saving goes through savePlaylist. Each step records its state with
 * updateStatus, which also writes it to a private preferences file, so the static helpers can read
 * it through readStatus without a service instance. Results leave as local broadcasts, and the
 * loaded or expanded playlist is kept in a static field. Cancel intents are acted on in
 * onStartCommand, on the main thread, by flagging the loader and builder that the worker thread is
 * using.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 *
 * PlaylistManager works asynchronously, in the background, and reports its
 * results through local broadcasts. Its current status is also kept in the
 * shared preferences, so it can be queried through the static methods.
 */
public class Audio427052_PlaylistManager extends IntentService {

	/**
	 * Every action, extra and broadcast name starts with this. Extras use ".PlaylistManager"
	 * without the Audio427052 segment, so receivers must match the names exactly as built here.
	 */
	private static String packPrefix = "com.mivorio.dev763603.app856348";
    
	private static String PREFIX = packPrefix + ".Audio427052.PlaylistManager.";

	// Shared preferences holding the manager's status
	private static final String PREFS_NAME = packPrefix + ".Audio427052.PlaylistManager";
	
	// Actions
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/**
	 * Cancel requests are acted on in onStartCommand, so they take effect while another intent is
	 * still being handled.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Parameters
	private static final String EXTRA_FILENAME = packPrefix + ".PlaylistManager.extra.FILENAME";
	/**
	 * Only honoured when the filename is not empty. A null filename still passes this test, and
	 * savePlaylist then records ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = packPrefix + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * If this extra is absent, the load branch defaults it to 24 hours. A value of 0 turns the age
	 * check off, because loadPlaylist only checks when the value is above 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = packPrefix + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of string arrays that are passed to getStringArray. They read as 0 when the
	 * extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = packPrefix + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = packPrefix + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = packPrefix + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = packPrefix + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	// Load/Expand/Save Broadcasts
    public static final String EXTRA_STATUS = packPrefix + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = packPrefix + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

	// Statuses
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;

	// Sends the local broadcasts reporting the manager's results
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this instance, which stops itself once its queue is empty.
	 * Later EXPAND and SAVE intents, and getCurrentPlaylist, read it from here.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Replaced for each operation and read from the main thread by onStartCommand and onDestroy so
	 * the running operation can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio427052_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio427052_PlaylistManager");
	}
	
	/**
	 * Creates the intent that starts this service to load the given playlist file.
	 *
	 * @see IntentService
	 * 
	 * @param filename Filename of the playlist to be loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427052_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Stores 0, which means no age limit, so a load started by this intent accepts a cached
		// copy of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*****
	 * Load Playlist
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		// Stored in the field before loading so that a cancel arriving meanwhile flags this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// Taken before the load, so the cache age is measured from when the request was
			// handled, not from when a slow load finishes.
			long now = System.currentTimeMillis();
			// This first call reads the file and sets the loader's state and timestamp; the later
			// load(this) builds the Playlist.
			loader.load(this, filename);
			
			// If loading was cancelled or failed, there is nothing to return
			if (loader.hasFailed()) {
				// A cancelled load returns null without a status change; onHandleIntent then
				// records CANCELLED_LOADING.
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			
			// Example: a timestamp 30 minutes old gives 1,800,000 ms, under the 86,400,000 ms
			// default, so it is used. A negative age, meaning a timestamp after now, is treated as
			// stale.
			long cacheAgeMillis = now - loader.timestamp;
			if (maxAgeMillis > 0 && (cacheAgeMillis < 0 || cacheAgeMillis > maxAgeMillis)) {
				// If the loaded cache age is greater than the given max age, the cache
				// is too old and cannot be used.
				updateStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.load(this);

			updateStatus(PlaylistStatus.FRESH);

			// The status is FRESH before AudioService is told about the playlist.
			AudioService.onPlaylistLoaded(playlist);
		}

		catch (FileNotFoundException e) {
			// This catch must stay ahead of IOException, which FileNotFoundException extends, or
			// the not-found case would report ERROR_LOADING.
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	public static String getKeyPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*****
	 * Save File
	 */
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a null playlist or a null or empty filename. broadcastError leaves out a null
		// filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);

		// Kept in the loader field so onDestroy can see that a save is running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);

			// SAVED is stored before the broadcast, so a receiver that calls readStatus sees the
			// finished state.
			updateStatus(PlaylistStatus.SAVED);
			
			// Prepare a local broadcast to let the activity know that saving was completed
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
	
			// Send the local broadcast
			broadcastManager.sendBroadcast(intent);
			
		}

		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy. The preferences copy feeds the static
		// helpers.
		status = newStatus;
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the stored status, not an instance field, so they answer without a
		// running service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which depends on it for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop a running load, unless a saving operation is in progress
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// A builder that is running or already finished is cancelled so a pending expansion result
		// is dropped.
		if (expander != null && (expander.isRunning() || expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) { // Loading ***
			// Stored before validation so isLoadingOrExpanding reports true as soon as handling
			// starts.
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no max age was specified, cache is considered to be valid for 24 hours
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = null;
			playlist = loadPlaylist(filename, maxAgeMillis); // Load it
			// Any cancel flag overrides the status loadPlaylist stored and turns the result into
			// an error broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent announce = new Intent();
					announce.setAction(BROADCAST_PLAYLIST_LOADED);
					announce.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a successful load.
					currentPlaylist = playlist;
					announce.putExtra(EXTRA_FILENAME, filename);
					announce.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(announce);
				}
			}

			else {
				Intent announce = new Intent();
				announce.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				announce.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist, so
				// receivers can tell why nothing was loaded.
				announce.putExtra(EXTRA_STATUS, status.name());
				announce.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(announce);
			}
		}
		/*****
		 * Expand or Save Playlist
		 */
		else if (ACTION_EXPAND.equals(action)) { // Expanding ***
			updateStatus(PlaylistStatus.EXPANDING);

			// Expands whatever playlist is current. If none is loaded, the else branch reports
			// ERROR_EXPANDING with no id.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				Playlist expanded = null;
				final String playlistId = playlist.id;
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: filename "a.json" with the flag true gives true; filename "" gives
				// false whatever the flag says.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					// Cancelled before expanding started, so nothing gets expanded
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the current playlist's id, type and metadata.
						// withEntries receives four string arrays read from the resource ids.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
						if (expander != null) {
							String[] items = resources.getStringArray(fileResId);
							String[] names = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] tags = resources.getStringArray(typesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.artworkUrl = playlist.artworkUrl;
							expander.link = playlist.link;
							expanded = expander.withEntries(items, names, descriptions, tags).build(); // Merge the lists
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					// Expanding was cancelled, don't continue
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {

					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast, and the shared
					// field is replaced with it.
					AudioService.onPlaylistExpanded(expanded);

					// Send the announcement intent to let activity know that a new playlist is expanded
					if (expanded != null) {
						Intent announce = new Intent();
						announce.setAction(BROADCAST_PLAYLIST_EXPANDED);
						announce.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						announce.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(announce);
					}

					if (saveAfterExpanding) {
						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
				
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) { // Saving ***
			updateStatus(PlaylistStatus.SAVING);
			// Saves the shared playlist, which is whatever was last loaded, expanded or set
			// through setCurrentPlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) { // Cancelling ***
			// Cancel requests are handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // Cancelling ***
				// This runs on the main thread while onHandleIntent may still be busy on the
				// worker thread. That is why cancelling flags the live loader and builder here and
				// does not wait in the queue.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass queues the intent, including a cancel, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
