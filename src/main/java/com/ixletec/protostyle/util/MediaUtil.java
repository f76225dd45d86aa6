/*
 * Downloads a media asset through the cache service and prepares a MediaPlayer with it, while
 * tracking the work in the shared download notifier. loadMedia registers the URL expression as a
 * pending MEDIA item and starts a MediaDownloadTask, which also listens to that notifier. The task
 * downloads in the background, prepares the player on the main thread, and removes the item when
 * preparation finishes or fails. Once the notifier reports no pending items of any type, the task
 * applies the saved playback parameters to the element and stops listening.
 */
package com.ixletec.protostyle.util;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;

import com.ixletec.protostyle.AssetsCacheService;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.element.MediaLayerElement;
import com.ixletec.protostyle.element.VideoLayerElement;
import com.ixletec.protostyle.util.ResourceDownloadNotifier.DownloadListener;
import com.ixletec.protostyle.util.ResourceDownloadNotifier.DownloadType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MediaUtil
{
	private static final String TAG = MediaUtil.class.getSimpleName();

	/**
	 * Element, expression and player must all be non-null, or an IllegalArgumentException is
	 * thrown before anything is registered; params is not checked here but is read later in
	 * onDownloadRemoved, so a null map fails there.
	 */
	public static void loadMedia(MediaLayerElement mediaLayerElement, String mediaUrlExpression,
			MediaPlayer mediaPlayer, Map<String, String> params)
	{
		if ((mediaLayerElement != null) &&
				(mediaUrlExpression != null) &&
				(mediaPlayer != null))
		{
			// The raw expression is the item key, and every removal in the task uses the same
			// string, so each removal matches this addition.
			Protostyle.getDownloadNotifier()
					.addDownloadItem(mediaUrlExpression, DownloadType.MEDIA);

			MediaDownloadTask downloadTask = new MediaDownloadTask(
					mediaLayerElement,
					mediaUrlExpression,
					mediaPlayer,
					params);
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			throw new IllegalArgumentException("Could not load a media. A required parameter was null.");
		}
	}

	// =========================================================================
	// Inner and Anonymous Classes
	// =========================================================================

	private static class MediaDownloadTask extends AsyncTask<Void, Void, File>
			implements DownloadListener
	{
		private MediaLayerElement mediaLayerElement;
		private MediaPlayer mediaPlayer;
		private Map<String, String> mediaLayerParams;
		/**
		 * mediaUrlExpression is the notifier key; mediaUri is the path actually downloaded.
		 */
		private String mediaUrlExpression;
		private String mediaUri;
		private ResourceDownloadNotifier downloadNotifier;

		// =====================================================================
		// Constructor
		// =====================================================================

		public MediaDownloadTask(MediaLayerElement mediaLayerElement,
				String mediaUrlExpression, MediaPlayer mediaPlayer, Map<String, String> params)
		{
			super();

			this.mediaLayerElement = mediaLayerElement;
			this.mediaPlayer = mediaPlayer;
			this.mediaUrlExpression = mediaUrlExpression;
			this.mediaUri = mediaUrlExpression;
			this.mediaLayerParams = params;

			// Extracts the text between the first and last single quote, e.g.
			// url('media/clip.mp4') becomes media/clip.mp4; with no quotes or only one, the whole
			// expression is used as the URI.
			if (mediaUrlExpression.startsWith("url"))
			{
				int start = mediaUrlExpression.indexOf("'");
				int end = mediaUrlExpression.lastIndexOf("'");

				if ((start > -1) && (end != start))
				{
					this.mediaUri = mediaUrlExpression.substring(start + 1, end).trim();
				}
			}

			// The listener is registered here and unregisters itself once no downloads of any
			// type remain.
			this.downloadNotifier = Protostyle.getDownloadNotifier();
			this.downloadNotifier.addDownloadListener(this);
		}

		// =====================================================================
		// Overriding AsyncTask
		// =====================================================================

		@Override
		protected File doInBackground(Void... params)
		{
			File result = null;
			AssetsCacheService assetsCacheService = Protostyle.getInstance()
					.getAssetsCacheService();

			if (assetsCacheService != null)
			{
				try
				{
					result = assetsCacheService.downloadAssetContent(this.mediaUri);
				}
				catch (Exception e)
				{
					ProtostyleLog.e(TAG, e, "Error downloading a media asset '%s'",
							this.mediaUri);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(File mediaFile)
		{
			try
			{
				// A null or missing file and any exception from prepare both end by removing the
				// pending item, so this media's item does not stay pending.
				if ((mediaFile != null) && mediaFile.exists())
				{
					this.prepare(mediaFile);
				}
				else
				{
					ProtostyleLog.e(TAG, "Error loading a media file (file was null)");

					Protostyle.getDownloadNotifier().removeDownloadItem(
							this.mediaUrlExpression, DownloadType.MEDIA);
				}
			}
			catch (Exception e)
			{
				ProtostyleLog.e(TAG, e, "Error loading a media file");

				Protostyle.getDownloadNotifier().removeDownloadItem(
						this.mediaUrlExpression, DownloadType.MEDIA);
			}
		}

		// =====================================================================
		// Methods
		// =====================================================================

		private void prepare(File mediaFile)
		{
			try
			{
				// reset returns the player to the idle state that setDataSource requires, so a
				// player that was used before can be loaded again.
				this.mediaPlayer.reset();
				this.mediaPlayer.setDataSource(
						Protostyle.getAppContext(),
						Uri.fromFile(mediaFile));
				this.mediaPlayer.setOnPreparedListener(new OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						// Cleared so a later prepare of the same player does not run this handler
						// again.
						mediaPlayer.setOnPreparedListener(null);

						// for video, briefly start and pause, then rewind to the beginning
						if (mediaPlayer.getVideoHeight() > 0)
						{
							mediaPlayer.start();
							mediaPlayer.pause();
							mediaPlayer.seekTo(0);
						}

						Protostyle.getDownloadNotifier()
								.removeDownloadItem(mediaUrlExpression, DownloadType.MEDIA);
					}
				});
				// Preparation finishes asynchronously; the pending item is removed in onPrepared,
				// not here.
				this.mediaPlayer.prepareAsync();
			}
			catch (IOException e)
			{
				ProtostyleLog.e(TAG, e, "Error loading a media file");

				Protostyle.getDownloadNotifier().removeDownloadItem(
						this.mediaUrlExpression, DownloadType.MEDIA);
			}
		}

		// =====================================================================
		// Events Handling
		// =====================================================================

		// DownloadListener

		@Override
		public void onDownloadAdded(String name, DownloadType type, int pendingCount)
		{
			// Nothing to do
		}

		@Override
		public void onDownloadRemoved(String name, DownloadType type, int pendingCount)
		{
			// Applies the saved parameters only when no downloads of any type remain. Because the
			// listener is removed below at that point, this runs at most once per task.
			if (this.downloadNotifier.getTotalItemsCount() == 0)
			{
				// Pauses first, then seeks to the saved playhead, and resumes only if the saved
				// state matches PLAYBACK_STATE_PLAYING, compared case-insensitively.
				this.mediaLayerElement.pause(false);

				String playbackState = this.mediaLayerParams.get(MediaLayerElement.PLAYBACK_STATE);
				String playheadLocation = this.mediaLayerParams.get(MediaLayerElement.PLAYHEAD_LOCATION);
				String quietStart = this.mediaLayerParams.get(MediaLayerElement.QUIET_RESTART_PROPERTY);

				// E.g. a saved location of "12.5" seeks to 12.5; an unparsable value is logged and
				// the playback state is still applied.
				if (playheadLocation != null)
				{
					try
					{
						this.mediaLayerElement.seekTo(Double.parseDouble(playheadLocation));
					}
					catch (NumberFormatException nfe)
					{
						ProtostyleLog.e(TAG, nfe, "Error parsing a media 'Playhead-Location'");
					}
				}

				if (VideoLayerElement.PLAYBACK_STATE_PLAYING.equalsIgnoreCase(playbackState))
				{
					// A missing or non-true quiet-restart value makes Boolean.valueOf return
					// false, so play receives true; "true" in any case gives false.
					this.mediaLayerElement.play(!Boolean.valueOf(quietStart));
				}

				this.downloadNotifier.removeDownloadListener(this);
			}
		}
	}
}
