/*
 * Each test writes its input document to a temp JSON file and passes JobComposerMain.run the
 * method type, the file, jdoe, acme, zone1 and, when given, a lifecycle. It captures what the call
 * prints. A successful call returns 0 and prints a JSON document, which call() parses. A failing
 * call returns 1 and writes the error code to stderr, which assertFails() checks. The tests cover
 * defaults, next-run computation in validation, how deserialization failures map to JCE codes, and
 * run-now refusals and submission.
 */
package net.sysaza.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.utilities.NwDateUtils;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The three Job Composer system library calls, made through JobComposerMain as jdoe of tenant
 * acme in zone1.
 */
class JobComposerSystemLibraryTest {

	private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

	/**
	 * JUnit creates this directory for the test and removes it afterwards, so the temp input files
	 * need no cleanup.
	 */
	@TempDir
	Path dir;

	/** What the last call printed to System.out and System.err. */
	private String out;
	private String err;

	@BeforeEach
	void setUp() throws Exception {
		TestRecords.reset();
	}

	@Test
	void defaultsComeFromTheCaller() throws Exception {
		// The input is empty, so every expected value below comes from the caller or from the Dev
		// lifecycle argument.
		Document result = call("JOB_COMPOSER_FORM_INIT_SET_DEFAULTS", new Document(), "Dev");

		assertEquals("America/New_York", result.getString("JobCompositionTimeZone"));
		assertEquals("zone1", result.getString("JobCompositionZone"));
		assertEquals("Dev", result.getString("Lifecycle"));
		assertEquals("u1", result.getString("JobCompositionRunAsUserId"));
	}

	@Test
	void validateSetsTheNextRunOfARecurringCompositionToItsStart() throws Exception {
		Document result = call("JOB_COMPOSER_VALIDATE_JOB_COMPOSITION", composition("Recurring"), null);

		// 32400000 ms is 09:00 on 2030-01-01 in New York. January is standard time, so the offset
		// is -05:00.
		assertEquals("2030-01-01T09:00:00-05:00", result.getString("JobCompositionNextRunDateTime"));
	}

	@Test
	void validateForcedIntoTheFutureSetsTheNextOccurrenceAfterNow() throws Exception {
		// Captured before the call, so any next run the call computes must come after it.
		ZonedDateTime before = ZonedDateTime.now(NEW_YORK);
		Document pastStart = composition("Recurring").append("JobCompositionStartDate", "2020-01-01").append("JobCompositionForceInitialRunInFuture", true);

		Document result = call("JOB_COMPOSER_VALIDATE_JOB_COMPOSITION", pastStart, null);

		ZonedDateTime nextRun = NwDateUtils.toZonedDateTime(result.getString("JobCompositionNextRunDateTime")).withZoneSameInstant(NEW_YORK);
		// The start date is in the past and the recurrence is daily, so the next 09:00 after the
		// call falls within a day of it. The time of day must stay 09:00.
		assertTrue(nextRun.isAfter(before) && !nextRun.isAfter(before.plusDays(1)), nextRun.toString());
		assertEquals(LocalTime.of(9, 0), nextRun.toLocalTime());
	}

	@Test
	void validateSetsTheNextRunOfASingleRunToItsStart() throws Exception {
		Document result = call("JOB_COMPOSER_VALIDATE_JOB_COMPOSITION", composition("Single Run"), null);

		assertEquals("2030-01-01T09:00:00-05:00", result.getString("JobCompositionNextRunDateTime"));
	}

	@Test
	void validateRejectsACompositionWithoutName() throws Exception {
		assertFails("JOB_COMPOSER_VALIDATE_JOB_COMPOSITION", composition("Recurring").append("JobCompositionName", ""), "JCE-100");
	}

	@ParameterizedTest
	@CsvSource(nullValues = "absent", value = { "JobCompositionActive, \"yes\", JCE-400", "Description, absent, JCE-401", "JobCompositionName, null, JCE-402" })
	void validateMapsDeserializationFailures(String key, String json, String code) throws Exception {
		Document doc = composition("Recurring");
		if (json == null) {
			doc.remove(key);
		} else {
			// Wrapping the value as {v: ...} lets Document.parse build a BSON value from one JSON
			// token.
			doc.put(key, Document.parse("{v: " + json + "}").get("v"));
		}

		assertFails("JOB_COMPOSER_VALIDATE_JOB_COMPOSITION", doc, code);
		// The failing field's key must reach the error output, as deserialization failures carry
		// the keys of the failing fields.
		assertTrue(err.contains(key), err);
	}

	@Test
	void runNowRefusesAnInactiveComposition() throws Exception {
		assertFails("JOB_COMPOSER_RUN_NOW", composition("Manual").append("JobCompositionActive", false), "JCE-600");
	}

	@Test
	void runNowRefusesARunAsUserOfAnotherTenant() throws Exception {
		// u3 is rejected with JCE-603 (a run-as user of another tenant).
		assertFails("JOB_COMPOSER_RUN_NOW", composition("Manual").append("JobCompositionRunAsUserId", "u3"), "JCE-603");
		// The refusal comes before any batch job is created.
		assertEquals(List.of(), TestRecords.records("BatchJobs"));
	}

	@Test
	void runNowSubmitsAndReturnsTheSubmission() throws Exception {
		// A Manual composition has no time zone, start or rules, so it is run only on request.
		Document result = call("JOB_COMPOSER_RUN_NOW", composition("Manual"), null);

		List<Document> batchJobs = TestRecords.records("BatchJobs");
		assertEquals(1, batchJobs.size());
		String submissionId = result.getString("JobCompositionLastSubmissionId");
		assertEquals(batchJobs.get(0).getString("JobCompositionSubmissionId"), submissionId);
		assertEquals("Submitted", result.getString("JobCompositionLastSubmissionStatus"));
		Document recent = result.getList("JobCompositionRecentSubmissions", Document.class).get(0);
		assertEquals(submissionId, recent.getString("JobCompositionRecentSubmissionId"));
		// Manual, where the engine's scheduled submissions are recorded as Scheduled.
		assertEquals("Manual", recent.getString("JobCompositionRecentSubmissionType"));
	}

	/**
	 * An active composition of tenant acme run as u1 in zone1 that exports "Orders"; a Single Run
	 * or Recurring one starts 2030-01-01 09:00 New York, a Recurring one runs daily.
	 */
	private static Document composition(String recurrenceType) {
		Document doc = Document.parse("{nwId: 'jc1', nwTenantStripe: 'acme', JobCompositionName: 'Nightly', Description: 'Export orders', JobCompositionActive: true,"
				+ " JobCompositionRunAsUserId: 'u1', JobCompositionZone: 'zone1',"
				+ " JobCompositionActions: [{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders'}]}");
		doc.append("JobCompositionRecurrenceType", recurrenceType);
		// Time fields are left out for Manual, matching the composition that run-now is given.
		if (!recurrenceType.equals("Manual")) {
			doc.append("JobCompositionTimeZone", "America/New_York").append("JobCompositionStartDate", "2030-01-01").append("JobCompositionStartTime", 32400000);
		}
		if (recurrenceType.equals("Recurring")) {
			doc.append("JobCompositionRecurrenceRules", List.of(new Document("JobCompositionRecurrenceRuleFrequencyType", "DAILY").append("JobCompositionRecurrenceRuleFrequencyInterval", 1)));
		}
		return doc;
	}

	/**
	 * Makes the call as jdoe of acme in zone1 and returns the document it prints.
	 */
	private Document call(String methodType, Document input, String lifecycle) throws Exception {
		// stderr is the failure message, so a nonzero exit shows why the call failed.
		assertEquals(0, run(methodType, input, lifecycle), err);
		return Document.parse(out);
	}

	private void assertFails(String methodType, Document input, String code) throws Exception {
		assertEquals(1, run(methodType, input, null));
		assertTrue(err.contains(code), err);
	}

	private int run(String methodType, Document input, String lifecycle) throws Exception {
		Path file = Files.writeString(Files.createTempFile(dir, "composition", ".json"), input.toJson());
		// The lifecycle is sent as a sixth argument only when present, so most calls use five.
		String[] args = lifecycle == null ? new String[] { methodType, file.toString(), "jdoe", "acme", "zone1" }
				: new String[] { methodType, file.toString(), "jdoe", "acme", "zone1", lifecycle };
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		PrintStream systemErr = System.err;
		// Only stderr is swapped globally. Standard output goes to the PrintStream passed to run.
		System.setErr(new PrintStream(errBytes, true));
		try {
			return JobComposerMain.run(args, new PrintStream(outBytes, true));
		} finally {
			System.setErr(systemErr);
			// Assigned in finally, so out and err hold what was printed even when run throws.
			out = outBytes.toString();
			err = errBytes.toString();
		}
	}
}
