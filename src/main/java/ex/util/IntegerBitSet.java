package ex.util;

import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * An IntegerBitSet is a one dimensional vector of Integers.
 * Each integer contains 32 bits.
 * Valid bits extend from 0 to length().
 * It is similar to BitSet, but can be reduced down to regular int arrays.
 * Unlike BitSet(n), the default empty integer bit set has no lower size limit.
 */
public class IntegerBitSet
{
    public static int LONG_BITS = 64;
    public static int INT_BITS = 32;
    public static int SHORT_BITS = 16;
    public static int BYTE_BITS = 8;
    public static int NIBBLE_BITS = 4;
    public static int LONG_BYTES = LONG_BITS / BYTE_BITS;
    public static int INT_BYTES = INT_BITS / BYTE_BITS;
    public static int SHORT_BYTES = SHORT_BITS / BYTE_BITS;
    public static int LONG_NIBBLES = LONG_BITS / NIBBLE_BITS;
    public static int INT_NIBBLES = INT_BITS / NIBBLE_BITS;
    public static int SHORT_NIBBLES = SHORT_BITS / NIBBLE_BITS;
    public static int BYTE_NIBBLES = BYTE_BITS / NIBBLE_BITS;
    private static int PARSE_RADIX = 16;
    /**
     * Word i holds bits i*32 to i*32+31. Entries may be null where setValue padded the vector;
     * every reader maps null to zero through intValue.
     */
    private Vector<Integer> bits = null;
    /** The minimum offset to the ints of the vector that were modified. */
    int dirtyMin = -1;
    /** The maximum offset to the ints of the vector that were modified. */
    int dirtyMax = -1;

    public IntegerBitSet() {
        bits = new Vector<Integer>();
    }

    /**
     * @param bits int list to copy from.
     */
    public IntegerBitSet(int[] bits) {
        this.bits = new Vector<Integer>();
        for (int value : bits)
            this.bits.add(value);
    }

    /**
     * Shallow constructor of IntegerBitSet objects.
     * @param bitSet object from which to copy out bits.
     */
    public IntegerBitSet(IntegerBitSet bitSet) {
        // The new set starts with no dirty range, whatever the source's range was.
        bits = new Vector<Integer>(bitSet.bits);
    }

    /**
     * @param bits int list to copy from.
     */
    public IntegerBitSet(List<Integer> bits) {
        this.bits = new Vector<Integer>(bits);
    }

    /**
     * @param string String of hex to parse into the IntegerBitSet.
     * @throws NumberFormatException If the string is not a valid hex number.
     */
    public IntegerBitSet(String string) {
        bits = new Vector<Integer>();
        // Every parsed word goes through setValue, so a freshly parsed set reports all of its
        // words as dirty.
        parse(this, string);
    }

    /**
     * Prints out the bit set in hex.
     * The start of the IntegerBitSet is the right most word in the string.
     * The end of the IntegerBitSet is the leftmost word in the string.
     *
     * @return the IntegerBitSet in "00000000" words of hex.
     */
    @Override public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder);

        for (ListIterator<Integer> it = bits.listIterator(bits.size()); it.hasPrevious();) {
            Integer integer = it.previous();
            // The highest word is printed first and null words print as zeros: words [1, 0xabc]
            // print "00000abc00000001". An empty set gives "".
            formatter.format("%08x", (integer != null) ? integer : 0);

        }
        return stringBuilder.toString().trim();
    }

    /** Tests the stored words of the bit sets for equality. */
    public boolean equals(IntegerBitSet ibs) {
        // Compares the raw vectors, so a null word differs from a zero word and sets of different
        // sizes differ even if the extra words are zero.
        return ibs.bits.equals(bits);
    }

    public List<Integer> asList() {
        // Returns the backing vector itself; changes made through it do not update the dirty
        // range.
        return bits;
    }

    /** Shallow copies the bits out of this IntegerBitSet to a int array. */
    public int[] toArray() {
        return toArray(this);
    }

    /** Shallow copies the bits out of the IntegerBitSet to a int array. */
    public static int[] toArray(IntegerBitSet bitSet) {
        return Arrays.primitive(bitSet.asList());
    }

    /**
     * Constructor of IntegerBitSet objects.
     * @param string the hex value of the IntegerBitSet; the rightmost digits are the lowest bits.
     * @return a constructed object at the size of the String provided and with the set values pointed out.
     */
    public static IntegerBitSet valueOf(String string) {
        return new IntegerBitSet(string);
    }

    /**
     * Places string into bitSet provided.
     * The rightmost 8 hex digits form word 0, the next 8 word 1, and so on.
     * Words of the bit set beyond the parsed string are set to zero.
     *
     * @param bitSet bit set to be written to.
     * @param string string to parse
     * @throws NumberFormatException If the string is not a valid hex number.
     */
    public static void parse(IntegerBitSet bitSet, String string) throws NumberFormatException {
        int stringLength = string.length();
        // Rounds up to whole words: 10 hex digits give 2 words, word 0 from the last 8 digits and
        // word 1 from the leading 2.
        int intLength = (stringLength + INT_NIBBLES - 1) / INT_NIBBLES;
        int i;
        for (i = 0; i < intLength; i++) {
            int end = stringLength - (i * INT_NIBBLES);
            int start = end - INT_NIBBLES;
            // Parsed as a long so an 8 digit chunk above 7fffffff is accepted; the int cast keeps
            // the low 32 bits, so "ffffffff" becomes -1.
            long value = Long.parseLong(string.substring((start < 0) ? 0 : start, end), PARSE_RADIX);
            bitSet.setValue(i, (int) value);
        }
        // Words left from a longer earlier value are zeroed, not removed, so parsing never shrinks
        // the vector.
        for (int length = bitSet.bits.size(); i < length; i++) {
            bitSet.setValue(i, 0);
        }
    }

    /**
     * @return the maximum number of bits that can be represented in the IntegerBitSet.
     * See cardinality() for the number of bits that are set.
     * Note that this does not return the size at which any dirty bits are located.
     */
    public int length() {
        return bits.size() * INT_BITS;
    }

    /** Marks all words of the IntegerBitSet clean by resetting the range of dirty indexes. */
    void clean() {
        dirtyMin = -1;
        dirtyMax = -1;
    }

    /**
     * returns the minimum Int in the bit set that has been modified.
     */
    int dirtyIntOffset() {
        return dirtyMin;
    }

    /**
     * returns the total number of ints dirty. This is the number of ints from the first to the last dirty int.
     * This covers all the discontiguous dirty bits and all the clean bits between.
     */
    int dirtyIntLength() {
        // Example: dirtyMin 2 and dirtyMax 5 give 4 words; with no recorded change the result is
        // 0.
        return (dirtyMin >= 0 && dirtyMax >= 0 && dirtyMin <= dirtyMax) ? (dirtyMax - dirtyMin) + 1 : 0;
    }

    /**
     * Sets all bits up to the current vectors to the complement of what they currently are.
     * It is consumers responsibility to do this for all words necessary up to the length desired.
     */
    public void complement() {
        // Writes the vector directly, so the dirty range is not updated; a null padding word
        // throws NullPointerException on unboxing.
        for (int i = 0, length = bits.size(); i < length; i++)
            bits.set(i, ~(bits.get(i)));
    }

    /**
     * Resets the value of all the bits in the set.
     * Leaves the vector size unchanged.
     */
    public void clear() {
        // Writes the vector directly, so the dirty range is not updated.
        for (int i = 0, length = bits.size(); i < length; i++)
            bits.set(i, 0);
    }

    /**
     * Clears the bit at index bitIndex.
     * If index is beyond the bounds of the vector then automatically increases length of the vector.
     * @param bitIndex the index of the bit in the bit map.
     */
    public void clear(int bitIndex) {
        // bitIndex / 32 picks the word and bitIndex % 32 the bit: index 37 is bit 5 of word 1.
        // Clearing past the end still grows the vector.
        setValue(bitIndex / INT_BITS, getValue(bitIndex / INT_BITS) & ~(1 << (bitIndex % INT_BITS)));
    }

    /** Sets all bits in the current words of the vector. */
    public void set() {
        // -1 has all 32 bits set. Writes the vector directly, so the dirty range is not updated.
        for (int i = 0, length = bits.size(); i < length; i++)
            bits.set(i, -1);
    }

    /**
     * Sets bit at index bitIndex.
     * If index is beyond the bounds of the vector then automatically increases length of the vector.
     * @param bitIndex the index of the bit in the bit map.
     */
    public void set(int bitIndex) {
        // Example: set(33) on an empty set grows it to two words, leaving word 0 null and word 1
        // equal to 2.
        setValue(bitIndex / INT_BITS, getValue(bitIndex / INT_BITS) | (1 << (bitIndex % INT_BITS)));
    }

    /**
     * Sets bit at index bitIndex to boolean provided.
     * If index is beyond the bounds of the vector then automatically increases length of the vector.
     * @param bitIndex the index of the bit in the bit map.
     * @param value boolean value to set bit to.
     */
    public void set(int bitIndex, boolean value) {
        if (value)
            set(bitIndex);
        else
            clear(bitIndex);
    }

    /**
     * Sets an entire word at the int offset provided.
     * If the offset is beyond the length of the vector, the vector is extended to it.
     * Index offsets start at zero and the bits increment going from low to high.
     */
    public void setValue(int intIndex, int value) {
        int size = bits.size();
        if (intIndex < size) {
            // Writing the value a word already holds is not a change and leaves the dirty range as
            // it was; a null word never equals the value, so it is marked.
            if (!Integer.valueOf(value).equals(bits.get(intIndex))) {
                if (intIndex < dirtyMin || dirtyMin < 0)
                    dirtyMin = intIndex;
                if (intIndex > dirtyMax || dirtyMax < 0)
                    dirtyMax = intIndex;
                bits.set(intIndex, value);
            }
        } else {
            // On growth the range runs from the old size to intIndex, covering the null padding
            // words between them as well.
            if (dirtyMin < 0)
                dirtyMin = size;
            dirtyMax = intIndex;
            // setSize pads with null up to intIndex, then add puts value at intIndex: size 2 and
            // intIndex 4 leave words 2 and 3 null.
            bits.setSize(intIndex);
            bits.add(value);
        }
    }

    /**
     * Copies an array of words into the first words of the bit set.
     * If values is longer than the current vector, the vector is extended.
     * @param values array of words to set to.
     */
    public void set(int[] values) {
        // Words at and beyond values.length keep their current values.
        for (int i = 0; i < values.length; i++)
            setValue(i,values[i]);
    }

    /**
     * Copies the words of the given IntegerBitSet into this one; null words become zero.
     * @param bitSet object from which to copy out bits.
     */
    public void set(IntegerBitSet bitSet) {
        int i = 0;
        // Words beyond the length of bitSet keep their current values.
        for (Integer value : bitSet.asList()) {
            if (value != null)
                setValue(i,value);
            else
                setValue(i,0);
            i++;
        }
    }

    /**
     * Interprets the bit index as a global bit address.
     * Returns the truth value held in the indicated bit field.
     * If the index value is out of range, then returns false for not set.
     */
    public boolean get(int bitIndex) {
        // Indexes past the end read as zero through getValue, so reading never grows the vector.
        return (getValue(bitIndex / INT_BITS) & (1 << (bitIndex % INT_BITS))) != 0;
    }

    /** Returns the value of the word at intIndex, or zero if it is out of range. */
    public int getValue(int intIndex) {
        return intValue(intIndex < bits.size() ? bits.get(intIndex) : null);
    }

    /**
     * Counts the total number of bits set in the set.
     * Does not count the total number of bits required to store the information in a structure.
     */
    public int cardinality() {
        int count = 0;
        for (Integer value : bits)
            count += Integer.bitCount(intValue(value));
        return count;
    }

    /** Performs an internal AND on this bit set for the given bit set. */
    public void and(IntegerBitSet bitSet) {
        int length = bits.size();
        Iterator<Integer> it = bitSet.bits.iterator();
        int i;
        // Only this set's length is processed, so the argument never grows this set.
        for (i = 0; i < length && it.hasNext(); i++)
            setValue(i, getValue(i) & intValue(it.next()));
        // Words with no counterpart in bitSet are ANDed with zero.
        for (; i < length; i++)
            setValue(i, 0);
    }

    /** Performs an internal ANDNOT on this bit set for the given bit set. */
    public void andNot(IntegerBitSet bitSet) {
        int length = bits.size();
        Iterator<Integer> it = bitSet.bits.iterator();
        // Words with no counterpart in bitSet are left as they are, as ANDNOT with zero would
        // leave them.
        for (int i = 0; i < length && it.hasNext(); i++)
            setValue(i, getValue(i) & ~intValue(it.next()));
    }

    /**
     * Performs an internal OR that or's the bit with the truth value.
     * If the index is out of range, the vector is extended.
     */
    public void or(int bitIndex, boolean value) {
        set(bitIndex, get(bitIndex) || value);
    }

    /** Performs an internal OR that or's the offset value with the value */
    public void or(int intIndex, Integer value) {
        setValue(intIndex, getValue(intIndex) | intValue(value));
    }

    /** Performs an internal OR on this bit set for the given bit set. */
    public void or(IntegerBitSet bitSet) {
        int length = bits.size();
        Iterator<Integer> it = bitSet.bits.iterator();
        // Words with no counterpart in bitSet are left as they are, as OR with zero would leave
        // them.
        for (int i = 0; i < length && it.hasNext(); i++)
            setValue(i, getValue(i) | intValue(it.next()));
    }

    /** Performs an internal ORNOT on this bit set for the given bit set. */
    public void orNot(IntegerBitSet bitSet) {
        int length = bits.size();
        Iterator<Integer> it = bitSet.bits.iterator();
        int i;
        for (i = 0; i < length && it.hasNext(); i++)
            setValue(i, getValue(i) | ~intValue(it.next()));
        // A missing word of bitSet counts as zero, and ORing with its complement sets every bit.
        for (; i < length; i++)
            setValue(i, -1);
    }

    /** Performs an internal XOR on this bit set for the given bit set. */
    public void xor(IntegerBitSet bitSet) {
        int length = bits.size();
        Iterator<Integer> it = bitSet.bits.iterator();
        int i;
        for (i = 0; i < length && it.hasNext(); i++)
            setValue(i, getValue(i) ^ intValue(it.next()));
        for (; i < length; i++)
            setValue(i, getValue(i) ^ 0);
    }

    /**
     * Combines this bit set with bitSet bit by bit:
     * where the orMask bit is set the bits are OR'ed, elsewhere they are AND'ed.
     * Missing words of bitSet or orMask count as zero.
     *
     * @param bitSet bits to combine with this bit set.
     * @param orMask mask selecting the bits to OR instead of AND.
     */
    public void andOr(IntegerBitSet bitSet, IntegerBitSet orMask) {
        int length = bits.size();
        Iterator<Integer> it = bitSet.bits.iterator();
        Iterator<Integer> itt = orMask.bits.iterator();
        for (int i = 0; i < length; i++) {
            int intValue = intValue(it.hasNext() ? it.next() : null);
            int intMask = intValue(itt.hasNext() ? itt.next() : null);
            // Where the mask bit is 1 this reduces to a | b, where it is 0 to a & b. Example:
            // a=1100, b=1010, mask=0011 gives 1010.
            setValue(i, (((getValue(i) ^ intMask) & (intValue ^ intMask)) ^ intMask));
        }
    }

    /** Returns the first offset differing, -1 if identical. */
    public int diffOffset(IntegerBitSet bitSet) {
        // Runs to the longer length with missing words read as zero, so trailing zero words are
        // not a difference.
        for (int i = 0, length = Math.max(bits.size(), bitSet.bits.size()); i < length; i++)
            if (getValue(i) != bitSet.getValue(i))
                return i;
        return -1;
    }

    /** Returns a new bit set of the words from offset on, or null if offset is out of range. */
    public IntegerBitSet subset(int offset) {
        // Word 0 of the result is word offset of this set; the result starts with no dirty range.
        return (offset >= bits.size()) ? null : new IntegerBitSet(bits.subList(offset, bits.size()));
    }

    /**
     * Null is zero
     * @param value integer to return value of
     */
    public static final int intValue(Integer value) {
        return (value != null) ? value : 0x00;
    }
}
