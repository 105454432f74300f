/*
 * Loads, downloads and caches picture bitmaps off the UI thread and delivers them back on the UI
 * thread through completion callbacks. Local pictures are decoded from their file path on a
 * manager queue. Remote ones are looked up by URL in the database's cache-image list; when absent
 * they are downloaded on a separate network queue, recorded in the database, and then decoded back
 * on the manager queue. Each hop of a getImage request goes through a GetImageTask, which
 * remembers what it posted so cancel can withdraw it, and which lets the final callback run at
 * most once. Decoded bitmaps share a static, memory-bounded LRU cache keyed by file path, and
 * createImage hands out new uniquely named files after registering them in the database.
 */
package com.jalvivia.yards.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LongSparseArray;
import android.util.LruCache;

import com.jalvivia.yards.DispatchQueue;
import com.jalvivia.yards.FileLog;
import com.jalvivia.yards.Main;
import com.jalvivia.yards.data.database.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class ImageManager {

    /**
     * Tracks one getImage request. Each posted step is recorded per queue, and every state change
     * happens while holding the task's own monitor, so cancel and complete cannot interleave. Once
     * mCompleted is set by either cancel or complete, further posts are silently dropped, which is
     * how a cancelled chain stops at its next hop.
     */
    public class GetImageTask {
        /**
         * Set by whichever of cancel or complete runs first; it is read and written only inside
         * synchronized blocks.
         */
        private volatile boolean mCompleted;

        /**
         * Runnables posted to the manager queue, kept so cancel can remove any that have not run
         * yet; no code here removes entries, so the list holds every step posted for this task.
         */
        private final List<Runnable> mRunnables = new ArrayList<>();
        private final List<Runnable> mNetworkRunnables = new ArrayList<>();
        private final List<Runnable> mMainRunnables = new ArrayList<>();

        /**
         * Records and posts the step under the lock, so a concurrent cancel either finds it in the
         * list and removes it, or runs first and causes it to be skipped.
         */
        private void runOnManagerThread(Runnable runnable) {
            synchronized (this) {
                if (!mCompleted) {
                    mRunnables.add(runnable);
                    mImageManagerQueue.postRunnable(runnable);
                }
            }
        }

        /**
         * Same record-then-post rule as runOnManagerThread, for the network queue used by
         * downloads.
         */
        private void runOnManagerNetworkThread(Runnable runnable) {
            synchronized (this) {
                if (!mCompleted) {
                    mNetworkRunnables.add(runnable);
                    mImageManagerNetworkQueue.postRunnable(runnable);
                }
            }
        }

        /**
         * Same record-then-post rule, for the UI thread where the final callback is delivered.
         */
        private void runOnUiThread(Runnable runnable) {
            synchronized (this) {
                if (!mCompleted) {
                    mMainRunnables.add(runnable);
                    Main.runOnUIThread(runnable);
                }
            }
        }

        /**
         * Withdraws every recorded step that has not started yet from its queue, then marks the
         * task done. A step already running, such as a download in progress, still finishes its
         * own work, but its next post is dropped and the completion callback is not invoked. A
         * second call, or a call after complete, does nothing.
         */
        public void cancel() {
            synchronized (this) {
                if (!mCompleted) {
                    for (Runnable runnable : mRunnables) {
                        mImageManagerQueue.cancelRunnable(runnable);
                    }
                    for (Runnable runnable : mNetworkRunnables) {
                        mImageManagerNetworkQueue.cancelRunnable(runnable);
                    }
                    for (Runnable runnable : mMainRunnables) {
                        Main.cancelRunOnUIThread(runnable);
                    }
                    mCompleted = true;
                }
            }
        }

        /**
         * Runs the final callback only if the task was neither cancelled nor already completed, so
         * there is at most one onPicture call per task. The callback executes while the lock is
         * held.
         */
        private void complete(Runnable runnable) {
            synchronized (this) {
                if (!mCompleted) {
                    runnable.run();
                    mCompleted = true;
                }
            }
        }

        public boolean isCompleted() {
            synchronized (this) {
                return mCompleted;
            }
        }

    }

    /**
     * Receives the newly allocated file on the UI thread, or null if path allocation or the
     * database insert threw.
     */
    public interface CreateImageCompletion {
        void onImageFile(File imageFile);
    }

    public interface ClearCacheCompletion {
        void onCleared();
    }

    /**
     * Receives the decoded bitmap on the UI thread, or null when any step failed; it is not called
     * once the task has been cancelled.
     */
    public interface GetImageCompletion {
        void onPicture(Bitmap image);
    }

    private static ImageManager mInstance;

    /**
     * Lazily creates the single instance. It is synchronized so that concurrent first calls cannot
     * create two managers, each with its own pair of DispatchQueues.
     */
    public static synchronized ImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageManager();
        }
        return mInstance;
    }

    private ImageManager() {
    }

    private static final int IMAGE_SIZE = 200;
    /**
     * Number of remote-image entries kept on disk. On each remote lookup, database entries at list
     * index 100 and beyond are deleted.
     */
    private static final int CACHE_SIZE = 100;

    /**
     * Maximum heap in kilobytes, matching the kilobyte units returned by sizeOf. For example, a
     * 256 MB heap gives 262144 KB, and cacheSize is then 32768 KB, one eighth of the heap.
     */
    private final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    private final static int cacheSize = maxMemory / 8;

    /**
     * Caller-supplied bitmaps keyed by a resource id. It is not size-limited, and no method here
     * removes entries.
     */
    private final static LongSparseArray<Bitmap> mConstBitmapCache = new LongSparseArray<>();
    /**
     * Shared by all requests in both getImage overloads and keyed by absolute file path only, so a
     * file has one entry regardless of the size requested.
     */
    private final static LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Charges each bitmap its byte count in KB, so the cache limit is a memory budget. A
            // 250x200 ARGB_8888 bitmap is 200000 bytes and is counted as 195.
            return value.getByteCount() / 1024;
        }

    };

    /**
     * Runs decoding and database work. The separate network queue below keeps slow downloads from
     * blocking local decodes and cache hits.
     */
    private DispatchQueue mImageManagerQueue = new DispatchQueue("ImageManagerQueue");
    private DispatchQueue mImageManagerNetworkQueue = new DispatchQueue("ImageManagerNetworkQueue");

    /**
     * Allocates a new image file path on the manager queue and registers it in the database before
     * reporting it, so the database already knows the path when the caller starts writing. Nothing
     * is created on disk here; the caller gets a File object to write into.
     */
    public void createImage(final CreateImageCompletion createImageCompletion) {
        mImageManagerQueue.postRunnable(new Runnable() {

            @Override
            public void run() {
                try {
                    AtomicReference<String> imagePathRef = new AtomicReference<>();
                    final File file = createNewImageFile(imagePathRef);
                    // The single-argument DbImage holds only the local path, with no remote URL.
                    DbImage dbImage = new DbImage(imagePathRef.get());

                    Database.getInstance().addImageSync(dbImage);

                    Main.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            createImageCompletion.onImageFile(file);
                        }

                    });
                } catch (Exception e) {
                    // Any failure, including the database insert, is reported as a null file on
                    // the UI thread, so the caller still receives one callback.
                    FileLog.e("Can't create local image file", e);

                    Main.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            createImageCompletion.onImageFile(null);
                        }

                    });
                }
            }

        });
    }

    /**
     * Returns null when nothing was stored for resId.
     */
    public Bitmap getConstBitmap(long resId) {
        return mConstBitmapCache.get(resId);
    }

    /**
     * Replaces any bitmap already stored under resId.
     */
    public void setConstBitmap(long resId, Bitmap bitmap) {
        mConstBitmapCache.put(resId, bitmap);
    }

    /**
     * Starts an asynchronous load of picture at a fixed 120x120 target and returns at once with a
     * task the caller can cancel. Local pictures are decoded straight from their file. Remote
     * pictures first go through the disk-cache trim and lookup, and possibly a download.
     */
    public GetImageTask getImage(final ItemPicture picture, final GetImageCompletion getImageCompletion) {
        final GetImageTask getImageTask = new GetImageTask();

        if (picture.isLocal()) {
            getImageTask.runOnManagerThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 120x120 is within the 256 limit in getBitmap, so results from this
                        // overload are stored in the memory cache.
                        final Bitmap bitmap = getBitmap(picture.getFilePath(), 120, 120);

                        // The result crosses to the UI thread and only there passes through
                        // complete. A cancel issued before this step runs either removes it from
                        // the queue or stops the callback.
                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(bitmap);
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        // Errors from decoding or caching become onPicture(null) through the same
                        // UI-thread complete path.
                        FileLog.e("Can't get local image file", e);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(null);
                                    }

                                });
                            }

                        });
                    }
                }

            });
        } else {
            getImageTask.runOnManagerThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The URL string is the disk-cache key, compared with each DbImage's
                        // remote field.
                        String remotePath = picture.getPhotoUrl();
                        // Trims the disk cache before searching it. The first CACHE_SIZE entries
                        // of the database list are kept, and every later one has its file and row
                        // deleted. With 130 entries, indices 100 to 129 (thirty images) are
                        // removed, and only the kept 100 are searched below.
                        List<DbImage> dbImageList = Database.getInstance().getCacheImagesSync();
                        List<DbImage> dbSavedImageList = new ArrayList<>();

                        for (int i = 0; i < dbImageList.size(); i++) {
                            DbImage dbImage = dbImageList.get(i);

                            if (i < CACHE_SIZE) {
                                dbSavedImageList.add(dbImage);
                            } else {
                                // A failed deletion is logged and skipped, so one bad entry does
                                // not abort the request.
                                try {
                                    File file = new File(dbImage.mPath);
                                    file.delete();
                                    Database.getInstance().deleteImageSync(dbImage);
                                } catch (Exception e) {
                                    FileLog.e("Can't delete cached image file", e);
                                }
                            }
                        }

                        String localPath = null;

                        // The first kept entry whose remote URL equals the picture's URL wins.
                        for (DbImage dbImage : dbSavedImageList) {
                            if (dbImage.mRemote.equals(remotePath)) {
                                localPath = dbImage.mPath;
                                break;
                            }
                        }

                        // On a cache miss the download moves to the network queue. The return
                        // below ends this manager-queue step before the cached-path decode, and
                        // the network chain delivers the callback instead.
                        if (localPath == null) {
                            getImageTask.runOnManagerNetworkThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // createNewImageFile reports the absolute path through
                                        // this reference while returning the File to write.
                                        AtomicReference<String> localPathRef = new AtomicReference<>();
                                        File localFile = createNewImageFile(localPathRef);
                                        // A malformed URL raises MalformedURLException, which is
                                        // an IOException, so it takes the download-failure branch.
                                        URL url = new URL(picture.getPhotoUrl());

                                        InputStream inputStream = url.openStream();
                                        FileOutputStream fileOutputStream = new FileOutputStream(localFile);

                                        // The whole response is written to the new file before
                                        // anything is recorded, so the database learns the path
                                        // only after the bytes are on disk.
                                        DataUtils.copyStream(inputStream, fileOutputStream);

                                        inputStream.close();
                                        fileOutputStream.close();

                                        final String localPath = localPathRef.get();

                                        // Returns to the manager queue for the database insert and
                                        // the decode, keeping database and bitmap work off the
                                        // network queue.
                                        getImageTask.runOnManagerThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    // Pairs the local path with the URL, so later
                                                    // lookups that scan the kept entries can match this
                                                    // URL and skip the download.
                                                    DbImage dbItemImage = new DbImage(localPath, picture.getPhotoUrl());
                                                    Database.getInstance().addImageSync(dbItemImage);

                                                    final Bitmap bitmap = getBitmap(dbItemImage.mPath, 120, 120);

                                                    getImageTask.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            getImageTask.complete(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getImageCompletion.onPicture(bitmap);
                                                                }

                                                            });
                                                        }

                                                    });
                                                } catch (Exception e) {
                                                    FileLog.e("Can't set cached image file", e);

                                                    getImageTask.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            getImageTask.complete(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getImageCompletion.onPicture(null);
                                                                }

                                                            });
                                                        }

                                                    });
                                                }
                                            }

                                        });
                                    } catch (IOException e) {
                                        // Download failures arrive here as IOException and are
                                        // reported as onPicture(null). No database row is added,
                                        // so a later request tries the download again.
                                        FileLog.e("Can't download image file", e);

                                        getImageTask.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                getImageTask.complete(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        getImageCompletion.onPicture(null);
                                                    }

                                                });
                                            }

                                        });
                                    }
                                }

                            });
                            return;
                        }

                        // Cache hit: the previously downloaded file is decoded with no network
                        // access.
                        final Bitmap bitmap = getBitmap(localPath, 120, 120);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(bitmap);
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        // Errors from the database lookup or the decode land here and are reported
                        // as onPicture(null).
                        FileLog.e("Can't get cached image file", e);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(null);
                                    }

                                });
                            }

                        });
                    }
                }

            });
        }

        return getImageTask;
    }

    /**
     * Same flow as the 120x120 overload, but the caller's widthPx and heightPx drive both the
     * sample size and whether the result enters the memory cache, which happens only when both are
     * at most 256.
     */
    public GetImageTask getImage(final ItemPicture picture, final int widthPx, final int heightPx, final GetImageCompletion getImageCompletion) {
        final GetImageTask getImageTask = new GetImageTask();

        if (picture.isLocal()) {
            getImageTask.runOnManagerThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A request above 256 in either dimension is not stored in the memory
                        // cache, though it may be served from an entry that a smaller request
                        // stored.
                        final Bitmap bitmap = getBitmap(picture.getFilePath(), widthPx, heightPx);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(bitmap);
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        FileLog.e("Can't get local image file", e);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(null);
                                    }

                                });
                            }

                        });
                    }
                }

            });
        } else {
            getImageTask.runOnManagerThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        String remotePath = picture.getPhotoUrl();
                        // Same trim-then-search of the disk cache as in the fixed-size overload.
                        List<DbImage> dbImageList = Database.getInstance().getCacheImagesSync();
                        List<DbImage> dbSavedImageList = new ArrayList<>();

                        for (int i = 0; i < dbImageList.size(); i++) {
                            DbImage dbImage = dbImageList.get(i);

                            if (i < CACHE_SIZE) {
                                dbSavedImageList.add(dbImage);
                            } else {
                                try {
                                    File file = new File(dbImage.mPath);
                                    file.delete();
                                    Database.getInstance().deleteImageSync(dbImage);
                                } catch (Exception e) {
                                    FileLog.e("Can't delete cached image file", e);
                                }
                            }
                        }

                        String localPath = null;

                        for (DbImage dbImage : dbSavedImageList) {
                            if (dbImage.mRemote.equals(remotePath)) {
                                localPath = dbImage.mPath;
                                break;
                            }
                        }

                        if (localPath == null) {
                            getImageTask.runOnManagerNetworkThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        AtomicReference<String> localPathRef = new AtomicReference<>();
                                        File localFile = createNewImageFile(localPathRef);
                                        URL url = new URL(picture.getPhotoUrl());

                                        InputStream inputStream = url.openStream();
                                        FileOutputStream fileOutputStream = new FileOutputStream(localFile);

                                        DataUtils.copyStream(inputStream, fileOutputStream);

                                        inputStream.close();
                                        fileOutputStream.close();

                                        final String localPath = localPathRef.get();

                                        getImageTask.runOnManagerThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    DbImage dbItemImage = new DbImage(localPath, picture.getPhotoUrl());
                                                    Database.getInstance().addImageSync(dbItemImage);

                                                    // The newly downloaded file is decoded at the
                                                    // requested size.
                                                    final Bitmap bitmap = getBitmap(dbItemImage.mPath, widthPx, heightPx);

                                                    getImageTask.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            getImageTask.complete(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getImageCompletion.onPicture(bitmap);
                                                                }

                                                            });
                                                        }

                                                    });
                                                } catch (Exception e) {
                                                    FileLog.e("Can't set cached image file", e);

                                                    getImageTask.runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            getImageTask.complete(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    getImageCompletion.onPicture(null);
                                                                }

                                                            });
                                                        }

                                                    });
                                                }
                                            }

                                        });
                                    } catch (IOException e) {
                                        FileLog.e("Can't download image file", e);

                                        getImageTask.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                getImageTask.complete(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        getImageCompletion.onPicture(null);
                                                    }

                                                });
                                            }

                                        });
                                    }
                                }

                            });
                            return;
                        }

                        final Bitmap bitmap = getBitmap(localPath, widthPx, heightPx);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(bitmap);
                                    }

                                });
                            }

                        });
                    } catch (Exception e) {
                        FileLog.e("Can't get cached image file", e);

                        getImageTask.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                getImageTask.complete(new Runnable() {

                                    @Override
                                    public void run() {
                                        getImageCompletion.onPicture(null);
                                    }

                                });
                            }

                        });
                    }
                }

            });
        }

        return getImageTask;
    }

    // Only bitmaps requested at up to 256x256 are kept in the memory cache.
    private static Bitmap getBitmap(String localPath, int w, int h) {
        // Looks up the path in the memory cache first. A miss decodes the file twice, once for
        // dimensions only and once with a power-of-two sample size, so a large photo is shrunk
        // during decoding rather than loaded whole.
        Bitmap bitmap = mBitmapCache.get(localPath);

        if (bitmap == null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: decodeFile returns no bitmap but fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);

            options.inSampleSize = calculateInSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            // If the file cannot be decoded this is null. For small requests, LruCache.put rejects
            // a null value by throwing NullPointerException, which the getImage callers catch and
            // report as onPicture(null).
            bitmap = BitmapFactory.decodeFile(localPath, options);

            if (w <= 256 && h <= 256) {
                mBitmapCache.put(localPath, bitmap);
            }
            return bitmap;
        } else if (bitmap != null) {
            // A cached bitmap smaller than requested is decoded again from the file.
            if (bitmap.getWidth() < w && bitmap.getHeight() < h) {
                if (bitmap.getHeight() > h && bitmap.getWidth() > w) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    mBitmapCache.put(localPath, bitmap);
                    return bitmap;
                }

                // The smaller cached entry is dropped before decoding again. For a request above
                // 256 it is simply left in place, and the larger bitmap is returned without being
                // cached.
                if (w <= 256 && h <= 256) {
                    mBitmapCache.remove(localPath);
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localPath, options);

                options.inSampleSize = calculateInSampleSize(options, w, h);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(localPath, options);

                if (w <= 256 && h <= 256) {
                    mBitmapCache.put(localPath, bitmap);
                }
            }

            // Otherwise the cached bitmap is returned unchanged, even if it is larger than asked.
            // A cached 250x200 entry serves a 120x120 request, and so does a 100x200 entry,
            // because only one of its sides is smaller.
            return bitmap;
        }

        return null;
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Picks the largest power of two that still leaves both halved source dimensions at or above
     * the target. For a 1000x800 image and a 120x120 target, the halves are 500 and 400: factor 1
     * passes, 2 gives 250 and 200, 4 gives 125 and 100, and 100 < 120 stops the loop, returning 4.
     * The decode is then about 250x200.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // A zero target would satisfy the loop test forever, so zero is replaced by 60 for either
        // side.
        if (reqWidth == 0) {
            reqWidth = 60;
        }

        if (reqHeight == 0) {
            reqHeight = 60;
        }

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight;
            int halfWidth;

            // outHeight or outWidth is 0 when the bounds pass could not read that dimension, and
            // 60 stands in for the half size. For width 1000, height 0 and a 60x60 target, the
            // halves are 500 and 60: factor 2 passes, 4 gives 30 < 60, and 2 is returned.
            if (height != 0) {
                halfHeight = height / 2;
            } else {
                halfHeight = 60;
            }

            if (width != 0) {
                halfWidth = width / 2;
            } else {
                halfWidth = 60;
            }

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Builds a random UUID-named .jpg path in the app-specific external pictures directory,
     * reports its absolute path through localPathRef and returns the File; nothing is written to
     * disk here. Callers write through the File and store the path string in the database record.
     */
    private File createNewImageFile(AtomicReference<String> localPathRef) {
        UUID uuid = UUID.randomUUID();
        String imageFileName = uuid.toString() + ".jpg";

        File storageDir = Main.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(storageDir, imageFileName);

        localPathRef.set(file.getAbsolutePath());

        return file;
    }

}
