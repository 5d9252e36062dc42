/*
 * Drives submitToBatchJobs against the database that TestRecords empties and reseeds before every
 * test, then reads back the BatchJobs and Notifications it wrote. The helper loads a Manual
 * composition run as u1 in zone1. ACTIONS chains all eight action types through named
 * dependencies, so the tests can check job types, dependency ids, resolved parameters and data
 * mappings. Single-export variants check notifications, run-as delegation, the cap on recent
 * submissions and paused zones. Failures are caused by renaming one looked-up name so that its
 * seeded lookup misses.
 */
package net.sysaza.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Submitting a composition's actions as batch jobs: one job per action in
 * dependency order, data mappings, errors per action, the run-as user, recent submissions,
 * notifications and paused zones.
 */
class JobCompositionSubmissionTest {

	/**
	 * Data Export action whose name 'Orders' matches the seeded DataExports record exp1.
	 */
	private static final String EXPORT = "{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders'}";

	/**
	 * The eight action types, later ones depending on earlier ones; import carries a data mapping
	 * of each source type of both layouts.
	 */
	private static final String ACTIONS = "[" + EXPORT + ", {JobCompositionActionName: 'import', JobCompositionActionType: 'Data Import', JobCompositionActionDataImportName: 'Prices',"
			+ " JobCompositionActionDependencies: 'export', DataMapperObject: [{sourceType: 'constant', sourceValue: 42, sourceValueRelated: '', destinationValue: 'Limit'},"
			+ " {sourceType: 'record', sourceValue: 'export', sourceValueRelated: 'FileName', destinationValue: 'InputFile'},"
			+ " {sourceType: 'reserved', sourceValue: 'COMPOSER_SUBMISSION_ID', sourceValueRelated: '', destinationValue: 'RunId'},"
			+ " {sourceType: 'Constant', sourceConstant: 'full', sourceActionName: '', sourceActionField: '', sourceSystemValue: '', destinationField: 'Mode'},"
			+ " {sourceType: 'Action Output', sourceConstant: '', sourceActionName: 'export', sourceActionField: 'RowCount', sourceSystemValue: '', destinationField: 'Rows'},"
			+ " {sourceType: 'System Value', sourceConstant: '', sourceActionName: '', sourceActionField: '', sourceSystemValue: 'COMPOSER_SUBMISSION_ID', destinationField: 'OldRunId'}]},"
			+ " {JobCompositionActionName: 'recalc', JobCompositionActionType: 'Logic Block', JobCompositionActionLogicBlockName: 'Recalc',"
			+ " JobCompositionActionLogicBlockDrivingDocument: {dataItemValue: 'order1'}, JobCompositionActionDependencies: 'import'},"
			+ " {JobCompositionActionName: 'migrate', JobCompositionActionType: 'Migration', JobCompositionActionMigrationId: 'mig1'},"
			+ " {JobCompositionActionName: 'report', JobCompositionActionType: 'Report', JobCompositionActionReportAppName: 'Sales', JobCompositionActionReportVersion: 'Q4',"
			+ " JobCompositionActionDependencies: 'recalc,migrate'},"
			+ " {JobCompositionActionName: 'generate', JobCompositionActionType: 'Data Generation', JobCompositionActionDataGeneratorName: 'gen1', JobCompositionActionDependencies: 'report'},"
			+ " {JobCompositionActionName: 'train', JobCompositionActionType: 'Train Model', JobCompositionActionModelDefName: 'model1', JobCompositionActionDependencies: 'generate,export'},"
			+ " {JobCompositionActionName: 'template', JobCompositionActionType: 'Instantiate Template', TemplateAppName: 'Sales', TemplateNwId: 'tpl1', JobCompositionActionDependencies: 'train'}]";

	@BeforeEach
	void setUp() throws Exception {
		// Submissions append BatchJobs and Notifications that the tests count, so every test
		// starts from the same seeded records.
		TestRecords.reset();
	}

	@Test
	void queuesOneBatchJobPerActionAfterItsDependencies() throws Exception {
		JobComposition composition = composition(ACTIONS, "{}");

		// Returns true when jobs were queued; the paused-zone test shows false when nothing was.
		assertTrue(composition.submitToBatchJobs(false, true));

		Map<String, Document> jobs = jobsByAction();
		// Each action type maps to its own batch job type, with one job per action name.
		assertEquals(Map.of("export", "V2_DATA_EXPORT", "import", "V2_DATA_IMPORT", "recalc", "LOGIC_BLOCK", "migrate", "MIGRATION", "report", "REPORT", "generate", "DATA_GENERATION",
				"train", "TRAIN_MODEL", "template", "INSTANTIATE_TEMPLATE"), jobs.values().stream().collect(Collectors.toMap(job -> job.getString("ActionName"), job -> job.getString("BatchJobType"))));
		// Dependencies hold the nwIds of the prerequisite batch jobs; this map turns them back
		// into action names so the expected lists can name actions.
		Map<String, String> actionOfJob = jobs.values().stream().collect(Collectors.toMap(job -> job.getString("nwId"), job -> job.getString("ActionName")));
		// Lists compare in order, so a job's dependencies keep the order of its comma list:
		// 'recalc,migrate' gives [recalc, migrate], and an action without dependencies gets an
		// empty list.
		assertEquals(Map.of("export", List.of(), "import", List.of("export"), "recalc", List.of("import"), "migrate", List.of(), "report", List.of("recalc", "migrate"),
				"generate", List.of("report"), "train", List.of("generate", "export"), "template", List.of("train")),
				jobs.values().stream().collect(Collectors.toMap(job -> job.getString("ActionName"), job -> job.getList("Dependencies", String.class).stream().map(actionOfJob::get).toList())));
		// Lookups by name resolve to the seeded nwIds: the export name Orders gives exp1.
		assertEquals("exp1", jobs.get("export").get("Parameters", Document.class).getString("DataExportNwId"));
		// The logic block's driving document value order1 becomes the job's JobDataId.
		assertEquals("order1", jobs.get("recalc").get("Parameters", Document.class).getString("JobDataId"));
		// Report version Q4 is found in SalesVersions, the TableSchema of the seeded Sales
		// application, and its record sv1 becomes the report parameters.
		assertEquals("sv1", jobs.get("report").get("Parameters", Document.class).get("ReportParameters", Document.class).getString("nwId"));
		// Every job carries the same submission id and the run-as user's name, which is jdoe for
		// u1.
		for (Document job : jobs.values()) {
			assertEquals(composition.getLastSubmissionId(), job.getString("JobCompositionSubmissionId"));
			assertEquals("jdoe", job.getString("UserName"));
		}
		assertEquals("Submitted", composition.getLastSubmissionStatus());
		// A clean submission records an empty errors document, not null, in the newest
		// recent-submission entry.
		assertEquals(new Document(), composition.getRecentSubmissions().get(0).getErrors());
	}

	@Test
	void dataMappingsOfBothLayoutsAreResolvedIntoTheBatchJob() throws Exception {
		JobComposition composition = composition(ACTIONS, "{}");

		composition.submitToBatchJobs(false, true);

		Map<String, Document> jobs = jobsByAction();
		String exportJob = jobs.get("export").getString("nwId");
		String submission = composition.getLastSubmissionId();
		// Both layouts resolve to one shape, in mapping order. Constants become Value, and record
		// or Action Output sources become the export job's nwId plus a Field.
		// COMPOSER_SUBMISSION_ID becomes this submission's id.
		assertEquals(List.of(new Document("Value", 42).append("Destination", "Limit"),
				new Document("BatchJobId", exportJob).append("Field", "FileName").append("Destination", "InputFile"),
				new Document("Value", submission).append("Destination", "RunId"),
				new Document("Value", "full").append("Destination", "Mode"),
				new Document("BatchJobId", exportJob).append("Field", "RowCount").append("Destination", "Rows"),
				new Document("Value", submission).append("Destination", "OldRunId")), jobs.get("import").getList("DataMappings", Document.class));
	}

	/**
	 * Each row renames one looked-up name in ACTIONS so that exactly that action's lookup fails;
	 * replace is case-sensitive, so 'Recalc' leaves 'recalc' alone.
	 */
	@ParameterizedTest(name = "{3}")
	@CsvSource(delimiter = '|', textBlock = """
			Recalc | Nope   | recalc | JCE-601: The Logic Block "Nope" does not exist in the zone "zone1".
			order1 | order9 | recalc | JCE-602: The driver record "order9" was not found in the table "Orders".
			Orders | Nope   | export | SYS-002: No record was found in DataExports for DataExportName Nope.
			""")
	void aFailingActionFailsAloneAndTheFailureIsRecordedAndNotified(String name, String unknownName, String action, String message) throws Exception {
		JobComposition composition = composition(ACTIONS.replace(name, unknownName), "{}");

		composition.submitToBatchJobs(false, true);

		Map<String, Document> jobs = jobsByAction();
		// Seven jobs of eight: only the failing action is missing, so actions that depend on it,
		// such as import after export, are still queued.
		assertEquals(7, jobs.size());
		assertFalse(jobs.containsKey(action));
		JobCompositionSubmissionInfo submission = composition.getRecentSubmissions().get(0);
		assertEquals("Failed to Submit", submission.getStatus());
		// Errors are keyed by a sentence naming the composition and the action, with the exception
		// messages as a bracketed list.
		assertEquals(new Document("Error Submitting Job Composition: Nightly. Error submitting Action " + action, "[" + message + "]"), submission.getErrors());
		List<Document> notifications = TestRecords.records("Notifications");
		// One Error notification goes to the run-as user, even though success notification is off.
		assertEquals(1, notifications.size());
		assertEquals("Error", notifications.get(0).getString("MessageStatus"));
		assertEquals("jdoe", notifications.get(0).getString("UserName"));
	}

	@Test
	void successIsNotifiedOnlyWhenTheCompositionAsksForIt() throws Exception {
		composition("[" + EXPORT + "]", "{}").submitToBatchJobs(false, true);
		// The database is not reset between these two submissions, so the single notification read
		// below comes only from the second.
		assertEquals(List.of(), TestRecords.records("Notifications"));

		composition("[" + EXPORT + "]", "{JobCompositionNotifyOnCompositionSubmission: true}").submitToBatchJobs(false, true);

		List<Document> notifications = TestRecords.records("Notifications");
		assertEquals(1, notifications.size());
		assertEquals("Success", notifications.get(0).getString("MessageStatus"));
		assertEquals("Successfully submitted Job Composition 'Nightly'.", notifications.get(0).getString("Message"));
	}

	@Test
	void aDeactivatedRunAsUserIsReplacedByItsActiveDelegate() throws Exception {
		// u2 is seeded inactive with delegate u1, so both the job and the recorded submitter
		// become u1's name, jdoe.
		JobComposition composition = composition("[" + EXPORT + "]", "{JobCompositionRunAsUserId: 'u2'}");

		composition.submitToBatchJobs(false, true);

		assertEquals("jdoe", TestRecords.records("BatchJobs").get(0).getString("UserName"));
		// Read through objectToDocument, so the assertion checks the stored key
		// JobCompositionRecentSubmissionSubmittedByUser.
		Document submission = NwDataUtils.objectToDocument(composition).getList("JobCompositionRecentSubmissions", Document.class).get(0);
		assertEquals("jdoe", submission.getString("JobCompositionRecentSubmissionSubmittedByUser"));
	}

	@Test
	void recentSubmissionsKeepTheNewestHundred() throws Exception {
		// Already 100 entries, old0 first and old99 last.
		String old = IntStream.range(0, 100).mapToObj(i -> "{JobCompositionRecentSubmissionId: 'old" + i + "'}").collect(Collectors.joining(", "));
		JobComposition composition = composition("[" + EXPORT + "]", "{JobCompositionRecentSubmissions: [" + old + "]}");

		composition.submitToBatchJobs(false, true);

		List<JobCompositionSubmissionInfo> recent = composition.getRecentSubmissions();
		// The new submission goes to the front and the list is cut back to 100 from the end,
		// dropping old99, so old98 is last.
		assertEquals(100, recent.size());
		assertEquals(composition.getLastSubmissionId(), recent.get(0).getSubmissionId());
		assertEquals("old98", recent.get(99).getSubmissionId());
	}

	@Test
	void aPausedZoneSubmitsNothing() throws Exception {
		// Pauses zone1, the composition's zone.
		TestRecords.seed("ZoneStatus", "{nwId: 'zs1', Zone: 'zone1', Paused: true}");
		JobComposition composition = composition("[" + EXPORT + "]", "{}");

		// Nothing is queued and no recent-submission entry is made; the list stays null, as it was
		// on load.
		assertFalse(composition.submitToBatchJobs(false, true));

		assertEquals(List.of(), TestRecords.records("BatchJobs"));
		assertNull(composition.getRecentSubmissions());
	}

	/**
	 * An active Manual composition of tenant acme, run as u1 in zone1, with the given actions and
	 * top-level fields, loaded the way the program loads it.
	 */
	private static JobComposition composition(String actions, String fields) throws Exception {
		// A Manual composition needs no start or rules; fields overrides top-level keys through
		// putAll.
		Document doc = Document.parse("{nwTenantStripe: 'acme', JobCompositionName: 'Nightly', Description: 'Every action type', JobCompositionActive: true,"
				+ " JobCompositionRecurrenceType: 'Manual', JobCompositionRunAsUserId: 'u1', JobCompositionZone: 'zone1', JobCompositionActions: " + actions + "}");
		doc.putAll(Document.parse(fields));
		return NwDataUtils.documentToObject(JobComposition.class, doc);
	}

	private static Map<String, Document> jobsByAction() throws Exception {
		// Collectors.toMap throws on a duplicate key, so two jobs for one action fail here.
		return TestRecords.records("BatchJobs").stream().collect(Collectors.toMap(job -> job.getString("ActionName"), job -> job));
	}
}
