/*
 * Loads a GIF asset into an ImageView as a started GifAnimationDrawable. load takes the cache
 * service from the Protostyle singleton and runs a GifLoadingTask on the thread pool. The task
 * downloads the file and builds the drawable in the background, then sets it on the view and
 * reports to the callback on the main thread. With async false the caller also blocks until the
 * background work ends.
 */
package com.ixletec.protostyle.util;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.ixletec.protostyle.AssetsCacheService;
import com.ixletec.protostyle.Protostyle;

import java.io.File;
import java.lang.ref.WeakReference;

public class GifImageViewLoader
{
	private static String TAG = GifImageViewLoader.class.getSimpleName();
	private static String ERROR_TEMPLATE = "Error loading asset '%s'.";

	private GifImageViewLoader()
	{
		// hide the constructor
	}

	public static void load(ImageView imageView, String resolvedPath, Rect bounds, boolean async,
			final LoadingCallback<GifAnimationDrawable> callback)
	{
		// Without a cache service nothing is started, and the callback, if any, gets an
		// IllegalStateException instead.
		final AssetsCacheService cacheService = Protostyle.getInstance().getAssetsCacheService();
		if (cacheService != null)
		{
			GifLoadingTask loadingTask = new GifLoadingTask(
					cacheService,
					resolvedPath,
					bounds,
					imageView,
					callback);
			
			loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			if (async == false)
			{
				try
				{
					// get() waits only for doInBackground; onPostExecute, which sets the drawable
					// and calls the callback, still runs afterwards on the main thread.
					loadingTask.get();
				}
				catch (Exception e)
				{
					// download failed
					ProtostyleLog.e(TAG, e, ERROR_TEMPLATE, resolvedPath);

					if (callback != null)
					{
						callback.onError(e);
					}
				}
			}
		}
		else
		{
			ProtostyleLog.e(TAG, "Could not load GIF. Cache service was null.");

			if (callback != null)
			{
				callback.onError(new IllegalStateException("Cache service was null"));
			}
		}
	}

	/**
	 * Downloads and shows the GIF on the calling thread and reports the downloaded File, not the
	 * drawable, to its callback; a null file is ignored silently.
	 */
	private static void doLoad(ImageView imageView, String resolvedPath,
			Rect bounds, boolean async, LoadingCallback<File> callback, AssetsCacheService cacheService) throws Exception
	{
		File gifFile = cacheService.downloadAssetContent(resolvedPath);

		if (gifFile != null)
		{
			GifAnimationDrawable drawable = new GifAnimationDrawable(
					gifFile, bounds, !async);

			imageView.setImageDrawable(drawable);
			drawable.start();

			if (callback != null)
			{
				callback.onLoaded(gifFile);
			}
		}
	}

	private static class GifLoadingTask extends AsyncTask<String, Void, GifAnimationDrawable>
	{
		private AssetsCacheService cacheService;
		private String gifPath;
		private Rect bounds;
		/**
		 * Held weakly so a pending task does not keep the view alive; a view collected before
		 * onPostExecute counts as a failure.
		 */
		private WeakReference<ImageView> imageViewRef;
		private LoadingCallback<GifAnimationDrawable> callback;

		public GifLoadingTask(AssetsCacheService cacheService, String gifPath, Rect bounds, 
				ImageView imageView, LoadingCallback<GifAnimationDrawable> callback)
		{
			super();

			this.cacheService = cacheService;
			this.gifPath = gifPath;
			this.bounds = bounds;
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.callback = callback;
		}

		@Override
		protected GifAnimationDrawable doInBackground(String... params)
		{
			// Any download or decoding exception is logged here and becomes a null result, so
			// failures reach the callback only as the generic error in onPostExecute.
			GifAnimationDrawable drawable = null;

			try
			{
				File gifFile = cacheService.downloadAssetContent(gifPath);
				if (gifFile != null)
				{
					drawable = new GifAnimationDrawable(gifFile, bounds, false);
				}
			}
			catch (Exception e)
			{
				ProtostyleLog.e(TAG, e, "Error while loading a GIF resource");
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(GifAnimationDrawable drawable)
		{
			ImageView imageView = imageViewRef.get();
			if ((drawable != null) && (imageView != null))
			{
				imageView.setImageDrawable(drawable);
				drawable.start();

				if (callback != null)
				{
					callback.onLoaded(drawable);
				}
			}
			else
			{
				if (callback != null)
				{
					callback.onError(new IllegalStateException("Error loading GIF"));
				}
			}
		}
	}
}
