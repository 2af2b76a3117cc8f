/*
 * Checks single rules of play by setting PuzzleGame fields directly and then calling one method:
 * markMatches, applyGravity, clearMatches, spawnPiece, handleInput, finishLevel, insertScore,
 * showResult, saveGame or loadGame. emptyBoard resets the board, both flag arrays and the link
 * array first. Small helpers then build the state that each rule needs before the call. Each row
 * int holds 4 bits per column, and the flags hold one byte per column: rowFlagsLow for columns
 * 0..3 and rowFlagsHigh for columns 4..7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules that play rests on, on the PuzzleGame that the program's start creates; the main menu
 * is shown, so the game loop leaves it alone.
 */
public class RulesTest {

    /**
     * Clears all 14 rows and both flag arrays, and sets every one of the 8 by 14 link entries to
     * 5, unlike the values 1..4 that the tests give to the halves of a pair.
     */
    private static PuzzleGame emptyBoard(GameScreen game) {
        PuzzleGame p = game.puzzle;
        for (int row = 0; row < 14; row++) {
            p.boardRows[row] = 0;
            p.rowFlagsLow[row] = 0;
            p.rowFlagsHigh[row] = 0;
            for (int col = 0; col < 8; col++) {
                p.linkFlags[col][row] = 5;
            }
        }
        return p;
    }

    private static boolean matchesFrom(PuzzleGame p, int col, int row) {
        // Queues a single pending cell, so markMatches looks for runs through that cell alone and
        // returns whether it found any.
        p.pendingCount = 1;
        p.pendingCols[0] = (byte) col;
        p.pendingRows[0] = (byte) row;
        return p.markMatches();
    }

    @Test
    public void fourInALineMatchThroughTheirGemButNotFromIt() {
        PuzzleGame p = emptyBoard(Phone.start());
        // Column 0 holds 4, a gem, and columns 1..3 hold colour 1. Starting from the gem, no match
        // is found; starting from column 3, all four count. The third case shows that three plain
        // cells alone do not match.
        p.boardRows[0] = 4 | 1 << 4 | 1 << 8 | 1 << 12;
        assertFalse(matchesFrom(p, 0, 0));
        assertTrue(matchesFrom(p, 3, 0));
        for (int col = 0; col < 4; col++) {
            // Each column's flag is the byte at bits 8*col of rowFlagsLow, so columns 0..3 are
            // bytes 0..3.
            assertTrue((p.rowFlagsLow[0] >> 8 * col & 0xff) != 0);
        }
        p.boardRows[0] = 1 << 4 | 1 << 8 | 1 << 12;
        assertFalse(matchesFrom(p, 3, 0));
        // vertical, through a gem in the middle
        p.boardRows[0] = 2 << 8;
        // Column 2 (bits 8..11) reads 2, 5, 2, 2 from row 0 up. The 5 in row 1 carries colour 2
        // through, so four cells count from row 3, and row 1's byte at bits 16..23 is set.
        p.boardRows[1] = 5 << 8;
        p.boardRows[2] = 2 << 8;
        p.boardRows[3] = 2 << 8;
        assertTrue(matchesFrom(p, 2, 3));
        assertTrue((p.rowFlagsLow[1] >> 16 & 0xff) != 0);
    }

    @Test
    public void flatPairFallsOnlyWholeAndVerticalPairAndGemsKeepTheirWays() {
        PuzzleGame p = emptyBoard(Phone.start());
        // flat pair at row 2, its right half held up by a block on the floor
        p.boardRows[2] = 1 | 2 << 4;
        p.linkFlags[0][2] = 2;
        p.linkFlags[1][2] = 1;
        p.boardRows[1] = 3 << 4;
        p.boardRows[0] = 1 << 4;
        p.boardRows[6] = 4 << 12;
        // Nothing moves here. The pair's left half has nothing under it but does not drop on its
        // own, and the 4 in column 3 at row 6 stays where it is.
        assertFalse(p.applyGravity());
        p.boardRows[1] = 0;
        p.boardRows[0] = 0;
        // a vertical pair above an empty column
        p.boardRows[4] = 3 << 20;
        p.boardRows[3] = 2 << 20;
        p.linkFlags[5][4] = 4;
        p.linkFlags[5][3] = 3;
        // One call moves each loose piece down by exactly one row. The flat pair goes from row 2
        // to row 1 with its link values 2 and 1, and the vertical pair in column 5 goes from rows
        // 3..4 to rows 2..3. The 4 at row 6 stays put.
        assertTrue(p.applyGravity());
        assertEquals(1 | 2 << 4, p.boardRows[1]);
        assertEquals(2, p.linkFlags[0][1]);
        assertEquals(1, p.linkFlags[1][1]);
        assertEquals(2 << 20, p.boardRows[2]);
        assertEquals(3 << 20, p.boardRows[3]);
        assertEquals(4 << 12, p.boardRows[6]);
    }

    @Test
    public void gemsOfAChainScoreDoubleEach() {
        PuzzleGame p = emptyBoard(Phone.start());
        // Phase is set to 36 so that the check at the end shows clearMatches leaves it unchanged.
        p.mode = 2;
        p.difficultyMode = 2;
        p.comboCount = 1;
        p.score = 0;
        p.blockCount = 2;
        p.phase = 36;
        // Row 0 holds the gems 4 and 5 and a plain 1, all flagged. The two gems add 400 and then
        // 800, making 1200 in all. blockCount falls from 2 to 0, and comboCount rises by one per
        // gem, from 1 to 3.
        p.boardRows[0] = 4 | 5 << 4 | 1 << 8;
        p.rowFlagsLow[0] = 8 | 8 << 8 | 8 << 16;
        p.clearMatches();
        assertEquals(400 + 800, p.score);
        assertEquals(0, p.blockCount);
        assertEquals(3, p.comboCount);
        assertEquals(0, p.boardRows[0]);
        assertEquals(36, p.phase);
    }

    @Test
    public void every11thPieceSpeedsUpWhileAboveThreshold() {
        GameScreen game = Phone.start();
        PuzzleGame p = emptyBoard(game);
        p.speedThreshold = 200;
        p.speedFactor = 914;
        p.dropInterval = 1000;
        // With dropCount at 9, the first spawn brings a pair and leaves dropInterval at 1000. The
        // second spawn brings none: it sets phase 32, resets dropCount to 0 and takes dropInterval
        // from 1000 to 914 with speedFactor 914.
        p.dropCount = 9;
        p.phase = 36;
        p.spawnPiece();
        assertTrue(p.pieceActive);
        assertEquals(1000, p.dropInterval);
        p.pieceActive = false;
        p.spawnPiece();
        assertEquals(32, p.phase);
        assertFalse(p.pieceActive);
        assertEquals(914, p.dropInterval);
        assertEquals(0, p.dropCount);
        // At 199, under speedThreshold 200, the same spawn count leaves the interval alone.
        p.dropInterval = 199;
        p.dropCount = 10;
        p.spawnPiece();
        assertEquals(199, p.dropInterval);
    }

    @Test
    public void pairTurnsAwayFromWallsAndBlocks() {
        PuzzleGame p = emptyBoard(Phone.start());
        // A vertical pair in column 7: input 3 turns it flat. Because it is at the right wall, it
        // moves to column 6 and down to row 4, with its colours swapped.
        p.pieceActive = true;
        p.pieceVertical = true;
        p.pieceCol = 7;
        p.pieceRow = 5;
        p.pieceColorA = 0;
        p.pieceColorB = 1;
        p.handleInput(3);
        assertFalse(p.pieceVertical);
        assertEquals(6, p.pieceCol);
        assertEquals(4, p.pieceRow);
        assertEquals(1, p.pieceColorA);
        // flat to vertical is blocked by a cell above the left block
        p.boardRows[5] = 1 << 24;
        p.handleInput(4);
        assertFalse(p.pieceVertical);
        // at the top it rises into row 13; FIRE turns the other way by swapping the colours
        p.pieceRow = 12;
        p.handleInput(4);
        assertTrue(p.pieceVertical);
        assertEquals(13, p.pieceRow);
        assertEquals(0, p.pieceColorA);
        // vertical at the left wall with its right side blocked stays
        p.pieceCol = 0;
        p.pieceRow = 3;
        // Column 1 of row 2 is filled and column 0 is the wall, so the pair has no side to turn
        // to.
        p.boardRows[2] = 1 << 4;
        p.handleInput(3);
        assertTrue(p.pieceVertical);
    }

    private static void endCourse(GameScreen game, long time) {
        PuzzleGame p = game.puzzle;
        // Sets up the last level of the first course, at levelStart[0] + courseLength[0] - 1, with
        // the first options chosen, so that finishLevel treats the course as done.
        p.mode = 1;
        p.difficultyMode = 1;
        p.selectedLevel = 0;
        p.selectedLength = 0;
        p.difficulty = game.levelStart[0] + game.courseLength[0] - 1;
        p.playTime = time;
        // segmentStart is set to now, so the time finishLevel adds to playTime is only the few
        // milliseconds since. A time of 150000 therefore ends up between 150000 and 151000.
        p.segmentStart = System.currentTimeMillis();
        p.finishLevel();
    }

    @Test
    public void courseTimeRanksAmongBestTimesAndEndIsSaved() {
        GameScreen game = Phone.start();
        long[] times = game.records[0][0][0];
        times[0] = 100000L;
        times[1] = 200000L;
        game.timeNames[0][0][0][1][0] = 'B';
        // 150000 falls between 100000 and 200000, so it takes slot 1: player becomes 1 and phase
        // 27. The time 200000 and its name 'B' move down to slot 2.
        endCourse(game, 150000L);
        assertEquals(27, game.puzzle.phase);
        assertEquals(1, game.puzzle.player);
        assertEquals(100000L, times[0]);
        assertTrue(times[1] >= 150000L && times[1] < 151000L);
        assertEquals(200000L, times[2]);
        assertEquals('B', game.timeNames[0][0][0][2][0]);
        // slower than a full table: no rank, and the finished course is no longer offered
        times[3] = 210000L;
        times[4] = 220000L;
        // The game is saved with menuMode 1 before this course ends, and loading after the end
        // reads menuMode as 0.
        game.menuMode = 1;
        game.puzzle.saveGame();
        endCourse(game, 300000L);
        // 300000 is slower than the 220000 in the last slot, so the table is untouched and phase
        // is 23.
        assertEquals(23, game.puzzle.phase);
        assertEquals(220000L, times[4]);
        game.menuMode = 1;
        game.puzzle.loadGame();
        assertEquals(0, game.menuMode);
    }

    @Test
    public void scoreRanksAboveLowerOnesAndBelowEqualOnes() {
        GameScreen game = Phone.start();
        PuzzleGame p = game.puzzle;
        // scores[0] is the table that insertScore fills here with difficultyMode 1.
        int[] table = game.scores[0];
        table[0] = 300;
        table[1] = 100;
        game.initials[0][1][0] = 'C';
        p.difficultyMode = 1;
        p.score = 100;
        // 100 equals the entry in slot 1, so it goes below it to slot 2. 200 then beats 100 and
        // takes slot 1, pushing the rest down and moving 'C' from slot 1 to slot 2.
        assertTrue(p.insertScore(false));
        assertEquals(2, p.player);
        p.score = 200;
        assertTrue(p.insertScore(false));
        assertEquals(1, p.player);
        assertArrayEquals(new int[] {300, 200, 100, 100, 0}, table);
        assertEquals('C', game.initials[0][2][0]);
        p.checkpointScore = 0;
        // Called with true and checkpointScore 0, it gives no place, and player ends at 5, the
        // table's length.
        assertFalse(p.insertScore(true));
        assertEquals(5, p.player);
    }

    // the winner of a pair: 0 player one, 1 player two, -1 a draw
    private static int pairWinner(PuzzleGame p, long timeOne, boolean finishedOne, long timeTwo, boolean finishedTwo) {
        // Turn 2 ends a pair, so showResult decides it. Both win counts start at 0, so whichever
        // one rises names the winner.
        p.turn = 2;
        p.playerOneWins = 0;
        p.playerTwoWins = 0;
        p.playerTime[0] = timeOne;
        p.playerTime[1] = timeTwo;
        p.playerFinished[0] = finishedOne;
        p.playerFinished[1] = finishedTwo;
        p.showResult();
        return p.playerOneWins == 1 ? 0 : p.playerTwoWins == 1 ? 1 : -1;
    }

    @Test
    public void pairGoesToFinisherThenFasterThenLongerLasting() {
        PuzzleGame p = Phone.start().puzzle;
        // A finisher wins whatever the times. Between two finishers the faster wins, and between
        // two non-finishers the one that lasted longer wins, here 25000 over 20000.
        assertEquals(1, pairWinner(p, 5000, false, 60000, true));
        assertEquals(0, pairWinner(p, 60000, true, 5000, false));
        assertEquals(0, pairWinner(p, 30000, true, 31000, true));
        assertEquals(1, pairWinner(p, 31000, true, 30000, true));
        assertEquals(1, pairWinner(p, 20000, false, 25000, false));
        // 20100 and 20900 are 800 ms apart and both show as 00:20, and this pair is a draw, while
        // 30000 and 31000 were not.
        assertEquals(-1, pairWinner(p, 20100, true, 20900, true));
        assertTrue(p.messageBuffer.toString().endsWith("Draw!"));
        p.turn = 1;
        p.player = 0;
        // Turn 1 is mid-pair. The message shows P1's 20100 as 00:20 and names the next player, and
        // phase becomes 15.
        p.showResult();
        assertEquals("P1 finished in 00:20\\P2 plays next", p.messageBuffer.toString());
        assertEquals(15, p.phase);
    }

    // flags row 0 and columns 0..3 of row 1: col 7 of row 0 is the 12th cell the clear counts
    private static void clearTwelve(PuzzleGame p) {
        // 0x32222222 puts 2 in columns 0..6 and 3 in column 7, and 0x1111 puts 1 in columns 0..3
        // of row 1. Each 0x01010101 flags the four columns of its half: eight cells in row 0 and
        // four in row 1.
        p.boardRows[0] = 0x32222222;
        p.boardRows[1] = 0x1111;
        p.rowFlagsLow[0] = 0x01010101;
        p.rowFlagsHigh[0] = 0x01010101;
        p.rowFlagsLow[1] = 0x01010101;
        p.phase = 36;
        p.clearMatches();
    }

    @Test
    public void twoPlayerClearsAreRecordedAndDropOnTheOpponentsBoard() {
        PuzzleGame p = emptyBoard(Phone.start());
        // Slot 0 starts empty, and playTime 5000 with segmentStart set to now places the clear in
        // second 5.
        p.mode = 4;
        p.recordSlot = 0;
        p.recordCounts[0] = 0;
        p.clearedCount = 0;
        p.recordedColors = 0;
        p.recordedMove = 0L;
        p.playTime = 5000L;
        p.segmentStart = System.currentTimeMillis();
        clearTwelve(p);
        // second 5, the three-cell layout, the colors of the 4th, 8th and 12th cells: 1, 1, 3
        assertEquals(1, p.recordCounts[0]);
        assertEquals(5L | 1L << 31 | 1 << 29 | 1 << 27 | 3 << 25, p.recordedMoves[0][0]);
        p.replaySlot = 0;
        p.replayIndex = 0;
        p.dropCount = 0;
        p.spawnPiece();
        // Replaying that entry lays its three colours into row 12 at columns 1, 4 and 7 (shifts 4,
        // 16 and 28), and phase stays 36.
        assertEquals(1 << 4 | 1 << 16 | 3 << 28, p.boardRows[12]);
        assertEquals(36, p.phase);
        // a full table of 20 entries takes no more
        emptyBoard(p.game);
        p.recordCounts[0] = 20;
        clearTwelve(p);
        assertEquals(20, p.recordCounts[0]);
    }

    @Test
    public void onceOnlyMessagesShowOnceAndPlayGoesOnByMessage() {
        GameScreen game = Phone.start();
        PuzzleGame p = emptyBoard(game);
        game.achievements = 0;
        // With no once-only message shown yet, the first clear from phase 37 goes to phase 29 with
        // message 0. The second clear skips the message and goes to phase 36.
        p.phase = 37;
        p.comboCount = 0;
        p.clearMatches();
        assertEquals(29, p.phase);
        assertEquals(0, p.achievement);
        p.phase = 37;
        p.clearMatches();
        assertEquals(36, p.phase);
        // a key on a message: 0..2 let the blocks fall, 3 the report, 4 the time bonus, 5 the result
        int[] next = {36, 36, 36, 32, 7, 9};
        p.difficulty = 1;
        // With dialogHeight 44 and textResult 0 the text fits, so FIRE moves on at once.
        p.dialogHeight = 44;
        for (int id = 0; id < 6; id++) {
            p.phase = 30;
            p.achievement = id;
            p.textResult = 0;
            Phone.pressFire(game);
            assertEquals(next[id], p.phase);
        }
        // a text longer than its box scrolls a line first
        p.phase = 30;
        p.textScroll = 0;
        // textResult 60 is more than dialogHeight 44.
        p.textResult = 60;
        Phone.pressFire(game);
        assertEquals(30, p.phase);
        assertEquals(1, p.textScroll);
    }

    @Test
    public void gameInProgressIsSavedAndLoaded() {
        GameScreen game = Phone.start();
        PuzzleGame p = game.puzzle;
        game.achievements = 5;
        game.bestDifficulty = 7;
        game.scores[1][0] = 500;
        game.initials[1][0][0] = 'A';
        game.records[2][3][1][0] = 99000L;
        game.lastDifficulty = 4;
        game.savedLevel = 2;
        game.menuMode = 1;
        game.menuState = 1;
        game.menuDifficulty = 3;
        game.roundNumber = 4;
        p.checkpointScore = 1234;
        p.checkpointTime = 56000L;
        // a two-player round saves while a course is kept for Continue
        p.mode = 4;
        p.seed = 77;
        p.selectedLevel = 2;
        p.selectedLength = 1;
        p.saveGame();
        // Fields are zeroed between the save and the load, game.seed included, so each value read
        // back must come from the saved data. The seed saved as p.seed 77 comes back as game.seed.
        game.achievements = 0;
        p.checkpointScore = 0;
        p.selectedLevel = 0;
        game.seed = 0;
        game.scores[1][0] = 0;
        game.menuState = 0;
        p.loadGame();
        assertEquals(5, game.achievements);
        assertEquals(500, game.scores[1][0]);
        assertEquals('A', game.initials[1][0][0]);
        assertEquals(99000L, game.records[2][3][1][0]);
        assertEquals(7, game.bestDifficulty);
        assertEquals(4, game.lastDifficulty);
        assertEquals(2, game.savedLevel);
        assertEquals(1, game.menuMode);
        assertEquals(1, game.menuState);
        assertEquals(3, game.menuDifficulty);
        assertEquals(4, game.roundNumber);
        assertEquals(1234, p.checkpointScore);
        assertEquals(56000L, p.checkpointTime);
        assertEquals(77, game.seed);
        assertEquals(2, p.selectedLevel);
        assertEquals(1, p.selectedLength);
        // After loading, bonusCount reads 1.
        assertEquals(1, game.bonusCount);
    }
}
