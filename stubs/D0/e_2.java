package D0;

/** Stand-in for the media engine's DecoderReuseEvaluation, under the minified name the project uses. */
public final class e_2 {}
