/*
 * Runs operators through Harness against a private in-memory H2 database wrapped by
 * HarnessConnection. connect creates DBC.SessionInfo holding the given query band, DBC.AmpUsage
 * with two vprocs, and the t_in and t_out tables. One test checks the rows an operator writes to
 * t_out. The other checks how the query band is parsed and refused.
 */
package com.pribedex.fnc.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pribedex.session.Session;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import org.junit.jupiter.api.Test;
import stubs.HarnessConnection;

class HarnessTest {

	/**
	 * Writes one output row (n, 2n) for each input row n.
	 */
	public static class Twice implements Operator {
		@Override
		public void execute(ResultSet in, ResultSet out) throws SQLException {
			while (in.next()) {
				out.updateInt(1, in.getInt(1));
				out.updateInt(2, 2 * in.getInt(1));
				out.insertRow();
			}
		}
	}

	/**
	 * Does nothing; the test expects that with this Session constructor, Harness reads and checks
	 * the query band both when it is built and on each run.
	 */
	public static class WithSession implements Operator {
		public WithSession(Session session) {
		}

		@Override
		public void execute(ResultSet in, ResultSet out) {
		}
	}

	/** A private in-memory H2 database behind the stand-in connection, with the query band given. */
	private static Connection connect(String queryBand) throws SQLException {
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:");
		h2.createStatement().execute("CREATE SCHEMA DBC; CREATE TABLE DBC.SessionInfo(queryBand VARCHAR(99));"
				+ "CREATE TABLE DBC.AmpUsage(vproc INT); INSERT INTO DBC.AmpUsage VALUES (0), (1);"
				+ "CREATE TABLE t_in(n INT); INSERT INTO t_in VALUES (1), (5); CREATE TABLE t_out(n INT PRIMARY KEY, m INT)");
		PreparedStatement band = h2.prepareStatement("INSERT INTO DBC.SessionInfo VALUES (?)");
		band.setString(1, queryBand);
		band.execute();
		// The wrapper answers HELP SESSION from DBC.SessionInfo, so the band inserted above
		// becomes the session's query band.
		return HarnessConnection.wrap(h2);
	}

	@Test
	void operatorRowsLandInOutputTable() throws Exception {
		try (Connection c = connect("")) {
			new Harness(c, "t_in", "t_out", Twice.class).run();
			ResultSet rs = c.createStatement().executeQuery("SELECT n, m FROM t_out ORDER BY n");
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getInt(1)).append('=').append(rs.getInt(2)).append(' ');
			}
			// Input rows 1 and 5 give the output rows (1, 2) and (5, 10), read back in n order.
			assertEquals("1=2 5=10 ", rows.toString());
		}
	}

	@Test
	void sessionModeReadsQueryBandAndRejectsMalformedOne() throws Exception {
		try (Connection c = connect("a=1; b=2;")) {
			Harness harness = new Harness(c, "t_in", "t_out", WithSession.class);
			harness.run();
			// 'a=1; b=2;' parses to two pairs, and the space after the semicolon does not become
			// part of the key.
			assertEquals(Map.of("a", "1", "b", "2"), new HarnessSession(c).getQueryBand().getAll());
			// run() opens sessions of its own, so it meets a band spoiled after the harness was made
			c.createStatement().execute("UPDATE DBC.SessionInfo SET queryBand = 'a=1;b;'");
			assertThrows(IllegalArgumentException.class, harness::run);
		}
		// The pair 'b' has no '=', so the constructor already refuses it before run is called.
		try (Connection c = connect("a=1;b;")) {
			assertThrows(IllegalArgumentException.class, () -> new Harness(c, "t_in", "t_out", WithSession.class));
		}
	}
}
