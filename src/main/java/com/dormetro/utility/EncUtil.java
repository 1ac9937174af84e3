/*
 * Turns message text into a prefixed, key-dependent hex string and back. encodeMsg picks a
 * one-letter prefix and, for the encoded forms, calls doEncodeMsg, which writes four hex digits
 * per character and puts a one-digit checksum in front. decodeMsg reads the prefix and hands the
 * rest to doDecodeMsg, which checks that digit and undoes the per-character arithmetic. Both
 * directions must use the same key, or the checksum or the characters come out wrong.
 */
package com.dormetro.utility;

import android.content.Context;
import android.util.Log;

import com.dormetro.R;

public class EncUtil {

    public static String encodeMsg(String szStr, long lHdrID)
    {
        //=========================================
        // Prefix of the result:
        //   "I" : plain text (lHdrID == -1 or text longer than 50 chars)
        //   "G" : encoded with the fixed key 999 (lHdrID == 0)
        //   "H" : encoded with lHdrID as key
        //=========================================

        if (szStr.length() == 0) {
            return "";
        } else if (lHdrID == -1) {
            return "I" + szStr;
        } else if (szStr.length() > 50) {
            return "I" + szStr;
        }else if(lHdrID==0) {
            return "G" + doEncodeMsg(szStr,999);
        }else{
            return "H" + doEncodeMsg(szStr,lHdrID);
        }
    }

    public static String doEncodeMsg(String szStr, long lHdrID)
    {
        if (szStr.length() == 0) { return ""; }

        char[] ch = szStr.toCharArray();
        long   lSum=0;
        char   ch0=0;
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < ch.length; i++)
        {
            long lCal;
            // Each character after the first is raised by the previous plain character mod 12, and
            // doDecodeMsg subtracts the same amount using the character it just decoded. Example
            // with key 1 and "AB": 'A' (65) gives 1+65+0 = 0x42, written "0042"; 'B' gives
            // 66+65%12 = 71, plus 1 and 2*1 = 74, written "004A".
            if(i>0)
            { lCal=ch[i] + ch0%12; }
            else
            { lCal=ch[i]; }

            ch0=ch[i];
            str.append(String.format("%04X", 0xFFFF&(lHdrID + lCal + i*2)));
        }

        String szRet = str.toString();
        char[] chSum = szRet.toCharArray();
        // The checksum sums only the hex characters: for "0042004A" the sum is 411, so
        // (1+3+411)&0xF = 15 and the result is "F0042004A".
        for (int i=0;i<chSum.length;i++) { lSum += (long) chSum[i]; }

        // leading hex digit is a checksum over the encoded text
        return String.format("%X", 0xF&(lHdrID + 3 + lSum))
                                                        + str.toString();
    }


    public static String decodeMsg(Context context, String szStr, long lHdrID)
    {
        if (szStr.length() == 0) {
            return "";
        } else if(szStr.startsWith("G")) {
            return doDecodeMsg(context,szStr.substring(1), 999);
        } else if(szStr.startsWith("I")) {
            return szStr.substring(1);
        }else{
            return doDecodeMsg(context,szStr.substring(1), lHdrID);
        }
    }

    public static String doDecodeMsg(Context context, String szStr, long lHdrID)
    {
        if (szStr.length() == 0) { return ""; }

        char cPredh = (char) 0;

        StringBuilder str     = new StringBuilder();
        long   lThis    = 0;
        long   lCalc    = 0;

        try
        {
            char[] chSum = szStr.toCharArray();
            long   lSum = 0;
            for (int i = 1; i < chSum.length; i++) { lSum += (long) chSum[i];  }
            String szHex = String.format("%X", 0XF&(lHdrID + 3 + lSum));
            // A mismatch, for example from a different key, returns a localized notice instead of
            // an empty string.
            if(!szHex.equals(szStr.substring(0,1)))
            {
                return context.getString(R.string.need_upgrade_new_version_msg_contain_new_encryption);
            }

            int iCntr  = 0;
            // Input after the checksum digit must be a multiple of four long; otherwise substring
            // throws and the catch returns an empty string.
            for (int i = 1; i < szStr.length(); i += 4)
            {
                long lNO = (iCntr * 2) + lHdrID;
                lCalc = Long.parseLong(szStr.substring(i, i + 4), 16);

                // Adding 0x10000 when the subtraction goes negative undoes the 16-bit mask applied
                // while encoding.
                if (lCalc - lNO < 0)   { lThis = lCalc + 0xFFFF + 1 - lNO; }
                else                   { lThis = lCalc - lNO;       }
                if(i>1)
                {
                    long lLong = (long)(lThis - cPredh%12);
                    lThis=lLong;
                }

                str.append((char) lThis);
                cPredh=(char)lThis;
                iCntr++;
            }
        }catch(Exception e)
        {
            Log.d("------",e.toString());
            e.printStackTrace();
            return "";
        }

        return str.toString();
    }

    public static String encodePw(String szStr, long lHdrID, long lDtlID)
    {
        // The two IDs are summed into one key, so a sum of 0 or -1 takes the 999 path or the
        // plain-text path.
        return encodeMsg(szStr, lHdrID + lDtlID);
    }

}
