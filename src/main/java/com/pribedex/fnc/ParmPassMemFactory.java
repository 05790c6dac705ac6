/*
 * Creates UDFParmPassMem parameter-passing areas backed by a native shared buffer that the Server
 * maps by name and size. The buffer is set to the same little-endian order Parcel uses and is
 * paired with its native address.
 */
package com.pribedex.fnc;

import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParmPassMemFactory {
	private static final Logger log = LoggerFactory
			.getLogger(ParmPassMemFactory.class);
	private static boolean PNET_MAPPING = true;
	Server jserver;

	public ParmPassMemFactory(Server jserver) {
		this.jserver = jserver;
	}

	public UDFParmPassMem create(String name, int size) { 

		try {
			if (PNET_MAPPING) { // native shared buffer mapping
				MappedByteBuffer buffer = jserver.createSharedBuffer(name, size);
				// Byte order must be set before the buffer is used, since a fresh MappedByteBuffer
				// defaults to big-endian.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				log.debug("mapped");
				long addr = jserver.getBufferAddress(buffer);
				return new UDFParmPassMem(buffer, addr);
			} else {
				RandomAccessFile file = new RandomAccessFile( name, "rw");
				log.debug("open complete 1.5");
				if (file != null) {
					file.close();
				}
				throw new UnsupportedOperationException();
			}
		} catch (Exception e) {
			// Any failure is logged and rethrown as an IllegalArgumentException, with no cause
			// attached.
			log.error("UDFParmPassMem -- Exception:", e);
			throw new IllegalArgumentException();
		}
	}
}
