/*
 * Plain JUnit tests of GNSSParser: append adds raw text to the parser's buffer, and each parse
 * call handles the next complete line, returning a typed sentence or null when the line is
 * rejected or no whole line is buffered yet. The helpers frame a body as $body*XX followed by CR
 * LF, where XX is the XOR checksum. The field tests cast each result to its sentence type and
 * check the decoded values.
 */
package es.zalrolia.gnss.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.zalrolia.gnss.parser.sentence.GNSSSentence;
import es.zalrolia.gnss.parser.sentence.GPGGASentence;
import es.zalrolia.gnss.parser.sentence.GPGSASentence;
import es.zalrolia.gnss.parser.sentence.GPGSVSentence;
import es.zalrolia.gnss.parser.sentence.GPRMCSentence;

import org.junit.Test;

import java.time.Instant;
import java.util.Arrays;
import java.util.ArrayList;

public class GNSSParserTest {

    private static final String GGA = "GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,";
    private static final String GSA = "GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1";
    private static final String GSV = "GPGSV,2,1,08,01,40,083,46,02,17,308,,12,07,344,39,14,22,228,45";
    private static final String RMC = "GPRMC,123519,A,4807.038,S,01131.000,W,022.4,084.4,230394,003.1,W";

    private final GNSSParser parser = new GNSSParser();

    private static int checksum(String body) {
        // XOR of the body's characters; for the body "AB", 0x41 ^ 0x42 = 0x03, framed as $AB*03.
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return sum;
    }

    private static String nmea(String body, int checksum) {
        return String.format("$%s*%02X\r\n", body, checksum);
    }

    private static String nmea(String body) {
        return nmea(body, checksum(body));
    }

    @Test
    public void sentencesSplitAcrossAppendsAreParsedWhenComplete() throws Exception {
        String gga = nmea(GGA);
        // Leading noise plus a partial sentence: nothing can be returned until the rest of the
        // line arrives.
        parser.append("noise" + gga.substring(0, 20));
        assertNull(parser.parse());

        parser.append(gga.substring(20) + nmea(GSA));
        assertTrue(parser.parse() instanceof GPGGASentence);
        assertTrue(parser.parse() instanceof GPGSASentence);
        // Both buffered lines used up, parse gives null again.
        assertNull(parser.parse());
    }

    @Test
    public void badChecksumOrTruncatedLineIsRejectedAndParsingGoesOn() throws Exception {
        // Flipping the lowest checksum bit spoils the first line and the second is cut off; each
        // bad line still takes one parse call returning null, then the GSA line parses.
        parser.append(nmea(GGA, checksum(GGA) ^ 1) + "$GP\r\n" + nmea(GSA));
        assertNull(parser.parse());
        assertNull(parser.parse());
        assertTrue(parser.parse() instanceof GPGSASentence);
    }

    @Test
    public void ggaGsaGsvFieldsAreParsed() throws Exception {
        parser.append(nmea(GGA) + nmea(GSA) + nmea(GSV));

        GPGGASentence gga = (GPGGASentence) parser.parse();
        // 123519 is 12:35:19; GGA carries no date, so the time counts from the epoch day.
        assertEquals(Instant.parse("1970-01-01T12:35:19Z").toEpochMilli(), (long) gga.getUtcTime());
        assertEquals(48 + 7.038 / 60, gga.getLatitude(), 1e-9);
        assertEquals(11 + 31.0 / 60, gga.getLongitude(), 1e-9);
        assertEquals(GPGGASentence.QUALITY_GPS, gga.getQuality());
        assertEquals(8, gga.getNumberOfSatellitesInUse());
        assertEquals(0.9f, gga.getHorizontalDilution(), 0);
        assertEquals(545.4f, gga.getAltitude(), 0);
        assertEquals(46.9f, gga.getGeoidalSeparation(), 0);
        assertNull(gga.getDifferentialDataAge());

        GPGSASentence gsa = (GPGSASentence) parser.parse();
        assertTrue(gsa.isModeAutoSelected());
        assertEquals(GPGSASentence.FIX_MODE_3D_FIX, gsa.getFixMode());
        // Empty PRN fields are skipped, leaving only the five listed satellites in order.
        assertEquals(Arrays.asList(4, 5, 9, 12, 24), new ArrayList<>(gsa.getSatellitePNRs()));
        assertEquals(2.5f, gsa.getPdop(), 0);
        assertEquals(1.3f, gsa.getHdop(), 0);
        assertEquals(2.1f, gsa.getVdop(), 0);

        GPGSVSentence gsv = (GPGSVSentence) parser.parse();
        assertEquals(2, gsv.getTotalSentences());
        assertEquals(1, gsv.getSentenceIndex());
        assertEquals(8, gsv.getSatellitesInView());
        // The block of satellite 02 has no SNR and is skipped.
        assertEquals(3, gsv.getSatelliteInfos().size());
    }

    @Test
    public void aTimeInHundredthsOfASecondIsParsed() throws Exception {
        parser.append(nmea(GGA.replace("123519", "123519.50")));
        GPGGASentence gga = (GPGGASentence) parser.parse();
        // A fraction after the seconds gives milliseconds: .50 adds 500 ms.
        assertEquals(Instant.parse("1970-01-01T12:35:19.500Z").toEpochMilli(), (long) gga.getUtcTime());
    }

    @Test
    public void rmcIsParsed() throws Exception {
        parser.append(nmea(RMC));
        GNSSSentence sentence = parser.parse();

        assertTrue(sentence instanceof GPRMCSentence);
        GPRMCSentence rmc = (GPRMCSentence) sentence;
        assertFalse(rmc.isReceiverWarning());
        // S and W make latitude and longitude negative.
        assertEquals(-(48 + 7.038 / 60), rmc.getLatitude(), 1e-9);
        assertEquals(-(11 + 31.0 / 60), rmc.getLongitude(), 1e-9);
        assertEquals(22.4f, rmc.getGroundSpeed(), 0);
        assertEquals(84.4f, rmc.getTrueCourse(), 0);
        // A variation of 3.1 toward W comes out as -3.1.
        assertEquals(-3.1f, rmc.getCourseVariation(), 0);
        // RMC combines its date field with the time, unlike GGA, so the timestamp is a full
        // date-time.
        assertEquals(Instant.parse("1994-03-23T12:35:19Z").toEpochMilli(), (long) rmc.getUtcTimestamp());
    }
}
