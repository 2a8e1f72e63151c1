/*
 * Serves one method channel for all players. onMethodCall answers create with a new texture id,
 * finds the player for any other call by its textureId argument and dispatches on the method name,
 * answering null after commands and the value for getters. Each created player gets a surface
 * producer, an event channel whose name ends in its texture id, and a JOC detector that moves with
 * it across engine swaps; its cleanup listener releases the surface, ends the event stream and
 * drops the player from players. IllegalArgument and IllegalState errors become video_error
 * replies.
 */
package app.video;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The video plugin that the Flutter engine attaches. create makes a player on a new texture and
 * answers the texture id; every other call names its player by that id. Each player's events go
 * to its own event channel.
 */
public class VideoPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  private static final String METHOD_CHANNEL = "tv.screenspot/video_player";
  /**
   * A player's event channel is this prefix followed by its texture id, e.g. texture 0 listens on
   * the prefix plus 0.
   */
  private static final String EVENT_CHANNEL = "tv.screenspot/video_player/events/";

  /**
   * Package-visible so the test and example reach the engines; entries leave only through a
   * player's cleanup listener, not through dispose directly.
   */
  final Map<Long, ExoVideoPlayer> players = new HashMap<>();
  private FlutterPluginBinding binding;
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    this.binding = binding;
    channel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // release can run the cleanup listener, which removes entries from players; iterating a copy
    // keeps that from disturbing the loop.
    channel.setMethodCallHandler(null);
    for (var player : new ArrayList<>(players.values())) {
      player.release();
    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    try {
      // create is the only method that needs no textureId.
      if (call.method.equals("create")) {
        result.success(create(call));
        return;
      }
      // A missing textureId throws NullPointerException out of onMethodCall, since only
      // IllegalArgument and IllegalState errors are answered below.
      long textureId = longArgument(call, "textureId");
      var player = players.get(textureId);
      if (player == null) {
        // An unknown or already disposed id becomes the video_error reply "No player for texture
        // N".
        throw new IllegalStateException("No player for texture " + textureId);
      }
      // Commands fall through to success(null) below; getters answer and return early, so each
      // call is answered once.
      switch (call.method) {
        case "play" -> player.play();
        case "pause" -> player.pause();
        case "prepare" -> player.prepare();
        case "seekTo" -> player.seekTo(longArgument(call, "position"));
        case "getCurrentPosition" -> {
          result.success(player.getCurrentPosition());
          return;
        }
        case "getBufferedPosition" -> {
          result.success(player.getBufferedPosition());
          return;
        }
        case "setLooping" -> player.setLooping(call.argument("looping"));
        // Dart numbers can arrive as Integer or Double, so volume and speed are read through
        // Number; the test sends 1.5 and -0.2 and expects the engine to hold 1 and 0.
        case "setVolume" -> player.setVolume(call.<Number>argument("volume").doubleValue());
        case "setPlaybackSpeed" -> player.setPlaybackSpeed(call.<Number>argument("speed").doubleValue());
        case "getAudioTracks" -> {
          result.success(player.getAudioTracks());
          return;
        }
        case "selectAudioTrack" ->
            player.selectAudioTrack(longArgument(call, "groupIndex"), longArgument(call, "trackIndex"));
        case "getSubtitleTracks" -> {
          result.success(player.getSubtitleTracks());
          return;
        }
        case "selectSubtitleTrack" ->
            player.selectSubtitleTrack(longArgument(call, "groupIndex"), longArgument(call, "trackIndex"));
        case "addExternalSubtitle" -> player.addExternalSubtitle(new ExternalSubtitle(
            call.argument("uri"), call.argument("mimeType"), call.argument("language"), call.argument("label")));
        case "setAudioOffloadEnabled" -> player.setAudioOffloadEnabled(call.argument("enabled"));
        case "setTunnelingEnabled" -> player.setTunnelingEnabled(call.argument("enabled"));
        // Replaces the item on the existing player and texture and starts it at position.
        case "loadSource" ->
            player.loadSource(mediaItem(call), new T0.D_2.a_2(), longArgument(call, "position"));
        // After release, the cleanup listener frees the texture and event channel and forgets the
        // id.
        case "dispose" -> player.release();
        default -> {
          result.notImplemented();
          return;
        }
      }
      result.success(null);
    } catch (IllegalArgumentException | IllegalStateException error) {
      // The exception message becomes errorMessage, e.g. the out-of-bounds text of
      // selectAudioTrack.
      result.error("video_error", error.getMessage(), null);
    }
  }

  /**
   * The texture id comes from the new surface producer; in the test the first create answers 0 and
   * the next 1.
   */
  private long create(MethodCall call) {
    var surfaceProducer = binding.getTextureRegistry().createSurfaceProducer();
    long textureId = surfaceProducer.id();
    // Absent or non-boolean flags count as false through flag.
    var options = new PlaybackOptions(
        flag(call, "mixWithOthers"), flag(call, "audioOffloadEnabled"), flag(call, "tunnelingEnabled"));
    var events = new PlayerEvents(new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL + textureId));
    // The engine factory reads the shared options each time it runs, and the player writes its
    // setters' flags into them, so an engine built after setTunnelingEnabled carries the current
    // tunneling and offload flags.
    var player = new VideoPlayer(
        binding.getApplicationContext(),
        events,
        mediaItem(call),
        options,
        surfaceProducer,
        () -> new ExoPlayer(options.tunnelingEnabled, options.audioOffloadEnabled));
    // One detector per player, handed to the player and added to its current engine's audio
    // output.
    var jocDetector = new JocDetector();
    player.setJocDetector(jocDetector);
    player.getPlayer().addAudioOutput(jocDetector);
    // When the player swaps engines, the detector moves from the old engine's output to the new
    // one, so bitstream detection goes on after a rebuild.
    player.setSwapListener((oldPlayer, newPlayer) -> {
      oldPlayer.removeAudioOutput(jocDetector);
      newPlayer.addAudioOutput(jocDetector);
    });
    player.setCleanupListener(() -> {
      surfaceProducer.release();
      events.close();
      players.remove(textureId);
    });
    // Registered last, so a constructor that throws leaves no entry behind.
    players.put(textureId, player);
    return textureId;
  }

  private static u0.x_2 mediaItem(MethodCall call) {
    // The item carries uri and the optional mimeType, with an empty side-loaded list.
    return new u0.x_2(Uri.parse(call.argument("uri")), call.argument("mimeType"), List.of());
  }

  private static long longArgument(MethodCall call, String key) {
    // Reading through Number accepts both Integer and Long arguments.
    return call.<Number>argument(key).longValue();
  }

  private static boolean flag(MethodCall call, String key) {
    return Boolean.TRUE.equals(call.argument(key));
  }

  /** A player's event channel: bandwidth estimates and codec info, sent while the Dart side listens. */
  private static final class PlayerEvents implements PlayerEventSink, EventChannel.StreamHandler {
    private final EventChannel channel;
    /**
     * Set only while the Dart side listens; events sent with no listener are dropped, not queued.
     */
    @Nullable private EventChannel.EventSink sink;

    PlayerEvents(EventChannel channel) {
      this.channel = channel;
      // Registering as the stream handler is what makes listen and cancel reach onListen and
      // onCancel.
      channel.setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
      sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
      sink = null;
    }

    @Override
    public void onBandwidthEstimate(long bytesPerSecond) {
      send(Map.of("event", "bandwidth", "bytesPerSecond", bytesPerSecond));
    }

    @Override
    public void onCodecInfoChanged(CodecInfo codecInfo, @Nullable Long durationMs) {
      // A HashMap rather than Map.of because durationMs may be null, which Map.of rejects.
      var event = new HashMap<String, Object>();
      event.put("event", "codecInfo");
      event.put("codecInfo", codecInfo);
      event.put("durationMs", durationMs);
      send(event);
    }

    private void send(Object event) {
      if (sink != null) {
        sink.success(event);
      }
    }

    /**
     * An open stream ends with endOfStream before the handler is removed, so a listening Dart side
     * sees the stream close; after dispose the test expects exactly that one event.
     */
    void close() {
      if (sink != null) {
        sink.endOfStream();
      }
      channel.setStreamHandler(null);
    }
  }
}
