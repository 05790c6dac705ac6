package com.pribedex.fnc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the shared query band logic; subclasses supply the three raw lookups.
 */
public abstract class QueryBandProvider {
	private static final Logger log = LoggerFactory.getLogger(QueryBandProvider.class);
	/**
	 * Default size limit used when the caller gives none, including the whole-band lookups.
	 */
	static final int FNC_MAXQUERYBANDSIZE_U = 24608;

	/**
	 * Retrieves a <code>String</code> copy of the Query Band Name - Value Pairs 
	 * for the current session. If there are no pairs, then the string is empty.
	 *
	 * @return String The complete contents of the Query Band for this sesion.
	 */
	public String getQueryBand() throws IOException {
		return getQueryBand(FNC_MAXQUERYBANDSIZE_U);
	}

	/**
	 * Retrieves the number of <code>chars</code> of the Query Band Name - Value Pairs 
	 * for the current session.
	 *
	 * @param	retlen		Max length of String (chars) including trailing NUL byte.
	 * @return	number of <code>chars</code> in the Query Band Name - Value Pairs, or -1 if there is none.
	 */
	public int getQueryBandLen(int retlen) throws IOException {
		String qbNameValuePairs = getQueryBand(retlen);

		if (qbNameValuePairs == null) {
			return -1;
		}

		// Counts Java chars of the decoded string, not bytes.
		return(qbNameValuePairs.length()); 
	}

	
	/**
	 * Retrieves the Query Band Name-Value pairs from the database.
	 * @param retlen
	 * @return
	 * @throws IOException
	 */
	abstract String getQueryBand(int retlen) throws IOException;
	
	/**
	 * Retrieves the number of Query Band Name - Value Pairs for the current 
	 * session.
	 *
	 * @param	retlen		Max length of String (chars) including trailing NUL byte.
	 * @return	number of Query Band Name - Value Pairs.
	 */
	public int getQueryBandNumPairs(int retlen) throws IOException {
		return getQueryBandNumPairs(null, retlen);
	}

	/**
	 * Retrieves the number of Query Band Name - Value Pairs for the session.
	 *
	 * @param	qb			Query Band to query for numpairs.  Null for current session.
	 * @param	retlen		Max length of String (chars) including trailing NUL byte.
	 * @return	number of Query Band Name - Value Pairs.
	 */
	public int getQueryBandNumPairs(String qb, int retlen) throws IOException {

		// The pair count comes back through the holder array, not through the returned bytes.
		int[] retlenPtr = new int[1];
		getQueryBandPairsB(qb, retlen, retlenPtr);
		return retlenPtr[0];
	}

	public byte[] getQueryBandPairsB(String qb, int retlen, int[] retlenholder)
			throws IOException {

		byte[] qbPairs = null;
		final String qbNVPstr;
		int [] retType = new int[1];
		// retType carries retlen into getQueryBandPairsS as the requested return type; 1 yields
		// Latin bytes, 2 UTF-16LE, and any other value yields null.
		retType[0] = retlen;

		if ((qbNVPstr = getQueryBandPairsS(qb, retType, retlenholder)) == null) {
			qbPairs = null; //not in query band. 
		} else { //found the data
			switch(retType[0])
			{
			case 1: // latin bytes
				
				byte[] qbNVPbytes1 = qbNVPstr.getBytes("UTF-16LE");

				qbPairs = TeraTranslate.UnicodeToLatin(qbNVPbytes1, 0,
						qbNVPbytes1.length);
				break;
			case 2: // unicode bytes
				qbPairs = qbNVPstr.getBytes("UTF-16LE");
				break;
			default:
				qbPairs = null;
				break;
			}
		}
		return qbPairs;
	}

	/**
	 * Retrieves the Query Band Name-Value pairs from the database.
	 * @param qbPairs - if Null, returns current session query band. 
	 * 			else, assumes qbPairs is in "name=value;name2=value" format.
	 * @param retType Encoding scheme to use
	 * @param retlenholder
	 * @return String
	 * @throws IOException
	 */
	abstract String getQueryBandPairsS(String qbPairs, int[] retType, int[] retlenholder) throws IOException;

	public byte[] getQueryBandPairs(int retlen) throws IOException {
		return getQueryBandPairs(null, retlen);
	}

	public Map<String, String> getQueryBandPairs(int maxBlobSize, int[] free) throws IOException {
		return getQueryBandPairs(null, maxBlobSize, free);
	}

	public byte[] getQueryBandPairs(String qb, int retlen) throws IOException {

		int[] retlenPtr = new int[1];
		return getQueryBandPairsB(qb, retlen, retlenPtr);
	}

	public Map<String, String> getQueryBandPairs(String queryBand, int maxBlobSize, int[] free) throws IOException {

		// str is dereferenced below without a null check, so a lookup that returns null throws
		// here.
		String str = getQueryBandPairsS(queryBand, new int[] { maxBlobSize }, free);
		Map<String, String> copy = new HashMap<String, String>();

		if (log.isDebugEnabled()) log.debug("getQueryBandPairs= " + str + " ,qbpairstr.trim()= "  + str.trim());
		if (str.length() == 0) {
			return copy;
		} else {
			// names and values alternate, separated by NUL characters
			String qbpairs[] = str.split("\0");
			if (log.isDebugEnabled()) log.debug("qbpairs.length= " + qbpairs.length + " ,qbpairs[0]= " + qbpairs[0]);
			for(int i=0; i<qbpairs.length; i+=2) {
				String qbvalue = (i + 1 < qbpairs.length) ? qbpairs[i+1] : "";
				copy.put(qbpairs[i], qbvalue);
				if (log.isDebugEnabled()) log.debug("QBName= " + qbpairs[i] + " ,QBValue= "  + qbvalue);
			}
		}
		return copy;		
	}

	/**
	 * Retrieves a <code>String</code> copy of the Query Band Value pair 
	 * for the name passed in.
	 *
	 * NOTE: this is not a live connection to the Teradata Query Bands
	 * data. You must execute this method if you want to obtain an
	 * updated version of the query bands. This method will return <code>null</code>
	 * if the name passed in doesn't exist within the current 
	 * <code>QueryBand</code> data.
	 * 
	 * @param retlen Max length of the returned value
	 * @param qbname <code>String</code> name of the query band entry
	 * @return String representing the query band value
	 */
	public String getQueryBandValue(int retlen, String qbname) throws IOException {
		return getQueryBandValue(null, retlen, qbname);
	}
	abstract String getQueryBandValue(String qb, int retlen, String qbname) throws IOException;
}
