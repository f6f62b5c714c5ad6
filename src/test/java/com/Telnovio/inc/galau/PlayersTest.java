/*
 * Checks the three player screens listed in SCREENS under Robolectric. Each must show its titled
 * track list, built by a LOAD and an EXPAND on the first launch and by a LOAD alone on the second.
 * Clicking a track must end in an info dialog or a toast. Screens open through StartApp.launch,
 * and StartApp.host runs the services they start and returns the actions it ran. trackInfo drives
 * one click through progress dialog 3, the screen's retriever and the main looper. The saved
 * playlist file and the LocalBroadcastManager instance carry over between launches, so every
 * screen is destroyed in a finally block.
 */
package com.Telnovio.inc.galau;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Each test destroys the screens it opens, even on failure: LocalBroadcastManager's instance outlives a test.
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Each row holds the screen class, the string id of its expected title and the array id of its
     * expected track titles. Rows are read by index and cast, so the order of the three cells
     * matters.
     */
    private static final Object[][] SCREENS = {
        {Audioplayer_1627877366_520cec897c.class, R.string.audioplayer_1627877366_520cec897c_name,
            R.array.audioplayer_1627877366_520cec897c_titles},
        {Audioplayer_1627877674_4236ca6404.class, R.string.audioplayer_1627877674_4236ca6404_name,
            R.array.audioplayer_1627877674_4236ca6404_titles},
        {Audioplayer_1627882325_e23a42ce63.class, R.string.audioplayer_1627882325_e23a42ce63_name,
            R.array.audioplayer_1627882325_e23a42ce63_titles},
    };

    /**
     * Copies the adapter's items in order, casting each to String. The adapter must be set and
     * must hold strings, or the test fails with a NullPointerException or a ClassCastException.
     */
    private static List<String> listed(ListActivity screen) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    // Opened twice: the first time the screen expands its arrays and saves them, the second it loads the saved file
    @Test
    public void eachScreenShowsItsTracksExpandedThenLoaded() throws Exception {
        for (Object[] row : SCREENS) {
            // Expected values come from the app's resources, so the test follows whatever the
            // arrays hold rather than fixed text.
            String name = StartApp.app().getString((Integer) row[1]);
            List<String> tracks = asList(StartApp.app().getResources().getStringArray((Integer) row[2]));

            ActivityController<? extends ListActivity> first = StartApp.launch((Class<?>) row[0]);
            try {
                // host() must come straight after launch. It returns the ran actions in order, and
                // list equality fails on any extra, missing or reordered service run.
                assertEquals(asList("LOAD", "EXPAND"), StartApp.host());
                assertEquals(name, first.get().getTitle());
                assertEquals(tracks, listed(first.get()));
                ((PlayerScreen) first.get()).setCurrentPlaylist(null);
            } finally {
                // Destroying the first screen before the second launch keeps two screens from
                // listening on the shared broadcast manager at once.
                first.destroy();
            }
            ActivityController<? extends ListActivity> second = StartApp.launch((Class<?>) row[0]);
            try {
                // Only a LOAD runs now, so the file written during the first launch must be found
                // and accepted.
                assertEquals(asList("LOAD"), StartApp.host());
                assertEquals(name, second.get().getTitle());
                assertEquals(tracks, listed(second.get()));
            } finally {
                second.destroy();
            }
        }
    }

    // Clicks a track and waits for the retriever; returns the toast's text, or dialog 2's title and message.
    // (Robolectric's removeDialog forgets a dialog without dismissing it.)
    private static String trackInfo(PlayerScreen screen, int position) throws Exception {
        // Clearing toasts makes sure a toast from an earlier click is not read as the result of
        // this one.
        ShadowToast.reset();
        ShadowActivity shadow = shadowOf(screen);
        ListView list = screen.getListView();
        // The row view is built fresh from the adapter, and position and id are both passed as the
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The progress dialog must already be showing before the retriever has finished.
        assertTrue(shadow.getDialogById(3) instanceof ProgressDialog && shadow.getDialogById(3).isShowing());
        // After the retriever ends, idling the main looper runs the work it posted, which must
        // remove dialog 3 and show the result.
        screen.retriever.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getDialogById(3));
        // A toast takes priority, so dialog 2 is not inspected when any toast was shown.
        if (ShadowToast.shownToastCount() > 0) {
            return "toast " + ShadowToast.getTextOfLatestToast();
        }
        // The cast fails if dialog 2 is not an AlertDialog. The result joins title and message
        // with ": ", for example "Tagged: Artist\nAlbum\n" plus the path.
        AlertDialog dialog = (AlertDialog) shadow.getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    // Tags read: dialog 2 with them; a file that can't be read or has no tags: the toast; a stream: dialog 2
    // with the title and no details (right after a toast, so the error recorded for it must be cleared)
    @Test
    public void trackInfoEndsInDialogWithTheTagsOrInTheToast() throws Exception {
        // None of these files is created. The shadow retriever answers for the paths from the
        // metadata and exceptions registered below.
        String dir = StartApp.app().getFilesDir().getPath();
        String tagged = dir + "/tagged.mp3";
        String stream = "http://localhost/stream.mp3";
        // Tags are registered only for the tagged path. The untagged path gets neither tags nor an
        // exception.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        // what the platform's setDataSource throws for a file it can't open
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(dir + "/missing.mp3"),
            new IllegalArgumentException());
        // Clicks go to positions 0 to 3 in this order: tagged, missing, stream, untagged. Results
        // therefore alternate between dialog and toast.
        Playlist playlist = new Playlist("tracks", "Tracks");
        playlist.tracks.add(new AudioItem(tagged, "Tagged", "About Tagged", "audio"));
        playlist.tracks.add(new AudioItem(dir + "/missing.mp3", "Missing", "About Missing", "audio"));
        playlist.tracks.add(new AudioItem(stream, "Stream", "About Stream", "stream"));
        playlist.tracks.add(new AudioItem(dir + "/untagged.mp3", "Untagged", "About Untagged", "audio"));
        // The row index matches SCREENS. The first screen shows artist, album and path, the second
        // adds genre, and the third shows the track's description in place of the path.
        String[][] dialogs = {  // per screen: dialog 2 of the tagged file, of the stream
            {"Tagged: Artist\nAlbum\n" + tagged, "Stream: " + stream},
            {"Tagged: Artist\nAlbum\nGenre\n" + tagged, "Stream: " + stream},
            {"Tagged: Artist\nAlbum\nGenre\nAbout Tagged", "Stream: About Stream"},
        };
        // The prefix matches the text trackInfo returns for a toast.
        String toast = "toast " + StartApp.app().getString(R.string.unable_to_get_track_info);
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends ListActivity> controller = StartApp.launch((Class<?>) SCREENS[i][0]);
            // Runs the services started by the launch and discards their list before the test's
            // own playlist is set.
            StartApp.host();
            PlayerScreen screen = (PlayerScreen) controller.get();
            screen.setCurrentPlaylist(playlist);
            // The broadcast goes through the screen's own broadcast manager with its prefix.
            // Idling the main looper delivers it before any click.
            LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent(screen.getPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            shadowOf(Looper.getMainLooper()).idle();
            try {
                assertEquals(dialogs[i][0], trackInfo(screen, 0));
                // The missing file fails in the retriever with the IllegalArgumentException
                // registered above.
                assertEquals(toast, trackInfo(screen, 1));
                assertEquals(dialogs[i][1], trackInfo(screen, 2));
                assertEquals(toast, trackInfo(screen, 3));
            } finally {
                controller.destroy();
            }
        }
    }
}
