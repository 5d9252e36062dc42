// Stands in for the platform's logic block metadata object; it is not the real one.
package net.sysaza.logicblocks.lbcaller.metadataobjects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * A LogicBlocks record: the logic block's name and the table it runs on.
 */
@NwDataEnabled
public class LogicBlock {

	@NwDataField(key = "LogicBlockName", type = NwDataFieldType.TEXT, nullable = true)
	private String logicBlockName;

	@NwDataField(key = "TableSchema", type = NwDataFieldType.TEXT, nullable = true)
	private String tableSchema;

	public String getTableSchema() {
		return tableSchema;
	}
}
