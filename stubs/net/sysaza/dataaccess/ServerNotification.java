// Stands in for the platform's server notifications; it is not the real one. It delivers nothing.
package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Sends notifications by recording them as Notifications records.
 */
public final class ServerNotification {

	private ServerNotification() {
	}

	/**
	 * Inserts the notification document as a Notifications record in the context and commits.
	 */
	public static void sendNotification(NwContext nwCtx, Document notification) throws NwException {
		StandInRecords.insert(nwCtx, "Notifications", notification);
	}
}
