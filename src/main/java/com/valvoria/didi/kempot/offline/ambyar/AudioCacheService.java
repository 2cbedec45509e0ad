/*
 * Android service that keeps an in-memory map of audio download entries, starts helper services to
 * download files and to load and save maps to named files, and relays their local broadcasts as
 * its own AudioCache broadcasts. Four inner receivers, registered in onCreate, take the results
 * from the downloader, saver, loader and updater services and update the current map, the
 * pending-URI set and the active-download counter. Starting a download raises the counter and puts
 * the service in the foreground; finish paths lower it, and when it reaches zero the map is saved
 * if it changed and the foreground notification is removed. Maps are kept in a static registry
 * keyed by file name, so switching files can reuse a map already in memory. The fields
 * currentFile, loadingFile, savingFile and queuedFile record which file is selected and which load
 * or save is in flight, and a finished save starts the load of any queued file.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheEvents so that bound clients, through the binder from onBind, can call the
 * public-interface methods directly, besides the Intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheEvents {

    /**
     * Static, so it outlives any one service instance. It stays null until registerCache first
     * stores a map, then holds a ConcurrentHashMap from file name to map.
     */
    private static Map<String, AudioCacheMap> registry;
    /**
     * Name of the file the current map belongs to. An empty value means no file is selected yet,
     * which setCurrentFile treats as a special case.
     */
    private String currentFile = "";
    /**
     * File to load once the save in flight finishes. The saver receiver loads it and then clears
     * it.
     */
    private String queuedFile = "";
    /**
     * Name passed to the saver service that is in flight. Saver results for any other name are
     * ignored, and startSave will not start a second save of the same name.
     */
    private String savingFile;
    /**
     * Name passed to the loader service for a plain load in flight. Loader results are matched
     * against it, and loadFile will not start the same file twice.
     */
    private String loadingFile;
    /**
     * Count of downloads holding the service in the foreground. Only showForeground raises it;
     * finish paths lower it and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates only change the text
     * and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads that this service started or saw reported as DOWNLOADING. The set is reset
     * to null whenever it becomes empty, so callers check for null rather than for emptiness.
     */
    private Set<String> pendingUrls;

    /**
     * Each call must be balanced by one of the decrement paths. Those paths call stopForeground
     * only when the count drops to zero, so every foreground download shares the same notification
     * id.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. The KEY extra carries the download URI
     * and PATH the saved file path, as put there when the updater was started.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.PATH");
                    // Autoplay runs before the bookkeeping below, so playback can start even when
                    // the key is not pending here.
                    boolean autoplay = intent.getBooleanExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // send() throws CanceledException when the creator has cancelled the
                            // PendingIntent; the failure only skips playback.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Not much we can do about this.
                            }
                        }
                    }
                    // Only a pending key was counted by this instance, so only a pending key
                    // lowers the counter. Other keys are simply broadcast as downloaded.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // Dropping the empty set back to null keeps isPending false for every
                            // URI; trackPending creates a new set on the next add.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamping guards against extra decrements. At zero the map is saved if it
                        // changed, and stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver, which startSave starts. A result counts only when its
     * file name matches savingFile, so results from earlier or foreign saves are ignored. Every
     * counted outcome clears savingFile and then starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSaveTime is set only on success, so hasUnsavedChanges turns false. After
                    // a cancel or an error the change time stays newer, and the next saveIfChanged
                    // tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so that a later startSave for the
                    // same name is no longer blocked.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile already clears queuedFile when it starts that file. The extra
                        // clear also covers the case where loadFile skips the call because the
                        // file is already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Uses the same AudioCache CANCELLED action as a cancelled load, so listeners
                    // tell the two apart only by the file name.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // broadcastError sends the ERROR action with an empty FILE extra and no
                    // message.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. That service is started either by loadFile for a
     * plain load or by mergeAndDelete with MERGE_AND_DELETE set. Plain-load results act only for
     * currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.valvoria.didi.kempot.offline.ambyar.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete path. It takes the map the loader registered for another
                    // file, merges the current entries into it, makes it the current map under
                    // currentFile, then deletes the other file and flags it as not found.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFile)) {
                            // If no map is registered under that name, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap other = findCache(filename);
                            if (other != null) {
                                // The listeners are rebound to this service so that status and
                                // delete events from the adopted map reach it.
                                other.removeListener = removeListener;
                                other.statusListener = statusListener;
                                // The merge is skipped when both are the same object or there is
                                // no current map to merge from.
                                if (other != cache && cache != null) {
                                    other.mergeFrom(cache);
                                }
                                cache = other;
                                // The adopted map is registered under the current file's name, and
                                // its old name is removed from the registry below.
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // Deletion runs asynchronously and its result is ignored. A file
                                // that is already gone is just skipped.
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // Result is ignored.
                                        }
                                    })).execute(path);
                                }
                                // Sets the notfound_ flag, so later mergeAndDelete calls for this
                                // name do not start the loader again.
                                markNotFound(AudioCacheService.this, filename);
                                if (registry != null) {
                                    registry.remove(filename);
                                }
                                // Marks the merged map as unsaved, so the next saveIfChanged
                                // writes it under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                // The LOADED broadcast carries the merged file's name, not
                                // currentFile.
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        selectCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Marks the newly selected map as unsaved, so the merged result is written
                        // back on the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                // Only the load in flight is reported as cancelled; stale cancellations are
                // dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.valvoria.didi.kempot.offline.ambyar.extra.MERGE_AND_DELETE", false);
                // During merge-and-delete a missing file is not an error. It is flagged, so later
                // mergeAndDelete calls skip it, and no broadcast goes out.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.valvoria.didi.kempot.offline.ambyar.extra.MERGE_AND_DELETE", false);
                // Merge errors are not flagged, so a later mergeAndDelete call may try the same
                // file again.
                if (mergeAndDelete) {
                    // (ignore)
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from FileDownloader. appCache is true when the download was tagged with
     * currentFile, which download and cancelDownload always do. Otherwise a result applies to the
     * current map only if that map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUDIO_CACHE_FILENAME");
            // A missing tag yields false, leaving the contains() check as the only way in.
            boolean appCache = (cacheFile != null && cacheFile.equals(currentFile));
            if ("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
                // Marks the URI pending without raising activeDownloads; download() already
                // counted the downloads it started itself.
                if (uri != null && uri.length() > 0 && (appCache || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    trackPending(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This is a separate if rather than an else-if, but the two actions differ, so at most
            // one of these branches runs per broadcast.
            if ("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The current map's entry is flagged downloaded, autoplay runs, the URI leaves
                    // the pending set, a DOWNLOADED broadcast goes out, and the counter drops when
                    // this download was counted.
                    if (appCache || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Not much we can do about this.
                                }
                            }
                        }
                        // Decided before the removal below, because removing the URI from the set
                        // would make isPending false.
                        boolean decrement = (appCache || isPending(uri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are passed to AudioCacheUpdater, so
                    // the saved file for that cache gets updated. This also happens when the
                    // current map contains the URI, because the block above does not return.
                    if (!appCache) {
                        // Update the saved cache from which the
                        // download originated.
                        String path = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0
                                && uri != null && uri.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied, including the autoplay ones; KEY
                            // and PATH are the extras AudioCacheUpdaterReceiver reads back.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUDIO_CACHE_FILENAME",
                                    cacheFile);
                            updaterIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.KEY", uri);
                            updaterIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.PATH", path);
                            // Started as a foreground service; on Android 8 and later the started
                            // service must then call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (appCache || cache.contains(uri))) {
                    // Both values default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.valvoria.didi.kempot.offline.ambyar.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH");
                    // The file name shown is the text after the last '/', or failing that after
                    // the last '\'; for example "/data/x/song.mp3" gives "song.mp3". A null path
                    // leaves the text empty.
                    String name = "";
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            name = path.substring(i + 1);
                        } else {
                            name = path;
                        }
                    }
                    // The shared builder is updated and posted under the same id as
                    // startForeground, so it replaces the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
                // The entry is marked CANCELLED and the counter drops only if this instance
                // tracked the download.
                if (uri != null && uri.length() > 0 && (appCache || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (appCache || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (appCache || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries that message and the URI;
                    // otherwise the generic ERROR with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (appCache || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    // region REGISTRY


    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored. A null map removes the entry, and the registry is
        // created on the first call.
        if (filename != null && filename.length() > 0) {
            if (registry == null) {
                registry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                registry.put(filename, cache);
            } else {
                registry.remove(filename);
            }
        }
    }


    /**
     * Returns null for an empty name, before anything is registered, or for an unknown name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && registry != null) {
            return registry.get(filename);
        }
        return null;
    }


    /**
     * Stores notfound_<name> as true in the private "AudioCacheService" preferences; for example
     * "song.cache" becomes the key "notfound_song.cache". apply() writes in the background, and
     * mergeAndDelete reads the flag back.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    // endregion


    // region EVENT HANDLERS


    private AudioCacheMap.RemoveListener removeListener =
            new AudioCacheMap.RemoveListener() {

                // Receives from the map the outcome of a file deletion and reports it as DELETED,
                // or as ERROR with a message that includes the path.
                @Override
                public final void onFileDeleted(String uri, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    // endregion


    // region STATIC INTERFACE


    static int defaultCacheSize() {
        // Passed as the first constructor argument of every map this service creates.
        return 1024;
    }


    /**
     * Field initializers run in declaration order, so removeListener is already set here.
     * statusListener is declared later and is attached in onCreate instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removeListener);

    // endregion


    // region CACHE HELPERS

    final void loadFile(String filename) {
        // A second request for the file already loading is ignored. loadingFile is set before the
        // service starts so the result can be matched; a plain startService is used, unlike saves.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // endregion


    // region BROADCAST HELPERS


    void broadcastDeleted(String uri, String path) {
        // Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
        // process see it, and adds CATEGORY_DEFAULT so filters that require that category match.
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI", uri);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI", uri);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent by download() when the file already exists and overwrite is off.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI", uri);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to one file.
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }


    // endregion


    // region PUBLIC INTERFACE


    private AudioCacheEvents.StatusListener listener;


    /**
     * Attached to the map in use. It counts every status change as unsaved, broadcasts
     * STATUS_CHANGE with the enum name and the URI, and then forwards the change to the direct
     * listener.
     */
    private AudioCacheEvents.StatusListener statusListener = new AudioCacheEvents.StatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.valvoria.didi.kempot.offline.ambyar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.STATUS", status.name());
            intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            // The direct listener is optional and is skipped while null.
            if (listener != null) {
                // Pass on status change to clients that
                // aren't broadcast listeners.
                listener.onStatusChanged(uri, status);
            }
        }
    };


    @Override
    public boolean hasCacheEntry(String uri) {
        // Checks only the map's downloaded flag, not whether the file still exists on disk.
        return (cache != null && cache.isDownloaded(uri));
    }


    @Override
    public boolean enqueueDownload(String uri) {
        // Shorthand for a download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }


    @Override
    public void cancelDownload(String uri) {
        // Only queued or downloading entries are cancelled; other statuses do nothing. The request
        // is tagged with currentFile, so the downloader's cancel broadcast counts as this cache's.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI", uri);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }


    @Override
    public boolean deleteCache(String uri) {
        // Returns true once the entry is flagged downloaded and the network check passes, before
        // the async delete finishes; the outcome arrives later as a DELETED or ERROR broadcast.
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isDownloaded(uri)) {
                    String path = cache.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(path);
                        } else {
                            // A file already missing from disk just resets the entry, with no
                            // broadcast.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in flight returns true without counting it again.
        if (isPending(uri)) {
            return true;
        }
        // The text starts empty; PROGRESS broadcasts fill in the file name and the bar.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The notification and the active-download count go up before the checks below. The
        // already-cached and no-network returns take the count off again.
        showForeground(notification);
        // A null map or an empty URI falls through to the final decrement and returns false.
        if (cache != null && uri != null && uri.length() > 0) {
            // The shortcut needs overwrite off, the downloaded flag set and the file present. A
            // flagged entry whose file is gone goes on to download again.
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // The entry becomes QUEUED, the directory is created, and the path is stored in the
            // map before the downloader starts, so the TO_PATH extra reads the stored value.
            if (NetworkUtils.isAvailable()) {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String path = cache.makePath(uri);
                cache.setPath(uri, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI", uri);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY", autoplay);
                // The tag marks the downloader's broadcasts as this cache's (appCache) while this
                // file stays current.
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always sent OVERWRITE false; the overwrite parameter only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.valvoria.didi.kempot.offline.ambyar.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // The count stays raised until a finish broadcast for this URI lowers it.
                trackPending(uri);
                return true;
            }
        }
        // Reached for an empty URI, a null map, or no network; it undoes the count taken by
        // showForeground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }


    @Override
    public void setCurrentFile(String filename) {
        // The filename must not be null, since length() is called on it; an empty name is ignored.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    // Already using this cache.
                    return;
                }
                // With no file selected yet, selectCache with save true merges the in-memory
                // entries into the new file's map.
                if (currentFile == null || currentFile.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Keep the current cache registered and save it.
                registerCache(currentFile, cache);
                // startSave skips this when a save of the same name is already in flight.
                persistCache(currentFile);
            }
            selectCache(filename, false);
        }
    }


    @Override
    public CacheItem getCacheItem(String uri) {
        // The getters fall back to CacheItem.empty(), false or an empty string while there is no
        // map, as after onDestroy.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }


    @Override
    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }


    @Override
    public String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }


    public String getPartialPath(String uri) {
        if (cache != null) {
            // Not part of AudioCacheEvents; it returns whatever partial path the map holds for the
            // URI.
            return cache.getPartialPath(uri);
        }
        return "";
    }


    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }


    @Override
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }


    @Override
    public void setItemSize(String uri, int bytes) {
        if (cache != null) {
            cache.setSize(uri, bytes);
        }
    }


    @Override
    public void setItemSizeAndStatus(String uri, int bytes, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(uri, bytes, status);
        }
    }


    @Override
    public void setItemFlag(String uri, boolean on) {
        if (cache != null) {
            // The flag set here is the downloaded flag that hasCacheEntry and download() check.
            cache.setDownloaded(uri, on);
        }
    }


    @Override
    public void mergeAndDelete(String filename) {
        // The filename must not be null. A name flagged notfound_ or equal to currentFile starts
        // nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                // loadingFile is left untouched, so a merge load does not disturb the plain-load
                // bookkeeping; its results arrive in AudioCacheLoaderReceiver with
                // MERGE_AND_DELETE set.
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME", filename);
                intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // endregion


    // region BINDER


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioCacheBinder<AudioCacheService>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when new clients bind after all clients
        // have unbound.
        return true;
    }

    // endregion


    // region INTERNALS


    private void selectCache(String filename, boolean save) {
        // Is this already stashed in memory?
        AudioCacheMap existing = findCache(filename);
        // A name not yet in the registry gets a fresh map, optionally merged from the current one,
        // registered, and loaded from disk. A registered map is rebound to this service's
        // listeners and merged unless it is already the current object.
        if (existing == null) {
            AudioCacheMap fresh = new AudioCacheMap(defaultCacheSize(), removeListener);
            fresh.statusListener = statusListener;
            if (save && cache != null) {
                fresh.mergeFrom(cache);
            }
            cache = fresh;
            registerCache(filename, cache);
            // When the load reports LOADED for this file, selectCache runs again and finds the map
            // registered just above.
            loadFile(filename);
        } else {
            // Update event handlers.
            existing.removeListener = removeListener;
            existing.statusListener = statusListener;
            if (save && cache != null && existing != cache) {
                existing.mergeFrom(cache);
            }
            cache = existing;
        }
        // currentFile changes only after the map has been swapped.
        currentFile = filename;
    }


    /**
     * Millisecond times; the map counts as unsaved while lastChangeTime is newer. Both start at 0,
     * so a new instance reports no changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;


    private void persistCache(String filename) {
        // Always saves the current map, whatever name it is given; SAVE_CACHE can pass a name from
        // the intent.
        startSave(filename, cache);
    }


    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cache);
        }
    }


    private void startSave(String filename, AudioCacheMap cache) {
        // Nothing starts for an empty name, a null map, or a save of the same name already in
        // flight. The map is registered under the name first, so findCache returns it, and
        // savingFile is set before the start so the result can be matched.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }


    private boolean hasUnsavedChanges() {
        // For example, a status change at t=2000 after a save at t=1500 returns true until a
        // successful save updates lastSaveTime.
        return (lastChangeTime > lastSaveTime);
    }


    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Package-private; all of this service's broadcasts and receiver registrations go through it.
     */
    LocalBroadcastManager broadcastManager;


    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any receiver is registered or any helper
        // broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android 8 and later. The id "audio_cache" matches
        // the one given to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Ensures a usable map, then attaches statusListener, which could not be passed when the
        // field was initialized.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Creates a default cache instance.
            cache = new AudioCacheMap(defaultCacheSize(), removeListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only once, guarded by its null field, and the matching
        // in-flight name is reset alongside it.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valvoria.didi.kempot.offline.ambyar.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since getAction() is compared directly.
        String action = intent.getAction();
        if (action.equals("com.valvoria.didi.kempot.offline.ambyar.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.valvoria.didi.kempot.offline.ambyar.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE falls back to currentFile; if both are empty, startSave ignores the
            // request.
            String filename = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.valvoria.didi.kempot.offline.ambyar.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                persistCache(filename);
            }
        } else if (action.equals("com.valvoria.didi.kempot.offline.ambyar.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // LOAD_CACHE uses the same currentFile fallback as SAVE_CACHE and then goes through
            // loadFile's duplicate guard.
            loadFile(filename);
        } else if (action.equals("com.valvoria.didi.kempot.offline.ambyar.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.valvoria.didi.kempot.offline.ambyar.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valvoria.didi.kempot.offline.ambyar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.valvoria.didi.kempot.offline.ambyar.extra.AUTOPLAY_INTENT");
            // Goes through download(), which raises the counter and enters the foreground.
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.valvoria.didi.kempot.offline.ambyar.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.valvoria.didi.kempot.offline.ambyar.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed with
        // no pending start intents.
        return START_NOT_STICKY;
    }


    private void trackPending(String uri) {
        if (pendingUrls == null) {
            // ArraySet ignores duplicates, so adding the same URI twice has no effect.
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(uri);
    }


    final boolean isPending(String uri) {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        // A single builder is shared by the foreground and progress notifications; each
        // setContentText call changes it for later builds.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach the service while it tears
        // down; the in-flight names are reset with them.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before the map is nulled, because startSave needs it.
        saveIfChanged();
        if (cache != null) {
            // This map and the earlier ones stay in the static registry, so their listeners are
            // cleared to stop callbacks into this destroyed service.
            cache.statusListener = null;
            cache.removeListener = null;
        }
        if (registry != null) {
            for (AudioCacheMap map : registry.values()) {
                map.statusListener = null;
                map.removeListener = null;
            }
        }
        // Later interface calls see a null map and take their fallback returns.
        cache = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        // Defers to the base class with no extra handling.
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        // Defers to the base class with no extra handling.
        super.onTaskRemoved(intent);
    }


    // endregion
}
