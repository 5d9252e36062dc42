// Stands in for the platform's chameleon data item; it is not the real one.
package net.sysaza.metadata.dataitemtypes;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A data item whose value can be of any type.
 */
@NwDataEnabled
public class NwChameleonObject {

	@NwDataField(key = "dataItemValue", nullable = true)
	private Object dataItemValue;

	public Object getDataItemValue() {
		return dataItemValue;
	}
}
