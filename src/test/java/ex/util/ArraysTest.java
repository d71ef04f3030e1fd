/*
 * Checks the parsing and array helpers of ex.util.Arrays and the AlphanumComparator: list
 * splitting with empty items dropped, the maximum of an array, and channel-name ordering.
 */
package ex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * ex.util.Arrays is fully qualified throughout because java.util.Arrays is imported for the sort.
 */
class ArraysTest
{
    @Test
    void parseListSplitsATypedPathListAndDropsEmptyItems()
    {
        // The separators ControlPanel.doConnect uses for paths and channels.
        String[] paths = ex.util.Arrays.parseList(" IN->CH1 ; COM to NO2;; ", "\\s*;\\s*");
        assertArrayEquals(new String[] { "IN->CH1", "COM to NO2" }, paths);
        assertArrayEquals(new String[] { "COM", "NO2", "X" },
                ex.util.Arrays.parseList("COM to NO2, X", "\\s*(->|,|\\sto\\s)\\s*"));
        // Input with only separators and blanks gives an empty array, not one empty string.
        assertEquals(0, ex.util.Arrays.parseList(" ; ", "\\s*;\\s*").length);
    }

    @Test
    void maxOfNoSelectionIsMinusOne()
    {
        assertEquals(-1, ex.util.Arrays.max(new int[0]));
        assertEquals(7, ex.util.Arrays.max(new int[] { 3, 7, 2 }));
    }

    @Test
    void alphanumOrderSortsChannelNumbersByValue()
    {
        String[] names = { "CH10", "CH2", "CH1", "B", "CH2A" };
        Arrays.sort(names, new AlphanumComparator());
        // Digit runs compare by value, so CH10 follows CH2, and CH2A sorts just after CH2.
        assertArrayEquals(new String[] { "B", "CH1", "CH2", "CH2A", "CH10" }, names);
    }
}
