/*
 * Drives a connected BLE key or lock through several command protocols: script packets wrapped in
 * smart-packet commands, a challenge/response exchange signed with an HMAC, encrypted session
 * messages, and flashBox lock status and open commands. The constructor registers this object as
 * the connection's response-check function, which gives the connection access to
 * checkResponse(WebHeadType, WebHeadType) to accept or reject replies by the sent command code.
 * Script-packet methods build a buffer with makePacket, send it through doScriptPacket and get
 * back the payload that follows the 2-byte response type. smart_seqNum is shared by
 * doScriptPacket, sendTwoStepMessage and sendSingleMessage, so each send uses the next number.
 */
package com.dormerex.common;

import com.dormerex.common.ble.BLEKeyConnection;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.exceptions.CancelException;
import com.dormerex.common.exceptions.DeviceCmdFailedEx;
import com.dormerex.common.exceptions.DeviceCmdTimeoutEx;
import com.dormerex.common.exceptions.ScriptPacketEx;
import com.dormerex.common.flashbox.FlashBox;
import com.dormerex.common.flashbox.FlashCmdResponse;
import com.dormerex.common.flashbox.LockConfigureType;
import com.dormerex.common.flashbox.DormerexRTCType;
import com.dormerex.common.flashbox.LockHelper;
import com.dormerex.common.interfaces.ResponseCheckFunc;
import com.dormerex.standalone.Util;
import com.dormerex.standalone.DormerexLongId;
import com.dormerex.standalone.securemsg.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Random;

public class FlashCommands implements ResponseCheckFunc {
    private final BLEKeyConnection connectedDevice;
    /**
     * Only the low 16 bits are ever sent, so the counter may run past 0xFFFF and the value put in
     * Param2 still stays in 0..65535.
     */
    private int smart_seqNum;

    public FlashCommands(BLEKeyConnection connectedDevice) {
        this.connectedDevice = connectedDevice;
        // Registers this instance so the connection can call checkResponse(WebHeadType,
        // WebHeadType) on replies.
        connectedDevice.setCheckResponseFunc(this);
        // Random start in 0..65535; the mask also clears the sign bit of nextInt's result.
        smart_seqNum = (new Random()).nextInt() & 0xFFFF;
    } // public FlashCommands

    // ===== implementation of  ResponseCheckFunc methods ======

    @Override
    public String checkResponse(WebHeadType sentHead, WebHeadType RespHead) {
        // null means the reply is accepted; any string names the reason it was rejected.
        String result = null;

        // An unlisted command code throws a RuntimeException, so any new command sent through a
        // connection using this checker needs its own case here.
        switch (sentHead.Cmd) {
            case WFKCommandCodes.cWFKSyncServer:
                // Sync only requires the reply to carry the same command code.
                if (sentHead.Cmd != RespHead.Cmd)
                    result = "FAIL";
                break;
            case WFKCommandCodes.cWFKSendScriptPacket:
            case WFKCommandCodes.cWFKRecvScriptPacket:
                // Script send and receive need a confirm for this very command with OK status.
                if (RespHead.Cmd != WFKCommandCodes.cWFKConfirm
                        || RespHead.Status != WFKCmdConfirmStatus.cWCSCmdOK
                        || RespHead.LastCmd != sentHead.Cmd)
                    result = "FAIL";
                break;
            case WFKCommandCodes.cWFKEchoTest:
                // A wrong reply gives FAIL, while a matching confirm with a bad status names it;
                // for example status 0x1f gives CMD_FAIL_0x1f.
                if (RespHead.Cmd != WFKCommandCodes.cWFKConfirm
                        || RespHead.LastCmd != sentHead.Cmd)
                    result = "FAIL";
                else if (RespHead.Status != WFKCmdConfirmStatus.cWCSCmdOK) {
                    if (RespHead.Status == WFKCmdConfirmStatus.cWCSCmdNotSupport)
                        result = "CMD_NOT_SUPPORTED";
                    else
                        result = "CMD_FAIL_0x" + Integer.toHexString(RespHead.Status);
                }
                break;
            case WFKCommandCodes.cWFKSmartPacket: // script packet
                // Param2 holds the sequence number set by the sender, so a confirm for another
                // packet gives SEQNUM_MISMATCH instead of being accepted.
                if (RespHead.Cmd != WFKCommandCodes.cWFKConfirm)
                    result = "FAIL";
                else if (RespHead.Param2 != sentHead.Param2)
                    result = "SEQNUM_MISMATCH";
                else if (RespHead.Status != WFKCmdConfirmStatus.cWCSCmdOK) {
                    if (RespHead.Status == WFKCmdConfirmStatus.cWCSCmdNotSupport)
                        result = "CMD_NOT_SUPPORTED";
                    else
                        result = "CMD_FAIL_0x" + Integer.toHexString(RespHead.Status);
                }
                break;

            case WFKCommandCodes.cWFKKeyPortCmd:
                // Key-port replies repeat the command, report the sent Status in LastCmd, and must
                // echo both pointers.
                if (RespHead.Cmd != sentHead.Cmd
                        || RespHead.LastCmd != sentHead.Status
                        || RespHead.Pointer1 != sentHead.Pointer1
                        || RespHead.Pointer2 != sentHead.Pointer2)
                    result = "FAIL";
                break;

            case WFKCommandCodes.cWFKWriteFile:
                // Write-file confirms must echo all four addressing fields of the sent header.
                if (RespHead.Cmd != WFKCommandCodes.cWFKConfirm
                        || RespHead.LastCmd != sentHead.Cmd
                        || RespHead.Pointer1 != sentHead.Pointer1
                        || RespHead.Pointer2 != sentHead.Pointer2
                        || RespHead.Param1 != sentHead.Param1
                        || RespHead.Param2 != sentHead.Param2
                )
                    result = "FAIL";
                break;

            case WFKCommandCodes.cWFKStreamTest:
                // Null data counts as zero bytes sent.
                int num_bytes = (sentHead.data != null ? sentHead.data.length : 0);
                // The reply must report the received byte count in Pointer1 and echo the sent
                // Pointer2 in DBytes.
                if (RespHead.Cmd != WFKCommandCodes.cWFKConfirm
                        || RespHead.LastCmd != sentHead.Cmd
                        || RespHead.Param1 != sentHead.Param1
                        || RespHead.Param2 != sentHead.Param2
                        || RespHead.Pointer1 != num_bytes
                        || RespHead.DBytes != sentHead.Pointer2
                )
                    result = "FAIL";
                break;

            default:
                throw new RuntimeException("Cmd could not be validated");
        } // end switch
        return result;
    } // public checkResponse

    // ===============================================================================

    private byte[] doScriptPacket(byte[] pkt_data) {
        int responseType = 0;
        byte[] data = null;
        byte[] ret_data;

        System.out.println("doScriptPacket LE=" + Util.bytes2hex(pkt_data,false,0,2));
        // Param1 repeats the packet's leading 16-bit little-endian type code.
        WebHeadType cmd = new WebHeadType(WFKCommandCodes.cWFKSmartPacket);
        cmd.Param1 = Util.uint16_from_LE(pkt_data, 0);
        cmd.data = pkt_data;

        // Up to five sends, each with a new sequence number; a sixth pass throws
        // DeviceCmdTimeoutEx.
        int attemptCnt = 0, MAX_ATTEMPTS = 5;
        while (data == null) {
            attemptCnt++;
            if (attemptCnt > MAX_ATTEMPTS)
                throw new DeviceCmdTimeoutEx("All attempts failed");

            cmd.Param2 = smart_seqNum & 0xFFFF;
            smart_seqNum++;

            try {
                WebHeadType dataCmd = connectedDevice.doCmd(cmd, 1);
                data = dataCmd.data;
                break;
            } catch (DeviceCmdFailedEx ex) {
                // On a failed command the key is first asked to resend its response for the same
                // sequence number; an exception from that request is not caught and leaves the
                // method.
                SupportLog.log("Got " + ex.getMessage() + ", requesting resend.");
                WebHeadType cmd2 = new WebHeadType(WFKCommandCodes.cWFKSmartPacket);
                cmd2.Param1 = ScriptPacketType.SPT_SmartResendResponse; // ask the key to resend the response
                cmd2.Param2 = cmd.Param2;
                WebHeadType dataCmd = connectedDevice.doCmd(cmd2, 3);
                // If the key reports the response corrupted or the packet not received, data stays
                // null and the loop sends the packet again under a new sequence number.
                if (dataCmd.Param1 == ScriptPacketType.SPT_ErrSmartResponseCorrupted) {
                    SupportLog.log("Key processed packet #" + cmd2.Param2 + " but could not resend the response.");
                    data = null;
                } else if (dataCmd.Param1 == ScriptPacketType.SPT_ErrSmartPacketNotReceived) {
                    data = null;
                } else {
                    data = dataCmd.data;
                }
            } // catch
        } // while

        // Error response types throw inside checkResponse(byte[]); any other type that is not a
        // confirm is rejected here.
        responseType = checkResponse(data);
        if (responseType != ScriptPacketType.SPT_Confirm)
            throw new ScriptPacketEx("Unexpected response type 0x" +
                    Integer.toHexString(responseType) +
                    " (expected 0x" + Integer.toHexString(ScriptPacketType.SPT_Confirm) + ")");

        // Strips the 2-byte response type, so a 10-byte confirm returns 8 bytes and a 2-byte one
        // returns an empty array.
        ret_data = new byte[data.length - 2];
        System.arraycopy(data, 2, ret_data, 0, ret_data.length);
        return ret_data;
    } // doScriptPacket

    /**
     * Reads the response type from the first two bytes, little-endian, throws ScriptPacketEx for
     * the error types, and returns any other type unchanged.
     */
    private int checkResponse(byte[] data) {
        int vcmd = Util.uint16_from_LE(data);
        switch (vcmd) {
            case ScriptPacketType.SPT_BadPacket:
                throw new ScriptPacketEx("BAD_PACKET");
            case ScriptPacketType.SPT_ErrorCode: {
                // The message text starts after a 6-byte header and a trailing NUL is left out; a
                // 12-byte packet ending in 0 gives a 5-byte message.
                int str_len = data.length;
                if (data[data.length - 1] == 0)
                    str_len--; // chop off nul terminator
                String errmsg = Util.stringFromUTF8(data, 6, str_len - 6);
                throw new ScriptPacketEx(errmsg);
            }
            case ScriptPacketType.SPT_ErrorMsg: {
                int str_len = data.length;
                if (data[data.length - 1] == 0)
                    str_len--; // chop off nul terminator
                // Here the text starts right after the 2-byte type.
                String errmsg = Util.stringFromUTF8(data, 2, str_len - 2);
                throw new ScriptPacketEx(errmsg);
            }
            case ScriptPacketType.SPT_UndefinedResponse:
                throw new ScriptPacketEx("undefined response");
        } // end switch
        return vcmd;
    } // checkResponse

    /**
     * Returns a zero-filled array holding the type code, little-endian, in bytes 0 and 1, followed
     * by len payload bytes.
     */
    private byte[] makePacket(int cmd, int len) {
        byte[] data;
        data = new byte[2 + len];
        Util.uint16_to_LE(cmd, data, 0);
        return data;
    } // private makePacket()

    public ReaderBasicInfo getDoorBasicInfo() {
        byte[] info_pkt = makePacket(ScriptPacketType.SPT_GetBasicInfo, 0);
        info_pkt = doScriptPacket(info_pkt);

        ReaderBasicInfo info = new ReaderBasicInfo();
        // The reader ID is parsed from the start of the payload and must pass its own CRC check.
        info.readerId = new DormerexLongId(info_pkt, 0);
        if (!info.readerId.IsCrcOK())
            throw new DeviceCmdFailedEx("Corrupt key ID!");

        // Byte 0xA holds the struct version, compared unsigned.
        if ((info_pkt[0xA] & 0xFF) < 1) // expect struct version 1 or later
            throw new DeviceCmdFailedEx("Invalid structVer");

        // Only readerId is set on the returned object.
        return info;
    } // public getDoorBasicInfo

    public byte[] getChallenge() {
        byte[] challenge_pkt = makePacket(ScriptPacketType.SPT_FlashReaderGetChallenge, 0);
        // Returns the challenge bytes that follow the response type.
        byte[] response = doScriptPacket(challenge_pkt);
        return response;
    } // public getChallenge

    public byte[] respondToChallenge(byte[] challenge, byte[] salt, ServerData serverData,
                                     long timestamp, String fobId) {
        // Layout of the 70 bytes: type at 0-1, a 16-byte MAC at 2-17, then a 52-byte signed body
        // with the challenge at 18, protocol version at 22, challenge type at 23, zeros at 24-25,
        // server ID at 26, timestamp at 30 and the fob ID from 34.
        byte[] challenge_pkt = makePacket(ScriptPacketType.SPT_FlashReaderRespondChallenge, 68);
        System.arraycopy(challenge, 0, challenge_pkt, 18, challenge.length);
        byte[] protocolVer = new byte[1];
        protocolVer[0] = 1;
        System.arraycopy(protocolVer, 0, challenge_pkt, 22, protocolVer.length);
        byte[] challenge_type = new byte[1];
        challenge_type[0] = 0x42;
        System.arraycopy(challenge_type, 0, challenge_pkt, 23, challenge_type.length);
        // Bytes 24 and 25 are already zero from allocation, so these copies leave them unchanged.
        byte[] reserve = new byte[1];
        reserve[0] = 0;
        System.arraycopy(reserve, 0, challenge_pkt, 24, reserve.length);
        System.arraycopy(reserve, 0, challenge_pkt, 25, reserve.length);
        // serverData.id must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        int serverId = Integer.parseInt(serverData.id);
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(serverId);
        byte[] acct_no = buffer.array();
        System.arraycopy(acct_no, 0, challenge_pkt, 26, acct_no.length);
        byte[] now = new byte[4];
        // Only the low 32 bits of the timestamp are kept.
        Util.uint32_to_LE((int) timestamp, now, 0);
        System.arraycopy(now, 0, challenge_pkt, 30, now.length);
        byte[] fob = fobId.getBytes(StandardCharsets.UTF_8);
        // The fob ID can take at most 36 UTF-8 bytes (34..69); a longer one throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(fob, 0, challenge_pkt, 34, fob.length);

        byte[] challenge_packet = new byte[52];
        // The 52 bytes from offset 18 to the end form the signed body.
        System.arraycopy(challenge_pkt, 18, challenge_packet, 0, challenge_packet.length);

        byte[] tohash = new byte[salt.length + challenge_packet.length];
        System.arraycopy(salt, 0, tohash, 0, salt.length);
        System.arraycopy(challenge_packet, 0, tohash, salt.length, challenge_packet.length);
        // Salt followed by the body is passed with serverData.ch to Util.hmac_sha256, and the
        // first 16 bytes of the result become the MAC at offsets 2..17.
        byte[] hash = Util.hmac_sha256(serverData.ch, tohash);
        byte[] mac = new byte[16];
        System.arraycopy(hash, 0, mac, 0, mac.length);
        System.arraycopy(mac, 0, challenge_pkt, 2, mac.length);

        byte[] fetchPkt = doScriptPacket(challenge_pkt);
        return fetchPkt;
    } // public respondToChallenge

    public byte[] fetchResult(byte[] fetchToken) {
        try {
            byte[] fetch_pkt = makePacket(ScriptPacketType.SPT_FlashReaderFetchResult, 4);
            // The token fills the 4 payload bytes; a longer token throws.
            System.arraycopy(fetchToken, 0, fetch_pkt, 2, fetchToken.length);
            byte[] fetchResult = doScriptPacket(fetch_pkt);
            // A first payload byte of 4 makes it wait 50 ms and call itself again, repeating until
            // another value comes back.
            if (fetchResult[0] == 4) {
                // result not ready yet
                Thread.sleep(50);
                System.out.println("retrying");
                byte[] retry = fetchResult(fetchToken);
                if (retry != null) {
                    return retry;
                }
            } else {
                return fetchResult;
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the retries, and every level of the recursion then
            // returns null.
            System.out.println(e.getMessage());
        }
        return null;
    }

    public void testContinuousCommunication() {
        int j;
        for (int i = 0; i < 100; i++) {
            byte[] test_data = new byte[200];
            for (j = 0; j < 200; j++) {
                test_data[j] = (byte) j;

            }
        }
    }


    /**
     * handshake1 output goes out as a two-step message and the reply data is passed to handshake3;
     * the returned session is then used by the encrypt and decrypt methods below.
     */
    public Session initializeCommunication(byte[] wakeKey) {
        Session s = new Session(wakeKey);
        WebHeadType reply = sendTwoStepMessage(s.handshake1());
        s.handshake3(reply.data);
        return s;
    }

    /**
     * The reply is decrypted with the same session and returned Base64-encoded.
     */
    public String sendEncryptedMessage(Session session, byte[] toEncrypt) {
        byte[] sendbuf = session.encrypt(toEncrypt);
        SupportLog.log(Util.bytes2hex(sendbuf));
        WebHeadType reply = sendTwoStepMessage(sendbuf);
        byte[] recv = reply.data;
        byte[] dec = session.decrypt(recv);
        String result = Base64.getEncoder().encodeToString(dec);
        return result;
    }

    public void sendEncryptedMessageSimple(Session session, byte[] toEncrypt) {
        byte[] sendbuf = session.encrypt(toEncrypt);
        // Uses the single-step send and returns nothing.
        sendSingleMessage(sendbuf);
    }

    public String getMessage(Session session) {
        WebHeadType head = receivePendingMessage();
        byte[] decrypted = session.decrypt(head.data);
        // The first decrypted byte is a message type that is logged and dropped, and the rest is
        // decoded as UTF-8; an empty decryption makes the array size -1 and throws
        // NegativeArraySizeException.
        byte[] decryptedmessage = new byte[decrypted.length - 1];
        SupportLog.log("Message Type: " + decrypted[0]);
        System.arraycopy(decrypted, 1, decryptedmessage, 0, decryptedmessage.length);
        String message = new String(decryptedmessage, StandardCharsets.UTF_8);
        SupportLog.log("Message string: " + message);
        return message;
    }

    public WebHeadType sendTwoStepMessage(byte[] data_to_send) {
        // Takes its sequence number from the same counter as doScriptPacket.
        WebHeadType cmd = new WebHeadType(87);
        cmd.data = data_to_send;
        cmd.Param2 = smart_seqNum & 0xFFFF;
        smart_seqNum++;
        return connectedDevice.doTwoStepCommand(cmd, 1);
    }

    public void sendSingleMessage(byte[] data_to_send) {
        // Same header as sendTwoStepMessage, sent with the single-step call.
        WebHeadType cmd = new WebHeadType(87);
        cmd.data = data_to_send;
        cmd.Param2 = smart_seqNum & 0xFFFF;
        smart_seqNum++;
        connectedDevice.doSingleStepCommand(cmd);
    }

    public WebHeadType receivePendingMessage() {
        return connectedDevice.getPendingMessage();
    }

    public FlashBox getFlashBoxInfo() {
        FlashCmdResponse resp = connectedDevice.doCmd(LockHelper.cFLCReadLockStatus, LockHelper.cReadConfig_Sta, 0, null);
        // At least 180 bytes are required before the block is parsed into LockConfigureType.
        if (resp.payload.length < 180)
            throw new DeviceCmdFailedEx("Truncated status response from flashBox");
        LockConfigureType statusType = new LockConfigureType(resp.payload);
        return new FlashBox(statusType);
    }

    public FlashCmdResponse openLock(byte[] userID, byte[] pass, LocalDateTime timeToUse) throws DeviceCmdFailedEx, CancelException {

        byte[] send_shared_secret;
        byte[] fobIdentification;
        byte[] receive_shared_secret;

        // A FlashLock with firmware major below 3 gets null back and no open command is sent.
        FlashBox box = getFlashBoxInfo();
        //check if old firmware
        if (box != null && box.getConfigure().vid.isFlashLockId() && box.getConfigure().vid.firmwareMajor < 3) {
            SupportLog.log("FlashLock found with firmware level < 3. Cannot verify master password to open lock");
            return null;
        }

        FlashCmdResponse resp;
        Random generator = new SecureRandom();
        // A random 16-bit nonce goes with the unit-ID request and into a 6-byte block whose CRC16
        // is taken; nonce plus CRC make up the 4-byte secret used to scramble the password.
        short nonce = (short) generator.nextInt();
        byte[] b = new byte[2];
        Util.uint16_to_LE(nonce, b, 0);
        send_shared_secret = new byte[6];
        send_shared_secret[0] = 49;
        send_shared_secret[1] = 2;
        send_shared_secret[2] = 0;
        send_shared_secret[3] = 0;
        send_shared_secret[4] = b[0];
        send_shared_secret[5] = b[1];
        short crc16 = (short) Util.Crc16(send_shared_secret, 0, 6);
        b = new byte[2];
        Util.uint16_to_LE(crc16, b, 0);
        receive_shared_secret = new byte[4];
        receive_shared_secret[0] = send_shared_secret[4];
        receive_shared_secret[1] = send_shared_secret[5];
        receive_shared_secret[2] = b[0];
        receive_shared_secret[3] = b[1];

        resp = connectedDevice.doCmd(LockHelper.cFLCReadLockStatus, LockHelper.cGetUnitID_Sta, nonce, null);
        // Only a null reply stops here; its payload is not used later.
        if (resp == null) {
            SupportLog.log("response was null");
            throw new DeviceCmdFailedEx("Cannot read lock status");
        }
        // Layout: userID's first 4 bytes at 0 and again at 4, RTC data at 12-19, a 4-byte value at
        // 20, the scrambled password at 24-31, then 1, 1, second and minute at 32-35.
        fobIdentification = new byte[72];

        // The scrambling works on a copy, so the caller's pass array is not handed to
        // scrambleFobCode; pass needs at least 8 bytes and userID at least 4.
        byte buff[] = new byte[pass.length];
        System.arraycopy(pass, 0, buff, 0, pass.length);

        System.arraycopy(userID, 0, fobIdentification, 0, 4);
        System.arraycopy(userID, 0, fobIdentification, 4, 4);
        Util.scrambleFobCode(8, buff, receive_shared_secret);
        System.arraycopy(buff, 0, fobIdentification, 24, 8);
        fobIdentification[32] = 1;
        fobIdentification[33] = 1;
        DormerexRTCType rtc = DormerexRTCType.getHexRTC(timeToUse);

        // Minute and second are read before setToSeconds(rtc) runs.
        fobIdentification[35] = rtc.minute;
        fobIdentification[34] = rtc.second;
        DormerexRTCType.setToSeconds(rtc);
        System.arraycopy(rtc.data, 0, fobIdentification, 12, 8);
        System.arraycopy(Util.getBytes(32L), 0, fobIdentification, 20, 4);
        resp = connectedDevice.doCmd(LockHelper.cFLCAccessLock, LockHelper.cOpenLock_Acc, 0, fobIdentification);
        // A null reply is only logged and is returned to the caller.
        if (resp == null)
            SupportLog.log("response was null");

        return resp;
    }
} // class FlashCommands
