package com.pribedex.fnc;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the node id, AMP id and lowest-on-node flag for the AMP running the current code.
 */
public class AMPInfo {
	private static final Logger log = LoggerFactory.getLogger(AMPInfo.class);
	private int NodeId;
	private int AmpId;
	private int Lowest;

	/**
	 * Reads the AMP information for the current context; left unset when running under the emulator.
	 */
	public AMPInfo() {
		// Under the emulator no query is made and all three fields stay 0.
		if (Emulator.instance == null) {
			if (JServer.on_hybrid) {
				log.debug("JServer.on_hybrid  = true");
				init(ServerThread.getThreadFNCSecInt());
			} else {
				log.debug("JServer.on_hybrid  = false");
				// Off-hybrid path: asks FNCcall for the info and gets six bytes back, as three
				// 16-bit little-endian values.
				Object result = new FNCcall().wrapper_FNC_function(new byte[] { Parcel.FNC_OP.FNC_AMPInfo_OP.code() });
				Validate.isTrue(result != null, "AMPInfo.AMPInfo() was called in an invalid context.");
				byte[] b = (byte[]) result;
				// The low byte is read unsigned. For example, b[0]=0x01 and b[1]=0x02 give 1 + 512 = 513.
				NodeId = (b[0] & 0xff) + (b[1] << 8);
				AmpId = (b[2] & 0xff) + (b[3] << 8);
				Lowest = (b[4] & 0xff) + (b[5] << 8);
			}
		}
		if (log.isDebugEnabled())
			log.debug(MessageFormat.format("AMPId={0}, NodeId={1}, Lowest={2}",
			        new Object[] { AmpId, NodeId, Lowest }));
	}

	/**
	 * Reads the AMP information through the given interface.
	 * 
	 * @param fns
	 *            the interface used to query the AMP information
	 */
	public AMPInfo(FNCSecInt fns) {
		init(fns);
	}

	/**
	 * Fills the fields from the given interface.
	 * 
	 * @param fns
	 *            the interface used to query the AMP information
	 */
	private void init(FNCSecInt fns) {
		int[] tmp = new int[3];
		// FNC_TblAMPInfo_V must return 1. Any other result fails validation and leaves the fields
		// unset.
		Validate.isTrue(fns.FNC_TblAMPInfo_V(tmp) == 1, "AMPInfo.AMPInfo() was called in an invalid context.");
		NodeId = tmp[0];
		AmpId = tmp[1];
		Lowest = tmp[2];
	}

	/**
	 * Return the NodeId of the node for the AMP on which a UDF is executing.
	 * 
	 * @return the NodeID
	 */
	public int getNodeId() {
		return NodeId;
	}

	/**
	 * Return the AMPId of the AMP on which a UDF is executing.
	 * 
	 * @return the AmpId
	 */
	public int getAMPId() {
		return AmpId;
	}

	/**
	 * Indicates if this is the lowest AMPId on the node.
	 * 
	 * @return true if this is the lowest AMPId on the node.
	 */
	public boolean lowestAMPOnNode() {
		return Lowest != 0;
	}
}
