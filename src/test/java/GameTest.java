/*
 * Tests drive the game through MicroEmulator without a window: the Youkong midlet starts once per
 * JVM, and most tests build their own GameCanvas on it and advance it by calling paint on a shared
 * off-screen image, one call per frame. press sends a key, steps one frame and releases it. menu,
 * choose and stage build on press to reach a given screen or stage. Waits are skipped by moving
 * the canvas's startTime, delayStart and nowTime backwards instead of sleeping. Scores go to an
 * in-memory record store, so a fresh GameCanvas on the same midlet reads back what an earlier one
 * saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone starts Youkong through MicroEmulator's Headless once per JVM; each test then drives
 * its own GameCanvas on that midlet, one paint a frame.
 */
public class GameTest {
  /**
   * Raw key codes handed straight to keyPressed: the negative values are device codes for the
   * soft, send and arrow keys, and FIRE, HASH and STAR are the characters of the keypad keys.
   */
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int SEND = -10;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = '5';
  static final int HASH = '#';
  static final int STAR = '*';

  /**
   * Shared by every test and by the other test classes; set once by midlet(). The screen is the
   * image every frame is painted into and that colour reads.
   */
  static Youkong midlet;
  static Image screen;

  /**
   * Synchronized so two first callers cannot start Headless twice; later calls only return the
   * stored midlet.
   */
  static synchronized Youkong midlet() throws Exception {
    if (midlet == null) {
      System.setProperty("java.awt.headless", "true");
      // The in-memory record store keeps saved tables for the life of the JVM only. Headless.main
      // returns once the midlet runs, so MIDletBridge can hand it back on the next line.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Youkong"});
      midlet = (Youkong) MIDletBridge.getCurrentMIDlet();
      screen = Image.createImage(176, 208);
    }
    return midlet;
  }

  static Displayable shown(Youkong midlet) throws Exception {
    // Polls up to 200 times, 10 ms apart (about 2 s), for startApp to show its canvas. It returns
    // null if nothing was shown by then.
    for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) Thread.sleep(10);
    return Display.getDisplay(midlet).getCurrent();
  }

  static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
    // Polls up to 300 times, 10 ms apart (about 3 s). A last call feeds the assertion, so a late
    // success still passes and a failure reports what.
    for (int i = 0; i < 300 && !done.call(); i++) Thread.sleep(10);
    assertTrue(what, done.call());
  }

  static void step(GameCanvas canvas, int frames) {
    for (int i = 0; i < frames; i++) canvas.paint(screen.getGraphics());
  }

  static void press(GameCanvas canvas, int key) {
    // The key is held for exactly one frame so the canvas sees it during paint. It is released
    // before the next press so that press counts as new.
    canvas.keyPressed(key);
    step(canvas, 1);
    canvas.keyReleased(key);
  }

  /** A canvas on the main menu, waiting for a key. */
  static GameCanvas menu() throws Exception {
    // This canvas is never set on the display, so only the test's paint calls move it. The first
    // frame shows the logo, FIRE leaves it, and two more frames settle on the menu.
    GameCanvas canvas = new GameCanvas(midlet());
    step(canvas, 1);
    press(canvas, FIRE);
    step(canvas, 2);
    assertEquals(GameCanvas.SCREEN_MENU, canvas.screenId);
    return canvas;
  }

  static void choose(GameCanvas canvas, int item) {
    // The selection starts at item 0, so item DOWN presses reach it. LEFT_SOFT confirms and two
    // frames let the new screen draw.
    for (int i = 0; i < item; i++) press(canvas, DOWN);
    press(canvas, LEFT_SOFT);
    step(canvas, 2);
  }

  /** Opens stage stageIndex + 1 from its banner and runs its first step. */
  static GameCanvas stage(int stageIndex) throws Exception {
    // LEFT_SOFT takes menu item 0, the new game, which starts at stageIndex 0. The index is then
    // set one below the wanted one because the banner advances it by one; stage(3) stores 2 and
    // opens stage 4. FIRE skips the banner.
    GameCanvas canvas = menu();
    press(canvas, LEFT_SOFT);
    step(canvas, 1);
    canvas.stageIndex = stageIndex - 1;
    step(canvas, 1);
    press(canvas, FIRE);
    step(canvas, 2);
    return canvas;
  }

  static void aim(GameCanvas canvas, int spot) {
    // Puts the cursor on the centre of the spot's sprite. The +1 and +26 offsets turn sprite
    // coordinates into cursor coordinates; with spriteX 40 and width 20, cursorX is 40 + 1 + 10 =
    // 51.
    canvas.cursorX = canvas.spriteX[canvas.stageId][spot] + 1 + canvas.spriteW[canvas.stageId][spot] / 2;
    canvas.cursorY = canvas.spriteY[canvas.stageId][spot] + 26 + canvas.spriteH[canvas.stageId][spot] / 2;
  }

  static void pick(GameCanvas canvas, int card, int key) {
    // Cards lie six to a row, 20 px apart across and 29 px apart down, from (10, 54). Card 13
    // gives x = 10 + 1 * 20 = 30 and y = 54 + 2 * 29 = 112.
    canvas.cursorX = 10 + card % 6 * 20;
    canvas.cursorY = 54 + card / 6 * 29;
    press(canvas, key);
  }

  static int colour(int x, int y) {
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte so the value compares with a plain 24-bit colour.
    return pixel[0] & 0xffffff;
  }

  static int[] table(GameCanvas canvas) {
    // Five scores followed by their five bonuses: the layout setTable takes and the tests compare
    // through Arrays.toString.
    int[] rows = new int[10];
    for (int i = 0; i < 5; i++) {
      rows[i] = canvas.scoreValues[i];
      rows[5 + i] = canvas.scoreBonuses[i];
    }
    return rows;
  }

  static void setTable(GameCanvas canvas, int[] rows) {
    for (int i = 0; i < 5; i++) {
      canvas.scoreValues[i] = rows[i];
      canvas.scoreBonuses[i] = rows[5 + i];
    }
  }

  @Test
  public void startShowsTheLogoAndAKeyOpensTheMenu() throws Exception {
    // This is the canvas the midlet itself shows and steps on its own thread, so the test polls
    // with waitFor instead of painting.
    final GameCanvas canvas = (GameCanvas) shown(midlet());
    assertEquals(1, canvas.screenId);
    canvas.keyPressed(FIRE);
    waitFor("the menu opens", () -> canvas.screenId == GameCanvas.SCREEN_MENU);
    canvas.keyReleased(FIRE);
  }

  @Test
  public void menuWrapsAndChoosesAndRightSoftQuits() throws Exception {
    GameCanvas canvas = menu();
    // UP on item 0 wraps to the last item, 4. Two DOWNs then go 4 to 0 to 1, so DOWN wraps too.
    press(canvas, UP);
    assertEquals(4, canvas.menuSelection);
    press(canvas, DOWN);
    press(canvas, DOWN);
    assertEquals(1, canvas.menuSelection);
    press(canvas, LEFT_SOFT);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_HELP, canvas.screenId);
    canvas = menu();
    press(canvas, UP);
    press(canvas, LEFT_SOFT);
    step(canvas, 1);
    // Item 4 leads to screen 6, the same screen RIGHT_SOFT reaches from the menu without a frame.
    assertEquals(6, canvas.screenId);
    canvas = menu();
    press(canvas, RIGHT_SOFT);
    assertEquals(6, canvas.screenId);
  }

  @Test
  public void helpPagesStopAtEachEndAndGoBack() throws Exception {
    GameCanvas canvas = menu();
    choose(canvas, 1);
    // LEFT on the first help page stays at 0, and five HASH presses stop at the last page, 3.
    press(canvas, LEFT);
    assertEquals(0, canvas.subSelection);
    for (int i = 0; i < 5; i++) press(canvas, HASH);
    assertEquals(3, canvas.subSelection);
    press(canvas, UP);
    assertEquals(2, canvas.subSelection);
    press(canvas, STAR);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_MENU, canvas.screenId);
  }

  @Test
  public void controlsPageReturnsToTheMenuOrToThePausedStage() throws Exception {
    GameCanvas canvas = menu();
    choose(canvas, 2);
    assertEquals(GameCanvas.SCREEN_CONTROLS, canvas.screenId);
    press(canvas, STAR);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_MENU, canvas.screenId);

    // A paused stage keeps its picture, found count, marks and loaded image across a visit to the
    // controls page. The spot stage returns to screen 3 and stage 4, a card stage, to screen 4.
    canvas = stage(0);
    int picture = canvas.stageId;
    aim(canvas, 0);
    press(canvas, FIRE);
    controlsFromPause(canvas);
    assertEquals(3, canvas.screenId);
    assertEquals(picture, canvas.stageId);
    assertEquals(1, canvas.correctCount);
    assertTrue(canvas.markX[0] != -1);
    assertNotNull(canvas.menuImage);

    canvas = stage(3);
    controlsFromPause(canvas);
    assertEquals(4, canvas.screenId);
  }

  /** Pauses, opens the controls page from the pause bar and comes back to the stage. */
  static void controlsFromPause(GameCanvas canvas) {
    press(canvas, LEFT_SOFT);
    // The pause began 70 s ago: coming back from the controls page goes on at 0 s, not at time up.
    canvas.nowTime -= 70000;
    canvas.startTime -= 70000;
    // The first LEFT_SOFT paused the stage; this one, on the pause bar, opens the controls page.
    press(canvas, LEFT_SOFT);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_CONTROLS, canvas.screenId);
    press(canvas, RIGHT_SOFT);
    // RIGHT_SOFT leaves the controls page, and three frames bring the stage back to select.
    // elapsedSeconds at 0 shows the 70 s away were not counted.
    step(canvas, 3);
    assertEquals(GameCanvas.STATE_SELECT, canvas.stageState);
    assertEquals(0, canvas.elapsedSeconds);
  }

  @Test
  public void scoreTableClearBoxKeepsOnNoAndWipesOnYes() throws Exception {
    GameCanvas canvas = menu();
    setTable(canvas, new int[] {900, 0, 0, 0, 0, 7, 0, 0, 0, 0});
    canvas.saveRecords();
    choose(canvas, 3);
    assertEquals(GameCanvas.SCREEN_RANKING, canvas.screenId);
    // HASH opens the clear box. RIGHT then FIRE answers no, which closes the box and keeps the
    // stored 900.
    press(canvas, HASH);
    press(canvas, RIGHT);
    press(canvas, FIRE);
    assertEquals(0, canvas.clearDialogOpen);
    // A new GameCanvas loads the table from the record store, so this checks what was saved, not
    // the live arrays.
    assertEquals(900, new GameCanvas(midlet).scoreValues[0]);
    press(canvas, HASH);
    press(canvas, LEFT);
    press(canvas, FIRE);
    assertEquals(0, canvas.scoreValues[0]);
    assertEquals(0, new GameCanvas(midlet).scoreBonuses[0]);
    press(canvas, RIGHT_SOFT);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_MENU, canvas.screenId);
  }

  @Test
  public void newGameBannerMovesOnByItselfIntoTheStages() throws Exception {
    GameCanvas canvas = menu();
    choose(canvas, 0);
    assertEquals(0, canvas.stageIndex);
    assertEquals(GameCanvas.STATE_CHECK, canvas.stageState);
    for (int banner = 0; banner < 3; banner++) {
      step(canvas, 1);
      // Moving delayStart back 2.1 s lets the banner's wait end on the next frame; three banners
      // pass before the transition.
      canvas.delayStart -= 2100;
      step(canvas, 1);
    }
    assertEquals(GameCanvas.STATE_TRANSITION, canvas.stageState);
    step(canvas, 2);
    assertEquals(3, canvas.screenId);
    assertEquals(canvas.stageOrder[0], canvas.stageId);
    assertNotNull(canvas.menuImage);

    canvas = stage(3);
    assertEquals(4, canvas.screenId);
    assertEquals(GameCanvas.STATE_SELECT, canvas.stageState);
  }

  @Test
  public void spotStageFoundInFullScoresAndMovesOn() throws Exception {
    GameCanvas canvas = stage(0);
    // Moved back 20.5 s so the clock reads 20 s when all five spots are found without a miss,
    // keeping all 5 lives.
    canvas.startTime -= 20500;
    for (int spot = 0; spot < 5; spot++) {
      aim(canvas, spot);
      press(canvas, FIRE);
    }
    assertEquals(5, canvas.correctCount);
    assertEquals(5, canvas.remainingLives);
    assertEquals(4, canvas.stageState);
    canvas.startTime -= 4000;
    step(canvas, 1);
    assertEquals(7, canvas.stageState);
    // 50 per difference plus 5 per second left of the 60 s limit: 5 * 50 + 40 * 5 = 250 + 200 =
    // 450.
    assertEquals(5 * 50 + (60 - 20) * 5, canvas.totalScore);
    canvas.startTime -= 4000;
    step(canvas, 3);
    assertEquals(5, canvas.screenId);
    assertEquals(1, canvas.stageIndex);
  }

  @Test
  public void cardGameToNinePairsGivesAnExtraLife() throws Exception {
    GameCanvas canvas = stage(3);
    // Picking cards symbol by symbol makes each two picks a pair, so no pick ever misses.
    for (int symbol = 0; symbol < 9; symbol++) {
      for (int card = 0; card < 18; card++) {
        if (canvas.cardSymbols[card] == symbol) pick(canvas, card, FIRE);
      }
    }
    assertEquals(9, canvas.matchCount);
    step(canvas, 1);
    assertEquals(10, canvas.stageState);
    canvas.startTime -= 2100;
    step(canvas, 1);
    // One life is added to the starting 5 after the 2.1 s wait in state 10.
    assertEquals(6, canvas.remainingLives);
    step(canvas, 1);
    canvas.delayStart -= 2100;
    step(canvas, 3);
    assertEquals(5, canvas.screenId);
  }

  @Test
  public void pauseBarHelpEndAndContinue() throws Exception {
    GameCanvas canvas = stage(0);
    canvas.startTime -= 10000;
    step(canvas, 1);
    press(canvas, LEFT_SOFT);
    assertEquals(GameCanvas.SCREEN_PAUSE, canvas.stageState);
    // The pause began 30 s ago: continuing goes on at 10 s, not at 40 s.
    canvas.nowTime -= 30000;
    // Moving both clocks together makes the pause last 30 s while the stage's own time stays at 10
    // s.
    canvas.startTime -= 30000;
    press(canvas, RIGHT_SOFT);
    assertEquals(GameCanvas.STATE_SELECT, canvas.stageState);
    step(canvas, 1);
    assertEquals(10, canvas.elapsedSeconds);

    // The second key sequence ends the game from the stage. stageIndex drops to -1 before the menu
    // opens.
    press(canvas, RIGHT_SOFT);
    press(canvas, LEFT);
    press(canvas, LEFT_SOFT);
    assertEquals(-1, canvas.stageIndex);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_MENU, canvas.screenId);

    canvas = stage(3);
    press(canvas, LEFT_SOFT);
    step(canvas, 3);
    // Checks one pixel of the paused card stage against a fixed colour, then RIGHT_SOFT resumes.
    assertEquals(0xcee7f7, colour(64, 100));
    press(canvas, RIGHT_SOFT);
    assertEquals(GameCanvas.STATE_SELECT, canvas.stageState);
  }

  @Test
  public void gameEndPutsTheTotalIntoTheTopFive() throws Exception {
    GameCanvas canvas = stage(0);
    setTable(canvas, new int[] {900, 500, 100, 0, 0, 9, 5, 1, 0, 0});
    canvas.totalScore = 300;
    // With one life left, the shot at (3, 28) ends the stage in state 6. After 8 s the total of
    // 300 lands between 500 and 100, at 1-based rank 3, index 2.
    canvas.remainingLives = 1;
    canvas.cursorX = 3;
    canvas.cursorY = 28;
    press(canvas, FIRE);
    assertEquals(6, canvas.stageState);
    canvas.startTime -= 8000;
    step(canvas, 3);
    assertEquals(GameCanvas.SCREEN_RANKING, canvas.screenId);
    assertEquals(3, canvas.newRecordRank);
    assertEquals(300, new GameCanvas(midlet).scoreValues[2]);

    canvas = stage(14);
    setTable(canvas, new int[] {900, 500, 300, 100, 60, 9, 5, 3, 1, 1});
    // 50 is below every entry of a full table. After the last stage, changeScreen leads to the
    // ending, and the rank stays 0 because no record was set.
    canvas.totalScore = 50;
    canvas.changeScreen(5, 0);
    step(canvas, 2);
    assertEquals(GameCanvas.STATE_ENDING, canvas.screenId);
    press(canvas, FIRE);
    step(canvas, 1);
    assertEquals(GameCanvas.SCREEN_MENU, canvas.screenId);
    assertEquals(0, canvas.newRecordRank);
  }

  @Test
  public void recordScoreRanksShiftsAndDropsAndIsReadBack() throws Exception {
    GameCanvas canvas = new GameCanvas(midlet());
    setTable(canvas, new int[] {500, 300, 100, 0, 0, 5, 3, 1, 0, 0});
    // A new score equal to an old one goes above it. 300 takes rank 2 with bonus 9, and the old
    // 300 with bonus 3 shifts down.
    canvas.recordScore(300, 9);
    assertEquals(2, canvas.newRecordRank);
    assertEquals(Arrays.toString(new int[] {500, 300, 300, 100, 0, 5, 9, 3, 1, 0}), Arrays.toString(table(canvas)));
    canvas.recordScore(50, 2);
    // The rank is reset so the zero that follows proves a score of 10, below all five, is dropped
    // without ranking.
    canvas.newRecordRank = 0;
    canvas.recordScore(10, 1);
    assertEquals(0, canvas.newRecordRank);
    int[] expected = {500, 300, 300, 100, 50, 5, 9, 3, 1, 2};
    assertEquals(Arrays.toString(expected), Arrays.toString(table(canvas)));
    assertEquals(Arrays.toString(expected), Arrays.toString(table(new GameCanvas(midlet))));
  }

  @Test
  public void spotHitsUseStrictBoundsCountOnceAndMissesCostALife() throws Exception {
    GameCanvas canvas = stage(0);
    // Moving spots 1 to 4 down to y 200 leaves spot 0 as the only one the cursor can hit.
    for (int spot = 1; spot < 5; spot++) canvas.spriteY[canvas.stageId][spot] = 200;
    int left = canvas.spriteX[canvas.stageId][0] + 1;
    aim(canvas, 0);
    // A cursor on spriteX + 1, the left edge, misses: it costs a life and sets a mark in markX[5].
    // One pixel further in hits, and hitting the same spot again is not counted.
    canvas.cursorX = left;
    press(canvas, FIRE);
    assertEquals(0, canvas.correctCount);
    assertEquals(4, canvas.remainingLives);
    assertEquals(left, canvas.markX[5]);
    canvas.cursorX = left + 1;
    press(canvas, FIRE);
    assertEquals(1, canvas.correctCount);
    canvas.cursorX = left + 1;
    press(canvas, FIRE);
    assertEquals(1, canvas.correctCount);
  }

  @Test
  public void timeUpCostsALifeForEachMissedDifferenceAndNoBonus() throws Exception {
    GameCanvas canvas = stage(0);
    for (int spot = 0; spot < 2; spot++) {
      aim(canvas, spot);
      press(canvas, FIRE);
    }
    // Time runs out with three of five differences unfound, costing one life each (5 to 2). Hints
    // show only for the unfound spots, and the score keeps just 2 * 50 = 100.
    canvas.startTime -= 61500;
    step(canvas, 1);
    assertEquals(5, canvas.stageState);
    assertEquals(2, canvas.remainingLives);
    assertTrue(canvas.hintX[2] != -1 && canvas.hintX[0] == -1);
    canvas.startTime -= 8000;
    step(canvas, 1);
    assertEquals(0, canvas.timeBonus);
    assertEquals(100, canvas.totalScore);
  }

  @Test
  public void timeLimitsBonusStagesAndTheEndingFollowTheStageNumber() throws Exception {
    GameCanvas canvas = menu();
    choose(canvas, 0);
    int[] limits = {60, 60, 60, 60, 50, 50, 50, 50, 50, 40, 40, 40, 40, 40, 30};
    for (int index = 0; index < 15; index++) {
      // Set one below because changeScreen(5, 0) moves on to the next stage.
      canvas.stageIndex = index - 1;
      canvas.changeScreen(5, 0);
      step(canvas, 1);
      assertEquals(limits[index], canvas.timeLimit);
      press(canvas, FIRE);
      step(canvas, 1);
      // Indices 3, 8 and 13 (stages 4, 9 and 14) are card stages on screen 4; the rest use screen
      // 3.
      assertEquals("stage " + (index + 1), index == 3 || index == 8 || index == 13 ? 4 : 3, canvas.screenId);
    }
    canvas.changeScreen(5, 0);
    step(canvas, 1);
    assertEquals(GameCanvas.STATE_ENDING, canvas.screenId);
  }

  @Test
  public void stageOrderPlaysEachPictureOnceAndKeepsDifferencesWhole() throws Exception {
    GameCanvas canvas = new GameCanvas(midlet());
    List<List<String>> before = differences(canvas);
    canvas.initStageOrder();
    Set<Integer> pictures = new HashSet<Integer>();
    for (int index = 0; index < 15; index++) {
      // The card stages hold no picture, so the twelve spot stages must name twelve different
      // pictures.
      if (index != 3 && index != 8 && index != 13) pictures.add(canvas.stageOrder[index]);
    }
    assertEquals(12, pictures.size());
    assertEquals(before, differences(canvas));
  }

  /**
   * Each of the twelve pictures becomes its seven spots, each written as one string of six fields.
   * The strings are sorted so a reshuffle of spots within a picture compares equal, but any field
   * split from its spot shows up.
   */
  static List<List<String>> differences(GameCanvas canvas) {
    List<List<String>> all = new ArrayList<List<String>>();
    for (int i = 0; i < 12; i++) {
      List<String> picture = new ArrayList<String>();
      for (int j = 0; j < 7; j++) {
        picture.add(canvas.spriteX[i][j] + "," + canvas.spriteY[i][j] + "," + canvas.spriteW[i][j] + ","
          + canvas.spriteH[i][j] + "," + canvas.spriteOffsetX[i][j] + "," + canvas.spriteFrame[i][j]);
      }
      java.util.Collections.sort(picture);
      all.add(picture);
    }
    return all;
  }

  @Test
  public void cardsComeInPairsAndAMismatchTurnsBack() throws Exception {
    GameCanvas canvas = stage(3);
    int[] counts = new int[9];
    for (int card = 0; card < 18; card++) counts[canvas.cardSymbols[card]]++;
    assertEquals("[2, 2, 2, 2, 2, 2, 2, 2, 2]", Arrays.toString(counts));
    // Card 0's symbol appears on only one other card, so the search stops at index 1 or 2.
    int other = 1;
    while (canvas.cardSymbols[other] == canvas.cardSymbols[0]) other++;
    pick(canvas, 0, FIRE);
    pick(canvas, other, FIRE);
    // A mismatched pair stays face up for 25 frames and turns back on the 26th without counting a
    // match.
    step(canvas, 25);
    assertTrue(canvas.cardFlipped[0] && canvas.cardFlipped[other]);
    step(canvas, 1);
    assertFalse(canvas.cardFlipped[0] || canvas.cardFlipped[other]);
    assertEquals(0, canvas.matchCount);

    pick(canvas, 0, FIRE);
    pick(canvas, other, FIRE);
    // SEND turns a mismatched pair back at once instead of waiting out the frames.
    pick(canvas, 17, SEND);
    assertFalse(canvas.cardFlipped[0] || canvas.cardFlipped[other]);
  }

  @Test
  public void isDelayOverAnswersOnceAfterItsDelay() throws Exception {
    GameCanvas canvas = new GameCanvas(midlet());
    // Two calls before any time passes answer false. After 2.1 s a call with a different length
    // still answers false, and only after another 2.1 s does it answer true, once.
    assertFalse(canvas.isDelayOver(2003));
    assertFalse(canvas.isDelayOver(2003));
    canvas.delayStart -= 2100;
    assertFalse(canvas.isDelayOver(1999));
    canvas.delayStart -= 2100;
    assertTrue(canvas.isDelayOver(1999));
    assertFalse(canvas.isDelayOver(1999));
  }

  @Test
  public void newRecordBoxFramesItsRow() throws Exception {
    GameCanvas canvas = menu();
    choose(canvas, 3);
    canvas.newRecordRank = 5;
    canvas.repaintFlags = GameCanvas.FLAG_CURSOR;
    canvas.drawScoreboard(screen.getGraphics());
    // Rows are 18 px apart from y 39, so rank 5 is at y 111. FLAG_CURSOR makes drawScoreboard draw
    // the box, whose frame colour is checked at x 60.
    assertEquals(0xff, colour(60, 39 + 18 * 4));
  }
}
