/*
 * Renders byte arrays as hex dumps: a four-digit offset, sixteen hex columns in groups of four,
 * and a printable-ASCII column. It also converts in the other direction: hex strings to bytes,
 * bytes or strings into fixed-size zero-padded arrays, and bytes to a flat, optionally truncated
 * hex string.
 */
package com.evvador.spfab.core.utils;

import com.evvador.spfab.system.SFStringUtils;

/**
 * HexSerializator
 *
 * Utility to handle hexadecimal serialization of various data structures.
 */
public class SFHexSerializator
{
    private static final int ROW_BYTES = 16;
    /**
     * Together with the two quarter marks, adds an extra space after bytes 3, 7 and 11, which
     * splits each 16-byte row into four groups of four.
     */
    private static final int ROW_HALF = 7; //!< Add a space mid row.
    private static final int ROW_QTR1 = 3; //!< Add a space at 1st quarter row.
    private static final int ROW_QTR2 = 11; //!<Add a space at 2nd quarter row.
    /**
     * Only toHexString uses this shared table; the dump methods build their own local copy.
     */
    static char hexChar[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    static final String RCSID = "$Id:HexSerializator.java 155 2008-03-06 08:26:45Z jdoe $";

    /**
     * Masking after the shift removes sign extension, so a byte of -1 gives "FF" and 10 gives
     * "0A".
     */
    public static String dumpHexData(byte b)
    {
        // TODO Scorciare i nomi delle variabili e controllare che non ci siano errori.
        char hex_chars[] = new char[20];
        hex_chars[0] = '0';
        hex_chars[1] = '1';
        hex_chars[2] = '2';
        hex_chars[3] = '3';
        hex_chars[4] = '4';
        hex_chars[5] = '5';
        hex_chars[6] = '6';
        hex_chars[7] = '7';
        hex_chars[8] = '8';
        hex_chars[9] = '9';
        hex_chars[10] = 'A';
        hex_chars[11] = 'B';
        hex_chars[12] = 'C';
        hex_chars[13] = 'D';
        hex_chars[14] = 'E';
        hex_chars[15] = 'F';

        char[] idx_buf = new char[2];
        idx_buf[0] = hex_chars[(b >> 4) & 15];
        idx_buf[1] = hex_chars[b & 15];


        return new String(idx_buf);
    }

    /**
     * Requires offset + numBytes <= buf.length, otherwise the array access throws. For example,
     * numBytes = 20 gives one full row and a residue row of 4 bytes.
     */
    public static void dumpHexData(StringBuffer out, String title, byte buf[], int offset, int numBytes)
    {
        // Reused for every row. It first holds the raw bytes, then each non-printable byte is
        // replaced with '.' to form the ASCII column. Only 16 slots are used.
        byte save_buf[] = new byte[18];
        char hex_buf[] = new char[4];
        char idx_buf[] = new char[8];

        // TODO Scorciare i nomi delle variabili e controllare che non ci siano errori.
        char hex_chars[] = new char[20];
        hex_chars[0] = '0';
        hex_chars[1] = '1';
        hex_chars[2] = '2';
        hex_chars[3] = '3';
        hex_chars[4] = '4';
        hex_chars[5] = '5';
        hex_chars[6] = '6';
        hex_chars[7] = '7';
        hex_chars[8] = '8';
        hex_chars[9] = '9';
        hex_chars[10] = 'A';
        hex_chars[11] = 'B';
        hex_chars[12] = 'C';
        hex_chars[13] = 'D';
        hex_chars[14] = 'E';
        hex_chars[15] = 'F';

        out.append(title + " - " + numBytes + " bytes." + SFStringUtils.NL);
        
        int rows = numBytes >> 4;
        int residue = numBytes & 15;

        int i;
        for (i = 0; i < rows; i++)
        {
            // Row offsets are relative to offset and print as four hex digits, so row 2 prints
            // "0020". Only the low 16 bits are shown, so offsets of 0x10000 or more wrap.
            int hexVal = i * ROW_BYTES;
            idx_buf[0] = hex_chars[(hexVal >> 12) & 15];
            idx_buf[1] = hex_chars[(hexVal >> 8) & 15];
            idx_buf[2] = hex_chars[(hexVal >> 4) & 15];
            idx_buf[3] = hex_chars[hexVal & 15];

            String idxStr = new String(idx_buf, 0, 4);
            out.append(idxStr + ": ");
            int j;
            for (j = 0; j < ROW_BYTES; j++)
            {
                save_buf[j] = buf[offset + (i * ROW_BYTES) + j];
                hex_buf[0] = hex_chars[(save_buf[j] >> 4) & 15];
                hex_buf[1] = hex_chars[save_buf[j] & 15];
                out.append(hex_buf[0]);
                out.append(hex_buf[1]);
                out.append(' ');
                if (j == ROW_QTR1 || j == ROW_HALF || j == ROW_QTR2)
                    out.append(" ");
                // Bytes are signed, so values from 0x80 up are negative and fall under the "< 32"
                // test; they print as '.'.
                if (save_buf[j] < 32 || save_buf[j] > 126)
                    save_buf[j] = '.';
            }
            String saveStr = new String(save_buf, 0, j);
            out.append(" | " + saveStr + " |" + SFStringUtils.NL);
        }

        if (residue > 0)
        {  // Last line with residue.
            int hexVal = i * ROW_BYTES;
            idx_buf[0] = hex_chars[(hexVal >> 12) & 15];
            idx_buf[1] = hex_chars[(hexVal >>  8) & 15];
            idx_buf[2] = hex_chars[(hexVal >>  4) & 15];
            idx_buf[3] = hex_chars[hexVal & 15];

            String idxStr = new String(idx_buf, 0, 4);
            out.append(idxStr + ": ");

            int j;
            for (j = 0; j < residue; j++)
            {
                save_buf[j] = buf[offset + (i * ROW_BYTES) + j];
                hex_buf[0] = hex_chars[(save_buf[j] >> 4) & 15];
                hex_buf[1] = hex_chars[save_buf[j] & 15];
                out.append(hex_buf[0]);
                out.append(hex_buf[1]);
                out.append(' ');
                if (j == ROW_QTR1 || j == ROW_HALF || j == ROW_QTR2)
                    out.append(" ");
                if (save_buf[j] < 32 || save_buf[j] > 126)
                    save_buf[j] = '.';
            }
            // Fills the missing hex columns with three spaces each, plus the group gaps, so the
            // ASCII column lines up with full rows. The ASCII column is padded with spaces.
            for (; j < ROW_BYTES; j++)
            {
                save_buf[j] = ' ';
                out.append("   ");
                if (j == ROW_QTR1 || j == ROW_HALF || j == ROW_QTR2)
                    out.append(" ");
            }

            String saveStr = new String(save_buf, 0, j);
            out.append(" | " + saveStr + " |" + SFStringUtils.NL);
        }
    }

    public static String formatHexData(String title, byte[] buf)
    {
        return formatHexData(title, buf, buf.length);
    }

    public static String formatHexData(String title, byte buf[], int numBytes)
    {
        StringBuffer sb = new StringBuffer();
        dumpHexData(sb, title, buf, 0, numBytes);
        return sb.toString();
    }

    /**
     * Parses each pair of characters as one base-16 byte, so "0aFF" becomes {10, -1}. With an odd
     * length the last character is ignored. A non-hex pair throws NumberFormatException.
     */
    public static byte[] getByteArrayFromHexString(String str)
    {
        byte ret[] = new byte[str.length() / 2];
        for (int i = 0; i < ret.length; i++)
            ret[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        return ret;
    }

    /**
     * Copies at most ba.length bytes and zero-fills the rest. For example, ba of length 4 and
     * newba {1,2} gives {1,2,0,0}. A longer newba is cut off.
     */
    public static void setByteArrayFromBA(byte ba[], byte newba[])
    {
        int len = newba.length;

        if (len > ba.length)
            len = ba.length;

        System.arraycopy(newba, 0, ba, 0, len);
        while (len < ba.length)
            ba[len++] = 0;
    }

    public static void setByteArrayFromString(byte ba[], String str)
    {
        // Encodes with the platform default charset, then truncates or zero-pads into ba just like
        // setByteArrayFromBA.
        byte from[] = str.getBytes();
        int len = from.length;

        if (len > ba.length)
            len = ba.length;

        System.arraycopy(from, 0, ba, 0, len);
        while (len < ba.length)
            ba[len++] = 0;
    }

    /**
     * return an hex-serialized version of byte array received
     */
    public static String toHexString(byte byteArray[])
    {
        if (byteArray == null)
            return null;
        return toHexString(byteArray, byteArray.length);
    }
    
    /**
     * return an hex-serialized version of byte array received
     */
    public static String toHexString(byte byteArray[], int maxlength)
    {
        if (byteArray == null)
            return null;
        StringBuffer ret = new StringBuffer();
        int i =0;
        // Stops at maxlength bytes. If bytes remain, a suffix is added, so {1,2,3} with maxlength
        // 2 gives "0102... (truncated)".
        for (i = 0; i < byteArray.length && i < maxlength; i++)
        {
            // Masking with 0xf0 before the unsigned shift gives the high nibble in the range 0 to
            // 15.
            ret.append(hexChar[(byteArray[i] & 0xf0) >>> 4]);
            ret.append(hexChar[byteArray[i] & 0x0f]);
        }
        if (i < byteArray.length) {
        	ret.append("... (truncated)");
        }
        return ret.toString();
    }
}
