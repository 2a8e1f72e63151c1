package app.video;

import androidx.annotation.Nullable;

/** What the player knows of the streams it decodes, as buildCodecInfo reads it. */
record CodecInfo(
    String audioDecoderName,
    String dolbyVisionProfile,
    String colorTransfer,
    String colorSpace,
    @Nullable String videoDecoderName,
    long audioChannels,
    long audioBitrate,
    String audioSampleRate,
    @Nullable Long videoWidth,
    @Nullable Long videoHeight,
    long updateCount,
    @Nullable String audioCodec,
    @Nullable String audioCodecMime,
    @Nullable Long audioBitrateBps,
    @Nullable Long audioSampleRateHz,
    @Nullable String audioChannelLayout,
    @Nullable String audioLanguage,
    @Nullable String audioLabel,
    @Nullable Boolean audioJocDetected,
    @Nullable String videoCodec,
    @Nullable String videoCodecMime,
    @Nullable Long videoBitrate,
    @Nullable Double videoFramerate,
    @Nullable String videoDolbyVisionBaseType,
    @Nullable String videoHdrType,
    @Nullable Boolean audioBitstreamJocDetected) {}
