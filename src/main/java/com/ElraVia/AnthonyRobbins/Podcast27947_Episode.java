/*
 * Shows one podcast episode from a shared playlist, with its details, a seekbar, play and pause
 * buttons, a status line and download or cache controls. In onStart it binds AudioService and
 * AudioCacheService and registers three broadcast receivers, and onStop undoes all of this. The
 * receivers keep the screen in step with the services, and they only act on broadcasts whose URI
 * matches getCurrentUri. Two fields hold the shared state: playlist, taken from
 * Podcast27947_PlaylistManager or from the bound service, and trackIndex, which only showTrack
 * changes. Playback, pause, stop and download requests go to the services as direct calls when
 * bound, and as start intents otherwise.
 */
package com.ElraVia.AnthonyRobbins;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen built on the base activity class. Player type 2 marks the playlists and intents
 * that belong to this kind of screen, and each service handoff below sets it, so that the service
 * and its broadcasts can be matched back here.
 */
public class Podcast27947_Episode extends AndromoActivity {

    // === PRIVATE PROPERTIES =========================================== =======================================================

    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and unregistered and set back to null in
     * onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * True from cacheConnection.onServiceConnected until onStop or a disconnect. onStop checks it
     * together with cacheServiceBinding before calling unbindService.
     */
    private boolean cacheServiceBound;
    /**
     * Set just before bindService in onStart, so a connection still in progress is not requested a
     * second time and can still be unbound in onStop.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Toggled on each blink tick. The value read at a tick decides whether the current-time text
     * is shown or hidden on that tick.
     */
    private boolean blinkOn;

    // === PRIVATE STATIC PROPERTIES =========================================== ==================================================

    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable to test the active theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // === PRIVATE FIELDS ================================================= =========================================================

    private int toolbarColorValue;
    /**
     * Episode list shown here. It is replaced by the service's own instance when isSameAs matches,
     * so that the current index and state read here come from the same object the service updates.
     */
    private Playlist playlist;
    /**
     * These four menu items stay null until onCreateOptionsMenu has run. Every method that toggles
     * them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views below are looked up lazily the first time they are needed. statusText and seekBar are
     * cleared in onStop, so they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set only once onServiceConnected receives a non-null service, and cleared on disconnect or
     * in onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set before every bindService on audioConnection and cleared only in onStop. While it is
     * true, onStart does not bind again, even after an unexpected disconnect.
     */
    private boolean serviceBindRequested;
    /**
     * Stays -1 until onCreate finds this podcast in the parent class-name array. showTrack passes
     * it to ActivityNameResolver.
     */
    int parentClassIndex = -1;
    /**
     * -1 means no track shown yet. It is saved under the key "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    private boolean shareVisible = true;
    /**
     * Starts as STREAM and is replaced in onStart by the user's preference. It is used by the play
     * button and by context item 15.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created with the thread that builds the activity. It runs the delayed status reset after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler(); 
    /**
     * Default tint, used until applyTint sets it from the theme or from the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;

    // === PRIVATE CONSTANTS / CLASSES ================================================== ==========================================

    // Listeners
    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays with the preferred mode, so the cache may be used or the episode streamed, as
         * playTrack decides.
         */
        @Override
        public final void onClick(View view) {
            playTrack(playbackMode);

            // Analytics tracking code
            getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback only sends a pause when the service is on this list and on this track, so a
     * tap while another track plays has no effect.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    // Listener objects
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both listener instances are reused by updateControlButtons to switch what a tap on the
     * button container does.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and its get() may return null, so every
            // step that follows is guarded by the null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService != null) {
                audioServiceBound = true;

                // Sync audio controls to state of audio service
                syncPlaybackUi();

                // Start playback if requested
                if (playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // The service has no playlist, or an empty one, so it takes this list and
                    // player type 2 without interrupting anything.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Not playing any audio, set playlist and start playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else {
                        // Are already playing a playlist so check to see if it's the same as this one
                        if (playlist.isSameAs(currentPlaylist)) {
                            // Same list: adopt the service's instance so that the current index
                            // and state are shared rather than copied.
                            playlist = currentPlaylist;
                        }
                        else if (currentPlaylist.state != AudioService.PlayerState.Preparing && currentPlaylist.state != AudioService.PlayerState.Playing && currentPlaylist.state != AudioService.PlayerState.Paused) {
                            // Not currently paused or playing so go ahead and start playing this one
                            audioService.setPlaylist(playlist);
                            // A different list is only replaced when the service is not Preparing,
                            // Playing or Paused. Otherwise the other audio keeps running and this
                            // screen only displays.
                            audioService.playerType = 2;
                        }
                    }

                    // Makes onPrepareOptionsMenu run again, so the go-to-current item reflects the
                    // list that is now in the service.
                    supportInvalidateOptionsMenu();

                    // If paused, restart blinking
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                        // Blinking starts only for a paused service whose current item is this
                        // episode. Checking the index alone could match the same position in
                        // another list.
                        if (audioService.state == AudioService.PlayerState.Paused) {
                            AudioItem item = playlist.getCurrentItem();

                            if (item != null) {
                                if (item.isSameAs(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                }
                else {
                    // Update UI based on state of currently playing track
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // With no local list, the service's list is adopted only when it is non-empty
                    // and of player type 2.
                    if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast27947_Episode.this.getClass().getName();

                        // Ownership matches when this class's full name equals ownerClassName, or
                        // when the name contains ownerName, for example an owner name that is a
                        // prefix of this class name.
                        if (thisClassName.equals(currentPlaylist.ownerClassName) || thisClassName.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            // Shows the service's current track, which also sets trackIndex and
                            // refreshes the status and controls.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // serviceBindRequested stays true, so onStart will not bind again until onStop has
            // unbound and cleared it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheServiceBound is set before the null check, so onStop still unbinds even if the
            // reference was empty.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Load audio cache
                audioCacheService.switchCache("Podcast27947_cache.dat");
                showCachedState();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Blink timer (for current time textview when paused)
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current-time text between visible and hidden. stopBlinking sets
            // it back to visible.
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                // Flips the flag for the next tick: a run that showed the text leaves the flag
                // false, so the following run hides it.
                blinkOn = (blinkOn) ? false : true;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the seekbar and service both exist, and only updates while the
            // service is playing or paused.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean currentTrack = false;

                    // Is this the track being played?
                    if (playlist != null) {
                        Playlist currentList = audioService.getPlaylist();

                        if (playlist.isSameAs(currentList)) {
                            // This is the displayed track only if the lists match and the
                            // service's track index equals trackIndex.
                            if (audioService.currentTrackIndex == trackIndex) {
                                currentTrack = true;
                            }
                        }
                    }

                    // Update position on seekbar
                    if (currentTrack) {
                        int position = audioService.getCurrentPosition();

                        // Positions of zero or below are shown as 0:00 rather than being
                        // formatted.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TextFormatter.formatTime(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    // Schedule the next update
                    if (audioService.isPlaying()) {
                        // Reposts itself every 1000 ms only while playing, so a pause or stop ends
                        // the chain. syncPlaybackUi starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // === BROADCAST RECEIVERS ================================================== ======================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns AudioService broadcasts into UI updates for this screen. Each action is compared
         * with the action string, and unknown actions are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // STATE_CHANGED carries the state name, the player type (0 if missing) and the current
            // item as a parcelable.
            if ("com.ElraVia.AnthonyRobbins.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.STATE");
                int playerType = intent.getIntExtra("com.ElraVia.AnthonyRobbins.extra.PLAYER_TYPE", 0);
                boolean currentTrack = false;
                AudioItem item = intent.getParcelableExtra("com.ElraVia.AnthonyRobbins.extra.CURRENT_ITEM");

                // Example: the service reports player type 2 and item A, the list's current index
                // is 4 and trackIndex is 4, and A matches the list's item 4, so this is the
                // displayed track. If trackIndex were 5, the else branch would reset the progress.
                if (playerType == 2 && playlist != null && item != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (item.isSameAs(playlist.getCurrentItem())) {
                            currentTrack = true;
                        }
                    }
                }
                if (currentTrack) {
                    // Enum.valueOf throws on a null or unknown state name, so the service must
                    // always send a PlayerState name.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                    // Sync play and pause buttons
                    updateControlButtons((playerState == AudioService.PlayerState.Playing));

                    // Prepare tracks if playing
                    if (playerState == AudioService.PlayerState.Playing) {
                        // Sync audio controls to state of audio service
                        syncPlaybackUi();

                        stopBlinking();

                        // Show status as either 'Playing' or 'Streaming'
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        // Shows the cached status, for example STREAMING, when the cache has one
                        // for this URI, and PLAYING when the cache returns NONE or is unbound.
                        setCacheStatus(status);
                    }
                    else if (playerState == AudioService.PlayerState.Paused) {
                        startBlinking();

                        // Show status as 'Paused'
                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playerState == AudioService.PlayerState.Stopped) {
                        // On stop the position goes back to 0:00, and the text shows the cached
                        // status, or nothing for STOPPED.
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        setCacheStatus(status);
                    }
                    else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            // Is this the current track?
                            item = playlist.getItem(trackIndex);

                            if (item != null) {
                                // Set loading status if it is a file that needs precaching
                                if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                    // Buffering is shown only for a remote item that is not in the
                                    // cache. Local and cached files skip the message.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a Playing state re-checks the go-to-current menu item.
                    if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                        updateMenuVisibility();
                    }
                }
                else {
                    // In case we started playing some other track, clear the progress bar & update controls
                    resetProgress();
                    // A different track or list took over, so this screen shows the play button, a
                    // zero position and steady time text.
                    updateControlButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED identifies its track by file URI, not by index.
                String currentUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILE");

                // isCurrentFile rejects null and empty URIs, so a broadcast without a file never
                // matches.
                if (isCurrentFile(currentUri)) {
                    // Update progress for current track
                    int position = intent.getIntExtra("com.ElraVia.AnthonyRobbins.extra.SEEK_POSITION", 0);

                    // getSeekBar loads the view if needed. The field it fills is then used
                    // directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TextFormatter.formatTime(position));
                    }

                    // Update position in cache index
                    if (audioCacheService != null) {
                        // Each reported position is stored as the episode's resume point in the
                        // cache index.
                        audioCacheService.setItemValue(currentUri, position);
                    }
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now playing text changes
            }
            else if ("com.ElraVia.AnthonyRobbins.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index defaults to -1. Only an index different from the shown one
                // triggers showTrack.
                int index = intent.getIntExtra("com.ElraVia.AnthonyRobbins.extra.TRACK_INDEX", -1);

                if (index != trackIndex) {
                    showTrack(index);
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Follows downloader broadcasts for the URI currently shown. Broadcasts for other files are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show progress if downloading the current track
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
                // Null or empty source URIs are skipped before comparing with the current URI.
                if (sourceUri != null && sourceUri.length() > 0) {
                    String currentUri = getCurrentUri();

                    if (sourceUri.equals(currentUri)) {
                        long progress = intent.getLongExtra("com.ElraVia.AnthonyRobbins.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.ElraVia.AnthonyRobbins.extra.TOTAL_BYTES", 0);

                        // With a known total size, the status shows "x of y" and the bar is scaled
                        // in kilobytes. An unknown size of 0 or less shows only the byte count.
                        if (fileSize > 0) {
                            // Update status text with progress of download
                            setStatusMessage(TextFormatter.formatByteProgress(context, progress, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Update progress bar if enabled
                            int kilobytesDownloaded = TextFormatter.toKilobytes(progress);
                            int totalKilobytes = TextFormatter.toKilobytes(fileSize);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKilobytes);
                                downloadProgress.setProgress(kilobytesDownloaded);
                                // The bar stays visible while downloaded kilobytes are below the
                                // total. Example: 300 of 1000 shows it, and 1000 of 1000 hides it.
                                downloadProgress.setVisibility((kilobytesDownloaded < totalKilobytes) ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // Update status text with progress of download
                            setStatusMessage(TextFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Update menu items
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Hide download progress bar if currently downloading the current file
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    String currentUri = getCurrentUri();

                    if (sourceUri.equals(currentUri)) {
                        // Show status as 'Cancelled'
                        setCacheStatus(CacheItem.CacheStatus.CANCELLED);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // Update menu items
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.ERROR".equals(action)) {
                // Show error if this file is currently downloading
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    String currentUri = getCurrentUri();

                    if (sourceUri.equals(currentUri)) {
                        String errorMessage = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.ERROR_MESSAGE");

                        // A non-empty error message is shown inside the error_message format.
                        // Otherwise the generic ERROR text is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Show error message in status text
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setCacheStatus(CacheItem.CacheStatus.ERROR);
                        }

                        // Hide progress bar if enabled
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        // Update menu items
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. All but LOADED are filtered to the URI currently shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.LOADED".equals(action)) {
                // Synchronize library with cache
                String cacheName = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");

                // The LOADED broadcast is matched by file name, so loads of another podcast's
                // cache are ignored.
                if (cacheName != null && cacheName.equals("Podcast27947_cache.dat")) {
                    showCachedState();
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Check to see if this concerns the current file
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");

                // DOWNLOADING only refreshes the menu items, so cancel can appear.
                if (sourceUri != null && sourceUri.length() > 0  && sourceUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Set status as "Downloaded" if it is the currently selected file
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");

                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is now local.
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentUri())) {
                    // Hide progress bar if enabled
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();

                    // See if there is any action we need to perform after caching
                    boolean autoplay = intent.getBooleanExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", false);

                    // AUTOPLAY defaults to false. The fallback intent from the download-and-play
                    // context item sets it to true.
                    if (autoplay) {
                        // Play this track
                        Intent serviceIntent = new Intent("com.ElraVia.AnthonyRobbins.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        // Show status as 'Playing'
                        setCacheStatus(CacheItem.CacheStatus.PLAYING);

                        // Update resume point for new track
                        if (audioCacheService != null && playlist != null) {
                            // -1 stands for an unbound audio service. In that case the status is
                            // stored without a position, keeping the existing resume point.
                            int audioServicePosition = (audioService != null) ? audioService.getCurrentPosition() : -1;

                            if (audioServicePosition != -1) {
                                // Example: the service reports 42000, so the cache stores 42000
                                // together with PLAYING for this URI.
                                audioCacheService.setItemStatus(sourceUri, audioServicePosition, CacheItem.CacheStatus.PLAYING);
                            }
                            else {
                                audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.PLAYING);
                            }
                        }

                        // Tell AudioService to play the new track
                        serviceIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.TRACK_INDEX", trackIndex);
                        // Plays trackIndex. startAudioService also binds if no connection exists
                        // yet.
                        serviceIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.PLAYER_TYPE", 2);
                        startAudioService(serviceIntent);
                    }
                    else {
                        // Only save item status as "Downloaded"
                        setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // Update resume point for new track
                        if (audioCacheService != null && playlist != null) {
                            // Same resume-point rule as the autoplay branch, but with DOWNLOADED
                            // as the status.
                            int audioServicePosition = (audioService != null) ? audioService.getCurrentPosition() : -1;

                            if (audioServicePosition != -1) {
                                audioCacheService.setItemStatus(sourceUri, audioServicePosition, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setItemStatus(sourceUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DELETED".equals(action)) {
                // Show "Deleted" if it is the currently selected item
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");

                // A deletion of the shown file puts a temporary "deleted" message in the status
                // line.
                if (sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentUri())) {
                    // Display status in status textview for several seconds
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // Delay before the status line reverts, in milliseconds.
                        final int timerDelay = 4500;    // 4.5 seconds

                        // The runnable reads the service fields when it runs, so it checks each
                        // for null in case onStop has cleared them during the delay.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Priority when reverting: Playing, then Paused, then the cache's
                                // stored status. With neither service bound, only the menu refresh
                                // happens.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        // Show status as 'Playing' in status textview
                                        setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        // Show status as 'Paused' in status textview
                                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        // Show current status of item in cache service
                                        setCacheStatus(audioCacheService.getItemStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    // Show current status of item in cache service
                                    setCacheStatus(audioCacheService.getItemStatus(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, timerDelay);
                    }

                    // Show message to let user know item was deleted
                    Toast.makeText(Podcast27947_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Show "Cancelled" if it is the currently selected item
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");

                // Shows CANCELLED for the current file and lets the menu show download again.
                if (sourceUri != null && sourceUri.length() > 0  && sourceUri.equals(getCurrentUri())) {
                    // Set status in status textview
                    setCacheStatus(CacheItem.CacheStatus.CANCELLED);

                    updateDownloadMenuItems();
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ERROR".equals(action)) {
                // Show error if this file is currently downloading
                String sourceUri = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");

                if (sourceUri != null && sourceUri.length() > 0  && sourceUri.equals(getCurrentUri())) {
                    // Show error message or 'Error' in status text
                    String errorMessage = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.ERROR_MESSAGE");

                    // Same message rule as the downloader's error: the text given, or the generic
                    // ERROR status.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update status text & menu items if status change pertains to currently selected file
                String file = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILE");

                // STATUS_CHANGE names its file in the FILE extra rather than FROM_URI.
                if (file != null && file.length() > 0  && file.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.STATUS");

                    if (statusStr != null) {
                        // valueOf throws on an unknown status name. A null status is skipped one
                        // line above.
                        CacheItem.CacheStatus status = (CacheItem.CacheStatus.valueOf(statusStr));

                        setCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Lazy lookup of the seekbar. It returns null if the layout has no such view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout whose view ids the lookups below use.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // Navigation to the parent is offered only when the theme helper reports the material
        // theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array is searched in onCreate to find parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the toolbar title from this podcast's title string.
        setToolbarTitle(R.string.Podcast27947_activity_title);

        // Set button click listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and their container are registered so that a long press opens
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Determine index of activity in parent class class names array
        if (parentClassIndex == -1) {
            int[] classNameArrays = {R.array.activity_000_classes};

            // Only one class-name array is searched. parentClassIndex stays -1 when no entry, with
            // the package prefix added, equals com.ElraVia.AnthonyRobbins.Podcast27947.
            for (int j = 0; j <= 0; ++j) {
                // Loads the class-name array and the package prefix that is combined with each
                // entry before comparing.
                String[] classNames = getResources().getStringArray(classNameArrays[j]);
                String packagePrefix = getPackageName() + ".";

                for (int i = 0, k = classNames.length; i < k; ++i) {
                    // Entries are compared after the package prefix is added. With package
                    // com.ElraVia.AnthonyRobbins, the entry "Podcast27947" gives the full name.
                    if ("com.ElraVia.AnthonyRobbins.Podcast27947".equals(packagePrefix + classNames[i])) {
                        // The first match wins, and break stops the search.
                        parentClassIndex = i;
                        break;
                    }
                }
            }
        }

        // Retrieve index of current track from saved information
        if (savedInstanceState != null) {
            // Restores the index saved in onSaveInstanceState under the same key.
            trackIndex = savedInstanceState.getInt("Track");

            // Load & show details for current track
            if (playlist != null) {
                // Shows the track here only if a playlist is already held. Otherwise onStart loads
                // the playlist and shows trackIndex.
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Show track passed to activity if necessary
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();

                if (intent != null) {
                    // An intent without TRACK_INDEX gives -1, which showTrack accepts only if the
                    // playlist has an item there.
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    // Set static playlist
                    playlist = Podcast27947_PlaylistManager.getCurrentPlaylist();

                    // Show track
                    showTrack(newTrackIndex);
                }
            }
        }

        // Load ad
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);  // Allow user to change volume on hardware control

        // Set default tint value
        applyTint(-1);
    }

    @Override
    protected void onStart() {
        // Runs on every start, including after onStop has unbound everything.
        super.onStart();

        // Re-establish static playlist reference
        if (playlist == null) {
            // Reloads the shared playlist after the activity is recreated or returns from the
            // background.
            playlist = Podcast27947_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast27947_PlaylistManager.getCurrentPlaylist();
        }

        // A restored or previously shown trackIndex takes priority. The intent's index is used
        // only when none is set.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Bind to Audio service
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Binds once per start cycle. Both flags are cleared only in onStop.
        if (audioServiceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;

            // Bind to Audio service if not already started
            Intent intent = new Intent("com.ElraVia.AnthonyRobbins.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 also goes with the bind intent, so the service receives the player
            // type when it is started.
            intent.putExtra("com.ElraVia.AnthonyRobbins.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running. audioConnection then
            // finishes the setup asynchronously.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to audio cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            // Marks the cache binding as pending so that the next onStart does not bind twice.
            cacheServiceBinding = true;
            bindService(new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from Audio service
        if (audioServiceReceiver == null) {
            // The four AudioService actions plus ERROR, all with the default category.
            IntentFilter filter = new IntentFilter("com.ElraVia.AnthonyRobbins.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraVia.AnthonyRobbins.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraVia.AnthonyRobbins.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraVia.AnthonyRobbins.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraVia.AnthonyRobbins.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for broadcasts from file downloader
        if (fileDownloaderReceiver == null) {
            // Downloader actions. Only PROGRESS, CANCELLED and ERROR have branches in the
            // receiver.
            IntentFilter filter = new IntentFilter("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register for broadcasts from audio cache service
        if (audioCacheServiceReceiver == null) {
            // All cache broadcasts handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.LOADED");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DELETED");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                registerAppReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Finds the seekbar again. The rest of the sync runs only while audioService is set, which
        // is normally after onServiceConnected.
        syncPlaybackUi();
    }

    // Register a receiver for broadcasts sent from within this app only
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU), Android requires an export flag for receivers registered at
        // runtime. RECEIVER_NOT_EXPORTED stops other apps from sending to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The argument means playback is under way: true shows pause and hides play, and false does
     * the reverse.
     */
    private void updateControlButtons(boolean playShowing) {
        // Initialize references to controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Handle clicks on button container
        if (buttonsView != null) {
            // A tap on the container does what the visible button does: pause while playing, play
            // otherwise.
            buttonsView.setOnClickListener(playShowing ? pauseClickListener : playClickListener);
        }

        // Show one of both buttons
        if (playButton != null)
            playButton.setVisibility(playShowing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playShowing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onToolbarSwatchReady(int inverseColor, int regularColor) {
        // -1 means no inverse swatch colour, so the layout backgrounds are left as they are.
        if (inverseColor != -1) {
            toolbarColorValue = inverseColor;

            // Apply background color
            LinearLayout musicLayout = findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColorValue);
            }

            // Apply background color to episode info header
            LinearLayout episodeLayout = findViewById(R.id.episode_header);
            if (episodeLayout != null) {
                episodeLayout.setBackgroundColor(toolbarColorValue);
            }
        }

        // Apply color to various UI elements
        applyTint(regularColor);
    }

    private void applyTint(int regularColor) {
        // Without a given color, use the color of the toolbar theme
        if (regularColor == -1) {
            // A resource id of 0 means the attribute did not resolve, and tintColor keeps its
            // current value.
            int colorRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (colorRes != 0) {
                // Converts the theme colour into a tint colour through ThemeUtils.
                tintColor = ThemeUtils.toTintColor(ThemeUtils.getThemeColor(this, colorRes));
            }
        }
        else {
            // A real swatch colour is used as is.
            tintColor = regularColor;
        }

        // Apply color to various UI elements
        // Play button
        ImageView imageView = findViewById(R.id.play);

        // SRC_IN paints the tint only where the icon has pixels, keeping its shape and
        // transparency.
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Current time text
        TextView textView = findViewById(R.id.time_current);

        // The time, status, track and date texts all take the same tint colour.
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        // Status text
        textView = findViewById(R.id.status_text);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        // Total time text
        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        // Track text
        textView = findViewById(R.id.track_text);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        // Date text
        textView = findViewById(R.id.date_text);

        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Save reference to new intent
        if (intent != null) {
            // setIntent makes later getIntent calls, such as in onStart, see the new extras.
            setIntent(intent);

            // Re-establish static playlist reference
            Playlist currentPlaylist = Podcast27947_PlaylistManager.getCurrentPlaylist();
            // A null shared playlist leaves the current one in place.
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // Show track passed in by intent
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Only a real index changes the shown track.
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved after super, under the key that onCreate reads.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save audio cache now that download/deletion activity is complete
        if (audioCacheService != null) {
            // Saves directly when bound. Otherwise a SAVE_CACHE intent with the file name starts
            // the service to save it.
            audioCacheService.saveCache("Podcast27947_cache.dat");
        }
        else {
            Intent intent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME", "Podcast27947_cache.dat");
            startService(intent);
        }

        // Unbind from audio service, also while its connection is still pending
        if (audioServiceBound || serviceBindRequested) {
            // Also unbinds a connection that is still pending. Clearing both flags lets the next
            // onStart bind again.
            unbindService(audioConnection);

            audioServiceBound = false;
            serviceBindRequested = false;
            // Service calls made after this point are skipped by the null checks throughout.
            audioService = null;
        }

        // Unbind from audio cache service, also while its connection is still pending
        if (cacheServiceBound || cacheServiceBinding) {
            // Same rule for the cache service: a pending or established binding is released.
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregister for broadcasts from audio service
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and set to null, which lets onStart register a fresh
            // one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for broadcasts from file downloader
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister for broadcasts from audio cache service
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These two views are looked up again after a restart. The other cached view fields are
        // kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before super.onBackPressed, which closes this screen on back.
        finish();
        super.onBackPressed();
    }

    // === EVENT HANDLERS ================================================== ===========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // The four menu items captured next are later toggled by onPrepareOptionsMenu and the
        // update methods.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Resolve menuitem resources
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up share menuitem
        if (shareVisible) {
            // With sharing on, the share item is always shown as an action with the share icon.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // With sharing off, the share item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set state of 'go to current track' item
        if (gotoCurrentItem != null) {
            // The go-to-current item needs both the playlist and a bound service to decide.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // Example: same list, current index 2, trackIndex 4, so the item is shown. With
                // the current index at 4 or -1 it is hidden.
                boolean onCurrentList = playlist.isSameAs(currentList);
                int currentTrack = playlist.getCurrentIndex();

                // Show the menuitem if we are on the same playlist and another track is playing
                gotoCurrentItem.setVisible(onCurrentList && currentTrack != -1 && currentTrack != trackIndex);
            }
            else {
                // Hide menuitem
                gotoCurrentItem.setVisible(false);
            }
        }

        // Enable/disable download menu items
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            // Download items are worked out only with downloads enabled, the cache bound and a
            // playlist present.
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Cacheable means a remote item that is not yet in the cache.
            boolean cacheable = (item != null && item.isRemote() && !audioCacheService.isCached(currentUri));

            // Enable/disable download item
            if (downloadItem != null) {
                // Download is offered while the status is none of QUEUED, DOWNLOADING, DOWNLOADED
                // or PLAYING.
                downloadItem.setVisible(cacheable && isDownloadable(currentUri));
            }

            // Enable/disable cancel item
            if (cancelDownloadItem != null) {
                // Cancel is offered while the item is QUEUED or DOWNLOADING.
                cancelDownloadItem.setVisible(cacheable && isDownloading(currentUri));
            }

            // Enable/disable delete item
            if (deleteItem != null) {
                // Delete depends only on the file being in the cache.
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            // Hide download menuitems (unable to work with audio cache service)
            if (downloadItem != null) {
                // Without the cache service or a playlist, no download, cancel or delete item is
                // shown.
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds "title (subtitle, artist, date) uri". Example: no subtitle, artist "Host", a
            // parsable date, so "Title (Host, <short date>) <uri>".
            case R.id.share: {
                // Share now playing text
                String episodeTitle = "";
                String activityTitle = getTitle().toString();
                String subTitle = "";
                String artistName = "";
                String publishedDate = "";
                boolean hasSubtitle = false;
                boolean hasArtist = false;
                boolean hasDate = false;
                String sharedText = "";

                // When a playlist exists but has no item at trackIndex, the shared text stays
                // empty.
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        episodeTitle = currentTrack.title;

                        // Episode subtitle
                        subTitle = currentTrack.subtitle;
                        hasSubtitle = (subTitle != null && subTitle.length() > 0);

                        // Artist name
                        artistName = currentTrack.artist;
                        hasArtist = (artistName != null && artistName.length() > 0);

                        // Published date
                        publishedDate = currentTrack.date;
                        hasDate = (publishedDate != null && publishedDate.length() > 0);

                        // Build secondary information
                        if (hasSubtitle || hasArtist || hasDate) {
                            // Form a string with any available info (subtitle, artist, date)
                            episodeTitle += " (";
                            if (hasSubtitle) {
                                // Add subtitle
                                episodeTitle += subTitle;

                                // Add artist name
                                if (hasArtist) {
                                    episodeTitle +=  ", " + artistName;
                                }

                                // Add published date
                                if (hasDate) {
                                    // The date is added only if DateParser can parse it. Otherwise
                                    // only the parts before it remain.
                                    Date date = DateParser.parse(publishedDate);
                                    if (date != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasArtist) {
                                // Add artist
                                episodeTitle += artistName;

                                if (hasDate) {
                                    Date date = DateParser.parse(publishedDate);
                                    if (date != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                // Add published date
                                Date date = DateParser.parse(publishedDate);
                                if (date != null) {
                                    // With the date as the only extra, there is no leading comma
                                    // inside the brackets.
                                    episodeTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }
                        episodeTitle += " ";
                        // The episode URI is appended after a space.
                        episodeTitle += currentTrack.uri;
                        sharedText = episodeTitle;
                    }
                }
                else {
                    // Without a playlist, the activity title is shared instead.
                    sharedText = activityTitle;
                }

                // Create sharing intent
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Wraps the text in the listening_to format before starting the chooser-less send.
                String shareBody = getString(R.string.listening_to, sharedText);

                // Launch the share activity
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                return true;
            }

            case R.id.preferences:
                // Open preferences Activity
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;

            // Stop applies only when the service holds this list, whatever its current track.
            case R.id.stop:
                // Stop playback if currently playing
                if (isCurrentPlaylistPlaying()) {
                    // Stop the Audio service
                    startService(new Intent("com.ElraVia.AnthonyRobbins.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.download: {
                // Download the current track
                if (audioCacheService != null) {
                    // Download without autoplay. When the cache is unbound, an intent with
                    // AUTOPLAY false does the same.
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent cacheIntent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }

            case R.id.delete: {
                // Delete the current track
                if (audioCacheService != null) {
                    // Delete directly or through a DELETE intent. Either way, the DELETED
                    // broadcast updates the status.
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else {
                    Intent cacheIntent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            }

            case R.id.cancel_download:
                // Cancel download of the current track (if there is a current track downloading)
                if (audioCacheService != null) {
                    // Cancel is sent only while bound. There is no intent fallback.
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.rewind: {
                // Rewind to start of the current track
                if (isCurrentPlaylistPlaying()) {
                    // Rewind to start of track
                    audioService.seekTo(0);

                    // Reset position in cache index
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            // The resume point of the list's current item is reset to 0.
                            audioCacheService.setItemValue(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            // Show progress in progressbar
                            seekBar.setProgress(0);

                            String displayText = "0:00";
                            setCurrentTimeText(displayText);
                        }
                    }
                }
                return true;
            }

            case R.id.goto_current_track:
                // Shift back to the current track
                if (playlist != null) {
                    // Jumps to the service's current index, or shows a toast when there is none or
                    // no playlist.
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                // If we got here, the user's action was not recognized
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for play, pause and their container from the current playback
        // and cache state.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Create context menus depending on source
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache service and a playlist, only the header title is set.
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean cacheable = (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUri()));

                if (cacheable) {
                    // Add menuitems for download & download/play if it is possible
                    if (downloadEnabled && isDownloadable(getCurrentUri())) {
                        // The ids 11 to 19 used here are the cases handled in
                        // onContextItemSelected.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Add 'cancel' menuitem if downloading
                    if (isDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Determine current cache status
                    boolean canStream = true;
                    String currentUri = getCurrentUri();

                    if (audioCacheService != null) {
                        // Streaming is hidden once the cache already has the item streaming,
                        // downloading, downloaded, playing or paused.
                        CacheItem.CacheStatus status = audioCacheService.getItemStatus(currentUri);

                        // Don't display stream menuitem under these conditions
                        if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED) {
                            canStream = false;
                        }
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isPlayingCurrentTrack is true only with a bound service, so audioService is
                    // non-null when isPlaying is called.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (audioService != null) {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            // Play appears unless this exact track is playing now.
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // With no service, isPlayingCurrentTrack is false, so the condition is
                        // true before audioService is read, and Play is always added.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Add rewind menuitem if track is not at start
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Rewind is listed only when the seekbar shows a position above zero.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Add 'delete' menuitem if this item is cached
                if (audioCacheService.isCached(getCurrentUri())) {
                    // Delete is listed only when the current file is cached.
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and then play: the autoplay flag is true in both the direct call and the
            // intent.
            case 11: {
                // Download and play current file
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, true);
                }
                else {
                    Intent cacheIntent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", true);
                    startService(cacheIntent);
                }

                // Analytics tracking code
                getActivityTitleForAnalytics();
                return true;
            }

            case 12: {
                // Pass current file to audio cache service for download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent cacheIntent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }

            case 13:
                // Cancel download of the current file
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Forces streaming, whatever the preferred mode.
            case 14:
                // Stream current track
                playTrack(PlaybackMode.STREAM);

                // Analytics tracking code
                getActivityTitleForAnalytics();
                return true;

            // Uses the preferred mode, as the play button does.
            case 15:
                // Start the requested track.  Depending on user preference, this may mean using the audio cache or streaming
                playTrack(playbackMode);

                // Analytics tracking code
                getActivityTitleForAnalytics();
                return true;

            // Pause is sent only when the service is on this track.
            case 16:
                // Pause the current playlist if playing
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop current playlist if currently playing
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent("com.ElraVia.AnthonyRobbins.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;

            // Same rewind rules as the options-menu rewind.
            case 18: {
                // Seek to start of current track
                if (isCurrentPlaylistPlaying()) {
                    // Rewind to start of track
                    audioService.seekTo(0);

                    // Reset position in cache index
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setItemValue(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            // Show progress in progressbar
                            seekBar.setProgress(0);

                            String displayText = "0:00";
                            setCurrentTimeText(displayText);
                        }
                    }
                }
                return true;
            }

            case 19: {
                // Delete current file from cache
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                }
                else {
                    Intent cacheIntent = new Intent("com.ElraVia.AnthonyRobbins.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            }

            default:
                // If we got here, the user's action wasn't recognized so invoke the superclass to handle it
                return super.onContextItemSelected(item);
        }
    }

    // === PRIVATE METHODS ================================================== =========================================================

    // A first load of the cache ends after the service connects, so this runs on connecting and
    // again when this podcast's cache has LOADED.
    private void showCachedState() {
        // Show the cache status of the selected episode
        if (playlist != null) {
            // Works on the episode at trackIndex. Without such an item, only the menu refresh
            // below runs.
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Shows the cached status text for this episode.
                refreshCacheStatus(item.uri);

                // If we're not playing the current episode, sync progress with cached file
                if (audioService != null)  {
                    boolean onCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    // The cached resume point is shown unless the service is on this list at this
                    // track, where the service's own position takes over.
                    boolean sameTrack = (onCurrentList && audioService.currentTrackIndex == trackIndex);

                    if (!sameTrack) {
                        restoreProgress(item.uri);
                    }
                }
                else {
                    restoreProgress(item.uri);
                }
            }

            // Runs even without a matching item, so the menu reflects the cache that was just
            // loaded.
            updateDownloadMenuItems();
        }
    }

    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            // The stored value is a position on the seekbar's scale. Zero or a missing value
            // leaves the seekbar unchanged.
            int progress = audioCacheService.getItemValue(fileUri);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    // Before the episode's duration is known the seekbar keeps its default maximum,
                    // which would cut the resume point that Play sends as SEEK_TO.
                    if (seekBar.getMax() < progress) {
                        // Example: max 100 with a stored 250000 raises the max to 250000, so the
                        // progress is kept rather than clamped to 100.
                        seekBar.setMax(progress);
                    }

                    // Show progress in progressbar
                    seekBar.setProgress(progress);

                    String displayText = TextFormatter.formatTime(progress);
                    setCurrentTimeText(displayText);
                }
            }
        }
    }

    private String getCurrentUri() {
        // Without a playlist or a shown track this returns the empty string. isCurrentFile and
        // the receivers require a non-empty URI, so it never matches.
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Central refresh of the screen. trackIndex changes only when the playlist has an item at the
     * requested index, so an unknown index leaves everything as it was.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);

            if (item != null) {
                // Show track info for selected item
                trackIndex = newTrackIndex;
                // The title and description are taken from the item, and the date is turned into
                // display text below.
                String trackTitle = item.title;
                String description = item.description;
                String dateString;

                // Show published date
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null) {
                        // Relative text with minute resolution and abbreviations, for example "5
                        // min. ago". An unparsable date is shown as its raw string.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateString = item.date;
                    }
                }
                else {
                    dateString = "";
                }

                // Update UI
                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle);
                }

                // Set track number textview
                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown 1-based: trackIndex 0 in a list of 12 gives 1 and 12 as the format
                    // arguments.
                    String trackFormat = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (textView != null) {
                        textView.setText(trackFormat);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set date textview
                textView = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set description textview
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    }
                    else {
                        // A null description shows the no_description string.
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // Set artist textview
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);

                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText("");
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update status indicator
                refreshCacheStatus(item.uri);
                // restoreProgress may raise the max to the stored point. The setMax below then
                // applies the episode length, and ProgressBar clamps the progress to any smaller
                // max.
                restoreProgress(item.uri);

                // Update timer if information available
                if (item.duration > 0) {
                    // The duration is in seconds. The seekbar is scaled in milliseconds, so 90
                    // seconds gives a max of 90000.
                    setTotalTimeText(TextFormatter.formatSeconds(item.duration));

                    // Set maximum on seekbar
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update gotoTrack menuitem
                updateMenuVisibility();

                // Update download menuitems
                updateDownloadMenuItems();

                // Update controls
                if (audioService != null) {
                    // The buttons follow whether the service is playing at all. syncPlaybackUi
                    // then narrows this to this track when the state is Playing.
                    boolean playShowing = audioService.isPlaying();
                    updateControlButtons(playShowing);
                    AudioService.PlayerState state = audioService.getState();

                    // The same state-to-status mapping as the STATE_CHANGED broadcast, applied
                    // when a track is shown.
                    if (state == AudioService.PlayerState.Playing) {
                        // Show elapsed time on seekbar
                        syncPlaybackUi();

                        stopBlinking();

                        // Show status as 'Playing' or 'Streaming'
                        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        setCacheStatus(cacheStatus);
                    }
                    else if (state == AudioService.PlayerState.Paused) {
                        // Start blinking current time textview
                        startBlinking();

                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        setCacheStatus(cacheStatus);
                    }
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopBlinking();

                        // Is this the current track?
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null) {
                                // Set loading status if it is a file that needs precaching
                                if (currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                                    // Buffering is shown only for a remote episode missing from
                                    // the cache.
                                    setStatusMessage(getString(R.string.buffering));                        }
                            }
                        }
                    }
                }

                String activityTitle = getActivityTitleForAnalytics();
                String screenName = "Podcast (" + ActivityNameResolver.getActivityName(this, parentClassIndex) + ")";
            }
        }
    }

    /**
     * True only for a non-empty URI equal to the shown episode's URI.
     */
    private boolean isCurrentFile(String current) {
        return (current != null && current.length() > 0 && current.equals(getCurrentUri()));
    }

    /**
     * Lazy lookup, then sets the total-time text if the view exists.
     */
    private void setTotalTimeText(String displayText) {
        // Show duration
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(displayText);
        }
    }

    /**
     * Lazy lookup, then sets the elapsed-time text that blinking also toggles.
     */
    private void setCurrentTimeText(String displayText) {
        // Show elapsed time
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(displayText);
        }
    }

    /**
     * Writes a free-text message. setCacheStatus writes to the same view.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * False when the cache is unbound. Only QUEUED and DOWNLOADING count as in progress.
     */
    private boolean isDownloading(String file) {
        boolean isDownloading = false;

        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getItemStatus(file);

            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                isDownloading = true;
            }
        }

        return isDownloading;
    }

    private boolean isDownloadable(String file) {
        boolean downloadable = false;

        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getItemStatus(file);

            // Any other status is downloadable: CANCELLED, ERROR or NONE give true, and DOWNLOADED
            // gives false.
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                downloadable = true;
            }
        }

        return downloadable;
    }

    /**
     * Changes a menu item only when its visibility differs, and invalidates the menu once if any
     * item changed.
     */
    private void updateDownloadMenuItems() {
        boolean needRefresh = false;

        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = (item != null && item.isRemote() && !audioCacheService.isCached(currentUri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadable = (cacheable && isDownloadable(currentUri));

                if (visible != downloadable) {
                    downloadItem.setVisible(downloadable);
                    needRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here only DOWNLOADING allows cancelling.
                boolean cancellable = cacheable && (audioCacheService != null && audioCacheService.getItemStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING);

                if (visible != cancellable) {
                    cancelDownloadItem.setVisible(cancellable);
                    needRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete follows the cached state alone.
                boolean deletable = audioCacheService.isCached(getCurrentUri());

                if (visible != deletable) {
                    deleteItem.setVisible(deletable);
                    needRefresh = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist, any visible download item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needRefresh = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needRefresh = true;
            }
        }

        // Update menu if necessary
        if (needRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateMenuVisibility() {
        // Does nothing until the options menu has been created.
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean goto_current = false;

            // Show goto_current menuitem if we are on the same playlist and not already on the current track
            if (audioService != null) {
                // Shown when the service is bound, a track is shown, the lists match and the
                // list's current index differs from trackIndex.
                if (trackIndex != -1 && isCurrentPlaylistPlaying()) {
                    if (playlist == null || playlist.getCurrentIndex() != trackIndex) {
                        goto_current = true;
                    }
                }
            }

            if (visible != goto_current) {
                gotoCurrentItem.setVisible(goto_current);
                // Invalidated only on a change, so repeated Playing broadcasts do not rebuild the
                // menu.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void resetProgress() {
        // Clear the seekbar
        if (seekBar == null) {
            // Lazy lookup of the seekbar before it is cleared.
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        String displayText = "0:00";
        setCurrentTimeText(displayText);
    }

    private void syncPlaybackUi() {
        // Always looks the seekbar up again, since onStop cleared it and the layout may have been
        // recreated.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // Hook the change listener
            if (seekBar != null) {
                boolean sameList = false;
                boolean sameTrack = false;

                if (playlist != null) {
                    Playlist currentList = audioService.getPlaylist();
                    sameList = playlist.isSameAs(currentList);
                    sameTrack = (audioService.currentTrackIndex == trackIndex);
                }

                // A prepared service on this list and track supplies the duration and position.
                // Otherwise the cached resume point is shown.
                if (audioService.isPrepared() && sameList && sameTrack) {
                    // Set duration in progressbar
                    seekBar.setMax(audioService.getDuration());

                    // Show progress in progressbar
                    int seekPosition = audioService.getCurrentPosition();

                    // Positions of zero or below are shown as 0:00.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);

                        String displayText = TextFormatter.formatTime(seekPosition);
                        setCurrentTimeText(displayText);
                    }
                    else {
                        seekBar.setProgress(0);

                        String displayText = "0:00";
                        setCurrentTimeText(displayText);
                    }

                    // Set Duration text
                    int duration = audioService.getDuration();

                    // Duration text in the service's units, or 0:00 while the duration is unknown.
                    if (duration > 0) {
                        String displayText = TextFormatter.formatTime(duration);
                        setTotalTimeText(displayText);
                    }
                    else {
                        String displayText = "0:00";
                        setTotalTimeText(displayText);
                    }

                    // Schedule the next update
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater chain, which stops by itself
                        // when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Show progress from cache if there is a valid entry
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }

                    // Falls back to the cache index. Without a cache service or an item, the
                    // seekbar goes to 0 and the text is left alone.
                    if (audioCacheService != null && item != null) {
                        int progress = audioCacheService.getItemValue(item.uri);

                        if (progress > 0) {
                            seekBar.setProgress(progress);

                            String displayText = TextFormatter.formatTime(progress);
                            setCurrentTimeText(displayText);
                        }
                        else {
                            seekBar.setProgress(0);

                            String displayText = "0:00";
                            setCurrentTimeText(displayText);
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }

                // Set up listener to respond to user moving track position bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // fromUser separates drags from the setProgress calls in this class, so
                    // program updates do not seek or store.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Respond to seekbar changes
                        if (fromUser) {
                            if (audioService != null) {
                                boolean sameList = false;
                                boolean sameTrack = false;

                                // Set value on audio service
                                if (playlist != null) {
                                    Playlist currentList = audioService.getPlaylist();
                                    sameList = playlist.isSameAs(currentList);
                                    sameTrack = (audioService.currentTrackIndex == trackIndex);
                                }

                                // A drag seeks the service only on its own track. Otherwise the
                                // position is just shown and stored as the resume point.
                                if (sameList && sameTrack) {
                                    audioService.seekTo(progress);
                                }

                                // Update current time textview
                                String displayText = TextFormatter.formatTime(progress);
                                setCurrentTimeText(displayText);

                                // Update position in cache index
                                if (audioCacheService != null) {
                                    // The dragged position becomes the resume point that a later
                                    // Play sends as SEEK_TO.
                                    audioCacheService.setItemValue(getCurrentUri(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show play or pause, depending on state of Audio service
                sameList = false;
                // The flags are reused to decide which button to show after the listener is
                // attached.
                sameTrack = false;

                if (playlist != null) {
                    // Ensure we are showing info on the current audio track
                    Playlist currentList = audioService.getPlaylist();
                    sameList = playlist.isSameAs(currentList);
                    sameTrack = (audioService.currentTrackIndex == trackIndex);
                }

                // Toggle button visibility
                boolean playShowing = (audioService.isPlaying() && sameList && sameTrack);
                // Pause shows only when the service is playing this exact track.
                updateControlButtons(playShowing);
            }
        }
    }

    /**
     * playTrack needs a playlist that accepts trackIndex in selectTrack. Otherwise nothing
     * happens.
     */
    private void playTrack(PlaybackMode audioPlaybackMode) {
        if (playlist != null) {
            if (playlist.selectTrack(trackIndex)) {
                // Restore playlist in Audio service if necessary
                if (audioService != null) {
                    // The playlist, player type and autoplay are handed over before any PLAY
                    // intent, so the service plays this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // Check to see if current track is cached
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Local files and assets are played directly, without checking the cache.
                    if (item.isLocalFile() || item.isAsset()) {
                        // File is already on device so it can be played independent of cache
                        Intent intent = new Intent("com.ElraVia.AnthonyRobbins.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ElraVia.AnthonyRobbins.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ElraVia.AnthonyRobbins.extra.PLAYER_TYPE", 2);
                        // The seekbar position, which may be a restored resume point, is sent as
                        // the start offset and, once the cache service is connected, also stored
                        // as the track's new resume point.
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.ElraVia.AnthonyRobbins.extra.SEEK_TO", seekPosition);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(item.uri, seekPosition);
                        }

                        setCacheStatus(CacheItem.CacheStatus.PLAYING);
                        startAudioService(intent);
                    }
                    else if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // A cached file is played from the cache, starting at the seekbar
                            // position, which is also stored as the resume point.
                            if (audioCacheService.isCached(item.uri)) {
                                Intent intent = new Intent("com.ElraVia.AnthonyRobbins.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ElraVia.AnthonyRobbins.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ElraVia.AnthonyRobbins.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.ElraVia.AnthonyRobbins.extra.SEEK_TO", seekPosition);
                                audioCacheService.setItemValue(item.uri, seekPosition);

                                // STREAMING is kept if the service is already streaming this same
                                // file. Otherwise the status shows PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setCacheStatus(CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioService(intent);
                            }
                            else {
                                // Not cached and in stream mode: play from the network at the
                                // seekbar position.
                                if (audioPlaybackMode == PlaybackMode.STREAM) {
                                    // Show 'Streaming'
                                    Intent intent = new Intent("com.ElraVia.AnthonyRobbins.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.ElraVia.AnthonyRobbins.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.ElraVia.AnthonyRobbins.extra.PLAYER_TYPE", 2);
                                    int seekPosition = getSeekPosition();
                                    intent.putExtra("com.ElraVia.AnthonyRobbins.extra.SEEK_TO", seekPosition);
                                    audioCacheService.setItemValue(item.uri, seekPosition);

                                    // PLAYING is shown if the service is already playing this file
                                    // from the cache. Otherwise the status shows STREAMING.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                        setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else {
                                        setCacheStatus(CacheItem.CacheStatus.STREAMING);
                                    }
                                    startAudioService(intent);
                                }
                                else {
                                    // Tell the Audio cache service to download and play the selected file if it is not already in the cache
                                    if (isDownloadable(item.uri)) {
                                        String fromUri = item.uri;
                                        if (fromUri != null && fromUri.length() > 0) {
                                            // Downloads are started only when StorageUtils reports
                                            // external storage as available. Otherwise a toast
                                            // explains.
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                // Store the resume position for this item before downloading
                                                audioCacheService.setItemValue(item.uri, getSeekPosition());

                                                // Track has not been cached so pass current file to audio cache service
                                                boolean scheduled = audioCacheService.download(fromUri, false, true);

                                                // Check to see if task was scheduled successfully
                                                if (!scheduled) {
                                                    // A false result from download means the task was
                                                    // not scheduled, and the user sees an error toast.
                                                    Toast.makeText(Podcast27947_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else {
                                                Toast.makeText(Podcast27947_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // Unable to load audio cache service
                            Toast.makeText(Podcast27947_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: the cache returns NONE for this URI with a default of PLAYING, so PLAYING is
     * returned. With STREAMING stored, STREAMING is returned. An unbound cache counts as NONE.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String currentUri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status;

        if (audioCacheService != null) {
            status = audioCacheService.getItemStatus(currentUri);
        }
        else {
            status = CacheItem.CacheStatus.NONE;
        }

        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    private void refreshCacheStatus(String currentUri) {
        // Only runs while the cache service is bound, which leaves the status text as it was
        // before binding.
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(currentUri);
            setCacheStatus(cacheStatus);
        }
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        // Update status textview
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Switching on a null status throws, so callers must pass a real status. STOPPED and
            // READY show empty text.
            switch (status) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;

                default:
                    statusText.setText(status.getDisplayText(this));
                    break;
            }
        }
    }

    /**
     * The seekbar's progress, or 0 when no seekbar exists. It is used as the SEEK_TO start
     * position.
     */
    private int getSeekPosition() {
        int position = 0;

        if (getSeekBar() != null)
            position = seekBar.getProgress();

        return position;
    }

    /**
     * startService keeps the service running past unbinding. The bind is added only when no
     * connection exists yet.
     */
    private void startAudioService(Intent serviceIntent) {
        // Start Audio service (if not already started)
        startService(serviceIntent);

        if (audioServiceBound == false) {
            serviceBindRequested = true;

            // Bind to Audio service if not already bound
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // When already bound, the UI is synced at once instead of waiting for
            // onServiceConnected.
            syncPlaybackUi();
        }
    }

    private void pausePlayback() {
        // Pausing needs the bound service on this list and on this track.
        if (audioService != null && playlist != null) {
            boolean onList = playlist.isSameAs(audioService.getPlaylist());

            if (onList && audioService.currentTrackIndex == trackIndex) {
                // Set caching status if this playlist is currently loaded
                if (audioCacheService != null) {
                    // The cache records PAUSED before the PAUSE command is sent.
                    audioCacheService.setItemStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                // Send a PAUSE command to AudioService
                Intent intent = new Intent("com.ElraVia.AnthonyRobbins.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * True whenever the service holds the same list, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist currentList = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(currentList);

                if (sameList) {
                    playing = true;
                }
            }
        }

        return playing;
    }

    /**
     * True when the service holds this list and its track index equals trackIndex, in any player
     * state.
     */
    private boolean isPlayingCurrentTrack() {
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist currentList = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(currentList);
                boolean sameTrack;

                if (sameList) {
                    sameTrack = (audioService.currentTrackIndex == trackIndex);
                    if (sameTrack) {
                        playing = true;
                    }
                }
            }
        }

        return playing;
    }

    // Add a menuitem for a string resource if it is not already present in the menu
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringResource) {
        // Adds an item only if its id is not in the menu yet, so the same id never appears twice.
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, stringResource);
        }
    }

    /**
     * The running flag stops a second post while a blink is scheduled. The first flip happens one
     * interval later.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            // Schedule the blink task unless it is already running
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            // Removes the pending blink and leaves the time text visible. While currentTimeText is
            // still null this method does nothing.
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns this podcast's title string for analytics, as also shown in the toolbar.
        return getString(R.string.Podcast27947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for analytics.
        return "Podcast Episode";
    }
}
