package com.pribedex.fnc.operator;

import com.pribedex.fnc.Validate;

/**
 * BitArray provides a convenient way of manipulating a bitmap of booleans in a limited memory space.
 */
public class BitArray {

    private byte[] bytes;
    private int length;

    /**
     * Constructor for a bitmap array of the specified length.
     *
     * @param length The size of the bitarray.
     * @throws IllegalArgumentException Thrown if length is less than 1.
     */
    public BitArray(int length) throws IllegalArgumentException {
        Validate.isTrue(length > 0);
        this.length = length;
        // Rounds up to whole bytes. For example, length 9 gives (8/8)+1 = 2 bytes and length 8
        // gives 1 byte.
        bytes = new byte[((length - 1) / 8) + 1];
    }

    /**
     * Constructor used to specify the passed array as the wrapped bitmap.
     *
     * @param length The size of bitarray defined by bytes array.
     * @param bytes  The byte array for the bitarray.
     */
    public BitArray(int length, byte[] bytes) {
        // Neither argument is checked. If bytes holds fewer than ceil(length/8) bytes, a valid
        // index can still overflow the array.
        this.length = length;
        this.bytes = bytes;
    }

    /**
     * Retrieves the value of bit at an index.
     *
     * @param index The offset of the bit in the array to retrieve.
     * @return The boolean value contained at the indexed offset.
     * @throws ArrayIndexOutOfBoundsException Thrown if for an illegal attempt to retrieve value from outside of the array boundaries.
     */
    public boolean get(int index) throws ArrayIndexOutOfBoundsException {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
        }
        return (bytes[subscript(index)] & position(index)) != 0;
    }

    private static int subscript(int index) {
        return index / 8;
    }

    private static int position(int index) {
        // Bits are stored most significant first, so index 0 has mask 0x80 and index 10 has mask
        // 0x20 in byte 1.
        return 0x80 >> (index % 8);
    }

    /**
     * Sets the value of bit at an index.
     *
     * @param index The offset of the bit in the array to set.
     * @param value The value to set the indexed offset element.
     * @throws ArrayIndexOutOfBoundsException Thrown when an illegal attempt to set value outside of the array boundaries is made.
     */
    public void set(int index, boolean value) throws ArrayIndexOutOfBoundsException {
        if (index < 0 || index >= length) {
            throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
        }
        final int subscript = subscript(index);
        final int position = position(index);
        if (value) {
            bytes[subscript] |= position;
        } else {
            // invert mask so only the specified bit is unset
            bytes[subscript] &= ~position;
        }
    }

    /**
     * Retrieves the reference to the underlying byte array.
     *
     * @return The byte array.
     */
    public byte[] toByteArray() {
        // Returns the live array, so changes made through it are seen by this BitArray and the
        // reverse.
        return bytes;
    }

}
