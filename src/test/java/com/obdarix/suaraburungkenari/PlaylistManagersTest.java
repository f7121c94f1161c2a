/*
 * Drives each screen's playlist manager as an IntentService through Host and checks what it
 * broadcasts and what status it keeps. A test builds a screen activity without starting it,
 * registers a local receiver for that screen's five broadcast actions, starts a request intent and
 * lets Host run the manager, then compares the collected broadcasts, flattened to strings, and the
 * manager's static status read through STATUS. The requests cover expand-and-save, load, loads of
 * missing, corrupt and aged files, a save with an empty file name, and cancelling a load or an
 * expansion.
 */
package com.obdarix.suaraburungkenari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Each PlaylistManager is its own code, reached through the screen that binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The managers' extras are keyed by this prefix plus a name, e.g. EXTRA + "STATUS" for the
     * status string a broadcast carries.
     */
    private static final String EXTRA = "com.obdarix.suaraburungkenari.PlaylistManager.extra.";
    /**
     * Maps each screen class to the static status reader of its own manager; the readers are named
     * getStatus or readStatus, and this table lets a test loop over ScreensTest.SCREENS and read
     * every status the same way.
     */
    private static final Map<Class<?>, Function<ContextWrapper, PlaylistStatus>> STATUS = new HashMap<>();

    static {
        STATUS.put(Audioplayer_1583394016_edfcd962a7.class, Audioplayer_1583394016_edfcd962a7_PlaylistManager::getStatus);
        STATUS.put(Audioplayer_1583423759_c20a9e679f.class, Audioplayer_1583423759_c20a9e679f_PlaylistManager::readStatus);
        STATUS.put(Audioplayer_1583729164_3f5a1636be.class, Audioplayer_1583729164_3f5a1636be_PlaylistManager::getStatus);
        STATUS.put(Audioplayer_1583737545_d66ee37607.class, Audioplayer_1583737545_d66ee37607_PlaylistManager::readStatus);
        STATUS.put(Audioplayer_1583742461_5bbd889738.class, Audioplayer_1583742461_5bbd889738_PlaylistManager::readStatus);
        STATUS.put(Audioplayer_1583745979_ab16f93b36.class, Audioplayer_1583745979_ab16f93b36_PlaylistManager::getStatus);
        STATUS.put(Audioplayer_1583751966_25d1527554.class, Audioplayer_1583751966_25d1527554_PlaylistManager::getStatus);
        STATUS.put(Audioplayer_1583763991_83d5a47b2f.class, Audioplayer_1583763991_83d5a47b2f_PlaylistManager::readStatus);
    }

    /**
     * Rebuilt before every test, which resets the local broadcast manager so receivers from
     * earlier tests are gone.
     */
    private Host host;
    /**
     * Every intent delivered to any receiver that screen() registered, in delivery order; sent()
     * and last() read it.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        host = new Host();
    }

    /** The screen's bindings to its manager; the screen itself is not started. */
    private Audioplayer screen(Class<? extends Audioplayer> type) {
        // Built but not created, so onCreate never runs; the test only uses the activity's helpers
        // such as playlistPrefix and createLoadIntent.
        Audioplayer screen = Robolectric.buildActivity(type).get();
        IntentFilter filter = new IntentFilter();
        // Each event becomes the action "<prefix>broadcast.<NAME>"; sent() later strips everything
        // up to the last dot to get NAME back.
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(screen.playlistPrefix() + "broadcast." + name);
        }
        // An intent filter rejects an intent that carries a category the filter does not list, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so this list fills only when
        // Host idles that looper, as handle() and Host.idle() do.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return screen;
    }

    private Intent request(Audioplayer screen, String action, String filename) {
        // Starting from the screen's load intent keeps its component, which is the screen's
        // manager class, and only the action is replaced with "<prefix>action.<ACTION>".
        return screen.createLoadIntent(filename).setAction(screen.playlistPrefix() + "action." + action);
    }

    private Intent expand(Audioplayer screen, String filename) {
        // Names the four parallel string arrays to expand from and asks for a save to filename
        // afterwards, which the first test shows yields PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        return request(screen, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void handle(Intent intent) throws Exception {
        // startService only records the intent; host.run then builds the manager, handles the
        // intent and idles the looper, so the broadcasts have arrived when this returns.
        host.app.startService(intent);
        host.run();
    }

    /** The broadcasts, each as "EVENT STATUS FILENAME PLAYLIST_ID". */
    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Example: action "...broadcast.PLAYLIST_SAVED" with FILENAME "kicau.playlist" and no
            // STATUS or PLAYLIST_ID gives "PLAYLIST_SAVED null kicau.playlist null", since a
            // missing extra prints as null.
            sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "FILENAME") + " "
                + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
        return sent;
    }

    private String last() {
        // sent() has one entry per broadcast, so this is the newest; it throws when nothing was
        // broadcast.
        return sent().get(broadcasts.size() - 1);
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsAPlaylist() throws Exception {
        // The expected track paths, in order, from the same array resource the expansion is given.
        List<String> files = Arrays.asList(host.app.getResources().getStringArray(R.array.track_files));
        for (Class<? extends Audioplayer> type : ScreensTest.SCREENS) {
            Audioplayer screen = screen(type);
            // Every header field is set so the reload below can check that each one survives the
            // save.
            Playlist base = new Playlist("kicau", "Kicau Pagi");
            base.description = "Pagi";
            base.author = "Budi";
            base.source = "Kebun";
            base.artwork = "kenari.png";
            screen.setCurrentPlaylist(base);
            // Keeps the comparison below to this screen's broadcasts only.
            broadcasts.clear();

            handle(expand(screen, "kicau.playlist"));
            assertEquals(type + "", Arrays.asList("PLAYLIST_EXPANDED null null kicau", "PLAYLIST_SAVED null kicau.playlist null"), sent());
            assertEquals(PlaylistStatus.SAVED, STATUS.get(type).apply(host.app));
            assertSame(screen.getCurrentPlaylist(), AudioService.playlist);

            // Cleared so the playlist the screen holds after the load can only have come from the
            // file.
            screen.setCurrentPlaylist(null);
            handle(screen.createLoadIntent("kicau.playlist"));
            assertEquals("PLAYLIST_LOADED null kicau.playlist kicau", last());
            assertEquals(PlaylistStatus.FRESH, STATUS.get(type).apply(host.app));
            Playlist loaded = screen.getCurrentPlaylist();
            assertEquals(Arrays.asList("kicau", "Kicau Pagi", "Pagi", "Budi", "Kebun", "kenari.png"),
                    Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.author, loaded.source, loaded.artwork));
            List<String> paths = new ArrayList<String>();
            for (AudioItem item : loaded.tracks) {
                paths.add(item.path);
            }
            assertEquals(files, paths);
            // Index 2 is the third track; its title, description and type come from the same index
            // of the parallel arrays.
            assertEquals("Kenari Gloster", loaded.tracks.get(2).title);
            assertEquals("Gloster canary song", loaded.tracks.get(2).description);
            assertEquals("song", loaded.tracks.get(2).type);
        }
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        handle(screen(Audioplayer_1583751966_25d1527554.class).createLoadIntent("hilang.playlist"));
        // A missing file gives NOT_FOUND as status, echoes the file name and carries no playlist
        // id.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND hilang.playlist null", last());
    }

    @Test
    public void loadOfAFileThatIsNoPlaylistIsAnError() throws Exception {
        // Written to the app's private files directory; the ERROR_LOADING result below shows the
        // managers read the same file by this name.
        FileOutputStream out = host.app.openFileOutput("rusak.playlist", Context.MODE_PRIVATE);
        out.write("bukan playlist".getBytes("UTF-8"));
        out.close();
        for (Class<? extends Audioplayer> type : ScreensTest.SCREENS) {
            handle(screen(type).createLoadIntent("rusak.playlist"));
            assertEquals(type + "", "PLAYLIST_NOT_LOADED ERROR_LOADING rusak.playlist null", last());
            assertEquals(PlaylistStatus.ERROR_LOADING, STATUS.get(type).apply(host.app));
        }
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStaleAndMaxAgeZeroTakesAnyAge() throws Exception {
        Audioplayer screen = screen(Audioplayer_1583737545_d66ee37607.class);
        // Saved directly, then left to age at least 20 ms, so a 10 ms max age is exceeded (20 >
        // 10) and the load reports STALE.
        new Playlist.PlaylistLoader(new Playlist("lama", "Lama")).save(host.app, "lama.playlist");
        Thread.sleep(20);

        handle(screen.createLoadIntent("lama.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE lama.playlist null", last());

        // With no MAX_AGE_MILLISECS extra the same old file loads.
        handle(screen.createLoadIntent("lama.playlist"));
        assertEquals("PLAYLIST_LOADED null lama.playlist lama", last());
    }

    @Test
    public void expandWithNoCurrentPlaylistFails() throws Exception {
        Audioplayer screen = screen(Audioplayer_1583394016_edfcd962a7.class);
        screen.setCurrentPlaylist(null);
        handle(expand(screen, "kicau.playlist"));
        // Without a current playlist the expansion reports ERROR_EXPANDING with neither a file
        // name nor an id.
        assertEquals("ERROR ERROR_EXPANDING null null", last());
    }

    @Test
    public void saveWithAnEmptyFileNameFails() throws Exception {
        Audioplayer screen = screen(Audioplayer_1583763991_83d5a47b2f.class);
        screen.setCurrentPlaylist(new Playlist("kicau", "Kicau"));
        handle(request(screen, "SAVE", ""));
        // The two spaces hold the empty FILENAME extra between the status and PLAYLIST_ID, which
        // is not the same as "null".
        assertEquals("ERROR ERROR_SAVING  null", last());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        for (Class<? extends Audioplayer> type : ScreensTest.SCREENS) {
            Audioplayer screen = screen(type);
            screen.setCurrentPlaylist(new Playlist("kicau", "Kicau"));
            handle(expand(screen, "kicau.playlist"));
            // The cancel carries no file name; its component names the manager class, which is
            // then built directly rather than through Host.
            Intent cancel = request(screen, "CANCEL", null);
            Class<IntentService> manager = (Class<IntentService>) Class.forName(cancel.getComponent().getClassName());

            // The cancel reaches the manager through onStartCommand before handleIntent runs the
            // load.
            IntentServiceController<IntentService> load = Robolectric.buildIntentService(manager, screen.createLoadIntent("kicau.playlist")).create();
            load.get().onStartCommand(cancel, 0, 1);
            load.handleIntent();
            Host.idle();
            assertEquals(type + "", "ERROR CANCELLED_LOADING kicau.playlist null", last());

            IntentServiceController<IntentService> expansion = Robolectric.buildIntentService(manager, expand(screen, "kicau.playlist")).create();
            expansion.get().onStartCommand(cancel, 0, 1);
            // Cleared after the cancel and before handling, so only what the expansion itself
            // sends is counted.
            broadcasts.clear();
            expansion.handleIntent();
            Host.idle();
            // reported once, and not overwritten by an expansion error
            assertEquals(type + "", Arrays.asList("ERROR CANCELLED_EXPANDING null kicau"), sent());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, STATUS.get(type).apply(host.app));
        }
    }
}
