package app.video;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Finds E-AC-3 JOC (Atmos) in the E-AC-3 frames of an engine's audio output. Each E-AC-3
 * syncframe (sync word 0x0B77, bsid 16) is read through its bsi to addbsi: the frame carries JOC
 * when addbsil is 1 and the first addbsi byte is 1 (flag_ec3_extension_type_a). Other frames leave
 * the answer as it is; the listener hears each change, on the thread that handed in the frames.
 */
final class JocDetector implements Consumer<ByteBuffer> {
  private static final int[] BLOCKS_PER_SYNCFRAME = {1, 2, 3, 6};

  private volatile boolean jocDetected;
  @Nullable private volatile Consumer<Boolean> listener;

  void setListener(@Nullable Consumer<Boolean> listener) {
    this.listener = listener;
  }

  boolean isJocDetected() {
    return jocDetected;
  }

  @Override
  public void accept(ByteBuffer frames) {
    byte[] data = new byte[frames.remaining()];
    frames.get(data);
    int offset = 0;
    while (offset + 1 < data.length) {
      if (data[offset] != 0x0B || data[offset + 1] != 0x77) {
        offset++;
        continue;
      }
      var bits = new Bits(data, offset + 2);
      int streamType = bits.read(2);
      bits.skip(3); // substreamid
      int frameSize = (bits.read(11) + 1) * 2;
      int sampleRateCode = bits.read(2);
      int blocksCode = bits.read(2); // fscod2 when fscod is 3
      if (sampleRateCode == 3) {
        blocksCode = 3;
      }
      int channelMode = bits.read(3);
      boolean lfeOn = bits.flag();
      if (bits.read(5) != 16) {
        offset += 2;
        continue;
      }
      update(carriesJoc(bits, streamType, sampleRateCode, blocksCode, channelMode, lfeOn));
      offset += frameSize;
    }
  }

  /** Reads the rest of the bsi, from dialnorm to addbsi. */
  private static boolean carriesJoc(
      Bits bits, int streamType, int sampleRateCode, int blocksCode, int channelMode, boolean lfeOn) {
    bits.skip(5); // dialnorm
    if (bits.flag()) {
      bits.skip(8); // compr
    }
    if (channelMode == 0) {
      bits.skip(5); // dialnorm2
      if (bits.flag()) {
        bits.skip(8); // compr2
      }
    }
    if (streamType == 1 && bits.flag()) {
      bits.skip(16); // chanmap
    }
    if (bits.flag()) { // mixmdate
      if (channelMode > 2) {
        bits.skip(2); // dmixmod
      }
      if ((channelMode & 1) != 0 && channelMode > 2) {
        bits.skip(6); // ltrtcmixlev, lorocmixlev
      }
      if ((channelMode & 4) != 0) {
        bits.skip(6); // ltrtsurmixlev, lorosurmixlev
      }
      if (lfeOn && bits.flag()) {
        bits.skip(5); // lfemixlevcod
      }
      if (streamType == 0) {
        if (bits.flag()) {
          bits.skip(6); // pgmscl
        }
        if (channelMode == 0 && bits.flag()) {
          bits.skip(6); // pgmscl2
        }
        if (bits.flag()) {
          bits.skip(6); // extpgmscl
        }
        int mixDefinition = bits.read(2);
        if (mixDefinition == 1) {
          bits.skip(5);
        } else if (mixDefinition == 2) {
          bits.skip(12);
        } else if (mixDefinition == 3) {
          bits.skip((bits.read(5) + 2) * 8);
        }
        if (channelMode < 2) {
          if (bits.flag()) {
            bits.skip(14); // panmean, paninfo
          }
          if (channelMode == 0 && bits.flag()) {
            bits.skip(14); // panmean2, paninfo2
          }
        }
        if (bits.flag()) { // frmmixcfginfoe
          if (blocksCode == 0) {
            bits.skip(5);
          } else {
            for (int block = 0; block < BLOCKS_PER_SYNCFRAME[blocksCode]; block++) {
              if (bits.flag()) {
                bits.skip(5);
              }
            }
          }
        }
      }
    }
    if (bits.flag()) { // infomdate
      bits.skip(5); // bsmod, copyrightb, origbs
      if (channelMode == 2) {
        bits.skip(4); // dsurmod, dheadphonmod
      }
      if (channelMode >= 6) {
        bits.skip(2); // dsurexmod
      }
      if (bits.flag()) {
        bits.skip(8); // mixlevel, roomtyp, adconvtyp
      }
      if (channelMode == 0 && bits.flag()) {
        bits.skip(8); // mixlevel2, roomtyp2, adconvtyp2
      }
      if (sampleRateCode < 3) {
        bits.skip(1); // sourcefscod
      }
    }
    if (streamType == 0 && blocksCode != 3) {
      bits.skip(1); // convsync
    }
    if (streamType == 2 && (blocksCode == 3 || bits.flag())) {
      bits.skip(6); // frmsizecod
    }
    // addbsie, addbsil, then the first addbsi byte: flag_ec3_extension_type_a
    return bits.flag() && bits.read(6) == 1 && bits.read(8) == 1;
  }

  private void update(boolean joc) {
    if (joc == jocDetected) {
      return;
    }
    jocDetected = joc;
    var current = listener;
    if (current != null) {
      current.accept(joc);
    }
  }

  /** Reads bits most significant first; past the data it reads zeros. */
  private static final class Bits {
    private final byte[] data;
    private int position;

    Bits(byte[] data, int byteOffset) {
      this.data = data;
      this.position = byteOffset * 8;
    }

    int read(int count) {
      int value = 0;
      for (int i = 0; i < count; i++, position++) {
        int index = position >> 3;
        int bit = index < data.length ? (data[index] >> (7 - (position & 7))) & 1 : 0;
        value = (value << 1) | bit;
      }
      return value;
    }

    boolean flag() {
      return read(1) == 1;
    }

    void skip(int count) {
      position += count;
    }
  }
}
