package com.Telnovio.inc.galau;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Reads the tags of a track's file in the background with the platform's MediaMetadataRetriever.
// A failure is reported first with onTrackInfoError: -1 the file can't be read, -2 the track is a
// stream (its tags are not read), -3 the file holds no track info. It always ends with onTrackInfo,
// whose info is null when nothing was read, unless it was stopped with interrupt(): then it reports nothing more.
final class TrackInfoRetriever extends Thread {

    interface TrackInfoListener {
        void onTrackInfo(TrackInfo trackInfo);
        void onTrackInfoError(String path, int errorType);
    }

    private final String path;
    private final File albumArtDirectory;
    private final TrackInfoListener listener;

    TrackInfoRetriever(String path, File albumArtDirectory, TrackInfoListener listener) {
        this.path = path;
        this.albumArtDirectory = albumArtDirectory;
        this.listener = listener;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        if (URLUtil.isNetworkUrl(path)) {
            // A stream is never opened: the -2 error is followed by onTrackInfo(null).
            if (!isInterrupted()) listener.onTrackInfoError(path, -2);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Only all three tags missing counts as no info; one tag is enough, and the
                // missing ones become "".
                if (artist == null && album == null && genre == null) {
                    if (!isInterrupted()) listener.onTrackInfoError(path, -3);
                } else {
                    info = new TrackInfo(text(artist), text(album), text(genre),
                        saveAlbumArt(retriever.getEmbeddedPicture()));
                }
            } catch (RuntimeException e) {
                // setDataSource: the file is missing or can't be opened
                if (!isInterrupted()) listener.onTrackInfoError(path, -1);
            } finally {
                // Runs on every path, including a failed setDataSource. release() is declared to
                // throw IOException, so that is caught here.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Checked again here, so an interrupt during the read drops the final callback even if an
        // error was already reported.
        if (!isInterrupted()) {
            listener.onTrackInfo(info);
        }
    }

    private static String text(String tag) {
        return tag != null ? tag : "";
    }

    // Writes the embedded picture to a file and returns its path ("" when there is none)
    private String saveAlbumArt(byte[] picture) {
        if (picture == null) {
            return "";
        }
        // The name comes from the path's hash, so the same track always overwrites its own file,
        // and two paths with equal hashes share one file.
        File file = new File(albumArtDirectory, "album_art_" + Integer.toHexString(path.hashCode()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
            return file.getPath();
        } catch (IOException e) {
            // A write failure reads the same as having no picture.
            return "";
        }
    }
}
