/*
 * Reads a GGA fix sentence. prepare converts the fields by position through GNSSParser helpers
 * into time, latitude, longitude, fix quality, satellite count, horizontal dilution, altitude,
 * geoidal separation and differential data. Every value stays null or zero until checkAndPrepare
 * has succeeded.
 */
package es.zalrolia.gnss.parser.sentence;

import es.zalrolia.gnss.parser.GNSSParser;

public class GPGGASentence extends GNSSSentence {
    public static final String ID = GPGGASentence.TALKER_ID + GPGGASentence.SENTENCE_ID;

    /**
     * Possible values of getQuality. Field 5 is parsed with a second argument of 0, which equals
     * QUALITY_INVALID.
     */
    public static final int QUALITY_INVALID = 0;
    public static final int QUALITY_GPS = 1;
    public static final int QUALITY_DGPS = 2;
    public static final int QUALITY_PPS = 3;
    public static final int QUALITY_RTK = 4;
    public static final int QUALITY_ESTIMATED = 5;
    public static final int QUALITY_MANUAL = 6;
    public static final int QUALITY_SIMULATED = 7;

    public static final String TALKER_ID = "GP";
    public static final String SENTENCE_ID = "GGA";

    /**
     * All these fields stay null until prepare runs.
     */
    private Long utcTime;
    private Double latitude;
    private Double longitude;
    private int quality;
    private int numberOfSatellitesInUse;
    private Float horizontalDilution;
    private Float altitude;
    private Float geoidalSeparation;
    private Float differentialDataAge;
    private String differentialStationId;

    public GPGGASentence(String rawData) {
        super(rawData);
    }

    @Override
    public void prepare() throws Exception {
        // fields[13] is the last index read, so 14 fields are required. Any extra trailing fields
        // are ignored.
        if (fields.length < 14) {
            throw new Exception("Too few fields: " + fields.length);
        }
        utcTime = GNSSParser.parseTime(fields[0]);
        // Each coordinate is a pair of fields, the value followed by its hemisphere letter.
        latitude = GNSSParser.parseFixCoordinate(fields[1], fields[2]);
        longitude = GNSSParser.parseFixCoordinate(fields[3], fields[4]);
        quality = GNSSParser.parseInteger(fields[5], 0);
        numberOfSatellitesInUse = GNSSParser.parseInteger(fields[6], 0);
        horizontalDilution = GNSSParser.parseFloat(fields[7]);
        // Altitude and separation each take a number followed by its unit field, which is why
        // their indexes advance in steps of two.
        altitude = GNSSParser.parseDistance(fields[8], fields[9]);
        geoidalSeparation = GNSSParser.parseDistance(fields[10], fields[11]);
        differentialDataAge = GNSSParser.parseFloat(fields[12]);
        // Kept as raw text, so an empty station field gives "" rather than null.
        differentialStationId = fields[13];
    }

    public Long getUtcTime() {
        return utcTime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getQuality() {
        return quality;
    }

    public int getNumberOfSatellitesInUse() {
        return numberOfSatellitesInUse;
    }

    public Float getHorizontalDilution() {
        return horizontalDilution;
    }

    public Float getAltitude() {
        return altitude;
    }

    public Float getGeoidalSeparation() {
        return geoidalSeparation;
    }

    public Float getDifferentialDataAge() {
        return differentialDataAge;
    }

    public String getDifferentialStationId() {
        return differentialStationId;
    }
}
