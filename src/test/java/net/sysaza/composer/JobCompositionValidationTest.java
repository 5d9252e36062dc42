/*
 * Loads a composition that is valid apart from the top-level fields each case overrides, then
 * calls validate. Each case checks that the NwJobComposerException message starts with the
 * expected JCE code, and one case matches the whole message. The cases cover recurrence settings,
 * the action list, dependencies and data mappings.
 */
package net.sysaza.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Validation of a composition, its actions and their data mappings: each rule broken
 * fails with its JCE code and a readable message.
 */
class JobCompositionValidationTest {

	/**
	 * Cases: a Recurring composition with no rules; an end of 2030-02-28 00:00, before the
	 * 2030-03-01 start; and the recurrence type 'Weekly'.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
			JCE-112 | {JobCompositionRecurrenceRules: []}
			JCE-116 | {JobCompositionEndDate: '2030-02-28', JobCompositionEndTime: 0}
			JCE-113 | {JobCompositionRecurrenceType: 'Weekly'}
			""")
	void recurrenceTypes(String code, String fields) {
		assertFailsWith(code, fields);
	}

	/**
	 * Cases in order: no actions; two actions both named 'a'; a and b depending on each other; a
	 * Logic Block action that also carries a data export name; the type 'Email'; and
	 * skip-on-dependency-failure set on an action with no dependencies.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
			JCE-114 | []
			JCE-115 | [{JobCompositionActionName: 'a', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm'}, {JobCompositionActionName: 'a', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm'}]
			JCE-318 | [{JobCompositionActionName: 'a', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm', JobCompositionActionDependencies: 'b'}, {JobCompositionActionName: 'b', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm', JobCompositionActionDependencies: 'a'}]
			JCE-311 | [{JobCompositionActionName: 'a', JobCompositionActionType: 'Logic Block', JobCompositionActionLogicBlockName: 'Recalc', JobCompositionActionDataExportName: 'Orders'}]
			JCE-314 | [{JobCompositionActionName: 'a', JobCompositionActionType: 'Email'}]
			JCE-321 | [{JobCompositionActionName: 'a', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm', JobCompositionActionSkipOnDependencyFailure: true}]
			""")
	void actions(String code, String actions) {
		// The list replaces the helper's single export action as a whole.
		assertFailsWith(code, "{JobCompositionActions: " + actions + "}");
	}

	@Test
	void aDependencyOnAnUnknownActionNamesBothActionsInASentence() {
		NwJobComposerException e = assertThrows(NwJobComposerException.class, () -> composition("{JobCompositionActions: [{JobCompositionActionName: 'a',"
				+ " JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm', JobCompositionActionDependencies: 'ghost'}]}").validate());

		// The message names the missing dependency first and the action that lists it second.
		assertEquals("JCE-317: The action \"ghost\" named as a dependency of action \"a\" is not in this Job Composition.", e.getMessage());
	}

	/**
	 * Each mapping sits alone on Migration action 'a'. The cases are one mapping with no
	 * destinationValue, one whose record source names action 'b', which is not in the composition,
	 * and one with source type 'formula'.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
			JCE-319 | {sourceType: 'constant', sourceValue: 1, sourceValueRelated: ''}
			JCE-320 | {sourceType: 'record', sourceValue: 'b', sourceValueRelated: 'File', destinationValue: 'Input'}
			JCE-501 | {sourceType: 'formula', sourceValue: 1, sourceValueRelated: '', destinationValue: 'Input'}
			""")
	void dataMappings(String code, String mapping) {
		assertFailsWith(code, "{JobCompositionActions: [{JobCompositionActionName: 'a', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'm',"
				+ " DataMapperObject: [" + mapping + "]}]}");
	}

	private static void assertFailsWith(String code, String fields) {
		NwJobComposerException e = assertThrows(NwJobComposerException.class, () -> composition(fields).validate());
		// Only the code and colon prefix is checked; the full message is passed so a failure
		// report shows it.
		assertTrue(e.getMessage().startsWith(code + ":"), e.getMessage());
	}

	/**
	 * A valid active Recurring composition of tenant acme (daily from 2030-03-01 09:30 New York,
	 * one export) with the given top-level fields, loaded the way the program loads it.
	 */
	private static JobComposition composition(String fields) throws Exception {
		// Runs daily at 09:30 (34200000 ms) New York from 2030-03-01 with one export; a case
		// replaces the rule or action list when its fields name those keys.
		Document doc = Document.parse("{nwTenantStripe: 'acme', JobCompositionName: 'Daily', Description: 'Daily export', JobCompositionActive: true, JobCompositionRecurrenceType: 'Recurring',"
				+ " JobCompositionRunAsUserId: 'u1', JobCompositionZone: 'zone1', JobCompositionTimeZone: 'America/New_York', JobCompositionStartDate: '2030-03-01',"
				+ " JobCompositionStartTime: 34200000, JobCompositionRecurrenceRules: [{JobCompositionRecurrenceRuleFrequencyType: 'DAILY', JobCompositionRecurrenceRuleFrequencyInterval: 1}],"
				+ " JobCompositionActions: [{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders'}]}");
		doc.putAll(Document.parse(fields));
		return NwDataUtils.documentToObject(JobComposition.class, doc);
	}
}
