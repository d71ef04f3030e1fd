/*
 * Checks IntegerBitSet, a bit set stored as int words: hex text parsing and printing, growth, bulk
 * bit operations, and the tracking of changed words that dirtyIntOffset, dirtyIntLength and
 * diffOffset report.
 */
package ex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntegerBitSetTest
{
    @Test
    void hexTextMapsRightmostDigitsToWordZero()
    {
        // Nine hex digits: the last eight, 80000002, fill word 0 and the leading 1 fills word 1.
        IntegerBitSet bits = IntegerBitSet.valueOf("1" + "80000002");
        assertArrayEquals(new int[] { 0x80000002, 1 }, bits.toArray());
        // Bits 1 and 31 lie in word 0; bit 32 is bit 0 of word 1.
        assertTrue(bits.get(1) && bits.get(31) && bits.get(32));
        assertFalse(bits.get(0));
        // Printing pads to full words, highest word first.
        assertEquals("0000000180000002", bits.toString());

        IntegerBitSet.parse(bits, "f");
        assertArrayEquals(new int[] { 0xf, 0 }, bits.toArray(), "words past the text are cleared");
    }

    @Test
    void setBeyondTheEndGrowsAndClearKeepsTheLength()
    {
        IntegerBitSet bits = new IntegerBitSet();
        bits.set(40);
        // Setting bit 40 grows the set to two 32-bit words, so the length is 64.
        assertEquals(64, bits.length());
        assertEquals(1, bits.cardinality());
        bits.clear();
        assertEquals(64, bits.length());
        assertEquals(0, bits.cardinality());
    }

    @Test
    void complementAndAndOrInvertAndMergeBits()
    {
        IntegerBitSet bits = new IntegerBitSet(new int[] { 0x0000ffff });
        bits.complement();
        assertEquals(0xffff0000, bits.getValue(0));

        // Where the mask is set the bits are OR'ed, elsewhere AND'ed.
        IntegerBitSet state = new IntegerBitSet(new int[] { 0b1100 });
        state.andOr(new IntegerBitSet(new int[] { 0b1010 }), new IntegerBitSet(new int[] { 0b0011 }));
        // Tracing 0b1100 against 0b1010 and 0b0011: bit 3 stays set, bit 2 drops, bit 1 comes in
        // and bit 0 stays clear.
        assertEquals(0b1010, state.getValue(0));
    }

    @Test
    void changedWordsAreMarkedDirtyAndFoundByDiffOffset()
    {
        IntegerBitSet bits = new IntegerBitSet(new int[] { 0, 0, 0 });
        bits.set(40);
        // Writing a bit that is already clear changes no word, so word 0 is not marked dirty.
        bits.set(0, false);
        assertEquals(1, bits.dirtyIntOffset());
        assertEquals(1, bits.dirtyIntLength());
        bits.setValue(4, 7);
        // The dirty range now runs from word 1 through word 4, which is four words.
        assertEquals(4, bits.dirtyIntLength());
        // Missing words count as zero, on either side.
        assertEquals(1, new IntegerBitSet(new int[] { 1, 2 }).diffOffset(new IntegerBitSet(new int[] { 1 })));
        assertEquals(2, new IntegerBitSet(new int[] { 1 }).diffOffset(new IntegerBitSet(new int[] { 1, 0, 3 })));
        // A trailing zero word counts as equal, so there is no difference.
        assertEquals(-1, new IntegerBitSet(new int[] { 1 }).diffOffset(new IntegerBitSet(new int[] { 1, 0 })));
        assertEquals(2, IntegerBitSet.SHORT_BYTES);
    }
}
