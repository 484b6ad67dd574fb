/*
 * Shared RMC parsing for both the GP and GN talkers. prepare requires 11 fields and reads time,
 * status, coordinates, ground speed, true course, date and course variation. The status field
 * becomes a warning flag. getUtcTimestamp adds the parsed date and time together.
 */
package es.zalrolia.gnss.parser.sentence;

import es.zalrolia.gnss.parser.GNSSParser;

public class GxRMCSentence extends GNSSSentence {
    public static final String SENTENCE_ID = "RMC";

    private Long utcTime;
    private boolean receiverWarning;
    private Double latitude;
    private Double longitude;
    private Float groundSpeed;
    private Float trueCourse;
    private Long utcDate;
    private Float courseVariation;

    public GxRMCSentence(String rawData) {
        super(rawData);
    }

    @Override
    public void prepare() throws Exception {
        if (fields.length < 11) {
            throw new Exception("Too few fields: " + fields.length);
        }
        // Each assignment reads its own field index, so the order of these steps does not matter.
        utcTime = GNSSParser.parseTime(fields[0]);
        utcDate = GNSSParser.parseDate(fields[8]);
        // Only "A" clears the warning. Any other status, including an empty field, sets it.
        // fields[1] is never null because chopFields produces "" for empty positions.
        receiverWarning = !fields[1].equals("A");
        latitude = GNSSParser.parseFixCoordinate(fields[2], fields[3]);
        longitude = GNSSParser.parseFixCoordinate(fields[4], fields[5]);
        groundSpeed = GNSSParser.parseFloat(fields[6]);
        trueCourse = GNSSParser.parseFloat(fields[7]);
        // Variation is read together with its direction letter in field 10.
        courseVariation = GNSSParser.parseFloat(fields[9], fields[10]);
    }

    public Long getUtcTime() {
        return utcTime;
    }

    public boolean isReceiverWarning() {
        return receiverWarning;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Float getGroundSpeed() {
        return groundSpeed;
    }

    public Long getUtcDate() {
        return utcDate;
    }

    public Float getTrueCourse() {
        return trueCourse;
    }

    public Float getCourseVariation() {
        return courseVariation;
    }

    /**
     * Returns null unless both date and time were parsed. Otherwise it returns the plain sum of
     * the two values.
     */
    public Long getUtcTimestamp() {
        if (utcDate != null && utcTime != null) {
            return utcDate + utcTime;
        }
        return null;
    }
}
