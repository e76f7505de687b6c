/*
 * Wraps a Long that may be null, letting callers test for null and read a primitive view that
 * treats null as zero.
 */
package com.renlalio.eji.tre;

public class TreVarLong {

   private Long value;

   /* Public constructors */

   public TreVarLong() {
      super();
   }

   public TreVarLong(long value) {
      super();
      // Boxes the primitive and stores it through setValue, the same path the Long constructor
      // uses.
      setValue(new Long(value));
   }

   public TreVarLong(Long value) {
      super();
      setValue(value);
   }

   /* Value accessor and mutator. */

   public Long getValue() {
      return this.value;
   }

   public long longValue() {
      // A null value reads as 0L, so a caller that must tell null from zero has to check isNull
      // first.
      return (this.value == null) ? 0L : this.value.longValue();
   }

   public void setValue(Long value) {
      this.value = value;
   }

   /* Extended Java value methods. */

   public String toString() {
      return (this.value == null) ? "null" : this.value.toString();
   }

   /* Extended TRE value methods. */

   public boolean isNull() {
      return (this.value == null);
   }

}
