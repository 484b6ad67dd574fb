package es.zalrolia.gnss.parser;

import es.zalrolia.gnss.parser.sentence.GNSSSentence;

/**
 * Interface to describe a NMEA sentence processor.
 */
public interface GNSSSentenceProcessor {

    /**
     * Process the given {@code GNSSSentence}.
     *
     * @param sentence sentence to process
     */
    public void process(GNSSSentence sentence);

}
