/*
 * Runs a stored procedure through reflection and hands its dynamic result sets to a JdbcDbs
 * instance. The constructor counts the trailing result-set parameters. unpackInputParameters fills
 * inputAndOutput from the input or output parcels. invoke calls the static method, keeps the
 * argument array in values and passes the result sets on. writeOutputValues then writes the
 * parameters from values starting at position 0, and close releases the JdbcDbs.
 */
package com.pribedex.fnc.udf;

import com.pribedex.fnc.ArgType;
import com.pribedex.fnc.JarManager;
import com.pribedex.fnc.JdbcDbs;
import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.UDFArg_t;
import com.pribedex.fnc.UDTKind;
import com.pribedex.fnc.data.DataType;
import com.pribedex.fnc.operator.ArrayResultSet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoredProcedure extends MultipleReturns {

  private static final Logger log = LoggerFactory.getLogger(StoredProcedure.class);

  private final JdbcDbs jdbcDbs;

  private int numberOfResultSets;

  private final int length;

  public StoredProcedure(UDFArg_t[] args, boolean b, JarManager jarManager) throws InvocationTargetException, IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException {
    super(args);

    // Determine the number of result sets
    for (int j = args.length; --j >= 0 && args[j].getType() == ArgType.PclResultSet; ) {
      numberOfResultSets++;
    }

    // The last flag tells JdbcDbs whether any result-set parameter was declared.
    jdbcDbs = new JdbcDbs(jarManager,b,numberOfResultSets> 0);

    length = args.length;
  }

  @Override
  public int getCountResultSetArgument() {
    return numberOfResultSets;
  }

  @Override
  public void close() throws IOException {
    jdbcDbs.close();
  }


  @Override
  public JdbcDbs  getJdbcDbsObj() {
    return jdbcDbs;
  }

  @Override
  public int getLastPosition() {
    return length;
  }

  @Override
  public int getStartPosition() {
    return 0;
  }

  @Override
  public void invoke(Method m, Object instance, Object[] in) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException,SQLException {
    this.values = in;
    // The method is called as static, so instance is not used; result sets are collected from in
    // only after the call returns.
    m.invoke(null, in);
    writeResultSets(in);
  }



  @Override
  public void unpackInputParameters(UDFArg_t[] args, boolean unpackChunks, Parcel input, Parcel output, Parcel inputInfo,
      Parcel outputInfo, Object[] inputAndOutput, DataType[] descriptors) throws Exception{

    for (int j=0;j<args.length;j++) {
      UDFArg_t arg = args[j];

      arg.getType();
      boolean isIn = arg.isInputOnly();
      boolean isOut = arg.isOutputOnly();

      Parcel info = isIn ? inputInfo : outputInfo;
      // The output only types do not have an index.
      int index = isOut ? 0 : info.getInt();

      // Every argument's info record takes 8 bytes: output-only arguments skip both words, the
      // others read a 4-byte index and skip the next 4.
      if (isOut) info.in.skip(4);
      info.in.skip(4);

      // some types need context to extract the correct data.
      Parcel value = arg.isInputOnly() ? input : output;

      // The else branch is reached only for an in/out UDT argument whose index is -1, and it reads
      // from output with that -1 index.
      if (index != -1 || isIn || isOut || descriptors[j].getTypeInfo().getUDTKind() == UDTKind.NonUDTKind) {
        inputAndOutput[j] = descriptors[j].input(value, index);
      } else {
        // a out udt that has been created
        inputAndOutput[j] = descriptors[j].input(output, index);
      }

    }
  }

  @Override
  public Parcel writeOutputValues(DataType descriptors[]) throws SQLException,Exception {
    // Writes from the array that invoke stored in values, beginning at position 0.
    return processreturn(descriptors, 0, values);
  }

  @Override
  protected int writeNullIndicators(Parcel parcel, DataType[] descriptors, Object[] values) throws IOException {
    log.debug("before Null ouput");
    // The returned value is the parcel size before any indicator is written, which is where the
    // indicators start.
    int offset = parcel.out.size();

    for (int j = 0; j < descriptors.length;j++) {
      // Only descriptors that report a null indicator write one; the others add no bytes.
      if (descriptors[j].hasNullIndicator()) {
        descriptors[j].writeNullIndicator(parcel, values[j]);
      }
    }

    return offset;
  }

  public void writeResultSets(Object[] inOut) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, SQLException {
    // Used to extract the result sets from the stored procedure call.
    int count = 0;
    // Each result-set argument is a ResultSet[] whose element 0 the procedure may have set; only
    // non-null elements are counted.
    for (int x = inOut.length - numberOfResultSets; x < inOut.length; x++) {
      if (((ResultSet[]) inOut[x])[0] != null) {
        count++;
      }
    }

    if (count > 0) {
    	final ResultSet[] rs = new ResultSet[count];
    	log.debug("Result Set count= {}  RS length= {}",numberOfResultSets,rs.length);
    	log.debug("Start= {}" , inOut.length - numberOfResultSets);
    	int i = 0;
    	// Non-null result sets are compacted in order: with three result-set arguments and the
    	// middle one null, rs holds the first and third.
    	for (int x = inOut.length - numberOfResultSets; x < inOut.length; x++) {
    		log.debug("processing  {}  Item {}",x, inOut[x]);
    		final ResultSet[] item = ((ResultSet[]) inOut[x]);

    		log.debug("copy element to  {}   Item {}", i, item[0]);

    		if (item[0] != null) {
    			rs[i++] = item[0];
    		} else {
    			log.debug("Null result set");
    		}

    	}
    	// Any ArrayResultSet is rejected before anything is passed to jdbcDbs.
    	for (ResultSet result : rs) {
    		if (result instanceof ArrayResultSet)                {
    			throw new SQLException("Setting a dynamic result set using a result set from Java Array is illegal.");
    		}
    	}
    	jdbcDbs.processResultSets(rs);
    } else if (numberOfResultSets > 0) {
    	log.debug("Process empty result sets. " );
    	// When result sets were declared but none was returned, JdbcDbs still receives a
    	// one-element array holding null.
    	final ResultSet[] fake = new ResultSet[1];
    	fake[0] = null;
    	jdbcDbs.processResultSets(fake);
    }
  }
}
