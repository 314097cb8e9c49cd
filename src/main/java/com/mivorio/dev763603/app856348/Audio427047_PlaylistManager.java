/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus both in
 * a field and in private SharedPreferences under the key STATUS, so other components can poll it
 * through getStatus, isLoading, isExpanding and isSaving. The playlist last loaded or expanded
 * lives in a static field that expand and save take as input. Cancel requests are caught in
 * onStartCommand on the main thread and set flags that the worker checks.
 */
package com.mivorio.dev763603.app856348;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427047_PlaylistManager extends IntentService {
	/**
	 * These hold the current request's loader and builder, so the main thread can cancel them from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Only a cancel request sets this, and nothing clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private	volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * It is static so it outlives each service instance, and it is replaced after a successful
	 * load or expand or through setLoadedPlaylist.
	 */
	private static volatile Playlist loadedPlaylist;

	public Audio427047_PlaylistManager() {
		super("Audio427047_PlaylistManager");
	}

	private static final String PREFIX = "com.mivorio.dev763603.app856348.Audio427047.PlaylistManager";

	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = "com.mivorio.dev763603.app856348.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev763603.app856348.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev763603.app856348.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev763603.app856348.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev763603.app856348.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev763603.app856348.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev763603.app856348.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev763603.app856348.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev763603.app856348.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours

	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427047_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A value of 0 turns off the age check in loadPlaylist, unlike the 24-hour default used
		// when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh enough. Otherwise it returns null after
	 * setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the status at LOADING if the loader was
	 * cancelled. FileNotFoundException must be caught before IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is taken before the file is read, so reading time does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				// If the loader was cancelled or has failed after open, nothing is loaded and null is
				// returned; a failure is reported as ERROR_LOADING.
				if (playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// The age is checked only with a positive limit, and a timestamp in the future
					// counts as stale. With the default 86,400,000 ms limit, a playlist written 25
					// hours ago has an age of 90,000,000 and is rejected.
					final long age = now - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					// This is reached only once the age check passes, and AudioService is told
					// before the caller broadcasts.
					final Playlist playlist = playlistLoader.load(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the status that setStatus stored, from any context, and returns UNKNOWN when nothing
	 * is stored. setStatus stores a constant's name(), which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = c.getSharedPreferences(PREFIX,Context.MODE_PRIVATE);
		if (
				(preferences != null) &&
				(preferences.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string in this class starts with this value.
	 */
	public static String getActionPrefix() {
		return PREFIX + '.';
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name; on success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED with the name and returns early. Missing input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, playlistFilename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					this.broadcastManager.sendBroadcast(intent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilename, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy, and the stored preference feeds getStatus in
	 * other components. commit writes synchronously, so the stored value is current when this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(PREFIX,Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the kind of failure from the current status name, and the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		final boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
	 * expand runs.
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		final boolean result = (
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		final boolean result = (
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress can finish.
		// Otherwise any loader still loading or saving is marked CANCELLED, and a running or
		// finished builder is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isFinished())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status moves to LOADING before any check, so pollers see the request as soon
				// as it starts.
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillisecs);
				// A cancel overrides the load result: even a loaded playlist is dropped,
				// loadedPlaylist keeps its old value, and only CANCELLED_LOADING is broadcast.
				if ((this.cancelled) ||
						(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// It is stored before the broadcast, so receivers calling
						// getLoadedPlaylist see the new playlist.
						Audio427047_PlaylistManager.loadedPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);	
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
						this.broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers
					// why nothing loaded.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);	
					this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
	
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist left by an earlier load or expand, and fails
				// with ERROR_EXPANDING when there is none.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off the follow-up save. A null name passes this test,
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder keeps the loaded playlist's id and type and starts from
							// its four lists before withEntries receives the resource arrays.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								this.playlistExpander.files = playlist.files;
								this.playlistExpander.titles = playlist.titles;
								this.playlistExpander.descriptions = playlist.descriptions;
								this.playlistExpander.trackTypes = playlist.trackTypes;
								expandedPlaylist =
									this.playlistExpander
										.withEntries(
												files,
												titles,
												descriptions,
												trackTypes)
												.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				}

				// A cancel during the build discards the result with CANCELLED_EXPANDING and keeps
				// the previous loadedPlaylist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

				// AudioService hears of the expanded playlist before the broadcast and before any
				// save.
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio427047_PlaylistManager.loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(expandedIntent);
				}

				if (saveAfterExpanding) {
					this.savePlaylist(expandedPlaylist, playlistFilename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is held now; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, playlistFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}
	}

	/**
	 * Cancel is handled here on the main thread, because onHandleIntent would see it only after
	 * the running request finishes. The intent still goes to the superclass, so it also reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
