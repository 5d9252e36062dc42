// Stands in for the platform's report execution request builder; it is not the real one.
package net.sysaza.reporting.executions;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

/**
 * The values of a report execution request, filled from a document; every field may be null.
 */
@NwDataEnabled
public class ReportExecRequestBuilder {

	@NwDataField(key = "ReportAppName", type = NwDataFieldType.TEXT, nullable = true)
	private String reportAppName;

	@NwDataField(key = "ReportAppTitle", type = NwDataFieldType.TEXT, nullable = true)
	private String reportAppTitle;

	@NwDataField(key = "ReportVersion", type = NwDataFieldType.TEXT, nullable = true)
	private String reportVersion;

	@NwDataField(key = "JobCompositionSubmissionId", type = NwDataFieldType.TEXT, nullable = true)
	private String jobCompositionSubmissionId;

	@NwDataField(key = "JobCompositionNotifyUser", type = NwDataFieldType.TEXT, nullable = true)
	private String jobCompositionNotifyUser;

	@NwDataField(key = "ReportParameters", type = NwDataFieldType.OBJECT, nullable = true)
	private Document reportParameters;

	public ReportExecRequestBuilder() {
	}

	/**
	 * Returns the request holding these values.
	 */
	public ReportExecRequest build() {
		return new ReportExecRequest(this);
	}
}
