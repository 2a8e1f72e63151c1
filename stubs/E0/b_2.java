package E0;

/**
 * Stand-in for the media engine's AnalyticsListener, under the minified names the project uses:
 * C0/S0 video/audio input format, I0/b0 video/audio decoder initialised, P0 video size, F0/r0 audio
 * track initialised/released, w1 tracks changed; a_2 the event time.
 */
public interface b_2 {
  default void C0(a_2 eventTime, u0.u_2 format, D0.e_2 decoderReuseEvaluation) {}

  default void S0(a_2 eventTime, u0.u_2 format, D0.e_2 decoderReuseEvaluation) {}

  default void I0(a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

  default void b0(a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

  default void P0(a_2 eventTime, u0.T_2 videoSize) {}

  default void F0(a_2 eventTime, F0.I_2.c_2 audioTrackConfig) {}

  default void r0(a_2 eventTime, F0.I_2.c_2 audioTrackConfig) {}

  default void w1(a_2 eventTime, u0.O_2 tracks) {}

  final class a_2 {}
}
