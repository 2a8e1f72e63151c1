/*
 * Wraps a player's subtitle tracks as one value for the channel reply.
 */
package app.video;

import java.util.List;

record SubtitleTrackList(List<SubtitleTrackInfo> subtitleTracks) {}
