/*
 * Robolectric tests that run CredentialVault against the in-memory keystore stub and inspect the
 * sealed file it writes. Each test starts from a freshly installed, empty keystore, builds a vault
 * for an authority, and then checks load, save and delete results and the raw file bytes. Some
 * tests write, copy or orphan that file directly to check how the vault handles an envelope it
 * cannot trust or decrypt.
 */
package com.lorlanor.talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialVaultTest {
    private Context context;

    @Before
    public void setUp() {
        // Reinstalling before every test drops all keys generated by earlier tests, so no test can
        // depend on another's key.
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
    }

    private File sealed(String authority) {
        // The tests assume the vault keeps each authority's file at this path: the no-backup files
        // directory, then credential-vault, then the authority plus .sealed.
        return new File(context.getNoBackupFilesDir(), "credential-vault/" + authority + ".sealed");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void badAuthorityIsRefused() {
        // Construction itself must fail, both for a missing authority and for one containing path
        // separators that would leave the vault folder.
        for (String authority : new String[] {null, "talk_../../escape"}) {
            assertThrows(IOException.class, () -> new CredentialVault(context, authority));
        }
    }

    @Test
    public void storedSecretIsSealedReadBackAndReplaced() throws Exception {
        CredentialVault vault = new CredentialVault(context, "talk_account01");
        byte[] secret = bytes("hunter2-secret");
        vault.save(secret);
        // After sealing, save must have overwritten the caller's array with zeros, which is why
        // the next line builds a fresh copy to compare against.
        assertArrayEquals(new byte[secret.length], secret);
        assertArrayEquals(bytes("hunter2-secret"), vault.load());
        // ISO_8859_1 maps each byte to exactly one char, so the plaintext search runs over the raw
        // file without any decoding errors.
        String onDisk = new String(Files.readAllBytes(sealed("talk_account01").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("hunter2"));
        vault.save(bytes("second"));
        assertArrayEquals(bytes("second"), vault.load());
    }

    @Test
    public void removedSecretIsGoneAndSecondRemoveDoesNothing() throws Exception {
        CredentialVault vault = new CredentialVault(context, "talk_account01");
        vault.save(bytes("hunter2"));
        vault.delete();
        assertNull(vault.load());
        assertFalse(sealed("talk_account01").exists());
        // A second delete with no file present must complete without throwing.
        vault.delete();
    }

    @Test
    public void malformedOrOversizedEnvelopeIsRejectedAndKept() throws Exception {
        CredentialVault vault = new CredentialVault(context, "talk_account01");
        sealed("talk_account01").getParentFile().mkdirs();
        // The second envelope starts with "WTK1" and has byte 4 set, but is 65,570 bytes long,
        // which covers the oversized case.
        byte[] oversized = new byte[65_570];
        oversized[4] = 12;
        System.arraycopy(bytes("WTK1"), 0, oversized, 0, 4);
        for (byte[] envelope : new byte[][] {bytes("not a sealed credential file"), oversized}) {
            Files.write(sealed("talk_account01").toPath(), envelope);
            assertThrows(IOException.class, vault::load);
            assertThrows(IOException.class, () -> vault.save(bytes("hunter2")));
            // Neither the failed load nor the refused save may replace or delete a file the vault
            // could not read.
            assertArrayEquals(envelope, Files.readAllBytes(sealed("talk_account01").toPath()));
        }
    }

    @Test
    public void fileSealedForOneAuthorityFailsUnderAnother() throws Exception {
        new CredentialVault(context, "talk_account01").save(bytes("hunter2"));
        CredentialVault other = new CredentialVault(context, "talk_account02");
        other.save(bytes("other"));
        // Account01's sealed bytes now sit under account02, and load must fail decryption's
        // authentication check rather than return the other account's secret.
        Files.copy(sealed("talk_account01").toPath(), sealed("talk_account02").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        assertThrows(AEADBadTagException.class, other::load);
    }

    @Test
    public void sealedFileWithoutItsKeyIsUnavailable() throws Exception {
        CredentialVault vault = new CredentialVault(context, "talk_account01");
        vault.save(bytes("hunter2"));
        // Installing again wipes every key while the file stays on disk, which gives the state of
        // a sealed file whose key is gone.
        AndroidKeyStoreStub.install();
        assertEquals("Credential key unavailable", assertThrows(IOException.class, vault::load).getMessage());
        assertTrue(sealed("talk_account01").exists());
    }

    @Test
    public void emptyOrOverLongSecretIsRefused() throws Exception {
        CredentialVault vault = new CredentialVault(context, "talk_account01");
        // Both a zero-length secret and a 65,537-byte secret are refused, and the null load
        // afterwards shows neither failed save left a file.
        for (byte[] secret : new byte[][] {new byte[0], new byte[65_537]}) {
            assertThrows(IOException.class, () -> vault.save(secret));
        }
        assertNull(vault.load());
    }
}
