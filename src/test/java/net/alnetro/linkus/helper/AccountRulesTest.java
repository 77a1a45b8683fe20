/*
 * Checks the account input rules for mobile, email and password, that the two PasswordEncoder
 * classes give the same fixed digest, and that a mobile encrypted by CipherHelper is decrypted by
 * the SDK's CipherUtils with the same key.
 */
package net.alnetro.linkus.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.alnetro.linkus.helper.crypto.CipherHelper;
import net.alnetro.linkus.sdk.crypto.CipherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void accountFormsAcceptWellFormedInputOnly() {
		assertTrue(InputValidator.isValidMobile("13800138000"));
		// Ten digits starting with 2, set against the eleven-digit number accepted above.
		assertFalse(InputValidator.isValidMobile("2380013800"));
		assertTrue(FormatUtils.isEmail("user.name@mail.example.com"));
		assertFalse(FormatUtils.isEmail("user@@example"));
		assertTrue(InputChecker.isValidPassword("abc123"));
		assertFalse(InputChecker.isValidPassword("abc 12"));
	}

	@Test
	public void passwordsAreSentAsTheirDigestAndMobilesRoundTripThroughTheCipher() {
		String encoded = net.alnetro.linkus.helper.crypto.PasswordEncoder.encode("secret1");
		assertEquals("e52d98c459819a11775936d8dfbb7929", encoded);
		// The helper and the SDK each have a PasswordEncoder in different packages; both must
		// produce the same text for the same password.
		assertEquals(encoded, net.alnetro.linkus.helper.codec.PasswordEncoder.encode("secret1"));

		// Encryption and decryption are in different modules, so this round trip shows they agree
		// on the cipher and the key.
		String cipher = CipherHelper.encrypt("13800138000", "YOUR_MOBILE_CIPHER_KEY");
		assertNotEquals("13800138000", cipher);
		assertEquals("13800138000", CipherUtils.decrypt(cipher, "YOUR_MOBILE_CIPHER_KEY"));
	}
}
