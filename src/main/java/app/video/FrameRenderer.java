package app.video;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

/**
 * Renders an engine's video onto a Flutter texture: it attaches the texture's surface to the
 * engine, attaches it again when the engine's host recreates the surface, and sizes the texture to
 * the video.
 */
final class FrameRenderer implements E0.b_2, TextureRegistry.SurfaceProducer.Callback {
  private final ExoPlayer player;
  private final TextureRegistry.SurfaceProducer surfaceProducer;

  FrameRenderer(ExoPlayer player, TextureRegistry.SurfaceProducer surfaceProducer) {
    this.player = player;
    this.surfaceProducer = surfaceProducer;
    surfaceProducer.setCallback(this);
    player.k(surfaceProducer.getSurface());
  }

  @Override
  public void onSurfaceAvailable() {
    player.k(surfaceProducer.getSurface());
  }

  @Override
  public void onSurfaceCleanup() {
    player.k(null);
  }

  @Override
  public void P0(E0.b_2.a_2 eventTime, u0.T_2 videoSize) {
    if (videoSize.a > 0 && videoSize.b > 0) {
      surfaceProducer.setSize(videoSize.a, videoSize.b);
    }
  }

  void release() {
    player.k(null);
  }
}
