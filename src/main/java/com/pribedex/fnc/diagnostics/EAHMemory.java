/*
 * Holds one sample of JVM heap usage as a diagnostic row. getColumns describes five columns, and
 * get(String) returns the value for a column name. EAHControl.getEAHMemory fills the row through
 * the no-arg constructor and the setters. All memory figures are doubles, reported under REAL_DT
 * columns of display length 8.
 */
package com.pribedex.fnc.diagnostics;

import com.pribedex.fnc.TeradataType;

import java.sql.SQLException;
import java.util.ArrayList;

public class EAHMemory
{
	/**
	 * Builds a new list on each call in the order NodeId, TotalMemory, UsedMemory, FreeMemory,
	 * PercentageUsed. These names must match the branches in get.
	 */
	public static ArrayList<ColumnProperty> getColumns()
	{
		ArrayList<ColumnProperty> columnProperties = new ArrayList<ColumnProperty>();
		columnProperties.add(new ColumnProperty(TeradataType.INTEGER_DT,Constants.NODE_ID));
		columnProperties.add(new ColumnProperty(TeradataType.REAL_DT,Constants.TOTAL_MEMORY));
		columnProperties.add(new ColumnProperty(TeradataType.REAL_DT,Constants.USED_MEMORY));
		columnProperties.add(new ColumnProperty(TeradataType.REAL_DT,Constants.FREE_MEMORY));
		columnProperties.add(new ColumnProperty(TeradataType.REAL_DT,Constants.PERCENT_USED_MEMORY));
		return columnProperties;
	}
	
	/**
	 * Stores the figures as given, without checking that used plus free equals total. Only the
	 * node id is looked up, from the EAHControl singleton.
	 */
	public EAHMemory(double totalMemory, double usedMemory, double freeMemory, double percentageUsed)
	{
		_nodeId = EAHControl.getInstance().getNodeId();
		_totalMemory = totalMemory;
		_usedMemory = usedMemory;
		_freeMemory = freeMemory;
		_percentageUsed = percentageUsed;
	}
	
	/**
	 * Leaves every field at 0 until it is set. getEAHMemory sets the node id itself.
	 */
	public EAHMemory(){}

	public double get_totalMemory() {
		return _totalMemory;
	}

	public void set_totalMemory(double totalMemory) {
		this._totalMemory = totalMemory;
	}

	public double get_usedMemory() {
		return _usedMemory;
	}

	public void set_usedMemory(double usedMemory) {
		this._usedMemory = usedMemory;
	}

	public double get_freeMemory() {
		return _freeMemory;
	}

	public void set_freeMemory(double freeMemory) {
		this._freeMemory = freeMemory;
	}

	public double get_percentageUsed() {
		return _percentageUsed;
	}

	public void set_percentageUsed(double percentageUsed) {
		this._percentageUsed = percentageUsed;
	}

	public int get_nodeId() {
		return _nodeId;
	}

	public void set_nodeId(int nodeId) {
		this._nodeId = nodeId;
	}
	
	/**
	 * Matches names ignoring case, so "percentageused" returns the percentage as a boxed Double.
	 * MaxMemory, though defined in Constants, has no branch and throws SQLException like any other
	 * unknown name.
	 */
	public Object get(String column) throws SQLException
	{
		if(column.equalsIgnoreCase(Constants.NODE_ID))
		{
			return this.get_nodeId();
		}
		else if(column.equalsIgnoreCase(Constants.TOTAL_MEMORY))
		{
			return this.get_totalMemory();
		}
		else if(column.equalsIgnoreCase(Constants.USED_MEMORY))
		{
			return this.get_usedMemory();
		}
		else if(column.equalsIgnoreCase(Constants.FREE_MEMORY))
		{
			return this.get_freeMemory();
		}
		else if(column.equalsIgnoreCase(Constants.PERCENT_USED_MEMORY))
		{
			return this.get_percentageUsed();
		}
		else
			throw new SQLException("Column not found");
	}
	
	/*****************************
	 * DATA MEMBERS
	 *****************************/
	private int    	_nodeId;
	private double 	_totalMemory;
	private double 	_usedMemory;
	private double 	_freeMemory;
	private double 	_percentageUsed;

}
