/*
 * Stands in for the native provider by keeping the phase and one context object in plain fields
 * instead of calling out. The package-private setPhase supplies the value that getPhase,
 * getPhaseEx and getCurrentPhase report, and allocCtx(Object), setCtxObject(Object) and
 * getCtxObject() share the ctx field. The byte-array, column-metadata and other control calls
 * throw UnsupportedOperationException, and setLoader does nothing.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.net.URLClassLoader;
import java.sql.SQLException;

public class TblEmulate implements TblProvider
{
    public static Emulator emulator;
    URLClassLoader loader;
    /**
     * Boxed so it can be unset; stays null until setPhase is called.
     */
    private Byte phase;
    /**
     * Held by reference with no serialization, so callers get back the same instance they stored.
     */
    private Object ctx;

    TblEmulate()
    {
    }

    void setPhase(byte phase)
    {
        this.phase = phase;
    }

    @Override
    public int getMode() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the phase into x[0] and always reports status 1; x needs at least one element.
     */
    @Override
    public int getPhase(int[] x) throws IOException
    {
        Validate.notNull(phase);
        x[0] = phase.byteValue();
        return 1;
    }

    /**
     * ctxNum is not used; every context sees the same phase.
     */
    @Override
    public int getPhaseEx(int[] x, int ctxNum)
    {
        Validate.notNull(phase);
        x[0] = phase.byteValue();
        return 1;
    }

    /**
     * Keeps the object directly, with the same effect as setCtxObject(Object), where the native
     * provider only sizes a context from it.
     */
    @Override
    public void allocCtx(Object object) throws IOException, SQLException
    {
        this.ctx=object;
    }

    @Override
    public void allocCtx(int size) throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean control() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getColDef() throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength(int inputOrder) throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPrecision(int inputOrder) throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getScale(int inputOrder) throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean optOut() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean abort() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int downAMP() throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int stpNextOK() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int isParallelStp() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean firstParticipant() throws IOException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCtrlCtx(Object object) throws IOException, SQLException
    {
        throw new UnsupportedOperationException();        
    }

    @Override
    public Object getCtrlCtx() throws IOException, ClassNotFoundException, SQLException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCtxObject(Object object)
    {
        this.ctx=object;
    }

    @Override
    public void setCtxObject(byte[] buf)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Unboxing throws NullPointerException if setPhase has not run.
     */
    @Override
    public byte getCurrentPhase()
    {
        return this.phase;
    }

    @Override
    public void setLoader(ClassLoader loader)
    {
    }

    @Override
    public Object getCtxObject()
    {
        return this.ctx;
    }

    @Override
    public byte[] getCtxObject(byte[] nouse)
    {
        throw new UnsupportedOperationException();
    }

}
