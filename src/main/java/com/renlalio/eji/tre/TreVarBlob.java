/*
 * Holds one Blob value that may be null, built from a Blob, byte or Byte arrays, or a string with
 * an optional encoding, and offers null-aware string, null-test and length views of it.
 */
package com.renlalio.eji.tre;

import java.io.UnsupportedEncodingException;

public class TreVarBlob {

   private Blob value;

   /* Public constructors */

   public TreVarBlob() {
      super();
   }

   public TreVarBlob(Blob value) {
      super();
      this.value = value;
   }

   public TreVarBlob(byte[] value) {
      super();
      this.value = new Blob(value);
   }

   public TreVarBlob(Byte[] value) {
      super();
      this.value = new Blob(value);
   }

   public TreVarBlob(String value) {
      super();
      this.value = new Blob(value);
   }

   /**
    * Declares UnsupportedEncodingException so a failure from the Blob constructor on the named
    * encoding reaches the caller.
    */
   public TreVarBlob(String value, String encode)
         throws UnsupportedEncodingException {
      super();
      this.value = new Blob(value, encode);
   }

   /* Value accessor and mutator. */

   public Blob getValue() {
      return this.value;
   }

   public void setValue(Blob value) {
      this.value = value;
   }

   /* Extended Java value methods. */

   public String toString() {
      // A null value prints as the text null, the same form TreTrace uses for null values.
      return (this.value == null) ? "null" : this.value.toString();
   }

   /* Extended TRE value methods. */

   public boolean isNull() {
      return (this.value == null);
   }

   public int length() {
      // Casts the Blob length to int; a null value reports 0, so only isNull tells null apart from
      // empty.
      return (this.value == null) ? 0 : (int) this.value.length();
   }

}
