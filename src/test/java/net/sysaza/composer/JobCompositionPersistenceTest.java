/*
 * Compositions are saved by running JobComposerMain's save command as jdoe of tenant acme, which
 * prints the record's nwId. They are read back both as raw records through TestRecords and as a
 * JobComposition loaded with a user context for a chosen user name. The tests check that the
 * tenant stripe comes from the caller, that saving with an existing nwId updates that record, the
 * JCE error codes for an empty or duplicated nwId, and that an unknown nwId or another tenant's
 * record loads as null.
 */
package net.sysaza.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import net.sysaza.composer.exceptions.NwJobComposerException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving a composition through the {@code save} command and loading it back by nwId, and the
 * database layer under it.
 */
class JobCompositionPersistenceTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		TestRecords.reset();
	}

	@Test
	void saveStoresTheCompositionInTheCallersTenantAndLoadReturnsIt() throws Exception {
		String nwId = save(composition());

		List<Document> stored = TestRecords.records("JobCompositions");
		assertEquals(1, stored.size());
		// The input has no nwTenantStripe, so the stored stripe comes from the calling tenant.
		assertEquals("acme", stored.get(0).getString("nwTenantStripe"));
		JobComposition loaded = load("jdoe", nwId);
		assertEquals(nwId, loaded.getNwId());
		assertEquals("Nightly", loaded.getName());
		assertEquals("acme", loaded.getTenantStripe());
		// The start date plus 32400000 ms (9 h) in America/New_York gives 2030-01-01 09:00 New
		// York.
		assertEquals(ZonedDateTime.of(2030, 1, 1, 9, 0, 0, 0, ZoneId.of("America/New_York")), loaded.getStartDateTime());
	}

	@Test
	void savingAgainUpdatesTheSameRecord() throws Exception {
		String nwId = save(composition());

		// Sending the nwId back makes save update that record, and it prints the same id.
		assertEquals(nwId, save(composition().append("nwId", nwId).append("Description", "Changed")));

		List<Document> stored = TestRecords.records("JobCompositions");
		assertEquals(1, stored.size());
		assertEquals("Changed", stored.get(0).getString("Description"));
		// The update keeps the caller's tenant stripe.
		assertEquals("acme", stored.get(0).getString("nwTenantStripe"));
	}

	@Test
	void loadWithoutNwIdFailsWithJce001() {
		// An empty nwId is rejected with an exception instead of a query.
		NwJobComposerException e = assertThrows(NwJobComposerException.class, () -> load("jdoe", ""));
		assertEquals(NwJobComposerException.ErrorCode.LOAD_NO_NWID_SPECIFIED, e.getErrorCode());
	}

	@Test
	void loadOfTwoRecordsWithOneNwIdFailsWithJce002() throws Exception {
		// Seeded directly, bypassing save, to store two records under one nwId.
		TestRecords.seed("JobCompositions", "{nwId: 'dup', nwTenantStripe: 'acme'}");
		TestRecords.seed("JobCompositions", "{nwId: 'dup', nwTenantStripe: 'acme'}");

		NwJobComposerException e = assertThrows(NwJobComposerException.class, () -> load("jdoe", "dup"));
		assertEquals(NwJobComposerException.ErrorCode.LOAD_MULTIPLE_RECORDS_RETURNED_WITH_SAME_NWID, e.getErrorCode());
	}

	@Test
	void loadOfUnknownNwIdReturnsNull() throws Exception {
		// An unknown nwId gives null, not an exception.
		assertNull(load("jdoe", "unknown"));
	}

	@Test
	void userOfAnotherTenantCannotLoadIt() throws Exception {
		String nwId = save(composition());

		// stranger is outside tenant acme, so the record is not found for them, and that is not an
		// error.
		assertNull(load("stranger", nwId));
	}

	/**
	 * An active Single Run composition run as u1 in zone1, exporting "Orders" on 2030-01-01 09:00
	 * New York.
	 */
	private static Document composition() {
		return Document.parse("{JobCompositionName: 'Nightly', Description: 'Export orders', JobCompositionActive: true, JobCompositionRecurrenceType: 'Single Run',"
				+ " JobCompositionRunAsUserId: 'u1', JobCompositionZone: 'zone1', JobCompositionTimeZone: 'America/New_York', JobCompositionStartDate: '2030-01-01',"
				+ " JobCompositionStartTime: 32400000, JobCompositionNextRunDateTime: '2030-01-01T09:00:00-05:00',"
				+ " JobCompositionActions: [{JobCompositionActionName: 'export', JobCompositionActionType: 'Data Export', JobCompositionActionDataExportName: 'Orders'}]}");
	}

	/**
	 * Runs {@code save} as jdoe of tenant acme and returns the nwId it prints.
	 */
	private String save(Document composition) throws Exception {
		Path file = Files.writeString(Files.createTempFile(dir, "composition", ".json"), composition.toJson());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, JobComposerMain.run(new String[] { "save", file.toString(), "jdoe", "acme", "zone1" }, new PrintStream(out, true)));
		// trim removes the line break printed after the nwId.
		return out.toString().trim();
	}

	private static JobComposition load(String userName, String nwId) throws Exception {
		// Both resources close when the load returns, connection first, then context.
		try (NwUserContext ctx = new NwUserContextBuilder(userName).build(); NwDbConnection connection = NwDbConnection.getConnection(ctx, BdmType.CLOUDCOREADMIN)) {
			return JobComposition.load(connection, nwId);
		}
	}
}
