package com.renlalio.eji.tre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A TreFuncDef object holds the definition of a function: its name, interface number,
 * parameters, return type and flags, together with the call statistics gathered for it.
 **/
public class TreFuncDef
{
   private String zfunctionName = "";
   private short zinterface_nr = 0;
   private Long zoperatorId = null;
   private String zaliasName = "";
   private String zserviceName = "";
   private String zqueuespaceName = "";
   private TreParmDef[] zparms = new TreParmDef[0];
   private int zreturnType = 0;
   private int zflags = 0;

   private boolean zreturnTypeArray = false;
   private boolean zreturnTypeHash = false;

   private long calls = 0;
   private double totalTime = 0;
   private double minTime = 0;
   private double maxTime = 0;
   private double totalTimeSquared = 0;
   private double txBytes = 0;
   private double rxBytes = 0;
   private Map thresholdsCount = new HashMap();
   private Map thresholdsElapsed = new HashMap();
   private int currNoRateBands = 0;

   /*
    * Flags for Services.  
    */
   public static final int TRE_NOFLAGS       =   0x000000;
   public static final int TRE_ASYNC         =   0x000001;
   public static final int TRE_QUEUE         =   0x000002;
   public static final int TRE_NOTRANS       =   0x000004;
   public static final int TRE_AUTOLOAD      =   0x000008;

   public static final int TRE_SIGNAL        =   0x000010;

   public static final int TRE_NOTIME        =   0x000020;
   public static final int TRE_ALIASCALLS    =   0x000040;

   public static final int TRE_PE_CLIENT     =   0x002000;
   public static final int TRE_PE_ERRPARAM   =   0x004000;
   public static final int TRE_PE_ASYNC      =   0x008000;
   public static final int TRE_PE_OVERRIDE   =   0x010000;
   public static final int TRE_PE_CONFIG     =   0x020000;

   // Upper limits of the statistic threshold bands
   private List thresholds = new ArrayList();

   /**
    * Obtain the name of the function definition.
    **/
   public String getFunctionName()
   {
      return zfunctionName;
   }

   /**
    * Set the name of the function definition.
    **/
   public void setFunctionName(String name)
   {
      zfunctionName = name;
   }

   /**
    * Obtain the interface number for this function definition.
    **/
   public short getInterfaceNr()
   {
      return zinterface_nr;
   }

   /**
    * Set the interface number for this function definition.
    **/
   public void setInterfaceNr(short i)
   {
      zinterface_nr = i;
   }

   public String getAliasName()
   {
      return zaliasName;
   }

   public String getServiceName()
   {
      return zserviceName;
   }

   public String getQueuespaceName()
   {
      return zqueuespaceName;
   }

   public void setOperatorId(Long id)
   {
      if (id != null)
         zoperatorId = id;
   }

   public void setAliasName(String name)
   {
      if (name != null)
         zaliasName = name;
   }

   public void setServiceName(String name)
   {
      if (name != null)
         zserviceName = name;
   }

   public void setQueuespaceName(String name)
   {
      if (name != null)
         zqueuespaceName = name;
   }

   /**
    * Return the flag parameters for this function definition.
    **/
   public int getFlags()
   {
      return zflags;
   }

   /**
    * Set the flag parameters for this function definition.
    **/
   public void setFlags(int flags)
   {
      zflags = flags;
   }

   /**
    * Return an array of TreParmDef's for this function definition, in the order
    * they were set.
    **/
   public TreParmDef[] getParms()
   {
      return zparms;
   }

   /**
    * Return the thresholds for statistics count bands
    **/
   public List getThresholds()
   {
      return thresholds;
   }

   /**
    * Replace the thresholds for this function 
    **/
   public void setThresholds(List threshs)
   {
      thresholds = new ArrayList(threshs);
   }

   /**
    * Set the parameter list for this function definition.  This takes two lists,
    * one with the names of each parameter and one with their numeric types.
    * Both lists must have the same size and be in the same order.
    **/
   public void setParms(List names, List types) throws TreChainedException
   {
      if (names.size() != types.size())
         throw new TreChainedException(TreErrorMessages.EJI_TRE_NUM_PARAMS_BAD, (Object[])null);

      int ln = names.size();
      zparms = new TreParmDef[ln];

      for (int i = 0; i < ln; i++)
      {
         TreParmDef pd = new TreParmDef();
         pd.setName((String)names.get(i));
         pd.setType(((Number)(types.get(i))).intValue());
         zparms[i] = pd;
      }

   }

   /**
    * Return the return type for this function definition.
    **/
   public int getType()
   {
      return zreturnType;
   }

   /**
    * Get the allomorphic chars for the given type.
    **/
   public String getTypeChars()
   {
      String ac = "?";
      switch (zreturnType)
      {
         case TreCallMsg.TRE_LONG:
            ac = "&";
            break;
         case TreCallMsg.TRE_DOUBLE:
            ac = "#";
            break;
         case TreCallMsg.TRE_STRING:
            ac = "$";
            break;
         case TreCallMsg.TRE_DATETIME:
            ac = "~";
            break;
         case TreCallMsg.TRE_BLOB:
            ac = "@";
            break;
      }
      if (zreturnTypeArray)
         ac = ac + "[]";
      else if (zreturnTypeHash)
         ac = ac + "{}";
      return ac;
   }

   /**
    * Set the return type for this function definition.
    **/
   public void setType(int type)
   {
      int actualType = type;
      if ((type & TreCallMsg.TRE_ARRAY) != 0)
      {
         zreturnTypeArray = true;
         actualType -= TreCallMsg.TRE_ARRAY;
      }
      else if ((type & TreCallMsg.TRE_HASH) != 0)
      {
         zreturnTypeHash = true;
         actualType -= TreCallMsg.TRE_HASH;  
      }

      zreturnType = actualType;
   }

   /**
    * Is Return type an array 
    **/
   public boolean isArray()
   {
       return zreturnTypeArray;
   }

   /**
    * Is Return type an hash 
    **/
   public boolean isHash()
   {
       return zreturnTypeHash;
   }

   public void resetStats()
   {
      if (calls != 0)
      {
         calls = 0;
         totalTime = 0;
         minTime = 0;
         maxTime = 0;
         totalTimeSquared = 0;
         txBytes = 0;
         rxBytes = 0;
         if (thresholdsElapsed != null)
         {
            thresholdsElapsed.clear();
            thresholdsCount.clear();
         }
      }
      return;
   }

   public void setStats(double elapsed, double tx, double rx)
   {
      elapsed = elapsed / 1000.0;

      calls++;
      if (calls == 1)
         minTime = maxTime = elapsed;

      if (thresholds.size() > 0)
      {
         setThresholdsStats(elapsed);
      }

      if (minTime > elapsed)
         minTime = elapsed;
      if (maxTime < elapsed)
         maxTime = elapsed;

      totalTime += elapsed;
      totalTimeSquared += elapsed * elapsed;

      txBytes += tx;
      rxBytes += rx;
   } // SetStats

   private void setThresholdsStats(double elapsed)
   {
      int thresholdBand = 0;

      if ((thresholdsElapsed == null) || (thresholdsCount == null))
        return;

      for (int bandCount = 0; bandCount < thresholds.size(); bandCount++)
      {
         if (((Double)thresholds.get(bandCount)).doubleValue() > elapsed)
         {
            thresholdBand = bandCount;
            break;
         }
         if (( bandCount + 1 ) == (thresholds.size())) // Above the last threshold: overflow band
         {
            thresholdBand = bandCount + 1;
         }
      }

      if ((thresholdsElapsed.size() > 0) &&
           (thresholdsElapsed.get("T" + thresholdBand + "Elapsed") != null))
      {
         double eTime = ((Double)thresholdsElapsed.get("T" + thresholdBand + "Elapsed")).doubleValue();
         thresholdsElapsed.put("T" + thresholdBand + "Elapsed", new Double(eTime + elapsed));
         long eCount = ((Long)thresholdsCount.get("T" + thresholdBand + "Count")).intValue();
         thresholdsCount.put("T" + thresholdBand + "Count", new Long(++eCount));
      }
      else
      {
         thresholdsElapsed.put("T" + thresholdBand + "Elapsed", new Double(elapsed));
         thresholdsCount.put("T" + thresholdBand + "Count", new Long(1));
      }
   }  

   public Map getStats()
   {
      Map m = new HashMap();
      Double avg = new Double(0);
      Double std = new Double(0);

      if (calls > 0)
         avg = new Double(totalTime/calls);
      if (calls > 1)
         std = new Double(Math.sqrt((totalTimeSquared - (totalTime * totalTime)/calls) / (calls - 1)));

      String name = null;
      if (zinterface_nr == 1)   // Default, don't show
         name = zfunctionName;
      else
         name = zfunctionName + " (" + Short.toString(zinterface_nr) + ")";

      m.put("Function", name);
      m.put("Calls", new Long(calls));
      m.put("ElapsedTime", new Double(totalTime));
      m.put("ElapsedMin", new Double(minTime));
      m.put("ElapsedMax", new Double(maxTime));
      m.put("ElapsedAvg", avg);
      m.put("ElapsedStd", std);
      m.put("DataRX", new Double(rxBytes));
      m.put("DataTX", new Double(txBytes));
      if (thresholds.size() > 0)
      {
         int threshCount;

         for (threshCount = 0; threshCount < (thresholds.size()); threshCount++)
         {
            m.put("T" + threshCount, thresholds.get(threshCount));
         }

         m.putAll(thresholdsCount);
         m.putAll(thresholdsElapsed);
      }

      return m;
   }

}
