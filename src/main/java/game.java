/*
 * Entry point: startApp shows a new GameScreen2, which runs the game and calls quit when finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet {

	 public final void startApp() {

		  Display.getDisplay(this).setCurrent(new GameScreen2(this));
	 }

	 public final void pauseApp() {

	 }

	 public final void destroyApp(boolean unconditional)
	 {

	 }

	 public final void quit() { notifyDestroyed(); }
}
