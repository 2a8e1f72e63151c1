/*
 * Declares what can be done to one player: transport, volume and speed, position queries, audio
 * and subtitle track listing and selection by group index and track index, side-loaded subtitles,
 * and the audio offload and tunneling switches.
 */
package app.video;

/** What the Dart side asks of one player. */
interface VideoPlayerApi {
  void play();

  void pause();

  void setLooping(boolean looping);

  void setVolume(double volume);

  void setPlaybackSpeed(double speed);

  long getCurrentPosition();

  void seekTo(long position);

  long getBufferedPosition();

  AudioTrackList getAudioTracks();

  void selectAudioTrack(long groupIndex, long trackIndex);

  SubtitleTrackList getSubtitleTracks();

  void selectSubtitleTrack(long groupIndex, long trackIndex);

  void addExternalSubtitle(ExternalSubtitle subtitle);

  void setAudioOffloadEnabled(boolean enabled);

  void setTunnelingEnabled(boolean enabled);
}
