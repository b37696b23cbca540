/*
 * Runs the whole MIDlet under MicroEmulator through Phone and follows the start, the main menu,
 * the character and level choices, the sound setting, help, exit and the saved data. Each test
 * starts its own emulator. Phone.await is used wherever a step spans several frames of the game's
 * own loop, because keys are sent from the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 7 and 15: the start, the menus and the saved choices, on the MIDlet as it runs. */
public class MenuJobsTest {

	@Test
	public void startShowsSplashCoverThenMenuWithTitleMusic() {
		Phone phone = Phone.start();
		// Compares identity, so the Displayable on screen must be the very GameScreen2 that Phone
		// holds.
		assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == phone.screen);
		assertEquals(0, phone.screen.splashTimer);
		assertEquals(1, phone.menu().state);
		assertNull(phone.level());
		// Title music plays once the main menu is ready and no level exists yet.
		assertEquals(Player.STARTED, phone.music());
	}

	@Test
	public void mainMenuWrapsAndSelectsItems() {
		Phone phone = Phone.start();
		// UP from item 0 wraps to 3, and DOWN from 3 wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(3, phone.menu().menuIndex);
		phone.press(Phone.DOWN);
		assertEquals(0, phone.menu().menuIndex);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		assertEquals(4, phone.menu().state);
		phone.press(Phone.BACK);
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		// Item 0 reaches state 2 only after the cursor's hit effect, so the test waits instead of
		// asserting at once.
		Phone.await("the choice after the cursor's hit", () -> phone.menu().state == 2, 3000);
	}

	@Test
	public void characterChoiceTogglesThenGoesOnOrBack() {
		Phone phone = Phone.start();
		phone.menuItem(0);
		Phone.await("the choice", () -> phone.menu().state == 2 && !phone.menu().transitioning, 3000);
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.menu().selection);
		phone.press(Phone.LEFT);
		assertEquals(0, phone.menu().selection);
		phone.press(Phone.SELECT);
		// SELECT on the character screen opens the level list in state 3. BACK returns through a
		// transition, and a second BACK reaches the main menu.
		assertEquals(3, phone.menu().state);
		phone.press(Phone.BACK);
		Phone.await("the way back to the choice", () -> phone.menu().state == 2 && !phone.menu().transitioning, 3000);
		phone.press(Phone.BACK);
		assertEquals(1, phone.menu().state);
	}

	@Test
	public void levelListOffersSavedProgressAndStartsTheChosenLevel() {
		Phone first = Phone.start();
		// Slot 2 is written before the restart so that the new run reads it back from the memory
		// record store.
		first.screen.saveSlot(2, 1);
		Phone phone = first.restart();
		// The title player is taken before the level starts so that its state can be checked after
		// the stage music replaces it.
		Player title = (Player) Phone.get(phone.screen, "midiPlayer");
		GameScene level = phone.startLevel(2, 3);
		assertEquals(3, level.stage);
		// Character 2 on level 3 has speed 8 and power 1 in slot 0, on a map 70 columns wide.
		assertEquals(8, level.moveSpeed[0]);
		assertEquals(1, level.attackPower[0]);
		assertEquals(70, level.backgroundMap.levelWidth);
		assertEquals(Player.STARTED, phone.music());
		// The title player ends closed, not merely stopped.
		assertEquals(Player.CLOSED, title.getState());
	}

	@Test
	public void soundSettingStopsMusicAndIsSaved() {
		Phone phone = Phone.start();
		phone.menuItem(1);
		phone.press(Phone.SELECT);
		// Turning sound off leaves the player prefetched and slot 2 at 13. Turning it back on
		// restarts the music and writes 1.
		Phone.await("the sound off", () -> !phone.screen.soundOn, 1000);
		assertEquals(Player.PREFETCHED, phone.music());
		assertEquals(13, phone.screen.loadSlot(2));
		phone.press(Phone.SELECT);
		Phone.await("the sound on", () -> phone.screen.soundOn, 1000);
		assertEquals(Player.STARTED, phone.music());
		assertEquals(1, phone.screen.loadSlot(2));
	}

	@Test
	public void helpPagesAndReturns() {
		Phone phone = Phone.start();
		phone.menuItem(2);
		assertEquals(5, phone.menu().state);
		phone.press(Phone.RIGHT);
		// Each RIGHT pages forward 8 entries but stops at 9, and LEFT goes back 8 to 1.
		assertEquals(8, phone.menu().scrollOffset);
		phone.press(Phone.RIGHT);
		assertEquals(9, phone.menu().scrollOffset);
		phone.press(Phone.LEFT);
		assertEquals(1, phone.menu().scrollOffset);
		phone.press(Phone.BACK);
		assertEquals(1, phone.menu().state);
	}

	@Test
	public void exitDestroysTheMidlet() {
		Phone phone = Phone.start();
		phone.menuItem(3);
		// Exit ends the MIDlet, so the current MIDlet is no longer a game instance.
		Phone.await("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game), 3000);
		assertTrue(phone.menu().quitRequested);
	}

	@Test
	public void saveDataKeepsSoundAndProgressAcrossRestarts() {
		Phone first = Phone.start();
		first.menuItem(1);
		first.press(Phone.SELECT);
		first.press(Phone.BACK);
		// Sound is turned off and progress slot 1 is set to 1 before the restart. Both survive the
		// restart, and level 2 can then be chosen.
		first.screen.saveSlot(1, 1);
		Phone phone = first.restart();
		assertFalse(phone.screen.soundOn);
		assertEquals(1, phone.screen.loadSlot(1));
		phone.startLevel(1, 2);
		assertEquals(2, phone.level().stage);
	}
}
