/*
 * Static helpers that parse integers with a fallback, format the current time in the default
 * locale style, and convert between byte arrays and uppercase hex strings. Encoding splits each
 * byte into two nibbles, and decoding joins character pairs back into bytes.
 */
package com.jalnefen.si.smcnfclib;

import java.text.DateFormat;
import java.util.Date;

public class CommonUtil {

    public static int StrToInt(String s)
    {
        return StrToInt(s,0);
    }

    /**
     * Any parse failure, including null or non-numeric text, returns nDefault; for example "12x"
     * gives nDefault.
     */
    public static int StrToInt(String s,int nDefault)
    {
        int result=nDefault;
        try{
            result=Integer.parseInt(s);
        }
        catch(Exception ex){
        }
        return result;
    }



    /**
     *
     * @return 現在時刻文字列
     */
    public static String GetNowTimeString()
    {
        Date now = new Date();
        DateFormat dateFormat = DateFormat.getInstance();
        return  dateFormat.format(now);
    }


    private static char nibbleToHexChar(byte data){
        data = (byte)(data & 0x0F);
        if(data < 0x0A){
            return (char)(data + 0x30);
        }
        // Values 10 to 15 map to 'A' to 'F', so 11 gives 0x41 + 1, which is 'B'.
        return (char)(data - 0x0A + 0x41);
    }

    public static String BytesToHexString(byte[] data)
    {

        if(data !=null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                // Masking before the shift discards sign-extended bits, so 0xAB yields a high
                // nibble of 0x0A.
                byte h = (byte) ((data[i] & 0xF0) >> 4);
                byte l = (byte) (data[i] & 0x0F);
                buf.append(nibbleToHexChar(h));
                buf.append(nibbleToHexChar(l));
            }
            return buf.toString();
        }
        return null;
    }

    public static byte charToHex(char c)
    {
        //0x30-0x39(0～9)
        if((c>=0x30)&&(c<=0x39)){
            return (byte)(c-0x30);
        }
        //0x41-0x46(A～F)
        if((c>=0x41)&&(c<=0x46)){
            return (byte)(c-0x41+10);
        }
        //0x61-0x66(a～f)
        if((c>=0x61)&&(c<=0x66)){
            return (byte)(c-0x61+10);
        }
        // Non-hex characters decode as 0 instead of failing.
        return 0;
    }

    public static byte[] HexStringToBytes(String hex)
    {
        // An odd-length string drops its last character, and a null string throws.
        byte[] data = new byte[hex.length()/2];

        for(int i = 0; i < data.length; i++){
            char h = hex .charAt(i<<1);
            char l = hex .charAt((i<<1) + 1);
            data[i] = (byte)((charToHex(h)<<4) + charToHex(l));
        }
        return data;

    }





}
