package com.cyvodor.olamide;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading and saving of playlists. Because loading and saving typically
 * takes some time, this intent service runs in a separate thread and is managed
 * independently of the AudioService. Communication with the AudioService is done
 * by callback.
 */
public class Audio375795_PlaylistManager extends IntentService {

	/**
	 * Reference to the playlist loader currently operating.
	 */
	private volatile Playlist.Loader playlistLoader;

	/**
	 * Manages broadcast of messages.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by the stop intent to alert the thread that we no longer want
	 * to continue loading the playlist.
	 */
	private volatile boolean cancelled;

	/**
	 * Intent action to load a playlist from disk.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Intent action to save a playlist to a disk.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Intent action to expand a playlist to include additional files.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Intent action to cancel loading, saving or expanding a playlist.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Name used in creating the shared preference that saves status
	 * for the PlaylistManager.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.cyvodor.olamide.Audio375795.PlaylistManager";

	/**
	 * Shared preference key holding the current status of the playlist manager.
	 */
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Constant used when generating messages broadcast to the activity.
	 */
	private static final String BROADCAST_TYPE = "broadcast.";

	/**
	 * Action used in broadcast intent to signal the load playlist operation completed successfully.
	 */
	public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + BROADCAST_TYPE + "PLAYLIST_LOADED";

	/**
	 * Action used in broadcast intent to signal the load playlist operation did not produce a playlist.
	 */
	public static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + BROADCAST_TYPE + "PLAYLIST_NOT_LOADED";

	/**
	 * Action used in broadcast intent to signal the save playlist operation completed successfully.
	 */
	public static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + BROADCAST_TYPE + "PLAYLIST_SAVED";

	/**
	 * Action used in broadcast intent to signal the expand playlist operation completed successfully.
	 */
	public static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + BROADCAST_TYPE + "PLAYLIST_EXPANDED";

	/**
	 * Action used in broadcast intent to signal that an operation was cancelled or encountered an error.
	 */
	public static final String ERROR_BROADCAST = getActionPrefix() + BROADCAST_TYPE + "ERROR";

	/**
	 * Intent extra containing the filename of the playlist to be loaded or saved.
	 */
	private static final String FILENAME_ARG = "com.cyvodor.olamide.PlaylistManager.extra.FILENAME";

	/**
	 * Intent extra containing the maximum age in milliseconds with which the playlist should be loaded.
	 * When positive, a playlist older than this value will not be loaded.
	 */
	private static final String MAX_AGE_ARG = "com.cyvodor.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra containing the resource id of the file names
	 * to load into the playlist.
	 */
	private static final String FILES_RES_ID_ARG = "com.cyvodor.olamide.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent extra containing the resource id of the audio file
	 * titles.
	 */
	private static final String TITLES_RES_ID_ARG = "com.cyvodor.olamide.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra containing the resource id of the audio file
	 * descriptions.
	 */
	private static final String DESCRIPTIONS_RES_ID_ARG = "com.cyvodor.olamide.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra containing the resource id of the audio file
	 * types.
	 */
	private static final String TRACK_TYPES_RES_ID_ARG = "com.cyvodor.olamide.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra containing the playlist id.
	 */
	private static final String PLAYLIST_ID_ARG = "com.cyvodor.olamide.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent extra containing the playlist status.
	 */
	private static final String PLAYLIST_STATUS_ARG = "com.cyvodor.olamide.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra containing flag indicating to save the playlist to disk after expanding
	 * it.
	 */
	private static final String SAVE_AFTER_EXPANDING_ARG = "com.cyvodor.olamide.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builder used to expand the current playlist.
	 */
	private volatile Playlist.Builder playlistExpander;

	/**
	 * Current status of playlist manager operations, used to key the state machine in which the service interacts
	 * with the activities.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Audio375795_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio375795_PlaylistManager");
	}


	/**
	 * Saves the given playlist to a file with the given name and broadcasts the outcome. Does
	 * not save the Playlist if passed a null playlist.
	 * @param playlist The currently loaded list of audio files.
	 * @param filename The file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename, or no playlist, fails before any file is opened.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		// The SAVING status makes onDestroy leave this loader alone, so a save in progress is not
		// flagged cancelled.
		setStatus(PlaylistState.SAVING);

		playlistLoader = new Playlist.Loader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.state = Playlist.Loader.State.SAVING;
			DataOutputStream playlistSaver = null;
			try {
				// With MODE_PRIVATE, an existing file of this name is replaced, not appended to.
				playlistSaver = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,Context.MODE_PRIVATE)));
				playlistLoader.write(playlistSaver);
				playlistLoader.state = Playlist.Loader.State.DONE;
			} catch (IOException writeError) {
				// The state is marked FAILED before rethrowing, so the outer catch reports
				// ERROR_SAVING.
				playlistLoader.state = Playlist.Loader.State.FAILED;
				throw writeError;
			} finally {
				// An IOException from flush or close also reaches the outer catch. A write that
				// finished can still end in ERROR_SAVING. The stream is closed even when flush fails.
				if (playlistSaver != null) {
					try {
						playlistSaver.flush();
					} finally {
						playlistSaver.close();
					}
				}
			}

			setStatus(PlaylistState.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(FILENAME_ARG, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Returning here skips the error reporting below, which is reached only through an
			// IOException.
			return;
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Sets the current state of the service, saving it to shared preferences as well.
	 * @param newStatus The playlist manager status.
	 */
	private void setStatus(final PlaylistState newStatus) {
		status = newStatus;
		SharedPreferences savedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,Context.MODE_PRIVATE);
		if (savedPreferences != null) {
			SharedPreferences.Editor savedEditor = savedPreferences.edit();
			if (savedEditor != null) {
				savedEditor.putString(STATUS_PREFERENCE, newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once this returns.
				savedEditor.commit();
			}
		}
	}

	/**
	 * Loads the playlist stored in the given file.
	 * @return The loaded playlist, or null if it was not loaded, was cancelled or is too old.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

		// Cache current time in milliseconds
		long now = System.currentTimeMillis();

		// Each load installs a new loader, so cancel and onDestroy act on the current one.
		playlistLoader = new Playlist.Loader();
		if (playlistLoader == null) {
			return null;
		}

		Playlist newPlaylist = null;
		try {
			playlistLoader.load(this, playlistFilename);
			if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.Loader.State.FAILED) {
				// Loading was cancelled or failed; the status is left unchanged.
				return null;
			} else {

				// For example, with now = 10000 and a timestamp of 4000 the age is 6000, which is
				// STALE when maxAgeMillis is 5000. A negative age, meaning a timestamp in the
				// future, is also STALE. A maxAgeMillis of zero or less skips the check.
				long playlistAge = now - playlistLoader.timestamp;

				// Check if a maximum age has been set.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistState.STALE);
					return null;
				} else {
					newPlaylist = new Playlist(playlistLoader, this);
					setStatus(PlaylistState.FRESH);
					// Give the audio service the new playlist.
					AudioService.playlistLoaded(newPlaylist);
				}
			}
		} catch (FileNotFoundException fnf) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first or
			// Java rejects the later catch as unreachable.
			setStatus(PlaylistState.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Called upon each start of service. Checks whether the intent cancels the
	 * current operation.
	 * @param intent Intent passed to the service upon startup.
	 * @param flags May be any int of 0 or more of START_FLAG_REDELIVERY and 
	 * START_FLAG_RETRY.
	 * @param startId Unique integer for the request to start.
	 * @return Status of the requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// This runs on the main thread while onHandleIntent works on the worker thread, so a
		// cancel takes effect during a running load or expand instead of waiting in the queue
		// behind it. That is why the flags it touches are volatile.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this stays true for the rest of this service instance, and every later
				// load or expand on it is reported as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.Loader.State.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The super call still queues the intent, so a cancel also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Grabs a reference to the broadcast manager component, used to send messages
	 * back to the Activity UI.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This is fetched here so it is ready before the first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Ensures that playlist parser is cancelled when service is stopped.
	 */
	@Override
	public void onDestroy() {

		// Stop loading or saving any file when we exit the activity
		// Don't allow save to be cancelled so we don't corrupt the file,
		// but flag load as cancelled.
		if (status != PlaylistState.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == Playlist.Loader.State.LOADING
					|| playlistLoader.state == Playlist.Loader.State.SAVING)) {
				playlistLoader.state = Playlist.Loader.State.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.state == Playlist.Builder.State.STARTED
				|| playlistExpander.state == Playlist.Builder.State.BUILDING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Every action and broadcast name starts with this prefix, and receivers must match the full
	 * strings.
	 */
	public static String getActionPrefix() {
		return "com.cyvodor.olamide.Audio375795.PlaylistManager.";
	}

	/**
	 * Handles loading, expanding and saving of playlists. All operations are carried
	 * out on the same thread to prevent accidental concurrent writing. 
	 * @param intent Intent from activity requesting a load, expand or save operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time, in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so status readers see the manager
				// busy from the start.
				setStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra(FILENAME_ARG);
				// The default is one day. buildLoadIntent
				// always sends 0, which disables the age limit.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_ARG, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				// Load the playlist if it exists
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Check whether loading or expanding was cancelled
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || ( playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistState.CANCELLED_LOADING);
					// Let the activity know that loading was cancelled
					broadcastError(filename,null);
				} else if (playlist == null) {
					// Playlist could not be loaded
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is NOT_FOUND, STALE, ERROR_LOADING, or still
					// LOADING when the loader failed without throwing.
					notLoadedIntent.putExtra(PLAYLIST_STATUS_ARG, status.name());
					notLoadedIntent.putExtra(FILENAME_ARG, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);

				} else if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(FILENAME_ARG, filename);
					loadedIntent.putExtra(PLAYLIST_ID_ARG, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);
				String filename = intent.getStringExtra(FILENAME_ARG);
				// This saves the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				// Expand the current playlist

				if (currentPlaylist != null) {
					// The id is captured before expansion replaces currentPlaylist, and it is used
					// in the cancel and error broadcasts.
					String currentPlaylistId = currentPlaylist.id;
					Resources appResources = null;

					// All four ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(FILES_RES_ID_ARG, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_ARG,0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_ARG,0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_ARG,0);
					String filename = intent.getStringExtra(FILENAME_ARG);
					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_ARG, false));

					// No expanded playlist yet
					Playlist newPlaylist = null;

					if (cancelled) {
						// Expansion was cancelled before it started; this is its only report.
						newPlaylist = null;
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						appResources = this.getResources();
						if (appResources != null) {
							playlistExpander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = appResources.getStringArray(filesResId);
								String[] titles = appResources.getStringArray(titlesResId);
								String[] descriptions = appResources.getStringArray(descriptionsResId);
								String[] trackTypes = appResources.getStringArray(trackTypesResId);
								// Title, current track, position and play mode are copied so
								// playback continues where it was after the tracks are added.
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.currentTrack = currentPlaylist.currentTrack;
								playlistExpander.trackPosition = currentPlaylist.trackPosition;
								playlistExpander.playMode = currentPlaylist.playMode;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expansion is reported as cancelled even if build returned a
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistState.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is replaced
						// by it a few lines below.
						AudioService.playlistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_ARG, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}

					} else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null,currentPlaylistId);
					}
				} else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null,null);							
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * The status is always attached, so callers set it first. Filename and id are omitted when
	 * null, so receivers must handle either being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ERROR_BROADCAST);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(PLAYLIST_STATUS_ARG, status.name());
		if (filename != null) {
			notLoadedIntent.putExtra(FILENAME_ARG, filename);
		}
		if (playlistId != null) {
			notLoadedIntent.putExtra(PLAYLIST_ID_ARG, playlistId);
		}
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	/**
	 * Returns the current status of the PlaylistManager.
	 * @param contextWrapper Context whose shared preferences hold the latest status.
	 * @return Latest status of the PlaylistManager.
	 */
	static PlaylistState readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistState latestStatus = PlaylistState.UNKNOWN;
		SharedPreferences savedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,Context.MODE_PRIVATE);
		if (savedPreferences != null && savedPreferences.contains(STATUS_PREFERENCE)) {
			String savedStatus = savedPreferences.getString(STATUS_PREFERENCE, PlaylistState.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			// Renaming a PlaylistState constant therefore breaks reading a value saved under the
			// old name.
			latestStatus = PlaylistState.valueOf(savedStatus);
		}
		return latestStatus;
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistState playlistStatus = readStatus(contextWrapper);

		return (playlistStatus == PlaylistState.SAVING || playlistStatus == PlaylistState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistState playlistStatus = readStatus(contextWrapper);

		return (playlistStatus == PlaylistState.LOADING || playlistStatus == PlaylistState.EXPANDING);
	}

	/**
	 * Static, so it is shared by all instances and by callers of setCurrentPlaylist, and it
	 * outlives a destroyed service within the same process.
	 */
	static private Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 accepts a playlist of any age.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent pmIntent = new Intent(ACTION_LOAD,null,context,Audio375795_PlaylistManager.class);
		pmIntent.putExtra(FILENAME_ARG,playlistFilename);
		pmIntent.putExtra(MAX_AGE_ARG,0L);
		return pmIntent;
	}

}
