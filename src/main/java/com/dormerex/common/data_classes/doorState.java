package com.dormerex.common.data_classes;

/**
 * Four named door states with no behaviour.
 */
public enum doorState {
    in,
    change_in,
    pending,
    out,
}
