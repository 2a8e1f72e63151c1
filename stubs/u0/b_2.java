package u0;

/** Stand-in for the media engine's AudioAttributes and its builder (d_2, b content type, a build). */
public final class b_2 {
  public final int contentType;

  b_2(int contentType) {
    this.contentType = contentType;
  }

  public static final class d_2 {
    private int contentType;

    public d_2 b(int contentType) {
      this.contentType = contentType;
      return this;
    }

    public b_2 a() {
      return new b_2(contentType);
    }
  }
}
