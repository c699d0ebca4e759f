/*
 * MIDlet entry point that builds the App screen on its first start. On later starts it clears
 * App.paused, sets App.resumed and shows the saved screen again. pauseApp only sets App.paused,
 * and destroyApp drops both references before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TBSlyder extends MIDlet {

    private Display display;

    public static App gameScreen;

    public void startApp() throws MIDletStateChangeException {

        if (this.display == null || gameScreen == null) {
            this.display = Display.getDisplay(this);
            gameScreen = new App(this, this.display);
        } else {
            App.paused = false;
            App.resumed = true;
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }

    public void pauseApp() {
        if (gameScreen != null) {
            App.paused = true;
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        gameScreen = null;
        this.display = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
