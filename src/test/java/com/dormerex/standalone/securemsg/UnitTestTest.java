package com.dormerex.standalone.securemsg;

import org.junit.Test;

public class UnitTestTest {
    /** The secure-message self-test; any failed check throws and fails this test. */
    @Test
    public void selfTestPasses() {
        new UnitTest().runAllTests();
    }
}
