/*
 * Runs the menu and interstitial screens as a state machine. update consumes the key flags shared
 * through KeyState and moves between states, and render paints the background, the screen for the
 * current state and the OK/back buttons. The states are 1 main menu, 2 choice between two
 * character images, 3 level choice, 4 sound, 5 help, 6 set on quit, 7 game over, and 8/9 victory;
 * update returns false when the caller should leave the menus. drawScreen also decays the cursor
 * shake and counts down the confirm flash, which switches to state 2, so these animations follow
 * the render rate. While transitioning or fadePending is set, update discards keys and advances
 * transitionTimer, and render skips the buttons.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 菜单与过场屏幕
public final class GameScreen {
	private boolean initialized = false;
	public int screenHeight;
	public int screenWidth;
	/**
	 * Level count from the constructor; level rows 0..unlockedLevels show their names, and
	 * levelCursor reaches at most unlockedLevels + 1, capped at 6.
	 */
	private int unlockedLevels;
	/**
	 * Incremented once per render; drawScreen blinks banner text on bit 2, so the text shows for 4
	 * frames and then hides for 4.
	 */
	public int frameCounter;
	public KeyState input;
	public boolean soundOn;
	public Sprite backgroundImage;
	public Sprite soundMenuBox;
	public Sprite menuItemSelected;
	public Sprite menuItemIdle;
	public Sprite okButton;
	public Sprite backButton;
	public Sprite cursorSprite;
	public Sprite cursorHit;
	public int state;
	public int menuIndex;
	public int selection;
	public int timer;
	public boolean fadePending;
	/**
	 * Counts updates during a transition; reaching 10 ends it, and drawScreen case 2 uses it as a
	 * 0..10 reveal fraction.
	 */
	public int transitionTimer;
	public boolean transitioning;
	/**
	 * Cursor jiggle amplitude: update sets it to 14 on a move, and drawScreen steps it toward 0
	 * while flipping its sign.
	 */
	public int shake;
	/**
	 * Frames left in the confirm flash on menu item 0; drawScreen counts it down and enters state
	 * 2 with a transition when it reaches 0.
	 */
	public int hitEffectTimer;
	public Image[] characterImages;
	/**
	 * 1-based selected level row; drawScreen highlights row levelCursor - 1.
	 */
	public int levelCursor;
	public Image menuLabels;
	/**
	 * Index of the first help entry shown, kept in 0..helpEntries.length - 8.
	 */
	public int scrollOffset;
	public Sprite winBanner;
	public Sprite loseBanner;
	public boolean quitRequested;
	/**
	 * Set while update runs and cleared before each of its returns.
	 */
	public boolean updating;
	public boolean drawing;

	public static String[] helpEntries =
			{
					"[游戏介绍]",
					"[1][][]",
					"[游戏规则]",
					"[2][][]",
					"[按键说明]",
					"[3][][]",
					"[客服信息]",
					"[4][][]", "[5][][]", "[6][][]",
					"[7][][]", "[8][][]", "[9][][]",
					"[10][][]", "[11][][]", "[12][][]", "[13][][]"
	};
	/**
	 * Indexes 0..5 name the six level rows; index 6 replaces the name of any row not yet unlocked.
	 */
	public static String[] levelNames =
			{"一、死亡森林",
					"二、妖之峡谷上",
					"三、妖之峡谷下",
					"四、暗夜沼泽之初",
					"五、暗夜沼泽之二",
					"六、暗夜沼泽终章",
					"未知区域"};
	/**
	 * Cycles 0..4 in state 2; drawScreen turns it into a -2..2 bob and a 0..4 pixel outline
	 * margin.
	 */
	public int animPhase = 0;

	// 构造函数 GameScreen(int, int, int, KeyState, Image[], Image[])
	public GameScreen(int sw, int sh, int level, KeyState keys, Image[] img, Image[] img2) {
		frameCounter = 0;
		quitRequested = false;
		screenWidth = sw;
		screenHeight = sh;
		unlockedLevels = level;
		input = keys;
		shake = 0;
		hitEffectTimer = 0;
		scrollOffset = 0;
		soundOn = false;
		selection = 0;
		levelCursor = 1;
		state = 1;
		menuIndex = 0;
		fadePending = false;
		transitioning = false;
		timer = 0;
		initialized = false;
		// If either image fails to load, its slot stays null.
		characterImages = new Image[2];
		updating = false;
		drawing = false;
		try {
			characterImages[0] = Image.createImage("/img/r1.png");
			characterImages[1] = Image.createImage("/img/r2.png");
		} catch (Exception e) {
		}
		soundMenuBox = new Sprite("/img/cv2.png", 1, 1, true);
		backgroundImage = new Sprite("/img/bg.png", 1, 1, true);
		okButton = new Sprite("/img/ok.png", 1, 1, true);
		backButton = new Sprite("/img/bk.png", 1, 1, true);
		menuItemSelected = new Sprite("/img/mn1.png", 1, 1, true);
		menuItemIdle = new Sprite("/img/mn2.png", 1, 1, true);
		try {
			menuLabels = Image.createImage("/img/mnft.png");
		} catch (Exception e) {
		}
		cursorSprite = new Sprite("/img/mnp.png", 1, 1, true);
		cursorHit = new Sprite("/img/mnp2.png", 1, 1, true);
		// Passing false defers loading these banners until their first draw, because
		// Sprite.drawCurrent loads on demand.
		winBanner = new Sprite("/img/win.png", 1, 1, false);
		loseBanner = new Sprite("/img/lose.png", 1, 1, false);
		// render draws nothing until this is set at the end of construction.
		initialized = true;
	}

	// update — 读取并清除按键，推进菜单状态机
	// 返回值: false 表示离开菜单（开始游戏或退出）
	public final boolean update() {
		updating = true;
		// Digit keys act as directions: 1/2/3 up, 7/8/9 down, 1/4/7 left, 3/6/9 right and 5
		// confirm. Keys 1, 3, 7 and 9 each count for two directions.
		boolean up = input.keyLeftSoft | input.digitKeys[1] | input.digitKeys[2] | input.digitKeys[3];
		boolean down = input.keyRightSoft | input.digitKeys[7] | input.digitKeys[8] | input.digitKeys[9];
		boolean left = input.keyUp | input.digitKeys[1] | input.digitKeys[4] | input.digitKeys[7];
		boolean right = input.keyDown | input.digitKeys[3] | input.digitKeys[6] | input.digitKeys[9];
		boolean confirm = input.keyAction | input.digitKeys[5];
		boolean back = input.keyBack;
		// Each flag is cleared after being read, so a press is acted on in one update; a held key
		// does not repeat until KeyState.press runs again.
		for (int idx = 0; idx < 10; idx++) {
			input.digitKeys[idx] = false;
		}
		input.keyLeftSoft = false;
		input.keyRightSoft = false;
		input.keyUp = false;
		input.keyDown = false;
		input.keyAction = false;
		input.keyBack = false;
		if (!(fadePending || transitioning)) {
			switch (state) {
				case 1:
					timer = 0;
					if (up) {
						menuIndex--;
						if (menuIndex == -1) {
							// Four items wrap: up from 0 goes to 3, and down from 3 goes to 0.
							menuIndex = 3;
						}
						shake = 14;
					}
					if (down) {
						menuIndex++;
						if (menuIndex == 4) {
							menuIndex = 0;
						}
						shake = 14;
					}
					if (confirm) {
						// Item 0 starts a flash instead of changing state, and drawScreen finishes
						// it by entering state 2. Items 1 and 2 go to states 4 and 5.
						if (menuIndex == 0) {
							hitEffectTimer = 10;
						} else {
							state = menuIndex + 3;
						}
						if (state == 5) {
							scrollOffset = 0;
						}
						// Item 3 quits: state has just become 6, quitRequested tells the caller,
						// and false leaves the menu.
						if (menuIndex == 3) {
							quitRequested = true;
							updating = false;
							return false;
						}
						transitionTimer = 0;
					}
					break;
				case 2:
					if (confirm) {
						state = 3;
						transitionTimer = 0;
					}
					if (left || right) {
						// There are two selections, so either left or right toggles between 0 and
						// 1.
						selection++;
						selection %= 2;
					}
					if (back) {
						state = 1;
						transitionTimer = 0;
						shake = 0;
					}
					animPhase++;
					animPhase %= 5;
					break;
				case 3:
					if (back) {
						state = 2;
						transitioning = true;
						transitionTimer = 0;
						shake = 0;
					}
					if (confirm) {
						// 进入游戏
						updating = false;
						return false;
					}
					if (up) {
						shake = 14;
						// With no levels unlocked the cursor stays on 1. Otherwise up from 1 wraps
						// to the last reachable row: unlockedLevels 2 gives 3, and 9 gives the cap
						// of 6.
						if (unlockedLevels > 0 && --levelCursor == 0) {
							levelCursor = unlockedLevels + 1;
							if (levelCursor > 6) {
								levelCursor = 6;
							}
						}
					}
					if (down) {
						shake = 14;
						// Down wraps past min(unlockedLevels + 1, 6) back to 1; with
						// unlockedLevels 0 the cursor stays on 1.
						levelCursor++;
						if (levelCursor > unlockedLevels + 1) {
							levelCursor = 1;
						}
						if (levelCursor > 6) {
							levelCursor = 1;
						}
					}
					break;
				case 4:
					if (confirm) {
						soundOn = !soundOn;
					}
					if (back) {
						state = 1;
						transitionTimer = 0;
						shake = 0;
					}
					break;
				case 5:
					if (back) {
						state = 1;
						transitionTimer = 0;
						shake = 0;
					}

					// Left wins over right. With 17 entries the offset steps 0, 8, then stops at 9.
					// drawScreen reads entries offset..offset+7, so the cap must stay at length -
					// 8.
					if (left) {
						scrollOffset -= 8;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					} else if (right) {
						scrollOffset += 8;
						if (scrollOffset > helpEntries.length - 8) {
							scrollOffset = helpEntries.length - 8;
						}
					}
					break;
				case 7:
					// Confirm on the game-over screen returns to level choice without a
					// transition.
					if (confirm) {
						state = 3;
					}
					break;
				case 8:
					timer++;
					// Confirm counts only once timer passes 30; at 665 the screen returns to the
					// main menu by itself.
					if ((confirm && timer > 30) || timer >= 665) {
						state = 1;
					}
					break;
				case 9:
					// Resets timer, then state 8 takes over on the next update.
					timer = 0;
					state = 8;
					break;
				default:
					break;
			}
		} else {
			// A transition lasts 10 updates and lands in state 2, whichever state started it.
			transitionTimer++;
			if (transitionTimer == 10) {
				transitioning = false;
				transitionTimer = 0;
				state = 2;
			}
		}

		updating = false;
		return true;
	}

	// drawScreen — 按界面编号绘制对应画面
	public final void drawScreen(Graphics g, int screen, int offset) {
		String str;
		int i;

		switch (screen) {
			case 1:
				// Items sit 44 pixels apart starting at y 20. The selected item gets a vertical
				// line from the top edge down to the cursor, offset by half the shake.
				for (int item = 0; item <= 3; ++item) {
					if (item == menuIndex) {
						menuItemSelected.drawCurrent(g, 20, 20 + item * 44);

						g.setClip(0, 0, screenWidth, screenHeight);

						g.setColor(0);
						g.drawLine(40, 0, 40, 24 + item * 44 + shake / 2);

						if (hitEffectTimer != 0) {
							// Drawn at item 0's spot, since update starts this flash only for item
							// 0.
							cursorHit.drawCurrent(g, 18, 24);
							// Counting down here ties the flash to 10 render frames rather than to
							// updates.
							--hitEffectTimer;
							if (hitEffectTimer == 0) {

								state = 2;

								transitioning = true;
								transitionTimer = 0;

							}

						} else {
							cursorSprite.drawCurrent(g, 31, 24 + item * 44 + shake / 2);
						}

						if (shake != 0) {
							// Steps toward zero and flips the sign at even magnitudes: 14, 13,
							// -12, -11, 10, 9, -8 ... 1, 0. The cursor therefore swings for 14
							// frames.
							shake += shake > 0 ? -1 : 1;

							if (Math.abs(shake) % 2 == 0) {
								shake *= -1;
							}
						}
					} else {
						menuItemIdle.drawCurrent(g, 20, 20 + item * 44);
					}

					// 菜单文字图每项高 18 像素，按项偏移取出对应一行
					g.setClip(56, 26 + item * 44, 64, 18);
					// For item 2, the clip top is 114 and the image top is 78, so label rows
					// 36..53 show.
					if (menuLabels != null) {
						g.drawImage(menuLabels, 56, 26 + item * 26, 20);
					}

					g.setClip(0, 0, screenWidth, screenHeight);
				}
				break;
			case 2:
				if (transitionTimer > 0) {

					// Image 1 is revealed rightward from x 25. Image 0's clip keeps its right edge
					// at x 156 and widens leftward. At transitionTimer 5, each image shows half
					// its width.
					g.setClip(25, 25, characterImages[1].getWidth() * transitionTimer / 10,
							characterImages[1].getHeight());
					g.drawImage(characterImages[1], 25, 25, 20);

					g.setClip(156 - characterImages[0].getWidth() * transitionTimer / 10, 57,
							characterImages[0].getWidth() * transitionTimer / 10,
							characterImages[0].getHeight());
					g.drawImage(characterImages[0], 46, 57, 20);
				} else {
					g.setClip(0, 0, screenWidth, screenHeight);
					if (selection == 0) {
						g.drawImage(characterImages[1], 25, 25, 20);
						// The selected image bobs by animPhase - 2 and gets an outline at its
						// unbobbed position, with a margin that grows 0..4 pixels.
						g.drawImage(characterImages[0], 46, 57 + (animPhase - 2), 20);
						g.setColor(0x00FF6600);
						g.drawRect(46 - animPhase, 57 - animPhase, characterImages[0].getWidth() + animPhase * 2,
								characterImages[0].getHeight() + animPhase * 2);
					} else {
						g.drawImage(characterImages[0], 46, 57, 20);
						g.drawImage(characterImages[1], 25, 25 + (animPhase - 2), 20);
						g.setColor(0x006699FF);
						g.drawRect(25 - animPhase, 25 - animPhase, characterImages[1].getWidth() + animPhase * 2,
								characterImages[1].getHeight() + animPhase * 2);
					}
				}
				break;
			case 3:
				for (int item = 0; item < 6; item++) {
					int y = 25 + item * 27;
					g.setClip(0, 0, screenWidth, screenHeight);
					// Each string is drawn in black 2 pixels right and 1 down, then in orange, as
					// a shadow; anchor 17 is TOP|HCENTER.
					if (item <= unlockedLevels) {
						g.setColor(0x00000000);
						g.drawString(levelNames[item], 90, y + 1, 17);
						g.setColor(0x00F7941C);
						g.drawString(levelNames[item], 88, y, 17);
					} else {
						g.setColor(0x00000000);
						g.drawString(levelNames[6], 90, y + 1, 17);
						g.setColor(0x00F7941C);
						g.drawString(levelNames[6], 88, y, 17);
					}
					if (item == levelCursor - 1) {
						g.setColor(0);
						g.drawLine(30, 0, 30, 22 + item * 27 + shake / 2);
						cursorSprite.drawCurrent(g, 21, 22 + item * 27 + shake / 2);
						if (shake != 0) {
							shake += shake > 0 ? -1 : 1;

							if (Math.abs(shake) % 2 == 0) {
								shake *= -1;
							}
						}
					}
				}
				break;
			case 4:
				soundMenuBox.drawCurrent(g, 6, 3);

				g.setClip(0, 0, screenWidth, screenHeight);
				if (soundOn) {
					str = "声音：开";
				} else {
					str = "声音：关";
				}
				g.setColor(0x00000000);
				g.drawString(str, 89, 54, 17);
				g.setColor(0x00F7941C);
				g.drawString(str, 88, 53, 17);
				break;
			case 5:
				g.setColor(0xAD7931);
				g.fillRoundRect(3, 5, 170, 175, 10, 10);
				g.setColor(0x00FFE38C);
				g.fillRoundRect(8, 10, 160, 165, 10, 10);
				g.setColor(0);
				for (i = 0; i < 8; i++) {
					// Reads entries scrollOffset..scrollOffset+7, which stays in bounds only while
					// update caps the offset at length - 8.
					g.drawString(helpEntries[scrollOffset + i], 16, 15 + i * 20, Graphics.LEFT | Graphics.TOP);
				}
				break;
			case 8:
			case 6:
				// State 6 also lands here and draws nothing beyond the background.
				if (screen == 8) {
					g.setColor(0x00FFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					winBanner.drawCurrent(g, 6, 67);
					g.setClip(0, 0, screenWidth, screenHeight);
					// Bit 2 of frameCounter toggles every 4 renders, which blinks the text.
					if ((frameCounter >> 2 & 1) == 0) {
						g.setColor(0x00000000);
						g.drawString("通 关 ！！", 89, 31, 17);
						g.setColor(0x00F7941C);
						g.drawString("通 关 ！！", 88, 30, 17);
					}
				}
				break;
			case 7:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Subtraction binds before the shift, so this centres the banner: a screen 208
				// high with a 40-pixel frame gives y 84.
				loseBanner.drawCurrent(g, 0, screenHeight - loseBanner.frameHeight >> 1);
				if ((frameCounter >> 2 & 1) == 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0x00FFFFFF);
					g.drawString("游 戏 结 束 !", 88, 165, 17);
				}
				break;
			default:
				break;
		}
	}

	// drawBackground — 绘制背景图
	public final void drawBackground(Graphics g, int state) {
		backgroundImage.drawCurrent(g, 0, 0);
	}

	// render — 绘制背景、当前界面以及确定/返回按钮
	public final void render(Graphics g) {
		if (!initialized) {
			return;
		}
		drawing = true;
		// Reset first, because Sprite draws and drawScreen leave the clip narrowed.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!(fadePending || transitioning)) {
			drawBackground(g, 0);
			drawScreen(g, state, 0);
			// Back shows in states 2 to 5; OK shows in states 2 and 3, where confirm moves on.
			if ((state == 2) || (state == 3) || (state == 4) || (state == 5)) {
				backButton.drawCurrent(g, 130, 188);
			}
			if ((state == 2) || (state == 3)) {
				okButton.drawCurrent(g, 5, 188);
			}
		} else {
			drawBackground(g, 0);
			drawScreen(g, state, transitionTimer);
		}
		frameCounter++;
		drawing = false;
	}
}
