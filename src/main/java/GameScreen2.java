/*
 * Runs the game on its own thread, started by the constructor, while the canvas only turns key
 * events into KeyState and paints. The run loop first waits while paint counts splashTimer down to
 * zero. It then reads the sound choice and the highest level reached from save slots and allocates
 * column images that every menu and level reuses. After that it alternates between a menu loop and
 * a level loop, each ticking every 50 ms. paint draws whichever of menu or level run has set, but
 * only while ready is true. Music is prepared by playTrack and then started or stopped with
 * resumeMusic and pauseMusic.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Full-screen canvas whose own thread runs the splash, then switches between the menu and a level,
 * keeping only one of them alive.
 */
public final class GameScreen2 extends FullCanvas implements Runnable, SoundListener {

		public game midlet;
		public GameScreen menu=null;

		/**
		 * One KeyState is passed into every menu and level, so key events from the UI thread reach
		 * whichever is active.
		 */
		public KeyState keys = new KeyState();

		public int frameCount=0;

		public GameScene level=null;

		public boolean soundOn=true;

		/**
		 * Cleared while run swaps the menu for a level, so paint draws neither half-built screen.
		 */
		public boolean ready=false;

		/**
		 * Save slot indexes into SaveData: this one holds the highest stage reached minus one, the
		 * sound slot holds 1 or 13.
		 */
		private static int levelSlot=1;

		private static int soundSlot=2;

		public int currentLevel=0;

		/**
		 * Nine 24-pixel-wide column buffers (144 high here, 48 high below) are made once in run
		 * and handed to each new menu and level, so switching screens never reallocates them.
		 */
		public Image[] backgroundColumns=new Image[9];

		public Image[] foregroundColumns=new Image[9];

		/**
		 * Decremented by paint, not by run, so the splash lasts until ten frames have actually
		 * been painted.
		 */
		public int splashTimer=10;

		public boolean painting=false;
		public boolean frameDone=false;

		public InputStream midiStream = null;
		private Player midiPlayer = null;

		public GameScreen2(game midlet) {

			this.midlet = midlet;

			// The thread starts at once, so run begins before the canvas is necessarily shown.
			new Thread(this).start();
		}

		public final void keyPressed(int keyCode) {

			keys.press(keyCode);
		}

		public final void keyReleased(int keyCode) {

			keys.release(keyCode);
		}

		public final void run() {

			boolean running;
			boolean gameMode;
			boolean changeMode;
			int lastLevel;
			boolean switchToEvent;

			// Prepares mid1 without starting it; it only begins playing at resumeMusic after the
			// splash.
			playTrack(0);

			// Polls every 50 ms, because each repaint is asynchronous and only a finished paint
			// lowers splashTimer.
			while(splashTimer!=0) {
				frameDone=false;
				repaint();
				frameDone=true;
				sleepFrame(50);
			}

			// Keeps the title image drawn by the last splash paint on screen for 1.5 s.
			sleepFrame(1500);

			// a stored value of 13 means sound was switched off
			if(loadSlot(soundSlot)==13) soundOn=false;

			for(int i=0; i<9; i++) {
				backgroundColumns[i]=Image.createImage(24,144);
				foregroundColumns[i]=Image.createImage(24,48);
			}

			lastLevel=loadSlot(levelSlot);

			running=true;
			gameMode=true;
			changeMode=false;

			menu=new GameScreen(176,208,lastLevel,keys,backgroundColumns,foregroundColumns);

			menu.soundOn=soundOn;

			resumeMusic();

			ready=true;
			// gameMode selects the menu loop and changeMode the level loop; the outer loop ends
			// only when the menu reports quitRequested.
			while(running) {
				while(gameMode) {
					// The menu changes its soundOn; the choice is stored as 1 for on and 13 for
					// off.
					if(soundOn!=menu.soundOn) {
						soundOn=menu.soundOn;
						if(!soundOn) pauseMusic();
						else resumeMusic();
						if(soundOn) saveSlot(1,soundSlot);
						else saveSlot(13,soundSlot);
					}
					// True keeps the menu; false with quitRequested ends the game; any other false
					// means a level was chosen.
					if(menu.update()) {
					}
					else if(menu.quitRequested) {
						running=false;
						gameMode=false;
					}
					else {
						// ready goes false before menu is dropped, and the menu is collected
						// before the level is built, so both never hold memory at once.
						ready=false;
						gameMode=false;
						int levelCursor=menu.levelCursor;
						int selection=menu.selection;
						soundOn=menu.soundOn;
						menu=null;
						System.gc();
						pauseMusic();
						level=new GameScene(levelCursor,selection+1,176,208,keys,soundOn,backgroundColumns,foregroundColumns,this);
						currentLevel=levelCursor;
						changeMode=true;
						// playTrack adds 1 and wraps: levelCursor 2 plays mid3, and levelCursor 4
						// plays mid2.
						playTrack(levelCursor);
						resumeMusic();
						ready=true;
					}
					frameDone=false;
					repaint();
					frameDone=true;
					sleepFrame(50);
				}
				while(changeMode) {
					if(level!=null) {
						// Progress is saved only when it rises, e.g. stage 4 with lastLevel 2
						// stores 3.
						if((level.stage-1)>lastLevel) {
							lastLevel=level.stage-1;
							saveSlot(lastLevel,levelSlot);
						}
						// levelComplete only frees the two enemy sprites and stays in the level
						// loop; any other false result returns to the menu.
						if(level.update()) {
						}
						else if(level.levelComplete) {
							level.bottomEnemySprite=null;
							level.topEnemySprite=null;
							System.gc();
						}
						else {
							switchToEvent=level.exitReady;
							level=null;
							System.gc();
							changeMode=false;
							gameMode=true;
							menu=new GameScreen(176,208,lastLevel,keys,backgroundColumns,foregroundColumns);
 							menu.soundOn=soundOn;
					         pauseMusic();
							playTrack(0);
							resumeMusic();
							// State 7 is used only when the level reports exitReady.
							if(switchToEvent) menu.state=7;
						}
						// The null check is needed because the branch above may already have
						// returned to the menu this frame.
						if(level!=null && level.stage==6 && level.scrollX>2200 && level.stageMode==2) {
							level=null;
							System.gc();
							changeMode=false;
							gameMode=true;
							menu=new GameScreen(176,208,lastLevel,keys,backgroundColumns,foregroundColumns);
 							menu.soundOn=soundOn;
					         pauseMusic();
							playTrack(0);
							resumeMusic();
							menu.state=9;
						}
					}
					frameDone=false;
					repaint();
					frameDone=true;
					sleepFrame(50);
				}
			}

			// Reached only after the menu requested quit.
			frameDone=false;
			midlet.quit();
		}

		/**
		 * Opens, writes, saves and closes SaveData on every call, so each change is stored
		 * immediately.
		 */
		public final void saveSlot(int value, int slot) {

			SaveData data;

			data= new SaveData();
			data.setInt(slot,value);

			data.save();
			data.close();

			data=null;
			System.gc();
		}

		public final int loadSlot(int slot) {

			int value;
			SaveData data;

			data=new SaveData();
			// The value comes from the cache SaveData holds after construction.
			value=data.intCache[slot];
			data.close();

			data=null;
			System.gc();

			return(value);
		}

		/**
		 * During the splash only the first call (logos) and the call that brings splashTimer to 0
		 * (title screen) draw anything; later calls draw the menu or level.
		 */
		public final void paint(Graphics g) {

			painting=true;

			Sprite mSprite;
			Sprite mbSprite;
			Sprite logoSprite;
			Sprite bgSprite;
			Sprite cv1Sprite;
			Sprite cv2Sprite;

			if(splashTimer==10) {
				mSprite=new Sprite("/img/M.png",1,1,true);
				mbSprite=new Sprite("/img/MB.png",1,1,true);
				logoSprite=new Sprite("/img/logo.png",1,1,true);

				mSprite.drawCurrent(g,20,55);
				mbSprite.drawCurrent(g,88,40);
				logoSprite.drawCurrent(g,65,115);

				mSprite=null;
				mbSprite=null;
				logoSprite=null;

				System.gc();
			}

			if(splashTimer!=0) {
				splashTimer--;
				if(splashTimer==0) {
					bgSprite=new Sprite("/img/bg.png",1,1,true);
					cv1Sprite=new Sprite("/img/cv1.png",1,1,true);
					cv2Sprite=new Sprite("/img/cv2.png",1,1,true);

					bgSprite.drawCurrent(g,0,0);
					cv1Sprite.drawCurrent(g,0,0);
					cv2Sprite.drawCurrent(g,6,160);

					bgSprite=null;
					cv1Sprite=null;
					cv2Sprite=null;
					System.gc();
				}
				painting=false;
				return;
			}

			if(!ready) return;

			// The game thread may clear menu and level at any time, so each is read once here.
			GameScreen menu=this.menu;
			GameScene level=this.level;

			if(menu!=null) menu.render(g);

			if(level!=null) {
				level.drawFrame(g);
	
				if(level.active) {
					g.setColor(0xFFFFFF);
					// Blinks by moving between y 1 and 2 every four frames, e.g. frameCount 4 to 7
					// gives y 2.
					g.drawString("Cheat 2",1,1+((frameCount>>2)&1),Graphics.TOP|Graphics.LEFT);
				}
	
				// control hints shown during the first stage
				if(level.stage==1) {
					int scrollX=level.scrollX;
					if(scrollX<80) {
						// Each hint is drawn in white one pixel right and down, then in orange on
						// top, giving a shadow.
						g.setColor(0xFFFFFF);
						g.drawString("使用方向键或",89,51,Graphics.TOP|Graphics.HCENTER);
						g.drawString("数字2468键移动",89,71,Graphics.TOP|Graphics.HCENTER);
						g.setColor(0xF7941C);
						g.drawString("使用方向键或",88,50,Graphics.TOP|Graphics.HCENTER);
						g.drawString("数字2468键移动",88,70,Graphics.TOP|Graphics.HCENTER);
					}
					if(scrollX>85 && scrollX<190) {
						g.setColor(0xFFFFFF);
						g.drawString("使用方向中键",89,51,Graphics.TOP|Graphics.HCENTER);
						g.drawString("或数字5键攻击",89,71,Graphics.TOP|Graphics.HCENTER);
						g.setColor(0xF7941C);
						g.drawString("使用方向中键",88,50,Graphics.TOP|Graphics.HCENTER);
						g.drawString("或数字5键攻击",88,70,Graphics.TOP|Graphics.HCENTER);
					}
					if(scrollX>200 && scrollX<290) {
						g.setColor(0xFFFFFF);
						g.drawString("使用数字1、3键急退",89,61,Graphics.TOP|Graphics.HCENTER);
						g.setColor(0xF7941C);
						g.drawString("使用数字1、3键急退",88,60,Graphics.TOP|Graphics.HCENTER);
					}
				}
			}

			// Counts only frames drawn after the splash and past the ready check.
			frameCount++;

			painting=false;
		}

		public final void soundStateChanged(Sound s, int e) {

		}

		/**
		 * Closes and replaces the current player and sets it to loop forever, but does not start
		 * it; callers follow with resumeMusic. If the new player can't be made, none is left.
		 */
		public final void playTrack(int id) {

			// tracks above 4 wrap back onto the level tracks
			id++;
			if(id>4) id-=3;

			try {
	            if (midiPlayer != null)
	                midiPlayer.close();
	            midiPlayer = null;

				if(midiStream!=null) midiStream.close();

	            midiStream=getClass().getResourceAsStream("/midi/mid" + id + ".mid");

				// If this or realize throws, midiPlayer stays null and resumeMusic plays nothing.
				midiPlayer = Manager.createPlayer(midiStream, "audio/midi");

	            midiPlayer.realize();
	            // A loop count of -1 repeats the track until stopped.
	            midiPlayer.setLoopCount(-1);
			}
			catch (MediaException mediaException) { }
			catch(IOException e) { }
		}

		public final void resumeMusic() {

			// Nothing plays if playTrack could make no player.
			if(!soundOn || midiPlayer==null) return;
			try { midiPlayer.start(); }
			catch (MediaException mediaException) { }
		}

		public final void pauseMusic() {

			if(midiPlayer==null) return;
			try { midiPlayer.stop(); }
			catch (MediaException mediaException) { }
		}

		public final void sleepFrame(int milliseconds) {

			// An interrupt is ignored, so a frame may simply be shorter.
			try { Thread.sleep(milliseconds); }
			catch(InterruptedException e) {}
		}
}
