package com.pribedex.fnc;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

public class ArrayProvider implements Serializable {

    /**
     * True for types whose elements occupy a constant width in the array, so offsets need no
     * per-element length prefix.
     */
    private boolean isFixedSizeElement(ArgType type) {
        switch (type) {
            case PclInterval:
            case PclIntervalYear:
            case PclIntervalYTM:
            case PclIntervalMon:
            case PclIntervalDay:
            case PclIntervalDTH:
            case PclIntervalDTM:
            case PclIntervalDTS:
            case PclIntervalHour:
            case PclIntervalHTM:
            case PclIntervalHTS:
            case PclIntervalMin:
            case PclIntervalMTS:
            case PclIntervalSec:
            case Pcldate:
            case Pclansitime:
            case Pclansitimestamp:
            case Pclansitimestampzone:
            case Pclansitimezone:
            case Pcltime:
            case PclbyteFix:
            case PclcharFix:
            case Pcldec:
            case Pclint16:
            case Pclint64:
            case Pclint8:
            case Pclint:
            case PclFloat:
                return true;
            default:
                return false;
        }
    }

    private BigDecimal readNumberValue(Parcel parcel, int[] stats) {
        // read the ByteLength: 4 bytes integer, little endian
        byte[] byteLengthBuffer = new byte[4];
        parcel.in.read(byteLengthBuffer, 0, 4);
        int byteLength = 0;
        // Bytes are folded from last to first because the field is little endian: bytes 05 00 00
        // 00 give 5.
        for (int i = 3; i >= 0; --i) {
            byteLength <<= 8;
            byteLength |= (byteLengthBuffer[i] & 0xFF);
        }
        // stats[0] accumulates the bytes consumed from the parcel so the caller can advance past
        // this value; a zero value consumes only 4.
        stats[0] = 4;

        //if the ByteLength is 0, then the value is 0, but no bytes were
        //written for the other data values
        if (0 == byteLength) {
            return BigDecimal.ZERO;
        }

        // read the Exp10: 2 bytes short, little endian
        byte[] exp10Buffer = new byte[2];
        parcel.in.read(exp10Buffer, 0, 2);
        short exp10 = 0;
        for (int i = 1; i >= 0; --i) {
            exp10 <<= 8;
            exp10 |= (exp10Buffer[i] & 0xFF);
        }
        stats[0] += 2;

        // read the sign and Mantissa: ByteLength bytes - 2 (already parsed), little endian
        Validate.isTrue(byteLength > 2);
        int remaining = byteLength - 2;
        ByteArrayOutputStream mantissa = new ByteArrayOutputStream();
        // Reading in chunks of at most 8192 bytes keeps a huge declared length from allocating one
        // buffer of that size before any data is confirmed.
        byte[] chunk = new byte[Math.min(remaining, 8192)];
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            Validate.isTrue(parcel.in.read(chunk, 0, n) == n);
            mantissa.write(chunk, 0, n);
            remaining -= n;
        }
        byte[] bb = mantissa.toByteArray();
        int len = bb.length;
        byte[] reversed = new byte[len];
        for (int i = 0; i < len; ++i) {
            reversed[i] = bb[len - 1 - i];
        }
        stats[0] += len;

        // constructing BigDecimal
        BigDecimal value = new BigDecimal(new BigInteger(reversed), exp10);
        return value;
    }

    private BigDecimal readDecimalValue(Parcel parcel, UDFArg_t arg) throws IOException {
        BigDecimal value;
        // Size selects the stored integer width; the scale is applied unchanged, so stored 12345
        // with scale 2 reads as 123.45.
        switch (arg.getSize()) {
            case 1:
                value = BigDecimal.valueOf(parcel.getByte(), arg.getScale());
                break;

            case 2:
                value = BigDecimal.valueOf(parcel.getShort(), arg.getScale());
                break;

            case 4:
                value = BigDecimal.valueOf(parcel.getInt(), arg.getScale());
                break;

            case 8:
                value = BigDecimal.valueOf(parcel.getLong(), arg.getScale());
                break;

            case 16:
                byte[] buf = new byte[16];
                byte[] bb = parcel.getByteData(16);

                int l = bb.length;
                byte[] reversed = new byte[l];
                for (int i = 0; i < l; ++i) {
                    reversed[i] = bb[l - 1 - i];
                }

                value = new BigDecimal(new BigInteger(reversed), arg.getScale());
                break;

            default:
                throw new IllegalArgumentException();
        }
        return value;
    }
}
