package com.Telnovio.inc.galau;

// The tags read from a track's file; albumArt is the path of its saved embedded picture, or "".
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String albumArt;

    TrackInfo(String artist, String album, String genre, String albumArt) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.albumArt = albumArt;
    }
}
