/*
 * Drives both plugins from a script of text steps under Robolectric. run registers a TV content
 * provider and TV input service, attaches the TV home and video plugins to a Flutter engine on an
 * activity opened with a deep link, then reads the input file line by line. Each line that is
 * neither blank nor a # comment is split into words plus an optional JSON object starting at its
 * first brace, handed to step, and followed by draining the main looper so replies print before
 * the next line. step turns the words into channel calls, intents, content queries, staged media,
 * listener events, audio frames or clock advances, and answers print through Printer.
 */
package app.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.tv.ITvInputManager;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import androidx.media3.exoplayer.ExoPlayer;
import com.android.providers.tv.TvProvider;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The example: plays the host of both plugins (the Flutter engine, Android TV's TV provider, the
 * media and the clock) and carries out the Dart side's part from a text file, one line a step:
 * example/host-example.txt, or the file named by -Dexample.input. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  /**
   * Deep link carried by the activity the engine attaches to at start and by the fresh activity of
   * each configChange step.
   */
  private static final String LAUNCH_DEEP_LINK = "screenspot://title/launch";

  private FlutterEngine engine;
  private VideoPlayerPlugin videoPlugin;
  /**
   * Set only by an audioTrackInitialized event; audioTrackReleased hands listeners this same
   * instance, so a release before any initialized event passes null.
   */
  private F0.I_2.c_2 audioTrackConfig;

  @Test
  public void run() throws Exception {
    // Registers the TV provider under the TvContract authority, so content URIs in query steps
    // resolve to it.
    Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY);
    // Makes the provider's TV input service the binder returned for Context.TV_INPUT_SERVICE.
    ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
        TvProvider.tvInputService(RuntimeEnvironment.getApplication()));
    engine = new FlutterEngine(RuntimeEnvironment.getApplication());
    // Kept in a field so the event and frame steps can reach its players by texture id.
    videoPlugin = new VideoPlayerPlugin();
    engine.add(new tv.home.TvHomeChannelPlugin());
    engine.add(videoPlugin);
    // Attaching to an activity launched with the deep link gives activity-aware plugins a launch
    // intent to read.
    engine.attachToActivity(activity(LAUNCH_DEEP_LINK));
    // Default script path, relative to the working directory, unless -Dexample.input names
    // another.
    var input = System.getProperty("example.input", "example/host-example.txt");
    for (var line : Files.readAllLines(Paths.get(input))) {
      if (!line.isBlank() && !line.startsWith("#")) {
        System.out.println("> " + line);
        // Everything from the first brace on is the JSON argument; e.g. a line with words call, a
        // channel and play followed by an object with textureId 0 gives those three words and that
        // object.
        int brace = line.indexOf('{');
        var json = brace < 0 ? null : new JSONObject(line.substring(brace));
        step((brace < 0 ? line : line.substring(0, brace)).trim().split(" "), json);
        // Runs the work each step posted at the current clock; only a wait step moves the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
    // Destroying the engine detaches the plugins, and the video plugin then releases every player
    // still open.
    engine.destroy();
  }

  /**
   * words[0] picks the action; a missing word throws ArrayIndexOutOfBoundsException and an unknown
   * action IllegalArgumentException, either of which ends the run.
   */
  private void step(String[] words, JSONObject json) throws Exception {
    switch (words[0]) {
      // words[1] is the channel and words[2] the method; plain turns the JSON into maps and lists
      // as the Dart side would send them.
      case "call" -> engine.getBinaryMessenger().invokeMethod(
          words[1], words[2], json == null ? null : plain(json), new Printer("  result: "));
      // Each event prints with its channel name, so output from several channels can be told
      // apart.
      case "listen" -> engine.getBinaryMessenger().listen(words[1], null, new Printer("  event on " + words[1] + ": "));
      case "cancel" -> engine.getBinaryMessenger().cancel(words[1], null);
      case "intent" -> engine.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
      // Hands the engine a fresh activity, as after a configuration change.
      case "configChange" -> engine.changeConfiguration(activity(LAUNCH_DEEP_LINK));
      case "query" -> {
        try (var rows = RuntimeEnvironment.getApplication().getContentResolver()
            .query(Uri.parse(words[1]), null, null, null, null)) {
          // Prints every row and column of the queried URI.
          System.out.println("  rows: " + DatabaseUtils.dumpCursorToString(rows));
        }
      }
      // Stages media under a URI in the static ExoPlayer.MEDIA map, so a later create or
      // loadSource with that uri plays this duration, buffer and track groups.
      case "media" -> ExoPlayer.MEDIA.put(words[1], media(json));
      // words[1] is the texture id and words[2] the event kind.
      case "event" -> engine(words[1]).deliver(analyticsEvent(words[2], json));
      case "transfer" -> X0.i_2.n(RuntimeEnvironment.getApplication())
          .onTransfer(Long.parseLong(words[1]), Long.parseLong(words[2]));
      // Hex text becomes the bytes of one audio output buffer for that texture's engine, which is
      // what the JOC detector added by the plugin reads.
      case "frame" -> engine(words[1]).deliverAudio(ByteBuffer.wrap(hex(words[2])));
      // Advances the main looper clock by words[1] milliseconds, running every task that falls
      // due.
      case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
      default -> throw new IllegalArgumentException("Unknown step: " + words[0]);
    }
  }

  private static Activity activity(String deepLink) {
    return Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
        .setup().get();
  }

  /**
   * A texture id with no player makes get answer null and getPlayer throw NullPointerException.
   */
  private ExoPlayer engine(String textureId) {
    return videoPlugin.players.get(Long.parseLong(textureId)).getPlayer();
  }

  /**
   * The returned lambda runs later, when the engine delivers it to a listener; every kind first
   * reads json through format, so an event step without a JSON object throws NullPointerException.
   */
  private java.util.function.Consumer<E0.b_2> analyticsEvent(String kind, JSONObject json) throws Exception {
    var time = new E0.b_2.a_2();
    // getInt throws JSONException when encoding, sampleRate or channelConfig is missing; tunneling
    // and offload default to false.
    if (kind.equals("audioTrackInitialized")) {
      audioTrackConfig = new F0.I_2.c_2(json.getInt("encoding"), json.getInt("sampleRate"),
          json.getInt("channelConfig"), json.optBoolean("tunneling"), json.optBoolean("offload"));
    }
    // Copied to a local so the lambda keeps the config as of this step even if a later step
    // replaces the field.
    var config = audioTrackConfig;
    var format = format(json);
    var name = json.optString("name");
    // Missing width or height count as 0.
    var size = new u0.T_2(json.optInt("width"), json.optInt("height"));
    return switch (kind) {
      case "videoFormat" -> listener -> listener.C0(time, format, null);
      case "audioFormat" -> listener -> listener.S0(time, format, null);
      case "videoDecoder" -> listener -> listener.I0(time, name, 0, 0);
      case "audioDecoder" -> listener -> listener.b0(time, name, 0, 0);
      case "videoSize" -> listener -> listener.P0(time, size);
      case "audioTrackInitialized" -> listener -> listener.F0(time, config);
      case "audioTrackReleased" -> listener -> listener.r0(time, config);
      default -> throw new IllegalArgumentException("Unknown event: " + kind);
    };
  }

  /**
   * groups and durationMs are required and bufferedMs defaults to 0; each group needs a type and a
   * formats array.
   */
  private static ExoPlayer.Media media(JSONObject json) throws Exception {
    var groups = new ArrayList<u0.O_2.a_2>();
    var array = json.getJSONArray("groups");
    for (int g = 0; g < array.length(); g++) {
      var group = array.getJSONObject(g);
      var formats = group.getJSONArray("formats");
      var trackFormats = new u0.u_2[formats.length()];
      var supported = new boolean[formats.length()];
      for (int i = 0; i < formats.length(); i++) {
        trackFormats[i] = format(formats.getJSONObject(i));
        // A format without a supported key counts as supported.
        supported[i] = formats.getJSONObject(i).optBoolean("supported", true);
      }
      groups.add(new u0.O_2.a_2(new u0.L_2(group.getInt("type"), trackFormats), supported, null));
    }
    return new ExoPlayer.Media(json.getLong("durationMs"), json.optLong("bufferedMs"), groups);
  }

  /**
   * Absent string keys stay null and absent numbers -1; e.g. an object with only mimeType and
   * channels 6 leaves bitrate, sampleRate, width, height and frameRate at -1.
   */
  private static u0.u_2 format(JSONObject json) {
    var format = new u0.u_2();
    format.b = json.optString("label", null);
    format.d = json.optString("language", null);
    format.q = json.optString("mimeType", null);
    format.l = json.optString("codecs", null);
    format.m = json.optString("metadata", null);
    format.k = json.optInt("bitrate", -1);
    format.K = json.optInt("sampleRate", -1);
    format.M = json.optInt("channels", -1);
    format.x = json.optInt("width", -1);
    format.y = json.optInt("height", -1);
    format.C = (float) json.optDouble("frameRate", -1);
    // Color info is set only when colorTransfer is present; colorSpace then defaults to 0, and
    // hdrInfo true puts a one-byte array in the third argument instead of null.
    if (json.has("colorTransfer")) {
      format.I = new u0.l_2(json.optInt("colorSpace"), json.optInt("colorTransfer"),
          json.optBoolean("hdrInfo") ? new byte[1] : null);
    }
    // default true gives selectionFlags 1, anything else 0.
    format.selectionFlags = json.optBoolean("default") ? 1 : 0;
    return format;
  }

  /**
   * Two hex digits per byte; e.g. "0aff" gives 10 and -1, since 0xff wraps when cast to byte. An
   * odd trailing digit is dropped and a non-hex pair throws NumberFormatException.
   */
  private static byte[] hex(String text) {
    var bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /** JSON as the Dart side's values: maps, lists, strings, numbers, booleans and null. */
  private static Object plain(Object json) throws Exception {
    // Objects and arrays convert recursively, so nesting of any depth is kept; objects become
    // HashMaps, so key order is not.
    if (json instanceof JSONObject object) {
      Map<String, Object> map = new HashMap<>();
      for (var keys = object.keys(); keys.hasNext(); ) {
        var key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray array) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(plain(array.get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through as org.json
    // parsed them.
    return json == JSONObject.NULL ? null : json;
  }

  /** Prints what the Dart side receives: method call answers, or the events of one channel. */
  private static final class Printer implements MethodChannel.Result, EventChannel.EventSink {
    /**
     * Put in front of every printed line, naming the call or channel.
     */
    private final String prefix;

    Printer(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public void success(Object value) {
      System.out.println(prefix + value);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      // errorDetails is not printed.
      System.out.println(prefix + "error " + errorCode + ": " + errorMessage);
    }

    @Override
    public void notImplemented() {
      System.out.println(prefix + "not implemented");
    }

    @Override
    public void endOfStream() {
      System.out.println(prefix + "end of stream");
    }
  }
}
