package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.repackaged.jackson.core.io.JsonStringEncoder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The details of a (numeric) format operation.
 * <P>
 * When converting from the numerically derived result into a general
 * {@link CharSequence} the scale will be applied and rounding may occur. This
 * will use the supplied rounding mode and will be limited to numbers that can
 * be held in a {@link BigDecimal}. For example, 1/3 could be converted to the
 * format with scale 2 and rounding mode HALF_UP to the string "0.33".
 */
@Immutable
public final class Formatter {

    /**
     * The default formatter for decimal values (scale=2, round=half_up).
     */
    public static final Formatter DEFAULT_DECIMAL_FORMATTER = new Formatter(2, RoundingMode.HALF_UP, false);

    /**
     * The default formatter for signed long values (scale=0, round=down).
     */
    public static final Formatter DEFAULT_LONG_FORMATTER = new Formatter(0, RoundingMode.DOWN, false);

    private final int theScale;
    private final RoundingMode theRoundingMode;
    private final boolean thisFormatsAsString;

    private Formatter(int scale, RoundingMode roundingMode, boolean asString) {
        theScale = scale;
        theRoundingMode = roundingMode;
        thisFormatsAsString = asString;
    }

    /**
     * Format a signed decimal value.
     *
     * @param result the result to be formatted.
     * @return a string representation of the result.
     */
    public String format(BigDecimal result) {
        BigDecimal formattedResult;
        // Rounding happens only when the scale differs. For example, 0.333 at scale 2 with HALF_UP
        // gives "0.33", and 5 gives "5.00". With RoundingMode.UNNECESSARY, a value that needs
        // rounding throws ArithmeticException.
        if (result.scale() != theScale) {
            formattedResult = result.setScale(theScale, theRoundingMode);
        } else {
            formattedResult = result;
        }
        String resultString = formattedResult.toString();
        return thisFormatsAsString ? asString(resultString) : resultString;
    }

    /**
     * Format a signed long value.
     *
     * @param result the result to be formatted.
     * @return a string representation of the result.
     */
    public String format(long result) {
        // With scale 0 a long is printed directly, so the rounding mode has no effect: 7 gives
        // "7". With scale 2 it gives "7.00".
        if (theScale > 0) {
            return format(new BigDecimal(result));
        } else {
            String resultString = Long.toString(result);
            return thisFormatsAsString ? asString(resultString) : resultString;
        }
    }

    /**
     * Format a general value.
     *
     * @param value the value to format.
     * @return the value formatted. May be a string representation of the input
     *         value if formatting contraints make this the only safe option.
     * @throws OperationException if the value cannot be formatted as a number.
     */
    public String format(CborScalar value) throws OperationException {
        // Booleans and nulls format only when the type is string; a number type rejects them. A
        // string value is escaped and quoted for the string type, otherwise it must parse as a
        // decimal.
        switch (value.type()) {
            case BOOLEAN:
                if (thisFormatsAsString) {
                    return asString(value.toString());
                } else {
                    throw new OperationException("Cannot format boolean as a number");
                }
            // Doubles go through BigDecimal so that scale and rounding apply.
            case DOUBLE:
                return format(value.asDecimal());
            case LONG:
                return format(value.asLong());
            case NULL:
                if (thisFormatsAsString) {
                    return asString(value.toString());
                } else {
                    throw new OperationException("Cannot format null as a number");
                }
            case STRING:
                if (thisFormatsAsString) {
                    return asString(new String(JsonStringEncoder.getInstance().quoteAsString(value.toString())));
                } else {
                    try {
                        return format(value.asDecimal());
                    } catch (NumberFormatException ex) {
                        throw new OperationException("Cannot format string as a number");
                    }
                }
            default:
                throw new OperationException("Unrecognised scalar value");
        }
    }

    /**
     * @return the scale applied to result.
     */
    public int getScale() {
        return theScale;
    }

    /**
     * @return the rounding mode applied to values set to scale.
     */
    public RoundingMode getRoundingMode() {
        return theRoundingMode;
    }

    /**
     * @return {@code true} if the result is converted to a string.
     */
    public boolean formatsAsString() {
        return thisFormatsAsString;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theScale, theRoundingMode, thisFormatsAsString);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Formatter)) {
            return false;
        }

        Formatter other = (Formatter) obj;
        return theScale == other.theScale
            && theRoundingMode == other.theRoundingMode
            && thisFormatsAsString == other.thisFormatsAsString;
    }

    @Override
    public String toString() {
        return "scale="
            + theScale
            + ",round="
            + theRoundingMode.toString().toLowerCase()
            + ",type="
            + (thisFormatsAsString ? "string" : "number");
    }

    /**
     * Parse a format string into a {@link Formatter}.
     *
     * @param format one or more options, separated by comma (,) characters.
     * Each option is a named value and can be separated by colon (:) or equals
     * (=) characters. The options are "scale" with value a non-negative
     * integer; "round" with value a {@link RoundingMode} name; "type" with
     * value the name of the JSON type to generate.
     * @return a formatter built from the format string.
     * @throws IllegalArgumentException if the format is not correct.
     */
    public static Formatter parse(String format) throws IllegalArgumentException {
        Map<String, String> map = parameterMap(format);
        // Options that are left unset fall back to scale 2, HALF_UP and the number type.
        int scale = DEFAULT_DECIMAL_FORMATTER.getScale();
        RoundingMode roundingMode = DEFAULT_DECIMAL_FORMATTER.getRoundingMode();
        boolean asString = false;

        boolean hasScale = false;
        boolean hasRound = false;
        boolean hasType = false;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey().toLowerCase();
            String value = entry.getValue().toLowerCase();

            // Any prefix of an option name selects it, in any case, so "s", "SC" and "scale" all
            // mean scale. This duplicate check catches aliases that parameterMap cannot, such as
            // "s=1,scale=2".
            if ("scale".startsWith(key)) {
                if (hasScale) {
                    throw new IllegalArgumentException("Duplicate 'scale' option in format");
                }
                scale = parseScale(value);
                hasScale = true;
            } else if ("round".startsWith(key)) {
                if (hasRound) {
                    throw new IllegalArgumentException("Duplicate 'round' option in format");
                }
                roundingMode = parseRoundingMode(value);
                hasRound = true;
            } else if ("type".startsWith(key)) {
                if (hasType) {
                    throw new IllegalArgumentException("Duplicate 'type' option in format");
                }
                asString = parseType(value);
                hasType = true;
            } else {
                throw new IllegalArgumentException("Invalid option '" + key + "' in format");
            }
        }
        return new Formatter(scale, roundingMode, asString);
    }

    private static Map<String, String> parameterMap(String format) {
        Map<String, String> map = new HashMap<>();
        // For example, "scale=3, round:down" gives {scale=3, round=down}. An option such as
        // "scale" or "a=b=c" does not split into exactly two parts and is rejected.
        for (String option : format.split(",")) {
            String[] pair = option.split("=|:");
            if (pair.length != 2) {
                throw new IllegalArgumentException("Invalid format option '" + option + "'");
            }
            String key = pair[0].trim();
            // Keys are compared exactly after trimming, so only repeats of the same spelling are
            // caught here. parse catches the rest.
            if (map.put(key, pair[1].trim()) != null) {
                throw new IllegalArgumentException("Duplicate format option '" + key + "'");
            }
        }
        return map;
    }

    private static int parseScale(String scale) {
        try {
            // Non-numeric and negative scales are both rejected with the same message.
            int result = Integer.parseInt(scale);
            if (result < 0) {
                throw invalidOption("scale", scale);
            }
            return result;
        } catch (NumberFormatException ex) {
            throw invalidOption("scale", scale);
        }
    }

    private static RoundingMode parseRoundingMode(String round) {
        try {
            // parse has already lowercased the value, so it is uppercased to match the enum names:
            // "half_even" gives HALF_EVEN.
            return RoundingMode.valueOf(round.toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw invalidOption("round", round);
        }
    }

    private static boolean parseType(String type) {
        // Prefixes match here too: "s" or "str" selects string, and "n" or "num" selects number.
        if ("string".startsWith(type)) {
            return true;
        } else if ("number".startsWith(type)) {
            return false;
        } else {
            throw invalidOption("type", type);
        }
    }

    private static IllegalArgumentException invalidOption(String option, String value) {
        return new IllegalArgumentException("Invalid '" + option + "' option '" + value + "' in format");
    }

    /**
     * The text is wrapped in double quotes to make a JSON string, so 1.50 becomes "1.50" in
     * quotes.
     */
    private static String asString(String string) {
        return '"' + string + '"';
    }

}
