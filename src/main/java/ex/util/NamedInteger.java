package ex.util;

/**
 * NamedInteger allows names to be associated with numbers. The toString() function
 * will return a String representation of the name, if available, rather than have to
 * look up the name in a table
 */
public class NamedInteger extends Number implements Comparable<NamedInteger> {

    public static final long serialVersionUID = -1L;
    private String name = null;
    private Integer number = null;

    /** 
     * Creates a NamedInteger with the specified number and name
     * 
     * @param n the number associated with this NamedInteger
     * @param s the String associated with this number
     */
    public NamedInteger(int n, String s) {
        super();
        // Autoboxed from an int, so number is never null in either constructor.
        number = n;
        name = s;
    }
    
    /**
     * Creates a NamedInteger with just a number.  The toString() functions 
     * return the string representation of the number.
     * 
     * @param n the number
     */
    public NamedInteger(int n) {
        super();
        number = n;
    }

    /** Return a string representation of this NamedInteger */
    @Override
    public String toString() {
        // The name, when one was given, takes priority over the number.
        if (name == null) {
            return number.toString();
        } else {
            return name;
        }
    }


    /** Returns a comparison value of this NamedInteger with the one passed in */
    @Override
    public int compareTo(NamedInteger o) {
        // Only the numbers are compared, so two instances with equal numbers and different names
        // compare as 0.
        return number.compareTo(o.number);
    }

    /** Returns the double value of the integer */
    public double doubleValue() {
        return number.doubleValue();
    }
    
    /** Returns the float value of the integer */
    public float floatValue() {
        return number.floatValue();
    }
    
    /** Returns the byte value of the integer */
    public byte byteValue() {
        // Keeps only the low 8 bits: 300 gives 44.
        return number.byteValue(); 
    }
    
    /** Returns the integer value of the integer */
    public int intValue() {
        return number.intValue();
    }
    
    /** Returns the long value of the integer */
    public long longValue() {
        return number.longValue();
    }
}
