/*
 * Checks how a Recurring composition picks its next run. Each test loads a composition that starts
 * Friday 2030-03-01 09:30 in New York. It then calls calculateNextRunTime with SATURDAY_NOON as
 * the current moment and reads back getNextRunDateTime and isActive. The minutely test calls
 * validate instead, which rejects an interval below five with JCE-208.
 */
package net.sysaza.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The next run of a Recurring composition from its RFC 5545 rules, computed in the
 * composition's time zone from its start, up to its end.
 */
class JobCompositionRecurrenceTest {

	/**
	 * Zone that the helper's JobCompositionTimeZone names; expected times are built in it so their
	 * offset follows the summer-time change.
	 */
	private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

	/**
	 * One rule that fires every day at the start's local time, 09:30.
	 */
	private static final String DAILY = "[{JobCompositionRecurrenceRuleFrequencyType: 'DAILY', JobCompositionRecurrenceRuleFrequencyInterval: 1}]";

	/**
	 * Saturday 2030-03-09 12:00 in New York, given in UTC; summer time starts the next night.
	 */
	private static final ZonedDateTime SATURDAY_NOON = ZonedDateTime.of(2030, 3, 9, 17, 0, 0, 0, ZoneOffset.UTC);

	@Test
	void dailyRuleKeepsTheLocalTimeOfDayAcrossTheChangeToSummerTime() throws Exception {
		JobComposition composition = composition(DAILY, "{}");

		// Saturday's 09:30 is already two and a half hours past at 12:00 local, so the next
		// occurrence is Sunday the 10th, after the 02:00 switch.
		composition.calculateNextRunTime(SATURDAY_NOON);

		// 09:30 at -04:00, where the start was 09:30 at -05:00
		assertEquals(ZonedDateTime.of(2030, 3, 10, 9, 30, 0, 0, NEW_YORK), composition.getNextRunDateTime());
	}

	@Test
	void anEndBeforeTheNextOccurrenceDeactivatesTheComposition() throws Exception {
		// End time 36000000 ms is 10:00, so the end is Saturday 10:00; that day's 09:30 has passed
		// and Sunday's 09:30 lies after the end.
		JobComposition composition = composition(DAILY, "{JobCompositionEndDate: '2030-03-09', JobCompositionEndTime: 36000000}");

		composition.calculateNextRunTime(SATURDAY_NOON);

		// With no occurrence left before the end, the next run is cleared and the composition
		// switches itself off.
		assertNull(composition.getNextRunDateTime());
		assertFalse(composition.isActive());
	}

	@Test
	void theEarliestOccurrenceOfAllRulesWins() throws Exception {
		// Each rule is expanded from the same start and the composition keeps the minimum; every
		// other day from the 1st runs 1, 3, 5, 7, 9, 11, and the 9th's 09:30 is before noon.
		JobComposition composition = composition("[{JobCompositionRecurrenceRuleFrequencyType: 'WEEKLY', JobCompositionRecurrenceRuleFrequencyInterval: 1},"
				+ " {JobCompositionRecurrenceRuleFrequencyType: 'DAILY', JobCompositionRecurrenceRuleFrequencyInterval: 2}]", "{}");

		composition.calculateNextRunTime(SATURDAY_NOON);

		// weekly from Friday the 1st gives the 15th, every other day gives the 11th
		assertEquals(ZonedDateTime.of(2030, 3, 11, 9, 30, 0, 0, NEW_YORK), composition.getNextRunDateTime());
	}

	@Test
	void aByMonthRuleFallsInThatMonth() throws Exception {
		// A YEARLY rule with a month list but no day takes its day of month from the start under
		// RFC 5545, so December keeps the 1st.
		JobComposition composition = composition("[{JobCompositionRecurrenceRuleFrequencyType: 'YEARLY', JobCompositionRecurrenceRuleFrequencyInterval: 1,"
				+ " CalendarEventDefinitionRRSTByMonthNumbers: [12]}]", "{}");

		composition.calculateNextRunTime(SATURDAY_NOON);

		assertEquals(ZonedDateTime.of(2030, 12, 1, 9, 30, 0, 0, NEW_YORK), composition.getNextRunDateTime());
	}

	@Test
	void aByYearDayRuleFallsOnThatDay() throws Exception {
		// 2030 is not a leap year: January, February and March hold 31 + 28 + 31 = 90 days, so day
		// 100 is 10 April.
		JobComposition composition = composition("[{JobCompositionRecurrenceRuleFrequencyType: 'YEARLY', JobCompositionRecurrenceRuleFrequencyInterval: 1,"
				+ " CalendarEventDefinitionRRSTByYearDays: [100]}]", "{}");

		composition.calculateNextRunTime(SATURDAY_NOON);

		assertEquals(ZonedDateTime.of(2030, 4, 10, 9, 30, 0, 0, NEW_YORK), composition.getNextRunDateTime());
	}

	@Test
	void aRuleTheLibraryRejectsLeavesNoNextRun() throws Exception {
		// A weekly rule carrying days of month, which RFC 5545 does not allow with FREQ=WEEKLY,
		// makes calculateNextRunTime leave no next run and deactivate the composition rather than
		// throw.
		JobComposition composition = composition("[{JobCompositionRecurrenceRuleFrequencyType: 'WEEKLY', JobCompositionRecurrenceRuleFrequencyInterval: 1,"
				+ " JobCompositionRecurrenceRuleOnDaysOfMonth: [3]}]", "{}");

		composition.calculateNextRunTime(SATURDAY_NOON);

		assertNull(composition.getNextRunDateTime());
		assertFalse(composition.isActive());
	}

	@Test
	void aMinutelyRuleNeedsAnIntervalOfAtLeastFive() throws Exception {
		// The interval is the only '4' in the string, so the replace below gives the same rule
		// with interval 5.
		String minutely = "[{JobCompositionRecurrenceRuleFrequencyType: 'MINUTELY', JobCompositionRecurrenceRuleFrequencyInterval: 4}]";

		NwJobComposerException e = assertThrows(NwJobComposerException.class, () -> composition(minutely, "{}").validate());

		assertTrue(e.getMessage().startsWith("JCE-208:"), e.getMessage());
		// Five passes, so the bound is inclusive.
		composition(minutely.replace("4", "5"), "{}").validate();
		// A rule built with no interval at all also fails with JCE-208.
		e = assertThrows(NwJobComposerException.class, () -> new JobCompositionRecurrenceRule.Builder("MINUTELY").build().validate());
		assertTrue(e.getMessage().startsWith("JCE-208:"), e.getMessage());
	}

	/**
	 * An active Recurring composition of tenant acme starting 2030-03-01 09:30 New York, with the
	 * given rules and top-level fields, loaded the way the program loads it.
	 */
	private static JobComposition composition(String rules, String fields) throws Exception {
		// Start time 34200000 ms after midnight is 9.5 hours, so the start is 09:30 local on
		// 2030-03-01.
		Document doc = Document.parse("{nwTenantStripe: 'acme', JobCompositionName: 'Daily', Description: 'Daily export', JobCompositionActive: true, JobCompositionRecurrenceType: 'Recurring',"
				+ " JobCompositionRunAsUserId: 'u1', JobCompositionZone: 'zone1', JobCompositionTimeZone: 'America/New_York', JobCompositionStartDate: '2030-03-01',"
				+ " JobCompositionStartTime: 34200000, JobCompositionRecurrenceRules: " + rules + ","
				+ " JobCompositionActions: [{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders'}]}");
		// putAll replaces whole top-level keys, so a field given here overrides the default rather
		// than merging into it.
		doc.putAll(Document.parse(fields));
		return NwDataUtils.documentToObject(JobComposition.class, doc);
	}
}
