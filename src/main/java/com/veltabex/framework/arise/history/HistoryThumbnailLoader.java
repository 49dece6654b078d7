package com.veltabex.framework.arise.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veltabex.framework.arise.download.DownloadManager;
import com.veltabex.framework.arise.download.DownloadRequest;
import com.veltabex.framework.arise.utils.FileManager;
import com.veltabex.framework.arise.utils.SALog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows entry posters as thumbnails in list rows. A poster is read from the poster directory,
 * under the file name {@link DownloadRequest} gives it (where the entry layouts save posters),
 * and is downloaded there first when it is absent or empty.
 *
 * The file work runs on one background thread shared by all loaders, so two rows never download
 * the same poster at once. Each view is tagged with the URL it was last asked to show, and a
 * finished image is set only if the view still wants it, so a recycled row never gets the image of
 * the row it showed before.
 */
public class HistoryThumbnailLoader {

    private static final String TAG = "SA-sdk.ThumbnailLoader";

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private Context mContext;
    private Handler mMainHandler;

    public HistoryThumbnailLoader(Context context) {
        mContext = context;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Clears the view, then shows the poster of the given URL in it once the poster is on disk.
     *
     * @param posterUrl non-empty poster URL
     * @param imageView view to show the poster in
     */
    @MainThread
    public void displayImage(final String posterUrl, final ImageView imageView) {
        imageView.setTag(posterUrl);
        imageView.setImageDrawable(null);

        // The size is read here on the UI thread; 0 when neither the view nor its layout knows it.
        int targetSize = Math.max(imageView.getWidth(), imageView.getHeight());
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (targetSize <= 0 && params != null) {
            targetSize = Math.max(params.width, params.height);
        }
        final int thumbnailSize = targetSize;

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap thumbnail = loadThumbnail(posterUrl, thumbnailSize);
                if (thumbnail == null) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (posterUrl.equals(imageView.getTag())) {
                            imageView.setImageBitmap(thumbnail);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the background thread: downloads the poster if needed and decodes it, scaled down
     * by a power of two while it stays at least thumbnailSize on each side.
     *
     * @return the decoded poster, null when it cannot be had
     */
    private Bitmap loadThumbnail(String posterUrl, int thumbnailSize) {
        File posterDirectory = FileManager.sharedManager().getPosterDirectory(mContext);
        if (posterDirectory == null) {
            SALog.e(TAG, "Cannot show thumbnail (reason: no poster directory).");
            return null;
        }
        DownloadRequest request = new DownloadRequest(posterUrl, posterDirectory, null);
        File posterFile = request.getOutputFile();
        if (posterFile == null) {
            SALog.e(TAG, "Cannot show thumbnail (reason: no file name for " + posterUrl + ").");
            return null;
        }
        if (!posterFile.isFile() || posterFile.length() == 0) {
            DownloadManager.sharedManger().startSync(request);
            if (!posterFile.isFile() || posterFile.length() == 0) {
                SALog.e(TAG, "Cannot show thumbnail (reason: download failed for " + posterUrl + ").");
                return null;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(posterFile.getAbsolutePath(), options);
        int sampleSize = 1;
        if (thumbnailSize > 0) {
            while (options.outWidth / (sampleSize * 2) >= thumbnailSize
                    && options.outHeight / (sampleSize * 2) >= thumbnailSize) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(posterFile.getAbsolutePath(), options);
    }
}
