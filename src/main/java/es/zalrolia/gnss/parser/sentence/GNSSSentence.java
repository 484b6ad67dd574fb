/*
 * Splits a raw sentence into a two-character talker id, a three-character sentence id, a
 * comma-separated payload and an optional hexadecimal checksum, then cuts the payload into the
 * fields array that subclasses read by position. The constructor does all splitting, but no field
 * is validated or converted there. Callers must then call checkAndPrepare, which verifies the XOR
 * checksum before handing over to the subclass's prepare to fill its typed values.
 */
package es.zalrolia.gnss.parser.sentence;

import java.util.ArrayList;

public abstract class GNSSSentence {
    private final String rawData;
    private final String talkerId;
    private final String sentenceId;
    private final String payload;
    private final String checksum;

    /**
     * Filled once by the constructor and read by each subclass's prepare. Empty positions hold ""
     * and never null.
     */
    protected String[] fields;

    /**
     * rawData must be at least 6 characters, or substring throws. Index 5, the separator after the
     * sentence id, is skipped.
     */
    public GNSSSentence(String rawData) {
        this.rawData = rawData;
        this.talkerId = rawData.substring(0, 2);
        this.sentenceId = rawData.substring(2, 5);
        // Everything after the first '*' is the checksum, so a second '*' fails the check; with no
        // '*' the whole rest is the payload and the checksum stays null.
        String[] parts = rawData.substring(6).split("\\*", 2);
        if (parts.length == 2) {
            this.payload = parts[0];
            this.checksum = parts[1];
        } else {
            this.payload = parts[0];
            this.checksum = null;
        }
        chopFields();
    }

    /**
     * Written by hand instead of using String.split, which drops trailing empty strings. Here
     * payload "a,,b," yields four fields: "a", "", "b", "". An empty payload yields a single "".
     */
    private void chopFields() {
        ArrayList<String> fields = new ArrayList<>();
        String rest = payload;
        int nextToken = rest.indexOf(',');
        while (nextToken >= 0) {
            if (nextToken == 0) {
                fields.add("");
                rest = rest.substring(1);
            } else {
                fields.add(rest.substring(0, nextToken));
                rest = rest.substring(nextToken + 1);
            }
            nextToken = rest.indexOf(',');
        }
        fields.add(rest);
        this.fields = new String[fields.size()];
        fields.toArray(this.fields);
    }

    /**
     * The integrity check runs first, so prepare never sees a sentence whose checksum mismatches.
     */
    public void checkAndPrepare() throws Exception {
        checkIntegrity();
        prepare();
    }

    /**
     * Passes silently when no '*' was present, so unchecked sentences are still accepted.
     */
    private void checkIntegrity() throws Exception {
        if (checksum == null) {
            return;
        }
        // Starts with the comma that separates the sentence id from the payload
        int computedChecksum = ',';
        int i;
        for (i = 0; i < talkerId.length(); i++) {
            computedChecksum ^= talkerId.charAt(i);
        }
        for (i = 0; i < sentenceId.length(); i++) {
            computedChecksum ^= sentenceId.charAt(i);
        }
        for (i = 0; i < payload.length(); i++) {
            computedChecksum ^= payload.charAt(i);
        }
        // Keeps the low byte only, which is what the two hex digits of the checksum can express.
        computedChecksum &= 0xFF;
        // A checksum that is not hexadecimal makes parseInt throw NumberFormatException, which
        // also escapes checkAndPrepare.
        int expectedChecksum = Integer.parseInt(checksum, 16);
        if (computedChecksum != expectedChecksum) {
            throw new Exception(String.format("Checksum fails: Got %02x Expected: %s", computedChecksum, checksum));
        }
    }

    protected abstract void prepare() throws Exception;

    public String getTalkerId() {
        return talkerId;
    }

    public String getSentenceId() {
        return sentenceId;
    }

    public String getRawData() {
        return rawData;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Concatenation in the same order as the subclasses' ID constants, so the result can be
     * compared with them.
     */
    public String getId() {
        return talkerId + sentenceId;
    }
}
