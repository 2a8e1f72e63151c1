package X0;

import android.content.Context;

/**
 * Stand-in for the media engine's bandwidth meter, under the minified names the project uses:
 * n(context) the application's one meter, i() the estimate in bits per second, taken over the
 * transfers that the host reports with onTransfer (0 before any).
 */
public final class i_2 {
  private static i_2 meter;
  private final Context context;
  private long bits;
  private long millis;

  private i_2(Context context) {
    this.context = context;
  }

  public static synchronized i_2 n(Context context) {
    var application = context.getApplicationContext();
    if (meter == null || meter.context != application) {
      meter = new i_2(application);
    }
    return meter;
  }

  public synchronized long i() {
    return millis == 0 ? 0 : bits * 1000 / millis;
  }

  public synchronized void onTransfer(long bytes, long durationMillis) {
    bits += bytes * 8;
    millis += durationMillis;
  }
}
