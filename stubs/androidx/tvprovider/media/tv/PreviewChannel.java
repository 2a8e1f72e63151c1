/*
 * Builds channel rows as ContentValues keyed by the platform's android.media.tv TvContract
 * columns.
 */
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.Channels;
import android.net.Uri;

/** Stand-in for androidx.tvprovider's PreviewChannel (not served here): an app's channel on the home screen. */
public final class PreviewChannel {
  private final ContentValues values;

  PreviewChannel(ContentValues values) {
    this.values = values;
  }

  public ContentValues toContentValues() {
    return new ContentValues(values);
  }

  public static final class Builder {
    private final ContentValues values = new ContentValues();

    public Builder setType(String type) {
      values.put(Channels.COLUMN_TYPE, type);
      return this;
    }

    public Builder setDisplayName(String displayName) {
      values.put(Channels.COLUMN_DISPLAY_NAME, displayName);
      return this;
    }

    public Builder setDescription(String description) {
      values.put(Channels.COLUMN_DESCRIPTION, description);
      return this;
    }

    public Builder setInternalProviderId(String id) {
      values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, id);
      return this;
    }

    public Builder setAppLinkIntentUri(Uri uri) {
      // A null uri throws NullPointerException here, while the androidx builder stores a null link
      // instead.
      values.put(Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString());
      return this;
    }

    public PreviewChannel build() {
      return new PreviewChannel(values);
    }
  }
}
