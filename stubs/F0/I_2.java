package F0;

/** Stand-in for the media engine's AudioSink, of which the project uses only c_2, an audio track's configuration. */
public interface I_2 {
  /** a encoding (18 is E-AC-3 JOC), b sample rate, c channel config, d tunneling, e offload. */
  final class c_2 {
    public final int a;
    public final int b;
    public final int c;
    public final boolean d;
    public final boolean e;

    public c_2(int encoding, int sampleRate, int channelConfig, boolean tunneling, boolean offload) {
      this.a = encoding;
      this.b = sampleRate;
      this.c = channelConfig;
      this.d = tunneling;
      this.e = offload;
    }
  }
}
