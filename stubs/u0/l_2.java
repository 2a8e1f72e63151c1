package u0;

/** Stand-in for the media engine's ColorInfo, under the minified name the project uses. */
public final class l_2 {
  public final int a;
  public final int c;
  public final byte[] d;

  public l_2(int colorSpace, int colorTransfer, byte[] hdrStaticInfo) {
    this.a = colorSpace;
    this.c = colorTransfer;
    this.d = hdrStaticInfo;
  }
}
