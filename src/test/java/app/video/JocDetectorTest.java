package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import org.junit.Test;

public class JocDetectorTest {
  private static final int[] SYNC_INFO = {16, 0x0B77, 2, 0, 3, 0, 11, 31};

  /** An E-AC-3 syncframe of 64 bytes, built from (bit count, value) pairs after the frame size. */
  static byte[] syncframe(int... fields) {
    var bytes = new byte[64];
    int position = 0;
    for (int[] part : new int[][] {SYNC_INFO, fields}) {
      for (int i = 0; i < part.length; i += 2) {
        for (int bit = part[i] - 1; bit >= 0; bit--, position++) {
          bytes[position / 8] |= (byte) (((part[i + 1] >> bit) & 1) << (7 - position % 8));
        }
      }
    }
    return bytes;
  }

  /** 48 kHz, six blocks, 3/2 with LFE, bsid 16, no metadata blocks; addbsi flag_ec3_extension_type_a or none. */
  static byte[] frame(boolean joc) {
    return joc
        ? syncframe(2, 0, 2, 3, 3, 7, 1, 1, 5, 16, 5, 27, 1, 0, 1, 0, 1, 0, 1, 1, 6, 1, 8, 1, 8, 0)
        : syncframe(2, 0, 2, 3, 3, 7, 1, 1, 5, 16, 5, 27, 1, 0, 1, 0, 1, 0, 1, 0);
  }

  @Test
  public void findsJocBehindTheMixingAndInformationalMetadata() {
    var detector = new JocDetector();
    detector.accept(ByteBuffer.wrap(syncframe(
        2, 0, 2, 3, 3, 7, 1, 1, 5, 16, // fscod, numblkscod, acmod 3/2, lfeon, bsid
        5, 27, 1, 1, 8, 0, // dialnorm, compr
        1, 1, 2, 0, 6, 0, 6, 0, 1, 1, 5, 0, // mixmdate: dmixmod, centre and surround levels, LFE level
        1, 1, 6, 0, 1, 0, 2, 3, 5, 1, 24, 0, // program scale, no external one, mixdef 3 of 3 bytes
        1, 1, 1, 1, 5, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, // frmmixcfginfoe, six blocks
        1, 1, 3, 0, 1, 0, 1, 0, 2, 0, 1, 1, 8, 0, 1, 0, // infomdate, dsurexmod, audprodie, sourcefscod
        1, 1, 6, 1, 8, 1, 8, 0))); // addbsie, addbsil, flag_ec3_extension_type_a
    assertTrue(detector.isJocDetected());
  }

  @Test
  public void reportsEachChangeOnceAndIgnoresOtherFrames() {
    var detector = new JocDetector();
    var heard = new ArrayList<Boolean>();
    detector.setListener(heard::add);
    detector.accept(ByteBuffer.wrap(frame(true)));
    detector.accept(ByteBuffer.wrap(frame(true)));
    detector.accept(ByteBuffer.wrap(syncframe(2, 0, 2, 1, 3, 2, 1, 0, 5, 8))); // bsid 8: not E-AC-3
    assertTrue(detector.isJocDetected());
    detector.accept(ByteBuffer.wrap(frame(false)));
    assertFalse(detector.isJocDetected());
    assertEquals(java.util.List.of(true, false), heard);
  }
}
