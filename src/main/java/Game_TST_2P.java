/*
 * MIDlet entry point. The constructor registers the instance in GameUtil and builds the start
 * screen; startApp shows the current screen and resumes play, pauseApp pauses, and
 * getPropertyOrDefault reads application properties.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_TST_2P extends MIDlet implements Runnable {
    private static StartScreen initialScreen;
    private static Displayable currentScreen;

    public Game_TST_2P() {
        GameUtil.midlet = this;
        currentScreen = initialScreen = GameUtil.createStartScreen();
    }

    public void destroyApp(boolean assetsRemoved) {
    }

    public void pauseApp() {
        GameUtil.setPaused(true);
    }

    public void startApp() {
        if (currentScreen != null) {
            if (GameUtil.display.getCurrent() != currentScreen) {
                GameUtil.display.setCurrent(currentScreen);
            }
        }

        if (currentScreen == initialScreen) {
            GameUtil.resumeGame();
        }
    }

    public void run() {
        GameUtil.frameCounter++;

        GameUtil.screens[0] = null;
    }

    /**
     * Get property or return default value if property is not defined
     */
    public final String getPropertyOrDefault(String key, String defaultValue) {
        // Only a defined value is trimmed; the default is returned exactly as given.
        String result = super.getAppProperty(key);

        if (result == null) {
            // Set default value
            result = defaultValue;
        } else {
            result = result.trim();
        }

        return result;
    }
}
