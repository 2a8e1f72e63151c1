package u0;

import java.util.List;

/**
 * Stand-in for the media engine's Tracks, under the minified names the project uses: a() the
 * groups; a group's a is its length, c() its type, b(i) a format, f(i) selected, g(i) supported,
 * a() its track group.
 */
public final class O_2 {
  private final List<a_2> groups;

  public O_2(List<a_2> groups) {
    this.groups = groups;
  }

  public List<a_2> a() {
    return groups;
  }

  public static final class a_2 {
    public final int a;
    private final L_2 group;
    private final boolean[] supported;
    private final boolean[] selected;

    public a_2(L_2 group, boolean[] supported, boolean[] selected) {
      this.a = group.formats.length;
      this.group = group;
      this.supported = supported;
      this.selected = selected;
    }

    public L_2 a() {
      return group;
    }

    public int c() {
      return group.type;
    }

    public u_2 b(int trackIndex) {
      return group.formats[trackIndex];
    }

    public boolean f(int trackIndex) {
      return selected[trackIndex];
    }

    public boolean g(int trackIndex) {
      return supported[trackIndex];
    }
  }
}
