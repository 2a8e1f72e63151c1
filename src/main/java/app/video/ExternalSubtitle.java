package app.video;

import androidx.annotation.Nullable;

/** A side-loaded subtitle; without a MIME type the player takes text/vtt. */
record ExternalSubtitle(String uri, @Nullable String mimeType, @Nullable String language, @Nullable String label) {
  String getUri() {
    return uri;
  }

  @Nullable
  String getMimeType() {
    return mimeType;
  }

  @Nullable
  String getLanguage() {
    return language;
  }

  @Nullable
  String getLabel() {
    return label;
  }
}
