/*
 * Runs the online flash-access calls against StandInServer in WorkerThread's order. The steps are:
 * register a device, set a new PIN, verify right and wrong PINs, then ask a fresh
 * FlashAccessWebService for lock 201. The fresh instance finds the PIN only because it was written
 * to KeyValuePrefs beforehand. The granted code is compared with an HMAC computed locally from the
 * account's guid.
 */
package com.dormerex.cyberaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.flash_access.classes.LockAccess;
import com.dormerex.common.flash_access.exceptions.FlashLockEx;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.StandInServer;
import standin.StandInTrust;

/** Flash access against the stand-in web server, in the order WorkerThread calls FlashAccessWebService. */
@RunWith(RobolectricTestRunner.class)
public class FlashAccessOnlineTest {
    private static final String SERIAL = "c1A2B3C4D";
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        StandInTrust.install();
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The code the account's guid gives item 201 for the 15-minute quarter starting at the given second. */
    private String flashcode(JsonObject account, long quarter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(account.get("guid").getAsString()), "HmacSHA256"));
        byte[] code = mac.doFinal(("201:" + quarter).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(code, 0, 3);
    }

    @Test
    public void newPinThenOnlineAccessGrantsTheServersFlashCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KeyValuePrefs prefs = new KeyValuePrefs(context);
        prefs.setCommunicatorSerial(SERIAL);
        JsonObject account = server.account("DEMO");
        String secret = account.getAsJsonObject("persons").getAsJsonObject("1001").get("secret").getAsString();
        ServerData sd = new ServerData();
        sd.accountName = "DEMO";
        sd.address = server.address();
        // Only the token, address and account name are set; the service needs no more for these
        // calls.
        sd.token = new CellnodeWebService("DEMO", server.address(), SERIAL).issueDevice(1001, secret).authToken;

        // Person 1001 needs a PIN and has none: WorkerThread sets a new one and keeps it in prefs.
        FlashAccessWebService noPin = new FlashAccessWebService(sd, prefs, context);
        assertTrue(noPin.setNewPin("4711"));
        // Writes the PIN to prefs, as WorkerThread does, so the later instance can send it.
        prefs.setFlashAccessPin("4711");
        // A wrong PIN throws, and its error code is "invalid_pin".
        FlashLockEx wrong = assertThrows(FlashLockEx.class, () -> noPin.verifyPin("4712"));
        assertEquals("invalid_pin", wrong.getFlashLockError().getCode());
        assertTrue(noPin.verifyPin("4711"));

        // The next event builds a new instance, which reads the PIN from prefs and asks for lock 201.
        long before = Instant.now().getEpochSecond() / 900 * 900;
        LockAccess access = new FlashAccessWebService(sd, prefs, context).accessLock(201);
        long after = Instant.now().getEpochSecond() / 900 * 900;
        assertEquals("GRANTED", access.getAccess());
        assertTrue(List.of(flashcode(account, before), flashcode(account, after)).contains(access.getFlashCode()));
    }
}
