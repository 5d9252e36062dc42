/*
 * Records the latest submission of a job composition: its type, raw date-time text, id, status,
 * submitting user and an open-ended errors document, each persisted under its own data key.
 * addError ties status and errors together by setting the status to "Failed to Submit" whenever an
 * entry is added.
 */
package net.sysaza.composer;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

@NwDataEnabled
public class JobCompositionSubmissionInfo {

	@NwDataField(
			key = "JobCompositionRecentSubmissionType",
			type = NwDataFieldType.TEXT
	)
	private String submissionType;

	@NwDataField(
			key = "JobCompositionRecentSubmissionDateTime",
			type = NwDataFieldType.DATETIME
	)
	private String submissionDateTimeRaw;

	@NwDataField( key = "JobCompositionRecentSubmissionId" , type = NwDataFieldType.TEXT) private String submissionId;

	@NwDataField( key = "JobCompositionRecentSubmissionStatus", type = NwDataFieldType.TEXT) private String status;

	// Errors Document - We don't know what field names will be on this, store directly as raw document.
	@NwDataField( key = "JobCompositionRecentSubmissionErrors", type = NwDataFieldType.OBJECT) private Document errors = new Document();

	@NwDataField(
			key = "JobCompositionRecentSubmissionSubmittedByUser",
			type = NwDataFieldType.TEXT
	)
	private String submittedByUser;

	public String getSubmissionType() {
		return this.submissionType;
	}

	public void setSubmissionType( final String type ) {
		this.submissionType = type;
	}

	public String getSubmissionDateTimeRaw() {
		return this.submissionDateTimeRaw;
	}

	public void setSubmissionDateTimeRaw( final String datetime ) {
		this.submissionDateTimeRaw = datetime;
	}

	public String getSubmissionId() {
		return this.submissionId;
	}

	public void setSubmissionId( final String id ) {
		this.submissionId = id;
	}

	public String getStatus() { return this.status; }

	public void setStatus( final String newStatus ) { this.status = newStatus; }

	/**
	 * Returns a shallow copy, so adding or removing keys on the result leaves this record alone;
	 * it is null only if the field itself has been set to null.
	 */
	public Document getErrors() {
		return this.errors == null ? null : new Document( this.errors );
	}

	public void setSubmittedByUser( final String userSubmitted ) {
		this.submittedByUser = userSubmitted;
	}

	/**
	 * Document.append replaces a value already stored under the same key, so a repeated key keeps
	 * only the latest message; the status is set each time, even for a repeated key.
	 */
	public void addError( final String errorKey, final String errorValue ) {
		setStatus( "Failed to Submit" );
		this.errors.append( errorKey, errorValue );
	}
}
