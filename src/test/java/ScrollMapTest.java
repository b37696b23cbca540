/*
 * Builds ScrollMap over nine blank 24 by 144 images and checks the parsed level file, the sharing
 * between linked maps, and the column the ring redraws as the map scrolls.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** ScrollMap's level loading and its column ring. */
public class ScrollMapTest {

	static Image[] frames = new Image[9];

	@BeforeClass
	public static void startEmulator() {
		Phone.start();
		for (int i = 0; i < 9; i++) {
			frames[i] = Image.createImage(24, 144);
		}
	}

	@Test
	public void levelFileGivesSizeTilesAndWaveFlags() {
		ScrollMap map = new ScrollMap(8, 6, 2, 2, 24, 24, 0, null, frames);
		assertEquals(70, map.levelWidth);
		assertEquals(8, map.levelHeight);
		assertEquals(70, map.rowStride);
		assertEquals(1, map.tiles[0]);
		// Row 5 at the last of its 70 columns.
		assertEquals(3, map.tiles[5 * 70 + 69]);
		assertEquals(2, map.tileFlags[15]);
		// Each flag packs two values in nibbles: 3 low and 6 high, 99 in all.
		assertEquals(3 + (6 << 4), map.tileFlags[55]);
		assertEquals(0, map.tileFlags[16]);
		ScrollMap linked = new ScrollMap(8, 2, 0, 2, 24, 24, 0, map, frames);
		// assertEquals on arrays compares references, so the second map shares the first map's
		// tiles and image.
		assertEquals(map.tiles, linked.tiles);
		assertEquals(map.mapImage, linked.mapImage);
	}

	@Test
	public void crossingATileBoundaryRedrawsTheNextColumnAndWrapsAtTheLevelEnd() {
		ScrollMap map = new ScrollMap(8, 6, 2, 1, 24, 24, 0, null, frames);
		assertEquals(9, map.redrawCursor);
		// Scrolling 20 does not cross the next boundary, but reaching 30 does and moves the cursor
		// to 10.
		map.scroll(10);
		map.scroll(10);
		assertEquals(9, map.redrawCursor);
		map.scroll(10);
		assertEquals(10, map.redrawCursor);
		// Sixty more columns carry the cursor from 10 to 70, the level width, where it wraps to 0.
		for (int i = 0; i < map.levelWidth - 10; i++) {
			map.scroll(24);
		}
		assertEquals(0, map.redrawCursor);
	}
}
