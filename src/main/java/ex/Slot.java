/*
 * Describes one module slot by its index, module type and model string, all fixed when built.
 * Equality and hashing use only index and type, so a slot can be found in sets and maps by those
 * two.
 */
package ex;

public class Slot
{
    public static final int MAX = 256;

    public enum Type
    {
        Unknown,
        DMM,
        Switch,
        Comparator,
        DIO,
        LxiSync,
        Fgen,
        VarRes,
        Multifunction,
        RTDSimulator,
        Breadboard;
    };

    private int index;
    private Type type = null;
    private String model = null;

    Slot(int idx, Type typ, String mdl)
    {
        index = idx;
        type = typ;
        model = mdl;
    }

    public int getIndex()
    {
        return index;
    }

    public Type getType()
    {
        return type;
    }

    public String getModel()
    {
        return model;
    }

    public String toString()
    {
        // Builds the label in parts: index 3, type DMM and model "X" give "Slot 3 DMM: X", and a
        // null type or empty model drops its part.
        String string = "Slot " + index;
        if (type != null)
        {
            string += " " + type.toString();
        }
        if (model != null && !model.isEmpty())
        {
            string += ": " + model;
        }
        return string;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object instanceof Slot)
        {
            Slot slot = (Slot) object;
            // The model is ignored, so slots that differ only in model compare equal; hashCode
            // uses the same two fields.
            return slot.index == index && slot.type == type;
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(index, type);
    }
}
