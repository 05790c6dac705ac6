/*
 * Converts values of a fixed-width character type between Java strings and their byte form, using
 * the conversion helpers inherited from TString. put calls getValueInBytes, which fills the
 * inherited out buffer, and then writes that whole buffer, so every value takes the buffer's full
 * length. The array parsers either read fixed slots of dataSize bytes or, for distinct UDTs, read
 * a per-element index and decode the bytes that getDistinctUDTValueByFNC returns for it.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.JServer;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class TStringFix extends TString
{
    private static final long serialVersionUID = 1L;

    public TStringFix(UdfType t, UDFArg_t kind)
    {
        super(t, kind);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException,
                                                         ClassNotFoundException
    {
        // Whatever fnc holds after default deserialization is replaced: it is taken from the
        // current server thread when JServer.on_hybrid is set, and is null otherwise.
        in.defaultReadObject();
        if (JServer.on_hybrid)
            fnc = ServerThread.getThreadFNCSecInt();
        else
            fnc = null;
    }

    /**
     * The parameter out is the target stream, while this.out is the inherited buffer that
     * getValueInBytes fills; the two names shadow each other.
     */
    protected void put (OutputStream out, String in)
                       throws IOException, TeradataSqlException
    {
        getValueInBytes(in);
        out.write(this.out);
    }

    @Override
    public String[] parseCharArrayElements(byte[] inCharArrayData,
                                           int arrayDataSize,
                                           boolean[] inNullIndicatorArray)
                                          throws IOException
    {
        Parcel inp = new Parcel(new ByteArrayInputStream(inCharArrayData));
        String[] nArray = new String[arrayDataSize];
        if ( getTypeInfo( ).getUDTKind( ) == UDTKind.NonUDTKind )
        {
            // For non-UDT arrays each element fills exactly dataSize bytes, so a null element
            // still skips its slot to keep the elements after it aligned.
            for (int i = 0; i < arrayDataSize; ++i)
            {
                if ( inNullIndicatorArray[i] )
                {
                    nArray[i] = null;
                    inp.in.skip(dataSize);
                }
                else
                {
                    nArray[i] = getValueFromInputStream(inp.in);
                }
            }
        }
        else if ( getTypeInfo( ).getUDTKind( ) == UDTKind.DistinctUDTKind )
        {
            int offset = 0;
            // For distinct UDTs every element, null or not, begins with a 4-byte index. The index
            // is read before the null check so the stream stays aligned. Any other UDT kind leaves
            // every entry of the result null.
            for (int i = 0; i < arrayDataSize; ++i)
            {
                int indicatorIndex = inp.getInt();
                if ( inNullIndicatorArray[i] )
                {
                    nArray[i] = null;
                }
                else
                {
                    nArray[i] = getValueFromInputStream(
                    (new Parcel(new ByteArrayInputStream(
                                getDistinctUDTValueByFNC(indicatorIndex)))).in);
                }
            }
        }
        return nArray;
    }

    @Override
    public String parseOneElementInNDArrayByFNC(byte[] elementInBytes)
                                               throws IOException
    {
        // The whole element is decoded with no length prefix, as in parseOneArrayElementByMEM.
        Parcel inp = new Parcel(new ByteArrayInputStream(elementInBytes));
        return getValueFromInputStream(inp.in);
    }

    @Override
    public String parseOneArrayElementByMEM(byte[] elementInBytes)
                                              throws IOException,
                                                     TeradataSqlException
    {
        Parcel inp = new Parcel(new ByteArrayInputStream(elementInBytes));
        return getValueFromInputStream(inp.in);
    }

    public int getValueInBytes(String str)
                                 throws TeradataSqlException, IOException
    {
        fromStringToDataBuffer(str);
        // Reports the length of the whole buffer, which matches what put writes.
        return out.length;
    }
}
