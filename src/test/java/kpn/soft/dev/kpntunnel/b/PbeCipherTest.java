package kpn.soft.dev.kpntunnel.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class PbeCipherTest {

    @Test
    public void decryptGivesTheTextBackOnlyWithThePassword() throws Exception {
        // the device's provider: the JVM's own takes no 9-byte salt
        Security.removeProvider("BC");
        // Position 1 puts BC ahead of the JVM's own providers.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        String sealed = new PbeCipher("right").encrypt("ssh.example:22");
        assertNotEquals("ssh.example:22", sealed);
        assertEquals("ssh.example:22", new PbeCipher("right").decrypt(sealed));
        // A wrong password may throw or may give other text; either passes. A match fails, because
        // AssertionError is not caught.
        try {
            assertNotEquals("ssh.example:22", new PbeCipher("wrong").decrypt(sealed));
        } catch (GeneralSecurityException expected) {
        }
    }
}
