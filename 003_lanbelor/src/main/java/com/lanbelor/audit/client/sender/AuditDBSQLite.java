/*
 * Keeps a queue of audit messages in a SQLite file whose path comes from the configuration, in one
 * table keyed by each audit's MD5 key. Every method opens its own JDBC connection to that file,
 * runs its statements and closes the connection in a finally block, so no connection outlives a
 * call. The constructor must succeed first, because it creates the table that the other methods
 * read and write. The three byte arrays of an AuditInfo are stored as MIME Base64 text and decoded
 * back into a fresh AuditInfo when rows are read.
 */
package com.lanbelor.audit.client.sender;

import com.lanbelor.audit.client.AuditTrailException;
import com.lanbelor.audit.client.configuration.cs.ConfigurationInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store audits temporarily in a SQLite database when the TCP (TLS) service is
 * not reachable.
 */
public class AuditDBSQLite {

	/**
	 * Parameter index for SQL statements parameters assignment.
	 */
	private static final int PARAMETER_INDEX_3 = 3;

	/**
	 * Parameter index for SQL statements parameters assignment.
	 */
	private static final int PARAMETER_INDEX_4 = 4;

	/**
	 * Parameter index for SQL statements parameters assignment.
	 */
	private static final int PARAMETER_INDEX_5 = 5;

	/**
	 * Parameter index for SQL statements parameters assignment.
	 */
	private static final int PARAMETER_INDEX_6 = 6;

	/**
	 * Read only by the constructor; after that the methods use just queueFile.
	 */
	private final ConfigurationInterface conf;
	/**
	 * The query timeout for SQLite.
	 */
	private static final int QUERYTIMEOUT = 30;
	/**
	 * The logger.
	 */
	private static Logger log = LoggerFactory.getLogger(AuditDBSQLite.class);
	/**
	 * The filename for the sqlite database.
	 */
	private String queueFile;

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 *                          the configuration object
	 * @throws AuditTrailException
	 *                                 in case of issues.
	 */
	public AuditDBSQLite(final ConfigurationInterface configuration) throws AuditTrailException {
		super();
		final long start = System.currentTimeMillis();
		this.conf = configuration;
		log.debug("Connecting to the database");
		// A null, empty or whitespace-only file name fails here with IllegalStateException, not
		// AuditTrailException, before any driver or file work is done.
		if ((conf.getQueueFile() == null) || (conf.getQueueFile().trim().length() == 0)) {
			throw new IllegalStateException(
					"Directory name for AuditDB is not correct: " + conf.getQueueFile());
		}
		try {
			log.debug("Loading the JDBC driver");
			// Loading the driver class lets DriverManager resolve the jdbc:sqlite: URL below; a
			// missing driver is rethrown as AuditTrailException.
			Class.forName("org.sqlite.JDBC");
		} catch (final ClassNotFoundException e1) {
			throw new AuditTrailException(e1);
		}
		this.queueFile = conf.getQueueFile();
		log.debug("File is: " + this.queueFile);
		Connection connection = null;
		try {
			log.debug("Finalizing the connection");
			// SQLite opens the file at this path, creating it if it does not exist yet.
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);
			if (connection == null) {
				throw new AuditTrailException(
						"Unable to get a connection with the SQLite database for audit buffering");
			}
			log.debug("Connected, trying to create the table if not exist");
			// "if not exists" makes the constructor repeatable, so a new instance per operation
			// does not fail on an existing table. The auditkey primary key holds the MD5 key;
			// auditvalue, auditformd5 and auditudp hold the Base64 text of the three byte arrays,
			// in the order store binds them.
			final String stmt = "create table if not exists AuditBuffer (auditkey STRING PRIMARY KEY, auditvalue STRING, auditformd5 STRING,"
					+ "auditudp STRING, host STRING, port INT)";
			log.debug("SQL Statement is: " + stmt);
			final Statement stmtHandle = connection.createStatement();
			stmtHandle.setQueryTimeout(QUERYTIMEOUT); // set timeout sec.
			stmtHandle.executeUpdate(stmt);
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("SQL executed");
			log.debug("AuditDBSQLit: constructor took " + duration);
		} catch (final Exception e) {
			// Any failure while connecting or creating the table, SQL or not, reaches the caller
			// as AuditTrailException.
			throw new AuditTrailException(e);
		} finally {
			// An SQLException from close is thrown from the finally block and so replaces any
			// exception already on its way out.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e1) {
				throw new AuditTrailException(e1);
			}
		}
	}

	/**
	 * Does nothing.
	 */
	public final void doWork() throws Exception {

	}

	/**
	 * Inserts the audit only when its MD5 key is not yet present, so storing the same audit twice
	 * leaves one row and the second call just logs and returns. Example: two AuditInfo objects
	 * built from the same original audit bytes get the same key, and only the first is written.
	 */
	public final void store(final AuditInfo ai) throws AuditTrailException {
		Connection connection = null;
		try {
			final long start = System.currentTimeMillis();
			log.debug("Connecting to DB");
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);

			final PreparedStatement pstmt = connection
					.prepareStatement("SELECT auditvalue FROM AuditBuffer where auditkey = ?");
			pstmt.setString(1, ai.getMD5Key());
			pstmt.setQueryTimeout(QUERYTIMEOUT);

			log.debug("Searching if the record exists: " + pstmt);
			final ResultSet rs = pstmt.executeQuery();
			log.debug("SQL executed");

			// Counting rows instead of reading values is enough here; any count above zero means
			// the key is taken.
			int counter = 0;
			while (rs.next()) {
				counter++;
			}
			log.debug("Found: " + counter + " (zero is good)");
			if (counter == 0) {
				log.debug("Inserting");
				// the record is not in.

				final PreparedStatement ipstmt = connection
						.prepareStatement("INSERT INTO AuditBuffer values(?, ?, ?, ?, ?, ?)");
				ipstmt.setString(1, ai.getMD5Key());
				// Parameters 1 to 6 follow the column order of the CREATE TABLE statement. The
				// MIME encoder breaks long output into lines, which the MIME decoder used when
				// reading ignores.
				ipstmt.setString(2, Base64.getMimeEncoder().encodeToString(ai.getAuditDetails()));
				ipstmt.setString(PARAMETER_INDEX_3, Base64.getMimeEncoder().encodeToString(ai.getMessageToUseForMd5()));
				ipstmt.setString(PARAMETER_INDEX_4, Base64.getMimeEncoder().encodeToString(ai.getOriginalHeaderAndAudit()));
				ipstmt.setString(PARAMETER_INDEX_5, ai.getHost());
				ipstmt.setInt(PARAMETER_INDEX_6, ai.getPort());
				ipstmt.setQueryTimeout(QUERYTIMEOUT);
				ipstmt.executeUpdate();
				log.debug("Inserted: " + ipstmt.toString());
			} else {
				log.debug("The record was there, I will not insert it twice");
			}
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("In AuditDBSQLite store took " + duration);
		} catch (final Exception e) {
			throw new AuditTrailException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e) {
				throw new AuditTrailException(e);
			}
		}
	}

	/**
	 * Does nothing, because each method already closes the connection it opened.
	 */
	public void close() {

	}

	/**
	 * Rebuilds an AuditInfo for every row in the table; an empty table gives a zero-length array.
	 * The key of each result is recomputed by setAuditDetails from the decoded auditformd5 bytes,
	 * not read from the auditkey column.
	 */
	public final AuditInfo[] getEntries() throws AuditTrailException {
		final long start = System.currentTimeMillis();
		Connection connection = null;
		try {
			log.debug("Connecting");
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);
			final String stmt = "SELECT * FROM AuditBuffer";
			final Statement stmtHandle = connection.createStatement();
			stmtHandle.setQueryTimeout(QUERYTIMEOUT); // set timeout sec.
			final ResultSet rs = stmtHandle.executeQuery(stmt);
			log.debug("Executed: " + stmt);

			final LinkedList<AuditInfo> li = new LinkedList<AuditInfo>();
			while (rs.next()) {
				final String value = rs.getString("auditvalue");
				final String valueForMd5 = rs.getString("auditformd5");
				final String valueUdp = rs.getString("auditudp");
				final String host = rs.getString("host");
				final int port = rs.getInt("port");
				log.debug("Item for: " + host + ":" + port);
				final AuditInfo ai = new AuditInfo();
				ai.setHost(host);
				ai.setPort(port);
				// Argument order matches setAuditDetails: bytes sent over TLS, the original audit
				// used for the MD5 key, then header plus audit.
				ai.setAuditDetails(Base64.getMimeDecoder().decode(value), Base64.getMimeDecoder().decode(valueForMd5),
						Base64.getMimeDecoder().decode(valueUdp));
				li.add(ai);
			}
			final int size = li.size();
			// The list is copied into an array of exactly its size, so the returned array holds no
			// null slots.
			final AuditInfo[] aiArray = new AuditInfo[size];
			for (int i = 0; i < size; i++) {
				aiArray[i] = li.get(i);
			}
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("Size was: " + size);
			log.debug("AuditDBSQLite getEntries took: " + duration);
			return aiArray;
		} catch (final Exception e) {
			throw new AuditTrailException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e) {
				throw new AuditTrailException(e);
			}
		}
	}

	/**
	 * Removes the row with this key; a key that is not stored deletes nothing and raises no error.
	 */
	public final void delete(final String md5Key) throws AuditTrailException {
		Connection connection = null;
		try {
			final long start = System.currentTimeMillis();
			log.debug("Entering in the Database");
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);

			final PreparedStatement pstmt = connection.prepareStatement("DELETE FROM AuditBuffer WHERE auditkey= ?");
			pstmt.setString(1, md5Key);
			pstmt.setQueryTimeout(QUERYTIMEOUT);
			pstmt.executeUpdate();
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("Executed: " + pstmt);
			log.debug("AuditDBSQLite delete took: " + duration);
		} catch (final Exception e) {
			throw new AuditTrailException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e) {
				throw new AuditTrailException(e);
			}
		}
	}

	/**
	 * COUNT(*) yields exactly one row, so the loop reads it once; the text value is then parsed,
	 * e.g. three stored rows give "3" and return 3.
	 */
	public final int getItemSize() throws AuditTrailException {
		Connection connection = null;
		try {
			final long start = System.currentTimeMillis();
			log.debug("Connecting");
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);
			final String stmt = "SELECT COUNT(*) FROM AuditBuffer";
			final Statement stmtHandle = connection.createStatement();
			stmtHandle.setQueryTimeout(QUERYTIMEOUT); // set timeout sec.
			final ResultSet back = stmtHandle.executeQuery(stmt);
			log.debug("Executed: " + stmt);
			String count = "";
			while (back.next()) {
				count = back.getString(1);
			}
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("Found: " + count + " results");
			log.debug("AuditDBSQLite getItemSize took: " + duration);
			// If no row were read, parsing the empty string would throw NumberFormatException,
			// which the catch below wraps as AuditTrailException.
			return new Integer(count).intValue();
		} catch (final Exception e) {
			throw new AuditTrailException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e) {
				throw new AuditTrailException(e);
			}
		}
	}

	/**
	 * Returns true when a row with this key exists; since auditkey is the primary key, the count
	 * here is 0 or 1.
	 */
	public final boolean contains(final String md5Key) throws AuditTrailException {
		Connection connection = null;
		try {
			final long start = System.currentTimeMillis();
			log.debug("Connecting");
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);
			final PreparedStatement pstmt = connection
					.prepareStatement("SELECT auditvalue FROM AuditBuffer WHERE auditkey = ?");
			pstmt.setString(1, md5Key);

			final ResultSet rs = pstmt.executeQuery();
			log.debug("Executed: " + pstmt);

			int counter = 0;
			while (rs.next()) {
				counter++;
			}
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("Found " + counter + " values, thus returning " + (counter != 0));
			log.debug("contains took " + duration);
			return (counter != 0);
		} catch (final Exception e) {
			throw new AuditTrailException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e) {
				throw new AuditTrailException(e);
			}
		}
	}

	/**
	 * Returns the stored audit for this key, or null when no row matches, so callers must check
	 * for null.
	 */
	public final AuditInfo get(final String md5Key) throws AuditTrailException {
		Connection connection = null;
		try {
			final long start = System.currentTimeMillis();
			log.debug("Obtaining the connection");
			connection = DriverManager.getConnection("jdbc:sqlite:" + this.queueFile);

			final PreparedStatement pstmt = connection
					.prepareStatement("SELECT * FROM AuditBuffer where auditkey= ?");
			pstmt.setString(1, md5Key);
			final ResultSet rs = pstmt.executeQuery();
			log.debug("Executed: " + pstmt);

			int counter = 0;
			AuditInfo ai = new AuditInfo();
			// The primary key allows at most one matching row, so this loop fills the single
			// AuditInfo created above at most once.
			while (rs.next()) {
				final String value = rs.getString("auditvalue");
				final String valueForMd5 = rs.getString("auditformd5");
				final String valueUdp = rs.getString("auditudp");
				final String host = rs.getString("host");
				final int port = rs.getInt("port");
				ai.setHost(host);
				ai.setPort(port);
				ai.setAuditDetails(Base64.getMimeDecoder().decode(value), Base64.getMimeDecoder().decode(valueForMd5),
						Base64.getMimeDecoder().decode(valueUdp));

				log.debug("Audit for " + host + ":" + port);

				counter++;
			}
			final long end = System.currentTimeMillis();
			final long duration = end - start;
			log.debug("get took " + duration);
			if (counter == 0) {
				// Null, rather than the empty AuditInfo created above, tells the caller the key
				// was not found.
				ai = null;// nothing was found.
			}
			return ai;
		} catch (final Exception e) {
			throw new AuditTrailException(e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final SQLException e1) {
				throw new AuditTrailException(e1);
			}
		}
	}
}
