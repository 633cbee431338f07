package com.cyvodor.olamide;

/**
 * Posted when progress dialog 3 opens with no track to query: removes it.
 */
public class TrackInfoDismissAction implements Runnable {
    private final Audio375795 audio;

    public TrackInfoDismissAction(Audio375795 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
    }
}
