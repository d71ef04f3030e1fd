package ex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Array helpers that java.util.Arrays lacks.
 */
public class Arrays
{
    /** Copies the integers of a collection, in iteration order, to an int array; null counts as 0. */
    public static int[] primitive(Collection<Integer> collection)
    {
        int[] array = new int[collection.size()];
        int i = 0;
        for (Integer value : collection)
        {
            array[i++] = IntegerBitSet.intValue(value);
        }
        return array;
    }

    /** Returns true if the array holds an element equal to the given one. */
    public static <T> boolean contains(T[] array, T element)
    {
        return indexOf(array, element) >= 0;
    }

    /** Returns the index of the first element equal to the given one, or -1. */
    public static <T> int indexOf(T[] array, T element)
    {
        if (array != null)
        {
            for (int i = 0; i < array.length; ++i)
            {
                if (element == null ? array[i] == null : element.equals(array[i]))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Returns the largest element, or -1 when the array is empty. */
    public static int max(int[] array)
    {
        int max = -1;
        for (int i = 0; i < array.length; ++i)
        {
            max = (i == 0) ? array[i] : Math.max(max, array[i]);
        }
        return max;
    }

    /** Splits a list at the separators matched by the regex; items are trimmed and empty items dropped. */
    public static String[] parseList(String list, String regex)
    {
        List<String> items = new ArrayList<String>();
        for (String item : list.split(regex))
        {
            item = item.trim();
            if (!item.isEmpty())
            {
                items.add(item);
            }
        }
        return items.toArray(new String[0]);
    }
}
