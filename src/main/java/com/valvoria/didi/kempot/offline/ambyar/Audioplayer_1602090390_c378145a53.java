/*
 * Lists the tracks of one playlist and shows a chosen track's tags in a dialog. On create it
 * registers for the playlist manager's three broadcast constants and asks the manager to load the
 * saved file. A not-loaded reply installs a new base playlist and starts an expand-and-save
 * request. A loaded or expanded reply refills the list from the manager's current playlist.
 * TrackResolver reads tags on a worker thread, and applyMetadata brings the result back to the UI
 * thread. Dialog 2 is built from infoTitle and infoDetails.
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
public class Audioplayer_1602090390_c378145a53 extends Activity {

    /**
     * One name serves both the load and the save after expanding, so later starts load what the
     * first start saved.
     */
    private static final String PLAYLIST_FILE = "c378145a53.playlist";
    /**
     * Extra keys use this fixed prefix, not the manager's getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.valvoria.didi.kempot.offline.ambyar.PlaylistManager.extra.";

    /**
     * These fields are package-private, so other classes of this package that hold the activity
     * can set them. composeInfoDetails joins the artist through path fields into infoDetails.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoDialogShown;
    String statusMessage;
    private String infoDetails;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded broadcast starts expansion. The loaded and expanded broadcasts
            // both refill the list.
            if (Audioplayer_1602090390_c378145a53_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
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
        // The filter is registered before the load request is started, so the reply cannot be
        // missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1602090390_c378145a53_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602090390_c378145a53_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602090390_c378145a53_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1602090390_c378145a53_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the broadcast manager from holding the destroyed activity and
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
        Audioplayer_1602090390_c378145a53_PlaylistManager.setCurrentPlaylist(
                new Playlist("c378145a53", getString(R.string.player_1602090390)));
        Intent intent = new Intent(Audioplayer_1602090390_c378145a53_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1602090390_c378145a53_PlaylistManager.class);
        // The four string arrays travel as resource ids, not as their contents.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audioplayer_1602090390_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audioplayer_1602090390_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1602090390_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audioplayer_1602090390_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        // Clearing both lists first keeps a repeated broadcast from adding rows twice. A null
        // current playlist leaves the list empty.
        tracks.clear();
        adapter.clear();
        Playlist playlist = Audioplayer_1602090390_c378145a53_PlaylistManager.getCurrentPlaylist();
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
        // Dialog 3 shows for every track. For a track with no file, runOnUiThread runs the
        // runnable at once, since this already is the UI thread.
        showDialog(3);
        if (!item.hasFile()) {
            runOnUiThread(new Audioplayer_1602090390_c378145a53_ItemInfoRunnable(this, item));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1602090390_c378145a53 player = Audioplayer_1602090390_c378145a53.this;
                // A false return from resolve runs the failure runnable on the UI thread. A true
                // return leaves the result to the item callback.
                if (!TrackResolver.resolve(item.path, new Audioplayer_1602090390_c378145a53_ItemCallback(player, item))) {
                    runOnUiThread(new Audioplayer_1602090390_c378145a53_InfoFailedRunnable(player));
                }
            }
        }).start();
    }

    /**
     * Gives the item its tags, then shows them on the UI thread.
     */
    void applyMetadata(final AudioItem item, ResolvedTrack metadata) {
        // item.info is assigned on the calling thread, before the UI thread passes it to the info
        // callback.
        item.info = metadata;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Audioplayer_1602090390_c378145a53_ItemInfoCallback(Audioplayer_1602090390_c378145a53.this, item).onTrackInfo(item.info);
            }
        });
    }

    /**
     * Drops the last track's info dialog, so dialog 2 is made anew from the fields.
     */
    void dropInfoDialog() {
        // The activity caches the dialog made for an id until it is removed, so without this the
        // previous track's title and details would show again.
        removeDialog(2);
    }

    void composeInfoDetails() {
        // track_details takes five arguments in this order. This must run before dialog 2 is next
        // built, because onCreateDialog reads infoDetails.
        infoDetails = getString(R.string.track_details, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    /**
     * A track's info was had, so the last message no longer stands.
     */
    void clearStatusMessage() {
        statusMessage = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built only when none is cached, which is why dropInfoDialog removes it
        // first.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoDetails)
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
