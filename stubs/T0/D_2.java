package T0;

/** Stand-in for the media engine's MediaSource and its factory (a_2, h creates a source for a media item). */
public final class D_2 {
  public final u0.x_2 mediaItem;

  D_2(u0.x_2 mediaItem) {
    this.mediaItem = mediaItem;
  }

  public static final class a_2 {
    public D_2 h(u0.x_2 mediaItem) {
      return new D_2(mediaItem);
    }
  }
}
