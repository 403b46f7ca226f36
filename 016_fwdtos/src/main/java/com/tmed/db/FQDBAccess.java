/*
 * Allocates keys and inserts rows for ForwardDto entries through a DtoConnect. Both methods join
 * an open transaction or, without one, each use and close their own connection.
 */
package com.tmed.db;

import com.tmed.dto.db.DtoConnect;
import com.tmed.dto.forward.ForwardDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

/**
 * Writes forward-queue entries into the table of system property com.tmed.fq.table (default
 * forward_queue, schema in sql/forward_queue.sql); keys come from the sequence &lt;table&gt;_seq.
 */
public class FQDBAccess {

	private final DtoConnect connect;
	/**
	 * Read once per instance, at construction, so setting the property later does not affect
	 * instances that already exist.
	 */
	private final String table = System.getProperty("com.tmed.fq.table", "forward_queue");

	public FQDBAccess(DtoConnect connect) {
		this.connect = connect;
	}

	/** A new entry with a key allocated from the sequence. */
	public ForwardDto createBaseDto() throws SQLException {
		Connection con = connect.connection();
		try (PreparedStatement st = con.prepareStatement("SELECT nextval(?)")) {
			st.setString(1, table + "_seq");
			try (ResultSet rs = st.executeQuery()) {
				// nextval returns exactly one row; its value is read as a long and kept as the
				// decimal string pk.
				rs.next();
				return new ForwardDto(String.valueOf(rs.getLong(1)));
			}
		} finally {
			connect.release(con);
		}
	}

	public void insert(ForwardDto dto) throws SQLException {
		Connection con = connect.connection();
		try (PreparedStatement st = con.prepareStatement("INSERT INTO " + table
				+ " (pk, forward_group, transaction_id, destination, forward_type, retry, active, pat_uid, sty_uid, service_cfg_name, data_file, props)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			st.setLong(1, Long.parseLong(dto.getPk()));
			// Field index i goes to parameter i+1, so FIELDS must keep the column order of the
			// INSERT: ForwardGroup goes to parameter 2, and so on through ServiceCfgName at
			// parameter 10.
			for (int i = 1; i < ForwardDto.FIELDS.length; i++) {
				String v = dto.getDtoValue(i);
				// Indices 5 and 6 are Retry and Active, stored as integers; a non-numeric value
				// throws NumberFormatException before the insert.
				if (i == 5 || i == 6) {
					if (v == null)
						st.setNull(i + 1, Types.INTEGER);
					else
						st.setInt(i + 1, Integer.parseInt(v));
				} else
					st.setString(i + 1, v);
			}
			st.setBytes(11, dto.getDataFile());
			StringBuilder props = new StringBuilder();
			// Each prop becomes one key=value line, with backslashes doubled, newlines written as
			// backslash n and null written as empty; for example A,B newline C is stored as
			// A,B\nC.
			for (Map.Entry<String, String> e : dto.getProps().entrySet())
				props.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
			st.setString(12, props.toString());
			st.executeUpdate();
		} finally {
			connect.release(con);
		}
	}
}
