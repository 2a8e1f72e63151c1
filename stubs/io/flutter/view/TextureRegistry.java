package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flutter's TextureRegistry: hands out numbered SurfaceProducers, each holding a real
 * android.view.Surface. recreateSurface is the host's end.
 */
public final class TextureRegistry {
  private final List<SurfaceProducer> producers = new ArrayList<>();

  public SurfaceProducer createSurfaceProducer() {
    producers.add(new SurfaceProducer(producers.size()));
    return producers.get(producers.size() - 1);
  }

  /** Host: the producer of a texture id. */
  public SurfaceProducer producer(long id) {
    return producers.get((int) id);
  }

  public static final class SurfaceProducer {
    private final long id;
    private Surface surface;
    private Callback callback;
    private int width;
    private int height;
    private boolean released;

    SurfaceProducer(long id) {
      this.id = id;
      this.surface = new Surface(new SurfaceTexture((int) id));
    }

    public long id() {
      return id;
    }

    public Surface getSurface() {
      return surface;
    }

    public void setCallback(Callback callback) {
      this.callback = callback;
    }

    public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public void release() {
      released = true;
      surface.release();
    }

    public boolean isReleased() {
      return released;
    }

    /** Host: the engine drops the surface (as when the app goes to the background) and makes a new one. */
    public void recreateSurface() {
      if (callback != null) {
        callback.onSurfaceCleanup();
      }
      surface.release();
      surface = new Surface(new SurfaceTexture((int) id));
      if (callback != null) {
        callback.onSurfaceAvailable();
      }
    }

    public interface Callback {
      void onSurfaceAvailable();

      void onSurfaceCleanup();
    }
  }
}
