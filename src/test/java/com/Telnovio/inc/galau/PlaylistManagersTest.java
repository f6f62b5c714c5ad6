/*
 * Runs the same checks against four playlist manager IntentServices, loaded by name through
 * reflection. Each parameter row names the manager, the player whose arrays an EXPAND adds, and
 * whether EXPAND keeps the tracks already present. setUp creates the service and records every
 * broadcast carrying the manager's prefix. handle calls onHandleIntent directly, idles the main
 * looper and returns the newest broadcast, which assertBroadcast checks against the status the
 * manager stores. Static helpers are reached through call, which accepts alternative method names
 * for each. Each test sets the current playlist through a static setter before an action and reads
 * it back afterwards.
 */
package com.Telnovio.inc.galau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The same checks over the four playlist managers, driven by the intents a player screen sends.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys use this one prefix for all four managers, while actions and broadcasts use the
     * manager's own prefix.
     */
    private static final String EXTRA = "com.Telnovio.inc.galau.PlaylistManager.extra.";

    // manager, player whose arrays EXPAND adds, whether EXPAND keeps the tracks already there
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The first manager is paired with another player's arrays, so its EXPAND is checked
        // against those.
        return Arrays.asList(new Object[][] {
            {"Audioplayer_1627875674_5ac477a053", "audioplayer_1627882325_e23a42ce63", true},
            {"Audioplayer_1627877366_520cec897c", "audioplayer_1627877366_520cec897c", false},
            {"Audioplayer_1627877674_4236ca6404", "audioplayer_1627877674_4236ca6404", true},
            {"Audioplayer_1627882325_e23a42ce63", "audioplayer_1627882325_e23a42ce63", true}});
    }

    private final Class<?> cls;
    private final String prefix;
    private final String player;
    private final boolean keepsTracks;
    private IntentService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(String manager, String player, boolean keepsTracks) throws Exception {
        // The class is found by name from the package, the manager and "_PlaylistManager". A
        // missing class throws here and fails construction.
        cls = Class.forName("com.Telnovio.inc.galau." + manager + "_PlaylistManager");
        // The prefix ends with a dot. The preferences name used in
        // statusHelpersReadTheStoredStatus drops that dot.
        prefix = "com.Telnovio.inc.galau." + manager + ".PlaylistManager.";
        this.player = player;
        this.keepsTracks = keepsTracks;
    }

    @Before
    public void setUp() {
        // The service is created but never started. Every intent reaches onHandleIntent by a
        // direct call on the test thread.
        service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // The receiver appends to broadcasts, which grows through the whole test and is never
        // cleared.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    // Calls the manager's static method of one of these names ("readStatus|getStatus").
    private Object call(String names, Object... args) throws Exception {
        for (Method m : cls.getDeclaredMethods()) {
            // Takes the first declared method whose name is one of the alternatives and whose
            // parameter count matches. Parameter types are not compared, so arguments of the wrong
            // type fail inside invoke. Invoking with a null receiver works only for static
            // methods.
            if (Arrays.asList(names.split("\\|")).contains(m.getName()) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    private Intent intent(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action);
        // Extras come as key/value pairs, and an odd count throws on the missing value. For
        // example, "FILENAME", "old.json", "MAX_AGE_MILLISECS", hour gives two extras.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // The typed putExtra is chosen from the runtime type, so a long such as hour or 0L is
            // stored as a long extra. Any other value, null included, is cast to String.
            if (value instanceof Integer) intent.putExtra(key, (int) value);
            else if (value instanceof Long) intent.putExtra(key, (long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (boolean) value);
            else intent.putExtra(key, (String) value);
        }
        return intent;
    }

    // EXPAND with the player's four arrays, and more extras.
    private Intent expand(Object... more) {
        // The caller's pairs go in first, then the four array ids.
        Intent intent = intent("EXPAND", more);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, TRACK_TYPES becomes the id of the player's "_track_types" array.
            // getIdentifier returns 0 when that name is absent.
            intent.putExtra(EXTRA + kind + "_RES_ID", array(kind.toLowerCase()));
        }
        return intent;
    }

    // Hands the intent to the worker as the host would, and returns the last broadcast.
    private Intent handle(Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only when the manager class itself declares it.
        Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        // Local broadcasts are delivered on the main looper, so they reach the list only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was ever broadcast. If this intent sent nothing, an older broadcast is
        // returned.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertBroadcast(String broadcast, PlaylistStatus status, Intent last) throws Exception {
        assertEquals(prefix + "broadcast." + broadcast, last.getAction());
        // Only ERROR and PLAYLIST_NOT_LOADED are checked for a STATUS extra. The stored status is
        // compared for every broadcast.
        if (broadcast.equals("ERROR") || broadcast.equals("PLAYLIST_NOT_LOADED")) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(status, call("readStatus|getStatus", service));
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist|getLoadedPlaylist");
    }

    private int array(String kind) {
        return service.getResources().getIdentifier(player + "_" + kind, "array", service.getPackageName());
    }

    /**
     * Flattens each track to "path|title|description|trackType" so ordered track lists compare as
     * strings.
     */
    private static List<String> rows(List<AudioItem> tracks) {
        List<String> rows = new ArrayList<>();
        for (AudioItem t : tracks) {
            rows.add(t.path + "|" + t.title + "|" + t.description + "|" + t.trackType);
        }
        return rows;
    }

    /**
     * Leaves the new "saved" playlist current after writing it.
     */
    private void saveOne(String filename) throws Exception {
        call("setCurrentPlaylist|setLoadedPlaylist", new Playlist("saved", "Saved"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, handle(intent("SAVE", "FILENAME", filename)));
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        Playlist playlist = new Playlist("road", "Road trip");
        playlist.tracks.add(new AudioItem("/sdcard/Music/old.mp3", "Old", "Kept", "audio"));
        call("setCurrentPlaylist|setLoadedPlaylist", playlist);
        // One EXPAND with SAVE_AFTER_EXPANDING must send PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, so the newest broadcast is the save.
        Intent saved = handle(expand("FILENAME", "road.json", "SAVE_AFTER_EXPANDING", true));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED, saved);
        Intent expanded = broadcasts.get(broadcasts.size() - 2);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("road", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded playlist must be the same instance the manager holds as current.
        assertSame(current(), AudioService.expandedPlaylist);

        // Expected rows are the kept track when keepsTracks is set, followed by each array row in
        // array order.
        List<String> expected = new ArrayList<>(keepsTracks ? rows(playlist.tracks) : new ArrayList<>());
        Resources res = service.getResources();
        String[] files = res.getStringArray(array("files"));
        for (int i = 0; i < files.length; i++) {
            expected.add(files[i] + "|" + res.getStringArray(array("titles"))[i] + "|"
                + res.getStringArray(array("descriptions"))[i] + "|" + res.getStringArray(array("track_types"))[i]);
        }
        // The arrays hold two entries here, giving 3 rows when the track is kept and 2 when it is
        // not.
        assertEquals(keepsTracks ? 3 : 2, expected.size());
        // The playlist passed in still has its single track, so expansion did not append to that
        // object.
        assertEquals(1, playlist.tracks.size());

        // Clearing the current playlist forces the next one to come from the file.
        call("setCurrentPlaylist|setLoadedPlaylist", (Object) null);
        Intent loaded = handle((Intent) call("createLoadIntent|buildLoadIntent", service, "road.json"));
        assertBroadcast("PLAYLIST_LOADED", PlaylistStatus.FRESH, loaded);
        assertEquals("road", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("road.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist back = current();
        assertEquals("road", back.id);
        assertEquals("Road trip", back.name);
        // The file must hold the same rows in the same order that the expansion produced.
        assertEquals(expected, rows(back.tracks));
        assertSame(back, AudioService.loadedPlaylist);
    }

    @Test
    public void loadChecksAgeAndRejectsMissingAndUnnamedFiles() throws Exception {
        saveOne("old.json");
        File file = service.getFileStreamPath("old.json");
        long hour = 60 * 60 * 1000L;
        // With a one-hour maximum age, a file dated half an hour back is fresh. A file two hours
        // back is stale, and so is one dated two hours ahead.
        for (long shift : new long[] {-hour / 2, -2 * hour, 2 * hour}) {
            assertTrue(file.setLastModified(System.currentTimeMillis() + shift));
            // A file counts as fresh only when it is younger than an hour and not dated in the
            // future.
            boolean fresh = shift > -hour && shift < 0;
            assertBroadcast(fresh ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED", fresh ? PlaylistStatus.FRESH
                : PlaylistStatus.STALE, handle(intent("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", hour)));
        }
        call("setCurrentPlaylist|setLoadedPlaylist", (Object) null);
        // A missing file reports NOT_FOUND even with a zero maximum age.
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND,
            handle(intent("LOAD", "FILENAME", "missing.json", "MAX_AGE_MILLISECS", 0L)));
        // An empty filename without a maximum age is an ERROR_LOADING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, handle(intent("LOAD", "FILENAME", "")));
        // The failed loads leave the current playlist null.
        assertNull(current());
    }

    @Test
    public void saveAndExpandNeedAPlaylistAndSaveAName() throws Exception {
        call("setCurrentPlaylist|setLoadedPlaylist", (Object) null);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "FILENAME", "none.json")));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, handle(expand()));
        // The failed SAVE must not create the file.
        assertFalse(service.getFileStreamPath("none.json").exists());
        call("setCurrentPlaylist|setLoadedPlaylist", new Playlist("p", "P"));
        // A current playlist is present here, so this case fails only on the empty name.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "FILENAME", "")));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        saveOne("saved.json");
        Playlist playlist = current();
        // CANCEL is delivered through onStartCommand and not onHandleIntent. It then holds for
        // both intents that follow.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING,
            handle((Intent) call("createLoadIntent|buildLoadIntent", service, "saved.json")));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, handle(expand()));
        // The cancelled load must not replace the current playlist.
        assertSame(playlist, current());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus|getStatus", service));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // The status is stored as the enum's name under STATUS. commit writes synchronously,
            // so the next read sees it.
            service.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                .putString("STATUS", status.name()).commit();
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status, call("readStatus|getStatus", service));
            assertEquals(expanding, call("isExpanding", service));
            // EXPANDING counts as loading and as saving, while LOADING and SAVING count only for
            // their own helper.
            assertEquals(expanding || status == PlaylistStatus.LOADING, call("isLoading|isLoadingOrExpanding", service));
            assertEquals(expanding || status == PlaylistStatus.SAVING, call("isSaving|isSavingOrExpanding", service));
        }
    }
}
