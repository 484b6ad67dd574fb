/*
 * Binds the RMC field parsing of GxRMCSentence to the "GP" talker, giving the combined id GPRMC.
 */
package es.zalrolia.gnss.parser.sentence;

public class GPRMCSentence extends GxRMCSentence {
    public static final String ID = GPRMCSentence.TALKER_ID + SENTENCE_ID;
    public static final String TALKER_ID = "GP";

    public GPRMCSentence(String rawData) {
        super(rawData);
    }
}
