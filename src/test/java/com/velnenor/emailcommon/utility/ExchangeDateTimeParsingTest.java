/*
 * Checks that Utility.parseDateTimeToMillis reads both wire forms as UTC and keeps milliseconds,
 * and that it throws ParseException for null, empty, free text or out-of-range fields.
 */
package com.velnenor.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

/**
 * Exchange task dates (TaskSyncParser) come as "2010-02-04T12:30:00.000Z", meeting dates
 * (EasSendMeetingResponse) as "20100204T123000Z"; both are UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeDateTimeParsingTest {
    private static final long FEB_4_2010_12_30_UTC = 1265286600000L;

    @Test
    public void bothExchangeFormatsParseAsUtc() throws Exception {
        assertEquals(FEB_4_2010_12_30_UTC,
                Utility.parseDateTimeToMillis("2010-02-04T12:30:00.000Z"));
        // The .250 fraction must add exactly 250 ms to the instant, neither dropped nor read as
        // seconds.
        assertEquals(FEB_4_2010_12_30_UTC + 250,
                Utility.parseDateTimeToMillis("2010-02-04T12:30:00.250Z"));
        assertEquals(FEB_4_2010_12_30_UTC, Utility.parseDateTimeToMillis("20100204T123000Z"));
    }

    @Test
    public void missingOrBrokenDateIsAParseError() {
        // The last value has the right shape but month 13, day 45 and hour 99, so parsing must
        // refuse it rather than roll those fields over.
        for (String bad : new String[] {null, "", "tomorrow", "2010-13-45T99:00:00.000Z"}) {
            try {
                Utility.parseDateTimeToMillis(bad);
                fail("parsed " + bad);
            } catch (ParseException expected) {
                // callers log it and leave the field out
            }
        }
    }
}
