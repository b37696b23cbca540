/*
 * Builds GameScene objects directly and calls one step at a time to check passability, movement,
 * waves, attacks, the combo, pickups and the boss ending. One emulator, started once for the
 * class, supplies the screen and the column images that every scene shares. Private arrays and
 * counters are read by name through Phone.get, so renaming such a field breaks these tests at run
 * time, not at compile time. Outcomes are counted in calls rather than in time, except for the
 * combo, which compares lastKeyTime against the clock.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScene's rules, on scenes built as GameScreen2 builds them and run one update at a time. */
public class GameSceneTest {

	/**
	 * Shared by every test and only read, for the screen and the column images passed to each
	 * scene.
	 */
	static Phone phone;

	@BeforeClass
	public static void startEmulator() {
		phone = Phone.start();
	}

	/** Stage 1 or 6 with the first character, the walk-in over and the player at x 100, y 25. */
	static GameScene scene(int stage) {
		// The column images come from the running emulator's screen, so startEmulator must have
		// run before any scene is built.
		GameScene level = new GameScene(stage, 1, 176, 208, new KeyState(), false, phone.screen.backgroundColumns,
				phone.screen.foregroundColumns, phone.screen);
		// Marks the walk-in as over without running it, and the x of 100 set next is where every
		// trace below starts.
		level.introPhase = false;
		level.playerX = 100;
		return level;
	}

	/**
	 * Reads a field by reflection, and count unboxes the value, so a field that is not an Integer
	 * fails with a ClassCastException.
	 */
	static int[] ints(GameScene level, String name) {
		return (int[]) Phone.get(level, name);
	}

	static int count(GameScene level, String name) {
		return (Integer) Phone.get(level, name);
	}

	@Test
	public void passableRowsFollowTheStageLimitsAndTheGroundTiles() {
		GameScene level = scene(1);
		// Tiles are stored row after row, so column c of row r sits at c + r * stride.
		int stride = level.backgroundMap.rowStride;
		// At x 30, rows 12 and 13 fall on either side of stage 1's top limit.
		assertFalse(level.isPassable(30, 12));
		assertTrue(level.isPassable(30, 13));
		// Blocking column 1 of tile row 5 stops y 13 but leaves y 22 and 33 open, so those two
		// fall in other tile rows.
		level.backgroundMap.tiles[1 + 5 * stride] = 65;
		assertFalse(level.isPassable(30, 13));
		assertTrue(level.isPassable(30, 22));
		assertTrue(level.isPassable(30, 33));
		assertTrue(level.isPassable(30, 34));
		// Row 7 of column 1 blocks y 34 at x 30 while x 60 stays open, so x 60 lies in another
		// column.
		level.backgroundMap.tiles[1 + 7 * stride] = 65;
		assertFalse(level.isPassable(30, 34));
		assertTrue(level.isPassable(60, 34));
	}

	@Test
	public void movesOutsideTheBoundsAreRevertedPerAxis() {
		GameScene level = scene(1);
		level.playerY = 65;
		// The result reports that a step was asked for: y 65 + 4 is reverted, x still becomes 105,
		// and true comes back.
		assertTrue(level.movePlayer(5, 4));
		assertEquals(105, level.playerX);
		assertEquals(65, level.playerY);
		level.playerX = 150;
		// Both 150 + 8 and 24 - 5 leave x unchanged, yet the step to the left still turns the
		// player left.
		assertTrue(level.movePlayer(8, 0));
		assertEquals(150, level.playerX);
		level.playerX = 24;
		assertTrue(level.movePlayer(-5, 0));
		assertEquals(24, level.playerX);
		assertTrue(level.facingLeft);
		level.reverseControls = true;
		level.movePlayer(-5, 0);
		assertFalse(level.facingLeft);
		level.playerY = 13;
		assertTrue(level.movePlayer(0, -4));
		assertEquals(13, level.playerY);
		// Only a zero step returns false.
		assertFalse(level.movePlayer(0, 0));
	}

	@Test
	public void waveFlagNibblesGiveTwoTypesAndADoubledType() {
		GameScene level = scene(1);
		// The flag is 33, with bottom type 1 in the low four bits and top type 2 in the high four.
		// The second kind comes twice, at 6 hit points against 3.
		level.spawnWave((byte) (1 | 2 << 4), 400);
		assertTrue(level.waveActive);
		assertEquals(3, count(level, "enemyCount"));
		assertEquals(3, count(level, "activeEnemies"));
		assertEquals(1, count(level, "bottomType"));
		assertEquals(2, count(level, "topType"));
		// copyOf limits the comparison to the three spawned slots, because the arrays hold at
		// least ten.
		assertArrayEquals(new int[] {0, 1, 1}, java.util.Arrays.copyOf(ints(level, "enemyKind"), 3));
		assertArrayEquals(new int[] {3, 6, 6}, java.util.Arrays.copyOf(ints(level, "enemyHp"), 3));
		assertArrayEquals(new int[] {400, 152, 400}, java.util.Arrays.copyOf(ints(level, "enemyX"), 3));
		// With both nibbles at 3 the wave has ten enemies, the top type reads back as 0, and slot
		// 9 is of kind 0.
		level.spawnWave((byte) (3 | 3 << 4), 400);
		assertEquals(10, count(level, "enemyCount"));
		assertEquals(0, count(level, "topType"));
		assertEquals(0, ints(level, "enemyKind")[9]);
	}

	@Test
	public void attackHitsWithinReachThenKnocksBackRecoversOrKills() {
		GameScene level = scene(1);
		level.spawnWave((byte) (1 | 2 << 4), 400);
		int[] x = ints(level, "enemyX");
		int[] state = ints(level, "enemyState");
		int[] hp = ints(level, "enemyHp");
		// Facing right from x 100, the enemies at 110 and 130 are in reach and the one at 150 is
		// not.
		x[0] = 110;
		x[1] = 130;
		x[2] = 150;
		level.checkPlayerAttack();
		// Each hit takes 2, so 3 becomes 1 and 6 becomes 4. The first enemy enters state 6 with
		// counter 20, and the second enters state 1 with timer 2.
		assertArrayEquals(new int[] {1, 4, 6}, java.util.Arrays.copyOf(hp, 3));
		assertEquals(6, state[0]);
		assertEquals(20, ints(level, "enemyCounter")[0]);
		assertEquals(1, state[1]);
		assertEquals(2, ints(level, "enemyTimer")[1]);
		// While the player faces away, the enemy at 110 is not hit.
		level.facingLeft = true;
		level.checkPlayerAttack();
		assertEquals(1, hp[0]);
		level.facingLeft = false;
		// At 2 hit points one hit brings the enemy to 0 and to state 4.
		hp[0] = 2;
		level.checkPlayerAttack();
		assertEquals(4, state[0]);
		// A new wave refills the slots, and the same hit on slot 0 again leaves it at 1.
		level.spawnWave((byte) 7, 400);
		x[0] = 110;
		level.checkPlayerAttack();
		assertEquals(1, hp[0]);
	}

	@Test
	public void attacksWithinHalfASecondChainTheThreeStepCombo() {
		GameScene level = scene(1);
		for (int step = 1; step <= 3; step++) {
			// Putting the last key 400 ms back keeps this press within half a second of it.
			level.lastKeyTime = System.currentTimeMillis() - 400;
			int before = level.playerX;
			level.keys.keyFire = true;
			level.update();
			level.keys.keyFire = false;
			assertEquals(step % 3, level.comboCount);
			assertEquals(1, level.playerState);
			// Each attack moves the player 5 plus 8 per combo step: +13, then +21, then +5 when
			// the count wraps to 0.
			assertEquals(before + 5 + 8 * (step % 3), level.playerX);
			// Runs updates until the attack ends, so that each press starts a fresh attack.
			while (level.playerState == 1) {
				level.update();
			}
		}
		// A press only 100 ms after the last key, made with comboCount at 1, resets the count to
		// 0.
		level.lastKeyTime = System.currentTimeMillis() - 100;
		level.comboCount = 1;
		level.keys.keyFire = true;
		level.update();
		assertEquals(0, level.comboCount);
	}

	@Test
	public void pickupsRestoreHealthOrVanish() {
		GameScene level = scene(1);
		level.spawnWave((byte) (3 | 3 << 4), 400);
		int[] x = ints(level, "enemyX");
		int[] y = ints(level, "enemyY");
		int[] state = ints(level, "enemyState");
		int[] counter = ints(level, "enemyCounter");
		// Clears all ten spawned slots so that only the three set below act.
		for (int i = 0; i < 10; i++) {
			state[i] = 0;
		}
		state[0] = 7;
		state[1] = 8;
		state[2] = 7;
		x[0] = x[1] = level.playerX;
		y[0] = y[1] = level.playerY;
		x[2] = level.playerX + 100;
		// Slot 2 is away from the player with its counter at 1, so this update is its last.
		counter[2] = 1;
		level.updateEnemies();
		// The two pickups on the player leave health at 16 and all three slots at state 0, which
		// drops the active count from 10 to 7.
		assertEquals(16, level.health);
		assertArrayEquals(new int[] {0, 0, 0}, java.util.Arrays.copyOf(state, 3));
		assertEquals(7, count(level, "activeEnemies"));
	}

	@Test
	public void bossLosesHealthToHitsOnItsLineStrikesBackAndEndsTheStage() {
		GameScene level = scene(6);
		level.startEnding();
		level.stageMode = 1;
		level.endingX = 130;
		// Puts the boss on the player's line as the hit check measures it. Three lower, or at x
		// 150, the boss is not hit.
		level.endingY = 75 + level.playerY + 48;
		level.checkPlayerAttack();
		assertEquals(28, level.endingCounter);
		level.endingY += 3;
		level.checkPlayerAttack();
		level.endingY -= 3;
		level.endingX = 150;
		level.checkPlayerAttack();
		assertEquals(28, level.endingCounter);
		// Phase 2 is the boss's strike: one updateEnding leaves health at 7 and sets a 20-update
		// hit cooldown.
		level.endingPhase = 2;
		level.updateEnding();
		assertEquals(7, level.health);
		assertEquals(20, level.hitCooldown);
		level.endingX = 130;
		// A hit at counter 2 ends the fight, setting phase 0 and a 20-update timer.
		level.endingCounter = 2;
		level.checkPlayerAttack();
		assertEquals(0, level.endingPhase);
		assertEquals(20, level.endingTimer);
		// The timer runs out on the 20th update, which sets stage mode 2, completes and exits the
		// level, and drops the boss image.
		for (int i = 0; i < 19; i++) {
			level.update();
		}
		assertEquals(1, level.stageMode);
		level.update();
		assertEquals(2, level.stageMode);
		assertTrue(level.levelComplete && level.exiting);
		assertNull(level.bossImage);
	}
}
