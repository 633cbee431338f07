/*
 * Unit tests of Playlist navigation, shuffling and identity on small in-memory playlists whose
 * tracks are named track0.mp3, track1.mp3 and so on, with the file name reused for the other track
 * fields.
 */
package com.cyvodor.olamide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size FILE tracks and sets the repeat mode directly on the field.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "FILE";
        }
        Playlist playlist = new Playlist.Builder("id", "name").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // A fresh playlist has no current track, so next starts at 0 and previous has nothing
        // before it; on the last track with repeat OFF, next gives -1 and leaves the index at 2.
        assertEquals(0, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, off.previous());
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only after a completion: from 1, COMPLETED returns 1 while MANUAL
        // moves on to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnce() {
        Playlist playlist = playlist(8, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertEquals(new HashSet<>(playlist.shuffleOrder).size(), 8);
        // Starting at the first shuffled index and following next until -1 must visit shuffleOrder
        // exactly in sequence.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        List<Integer> visited = new ArrayList<>(playlist.shuffleOrder.subList(0, 1));
        for (int index; (index = playlist.next(Playlist.AdvanceReason.COMPLETED)) != -1; ) {
            visited.add(index);
        }
        assertEquals(playlist.shuffleOrder, visited);
    }

    @Test
    public void sameAsComparesIdAndNameAndInvalidIndicesGiveNothing() {
        Playlist playlist = playlist(2, Playlist.RepeatMode.OFF);
        // isSameAs ignores size and repeat mode, so two playlists built with id "id" and name
        // "name" match.
        assertTrue(playlist.isSameAs(playlist(5, Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(playlist.isSameAs(new Playlist.Builder("other", "name").build()));
        assertFalse(playlist.isSameAs(null));
        // Index 2 is past the end of a two-track list, and a fresh playlist's index of -1 does not
        // count as a current index.
        assertNull(playlist.getItem(2));
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
    }
}
