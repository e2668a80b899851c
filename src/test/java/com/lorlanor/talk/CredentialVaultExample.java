package com.lorlanor.talk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app that calls the vault, with -Dauthority and -Dsecret; see the README. Its name keeps
 * it out of surefire's default includes, so `mvn -B test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialVaultExample {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        try {
            CredentialVault vault =
                    new CredentialVault(RuntimeEnvironment.getApplication(), System.getProperty("authority"));
            vault.save(System.getProperty("secret", "").getBytes(StandardCharsets.UTF_8));
            System.out.println("read back: " + new String(vault.load(), StandardCharsets.UTF_8));
            vault.delete();
            System.out.println("after remove, load returns: " + vault.load());
        } catch (IOException refused) {
            System.out.println("refused: " + refused.getMessage());
        }
    }
}
