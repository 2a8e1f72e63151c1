package u0;

/** Stand-in for the media engine's TrackSelectionOverride: one track of a group. */
public final class M_2 {
  public final L_2 a;
  public final int b;

  public M_2(L_2 group, int trackIndex) {
    this.a = group;
    this.b = trackIndex;
  }
}
