package com.dormerex.cyberaccess.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android would, under Robolectric (its host here), and prints the main
 * screen: the stand-in server on 127.0.0.1 (port -Dport, default 8443), MainActivity through the
 * manifest's LAUNCHER intent, then the registration link given as -Dlink (handed over through the
 * manifest's VIEW filter, as the system does for a tapped link). Not part of the test suite; run:
 *   mvn -B test -Dtest=StartApp -Dlink='https://localhost/register?s=localhost:8443&a=DEMO&pID=1001&id=K7QX2M9P'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(Integer.getInteger("port", 8443));
        try {
            host.launch();
            String link = System.getProperty("link");
            if (link != null && !link.isEmpty()) {
                host.open(link);
            }
            System.out.println(host.screen());
        } finally {
            host.close();
        }
    }
}
