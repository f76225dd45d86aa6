/*
 * Shows a looping preview of the video whose path arrives in the intent, above a row of buttons
 * for apps that can take it, and shares the video with the app the user taps. getShareTargets
 * builds that row: it keeps ACTION_SEND handlers that ShareTargetRegistry knows, sorts them with
 * ShareTargetComparator and puts the first image viewer in front. A tap copies the file into the
 * media store's Movies collection and starts the chosen activity on the new content URI. On API 23
 * to 28, a tap made without storage permission is parked in pendingClickView and replayed by
 * onRequestPermissionsResult once every requested permission is granted.
 */
package com.ixletec.ixletec.player.capture;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixletec.ixletec.R;
import com.ixletec.protostyle.PermissionsConstants;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.ixletec.ixletec.player.BaseActivity;

/**
 * Activity that handles the sharing operation for local video files.
 */
public class VideoSharingActivity extends BaseActivity {

	/** Intent extra for the prototype name */
	public static String EXTRA_PROTOTYPE_NAME = "PROTOTYPE_NAME";

	/** Intent extra for the video file path */
	public static String EXTRA_VIDEO_PATH = "VIDEO_PATH";

	/**
	 * The same MIME type is written to the media store row, set on the send or view intent, and
	 * used to find which activities count as video senders in ShareTargetClickListener.
	 */
	private static final String VIDEO_TYPE = "video/mp4";

	/**
	 * Never null after onCreate: a missing extra becomes an empty string, which is then sent as
	 * the share subject.
	 */
	private String prototypeName;
	private VideoView videoView;
	private MediaController mediaController;
	/**
	 * Path of the source file; it feeds both the preview and the copy made on each share tap.
	 */
	private String videoPath;
	/**
	 * Button whose click waited for the storage permission; set by ShareTargetClickListener and
	 * cleared after the replay in onRequestPermissionsResult.
	 */
	private View pendingClickView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_sharing);
		this.prototypeName = this.getIntent().getStringExtra(EXTRA_PROTOTYPE_NAME);
		if (this.prototypeName == null) {
			this.prototypeName = "";
		}
		this.videoView = (VideoView) findViewById(R.id.video_preview);
		this.videoPath = this.getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		this.videoView.setVideoPath(this.videoPath);
		this.videoView.setMediaController(this.mediaController);

		this.videoView.setOnPreparedListener(new VideoPreparedListener(this));
		// find out the screen size
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		// always make the video half of the screen size
		ViewGroup.LayoutParams layoutParams = this.videoView.getLayoutParams();
		// On a 1080 by 1920 pixel display this gives 540 by 960; integer division drops the odd
		// pixel, so a width of 1081 also gives 540.
		layoutParams.width = width / 2;
		layoutParams.height = height / 2;
		// get a list of apps that can receive this video
		LinearLayout receiverApps = (LinearLayout) findViewById(R.id.video_receiver_apps);
		// Iteration follows the set's insertion order, so the pinned image viewer becomes the
		// first button and the rest follow the comparator's order.
		Set<ResolveInfo> activityInfoSet = this.getShareTargets();
		// iterate over this list and create a clickable element styled like a
		// button
		for (ResolveInfo resolveInfo : activityInfoSet) {
			PackageManager manager = this.getPackageManager();
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			LayoutInflater inflater = LayoutInflater.from(this);
			// The parent is passed so the item's layout parameters fit a LinearLayout; attaching
			// is left to the addView call below.
			View button = inflater.inflate(R.layout.video_sharing_item, receiverApps, false);
			ImageView appImage = (ImageView) button.findViewById(R.id.sharing_app_image);
			// The logo is preferred; activities without one fall back to their icon.
			Drawable appLogo = activityInfo.loadLogo(manager);
			if (appLogo != null) {
				appImage.setImageDrawable(appLogo);
			} else {
				appImage.setImageDrawable(activityInfo.loadIcon(manager));
			}
			TextView appName = (TextView) button.findViewById(R.id.sharing_app_name);
			appName.setText(activityInfo.loadLabel(manager));
			receiverApps.addView(button);
			// One listener serves both the image and the label, so a tap on either shares with the
			// same activity.
			ShareTargetClickListener clickListener = new ShareTargetClickListener(
					this, activityInfo);
			appImage.setOnClickListener(clickListener);
			appName.setOnClickListener(clickListener);
		}
		receiverApps.requestLayout();
		findViewById(R.id.close_sharing).setOnClickListener(
				new CloseClickListener(this));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the storage request is handled here. Any other code goes to the base class.
		if (requestCode == PermissionsConstants.PERMISSION_REQUEST_EXTERNAL_STORAGE) {
			// If request is cancelled, the result arrays are empty.
			boolean allGranted = grantResults.length > 0;
			// Any single denial makes the whole request count as refused; the pending click is
			// then kept but not replayed.
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			if (allGranted && pendingClickView != null) {
				try {
					// The replayed click runs ShareTargetClickListener again, which now passes the
					// permission check and goes on to copy and share.
					pendingClickView.callOnClick();
				} finally {
					// Cleared in a finally block so a click that throws cannot be replayed by a
					// later grant.
					pendingClickView = null;
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate as well as after every pause, so playback restarts whenever the
		// screen comes back.
		this.videoView.start();
	}

	@Override
	protected void onPause() {
		this.videoView.pause();
		super.onPause();
	}

	/**
	 * Get the share targets.
	 *
	 * @return Set of share targets sorted.
	 */
	private Set getShareTargets() {
		// The TreeSet keeps the comparator's order and treats entries that compare as 0 as
		// duplicates, keeping only the first one added.
		Set finalActivityInfoSet = new TreeSet(new ShareTargetComparator(this));
		final PackageManager packageManager = this.getPackageManager();
		// lookup all activities that can handle this
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// The wildcard type lists activities that accept any kind of shared content, not only
		// video; the handler lookup below narrows them.
		shareIntent.setType("*/*");
		List<ResolveInfo> activityInfoList = packageManager.queryIntentActivities(shareIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// iterate over all activities and match the specific ones which we need
		for (int j = 0; j < activityInfoList.size(); j++) {
			final ResolveInfo resolveInfo = activityInfoList.get(j);
			// Only packages with a registered handler are kept, and prepare() runs before
			// getActivityName is read. A null activity name keeps every matching activity of that
			// package; otherwise only the activity whose class name equals it is kept.
			final ShareTargetHandler activityHandler =
					ShareTargetRegistry.find(resolveInfo.activityInfo.packageName);
			if (activityHandler != null) {
				activityHandler.prepare();
				String activityName = activityHandler.getActivityName();
				if (activityName != null) {
					if (activityName.equals(resolveInfo.activityInfo.name)) {
						finalActivityInfoSet.add(resolveInfo);
					}
				} else {
					finalActivityInfoSet.add(resolveInfo);
				}
			}
		}
		// pin the default image viewer in front of the sorted share targets
		Set lastSet = new LinkedHashSet();

		Intent pictureIntent = new Intent(Intent.ACTION_VIEW);
		pictureIntent.setType("image/*");
		activityInfoList = packageManager.queryIntentActivities(pictureIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		ResolveInfo appResolveInfo = null;
		if (!activityInfoList.isEmpty()) {
			// The first ACTION_VIEW handler for images is taken as the default viewer; with none
			// installed, nothing is pinned.
			appResolveInfo = activityInfoList.get(0);
		}
		if (appResolveInfo != null) {
			// The contains check uses the TreeSet's comparator. A viewer not already present gets
			// a PackageShareTarget registered under its package name, where the lookup loop above
			// searches on later calls; this call pins it directly through lastSet.
			if (!finalActivityInfoSet.contains(appResolveInfo)) {
				ShareTargetRegistry.register(appResolveInfo.activityInfo.packageName,
						new PackageShareTarget(
								appResolveInfo.activityInfo.packageName));
			}
			lastSet.add(appResolveInfo);
		}
		lastSet.addAll(finalActivityInfoSet);
		return lastSet;
	}

	/**
	 * Loops the preview.
	 */
	static class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
		VideoPreparedListener(VideoSharingActivity activity) {
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Looping is set once the player is ready, so the preview repeats until the screen
			// pauses or closes.
			mp.setLooping(true);
		}
	}

	/**
	 * Sends the video to the tapped app, once the storage permission that the copy into the
	 * public Movies folder needs (before Android 10) is granted.
	 */
	static class ShareTargetClickListener implements View.OnClickListener {
		private final VideoSharingActivity activity;
		private final ActivityInfo target;

		ShareTargetClickListener(VideoSharingActivity activity, ActivityInfo target) {
			this.activity = activity;
			this.target = target;
		}

		@Override
		public void onClick(View v) {
			VideoSharingActivity activity = this.activity;
			// The runtime check applies only from API 23 up to API 28; from API 29 copyToMovies
			// uses RELATIVE_PATH instead of a path in the public Movies directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
					&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
				// The tapped view is stored so the permission callback can click it again; nothing
				// is copied until then.
				activity.pendingClickView = v;
				activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						PermissionsConstants.PERMISSION_REQUEST_EXTERNAL_STORAGE);
				return;
			}
			Uri uri;
			try {
				// Each tap inserts a new media store row and copies the whole file again; a failed
				// copy is logged and the tap ends without starting any activity.
				uri = copyToMovies(activity, new File(activity.videoPath));
			} catch (IOException e) {
				ProtostyleLog.e(ScreenRecorder.TAG, e, "Cannot copy the video to Movies");
				return;
			}
			// The default viewer (first in the list) may take no video sent to it: it views it.
			Intent send = new Intent(Intent.ACTION_SEND).setType(VIDEO_TYPE);
			// sends ends true only when the tapped package and class name both appear among the
			// video/mp4 send handlers.
			boolean sends = false;
			for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY)) {
				sends |= info.activityInfo.packageName.equals(this.target.packageName)
						&& info.activityInfo.name.equals(this.target.name);
			}
			// A sender gets ACTION_SEND with the URI as stream and the prototype name as subject;
			// any other target gets ACTION_VIEW with the URI as data.
			Intent intent = sends ? send.putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, activity.prototypeName)
					: new Intent(Intent.ACTION_VIEW).setDataAndType(uri, VIDEO_TYPE);
			// setClassName makes the intent explicit for the tapped activity, and the read grant
			// lets that activity open the content URI.
			intent.setClassName(this.target.packageName, this.target.name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		}

		/** Copies the video into the public Movies folder through the media store. */
		private static Uri copyToMovies(Context context, File video) throws IOException {
			ContentValues values = new ContentValues();
			// The row takes the source file's name and the video MIME type.
			values.put(MediaStore.Video.Media.DISPLAY_NAME, video.getName());
			values.put(MediaStore.Video.Media.MIME_TYPE, VIDEO_TYPE);
			// From API 29 the store places the file under Movies by relative path; before that the
			// row names an absolute path in the public Movies directory, which mkdirs creates
			// first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
			} else {
				File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
				movies.mkdirs();
				values.put(MediaStore.Video.Media.DATA, new File(movies, video.getName()).getAbsolutePath());
			}
			ContentResolver resolver = context.getContentResolver();
			Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			// A null URI means no row was created; throwing IOException sends the caller down its
			// log-and-return path.
			if (uri == null) {
				throw new IOException("The media store took no video");
			}
			InputStream in = new FileInputStream(video);
			OutputStream out = resolver.openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				// Copies 8 KB at a time until read returns -1 at the end of the file.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The finally block closes the input and then the output, also when a write fails.
				in.close();
				out.close();
			}
			return uri;
		}
	}

	/**
	 * Closes the sharing screen.
	 */
	static class CloseClickListener implements View.OnClickListener {
		private final VideoSharingActivity activity;

		CloseClickListener(VideoSharingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Ends the activity without sharing anything or setting a result.
			this.activity.finish();
		}
	}
}
