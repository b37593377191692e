/*
 * Plain JUnit checks of pure static rules, run against a fixed TODAY so that no result depends on
 * the day the tests run. They cover AgeScreen's date validation and age grouping,
 * AdsEligibility.decide and RestoreFeedback.message.
 */
package cn.welbevo.gridemi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.welbevo.adskit.Eligibility;
import cn.welbevo.vippurchase.Resolution;

import java.time.LocalDate;

import org.junit.Test;

/** The pure rules behind the ads: the age screen, ads eligibility and restore feedback. */
public class AgeScreenTest {
    static final LocalDate TODAY = LocalDate.of(2026, 12, 16);

    @Test public void validDates() {
        assertTrue(AgeScreen.validDate("2000", "2", "29", TODAY));
        // A date exactly 120 years before TODAY is still accepted. One day earlier, below, is not.
        assertTrue(AgeScreen.validDate("1906", "12", "16", TODAY));
        assertFalse(AgeScreen.validDate("2001", "2", "29", TODAY));   // no such day
        assertFalse(AgeScreen.validDate("2026", "12", "17", TODAY));  // tomorrow
        assertFalse(AgeScreen.validDate("1906", "12", "15", TODAY));  // over 120 years ago
        // Malformed fields are refused as well: a two-digit year, a three-digit month and an empty
        // month.
        assertFalse(AgeScreen.validDate("99", "1", "1", TODAY));
        assertFalse(AgeScreen.validDate("2000", "123", "1", TODAY));
        assertFalse(AgeScreen.validDate("2000", "", "1", TODAY));
    }

    @Test public void ageGroups() {
        // Born exactly 18 years before TODAY is ADULT, and one day later is UNDER_18. An invalid
        // date has no group at all.
        assertEquals(AgeScreen.AgeGroup.ADULT, AgeScreen.group("2008", "12", "16", TODAY));
        assertEquals(AgeScreen.AgeGroup.UNDER_18, AgeScreen.group("2008", "12", "17", TODAY));
        assertNull(AgeScreen.group("2008", "13", "1", TODAY));
    }

    @Test public void adsEligibility() {
        // READY with the second and third flags false and the fourth true gives FREE, and a true
        // third flag gives VIP. A false fourth flag, a true second flag or a CHECKING resolution
        // gives RESOLVING.
        assertEquals(Eligibility.FREE, AdsEligibility.decide(Resolution.READY, false, false, true));
        assertEquals(Eligibility.VIP, AdsEligibility.decide(Resolution.READY, false, true, true));
        assertEquals(Eligibility.RESOLVING, AdsEligibility.decide(Resolution.READY, false, false, false));
        assertEquals(Eligibility.RESOLVING, AdsEligibility.decide(Resolution.READY, true, true, true));
        assertEquals(Eligibility.RESOLVING, AdsEligibility.decide(Resolution.CHECKING, false, true, true));
    }

    @Test public void restoreFeedback() {
        // While the resolution is CHECKING there is no message. The other cases pick one by
        // resolution and the two flags.
        assertNull(RestoreFeedback.message(Resolution.CHECKING, false, false));
        assertEquals("恢复购买失败，请稍后重试。", RestoreFeedback.message(Resolution.UNAVAILABLE, false, true));
        assertEquals("购买正在等待确认。", RestoreFeedback.message(Resolution.READY, true, false));
        assertEquals("已恢复永久 VIP。", RestoreFeedback.message(Resolution.READY, false, true));
        assertEquals("未找到可恢复的购买。", RestoreFeedback.message(Resolution.READY, false, false));
    }
}
