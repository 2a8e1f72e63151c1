package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;

/** Stand-in for androidx.tvprovider's PreviewProgram (not served here): a program of a preview channel. */
public final class PreviewProgram extends BaseProgram {
  PreviewProgram(ContentValues values) {
    super(values);
  }

  public static final class Builder extends BaseProgram.Builder<Builder> {
    public Builder setChannelId(long channelId) {
      return put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
    }

    public PreviewProgram build() {
      return new PreviewProgram(values);
    }
  }
}
