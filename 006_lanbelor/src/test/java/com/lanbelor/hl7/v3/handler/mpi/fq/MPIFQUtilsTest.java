/*
 * Exercises MPIFQUtils against a PostgreSQL database with the settings of conf/mpi-fq.xml. setUp
 * creates a per-process forward-queue table from /sql/forward_queue.sql, routes both the queue
 * table property and the java:/fq name to it, and loads the pixMpiIntegration resource. trans
 * builds a SOAP transaction around a PRPA_IN201304UV02 merge, addToFQ queues it through
 * MPIFQUtils.addToFQ, and rows reads the table back as one string per row. Queued rows appear only
 * once the transaction commits, so the tests read the table after commitRollback.
 */
package com.lanbelor.hl7.v3.handler.mpi.fq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.codesystem.model.CS;
import com.lanbelor.exception.SException;
import com.lanbelor.hl7.v3.COBClassModelHL7V3;
import com.lanbelor.hl7.v3.handler.mpi.MPIIntegrationException;
import com.lanbelor.hl7.v3.handler.mpi.PIXMPIIntegrationConfiguration;
import com.lanbelor.hl7.v3.handler.mpi.SExceptionInfoMPISync;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.util.MessageUnmarshaller;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;
import com.lanbelor.standin.FQReviewServiceStandIn;
import com.lanbelor.standin.NamingStandIn;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.SusiHandler;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.SLog;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MPIFQUtils with the settings of conf/mpi-fq.xml: forward-queue rows on the machine's PostgreSQL, reviews to the review stand-in. */
class MPIFQUtilsTest {
	/**
	 * The process id in the name keeps concurrent runs on one database apart; tearDown drops this
	 * table and its sequence.
	 */
	static final String TABLE = "mpi_fq_" + ProcessHandle.current().pid();
	static final String DB = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
	static PIXMPIIntegrationConfiguration cfg;
	static String merge;

	@BeforeAll
	static void setUp() throws Exception {
		// replace renames every forward_queue in the DDL, so the sequence tearDown drops is
		// renamed along with the table.
		String ddl = new String(MPIFQUtilsTest.class.getResourceAsStream("/sql/forward_queue.sql").readAllBytes(), StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			st.execute(ddl.replace("forward_queue", TABLE));
		}
		System.setProperty("com.tmed.fq.table", TABLE);
		System.setProperty(NamingStandIn.PREFIX + "java:/fq", DB);
		// Both class models are initialised before CS.load reads the configuration.
		COBClassModelSusi.init();
		COBClassModelHL7V3.init();
		cfg = new PIXMPIIntegrationConfiguration(((SusiResource) CS.load(Paths.get("conf/mpi-fq.xml")).root()).filter().resource("pixMpiIntegration"));
		// The add fixture renamed into a merge, the interaction addToFQ casts the message to.
		merge = Files.readString(Paths.get("src/test/resources/PRPA_IN201301UV02.xml")).replace("201301", "201304");
	}

	@AfterAll
	static void tearDown() throws Exception {
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			// lock_timeout caps the wait for a lock another session still holds at five seconds,
			// so the drop fails rather than hangs.
			st.execute("SET lock_timeout = 5000; DROP TABLE IF EXISTS " + TABLE + "; DROP SEQUENCE IF EXISTS " + TABLE + "_seq");
		}
		System.clearProperty("com.tmed.fq.table");
	}

	/**
	 * The envelope's action and the request path /mpiSync given below reappear in the queued rows,
	 * as does the log context ctx-1; a null forwardGroup leaves fqGroup out of the cached objects.
	 */
	static SusiSoapTransactionInstance trans(String forwardGroup) throws Exception {
		String env = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>" + merge + "</env:Body></env:Envelope>";
		SusiSoapTransactionData data = new SusiSoapTransactionData(env.getBytes(StandardCharsets.UTF_8),
				"application/soap+xml; action=\"urn:hl7-org:v3:PRPA_IN201304UV02\"", null);
		data.httpRq(new SusiHttpTransactionData.HttpRq("http://127.0.0.1:8080/mpiSync"));
		if (forwardGroup != null)
			data.cachedObjects().put("fqGroup", forwardGroup);
		SLog stl = new SLog(STLType.Backend, STLDevice.SGW, STLActor.MPI, new STLActorInstance("mpiSync"), STLAction.Action_Transaction);
		stl.contextID("ctx-1");
		SusiSoapTransactionInstance trans = new SusiSoapTransactionInstance(null, stl, data);
		trans.actHandlerExecuted(new SusiHandler()); // the (MPI sync) handler that runs
		return trans;
	}

	static void addToFQ(SusiSoapTransactionInstance trans, boolean kbs) throws Exception {
		PRPAIN201304UV02 msg = (PRPAIN201304UV02) MessageUnmarshaller.unmarshall(trans.data().soapRqBodyRootElem());
		MPIFQUtils.addToFQ(trans, cfg, List.of("12", "15"), List.of("UC1", "UC2"), msg, msg, IdentifierCreator.createIdentifier("1.2.3.5", "CPID1"), null, true, kbs);
	}

	static List<String> rows() throws Exception {
		List<String> ret = new ArrayList<>();
		// Ordered by pk; each string is the scalar columns on one line, then props and the stored
		// message.
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM " + TABLE + " ORDER BY pk")) {
			while (rs.next())
				ret.add(rs.getString("destination") + " " + rs.getString("forward_type") + " " + rs.getInt("retry") + " " + rs.getInt("active") + " "
						+ rs.getString("pat_uid") + " " + rs.getString("forward_group") + " " + rs.getString("transaction_id") + " "
						+ rs.getString("sty_uid") + " " + rs.getString("service_cfg_name") + "\n" + rs.getString("props")
						+ new String(rs.getBytes("data_file"), StandardCharsets.UTF_8));
		}
		return ret;
	}

	@Test
	void addToFQQueuesXdsKbsAndDeleteEntriesCommittedWithTheTransaction() throws Exception {
		// An entry queued in a transaction that rolls back must leave no row.
		SusiSoapTransactionInstance failed = trans("MPI");
		addToFQ(failed, false);
		failed.commitRollback(false);
		// no ForwardGroup: the mapping fails and nothing is queued
		SusiSoapTransactionInstance noGroup = trans(null);
		assertThrows(SException.class, () -> addToFQ(noGroup, false));
		noGroup.commitRollback(true);
		// Neither the rolled-back nor the failed transaction may have left a row.
		assertEquals(List.of(), rows());

		SusiSoapTransactionInstance trans = trans("MPI");
		addToFQ(trans, true);
		// Nothing is visible before the commit: the inserts belong to the transaction.
		assertEquals(List.of(), rows());
		trans.commitRollback(true);
		List<String> rows = rows();
		// kbs=true gives three rows, for XDS, KBS and the ZPI delete.
		assertEquals(3, rows.size());
		String fixed = " 11 0 CPID1^^^&1.2.3.5&ISO MPI ctx-1 Hl7V3FeedFqHandler FQ_DIRECT\n";
		assertTrue(rows.get(0).startsWith("http://127.0.0.1:8081/xds HANDLER:UC1_UC2_RemoveXDSDocuments" + fixed), rows.get(0));
		assertTrue(rows.get(1).startsWith("http://127.0.0.1:8082/kbs HANDLER:UC1_UC2_RemoveXDSDocuments" + fixed), rows.get(1));
		// The ZPI delete goes back to the request URL set in trans; XDS and KBS take their
		// destinations from the configuration.
		assertTrue(rows.get(2).startsWith("http://127.0.0.1:8080/mpiSync HANDLER:UC1_UC2_Delete" + fixed), rows.get(2));
		// Props hold one key=value per line; wrapping each expected entry in newlines keeps it
		// from matching inside a longer line, and ClearingForwardType differs per row.
		for (String type : List.of("XDS", "KBS", "ZPI")) {
			String row = rows.get(List.of("XDS", "KBS", "ZPI").indexOf(type));
			for (String prop : List.of("CLEARING_TABLE_PK=12,15", "USE_CASE_ID=UC1,UC2", "ORGANIZATION=1.2.3.5", "STLContextID=ctx-1",
					"rqAction=urn:hl7-org:v3:PRPA_IN201304UV02", "ClearingForwardType=" + type, "senderDevice=1.2.3.9", "stlCtxID=ctx-1", "stlAction=mpiSync.Action_Transaction"))
				assertTrue(row.contains("\n" + prop + "\n"), prop + " in " + row);
			// The stored message is the request carrying a WS-Addressing Action with its action.
			assertTrue(row.contains(">urn:hl7-org:v3:PRPA_IN201304UV02</wsa:Action>") && row.contains("<PRPA_IN201304UV02"), row);
		}
	}

	@Test
	void storeClearingTableSendsTheReviewAndReturnsItsKey() throws Exception {
		MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
		// The review's codes field joins code, code system and text with '|': NZ-2|1.2.3|no CPID.
		detail.setCode(CodeCreator.createCode("NZ-2", CE.class));
		detail.getCode().setCodeSystem("1.2.3");
		detail.setText(new ED());
		detail.getText().setValue("no CPID");
		try (FQReviewServiceStandIn review = new FQReviewServiceStandIn(0)) {
			// The returned key must be 1 from a freshly started review service.
			int pk = MPIFQUtils.storeClearingTable(trans("MPI"), review.url(), new MPIIntegrationException(SExceptionInfoMPISync.NZ_2, "forward failed",
					List.<AcknowledgementDetail>of(detail)), "ORG", "PID|old", "PID|new", null, null);
			assertEquals(1, pk);
			Map<String, String> r = review.reviews().get(0);
			// useCaseID comes from the exception info NZ-2; the review must start with state 0 and
			// selectedAction -1.
			assertEquals(List.of("NZ-2", "ctx-1", "ORG", "PID|old", "PID|new", "0", "-1", "NZ-2|1.2.3|no CPID"), List.of(r.get("useCaseID"),
					r.get("stlContextID"), r.get("organization"), r.get("oldPIDSegment"), r.get("newPIDSegment"), r.get("state"), r.get("selectedAction"), r.get("codes")));
		}
	}
}
