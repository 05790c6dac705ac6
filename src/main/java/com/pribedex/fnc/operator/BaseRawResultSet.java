/*
 * Gives a RawResultSet with no rows and no output. Reads report -1, the row and block checks
 * report false, and the write, stream mode and commit calls discard their arguments.
 */
package com.pribedex.fnc.operator;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * BaseRawResultSet is a default RawResultSet whose methods do nothing and report no data.
 */
public class BaseRawResultSet implements RawResultSet {

    /**
     * Base constructor.
     */
    BaseRawResultSet() {
    }

    /**
     * Null means no JDBC ResultSet backs this set, so callers that use it need a null check.
     */
    @Override
    public ResultSet getResultSet() {
        return null;
    }

    @Override
    public int read(byte[] buffer) throws SQLException {
        return -1;
    }

    @Override
    public void write(byte[] buffer, int offset) throws SQLException {
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws SQLException {

    }

    @Override
    public void setStreamMode(boolean endOfPartition) throws SQLException {

    }

    @Override
    public void commitRead() throws SQLException {

    }

    @Override
    public boolean nextRow() throws SQLException {
        return false;
    }

    @Override
    public boolean hasNextBlock() throws SQLException {
        return false;
    }

    /**
     * A result of -1 marks that no block was read, matching both read methods.
     */
    @Override
    public int readNextBlock(byte[] buffer, int offset, int length) throws SQLException {
        return -1;
    }

    @Override
    public int read(byte[] dstBuf, int dstOffset, int dstLength) throws SQLException {
        return -1;
    }

}
