package com.renlalio.eji.tre;

public class TreVarUnknown {

   private Object value;

   /* Public constructors */

   public TreVarUnknown() {
      super();
   }

   public TreVarUnknown(Object value) {
      super();
      setValue(value);
   }

   /* Value accessor and mutator. */

   public Object getValue() {
      return this.value;
   }

   public void setValue(Object value) {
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
