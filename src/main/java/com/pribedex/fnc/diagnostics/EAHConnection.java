/*
 * Represents one connection as a diagnostic row. getColumns gives the column layout, and
 * get(String) returns the field for a column name. Every name that getColumns lists has a matching
 * branch in get, so the two must be changed together. The full constructor stamps the row with
 * this node's id from the EAHControl singleton, while the no-arg constructor leaves the id at 0.
 */
package com.pribedex.fnc.diagnostics;

import com.pribedex.fnc.TeradataType;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class EAHConnection
{
	/**
	 * Builds a new list on each call in the order NodeId, ConnectionName, HostName, CreationTime,
	 * CurrentUser, InUse. The three VARCHAR columns get length 30, CreationTime 10 and InUse 2.
	 */
	public static ArrayList<ColumnProperty> getColumns()
	{
		ArrayList<ColumnProperty> columnProperties = new ArrayList<ColumnProperty>();
		columnProperties.add(new ColumnProperty(TeradataType.INTEGER_DT,Constants.NODE_ID));
		columnProperties.add(new ColumnProperty(TeradataType.VARCHAR_DT,Constants.CONN_NM));
		columnProperties.add(new ColumnProperty(TeradataType.VARCHAR_DT,Constants.HOST_NM));
		columnProperties.add(new ColumnProperty(TeradataType.TIMESTAMP_DT,Constants.CREATION_TIME));
		columnProperties.add(new ColumnProperty(TeradataType.VARCHAR_DT,Constants.CURRENT_USER));
		columnProperties.add(new ColumnProperty(TeradataType.SMALLINT_DT,Constants.IN_USE));
		return columnProperties;
	}
	
	/**
	 * The first such call creates the EAHControl singleton and looks up the node id, because both
	 * sit in lazily initialized holders.
	 */
	public EAHConnection(String name, String hostName, Timestamp creationTime, String curUser, short inUse)
	{
		_nodeId = EAHControl.getInstance().getNodeId();
		_name = name;
		_hostName = hostName;
		_creationTime = creationTime;
		_curUser = curUser;
		_inUse = inUse;
	}
	
	public EAHConnection(){}
	
	public int get_nodeId() {
		return _nodeId;
	}
	public void set_nodeId(int nodeId) {
		this._nodeId = nodeId;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String name) {
		this._name = name;
	}
	public String get_hostName() {
		return _hostName;
	}
	public void set_hostName(String hostName) {
		this._hostName = hostName;
	}
	public Timestamp get_creationTime() {
		return _creationTime;
	}
	public void set_creationTime(Timestamp creationTime) {
		this._creationTime = creationTime;
	}
	public String get_curUser() {
		return _curUser;
	}
	public void set_curUser(String curUser) {
		this._curUser = curUser;
	}
	public short get_inUse() {
		return _inUse;
	}
	public void set_inUse(short inUse) {
		this._inUse = inUse;
	}
	
	/**
	 * Names are compared ignoring case, so "hostname" and "HOSTNAME" both return the host name.
	 * Primitive fields come back boxed (Integer for the node id, Short for InUse). A name not
	 * listed raises SQLException, and a null name throws NullPointerException.
	 */
	public Object get(String column) throws SQLException
	{
		if(column.equalsIgnoreCase(Constants.NODE_ID))
		{
			return this.get_nodeId();
		}
		else if(column.equalsIgnoreCase(Constants.CONN_NM))
		{
			return this.get_name();
		}
		else if(column.equalsIgnoreCase(Constants.HOST_NM))
		{
			return this.get_hostName();
		}
		else if(column.equalsIgnoreCase(Constants.CREATION_TIME))
		{
			return this.get_creationTime();
		}
		else if(column.equalsIgnoreCase(Constants.CURRENT_USER))
		{
			return this.get_curUser();
		}
		else if(column.equalsIgnoreCase(Constants.IN_USE))
		{
			return this.get_inUse();
		}
		else
			throw new SQLException("Column not found");
	}
	
	/**
	 * DATA MEMBERS
	 */
	private int _nodeId = 0;
	private String _name;
	private String _hostName;
	private Timestamp _creationTime;
	private String _curUser;
	private short _inUse;

}
