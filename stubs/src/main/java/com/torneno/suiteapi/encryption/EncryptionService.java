// Stand-in for the host: the host's service that encrypts values reversibly (standin.StandInEncryptionService).
package com.torneno.suiteapi.encryption;

public interface EncryptionService {

	String encrypt(String plainText);

	String decrypt(String cipherText);
}
