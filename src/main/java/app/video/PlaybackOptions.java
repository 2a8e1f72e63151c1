package app.video;

/** A player's settings; the player writes its setters' flags here in place. */
final class PlaybackOptions {
  boolean mixWithOthers;
  boolean audioOffloadEnabled;
  boolean tunnelingEnabled;

  PlaybackOptions(boolean mixWithOthers, boolean audioOffloadEnabled, boolean tunnelingEnabled) {
    this.mixWithOthers = mixWithOthers;
    this.audioOffloadEnabled = audioOffloadEnabled;
    this.tunnelingEnabled = tunnelingEnabled;
  }
}
