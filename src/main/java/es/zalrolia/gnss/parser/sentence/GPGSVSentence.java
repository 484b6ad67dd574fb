/*
 * Reads one GSV sentence: a header of three integers (total sentence count, this sentence's index,
 * satellites in view) followed by groups of four fields per satellite. prepare walks the groups in
 * steps of four and asks SatelliteInfo.parse to build each one. Groups that are incomplete,
 * contain an empty field or are not numeric are skipped, without failing the sentence. Each
 * instance carries only the satellites listed in its own sentence.
 */
package es.zalrolia.gnss.parser.sentence;

import es.zalrolia.gnss.parser.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

public class GPGSVSentence extends GNSSSentence {
    public static final String ID = GPGSVSentence.TALKER_ID + GPGSVSentence.SENTENCE_ID;

    public static final String TALKER_ID = "GP";
    public static final String SENTENCE_ID = "GSV";

    private int totalSentences;
    private int sentenceIndex;
    private int satellitesInView;
    private Collection<SatelliteInfo> satelliteInfos;

    public GPGSVSentence(String rawData) {
        super(rawData);
    }

    @Override
    public void prepare() throws Exception {
        if (fields.length < 3) {
            throw new Exception("Too few fields: " + fields.length);
        }
        // The header uses Integer.parseInt, so an empty or non-numeric header field throws out of
        // prepare.
        totalSentences = Integer.parseInt(fields[0]);
        sentenceIndex = Integer.parseInt(fields[1]);
        satellitesInView = Integer.parseInt(fields[2]);
        // This is the capacity only. For example, 18 fields give (18 - 3) / 4 = 3, and the 3
        // leftover fields are never read.
        final int maxInfos = (fields.length - 3) / 4;
        satelliteInfos = new ArrayList<>(maxInfos);
        // Continues while at least four fields remain. With 18 fields, i takes the values 3, 7 and
        // 11; at i = 15 only 3 fields remain, so the loop stops.
        for (int i = 3; fields.length - i >= 4; i += 4) {
            SatelliteInfo info = SatelliteInfo.parse(fields, i, fields.length);
            if (info != null) {
                satelliteInfos.add(info);
            }
        }
    }

    public int getTotalSentences() {
        return totalSentences;
    }

    public int getSentenceIndex() {
        return sentenceIndex;
    }

    public int getSatellitesInView() {
        return satellitesInView;
    }

    public Collection<SatelliteInfo> getSatelliteInfos() {
        return satelliteInfos;
    }

    /**
     * Holds one satellite's PRN, elevation, azimuth and SNR, parsed from four consecutive fields.
     */
    private static class SatelliteInfo {
        private int prn;
        private float elevation;
        private float azimuth;
        private float snr;

        private SatelliteInfo(int prn, float elevation, float azimuth, float snr) {
            this.prn = prn;
            this.elevation = elevation;
            this.azimuth = azimuth;
            this.snr = snr;
        }

        /**
         * Returns null instead of throwing, so one bad group cannot abort the whole sentence. Null
         * results come from three cases: the group would run past maxRead, any of its four fields
         * is empty, or a field is not a number.
         */
        private static SatelliteInfo parse(String[] fields, int start, int maxRead) {
            if (start + 4 > maxRead) {
                return null;
            }
            for (int i = 0; i < 4; i++) {
                // A satellite with any blank field, such as an empty SNR, is dropped entirely
                // rather than stored with a default.
                if (TextUtils.isEmpty(fields[start + i])) {
                    return null;
                }
            }
            try {
                return new SatelliteInfo(
                    Integer.parseInt(fields[start]),
                    Float.parseFloat(fields[start + 1]),
                    Float.parseFloat(fields[start + 2]),
                    Float.parseFloat(fields[start + 3]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }

        public int getPrn() {
            return prn;
        }

        public float getElevation() {
            return elevation;
        }

        public float getAzimuth() {
            return azimuth;
        }

        public float getSnr() {
            return snr;
        }
    }
}
