/*
 * Submits a Logic Block action as an asynchronous logic block job. It resolves the logic block by
 * name and fails if it is not found. It reads an optional driving record ID from the action's
 * chameleon document and checks that the record exists in the block's input table before anything
 * is queued. The block name, driver ID and input schema then go to the logic block service
 * together with the dependencies and composition parameters.
 */
package net.sysaza.composer;

import java.util.List;

import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class JCLogicBlockSubmission implements JCBatchJobSubmission {

	@Override
	public ActionType getType() {
		return ActionType.LOGIC_BLOCK;
	}

	@Override
	public String submit(NwContext nwUserCtx, JobCompositionAction action, List<String> dependencyJobIds,
			JCJobSubmissionParams jobSubmissionParams) throws NwException {

		String logicBlockName = action.getLogicBlockName();
		// Metadata is looked up by name; a missing block raises LOGIC_BLOCK_INVALID with the name
		// and the user's zone.
		LogicBlock logicBlock = MetadataService.getFetchingService().findObjectByName(nwUserCtx, LogicBlock.class, logicBlockName);
		if (logicBlock == null) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.LOGIC_BLOCK_INVALID, logicBlockName,
					nwUserCtx.getZone());
		}
		// The block's table schema is both the input schema of the job and the table searched for
		// the driving record.
		String logicBlockTableName = logicBlock.getTableSchema();
		Document chameleonDoc = action.getLogicBlockDrivingDoc();
		// The driving document is optional; when it is present, its data item value is used as the
		// driving record's nwId.
		NwChameleonObject chameleon = chameleonDoc != null ? NwDataUtils.documentToObject(NwChameleonObject.class, chameleonDoc) : null;
		String driverDocId = chameleon != null ? (String) chameleon.getDataItemValue() : null;
		// A null or empty ID skips the check and queues the job without a driving record; a
		// non-empty ID that matches no record fails before anything is queued.
		if (StringUtils.isNotEmpty(driverDocId) && !driverDocExists(nwUserCtx, logicBlockTableName, driverDocId)) {
			throw new NwJobComposerException(NwJobComposerException.ErrorCode.LOGIC_BLOCK_DRIVER_DOC_NOT_FOUND, driverDocId,
					logicBlockTableName);
		}

		// The driver ID, which may be null, travels as the job data ID.
		LogicBlockServiceOptions lbOptions = new LogicBlockServiceOptions.Builder()
				.setJobDataId(driverDocId)
				.setLogicBlockName(logicBlockName)
				.build();

		LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
				.setInputRecordSchemaName(logicBlockTableName)
				.build();

		String batchJobId = LogicBlockService.getService().queueAsync(nwUserCtx, lbInput, lbOptions,
				dependencyJobIds, jobSubmissionParams, null, true);
		NwServerLogger.trace(() -> "Job Composer: submitted Logic Block Action to Batch Jobs with nwId: " + batchJobId);
		return batchJobId;
	}

	/**
	 * Tells whether a record with the given nwId exists in the table, using the BDM type that the
	 * table's processor reports.
	 */
	private static boolean driverDocExists(NwContext nwCtx, String table, String nwId) throws NwException {
		BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
		// For header-detail tables the record is searched in the header schema instead of the
		// table that was passed in.
		if (bdm.getHeaderDetail()) {
			table = bdm.getHeaderSchema();
		}
		// Both the connection and the result set are closed when the block exits; a limit of one
		// row means at most one row is read just to test for a match.
		try (
				NwDbConnection connection = NwDbConnection.getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
				NwDbQueryResultSet resultSet = new NwDbQueryStatementHighLevelBuilder(nwCtx, table)
						.setFilterCriteria(new Document("nwId", nwId))
						.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
						.build()
						.execute(connection)
		) {
			return resultSet.hasNext();
		}
	}

}
