/*
 * Fetches query band data through the C function interface. Each method writes a request into a
 * byte array with Parcel, a one-byte FNC_OP code followed by its arguments, hands that array to
 * FNCcall's wrapper and casts the reply to a String. Strings go out as UTF-16LE followed by a
 * two-byte zero terminator.
 */
package com.pribedex.fnc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBandC extends QueryBandProvider {

	private static final Logger log = LoggerFactory.getLogger(QueryBand.class);
	private static final byte [] NULL_MARK = { 0x0, 0x0 };

	public QueryBandC() {
		log.debug("JServer.on_hybrid  = false : using C FNC interface");
	}
	
	@Override
	public String getQueryBand(int type) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Parcel p = new Parcel(bos);
		p.putByte(Parcel.FNC_OP.FNC_GetQueryBand_OP.code());
		p.putInt(type); // txn/session
		
		String result = (String) new FNCcall().wrapper_FNC_function(bos.toByteArray());
		log.debug("getQueryBand= {}", result);
		return result;
	}

	/**
	 * Requests the query band pairs; the offset and the pair count are read back
	 * from the request buffer after the call into offset[0] and qplistcount[0].
	 */
	@Override
	public String getQueryBandPairsS(String name, int[] offset, int[] qplistcount) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Parcel p = new Parcel(bos);
		p.putByte(Parcel.FNC_OP.FNC_GetQueryBandPairs_OP.code());
		p.putInt(offset[0]);
		if (name == null) {
			p.putInt(0);
		} else {
			p.putInt(1);
			p.out.write(name.getBytes("UTF-16LE"));
			p.out.write(NULL_MARK);
		}
		byte[] inbuf = bos.toByteArray();
		
		String result = (String) new FNCcall().wrapper_FNC_function(inbuf);
		
		// Rereads inbuf itself rather than bos, because toByteArray returns a copy and only the
		// array passed to the call can carry values back. Byte 0 is the op code, bytes 1-4 the
		// offset, and bytes 5-8, sent as the name flag, come back as the pair count.
		Parcel in = new Parcel(new ByteArrayInputStream(inbuf));
		in.getByteData(1);
		offset[0] = in.getInt();
		qplistcount[0] = in.getInt();
		
		log.debug("getQueryBandNumPairs= {}", qplistcount[0]);
		return result;
	}

	

	@Override
	public String getQueryBandValue(String prefix, int type, String name) throws IOException {
		// A null name returns null without any native call; a null prefix is left out of the
		// request.
		if (name == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Parcel p = new Parcel(bos);
		p.putByte(Parcel.FNC_OP.FNC_GetQueryBandValue_OP.code());
		p.putInt(type);
		p.out.write(name.getBytes("UTF-16LE"));
		p.out.write(NULL_MARK);
		if (prefix != null) {
			p.out.write(prefix.getBytes("UTF-16LE"));
			p.out.write(NULL_MARK);
		}
		String result = (String) new FNCcall().wrapper_FNC_function(bos.toByteArray());
		log.debug("getQueryBandValue= {}", result);
		return result;
	}
}
