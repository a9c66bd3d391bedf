/*
 * Checks the text helpers and the feed date parser against fixed inputs. Time strings drop
 * sub-second milliseconds and add an hour field only from one hour up. Byte sizes are shown in
 * 1000-based units and filled into the app's string resources. The date parser accepts RFC 822 and
 * ISO 8601 forms with any offset and returns null for anything else.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {
    @Test
    public void formatsTimesAndByteSizes() {
        // 5999 ms is cut down to 5 whole seconds rather than rounded up to 6.
        assertEquals("0:05", TextFormatter.formatTime(5999));
        assertEquals("59:59", TextFormatter.formatSeconds(3599));
        // At 3600 s or more an hour field appears, and minutes are padded to two digits: 3665 s
        // gives 1 h, 1 min and 5 s.
        assertEquals("1:01:05", TextFormatter.formatSeconds(3665));

        Context context = RuntimeEnvironment.getApplication();
        // The progress string uses 1000-based megabytes, so 1_500_000 bytes reads 1.50 MB.
        assertEquals("Downloading 1.50 MB of 3.00 MB", TextFormatter.formatByteProgress(context, 1_500_000, 3_000_000,
                context.getString(R.string.downloading_x_of_y_bytesize)));
        assertEquals("Downloading 2.00 kB", TextFormatter.formatByteCount(context, 2_000,
                context.getString(R.string.downloading_x_bytesize)));
        // 5_000_000_000 / 1024 = 4_882_812.5, which is truncated. The input is larger than an int
        // can hold, so this checks that the long argument is not narrowed before dividing.
        assertEquals(4_882_812, TextFormatter.toKilobytes(5_000_000_000L));
    }

    @Test
    public void parsesFeedDatesInRfc822AndIso8601() {
        long tenOClock = 1797328800000L;    // 15 Dec 2026 10:00 UTC
        assertEquals(tenOClock, DateParser.parse("Tue, 15 Dec 2026 10:00:00 GMT").getTime());
        // The same instant written with a one-hour offset and no seconds must give the same result
        // as the GMT form.
        assertEquals(tenOClock, DateParser.parse("15 Dec 2026 11:00 +0100").getTime());
        assertEquals(tenOClock, DateParser.parse("2026-12-15T10:00:00.250Z").getTime());
        assertEquals(tenOClock, DateParser.parse("2026-12-15T05:00-05:00").getTime());
        // A bare date is taken as midnight UTC, ten hours before the reference instant.
        assertEquals(tenOClock - 10 * 3600_000L, DateParser.parse("2026-12-15").getTime());
        assertNull(DateParser.parse("next Tuesday"));
        // Trailing text after a valid date makes the whole input fail rather than being ignored.
        assertNull(DateParser.parse("2026-12-15 and more"));
        assertNull(DateParser.parse(null));
    }
}
