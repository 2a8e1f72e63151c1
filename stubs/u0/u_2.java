package u0;

/**
 * Stand-in for the media engine's Format (androidx.media3 is not served here), under the minified
 * name the project uses: b label, d language, q MIME type, l codecs, m metadata, k bitrate,
 * K sample rate, M channel count, x width, y height, C frame rate, I colour info. -1 is unknown.
 */
public final class u_2 {
  public String b;
  public String d;
  public String q;
  public String l;
  public Object m;
  public int k = -1;
  public int K = -1;
  public int M = -1;
  public int x = -1;
  public int y = -1;
  public float C = -1f;
  public l_2 I;
  /** 1: selected by default. */
  public int selectionFlags;
}
