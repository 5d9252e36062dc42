package net.sysaza.composer;

import java.util.List;

import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecRequestBuilder;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class JCReportSubmission implements JCBatchJobSubmission {

	/**
	 * Returns this class' respective type
	 */
	@Override
	public ActionType getType() {
		return ActionType.REPORT;
	}

	/**
	 * Will submit a Run Report action. Adds a report execution to a queue, and the execution will take care of running the report
	 * 
	 * @param nwUserCtx the nwContext for the user, used when looking up table records during job composer runtime
	 * @param action which job composition action to submit
	 * @param dependencyJobIds the list of batch jobs that this job should have a dependency on
	 * @param jobSubmissionParams job specific data that will be attached to the batch job
	 * @return the new batchjobid
	 * @throws NwException
	 */
	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException {

		// Keys come from the builder's own field keys, so documentToObject below maps each value
		// back onto the matching ReportExecRequestBuilder field.
		Document reportExecRequestDoc = new Document();
		reportExecRequestDoc.put(NwDataUtils.getKeyOfField(ReportExecRequestBuilder.class, "reportAppName"), action.getReportAppName());
		reportExecRequestDoc.put(NwDataUtils.getKeyOfField(ReportExecRequestBuilder.class, "reportAppTitle"), action.getName());
		reportExecRequestDoc.put(NwDataUtils.getKeyOfField(ReportExecRequestBuilder.class, "reportVersion"), action.getReportVersion());
		reportExecRequestDoc.put(NwDataUtils.getKeyOfField(ReportExecRequestBuilder.class, "jobCompositionSubmissionId"), jobSubmissionParams.getJobCompositionSubmissionId());
		reportExecRequestDoc.put(NwDataUtils.getKeyOfField(ReportExecRequestBuilder.class, "jobCompositionNotifyUser"), jobSubmissionParams.getNotificationUser());

		Document appDoc = ApplicationProcessor.readApp(nwUserCtx, action.getReportAppName());
		// The report version record is looked up in the table named by the app's TableSchema. The
		// default is an empty string when the app has none.
		String table = appDoc.get("TableSchema", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Document parameters = new Document();

		try (NwFetch fetch = new NwFetch(nwUserCtx, table)) {
			// Matches on ReportVersion alone. The first record fetched supplies the parameters.
			fetch.setQuery(new QueryGenerator(nwUserCtx, new Document("ReportVersion", action.getReportVersion()))); //$NON-NLS-1$
			fetch.fetch();

			Document fetchRecord = fetch.getjsonData();

			// A missing version record does not fail the submission. The report runs with an empty
			// parameter document.
			if (fetchRecord == null) {
				NwServerLogger
						.trace(() -> String.format("Job Composer Report Action [%s] unable to find report version record for app [%s] and report version [%s]. Running report with blank parameters.", //$NON-NLS-1$
								action.getName(), action.getReportAppName(), action.getReportVersion()));
			} else {
				// The whole fetched record is passed as the parameter document, not selected
				// fields.
				parameters = fetchRecord;
			}
		}

		reportExecRequestDoc.put(NwDataUtils.getKeyOfField(ReportExecRequestBuilder.class, "reportParameters"), parameters); //$NON-NLS-1$

		ReportExecRequest reportExecRequest = NwDataUtils.documentToObject(ReportExecRequestBuilder.class, reportExecRequestDoc).build();
		// The execution record is inserted first, and the batch job is queued from it afterwards.
		ReportExecutionBase reportExecution = ReportExecution.insertReportExecution(nwUserCtx, reportExecRequest);

		reportExecution.submitAsyncJob(nwUserCtx, dependencyJobIds, jobSubmissionParams);

		NwServerLogger.trace(() -> "Job Composer: submitted Report Action to Batch Jobs with nwId: " + reportExecution.getBatchJobId()); //$NON-NLS-1$
		// The id comes from the execution after submitAsyncJob, which is the value the caller will
		// use for dependencies.
		return reportExecution.getBatchJobId();

	}

}
