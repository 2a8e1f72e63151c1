package X0;

import android.content.Context;

/**
 * Stand-in for the media engine's bandwidth meter, under the minified names the project uses:
 * n(context) the one meter, i() the estimate in bits per second, taken over the transfers that the
 * host reports with onTransfer (0 before any).
 */
public final class i_2 {
  private static final i_2 METER = new i_2();
  private long bits;
  private long millis;

  public static i_2 n(Context context) {
    return METER;
  }

  public synchronized long i() {
    return millis == 0 ? 0 : bits * 1000 / millis;
  }

  public synchronized void onTransfer(long bytes, long durationMillis) {
    bits += bytes * 8;
    millis += durationMillis;
  }
}
