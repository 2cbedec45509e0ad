package com.valvoria.didi.kempot.offline.ambyar;

/**
 * One track of a playlist. Only a track of type "file" has tags to read; info holds them once
 * they are read.
 */
class AudioItem {
    String title;
    String path;
    String description;
    String type;
    TrackInfo info;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }

    boolean hasFile() {
        return "file".equals(type);
    }
}
