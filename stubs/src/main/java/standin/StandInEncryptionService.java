// Stand-in for the host: its service that encrypts stored values reversibly.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.torneno.suiteapi.encryption.EncryptionService;

/**
 * AES-GCM with a random 12-byte nonce per value; the result is Base64 of nonce and cipher text.
 * The 128-bit key is the file {@code encryption.key} of the stand-in host's folder, made at
 * random when missing, so values stay readable from one run to the next.
 */
public class StandInEncryptionService implements EncryptionService {

	public static final String KEY_FILE = "encryption.key";

	private final File home;
	private SecretKeySpec key;

	public StandInEncryptionService(Host host) {
		home = host.getHome();
	}

	@Override
	public String encrypt(String plainText) {
		try {
			byte[] nonce = new byte[12];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
			byte[] body = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + body.length).put(nonce).put(body).array());
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	@Override
	public String decrypt(String cipherText) {
		try {
			byte[] all = Base64.getDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
			return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Cannot decrypt", e);
		}
	}

	private synchronized SecretKeySpec key() throws IOException {
		if (key == null) {
			File file = new File(home, KEY_FILE);
			if (!file.isFile()) {
				byte[] fresh = new byte[16];
				new SecureRandom().nextBytes(fresh);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), fresh);
			}
			key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
		}
		return key;
	}
}
