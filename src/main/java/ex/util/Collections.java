package ex.util;

import java.util.Comparator;
import java.util.Map;

public class Collections
{
    /**
     * Comparator for use with map's entryset to sort a map by key
     *
     * @param <K> type of map key
     * @param <C> type of map entry
     */
    public static class MapEntryComparator<K extends Comparable<K>, C extends Map.Entry<K, ?>> implements Comparator<C>
    {
        @Override
        public int compare(C o1, C o2)
        {
            // Orders entries by the natural order of their keys; a null key throws
            // NullPointerException.
            return o1.getKey().compareTo(o2.getKey());
        }
    }
}
