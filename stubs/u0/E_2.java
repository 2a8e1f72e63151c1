package u0;

/** Stand-in for the media engine's PlaybackParameters (the speed), under the minified name the project uses. */
public final class E_2 {
  public final float a;

  public E_2(float speed) {
    this.a = speed;
  }
}
