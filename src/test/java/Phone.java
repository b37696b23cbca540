import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet game under MicroEmulator's Headless host with a memory record store
 * and drives the GameScreen2 that it shows through keyPressed and keyReleased.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;
	static final int DIGIT = 48;

	final GameScreen2 screen;

	private Phone() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		await("the game screen", () -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen2, 5000);
		screen = (GameScreen2) Display.getDisplay(midlet).getCurrent();
		await("the main menu", () -> screen.ready, 10000);
	}

	/** A new emulator with an empty record store. */
	static Phone start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game"});
		return new Phone();
	}

	/** Leaves through the menu's exit item, then the emulator starts the MIDlet again. */
	Phone restart() {
		menuItem(3);
		await("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof game), 5000);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Phone();
	}

	GameScreen menu() {
		return screen.menu;
	}

	GameScene level() {
		return screen.level;
	}

	void press(int code) {
		screen.keyPressed(code);
		sleep(150);
		screen.keyReleased(code);
		sleep(100);
	}

	/** Holds a key down until the condition holds. */
	void hold(int code, String what, BooleanSupplier until, long millis) {
		screen.keyPressed(code);
		try {
			await(what, until, millis);
		} finally {
			screen.keyReleased(code);
		}
	}

	/** Moves the main menu's cursor down to the item and selects it. */
	void menuItem(int item) {
		while (menu().menuIndex != item) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** From the main menu: the character (1 or 2), then the level in the list. */
	GameScene startLevel(int character, int levelNumber) {
		menuItem(0);
		await("the character choice", () -> menu().state == 2 && !menu().transitioning, 3000);
		if (character == 2) {
			press(RIGHT);
		}
		press(SELECT);
		for (int i = 1; i < levelNumber; i++) {
			press(DOWN);
		}
		press(SELECT);
		await("the level", () -> level() != null && screen.ready, 5000);
		await("the walk-in", () -> !level().introPhase, 5000);
		return level();
	}

	/** Skips stages with the cheat 9 until the stage, then waits for its walk-in. */
	void skipToStage(int stage) {
		GameScene level = level();
		while (level.stage != stage) {
			int next = level.stage + 1;
			hold(DIGIT + 9, "stage " + next, () -> level.stage == next, 2000);
		}
		await("the walk-in", () -> !level.introPhase, 5000);
	}

	/** Walks right until the stage's next wave stands, holding health up with the cheat 7. */
	void walkToWave() {
		press(DIGIT + 7);
		hold(RIGHT, "a wave", () -> level().waveActive, 30000);
	}

	/** The state of the music player: Player.STARTED while it plays. */
	int music() {
		return ((Player) get(screen, "midiPlayer")).getState();
	}

	static Object get(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void await(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
