/*
 * Implements the aggregate context on top of abstract hooks that move raw bytes in and out of two
 * aggregation buffers, numbered 1 and 2. Objects go in through Java serialization (setObject,
 * initCtx(Object)) and come back through deserialization with the supplied class loader
 * (getObject). getBytes and setBytes pass byte arrays unchanged through the same two hooks, so a
 * buffer written as bytes reads back as an object only if those bytes form a serialized stream.
 * Allocation goes through the initCtx overloads, and any hook result of -1 becomes an SQLException
 * carrying one of the inherited error codes.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.loader.ObjectInputStreamWithLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for simple and complex context.
 */
public abstract class ContextBase extends Context {
    private static final Logger log = LoggerFactory
            .getLogger( ContextBase.class );
    /**
     * Opaque handle; this class only forwards it as the first argument of every hook call.
     */
    protected long contextRef;
    /**
     * Class loader handed to ObjectInputStreamWithLoader, so getObject can resolve classes that
     * this loader knows.
     */
    private final ClassLoader loader;
    private int version;
    private int flags;
    private long group_count;
    private long window_size;
    private long pre_window;
    private long post_window;

    public ContextBase(long contextRef, ClassLoader loader) {
        this.contextRef = contextRef;
        this.loader = loader;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    protected void setFlags(int flag) {
        this.flags = flag;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    protected void setVersion(int version) {
        this.version = version;
    }

    /**
     * Hook returning a buffer's raw contents. Both getObject and getBytes call it with length 0
     * and treat null or an empty array as an empty buffer.
     */
    protected abstract byte[] Ctx_FNC_getObject( long contextRef, int index,
            int length ) throws java.io.IOException;

    public Object getObject( int index )
            throws ClassNotFoundException, SQLException {
        log.debug( "Context getObject" );
        // Only buffers 1 and 2 exist. Any other index, including 0, fails with ERRUDFJAGRINTOUTRNG
        // before the hook is called.
        if ((index != 1) && (index != 2)) {
            throw new SQLException(
                    "The given value for the int parameter is out of range",
                    "TS000", ERRUDFJAGRINTOUTRNG );
        }
        byte[] object;

        try {
            log.debug( "getObject start" );
            object = Ctx_FNC_getObject( contextRef, index, 0 );
            if ((object != null) && (object.length != 0)) {
                log.debug( "getObject.length = {}", object.length );
                ByteArrayInputStream bis = new ByteArrayInputStream( object );
                ObjectInputStream ois =
                        new ObjectInputStreamWithLoader( bis, loader );
                log.debug( "ois's loader = {}", ois.getClass().getClassLoader() );
                log.debug( "this.loader = {}", this.getClass().getClassLoader() );
                // Deserializes one object. Bytes stored by setBytes that are not a serialized
                // stream make readObject throw an IOException, which the catch below turns into a
                // null result.
                return ois.readObject();
            } else {
                log.debug( "getObject returns null." );
                return null;
            }
        } catch (IOException e) {
            // IO failures are logged and reported as an empty buffer (null) rather than thrown,
            // whereas a missing class is rethrown to the caller.
            log.error( "getObject IOException ", e );
            return null;
        } catch (ClassNotFoundException e) {
            log.error( "getObject ClassNotFound ", e );
            throw e;
        }
    }

    /**
     * Hook storing bytes into a buffer. A result of -1 means the data did not fit; any other value
     * counts as success.
     */
    abstract protected int Ctx_FNC_setObject( long ctxRef, int index,
            byte[] data ) throws java.io.IOException;

    public void setObject( int index, Object obj )
            throws java.io.IOException, java.sql.SQLException {
        int ret;
        // A null object is ignored before the index is checked, so setObject(5, null) returns
        // quietly instead of throwing.
        if (obj == null) {
            return;
        }
        if ((index != 1) && (index != 2)) {
            throw new SQLException(
                    "The given value for the int parameter is out of range",
                    "TS000", ERRUDFJAGRINTOUTRNG );
        }
        // Standard Java serialization; an object that is not Serializable fails here with
        // NotSerializableException, before the hook is reached.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( bos );
        oos.writeObject( obj );
        oos.close();
        byte[] byteData = bos.toByteArray();
        log.debug( "setobject {}", byteData.length );
        ret = Ctx_FNC_setObject( contextRef, index, byteData );
        if (ret == -1) {
            throw new SQLException( "Context.setObject(int,Object) failed "
                    + "because the given object is too big", "TS000",
                    ERRUDFJAGRSETOBJOVFLW );
        }
    }

    abstract protected int FNC_initCtx( long contextRef, int size )
            throws java.io.IOException;

    /**
     * Supplies the default allocation size that initCtx(Object) uses for every object that is not
     * a boxed primitive.
     */
    abstract protected int FNC_GetAggrDDLCtxSize() throws java.io.IOException;

    public void initCtx( Object ptr )
            throws java.io.IOException, java.sql.SQLException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( ptr );
        oos.close();
        byte[] objData = baos.toByteArray();
        log.debug( "initCtx length= {}", objData.length );
        int size = FNC_GetAggrDDLCtxSize();
        // Boxed primitives get exactly their serialized length; for example, an Integer allocates
        // as many bytes as the array built above. Every other type, including String and arrays,
        // gets the size from FNC_GetAggrDDLCtxSize, and its serialized bytes serve only the log
        // line.
        if ((ptr instanceof Byte) || (ptr instanceof Short) ||
                (ptr instanceof Integer) || (ptr instanceof Long) ||
                (ptr instanceof Float) || (ptr instanceof Double) ||
                (ptr instanceof Character) || (ptr instanceof Boolean)) {
            size = objData.length;
        }
        int ret = FNC_initCtx( contextRef, size );
        if (ret == -1) {
            throw new SQLException( "Aggregate storage allocation failed "
                    + "because requested size is too big", "TS000",
                    ERRUDFJAGRINITCTXOVFLW );
        }
    }

    @Override
    public long getGroupCount() {
        return this.group_count;
    }

    @Override
    protected void setGroupCount(long group_count) {
        this.group_count = group_count;
    }

    @Override
    public long getWindowSize() {
        return this.window_size;
    }

    @Override
    protected void setWindowSize(long window_size) {
        this.window_size = window_size;
    }

    @Override
    public long getPreWindow() {
        return this.pre_window;
    }

    @Override
    protected void setPreWindow(long pre_window) {
        this.pre_window = pre_window;
    }

    @Override
    public long getPostWindow() {
        return this.post_window;
    }

    @Override
    protected void setPostWindow(long post_window) {
        this.post_window = post_window;
    }

    /**
     * Allocates exactly size bytes with no local checks. Negative or oversized values are left to
     * the hook, whose -1 result becomes ERRUDFJAGRINITCTXOVFLW.
     */
    public void initCtx( int size )
            throws java.io.IOException, java.sql.SQLException {
        log.debug( "initCtx length= {}", size );
        int ret = FNC_initCtx( contextRef, size );
        if (ret == -1) {
            throw new SQLException( "Aggregate storage allocation failed "
                    + "because requested size is too big", "TS000",
                    ERRUDFJAGRINITCTXOVFLW );
        }
    }

    /**
     * Same read path as getObject, but returns the raw bytes without deserializing. An empty
     * buffer yields null, not a zero-length array.
     */
    public byte[] getBytes( int index )
            throws java.io.IOException, java.sql.SQLException {
        byte[] object;

        log.debug( "Context getBytes start" );
        if ((index != 1) && (index != 2)) {
            throw new SQLException(
                    "The given value for the int parameter is out of range",
                    "TS000", ERRUDFJAGRINTOUTRNG );
        }
        object = Ctx_FNC_getObject( contextRef, index, 0 );
        if ((object != null) && (object.length != 0)) {
            return object;
        } else {
            log.debug( "getBytes returns null." );
            return null;
        }
    }

    public void setBytes( int index, byte[] buffer )
            throws java.io.IOException, java.sql.SQLException {
        // Null is ignored before the index check, as in setObject, while an empty array is still
        // passed to the hook.
        if (buffer == null) {
            return;
        }
        log.debug( "setBytes {}", buffer.length );
        if ((index != 1) && (index != 2)) {
            throw new SQLException(
                    "The given value for the int parameter is out of range",
                    "TS000", ERRUDFJAGRINTOUTRNG );
        }
        // Stores the array unchanged, so a later getObject on this index succeeds only if these
        // bytes form a serialized Java stream.
        int ret = Ctx_FNC_setObject( contextRef, index, buffer );
        if (ret == -1) {
            throw new SQLException( "Tbl.setBytes(int) failed because "
                    + "the given byte array is overflow", "TS000",
                    ERRUDFJAGRSETBYTESOVFLW );
        }
    }
}
