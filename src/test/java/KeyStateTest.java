/*
 * Presses and releases raw key codes on a KeyState and checks each flag, without needing a screen.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** KeyState's mapping of the emulator's key codes onto its flags. */
public class KeyStateTest {

	@Test
	public void codesSetTheirFlagsAndReleaseClearsThem() {
		KeyState keys = new KeyState();
		keys.press(-1);
		keys.press(-2);
		keys.press(-3);
		keys.press(-4);
		keys.press(-7);
		// 53 is the character code of '5', so it sets digitKeys[5].
		keys.press(53);
		assertTrue(keys.keyLeftSoft && keys.keyRightSoft && keys.keyUp && keys.keyDown && keys.keyBack);
		assertTrue(keys.digitKeys[5]);
		assertFalse(keys.keyAction || keys.keyFire);
		keys.release(-1);
		keys.release(53);
		assertFalse(keys.keyLeftSoft || keys.digitKeys[5]);
		assertTrue(keys.keyRightSoft);
	}

	@Test
	public void selectFiresAndLeftSoftOnlyActs() {
		KeyState keys = new KeyState();
		// -6 sets only keyAction, while -5 sets keyFire, which stays set after -6 is released.
		keys.press(-6);
		assertTrue(keys.keyAction);
		assertFalse(keys.keyFire);
		keys.press(-5);
		assertTrue(keys.keyFire);
		keys.release(-6);
		assertFalse(keys.keyAction);
		assertTrue(keys.keyFire);
	}

	@Test
	public void otherCodesChangeNothing() {
		KeyState keys = new KeyState();
		keys.press(-8);
		// 47 and 58 lie just outside 48 to 57, the codes of '0' to '9'.
		keys.press(47);
		keys.press(58);
		assertFalse(keys.keyLeftSoft || keys.keyRightSoft || keys.keyUp || keys.keyDown || keys.keyAction
				|| keys.keyFire || keys.keyBack);
		for (boolean digit : keys.digitKeys) {
			assertFalse(digit);
		}
	}
}
