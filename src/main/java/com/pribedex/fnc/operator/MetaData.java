/*
 * Describes the columns of a result set from per-column argument descriptors and names, using
 * JDBC's 1-based column numbers. The constructor walks the descriptors once and caches a java.sql
 * type code and a Teradata type code per column, so getColumnType and getTeradataColumnType only
 * index arrays. The other getters read the descriptor or name at column-1 on each call. Every
 * per-column getter passes the column and the column count to TeradataResultSet.check, except the
 * schema, table and catalog name lookups, which throw UnsupportedOperationException.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.TeradataType;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.runtime.UDTBaseInfo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A MetaData class stores some information regarding columns of a corresponding
 * result set. 
 */
public final class MetaData implements ResultSetMetaData {

    // Argument type information for the columns.
    UDFArg_t[] types;

	// Column names for the columns.
    private final String[] names;
    /**
     * java.sql.Types code per column at index column-1, fixed in the constructor. For a
     * transformed UDT it holds the SQL type of the transform type, not the UDT's own type.
     */
    private int[] sqltypes;
    /**
     * Teradata type code per column from getTeradataType().getValue(), or -1 when the descriptor
     * has no Teradata type.
     */
    private int[] tdtypes;

    /**
     * Constructs and initializes a MetaData object.
     *  
     * @param types An array of argument type descriptions, one per column
     * @param names An array of column names
     */
    MetaData(UDFArg_t[] types, String[] names) {
        this.types = types;
        // getColumnName indexes names at the same column-1 position, so names needs at least as
        // many entries as types.
        this.names = names;
        
        // Both caches are sized from types, so an empty types array gives zero columns and the
        // loop does nothing.
        this.tdtypes = new int[types.length];
        this.sqltypes = new int[types.length];

        for (int i = 0; i < types.length; i++) {

        	// Decides whether a UDT column reports its own SQL type or the SQL type of its
        	// transform.
        	boolean useRawType = false;
        	UDTBaseInfo udtBaseInfo = types[i].getUdtBaseInfo();
        	if (types[i].getType().isUDTType() && udtBaseInfo != null)
        	{
        		// The raw type is kept when transforms are off for a period, for a structured UDT
        		// (indicator 2), or for an array. For example, a PclUdt with transforms off but
        		// indicator 1 still takes its transform type.
        		ArgType classType = types[i].getType();
        		// indicator 2 marks a structured UDT
        		if ((classType == ArgType.PclPeriod && types[i].getPdtTransformsOff()) || (classType == ArgType.PclUdt && types[i].getUdtTransformsOff() && (udtBaseInfo!=null & udtBaseInfo.getUdtIndicator()==2)) || (classType == ArgType.PclArray &&  types[i].getArrayTransformsOff()))
                useRawType = true;
        	
        	
        	}
        	
        	// Non-UDT columns, UDTs without base info, and raw-type UDTs fall to the else branch
        	// and use the descriptor's own SQL type.
        	if (types[i].getType().isUDTType() && udtBaseInfo != null && useRawType == false)
        	{
        		// The transform type is mapped back to an ArgType to get its SQL code; a UDT whose
        		// transform maps to PclcharVar reports PclcharVar's SQL type.
        		TeradataType tdType = udtBaseInfo.getTransformType();
        		ArgType classType = TeradataType.getArgType(tdType);
        		sqltypes[i] = classType.getSqlType();
        	}
        	else
        	{
        		sqltypes[i] = types[i].getType().getSqlType();
        	}
            // A missing Teradata type is stored as -1, and getTeradataColumnType returns it as is.
            if (types[i].getTeradataType() != null)
            {
            	tdtypes[i] = types[i].getTeradataType().getValue();
            } 
            else
            {
            	tdtypes[i] = -1;
            }
        }
    }


    public int getTeradataColumnType(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
         return tdtypes[column - 1];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return types.length;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return false; 
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return false; 
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return false;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return false;
    }

    @Override
    public int isNullable(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        // Float and integer kinds report columnNoNulls; every other ArgType reports
        // columnNullable.
        switch (types[column-1].getType()) 
        {
        case PclFloat:
        case Pclint8:
        case Pclint16:
        case Pclint:
        case Pclint64:	
            return java.sql.ResultSetMetaData.columnNoNulls;

        default:
            return java.sql.ResultSetMetaData.columnNullable; 
        }
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
    	return false;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
     	TeradataResultSet.check(column, types.length);
   	    return types[column-1].getSize();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
     	TeradataResultSet.check(column, types.length);
       return null;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return names[column-1];
    }

    @Override
    public String getSchemaName(int column) throws SQLException  {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
    	// For character kinds, precision carries the character set rather than a digit count.
    	switch (types[column-1].getType()) {
        case PclcharFix:
        case PclcharVar:
        case PclClob:
            return types[column-1].getCharSet();
        case PclJson:
        case PclXML:
        case PclST_Geometry:
        case PclDatasetAvro:
        case PclDatasetCSV:	
            // These types report the character set of their transform.
        	return types[column-1].getUdtBaseInfo().getTransformCharset();
        // A PclUdt is classified by its transform type, so a UDT transformed to CHAR, VARCHAR or
        // CLOB reports the transform charset and any other uses the descriptor precision.
        case PclUdt:
        {
            // if this udt is transformed, then it may need special handling for precision
            TeradataType tdType = types[column-1].getUdtBaseInfo().getTransformType();
            ArgType classType = TeradataType.getArgType(tdType);
            switch (classType)
        	{
        	case PclcharFix:
        	case PclcharVar:
        	case PclClob:
        	{
            	return types[column-1].getUdtBaseInfo().getTransformCharset();
        	}	
        	default:
        	{
        		return types[column-1].getPrecision();
        	}
    	    }
        }
        default:
            return types[column-1].getPrecision();
        }

    }

    @Override
    public int getScale(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return types[column - 1].getScale(); 
    }

    @Override
    public String getTableName(int column) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getColumnType(int column) throws SQLException
    {
    	TeradataResultSet.check(column, types.length);
       // Returns the code cached by the constructor, so a transformed UDT reports its transform's
       // SQL type here.
       return sqltypes[column-1];
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        // The name comes from the descriptor's own ArgType, not from sqltypes, so for a
        // transformed UDT it can differ from getColumnType.
        return types[column-1].getType().getSqlName();
    }
    
    /**
     * These Teradata-specific accessors are not part of ResultSetMetaData; callers need a MetaData
     * reference to reach them.
     */
    public String getUdtTypeName(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return types[column-1].getUDTName();
    }

    public int getPeriodType(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return types[column-1].getperiodType();
    }

    public byte getJSONFormat(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return types[column-1].getjsonFormat();
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
   // Every column is reported read-only, matching isWritable and isDefinitelyWritable, which
   // return false.
   return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return false; 
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return false; 
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
    	TeradataResultSet.check(column, types.length);
        return null;
    }

	/**
	 * Wrapping is not offered: isWrapperFor is false for any interface, and unwrap returns null.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
}
