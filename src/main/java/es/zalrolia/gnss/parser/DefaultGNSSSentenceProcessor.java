package es.zalrolia.gnss.parser;

import es.zalrolia.gnss.parser.sentence.GNSSSentence;
import es.zalrolia.gnss.parser.sentence.GPGGASentence;
import es.zalrolia.gnss.parser.sentence.GxRMCSentence;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Basic implementation of {@link GNSSSentenceProcessor}.
 */
public class DefaultGNSSSentenceProcessor implements GNSSSentenceProcessor {

    /**
     * Each flag is a distinct bit, so several changes can be OR-ed into one int and tested
     * independently.
     */
    public static final int LATLNG_CHANGED = 0x1;
    public static final int ALTITUDE_CHANGED = 0x2;
    public static final int TIMESTAMP_CHANGED = 0x4;
    public static final int FIX_VALIDITY_CHANGED = 0x8;
    public static final int DIFF_AGE_CHANGED = 0x10;
    public static final int GROUND_SPEED_CHANGED = 0x20;
    public static final int NR_SATELLITES_CHANGED = 0x40;
    public static final int XDOP_CHANGED = 0x80;
    public static final int BEARING_CHANGED = 0x100;

    public static final float DEFAULT_GPS_ACCURACY = 6.0f;

    /**
     * One knot is 1852 m per hour; 1852 / 3600 is about 0.514444 m/s.
     */
    public static final float KNOTS_TO_METERS_PER_SECOND = 0.514444f;

    private boolean validFix;

    private Float altitude;

    private Double latitude;
    private Double longitude;

    private long timeInMillis;
    private long differencialDataAge;

    private int numberOfSatellitesInUse;
    private Float hdop;

    private Float groundSpeed;
    private Float bearing;

    private int changes = 0;

    /**
     * Holds the full current date and time. GGA updates only its time-of-day fields, so the date
     * comes from the last RMC.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Scratch calendar used to split a parsed time into fields before copying them into calendar.
     */
    private Calendar tmp = Calendar.getInstance();

    public DefaultGNSSSentenceProcessor() {
        // Both calendars must share UTC, otherwise copying hour fields between them would shift by
        // the local offset.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        tmp.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void process(GNSSSentence sentence) {
        // Only RMC and GGA ids are handled; any other sentence is reported on stderr and leaves
        // the state and change flags untouched.
        switch (sentence.getId()) {
            case "GNRMC":
            case "GPRMC": {
                processGxRMC((GxRMCSentence) sentence);
                break;
            }
            case "GNGGA":
            case "GPGGA": {
                processGPGGA((GPGGASentence) sentence);
                break;
            }
            default: {
                System.err.println("Sentence not supported: " + sentence.getId());
                break;
            }
        }
    }

    /**
     * Process position
     *
     * @param sentence sentence to process
     */
    private void processGPGGA(GPGGASentence sentence) {
        // A GGA quality of 0 means no fix; any other quality counts as valid.
        setValidFix(sentence.getQuality() != 0);

        setLatLng(sentence.getLatitude(), sentence.getLongitude());

        setAltitude(sentence.getAltitude());

        // getUtcTime holds only a time of day, so its hour to millisecond fields are copied onto
        // the current date instead of replacing it. Before any RMC, the date is the one the
        // processor was created on. The time is empty before the first fix.
        if (sentence.getUtcTime() != null) {
            tmp.setTimeInMillis(sentence.getUtcTime());
            calendar.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, tmp.get(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, tmp.get(Calendar.MILLISECOND));
            setTimeInMillis(calendar.getTimeInMillis());
        }

        Float age = sentence.getDifferentialDataAge();
        if (age == null) {
            // -1 marks a missing differential age; otherwise seconds are stored as milliseconds,
            // e.g. 2.5 s becomes 2500.
            setDifferencialDataAge(-1);
        } else {
            setDifferencialDataAge((long) (1000 * age));
        }

        setNumberOfSatellitesInUse(sentence.getNumberOfSatellitesInUse());

        setHdop(sentence.getHorizontalDilution());

    }


    /**
     * Process position, time, speed and direction
     *
     * @param sentence sentence to process
     */
    private void processGxRMC(GxRMCSentence sentence) {

        setLatLng(sentence.getLatitude(), sentence.getLongitude());

        // RMC carries date and time together, so the whole timestamp replaces the stored one.
        // Both are empty before the first fix.
        if (sentence.getUtcTimestamp() != null) {
            tmp.setTimeInMillis(sentence.getUtcTimestamp());
            calendar.setTimeInMillis(tmp.getTimeInMillis());

            setTimeInMillis(calendar.getTimeInMillis());
        }

        setGroundSpeed(sentence.getGroundSpeed());

        setBearing(sentence.getTrueCourse());

    }

    /**
     * Event occurred
     *
     * @param what flags that informs what changed
     */
    protected void setChanged(int what) {
        // Flags accumulate until cleanChanges is called; setting a flag twice has no extra effect.
        this.changes |= what;
    }

    /**
     * Check if any change outside the given mask happened
     *
     * @param mask mask of changes to ignore
     * @return true if anything outside the mask changed, false otherwise
     */
    public boolean isChanged(int mask) {
        // Example: with changes = LATLNG_CHANGED | TIMESTAMP_CHANGED and mask = TIMESTAMP_CHANGED,
        // the result is true because LATLNG_CHANGED lies outside the mask.
        return (this.changes & (~mask)) != 0;
    }

    /**
     * Clean changes
     */
    public void cleanChanges() {
        this.changes = 0;
    }

    /**
     * Check if anything changed
     *
     * @return true if something changed, false otherwise
     */
    public boolean hasChanges() {
        return this.changes != 0;
    }

    /**
     * Set valid fix flag. If the value of the flag changes a change is fired.
     *
     * @param validFix {@code true} if valid fix, {@code false} otherwise
     */
    protected void setValidFix(boolean validFix) {
        if (validFix != this.validFix) {
            setChanged(FIX_VALIDITY_CHANGED);
        }
        this.validFix = validFix;
    }

    protected void setLatLng(Double latitude, Double longitude) {
        // A change in either coordinate flags LATLNG_CHANGED. Going from null to a value, or back
        // to null, counts as a change.
        if (!areEqual(latitude, this.latitude) ||
                !areEqual(longitude, this.longitude)) {
            setChanged(LATLNG_CHANGED);
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }


    protected void setAltitude(Float altitude) {
        if (!areEqual(altitude, this.altitude)) {
            setChanged(ALTITUDE_CHANGED);
        }
        this.altitude = altitude;
    }

    /**
     * Check if two {@code Object} instances are equal.
     *
     * @param one    one object
     * @param second other object to compare against
     * @return true if both are equal or are the same instances, false otherwise
     */
    public static boolean areEqual(Object one, Object second) {
        // Null-safe: two nulls are equal, and one null with one value is not.
        return one == second || !(one == null || second == null) && one.equals(second);
    }

    /**
     * sets the time in millis. If the value changed it fires the {@code TIMESTAMP_CHANGED} change.
     *
     * @param timeInMillis time of the update as an unix epoch
     */
    public void setTimeInMillis(long timeInMillis) {
        if (timeInMillis != this.timeInMillis) {
            setChanged(TIMESTAMP_CHANGED);
        }
        this.timeInMillis = timeInMillis;
    }

    public void setDifferencialDataAge(long differencialDataAge) {
        if (differencialDataAge != this.differencialDataAge) {
            setChanged(DIFF_AGE_CHANGED);
        }
        this.differencialDataAge = differencialDataAge;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public long getTimeInMillis() {
        return this.timeInMillis;
    }

    /**
     * @param groundSpeed ground speed in knots
     */
    public void setGroundSpeed(Float groundSpeed) {
        // The stored value is in m/s, so comparison with the previous speed happens after
        // conversion; null stays null.
        Float speed = groundSpeed != null ? Float.valueOf(groundSpeed * KNOTS_TO_METERS_PER_SECOND) : groundSpeed;
        if (!areEqual(speed, this.groundSpeed)) {
            setChanged(GROUND_SPEED_CHANGED);
        }

        this.groundSpeed = speed;
    }

    /**
     * @return ground speed in meters per second
     */
    public Float getGroundSpeed() {
        return groundSpeed;
    }

    /**
     * Sets number of satellites in use, fires {@code NR_SATELLITES_CHANGED}
     * if the value changes
     *
     * @param numberOfSatellitesInUse satellites in use
     */
    public void setNumberOfSatellitesInUse(int numberOfSatellitesInUse) {
        if (numberOfSatellitesInUse != this.numberOfSatellitesInUse) {
            setChanged(NR_SATELLITES_CHANGED);
        }
        this.numberOfSatellitesInUse = numberOfSatellitesInUse;
    }

    /**
     * @return number of satellites in use
     */
    public int getNumberOfSatellitesInUse() {
        return numberOfSatellitesInUse;
    }


    public void setHdop(Float hdop) {
        if (!areEqual(hdop, this.hdop)) {
            setChanged(XDOP_CHANGED);
        }
        this.hdop = hdop;
    }

    /**
     * @return Horizontal dilution of precision
     */
    public Float getHdop() {
        return hdop;
    }

    /**
     * @return altitude
     */
    public Float getAltitude() {
        return altitude;
    }

    /**
     * Updates the bearing for this processor. If the value doesn't match
     * the actual value it fires {@code BEARING_CHANGED}.
     *
     * @param bearing bearing to store in this processor
     */
    public void setBearing(Float bearing) {
        if (!areEqual(bearing, this.bearing)) {
            setChanged(BEARING_CHANGED);
        }
        this.bearing = bearing;
    }

    /**
     * @return current bearing
     */
    public Float getBearing() {
        return bearing;
    }
}
