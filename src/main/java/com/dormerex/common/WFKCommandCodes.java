package com.dormerex.common;

/**
 * Codes for WebHeadType.Cmd. They must stay below 0x8000 because ToBytes sets bit 15 to mark a
 * response. FromBytes rejects 0.
 */
public class WFKCommandCodes {
    static final int cWFKSyncServer = 0x0001;          // Sync to WebFlasher server
    static final int cWFKConfirm = 0x0020;

    static final int cWFKKeyPortCmd = 0x0024;          // KeyPortCmd
    static final int cWFKWriteFile = 0x0050;           // Write file/chunk to local storage
    static final int cWFKSendScriptPacket = 0x0052;          // Send script packet to remote side
    static final int cWFKRecvScriptPacket = 0x0053;          // Receive script packet from remote side
    static final int cWFKEchoTest = 0x0054;            // send dumb packet to remote computer
    static final int cWFKSmartPacket = 0x0055;        // send anything you want encrypted
    static final int cWFKStreamTest = 0x0056;          // -||- same as unencrypted smart packet
    static final int cWFKVerboseCom = 0x0057;
}
