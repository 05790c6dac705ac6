package stubs;

import com.pribedex.fnc.operator.Harness;
import com.pribedex.fnc.operator.Operator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The README's Harness example: an in-memory H2 database stands in for the engine (through
 * {@link HarnessConnection}); {@link Square} is run on table {@code input} and {@code output} is printed.
 */
public class HarnessExample {

	/** Writes one output row (n, n * n) for each input row (n). */
	public static class Square implements Operator {
		@Override
		public void execute(ResultSet input, ResultSet output) throws SQLException {
			while (input.next()) {
				long n = input.getLong(1);
				output.updateLong(1, n);
				output.updateLong(2, n * n);
				output.insertRow();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:example");
				Statement s = h2.createStatement()) {
			s.execute("CREATE SCHEMA DBC");
			s.execute("CREATE TABLE DBC.SessionInfo (queryBand VARCHAR(200))");
			s.execute("INSERT INTO DBC.SessionInfo VALUES ('job=example;')");
			s.execute("CREATE TABLE DBC.AmpUsage (vproc INT)");
			s.execute("INSERT INTO DBC.AmpUsage VALUES (0), (1)");
			s.execute("CREATE TABLE input (n BIGINT)");
			s.execute("INSERT INTO input VALUES (2), (3), (4)");
			s.execute("CREATE TABLE output (n BIGINT PRIMARY KEY, square BIGINT)");

			new Harness(HarnessConnection.wrap(h2), "input", "output", Square.class).run();

			ResultSet rs = s.executeQuery("SELECT n, square FROM output ORDER BY n");
			System.out.println("N\tSQUARE");
			while (rs.next()) {
				System.out.println(rs.getLong(1) + "\t" + rs.getLong(2));
			}
		}
	}
}
