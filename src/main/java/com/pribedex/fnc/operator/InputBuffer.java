/*
 * Stores a table of int positions, one per named field of some input buffer layout, and exposes
 * each through a public getter and a protected setter. Nothing here computes a position: every
 * field starts at 0 until a subclass or code in the same package calls the matching setter, so
 * getters return meaningful values only after that layout has been filled in. The class holds no
 * buffer bytes itself; it only records where values sit.
 */
package com.pribedex.fnc.operator;

public class InputBuffer
{
	/**
	 * These fields are protected, so subclasses and any class in com.pribedex.fnc.operator can
	 * also read or write them directly, without going through the accessors.
	 */
	protected int OFFSET_IN_COUNT;
	protected int OFFSET_IN_COLUMN_COUNT;
	protected int OFFSET_IN_ROWID;
	protected int OFFSET_IN_CURRENT_PUT;
	protected int OFFSET_IN_CURRENT_GET;
	protected int OFFSET_IN_DATA_START;
	protected int OFFSET_IN_DATA_END;
	protected int OFFSET_IN_DATABYTES;
	protected int OFFSET_IN_BUFFER_SIZE;
	protected int OFFSET_SAVED_IN_CNT;
	protected int OFFSET_SAVED_IN_DATA_BYTES;
	protected int OFFSET_ISABORT;
	protected int OFFSET_ISPART;
	protected int OFFSET_ISREOPEN;
	protected int OFFSET_READEOF;
	protected int OFFSET_CLOSE;
	protected int OFFSET_IHEADER_LENGTH;
	protected int OFFSET_TRANSFER_MODE;
	protected int OFFSET_ISDIMENSION;
	protected int OFFSET_ASNAME;
	protected int OFFSET_NEVER_OPENED;
	protected int OFFSET_NEVER_READ;
	protected int OFFSET_SUPPRESSED;
	protected int OFFSET_ISPARTITIONOPENED;
	protected int OFFSET_HASSERIALIZEDUDTS;
	/**
	 * OFFSET_PARTFLDRETS has no getter or setter in this class, so it can only be reached by
	 * direct field access.
	 */
	protected int OFFSET_PARTFLDRETS;
	/**
	 * A fixed width shared by every instance, unlike the offsets, which are set per instance.
	 */
	protected static final int SIZEOF_ASNAME = 259;
	/**
	 * Getters are public so any caller can locate a field, while setters stay protected so only
	 * subclasses and this package assign the layout.
	 */
	public int get_OFFSET_IN_COUNT()
	{
		return OFFSET_IN_COUNT;
	}
	/**
	 * Each setter stores the given int as is, with no checks, so negative values, values past the
	 * buffer end or a value equal to another field's offset are all accepted.
	 */
	protected void set_OFFSET_IN_COUNT(int v)
	{
		OFFSET_IN_COUNT = v;
	}	
	public int get_OFFSET_IN_COLUMN_COUNT()
	{
		return OFFSET_IN_COLUMN_COUNT;
	}
	protected void set_OFFSET_IN_COLUMN_COUNT(int v)
	{
		OFFSET_IN_COLUMN_COUNT = v;
	}
	public int get_OFFSET_IN_ROWID()
	{
		return OFFSET_IN_ROWID;
	}
	protected void set_OFFSET_IN_ROWID(int v)
	{
		OFFSET_IN_ROWID = v;
	}
	public int get_OFFSET_IN_CURRENT_PUT()
	{
		return OFFSET_IN_CURRENT_PUT;
	}
	protected void set_OFFSET_IN_CURRENT_PUT(int v)
	{
		OFFSET_IN_CURRENT_PUT = v;
	}
	public int get_OFFSET_IN_CURRENT_GET()
	{
		return OFFSET_IN_CURRENT_GET;
	}
	protected void set_OFFSET_IN_CURRENT_GET(int v)
	{
		OFFSET_IN_CURRENT_GET = v;
	}
	public int get_OFFSET_IN_DATA_START()
	{
		return OFFSET_IN_DATA_START;
	}
	protected void set_OFFSET_IN_DATA_START(int v)
	{
		OFFSET_IN_DATA_START = v;
	}
	public int get_OFFSET_IN_DATA_END()
	{
		return OFFSET_IN_DATA_END;
	}
	protected void set_OFFSET_IN_DATA_END(int v)
	{
		OFFSET_IN_DATA_END = v;
	}
	public int get_OFFSET_IN_DATABYTES()
	{
		return OFFSET_IN_DATABYTES;
	}
	protected void set_OFFSET_IN_DATABYTES(int v)
	{
		OFFSET_IN_DATABYTES = v;
	}
	public int get_OFFSET_IN_BUFFER_SIZE()
	{
		return OFFSET_IN_BUFFER_SIZE;
	}
	protected void set_OFFSET_IN_BUFFER_SIZE(int v)
	{
		OFFSET_IN_BUFFER_SIZE = v;
	}
	public int get_OFFSET_SAVED_IN_CNT()
	{
		return OFFSET_SAVED_IN_CNT;
	}
	protected void set_OFFSET_SAVED_IN_CNT(int v)
	{
		OFFSET_SAVED_IN_CNT = v;
	}
	public int get_OFFSET_SAVED_IN_DATA_BYTES()
	{
		return OFFSET_SAVED_IN_DATA_BYTES;
	}
	protected void set_OFFSET_SAVED_IN_DATA_BYTES(int v)
	{
		OFFSET_SAVED_IN_DATA_BYTES = v;
	}
	public int get_OFFSET_ISABORT()
	{
		return OFFSET_ISABORT;
	}
	protected void set_OFFSET_ISABORT(int v)
	{
		OFFSET_ISABORT = v;
	}
	public int get_OFFSET_ISPART()
	{
		return OFFSET_ISPART;
	}
	protected void set_OFFSET_ISPART(int v)
	{
		OFFSET_ISPART = v;
	}
	public int get_OFFSET_ISREOPEN()
	{
		return OFFSET_ISREOPEN;
	}
	protected void set_OFFSET_ISREOPEN(int v)
	{
		OFFSET_ISREOPEN = v;
	}
	public int get_OFFSET_READEOF()
	{
		return OFFSET_READEOF;
	}
	protected void set_OFFSET_READEOF(int v)
	{
		OFFSET_READEOF = v;
	}
	public int get_OFFSET_CLOSE()
	{
		return OFFSET_CLOSE;
	}
	protected void set_OFFSET_CLOSE(int v)
	{
		OFFSET_CLOSE = v;
	}
	public int get_OFFSET_IHEADER_LENGTH()
	{
		return OFFSET_IHEADER_LENGTH;
	}
	protected void set_OFFSET_IHEADER_LENGTH(int v)
	{
		OFFSET_IHEADER_LENGTH = v;
	}
	public int get_OFFSET_TRANSFER_MODE()
	{
		return OFFSET_TRANSFER_MODE;
	}
	protected void set_OFFSET_TRANSFER_MODE(int v)
	{
		OFFSET_TRANSFER_MODE = v;
	}
	public int get_OFFSET_ISDIMENSION()
	{
		return OFFSET_ISDIMENSION;
	}
	protected void set_OFFSET_ISDIMENSION(int v)
	{
		OFFSET_ISDIMENSION = v;
	}
	public int get_OFFSET_ASNAME()
	{
		return OFFSET_ASNAME;
	}
	protected void set_OFFSET_ASNAME(int v)
	{
		OFFSET_ASNAME = v;
	}
	/**
	 * This getter is named OFFSET_NEVER_OPENED(), without the get_ prefix the other getters use,
	 * so callers must use that exact name.
	 */
	public int OFFSET_NEVER_OPENED()
	{
		return OFFSET_NEVER_OPENED;
	}
	protected void set_OFFSET_NEVER_OPENED(int v)
	{
		OFFSET_NEVER_OPENED = v;
	}
	public int get_OFFSET_NEVER_READ()
	{
		return OFFSET_NEVER_READ;
	}
	protected void set_OFFSET_NEVER_READ(int v)
	{
		OFFSET_NEVER_READ = v;
	}
	/**
	 * For the last three pairs the setter comes before the getter; they behave the same as the
	 * pairs above, returning exactly the value last set, or 0 if none was.
	 */
	protected void set_OFFSET_SUPPRESSED(int v){
		OFFSET_SUPPRESSED = v;
	}
	public int get_OFFSET_SUPPRESSED(){
		return OFFSET_SUPPRESSED;
	}
	protected void set_OFFSET_ISPARTITIONOPENED(int v)
	{
		OFFSET_ISPARTITIONOPENED = v;
	}
	public int get_OFFSET_ISPARTITIONOPENED(){
			return OFFSET_ISPARTITIONOPENED;
	}
	protected void set_OFFSET_HASSERIALIZEDUDTS(int v)
	{
		OFFSET_HASSERIALIZEDUDTS = v;
	}
	public int get_OFFSET_HASSERIALIZEDUDTS(){
			return OFFSET_HASSERIALIZEDUDTS;
	}
}
