package com.cyvodor.olamide;

/**
 * Posted when a track's metadata cannot be read: replaces progress dialog 3 with info dialog 2
 * showing what the item itself holds (title and description).
 */
public class TrackInfoFailureAction implements Runnable {
    private final Audio375795 audio;
    private final AudioItem item;

    public TrackInfoFailureAction(Audio375795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Audio375795.setTrackInfo(audio, item, ShoutcastInfo.empty());
        Audio375795.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
