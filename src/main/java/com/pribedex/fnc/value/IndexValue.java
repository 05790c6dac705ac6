/*
 * Holds a list of ints, serialized as a short count followed by that many 4-byte ints. read always
 * builds a fresh list from the buffer, and write emits the count and then the entries. A null is
 * written as count zero, so reading it back yields an empty list rather than null. cmp orders
 * lists lexicographically, with nulls first.
 */
package com.pribedex.fnc.value;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexValue extends Value {

	private final static Logger log = LoggerFactory.getLogger(IndexValue.class);
	private final boolean debug = log.isDebugEnabled();
	private List<Integer> value;

	public IndexValue(int size) {
		super(size);
	}

	@Override
	public int estimateSize() {
		return size;
	}


	@Override
	public boolean getBoolean(){return value != null;}

	@Override
	public Object getObject(){return value;}

	@Override
	public void read(ByteBuffer bb){
		short sz = bb.getShort();
		value = new ArrayList<>();
		for(int i = 0; i < sz; i++) value.add(bb.getInt());
		if(debug){
			log.debug("read Index: {}",value);
		}
	}

	@Override
	public void updateObject(Object obj){value = (List<Integer>)obj;}

	@Override
	public void write(ByteBuffer bb){
		if(isNull()) {
			bb.putShort((short)0);
		} else {
			bb.putShort((short)value.size());
			for(int i = 0; i < value.size(); i++){
				bb.putInt(value.get(i));
			}
		}
	}

	@Override
	public int cmp(Value val) throws MistmatchException {
		if(val == null){
			throw new IllegalArgumentException("Error calling cmp with null argument");
		}
		if(!(val instanceof IndexValue))
			throw new MistmatchException();
		if(this.Null){
			if(val.Null)
				return 0;
			else
				return -1;
		} else if(val.Null){
			return 1;
		}
		IndexValue o = (IndexValue)val;
		if(this.value.equals(o.value)) {
			return 0;
		} else if(this.value == o.value){
			return 0;
		} else {
			// Entries are compared pairwise over the shorter length. If that prefix matches, the
			// shorter list sorts first, so [1, 2] against [1, 2, 3] gives -1.
			int n = Math.min(this.value.size(), o.value.size());
			for(int i = 0; i < n; i++){
				int c = Integer.compare(this.value.get(i), o.value.get(i));
				if(c != 0) return c;
			}
			return Integer.compare(this.value.size(), o.value.size());
		}
	}

}
