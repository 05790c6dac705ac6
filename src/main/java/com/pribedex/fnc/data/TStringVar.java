/*
 * Converts values of a varying-length character type between Java strings and bytes, using the
 * helpers inherited from TString. In a non-UDT element, a 4-byte length is followed by a slot of
 * dataSize bytes. The parsers read the length, take that many bytes, skip the padding and decode
 * the bytes with getValueFromInputStream. Distinct UDT elements are either fetched by index
 * through getDistinctUDTValueByFNC or decoded after their trailing terminator is removed. put
 * relies on getValueInBytes, which fills the inherited out buffer and returns retValueLen as the
 * count of bytes that hold the value.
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

public class TStringVar extends TString
{
    private static final long serialVersionUID = 1L;

    public TStringVar(UdfType t, UDFArg_t kind)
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
        // After the default fields are restored, fnc is set from the current server thread on a
        // hybrid server and to null otherwise.
        in.defaultReadObject();
        if (JServer.on_hybrid)
            fnc = ServerThread.getThreadFNCSecInt();
        else
            fnc = null;
    }

    protected void put (OutputStream out, String in)
                       throws IOException, TeradataSqlException
    {
        // length is the retValueLen from this same call. It matters only for UDT kinds, where it
        // limits the write to the bytes that hold the value. The parameter out is the stream and
        // this.out is the buffer.
        int length = getValueInBytes(in);
        if ( getTypeInfo( ).getUDTKind( ) == UDTKind.NonUDTKind )
        {
            // for normal format, we don't need length field, just put the
            // string
            out.write(this.out);
        }
        else
        {
            // otherwise write only the bytes holding the value
            out.write(this.out, 0, length);
        }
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
            for (int i = 0; i < arrayDataSize; ++i)
            {
                if ( inNullIndicatorArray[i] )
                {
                    nArray[i] = null;
                    // A null slot still holds its 4-byte length and its dataSize bytes, so both
                    // are skipped.
                    inp.in.skip(dataSize + 4);
                }
                else
                {
                    // With dataSize 10 and a stored length of 3, the code reads 4 bytes of length
                    // and 3 data bytes and then skips 7 padding bytes, consuming 14 bytes, so the
                    // next element starts at its own slot.
                    byte[] tmpByteArray = new byte[inp.getInt()];
                    inp.getBytes(tmpByteArray);
                    inp.skipBytes(dataSize - tmpByteArray.length);

                    Parcel temp = new Parcel(new ByteArrayInputStream(
                                                 tmpByteArray));
                    nArray[i] = getValueFromInputStream(temp.in);
                }
            }
        }
        else if ( getTypeInfo( ).getUDTKind( ) == UDTKind.DistinctUDTKind )
        {
            int offset = 0;
            for (int i = 0; i < arrayDataSize; ++i)
            {
                // The index is read for null elements too, keeping the stream aligned; any UDT
                // kind other than the two handled leaves every entry null.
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
    public String parseOneArrayElementByMEM(byte[] elementInBytes)
                                              throws IOException,
                                                     TeradataSqlException
    {
        if ( getTypeInfo( ).getUDTKind( ) == UDTKind.NonUDTKind )
        {
            // A non-UDT element uses the same length-prefixed, padded layout as the slots in
            // parseCharArrayElements.
            Parcel inp = new Parcel(new ByteArrayInputStream(elementInBytes));
            byte[] tmpByteArray = new byte[inp.getInt()];
            inp.getBytes(tmpByteArray);
            inp.skipBytes(dataSize - tmpByteArray.length);

            Parcel temp = new Parcel(new ByteArrayInputStream(tmpByteArray));
            return getValueFromInputStream(temp.in);
        }
        else if ( getTypeInfo( ).getUDTKind( ) == UDTKind.DistinctUDTKind )
        {
            // leave out the trailing terminator: one byte for character
            // set 1, two bytes for character set 2
            int len = 0;
            // With charSet 2 and a 10-byte element, only the first 8 bytes are decoded; any other
            // charSet value throws 39001.
            if (charSet == 1)
                len = elementInBytes.length - 1;
            else if (charSet == 2)
                len = elementInBytes.length - 2;
            else
                throw new TeradataSqlException("39001", "Wrong character set in TstringVar.java");

            Parcel inp = new Parcel(new ByteArrayInputStream(elementInBytes, 0, len));

            return getValueFromInputStream(inp.in);
        }
        // Reached for every UDT kind that is neither non-UDT nor distinct.
        throw new TeradataSqlException("39001", "Type mapping is wrong in TstringVar.java");
    }

    @Override
    public String parseOneElementInNDArrayByFNC(byte[] elementInBytes)
                                               throws IOException
    {
        // Unlike parseOneArrayElementByMEM, this method does not check the UDT kind and always
        // expects the length-prefixed layout.
        Parcel inp = new Parcel(new ByteArrayInputStream(elementInBytes));
        byte[] tmpByteArray = new byte[inp.getInt()];
        inp.getBytes(tmpByteArray);
        inp.skipBytes(dataSize - tmpByteArray.length);

        Parcel temp = new Parcel(new ByteArrayInputStream(tmpByteArray));
        return getValueFromInputStream(temp.in);
    }


    public int getValueInBytes(String str)
                                 throws TeradataSqlException, IOException
    {
        fromStringToDataBuffer(str);
        // Returns retValueLen as it stands after fromStringToDataBuffer, not the buffer length;
        // put uses it to limit UDT writes.
        return retValueLen;
    }
}
