/*
 * Opens every screen activity under Robolectric, with Host running the services it starts, and
 * checks what its track list shows and what taps and long presses do. An AudioServer made per test
 * and closed after serves track bytes by URL and counts hits per path. openWithTrack writes a
 * one-track playlist file named after the screen class before opening, and the screen then lists
 * that track instead of the shipped ones. The list is measured and laid out by hand before its
 * rows are read.
 */
package com.obdarix.suaraburungkenari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The eight screens, also looped over by PlaylistManagersTest, whose STATUS table has an entry
     * for each.
     */
    static final List<Class<? extends Audioplayer>> SCREENS = Arrays.asList(
            Audioplayer_1583394016_edfcd962a7.class, Audioplayer_1583423759_c20a9e679f.class,
            Audioplayer_1583729164_3f5a1636be.class, Audioplayer_1583737545_d66ee37607.class,
            Audioplayer_1583742461_5bbd889738.class, Audioplayer_1583745979_ab16f93b36.class,
            Audioplayer_1583751966_25d1527554.class, Audioplayer_1583763991_83d5a47b2f.class);
    /**
     * Titles of the shipped tracks in list order.
     */
    private static final List<String> SHIPPED = Arrays.asList("Kenari Lokal", "Kenari Yorkshire", "Kenari Gloster");

    private Host host;
    /**
     * Serves the bytes AudioServer.bytes gives for a path and counts the requests per path in
     * hits.
     */
    private AudioServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new AudioServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Audioplayer open(Class<? extends Audioplayer> screen) throws Exception {
        // setup runs the activity up to resumed; host.run then runs the services it started, such
        // as its playlist manager, so the list is filled when this returns.
        Audioplayer activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    /** Opens a screen whose saved playlist holds one track at url. */
    private Audioplayer openWithTrack(Class<? extends Audioplayer> screen, String url) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        playlist.tracks.add(new AudioItem(url, "Burung", "A test song", "song"));
        // Saved under "<SimpleName>.playlist", the file the screen then loads on open.
        new Playlist.PlaylistLoader(playlist).save(host.app, screen.getSimpleName() + ".playlist");
        return open(screen);
    }

    private static RecyclerView trackList(Audioplayer screen) {
        // The list is the first child of the content view; measuring and laying it out at 320 by
        // 470 pixels makes it place its visible rows as children.
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list;
    }

    private static List<String> shownTitles(Audioplayer screen) {
        RecyclerView list = trackList(screen);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a TextView showing the track title.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static View track(Audioplayer screen) {
        // The first row, which is the only one for openWithTrack.
        return trackList(screen).getChildAt(0);
    }

    private static void tag(String path) {
        // Registers tags for this path only, so a retriever set to another path finds none.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Budi");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Birdsong");
    }

    private static CharSequence shownInfo() {
        // The latest dialog must be showing; title and message are joined by a newline, giving the
        // "Title\nField: value" form the tests compare.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void eachScreenOpensAndListsTheShippedTracks() throws Exception {
        for (Class<? extends Audioplayer> screen : SCREENS) {
            Audioplayer activity = open(screen);
            assertTrue(activity.getTitle().toString().startsWith("Kenari "));
            assertEquals(screen.getSimpleName(), SHIPPED, shownTitles(activity));
        }
    }

    @Test
    public void aSecondOpenListsThePlaylistTheFirstSaved() throws Exception {
        // The first open finds no file and saves the shipped list (SAVED); clearing the manager's
        // current playlist makes the second open load that file (FRESH).
        open(Audioplayer_1583742461_5bbd889738.class);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1583742461_5bbd889738_PlaylistManager.readStatus(host.app));
        Audioplayer_1583742461_5bbd889738_PlaylistManager.setCurrentPlaylist(null);

        Audioplayer again = open(Audioplayer_1583742461_5bbd889738.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583742461_5bbd889738_PlaylistManager.readStatus(host.app));
        assertEquals(SHIPPED, shownTitles(again));
    }

    @Test
    public void tapOnAnUncachedTrackDownloadsAndPlaysIt() throws Exception {
        String url = server.url("/burung.wav");
        Audioplayer screen = openWithTrack(Audioplayer_1583745979_ab16f93b36.class, url);

        // The click starts services; host.run downloads the track and then plays it.
        track(screen).performClick();
        host.run();

        assertTrue(host.cache.hasCachedFile(url));
        assertTrue(Arrays.equals(AudioServer.bytes("/burung.wav"), Files.readAllBytes(Paths.get(host.cache.getFilePath(url)))));
        assertTrue(host.service(AudioService.class).player.isPlaying());
    }

    @Test
    public void tapOnACachedTrackPlaysItWithoutADownload() throws Exception {
        String url = server.url("/burung.wav");
        Audioplayer screen = openWithTrack(Audioplayer_1583751966_25d1527554.class, url);
        // Downloaded ahead and run, which does not start AudioService, as the next line checks.
        host.cache.downloadFile(url);
        host.run();
        assertNull(host.service(AudioService.class));

        track(screen).performClick();
        // The tap starts AudioService directly, seen as the next started service before anything
        // runs.
        assertEquals(AudioService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.run();

        assertTrue(host.service(AudioService.class).player.isPlaying());
        // One hit, from the download ahead of the tap, so playing did not fetch the track again.
        assertEquals(1, (int) server.hits.get("/burung.wav"));
    }

    @Test
    public void longPressShowsTheTagsOfTheDownloadedFile() throws Exception {
        String url = server.url("/burung.wav");
        // Tags go on the path the cache will store the download at, before it is downloaded.
        tag(AudioCacheMap.EMPTY.buildPath(url));
        Audioplayer screen = openWithTrack(Audioplayer_1583763991_83d5a47b2f.class, url);

        track(screen).performLongClick();
        host.run();

        CharSequence info = shownInfo();
        // startsWith, since lines after the year may follow.
        assertTrue(info.toString(), info.toString().startsWith("Burung\nArtist: Pak Budi\nAlbum: Kicau\nYear: 2020"));
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void longPressOnAFileWithoutTagsShowsTheItemsOwnFields() throws Exception {
        String url = server.url("/burung.wav");
        Audioplayer screen = openWithTrack(Audioplayer_1583423759_c20a9e679f.class, url);
        // This path has no tags, so the dialog falls back to the item's own fields.
        host.cache.downloadFile(url);
        host.run();

        track(screen).performLongClick();
        Host.idle();

        assertEquals("Burung\nDescription: A test song", shownInfo().toString());
    }

    @Test
    public void longPressWithAFailingDownloadShowsAToast() throws Exception {
        // A path the server serves nothing for, so the download fails.
        String url = server.url("/hilang");
        Audioplayer screen = openWithTrack(Audioplayer_1583737545_d66ee37607.class, url);

        track(screen).performLongClick();
        host.run();

        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(host.app.getString(R.string.unable_to_download, url), screen.downloadErrorMessage);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void eachScreensOwnHelpersShowInfoAndErrors() throws Exception {
        // No such file exists; the listener reads tags from whatever path the DownloadResult
        // names.
        tag("/tagged.wav");
        AudioItem item = new AudioItem("http://kenari/1.wav", "Satu", "Lagu satu", "song");
        for (Class<? extends Audioplayer> screen : SCREENS) {
            Audioplayer activity = open(screen);
            // Callbacks are called directly below, with no download behind them.
            Downloader.Listener listener = activity.createDownloadListener(item);

            listener.onDownloadFinished(new DownloadResult("/tagged.wav"));
            Host.idle();
            String tagged = shownInfo().toString();
            assertTrue(screen + tagged, tagged.startsWith("Satu\nArtist: Pak Budi\nAlbum: Kicau\n"));
            // (?s) lets .* cross newlines; the alternatives allow screens that show the year or
            // the genre, and the description or the path.
            assertTrue(screen + tagged, tagged.matches("(?s).*(Year: 2020|Genre: Birdsong).*(Lagu satu|http://kenari/1.wav)"));

            listener.onDownloadFinished(new DownloadResult("/untagged.wav"));
            Host.idle();
            assertTrue(screen + tagged, shownInfo().toString().matches("Satu\n(Description: Lagu satu|Path: http://kenari/1.wav)"));

            // The cancelled error leaves the message from the failed download in place; the toast
            // reset makes the check below see only the toast from the null result.
            listener.onError("putus", Downloader.ERROR_DOWNLOAD);
            listener.onError("batal", Downloader.ERROR_CANCELLED);
            ShadowToast.reset();
            // A result with no file path yields the unable_to_get_track_info toast.
            listener.onDownloadFinished(new DownloadResult(null));
            Host.idle();
            assertEquals("putus", activity.downloadErrorMessage);
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aNarrowScreenKeepsTwoColumns() throws Exception {
        Audioplayer screen = open(Audioplayer_1583729164_3f5a1636be.class);
        // Robolectric's default screen is narrow, which gives two columns.
        assertEquals(2, ((GridLayoutManager) trackList(screen).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void aWideScreenTakesColumnsNearTheReferenceWidth() throws Exception {
        Audioplayer screen = open(Audioplayer_1583729164_3f5a1636be.class);
        RecyclerView list = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1200, list.getWidth());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // attached again, it computes from the requested two columns, not from its own result
        ViewGroup content = (ViewGroup) list.getParent();
        content.removeView(list);
        content.addView(list);
        // Lets the reattached list finish whatever it posts before the count is read.
        Host.idle();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
