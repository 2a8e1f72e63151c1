/*
 * Gives ExoVideoPlayer its rendering: every constructor argument passes up unchanged, and
 * createRenderer answers a FrameRenderer for the given engine and surface producer, which attaches
 * the texture's surface to that engine and sizes the texture to the video.
 */
package app.video;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

/** The player that the plugin creates: ExoVideoPlayer rendering through a FrameRenderer. */
final class VideoPlayer extends ExoVideoPlayer {
  VideoPlayer(
      Context context,
      PlayerEventSink eventSink,
      u0.x_2 mediaItem,
      PlaybackOptions options,
      TextureRegistry.SurfaceProducer surfaceProducer,
      PlayerProvider playerProvider) {
    super(context, eventSink, mediaItem, options, surfaceProducer, playerProvider);
  }

  @Override
  protected FrameRenderer createRenderer(
      ExoPlayer player, TextureRegistry.SurfaceProducer surfaceProducer) {
    return new FrameRenderer(player, surfaceProducer);
  }
}
