// Stands in for the platform's data import batch job parameters; it is not the real one.
package net.sysaza.dataimport.batch;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Parameters of a data import batch job: the nwId of the import template.
 */
@NwDataEnabled
public class DataImportBatchJobParameters {

	@NwDataField(key = "DataImportNwId", type = NwDataFieldType.TEXT, nullable = true)
	private String dataImportNwId;

	public DataImportBatchJobParameters(String dataImportNwId) {
		this.dataImportNwId = dataImportNwId;
	}
}
