package es.zalrolia.gnss.parser;

import es.zalrolia.gnss.parser.sentence.GNGGASentence;
import es.zalrolia.gnss.parser.sentence.GNRMCSentence;
import es.zalrolia.gnss.parser.sentence.GNSSSentence;
import es.zalrolia.gnss.parser.sentence.GPGGASentence;
import es.zalrolia.gnss.parser.sentence.GPGSASentence;
import es.zalrolia.gnss.parser.sentence.GPGSVSentence;
import es.zalrolia.gnss.parser.sentence.GPRMCSentence;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import okio.Buffer;
import okio.ByteString;

/**
 * Parser for NMEA messages
 */
public class GNSSParser {

    /**
     * SimpleDateFormat is not thread-safe and these instances are shared statically, so parseTime
     * and parseDate must not run concurrently.
     */
    private static final SimpleDateFormat UTC_TIME_FORMATTER = new SimpleDateFormat("HHmmss.SSS", Locale.US);
    private static final SimpleDateFormat UTC_DATE_FORMATTER = new SimpleDateFormat("ddMMyy", Locale.US);

    private static final ByteString HEADER = ByteString.encodeUtf8("$");
    private static final ByteString FOOTER = ByteString.encodeUtf8("\r\n");

    private TreeMap<String, GNSSSentenceCreator> creators;

    private Buffer buffer = new Buffer();

    static {
        UTC_TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
        UTC_DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A {@link GNSSSentenceCreator} is a factory class that's able to create
     * instances of a given class.
     *
     * @param <T> class that extends {@link GNSSSentence}
     */
    private static class GNSSSentenceCreator<T extends GNSSSentence> {
        private String talkerId;
        private String sentenceId;
        private Constructor<T> constructor;

        /**
         * Create a {@code GNSSSentenceCreator} instance for the given type.
         *
         * @param theClass class type to handle
         * @param <S>      type of the class
         * @return a {@link GNSSSentenceCreator}
         * @throws Exception if {@code SENTENCE_ID} or {@code TALKER_ID} are missing
         */
        public static <S extends GNSSSentence> GNSSSentenceCreator<S> create(Class<S> theClass) throws Exception {
            GNSSSentenceCreator<S> creator = new GNSSSentenceCreator<>();
            creator.constructor = theClass.getConstructor(String.class);
            creator.talkerId = (String) theClass.getField("TALKER_ID").get(theClass);
            creator.sentenceId = (String) theClass.getField("SENTENCE_ID").get(theClass);
            return creator;
        }

        /**
         * @return the key associated with this creator instance. It's based
         * on the sentence id and the talker id
         */
        public String getKey() {
            // Example: talker "GP" plus sentence "RMC" gives "GPRMC", the first five characters of
            // a sentence body.
            return talkerId + sentenceId;
        }

        /**
         * Create an instance out of a raw sentence.
         *
         * @param rawStr raw sentence
         * @return instance or null if it can't be created
         */
        public GNSSSentence spawn(String rawStr) {
            // Any failure in construction or checkAndPrepare is printed and becomes null, so
            // callers cannot tell a rejected sentence from an unknown one.
            try {
                GNSSSentence sentence = constructor.newInstance(rawStr);
                sentence.checkAndPrepare();
                return sentence;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public GNSSParser() {
        creators = new TreeMap<>();
        // A class that fails registration is only printed; the parser still runs with the
        // remaining types.
        for (Class<? extends GNSSSentence> sentenceClass : new Class[]{
                GPRMCSentence.class,
                GNRMCSentence.class,
                GPGGASentence.class,
                GNGGASentence.class,
                GPGSVSentence.class,
                GPGSASentence.class
        }) {
            try {
                addSentencePrototype(sentenceClass);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adds a sentence prototype
     *
     * @param theClass class to support
     * @throws Exception if the requested class is already supported.
     */
    public void addSentencePrototype(Class<? extends GNSSSentence> theClass) throws Exception {
        GNSSSentenceCreator creator = GNSSSentenceCreator.create(theClass);
        String key = creator.getKey();
        // Keys must be unique; registering a second class with the same talker and sentence id
        // throws.
        if (creators.containsKey(key))
            throw new Exception("A prototype with key " + key + " already exists");
        creators.put(key, creator);
    }

    /**
     * Create a sentence instance
     *
     * @param raw sentence to parse
     * @return sentence instance or null
     */
    private GNSSSentence createSentenceFromRawData(ByteString raw) {
        String str = raw.utf8();

        // The key is always the first five characters after '$'; a shorter body is no sentence.
        if (str.length() < 5)
            return null;
        String key = str.substring(0, 5);

        GNSSSentenceCreator creator = creators.get(key);
        if (creator == null)
            return null;

        return creator.spawn(str);
    }

    /**
     * Try to parse a sentence from it the current internal buffer.
     *
     * @return sentence if one can be parsed or null
     * @throws IOException if reading from the buffer fails
     */
    public GNSSSentence parse() throws IOException {

        // Both indexes are taken before skipping, so endIndex is still relative to the unskipped
        // buffer.
        long startIndex = buffer.indexOf(HEADER);

        long endIndex = buffer.indexOf(FOOTER);

        if (startIndex < 0) {
            return null;
        }

        // Bytes before '$' are discarded even when no complete sentence follows yet.
        buffer.skip(startIndex);

        // When no footer is present (-1) or the only footer precedes '$', the call returns null
        // and keeps the partial data for a later call.
        if (0 > (endIndex - startIndex)) {
            return null;
        }

        buffer.skip(HEADER.size());

        // The body length excludes the one-byte '$'. For "$GPGGA,...\r\n" at start 0 it reads
        // everything up to '\r'.
        ByteString body = buffer.readByteString(endIndex - startIndex - 1);

        buffer.skip(FOOTER.size());

        return createSentenceFromRawData(body);
    }

    /**
     * @return true if the buffer holds a whole sentence, which parse may still give as null when
     * it is unknown or rejected
     */
    public boolean hasSentence() throws IOException {
        long startIndex = buffer.indexOf(HEADER);
        return startIndex >= 0 && buffer.indexOf(FOOTER, startIndex) >= 0;
    }

    /**
     * Appends a given data array to the internal buffer.
     *
     * @param data  data array
     * @param start defines where to start
     * @param len   defines data size
     */
    public void append(byte[] data, int start, int len) {
        buffer.write(data, start, len);
    }

    /**
     * Appends a given string to the internal buffer.
     *
     * @param str string to append
     */
    public void append(String str) {
        // Uses the platform default charset, while bodies are decoded as UTF-8; the two agree for
        // ASCII NMEA data.
        byte[] data = str.getBytes();
        append(data, 0, data.length);
    }

    /**
     * Flush existing buffer, discarding its contents.
     */
    public void flush() {
        buffer = new Buffer();
    }

    /**
     * Parse utc time as milliseconds since January 1, 1970, 00:00:00.0 UTC.
     * <p/>
     * Example values: {@code 235316.000}, {@code 092751.000}, {@code 092751}.
     *
     * @param utcTime time string in the format HHmmss.SSS
     * @return time in milliseconds or null if invalid data
     */
    public static Long parseTime(String utcTime) {
        if (TextUtils.isEmpty(utcTime))
            return null;

        // A time without fraction, like "092751", becomes "092751.00" so the HHmmss.SSS pattern
        // matches.
        if (utcTime.indexOf('.') < 0)
            utcTime += ".00";
        // The fraction is of a second, so it is padded or cut to the three digits of SSS:
        // "092751.5" and "092751.50" both read as 500 ms.
        utcTime = (utcTime + "000").substring(0, utcTime.indexOf('.') + 4);

        try {
            // The result counts milliseconds since 1 January 1970 UTC, so it carries only the time
            // of day.
            return UTC_TIME_FORMATTER.parse(utcTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parse data as milliseconds since January 1, 1970, 00:00:00.0 UTC.
     *
     * @param data value in the format ddMMyy
     * @return time in milliseconds or null if invalid data
     */
    public static Long parseDate(String data) {
        if (TextUtils.isEmpty(data))
            return null;
        try {
            return UTC_DATE_FORMATTER.parse(data).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses degree coordinates.
     * <p/>
     * Format expected DDmm.mmm
     * <p/>
     * DD mm.mmm
     * <p/>
     * digits before the last two integer digits represent degrees,
     * the rest minutes + decimals
     *
     * @param coordinate coordinate to parse
     * @param orientation orientation N, E, S, W. It will affect the sign of the result.
     * @return degree as double
     */
    public static Double parseFixCoordinate(String coordinate, String orientation) {
        if (TextUtils.isEmpty(coordinate) ||
                TextUtils.isEmpty(orientation) ||
                orientation.length() != 1) {
            return null;
        }

        try {

            double val = Double.parseDouble(coordinate);
            // Example: "4916.45" with "S" gives 49 + 16.45 / 60 = 49.274166…, negated to
            // -49.274166….
            double deg = Math.floor(val / 100D);
            val = deg + (val - (deg * 100)) / 60;

            // Only S and W make the value negative; any other single character keeps it positive.
            val *= "SW".contains(orientation) ? -1 : 1;

            return val;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Float parseFloat(String value) {
        // "N" is simply a non-negative sign, so the value is returned unchanged.
        return parseFloat(value, "N");
    }

    public static Float parseFloat(String value, String sign) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(sign) || sign.length() != 1) {
            return null;
        }
        try {
            float val = 1;
            val *= "SW".contains(sign) ? -1 : +1;
            return Float.parseFloat(value) * val;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Integer parseInteger(String value, Integer defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static Float parseDistance(String value, String unit) {
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(unit)) {
            return null;
        }

        // Only metres ("M") are accepted; any other unit yields null.
        switch (unit) {
            case "M": {
                try {
                    return Float.parseFloat(value);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            default: {
                return null;
            }
        }
    }
}
