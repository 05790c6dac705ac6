/*
 * Wraps one LOB, named either by a locator reference or by a client locator byte array, and routes
 * each LOB operation to one of two back ends. When no FNCSecInt is given, each call creates a new
 * FNCcall; otherwise it calls the FNCSecInt method with the _V suffix. Only getLength and open
 * have a client-locator variant, and they use it only when a client locator was supplied together
 * with an FNCSecInt.
 */
package com.pribedex.fnc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LobProvider supports the FNC view Lob routines
 */
public class LobProvider
{
  private static final Logger log = LoggerFactory.getLogger(LobProvider.class);

  private final FNCSecInt fnc;
  private final int lobLocatorRef;
  private final byte[] clientlobLocator;

  public LobProvider(int lobLocatorRef, FNCSecInt fnc)
  {
    this.lobLocatorRef = lobLocatorRef;
    this.fnc = fnc;
    // A null client locator marks this provider as reference-based; getLength and open test it to
    // choose their call.
    this.clientlobLocator = null;
  }

  public LobProvider(byte[] clientlobLocator, FNCSecInt fnc)
  {
    this.clientlobLocator = clientlobLocator;
    this.fnc = fnc;
    // Client-locator providers hold -1 as the reference, which methods that never check
    // clientlobLocator still pass on.
    this.lobLocatorRef = -1;
  }

  byte[] loc2Ref()
  {
    byte[] ref;
    if (fnc == null)
      ref = new FNCcall().FNC_LobLoc2Ref(lobLocatorRef);
    else
      ref = fnc.FNC_LobLoc2Ref_V(lobLocatorRef);
    return ref;
  }

  int ref2Loc(byte[] ref)
  {
    if (fnc == null)
      return new FNCcall().FNC_LobRef2Loc(ref);
    return fnc.FNC_LobRef2Loc_V(ref);
  }

  int append(byte[] b, int off, long[] status)
  {
    int ret;
    if (fnc == null)
      ret = new FNCcall().FNC_LobAppend(lobLocatorRef, b, off, status);
    else
      ret = fnc.FNC_LobAppend_V(lobLocatorRef, b, off, status);
    return ret;
  }

  void close(int handle)
  {
    if (fnc == null)
      new FNCcall().FNC_LobClose(handle);
    else
      fnc.FNC_LobClose_V(handle);
  }

  long getLength()
  {
    long ret;
    // A null fnc is tested first, so a client locator is ignored when no FNCSecInt was given.
    if (fnc == null)
      ret = new FNCcall().FNC_GetLobLength(lobLocatorRef);
    else if (clientlobLocator != null)
      ret = fnc.FNC_GetLobLength_CL_V(clientlobLocator);
    else
      ret = fnc.FNC_GetLobLength_V(lobLocatorRef);
    return ret;
  }
  
  public int getLocatorRef() {
    log.debug("Blob.Locator() : {}", lobLocatorRef);
    return lobLocatorRef;
  }

  public byte[] getClientLocator() {
    return clientlobLocator;
  }
  
  long open(int[] locInfo, long offset, long length)
  {
    long ret;
    if (fnc == null)
      ret = new FNCcall().FNC_LobOpen(lobLocatorRef, locInfo, offset, length);
    else if (clientlobLocator != null)
      ret = fnc.FNC_LobOpen_CL_V(clientlobLocator, locInfo, offset, length);
    else
      ret = fnc.FNC_LobOpen_V(lobLocatorRef, locInfo, offset, length);
    return ret;
  }

  int read(int handle, byte[] b, long[] status)
  {
    int ret;
    if (fnc == null)
      ret = new FNCcall().FNC_LobRead(handle, b, status);
    else
      ret = fnc.FNC_LobRead_V(handle, b, 0, b.length, status);
    return ret;
  }

  int read(int handle, byte[] b, int offset, int length, long[] status)
  {
    int ret;
    if (fnc == null)
      ret = new FNCcall().FNC_LobRead(handle, b, offset, length, status);
    else
      ret = fnc.FNC_LobRead_V(handle, b, offset, length, status);
    return ret;
  }

}
