package com.Telnovio.inc.galau;

// One track of a playlist: where it is, its title, its description and its type.
final class AudioItem {
    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
