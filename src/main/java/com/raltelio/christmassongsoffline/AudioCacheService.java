/*
 * Keeps an in-memory map of audio downloads keyed by source URI, and hands the slow work to other
 * services: downloads go to FileDownloader, saving the map goes to AudioCacheSaver and reading it
 * back goes to AudioCacheLoader. Requests arrive through a bound LocalBinder or through start
 * intents in onStartCommand. Results come back as broadcasts, which three inner receivers
 * registered in onCreate turn into item status changes and app-level AudioCache broadcasts.
 * Switching cache files happens in order: the current map is saved first, the requested file is
 * queued, and it is loaded once the saver replies. Pending-name fields drop duplicate save or load
 * requests and ignore replies meant for other jobs.
 */
package com.raltelio.christmassongsoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheListener method forwards to the map in cache and returns a fallback (an empty item,
 * "", NONE or false) while cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener
{
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the file the current map came from. It stays empty until a LOADED reply is accepted,
	 * and while it is empty requestCache loads directly instead of saving first.
	 */
	private String cacheFileName = "";
	/**
	 * File to load once the save in flight has been answered. requestCache sets it, the saver
	 * receiver consumes it, and it is cleared when that load starts.
	 */
	private String queuedLoadFileName = "";
	/**
	 * The map that every call goes to. A LOADED reply replaces the whole map and onDestroy sets it
	 * to null, which is why the delegating methods check it for null.
	 */
	private CacheListener cache = new AudioCacheMap();
	/**
	 * Outside listener that is told of the same status changes that go out as STATUS_CHANGE
	 * broadcasts.
	 */
	private CacheListener.OnStatusChangedListener listener;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private final Handler handler = new Handler();
	private boolean saving;
	private boolean loading;
	/**
	 * File written by the save in flight. While it is set, another saveCache call with the same
	 * name is ignored, and only saver replies carrying this name are handled.
	 */
	private String pendingSaveFileName;
	/**
	 * File read by the load in flight. It serves the same duplicate and reply-matching purpose for
	 * loads that pendingSaveFileName serves for saves.
	 */
	private String pendingLoadFileName;

	/**
	 * Registers a receiver that only accepts broadcasts sent from within this application.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Android 13 the three-argument form is used so the receiver is registered as not
		// exported; older releases only have the two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Starts saving the current cache into a file.
	 * @param fileName - name of the file to save
	 */
	private void saveCache(String fileName)
	{
		// Skips a null or empty name, a missing map and a name equal to pendingSaveFileName. For
		// example, calling saveCache("a.dat") twice before its SAVED reply starts only one saver
		// job.
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingSaveFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map goes into the intent cast to AudioCacheMap, so cache must hold that type
			// whenever a save is started.
			intent.putExtra("com.example.christmassongsoffline.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
			// The pending name is recorded before the job starts so that the saver's reply can be
			// matched against it.
			saving = true;
			pendingSaveFileName = fileName;
			startService(intent);
		}
	}

	@Override
	public final CacheItem getCacheItem(String fromUri)
	{
		return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return cache != null ? cache.getCachePath() : "";
	}

	@Override
	public final void setListener(CacheListener.OnStatusChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if(cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status)
	{
		if(cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status)
	{
		if(cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath)
	{
		if(cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setDownloaded(String fromUri, boolean downloaded)
	{
		if(cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	/**
	 * Returns true when an existing file was announced or a download job was started. It returns
	 * false for a null or empty URI, a missing map, or storage that is not writable.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
	{
		if(cache != null && fromUri!= null && fromUri.length() > 0)
		{
			// An existing file is reused only when overwrite is false. If the recorded file is
			// gone from disk, the code falls through to a fresh download.
			if(!overwrite && cache.hasCachedFile(fromUri)) {
				// file is already downloaded
				final String filePath = cache.getFilePath(fromUri);

				if(new File(filePath).exists())
				{
					// The item is marked READY and listeners get its path, with autoplay passed on
					// unchanged.
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					final Intent intent = new Intent();
					intent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.christmassongsoffline.extra.FROM_URI", fromUri);
					intent.putExtra("com.example.christmassongsoffline.extra.TO_PATH", filePath);
					intent.putExtra("com.example.christmassongsoffline.extra.AUTOPLAY", autoplay);

					sendBroadcast(intent);

					return true;
				}
			}

			// The writable check comes after the cached-file branch, so an existing file can still
			// be served when storage is read-only.
			if(CachePolicy.isStorageWritable()) {
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// The return value of mkdirs is not checked, because the directory may already
				// exist.
				final File cacheDir = new File(cache.getCachePath());
				cacheDir.mkdirs();
				// The target path is built by the map and stored before the job starts, so later
				// getFilePath and hasCachedFile lookups for this URI find it.
				final String newFilePath = cache.makeFilePath(fromUri);
				cache.setFilePath(fromUri, newFilePath);

				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.christmassongsoffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.christmassongsoffline.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.example.christmassongsoffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.christmassongsoffline.extra.AUTOPLAY", autoplay);
				// The downloader is always told OVERWRITE false. The overwrite argument of this
				// method only decides whether an existing cached copy is skipped.
				intent.putExtra("com.example.christmassongsoffline.extra.OVERWRITE", false);
				final ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra("com.example.christmassongsoffline.extra.UNACCEPTABLE_MIME_TYPES", list);

				startService(intent);

				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the generic error with an empty FILE extra. It is used when no specific message is
	 * available.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.christmassongsoffline.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum name string (for example "DOWNLOADING"), so receivers get
	 * text rather than the enum.
	 */
	final void broadcastStatus(String fromUri, CacheItem.CacheState status)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.christmassongsoffline.extra.STATUS", status.name());
		intent.putExtra("com.example.christmassongsoffline.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean containsItem(String encodedFromUri)
	{
		return cache != null && cache.containsItem(encodedFromUri);
	}

	@Override
	public final boolean hasCachedFile(String encodedFromUri)
	{
		return cache != null && cache.hasCachedFile(encodedFromUri);
	}

	@Override
	public final CacheItem.CacheState getStatus(String encodedFromUri)
	{
		return cache != null ? cache.getStatus(encodedFromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getFilePath(String encodedFromUri)
	{
		return cache != null ? cache.getFilePath(encodedFromUri) : "";
	}

	@Override
	public final String getFileName(String encodedFromUri)
	{
		return cache != null ? cache.getFileName(encodedFromUri) : "";
	}

	@Override
	public final String makeFilePath(String encodedFromUri)
	{
		return cache != null ? cache.makeFilePath(encodedFromUri) : "";
	}

	/**
	 * Starts loading the cache from a file.
	 * @param fileName - name of the file to load
	 */
	final void loadCache( String fileName)
	{
		// Uses the same guard as saveCache. If the file being started is the queued one, the queue
		// is also cleared so the saver receiver does not load it again.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingLoadFileName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
			loading = true;
			pendingLoadFileName = fileName;
			startService(intent);
			if (fileName.equals(queuedLoadFileName))
				queuedLoadFileName = "";
		}
	}

	/**
	 * Handles three cases: nothing is loaded yet, so it loads now; a different file is loaded, so
	 * it queues the new name and saves the current one first; the same file is loaded, so nothing
	 * happens. Example: with cacheFileName "a.dat", requestCache("b.dat") queues "b.dat" and saves
	 * "a.dat", and the SAVED reply for "a.dat" then calls loadCache("b.dat"). fileName must not be
	 * null.
	 */
	public final void requestCache( String fileName)
	{
		if(fileName.length() > 0) {
			if(cacheFileName == null || cacheFileName.length() == 0) {
				// current cache is NOT fetched yet
				loadCache(fileName);
			}
			else {
				// need to save currently loaded cache
				// check if currently loaded cache is NOT the same as requested
				if(!fileName.equals(cacheFileName)) {
					// The queue is set before saveCache so that it is in place when the save reply
					// arrives.
					queuedLoadFileName = fileName;
					saveCache(cacheFileName);
				}
				else {
					// requested cache is already loaded
					queuedLoadFileName = "";
				}
			}
		}
	}

	/**
	 * Cancels the download if the item is currently downloading.
	 * Queued items are left as they are.
	 * @param encodedFromUri - cache key
	 */
	public final void cancelDownload(String encodedFromUri)
	{
		// Only a DOWNLOADING item gets a CANCEL sent to FileDownloader, and no other state is
		// changed here. The CANCELLED status is applied later, when the downloader's CANCELLED
		// broadcast reaches FileDownloaderReceiver.
		if(cache != null && encodedFromUri!= null && encodedFromUri.length() > 0)
		{
			final CacheItem.CacheState status = cache.getStatus(encodedFromUri);

			if(status == CacheItem.CacheState.QUEUED)
			{

			}
			else if(status == CacheItem.CacheState.DOWNLOADING)
			{
				// The CANCEL action and the explicit FileDownloader component are both set in the
				// constructor, so the intent reaches the same service that runs the download.
				final Intent intent = new Intent("com.example.christmassongsoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.christmassongsoffline.extra.FROM_URI", encodedFromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Deletes the cached file and marks the item as not downloaded.
	 */
	public final boolean deleteFile(String encodedFromUri)
	{
		// Returns false when a precondition fails and true otherwise. True is also returned when
		// the path is empty. The deletion itself finishes in DeleteFileTask, and its outcome is
		// reported only by the DELETED or ERROR broadcast.
		if(cache != null && encodedFromUri!= null && encodedFromUri.length() > 0 && CachePolicy.isStorageWritable() &&
				cache.hasCachedFile(encodedFromUri)) {

			final String path = cache.getFilePath(encodedFromUri);

			if (path != null && path.length() > 0)
			{
				final File file = new File(path);

				if (file.exists()) {
					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

						@Override
						public final void onResult(boolean success) {
							if (success) {
								// The item stays in the map with status READY, not NONE, after its
								// file is removed. The service's own setters skip a cache that
								// onDestroy has dropped meanwhile.
								setDownloaded(encodedFromUri, false);
								setStatus(encodedFromUri, CacheItem.CacheState.READY);
								final Intent intent = new Intent();
								intent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.example.christmassongsoffline.extra.FROM_URI", encodedFromUri);
								intent.putExtra("com.example.christmassongsoffline.extra.TO_PATH", path);
								sendBroadcast(intent);
							} else {
								// The message is a string resource formatted with the file path
								// and is sent with the URI as FILE.
								final String message = getString(R.string.unable_to_delete_file, path);
								final Intent intent = new Intent();
								intent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.example.christmassongsoffline.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.example.christmassongsoffline.extra.FILE", encodedFromUri);
								sendBroadcast(intent);
							}
						}
					}).execute(path);
				} else {
					// file does not exists!
					cache.setDownloaded(encodedFromUri, false);
					// When the file is already gone, the item is reset right away in the same way
					// as after a successful delete, but no DELETED broadcast is sent.
					cache.setStatus(encodedFromUri, CacheItem.CacheState.READY);
				}
			}
		}
		else {
            return false;
        }
		return true;
	}

	/**
	 * Shared by the saver and loader receivers to report a cancelled job together with its file
	 * name.
	 */
	final void broadcastCancelled(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this instance, through which bound clients
		// reach methods such as download and requestCache.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind rather than onBind when clients bind again
		// after all have unbound.
		return true;
	}

	/**
	 * The map is replaced when it is null or is the shared AudioCacheMap.EMPTY instance, so the
	 * service always starts with a map of its own.
	 */
	@Override
	public void onCreate()
	{
		// check if cache is ready
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// linking cache listener to ours
		cache.setListener(new CacheListener.OnStatusChangedListener()
		{
			@Override
			public final void onStatusChanged(String encodedFromUri, CacheItem.CacheState newStatus)
			{
				broadcastStatus(encodedFromUri, newStatus);
				if(listener != null) {
					listener.onStatusChanged(encodedFromUri, newStatus);
				}
			}
		});

		// check for listener to FileDownloader
		if(downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter(
					"com.example.christmassongsoffline.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.example.christmassongsoffline.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.example.christmassongsoffline.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.example.christmassongsoffline.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		// check for listener to AudioCacheSaver
		if(saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter(
					"com.example.christmassongsoffline.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.example.christmassongsoffline.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.example.christmassongsoffline.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);
				// Save tracking starts clear, so the first saveCache call is never blocked by an
				// old pending name.
				saving = false;
				pendingSaveFileName = "";
			}
		}

		// check for listener to AudioCacheLoader
		if(loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter(
					"com.example.christmassongsoffline.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.example.christmassongsoffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.example.christmassongsoffline.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				pendingLoadFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first and the pending names are cleared, so the final saveCache
	 * cannot be blocked as a duplicate. If no file was ever loaded, cacheFileName is "" and
	 * nothing is saved. No saver reply is received after this point, because its receiver is gone.
	 */
	@Override
	public void onDestroy()
	{
		// unregister FileDownloader listener
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// unregister AudioCacheSaver listener
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveFileName = "";
		}

		// unregister AudioCacheLoader listener
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			pendingLoadFileName = "";
		}

		// saves cache into a file
		saveCache(cacheFileName);

		// unlink cache-listener from cache
		if(cache != null) {
			// Detaching the listener stops the map from calling back into this service. With cache
			// set to null, later calls return their fallback values.
			cache.setListener(null);
		}

		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START only makes sure the service is running. SAVE_CACHE and LOAD_CACHE use the default
		// cache file name when FILENAME is missing or empty, and SET_ITEM has no effect.
		final String action = intent.getAction();

		if(!action.equals("com.example.christmassongsoffline.AudioCache.action.START"))
		{
			if(action.equals("com.example.christmassongsoffline.AudioCache.action.SAVE_CACHE"))
			{
				String file = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");

				if(file == null || file.length() == 0) {
					file = "com.example.christmassongsoffline_cache.dat";
				}

				saveCache(file);
			}
			else if(action.equals("com.example.christmassongsoffline.AudioCache.action.LOAD_CACHE"))
			{
				String file = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");

				if(file == null || file.length() == 0) {
					file = "com.example.christmassongsoffline_cache.dat";
				}

				loadCache(file);
			}
			else if(action.equals("com.example.christmassongsoffline.AudioCache.action.SET_ITEM"))
			{

			}
			else if(action.equals("com.sampledev.christmassongsoffline.AudioCache.action.DOWNLOAD"))
			{
				// DOWNLOAD and DELETE read FROM_URI and AUTOPLAY under the com.sampledev keys
				// while OVERWRITE is read under the com.example key, so senders must use exactly
				// these keys.
				final String fromUri = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.example.christmassongsoffline.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.sampledev.christmassongsoffline.extra.AUTOPLAY", false);

				download(fromUri, overwrite, autoplay);
			}
			else if(action.equals("com.sampledev.christmassongsoffline.AudioCache.action.DELETE"))
			{
				final String fromUri = intent.getStringExtra("com.sampledev.christmassongsoffline.extra.FROM_URI");

				deleteFile(fromUri);
			}
		}

		// do not recreate the service after it has been killed
		return Service.START_NOT_STICKY;
	}

	/*
	=================================================================================================
		FileDownloaderReceiver
	=================================================================================================
	 */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Turns downloader replies into status changes and AudioCache broadcasts. A reply is acted
         * on only when its URI is non-empty and present in the map, so replies for unknown items
         * are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.example.christmassongsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
	            final String fromUri = intent.getStringExtra("com.example.christmassongsoffline.extra.FROM_URI");
				// validate contract
	            if(fromUri != null && fromUri.length() > 0)
	            {
					// check if the cache contains the requested uri
		            if(cache.containsItem(fromUri)) {
			            final String toPath = intent.getStringExtra("com.example.christmassongsoffline.extra.TO_PATH");
			            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
			            final Intent downloadingIntent = new Intent();
			            downloadingIntent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.DOWNLOADING");
			            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            downloadingIntent.putExtra("com.example.christmassongsoffline.extra.FROM_URI", fromUri);
			            downloadingIntent.putExtra("com.example.christmassongsoffline.extra.TO_PATH", toPath);
			            sendBroadcast(downloadingIntent);
		            }
	            }
            }
            // This is a separate if rather than else-if, but the action strings differ, so at most
            // one branch runs for each intent.
            if("com.example.christmassongsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
	            final String fromUri = intent.getStringExtra("com.example.christmassongsoffline.extra.FROM_URI");
				// validate contract
	            if(fromUri != null && fromUri.length() > 0)
	            {
					// check if the cache contains the requested uri
		            if(cache.containsItem(fromUri)) {

			            final String toPath = intent.getStringExtra("com.example.christmassongsoffline.extra.TO_PATH");
			            // The downloaded flag is set before the DOWNLOADED status, so
			            // hasCachedFile answers true by the time the status is changed.
			            cache.setDownloaded(fromUri, true);
			            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
			            final boolean autoplay = intent.getBooleanExtra("com.example.christmassongsoffline.extra.AUTOPLAY", false);
			            final Intent downloadedIntent = new Intent();
			            downloadedIntent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.DOWNLOADED");
			            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            downloadedIntent.putExtra("com.example.christmassongsoffline.extra.FROM_URI", fromUri);
			            downloadedIntent.putExtra("com.example.christmassongsoffline.extra.TO_PATH", toPath);
			            downloadedIntent.putExtra("com.example.christmassongsoffline.extra.AUTOPLAY", autoplay);
			            sendBroadcast(downloadedIntent);
		            }
	            }
            }
            else if("com.example.christmassongsoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.christmassongsoffline.extra.FROM_URI");
                if(fromUri!= null && fromUri.length() > 0 && cache.containsItem(fromUri))
	            {
		            // Only the status changes here, and no dedicated AudioCache broadcast is sent
		            // for a cancelled download.
		            cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
	            }
            }
            else if("com.example.christmassongsoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
            	final String fromUri = intent.getStringExtra("com.example.christmassongsoffline.extra.FROM_URI");

            	if(fromUri!= null && fromUri.length() > 0 && cache.containsItem(fromUri))
	            {
		            cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

		            // The downloader's message is forwarded in the FILE extra of the AudioCache
		            // ERROR broadcast. Without a message, the generic error with an empty FILE is
		            // sent.
		            final String message = intent.getStringExtra("com.example.christmassongsoffline.extra.ERROR_MESSAGE");

		            if(message != null && message.length() > 0) {
			            final Intent errorIntent = new Intent();
			            errorIntent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.ERROR");
			            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            errorIntent.putExtra("com.example.christmassongsoffline.extra.FILE", message);
			            sendBroadcast(errorIntent);
		            }
		            else
			            broadcastError();

            	}
            }
        }
    }

	/*
	=================================================================================================
		AudioCacheSaverReceiver
	=================================================================================================
	 */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Handles three outcomes: saved, cancelled and failed. Each one announces itself, clears
         * the save tracking and then starts the queued load, so a requested cache switch goes
         * ahead even when saving fails. Replies whose file name differs from pendingSaveFileName
         * are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

			if("com.example.christmassongsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	// check if we should update our cache
	            final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
	            if(fileName != null && fileName.equals(pendingSaveFileName)) {
		            // we've just saved current cache
		            final Intent savedIntent = new Intent();
		            savedIntent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.SAVED");
		            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            savedIntent.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
		            sendBroadcast(savedIntent);
		            saving = false;
		            // Tracking is cleared before loadCache runs, so the state reflects the
		            // finished save when the next job starts.
		            pendingSaveFileName = "";

		            // now check if we ought to load another one?
		            if (queuedLoadFileName != null && queuedLoadFileName.length() > 0 ) {
			            loadCache(queuedLoadFileName);
			            // loadCache already clears the queue when it starts that file. This clear
			            // also empties the queue when loadCache skipped the name because a load of
			            // it was already pending.
			            queuedLoadFileName = "";
		            }
	            }
			} else if("com.example.christmassongsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// check if we should update our cache
	            final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
	            if(fileName != null && fileName.equals(pendingSaveFileName)) {
		            // saving of current cache was cancelled
		            broadcastCancelled(fileName);
		            saving = false;
		            pendingSaveFileName = "";

		            // now check if we ought to load another one?
		            if (queuedLoadFileName != null && queuedLoadFileName.length() > 0 ) {
			            loadCache(queuedLoadFileName);
			            queuedLoadFileName = "";
		            }
	            }
            } else if("com.example.christmassongsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// check if we should update our cache
	            final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
	            if(fileName != null && fileName.equals(pendingSaveFileName)) {
		            // saving of current cache failed
		            broadcastError();
		            saving = false;
		            pendingSaveFileName = "";

		            // now check if we ought to load another one?
		            if (queuedLoadFileName != null && queuedLoadFileName.length() > 0 ) {
			            loadCache(queuedLoadFileName);
			            queuedLoadFileName = "";
		            }
	            }
            }
        }
    }

	/*
	=================================================================================================
		AudioCacheLoaderReceiver
	=================================================================================================
	 */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Only LOADED changes data. Cancelled and failed loads keep the previous map and
         * cacheFileName and just announce the outcome.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

			if("com.example.christmassongsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	// check if we should update our cache
	            final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
	            if(fileName != null && fileName.equals(pendingLoadFileName)) {
					// load cache OK
		            cacheFileName = fileName;
		            // The map carried in the reply replaces cache, so the forwarding listener has
		            // to be attached to it again below, otherwise its status changes would go
		            // nowhere.
		            cache = (AudioCacheMap) intent.getParcelableExtra("com.example.christmassongsoffline.extra.AUDIO_CACHE");

		            // Clears the queue when it names the file just loaded, so the saver receiver
		            // does not load it a second time.
		            if (fileName.equals(queuedLoadFileName))
			            queuedLoadFileName = "";

					// linking cache listener to ours
					cache.setListener(new CacheListener.OnStatusChangedListener()
					{
						@Override
						public final void onStatusChanged(String encodedFromUri, CacheItem.CacheState newStatus)
						{
							broadcastStatus(encodedFromUri, newStatus);
							if(listener != null) {
								listener.onStatusChanged(encodedFromUri, newStatus);
							}
						}
					});

		            final Intent loadedIntent = new Intent();
		            loadedIntent.setAction("com.example.christmassongsoffline.AudioCache.broadcast.LOADED");
		            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            loadedIntent.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
		            sendBroadcast(loadedIntent);
		            // Load tracking is cleared only after LOADED has been broadcast, so a new
		            // loadCache of the same name made before this point would still be treated as
		            // a duplicate.
		            loading = false;
		            pendingLoadFileName = "";
	            }
			} else if("com.example.christmassongsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// check if we should update our cache
	            final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
	            if(fileName != null && fileName.equals(pendingLoadFileName)) {
	            	// loading of cache was cancelled
		            broadcastCancelled(fileName);
		            loading = false;
		            pendingLoadFileName = "";
	            }
            } else if("com.example.christmassongsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// check if we should update our cache
	            final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
	            if(fileName != null && fileName.equals(pendingLoadFileName)) {
	            	// loading of cache failed
		            broadcastError();
		            loading = false;
		            pendingLoadFileName = "";
	            }
            }
        }
    }
}
