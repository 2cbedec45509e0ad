/*
 * Shows one playlist as a list of titles and shows a chosen track's tags in a dialog. On create it
 * registers for the playlist manager's broadcasts and then asks it to load the saved playlist. A
 * not-loaded reply installs a new base playlist and starts an expand-and-save request. A loaded or
 * expanded reply refills the list from the manager's current playlist. Tags are read on a worker
 * thread and come back to the UI thread through applyMetadata. Dialog 2 is built from trackTitle
 * and trackDetails.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of its playlist, which its PlaylistManager loads, or expands from the string
 * arrays and saves on the first start. Choosing a track shows its info: dialog 3 while its tags
 * are read, then dialog 2.
 */
public class Audioplayer_1588681808_bd0949c480 extends Activity {

    /**
     * The same name is used to load and, after expanding, to save, so later starts load what the
     * first start saved.
     */
    private static final String PLAYLIST_FILE = "bd0949c480.playlist";
    /**
     * Extra keys sit under this fixed prefix, not under the manager's getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.";

    /**
     * These fields are package-private, so other classes of this package that hold the activity
     * can set them. composeTrackDetails joins the artist through path fields into trackDetails.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNote;
    String trackPath;
    boolean trackInfoShown;
    String errorMessage;
    private String trackDetails;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded reply starts expansion. The other two registered actions, loaded
            // and expanded, refill the list.
            if ((Audioplayer_1588681808_bd0949c480_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes tracks directly. This holds because showTracks fills tracks and
                // the adapter together, in the same order.
                requestTrackInfo(tracks.get(position));
            }
        });
        // The receiver is registered before the load starts, so the reply cannot arrive with no
        // one listening.
        String broadcast = Audioplayer_1588681808_bd0949c480_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1588681808_bd0949c480_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the broadcast manager from holding the destroyed activity and
        // calling into it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * No saved playlist yet: expand the base playlist from the string arrays and save it.
     */
    private void expandPlaylist() {
        // The current playlist is replaced before the request starts, so it is in place by the
        // time the service handles the request.
        Audioplayer_1588681808_bd0949c480_PlaylistManager.setCurrentPlaylist(
                new Playlist("bd0949c480", getString(R.string.player_1588681808)));
        Intent intent = new Intent(Audioplayer_1588681808_bd0949c480_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1588681808_bd0949c480_PlaylistManager.class);
        // The four string arrays are passed by resource id, not by content.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audioplayer_1588681808_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audioplayer_1588681808_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1588681808_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audioplayer_1588681808_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        // Both lists are cleared first, so a second broadcast does not add duplicate rows. A null
        // current playlist leaves the list empty.
        tracks.clear();
        adapter.clear();
        Playlist playlist = Audioplayer_1588681808_bd0949c480_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            for (AudioItem track : playlist.tracks) {
                tracks.add(track);
                adapter.add(track.title);
            }
        }
    }

    /**
     * Shows dialog 3 and reads the track's tags off the UI thread. A track with no file shows its
     * title and path alone.
     */
    private void requestTrackInfo(final AudioItem item) {
        // Dialog 3 shows for both kinds of track. For a track with no file, runOnUiThread runs the
        // applier at once, since this already is the UI thread.
        showDialog(3);
        if (!item.hasFile()) {
            runOnUiThread(new AudioItemInfoApplier(this, item));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1588681808_bd0949c480 player = Audioplayer_1588681808_bd0949c480.this;
                // A false return from load runs the failure runnable on the UI thread. A true
                // return leaves the result to the callback.
                if (!MetadataLoader.load(item.path, new AudioItemLoadCallback(player, item))) {
                    runOnUiThread(new TrackInfoFailureToast(player));
                }
            }
        }).start();
    }

    /**
     * Gives the item its tags, then shows them on the UI thread.
     */
    void applyMetadata(final AudioItem item, TrackMetadata metadata) {
        // item.info is assigned on the calling thread, before the UI thread runs the callback with
        // it.
        item.info = metadata;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new TrackInfoCallback(Audioplayer_1588681808_bd0949c480.this, item).onTrackInfo(item.info);
            }
        });
    }

    /**
     * Drops the last track's info dialog, so dialog 2 is made anew from the fields.
     */
    void dropTrackInfoDialog() {
        // The activity keeps the dialog that onCreateDialog made for an id until it is removed, so
        // without this the previous track's title and details would show again.
        removeDialog(2);
    }

    void composeTrackDetails() {
        // track_details takes five arguments in this order. This must run before dialog 2 is next
        // built, because onCreateDialog reads trackDetails.
        trackDetails = getString(R.string.track_details, trackArtist, trackAlbum, trackGenre, trackNote, trackPath);
    }

    /**
     * A track's info was had, so the last error no longer stands.
     */
    void clearErrorMessage() {
        errorMessage = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built only when none is cached for it, which is why dropTrackInfoDialog
        // removes it first.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackDetails)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Any other id goes to the default, which makes no dialog.
        return super.onCreateDialog(id);
    }
}
