// Stands in for the platform's table processor; it is not the real one.
package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * How a table is stored, read from its TableProcessors record.
 */
public class BdmProcessor {

	private final Document tableProcessor;

	private BdmProcessor(Document tableProcessor) {
		this.tableProcessor = tableProcessor;
	}

	/**
	 * Reads the TableProcessors record of the table; throws RECORD_NOT_FOUND when none.
	 */
	public static BdmProcessor createBdmProcessor(NwContext nwCtx, String table) throws NwException {
		return new BdmProcessor(StandInRecords.read(nwCtx, "TableProcessors", "TableName", table));
	}

	/** Whether the table is a header/detail table. */
	public boolean getHeaderDetail() {
		return Boolean.TRUE.equals(tableProcessor.get("HeaderDetail"));
	}

	/** The header table of a header/detail table. */
	public String getHeaderSchema() {
		return tableProcessor.getString("HeaderSchema");
	}

	/** The record's BdmType, CLOUDCOREADMIN when empty. */
	public BdmType getBdmType() {
		String bdmType = tableProcessor.getString("BdmType");
		return StringUtils.isEmpty(bdmType) ? BdmType.CLOUDCOREADMIN : BdmType.valueOf(bdmType);
	}
}
