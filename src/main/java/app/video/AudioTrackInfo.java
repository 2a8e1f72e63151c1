package app.video;

import androidx.annotation.Nullable;

/** An audio track, by its group and track index in the player's current tracks. */
record AudioTrackInfo(
    long groupIndex,
    long trackIndex,
    @Nullable String label,
    @Nullable String language,
    boolean isSelected,
    @Nullable Long bitrate,
    @Nullable Long channelCount,
    @Nullable Long sampleRate,
    @Nullable String codecs) {}
