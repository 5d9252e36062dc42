// Stands in for the platform's report executions; it is not the real one. It runs no report.
package net.sysaza.reporting.executions;

import net.sysaza.dataaccess.StandInRecords;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Records report executions.
 */
public final class ReportExecution {

	private ReportExecution() {
	}

	/**
	 * Inserts the request's fields as a ReportExecutions record, commits, and returns the execution.
	 */
	public static ReportExecutionBase insertReportExecution(NwContext nwCtx, ReportExecRequest request) throws NwException {
		String executionId = StandInRecords.insert(nwCtx, "ReportExecutions", NwDataUtils.objectToDocument(request.getValues()));
		return new ReportExecutionBase(executionId, request);
	}
}
