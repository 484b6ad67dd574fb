/*
 * Reads a GSA sentence. prepare requires 17 fields: the selection mode letter, the fix mode,
 * twelve satellite slots, then the PDOP, HDOP and VDOP values. The FIX_MODE constants are the
 * values getFixMode is compared against.
 */
package es.zalrolia.gnss.parser.sentence;

import es.zalrolia.gnss.parser.GNSSParser;

import java.util.ArrayList;
import java.util.Collection;

public class GPGSASentence extends GNSSSentence {
    public static final String ID = GPGSASentence.TALKER_ID + GPGSASentence.SENTENCE_ID;

    public static final int FIX_MODE_NO_FIX = 1;
    public static final int FIX_MODE_2D_FIX = 2;
    public static final int FIX_MODE_3D_FIX = 3;

    public static final String TALKER_ID = "GP";
    public static final String SENTENCE_ID = "GSA";

    private boolean modeAutoSelected;
    private int fixMode;
    private Collection<Integer> satellitePNRs;
    private Float pdop;
    private Float hdop;
    private Float vdop;

    public GPGSASentence(String rawData) {
        super(rawData);
    }

    @Override
    public void prepare() throws Exception {
        if (fields.length < 17) {
            throw new Exception("Too few fields: " + fields.length);
        }
        // Any value other than exactly "A", including an empty field, counts as not auto-selected.
        modeAutoSelected = "A".equals(fields[0]);
        // Uses Integer.parseInt directly, so an empty fix-mode field throws NumberFormatException
        // out of prepare.
        fixMode = Integer.parseInt(fields[1]);
        satellitePNRs = new ArrayList<>(12);
        // Slots are fields 2 to 13. Entries for which parseInteger returns null are dropped, so
        // the collection holds 0 to 12 PRNs in field order.
        for (int i = 0; i < 12; i++) {
            Integer satellitePNR = GNSSParser.parseInteger(fields[i + 2], null);
            if (satellitePNR != null) {
                satellitePNRs.add(satellitePNR);
            }
        }
        // Indexes 14 to 16 follow directly after the twelve satellite slots.
        pdop = GNSSParser.parseFloat(fields[14]);
        hdop = GNSSParser.parseFloat(fields[15]);
        vdop = GNSSParser.parseFloat(fields[16]);
    }

    public boolean isModeAutoSelected() {
        return modeAutoSelected;
    }

    public int getFixMode() {
        return fixMode;
    }

    public Collection<Integer> getSatellitePNRs() {
        return satellitePNRs;
    }

    public Float getPdop() {
        return pdop;
    }

    public Float getHdop() {
        return hdop;
    }

    public Float getVdop() {
        return vdop;
    }
}
