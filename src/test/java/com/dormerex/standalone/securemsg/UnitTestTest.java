package com.dormerex.standalone.securemsg;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UnitTestTest {
    /** The secure-message self-test; any failed check throws and fails this test. */
    @Test
    public void selfTestPasses() {
        new UnitTest().runAllTests();
    }

    /** A handshake message too short for type, metadata, rand and MAC is refused as malformed. */
    @Test
    public void aShortHandshakeMessageIsRefused() {
        assertThrows(SecureMsgEx.class, () -> HandshakeMsg.verify(new byte[20], new byte[16]));
        assertThrows(SecureMsgEx.class, () -> HandshakeMsg.getMetadata(new byte[20]));
    }
}
