package app.video;

import androidx.annotation.Nullable;

/** Where a player sends what the Dart side listens for. */
interface PlayerEventSink {
  void onBandwidthEstimate(long bytesPerSecond);

  void onCodecInfoChanged(CodecInfo codecInfo, @Nullable Long durationMs);
}
