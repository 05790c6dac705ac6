/*
 * Pairs each SecCmdStat constant with a byte code from 0 to 8, which the constructor stores, and
 * valueOf(int) maps a code back to its constant.
 */
package com.pribedex.fnc;

public enum SecCmdStat 
{
   SEC_NONE(0), SEC_XCMD(1), SEC_CONT(2), SEC_RQST(3), SEC_RESP(4), SEC_ERRO(5), SEC_FAIL(6), SEC_BADX(7), SEC_DIED(8);

   final byte code;

   SecCmdStat(int val) 
   {
      code = (byte)val;
   }

   public static SecCmdStat valueOf(int code) 
   {
      switch (code) 
      {
         case 0: return SEC_NONE;
         case 1: return SEC_XCMD;
         case 2: return SEC_CONT;
         case 3: return SEC_RQST;
         case 4: return SEC_RESP;
         case 5: return SEC_ERRO;
         case 6: return SEC_FAIL;
         case 7: return SEC_BADX;
         case 8: return SEC_DIED;
         // Any code outside 0 to 8 throws IllegalArgumentException rather than returning null.
         default: throw new IllegalArgumentException("unknown code: " + code);
      }
   }
}
