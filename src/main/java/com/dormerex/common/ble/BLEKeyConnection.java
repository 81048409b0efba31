/*
 * Runs request and response exchanges with a key over a BLE transparent UART link, using two
 * framings. The WebHeadType path puts MARK_BYTE before the serialized command and wakes the key
 * with a "W$ak"/"rEdY" handshake. It then skips input up to a MARK_BYTE and reads a fixed-size
 * header plus an optional CRC-checked payload, undoing ESCAPE_BYTE escapes. The FlashCmdResponse
 * path sends 0x05-escaped bytes with no wake or mark, polls until input arrives, then reads an
 * 8-byte header and optional payload, undoing 0x05 escapes. wakeKey, waitForMark and waitForData
 * each restart the one shared Stopwatch, so they run one at a time.
 */
package com.dormerex.common.ble;

import com.dormerex.common.MicrochipBLETransparentUartIO;
import com.dormerex.common.SupportLog;
import com.dormerex.common.WebHeadType;
import com.dormerex.common.exceptions.CancelException;
import com.dormerex.common.exceptions.DeviceCmdFailedEx;
import com.dormerex.common.exceptions.DeviceCmdTimeoutEx;
import com.dormerex.common.exceptions.DeviceCorruptResponseEx;
import com.dormerex.common.exceptions.WrongResponseEx;
import com.dormerex.common.flashbox.FlashCmdResponse;
import com.dormerex.common.interfaces.CancelChecker;
import com.dormerex.common.interfaces.ResponseCheckFunc;
import com.dormerex.common.should_not_need_edit.Stopwatch;
import com.dormerex.standalone.Util;

import java.io.ByteArrayOutputStream;

public class BLEKeyConnection implements AutoCloseable
{
    /**
     * Polled inside every read loop and the wake loop, so a long wait can be abandoned between
     * chunks.
     */
    private final CancelChecker cancelChecker;
    private final MicrochipBLETransparentUartIO bleUart;
    /**
     * Shared deadline clock; every waiting helper restarts it, so no two of them may be nested.
     */
    private final Stopwatch timer;
    /**
     * Stays null until setCheckResponseFunc is called; the WebHeadType doCmd calls it on every
     * response it reads.
     */
    private ResponseCheckFunc responseCheckFunc;
    /**
     * Sent before each WebHeadType command; the key sends the same byte before each response
     * header.
     */
    private final static byte MARK_BYTE = (byte)0xda;
    /**
     * In WebHeadType responses this byte is dropped and the byte after it is stored literally.
     */
    private final static byte ESCAPE_BYTE = (byte)0xad;

    public BLEKeyConnection(MicrochipBLETransparentUartIO bleUart, CancelChecker cancelChecker)
    {
        this.cancelChecker = cancelChecker;
        this.bleUart = bleUart;
        timer = new Stopwatch();
    }

    public void close()
    {
        bleUart.close();
    }

    /**
     * Collects exactly targetSize bytes after removing 0x05 escapes, asking the link only for the
     * count still missing; because escapes use up input, several rounds may be needed. Any chunk
     * that times out makes the whole read return null and drops the partial data.
     */
    private byte[] readUnescapedFlash(int targetSize, int timeoutMillis) throws CancelException
    {
        byte[] result = new byte[targetSize];
        int resultSize = 0;
        boolean unescaping = false; // we use data hack. poor solution, lol. it use 0x05 as escape character
        while (resultSize < targetSize)
        {
            cancelChecker.CheckCancel();
            byte[] received = bleUart.receiveData(targetSize - resultSize, timeoutMillis);
            if (received == null)
            {
                return null;
            }
            else
            {
                for (byte b : received)
                {
                    // The flag carries over between chunks, so an escape at the end of one chunk
                    // applies to the first byte of the next. Example: input 05 05 41 stores 05
                    // then 41.
                    if (!unescaping && b == 0x05) unescaping = true;
                    else
                    {
                        unescaping = false;
                        result[resultSize++] = b;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same loop as readUnescapedFlash, but with ESCAPE_BYTE as the escape. Example: input AD AD 10
     * stores AD 10, and input AD DA stores DA, so a MARK_BYTE inside data is not taken as a frame
     * start.
     */
    private byte[] readUnescaped(int targetSize, int timeoutMillis)
    {
        byte[] result = new byte[targetSize];
        int resultSize = 0;
        boolean unescaping = false;
        while (resultSize < targetSize)
        {
            cancelChecker.CheckCancel();
            byte[] received = bleUart.receiveData(targetSize - resultSize, timeoutMillis);
            if (received == null)
            {
                return null;
            }
            else
            {
                for (byte b : received)
                {
                    if (unescaping)
                    {
                        unescaping = false;
                        result[resultSize++] = b;
                    }
                    else
                    {
                        if (b == ESCAPE_BYTE)
                        {
                            unescaping = true;
                        }
                        else
                        {
                            result[resultSize++] = b;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads a WIRE_SIZE header (250ms per chunk), parses it, then reads DBytes plus two trailing
     * bytes holding a little-endian 16-bit CRC of the payload. Example: DBytes 10 reads 12 bytes;
     * the CRC of bytes 0-9 must equal the value in bytes 10-11.
     */
    private WebHeadType readResponse()
    {
        byte[] headerbuf = readUnescaped(WebHeadType.WIRE_SIZE, 250);
        if (headerbuf == null)
        {
            throw new DeviceCmdTimeoutEx("Timed out waiting for header");
        }
        WebHeadType response = WebHeadType.FromBytes(headerbuf, 0);
        if (response == null)
        {
            throw new DeviceCorruptResponseEx();
        }
        // Rejects sizes above 0x100000 before allocating, so a garbled header cannot trigger a
        // huge array.
        if (response.DBytes > 0x100000) // 1 MB
        {
            throw new DeviceCmdFailedEx("Insane response payload size");
        }
        else if (response.DBytes > 0)
        {
            long t0 = System.currentTimeMillis();
            // The payload gets a 10-second timeout per chunk, longer than the header's.
            byte[] responsebuf = readUnescaped(response.DBytes + 2, 10000);
            if (responsebuf == null)
            {
                throw new DeviceCmdTimeoutEx("Timed out waiting for payload");
            }
            long t1 = System.currentTimeMillis();
            if (t1 - t0 > 1000)
                System.out.println("received payload took " + (t1-t0) + "ms");
            int checksum = Util.uint16_from_LE(responsebuf, responsebuf.length - 2);
            int checksum2 = Util.Crc16(responsebuf, 0, responsebuf.length - 2);
            if (checksum2 != checksum)
            {
                throw new DeviceCorruptResponseEx();
            }
            // Copies only DBytes bytes, leaving out the two checksum bytes.
            response.data = new byte[response.DBytes];
            System.arraycopy(responsebuf, 0, response.data, 0, response.data.length);
        }
        else
        {
            // An empty array rather than null, so callers can always read data.length.
            response.data = new byte[0];
        }

        return response;
    }

    /**
     * Header layout: byte 0 cmd, byte 1 status, bytes 2-3 payload size, bytes 4-5 addr, bytes 6-7
     * confirmStatus, all 16-bit fields little-endian. A nonzero confirmStatus or an all-zero
     * header is rejected as corrupt. Otherwise respSize plus two CRC bytes are read.
     */
    private FlashCmdResponse receiveFlashResponse() throws CancelException, DeviceCmdFailedEx
    {
        byte[] buf = readUnescapedFlash(8, 4000);
        if (buf == null)
            throw new DeviceCmdTimeoutEx("response header timed out");
        SupportLog.log("resp received: " + Util.bytes2hex(buf, true, -1, 8, 16) + "\n");
        FlashCmdResponse response = new FlashCmdResponse();
        response.cmd = buf[0];
        response.status = buf[1];
        int respSize = Util.uint16_from_LE(buf, 2);
        response.addr = Util.uint16_from_LE(buf, 4);
        response.confirmStatus = Util.uint16_from_LE(buf, 6);
        boolean allzero = true;
        for (int i = 0; i < 8; i++)
            if (buf[i] != 0)
            {
                allzero = false;
                break;
            }
        if (response.confirmStatus != 0)
            throw new DeviceCorruptResponseEx();
        if (allzero)
            throw new DeviceCorruptResponseEx();
        // Accepts up to 0x4000 (16384) bytes. Example: respSize 0x20 reads 34 bytes and checks the
        // CRC of the first 32 against the last two.
        if (respSize > 0x4000)
            throw new DeviceCmdFailedEx("insane response size");
        else if (respSize > 0)
        {
            long t0 = System.currentTimeMillis();
            buf = readUnescapedFlash(respSize + 2, 10000);
            if (buf == null) throw new DeviceCmdTimeoutEx("Timed out waiting for payload");
            long t1 = System.currentTimeMillis();
            if (t1 - t0 > 1000)
                System.out.println("received payload took " + (t1-t0) + "ms");
            int checksum = Util.uint16_from_LE(buf, buf.length - 2);
            int checksum2 = Util.CRC16(buf, 0, buf.length - 2);
            if (checksum2 != checksum) throw new DeviceCorruptResponseEx();
            response.payload = new byte[respSize];
            System.arraycopy(buf, 0, response.payload, 0, response.payload.length);
        }
        else
            response.payload = new byte[0];

        return response;
    }


    /**
     * Sends "W$ak" and waits up to 5 seconds for "rEdY". The first read takes four bytes, then the
     * window slides one byte at a time, so the reply is still found after stray bytes. Example:
     * window "xrEd" plus "Y" gives "rEdY". Each 125ms read timeout sets wait, so the wake message
     * is sent again.
     */
    private void wakeKey()
    {
        byte[] wakemsg = new byte[]{'W', '$', 'a', 'k'};
        timer.restart();
        byte[] rxbuf = null;
        boolean wait = true;
        while (timer.elapsedMillis() < 5000)
        {
            if (wait)
            {
                try
                {
                    // A failed send is only logged; the next read timeout triggers another send.
                    bleUart.sendData(wakemsg);
                }
                catch (BleIOException e)
                {
                    System.err.println("wakeKey: " + e);
                }
                wait = false;
            }
            if (rxbuf == null)
            {
                rxbuf = bleUart.receiveData(4, 125);
                wait = (rxbuf == null);
            }
            else
            {
                // shift the last four received bytes along to look for the reply
                byte[] rx = bleUart.receiveData(1, 125);
                if (rx != null)
                {
                    rxbuf[0] = rxbuf[1];
                    rxbuf[1] = rxbuf[2];
                    rxbuf[2] = rxbuf[3];
                    rxbuf[3] = rx[0];
                }
                else
                {
                    wait = true;
                }
            }
            if (rxbuf != null && rxbuf[0] == 'r' && rxbuf[1] == 'E' && rxbuf[2] == 'd' && rxbuf[3] == 'Y')
            {
                return;
            }
            // Cancellation is checked on every pass, roughly every 125ms while the key stays
            // silent.
            cancelChecker.CheckCancel();
        }
        throw new DeviceCmdTimeoutEx("Could not wake key");
    }

    /**
     * Drops bytes until MARK_BYTE arrives, within a 10-second total budget. Returns false when a
     * read gets nothing within the remaining time. A link error becomes DeviceCmdFailedEx, the
     * type the retry loops catch.
     */
    private boolean waitForMark()
    {
        timer.restart();
        int remaining = 10000;
        try
        {
            while (remaining > 0)
            {
                byte[] mark = bleUart.receiveData(1, remaining);
                if (mark == null)
                {
                    SupportLog.log("Received null from communication");
                    return false;
                }
                else if (mark[0] == MARK_BYTE)
                {
                    return true;
                }
                // The next read may only wait for what is left of the budget; e.g. after 9800ms
                // only 200ms remain.
                remaining = 10000 - timer.elapsedMillis();
            }
        }
        catch (BleIOException e)
        {
            throw new DeviceCmdFailedEx(e.toString());
        }
        throw new DeviceCmdTimeoutEx("Timed out waiting for mark");
    }

    /**
     * Busy-polls the available-byte count for up to 1 second without sleeping, and leaves any
     * pending bytes for the next read.
     */
    private boolean waitForData()
    {
        timer.restart();
        int remaining = 1000;
        while (remaining > 0)
        {
            if (bleUart.getNumberOfBytesAvailableToReceive() > 0)
            {
                return true;
            }
            remaining = 1000 - timer.elapsedMillis();
        }
        return false;
    }

    /**
     * Each attempt purges input, wakes the key, sends MARK_BYTE plus the serialized command, waits
     * for the mark and reads one response. maxAttempts of zero or less means 3. DeviceCmdFailedEx
     * is rethrown on the last attempt; BleIOException and IllegalStateException are then wrapped
     * in DeviceCmdFailedEx.
     */
    public WebHeadType doCmd(WebHeadType cmd, int maxAttempts)
    {
        byte[] cmdBytes = cmd.ToBytes();
        byte[] data = new byte[cmdBytes.length + 1];
        data[0] = MARK_BYTE;
        System.arraycopy(cmdBytes, 0, data, 1, cmdBytes.length);
        int attempt = 0;
        if (maxAttempts <= 0) maxAttempts = 3;
        while (true)
        {
            attempt++;
            WebHeadType response;
            try
            {
                // Purging first stops stale bytes from an earlier exchange being read as this
                // reply's mark or header.
                bleUart.purgeReceivedData();
                wakeKey();
                bleUart.sendData(data);
                if (!waitForMark()) throw new DeviceCmdTimeoutEx("Timed out waiting for mark");
                response = readResponse();
                if (attempt>1) SupportLog.log("doCmd succeeded after " + attempt + " attempts");
            }
            catch (DeviceCmdFailedEx dcfe)
            {
                if (attempt >= maxAttempts)
                {
                    throw dcfe;
                }
                else
                {
                    SupportLog.log("doCmd retrying due to " + dcfe);
                    continue;
                }
            }
            catch (BleIOException | IllegalStateException ete)
            {
                if (attempt >= maxAttempts)
                {
                    throw new DeviceCmdFailedEx(ete.toString());
                }
                else
                {
                    SupportLog.log("doCmd retrying due to " + ete);
                    continue;
                }
            }
            // The check runs outside the try, so a rejected response throws WrongResponseEx at
            // once without a retry.
            String errReason = responseCheckFunc.checkResponse(cmd, response);
            if(errReason!=null) {
                throw new WrongResponseEx(errReason, summarizeWrongResponse(cmd, response));
            }else{
                return response;
            }
        }
    }

    /**
     * Same framing and retry rules as doCmd, but the key answers twice; the first response is read
     * and CRC-checked but dropped, the second is returned, and no response check is applied.
     */
    public WebHeadType doTwoStepCommand(WebHeadType cmd, int maxAttempts)
    {
        byte[] cmdBytes = cmd.ToBytes();
        byte[] data = new byte[cmdBytes.length + 1];
        data[0] = MARK_BYTE;
        System.arraycopy(cmdBytes, 0, data, 1, cmdBytes.length);
        int attempt = 0;
        if (maxAttempts <= 0) maxAttempts = 3;
        while (true)
        {
            attempt++;
            try
            {
                bleUart.purgeReceivedData();
                wakeKey();
                bleUart.sendData(data);
                if (!waitForMark())
                    throw new DeviceCmdFailedEx("Failed to get first mark");
                // The first response must be read in full so the stream is at the second mark.
                readResponse();
                if (!waitForMark())
                    throw new DeviceCmdFailedEx("Failed to get second mark");
                return readResponse();
            }
            catch (DeviceCmdFailedEx dcfe)
            {
                if (attempt >= maxAttempts)
                {
                    throw dcfe;
                }
                else
                {
                    SupportLog.log("doCmd retrying due to " + dcfe);
                }
            }
            catch (BleIOException | IllegalStateException ete)
            {
                if (attempt >= maxAttempts)
                {
                    throw new DeviceCmdFailedEx(ete.toString());
                }
                else
                {
                    SupportLog.log("doCmd retrying due to " + ete);
                }
            }
        }
    }

    /**
     * A single attempt with no retry; the one response is read and dropped, and any failure goes
     * to the caller.
     */
    public void doSingleStepCommand(WebHeadType cmd)
    {
        byte[] cmdBytes = cmd.ToBytes();
        byte[] data = new byte[cmdBytes.length + 1];
        data[0] = MARK_BYTE;
        System.arraycopy(cmdBytes, 0, data, 1, cmdBytes.length);
        bleUart.purgeReceivedData();
        wakeKey();
        bleUart.sendData(data);
        if (!waitForMark())
            throw new DeviceCmdFailedEx("Failed to get first mark");
        readResponse();
    }

    /**
     * Sends nothing and does not purge or wake, so it reads the next marked message already
     * arriving from the key.
     */
    public WebHeadType getPendingMessage()
    {
        if (!waitForMark())
            throw new DeviceCmdFailedEx("Failed to get first mark");
        return readResponse();
    }

    /**
     * Builds the request as a FlashCmdResponse and runs it with three attempts. Timeout and
     * corrupt-response exceptions that escape are rethrown as DeviceCmdFailedEx with the same
     * message.
     */
    public FlashCmdResponse doCmd(int cmd, int status, int addr, byte[] data) throws DeviceCmdFailedEx, CancelException
    {
        FlashCmdResponse fr = new FlashCmdResponse();
        fr.cmd = cmd;
        fr.status = status;
        fr.addr = addr;
        fr.payload = data;
        try
        {
            return doCmd(fr, 3);
        }
        catch (DeviceCmdTimeoutEx | DeviceCorruptResponseEx e)
        {
            throw new DeviceCmdFailedEx(e.getMessage());
        }
    }

    /**
     * Escapes once before the loop, so every attempt resends the same bytes. There is no wake or
     * mark step; waitForData allows 1 second for the first byte, then receiveFlashResponse reads
     * the reply. maxAttempts of zero or less means 3.
     */
    public FlashCmdResponse doCmd(FlashCmdResponse msg, int maxAttempts) throws CancelException, DeviceCmdFailedEx
    {
        byte[] bytes = msg.toBytes();
        if (maxAttempts <= 0) maxAttempts = 3;
        int attemptsSoFar = 0;
        // Escaping inside the loop would escape the already escaped bytes again on each retry.
        bytes = escapeDataHack(bytes); // we use data hack. poor solution, lol. it use 0x05 as escape character
        while (true)
        {
            attemptsSoFar++;
            try
            {
                bleUart.purgeReceivedData();

                bleUart.sendData(bytes);

                if (!waitForData())
                    throw new DeviceCmdTimeoutEx("Timed out waiting for mark");
                FlashCmdResponse resp = receiveFlashResponse();
                if (attemptsSoFar > 1)
                    SupportLog.log("doCmd succeeded after " + attemptsSoFar + " attempts");
                return resp;
            }
            catch (DeviceCmdFailedEx dcfe)
            {
                // Gives up once attemptsSoFar reaches maxAttempts, so up to maxAttempts tries are
                // made.
                if (attemptsSoFar >= maxAttempts)
                    throw dcfe;
                else
                    SupportLog.log("doCmd retrying due to " + dcfe);
            }
            catch (BleIOException ete)
            {
                // On the last attempt a link error becomes DeviceCmdFailedEx, so callers see one
                // failure type.
                if (attemptsSoFar >= maxAttempts)
                    throw new DeviceCmdFailedEx(ete.toString());
                else
                    SupportLog.log("doCmd retrying due to " + ete);
            }
        }
    }

    /**
     * Sets the high bit of payload[0] in the caller's array, so payload must not be empty. It then
     * puts 0x05 before every '$', '-' and 0x05 byte. The first byte is never escaped, since all
     * three are below 0x80. Example: {01, '$', 05} gives 81 05 24 05 05.
     */
    private byte[] escapeDataHack(byte[] payload)
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        payload[0] |= 0x80;
        for (byte b : payload)
        {
            if (b == '$' || b == '-' || b == '\005')
            {
                bo.write('\005');
            }
            bo.write(b);
        }
        return bo.toByteArray();
    }

    /**
     * Builds the detail text for WrongResponseEx from the hex cmd and status of the request and
     * the reply, plus the reply's LastCmd.
     */
    private String summarizeWrongResponse(WebHeadType cmd, WebHeadType response)
    {
        return "Sent Cmd 0x" + Integer.toHexString(cmd.Cmd) + ", Status 0x" + Integer.toHexString(cmd.Status)
                +"; Got Cmd 0x" + Integer.toHexString(response.Cmd) + ", Status 0x" + Integer.toHexString(response.Status)
                +", LastCmd 0x" + Integer.toHexString(response.LastCmd);
    }

    /**
     * Must be called before the WebHeadType doCmd, which calls this function on every response it
     * reads.
     */
    public void setCheckResponseFunc(ResponseCheckFunc responseCheckFunc) {
        this.responseCheckFunc = responseCheckFunc;
    }
}
