/*
 * Drives VideoPlayerPlugin through a real FlutterEngine's binary messenger under Robolectric.
 * setUp stages two media items in ExoPlayer.MEDIA, creates a player for the movie on texture 0 and
 * records its event channel with Received; call sends a method with textureId 0 plus key-value
 * pairs and returns the last answer, where errors read "error code: message". Tests advance the
 * main looper clock with idle, inject listener events into the current engine with deliver, and
 * read the newest codecInfo event.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.media3.exoplayer.ExoPlayer;
import host.Received;
import io.flutter.embedding.engine.FlutterEngine;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
  private static final String CHANNEL = "tv.screenspot/video_player";
  /**
   * Staged in setUp as 600000 ms long with 60000 ms buffered.
   */
  private static final String MOVIE = "https://media.test/movie.mp4";
  /**
   * Staged as 90000 ms long with one stereo audio group and nothing buffered.
   */
  private static final String TRAILER = "https://media.test/trailer.mp4";

  private final FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
  private final VideoPlayerPlugin plugin = new VideoPlayerPlugin();
  /**
   * Records everything sent on texture 0's event channel; last() is the newest event.
   */
  private final Received events = new Received();

  /**
   * Sets only MIME type, codecs, channel count and label; every other field keeps the
   * constructor's default.
   */
  static u0.u_2 format(String mimeType, String codecs, int channels, String label) {
    var format = new u0.u_2();
    format.q = mimeType;
    format.l = codecs;
    format.M = channels;
    format.b = label;
    return format;
  }

  /**
   * supported gives one flag per format, by position.
   */
  private static u0.O_2.a_2 group(int type, boolean[] supported, u0.u_2... formats) {
    return new u0.O_2.a_2(new u0.L_2(type, formats), supported, null);
  }

  @Before
  public void setUp() {
    // selectionFlags 1 marks the captions as default, so they start selected before any choice.
    var captions = format("text/vtt", null, -1, "CC");
    captions.selectionFlags = 1;
    // Group 0 is video of type 2, group 1 audio of type 1 with three tracks of which the second is
    // unsupported, group 2 text of type 3; an added external subtitle becomes group 3.
    ExoPlayer.MEDIA.put(MOVIE, new ExoPlayer.Media(600_000, 60_000, List.of(
        group(2, new boolean[] {true}, format("video/hevc", null, -1, null)),
        group(1, new boolean[] {true, false, true}, format("audio/eac3", null, 6, "English"),
            format("audio/true-hd", null, 8, "Deutsch"), format("audio/ac3", null, 6, "Français")),
        group(3, new boolean[] {true}, captions))));
    ExoPlayer.MEDIA.put(TRAILER, new ExoPlayer.Media(90_000, 0, List.of(
        group(1, new boolean[] {true}, format("audio/mp4a-latm", null, 2, "Stereo")))));
    engine.add(plugin);
    // The first create on a fresh engine gets texture 0.
    assertEquals(0L, call("create", "uri", MOVIE, "mimeType", "video/mp4"));
    // Listening comes after create because create registers the channel for texture 0.
    engine.getBinaryMessenger().listen(CHANNEL + "/events/0", null, events);
  }

  /**
   * textureId 0 goes in first, so a key-value pair can override it.
   */
  private Object call(String method, Object... keyValues) {
    var arguments = new HashMap<String, Object>(Map.of("textureId", 0));
    for (int i = 0; i < keyValues.length; i += 2) {
      arguments.put((String) keyValues[i], keyValues[i + 1]);
    }
    var answer = new Received();
    engine.getBinaryMessenger().invokeMethod(CHANNEL, method, arguments, answer);
    return answer.last();
  }

  private ExoPlayer player() {
    // Throws once texture 0 has no player.
    return plugin.players.get(0L).getPlayer();
  }

  private void deliver(Consumer<E0.b_2> event) {
    player().deliver(event);
  }

  /**
   * Moves the main looper clock forward, running every task that falls due.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Fails with a cast or null error when the newest event is a bandwidth event or endOfStream.
   */
  private CodecInfo codecInfo() {
    return (CodecInfo) ((Map<?, ?>) events.last()).get("codecInfo");
  }

  private List<Boolean> audioSelected() {
    return ((AudioTrackList) call("getAudioTracks")).audioTracks().stream().map(AudioTrackInfo::isSelected).toList();
  }

  private List<Boolean> subtitlesSelected() {
    return ((SubtitleTrackList) call("getSubtitleTracks")).subtitleTracks().stream()
        .map(SubtitleTrackInfo::isSelected).toList();
  }

  @Test
  public void createPreparesAPlayerOnANewTextureWithItsSurfaceAndEvents() {
    var texture = engine.getTextureRegistry().producer(0);
    assertEquals(3, player().C());
    assertSame(texture.getSurface(), player().surface);
    // A recreated surface reaches FrameRenderer.onSurfaceAvailable, which attaches the new surface
    // to the engine.
    texture.recreateSurface();
    assertSame(texture.getSurface(), player().surface);
    // FrameRenderer resizes the texture only when both sides are positive; 1920 by 800 is.
    deliver(listener -> listener.P0(new E0.b_2.a_2(), new u0.T_2(1920, 800)));
    assertEquals(1920, texture.getWidth());
    // A second create gets the next texture id, 1.
    assertEquals(1L, call("create", "uri", TRAILER));
  }

  /**
   * Positions trace: 2000 ms of play at speed 1 gives 2000; after a seek to 599000 with looping at
   * speed 2, 1000 ms of clock plays 2000 ms of media and wraps past the 600000 end to 1000; while
   * paused the position stays at 1000.
   */
  @Test
  public void transportPlaysSeeksLoopsAndClampsTheVolume() {
    call("play");
    idle(2000);
    assertEquals(2000L, call("getCurrentPosition"));
    call("seekTo", "position", 599_000);
    call("setLooping", "looping", true);
    call("setPlaybackSpeed", "speed", 2.0);
    idle(1000);
    assertEquals(1000L, call("getCurrentPosition"));
    assertEquals(60_000L, call("getBufferedPosition"));
    call("pause");
    idle(1000);
    assertEquals(1000L, call("getCurrentPosition"));
    // Volume is clamped: 1.5 gives 1 and -0.2 gives 0.
    call("setVolume", "volume", 1.5);
    assertEquals(1f, player().t(), 0);
    call("setVolume", "volume", -0.2);
    assertEquals(0f, player().t(), 0);
  }

  @Test
  public void audioTracksAreListedAndSelectedAndAnUnsupportedOneRevertsToTheDefault() {
    var english = ((AudioTrackList) call("getAudioTracks")).audioTracks().get(0);
    // English is group 1 track 0 and selected at start; the staged format sets only channels, so
    // bitrate, sample rate and codecs are null.
    assertEquals(new AudioTrackInfo(1, 0, "English", null, true, null, 6L, null, null), english);
    call("selectAudioTrack", "groupIndex", 1, "trackIndex", 2);
    assertEquals(List.of(false, false, true), audioSelected());
    // Track 1 is the unsupported true-hd one, so selection goes back to the default English track.
    call("selectAudioTrack", "groupIndex", 1, "trackIndex", 1);
    assertEquals(List.of(true, false, false), audioSelected());
  }

  /**
   * Checks run in the order group bounds, group type, track bounds: groupIndex 3 fails first
   * though trackIndex 9 is also bad, and group 0 is video (type 2) rather than audio (type 1);
   * after every failure the earlier choice of track 2 stays.
   */
  @Test
  public void selectTrackChecksGroupBoundsThenTypeThenTrackBoundsAndChangesNothing() {
    call("selectAudioTrack", "groupIndex", 1, "trackIndex", 2);
    assertEquals("error video_error: Cannot select track: groupIndex 3 is out of bounds (available groups: 3)",
        call("selectAudioTrack", "groupIndex", 3, "trackIndex", 9));
    assertEquals("error video_error: Cannot select track: group at index 0 is not the expected type"
        + " (expected: 1, actual: 2)", call("selectAudioTrack", "groupIndex", 0, "trackIndex", 9));
    assertEquals("error video_error: Cannot select track: trackIndex 3 is out of bounds (available tracks in"
        + " group: 3)", call("selectAudioTrack", "groupIndex", 1, "trackIndex", 3));
    // A groupIndex of -1 with a real trackIndex is an error, while -1 with -1 turns subtitles off
    // in the next test.
    assertTrue(((String) call("selectSubtitleTrack", "groupIndex", -1, "trackIndex", 0)).contains("groupIndex -1"));
    assertEquals(List.of(false, false, true), audioSelected());
  }

  /**
   * The external subtitle is listed after the default captions; selecting group 3 track 0 picks
   * it, (-1, -1) turns every subtitle off, and prepare reselects the default captions.
   */
  @Test
  public void subtitlesAreSelectedAndTurnedOffAndPrepareTurnsThemBackOn() {
    call("addExternalSubtitle", "uri", "https://media.test/fr.vtt", "language", "fr", "label", "Français");
    assertEquals(List.of(true, false), subtitlesSelected());
    call("selectSubtitleTrack", "groupIndex", 3, "trackIndex", 0);
    assertEquals(List.of(false, true), subtitlesSelected());
    call("selectSubtitleTrack", "groupIndex", -1, "trackIndex", -1);
    assertEquals(List.of(false, false), subtitlesSelected());
    call("prepare");
    assertEquals(List.of(true, false), subtitlesSelected());
  }

  /**
   * After setTunnelingEnabled rebuilds the engine, the external subtitle is still group 3 and
   * unselected, and the rebuilt engine's group 3 format has text/vtt, the type used when none is
   * given.
   */
  @Test
  public void anExternalSubtitleIsListedAndSurvivesARebuiltPlayer() {
    call("addExternalSubtitle", "uri", "https://media.test/fr.vtt", "language", "fr", "label", "Français");
    call("setTunnelingEnabled", "enabled", true);
    var subtitles = ((SubtitleTrackList) call("getSubtitleTracks")).subtitleTracks();
    assertEquals(new SubtitleTrackInfo(3, 0, "Français", "fr", false), subtitles.get(1));
    assertEquals("text/vtt", player().F().a().get(3).b(0).q);
  }

  /**
   * The Old audio label delivered before loadSource is dropped; the next codecInfo, triggered by a
   * video size event, carries the trailer's Stereo track, its two-channel layout 2.0 and duration
   * 90000.
   */
  @Test
  public void loadSourcePlaysTheNewItemAtThePositionWithoutTheOldCodecFields() {
    deliver(listener -> listener.S0(new E0.b_2.a_2(), format("audio/ac3", null, 8, "Old"), null));
    assertEquals("Old", codecInfo().audioLabel());
    call("loadSource", "uri", TRAILER, "position", 5000);
    assertEquals(5000, player().getCurrentPosition());
    deliver(listener -> listener.P0(new E0.b_2.a_2(), new u0.T_2(1280, 720)));
    assertEquals("Stereo", codecInfo().audioLabel());
    assertEquals("2.0", codecInfo().audioChannelLayout());
    assertEquals(Long.valueOf(90_000), ((Map<?, ?>) events.last()).get("durationMs"));
  }

  /**
   * Setting tunneling to its current false value, and enabling offload, keep the same engine;
   * changing tunneling to true builds a new one that carries position 10000, volume 0.5, speed
   * 1.5, both flags and the surface, and codec info then comes from the new engine's selected
   * English track, not the Old label given to the old one.
   */
  @Test
  public void tunnelingRebuildsTheEngineKeepingItsStateAndAnUnchangedValueDoesNothing() {
    var before = player();
    call("play");
    call("seekTo", "position", 10_000);
    call("setVolume", "volume", 0.5);
    call("setPlaybackSpeed", "speed", 1.5);
    call("setAudioOffloadEnabled", "enabled", true);
    call("setTunnelingEnabled", "enabled", false);
    assertSame(before, player());
    deliver(listener -> listener.S0(new E0.b_2.a_2(), format("audio/ac3", null, 8, "Old"), null));

    call("setTunnelingEnabled", "enabled", true);
    var after = player();
    assertNotSame(before, after);
    assertEquals(1, before.C());
    assertTrue(after.tunneling && after.audioOffload && after.n());
    assertEquals(10_000, after.getCurrentPosition());
    assertEquals(0.5f, after.t(), 0);
    assertEquals(1.5f, after.f().a, 0);
    assertSame(engine.getTextureRegistry().producer(0).getSurface(), after.surface);
    deliver(listener -> listener.P0(new E0.b_2.a_2(), new u0.T_2(1280, 720)));
    assertEquals("English", codecInfo().audioLabel());
  }

  /**
   * A dvhe codec string gives profile 05.06 and type dolbyVision; transfers 6, 7, 3 and 18 map to
   * pq, hlg, sdr and hdr; plain avc gives codec avc1 and base type sdr.
   */
  @Test
  public void codecInfoNamesHdrDolbyVisionAtmosAndChannelLayouts() {
    var time = new E0.b_2.a_2();
    var video = format("video/hevc", "dvhe.05.06", -1, null);
    deliver(listener -> listener.C0(time, video, null));
    assertEquals("05.06", codecInfo().dolbyVisionProfile());
    assertEquals("dolbyVision", codecInfo().videoHdrType());
    // Map.of iterates in no fixed order, but every format uses color space 6, so the BT.2020 check
    // after the loop holds for any order.
    var transfers = Map.of(6, "pq", 7, "hlg", 3, "sdr", 18, "hdr");
    transfers.forEach((transfer, hdrType) -> {
      var hdr = format("video/hevc", "hvc1.2.4", -1, null);
      hdr.I = new u0.l_2(6, transfer, new byte[1]);
      deliver(listener -> listener.C0(time, hdr, null));
      assertEquals(hdrType, codecInfo().videoHdrType());
    });
    assertEquals("BT.2020", codecInfo().colorSpace());
    deliver(listener -> listener.C0(time, format("video/avc", null, -1, null), null));
    assertEquals("sdr", codecInfo().videoDolbyVisionBaseType());
    assertEquals("avc1", codecInfo().videoCodec());

    call("selectAudioTrack", "groupIndex", 1, "trackIndex", 2);
    // The eac3-joc MIME type and a true-hd track labelled Atmos both count as JOC; 8 channels read
    // 7.1 and 10 channels 10ch.
    deliver(listener -> listener.S0(time, format("audio/eac3-joc", null, 8, null), null));
    assertEquals(true, codecInfo().audioJocDetected());
    assertEquals("ec+3", codecInfo().audioCodec());
    assertEquals("audio/eac3-joc", codecInfo().audioCodecMime());
    assertEquals("7.1", codecInfo().audioChannelLayout());
    deliver(listener -> listener.S0(time, format("audio/true-hd", null, 10, "Atmos"), null));
    assertEquals(true, codecInfo().audioJocDetected());
    assertEquals("truehd", codecInfo().audioCodec());
    assertEquals("10ch", codecInfo().audioChannelLayout());
    deliver(listener -> listener.S0(time, format("audio/mhm1", null, 2, null), null));
    assertNull(codecInfo().audioJocDetected());
    assertEquals(true, codecInfo().audioBitstreamJocDetected());
  }

  /**
   * Releasing an equal but different config instance sends no event; only releasing the instance
   * that was initialized clears audioJocDetected.
   */
  @Test
  public void anAudioTrackConfigIsReleasedOnlyByTheSameInstance() {
    var time = new E0.b_2.a_2();
    var offload = new F0.I_2.c_2(18, 48_000, 1276, false, true);
    deliver(listener -> listener.F0(time, offload));
    assertEquals(true, codecInfo().audioJocDetected());
    int count = events.size();
    deliver(listener -> listener.r0(time, new F0.I_2.c_2(18, 48_000, 1276, false, true)));
    assertEquals(count, events.size());
    deliver(listener -> listener.r0(time, offload));
    assertNull(codecInfo().audioJocDetected());
  }

  /**
   * After the tunneling rebuild the detector reads the new engine's output, so a JOC frame sets
   * audioBitstreamJocDetected and a non-JOC frame clears it; idle(0) runs the update posted to the
   * main looper before the event is read.
   */
  @Test
  public void jocInTheBitstreamOfTheCurrentEngineUpdatesCodecInfo() {
    deliver(listener -> listener.S0(new E0.b_2.a_2(), format("audio/eac3", null, 6, null), null));
    call("setTunnelingEnabled", "enabled", true);
    player().deliverAudio(ByteBuffer.wrap(JocDetectorTest.frame(true)));
    idle(0);
    assertEquals(true, codecInfo().audioBitstreamJocDetected());
    assertEquals("ec+3", codecInfo().audioCodec());
    player().deliverAudio(ByteBuffer.wrap(JocDetectorTest.frame(false)));
    idle(0);
    assertNull(codecInfo().audioBitstreamJocDetected());
  }

  /**
   * The estimate goes out only while playing: 2500 ms of play yields three events in total and the
   * 3000 ms paused add none.
   */
  @Test
  public void theBandwidthEstimateIsSentEverySecondWhilePlaying() {
    X0.i_2.n(RuntimeEnvironment.getApplication()).onTransfer(1_000_000, 1000);
    call("play");
    idle(2500);
    call("pause");
    idle(3000);
    var bandwidth = Map.of("event", "bandwidth", "bytesPerSecond", 1_000_000L);
    assertEquals(List.of(bandwidth, bandwidth, bandwidth), events);
  }

  /**
   * dispose answers null and ends the stream with endOfStream alone, releases the texture, clears
   * the old engine's surface and makes later calls fail; a player created afterwards is released
   * when the engine is destroyed, which empties players.
   */
  @Test
  public void disposeReleasesThePlayerItsTextureAndEvents() {
    var before = player();
    call("play");
    assertEquals(null, call("dispose"));
    idle(2000);
    assertEquals(List.of("endOfStream"), events);
    assertTrue(engine.getTextureRegistry().producer(0).isReleased());
    assertEquals(1, before.C());
    assertNull(before.surface);
    assertEquals("error video_error: No player for texture 0", call("play"));

    call("create", "uri", MOVIE);
    engine.destroy();
    assertTrue(plugin.players.isEmpty());
  }
}
