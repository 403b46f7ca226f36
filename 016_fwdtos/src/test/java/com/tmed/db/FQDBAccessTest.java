/*
 * Runs FQDBAccess against a PostgreSQL database on the local machine. A per-process table is
 * created from the shipped schema and its name is passed through the system property; the test
 * then checks writes with and without a DtoConnect transaction.
 */
package com.tmed.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.tmed.cldto.base.shared.DtoInfo;
import com.tmed.cldtofw.shared.DtoInfoFacFW;
import com.tmed.dto.db.DtoConnect;
import com.tmed.dto.forward.ForwardDto;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** Forward-queue entries written with the shipped schema on the machine's PostgreSQL (own table). */
class FQDBAccessTest {

	/**
	 * The process id suffix keeps test runs that happen at the same time on the same database from
	 * sharing a table and sequence.
	 */
	static final String TABLE = "libs_fq_" + ProcessHandle.current().pid();
	static PGSimpleDataSource ds;

	@BeforeAll
	static void createTable() throws Exception {
		ds = new PGSimpleDataSource();
		ds.setUrl("jdbc:postgresql://127.0.0.1:5432/test");
		ds.setUser("postgres");
		String ddl;
		try (InputStream in = FQDBAccess.class.getResourceAsStream("/sql/forward_queue.sql")) {
			// Replacing forward_queue renames the table and also its forward_queue_seq sequence,
			// matching the table_seq name that createBaseDto uses.
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("forward_queue", TABLE);
		}
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			// Dropping first clears anything left by an aborted run with the same process id.
			st.execute("DROP TABLE IF EXISTS " + TABLE);
			st.execute("DROP SEQUENCE IF EXISTS " + TABLE + "_seq");
			st.execute(ddl);
		}
		// Set before any FQDBAccess is built, since the table name is read in its constructor.
		System.setProperty("com.tmed.fq.table", TABLE);
	}

	@AfterAll
	static void dropTable() throws Exception {
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + TABLE);
			st.execute("DROP SEQUENCE IF EXISTS " + TABLE + "_seq");
		}
		System.clearProperty("com.tmed.fq.table");
	}

	static DtoConnect connect() {
		// The SLog only receives DtoConnect's debug lines.
		return new DtoConnect(ds, new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("test"), STLAction.Action_StartService));
	}

	static ForwardDto entry(FQDBAccess db) throws Exception {
		ForwardDto dto = db.createBaseDto();
		DtoInfo info = DtoInfoFacFW.getInstance().getDtoInfo(0);
		dto.setDtoValueFast(info.getFieldDefIndex("ForwardGroup"), "MPI");
		dto.setDestination("http://127.0.0.1:1/xds");
		dto.setForwardType("HANDLER:A_B_ELGA-1");
		dto.setRetry(11);
		dto.setActive(0);
		// addProp keeps the existing XDS value, so the stored props show ClearingForwardType=XDS.
		dto.setProp("ClearingForwardType", "XDS");
		dto.addProp("ClearingForwardType", "KBS");
		// The newline exercises escaping: it is stored as backslash n.
		dto.setProp("USE_CASE_ID", "A,B\nC");
		dto.setDataFile("<soap/>".getBytes(StandardCharsets.UTF_8));
		return dto;
	}

	/**
	 * Reads through its own connection, so it sees only committed rows; it returns null when the
	 * pk is absent.
	 */
	static String row(String pk) throws Exception {
		try (Connection c = ds.getConnection();
				PreparedStatement st = c.prepareStatement("SELECT forward_group, destination, forward_type, retry, active, props, data_file FROM " + TABLE + " WHERE pk = ?")) {
			st.setLong(1, Long.parseLong(pk));
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next())
					return null;
				return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getInt(4) + "|" + rs.getInt(5) + "|" + rs.getString(6) + "|"
						+ new String(rs.getBytes(7), StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	void entriesAreWrittenNowOrWithTheTransaction() throws Exception {
		FQDBAccess direct = new FQDBAccess(connect());
		ForwardDto a = entry(direct);
		direct.insert(a);
		// Without a transaction, the insert is committed on its own connection and is visible at
		// once.
		assertEquals("MPI|http://127.0.0.1:1/xds|HANDLER:A_B_ELGA-1|11|0|ClearingForwardType=XDS\nUSE_CASE_ID=A,B\\nC\n|<soap/>", row(a.getPk()));

		DtoConnect tx = connect();
		FQDBAccess db = new FQDBAccess(tx);
		tx.openTransaction();
		ForwardDto b = entry(db);
		assertNotEquals(a.getPk(), b.getPk());
		db.insert(b);
		// Until commit, the row is not visible to the separate connection that row uses.
		assertEquals(null, row(b.getPk()));
		tx.commit();
		assertTrue(row(b.getPk()).startsWith("MPI|"));

		tx.openTransaction();
		ForwardDto c = entry(db);
		db.insert(c);
		tx.rollback();
		// After rollback the row is gone; the same DtoConnect could be reused because ending a
		// transaction clears it.
		assertEquals(null, row(c.getPk()));
	}

	@Test
	void unknownFieldNameIsRefused() {
		// getFieldDefIndex refuses names outside FIELDS rather than returning -1.
		assertThrows(IllegalArgumentException.class, () -> DtoInfoFacFW.getInstance().getDtoInfo(0).getFieldDefIndex("NoSuchField"));
	}
}
