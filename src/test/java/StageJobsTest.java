/*
 * Plays the running MIDlet with real key timing, covering walking, waves, stage clear and saved
 * progress, pause, death, the final boss and the digit cheats. Each test starts a fresh emulator
 * and reaches a level through Phone.startLevel. Every wait has a timeout, and cheat 7 restores
 * health where a long fight would otherwise end in death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 8 to 14: a stage as it is played on the MIDlet under MicroEmulator. */
public class StageJobsTest {

	/** Attacks every 400 ms, facing each side in turn, until the wave is cleared; returns the highest combo step. */
	static int clearWave(Phone phone) {
		// Holds the highest comboCount seen after any attack.
		int combo = 0;
		// A 90 s deadline fails the test rather than letting it loop without end.
		long end = System.currentTimeMillis() + 90000;
		for (int i = 0; phone.level().waveActive; i++) {
			assertTrue("the wave is still standing", System.currentTimeMillis() < end);
			// Every eighth attack renews health with cheat 7.
			if (i % 8 == 0) {
				phone.press(Phone.DIGIT + 7);
			}
			if (i % 4 == 0) {
				// Turns left on every eighth attack and right four attacks later, so enemies on
				// either side get hit.
				phone.press(i % 8 == 0 ? Phone.LEFT : Phone.RIGHT);
			}
			// A 60 ms press plus a 340 ms gap makes 400 ms per attack, inside the half-second
			// window that chains the combo.
			phone.screen.keyPressed(Phone.SELECT);
			Phone.sleep(60);
			phone.screen.keyReleased(Phone.SELECT);
			Phone.sleep(340);
			combo = Math.max(combo, phone.level().comboCount);
		}
		return combo;
	}

	@Test
	public void playerWalksInMovesWithinRowsAndTheCameraFollows() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		// The walk-in leaves the player past x 30 with health 12.
		assertTrue(level.playerX > 30);
		assertEquals(12, level.health);
		phone.hold(Phone.RIGHT, "the camera", () -> level.scrollX > 24, 5000);
		// Scrolling past 24 moves the ring's redraw cursor beyond 9.
		Phone.await("the next map column", () -> level.backgroundMap.redrawCursor > 9, 1000);
		phone.hold(Phone.UP, "the top row", () -> level.playerY == 13, 3000);
		// After the key is released, the player stays on the limit row.
		Phone.sleep(200);
		assertEquals(13, level.playerY);
		phone.hold(Phone.DOWN, "the bottom row", () -> level.playerY == 65, 3000);
		Phone.sleep(200);
		assertEquals(65, level.playerY);
	}

	@Test
	public void waveSpawnsEnemiesThatHurtAndDieUnderTheCombo() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		phone.walkToWave();
		assertNotNull(level.bottomEnemySprite);
		// walkToWave set health to 99, so any drop means an enemy struck.
		Phone.await("an enemy's strike", () -> level.health < 99, 15000);
		// The 400 ms rhythm reaches combo step 2.
		assertEquals(2, clearWave(phone));
		assertFalse(level.waveActive);
	}

	@Test
	public void stageClearLoadsTheNextStageAndUnlocksIt() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		// Clears waves one by one, renewing health before each walk, until the stage completes.
		while (!level.levelComplete) {
			phone.press(Phone.DIGIT + 7);
			phone.hold(Phone.RIGHT, "a wave or the end", () -> level.waveActive || level.levelComplete, 30000);
			clearWave(phone);
		}
		Phone.await("the next stage", () -> level.stage == 2 && !level.exiting, 10000);
		// Clearing stage 1 writes 1 to progress slot 1.
		Phone.await("the saved progress", () -> phone.screen.loadSlot(1) == 1, 2000);
		assertEquals(70, level.backgroundMap.levelWidth);
		assertEquals(Player.STARTED, phone.music());
		// BACK pauses the game and SELECT leaves to the menu, where level 2 is now offered in the
		// list.
		phone.press(Phone.BACK);
		phone.press(Phone.SELECT);
		Phone.await("the menu", () -> phone.menu() != null, 2000);
		assertEquals(2, phone.startLevel(1, 2).stage);
	}

	@Test
	public void backPausesWithTheMusicAndSelectReturnsToTheMenu() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		phone.press(Phone.BACK);
		assertTrue(level.paused);
		// Pausing stops the music to PREFETCHED, and unpausing starts it again.
		assertEquals(Player.PREFETCHED, phone.music());
		phone.press(Phone.BACK);
		assertFalse(level.paused);
		assertEquals(Player.STARTED, phone.music());
		phone.press(Phone.BACK);
		phone.press(Phone.SELECT);
		Phone.await("the menu", () -> phone.menu() != null && phone.level() == null, 2000);
		assertEquals(1, phone.menu().state);
	}

	@Test
	public void deathShowsGameOverThenTheLevelList() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		// No cheat is used here, so the wave's enemies bring health to 0 within 30 s.
		phone.hold(Phone.RIGHT, "a wave", () -> level.waveActive, 30000);
		Phone.await("the game-over screen", () -> phone.menu() != null && phone.menu().state == 7, 30000);
		assertEquals(0, level.health);
		phone.press(Phone.SELECT);
		assertEquals(3, phone.menu().state);
	}

	@Test
	public void finalBossIsFoughtAndBeatenToTheClearedScreen() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		phone.skipToStage(6);
		// Each pass walks to the next wave and clears it with cheat 5, until the stage leaves mode
		// 0 for the boss.
		while (level.stageMode == 0) {
			phone.walkToWave();
			phone.press(Phone.DIGIT + 5);
		}
		assertTrue(level.scrollX >= 2200);
		assertNotNull(level.bossImage);
		assertEquals(30, level.endingCounter);
		long end = System.currentTimeMillis() + 120000;
		while (level.endingCounter > 0) {
			assertTrue("the boss still stands", System.currentTimeMillis() < end);
			if (level.health < 50) {
				phone.press(Phone.DIGIT + 7);
			}
			// Steps toward the boss by comparing its x with the player's x less scrollX, then
			// attacks.
			phone.press(level.endingX > level.playerX - level.scrollX ? Phone.RIGHT : Phone.LEFT);
			phone.press(Phone.SELECT);
		}
		Phone.await("the cleared screen", () -> phone.menu() != null && phone.menu().state == 8, 5000);
		// The cleared screen ignores SELECT while its timer is low, so the test waits 2 s first.
		Phone.sleep(2000);
		phone.press(Phone.SELECT);
		assertEquals(1, phone.menu().state);
	}

	@Test
	public void cheatsSetHealthSkipStagesAndClearWaves() {
		Phone phone = Phone.start();
		GameScene level = phone.startLevel(1, 1);
		assertTrue(level.active);
		phone.press(Phone.DIGIT + 7);
		assertEquals(99, level.health);
		// Holding 9 moves to stage 2, whose map is 70 columns wide.
		phone.hold(Phone.DIGIT + 9, "stage 2", () -> level.stage == 2, 2000);
		Phone.await("the map of stage 2", () -> level.backgroundMap.levelWidth == 70, 2000);
		phone.skipToStage(6);
		phone.walkToWave();
		// Cheat 5 clears the wave that stands.
		phone.press(Phone.DIGIT + 5);
		assertFalse(level.waveActive);
	}
}
