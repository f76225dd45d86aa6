package com.ixletec.ixletec.player;

import android.accounts.Account;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixletec.ixletec.player.account.AdHocPasswordActivity;
import com.ixletec.ixletec.player.setting.SettingsActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.ixletec.ixletec.PrototypeRootLayout;
import com.ixletec.ixletec.player.capture.CountdownDrawable;
import com.ixletec.ixletec.player.capture.CountdownTask;
import com.ixletec.ixletec.player.capture.IndicatorTouchListener;
import com.ixletec.ixletec.player.capture.RecorderListener;
import com.ixletec.ixletec.player.capture.RecordingSettings;
import com.ixletec.ixletec.player.capture.RecordingThread;
import com.ixletec.ixletec.player.capture.ScreenRecorder;
import com.ixletec.ixletec.player.capture.StopRecordingClickListener;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.ProtostyleLoader;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ResourceDownloadNotifier.DownloadType;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.util.ViewUtil;

public class ProtostyleActivity extends BaseActivity implements OverlayToggleListener, PrototypeRootLayout.TouchListener,
        RetainedStateProvider, PrototypeLoadListener, LoadErrorListener, com.ixletec.protostyle.PrototypeActivity {

    private static String childrenKey = "children";
    private static String dataPath = "/playerwear/data";
    private static long tapWindowMs = 500;
    public static String baseNodeExtra = "BASE_NODE";
    public static String uriExtra = "URI";
    public static String nameExtra = "NAME";
    public static String prototypeIdExtra = "PROTOTYPE_ID";
    public static String adapterIdExtra = "ADAPTER_ID";
    public static final String EXTRA_ADDRESS = "URI", EXTRA_NAME = "NAME";
    private boolean firstResume;
    private String baseNode;
    private DataMap rootNode;
    private ProtostyleRootElement loadedRoot;
    private ScreenRecorder recorder;
    private RelativeLayout overlayContainer;
    private WeakReference prototypeViewRef;
    private View overlayView;
    private ShakeDetector sensorListener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private CountDownTimer tapTimer = new TapResetTimer(this, tapWindowMs, tapWindowMs);
    private int tapCount;
    private static final Set defaultNewOverlayActions = new HashSet<>(Arrays.asList("1", "2"));
    private AtomicBoolean recordingRequested;

    private boolean autoRefresh;

    private Account account;
    private GoogleApiClient apiClient;

    private android.app.Fragment commentsFragment;
    private boolean reconnectAdapter;
    private boolean autoRotate;

    private int inputFlags;

    // This is to ensure that we show the scaled message only once in a session.
    private boolean scaledToastShown;

    // This is to ensure that we show the screen size message only once in a session.
    private boolean screenSizeToastShown;

    // Whether we are currently dispatching a touch event and therefore we shouldn't handle another
    // call to onTouchEvent().
    private boolean dispatchingTouch;

    private static String TAG = ProtostyleActivity.class.getSimpleName();
    private static String showValuesKey = "show_values";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IxletecApplication.setCurrentActivity(this);

        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(com.ixletec.ixletec.R.layout.prototype);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new ConnectionCallbacksHandler(this))
                .addOnConnectionFailedListener(new ConnectionFailedHandler(this))
                .addApi(Wearable.API)
                .build();
        this.baseNode = getIntent().getStringExtra(baseNodeExtra);
        this.recordingRequested = new AtomicBoolean();
        loadPrototype(this.baseNode);
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.autoRefresh = prefs.getBoolean(SettingsActivity.autoRefreshKey, true);
        this.autoRotate = prefs.getBoolean(SettingsActivity.autoRotateKey, false);
        try {
            Set<String> actions = prefs.getStringSet(SettingsActivity.newOverlayActionKey, defaultNewOverlayActions);
            int mask = 0;
            for (String s : actions) {
                mask = (mask | Integer.parseInt(s));
            }
            this.inputFlags = mask;
        } catch (Exception e) {
            this.inputFlags = 3;
        }
        this.account = SessionManager.getAuthenticatedSessionAccount();
        final StudioConnection studio = StudioConnection.getInstance();
        synchronized (studio.activeListeners) {
            studio.activeListeners.add(this);
        }
        if (this.baseNode == null) {
            synchronized (studio.refreshListeners) {
                boolean wasEmpty = studio.refreshListeners.isEmpty();
                studio.refreshListeners.add(this);
                if (wasEmpty) {
                    studio.startRefreshing();
                }
            }
        }
        this.firstResume = true;
        if (this.reconnectAdapter) {
            this.reconnectAdapter = false;
            Session session = SessionManager.getAuthenticatedSession();
            String adapterId = getIntent().getStringExtra(adapterIdExtra);
            URL url = studio.baseUrl;
            if (url != null && adapterId != null && session instanceof LocalSession) {
                try {
                    studio.postAdapterId(adapterId, new URL(url.getProtocol(), url.getHost(), url.getPort(), "", null),
                            true);
                } catch (MalformedURLException e) {
                    ProtostyleLog.e(TAG, e, "Error setting a Desktop adapter ID");
                }
            }
        }

        if ((this.inputFlags & 4) != 0) {
            this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager != null) {
                this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                this.sensorListener = new ShakeDetector();
                this.sensorListener.listener = this;
            }
        } else {
            this.sensorManager = null;
            this.accelerometer = null;
            this.sensorListener = null;
        }

        if (accelerometer != null) {
            this.sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        super.onResume();
    }

    protected void onStart() {
        this.apiClient.connect();
        super.onStart();
    }

    protected void onStop() {
        if (this.isFinishing()) {
            new Handler().postDelayed(new FinishCleanupTask(this), 250L);
        }
        if (this.apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return AnimationManager.getInstance().onGenericMotion(event) ? true : super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return AnimationManager.getInstance().onKey(event) ? true : super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        StudioConnection studio = StudioConnection.getInstance();
        studio.cancelLoad(this);
        synchronized (studio.activeListeners) {
            studio.activeListeners.remove(this);
        }
        studio.stopRefreshing();
        this.account = null;
        if (this.recorder != null) {
            ScreenRecorder recorder = this.recorder;
            if (recorder.recording.get()) {
                recorder.touchPaint = null;
                if (recorder.targetView != null) {
                    recorder.targetView.setRecordTouchPoints(false);
                }
                recorder.stopCapture();
                try {
                    recorder.finish(true);
                } catch (Exception e) {
                    ProtostyleLog.e(ScreenRecorder.TAG, e, "Error while aborting a recording");
                } finally {
                    recorder.release();
                }
                if (recorder.outputFile != null) {
                    recorder.outputFile.delete();
                    recorder.outputFile = null;
                }
                recorder.removeControls();
                recorder.recording.set(false);
            }
        }
        if (this.accelerometer != null) {
            this.sensorManager.unregisterListener(this.sensorListener, this.accelerometer);
        }
        // Notify the Desktop app that this device is no longer available
        if (SessionManager.getAuthenticatedSession() instanceof LocalSession) {
            this.reconnectAdapter = true;
            try {
                URL url = studio.baseUrl;
                if (url != null) {
                    Session session = SessionManager.getAuthenticatedSession();
                    if (session != null && session.getHost().equalsIgnoreCase(url.getAuthority())) {
                        studio.postAdapterId(null, new URL(url.getProtocol(), url.getHost(), url.getPort(), "", null),
                                false);
                    }
                }
            } catch (Exception e) {
                ProtostyleLog.e(StudioConnection.TAG, e, "Error posting a DELETE to Studio");
            }
        }
        super.onPause();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PrototypeLoadCallback.PASSCODE_REQUEST) {
            Session session = SessionManager.getSession();
            boolean result = resultCode == Activity.RESULT_OK && data != null && session instanceof AdHocSession;
            if (result) {
                String adHocPasscode = data.getStringExtra(AdHocPasswordActivity.passcodeExtraKey);
                if (adHocPasscode != null) {
                    session.setAuthToken(adHocPasscode);
                    this.recreate();
                } else {
                    result = false;
                }
            }
            if (!result) {
                SessionManager.removeSession(session, true);
                finish();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final boolean onTouchEventReceived(MotionEvent ev) {
        this.dispatchingTouch = true;
        boolean ret = this.handleTap(ev);
        if (ret) {
            this.dispatchingTouch = false;
        }
        return ret;
    }

    @Override
    public final Object getRetainedState() {
        return Boolean.TRUE;
    }

    @Override
    protected void onDestroy() {
        // A configuration change keeps the caches for the new instance; they are cleared only
        // when the screen really goes.
        if (!isChangingConfigurations()) {
            Protostyle.getDownloadNotifier().removeAllDownloadItems(DownloadType.IMAGE, DownloadType.MEDIA);
        }
        super.onDestroy();
    }

    public void showPrototype(View view) {
        if (view != null) {
            this.prototypeViewRef = new WeakReference(view);
            try {
                FragmentManager manager = getFragmentManager();
                PrototypeFragment fragment = (PrototypeFragment) manager
                        .findFragmentById(com.ixletec.ixletec.R.id.fragment_container);
                if (fragment != null && fragment.getView() != null) {
                    fragment.prototypeViewRef = this.prototypeViewRef;
                    View prototypeView = fragment.prototypeViewRef != null ? fragment.prototypeViewRef.get() : null;
                    ViewGroup vg = fragment.containerRef != null ? fragment.containerRef.get() : null;
                    if (prototypeView instanceof PrototypeRootLayout && vg != null) {
                        PrototypeFragment.replacePrototypeView(vg, prototypeView);
                    }
                } else {
                    fragment = new PrototypeFragment(this.prototypeViewRef);
                    manager.beginTransaction().replace(com.ixletec.ixletec.R.id.fragment_container, fragment).commit();
                }
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Unable to display the prototype");
            }
        }
    }

    private boolean handleTap(MotionEvent ev) {
        boolean result = false;

        if ((this.inputFlags & 2) != 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (this.tapCount == 0) {
                        this.tapTimer.start();
                    }
                    this.tapCount++;
                    if (this.tapCount == 3) {
                        this.tapCount = 0;
                        if (this.recorder != null) {
                            this.recorder.stop();
                        } else if (this.overlayView == null) {
                            this.showOverlay();
                        } else {
                            this.hideOverlay();
                        }
                        result = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    @Override
    public final void onMessage(String message) {
        this.runOnUiThread(new ShowMessageTask(this, message));
    }

    @Override
    public final void onError(Throwable error, String message) {
        final List messages = new ArrayList();

        if (message != null) {
            messages.add(message);
        }

        if (error instanceof IOException) {
            String msg = getString(error instanceof ConnectException && SessionManager.getAuthenticatedSession() instanceof LocalSession ?
                    com.ixletec.ixletec.R.string.desktop_app_inaccessible : com.ixletec.ixletec.R.string.check_network_status);
            messages.add(msg);
        }

        this.runOnUiThread(new ShowErrorsTask(this, messages));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if ((this.inputFlags & 1) != 0 && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (this.overlayView == null) {
                showOverlay();
            } else {
                hideOverlay();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        if (!this.dispatchingTouch && handleTap(event)) {
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    public void onBackPressed() {
        if (this.overlayView != null && this.overlayView.isShown()) {
            this.hideOverlay();

        } else if (this.commentsFragment != null) {
            try {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                // This is not the same as popping out of the fragment manager. It just removes the fragment
                transaction.remove(this.commentsFragment).commit();
                this.commentsFragment = null;
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Error while removing the comments fragment");
            }
        } else {
            Session session = SessionManager.getSession();
            if (session instanceof AdHocSession || session instanceof FileSession) {
                SessionManager.removeSession(session, true);
            }
            try {
                super.onBackPressed();
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Error while exiting the prototype activity");
            }
        }
    }

    @Override
    public final void toggleOverlay() {
        if (this.overlayView != null) {
            this.hideOverlay();
        } else {
            this.showOverlay();
        }
    }

    private void showOverlay() {
        if (this.commentsFragment == null) {
            FrameLayout contentView = ViewUtil.getContentFrame(this);
            if (contentView != null) {
                this.overlayView = LayoutInflater.from(this).inflate(com.ixletec.ixletec.R.layout.overlay_actions, contentView, false);

                TextView overlayPrototypeNameView = (TextView) this.overlayView.findViewById(com.ixletec.ixletec.R.id.prototype_name_overlay);
                String prototypeName = getIntent().getStringExtra(nameExtra);
                overlayPrototypeNameView.setText(prototypeName == null ? "" : prototypeName);

                View overlayBackButton = this.overlayView.findViewById(com.ixletec.ixletec.R.id.back_overlay_action);
                overlayBackButton.setOnClickListener(new BackClickListener(this));

                View overlayRestartButton = this.overlayView.findViewById(com.ixletec.ixletec.R.id.restart_overlay_action);
                overlayRestartButton.setOnClickListener(new RestartClickListener(this));

                TextView overlayRecordButton = (TextView) this.overlayView.findViewById(com.ixletec.ixletec.R.id.record_overlay_action);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IxletecApplication.getContext());
                String timeStr = prefs.getString(SettingsActivity.videoRecordingTimeKey, RecordingSettings.DEFAULT_DURATION);
                overlayRecordButton.setText(String.format(getResources().getString(com.ixletec.ixletec.R.string.record), timeStr));
                int visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? View.VISIBLE : View.GONE;
                overlayRecordButton.setVisibility(visibility);
                overlayRecordButton.setOnClickListener(new RecordClickListener(this));

                View overlayCommentsButton = this.overlayView.findViewById(com.ixletec.ixletec.R.id.comments_overlay_action);
                overlayCommentsButton.setVisibility(View.GONE);
                contentView.addView(this.overlayView);
                contentView.requestLayout();
            }
        }
    }

    private void startRecording() {
        this.recorder = new ScreenRecorder(this, this.obtainOverlayContainer(false));
        ScreenRecorder recorder = this.recorder;
        recorder.listeners.add(new RecordingFinishedListener(this));
        String prototypeName = getIntent().getStringExtra(nameExtra);
        RecordingSettings settings = new RecordingSettings();
        recorder.title = prototypeName;
        recorder.settings = settings;
        if (!recorder.recording.getAndSet(true)) {
            if (!recorder.prepare()) {
                recorder.recording.set(false);
            } else {
                if (recorder.targetView != null) {
                    recorder.touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    recorder.touchPaint.setColor(Color.LTGRAY);
                    recorder.touchPaint.setStyle(Paint.Style.FILL);
                    recorder.touchPaint.setAlpha(150);
                    recorder.targetView.setRecordTouchPoints(settings.recordTouchPoints);
                }
                Context context = recorder.contextRef.get();
                FrameLayout contentView = ViewUtil.getContentFrame(context);
                if (context instanceof Activity && contentView != null) {
                    recorder.controlView = LayoutInflater.from(context)
                            .inflate(com.ixletec.ixletec.R.layout.recording_control, contentView, false);
                    TextView countdownView = (TextView) recorder.controlView
                            .findViewById(com.ixletec.ixletec.R.id.recording_indicator_countdown);
                    CountdownDrawable countdownDrawable = new CountdownDrawable();
                    countdownDrawable.setAlpha(100);
                    countdownView.setBackground(countdownDrawable);
                    countdownView.setOnClickListener(new StopRecordingClickListener(recorder));
                    countdownView.setOnTouchListener(new IndicatorTouchListener(recorder));
                    recorder.timer = new Timer();
                    recorder.timer.schedule(new CountdownTask(recorder, (Activity) context, countdownView, countdownDrawable),
                            50L, 50L);
                    contentView.addView(recorder.controlView);
                    contentView.requestLayout();
                }
                new RecordingThread(recorder).start();
                if (!recorder.listeners.isEmpty()) {
                    for (RecorderListener l : recorder.listeners.toArray(new RecorderListener[recorder.listeners.size()])) {
                        l.onRecordingStarted(recorder);
                    }
                }
            }
        }
    }

    private static void startStudioIfNeeded() {
        StudioConnection studio = StudioConnection.getInstance();
        if (!studio.running.get()) {
            studio.start();
        }
    }

    private void hideOverlay() {
        if (this.overlayView != null) {
            this.overlayView.setVisibility(View.GONE);
            FrameLayout contentView = ViewUtil.getContentFrame(this);
            if (contentView != null) {
                contentView.removeView(this.overlayView);
                contentView.requestLayout();
            }
            this.overlayView = null;
        }
    }

    private String currentBaseNode() {
        return this.baseNode != null ? this.baseNode : StudioConnection.getInstance().defaultBaseNode;
    }

    @Override
    public final void close() {
        finish();
    }

    @Override
    public final void onPrototypeLoaded(ProtostyleRootElement root) {
        if (this.recordingRequested.getAndSet(false)) {
            startRecording();
        }
        if (this.firstResume) {
            this.firstResume = false;
            startStudioIfNeeded();
        }

        PXExpressionValue lock = PXScriptManager.getInstance().getGlobalForName(ProtostyleRootElement.SCREEN_ID);
        ProtostyleRootElement.Orientation lockOrientation = null;
        if (lock != null && lock.getValue(ProtostyleRootElement.ORIENTATION) != null) {
            lockOrientation = ProtostyleRootElement.Orientation.getOrientation(lock.getValue(ProtostyleRootElement.ORIENTATION).getStringValue());
        }

        int currentOrientation = getResources().getConfiguration().orientation;
        int changedOrientation = 0;
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(StudioConnection.ROTATION_PREF_KEY, false)) {
            changedOrientation = currentOrientation != Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (this.autoRotate && lockOrientation != null) {
            switch (lockOrientation) {
                case PORTRAIT:
                    changedOrientation = currentOrientation != Configuration.ORIENTATION_PORTRAIT ? 1 : 0;
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case LANDSCAPE:
                    changedOrientation = currentOrientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }

        if (changedOrientation == 0 && this.prototypeViewRef != null) {
            View prototypeView = (View) this.prototypeViewRef.get();
            if (prototypeView instanceof PrototypeRootLayout) {
                PrototypeRootLayout protoView = (PrototypeRootLayout) prototypeView;
                if (protoView.scaled) {
                    if (!this.scaledToastShown) {
                        this.scaledToastShown = true;
                        Toast.makeText(getApplicationContext(), getText(com.ixletec.ixletec.R.string.toast_msg_scaled_prototype), Toast.LENGTH_SHORT).show();
                    }
                } else if (protoView.exceedsScreen && !this.screenSizeToastShown) {
                    this.screenSizeToastShown = true;
                    Toast.makeText(getApplicationContext(), getText(com.ixletec.ixletec.R.string.toast_msg_screen_size), Toast.LENGTH_SHORT).show();
                }
            }

            // Enable "show values" if it was on
            if (prototypeView != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean showValues = prefs.getBoolean(showValuesKey, false);
                if (showValues) {
                    this.applyShowValues(prototypeView, showValues);
                }
            }
        }

        if (root != null) {
            this.loadedRoot = root;
            new SendToWatchTask(this).execute(root);
        }
    }

    private RelativeLayout obtainOverlayContainer(boolean hidden) {
        synchronized (this) {
            if (this.overlayContainer == null) {
                this.overlayContainer = new PrototypeRootLayout(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                this.overlayContainer.setLayoutParams(params);
                ((PrototypeRootLayout) this.overlayContainer).addTouchListener(this);
            }
        }
        if (hidden) {
            this.overlayContainer.setVisibility(View.INVISIBLE);
        }
        return this.overlayContainer;
    }

    private void loadPrototype(String baseNode) {
        // A load from the start is in full: the kept ETag is for the live refresh of the screen showing it.
        StudioConnection.getInstance().lastETag = null;
        loadPrototypeWithFlags(baseNode, LoadFlags.DEFAULT);
    }

    private void loadPrototypeWithFlags(String baseNode, int loadFlags) {
        if (baseNode != null) {
            StudioConnection studio = StudioConnection.getInstance();
            ProtostyleLoader loader = new ProtostyleLoader(baseNode);
            RelativeLayout overlayContainer = this.obtainOverlayContainer(true);
            loader.read(new PrototypeLoadCallback(studio, new WeakReference(this), new WeakReference(overlayContainer),
                    StudioConnection.createLoadOptions(this, loadFlags)), studio.lastETag);
        } else {
            String uri = getIntent().getStringExtra(uriExtra);
            String adapterId = getIntent().getStringExtra(adapterIdExtra);
            try {
                if (StringUtil.isEmpty(uri)) {
                    uri = StudioConnection.getDefaultUri();
                    if (StringUtil.isEmpty(uri)) {
                        ProtostyleLog.d(TAG, "No prototype URI");
                        return;
                    }
                }

                URL url = new URL(uri);
                StudioConnection studio = StudioConnection.getInstance();
                Session selected = SessionManager.getSession();
                Session active = SessionManager.getAuthenticatedSession();
                if (active == selected && adapterId != null && active instanceof LocalSession) {
                    studio.postAdapterId(adapterId,
                            new URL(url.getProtocol(), url.getHost(), url.getPort(), "", null), true);
                }
                studio.baseUrl = url;
                WeakReference ctx = new WeakReference(this);
                WeakReference overlayContainer = new WeakReference(this.obtainOverlayContainer(true));
                selected = SessionManager.getSession();
                String xml = null;
                if (selected instanceof FileSession) {
                    studio.lastETag = null;
                    xml = ((FileSession) selected).getXML();
                }
                ProtostyleLoader loader;
                if (xml != null) {
                    loader = new ProtostyleLoader(xml);
                } else {
                    loader = new ProtostyleLoader(url);
                }
                loader.read(new PrototypeLoadCallback(studio, ctx, overlayContainer,
                        StudioConnection.createLoadOptions(this, loadFlags)), studio.lastETag);
            } catch (MalformedURLException e) {
                ProtostyleLog.e(TAG, e, "Malformed URL");
            }
        }
    }

    private DataMap buildTree(ProtostyleElement node) {
        DataMap serializedNode = new DataMap();
        if (node instanceof LayerElement && this.rootNode != null) {
            LayerElement layer = (LayerElement) node;
            layer.saveData(serializedNode, findNodeById(this.rootNode, layer.getId()));
        } else {
            node.saveData(serializedNode);
        }
        List<ProtostyleElement> children = node.getChildren();
        ArrayList childrenSerializedNodes = new ArrayList();
        for (ProtostyleElement child : children) {
            childrenSerializedNodes.add(buildTree(child));
        }
        serializedNode.putDataMapArrayList(childrenKey, childrenSerializedNodes);
        return serializedNode;
    }

    private static DataMap findNodeById(DataMap rootNode, String id) {
        DataMap ret = null;
        String idKey = LayerElement.LayerProperty.ID.getPropertyName();
        if (rootNode.containsKey(idKey)) {
            String idValue = rootNode.getString(LayerElement.LayerProperty.ID.getPropertyName());
            if (idValue != null && idValue.equals(id)) {
                ret = rootNode;
            }
        }
        if (ret == null) {
            ArrayList<DataMap> kids = rootNode.getDataMapArrayList(childrenKey);
            if (kids != null) {
                for (DataMap child : kids) {
                    ret = findNodeById(child, id);
                    if (ret != null) {
                        break;
                    }
                }
            }
        }
        return ret;
    }

    private void applyShowValues(View view, boolean showValues) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int len = vg.getChildCount();
            for (int i = 0; i < len; i++) {
                View child = vg.getChildAt(i);
                applyShowValues(child, showValues);
            }
        } else {
            if (showValues) {
                Drawable background = view.getBackground();
                if (background != null) {
                    background = ValuesDrawable.wrap(view, background);
                    view.setBackground(background);
                } else {
                    view.setBackground(new ValuesDrawable(view));
                }
            } else {
                Drawable background = view.getBackground();
                if (background instanceof LayerDrawable) {
                    view.setBackground(((LayerDrawable) background).getDrawable(0));
                } else if (background instanceof ValuesDrawable) {
                    view.setBackground(null);
                }
            }
        }
    }

    /**
     * Ends the tap window: taps after it count from one again.
     */
    static class TapResetTimer extends CountDownTimer {
        private final ProtostyleActivity activity;

        TapResetTimer(ProtostyleActivity activity, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.activity = activity;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            this.activity.tapCount = 0;
        }
    }

    /**
     * After the screen is left: stops the prototype's animations and frees its views and bitmaps.
     */
    static class FinishCleanupTask implements Runnable {
        private final ProtostyleActivity activity;

        FinishCleanupTask(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            AnimationManager.getInstance().reset();
            if (this.activity.overlayContainer != null) {
                clearViews(this.activity.overlayContainer);
                this.activity.overlayContainer.removeAllViews();
            }
            IxletecApplication.setCurrentActivity(null);
        }

        private static void clearViews(View view) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                view.setBackground(null);
            }
            if (view instanceof android.widget.ImageView) {
                ((android.widget.ImageView) view).setImageBitmap(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    clearViews(group.getChildAt(i));
                }
            }
        }
    }

    static class ShowMessageTask implements Runnable {
        private final ProtostyleActivity activity;
        private final String message;

        ShowMessageTask(ProtostyleActivity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            if (!StringUtil.isEmpty(this.message)) {
                Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the messages of an error, one a line.
     */
    static class ShowErrorsTask implements Runnable {
        private final ProtostyleActivity activity;
        private final List<String> messages;

        ShowErrorsTask(ProtostyleActivity activity, List<String> messages) {
            this.activity = activity;
            this.messages = messages;
        }

        @Override
        public void run() {
            if (!this.messages.isEmpty() && !this.activity.isFinishing()) {
                Toast.makeText(this.activity, android.text.TextUtils.join("\n", this.messages), Toast.LENGTH_LONG).show();
            }
        }
    }

    static class BackClickListener implements View.OnClickListener {
        private final ProtostyleActivity activity;

        BackClickListener(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            this.activity.hideOverlay();
            this.activity.onBackPressed();
        }
    }

    /**
     * Loads the prototype again from the start.
     */
    static class RestartClickListener implements View.OnClickListener {
        private final ProtostyleActivity activity;

        RestartClickListener(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            this.activity.hideOverlay();
            this.activity.loadPrototype(this.activity.baseNode);
        }
    }

    /**
     * Records now, or after restarting the prototype when the settings ask for it.
     */
    static class RecordClickListener implements View.OnClickListener {
        private final ProtostyleActivity activity;

        RecordClickListener(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            this.activity.hideOverlay();
            if (PreferenceManager.getDefaultSharedPreferences(this.activity)
                    .getBoolean(SettingsActivity.videoRestartPrototypeKey, false)) {
                this.activity.recordingRequested.set(true);
                this.activity.loadPrototype(this.activity.baseNode);
            } else {
                this.activity.startRecording();
            }
        }
    }

    /**
     * When a recording ends, its controls go and the video opens in the sharing screen.
     */
    static class RecordingFinishedListener implements RecorderListener {
        // The sharing screen (player.capture.VideoSharingActivity) and its extras.
        private static final String SHARING_ACTIVITY = "com.ixletec.ixletec.player.capture.VideoSharingActivity";
        private final ProtostyleActivity activity;

        RecordingFinishedListener(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRecordingStarted(ScreenRecorder recorder) {
        }

        @Override
        public void onRecordingFinished(ScreenRecorder recorder, java.io.File file) {
            recorder.removeControls();
            this.activity.recorder = null;
            this.activity.startActivity(new Intent().setClassName(this.activity, SHARING_ACTIVITY)
                    .putExtra("PROTOTYPE_NAME", recorder.title).putExtra("VIDEO_PATH", file.getAbsolutePath()));
        }
    }

    /**
     * Sends the prototype's element tree to a paired watch.
     */
    static class SendToWatchTask extends android.os.AsyncTask<ProtostyleRootElement, Void, Void> {
        private final ProtostyleActivity activity;

        SendToWatchTask(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(ProtostyleRootElement... roots) {
            try {
                if (this.activity.apiClient != null && this.activity.apiClient.isConnected()) {
                    DataMap map = this.activity.buildTree(roots[0]);
                    this.activity.rootNode = map;
                    PutDataMapRequest request = PutDataMapRequest.create(dataPath);
                    request.getDataMap().putAll(map);
                    Wearable.DataApi.putDataItem(this.activity.apiClient, request.asPutDataRequest()).await();
                }
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Error sending the prototype to the watch");
            }
            return null;
        }
    }

    static class ConnectionCallbacksHandler implements GoogleApiClient.ConnectionCallbacks {
        private final ProtostyleActivity activity;

        ConnectionCallbacksHandler(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onConnected(Bundle bundle) {
            if (this.activity.loadedRoot != null) {
                new SendToWatchTask(this.activity).execute(this.activity.loadedRoot);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    }

    /**
     * No watch or no Play services: the prototype plays on the phone alone.
     */
    static class ConnectionFailedHandler implements GoogleApiClient.OnConnectionFailedListener {
        private final ProtostyleActivity activity;

        ConnectionFailedHandler(ProtostyleActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            ProtostyleLog.d(TAG, "No wearable connection");
        }
    }
}
