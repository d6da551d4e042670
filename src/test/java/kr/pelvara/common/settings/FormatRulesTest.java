package kr.pelvara.common.settings;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.pelvara.common.HostTest;
import kr.pelvara.common.StringRes;
import kr.pelvara.common.common.AppContextHolder;
import kr.pelvara.common.util.PhoneNumberKt;
import kr.pelvara.common.util.TextFormatter;

import org.junit.Test;

/** TextFormatter.timeAgo's steps and PhoneNumberKt's mobile-number rule. */
public class FormatRulesTest extends HostTest {
    @Test
    public void timeAgoShowsMinutesThenHoursThenDate() {
        long now = System.currentTimeMillis(), minute = 60_000L;
        String minutes = AppContextHolder.getString(StringRes.minutesAgo), hours = AppContextHolder.getString(StringRes.hoursAgo);
        assertEquals("", TextFormatter.timeAgo(null));
        assertEquals(String.format(minutes, 0L), TextFormatter.timeAgo(new Date(now + 60 * minute)));
        assertEquals(String.format(minutes, 59L), TextFormatter.timeAgo(new Date(now - 59 * minute - 1000)));
        assertEquals(String.format(hours, 1L), TextFormatter.timeAgo(new Date(now - 60 * minute - 1000)));
        assertEquals(String.format(hours, 23L), TextFormatter.timeAgo(new Date(now - 24 * 60 * minute + 1000 * 30)));
        Date old = new Date(now - 24 * 60 * minute - 1000);
        assertEquals(new SimpleDateFormat("yy.MM.dd HH:mm").format(old), TextFormatter.timeAgo(old));
    }

    @Test
    public void onlyKoreanMobileNumbersPass() {
        for (String ok : new String[]{"01012345678", "0111234567", "01612345678", "0191234567"}) {
            assertTrue(ok, PhoneNumberKt.isPhoneNumber(ok));
        }
        for (String bad : new String[]{"", "01212345678", "010-1234-5678", "010123456", "010123456789", "0212345678", "+821012345678"}) {
            assertFalse(bad, PhoneNumberKt.isPhoneNumber(bad));
        }
    }
}
