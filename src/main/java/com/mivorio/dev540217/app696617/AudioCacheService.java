/*
 * Android service, both bound and started, that holds a map from source keys to cache items and
 * coordinates three helper services through intents and broadcasts. The PendingCacheTask queries
 * and setters are forwarded to the map. Saving and loading the whole map go to a saver service and
 * a loader service. Receivers registered in onCreate match each reply against savingFileName or
 * loadingFileName and then clear that marker. Downloads go to a downloader service, whose
 * broadcasts update each item's state and are re-sent under AudioCache actions. Status changes
 * from the map are broadcast as STATUS_CHANGE and then passed to the optional listener.
 */
package com.mivorio.dev540217.app696617;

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

public class AudioCacheService extends Service implements PendingCacheTask {

    /**
     * Name of the cache file whose map is held now. It is set only when the loader reports LOADED
     * and is saved back in onDestroy; empty means nothing has been loaded, which requestCache
     * checks.
     */
    private String loadedFileName;
    /**
     * File to load once the current save finishes, whether the save succeeds, is cancelled or
     * fails. Empty means no switch is waiting.
     */
    private String pendingFileName;

    private boolean saving;
    /**
     * Name of the save in progress. startSave ignores a second request for this same name, and
     * saver replies that carry any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    private boolean loading;
    /**
     * Name of the load in progress. loadCache ignores a repeat request for it, and loader replies
     * for other names are ignored.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    private StatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Starts as a fresh map, is replaced by the loader's map after each LOADED reply, and is set
     * to null in onDestroy. The delegating methods below check for null.
     */
    private PendingCacheTask cacheMap = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Starting with empty strings lets requestCache and the saver receiver test length without
     * meeting null before any file is named.
     */
    public AudioCacheService() {
        loadedFileName = "";
        pendingFileName = "";
    }

    /**
     * Generic failure broadcast for saver, loader and downloader errors that carry no message. The
     * FILE extra is always sent empty.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * The status travels as the enum constant's name() string, so a receiver can turn it back into
     * the enum with valueOf.
     */
    void broadcastStatus(String file, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FILE", file);
        sendBroadcast(broadcast);
    }

    /**
     * Cancellations carry the name under the FILENAME extra, while the error and status broadcasts
     * use FILE.
     */
    void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }

    /**
     * Each delegating method forwards to cacheMap. After onDestroy has nulled it, they return
     * false, NONE, an empty string or CacheItem.empty() instead of throwing.
     */
    @Override
    public boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    @Override
    public boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return cacheMap != null ? cacheMap.getStatus(key) : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public String getTempPath(String key) {
        return cacheMap != null ? cacheMap.getTempPath(key) : "";
    }

    @Override
    public String createFilePath(String sourceUri) {
        return cacheMap != null ? cacheMap.createFilePath(sourceUri) : "";
    }

    @Override
    public String getCachePath() {
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    /**
     * This listener is not handed to the map. The map's own listener, attached in onCreate and
     * after each load, calls it after broadcasting.
     */
    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * After onDestroy these setters do nothing and report nothing.
     */
    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(key, progress, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public void setFilePath(String key, String filePath) {
        if (cacheMap != null)
            cacheMap.setFilePath(key, filePath);
    }

    @Override
    public void setComplete(String key, boolean ready) {
        if (cacheMap != null)
            cacheMap.setComplete(key, ready);
    }

    @Override
    public CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Bound clients get a binder that wraps this instance, so they can call requestCache, download
     * and the other public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null map or the EMPTY constant is swapped for a fresh map, so that the setters below
        // never write into EMPTY.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap();

        // Every status change becomes a STATUS_CHANGE broadcast first and then reaches the client
        // listener, if one is set.
        cacheMap.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(final String key, final CacheItem.CacheState status) {
                broadcastStatus(key, status);
                if (listener != null) listener.onStatusChanged(key, status);
            }
        });

        // The null check stops a second registration of the same receiver. One filter covers all
        // four downloader outcomes.
        if (downloaderReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev540217.app696617.FileDownloader.broadcast.DOWNLOADED");
            intent.addAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.DOWNLOADING");
            intent.addAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.CANCELLED");
            intent.addAction("com.mivorio.dev540217.app696617.FileDownloader.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intent);
        }

        // The save markers are reset only when the receiver is first registered.
        if (saverReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev540217.app696617.AudioCacheSaver.broadcast.SAVED");
            intent.addAction("com.mivorio.dev540217.app696617.AudioCacheSaver.broadcast.CANCELLED");
            intent.addAction("com.mivorio.dev540217.app696617.AudioCacheSaver.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intent);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intent = new IntentFilter("com.mivorio.dev540217.app696617.AudioCacheLoader.broadcast.LOADED");
            intent.addAction("com.mivorio.dev540217.app696617.AudioCacheLoader.broadcast.CANCELLED");
            intent.addAction("com.mivorio.dev540217.app696617.AudioCacheLoader.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intent);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later the receiver is registered as not exported, so only
     * broadcasts from this app reach it. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save below, so the saver's reply no
        // longer reaches this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // This runs after savingFileName has been cleared, so the same-name check cannot block it.
        // It must come before cacheMap is nulled, because startSave needs the map. With nothing
        // loaded, the empty name makes it do nothing.
        startSave(loadedFileName);

        if (cacheMap != null) cacheMap.setListener(null);
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        int result = START_NOT_STICKY;
        String action = intent.getAction();
        // START and SET_ITEM deliberately do nothing here. For SAVE_CACHE and LOAD_CACHE, a
        // missing or empty FILENAME extra falls back to the default cache file name.
        if (action.equals("com.mivorio.dev540217.app696617.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev540217.app696617.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
            if (file == null || file.length() == 0) file = "com.mivorio.dev540217.app696617_cache.dat";
            startSave(file);
        } else if (action.equals("com.mivorio.dev540217.app696617.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
            if (file == null || file.length() == 0) file = "com.mivorio.dev540217.app696617_cache.dat";
            loadCache(file);
        } else if (action.equals("com.mivorio.dev540217.app696617.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD")) {
            String source = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the sender leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app696617.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
            download(source, overwrite, autoPlay);
        } else if (action.equals("com.mivorio.dev540217.app696617.AudioCache.action.DELETE")) {
            String source = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
            deleteItem(source);
        }

        return result;
    }

    // Saver

    private void startSave(String file) {
        // Nothing happens for an empty name, after onDestroy, or when this same file is already
        // being saved. For example, two startSave("a.dat") calls before SAVED arrives start only
        // one saver run. The map itself travels as a parcelable extra.
        if (file != null &&
                file.length() > 0 &&
                cacheMap != null &&
                !file.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.FILENAME", file);
            saving = true;
            savingFileName = file;
            startService(intent);
        }
    }

    /**
     * All three saver outcomes clear the save markers and then start any pending load. A switch
     * requested through requestCache therefore goes ahead even if the save of the old file was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FILENAME", file);
                    sendBroadcast(broadcast);

                    saving = false;
                    savingFileName = "";

                    // loadCache clears pendingFileName itself when the names match; clearing it
                    // again here covers the case where loadCache skips because that file is
                    // already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {

                    broadcastCancelled(file);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {

                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // Loader

    void loadCache(String file) {
        // The same guards as startSave apply, keyed on loadingFileName. Only the file name is
        // sent; the loaded map comes back in the LOADED broadcast.
        if (file != null &&
                file.length() > 0 &&
                cacheMap != null &&
                !file.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.FILENAME", file);
            loading = true;
            loadingFileName = file;
            startService(intent);

            // This drops a waiting switch that this call has now started, so the saver receiver
            // will not load the same file a second time.
            if (file.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * key must be non-null. Trace: with "a.dat" loaded, requestCache("b.dat") sets pending to
     * "b.dat" and saves "a.dat"; the saver's reply for "a.dat" then calls loadCache("b.dat").
     * Requesting "a.dat" again only clears any pending switch. With nothing loaded, the file is
     * loaded at once without a save.
     */
    public void requestCache(String key) {
        if (key.length() > 0) {
            if (loadedFileName == null ||
                    loadedFileName.length() == 0) {
                loadCache(key);
            } else if (!key.equals(loadedFileName)) {
                pendingFileName = key;
                startSave(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Only replies naming the file being loaded are acted on. Cancel and error leave the current
     * map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    loadedFileName = file;
                    // The whole map is replaced by the one in the broadcast. The listener must be
                    // attached again below, because this service has not set one on the new
                    // object.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev540217.app696617.extra.AUDIO_CACHE");
                    if (file.equals(pendingFileName)) pendingFileName = "";

                    cacheMap.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String key, final CacheItem.CacheState status) {
                            broadcastStatus(key, status);
                            if (listener != null) listener.onStatusChanged(key, status);
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FILENAME", file);
                    sendBroadcast(broadcast);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev540217.app696617.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {

                    broadcastCancelled(file);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev540217.app696617.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {

                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // Downloader

    public boolean download(final String source, boolean overwrite, boolean autoPlay) {
        // Returns false, and starts nothing, for a null or empty source or after onDestroy.
        if (cacheMap == null ||
                source == null ||
                source.length() <= 0) return false;

        // A cache hit needs three things: no overwrite, an item marked cached, and its file still
        // on disk. Then the item is set to READY and ALREADY_IN_CACHE is broadcast with the path
        // and autoPlay, and no download starts. If the file is missing, the code falls through and
        // downloads again.
        if (!overwrite &&
                cacheMap.isCached(source)) {
            String file = cacheMap.getFilePath(source);
            if (new File(file).exists()) {

                cacheMap.setStatus(source, CacheItem.CacheState.READY);

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", source);
                broadcast.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", file);
                broadcast.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", autoPlay);
                sendBroadcast(broadcast);

                return true;
            }
        }

        if (!CacheSettings.isStorageAvailable()) return false;

        // The item is marked QUEUED before the directory and path exist. The path created for the
        // source is stored first and then read back for TO_PATH, so the downloader writes exactly
        // where the map points.
        cacheMap.setStatus(source, CacheItem.CacheState.QUEUED);

        new File(cacheMap.getCachePath()).mkdirs();
        cacheMap.setFilePath(source, cacheMap.createFilePath(source));

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", source);
        intent.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", cacheMap.getFilePath(source));
        intent.putExtra("com.mivorio.dev540217.app696617.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.mivorio.dev540217.app696617.extra.OVERWRITE", false);
        // The Accept header asks for audio, and text/html goes to the downloader as the only
        // unacceptable type.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev540217.app696617.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        return true;
    }

    /**
     * Only a download in the DOWNLOADING state gets a CANCEL action, sent to the downloader and
     * addressed by source. The final state arrives later through its CANCELLED broadcast.
     */
    public void cancelDownload(String source) {
        if (cacheMap == null ||
                source == null ||
                source.length() <= 0) return;

        CacheItem.CacheState status = cacheMap.getStatus(source);
        if (status == CacheItem.CacheState.QUEUED) {
            // queued items are left as they are
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev540217.app696617.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", source);
            startService(intent);
        }
    }

    public boolean deleteItem(final String source) {
        // Returns false when the map is gone, the source is empty, storage is unavailable or the
        // item is not cached. Otherwise it returns true before any asynchronous delete has
        // finished; the outcome arrives as a DELETED or ERROR broadcast.
        if (cacheMap == null ||
                source == null ||
                source.length() <= 0 ||
                !CacheSettings.isStorageAvailable() ||
                !cacheMap.isCached(source)) return false;

        final String file = cacheMap.getFilePath(source);

        // A cached item with no recorded path is treated as already deleted, so nothing is
        // changed.
        if (file == null || file.length() <= 0) return true;

        if (new File(file).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    if (success) {
                        // The item stays in the map but is marked incomplete with status READY, so
                        // a later download call will fetch it again.
                        cacheMap.setComplete(source, false);
                        cacheMap.setStatus(source, CacheItem.CacheState.READY);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.DELETED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", source);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", file);
                        sendBroadcast(broadcast);
                    } else {

                        // The user-facing message is built from a string resource with the file
                        // path filled in; the FILE extra carries the source, not the path.
                        String message = getString(R.string.unable_to_delete_file, file);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FILE", source);
                        sendBroadcast(broadcast);
                    }
                }
            });
            task.execute(file);
        } else {
            // The file is already gone from disk, so the map is updated at once and no DELETED
            // broadcast is sent.
            cacheMap.setComplete(source, false);
            cacheMap.setStatus(source, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Each branch acts only for sources the map already holds and ignores the rest. TO_PATH and
     * AUTOPLAY are echoed from the downloader's broadcast, not taken from the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
                if (from != null && from.length() > 0 && cacheMap.hasItem(from)) {
                    String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.TO_PATH");

                    cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", from);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", file);
                    sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev540217.app696617.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
                if (from != null && from.length() > 0 && cacheMap.hasItem(from)) {
                    String file = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.TO_PATH");

                    // The item is marked complete as well as DOWNLOADED, so isCached lets later
                    // download calls take the cache-hit path.
                    cacheMap.setComplete(from, true);
                    cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", from);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.TO_PATH", file);
                    broadcast.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev540217.app696617.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
                if (from != null && from.length() > 0 && cacheMap.hasItem(from)) {

                    // Only the item's status changes here. Unlike saver and loader cancellations,
                    // no AudioCache CANCELLED broadcast is sent.
                    cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev540217.app696617.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.FROM_URI");
                if (from != null && from.length() > 0 && cacheMap.hasItem(from)) {

                    cacheMap.setStatus(from, CacheItem.CacheState.ERROR);

                    // The downloader's message is forwarded when it is present; otherwise the
                    // generic error broadcast with an empty FILE extra is sent.
                    String error = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app696617.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE", error);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
