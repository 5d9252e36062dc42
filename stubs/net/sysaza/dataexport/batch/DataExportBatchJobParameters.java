// Stands in for the platform's data export batch job parameters; it is not the real one.
package net.sysaza.dataexport.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Parameters of a data export batch job: the nwId of the export definition.
 */
@NwDataEnabled
public class DataExportBatchJobParameters {

	@NwDataField(key = "DataExportNwId", type = NwDataFieldType.TEXT, nullable = true)
	private String dataExportNwId;

	public DataExportBatchJobParameters(String dataExportNwId) {
		this.dataExportNwId = dataExportNwId;
	}
}
