/*
 * Boots MicroEmulator's headless runner on PuzzleMIDlet inside this JVM and picks up the
 * GameScreen that the MIDlet built. Actions then go through the same entry points the phone uses:
 * commandAction for the menu, forms and name box, and keyPressed and keyReleased for keys. After
 * each action a helper polls, for up to 30 seconds, until the expected screen or phase appears,
 * because the game reacts on its own threads.
 */
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game as the phone does and acts on it as a player: menu choices, keys, waits. */
final class Phone {

    static GameScreen start(String... options) {
        // Caller options come first and the fixed arguments last, with the MIDlet class name as
        // the final argument.
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        // Loading the MIDlet with the JVM's own class loader lets the cast to PuzzleMIDlet below,
        // and the tests' field access, see the same classes.
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "PuzzleMIDlet";
        Headless.main(args);
        GameScreen game = ((PuzzleMIDlet) MIDletBridge.getCurrentMIDlet()).game;
        // Returns only once startApp has shown the main menu.
        waitFor(() -> game.display.getCurrent() == game.menu, "main menu");
        return game;
    }

    // file record store, kept between starts under target/home
    static GameScreen startWithFileStore() {
        // Without --rms file, each start gets a fresh, empty store.
        return start("--rms", "file");
    }

    static void clearFileStore() {
        // Removing the emulator's folder under user.home leaves the next file-store start with no
        // saved game.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first, because File.delete removes only empty directories.
        for (int n = 0; children != null && n < children.length; n++) {
            delete(children[n]);
        }
        file.delete();
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 20 ms and fails with the name of what it waited for.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitPhase(GameScreen game, int phase) {
        // The failure message includes the phase actually reached, to show where the game stopped.
        waitFor(() -> game.puzzle.phase == phase, "phase " + phase + " (at " + game.puzzle.phase + ")");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String[] menuItems(GameScreen game) {
        String[] items = new String[game.menu.size()];
        for (int n = 0; n < items.length; n++) {
            items[n] = game.menu.getString(n);
        }
        return items;
    }

    // picks the main menu entry with this label id
    static void choose(GameScreen game, int label) {
        // Selects the entry and sends List.SELECT_COMMAND, as an implicit List does. Fails if the
        // label is not listed, for example Continue with no saved game.
        waitFor(() -> game.display.getCurrent() == game.menu, "main menu");
        String text = game.strings.get(label);
        String[] items = menuItems(game);
        for (int n = 0; n < items.length; n++) {
            if (items[n].equals(text)) {
                game.menu.setSelectedIndex(n, true);
                game.commandAction(List.SELECT_COMMAND, game.menu);
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    // Course, Score or Two players with the choices at these indexes, then Start
    static void startGame(GameScreen game, int label, int... selected) {
        choose(game, label);
        waitFor(() -> game.display.getCurrent() == game.form, "form");
        // The indexes apply to the form's choice groups in the order they were appended.
        for (int n = 0; n < selected.length; n++) {
            ((javax.microedition.lcdui.ChoiceGroup) game.form.get(n)).setSelectedIndex(selected[n], true);
        }
        game.commandAction(game.startCommand, game.form);
        waitFor(() -> game.isShown(), "game screen");
    }

    static void press(GameScreen game, int action) {
        // A press is followed at once by its release, so a timer that a direction key arms in play
        // is disarmed again.
        game.keyPressed(game.getKeyCode(action));
        game.keyReleased(game.getKeyCode(action));
    }

    static void pressFire(GameScreen game) {
        press(game, Canvas.FIRE);
    }

    // types a name into the name box, OK; gives the rows under this heading on the records screen
    static String enterName(GameScreen game, String name, String heading) {
        // Fails unless the name box comes up, then returns the text of the table under heading
        // once the records show.
        waitFor(() -> game.display.getCurrent() == game.nameBox, "name box");
        game.nameBox.setString(name);
        game.commandAction(game.okCommand, game.nameBox);
        waitFor(() -> game.display.getCurrent() == game.recordsForm, "records");
        for (int n = 0; n < game.recordsForm.size(); n++) {
            StringItem table = (StringItem) game.recordsForm.get(n);
            if (heading.equals(table.getLabel())) {
                return table.getText();
            }
        }
        throw new AssertionError("no records under " + heading);
    }

    // counts pixels of the off-screen picture in this colour
    static int pixels(GameScreen game, int color, int x, int y, int width, int height) {
        // Copies the region of the off-screen picture, then compares colours with the alpha byte
        // masked away.
        int[] argb = new int[width * height];
        game.screen.getRGB(argb, 0, width, x, y, width, height);
        int count = 0;
        for (int n = 0; n < argb.length; n++) {
            if ((argb[n] & 0xffffff) == color) {
                count++;
            }
        }
        return count;
    }
}
