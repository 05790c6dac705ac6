package com.pribedex.fnc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

public class Struct implements java.sql.Struct, Serializable {

	
	private static final long serialVersionUID = 1L;
	
	private StructProvider struct_provider; 

	
	public Struct(StructProvider _provider) {
		this.struct_provider = _provider;
	}

	
	public Object[] getAttributes() throws SQLException {

		return struct_provider.get_existing_attributes();
	}

	
	public Object[] getAttributes(Map<String, Class<?>> m) throws SQLException {

		// Type mapping is not supported; always returns null
		return null;

	}

	
	public String getSQLTypeName() throws SQLException {

		// SQL type names for distinct, structured and array UDTs get the SYSUDTLIB prefix. All
		// other kinds return the provider's name unchanged.
		UDTKind udtKind = struct_provider.getStructDescriptor().getTypeInfo().getUDTKind();
		switch (udtKind) {
			case DistinctUDTKind:
			case StructuredUDTKind:
			case ArrayKind:
				return "SYSUDTLIB." + struct_provider.get_SQLTypeName();
			case NonUDTKind:
			case MBRKind:
			case MBBKind:
			case UBJSONKind:
			case PeriodDateKind:
			case PeriodTimeKind:
			case PeriodTimeWithTimeZoneKind:
			case PeriodTimestampKind:
			case PeriodTimestampWithTimeZoneKind:
			case JSONKind:
			case BSONKind:
			default:
				return struct_provider.get_SQLTypeName();
		}
		
	}

	
	private void writeObject(ObjectOutputStream out) throws IOException {

		// The default fields are written first and the provider second. readObject has to read
		// them back in that same order.
		out.defaultWriteObject();
		out.writeObject(this.struct_provider);
	}

	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.defaultReadObject();
		this.struct_provider = (StructProvider) in.readObject();

	}

	
	private static Struct createStruct(AccessSharedMem buffer) throws TeradataSqlException {
		
		// This leading int is read and dropped. It has to be consumed so the member count is read
		// from the right place.
		buffer.GetInt(); 
		int member_count = buffer.GetInt();
	

		// Create a StructProvider object, to refer to by the returned Struct, 
		// and create an empty array in the struct provider, for attributes.
		StructProvider struct_prov = new StructProvider();
		Object[] attrs = new Object[member_count];
		struct_prov.setStructValues(attrs);

		for (int j = 0; j < member_count; j++) {

			int type_code = buffer.GetInt(); 

			// The type code is cut to a byte before it is looked up, so only its low 8 bits choose
			// the kind.
			switch (UDTKind.valueOf((byte) type_code)) {
				case DistinctUDTKind:
				case NonUDTKind:
				{
					int lob_id = buffer.GetInt(); 
					int clientCharset = buffer.GetInt(); 
					// A LOB id of -1 means a null attribute. Otherwise a charset other than -1
					// makes a Clob, and -1 makes a Blob.
					if (lob_id == -1) { 
						attrs[j] = null;
					}
					else if (clientCharset != -1) {
						attrs[j] = new com.pribedex.fnc.Clob(LobFactory.getProvider(lob_id), Encoding.valueOf(clientCharset));
					}
					else { 
						attrs[j] = new Blob(LobFactory.getProvider(lob_id));
					}
					break;

				}
				case StructuredUDTKind: {

					// Nested struct is read to advance the buffer; its value is not stored
					createStruct(buffer);
					break;

				}
				case PeriodDateKind:
				case PeriodTimeKind:
				case PeriodTimestampKind:
				case PeriodTimeWithTimeZoneKind:
				case PeriodTimestampWithTimeZoneKind:
				case MBRKind:
				case MBBKind:
				case JSONKind:
				case BSONKind:
				case UBJSONKind:
				{
					//Period/MBR/MBB and JSON/BSON/UBJSON types are not supported (attr value stays null)
					buffer.GetInt(); 
					buffer.GetInt(); 
					attrs[j] = null;
					break;
				}
				case ArrayKind:
				default: {

					//nested Array Udts are not supported (attr value stays null)
					buffer.GetInt(); 
					buffer.GetInt(); 
					attrs[j] = null;
					break;

				}

			}

		}

		// Create a Struct object, store a reference to the created StructProvider inside. 
		return new Struct(struct_prov);

	}

	private static Struct createEmptyStruct(AccessSharedMem buffer) throws TeradataSqlException, IOException {

		int member_count = buffer.GetInt();
		
		StructProvider struct_prov = new StructProvider();
		Object[] attrs = new Object[member_count];
		struct_prov.setStructValues(attrs);
		
		// Each attribute slot in this block is 4 + 4 + 1056 = 1064 bytes, so 3 members read 3192
		// bytes. Walking the slots below depends on that stride: an int type code, 1056 skipped
		// bytes, then an int charset.
		int mmf_memory_block_size = (4 + 4 + 1056) * member_count;
		int [] offsets = new int[member_count];
		int [] lobIds = new int[member_count];
		
		// This block is read before the two int arrays that follow it, so those arrays start right
		// after the last slot.
		byte[] offsets_n_charsets = buffer.GetBytes(mmf_memory_block_size);
		
		//Read the LOB ids of the attributes
		for (int i = 0; i < member_count; i++)
		{
			// The first array of ints holds LOB ids. They are used as lob_id further down.
			lobIds[i] = buffer.GetInt();
		}
		
		//Read the data offset information
		for (int i = 0; i < member_count; i++)
		{
			offsets[i] = buffer.GetInt();
		}
		
		Parcel offsets_n_char_set_p = new Parcel(new ByteArrayInputStream(offsets_n_charsets));
		
		for (int i = 0; i < member_count; i++) {
			
			int type_code = offsets_n_char_set_p.getInt(); 
			
			// A zero offset leaves the buffer where it is. A nonzero offset moves it to that
			// attribute's data before any nested struct is read.
			if(offsets[i] != 0)
				buffer.Position(offsets[i]);

			switch (UDTKind.valueOf((byte) type_code)) {
				case DistinctUDTKind:
				case NonUDTKind:
				{
					int lob_id = lobIds[i];
					offsets_n_char_set_p.skipBytes(1056); 
					int clientCharType = offsets_n_char_set_p.getInt(); 
					// In this layout 0 marks a null LOB. createStruct uses -1 for the same
					// purpose.
					if (lob_id == 0) { 
						attrs[i] = null;
					}
					else if (clientCharType != -1) {
						attrs[i] = new com.pribedex.fnc.Clob(LobFactory.getProvider(lob_id), Encoding.valueOf(clientCharType));
					}
					else { 
						attrs[i] = new Blob(LobFactory.getProvider(lob_id));
					}
					break;

				}
				case StructuredUDTKind: {

					// Nested struct is read to advance the buffer; its value is not stored
					offsets_n_char_set_p.skipBytes(1056);
					offsets_n_char_set_p.getInt();
					createEmptyStruct(buffer); 
					break;

				}
				case PeriodDateKind:
				case PeriodTimeKind:
				case PeriodTimestampKind:
				case PeriodTimeWithTimeZoneKind:
				case PeriodTimestampWithTimeZoneKind:
				case MBRKind:
				case MBBKind:
				case JSONKind:
				case BSONKind:
				case UBJSONKind:
				{
					//Period/MBR/MBB and JSON/BSON/UBJSON types are not supported (attr value stays null)
					offsets_n_char_set_p.skipBytes(1056);
					offsets_n_char_set_p.getInt();
					attrs[i] = null;
					break;
				}
				case ArrayKind:
				default: {

					//nested Array Udts are not supported (attr value stays null)
					offsets_n_char_set_p.skipBytes(1056);
					offsets_n_char_set_p.getInt();
					attrs[i] = null;
					break;

				}

			}

		}

		return new Struct(struct_prov);

	}

	  
	public static java.sql.Struct getUDFOutputStruct() throws SQLException, IOException {
		
		AccessSharedMem sharedMem = new AccessSharedMem(ServerThread.getThreadFNCSecInt());
		// The buffer is moved to the result UDT locator before parsing, because createStruct reads
		// from the current position.
		sharedMem.Position(sharedMem.GetResultUDTLOBLocator());

		// Build the struct from the result UDT data in shared memory.
		return createStruct(sharedMem);

	}

	public static java.sql.Struct getXSPInoutStructForNull(int locatorID) throws Exception,IOException {
		
		AccessSharedMem sharedMem = new AccessSharedMem(ServerThread.getThreadFNCSecInt());	
		sharedMem.Position(getOffsetFromMMF(sharedMem,locatorID));
		return createEmptyStruct(sharedMem);
	}
	
	/**
	 * Returns the offset stored for locatorID. If there are no parameters or no locator matches,
	 * the result is 0, or the offset of the last parameter scanned. Any UDF type other than
	 * MgcTTExtSP throws.
	 */
	static int getOffsetFromMMF (AccessSharedMem sharedMemLocator, int locatorID) throws Exception {
		int offset = 0;
		int locator = -1;
		UdfType udfType = sharedMemLocator.GetUdfType();
		int param_mem_offset = sharedMemLocator.GetUdtTypeOffset();
		// The call is made only for XSP
		if (udfType != UdfType.MgcTTExtSP) {
			throw new SQLException();
		}
		if (param_mem_offset > 0) {
			sharedMemLocator.Position(param_mem_offset);
			// The header is three ints: the first and third are skipped and the middle one is the
			// parameter count. That is why the records begin at param_mem_offset + 12.
			sharedMemLocator.GetInt();
			int param_Count  = sharedMemLocator.GetInt();		
			sharedMemLocator.GetInt();
			
			for (int i = 0; i < param_Count; i++) {
				// Records are 0x115 (277) bytes apart. The locator id sits at the start of a
				// record and the data offset 4 bytes later, so record 2 puts its id at offset + 12
				// + 554.
				sharedMemLocator.Position(param_mem_offset+12+(0x115*i)); // UDT_LOCATOR [id]
				locator=sharedMemLocator.GetInt();
				sharedMemLocator.Position(param_mem_offset+12+(0x115*i)+ 0x4);//UDT_LOCATOR [ID],NUM_ATTRIBUTES,BUFFER_SIZE
				offset=sharedMemLocator.GetInt();
				if (locator == locatorID){
					return offset;					
				}
			}
		}
		return offset;
	}
}
