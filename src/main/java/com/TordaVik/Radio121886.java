/*
 * Runs a radio screen: it lists the tracks of one playlist, drives a bound playback service, and
 * keeps the screen in step with it. The playlist is either built at once from resource arrays or
 * requested from a playlist manager service. That service answers with local broadcasts that
 * PlaylistManagerReceiver picks up; a missing saved file leads to an expand request. Buttons, menu
 * and context menu items become intents or calls on the playback and cache services. Playback
 * state flows back through AudioServiceReceiver. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves the playlist, so every connection lasts only while
 * the screen is visible.
 */
package com.TordaVik;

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
import android.content.res.AssetFileDescriptor;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * The activity is its own click listener for the transport buttons, and the list adapter calls
 * back into it for row taps and for filling a row's context menu.
 */
public class Radio121886 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
  /**
   * Ids of the two managed dialogs, created in onCreateDialog and filled in onPrepareDialog each
   * time showDialog is called.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
  /**
   * Permission request codes; setAsWithPermission passes them to requestPermissions, and
   * onRequestPermissionsResult maps them back to the ringtone type they stand for.
   */
  private static final int SAVE_PERMISSION_REQUEST_RINGTONE = 1;
  private static final int SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int SAVE_PERMISSION_REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult uses it to resume the
   * pending set-as request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Intent extra naming a track index to play as soon as both the playlist and the service are
   * ready; it is read only on a fresh create.
   */
  private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
  /**
   * File name sent with every load, save and expand request, so all of them use the same stored
   * playlist.
   */
  private static final String PLAYLIST_FILE = "Radio121886_playlist.json";

  /**
   * Keys for the saved-instance bundle; onSaveInstanceState writes them and onCreate reads them
   * back.
   */
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  /**
   * Index and playlist cache file names that cacheServiceConnection hands to the cache service
   * when it connects.
   */
  private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
  private static final String CACHE_FILE = "Radio121886_cache.dat";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  private static boolean autoPlayEnabled = true;
  /**
   * Static helper, so one instance is shared by every instance of this activity; isParentReachable
   * queries it.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Last text passed to setTrackTitle; it is kept even when the title view is missing so it
   * survives recreation, and the receivers compare it with the no_track string.
   */
  private String statusText;
  /**
   * Accent colour from the toolbar swatch, painted as the background of the music controls bar.
   */
  private int swatchColor;

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio121886_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string-array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Reachability of the parent screen is decided by the shared helper for the "material" style.
   */
  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * Builds "title (artist, album, year) uri" from the parts that are present, with commas only
   * between them. For example, title "Intro", artist "DJ", album "Mix", no year and no url give
   * "Intro (DJ, Mix)". With no title the uri alone is used, and an item with neither yields an
   * empty string.
   */
  private String buildListeningText(AudioItem currentItem)
  {
    String text = "";

    if (currentItem != null)
    {
      String trackTitle = currentItem.title;

      if (trackTitle != null && trackTitle.length() > 0)
      {
        String artist = currentItem.artist;
        String album = currentItem.album;
        String year = currentItem.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        text = trackTitle;

        if (haveArtist || haveAlbum || haveYear)
        {
          text += " (";

          if (haveArtist)
          {
            text += artist;

            if (haveAlbum)
            {
              text += ", " + album;
            }

            if (haveYear)
            {
              text += ", " + year;
            }
          }
          else if (haveAlbum)
          {
            text += album;

            if (haveYear)
            {
              text += ", " + year;
            }
          }
          else if (haveYear)
          {
            text += year;
          }

          text += ")";
        }

        // The uri is appended only when the item reports it as shareable, after a space, so the
        // result reads like "Intro (DJ, Mix) <uri>".
        if (currentItem.hasShareableUri())
        {
          if (text.length() > 0)
          {
            text += " ";
          }

          text += currentItem.uri;
        }
      }
      else
      {
        String uri = currentItem.uri;

        if (uri != null && uri.length() > 0)
        {
          text = currentItem.uri;
        }
      }
    }

    // An empty result stays empty, not "Listening to", so callers can test the length and fall
    // back to the station label.
    text = (text.length() > 0) ? getString(R.string.listening_to, text) : "";

    return text;
  }

  /**
   * Records the request type and track before anything else, because the rationale dialog and
   * onRequestPermissionsResult finish the job later and have only these fields to go on. With
   * storage permission already granted, it dispatches right away and clears both fields; an
   * unknown type does nothing but still clears them.
   */
  private void setAsWithPermission(int typeOfRequest, int trackIndex)
  {
    pendingRequestCode = typeOfRequest;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != android.content.pm.PackageManager.PERMISSION_GRANTED)
    {
      // The system says a rationale is due, so the permission request waits for the user to accept
      // the explanation dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                // showPermissionDialog wires the same listener to both buttons, so only
                // BUTTON_POSITIVE goes on to the system request; every other button drops the
                // pending request.
                case DialogInterface.BUTTON_POSITIVE:
                {
                  // The request code read back from the field equals typeOfRequest, so
                  // onRequestPermissionsResult can tell which sound type to set.
                  ActivityCompat.requestPermissions(Radio121886.this, new String[]
                    {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, pendingRequestCode);
                  break;
                }

                default:
                {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            // Dismissing the dialog with back or by touching outside does not fire onClick, so the
            // pending request is also cleared here.
            @Override
            public void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        // No rationale is needed, so the system prompt is shown at once; the result comes back in
        // onRequestPermissionsResult with typeOfRequest as its code.
        ActivityCompat.requestPermissions(Radio121886.this, new String[]
          {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
          }, typeOfRequest);
      }
    }
    else
    {
      switch (typeOfRequest)
      {
        case SAVE_PERMISSION_REQUEST_RINGTONE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case SAVE_PERMISSION_REQUEST_ALARM_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the stored playlist file. The answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
   * Callers pass one day (24 * 60 * 60 * 1000 = 86,400,000 ms) or 0 as the maximum age.
   */
  private void loadPlaylist(long maxAgeInMsecs)
  {
    Intent playlistManagerService = new Intent("com.TordaVik.Radio121886.PlaylistManager.action.LOAD", null,
      this, Radio121886_PlaylistManager.class);

    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMsecs);
    startService(playlistManagerService);
  }

  /**
   * The trackInfo fields hold the text shown in the track info dialog. showTrackInfo or the
   * TrackInfoTask listener fills them, onPrepareDialog reads them, and the saved-instance bundle
   * carries them across recreation.
   */
  String trackInfoTitle;

  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Set from the binder in audioServiceConnection and nulled in onDestroy; every use checks for
   * null, because callbacks can run before the service connects.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Tracks the cache service binding; the cache service stays usable only while the connection
   * reports it as connected.
   */
  private boolean cacheBound;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Finishes a live-stream info request. It first clears the in-flight task and item, so a saved
   * state no longer asks for a refetch, then builds the dialog text in a posted runnable on the
   * main thread. Artist, album and year are blanked, so onPrepareDialog hides those rows for
   * streams.
   */
  private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
  {
    trackInfoTask = null;
    getTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

            String shoutcast;

            String lineSeparator = System.getProperty("line.separator");

            // With no stream metadata, the dialog shows only the item's own title and no server
            // statistics.
            if (trackResult == null || trackResult == TrackResult.empty())
            {
              trackInfoTitle = item.title;
              shoutcast = "";
            }
            else
            {
              trackInfoTitle = trackResult.getSongTitle();

              if (trackInfoTitle.length() > 0)
              {
                // Example: item title "Station A" and stream song "Song B" give "Station A", a
                // blank line, then "Song B".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfoTitle;
              }
              else
              {
                trackInfoTitle = item.title;
              }

              // A nonzero serverStatus counts as online; the lines after it list current and
              // unique listeners, peak and maximum listeners, and bitrate, one per line.
              shoutcast = (trackResult.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                + lineSeparator + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, trackResult.bitrate);
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            trackInfoShoutcast = shoutcast;
            trackInfoDescription = item.description;

            // Scroll is reset so a newly fetched description starts at the top instead of at a
            // position saved for an earlier track.
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);

            // Remembers a live-stream uri that gave no metadata. isNewHtml then refuses it, and
            // the next request for the same uri goes straight to an empty result without fetching
            // again.
            if (item.type.isLiveStream() && (trackResult == null || trackResult == TrackResult.empty()) && isNewHtml(item.uri))
              lastBadHtml = item.uri;
          }
        }
      );
    }
  }

  /**
   * onCreate replaces the -1 with the station id, and the share handlers pass it to
   * LabelUtils.getLabel for their fallback text.
   */
  int themeColor = -1;      // uninitialized

  /**
   * Inflated once in onCreateDialog and reused; onPrepareDialog fills it and onSaveInstanceState
   * reads its scroll position.
   */
  private View trackInfoView;

  /**
   * Vertical scroll of the description, saved with the instance and reapplied after layout in
   * onPrepareDialog.
   */
  int trackInfoScrollY;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  protected RecyclerView recyclerView;
  private Playlist playlist;
  /**
   * True when the track resources need expanding through the playlist manager; it decides between
   * loading a file and building the list in place, and whether onStop and onRestart deal with the
   * saved playlist.
   */
  private boolean playlistExpandable;
  protected LinearLayoutManager layoutManager;

  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView trackTitleView;

  /**
   * True only on a fresh create that did not come from a notification; the first auto-play attempt
   * in refreshList or onServiceConnected clears it, so playback starts at most once.
   */
  private boolean startPlayback;
  /**
   * Whether the options menu keeps its refresh item; it is set before the playlist arrives so the
   * item shows while loading.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Volatile because it is written in a runnable posted from a fetch callback and read in
   * isNewHtml; the keyword makes each write visible to every thread.
   */
  volatile String lastBadHtml;
  /**
   * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
   * onSaveInstanceState and onPrepareDialog consult it.
   */
  boolean showingTrackInfo;
  /**
   * Type and track of a set-as request that is waiting for a permission result; -1 in either means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu starts the
   * spinner once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * One toast is reused, so a new message replaces the text on screen instead of queueing behind
   * the old one.
   */
  private Toast toast = null;
  /**
   * The running info fetch and the item it is for. Both are non-null only while a fetch is in
   * progress, and the item is saved with the instance so onPrepareDialog can fetch again after
   * recreation.
   */
  TrackInfoTask trackInfoTask;
  AudioItem getTrackInfoItem;
  private AdHandle pendingLoad;
  /**
   * Replaced in onStart from the podcast player preference.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Background cache reconciliation; onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * onStart binds only when neither flag is set, and onStop unbinds when either is set, so a bind
   * still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean showShareIcon = true;
  /**
   * These flags decide which context menu entries appear; onContextItemSelected checks them again
   * before acting.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Blink phase of the current-time view, flipped on each titleBlinker tick.
   */
  private boolean titleVisible = false;
  /**
   * Created with the activity, so the work that fetch callbacks post to it runs on the main
   * thread.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the AUTOPLAY_TRACK extra; it takes priority over startPlayback and is reset
   * to -1 after one attempt.
   */
  private int pendingAutoPlayTrack = -1;
  private int lastRotation = -1;
  /**
   * Local broadcasts stay within this app's process; onStart and onStop register and unregister
   * every receiver through it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * On connect it takes the service from the binder, refreshes the controls, and makes the service
   * and this screen share one playlist. Then it tries the auto-play that refreshList also tries,
   * so whichever of the two arrives last starts playback.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // The service comes from a reference held by the binder and may be null, which is why the
      // steps below check audioService first.
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      updatePlaybackUi();

      if (audioService != null && isPlayingThisPlaylist()
        && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (titleBlinker != null)
        {
          titleBlinker.start();
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist currentPlaylist = audioService.getPlaylist();

        // The service has nothing queued, so it takes this playlist without starting playback.
        if (currentPlaylist == null || currentPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(currentPlaylist))
        {
          // The service already holds the same list, so its instance is adopted, with its current
          // index and state, and the adapter is switched to it so row highlights follow the
          // service.
          playlist = currentPlaylist;

          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.setPlaylist(currentPlaylist);
          }
        }

        // Auto-play never interrupts: it runs only when the service is stopped, or paused on a
        // different playlist. Example: a fresh launch with no extra and a stopped service plays
        // track 0.
        boolean mayAutoPlay = audioService.isStopped()
          || (audioService.isPaused() && !(playlist.isSameAs(currentPlaylist)));
        // An explicit track from the intent wins over plain startPlayback, and both are consumed
        // either way so the attempt is not repeated.
        if (pendingAutoPlayTrack >= 0)
        {
          if (mayAutoPlay)
          {
            playTrack(pendingAutoPlayTrack);
          }
          pendingAutoPlayTrack = -1;
          startPlayback = false;
        }
        else if (startPlayback)
        {
          if (mayAutoPlay)
          {
            playTrack(0);
          }

          startPlayback = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * The same click listener serves OK and Cancel, so callers tell them apart by the button
   * constant; back or outside dismissal reaches only the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * On connect the cache service is told which index file and playlist cache file this screen
   * uses, before anything else calls it; on disconnect any pending ad load is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      audioCacheService.setIndexFile(AUDIO_CACHE_FILE);
      audioCacheService.setPlaylistCacheFileName(CACHE_FILE);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      pendingLoad = null;
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible. Whoever stops the blinker
   * also sets the view VISIBLE, because it may stop on a hidden phase.
   */
  private BlinkController titleBlinker = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Shows the service's playback position, then reschedules itself one second later only while the
   * service is playing, so the loop ends on its own after pause or stop. A position of -1 means
   * none is known and shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();

          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
          {
            // The repeat is posted on the seek bar when it exists, and on the time view otherwise.
            seekBar.postDelayed(Radio121886.this.progressUpdater, 1000L);
          }

          return;
        }

        int position = audioService.getPosition();

        if (position != -1)
        {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          currentTimeView.postDelayed(Radio121886.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * The pause button shows only while the service is playing this screen's playlist; in every
   * other case the play button shows. Button views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * A null uri never counts as new; a uri counts as new unless it equals the last one that gave no
   * stream metadata.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Writing system ringtone settings needs a special permission that only the system settings
   * screen can grant, so this stores the pending request and, after the user agrees, opens that
   * screen for this package. onActivityResult with REQUEST_WRITE_SETTINGS checks again and resumes
   * through setAsWithPermission.
   */
  private void requestWriteSettingsAndSet(int typeOfRequest, int trackIndex)
  {
    pendingRequestCode = typeOfRequest;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              // Ask the user to grant WRITE_SETTINGS permission

              Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              myIntent.setData(Uri.parse("package:com.TordaVik"));
              startActivityForResult(myIntent, REQUEST_WRITE_SETTINGS);
              break;
            }

            default:
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }

  /**
   * Null or empty messages are ignored; the shared toast is created once and its text replaced.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A swatch of -1 leaves the bar's background unchanged. The parameter named secondaryColor hides
   * the field of the same name, and it is the parameter that applyThemeColors receives as the
   * toolbar colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int secondaryColor)
  {
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      LinearLayout accentLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (accentLayout != null)
      {
        accentLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyThemeColors(secondaryColor);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * A colour of -1 means take the primary colour from the toolbar theme attribute; if that
   * attribute does not resolve, primaryColor keeps its previous value. The secondary colour is
   * derived from the primary one, and the primary colour tints the play, pause and stop icons and
   * colours the title and time text.
   */
  private void applyThemeColors(int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (themeAttr != 0)
      {
        toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
        primaryColor = toolbarColor;
      }
    }
    else
    {
      primaryColor = toolbarColor;
    }

    secondaryColor = primaryColor;

    int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

    if (themeAttr != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);

    if (playView != null)
    {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);

    if (pauseView != null)
    {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);

    if (trackTitle != null)
    {
      trackTitle.setTextColor(primaryColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);

    if (currentTime != null)
    {
      currentTime.setTextColor(primaryColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);

    if (stopView != null)
    {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Refuses politely, with a toast for each case: no mounted storage, no playlist, an invalid
   * index, a live stream, or a phone ringtone on a device without telephony. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the ringtone type. The outcome
   * comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      AudioItem audioItem = null;

      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
          }

          // No telephony on wi-fi boxes so ringtone sets aren't allowed
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent setRingtoneService = new Intent(this, SetRingtoneService.class);

          setRingtoneService.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", audioItem);
          setRingtoneService.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneService.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(setRingtoneService);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is looked up once and cached; a missing view is skipped.
   */
  private void setCurrentTimeText(String done)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(done);
    }
  }

  /**
   * Sets the playlist's current index before handing the playlist to the service, so the service
   * starts from the chosen row. Nothing is sent when the adapter has no item at that position or
   * no service is connected.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

    AudioItem item = null;

    if (audioListAdapter != null)
    {
      item = (AudioItem) audioListAdapter.getItem(trackIndex);
    }

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", trackIndex);

      startService(playIntent);

      // Dropping the cached title view makes the next updatePlaybackUi fetch the new now-playing
      // text, since it sets the title only when this reference is null.
      trackTitleView = null;

      // If the service is not bound yet, the play intent itself is used to bind, and the
      // connection callback then refreshes the UI.
      if (!serviceBound)
      {
        bindPending = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is recorded even when the view cannot be found, so the text is still saved and
   * restored.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException, so callers must pass one of the constants used in
   * setAsWithPermission.
   */
  private String getRingtoneTypeName(int type)
  {
    int resourceId;

    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        resourceId = R.string.ringtone;
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION:
      {
        resourceId = R.string.notification_sound;
        break;
      }

      case RingtoneManager.TYPE_ALARM:
      {
        resourceId = R.string.alarm_sound;
        break;
      }

      default:
      {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
    }

    return getString(resourceId);
  }

  /**
   * Registered in onStart for the ringtone service's success and error actions; neither branch
   * changes any state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.TordaVik.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.TordaVik.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Gives "radio_event", the lower-cased activity type followed by "_event".
   */
  private static String getEventName()
  {
    String activityName = "Radio".toLowerCase();

    return activityName + "_event";
  }

  /**
   * Builds an empty playlist shell: named, expanded automatically, shuffle taken from
   * getShuffleMode, repeat OFF, and identified by this class name. It becomes the manager's
   * current playlist, and the manager is asked to expand it from the four track resource arrays
   * and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * broadcast.
   */
  private void expandPlaylist()
  {
    Intent playlistManagerService = new Intent("com.TordaVik.Radio121886.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Radio121886_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio121886/radio_playlist_10";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Radio121886_PlaylistManager.setCurrentPlaylist(expander.build());

    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio121886_track_files);
    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio121886_track_titles);
    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio121886_track_descriptions);
    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio121886_track_types);
    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistManagerService);

    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call, with this activity as click listener and context menu
   * creator, and only swaps its playlist after that. It then restores the saved scroll position
   * and makes the same auto-play attempt as onServiceConnected, because playback needs both the
   * playlist and the service.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio121886));
    }
    else
    {
      AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

      if (audioListAdapter != null)
      {
        audioListAdapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      if (pendingAutoPlayTrack >= 0)
      {
        // Example: launched with AutoPlayTrack 3 while the service is paused on another list,
        // track 3 plays; if the service is playing anything, nothing changes and the request is
        // still consumed.
        boolean matchesService = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && !(matchesService)))
        {
          playTrack(pendingAutoPlayTrack);
        }

        pendingAutoPlayTrack = -1;
      }
      else
      {
        // Without a start request there is nothing to do, and startPlayback stays false.
        if (!startPlayback)
        {
          return;
        }

        boolean matchesService = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && !(matchesService)))
        {
          playTrack(0);
        }
      }

      startPlayback = false;
    }
  }

  /**
   * The mode stored by setShuffleMode wins; otherwise the mode of the screen's playlist, then the
   * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.TordaVik.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads from this activity's own preferences; without a saved value it scrolls to row 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
   * playback state and current index. commit writes synchronously, so the values are on disk
   * before onPause returns or an expand begins.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == RecyclerView.NO_POSITION)
      {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * False whenever the service or the playlist is missing; otherwise it asks whether the service
   * holds the same list.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  // Moves the playlist's current track to the one the service is playing, then hands the playlist to the service
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // A service playlist for some other list makes the method return early, so the service keeps
    // it and newPlaylist is not handed over. When the service holds nothing, newPlaylist is handed
    // over directly.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();

        // Callers pass the playlist field itself, so this compares the service's list with the
        // screen's object; when the service already holds that object, the index step is skipped.
        if (!servicePlaylist.equals((Object) playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // The service's stored index is trusted only when it points at the item being played.
          // Otherwise the item is looked up in the new list, first as an item and then by uri.
          // Example: index -1 while playing item X, which sits at row 6 of the new list, gives 6.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          // An index that was not found, -1, leaves the new list's current track unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes the service's playback state, so row indicators show what is actually
        // playing.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public final void onItemClick(int itemPosition)
  {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (itemPosition < 0)
    {
      return;
    }

    playTrack(itemPosition);

    String activityName = getEventName();
    String title = getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int itemPosition)
  {
    // Every entry stores the playlist position as its item id and the action as its group id;
    // onContextItemSelected reads both back.
    if (playlist == null || !playlist.isValidIndex(itemPosition))
    {
      return;
    }

    AudioItem item = playlist.getItem(itemPosition);

    if (item != null)
    {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(MENU_GROUP_TRACK_INFO, itemPosition, 0,
        R.string.audio_context_menu_track_info);
    }
    else
    {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs telephony, matching the check in setAsRingtone.
    if (ringtoneMenuEnabled && hasTelephony())
    {
      contextMenu.add(CONTEXT_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled)
    {
      contextMenu.add(CONTEXT_NOTIFICATION_SOUND, itemPosition, 0,
        R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled)
    {
      contextMenu.add(CONTEXT_ALARM_SOUND, itemPosition, 0,
        R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled)
    {
      contextMenu.add(CONTEXT_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * When the telephony service is unavailable the device is assumed to be a phone; otherwise
   * PHONE_TYPE_NONE means no telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (tm != null)
    {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return true;
  }

  /**
   * The runtime write-settings check exists only from API 23; older releases always report true.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= 23)
    {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private static boolean isExternalStorageMounted()
  {
    String extStorageState = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage that can be read and
    // written.
    return "mounted".equals(extStorageState);
  }

  /**
   * Acts only while the service plays this screen's playlist, so broadcasts about another list
   * never touch these controls. A TRACK_CHANGED broadcast has no handling here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.TordaVik.extra.STATE");
        int newAudioPlayerType = intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
        // The state travels as an enum constant name; a name that is not a PlaybackState constant
        // makes valueOf throw.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

        switch (playbackState)
        {
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);

            if (titleBlinker != null && currentTimeView != null)
            {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // The title is blanked unless it already shows the no-track message, which is left in
            // place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }

            break;
          }

          // While preparing, the new track's text is shown and the pause button appears at once,
          // with the time reset to 0:00.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (titleBlinker != null && currentTimeView != null)
            {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            break;
          }

          case Playing:
          {
            updatePlaybackUi();

            updatePlayPauseButtons(true);

            if (titleBlinker != null && currentTimeView != null)
            {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            break;
          }

          // Pause keeps the position and starts the blinking time as the paused indicator.
          case Paused:
          {
            updatePlayPauseButtons(false);

            if (titleBlinker != null)
            {
              titleBlinker.start();
            }

            break;
          }

          default:
          {
            break;
          }
        }

        // After any state change every row is redrawn, so the playing and paused markers follow
        // the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing extra counts as position 0.
          int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no-track message. A non-empty text that arrives while the
        // service is stopped is turned into "", unless the title already shows no-track, so a
        // stopped player keeps a blank title.
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped)
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
      }
      else if (!"com.TordaVik.broadcast.TRACK_CHANGED".equals(action)
        && "com.TordaVik.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");

        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Handles the manager's answers. A loaded or expanded playlist replaces the screen's one, with
   * repeat set to OFF and the stored shuffle mode, and is synced with the service and shown. A
   * missing file leads to an expand, and expand results or failures stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, so it compares the service with the list
        // the screen showed before this broadcast; it is false when no service is connected.
        boolean matchesService = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Radio121886_PlaylistManager.getCurrentPlaylist();

        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The order matters: sync first moves the current track to what the service plays, then
          // the list redraws, and then the result is saved.
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();

          // The service takes the new instance only when it had no list or the same one, so a
          // different station that is playing is left alone.
          if (matchesService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // A paused track restored from the loaded list brings back the blinking time.
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (titleBlinker != null)
            {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // The stored playlist could not be used, so it is rebuilt from the track resources.
        expandPlaylist();
      }
      else if ("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean matchesService = audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Radio121886_PlaylistManager.getCurrentPlaylist();

        if (currentPlaylist != null)
        {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Not saved here: the expand request already asked the manager to save after expanding.
          syncServicePlaylist(playlist);
          refreshList();

          if (matchesService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops even when the manager has no current playlist to hand back.
        stopRefreshProgress();
      }
      else if ("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.TordaVik.Radio121886.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");
        PlaylistStatus status;

        if (statusString != null)
        {
          // Only ERROR_EXPANDING changes anything, by stopping the spinner; a status name that is
          // not a PlaylistStatus constant makes valueOf throw.
          status = PlaylistStatus.valueOf(statusString);

          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshProgress();
              break;
            }

            default:
            {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Reconciles the cache service's records with the playlist on a worker thread and returns
   * whether any record changed; onPostExecute then redraws the list. The activity field must be
   * set before execute. Pins need an existing file and cache permission from the network policy,
   * downloaded entries without a file go back to NONE, and play states follow the service's
   * current track.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio121886 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // With no playlist or no cache service nothing can be checked, so false is returned and the
      // list is not redrawn.
      boolean changed = false;

      // No playlist or cache service yet
      if ((activity.playlist == null) || (activity.audioCacheService == null))
      {
        return changed;
      }

      boolean networkAllowsCache = NetworkPolicy.isCacheEnabled();
      boolean networkAllowsAutoDownload = NetworkPolicy.isDownloadAllowed();

      if (activity.audioService != null)
      {
        boolean matchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());

        AudioItem currentTrack;

        // When the service plays another list, an empty item stands in for the current track, so
        // isCurrentTrack is computed without a null.
        if (matchesService)
        {
          currentTrack = activity.audioService.getCurrentItem();
        }
        else
        {
          currentTrack = AudioItem.empty();
        }

        int count = activity.playlist.size();

        for (int i = 0; i < count; ++i)
        {
          // Checked once per track, so a cancel from onStop ends the loop at the next item.
          if (isCancelled())
          {
            break;
          }

          AudioItem item = activity.playlist.getItem(i);

          if (item == null)
          {
            continue;
          }

          String trackUri = item.uri;
          boolean isCurrentTrack = item.isSameAs(currentTrack);

          if (activity.audioCacheService.contains(trackUri))
          {
            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

            // A pinned entry keeps its pin only while caching is allowed and its file still
            // exists; either failure unpins it.
            if (cacheItem.pinned)
            {
              if (networkAllowsCache)
              {
                // A pinned item must keep its file; unpin it if the file is gone
                boolean fileExists = false;

                if (activity.audioCacheService != null)
                {
                  if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                  {
                    File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cacheFile.exists();
                  }
                }

                if (!fileExists)
                {
                  activity.audioCacheService.setPinned(trackUri, false);
                  changed = true;
                }
              }
              else
              {
                activity.audioCacheService.setPinned(trackUri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              // Check that a downloaded item really has its file
              if (networkAllowsCache)
              {
                boolean fileExists = false;

                if (activity.audioCacheService != null)
                {
                  if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                  {
                    File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cacheFile.exists();
                  }
                }

                if (fileExists)
                {
                  activity.audioCacheService.setPinned(trackUri, true);
                }
                else
                {
                  activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);  // Mark as not downloaded
                }
              }
              else
              {
                activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
              }

              changed = true;
            }

            // Fix state inconsistencies

            CacheItem.CacheState state = cacheItem.state;

            // Entries left QUEUED are queued again when the network allows automatic downloads,
            // except for items that are not cacheable or are live streams.
            if (networkAllowsAutoDownload && state == CacheItem.CacheState.QUEUED)
            {
              if (!item.isCacheable() || item.type.isLiveStream())
              {
                // Can't download
              }
              else
              {
                activity.audioCacheService.queueDownload(item.uri);
              }
            }
            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
            {
              if (!(matchesService && isCurrentTrack))
              {
                activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }

          // The track the service is on gets STREAMING or PLAYING while it plays and PAUSED while
          // paused; a stopped service leaves its mark unchanged.
          if (matchesService)
          {
            if (isCurrentTrack)
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                }

                changed = true;
              }
              else if (activity.audioService.isPaused())
              {
                activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else // audioService == null
      {
        // Without a playback service only pins and downloaded files are checked; play states and
        // queued downloads are left as they are.
        int count = activity.playlist.size();

        for (int i = 0; i < count; ++i)
        {
          if (isCancelled())
          {
            break;
          }

          AudioItem item = activity.playlist.getItem(i);

          if (item == null)
          {
            continue;
          }

          final String trackUri = item.uri;

          if (activity.audioCacheService.contains(trackUri))
          {
            CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

            if (cacheItem.pinned)
            {
              if (networkAllowsCache)
              {
                // A pinned item must keep its file; unpin it if the file is gone
                boolean fileExists = false;

                if (activity.audioCacheService != null)
                {
                  if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                  {
                    File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cacheFile.exists();
                  }
                }

                if (!fileExists)
                {
                  activity.audioCacheService.setPinned(trackUri, false);
                  changed = true;
                }
              }
              else
              {
                activity.audioCacheService.setPinned(trackUri, false);
                changed = true;
              }
            }
            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
            {
              // Check that a downloaded item really has its file
              if (networkAllowsCache)
              {
                boolean fileExists = false;

                if (activity.audioCacheService != null)
                {
                  if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                  {
                    File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                    fileExists = cacheFile.exists();
                  }
                }

                if (fileExists)
                {
                  activity.audioCacheService.setPinned(trackUri, true);
                }
                else
                {
                  activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);  // Mark as not downloaded
                }
              }
              else
              {
                activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
              }

              changed = true;
            }
          }
        }
      }

      // Autoboxed to Boolean, which onPostExecute casts back.
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // A task cancelled after finishing its work skips the redraw.
      if (isCancelled())
      {
        return;
      }

      Boolean changed = (Boolean) result;

      if (changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Swaps the refresh item's action view for a progress bar. When the menu does not exist yet it
   * only raises startProgressWhenReady, and onCreateOptionsMenu starts the spinner then.
   */
  private void startRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the refresh icon when the item exists, and always clears the deferred start so a
   * later menu creation does not spin again.
   */
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service plays this screen's playlist. The title is refreshed only when
   * the cached view was dropped, and the one-second progress loop starts only while playing.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null && isPlayingThisPlaylist())
    {
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();

        if (position != -1)
        {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Builds the controls and list, restores any saved state, then obtains the playlist. If the
   * manager is idle it loads the stored file, for an expandable list, or builds the list from
   * resources; if the manager is busy, the result will arrive by broadcast. Binding and receiver
   * registration happen later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio121886_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep their own layout ids, so the later findViewById
      // calls for R.id.music_controls and the buttons find the inflated views.
      stub.setInflatedId(View.NO_ID);
      View stubView = stub.inflate();

      if (stubView == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }

    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1)
    {
      themeColor = LabelUtils.getStationId(this);
    }

    // True while track info is shown or being fetched, so the playlist is loaded without an age limit
    boolean restoringTrackInfo = false;

    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      getTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

      // A fetch that was in flight counts as restoring track info, so the playlist is loaded
      // without the one-day age limit.
      if (getTrackInfoItem != null)
      {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);

      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    boolean fromNotification = false;

    if (intent != null)
    {
      // The auto-play extra applies only to a fresh start; after recreation the intent is the same
      // but the request has already been handled.
      pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Screens opened from the playback notification never auto-start; they only show what the
    // service is doing.
    startPlayback = savedInstanceState == null && !fromNotification;

    if (!Radio121886_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio121886_track_types, R.array.Radio121886_track_files);

      if (playlistExpandable)
      {
        // Show the refresh menu item even before the playlist is loaded
        needRefreshAction = true;
        // Normally a stored playlist older than one day (86,400,000 ms) is acceptable; with track
        // info being shown or fetched, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
      }
      else
      {
        // A list that needs no expanding is built in place from the four resource arrays and shown
        // at once, without the manager service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio121886/radio_playlist_10";
        Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio121886_track_files, R.array.Radio121886_track_titles,
          R.array.Radio121886_track_descriptions, R.array.Radio121886_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = Playlist.RepeatMode.OFF;
        trackExpander.id = getClass().getName();

        playlist = trackExpander.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // The chained assignment gives both fields the same value; after recreation the restored
        // values are kept instead.
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio121886_track_types, R.array.Radio121886_track_files);
      }

      // An expand already running, for example one begun before recreation, shows the spinner
      // again.
      if (Radio121886_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is visible.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadInto(this, contentLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Cancels the info fetch so its callback does not post dialogs to a dead activity, and clears
   * audioService so late callbacks see no service; unbinding itself happens in onStop.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
    }

    trackInfoTask = null;
    getTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (getTrackInfoItem != null)
    {
      outState.putParcelable(GETTING_TRACK_INFO, getTrackInfoItem);
    }

    outState.putString(LAST_BAD_7_HTML, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

    // The description scroll is captured only while the dialog is up and its view exists;
    // otherwise the bundle holds no scroll entry and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);

      if (trackInfoScroller != null)
      {
        trackInfoScrollY = trackInfoScroller.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Creates a managed dialog once per id. The info view is kept in a field for onPrepareDialog.
   * Cancelling the progress dialog stops the fetch and removes the dialog, so the next showDialog
   * creates it afresh and fetches again.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();

        break;
      }

      case DIALOG_TRACK_INFO_PROGRESS:
      {
        ProgressDialog progressDialog;
        dialog = progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                Radio121886.this.getTrackInfoItem = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
          }
        );
        break;
      }

      default:
      {
        dialog = super.onCreateDialog(id);
      }
    }

    return dialog;
  }

  /**
   * Runs every time a dialog is shown. For the info dialog each row, made of heading, divider line
   * and text, is shown only when its value is non-empty. For the progress dialog it starts the
   * fetch for getTrackInfoItem: HtmlFetchTask for live streams, AssetInfoTask for bundled assets,
   * UrlInfoTask otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView tv;

          tv = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (tv != null)
          {
            // An empty title, as when a tag read fails, shows the no-title text instead of a blank
            // line.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              tv.setText(trackInfoTitle);
            }
            else
            {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }

          View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (trackInfoArtistHeading != null)
            {
              trackInfoArtistHeading.setVisibility(View.VISIBLE);
            }

            if (trackInfoArtistLine != null)
            {
              trackInfoArtistLine.setVisibility(View.VISIBLE);
            }

            if (trackInfoArtistText != null)
            {
              trackInfoArtistText.setText(trackInfoArtist);
              trackInfoArtistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackInfoArtistHeading != null)
            {
              trackInfoArtistHeading.setVisibility(View.GONE);
            }

            if (trackInfoArtistLine != null)
            {
              trackInfoArtistLine.setVisibility(View.GONE);
            }

            if (trackInfoArtistText != null)
            {
              trackInfoArtistText.setVisibility(View.GONE);
            }
          }

          View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
          View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
          TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (trackInfoAlbumHeading != null)
            {
              trackInfoAlbumHeading.setVisibility(View.VISIBLE);
            }

            if (trackInfoAlbumLine != null)
            {
              trackInfoAlbumLine.setVisibility(View.VISIBLE);
            }

            if (trackInfoAlbumText != null)
            {
              trackInfoAlbumText.setText(trackInfoAlbum);
              trackInfoAlbumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackInfoAlbumHeading != null)
            {
              trackInfoAlbumHeading.setVisibility(View.GONE);
            }

            if (trackInfoAlbumLine != null)
            {
              trackInfoAlbumLine.setVisibility(View.GONE);
            }

            if (trackInfoAlbumText != null)
            {
              trackInfoAlbumText.setVisibility(View.GONE);
            }
          }

          View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
          View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
          TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (trackInfoYearHeading != null)
            {
              trackInfoYearHeading.setVisibility(View.VISIBLE);
            }

            if (trackInfoYearLine != null)
            {
              trackInfoYearLine.setVisibility(View.VISIBLE);
            }

            if (trackInfoYearText != null)
            {
              trackInfoYearText.setText(trackInfoYear);
              trackInfoYearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackInfoYearHeading != null)
            {
              trackInfoYearHeading.setVisibility(View.GONE);
            }

            if (trackInfoYearLine != null)
            {
              trackInfoYearLine.setVisibility(View.GONE);
            }

            if (trackInfoYearText != null)
            {
              trackInfoYearText.setVisibility(View.GONE);
            }
          }

          View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (trackInfoShoutcastHeading != null)
            {
              trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (trackInfoShoutcastLine != null)
            {
              trackInfoShoutcastLine.setVisibility(View.VISIBLE);
            }

            if (trackInfoShoutcastText != null)
            {
              trackInfoShoutcastText.setText(trackInfoShoutcast);
              trackInfoShoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (trackInfoShoutcastHeading != null)
            {
              trackInfoShoutcastHeading.setVisibility(View.GONE);
            }

            if (trackInfoShoutcastLine != null)
            {
              trackInfoShoutcastLine.setVisibility(View.GONE);
            }

            if (trackInfoShoutcastText != null)
            {
              trackInfoShoutcastText.setVisibility(View.GONE);
            }
          }

          View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (trackInfoDescriptionHeading != null)
            {
              trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
            }

            if (trackInfoDescriptionLine != null)
            {
              trackInfoDescriptionLine.setVisibility(View.VISIBLE);
            }

            if (trackInfoDescriptionText != null)
            {
              trackInfoDescriptionText.setText(trackInfoDescription);
              trackInfoDescriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null)
              {
                // The scroll is posted so it runs after the new text is laid out; scrolling before
                // layout would have no content height to move through.
                scrollView.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          }
          else
          {
            if (trackInfoDescriptionHeading != null)
            {
              trackInfoDescriptionHeading.setVisibility(View.GONE);
            }

            if (trackInfoDescriptionLine != null)
            {
              trackInfoDescriptionLine.setVisibility(View.GONE);
            }

            if (trackInfoDescriptionText != null)
            {
              trackInfoDescriptionText.setVisibility(View.GONE);
            }
          }
        }

        break;
      }

      case DIALOG_TRACK_INFO_PROGRESS:
      {
        final AudioItem item = getTrackInfoItem;

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A uri that gave no metadata before skips the network fetch and goes straight to the
            // empty-result dialog.
            if (isNewHtml(item.uri))
            {
              getTrackInfoItem = item;

              HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener()
              {
                @Override
                public void onTrackInfo(TrackResult trackResult)
                {
                  showTrackInfo(item, trackResult);
                }
              });

              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
            else
            {
              TrackResult trackResult = TrackResult.empty();
              showTrackInfo(item, trackResult);
            }
          }
          else
          {
            getTrackInfoItem = item;

            // Shared by both tag readers. Success copies the tags, failure blanks them so the
            // title falls back to the no-title text, and either way the stream statistics are
            // cleared and the description comes from the item. The dialog switch is posted to the
            // main thread.
            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(boolean success, int code, TrackInfo info)
              {
                Radio121886.this.trackInfoTask = null;
                Radio121886.this.getTrackInfoItem = null;

                if (success)
                {
                  trackInfoArtist = info.artist;
                  trackInfoTitle = info.title;
                  trackInfoAlbum = info.album;
                  trackInfoYear = info.year;
                  trackInfoScrollY = 0;
                }
                else
                {
                  trackInfoArtist = "";
                  trackInfoTitle = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoScrollY = 0;
                }

                trackInfoShoutcast = "";
                trackInfoDescription = item.description;

                showingTrackInfo = true;
                handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  }
                );
              }
            };

            if (item.isAsset())
            {
              AssetInfoTask task = new AssetInfoTask(infoListener);
              trackInfoTask = task;

              try
              {
                String assetFilename = item.uri;
                String folder = playlist != null ? playlist.folder : null;

                // Assets sit under the playlist folder when one is set. Example: folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                if (folder != null && !"".equals(folder))
                {
                  assetFilename = folder + "/" + assetFilename;
                }

                AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                task.execute(new AssetFileDescriptor[] { fd });
              }
              catch (IOException e)
              {
                // An unreadable asset still ends in the info dialog, with only the item's title
                // and description.
                e.printStackTrace();
                trackInfoTask = null;
                Radio121886.this.getTrackInfoItem = null;

                if (handler != null)
                {
                  handler.post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        showTrackInfo(item, TrackResult.empty());
                      }
                    }
                  );
                }
              }
            }
            else
            {
              UrlInfoTask task = new UrlInfoTask(infoListener);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        else if (handler != null)
        {
          handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
          );
        }

        break;
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Saving on every pause keeps the scroll row and current track even if the process is later
    // killed.
    saveListState();

    retainingInstance = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are checked again; the manager's last status decides whether to
    // expand again or to reload the saved file with a one-day age limit, and any other status
    // leaves the list as it is.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio121886_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadInto(this, contentLayout);
  }

  /**
   * Stops the blink, saves the playlist unless the manager is already saving or expanding, cancels
   * cache syncing, and releases the service and all three receivers. Cached views are dropped so
   * the next start looks them up and refreshes the title.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (titleBlinker != null && currentTimeView != null)
    {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }

    if (playlistExpandable && !(Radio121886_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
    }

    cacheSyncTask = null;

    if (serviceBound || bindPending)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  /**
   * The intent carries only the file name; the playlist itself is put into the manager's static
   * slot before the SAVE request is sent.
   */
  private void savePlaylist()
  {
    Intent playlistManagerService = new Intent("com.TordaVik.Radio121886.PlaylistManager.action.SAVE", null,
      this, Radio121886_PlaylistManager.class);

    playlistManagerService.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

    Radio121886_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistManagerService);
  }

  /**
   * Binds with a START action and player type 3, then registers the three receivers that onStop
   * removes, each only if not already registered, and finally brings the controls in line with the
   * service.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      Intent audioIntent = new Intent("com.TordaVik.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

      bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.TordaVik.broadcast.STATE_CHANGED");
      filter.addAction("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.TordaVik.broadcast.POSITION_CHANGED");
      filter.addAction("com.TordaVik.broadcast.TRACK_CHANGED");
      filter.addAction("com.TordaVik.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.TordaVik.Radio121886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.TordaVik.Radio121886.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears the mark
    // again.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Back from the write-settings screen: if the permission was granted and a request is pending,
   * it resumes with the storage check; otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_SETTINGS:
      {
        if (canWriteSettings())
        {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          {
            setAsWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        }
        else
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }

        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * For the three set-as codes a grant retries with the stored track index, and a denial does
   * nothing. The pending fields are cleared afterwards in every case, including codes passed on to
   * the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case SAVE_PERMISSION_REQUEST_RINGTONE:
      {
        if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
        {
          // Retry now that the permission is granted
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }

      case SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
      {
        if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
        {
          // Retry now that the permission is granted
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }

      case SAVE_PERMISSION_REQUEST_ALARM_SOUND:
      {
        if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
        {
          // Retry now that the permission is granted
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;
      }

      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Applies the mode to the service and to the screen's playlist and stores it as REPEAT_MODE; a
   * toast appears only when a label is given. A playlist loaded or expanded later is set to OFF by
   * PlaylistManagerReceiver, not to this stored value.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String label)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (label != null && label.length() > 0)
    {
      showToast(label);
    }
  }

  /**
   * Updates the screen's list and the service's list and stores PLAYLIST_MODE, which
   * getShuffleMode reads first from then on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist;

    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (label != null && label.length() > 0)
    {
      showToast(label);
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }

    int id = view.getId();

    // Play hands the screen's playlist to the service and starts its current track, or track 0
    // when there is no playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
        startService(playIntent);

        String activityName = getEventName();
        String title = getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays this list, previous and next go to the service; otherwise only the
      // local current index moves and the rows redraw, with nothing played.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }

      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }

      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle toggle reads the effective mode, so a stored preference counts even before the
      // playlist has loaded.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
      // playlist or mode as OFF.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // With the share icon enabled the item is always shown in the toolbar; otherwise it is removed
    // from the menu.
    if (showShareIcon)
    {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable lists, and a spinner requested before the menu
    // existed starts here.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Items left unhandled, including the two shuffle items, which do not set handled, are also
    // passed to the base class.
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
      {
        // The repeat items are handled only when a playlist exists; without one they fall through
        // to the base class.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      }

      case R.id.refresh:
      {
        // The scroll row is saved before the list is rebuilt, so refreshList can restore it when
        // the expanded list arrives.
        saveListState();
        expandPlaylist();

        String activityName = getEventName();
        String title = getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }

        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.share:
      {
        String stuffToSend = "";

        // Share text: the service's now-playing text, unless it is the no-track message, plus a
        // shareable uri; else the playlist's current item through buildListeningText; else
        // "Listening to" with the station label.
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !(title.equals(getString(R.string.no_track))))
          {
            stuffToSend = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.hasShareableUri())
          {
            if (stuffToSend.length() > 0)
            {
              stuffToSend += " ";
            }

            stuffToSend += currentItem.uri;
          }
        }
        else if (playlist != null)
        {
          if (playlist.getCurrentIndex() != -1)
          {
            AudioItem item1 = playlist.getCurrentItem();
            stuffToSend = buildListeningText(item1);
          }
        }

        if (stuffToSend.length() == 0)
        {
          stuffToSend = getString(R.string.listening_to, LabelUtils.getLabel(this, themeColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, stuffToSend);
        startActivity(sendIntent);

        handled = true;
        break;
      }

      case R.id.goto_current_track:
      {
        // This screen has no current-track jump; it always reports that there is no current track.
        handled = true;

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      default:
      {
        handled = false;
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Group ids for context menu entries; each entry's item id carries the playlist position. The
   * values 1 to 3 overlap the permission request codes but are a separate set.
   */
  private static final int CONTEXT_RINGTONE = 1;
  private static final int CONTEXT_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_ALARM_SOUND = 3;
  private static final int CONTEXT_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_CACHE_AND_PLAY = 11;
  private static final int CONTEXT_CACHE = 12;
  private static final int CONTEXT_CANCEL_CACHE = 13;
  private static final int CONTEXT_PLAY_TRACK = 14;
  private static final int CONTEXT_PLAY_CACHED_TRACK = 15;
  private static final int CONTEXT_PAUSE_TRACK = 16;
  private static final int CONTEXT_STOP_TRACK = 17;
  private static final int CONTEXT_REMOVE_FROM_CACHE = 18;
  private static final int CONTEXT_DELETE_CACHED_FILE = 19;

  /**
   * An item id of -1 is not one of these rows and goes to the base class. Set-as actions get the
   * write-settings permission first and the storage permission second, and track info stores the
   * item and shows the progress dialog, which starts the fetch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int playlistIndex = item.getItemId();

    if (playlistIndex == -1)
    {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    switch (groupId)
    {
      case CONTEXT_RINGTONE:
      {
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
          {
            setAsWithPermission(SAVE_PERMISSION_REQUEST_RINGTONE, playlistIndex);
          }
          else
          {
            requestWriteSettingsAndSet(SAVE_PERMISSION_REQUEST_RINGTONE, playlistIndex);
          }
        }

        break;
      }

      case CONTEXT_NOTIFICATION_SOUND:
      {
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            setAsWithPermission(SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
          }
          else
          {
            requestWriteSettingsAndSet(SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
          }
        }

        break;
      }

      case CONTEXT_ALARM_SOUND:
      {
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            setAsWithPermission(SAVE_PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
          }
          else
          {
            requestWriteSettingsAndSet(SAVE_PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
          }
        }

        break;
      }

      case MENU_GROUP_TRACK_INFO:
      {
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(playlistIndex);

          if (item1 != null)
          {
            getTrackInfoItem = item1;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }

        break;
      }

      case CONTEXT_SHARE:
      {
        Intent sendIntent = null;

        if (shareMenuEnabled)
        {
          if (playlist != null)
          {
            AudioItem item1 = playlist.getItem(playlistIndex);

            if (item1 != null)
            {
              String stuffToSend = buildListeningText(item1);

              if (stuffToSend.length() == 0)
              {
                stuffToSend = getString(R.string.listening_to, LabelUtils.getLabel(this, themeColor));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, stuffToSend);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null)
          {
            startActivity(sendIntent);
          }
        }

        break;
      }

      case CONTEXT_PLAY_TRACK:
      case CONTEXT_PLAY_CACHED_TRACK:
      {
        playTrack(playlistIndex);

        String activityName = getEventName();
        String title = getActivityTitleForAnalytics();

        break;
      }

      case CONTEXT_PAUSE_TRACK:
      {
        if (audioService != null && playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();

          // Pause and stop act only when the chosen row is the current track of the list the
          // service is playing.
          if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(playlistIndex))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }

        break;
      }

      case CONTEXT_STOP_TRACK:
      {
        if (audioService != null && playlist != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();

          if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(playlistIndex))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }

        break;
      }

      case CONTEXT_REMOVE_FROM_CACHE:
      {
        if (audioService != null && playlist != null)
        {
          boolean changed = false;

          // Removing the playing track stops playback before its cache entry is reset; any other
          // row's entry is reset only when the cache service is connected.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex))
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();

            if (audioCacheService != null)
            {
              audioCacheService.resetItem(playlist.getUri(playlistIndex), 0);
            }

            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.resetItem(playlist.getUri(playlistIndex), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }

        break;
      }

      case CONTEXT_CACHE:
      {
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(playlistIndex);

          if (item1 != null)
          {
            if (!item1.isCacheable() || item1.type.isLiveStream())
            {
              // Can't download
            }
            else
            {
              // Without a bound cache service the download goes through a start intent carrying
              // the uri, with auto-play off.
              if (audioCacheService == null)
              {
                Intent cacheIntent2 = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent2.putExtra("com.TordaVik.extra.FROM_URI", item1.uri);
                cacheIntent2.putExtra("com.TordaVik.extra.AUTOPLAY", false);
                startService(cacheIntent2);
              }
              else
              {
                audioCacheService.queueDownload(item1.uri);
              }
            }
          }
        }

        break;
      }

      case CONTEXT_CANCEL_CACHE:
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem item1 = playlist.getItem(playlistIndex);

          if (item1 != null)
          {
            audioCacheService.cancelDownload(item1.uri);
          }
        }

        break;
      }

      case CONTEXT_CACHE_AND_PLAY:
      {
        if (playlist != null)
        {
          final AudioItem item1 = playlist.getItem(playlistIndex);

          if (item1 != null)
          {
            if (!item1.isCacheable() || item1.type.isLiveStream())
            {
              // Can't download
            }
            else
            {
              // Each pending intent gets a fresh request code from RequestCodes.next(), so the
              // play intent and the playlist load intent do not overwrite other pending intents
              // that match them.
              final int newRequestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = item1.title;

              Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", playlistIndex);
              playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

              if (currentPlaylist != null)
              {
                playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);
              }

              playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", Radio121886_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty())
              {
                playIntent.putExtra("com.TordaVik.extra.TITLE", title);
              }

              // The play intent carries the playlist id, the manager prefix, the title and a
              // pending playlist load intent. The download fires it when finished and the service
              // starts this row.
              Intent playlistLoadIntent = Radio121886_PlaylistManager.loadIntent(this, PLAYLIST_FILE);
              playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

              PendingIntent doneIntent = PendingIntent.getService(this, newRequestCode, playIntent, 0);

              if (doneIntent != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(item1.uri, false, true, doneIntent);
                }
                else
                {
                  Intent cacheIntent2 = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent2.putExtra("com.TordaVik.extra.FROM_URI", item1.uri);
                  cacheIntent2.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                  cacheIntent2.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", doneIntent);
                  startService(cacheIntent2);
                }

                String activityName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }

        break;
      }

      case CONTEXT_DELETE_CACHED_FILE:
      {
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(playlistIndex);

          if (item1 != null)
          {
            // Deletion goes through the bound cache service when connected, or through a DELETE
            // start intent otherwise.
            if (audioCacheService == null)
            {
              Intent cacheIntent2 = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent2.putExtra("com.TordaVik.extra.FROM_URI", item1.uri);
              startService(cacheIntent2);
            }
            else
            {
              audioCacheService.deleteFile(item1.uri);
            }
          }
        }

        break;
      }

      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    // Every group handled above reports the item as consumed, even when its enable flag or a null
    // check meant nothing was done.
    return true;
  }
}
