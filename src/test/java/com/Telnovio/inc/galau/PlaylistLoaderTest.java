/*
 * Saves an empty playlist to p.json, marks a fresh loader CANCELLED and loads that file.
 * isCancelled must still report true after the load.
 */
package com.Telnovio.inc.galau;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    // A cancel set by the service's onStartCommand while a load runs must outlast the load.
    @Test
    public void cancelSticksThroughALoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saving first means the load meets a real file rather than failing early.
        new Playlist.PlaylistLoader(new Playlist("p", "P")).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "p.json");
        assertTrue(loader.isCancelled());
    }
}
