package u0;

/** Stand-in for the media engine's TrackGroup: formats of one type (1 audio, 2 video, 3 text). */
public final class L_2 {
  public final int type;
  public final u_2[] formats;

  public L_2(int type, u_2... formats) {
    this.type = type;
    this.formats = formats;
  }
}
