/*
 * Base class for string-valued arguments. It converts between Java strings and byte buffers for a
 * one-byte encoding (charSet 1) and UTF-16LE (charSet 2). Input goes through inputOnly or
 * inputOutput to inputOutputParameterHelper, which reads plain values from the stream and UDT
 * values from a shared-memory table, falling back to handle-based FNC calls. Output goes through
 * returnValueHelper: plain values go to the subclass's put, and UDT values are encoded into out
 * and then stored by setUDTValueByMMForHandle. The bytes, chars, out, retValueStr and retValueLen
 * fields are reused scratch state, so each conversion overwrites what the previous one left there.
 */
package com.pribedex.fnc.data;

import com.pribedex.fnc.AccessSharedMem;
import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.FNCcall;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.UdfType;
import com.pribedex.fnc.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class TString extends Base<String> implements Serializable {  

   private static final long serialVersionUID = 1L;
	
	TString(UdfType type, UDFArg_t kindc) {
		super(kindc, String.class);
		udftype = type;
		dataSize = kindc.getDataSize();
		size = kindc.getSize();  //this is the character length provided in the UDT setup.
		Validate.isTrue(size > 0 && dataSize > 0);
		charSet=kindc.getCharSet(); 
		// For UDT kinds the byte capacity comes from the UDT size, otherwise from dataSize. The
		// receive buffer bytes and the chars array are both sized from it.
		sizeInBytes = kindc.getUDTKind() != UDTKind.NonUDTKind? kindc.getUdtSize() : dataSize;
		bytes=new byte[sizeInBytes];
		// For non-UDT arguments out is sized by the character length, not the byte size.
		out = new byte[kindc.getUDTKind() != UDTKind.NonUDTKind? kindc.getUdtSize() : size];
		chars=new char[ sizeInBytes];  //sizeInBytes is in bytes, i.e, at most twice of size. This is what we need.
	}
	
	public void clean(Object cache) {
		// Only the instance's own cache array is accepted, and only its single slot is reset.
		Validate.isTrue(this.cache == cache);
		this.cache[0] = DEFAULTSTRINGVALUE;  
	}

	public String dump(Object cache) {
		Validate.isTrue(this.cache == cache);
		return "{" + this.cache[0] + "}";
	}
	
	public  Class<?> getJavaClass() {
		switch(kindc.getKind()) {
		case K0:
			if (kindc.isAnytypeParam())
				return Object.class;
			else
				return String.class;
		case K1:
		case K2:
			if (kindc.isAnytypeParam())
				return Object[].class;
			else
				return String[].class;
		case K4:
			return Object[].class;
		default:
			throw new IllegalArgumentException("invalid kind: "+ kindc.getKind());
		}
	}
	
	public void output(Parcel p, Object cache, int i) throws Exception {
		Validate.isTrue(this.cache == cache);
		// Writes the cached single element, while returns writes whatever value the caller
		// supplies.
		this.returnValueHelper(p, this.cache[0], i);
	}
	
	public void returns(Parcel p, Object v, int i) throws Exception {
		this.returnValueHelper(p,v,i);
	}
	
    //Here cache is actually the single element in each loop
    public void output4udt(Parcel parcel, Object cache, int i) throws IOException, TeradataSqlException { 
        // Example: sizeInBytes 20 with charSet 2 allows 10 characters, so an 11-character string
        // throws.
        if (cache != null) {
           int bytesPerChar;
           int max_value_size = sizeInBytes;
           switch(charSet){
             case 2: bytesPerChar = 2; break; // UTF-16LE
             case 1: bytesPerChar = 1; break; // one byte per character
             default: 
                throw new UnsupportedOperationException("unsupported charset: " + charSet);
           }
           max_value_size = max_value_size / bytesPerChar; //get max size in characters
           if (((String)cache).length() > max_value_size){ throw new TeradataSqlException("39001", "TD:F in TString."); }
           int realSize = 0;
           // In the one-byte charset each character keeps only its low byte, and the count is
           // capped at chars.length.
           if (charSet == 1) {
               if (((String)cache).length() > chars.length) 
                 realSize = chars.length;
               else
                 realSize = ((String)cache).length(); //actual chars to process
               ((String)cache).getChars(0, realSize, chars, 0);
               for (int k = 0; k < realSize; k++) {
                   out[k] = (byte)(chars[k]);  //only the low byte of each char is kept
               }
           } else { // UTF-16LE
               // The whole UTF-16LE encoding is copied, so realSize is a byte count that is twice
               // the character count.
               byte[] bytes=((String)cache).getBytes(CHARSET_UTF16_LITTLEENDIAN);
               System.arraycopy(bytes, 0, out, 0, bytes.length);
               realSize = bytes.length;
           }
           parcel.putByteData(out, 0, realSize);
        } else {
            parcel.out.write(padz);  
        }

    }  
	
	public void writeNullIndicator(Parcel out, Object cache) throws IOException {
		Validate.isTrue(this.cache == cache);
		// The null check reads the cached element, so the indicator matches what output would
		// write.
		out.out.write(this.cache[0] == null ? NULL_RESULT : NOT_NULL_RESULT);
	}
	
	public String inputOnly4UDT(Parcel in, int i) throws IOException, TeradataSqlException {
	    int len=in.in.available();
		// The buffer is resized to exactly the available input, so the non-UDT path reads all
		// remaining bytes in one call.
		if (len != bytes.length) bytes = new byte[len];
	    return inputOutputParameterHelper(in, i); 
	}
	
	public String inputOnly(Parcel in, int i) throws IOException, TeradataSqlException {
		//read udt handle from server only for input-only parms
		if(kindc.getUDTKind() != UDTKind.NonUDTKind) {		
		   // For input-only parameters the handle precedes the value only when a saved handle
		   // exists (not -1). inputOutput reads it for every UDT kind.
		   if (getTypeInfo().getSavedUdtHandle() != -1) {
               int saved_udt_handle = in.getInt();
			   getTypeInfo().setSavedUdtHandle(saved_udt_handle);
			   getTypeInfo().setudtHandle(saved_udt_handle);
		    }
		}
		return inputOutputParameterHelper(in, i); 
	}
	
	public Object inputOutput(Parcel in, int i) throws IOException, TeradataSqlException {
		//read udt handle from server for input-output parms
		if (kindc.getUDTKind() != UDTKind.NonUDTKind) {
		   int saved_udt_handle = in.getInt();
		   getTypeInfo().setSavedUdtHandle(saved_udt_handle);
		   getTypeInfo().setudtHandle(saved_udt_handle);
		}
		// The value is stored in the shared cache, and the cache array itself is returned.
		cache[0] = inputOutputParameterHelper(in, i); 
		return cache;
	}

	//Converts the first bytes of the data buffer to a string according to the charset.
	protected String convert(int begin) throws UnsupportedEncodingException {
		// The count is bounded by begin, chars.length and bytes.length. Example: begin 8, chars 6
		// and bytes 10 give 6. For charSet 2 the count is in bytes, so 6 bytes decode to 3
		// characters.
		int count = Math.min(Math.min(begin, chars.length), bytes.length);
		String ret = "";
	    switch(charSet){
		   case 2:  // this is utf16, two bytes per char
			   ret = new String(bytes, 0, count, CHARSET_UTF16_LITTLEENDIAN);
			   break;
		   case 1: 
               for (int ii = 0; ii < count; ii++)
   				  chars[ii] = (char)(bytes[ii] & 0xFF);  // mask the sign extension of the byte
				ret = new String(chars, 0, count);
           	   break;
           default: 
		       throw new UnsupportedOperationException("unsupported charset: " + charSet);
		}
	    return ret;
	}

	//Writes the string into the out buffer; max_value_size is the number of characters to write.
	void java2db(String s, int max_value_size) throws UnsupportedEncodingException {
		switch(charSet) {
		case 2: 
			// Here max_value_size is ignored and the full encoding is copied, so retValueLen is
			// twice the string length.
			byte[] ba = s.getBytes(CHARSET_UTF16_LITTLEENDIAN);
			java.lang.System.arraycopy(ba, 0, out, 0, ba.length);
			retValueLen = ba.length;
		    break;  
		case 1:
            // retValueLen is number of bytes, not character length
            s.getChars(0, max_value_size, chars, 0);
			// Exactly max_value_size bytes are written, one low byte per character.
			for (int i = 0; i < max_value_size; i++) out[i] = (byte)(chars[i]);
			retValueLen = max_value_size;
		    break;  
		default: 
			throw new UnsupportedOperationException("unsupported charset: " + charSet);
		}
	}

	public abstract String[] parseCharArrayElements(byte[] cc, int count, boolean[] nulls) throws IOException;
	
	public abstract int getValueInBytes(String str) throws TeradataSqlException, IOException;
	
	public abstract String parseOneElementInNDArrayByFNC(byte[] cc) throws IOException;
	
	public abstract String parseOneArrayElementByMEM(byte[] cc) throws IOException, TeradataSqlException;
	
	public byte[] getByteBuffer() {  	
		return out;
	}

 	protected abstract void put(OutputStream out, String val) throws IOException, TeradataSqlException;
	
	protected boolean isNullable() {  
		return true;  
	}  
	
	protected String inputOutputParameterHelper(Parcel in, int i) throws IOException, TeradataSqlException {
		String str = null;
		// Only index 0 reads input; for any other i the method returns null without consuming
		// bytes.
		if (i == 0) {
	       if (getTypeInfo().isOutputOnly()) { //output-only. Skip reading input values.
			   // Only non-UDT values occupy bytes.length in the stream, so only they are skipped
			   // for output-only parameters.
			   if(kindc.getUDTKind() == UDTKind.NonUDTKind)
			     in.in.skip(bytes.length);
			   str = DEFAULTSTRINGVALUE;  		
		   } else {
			   switch(kindc.getUDTKind()) {
			   case NonUDTKind: str = getValueFromInputStream(in.in); break;
			   // A distinct UDT whose saved handle is -1 has no value to read, so the default
			   // empty string is used.
			   case DistinctUDTKind: if (getTypeInfo().getSavedUdtHandle() == -1)  	
				                        str = DEFAULTSTRINGVALUE; //i.e., saved_udt_handle not set, no need read value				
			                     else
							         str = getUDTValueByMMForHandle(in); //i.e., saved_udt_handle is set, need read value.
                                 break;
			   case JSONKind:
				   case XMLKind: 
                   case DatasetCSVKind:
					    str = getUDTValueByMMForHandle(in);
					    break;		
			   case ST_GeometryKind:
					   str = getUDTValueByMMForHandle(in);
					   break;	
			   default:
				      throw new TeradataSqlException("39001", "TD: UDT type mapping error in TString.java");
			   }
		   }
		}
		return str;  
	}
	
	public String getValueFromInputStream(InputStream in) throws IOException {
		Arrays.fill(bytes, (byte)0); //clear leftovers, since a partial last char would otherwise be decoded from stale bytes
		in.read(bytes);
		return fromDataBufferToString();
	}
	
	//For PclcharVar the value ends at the first zero character.
	protected String fromDataBufferToString() throws IOException {
		// Example for a PclcharVar argument in UTF-16LE: bytes {0x41,0,0,0} stop at k=2, and
		// convert(2) gives "A". Other types decode min(bytes.length, sizeInBytes) bytes.
		int k = 0; 
		if (kindc.getType() == ArgType.PclcharVar) {
			switch(charSet){
	           case 2: 
	              // Scanning advances in whole two-byte units, and k + 1 keeps the pair within the
	              // buffer.
	              for (; k + 1 < Math.min(bytes.length, sizeInBytes); k += 2) {
	        		 if (bytes[k] == 0 && bytes[k + 1] == 0)
	     		         break;
	              }
	              break;
	           case 1: 
	              for (; k < Math.min(bytes.length, sizeInBytes); k++) {
	        	     if (bytes[k] == 0)
	     		        break;
	              }
	              break;
	           default: 
	              throw new UnsupportedOperationException("unsupported charset: " + charSet);
	        }
		} else {
			k = Math.min(bytes.length, sizeInBytes);
		}
		return convert(k);
	}	
	
	protected void returnValueHelper(Parcel out, Object v, int i) throws Exception {
	   if (v == null) {
	      // Null returns write padz without calling put or touching the UDT storage.
	      out.out.write(padz); // write 0 directly for null return values
	   } else {
	     if (!(v instanceof String)) {
	        throw new TeradataSqlException("39001", "TD: Internal error. Dynamic casting error in TNumber."); 
	     }
	     retValueStr=(String)v;	  
		 switch(kindc.getUDTKind()) {
		 case NonUDTKind: 
				put(out.out, retValueStr);  
				break;  
		 case DistinctUDTKind: 
		 case JSONKind:
		 case XMLKind: 
		 case ST_GeometryKind:
         case DatasetCSVKind:
             // The value is encoded into out and stored through shared memory or FNC. The parcel
             // then gets only padz, because the value itself does not travel in it.
             fromStringToDataBuffer(retValueStr);
             setUDTValueByMMForHandle(i);
             out.out.write(padz);
		     break;
		 default:
				throw new TeradataSqlException("39001", "TD: UDT type mapping error in TString.java");
		 }
	   }
	}
	
	protected void getValueUsingUDTHandle(Parcel in) throws IOException {    
		// Distinct UDTs read through the saved handle, and no handle is consumed from the parcel.
		if (kindc.getUDTKind() == UDTKind.DistinctUDTKind)
			bytes = getDistinctUDTValueByFNC(getTypeInfo().getSavedUdtHandle());
		else {
			int handle=-1;
			final Object[] value = new Object[1];
			final int[] len = new int[1];
			if (udftype == UdfType.MgcTTUDFAggr && fnc != null) {  //If it is in aggregate context. 
			   UDFParmPassMem saap = fnc.getUdf();
			   // In aggregate phases 3, 4 and 5 the method returns before reading any handle,
			   // leaving bytes as it was.
			   if (saap.getPhase() == 4 || 
					saap.getPhase() == 3 || 
					saap.getPhase() == 5)
               {return;} 
			}
			// A saved handle greater than zero is reused. Otherwise the handle is read from the
			// parcel, so this order decides whether an int is consumed.
			if (getTypeInfo().getSavedUdtHandle() <= 0) {
				handle = in.getInt();
			} else {
				handle = getTypeInfo().getSavedUdtHandle();
			}
			getTypeInfo().setudtHandle(handle); 
			switch (kindc.getUDTKind()) {
			case JSONKind:
			case DatasetCSVKind:
				int JSON_Lob_Size = COMPLEXUDTDATABUFFERLENGTH;
				byte[] m = new byte[JSON_Lob_Size];
				// chars grows with the buffer so that convert's chars.length bound does not cut
				// the value short.
				chars = new char[JSON_Lob_Size];
				if (fnc != null) {
					
					fnc.FNC_GetInternalValue_V(handle, value, 
							JSON_Lob_Size, len);
					bytes = (byte[])value[0];
				} else {
					FNCcall fnccall = new FNCcall();
					fnccall.FNC_GetInternalValue(handle, m, JSON_Lob_Size,
							len);
					// Without fnc the fixed buffer is trimmed to the len[0] bytes actually
					// returned.
					bytes = new byte[len[0]];
					System.arraycopy(m, 0,  bytes, 0, len[0]);
				}
				break;
			case XMLKind:  
				int XML_Lob_Size = COMPLEXUDTDATABUFFERLENGTH;
				bytes = new byte[XML_Lob_Size];
				chars = new char[XML_Lob_Size];
				if (fnc != null) {
					String s = fnc.FNC_GetXML_V(handle);
					// XML text is always encoded as UTF-16LE here, whatever charSet is.
					bytes = s.getBytes(CHARSET_UTF16_LITTLEENDIAN);
				} else {
					FNCcall fnccall = new FNCcall();
					String s = fnccall.FNC_GetXML(handle);
					bytes = s.getBytes(CHARSET_UTF16_LITTLEENDIAN);
				}
				break;
			case ST_GeometryKind:
				int Geom_Lob_Size = COMPLEXUDTDATABUFFERLENGTH;
				bytes = new byte[Geom_Lob_Size];
				chars = new char[Geom_Lob_Size];
				if (fnc != null) {
					String ss = fnc.FNC_GeomGetWKT_V(handle, len);
					// Uses UTF-16LE for the two-byte charset, otherwise the platform default charset.
					bytes = charSet == 2 ? ss.getBytes(CHARSET_UTF16_LITTLEENDIAN) : ss.getBytes();
				} else {
					FNCcall fnccall = new FNCcall();
					String ss = fnccall.FNC_GeomGetWKT(handle, len);
					bytes = charSet == 2 ? ss.getBytes(CHARSET_UTF16_LITTLEENDIAN) : ss.getBytes();
				}
				break;
			case DistinctUDTKind:
			case NonUDTKind:
				// Nothing
				break;
			}
		}
	}

	protected void setUDTValueByMMForHandle(int i) throws TeradataSqlException, Exception {
		// The handle set during input is reused, so input must have run before this output step.
		final int handle = getTypeInfo().getudtHandle();
		switch (kindc.getUDTKind()) {
		case DistinctUDTKind:
			// Shared memory is tried first. A negative result means no slot was stored, and the
			// FNC call is made instead.
			if(SerializeUDTByValueMethod(out, out.length, i) < 0) {
				if (fnc == null) {
					FNCcall fi = new FNCcall();
					// Distinct values use the descriptor's saved handle rather than the handle
					// read above.
					fi.FNC_SetDistinctValue_V(kindc.getSavedUdtHandle(), out, out.length);
				} else {
					fnc.FNC_SetDistinctValue_V(kindc.getSavedUdtHandle(), out, out.length);	
				}
			}
			break;
		case JSONKind:
			//the value's real size is retValueLen, not out.length!
			if(SerializeUDTByValueMethod(out, retValueLen, i) < 0)  {
				if (fnc != null)
					fnc.FNC_SetInternalValue_V(handle, out, retValueLen);
				else {
					FNCcall fi = new FNCcall();
					fi.FNC_SetInternalValue_V(handle, out, retValueLen);
				}
			}
			break;
		case XMLKind:
			if(SerializeUDTByValueMethod(out, out.length, i) < 0)  {
				if (fnc != null)
				    fnc.FNC_SetXML_V(handle, retValueStr);
				else {
					FNCcall fi = new FNCcall();
					fi.FNC_SetXML(handle, retValueStr);
				}
			}
			break;
		case ST_GeometryKind:
			if(SerializeUDTByValueMethod(out, out.length, i) < 0)  {
				if (fnc != null)
				    fnc.FNC_GeomSetWKT_V(handle, retValueStr, 0);
				else {
					FNCcall fi = new FNCcall();
					fi.FNC_GeomSetWKT(handle, retValueStr, 0); // 0 for srid
				}
			}
			break;
        case DatasetCSVKind:
			if(SerializeUDTByValueMethod(out, retValueLen, i) < 0)  {
				if (fnc != null)
					fnc.FNC_SetInternalValue_V(handle, out, retValueLen);
				else {
					FNCcall fi = new FNCcall();
					fi.FNC_SetInternalValue_V(handle, out, retValueLen);
				}
			}
			break;
       default:
           throw new TeradataSqlException("39001", "TD: UDT type mapping error in TString.java");
		}
    }
 	
	//If str exceeds the maximum size in characters, TD error.
	protected void fromStringToDataBuffer(String str)
			throws IOException, TeradataSqlException {
		// Example: sizeInBytes 100 with charSet 2 allows 50 characters; with charSet 1 it allows
		// 100.
		int max_value_size = sizeInBytes; // converted to max value size in characters below
		// Clearing out first leaves zeros after a shorter value instead of bytes from an earlier
		// one.
		Arrays.fill(out, (byte) 0);
		switch (charSet) {
		case 1: break;
		case 2: max_value_size = max_value_size / 2; break;
		default: throw new UnsupportedOperationException ("unsupported charset: " + charSet);
		}

		if (str.length() > max_value_size) {throw new TeradataSqlException("39001", "TD:F in TString.");} // error
		// The length is capped by chars.length so java2db's getChars stays within the array.
		int realSize = Math.min(str.length(), chars.length);
		java2db(str, realSize); // get bytes

	}
    
	//Looks up the data block offset stored for the given id in the table at offset; -1 if not found.
	public int getDataBlockOffset(int offset, int id) {
        int retval=0;
		AccessSharedMem mem = new AccessSharedMem(fnc); 
		mem.Position(offset);
		// The table holds an entry count, then 8-byte entries each made of an id int and an offset
		// int.
		int num = mem.GetInt();  
		mem.Position(offset + 8); // 8 = #cols + pad
		int i = 0;
		for (; i < num; i++) {
			int n = mem.GetInt();
			if (id == n) {
				break;
			}
			// Example: with 3 entries and a match at entry 1, the ids are read at offset+8 and
			// offset+16, and the block offset is read from the next int at offset+20.
			mem.Position(offset + 8 + 2 * (i + 1) * 4); //int2 + pad	
		}
		if (i < num) {
			retval = mem.GetInt();
		} else 
			retval = -1;
		return retval;
	}
	
	public int SerializeUDTByValueMethod(byte[] dataBuff, int dataLen, int udtid) {
		AccessSharedMem mem = new AccessSharedMem(fnc); 
		int tableStartOffset=mem.GetUdtOutValueOffset();
		// An offset of 0 means no output table exists, so the caller must fall back to FNC.
		if(tableStartOffset==0) return -1;
		int blockSize=0;
		// Slots are 8 bytes each after a 12-byte header. Example: udtid 2 is read at
		// tableStart+28, and the slot must hold udtid itself to be used.
		int pos = tableStartOffset + 12 + 8 * udtid; 
		mem.Position(pos);
		int n = mem.GetInt();
		if(n==udtid)  {  
		    blockSize = buildDataBlock(dataBuff, dataLen, pos);
		} else {
			blockSize = -1;
		}
		return blockSize;
	}
// called from SerializeUDTByValueMethod
	protected int buildDataBlock(byte[] dataBuff, int dataLen, int pos) {
		AccessSharedMem mem = new AccessSharedMem(fnc); 
		int[] index = new int[1];
		int[] memLen = new int[1];
		// The request is 12 + dataLen bytes: a three-int header followed by the data.
		mem.GetUDFSrvMem(12 + dataLen, index, memLen);
		if (index[0] > 0) {
			//datablock = size + type + sizeofvalue + value
		    int memSize = mem.GetAllocateUDFSrvMemSize(index[0]);
		    // The second int of the slot gets the block's offset, linking the slot to the new
		    // block.
		    mem.Position(pos + 4);
		    mem.PutInt(index[0]);
		    mem.Position(index[0]);
		    // The block layout is the allocated size, the UDT kind code, dataLen and then the data
		    // bytes. getDataValue reads the same layout back.
		    mem.PutInt(memSize);
		    mem.PutInt(UDTKind.getInt(kindc.getUDTKind()));
		    mem.PutInt(dataLen);
		    
		    mem.PutBytes(dataBuff, 0, dataLen);
		    return memSize;
		} 
		// An allocation index of 0 or less counts as failure, and -1 makes the caller use FNC.
		return -1;
	}
	
	protected String getUDTValueByMMForHandle(Parcel in) throws IOException {
     	AccessSharedMem mem = new AccessSharedMem(fnc); 
		int bind;
		// if failed to get value from mm, then get value from fnc

		Arrays.fill(bytes, (byte) 0);

		int index = mem.GetUdtValueOffset();
		if (index > 0) {
			// The table pointer sits 4 bytes past the UDT value offset, and the lookup key is this
			// argument's type index.
			int tablePtrOffset = index + 4;
			int itype = getTypeInfo().getIndex();
			bind = getDataBlockOffset(tablePtrOffset,itype);
			if (bind > 0) {
				// get udt value from mm
				bytes = getDataValue(bind, mem);
			} else
				getValueUsingUDTHandle(in);
		} else
			getValueUsingUDTHandle(in);		
		// Both the shared-memory path and the FNC path leave the value in bytes, which is decoded
		// the same way.
		return fromDataBufferToString();
	}
	
	public byte[] getDistinctUDTValueByFNC(int handle) {
       FNCcall fi;
       byte b[];
	   if (fnc == null) {	   
		   fi = new FNCcall();		
		   int len[] = new int[1];
	       // The buffer has room for one extra character unit beyond sizeInBytes: 1 byte for
	       // charSet 1 and 2 bytes for charSet 2.
	       b = new byte[sizeInBytes + (charSet == 1 ? 1 :  charSet == 2 ? 2:0)];
		   fi.FNC_GetDistinctValue_V(handle,  b, sizeInBytes + (charSet == 1 ? 1 :  charSet == 2 ? 2:0), len);		
       } else {
	        int len[] = new int[1]; 
    	    Object value[] = new Object[1]; 
	        fnc.FNC_GetDistinctValue_V(handle, value, sizeInBytes + (charSet == 1 ? 1 :  charSet == 2 ? 2:0), len);	
            b = (byte[])value[0];
	    }
	    return b;
	}	
	
	protected byte[] getDataValue(int pos, AccessSharedMem sm) {
		// The third int is the dataLen that buildDataBlock wrote, and the data starts after the
		// 12-byte header.
		sm.Position(pos + 8); //the value size is in the 3rd int of the data block
		byte b[] = new byte[ sm.GetInt()];
		sm.Position(pos + 12); //to get actual data
		b = sm.GetBytes(b.length);
		return b;
	}

	protected static final String CHARSET_UTF16_LITTLEENDIAN = "UTF-16LE";
	protected static final String CHARSET_USACSII = "US-ASCII";
	protected static final String DEFAULTSTRINGVALUE = "";
	protected int dataSize;
	protected int sizeInBytes; //max size in bytes of string for udt
    int size;   //this is the character length provided in the UDT setup.
    protected byte[] bytes;
    protected byte[] out;
    String retValueStr;
    int charSet;
    int retValueLen;  //This is the actual builtin size
    char[] chars;
    protected final UdfType udftype; //is only used to tell whether it is in aggregate context
    /**
     * Single-slot cache shared by output, clean, dump and writeNullIndicator, which all check it
     * is this exact array.
     */
    protected String[] cache = new String[]{null};
    /**
     * Buffer size used for JSON, dataset CSV, XML and geometry values read by handle.
     */
    protected static final int COMPLEXUDTDATABUFFERLENGTH = 64000;

}
