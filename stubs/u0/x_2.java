/*
 * Holds a media item's URI, MIME type and side-loaded subtitles; the builder from a() keeps the
 * URI and type and can swap in another subtitle list.
 */
package u0;

import android.net.Uri;
import java.util.List;

/**
 * Stand-in for the media engine's MediaItem, under the minified names the project uses: b its
 * local configuration (a URI, b MIME type, f side-loaded subtitles), a() a builder (e sets the
 * subtitles, a builds); k_2 a subtitle configuration and k_2.a_2 its builder.
 */
public final class x_2 {
  public final Local b;

  public x_2(Uri uri, String mimeType, List<k_2> subtitles) {
    this.b = new Local(uri, mimeType, new K3.x_2<>(subtitles));
  }

  public Builder a() {
    return new Builder(b);
  }

  public static final class Local {
    public final Uri a;
    public final String b;
    public final K3.x_2<k_2> f;

    Local(Uri uri, String mimeType, K3.x_2<k_2> subtitles) {
      this.a = uri;
      this.b = mimeType;
      this.f = subtitles;
    }
  }

  public static final class Builder {
    private final Local local;
    private List<k_2> subtitles;

    Builder(Local local) {
      this.local = local;
      this.subtitles = local.f;
    }

    public Builder e(List<k_2> subtitles) {
      this.subtitles = subtitles;
      return this;
    }

    public x_2 a() {
      return new x_2(local.a, local.b, subtitles);
    }
  }

  public static final class k_2 {
    public final Uri uri;
    public final String mimeType;
    public final String language;
    public final String label;
    public final int selectionFlags;

    k_2(a_2 builder) {
      this.uri = builder.uri;
      this.mimeType = builder.mimeType;
      this.language = builder.language;
      this.label = builder.label;
      this.selectionFlags = builder.selectionFlags;
    }

    public static final class a_2 {
      private final Uri uri;
      private String mimeType;
      private String language;
      private String label;
      private int selectionFlags;

      public a_2(Uri uri) {
        this.uri = uri;
      }

      public a_2 m(String mimeType) {
        this.mimeType = mimeType;
        return this;
      }

      public a_2 l(String language) {
        this.language = language;
        return this;
      }

      public a_2 k(String label) {
        this.label = label;
        return this;
      }

      public a_2 n(int selectionFlags) {
        this.selectionFlags = selectionFlags;
        return this;
      }

      public k_2 i() {
        return new k_2(this);
      }
    }
  }
}
