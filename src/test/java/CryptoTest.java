/*
 * Checks the two uses of a Keys pair: a signature made with a private key verifies only with the
 * matching public key and the exact signed text, and an integer encrypted with the private key
 * decrypts with the public one.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Signatures des offres (Crypto, Keys) et chiffrement des entiers
public class CryptoTest {

	@Test
	public void uneSignatureSeVerifieAvecLaClePubliqueDuSignataire() {
		Keys vendeur = new Keys(), autre = new Keys();
		String offre = "l2,l3,23,11,2,20,1,10,70";
		String signature = "" + Crypto.getSignature(offre, vendeur.getPrivateKey());
		assertTrue(Crypto.checkSignature(signature, offre, vendeur.getPublicKey()));
		// Changing only the price field breaks the check.
		assertFalse(Crypto.checkSignature(signature, "l2,l3,23,11,2,20,1,99,70", vendeur.getPublicKey()));
		assertFalse(Crypto.checkSignature(signature, offre, autre.getPublicKey()));
	}

	@Test
	public void unEntierChiffreSeDechiffreAvecLaCleInverse() {
		Keys k = new Keys();
		assertEquals(1234567, Crypto.decryptInt(Crypto.cryptInt(1234567, k.getPrivateKey()), k.getPublicKey()));
		assertEquals("a\tb\nc", Crypto.decode(Crypto.encode("a\tb\nc")));      // caracteres sous 0x10
	}
}
