/*
 * Drives the music player through the paths a user takes: list taps, menus, the player's buttons,
 * the notification, the media session callback and headset broadcasts. The tests then check the
 * outcome in PlayerService's private fields, the shared preferences, view icons, and the queue the
 * list button hands to the queue screen. Each test starts from the main screen that openMain
 * builds. Every command or click is followed by runServiceCommands, so the service has acted
 * before anything is asserted. Private state, such as the MediaPlayer in "mp", the media session
 * and the panel rows, is read by reflection through serviceField. Time moves only when the main
 * looper is idled, so song ends, volume updates and panel movement happen only inside pass,
 * endSong and frames.
 */
package com.eldarex.alofokeplay.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.HostedAppTest;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityAddToPlaylist;
import com.eldarex.alofokeplay.activities.ActivityCurrentPlaylist;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.fragments.FragmentArtist;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.MusicDownloader;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The player as the app drives it: the commands the lists, menus, notification and headset send to
 * the PlayerService that ActivityMain binds, and PlayerManager's controls in ActivityMain. Robolectric's MediaPlayer
 * prepares every song in 100 ms and ends it after its 180 s as the clock runs.
 */
public class PlayerTest extends HostedAppTest {

    /**
     * The main screen that holds the player controls. The restart test assigns a newly built one
     * here, so every helper after that reads the new screen's views.
     */
    private ActivityMain main;

    @Before
    public void openMain() {
        // setup takes the activity through create, start and resume, which is when it binds the
        // service.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Commands queued while the screen started are handled here, so each test begins with the
        // service ready.
        runServiceCommands();
    }

    // COMMANDS AND CONTROLS

    private Intent command(String action) {
        // Every command is an intent to PlayerService with its verb in the "action" extra. Callers
        // add the remaining extras and hand the intent to run.
        return new Intent(app, PlayerService.class).putExtra("action", action);
    }

    private void run(Intent command) {
        // Starting the service only sends the command. The next line has it handled, so that the
        // assertions that follow see its effect.
        app.startService(command);
        runServiceCommands();
    }

    /** A list screen's song tap: the list goes through the application's handoff, the intent carries its key. */
    private void playQueue(ArrayList<SongObject> songs, int index) {
        // The list itself does not travel in the intent. setData keeps it in the application and
        // returns the key that goes under "playlist". The start index and the title "Mix" go along
        // with it; that title later heads the queue screen's next section.
        run(command(PlayerService.ACTION_PLAY_QUEUE).putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", songs))
                .putExtra("index", index).putExtra("title", "Mix"));
    }

    private static ArrayList<SongObject> songs(String identities) {
        // Songs are named by identity in a comma-framed string such as ",5001,5002,", which
        // Utility turns into song objects in that order.
        return Utility.DataFromSongsList(identities);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // A click may send a command to the service, so it is handled before the caller asserts
        // anything.
        runServiceCommands();
    }

    private static void pass(Duration time) {
        // Idling the main looper for a duration moves Robolectric's clock as well. Playback
        // progress, song ends and delayed posts therefore happen only through this call.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Plays on to the end of the song and one second past it. */
    private void endSong() throws Exception {
        // The wait is duration minus position plus one second. For a song 10 s into its 180 s that
        // is 180000 - 10000 + 1000 = 171000 ms, which is enough for the completion to fire and the
        // following song to be prepared.
        pass(Duration.ofMillis(player().getDuration() - player().getCurrentPosition() + 1000));
    }

    // WHAT THE PLAYER SHOWS

    private Object serviceField(PlayerService playerService, String name) throws Exception {
        // getDeclaredField sees only fields declared in PlayerService itself. A renamed field
        // makes this throw NoSuchFieldException instead of returning null.
        Field field = PlayerService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(playerService);
    }

    private MediaPlayer player() throws Exception {
        // The MediaPlayer is read again on every call, so assertions always see the player the
        // service holds at that moment.
        return (MediaPlayer) serviceField(service, "mp");
    }

    private MediaSessionCompat session() throws Exception {
        // The session is read again on every call. The focus-loss test compares two reads to show
        // that the session object was replaced.
        return (MediaSessionCompat) serviceField(service, "mediaSessionCompat");
    }

    /** The media session's callback: what the lock screen, a watch or a car calls. */
    private MediaSessionCompat.Callback lockScreen() throws Exception {
        // The callback is reached through the session's private mImpl and that object's
        // getCallback, which is looked up on its runtime class. Calling onPlay or onPause on the
        // result acts as an outside controller's button would.
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        Object sessionImpl = impl.get(session());
        Method getCallback = sessionImpl.getClass().getMethod("getCallback");
        getCallback.setAccessible(true);
        return (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
    }

    private int current() {
        // Throws a NullPointerException if the service reports no current song.
        return service.getCurrentSongObject().identity;
    }

    private void assertPlaying(int identity) throws Exception {
        // Playing is confirmed three ways that must agree: the current song, the
        // PLAYER_STATE_CURRENT preference the app reads, and the MediaPlayer itself.
        assertEquals(identity, current());
        assertEquals(Utility.PLAYER_STATE_PLAYING, Utility.getSharedPreference(app, Utility.PLAYER_STATE_CURRENT));
        assertTrue(player().isPlaying());
    }

    private void assertPaused() throws Exception {
        // Paused is checked only through the preference and the MediaPlayer, not through a
        // particular song.
        assertEquals(Utility.PLAYER_STATE_PAUSE, Utility.getSharedPreference(app, Utility.PLAYER_STATE_CURRENT));
        assertFalse(player().isPlaying());
    }

    private int icon(int id) {
        // Icons are compared by the resource id their drawable was created from, as the shadow
        // records it, rather than by their pixels.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String miniTitle() {
        // The lookup is scoped to the mini player's layout so that another textViewTitle elsewhere
        // on the screen is not found first.
        return ((TextView) main.findViewById(R.id.linearLayoutPlayerMini).findViewById(R.id.textViewTitle)).getText().toString();
    }

    private SlidingUpPanelLayout panel() {
        return main.findViewById(R.id.slidingLayout);
    }

    /** Draws frames as the screen would, so that the sliding panel settles where it was sent. */
    private void frames() {
        // The panel settles through its own drawing. Forty frames of 17 ms each, about 680 ms in
        // all, each followed by a draw of the whole window into a bitmap of the window's size, let
        // it reach the state it was sent to.
        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            pass(Duration.ofMillis(17));
            decor.draw(new Canvas(bitmap));
        }
    }

    /** Opens the player panel, as a user does before using its big controls (no interstitial covers it then). */
    private void expand() {
        panel().setPanelState(PanelState.EXPANDED);
        frames();
    }

    private ListView playerList() {
        // The panel's list is found through the parent of the media player layout, so a listView
        // on another part of the screen is not the one returned.
        return ((ViewGroup) main.findViewById(R.id.relativeLayoutMediaPlayer).getParent()).findViewById(R.id.listView);
    }

    private static RootObject row(ListView list, int position) {
        // Every adapter row is a RootObject; its celltype tells headers, songs, artists and cover
        // rows apart.
        return (RootObject) list.getAdapter().getItem(position);
    }

    /** The player's queue as the list button hands it to the queue screen. */
    private Intent showQueue() {
        // The list button starts the queue screen. The intent it starts it with carries the
        // previous, next and follow lists as keys into the application's data.
        click(R.id.imageButtonList);
        return waitForStartedActivity(ActivityCurrentPlaylist.class);
    }

    private static List<Integer> queued(Intent queue, String list) {
        List<Integer> result = new ArrayList<>();
        // The extra named by list holds a key, and getData turns it back into the songs it stands
        // for; only their identities are kept, in order.
        for (SongObject song : AlofokePlayApplication.getInstance().getData(queue.getStringExtra(list))) {
            result.add(song.identity);
        }
        return result;
    }

    /** Long-presses a row of the list and returns the menu that opens. */
    private static AlertDialog longPress(ListView list, int position) {
        // Scrolling to the row first makes sure it has a child view. That child's index is its
        // position minus the first visible position, and showContextMenuForChild opens the app's
        // menu for it as an AlertDialog.
        list.setSelection(position);
        idleBriefly();
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idleBriefly();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> result = new ArrayList<>();
        // Entries are read as text from the menu's own list adapter, in the order they are shown.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            result.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return result;
    }

    // PLAYING

    @Test
    public void aSongTapQueuesItsSectionAndTheHeaderPlaysTheWholeList() throws Exception {
        // The first fragment of the main screen lists the recent songs. Its rows arrive only after
        // loading, so the test waits until there are more than eight.
        ListView recents = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
        waitUntil(() -> recents.getAdapter() != null && recents.getAdapter().getCount() > 8);
        // The songs of the first section, between its header and the next one.
        List<Integer> section = new ArrayList<>();
        int tapped = 0;
        // Row 0 is the first section's header, so the scan starts at row 1 and stops at the next
        // play header. Only song rows are collected, and tapped keeps the list position of the
        // third of them.
        for (int i = 1; !row(recents, i).celltype.equals(Utility.CELLTYPE_HEADERPLAY); i++) {
            if (row(recents, i).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                section.add(row(recents, i).identity);
                tapped = section.size() == 3 ? i : tapped;
            }
        }
        // Tapping the third song plays it and queues its section around it. The two songs above it
        // become the previous list, the songs below it become the next list, and the queue carries
        // the recents title.
        shadowOf(recents).performItemClick(tapped);
        runServiceCommands();
        assertPlaying(section.get(2));
        Intent queue = showQueue();
        assertEquals(section.subList(0, 2), queued(queue, "previousPlaylist"));
        assertEquals(section.subList(3, section.size()), queued(queue, "nextPlaylist"));
        assertEquals(main.getString(R.string.word_recents), queue.getStringExtra("title"));
        // The song is kept among the recent plays.
        Cursor recentPlays = Utility.getDataBaseInstance(app).getRecentsSongs();
        // The newest recent play must be the tapped song; its identity is read from column 4 of
        // the cursor.
        assertTrue(recentPlays.moveToFirst());
        assertEquals((int) section.get(2), recentPlays.getInt(4));
        recentPlays.close();

        // The header plays its section from the first song; the song that was playing goes before it.
        expand();
        // Tapping the header replaces the queue with the whole section, starting from its first
        // song.
        shadowOf(recents).performItemClick(0);
        runServiceCommands();
        assertPlaying(section.get(0));
        queue = showQueue();
        assertEquals(main.getString(R.string.word_recents), queue.getStringExtra("title"));
        // The third song, which was playing, is now the only previous one. The next list starts
        // with the section's other songs and is compared only over that length, since more songs
        // may follow them.
        assertEquals(section.subList(2, 3), queued(queue, "previousPlaylist"));
        assertEquals(section.subList(1, section.size()), queued(queue, "nextPlaylist").subList(0, section.size() - 1));
    }

    @Test
    public void playAndPauseToggleFromTheButtonsTheLockScreenAndUnpluggedHeadphones() throws Exception {
        playQueue(songs(",5001,5002,"), 0);
        // Playback is already running, so the first tap of the mini button pauses it. The mini and
        // the big button then both show the play image.
        click(R.id.imageButtonMediaActionMini);
        assertPaused();
        assertEquals(R.drawable.playmini, icon(R.id.imageButtonMediaActionMini));
        assertEquals(R.drawable.play, icon(R.id.imageButtonMediaAction));

        click(R.id.imageButtonMediaAction);
        assertPlaying(5001);
        assertEquals(R.drawable.pausamini, icon(R.id.imageButtonMediaActionMini));
        assertEquals(R.drawable.pausa, icon(R.id.imageButtonMediaAction));

        // A call takes the audio focus for a while: the song pauses, and plays on when the call ends.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPaused();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(5001);

        // ACTION_AUDIO_BECOMING_NOISY is what the system sends when headphones are unplugged. It
        // pauses playback, and nothing resumes it afterwards.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleBriefly();
        assertPaused();

        // onPlay on the session callback resumes the player, and the session's playback state
        // reports playing as well.
        lockScreen().onPlay();
        assertPlaying(5001);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());
    }

    @Test
    public void playResumesTheSongAndTheLockScreenAfterAnotherAppTookTheAudioFocus() throws Exception {
        playQueue(songs(",5001,5002,"), 0);
        expand();
        // The session held before the permanent focus loss is kept for comparison. Pressing play
        // afterwards must leave the service with a different session object, and a lock-screen
        // pause must then reach the player through that new session.
        MediaSessionCompat released = session();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPaused();
        click(R.id.imageButtonMediaAction);
        assertPlaying(5001);
        assertTrue(session() != released);
        lockScreen().onPause();
        assertPaused();
    }

    @Test
    public void nextAndPreviousStepThroughTheQueue() throws Exception {
        // Index 1 starts the three-song queue on 5002.
        playQueue(songs(",5001,5002,5003,"), 1);
        expand();
        click(R.id.imageButtonNext);
        assertPlaying(5003);
        // On the last song the Next icon is disabled, and pressing Next again keeps 5003 playing.
        assertEquals(R.drawable.siguientedisabled, icon(R.id.imageButtonNext));
        assertEquals(R.drawable.anterior, icon(R.id.imageButtonPrevious));
        click(R.id.imageButtonNext);
        assertPlaying(5003);

        // Near its start Previous goes back a song; further in it starts the song again.
        click(R.id.imageButtonPrevious);
        assertPlaying(5002);
        pass(Duration.ofSeconds(5));
        click(R.id.imageButtonPrevious);
        assertPlaying(5002);
        assertTrue(player().getCurrentPosition() < 3000);
        click(R.id.imageButtonPrevious);
        assertPlaying(5001);
        assertEquals(R.drawable.anteriordisabled, icon(R.id.imageButtonPrevious));
        assertEquals(R.drawable.siguiente, icon(R.id.imageButtonNext));

        // Play pressed twice within a second on a headset (through the media session) skips a song.
        lockScreen().onPlay();
        idleBriefly();
        lockScreen().onPlay();
        runServiceCommands();
        assertPlaying(5002);
    }

    @Test
    public void theSeekBarMovesThePlaybackAndTheVolumeBarFollowsTheStream() throws Exception {
        playQueue(songs(",5001,"), 0);
        SeekBar progress = main.findViewById(R.id.seekBarProgress);
        // The player's position is expected within a second of 91000 ms, while the position the
        // session reports stays within a second of 90000.
        drag(progress, 90000);
        runServiceCommands();
        assertTrue(Math.abs(player().getCurrentPosition() - 91000) < 1000);
        assertEquals(90000, session().getController().getPlaybackState().getPosition(), 1000);
        pass(Duration.ofSeconds(1));
        // The progress bar's maximum is the song's length, 180000 ms, which the total-time label
        // shows as 3:00.
        assertEquals(180000, progress.getMax());
        assertTrue(progress.getProgress() >= 90000);
        assertEquals("3:00", ((TextView) main.findViewById(R.id.textViewTotalTime)).getText().toString());

        AudioManager audio = app.getSystemService(AudioManager.class);
        SeekBar volume = main.findViewById(R.id.seekBarSound);
        // Dragging the volume bar to 3 sets the music stream to 3, and at that level the icon is
        // the medium one.
        drag(volume, 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volumenmedium, icon(R.id.imageViewSound));
        // The hardware keys change the stream; the bar and its icon follow within a second.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        pass(Duration.ofSeconds(1));
        assertEquals(volume.getMax(), volume.getProgress());
        assertEquals(R.drawable.volumenfull, icon(R.id.imageViewSound));
    }

    private static void drag(SeekBar bar, int progress) {
        // The listener is called in the order a touch produces: start tracking, the change flagged
        // as coming from the user, then stop tracking. setProgress runs before the change, so the
        // bar already holds the value the listener may read.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void repeatCyclesAllOneNoneAndShuffleDrawsEachRemainingSongOnce() throws Exception {
        playQueue(songs(",5001,5002,"), 0);
        expand();
        // From the start, one tap sets repeat-all, shown by the blue repeat icon. The end of 5002,
        // the last song, then wraps back to 5001.
        click(R.id.imageButtonRepeat);
        assertEquals(R.drawable.repetirazul, icon(R.id.imageButtonRepeat));
        endSong();
        assertPlaying(5002);
        endSong();
        assertPlaying(5001);

        // A second tap sets repeat-one, so 5001 starts again when it ends.
        click(R.id.imageButtonRepeat);
        assertEquals(R.drawable.repetiruno, icon(R.id.imageButtonRepeat));
        endSong();
        assertPlaying(5001);
        // A skip leaves repeat-one for repeat-all.
        click(R.id.imageButtonNext);
        assertPlaying(5002);
        assertEquals(R.drawable.repetirazul, icon(R.id.imageButtonRepeat));

        // Repeat-all came back after the skip, so the first of these taps sets repeat-one and the
        // second turns repeat off. The end of the last song then pauses on 5002.
        click(R.id.imageButtonRepeat);
        click(R.id.imageButtonRepeat);
        assertEquals(R.drawable.repetir, icon(R.id.imageButtonRepeat));
        endSong();
        assertPaused();
        assertEquals(5002, current());

        // With shuffle on, a new four-song queue starting at 5003 plays its other three songs in
        // some order over three song ends. Sorted, they show that each came exactly once, and Next
        // is disabled once none are left.
        click(R.id.imageButtonRandom);
        assertEquals(R.drawable.aleatorioazul, icon(R.id.imageButtonRandom));
        playQueue(songs(",5003,5004,5005,5006,"), 0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            endSong();
            played.add(current());
        }
        played.sort(null);
        assertEquals(Arrays.asList(5004, 5005, 5006), played);
        assertEquals(R.drawable.siguientedisabled, icon(R.id.imageButtonNext));
    }

    @Test
    public void repeatAllReplaysTheOnlySongOfAQueueAtItsEndAndOnNext() throws Exception {
        // With repeat-all on, a one-song queue restarts its only song when it ends, at most a
        // second in, and also on Next even ten seconds in.
        playQueue(songs(",5001,"), 0);
        expand();
        click(R.id.imageButtonRepeat);
        endSong();
        assertPlaying(5001);
        assertTrue(player().getCurrentPosition() <= 1000);

        pass(Duration.ofSeconds(10));
        click(R.id.imageButtonNext);
        assertPlaying(5001);
        assertTrue(player().getCurrentPosition() < 3000);
    }

    @Test
    public void thePanelShowsTheSongItsArtistsAndRelatedSongs() throws Exception {
        SongObject song = songs(",5001,").get(0);
        playQueue(songs(",5001,"), 0);
        // Playing from a list leaves the panel collapsed, with the song's title and artists text
        // on the mini player.
        frames();
        assertEquals(PanelState.COLLAPSED, panel().getPanelState());
        assertEquals(song.title, miniTitle());
        assertEquals(song.artistsText, ((TextView) main.findViewById(R.id.linearLayoutPlayerMini).findViewById(R.id.textViewSubTitle)).getText().toString());

        expand();
        // The panel list opens with the playing song's cover row, then the artists header and the
        // first artist, then a simple header, with the first related song at row 4.
        ListView list = playerList();
        assertEquals(Utility.CELLTYPE_COVERSONG, row(list, 0).celltype);
        assertEquals(5001, row(list, 0).identity);
        assertEquals(main.getString(R.string.header_artists), row(list, 1).title);
        assertEquals(song.artists.get(0).identity, row(list, 2).identity);
        assertEquals(Utility.CELLTYPE_HEADERSIMPLE, row(list, 3).celltype);
        SongObject related = (SongObject) row(list, 4);
        assertEquals(Utility.CELLTYPE_SONGOBJECT, related.celltype);

        // A related song plays; an artist opens the artist's page and the panel closes to the mini player.
        shadowOf(list).performItemClick(4);
        runServiceCommands();
        assertPlaying(related.identity);
        assertEquals(related.identity, row(list, 0).identity);
        shadowOf(list).performItemClick(2);
        idleBriefly();
        frames();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment) instanceof FragmentArtist);
        assertEquals(PanelState.COLLAPSED, panel().getPanelState());
    }

    @Test
    public void aMainScreenThatIsMadeAgainLeavesNoOldPlayerListening() throws Exception {
        // The downloader's listener list and LocalBroadcastManager's action map are read by
        // reflection while only the first main screen is alive, and their sizes are used as the
        // baseline.
        List<?> downloads = field(Utility.getMusicDownloaderInstance(app), MusicDownloader.class, "eldaRexDownloadListeners");
        Map<?, ? extends List<?>> receivers = field(LocalBroadcastManager.getInstance(app), LocalBroadcastManager.class, "mActions");
        int listening = downloads.size();

        // A main screen that is closed, as the old one is on a rotation, takes its player's listeners with it.
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
        assertEquals(listening, downloads.size());
        assertEquals(1, receivers.get("likeChangeActionReceiver").size());
    }

    /** The rows the service keeps for the panel's list: cell type and identity. */
    private List<String> panelRows() throws Exception {
        List<String> result = new ArrayList<>();
        // Each row of the service's customFields list is written as its cell type and identity, so
        // two snapshots can be compared as plain strings.
        for (Object row : (List<?>) serviceField(service, "customFields")) {
            result.add(((RootObject) row).celltype + " " + ((RootObject) row).identity);
        }
        return result;
    }

    @Test
    public void theRelatedSongsOfASkippedSongStayOffThePanelOfTheNextOne() throws Exception {
        // AsyncTasks are collected instead of run, so the test decides when each song's
        // related-data load finishes.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        playQueue(songs(",5001,5002,"), 0);
        // The tasks queued by the first play belong to the first song. Those added after the skip,
        // from the copied count onwards, belong to the second.
        List<Runnable> firstSong = new ArrayList<>(tasks);
        expand();
        click(R.id.imageButtonNext);
        List<Runnable> secondSong = new ArrayList<>(tasks.subList(firstSong.size(), tasks.size()));
        // The rows and the listened count taken while the second song is still loading are the
        // reference for what follows.
        List<String> loading = panelRows();
        int listened = service.getCurrentSongObject().listened;
        // The first song's related data arrives after the skip, and changes nothing.
        firstSong.forEach(Runnable::run);
        idleBriefly();
        assertEquals(loading, panelRows());
        assertEquals(listened, service.getCurrentSongObject().listened);
        // The second song's arrives: the rows change on the main thread, when the list shows them.
        secondSong.forEach(Runnable::run);
        assertEquals(loading, panelRows());
        idleBriefly();
        assertTrue(panelRows().size() > loading.size());
        assertEquals(panelRows().size(), playerList().getAdapter().getCount());
        assertEquals(5002, row(playerList(), 0).identity);
    }

    // THE QUEUE AND THE CONTROLS OUTSIDE THE APP

    /** The queue screen's rows: a header's title, a song's identity. */
    private static List<String> rows(ListView list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RootObject row = row(list, i);
            // Headers give their title and songs their identity as text; rows of any other cell
            // type are skipped.
            if (row.celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)) {
                result.add(row.title);
            } else if (row.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                result.add(String.valueOf(row.identity));
            }
        }
        return result;
    }

    /** Drags the row at the position by its handle below the next row. */
    private static void dragDown(ListView list, int position) {
        list.setSelection(position);
        idleBriefly();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.imageViewMove);
        Rect rect = new Rect();
        // The handle's drawing rect is moved into the list's coordinates, so the touch lands on
        // the handle itself.
        handle.getDrawingRect(rect);
        list.offsetDescendantRectToMyCoords(handle, rect);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // The down event is at the handle's centre, and the move and up events are 1.2 row
            // heights lower. That is past the middle of the next row, so the dragged row settles
            // one place down.
            float y = rect.centerY() + (action == MotionEvent.ACTION_DOWN ? 0 : row.getHeight() * 1.2f);
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rect.centerX(), y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void theQueueScreenReordersPlaysRemovesAndClearsThePlayersQueue() throws Exception {
        // Five songs starting from 5002, plus 5006 queued by insert, fill the previous, playing,
        // queue and next sections. The next section's header carries the title Mix.
        playQueue(songs(",5001,5002,5003,5004,5005,"), 1);
        expand();
        run(command(PlayerService.ACTION_INSERT_SONG).putExtra("songObject", songs(",5006,").get(0)));
        // The queue screen is built from the very intent the list button sent.
        ActivityController<ActivityCurrentPlaylist> controller = Robolectric.buildActivity(ActivityCurrentPlaylist.class, showQueue()).setup();
        ListView list = controller.get().findViewById(R.id.listView);
        String previous = main.getString(R.string.current_previous);
        String playing = main.getString(R.string.current_playing);
        String queue = main.getString(R.string.current_queue);
        String next = main.getString(R.string.current_next, "Mix");
        assertEquals(Arrays.asList(previous, "5001", playing, "5002", queue, "5006", next, "5003", "5004", "5005"), rows(list));

        // A dragged song moves in the player's queue too.
        dragDown(list, 7);
        runServiceCommands();
        assertEquals(Arrays.asList(previous, "5001", playing, "5002", queue, "5006", next, "5004", "5003", "5005"), rows(list));
        assertEquals(Arrays.asList(5004, 5003, 5005), queued(showQueue(), "nextPlaylist"));

        // A tap plays the song at once, and the screen follows the player.
        shadowOf(list).performItemClick(8);
        runServiceCommands();
        assertPlaying(5003);
        assertEquals(Arrays.asList(previous, "5001", "5002", playing, "5003", queue, "5006", next, "5004", "5005"), rows(list));

        // The delete button takes a song out of the player's queue.
        list.setSelection(6);
        idleBriefly();
        list.getChildAt(6 - list.getFirstVisiblePosition()).findViewById(R.id.imageViewEditAction).performClick();
        runServiceCommands();
        assertEquals(Arrays.asList(previous, "5001", "5002", playing, "5003", next, "5004", "5005"), rows(list));
        assertEquals(Arrays.asList(), queued(showQueue(), "followPlaylist"));

        // Turned, the screen asks the player again.
        controller.recreate();
        runServiceCommands();
        list = controller.get().findViewById(R.id.listView);
        assertEquals(Arrays.asList(previous, "5001", "5002", playing, "5003", next, "5004", "5005"), rows(list));

        // Clearing leaves only the song that plays.
        shadowOf(controller.get()).clickMenuItem(R.id.action_clear);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServiceCommands();
        assertEquals(Arrays.asList(playing, "5003"), rows(list));
        Intent cleared = showQueue();
        assertEquals(Arrays.asList(), queued(cleared, "previousPlaylist"));
        assertEquals(Arrays.asList(), queued(cleared, "nextPlaylist"));
        assertPlaying(5003);
    }

    @Test
    public void aQueuedSongPlaysBeforeAQueuedListAndBeforeTheRest() throws Exception {
        // With nothing playing, a queued song just plays.
        run(command(PlayerService.ACTION_INSERT_SONG).putExtra("songObject", songs(",5009,").get(0)));
        assertPlaying(5009);
        expand();
        // A list and then a single song are queued while 5010 plays. The song goes ahead of the
        // list in the follow list, and both come before 5011 in the next list.
        playQueue(songs(",5010,5011,"), 0);
        run(command(PlayerService.ACTION_INSERT_LIST).putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", songs(",5001,5002,"))));
        run(command(PlayerService.ACTION_INSERT_SONG).putExtra("songObject", songs(",5003,").get(0)));
        Intent queue = showQueue();
        assertEquals(Arrays.asList(5003, 5001, 5002), queued(queue, "followPlaylist"));
        assertEquals(Arrays.asList(5011), queued(queue, "nextPlaylist"));
        // At the end of 5010 the queued song 5003 plays, and Next then moves on to 5001.
        endSong();
        assertPlaying(5003);
        click(R.id.imageButtonNext);
        assertPlaying(5001);
    }

    @Test
    public void theQueueComesBackPausedWhenTheAppStartsAgain() throws Exception {
        ArrayList<SongObject> list = songs(",5001,5002,5003,5004,");
        playQueue(list, 2);
        run(command(PlayerService.ACTION_INSERT_SONG).putExtra("songObject", songs(",5005,").get(0)));
        // The app is swiped away, then started again: a new service binds to a new main screen.
        service.onTaskRemoved(null);
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        runServiceCommands();
        // The new service restores 5003 as the current song, paused, with its previous, next and
        // follow lists as they were. The mini button resumes it.
        assertEquals(5003, current());
        assertPaused();
        assertEquals(list.get(2).title, miniTitle());
        assertEquals(R.drawable.playmini, icon(R.id.imageButtonMediaActionMini));
        Intent queue = showQueue();
        assertEquals(Arrays.asList(5001, 5002), queued(queue, "previousPlaylist"));
        assertEquals(Arrays.asList(5004), queued(queue, "nextPlaylist"));
        assertEquals(Arrays.asList(5005), queued(queue, "followPlaylist"));
        click(R.id.imageButtonMediaActionMini);
        assertPlaying(5003);
    }

    @Test
    public void theSongMenuOffersWhatFitsTheSong() throws Exception {
        ListView recents = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
        // Row 1 is the first song of the recents list.
        waitUntil(() -> recents.getAdapter() != null && recents.getAdapter().getCount() > 1);
        SongObject song = (SongObject) row(recents, 1);
        String addToList = main.getString(R.string.song_menu_addlist);
        String download = main.getString(R.string.song_menu_download);
        // For a song that is not playing, the menu is titled with its title and artists. It offers
        // play now, queue, add to list and download, and play now plays the song.
        AlertDialog menu = longPress(recents, 1);
        assertEquals(song.title + " - " + song.artistsText, shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList(main.getString(R.string.song_menu_playnow), main.getString(R.string.song_menu_queue), addToList, download), items(menu));
        shadowOf(menu).clickOnItem(0);
        runServiceCommands();
        assertPlaying(song.identity);

        menu = longPress(recents, 1);
        // While the song plays, the menu offers pause in place of both play now and queue.
        assertEquals(Arrays.asList(main.getString(R.string.song_menu_pause), addToList, download), items(menu));
        shadowOf(menu).clickOnItem(0);
        runServiceCommands();
        assertPaused();

        menu = longPress(recents, 1);
        // While the song is paused, the menu offers play now again but no queue entry. Item 1, add
        // to list, opens ActivityAddToPlaylist with the song as selectSong.
        assertEquals(Arrays.asList(main.getString(R.string.song_menu_playnow), addToList, download), items(menu));
        shadowOf(menu).clickOnItem(1);
        Intent addTo = waitForStartedActivity(ActivityAddToPlaylist.class);
        assertEquals(song.identity, ((SongObject) addTo.getParcelableExtra("selectSong")).identity);
    }

    private Notification notification() {
        // The player's notification is found by the id the app posts it under; this returns null
        // once it has been removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Utility.NOTIFICATION_IDENTITY_PLAYER);
    }

    private void tapNotification(int button) {
        // The expanded layout is inflated from the notification's RemoteViews into a frame. A
        // click on a button sends the pending intent set on it, and the command that results is
        // then handled.
        View view = notification().bigContentView.apply(app, new FrameLayout(app));
        view.findViewById(button).performClick();
        runServiceCommands();
    }

    @Test
    public void theNotificationAndTheLockScreenFollowThePlayer() throws Exception {
        ArrayList<SongObject> list = songs(",5001,5002,");
        playQueue(list, 0);
        expand();
        // Title and text follow the current song, tapping the notification opens ActivityMain, the
        // service runs in the foreground, and the session reports playing.
        assertEquals(list.get(0).title, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(list.get(0).artistsText, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ActivityMain.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getController().getPlaybackState().getState());

        tapNotification(R.id.imageButtonNext);
        assertPlaying(5002);
        assertEquals(list.get(1).title, notification().extras.getString(Notification.EXTRA_TITLE));
        tapNotification(R.id.imageButtonPrevious);
        assertPlaying(5001);
        tapNotification(R.id.imageButtonMediaActionMini);
        assertPaused();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getController().getPlaybackState().getState());
        assertTrue(notification() != null);
        // Close leaves the player paused and removes the notification.
        tapNotification(R.id.imageButtonCloseNotification);
        assertPaused();
        assertNull(notification());
    }

    /** Chooses the stream quality on the settings screen, as the user does, and goes back. */
    private void chooseQuality(String quality) {
        // pass with a zero duration runs whatever is already due on the main looper without moving
        // the clock.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        pass(Duration.ZERO);
        ListView settings = main.getSupportFragmentManager().findFragmentById(R.id.relativeLayoutContainerFragment).getView().findViewById(R.id.listView);
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            // Only the preferred-quality row whose subtext equals the chosen quality is clicked,
            // through the option button of a view the adapter makes for that row.
            if (Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY.equals(row(settings, i).reference) && quality.equals(row(settings, i).subtext)) {
                settings.getAdapter().getView(i, null, settings).findViewById(R.id.imageButtonOptions).performClick();
            }
        }
        main.onBackPressed();
        pass(Duration.ZERO);
    }

    @Test
    public void aStreamFollowsTheQualityChosenInSettingsAndABrokenOneFallsBackToTheSongsUrl() throws Exception {
        ArrayList<SongObject> list = songs(",5001,5002,5003,5004,5005,");
        SongObject first = list.get(0);
        // The first song's five URLs all differ, so the data source alone shows which stream was
        // chosen.
        assertEquals(5, new HashSet<>(Arrays.asList(first.hlslow, first.hlsmedium, first.hlshigh, first.hlsauto, first.mediaUrl)).size());
        // Each quality is paired with the stream it selects, and each is tried on a different song
        // so that the setting decides, not an earlier play. Low gives hlslow, high gives hlshigh,
        // auto gives hlsauto, and compatibility gives mediaUrl.
        String[] qualities = {Utility.QUALITY_LOW, Utility.QUALITY_HIGH, Utility.QUALITY_AUTO, Utility.QUALITY_COMPATIBILITY};
        String[] streams = {first.hlslow, list.get(1).hlshigh, list.get(2).hlsauto, list.get(3).mediaUrl};
        for (int i = 0; i < qualities.length; i++) {
            chooseQuality(qualities[i]);
            run(command(PlayerService.ACTION_PLAY_SONG).putExtra("songObject", list.get(i)));
            assertEquals(DataSource.toDataSource(streams[i]), shadowOf(player()).getDataSource());
        }

        SongObject song = list.get(4);
        DataSource low = DataSource.toDataSource(song.hlslow);
        // That stream never gets ready, and the player reports an error as it would for a broken one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, source.equals(low) ? -1 : 100));
        chooseQuality(Utility.QUALITY_LOW);
        run(command(PlayerService.ACTION_PLAY_SONG).putExtra("songObject", song));
        assertEquals(low, shadowOf(player()).getDataSource());
        // After the error and two more seconds, the player has switched to the song's mediaUrl and
        // is playing 5005.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        pass(Duration.ofSeconds(2));
        assertEquals(DataSource.toDataSource(song.mediaUrl), shadowOf(player()).getDataSource());
        assertPlaying(5005);
    }

    private static String contents(InputStream input) {
        try {
            // ISO-8859-1 maps each byte to one char, so served content and file content compare as
            // strings. IOException is rethrown unchecked so that this can be called from a lambda.
            byte[] bytes = input.readAllBytes();
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Test
    public void downloadsAndDeviceSongsPlayFromTheirFilesAndADownloadWithoutThemIsStreamed() throws Exception {
        ArrayList<SongObject> list = songs(",5001,5002,");
        // The server's response for the first song's URL is kept to compare with what plays from
        // its downloaded file.
        String served = contents(new URL(list.get(0).mediaUrl).openStream());
        // Both songs are downloaded. For 5002, the stored data is split on ";;" into file paths
        // and each file is deleted, leaving a download that has no files.
        for (SongObject song : list) {
            song.downloadSong(app);
        }
        waitUntil(() -> Utility.getDataBaseInstance(app).dataFromSongWithIdentity(5002) != null);
        for (String part : new String(Utility.getDataBaseInstance(app).dataFromSongWithIdentity(5002), StandardCharsets.UTF_8).split(";;")) {
            assertTrue(new File(part).delete());
        }
        // A device file is written and served by the DeviceMusic provider under the media store
        // authority. With the audio read permission granted, the device songs are appended after
        // the two downloads.
        File device = new File(app.getFilesDir(), "grabacion.mp3");
        DeviceMusic.path = device.getPath();
        Files.write(device.toPath(), "audio del teléfono".getBytes(StandardCharsets.ISO_8859_1));
        Robolectric.setupContentProvider(DeviceMusic.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        list.addAll(Utility.getAllDeviceSongs(app));
        // Robolectric's MediaPlayer is told what a file descriptor it gets holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> contents(new FileInputStream(fd)));
        try {
            // 5001 plays from its file, the same bytes the server sent. Next to 5002 shows the
            // download-error toast and streams its hlsauto. Next again plays the device file,
            // whose song has identity -7 and the Android media source.
            playQueue(list, 0);
            expand();
            assertEquals(DataSource.toDataSource(served), shadowOf(player()).getDataSource());
            assertPlaying(5001);
            click(R.id.imageButtonNext);
            assertEquals(main.getString(R.string.alert_errorplayingdownload), ShadowToast.getTextOfLatestToast());
            assertEquals(DataSource.toDataSource(list.get(1).hlsauto), shadowOf(player()).getDataSource());
            assertPlaying(5002);
            click(R.id.imageButtonNext);
            assertEquals(DataSource.toDataSource("audio del teléfono"), shadowOf(player()).getDataSource());
            assertPlaying(-7);
            assertEquals(Utility.MEDIA_SOURCE_ANDROID, service.getCurrentSongObject().status);
        } finally {
            // Resetting DataSource keeps the file-descriptor transform from reaching other tests.
            DataSource.reset();
        }
    }

    @Test
    public void aDownloadPlayedLeavesNoCopyOfItInTheCache() throws Exception {
        ArrayList<SongObject> list = songs(",5001,");
        String served = contents(new URL(list.get(0).mediaUrl).openStream());
        list.get(0).downloadSong(app);
        waitUntil(() -> Utility.getDataBaseInstance(app).dataFromSongWithIdentity(5001) != null);
        DataSource.setFileDescriptorTransform((fd, offset) -> contents(new FileInputStream(fd)));
        try {
            playQueue(list, 0);
            assertEquals(DataSource.toDataSource(served), shadowOf(player()).getDataSource());
            assertPlaying(5001);
            // Playing the downloaded song must leave no file whose name starts with
            // alofokeplaysongtemp in the external cache.
            assertEquals(0, app.getExternalCacheDir().list((dir, name) -> name.startsWith("alofokeplaysongtemp")).length);
        } finally {
            DataSource.reset();
        }
    }

    /** A press and release of a headset button, which the system hands to the media button receiver. */
    private void pressHeadset(int key) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Each press is an ACTION_MEDIA_BUTTON broadcast addressed to the app's own package,
            // first a down and then an up event, with the key event in EXTRA_KEY_EVENT.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName()).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        }
        idleBriefly();
        runServiceCommands();
    }

    @Test
    public void headsetButtonsReachThePlayerThroughTheMediaButtonReceiver() throws Exception {
        // The hook and play-pause keys both toggle playback, while next and previous move through
        // the two-song queue.
        playQueue(songs(",5001,5002,"), 0);
        expand();
        pressHeadset(KeyEvent.KEYCODE_HEADSETHOOK);
        assertPaused();
        pressHeadset(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(5001);
        pressHeadset(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(5002);
        pressHeadset(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(5001);
    }
}
