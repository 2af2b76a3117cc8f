/*
 * Runs the game's screen and everything around it. A background thread has PuzzleGame render into
 * a 128x128 off-screen picture every 30 ms, and paint centres that picture on a black canvas. In
 * phase 34 keys go to PuzzleGame.handleInput. In any other phase a key goes to moveOn, which
 * either scrolls a long text or advances to the next phase, name box, records or menu. The menu
 * List, the start forms, the name TextBox and the records Form all send their commands to
 * commandAction. Rendering, level starts and key presses lock this object, so the render thread
 * never works on a game that is half set up.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen and the hub: draws PuzzleGame's 128x128 picture, feeds it keys, moves it
 * between its phases and shows the menus, forms and records around it.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {

    // ids of the hub's own texts in texts.txt
    static final int CONTINUE = 0;
    static final int COURSE = 1;
    static final int SCORE = 2;
    static final int TWO_PLAYERS = 3;
    static final int RECORDS = 4;
    static final int EXIT = 5;
    static final int START = 6;
    static final int BACK = 7;
    static final int MENU = 8;
    static final int OK = 9;
    static final int DIFFICULTY = 10;
    static final int LEVEL = 11;
    static final int LENGTH = 12;
    static final int START_LEVEL = 13;
    /**
     * The three difficulty names are texts 14, 15 and 16: choice(…, EASY, 3, …) lists them, and
     * the records headings use EASY + difficulty.
     */
    static final int EASY = 14;
    /**
     * The three course lengths are texts 17, 18 and 19, indexed like courseLength and
     * selectedLength.
     */
    static final int SHORT = 17;
    static final int NAME = 20;
    static final int NO_RECORDS = 21;

    public final PuzzleGame puzzle = new PuzzleGame();
    final MIDlet midlet;
    final Display display;
    /**
     * The picture the render thread draws into through graphics; paint only copies it to the real
     * screen.
     */
    final Image screen = Image.createImage(128, 128);
    public final Graphics graphics = screen.getGraphics();
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final Strings strings = new Strings("/texts.txt");
    public final Palette palette = new Palette();
    /**
     * Set by each drawText call: 1 if some single word of that text is wider than the width, else
     * 0.
     */
    public int textOverflow;
    /**
     * Cleared only by the Exit entry, which ends the render loop.
     */
    private boolean running = true;

    // flags and the claw
    public boolean redraw;
    /**
     * When set, showMenu builds a new List, so a change to menuMode shows up as Continue appearing
     * or going.
     */
    public boolean menuDirty = true;
    public boolean boardDirty;
    /**
     * paint clears this after every copy of the picture.
     */
    public boolean repaintQueued;
    public int clawX;
    public int clawY;
    public int clawSize;

    // saved state
    public int unlockMask;
    public byte achievements;
    public int bestDifficulty;
    /**
     * Indexes are [difficulty 0..2][slot 0..4]. records and timeNames add [level 0..3][length
     * 0..2], matching levelStart and courseLength. A zero score or time marks an empty slot, and
     * showRecords stops a table at the first one.
     */
    public int[][] scores = new int[3][5];
    public byte[][][] initials = new byte[3][5][8];
    public long[][][][] records = new long[3][4][3][5];
    public byte[][][][][] timeNames = new byte[3][4][3][5][8];
    public int lastResult;
    public byte[] hintFlags = new byte[8];
    public int bonusCount;
    public int lastDifficulty;
    public int savedLevel;
    /**
     * When non-zero, Continue is added to the menu, and continueGame uses this value as the game
     * mode (1 is Course).
     */
    public byte menuMode;
    public byte menuState;
    public int menuDifficulty;
    public int roundNumber;
    public int seed;

    // A course plays difficulty levelStart[level] .. levelStart[level] + courseLength[length] - 1.
    public int[] levelStart = {0, 4, 8, 12};
    public int[] courseLength = {3, 5, 8};
    // par time in ms of each difficulty 1..20, at index difficulty - 1
    public int[] targetTimes = {60000, 70000, 80000, 90000, 100000, 110000, 120000, 130000, 140000, 150000,
        160000, 170000, 180000, 190000, 200000, 210000, 220000, 230000, 240000, 250000};

    // layout: the board fills x 30..93 and y 0..103, the banner lies under it; the widest
    // message box, centered on the board, stays inside the screen
    public int gridX = 30;
    public int gridY = 0;
    public int boardDrawX = 0;
    public int boardDrawY = 0;
    public int bannerX = 0;
    /**
     * The value 104 is the first row below the board's last row, 103.
     */
    public int bannerY = gridY + 104;
    public int scoreX = 57;
    public int scoreY = 116;
    public int timerX = 104;
    public int timerY = 116;
    public int nextPieceX = 8;
    public int nextPieceY = 8;
    public int nextPieceX2 = 16;
    public int nextPieceY2 = 8;
    public int levelX = 4;
    public int levelY = 40;
    public int indicatorX = 14;
    public int indicatorY = 40;
    public int flagX = gridX + 27;
    public int flagY = 45;
    public int panelX = 0;
    public int panelY = 0;
    public int resultX = 28;
    public int resultY = 4;

    /**
     * load throws during construction if any of these PNGs is missing, so the screen cannot exist
     * without all of them.
     */
    public Image boardImage = load("board");
    public Image bannerImage = load("banner");
    public Image titleImage = load("title");
    public Image blockImage = load("block");
    public Image pieceImage = load("piece");
    public Image[] gemImages = {load("gem0"), load("gem1"), load("gem2")};
    public Image popupImage = load("popup");
    public Image smallNumberImage = load("smallnumbers");
    public Image numberImage = load("numbers");
    public Image scoreImage = load("score");
    public Image timerImage = load("timer");
    public Image levelImage = load("level");
    public Image indicatorImage = load("indicator");
    public Image resultImage = load("result");
    public Image dialogBack = load("dialogback");
    public Image dialogIcon = load("dialogicon");
    public Image clawImage = load("claw");
    public Image carrierImage = load("carrier");
    public Image animBase = load("animbase");
    public Image[] animFrames = {load("anim")};

    /**
     * These read strings, which works because field initialisers run in declaration order and
     * strings is set above.
     */
    final Command menuCommand = new Command(strings.get(MENU), Command.SCREEN, 1);
    final Command startCommand = new Command(strings.get(START), Command.OK, 1);
    final Command backCommand = new Command(strings.get(BACK), Command.BACK, 2);
    final Command okCommand = new Command(strings.get(OK), Command.OK, 1);
    /**
     * Any command from this List counts as a choice of its highlighted entry (see commandAction).
     */
    List menu;
    /**
     * Maps each position in menu to the text id of its entry, which menuChosen switches on.
     */
    private int[] menuItems;
    Form form;
    /**
     * The text id of the shown form's title: COURSE, SCORE or TWO_PLAYERS. startGame reads the
     * choices by it.
     */
    private int formKind;
    private ChoiceGroup[] choices;
    TextBox nameBox;
    /**
     * The 8-byte array inside initials or timeNames that storeName overwrites in place.
     */
    private byte[] nameSlot;
    Form recordsForm;

    /**
     * The thread starts last, so the first render sees an attached puzzle with its loaded game and
     * the commands in place.
     */
    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        puzzle.attach(this);
        puzzle.loadGame();
        addCommand(menuCommand);
        setCommandListener(this);
        new Thread(this).start();
    }

    /**
     * Turns any failure to read /name.png into a RuntimeException that names the image.
     */
    private static Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            throw new RuntimeException("image missing: " + name);
        }
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void resetClip() {
        // Restores the clip to the whole off-screen picture.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Lays text out in lines no wider than width, breaking at spaces and at '\'. Returns the
     * height of the lines from line scroll on (-1: all lines); with draw, also draws those of
     * them that fit in height from y, placed by anchor around x. The four ints before anchor are
     * 0 at every call.
     */
    public final int drawText(boolean draw, String text, int x, int y, int width, int height, int unused1, int unused2,
            int unused3, int unused4, int anchor, int scroll) {
        // Words are separated by spaces and by '\'. A '\' also ends the current line.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Reset on every call, so the flag only ever describes the last text laid out.
        textOverflow = 0;
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\\') {
                end++;
            }
            String word = text.substring(start, end);
            // A word that is too wide is flagged but not split; it still goes on a line of its
            // own.
            if (font.stringWidth(word) > width) {
                textOverflow = 1;
            }
            // Repeated spaces produce empty words, which are skipped. Repeated '\' still end lines
            // (see below).
            if (word.length() > 0) {
                // Moves to a new line only when the word no longer fits after a space. With width
                // = stringWidth("aaaa bbbb"), "aaaa bbbb cccc" gives "aaaa bbbb" and then "cccc".
                if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            // A '\' ends the line even when that line is empty, so "a\\b" gives "a", "", "b". A
            // trailing '\' leaves an empty line that the check after the loop does not add.
            if (end < text.length() && text.charAt(end) == '\\') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            // Skips the separator. At the end of the text, start becomes length + 1 and the loop
            // stops.
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        // A negative scroll counts as 0.
        int first = scroll < 0 ? 0 : scroll;
        int lineHeight = font.getHeight();
        if (draw) {
            graphics.setFont(font);
            // Draws whole lines only. Stops at the first line that would pass the bottom of
            // height, so a height of 2.5 lines draws two.
            for (int n = first; n < lines.size() && (n - first + 1) * lineHeight <= height; n++) {
                String shown = (String) lines.elementAt(n);
                int top = y + (n - first) * lineHeight;
                // The shadow goes 1 px right and down and is drawn first, so the ink lies on top
                // of it.
                graphics.setColor(palette.shadow);
                graphics.drawString(shown, x + 1, top + 1, anchor);
                graphics.setColor(palette.ink);
                graphics.drawString(shown, x, top, anchor);
            }
        }
        // Counts every line from first on, including those not drawn for lack of height. A scroll
        // past the last line gives 0.
        return Math.max(lines.size() - first, 0) * lineHeight;
    }

    // Each read gives 0 / false, or leaves the array, when the stream is null or ends.
    public final int readByte(DataInputStream in) {
        // The catch also covers a null stream (NullPointerException), not only an early end.
        try {
            return in.readByte();
        } catch (Exception e) {
            return 0;
        }
    }

    public final int readShort(DataInputStream in) {
        try {
            return in.readShort();
        } catch (Exception e) {
            return 0;
        }
    }

    public final int readInt(DataInputStream in) {
        try {
            return in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public final boolean readBoolean(DataInputStream in) {
        try {
            return in.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public final void readBytes(DataInputStream in, byte[] array, int count) {
        try {
            // Reads into a temporary array first, so array stays untouched unless all count bytes
            // arrive.
            byte[] read = new byte[count];
            in.readFully(read);
            System.arraycopy(read, 0, array, 0, count);
        } catch (Exception e) {
        }
    }

    /**
     * Renders only while the canvas is shown, under the same lock as the key and start handlers,
     * at most about 33 frames a second.
     */
    public void run() {
        while (running) {
            if (isShown()) {
                synchronized (this) {
                    puzzle.render();
                }
                repaint();
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // On a display larger than 128x128, the black fill above shows as a border around the
        // centred picture.
        g.drawImage(screen, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        repaintQueued = false;
    }

    protected void hideNotify() {
        // Called when the canvas leaves the display, for example for the menu or a form.
        puzzle.pause();
    }

    protected void showNotify() {
        puzzle.resume();
        redraw = true;
    }

    /**
     * Reuses the built List unless menuDirty is set. Continue is the first entry only when
     * menuMode is non-zero.
     */
    public final void showMenu() {
        if (menu == null || menuDirty) {
            menuDirty = false;
            menuItems = menuMode != 0 ? new int[] {CONTINUE, COURSE, SCORE, TWO_PLAYERS, RECORDS, EXIT}
                    : new int[] {COURSE, SCORE, TWO_PLAYERS, RECORDS, EXIT};
            menu = new List(strings.get(MENU), List.IMPLICIT);
            for (int n = 0; n < menuItems.length; n++) {
                menu.append(strings.get(menuItems[n]), null);
            }
            menu.setCommandListener(this);
        }
        display.setCurrent(menu);
    }

    public void commandAction(Command command, Displayable screen) {
        // The menu test comes first, so every command from the List, including its select command,
        // is read as a choice and never as back or menu.
        if (screen == menu) {
            menuChosen(menuItems[menu.getSelectedIndex()]);
        } else if (command == backCommand) {
            showMenu();
        } else if (command == startCommand) {
            startGame();
        } else if (command == okCommand) {
            storeName(nameBox.getString());
        } else if (command == menuCommand) {
            showMenu();
        }
    }

    /**
     * default catches EXIT. It stops the render loop before the MIDlet is destroyed.
     */
    private void menuChosen(int item) {
        switch (item) {
            case CONTINUE:
                continueGame();
                break;
            case COURSE:
                // Each form preselects the puzzle's current choices. choice() and numbers() clamp
                // out-of-range values, so difficultyMode 0 selects the first difficulty.
                showForm(COURSE, new ChoiceGroup[] {choice(strings.get(DIFFICULTY), EASY, 3, puzzle.difficultyMode - 1),
                    numbers(strings.get(LEVEL), 4, savedLevel), choice(strings.get(LENGTH), SHORT, 3, puzzle.selectedLength)});
                break;
            case SCORE:
                showForm(SCORE, new ChoiceGroup[] {choice(strings.get(DIFFICULTY), EASY, 3, puzzle.difficultyMode - 1),
                    numbers(strings.get(START_LEVEL), bestDifficulty + 1, 0)});
                break;
            case TWO_PLAYERS:
                ChoiceGroup[] groups = new ChoiceGroup[4];
                for (int side = 0; side < 2; side++) {
                    // The texts with ids 104 and 105 label the two sides. showMatchResult uses the
                    // same ids.
                    String player = strings.get(104 + side) + ": ";
                    groups[2 * side] = choice(player + strings.get(DIFFICULTY), EASY, 3, puzzle.playerDifficulty[side] - 1);
                    // Offers start levels 1 through bestDifficulty + 1, so a player can start no
                    // higher than one past the best difficulty saved so far.
                    groups[2 * side + 1] = numbers(player + strings.get(START_LEVEL), bestDifficulty + 1, puzzle.playerLevel[side]);
                }
                showForm(TWO_PLAYERS, groups);
                break;
            case RECORDS:
                showRecords();
                break;
            default:
                running = false;
                midlet.notifyDestroyed();
                break;
        }
    }

    /**
     * Lists texts firstText to firstText + count - 1. For example, selected -1 clamps to 0 and
     * selected 5 with count 3 clamps to 2.
     */
    private ChoiceGroup choice(String label, int firstText, int count, int selected) {
        ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE);
        for (int n = 0; n < count; n++) {
            group.append(strings.get(firstText + n), null);
        }
        group.setSelectedIndex(Math.min(Math.max(selected, 0), count - 1), true);
        return group;
    }

    /**
     * Entries read "1" through "count", so the chosen index is the shown number minus one;
     * startGame uses that index as it is.
     */
    private ChoiceGroup numbers(String label, int count, int selected) {
        ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.POPUP);
        for (int n = 1; n <= count; n++) {
            group.append(String.valueOf(n), null);
        }
        group.setSelectedIndex(Math.min(Math.max(selected, 0), count - 1), true);
        return group;
    }

    /**
     * The title id doubles as formKind, and the groups are kept so startGame can read what was
     * chosen.
     */
    private void showForm(int title, ChoiceGroup[] groups) {
        form = new Form(strings.get(title));
        formKind = title;
        choices = groups;
        for (int n = 0; n < groups.length; n++) {
            form.append(groups[n]);
        }
        form.addCommand(startCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    // Start on the shown form: Course, Score or Two players.
    private void startGame() {
        PuzzleGame p = puzzle;
        if (formKind == COURSE) {
            p.mode = 1;
            p.difficultyMode = choices[0].getSelectedIndex() + 1;
            p.selectedLevel = choices[1].getSelectedIndex();
            p.selectedLength = choices[2].getSelectedIndex();
            // For example, level index 1 starts at difficulty levelStart[1] = 4.
            p.difficulty = levelStart[p.selectedLevel];
        } else if (formKind == SCORE) {
            p.mode = 2;
            p.difficultyMode = choices[0].getSelectedIndex() + 1;
            // The shown start level minus one becomes the first difficulty: "1" gives 0.
            p.difficulty = choices[1].getSelectedIndex();
        } else {
            p.mode = 4;
            for (int side = 0; side < 2; side++) {
                p.playerDifficulty[side] = choices[2 * side].getSelectedIndex() + 1;
                p.playerLevel[side] = (byte) choices[2 * side + 1].getSelectedIndex();
            }
            p.turn = 0;
        }
        // Clears the round count and checkpoint, so nothing is carried over from an earlier game.
        p.roundCount = 0;
        p.seed = 0;
        p.checkpointScore = 0;
        p.checkpointTime = 0L;
        menuState = 0;
        // initLevel changes state that the render thread draws, so it runs under the render lock.
        synchronized (this) {
            p.initLevel();
        }
        display.setCurrent(this);
    }

    // Continue: the saved or interrupted Course or Score game, from its checkpoint.
    private void continueGame() {
        PuzzleGame p = puzzle;
        p.mode = menuMode;
        p.difficultyMode = menuDifficulty;
        p.roundCount = roundNumber;
        // Course resumes at its round within the course, for example levelStart[3] + 2 = 14. It
        // uses the puzzle's selectedLevel as it stands. Other modes resume at lastDifficulty.
        if (menuMode == 1) {
            p.seed = seed;
            p.difficulty = levelStart[p.selectedLevel] + p.roundCount;
        } else {
            p.difficulty = lastDifficulty;
        }
        synchronized (this) {
            p.initLevel();
        }
        display.setCurrent(this);
    }

    // the index handleInput takes for a key: DOWN 0, LEFT 1, RIGHT 2, UP 3, FIRE 4; -1 for others
    private int keyIndex(int keyCode) {
        int action = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code. action then stays
        // 0, which matches none of the five actions, so the result is -1.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return action == DOWN ? 0 : action == LEFT ? 1 : action == RIGHT ? 2 : action == UP ? 3 : action == FIRE ? 4 : -1;
    }

    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        synchronized (this) {
            PuzzleGame p = puzzle;
            // Only phase 34 passes keys to the game. Any key in another phase goes to moveOn.
            if (p.phase == 34) {
                if (key >= 0) {
                    p.handleInput(key);
                    // DOWN, LEFT and RIGHT (indexes 0 to 2) arm a timer that falls due timerDelay
                    // ms later. UP and FIRE do not. keyReleased disarms it.
                    if (key < 3) {
                        p.timerArmed[key] = true;
                        p.timerDue[key] = System.currentTimeMillis() + p.timerDelay[key];
                    }
                }
            } else {
                moveOn();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        // Runs without the render lock and only touches the three timer flags.
        if (key >= 0 && key < 3) {
            puzzle.timerArmed[key] = false;
        }
    }

    // A key in a waiting phase: scrolls a text longer than its box, else goes on.
    private void moveOn() {
        PuzzleGame p = puzzle;
        int phase = p.phase;
        boolean panel = phase == 21 || phase == 22;
        // Besides the title panels, the waiting phases are those after a message box has arrived:
        // the even ones from 2 to 30 but 4, 6 and 8.
        if (!panel && (phase % 2 != 0 || phase < 2 || phase > 30 || phase == 4 || phase == 6 || phase == 8)) {
            return;
        }
        // While textResult exceeds the box (48 for a panel, dialogHeight - 13 for a message box),
        // each key adds one to textScroll and the phase does not change.
        if (p.textResult > (panel ? 48 : p.dialogHeight - 11 - 2)) {
            p.textScroll++;
            redraw = true;
            return;
        }
        p.dialogShown = false;
        redraw = true;
        switch (phase) {
            case 2:
                p.showTitle(false);
                break;
            case 10:
                // After phase 10 the score so far becomes the checkpoint; phase 12 starts the next
                // level without moving it.
                p.checkpointScore = p.score;
                menuState = 1;
                p.initLevel();
                break;
            case 12:
                menuState = 1;
                p.initLevel();
                break;
            case 16:
                // The match continues while turn is below 6; after that the result box follows.
                if (p.turn < 6) {
                    p.initLevel();
                } else {
                    showMatchResult();
                }
                break;
            case 18:
            case 24:
                showMenu();
                break;
            case 20:
                p.showResult();
                break;
            case 26:
                // Opens the name box on the initials slot of the current difficulty and player,
                // which storeName then fills.
                askName(initials[p.difficultyMode - 1][p.player]);
                break;
            case 28:
                askName(timeNames[p.difficultyMode - 1][p.selectedLevel][p.selectedLength][p.player]);
                break;
            case 30:
                // achievement picks the next phase: below 3 restarts the segment clock in phase
                // 36, 3 goes to 32, 4 goes to 7, and anything higher shows the result text.
                if (p.achievement < 3) {
                    p.segmentStart = System.currentTimeMillis();
                    p.phase = 36;
                } else if (p.achievement == 3) {
                    p.phase = 32;
                } else if (p.achievement == 4) {
                    p.phase = 7;
                } else {
                    p.showResultText();
                }
                break;
            default:
                // 14, 21 and 22: the claw comes to fill the board
                p.clawState = 0;
                p.phase = 5;
                break;
        }
    }

    // Phase 17: both players' wins and the winner of the match, or a draw.
    private void showMatchResult() {
        PuzzleGame p = puzzle;
        StringBuffer text = p.messageBuffer;
        text.setLength(0);
        // A '\' is drawText's line break, so the box shows one line per player, an empty line,
        // then the verdict.
        strings.appendText(text, 0, 104);
        text.append(' ').append(p.playerOneWins).append('\\');
        strings.appendText(text, 0, 105);
        text.append(' ').append(p.playerTwoWins).append("\\\\");
        // Equal wins give text 110. Otherwise "P1" or "P2" is followed by text 116.
        if (p.playerOneWins == p.playerTwoWins) {
            strings.appendText(text, 0, 110);
        } else {
            text.append('P').append(p.playerOneWins > p.playerTwoWins ? 1 : 2);
            strings.appendText(text, 0, 116);
        }
        p.phase = 17;
    }

    private void askName(byte[] slot) {
        nameSlot = slot;
        // The 8-character limit matches the 8-byte name slots.
        nameBox = new TextBox(strings.get(NAME), "", 8, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    private void storeName(String name) {
        for (int n = 0; n < 8; n++) {
            // Keeps only the low byte of each character and zero-fills the rest, so name() stops
            // at the end of the typed text. Longer input is cut at 8.
            nameSlot[n] = n < name.length() ? (byte) name.charAt(n) : 0;
        }
        // Saves before showing the tables, so the new name is stored as well as displayed.
        puzzle.saveGame();
        showRecords();
    }

    /**
     * Reads until the first zero byte or the end, taking bytes as unsigned so values 128 to 255
     * stay positive characters.
     */
    private static String name(byte[] bytes) {
        StringBuffer text = new StringBuffer();
        for (int n = 0; n < bytes.length && bytes[n] != 0; n++) {
            text.append((char) (bytes[n] & 0xff));
        }
        return text.toString();
    }

    // Every non-empty score table and best-time table, each under its heading.
    public final void showRecords() {
        recordsForm = new Form(strings.get(RECORDS));
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            StringBuffer text = new StringBuffer();
            // Stops at the first zero score, so only the filled slots before it are listed.
            for (int slot = 0; slot < 5 && scores[difficulty][slot] != 0; slot++) {
                text.append(name(initials[difficulty][slot])).append(' ').append(scores[difficulty][slot]).append('\n');
            }
            // The heading reads, for example, "Score, " followed by the difficulty name.
            addTable(strings.get(SCORE) + ", " + strings.get(EASY + difficulty), text);
        }
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            for (int level = 0; level < 4; level++) {
                for (int length = 0; length < 3; length++) {
                    long[] times = records[difficulty][level][length];
                    StringBuffer text = new StringBuffer();
                    for (int slot = 0; slot < 5 && times[slot] != 0L; slot++) {
                        text.append(name(timeNames[difficulty][level][length][slot])).append(' ');
                        puzzle.appendTime(text, times[slot]);
                        text.append('\n');
                    }
                    addTable(strings.get(COURSE) + ", " + strings.get(EASY + difficulty) + ", " + strings.get(LEVEL) + " "
                            + (level + 1) + ", " + strings.get(SHORT + length), text);
                }
            }
        }
        // The form is empty only when every table was empty.
        if (recordsForm.size() == 0) {
            recordsForm.append(strings.get(NO_RECORDS));
        }
        recordsForm.addCommand(backCommand);
        recordsForm.setCommandListener(this);
        display.setCurrent(recordsForm);
    }

    private void addTable(String heading, StringBuffer rows) {
        // Empty tables are left out entirely, heading included.
        if (rows.length() > 0) {
            recordsForm.append(new StringItem(heading, rows.toString()));
        }
    }
}
