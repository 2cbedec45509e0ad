/*
 * An IntentService that loads a playlist from a file, expands the current playlist with track
 * details read from string-array resources, and saves a playlist back to a file, handling one
 * queued intent at a time on its worker thread. onHandleIntent dispatches on the intent action to
 * loadPlaylist, expandPlaylist or savePlaylist. Each step reports progress through setStatus,
 * which keeps the status in a field and commits it to shared preferences so the static readStatus,
 * isLoading, isExpanding and isSaving can query it from elsewhere. Results and failures go out as
 * local broadcasts, and a successful load or expand replaces the static currentPlaylist. Cancel
 * intents are caught in onStartCommand, which sets a flag and marks the active reader and expander
 * as cancelled.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588681808_bd0949c480_PlaylistManager extends IntentService {

	/**
	 * Process-wide playlist that a successful load or expand replaces and that the save action
	 * writes out; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Last value passed to setStatus; the error and not-loaded broadcasts send its name, and
	 * onDestroy leaves file I/O alone while it is SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
	 * which assigns these, runs on the worker thread.
	 */
	private volatile Playlist.FileIo playlistIo;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Created in expandPlaylist and kept in a field so a cancel from the main thread can reach it
	 * while it works.
	 */
	private volatile Playlist.Expander expander;
    private static final String ACTION_LOAD = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.action.CANCEL";
    
	public Audioplayer_1588681808_bd0949c480_PlaylistManager() {
		super(Audioplayer_1588681808_bd0949c480_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent to load a playlist.
	 * 
	 * @param context
	 * @param filename The filename of the playlist to be loaded
	 * @return The start intent. Pass to context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is set to 0, which makes loadPlaylist skip the age check, so a file of any
		// age is read.
		final Intent startIntent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audioplayer_1588681808_bd0949c480_PlaylistManager.class);
		
		startIntent.putExtra(EXTRA_FILENAME, filename);
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return startIntent;
	}

    /**
     * These extra keys are shared by the request intents and the outgoing broadcasts, which also
     * carry the filename and playlist id.
     */
    private static final String EXTRA_FILENAME = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Loads the contents of a playlist from file.
	 * 
	 * @param filename The filename of the playlist to load
	 * @return A Playlist object, or null in case of failure
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Stays null unless the file is read, so every early exit or caught exception yields null
    	// with the reason left in the status.
    	Playlist playlist = null;
    	
    	// Kept in the field, not a local, so onStartCommand and onDestroy can mark this read as
    	// cancelled while it runs.
    	this.playlistIo = new Playlist.FileIo();
    	
		try {
	    	// The time is taken before opening, so time spent in open does not add to the age.
	    	long currentTimeMillis = System.currentTimeMillis();

	    	this.playlistIo.open(this, filename);

	    	// A cancelled open returns null without a new status; onHandleIntent then sees the
	    	// cancelled reader and reports CANCELLED_LOADING.
	    	if (this.playlistIo.isCancelled() || this.playlistIo.isInvalid()) {
	    		if (this.playlistIo.isInvalid()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		return null;
	    	}

	    	long ageMillisecs = 
	    			currentTimeMillis - this.playlistIo.timestamp;

	    	// A max age of 0 or less disables the check; otherwise a file older than the limit, or
	    	// with a timestamp in the future, is STALE and not read. Example: a limit of
	    	// 86,400,000 ms and an age of 90,000,000 ms gives STALE.
	    	if (maxAgeMillisecs > 0L) {
		    	if (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
		    		setStatus(PlaylistStatus.STALE);

		    		return playlist;
		    	}
	    	}
	    	
	    	playlist = this.playlistIo.read(this);

			setStatus(PlaylistStatus.FRESH);

	    	// AudioService is notified before onHandleIntent stores the playlist as current and
	    	// broadcasts it.
	    	AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
    }

    /**
     * True while a load or an expand is in progress, as far as the stored status shows.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the status setStatus last committed, so it reflects whichever request ran last;
     * UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
    			PREFS_NAME, 
    			MODE_PRIVATE);
    	
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(KEY_STATUS)) {
    			// Enum.valueOf throws IllegalArgumentException if the stored string is not the
    			// name of a PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }

    /**
     * The action and broadcast names start with this prefix; the extra keys use a shorter package
     * path and do not.
     */
    public static String getPrefix() {
    	return "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.";
    }

    private static final String ACTION_EXPAND = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Expands the current playlist with individual track details. 
	 * 
	 * @param saveAfterExpanding If the playlist is also to be saved after
	 * expanding
	 * @param filesResId The array resource id of the array with the track files
	 * @param titleResId The array resource id of the array with the track
	 * titles
	 * @param descriptionResId The array resource id of the array with the
	 * track descriptions
	 * @param trackTypeResId The array resource id of the array with all
	 * track types
	 * @param filename The filename to save the expanded playlist to
	 */
    private void expandPlaylist(
			boolean saveAfterExpanding,
			int filesResId,
			int titleResId,
			int descriptionResId,
			int trackTypeResId,
			String filename) {
    	// Remains null if resources are unavailable, which ends in ERROR_EXPANDING below.
    	Playlist playlist = null;
    	setStatus(PlaylistStatus.EXPANDING);

    	// The current playlist supplies id, name and metadata; only the tracks come from the
    	// resource arrays.
    	Playlist templatePlaylist = getCurrentPlaylist();
	    
    	// With no current playlist, from a load or setCurrentPlaylist, there is nothing to expand,
    	// and the error broadcast carries neither filename nor id.
    	if (templatePlaylist == null) {
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, null);

        	return;
    	} 
    	
			String playlistId = templatePlaylist.id;

			// Checks the flag set by onStartCommand before any expander exists, so an earlier
			// cancel stops the work here.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, templatePlaylist.id);
				return;
			} else {
				Resources resources = this.getResources();

				if (resources != null) {
					// Stored in the field before the slow work so onStartCommand or onDestroy can
					// cancel it.
					this.expander = new Playlist.Expander(templatePlaylist.id, templatePlaylist.name);
					// getStringArray throws Resources.NotFoundException for an id with no array,
					// including the default 0 that onHandleIntent uses for a missing extra.
					String[] files = resources
    						.getStringArray(filesResId);
					String[] titles = resources
								.getStringArray(titleResId);
					String[] descriptions = resources
						.getStringArray(descriptionResId);
			
	   				String[] trackTypes = resources
   								.getStringArray(trackTypeResId);

    				expander.description = templatePlaylist.description;
    				expander.artwork = templatePlaylist.artwork;
    				expander.category = templatePlaylist.category;
    				expander.author = templatePlaylist.author;
    				
					playlist = this.expander
						.addTracks(files, titles, descriptions, trackTypes)
    		    		.build();
			}
    	}
    	
    	// A cancel that reached the expander while tracks were added or built wins over any
    	// result, so a built playlist is discarded.
    	if (this.expander != null && this.expander.isCancelled()) {
    		// cancelled
    		
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		
    		broadcastError(null, playlistId);
    		
    		return;
    	}

    	if (playlist != null) {
    		setStatus(PlaylistStatus.EXPANDED);

    		// AudioService is passed the template playlist, and is notified before the expanded
    		// playlist becomes current.
    		AudioService.onPlaylistExpanded(templatePlaylist);
    		
			Intent intent = new Intent();
    		
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		// Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist see
    		// the expanded playlist.
    		currentPlaylist = playlist;
    		
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		
    		this.broadcastManager.sendBroadcast(intent);
    		
    		// Saving runs in this same worker call, after the expanded broadcast, and sends its
    		// own saved or error broadcast.
    		if (saveAfterExpanding) {
	    		savePlaylist(playlist, filename);
    		}
    	} else {
    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    		
    		broadcastError(null, playlistId);    		
    	}
    }

    private static final String ACTION_SAVE = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.action.SAVE";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	static void setCurrentPlaylist(Playlist _currentPlaylist) {
		currentPlaylist = _currentPlaylist;
	}

	/**
	 * Saves the playlist to file.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param filename The filename to use for the file.
	 */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename fails at once; the error broadcast includes
    	// the filename when there is one.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);

    		broadcastError(filename, null);

    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
		// Replaces any reader left from a load, so a cancel now targets this writer.
		this.playlistIo = new Playlist.FileIo(playlist);
			
		try {
			this.playlistIo.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
    }

    /**
     * Each change is committed synchronously to shared preferences, so readStatus sees it once
     * this returns.
     */
    private void setStatus(PlaylistStatus _status) {
    	this.status = _status;
    	
    	storeStatus(KEY_STATUS, this.status);
    }
    
    private static final String PREFS_NAME = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681808_bd0949c480.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.STATUS";
    
   
    /**
     * One action serves every error; receivers tell which step failed from the status name, with
     * filename and playlist id added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same preferences file and key that readStatus reads.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPreferences = this.getSharedPreferences(
    			PREFS_NAME, 
    			MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		
    		if (editor != null) {
        		editor.putString(key, status.name());
        		
        		editor.commit();
    		}
    	}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here because the broadcast helpers use it from onHandleIntent, which only runs after
		// onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, an active read or write is marked cancelled, and a running
		// or pending expander is cancelled, so work on the worker thread can stop.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistIo != null) {
				if (this.playlistIo.isReading() || this.playlistIo.isWriting()) {
					this.playlistIo.state = 
							Playlist.FileIo.State.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions. When an action has
	 * been completed the relevant broadcast is sent.
	 * 
	 * Note: This method isn't called on the main thread. Keep it free from
	 * stuff like Toasts and temporarily freezing the UI.
	 * 
	 * @param intent The intent whose action selects the work to be done
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoading reports true as soon
			// as the request is handled.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
			// absent; createLoadIntent always sets 0, which turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);

				return;
			}

			Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading, so a cancel during the read wins even when a playlist came
			// back; a cancelled expander left in the field from an earlier expand also counts.
			if (this.cancelled || 
					(this.playlistIo != null && this.playlistIo.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);

				return;
			}
			
			// On success the playlist becomes current before the broadcast; on failure the
			// not-loaded broadcast carries the status loadPlaylist set, such as STALE or
			// NOT_FOUND.
			if (playlist != null) {
	    		Intent bcastIntent = new Intent();
	    		
	    		bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		currentPlaylist = playlist;
	    		
	    		bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		
	    		this.broadcastManager.sendBroadcast(bcastIntent);
			} else {
				Intent bcastIntent = new Intent();
				
	    		bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		
	    		bcastIntent.putExtra(
	    				EXTRA_STATUS, 
	    				this.status.name());
	    		bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		
	    		this.broadcastManager.sendBroadcast(bcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// No status is set here; expandPlaylist sets EXPANDING first.
			final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);

			// Saving is requested only when the extra is true and the filename is not empty; a
			// null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = 
					!"".equals(filename) &&
					intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
			// Each missing resource id defaults to 0.
			final int filesResId = 
					intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
			final int titlesResId = 
					intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
					intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
					intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
			
			this.expandPlaylist(
					saveAfterExpanding, 
					filesResId, 
					titlesResId, 
					descriptionsResId, 
					trackTypesResId,
					filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever playlist is current at this moment, from a load, an expand or
			// setCurrentPlaylist.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread because onHandleIntent runs queued intents one by
			// one, so a queued cancel would run only after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				// cancel the load
				if (this.playlistIo != null) {
					playlistIo.state = 
							Playlist.FileIo.State.CANCELLED;
				}
				
				// cancel the expander
				if (this.expander != null) {
					expander.cancel();
				}

				// Asks the system to stop the service, which leads to onDestroy and its own
				// cancelling.
				stopSelf();
			}
		}
    	
    	// The intent is still handed to the superclass, so a cancel is queued too and
    	// onHandleIntent has nothing to do for it.
    	return super.onStartCommand(intent, flags, startId);
	}

}
