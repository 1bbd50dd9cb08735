/*
 * Holds one statistic as either a numeric value (type 0, in longValue) or a text value (type 1, in
 * strValue), and the type is fixed at construction. getValue returns the field that matches the
 * type, and toString pairs the type name with that value.
 */
package com.pelrara.sync.util;

public class StatValue {
    private final short statType;
    private String strValue = null;
    private long longValue = 0L;

    StatValue(Long initValue) {
        statType = 0;
        strValue = null;
        longValue = (null != initValue) ? initValue.longValue() : 0;
    }

    StatValue(long initValue) {
        statType = 0;
        strValue = null;
        longValue = initValue;
    }

    private StatValue(final short _statType, final String _strValue, final long _longValue) {
        statType = _statType;
        strValue = _strValue;
        longValue = _longValue;
    }

    /**
     * Long and Integer become numeric. Any other object is cast to String, so a non-string throws
     * ClassCastException, while null becomes a text stat with a null value.
     */
    public StatValue(Object initValue) {
        if (initValue instanceof Long) {
            statType = 0;
            strValue = null;
            longValue = ((Long) initValue).longValue();
        } else if (initValue instanceof Integer) {
            statType = 0;
            strValue = null;
            longValue = ((Integer) initValue).intValue();
        } else {
            statType = 1;
            strValue = (String) initValue;
        }
    }

    /**
     * Add the increment into the specified value.
     *
     *
     * @param incrementValue
     *            value to increment the current stat value by.
     * @param isAllowedToBeNegative
     *            true if the result is allowed to be a negative value.
     */
    public void addValue(long incrementValue, boolean isAllowedToBeNegative) {
        // The sum can overflow and wrap. With clamping, 5 plus -8 gives 0 instead of -3.
        longValue += incrementValue;

        // check to prevent negative numbers
        if (!isAllowedToBeNegative && longValue < 0) {
            longValue = 0;
        }
    }

    /**
     * Neither setter changes the type, so setting the field that does not match the type has no
     * effect on getValue.
     */
    public void setValue(long newValue) {
        longValue = newValue;
    }

    public void setValue(String newValue) {
        strValue = newValue;
    }

    public Object getValue() {
        if (0 == statType) {
            return longValue;
        }

        return strValue;
    }

    public long getLongValue() {
        return longValue;
    }

    // Return the type code of the statistic.
    public short getValueType() {
        return statType;
    }

    public String getTypeName() {
        // Convert the stat type code into its name.
        String typeName = "Unknown";

        if (0 == statType) {
            typeName = "Long";
        }

        else if (1 == statType) {
            typeName = "Text";
        }

        else if (3 == statType) {
            typeName = "Number";
        }

        else if (2 == statType) {
            typeName = "TimeDate";
        }

        return typeName;
    }

    /**
     * Builds the copy through the private constructor rather than Object.clone, carrying over the
     * type and both fields.
     */
    @Override
    public StatValue clone() {
        return new StatValue(statType, strValue, longValue);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        // Produces, for example, "{Long,42}" or "{Text,abc}".
        sb.append(getTypeName()).append(',').append(getValue()).append('}');
        return sb.toString();
    }

}
