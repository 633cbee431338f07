package com.cyvodor.olamide;

/**
 * Hands a live stream's status to the audio screen. A failed URL becomes the screen's lastBadUrl,
 * so the next request for it opens the info at once without a query.
 */
public class MetadataRemoteCallbacks {
    private final Audio375795 audio;
    private final AudioItem item;

    public MetadataRemoteCallbacks(Audio375795 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Called on the task's background thread; lastBadUrl is volatile for that reason.
     */
    void onFetchFailed(String url) {
        audio.lastBadUrl = url;
    }

    void onFetched(ShoutcastInfo shoutcastInfo) {
        Audio375795.deliverTrackInfo(audio, item, shoutcastInfo);
    }
}
