/*
 * Wraps an ExoPlayer taken from a PlayerProvider as a VideoPlayerApi, drawing frames through a
 * FrameRenderer that a subclass supplies onto a Flutter SurfaceProducer. The constructor wires the
 * media item, the renderer, the audio attributes, a codec-info listener and a bandwidth poller
 * that runs once a second on the main looper. recreatePlayer repeats that wiring on a fresh player
 * and carries over position, play state, volume and playback parameters. Listener callbacks keep
 * the latest formats, decoder names, rendered size and audio sink config in fields;
 * sendCodecInfoUpdate then combines these with the currently selected tracks and the JOC detector
 * into a CodecInfo and pushes it to the event sink. Track listing and selection go through the
 * player's track groups by position and apply overrides through a W0.o_2 track selector when the
 * player exposes one.
 */
package app.video;

import android.content.Context;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import u0.O_2;

/**
 * Subclasses only choose the FrameRenderer through createRenderer. Everything else, including
 * rebuilding the player, lives here, so any new player wiring must go in both the constructor and
 * recreatePlayer.
 */
abstract class ExoVideoPlayer implements VideoPlayerApi {
  /**
   * Serves two purposes: an unknown rendered dimension in videoWidth/videoHeight, and, as the pair
   * (-1, -1), the request to switch subtitles off in selectSubtitleTrack.
   */
  private static final int TRACK_DISABLED = -1;
  /**
   * Replaced by recreatePlayer, so callers should read it through getPlayer each time rather than
   * keep a reference to it.
   */
  protected ExoPlayer player;
  protected final Context context;
  protected final PlayerEventSink eventSink;
  private final PlayerProvider playerProvider;
  @Nullable private PlayerSwapListener swapListener;
  /**
   * Stays null until loadSource is called. Once it is set, recreatePlayer and addExternalSubtitle
   * build a media source through it instead of handing the item straight to the player.
   */
  @Nullable private T0.D_2.a_2 mediaSourceFactory;
  /**
   * Current item. loadSource and addExternalSubtitle replace it, and recreatePlayer reloads it
   * into the new player.
   */
  private u0.x_2 mediaItem;
  /**
   * Shared mutable flags: the setters write tunnelingEnabled and audioOffloadEnabled, and
   * configureAudioOffload receives mixWithOthers.
   */
  private final PlaybackOptions options;

  /**
   * Created in startBandwidthPolling and read on every poll tick.
   */
  X0.i_2 bandwidthMeter;
  /**
   * Kept so that release can remove the pending poll callback.
   */
  @Nullable Handler mainHandler;
  @Nullable private Runnable bandwidthPoller;

  /**
   * get is called once in the constructor and again on each recreatePlayer after the old player
   * has been released, so it has to return a player that has not been released.
   */
  interface PlayerProvider {
    ExoPlayer get();
  }

  /**
   * Run by release before the renderer and the player are released, so the listener can still
   * reach a live player.
   */
  interface CleanupListener {
    void onRelease();
  }

  private final TextureRegistry.SurfaceProducer surfaceProducer;
  private FrameRenderer frameRenderer;
  /**
   * Remains null when the player's o() is not a W0.o_2. In that case selectTrack and disabling
   * subtitles throw IllegalStateException, and prepare skips re-enabling track types.
   */
  @Nullable protected W0.o_2 trackSelector;
  @Nullable private CleanupListener cleanupListener;
  /**
   * Optional. isJocDetected feeds buildCodecInfo, and its listener triggers fresh codec updates on
   * the main thread.
   */
  @Nullable private JocDetector jocDetector;

  // Codec info extracted from ExoPlayer callbacks
  @Nullable private u0.u_2 videoFormat;
  /**
   * Last format stored by S0. w1 clears it when no type-1 track is selected any more, and
   * loadSource and recreatePlayer reset it.
   */
  @Nullable private u0.u_2 audioFormat;
  @Nullable private String videoDecoderName;
  @Nullable private String audioDecoderName;
  /**
   * Set by F0. r0 clears it only when the config it reports is this same object.
   */
  @Nullable private F0.I_2.c_2 audioTrackConfig;
  /**
   * Stays -1 until P0 reports a positive value. buildCodecInfo prefers these over format
   * dimensions only when both are known.
   */
  private int videoWidth = TRACK_DISABLED;
  private int videoHeight = TRACK_DISABLED;
  /**
   * Never reset, including across loadSource and recreatePlayer, so the count keeps increasing for
   * the life of this object.
   */
  private int codecInfoUpdateCount = 0; // Debug counter

  /**
   * Attaches the renderer, the codec listener and the poller before d() is invoked, so callbacks
   * raised after that call already reach the listener and the fields.
   */
  ExoVideoPlayer(
      Context context,
      PlayerEventSink eventSink,
      u0.x_2 mediaItem,
      PlaybackOptions options,
      TextureRegistry.SurfaceProducer surfaceProducer,
      PlayerProvider playerProvider) {
    this.context = context;
    this.eventSink = eventSink;
    this.mediaItem = mediaItem;
    this.options = options;
    this.surfaceProducer = surfaceProducer;
    this.playerProvider = playerProvider;

    // Reads the selector once; it is cast only when it is of type W0.o_2, and otherwise
    // trackSelector stays null.
    var exoPlayer = playerProvider.get();
    if (exoPlayer.o() instanceof W0.o_2) {
      this.trackSelector = (W0.o_2) exoPlayer.o();
    }
    this.player = exoPlayer;
    this.player.s(mediaItem);
    this.frameRenderer = createRenderer(player, surfaceProducer);
    player.M(frameRenderer);
    configureAudioOffload(player, options.mixWithOthers);
    player.q(createCodecInfoListener());
    startBandwidthPolling();
    Log.d("VideoPlayer", "VideoPlayer created for URI: " + mediaItem.b.a + ", MimeType: " + mediaItem.b.b);
    player.d();
  }

  protected abstract FrameRenderer createRenderer(
      ExoPlayer player, TextureRegistry.SurfaceProducer surfaceProducer);

  /**
   * Cancels the poller first so no tick reaches the player after it is released. The cleanup
   * listener then runs while the player is still alive, and the surface callback is detached last.
   */
  public void release() {
    if (mainHandler != null && bandwidthPoller != null) {
      mainHandler.removeCallbacks(bandwidthPoller);
    }
    var cb = cleanupListener;
    if (cb != null) {
      cb.onRelease();
    }
    if (frameRenderer != null) {
      frameRenderer.release();
    }
    player.release();
    audioTrackConfig = null;
    if (surfaceProducer != null) {
      surfaceProducer.setCallback(null);
    }
  }

  @Override
  public void play() {
    player.b();
  }

  /**
   * U(3, true) in selectSubtitleTrack is undone here, so calling prepare after subtitles were
   * switched off turns them back on.
   */
  public void prepare() {
    player.d();
    // Make sure audio and subtitle track types are enabled again after preparing
    if (trackSelector != null) {
      trackSelector.n(
          trackSelector.J()
              .U(1, false)
              .U(3, false)
              .J());
    }
  }

  /**
   * Clears every stored codec field before loading, so CodecInfo falls back to the selected tracks
   * instead of reporting the previous source's formats. The factory is kept so that later rebuilds
   * use the same source type.
   */
  public void loadSource(u0.x_2 newMediaItem, T0.D_2.a_2 factory, long position) {
    this.mediaSourceFactory = factory;
    this.mediaItem = newMediaItem;
    this.audioFormat = null;
    this.audioTrackConfig = null;
    this.videoFormat = null;
    this.videoWidth = TRACK_DISABLED;
    this.videoHeight = TRACK_DISABLED;
    this.videoDecoderName = null;
    this.audioDecoderName = null;

    player.j(
        factory.h(newMediaItem),
        position
    );
  }

  /**
   * Reads the state before the old player is released, because it cannot be queried afterwards. A
   * caller must not keep the old player, since the swap listener gets it only as an already
   * released instance.
   */
  void recreatePlayer() {
    // Preserve current state
    long positionMs = player.getCurrentPosition();
    boolean wasPlaying = player.n();
    float volume = player.t();
    u0.E_2 playbackParameters = player.f();

    // Release old renderer and player
    if (frameRenderer != null) {
      frameRenderer.release();
    }
    player.release();

    // Codec fields are reset because the new player's listener will report fresh formats and
    // decoders.
    this.audioFormat = null;
    this.audioTrackConfig = null;
    this.videoFormat = null;
    this.videoWidth = TRACK_DISABLED;
    this.videoHeight = TRACK_DISABLED;
    this.videoDecoderName = null;
    this.audioDecoderName = null;

    // Create new player via provider
    var exoPlayer = playerProvider.get();
    if (exoPlayer.o() instanceof W0.o_2) {
      this.trackSelector = (W0.o_2) exoPlayer.o();
    }
    // Still refers to the released player, because player is reassigned only further down; it is
    // passed to the swap listener as oldPlayer.
    var oldPlayer = player;

    // Set new player's state
    // If we have a factory, rebuild the source; otherwise reuse the MediaItem
    var factory = mediaSourceFactory;
    // With a factory the start position goes in with the source, and h(positionMs) after d() sets
    // it again. Without one, only the later h call restores the position.
    if (factory != null) {
      exoPlayer.j(
          factory.h(mediaItem),
          positionMs
      );
    } else {
      exoPlayer.s(mediaItem);
    }
    // State is restored on exoPlayer before the player field is switched, so no other method sees
    // a half-configured player through the field.
    exoPlayer.d();
    exoPlayer.h(positionMs);
    exoPlayer.y(wasPlaying);
    exoPlayer.g(volume);
    exoPlayer.c(playbackParameters);

    // Attach renderer to new player
    player = exoPlayer;
    frameRenderer = createRenderer(player, surfaceProducer);
    player.M(frameRenderer);
    player.q(createCodecInfoListener());
    configureAudioOffload(player, options.mixWithOthers);

    // Attach the surface, then notify listeners that the player was swapped
    if (surfaceProducer != null) {
      player.k(surfaceProducer.getSurface());
    }
    var listener = swapListener;
    if (listener != null) {
      listener.onPlayerSwapped(oldPlayer, player);
    }
  }

  @Override
  public void pause() {
    player.e();
  }

  @Override
  public void setLooping(boolean looping) {
    // true is passed to L as 2 and false as 0.
    player.L(looping ? 2 : 0);
  }

  @Override
  public void setVolume(double volume) {
    // Keeps the value in 0.0 to 1.0 before the float cast, for example 1.5 becomes 1.0 and -0.2
    // becomes 0.0.
    float clamped = (float) Math.max(0.0, Math.min(1.0, volume));
    player.g(clamped);
  }

  @Override
  public void setPlaybackSpeed(double speed) {
    u0.E_2 playbackParameters = new u0.E_2((float) speed);
    player.c(playbackParameters);
  }

  @Override
  public long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  @Override
  public void seekTo(long position) {
    player.h(position);
  }

  @Override
  public long getBufferedPosition() {
    return player.i();
  }

  public void setSwapListener(@Nullable PlayerSwapListener listener) {
    this.swapListener = listener;
  }

  /**
   * Checks run in a fixed order, with a log and a throw on each failure: selector present, group
   * index in range, group type matches, track index in range. For example, groupIndex 5 with 3
   * groups throws IllegalArgumentException. A track that is in range but unsupported is not an
   * error: K(trackType) is applied and the method returns without an override.
   */
  private void selectTrack(long groupIndex, long trackIndex, int trackType) {
    final String typeName = trackType == 1 ? "Audio" : "Subtitle";
    Log.d("VideoPlayer", "selectTrack: type=" + typeName + ", group=" + groupIndex + ", track=" + trackIndex);

    if (trackSelector == null) {
      Log.e("VideoPlayer", "selectTrack: trackSelector is null");
      throw new IllegalStateException("Cannot select track: track selector is null");
    }
    O_2 tracks = player.F();
    if (groupIndex < 0 || groupIndex >= tracks.a().size()) {
      Log.e("VideoPlayer", "selectTrack: groupIndex out of bounds: " + groupIndex + " (total groups: " + tracks.a().size() + ")");
      throw new IllegalArgumentException(
          "Cannot select track: groupIndex "
              + groupIndex
              + " is out of bounds (available groups: "
              + tracks.a().size()
              + ")");
    }
    // The cast to int is safe here because the bounds check above limits groupIndex to the list
    // size.
    O_2.a_2 group = tracks.a().get((int) groupIndex);
    if (group.c() != trackType) {
      Log.e("VideoPlayer", "selectTrack: group type mismatch. Expected: " + trackType + ", Actual: " + group.c());
      throw new IllegalArgumentException(
          "Cannot select track: group at index "
              + groupIndex
              + " is not the expected type (expected: "
              + trackType
              + ", actual: "
              + group.c()
              + ")");
    }
    if (trackIndex < 0 || (int) trackIndex >= group.a) {
      Log.e("VideoPlayer", "selectTrack: trackIndex out of bounds: " + trackIndex + " (group length: " + group.a + ")");
      throw new IllegalArgumentException(
          "Cannot select track: trackIndex "
              + trackIndex
              + " is out of bounds (available tracks in group: "
              + group.a
              + ")");
    }
    u0.L_2 tracksGroup = group.a();
    u0.u_2 selectedFormat = group.b((int) trackIndex);
    Log.d("VideoPlayer", "selectTrack: Track details - label=" + selectedFormat.b + ", lang=" + selectedFormat.d + ", format=" + selectedFormat.q);
    // The override points at the group's a() and the single chosen track index.
    u0.M_2 override = new u0.M_2(tracksGroup, (int) trackIndex);
    boolean isSupported = group.g((int) trackIndex);
    // If the requested track is not supported, revert to default selection without throwing.
    if (!isSupported) {
      Log.w("VideoPlayer", "selectTrack: Track is not supported (group=" + groupIndex + ", track=" + trackIndex + "). Reverting to default.");
      trackSelector.n(
          trackSelector.J()
              .K(trackType)
              .J());
      return;
    }
    Log.d("VideoPlayer", "selectTrack: Applying override for group " + groupIndex + ", track " + trackIndex);
    // U(trackType, false) re-enables the type before the override is added, so choosing a subtitle
    // after subtitles were disabled makes them visible again.
    trackSelector.n(
        trackSelector.J()
            .U(
                trackType,
                false)
            .s0(override)
            .J());
    Log.d("VideoPlayer", "selectTrack: Override applied successfully");
  }

  @Override
  public AudioTrackList getAudioTracks() {
    // Group indices are positions in the full F().a() list, not counters of audio groups only, so
    // any returned pair can go straight to selectAudioTrack. For example, audio in group 2 is
    // reported as group 2 even when groups 0 and 1 are not type 1.
    List<AudioTrackInfo> audioTracks = new ArrayList<>();
    O_2 tracks = player.F();

    Log.d("VideoPlayer", "getAudioTracks: total track groups = " + tracks.a().size() + ", playerState=" + player.C() + ", playWhenReady=" + player.n());

    for (int groupIndex = 0; groupIndex < tracks.a().size(); groupIndex++) {
      O_2.a_2 group = tracks.a().get(groupIndex);
      Log.v("VideoPlayer", "Group " + groupIndex + ": type=" + group.c() + ", length=" + group.a);

      if (group.c() == 1) {
        for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
          u0.u_2 format = group.b(trackIndex);
          boolean isSelected = group.f(trackIndex);
          // Numeric fields of -1 become null, for example a format with k == -1 reports a null
          // bitrate.
          audioTracks.add(new AudioTrackInfo(
              (long) groupIndex,
              (long) trackIndex,
              format.b,
              format.d,
              isSelected,
              format.k != -1 ? (long) format.k : null,
              format.M != -1 ? (long) format.M : null,
              format.K != -1 ? (long) format.K : null,
              format.l));
        }
      }
    }
    Log.d("VideoPlayer", "getAudioTracks: found " + audioTracks.size() + " audio tracks");
    return new AudioTrackList(audioTracks);
  }

  @Override
  public void selectAudioTrack(long groupIndex, long trackIndex) {
    selectTrack(groupIndex, trackIndex, 1);
  }

  @Override
  public SubtitleTrackList getSubtitleTracks() {
    // Same indexing rule as getAudioTracks, filtered to type 3, so the pairs are valid input for
    // selectSubtitleTrack.
    List<SubtitleTrackInfo> subs = new ArrayList<>();
    O_2 tracks = player.F();

    Log.d("VideoPlayer", "getSubtitleTracks: total track groups = " + tracks.a().size() + ", playerState=" + player.C() + ", playWhenReady=" + player.n() + ", timelineEmpty=" + player.Q().q() + ", duration=" + player.getDuration());

    for (int groupIndex = 0; groupIndex < tracks.a().size(); groupIndex++) {
      O_2.a_2 group = tracks.a().get(groupIndex);
      Log.v("VideoPlayer", "Group " + groupIndex + ": type=" + group.c() + ", length=" + group.a);

      if (group.c() == 3) {
        for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
          u0.u_2 format = group.b(trackIndex);
          boolean isSelected = group.f(trackIndex);
          subs.add(new SubtitleTrackInfo(
              (long) groupIndex,
              (long) trackIndex,
              format.b,
              format.d,
              isSelected));
        }
      }
    }
    Log.d("VideoPlayer", "getSubtitleTracks: found " + subs.size() + " tracks");
    return new SubtitleTrackList(subs);
  }

  @Override
  public void selectSubtitleTrack(long groupIndex, long trackIndex) {
    // Only the exact pair (-1, -1) disables subtitles. K(3) drops any override and U(3, true)
    // turns the type off. A pair such as (-1, 0) goes to selectTrack and throws on the negative
    // groupIndex.
    if (groupIndex == TRACK_DISABLED && trackIndex == TRACK_DISABLED) {
      if (trackSelector == null) {
        throw new IllegalStateException("Cannot disable subtitles: track selector is null");
      }
      trackSelector.n(
          trackSelector.J()
              .K(3)
              .U(3, true)
              .J());
    } else {
      selectTrack(groupIndex, trackIndex, 3);
    }
  }

  @Override
  public void addExternalSubtitle(ExternalSubtitle subtitle) {
    // The MIME type falls back to "text/vtt" when the subtitle gives none. n(1) is applied to
    // every added subtitle.
    var cfg =
        new u0.x_2.k_2.a_2(Uri.parse(subtitle.getUri()))
            .m(
                subtitle.getMimeType() != null ? subtitle.getMimeType() : "text/vtt")
            .l(subtitle.getLanguage())
            .k(subtitle.getLabel())
            .n(1)
            .i();
    // The existing list is copied into an ArrayList and the new entry appended, so earlier
    // subtitles are kept. Adding the same subtitle twice produces two entries.
    K3.x_2<u0.x_2.k_2> current = mediaItem.b.f;
    List<u0.x_2.k_2> updated = new ArrayList<>(current);
    updated.add(cfg);
    u0.x_2 newItem = mediaItem.a().e(updated).a();
    this.mediaItem = newItem;
    var factory = mediaSourceFactory;
    // The reload keeps the current playback position with a factory; without one, T(newItem,
    // false) is used.
    if (factory != null) {
      player.j(
          factory.h(newItem),
          player.getCurrentPosition()
      );
    } else {
      player.T(newItem, false);
    }
    // Ensure prepared to load subtitle before enabling selection
    player.d();
  }

  @Override
  public void setAudioOffloadEnabled(boolean enabled) {
    options.audioOffloadEnabled = enabled;
  }

  @Override
  public void setTunnelingEnabled(boolean enabled) {
    // Returns early on an unchanged value, so a repeated call never rebuilds the player; any
    // change goes through recreatePlayer.
    if (options.tunnelingEnabled == enabled) return;
    options.tunnelingEnabled = enabled;
    recreatePlayer();
  }

  /**
   * The second argument to B is the negation of the flag, for example mixWithOthers true passes
   * false. Both the constructor and recreatePlayer call this, so a rebuilt player gets the same
   * attributes.
   */
  private static void configureAudioOffload(ExoPlayer exoPlayer, boolean enableOffload) {
    u0.b_2 audioAttributes =
        new u0.b_2.d_2()
            .b(3)
            .a();
    exoPlayer.B(audioAttributes, !enableOffload);
  }

  void setCleanupListener(@Nullable CleanupListener listener) {
    this.cleanupListener = listener;
  }

  /**
   * Passing null only clears the field and leaves the previous detector's listener in place. A
   * non-null detector reports through postJocChanged.
   */
  void setJocDetector(@Nullable JocDetector detector) {
    this.jocDetector = detector;
    if (detector == null) {
      return;
    }
    detector.setListener(this::postJocChanged);
  }

  /**
   * isJoc is only logged; buildCodecInfo reads jocDetector.isJocDetected() again, so the update
   * reflects the detector's state at build time.
   */
  private void onBitstreamJocChanged(boolean isJoc) {
    if (player != null) {
      Log.d("VideoPlayer", "E-AC-3 bitstream JOC changed: " + isJoc);
      sendCodecInfoUpdate();
    }
  }

  /**
   * Detector callbacks are moved to the main looper, so sendCodecInfoUpdate and its player calls
   * run on the main thread.
   */
  private void postJocChanged(boolean isJoc) {
    new Handler(Looper.getMainLooper()).post(() -> onBitstreamJocChanged(isJoc));
  }

  ExoPlayer getPlayer() {
    return player;
  }

  interface PlayerSwapListener {
    void onPlayerSwapped(@NonNull ExoPlayer oldPlayer, @NonNull ExoPlayer newPlayer);
  }

  /**
   * Reports the bandwidth estimate to the event sink once a second while playing.
   */
  private void startBandwidthPolling() {
    bandwidthMeter = X0.i_2.n(context);

    mainHandler = new Handler(Looper.getMainLooper());
    bandwidthPoller =
        new Runnable() {
          @Override
          public void run() {
            if (player != null && player.H()) {
              var bitrateEstimate = bandwidthMeter.i();
              // The value from bandwidthMeter.i() is divided by 8 before reporting, for example
              // 8000000 is reported as 1000000. It is only reported while player.H() is true.
              eventSink.onBandwidthEstimate(bitrateEstimate / 8);
            }
            // Reschedules itself on every tick, including ticks where nothing is reported, so the
            // loop runs until release removes the callback.
            mainHandler.postDelayed(this, 1000);
          }
        };
    // The first tick is posted without delay, and each following one comes 1000 ms after the
    // previous run.
    mainHandler.post(bandwidthPoller);
  }

  /**
   * Listener for ExoPlayer events to track codec information.
   */
  private E0.b_2 createCodecInfoListener() {
    return new E0.b_2() {
      @Override
      public void C0(E0.b_2.a_2 eventTime, u0.u_2 format, @Nullable D0.e_2 decoderReuseEvaluation) {
        E0.b_2.super.C0(eventTime, format, decoderReuseEvaluation);
        videoFormat = format;
        Log.d("VideoPlayer", "onVideoInputFormatChanged: format=" + format);
        sendCodecInfoUpdate();
      }

      @Override
      public void S0(E0.b_2.a_2 eventTime, u0.u_2 format, @Nullable D0.e_2 decoderReuseEvaluation) {
        E0.b_2.super.S0(eventTime, format, decoderReuseEvaluation);
        audioFormat = format;
        Log.d("VideoPlayer", "onAudioInputFormatChanged: format=" + format);
        sendCodecInfoUpdate();
      }

      @Override
      public void I0(
          E0.b_2.a_2 eventTime,
          String decoderName,
          long initializedTimestampMs,
          long initializationDurationMs) {
        E0.b_2.super.I0(
            eventTime,
            decoderName,
            initializedTimestampMs,
            initializationDurationMs);
        videoDecoderName = decoderName;
        sendCodecInfoUpdate();
      }

      @Override
      public void b0(
          E0.b_2.a_2 eventTime,
          String decoderName,
          long initializedTimestampMs,
          long initializationDurationMs) {
        E0.b_2.super.b0(
            eventTime,
            decoderName,
            initializedTimestampMs,
            initializationDurationMs);
        audioDecoderName = decoderName;
        sendCodecInfoUpdate();
      }

      @Override
      public void P0(E0.b_2.a_2 eventTime, u0.T_2 videoSize) {
        E0.b_2.super.P0(eventTime, videoSize);
        // Guard against non-positive dimensions
        videoWidth = videoSize.a > 0 ? videoSize.a : TRACK_DISABLED;
        videoHeight = videoSize.b > 0 ? videoSize.b : TRACK_DISABLED;
        Log.d("VideoPlayer", "onVideoSizeChanged: " + videoSize.a + "x" + videoSize.b);
        sendCodecInfoUpdate();
      }

      @Override
      public void r0(E0.b_2.a_2 eventTime, F0.I_2.c_2 audioSinkConfig) {
        E0.b_2.super.r0(eventTime, audioSinkConfig);
        // Compared by reference, so releasing an older config after a newer F0 leaves the newer
        // one stored and sends no update.
        if (audioTrackConfig == audioSinkConfig) {
          audioTrackConfig = null;
          sendCodecInfoUpdate();
        }
      }

      @Override
      public void F0(E0.b_2.a_2 eventTime, F0.I_2.c_2 audioSinkConfig) {
        E0.b_2.super.F0(eventTime, audioSinkConfig);
        audioTrackConfig = audioSinkConfig;
        Log.d("VideoPlayer", "onAudioTrackInitialized: encoding=" + audioSinkConfig.a + ", sampleRate=" + audioSinkConfig.b + ", channelConfig=" + audioSinkConfig.c + ", offload=" + audioSinkConfig.e + ", tunneling=" + audioSinkConfig.d);
        sendCodecInfoUpdate();
      }

      @Override
      public void w1(E0.b_2.a_2 eventTime, O_2 tracks) {
        E0.b_2.super.w1(eventTime, tracks);
        // Check if audio track is cleared
        u0.u_2 audioFormat = selectFormatFor(tracks, 1);
        boolean shouldUpdate = false;
        if (audioFormat == null && ExoVideoPlayer.this.audioFormat != null) {
          ExoVideoPlayer.this.audioFormat = null;
          shouldUpdate = true;
        }
        // Check if video track is cleared
        u0.u_2 videoFormat = selectFormatFor(tracks, 2);
        if (videoFormat == null && ExoVideoPlayer.this.videoFormat != null) {
          ExoVideoPlayer.this.videoFormat = null;
          videoWidth = TRACK_DISABLED;
          videoHeight = TRACK_DISABLED;
          shouldUpdate = true;
        }
        if (shouldUpdate) {
          sendCodecInfoUpdate();
        }
      }
    };
  }

  @Nullable
  private u0.u_2 selectFormatFor(O_2 tracks, int trackType) {
    for (O_2.a_2 group : tracks.a()) {
      if (group.c() != trackType) {
        continue;
      }
      for (int trackIndex = 0; trackIndex < group.a; trackIndex++) {
        if (group.f(trackIndex)) {
          return group.b(trackIndex);
        }
      }
    }
    return null;
  }

  /**
   * Builds a CodecInfo object from current codec data.
   */
  protected CodecInfo buildCodecInfo() {

    // Falls back to "unknown" until b0 has reported a decoder name, for example just after
    // loadSource.
    String audioDecoderNameToUse = audioDecoderName != null ? audioDecoderName : "unknown";

    // Formats of the currently selected tracks
    O_2 tracks = player.F();
    u0.u_2 currentVideoFormat = selectFormatFor(tracks, 2);
    u0.u_2 currentAudioFormat = selectFormatFor(tracks, 1);

    // Prefer the most recently changed format, fall back to the selected track
    u0.u_2 videoFormatToUse = videoFormat != null ? videoFormat : currentVideoFormat;
    u0.u_2 audioFormatToUse = audioFormat != null ? audioFormat : currentAudioFormat;

    // decoderReportsJoc is true only when the audio track's encoding is E-AC-3 JOC. It is the only
    // input that makes decoderJoc and decoderBitstreamJoc TRUE. Otherwise both are null, not FALSE.
    final boolean decoderReportsJoc =
        audioTrackConfig != null
            && audioTrackConfig.a == AudioFormat.ENCODING_E_AC3_JOC;
    final boolean bitstreamJoc = jocDetector != null && jocDetector.isJocDetected();
    // Both start identical and can differ only through the Atmos and spatial branches below.
    Boolean decoderJoc = decoderReportsJoc ? Boolean.TRUE : null;
    Boolean decoderBitstreamJoc = decoderReportsJoc ? Boolean.TRUE : null;

    Integer videoWidthToUse = null;
    Integer videoHeightToUse = null;
    String dolbyVisionProfile = "";
    String colorSpace = "unknown";
    String colorTransfer = "unknown";
    String videoCodec = null;
    String videoCodecMime = null;
    Long videoBitrate = null;
    Double videoFramerate = null;
    String videoDolbyVisionBaseType = null;
    String videoHdrType = null;

    if (videoFormatToUse != null) {
      // Prefer actual rendering dimensions from onVideoSizeChanged if available
      Integer formatWidth = videoFormatToUse.x != -1 ? Integer.valueOf(videoFormatToUse.x) : null;
      Integer formatHeight = videoFormatToUse.y != -1 ? Integer.valueOf(videoFormatToUse.y) : null;
      // Use videoWidth/videoHeight from onVideoSizeChanged only when both are known
      boolean hasRenderedSize = videoWidth != TRACK_DISABLED && videoHeight != TRACK_DISABLED;
      // If P0 reported 1920x1080 while the format says 3840x2160, 1920x1080 is reported. If only
      // one side is known, both come from the format.
      videoWidthToUse = hasRenderedSize ? Integer.valueOf(videoWidth) : formatWidth;
      videoHeightToUse = hasRenderedSize ? Integer.valueOf(videoHeight) : formatHeight;
      dolbyVisionProfile = dolbyVisionProfile(videoFormatToUse);

      u0.l_2 colorInfo = videoFormatToUse.I;
      colorSpace = colorInfo != null ? colorSpaceName(colorInfo.a) : "unknown";
      colorTransfer = colorInfo != null ? transferName(colorInfo.c) : "unknown";

      // Extract additional video stream stats
      videoCodec = codecString(videoFormatToUse);
      videoCodecMime = videoFormatToUse.q;
      videoBitrate = videoFormatToUse.k != -1
          ? (long) videoFormatToUse.k
          : null;
      videoFramerate = videoFormatToUse.C != -1.0f
          ? (double) videoFormatToUse.C
          : null;
      videoDolbyVisionBaseType = dolbyVisionBaseType(videoFormatToUse);
      videoHdrType = hdrType(videoFormatToUse);

      // Fallback: if we don't have Dolby Vision info from stored format, check current selected video track
      if ((videoDolbyVisionBaseType == null || videoHdrType == null) && currentVideoFormat != null && currentVideoFormat != videoFormatToUse) {
        if (videoDolbyVisionBaseType == null) {
          videoDolbyVisionBaseType = dolbyVisionBaseType(currentVideoFormat);
        }
        if (videoHdrType == null) {
          videoHdrType = hdrType(currentVideoFormat);
        }
      }

      // Default to "sdr" if fields are null (videoFormat exists but has no special characteristics)
      if (videoHdrType == null) {
        videoHdrType = "sdr";
      }
      // A base type is filled in only for SDR, for example hdrType "pq" with no base type leaves
      // the base type null.
      if (videoDolbyVisionBaseType == null && "sdr".equals(videoHdrType)) {
        videoDolbyVisionBaseType = "sdr";
      }
    }

    // These two default to 0 when unknown, while the Long variants below stay null, so the same
    // unknown bitrate is reported as 0 and as null.
    long audioChannels = 0L;
    long audioBitrate = 0L;
    String audioSampleRate = "unknown";
    String audioCodecString = null;
    String audioCodecMime = null;
    Long audioBitrateLong = null;
    Long audioSampleRateLong = null;
    String audioChannelLayout = null;
    String audioLanguage = null;
    String audioLabel = null;
    Boolean audioJocDetected = decoderJoc;
    Boolean audioBitstreamJocDetected = decoderBitstreamJoc;

    if (audioFormatToUse != null) {
      audioChannels = audioFormatToUse.M != -1 ? audioFormatToUse.M : 0L;
      audioBitrate = audioFormatToUse.k != -1 ? audioFormatToUse.k : 0L;

      audioSampleRate = audioFormatToUse.K != -1 ?
          String.valueOf(audioFormatToUse.K) : "unknown";

      // Extract additional audio stream stats
      audioCodecString = codecString(audioFormatToUse);
      audioCodecMime = audioFormatToUse.q;
      audioBitrateLong = audioFormatToUse.k != -1 ? (long) audioFormatToUse.k : null;
      audioSampleRateLong = audioFormatToUse.K != -1 ? (long) audioFormatToUse.K : null;
      // Infer channel layout from channel count
      audioChannelLayout = audioFormatToUse.M != -1 ? channelLayoutName(audioFormatToUse.M) : null;
      audioLanguage = audioFormatToUse.d;
      audioLabel = audioFormatToUse.b;
      // Any of the four signals marks Atmos, and the codec is rewritten to "ec+3" only for E-AC-3
      // streams. Otherwise a spatial match sets only the bitstream flag, and audioJocDetected
      // stays null, since decoderReportsJoc is false on that path.
      if (decoderReportsJoc || bitstreamJoc || isAtmosFormat(audioFormatToUse) || isAtmosFormat(currentAudioFormat)) {
        // Treat as Atmos
        audioJocDetected = Boolean.TRUE;
        if (isEac3Format(audioFormatToUse) || isEac3Format(currentAudioFormat)) {
          audioCodecString = "ec+3"; // Use proper Atmos codec string
          audioCodecMime = "audio/eac3-joc";
        }
        audioBitstreamJocDetected = audioJocDetected;
      } else if (isSpatialAudioFormat(audioFormatToUse) || isSpatialAudioFormat(currentAudioFormat)) {
        audioBitstreamJocDetected = Boolean.TRUE;
      }
      // Log EAC3/JOC detection details
      if (isEac3Format(audioFormatToUse) || isEac3Format(currentAudioFormat)) {
        Log.d("VideoPlayer", "EAC3/JOC detection: rendererMime=" + audioFormatToUse.q + ", rendererCodecs=" + audioFormatToUse.l + ", selectedMime=" + (currentAudioFormat != null ? currentAudioFormat.q : null) + ", selectedCodecs=" + (currentAudioFormat != null ? currentAudioFormat.l : null) + ", audioTrackEncoding=" + (audioTrackConfig != null ? audioTrackConfig.a : 0) + ", bitstreamJoc=" + bitstreamJoc + ", isAtmos=" + audioJocDetected);
      }
    }

    // The count is the value just incremented by sendCodecInfoUpdate, so the first CodecInfo
    // carries 1.
    return new CodecInfo(
        audioDecoderNameToUse,
        dolbyVisionProfile,
        colorTransfer,
        colorSpace,
        videoDecoderName,
        audioChannels,
        audioBitrate,
        audioSampleRate,
        videoWidthToUse != null ? (long) videoWidthToUse : null,
        videoHeightToUse != null ? (long) videoHeightToUse : null,
        (long) codecInfoUpdateCount,
        audioCodecString,
        audioCodecMime,
        audioBitrateLong,
        audioSampleRateLong,
        audioChannelLayout,
        audioLanguage,
        audioLabel,
        audioJocDetected,
        videoCodec,
        videoCodecMime,
        videoBitrate,
        videoFramerate,
        videoDolbyVisionBaseType,
        videoHdrType,
        audioBitstreamJocDetected);
  }

  /**
   * Returns a readable name for a color space value.
   */
  private String colorSpaceName(int colorSpace) {
    // Any value not listed keeps its number, for example 3 becomes "unknown (3)".
    switch (colorSpace) {
      case 1: return "BT.709";
      case 2: return "BT.601";
      case 6: return "BT.2020";
      case 0: return "Unspecified";
      default: return "unknown (" + colorSpace + ")";
    }
  }

  private String transferName(int colorTransfer) {
    switch (colorTransfer) {
      case 3: return "SDR";
      case 10: return "Gamma 2.2";
      case 7: return "HLG";
      case 6: return "PQ/HDR10";
      case 0: return "Unspecified";
      default: return "unknown (" + colorTransfer + ")";
    }
  }

  /**
   * Gets Dolby Vision profile from video format.
   */
  private String dolbyVisionProfile(u0.u_2 format) {
    // A "dv" codecs string with fewer than three dot parts, such as "dvhe.05", falls through to
    // the MIME check and then to "".
    String codecs = format.l;
    if (codecs != null && codecs.startsWith("dv")) {
      // Extract profile from codecs string (e.g., "dvhe.05.06" -> "05.06")
      String[] parts = codecs.split("\\.");
      if (parts.length >= 3) {
        return parts[1] + "." + parts[2];
      }
    }
    if (format.q != null && format.q.contains("dolby-vision")) {
      // If we know it's Dolby Vision but don't have profile details
      return "DV";
    }
    return "";
  }

  /**
   * Gets the Dolby Vision base type from video format.
   * Returns "dolbyVision" for Dolby Vision content, otherwise "sdr" or "hlg" derived from the
   * color transfer, or null.
   */
  @Nullable
  private String dolbyVisionBaseType(u0.u_2 format) {
    // MIME is checked first, then the codec prefixes, then the transfer. Transfer 6 returns null
    // here, so PQ is identified only by hdrType.
    if (format.q != null && format.q.contains("dolby-vision")) {
      return "dolbyVision";
    }
    // Check codecs for dvhe (hvc1) or dvav (avc1) which indicates Dolby Vision presence
    String codecs = format.l;
    if (codecs != null && (codecs.startsWith("dvhe") || codecs.startsWith("dvh1") ||
                           codecs.startsWith("dvav") || codecs.startsWith("dva1"))) {
      return "dolbyVision";
    }
    // For non-DV content, derive from the transfer function
    u0.l_2 colorInfo = format.I;
    if (colorInfo == null) {
      return null;
    }
    switch (colorInfo.c) {
      case 7:
        return "hlg";
      case 10:
      case 3:
        return "sdr";
      default:
        return null;
    }
  }

  /**
   * Determines the HDR type based on video format color transfer characteristics or Dolby Vision.
   * Returns "pq" for HDR10 (PQ), "hlg" for HLG, "dolbyVision" for Dolby Vision, "sdr", "hdr",
   * or null.
   */
  @Nullable
  private String hdrType(u0.u_2 format) {
    // Check for Dolby Vision first
    if (format.q != null && format.q.contains("dolby-vision")) {
      return "dolbyVision";
    }

    // Also check codecs for dvhe (hvc1) or dvav (avc1) which indicates Dolby Vision presence
    String codecs = format.l;
    if (codecs != null && (codecs.startsWith("dvhe") || codecs.startsWith("dvh1") ||
                           codecs.startsWith("dvav") || codecs.startsWith("dva1"))) {
      return "dolbyVision";
    }

    u0.l_2 colorInfo = format.I;
    if (colorInfo == null) {
      return null;
    }

    // Transfer values 10 and 3 both give "sdr". Other values give "hdr" when colorInfo.d is
    // present and otherwise fall through to the checks below.
    switch (colorInfo.c) {
      case 6:
        return "pq";
      case 7:
        return "hlg";
      case 10:
      case 3:
        return "sdr";
      default:
        // If we have HDR metadata but unknown transfer, report generic HDR
        if (colorInfo.d != null) {
          return "hdr";
        }
        // Check for Dolby Vision base layer detection as fallback
        String dolbyVisionBaseType = dolbyVisionBaseType(format);
        if (dolbyVisionBaseType != null && !"sdr".equals(dolbyVisionBaseType)) {
          return "hdr";
        }
    }

    return null;
  }

  /**
   * Maps a channel count to a channel layout name.
   */
  private static String channelLayoutName(int channelCount) {
    // Eight channels give "7.1" and twelve give "12ch". Zero or negative counts give null, so a
    // stored channel count of 0 yields a null layout.
    return switch (channelCount) {
      case 1 -> "1.0";
      case 2 -> "2.0";
      case 3 -> "3.0";
      case 4 -> "4.0";
      case 5 -> "5.0";
      case 6 -> "5.1";
      case 7 -> "6.1";
      case 8 -> "7.1";
      default -> channelCount > 0 ? channelCount + "ch" : null;
    };
  }

  /**
   * Extracts a codec string from a format suitable for display to users.
   */
  @Nullable
  private static String codecString(u0.u_2 format) {
    // First try to get the proper codec string (like "ec-3", "ac-3", etc.)
    if (format.l != null && !format.l.isEmpty()) {
      // A non-empty codecs string is returned exactly as given, so "ec-3" from the stream wins
      // over any MIME mapping.
      return format.l;
    }
    // Fall back to MIME type if codec string not available
    if (format.q != null && !format.q.isEmpty()) {
      // Map common MIME types to readable codec names
      switch (format.q) {
        case "audio/eac3-joc":
          return "ec-3";
        case "audio/eac3":
          return "ec-3";
        case "audio/ac3":
          return "ac-3";
        case "audio/mp4a-latm":
          return "mp4a";
        case "audio/flac":
          return "flac";
        case "audio/opus":
          return "opus";
        case "audio/vnd.dts":
          return "dts";
        case "audio/vnd.dts.hd":
          return "dts-hd";
        case "audio/true-hd":
          return "truehd";
        case "audio/raw":
          return "pcm";
        case "audio/ac4":
          return "ac-4";
        case "video/dolby-vision":
          return "dolbyVision";
        case "video/hevc":
          return "hvc1";
        case "video/avc":
          return "avc1";
        case "video/av01":
          return "av01";
        case "video/x-vnd.on2.vp9":
          return "vp09";
        default:
          // An unlisted MIME type is returned as-is, for example "video/mp4v-es". When both fields
          // are null or empty, the method returns null.
          return format.q;
      }
    }
    return null;
  }

  private static boolean isAtmosFormat(@Nullable u0.u_2 format) {
    if (format == null) {
      return false;
    }
    if (isEac3JocFormat(format)) {
      return true;
    }
    // The codecs string, the label, the MIME type and m's text are joined and lowercased with
    // Locale.US so that substring matches are case-insensitive, for example a label "Dolby ATMOS"
    // matches "atmos".
    String combined = (format.l != null ? format.l : "") + " "
        + (format.b != null ? format.b : "") + " "
        + (format.q != null ? format.q : "") + " "
        + (format.m != null ? format.m.toString() : "");
    combined = combined.toLowerCase(Locale.US);
    return combined.contains("atmos") || combined.contains("ac-4.02.01.03") || combined.contains("ac-4.02.01.04");
  }

  private static boolean isSpatialAudioFormat(@Nullable u0.u_2 format) {
    if (format == null) {
      return false;
    }
    // Atmos counts as spatial, but buildCodecInfo tests Atmos first, so its spatial branch only
    // runs for formats that are not Atmos.
    if (isAtmosFormat(format)) {
      return true;
    }
    String combined = (format.l != null ? format.l : "") + " "
        + (format.b != null ? format.b : "") + " "
        + (format.q != null ? format.q : "") + " "
        + (format.m != null ? format.m.toString() : "");
    combined = combined.toLowerCase(Locale.US);
    return combined.contains("mhm1")
        || combined.contains("mha1")
        || combined.contains("mpeg-h")
        || combined.contains("spatial audio")
        || combined.contains("spatial")
        || combined.contains("immersive")
        || combined.contains("positional audio");
  }

  private static boolean isEac3Format(@Nullable u0.u_2 format) {
    if (format == null) {
      return false;
    }
    // The MIME type must match exactly. Codecs strings match by substring after lowercasing, so
    // "EC-3" and "mp4a.ec+3" both count.
    if ("audio/eac3".equals(format.q)
        || "audio/eac3-joc".equals(format.q)) {
      return true;
    }
    String codecs = format.l;
    if (codecs == null || codecs.isEmpty()) {
      return false;
    }
    codecs = codecs.toLowerCase(Locale.US);
    return codecs.contains("ec-3")
        || codecs.contains("ec+3")
        || codecs.contains("eac3")
        || codecs.contains("e-ac3");
  }

  private static boolean isEac3JocFormat(@Nullable u0.u_2 format) {
    if (format == null) {
      return false;
    }
    if ("audio/eac3-joc".equals(format.q)) {
      return true;
    }
    String codecs = format.l;
    if (codecs == null || codecs.isEmpty()) {
      return false;
    }
    codecs = codecs.toLowerCase(Locale.US);
    // The plain "joc" substring makes the other three checks redundant for matching; "ec+3"
    // matches, while "ec-3" alone does not.
    return codecs.contains("ec+3")
        || codecs.contains("eac3-joc")
        || codecs.contains("e-ac3-joc")
        || codecs.contains("joc");
  }

  /**
   * Sends the current codec info to the event sink.
   */
  private void sendCodecInfoUpdate() {
    // The increment happens before the build, so the CodecInfo carries this call's number. A
    // duration equal to Long.MIN_VALUE + 1 is sent as null instead of a number.
    codecInfoUpdateCount++;
    var durationMs = player.getDuration();

    Log.d("VideoPlayer",
        "sendCodecInfoUpdate called, count=" + codecInfoUpdateCount + ", duration=" + durationMs);
    eventSink.onCodecInfoChanged(
        buildCodecInfo(),
        durationMs == -9223372036854775807L ? null : durationMs);
  }
}
