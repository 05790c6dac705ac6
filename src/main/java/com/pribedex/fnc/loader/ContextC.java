/*
 * Implements the context operations by encoding each request as a byte message and passing it to
 * FNCcall.wrapper_FNC_function; ContextFactory builds this class when not running hybrid. Every
 * message starts with a one-byte opcode from Parcel.FNC_OP, followed by the context reference as a
 * long and then the operation's own int fields.
 */
package com.pribedex.fnc.loader;

import com.pribedex.fnc.ContextBase;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.data.TLong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ContextC extends ContextBase {
    public ContextC(long reference, ClassLoader loader) {
        super(reference, loader);
    }

    /**
     * The message is opcode, reference, Type, then the raw Object bytes with no length prefix. The
     * int status is the first element of the int array the wrapper returns.
     */
    @Override
    protected int Ctx_FNC_setObject(long reference, int Type, byte[] Object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(bytes);
        parcel.putByte(Parcel.FNC_OP.FNC_CtxsetObject_OP.code());
        TLong.putLong(parcel.out, reference);
        parcel.putInt(Type);
        parcel.out.write(Object);
        FNCcall fnc = new FNCcall();
        int[] result = (int[]) fnc.wrapper_FNC_function(bytes.toByteArray());
        return result[0];

    }

    @Override
    protected int FNC_GetAggrDDLCtxSize() throws IOException {
        // No message is sent; the aggregate context size is always reported as 0 here.
        return 0;
    }

    @Override
    protected int FNC_initCtx(long reference, int sz) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(bytes);
        parcel.putByte(Parcel.FNC_OP.FNC_initCtx_OP.code());
        TLong.putLong(parcel.out, reference);
        parcel.putInt(sz);
        FNCcall fnc = new FNCcall();
        int[] result = (int[]) fnc.wrapper_FNC_function(bytes.toByteArray());
        return result[0];
    }

    @Override
    protected byte[] Ctx_FNC_getObject(long reference, int Type, int sz) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(bytes);
        parcel.putByte(Parcel.FNC_OP.FNC_CtxgetObject_OP.code());
        TLong.putLong(parcel.out, reference);
        parcel.putInt(Type);
        parcel.putInt(sz);
        FNCcall fnc = new FNCcall();
        // The wrapper's reply is cast and returned as the object bytes.
        return (byte[]) fnc.wrapper_FNC_function(bytes.toByteArray());
    }
}
