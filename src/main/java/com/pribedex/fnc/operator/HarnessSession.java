/*
 * Supplies a Session for the test harness by reading the connection's query band and AMP list when
 * it is constructed. Node and AMP information are fixed empty or zero values. The query band is
 * served from a map built once. LOB creation is not supported, and no contract is reported.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.Validate;
import com.pribedex.fnc.runtime.RuntimeContract;
import com.pribedex.session.AMP;
import com.pribedex.session.Node;
import com.pribedex.session.QueryBand;
import com.pribedex.session.Session;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HarnessSession implements Session {

    Connection connection;
    /**
     * Filled by the constructor and returned live by getQueryBand().getAll(), so changes made
     * through that map show up in later lookups.
     */
    Map<String, String> queryBandMap = new HashMap<String, String>();
    private Integer[] amps;

    HarnessSession(Connection connection) throws SQLException {
        this.connection = connection;

        final Statement statement = this.connection.createStatement();
        final ResultSet resultSet = statement.executeQuery("HELP SESSION");
        resultSet.next();

        final String queryBand = resultSet.getString("queryBand");
        // The query band text is split on ';' into name=value pairs. For 'a=1;b=2;' the map
        // becomes a->1, b->2. Blank pieces are skipped, and any piece that does not split into
        // exactly two parts fails Validate.isTrue.
        final String[] split = queryBand == null ? new String[0] : queryBand.split(";");
        for (String s : split) {
            s = s.trim();
            if (s.length() != 0) {
                final String[] nv = s.split("=");
                Validate.isTrue(nv.length == 2);
                queryBandMap.put(nv[0], nv[1]);
            }
        }

        // The same statement runs the second query; per JDBC this closes the HELP SESSION result
        // set, which has already been read by now.
        final ResultSet result = statement.executeQuery("Select  distinct vproc from dbc.AmpUsage;");
        final List<Integer> amps = new ArrayList<Integer>();
        while (result.next()) {
            amps.add(result.getInt(1));
        }
        this.amps = amps.toArray(new Integer[amps.size()]);
        statement.close();
    }

    @Override
    public Node getNodeInfo() {
        return new Node() {

            @Override
            public int[] getNodes() {
                return new int[0];
            }

            @Override
            public int[] getAmps() {
                return new int[0];
            }
        };
    }

    @Override
    public AMP getAmpInfo() {
        // All AMP values are fixed: ids are 0 and the AMP is never the lowest on its node.
        return new AMP() {

            @Override
            public int getNodeId() {
                return 0;
            }

            @Override
            public int getId() {
                return 0;
            }

            @Override
            public boolean isLowestOnNode() {
                return false;
            }
        };
    }

    @Override
    public QueryBand getQueryBand() {
        return new QueryBand() {
            @Override
            public Map<String, String> getAll() {
                return queryBandMap;
            }

            @Override
            public int size() {
                return queryBandMap.size();
            }

            // The index argument is ignored; lookup is by name only and gives null for an absent
            // name.
            @Override
            public String get(int index, String s) {
                return queryBandMap.get(s);
            }
        };
    }

    @Override
    public Blob createOutputBlob() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Clob createOutputClob() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isContract() {
        return false;
    }

    public RuntimeContract getContract() {
        return null;
    }
}
