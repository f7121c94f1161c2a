/*
 * Shows a RecyclerView of plain TextViews over a copy of the screen's playlist, asks the screen's
 * PlaylistManager to load that playlist, and redraws when the manager answers by local broadcast.
 * It binds AudioCacheService and switches it to CACHE_FILE. A tap plays a track through the cache,
 * and a long press downloads the track to read its tags. Track info flows through the info*
 * fields: helper runnables fill them, updateTrackInfo turns them into text, dialog 2 shows that
 * text, and dialog 3 is the loading spinner.
 */
package com.obdarix.suaraburungkenari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen every Audioplayer_<id> shares: it lists the screen's playlist, plays a tapped track
 * and shows a long-pressed track's info. Each screen binds its own PlaylistManager and its own
 * helper classes through the abstract methods.
 */
public abstract class Audioplayer extends Activity {
    /**
     * Extra keys carry the PlaylistManager prefix, not this class's name.
     */
    private static final String EXTRA = "com.obdarix.suaraburungkenari.PlaylistManager.extra.";
    /** The one cache file all screens use. */
    static final String CACHE_FILE = "audio_cache.json";

    /**
     * The info fields are filled by the screen's helper runnables. infoTitle becomes dialog 2's
     * title; the rest feed updateTrackInfo.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    String infoPath = "";
    /**
     * Set true by the helpers when they show dialog 2, and cleared when that dialog is dismissed.
     */
    boolean showingTrackInfo;
    String downloadErrorMessage;
    /**
     * Read only when dialog 2 is created, so it must be updated before showDialog(2).
     */
    private String trackInfoText = "";

    /**
     * Null until the service connects and again after it disconnects; play and showTrackInfo check
     * it.
     */
    AudioCacheService cacheService;
    /**
     * The adapter's own list; showTracks refills it from the current playlist.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * The screen's action prefix. Receiver actions and the EXPAND action are built from it, so
     * each screen only hears its own manager.
     */
    abstract String playlistPrefix();

    /**
     * Its result is passed to startService, both for the first load and, with an EXPAND action
     * added, for building the base playlist.
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The four factories supply the screen's own classes for the steps of the track info flow.
     */
    abstract Downloader.Listener createDownloadListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createItemInfo(AudioItem item);

    abstract Runnable createTrackInfoError();

    /**
     * With no saved playlist, a base playlist is expanded from the shipped arrays and saved, so the
     * next open loads it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both go to the else branch and redraw from the
            // manager's current playlist.
            if ((playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The empty playlist is named after the runtime class's simple name and titled
                // with the screen's title before the expansion fills it.
                setCurrentPlaylist(new Playlist(Audioplayer.this.getClass().getSimpleName(), getTitle().toString()));
                startService(createLoadIntent(playlistFile())
                        .setAction(playlistPrefix() + "action.EXPAND")
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast unchecked; it must be a LocalBinder of AudioCacheService.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Every screen switches to the same CACHE_FILE, so all screens share one cache.
            cacheService.switchCacheFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Uses the runtime class, so a subclass of another screen still gets its own file name, for
     * example "Audioplayer_1583394016_edfcd962a7.playlist".
     */
    String playlistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setPadding(24, 24, 24, 24);
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Listeners are set on every bind because a recycled view may show a different
                // item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        play(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showTrackInfo(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        trackList.setAdapter(adapter);
        setContentView(trackList);

        IntentFilter filter = new IntentFilter(playlistPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(playlistPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // LocalBroadcastManager matches an intent only if the filter lists each of the intent's
        // categories, so this category lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is started, so the manager's answer
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The answer is one of the three broadcasts above; NOT_LOADED starts the expansion.
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showTracks() {
        tracks.clear();
        Playlist playlist = getCurrentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        // LocalBroadcastManager delivers on the main thread, so calling this from the receiver
        // updates the adapter on the right thread.
        adapter.notifyDataSetChanged();
    }

    /**
     * A cached track plays at once; any other is downloaded, and the cache starts AudioService on
     * it when the download ends.
     */
    void play(AudioItem item) {
        if (cacheService == null) {
            return;
        }
        // The PLAY intent names the shared cache file so that AudioService looks the track up in
        // the same map.
        Intent play = AudioService.createPlayIntent(this, item.path, CACHE_FILE);
        if (cacheService.hasCachedFile(item.path)) {
            startService(play);
        } else {
            // The request code is the path's hash, so each track gets its own PendingIntent;
            // FLAG_UPDATE_CURRENT puts the latest extras into one that already exists, so two
            // paths with equal hashes share one.
            cacheService.download(item.path, false, true, PendingIntent.getService(this, item.path.hashCode(), play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    void showTrackInfo(AudioItem item) {
        // The spinner is shown before the service check, so the error runnable is what removes it
        // when there is no service.
        showDialog(3);
        if (cacheService == null) {
            // Called directly, because long presses arrive on the main thread.
            createTrackInfoError().run();
            return;
        }
        new Downloader(this, cacheService).download(item.path, createDownloadListener(item));
    }

    /**
     * Reads the downloaded file's tags. The screen's TrackInfoCallback shows them; a file without
     * tags shows the item's own fields, and a failed download a toast.
     */
    void onTrackDataLoaded(AudioItem item, DownloadResult result) {
        // A null path stands for a failed download.
        if (result.path == null) {
            // runOnUiThread lets this method be called from any thread.
            runOnUiThread(createTrackInfoError());
            return;
        }
        final TrackInfo info = readTrackInfo(result.path);
        if (info == null) {
            runOnUiThread(createItemInfo(item));
            return;
        }
        // Created here, before posting, so the runnable only captures final values.
        final TrackInfoCallback callback = createTrackInfoCallback(item);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackInfo(info);
            }
        });
    }

    /**
     * Returns null when no tag is present or when setDataSource throws, and the caller then falls
     * back to the item's own fields. Only artist, album, year and genre are read.
     */
    private static TrackInfo readTrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean tagged = info.artist != null || info.album != null || info.year != null || info.genre != null;
            return tagged ? info : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release is in finally so that the retriever is freed on every path, including
                // the early returns.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All eight fields are cleared, infoTitle included, so no value from an earlier track
     * survives.
     */
    void clearTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoGenre = "";
        infoComment = "";
        infoDescription = "";
        infoPath = "";
    }

    /**
     * Puts the info fields into the text dialog 2 shows, one labelled line for each field that has
     * a value.
     */
    void updateTrackInfo() {
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        // The order must match R.array.track_info_labels, which needs at least seven entries. Null
        // values from the retriever are skipped along with empty ones.
        String[] values = { infoArtist, infoAlbum, infoYear, infoGenre, infoComment, infoDescription, infoPath };
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // Example: artist "A" and path "p" with the rest empty gives two lines, labels[0] and
        // labels[6]; trim drops the last newline.
        trackInfoText = text.toString().trim();
    }

    /**
     * Drops the dialog 2 built for an earlier track, so that showDialog(2) builds it anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The loading spinner for showTrackInfo.
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        if (id == 2) {
            // Title and text are read once, at creation; showDialog reuses the built dialog until
            // removeDialog(2) drops it.
            AlertDialog info = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }
}
