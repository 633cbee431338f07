/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, plays it through a bound
 * AudioService, and offers per-track actions such as setting a ringtone, sharing, caching and
 * track info. The playlist is either built in onCreate from four parallel resource arrays or
 * loaded, expanded and saved by Audio375795_PlaylistManager, whose results come back as local
 * broadcasts. The activity keeps its own playlist and hands it to the service.
 * isServicePlaylistCurrent decides whether service state may drive the seek bar, title and
 * buttons. onStart binds and registers receivers, onServiceConnected reconciles the playlists, and
 * onStop undoes both.
 */
package com.cyvodor.olamide;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the control buttons and as the track-click and context-menu
 * listener for the list. onCreate wires the buttons, and updatePlaylistAdapter passes this
 * instance to PlaylistAdapter.
 */
public class Audio375795
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so one navigator is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    /**
     * Background color last taken from the toolbar swatch; onToolbarSwatchReady applies it to the
     * controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state. Comparing it with the no_track string decides whether
     * updateSeekBar and the service receiver overwrite the title.
     */
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy. onServiceDisconnected leaves it
     * set, so audioServiceBound, not this field, tells whether the binding is live. Most callers
     * null-check it and otherwise do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection. Cache actions call it directly when present; otherwise
     * they start AudioCacheService with an intent carrying the same uri.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads this activity's fields off the
     * main thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog's content. It is inflated in onCreateDialog(2), filled by
     * onPrepareDialog(2) and read in onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate, reset to 0 whenever new info is shown, and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are the dialog's content. setTrackInfo fills them, a null or empty
     * value hides that section in onPrepareDialog, and all of them survive recreation through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared once the info
     * is shown or the fetch fails or is cancelled. A non-null value is saved as
     * "GettingTrackInfo", and onCreate counts a restored one as track info in progress when
     * choosing the playlist's maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    AsyncTaskBase trackInfoTask;
    /**
     * URL compared by isNewUrl: a live stream whose uri equals it gets no remote metadata fetch.
     * It is volatile, so a write on one thread is visible to reads on others, and it survives
     * recreation under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist manager's load and expand cycle instead of
     * being built in onCreate. It gates saving in onStop and reloading in onRestart, and it is
     * saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and it is cleared after use so that a later reconnect does not restart playback.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * replays the start, and the flag survives recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. Dismissing or cancelling that dialog
     * clears it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioPlaylistAdapter audioPlaylistAdapter;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate looks it up once, and share text falls back to the app
     * name it refers to.
     */
    int appNameResId = -1;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) and the track index waiting on a
     * permission answer; both are -1 when nothing is pending. They carry the request across the
     * permission dialog, the system settings screen and onRequestPermissionsResult, which reads
     * the index back. The type also serves as the permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PodcastPlaybackMode playbackMode = PodcastPlaybackMode.STREAM;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time texts.
     * indicatorColor is the tint of an inactive shuffle or repeat indicator. applyControlColor may
     * replace both from the theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * audioServiceBinding is true from a bindService call until onStop. Together with
     * audioServiceBound it keeps onStart from binding twice and tells onStop there is a binding to
     * undo.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches for the context and options menus. Each is true here; a false one removes
     * its entry and turns its action into a no-op.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time text; the blinker flips it
     * on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its messages run on the thread that constructed the activity.
     * Track info results and dialogs are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayFirstTrack and is cleared after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, adopts the service and reconciles playlists. A non-empty service playlist that
     * isSameAs this one replaces the activity's copy, so both share one object. An empty or
     * missing one is replaced by the activity's playlist. A different non-empty one is left alone.
     * Pending auto-play then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The later null checks guard the case where the reference holds no service.
            Audio375795.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            Audio375795.this.audioServiceBound = true;
            // Refreshes the controls from the service's state before any playlist hand-over; the
            // seek bar stays disabled unless the service already holds this screen's playlist.
            Audio375795.this.updateSeekBar();
            // A service already paused on this playlist makes the elapsed time blink, as a Paused
            // broadcast would.
            if (Audio375795.this.audioService != null && Audio375795.this.isServicePlaylistCurrent()
                    && Audio375795.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio375795.startTimeBlink(Audio375795.this);
            }
            if (Audio375795.this.playlist != null && Audio375795.this.audioService != null) {
                Playlist servicePlaylist = Audio375795.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's object means shuffle order, current index and player
                    // state are read from the very instance the service plays, and the adapter is
                    // pointed at it too.
                    if (Audio375795.this.playlist.isSameAs(servicePlaylist)) {
                        Audio375795.this.playlist = servicePlaylist;
                        Audio375795.this.audioService.retryCount = 0;
                        // isCacheListEnabled always returns false, so setAutoPlay receives false
                        // on each hand-over.
                        Audio375795.this.audioService.setAutoPlay(Audio375795.isCacheListEnabled());
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio375795.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With nothing to play, the service takes the activity's playlist and a zero
                    // retry count.
                    Audio375795.this.audioService.setPlaylist(Audio375795.this.playlist);
                    Audio375795.this.audioService.retryCount = 0;
                    Audio375795.this.audioService.setAutoPlay(Audio375795.isCacheListEnabled());
                }
                // Only one auto-play request is honoured: a specific track takes precedence over
                // the first track. Both flags are cleared so that a later reconnect does not
                // restart playback.
                if (Audio375795.this.autoPlayTrack >= 0) {
                    Audio375795.this.playTrack(Audio375795.this.autoPlayTrack);
                    Audio375795.clearAutoPlayTrack(Audio375795.this);
                    Audio375795.clearAutoPlayFirstTrack(Audio375795.this);
                } else if (Audio375795.this.autoPlayFirstTrack) {
                    Audio375795.this.playTrack(0);
                    Audio375795.clearAutoPlayFirstTrack(Audio375795.this);
                }
            }
            // The indicators are read from the persisted modes, not from the service.
            Audio375795.updateModeIndicators(Audio375795.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps pointing at the disconnected service.
            Audio375795.this.audioServiceBound = false;
        }
    };
    /**
     * On connect, makes "audio_cache.dat" the service's current cache file. A cache already open
     * under another non-empty name is registered and saved first. An unnamed one is switched with
     * true as the second argument, and an absent one with false. Then, if isNotFound does not
     * report the screen-specific cache file and it is not current, AudioCacheLoader is asked to
     * merge it and delete it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio375795.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            Audio375795.this.cacheServiceBound = true;
            AudioCacheService audioCacheService = Audio375795.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentName)) {
                        if (audioCacheService.currentName == null || audioCacheService.currentName.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentName, audioCacheService.currentCache);
                            audioCacheService.saveCache(audioCacheService.currentName);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            if ("Audio375795_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio375795_cache.dat")
                    && !"Audio375795_cache.dat".equals(audioCacheService.currentName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", "Audio375795_cache.dat");
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio375795.this.cacheServiceBound = false;
            // The adapter reference is dropped along with the cache binding.
            Audio375795.clearAudioPlaylistAdapter(Audio375795.this);
        }
    };
    /**
     * Each tick of the Blinker flips the current-time text. startTimeBlink posts the first tick,
     * and stopTimeBlink cancels pending ones and leaves the text visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio375795.this.timeCurrentView != null) {
                // Toggles between VISIBLE and INVISIBLE rather than GONE, so the time
                // keeps its space and the other controls do not shift.
                Audio375795.this.timeCurrentView.setVisibility(Audio375795.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio375795.this.blinkVisible = !Audio375795.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. Each run copies the position into the seek
     * bar and the elapsed-time text, and reposts itself only while isPlaying is still true, so the
     * chain ends on its own when playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio375795.this.audioService != null) {
                if (Audio375795.this.seekBar != null) {
                    int position = Audio375795.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio375795.this.seekBar.setProgress(position);
                        Audio375795.this.setTimeCurrent(Audio375795.formatTime(position));
                    } else {
                        Audio375795.this.seekBar.setProgress(position);
                        Audio375795.this.setTimeCurrent("0:00");
                    }
                    if (Audio375795.this.audioService.isPlaying()) {
                        Audio375795.this.seekBar.postDelayed(Audio375795.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Each static clear helper resets one field and returns the value it stored; callers here
     * ignore the result.
     */
    static int clearAutoPlayTrack(Audio375795 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFirstTrack(Audio375795 audio) {
        audio.autoPlayFirstTrack = false;
        return false;
    }

    static AudioPlaylistAdapter clearAudioPlaylistAdapter(Audio375795 audio) {
        audio.audioPlaylistAdapter = null;
        return null;
    }

    /**
     * Builds the share message from the item's tags. Example: title "Song", artist "Band", album
     * "Live" and year "1999" give "Song (Band, Live, 1999)". Without the artist this becomes "Song
     * (Live, 1999)", and with only a year it becomes "Song (1999)". A remote item adds a space and
     * its uri. With no title the bare uri is used; with neither, the empty string goes into the
     * listening_to format.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        // An artist with an album joins them with ", "; the year, if any, follows
                        // after another ", ".
                        details = hasAlbum ? details + artist + ", " + album : details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so a remote item always gets the title, one
                // space, then the uri.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request in pendingSoundType and pendingTrackIndex, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted before setting the sound. If it is not granted, the system
     * request uses the sound type as request code, after a rationale dialog when one is asked for,
     * and onRequestPermissionsResult finishes the job. If it is granted, the type is mapped to a
     * RingtoneManager type, the sound is set and the pending values are cleared.
     */
    private void setTrackAsSoundWithPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any other button drops
                        // the pending request, and so does cancelling the dialog.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio375795.clearPendingSoundType(Audio375795.this);
                                    Audio375795.clearPendingTrackIndex(Audio375795.this);
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingSoundType at click time, so
                                // it matches the type stored when the dialog opened.
                                ActivityCompat.requestPermissions(Audio375795.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio375795.this.pendingSoundType);
                                return;
                            default:
                                {
                                    Audio375795.clearPendingSoundType(Audio375795.this);
                                    Audio375795.clearPendingTrackIndex(Audio375795.this);
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio375795.clearPendingSoundType(Audio375795.this);
                        Audio375795.clearPendingTrackIndex(Audio375795.this);
                    }
                });
                return;
            }
            // With no rationale needed, the request goes out at once; the pending values stay set
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        int ringtoneType;
        // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets nothing
        // but still clears the pending request.
        switch (soundType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setTrackAsSound(trackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setTrackAsSound(trackIndex, ringtoneType);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAge is in milliseconds. Callers pass one day or 0.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file.
        // PlaylistManagerReceiver then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, in which case
        // it expands the playlist from resources.
        Intent intent = new Intent("com.cyvodor.olamide.Audio375795.PlaylistManager.action.LOAD", null, this,
                Audio375795_PlaylistManager.class);
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.FILENAME", "Audio375795_playlist.json");
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for one item. With stream info other than ShoutcastInfo.empty(),
     * the title gains two line separators and the stream's song title, when there is one, and a
     * five-line status block is built. Example: "Radio" with song "Tune" becomes "Radio", a blank
     * line, then "Tune". Otherwise only the item title is kept and there is no status. Artist,
     * album and year are always emptied, so their sections stay hidden.
     */
    static void setTrackInfo(Audio375795 audio, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String str;
        // The comparison with empty() is by reference, so only that exact instance counts as no
        // info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            audio.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + property + property + shoutcastInfo.getSongTitle() : audioItem.title;
            str = new StringBuilder()
                    .append(audio.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                    .append(property)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners)).append(property)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners)).append(property)
                    .append(audio.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            audio.trackInfoTitle = audioItem.title;
            str = "";
        }
        audio.trackInfoShoutcast = str;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = audioItem.description;
    }

    /**
     * Shows fetched info, or empty info for a known bad URL, and drops the task and item because
     * the fetch is over. The dialog work is posted to the handler. There, after the fields are
     * filled and the scroll is reset to the top, the progress dialog (id 3) is replaced by the
     * info dialog (id 2).
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio375795.this.removeDialog(3);
                    Audio375795.setTrackInfo(Audio375795.this, audioItem, shoutcastInfo);
                    Audio375795.resetTrackInfoScroll(Audio375795.this);
                    Audio375795.this.showingTrackInfo = true;
                    Audio375795.this.showDialog(2);
                    Audio375795.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor, and SHUFFLE tints it with
     * controlColor. Any other value falls back to the dim look. Nothing happens when the layout
     * has no shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies the mode to both playlists, refreshes the indicator, persists it under
     * "PLAYLIST_MODE" and shows the message when one is given. Turning shuffle on reshuffles the
     * activity's playlist, and the service's playlist copies that order so both sides agree. The
     * copy needs matching sizes. Example: a five-entry shuffle order is copied to five service
     * items, six service items make the service shuffle on its own, and an empty service list
     * always takes the copy.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist current = this.playlist;
                boolean copied = false;
                if (current != null) {
                    Playlist source = this.playlist;
                    if (source != null && source.shuffleOrder != null && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || source.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(source.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the plain repeat icon, dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, and both end up tinted with controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, refreshes the indicator,
     * persists it under "REPEAT_MODE" and shows any non-empty message. The persisted value is what
     * getRepeatMode and a later playlist load read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener handles the dialog being cancelled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing this activity's playlist. Exactly one of the two buttons is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist still shows Play here.
        boolean showPause = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound and a file with this name exists in the current cache's
     * directory; a null or empty name gives false. CacheSyncTask calls it from its background
     * thread.
     */
    static boolean isCachedFileAvailable(Audio375795 audio, String filename) {
        return audio.audioCacheService != null && filename != null && filename.length() > 0
                && new File(audio.audioCacheService.currentCache.getDirectory(), filename).exists();
    }

    /**
     * Returns false for a null URL, so a live stream without a uri goes straight to empty info
     * instead of a remote fetch.
     */
    private boolean isNewUrl(String str) {
        return str != null && !str.equals(lastBadUrl);
    }

    /**
     * Delegates to TimeFormatter. For an unknown position, the callers use the literal "0:00"
     * themselves.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Explains the need, then opens the system screen that grants WRITE_SETTINGS to this package,
     * with request code 50; onActivityResult resumes the stored request if the grant was given.
     * Negative, cancel or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio375795.clearPendingSoundType(Audio375795.this);
                            Audio375795.clearPendingTrackIndex(Audio375795.this);
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyvodor.olamide"));
                            Audio375795.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio375795.clearPendingSoundType(Audio375795.this);
                            Audio375795.clearPendingTrackIndex(Audio375795.this);
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio375795.clearPendingSoundType(Audio375795.this);
                Audio375795.clearPendingTrackIndex(Audio375795.this);
            }
        });
    }

    /**
     * Static bridge to showTrackInfo; the dialog work it triggers is posted to the handler.
     */
    static void deliverTrackInfo(Audio375795 audio, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(audioItem, shoutcastInfo);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    static void syncServicePlaylist(Audio375795 audio, Playlist playlist) {
        // With no service or no playlist nothing happens. If the service's playlist is null, the
        // new one is handed over without any index search.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                Playlist current = audio.playlist;
                // same stays true when the activity holds the very object the service has, or one
                // equal to it in every field compared below. In that case the index search is
                // skipped and only the player state and the hand-over follow.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = (Playlist) current;
                        if (!EqualsUtils.equal(servicePlaylist.name, other.name)
                                || !EqualsUtils.equal(servicePlaylist.id, other.id)
                                || !EqualsUtils.equal(servicePlaylist.origin, other.origin)
                                || !EqualsUtils.equal(servicePlaylist.folder, other.folder)
                                || !EqualsUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !EqualsUtils.equal(servicePlaylist.createdAt, other.createdAt)
                                || !EqualsUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !EqualsUtils.equal(servicePlaylist.currentTrack, other.currentTrack)
                                || !EqualsUtils.equal(servicePlaylist.items, other.items)
                                || !EqualsUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playing some other playlist keeps it: nothing is handed over and
                    // the retry count is left as it is.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Keeps the service's place. The service playlist's current index is reused as
                    // is when the item there is the one being played. Otherwise the new playlist
                    // is searched for the playing item, first with equals, then by uri ignoring
                    // case. Example: the service plays "b.mp3", and the reloaded list has it at
                    // index 3, so index 3 becomes current. No match leaves index -1, which
                    // isValidIndex rejects, so the current index stays as loaded.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex: {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                            AudioItem item = audio.audioService.getCurrentItem();
                            if (item != null) {
                                findByItem: {
                                    if (playlist.items != null && item != null) {
                                        int size = playlist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(playlist.items.get(index))) {
                                                break findByItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = item.uri;
                                    if (playlist.items != null && uri != null) {
                                        int size = playlist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(playlist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Every path that reaches here copies the service's player state into the new
                // playlist, including when the playlists compare equal.
                playlist.playerState = audio.audioService.getPlayerState();
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queuing toasts.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            // Created with empty text; setText replaces the message on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text color; without a toolbar theme, controlColor keeps its
     * previous value. indicatorColor becomes the theme's secondary variant of controlColor, or
     * controlColor itself when there is no theme. Every control found in the layout is then
     * tinted, and missing ones are skipped.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        indicatorColor = this.controlColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * telephony for ringtones. Each failure shows a long toast and stops. The
     * work runs in SetRingtoneService, which reports through RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Reached only after both permissions are settled, through setTrackAsSoundWithPermission
        // or onRequestPermissionsResult.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item itself, not its index, along with the playlist's
                    // folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyvodor.olamide.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyvodor.olamide.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyvodor.olamide.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Looks the view up once, keeps it, and skips silently if the layout lacks it.
     */
    private void setTimeTotal(String str) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(str);
        }
    }

    /**
     * The local cursor moves even when nothing else happens. Playback starts only if the adapter's
     * playlist has an item at index and the service is bound. startService keeps the service
     * running on its own, and bindService with BIND_AUTO_CREATE is added only when not already
     * bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The check goes through the adapter's playlist, which may be a different object from
        // this.playlist. A null item or a missing service leaves playback alone.
        if ((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvodor.olamide.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service's now-playing text, because that refresh runs whenever trackTitleView is
            // null.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // The play intent doubles as the bind intent. onServiceConnected then updates the
                // seek bar, so that is not done here.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setTimeCurrent(String str) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(str);
        }
    }

    /**
     * Returns false, so every setAutoPlay call that uses it passes false.
     */
    static boolean isCacheListEnabled() {
        return false;
    }

    static int clearPendingSoundType(Audio375795 audio) {
        audio.pendingSoundType = -1;
        return -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException. Every caller here passes one of the three mapped types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the title
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    static int clearPendingTrackIndex(Audio375795 audio) {
        audio.pendingTrackIndex = -1;
        return -1;
    }

    /**
     * Rebuilds the playlist from scratch. A descriptor with the name, origin, persisted modes and
     * owner class becomes the manager's current playlist, and the manager gets the four resource
     * array ids to fill it and then saves the result to the JSON file. PLAYLIST_EXPANDED ends the
     * refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvodor.olamide.Audio375795.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio375795_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio375795/playlist_843492_702461_375795";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio375795_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.FILES_RES_ID", R.array.Audio375795_track_files);
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio375795_track_titles);
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio375795_track_descriptions);
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio375795_track_types);
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.FILENAME", "Audio375795_playlist.json");
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    static int resetTrackInfoScroll(Audio375795 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls to the
     * row saved by saveListState (0 by default), and handles a pending auto-play. Auto-play starts
     * only when the service is stopped, or paused on a different playlist; a service paused on
     * this playlist stays paused. Example: paused on this playlist with autoPlayTrack 2, nothing
     * plays, yet the request is still cleared.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            // Reached only after an auto-play decision, so the first-track request is used up
            // whether or not anything played.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * The mode preferences live in this named file, separate from the activity-private preferences
     * that saveListState writes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cyvodor.olamide.AudioActivity", MODE_PRIVATE);
    }

    static AudioItem clearTrackInfoItem(Audio375795 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * The stored name wins and defaults to OFF. valueOf never returns null, so the playlist,
     * service and OFF fallbacks run only when no preferences object is returned. An unknown stored
     * name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    static AsyncTaskBase clearTrackInfoTask(Audio375795 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Follows the same scheme as getRepeatMode, with "PLAYLIST_MODE" as key and SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's private
     * preferences, together with the playlist's player state and current index.
     * updatePlaylistAdapter scrolls back to that row. Without a layout manager nothing is stored.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Gate for all service-driven UI: true only when both exist and the service holds a playlist
     * that isSameAs this one.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a user grant only from Android M on; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Looks the seek bar up again if onStop dropped the cached one, then zeroes it and the elapsed
     * time.
     */
    static void resetSeekBar(Audio375795 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setTimeCurrent("0:00");
    }

    /**
     * Also drops a deferred start, so a menu created later does not show progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Always looks the seek bar up afresh. When the service holds this playlist, the bar is
     * enabled and, once the service is prepared, its maximum is the duration; the title is
     * refreshed if it is blank or "no track", the position and total times are shown, and
     * once-a-second polling starts while playing. Otherwise everything resets to zero and "no
     * track", blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // Refreshes the title only when the view was dropped, nothing has been shown,
                    // or the title still says no track, so a message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String str;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        str = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setTimeCurrent(str);
                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00" as the total.
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which stops by itself when playback
                        // ends.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the thumb even when no seek is sent.
                        if (fromUser && Audio375795.this.audioService != null) {
                            if (Audio375795.this.isServicePlaylistCurrent()) {
                                Audio375795.this.audioService.seekTo(progress);
                            }
                            Audio375795.this.setTimeCurrent(Audio375795.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this.playlist to the manager and asks it to write the JSON file; PLAYLIST_SAVED comes
     * back when it is done.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyvodor.olamide.Audio375795.PlaylistManager.action.SAVE", null, this,
                Audio375795_PlaylistManager.class);
        intent.putExtra("com.cyvodor.olamide.PlaylistManager.extra.FILENAME", "Audio375795_playlist.json");
        Audio375795_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated Paused broadcasts from queuing extra ticks.
     */
    static void startTimeBlink(Audio375795 audio) {
        if (audio.timeBlinker != null) {
            Blinker blinker = audio.timeBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing while the current-time view has not been looked up. Otherwise it cancels
     * pending ticks and makes the text visible again, since a tick may have hidden it.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && timeCurrentView != null) {
            Blinker blinker = this.timeBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the persisted modes read by getShuffleMode and getRepeatMode.
     */
    static void updateModeIndicators(Audio375795 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * The group id of each menu item says which action it is (6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share), and its item id carries the track position; onContextItemSelected decodes
     * both. The ringtone entry needs telephony, and a null playlist or invalid position yields an
     * empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio375795_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen. If the grant was given and a request is
     * pending, it resumes through setTrackAsSoundWithPermission, which may still ask for storage
     * permission. A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index. Pause and
     * stop go straight to the service. Previous and next go to the service only when it plays this
     * playlist; otherwise they move the local cursor and redraw the list. The indicators toggle
     * shuffle and cycle repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
     * service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Index 0 is used when there is no playlist. PLAYER_TYPE 0 matches the value
                    // onStart binds with.
                    intent.putExtra("com.cyvodor.olamide.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cyvodor.olamide.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // Moving the local cursor lets the list show the new track without starting
                    // playback.
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes the group and item ids set by onCreateTrackContextMenu, with the item id as the
     * track position; an item id of -1 goes to the base class. Groups 1 to 3 check WRITE_SETTINGS
     * before storage, group 4 shares, group 6 starts the track info fetch, and groups 11 to 19
     * drive caching and playback. Every known group returns true, whether or not it acted; unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean handled = false;
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = getShareText(audioItem);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId))
                                            : shareText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent downloadIntent;
                            Intent actionIntent;
                            switch (groupId) {
                                // Downloads the track and plays it once it is cached. A
                                // PendingIntent for the PLAY action carries the track index,
                                // playlist id, manager prefix, title, and a second PendingIntent
                                // that reloads the playlist file. Each PendingIntent gets its own
                                // IdGenerator request code, so they do not replace each other.
                                // Live streams and uncacheable items are skipped.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            int requestCode = IdGenerator.next();
                                            Playlist current = this.playlist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.cyvodor.olamide.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.cyvodor.olamide.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.cyvodor.olamide.extra.PLAYER_TYPE", 0);
                                            if (current != null) {
                                                playIntent.putExtra("com.cyvodor.olamide.extra.PLAYLIST_ID", current.id);
                                            }
                                            playIntent.putExtra("com.cyvodor.olamide.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio375795_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.cyvodor.olamide.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio375795_PlaylistManager.buildLoadIntent(this,
                                                    "Audio375795_playlist.json");
                                            playIntent.putExtra("com.cyvodor.olamide.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service downloads directly;
                                                // otherwise AudioCacheService is started with the
                                                // same uri and the autoplay intent.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(audioItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent cacheIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                                cacheIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", service);
                                                startService(cacheIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Downloads without playing, through the bound service or through
                                // an intent.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(audioItem.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Cancels only a QUEUED or DOWNLOADING entry, by asking
                                // FileDownloader to cancel that uri with the current time and the
                                // cache file name. It needs a bound cache service.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            AudioCacheService cacheService = audioCacheService;
                                            String uri = audioItem.uri;
                                            if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
                                                CacheItem.CacheState state = cacheService.currentCache.getState(uri);
                                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                                    Intent cancelIntent = new Intent("com.example.player.FileDownloader.action.CANCEL",
                                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                                    cancelIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                                                    cancelIntent.putExtra("com.example.player.extra.TIMESTAMP",
                                                            System.currentTimeMillis());
                                                    cancelIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                                                            cacheService.currentName);
                                                    cacheService.startService(cancelIntent);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                    break groups;
                                // Both groups simply play the track.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause (16) and stop (17) act only when the track is the
                                // service's current one on this playlist.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && (this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId))) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                        actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(actionIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && (this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId))) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                        actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(actionIntent);
                                        return true;
                                    }
                                    break groups;
                                // Restarts from the beginning: the current track is sought to 0
                                // and its saved cache progress reset. For any other track only the
                                // progress is reset, which needs the cache service. The list is
                                // redrawn when something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.retryCount = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                            }
                                            handled = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                            handled = true;
                                        }
                                        if (handled) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                // Deletes the cached copy, through the bound service or a DELETE
                                // intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCache(audioItem.uri);
                                                return true;
                                            }
                                            downloadIntent = new Intent("com.example.player.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(menuItem);
                            }
                            // Each inner case that breaks out of the inner switch ends here and
                            // reports the item handled.
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the controls and the list, restores saved state, then sets up the playlist. If the
     * playlist manager is idle, an expandable playlist is loaded through it and any other is built
     * here from four resource arrays. If the manager is busy, the screen only waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio375795_activity_title);
        // The controls come from a ViewStub. With View.NO_ID as its id, the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that changes to the items do not change the list's own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (appNameResId == -1) {
            appNameResId = AudioUtils.getAppNameResId(this);
        }
        int index = 0;
        boolean restoringTrackInfo;
        // The restore mirrors onSaveInstanceState key by key.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            // A saved in-progress item also counts as restoring track info.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read afresh from the launching intent each time the activity is created.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirstTrack = false;
        // A load or expansion already under way answers through PlaylistManagerReceiver, so no
        // second one is started.
        if (!Audio375795_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is one day. 0 is passed while
                // track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist is built synchronously from the four parallel
                // resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio375795/playlist_843492_702461_375795";
                builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio375795_track_files);
                String[] titles = resources.getStringArray(R.array.Audio375795_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio375795_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio375795_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;
                buildItems: {
                    // Items are made only when all four arrays exist and have equal length;
                    // otherwise the playlist has no items. Each type string must name an
                    // AudioItem.Type constant, or valueOf throws IllegalArgumentException.
                    // Example: three entries in each array give three items in array order.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (; index < length; index++) {
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            String file = files[index];
                            AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.FINISHED;
                }
                // Origin, modes and owner are set whether or not items were built; the modes come
                // from preferences.
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // audioService is still null in onCreate, so the adapter is filled here but
                // auto-play waits for onServiceConnected.
                updatePlaylistAdapter();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the saved values
            // stand.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            // Shows the refresh progress again for an expansion that is still running.
            if (Audio375795_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColor use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyControlColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog, and 3 is the indeterminate progress shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag keeps the dialog from being filled or restored
                            // again.
                            Audio375795.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Audio375795.this.showingTrackInfo = false;
                        }
                    }).create();
                }
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling stops the fetch and removes the dialog, so the next
                            // showDialog(3) builds a fresh one. With no task running, nothing is
                            // cleared.
                            if (Audio375795.this.trackInfoTask != null) {
                                Audio375795.this.trackInfoTask.cancel(true);
                                Audio375795.clearTrackInfoTask(Audio375795.this);
                                Audio375795.clearTrackInfoItem(Audio375795.this);
                                Audio375795.this.removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item exists only when needRefreshAction is set, and
     * a progress start deferred by startRefreshProgress is applied once it does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                // Replays a progress start requested before the item existed.
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the running fetch. The service reference is dropped here,
        // while unbinding happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before rebuilding, so updatePlaylistAdapter can scroll back
     * to it. Share prefers the service's now-playing text when the service is prepared, otherwise
     * the current item's share text; an empty result falls back to the app name.
     * Go-to-current-track only shows no_current_track. The shuffle items apply their mode and are
     * still passed to the base class, like any unhandled item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String str = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // Example: now playing "Song" on a remote item gives the listening_to text
                        // for "Song", one space, then the item's uri.
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            str = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (str.length() > 0) {
                                str = str + " ";
                            }
                            str = str + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        str = getShareText(playlist.getCurrentItem());
                    }
                    String text = str.length() == 0
                            ? getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId)) : str;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Each pause records the list position, so the next adapter fill scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Artist, album, year, stream status and
     * description each show heading, divider and text when non-empty, and hide all three when
     * empty; the title falls back to track_has_no_title. For dialog 3, the fetch for trackInfoItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog lays out its text;
                        // before layout there is nothing to scroll.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio375795.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get a remote metadata fetch, unless their uri is lastBadUrl; then
                // the item is shown at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        MetadataRemoteCallbacks callbacks = new MetadataRemoteCallbacks(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callbacks);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                MetadataLocalCallbacks callbacks = new MetadataLocalCallbacks(this, item);
                // Asset tracks are opened from the app's assets under the playlist folder, or
                // under this screen's folder name when there is no playlist. Example: folder "F"
                // with uri "a.mp3" opens "F/a.mp3", and an empty folder opens "a.mp3" alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // After recreation the playlist may not have arrived yet; it is built for this folder.
                        String folder = playlist != null ? playlist.folder : "Audio375795/playlist_843492_702461_375795";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFailureAction(this, item));
                        }
                        return;
                    }
                }
                // Other local items read their metadata from the uri.
                StreamMetadataTask streamTask = new StreamMetadataTask(callbacks);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the dismiss action is posted.
            if (handler != null) {
                handler.post(new TrackInfoDismissAction(this));
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the persisted shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by setTrackAsSoundWithPermission. A grant
     * sets the pending track as that sound, and a refusal does nothing more. The pending values
     * are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only managed playlists are affected: an EXPANDED status rebuilds the playlist, SAVED reloads
     * it with a one-day maximum age, and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdBannerLoader.reset();
            PlaylistState status = Audio375795_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a restart for a configuration change; the mark lasts until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The dialog's scroll offset is captured only while
     * the info dialog is showing; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is live or pending, registers the three local
     * receivers, and refreshes the controls. The connection may still be pending, so updateSeekBar
     * can show the idle state until onServiceConnected runs it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.cyvodor.olamide.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvodor.olamide.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop sets each receiver to null, so every start creates and registers new ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyvodor.olamide.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyvodor.olamide.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyvodor.olamide.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyvodor.olamide.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyvodor.olamide.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.cyvodor.olamide.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyvodor.olamide.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves a managed playlist unless the manager is already saving or expanding, cancels the
     * cache task, undoes the bind, and unregisters all three receivers. It also drops the cached
     * title view and seek bar, so the next start looks them up again, and stops the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio375795_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for onServiceConnected is undone as well.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so the controls' background stays as it is. The
     * text color still goes to applyControlColor, where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvodor.olamide.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvodor.olamide.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded playlist replaces this.playlist, takes the
     * persisted modes, is synced with the service, fills the list and is saved again. An expanded
     * one is handled the same way without saving and ends the refresh progress. NOT_LOADED
     * triggers an expansion, and an ERROR with status ERROR_EXPANDING also ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided before this.playlist is replaced, so the service is
            // compared with the old playlist. It stays true only when the service is bound and either
            // has no playlist or is on the one being replaced.
            if (loaded) {
                if (Audio375795.this.audioService == null
                        || Audio375795.this.audioService.getPlaylist() != null
                        && !Audio375795.this.audioService.getPlaylist().isSameAs(Audio375795.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so any fallback comes from the old playlist,
                // and the loaded playlist's own modes are overwritten.
                Playlist.RepeatMode repeatMode = Audio375795.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio375795.this.getShuffleMode();
                Playlist currentPlaylist = Audio375795_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio375795.this.playlist = currentPlaylist;
                    Audio375795.this.playlist.repeatMode = repeatMode;
                    Audio375795.this.playlist.shuffleMode = shuffleMode;
                    Audio375795.syncServicePlaylist(Audio375795.this, Audio375795.this.playlist);
                    Audio375795.this.updatePlaylistAdapter();
                    Audio375795.updateModeIndicators(Audio375795.this);
                    Audio375795.this.savePlaylist();
                    // audioService is non-null here whenever updateService is true, because a null
                    // service set it to false above.
                    if (updateService) {
                        Audio375795.this.audioService.setPlaylist(Audio375795.this.playlist);
                        Audio375795.this.audioService.retryCount = 0;
                    }
                    // Runs after the hand-over, so the seek bar sees the new playlist.
                    Audio375795.this.updateSeekBar();
                    if (Audio375795.this.audioService != null && Audio375795.this.isServicePlaylistCurrent()
                            && Audio375795.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio375795.startTimeBlink(Audio375795.this);
                    }
                }
                return;
            }
            // A missing saved playlist leads to building one from resources.
            if ("com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio375795.this.expandPlaylist();
                return;
            }
            if ("com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio375795.this.audioService == null
                        || Audio375795.this.audioService.getPlaylist() != null
                        && !Audio375795.this.audioService.getPlaylist().isSameAs(Audio375795.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio375795.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio375795.this.getShuffleMode();
                Playlist currentPlaylist = Audio375795_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio375795.this.playlist = currentPlaylist;
                    Audio375795.this.playlist.repeatMode = repeatMode;
                    Audio375795.this.playlist.shuffleMode = shuffleMode;
                    Audio375795.syncServicePlaylist(Audio375795.this, Audio375795.this.playlist);
                    Audio375795.this.updatePlaylistAdapter();
                    Audio375795.updateModeIndicators(Audio375795.this);
                    if (updateService) {
                        Audio375795.this.audioService.setPlaylist(Audio375795.this.playlist);
                        Audio375795.this.audioService.retryCount = 0;
                    }
                }
                Audio375795.this.stopRefreshProgress();
                return;
            }
            if (!"com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cyvodor.olamide.Audio375795.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.cyvodor.olamide.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name throws IllegalArgumentException.
                    PlaylistState status = PlaylistState.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio375795.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback of another
     * playlist leaves these controls alone. STATE_CHANGED drives the buttons, blinking and the
     * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio375795.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.cyvodor.olamide.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvodor.olamide.extra.STATE");
                // Preparing shows the pause button and zeroes the position. Stopped resets the bar
                // and blanks the title. Playing rebuilds the bar and restarts polling. Paused
                // starts the blink.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio375795.this.audioService != null) {
                            Audio375795.this.setTrackTitle(Audio375795.this.audioService.getNowPlayingText());
                        }
                        Audio375795.this.updatePlayPauseButtons(true);
                        Audio375795.this.stopTimeBlink();
                        if (Audio375795.this.seekBar != null) {
                            Audio375795.this.seekBar.setProgress(0);
                        }
                        Audio375795.this.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio375795.resetSeekBar(Audio375795.this);
                        Audio375795.this.updatePlayPauseButtons(false);
                        Audio375795.this.stopTimeBlink();
                        // Blanks the title only when it shows a track, leaving "no track" as it
                        // is.
                        if (Audio375795.this.statusText != null
                                && !Audio375795.this.statusText.equals(Audio375795.this.getString(R.string.no_track))) {
                            Audio375795.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            Audio375795.this.updateSeekBar();
                            Audio375795.this.updatePlayPauseButtons(true);
                            Audio375795.this.stopTimeBlink();
                            break;
                        }
                    case Paused:
                        Audio375795.this.updatePlayPauseButtons(false);
                        Audio375795.startTimeBlink(Audio375795.this);
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio375795.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cyvodor.olamide.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio375795.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.cyvodor.olamide.extra.SEEK_POSITION", 0);
                    Audio375795.this.seekBar.setProgress(position);
                    Audio375795.this.setTimeCurrent(Audio375795.formatTime(position));
                    return;
                }
                return;
            }
            if ("com.cyvodor.olamide.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyvodor.olamide.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". A non-empty one is blanked while the service
                // is stopped and the title is not already "no track".
                if (text != null && text.length() != 0) {
                    if (Audio375795.this.audioService != null
                            && Audio375795.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio375795.this.statusText != null
                            && !Audio375795.this.statusText.equals(Audio375795.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio375795.this.getString(R.string.no_track);
                }
                Audio375795.this.setTrackTitle(text);
                return;
            }
            if (!"com.cyvodor.olamide.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cyvodor.olamide.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cyvodor.olamide.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio375795.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache's record of each playlist item with the files on disk and with the
     * player, off the main thread. Its activity field must be set before execute. onPostExecute
     * redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio375795 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because cached files only need to be read.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    // The current item comes from the service only when the service plays this
                    // playlist. Otherwise AudioItem.empty() is used, and since isCurrent is false
                    // its comparison does not matter.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack;
                            // Tracks match by normalized uri, ignoring case.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                sameTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                sameTrack = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry is unpinned when its file is gone or storage
                                // is unavailable. An entry in state DOWNLOADED but not flagged
                                // downloaded is pinned when its file exists and otherwise reset to
                                // NONE. Example: with storage unmounted, every downloaded entry is
                                // unpinned.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && Audio375795.isCachedFileAvailable(activity, cacheItem.filename))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Audio375795.isCachedFileAvailable(activity, cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a connection, queued items that are cacheable and not live
                                // start downloading. A PLAYING or STREAMING entry that is not the
                                // service's current track is marked STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused, and unchanged otherwise.
                            if (isCurrent && sameTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and player states are left
                    // alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && Audio375795.isCachedFileAvailable(activity, cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Audio375795.isCachedFileAvailable(activity, cacheItem.filename)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
