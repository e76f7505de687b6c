package com.renlalio.eji.tre;

import java.util.Date;

public class TreVarDate {

   private Date value;

   /* Public constructors */

   public TreVarDate() {
      super();
   }

   public TreVarDate(Date value) {
      super();
      setValue(value);
   }

   /* Value accessor and mutator. */

   public Date getValue() {
      return this.value;
   }

   public void setValue(Date value) {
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
