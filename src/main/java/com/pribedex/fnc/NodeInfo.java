package com.pribedex.fnc;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JFNC_NodeInfo provides UDF with the node information 
 */
public class NodeInfo
{
  private static final Logger log = LoggerFactory.getLogger(NodeInfo.class);

  /**
   * NodeId[i] returns the node id which contains AMP[i]
   */
  private int[] NodeId;

  /**
   * AMPId[i] returns the ith AMP Id for current user's request
   */
  private int[] AMPId;

  private int numAMPNodes;

  /**
   * constructor to provide NodeInfo
   */
  public NodeInfo()
  {
    // node data is only read when no emulator is active
    if (Emulator.instance == null)
    {
      if (JServer.on_hybrid) // callback path
      {
        log.debug("JServer.on_hybrid  = true");
        init(ServerThread.getThreadFNCSecInt());
      }
      else // no callback path
      {
        log.debug("JServer.on_hybrid  = false");
        byte[] b = (byte[]) new FNCcall().wrapper_FNC_function(new byte[] { Parcel.FNC_OP.FNC_TblGetNodeData_OP.code() });
        Validate.isTrue(b != null, "NodeInfo.NodeInfo() was called in an invalid context.");
        // The first two 4-byte little-endian ints are the node count and the AMP count; the
        // entries start at byte 8.
        numAMPNodes = ((b[0] & 0xFF) << 0) + ((b[1] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + ((b[3] & 0xFF) << 24);
        int AMPCount = ((b[4] & 0xFF) << 0) + ((b[5] & 0xFF) << 8) + ((b[6] & 0xFF) << 16) + ((b[7] & 0xFF) << 24);
        log.debug("NumAMPs= {} ,NumAMPNodes= {} ", AMPCount, numAMPNodes);
        NodeId = new int[AMPCount];
        AMPId = new int[AMPCount];
        int count = 8;
        for (int j = 0; j < AMPCount; j++)
        {
          // each entry: 2-byte node id followed by 2-byte AMP id, little-endian
          NodeId[j] = (b[count] & 0xFF) + (b[count + 1] << 8);
          AMPId[j] = (b[count + 2] & 0xFF) + (b[count + 3] << 8);
          log.debug("b[count]= {} ,b[count+1]= {} ", b[count], b[count + 1]);
          log.debug("AMPId= {} ,NodeId= {} ", AMPId[j], NodeId[j]);
          count = count + 4;
        }
      }
    }
  }

  /**
   * constructor to provide NodeInfo with FNC_TblGetNodeData_V supporting
   * 
   * @param fnc - FNCSecInt object that provides a call to FNC_TblGetNodeData_V
   */
  public NodeInfo(FNCSecInt fnc)
  {
    init(fnc);
  }

  /**
   * initialize nodeInformation passed by FNC
   */
  private void init(FNCSecInt fnc)
  {
    int index = fnc.FNC_TblGetNodeData_V();
    Validate.isTrue(index != 0, "NodeInfo.NodeInfo() was called in an invalid context:");
    // The node data is read from the UDF buffer at the index returned by the call; an index of 0
    // is rejected.
    ByteBuffer buffer = fnc.getUdf().Buffer;
    buffer.position(index);
    numAMPNodes = buffer.getInt();
    int numAMPs = buffer.getInt();
    NodeId = new int[numAMPs];
    AMPId = new int[numAMPs];
    log.debug("JFNC_NodeInfo : NumAMPs= {} ,NumAMPNodes= {} ", numAMPs, numAMPNodes);
    for (int i = 0; i < numAMPs; i++)
    {
      // Each entry is two shorts read in the buffer's byte order; values above 32767 come out
      // negative.
      NodeId[i] = (int) buffer.getShort();
      AMPId[i] = (int) buffer.getShort();
      log.debug("JFNC_NodeInfo : AMPId= {} ,NodeId= {} ", AMPId[i], NodeId[i]);
    }
  }

  /**
   * returns the number of physical nodes
   * 
   * @return - number of physical nodes
   */
  public int getNumAMPNodes()
  {
    return numAMPNodes;
  }

  /**
   * return the number of AMPs
   * 
   * @return - number of AMPs
   */
  public int getNumAMPs()
  {
    // This throws when neither array was filled, which happens when an emulator was active in the
    // default constructor.
    return AMPId.length;
  }

  /**
   * return node array for all AMPs, map the node id to logic AMP Id.
   * 
   * @return - nodeId[i] is node id for AMP i
   */
  public int[] getNodeIds()
  {
    // The internal array is returned directly, so callers share it with this object.
    return NodeId;
  }

  /**
   * return AMP IDs for all AMPs associated with current request.
   * 
   * @return - AMP[i] Id for ith AMP
   */
  public int[] getAMPIds()
  {
    return AMPId;
  }
}
