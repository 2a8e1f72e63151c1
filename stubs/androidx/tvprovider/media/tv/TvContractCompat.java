/*
 * Forwards each URI, column and constant to the platform's android.media.tv.TvContract, so it
 * needs API 26, while androidx builds its URIs and column names itself.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stand-in for androidx.tvprovider's TvContractCompat (not served here): the URIs, columns and
 * constants that the project uses, handed on to android.media.tv.TvContract.
 */
public final class TvContractCompat {
  private TvContractCompat() {}

  public static Uri buildWatchNextProgramUri(long id) {
    return TvContract.buildWatchNextProgramUri(id);
  }

  public static Uri buildPreviewProgramUri(long id) {
    return TvContract.buildPreviewProgramUri(id);
  }

  public static Uri buildPreviewProgramsUriForChannel(long channelId) {
    return TvContract.buildPreviewProgramsUriForChannel(channelId);
  }

  public static void requestChannelBrowsable(Context context, long channelId) {
    TvContract.requestChannelBrowsable(context, channelId);
  }

  public static final class Channels {
    public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
    public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
    public static final String _ID = BaseColumns._ID;
    public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID;
  }

  public static final class PreviewPrograms {
    public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
    public static final String _ID = BaseColumns._ID;
    public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID;
  }

  public static final class WatchNextPrograms {
    public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
    public static final String _ID = BaseColumns._ID;
    public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID;
    public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
  }

  public static final class PreviewProgramColumns {
    public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
    public static final int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
  }
}
