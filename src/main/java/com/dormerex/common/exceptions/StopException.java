/*
 * Unchecked exception with no message or cause; handlers tell it apart only by its type.
 */
package com.dormerex.common.exceptions;

public class StopException extends RuntimeException {
}
