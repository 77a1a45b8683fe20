/*
 * Checks that SerialValidator.isValidSerial accepts a 14-character serial of letters and digits
 * and rejects null, empty and short input.
 */
package net.alnetro.lexy.store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerialValidatorTest {

    @Test
    public void acceptsOnlyLettersAndDigitsOfSerialLength() {
        assertTrue(SerialValidator.isValidSerial("LX4013A0012345"));
        assertFalse(SerialValidator.isValidSerial(null));
        assertFalse(SerialValidator.isValidSerial(""));
        assertFalse(SerialValidator.isValidSerial("AB12"));
        // Both have the accepted serial's length, so they fail on the space and hyphen alone.
        assertFalse(SerialValidator.isValidSerial("LX4013 0012345"));
        assertFalse(SerialValidator.isValidSerial("LX4013-0012345"));
    }
}
