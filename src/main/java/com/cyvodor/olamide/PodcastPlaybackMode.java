package com.cyvodor.olamide;

/**
 * How remote tracks are played: STREAM plays them from their URL.
 */
public enum PodcastPlaybackMode {
    STREAM
}
