/*
 * Drives GameScreen's update state machine without the MIDlet's loop. Each test builds a menu at a
 * chosen state and unlocked count, presses one key per update, and reads back the state, cursors
 * and timers. The emulator is used only for the column images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen.update's state machine, one update per call. */
public class GameScreenTest {

	static Phone phone;

	@BeforeClass
	public static void startEmulator() {
		phone = Phone.start();
	}

	/**
	 * The state argument jumps straight to one screen, and unlocked decides how far the level
	 * cursor may go.
	 */
	static GameScreen menu(int unlocked, int state) {
		GameScreen menu = new GameScreen(176, 208, unlocked, new KeyState(), phone.screen.backgroundColumns,
				phone.screen.foregroundColumns);
		menu.state = state;
		return menu;
	}

	/** Presses the code, runs one update and returns what it returned. */
	static boolean update(GameScreen menu, int code) {
		// The key is pressed but not released before the update.
		menu.input.press(code);
		return menu.update();
	}

	@Test
	public void mainMenuItemsLeadToTheirScreensOrQuit() {
		GameScreen menu = menu(0, 1);
		// Item 0 returns true and only starts the 10-update cursor hit, so the state stays 1.
		assertTrue(update(menu, Phone.SELECT));
		assertEquals(1, menu.state);
		assertEquals(10, menu.hitEffectTimer);
		update(menu, Phone.UP);
		update(menu, Phone.UP);
		// Two presses of UP from item 0 reach item 2, which opens state 5 and zeroes the scroll.
		menu.scrollOffset = 5;
		update(menu, Phone.SELECT);
		assertEquals(5, menu.state);
		assertEquals(0, menu.scrollOffset);
		menu.state = 1;
		update(menu, Phone.DOWN);
		// Item 3 returns false and requests quitting.
		assertFalse(update(menu, Phone.SELECT));
		assertTrue(menu.quitRequested);
	}

	@Test
	public void levelCursorStaysWithinTheUnlockedLevels() {
		// The cursor runs from 1 to the unlocked count plus 1, at most 6, so 0 gives 1, 2 gives 3
		// and 9 gives 6. UP from 1 wraps to the top, and DOWN wraps back to 1.
		GameScreen none = menu(0, 3);
		update(none, Phone.UP);
		assertEquals(1, none.levelCursor);
		update(none, Phone.DOWN);
		assertEquals(1, none.levelCursor);
		GameScreen two = menu(2, 3);
		update(two, Phone.UP);
		assertEquals(3, two.levelCursor);
		update(two, Phone.DOWN);
		assertEquals(1, two.levelCursor);
		GameScreen all = menu(9, 3);
		update(all, Phone.UP);
		assertEquals(6, all.levelCursor);
		update(all, Phone.DOWN);
		assertEquals(1, all.levelCursor);
		// Selecting a level returns false.
		assertFalse(update(all, Phone.SELECT));
	}

	@Test
	public void backFromTheListTakesTenUpdatesThatDropInput() {
		GameScreen menu = menu(2, 3);
		update(menu, Phone.BACK);
		assertTrue(menu.transitioning);
		// Nine more updates stay in the transition with SELECT ignored, and the tenth lands in
		// state 2.
		for (int i = 0; i < 9; i++) {
			update(menu, Phone.SELECT);
			assertTrue(menu.transitioning);
		}
		update(menu, Phone.SELECT);
		assertFalse(menu.transitioning);
		assertEquals(2, menu.state);
	}

	@Test
	public void helpScrollStopsAtTheLastPage() {
		GameScreen menu = menu(0, 5);
		update(menu, Phone.RIGHT);
		update(menu, Phone.RIGHT);
		update(menu, Phone.RIGHT);
		// Paging right stops at helpEntries.length - 8, and two pages left return to 0.
		assertEquals(GameScreen.helpEntries.length - 8, menu.scrollOffset);
		update(menu, Phone.LEFT);
		update(menu, Phone.LEFT);
		assertEquals(0, menu.scrollOffset);
	}

	@Test
	public void endScreensMoveOn() {
		GameScreen over = menu(0, 7);
		// From game over, SELECT opens the level list.
		update(over, Phone.SELECT);
		assertEquals(3, over.state);
		GameScreen cleared = menu(0, 9);
		// State 9 passes to state 8 on the next update and resets the timer.
		cleared.timer = 50;
		update(cleared, 0);
		assertEquals(8, cleared.state);
		assertEquals(0, cleared.timer);
		// SELECT is ignored at timer 0, but at timer 30 it returns to the main menu.
		update(cleared, Phone.SELECT);
		assertEquals(8, cleared.state);
		cleared.timer = 30;
		update(cleared, Phone.SELECT);
		assertEquals(1, cleared.state);
		cleared.state = 8;
		// With no key pressed, timer 663 still holds the screen for one update, and the update
		// after that leaves for the menu.
		cleared.timer = 663;
		update(cleared, 0);
		assertEquals(8, cleared.state);
		update(cleared, 0);
		assertEquals(1, cleared.state);
	}
}
