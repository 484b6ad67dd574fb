package es.zalrolia.gnss.parser.sentence;

/**
 * GGA sentence from the combined talker; all field parsing is inherited from GPGGASentence.
 */
public class GNGGASentence extends GPGGASentence {
    /**
     * The qualified name permits this forward reference; TALKER_ID is a constant, so ID always
     * starts with "GN".
     */
    public static final String ID = GNGGASentence.TALKER_ID + SENTENCE_ID;
    public static final String TALKER_ID = "GN";

    public GNGGASentence(String rawData) {
        super(rawData);
    }
}
