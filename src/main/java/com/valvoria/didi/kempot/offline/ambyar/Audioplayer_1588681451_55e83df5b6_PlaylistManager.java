/*
 * Background service that loads, expands and saves playlists, handling one queued intent at a time
 * on its worker thread. Each step writes a status both to a field and to shared preferences, so
 * other components can query progress through the static readStatus helpers, while outcomes go out
 * as local broadcasts. The latest loaded or expanded playlist lives in a static field that EXPAND
 * and SAVE read, so a successful LOAD (or setLastPlaylist) must come first. Cancellation is taken
 * in onStartCommand on the main thread, which marks the store or builder currently in use.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588681451_55e83df5b6_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives this service instance for as long as the process lives; it is written
     * on the worker thread and read by callers of getLastPlaylist.
     */
    private static Playlist lastPlaylist;

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    /**
     * Holds the value most recently persisted under KEY_STATUS, which is also what broadcasts
     * report as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588681451_55e83df5b6_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1588681451_55e83df5b6_PlaylistManager.class.getSimpleName());
    }

    /**
     * Assigned in onCreate; every broadcast helper depends on it, and onCreate runs before any
     * intent is handled.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
     * maxAge > 0; a LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588681451_55e83df5b6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Status is
     * NOT_FOUND, ERROR_LOADING or STALE for the first three and ERROR_LOADING for a failed read; a
     * cancelled read leaves it unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A fresh store per call, kept in the field so a cancel or onDestroy can mark this
        // particular read as cancelled.
        store = new Playlist.PlaylistStore();
        try {
            // The age is measured from when the read began, not from when it finished.
            final long start = System.currentTimeMillis();

            store.read(this, fileName);
            if (!store.isCancelled() && !store.isFailed()) {
                long age = start - store.timestamp;
                // Example: maxAge 86400000 with a timestamp two days before start gives age
                // 172800000, which is more than maxAge, so STALE; a timestamp later than start
                // gives a negative age, which is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from name() in
     * putStatus, so valueOf gets back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the leading part of the ACTION_ constants, but not the EXTRA_ keys, which use a
     * shorter prefix.
     */
    public static String getPrefix() {
        return "com.valvoria.didi.kempot.offline.ambyar.Audioplayer_1588681451_55e83df5b6.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist value) {
        lastPlaylist = value;
    }

    /**
     * A missing or empty file name is reported as ERROR_SAVING without touching the file system;
     * otherwise the status moves SAVING, then SAVED or ERROR_SAVING, each ending with a broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store with a writing one lets onDestroy see that a save is in progress
            // through the SAVING status.
            store = new Playlist.PlaylistStore(playlist);
            try {
                store.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Keeping the field and the preference in step means the status broadcasts send and the status
     * readStatus returns are the same.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // back as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The current status travels with every error, so receivers can tell a cancellation from a
     * failure; file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, because an expansion builds a playlist
     * and may end in a save.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so the write is not cut short, while a pending or
        // running builder is cancelled regardless.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * On the worker thread; a LOAD sends exactly one of PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name goes straight to ERROR_LOADING without reading anything.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);

                    // A cancel seen in any of three places, the service flag, the store or the
                    // builder, discards the result even when a playlist was read, and lastPlaylist
                    // stays as it was.
                    if (!cancelled && (store == null || !store.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers that call
                            // getLastPlaylist get this playlist.
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist explains the failure, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcast.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion always starts from whatever playlist was last loaded or expanded;
                // without one the result is ERROR_EXPANDING.
                final Playlist base = lastPlaylist;
                if (base != null) {
                    final String baseId = base.id;

                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables the save; a null name still allows it, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before the build starts ends the request here, so the
                    // result checks below never run.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the base id, source and descriptive
                            // fields, with tracks added from the four string arrays that the
                            // resource ids name.
                            builder = new Playlist.PlaylistBuilder(base.id, base.source);
                            final String[] fileArray = resources.getStringArray(filesId);
                            final String[] titlesArray = resources.getStringArray(titlesId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesId);
                            builder.name = base.name;
                            builder.description = base.description;
                            builder.genre = base.genre;
                            builder.extra = base.extra;
                            playlist = builder.addTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray).create();
                        }
                    }
                    // When resources are null no playlist is built, and this path ends as
                    // ERROR_EXPANDING.
                    if (builder == null || !builder.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the base playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(base);
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist here means that a later SAVE, or the save
                            // just below, writes the expanded playlist.
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcast.sendBroadcast(broadcast);

                            if (saveAfterExpanding) {
                                // The status then moves on from EXPANDED to SAVING and SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no playlist loaded yet this is null, and savePlaylist ends in ERROR_SAVING.
                final Playlist playlist = lastPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to the queue, where onHandleIntent takes no action on
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
