/*
 * Unchecked exception that passes a caller-supplied message straight to RuntimeException.
 */
package com.dormerex.standalone.struct_code_gen;

public class InvalidStructData extends RuntimeException{
    public InvalidStructData(String msg){
        super(msg);
    }
}
