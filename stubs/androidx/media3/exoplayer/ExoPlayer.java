package androidx.media3.exoplayer;

import android.os.SystemClock;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the media engine (androidx.media3 is not served here), a plain one under the names
 * the project calls: o track selector, s/T set a media item, j set a media source at a position,
 * d prepare, b play, e pause, y/n play when ready, h seek, i buffered position, g/t volume, c/f
 * playback parameters, L repeat mode, k video surface, q add an analytics listener, M attach the
 * frame renderer, B audio attributes, F current tracks, C state, Q timeline, H is playing.
 *
 * <p>It renders and decodes nothing. What the media at a URI holds is what the host puts in MEDIA;
 * side-loaded subtitles of the media item show as text groups; the selection follows the track
 * selector's parameters; the host delivers analytics events with deliver and E-AC-3 frames with
 * deliverAudio, which go to whatever listens to the audio output.
 */
public class ExoPlayer {
  public static final long TIME_UNSET = -9223372036854775807L;

  /** What the media holds: its duration, how much of it is buffered, and its track groups. */
  public record Media(long duration, long buffered, List<u0.O_2.a_2> groups) {}

  public static final Map<String, Media> MEDIA = new HashMap<>();

  public final boolean tunneling;
  public final boolean audioOffload;
  public Surface surface;
  private final W0.o_2 trackSelector = new W0.o_2();
  private final List<E0.b_2> listeners = new ArrayList<>();
  private final List<Consumer<ByteBuffer>> audioOutputs = new ArrayList<>();
  private final Map<u0.x_2.k_2, u0.L_2> sideLoaded = new HashMap<>();
  private u0.x_2 mediaItem;
  private int state = 1;
  private boolean playWhenReady;
  private long position;
  private long since;
  private float volume = 1f;
  private u0.E_2 playbackParameters = new u0.E_2(1f);
  private int repeatMode;

  public ExoPlayer(boolean tunneling, boolean audioOffload) {
    this.tunneling = tunneling;
    this.audioOffload = audioOffload;
  }

  public W0.o_2 o() {
    return trackSelector;
  }

  public void s(u0.x_2 mediaItem) {
    T(mediaItem, true);
  }

  public void T(u0.x_2 mediaItem, boolean resetPosition) {
    this.mediaItem = mediaItem;
    if (resetPosition) {
      h(0);
    }
  }

  public void j(T0.D_2 mediaSource, long startPositionMs) {
    T(mediaSource.mediaItem, false);
    h(startPositionMs);
  }

  public void d() {
    h(getCurrentPosition());
    if (mediaItem != null) {
      state = 3;
    }
  }

  public void b() {
    y(true);
  }

  public void e() {
    y(false);
  }

  public void y(boolean playWhenReady) {
    h(getCurrentPosition());
    this.playWhenReady = playWhenReady;
  }

  public boolean n() {
    return playWhenReady;
  }

  public void h(long positionMs) {
    position = positionMs;
    since = SystemClock.uptimeMillis();
  }

  /** Advances with the clock at the playback speed while playing; wraps at the end when looping. */
  public long getCurrentPosition() {
    long played = H() ? (long) ((SystemClock.uptimeMillis() - since) * playbackParameters.a) : 0;
    long duration = getDuration();
    if (duration == TIME_UNSET) {
      return position + played;
    }
    return repeatMode != 0 ? (position + played) % duration : Math.min(position + played, duration);
  }

  public long i() {
    return Math.max(getCurrentPosition(), media().buffered());
  }

  public long getDuration() {
    return media().duration();
  }

  public void g(float volume) {
    this.volume = volume;
  }

  public float t() {
    return volume;
  }

  public void c(u0.E_2 playbackParameters) {
    h(getCurrentPosition());
    this.playbackParameters = playbackParameters;
  }

  public u0.E_2 f() {
    return playbackParameters;
  }

  public void L(int repeatMode) {
    h(getCurrentPosition());
    this.repeatMode = repeatMode;
  }

  public void k(Surface surface) {
    this.surface = surface;
  }

  public void q(E0.b_2 listener) {
    listeners.add(listener);
  }

  /** The frame renderer hears the same events as the analytics listeners (the video size among them). */
  public void M(E0.b_2 frameRenderer) {
    listeners.add(frameRenderer);
  }

  /** No audio system here: the attributes and audio focus change nothing. */
  public void B(u0.b_2 audioAttributes, boolean handleAudioFocus) {}

  public int C() {
    return state;
  }

  public boolean H() {
    return playWhenReady && state == 3;
  }

  public Timeline Q() {
    return new Timeline(mediaItem == null);
  }

  public void release() {
    h(getCurrentPosition());
    state = 1;
    surface = null;
  }

  /** The media's groups and the side-loaded subtitles, each type selected as the parameters say. */
  public u0.O_2 F() {
    var groups = new ArrayList<>(media().groups());
    if (mediaItem != null) {
      for (var subtitle : mediaItem.b.f) {
        var group = sideLoaded.computeIfAbsent(subtitle, key -> {
          var format = new u0.u_2();
          format.b = key.label;
          format.d = key.language;
          format.q = key.mimeType;
          format.selectionFlags = key.selectionFlags;
          return new u0.L_2(3, format);
        });
        groups.add(new u0.O_2.a_2(group, new boolean[] {true}, null));
      }
    }
    var parameters = trackSelector.parameters();
    Set<Integer> selectedTypes = new HashSet<>();
    var selections = new ArrayList<boolean[]>();
    for (var group : groups) {
      var selected = new boolean[group.a];
      var override = parameters.overrides.get(group.a());
      if (override != null && !parameters.disabledTypes.contains(group.c())) {
        selected[override.b] = true;
        selectedTypes.add(group.c());
      }
      selections.add(selected);
    }
    var tracks = new ArrayList<u0.O_2.a_2>();
    for (int g = 0; g < groups.size(); g++) {
      var group = groups.get(g);
      var supported = new boolean[group.a];
      for (int i = 0; i < group.a; i++) {
        supported[i] = group.g(i);
        boolean byDefault = group.c() != 3 || (group.b(i).selectionFlags & 1) != 0;
        if (supported[i] && byDefault && !parameters.disabledTypes.contains(group.c())
            && selectedTypes.add(group.c())) {
          selections.get(g)[i] = true;
        }
      }
      tracks.add(new u0.O_2.a_2(group.a(), supported, selections.get(g)));
    }
    return new u0.O_2(tracks);
  }

  private Media media() {
    var media = mediaItem == null ? null : MEDIA.get(mediaItem.b.a.toString());
    return media != null ? media : new Media(TIME_UNSET, 0, List.of());
  }

  /** Host: an analytics event, to every listener. */
  public void deliver(Consumer<E0.b_2> event) {
    new ArrayList<>(listeners).forEach(event);
  }

  public void addAudioOutput(Consumer<ByteBuffer> output) {
    audioOutputs.add(output);
  }

  public void removeAudioOutput(Consumer<ByteBuffer> output) {
    audioOutputs.remove(output);
  }

  /** Host: E-AC-3 frames the audio renderer passes through, to whatever listens to the audio output. */
  public void deliverAudio(ByteBuffer frames) {
    audioOutputs.forEach(output -> output.accept(frames.duplicate()));
  }

  public static final class Timeline {
    private final boolean empty;

    Timeline(boolean empty) {
      this.empty = empty;
    }

    public boolean q() {
      return empty;
    }
  }
}
