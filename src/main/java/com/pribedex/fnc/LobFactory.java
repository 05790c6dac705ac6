/*
 * Builds LOB access objects for Java UDF code: LobProvider instances from a locator id or a
 * locator reference, output Blob, Clob and SQLXML values for the UDF result, and a locator looked
 * up from a shared-memory UDT area. Every method except the shared-memory lookup first checks
 * JServer.on_hybrid; when it is set, the thread's FNCSecInt and its UDFParmPassMem supply the
 * frame data, otherwise a new FNCcall queries it. The create methods check in a fixed order (UDF
 * type, aggregate phase, declared result LOB type, then LOB kind) and throw SQLException with
 * SQLState TS000 and vendor code 7862, 7863, 7864 or 7866 at the first failed check.
 */
package com.pribedex.fnc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

public class LobFactory
{
	/**
	 * Wraps a known locator id; the FNCSecInt passed along is the thread's on hybrid and null
	 * otherwise.
	 */
	public static LobProvider getProvider(int locatorId)
	{
        FNCSecInt fInt = (JServer.on_hybrid)?ServerThread.getThreadFNCSecInt():null;

    	return new LobProvider(locatorId, fInt);
	}

	/**
	 * Returns the Blob a scalar or aggregate UDF writes its result into. With a thread FNCSecInt,
	 * a positive frame locator is used as is, a zero locator is accepted only after the type,
	 * phase and kind checks, and a negative one gives 7862. Off hybrid the same checks run on the
	 * FNCcall LOB-creation context, and the locator is fetched only after they pass.
	 */
	static java.sql.Blob createBlob() throws SQLException
	{
		int resultUDTLOBLocator = 0;
		UdfType udftype;
		java.sql.Blob lob = null;

		// A null result, whether off hybrid or from a thread without an FNCSecInt, sends the call
		// to the FNCcall branch below.
		FNCSecInt fInt = (JServer.on_hybrid)?ServerThread.getThreadFNCSecInt():null;
		if (fInt != null)
		{
		    UDFParmPassMem xfp = fInt.getUdf();
		    udftype = xfp.getEVLOpnFrameOp_udftype();
		    resultUDTLOBLocator = xfp.getEVLOpnFrameOp_resultUDTLOBLocator();
		    // Only the zero case runs the checks; a positive locator skips them entirely.
		    if (resultUDTLOBLocator == 0)
		    {
				// Only MgcTTUDF and MgcTTUDFAggr callers may get an output Blob; any other type
				// gives 7863.
				if (udftype == UdfType.MgcTTUDF || udftype == UdfType.MgcTTUDFAggr)
				{
				    int resultLobType = xfp.getEVLOpnFrameOp_lobinfo_resultlobtype();
				    if (udftype == UdfType.MgcTTUDFAggr)
				    {
				        // Aggregates may ask only in phase 4; any other phase gives 7864, and the
				        // declared LOB type is checked only once the phase passes.
				        if (xfp.getPhase() != 4)
					        throw new SQLException(
						        "Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.", "TS000",7864);
				        else if (resultLobType == 0)
					        throw new SQLException(
								"Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
				    }
					else if (resultLobType == 0)
				        throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);

				    // One-element arrays act as out-parameters that getLobOutputRepr fills.
				    byte[] lobKind = new byte[1];
				    short[] charSet = new short[1];
					xfp.getLobOutputRepr(lobKind, charSet);

				    // Only kind 21 is accepted here; createClob requires 22, and createXML 22 or
				    // 23.
				    if (lobKind[0] != 21)
						throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.", "TS000", 7866);

				    // resultUDTLOBLocator is still 0 on this path, so the provider is built on
				    // locator 0 with the thread's FNCSecInt.
				    lob = new Blob(new LobProvider(resultUDTLOBLocator, fInt));
				}
				else
				    throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.", "TS000", 7863);
		    }
		    else if (resultUDTLOBLocator > 0)
		    {
		        lob = new Blob(new LobProvider(resultUDTLOBLocator, fInt));
		    }
		    else
				throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
		}
		else
		{
			// One context object supplies the UDF type, phase, LOB type, kind and character type.
			FNCcall fnc = new FNCcall();
			FNCcall.LobCrtContext lobCrtContext = fnc.FNC_GetJavaUDFOutputLobCrtContext();
			udftype = lobCrtContext.udftype;

			if (udftype == UdfType.MgcTTUDF || udftype == UdfType.MgcTTUDFAggr)
			{
				if (udftype == UdfType.MgcTTUDFAggr)
				{
					if (lobCrtContext.phase != 4)
						throw new SQLException(
								"Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.", "TS000", 7864);
					else if (lobCrtContext.lobtype == 0)
						throw new SQLException(
								"Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
				}
				else if (lobCrtContext.lobtype == 0)
					throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);

				if (lobCrtContext.kind != 21)
					throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.", "TS000", 7866);

			    // An IOException keeps only its message, so the rethrown SQLException carries no
			    // SQLState and vendor code 0.
			    try
				{
			    	resultUDTLOBLocator = fnc.FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator();
				}
				catch (IOException e)
			    {
					throw new SQLException(e.getMessage());
			    }

				// fInt is null on this branch, so the provider has no thread security interface.
				lob = new Blob(new LobProvider(resultUDTLOBLocator, fInt));
			}
			else
				throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.", "TS000", 7863);
		}

    	// lob is non-null here because every other path throws.
    	return lob;
	}

	/**
	 * Resolves a locator reference to a locator id through a new FNCcall when there is no thread
	 * FNCSecInt, else through its FNC_LobRef2Loc_V, then wraps it like getProvider(int).
	 */
	public static LobProvider getProvider(byte[] locatorRef)
	{
		int locatorId;

        FNCSecInt fInt = (JServer.on_hybrid)?ServerThread.getThreadFNCSecInt():null;

		if (fInt == null)
		{
			FNCcall fnc = new FNCcall();
			locatorId = fnc.FNC_LobRef2Loc(locatorRef);
		}
		else
			locatorId = fInt.FNC_LobRef2Loc_V(locatorRef);

		return new LobProvider(locatorId, fInt);
	}

	/**
	 * Follows createBlob's flow but returns a Clob with a character encoding. On hybrid it checks
	 * the UDF type before the locator, takes the encoding from getOutputLobCharType for a positive
	 * locator, and on the zero path needs kind 22 and uses the charset from getLobOutputRepr.
	 */
	static java.sql.Clob createClob() throws SQLException
	{
		int resultUDTLOBLocator = 0;
		UdfType udftype;

		// Unlike createBlob, the thread's FNCSecInt is used without a null check, so on hybrid it
		// has to be present.
		if (JServer.on_hybrid == true)
		{
			FNCSecInt FNCSII = ServerThread.getThreadFNCSecInt();
		    UDFParmPassMem xfp = FNCSII.getUdf();
		    udftype = xfp.getEVLOpnFrameOp_udftype();
		    resultUDTLOBLocator = xfp.getEVLOpnFrameOp_resultUDTLOBLocator();

		    if (udftype == UdfType.MgcTTUDF || udftype == UdfType.MgcTTUDFAggr)
		    {
		    	if (resultUDTLOBLocator == 0)
		    	{
		    		int resultLobType = xfp.getEVLOpnFrameOp_lobinfo_resultlobtype();
			    	if (udftype == UdfType.MgcTTUDFAggr)
		    		{
		    			if (xfp.getPhase() != 4)
				           throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.", "TS000", 7864);
		    			else if (resultLobType == 0)
		    				throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
			    	}
			    	else if (resultLobType == 0)
				        throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);

				    byte[] lobKind = new byte[1];
				    short[] charSet = new short[1];
				    xfp.getLobOutputRepr(lobKind, charSet);

				    // The charset that getLobOutputRepr filled selects the Clob's Encoding; any
				    // kind other than 22 gives 7866.
				    if (lobKind[0] == 22)
				       return new Clob(new LobProvider(resultUDTLOBLocator, FNCSII), Encoding.valueOf(charSet[0]));
		    		else
				       throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.", "TS000", 7866);
		    	}
		    	else if (resultUDTLOBLocator >= 0)
					return new Clob(new LobProvider(resultUDTLOBLocator, FNCSII), Encoding.valueOf (xfp.getOutputLobCharType()));
				else
		           throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
		   }
		   else
		   {
			   throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.", "TS000", 7863);
		   }
		}
		else
		{
			// The checks match createBlob's except that kind 22 is required and the encoding comes
			// from the context's chartype.
			FNCcall fnc = new FNCcall();
			FNCcall.LobCrtContext lobCrtContext = fnc.FNC_GetJavaUDFOutputLobCrtContext();
			udftype = lobCrtContext.udftype;

			if (udftype == UdfType.MgcTTUDF || udftype == UdfType.MgcTTUDFAggr)
			{
				if (udftype == UdfType.MgcTTUDFAggr)
				{
					if (lobCrtContext.phase != 4)
						throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.", "TS000", 7864);
					else if (lobCrtContext.lobtype == 0)
						throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
				}
				else if (lobCrtContext.lobtype == 0)
					throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);

				if (lobCrtContext.kind != 22)
					throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.", "TS000", 7866);

			    try
				{
			    	resultUDTLOBLocator = fnc.FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator();
				}
				catch (IOException e)
			    {
					throw new SQLException(e.getMessage());
			    }

				// The provider gets null for FNCSecInt, matching the off-hybrid mode.
				return new Clob(new LobProvider(resultUDTLOBLocator, null), Encoding.valueOf(lobCrtContext.chartype));
			}
			else
				throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.", "TS000", 7863);
		}
	}

	/**
	 * Builds an SQLXML around a Clob fixed to Encoding.EVLUNICODE, whatever character type the
	 * frame reports. The hybrid path mirrors createClob; the FNCcall path also admits MgcTTExtSP
	 * callers and accepts kind 23 as well as 22.
	 */
	static java.sql.SQLXML createXML() throws SQLException
	{
		int resultUDTLOBLocator = 0;
		UdfType udftype;

		if (JServer.on_hybrid == true)
		{
			FNCSecInt FNCSII = ServerThread.getThreadFNCSecInt();
		    UDFParmPassMem xfp = FNCSII.getUdf();
		    udftype = xfp.getEVLOpnFrameOp_udftype();
		    resultUDTLOBLocator = xfp.getEVLOpnFrameOp_resultUDTLOBLocator();

		    if (udftype == UdfType.MgcTTUDF || udftype == UdfType.MgcTTUDFAggr)
		    {
		    	if (resultUDTLOBLocator == 0)
		    	{
		    		int resultLobType = xfp.getEVLOpnFrameOp_lobinfo_resultlobtype();
			    	if (udftype == UdfType.MgcTTUDFAggr)
		    		{
		    			if (xfp.getPhase() != 4)
				           throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.", "TS000", 7864);
		    			else if (resultLobType == 0)
		    				throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
			    	}
			    	else if (resultLobType == 0)
				        throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);

				    byte[] lobKind = new byte[1];
				    short[] charSet = new short[1];
				    xfp.getLobOutputRepr(lobKind, charSet);

				    // Only kind 22 passes on hybrid, while the FNCcall path below also takes 23.
				    if (lobKind[0] == 22)
				       return new SQLXML(new Clob(new LobProvider(resultUDTLOBLocator, FNCSII), Encoding.EVLUNICODE),null);
		    		else
				       throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.", "TS000", 7866);
		    	}
		    	else if (resultUDTLOBLocator >= 0)
					return new SQLXML (new Clob(new LobProvider(resultUDTLOBLocator, FNCSII), Encoding.EVLUNICODE), null);
				else
		           throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
		   }
		   else
		   {
			   throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.", "TS000", 7863);
		   }
		}
		else
		{
			FNCcall fnc = new FNCcall();
			FNCcall.LobCrtContext lobCrtContext = fnc.FNC_GetJavaUDFOutputLobCrtContext();
			udftype = lobCrtContext.udftype;

			// MgcTTExtSP is admitted only on this path; on hybrid the same caller gets 7863.
			if (udftype == UdfType.MgcTTUDF || udftype == UdfType.MgcTTUDFAggr || udftype == UdfType.MgcTTExtSP)
			{
				if (udftype == UdfType.MgcTTUDFAggr)
				{
					if (lobCrtContext.phase != 4)
						throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java aggregate UDF but the call is not in the AGR_FINAL phase.", "TS000", 7864);
					else if (lobCrtContext.lobtype == 0)
						throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);
				}
				else if (lobCrtContext.lobtype == 0)
					throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called in a Java UDF which doesn't return a lob.", "TS000", 7862);

				if (lobCrtContext.kind != 22 && lobCrtContext.kind != 23)
					throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called to get a lob object which is not of the correct lob type for return.", "TS000", 7866);

			    try
				{
			    	resultUDTLOBLocator = fnc.FNC_XSPGetEVLOpnFrameOp_resultUDTLOBLocator();
				}
				catch (IOException e)
			    {
					throw new SQLException(e.getMessage());
			    }

				// Off hybrid the Clob is built on the frame's result locator.
				return new SQLXML(new Clob(new LobProvider(resultUDTLOBLocator, null), Encoding.EVLUNICODE), null);
			}
			else
				throw new SQLException("Blob.getUDFOutputBlob() or Clob.getUDFOutputClob() or SQLXML.getUDFOutputSQLXML was called from a Java XSP/UDF which is neither a scalar UDF nor an aggregate UDF.", "TS000", 7863);
		}
	}

	/**
	 * Finds the result LOB locator for a UDT handle. With a UDT value section the handle is looked
	 * up there and the locator is read from the stored value's parcel; otherwise the UDT kind is
	 * found in the type section and the matching FNCcall result function supplies the locator. It
	 * returns -1 when parcel parsing fails, when the kind lookup throws, or for a kind that sets
	 * no locator, such as StructuredUDTKind.
	 */
	static int getLocatorFromHandleorMMF (AccessSharedMem MMFObject, int handle, boolean returnBlob)
	{
		int dataoffset = 0;
		int udtvalueoffset = 0;
		udtvalueoffset = MMFObject.GetUdtValueOffset();

		if (udtvalueoffset > 0)
		{
		   // Of the three header ints only the second, the entry count, is kept.
		   MMFObject.Position(udtvalueoffset);
		   MMFObject.GetInt();
		   int valuecount = MMFObject.GetInt();
		   MMFObject.GetInt();

		   // Each entry is a handle followed by its data offset, 8 bytes in all; the loop stops at
		   // the first matching handle, leaving dataoffset at that entry's offset.
		   for (int idx = 0; idx < valuecount; idx++)
		   {
			   int searchhandle = MMFObject.GetInt();
			   dataoffset = MMFObject.GetInt();
			   if (searchhandle == handle)
				   break;
		   }

		   // The value is re-read from its start, so data begins with the same length int.
		   MMFObject.Position(dataoffset);
		   int len = MMFObject.GetInt();

		   MMFObject.Position(dataoffset);
		   byte[] data = MMFObject.GetBytes(len);

		   try
		   {
			   // The first three ints of the parcel are skipped and the fourth is returned; any
			   // parsing failure yields -1.
			   Parcel lobp = new Parcel(new ByteArrayInputStream(data, 0, data.length));
			   lobp.getInt();
			   lobp.getInt();
			   lobp.getInt();
			   return lobp.getInt();
		   }
		   catch (Exception e)
		   {
			 return -1;
		   }
		}
		else
		{
			try
			{
				// The translated handle is what every FNCcall result function below receives.
				int jxsphandle = MMFObject.GetJXSPInoutUDTHandle(handle);

				// 0xFF stays the kind when the type section is absent or holds no entry for the
				// handle.
				byte udttkind = (byte)0xFF;
				int udtcount = 0;
				int offset = -1;
				int[] output = new int[1];

				int udttypeoffset = MMFObject.GetUdtTypeOffset();
				if (udttypeoffset > 0)
				{
					MMFObject.Position(udttypeoffset);
					MMFObject.GetInt();
					udtcount = MMFObject.GetInt();
					MMFObject.GetInt();
					// entries of 277 bytes each follow a 12-byte header
					for (int j = 0; j < udtcount; j++)
					{
						// Example: entry j=2 starts at udttypeoffset + 12 + 554; its first int is
						// compared with handle, and two more ints are skipped before the kind byte
						// is read.
						offset = udttypeoffset + 12 + (j * 277);
						MMFObject.Position(offset);
						if (MMFObject.GetInt() == handle)
						{
							MMFObject.GetInt();
							MMFObject.GetInt();
							udttkind = MMFObject.GetByte();
							break;
						}
					}
				}
				int locator = -1;

				// Distinct, JSON-family and dataset kinds return the locator through the
				// one-element output array; XML and ST_Geometry return it directly, choosing the
				// Blob or Clob variant by returnBlob (WKB Blob or WKT Clob for geometry).
				// StructuredUDTKind leaves locator at -1.
				switch (UDTKind.valueOf(udttkind))
				{
					case DistinctUDTKind :
						FNCcall fnc = new FNCcall();
						fnc.FNC_GetDistinctResultLob_V(jxsphandle, output);
					    locator = output[0];
						break;
					case StructuredUDTKind :
						break;
					case BSONKind :
					case UBJSONKind :
					case JSONKind :
						fnc = new FNCcall();
						fnc.FNC_GetJSONResultLob(jxsphandle, output);
					    locator = output[0];
						break;
					case XMLKind :
						fnc = new FNCcall();
						if (returnBlob == true)
							locator = fnc.FNC_GetXMLResultBlob(jxsphandle);
						else
							locator = fnc.FNC_GetXMLResultClob(jxsphandle);
						break;
					case ST_GeometryKind :
						fnc = new FNCcall();
						if (returnBlob == true)
							locator = fnc.FNC_GeomGetResultWKBBlob(jxsphandle);
						else
							locator = fnc.FNC_GeomGetResultWKTClob(jxsphandle);
						break;
					case DatasetCSVKind :
					case DatasetAvroKind :
						fnc = new FNCcall();
						fnc.FNC_GetDatasetResultLob(jxsphandle, output);
					    locator = output[0];
						break;
				}
				return locator;
			}
			catch(Exception e)
			{
                // After printing the stack trace the method falls through to return -1.
                e.printStackTrace();
			}

			return -1;
		}
	}
}
