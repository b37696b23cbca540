/*
 * Holds key flags: press and release map a raw key code onto one or more flags, setting or
 * clearing them. GameScreen.update reads these flags and clears them after each read.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {
	// 虚拟按键状态
	public boolean keyFire = false;
	public boolean keyLeftSoft = false;
	public boolean keyRightSoft = false;
	public boolean keyUp = false;
	public boolean keyDown = false;
	public boolean keyAction = false;
	public boolean keyBack = false;
	public boolean[] digitKeys = new boolean[10];

	public KeyState() {
		for (int i = 0; i < 10; i++) {
			digitKeys[i] = false;
		}
	}

	// press — 虚拟按键按下
	// 说明: 将按键码映射为对应按键状态
	public final void press(int code) {
		if (code == -1) {
			keyLeftSoft = true;
		}
		if (code == -2) {
			keyRightSoft = true;
		}
		if (code == -3) {
			keyUp = true;
		}
		if (code == -4) {
			keyDown = true;
		}
		// Codes -5 and -6 both count as keyAction; only -5 also sets keyFire.
		if (code == -6 || code == -5) {
			keyAction = true;
		}
		if (code == -5) {
			keyFire = true;
		}
		if (code == -7) {
			keyBack = true;
		}
		// Canvas.KEY_NUM0..KEY_NUM9 are the character codes '0'..'9', so subtracting KEY_NUM0
		// gives the digit index 0..9.
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			digitKeys[code - Canvas.KEY_NUM0] = true;
		}
	}

	// release — 虚拟按键松开
	// 说明: 将按键码映射为对应按键状态
	public final void release(int code) {
		if (code == -1) {
			keyLeftSoft = false;
		}
		if (code == -2) {
			keyRightSoft = false;
		}
		if (code == -3) {
			keyUp = false;
		}
		if (code == -4) {
			keyDown = false;
		}
		if (code == -6 || code == -5) {
			keyAction = false;
		}
		if (code == -5) {
			keyFire = false;
		}
		if (code == -7) {
			keyBack = false;
		}
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
			digitKeys[code - Canvas.KEY_NUM0] = false;
		}
	}
}
