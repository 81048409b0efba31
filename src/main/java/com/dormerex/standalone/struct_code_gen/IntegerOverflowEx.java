/*
 * Unchecked exception whose message reports that a value does not fit in the given number of bits,
 * formatted with the default locale.
 */
package com.dormerex.standalone.struct_code_gen;

import java.util.Locale;

public class IntegerOverflowEx extends RuntimeException{
    public IntegerOverflowEx(long val, int bitWidth){
        super(String.format(Locale.getDefault(),
                "integer %d cannot fit in %d bits", val, bitWidth));
    }
}
