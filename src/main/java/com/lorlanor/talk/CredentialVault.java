/*
 * Keeps one secret per authority hash as an AES-GCM sealed file in the no-backup directory, keyed
 * by an Android Keystore key whose alias is built from that hash. save encrypts with the alias as
 * associated data and writes magic, nonce length, nonce and ciphertext through AtomicFile; load
 * checks that layout and decrypts it. The public methods are synchronized on the instance. save
 * and delete both call load first, so an existing file that no longer decrypts makes them throw
 * before anything is written or removed.
 */
package com.lorlanor.talk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class CredentialVault {
    private static final byte[] MAGIC = {'W', 'T', 'K', '1'};
    private static final int MAX_SECRET = 65_536;
    /**
     * MAX_SECRET plus 33 framing bytes: 4 magic, 1 length, 12 nonce and 16 tag, so 65536 + 33 =
     * 65569.
     */
    private static final int MAX_ENVELOPE = 65_569;

    private final AtomicFile file;
    private final String alias;

    public CredentialVault(Context context, String authorityHash) throws IOException {
        // Only "talk_" followed by 7 to 123 letters, digits, underscores or hyphens passes, so the
        // hash can be used as it stands both in the alias and in the file name.
        if (authorityHash == null || !authorityHash.matches("talk_[A-Za-z0-9_-]{7,123}")) {
            throw new IOException("Invalid credential authority");
        }
        alias = "com.lorlanor.talk.credentials." + authorityHash;
        File root = new File(context.getNoBackupFilesDir(), "credential-vault");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Credential directory is unavailable");
        file = new AtomicFile(new File(root, authorityHash + ".sealed"));
    }

    public synchronized byte[] load() throws Exception {
        byte[] envelope = readEnvelope();
        if (envelope == null) return null;
        // Envelope layout: magic, nonce length, 12-byte nonce, ciphertext with 16-byte tag.
        if (envelope.length < MAGIC.length + 1 + 12 + 16 || envelope.length > MAX_ENVELOPE
                || !Arrays.equals(MAGIC, Arrays.copyOfRange(envelope, 0, MAGIC.length))
                || (envelope[MAGIC.length] & 0xff) != 12) {
            throw new IOException("Invalid credential envelope");
        }
        // The nonce sits at bytes 5 to 16, after 4 magic bytes and the length byte, and ciphertext
        // starts at byte 17. A 33-byte envelope decrypts to an empty secret, which the length
        // check below rejects.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(false),
                new GCMParameterSpec(128, Arrays.copyOfRange(envelope, 5, 17)));
        // The associated data must equal what save supplied, so a file sealed under another alias
        // fails tag verification in doFinal.
        cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        byte[] secret = cipher.doFinal(envelope, 17, envelope.length - 17);
        if (secret.length == 0 || secret.length > MAX_SECRET) {
            Arrays.fill(secret, (byte) 0);
            throw new IOException("Invalid credential payload");
        }
        return secret;
    }

    public synchronized void save(byte[] secret) throws Exception {
        if (secret == null || secret.length == 0 || secret.length > MAX_SECRET) {
            throw new IOException("Invalid credential payload");
        }
        try {
            // Loading first makes save fail on a present but unreadable file instead of silently
            // replacing it; the decrypted copy is wiped at once.
            byte[] existing = load();
            if (existing != null) Arrays.fill(existing, (byte) 0);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Creates the key on first save. Because the key requires randomized encryption, the
            // keystore chooses the nonce, which is read back from the cipher after init.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
            byte[] nonce = cipher.getIV();
            if (nonce.length != 12) throw new IOException("Invalid credential nonce");
            byte[] ciphertext = cipher.doFinal(secret);
            FileOutputStream stream = null;
            try {
                stream = file.startWrite();
                stream.write(MAGIC);
                stream.write(nonce.length);
                stream.write(nonce);
                stream.write(ciphertext);
                file.finishWrite(stream);
            } catch (Exception failure) {
                // failWrite discards the partial write so the previous file stays in place.
                if (stream != null) file.failWrite(stream);
                throw failure;
            }
        } finally {
            // The caller's array is zeroed on success and on failure alike, so it cannot be reused
            // after the call.
            Arrays.fill(secret, (byte) 0);
        }
    }

    public synchronized void delete() throws Exception {
        byte[] previous = load();
        // A missing file is a no-op, while an undecryptable one has already thrown inside load.
        if (previous == null) return;
        Arrays.fill(previous, (byte) 0);
        file.delete();
        // Re-reading confirms that neither the file nor its backup remains; the keystore key is
        // left in place.
        if (readEnvelope() != null) throw new IOException("Credential deletion failed");
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            Key key = keyStore.getKey(alias, null);
            if (!(key instanceof SecretKey)) throw new IOException("Credential key unavailable");
            return (SecretKey) key;
        }
        // Loading never generates a key, so a file without its key is reported as an error.
        if (!create) throw new IOException("Credential key unavailable");
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build());
        return generator.generateKey();
    }

    private byte[] readEnvelope() throws IOException {
        try (FileInputStream input = file.openRead()) {
            // One extra byte so an oversized file can be detected.
            byte[] value = new byte[MAX_ENVELOPE + 1];
            int offset = 0;
            int read;
            // Reads until end of file or until the buffer, one byte over the limit, is full.
            while (offset < value.length && (read = input.read(value, offset, value.length - offset)) >= 0) {
                offset += read;
            }
            if (offset > MAX_ENVELOPE) throw new IOException("Credential envelope too large");
            return Arrays.copyOf(value, offset);
        } catch (FileNotFoundException error) {
            // A missing file counts as no secret only when neither the base file nor its ".bak"
            // backup exists.
            if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists())
                throw error;
            return null;
        }
    }
}
