package com.pribedex.fnc;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBand  {


	/**
	 * Constant for the first QueryBand type.
	 */
	public static final int QB_FIRST 	= 0;
	
	/**
	 * Constant for QueryBand Transaction.
	 */
	public static final int QB_TXN 	= 1;
	
	/**
	 * Constant for QueryBand Session.
	 */
	public static final int QB_SESSION 	= 2;
	
	/**
	 * Constant for QueryBand Profile.
	 */
	public static final int QB_PROFILE 	= 3;


	private static final Logger log = LoggerFactory.getLogger(QueryBand.class);

	private final QueryBandProvider proxy;


	private static final int ERROR 	= -1;


	/**
	 * The provider is chosen once per instance: on hybrid it is bound to the current thread's FNC
	 * context, so an instance should be built on the thread that uses it.
	 */
	public QueryBand(){
		log.debug("QueryBand start");
		if (JServer.on_hybrid) {
			this.proxy = new QueryBandJava(ServerThread.getThreadFNCSecInt());
		} else {
			this.proxy = new QueryBandC();
		}
	}

	/**
	 * 
	 * @return query band set.
	 */	
	public String getQueryBand() {
		try {
			return this.proxy.getQueryBand();
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}

	/**
	 * 
	 * @param type
	 * between session or transaction
	 * @return query band set corresponding to the type specified.
	 */
	public String getQueryBand(int type) {
		try {
			return this.proxy.getQueryBand(type);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}

	/**
	 * 
	 * @param type
	 * @return query band set length
	 */
	public int getQueryBandLen(int type) { 
		try {
			return this.proxy.getQueryBandLen(type); 
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);	
			return ERROR;
		}
	}

	/**
	 * 
	 * @param type
	 * @return total number of Querband name/value pairs.
	 */
	public int getQueryBandNumPairs(int type) {
		try {
			return this.proxy.getQueryBandNumPairs(type);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
		}
		return ERROR;
	}
	
	/**
	 * 
	 * @param name user specified prefix for filtering NUM of Name/Value pairs.
	 * @param type QB_TXN / QB_SESSION for get NUM of pairs in Txn or session
	 * @return number of Query band pairs.
	 */
	public int getQueryBandNumPairs(String name, int type) {
		try {
			return this.proxy.getQueryBandNumPairs(name, type);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
		}
		return ERROR ;
	}

	
	
	public byte[] getQueryBandPairs(int type) {
		try {
			return this.proxy.getQueryBandPairs(type);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}

	/**
	 * offset is passed through to the provider as an in/out array. The result is copied into a
	 * Hashtable, which rejects null keys or values from the provider; on I/O failure null is
	 * returned.
	 */
	public Hashtable<String, String> getQueryBandPairs(int type, int[] offset) {
		try {
			Map<String,String>  result = this.proxy.getQueryBandPairs(type, offset);
			return new Hashtable<String, String>(result);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}
	
	public byte[] getQueryBandPairs(String name, int type) {
		try {
			return this.proxy.getQueryBandPairs(name, type);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}
	
	public Hashtable<String, String> getQueryBandPairs(String name, int type, int[] offset) {
		try {
			Map<String,String> result = this.proxy.getQueryBandPairs(name, type, offset);
			return new Hashtable<String, String>(result);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}

	/**
	 * Returns null on I/O failure after logging.
	 */
	public String getQueryBandValue(int type, String name) {
		try {
			return this.proxy.getQueryBandValue( type, name);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}

	public String getQueryBandValue(String prefix, int type, String name) {
		try {
			return this.proxy.getQueryBandValue(prefix, type, name);
		} catch(IOException e) {
			log.error("QueryBand failed: ", e);
			return null;
		}
	}
}
