/*
 * Downloads songs one at a time from a first-in, first-out queue: addToMusicQueue appends a new
 * SongObject built from the argument and, when no task is running, starts a DownloadMusic
 * AsyncTask on the head. The task streams the song's mediaUrl over HTTPS into randomly named part
 * files, reports percent progress to registered listeners and to an ongoing notification keyed by
 * the song identity, and saves the ;;-joined part paths with the song. When a task ends it removes
 * the queue head, starts the next song or clears busy, and reports success, error or cancellation
 * by Toast and listener callbacks. Cancelling the running song only sets interruptSongIdentity,
 * which the background loop checks between chunks; other queued songs are removed directly.
 */
package com.eldarex.alofokeplay.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.eldarex.alofokeplay.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class handles the song downloads: each song added goes to a queue,
 * and the songs are downloaded one by one from the queue
 */
public class MusicDownloader

{
	public Context context;
	/**
	 * Identity of the running song that should stop; 0 means none, and onPostExecute sets it back
	 * to 0 after each task.
	 */
	private int interruptSongIdentity = 0;
	/**
	 * True from the moment a task is started until a task finishes with the queue empty;
	 * addToMusicQueue starts a task only while it is false, so downloads run one after another.
	 */
	private boolean busy = false;
	/**
	 * Created in the constructor and not placed in any layout here; it is only the target for the
	 * thumbnail request in setCurrentBitmap.
	 */
	private ImageView imageViewCurrent = null;
	/**
	 * Throttle state for updateNotification, shared across songs: startTime is when the
	 * notification last refreshed, elapsedTime the gap measured at the latest skipped call.
	 */
	long startTime = 0;
	long elapsedTime = 0;
	/**
	 * Last thumbnail applied to the notification, compared by reference so the same Bitmap is not
	 * applied twice.
	 */
	private Bitmap currentBitmap = null;


	/**
	 * Null until the first addToMusicQueue; while busy is true, index 0 holds the song being
	 * downloaded.
	 */
	private ArrayList<SongObject> musicQueue;
	private NotificationManager notificationManager;
	/**
	 * Builder of the current song's notification; null after closeNotification or
	 * clearNotifications, which makes the update methods do nothing.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private ArrayList<EldaRexDownloadListener> eldaRexDownloadListeners;
	private ImageDownloader imageDownloader;

	public MusicDownloader(Context context) {

		this.context = context;

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		imageDownloader = Utility.getImageDownloaderInstance(context);

		imageViewCurrent = new ImageView(context);

	}

	public ArrayList<SongObject> getDownloadQueue() {
		return musicQueue;
	}

	/**
	 * The queue holds a new SongObject made from the argument, while OnDownloadAdd passes the
	 * argument itself to listeners; progress and downloading change on the queued object, which
	 * getDownloadingSong returns.
	 */
	public void addToMusicQueue(SongObject objSong) {
		SongObject objSongCopy = new SongObject(objSong);
		if (musicQueue == null) {
			musicQueue = new ArrayList<>();
		}

		objSongCopy.reference = "downloading";
		objSongCopy.celltype = Utility.CELLTYPE_SONGOBJECT;

		musicQueue.add(objSongCopy);
		objSongCopy.downloading = true;

		if (!busy)
		{
			busy = true;
			downloadMusicFromQueue();
		}

		OnDownloadAdd(objSong);
	}

	/**
	 * Throws if the queue is null or empty, since index 0 is read first. The running head is not
	 * removed here: the flag stops the background loop and onPostExecute removes it.
	 */
	public void cancelMusic(SongObject songObject) {

		boolean isInQueue = false;

		if (musicQueue.get(0).identity == songObject.identity) {
			interruptSongIdentity = songObject.identity;
			isInQueue = true;
		} else
		{
			for (int i = 0; i < musicQueue.size(); i++)
			{
				if (musicQueue.get(i).identity == songObject.identity)
				{
					musicQueue.remove(i);
					// Steps back so the element that shifted into slot i is checked too; every
					// entry with that identity is removed.
					i--;

					isInQueue = true;
				}
			}
		}

		if (isInQueue)
		{
			OnDownloadCancel(songObject);
		}
	}

	/**
	 * Linear search by identity, head included; returns the queued object, or null when absent or
	 * when no song was ever added.
	 */
	public SongObject getDownloadingSong(int identity) {

		if (musicQueue == null)
			return null;

		for (int i = 0; i < musicQueue.size(); i++) {
			if (musicQueue.get(i).identity == identity)
				return musicQueue.get(i);
		}

		return null;
	}

	public void addEldaRexDownloadListener(EldaRexDownloadListener eldaRexDownloadListener) {
		if (eldaRexDownloadListeners == null)
			eldaRexDownloadListeners = new ArrayList<>();
		eldaRexDownloadListeners.add(eldaRexDownloadListener);
	}

	/**
	 * A listener that is not registered leaves the list unchanged; any exception from the removal
	 * is ignored.
	 */
	public void removeEldaRexDownloadListener(EldaRexDownloadListener eldaRexDownloadListener) {
		if (eldaRexDownloadListeners == null)
			return;

		try {
			if (eldaRexDownloadListeners.contains(eldaRexDownloadListener)) {
				eldaRexDownloadListeners.remove(eldaRexDownloadListener);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Works on the head only, so callers must ensure the queue is non-empty. execute() is used up
	 * to API 12 and the thread pool afterwards; one-at-a-time order comes from busy and the queue,
	 * not from the executor.
	 */
	private void downloadMusicFromQueue() {

		final SongObject nextSong = musicQueue.get(0);

		nextSong.downloading = true;

		nextSong.progress = 0;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			new DownloadMusic(nextSong).execute();
		} else {
			new DownloadMusic(nextSong).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}

	/**
	 * Called from onProgressUpdate on the UI thread for each published value; null listener
	 * entries are skipped.
	 */
	private void OnDownloadProgressChange(Object songObject, int progress) {
		if (eldaRexDownloadListeners == null)
			return;

		for (int i = 0; i < eldaRexDownloadListeners.size(); i++) {
			if (eldaRexDownloadListeners.get(i) != null) {
				eldaRexDownloadListeners.get(i).OnDownloadProgressChange(songObject, progress);
			}
		}
	}

	/**
	 * Like the other On* notifiers, the Toast is shown even with no listener registered, and the
	 * argument is cast to SongObject to read its title.
	 */
	private void OnDownloadComplete(Object songObject) {

		Toast.makeText(context, context.getResources().getString(R.string.alert_downloadok, ((SongObject) songObject).title), Toast.LENGTH_SHORT).show();

		if (eldaRexDownloadListeners == null)
			return;

		for (int i = 0; i < eldaRexDownloadListeners.size(); i++) {
			if (eldaRexDownloadListeners.get(i) != null) {
				eldaRexDownloadListeners.get(i).OnDownloadComplete(songObject);
			}
		}
	}

	private void OnDownloadError(Object songObject) {

		Toast.makeText(context, context.getResources().getString(R.string.alert_downloaderror, ((SongObject) songObject).title), Toast.LENGTH_SHORT).show();

		if (eldaRexDownloadListeners == null)
			return;

		for (int i = 0; i < eldaRexDownloadListeners.size(); i++) {
			if (eldaRexDownloadListeners.get(i) != null) {
				eldaRexDownloadListeners.get(i).OnDownloadError(songObject);
			}
		}
	}

	private void OnDownloadCancel(Object songObject) {

		Toast.makeText(context, context.getResources().getString(R.string.alert_canceldownload, ((SongObject) songObject).title), Toast.LENGTH_SHORT).show();

		if (eldaRexDownloadListeners == null)
			return;

		for (int i = 0; i < eldaRexDownloadListeners.size(); i++) {

			if (eldaRexDownloadListeners.get(i) != null) {
				eldaRexDownloadListeners.get(i).OnDownloadCancel(songObject);
			}

		}
	}

	private void OnDownloadAdd(Object songObject) {

		Toast.makeText(context, context.getResources().getString(R.string.alert_programdownload, ((SongObject) songObject).title), Toast.LENGTH_SHORT).show();

		if (eldaRexDownloadListeners == null)
			return;

		for (int i = 0; i < eldaRexDownloadListeners.size(); i++) {
			if (eldaRexDownloadListeners.get(i) != null) {
				eldaRexDownloadListeners.get(i).OnDownloadAdd(songObject);
			}
		}
	}

	/**
	 * Posts an ongoing notification with an empty 0-of-100 bar, using the song identity as id so
	 * later updates and closeNotification address the same entry.
	 */
	private void showNotification(SongObject songObject) {

		if (songObject == null)
			return;

		if (musicQueue == null)
			return;

		if (musicQueue.size() == 0)
			return;


		notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(songObject.title + " - " + songObject.artistsText)
				.setContentText(context.getResources().getString(R.string.word_downloading))
				.setTicker(context.getResources().getString(R.string.word_downloading) + " " + songObject.title)
				.setProgress(100, 0, false)
				.setOngoing(true);

		Notification notification = notificationBuilder.build();

		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

		notificationManager.notify(songObject.identity, notification);

	}

	private void updateNotification(SongObject songObject, final int progress) {

		if (songObject == null)
			return;

		if (musicQueue == null)
			return;

		if (musicQueue.size() == 0)
			return;

		// The check uses elapsedTime from an earlier call, so refreshes lag: after a refresh at
		// time t, calls at t+400 and t+1100 only store the gap, and the next call posts. startTime
		// begins at 0, so the first measured gap is the whole clock value and exceeds 1000 at
		// once.
		if (notificationBuilder != null) {

			// Throttle notification updates to at most one per second
			if (elapsedTime > 1000) {

				// The rebuild runs on the main thread; startTime is reset after a failure as well,
				// so a failing notify waits about a second before the next try.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {

						try {
							notificationBuilder.setProgress(100, progress, false);
							notificationManager.notify(songObject.identity, notificationBuilder.build());
							startTime = System.currentTimeMillis();
							elapsedTime = 0;

						} catch (Exception e) {
							startTime = System.currentTimeMillis();
							elapsedTime = 0;
						}
					}
				});

			} else {
				elapsedTime = new Date().getTime() - startTime;
			}

		}
	}

	/**
	 * Sets the thumbnail as large icon on the current builder and reposts; ignored once the
	 * builder is cleared.
	 */
	private void updateNotification(SongObject songObject, Bitmap bitmap) {

		if (songObject == null)
			return;

		if (musicQueue == null)
			return;

		if (musicQueue.size() == 0)
			return;

		if (notificationBuilder != null) {

			notificationBuilder.setLargeIcon(bitmap);

			notificationManager.notify(songObject.identity, notificationBuilder.build());
		}
	}

	private void closeNotification(SongObject songObject) {

		if (songObject == null)
			return;

		notificationManager.cancel(songObject.identity);
		notificationBuilder = null;
	}

	/**
	 * Drops the builder only; a posted notification stays visible, and updates do nothing until
	 * showNotification builds a new one.
	 */
	public void clearNotifications() {

		notificationBuilder = null;

	}

	/**
	 * Replaces the image downloader's execution listener with one for this song. It acts only for
	 * a non-null bitmap whose link equals thumbMedium and that differs from currentBitmap, then
	 * detaches itself; other completions leave it in place.
	 */
	private void setCurrentBitmap(final SongObject currentSongObject) {


		Utility.EldaRexLog("d", "MusicDownloader", "setCurrentBitmap CALLED");

		imageDownloader.eldaRexExecutionListener = new EldaRexExecutionListener()
		{
			@Override
			public void OnExecutionComplete(String link, String urlOriginal, Bitmap bitmap) {

				if (currentSongObject != null && link != null) {

					if (link.equals(currentSongObject.thumbMedium)) {

						if(currentBitmap != bitmap)
						{
							if(bitmap != null)
							{
								currentBitmap = bitmap;

								updateNotification(currentSongObject, bitmap);

								imageDownloader.eldaRexExecutionListener = null;

								Utility.EldaRexLog("d", "MusicDownloader", "setCurrentBitmap OnExecutionComplete - CALLED");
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

			// When hasThumbSmall is true the medium thumbnail is requested and arrives through the
			// listener; otherwise the bundled placeholder is applied directly.
			if(currentSongObject.hasThumbSmall())
			{
				imageDownloader.download(currentSongObject.thumbMedium, imageViewCurrent, Utility.CACHE_PERSIST_NORMAL);
			}
			else
			{
				updateNotification(currentSongObject, BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder100));
			}

		}
	}

	/**
	 * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and doInBackground on
	 * a worker; the result string is success, interrupt or error.
	 */
	private class DownloadMusic extends AsyncTask<String, Integer, String> {

		private final SongObject songObject;

		public DownloadMusic(SongObject songObject) {
			this.songObject = songObject;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			songObject.progress = 0;
			songObject.downloading = true;
			showNotification(songObject);
			setCurrentBitmap(songObject);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			super.onProgressUpdate(values);

			// values[0] is a percent, 0 when the length is unknown. Listeners get every value; the
			// notification is asked to update only on non-zero multiples of 10, subject to its
			// one-second throttle.
			songObject.progress = values[0];

			OnDownloadProgressChange(songObject, songObject.progress);

			if (songObject.progress > 0) {
				if (songObject.progress % 10 == 0) {
					updateNotification(songObject, songObject.progress);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {

			publishProgress(0);
			try {

				String target = songObject.mediaUrl;

				URL url = new URL(target);

				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();

				InputStream input = new BufferedInputStream(httpsURLConnection.getInputStream());

				// -1 when the server sends no Content-Length, which the part-size and progress
				// logic below handle.
				int fileLength = httpsURLConnection.getContentLength();

				FileOutputStream output = null;

				// Data is copied in 8 KiB reads; total counts all bytes, partSize only those in
				// the current part file.
				byte data[] = new byte[8 * 1024];
				long total = 0;
				int lastProgress = -1;
				int count;
				int partSize = 0;
				// Part size threshold. For example, a 1,000,000-byte file with a split count of 4
				// gives 250,000 bytes. With 8 KiB reads a part can exceed it by less than one
				// buffer. A file smaller than the split count gives 0, and so does a server that
				// sends no length (-1): the whole download then goes into one part file.
				int partSizeLimit = fileLength / Utility.FILES_SPLIT_COUNT;
				String filePaths = "";

				// The download is split into several part files whose paths are joined with ";;"
				do {

					// A part file opens before the first read, when partSize is 0, and again once
					// the current one reaches the limit; the partSizeLimit > 0 test keeps a zero
					// limit from rolling over after every read.
					if(partSize == 0 || (partSizeLimit > 0 && partSize >= partSizeLimit))
					{

						if(output != null)
						{
							output.close();
						}

						// Random UUID names keep part files distinct from one another.
						String fileName = UUID.randomUUID().toString();

						File outputFile = Utility.getFilePath(context, fileName);

						output = new FileOutputStream(outputFile);

						String filePath = outputFile.getAbsolutePath();

						if(filePaths.length() != 0)
						{
							filePaths = filePaths + ";;" + filePath;
						}
						else
						{
							filePaths = filePath;
						}

						Utility.EldaRexLog("w", "MusicDownloader", filePath);
						Utility.EldaRexLog("w", "MusicDownloader", filePaths);

						partSize = 0;

					}

					count = input.read(data);

					// End of stream: the last part is closed and the loop ends before the
					// cancellation check.
					if (count <= 0) {
						output.close();
						break;
					}

					output.write(data, 0, count);

					total += count;
					partSize += count;

					// Percent done, e.g. 400,000 of 1,000,000 bytes gives 40. The long product
					// keeps total * 100 from overflowing an int. Without a length it stays 0.
					final int thisProgress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;

					// A changed percent is published here and again just below, so every 8 KiB
					// read publishes once or twice.
					if (thisProgress != lastProgress) {
						publishProgress(thisProgress);
						lastProgress = thisProgress;
					}

					publishProgress(thisProgress);

				} while (songObject.identity != interruptSongIdentity);

				input.close();
				httpsURLConnection.disconnect();

				// Cancellation is checked only between chunks. An interrupted download is not
				// saved to the database, its part files are deleted, and it reports "interrupt".
				if (songObject.identity != interruptSongIdentity) {

					Utility.getDataBaseInstance(context);

					// Receives the ;;-joined path list, in the order the parts were written,
					// encoded with the platform default charset.
					songObject.saveSongToDataBase(context, filePaths.getBytes());

					return "success";

				} else {
					output.close();
					for (String filePath : filePaths.split(";;")) {
						new File(filePath).delete();
					}
					return "interrupt";
				}
			} catch (Exception e) {

				// Any exception, for example the HttpsURLConnection cast failing for a plain http
				// URL, ends as error.
				Utility.LogException("DownloadMusic - BackGround", e);

				return "error";
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// The head is still this task's song because cancelMusic never removes the running
			// one; the flag is cleared first so it cannot stop the next download.
			closeNotification(songObject);

			interruptSongIdentity = 0;

			musicQueue.remove(0);

			// The next task starts before the result callbacks, so listeners already find the next
			// song at index 0, marked as downloading.
			if (musicQueue.size() == 0) {
				busy = false;

			} else
				downloadMusicFromQueue();

			if (result.equals("error"))
				OnDownloadError(songObject);
			else if (result.equals("interrupt"))
				OnDownloadCancel(songObject);
			else
				OnDownloadComplete(songObject);

		}
	}

}
