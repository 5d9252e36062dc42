/*
 * Runs Job Composer on a single scheduled background thread. start schedules the runnable at a
 * fixed delay in minutes, and each run looks up this server's zones, then finds due, active
 * compositions for those zones and submits them to Batch Jobs. A run first collects matching nwIds
 * with a streamed query. It then re-reads each id on its own connection with a row lock that skips
 * rows already locked, so concurrent pollers pass over a composition another one holds. A
 * composition that throws while being converted, validated or submitted is set inactive and given
 * an error entry in its recent submissions.
 */
package net.sysaza.composer;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class JobComposerEngineImpl extends JobComposerEngine {

	/**
	 * Guards start and stop so the runnable is scheduled at most once while started; both methods
	 * are synchronized, so check and set happen together.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);
	/**
	 * One thread, so runs never overlap; fixed-delay scheduling also waits for a run to finish
	 * before timing the next one.
	 */
	private final ScheduledExecutorService composerScheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("JobComposer-")); //$NON-NLS-1$
	private final JobComposerRunnable jobComposerRunnable = new JobComposerRunnable();

	@Override
	public synchronized void start() {
		if (!started.get()) {
			// Initial delay and period come from JCConstants and are read as minutes.
			composerScheduler.scheduleWithFixedDelay(jobComposerRunnable, JCConstants.JC_ENGINE_INITIAL_DELAY_BETWEEN_RUNS, JCConstants.JC_ENGINE_DELAY_BETWEEN_RUNS, TimeUnit.MINUTES);
			started.set(true);
		}
	}

	@Override
	public synchronized void stop() {
		if (started.get()) {
			started.set(false);
			composerScheduler.shutdown();
			try {
				// Waits at most 10 seconds; a run still going after that is not cancelled, since
				// shutdown rather than shutdownNow is used.
				composerScheduler.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				NwServerLogger.fatal("Failed to terminate Job Composer Engine: " + ex.getMessage()); //$NON-NLS-1$
				// Restores the interrupt flag so the caller's thread can still see the interrupt.
				Thread.currentThread().interrupt();
			}
		}
	}

	static class JobComposerRunnable implements Runnable {

		/**
		 * Cached between runs: loadZones only fills it while null, so a looked-up or injected
		 * list, even an empty one, is reused by later runs.
		 */
		private List<String> zones = null;

		@Override
		public void run() {
			// Skips the whole run during server shutdown; processJobCompositions checks this again
			// before touching the database.
			if (ConfigProperties.getShutdownMode()) {
				return;
			}
			try {
				loadZones();
				processJobCompositions();
			} catch (NwException e) {
				NwServerLogger.error("Scheduled thread for Job Composer error: ", e); //$NON-NLS-1$
				NwException.logError(e);
			} catch (RuntimeException e) {
				// Caught so that the scheduled executor keeps running later runs.
				NwServerLogger.error("Scheduled thread for Job Composer error: ", e); //$NON-NLS-1$
			}
		}

		/**
		 * Sets the zones directly; because the field is then non-null, a later loadZones call does
		 * no server lookup.
		 */
		public void processJobCompositions(List<String> zones) throws NwException {
			this.zones = zones;
			processJobCompositions();
		}

		public void processJobCompositions() throws NwException {
			NwServerLogger.debug(() -> "Job Composer: processJobCompositions() called."); //$NON-NLS-1$
			int submissionCount = 0;
			int successCount = 0;
			int failedCount = 0;

			// Caps submissions per run; with the default of 1000, the loop stops after the 1000th
			// counted submission and the rest wait for the next run.
			int maxCompositionsToSubmitAtOnce = ConfigProperties.getProperty(Integer.class, "MaxCompositionsToSubmitAtOnce", 1000); //$NON-NLS-1$

			// A set, so an nwId returned twice by the streamed query is processed only once.
			Set<String> nwIds = new HashSet<>();
			if (!ConfigProperties.getShutdownMode()) {
				try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
					try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, JCConstants.JC_TABLE_BDMTYPE)) {
						// Get a list of JobCompositions that are Active, have a Next Run Date Time that has already passed, and match the zone list for processing
						NwDbQueryStatementLowLevelBuilder queryBuilder = new NwDbQueryStatementLowLevelBuilder(nwCtx, JobComposition.TABLE_ENTRY).setFilterCriteria(buildFilterCriteria())
								.setFieldTypeMap(JobComposition.FIELD_TYPE_MAP).setSkipTenancy(true).setStreamMode(true);
						try (NwDbQueryResultSet queryResult = queryBuilder.build().execute(connection)) {
							while (queryResult.hasNext()) {
								nwIds.add(queryResult.next().getString("nwId")); //$NON-NLS-1$
							}
						}
					}
				}

				// Each id gets its own context and connection, so the commit below covers one
				// composition only.
				for (String nwId : nwIds) {
					try (NwContext nwCtx = NwSystemContext.getSysCtx()) {
						// Find (and lock), then submit each Job Composition to Batch Jobs
						try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, JCConstants.JC_TABLE_BDMTYPE)) {
							// The filter is rebuilt with a fresh current time and narrowed to this
							// id, so a composition changed or submitted since the first query no
							// longer matches; locked rows are skipped instead of waited on.
							NwDbQueryStatementLowLevelBuilder queryBuilder = new NwDbQueryStatementLowLevelBuilder(nwCtx, JobComposition.TABLE_ENTRY).setFilterCriteria(buildFilterCriteria().append("nwId", nwId)) //$NON-NLS-1$
									.setFieldTypeMap(JobComposition.FIELD_TYPE_MAP).setForUpdate(true).setSkipTenancy(true).setSkipLocked(true).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);

							compositionHandled: {
								try (NwDbQueryResultSet queryResult = queryBuilder.build().execute(connection)) {
									if (!queryResult.hasNext()) {
										// No row means another worker holds the lock or the
										// composition is no longer due; leaving the block still
										// reaches the commit.
										break compositionHandled;
									}
									Document compositionDoc = queryResult.next();
									try {
										JobComposition composition = NwDataUtils.documentToObject(JobComposition.class, compositionDoc);
										composition.validate();
										// Only a true result is counted and saved; a false result
										// falls through to the continue below, which skips the
										// commit and the cap check.
										boolean submitted = composition.submitToBatchJobs(true, false);
										if (submitted) {
											submissionCount++;
											// Submissions with any status other than "Submitted"
											// still count toward the cap, as failures.
											if (composition.getThisSubmission().getStatus().equals("Submitted")) { //$NON-NLS-1$
												successCount++;
											} else {
												failedCount++;
											}
											composition.save(connection);
											break compositionHandled;
										}
									} catch (Exception ex) {
										// Exception path: records the error on the raw document,
										// since the composition object may not have been built.
										JobCompositionSubmissionInfo thisSubmission = new JobCompositionSubmissionInfo();
										thisSubmission.setSubmissionDateTimeRaw(NwDateUtils.toISODateTime(ZonedDateTime.now()));
										thisSubmission.setSubmissionType("Scheduled"); //$NON-NLS-1$
										thisSubmission.addError("Error Submitting Job Composition: ", ex.getMessage()); //$NON-NLS-1$

										List<Document> recentSubmissionsSubtable = compositionDoc.getList("JobCompositionRecentSubmissions", Document.class); //$NON-NLS-1$
										if (recentSubmissionsSubtable == null) {
											recentSubmissionsSubtable = new ArrayList<>();
										}
										// Newest entry goes first; removing one trailing entry
										// keeps the list at JC_MAX_RECENT_SUBMISSION_ENTRIES when
										// it was already at that size.
										recentSubmissionsSubtable.add(0, NwDataUtils.objectToDocument(thisSubmission));
										if (recentSubmissionsSubtable.size() > JCConstants.JC_MAX_RECENT_SUBMISSION_ENTRIES) {
											recentSubmissionsSubtable.remove(recentSubmissionsSubtable.size() - 1);
										}

										// Turning the composition off drops it from
										// buildFilterCriteria, so it is not retried on every run.
										compositionDoc.put("JobCompositionActive", false); //$NON-NLS-1$
										compositionDoc.put("JobCompositionRecentSubmissions", recentSubmissionsSubtable); //$NON-NLS-1$
										compositionDoc.put("JobCompositionLastSubmissionId", null); //$NON-NLS-1$
										compositionDoc.put("JobCompositionLastSubmissionStatus", thisSubmission.getStatus()); //$NON-NLS-1$

										NwDbUpdateStatement updateStatement = new NwDbUpdateStatementLowLevelBuilder(connection.getCtx(), JobComposition.TABLE_ENTRY, compositionDoc).setNwIdFilterCriteria(nwId)
												.setSkipTenancy(true).build();
										updateStatement.execute(connection);
										break compositionHandled;
									}
								}
								// Nothing was submitted, so leave without committing
								continue;
							}

							// Commits the save or error update and ends the transaction that held
							// the row lock.
							connection.commit();
						}
					}

					// Checked after each committed id; exception-path ids don't raise
					// submissionCount.
					if (submissionCount >= maxCompositionsToSubmitAtOnce) {
						NwServerLogger.warning(() -> "Job Composer: processJobCompositions() reached the max number of Job Compositions that can be submitted at a single time (" //$NON-NLS-1$
								+ maxCompositionsToSubmitAtOnce + "), and is now exiting the loop."); //$NON-NLS-1$
						break;
					}
				}

			}

			// Take a copy of these values so that they can be used inside a lambda
			int numberOfCompositionsSubmitted = submissionCount;
			int numberOfSuccessfulSubmissions = successCount;
			int numberOfFailedSubmissions = failedCount;
			NwServerLogger.debug(() -> "Job Composer: processJobCompositions() completed after submitting " + numberOfCompositionsSubmitted + " Job Compositions. " + numberOfSuccessfulSubmissions //$NON-NLS-1$ //$NON-NLS-2$
					+ " submitted successfully, and " + numberOfFailedSubmissions + " failed to submit. The maximum number of Job Compositions to submit before exiting processJobCompositions() is currently " //$NON-NLS-1$ //$NON-NLS-2$
					+ maxCompositionsToSubmitAtOnce + "."); //$NON-NLS-1$
		}

		/**
		 * Builds the shared $and filter: active, a single-run or recurring type, a non-empty next
		 * run time at or before now, a Zone or JobCompositionZone in this server's zones, and a
		 * LocalRunId matching this server's own.
		 */
		private Document buildFilterCriteria() {
			Document queryFilterCriteria = new Document();
			List<Document> queryRequirements = new ArrayList<>();
			queryRequirements.add(new Document("JobCompositionActive", true)); //$NON-NLS-1$
			queryRequirements.add(new Document("$or", Arrays.asList(new Document("JobCompositionRecurrenceType", "Single Run"), new Document("JobCompositionRecurrenceType", "Recurring")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			queryRequirements.add(new Document("JobCompositionNextRunDateTime", new Document("$le", NwDateUtils.toISODateTimeNow()))); //$NON-NLS-1$ //$NON-NLS-2$
			queryRequirements.add(new Document("JobCompositionNextRunDateTime", new Document("$notempty", null))); //$NON-NLS-1$ //$NON-NLS-2$

			// Only compositions tagged to one of this server's zones
			queryRequirements.add(new Document("$or", List.of(new Document("Zone", new Document("$in", zones)), new Document("JobCompositionZone", new Document("$in", zones))))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			String localRunId = ConfigProperties.getLocalRunId();
			// With no local run id configured, only compositions whose LocalRunId is empty are
			// matched.
			if (StringUtils.isEmpty(localRunId)) {
				queryRequirements.add(new Document("LocalRunId", new Document("$empty", null))); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				queryRequirements.add(new Document("LocalRunId", localRunId)); //$NON-NLS-1$
			}
			queryFilterCriteria.put("$and", queryRequirements); //$NON-NLS-1$
			return queryFilterCriteria;
		}

		private void loadZones() throws NwException {
			// The server lookup happens only when no zones are cached and a server id is
			// configured.
			if (zones == null && !StringUtils.isEmpty(ConfigProperties.getServerId())) {
				CloudServers svr = CloudServers.createSvrDetails(ConfigProperties.getServerId());
				// An unknown server id fails the run with INVALID_SERVER; run catches it as an
				// NwException and logs it.
				if (svr == null) {
					throw new NwJobComposerException(NwJobComposerException.ErrorCode.INVALID_SERVER, ConfigProperties.getServerId());
				}
				zones = svr.getServerZones();
			}

			// Only warns: processing continues, and the zone filter is built from whatever list is
			// present.
			if (zones == null || zones.isEmpty()) {
				NwServerLogger.warning("Server is marked as a Job Composer server, but no zones are tagged to process."); //$NON-NLS-1$
			}
		}

	}

}
