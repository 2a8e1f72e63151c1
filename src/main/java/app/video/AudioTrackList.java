/*
 * Wraps a player's audio tracks as one value for the channel reply.
 */
package app.video;

import java.util.List;

record AudioTrackList(List<AudioTrackInfo> audioTracks) {}
