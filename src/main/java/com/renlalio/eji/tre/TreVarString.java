package com.renlalio.eji.tre;

public class TreVarString {

   private String value;

   /* Public constructors */

   public TreVarString() {
      super();
   }

   public TreVarString(String value) {
      super();
      setValue(value);
   }

   /* Value accessor and mutator. */

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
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
