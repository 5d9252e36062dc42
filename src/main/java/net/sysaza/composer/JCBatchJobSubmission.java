/*
 * Defines how one job composition action becomes a queued batch job. Each implementation reports
 * the ActionType it handles through getType. In submit it enqueues its job behind the given
 * dependency job IDs, carrying the composition's submission parameters, and returns the new batch
 * job's ID.
 */
package net.sysaza.composer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public interface JCBatchJobSubmission {

	/**
	 * Each constant carries the display label used to store and look up the action type.
	 */
	enum ActionType {
		DATA_EXPORT("Data Export"),
		DATA_IMPORT("Data Import"),
		LOGIC_BLOCK("Logic Block"),
		MIGRATION("Migration"),
		REPORT("Report"),
		DATA_GENERATION("Data Generation"),
		TRAIN_MODEL("Train Model"),
		INSTANTIATE_TEMPLATE("Instantiate Template");

		private String type;
		private static final Map<String, ActionType> actionTypes;

		static {
			Map<String, ActionType> temp = new HashMap<>();
			// Keys the lookup map by label, so getType("Report") yields REPORT; the map is then
			// wrapped read-only.
			Stream.of(values()).forEach(actionType -> temp.put(actionType.type, actionType));
			actionTypes = Collections.unmodifiableMap(temp);
		}

		private ActionType(String type) {
			this.type = type;
		}

		/**
		 * The lookup is case-sensitive, so getType("report") finds nothing; an unknown or null
		 * label returns null.
		 */
		public static ActionType getType(String type) {
			return actionTypes.get(type);
		}
	};

	public ActionType getType();

	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException;

}
