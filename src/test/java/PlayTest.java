/*
 * Plays whole games through the GameScreen that Phone.start returns, pressing keys and waiting on
 * phase numbers through the Phone helpers, as a player would. To reach a level's end or a lost
 * game quickly, setUpLastGem and setUpFullBoard rewrite the live PuzzleGame board between moves,
 * and dropPair then lets the current pair fall onto it. Each test goes from the start through
 * menus, levels, messages and score or time tables until the game returns to the main menu or a
 * name is entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Each kind of game played from the program's start, through keys, to its end. */
public class PlayTest {

    // Empties the board but for one gem and two blocks of the falling pair's colour in row 0, so
    // that the pair, dropped where it is, clears the level's last gem.
    static void setUpLastGem(GameScreen game) {
        // Holds the GameScreen's monitor so that all the board writes happen as one step against
        // any code that locks the same object.
        synchronized (game) {
            PuzzleGame p = game.puzzle;
            for (int row = 0; row < 14; row++) {
                p.boardRows[row] = 0;
            }
            // Each cell is a 4-bit value at bits 4*col of its row. With pieceColorA 0, plain is 1
            // and row 0 reads 4, 1, 1 in columns 0, 1 and 2, so the pair's colour lines up with
            // the two blocks.
            int plain = p.pieceColorA + 1;
            p.boardRows[0] = plain + 3 | plain << 4 | plain << 8;
            // Only one gem is left in the count, so clearing the one on the board finishes the
            // level.
            p.blockCount = 1;
            game.redraw = true;
        }
    }

    // Fills rows 0..11 with no run of two, so the pair lands on row 12 and tops the board out.
    static void setUpFullBoard(GameScreen game) {
        synchronized (game) {
            PuzzleGame p = game.puzzle;
            for (int row = 0; row < 12; row++) {
                p.boardRows[row] = 0;
                for (int col = 0; col < 8; col++) {
                    // The value (col + row) % 3 + 1 cycles 1, 2, 3 along a row and shifts by one
                    // on each row. Row 0 reads 1 2 3 1 2 3 1 2 and row 1 reads 2 3 1 2 3 1 2 3, so
                    // no cell equals its neighbour either way. Rows 12 and 13 are left as they
                    // are.
                    p.boardRows[row] |= ((col + row) % 3 + 1) << 4 * col;
                }
            }
            game.redraw = true;
        }
    }

    // holds DOWN until the pair lands
    static void dropPair(GameScreen game) {
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        // The key is let go only once the pair has landed, so it is not still held when the next
        // pair arrives.
        Phone.waitFor(() -> !game.puzzle.pieceActive, "the pair to land");
        game.keyReleased(game.getKeyCode(Canvas.DOWN));
    }

    // from a title panel or the player box: the claw fills the board, the countdown runs, play starts
    static void toPlay(GameScreen game) {
        Phone.pressFire(game);
        Phone.waitPhase(game, 34);
    }

    // a Score game at its first level, in play
    static void playScore(GameScreen game, int difficulty) {
        Phone.startGame(game, GameScreen.SCORE, difficulty, 0);
        // Waiting for phase 22 first makes sure the FIRE that toPlay sends reaches the panel it is
        // meant for.
        Phone.waitPhase(game, 22);
        toPlay(game);
    }

    @Test
    public void shortCourseRunsThroughEachLevelToItsEnd() {
        GameScreen game = Phone.start();
        PuzzleGame p = game.puzzle;
        // This is a Course game with every choice at 0. Its time table entry and the name "Course,
        // Easy, Level 1, Short" checked at the end are the first of each.
        Phone.startGame(game, GameScreen.COURSE, 0, 0, 0);
        Phone.waitPhase(game, 22);
        // Three levels make up this course. Levels 1 and 2 end on the cleared-level message, and
        // level 3 ends the course.
        for (int level = 1; level <= 3; level++) {
            toPlay(game);
            if (level == 2) {
                // Menu, then Continue: the level starts again from its checkpoint
                int checkpoint = p.checkpointScore;
                game.commandAction(game.menuCommand, game);
                Phone.choose(game, GameScreen.CONTINUE);
                Phone.waitPhase(game, 2);
                assertEquals("Round 2", p.messageBuffer.toString());
                assertEquals(checkpoint, p.score);
                assertEquals(p.checkpointTime, p.playTime);
                Phone.pressFire(game);
                Phone.waitPhase(game, 21);
                toPlay(game);
            }
            setUpLastGem(game);
            dropPair(game);
            if (level == 1) {
                // the once-only message for a cleared gem, then the level ends
                Phone.waitPhase(game, 30);
                assertEquals(1, p.achievement);
                Phone.pressFire(game);
            }
            if (level < 3) {
                Phone.waitPhase(game, 12);
                // For level 1 the text is "Level cleared!\2 levels to go" and for level 2 it is
                // "Level cleared!\1 level to go". The backslash is a single character in the
                // buffer.
                assertEquals("Level cleared!\\" + (3 - level) + (level == 1 ? " levels to go" : " level to go"),
                        p.messageBuffer.toString());
                Phone.pressFire(game);
                Phone.waitPhase(game, 2);
                assertEquals("Round " + (level + 1), p.messageBuffer.toString());
                Phone.pressFire(game);
                Phone.waitPhase(game, 21);
                // difficulty counts from 0, so after level 1 is cleared it reads 1.
                assertEquals(level, p.difficulty);
            }
        }
        Phone.waitPhase(game, 28);
        assertEquals(0, game.menuMode);
        // The course's playTime is the first entry of its time table, so enterName must give back
        // "BOB " followed by that time as appendTime writes it.
        assertEquals(p.playTime, game.records[0][0][0][0]);
        Phone.pressFire(game);
        StringBuffer time = new StringBuffer("BOB ");
        p.appendTime(time, p.playTime);
        assertEquals(time + "\n", Phone.enterName(game, "BOB", "Course, Easy, Level 1, Short"));
    }

    @Test
    public void scoreLevelGivesBonusesAndResultThenToppedOutBoardEndsGame() {
        GameScreen game = Phone.start();
        PuzzleGame p = game.puzzle;
        playScore(game, 0);
        setUpLastGem(game);
        dropPair(game);
        Phone.waitPhase(game, 30);
        Phone.pressFire(game);
        // fill bonus, its message, time bonus, its message, result
        Phone.waitPhase(game, 30);
        // Each bonus message stops at phase 30 and needs its own FIRE before play goes on.
        assertEquals(4, p.achievement);
        assertTrue(p.fillBonus > 0);
        Phone.pressFire(game);
        Phone.waitPhase(game, 30);
        assertEquals(5, p.achievement);
        assertTrue(p.timeBonus > 0);
        Phone.pressFire(game);
        Phone.waitPhase(game, 10);
        assertTrue(p.messageBuffer.toString().endsWith("Score: " + p.score));
        int score = p.score;
        Phone.pressFire(game);
        Phone.waitPhase(game, 2);
        // The score carries into the next level unchanged, and difficulty moves from 0 to 1.
        assertEquals(score, p.score);
        assertEquals(1, p.difficulty);
        Phone.pressFire(game);
        Phone.waitPhase(game, 21);
        toPlay(game);
        setUpFullBoard(game);
        dropPair(game);
        // A topped-out board ends the game at phase 26 with string 91 as its message. The score is
        // already in the table's first slot before any name is typed.
        Phone.waitPhase(game, 26);
        assertEquals(game.strings.get(91), p.messageBuffer.toString());
        assertEquals(0, game.menuMode);
        assertEquals(score, game.scores[0][0]);
        Phone.pressFire(game);
        assertEquals("ANN " + score + "\n", Phone.enterName(game, "ANN", "Score, Easy"));
    }

    @Test
    public void scoreThatDoesNotRankAsksForNoName() {
        GameScreen game = Phone.start();
        playScore(game, 1);
        setUpFullBoard(game);
        dropPair(game);
        // With no rank the game stops at phase 24 rather than 26. One FIRE then goes straight back
        // to the main menu, and the table's first slot stays 0.
        Phone.waitPhase(game, 24);
        Phone.pressFire(game);
        Phone.waitFor(() -> game.display.getCurrent() == game.menu, "main menu");
        assertEquals(0, game.scores[1][0]);
    }

    @Test
    public void twoPlayerMatchRunsSixTurnsToMatchResult() {
        GameScreen game = Phone.start();
        PuzzleGame p = game.puzzle;
        Phone.startGame(game, GameScreen.TWO_PLAYERS, 0, 0, 0, 0);
        // Six turns make three pairs, and each pair here is decided, so the wins add up to 3. On
        // odd turns the board is made to top out; on even turns it is left alone.
        for (int turn = 1; turn <= 6; turn++) {
            Phone.waitPhase(game, 14);
            assertEquals(turn, p.turn);
            toPlay(game);
            if (turn % 2 == 1) {
                setUpFullBoard(game);
                dropPair(game);
            }
            Phone.waitPhase(game, 16);
            Phone.pressFire(game);
        }
        Phone.waitPhase(game, 18);
        assertEquals(3, p.playerOneWins + p.playerTwoWins);
        assertTrue(p.messageBuffer.toString().startsWith("Player 1 " + p.playerOneWins + "\\Player 2 " + p.playerTwoWins));
        Phone.pressFire(game);
        Phone.waitFor(() -> game.display.getCurrent() == game.menu, "main menu");
    }

    @Test
    public void heldKeyRepeatsUntilReleased() {
        GameScreen game = Phone.start();
        PuzzleGame p = game.puzzle;
        playScore(game, 0);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        // Holding LEFT keeps moving the pair until it reaches column 0.
        Phone.waitFor(() -> p.pieceCol == 0, "the pair at the left wall");
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        Phone.press(game, Canvas.RIGHT);
        Phone.sleep(300);
        // After one press from column 0, the pair is still in column 1 300 ms later, so no move
        // repeats once the key is released.
        assertEquals(1, p.pieceCol);
    }
}
