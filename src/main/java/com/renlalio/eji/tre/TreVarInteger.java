/*
 * Holds an Integer that may be null, as a mutable holder whose value a callee can replace through
 * setValue.
 */
package com.renlalio.eji.tre;

public class TreVarInteger {

   private Integer value;

   /* Public constructors */

   public TreVarInteger() {
      super();
   }

   public TreVarInteger(int value) {
      super();
      // Boxes the primitive, so a holder built from an int is never null.
      setValue(new Integer(value));
   }

   public TreVarInteger(Integer value) {
      super();
      setValue(value);
   }

   /* Value accessor and mutator. */

   public Integer getValue() {
      return this.value;
   }

   public int intValue() {
      // Null reads as 0, so this cannot tell null from zero; isNull can.
      return (this.value == null) ? 0 : this.value.intValue();
   }

   public void setValue(Integer value) {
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
