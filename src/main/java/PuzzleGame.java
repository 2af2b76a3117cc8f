import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The constructor only fills the constant tables; attach must run before any method that touches
 * game, then initLevel starts a round and render is called once per frame, with pause and resume
 * called in pairs around interruptions.
 */
public final class PuzzleGame {

    /**
     * Screen object that owns the graphics context, images, layout positions, texts and the
     * persistent score, record and achievement tables; it is null until attach runs.
     */
    public GameScreen game;
    /**
     * Game mode as the code uses it: 1 plays a range of levels starting at game.levelStart with
     * best-time records, 2 keeps a score table and adds a time bonus and row sweep after each
     * level, 4 is two-player versus over six turns.
     */
    public byte mode;
    public int roundCount;
    public int difficulty;
    public int score;
    /**
     * Score carried into a round that beginRound starts without resetting the score; mode 1 sets
     * it after each cleared level and saveGame stores it with the resume data.
     */
    public int checkpointScore;
    /**
     * Milliseconds between automatic drops: 1000, 800 or 600 by difficultyMode at round start,
     * then multiplied by speedFactor / 1000 on every eleventh spawn while still above
     * speedThreshold, e.g. 1000, 914, 835 with factor 914.
     */
    public int dropInterval;
    /**
     * Set by initLevel per difficultyMode; shrinking stops once dropInterval is at or below
     * speedThreshold, so the last step can land under it, e.g. 136 * 905 / 1000 = 123 against a
     * threshold of 133.
     */
    public int speedThreshold;
    public int speedFactor;
    /**
     * Seed for the board layout and piece colors; beginRound takes the clock when it is 0, and it
     * is bumped after each finished level in modes 1 and 2 and after each versus pair, so both
     * turns of a pair start from the same seed.
     */
    public int seed;
    public int savedTotal;
    /**
     * Special blocks still on the board: levelBlocks[difficulty] at round start, one less per
     * special cell cleared; phase 36 calls finishLevel when it reaches 0.
     */
    public int blockCount;
    /**
     * Special cells cleared since the last spawn; each one doubles the points of the next special
     * cleared, and clearMatches uses it to pick an achievement.
     */
    public int comboCount;
    /**
     * Nesting count of pause calls; resume restarts the clock only when the count is back to 0.
     */
    public int pauseDepth;
    public int difficultyMode;
    /**
     * Shared counter: the 2, 1, 0 countdown drawn in phase 31, and the claw image frame while
     * phases 5 and 6 draw the claw.
     */
    public int countdown;
    public int dropCount;
    /**
     * Current state number that render switches on each frame. The odd numbers in render's dialog
     * list slide a message box in and then step to the next number; 33 and above count play time;
     * 35 to 37 are the check, gravity and flash steps after a piece lands.
     */
    public int phase;
    /**
     * Number of queued entries in pendingCols/pendingRows; markMatches consumes them from the end
     * and applyGravity appends to them.
     */
    public int pendingCount;
    /**
     * Flash ticks since recomputeBounds started a match flash; in phase 37 steps stay frozen for
     * the first 8 ticks and drawCell hides the matched cells once it passes 8.
     */
    public int flashCount;
    public int blinkFrame;
    /**
     * Bounding box of cells whose flash step is running, found by recomputeBounds; 20 and -1 mean
     * no such cell, and render widens the box by one cell to repaint popup overlap.
     */
    public int minCol;
    public int maxCol;
    public int minRow;
    public int maxRow;
    /**
     * Versus player index 0 or 1; insertScore and finishLevel also reuse it as the rank slot 0..4
     * of a new entry, with 5 meaning the value did not rank.
     */
    public int player;
    /**
     * Message box layout in 11-pixel tiles: dialogCols tiles wide, dialogHeight a whole number of
     * tiles, dialogX/dialogY the top-left corner, which moves while the box slides in.
     */
    public int dialogCols;
    public int dialogWidth;
    public int dialogHeight;
    public int dialogX;
    public int dialogY;
    /**
     * Half of the spare height between the box and the measured text, used to center the text
     * vertically.
     */
    public int textPadding;
    /**
     * Scroll offset passed to drawText; reset to 0 whenever a new message is laid out.
     */
    public int textScroll;
    public int textResult;
    /**
     * Last popup step of the current flash: 18 for matches and the board fill, 12 for the row
     * sweep of phase 8.
     */
    public int maxFlashStep;
    /**
     * Claw sequence state for phases 5 and 6: 0 moves in, 1 opens, 2 and 3 wait and fill the
     * board, 4 closes while leaving, 5 leaves.
     */
    public int clawState;
    public int achievement;
    /**
     * Colors 0..2 of the preview pair; a roll 0..8 splits into roll / 3 and roll % 3, so each of
     * the nine color pairs can come up, e.g. roll 7 gives 2 and 1.
     */
    public byte nextColorA;
    public byte nextColorB;
    /**
     * Grid cell of the pair's first block; the second sits at pieceCol + 1 when horizontal or at
     * pieceRow - 1 when vertical. Row 13 is just above the grid, where the first block is not
     * drawn.
     */
    public byte pieceCol;
    public byte pieceRow;
    public byte pieceColorA;
    public byte pieceColorB;
    public boolean blinkActive;
    public boolean pieceVertical;
    public boolean pieceActive;
    /**
     * Repaint requests that render consumes, each cleared once its part has been drawn.
     */
    public boolean scoreDirty;
    public boolean nextDirty;
    /**
     * Set by render for phases 6, 37 and 8 so drawCell also repaints the 8-pixel margin beyond the
     * grid edge, where 24-pixel popups spill over.
     */
    public boolean wideRedraw;
    public boolean flashAreaDirty;
    public boolean dialogShown;
    public boolean dialogMoved;
    public boolean dialogDirty;
    public boolean dialogArrived;
    public boolean panelDirty;
    /**
     * Time base of the current phase's tick, reset whenever a timed step fires.
     */
    public long phaseStart;
    /**
     * Time of the last downward move; an automatic drop fires once more than dropInterval has
     * passed since it. Phases 5 and 6 reuse it as the claw tick base.
     */
    public long eventTime;
    /**
     * playTime holds closed play time in ms; while phase is 33 or above the running total is
     * playTime + now - segmentStart, and each place that stops the clock adds that open segment to
     * playTime.
     */
    public long segmentStart;
    public long playTime;
    /**
     * Unrounded play time of a level finished in mode 2, kept for the result text while playTime
     * itself is truncated to whole seconds.
     */
    public long finishTime;
    public long checkpointTime;
    public long lastBlinkTime;
    public long lastTickTime;
    /**
     * 0..18, raised by one per speed report and drawn as three columns of six segments.
     */
    public int levelMeter;
    /**
     * Step 0..9 of the speed report drawn in phase 32, advanced every 150 ms.
     */
    public int reportIndex;
    public long reportTime;
    public boolean meterDirty;
    public boolean indicatorLit;
    /**
     * Mode 1 indexes into game.levelStart and game.courseLength, also used to pick the best-time
     * table.
     */
    public int selectedLevel;
    public int selectedLength;
    public int timeBonus;
    /**
     * Row the mode 2 sweep handles next, counting down from 12; below 0 once the sweep is done.
     */
    public int flashRow;
    public int fillBonus;
    public int characterX;
    public int characterY;
    public int prevCharacterY;
    /**
     * Row the character heads for and the row it is on; both start at 3 and targetRow is never set
     * below 3, which keeps the row loop in render from indexing below 0.
     */
    public int targetRow;
    public int currentRow;
    /**
     * Top occupied row; once a landing pair reaches row 8 or above the character plays animation
     * 6.
     */
    public int highestRow;
    public int animation;
    /**
     * 2-pixel steps taken within the current one-row move; 4 of them make the 8 pixels of a row.
     */
    public int moveSteps;
    /**
     * Pieces spawned since the last clear; 10 starts animation 3, and its parity picks idle
     * animation 1 or 2.
     */
    public int pieceCount;
    public byte animIndex;
    public boolean characterDirty;
    public long animTime;
    public long idleStart;
    public long moveTime;
    /**
     * Frames per animation 0..8. animStartIndex holds their running sums (0, 1, 2, 5, ...), so
     * animSequence[animStartIndex[a] + i] is frame i of animation a, and animDelays is indexed the
     * same way.
     */
    public byte[] animFrameCounts;
    public byte[] animStartIndex;
    public byte[] animSequence;
    public byte[] animDelays;
    /**
     * Per image frame in one horizontal strip: frameSourceX is the running sum of frameWidths (32
     * + 37 = 69, ...), and frameOffsetX shifts the frame inside the character box. animSequence
     * refers only to the first 22 entries.
     */
    public byte[] frameWidths;
    public byte[] frameOffsetX;
    public int[] frameSourceX;
    /**
     * Same layout for the nine pieces of the speed report image: reportSourceX is the running sum
     * of reportWidths (71 + 51 = 122, ...).
     */
    public byte[] reportWidths;
    public byte[] reportOffsetX;
    public int[] reportSourceX;
    /**
     * The one text shown by dialogs and the title panel; every show method clears and rebuilds it.
     */
    public StringBuffer messageBuffer = new StringBuffer(255);
    /**
     * Linear congruential state, stepped as state * 1664525 + 1013904223 and kept to 31 bits; each
     * caller then takes state >> 8.
     */
    public int randomState;
    // link of each cell to its partner: 1 left, 2 right, 3 below, 4 above, 0 none
    public byte[][] linkFlags = new byte[8][14];
    /**
     * Cells queued for the match check; 104 entries is 8 columns times 13 rows.
     */
    public byte[] pendingCols = new byte[104];
    public byte[] pendingRows = new byte[104];
    // one nibble per column: 0 empty, 1..3 normal blocks, 4..6 special blocks
    public int[] boardRows = new int[14];
    /**
     * One bit per column for each of the 13 visible rows; render repaints the set cells and clears
     * the row.
     */
    public int[] dirtyMask = new int[13];
    /**
     * Per difficulty 0..20: special blocks to place and how many bottom rows they may use, e.g.
     * difficulty 5 puts 14 blocks into rows 0..6.
     */
    public int[] levelBlocks;
    public int[] levelRows;
    // one byte per column: flash step of a matched cell
    public int[] rowFlagsLow = new int[14];
    /**
     * Same as rowFlagsLow for columns 4..7. Steps 1..7 wait, 8..maxFlashStep show popup frame step
     * - 8, and 255 marks a finished cell.
     */
    public int[] rowFlagsHigh = new int[14];
    /**
     * Key repeat for keys 0 (down), 1 (left) and 2 (right): while a timer is armed, render calls
     * handleInput with the timer index every timerDelay ms.
     */
    public boolean[] timerArmed = new boolean[3];
    public long[] timerDue = new long[3];
    public int[] timerDelay = new int[3];
    /**
     * Per versus player, copied into difficultyMode and difficulty at the start of each of that
     * player's turns.
     */
    public int[] playerDifficulty;
    public byte[] playerLevel;
    /**
     * Three slots of up to 20 recorded clear events: the low 25 bits hold a play second, bits
     * 29-30, 27-28 and 25-26 a color 1..3 each, and bit 31 marks an event from 12 or more cleared
     * cells.
     */
    public long[][] recordedMoves = new long[3][20];
    public int[] recordCounts = new int[3];
    /**
     * Time and finished flag of each versus player's latest turn, compared by showResult.
     */
    public long[] playerTime = new long[2];
    public boolean[] playerFinished = new boolean[2];
    /**
     * Versus turn 1..6; odd turns show an interim message, even turns decide a pair, and (turn +
     * 1) / 2 is the pair number.
     */
    public int turn;
    public int playerOneWins;
    public int playerTwoWins;
    public int clearedCount;
    /**
     * Slot whose events drop into this turn, slot this turn records into (-1 for none), and the
     * next event index to replay.
     */
    public int replaySlot;
    public int recordSlot;
    public int replayIndex;
    /**
     * Event being built: recordedColors collects color bits and recordedMove the second and flags;
     * spawnPiece resets both in versus.
     */
    public int recordedColors;
    public long recordedMove;

    /**
     * Builds the versus message after a turn and enters phase 15. An odd turn names the current
     * player with their time if they finished, then names the other player with text 114; an even
     * turn decides the pair, counts the win and lists both sides before naming the winner or a
     * draw.
     */
    public final void showResult() {
        messageBuffer.setLength(0);
        if (turn % 2 == 1) {
            messageBuffer.append("P");
            messageBuffer.append(player + 1);
            if (playerFinished[player]) {
                game.strings.appendText(messageBuffer, 0, 115);
                appendTime(messageBuffer, playerTime[player]);
            } else {
                game.strings.appendText(messageBuffer, 0, 112);
            }
            messageBuffer.append("\\P");
            messageBuffer.append(2 - player);
            game.strings.appendText(messageBuffer, 0, 114);
        } else {
            // Whole seconds of player 1 minus player 2, each truncated on its own, so 95.9 s
            // against 95.1 s is a tie.
            int difference = (int) (playerTime[0] / 1000L - playerTime[1] / 1000L);
            // 0 means player 1 wins, 1 player 2, -1 a draw.
            int winner = 0;
            // If player 2 finished, they win unless player 1 also finished in fewer seconds, and
            // equal seconds draw. If neither finished, the longer time wins, e.g. 80 s against 95
            // s gives -15 and player 2. If only player 1 finished, winner stays 0.
            if (playerFinished[1]) {
                if (!playerFinished[0] || playerFinished[0] && difference > 0) {
                    winner = 1;
                } else if (difference == 0) {
                    winner = -1;
                }
            } else if (!playerFinished[0]) {
                if (difference < 0) {
                    winner = 1;
                } else if (difference == 0) {
                    winner = -1;
                }
            }
            if (winner == 0) {
                playerOneWins++;
            } else if (winner == 1) {
                playerTwoWins++;
            }
            // Each side shows its time if it finished, text 113 if it won without finishing, or
            // 112 otherwise, followed by a backslash separator.
            for (int side = 0; side < 2; side++) {
                game.strings.appendText(messageBuffer, 0, 104 + side);
                if (playerFinished[side]) {
                    game.strings.appendText(messageBuffer, 0, 117);
                    appendTime(messageBuffer, playerTime[side]);
                } else if (winner == side) {
                    game.strings.appendText(messageBuffer, 0, 113);
                } else {
                    game.strings.appendText(messageBuffer, 0, 112);
                }
                messageBuffer.append("\\");
            }
            messageBuffer.append("\\");
            if (winner != -1) {
                messageBuffer.append("P");
                messageBuffer.append(1 + winner);
                game.strings.appendText(messageBuffer, 0, 116);
            } else {
                game.strings.appendText(messageBuffer, 0, 110);
            }
            // Changes the seed so the next pair of turns is built from a different layout and
            // color sequence.
            seed++;
        }
        phase = 15;
    }

    /**
     * Appends millis as mm:ss in whole seconds, e.g. 125400 ms gives 02:05; minutes above 99 print
     * with three digits.
     */
    public final void appendTime(StringBuffer buffer, long millis) {
        int seconds = (int) (millis / 1000L);
        int minutes = seconds / 60;
        int rest = seconds % 60;
        if (minutes < 10) {
            buffer.append(0);
        }
        buffer.append(minutes);
        buffer.append(":");
        if (rest < 10) {
            buffer.append(0);
        }
        buffer.append(rest);
    }

    /**
     * Fills the default settings and constant tables; game stays null until attach.
     */
    public PuzzleGame() {
        difficultyMode = 1;
        selectedLength = 0;
        savedTotal = 0;
        checkpointScore = 0;
        checkpointTime = 0L;
        playerDifficulty = new int[]{1, 1};
        playerLevel = new byte[]{0, 0};
        selectedLevel = 0;
        difficulty = 0;
        levelBlocks = new int[]{3, 5, 7, 9, 11, 14, 17, 20, 23, 26, 29, 32, 35, 38, 41, 45, 49, 53, 57, 62, 68};
        levelRows = new int[]{6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10};
        animFrameCounts = new byte[]{1, 1, 3, 4, 5, 4, 3, 4, 3};
        animSequence = new byte[]{0, 4, 12, 0, 12, 7, 5, 6, 7, 13, 14, 15, 16, 17, 8, 9, 10, 11, 8, 18, 8, 8, 19, 20, 21, 1, 2, 3};
        animDelays = new byte[]{14, 70, 10, 10, 10, 14, 40, 20, 14, 14, 14, 14, 14, 14, 11, 11, 22, 27, 14, 50, 127, 14, 14, 14, 14, 18, 18, 18};
        animStartIndex = new byte[]{0, 1, 2, 5, 9, 14, 18, 21, 25};
        frameSourceX = new int[]{0, 32, 69, 103, 135, 169, 205, 239, 271, 304, 337, 387, 437, 469, 502, 535, 582, 629, 675, 712, 744, 785, 0, 0, 0, 0, 0, 0};
        frameWidths = new byte[]{32, 37, 34, 32, 34, 36, 34, 32, 33, 33, 50, 50, 32, 33, 33, 47, 47, 46, 37, 32, 41, 42, 0, 0, 0, 0, 0, 0};
        frameOffsetX = new byte[]{16, 15, 16, 17, 13, 15, 16, 16, 15, 15, 0, 1, 16, 16, 16, 10, 10, 11, 13, 16, 9, 8, 0, 0, 0, 0, 0, 0};
        reportOffsetX = new byte[]{0, 7, 4, 4, 4, 0, 2, 0, 0};
        reportWidths = new byte[]{71, 51, 63, 56, 56, 60, 58, 60, 53};
        reportSourceX = new int[]{0, 71, 122, 185, 241, 297, 357, 415, 475};
    }

    /**
     * Binds the screen object and resets the pause depth and the three key timers to 100 ms
     * repeat, disarmed.
     */
    public final void attach(GameScreen game) {
        this.game = game;
        pauseDepth = 0;
        timerDelay = new int[]{100, 100, 100};
        timerArmed = new boolean[]{false, false, false};
    }

    /**
     * Starts a round from the menu: outside versus it copies the mode, difficulty and (mode 1)
     * level choice into game for the resume data, starts the round, then sets the speed-up limits
     * for difficultyMode.
     */
    public final void initLevel() {
        if (mode != 4) {
            if (mode == 1) {
                game.savedLevel = selectedLevel;
            }
            game.menuMode = mode;
            game.menuDifficulty = difficultyMode;
        }
        // A nonzero menuState outside versus resumes: the score comes from checkpointScore, the
        // time from checkpointTime except in mode 2, and the round label is shown. Otherwise score
        // and time reset and every mode but 4 gets the intro title.
        if (game.menuState != 0 && mode != 4) {
            beginRound(false, mode == 2, false);
        } else {
            beginRound(true, true, mode != 4);
        }
        game.menuDirty = true;
        // Each difficulty pairs a floor with a shrink factor, e.g. mode 2 starts at 800 ms and
        // multiplies by 0.905 per report until at or below 133 ms.
        if (difficultyMode == 1) {
            speedThreshold = 200;
            speedFactor = 914;
            return;
        }
        if (difficultyMode == 2) {
            speedThreshold = 133;
            speedFactor = 905;
            return;
        }
        speedThreshold = 66;
        speedFactor = 885;
    }

    /**
     * Sets up the title panel that render draws in phases 21 and 22 instead of the board: text 78
     * for the intro, or a text chosen by difficulty / 3, e.g. difficulty 7 gives 80, capped at 88.
     */
    public final void showTitle(boolean intro) {
        game.redraw = true;
        dialogShown = false;
        // Animation 7 never returns to idle: after its last frame render loops its final two
        // frames.
        startAnimation(7);
        int textId = 78;
        if (intro) {
            phase = 22;
        } else {
            phase = 21;
            textId = 78 + difficulty / 3;
            if (textId > 88) {
                textId = 88;
            }
        }
        textScroll = 0;
        messageBuffer.setLength(0);
        game.strings.appendText(messageBuffer, 0, textId);
    }

    // true if the color at this cell does not make a run of three or more
    public final boolean fitsWithoutRun(int col, int row, int color) {
        // left ends one past the equal cells to the left and right one past those to the right, so
        // left + right - 1 is the run length including this cell; one equal neighbour on each side
        // gives 2 + 2 - 1 = 3 and rejects.
        byte left = 1;
        byte right = 1;
        for (; col >= left && (boardRows[row] >> 4 * (col - left) & 0xf) == color; left++) {}
        for (; col + right <= 7 && (boardRows[row] >> 4 * (col + right) & 0xf) == color; right++) {}
        if (left + right - 1 > 2) {
            return false;
        }
        byte down = 1;
        byte up = 1;
        // The vertical scan stops at row 12, the top visible row.
        for (; row >= down && (boardRows[row - down] >> 4 * col & 0xf) == color; down++) {}
        for (; row + up <= 12 && (boardRows[row + up] >> 4 * col & 0xf) == color; up++) {}
        if (down + up - 1 > 2) {
            return false;
        }
        return true;
    }

    /**
     * Places blockCount special blocks at random empty cells of the bottom levelRows[difficulty]
     * rows, skipping cells where a block would make a run of three of its color, gives each placed
     * cell flash step 8 so render pops it in, and sets targetRow to the highest row used (at least
     * 3, at most 8) before entering phase 6.
     */
    public final void fillBoard() {
        int col = 0;
        int cells = 8 * levelRows[difficulty];
        boolean placed = false;
        // Repeats the whole pass only while no block at all could be placed; the board itself is
        // not cleared between passes.
        while (!placed) {
            for (int row = 0; row < 13; row++) {
                rowFlagsLow[row] = 0;
                rowFlagsHigh[row] = 0;
            }
            targetRow = 3;
            byte rejected = 0;
            for (int n = 0; n < blockCount; n++) {
                // The first third of the blocks get value 4, the next third 5, the rest 6; with
                // blockCount 5 that is 4, 4, 5, 5, 6.
                int color = n * 3 < blockCount ? 4 : n * 3 < blockCount * 2 ? 5 : 6;
                int free = 0;
                randomState = randomState * 1664525 + 1013904223 & 0x7fffffff;
                int random = randomState >> 8;
                // cells - n - rejected bounds the candidates still possible; at 0 the random range
                // would be empty and the modulo would divide by zero, so the loop stops.
                if (cells - n - rejected == 0) {
                    break;
                }
                // pick is a 1-based index among acceptable empty cells, counted row by row from
                // the bottom left; cells that would form a run add to rejected instead of free.
                int pick = random % (cells - n - rejected) + 1;
                int row;
                for (row = 0; row < levelRows[difficulty]; row++) {
                    for (col = 0; col < 8; col++) {
                        if ((boardRows[row] >> 4 * col & 0xf) == 0) {
                            if (fitsWithoutRun(col, row, color)) {
                                free++;
                            } else {
                                rejected++;
                            }
                        }
                        if (free >= pick) {
                            break;
                        }
                    }
                    if (free >= pick) {
                        break;
                    }
                }
                // Reaching levelRows[difficulty] means the scan ran out before pick; n-- retries
                // the same block with rejected kept, so the next range is smaller.
                if (row < levelRows[difficulty]) {
                    // targetRow tracks the highest placed row, but only rows up to 8 raise it.
                    if (targetRow < row && row <= 8) {
                        targetRow = row;
                    }
                    boardRows[row] = boardRows[row] & ~(15 << 4 * col) | color << 4 * col;
                    if (col < 4) {
                        // Step 8 is the first popup frame, so the block appears through the flash
                        // code of phase 6.
                        rowFlagsLow[row] = rowFlagsLow[row] & ~(255 << 8 * col) | 8 << 8 * col;
                    } else {
                        rowFlagsHigh[row] = rowFlagsHigh[row] & ~(255 << 8 * (col - 4)) | 8 << 8 * (col - 4);
                    }
                    rejected = 0;
                    placed = true;
                } else {
                    n--;
                }
            }
        }
        highestRow = currentRow = targetRow;
        // Character top is 41 pixels above the top of targetRow, e.g. targetRow 5 gives gridY + 56
        // - 41 = gridY + 15.
        characterY = game.gridY + (12 - targetRow) * 8 - 41;
        prevCharacterY = characterY;
        phase = 6;
    }

    /**
     * Resets the board, counters and character for a new round, chooses its message and phase,
     * seeds the random state from seed, spawns the first pair and saves. resetScore and resetTime
     * choose between zero and the checkpoint values; intro chooses the title over the round label
     * outside versus.
     */
    public final void beginRound(boolean resetScore, boolean resetTime, boolean intro) {
        // Versus turn table, with player 0 shown as P1: turn 1 P1 records slot 0 and clears the
        // win counts; 2 P2 records 1; 3 P2 replays 1 and records 2; 4 P1 replays 0 and records 1;
        // 5 P1 replays 1; 6 P2 replays 2.
        if (mode == 4) {
            clearedCount = 0;
            turn++;
            switch (turn) {
                case 1:
                    replaySlot = -1;
                    recordSlot = 0;
                    player = 0;
                    playerTwoWins = 0;
                    playerOneWins = 0;
                    break;
                case 2:
                    replaySlot = -1;
                    recordSlot = 1;
                    player = 1;
                    break;
                case 3:
                    replaySlot = 1;
                    recordSlot = 2;
                    player = 1;
                    break;
                case 4:
                    replaySlot = 0;
                    recordSlot = 1;
                    player = 0;
                    break;
                case 5:
                    replaySlot = 1;
                    recordSlot = -1;
                    player = 0;
                    break;
                case 6:
                    replaySlot = 2;
                    recordSlot = -1;
                    player = 1;
                    break;
                default:
                    break;
            }
            // Up to turn 6 the message names the player and the pair number (turn + 1) / 2, shown
            // in phase 13.
            if (turn <= 6) {
                messageBuffer.setLength(0);
                game.strings.appendText(messageBuffer, 0, 104 + player);
                messageBuffer.append("\\");
                game.strings.appendText(messageBuffer, 0, 102);
                messageBuffer.append((turn + 1) / 2);
                messageBuffer.append("\\");
                phase = 13;
            }
            // Each player keeps their own difficulty and level, so a turn switches both before the
            // board is built.
            difficultyMode = playerDifficulty[player];
            difficulty = playerLevel[player];
            if (recordSlot != -1) {
                recordCounts[recordSlot] = 0;
            }
            replayIndex = 0;
        } else {
            if (!intro) {
                showRoundLabel();
            } else {
                showTitle(true);
            }
            game.roundNumber = roundCount;
        }
        // Mode 2 tracks the best and the latest difficulty reached for the saved data.
        if (mode == 2) {
            game.boardDirty = true;
            if (difficulty > game.bestDifficulty) {
                game.bestDifficulty = difficulty;
            }
            game.lastDifficulty = difficulty;
        }
        // Start interval by difficultyMode: 1 gives 1000 ms, 2 gives 800, anything else 600.
        dropInterval = difficultyMode == 1 ? 1000 : difficultyMode == 2 ? 800 : 600;
        blockCount = levelBlocks[difficulty];
        comboCount = 0;
        // Clears all 14 rows, including row 13 above the grid, and sets every link to 5, which is
        // neither a pair code 1..4 nor the free code 0.
        for (int row = 0; row < 14; row++) {
            boardRows[row] = 0;
            for (int col = 0; col < 8; col++) {
                linkFlags[col][row] = 5;
            }
        }
        if (resetScore) {
            score = 0;
        } else {
            score = checkpointScore;
        }
        if (resetTime) {
            playTime = 0L;
        } else {
            playTime = checkpointTime;
        }
        // A zero seed is replaced by the clock, and the seed is copied to game.
        if (seed == 0) {
            seed = (int) System.currentTimeMillis();
        }
        // Seeding randomState from seed means the same seed gives the same layout and piece
        // colors; this first roll fills the preview, which spawnPiece moves into play before
        // rolling the next.
        randomState = seed & 0x7fffffff;
        game.seed = seed;
        randomState = randomState * 1664525 + 1013904223 & 0x7fffffff;
        int roll = (randomState >> 8) % 9;
        nextColorA = (byte) (roll / 3);
        nextColorB = (byte) (roll % 3);
        pieceActive = false;
        scoreDirty = true;
        countdown = 2;
        dropCount = 0;
        blinkFrame = 0;
        blinkActive = true;
        dialogShown = false;
        flashAreaDirty = false;
        // On the cleared board spawnPiece starts the first pair; dropCount becomes 1 and the phase
        // set above stays, since it is not above 34.
        spawnPiece();
        levelMeter = 0;
        targetRow = 3;
        currentRow = 3;
        animation = 0;
        characterDirty = true;
        animIndex = 0;
        idleStart = phaseStart;
        pieceCount = 0;
        // The character stands 53 pixels right of the grid's left edge and the claw starts above
        // the screen at the grid's right edge.
        characterX = game.gridX + 64 - 11;
        characterY = game.gridY + (12 - targetRow) * 8 - 41;
        prevCharacterY = characterY;
        game.clawX = game.gridX + 64;
        game.clawY = -23;
        game.clawSize = 8;
        // Saving here stores the resume data that initLevel copied into game.
        saveGame();
    }

    /**
     * Ranks score, or checkpointScore when useCheckpoint is set, in the five-entry table of
     * difficultyMode and inserts it; returns whether it ranked, with the slot left in player.
     */
    public final boolean insertScore(boolean useCheckpoint) {
        int value = score;
        if (useCheckpoint) {
            value = checkpointScore;
        }
        player = 5;
        // Walks up from slot 5 while value beats the entry above, so ties rank below the older
        // entry; with 900, 700, 500, 0, 0 and value 600 it stops at slot 2.
        while (player > 0 && value > game.scores[difficultyMode - 1][player - 1]) {
            player--;
        }
        if (player < 5) {
            // Shifts lower entries and their 8-byte initials down one slot, dropping slot 4 and
            // skipping empty (0) entries; the example becomes 900, 700, 600, 500, 0. The new
            // slot's initials are left as they were.
            for (int slot = 4; slot > player; slot--) {
                if (game.scores[difficultyMode - 1][slot - 1] != 0) {
                    game.scores[difficultyMode - 1][slot] = game.scores[difficultyMode - 1][slot - 1];
                    for (int ch = 0; ch < 8; ch++) {
                        game.initials[difficultyMode - 1][slot][ch] = game.initials[difficultyMode - 1][slot - 1][ch];
                    }
                }
            }
            game.scores[difficultyMode - 1][player] = value;
            return true;
        }
        return false;
    }

    /**
     * Starts the next pair when row 12 columns 3 and 4 are free; otherwise the round is lost and
     * the mode's end message follows. Every eleventh spawn instead speeds up and shows the report
     * (phase 32), and in versus a due recorded event can drop blocks in place of a pair.
     */
    public final void spawnPiece() {
        // Columns 3 and 4 of the top row are where a new horizontal pair appears.
        if ((boardRows[12] >> 12 & 0xf) == 0 && (boardRows[12] >> 16 & 0xf) == 0) {
            eventTime = System.currentTimeMillis();
            dropCount++;
            dirtyMask[12] = 1044480;
            // After ten spawns the eleventh shows the report; the report's end calls spawnPiece
            // again, which then counts as the first of the next ten.
            if (dropCount > 10) {
                dropCount = 0;
                if (dropInterval > speedThreshold) {
                    dropInterval = dropInterval * speedFactor / 1000;
                }
                reportIndex = 0;
                reportTime = eventTime;
                phase = 32;
                // The report phase 32 is below 33, so the open play segment is closed into
                // playTime here.
                playTime += reportTime - segmentStart;
                return;
            }
            // Only right after a landing (phase above 34) in versus: the clear tally is reset for
            // the next piece, and a due recorded event replaces the new pair.
            if (mode == 4 && phase > 34) {
                recordedMove = 0L;
                clearedCount = 0;
                recordedColors = 0;
                if (replaySlot != -1 && recordCounts[replaySlot] > replayIndex) {
                    // low 25 bits hold the second at which the opponent's blocks drop in
                    long dueSecond = recordedMoves[replaySlot][replayIndex] & 0x1ffffffL;
                    // The event is due once the running play time in whole seconds reaches its
                    // stored second.
                    if ((System.currentTimeMillis() - segmentStart + playTime) / 1000L >= dueSecond) {
                        // Bit 31 drops three blocks 3 columns apart starting at second % 2;
                        // otherwise two blocks 4 apart start at second % 4, e.g. second 37 gives
                        // columns 1 and 5.
                        if ((recordedMoves[replaySlot][replayIndex] >> 31 & 1L) != 0L) {
                            int col = (int) (dueSecond % 2L);
                            boardRows[12] = boardRows[12] & ~(15 << 4 * col) | (int) ((recordedMoves[replaySlot][replayIndex] >> 29 & 3L) << 4 * col);
                            boardRows[12] = boardRows[12] & ~(15 << 4 * (col + 3)) | (int) ((recordedMoves[replaySlot][replayIndex] >> 27 & 3L) << 4 * (col + 3));
                            boardRows[12] = boardRows[12] & ~(15 << 4 * (col + 6)) | (int) ((recordedMoves[replaySlot][replayIndex] >> 25 & 3L) << 4 * (col + 6));
                            // Link 0 lets applyGravity drop each block alone.
                            linkFlags[col][12] = 0;
                            linkFlags[col + 3][12] = 0;
                            linkFlags[col + 6][12] = 0;
                        } else {
                            int col = (int) (dueSecond % 4L);
                            boardRows[12] = boardRows[12] & ~(15 << 4 * col) | (int) ((recordedMoves[replaySlot][replayIndex] >> 29 & 3L) << 4 * col);
                            boardRows[12] = boardRows[12] & ~(15 << 4 * (col + 4)) | (int) ((recordedMoves[replaySlot][replayIndex] >> 27 & 3L) << 4 * (col + 4));
                            linkFlags[col][12] = 0;
                            linkFlags[col + 4][12] = 0;
                        }
                        // Phase 36 lets the dropped blocks fall and be checked before the next
                        // spawn.
                        replayIndex++;
                        phase = 36;
                        return;
                    }
                }
            }
            // The preview pair enters at row 12, columns 3 and 4, horizontal, and a new preview is
            // rolled.
            pieceColorA = nextColorA;
            pieceColorB = nextColorB;
            pieceRow = 12;
            pieceCol = 3;
            pieceVertical = false;
            pieceActive = true;
            randomState = randomState * 1664525 + 1013904223 & 0x7fffffff;
            int roll = (randomState >> 8) % 9;
            nextColorA = (byte) (roll / 3);
            nextColorB = (byte) (roll % 3);
            nextDirty = true;
            if (phase > 34) {
                if ((boardRows[12] >> 12 & 0xf) != 0) {
                    phase = 34;
                } else {
                    phase = 33;
                }
            }
            // Restarts the phase clock and counts the piece for the character's idle animations.
            phaseStart = System.currentTimeMillis();
            pieceCount++;
            return;
        }
        // Losing: animation 8 ends on its last frame and the open play segment is closed.
        startAnimation(8);
        messageBuffer.setLength(0);
        playTime = playTime - segmentStart + System.currentTimeMillis();
        switch (mode) {
            // menuMode is cleared before saving so the save carries no resume data for a lost
            // round.
            case 1:
                game.menuMode = 0;
                saveGame();
                game.strings.appendText(messageBuffer, 0, 90);
                phase = 23;
                return;
            case 2:
                game.menuMode = 0;
                saveGame();
                game.strings.appendText(messageBuffer, 0, 91);
                // A ranked score goes to phase 25; otherwise phase 23.
                if (insertScore(false)) {
                    phase = 25;
                    return;
                }
                phase = 23;
                return;
            // A lost versus turn counts as unfinished with the time played.
            case 4:
                playerTime[player] = playTime;
                playerFinished[player] = false;
                showResult();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the last flash step for the current phase and finds the box of cells whose step is
     * running. After markMatches (phase 35) it starts animation 5, resets flashCount and enters
     * phase 37; the board fill (6) and row sweep (8) keep their phase.
     */
    public final void recomputeBounds() {
        if (phase == 6) {
            maxFlashStep = 18;
        } else if (phase == 8) {
            maxFlashStep = 12;
        } else {
            startAnimation(5);
            flashCount = 0;
            phase = 37;
            maxFlashStep = 18;
        }
        minRow = 20;
        minCol = 20;
        maxRow = -1;
        maxCol = -1;
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 13; row++) {
                // Byte 0 (idle) and 255 (finished) lie outside the box.
                if ((col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff) != 0
                        && (col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff) != 255) {
                    if (minCol > col) {
                        minCol = col;
                    }
                    if (minRow > row) {
                        minRow = row;
                    }
                    if (maxCol < col) {
                        maxCol = col;
                    }
                    if (maxRow < row) {
                        maxRow = row;
                    }
                }
            }
        }
    }

    /**
     * Applies one key to the falling pair: 0 moves down or locks it, 1 and 2 move left and right,
     * 3 and 4 turn it in opposite directions. Does nothing while no pair is active.
     */
    public final void handleInput(int key) {
        if (pieceActive) {
            boolean moved = false;
            // The pair's cells are marked dirty before moving so the old position is repainted; if
            // nothing moves the marks are taken back below.
            if (pieceRow < 13) {
                dirtyMask[pieceRow] |= 1 << pieceCol;
            }
            if (pieceVertical) {
                dirtyMask[pieceRow - 1] |= 1 << pieceCol;
            } else if (pieceRow < 13) {
                dirtyMask[pieceRow] |= 1 << pieceCol + 1;
            }
            switch (key) {
                case 0:
                    // When the pair cannot fall it is written into the board as colors 1..3,
                    // linked, queued as two pending cells and checked; a match starts the flash,
                    // otherwise the next pair spawns.
                    if (canFall(pieceCol, pieceRow, pieceVertical, false)) {
                        pieceRow--;
                        eventTime = System.currentTimeMillis();
                        moved = true;
                        break;
                    }
                    boardRows[pieceRow] = boardRows[pieceRow] & ~(15 << 4 * pieceCol) | pieceColorA + 1 << 4 * pieceCol;
                    if (pieceVertical) {
                        boardRows[pieceRow - 1] = boardRows[pieceRow - 1] & ~(15 << 4 * pieceCol) | pieceColorB + 1 << 4 * pieceCol;
                        linkFlags[pieceCol][pieceRow] = 4;
                        linkFlags[pieceCol][pieceRow - 1] = 3;
                    } else {
                        boardRows[pieceRow] = boardRows[pieceRow] & ~(15 << 4 * (pieceCol + 1)) | pieceColorB + 1 << 4 * (pieceCol + 1);
                        linkFlags[pieceCol][pieceRow] = 2;
                        linkFlags[pieceCol + 1][pieceRow] = 1;
                    }
                    pieceActive = false;
                    pendingCount = 2;
                    pendingCols[0] = pieceCol;
                    pendingRows[0] = pieceRow;
                    if (pieceVertical) {
                        pendingCols[1] = pieceCol;
                        pendingRows[1] = (byte) (pieceRow - 1);
                    } else {
                        pendingCols[1] = (byte) (pieceCol + 1);
                        pendingRows[1] = pieceRow;
                    }
                    if (markMatches()) {
                        recomputeBounds();
                        break;
                    }
                    // A landing at row 8 or above starts animation 6 once, unless it is already
                    // running.
                    if (highestRow < pieceRow) {
                        highestRow = pieceRow;
                    }
                    if (highestRow >= 8 && animation != 6) {
                        startAnimation(6);
                    }
                    spawnPiece();
                    break;
                case 1:
                    // Left needs a free cell left of the first block (row 13 counts as free) and,
                    // when vertical, left of the lower block too.
                    if (pieceCol > 0) {
                        boolean free = false;
                        if (pieceRow == 13) {
                            free = true;
                        } else if ((boardRows[pieceRow] >> 4 * (pieceCol - 1) & 0xf) == 0) {
                            free = true;
                        }
                        if (free && (!pieceVertical || (boardRows[pieceRow - 1] >> 4 * (pieceCol - 1) & 0xf) == 0)) {
                            pieceCol--;
                            moved = true;
                        }
                    }
                    break;
                case 2:
                    if (pieceVertical) {
                        if (pieceCol < 7) {
                            boolean free = false;
                            if (pieceRow == 13) {
                                free = true;
                            } else if ((boardRows[pieceRow] >> 4 * (pieceCol + 1) & 0xf) == 0) {
                                free = true;
                            }
                            if (free && (boardRows[pieceRow - 1] >> 4 * (pieceCol + 1) & 0xf) == 0) {
                                pieceCol++;
                                moved = true;
                            }
                        }
                        break;
                    }
                    // Horizontal: pieceCol < 6 keeps the second block inside column 7, and the
                    // cell right of the second block must be free.
                    if (pieceCol < 6 && (boardRows[pieceRow] >> 4 * (pieceCol + 2) & 0xf) == 0) {
                        pieceCol++;
                        moved = true;
                    }
                    break;
                case 3:
                case 4:
                    // Vertical to horizontal tries the cell right of the lower block, then left of
                    // it, moving the pair down a row and swapping colors; horizontal to vertical
                    // raises the first block a row. With key 3, A left of B turns to A over B,
                    // then B left of A, then B over A; key 4 swaps once more and turns the other
                    // way.
                    if (pieceVertical) {
                        if (pieceCol < 7 && (boardRows[pieceRow - 1] >> 4 * (pieceCol + 1) & 0xf) == 0) {
                            moved = true;
                            pieceRow--;
                        }
                        if (!moved && pieceCol > 0 && (boardRows[pieceRow - 1] >> 4 * (pieceCol - 1) & 0xf) == 0) {
                            pieceCol--;
                            pieceRow--;
                            moved = true;
                        }
                        if (moved) {
                            pieceVertical = false;
                            byte color = pieceColorA;
                            pieceColorA = pieceColorB;
                            pieceColorB = color;
                        }
                        break;
                    }
                    // At row 12 the first block may rise to row 13 above the grid; lower down the
                    // cell above it must be free.
                    if (pieceRow > 11) {
                        moved = true;
                    } else if ((boardRows[pieceRow + 1] >> 4 * pieceCol & 0xf) == 0) {
                        moved = true;
                    }
                    if (moved) {
                        pieceRow++;
                        pieceVertical = true;
                    }
                    break;
                default:
                    break;
            }
            // Nothing moved, so the cells marked dirty above need no repaint.
            if (!moved) {
                if (pieceRow < 13) {
                    dirtyMask[pieceRow] &= ~(1 << pieceCol);
                }
                if (pieceVertical) {
                    dirtyMask[pieceRow - 1] &= ~(1 << pieceCol);
                } else if (pieceRow < 13) {
                    dirtyMask[pieceRow] &= ~(1 << pieceCol + 1);
                }
            } else if (key == 4) {
                byte color = pieceColorA;
                pieceColorA = pieceColorB;
                pieceColorB = color;
            }
        }
    }

    /**
     * Tells whether a pair (single false) or one block (single true) can move down one row: a
     * vertical pair checks the cell under its lower block, a horizontal pair both cells under it;
     * row 0 is the floor.
     */
    public final boolean canFall(int col, int row, boolean vertical, boolean single) {
        boolean result = false;
        if (!single) {
            if (vertical) {
                if (row > 1 && (boardRows[row - 2] >> 4 * col & 0xf) == 0) {
                    result = true;
                }
            } else if (row > 0 && (boardRows[row - 1] >> 4 * col & 0xf) == 0 && (boardRows[row - 1] >> 4 * (col + 1) & 0xf) == 0) {
                result = true;
            }
        } else if (row > 0 && (boardRows[row - 1] >> 4 * col & 0xf) == 0) {
            result = true;
        }
        return result;
    }

    // marks runs of four or more matching cells around the pending cells; a block and its special form match
    public final boolean markMatches() {
        // Setting phase 35, above 34, lets spawnPiece treat the next spawn as following a landing;
        // recomputeBounds or spawnPiece replace it.
        phase = 35;
        boolean verticalFound = false;
        boolean horizontalFound = false;
        // All flags are cleared first, so only matches found in this call flash.
        for (int row = 0; row < 14; row++) {
            rowFlagsLow[row] = 0;
            rowFlagsHigh[row] = 0;
        }
        while (pendingCount > 0) {
            pendingCount--;
            byte col = pendingCols[pendingCount];
            byte row = pendingRows[pendingCount];
            // Pending cells emptied since they were queued are skipped.
            if ((boardRows[row] >> 4 * col & 0xf) != 0) {
                byte left = 1;
                byte right = 1;
                // A neighbour matches when it equals this cell or is exactly 3 higher, the special
                // form of the same color, but a cell 3 lower does not match from this side. E.g.
                // values 1 1 4 1 at columns 2..5 checked from column 3 give left 2 and right 3, a
                // run of 2 + 3 - 1 = 4.
                for (; col >= left && ((boardRows[row] >> 4 * (col - left) & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 0
                        || (boardRows[row] >> 4 * (col - left) & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 3); left++) {}
                for (; col + right <= 7 && ((boardRows[row] >> 4 * (col + right) & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 0
                        || (boardRows[row] >> 4 * (col + right) & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 3); right++) {}
                // Once the run reaches four, both halves are marked with 1, the pending cell in
                // each.
                if (left >= 4 || left + right > 4) {
                    for (int n = 0; n < left; n++) {
                        if (col - n < 4) {
                            rowFlagsLow[row] = rowFlagsLow[row] & ~(255 << 8 * (col - n)) | 1 << 8 * (col - n);
                        } else {
                            rowFlagsHigh[row] = rowFlagsHigh[row] & ~(255 << 8 * (col - n - 4)) | 1 << 8 * (col - n - 4);
                        }
                    }
                    horizontalFound = true;
                }
                if (right >= 4 || left + right > 4) {
                    for (int n = 0; n < right; n++) {
                        if (col + n < 4) {
                            rowFlagsLow[row] = rowFlagsLow[row] & ~(255 << 8 * (col + n)) | 1 << 8 * (col + n);
                        } else {
                            rowFlagsHigh[row] = rowFlagsHigh[row] & ~(255 << 8 * (col + n - 4)) | 1 << 8 * (col + n - 4);
                        }
                    }
                    horizontalFound = true;
                }
                // Marked cells in each row get steps 7, 6, 5 ... down to 1 from left to right, so
                // the leftmost pops first and the others follow a tick apart; a vertical run found
                // below renumbers by column and overwrites this.
                if (horizontalFound) {
                    for (int r = 0; r < 13; r++) {
                        int step = 7;
                        for (int c = 0; c < 8; c++) {
                            if ((c < 4 ? rowFlagsLow[r] >> 8 * c & 0xff : rowFlagsHigh[r] >> 8 * (c - 4) & 0xff) != 0) {
                                if (c < 4) {
                                    rowFlagsLow[r] = rowFlagsLow[r] & ~(255 << 8 * c) | step << 8 * c;
                                } else {
                                    rowFlagsHigh[r] = rowFlagsHigh[r] & ~(255 << 8 * (c - 4)) | step << 8 * (c - 4);
                                }
                                if (--step == 0) {
                                    step = 1;
                                }
                            }
                        }
                    }
                }
                // The vertical scan reaches row 13 above the grid.
                byte down = 1;
                byte up = 1;
                for (; row >= down && ((boardRows[row - down] >> 4 * col & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 0
                        || (boardRows[row - down] >> 4 * col & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 3); down++) {}
                for (; row + up <= 13 && ((boardRows[row + up] >> 4 * col & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 0
                        || (boardRows[row + up] >> 4 * col & 0xf) - (boardRows[row] >> 4 * col & 0xf) == 3); up++) {}
                if (down >= 4 || down + up > 4) {
                    for (int n = 0; n < down; n++) {
                        if (col < 4) {
                            rowFlagsLow[row - n] = rowFlagsLow[row - n] & ~(255 << 8 * col) | 1 << 8 * col;
                        } else {
                            rowFlagsHigh[row - n] = rowFlagsHigh[row - n] & ~(255 << 8 * (col - 4)) | 1 << 8 * (col - 4);
                        }
                    }
                    verticalFound = true;
                }
                if (up >= 4 || down + up > 4) {
                    for (int n = 0; n < up; n++) {
                        if (col < 4) {
                            rowFlagsLow[row + n] = rowFlagsLow[row + n] & ~(255 << 8 * col) | 1 << 8 * col;
                        } else {
                            rowFlagsHigh[row + n] = rowFlagsHigh[row + n] & ~(255 << 8 * (col - 4)) | 1 << 8 * (col - 4);
                        }
                    }
                    verticalFound = true;
                }
                // Per column, marked cells get steps 7, 6, 5 ... from the bottom up.
                if (verticalFound) {
                    for (int c = 0; c < 8; c++) {
                        int step = 7;
                        for (int r = 0; r < 13; r++) {
                            if ((c < 4 ? rowFlagsLow[r] >> 8 * c & 0xff : rowFlagsHigh[r] >> 8 * (c - 4) & 0xff) != 0) {
                                if (c < 4) {
                                    rowFlagsLow[r] = rowFlagsLow[r] & ~(255 << 8 * c) | step << 8 * c;
                                } else {
                                    rowFlagsHigh[r] = rowFlagsHigh[r] & ~(255 << 8 * (c - 4)) | step << 8 * (c - 4);
                                }
                                if (--step == 0) {
                                    step = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (!verticalFound && !horizontalFound) {
            return false;
        }
        return true;
    }

    /**
     * Moves loose normal blocks down one row per call and queues each moved cell for markMatches;
     * returns whether anything fell. Phase 36 calls it every 100 ms until nothing moves. Special
     * blocks never move.
     */
    public final boolean applyGravity() {
        boolean fell = false;
        for (byte row = 1; row < 14; row++) {
            for (byte col = 0; col < 8; col++) {
                // Rows go bottom-up, so a vertical pair's lower block moves first and its upper
                // block follows in the same call.
                if ((boardRows[row] >> 4 * col & 0xf) >= 1 && (boardRows[row] >> 4 * col & 0xf) <= 3) {
                    // Codes 1, 2 and 5 do not fall alone: a right half (1) moves only with its
                    // left half (2), and the left half moves the pair only when both cells below
                    // are free.
                    if (linkFlags[col][row] != 0 && linkFlags[col][row] != 3 && linkFlags[col][row] != 4) {
                        if (linkFlags[col][row] == 2 && (boardRows[row - 1] >> 4 * col & 0xf) == 0 && (boardRows[row - 1] >> 4 * (col + 1) & 0xf) == 0) {
                            boardRows[row - 1] = boardRows[row - 1] & ~(15 << 4 * col) | (boardRows[row] >> 4 * col & 0xf) << 4 * col;
                            boardRows[row - 1] = boardRows[row - 1] & ~(15 << 4 * (col + 1))
                                    | (boardRows[row] >> 4 * (col + 1) & 0xf) << 4 * (col + 1);
                            boardRows[row] = boardRows[row] & ~(15 << 4 * col);
                            boardRows[row] = boardRows[row] & ~(15 << 4 * (col + 1));
                            linkFlags[col][row - 1] = 2;
                            linkFlags[col + 1][row - 1] = 1;
                            fell = true;
                            pendingCols[pendingCount] = col;
                            pendingRows[pendingCount] = (byte) (row - 1);
                            pendingCount++;
                            pendingCols[pendingCount] = (byte) (col + 1);
                            pendingRows[pendingCount] = (byte) (row - 1);
                            pendingCount++;
                            dirtyMask[row] |= 1 << col;
                            dirtyMask[row] |= 1 << col + 1;
                            dirtyMask[row - 1] |= 1 << col;
                            dirtyMask[row - 1] |= 1 << col + 1;
                        }
                    } else if ((boardRows[row - 1] >> 4 * col & 0xf) == 0) {
                        boardRows[row - 1] = boardRows[row - 1] & ~(15 << 4 * col) | (boardRows[row] >> 4 * col & 0xf) << 4 * col;
                        boardRows[row] = boardRows[row] & ~(15 << 4 * col);
                        linkFlags[col][row - 1] = linkFlags[col][row];
                        fell = true;
                        pendingCols[pendingCount] = col;
                        pendingRows[pendingCount] = (byte) (row - 1);
                        pendingCount++;
                        // Row 13 has no dirtyMask entry.
                        if (row < 13) {
                            dirtyMask[row] |= 1 << col;
                        }
                        dirtyMask[row - 1] |= 1 << col;
                    }
                }
            }
        }
        return fell;
    }

    /**
     * Removes every flagged cell, scores special cells, frees the partners of cleared pair halves,
     * records versus events, then hands on to gravity (phase 36) unless an achievement took over.
     */
    public final void clearMatches() {
        // Points start at 100 * difficultyMode doubled per special already cleared since the last
        // spawn and double again after each one here: with difficultyMode 2 and comboCount 1, two
        // specials score 400 and 800.
        int points = 100 * difficultyMode;
        for (int n = 0; n < comboCount; n++) {
            points *= 2;
        }
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 14; row++) {
                if ((col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff) != 0) {
                    // Versus counts cleared cells since the last spawn; the 4th, 8th and 12th
                    // record their color.
                    if (mode == 4) {
                        clearedCount++;
                        if (clearedCount == 4 || clearedCount == 8 || clearedCount == 12) {
                            // ((v - 1) % 3) + 1 maps normal 1..3 and special 4..6 to color 1..3,
                            // which goes to bit 31 - count / 2: 29, 27 or 25.
                            int color = ((boardRows[row] >> 4 * col & 0xf) - 1) % 3 + 1;
                            recordedColors |= color << 31 - clearedCount / 2;
                        }
                    }
                    if ((boardRows[row] >> 4 * col & 0xf) >= 4 && (boardRows[row] >> 4 * col & 0xf) <= 6) {
                        blockCount--;
                        score += points;
                        points *= 2;
                        comboCount++;
                    }
                    boardRows[row] = boardRows[row] & ~(15 << 4 * col);
                    // Clearing a pair half sets its partner's link to 0 so applyGravity drops the
                    // partner alone.
                    if (row < 13) {
                        dirtyMask[row] |= 1 << col;
                        if (linkFlags[col][row] == 1) {
                            linkFlags[col - 1][row] = 0;
                            dirtyMask[row] |= 1 << col - 1;
                        } else if (linkFlags[col][row] == 2) {
                            linkFlags[col + 1][row] = 0;
                            dirtyMask[row] |= 1 << col + 1;
                        } else if (linkFlags[col][row] == 3) {
                            linkFlags[col][row + 1] = 0;
                            if (row < 12) {
                                dirtyMask[row + 1] |= 1 << col;
                            }
                        } else if (linkFlags[col][row] == 4) {
                            linkFlags[col][row - 1] = 0;
                            dirtyMask[row - 1] |= 1 << col;
                        }
                    }
                }
            }
        }
        // From 8 cleared cells on, an entry is appended for a later opponent while the table has
        // room. It holds the play time in whole seconds, set only while recordedMove is still 0
        // (spawnPiece resets it), plus the color bits, and bit 31 from 12 cleared cells on.
        if (mode == 4 && recordSlot != -1 && clearedCount > 7 && recordCounts[recordSlot] < recordedMoves[recordSlot].length) {
            if (recordedMove == 0L) {
                recordedMove = (playTime + System.currentTimeMillis() - segmentStart) / 1000L;
            }
            if (clearedCount < 12) {
                recordedMove &= 0x1ffffffL;
            } else {
                recordedMove = recordedMove & ~0x7e000000L | 0x80000000L;
            }
            recordedMove |= recordedColors;
            recordedMoves[recordSlot][recordCounts[recordSlot]] = recordedMove;
            recordCounts[recordSlot]++;
        }
        // Restarts the gem blink so the remaining specials flash.
        blinkActive = true;
        lastBlinkTime = System.currentTimeMillis();
        scoreDirty = true;
        pieceCount = 0;
        // Each of achievements 0..2 shows once: 0 for a clear without any special since the spawn,
        // 2 for more than one, 1 for exactly one.
        if (phase == 37) {
            if (comboCount == 0 && (game.achievements & 1) == 0) {
                showAchievement(0);
            } else if (comboCount > 1 && (game.achievements >> 2 & 1) == 0) {
                showAchievement(2);
            } else if (comboCount > 0 && (game.achievements >> 1 & 1) == 0) {
                showAchievement(1);
            }
        }
        // An achievement leaves phase 29 in place; otherwise gravity runs next.
        if (phase != 29) {
            phase = 36;
            phaseStart = System.currentTimeMillis();
        }
    }

    /**
     * Sets achievement bit id in game.achievements, builds text 123 + id and enters phase 29. Ids
     * below 3 arrive during play, so the open segment is added to playTime; ids 3 to 5 are reached
     * from phases below 33, after the clock was already stopped. Id 5 adds the target and finish
     * times and one of two verdict texts.
     */
    public final void showAchievement(int id) {
        if (id < 3) {
            playTime += System.currentTimeMillis() - segmentStart;
        }
        achievement = id;
        game.achievements |= 1 << achievement;
        messageBuffer.setLength(0);
        game.strings.appendText(messageBuffer, 0, 123 + achievement);
        if (achievement == 5) {
            appendTime(messageBuffer, game.targetTimes[difficulty - 1]);
            game.strings.appendText(messageBuffer, 0, 129);
            appendTime(messageBuffer, finishTime);
            game.strings.appendText(messageBuffer, 0, 130);
            if (game.targetTimes[difficulty - 1] > finishTime) {
                game.strings.appendText(messageBuffer, 0, 131);
            } else {
                game.strings.appendText(messageBuffer, 0, 132);
            }
            game.strings.appendText(messageBuffer, 0, 133);
        }
        phase = 29;
    }

    /**
     * Ends a cleared level: stops the clock, starts animation 4, advances the level outside
     * versus, then per mode ends or continues the range (1), starts the row sweep (2) or records
     * the versus turn as finished (4).
     */
    public final void finishLevel() {
        long now = System.currentTimeMillis();
        playTime = playTime + now - segmentStart;
        startAnimation(4);
        messageBuffer.setLength(0);
        if (mode != 4) {
            // Round number stops at 99 and difficulty at 20, the last index of levelBlocks.
            if (roundCount < 99) {
                roundCount++;
            }
            if (difficulty < 20) {
                difficulty++;
            }
            game.menuState = 0;
            checkpointTime = playTime;
        }
        switch (mode) {
            case 1: {
                // The course ends once difficulty passes levelStart + courseLength - 1 for the
                // chosen level and length.
                if (difficulty > game.levelStart[selectedLevel] + game.courseLength[selectedLength] - 1) {
                    // Range finished: the save drops the resume data, and the time may enter the
                    // best-time table of this level and length.
                    game.menuMode = 0;
                    saveGame();
                    player = 5;
                    // Lower times rank higher and 0 marks an empty slot: with 60 s, 75 s, 0, 0, 0
                    // and 70 s the walk stops at slot 1, and 75 s moves down to slot 2.
                    while (player > 0 && (playTime < game.records[difficultyMode - 1][selectedLevel][selectedLength][player - 1]
                            || game.records[difficultyMode - 1][selectedLevel][selectedLength][player - 1] == 0L)) {
                        player--;
                    }
                    if (player < 5) {
                        for (int slot = 4; slot > player; slot--) {
                            if (game.records[difficultyMode - 1][selectedLevel][selectedLength][slot - 1] != 0L) {
                                game.records[difficultyMode - 1][selectedLevel][selectedLength][slot] = game.records[difficultyMode - 1][selectedLevel][selectedLength][slot - 1];
                                for (int ch = 0; ch < 8; ch++) {
                                    game.timeNames[difficultyMode - 1][selectedLevel][selectedLength][slot][ch] = game.timeNames[difficultyMode - 1][selectedLevel][selectedLength][slot - 1][ch];
                                }
                            }
                        }
                        phase = 27;
                        game.records[difficultyMode - 1][selectedLevel][selectedLength][player] = playTime;
                        game.strings.appendText(messageBuffer, 0, 119);
                        return;
                    }
                    phase = 23;
                    game.strings.appendText(messageBuffer, 0, 89);
                    return;
                }
                // The range goes on: the score becomes the checkpoint and a new seed gives the
                // next level another layout.
                checkpointScore = score;
                seed++;
                phase = 11;
                messageBuffer.setLength(0);
                game.strings.appendText(messageBuffer, 0, 92);
                messageBuffer.append("\\");
                // Levels still to play, e.g. levelStart 5 and length 3 after clearing level 5
                // (difficulty now 6) gives 2; text 97 follows when more than one remains, 96
                // otherwise.
                messageBuffer.append(game.levelStart[selectedLevel] + game.courseLength[selectedLength] - difficulty);
                if (game.levelStart[selectedLevel] + game.courseLength[selectedLength] - difficulty > 1) {
                    game.strings.appendText(messageBuffer, 0, 97);
                    return;
                }
                game.strings.appendText(messageBuffer, 0, 96);
                return;
            }
            case 2:
                // Setting lastTickTime 200 ms back lets the sweep handle row 12 as soon as one
                // more millisecond has passed.
                lastTickTime = now - 200L;
                for (int row = 0; row < 13; row++) {
                    rowFlagsLow[row] = 0;
                    rowFlagsHigh[row] = 0;
                }
                flashRow = 12;
                finishTime = playTime;
                timeBonus = 0;
                // playTime drops to whole seconds so the time bonus of phase 7 counts whole
                // seconds; finishTime keeps the exact value.
                playTime = playTime / 1000L * 1000L;
                fillBonus = 0;
                phaseStart = now;
                phase = 8;
                seed++;
                return;
            case 4:
                playerTime[player] = playTime;
                playerFinished[player] = true;
                showResult();
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame and advances the timed work of the current phase; called once per frame, it
     * is where phases change over time. It handles, in order, the versus time limit, board and
     * cell repaints, meter, score, preview, the phase switch, the falling pair and its timers, the
     * clock, gem blink, character, claw or title panel, speed report and dialog.
     */
    public final void render() {
        long now = System.currentTimeMillis();
        // On the deciding turn of a versus pair the player races the other's time: once the
        // running time is within a second of it (division truncates toward zero, so -999 ms
        // already counts) the turn stops, this player gets the other's time plus one second and
        // counts as unfinished.
        if (mode == 4 && turn % 2 == 0 && phase >= 34 && (playTime + now - segmentStart - playerTime[1 - player]) / 1000L >= 0L) {
            // If the other player finished, text 118 shows in phase 19 with animation 8 and any
            // running flash is cancelled; otherwise showResult reports the pair.
            playTime = playerTime[1 - player];
            playerTime[player] = playerTime[1 - player] + 1000L;
            playerFinished[player] = false;
            if (playerFinished[1 - player]) {
                messageBuffer.setLength(0);
                game.strings.appendText(messageBuffer, 0, 118);
                animation = 8;
                if (phase == 37) {
                    for (int col = 0; col < 8; col++) {
                        for (int row = 0; row < 13; row++) {
                            if ((col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff) != 0) {
                                if (col < 4) {
                                    rowFlagsLow[row] = rowFlagsLow[row] & ~(255 << 8 * col);
                                } else {
                                    rowFlagsHigh[row] = rowFlagsHigh[row] & ~(255 << 8 * (col - 4));
                                }
                            }
                        }
                    }
                }
                phase = 19;
            } else {
                showResult();
            }
        }
        // A full redraw repaints the background, banner and every cell; otherwise only the cells
        // marked in dirtyMask.
        boolean fullRedraw = game.redraw;
        game.redraw = false;
        if (fullRedraw) {
            game.graphics.drawImage(game.boardImage, game.boardDrawX, game.boardDrawY, Graphics.TOP | Graphics.LEFT);
            game.setClip(game.bannerX, game.bannerY, 128, 24);
            game.graphics.drawImage(game.bannerImage, game.bannerX, game.bannerY - 24, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            if (phase != 21 && phase != 22) {
                for (int row = 0; row < 13; row++) {
                    for (int col = 0; col < 8; col++) {
                        drawCell(col, row);
                    }
                }
            }
        } else {
            // Popups are 24 pixels wide, so the flash box plus one cell on each side is repainted.
            if (flashAreaDirty) {
                for (int row = minRow - 1; row <= maxRow + 1; row++) {
                    for (int col = minCol - 1; col <= maxCol + 1; col++) {
                        if (row >= 0 && row < 13 && col >= 0 && col < 8) {
                            dirtyMask[row] |= 1 << col;
                        }
                    }
                }
            }
            // The character box is restored from the board image; it starts inside column 6, so
            // rows from three below to five above the character whose column 6 or 7 holds a block
            // are queued for repaint (mask 0xc0).
            if (characterDirty) {
                game.setClip(characterX, prevCharacterY, 64, 64);
                game.graphics.drawImage(game.boardImage, game.boardDrawX, game.boardDrawY, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
                boolean edgeFound = false;
                for (int row = currentRow - 3; row < 13 && row <= currentRow + 4 + 1; row++) {
                    if ((boardRows[row] >> 28 & 0xf) != 0 && (boardRows[row] >> 28 & 0xf) != 255
                            || (boardRows[row] >> 24 & 0xf) != 0 && (boardRows[row] >> 24 & 0xf) != 255) {
                        dirtyMask[row] |= 0xc0;
                        edgeFound = true;
                    }
                }
                if (phase == 8 || phase == 37 && edgeFound) {
                    flashAreaDirty = true;
                }
            }
            if (phase != 22 && phase != 21) {
                // Phases 6, 37 and 8 flash popups that reach past the grid edge.
                wideRedraw = phase == 6 || phase == 37 || phase == 8;
                for (int row = 0; row < 13; row++) {
                    for (int col = 0; col < 8; col++) {
                        if ((dirtyMask[row] >> col & 1) != 0) {
                            drawCell(col, row);
                        }
                    }
                    dirtyMask[row] = 0;
                }
            }
        }
        if (meterDirty || fullRedraw) {
            if (levelMeter > 0) {
                // levelMeter 8 gives height 2 in column 1: the clip shows 12 pixels from levelY +
                // 16 of the second 7-pixel column.
                int height = (levelMeter - 1) % 6 + 1;
                int column = 0;
                if (levelMeter > 6) {
                    if (levelMeter > 12) {
                        column = 2;
                    } else {
                        column = 1;
                    }
                }
                game.setClip(game.levelX, game.levelY + (6 - height) * 4, 7, 4 + height * 4);
                game.graphics.drawImage(game.levelImage, game.levelX - 7 * column, game.levelY, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
            }
            game.setClip(game.indicatorX, game.indicatorY, 10, 8);
            game.graphics.drawImage(game.indicatorImage, game.indicatorX, game.indicatorY - (indicatorLit ? 8 : 0), Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            meterDirty = false;
        }
        // Seven 7-pixel digits drawn right to left from scoreX; a score above 9999999 shows only
        // its last seven digits.
        if (scoreDirty || fullRedraw) {
            int value = score;
            int x = game.scoreX;
            for (int digit = 0; digit < 7; digit++) {
                game.setClip(x, game.scoreY, 7, 8);
                game.graphics.drawImage(game.scoreImage, x - 7 * (value % 10), game.scoreY, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
                value /= 10;
                x -= 7;
            }
            scoreDirty = false;
        }
        if (nextDirty || fullRedraw) {
            game.setClip(game.nextPieceX, game.nextPieceY, 8, 8);
            game.graphics.drawImage(game.pieceImage, game.nextPieceX - 8 * nextColorA, game.nextPieceY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(game.nextPieceX2, game.nextPieceY2, 8, 8);
            game.graphics.drawImage(game.pieceImage, game.nextPieceX2 - 8 * nextColorB, game.nextPieceY2, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            nextDirty = false;
        }
        // Labelled blocks route each phase: dialog phases break out of dialogSlide to the message
        // box code, 31 and 33 go on to the piece, 34 jumps straight to the piece, and 6, 37 and 8
        // fall into the flash code after the switch.
        phaseDone: {
            pieceDraw: {
                startDelay: {
                    dialogSlide: {
                        switch (phase) {
                            case 1:
                            case 3:
                            case 9:
                            case 11:
                            case 13:
                            case 15:
                            case 17:
                            case 19:
                            case 23:
                            case 25:
                            case 27:
                            case 29:
                                break dialogSlide;
                            case 6:
                            case 37:
                                break;
                            // Every 75 ms up to one second is moved from the remaining target time
                            // into playTime, paying 100 per whole second: 2500 ms left pays 100,
                            // 100, then 0 for the last 500 ms.
                            case 7: {
                                if ((int) (now - phaseStart) > 75) {
                                    // When the target is reached, achievement 5 shows the first
                                    // time, otherwise the result text.
                                    int remaining = game.targetTimes[difficulty - 1] - (int) playTime;
                                    if (remaining <= 0) {
                                        if ((game.achievements >> 5 & 1) == 0) {
                                            showAchievement(5);
                                        } else {
                                            showResultText();
                                        }
                                    } else {
                                        int step = 1000;
                                        if (remaining < 1000) {
                                            step = remaining;
                                        }
                                        playTime += step;
                                        int bonus = step / 1000;
                                        score += 100 * bonus;
                                        timeBonus += 100 * bonus;
                                        scoreDirty = true;
                                        phaseStart = now;
                                    }
                                }
                                break phaseDone;
                            }
                            // Every 200 ms one row from the top is swept: occupied cells get their
                            // step byte cleared, and each empty cell adds 3 * difficulty to
                            // fillBonus and 3 to score.
                            case 8: {
                                if (flashRow >= 0 && (int) (now - lastTickTime) > 200) {
                                    lastTickTime = now;
                                    boolean empty = false;
                                    rowFlagsLow[flashRow] = 117901063;
                                    rowFlagsHigh[flashRow] = 117901063;
                                    for (int col = 0; col < 8; col++) {
                                        if ((boardRows[flashRow] >> 4 * col & 0xf) == 0) {
                                            empty = true;
                                            fillBonus += 3 * difficulty;
                                            score += 3;
                                            scoreDirty = true;
                                        } else if (col < 4) {
                                            rowFlagsLow[flashRow] = rowFlagsLow[flashRow] & ~(255 << 8 * col);
                                        } else {
                                            rowFlagsHigh[flashRow] = rowFlagsHigh[flashRow] & ~(255 << 8 * (col - 4));
                                        }
                                    }
                                    flashRow--;
                                    // A row with empty cells goes through the flash code with a
                                    // fresh box; a full row ends the frame's phase work.
                                    if (empty) {
                                        recomputeBounds();
                                        break;
                                    }
                                    break phaseDone;
                                }
                                break;
                            }
                            // Shows countdown 2, 1, 0 for 800 ms each; past 0 play begins in phase
                            // 33 and the clock segment starts.
                            case 31:
                                game.setClip(game.flagX, game.flagY, 10, 13);
                                game.graphics.drawImage(game.numberImage, game.flagX - 10 * countdown, game.flagY, Graphics.TOP | Graphics.LEFT);
                                game.resetClip();
                                if (now - phaseStart > 800L) {
                                    phaseStart = now;
                                    countdown--;
                                    game.redraw = true;
                                }
                                if (countdown < 0) {
                                    phase = 33;
                                    segmentStart = now;
                                }
                                break dialogSlide;
                            case 33:
                                break startDelay;
                            case 34:
                                break pieceDraw;
                            // Every 100 ms gravity runs; once nothing falls, a new match flashes,
                            // or the round moves on.
                            case 36: {
                                if ((int) (now - phaseStart) > 100) {
                                    phaseStart = System.currentTimeMillis();
                                    if (!applyGravity()) {
                                        if (markMatches()) {
                                            recomputeBounds();
                                        } else {
                                            boolean specialFound = false;
                                            boolean topFound = false;
                                            int row;
                                            // Scans rows 12 down to 4: highestRow becomes the
                                            // topmost non-empty row there, and the scan stops at
                                            // the first row at or below targetRow holding a
                                            // special block, ending at 3 if none is found. The
                                            // character then heads to that row.
                                            for (row = 12; row > 3; row--) {
                                                if (row <= targetRow) {
                                                    for (int col = 0; col < 8; col++) {
                                                        if ((boardRows[row] >> 4 * col & 0xf) >= 4
                                                                && (boardRows[row] >> 4 * col & 0xf) <= 6) {
                                                            specialFound = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (boardRows[row] != 0 && !topFound) {
                                                    highestRow = row;
                                                    topFound = true;
                                                }
                                                if (specialFound) {
                                                    break;
                                                }
                                            }
                                            // A new target restarts the row move from its first
                                            // step.
                                            if (row != targetRow) {
                                                moveSteps = 0;
                                                targetRow = row;
                                                moveTime = phaseStart;
                                            }
                                            // No special left finishes the level; otherwise the
                                            // combo resets and the next pair spawns.
                                            if (blockCount == 0) {
                                                finishLevel();
                                            } else {
                                                comboCount = 0;
                                                spawnPiece();
                                            }
                                        }
                                    }
                                }
                                break phaseDone;
                            }
                            default:
                                break phaseDone;
                        }
                        // flash animation of matched or filled cells
                        boolean due = (int) (now - phaseStart) > (phase == 8 ? 200 : 100);
                        // In phase 37 the steps stay frozen for the first 8 ticks; other phases
                        // advance from the first tick.
                        boolean advance = flashCount >= 8 || phase != 37;
                        // Popups are painted only when their area was repainted, which marks
                        // flashAreaDirty.
                        if (advance && (flashAreaDirty || fullRedraw)) {
                            flashAreaDirty = false;
                            // multiplier is 2 to the power comboCount and doubles after each
                            // special drawn, shown as a small number on each special's popup.
                            int chain = 1 + comboCount;
                            int multiplier = 1;
                            if (chain > 1) {
                                for (int n = 1; n < chain; n++) {
                                    multiplier *= 2;
                                }
                            }
                            for (int row = 12; row >= 0; row--) {
                                if (rowFlagsLow[row] != 0 || rowFlagsHigh[row] != 0) {
                                    for (int col = 0; col < 8; col++) {
                                        int step = col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff;
                                        // Steps 8..maxFlashStep pick popup frame step - 8 from a
                                        // 24-pixel strip, drawn one cell up and left so the 24x24
                                        // clip centers on the cell.
                                        if (step > 7 && step <= maxFlashStep) {
                                            int x = game.gridX + (col - 1) * 8;
                                            int y = game.gridY + (11 - row) * 8;
                                            game.setClip(x, y, 24, 24);
                                            game.graphics.drawImage(game.popupImage, x - 24 * (step - 8), y, Graphics.TOP | Graphics.LEFT);
                                            game.resetClip();
                                            if (phase == 37 && (boardRows[row] >> 4 * col & 0xf) >= 4
                                                    && (boardRows[row] >> 4 * col & 0xf) <= 6) {
                                                if (multiplier > 1) {
                                                    game.setClip(x, y + 8, 8, 5);
                                                    game.graphics.drawImage(game.smallNumberImage, x, y + 8, Graphics.TOP | Graphics.LEFT);
                                                    game.resetClip();
                                                    // Frame 0 of smallNumberImage sits at x and digit d
                                                    // is frame d + 1, placed at x + 10 for the first
                                                    // digit and x + 19 for a second; multiplier 16 shows
                                                    // 1 then 6, and 4 shows a single 4.
                                                    int tens = multiplier;
                                                    if (multiplier > 9) {
                                                        tens = multiplier / 10;
                                                        int ones = multiplier % 10;
                                                        game.setClip(x + 2 + 16 + 1, y + 8, 8, 5);
                                                        game.graphics.drawImage(game.smallNumberImage, x + 2 + 1 - (ones - 1) * 8, y + 8, Graphics.TOP | Graphics.LEFT);
                                                        game.resetClip();
                                                    }
                                                    game.setClip(x + 2 + 8, y + 8, 8, 5);
                                                    game.graphics.drawImage(game.smallNumberImage, x - tens * 8 + 2, y + 8, Graphics.TOP | Graphics.LEFT);
                                                    game.resetClip();
                                                }
                                                multiplier *= 2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Each running step goes up by one and a step past maxFlashStep becomes
                        // 255; finished stays true only when no cell was still running, one tick
                        // after the last step turned 255.
                        boolean finished = true;
                        if (due) {
                            phaseStart = now;
                            if (advance) {
                                for (int row = 0; row < 13; row++) {
                                    if (rowFlagsLow[row] != 0 || rowFlagsHigh[row] != 0) {
                                        for (int col = 0; col < 8; col++) {
                                            int step;
                                            int next;
                                            if ((step = col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff)
                                                    != 0 && step != 255 && (next = step + 1) <= maxFlashStep + 1) {
                                                finished = false;
                                                if (next <= maxFlashStep) {
                                                    if (col < 4) {
                                                        rowFlagsLow[row] = rowFlagsLow[row] & ~(255 << 8 * col) | next << 8 * col;
                                                    } else {
                                                        rowFlagsHigh[row] = rowFlagsHigh[row] & ~(255 << 8 * (col - 4)) | next << 8 * (col - 4);
                                                    }
                                                } else if (col < 4) {
                                                    rowFlagsLow[row] = rowFlagsLow[row] & ~(255 << 8 * col) | 255 << 8 * col;
                                                } else {
                                                    rowFlagsHigh[row] = rowFlagsHigh[row] & ~(255 << 8 * (col - 4)) | 255 << 8 * (col - 4);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                finished = false;
                            }
                            flashCount++;
                            // A finished match flash clears the cells; the row sweep ends with
                            // achievement 4 the first time or the time bonus phase 7; the board
                            // fill sends the claw away (state 4, phase 5).
                            if (finished) {
                                if (phase == 37) {
                                    clearMatches();
                                } else if (phase == 8) {
                                    if (flashRow <= 0) {
                                        if ((game.achievements >> 4 & 1) == 0) {
                                            showAchievement(4);
                                        } else {
                                            phase = 7;
                                        }
                                    }
                                } else {
                                    clawState = 4;
                                    phase = 5;
                                }
                            } else if (advance) {
                                flashAreaDirty = true;
                            }
                        }
                        break phaseDone;
                    }
                    // message box slides in from the left
                    if (phase != 31 && phase != 34 && phase != 33) {
                        if (!dialogShown) {
                            dialogArrived = false;
                            dialogShown = true;
                            dialogWidth = 0;
                            // Tries box widths 64 + size * 10 from size 2 (0 for phase 1, 4 for
                            // phases 15 and 17): size 2 is 84 pixels, 84 / 11 + 1 = 8 tiles, with
                            // text wrapped at 72.
                            int size = 2;
                            switch (phase) {
                                case 1:
                                    size = 0;
                                    break;
                                case 15:
                                case 17:
                                    size = 4;
                                    break;
                                default:
                                    break;
                            }
                            for (; size < 6; size++) {
                                dialogCols = (64 + size * 10) / 11 + 1;
                                int textHeight = game.drawText(false, messageBuffer.toString(), 0, 0, 64 + size * 10 - 12, 128, 0, 0, 0, 0, Graphics.TOP | Graphics.HCENTER, -1);
                                // Height is the text height in whole tiles plus two, e.g. 30
                                // pixels gives (2 + 2) * 11 = 44 with padding 7.
                                dialogHeight = (textHeight / 11 + 2) * 11;
                                textPadding = dialogHeight - textHeight >> 1;
                                // Growth stops at the first size whose box is under 88 pixels and
                                // for which drawText set no overflow; size 5 is the widest tried.
                                if (dialogHeight < 88 && game.textOverflow == 0) {
                                    break;
                                }
                            }
                            textScroll = 0;
                            if (dialogHeight > 88) {
                                dialogHeight = 88;
                            }
                            // Centers the box in 128 pixels and lifts it by the padding: a
                            // 44-pixel box with padding 7 gets (128 - 44) / 2 - 7 = 35.
                            dialogY = (128 - dialogHeight >> 1) - textPadding;
                            // The box starts centered on x = 0, half off screen.
                            dialogWidth = dialogCols * 11;
                            dialogX = -(dialogWidth >> 1);
                            phaseStart = now;
                        }
                        int elapsed = (int) (now - phaseStart);
                        if (elapsed > 75) {
                            phaseStart = now;
                            // Moves 3 pixels per whole 75 ms elapsed, so a late frame catches up:
                            // 160 ms moves 6 pixels. At its resting x, centered on gridX + 32 over
                            // the 64-pixel grid, it snaps in place and phase steps to the next
                            // number.
                            int steps = elapsed / 75;
                            int x = dialogX + 3 * steps;
                            if (x >= game.gridX + 32 - (dialogWidth >> 1)) {
                                dialogX = game.gridX + 32 - (dialogWidth >> 1);
                                phase++;
                                dialogArrived = true;
                            } else {
                                dialogX = x;
                            }
                            dialogMoved = true;
                        }
                        break phaseDone;
                    }
                }
                // The new pair waits 200 ms after eventTime, then phase 34 starts with eventTime
                // 300 ms ahead, so the first automatic drop comes after dropInterval + 300 ms,
                // 1300 ms at 1000.
                if (phase == 33 && (int) (now - eventTime) > 200) {
                    phase = 34;
                    eventTime = now + 300L;
                }
            }
            // falling piece and drop timers
            int x = game.gridX + pieceCol * 8;
            int y = game.gridY + (12 - pieceRow) * 8;
            int secondX;
            int secondY;
            if (pieceVertical) {
                secondX = x;
                secondY = y + 8;
            } else {
                secondX = x + 8;
                secondY = y;
            }
            // At row 13 the first block is above the grid and not drawn.
            if (pieceRow != 13) {
                game.setClip(x, y, 8, 8);
                game.graphics.drawImage(game.blockImage, x - 8 * pieceColorA, y, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
            }
            game.setClip(secondX, secondY, 8, 8);
            game.graphics.drawImage(game.blockImage, secondX - 8 * pieceColorB, secondY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            if (phase != 31 && phase != 33) {
                // No input is applied during the countdown (31) or the spawn delay (33).
                for (int timer = 0; timer < 3; timer++) {
                    if (timerArmed[timer] && timerDue[timer] <= now) {
                        timerDue[timer] = now + timerDelay[timer];
                        handleInput(timer);
                    }
                }
                // Automatic drops run only while the down key timer is not armed; each downward
                // move refreshes eventTime.
                if (!timerArmed[0] && (int) (now - eventTime) > dropInterval) {
                    handleInput(0);
                }
            }
        }
        if (phase != 32 || fullRedraw) {
            int elapsed;
            // From phase 33 on the clock includes the open segment; earlier phases show the closed
            // time.
            if (phase >= 33) {
                elapsed = (int) (playTime + now - segmentStart);
            } else {
                elapsed = (int) playTime;
            }
            // On the deciding versus turn the clock counts down from the other player's time.
            if (mode == 4 && turn % 2 == 0) {
                elapsed = (int) playerTime[1 - player] - elapsed;
            }
            int seconds = elapsed / 1000;
            int high = seconds / 60;
            int low;
            // Past 99 minutes the display switches to hours:minutes, e.g. 6000 s is 100 minutes
            // and shows 01:40.
            if (high > 99) {
                low = high % 60;
                high /= 60;
            } else {
                low = seconds % 60;
            }
            // timerImage frames are 7 pixels apart: digit d at 7 * d and the colon at 70.
            int colonX = game.timerX - 3;
            game.setClip(colonX, game.timerY, 7, 8);
            game.graphics.drawImage(game.timerImage, colonX - 70, game.timerY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            int highTensX = colonX - 13;
            game.setClip(highTensX, game.timerY, 7, 8);
            game.graphics.drawImage(game.timerImage, highTensX - 7 * (high / 10), game.timerY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            int highOnesX = highTensX + 7;
            game.setClip(highOnesX, game.timerY, 7, 8);
            game.graphics.drawImage(game.timerImage, highOnesX - 7 * (high % 10), game.timerY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            int lowTensX = game.timerX + 2;
            game.setClip(lowTensX, game.timerY, 7, 8);
            game.graphics.drawImage(game.timerImage, lowTensX - 7 * (low / 10), game.timerY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            int lowOnesX = lowTensX + 7;
            game.setClip(lowOnesX, game.timerY, 7, 8);
            game.graphics.drawImage(game.timerImage, lowOnesX - 7 * (low % 10), game.timerY, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
        }
        // The gem blink steps a frame every 150 ms through 8 frames, about 1.2 s, repainting every
        // special cell each step.
        if (blinkActive && (int) (now - lastBlinkTime) > 150) {
            blinkFrame++;
            lastBlinkTime = now;
            if (blinkFrame >= 8) {
                blinkActive = false;
                blinkFrame = 0;
            }
            for (int row = 0; row < 13; row++) {
                for (int col = 0; col < 8; col++) {
                    if ((boardRows[row] >> 4 * col & 0xf) >= 4 && (boardRows[row] >> 4 * col & 0xf) <= 6) {
                        dirtyMask[row] |= 1 << col;
                    }
                }
            }
        }
        if (animation != -1) {
            if (fullRedraw || characterDirty) {
                // Animation 3 frame 0 is animSequence[5] = 7, which uses source x 239, width 32
                // and offset 16.
                byte frame = animSequence[animStartIndex[animation] + animIndex];
                // The base image goes below the 41-pixel frame, and the frame clip keeps
                // neighbouring strip frames out.
                game.graphics.drawImage(game.animBase, characterX + 14, characterY + 41, Graphics.TOP | Graphics.LEFT);
                int sourceX = frameSourceX[frame];
                game.setClip(characterX + frameOffsetX[frame], characterY, frameWidths[frame], 41);
                game.graphics.drawImage(game.animFrames[0], characterX + frameOffsetX[frame] - sourceX, characterY, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
                characterDirty = false;
            }
            if (dialogShown) {
                dialogDirty = true;
            }
            if (phase != 21 || phase != 22) {
                panelDirty = true;
            }
            if (animation != 0) {
                // Frame delay is the animDelays entry shifted left by 4 ms, e.g. 14 gives 224 ms
                // and 127 gives 2032 ms.
                if ((int) (now - animTime) > animDelays[animStartIndex[animation] + animIndex] << 4) {
                    animIndex++;
                    characterDirty = true;
                    animTime = now;
                    // Animations other than 4, 7 and 8 return to idle 0; 7 loops its last two
                    // frames, 8 stays on its last frame without further repaint, and 4 restarts
                    // from its first frame.
                    if (animIndex >= animFrameCounts[animation]) {
                        if (animation != 4 && animation != 8 && animation != 7) {
                            animation = 0;
                            if (phase == 37) {
                                animTime += 1500L;
                            }
                        }
                        if (animation == 7) {
                            animIndex -= 2;
                        } else if (animation != 8) {
                            animIndex = 0;
                            idleStart = now;
                        } else {
                            characterDirty = false;
                            animIndex--;
                        }
                    }
                }
            } else if (phase >= 34) {
                // While idle in play, ten pieces without a clear start animation 3; 5 s idle
                // starts animation 1 or 2 by pieceCount parity.
                if (pieceCount >= 10) {
                    animation = 3;
                    characterDirty = true;
                    animTime = now;
                    pieceCount = 0;
                } else if ((int) (now - idleStart) > 5000) {
                    animation = 1 + pieceCount % 2;
                    characterDirty = true;
                    animTime = now;
                }
            }
            // The character moves 2 pixels per 200 ms toward targetRow and updates currentRow
            // after 4 steps, so two rows take 1.6 s.
            if (targetRow != currentRow && (int) (now - moveTime) > 200) {
                prevCharacterY = characterY;
                characterY += (currentRow < targetRow ? -1 : 1) * 2;
                moveSteps++;
                moveTime = now;
                if (moveSteps >= 4) {
                    if (currentRow < targetRow) {
                        currentRow++;
                    } else {
                        currentRow--;
                    }
                    moveSteps = 0;
                }
                characterDirty = true;
            }
        }
        // The claw runs only in phases 5 and 6 and is drawn only on full redraws, which each 75 ms
        // tick requests.
        if (phase != 21 && phase != 22) {
            if (phase == 5 || phase == 6) {
                if (fullRedraw) {
                    game.setClip(game.clawX - game.clawSize, game.clawY + 43 - 32 + game.clawSize, 34, 32);
                    game.graphics.drawImage(game.clawImage, game.clawX - game.clawSize - 34 * countdown, game.clawY + 43 - 32 + game.clawSize, Graphics.TOP | Graphics.LEFT);
                    game.resetClip();
                    game.graphics.drawImage(game.carrierImage, game.clawX, game.clawY + 1, Graphics.TOP | Graphics.LEFT);
                }
                if ((int) (now - eventTime) > 75) {
                    game.redraw = true;
                    switch (clawState) {
                        case 0:
                            // State 0 moves 3 pixels left and 3 down per tick until x reaches 78;
                            // clamping takes the overshoot off y so the path stays diagonal.
                            game.clawX -= 3;
                            game.clawY += 3;
                            if (game.clawX <= 78) {
                                game.clawY = game.clawY - (78 - game.clawX);
                                game.clawX = 78;
                                clawState = 1;
                            }
                            break;
                        case 1:
                            // State 1 widens the claw by 2 per tick until 21, then waits in state
                            // 2 showing frame 1.
                            game.clawSize += 2;
                            if (game.clawSize >= 21) {
                                lastTickTime = now;
                                clawState = 2;
                                countdown = 1;
                            }
                            break;
                        case 4:
                            // State 4 shrinks by 2 per tick and, until back at 8, falls into state
                            // 5's move, so it shrinks while leaving.
                            game.clawSize -= 2;
                            if (game.clawSize <= 8) {
                                clawState = 5;
                                break;
                            }
                            // falls through
                        case 5:
                            // State 5 moves up and right until x reaches 128 or y -43, then the
                            // countdown phase 31 starts from 2.
                            game.clawX += 3;
                            game.clawY -= 3;
                            if (game.clawX >= 128 || game.clawY <= -43) {
                                phaseStart = System.currentTimeMillis();
                                lastBlinkTime = phaseStart;
                                phase = 31;
                                countdown = 2;
                            }
                            break;
                        default:
                            // States 2 and 3 wait 200 ms each: state 2 fills the board (phase 6)
                            // and shows claw frame 2, state 3 shows frame 0.
                            if ((int) (now - lastTickTime) > 200) {
                                if (clawState == 2) {
                                    fillBoard();
                                    recomputeBounds();
                                    blinkFrame = 0;
                                    countdown = 2;
                                } else {
                                    countdown = 0;
                                }
                                clawState++;
                                lastTickTime = now;
                            }
                            break;
                    }
                    eventTime = now;
                }
            }
        } else if (fullRedraw || panelDirty) {
            // Title phases 21 and 22 draw the panel and scrolled text in place of the claw.
            game.palette.setColors(7900569, 15208207);
            game.graphics.drawImage(game.titleImage, game.panelX, game.panelY, Graphics.TOP | Graphics.LEFT);
            game.repaintQueued = true;
            textResult = game.drawText(true, messageBuffer.toString(), game.gridX + 32, game.panelY + 54 + 2, 64, 48, 0, 0, 0, 0, Graphics.TOP | Graphics.HCENTER, textScroll);
            panelDirty = false;
        }
        // The report is also drawn under the achievement message reached from it (achievement 3).
        if (phase == 32 || (phase == 29 || phase == 30) && achievement == 3) {
            if (reportIndex < 9) {
                game.setClip(game.resultX + reportOffsetX[reportIndex], game.resultY, reportWidths[reportIndex], 76);
                game.graphics.drawImage(game.resultImage, game.resultX + reportOffsetX[reportIndex] - reportSourceX[reportIndex], game.resultY, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
            }
            game.setClip(37, 12, 10, 13);
            game.graphics.drawImage(game.numberImage, 7, 12, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(49, 12, 10, 13);
            game.graphics.drawImage(game.numberImage, 9, 12, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(61, 12, 10, 13);
            game.graphics.drawImage(game.numberImage, 11, 12, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(73, 12, 10, 13);
            game.graphics.drawImage(game.numberImage, 23, 12, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(85, 12, 10, 13);
            game.graphics.drawImage(game.numberImage, 25, 12, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(55, 30, 10, 13);
            game.graphics.drawImage(game.numberImage, -15, 30, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            game.setClip(67, 30, 10, 13);
            game.graphics.drawImage(game.numberImage, 27, 30, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
            // Steps advance every 150 ms only in phase 32, so an achievement shown from step 6
            // pauses them.
            if (phase == 32 && (int) (now - reportTime) > 150) {
                reportIndex++;
                game.redraw = true;
                if (reportIndex > 9) {
                    eventTime = now;
                    segmentStart = now;
                    phase = 33;
                    spawnPiece();
                } else {
                    meterDirty = true;
                    // Step 6 raises the meter (at most 18), lights the indicator and shows
                    // achievement 3 the first time; step 8 turns the indicator off.
                    if (reportIndex == 6) {
                        if (levelMeter < 18) {
                            levelMeter++;
                        }
                        indicatorLit = true;
                        if ((game.achievements >> 3 & 1) == 0) {
                            showAchievement(3);
                        }
                    } else if (reportIndex == 8) {
                        indicatorLit = false;
                    }
                    reportTime = now;
                }
            }
        }
        // The dialog is redrawn on full redraws and whenever dialogDirty is set; a moving box
        // requests a full redraw to clear its old position.
        if (dialogShown) {
            if (fullRedraw || dialogDirty) {
                drawDialog(messageBuffer, Graphics.TOP | Graphics.HCENTER);
            }
            if (dialogMoved) {
                game.redraw = true;
                dialogMoved = false;
            }
        }
    }

    /**
     * Starts an animation from its first frame with a fresh frame timer and a character repaint.
     */
    public final void startAnimation(int animation) {
        this.animation = animation;
        characterDirty = true;
        animIndex = 0;
        animTime = System.currentTimeMillis();
    }

    /**
     * Phase 1 shows the round label with the 1-based round number.
     */
    public final void showRoundLabel() {
        phase = 1;
        messageBuffer.setLength(0);
        game.strings.appendText(messageBuffer, 0, 98);
        messageBuffer.append(roundCount + 1);
    }

    /**
     * Mode 2 result text: finish time, target time, each nonzero bonus and the score, shown in
     * phase 9.
     */
    public final void showResultText() {
        messageBuffer.setLength(0);
        game.strings.appendText(messageBuffer, 0, 95);
        appendTime(messageBuffer, finishTime);
        messageBuffer.append("\\");
        game.strings.appendText(messageBuffer, 0, 94);
        appendTime(messageBuffer, game.targetTimes[difficulty - 1]);
        messageBuffer.append("\\");
        if (timeBonus > 0) {
            game.strings.appendText(messageBuffer, 0, 99);
            messageBuffer.append(timeBonus);
            messageBuffer.append("\\");
        }
        if (fillBonus > 0) {
            game.strings.appendText(messageBuffer, 0, 100);
            messageBuffer.append(fillBonus);
            messageBuffer.append("\\");
        }
        game.strings.appendText(messageBuffer, 0, 101);
        messageBuffer.append(score);
        scoreDirty = true;
        phase = 9;
    }

    /**
     * Paints the message box from 11-pixel tiles of dialogBack, then the text and icon. Tile
     * position minus source offset is 0, 11 or 22 for the first, inner and last column, picking
     * the left, middle or right third of a 33-pixel image, and the same for rows, so the border
     * fits any box size.
     */
    public final void drawDialog(StringBuffer text, int align) {
        game.palette.setColors(10661301, 15208207);
        int centerX = dialogX + (dialogWidth >> 1);
        int rows = dialogHeight / 11;
        for (int row = 0; row < rows; row++) {
            int sourceY;
            if (row == 0) {
                sourceY = dialogY;
            } else if (row == rows - 1) {
                sourceY = dialogY + dialogHeight - 33;
            } else {
                sourceY = dialogY + (row - 1) * 11;
            }
            for (int col = 0; col < dialogWidth / 11; col++) {
                int sourceX;
                if (col == 0) {
                    sourceX = dialogX;
                } else if (col == dialogCols - 1) {
                    sourceX = dialogX + dialogWidth - 33;
                } else {
                    sourceX = dialogX + (col - 1) * 11;
                }
                game.setClip(dialogX + col * 11, dialogY + row * 11, 11, 11);
                game.graphics.drawImage(game.dialogBack, sourceX, sourceY, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
            }
        }
        game.repaintQueued = true;
        // Text is wrapped 12 pixels narrower than the box and clipped one tile plus 2 pixels
        // shorter.
        textResult = game.drawText(true, text.toString(), centerX, textPadding + dialogY, dialogWidth - 12, dialogHeight - 11 - 2, 0, 0, 0, 0, align, textScroll);
        game.graphics.drawImage(game.dialogIcon, dialogX - 48, dialogY - 15, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repaints one grid cell: background from boardImage, then the block or gem unless a flash
     * hides it.
     */
    public final void drawCell(int col, int row) {
        int x = game.gridX + col * 8;
        int y = game.gridY + (12 - row) * 8;
        int cell = boardRows[row] >> 4 * col & 0xf;
        int flash = col < 4 ? rowFlagsLow[row] >> 8 * col & 0xff : rowFlagsHigh[row] >> 8 * (col - 4) & 0xff;
        boolean lastCol = col == 7;
        // With wideRedraw the clip grows by 8 pixels past the grid edge: left for column 0, right
        // for column 7, up for row 12, down for row 0.
        game.setClip(x - (col == 0 && wideRedraw ? 8 : 0), y - (row == 12 && wideRedraw ? 8 : 0), 8 + (col != 0 && !lastCol || !wideRedraw ? 0 : 8),
                8 + (row != 0 && row != 12 || !wideRedraw ? 0 : 8));
        game.graphics.drawImage(game.boardImage, game.boardDrawX, game.boardDrawY, Graphics.TOP | Graphics.LEFT);
        game.resetClip();
        // Row 0 also restores 8 rows of the banner under the widened clip.
        if (row == 0 && wideRedraw) {
            game.setClip(game.bannerX, game.bannerY, 128, 8);
            game.graphics.drawImage(game.bannerImage, game.bannerX, game.bannerY - 24, Graphics.TOP | Graphics.LEFT);
            game.resetClip();
        }
        // A widened repaint of column 7 near the character can cover it, so it is redrawn.
        if (wideRedraw && lastCol && row <= 4 + targetRow) {
            characterDirty = true;
        }
        // Matched cells vanish after the eighth flash tick, and during the board fill a block
        // shows only once its step reaches 11.
        if (phase == 37 && flash != 0 && flashCount > 8 || phase == 6 && flash < 11) {
            return;
        }
        switch (cell) {
            case 1:
            case 2:
            case 3:
                game.setClip(x, y, 8, 8);
                game.graphics.drawImage(game.blockImage, x - (cell - 1) * 8, y, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
                break;
            case 4:
            case 5:
            case 6:
                game.setClip(x, y, 8, 8);
                // Gems blink through frames 9 pixels apart while blinkActive is set.
                game.graphics.drawImage(game.gemImages[cell - 4], x - (blinkActive ? blinkFrame * 9 : 0), y, Graphics.TOP | Graphics.LEFT);
                game.resetClip();
                return;
            default:
                break;
        }
    }

    /**
     * Only the outermost pause closes the open segment, and only in counting phases (33 and
     * above).
     */
    public final void pause() {
        if (pauseDepth == 0 && phase >= 33) {
            playTime += System.currentTimeMillis() - segmentStart;
        }
        pauseDepth++;
    }

    /**
     * The clock restarts when the last pause ends; depth never goes below 0.
     */
    public final void resume() {
        pauseDepth--;
        if (pauseDepth <= 0) {
            segmentStart = System.currentTimeMillis();
            pauseDepth = 0;
        }
    }

    /**
     * Writes settings, high scores, best times and resume data as one record in the record store,
     * replacing the old store. loadGame reads the same fields in the same order, so both must
     * change together. Errors are ignored and it returns true.
     */
    public final boolean saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Format version byte, checked by loadGame.
            out.writeByte(3);
        } catch (Exception e) {
        }
        try {
            // Scores: 3 modes by 5 slots of 8-byte initials and an int. Times: 3 modes by 4 levels
            // by 3 lengths by 5 slots of 8-byte names and the time cast to int.
            out.writeShort(game.unlockMask);
            out.writeByte(game.achievements);
            out.writeByte(game.bestDifficulty);
            for (int mode = 0; mode < 3; mode++) {
                for (int slot = 0; slot < 5; slot++) {
                    out.write(game.initials[mode][slot], 0, 8);
                    out.writeInt(game.scores[mode][slot]);
                }
            }
            for (int mode = 0; mode < 3; mode++) {
                for (int level = 0; level < 4; level++) {
                    for (int length = 0; length < 3; length++) {
                        for (int slot = 0; slot < 5; slot++) {
                            out.write(game.timeNames[mode][level][length][slot], 0, 8);
                            out.writeInt((int) game.records[mode][level][length][slot]);
                        }
                    }
                }
            }
            out.writeByte(game.lastResult);
            out.write(game.hintFlags, 0, 8);
            out.writeBoolean(false);
            out.writeByte(game.bonusCount - 1);
            out.writeByte(game.lastDifficulty);
            out.writeByte(game.savedLevel);
            // From menuState 3 on no resume data is written.
            if (game.menuState >= 3) {
                game.menuMode = 0;
            }
            out.writeByte(game.menuMode);
            // Resume data follows only when menuMode is nonzero, with the seed and level choice
            // added for mode 1.
            if (game.menuMode != 0) {
                out.writeByte(game.menuState);
                out.writeByte(game.menuDifficulty - 1);
                out.writeByte(game.roundNumber);
                out.writeInt(checkpointScore);
                out.writeInt((int) checkpointTime);
                if (game.menuMode == 1) {
                    out.writeInt(seed);
                    out.writeByte(selectedLevel);
                    out.writeByte(selectedLength);
                    out.writeInt(savedTotal);
                }
            }
        } catch (Exception e) {
        }
        try {
            try {
                // Deleting and recreating the store makes the new data its first record, which
                // loadGame fetches as record 1.
                RecordStore.deleteRecordStore("global.sav");
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore("global.sav", true);
            byte[] data = bytes.toByteArray();
            try {
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            out.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reads record 1 written by saveGame into game and the checkpoint fields; a missing store or a
     * version other than 3 leaves the stream null before the field reads. Read errors stop reading
     * and leave the remaining fields as they were.
     */
    public final void loadGame() {
        DataInputStream in = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("global.sav", false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            store.closeRecordStore();
            // A version byte other than 3 drops the stream.
            if (game.readByte(in) != 3) {
                try {
                    in.close();
                } catch (Exception e) {
                }
                in = null;
            }
        } catch (Exception e) {
            // A store without record 1 is closed too, so that saveGame can delete it.
            try {
                // Closes the store and the stream after an error so the next saveGame can delete
                // the store.
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeError) {
            }
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (Exception closeError) {
                in = null;
            }
        }
        try {
            // Field order mirrors saveGame exactly, including the byte offsets that saveGame
            // applied.
            game.unlockMask = game.readShort(in);
            game.achievements = (byte) game.readByte(in);
            game.bestDifficulty = game.readByte(in);
            for (int mode = 0; mode < 3; mode++) {
                for (int slot = 0; slot < 5; slot++) {
                    game.readBytes(in, game.initials[mode][slot], 8);
                    game.scores[mode][slot] = game.readInt(in);
                }
            }
            for (int mode = 0; mode < 3; mode++) {
                for (int level = 0; level < 4; level++) {
                    for (int length = 0; length < 3; length++) {
                        for (int slot = 0; slot < 5; slot++) {
                            game.readBytes(in, game.timeNames[mode][level][length][slot], 8);
                            game.records[mode][level][length][slot] = game.readInt(in);
                        }
                    }
                }
            }
            game.lastResult = game.readByte(in);
            game.readBytes(in, game.hintFlags, 8);
            game.readBoolean(in);
            // bonusCount and menuDifficulty were saved minus one and get the one added back.
            game.bonusCount = game.readByte(in) + 1;
            game.lastDifficulty = game.readByte(in);
            game.savedLevel = game.readByte(in);
            game.menuMode = (byte) game.readByte(in);
            if (game.menuMode != 0) {
                game.menuState = (byte) game.readByte(in);
                game.menuDifficulty = game.readByte(in) + 1;
                game.roundNumber = game.readByte(in);
                checkpointScore = game.readInt(in);
                checkpointTime = game.readInt(in);
                if (game.menuMode == 1) {
                    // The seed goes into game.seed, not into this class's seed field.
                    game.seed = game.readInt(in);
                    selectedLevel = game.readByte(in);
                    selectedLength = game.readByte(in);
                    savedTotal = game.readInt(in);
                }
            }
        } catch (Exception e) {
        }
        // Closes the stream if one was opened.
        if (in != null) {
            try {
                in.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
}
