/*
 * Collects program columns under android.media.tv.TvContract names into ContentValues.
 * toContentValues returns a copy, so changing it leaves the program unchanged.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

/**
 * Stand-in for androidx.tvprovider's BaseProgram (not served here): the fields that preview and
 * Watch Next programs share, written as android.media.tv.TvContract columns.
 */
public abstract class BaseProgram {
  private final ContentValues values;

  BaseProgram(ContentValues values) {
    this.values = values;
  }

  public ContentValues toContentValues() {
    return new ContentValues(values);
  }

  @SuppressWarnings("unchecked")
  public abstract static class Builder<T extends Builder<T>> {
    final ContentValues values = new ContentValues();

    T put(String column, Object value) {
      values.putObject(column, value);
      return (T) this;
    }

    public T setType(int type) {
      return put(PreviewPrograms.COLUMN_TYPE, type);
    }

    public T setTitle(String title) {
      return put(PreviewPrograms.COLUMN_TITLE, title);
    }

    public T setDescription(String description) {
      return put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
    }

    public T setPosterArtUri(Uri posterArtUri) {
      return put(PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri == null ? null : posterArtUri.toString());
    }

    public T setIntentUri(Uri intentUri) {
      return put(PreviewPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
    }

    public T setInternalProviderId(String id) {
      return put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
    }

    public T setDurationMillis(int durationMillis) {
      return put(PreviewPrograms.COLUMN_DURATION_MILLIS, durationMillis);
    }

    public T setLastPlaybackPositionMillis(int positionMillis) {
      return put(PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
    }

    public T setEpisodeTitle(String episodeTitle) {
      return put(PreviewPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
    }

    public T setEpisodeNumber(int episodeNumber) {
      return put(PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
    }

    public T setSeasonNumber(int seasonNumber) {
      return put(PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
    }
  }
}
