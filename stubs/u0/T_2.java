package u0;

/** Stand-in for the media engine's VideoSize, under the minified name the project uses. */
public final class T_2 {
  public final int a;
  public final int b;

  public T_2(int width, int height) {
    this.a = width;
    this.b = height;
  }
}
