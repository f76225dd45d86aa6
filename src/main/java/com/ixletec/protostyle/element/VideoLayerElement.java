/*
 * Shows a video inside a layer. createView creates the media player and returns a TextureView
 * wrapped in a VideoLayerGroup, and applyLayerAttributes resolves the src expression to a url(...)
 * string, maps it through the session, stores it in the view's video tag and loads it into the
 * player. The inner TextureViewListener ties the player to the view's surface: when a texture
 * becomes available and mediaPlayer is null it creates a player and reloads the tagged source with
 * the playhead and play state kept in the Activity's intent extras, and when the texture is
 * destroyed it releases the player. get exposes src, play, pause, stop and the playhead location
 * to expressions.
 */
package com.ixletec.protostyle.element;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.builtin.layer.PXMediaElementMethod;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.MediaUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.view.VideoLayerGroup;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class VideoLayerElement extends MediaLayerElement
{
  private static final String TAG = VideoLayerElement.class.getSimpleName();

  public static String ELEMENT_NAME = "video-layer";

  public static VideoLayerElement create(Context context, View container, Node node,
                                         ProtostyleElement protostyleParent)
  {
    // Children count only when the node itself is an element node that has child nodes.
    boolean hasChildren = (node.hasChildNodes() && node.getNodeType() == Node.ELEMENT_NODE);

    return new VideoLayerElement(context, container, hasChildren, collectProperties(node.getAttributes()));
  }

  public VideoLayerElement(Context context, View container, boolean hasChildren, Map<String, String> properties)
  {
    super(context, container, hasChildren, properties);
  }

  @Override
  @SuppressLint("NewApi")
  protected View createView(Context context, boolean hasChildren, Map<String, String> properties)
  {
    // The player exists from the moment the view is made; the surface listener creates another
    // only if mediaPlayer is null when a texture becomes available.
    createMediaPlayer();

    // create a view to hold the video
    TextureView textureView = new TextureView(context);

    // set a texture listener to be notified when the view buffer is ready
    textureView.setSurfaceTextureListener(new TextureViewListener());

    return new VideoLayerGroup(context, textureView);
  }

  @Override
  protected void applyLayerAttributes(View view, Map<String, String> properties)
  {
    super.applyLayerAttributes(view, properties);

    String videoExpression = properties.get(MediaLayerProperty.SRC.getPropertyName());
    if (videoExpression != null)
    {
      // resolve the expression (could be a file name or 'url(...)'
      PXExpressionValue result = PXScriptManager.getInstance().evaluate(videoExpression);

      // Only a STRING result is used, e.g. "clip.mp4" becomes "url('clip.mp4')" while a value
      // already starting with "url(" is kept; a null or non-string result leaves the raw
      // expression to be mapped as it is.
      if (result != null && result.getValueType() == PXExpressionValue.PXExpressionValueType.STRING)
      {
        // URL returned
        videoExpression = result.getStringValue();

        if (!videoExpression.startsWith("url("))
        {
          videoExpression = String.format("url('%s')", videoExpression);
        }
      }

      videoExpression = SessionManager.getSession().mapUrl(videoExpression);

      // save the url in order to load when our SurfaceTextureListener is called
      view.setTag(R.id.video_tag, videoExpression);

      // Media is loaded here only when the view is the VideoLayerGroup made by createView.
      if (view instanceof VideoLayerGroup)
      {
        MediaUtil.loadMedia(this, videoExpression, mediaPlayer, properties);
      }
    }
  }

  @Override
  public String getElementName()
  {
    return ELEMENT_NAME;
  }

  /**
   * With no media player every property goes to super after an error is logged. With one, src
   * reads the URL from the view tag, play, pause and stop return callable method values, and the
   * playhead location returns the current position as a double.
   */
  @Override
  public PXExpressionValue get(String property)
  {
    PXExpressionValue result = null;

    if (mediaPlayer != null)
    {
      MediaLayerProperty mediaProp = MediaLayerProperty.getProperty(property);
      if (mediaProp != null)
      {
        switch (mediaProp)
        {

          case SRC:
          {
            View view = viewRef.get();
            if (view != null)
            {
              // Null when applyLayerAttributes saw no src, in which case the lookup falls through
              // to super.
              String src = (String) view.getTag(R.id.video_tag);
              if (src != null)
              {
                result = new PXStringValue(src);
              }
            }
            break;
          }

          case PLAY:
            result = new PXMediaElementMethod(MediaLayerProperty.PLAY);
            break;

          case PAUSE:
            result = new PXMediaElementMethod(MediaLayerProperty.PAUSE);
            break;

          case STOP:
            result = new PXMediaElementMethod(MediaLayerProperty.STOP);
            break;

          default:
            break;

        }

        // Playhead location is checked only when the switch gave nothing.
        if (result != null)
        {
          return result;
        }
      }

      // handle playhead location
      if (PLAYHEAD_LOCATION.equals(property))
      {
        return new PXDoubleValue(getCurrentPosition());
      }
    }
    else
    {
      ProtostyleLog.e(TAG, "Media player was null");
    }

    // let super try
    return super.get(property);
  }

  @Override
  protected boolean shouldDelayLayout(View view)
  {
    // Layout is never delayed for a video layer.
    return false;
  }

  @Override
  public void saveData(DataMap dataMap)
  {
    super.saveData(dataMap);
  }

  /**
   * Rebuilds the element from the saved attribute map and the HAS_CHILDREN flag.
   */
  public static VideoLayerElement loadData(Context context, View container, DataMap dataMap)
  {
    Map<String, String> properties = loadAttributes(dataMap);
    return new VideoLayerElement(context, container, dataMap.getBoolean(HAS_CHILDREN), properties);
  }

  //
  // Internal classes
  //
  @SuppressLint("NewApi")
  private class TextureViewListener implements TextureView.SurfaceTextureListener
  {
    /**
     * The Surface currently handed to the player; it is replaced each time a new texture arrives.
     */
    private Surface surface;

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
      // ignore
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
      // ignore
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
      // Returning true tells TextureView that the SurfaceTexture can be released, since the player
      // no longer draws into it.
      releaseMediaPlayer();

      return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
    {
      if (mediaPlayer == null)
      {
        // create and init the media player
        createMediaPlayer();

        // look to see if the view was restarted
        View view = getView();
        Context context = view.getContext();

        if (context instanceof Activity && view instanceof VideoLayerGroup)
        {
          // let's try to restore the playhead position and previous playstate
          Activity activity = (Activity) context;
          Intent intent = activity.getIntent();

          // Keys are the extra name plus this element's id; without extras playback restarts
          // paused at 0, and e.g. 1500 stored milliseconds become a playhead location of "1.5"
          // seconds.
          int msec = intent.getIntExtra(EXTRA_MEDIA_LOCATION + getId(), 0);
          boolean wasPlaying = intent.getBooleanExtra(EXTRA_MEDIA_WAS_PLAYING + getId(), false);

          Map<String, String> playbackAttr = new HashMap<String, String>();
          playbackAttr.put(PLAYBACK_STATE, wasPlaying ? PLAYBACK_STATE_PLAYING : PLAYBACK_STATE_PAUSED);
          playbackAttr.put(PLAYHEAD_LOCATION, Double.toString((double) msec / 1000));
          // The stored source, restored play state and quiet-restart flag go to MediaUtil in place
          // of the layer's own properties.
          playbackAttr.put(QUIET_RESTART_PROPERTY, Boolean.TRUE.toString());

          // get the previous file name
          MediaUtil.loadMedia(VideoLayerElement.this, (String) getView().getTag(R.id.video_tag), mediaPlayer, playbackAttr);
        }

      }

      // associate the surface with the player
      // Every new texture gets a fresh Surface, even when the player already existed. The one
      // made for an earlier texture is released once the player has the new one.
      Surface previous = surface;
      surface = new Surface(texture);
      mediaPlayer.setSurface(surface);
      if (previous != null)
      {
        previous.release();
      }
    }

  }
}
