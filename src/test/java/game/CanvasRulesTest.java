/*
 * Calls the canvas's helpers directly, without key input: markup wrapping and text width, index
 * steps under a bit mask, matching logical keys to key codes, and the typed array record format.
 * GameHarness.start runs only where an instance method is needed; the key and array checks use
 * static members.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules the canvas screens rest on: wrapping and markup, index moves, keys, records. */
public class CanvasRulesTest {
    @Test
    public void wrapBreaksOnBarAndWidthAndKeepsSpans() {
        GameCanvas c = GameHarness.start();
        assertArrayEquals(new String[] {"甲乙", "丙"}, c.wrapMarkup("甲乙|丙", '|', 500));
        // w is the width of two glyphs, so five characters wrap into pairs with one left over,
        // while at width 500 only the '|' bar splits the text.
        int w = GameCanvas.font.stringWidth("甲乙");
        assertArrayEquals(new String[] {"甲乙", "丙丁", "戊"}, c.wrapMarkup("甲乙丙丁戊", '|', w));
        // A $1 span cut by the width is closed and reopened; its marks take no width.
        assertArrayEquals(new String[] {"甲$1乙$", "$1丙$丁"}, c.wrapMarkup("甲$1乙丙$丁", '|', w));
        // With the flag set, a marked span measures the same as its bare text, here w.
        assertEquals(w, c.measureText("$1甲乙$", true));
        // wrapByWidth breaks on line breaks and width only; '|' and '$' are plain text.
        assertArrayEquals(new String[] {"a|b", "$1"}, GameCanvas.wrapByWidth("a|b\n$1", 500));
    }

    @Test
    public void nextIndexFollowsMaskWrapsOrClamps() {
        GameCanvas c = GameHarness.start();
        // Each case gives the current index, a count of 5, a signed step and a mask; from 2 with
        // step -4 the result is 3 under mask 2 but stays 2 under mask 1, so the mask alone changes
        // the outcome.
        assertEquals(3, c.getNextIndex(2, 5, -4, 2));
        assertEquals(2, c.getNextIndex(2, 5, -4, 1));
        assertEquals(1, c.getNextIndex(2, 5, 50, 4));
        assertEquals(3, c.getNextIndex(2, 5, 56, 8));
        assertEquals(4, c.getNextIndex(4, 5, -2, 8));
        // In these cases the index passes an end, 4 to 0 and 0 to 4, when 16 is in the mask; under
        // mask 8 alone it stays at 4.
        assertEquals(0, c.getNextIndex(4, 5, -2, 8 | 16));
        assertEquals(4, c.getNextIndex(0, 5, -1, 4 | 16));
        assertEquals(0, c.getNextIndex(0, 5, -3, 1));
        assertEquals(2, c.getNextIndex(2, 5, -5, 31));
    }

    @Test
    public void keyBindings() {
        // Each pair is a logical key index and a code it must accept: 48 to 57, 42 and 35 are the
        // MIDP digit, star and pound codes, and the negatives include the arrow, fire and soft-key
        // codes GameHarness sends; 19 and 20 each accept two codes.
        int[][] pairs = {{0, 48}, {9, 57}, {10, 42}, {11, 35}, {12, -5}, {13, -1}, {14, -2}, {15, -3},
                {16, -4}, {19, -6}, {19, -9}, {20, -7}, {20, -8}};
        for (int i = 0; i < pairs.length; i++) {
            assertTrue(GameCanvas.isKeyMatch(pairs[i][0], pairs[i][1]));
            // keyCodeFor must give a code that isKeyMatch accepts for the same index.
            assertTrue(GameCanvas.isKeyMatch(pairs[i][0], GameCanvas.keyCodeFor(pairs[i][0])));
        }
        // Key 12 accepts -5 but not 53, the digit 5, and key 13 accepts -1 but not -2.
        assertFalse(GameCanvas.isKeyMatch(12, 53));
        assertFalse(GameCanvas.isKeyMatch(13, -2));
    }

    @Test
    public void writeArrayReadArrayRoundTrip() throws Exception {
        Object[] arrays = {new int[] {1, -70000, 3}, new short[] {-2, 300}, new byte[] {-1, 0, 7}, new boolean[] {true, false}};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Type codes 1 to 4 pick int, short, byte and boolean arrays; reading with the same codes
        // in the same order must give each array back unchanged.
        for (int t = 1; t <= 4; t++) {
            GameCanvas.writeArray(out, arrays[t - 1], t);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        assertArrayEquals((int[]) arrays[0], (int[]) GameCanvas.readArray(in, 0, 1));
        assertArrayEquals((short[]) arrays[1], (short[]) GameCanvas.readArray(in, 0, 2));
        assertArrayEquals((byte[]) arrays[2], (byte[]) GameCanvas.readArray(in, 0, 3));
        assertTrue(java.util.Arrays.equals((boolean[]) arrays[3], (boolean[]) GameCanvas.readArray(in, 0, 4)));
        // End of stream here shows the reads took exactly the bytes the writes produced.
        assertEquals(-1, in.read());
    }
}
