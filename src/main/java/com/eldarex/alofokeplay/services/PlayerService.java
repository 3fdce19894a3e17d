/*
 * Runs background music playback around a single MediaPlayer and three song queues: previous
 * (history, oldest first), next (the upcoming list) and follow (songs inserted to play before
 * next). Commands are bundles with an "action" string. They arrive through onStartCommand, the
 * media session callbacks, the headphone-unplug receiver and the notification buttons, and all go
 * through handleStartCommand, which may rewrite one action into another before acting on it.
 * playSong makes a song current, saves the queues and calls playMedia, which picks a data source
 * and prepares asynchronously; onPrepared starts playback only if the stored state asks for it.
 * The player state lives in shared preferences, and every setPlayerState change is pushed to the
 * media session, the notification, the bound PlayerManager, a local broadcast and a Wi-Fi lock.
 */
package com.eldarex.alofokeplay.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.managers.PlayerManager;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.ImageDownloader;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexExecutionListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Registered as the player's prepared listener in onCreate and as the audio focus listener each
 * time playMedia requests focus; clients bind through LocalBinder and then attach a PlayerManager
 * for UI callbacks.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, OnPreparedListener {

	/**
	 * Values of the bundle key "action" that handleStartCommand dispatches on; some are rewritten
	 * into others there, such as ACTION_PLAY_SONG for the current song becoming ACTION_PAUSE or
	 * ACTION_CONTINUE.
	 */
	public static String ACTION_PLAY_SONG = "playsong";
	public static String ACTION_PLAY_LIST = "playlist";
	public static String ACTION_PLAY_QUEUE = "playqueue";
	public static String ACTION_CONTINUE = "continue";
	public static String ACTION_PLAY_CURRENT = "continuecurrent";
	public static String ACTION_STOP = "stop";
	public static String ACTION_PAUSE = "pause";
	public static String ACTION_CLOSE = "closenotification";
	public static String ACTION_NEXT = "requestnext";
	public static String ACTION_PREVIOUS = "requestprevious";
	public static String ACTION_REFRESH_UI = "refreshui";
	public static String ACTION_REFRESH_CURRENTPLAYLIST = "refrescurrentplaylist";
	public static String ACTION_RANDOM = "random";
	public static String ACTION_REPEAT = "repeat";
	public static String ACTION_MANAGER = "manager";
	public static String ACTION_PRESENT_SONG = "presentsong";
	public static String ACTION_POSITION_CHANGED = "positionchanged";
	public static String ACTION_SHOW_LIST = "showlist";
	public static String ACTION_UPDATE_PLAYLIST = "updateplaylist";
	public static String ACTION_INSERT_SONG = "insertsong";
	public static String ACTION_INSERT_LIST = "insertlist";
	public static String ACTION_REPLACE_SONG = "replacesong";

	/**
	 * Sent by the notification buttons; handleStartCommand maps each to its plain action and sets
	 * userActionFromNotification, so showNotification still posts even when autostart is off.
	 */
	public static String ACTION_REMOTE_PLAY_SONG = "remoteplaysong";
	public static String ACTION_REMOTE_PREVIOUS = "remoteprevious";
	public static String ACTION_REMOTE_NEXT = "remotenext";

	/**
	 * ACTION_REPEAT cycles NONE to ALL to ONE and back to NONE; ACTION_NEXT turns ONE into ALL so
	 * an explicit skip leaves the current song.
	 */
	public static final int REPEAT_STATUS_NONE = 0;
	public static final int REPEAT_STATUS_ONE = 1;
	public static final int REPEAT_STATUS_ALL = 2;
	/**
	 * Cleared at the start of every command, set by the remote actions, and consumed by
	 * showNotification; cleared again when a next or previous request finds no song to play.
	 */
	private boolean userActionFromNotification = false;
	/**
	 * The first posted notification goes through startForeground and sets this; later posts go
	 * through notificationManager.notify.
	 */
	private boolean isForeground = false;
	private MediaPlayer mp = null;
	private AudioManager audioManager;
	private ImageDownloader imageDownloader;
	/**
	 * Cover bitmap of the current song, set by the image download listener and passed to the
	 * notification and session metadata on every state change.
	 */
	private Bitmap currentBitmap = null;
	/**
	 * Off-screen target handed to the shared image downloader; the bitmap itself is received
	 * through the execution listener set in setCurrentBitmap.
	 */
	private ImageView imageViewCurrent = null;
	private SongObject currentSongObject;
	/**
	 * Rows for the player list view: a cover row, an optional artists header with the artists, a
	 * loading footer while related content is fetched, then the rows GetDataTask returns.
	 */
	private ArrayList<Object> customFields;
	/**
	 * One-shot flag: setHaveChanged raises it and getHaveChange reports it once, clearing it on
	 * the read.
	 */
	private boolean haveChange = false;
	private final IBinder binder = new LocalBinder();
	private PlayerManager playerManager;
	private boolean randomEnable;
	/**
	 * Set in the save task's onPreExecute, which runs synchronously inside executeOnExecutor, so a
	 * second save request made while one is running is dropped, not queued.
	 */
	private boolean savePlaylistBusy = false;
	/**
	 * BUFFERING from the moment playMedia calls prepareAsync until onPrepared clears it;
	 * continueMediaPlayer reads it to decide whether the player must be prepared again.
	 */
	private String currentMediaPlayerState = "";
	/**
	 * Upcoming songs of the chosen list; next and completion take the head, or a random entry when
	 * randomEnable is on.
	 */
	private ArrayList<SongObject> nextPlaylist;
	/**
	 * Songs inserted by the user; they take priority over nextPlaylist when advancing.
	 */
	private ArrayList<SongObject> followPlaylist;
	private Handler handler;
	/**
	 * Set on permanent audio focus loss, after the player was reset; the next continue then
	 * re-prepares the current song instead of calling start.
	 */
	private boolean needReloadPlayer;
	private String title = "";
	/**
	 * History of played songs, most recent last; previous takes the last entry and repeat-all
	 * rewinds from the first.
	 */
	private ArrayList<SongObject> previousPlaylist;
	/**
	 * When true, playSong does not append the outgoing song to previousPlaylist, because the
	 * caller has already placed it or rebuilt the history; playSong resets it to false at the end.
	 */
	private boolean manualPlaybackMove;
	private int sourceSongId = 0;
	/**
	 * isPreparing spans prepareAsync to onPrepared or an error and decides whether onError
	 * retries; isPrepared guards calls that read position or duration.
	 */
	private boolean isPreparing = false;
	private boolean isPrepared = false;
	/**
	 * Thumbnail address last handed to the downloader; setCurrentBitmap starts a new download only
	 * when the current song's thumbMedium differs from it.
	 */
	private String lastCurrentBitmapUrl;
	private MediaSessionCompat mediaSessionCompat;
	/**
	 * Time in milliseconds of the last play or pause from the media session; a second one within
	 * 1000 ms is read as a double press by handleLastEvent.
	 */
	private long handsfreeLastEvent = 0;
	private int repeatStatus = REPEAT_STATUS_NONE;
	/**
	 * Created on the first switch into a playing state and held while playing or buffering; it is
	 * not reference counted, so one release frees it however many acquires came before.
	 */
	private WifiManager.WifiLock wifiLock;
	private ComponentName playerServiceReceiver;

	/**
	 * Channel used on Android O and later; showNotification creates it before each post, and the
	 * low importance keeps the ongoing player notification from making sound.
	 */
	private static String CHANNEL_ID = "channel-01";
	public static String CHANNEL_NAME = "alofoke_play_channel";
	private static int importance =  NotificationManager.IMPORTANCE_LOW;

	@Override
	public void onCreate() {
		mp = new MediaPlayer();
		// Keeps the CPU awake while the player plays with the screen off; this needs the WAKE_LOCK
		// permission in the manifest.
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);//otorgar permisos en el manifest
		//MediaPlayer 2do plano
		mp.setOnPreparedListener(this);

		// Returning true marks the error as handled, which keeps MediaPlayer from calling the
		// completion listener afterwards. Only MEDIA_ERROR_SERVER_DIED stops the player
		// and drops the session; the others are only logged.
		mp.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Only MEDIA_ERROR_SERVER_DIED sets errorResult; each other branch just logs which
				// code was seen.
				Utility.EldaRexLog("d", "MediaPlayer/onError","onError: what: " + String.valueOf(what) + " extra: " + String.valueOf(extra));
				boolean errorResult = false;
				if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","onError: MEDIA_ERROR_SERVER_DIED");
					errorResult = true;
				}
				else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","onError: MEDIA_ERROR_UNKNOWN");
				}
				else if (extra == MediaPlayer.MEDIA_ERROR_IO)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","onError: MEDIA_ERROR_IO");
				}
				else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","onError: MEDIA_ERROR_UNSUPPORTED");
				}
				else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","onError: MEDIA_ERROR_TIMED_OUT");
				}
				else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","onError: MEDIA_ERROR_MALFORMED");
				}
				if(errorResult)
				{
					setPlayerState(Utility.PLAYER_STATE_PAUSE);
					StopMediaPlayer();
					closeRemoteClient();
				}

				// An error during preparation clears isPreparing and retries after one second with
				// playMedia(true), which forces the compatibility quality and so streams mediaUrl
				// instead of an HLS variant.
				if(isPreparing)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","MediaPlayer playmedia compatibility mode");
					isPreparing = false;
					//Intentar compatibilidad
					try {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								playMedia(true);
							}
						}, 1000);
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					Utility.EldaRexLog("d", "MediaPlayer/onError","MediaPlayer not preparing");
				}
				
				return true;
			}
		});

		// Buffering start and end switch the state between BUFFERING and PLAYING only when the
		// stored state is already one of them, so a paused player is not turned back on by a late
		// buffering event; returning false leaves the info unhandled.
		mp.setOnInfoListener(new OnInfoListener() {
			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Utility.EldaRexLog("d", "MediaPlayer/onInfo", "info:" + String.valueOf(what));
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onInfo", "Buffer Start. Stop Media");
					if(isPlayingState())//pausar
					{
						setPlayerState(Utility.PLAYER_STATE_BUFFERING);
					}
				}
				else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
				{
					Utility.EldaRexLog("d", "MediaPlayer/onInfo", "Buffer Success. Lets play");
					if(isPlayingState())//reanudar
					{
						setPlayerState(Utility.PLAYER_STATE_PLAYING);
					}
				}
				return false;
			}
		});
		
		// Refreshes the session's playback state after a seek so the lock screen position matches
		// the player.
		mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Utility.EldaRexLog("d", "MediaPlayer/onInfo", "onSeekComplete");
				setMediaSessionState(getCurrentPlayerState());
			}
		});
		
		mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

		      public void onBufferingUpdate(MediaPlayer mp, int percent) {
		    	  Utility.EldaRexLog("d", "MediaPlayer/onInfo", "Buffering: " + String.valueOf(percent));
		      }
		});


		// Advances to the next song when a track ends; completions with a non-positive duration or
		// position, away from the end according to Utility.isCompletionMillisDifference, or while
		// the stored state is paused are ignored.
		mp.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Utility.EldaRexLog("d", "MediaPlayer/onCompletion", "Completion Called");
				int duration = mp.getDuration();
				int current = mp.getCurrentPosition();
				if(duration <= 0)return;
				if(current <= 0)return;
				if(!Utility.isCompletionMillisDifference(current, duration))return;
				if(!isPlayingState()) return;


				//Repetir Uno
				if(repeatStatus == REPEAT_STATUS_ONE)
				{
					try
					{
						mp.start();
					}
					catch (Exception e)
					{
						Utility.LogException("setOnCompletionListener - REPEAT_STATUS_ONE", e);
					}
					return;
				}




				boolean songPlayed = false;

				// Repeat-all wraps around when follow and next are both empty: the oldest history
				// entry plays and the rest of the history moves to next in order. Example:
				// previous [A, B], current C gives A playing, next [B], and then playSong appends
				// C so previous is [C]. With no history the current song is chosen again.
				if(repeatStatus == REPEAT_STATUS_ALL && isPlaylistEmpty()) {
					if(previousPlaylist != null)
					{
						//Take the first song of the previous playlist
						SongObject selectedSong = previousPlaylist.isEmpty() ? currentSongObject : previousPlaylist.get(0);
						previousPlaylist.remove(selectedSong);

						//Move all to next playlist
						nextPlaylist.addAll(previousPlaylist);
						previousPlaylist.clear();

						//And playback the first selected
						manualPlaybackMove = false;
						playSong(selectedSong);
						songPlayed = true;
					}
				}

				//Si hay canciones siguientes seleccionadas, es la prioridad
				if(followPlaylist != null)
				{
					if(!songPlayed)
					{
						if(followPlaylist.size() > 0)
						{
							//Seleccionar una cancion
							SongObject songObject = followPlaylist.get(0);
							followPlaylist.remove(songObject);

							manualPlaybackMove = false;
							playSong(songObject);
							songPlayed = true;
						}
					}
				}

				//Ninguna cancion esta seleccionada...
				if(nextPlaylist != null)
				{
					if(!songPlayed)
					{
						// Example with random off: next [D, E] plays D and leaves [E]; with random
						// on, any index from 0 to size minus one may be chosen.
						if(nextPlaylist.size() > 0)
						{
							//Seleccionar una cancion (toma la primera de la posicion)
							int selectedIndex = 0;

							if(randomEnable) {
								selectedIndex = new Random().nextInt(nextPlaylist.size());
								if(selectedIndex < 0 || selectedIndex >= nextPlaylist.size())
								{
									selectedIndex = 0;
								}
							}
							SongObject selectedSong = nextPlaylist.get(selectedIndex);


							nextPlaylist.remove(selectedSong);

							//And playback the first selected
							manualPlaybackMove = false;
							playSong(selectedSong);
							songPlayed = true;
						}
						else
						{
							//No hay cancion siguiente, ponemos en pausa la lista.
							setPlayerState(Utility.PLAYER_STATE_PAUSE);
						}
					}
				}
				Utility.EldaRexLog("d", "MediaPlayer/onCompletion", "Move to next Song");
			}
		});
		
		// notificationManager is declared further down next to showNotification but must be
		// assigned here, before loadPlaylistFromDataBase can reach the notification code.
		imageDownloader = Utility.getImageDownloaderInstance(getApplicationContext());
		imageViewCurrent = new ImageView(getApplicationContext());
		notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		previousPlaylist = new ArrayList<SongObject>();
		nextPlaylist = new ArrayList<SongObject>();
		followPlaylist = new ArrayList<SongObject>();
		customFields = new ArrayList<Object>();
		handler = new Handler();
		// First tick after 100 ms; timerTick then reschedules itself every second until
		// stopAllServiceInteractions removes it.
		handler.postDelayed(timerTick, 100);
		needReloadPlayer = false;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Pauses when audio output becomes noisy, such as when headphones are unplugged.
		registerReceiver(audioNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		loadPlaylistFromDataBase();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which a sticky restart can deliver, becomes an empty bundle, so the
		// action is the empty string and no branch below matches it.
		Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
		handleStartCommand(extras);
		return START_STICKY;
	}

	/**
	 * The action checks below are separate ifs, not else-ifs, so an action rewritten by an earlier
	 * block is handled by a later block in the same call; keep the rewriting blocks above the
	 * blocks that act. Any exception is logged and swallowed, leaving the work done up to that
	 * point in place.
	 */
	private void handleStartCommand(Bundle bundle)
	{
		try {
			SongObject songObject = null;
			String action = "";
			if (bundle != null) {
				if (bundle.containsKey("action")) {
					action = bundle.getString("action");
				}
				if (bundle.containsKey("songObject")) {
					songObject = bundle.getParcelable("songObject");
				}


			}
			Utility.EldaRexLog("d", "onStartCommand", action);
			userActionFromNotification = false;
			if (action.equals(ACTION_REMOTE_PLAY_SONG)) {
				userActionFromNotification = true;
				action = ACTION_PLAY_SONG;
			} else if (action.equals(ACTION_REMOTE_NEXT)) {
				userActionFromNotification = true;
				action = ACTION_NEXT;
			} else if (action.equals(ACTION_REMOTE_PREVIOUS)) {
				userActionFromNotification = true;
				action = ACTION_PREVIOUS;
			}

			// Play on the current song, or play with no song while one is current, toggles: PAUSE
			// when playing or buffering, otherwise CONTINUE. With nothing current the request
			// stays a play.
			if (action.equals(ACTION_PLAY_SONG)) {
				if (currentSongObject != null) {//condicionar si es la misma cancion
					if (songObject != null) {
						if (songObject.identity == currentSongObject.identity) {
							if (isPlayingState())//pausar
								action = ACTION_PAUSE;
							else
								action = ACTION_CONTINUE;
							//reanudar
						}
					} else {
						if (isPlayingState())
							action = ACTION_PAUSE;
						else
							action = ACTION_CONTINUE;
					}
				}
			}
			// Inserting with nothing current plays the song or list at once instead of queueing
			// it.
			if (action.equals(ACTION_INSERT_SONG)) {
				if (currentSongObject == null) {
					action = ACTION_PLAY_SONG;
				}
			}
			if (action.equals(ACTION_INSERT_LIST)) {
				if (currentSongObject == null) {
					action = ACTION_PLAY_LIST;
				}
			}

			Utility.EldaRexLog("w", "MediaPlayer/onStartCommand", action);

			// Presenting while playing switches to the song and keeps playing. Otherwise the song
			// is loaded paused: autostart is turned off and the notification removed, so
			// onPrepared prepares it without starting and showNotification does not post it again.
			if (action.equals(ACTION_PRESENT_SONG)) {
				if (isPlayingState()) {
					action = ACTION_PLAY_SONG;
				} else {
					manualPlaybackMove = true;
					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_FALSE);
					pauseMediaPlayer();

					stopForeground(true);
					if (notificationManager != null)
						notificationManager.cancel(Utility.NOTIFICATION_IDENTITY_PLAYER);

					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_SONGIDENTITY, String.valueOf(songObject.identity));
					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_STATE_CURRENT, Utility.PLAYER_STATE_PAUSE);

					playSong(songObject);
				}
			}

			// index and section say where the chosen song sits in the queue shown to the user; the
			// entry is removed only if its identity matches the song, and an index outside that
			// list throws, which the outer catch logs, so nothing plays.
			if (action.equals(ACTION_REPLACE_SONG)) {

				int selectedIndex = -1;
				String listName = "";
				if (bundle != null) {
					if (bundle.containsKey("index")) {
						selectedIndex = bundle.getInt("index");
					}
					if (bundle.containsKey("section")) {
						listName = bundle.getString("section");
					}
				}

				if (selectedIndex >= 0 && listName.length() > 0) {
					//Antes de avanzar, eliminar de la lista
					if (listName.equals("follow")) {
						SongObject ss = followPlaylist.get(selectedIndex);
						if (ss.identity == songObject.identity) {
							followPlaylist.remove(ss);
						}
					} else if (listName.equals("next")) {
						SongObject ss = nextPlaylist.get(selectedIndex);
						if (ss.identity == songObject.identity) {
							nextPlaylist.remove(ss);
						}
					} else if (listName.equals("previous")) {
						SongObject ss = previousPlaylist.get(selectedIndex);
						if (ss.identity == songObject.identity) {
							previousPlaylist.remove(ss);
						}
					}

					// manualPlaybackMove false lets playSong move the outgoing current song into
					// history.
					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_TRUE);
					manualPlaybackMove = false;
					playSong(songObject);
				}
			}

			// Setting BUFFERING before playSong matters: playSong keeps a playing or buffering
			// state as BUFFERING, and onPrepared starts playback only in that case; without it a
			// paused player would load the song without playing.
			if (action.equals(ACTION_PLAY_SONG)) {
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_TRUE);
				setPlayerState(Utility.PLAYER_STATE_BUFFERING);
				manualPlaybackMove = false;
				playSong(songObject);
			}
			// Outgoing current song is appended to history here, so manualPlaybackMove is true to
			// stop playSong from adding it a second time.
			if (action.equals(ACTION_NEXT)) {
				boolean songPlayed = false;

				if (currentSongObject != null) {
					if (repeatStatus == REPEAT_STATUS_ONE) {
						repeatStatus = REPEAT_STATUS_ALL;
						if (playerManager != null) {
							playerManager.setRepeatStatus(repeatStatus);
						}
					}

					//Si hay canciones siguientes seleccionadas, es la prioridad
					if (followPlaylist.size() > 0) {
						//Copy the current song to previous playlist
						previousPlaylist.add(currentSongObject);
						//Seleccionar la cancion
						SongObject selectedSong = followPlaylist.get(0);
						followPlaylist.remove(0);
						songPlayed = true;
						manualPlaybackMove = true;
						playSong(selectedSong);
					} else {
						//Ninguna cancion esta seleccionada...
						if (nextPlaylist.size() > 0) {

							//Seleccionar la cancion
							int selectedIndex = 0;//Por defectivo toma la primera de la lista
							if (randomEnable) {
								selectedIndex = new Random().nextInt(nextPlaylist.size());
								if (selectedIndex < 0 || selectedIndex >= nextPlaylist.size())
									selectedIndex = 0;
							}
							//Copy the current song to previous playlist
							previousPlaylist.add(currentSongObject);
							SongObject selectedSong = nextPlaylist.get(selectedIndex);
							nextPlaylist.remove(selectedIndex);
							songPlayed = true;
							manualPlaybackMove = true;
							playSong(selectedSong);

						}
						else
						{
							// Only reached when follow and next are empty, so the wrap starts
							// again from the oldest history entry as in onCompletion.
							if (repeatStatus == REPEAT_STATUS_ALL && isPlaylistEmpty()) {
								//Si no hay canciones pendientes y la repetición de listas está activa, resorteamos las listas.

								//Take the first song of the previous playlist
								SongObject selectedSong = previousPlaylist.isEmpty() ? currentSongObject : previousPlaylist.get(0);
								previousPlaylist.remove(selectedSong);

								//Move all to next playlist
								nextPlaylist.addAll(previousPlaylist);
								previousPlaylist.clear();

								//And playback the first selected
								manualPlaybackMove = false;
								playSong(selectedSong);
								songPlayed = true;

							}
						}
					}
				}
				if (!songPlayed) {
					userActionFromNotification = false;//Hubo un error
				}
			}
			// A previous request more than a short way into a playing song seeks back to its
			// start, following Utility.isStartingPlayback, and does not change song; otherwise it
			// steps back through history.
			if (action.equals(ACTION_PREVIOUS)) {
				//Antes de retroceder, parar la actual
				boolean canPlay = true;
				try {
					if (mp != null) {
						if (isPlayingState()) {
							if (!Utility.isStartingPlayback(mp.getCurrentPosition())) {
								mp.seekTo(0);
								canPlay = false;
							}
						}
					}
				} catch (Exception e) {
					Utility.LogException("MediaPlayer/onStartCommand", e);
				}


				boolean songPlayed = false;
				if (currentSongObject != null) {
					if (canPlay) {
						// Example: previous [A, B], current C, next [D] gives B playing, previous
						// [A] and next [C, D].
						if (previousPlaylist.size() > 0) {
							songPlayed = true;
							//Copiar la actual a la siguiente
							nextPlaylist.add(0, currentSongObject);
							//Seleccionar la ultima cancion previa
							SongObject selectedSong = previousPlaylist.get(previousPlaylist.size() - 1);
							previousPlaylist.remove(previousPlaylist.size() - 1);
							manualPlaybackMove = true;
							playSong(selectedSong);

						}
					}

				}
				if (!songPlayed)
					userActionFromNotification = false;//Hubo un error
			}
			// The list is fetched by name from the application's shared data store; its first song
			// plays and the rest replace next, history is cleared and follow is kept. An empty
			// list changes nothing except title.
			if (action.equals(ACTION_PLAY_LIST)) {
				ArrayList<SongObject> songObjects = new ArrayList<SongObject>();
				if (bundle != null) {
					if (bundle.containsKey("playlist")) {
						String playName = bundle.getString("playlist");
						songObjects = AlofokePlayApplication.getInstance().getData(playName);
					}
					if (bundle.containsKey("title")) {
						title = bundle.getString("title");
					}
				}
				if (songObjects.size() > 0) {
					previousPlaylist.clear();
					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_TRUE);
					//Seleccionar la primera cancion
					SongObject selectedSong = songObjects.get(0);
					songObjects.remove(0);
					nextPlaylist.clear();
					nextPlaylist.addAll(songObjects);
					manualPlaybackMove = false;
					playSong(selectedSong);
				}
			}
			// Splits the list around the chosen index. Example: [A, B, C, D] with index 2 gives
			// previous [A, B], C current and next [D]. When C is already current, the request
			// toggles pause or continue instead of restarting it.
			if (action.equals(ACTION_PLAY_QUEUE)) {
				ArrayList<SongObject> songObjects = new ArrayList<SongObject>();
				int indexSelected = 0;
				if (bundle != null) {
					if (bundle.containsKey("playlist")) {
						String playName = bundle.getString("playlist");
						songObjects = AlofokePlayApplication.getInstance().getData(playName);
					}
					if (bundle.containsKey("title")) {
						title = bundle.getString("title");
					}
					if (bundle.containsKey("index")) {
						indexSelected = bundle.getInt("index");
					}
				}
				if (songObjects.size() > 0) {
					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_TRUE);
					nextPlaylist.clear();
					previousPlaylist.clear();
					for (int i = 0; i < songObjects.size(); i++) {
						if (i < indexSelected)
							previousPlaylist.add(songObjects.get(i));
						if (i > indexSelected)
							nextPlaylist.add(songObjects.get(i));
					}
					//Debemos saber si el que necesita está en reproducción.
					//If is the same que currently playing
					boolean isSame = false;
					//Seleccionar la cancion
					SongObject selectedSong = songObjects.get(indexSelected);
					//#verificar si es el seleccionado esta reproduciendo
					if (currentSongObject != null) {
						if (selectedSong.identity == currentSongObject.identity) {
							isSame = true;
							if (isPlayingState())//pausar
								action = ACTION_PAUSE;
							else
								action = ACTION_CONTINUE;
						}
					}

					// manualPlaybackMove is true because history was just rebuilt from the list,
					// so the old current song must not be appended to it.
					if (!isSame) {
						manualPlaybackMove = true;
						// Forcing BUFFERING when paused makes onPrepared start the new song; when
						// already playing, playSong keeps it buffering anyway.
						if (!isPlayingState())
							setPlayerState(Utility.PLAYER_STATE_BUFFERING);
						playSong(selectedSong);
					}
				}
			}
			// Pause, stop and close all pause the player and clear autostart; stop also closes the
			// mini player and close also removes the foreground notification. None of them
			// releases the player.
			if (action.equals(ACTION_PAUSE)) {
				pauseMediaPlayer();
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_FALSE);
			}
			if (action.equals(ACTION_STOP)) {
				pauseMediaPlayer();
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_FALSE);
				if (playerManager != null) {
					playerManager.closeMiniPlayer();
				}
			}
			if (action.equals(ACTION_CONTINUE)) {
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_TRUE);
				continueMediaPlayer();
			}
			if (action.equals(ACTION_CLOSE)) {
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_FALSE);
				pauseMediaPlayer();
				stopForeground(true);
				if (notificationManager != null)
					notificationManager.cancel(Utility.NOTIFICATION_IDENTITY_PLAYER);
			}
			// Skipped while preparing, since position and duration are not meaningful before
			// onPrepared.
			if (action.equals(ACTION_REFRESH_UI)) {
				if (playerManager != null) {
					if (mp != null && !isPreparing)
						playerManager.updateDuration(mp.getCurrentPosition(), mp.getDuration());
				}
			}
			if (action.equals(ACTION_REFRESH_CURRENTPLAYLIST)) {
				sendCurrentPlaylistBroadcast();
			}
			if (action.equals(ACTION_RANDOM)) {
				randomEnable = !randomEnable;
				if (playerManager != null)
					playerManager.setRandomStatus(randomEnable);
			}
			if (action.equals(ACTION_REPEAT)) {
				if (repeatStatus == REPEAT_STATUS_NONE) {
					repeatStatus = REPEAT_STATUS_ALL;
				} else if (repeatStatus == REPEAT_STATUS_ONE) {
					repeatStatus = REPEAT_STATUS_NONE;
				} else if (repeatStatus == REPEAT_STATUS_ALL) {
					repeatStatus = REPEAT_STATUS_ONE;
				}
				if (playerManager != null)
					playerManager.setRepeatStatus(repeatStatus);
			}
			// Prepares the current song again from scratch without touching the queues, then
			// starts it on prepare because the state is BUFFERING.
			if (action.equals(ACTION_PLAY_CURRENT)) {
				if (currentSongObject != null) {
					Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_TRUE);
					setPlayerState(Utility.PLAYER_STATE_BUFFERING);
					playMedia();
				}
			}
			if (action.equals(ACTION_MANAGER)) {
				Utility.EldaRexLog("d", "PlayerService", "Start for Manager");
			}
			// The target position is sent to the session right away instead of waiting for
			// onSeekComplete; the bundle is not null here because both callers pass a non-null
			// one.
			if (action.equals(ACTION_POSITION_CHANGED)) {
				if (bundle.containsKey("position")) {
					int position = bundle.getInt("position");
					if (mp != null) {
						mp.seekTo(position);
						setMediaSessionState(getCurrentPlayerState(), position);
					}
				}
			}
			if (action.equals(ACTION_SHOW_LIST)) {
				if (playerManager != null) {
					playerManager.showCurrentPlayList(currentSongObject, previousPlaylist, nextPlaylist, followPlaylist, title);
				}
			}
			// Replaces each named list object with the one the UI stored in the application data
			// store, then saves the queues.
			if (action.equals(ACTION_UPDATE_PLAYLIST)) {
				if (bundle != null) {
					if (bundle.containsKey("previousPlaylist")) {
						String playName = bundle.getString("previousPlaylist");
						previousPlaylist = AlofokePlayApplication.getInstance().getData(playName);
					}
					if (bundle.containsKey("nextPlaylist")) {
						String playName = bundle.getString("nextPlaylist");
						nextPlaylist = AlofokePlayApplication.getInstance().getData(playName);
					}
					if (bundle.containsKey("followPlaylist")) {
						String playName = bundle.getString("followPlaylist");
						followPlaylist = AlofokePlayApplication.getInstance().getData(playName);
					}
				}
				executaSaveCurrentPlaylistAsync();
			}
			// Inserted at the front of follow, so the newest inserted song plays right after the
			// current one, while ACTION_INSERT_LIST appends its songs to the end of follow.
			if (action.equals(ACTION_INSERT_SONG)) {
				followPlaylist.add(0, songObject);
				executaSaveCurrentPlaylistAsync();
			}
			if (action.equals(ACTION_INSERT_LIST)) {
				ArrayList<SongObject> songObjects = new ArrayList<SongObject>();
				if (bundle != null) {
					if (bundle.containsKey("playlist")) {
						String playName = bundle.getString("playlist");
						songObjects = AlofokePlayApplication.getInstance().getData(playName);
					}
				}
				if (songObjects.size() > 0) {
					followPlaylist.addAll(songObjects);
				}
				executaSaveCurrentPlaylistAsync();
			}
		}
		catch (Exception e)
		{
			Utility.LogException("MediaPlayer/onStartCommand", e);
		}
	}

	/**
	 * Only follow and next count; history does not, so repeat-all can wrap while history still has
	 * songs. A null list counts as empty.
	 */
	public boolean isPlaylistEmpty()
	{
		if(this.followPlaylist != null)
		{
			if(this.followPlaylist.size() > 0)
			{
				return false;
			}
		}
		if(this.nextPlaylist != null)
		{
			if(this.nextPlaylist.size() > 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Each row holds a song id and a list type; the third and fourth columns are read and
	 * discarded. Previous rows are put at the front, so the last previous row read ends up first,
	 * while next and follow keep row order. Rows of any other type are ignored.
	 */
	private void loadPlaylistFromDataBase()
	{
		Utility.EldaRexLog("d", "loadPlaylistFromDataBase", "CALLED");
		Cursor cursor = Utility.getDataBaseInstance(getApplicationContext()).currentPlaylist();
		int currentSongId = 0;
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				while (cursor.moveToNext()) {
					// read the record and get values

					int songId = cursor.getInt(0);
					String playlistType = cursor.getString(1);
					cursor.getInt(2);
					cursor.getInt(3);

					if(playlistType.equals("current"))
					{
						currentSongId = songId;
					}
					else if(playlistType.equals("previous"))
					{
						SongObject songObject = new SongObject();
						songObject.loadFromDataBase(getApplicationContext(), songId);
						previousPlaylist.add(0, songObject);
					}
					else if(playlistType.equals("next"))
					{
						SongObject songObject = new SongObject();
						songObject.loadFromDataBase(getApplicationContext(), songId);
						nextPlaylist.add(songObject);
					}
					else if(playlistType.equals("follow"))
					{
						SongObject songObject = new SongObject();
						songObject.loadFromDataBase(getApplicationContext(), songId);
						followPlaylist.add(songObject);
					}


				}
			}
			cursor.close();
		}
		// An id of 0 means no current row was found. The restored song is set up paused: storing
		// PAUSE before playSong keeps onPrepared from starting it.
		if(currentSongId != 0)
		{
			manualPlaybackMove = true;
			SongObject songObject = new SongObject();
			songObject.loadFromDataBase(getApplicationContext(), currentSongId);

			Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_SONGIDENTITY, String.valueOf(currentSongId));
			Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_STATE_CURRENT, Utility.PLAYER_STATE_PAUSE);

			playSong(songObject);
		}
	}

	/**
	 * Removing the app's task tears the whole service down, player included, instead of leaving
	 * playback running.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		stopAllServiceInteractions();
		Utility.EldaRexLog("w", "MediaPlayer/onTaskRemoved","Destroys service ok");
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    stopAllServiceInteractions();
	    Utility.EldaRexLog("w", "MediaPlayer/onDestroys","Destroys service ok");
	}
	
	/**
	 * Reached from both onTaskRemoved and onDestroy, so each step must tolerate running twice. The
	 * player is released and set to null first, so the player block in closeRemoteClient is
	 * skipped. Unregistering is wrapped because a second unregister of the same receiver throws.
	 * Autostart is cleared so focus regain does not resume.
	 */
	private void stopAllServiceInteractions()
	{
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}

		} catch (Exception e) {
		}

		closeRemoteClient();


		try {
			stopForeground(true);
		} 
		catch (Exception e) {
		}

		if (handler != null) {
			handler.removeCallbacks(timerTick);
		}

		stopForeground(true);
		notificationManager.cancel(Utility.NOTIFICATION_IDENTITY_PLAYER);

		Utility.getMusicDownloaderInstance(getApplicationContext()).clearNotifications();
		Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART, Utility.BOOLEAN_FALSE);
		try
		{
			unregisterReceiver(audioNoisyReceiver);
		}
		catch (Exception e)
		{
			Utility.LogException("stopAllServiceInteractions", e);
		}

		try {
			stopSelf();
		}
		catch (Exception e)
		{
		}
	}

	//Metodos del reproductor
	public void pauseMediaPlayer() {
		// State is stored before pausing so the notification and session redraw with the play
		// icon; a null player only changes the state.
		setPlayerState(Utility.PLAYER_STATE_PAUSE);
		if (mp != null)
			mp.pause();
	}

	/**
	 * A reload is needed when flagged or when a prepare never finished, seen as
	 * currentMediaPlayerState still BUFFERING. Then the current song is prepared again with
	 * BUFFERING so onPrepared starts it, and manualPlaybackMove keeps it out of history; otherwise
	 * the prepared player is simply started.
	 */
	public void continueMediaPlayer() {
		
		Utility.EldaRexLog("d", "continueMediaPlayer", currentMediaPlayerState);
		
		if(!needReloadPlayer)
		{
			needReloadPlayer = currentMediaPlayerState.equals(Utility.PLAYER_STATE_BUFFERING);
		}
		
		if (needReloadPlayer) {
			needReloadPlayer = false;
			manualPlaybackMove = true;
			setPlayerState(Utility.PLAYER_STATE_BUFFERING);
			playSong(currentSongObject);
		} else {
			setPlayerState(Utility.PLAYER_STATE_PLAYING);
			if (mp != null)
				mp.start();
		}
	}

	/**
	 * Returns the player to idle, so it needs a new data source and prepare before it can play
	 * again; mp must not be null here.
	 */
	public void StopMediaPlayer() {
		mp.stop();
		mp.reset();
		stopForeground(true);
		setPlayerState(Utility.PLAYER_STATE_PAUSE);
	}


	private void stopFromRemoteControl() {
		StopMediaPlayer();
		setPlayerState(Utility.PLAYER_STATE_PAUSE);
	}

	/**
	 * Resets the player to idle, releases the media session and removes the notification. The
	 * MediaPlayer object itself is kept; the next prepare creates a new session.
	 */
	public void closeRemoteClient() {
		if (mp != null) {
			try {
				mp.stop();
				mp.reset();
			} catch (Exception e) {
			}
		}

		if (mediaSessionCompat != null) {
			mediaSessionCompat.release();
			mediaSessionCompat = null;
		}

		stopForeground(true);

		notificationManager.cancel(Utility.NOTIFICATION_IDENTITY_PLAYER);
		Utility.getMusicDownloaderInstance(getApplicationContext()).clearNotifications();
	}
	
	/**
	 * Starts a background save of the current queues; the save reads the live lists from a pool
	 * thread, so it stores whatever they hold when it runs.
	 */
	private void executaSaveCurrentPlaylistAsync() {
		if (!savePlaylistBusy) {
			new SavePlaylistTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	private class SavePlaylistTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			savePlaylistBusy = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			saveCurrentPlaylist();
			return "success";
		}
		
		@Override
		protected void onPostExecute(String result) {
			savePlaylistBusy = false;

		}

	}

	private void saveCurrentPlaylist()
	{
		Utility.getDataBaseInstance(getApplicationContext()).saveCurrentPlaylist(getApplicationContext(), currentSongObject, previousPlaylist, nextPlaylist, followPlaylist);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Utility.EldaRexLog("d", "PlayerService", "onUnbind");
		return super.onUnbind(intent);
	}

	//Notification
	private NotificationManager notificationManager;

	/**
	 * Builds the collapsed and expanded custom views and posts the ongoing notification. Each
	 * button intent targets this service with its own request code, 1 to 7, because PendingIntents
	 * that differ only in extras would otherwise be merged into one.
	 */
	private void showNotification(Bitmap bitmap) {
		try {
			RemoteViews collapsedView = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.view_notification);
			collapsedView.setTextViewText(R.id.textViewTitle,
					currentSongObject.title);
			collapsedView.setTextViewText(R.id.textViewSubTitle,
					currentSongObject.artistsText);
			// Falls back to the placeholder art when no cover has been downloaded yet, so the
			// large icon branch below is taken from then on.
			if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.placeholder400);
			collapsedView.setImageViewBitmap(R.id.imageViewControl, bitmap);
			
			if(isPlayingState())
				collapsedView.setImageViewBitmap(R.id.imageButtonMediaActionMini, BitmapFactory.decodeResource(getResources(), R.drawable.pausamini));
			else
				collapsedView.setImageViewBitmap(R.id.imageButtonMediaActionMini, BitmapFactory.decodeResource(getResources(), R.drawable.playmini));

			// The next button is drawn disabled when follow and next are both empty, but its click
			// intent is still attached.
			if (followPlaylist != null && nextPlaylist != null) {
				if (followPlaylist.size() <= 0 && nextPlaylist.size() <= 0) {
					collapsedView.setImageViewBitmap(R.id.imageButtonNext,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.siguientedisabled));
				} else {
					collapsedView.setImageViewBitmap(R.id.imageButtonNext,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.siguiente));
				}
			}

			// Play
			Intent playBroadIntent = new Intent(getApplicationContext(),
					PlayerService.class);
			playBroadIntent.putExtra("action", ACTION_REMOTE_PLAY_SONG);

			PendingIntent playPendingIntent = PendingIntent.getService(
					getApplicationContext(), 1, playBroadIntent, 0);
			collapsedView
					.setOnClickPendingIntent(R.id.imageButtonMediaActionMini,
							playPendingIntent);

			// Next
			Intent nextBroadIntent = new Intent(getApplicationContext(),
					PlayerService.class);
			nextBroadIntent.putExtra("action", ACTION_REMOTE_NEXT);

			PendingIntent nextPendingIntent = PendingIntent.getService(
					getApplicationContext(), 2, nextBroadIntent, 0);
			collapsedView.setOnClickPendingIntent(R.id.imageButtonNext,
					nextPendingIntent);

			Intent deleteBroadIntent = new Intent(getApplicationContext(),
					PlayerService.class);
			deleteBroadIntent.putExtra("action", ACTION_CLOSE);
			PendingIntent deletePendingIntent = PendingIntent.getService(
					getApplicationContext(), 3, deleteBroadIntent, 0);
			collapsedView.setOnClickPendingIntent(
					R.id.imageButtonCloseNotification, deletePendingIntent);

			RemoteViews expandedView = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.view_notificationbig);

			expandedView.setTextViewText(R.id.textViewTitle,
					currentSongObject.title);
			expandedView.setTextViewText(R.id.textViewSubTitle,
					currentSongObject.artistsText);

			if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.placeholder400);

			expandedView.setImageViewBitmap(R.id.imageViewControl, bitmap);

			if(isPlayingState())
				expandedView.setImageViewBitmap(R.id.imageButtonMediaActionMini, BitmapFactory.decodeResource(getResources(), R.drawable.pausamini));
			else
				expandedView.setImageViewBitmap(R.id.imageButtonMediaActionMini, BitmapFactory.decodeResource(getResources(), R.drawable.playmini));

			if (followPlaylist != null && nextPlaylist != null) {
				if (followPlaylist.size() <= 0 && nextPlaylist.size() <= 0) {
					expandedView.setImageViewBitmap(R.id.imageButtonNext,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.siguientedisabled));
				} else {
					expandedView.setImageViewBitmap(R.id.imageButtonNext,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.siguiente));
				}
			}

			// Previous is only offered in the expanded view; its disabled look follows an empty
			// history.
			if (previousPlaylist != null) {
				if (previousPlaylist.size() <= 0) {
					expandedView.setImageViewBitmap(R.id.imageButtonPrevious,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.anteriordisabled));
				} else {
					expandedView.setImageViewBitmap(R.id.imageButtonPrevious,
							BitmapFactory.decodeResource(getResources(),
									R.drawable.anterior));
				}
			}

			// Play
			Intent playBroadIntent2 = new Intent(getApplicationContext(),
					PlayerService.class);
			playBroadIntent2.putExtra("action", ACTION_REMOTE_PLAY_SONG);

			PendingIntent playPendingIntent2 = PendingIntent.getService(
					getApplicationContext(), 4, playBroadIntent2, 0);
			expandedView.setOnClickPendingIntent(
					R.id.imageButtonMediaActionMini, playPendingIntent2);

			// Next
			Intent nextBroadIntent2 = new Intent(getApplicationContext(),
					PlayerService.class);
			nextBroadIntent2.putExtra("action", ACTION_REMOTE_NEXT);

			PendingIntent nextPendingIntent2 = PendingIntent.getService(
					getApplicationContext(), 5, nextBroadIntent2, 0);
			expandedView.setOnClickPendingIntent(R.id.imageButtonNext,
					nextPendingIntent2);

			// Previous
			Intent previousBroadIntent2 = new Intent(getApplicationContext(),
					PlayerService.class);
			previousBroadIntent2.putExtra("action", ACTION_REMOTE_PREVIOUS);

			PendingIntent previousPendingIntent2 = PendingIntent.getService(
					getApplicationContext(), 6, previousBroadIntent2, 0);
			expandedView.setOnClickPendingIntent(R.id.imageButtonPrevious,
					previousPendingIntent2);

			Intent deleteBroadIntent2 = new Intent(getApplicationContext(),
					PlayerService.class);
			deleteBroadIntent2.putExtra("action", ACTION_CLOSE);
			PendingIntent deletePendingIntent2 = PendingIntent.getService(
					getApplicationContext(), 7, deleteBroadIntent2, 0);
			expandedView.setOnClickPendingIntent(
					R.id.imageButtonCloseNotification, deletePendingIntent2);

			String tickerText = "";
			if (currentSongObject == null) {
				return;
			}


			Utility.EldaRexLog("d", "showNotification", bitmap == null ? "Bitmap: NULL" : "Bitmap: have value");
			// Posting happens only when autostart is on or the command came from a notification
			// button, so a paused or closed player is not brought back into the shade by a later
			// state change.
			if (Utility.getSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART).equals(Utility.BOOLEAN_TRUE)) {
				//Si se reproduce
			} else {
				if (!userActionFromNotification) {
					Utility.EldaRexLog("d", "showNotification", "Cancel interaction");
					return;
				}
			}
			userActionFromNotification = false;
			Notification notification = null;
			String title = currentSongObject.title;
			String subTitle = currentSongObject.artistsText;
			tickerText = getApplicationContext().getResources().getString(R.string.ticker_playing);


			Intent notificationIntent = new Intent(this, ActivityMain.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Tapping the notification body brings the main activity to the front as a launcher
			// entry.
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					Utility.NOTIFICATION_IDENTITY_PLAYER, notificationIntent, 0);
			
			// On Android O and later the channel is created before each post, which is allowed for
			// an existing channel, and the custom views go through the builder; older versions set
			// the view fields and priority on the built notification directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//Video, Music, Recorder, Radio
				NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
				notificationManager.createNotificationChannel(notificationChannel);
				Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setVisibility(Notification.VISIBILITY_PUBLIC);
				}

				if (bitmap == null) {

					notification = builder
							.setContentTitle(title)
							.setContentText(subTitle)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setTicker(tickerText)
							.setContentIntent(contentIntent)
							.setCustomContentView(collapsedView)
							.setCustomBigContentView(expandedView)
							.setOngoing(true).build();
				}
				else
				{

					notification = builder
							.setContentTitle(title)
							.setContentText(subTitle)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setLargeIcon(bitmap)
							.setTicker(tickerText)
							.setContentIntent(contentIntent)
							.setCustomContentView(collapsedView)
							.setCustomBigContentView(expandedView)
							.setOngoing(true).build();
				}


				// startForeground is used once; later posts update the same id in place.
				if (!isForeground) {
					startForeground(Utility.NOTIFICATION_IDENTITY_PLAYER, notification);
					isForeground = true;
				}
				else
				{
					notificationManager.notify(Utility.NOTIFICATION_IDENTITY_PLAYER, notification);
				}
			}
			else
			{
				Notification.Builder builder = new Notification.Builder(getApplicationContext());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setVisibility(Notification.VISIBILITY_PUBLIC);
				}


				if (bitmap == null) {

					notification = builder
							.setContentTitle(title)
							.setContentText(subTitle)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setTicker(tickerText)
							.setContentIntent(contentIntent)

							.setOngoing(true).build();
				}
				else
				{

					notification = builder
							.setContentTitle(title)
							.setContentText(subTitle)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setLargeIcon(bitmap)
							.setTicker(tickerText)
							.setContentIntent(contentIntent)
							.setOngoing(true).build();
				}

				notification.bigContentView = expandedView;
				notification.contentView = collapsedView;
				notification.priority = Notification.PRIORITY_MAX;
				if (!isForeground) {
					startForeground(Utility.NOTIFICATION_IDENTITY_PLAYER, notification);
					isForeground = true;
				} else {
					notificationManager.notify(Utility.NOTIFICATION_IDENTITY_PLAYER, notification);
				}
			}
		} catch (Exception e) {
			Utility.LogException("shownotification", e);
		}
	}

	/**
	 * Creates the media session when there is none, with media buttons routed through
	 * PlayerServiceReceiver and callbacks sent into handleStartCommand. Each call then pushes the
	 * stored state and current metadata and activates the session.
	 */
	public void remoteConfiguration()
	{
		if(playerServiceReceiver == null)
		{
			playerServiceReceiver = new ComponentName(getApplicationContext(), PlayerServiceReceiver.class);
		}

		if(mediaSessionCompat == null) {
			mediaSessionCompat = new MediaSessionCompat(getApplication(), "mediaSessionCompat", playerServiceReceiver, null);
			mediaSessionCompat.setFlags(
					MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
							MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
				// Play and pause go through handleLastEvent first, so a second press within a
				// second becomes next plus continue instead of its own action; a play without a
				// song toggles the current one.
				@Override
				public void onPlay() {
					super.onPlay();
					if (!handleLastEvent()) {
						Utility.EldaRexLog("d", "mediaSessionCompat", "Play");
						Bundle bundle = new Bundle();
						bundle.putString("action", ACTION_PLAY_SONG);

						handleStartCommand(bundle);
					}
				}

				@Override
				public void onPause() {
					super.onPause();

					if (!handleLastEvent()) {
						Utility.EldaRexLog("d", "mediaSessionCompat", "Pause");
						Bundle bundle = new Bundle();
						bundle.putString("action", ACTION_PAUSE);

						handleStartCommand(bundle);
					}
				}

				@Override
				public void onSkipToNext() {
					super.onSkipToNext();


					Utility.EldaRexLog("d", "mediaSessionCompat", "SkipToNext");

					Bundle bundle = new Bundle();
					bundle.putString("action", ACTION_NEXT);

					handleStartCommand(bundle);
				}

				@Override
				public void onSkipToPrevious() {
					super.onSkipToPrevious();

					Utility.EldaRexLog("d", "mediaSessionCompat", "SkipToPrevious");
					Bundle bundle = new Bundle();
					bundle.putString("action", ACTION_PREVIOUS);

					handleStartCommand(bundle);

				}

				// A session stop is handled as a pause, keeping the player and queues.
				@Override
				public void onStop() {
					super.onStop();

					Utility.EldaRexLog("d", "mediaSessionCompat", "Stop");

					Bundle bundle = new Bundle();
					bundle.putString("action", ACTION_PAUSE);

					handleStartCommand(bundle);
				}

				@Override
				public void onCommand(String command, Bundle extras, ResultReceiver cb) {
					super.onCommand(command, extras, cb);

					Utility.EldaRexLog("d", "mediaSessionCompat", "Command: " + command);
				}

				@Override
				public void onCustomAction(String action, Bundle extras) {
					super.onCustomAction(action, extras);

					Utility.EldaRexLog("d", "mediaSessionCompat", "action: " + action);

				}
			});
		}

		// The session state is read back from preferences so it matches what setPlayerState last
		// stored.
		setMediaSessionState(Utility.getSharedPreference(getApplicationContext(), Utility.PLAYER_STATE_CURRENT));
		updateMetadata(currentBitmap);
		mediaSessionCompat.setActive(true);
		Utility.EldaRexLog("w", "mediaSessionCompat.isActive()", mediaSessionCompat.isActive() ? "TRUE":"FALSE");
	}

	private void setMediaSessionState(String state)
	{
		// The position is -1 whenever the player is missing or not prepared yet.
		setMediaSessionState(state, getCurrentPosition());
	}

	private void setMediaSessionState(String state, long position)
	{
		if(mediaSessionCompat == null)return;
		// Any state other than the three known ones, including the empty string, is reported as
		// playing.
		int actualState = PlaybackStateCompat.STATE_PLAYING;

		if(state.equals(Utility.PLAYER_STATE_PLAYING))
		{
			actualState = PlaybackStateCompat.STATE_PLAYING;
		}
		else if(state.equals(Utility.PLAYER_STATE_BUFFERING))
		{
			actualState = PlaybackStateCompat.STATE_BUFFERING;
		}
		else if(state.equals(Utility.PLAYER_STATE_PAUSE))
		{
			actualState = PlaybackStateCompat.STATE_PAUSED;
		}
		PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
				.setActions(
						PlaybackStateCompat.ACTION_SEEK_TO |
						PlaybackStateCompat.ACTION_PLAY |
								PlaybackStateCompat.ACTION_PAUSE |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_STOP)
				.setState(actualState, position, 1).build();
		mediaSessionCompat.setPlaybackState(playbackStateCompat);
	}

	/**
	 * currentSongObject must be set before this is called. The launcher icon is the default
	 * artwork and is replaced by the cover when one is given; duration is added only after
	 * prepare, since the player has none before. OutOfMemoryError is caught separately because it
	 * is an Error, which catch Exception would miss.
	 */
	private void updateMetadata(Bitmap bitmap)
	{
		if(mediaSessionCompat == null)return;
		//Lock Screen things
		MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
		metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentSongObject.title);
		metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSongObject.title);
		metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentSongObject.artistsText);
		metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentSongObject.artistsText);
		metadata.putString(MediaMetadataCompat.METADATA_KEY_GENRE, currentSongObject.categoriesText);
		metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "AlofokePlay");
		metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "AlofokePlay");
		metadata.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, "AlofokePlay");
		metadata.putString(MediaMetadataCompat.METADATA_KEY_WRITER, "AlofokePlay");
		metadata.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, "AlofokePlay");
		try {
			metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
			metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
			metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

			if (bitmap != null) {
				metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
				metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
			}
			if(mp != null)
			{
				if(isPrepared) {
					metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mp.getDuration());
				}
			}

			Utility.EldaRexLog("d", "showNotification - Metadata", bitmap == null ? "Bitmap: NULL" : "Bitmap: have value");


			mediaSessionCompat.setMetadata(metadata.build());
		}
		catch (OutOfMemoryError e)
		{
			Utility.LogException("updateMetadata", e);
			return;
		}
		catch (Exception e)
		{
			Utility.LogException("updateMetadata", e);
			return;
		}
	}

	/**
	 * Returns true when this press came less than or equal to 1000 ms after the last recorded one,
	 * after running next and then continue. Example: play at 10000 and pause at 10600 differ by
	 * 600, so the song advances. The timestamp is not updated on a double press, so a third press
	 * at 11200 is measured from 10000 and handled normally.
	 */
	private boolean handleLastEvent()
	{
		long timeNowUtc = Calendar.getInstance().getTimeInMillis();
		//Double click millis.
		long timeDifference = (timeNowUtc-handsfreeLastEvent);
		if(handsfreeLastEvent > 0) {
			if (timeDifference > 0 && timeDifference <= 1000) {
				Utility.EldaRexLog("d", "mediaSessionCompat", "Fast Double click. Move Next");
				//Move next
				Bundle bundle = new Bundle();
				bundle.putString("action", PlayerService.ACTION_NEXT);
				handleStartCommand(bundle);
				//Play
				Bundle bundle2 = new Bundle();
				bundle2.putString("action", PlayerService.ACTION_CONTINUE);
				handleStartCommand(bundle2);
				return true;
			}
		}
		handsfreeLastEvent = timeNowUtc;
		return false;
	}

    private long getCurrentPosition()
    {
    	try
    	{
    		if(mp != null && isPrepared)
    		{
    			return mp.getCurrentPosition();
    		}
    	}
    	catch (Exception e)
    	{
    		
    	}
    	return -1;
    }

	//Executing Service to loop
	// Runs every 1 seconds
	private Runnable timerTick = new Runnable() {
		public void run() {
			if (playerManager != null) {
				if (mp != null) {
					if (isPlayingState()) {
						if (mp != null && mp.isPlaying())
							playerManager.updateDuration(mp.getCurrentPosition(), mp.getDuration());
					}
				}
			}
			if (playerManager != null) {
				playerManager.updateVolume();
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * The downloader's single listener field is replaced on every call and accepts a result only
	 * for the current song's thumbMedium, so a late download for an earlier song is dropped. After
	 * a new bitmap is applied the listener is detached.
	 */
	private void setCurrentBitmap() {
		Utility.EldaRexLog("d", "setCurrentBitmap", "CALLED");
		imageDownloader.eldaRexExecutionListener = new EldaRexExecutionListener() {

			@Override
			public void OnExecutionComplete(String where, String cache, Bitmap bitmap) {
				if (currentSongObject != null) {
					if (where != null) {
						if (where.equals(currentSongObject.thumbMedium)) {
							if (currentBitmap != bitmap) {
								if (bitmap != null) {
									currentBitmap = bitmap;
									//Update Notification With current Bitmap Only
									showNotification(currentBitmap);
									updateMetadata(currentBitmap);
									imageDownloader.eldaRexExecutionListener = null;
									Utility.EldaRexLog("d", "setCurrentBitmap", "OnExecutionComplete - CALLED");
								}
							}
						}
					}
				}
			}

			@Override
			public void OnExecutionComplete() {
				
			}
		};
		if (currentSongObject != null) {
			if (currentSongObject.hasThumbMedium()) {
				if (lastCurrentBitmapUrl != currentSongObject.thumbMedium) {
					lastCurrentBitmapUrl = currentSongObject.thumbMedium;
					imageDownloader.download(currentSongObject.thumbMedium, imageViewCurrent, Utility.CACHE_PERSIST_NORMAL);
				}
			}
		}
	}

	void retryPlayMedia() {
		StopMediaPlayer();
		playMedia();
	}

	/**
	 * Buffering counts as playing: it marks the intent to play, which onPrepared, completion and
	 * the notification icons rely on.
	 */
	boolean isPlayingState() {
		return getCurrentPlayerState().equals(Utility.PLAYER_STATE_PLAYING) || getCurrentPlayerState().equals(Utility.PLAYER_STATE_BUFFERING);
	}

	/**
	 * Kept in shared preferences, so the state outlives the service and other components reading
	 * the same key see it.
	 */
	public String getCurrentPlayerState() {
		return Utility.getSharedPreference(getApplicationContext(), Utility.PLAYER_STATE_CURRENT);
	}

	//Called in handleonstartcommand
	void setPlayerState(String stateToSet) {
		Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_STATE_CURRENT, stateToSet);
		loadPlayerState();

		//Help to PlayerService connect to the network and prevent CPU locking
		if (isPlayingState()) {

			if(wifiLock == null)
			{
				wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
						WifiManager.WIFI_MODE_FULL, "alofokeplaylock");

				wifiLock.setReferenceCounted(false);
			}
			if(!wifiLock.isHeld())
			{
				wifiLock.acquire();
				Utility.EldaRexLog("d", "WIFI", "acquire lock");
			}
			else
			{
				Utility.EldaRexLog("d", "WIFI", "already lock");
			}
		}
		else
		{
			if(wifiLock != null)
			{
				if(wifiLock.isHeld())
				{
					wifiLock.release();
					Utility.EldaRexLog("d", "WIFI", "released");
				}
				else
				{
					Utility.EldaRexLog("d", "WIFI", "already released");
				}
			}
			Utility.EldaRexLog("d", "WIFI", "release lock");
		}

	}

	//Called in setPlayerState
	private void loadPlayerState() {
		if(mediaSessionCompat != null)setMediaSessionState(getCurrentPlayerState());

			try {
				Integer.valueOf(Utility.getSharedPreference(getApplicationContext(), Utility.PLAYER_SONGIDENTITY));
			} catch (Exception e) {
			}
			if (currentSongObject != null) {
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_SONGIDENTITY, String.valueOf(currentSongObject.identity));
				if (playerManager != null)
					playerManager.playerStateChanged(getCurrentPlayerState());
				Intent intent = new Intent("playerStateChangeReceiver");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			}
		showNotification(currentBitmap);
		setCurrentBitmap();

	}

	/**
	 * Regaining focus resumes only when autostart is on. A permanent loss pauses, resets the player
	 * and releases the media session, and a transient loss pauses. Ducking is ignored.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				if (Utility.getSharedPreference(getApplicationContext(), Utility.PLAYER_AUTOSTART).equals(Utility.BOOLEAN_TRUE)) {
					if (!isPlayingState())
						continueMediaPlayer();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: stop playback and
				// release media player. The state becomes PAUSE, and the next continue prepares
				// the song again, since the player is left without a source.
				if (isPlayingState()) {
					setPlayerState(Utility.PLAYER_STATE_PAUSE);
					closeRemoteClient();
					needReloadPlayer = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time, but we have to stop
				// playback. We don't release the media player because playback
				// is likely to resume
				if (isPlayingState()) {
					pauseMediaPlayer();
				}

				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				break;
		}
	}

	/**
	 * Called when a client attaches its manager; with no current song the manager is only stored.
	 * An empty or "-" state is normalized to PAUSE so the UI shows a play button, then the mini
	 * player, list rows and button states are synced.
	 */
	public void setPlayerManager(PlayerManager manager) {
		playerManager = manager;
		if(currentSongObject == null)
		{
			return;
		}
			Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_SONGIDENTITY, String.valueOf(currentSongObject.identity));

			if (getCurrentPlayerState().equals("") || getCurrentPlayerState().equals("-")) {
				Utility.setSharedPreference(getApplicationContext(), Utility.PLAYER_STATE_CURRENT, Utility.PLAYER_STATE_PAUSE);
			}
			if (manager != null && currentSongObject != null)
				manager.updateMiniPlayer(currentSongObject);
			if (manager != null && customFields != null) {
				manager.loadListView(customFields);
				manager.resetViews();
			}
			if (manager != null) {
				manager.setButtonNextStatus(nextPlaylist.size() > 0 || followPlaylist.size() > 0);
				manager.setButtonPreviousStatus(previousPlaylist.size() > 0);
			}

	}

	public SongObject getCurrentSongObject() {
		return currentSongObject;
	}

	//Call this method
	public void playSong(SongObject playSong) {

		if (currentSongObject != null) {
			if (!manualPlaybackMove) {
				previousPlaylist.add(currentSongObject);
			}
		}
		sourceSongId = playSong.identity;
		currentSongObject = playSong;
		currentSongObject.loadFromDataBase(getApplicationContext(), playSong.identity);
		executaSaveCurrentPlaylistAsync();
		if (playerManager != null) {
			playerManager.updateMiniPlayer(currentSongObject);
			playerManager.setButtonNextStatus(nextPlaylist.size() > 0 || followPlaylist.size() > 0);
			playerManager.setButtonPreviousStatus(previousPlaylist.size() > 0);
		}


		loadCoverSongWithArtist(currentSongObject);


		// get data from server by requesting data
		if (Utility.isNetworkAvailable(getApplicationContext())) {
			//Loading song object
			RootObject rootObjectFooter = new RootObject();
			rootObjectFooter.celltype = Utility.CELLTYPE_LOADING;
			rootObjectFooter.identity = 1;
			// Loading row appended after the cover rows; GetDataTask's rebuild later replaces it.
			customFields.add(rootObjectFooter);
			requestData();
		}

		if (playerManager != null) {
			playerManager.loadListView(customFields);
			playerManager.resetViews();
		}

		// Update Song Information Control in Database
		currentSongObject.saveSongToDataBase(getApplicationContext());

		needReloadPlayer = false;
		// updating player panal for current selected song
		if (isPlayingState()) {
			setPlayerState(Utility.PLAYER_STATE_BUFFERING);
		} else {
			setPlayerState(Utility.PLAYER_STATE_PAUSE);
		}
		playMedia();
		//Send Broadcast
		sendCurrentPlaylistBroadcast();
		manualPlaybackMove = false;
	}

	/**
	 * The lists travel through the application data store via setData, and the value it returns is
	 * sent as the extra, alongside title and current song.
	 */
	private void sendCurrentPlaylistBroadcast() {


		try
		{
			Intent intent = new Intent("playerPlaylistChangeReceiver");
			//Send Broadcast
			intent.putExtra("previousPlaylist", AlofokePlayApplication.getInstance().setData("previousPlaylist", previousPlaylist));
			intent.putExtra("nextPlaylist", AlofokePlayApplication.getInstance().setData("nextPlaylist", nextPlaylist));
			intent.putExtra("followPlaylist", AlofokePlayApplication.getInstance().setData("followPlaylist", followPlaylist));
			intent.putExtra("title", title);
			intent.putExtra("songObject", currentSongObject);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

		}
		catch (Exception e)
		{
			Utility.LogException("PlaySong - PlaylistChanged", e);
		}
	}


	private void playMedia() {
		playMedia(false);
	}
	/**
	 * Audio focus is requested on every call. Sources, in order: stored bytes for offline songs, a
	 * file path in mediaUrl for MEDIA_SOURCE_ANDROID, else a stream. A failure while reading a
	 * local source is reported with a toast and still falls through to streaming.
	 */
	private void playMedia(boolean forcePlayCompatibility) {
		// request AUDIOFOCUS_GAIN
		audioManager.requestAudioFocus(PlayerService.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		boolean isSourceSet = false;
		
		// setDataSource is only allowed in the idle state, so the player is stopped and reset
		// first; either call may throw on a fresh or idle player, which is ignored.
		try {
			mp.stop();
			mp.reset();
		} catch (Exception e) {
		}

	try
	{
	// Offline songs are stored as bytes. They are written to a temp file in the external cache and
	// handed over as a file descriptor; the file is deleted once the player holds it. When no
	// bytes come back, the song is marked online and falls through to streaming below.
	if (currentSongObject.status.equals(Utility.SONG_STATUS_OFFLINE)) {
		// load data from internal storage
		byte[] mediaBytes = currentSongObject.getMedia(getApplicationContext());
		if (mediaBytes != null) {
			File tempMp3 = File.createTempFile("alofokeplaysongtemp", "mp3", getExternalCacheDir());
			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(mediaBytes);
			fos.close();

			if (tempMp3 != null) {

				FileInputStream fis = new FileInputStream(tempMp3);
				mp.setDataSource(fis.getFD());
				fis.close();
				tempMp3.delete();
				isSourceSet = true;
				Utility.EldaRexLog("w", "PlayMedia", "OFFLINE");

				if (playerManager != null) {
					playerManager.setOfflineSongStatus(currentSongObject);
				}
			}
		}
		if (!isSourceSet) {
			//Force remote
			currentSongObject.status = Utility.SONG_STATUS_ONLINE;
			Toast.makeText(getApplicationContext(), R.string.alert_errorplayingdownload, Toast.LENGTH_LONG).show();
		}
	}
	else if (currentSongObject.status.equals(Utility.MEDIA_SOURCE_ANDROID))
	{
		File tempMp3 = new File(currentSongObject.mediaUrl);
		FileInputStream fis = new FileInputStream(tempMp3);
		mp.setDataSource(fis.getFD());
		isSourceSet = true;
		Utility.EldaRexLog("w", "PlayMedia", "LOCAL");
		if (playerManager != null)
			playerManager.setOfflineSongStatus(currentSongObject);
	}
	}
	catch (OutOfMemoryError e)
	{
		Utility.LogException("PlayMedia", e);
		Toast.makeText(getApplicationContext(), R.string.alert_errorplayingdownload, Toast.LENGTH_LONG).show();
	}
	catch (Exception e)
	{
		Utility.LogException("PlayMedia", e);
		Toast.makeText(getApplicationContext(), R.string.alert_errorplayingdownload, Toast.LENGTH_LONG).show();
	}
	try 
	{

		// When HLS is supported and the preferred quality is not compatibility, the matching HLS
		// address replaces mediaUrl if that field is non-empty. Example: preference LOW with
		// hlslow set streams hlslow; with hlslow empty, mediaUrl is used.
		if(!isSourceSet)//Permitir reproducir en streaming
		{
			String mediaUrl = currentSongObject.mediaUrl;
			String quality = Utility.getSharedPreference(getApplicationContext(), Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY);
			if(forcePlayCompatibility)quality = Utility.QUALITY_COMPATIBILITY;
			if(Utility.supportHLS())
			{
				if (!quality.equals(Utility.QUALITY_COMPATIBILITY)) {//forma clasica
					if (quality.equals(Utility.QUALITY_AUTO) && currentSongObject.hlsauto != null) {
						if (currentSongObject.hlsauto.length() > 0) {
							Utility.EldaRexLog("w", "QUALITY", "AUTO");
							mediaUrl = currentSongObject.hlsauto;
						}
					} else if (quality.equals(Utility.QUALITY_LOW) && currentSongObject.hlslow != null) {
						if (currentSongObject.hlslow.length() > 0) {
							Utility.EldaRexLog("w", "QUALITY", "LOW");
							mediaUrl = currentSongObject.hlslow;
						}
					} else if (quality.equals(Utility.QUALITY_MEDIUM) && currentSongObject.hlsmedium != null) {
						if (currentSongObject.hlsmedium.length() > 0) {
							Utility.EldaRexLog("w", "QUALITY", "MEDIUM");
							mediaUrl = currentSongObject.hlsmedium;
						}
					} else if (quality.equals(Utility.QUALITY_HIGH) && currentSongObject.hlshigh != null) {
						if (currentSongObject.hlshigh.length() > 0) {
							Utility.EldaRexLog("w", "QUALITY", "HIGH");
							mediaUrl = currentSongObject.hlshigh;
						}
					}
				}
			}

				Utility.EldaRexLog("w", "QUALITY", mediaUrl);
				mp.setDataSource(mediaUrl);
			}

			// Flags are set before prepareAsync so onPrepared and onError, which may follow soon
			// after, see this prepare as in progress.
			currentMediaPlayerState = Utility.PLAYER_STATE_BUFFERING;
			//asyncronus for select content
			isPreparing = true;
			isPrepared = false;
			mp.prepareAsync();
	        
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Utility.LogException("playMedia", e);
		} catch (SecurityException e) {
			e.printStackTrace();
			Utility.LogException("playMedia", e);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Utility.LogException("playMedia", e);
		} catch (IOException e) {
			e.printStackTrace();
			Utility.LogException("playMedia", e);
		}catch (Exception e) {
			e.printStackTrace();
			Utility.LogException("playMedia", e);
		}
	}

	/**
	 * Prepared songs start only when the stored state is playing or buffering, so restored or
	 * presented songs stay paused but ready. The session is set up before that check, so lock
	 * screen controls appear even for a paused song.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		isPreparing = false;
		isPrepared = true;
		currentMediaPlayerState = "";

		if (playerManager != null && mediaPlayer != null) {
			playerManager.updateDuration(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
		}

		// Creates the media session when there is none and refreshes its state and metadata
		// otherwise.
		remoteConfiguration();
		
		if(!isPlayingState())
			return;
	
		Utility.EldaRexLog("d", "MediaPlayer / onPrepared", "CALL");
		setPlayerState(Utility.PLAYER_STATE_PLAYING);
		mediaPlayer.start();
	
		Utility.getAdsManagerInstance(getApplicationContext()).requestShowStaticAd(playerManager);
	}


	//Action Providers
	private void requestData() {
		//Counting download or play, not needed for local media
		// Listen statistics are sent for every song except those played from the device.
		if(!currentSongObject.status.equals(Utility.MEDIA_SOURCE_ANDROID))
		{
			Utility.sendStats(getApplicationContext(), Utility.STATS_LISTEN, String.valueOf(currentSongObject.identity), null);
		}

		// Older versions use plain execute; newer ones run on the thread pool so this task does
		// not queue behind other tasks.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			new GetDataTask(currentSongObject).execute();
		} else {
			new GetDataTask(currentSongObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * The cover row is a copy of the song with its cell type changed; the artists header is added
	 * only for a non-null, non-empty artist list.
	 */
	private void loadCoverSongWithArtist(SongObject songObject)
	{
		customFields.clear();
		
		//Adding song object

		SongObject songObjectCover = new SongObject(songObject);
		songObjectCover.celltype = Utility.CELLTYPE_COVERSONG;
		customFields.add(songObjectCover);


		if (songObject.artists != null) {//artists can be null is unexisting
			if (songObject.artists.size() > 0) {

				//Adding artist header
				RootObject rootObject = new RootObject();
				rootObject.identity = 1;
				rootObject.celltype = Utility.CELLTYPE_HEADERSIMPLE;
				rootObject.title = getApplicationContext().getResources().getString(R.string.header_artists);
				customFields.add(rootObject);
				//Adding artists
				customFields.addAll(songObject.artists);
			}
		}
	}
	
	public boolean getHaveChange() {
		if (haveChange) {
			haveChange = false;
			return true;
		} else {
			return false;
		}
	}

	public void setHaveChanged() {
		haveChange = true;
	}
	
	/**
	 * Loads related content for a copy of the song. Only if the loaded song is still current, on
	 * the UI thread: the first returned element is read as the interactions row, and when marked
	 * so its counts are copied onto the current song; customFields is rebuilt as the cover, the
	 * artists, then the remaining rows; and the list view refreshes.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		/**
		 * A copy of the song is loaded, so the background thread does not read the current song
		 * while playSong changes it.
		 */
		SongObject loadingSongObject;
		ArrayList<Object> customFieldsObjects;

		public GetDataTask(SongObject songObject) {
			loadingSongObject = new SongObject(songObject);
		}

		@Override
		protected String doInBackground(Void... params) {
			// With several artists or categories one is picked at random; with none, 0 is passed.
			int artistId = 0;
			if (loadingSongObject.artists.size() == 1)
				artistId = loadingSongObject.artists.get(0).identity;
			else if (loadingSongObject.artists.size() > 1) {
				Random rand = new Random();
				int artistIndex = rand.nextInt(loadingSongObject.artists
						.size());
				if (artistIndex < 0
						|| artistIndex >= loadingSongObject.artists.size())
					artistIndex = 0;
				artistId = loadingSongObject.artists.get(artistIndex).identity;
			}
			int categoryId = 0;
			if (loadingSongObject.categories.size() == 1)
				categoryId = loadingSongObject.categories.get(0).identity;
			else if (loadingSongObject.categories.size() > 1) {
				Random rand = new Random();
				int categoryIndex = rand
						.nextInt(loadingSongObject.categories.size());
				if (categoryIndex < 0
						|| categoryIndex >= loadingSongObject.categories.size())
					categoryIndex = 0;
				categoryId = loadingSongObject.categories.get(categoryIndex).identity;
			}
			customFieldsObjects = Utility
					.DataFromSongInteractions(getApplicationContext(),
							loadingSongObject.identity, artistId, categoryId);
			if (customFieldsObjects != null) {
				return "success";
			}
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			// Results for a song that is no longer current are dropped, so a quick skip does not
			// show the old song's rows.
			if (result.equals("success")) {
				if (loadingSongObject.identity == currentSongObject.identity) {
					customFields.clear();
					// Actualizar numero de floweds interactions
					SongObject songObjectInt = (SongObject) customFieldsObjects
							.get(0);
					if (songObjectInt.celltype
							.equals(Utility.CELLTYPE_INTERACTIONS)) {
						currentSongObject.listened = songObjectInt.listened;
						currentSongObject.downloaded = songObjectInt.downloaded;
						currentSongObject.likes = songObjectInt.likes;
						currentSongObject.addlists = songObjectInt.addlists;
						currentSongObject.shares = songObjectInt.shares;
					}
					customFieldsObjects.remove(songObjectInt);
					loadCoverSongWithArtist(currentSongObject);
					 customFields.addAll(customFieldsObjects);
					// All data was loaded - Updating ui
					if(playerManager != null)
						playerManager.loadListView(customFields);
				}

			}
		}
	}
	
	/**
	 * Bound clients call getService and then use the service's public methods directly in the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		public PlayerService getService() {
			// Return this instance so clients can call public methods
			return PlayerService.this;
		}
	}

	/**
	 * Pausing goes through handleStartCommand, so autostart is cleared too and regaining audio
	 * focus does not resume playback.
	 */
	private BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			Utility.EldaRexLog("d", "onReceive", "audioNoisyReceiver");
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Pause the playback
                if (isPlayingState()) {
                	Bundle bundle = new Bundle();
        			bundle.putString("action", ACTION_PAUSE);
        			handleStartCommand(bundle);
                }
            }
        }
    };

}
