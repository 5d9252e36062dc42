// Stands in for the platform's report execution request; it is not the real one.
package net.sysaza.reporting.executions;

/**
 * A request to run a report; its values are those of the builder that built it.
 */
public class ReportExecRequest {

	private final ReportExecRequestBuilder values;

	ReportExecRequest(ReportExecRequestBuilder values) {
		this.values = values;
	}

	ReportExecRequestBuilder getValues() {
		return values;
	}
}
