/*
 * Sends smart packet commands to a lock or knob over a Bluetooth key connection and checks the
 * replies. The constructor registers this instance as the connection's response check function,
 * and the public accessors all go through doScriptPacket. That method puts the message type in
 * Param1 and a 16-bit sequence number in Param2, hands the header to doCmd, retries when a command
 * fails, then sorts the reply by its type. The sequence counter is shared by all calls on one
 * instance and advances on every attempt.
 */
package com.dormerex.common;

import com.dormerex.common.ble.BLEKeyConnection;
import com.dormerex.common.exceptions.DeviceCmdFailedEx;
import com.dormerex.common.exceptions.DeviceCmdTimeoutEx;
import com.dormerex.common.exceptions.ScriptPacketEx;
import com.dormerex.common.exceptions.ScriptPacketLCEx;
import com.dormerex.common.interfaces.ResponseCheckFunc;
import com.dormerex.standalone.Util;
import com.dormerex.standalone.generated.KnobAdjustClock;
import com.dormerex.standalone.generated.KnobBasicInfo;
import com.dormerex.standalone.generated.LCError;
import com.dormerex.standalone.generated.LCMessageTypes;
import com.dormerex.standalone.generated.SmartPacketType;
import com.dormerex.standalone.generated.LockInfo;

import java.util.Random;

public class CyberLockBlueCommands implements ResponseCheckFunc
{
    /**
     * Every exchange runs through doCmd on this connection.
     */
    private final BLEKeyConnection bluetoothDeviceConnection;
    /**
     * Advances once per attempt and is masked to 16 bits when written into Param2, so 0xffff is
     * followed by 0x0000 on the wire.
     */
    private int smart_seqNum;

    public CyberLockBlueCommands(BLEKeyConnection bluetoothDeviceConnection)
    {
        this.bluetoothDeviceConnection = bluetoothDeviceConnection;
        bluetoothDeviceConnection.setCheckResponseFunc(this);

        // nextInt may be negative; the mask keeps the start value within 0 to 65535.
        smart_seqNum = new Random().nextInt() & 0xffff;
    }

    // returns null on success, otherwise a failure description
    @Override
    public String checkResponse(WebHeadType head, WebHeadType recvHead) {
        // Compares the reply header with the sent one according to the sent command and returns
        // null or a short failure text; a command with no case throws instead.
        switch (head.Cmd) {
            case WFKCommandCodes.cWFKSyncServer:
                // only the command byte is compared
                return head.Cmd == recvHead.Cmd ? null : "FAIL";
            case WFKCommandCodes.cWFKSendScriptPacket:
            case WFKCommandCodes.cWFKRecvScriptPacket:
                // Script packets need a confirm with OK status whose LastCmd echoes the sent
                // command.
                if (recvHead.Cmd != WFKCommandCodes.cWFKConfirm || recvHead.Status != WFKCmdConfirmStatus.cWCSCmdOK || recvHead.LastCmd != head.Cmd)
                    return "FAIL";
                return null;
            case WFKCommandCodes.cWFKEchoTest:
                if (recvHead.Cmd != WFKCommandCodes.cWFKConfirm || recvHead.LastCmd != head.Cmd)
                    return "FAIL";
                switch (recvHead.Status) {
                    case WFKCmdConfirmStatus.cWCSCmdOK: return null;
                    case WFKCmdConfirmStatus.cWCSCmdNotSupport: return "CMD_NOT_SUPPORTED";
                    // Any other status is reported in hex, e.g. status 26 gives "CMD_FAIL_0x1a".
                    default: return "CMD_FAIL_0x" + Integer.toHexString(recvHead.Status);
                }
            case WFKCommandCodes.cWFKWriteFile:
                // A write confirm must echo both pointers and both params of the sent header.
                if (recvHead.Cmd != WFKCommandCodes.cWFKConfirm || recvHead.LastCmd != head.Cmd
                        || recvHead.Pointer1 != head.Pointer1 || recvHead.Pointer2 != head.Pointer2
                        || recvHead.Param1 != head.Param1 || recvHead.Param2 != head.Param2)
                    return "FAIL";
                return null; // success
            case WFKCommandCodes.cWFKSmartPacket:
                if (recvHead.Cmd != WFKCommandCodes.cWFKConfirm)
                    return "FAIL";
                // Param2 carries the sequence number set in doScriptPacket, so a confirm from an
                // earlier attempt is reported as SEQNUM_MISMATCH.
                if (recvHead.Param2 != head.Param2)     // sequence num
                    return "SEQNUM_MISMATCH";
                switch (recvHead.Status) {
                    case WFKCmdConfirmStatus.cWCSCmdOK: return null;    // success
                    case WFKCmdConfirmStatus.cWCSCmdNotSupport: return "CMD_NOT_SUPPORTED";
                    default: return "CMD_FAIL_0x" + Integer.toHexString(recvHead.Status);
                }
            case WFKCommandCodes.cWFKKeyPortCmd:
                // Here the reply keeps the same Cmd, and its LastCmd must equal the Status that
                // was sent.
                if (recvHead.Cmd != head.Cmd || recvHead.LastCmd != head.Status
                        || recvHead.Pointer1 != head.Pointer1 || recvHead.Pointer2 != head.Pointer2)
                    return "FAIL";
                // A non-zero status is turned into text by legacy_key.KeyAccessErrorToStr.
                if (recvHead.Status != 0)
                    return legacy_key.KeyAccessErrorToStr(recvHead.Status);
                return null;    // success
            case WFKCommandCodes.cWFKStreamTest:
                // A null payload counts as length 0.
                int dataLength = head.data != null ? head.data.length : 0;
                // The confirm must report the payload length in Pointer1 and echo the sent
                // Pointer2 in DBytes.
                if (recvHead.Cmd == WFKCommandCodes.cWFKConfirm
                        && recvHead.LastCmd == head.Cmd
                        && recvHead.Param1 == head.Param1
                        && recvHead.Param2 == head.Param2
                        && recvHead.Pointer1 == dataLength
                        && recvHead.DBytes == head.Pointer2)
                    return null;    // success
                return "FAIL";
            default:
                throw new RuntimeException("Cmd could not be validated");
        }
    }

    // sends a script packet, retrying with a fresh sequence number on failure
    private byte[] doScriptPacket(int LE, byte[] data, String cmd)
    {
        System.out.println("doScriptPacket LE=" + LE);

        // An empty name is replaced by the name of LE, used in logs and error messages.
        if(cmd.equals(""))
            cmd = LCMessageTypes.ToString(LE);

        SupportLog.log("cmd: " + cmd);

        // doCmd gets a single try per attempt; retrying happens in the loop below.
        final int cmdAttempts = 1;
        final int maxAttempts = 5;
        WebHeadType head = new WebHeadType(WFKCommandCodes.cWFKSmartPacket);
        head.Param1 = LE;
        head.data = data;

        // Up to 5 attempts, each a single doCmd try. Only DeviceCmdFailedEx moves on to the next
        // attempt; other exceptions propagate.
        for( int retries = 1; retries <= maxAttempts; retries++ )
        {
            // Each attempt takes a new sequence number, so a confirm from an earlier attempt does
            // not match.
            head.Param2 = smart_seqNum & 0xffff;
            smart_seqNum++;
            byte[] recvData;
            int recvLE;
            try {
                WebHeadType reply = bluetoothDeviceConnection.doCmd(head, cmdAttempts);
                recvLE = reply.Param1;
                recvData = reply.data;
            } catch (DeviceCmdFailedEx ex) {
                SupportLog.log("Got "+ex.getMessage()+", requesting resend.");
                continue;
            }
            // Throws unless the reply type is SPT_Confirm, so data is returned only after a
            // confirm.
            checkResponse(recvLE, recvData, cmd);
            return recvData;
        }
        throw new DeviceCmdTimeoutEx("All attempts failed");
    }

    private void checkResponse(int recvLE, byte[] recvData, String cmd)
    {
        switch(recvLE)
        {
            case SmartPacketType.SPT_Confirm:  // success, nothing
                break;
            case SmartPacketType.SPT_LockLCError:
                // The first data byte holds the lock's LC error code, passed on with the
                // exception.
                String err = LCError.ToString(recvData[0]);
                throw new ScriptPacketLCEx("LCError at "+cmd+": " + err, (int) recvData[0]);
            case SmartPacketType.SPT_ErrorMsg:

                int len = recvData.length;
                // A trailing zero byte is dropped before decoding, e.g. three bytes ending in 0
                // decode as two characters.
                if(recvData[recvData.length-1] == 0)
                    len--;      // remove null terminate
                String fw_msg = Util.stringFromUTF8(recvData, 0, len);
                throw new ScriptPacketEx(fw_msg);
            default:
                throw new ScriptPacketEx("Unexpected response type 0x"+Integer.toHexString(recvLE)+ "at: "+cmd);
        }
    }

    //region *** ACCESSORS *******************************************************

    public byte[] openLock()
    {
        // Lock crypto commands are addressed as SPT_LockCryptoCmdStart plus the LC message type.
        byte[] response = doScriptPacket(SmartPacketType.SPT_LockCryptoCmdStart + LCMessageTypes.CT_Unlock, null, LCMessageTypes.ToString(LCMessageTypes.CT_Unlock));
        SupportLog.log("Unlock done!");
        return response;
    }

    public KnobBasicInfo getKnobBasicInfo()
    {
        // The reply data is parsed from offset 0.
        return KnobBasicInfo.FromBytes(doScriptPacket(SmartPacketType.SPT_GetBasicInfo, new byte[0], ""), 0);
    }

    public LockInfo getLockBasicInfo()
    {
        return LockInfo.FromBytes(doScriptPacket(SmartPacketType.SPT_LockCryptoCmdStart + LCMessageTypes.CT_GetLockInfo, new byte[0], LCMessageTypes.ToString(LCMessageTypes.CT_GetLockInfo)), 0);
    }

    public byte getLockState()
    {
        // The state is the first byte of the reply data.
        return doScriptPacket(SmartPacketType.SPT_PollMortiseState, new byte[0], "")[0];
    }

    public PhysicalState getPhysicalState()
    {
        // The request payload is the single byte 1.
        byte[] get_phy_state = new byte[] { 1 };
        return new PhysicalState(doScriptPacket(SmartPacketType.SPT_LockCryptoCmdStart + LCMessageTypes.CT_GetPhysicalState, get_phy_state, LCMessageTypes.ToString(LCMessageTypes.CT_GetPhysicalState)));
    }

    // step1 of phone open - lock sends challenge
    public byte[] getChallenge()
    {
        // The returned reply data is the challenge for step 2.
        return doScriptPacket(SmartPacketType.SPT_LockCryptoCmdStart + LCMessageTypes.CT_GetLockChallenge, new byte[0], LCMessageTypes.ToString(LCMessageTypes.CT_GetLockChallenge));
    }

    // step2 of phone open - phone sends answer
    public void phoneOpen(byte[] answer)
    {
        // Must follow getChallenge, with an answer to the challenge it returned.
        doScriptPacket(SmartPacketType.SPT_LockCryptoCmdStart + LCMessageTypes.CT_PhoneOpenRequest, answer, LCMessageTypes.ToString(LCMessageTypes.CT_PhoneOpenRequest));
    }


    //endregion

    //region ----- CYBERLOCK KNOB ---------

    public void knobSendTimeToLock()
    {
        doScriptPacket(SmartPacketType.SPT_SendTimeToLock, null, "");
    }

    public void adjustKnobClock(KnobAdjustClock adjustClock)
    {
        // The adjustment is sent in its ToBytes form.
        doScriptPacket(SmartPacketType.SPT_AdjustKnobClock, adjustClock.ToBytes(), "");
    }

    public void setKnobClock(byte[] Tc)
    {
        doScriptPacket(SmartPacketType.SPT_SetKnobClock, Tc, "");
    }

}
