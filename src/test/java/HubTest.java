/*
 * Runs the real MIDlet in a headless MicroEmulator through Phone, drives it like a player through
 * the menu and forms, and checks the puzzle's fields, the shown screens and pixels of the
 * off-screen picture. Each test starts its own emulator. The restart test clears and then reuses a
 * file record store, so its second start sees what the first one saved. Expected texts are the
 * contents of texts.txt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu, the three forms, Continue after a restart, text layout and the read helpers. */
public class HubTest {

    /**
     * The pixel checks look for text drawn in this colour.
     */
    private static final int INK = 0xE80F0F;

    @Test
    public void startShowsMainMenuWithoutContinue() {
        GameScreen game = Phone.start();
        // With no saved game, menuMode is 0, so Continue is missing.
        assertArrayEquals(new String[] {"Course", "Score", "Two players", "Records", "Exit"}, Phone.menuItems(game));
    }

    @Test
    public void recordsFromMenuSayNoneYetAndGoBack() {
        GameScreen game = Phone.start();
        Phone.choose(game, GameScreen.RECORDS);
        Phone.waitFor(() -> game.display.getCurrent() == game.recordsForm, "records");
        assertEquals("No records yet", ((StringItem) game.recordsForm.get(0)).getText());
        game.commandAction(game.backCommand, game.recordsForm);
        Phone.waitFor(() -> game.display.getCurrent() == game.menu, "main menu");
    }

    @Test
    public void exitEndsTheMidlet() {
        GameScreen game = Phone.start();
        Phone.choose(game, GameScreen.EXIT);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(game.midlet) == null, "the MIDlet to end");
    }

    @Test
    public void courseStartsOnIntroPanelWithText() {
        GameScreen game = Phone.start();
        // Selecting difficulty index 1 gives difficultyMode 2, and level index 1 gives difficulty
        // levelStart[1]; the length index is 0.
        Phone.startGame(game, GameScreen.COURSE, 1, 1, 0);
        Phone.waitPhase(game, 22);
        PuzzleGame p = game.puzzle;
        assertEquals(1, p.mode);
        assertEquals(2, p.difficultyMode);
        assertEquals(game.levelStart[1], p.difficulty);
        assertEquals(game.strings.get(78), p.messageBuffer.toString());
        // Looks for intro text in the part of the picture below the panel's top, at the board's x.
        Phone.waitFor(() -> Phone.pixels(game, INK, game.gridX, 56, 64, 48) > 0, "intro text on the panel");
    }

    @Test
    public void scoreStartsOnIntroPanelAtChosenLevel() {
        GameScreen game = Phone.start();
        // Selecting difficulty index 2 gives difficultyMode 3, and start level index 0 gives
        // difficulty 0.
        Phone.startGame(game, GameScreen.SCORE, 2, 0);
        Phone.waitPhase(game, 22);
        PuzzleGame p = game.puzzle;
        assertEquals(2, p.mode);
        assertEquals(3, p.difficultyMode);
        assertEquals(0, p.difficulty);
        Phone.waitFor(() -> Phone.pixels(game, INK, game.gridX, 56, 64, 48) > 0, "intro text on the panel");
    }

    @Test
    public void twoPlayersStartOnPlayerAndRoundBox() {
        GameScreen game = Phone.start();
        // Player 1 takes difficulty index 1 and level 0; player 2 takes difficulty index 2 and
        // level 0.
        Phone.startGame(game, GameScreen.TWO_PLAYERS, 1, 0, 2, 0);
        Phone.waitPhase(game, 14);
        PuzzleGame p = game.puzzle;
        assertEquals(4, p.mode);
        assertEquals(1, p.turn);
        assertEquals(2, p.difficultyMode);
        assertEquals(3, p.playerDifficulty[1]);
        // The backslashes are drawText's line breaks.
        assertEquals("Player 1\\Round 1\\", p.messageBuffer.toString());
        Phone.waitFor(() -> Phone.pixels(game, INK, 0, 0, 128, 128) > 0, "text in the box");
    }

    @Test
    public void savedCourseIsContinuedAfterRestart() {
        Phone.clearFileStore();
        GameScreen first = Phone.startWithFileStore();
        // Difficulty index 2, level 3, length 1. By phase 22 the game has been stored, and the
        // second start below reads the same file store.
        Phone.startGame(first, GameScreen.COURSE, 2, 3, 1);
        Phone.waitPhase(first, 22);
        GameScreen second = Phone.startWithFileStore();
        assertEquals("Continue", Phone.menuItems(second)[0]);
        Phone.choose(second, GameScreen.CONTINUE);
        Phone.waitFor(() -> second.isShown(), "game screen");
        PuzzleGame p = second.puzzle;
        assertEquals(1, p.mode);
        assertEquals(3, p.difficultyMode);
        assertEquals(3, p.selectedLevel);
        assertEquals(1, p.selectedLength);
        assertEquals(second.levelStart[3], p.difficulty);
        assertEquals(22, p.phase);
    }

    @Test
    public void drawTextWrapsBreaksScrollsAndFlagsOverflow() {
        GameScreen game = Phone.start();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int line = font.getHeight();
        int width = font.stringWidth("aaaa bbbb");
        // The width fits "aaaa bbbb" exactly, so "cccc" moves to a second line.
        assertEquals(2 * line, game.drawText(false, "aaaa bbbb cccc", 0, 0, width, 128, 0, 0, 0, 0, 17, -1));
        assertEquals(0, game.textOverflow);
        // a '\' ends a line, two make an empty one, a last one adds none
        assertEquals(3 * line, game.drawText(false, "aaaa\\\\bbbb\\", 0, 0, width, 128, 0, 0, 0, 0, 17, -1));
        // Scroll 2 skips "aaaa" and the empty line, leaving only "bbbb".
        assertEquals(line, game.drawText(false, "aaaa\\\\bbbb\\", 0, 0, width, 128, 0, 0, 0, 0, 17, 2));
        // One word wider than the width sets the flag.
        game.drawText(false, "aaaabbbbcccc", 0, 0, width, 128, 0, 0, 0, 0, 17, -1);
        assertEquals(1, game.textOverflow);
        // drawn: only the lines that fit in height
        game.palette.setColors(0, INK);
        game.graphics.setColor(0);
        game.graphics.fillRect(0, 0, 128, 128);
        // Anchor 17 is HCENTER | TOP. With room for one line, only "aaaa" is drawn, centred on x
        // 64.
        game.drawText(true, "aaaa\\bbbb", 64, 0, width, line, 0, 0, 0, 0, 17, -1);
        assertTrue(Phone.pixels(game, INK, 0, 0, 128, line) > 0);
        assertEquals(0, Phone.pixels(game, INK, 0, line, 128, line));
    }

    @Test
    public void readsGiveZeroWithoutRecordOrAtEnd() throws Exception {
        GameScreen game = Phone.start();
        // These are the values a start without any saved record gives.
        assertEquals(1, game.bonusCount);
        assertEquals(0, game.menuMode);
        assertEquals(0, game.bestDifficulty);
        assertEquals(0, game.scores[0][0]);
        assertEquals(0, game.puzzle.checkpointScore);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {5, 7, 7}));
        assertEquals(5, game.readByte(in));
        // readInt consumes the two remaining bytes before reaching the end, so the reads after it
        // find nothing.
        assertEquals(0, game.readInt(in));
        assertEquals(0, game.readShort(in));
        assertFalse(game.readBoolean(in));
        assertEquals(0, game.readByte(null));
        byte[] kept = {1, 2, 3};
        // Two bytes for three wanted, and then a null stream: neither call changes kept.
        game.readBytes(new DataInputStream(new ByteArrayInputStream(new byte[] {9, 9})), kept, 3);
        game.readBytes(null, kept, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, kept);
    }
}
