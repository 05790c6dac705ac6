package com.pribedex.fnc;

public class Phase {
	/**
	 * -1 until set by the constructor; the AGR_ constants below give the expected values.
	 */
	private int Phase = -1;
	/** Indicates the first call to a UDM during initialization. */
	public static final int AGR_INIT        = 1;
	/** Indicates the UDM function is being called for the detail of the aggregate. */
	public static final int AGR_DETAIL      = 2;
	/** Indicates the current aggregations are being combined. */
	public static final int AGR_COMBINE     = 3;
	/** Indicates the UDM is being called to generate the final result. */
	public static final int AGR_FINAL       = 4;
	/** Indicates a UDM is being called because there is no data in the ResultSet. */
	public static final int AGR_NODATA      = 5;
	/**
	 * Phase value 6; no documented meaning beyond its name.
	 */
	public static final int AGR_MOVINGTRAIL = 6;

	public Phase(int phase) {
		this.Phase = phase;
	}
	
	public int getPhase() {
		return Phase;
	}
}
