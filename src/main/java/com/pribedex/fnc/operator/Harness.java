package com.pribedex.fnc.operator;

import com.pribedex.fnc.Validate;
import com.pribedex.session.Session;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Harness provides developers with a Java test harness for guiding and testing table operators.
 * Harness provides a similar environment to the SQL Engine, specifying an input table and capturing data written to the output table.
 * Harness has 2 modes. The 1st is to read data from an SQL table and apply to the operator, writing results to the output table.
 * The 2nd is to have multiple threads all creating sessions. This mode is used to test session context calls in multiple threads.
 *
 */
public class Harness {

    private final Connection connection;
    private final String input;
    private final String output;
    private final Class<? extends Operator> clazz;
    private Session session;

    /**
     * Constructor for Harness. Parameters define the test mode to use for a class being tested.
     *
     * @param connection Connection to be used for the SQL queries.
     * @param input      Input table name for the test.
     * @param output     Output table name for the test.
     * @param clazz      Operator class being tested.
     */
    public Harness(Connection connection, String input, String output, Class<? extends Operator> clazz) throws SQLException {
        this.connection = connection;
        this.session = new HarnessSession(connection);

        this.input = input;
        this.output = output;
        this.clazz = clazz;
    }

    /**
     * The run command executes Harness against the SQL tables.
     *
     * @throws Exception Thrown if underlying JDBC calls fail.
     */
    public void run() throws Exception {
        // The operator class must declare exactly one constructor. Its parameters select the mode:
        // no arguments runs the table test, and a single Session argument runs the threaded
        // session test.
        Constructor[] constructors = clazz.getDeclaredConstructors();
        Validate.isTrue(constructors.length == 1);
        final Class[] parameterTypes = constructors[0].getParameterTypes();

        if (parameterTypes.length == 0) {
            single();
        } else {
            final Class parameterType = parameterTypes[0];
            if (parameterTypes.length == 1 && parameterType.equals(Session.class)) {
                multiple();
            } else {
                throw new IllegalArgumentException("Class " + clazz.getName() + " does not have appropriate constructor");
            }
        }
    }

    private void single() throws Exception {
        // Class.newInstance needs an accessible no-arg constructor, which run() has already
        // checked for.
        final Operator operator = clazz.newInstance();

        final Statement inputStatement = connection.createStatement();
        final ResultSet inputResults = inputStatement.executeQuery("select * from " + input);

        // The output query must be scrollable and updatable so the cursor can move to the insert
        // row and the operator can insert through it.
        final Statement outputStatement = connection.createStatement(
                ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        final ResultSet outputResults = outputStatement.executeQuery("select * from " + output);
        // Inserts go through the insert row, which must be entered before the operator writes.
        outputResults.last();
        outputResults.moveToInsertRow();

        operator.execute(inputResults, outputResults);

        // outputStatement is not closed here.
        inputResults.close();
        outputResults.close();
        inputStatement.close();
    }

    private void multiple() throws Exception {
        // create one session before starting the threads
        final Session session = new HarnessSession(connection);

        // Thirty threads each open a session at the same time to exercise concurrent
        // session-context setup on one connection.
        final int N = 10;
        final int threads = 3 * N;
        // A copy-on-write list lets worker threads record failures concurrently without extra
        // locking.
        final CopyOnWriteArrayList<Exception> errors = new CopyOnWriteArrayList<Exception>();
        final Thread[] threadList = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            threadList[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new HarnessSession(connection);
                    } catch (Exception e) {
                        errors.add(e);
                    }
                }
            });
            threadList[i].start();
        }

        // Every thread is joined before errors are checked, so no failure is missed. Only the
        // first error is thrown.
        for (int i = 0; i < threads; i++) {
            threadList[i].join();
        }

        // rethrow the first error seen
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
    }

}
