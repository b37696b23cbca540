import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet {

	 /**
	  * The canvas constructor starts the game thread before the canvas is shown.
	  */
	 public final void startApp() {

		  Display.getDisplay(this).getCurrent();
		  GameScreen2 gs = new GameScreen2(this);
		  Display.getDisplay(this).setCurrent(gs);
	 }

	 public final void pauseApp() {

	 }

	 public final void destroyApp(boolean unconditional)
	 {

	 }

	 /**
	  * Called by the game thread once its main loop ends.
	  */
	 public final void quit() { notifyDestroyed(); }
}
