package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stands in for the engine's JDBC connection that Harness and HarnessSession are given: every call
 * goes to the H2 connection it wraps, except that a statement's {@code HELP SESSION} is answered by
 * {@code SELECT queryBand FROM DBC.SessionInfo}, a table the caller creates and fills, and that
 * a result set stays on its insert row after {@code insertRow()}, as JDBC has it and the engine's
 * output result set does (H2 leaves it).
 */
public final class HarnessConnection {

	private HarnessConnection() {
	}

	/**
	 * @param h2 the H2 connection that runs every statement.
	 * @return a connection whose plain statements answer {@code HELP SESSION} from {@code DBC.SessionInfo}
	 *         and whose result sets stay on the insert row.
	 */
	public static Connection wrap(Connection h2) {
		return proxy(Connection.class, h2);
	}

	private static <T> T proxy(Class<T> type, Object target) {
		InvocationHandler handler = (p, m, args) -> {
			if (type == Statement.class && m.getName().equals("executeQuery")
					&& ((String) args[0]).trim().equalsIgnoreCase("HELP SESSION")) {
				args = new Object[] {"SELECT queryBand FROM DBC.SessionInfo"};
			}
			Object result;
			try {
				result = m.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (m.getName().equals("insertRow")) {
				((ResultSet) target).moveToInsertRow();
			}
			// Only createStatement results are wrapped, so HELP SESSION sent through
			// prepareStatement reaches H2 unchanged.
			return m.getName().equals("createStatement") ? proxy(Statement.class, result)
					: result instanceof ResultSet ? proxy(ResultSet.class, result) : result;
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}
}
