package com.pribedex.fnc.data;

import com.pribedex.fnc.Parcel;
import com.pribedex.fnc.TeradataSqlException;
import com.pribedex.fnc.UDFArg_t;

import java.io.IOException;
import java.sql.SQLException;

public interface DataType {

    /**
     * Each null indicator is 8 bytes: -1 as a 4-byte int for NULL or 0 for not null, then four
     * zero bytes.
     */
    static final byte[] NULL_RESULT = { -1, -1, -1, -1, 0, 0, 0, 0 };

    static final byte[] NOT_NULL_RESULT = { 0, 0, 0, 0, 0, 0, 0, 0 };

    static final int NULLINDICATOR = -1;

    static final int NOTNULLINDICATOR = 0;

    /**
     * imageIndex 0 marks a present value and other values a null one; implementations read the
     * matching bytes so the stream stays aligned.
     */
    Object input(Parcel parcel, int imageIndex) throws IOException, TeradataSqlException, Exception;

    Object create(Parcel parcel) throws IOException, TeradataSqlException, Exception;

    void output(Parcel parcel, Object data, int imageIndex) throws IOException, TeradataSqlException, SQLException,
	Exception;

    void returns(Parcel parcel, Object data, int imageIndex) throws IOException, TeradataSqlException, SQLException,
	Exception;

    /**
     * Return true if this data type has NULL indicator
     * 
     * @return a boolean if current data type has NULL indicator or not
     */
    boolean hasNullIndicator();

    /*
     * Will return the string used when dumping user data.
     */
    String dump(Object cObject);

    /*
     * Returns the estimated space needed to write the value.
     */
    int estimateOutputSize();

    void clean(Object cObject);

    UDFArg_t getTypeInfo();

    Class getJavaClass();

    void advance(Parcel parcel, int imageIndex);

    void writeNullIndicator(Parcel parcel, Object data) throws IOException;

    Object inputOnly(Parcel parcel, int imageIndex) throws IOException, TeradataSqlException, Exception;

}
