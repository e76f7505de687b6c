/*
 * Holds a Double that may be null, as a mutable holder whose value a callee can replace through
 * setValue.
 */
package com.renlalio.eji.tre;

public class TreVarDouble {

   private Double value;

   /* Public constructors */

   public TreVarDouble() {
      super();
   }

   public TreVarDouble(double value) {
      super();
      // Boxes the primitive, so a holder built from a double is never null.
      setValue(new Double(value));
   }

   public TreVarDouble(Double value) {
      super();
      setValue(value);
   }

   /* Value accessor and mutator. */

   public Double getValue() {
      return this.value;
   }

   public double doubleValue() {
      // Null reads as 0.0, so this cannot tell null from zero; isNull can.
      return (this.value == null) ? 0.0 : this.value.doubleValue();
   }

   public void setValue(Double value) {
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
