package com.Telnovio.inc.galau;

// What the track info dialog shows of a track.
final class TrackDetails {
    final String artist;
    final String album;
    final String albumArt;
    final String genre;

    TrackDetails(String artist, String album, String albumArt, String genre) {
        this.artist = artist;
        this.album = album;
        this.albumArt = albumArt;
        this.genre = genre;
    }
}
