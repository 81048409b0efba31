/*
 * Error kinds for task results; Unknown is the only value listed.
 */
package com.dormerex.cyberlib.async;

public enum SyncErrors {

    Unknown,

}
