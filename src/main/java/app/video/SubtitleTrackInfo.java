package app.video;

import androidx.annotation.Nullable;

/** A subtitle track, by its group and track index in the player's current tracks. */
record SubtitleTrackInfo(
    long groupIndex, long trackIndex, @Nullable String label, @Nullable String language, boolean isSelected) {}
