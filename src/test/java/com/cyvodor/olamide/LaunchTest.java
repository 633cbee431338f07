/*
 * Launches the audio and gallery screens from launcher-style intents, lays their lists out at a
 * fixed phone size and prints a text snapshot of each screen before checking rows and controls.
 * launch calls host.run() after setup so the activity is returned only once that call has
 * returned. rows then measures and lays out the list so its children exist, and text flattens
 * those views into strings for printing and matching.
 */
package com.cyvodor.olamide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts each launcher entry of the manifest as the launcher does and prints what its screen
 * shows; also the README's way to start the app in its host.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Collects the class names of every activity in the app's package that answers a MAIN/LAUNCHER
     * intent, so the manifest entries can be checked without starting anything.
     */
    static List<String> launcherEntries(AppHost host) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    static <T extends Activity> T launch(AppHost host, Class<T> type) throws Exception {
        // setClass targets the requested activity directly but keeps the launcher action and
        // category, so the activity receives the same intent shape the launcher sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        host.run();
        return controller.get();
    }

    /**
     * Lays the list out on a phone-sized screen and returns its rows.
     */
    static List<View> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // EXACTLY specs fix the list at 480x1600 so layout creates child views without a window;
        // only rows that fit in that height become children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /**
     * A TextView gives its own text, and a group joins its children's non-empty texts with " | "
     * (children "A" and "B" give "A | B"). The visibility checked is the group's own, so a group
     * that is not VISIBLE yields an empty string, while a TextView's text is returned whatever its
     * visibility.
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (child.length() > 0 && view.getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    @Test
    public void launcherOpensAudioScreenWithTracksAndIdleControls() throws Exception {
        AppHost host = new AppHost();
        // containsAll allows extra launcher entries; only these two screens must be present.
        assertTrue(launcherEntries(host).containsAll(Arrays.asList(Audio375795.class.getName(), Gallery169985.class.getName())));
        Audio375795 audio = launch(host, Audio375795.class);
        String title = ((AppCompatActivity) audio).getSupportActionBar().getTitle().toString();
        List<View> rows = rows(audio);
        System.out.println("Screen: " + title);
        System.out.println("  controls: " + text(audio.findViewById(R.id.music_controls)));
        for (View row : rows) {
            System.out.println("  row: " + text(row));
        }
        assertEquals(audio.getString(R.string.Audio375795_activity_title), title);
        String[] titles = audio.getResources().getStringArray(R.array.Audio375795_track_titles);
        assertEquals(titles.length, rows.size());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(text(rows.get(i)).contains(titles[i]));
        }
        // With nothing playing, the controls must be idle: the no-track label, a zero total time,
        // and Play shown in place of Pause.
        assertEquals(audio.getString(R.string.no_track), ((TextView) audio.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) audio.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, audio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void launcherOpensGalleryWithOneThumbnailPerPhoto() throws Exception {
        AppHost host = new AppHost();
        Gallery169985 gallery = launch(host, Gallery169985.class);
        String title = ((AppCompatActivity) gallery).getSupportActionBar().getTitle().toString();
        List<View> rows = rows(gallery);
        System.out.println("Screen: " + title);
        System.out.println("  thumbnails: " + rows.size());
        assertEquals(gallery.getString(R.string.Gallery169985_activity_title), title);
        assertEquals(gallery.getResources().getStringArray(R.array.Gallery169985_photo_index_files).length, rows.size());
        for (View row : rows) {
            assertTrue(row.findViewById(R.id.thumbnail) instanceof ImageView);
        }
    }
}
