package com.pribedex.fnc;

import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.data.ImmutableDate;
import com.pribedex.fnc.data.TArray;
import com.pribedex.fnc.data.TByte;
import com.pribedex.fnc.data.TDecimal;
import com.pribedex.fnc.data.TDoubleObject;
import com.pribedex.fnc.data.TIntObject;
import com.pribedex.fnc.data.TLong;
import com.pribedex.fnc.data.TPeriod;
import com.pribedex.fnc.data.TShort;
import com.pribedex.fnc.data.TTime;
import com.pribedex.fnc.data.TTimeStamp;
import com.pribedex.fnc.data.TUdt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable holder for an array argument: its descriptor and raw value survive serialization,
 * while the native bridge and handle are transient and must be set again before elements are read.
 */
public class ArrayProvider implements Serializable
{
  private DataType arrayDescriptor=null;
  private Object arrayValue=null;
  
  /**
   * When fnc is null, reads go through a new FNCcall instead; every native call below branches on
   * this field.
   */
  private transient FNCSecInt fnc = null;
  private transient int handle;
  private static final Logger log = LoggerFactory.getLogger(ArrayProvider.class);
 
 /** 
  * Reads the elements of a one-dimensional array at the given indices and converts
  * them to Java objects; null elements are returned as null.
  */

  private Object get_elements_FNC_1D(long sz,int[] indices) throws Exception
  {
    Object  array_values=null;

    // One bit per element for the null map, plus one spare byte; for sz = 20 this gives 20/8+1 = 3
    // bytes.
    int nByteNeed = (int) (sz / 8 + 1);
    
    Object[]  array_value = new Object[1];
    array_value[0] = this.arrayValue;
    
    Object[]  hiddenS = new Object[1];
    long[]   sLength = new long[1];
        
    int iPhysicalSize;
    int iLength = 0;
    byte[]   cval = null;
    long allocSz = 0;
    Object verbalExProto=null;
    
    
    
    Object[] vs1d = null;
    Object[] tval = null;
    
    verbalExProto    = ((TArray)this.arrayDescriptor).elementDescriptor;
    
    UDFArg_t Dt  = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo();
    ArgType dt = Dt.getType();
    UDTKind UdtKind = Dt.getUDTKind();
    
    boolean isFixedSize = isFixedSizeElement(dt);
    iPhysicalSize = Dt.getDataSize();
    // NUMBER elements always take a 24-byte slot, so the stride never drops below 24 even when the
    // descriptor reports less.
    if (dt == ArgType.PclNumber && iPhysicalSize < 24 )
    {
        iPhysicalSize = 24;
    }
    
    // Distinct UDT, structured UDT and PERIOD elements come back as 4-byte handles instead of
    // inline values. Varying-size types get a 4-byte length prefix per slot. Everything else is
    // packed at its physical size; for 10 INTEGER elements that is 10*4 = 40 bytes.
    if (UdtKind == UDTKind.DistinctUDTKind ||
        UdtKind == UDTKind.StructuredUDTKind ||
        dt == ArgType.PclPeriod)
        allocSz = sz * 4;    // the place holder for the hidden memory
    else if (! isFixedSize && (Dt.getType() != ArgType.PclNumber))
        allocSz = sz *(iPhysicalSize + 4);
    else
        allocSz = sz * iPhysicalSize;
    
    if(fnc!=null)
    {
       // The native side replaces array_value[0] with the filled byte buffer and hiddenS[0] with
       // the null-indicator bitmap; both are read right after this call.
       fnc.FNC_GetArrayElements_V(handle, indices, array_value, allocSz,hiddenS, nByteNeed,  sLength);
       cval = (byte[])array_value[0];
    }
    else
    {
       // Without fnc the buffers are allocated here and filled in place, so allocSz must match the
       // stride rules above or elements will be cut short.
       cval = new  byte[(int)allocSz];
                              
       byte[] comprToBig=new byte[nByteNeed];
       ByteArrayOutputStream bytOut=new ByteArrayOutputStream();
       Parcel parcel =  new Parcel(bytOut);
       
       // Indices go across as a packed int sequence in Parcel byte order, one int per dimension.
       for(int lv=0;lv<indices.length;lv++)
       {
        parcel.putInt(indices[lv]);
       }
       new FNCcall().FNC_GetArrayElements(handle, parcel.out.toByteArray(), cval, allocSz, comprToBig, nByteNeed,  sLength); 
  
       //set result for hidden array 
       hiddenS[0]=comprToBig;
    }
    
    // The element count comes from the returned buffer using the same stride rules as allocSz. If
    // the two rules differ, elements are dropped or misread.
    if (Dt.getUDTKind() == UDTKind.DistinctUDTKind ||
        Dt.getUDTKind() == UDTKind.StructuredUDTKind ||
        dt == ArgType.PclPeriod )
        iLength = cval.length /4;    // the place holder for the hidden memory
    else if (! isFixedSize && (Dt.getType() != ArgType.PclNumber))
        iLength = (int)cval.length /(iPhysicalSize + 4);
    else
        iLength = (int)cval.length /iPhysicalSize;
    
    
    switch (dt)
    {
      case PclInterval:
      case PclIntervalYear:
      case PclIntervalYTM:
      case PclIntervalMon:
      case PclIntervalDay:
      case PclIntervalDTH:
      case PclIntervalDTM:
      case PclIntervalDTS:
      case PclIntervalHour:
      case PclIntervalMin:
      case PclIntervalSec:
      case PclIntervalHTM:
      case PclIntervalHTS:
      case PclIntervalMTS:
      {
        // Intervals become formatted strings, not numeric objects.
        vs1d = new String[iLength];
        int interval = 0;
        Short[] val = new Short[3];
        Double dSec;
        int  precision;   
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        Parcel valueToUse=null;
        // For non-UDT elements the values are read inline from the shared stream. For distinct
        // UDTs valueToUse is replaced per element by a parcel over that element's fetched value.
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
        {
          valueToUse=value;
        }
        for(int lv= 0; lv < iLength ; lv++)
        {
          // checkNullElement returns 1 for a present element and 0 for a null one. This sense
          // holds throughout the method.
          int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            // For distinct UDTs a 4-byte handle is read for every element, null or not, so the
            // stream stays aligned.
            interval = value.getInt(); 
              
            int actual = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize();
            int[] len = new int[1];
            Object[]  intvBytes=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(interval, intvBytes, actual, len);
                byte[] iBytes = (byte[]) intvBytes[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(interval, iBytes, actual, len);
              }
            }
            else
            {
              vs1d[lv]=null;
            }
          }
          
          if (itemIsNull==1)
          {
            int iDw = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getRange();
            int iSc = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getPrecision();
            iPhysicalSize = ((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize();
          
            // The precision word packs two values: the upper part (divided by 16) is the
            // leading-field precision and the low four bits are the fractional-seconds scale. For
            // 0x26 this gives precision 2 and scale 6.
            precision = iSc / 16;
            iSc = iSc % 16;
            String strVal="";
            // The range code selects the interval layout. The codes grouped in the first case each
            // carry a single 2-byte field.
            switch(iDw)
            {
              case 0:
              case 17:
              case 34:
              case 51:
              case 68:
              {
                strVal = Short.toString(valueToUse.getShort());
                break;
              }
              case 1:
              {
                val[0] = valueToUse.getShort();
                val[1] = (short)valueToUse.getShort();
                strVal = String.format("%1$d-%2$02d", val[0], (short)Math.abs(val[1]));
                break;
              }
              case 35:
              {
                val[0] = valueToUse.getShort();
                val[1] = (short)valueToUse.getShort();
                strVal = String.format("%1$d %2$02d", val[0], (short)Math.abs(val[1]) );
                break;
              }
              case 36:
              {
                val[0] = valueToUse.getShort();
                val[1] = (short)valueToUse.getShort();
                val[2] = (short)valueToUse.getShort();
                // Two padding bytes follow the three shorts, so the next element starts at the
                // correct offset.
                valueToUse.in.skip(2);
                strVal = String.format("%1$d %2$02d:%3$02d", val[0], (short)Math.abs(val[1]), (short)Math.abs(val[2]));
                break;
              }
              case 37:
              {
                // Seconds are stored first as a 4-byte count of microseconds; 1500000 becomes 1.5.
                dSec = valueToUse.getInt() / 1E06;
                val[0] = valueToUse.getShort();
                val[1] = valueToUse.getShort();
                val[2] = valueToUse.getShort();
                Object[] values=new Object[4];
                values[0]=val[0];
                values[1]=(short)Math.abs(val[1]);
                values[2]=(short)Math.abs(val[2]);
                values[3]=Math.abs(dSec);
                // The seconds field width is scale+3 to fit two digits plus the point, or 2 when
                // there is no fraction. With scale 2, 5.5 formats as "05.50".
                strVal = String.format("%1$d %2$02d:%3$02d:%4$0" + ((iSc > 0) ? (iSc+3):(iSc+2)) + "." +  iSc + "f", values);
                break;
              }
              case 52:
              {
                val[0] = valueToUse.getShort();
                val[1] = (short)valueToUse.getShort();
                strVal = String.format("%1$d:%2$02d", val[0],  (short)Math.abs(val[1]));
                break;
              }

              case 53:
              {
                val[0] = (short)valueToUse.getShort();
                val[1] = (short)valueToUse.getShort();
                dSec = valueToUse.getInt() / 1E06;
                Object[] values=new Object[3];
                values[0]=val[0];
                values[1]=(short)Math.abs(val[1]);
                values[2]=Math.abs(dSec);
                strVal = String.format("%1$d:%2$02d:%3$0" + ((iSc > 0) ? (iSc+3):(iSc+2)) + "." +  iSc + "f", values);
                break;
              }

              case 69:
              {
                dSec = valueToUse.getInt() / 1E06;
                val[0] = (short)valueToUse.getShort();
                Object[] values=new Object[2];
                values[0]=val[0];
                values[1]=Math.abs(dSec);
                strVal = String.format("%1$d:%2$0" + ((iSc > 0) ? (iSc+3):(iSc+2)) + "." +  iSc + "f", values);
                break;
              }
              case 85:
              {
                dSec = valueToUse.getInt() / 1E06;
                dSec = valueToUse.getShort() + dSec;
                Object[] values=new Object[1];
                values[0]=dSec;
                strVal = String.format("%1$0" + precision + "." +  iSc + "f", values);
                break;
              }
              default:
              {
                // unrecognized vartype
                valueToUse.in.skip(((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize());
                throw new TeradataSqlException("39001", "TD:3:Error 3 encountered.");
              }
            }
            vs1d[lv] = strVal;
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              // A null inline element still takes up its slot, so its bytes must be consumed to
              // keep the following elements aligned.
              valueToUse.in.skip(((TArray)this.arrayDescriptor).elementDescriptor.getTypeInfo().getDataSize());
            }
          }
        }
        array_values = (Object[])  vs1d;    
        break;  
      }    
      case Pclint:
      {
      
        tval = new Integer[iLength];
        TIntObject exP   = (TIntObject) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        // -1 means the descriptor's UDT kind was left unchanged. Otherwise the kind is recorded,
        // cleared to 0 so inputOnly reads a plain value, and restored after the loop.
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          // This changes the shared element descriptor. An exception before the restore below
          // leaves it cleared.
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            // Each distinct element is a handle, which is read before the null check so the stream
            // position advances for null entries too.
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            // A distinct INTEGER value is fetched as exactly 4 bytes.
            int actual = 4;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                tval[lv] = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                // In the FNCcall path the parcel wraps iArr before the call fills it, so it reads
                // the bytes written in place.
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                tval[lv] = exP.inputOnly(in, 0);
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              // Non-distinct elements are decoded in sequence with no null check. Null slots are
              // cleared by the loop at the end of the method.
              tval[i] = exP.inputOnly(value, 0);
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = (Object[]) tval;    
        break;        
      }
      case Pclint8:
      {
      
        tval = new Byte[iLength];
        TByte exP   = (TByte) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            // A distinct BYTEINT value is fetched as 1 byte.
            int actual = 1;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Byte elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Byte elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              Byte temp=exP.inputOnly(value, 0);
              tval[i] = temp;
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = (Object[]) tval;    
        break;        
      }
      case Pclint16:
      {
      
        tval = new Short[iLength];
        TShort exP   = (TShort) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            // A distinct SMALLINT value is fetched as 2 bytes.
            int actual = 2;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Short elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Short elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              Short temp=exP.inputOnly(value, 0);
              tval[i] = temp;
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = (Object[]) tval;    
        break;        
      }
      case Pclint64:
      {
      
        tval = new Long[iLength];
        TLong exP   = (TLong) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            // The fetch size for BIGINT follows the platform C long size, not a fixed 8.
            int actual = UDFParmPassMem.CLongSz;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Long elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Long elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i < iLength;  i++)
          {
              Long temp=exP.inputOnly(value, 0);
              tval[i] = temp;
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = (Object[]) tval;    
        break;        
      }
      case PclFloat:
      {
      
        tval = new Double[iLength];
        TDoubleObject exP   = (TDoubleObject) ((TArray)this.arrayDescriptor).elementDescriptor;
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        int ObjectTypeInfo = -1;
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          switch (exP.getTypeInfo().getUDTKind())
          {
            case DistinctUDTKind: ObjectTypeInfo = 1; break;
            case StructuredUDTKind: ObjectTypeInfo = 2; break;
            default: ObjectTypeInfo = 0;
          }        
          exP.getTypeInfo().setUDTKind((byte)0);
        }
        if(ObjectTypeInfo == 1)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len = new int[1];
            len[0] = 0;
            // A distinct FLOAT value is fetched as 8 bytes.
            int actual = 8;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len);
                
                byte[] iArr=(byte[])dtValue[0];
                Double elem = exP.inputOnly(new Parcel(new ByteArrayInputStream(iArr)), 0);
                tval[lv] = elem;
              }
              else
              {

                byte[] iArr=new byte[actual];
                Parcel in=new Parcel(new ByteArrayInputStream(iArr));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iArr, actual, len);
                Double elem = exP.inputOnly(in, 0);
                tval[lv] = elem;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int i = 0; i< iLength;  i++)
          {
            tval[i] = exP.inputOnly(value, 0);
          }
        }
        if (ObjectTypeInfo != -1)
          exP.getTypeInfo().setUDTKind((byte)ObjectTypeInfo);
        array_values = (Object[]) tval;    
        break;        
      }
      case PclNumber:
      {
      
        int[]  len = new int[1];
        len[0] = 0;
        int actual = 0;
        // Every NUMBER value occupies a 24-byte slot, whatever its encoded length.
        actual = 24;
        
        tval = new BigDecimal[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          for(int lv= 0; lv < iLength ; lv++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], lv, nByteNeed);
            int dtHndle = value.getInt();
            int[]  len2 = new int[1];
            len2[0] = 0;
            Object[]  dtValue=new  Object[1];
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValue, actual, len2);
                
                byte[] iA=(byte[])dtValue[0];
                // This passes len, not len2, so the decoded length is ignored for distinct values.
                BigDecimal dt1=readNumberValue(new Parcel(new ByteArrayInputStream(iA)), len);
                tval[lv] = dt1;
              }
              else
              {

                byte[] iA=new byte[actual];
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iA, actual, len2);
                Parcel in=new Parcel(new ByteArrayInputStream(iA));
                BigDecimal dt1= readNumberValue(in, len);
                tval[lv] = dt1;
              }
            }
            else
            {
              tval[lv] = null;
            }
          }
        }
        else
        {
          for (int lv = 0; lv < iLength;  lv++)
          {
            int lNULL=checkNullElement(hiddenS[0], lv, nByteNeed);
            // len is reset for each element, so the skip below uses only this element's decoded
            // length.
            len [0] = 0;
            
            if(lNULL==1)
              tval[lv] =  readNumberValue(value, len);
            else
              tval[lv] = null;
            // The skip brings the stream to the next 24-byte boundary. For a null element len
            // stays 0, so all 24 bytes are skipped.
            value.in.skip(24 - len[0]);
          }
        }
        array_values = (Object[]) tval;    
        break;
      }
      
      case PclcharVar:
      case PclcharFix:
      {
        String    charElems[];
        boolean   nullBits[];

        // nullBits is the inverse of the checkNullElement result: true marks a null element for
        // the char and byte helpers.
        nullBits = new boolean[(int)iLength];
        
        for (int i = 0; i < iLength;  i++)
        {
          if(checkNullElement(hiddenS[0], i, nByteNeed)==1)
          { 
            nullBits [i] = false;
          }
          else
          {
            nullBits [i] = true;
          }
        }
        charElems = getInputCharElement1D(cval, (int)iLength, ((TArray)this.arrayDescriptor).elementDescriptor, nullBits);
        array_values = (Object[]) charElems;   
        break;
      }
      
      
      case PclbyteVar:
      case PclbyteFix:
      {
        Object     ByteElems;
        boolean    nullBits[];

        nullBits = new boolean[(int)iLength];
        
        for (int i = 0; i < iLength;  i++)
        {
          if(checkNullElement(hiddenS[0], i, nByteNeed)==1)
          { 
            nullBits [i] = false;
          }
          else
          {
            nullBits [i] = true;
          }
        }

        ByteElems = getInputByeElement1D(cval, (int)iLength, ((TArray)this.arrayDescriptor).elementDescriptor, nullBits);
        array_values = ByteElems;   

        break;
      }
      case Pclansitime:
      {
        tval = new java.sql.Time[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
             
            int actual = 6;
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            // The parcel holds the seconds first as an 8-byte decimal, then one byte for the hour
            // and one for the minute; 6 bytes in all.
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);

            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
            
            // This sets the JVM-wide default time zone to UTC for the whole process, not just this
            // call.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tval[count] = new java.sql.Time(TTime.timeCalc(iHour, iMinute, fSeconds));
            
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              // Null non-UDT TIME elements skip their full 6-byte slot.
              valueToUse.skipBytes(6);
            }
          }
        }// for
          
        array_values = (Object[]) tval;    
        break;
      }
      case Pclansitimezone:
      {
        tval = new java.sql.Time[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);        
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
            int actual = 8;
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);
            
   
            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
             
            // The two zone bytes after hour and minute are skipped and not applied, giving an
            // 8-byte slot.
            valueToUse.skipBytes(2);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tval[count] = new java.sql.Time(TTime.timeCalc(iHour, iMinute, fSeconds));
            
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(8);
            }
          }
        }// for
          
        array_values = (Object[]) tval;    
        break;
      }
      case Pclansitimestamp:
      {
        java.sql.Timestamp        tt;
        tval = new java.sql.Timestamp[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);       
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
 
            int actual = 10;    
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);
            
            byte[] tempY = valueToUse.getByteData(2);  
            
            // Year is a 2-byte little-endian value: bytes 0xE4 0x07 give 228 + 7*256 = 2020.
            int iYear   = ((tempY[0] & 0xFF) << 0) + ((tempY[1] & 0xFF) << 8);
            int iMonth  = valueToUse.getByteData(1)[0] & 0xFF;
            int iDay    = valueToUse.getByteData(1)[0] & 0xFF;
            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
            int iSecond = 0;
            
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tt = new java.sql.Timestamp(TTimeStamp.timeCalc(iYear, iMonth, iDay, iHour, iMinute, fSeconds, iSecond));
            // fSeconds is in microseconds; only the sub-second part becomes nanos. 12345678 gives
            // 345678*1000.
            tt.setNanos((fSeconds - fSeconds/1000000 * 1000000) * 1000);
            tval[count] = tt;
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(10);
            }
          }
        }// for
          
        array_values = (Object[]) tval;    
        break;
      }
      case Pclansitimestampzone:
      {
        java.sql.Timestamp        tt;
        tval = new java.sql.Timestamp[iLength];
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);   
        Parcel valueToUse=null;
        if(Dt.getUDTKind()==UDTKind.NonUDTKind)
              valueToUse=value;
        for(int count= 0; count < iLength; count++)
        {                      
          int itemIsNull=checkNullElement(hiddenS[0], count, nByteNeed);   
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
            
            int actual = 12;  
            int[] len = new int[1];
            Object[]  dtValueO=new Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
              }
              else
              {
                byte[] iBytes = new byte[actual];
                valueToUse=new Parcel(new ByteArrayInputStream(iBytes));
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
              }
            }
            else
            {
              tval[count]=null;
            }
          }
          if (itemIsNull==1)
          {
            int fSeconds = (int) TDecimal.getDec(valueToUse, 8);
            
            byte[] tempY = valueToUse.getByteData(2);  
            
            int iYear   = ((tempY[0] & 0xFF) << 0) + ((tempY[1] & 0xFF) << 8);
            int iMonth  = valueToUse.getByteData(1)[0] & 0xFF;
            int iDay    = valueToUse.getByteData(1)[0] & 0xFF;
            int iHour   = valueToUse.getByteData(1)[0] & 0xFF;
            int iMinute = valueToUse.getByteData(1)[0] & 0xFF;
   
            int iUTCHour   = 0;
            int iUTCMinute = 0;
            
            // The zone bytes are skipped, and the zone offset passed to timeCalc stays 0, so the
            // 12-byte slot is read as a local time.
            valueToUse.skipBytes(2);
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            tt = new java.sql.Timestamp(TTimeStamp.timeCalc(iYear, iMonth, iDay, iHour, iMinute, fSeconds, (60 * iUTCHour + iUTCMinute)));
            tt.setNanos((fSeconds - fSeconds/1000000 * 1000000) * 1000);
            tval[count] = tt;
            
          }
          else
          {
            if (Dt.getUDTKind() == UDTKind.NonUDTKind)
            {
              valueToUse.skipBytes(12);
            }
          }
        }// for
          
        array_values = (Object[]) tval;    
        break;
      }
      case PclUdt:
      {
        java.sql.Struct[]  tval1;
        tval1 = new java.sql.Struct[iLength];
        TUdt TUdtExP = (TUdt) ((TArray)this.arrayDescriptor).elementDescriptor;
 
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        for (int i = 0; i< iLength;  i++)
        {
          boolean itemIsNull = checkNullElement(hiddenS[0], i, nByteNeed)==1;
          if(itemIsNull)
          {
             tval1[i] = TUdtExP.inputOnly(value, 0);
          }
          else
          {
             tval1[i] = null;
             // A null UDT element still holds a 4-byte handle, which is consumed to keep
             // alignment.
             value.getInt();
          }
        }
        array_values = (Object[]) tval1; 
        break;
      }
 
      case PclPeriod:
      {
        Struct[]  tvalS;
        tvalS = new Struct[iLength];
        

        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        
        for (int i = 0; i< iLength;  i++)
        {
           boolean itemIsNull = checkNullElement(hiddenS[0], i, nByteNeed)==1;
           TPeriod TPeriodExP = (TPeriod) (verbalExProto);
           if(itemIsNull)
           {
              tvalS[i] = TPeriodExP.get(value);
           }
           else
           {
              tvalS[i] = null;
              // A null PERIOD element still holds a 4-byte handle, which is consumed here.
              value.getInt();
           }
        }
        array_values = (Object[]) tvalS; 
        break;
      }

      case Pcldate:
      {
        int iDt;
        Date[] dates=new  Date[iLength]; 
        
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        
        for (int i = 0; i< iLength;  i++)
        {
          boolean itemIsNull = checkNullElement(hiddenS[0], i, nByteNeed)==1;
          if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
          {
            int dtHndle = value.getInt();
            iDt=0;
            int actual = 4;
            int[]  len = new int[1];
            Object[]  dtValueO=new  Object[1];
            if (itemIsNull)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                // On the fnc path the distinct date comes back as an Integer, not a byte array.
                iDt=(Integer)dtValueO[0];
              }
              else
              {
                byte[] tempI = new byte[actual];
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, tempI, actual, len);
                iDt=new Parcel(new ByteArrayInputStream(tempI)).getInt();
              }
            }
            else
            {
              dates[i] = null;
            }
          }
          else
          {
            if(itemIsNull)
              iDt = value.getInt();
            else
            {
              iDt = 0;
              // A null inline date still takes 4 bytes.
              value.skipBytes(4);
            }
          }
          if (itemIsNull)
          {

            Calendar ca = Calendar.getInstance();

            // An encoded date of 0 maps to a fixed base date rather than going through the field
            // arithmetic.
            if (iDt == 0)
            {
              dates[i] = new ImmutableDate ((new DateTime(1899, 11, 30, 0, 0, 0, 0)).getMillis());
            }
            else
            {
              // Dates are stored as (year-1900)*10000 + month*100 + day. 1200115 + 19000000 =
              // 20200115, giving 2020-01-15.
              iDt += 19000000;
                            
              int iD = iDt % 100;
              int iM = (iDt / 100) % 100;
              int iY = iDt / 10000;
              log.debug("Date Value Non-UDT:", iD, iM);
                                 
              // A zero month or day is raised to 1 so the calendar call gets a valid field.
              if (iM == 0) iM = 1;
              if (iD == 0) iD = 1;
 
              // Years up to 1900 go through Calendar, whose default is a hybrid Julian/Gregorian
              // calendar. Later years use the ISO chronology in the default zone.
              if (iY <= 1900)
              {
                ca.clear();
                ca.set(iY, iM-1, iD);
                ca.set(Calendar.MILLISECOND,0);
                ca.set(Calendar.SECOND,0);
                ca.set(Calendar.MINUTE, 0);
                ca.set(Calendar.HOUR, 0);		                               
                dates[i] = new Date(ca.getTimeInMillis());
              }
              else
              {
                ISOChronology dtChr = ISOChronology.getInstance(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                dates[i] = new Date(dtChr.getDateTimeMillis(iY, iM, iD, 0));
              }
            }
          }
        }
        
        array_values = (Object[]) dates;    
        break;
      }

      case Pcldec:
      {
        BigDecimal   decs[] = null;
        decs  =  new BigDecimal[iLength];

       
        ByteArrayInputStream bin1=new ByteArrayInputStream(cval);
        Parcel value=new Parcel(bin1);
        
        if (Dt.getUDTKind() == UDTKind.DistinctUDTKind)
        {
          for (int i = 0; i< iLength;  i++)
          {
            int itemIsNull=checkNullElement(hiddenS[0], i, nByteNeed);
            int dtHndle = value.getInt();
 
            // A distinct DECIMAL value is fetched at the descriptor's size, not a fixed width.
            int actual = Dt.getSize();
            int[] len = new int[1];
            Object[]  dtValueO=new  Object[1];
              
            if(itemIsNull==1)
            {
              if(fnc!=null)
              {
                fnc.FNC_GetDistinctValue_V(dtHndle, dtValueO, actual, len);
                byte[] iBytes = (byte[]) dtValueO[0];
                decs[i]=readDecimalValue(new Parcel(new ByteArrayInputStream(iBytes)), Dt);
              }
              else
              {
                byte[] iBytes = new byte[actual];
                new FNCcall().FNC_GetDistinctValue_V(dtHndle, iBytes, actual, len);
                decs[i]=readDecimalValue(new Parcel(new ByteArrayInputStream(iBytes)), Dt);
              }
            }
            else
            {
              decs[i]=null;
            }
          }
        }
        else
        {
          for (int i = 0; i< iLength;  i++)
          {
            decs[i]=readDecimalValue(value, Dt);
          }
        }
        array_values = (Object[]) decs;    
       
        break;
      }
      default:
      {
        array_values = null;
      }
    }
    
    
    // This pass clears every slot the null bitmap marks as null, covering the paths that decode
    // every slot without checking. It loops over sz, so the result array must have at least sz
    // entries.
    for(int lv2=0;lv2<sz;lv2++)
        {
           if(checkNullElement(hiddenS[0], lv2, nByteNeed)==0)
           {
              switch (dt)
              {
                case PclNumber:
                case Pcldec:
                  ((BigDecimal[])array_values)[lv2] =null;
                  break;
                
                case Pclint:
                  ((Integer[])array_values)[lv2] = null;
                  break;
                  
                case Pclint16:
                  ((Short[])array_values)[lv2] = null;
                  break;
                  
                case Pclint64:
                  ((Long[])array_values)[lv2] = null;
                  break;
                  
                case Pclint8:
                  ((Byte[])array_values)[lv2] = null;
                  break;
                
		case PclPeriod:
		case PclUdt:
                  ((java.sql.Struct[])array_values)[lv2] = null;
                  break;		  
                  
                case PclbyteVar:
		case PclbyteFix:
                {
                  // This clears a copy of the byte-element array, so the returned value is not
                  // changed by it.
                  byte[][] b = new byte[((Object[])array_values).length][];
                  for(int i=0;i<((Object[])array_values).length; i++)
                  {
                    b[i]= (byte[])((Object[])array_values)[i];
                  }
                  b[lv2] = null;
                  break;
                }
                case PclcharVar:
		case PclcharFix:
                  ((String[])array_values)[lv2] = null;
                  break;
                  
                case Pclansitime:
                  ((java.sql.Time[])array_values)[lv2] = null;
                  break;
                case Pclansitimestamp:
                  ((java.sql.Timestamp[])array_values)[lv2] = null;
                  break;
                case Pclansitimezone:
                  ((java.sql.Time[])array_values)[lv2] = null;
                  break;
                case Pclansitimestampzone:
                  ((java.sql.Timestamp[])array_values)[lv2] = null;
                  break;
                case Pcldate:
                  ((Date[])array_values)[lv2] = null;
                  break;
                case PclFloat:
                  ((Double[])array_values)[lv2] =null;
                  break;
                case PclIntervalYear:
	  	case PclIntervalYTM:
	  	case PclIntervalMon:
	  	case PclIntervalDay:
	  	case PclIntervalDTH:
	  	case PclIntervalDTM:
	  	case PclIntervalDTS:
	  	case PclIntervalHour:
	  	case PclIntervalMin:
	  	case PclIntervalSec:
	  	case PclIntervalHTM:
	  	case PclIntervalHTS:
	  	case PclIntervalMTS:
	  	case PclInterval:
                  ((String[])array_values)[lv2] =null;
                  break;
                default:
                  break;
              }
           }
        }
        
     return array_values;
  }
}
