import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone loads this class, which creates the game screen once and shows the main
 * menu.
 */
public final class PuzzleMIDlet extends MIDlet {

    public GameScreen game;

    protected void startApp() {
        if (game == null) {
            game = new GameScreen(this);
            game.showMenu();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
