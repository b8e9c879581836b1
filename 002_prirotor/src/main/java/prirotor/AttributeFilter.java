/*
 * Passes through only those objects from a source iterator whose named attribute satisfies a
 * comparison with one value or, for IN and NIN, with a list of values. The constructors store the
 * operand in every form they can and then call initialize. initialize resolves the attribute id
 * and a numeric type code from the source's class object and, for string operands, converts them
 * to int and double forms, turning enumeration names into indices. next pulls objects from the
 * source until one matches, choosing the attribute getter and the comparison by that type code.
 * reinitialize repeats the resolution so the id and converted values follow the current source.
 */
package prirotor;

import prirotor.server.impl.ServerUtils;

/**
 * Implements a filter based on attribute values.
 *
 */
public final class AttributeFilter extends Filter {
    /**
     * Operator codes. IN and NIN take a string array and test membership; every other code takes a
     * single value. MATCH means a wildcard match for strings but plain equality for numbers.
     */
    public static final int EQ    = 0;
    public static final int NEQ   = 1;
    public static final int LT    = 2;
    public static final int LTE   = 3;
    public static final int GT    = 4;
    public static final int GTE   = 5;
    public static final int MATCH = 6;
    public static final int IN    = 7;
    public static final int NIN   = 8;
    /**
     * Single-value operand forms, filled directly by the numeric constructors or by initialize
     * from a string operand.
     */
    private int             intValue;
    private double          doubleValue;
    private String          stringValue;
    /**
     * List forms for IN and NIN: stringValues come from the array constructor, while intValues and
     * doubleValues are filled only by initialize.
     */
    private int[]           intValues;
    private double[]        doubleValues;
    private String[]        stringValues;
    /**
     * Stays Short.MAX_VALUE until initialize finds a root source and looks the attribute up by
     * name.
     */
    private short           attributeId = Short.MAX_VALUE;
    /**
     * Type code from determineType: 8 for string, 3 for enumeration, otherwise the primitive type
     * code (4 byte, 2 short, 0 int, 6 boolean, 9 float, 10 double).
     */
    private int             attributeType;
    /**
     * True for string operands, which initialize must convert to numeric forms; the numeric
     * constructors set every form themselves.
     */
    private final boolean   stringBased;
    private final int       operator;
    private final String    attributeName;

    /**
     * Sets all three forms so the same filter works on integer, floating or string attributes; IN
     * and NIN are rejected here.
     */
    public AttributeFilter(GeoIterator source, String attributeName, int operator, int value)
            throws RaveException, IllegalArgumentException {
        super(source);
        if (!singleArgumentOperation(operator))
            throw new IllegalArgumentException("Provided operator requires multiple values!");
        stringBased = false;
        this.attributeName = attributeName;
        this.intValue = value;
        doubleValue = value;
        stringValue = Integer.toString(value);
        this.operator = operator;
        initialize();
    }

    public AttributeFilter(GeoIterator source, String attributeName, int operator, double value)
            throws RaveException, IllegalArgumentException {
        super(source);
        if (!singleArgumentOperation(operator))
            throw new IllegalArgumentException("Provided operator requires multiple values!");
        stringBased = false;
        this.attributeName = attributeName;
        // The cast truncates toward zero, so 2.7 compares as 2 on integer attributes: with LT, an
        // attribute value of 2 is not below 2 and is skipped.
        this.intValue = (int) value;
        doubleValue = value;
        stringValue = Double.toString(value);
        this.operator = operator;
        initialize();
    }

    public AttributeFilter(GeoIterator source, String attributeName, int operator, String value)
            throws RaveException, IllegalArgumentException {
        super(source);
        if (!singleArgumentOperation(operator))
            throw new IllegalArgumentException("Provided operator requires multiple values!");
        stringBased = true;
        this.attributeName = attributeName;
        // Stored in upper case because the string comparisons in next upper-case the attribute
        // value before comparing.
        stringValue = value.toUpperCase();
        this.operator = operator;
        initialize();
    }

    public AttributeFilter(GeoIterator source, String attributeName, int operator, String[] values)
            throws RaveException, IllegalArgumentException {
        super(source);
        // Only IN and NIN are accepted with an array; each entry is upper-cased into a new array.
        if (singleArgumentOperation(operator))
            throw new IllegalArgumentException("Provided operator requires single value!");
        stringBased = true;
        this.attributeName = attributeName;
        this.operator = operator;
        stringValues = new String[values.length];
        for (int i = 0; i < values.length; ++i)
            stringValues[i] = values[i].toUpperCase();
        initialize();
    }

    @Override
    public final void reinitialize() throws RaveException {
        // The base class's reinitialize runs first, and then initialize resolves the id, type and
        // converted values again from the current class object.
        super.reinitialize();
        initialize();
    }

    /**
     * Initializes the object.
     *
     * @throws RaveException on error
     */
    private void initialize() throws RaveException {
        // Without a root source, nothing is resolved, and the id and type keep their previous
        // values.
        if (getRootSource() != null) {
            attributeId = getClassObject().getAttributeId(attributeName);
            determineType();
            if (stringBased) {
                // A single operand is wrapped in a one-element array so one parse path serves both
                // the single and the list case.
                boolean convertSingleValue = singleArgumentOperation(operator);
                String[] inValues = convertSingleValue ? new String[]{stringValue} : stringValues;
                int[] intValues = new int[inValues.length];
                double[] doubleValues = new double[inValues.length];
                parseValues(inValues, intValues, doubleValues);
                if (convertSingleValue) {
                    this.intValue = intValues[0];
                    this.doubleValue = doubleValues[0];
                } else {
                    this.intValues = intValues;
                    this.doubleValues = doubleValues;
                }
            }
        }
    }

    /**
     * Fills intValues and doubleValues index by index; a slot the type does not use keeps the
     * default of -1 or 0. For example, "3.5" on a double attribute gives 3.5 and -1, while on an
     * int attribute Integer.parseInt fails and RaveException is thrown.
     */
    private void parseValues(String[] inValues, int[] intValues, double[] doubleValues) throws RaveException {
        for (int index=0;index<inValues.length;++index)
        {
            int    intValue    = -1;
            double doubleValue = 0;
            ClassObject classObject = getClassObject().getAttributeClass(attributeId);

            // Translate enumeration string
            if (classObject.isEnumeration()) {
                for (int i = 0; i < classObject.nEnumerationStrings(); ++i) {
                    // Enumeration names match case-insensitively and map to their position, so the
                    // second enumeration string yields 1.
                    if (inValues[index].equalsIgnoreCase(classObject.getEnumerationString((short) i))) {
                        intValue = i;
                        break;
                    }
                }
                if (intValue < 0)
                    throw new RaveException("Unknown enumeration string in AttributeFilter " + inValues[index]);
            } else {
                try {
                    // Byte (4), short (2), int (0) and boolean (6) values are parsed as integers,
                    // float (9) and double (10) values as doubles
                    if (attributeType != 4 && attributeType != 2 &&
                            attributeType != 0 && attributeType != 6) {
                        // Other types, such as strings, parse nothing here and keep the defaults;
                        // string comparisons use stringValue instead.
                        if (attributeType == 9 || attributeType == 10)
                            doubleValue = ServerUtils.parseDoubleLocale(inValues[index]);
                    } else if (attributeType == 6 && (inValues[index].equalsIgnoreCase("true")
                            || inValues[index].equalsIgnoreCase("false"))) {
                        intValue = 0;
                    } else {
                        // Integer-sized types accept only whole decimal numbers; a boolean
                        // attribute also accepts digits such as "1" on this path.
                        intValue = Integer.parseInt(inValues[index]);
                    }
                } catch (NumberFormatException nfe) {
                    throw new RaveException("AttributeFilter with numeric attribute contains non-numeric value: " + inValues[index]);
                }
                // A boolean "true" is stored as 1, and "false" keeps the 0 set above.
                if (attributeType == 6 && inValues[index].equalsIgnoreCase("true"))
                    intValue = 1;
            }
            intValues[index] = intValue;
            doubleValues[index] = doubleValue;
        }
    }

    /**
     * Any code other than IN and NIN, including codes outside the defined constants, counts as a
     * single-argument operation.
     */
    public static boolean singleArgumentOperation(int op) {
        switch (op) {
            case IN:
            case NIN:
                return false;
            default:
                return true;
        }
    }

    @Override
    public final boolean next(GeoObject object) throws RaveException {
        // Consumes source objects until one matches or the source runs out, and skips objects that
        // fail the test. On true, the caller's object holds the matching feature.
        boolean include= false;
        GeoIterator source = getSource();

        // Byte, short, enumeration, int and boolean values are widened to long and tested by
        // matchLong. Enumerations compare their stored index with the index parsed in initialize,
        // and booleans compare as 1 or 0.
        switch (attributeType) {
            case 4: // byte
                while (source.next(object)) {
                    final long value = object.getByte(attributeId);
                    if (matchLong(value)) {include = true; break;}
                }
                break;
            case 2: // short
            case 3: // enumeration
                while (source.next(object)) {
                    final long value = object.getShort(attributeId);
                    if (matchLong(value)) {include = true; break;}
                }
                break;
            case 0: // int
                while (source.next(object)) {
                    final long value = object.getInt(attributeId);
                    if (matchLong(value)) {include = true; break;}
                }
                break;
            case 6: // boolean
                while (source.next(object)) {
                    final long value = object.getBoolean(attributeId) ? 1 : 0;
                    if (matchLong(value)) {include = true; break;}
                }
                break;
            case 8: // string
                while (source.next(object)) {
                    final String value = object.getString(attributeId);
                    boolean match = false;

                    // Equality tests ignore case, and the ordering tests upper-case the attribute
                    // value before using compareTo; for example, "apple" is LT "b" because "APPLE"
                    // sorts before "B".
                    switch (operator)
                    {
                        case EQ:
                            match =  value.equalsIgnoreCase(this.stringValue);
                            break;
                        case NEQ:
                            match = !value.equalsIgnoreCase(this.stringValue);
                            break;
                        case LT:
                            match = value.toUpperCase().compareTo(this.stringValue) < 0;
                            break;
                        case LTE:
                            match = value.toUpperCase().compareTo(this.stringValue) <= 0;
                            break;
                        case GT:
                            match = value.toUpperCase().compareTo(this.stringValue) > 0;
                            break;
                        case GTE:
                            match = value.toUpperCase().compareTo(this.stringValue) >= 0;
                            break;
                        case MATCH:
                            // The stored pattern is upper case and the value is upper-cased, which
                            // makes the wildcard match case-insensitive.
                            match = wildcardMatch(this.stringValue, value.toUpperCase(),0,0);
                            break;
                        case IN:
                            match = inStringValues(value);
                            break;
                        case NIN:
                            match = !inStringValues(value);
                            break;
                    }
                    if (match) {include = true; break;}

                }
                break;
            case 9: // float
                while (source.next(object)) {
                    final float value = object.getFloat(attributeId);
                    boolean match = false;

                    switch (operator)
                    {
                        case EQ:
                            // The operand is narrowed to float before comparing, so a parsed 0.1
                            // equals a stored 0.1f, which a comparison in double would reject.
                            match =  value == new Float(this.doubleValue);
                            break;
                        case NEQ:
                            match = value != new Float(this.doubleValue);
                            break;
                        case LT:
                            match = value < new Float(this.doubleValue);
                            break;
                        case LTE:
                            match = value <= new Float(this.doubleValue);
                            break;
                        case GT:
                            match = value > new Float(this.doubleValue);
                            break;
                        case GTE:
                            match = value >= new Float(this.doubleValue);
                            break;
                        case MATCH:
                            match = value == new Float(this.doubleValue);
                            break;
                        case IN:
                            match = matchFloat(value);
                            break;
                        case NIN:
                            match = !matchFloat(value);
                            break;
                    }
                    if (match) {include = true; break;}
                }
                break;
            case 10: // double
                while (source.next(object)) {
                    final double value = object.getDouble(attributeId);
                    boolean match = false;

                    switch (operator)
                    {
                        case EQ:
                            match =  value == this.doubleValue;
                            break;
                        case NEQ:
                            match = value != this.doubleValue;
                            break;
                        case LT:
                            match = value <  this.doubleValue;
                            break;
                        case LTE:
                            match = value <=  this.doubleValue;
                            break;
                        case GT:
                            match = value > this.doubleValue;
                            break;
                        case GTE:
                            match = value >= this.doubleValue;
                            break;
                        case MATCH:
                            match = value == this.doubleValue;
                            break;
                        case IN:
                            match = matchDouble(value);
                            break;
                        case NIN:
                            match = !matchDouble(value);
                            break;
                    }
                    if (match) {include = true; break;}
                }
                break;
            default:
                // Any type code not handled above ends the scan with RaveException.
                throw new RaveException("Unsupported attribute type in AttributeFilter");
        }

        return include;
    }

    private void determineType() throws RaveException {
        ClassObject classObject = getClassObject().getAttributeClass(attributeId);
        // String is checked before enumeration, and both before primitive, so those attributes
        // take codes 8 and 3 without consulting getPrimitiveType.
        if (classObject.isString())
            attributeType = 8;
        else if (classObject.isEnumeration())
            attributeType = 3;
        else if (classObject.isPrimitive()) {
            attributeType = classObject.getPrimitiveType();
        }
        else
            throw new RaveException("Unsupported attribute type in AttributeFilter");
    }

    private boolean matchLong(long value)
    {
        // Compares against intValue widened to long; an operator code outside the constants yields
        // false.
        switch (operator)
        {
            case EQ:
                return value == this.intValue;
            case NEQ:
                return value != this.intValue;
            case LT:
                return value < this.intValue;
            case LTE:
                return value <= this.intValue;
            case GT:
                return value > this.intValue;
            case GTE:
                return value >= this.intValue;
            case MATCH:
                return value == this.intValue;
            case IN:
                return inIntValues(value);
            case NIN:
                return !inIntValues(value);
        }
        return false;
    }

    /**
     * Linear scan with exact equality over the values parsed in initialize.
     */
    private boolean inIntValues(long value)
    {
        for (int i=0;i<intValues.length;++i)
        {
            if (value == intValues[i])
                return true;
        }
        return false;
    }

    private boolean matchDouble(double value)
    {
        for (int i=0;i<doubleValues.length;++i)
        {
            if (value == doubleValues[i])
                return true;
        }
        return false;
    }

    /**
     * Each double entry is narrowed to float before the exact comparison, matching the
     * single-value float tests.
     */
    private boolean matchFloat(float value)
    {
        for (int i=0;i<doubleValues.length;++i)
        {
            if (value == new Float(doubleValues[i]))
                return true;
        }
        return false;
    }

    private boolean inStringValues(String value)
    {
        for (int i=0;i<stringValues.length;++i)
        {
            // Entries are already upper case, and equalsIgnoreCase also keeps the test independent
            // of the case of the attribute value.
            if (value.equalsIgnoreCase(stringValues[i]))
                return true;
        }
        return false;
    }

    /*
     * Matches text against a pattern where '*' matches any sequence and '?' any single character.
     */
    private static boolean wildcardMatch(final String pattern, final String text, int patternIndex, int textIndex) {
        final int patternLength = pattern.length(), textLength = text.length();
        while (textIndex != textLength) {
            // Past the end of the pattern a NUL sentinel is read. The default branch's bounds
            // check then skips the comparison, and the final length check rejects the surplus text
            // because patternIndex has run past the pattern.
            char currentCharacter = (patternIndex < pattern.length() ? pattern.charAt(patternIndex) : '\0');
            switch (currentCharacter) {
                case '*':
                    do {
                        // Consecutive stars collapse into one, and a star that ends the pattern
                        // matches whatever text remains.
                        if (++patternIndex == patternLength)
                            return true;
                    } while (pattern.charAt(patternIndex) == '*'); /* Coalesce star characters */
                    // Tries the rest of the pattern at each remaining text position; for example,
                    // "A*C" against "ABBC" fails at "BBC" and "BC" and succeeds at "C".
                    while (textIndex != textLength) {
                        if (wildcardMatch(pattern, text, patternIndex, textIndex++))
                            return true;
                    }
                    return false;
                case '?':
                    break; /* Match current character and proceed */
                default:
                    if (patternIndex < patternLength && text.charAt(textIndex) != pattern.charAt(patternIndex))
                        return false;
            }
            patternIndex++;
            textIndex++;
        }
        /* Text exhausted. Succeed if the remaining pattern is nought but star characters. */
        while (patternIndex < pattern.length() && pattern.charAt(patternIndex) == '*')
            patternIndex++;

        // For example, "AB*" against "AB" skips the trailing star, reaches index 3 and matches,
        // while "AB?" stays at index 2 and fails.
        return (patternIndex == pattern.length());
    }
}
