/*
 * Self-contained test driver for the secure-messaging code; main runs every test in order and
 * prints a final line once all have returned. It checks handshake encoding against a fixed vector,
 * the counter bit helpers, and key derivation against fixed outputs. It also runs the full
 * handshake between two sessions, two-way traffic and 32-byte keys. Further tests cover rejection
 * of tampered, replayed and truncated messages, counter advance per message length, skipped
 * messages and handshake metadata. Assertions and byteSeq come from TestBase; testCounterBits
 * shows byteSeq(n, s) yields n bytes counting up from s.
 */
package com.dormerex.standalone.securemsg;

import com.dormerex.standalone.TestBase;
import com.dormerex.standalone.crypto.AesCipher;

import static com.dormerex.standalone.Util.bytes2hex;
import static com.dormerex.standalone.Util.parseHex;
import static com.dormerex.standalone.Util.slice;
import static com.dormerex.standalone.securemsg.Session.getCounterLowBits;
import static com.dormerex.standalone.securemsg.Session.setCounterLowBits;

public class UnitTest extends TestBase {
    public static void main(String[] args) {
        new UnitTest().runAllTests();
    }

    /**
     * Compares a cipher with one built from raw key bytes.
     */
    void assertSameAESKey(AesCipher a, byte[] b) {
        assertSameAESKey(a, new AesCipher(b));
    }

    void assertSameAESKey(AesCipher a, AesCipher b) {
        // The ciphers are compared by encrypting an all-zero block with each and comparing the two
        // results.
        byte[] acipher = new byte[16], bcipher = new byte[16];
        a.encryptBlock(acipher);
        b.encryptBlock(bcipher);
        assertEqual(acipher, bcipher);
    }

    @Override
    public void runAllTests() {
        testHandshakeMsg();
        testCounterBits();
        testDeriveKeys();
        testSessionHandshake();
        testSendingMessages();
        test256bitKey();
        testMessageErrors();
        testCounterIncrement();
        testLostMessages();
        testMetadata();
        System.out.println("ALL PASSED");
    }

    /*--[ Tests ]--*/

    void testCounterBits() {
        // byteSeq(16, 0xA0) is A0..AF, so bytes 12..15 read big-endian give 0xACADAEAF.
        byte[] t = byteSeq(16, 0xA0);
        long n = getCounterLowBits(t);
        assertTrue(n == 0xACADAEAFL);

        // Setting the low bits must leave bytes 0..11 untouched.
        setCounterLowBits(t, 0x98765432L);
        assertEqual("A0A1A2A3A4A5A6A7A8A9AAAB98765432", bytes2hex(t));
        assertTrue(getCounterLowBits(t) == 0x98765432L);
    }

    void testHandshakeMsg() {
        // type 0x99, metadata b0...bc, rand a0...af, plus 12-byte mac
        byte[] v = parseHex("99b0b1b2b3b4b5b6b7b8b9babbbca0a1a2a3a4a5a6a7a8a9aaabacadaeaf7ead3eb61753910c8a06aa25");
        // shared key c0...cf
        byte[] testSharedSecret = byteSeq(16, 0xc0);

        // Type 0x99 is not one Session uses; verify checks only the layout, the rand and the MAC,
        // not the type.
        HandshakeMsg t = HandshakeMsg.verify(v, testSharedSecret);

        assertEqual(t.msgType & 0xff, 0x99);
        assertEqual(t.metadata, byteSeq(13, 0xb0));
        assertEqual(t.rand, byteSeq(16, 0xa0));
        // Re-encoding the decoded fields must reproduce the exact bytes, MAC included.
        assertEqual(t.create(testSharedSecret), v);

        // Changing one key byte must fail the MAC with ErrWrongSharedSecret; the byte is restored
        // afterwards.
        testSharedSecret[3]++;
        try {
            HandshakeMsg.verify(v, testSharedSecret);
            shouldNotReachHere();
        } catch (SecureMsgEx e) {
            assertEqual(e.getMessage(), SecureMsgEx.ErrWrongSharedSecret);
        }
        testSharedSecret[3]--;
    }

    void testDeriveKeys() {
        byte[] aliceRand = byteSeq(16, 0xa9);
        byte[] bobRand = byteSeq(16, 0x33);

        Session alice = new Session(byteSeq(16, 0x01));

        // Called directly with fixed rands and meAlice false, so this session takes the
        // responder's counter halves despite its name.
        alice.deriveSession(aliceRand, bobRand, false);

        byte[] encKey = parseHex("4fc0905b9566a1e49814579dfa9ff9cb");
        assertSameAESKey((AesCipher) alice.getPrivate(1), encKey);

        byte[] macKey = parseHex("029eb2ad1486ab46c3806266a49279b2");
        assertSameAESKey((AesCipher) alice.getPrivate(2), macKey);

        // Both expected counters end in four zero bytes because deriveSession zeroes the low 32
        // bits.
        byte[] counter = parseHex("fcfdcd29f7797538de8f1ea800000000");
        assertEqual((byte[]) alice.getPrivate(3), counter);
        byte[] yourCounter = parseHex("2a22aaabea0cebff1c77673400000000");
        assertEqual((byte[]) alice.getPrivate(4), yourCounter);

        byte[] testText = byteSeq(13, 0x01);
        byte[] msg = alice.encrypt(testText);
        // The counter field is 00000000 for the first message, and a 13-byte text gives 1+4+13+12
        // = 30 bytes.
        assertEqual("03000000007CD8C8AFA3E77C0B57C41E8999D4D24D6FDFD36FA9779BB26F", bytes2hex(msg));

        // A 32-byte key takes the second-HMAC macKey path, checked against its own expected keys.
        alice = new Session(byteSeq(32, 0x01));
        alice.deriveSession(aliceRand, bobRand, false);
        byte[] encKeyb = parseHex("3ff8b2c1331ef3c804660df294bf78d753bc2f6c916a09f7c8b39cb299652942");
        assertSameAESKey((AesCipher) alice.getPrivate(1), encKeyb);
        byte[] macKeyb = parseHex("57fe788c7f0f66d0ec752bd1d021935451945d56b6b821fbee3e9d72ff566360");
        assertSameAESKey((AesCipher) alice.getPrivate(2), macKeyb);
    }

    void testSessionHandshake() {
        // success scenario
        byte[] sharedKey = byteSeq(16, 1);
        Session alice = new Session(sharedKey);
        Session bob = new Session(sharedKey);

        assertFalse(alice.isReady());
        assertFalse(bob.isReady());
        // Bob is ready right after handshake2, and Alice only after handshake3.
        byte[] msg2 = bob.handshake2(alice.handshake1());
        assertTrue(bob.isReady());
        assertFalse(alice.isReady());
        alice.handshake3(msg2);
        assertTrue(alice.isReady());

        assertSameAESKey((AesCipher) alice.getPrivate(1), (AesCipher) bob.getPrivate(1));
        assertSameAESKey((AesCipher) alice.getPrivate(2), (AesCipher) bob.getPrivate(2));
        // Each side's send counter must equal the other side's receive counter.
        assertEqual((byte[]) alice.getPrivate(3), (byte[]) bob.getPrivate(4));
        assertEqual((byte[]) alice.getPrivate(4), (byte[]) bob.getPrivate(3));

        // The keys differ in one byte, so Bob's handshake2 must fail with ErrWrongSharedSecret.
        alice = new Session(byteSeq(16, 1));
        sharedKey = byteSeq(16, 1);
        sharedKey[3]++;
        bob = new Session(sharedKey);

        byte[] m1 = alice.handshake1();
        try {
            bob.handshake2(m1);
            shouldNotReachHere();
        } catch (SecureMsgEx e) {
            assertEqual(e.getMessage(), SecureMsgEx.ErrWrongSharedSecret);
        }
    }

    void testSendingMessages() {
        AliceBob s = new AliceBob();

        byte[] t1 = byteSeq(9, 1);
        byte[] ciphertext = s.alice.encrypt(t1);
        assertEqual(s.bob.decrypt(ciphertext), t1);

        byte[] t2 = byteSeq(23, 1);
        byte[] ciphertext2 = s.bob.encrypt(t2);
        assertEqual(s.alice.decrypt(ciphertext2), t2);

        // Lengths 0..999 cross many block boundaries, checking that both directions keep their
        // counters in step.
        for (int i = 0; i < 1000; i++) {
            byte[] testText = byteSeq(i, 1);
            byte[] ciphertextA = s.alice.encrypt(testText);
            assertEqual(s.bob.decrypt(ciphertextA), testText);

            byte[] ciphertextB = s.bob.encrypt(testText);
            assertEqual(s.alice.decrypt(ciphertextB), testText);
        }
    }

    void test256bitKey() {
        byte[] testText = byteSeq(9, 1);

        // A 32-byte shared key exercises the second-HMAC macKey path end to end.
        AliceBob s = new AliceBob(32);

        byte[] ciphertext = s.alice.encrypt(testText);
        assertEqual(s.bob.decrypt(ciphertext), testText);
    }

    void testMessageErrors() {
        AliceBob s = new AliceBob();

        byte[] t = byteSeq(9, 1);
        byte[] v = s.alice.encrypt(t);

        // change a byte in cipherText
        v[10]++;
        // A 9-byte text gives a 26-byte message with the ciphertext in bytes 5..13, so byte 10 is
        // ciphertext and the MAC check fails.
        try {
            s.bob.decrypt(v);
            shouldNotReachHere();
        } catch (SecureMsgEx e) {
            assertEqual(e.getMessage(), SecureMsgEx.ErrMACFail);
        }

        // change every byte of the message
        for (int i = 0, l = v.length; i < l; i++) {
            // A fresh message is built each time, since failed decrypts leave Bob's counter
            // unchanged. Any SecureMsgEx counts: byte 0 fails the type check, and the other bytes
            // fail the MAC or the replay test.
            byte[] v0 = s.alice.encrypt(byteSeq(9, 1));
            v0[i]++;
            try {
                s.bob.decrypt(v0);
                shouldNotReachHere();
            } catch (SecureMsgEx e) {
            }
        }

        // re-transmit same packet
        byte[] ciphertext = s.alice.encrypt(byteSeq(9, 1));
        s.bob.decrypt(ciphertext);
        try {
            // Bob has already moved past this counter, so the second decrypt is a replay.
            s.bob.decrypt(ciphertext);
            shouldNotReachHere();
        } catch (SecureMsgEx e) {
            assertEqual(e.getMessage(), SecureMsgEx.ErrReplay);
        }

        // send truncated packets
        for (int i = 0, l = ciphertext.length; i < l; i++) {
            // Prefixes of 0..25 bytes are tried. Those under 17 fail the length check, and the
            // rest read the MAC from the wrong place.
            byte[] v0 = s.alice.encrypt(byteSeq(9, 1));
            byte[] v1 = slice(v0, 0, i);
            try {
                s.bob.decrypt(v1);
                shouldNotReachHere();
            } catch (SecureMsgEx e) {
            }
        }
    }

    /**
     * Returns how far one message of msgLength bytes advanced Alice's send counter, and checks
     * that Bob's receive counter ends at the same value.
     */
    private int counterDiff(AliceBob s, int msgLength) {
        int a = s.alice.getCounterInt(true);
        byte[] c = s.alice.encrypt(byteSeq(msgLength, 1));
        int b = s.alice.getCounterInt(true);

        s.bob.decrypt(c);
        int bobCounter = s.bob.getCounterInt(false);
        assertEqual(bobCounter, b);
        return b - a;
    }

    void testCounterIncrement() {
        AliceBob s = new AliceBob();

        // Follows numBlocks: 0-15 bytes advance 1 block, 16-31 advance 2 and 32 advances 3.
        assertEqual(1, counterDiff(s, 0));
        assertEqual(1, counterDiff(s, 1));
        assertEqual(1, counterDiff(s, 13));
        assertEqual(1, counterDiff(s, 15));
        assertEqual(2, counterDiff(s, 16));
        assertEqual(2, counterDiff(s, 17));
        assertEqual(2, counterDiff(s, 31));
        assertEqual(3, counterDiff(s, 32));
    }

    void testLostMessages() {
        AliceBob s = new AliceBob();
        byte[] lastLostMsg = null;

        // Every third message, starting with the first, is held back. Once a later one is
        // decrypted, the held message's counter is below Bob's and must be rejected as a replay.
        for (int i = 0; i < 100; i++) {
            byte[] plainText = byteSeq(20, 1);
            byte[] ciphertext = s.alice.encrypt(plainText);
            if (i % 3 == 0) {
                lastLostMsg = ciphertext;
            } else {
                s.bob.decrypt(ciphertext);
                try {
                    s.bob.decrypt(lastLostMsg);
                    shouldNotReachHere();
                } catch (SecureMsgEx e) {
                    assertEqual(e.getMessage(), SecureMsgEx.ErrReplay);
                }
            }
        }
    }

    void testMetadata() {
        // success scenario
        byte[] sharedKey = byteSeq(16, 1);
        Session alice = new Session(sharedKey);
        Session bob = new Session(sharedKey);

        // Metadata of two different lengths shows the split follows the total length; it is read
        // back through MsgType without a MAC check.
        byte[] alicesMetadata = byteSeq(33, 1);
        byte[] bobsMetadata = byteSeq(7, 99);

        byte[] msg1 = alice.handshake1(alicesMetadata);
        assertTrue(MsgType.getMessageType(msg1) == MsgType.Handshake1);
        assertEqual(MsgType.getHandshakeMetadata(msg1), alicesMetadata);

        byte[] msg2 = bob.handshake2(msg1, bobsMetadata);
        assertTrue(MsgType.getMessageType(msg2) == MsgType.Handshake2);
        assertEqual(MsgType.getHandshakeMetadata(msg2), bobsMetadata);
        alice.handshake3(msg2);


        // with default metadata
        Session another = new Session(sharedKey);
        byte[] msg = another.handshake1();

        assertTrue(MsgType.getMessageType(msg) == MsgType.Handshake1);
        assertEqual(MsgType.getHandshakeMetadata(msg), new byte[Session.minMetaSize]);
    }


    /**
     * Two sessions on a shared key of the given length that have finished the three-message
     * handshake, ready to encrypt and decrypt.
     */
    static class AliceBob {
        Session alice, bob;

        AliceBob(int keySize) {
            byte[] sharedKey = byteSeq(keySize, 1);
            alice = new Session(sharedKey);
            bob = new Session(sharedKey);

            final byte[] initMessage = alice.handshake1();
            final byte[] bobsBadge = bob.handshake2(initMessage);
            alice.handshake3(bobsBadge);
        }

        AliceBob() {
            // Defaults to a 16-byte key.
            this(16);
        }
    }
}
