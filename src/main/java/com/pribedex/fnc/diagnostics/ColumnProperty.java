/*
 * Describes one column of a diagnostic row: its TeradataType, an optional name and a display
 * length. The two shorter constructors derive the length from the type through getColumnSize. For
 * example, INTEGER_DT gives 4 and VARCHAR_DT gives Constants.DEFAULT_VARCHAR (30).
 */
package com.pribedex.fnc.diagnostics;

import com.pribedex.fnc.TeradataType;

public class ColumnProperty 
{
	public ColumnProperty(TeradataType tdType)
	{
		_tdType = tdType;
		_displayLen = getColumnSize(tdType);
	}
	
	public ColumnProperty(TeradataType tdType, String columnName)
	{
		_tdType = tdType;
		set_columnName(columnName);
		_displayLen = getColumnSize(tdType);
	}
	
	/**
	 * Uses the given display length as is and skips the type-based default, so a caller can give a
	 * VARCHAR_DT column a width other than 30.
	 */
	public ColumnProperty(TeradataType tdType, String columnName, int displayLen)
	{
		_tdType = tdType;
		_displayLen = displayLen;
		set_columnName(columnName);
	}
	
	public TeradataType get_tdType() 
	{
		return _tdType;
	}

	public void set_tdType(TeradataType tdType) 
	{
		_tdType = tdType;
	}

	/**
	 * Maps each type to a fixed length, such as 19 for NUMBER_DT and 12 for TIMESTAMP_WTZ_DT. An
	 * enum constant with no case leaves the length at 0. A null tdType makes the switch throw
	 * NullPointerException.
	 */
	private int getColumnSize(TeradataType tdType) 
	{
		int displayLen = 0;
		switch(tdType) 
		{
			case INTEGER_DT:
				displayLen = 4;
				break;
				
			case BYTEINT_DT:
				displayLen = 1;
				break;
				
			case SMALLINT_DT:
				displayLen = 2;
				break;
				
			case BIGINT_DT:
				displayLen = 8;
				break;
				
			case DATE_DT:
				displayLen = 4;
				break;
							
			case REAL_DT:
				displayLen = 8;
				break;
				
			case NUMBER_DT:
				displayLen = 19;
				break;
				
			case TIME_DT:
				displayLen = 6;
				break;
				
			case 	TIME_WTZ_DT:
				displayLen = 8;
				break;
				
			case TIMESTAMP_DT:
				displayLen = 10;
				break;
				
			case 	TIMESTAMP_WTZ_DT:
				displayLen = 12;
				break;
		
			case 	DECIMAL1_DT:
				displayLen = 1;
				break;
				
			case DECIMAL2_DT:
				displayLen = 2;
				break;
				
			case DECIMAL4_DT:
				displayLen = 4;
				break;
				
			case	DECIMAL8_DT:
				displayLen = 8;
				break;
				
			case DECIMAL16_DT:
				displayLen = 16;
				break;
				
			case VARCHAR_DT:
				//We dont know the length.Set a default
				displayLen = Constants.DEFAULT_VARCHAR;
				break;
		}
		return displayLen;
	}

	public int get_displayLen() 
	{
		return _displayLen;
	}

	public void set_displayLen(int displayLen) 
	{
		_displayLen = displayLen;
	}
	public String get_columnName() 
	{
		return _columnName;
	}

	public void set_columnName(String columnName) 
	{
		_columnName = columnName;
	}
	
	/******************************
	 * DATA MEMBERS
	 *****************************/
	
	private TeradataType _tdType;
	private int _displayLen;
	private String _columnName;

}
