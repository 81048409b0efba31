/*
 * Reads and writes little-endian integers, least significant byte first, and one-byte booleans at
 * a given offset in a byte array. Readers widen results to int or long so unsigned values stay
 * non-negative. Integer writers throw IntegerOverflowEx for out-of-range values before touching
 * the array.
 */
package com.dormerex.standalone.struct_code_gen;

import com.dormerex.standalone.Tools;

public class LittleEndian {

    public static int readUInt8(byte[] arr, int offset){
        return arr[offset] & 0xff;
    }

    public static boolean readBool8(byte[] arr, int offset){
        // Any nonzero byte reads as true; writeBool8 only ever writes 1 or 0.
        return arr[offset] != 0;
    }

    public static long readUInt32(byte[] arr, int offset){
        long v0 = (arr[offset] & 0xff);
        // Shifting promotes the byte to a sign-extended int, so each mask strips the copied sign
        // bits; bytes FF FF FF FF give 4294967295.
        long v1 = (arr[offset + 1] << 8) & 0xff00;
        long v2 = (arr[offset + 2] << 16) & 0xff0000;
        // The long mask keeps bit 31 as a positive value rather than letting a negative int widen
        // to a negative long.
        long v3 = (arr[offset + 3] << 24) & 0xff000000L;
        return v0 | v1 | v2 | v3;
    }

    public static int readUInt16(byte[] arr, int offset){
        int v0 = arr[offset] & 0xff;
        int v1 = (arr[offset + 1] & 0xff) << 8;
        return v0 | v1;
    }

    public static void writeUInt32(long val, byte[] arr, int offset){
        if(val < 0 || val > 0xffffffffL){
            throw new IntegerOverflowEx(val, 32);
        }
        // Copies the four bytes returned by Tools.longToFourLEBytes in array order.
        byte[] tmp = Tools.longToFourLEBytes(val);
        arr[offset++] = tmp[0];
        arr[offset++] = tmp[1];
        arr[offset++] = tmp[2];
        arr[offset] = tmp[3];
    }

    public static  void writeUInt16(int val, byte[] arr, int offset){
        if(val < 0 || val > 0xffff){
            throw new IntegerOverflowEx(val, 16);
        }
        arr[offset] = (byte)(val & 0xff);
        arr[offset+1] = (byte)((val >> 8) & 0xff);
    }

    public static void writeShort(int val, byte[] arr, int offset){
        // Signed 16-bit range -32768..32767; -2 is stored as FE then FF.
        if(val < Short.MIN_VALUE || val > Short.MAX_VALUE){
            throw new IntegerOverflowEx(val, 16);
        }
        arr[offset] = (byte)(val & 0xff);
        arr[offset+1] = (byte)((val >> 8) & 0xff);
    }

    public static void writeUInt8(int val, byte[] arr, int offset){
        if(val < 0 || val > 0xff){
            throw new IntegerOverflowEx(val, 8);
        }
        arr[offset] = (byte)val;
    }

    public static void writeBool8(boolean val, byte[] arr, int offset){
        if(val){
            arr[offset] = 1;
        } else {
            arr[offset] = 0;
        }
    }
}
