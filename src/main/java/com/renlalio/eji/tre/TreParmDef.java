package com.renlalio.eji.tre;

import java.security.InvalidParameterException;

/**
 * Use this class to define parameters to be used in a Tuxedo ActiveMQ function definition.
 * This is simply a helper class that is used as a mechanism to pass information
 * about parameter names and their types when building TreFuncDef's.
 **/
public class TreParmDef
{
   private String zparmName = "";
   private int zparmType = 0;
   private boolean zparmArray = false;
   private boolean zparmHash = false;
   private boolean zparmVar = false;

   public int parse(String funcDef, int offset) throws
          RuntimeException, InvalidParameterException
   {
      String preMsg = "TreParmDef parse()";
      int defLen = (funcDef == null) ? 0 : funcDef.length();
      if ((offset >= defLen) || (offset < 0))
         throw new InvalidParameterException(preMsg +
                          " Parameter definition string is insufficient.  " +
                          "There must be at least one character after the offset.  " +
                          "Definition length = " + defLen +
                          " Offset = " + offset + ".");
      int curr = offset;
      int parserState = 1;
      // Id the starting character of the parameter name.
      int nameStart = 0;

      while ((parserState != 7) && (curr < defLen))
      {
         switch (parserState)
         {
            case 1:
               // Check to see if definition starts with 'var'.  If it starts with
               // 'var' believe it unless it isn't followed by a space.
               String varPrefix = "var";
               if (((curr + varPrefix.length()) < defLen) &&
                   (funcDef.indexOf(varPrefix, curr) == curr) &&
                   (Character.isWhitespace(funcDef.charAt(curr + varPrefix.length()))))
               {
                  parserState = 2;
                  zparmVar = true;
                  curr = curr + 1 + varPrefix.length();
               }
               else
               {
                  parserState = 3;
               }
               break;
            case 2:
               // Skip past any white space following the 'var' prefix.  Need to 
               // check to see if there is a parameter name after the white space or
               // not.
               if (Character.isWhitespace(funcDef.charAt(curr)))
               {
                  curr++;
               }
               else
               {
                  parserState = 3;
               }
               break;
            case 3:
               // Start of parameter name, make sure it is a letter or 'at'
               char nameChar = funcDef.charAt(curr);
               if (!(Character.isLetter(nameChar)) && (nameChar != '@'))
                  throw new InvalidParameterException(preMsg +
                      " Parameter does not start with a valid " +
                      "character in function definition, '" +
                      funcDef + "' at position " + (curr + 1) + ".");

               // Found the start of the parameter name.
               nameStart = curr;
               curr++;
               // Change state to parse the remainder of the parameter name.
               parserState = 4;
               break;
            case 4:
               // Next part of parameter, make sure it is a letter or digit or underscore
               nameChar = funcDef.charAt(curr);
               if (!(Character.isLetterOrDigit(nameChar)) && (nameChar != '_'))
               {
                  // Id and store the parameter name.
                  zparmName = funcDef.substring(nameStart, curr);
                  // Change state to parse the type
                  parserState = 5;
                  // Don't increment curr
               }
               else
               {
                  // Character is usable, increment and remain in the current state.
                  curr++;
               }
               break;
            case 5:
               // At this point we have a parameter name, now we must determine if there
               // is an allomorphic character for a type.  If it is present, set the type
               // as indicated, loop around and the next state id will be getting past
               // any array, hash, warts.  If an allomorphic type is not present the
               // default type is used.
               char anAllo = funcDef.charAt(curr);
               switch (anAllo)
               {
                  case '#':  
                     zparmType = TreCallMsg.TRE_DOUBLE;
                     curr++;
                     break;
                  case '&':
                     zparmType = TreCallMsg.TRE_LONG;
                     curr++;
                     break;
                  case '$':  
                     zparmType = TreCallMsg.TRE_STRING;
                     curr++;
                     break;
                  case '~':   
                     zparmType = TreCallMsg.TRE_DATETIME;
                     curr++;
                     break;
                  case '?':   
                     zparmType = TreCallMsg.TRE_UNKNOWN;
                     curr++;
                     break;
                  default:    
                     // There was no allomorphic character, use the default type.
                     zparmType = TreCallMsg.TRE_DOUBLE;
               }
               // Change state to look for array warts
               parserState = 6;
               // Don't increment curr, we have something real to look at.
               break;
            case 6:
               // Look for the array warts.  Either '[]' or '{}'
               // if those things are not there then do not increment current.
               String anArrayWart = "[]";
               String aHashWart = "{}";
               if (funcDef.indexOf(anArrayWart, curr) == curr)
               {
                  zparmArray = true;
                  curr += anArrayWart.length();
               }
               else if (funcDef.indexOf(aHashWart, curr) == curr)
               {
                  zparmHash = true;
                  curr += aHashWart.length();
               }
               // Change state to stop parsing
               parserState = 7;
               break;
            default:
               throw new RuntimeException(preMsg + " Found invalid state = " +
                                               parserState + ".");

         }
      }

      switch (parserState)
      {
         case 2:
            String varPrefix = "var";
            throw new InvalidParameterException(preMsg + " A valid '" + varPrefix + 
                 "' prefix was found without a parameter name in function definition, '" +
                 funcDef + "' at position " + (curr - varPrefix.length()) + ".");
         case 4:
            // The length was exhausted and the name needs to be id'd
            zparmName = funcDef.substring(nameStart, curr);
            zparmType = TreCallMsg.TRE_DOUBLE;
            break; // Id the string
      }

      return (curr - offset);
   }

   public String getName()
   {
      return zparmName;
   }

   public void setName(String name)
   {
      zparmName = name;
   }

   public int getType()
   {
      return zparmType;
   }

   public void setType(int type)
   {
      // Low five bits hold the base type, higher bits are var/array/hash markers
      zparmType = type & TreCallMsg.TRE_BASE_TYPE_MASK;
      if (TreCallMsg.TRE_VAR == (type & TreCallMsg.TRE_VAR))
         zparmVar = true;
      if (TreCallMsg.TRE_ARRAY == (type & TreCallMsg.TRE_ARRAY))
         zparmArray = true;
      if (TreCallMsg.TRE_HASH == (type & TreCallMsg.TRE_HASH))
         zparmHash = true;
   }

   public boolean isVar()
   {
      return zparmVar;
   }

   /**
    * Is the parameter an array 
    **/
   public boolean isArray()
   {
       return zparmArray;
   }

   /**
    * Is the parameter a hash 
    **/
   public boolean isHash()
   {
       return zparmHash;
   }
}
