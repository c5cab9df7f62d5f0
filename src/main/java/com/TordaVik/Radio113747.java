/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while following its state through local
 * broadcasts. onStart binds the audio service and registers three local receivers, and onStop
 * undoes both and saves an expandable playlist. The playlist is either built here straight from
 * resource arrays or produced by the Radio113747_PlaylistManager service, which loads, expands and
 * saves it and broadcasts the result; PlaylistManagerReceiver then adopts that playlist and lines
 * its current track up with the service. Context menu choices are dispatched by group id to
 * ringtone setting with its permission steps, sharing, AudioCacheService downloads, and a track
 * info dialog filled by background tasks. Shuffle and repeat choices are written to shared
 * preferences, and getPlaylistMode reads the shuffle choice back.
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
import android.content.pm.PackageManager;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the transport buttons, and it is also the adapter's
 * item-click and context-menu callback, so list rows route back into playTrack,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Radio113747 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
   private static boolean ShareInMenuEnabledByDefault = true;

   /**
    * Static, so every instance shares one helper; isParentReachable asks it whether the parent
    * screen is reachable under the "material" key.
    */
   private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();

   // Inner Classes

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
    * Turns AudioService broadcasts into UI updates for the bottom controls and the list rows. The
    * guard at the top drops every broadcast unless the service is bound and holds this screen's
    * playlist, so a service that is busy with another screen's playlist cannot change this
    * screen's title, buttons or time.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // isPlayingPlaylist is false until onServiceConnected has set audioService, so any
         // broadcast that arrives while the bind is still pending is ignored.
         if (!isPlayingPlaylist()) // not for us
            return;

         if ("com.TordaVik.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.TordaVik.extra.STATE");
            int playerType = intent.getIntExtra("com.TordaVik.extra.PLAYER_TYPE", 0);
            // valueOf throws IllegalArgumentException when the extra names no PlaybackState
            // constant and NullPointerException when the extra is missing, so the sender must put
            // a constant's exact name here.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch (state)
            {
               // Preparing counts as playing for the buttons, so pause is shown while the track
               // loads; the blink is stopped with the time made visible, and the seek bar and time
               // text go back to the start.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  updatePlayPauseButtons(true);

                  if (titleBlinker != null && currentTimeView != null)
                  {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                     seekBar.setProgress(0);

                  setTimeText("0:00");
                  break;

               case Stopped:
                  // onStop clears seekBar, so it is looked up again here; findViewById returns
                  // null when the layout has no such view, and the null check below covers that.
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);

                  if (seekBar != null)
                     seekBar.setProgress(0);

                  setTimeText("0:00");

                  updatePlayPauseButtons(false);

                  if (titleBlinker != null && currentTimeView != null)
                  {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // The title is cleared only when it shows something other than the no_track
                  // placeholder, so an old track name or error message is wiped on stop while the
                  // placeholder stays on screen.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               case Playing:
                  // updatePlaybackUi also posts progressUpdater when the service is playing and
                  // the time view exists, which keeps the clock ticking once a second from here
                  // on.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);

                  if (titleBlinker != null && currentTimeView != null)
                  {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);

                  // A paused player blinks the time display; the Preparing, Stopped and Playing
                  // branches stop the blink and leave the time visible.
                  if (titleBlinker != null)
                     titleBlinker.start();
                  break;

               default:
                  break;
            }

            // Every state change redraws all rows so that per-row play indicators follow the
            // service. recyclerView is set in onCreate and is not null-checked here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.TordaVik.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position is in milliseconds and defaults to 0 when the extra is missing; with
               // no seek bar only the time label is updated.
               int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
               int seekPosition = intent.getIntExtra("com.TordaVik.extra.SEEK_POSITION", 0);

               setTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.TordaVik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.TordaVik.extra.NOW_PLAYING_TEXT");

            // An empty or missing text becomes the no_track placeholder. When the service is
            // stopped and the title shows something other than the placeholder, the incoming text
            // is blanked: for example, with "Song A" shown and the service stopped, an incoming
            // "Song B" sets the title to "".
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.TordaVik.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.TordaVik.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.TordaVik.extra.ERROR_MESSAGE");

            // A broadcast without a message leaves the current title unchanged.
            if (errorMessage != null)
               setTrackTitle(errorMessage);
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
    * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
    * playlist with repeat OFF and the stored shuffle mode; LOADED also saves it and refreshes the
    * title and time, NOT_LOADED falls back to a fresh expansion, and an ERROR carrying
    * ERROR_EXPANDING stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before playlist is replaced, so it compares the service's playlist with
            // the old copy: true when the service has no playlist or already holds this screen's
            // list, false when it is playing another screen's list, which is then left alone.
            boolean playItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // Repeat starts OFF on every load while shuffle comes from getPlaylistMode, which
            // prefers the PLAYLIST_MODE preference written by setShuffleMode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist temp = Radio113747_PlaylistManager.getCurrentPlaylist();

            // A null result from the manager keeps the playlist already on screen.
            if (temp != null)
            {
               playlist = temp;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Runs before refreshList so that the new copy's current index already points at
               // the service's track when the adapter draws the rows and refreshList decides
               // whether to autoplay.
               syncPlaylistWithService(playlist);

               refreshList();
               // Writes the adopted playlist back through the manager under PLAYLIST_FILENAME.
               savePlaylist();

               if (playItem)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               // updatePlaybackUi returns early unless the service plays this playlist, so the
               // paused check below only runs in that case too.
               updatePlaybackUi(); /* this sets the title and time values */

               if (audioService != null && isPlayingPlaylist())
               {
                  AudioService.PlaybackState state = audioService.getState();

                  // A paused service blinks the time display.
                  if (state == AudioService.PlaybackState.Paused)
                  {
                     if (titleBlinker != null)
                        titleBlinker.start();
                  }
               }
            }
         }
         else if ("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Loading produced no playlist, so a fresh expansion from the resource arrays is
            // started; its PLAYLIST_EXPANDED broadcast lands in the branch below.
            expandPlaylist();
         }
         else if ("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same adoption as the LOADED branch, but with no save here, since expandPlaylist
            // already asks the manager to save after expanding, and no title or blink refresh.
            boolean playItem = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist temp = Radio113747_PlaylistManager.getCurrentPlaylist();

            if (temp != null)
            {
               playlist = temp;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncPlaylistWithService(playlist);

               refreshList();

               if (playItem)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Runs whether or not a playlist came back, so the spinner started by expandPlaylist
            // ends either way.
            stopRefreshAnimation();
         }
         else if ("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.TordaVik.Radio113747.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra uses the PlaylistManager key prefix without the Radio113747 part;
            // valueOf throws on any name that is not a PlaylistStatus constant.
            String status = intent.getStringExtra("com.TordaVik.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               // Only ERROR_EXPANDING stops the spinner; any other error status leaves the refresh
               // item as it is.
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // AudioListAdapter.ItemClickListener

   @Override
   public void onItemClick(int position)
   {
      // A negative position, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
      // bound, is ignored.
      if (position < 0)
         return;

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   // AudioListAdapter.ContextMenuCreator

   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      // The menu is only built for a valid index. Each entry stores the row position as its item
      // id and the action as its group id (6 track info, 1 ringtone, 2 notification sound, 3
      // alarm, 4 share), and onContextItemSelected reads both back.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);

         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            // With no item at the index the header falls back to a generic title and the track
            // info entry is left out.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // A ringtone entry also needs hasCellularRadio; the ringtone, notification and alarm
         // flags start false and share starts true, and none of the four is changed in this class.
         if (ringtoneEnabled && hasCellularRadio())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

         if (notificationSoundEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

         if (alarmSoundEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

         if (shareInMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio113747_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentResolver.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * A desiredSwatchColor of -1 means no swatch was picked, so the bottom controls keep their
    * background; the icons and text are tinted in either case, and a text colour of -1 makes
    * tintControls fall back to the toolbar theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int desiredSwatchColor, int toolbarSwatchTextColor)
   {
      if (desiredSwatchColor != -1)
      {
         toolbarSwatchColor = desiredSwatchColor;

         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls); // bottom

         if (controlsLayout != null)
            controlsLayout.setBackgroundColor(toolbarSwatchColor);
      }

      tintControls(toolbarSwatchTextColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Request 50 is the system write-settings screen opened by requestWriteSettings. If the
      // permission is now granted, the remembered request resumes, but only when both pending
      // values were set (-1 means none); otherwise the pending request is dropped.
      if (requestCode == 50) /* write settings */
      {
         if (canWriteSettings())
         {
            if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
               requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
         }
         else
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View v)
   {
      if (v == null)
         return;

      int id = v.getId();

      // Play hands the service this screen's playlist before starting it, so the button plays this
      // list from its current index (0 when there is no playlist), taking over from whatever the
      // service held.
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // The intent targets the service's own class with its play action; startService
            // delivers it to the service's onStartCommand, and that works for a service that is
            // already bound as well.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); /* if playlist is null, 0 is only default */
            startIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

            startService(startIntent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

            startService(pauseIntent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(stopIntent);
         }
      }
      else if (id == R.id.prev)
      {
         // When the service plays this list it changes track itself; otherwise only the local
         // playlist's current index moves and the rows are redrawn, nothing starts playing, and
         // with no playlist a toast is shown.
         if (isPlayingPlaylist())
         {
            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

            startService(prevIntent);
         }
         else if (playlist != null)
         {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(Radio113747.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

            startService(nextIntent);
         }
         else if (playlist != null)
         {
            // Same split as the previous button; MANUAL is passed as the reason the local playlist
            // advances.
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(Radio113747.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         Playlist.ShuffleMode shuffleMode = getPlaylistMode();

         // Toggles between SEQUENTIAL and SHUFFLE; getPlaylistMode supplies the current mode, and
         // any value other than SEQUENTIAL switches to SEQUENTIAL with the off message.
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // A missing playlist or an unset repeat mode counts as OFF, so the first press moves to
         // ONE_TRACK; after that presses cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
   public boolean onContextItemSelected(android.view.MenuItem item)
   {
      // The item id carries the row position set when the menu was built, and the group id below
      // picks the action.
      int position = item.getItemId();

      // For context menus, -1 means no item was set

      if (position == -1)
         return super.onContextItemSelected(item);

      AudioItem audioItem = null;

      switch (item.getGroupId())
      {
         case 6: /* track info */
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  // Stored before showDialog(3) because onPrepareDialog reads it to choose which
                  // fetch task to start; onSaveInstanceState saves it too, so after recreation
                  // onCreate uses it to pick a max age of 0 for the playlist load.
                  pendingTrackInfoItem = audioItem;
                  showDialog(3); /* start progress indicator */
               }
            }
            break;

         case 1:
            // Each sound type first needs the system write-settings permission; once it is
            // granted, requestRingtoneSet handles the storage permission. Otherwise
            // requestWriteSettings asks for it, and the choice resumes in onActivityResult with
            // request code 50.
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  requestRingtoneSet(1, position);
               else
                  requestWriteSettings(1, position);
            }
            break;

         case 2:
            if (notificationSoundEnabled)
            {
               if (canWriteSettings())
                  requestRingtoneSet(2, position);
               else
                  requestWriteSettings(2, position);
            }
            break;

         case 3:
            if (alarmSoundEnabled)
            {
               if (canWriteSettings())
                  requestRingtoneSet(3, position);
               else
                  requestWriteSettings(3, position);
            }
            break;

         case 4:
            if (shareInMenuEnabled)
            {
               Intent intent = null;

               if (playlist != null)
               {
                  AudioItem clickedItem = playlist.getItem(position);

                  if (clickedItem != null)
                  {
                     // When the item yields no text, the share falls back to the listening_to text
                     // with the station label from LabelUtils.
                     String shareText = buildListeningText(clickedItem);
                     int textLength = shareText.length();

                     if (textLength == 0)
                        shareText = getString(R.string.listening_to, LabelUtils.getLabel(Radio113747.this, stationId));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                  {
                     Toast.makeText(Radio113747.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(Radio113747.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null)
                  startActivity(intent);
            }
            break;

         case 11: /* download and play */
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               // Only cacheable items that are not live streams are downloaded. A PLAY intent for
               // AudioService, carrying the track index, playlist id, manager action prefix,
               // title, and a pending LOAD intent for the manager, is wrapped in a PendingIntent
               // and handed to the cache service as its autoplay intent.
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets a fresh request code from RequestCodes.next;
                  // PendingIntents with equal intents and the same request code resolve to one
                  // shared instance, so fresh codes keep an older instance's extras from being
                  // reused here.
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = Radio113747.this.playlist;
                  String title = audioItem.title;
                  Intent playIntent = new Intent("com.TordaVik.audio.action.PLAY", null,
                     Radio113747.this, AudioService.class);

                  playIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);

                  if (currentPlaylist != null)
                     playIntent.putExtra("com.TordaVik.extra.PLAYLIST_ID", currentPlaylist.id);

                  String prefix = Radio113747_PlaylistManager.getActionPrefix();

                  playIntent.putExtra("com.TordaVik.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                  if (title != null && !title.isEmpty())
                     playIntent.putExtra("com.TordaVik.extra.TITLE", title);

                  Intent loadIntent = Radio113747_PlaylistManager.createLoadIntent(Radio113747.this, PLAYLIST_FILENAME);
                  PendingIntent loadPending = PendingIntent.getService(Radio113747.this, RequestCodes.next(),
                     loadIntent, 0);

                  playIntent.putExtra("com.TordaVik.extra.PLAYLIST_LOAD_INTENT", loadPending);

                  PendingIntent pending = PendingIntent.getService(Radio113747.this, requestCode, playIntent, 0);

                  if (pending != null)
                  {
                     // A bound cache service is called directly; otherwise the same request goes
                     // out as a DOWNLOAD intent with the uri, autoplay flag and pending play
                     // intent, which starts the service.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, pending);
                     }
                     else
                     {
                        Intent intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.TordaVik.extra.AUTOPLAY", true);
                        intent.putExtra("com.TordaVik.extra.AUTOPLAY_INTENT", pending);

                        startService(intent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(Radio113747.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12: /* download only */
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  // Download-only takes the same two routes but sends no play intent: AUTOPLAY is
                  // false on the intent route and queueDownload is used on the bound route.
                  if (audioCacheService == null)
                  {
                     Intent intent = new Intent("com.TordaVik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.TordaVik.extra.AUTOPLAY", false);

                     startService(intent);
                  }
                  else
                  {
                     audioCacheService.queueDownload(audioItem.uri);
                  }
               }
            }
            break;

         case 13: /* cancel download */
            // Cancelling needs the bound cache service; without it this choice does nothing.
            if (playlist != null && audioCacheService != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;

         // Play and play-cached share the same path, since the service works out where to read the
         // track from.
         case 14: /* play */
         case 15: /* play cached */
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16: /* pause */
            // Pause only acts when the row is the current track of the playlist the service is
            // playing; autoplay is turned off before the pause intent is sent.
            if (audioService != null && playlist != null)
            {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                  startService(pauseIntent);
               }
            }
            break;

         case 17: /* stop */
            // Stop has the same guard as pause: only the service's current track of this playlist
            // is stopped.
            if (audioService != null && playlist != null)
            {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                  startService(stopIntent);
               }
            }
            break;

         case 18: /* queue */
         {
            if (audioService != null && playlist != null)
            {
               boolean changed = false;

               // For the row that is playing, playback stops before its cache entry is reset; for
               // any other row the reset only happens when the cache service is bound. The rows
               // are redrawn only when something changed.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null)
                     audioCacheService.resetItem(playlist.getUri(position), 0);

                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.resetItem(playlist.getUri(position), 0);
                  changed = true;
               }

               if (changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         }

         case 19: /* delete cache */
            if (playlist != null)
            {
               audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                  // Delete follows the same split as download: a DELETE intent when the cache
                  // service is not bound, a direct call when it is.
                  if (audioCacheService == null)
                  {
                     Intent intent = new Intent("com.TordaVik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.TordaVik.extra.FROM_URI", audioItem.uri);

                     startService(intent);
                  }
                  else
                  {
                     audioCacheService.delete(audioItem.uri);
                  }
               }
            }
            break;

         default:
            // Unknown groups go to the superclass and its result is returned; every group handled
            // above returns true.
            return super.onContextItemSelected(item);
      }

      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Fetched before onStart, which registers the three receivers through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio113747_activity_title);

      // The ViewStub with the music_controls id is replaced by the radio_controls layout; with
      // NO_ID as the inflated id the inflated root keeps the id from its own layout rather than
      // taking the stub's.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // The buttons are only looked up when not yet set, and all three send their clicks to
      // onClick.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);

      if (stopButton != null)
         stopButton.setOnClickListener(this);

      // There is no null check on recyclerView here or in several methods that use it later, so
      // the layout must contain the recycler view.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      // Use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Get the default station if we haven't set one
      if (stationId == -1)
         stationId = LabelUtils.getStationId(this);

      boolean noAutoPlay = false;
      boolean gettingTrackInfo = false;

      // Restores the track info dialog state, the last status-page url with no result, the title
      // text and the refresh flags that onSaveInstanceState wrote.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

         // A saved pending item means a track info fetch was under way; this makes the playlist
         // load below use a max age of 0.
         if (pendingTrackInfoItem != null)
            gettingTrackInfo = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");

         if (statusText != null)
            setTrackTitle(statusText);

         // startProgressWhenReady brings back a spinner that was wanted before the options menu
         // existed; onCreateOptionsMenu starts it once the menu is built.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // AutoPlayTrack is only honoured on a fresh start; after recreation it is -1, so a
         // rotation does not restart playback. Launching from the notification suppresses playing
         // the first track.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         noAutoPlay = intent.getBooleanExtra("fromNotification", false);
      }

      // Consumed by refreshList or onServiceConnected, whichever runs first with both a playlist
      // and a bound service, and only acted on when the service is stopped, or paused on another
      // playlist.
      shouldPlayFirst = savedInstanceState == null && !noAutoPlay;

      // When the manager is not already busy, an expandable playlist goes through the manager and
      // any other playlist is built right here from the resource arrays.
      if (!Radio113747_PlaylistManager.isLoading(this))
      {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio113747_track_types, R.array.Radio113747_track_files);

         if (playlistIsExpandable)
         {
            needRefreshAction = true;
            // The manager gets a max age of 0 while the track info dialog is showing or being
            // fetched, and 86400000 ms (one day) otherwise; its reply arrives as PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED.
            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
         }
         else
         {
            Context context = Radio113747.this;
            // The local build uses the same name, modes and id (the class name) as expandPlaylist,
            // but also the four resource arrays, and it is shown at once with no manager round
            // trip.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            expander.name = "Radio113747/radio_playlist_1";
            expander = expander.withResources(context, R.array.Radio113747_track_files,
               R.array.Radio113747_track_titles, R.array.Radio113747_track_descriptions, R.array.Radio113747_track_types);

            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();

            playlist = expander.build();
            refreshList();
         }
      }
      else /* playlist is loading or expanding */
      {
         // The manager is already working and its result will arrive through
         // PlaylistManagerReceiver; after recreation the refresh flags come from the bundle, so
         // only a fresh start works them out again.
         if (savedInstanceState == null)
         {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio113747_track_types, R.array.Radio113747_track_files);
            needRefreshAction = playlistIsExpandable;
         }

         // startRefreshAnimation only sets startProgressWhenReady here, since the options menu,
         // and with it refreshMenuItem, is not built yet.
         if (Radio113747_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // The hardware volume keys then adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Ads

      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display defaultDisplay = ((WindowManager)getSystemService(Radio113747.WINDOW_SERVICE)).getDefaultDisplay();

      if (defaultDisplay != null)
         displayRotation = defaultDisplay.getRotation();

      // -1 makes tintControls take the toolbar theme's primary colour until onToolbarSwatchReady
      // supplies one.
      tintControls(-1);
   }

   /**
    * Managed dialogs: showDialog builds each id once here and calls onPrepareDialog before every
    * showing, and removeDialog discards the built dialog. Id 2 keeps its inflated view in
    * trackInfoView for onPrepareDialog to fill; OK and cancel clear showingTrackInfo so the dialog
    * is not restored after recreation.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case 2: /* track info */
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(Radio113747.this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int id)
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

         case 3: /* getting track info */
            // Id 3 is the indeterminate progress shown while track info is fetched;
            // onPrepareDialog for id 3 starts the fetch.
            ProgressDialog progressDialog = new ProgressDialog(Radio113747.this);

            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Only a running task is cancelled and its pending item dropped; removeDialog
                  // makes the next showDialog(3) run onCreateDialog and onPrepareDialog again.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // With the share action enabled, the share item is pinned to the toolbar with its icon;
      // otherwise the item is taken out of the menu.
      if (showShareAction)
      {
         MenuItem shareMenuItem = menu.findItem(R.id.share);

         if (shareMenuItem != null)
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

         if (shareMenuItem != null)
         {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists, and it is stored so that
      // start/stopRefreshAnimation can swap a ProgressBar in and out; a spinner asked for before
      // the menu existed starts now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady)
            startRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // Cancels any track info fetch and drops the references to the pending item and the service
      // before the activity goes away.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      pendingTrackInfoItem = null;
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      boolean handled = false;

      if (itemId == R.id.refresh)
      {
         // The scroll position is saved first so that refreshList, which runs when the expansion
         // arrives, brings the list back to the same row.
         saveScrollPosition();
         expandPlaylist();

         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
      }
      else if (itemId == R.id.share)
      {
         // With a current track in the service, the text is listening_to around the now-playing
         // text, followed by the item's uri when it is shareable, and the no_track placeholder
         // counts as empty. For example, "Song" with a shareable uri "u" gives the listening_to
         // text for "Song", then " u". Without a track, the local current item goes through
         // buildListeningText.
         String title = "";

         if (audioService != null && audioService.hasTrack())
         {
            title = audioService.getNowPlayingText();

            if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track)))
               title = "";
            else
               title = getString(R.string.listening_to, title);

            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.hasShareableUri())
            {
               if (title.length() > 0)
                  title += " ";

               title += audioItem.uri;
            }
         }
         else
         {
            if (playlist != null) /* can be null if loading it */
            {
               if (playlist.getCurrentIndex() != -1)
                  title = buildListeningText(playlist.getCurrentItem());
            }
         }

         int textLength = title.length();

         // An empty text falls back to listening_to with the station label.
         if (textLength == 0)
            title = getString(R.string.listening_to, LabelUtils.getLabel(Radio113747.this, stationId));

         Intent intent = new Intent(Intent.ACTION_SEND);

         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, title);
         startActivity(intent);
         handled = true;
      }
      else if (itemId == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(intent);
         }
         handled = true;
      }
      else if (itemId == R.id.goto_current_track)
      {
         // This item only reports, by toast, that there is no current track.
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      }
      else if (itemId == R.id.repeat_mode_all)
      {
         // The repeat items count as handled only when a playlist exists; otherwise they go to the
         // superclass.
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      }
      else if (itemId == R.id.repeat_mode_off)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      }
      else if (itemId == R.id.repeat_mode_single)
      {
         if (playlist != null)
         {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      }
      else if (itemId == R.id.shuffle_mode_off)
      {
         // handled stays false for both shuffle items, so the superclass also receives them after
         // the mode is set without a toast.
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

         setShuffleMode(shuffleMode, null);
      }
      else if (itemId == R.id.shuffle_mode_on)
      {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

         setShuffleMode(shuffleMode, null);
      }

      if (!handled)
         handled = super.onOptionsItemSelected(item);

      return handled;
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Saving on every pause lets refreshList restore the row after a reload; retainingInstance
      // is set again only when onRetainCustomNonConfigurationInstance runs.
      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Each of the artist, album, year, shoutcast and description sections shows its heading,
      // line and text when its value is non-empty and hides all three otherwise; the title falls
      // back to track_has_no_title.
      if (id == 2)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null)
            {
               titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);

               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);

               if (artistTextView != null)
               {
                  artistTextView.setText(trackInfoArtist);
                  artistTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);

               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);

               if (artistTextView != null)
                  artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);

               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);

               if (albumTextView != null)
               {
                  albumTextView.setText(trackInfoAlbum);
                  albumTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);

               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);

               if (albumTextView != null)
                  albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);

               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);

               if (yearTextView != null)
               {
                  yearTextView.setText(trackInfoYear);
                  yearTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);

               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);

               if (yearTextView != null)
                  yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);

               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);

               if (shoutcastTextView != null)
               {
                  shoutcastTextView.setText(trackInfoShoutcast);
                  shoutcastTextView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);

               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);

               if (shoutcastTextView != null)
                  shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);

               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);

               if (descriptionTextView != null)
               {
                  descriptionTextView.setText(trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     // Posted so that the scroll runs after layout, once the description text has
                     // been measured, restoring the offset saved in onSaveInstanceState.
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
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);

               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);

               if (descriptionTextView != null)
                  descriptionTextView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3) /* getting track info */
      {
         // Starts the fetch for the pending item. A live stream's status page is read by
         // HtmlFetchTask unless its uri is lastBadPageUrl, in which case an empty result is shown
         // at once; other items use AssetInfoTask for assets or UrlInfoTask for urls.
         if (pendingTrackInfoItem != null)
         {
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem.type.isLiveStream()) // read the stream's status page
            {
               if (isNotLastBadPage(audioItem.uri))
               {
                  pendingTrackInfoItem = audioItem;

                  HtmlFetchTask.Listener fetchListener = new HtmlFetchTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(TrackResult trackResult)
                     {
                        // showTrackInfo posts its UI work to handler, so this callback does not
                        // have to run on the main thread.
                        showTrackInfo(audioItem, trackResult);
                     }
                  };

                  HtmlFetchTask htmlFetchTask = new HtmlFetchTask(fetchListener);

                  trackInfoTask = htmlFetchTask;
                  htmlFetchTask.execute(new String[] { audioItem.uri });
               }
               else
               {
                  showTrackInfo(audioItem, TrackResult.empty());
               }
            }
            else
            {
               pendingTrackInfoItem = audioItem;

               TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
               {
                  @Override
                  public void onTrackInfo(String title, String album, String artist, String year)
                  {
                     // Clears the task and pending item, removes the progress dialog, stores the
                     // tags with the item's title as fallback, takes the description from the item
                     // and leaves the shoutcast section empty, then shows dialog 2.
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);

                     trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                     trackInfoAlbum = album;
                     trackInfoArtist = artist;
                     trackInfoYear = year;
                     trackInfoShoutcast = "";
                     trackInfoDescription = audioItem.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                  }
               };

               if (audioItem.isAsset()) // get it directly from the asset folder
               {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);

                  trackInfoTask = assetInfoTask;

                  try
                  {
                     String url = audioItem.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     // The asset path gets the playlist folder in front when there is one: folder
                     // "radio" and uri "a.mp3" give "radio/a.mp3".
                     String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                     assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                  }
                  catch (IOException e)
                  {
                     // If the asset cannot be opened, the dialog is still shown, with only the
                     // item's own title and description.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler != null) // fire and forget
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(3);
                              fillTrackInfo(audioItem, TrackResult.empty());
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                  }
               }
               else
               {
                  UrlInfoTask getTrackInfoTask = new UrlInfoTask(infoListener);

                  trackInfoTask = getTrackInfoTask;
                  getTrackInfoTask.execute(new String[] { audioItem.uri });
               }
            }
         }
         else
         {
            // With no pending item, for example after the fetch was cancelled, the progress dialog
            // is removed on a later pass of the main loop rather than while it is being prepared.
            if (handler != null) // fire and forget
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request code is the ringtone type that requestRingtoneSet passed (1, 2 or 3), and each
      // maps to its RingtoneManager type; only a granted first result sets the sound.
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is dropped after every result, granted or not, and for codes this
      // class does not own as well.
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are reloaded on restart: an EXPANDED status from the manager
      // triggers a new expansion, SAVED a load with a one-day max age, and any other status leaves
      // the list as it is.
      if (playlistIsExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Radio113747_PlaylistManager.loadStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set when the framework asks for retained state during a configuration change; the next
      // onPause clears it.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Written only when a fetch is pending, so the null check in onCreate tells whether one was
      // under way.
      if (pendingTrackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

      outState.putString("LastBad7Html", lastBadPageUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The dialog's scroll offset is read from the live view only while it is showing; otherwise
      // the key is not written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // The player type is read from PodcastPreferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Both flags are checked so that a start while the bind is still pending does not bind a
      // second time; onStop clears both after unbinding.
      if (!audioServiceConnected && !audioServiceBinding)
      {
         audioServiceBinding = true;

         Intent intent = new Intent("com.TordaVik.audio.action.START", null, Radio113747.this, AudioService.class);

         intent.putExtra("com.TordaVik.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null; onStop unregisters it and nulls
      // the field, so each start and stop pair registers once.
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
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.TordaVik.SetRingtoneService.RINGTONE_SET");

         filter.addAction("com.TordaVik.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.TordaVik.Radio113747.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Returns early until the service connection has delivered audioService; onServiceConnected
      // calls it again.
      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      // A paused blink may have left the time hidden, so it is stopped and the time made visible
      // before the screen goes away.
      if (titleBlinker != null && currentTimeView != null)
      {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // An expandable playlist is saved unless the manager is already saving or expanding.
      if (playlistIsExpandable && !Radio113747_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding also covers a bind still in progress, which is why audioServiceBinding is
      // checked as well.
      if (audioServiceConnected || audioServiceBinding)
      {
         unbindService(audioServiceConnection);

         audioServiceConnected = false;
         audioServiceBinding = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clearing trackTitleView makes the next updatePlaybackUi look the title up again and reload
      // its text from the service.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * Brings the cache service's entry for each playlist item in line with the cache policy and
    * with what the service is playing, off the main thread, and returns whether any entry changed
    * so onPostExecute can redraw the rows. The activity field must be set before execute.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Radio113747 activity;

      @Override
      protected Object doInBackground(Object[] objects)
      {
         Playlist playlist = activity.playlist;
         boolean changedCacheStatus = false;

         if (playlist != null && activity.audioCacheService != null)
         {
            boolean cacheEnabled = NetworkPolicy.isCacheEnabled();
            boolean queueEnabled = NetworkPolicy.isDownloadAllowed();

            if (activity.audioService != null)
            {
               // Here isPlaying means the service holds this playlist, not that audio is running;
               // when it does not, currentItem is AudioItem.empty() so that isSameAs fails for
               // every row.
               boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();

               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);

                  if (audioItem == null)
                     continue;

                  String url = audioItem.uri;
                  boolean isCurrent = audioItem.isSameAs(currentItem);

                  if (activity.audioCacheService.contains(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(url);

                     // A pinned entry is unpinned when caching is off or its file is gone; an
                     // unpinned DOWNLOADED entry is pinned when its file is valid and reset to
                     // NONE otherwise.
                     if (cacheItem.pinned)
                     {
                        if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)))
                        {
                           activity.audioCacheService.setPinned(url, false);
                           changedCacheStatus = true;
                        }
                     }
                     else
                     if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
                           activity.audioCacheService.setPinned(url, true);
                        else
                           activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                        changedCacheStatus = true;
                     }

                     // Fix items left as queued, playing or streaming

                     CacheItem.CacheState state = cacheItem.state;

                     // A QUEUED entry is queued again when downloads are allowed and the item is
                     // cacheable and not live; a PLAYING or STREAMING mark on any row other than
                     // the service's current track is set to STOPPED.
                     if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                     {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                           activity.audioCacheService.queueDownload(audioItem.uri);
                     }
                     else
                     if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!isPlaying || !isCurrent))
                     {
                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                        changedCacheStatus = true;
                     }
                  }

                  // The service's current row takes its state from the service: STREAMING or
                  // PLAYING while audio runs, PAUSED when paused, otherwise no change.
                  if (isPlaying && isCurrent)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                           activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                        else
                           activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);

                        changedCacheStatus = true;
                     }
                     else
                     if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                        changedCacheStatus = true;
                     }
                  }
               }
            }
            else
            {
               // With no service, only the pinning pass runs; the continue statements skip entries
               // that need no change, such as a pinned entry with a valid file, so they do not
               // mark a change.
               int size = activity.playlist.size();

               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);

                  if (audioItem == null)
                     continue;

                  String url = audioItem.uri;

                  if (activity.audioCacheService.contains(url))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getItem(url);

                     if (cacheItem.pinned)
                     {
                        if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
                           continue;

                        activity.audioCacheService.setPinned(url, false);
                     }
                     else
                     {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;

                        if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))
                           activity.audioCacheService.setPinned(url, true);
                        else
                           activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                     }

                     changedCacheStatus = true;
                  }
               }
            }
         }

         return changedCacheStatus;
      }

      @Override
      protected void onPostExecute(Object value)
      {
         // doInBackground returns a boxed boolean, so the cast succeeds; a cancelled task does not
         // redraw the rows.
         Boolean changedCacheStatus = (Boolean)value;

         if (!isCancelled())
         {
            RecyclerView recyclerView = activity.recyclerView;

            if (changedCacheStatus && recyclerView != null)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected void onCancelled()
      {
      }
   }

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Set from the binder in onServiceConnected and nulled in onDestroy; most calls check it for
    * null first.
    */
   private AudioService audioService;
   /**
    * Set by cacheServiceConnection; while it is null, downloads and deletes are sent to the cache
    * service as intents instead.
    */
   private AudioCacheService audioCacheService;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   private boolean cacheServiceBound;

   private CacheSyncTask cacheSyncTask;

   int stationId = -1;

   /**
    * A ringtone request held across the permission dialog and the write-settings screen; -1 in
    * either field means nothing is pending.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;

   private Playlist playlist;
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * The track index from the AutoPlayTrack extra; -1 means none, and it is reset to -1 once
    * refreshList or onServiceConnected consumes it.
    */
   private int autoPlayTrack = -1;

   // These are for the playlist expander (macro) only!

   private boolean playlistIsExpandable;
   /**
    * Refresh menu item kept by onCreateOptionsMenu; null when the menu has no refresh item or is
    * not built yet.
    */
   private MenuItem refreshMenuItem;
   private boolean needRefreshAction;
   /**
    * Set when a spinner is asked for before refreshMenuItem exists, so onCreateOptionsMenu can
    * start it once the menu is built.
    */
   private boolean startProgressWhenReady;
   private boolean shouldPlayFirst;

   // Ads
   private AdHandle pendingAd;

   private Toast toast = null;
   /**
    * tintControls overwrites toolbarColor whenever it finds a colour, and toolbarAccentColor on
    * every call.
    */
   private int toolbarColor = -536870913;
   private int toolbarAccentColor = -536870913;

   /**
    * Connected means onServiceConnected has run; binding means bindService was called and the
    * connection may still be pending.
    */
   private boolean audioServiceConnected = false;
   private boolean audioServiceBinding = false;

   /**
    * Track info dialog state, kept in fields so that onSaveInstanceState can write it out and
    * onCreate can read it back.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Uri of the live stream whose status page last gave no result; showTrackInfo writes it from a
    * handler post, and isNotLastBadPage uses it to skip fetching that page again.
    */
   volatile String lastBadPageUrl;

   // Flags

   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   private boolean shareInMenuEnabled = true;
   private boolean showShareAction = true;

   private LocalBroadcastManager localBroadcastManager;

   private boolean retainingInstance;

   /**
    * One file name shared by load, save, expansion and the download-and-play load intent, so all
    * of them read and write the same stored playlist.
    */
   private static final String PLAYLIST_FILENAME = "Radio113747_playlist.json";

   // Controls

   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;

   /**
    * Last title text shown; saved in onSaveInstanceState and compared against the no_track
    * placeholder when the title is cleared.
    */
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   private int toolbarSwatchColor;

   /**
    * When the service connects, the service is taken from the binder's reference, the UI is
    * refreshed and a paused state starts the blink. The two playlists are then reconciled,
    * adopting the service's copy when it holds the same list and handing it ours when it holds
    * none, before any autoplay request is carried out.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder serviceBinder = (ServiceBinder)service;

         audioService = (AudioService)serviceBinder.serviceReference.get();
         audioServiceConnected = true;
         updatePlaybackUi();

         // The do/while(false) block lets break act as an early exit from this step.
         do
         {
            if (audioService == null || !isPlayingPlaylist())
               break;

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Paused)
            {
               if (titleBlinker != null)
                  titleBlinker.start();
            }
         }
         while (false);

         if (playlist != null && audioService != null)
         {
            Playlist audioPlaylist = audioService.getPlaylist();

            // A non-empty service playlist for a different list is left alone, and this screen
            // then only autoplays under the mayAutoPlay rule below; a null or empty one is
            // replaced by ours.
            if (audioPlaylist != null && audioPlaylist.size() != 0)
            {
               if (playlist.isSameAs(audioPlaylist))
               {
                  // Take over the service's copy of the same playlist

                  playlist = audioPlaylist;

                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.setPlaylist(audioPlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Autoplay only happens when the service is stopped, or paused on a different
            // playlist, so a pause on this list keeps its position. A requested track wins over
            // the first track, and both requests are consumed even when nothing plays.
            boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            if (autoPlayTrack >= 0)
            {
               if (mayAutoPlay) playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               shouldPlayFirst = false;
            }
            else if (shouldPlayFirst)
            {
               if (mayAutoPlay) playTrack(0);
               shouldPlayFirst = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the connected flag is cleared; audioService keeps pointing at the old service
         // until onDestroy.
         audioServiceConnected = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder serviceBinder = (ServiceBinder)service;

         // The bound cache service is told which index file and which playlist cache file to use
         // as soon as it connects.
         audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
         cacheServiceBound = true;
         audioCacheService.setIndexFile("audio_cache.dat");
         audioCacheService.setPlaylistCacheFileName("Radio113747_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         pendingAd = null;
      }
   };

   /**
    * Each run toggles the time view's visibility; titleBlinkVisible starts false, so the first
    * tick hides the time and the next shows it.
    */
   private BlinkController titleBlinker = new BlinkController(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   private boolean titleBlinkVisible = false;

   /**
    * Created with the activity on the main thread, so runnables posted to it from task callbacks
    * run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Refreshes the time, and the seek bar when there is one, then reposts itself one second later
    * while the service is playing; it stops once playback stops or the service is gone. A position
    * of -1 shows as "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null)
            return;

         if (seekBar != null)
         {
            int msecs = audioService.getPosition();

            if (msecs != -1)
            {
               seekBar.setProgress(msecs);
               setTimeText(TimeFormatter.format(msecs));
            }
            else
            {
               seekBar.setProgress(msecs);
               setTimeText("0:00");
            }

            if (!audioService.isPlaying())
               return;

            seekBar.postDelayed(progressUpdater, 1000L); /* every one second update */
         }
         else
         {
            int msecs = audioService.getPosition();

            if (msecs != -1)
               setTimeText(TimeFormatter.format(msecs));
            else
               setTimeText("0:00");

            if (!audioService.isPlaying())
               return;

            currentTimeView.postDelayed(progressUpdater, 1000L); /* every one second update */
         }
      }
   };

   private int displayRotation = -1;

   private void expandPlaylist()
   {
      // The manager reads the playlist from its static slot, so a bare expander playlist without
      // the resource arrays is put there first; the arrays go along as resource ids with
      // SAVE_AFTER_EXPANDING, and the result comes back as PLAYLIST_EXPANDED.
      Intent intent = new Intent("com.TordaVik.Radio113747.PlaylistManager.action.EXPAND", null,
         getApplicationContext(), Radio113747_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.name = "Radio113747/radio_playlist_1";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = getClass().getName();

      Radio113747_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.TordaVik.PlaylistManager.extra.FILES_RES_ID", R.array.Radio113747_track_files);
      intent.putExtra("com.TordaVik.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio113747_track_titles);
      intent.putExtra("com.TordaVik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio113747_track_descriptions);
      intent.putExtra("com.TordaVik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio113747_track_types);
      intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.TordaVik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   private static String getEventName()
   {
      // Always yields "radio_event".
      return "Radio".toLowerCase() + "_event";
   }

   private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult)
   {
      // Cleared at once, while the dialog work waits for the main thread through handler.
      trackInfoTask = null;
      pendingTrackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               fillTrackInfo(audioItem, trackResult);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               // The comparison is by identity with TrackResult.empty(); recording a live uri with
               // no result makes the next request for it skip the status page fetch.
               if (audioItem.type.isLiveStream() && (trackResult == null || trackResult == TrackResult.empty()) && isNotLastBadPage(audioItem.uri))
                  lastBadPageUrl = audioItem.uri;
            }
         });
      }
   }

   /**
    * With a result, the title becomes the item title followed by two line separators and the song
    * title when there is one: "My Station" and "Tune" give "My Station", a blank line, then
    * "Tune". The shoutcast text then has five lines: online or offline (serverStatus non-zero
    * means online), current and unique listeners, peak, max and bitrate. Without a result only the
    * title is kept; artist, album and year are cleared in both cases.
    */
   private void fillTrackInfo(AudioItem audioItem, TrackResult trackResult)
   {
      String shoutcastText;

      if (trackResult != null && trackResult != TrackResult.empty())
      {
         String lineSeparator = System.getProperty("line.separator");

         trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
            audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : audioItem.title;

         shoutcastText = new StringBuilder()
            .append(getString(trackResult.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners,
               Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)))
            .append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)))
            .append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)))
            .append(lineSeparator)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
            .toString();
      }
      else
      {
         trackInfoTitle = audioItem.title;
         shoutcastText = "";
      }

      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
   }

   private boolean isNotLastBadPage(String url)
   {
      // A null uri also counts as the last bad page, so no fetch is started for it.
      return url != null && !url.equals(lastBadPageUrl);
   }

   private boolean isCachedFileValid(String path)
   {
      // Valid means the cache service is bound, the name is non-empty, and a file exists at the
      // path the service builds from that name.
      return audioCacheService != null && path != null && path.length() > 0
         && new File(audioCacheService.getFilePath(path)).exists();
   }

   /**
    * When the service holds a different copy of the same list, the new copy's current index is
    * moved to the service's track: first the service copy's own index if it still points at the
    * current item, then by item and then by uri, and an invalid result leaves the index as it was.
    * The service's playback state is copied, and the service then takes the new copy; a different
    * list makes the method return without touching the service.
    */
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist audioPlaylist = audioService.getPlaylist();

         if (audioPlaylist != null)
         {
            Playlist.ensureLoaded();

            // The receivers have already assigned newPlaylist to the playlist field before
            // calling, so an equal service playlist skips the index transfer and only the state
            // copy and hand-over remain.
            if (!audioPlaylist.equals(playlist))
            {
               if (!audioPlaylist.isSameAs(newPlaylist))
                  return;

               int targetIndex = audioPlaylist.getCurrentIndex();

               if (targetIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(targetIndex), audioService.getCurrentItem()))
               {
                  AudioItem audioItem = audioService.getCurrentItem();

                  if (audioItem != null)
                  {
                     targetIndex = newPlaylist.indexOf(audioItem);

                     if (targetIndex == -1)
                        targetIndex = newPlaylist.indexOfUri(audioItem.uri);
                  }
                  else
                  {
                     targetIndex = -1;
                  }
               }

               if (newPlaylist.isValidIndex(targetIndex))
                  newPlaylist.setCurrentIndex(targetIndex);
            }

            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * e.g. title "Song", album "LP", artist "X", year "1999" and url "u" give "Song (LP, X, 1999)
    * u". Without a title only the url is used. A non-empty result passes through the listening_to
    * format; an empty one stays empty.
    */
   private String buildListeningText(AudioItem audioItem)
   {
      String listeningTo = "";

      if (audioItem != null)
      {
         String title = audioItem.title;

         if (title != null && title.length() > 0)
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
               title += " (";

               if (hasAlbum)
               {
                  title += album;

                  if (hasArtist)
                     title += ", " + artist;

                  if (hasYear)
                     title += ", " + year;
               }
               else
               if (hasArtist)
               {
                  title += artist;

                  if (hasYear)
                     title += ", " + year;
               }
               else
               if (hasYear)
               {
                  title += year;
               }

               title += ")";
            }

            if (audioItem.hasShareableUri())
            {
               if (title.length() > 0)
                  title += " ";

               title += audioItem.uri;
            }

            listeningTo = title;
         }
         else
         {
            // Without a title the uri is used even when hasShareableUri is false; a null or empty
            // uri leaves the result empty.
            title = audioItem.uri;

            if (title != null && title.length() > 0)
               listeningTo = audioItem.uri;
         }
      }

      return (listeningTo.length() > 0) ? getString(R.string.listening_to, listeningTo) : "";
   }

   private SharedPreferences getAppPreferences()
   {
      SharedPreferences prefs = getSharedPreferences("com.TordaVik.AudioActivity", MODE_PRIVATE);

      return prefs;
   }

   private Playlist.ShuffleMode getPlaylistMode()
   {
      // valueOf throws on a stored name that is not a ShuffleMode constant. Without a stored value
      // the mode comes from the local playlist, then from the service, then defaults to
      // SEQUENTIAL.
      String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else
         if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private void restoreScrollPosition()
   {
      // getPreferences is private to this activity; the saved row defaults to 0 when none is
      // stored.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
   }

   private void saveScrollPosition()
   {
      if (layoutManager != null)
      {
         // Saves the first fully visible row, or 0 when none is fully visible, along with the
         // playlist's playback state and current index; commit writes synchronously.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (index == RecyclerView.NO_POSITION)
            index = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", index);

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

   private boolean isPlayingPlaylist()
   {
      // True only when the service is bound and holds this screen's playlist by isSameAs; most UI
      // updates check it first.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private void refreshList()
   {
      if (recyclerView == null)
         return;

      // The first call creates the adapter with this activity as both click listener and context
      // menu creator; later calls only swap in the new playlist.
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio113747));
      else
      {
         AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreScrollPosition();

      // Same autoplay rule as onServiceConnected: whichever of the two runs first with both a
      // playlist and a service consumes the pending request.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
               playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            shouldPlayFirst = false;
         }
         else
         if (shouldPlayFirst)
         {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
               playTrack(0);

            shouldPlayFirst = false;
         }
      }
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.TordaVik.Radio113747.PlaylistManager.action.SAVE", null,
         this, Radio113747_PlaylistManager.class);

      intent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // Set before startService because the manager reads the playlist from this static slot
      // rather than from the intent.
      Radio113747_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // Applied to the service, to the local playlist and to the REPEAT_MODE preference; name()
      // throws when repeatMode is null, and the callers pass constants.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      if (playlist != null)
         playlist.repeatMode = repeatMode;

      SharedPreferences prefs = getAppPreferences();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      // Both the local playlist and the service's playlist are updated, as they may be separate
      // copies; the PLAYLIST_MODE preference is read back by getPlaylistMode, so the choice
      // survives reloads.
      if (playlist != null)
         playlist.shuffleMode = shuffleMode;

      if (audioService != null)
      {
         Playlist audioPlaylist = audioService.getPlaylist();

         if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;
      }

      SharedPreferences prefs = getAppPreferences();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0)
         showToast(message);
   }

   private void loadPlaylist(long maxAgeMillis)
   {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, using the max age to
      // decide.
      Intent loadIntent = new Intent("com.TordaVik.Radio113747.PlaylistManager.action.LOAD", null,
         Radio113747.this, Radio113747_PlaylistManager.class);

      loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      loadIntent.putExtra("com.TordaVik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   private void requestRingtoneSet(int type, final int track)
   {
      // Stored first so that onRequestPermissionsResult and the dialog callbacks can finish or
      // drop the request.
      pendingRingtoneType = type;
      pendingTrackIndex = track;

      // Without storage permission, either a rationale dialog leads to the request or the request
      // is made straight away; in both cases the ringtone type is the request code that
      // onRequestPermissionsResult maps back. With the permission, the sound is set at once.
      if (ContextCompat.checkSelfPermission(Radio113747.this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(Radio113747.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Radio113747.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRingtoneType = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            ActivityCompat.requestPermissions(Radio113747.this,
               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      }
      else
      {
         switch (type)
         {
            case 1:
               setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setItemAsSound(track, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * True only when the external storage state is MEDIA_MOUNTED.
    */
   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private void showToast(String text)
   {
      if (text == null || text.length() <= 0)
         return;

      // One Toast is created and reused, so each new message replaces the text of the same toast.
      if (toast == null)
         toast = Toast.makeText(Radio113747.this, "", Toast.LENGTH_SHORT);

      if (toast != null)
      {
         toast.setText(text);
         toast.show();
      }
   }

   private void showConfirmDialog(String prompt,
      final DialogInterface.OnClickListener callback,
      final DialogInterface.OnCancelListener cancelCallback)
   {
      // The same callback serves both buttons and tells them apart by which; a back-press cancel
      // goes to the separate cancel callback.
      AlertDialog alert = new AlertDialog.Builder(Radio113747.this)
         .setMessage(prompt)
         .setPositiveButton(android.R.string.ok, callback)
         .setNegativeButton(android.R.string.cancel, callback)
         .setOnCancelListener(cancelCallback)
         .create();

      alert.show();
   }

   private void tintControls(int textColor)
   {
      // -1 makes the toolbar theme's primary colour the tint; when the theme attribute does not
      // resolve, toolbarColor keeps its previous value.
      if (textColor == -1)
      {
         int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

         if (themeId != 0)
         {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            toolbarColor = textColor;
         }
      }
      else
      {
         toolbarColor = textColor;
      }

      // The accent colour defaults to the tint and is replaced by the theme's secondary colour
      // when the theme resolves.
      toolbarAccentColor = toolbarColor;

      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (themeId != 0)
         toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);

      ImageView playImageView = (ImageView)findViewById(R.id.play);

      if (playImageView != null)
         playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

      if (pauseImageView != null)
         pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

      TextView titleTextView = (TextView)findViewById(R.id.track_title);

      if (titleTextView != null)
         titleTextView.setTextColor(toolbarColor);

      TextView timeTextView = (TextView)findViewById(R.id.time_current);

      if (timeTextView != null)
         timeTextView.setTextColor(toolbarColor);

      ImageView stopImageView = (ImageView)findViewById(R.id.stop);

      if (stopImageView != null)
         stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
   }

   private void updatePlayPauseButtons(boolean isAudioPlaying)
   {
      // The buttons show playing only when audio runs and the service holds this playlist; exactly
      // one of play and pause is then visible.
      boolean playing = isAudioPlaying && isPlayingPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   private boolean canWriteSettings()
   {
      // Before API 23 (M) there is no runtime write-settings check, so the permission counts as
      // granted.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Radio113747.this);
   }

   private void requestWriteSettings(int type, final int track)
   {
      pendingRingtoneType = type;
      pendingTrackIndex = track;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     // Opens the system write-settings page for the package with request code 50,
                     // which onActivityResult picks up to resume or drop the pending request.
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                     intent.setData(Uri.parse("package:com.TordaVik"));
                     startActivityForResult(intent, 50);
                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRingtoneType = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   private boolean hasCellularRadio()
   {
      // A missing telephony service counts as having a radio; otherwise any phone type other than
      // PHONE_TYPE_NONE does.
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

      if (tm != null)
         return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      else
         return true;
   }

   private void startRefreshAnimation()
   {
      // When the refresh item exists, a ProgressBar replaces its icon; otherwise
      // startProgressWhenReady stays true so that onCreateOptionsMenu starts the spinner once the
      // menu is built.
      boolean startProgressLater = true;

      if (refreshMenuItem != null)
      {
         startProgressLater = false;
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
      }

      startProgressWhenReady = startProgressLater;
   }

   private void stopRefreshAnimation()
   {
      // Clearing the action view brings back the refresh icon, and the deferred-start flag is
      // dropped too.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

      startProgressWhenReady = false;
   }

   private void setItemAsSound(int track, int type)
   {
      // Checked in order: storage mounted, playlist present, index valid, not a live stream, and a
      // cellular radio for ringtones. Each failure shows its own toast, and a passing item goes to
      // SetRingtoneService with its folder and type.
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(track))
               audioItem = playlist.getItem(track);

            if (audioItem != null)
            {
               if (audioItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  if (hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);

                     intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_ITEM", audioItem);
                     intent.putExtra("com.TordaVik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.TordaVik.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                  {
                     Toast.makeText(Radio113747.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTimeText(String text)
   {
      // The time view is looked up lazily and cached; it stays null when the layout has no such
      // view.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void playTrack(int index)
   {
      // The item is read from the adapter at the same index, so the adapter and the playlist must
      // list items in the same order.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem audioItem = null;

      if (adapter != null)
         audioItem = (AudioItem)adapter.getItem(index);

      if (audioItem != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         startIntent.putExtra("com.TordaVik.extra.TRACK_INDEX", index);

         startService(startIntent);

         // Clearing the cached title view makes updatePlaybackUi reload the title from the
         // service.
         trackTitleView = null;

         // When the connection has dropped, the same play intent is used to bind again, and
         // onServiceConnected then refreshes the UI.
         if (!audioServiceConnected)
         {
            audioServiceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   private void setTrackTitle(String text)
   {
      // The title view is looked up lazily and cached until onStop or playTrack clears it.
      statusText = text;   /* saved for config changes */

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   private void updatePlaybackUi()
   {
      if (audioService == null || !isPlayingPlaylist())
         return;

      boolean hasCurrentTrack = audioService.hasTrack();

      if (hasCurrentTrack)
      {
         // The title is only refreshed when the view reference was cleared, so a live title is not
         // overwritten on every call.
         if (trackTitleView == null)
         {
            String nowPlayingText = audioService.getNowPlayingText();

            setTrackTitle(nowPlayingText);
         }

         int msecs = audioService.getPosition();

         if (msecs != -1)
            setTimeText(TimeFormatter.format(msecs));
         else
            setTimeText("0:00");

         // Each call while playing posts another progressUpdater run for one second later.
         if (audioService.isPlaying() && currentTimeView != null)
            currentTimeView.postDelayed(progressUpdater, 1000L); /* update every second */
      }
      else
      {
         setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
   }

   private String getSoundTypeName(int type)
   {
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

         default:
            // Only the three RingtoneManager types are mapped, and setItemAsSound passes only
            // those.
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

}
