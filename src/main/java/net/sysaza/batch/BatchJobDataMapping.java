package net.sysaza.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * One data mapping handed to a batch job: either a value, or a field of another batch job's
 * output, written to a destination.
 */
@NwDataEnabled
public class BatchJobDataMapping {

	@NwDataField(key = "Value", nullable = true)
	private Object value;

	@NwDataField(key = "BatchJobId", type = NwDataFieldType.TEXT, nullable = true)
	private String batchJobId;

	@NwDataField(key = "Field", type = NwDataFieldType.TEXT, nullable = true)
	private String field;

	@NwDataField(key = "Destination", type = NwDataFieldType.TEXT, nullable = true)
	private String destination;

	/**
	 * A value written to the destination.
	 */
	public BatchJobDataMapping(Object value, String destination) {
		this.value = value;
		this.destination = destination;
	}

	/**
	 * A field of the given batch job's output written to the destination.
	 */
	public BatchJobDataMapping(String batchJobId, String field, String destination) {
		this.batchJobId = batchJobId;
		this.field = field;
		this.destination = destination;
	}
}
