package com.renlalio.eji.tre;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

/**
 * This TRE blob is used to represent BLOB data with TRE messages. It has some utility functions for reading, writing and
 * manipulating these BLOBs. 
 * BLOBs can be built from un-encoded binary (byte[]), un-encoded binary and 'Strong' Objects (Byte[]) and UTF-16 strings
 * (String).
 *
 */
public class Blob implements java.sql.Blob
{
    
    /**
     * The value of the BLOB
     */
    protected byte[] value;
    
    /**
     * This class contains a cache, to save re-calculating the hashCode each time it is
     * called.
     */
    protected int hashCode = 0;
    
    /**
     * We only use a portion for calculating the hashcode. This is because calculating the hashcode
     * on a big blob will choke at some point! Yes, 256 is an arbitary number that should be called 'expensive hashcode length' or something.
     */
    protected static final int MAX_HASH_BYTES = 256;
    
    /**
     * Create a new blob without a value - it will be empty
     */
    public Blob(){
        value = new byte[0];
    }
    
    /**
     * Create a new blob from given byte values.
     * @throws IllegalArgumentException if value is null.
     */
    public Blob(byte[] value){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = new byte[value.length];
        System.arraycopy(value,0,this.value,0,value.length);
    }
    
    /**
     * Create a new blob from a subset of given byte values.
     * @throws IllegalArgumentException if value is null.
     */
    public Blob(byte[] value, int offset, int length){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        if (offset < 0 || length < 0)
            throw new IllegalArgumentException("Offset or length are negative");
        if (offset+length > value.length)
            throw new IllegalArgumentException("Offset and length is larger than value length");
        this.value = new byte[length];
        System.arraycopy(value,offset,this.value,0,length);
    }
    
    /**
     * Create a new blob from a object wrapped value (i.e. Object.toByte[]) which is not a native java type.
     * @throws IllegalArgumentException if value is null.
     */
    public Blob(Byte[] value){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = new byte[value.length];
        for (int i=0; i<value.length; i++)
            this.value[i] = value[i];
    }
    
    /**
     * Create a blob from a UTF-16 string
     * @throws IllegalArgumentException if value is null.
     */
    public Blob(String value){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = value.getBytes();
        hashCode = 0;
    }
    
    /**
     * Create a blob from a UTF-16 string in a defined character set.
     * @throws IllegalArgumentException if value is null.
     * @throws UnsupportedEncodingException if encoding is illegal.
     */
    public Blob(String value, String encoding) throws UnsupportedEncodingException{
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = value.getBytes(encoding);
        hashCode = 0;
    }
    
    /**
     * Get the value as a byte[] wrapped in an object (ie a Java 'primitive') - i.e. as an object, not an array.
     *
     * @see java.sql.Blob#getBytes(long, int)
     */
    public Byte[] getValue(){
        Byte[] temp = new Byte[value.length];
        for (int i=0; i<value.length; i++)
            temp[i] = new Byte(value[i]);
        return temp;
    }
    
    /**
     * Set the value (discarding any previously set value!), and replace with new byte[] values
     * @throws IllegalArgumentException if value is null.
     */
    public void setValue(byte[] value){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = new byte[value.length];
        System.arraycopy(value,0,this.value,0,value.length);
        hashCode = 0;
    }
    
    /**
     * Set the value (discarding any previously set value!), and replace with a subset of new byte[] values
     * @throws IllegalArgumentException if value is null.
     */
    public void setValue(byte[] value, int offset, int length){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        if (offset < 0 || length < 0)
            throw new IllegalArgumentException("Offset or length are negative");
        if (offset+length > value.length)
            throw new IllegalArgumentException("Offset and length is larger than value length");
        this.value = new byte[length];
        System.arraycopy(value,offset,this.value,0,length);
        hashCode = 0;
    }

    /**
     * Set new byte[] values starting from a given position (beginning of byte array is position 0).
     * New values will replace previous values only where they begin at the given position.
     * @throws IllegalArgumentException if value is null.
     */
    public int setBytes(long pos, byte[] value) {
        if (value == null)
            throw new IllegalArgumentException("Null bytes");
        if (pos < 0)
            throw new IllegalArgumentException("Position is negative");
        if (pos + value.length > this.value.length) {
            byte[] newvalue = new byte[(int) pos + value.length];
            System.arraycopy(this.value, 0, newvalue, 0, this.value.length);
            this.value = newvalue;
        }
        System.arraycopy(value, 0, this.value, (int)pos, value.length);
        hashCode = 0;
        return value.length;
    }

    /**
     * Set new subset of byte[] values (the whole range defined by offset plus length) starting from a given position 
     * (beginning of byte array is position 0).
     * New values will replace previous values only where they begin at the given position.
    * @throws IllegalArgumentException if value is null.
     */
    public int setBytes(long pos, byte[] value, int offset, int length) {
        if (value == null)
            throw new IllegalArgumentException("Null bytes");
        if (pos < 0 || offset < 0 || length < 0)
            throw new IllegalArgumentException("Position, offset or length is negative");
        if (pos + length > this.value.length) {
            byte[] newvalue = new byte[(int) pos + length];
            System.arraycopy(this.value, 0, newvalue, 0, this.value.length);
            this.value = newvalue;
        }
        System.arraycopy(value, offset, this.value, (int)pos, length);
        hashCode = 0;
        return length;
    }
    
    /**
     * Set from a object wrapped value (i.e. Object.toByte[]) which is not a native java type.
    * @throws IllegalArgumentException if value is null.
     */
    public void setValue(Byte[] value){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = new byte[value.length];
        for (int i=0; i<value.length; i++)
            this.value[i] = value[i];
        hashCode = 0;
    }
    
    /**
    * Create a new value from a UTF-16 (Java) String.
    * Replace previous value.
    * Note: this method relies on the default platform character encoding to convert the string to bytes.
    * If non-Latin characters are used, then the results are non-portable.
    * See {@link java.lang.String#getBytes()} for more details.
    * @see #Blob(String, String)
    * @throws IllegalArgumentException if value is null.
    */
    public void setValue(String value){
        if (value == null)
            throw new IllegalArgumentException("Null value");
        this.value = value.getBytes();
        hashCode = 0;
    }

    /**
     * Convenience method - generate a simple string version of the blob, showing length and the first 16 bytes
     * in hex.
     * @returns String describing the blob.
     */
    public String toString(){
        StringBuffer result = new StringBuffer();
        result.append("Length:");
        result.append(length());
        result.append(" Bytes:");
        result = Blob.toHexString(this.value,0,16,result);
        if (length() > 16)
            result.append("...");
        return result.toString();
    }

    /**
     * Return true if we are holding a null value, false otherwise.
     * BLOBs can not hold nulls, so this method will always return false.
     */
    public boolean isNull(){
        return false;
    }
    
    /**
     * Return the blob length in bytes
     * @see java.sql.Blob#length()
     */
    public long length(){
        return value.length;
    }
    
    
    /**
     * Return the whole BLOB.
     * Be careful with this method -  i.e. 300Mb of data could be memory-hungry!
     *
     * @see java.sql.Blob#getBytes(long, int)
     */
    public byte[] getBytes(){
        return value;
    }

    /**
     * Return a stream from the blob data.
     *
     * @see java.sql.Blob#getBinaryStream()
     */
    public java.io.InputStream getBinaryStream(){
        return new java.io.ByteArrayInputStream(value);
    }
    
    /**
     * Return a stream from a subset of the blob data (beginning of byte array is position 0).
     *
     * @see java.sql.Blob#getBinaryStream(long, long)
     */
    public java.io.InputStream getBinaryStream(long pos, long length){
        if (pos < 0 || length < 0)
            throw new IllegalArgumentException("Position or length is negative");
        if (pos+length > value.length)
            throw new IllegalArgumentException("Position plus length is larger than value length");
        return new java.io.ByteArrayInputStream(value,(int)pos,(int)length);
    }

    /**
     * Release the value; the blob is left empty.
     *
     * @see java.sql.Blob#free()
     */
    public void free(){
        value = new byte[0];
        hashCode = 0;
    }
    
    /**
     * Return a subset of bytes.
     *
     * @see java.sql.Blob#getBytes(long, int)
     */
    public byte[] getBytes(long pos, int length){
        if (pos < 0)
            throw new IllegalArgumentException("Position is negative");
        if (pos+length > value.length)
            throw new IllegalArgumentException("Position plus length is larger than value length");
    
        byte[] result = new byte[length];
        System.arraycopy(value,(int)pos,result,0,length);
        return result;
    }
    
    /**
     * Return the position of an array within the blob.
     * @param start first byte is position 0.
     * @return -1 if not found.
     * @see java.sql.Blob#position(byte[], long)
     */
    public long position(byte[] blobPattern, long start){
        if (start < 0)
            throw new IllegalArgumentException("Start is negative");
        // special cases
        if (start > 0 && start >= value.length)
            return -1;
        if (blobPattern.length > value.length)
            return -1;
        if (blobPattern.length == 0)
            return start;
        // now find position of the bytes, starting from the first
        int p = 0;
        int t = 0;
        for (int i=(int)start; i<value.length; i++){
            if (i+blobPattern.length > value.length)
                return -1;
            if (blobPattern[0] != value[i])
                continue;
            for (p=0,t=i; p<blobPattern.length; p++,t++)
                if (blobPattern[p] != value[t])
                    break;
            // if we got to the end of the pattern then we have found it.
            if (p == blobPattern.length)
                return i;
        }
        return -1;
    }
    
    
    /**
     * Return the position of a blob, pattern, within the blob.
     * @param start first byte is position 0.
     * @return -1 if not found.
     * @see java.sql.Blob#position(Blob, long)
     */
    public long position(java.sql.Blob blobPattern, long start){
        if (blobPattern instanceof Blob)
            return position((Blob)blobPattern, start);
        try {
            // other java.sql.Blob implementations count positions from 1
            return position(blobPattern.getBytes(1L,(int)blobPattern.length()),start);
        } catch (SQLException anSqlException){
            return -1;
        }
    }
    
    
    /**
     * Return the position of an array within the blob.
     * @param start first byte is position 0.
     * @return -1 if not found.
     * @see #position(byte[], long)
     */
    public long position(Blob pattern, long start){
        return position(pattern.value, start);
    }
    
    /**
     * NOT IMPLEMENTED
     * @see java.sql.Blob#setBinaryStream(long)
     */
    public java.io.OutputStream setBinaryStream(long pos){
        throw new UnsupportedOperationException(this.getClass().getName() + ".setBinaryStream()");
    }
    
    /**
     * Truncate the blob length, and hence the value, to the given length in bytes.
     * If the length is greater than the current length, then the blob is left unchanged.
     * @throws IllegalArgumentException if length is negative.
     */
    public void truncate(long length){
        if (length < 0)
            throw new IllegalArgumentException("Length is negative");
        if (length >= value.length)
            return;
        byte[] temp = new byte[(int)length];
        System.arraycopy(value,0,temp,0,(int)length);
        value = temp;
        hashCode = 0;
    }

    
    /**
     * Return a hex formatted StringBuffer representation of the byte array passed in.
     * This has the effect of translating C style strings - which are really just strings with a null at the end.
     * @return StringBuffer containing the hex version of the byte[].
     */
    public static StringBuffer toHexString(byte[] bytes, int offset, int length, StringBuffer result){
        if (length < 0 || length > bytes.length)
            length = bytes.length;
        if (offset < 0)
            offset = 0;
        // from here on length is the end index
        length = Math.min(offset + length, bytes.length);
        StringBuffer hexBytes = new StringBuffer();
        int i=0;
        int byteCount=0;
        for (i=offset; i<length; i++){
            byte b = bytes[i];
            byteCount++;
            // The char value of the byte - get rid of any sign
            char c = (char) (b & 0x00FF);
            // If it is printable ascii, put it in the string buffer
            //(note that form-feed and newline won't print
            if (b >= 0x20 && b <= 0x7e)
                result.append(c);
            // otherwise print a '.'
            else
                result.append('.');
            // represent the byte in hex
            hexBytes.append(Character.toUpperCase(Character.forDigit((b>>4) & 0x0F,16)));
            hexBytes.append(Character.toUpperCase(Character.forDigit(b & 0x0F,16)));
            // add spaces or newlines
            if (i < length - 1){
                if (byteCount >= 16){
                    result.append("  ");
                    result.append(hexBytes);
                    result.append("\n");
                    hexBytes.setLength(0);
                    byteCount = 0;
                }
                else
                    hexBytes.append(' ');
            } else {
                // Space out the last of the comment lines row
                for (;byteCount<16;byteCount++)
                    result.append(" ");
                // Note that one of the cases involves adding just the 2 spaces
                result.append("  ");
                result.append(hexBytes);
            }
        }
        return result;
    }

    /**
     * Return a hex formatted String representation of the byte array passed in.
     * This has the effect of translating C style strings - which are really just strings with a null at the end.
     * @return String containing the hex version of the byte[].
     */
    public static String toHexString(byte[] b){
            return toHexString(b, 0, -1, new StringBuffer()).toString();
    }

    /**
     * Return a hex formatted String representation of the blob.
     * @return String containing the hex version of the byte[].
     */
    public String toHexString(){
            return toHexString(this.value,0,-1,new StringBuffer()).toString();
    }
    
    /**
     * Compare this blob with another to see if they are the same.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o){
        // If the object is not a type of Blob, we know it can't be the same.
        if (!(o instanceof Blob))
            return false;
        Blob b = (Blob)o;
        // If they are not the same length, then they are not the same Blob.
        if (this.length() != b.length())
            return false;
        // If they are both empty (zero length) then they are both the same Blob.
        if (this.length() == 0 && b.length() == 0)
            return true;
        // Now do a byte by byte comparison of the data.
        for (int i=0; i<this.value.length; i++)
            if (this.value[i] != b.value[i])
                return false;
        return true;
    }
    
    /**
     * Return a hash code representing a blob. This will only calculate the hash code once, then
     * use a cached hash code each subsequent time it is called.
     * 
     * @return the blobs hash code value
     */
    public int hashCode(){
        // If the length is zero, then return a hashcode of zero
        if (length() == 0)
            return 0;
        // Else if there is no hash code cached, then calculate it.
        else if (hashCode == 0){
            // Calculate the hash code, this probably isn't the best for large blobs,
            // but it has to be relatively quick - we limit the number of bytes involved.
            for (int i=0; i<value.length && i<MAX_HASH_BYTES; i++)
                hashCode = (hashCode << 8) ^ value[i];
        }
        // Return the cached version. (Previously cached or now just calculated).
        return hashCode;
    }

}
