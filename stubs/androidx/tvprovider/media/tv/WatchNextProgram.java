/*
 * Builds Watch Next rows through BaseProgram.Builder's put, keyed by the platform's TvContract
 * columns.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;

/** Stand-in for androidx.tvprovider's WatchNextProgram (not served here): a row of the Watch Next list. */
public final class WatchNextProgram extends BaseProgram {
  WatchNextProgram(ContentValues values) {
    super(values);
  }

  public static final class Builder extends BaseProgram.Builder<Builder> {
    public Builder setWatchNextType(int watchNextType) {
      return put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
    }

    public Builder setLastEngagementTimeUtcMillis(long lastEngagementTimeUtcMillis) {
      return put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementTimeUtcMillis);
    }

    public WatchNextProgram build() {
      return new WatchNextProgram(values);
    }
  }
}
