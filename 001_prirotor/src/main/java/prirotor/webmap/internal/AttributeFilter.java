/*
 * Wraps an inner cursor and passes on only objects whose named attribute satisfies a comparison
 * against one value or a set of values. The constructors upper-case the filter strings and call
 * resolveAttribute, which maps the attribute name to a field index and a type code and converts
 * the strings into int or double operands; close repeats that resolution after the base class
 * step. fillBuilder then pulls objects from the inner cursor into the builder and dispatches on
 * the type code and on the operator (0 to 8) to matchesLong, the set helpers or wildcardMatch,
 * returning at the first match.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

/*
 * This class filters out objects that don't match the given attribute
 * condition.
 */
public final class AttributeFilter extends DelegatingNode {
    // all attribute types here are always primitive types (or String)
    private int attributeType;
    /**
     * 32767 is also the value TypeDescriptor.nextFieldIndex returns past the last field; it stays
     * here until resolveAttribute runs with a non-null source.
     */
    private short attributeIndex = 32767;
    /**
     * Operand for single-value operators on integral, enumeration and boolean attributes;
     * matchesLong compares it after widening to long.
     */
    private int intValue;
    /**
     * Operand for single-value operators on float and double attributes; the float branch narrows
     * it to float before comparing.
     */
    private double doubleValue;
    /**
     * Upper-cased single filter value: the operand itself for string attributes, the wildcard mask
     * for operator 6, and the text parsed by resolveAttribute for other types.
     */
    private String stringValue;
    /**
     * Operand sets for operators 7 and 8, filled by resolveAttribute in the same order as
     * stringValues; they stay null for single-value operators.
     */
    private int[] intValues;
    private double[] doubleValues;
    private String[] stringValues;
    /**
     * Operator codes: 0 to 5 are equal, not equal, less, less or equal, greater, greater or equal;
     * 6 is a wildcard match, which means equality on numbers; 7 and 8 are in-set and not-in-set.
     */
    private final int operator;
    private final boolean valid;
    private final String attributeName;

    /**
     * Accepts any operator except 7 and 8. The value is stored upper-cased, so the string
     * comparisons in fillBuilder only have to upper-case the attribute side.
     */
    public AttributeFilter(Cursor2 cursor, String attribute,
                    int operator, String value) throws RaveException {
	super(cursor);
	if (isSingleValueOperator(operator)) {
	    valid = true;
	    this.attributeName = attribute;
            stringValue = value.toUpperCase();
	    this.operator = operator;
	    resolveAttribute();
            return;
	} else {
	    throw new IllegalArgumentException(
                              "Provided operator requires multiple values!");
	}
    }

    /**
     * Accepts only operators 7 and 8, and upper-cases each value in order. An empty array gives a
     * set that matches nothing for 7 and everything for 8.
     */
    public AttributeFilter(Cursor2 cursor, String attribute,
                    int operator, String[] values) throws RaveException {
	super(cursor);
        if (isSingleValueOperator(operator)) {
            throw new IllegalArgumentException(
                              "Provided operator requires single value!");
        } else {
	    this.valid = true;
	    this.attributeName = attribute;
	    this.operator = operator;
	    stringValues = new String[values.length];
	    for(int i = 0; i < values.length; ++i)
		this.stringValues[i] = values[i].toUpperCase();
	    resolveAttribute();
	}
    }

    // runs the base class step and then resolves the attribute again
    public final void close() throws RaveException {
        super.close();
        // Resolution runs again after the base close, so the index, type code and parsed operands
        // follow whatever getSource() reports at that point; with no source the previous values
        // are kept.
        resolveAttribute();
    }

    /*
     * Function used to resolve the values from the names for the given
     * attrinute type. Must be called before we start really using this class.
     */
    private void resolveAttribute() throws RaveException {
        // Without a source nothing is resolved, and attributeIndex stays at 32767 and
        // attributeType at 0.
        if (getSource() != null) {
            attributeIndex = getClassInfo().indexOfField(attributeName);
            TypeDescriptor attr = getClassInfo().getFieldType(attributeIndex);
            // String is checked before enumeration and primitive, so a string type never takes the
            // primitive path. An enumeration gets code 3 and is matched by value index, not by
            // name.
            if (attr.isString()) {
                attributeType = 8; // string
            } else if (attr.hasValues()) {
                attributeType = 3; // enumeration
            } else if (attr.isPrimitive()) {
                // fillBuilder has branches for descriptor codes 0, 2, 4, 6, 9 and 10; any other
                // code reaches its default branch and throws.
                attributeType = attr.getDescriptorCode();
            } else {
                throw new RaveException("Unsupported attribute type in" +
                						" AttributeFilter");
            }
            // determine how many filter values there are
            boolean singleOperator = isSingleValueOperator(operator);
            // A single value is wrapped in a one-element array so that the parsing loop below
            // serves both constructors.
            String[] items = singleOperator ?
                                   new String[] {stringValue} : stringValues;
            // allocate space for the values
            int[] intValues = new int[items.length];
            double[] doubleValues = new double[items.length];
            // find matching indexes for enum values
            for(int i = 0; i < items.length; ++i) {
                // -1 means "not found" for enumerations. For string attributes it is stored but
                // never used, since string operators compare the texts.
                int value = -1; // function result
                double dblValue = 0; // function result
                attr = getClassInfo().getFieldType(attributeIndex);
                /* if input filter is an enumerated string,
                 * determine the index */
                if (attr.hasValues()) {
                    // enum values
                    int index = 0; // iterator for indexes
                    // Linear, case-insensitive search over the enumeration names; with names ONE,
                    // TWO, THREE the filter value "two" resolves to index 1.
                    while(true) {
                        if (index < attr.values.size) {
                            if(items[i].equalsIgnoreCase(
                            		attr.getValueName((short)index))) {
                            	value = index;
                            	break;
                            } else {
                            	++index;
                            }
                        } else {
                        	break;
                        }
                    }
                    // if no value is found throw an Exception
                    if(value < 0) {
                        throw new RaveException(
                            "Unknown enumeration string in AttributeFilter "
                            + items[i] );
                    }
                } else { // not enumerated value type
                    // Boolean texts "true" and "false" are kept out of parseInt so they do not
                    // raise NumberFormatException; any other boolean text, such as "1", is parsed
                    // as an integer.
                    try {
                        // int, short and byte attributes, and booleans given as a number
                        if (attributeType == 4 ||
                            attributeType == 2 ||
                            attributeType == 0 ||
                            attributeType == 6 && !items[i].equalsIgnoreCase("true")
                                && !items[i].equalsIgnoreCase("false")
                            ) {
                            value = Integer.parseInt(items[i]);
                        // float and double attributes
                        } else if (attributeType == 9 ||
                                   attributeType == 10
                                   ) {
                            // Float and double operands go through WebMapUtils.parseLocaleDouble;
                            // string attributes skip both parse branches and keep 0 here.
                            dblValue = WebMapUtils.parseLocaleDouble(items[i]);
                        }
                    } catch (NumberFormatException e) {
                        throw new RaveException("AttributeFilter with " +
                            "numeric attribute contains non-numeric value: " +
                            items[i]);
                    }
                    /* if value type is boolean and compare is values
                     * equals to "true" it is true, others false. */
                    if (attributeType == 6 && (items[i].equalsIgnoreCase("true")
                            || items[i].equalsIgnoreCase("false"))) {
                        // Example: a boolean filter "True" becomes "TRUE" in the constructor and
                        // resolves to 1, matching the 1 that fillBuilder derives from a true
                        // attribute.
                        value = items[i].equalsIgnoreCase("true") ? 1 : 0;
                    }
                }
                intValues[i] = value;
                doubleValues[i] = dblValue;
            }
            /* place results in class variables */
            if (singleOperator) { // array has only one value
                // Single-value operators read only intValue and doubleValue, and multi-value
                // operators read only the arrays.
                intValue = intValues[0];
                doubleValue = doubleValues[0];
            } else {
                this.intValues = intValues;
                this.doubleValues = doubleValues;
            }
        }
    }

    /**
     * Every operator code other than 7 and 8 counts as single-value, including unknown codes,
     * which later match nothing.
     */
    public static boolean isSingleValueOperator(int operator) {
        // only the set operators (7 and 8) take multiple values
        return (operator != 7 && operator != 8) ;
    }
    
    /*
     * Fills the builder with the first object found in the cursor that matches
     * the search criteria and returns true. If no object matching the criteria
     * is found, returns false.
     */
    public final boolean fillBuilder(GeometryBuilder builder)
                                                    throws RaveException {
        // Each call consumes objects from the inner cursor until one matches, so rejected objects
        // are skipped for good and the builder ends up holding the matching object; false means
        // the inner cursor ran out.
        Cursor2 inner = this.inner;
        short attr = this.attributeIndex;
        switch (attributeType) {
        case 0: // int
            while (inner.fillBuilder(builder)) {
                if (matchesLong((long)builder.getIntAt(attr)))
                    return true;
            }
	    break;
        case 2: // short
            while (inner.fillBuilder(builder)) {
                if (matchesLong((long)builder.getShortAt(attr)))
                    return true;
            }
            break;
        // Enumeration attributes are read as shorts and compared with the value index found by
        // resolveAttribute, so ordering operators compare positions in the value list.
        case 3: // enumeration
            while (inner.fillBuilder(builder)) {
                if (matchesLong((long)builder.getShortAt(attr)))
                    return true;
            }
            break;
        case 4: // byte
            while (inner.fillBuilder(builder)) {
                if (matchesLong((long)builder.getByteAt(attr)))
                    return true;
            }
            break;
        case 6: // boolean
            while (inner.fillBuilder(builder)) {
                // Booleans become 1 or 0 so they can use the same integer comparisons; a filter of
                // "false" with operator 0 matches attributes that are false.
                if (matchesLong(builder.getBooleanAt(attr) ? 1l : 0l))
                    return true;
            }
            break; 
        case 8: // string
            while (inner.fillBuilder(builder)) {
                String sValue = builder.getStringAt(attr);
                boolean valueMatch = false;
                switch (operator) {
                    case 0:
                        // stringValue is already upper-case, so only the attribute text is folded.
                        // Ordering compares UTF-16 code units: "apple" with operator 2 and value
                        // "B" gives "APPLE" < "B", which matches.
                        valueMatch = sValue.equalsIgnoreCase(stringValue);
                        break;
                    case 1:
                        valueMatch = !sValue.equalsIgnoreCase(stringValue);
                        break;
                    case 2:
                        valueMatch = sValue.toUpperCase().
                                            compareTo(stringValue) < 0;
                        break;
                    case 3:
                        valueMatch = sValue.toUpperCase().
                                            compareTo(stringValue) <= 0;
                        break;
                    case 4:
                        valueMatch = sValue.toUpperCase().
                                            compareTo(stringValue) > 0;
                        break;
                    case 5:
                        valueMatch = sValue.toUpperCase().
                                            compareTo(stringValue) >= 0;
                        break;
                    case 6:
                        // The filter value is the mask and the upper-cased attribute is the text,
                        // so a '*' or '?' inside the attribute has no special meaning.
                        valueMatch = wildcardMatch(stringValue,
                                              sValue.toUpperCase(), 0, 0);
                        break;
                    case 7:
                        valueMatch = inStringSet(sValue);
                        break;
                    case 8:
                        valueMatch = !inStringSet(sValue);
                        break;
                    default:
                        valueMatch = false;
                }
                if (valueMatch) return true;
            }
            break;
        case 9: // float
            while (inner.fillBuilder(builder)) {
		float dValue = builder.getFloatAt(attr);
		boolean valueMatch = false;
		switch (operator) {
		case 0:
		    // The double operand is narrowed to float before each comparison, so a filter of 0.1
		    // matches a stored 0.1f, which a comparison in double precision would miss.
		    valueMatch = dValue == (new Float(doubleValue)).floatValue();
		    break;
		case 1:
		    valueMatch = dValue != (new Float(doubleValue)).floatValue();
		    break;
		case 2:
		    valueMatch = dValue < new Float(doubleValue);
		    break;
		case 3:
		    valueMatch = dValue <= new Float(doubleValue);
		    break;
		case 4:
		    valueMatch = dValue > new Float(doubleValue);
		    break;
		case 5:
		    valueMatch = dValue >= new Float(doubleValue);
		    break;
		case 6:
		    // On a float, the wildcard operator falls back to equality.
		    valueMatch = dValue == (new Float(doubleValue)).floatValue();
		    break;
		case 7:
		    valueMatch = inFloatSet(dValue);
		    break;
		case 8:
		    valueMatch = !inFloatSet(dValue);
		    break;
		default:
		    valueMatch = false;
		}
		if (valueMatch) return true;
            }
            break;
        case 10: // double
            while (inner.fillBuilder(builder)) {
                // Comparisons are exact, so a NaN attribute matches only operators 1 and 8.
                double dValue = builder.getDoubleAt(attr);
                boolean valueMatch = false;
                switch (operator) {
                    case 0:
                        valueMatch = dValue == doubleValue;
                        break;
                    case 1:
                        valueMatch = dValue != doubleValue;
                        break;
                    case 2:
                        valueMatch = dValue < doubleValue;
                        break;
                    case 3:
                        valueMatch = dValue <= doubleValue;
                        break;
                    case 4:
                        valueMatch = dValue > doubleValue;
                        break;
                    case 5:
                        valueMatch = dValue >= doubleValue;
                        break;
                    case 6:
                        valueMatch = dValue == doubleValue;
                        break;
                    case 7:
                        valueMatch = inDoubleSet(dValue);
                        break;
                    case 8:
                        valueMatch = !inDoubleSet(dValue);
                        break;
                    default:
                        valueMatch = false;
                }
                if (valueMatch) return true;
            }
            break; 
        // Reached for any type code other than the eight handled above.
        default:
            // should never occur
            throw new RaveException("Unsupported attribute type in" +
            						" AttributeFilter");
	}
	// The inner cursor is exhausted without a match.
	return false;
    }

    /* 
     * Internal function that filters the value for
     * single operator long values.
     */
    private boolean matchesLong(long value) {
        // intValue widens to long, so byte, short and int attributes compare exactly; for example,
        // a byte attribute of -3 with operator 2 and value "0" gives -3 < 0 and matches.
        switch (operator) {
            case 0:
               return (value == intValue);
            case 1:
               return (value != intValue);
            case 2:
               return (value < intValue);
            case 3:
               return (value <= intValue);
            case 4:
               return (value > intValue);
            case 5:
               return (value >= intValue);
            case 6: // wildcard match on a number means equality
               return (value == intValue);
            case 7:
               // Relies on intValues, which resolveAttribute fills only for operators 7 and 8.
               return inLongSet(value);
            case 8:
               return !inLongSet(value);
            default:
               return false;
        }
    }

    // int values array contains arbitrary set of values 
    private boolean inLongSet(long attributeValue) {
        boolean result = false;
        // Linear scan that stops at the first equal entry, so duplicate entries in the set change
        // nothing.
        for(int i = 0; i < this.intValues.length; ++i) {
            if (attributeValue == this.intValues[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    // double values array contains arbitrary set of values 
    private boolean inDoubleSet(double attributeValue) {
        boolean result = false;
        for(int i = 0; i < this.doubleValues.length; ++i) {
            if (attributeValue == this.doubleValues[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    // float values array contains arbitrary set of values 
    private boolean inFloatSet(float attributeValue) {
        boolean result = false;
        for(int i = 0; i < this.doubleValues.length; ++i) {
            // Each set entry is narrowed to float, for the same reason as in the single-value
            // float branch.
            if (attributeValue == new Float(this.doubleValues[i]).floatValue()) {
                result = true;
                break;
            }
        }
        return result;
    }

    // String values array contains arbitrary set of values 
    private boolean inStringSet(String attributeValue) {
        boolean result = false;
        for(int i = 0; i < this.stringValues.length; ++i) {
            // The entries are upper-case already; equalsIgnoreCase lets the attribute keep its own
            // case.
            if (attributeValue.equalsIgnoreCase(this.stringValues[i])) {
                result = true;
                break;
            }
        }
        return result;
    }

    /* 
     * Internal function that implements the wildcard operator for strings.
     * The char '*' means match zero or more characters,
     * and char '?' means match one character.
     */
    private static boolean wildcardMatch(String mask, String text,
                                         int pc, int tc) {
        // pc indexes the mask and tc the text. Each pass of the loop consumes one text character,
        // and recursion only starts at a star.
        int length = text.length();
        int maskLength = mask.length();
        while(tc != length) {
            // Past the end of the mask, char 0 sends control to the default branch, which skips
            // the comparison there; pc then runs beyond maskLength, so the final test returns
            // false for leftover text.
            char next = pc < mask.length() ? mask.charAt(pc) : (char)0;
            switch (next) {
                case '*':
                    // Consecutive stars collapse into one, so "A**C" behaves like "A*C".
                    do {
                        if (++pc < maskLength &&
                             mask.charAt(pc) == '*') {
                        } else {
                            break;
                        }
                    } while (true);
                    // A star at the end of the mask matches whatever text remains.
                    if (pc == maskLength) return true;
                    // Tries the rest of the mask at each remaining text position: for mask "A*C"
                    // and text "ABBC", the attempts at both B's fail and the one at C succeeds.
                    while (tc!=length) {
                        boolean nextOne = wildcardMatch(mask, text, pc, tc++);
                        if (nextOne) return true;
                    }
                    return false;
                case '?':
                    // '?' accepts any one character.
                    break;
                default:
                    if (pc < maskLength &&
                        text.charAt(tc) != mask.charAt(pc)) {
                        return false;
                    }
            }
            ++pc;
            ++tc;
        }
        // The text is used up; trailing stars match the empty rest, so "AB*" matches "AB".
        while (pc < maskLength &&
                mask.charAt(pc) == '*') {
            ++pc;
        };
        if (pc == mask.length()) {
            return true;
        }
        return false;
    }
}
