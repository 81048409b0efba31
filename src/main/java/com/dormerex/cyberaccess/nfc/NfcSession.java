/*
 * Handles an HCE session. executeSession takes the door identifier from the incoming packet and
 * finds the door and its server; if both exist, it passes the packet to openDoor as the challenge.
 * On a success status, openDoor builds the unframed HCE reply and sends it through
 * NfcCommandSender; other statuses only show a message. executeSession must run before openDoor
 * because it sets doorName and the static server that openDoor reads.
 */
package com.dormerex.cyberaccess.nfc;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.nfc.hce_service.NfcCommandSender;
import com.dormerex.standalone.Util;

import java.io.IOException;

public class NfcSession {

    final ProcessNfcCommunication communication;
    /**
     * Static, so one value is shared by every NfcSession. Each executeSession call overwrites it,
     * with null when no door matched.
     */
    private static ServerData server;
    private final NfcCommandSender sender;
    private String doorName;

    public NfcSession(NfcCommandSender sender, ProcessNfcCommunication communication)
    {
        this.sender = sender;
        this.communication = communication;
    }

    public void executeSession(NfcCmdCode cmd, byte[] rawPacket) throws IOException
    {
        System.out.println("*** initial: " + cmd.name() + ", " + rawPacket.length + " bytes");

        // The slice of rawPacket between offsets 11 and 15 becomes a hex string. It serves as the
        // lookup key and, later, as the base-16 door number in the signed reply.
        doorName = Util.bytes2hex(Util.slice(rawPacket,11,15));
        SupportLog.log("Looking for NFC item: " + doorName);
        ItemData door = communication.getItemData(doorName);
        // The server is looked up only for a door that was found.
        server = door != null ? communication.getSpecificServer(door) : null;
        if(door != null && server == null)
            {
                communication.showNfcMessage(I18N._T(R.string.could_not_find_server));
                return;
            }
        if (door != null)
        {
            communication.showNfcMessageShort(I18N._T(R.string.opening, door.publicName));
            openDoor(rawPacket);
        }
        else{
            communication.showNfcMessage(I18N._T(R.string.not_found, "Door"));
        }
    }

    /**
     * Reads the same layout as NfcDoorCommunication: status at byte 0, device ID at 4..7 and
     * challenge at 16..31.
     */
    private void openDoor(byte[] challenge) throws IOException {

        byte paChallengeStatus = challenge[0];

        switch (paChallengeStatus) {
            case 0: { // success
                // copy the device ID and the challenge out of the packet
                byte[] CommID = new byte[4];
                int challenge_len = 16;
                int offset = 16;
                System.arraycopy(challenge, 4, CommID, 0, 4);
                byte[] challenge_CommID = new byte[16];
                System.arraycopy(challenge, offset, challenge_CommID, 0, challenge_len);

                // Uses the HCE form, which has no command or sequence header and takes the serial
                // from settings.
                byte[] response = communication.makeRespondToPacketHCE(CommID, challenge_CommID, server, doorName);
                sender.doNfcCommand(NfcCmdCode.PaRespondChallenge, response);
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex) {
                    // Restores the interrupt flag so code above this call can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                break;
            }
            case 2: { // already verified
                break;
            }
            default:{
                // Shows the raw status number rather than a decoded error string.
                communication.showNfcMessage(I18N._T(R.string.complete_challenge_failed, paChallengeStatus));
            }

        }
    }
}
