/*
 * Converts an arbitrary value to a requested target class, picking a converter from a static map
 * keyed by the target's class name. Both public convert methods return the data unchanged in three
 * cases: the target is null, the data already fits the target, or no converter is registered.
 * Otherwise they pass the data to the converter. Numeric converters turn null or an empty string
 * into shared zero constants, and the three-argument convert lets callers ask for null instead for
 * six number types. The only state the converters hold is the date formats, and parsing is
 * serialized separately for each format.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ObjectConverter {

    /**
     * Shared defaults that the numeric converters return for missing input, so every such call
     * hands back these same instances; the BigDecimal has scale 0.
     */
    public static final BigDecimal ZERO_BIGDECIMAL = new BigDecimal("0");
    public static final Long ZERO_LONG = 0L;
    public static final Integer ZERO_INTEGER = 0;
    public static final Double ZERO_DOUBLE = 0.0D;
    public static final Float ZERO_FLOAT = 0.0F;
    public static final Short ZERO_SHORT = (short) 0;
    public static final Byte ZERO_BYTE = (byte) 0;

    /**
     * Keyed by Class.getName(), so a wrapper and its primitive ("java.lang.Long" and "long") share
     * one converter instance. A target type with no entry makes convert return the data unchanged.
     * The map is filled once in the static block, and is only read after that.
     */
    static Map<String, Converter<?>> converterMap = new HashMap<String, Converter<?>>();

    static {
        converterMap.put(String.class.getName(), new StringConverter());
        converterMap.put(ILocaleString.class.getName(), new LocaleStringConverter());

        // Each wrapper and its primitive, whose TYPE name is e.g. "long", are registered with one
        // shared instance.
        LongConverter longc = new LongConverter();
        converterMap.put(Long.class.getName(), longc);
        converterMap.put(Long.TYPE.getName(), longc);
        IntegerConverter intc = new IntegerConverter();
        converterMap.put(Integer.class.getName(), intc);
        converterMap.put(Integer.TYPE.getName(), intc);
        ShortConverter shortc = new ShortConverter();
        converterMap.put(Short.class.getName(), shortc);
        converterMap.put(Short.TYPE.getName(), shortc);
        FloatConverter floatc = new FloatConverter();
        converterMap.put(Float.class.getName(), floatc);
        converterMap.put(Float.TYPE.getName(), floatc);
        DoubleConverter doublec = new DoubleConverter();
        converterMap.put(Double.class.getName(), doublec);
        converterMap.put(Double.TYPE.getName(), doublec);
        ByteConverter bytec = new ByteConverter();
        converterMap.put(Byte.class.getName(), bytec);
        converterMap.put(Byte.TYPE.getName(), bytec);
        BooleanConverter booleanc = new BooleanConverter();
        converterMap.put(Boolean.class.getName(), booleanc);
        converterMap.put(Boolean.TYPE.getName(), booleanc);
        CharConverter charc = new CharConverter();
        converterMap.put(Character.class.getName(), charc);
        converterMap.put(Character.TYPE.getName(), charc);
        converterMap.put(BigDecimal.class.getName(), new BigDecimalConverter());
        // One DateConverter instance serves all three date keys, so its three formats are shared
        // by every date conversion.
        DateConverter datec = new DateConverter();
        converterMap.put(Date.class.getName(), datec);
        converterMap.put(java.sql.Date.class.getName(), datec);
        converterMap.put(java.sql.Timestamp.class.getName(), datec);
    }

    /**
     * The one-argument form is the main conversion. The two-argument default returns null for any
     * input, but only the six numeric converters override it, and the three-argument convert calls
     * it only on those.
     */
    interface Converter<T> {
        T convert(Object data);

        default T convert(Object data, boolean reallyReturnNull) {
            return null;
        }
    }

    /**
     * Null data for a numeric target comes back as zero: convert(null, Integer.class) gives
     * ZERO_INTEGER, and convert("12", int.class) gives 12 through Integer.parseInt.
     */
    @Deprecated
    public static <T> T convert(final Object data, final Class<T> toType) {
        if (toType == null) {
            return (T) data;
        }
        // The check uses the runtime class, so a Long passed for long.class is not assignable (a
        // primitive class accepts nothing) and goes through LongConverter instead.
        if (data != null && toType.isAssignableFrom(data.getClass())) {
            return (T) data;
        }

        final Converter<?> converter = converterMap.get(toType.getName());
        if (converter == null) {
            return (T) data;
        }
        return (T) converter.convert(data);
    }

    /**
     * 带是否强制返回null的转换.
     * 当原始数据为null时，在enableNull=true的情况下会返回null，否则会返回默认值.
     *
     * @param data         转换的原始数据
     * @param toType       转换的目标类型
     * @param enableNull A boolean, whether the converted data can be null
     * @return 转换后的数据
     */
    public static <T> T convert(final Object data, final Class<T> toType, boolean enableNull) {
        if (toType == null) {
            return (T) data;
        }
        if (data != null && toType.isAssignableFrom(data.getClass())) {
            return (T) data;
        }

        final Converter<?> converter = converterMap.get(toType.getName());
        if (converter == null) {
            return (T) data;
        }

        // Only these six targets honour enableNull. convert(null, Long.class, true) gives null,
        // while convert(null, Long.class, false) gives ZERO_LONG. Boolean, char, byte, string and
        // date targets ignore the flag.
        if (converter instanceof BigDecimalConverter || converter instanceof DoubleConverter
                || converter instanceof FloatConverter || converter instanceof IntegerConverter
                || converter instanceof LongConverter || converter instanceof ShortConverter) {
            return (T) converter.convert(data, enableNull);
        }

        return (T) converter.convert(data);
    }

    static class StringConverter implements Converter<String> {
        @Override
        public String convert(final Object data) {
            if (data == null) {
                return null;
            }
            // String.valueOf uses toString, so Integer 5 becomes "5".
            return String.valueOf(data);
        }
    }

    static class LocaleStringConverter implements Converter<ILocaleString> {
        @Override
        public ILocaleString convert(final Object data) {
            if (data == null) {
                return null;
            }
            // Non-null data is cast, not converted, so a value that is not an ILocaleString throws
            // ClassCastException.
            return (ILocaleString) data;
        }
    }

    static class LongConverter implements Converter<Long> {
        @Override
        public Long convert(final Object data) {
            // Only a zero-length string counts as missing. A blank "  " reaches parseLong and
            // throws NumberFormatException.
            if (data == null || (data instanceof String && ((String) data).length() == 0)) {
                return ZERO_LONG;
            }
            else if (data instanceof Number) {
                // longValue truncates fractions, so Double 3.9 becomes 3.
                return ((Number) data).longValue();
            }
            else {
                // Any other type goes through its text, so "12" gives 12, while "1.5" or "abc"
                // throws NumberFormatException.
                return Long.parseLong(String.valueOf(data));
            }
        }

        @Override
        public Long convert(final Object data, final boolean reallyReturnNull) {
            // Only null becomes null here; an empty string still gives zero through the
            // one-argument form.
            if (data == null && reallyReturnNull) {
                return null;
            } else {
                return convert(data);
            }
        }
    }

    static class IntegerConverter implements Converter<Integer> {
        @Override
        public Integer convert(final Object data) {
            if (data == null || (data instanceof String && ((String) data).length() == 0)) {
                return ZERO_INTEGER;
            }
            else if (data instanceof Number) {
                // intValue keeps the low 32 bits, so Long 4294967297 becomes 1.
                return ((Number) data).intValue();
            }
            else {
                return Integer.parseInt(String.valueOf(data));
            }
        }

        @Override
        public Integer convert(final Object data, final boolean reallyReturnNull) {
            if (data == null && reallyReturnNull) {
                return null;
            } else  {
                return convert(data);
            }
        }
    }

    static class FloatConverter implements Converter<Float> {
        @Override
        public Float convert(final Object data) {
            if (data == null || (data instanceof String && ((String) data).length() == 0)) {
                return ZERO_FLOAT;
            }
            else if (data instanceof Number) {
                // floatValue can lose precision, so Double 0.1 becomes the nearest float.
                return ((Number) data).floatValue();
            }
            else {
                return Float.parseFloat(String.valueOf(data));
            }
        }

        @Override
        public Float convert(final Object data, final boolean reallyReturnNull) {
            if (data == null && reallyReturnNull) {
                return null;
            } else {
                return convert(data);
            }
        }
    }

    static class DoubleConverter implements Converter<Double> {
        @Override
        public Double convert(final Object data) {
            if (data == null || (data instanceof String && ((String) data).length() == 0)) {
                return ZERO_DOUBLE;
            }
            else if (data instanceof Number) {
                return ((Number) data).doubleValue();
            }
            else {
                // Double.parseDouble trims surrounding whitespace and accepts exponents, so " 1e3
                // " gives 1000.0, unlike the long and int parsers.
                return Double.parseDouble(String.valueOf(data));
            }
        }

        @Override
        public Double convert(final Object data, final boolean reallyReturnNull) {
            if (data == null && reallyReturnNull) {
                return null;
            } else {
                return convert(data);
            }
        }
    }

    static class ShortConverter implements Converter<Short> {
        @Override
        public Short convert(final Object data) {
            if (data == null || (data instanceof String && ((String) data).length() == 0)) {
                return ZERO_SHORT;
            }
            else if (data instanceof Number) {
                // shortValue keeps the low 16 bits, so Integer 70000 becomes 4464.
                return ((Number) data).shortValue();
            }
            else {
                return Short.parseShort(String.valueOf(data));
            }
        }

        @Override
        public Short convert(final Object data, final boolean reallyReturnNull) {
            if (data == null && reallyReturnNull) {
                return null;
            } else {
                return convert(data);
            }
        }
    }

    static class BooleanConverter implements Converter<Boolean> {
        @Override
        public Boolean convert(final Object data) {
            // Null maps to false, never to null.
            if (data == null) {
                return false;
            }
            if (data instanceof Boolean) {
                return (Boolean) data;
            }
            // Non-Boolean input is compared as trimmed text, and Boolean.valueOf ignores case. So
            // " TRUE ", "1" and Integer 1 are true, while "0", "yes" and Double 1.0 (text "1.0")
            // are false.
            final String s = String.valueOf(data).trim();
            if ("1".equals(s)) {
                return true;
            }
            return Boolean.valueOf(s);
        }
    }

    static class CharConverter implements Converter<Character> {
        @Override
        public Character convert(final Object data) {
            // Only the first character of a non-empty String is taken, so "abc" gives 'a'. Null,
            // "" and other types such as Integer give null, even for a char target.
            if (data instanceof String && ((String) data).length() > 0) {
                return ((String) data).charAt(0);
            }
            if (data instanceof Character) {
                return (Character) data;
            }
            return null;
        }
    }

    static class ByteConverter implements Converter<Byte> {
        @Override
        public Byte convert(final Object data) {
            // Text is parsed as a decimal byte without trimming: "12" gives 12, while "300" or "
            // 12" throws NumberFormatException. Numbers other than Byte, such as Integer 5, give
            // null.
            if (data instanceof String && ((String) data).length() > 0) {
                return Byte.valueOf((String) data);
            }
            if (data instanceof Byte) {
                return (Byte) data;
            }
            return null;
        }
    }

    static class BigDecimalConverter implements Converter<BigDecimal> {
        @Override
        public BigDecimal convert(final Object data) {
            if (data == null) {
                return ZERO_BIGDECIMAL;
            } else if (data instanceof BigDecimal) {
                return (BigDecimal) data;
            } else if (data instanceof Number) {
                // Float and Double go through their shortest decimal text, so 0.1f becomes 0.1
                // rather than its exact binary value 0.100000001490116119384765625.
                if (data instanceof Float) {
                    return new BigDecimal(Float.toString(((Float) data)));
                } else if (data instanceof Double) {
                    return new BigDecimal(Double.toString((Double) data));
                } else if (data instanceof Long) {
                    // Long and Integer convert exactly. Other Number types, such as Short or
                    // BigInteger, pass through doubleValue, so a BigInteger above 2^53 can lose
                    // digits.
                    return BigDecimal.valueOf(((Long) data).longValue());
                } else if (data instanceof Integer) {
                    return BigDecimal.valueOf(((Integer) data).intValue());
                } else {
                    return BigDecimal.valueOf(((Number) data).doubleValue());
                }
            }
            // Any other input is parsed from its text without trimming, so "" or " 1" throws
            // NumberFormatException. Unlike the long converter, an empty string does not give
            // zero.
            return new BigDecimal(String.valueOf(data));
        }

        @Override
        public BigDecimal convert(final Object data, final boolean reallyReturnNull) {
            if (data == null && reallyReturnNull) {
                return null;
            } else {
                return convert(data);
            }
        }
    }

    public static class DateConverter implements Converter<Date> {
        SafeDateFormat datetime = new SafeDateFormat("yyyy-MM-dd HH:mm:ss");
        SafeDateFormat date = new SafeDateFormat("yyyy-MM-dd");
        SafeDateFormat time = new SafeDateFormat("HH:mm:ss");

        @Override
        public Date convert(Object data) {
            // The length test is on the untrimmed string, so "   " enters here and returns null
            // after trimming. "" skips the branch and also ends as null.
            if (data instanceof String && ((String) data).length() > 0) {
                final String s = ((String) data).trim();
                try {
                    if (s.length() == 0) {
                        return null;
                    }

                    // The pattern is chosen by shape. A space means date and time. A colon alone
                    // means a time of day, so "12:30:00" is parsed with HH:mm:ss on the epoch day
                    // in the default time zone. Anything else is parsed as a date only.
                    if (s.indexOf(' ') != -1) {
                        return datetime.parse(s);
                    } else if (s.indexOf(':') != -1) {
                        return time.parse(s);
                    } else {
                        return date.parse(s);
                    }
                } catch (ParseException e) {
                    // The ParseException is wrapped unchecked, with the trimmed text in the
                    // message.
                    throw new RuntimeException("Date value format error: " + s, e);
                }
            }
            if (data instanceof Date) {
                return (Date) data;
            } else if (data instanceof Long) {
                return new Date(((Long) data).longValue());
            }
            return null;
        }

        /**
         * SimpleDateFormat keeps mutable state while parsing, so each wrapper synchronizes parse.
         * The single shared DateConverter means these wrappers are used by every caller.
         */
        static class SafeDateFormat {
            private final SimpleDateFormat sdf;

            private SafeDateFormat(String pattern) {
                this.sdf = new SimpleDateFormat(pattern);
            }

            synchronized Date parse(String source) throws ParseException {
                return sdf.parse(source);
            }
        }
    }
}
