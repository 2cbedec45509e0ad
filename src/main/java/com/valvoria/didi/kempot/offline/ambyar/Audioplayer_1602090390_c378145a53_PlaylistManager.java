/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. onHandleIntent
 * dispatches by action to loadPlaylist, the expansion branch or savePlaylist. A loaded or expanded
 * result replaces the static currentPlaylist, which later expand and save requests read as their
 * input. Every status change goes through setStatus, which keeps the volatile status field and a
 * SharedPreferences copy in step, so the static readStatus and is... checks work from other
 * components. Cancel requests are caught in onStartCommand on the main thread, ahead of the queue,
 * and flag the running store or builder.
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

public class Audioplayer_1602090390_c378145a53_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1602090390_c378145a53.PlaylistManager.";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Broadcasts
    public static final String BROADCAST_PREFIX = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1602090390_c378145a53.PlaylistManager.";
    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
     * receivers registered in this process for the matching action get it.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Extras
    public static final String EXTRA_FILENAME = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.FILENAME";

    /**
     * Holds status.name() as a String; the error and not-loaded broadcasts attach it.
     */
    public static final String EXTRA_STATUS = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 turns the age check off; when the extra is absent, onHandleIntent uses
     * ONE_DAY_MILLISECS instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource ids name the string arrays that the expand branch reads; an absent extra
     * reads as 0.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only the expand branch reads this; it is false when absent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Null until onCreate runs, which happens before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * Key of the persisted status inside the preferences file that both persistStatus and
     * readStatus open.
     */
    private static final String TAG_STATUS = "STATUS";
    /**
     * onStartCommand writes this on the main thread and the worker thread reads it, so volatile
     * makes the write visible to the worker.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. sendErrorBroadcast and the not-loaded broadcast read it,
     * and onDestroy checks it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save. onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Only the expand branch sets this, and it is kept after the expansion ends. onStartCommand,
     * onDestroy and the load cancellation test all read it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Because it is static, it outlives any one service instance and is shared with every caller
     * of getCurrentPlaylist and setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist;



    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1602090390_c378145a53_PlaylistManager() {
        super("Audioplayer_1602090390_c378145a53_PlaylistManager");
    }

    // Given a filename, creates an Intent that can be passed
    // to startService() in order to request load of a playlist.

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent, so it reaches only this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602090390_c378145a53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Setting age to 0 means don't check for age of stored Playlist;
        // just load it if it exists.

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Helper method to load a Playlist with optional check for age of
    // the stored Playlist.
    // If maxAge == 0, don't check age of Playlist.

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Only the FRESH path returns a playlist. A stale, missing, failed or cancelled store
        // leaves it null.
        Playlist playlist = null;
        // A new store is made for each load, so that cancels from onStartCommand and onDestroy
        // reach this load's store.
        playlistStore = new Playlist.PlaylistStore();
        try {
            // The time is taken before open(), so the time spent opening the file is not counted
            // in the age.
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // 90000000 exceeds the limit, so the result is STALE, null is returned, and the
                // caller sends NOT_LOADED with status STALE.
                long age = now - playlistStore.timestamp;
                // With age checks enabled (maxAge > 0), a negative age
                // (device clock set back) also counts as stale.

                if ( (maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // If the store was cancelled without throwing, nothing is read and
                    // status stays LOADING; a failed store gives ERROR_LOADING.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that persistStatus writes and returns UNKNOWN when no status
     * is stored. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
                "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1602090390_c378145a53.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(TAG_STATUS)) {
            savedStatus = PlaylistStatus.valueOf(statusPrefs.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that the next SAVE or EXPAND request will use as its input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING before any store is made.
     * An IOException from save prints its stack trace and also gives ERROR_SAVING. SAVED is
     * broadcast only after save returns normally.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // SAVING is set before the store exists. onDestroy checks this status and leaves a running
        // save alone.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);
        boolean success = false;
        try {
            playlistStore.save(this, filename);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field is updated before the preferences copy, so the in-process field never lags behind
     * the stored value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(TAG_STATUS, newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * status. The enum is stored by name().
     */
    private void persistStatus(String statusTag, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1602090390_c378145a53.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(statusTag, status.name());
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * The status field is read at send time, so callers must call setStatus first. For example,
     * savePlaylist sets ERROR_SAVING and then calls this, so the STATUS extra is "ERROR_SAVING".
     * Filename and id are attached only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component.
     * They also see a value left by an earlier instance: a process that ended while EXPANDING
     * still reads as expanding until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onDestroy runs on the main thread while onHandleIntent may still be running on the worker
     * thread, which is why the shared fields are volatile.
     */
    @Override
    public void onDestroy() {
        // Cancel store or builder work still in progress;
        // a running save is left alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (playlistBuilder != null
                && (playlistBuilder.isExpanding() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load Playlist and broadcast results.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from this point on.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0, so the one-day default applies only to intents
                // built some other way.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // This call blocks the worker thread. A CANCEL that arrives meanwhile sets the
                    // cancelled flag and the store state from the main thread.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Loading was cancelled.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // This overrides whatever loadPlaylist set, even FRESH. A playlist that
                        // was read is then dropped and currentPlaylist stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Successfully loaded Playlist: broadcast result.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Could not load Playlist: broadcast result.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied into a local, so a setCurrentPlaylist call during the
                // expansion cannot change the source.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    Resources res = null;
                    // Read resource ids from intent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A null filename passes the empty-string test below, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save afterwards only if requested and the filename
                    // is not empty.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked before any building starts, and the method returns
                    // without reaching the result broadcasts further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if ((res = getResources()) != null) {
                        // Build the expanded Playlist from the
                        // string array resources.
                        playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                sourcePlaylist.name);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Fill up builder with sourcePlaylist info.
                        playlistBuilder.header = sourcePlaylist.header;
                        playlistBuilder.metadata = sourcePlaylist.metadata;
                        playlistBuilder.settings = sourcePlaylist.settings;
                        playlistBuilder.extras = sourcePlaylist.extras;
                        // Run expansion.
                        expandedPlaylist = playlistBuilder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    // Expansion was cancelled.
                    // Broadcast result.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled()) ) {
                        // A cancel during build takes precedence, so a finished expandedPlaylist
                        // is discarded and currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                        // No expanded Playlist was produced.
                        // Broadcast error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else {
                        // Expansion completed.
                        // Broadcast Playlist expanded, then save if requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so that receivers can
                        // fetch the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error, and the status moves on from EXPANDED
                        // to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even for a request that savePlaylist will reject, so the status
                // always passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // This is null if nothing has been loaded, expanded or set, which leads to
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each request arrives, so catching CANCEL
            // here reaches the request that is running instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel running work and stop the service.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any store or builder work
                // that is left.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent then takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
