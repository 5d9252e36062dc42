/*
 * Exercises NwDataUtils.documentToObject and objectToDocument on JobComposition. The helper
 * document is written in the form objectToDocument produces, so round trips can be compared with
 * plain Document equality. The tests cover nested actions, rules, submissions and notifications
 * surviving a round trip, and conversion of numbers and strings. They also cover the error code
 * and failing key when a field can't be read, and which null fields get written.
 */
package net.sysaza.utilities.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.composer.JobComposition;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Mapping a stored composition document to a JobComposition and back, the mapping the jobs rest
 * on: subtables, hooks, conversions, errors and null handling.
 */
class NwDataUtilsTest {

	@Test
	void aCompositionSurvivesWritingAndReadingUnchanged() throws Exception {
		Document stored = composition("{}");

		// Reads, writes and reads again, so a value lost or changed in either direction shows up
		// in the final write.
		JobComposition copy = NwDataUtils.documentToObject(JobComposition.class, NwDataUtils.objectToDocument(NwDataUtils.documentToObject(JobComposition.class, stored)));

		// Document equality is map equality, independent of key order but sensitive to value
		// types, which is why the helper stores times as longs.
		assertEquals(stored, NwDataUtils.objectToDocument(copy));
		// The start date plus 32400000 ms (9 hours) in the composition's time zone gives the
		// combined start.
		assertEquals(ZonedDateTime.of(2030, 1, 1, 9, 0, 0, 0, ZoneId.of("America/New_York")), copy.getStartDateTime());
	}

	@Test
	void numbersAreConvertedWhereTheFieldAttemptsConversion() throws Exception {
		// 32400000 parses as a 32-bit integer and '5' as a string; the fields convert them to a
		// long and a list of integers.
		JobComposition composition = NwDataUtils.documentToObject(JobComposition.class, composition("{JobCompositionStartTime: 32400000, JobCompositionRecurrenceRules:"
				+ " [{JobCompositionRecurrenceRuleFrequencyType: 'MONTHLY', JobCompositionRecurrenceRuleFrequencyInterval: 1, JobCompositionRecurrenceRuleOnDaysOfMonth: '5'}]}"));

		assertEquals(32400000L, composition.getLocalStartTimeRaw());
		assertEquals(List.of(5), composition.getRecurrenceRules().get(0).getDaysOfMonth());
	}

	/**
	 * Cases: an action with no name, a category set to null, and a string where the active flag
	 * needs a boolean.
	 */
	@ParameterizedTest(name = "{1}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
			{JobCompositionActions: [{JobCompositionActionType: 'Data Export'}]} | DESERIALIZATION__MISSING_FIELD         | JobCompositionActionName
			{JobCompositionCategory: null}                                     | DESERIALIZATION__ILLEGALLY_NULL_FIELD  | JobCompositionCategory
			{JobCompositionActive: 'yes'}                                      | DESERIALIZATION__UNSUPPORTED_DATA_TYPE | JobCompositionActive
			""")
	void aFieldThatCannotBeReadFailsNamingItsKey(String fields, NwSysDataUtilsException.ErrorCode code, String key) {
		NwSysDataUtilsException e = assertThrows(NwSysDataUtilsException.class, () -> NwDataUtils.documentToObject(JobComposition.class, composition(fields)));

		assertEquals(code, e.getErrorCode());
		// The exception names only the one failing key, even when that key lies inside an action.
		assertEquals(List.of(key), e.getFieldsCausingFailure());
	}

	@Test
	void aNullNextRunIsWrittenWhileOtherNullsAreLeftOut() throws Exception {
		// A null next run comes back as a key with a null value, while the category, never set,
		// gets no key at all.
		Document written = NwDataUtils.objectToDocument(NwDataUtils.documentToObject(JobComposition.class, composition("{JobCompositionNextRunDateTime: null}")));

		assertTrue(written.containsKey("JobCompositionNextRunDateTime"));
		assertNull(written.get("JobCompositionNextRunDateTime"));
		assertFalse(written.containsKey("JobCompositionCategory"));
	}

	/**
	 * A stored Recurring composition (2030-01-01 09:00 to 2030-12-31 New York) with two actions,
	 * a rule, a recent submission and an event notification, written as objectToDocument writes
	 * it, with the given top-level fields.
	 */
	private static Document composition(String fields) {
		// $numberLong makes the start and end times 64-bit, as objectToDocument writes them; plain
		// numbers would parse as 32-bit integers and break the round-trip equality. The boolean
		// flags are written out as false for the same reason.
		Document doc = Document.parse("{nwId: 'jc1', nwTenantStripe: 'acme', JobCompositionName: 'Nightly', Description: 'Export orders', JobCompositionActive: true,"
				+ " JobCompositionForceInitialRunInFuture: false, JobCompositionNotifyOnCompositionSubmission: false, JobCompositionRecurrenceType: 'Recurring',"
				+ " JobCompositionRunAsUserId: 'u1', JobCompositionZone: 'zone1', JobCompositionTimeZone: 'America/New_York', JobCompositionStartDate: '2030-01-01',"
				+ " JobCompositionStartTime: {$numberLong: '32400000'}, JobCompositionEndDate: '2030-12-31', JobCompositionEndTime: {$numberLong: '0'},"
				+ " JobCompositionNextRunDateTime: '2030-01-01T09:00:00-05:00',"
				+ " JobCompositionActions: [{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders',"
				+ " JobCompositionActionSkipOnDependencyFailure: false, JobCompositionActionRebuildModel: false},"
				+ " {JobCompositionActionName: 'recalc', JobCompositionActionType: 'Logic Block', JobCompositionActionLogicBlockName: 'Recalc',"
				+ " JobCompositionActionLogicBlockDrivingDocument: {dataItemValue: 'order1'}, JobCompositionActionDependencies: 'export',"
				+ " JobCompositionActionSkipOnDependencyFailure: true, JobCompositionActionRebuildModel: false,"
				+ " DataMapperObject: [{sourceType: 'record', sourceValue: 'export', sourceValueRelated: 'FileName', destinationValue: 'InputFile'}]}],"
				+ " JobCompositionRecurrenceRules: [{JobCompositionRecurrenceRuleFrequencyType: 'WEEKLY', JobCompositionRecurrenceRuleFrequencyInterval: 2,"
				+ " JobCompositionRecurrenceRuleOnDaysOfWeek: ['MO', 'FR'], JobCompositionRecurrenceRuleBuiltRule: 'FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR'}],"
				+ " JobCompositionRecentSubmissions: [{JobCompositionRecentSubmissionType: 'Scheduled', JobCompositionRecentSubmissionDateTime: '2029-12-31T09:00:00-05:00',"
				+ " JobCompositionRecentSubmissionId: 's1', JobCompositionRecentSubmissionStatus: 'Submitted', JobCompositionRecentSubmissionErrors: {},"
				+ " JobCompositionRecentSubmissionSubmittedByUser: 'jdoe'}],"
				+ " JobEventNotifications: [{JobEventNotificationEvent: 'Failed', JobEventNotificationUser: 'jdoe'}]}");
		// putAll replaces top-level keys, so a test can null or retype a single field.
		doc.putAll(Document.parse(fields));
		return doc;
	}
}
