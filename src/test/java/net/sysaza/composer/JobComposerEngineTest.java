/*
 * Each test seeds JobCompositions through TestRecords, makes one direct call to
 * JobComposerRunnable.run(), then reads back JobCompositions and BatchJobs to check what was
 * submitted and how each record changed. composition() fixes the tenant, run-as user, zone and
 * action, so a test varies only the field it is about. setUp sets ServerId to local, and the tests
 * show that this server handles zone1 and not zone2. Other system properties, such as LocalRunId
 * and MaxCompositionsToSubmitAtOnce, are JVM-wide, and setUp reassigns only ServerId.
 */
package net.sysaza.composer;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduled engine: one run of JobComposerRunnable over the compositions stored in
 * JobCompositions.
 */
class JobComposerEngineTest {

	/**
	 * Taken once per test instance, so every seeded due time and every bound in the assertions
	 * measure from the same instant.
	 */
	private final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);

	@BeforeEach
	void setUp() throws Exception {
		TestRecords.reset();
		// Compositions in zone1 are submitted under this id and zone2 ones are not, and an unknown
		// id such as "nowhere" logs JCE-004.
		System.setProperty("ServerId", "local");
	}

	@Test
	void submitsOnlyDueCompositionsOfThisServerAndMovesTheirNextRun() throws Exception {
		// Due an hour ago, but written in +14:00 its text sorts after now.
		seed(composition("single", "Single Run", now.minusHours(1).withZoneSameInstant(ZoneOffset.ofHours(14))));
		// Ten minutes overdue at a 5-minute interval. One interval after the missed time is
		// now-5min, which is still past, so the run must move the next run past now (the check is
		// now < next < now+6min).
		seed(composition("recurring", "Recurring", now.minusMinutes(10)));
		// Due, but in a zone this server does not handle.
		seed(composition("otherZone", "Single Run", now.minusHours(1)).append("JobCompositionZone", "zone2"));
		// Held back only while LocalRunId r1 is unset. The second run in this test sets it.
		seed(composition("localRun", "Single Run", now.minusHours(1)).append("LocalRunId", "r1"));
		seed(composition("inactive", "Single Run", now.minusHours(1)).append("JobCompositionActive", false));
		// Due, but a Manual recurrence is never scheduled.
		seed(composition("manual", "Manual", now.minusHours(1)));
		// Due in an hour, but written in -12:00 its text sorts before now.
		seed(composition("notDue", "Single Run", now.plusHours(1).withZoneSameInstant(ZoneOffset.ofHours(-12))));
		// Snapshot taken so the skipped compositions can be compared whole after the run.
		Map<String, Document> before = compositions();

		// Called on this thread without a scheduler, so the run has finished when the assertions
		// start.
		new JobComposerEngineImpl.JobComposerRunnable().run();

		// Sorted names, so submission order does not matter. Both offset-written due times are
		// judged by instant, not by text.
		assertEquals(List.of("recurring", "single"), batchJobNames());
		Map<String, Document> after = compositions();
		for (String untouched : List.of("otherZone", "localRun", "inactive", "manual", "notDue")) {
			// Whole-document equality shows the run wrote nothing to a composition it skipped.
			assertEquals(before.get(untouched), after.get(untouched), untouched);
		}
		Document single = after.get("single");
		// A submitted Single Run is deactivated and loses its next run, so a later run cannot
		// submit it again.
		assertFalse(single.getBoolean("JobCompositionActive"));
		assertFalse(single.containsKey("JobCompositionNextRunDateTime"));
		assertSubmitted(single);
		Document recurring = after.get("recurring");
		assertTrue(recurring.getBoolean("JobCompositionActive"));
		ZonedDateTime nextRun = NwDateUtils.toZonedDateTime(recurring.getString("JobCompositionNextRunDateTime"));
		assertTrue(nextRun.isAfter(now) && nextRun.isBefore(now.plusMinutes(6)), nextRun.toString());
		assertSubmitted(recurring);

		// batchJobNames() reads every BatchJobs record, including the two from the first run.
		// Single is now inactive and recurring is no longer due, so the only name added is
		// localRun.
		System.setProperty("LocalRunId", "r1");
		new JobComposerEngineImpl.JobComposerRunnable().run();

		assertEquals(List.of("localRun", "recurring", "single"), batchJobNames());
	}

	@Test
	void pausedZoneLeavesTheCompositionAsItWas() throws Exception {
		// Matches the {Zone, Paused: true} query of ZoneStatusCacheManager for zone1.
		TestRecords.seed("ZoneStatus", "{nwId: 'zs1', Zone: 'zone1', Paused: true}");
		seed(composition("single", "Single Run", now.minusHours(1)));
		Map<String, Document> before = compositions();

		new JobComposerEngineImpl.JobComposerRunnable().run();

		// The due composition is left exactly as it was, neither submitted nor marked failed, so
		// it stays due for a run after the pause.
		assertEquals(before, compositions());
		assertEquals(List.of(), batchJobNames());
	}

	@Test
	void invalidCompositionIsRecordedAsFailedAndDeactivated() throws Exception {
		Document noRunAsUser = composition("single", "Single Run", now.minusHours(1));
		// Without a run-as user the composition fails validation (JCE-102) before anything is
		// submitted.
		noRunAsUser.remove("JobCompositionRunAsUserId");
		seed(noRunAsUser);

		new JobComposerEngineImpl.JobComposerRunnable().run();

		Document stored = compositions().get("single");
		assertFalse(stored.getBoolean("JobCompositionActive"));
		// No submission id, because no batch job was created.
		assertFalse(stored.containsKey("JobCompositionLastSubmissionId"));
		assertEquals("Failed to Submit", stored.getString("JobCompositionLastSubmissionStatus"));
		Document submission = stored.getList("JobCompositionRecentSubmissions", Document.class).get(0);
		assertEquals("Scheduled", submission.getString("JobCompositionRecentSubmissionType"));
		assertTrue(submission.get("JobCompositionRecentSubmissionErrors").toString().contains("JCE-102"), submission.toJson());
		assertEquals(List.of(), batchJobNames());
		// Reads through the JobComposition model as well as the raw document, with the system
		// context, to show the model sees it as inactive.
		try (NwContext ctx = NwSystemContext.getSysCtx(); NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN)) {
			assertFalse(JobComposition.load(connection, "single").isActive());
		}
	}

	@Test
	void submitsNoMoreThanMaxCompositionsToSubmitAtOnce() throws Exception {
		seed(composition("first", "Single Run", now.minusHours(1)));
		// Both compositions are due, so only the limit below can hold one back.
		seed(composition("second", "Single Run", now.minusHours(2)));
		System.setProperty("MaxCompositionsToSubmitAtOnce", "1");

		new JobComposerEngineImpl.JobComposerRunnable().run();

		// With a limit of 1, exactly one job is submitted.
		assertEquals(1, batchJobNames().size());
		// The submitted Single Run was deactivated, so the one still active is the composition
		// left for a later run.
		assertEquals(1, compositions().values().stream().filter(doc -> doc.getBoolean("JobCompositionActive")).count());
	}

	@Test
	void shutdownModeSubmitsNothing() throws Exception {
		seed(composition("single", "Single Run", now.minusHours(1)));
		// Shutdown mode is set while a composition is due, so an empty BatchJobs shows the mode
		// alone stopped the submission.
		ConfigProperties.setShutdownMode(true);

		new JobComposerEngineImpl.JobComposerRunnable().run();

		assertEquals(List.of(), batchJobNames());
	}

	@Test
	void unknownServerIdLogsJce004() {
		System.setProperty("ServerId", "nowhere");
		// The JCE-004 message is expected on System.err. The original stream is kept and restored
		// in finally, so a failing run cannot leave stderr redirected.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			new JobComposerEngineImpl.JobComposerRunnable().run();
		} finally {
			System.setErr(err);
		}

		// Checks the key, which NwException puts in front of every message as "key: text".
		assertTrue(log.toString().contains("JCE-004"), log.toString());
	}

	@Test
	void aRuntimeFailureStaysInTheRunSoTheSchedulerKeepsIt() {
		// A non-numeric limit is meant to make the run fail while reading it, and
		// assertDoesNotThrow checks that the failure is caught inside run().
		System.setProperty("MaxCompositionsToSubmitAtOnce", "many");

		assertDoesNotThrow(new JobComposerEngineImpl.JobComposerRunnable()::run);
	}

	@Test
	void rowLockedByAnotherTransactionIsSkippedUntilTheLockIsGone() throws Exception {
		seed(composition("single", "Single Run", now.minusHours(1)));
		JobComposerEngineImpl.JobComposerRunnable runnable = new JobComposerEngineImpl.JobComposerRunnable();
		// A second JDBC connection with autocommit off keeps the FOR UPDATE row lock until it
		// rolls back.
		try (Connection other = DriverManager.getConnection(ConfigProperties.getProperty("DbUrl"), "postgres", "")) {
			other.setAutoCommit(false);
			PreparedStatement lock = other.prepareStatement("SELECT doc FROM nw_records WHERE table_name = 'JobCompositions' AND nw_id = ? FOR UPDATE");
			lock.setString(1, "single");
			lock.executeQuery();

			// The preemptive timeout aborts run() if it blocks on the lock, so passing means the
			// locked row was skipped rather than waited for.
			assertTimeoutPreemptively(Duration.ofSeconds(20), runnable::run);
			assertEquals(List.of(), batchJobNames());
			// Rolling back releases the row lock.
			other.rollback();
		}

		// The same runnable instance now finds the unlocked, still-due composition and submits it.
		runnable.run();

		assertEquals(List.of("single"), batchJobNames());
	}

	/**
	 * A composition of tenant acme run as u1 in zone1 that exports "Orders", starting 2026-12-01
	 * 09:00 New York; a Recurring one runs every 5 minutes.
	 */
	private static Document composition(String name, String recurrenceType, ZonedDateTime nextRun) {
		// JobCompositionStartTime is milliseconds into the day: 32400000 / 3600000 = 9, i.e.
		// 09:00.
		Document doc = Document.parse("{nwTenantStripe: 'acme', Description: 'Export orders', JobCompositionActive: true, JobCompositionRunAsUserId: 'u1',"
				+ " JobCompositionZone: 'zone1', JobCompositionTimeZone: 'America/New_York', JobCompositionStartDate: '2026-12-01', JobCompositionStartTime: 32400000,"
				+ " JobCompositionActions: [{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders'}]}");
		// nwId is set equal to the name, so compositions(), batchJobNames() and assertSubmitted
		// can all find a composition by name.
		doc.append("nwId", name).append("JobCompositionName", name).append("JobCompositionRecurrenceType", recurrenceType)
				.append("JobCompositionNextRunDateTime", NwDateUtils.toISODateTime(nextRun));
		if (recurrenceType.equals("Recurring")) {
			// MINUTELY with interval 5 gives the 5-minute recurrence that the first test's bound
			// relies on.
			doc.append("JobCompositionRecurrenceRules", List.of(new Document("JobCompositionRecurrenceRuleFrequencyType", "MINUTELY").append("JobCompositionRecurrenceRuleFrequencyInterval", 5)));
		}
		return doc;
	}

	private static void seed(Document composition) throws Exception {
		TestRecords.seed("JobCompositions", composition.toJson());
	}

	private static Map<String, Document> compositions() throws Exception {
		// Keyed by nwId. A second record with the same nwId would replace the first in the map.
		Map<String, Document> byNwId = new HashMap<>();
		for (Document doc : TestRecords.records("JobCompositions")) {
			byNwId.put(doc.getString("nwId"), doc);
		}
		return byNwId;
	}

	private static List<String> batchJobNames() throws Exception {
		// All batch jobs since the reset, sorted so the result does not depend on insertion order.
		return TestRecords.records("BatchJobs").stream().map(job -> job.getString("JobCompositionName")).sorted().toList();
	}

	/**
	 * One scheduled submission recorded as Submitted, whose id is the one its batch job carries.
	 */
	private static void assertSubmitted(Document composition) throws Exception {
		String submissionId = composition.getString("JobCompositionLastSubmissionId");
		assertEquals("Submitted", composition.getString("JobCompositionLastSubmissionStatus"));
		List<Document> recent = composition.getList("JobCompositionRecentSubmissions", Document.class);
		assertEquals(1, recent.size());
		// The recorded submission and the last-submission id must be the same.
		assertEquals(submissionId, recent.get(0).getString("JobCompositionRecentSubmissionId"));
		assertEquals("Scheduled", recent.get(0).getString("JobCompositionRecentSubmissionType"));
		// A batch job carries the composition's name, and composition() makes that equal to nwId.
		// orElseThrow fails the test when no job was created.
		Document batchJob = TestRecords.records("BatchJobs").stream().filter(job -> job.getString("JobCompositionName").equals(composition.getString("nwId"))).findFirst().orElseThrow();
		assertEquals(submissionId, batchJob.getString("JobCompositionSubmissionId"));
	}
}
