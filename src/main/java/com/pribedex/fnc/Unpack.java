/*
 * Decodes a request buffer into a Request by reading fields in packed order: a kind byte, a phase
 * byte, a context long, eleven ints, five strings whose lengths came among the ints, per-argument
 * type records, a short, and the remaining bytes. The read order must match the writer exactly,
 * because one shifted field misaligns every field after it.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.data.TLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Unpack {
    private static final Logger log = LoggerFactory.getLogger(Unpack.class);

    public static Request create(byte[] buffer) throws IOException {
        Request request = new Request();
        Parcel parcel = new Parcel(new ByteArrayInputStream(buffer));
        Parcel parcel2 = new Parcel(new ByteArrayInputStream(buffer)); // unused
        Parcel parcel3 = new Parcel(new ByteArrayInputStream(buffer)); // unused
        Parcel parcel4 = new Parcel(new ByteArrayInputStream(buffer)); // unused
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Parcel parcel5 = new Parcel(stream); // unused
        // Throws IllegalArgumentException when the first byte is not a known UdfType code.
        request.udftype = UdfType.valueOf(parcel.getByte());
        UdfType type = request.udftype;
        request.aggregatePhase = parcel.getByte();
        request.ctx = TLong.getLong(parcel.in);

        // All five string lengths come before any string bytes, so they are kept in locals until
        // the strings are read below.
        int classlen = parcel.getInt();
        int methodlen = parcel.getInt();
        int classpathlen = parcel.getInt();
        int libpathlen = parcel.getInt();
        int fncpathlen = parcel.getInt();
        request.indatasize = parcel.getInt();
        request.procNmoffset = parcel.getInt();
        request.sqlstateoffset = parcel.getInt();
        request.dbid = parcel.getInt();
        request.dataaccess = (parcel.getInt() != 0);
        request.numargs = parcel.getInt();

        // Decoded with the platform default charset, since new String(byte[]) is given no charset.
        byte[] data = parcel.getByteData(classlen);
        request.classname = new String(data);

        data = parcel.getByteData(methodlen);
        request.methodname = new String(data);
        data = parcel.getByteData(classpathlen);
        request.classpath = new String(data);
        data = parcel.getByteData(libpathlen);
        request.javaLibraryPath = new String(data);
        data = parcel.getByteData(fncpathlen);
        request.javFncPath = new String(data);
        // Each argument has a 6-byte and an 8-byte type record; with numargs 3 these arrays hold
        // 18 and 24 bytes. A negative numargs throws NegativeArraySizeException.
        request.argstype1 = new byte[6 * request.numargs];
        request.argstype2 = new byte[8 * request.numargs];

        // All 6-byte records are read before any 8-byte record, so the buffer keeps the two kinds
        // in separate blocks.
        for (int i = 0; i < request.numargs; ++i)
            parcel.in.read(request.argstype1, 6 * i, 6);
        for (int i = 0; i < request.numargs; ++i) {
            parcel.in.read(request.argstype2, 8 * i, 8);
        }
        request.xspchartype = parcel.getShort();
        // Whatever the stream reports as still available becomes the argument payload.
        request.data = new byte[parcel.in.available()];
        parcel.in.read(request.data);
        log.debug("UDFType      = {}", type);
        log.debug("Phase        = {}", Byte.valueOf(request.aggregatePhase));
        log.debug("CtxPtr       = 0x{}", Long.toHexString(request.ctx));
        log.debug("Class        = {}", request.classname);
        log.debug("Method       = {}", request.methodname);
        log.debug("Classpath    = {}", request.classpath);
        log.debug("JavaLibPath  = {}", request.javaLibraryPath);
        log.debug("JavFncPath   = {}", request.javFncPath);
        log.debug("xspCharType  = {}", Short.valueOf(request.xspchartype));
        return request;
    }
}
