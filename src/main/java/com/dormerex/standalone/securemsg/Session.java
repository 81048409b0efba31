/*
 * Runs a three-message handshake over a pre-shared key, then encrypts and authenticates messages
 * in both directions. The initiator calls handshake1, the responder answers with handshake2, and
 * the initiator finishes with handshake3. Both sides then hold the same encryption and MAC keys
 * from deriveSession, with their two directional counters swapped. encrypt and decrypt require a
 * finished handshake. Each message carries the low 32 bits of the sender's counter, and the
 * receiver rejects any counter below what it has already accepted. The shared key and local rand
 * are dropped once the handshake completes.
 */
package com.dormerex.standalone.securemsg;

import com.dormerex.standalone.crypto.AesCipher;
import com.dormerex.standalone.crypto.AesCmac;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

import java.security.SecureRandom;

import static com.dormerex.standalone.Util.cat;
import static com.dormerex.standalone.Util.concatMany;
import static com.dormerex.standalone.Util.constantTimeCompare;
import static com.dormerex.standalone.Util.deepCopy;
import static com.dormerex.standalone.Util.hmac_sha256;
import static com.dormerex.standalone.Util.slice;

public class Session {

    /**
     * minimum size of the metadata in handshake packets
     */
    static final int minMetaSize = 1;
    /**
     * MAC length in bytes on the wire, used for both handshake and encrypted messages; the CMAC
     * output is cut to this length.
     */
    static final int macSize = 12;
    /**
     * The counters are 16-byte AES-CTR blocks. Their top 12 bytes come from the handshake, and the
     * low 4 bytes count the blocks already used in that direction.
     */
    private byte[] sharedKey, myRand, myCounter, yourCounter;
    private AesCipher encKey, macKey;

    public Session(byte[] sharedKey) throws SecureMsgEx {
        // Only 16- or 32-byte keys are accepted; deriveSession sizes both session keys from this
        // length.
        if (sharedKey.length != 16 && sharedKey.length != 32) {
            throw new SecureMsgEx("invalid sharedKey length");
        }
        this.sharedKey = sharedKey;
    }

    /**
     * true if handshaking is done
     */
    public boolean isReady() {
        return encKey != null && macKey != null;
    }

    private static byte[] rand16() {
        byte[] a = new byte[16];
        new SecureRandom().nextBytes(a);
        return a;
    }

    /** for access to internal variables in unit tests */
    Object getPrivate(int id) {
        switch (id) {
            case 1:
                return encKey;
            case 2:
                return macKey;
            case 3:
                return myCounter;
            case 4:
                return yourCounter;
        }
        throw new IllegalArgumentException();
    }

    /** @return the lower bits of the receiving or sending counter, as an int. Used for tests & statistics */
    int getCounterInt(boolean sending) {
        // The low bits range over 0..2^32-1, so values above Integer.MAX_VALUE come out negative
        // after the int cast.
        return (int) getCounterLowBits(sending ? myCounter : yourCounter);
    }

    public byte[] handshake1() {
        // The default metadata is one zero byte, the minimum create() accepts.
        return handshake1(new byte[minMetaSize]);
    }


    /** @param metadata custom info that will be sent in the handshake (not encrypted) */
    public byte[] handshake1(byte[] metadata) {
        // Refused once keys exist. Calling it again before handshake3 replaces myRand, so only the
        // latest msg1 can be completed.
        if (encKey != null) {
            throw new SecureMsgEx(SecureMsgEx.ErrWrongState);
        }
        this.myRand = rand16();

        HandshakeMsg t = new HandshakeMsg();
        t.msgType = MsgType.Handshake1;
        t.rand = this.myRand;
        t.metadata = metadata;
        return t.create(sharedKey);
    }

    private void onHandshakeComplete() {
        // With sharedKey and myRand cleared, no further handshake can run on this session, and
        // handshake3's myRand check fails.
        this.myRand = null;
        this.sharedKey = null;
    }

    public byte[] handshake2(byte[] msg1) {
        return handshake2(msg1, new byte[minMetaSize]);
    }

    /** @return final handshake msg to be sent to peer */
    public byte[] handshake2(byte[] msg1, byte[] metadata) {
        if (encKey != null) {
            throw new SecureMsgEx(SecureMsgEx.ErrWrongState);
        }
        // verify throws on a wrong MAC, so a peer with a different shared key is stopped here,
        // before any key derivation.
        HandshakeMsg t = HandshakeMsg.verify(msg1, sharedKey);
        if (t.msgType != MsgType.Handshake1) {
            throw new SecureMsgEx("wrong msg type");
        }
        this.myRand = rand16();
        // The responder passes its own rand first. handshake3 also passes the responder's rand
        // first, so both sides derive identical keys.
        deriveSession(myRand, t.rand, false);

        HandshakeMsg ret = new HandshakeMsg();
        ret.msgType = MsgType.Handshake2;
        ret.rand = myRand;
        ret.metadata = metadata;

        // The reply is signed with sharedKey before onHandshakeComplete clears it.
        byte[] res = ret.create(sharedKey);
        onHandshakeComplete();
        return res;
    }

    public void handshake3(byte[] msg2) {
        // Requires that handshake1 has set myRand and that no handshake has finished yet.
        if (myRand == null || encKey != null) {
            throw new SecureMsgEx(SecureMsgEx.ErrWrongState);
        }
        HandshakeMsg t = HandshakeMsg.verify(msg2, sharedKey);
        if (t.msgType != MsgType.Handshake2) {
            throw new SecureMsgEx("wrong msg type");
        }
        deriveSession(t.rand, myRand, true);
        onHandshakeComplete();
    }

    /** set low 32 bits in counter */
    static void setCounterLowBits(byte[] counter, long x) {
        // Writes bytes 12..15 big-endian; for example, 0x98765432 becomes 98 76 54 32. Bits of x
        // above 32 are dropped.
        counter[12] = (byte) ((x >> 24) & 0xff);
        counter[13] = (byte) ((x >> 16) & 0xff);
        counter[14] = (byte) ((x >> 8) & 0xff);
        counter[15] = (byte) ((x) & 0xff);
    }

    /** get low 32 bits in counter */
    static long getCounterLowBits(byte[] counter) {
        // Each byte is masked with 0xff to stop sign extension, so the result is always in
        // 0..0xFFFFFFFF.
        return ((long) (counter[12] & 0xff) << 24) |
                ((long) (counter[13] & 0xff) << 16) |
                ((long) (counter[14] & 0xff) << 8) |
                ((long) (counter[15] & 0xff));
    }

    /**
     * @param myRand   rand from the handshake2 message (Bob's)
     * @param yourRand rand from the handshake1 message (Alice's)
     * @param meAlice  true if PoV is Alice.
     */
    void deriveSession(byte[] myRand, byte[] yourRand, boolean meAlice) {
        if (myRand.length != 16 || yourRand.length != 16) {
            throw new IllegalArgumentException("invalid rand size");
        }
        final int keySize = sharedKey.length;

        // x is 32 bytes of HMAC-SHA256 keyed by the shared key over the responder's rand followed
        // by the initiator's rand.
        byte[] x = hmac_sha256(sharedKey, cat(myRand, yourRand));
        // With a 16-byte key, encKey is x[0..16) and macKey is x[16..32). A 32-byte key uses all
        // of x for encKey, so macKey comes from a second HMAC over the rands in swapped order.
        encKey = new AesCipher(slice(x, 0, keySize));

        macKey = new AesCipher(keySize > 16 ?
                slice(hmac_sha256(sharedKey, cat(yourRand, myRand)), 0, keySize) :
                slice(x, 16));


        // The counters are keyed by the responder's rand, not by the shared key. The 32-byte
        // result splits into two 16-byte starting blocks, one per direction.
        byte[] counters = hmac_sha256(myRand, yourRand);
        byte[] counter1 = slice(counters, 0, 16);
        byte[] counter2 = slice(counters, 16);
        // The initiator sends on the second half and the responder on the first, so each side's
        // myCounter equals the other side's yourCounter.
        if (meAlice) {
            this.myCounter = counter2;
            this.yourCounter = counter1;
        } else {
            this.myCounter = counter1;
            this.yourCounter = counter2;
        }
        // Zeroing the low 32 bits makes both directions start counting blocks at 0.
        setCounterLowBits(this.myCounter, 0);
        setCounterLowBits(this.yourCounter, 0);
    }

    private static int numBlocks(byte[] text) {
        // Also counts one block past the last full block: 0-15 bytes give 1, 16-31 give 2 and 32
        // gives 3. Both counters advance by this amount.
        return text.length / 16 + 1;
    }

    public byte[] encrypt(byte[] text) {
        if (!isReady()) {
            throw new SecureMsgEx("session not ready");
        }
        final int textLength = text.length;
        // Layout is a type byte, a 4-byte little-endian counter, the ciphertext and a 12-byte MAC;
        // a 13-byte text gives 30 bytes.
        final int msgSize = minMetaSize + 4 + textLength + macSize;
        byte[] msg = new byte[msgSize];

        msg[0] = MsgType.EncryptedMessage;

        // CTR runs on a copy, so myCounter still holds the starting block when the MAC is computed
        // below.
        byte[] counter = deepCopy(myCounter);
        long counterLowBits = Session.getCounterLowBits(counter);
        if (counterLowBits < 0 | counterLowBits > 0x00000000FFFF0000L) {
            /*
             * Only reached after about 2^32 blocks have been sent;
             * refuse instead of letting the counter wrap around.
             */
            throw new SecureMsgEx("counter near overflow");
        }
        // Only the low 32 bits travel on the wire; the receiver rebuilds the full block from its
        // own copy of the high 12 bytes.
        LittleEndian.writeUInt32(counterLowBits, msg, minMetaSize);

        // Copied because CTR works in place, and the caller's plaintext must not be overwritten.
        text = deepCopy(text);
        encKey.CTR(counter, text, 0, text.length);
        System.arraycopy(text, 0, msg, minMetaSize + 4, text.length);

        // mac

        byte[] signedPart = concatMany(new byte[]{msg[0]}, myCounter, text);
        // The MAC covers the type byte, the full 16-byte starting counter and the ciphertext. A
        // changed counter field on the wire therefore fails the check.
        byte[] mac = AesCmac.cmac(macKey, signedPart);
        // Only the first 12 CMAC bytes are copied into the tail.
        System.arraycopy(mac, 0, msg, minMetaSize + 4 + textLength, macSize);

        // Advances by the blocks this message may use, so the next message's keystream starts past
        // this one.
        setCounterLowBits(myCounter, counterLowBits + numBlocks(text));
        return msg;
    }


    public byte[] decrypt(byte[] msg) {
        if (!isReady()) {
            throw new SecureMsgEx("session not ready");
        }
        // 17 bytes is the type byte plus the 4-byte counter plus the 12-byte MAC, which means an
        // empty ciphertext.
        if (msg.length < 17 || msg[0] != MsgType.EncryptedMessage) {
            throw new SecureMsgEx("corrupt message");
        }

        // get msgCounter = msg[1..5]
        long msgCounter = LittleEndian.readUInt32(msg, minMetaSize);
        if (msgCounter < getCounterLowBits(yourCounter)) {
            /*
             * one of the following:
             *
             * - an attacker has re-transmitted an older message (security breach)
             * - I misplaced your counter (minor bug)
             * - you misplaced my counter (minor bug)
             */
            throw new SecureMsgEx(SecureMsgEx.ErrReplay);
        }

        // Rebuilds the sender's starting block from the local high 12 bytes and the wire counter.
        // yourCounter itself only moves after the MAC passes.
        byte[] oldYourCounter = deepCopy(yourCounter);
        setCounterLowBits(oldYourCounter, msgCounter);

        // slice arrays
        int macStartIndex = msg.length - macSize;
        byte[] text = slice(msg, minMetaSize + 4, macStartIndex);
        byte[] macFromMsg = slice(msg, macStartIndex);

        // calculate expected mac, compare
        byte[] signedPartActual = concatMany(new byte[]{msg[0]}, oldYourCounter, text);
        // Uses the same signed layout as encrypt, so a tampered counter field gives a different
        // block and fails here.
        byte[] macActual = slice(AesCmac.cmac(macKey, signedPartActual), 0, macSize);
        if (!constantTimeCompare(macActual, macFromMsg)) {
            throw new SecureMsgEx(SecureMsgEx.ErrMACFail);
        }

        // decrypt cipher text
        encKey.CTR(oldYourCounter, text, 0, text.length);

        // Jumps to just past this message. Gaps from lost messages are allowed, but any earlier
        // counter is later rejected as a replay.
        setCounterLowBits(yourCounter, msgCounter + numBlocks(text));
        return text;
    }
}
