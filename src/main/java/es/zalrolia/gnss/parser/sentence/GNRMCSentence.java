/*
 * Binds the RMC field parsing of GxRMCSentence to the "GN" talker, giving the combined id GNRMC.
 */
package es.zalrolia.gnss.parser.sentence;

public class GNRMCSentence extends GxRMCSentence {
    /**
     * TALKER_ID is declared below but is a compile-time constant, so this qualified forward
     * reference still yields "GNRMC" and not "nullRMC".
     */
    public static final String ID = GNRMCSentence.TALKER_ID + SENTENCE_ID;
    public static final String TALKER_ID = "GN";

    public GNRMCSentence(String rawData) {
        super(rawData);
    }
}
