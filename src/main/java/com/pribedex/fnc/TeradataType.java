package com.pribedex.fnc;

import com.pribedex.fnc.value.Value;

/**
 * Maps between the integer type codes, the enum constants, display names and ArgType values; each
 * lookup below is a hand-written switch, so a new constant must be added to get, toString and
 * getArgType or it will be rejected or shown as UNDEFINED.
 */
public enum TeradataType
{
        /**
         * UNDEF_DT holds code 0, but get has no case for 0 and throws on it, and getArgType throws
         * for it too.
         */
        UNDEF_DT												( 					0)// Undefined data type
	,CHAR_DT												( 					1) // CHAR type
	,VARCHAR_DT												( 					2) // VARCHAR type
	,BYTE_DT												( 					3) // BYTE type
	,VARBYTE_DT												( 					4) // VARBYTE type
	,GRAPHIC_DT												( 					5) // GRAPHIC type
	,VARGRAPHIC_DT											( 					6) // VARGRAPHIC type
	,BYTEINT_DT												( 					7) // BYTEINT type
	,SMALLINT_DT							      				( 					8) // SMALLINT type
	,INTEGER_DT									     			( 					9) // INTEGER type
	,REAL_DT											    		( 					10) // REAL type
	,DECIMAL1_DT										    	( 					11) // DECIMAL type
	,DECIMAL2_DT												( 					12) // DECIMAL type
	,DECIMAL4_DT												( 					13) // DECIMAL type
	,DECIMAL8_DT												( 					14) // DECIMAL type
	,DATE_DT								      					( 					15) // DATE type
	,TIME_DT														( 					16) // TIME type
	,TIMESTAMP_DT													( 					17) // TIMESTAMP type
	,INTERVAL_YEAR_DT												( 					18) // INTERVAL YEAR type
	,INTERVAL_YTM_DT												( 					19) // INTERVAL YEAR TO MONTH type
	,INTERVAL_MONTH_DT												( 					20) // INTERVAL MONTH type
	,INTERVAL_DAY_DT												( 					21) // INTERVAL DAY type
	,INTERVAL_DTH_DT												( 					22) // INTERVAL DAY TO HOUR type
	,INTERVAL_DTM_DT												( 					23) // INTERVAL DAY TO MINUTE type
	,INTERVAL_DTS_DT												( 					24) // INTERVAL DAY TO SECOND type
	,INTERVAL_HOUR_DT												( 					25) // INTERVAL HOUR type
	,INTERVAL_HTM_DT												( 					26) // INTERVAL HOUR TO MINUTE type
	,INTERVAL_HTS_DT												( 					27) // INTERVAL HOUR TO SECOND type
	,INTERVAL_MINUTE_DT												( 					28) // INTERVAL MINUTE type
	,INTERVAL_MTS_DT												( 					29) // INTERVAL MINUTE TO SECOND type
	,INTERVAL_SECOND_DT												( 					30) // INTERVAL SECOND type
	,TIME_WTZ_DT								    				( 					31) // TIME WITH TIME ZONE type
	,TIMESTAMP_WTZ_DT								    		( 					32) // TIMESTAMP WITH TIME ZONE type
	,BLOB_REFERENCE_DT 												( 					33) // BLOB
	,CLOB_REFERENCE_DT 												( 					34) // CLOB
	,UDT_DT											      				( 					35) // UDT
	,BIGINT_DT														( 					36) // BIGINT type
	,DECIMAL16_DT              										( 					37) // DECIMAL type
	,NUMBER_DT              										( 					38) // NUMBER
	,PERIOD_DT 														( 					39) // PERIOD
	,JSON_DT                										( 					40) // JSON
	,DATASET_AVRO_DT                                                ( 					41) // Dataset avro
	,ST_GEOMETRY_DT													( 					42) // ST_GEOMETRY
	,MBR_DT														    ( 					43) // MBR
	,MBB_DT															( 					44) // MBB
	,ARRAY_DT														( 					45) // Array
	,XML_DT                                                         ( 					46) // XML
	,DATASET_CSV_DT                                                 ( 					47) // Dataset csv
        ;

	/**
	 * The external type code; it matches the ordinal for every constant here, but get decodes by
	 * explicit cases rather than by ordinal.
	 */
	private final int value;

	private TeradataType (int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Only a Value yields a type, taken from its getTDType; any other object, including null,
	 * gives null rather than an exception.
	 */
	public static TeradataType valueOf(Object obj) {
	    if(obj instanceof Value)
        {
            Value v = (Value)obj;
            return v.getTDType();
        }
	    else
	    {
	        return null;
	    }
    }

	/**
	 * Decodes an external type code to its constant. Codes outside 1..47, including 0 for
	 * UNDEF_DT, throw IllegalArgumentException.
	 */
	public static TeradataType get (int tdType)
	{
		switch(tdType){
			case 1:      // CHAR type
				return CHAR_DT;
			case 2:      // VARCHAR type
				return VARCHAR_DT;
			case 3:      // BYTE type
				return BYTE_DT;
			case 4:      // VARBYTE type
				return VARBYTE_DT;
			case 5:      // GRAPHIC type
				return GRAPHIC_DT;
			case 6:      // VARGRAPHIC type
				return VARGRAPHIC_DT;
			case 7:      // BYTEINT type
				return BYTEINT_DT;
			case 8:      // SMALLINT type
				return SMALLINT_DT;
			case 9:      // INTEGER type
				return INTEGER_DT;
			case 10:      // REAL type
				return REAL_DT;
			case 11:      // DECIMAL type
				return DECIMAL1_DT;
			case 12:      // DECIMAL type
				return DECIMAL2_DT;
			case 13:      // DECIMAL type
				return DECIMAL4_DT;
			case 14:      // DECIMAL type
				return DECIMAL8_DT;
			case 15:  		// DATE
				return DATE_DT;
			case 16:  		// TIME
				return TIME_DT;
			case 17:  		// TIMESTAMP
				return TIMESTAMP_DT;
			case 18:  		// INTERVAL YEAR type
				return INTERVAL_YEAR_DT;
			case 19:  		// INTERVAL YEAR TO MONTH type
				return INTERVAL_YTM_DT;
			case 20:  		// INTERVAL MONTH type
				return INTERVAL_MONTH_DT;
			case 21:  		// INTERVAL DAY type
				return INTERVAL_DAY_DT;
			case 22:  		// INTERVAL DAY TO HOUR type
				return INTERVAL_DTH_DT;
			case 23:  		// INTERVAL DAY_TO_MINUTE type
				return INTERVAL_DTM_DT;
			case 24:  		// INTERVAL DAY_TO_SECOND type
				return INTERVAL_DTS_DT;
			case 25:  		// INTERVAL HOUR type
				return INTERVAL_HOUR_DT;
			case 26:  		// INTERVAL HOUR_TO_MINUTE type
				return INTERVAL_HTM_DT;
			case 27:  		// INTERVAL HOUR_TO_SECOND type
				return INTERVAL_HTS_DT;
			case 28:  		// INTERVAL MINUTE type
				return INTERVAL_MINUTE_DT;
			case 29:  		// INTERVAL MINUTE TO SECOND type
				return INTERVAL_MTS_DT;
			case 30:  		// INTERVAL SECOND type
				return INTERVAL_SECOND_DT;
			case 31:  		// TIME WITH TIME ZONE
				return TIME_WTZ_DT;
			case 32:  		// TIMESTAMP WITH TIME ZONE
				return TIMESTAMP_WTZ_DT;
			case 33:        // BLOB REFERENCE type
				return BLOB_REFERENCE_DT;
			case 34:        // CLOB REFERENCE type
				return CLOB_REFERENCE_DT;
			case 35:      // UDT
				return UDT_DT;
			case 36:      // BIGINT
				return BIGINT_DT;
			case 37:      // DECIMAL type
				return DECIMAL16_DT;
			case 38:      // NUMBER(N,M)
				return NUMBER_DT;
			case 39:      // PERIOD
				return PERIOD_DT;
			case 40:       //JSON
			    return JSON_DT;
			case 41:       // Dataset avro
			    return DATASET_AVRO_DT;
			case 42:       // ST_GEOMETRY type
			    return ST_GEOMETRY_DT;
			case 43:       // MBR
			    return MBR_DT;
			case 44:       // MBB
			    return MBB_DT;
			case 45:      // array
			    return ARRAY_DT;
			case 46:      // xml
			    return XML_DT;
			case 47:      // Dataset csv
			    return DATASET_CSV_DT;
			default:
					throw new IllegalArgumentException("unsupported column type: " + String.valueOf(tdType));
		}
	}

	/**
	 * Returns a display name, not the constant name: CHAR_DT and VARCHAR_DT keep their suffix
	 * while the rest drop it, and UNDEF_DT falls through to "UNDEFINED". A null type throws
	 * NullPointerException at the switch.
	 */
	public static String toString(TeradataType type)
	{
		String out = "UNDEFINED";

		switch(type){
		case CHAR_DT: out = "CHAR_DT"; break;
		case VARCHAR_DT: out = "VARCHAR_DT"; break;
		case BYTE_DT: out = "BYTE"; break;
		case VARBYTE_DT: out = "VARBYTE"; break;
		case GRAPHIC_DT: out = "GRAPHIC"; break;
		case VARGRAPHIC_DT: out = "VARGRAPHIC"; break;
		case BYTEINT_DT: out = "BYTEINT"; break;
		case SMALLINT_DT: out = "SMALLINT"; break;
		case INTEGER_DT: out = "INTEGER"; break;
		case REAL_DT: out = "REAL"; break;
		case DECIMAL1_DT: out = "DECIMAL1"; break;
		case DECIMAL2_DT: out = "DECIMAL2"; break;
		case DECIMAL4_DT: out = "DECIMAL4"; break;
		case DECIMAL8_DT: out = "DECIMAL8"; break;
		case DATE_DT: out = "DATE"; break;
		case TIME_DT: out = "TIME"; break;
		case TIMESTAMP_DT: out = "TIMESTAMP"; break;
		case INTERVAL_YEAR_DT: out = "INTERVAL YEAR"; break;
		case INTERVAL_YTM_DT: out = "INTERVAL YEAR TO MONTH"; break;
		case INTERVAL_MONTH_DT: out = "INTERVAL MONTH"; break;
		case INTERVAL_DAY_DT: out = "INTERVAL DAY"; break;
		case INTERVAL_DTH_DT: out = "INTERVAL DAY TO HOUR"; break;
		case INTERVAL_DTM_DT: out = "INTERVAL DAY TO MINUTE"; break;
		case INTERVAL_DTS_DT: out = "INTERVAL DAY TO SECOND"; break;
		case INTERVAL_HOUR_DT: out = "INTERVAL HOUR"; break;
		case INTERVAL_HTM_DT: out = "INTERVAL HOUR TO MINUTE"; break;
		case INTERVAL_HTS_DT: out = "INTERVAL HOUR TO SECOND"; break;
		case INTERVAL_MINUTE_DT: out = "INTERVAL MINUTE"; break;
		case INTERVAL_MTS_DT: out = "INTERVAL MINUTE TO SECOND"; break;
		case INTERVAL_SECOND_DT: out = "INTERVAL SECOND"; break;
		case TIME_WTZ_DT: out = "TIME WITH TIME ZONE"; break;
		case TIMESTAMP_WTZ_DT: out = "TIMESTAMP WITH TIME ZONE"; break;
		case BLOB_REFERENCE_DT: out = "BLOB"; break;
		case CLOB_REFERENCE_DT: out = "CLOB"; break;
		case UDT_DT: out = "UDT"; break;
		case BIGINT_DT: out = "BIGINT"; break;
		case DECIMAL16_DT: out = "DECIMAL16"; break;
		case NUMBER_DT: out = "NUMBER"; break;
        case PERIOD_DT: out = "PERIOD"; break;
		case JSON_DT: out = "JSON"; break;
        // Both dataset kinds share one display name, so the name alone cannot tell avro from csv.
        case DATASET_AVRO_DT:
        case DATASET_CSV_DT: out = "DATASET"; break;
		case ST_GEOMETRY_DT: out = "ST_GEOMETRY"; break;
		case MBR_DT: out = "MBR"; break;
		case MBB_DT: out = "MBB"; break;
		case ARRAY_DT: out = "ARRAY"; break;
        case XML_DT: out = "XML"; break;
		}

		return out;
	}

	/**
	 * Maps a type to its ArgType; UNDEF_DT and GRAPHIC_DT and VARGRAPHIC_DT have no case and throw
	 * IllegalArgumentException, and a null type throws NullPointerException.
	 */
	public static ArgType getArgType(TeradataType type)
	{
		ArgType at = null;

		switch(type){
		case CHAR_DT: at = ArgType.PclcharFix; break;
		case VARCHAR_DT: at = ArgType.PclcharVar; break;
		case BYTE_DT: at = ArgType.PclbyteFix; break;
		case VARBYTE_DT: at = ArgType.PclbyteVar; break;
		case BYTEINT_DT: at = ArgType.Pclint8; break;
		case SMALLINT_DT: at = ArgType.Pclint16; break;
		case INTEGER_DT: at = ArgType.Pclint; break;
		case REAL_DT: at = ArgType.PclFloat; break;
		// All fixed-size DECIMAL variants, and DECIMAL16_DT below, collapse to the same Pcldec, so
		// this mapping cannot be reversed to recover the width.
		case DECIMAL1_DT:
		case DECIMAL2_DT:
		case DECIMAL4_DT:
		case DECIMAL8_DT: at = ArgType.Pcldec; break;
		case DATE_DT: at = ArgType.Pcldate; break;
		case TIME_DT: at = ArgType.Pclansitime; break;
		case TIMESTAMP_DT: at = ArgType.Pclansitimestamp; break;
		case INTERVAL_YEAR_DT: at = ArgType.PclIntervalYear; break;
		case INTERVAL_YTM_DT: at = ArgType.PclIntervalYTM; break;
		case INTERVAL_MONTH_DT: at = ArgType.PclIntervalMon; break;
		case INTERVAL_DAY_DT: at = ArgType.PclIntervalDay; break;
		case INTERVAL_DTH_DT: at = ArgType.PclIntervalDTH; break;
		case INTERVAL_DTM_DT: at = ArgType.PclIntervalDTM; break;
		case INTERVAL_DTS_DT: at = ArgType.PclIntervalDTS; break;
		case INTERVAL_HOUR_DT: at = ArgType.PclIntervalHour; break;
		case INTERVAL_HTM_DT: at = ArgType.PclIntervalHTM; break;
		case INTERVAL_HTS_DT: at = ArgType.PclIntervalHTS; break;
		case INTERVAL_MINUTE_DT: at = ArgType.PclIntervalMin; break;
		case INTERVAL_MTS_DT: at = ArgType.PclIntervalMTS; break;
		case INTERVAL_SECOND_DT: at = ArgType.PclIntervalSec; break;
		case TIME_WTZ_DT: at = ArgType.Pclansitimezone; break;
		case TIMESTAMP_WTZ_DT: at = ArgType.Pclansitimestampzone; break;
		case BLOB_REFERENCE_DT: at = ArgType.PclBlob; break;
		case CLOB_REFERENCE_DT: at = ArgType.PclClob; break;
		case UDT_DT: at = ArgType.PclUdt; break;
		case BIGINT_DT: at = ArgType.Pclint64; break;
		case DECIMAL16_DT: at = ArgType.Pcldec; break;
		case NUMBER_DT: at = ArgType.PclNumber; break;
		case PERIOD_DT: at = ArgType.PclPeriod; break;
		case JSON_DT: at = ArgType.PclJson; break;
        case DATASET_AVRO_DT: at = ArgType.PclDatasetAvro; break;
        case DATASET_CSV_DT: at = ArgType.PclDatasetCSV; break;
		case ST_GEOMETRY_DT: at = ArgType.PclST_Geometry; break;
		case MBR_DT: at = ArgType.PclMBR; break;
		case MBB_DT: at = ArgType.PclMBB; break;
		case ARRAY_DT: at = ArgType.PclArray; break;
		case XML_DT: at = ArgType.PclXML; break;
		default:
				throw new IllegalArgumentException("unsupported Teradata type: " + type);
		}

		return at;
	}
}
