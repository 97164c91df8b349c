/*
 * Runs a spot-the-difference game on a Nokia FullCanvas, in a 120 by 160 play area whose left edge
 * is at screen x 4, with a card-pairing bonus round at stage indices 3, 8 and 13. A background
 * thread keeps requesting repaints, and paint dispatches on screenId to one handler per screen.
 * Each handler is a small state machine on stageState: it loads its images in STATE_MENU, reads
 * the held keyCode in later steps, and leaves through changeScreen, which resets stageState so the
 * next screen starts at its own load step. Handlers collect redraw requests in repaintFlags during
 * a frame and clear them after drawing. Score, lives, clock and stage progress live in shared
 * fields, and five top scores with the stage level each reached are kept in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable {
  Display display;
  Youkong midlet;
  Thread thread = null;
  public static final int CELL_PAD = 10;
  public static final int GRID_TOP_Y = 54;
  public static final int GRID_RIGHT_X = 110;
  public static final int GRID_BOTTOM_Y = 112;
  public static final int MODE_NONE = 0;
  public static final int MODE_ONE = 1;
  public static final int TIMER_SECONDS = 30;
  public static final int HINT_DELAY = 30;
  public static final int STATE_MENU = 1;
  public static final int STATE_SELECT = 2;
  public static final int STATE_PLAY = 3;
  public static final int STATE_RESULT = 4;
  public static final int STATE_LOSE = 5;
  public static final int STATE_QUIT = 6;
  public static final int STATE_ENDING = 7;
  public static final int STATE_TRANSITION = 8;
  public static final int STATE_SCORE = 9;
  public static final int STATE_ALT = 10;
  public static final int STATE_BONUS = 11;
  public static final int STATE_CHECK = 12;
  public static final int STATE_HINT = 13;
  public static final int STATE_FINAL = 14;
  /**
   * Used as a stageState value, not a screenId: openPause stores it, and the spot and bonus
   * handlers then run the pause bar until it is left.
   */
  public static final int SCREEN_PAUSE = 111;
  public static final int KEY_FIRE = 1;
  public static final int KEY_DOWN = 3;
  public static final int KEY_LEFT = 4;
  public static final int KEY_RIGHT = 5;
  public static final int KEY_UP = 6;
  public static final int KEY_SOFT = 7;
  public static final int KEY_CLEAR = 8;
  public static final int SCREEN_MENU = 100;
  public static final int SCREEN_HELP = 102;
  public static final int SCREEN_CONTROLS = 103;
  public static final int SCREEN_RANKING = 104;
  public static final int SCREEN_STAGE = 105;
  public static final int SCREEN_BONUS = 200;
  public static final int PAD_FRAMES = 4;
  public static final int FRAME_FIRST = 0;
  public static final int FRAME_SECOND = 1;
  public static final int ICON_SIZE = 12;
  public static final int ZERO_OFFSET = 0;
  public static final int LIST_GAP = 26;
  public static final int ROW_COUNT = 3;
  public static final int PANEL_TOP = 53;
  public static final int PANEL_HEIGHT = 28;
  public static final int PANEL_BOTTOM = 123;
  public static final int CARD_COLS = 3;
  public static final int CARD_ROWS = 3;
  public static final int TIMER_MAX = 60;
  public static final int BONUS_STEP = 20;
  public static final int BONUS_LIMIT = 29;
  public static final int MATCH_WAITING = 1001;
  public static final int MATCH_SHOWING_PAIR = 1002;
  /**
   * Assigning this to repaintFlags requests a full redraw. It covers FLAG_CLEAR and FLAG_CURSOR
   * but none of FLAG_BLINK, FLAG_FLASH_A or FLAG_FLASH_B, so a full redraw also redraws the pause
   * bar but never brings up a message panel by itself.
   */
  public static final int FLAG_MASK_LOW = 0x000FFFFF;
  public static final int FLAG_CURSOR = 0x00080000;
  public static final int FLAG_REDRAW = 0x00010000;
  public static final int FLAG_ONE = 1;
  public static final int FLAG_TWO = 2;
  public static final int FLAG_FOUR = 4;
  public static final int FLAG_EIGHT = 8;
  public static final int FLAG_SIXTEEN = 16;
  public static final int FLAG_THIRTYTWO = 32;
  public static final int FLAG_SIXTYFOUR = 64;
  public static final int FLAG_ONETWENTYEIGHT = 128;
  /**
   * The sum of the bits 8 to 256. drawSpotStage draws whenever any flag is set, so setting these
   * after a cursor move or a miss-mark cleanup makes the next frame repaint.
   */
  public static final int FLAG_HINT_MASK = 504;
  public static final int FLAG_BLINK = 0x00200000;
  public static final int FLAG_FLASH_A = 0x00400000;
  public static final int FLAG_FLASH_B = 0x00800000;
  public static final int FLAG_FLASH_C = 0x04000000;
  public static final int FLAG_CLEAR = 0x00001000;
  public static final int KEY_CODE_SOFT_LEFT = -6;
  public static final int KEY_CODE_UP = -1;
  public static final int KEY_CODE_DOWN = -2;
  public static final int KEY_CODE_LEFT = -3;
  public static final int KEY_CODE_RIGHT = -4;
  public static final int KEY_CODE_SEND = -10;
  public static final int KEY_CODE_SOFT_RIGHT = -7;
  public static final int KEY_DIGIT_0 = 48;
  public static final int KEY_DIGIT_1 = 49;
  public static final int KEY_DIGIT_2 = 50;
  public static final int KEY_DIGIT_3 = 51;
  public static final int KEY_DIGIT_4 = 52;
  public static final int KEY_DIGIT_5 = 53;
  public static final int KEY_DIGIT_6 = 54;
  public static final int KEY_DIGIT_7 = 55;
  public static final int KEY_DIGIT_8 = 56;
  public static final int KEY_DIGIT_9 = 57;
  public static final int KEY_STAR = 42;
  public static final int KEY_HASH = 35;
  int menuIndexX;
  int clipWidth;
  int clipHeight;
  /**
   * Selects the handler in paint: 1 logo, 3 spot stage, 4 bonus cards, 5 stage intro, 6 exit, 7
   * ending, and the SCREEN_ values for menu, help, controls and ranking.
   */
  int screenId;
  /**
   * Step within the current screen. changeScreen resets it to STATE_MENU, which each handler
   * treats as its load-and-init step.
   */
  int stageState;
  /**
   * Last pressed key, held until keyReleased or until a handler clears it. The spot stage leaves
   * direction keys set, so a held key moves that cursor on every frame.
   */
  int keyCode;
  /**
   * From 0 to 14 during a game and -1 before its first stage. drawStageScreen increments it before
   * each stage and sends index 15 to the ending.
   */
  int stageIndex;
  int level;
  /**
   * Row of the sprite tables for the picture being played, taken from stageOrder when that picture
   * is loaded.
   */
  int stageId;
  int timeLimit;
  int hitFlashTimer;
  int repaintFlags;
  int correctCount;
  int pendingMisses;
  int remainingLives;
  int timeBonus;
  int stageScore;
  int totalScore;
  int cursorX;
  int cursorY;
  int prevCursorX;
  int prevCursorY;
  /**
   * Slots 0 to 4 hold the left-picture centre of each found difference, or -1 while it is unfound.
   * Slot 5 holds the latest miss until hitFlashTimer runs out.
   */
  int[] markX = new int[6];
  int[] markY = new int[6];
  /**
   * Centres of the differences revealed after a time-out or game over, -1 for differences already
   * found and before any reveal.
   */
  int[] hintX = new int[5];
  int[] hintY = new int[5];
  long startTime;
  long nowTime;
  long elapsedSeconds;
  long lastElapsed;
  long stageElapsed;
  int unusedCounter;
  /**
   * Picture index for each stage index. Entries 12 and 14 copy entries 3 and 8, whose own stages
   * are bonus rounds, so each of the 12 pictures is played once per game.
   */
  int[] stageOrder = new int[15];
  /**
   * Maps picture index to its image file number: picture i loads /(i + 1).png.
   */
  int[] stageNumbers = new int[12];
  Image menuImage;
  Image tempImage;
  Image panImage;
  Image layoutImage;
  Image messageImage;
  Image etcImage;
  Image etcImage2;
  Image iconImage;
  int[] cardSymbols = new int[18]; // 卡牌符号
  int[] cardBaseX = new int[18]; // 卡牌X
  int[] cardBaseY = new int[18]; // 卡牌Y
  boolean[] cardFlipped = new boolean[18]; // 卡牌状态
  int secondPick; // 第二次选择的卡牌
  int firstPick; // 第一次选择的卡牌
  int pickCount;
  int matchCount; // 配对成功的数量
  int matchState; // 1001-等待选牌; 1002-显示未配对的两张牌
  int flipTimer;
  /**
   * For each of the 12 pictures, seven candidate differences: source x and y of the patch inside
   * the picture's image, its place in picture coordinates, and its width and height. Only entries
   * 0 to 4 are played, after initStageOrder has shuffled all seven.
   */
  int[][] spriteOffsetX = new int[12][7];
  int[][] spriteFrame = new int[12][7];
  int[][] spriteX = new int[12][7];
  int[][] spriteY = new int[12][7];
  int[][] spriteW = new int[12][7];
  int[][] spriteH = new int[12][7];
  int[] spareSlotA = new int[7];
  int[] spareSlotB = new int[7];
  int[] spareSlotC = new int[7];
  int[] spareSlotD = new int[7];
  int menuSelection;
  int prevSelection;
  int subSelection;
  long lastDelay;
  long delayStart;
  long delayNow;
  /**
   * 1-based scoreboard row of the newest entry, or 0 if the last game did not place. The
   * scoreboard outlines that row.
   */
  int newRecordRank;
  int[] scoreValues = new int[5];
  int[] scoreBonuses = new int[5];
  /**
   * 2 while the controls screen was opened from the pause bar. The stage's STATE_MENU step then
   * resumes the saved step instead of restarting the stage.
   */
  int pendingMode;
  /**
   * Screen and step stored by openPause, so the pause bar and the controls screen can return to
   * them.
   */
  int savedScreen;
  int savedState;
  RecordStore recordStore;
  /**
   * 1 while the clear-scores dialog is shown. clearDialogButton selects 0 for yes and 1 for no.
   */
  int clearDialogOpen = 0;
  int clearDialogButton = 0;
  private static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

  /**
   * Loads the records, the tables and the shared images through initGame. It does not start the
   * repaint loop; startThread does.
   */
  public GameCanvas(Youkong midlet) {
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    initGame();
  }

  // +++ thread control ++++++++++++++++++++++++++++++++++++++++
  synchronized void startThread() {
    thread = new Thread(this);
    thread.start();
  }

  synchronized void stopThread() {
    thread = null;
  }

  // Returns true once the same delay value has been requested for longer than that many milliseconds.
  public boolean isDelayOver(int delay) {
    if (lastDelay != delay) {
      lastDelay = delay;
      delayStart = delayNow = System.currentTimeMillis();
    } else {
      delayNow = System.currentTimeMillis();
      // The delay also tells the callers apart. For example, isDelayOver(2003) becomes
      // true once calls with 2003 have continued for just over 2 s. Calling with a different value
      // restarts the timer. After a true result everything resets, so the next call starts a new
      // period.
      if (delayNow - delayStart > lastDelay) {
        lastDelay = 0L;
        delayNow = 0L;
        delayStart = 0L;
        return true;
      }
    }
    return false;
  }

  /**
   * Coordinates are relative to the play area. The image is shifted by the source offset and
   * clipped to width by height, and then the clip goes back to the whole 120 by 160 area so later
   * drawing is not cut.
   */
  public void drawSprite(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height) {
    graphics.setClip(4 + x, 0 + y, width, height);
    graphics.drawImage(image, 4 + x - offsetX, 0 + y - offsetY, 16 | 4);
    graphics.setClip(4, 0, 120, 160);
  }

  public void fillBox(Graphics graphics, int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.fillRect(4 + x, 0 + y, width, height);
  }

  /**
   * Reads records 1 to 5, each two ints as written by saveRecords: a score and the stage level it
   * reached. On a new store getRecord fails at record 1, and the arrays keep their zeros.
   */
  public void loadRecords() {
    try {
      recordStore = RecordStore.openRecordStore("hidden", true);
      for (int index = 0; index < 5; index++) {
        byte[] record = recordStore.getRecord(index + 1);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);
        scoreValues[index] = dataStream.readInt();
        scoreBonuses[index] = dataStream.readInt();
        dataStream.close();
      }
      recordStore.closeRecordStore();
      return;
    } catch (Exception e) {
      e.getMessage();
    }
    // A failed read, such as record 1 missing from a new store, still closes the store.
    try {
      recordStore.closeRecordStore();
    } catch (Exception e) {
      e.getMessage();
    }
  }

  public void saveRecords() {
    try {
      recordStore = RecordStore.openRecordStore("hidden", true);
      // A store with no records first gets five zero records, so setRecord below can address them.
      // A new store hands out record ids from 1, so these become ids 1 to 5.
      if (recordStore.getNumRecords() == 0) initRecords();
      for (int index = 0; index < 5; index++) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        dataStream.writeInt(scoreValues[index]);
        dataStream.writeInt(scoreBonuses[index]);
        byte[] bs = byteStream.toByteArray();
        recordStore.setRecord(index + 1, bs, 0, bs.length);
        dataStream.close();
      }
      recordStore.closeRecordStore();
      return;
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Needs recordStore to be open already. It appends five records, each holding two zero ints.
   */
  public void initRecords() {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream
        = new DataOutputStream(byteStream);
      dataStream.writeInt(0);
      dataStream.writeInt(0);
      byte[] bs = byteStream.toByteArray();
      dataStream.close();
      for (int index = 0; index < 5; index++) {
        recordStore.addRecord(bs, 0, bs.length);
      }
      return;
    } catch (Exception e) {
    }
  }

  /**
   * keepImages 1 keeps every image. The menu, help, controls and ranking screens pass it between
   * each other, and all of them draw from menu_01.png. Any other value drops menuImage, tempImage,
   * messageImage and etcImage, so the next screen's STATE_MENU step loads its own. panImage,
   * layoutImage and etcImage2 are not touched here.
   */
  public void changeScreen(int screen, int keepImages) {
    screenId = screen;
    stageState = STATE_MENU;
    if (keepImages == 1) return;
    if (menuImage != null) menuImage = null;
    if (tempImage != null) tempImage = null;
    if (messageImage != null) messageImage = null;
    if (etcImage != null) etcImage = null;
    System.gc();
  }

  public void drawMenuItem(Graphics graphics, int index, int x, int y) {
    graphics.setColor(0);
    switch (index) {
    case 0:
      graphics.drawString("开始游戏", x, 0 + y, 4 | 0x10);
      break;
    case 1:
      graphics.drawString("游戏帮助", x, 0 + y, 4 | 0x10);
      break;
    case 2:
      graphics.drawString("操作方法", x, 0 + y, 4 | 0x10);
      break;
    case 3:
      graphics.drawString("积分榜", x, 0 + y, 4 | 0x10);
      break;
    case 4:
      graphics.drawString("结束游戏", x, 0 + y, 4 | 0x10);
      break;
    }
  }

  /**
   * The highlight bar is cut from menuImage at y 27 + 20 per item, one pixel above each label at
   * 28 + 20 per item. prevSelection records what was drawn, so drawGameMenu can tell when the
   * selection has moved.
   */
  public void drawMainMenu(Graphics graphics) {
    graphics.setFont(largeFont);
    graphics.setColor(0xffffff);
    graphics.fillRect(4, 0, 120, 160);
    int selected = 0;
    fillBox(graphics, 0, 0, 120, 25, 0xffb6ab);
    fillBox(graphics, 0, 25, 120, 122, 0xffffff);
    drawSprite(graphics, menuImage, 5, 3, 5, 21, 107, 18);
    drawSprite(graphics, menuImage, 5, 27 + menuSelection * 20, 0, 39, 105, 17);
    for (int item = 0; item < 5; item++) {
      drawMenuItem(graphics, item, 32, 28 + item * 20);
    }
    prevSelection = menuSelection;
    drawSprite(graphics, menuImage, 50, 140, 0, 107, 69, 19);
    repaintFlags = 0;
  }

  /**
   * Up and down wrap over the five items. Item 0 starts a game: it reshuffles the stage order and
   * goes to the stage intro with images dropped. Items 1 to 3 keep menu_01 loaded. Item 4 and the
   * right soft key go to screen 6, where paint ends the MIDlet.
   */
  public void drawGameMenu(Graphics graphics) {
    int keepImages = 1;
    switch (stageState) {
    case STATE_MENU:
      System.gc();
      stageState = STATE_SELECT;
      if (menuImage == null) {
        try {
          menuImage = Image.createImage("/menu_01.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      repaintFlags = FLAG_MASK_LOW;
      keyCode = 0;
      break;
    case STATE_SELECT:
      switch (keyCode) {
      case KEY_CODE_SOFT_LEFT:
      case KEY_CODE_SEND:
        stageState = STATE_TRANSITION;
        break;
      case KEY_CODE_DOWN:
        menuSelection++;
        if (menuSelection > 4) menuSelection = 0;
        break;
      case KEY_CODE_UP:
        menuSelection--;
        if (menuSelection < 0) menuSelection = 4;
        break;
      case KEY_CODE_SOFT_RIGHT: // right soft key
        menuSelection = 0;
        changeScreen(6, 0);
        keyCode = 0;
        return;
      }
      // FLAG_CURSOR is set only when the highlighted item changed since the last draw.
      // drawMainMenu still redraws the whole menu every frame.
      if (menuSelection != prevSelection) {
        repaintFlags |= FLAG_CURSOR;
      }
      keyCode = 0;
      break;
    case STATE_TRANSITION:
      switch (menuSelection) {
      case 0:
        screenId = 5;
        initStageOrder();
        keepImages = 0;
        break;
      case 1:
        screenId = SCREEN_HELP;
        break;
      case 2:
        screenId = SCREEN_CONTROLS;
        break;
      case 3:
        screenId = SCREEN_RANKING;
        break;
      case 4:
        screenId = 6;
        break;
      }
      changeScreen(screenId, keepImages);
      return;
    }
    drawMainMenu(graphics);
  }

  /**
   * subSelection picks one of four text pages. The title is drawn twice, black and then yellow one
   * pixel up and left, to give it a shadow.
   */
  public void drawHelpText(Graphics graphics) {
    graphics.setFont(largeFont);
    graphics.setColor(0xffffff);
    graphics.fillRect(4, 0, 120, 160);
    drawSprite(graphics, menuImage, 0, 0, 0, 0, 120, 21);
    graphics.setColor(0);
    graphics.drawString("游戏帮助", 37, 3, 4 | 0x10);
    graphics.setColor(0xffff00);
    graphics.drawString("游戏帮助", 36, 2, 4 | 0x10);
    graphics.setColor(0);
    if (subSelection == 0) {
      graphics.drawString("你在游戏机上玩", 6, 25, 4 | 0x10);
      graphics.drawString("过有空来找茬", 6, 43, 4 | 0x10);
      graphics.drawString("了吗?现在你可", 6, 61, 4 | 0x10);
      graphics.drawString("以在你的掌上玩", 6, 79, 4 | 0x10);
      graphics.drawString("这款游戏了!", 6, 97, 4 | 0x10);
    } else if (subSelection == 1) {
      graphics.drawString("来试试你的观察", 6, 25, 4 | 0x10);
      graphics.drawString("力吧!无论是在", 6, 43, 4 | 0x10);
      graphics.drawString("家里还是在车上", 6, 61, 4 | 0x10);
      graphics.drawString("都可以感受测眼", 6, 79, 4 | 0x10);
      graphics.drawString("力的紧迫感啦!", 6, 97, 4 | 0x10);
    } else if (subSelection == 2) {
      graphics.drawString("每对图片都有5个", 6, 25, 4 | 0x10);
      graphics.drawString("不同地方,在规", 6, 43, 4 | 0x10);
      graphics.drawString("定的时间内把它", 6, 61, 4 | 0x10);
      graphics.drawString("们找出来就能得", 6, 79, 4 | 0x10);
      graphics.drawString("到奖励哦~~~", 6, 97, 4 | 0x10);
    } else if (subSelection == 3) {
      // The small italic font fits the longer lines on this page.
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
      graphics.drawString("             示例工作室  ", 6, 25, 4 | 0x10);
      graphics.drawString("www.studio.example", 6, 43, 4 | 0x10);
      graphics.drawString("客服热线:", 6, 61, 4 | 0x10);
      graphics.drawString("0000-00000000", 6, 79, 4 | 0x10);
      graphics.drawString("service@studio", 4, 97, 4 | 0x10);
      graphics.drawString(".example", 88, 106, 4 | 0x10);
    }
  }

  /**
   * Up and left page back and the other listed keys page forward, clamped to pages 0 to 3. The
   * right soft key or star returns to the menu and keeps its image.
   */
  public void drawHelpScreen(Graphics graphics) {
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      try {
        if (menuImage == null) menuImage = Image.createImage("/menu_01.png");
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("Menu_Main_Explain ").append(e).toString());
      }
      repaintFlags = FLAG_MASK_LOW;
      keyCode = 0;
      subSelection = 0;
      break;
    case STATE_SELECT:
      switch (keyCode) {
      case KEY_CODE_SOFT_RIGHT:
      case KEY_STAR:
        stageState = STATE_TRANSITION;
        break;
      case KEY_CODE_UP:
      case KEY_CODE_LEFT:
        if (subSelection > 0) subSelection--;
        break;
      case KEY_HASH:
      case KEY_CODE_RIGHT:
      case KEY_CODE_SEND:
      case KEY_CODE_SOFT_LEFT:
      case KEY_CODE_DOWN:
        subSelection++;
        if (subSelection > 3) subSelection = 3;
        break;
      }
      keyCode = 0;
      break;
    case STATE_TRANSITION:
      subSelection = 0;
      changeScreen(SCREEN_MENU, 1);
      return;
    }
    drawHelpText(graphics);
    repaintFlags = 0;
  }

  public void drawControlsScreen(Graphics graphics) {
    graphics.setColor(0xffffff);
    graphics.fillRect(4, 0, 120, 128);
    drawSprite(graphics, menuImage, 0, 0, 0, 0, 120, 21);
    graphics.setColor(0);
    graphics.setFont(largeFont);
    graphics.drawString("操作说明", 34, 3, 4 | 0x10);
    graphics.setColor(0xffff00);
    graphics.drawString("操作说明", 33, 2, 4 | 0x10);
    drawSprite(graphics, menuImage, 4, 40, 5, 126, 110, 75);
  }

  /**
   * When opened from the pause bar, pendingMode 2 returns to the stage screen that was
   * interrupted. That return drops menu_01, so the stage reloads its own picture and then resumes
   * from savedState.
   */
  public void drawControlsHandler(Graphics graphics) {
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      if (menuImage == null) {
        try {
          menuImage = Image.createImage("/menu_01.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      repaintFlags = FLAG_MASK_LOW;
      keyCode = 0;
      break;
    case STATE_SELECT:
      switch (keyCode) {
      case KEY_CODE_SOFT_RIGHT:
      case KEY_CODE_SOFT_LEFT:
      case KEY_STAR:
        stageState = STATE_TRANSITION;
        break;
      }
      keyCode = 0;
      break;
    case STATE_TRANSITION:
      if (pendingMode == 2) {
        changeScreen(savedScreen, 0);
      } else {
        changeScreen(SCREEN_MENU, 1);
      }
      return;
    }
    drawControlsScreen(graphics);
    repaintFlags = 0;
  }

  /**
   * Rows are 18 pixels apart from y 39, and rank icons are cut 19 pixels apart from menu_01. With
   * the dialog open, the yes or no box is outlined by clearDialogButton. Otherwise the new entry's
   * row is outlined in blue on frames where FLAG_CURSOR is set and in white on the others, which
   * makes it blink.
   */
  public void drawScoreboard(Graphics graphics) {
    graphics.setFont(largeFont);
    graphics.setColor(0xffffff);
    graphics.fillRect(4, 0, 120, 128);
    fillBox(graphics, 0, 141, 120, 19, 0x92dbff);
    drawSprite(graphics, menuImage, 0, 0, 0, 0, 120, 21);
    graphics.setColor(0);
    graphics.drawString("积分榜", 44, 3, 4 | 0x10);
    graphics.setColor(0xffff00);
    graphics.drawString("积分榜", 43, 2, 4 | 0x10);
    graphics.setColor(0);
    graphics.drawString("积分     关", 41, 22, 16 | 4);
    for (int row = 0; row < 5; row++) {
      drawSprite(graphics, menuImage, 10, 40 + 18 * row, row * 19, 94, 19, 13);
      graphics.drawString(String.valueOf(scoreValues[row]), 44, 39 + 18 * row, 16 | 4);
      graphics.drawString(String.valueOf(scoreBonuses[row]), 98, 39 + 18 * row, 16 | 4);
    }
    if (clearDialogOpen == 1) {
      graphics.setColor(0xffdf55);
      graphics.fillRect(14, 30, 100, 50);
      graphics.setColor(0x808080);
      graphics.drawRect(14, 30, 100, 50);
      graphics.setColor(0xffffff);
      graphics.drawString("清除积分?", 34, 41, 16 | 4);
      graphics.setColor(0);
      graphics.drawString("清除积分?", 33, 40, 16 | 4);
      graphics.setColor(0xff);
      if (clearDialogButton == 0) {
        graphics.drawRect(19, 58, 45, 18);
      } else {
        graphics.drawRect(64, 58, 45, 18);
      }
      graphics.setColor(0);
      graphics.drawString("是", 32, 60, 16 | 4);
      graphics.drawString("否", 81, 60, 16 | 4);
    } else if (newRecordRank != 0) {
      int row = newRecordRank - 1;
      if ((repaintFlags & FLAG_CURSOR) == FLAG_CURSOR) {
        graphics.setColor(0xff);
      } else {
        graphics.setColor(0xffffff);
      }
      graphics.drawRect(38, 39 + 18 * row, 78, 14);
    }
  }

  /**
   * FLAG_CURSOR is set during every odd half second of the system clock, which gives the new-entry
   * outline a 1 s blink period. While the dialog is closed, each key branch draws and returns at
   * once. The soft keys and star leave through STATE_TRANSITION, which clears newRecordRank.
   */
  public void drawScoreboardScreen(Graphics graphics) {
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      if (menuImage == null) {
        try {
          menuImage = Image.createImage("/menu_01.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      repaintFlags = FLAG_MASK_LOW;
      keyCode = 0;
      break;
    case STATE_SELECT:
      if (System.currentTimeMillis() / 500L % 2L != 0L) {
        repaintFlags |= FLAG_CURSOR;
      }
      if (clearDialogOpen == 0) {
        switch (keyCode) {
        case KEY_CODE_SOFT_RIGHT:
        case KEY_CODE_SOFT_LEFT:
        case KEY_STAR:
          stageState = STATE_TRANSITION;
          repaintFlags |= FLAG_MASK_LOW;
          drawScoreboard(graphics);
          repaintFlags = 0;
          return;
        case KEY_HASH:
          clearDialogOpen = 1;
          repaintFlags |= FLAG_CURSOR;
          drawScoreboard(graphics);
          repaintFlags = 0;
          return;
        }
        drawScoreboard(graphics);
        repaintFlags = 0;
        return;
      }
      if (clearDialogOpen == 1) {
        switch (keyCode) {
        case KEY_CODE_SEND:
        case KEY_DIGIT_5:
          // Button 0 zeroes all five entries and writes them to the store at once. Button 1 only
          // closes the dialog.
          if (clearDialogButton == 0) {
            for (int index = 0; index < 5; index++) {
              scoreValues[index] = 0;
              scoreBonuses[index] = 0;
            }
            newRecordRank = 0;
            clearDialogOpen = 0;
            saveRecords();
            repaintFlags |= FLAG_MASK_LOW;
          } else {
            clearDialogOpen = 0;
            repaintFlags |= FLAG_MASK_LOW;
          }
          break;
        // Left and right wrap between the two buttons; with only two, each press toggles.
        case KEY_CODE_LEFT:
        case KEY_DIGIT_4:
          clearDialogButton--;
          if (clearDialogButton < 0) clearDialogButton = 1;
          keyCode = 0;
          repaintFlags |= FLAG_CURSOR;
          break;
        case KEY_DIGIT_6:
        case KEY_CODE_RIGHT:
          clearDialogButton++;
          if (clearDialogButton > 1) clearDialogButton = 0;
          keyCode = 0;
          repaintFlags |= FLAG_CURSOR;
          break;
        }
      }
      break;
    case STATE_TRANSITION:
      newRecordRank = 0;
      changeScreen(SCREEN_MENU, 1);
      return;
    }
    drawScoreboard(graphics);
    repaintFlags = 0;
  }

  /**
   * Draws only when FLAG_CLEAR is set, and FLAG_MASK_LOW includes it. The bar sits 16 pixels
   * higher than its base numbers. The label names the option under the highlight (0 help, 1 end
   * game, 2 continue), and the highlight cell is 22 pixels wide per option from x 8, behind three
   * 20 pixel icons. menu_icon.png is loaded again on each draw.
   */
  public void drawBottomMenu(Graphics graphics) {
    int offsetY = 16;
    if ((repaintFlags & FLAG_CLEAR) != FLAG_CLEAR) return;
    try {
      iconImage = Image.createImage("/menu_icon.png");
    } catch (Exception e) {
    }
    fillBox(graphics, ZERO_OFFSET, 106 - offsetY, 120, 17, 0xcee7f7);
    fillBox(graphics, ZERO_OFFSET, 123 - offsetY, 120, 23, 0x2196f7);
    graphics.setFont(largeFont);
    graphics.setColor(0);
    try {
      switch (subSelection) {
      case 0:
        graphics.drawString("帮助", 64, 91, 16 | 1);
        break;
      case 1:
        graphics.drawString("结束游戏", 64, 91, 16 | 1);
        break;
      case 2:
        graphics.drawString("继续游戏", 64, 91, 16 | 1);
        break;
      }
    } catch (Exception e) {
      System.out.println("小明 ");
    }
    fillBox(graphics, 8 + subSelection * 22, 123 - offsetY, 22, 23, 0xcee7f7);
    for (int iconIndex = 0; iconIndex < 3; iconIndex++) {
      drawSprite(graphics, iconImage, 9 + iconIndex * 22, 124 - offsetY, iconIndex * 20, ZERO_OFFSET, 20, 20);
    }
  }

  /**
   * The right soft key always resumes: it forces option 2 and falls into the activate case. Help
   * opens the controls screen with pendingMode 2, so the stage resumes afterwards. End game
   * returns to the menu with stageIndex -1.
   */
  public void handleBottomMenu() {
    switch (keyCode) {
    case KEY_CODE_SOFT_RIGHT:
      subSelection = 2;
      // falls through
    case KEY_CODE_SEND:
    case KEY_CODE_SOFT_LEFT:
      if (subSelection == 0) {
        changeScreen(SCREEN_CONTROLS, 0);
        pendingMode = 2;
      } else if (subSelection == 1) {
        changeScreen(SCREEN_MENU, 0);
        stageIndex = -1;
        pendingMode = MODE_NONE;
      } else {
        pendingMode = MODE_NONE;
        stageState = savedState;
        // nowTime still holds the last clock reading taken before the pause. If 12 s had passed
        // then, startTime becomes now minus 12 s, and elapsedSeconds continues from 12 without the
        // paused time.
        long elapsedDelta = nowTime - startTime;
        nowTime = System.currentTimeMillis();
        startTime = nowTime - elapsedDelta;
        repaintFlags = FLAG_MASK_LOW;
      }
      break;
    case KEY_CODE_RIGHT:
      subSelection++;
      if (subSelection > 2) subSelection = 2;
      repaintFlags |= FLAG_CLEAR;
      break;
    case KEY_CODE_LEFT:
      subSelection--;
      if (subSelection < 0) subSelection = 0;
      repaintFlags |= FLAG_CLEAR;
      break;
    }
    keyCode = 0;
  }

  /**
   * Opens the pause bar on either soft key and returns 1; otherwise it returns 0. It saves
   * screenId and stageState for resuming and clears keyCode, so the same press is not read again
   * by the paused screen.
   */
  public int openPause() {
    if (keyCode != KEY_CODE_SOFT_RIGHT && keyCode != KEY_CODE_SOFT_LEFT) return 0;
    keyCode = 0;
    savedScreen = screenId;
    savedState = stageState;
    stageState = SCREEN_PAUSE;
    repaintFlags = FLAG_MASK_LOW;
    return 1;
  }

  /**
   * Adds this stage's points to totalScore, so it must run only once per stage; the spot stage
   * calls it only when it enters step 7. Example: 4 differences found with 42 of 60 s used gives 4
   * * 50 = 200 plus (60 - 42) * 5 = 90. On a time-out elapsedSeconds equals timeLimit, so the
   * bonus is 0.
   */
  public void drawStageResult(Graphics graphics) {
    Image image = null;
    try {
      image = Image.createImage("/score.png");
    } catch (Exception e) {
      System.out.println(e);
    }
    drawImageRegion(graphics, image, 3, 32, 0, 0, 113, 56);
    stageScore = correctCount * 50;
    timeBonus = (int)((timeLimit - elapsedSeconds) * 5L);
    totalScore += stageScore + timeBonus;
    graphics.drawString(String.valueOf(stageScore), 59, 40, 16 | 4);
    graphics.drawString(String.valueOf(timeBonus), 59, 54, 16 | 4);
    graphics.drawString(String.valueOf(totalScore), 59, 68, 16 | 4);
  }

  /**
   * Inserts the score above the first stored entry it is not below, shifts the rest down one row
   * and drops the last. Example: scores 500, 300, 200, 0, 0 and score 250: rows 0 and 1 are
   * higher, so row 2 takes 250, newRecordRank becomes 3, and rows 3 and 4 take the old 200 and 0.
   * A tie is placed above the existing entry.
   */
  public void recordScore(int score, int bonus) {
    int[] merged = new int[11];
    for (int index = 0; index < 5; index++) {
      merged[index] = scoreValues[index];
      merged[index + 5] = scoreBonuses[index];
    }
    int slot = 0;
    while (slot < 5) {
      if (score < merged[slot]) {
        slot++;
        continue;
      }
      scoreValues[slot] = score;
      scoreBonuses[slot] = bonus;
      newRecordRank = slot + 1;
      slot++;
      break;
    }
    for (; slot < 5; slot++) {
      scoreValues[slot] = merged[slot - 1];
      scoreBonuses[slot] = merged[5 + slot - 1];
    }
    for (int k = 0; k < 5; k++) {
      merged[k] = scoreValues[k];
      merged[5 + k] = scoreBonuses[k];
    }
    // The store is written only when a new rank was set. A score below all five entries changes
    // nothing.
    if (newRecordRank != 0) {
      saveRecords();
    }
  }

  /**
   * Shows ending.png until any key is pressed. It then records totalScore with the level reached
   * and goes to the ranking if the score placed, or to the menu otherwise.
   */
  public void drawEnding(Graphics graphics) {
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      if (menuImage == null) {
        try {
          menuImage = Image.createImage("/ending.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      repaintFlags = FLAG_MASK_LOW;
      break;
    case STATE_SELECT:
      if (keyCode != 0) {
        keyCode = 0;
        stageState = STATE_TRANSITION;
      }
      break;
    case STATE_TRANSITION:
      recordScore(totalScore, level);
      if (newRecordRank != 0) {
        changeScreen(SCREEN_RANKING, 0);
      } else {
        changeScreen(SCREEN_MENU, 0);
      }
      return;
    }
    graphics.drawImage(menuImage, 4, 0, 16 | 4);
  }

  /**
   * Mode 1 shows the stage's intro panel: one panel for the bonus indices 3, 8 and 13, another for
   * index 14, and otherwise a panel with the two-digit stage number cut from 8 pixel wide digits
   * in etcImage2. For example, index 11 shows 12 from source x 8 and 16. Modes 2 and 3 add the
   * later panels of the intro sequence.
   */
  public void drawStageBoard(Graphics graphics, int mode) {
    drawStageTop(graphics);
    graphics.setColor(0x3cc1ec);
    graphics.fillRect(4, 26, clipWidth, clipHeight);
    if (mode == MODE_ONE) {
      switch (stageIndex) {
      case 3:
      case 8:
      case 13:
        drawImageRegion(graphics, etcImage, 36, 50, 2, 1, 48, 31);
        break;
      case 14:
        drawImageRegion(graphics, messageImage, 23, 50, 0, 39, 74, 36);
        break;
      default:
        drawImageRegion(graphics, messageImage, 22, 55, 0, 0, 76, 38);
        drawImageRegion(graphics, etcImage2, 51, 78, (stageIndex + 1) / 10 * 8, 0, 8, 13);
        drawImageRegion(graphics, etcImage2, 60, 78, (stageIndex + 1) % 10 * 8, 0, 8, 13);
        break;
      }
    } else if (mode == 2) {
      drawImageRegion(graphics, etcImage, 24, 60, 3, 36, 72, 18);
    } else if (mode == 3) {
      drawImageRegion(graphics, etcImage, 24, 60, 3, 36, 72, 18);
      drawImageRegion(graphics, etcImage, 36, 85, 18, 55, 47, 19);
    }
  }

  /**
   * Runs between stages. STATE_MENU either ends the game when no lives are left, or advances
   * stageIndex and goes to the ending after index 14. Otherwise it resets the per-stage counters
   * and sets the time limit: 60 s for indices 0 to 3, 50 s for 4 to 8, 40 s for 9 to 13 and 30 s
   * for 14. Three intro steps of about 2, 2 and 1 s follow, and any key skips to STATE_TRANSITION.
   */
  public void drawStageScreen(Graphics graphics) {
    int mode = 0;
    switch (stageState) {
    case STATE_MENU:
      // screenId is set here without calling changeScreen. stageState stays STATE_MENU, which is
      // the step the next screen starts from.
      if (remainingLives <= 0) {
        recordScore(totalScore, level);
        if (newRecordRank != 0) {
          screenId = SCREEN_RANKING;
        } else {
          screenId = SCREEN_MENU;
        }
        return;
      }
      stageIndex++;
      if (stageIndex > 14) {
        stageIndex = -1;
        screenId = STATE_ENDING;
        return;
      }
      stageState = STATE_CHECK;
      if (messageImage == null || etcImage == null) {
        try {
          messageImage = Image.createImage("/stage_etc1.png");
          etcImage = Image.createImage("/stage_etc2.png");
          etcImage2 = Image.createImage("/stage_etc3.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      repaintFlags = FLAG_MASK_LOW;
      correctCount = 0;
      pendingMisses = 0;
      elapsedSeconds = 0L;
      stageElapsed = 0L;
      // A game started from the menu begins at level 0 and stageIndex -1, and each stage raises
      // both by one, so level ends up as stageIndex + 1. recordScore stores this value beside the
      // score.
      level++;
      if (stageIndex <= 3) {
        timeLimit = TIMER_MAX;
      } else if (stageIndex <= 8) {
        timeLimit = 50;
      } else if (stageIndex <= 13) {
        timeLimit = 40;
      } else {
        timeLimit = TIMER_SECONDS;
      }
      break;
    case STATE_TRANSITION:
      // Lives and scores are reset only when entering the first stage, so they carry over between
      // all later stages.
      if (stageIndex == 0) {
        remainingLives = 5;
        totalScore = 0;
        stageScore = 0;
        timeBonus = 0;
        level = 1;
      }
      // stages 3, 8 and 13 are followed by the card bonus game
      if (stageIndex == 3 || stageIndex == 8 || stageIndex == 13) {
        screenId = 4;
      } else {
        screenId = 3;
      }
      changeScreen(screenId, 0);
      return;
    case STATE_CHECK:
      mode = 1;
      if (isDelayOver(2003)) {
        stageState = STATE_HINT;
        repaintFlags = FLAG_MASK_LOW;
      }
      if (keyCode != 0) {
        stageState = STATE_TRANSITION;
      }
      break;
    case STATE_HINT:
      mode = 2;
      if (isDelayOver(1999)) {
        stageState = STATE_FINAL;
        repaintFlags = FLAG_MASK_LOW;
      }
      if (keyCode != 0) {
        stageState = STATE_TRANSITION;
      }
      break;
    case STATE_FINAL:
      mode = 3;
      if (isDelayOver(1001)) {
        stageState = STATE_TRANSITION;
      }
      if (keyCode != 0) {
        stageState = STATE_TRANSITION;
      }
      break;
    }
    keyCode = 0;
    drawStageBoard(graphics, mode);
    repaintFlags = 0;
  }

  /**
   * Needs both picks set. It compares their symbols, and matchCount reaching 9 means all nine
   * pairs are found.
   */
  public int checkMatch() {
    if (cardSymbols[secondPick] == cardSymbols[firstPick]) {
      matchCount++;
      return 1;
    }
    return 0;
  }

  public void updateCardPick(Graphics graphics) {
    // Pressing send while a mismatched pair is face up turns the pair back immediately instead of
    // waiting for flipTimer.
    if (matchState == MATCH_SHOWING_PAIR && keyCode == KEY_CODE_SEND) {
      flipTimer = 0;
      matchState = MATCH_WAITING;
      cardFlipped[firstPick] = false;
      cardFlipped[secondPick] = false;
      redrawCards(graphics, firstPick, secondPick, -1, -1);
      firstPick = -1;
      secondPick = -1;
    }
    // After the send shortcut above, this branch still runs in the same call, so that press both
    // hides the pair and picks the card under the cursor.
    if (matchState == MATCH_WAITING) {
      // Cursor to card index: col = (x - 10) / 20, row = (y - 54) / 29, and index = row * 6 + col.
      // For example, cursor (50, 83) gives col 2, row 1, card 8.
      int col = (cursorX - 10) / 20;
      int index = (cursorY - 54) / 29 * 6 + col;
      // A face-up card is ignored and does not count as a pick, so the same card cannot be chosen
      // twice.
      if (!cardFlipped[index]) {
        pickCount++;
        if (pickCount == 1) {
          cardFlipped[index] = true;
          firstPick = index;
          secondPick = -1;
          redrawCards(graphics, firstPick, -1, -1, -1);
        } else if (pickCount == 2) {
          cardFlipped[index] = true;
          secondPick = index;
          redrawCards(graphics, secondPick, -1, -1, -1);
          if (checkMatch() != 0) {
            firstPick = -1;
            secondPick = -1;
          } else {
            matchState = MATCH_SHOWING_PAIR;
            flipTimer = 0;
          }
          pickCount = 0;
        }
      }
    } else if (matchState == MATCH_SHOWING_PAIR) {
      // flipTimer counts paint frames, not milliseconds, so an unmatched pair stays face up for 26
      // frames.
      flipTimer++;
      if (flipTimer > 25) {
        matchState = MATCH_WAITING;
        cardFlipped[firstPick] = false;
        cardFlipped[secondPick] = false;
        redrawCards(graphics, firstPick, secondPick, -1, -1);
        firstPick = -1;
        secondPick = -1;
      }
    }
  }

  /**
   * Redraws up to two cards by index, where -1 means none. A non-negative x and y replace first
   * with the card under that cursor position, using the same mapping as updateCardPick.
   */
  public void redrawCards(Graphics graphics, int first, int second, int x, int y) {
    if (x >= 0 && y >= 0) {
      int col = (x - 10) / 20;
      first = (y - 54) / 29 * 6 + col;
    }
    if (first >= 0) {
      drawCard(graphics, first, cardFlipped[first]);
    }
    if (second >= 0) {
      drawCard(graphics, second, cardFlipped[second]);
    }
  }

  /**
   * First fills the 12 by 12 cursor cell at (10 + col * 20, 54 + row * 29) with the background
   * colour. It then draws the 16 by 22 card at (2 + col * 20, 37 + row * 29): the back from source
   * x 0, or a face from source x 16 + symbol * 16.
   */
  public void drawCard(Graphics graphics, int index, boolean faceUp) {
    fillBox(graphics, 10 + index % 6 * 20, 54 + index / 6 * 29, 12, 12, 0x3cc1ec);
    if (faceUp) {
      int symbol
        = cardSymbols[index];
      drawImageRegion(graphics, menuImage, 2 + index % 6 * 20, 37 + index / 6 * 29, 16 + symbol % 9 * 16, 0, 16, 22);
    } else {
      drawImageRegion(graphics, menuImage, 2 + index % 6 * 20, 37 + index / 6 * 29, 0, 0, 16, 22);
    }
  }

  /**
   * Redraws the whole bonus board every frame: the header, the background and all 18 cards, then
   * the cursor and any message panel. Keys are read only in STATE_SELECT. Each press moves the
   * cursor one card, 20 pixels across or 29 down, and it is clamped to the 6 by 3 grid.
   */
  public void drawStageHud(Graphics graphics) {
    int mode = 0;
    drawStageTop(graphics);
    fillBox(graphics, ZERO_OFFSET, 26, clipWidth, clipHeight, 0x3cc1ec);
    for (int index = 0; index < 18; index++) {
      drawCard(graphics, index, cardFlipped[index]);
    }
    if (stageState == STATE_SELECT)
      switch (keyCode) {
      case KEY_CODE_SEND:
      case KEY_DIGIT_5:
        mode = 1;
        break;
      case KEY_CODE_UP:
      case KEY_DIGIT_2:
        cursorY -= 29;
        break;
      case KEY_CODE_DOWN:
      case KEY_DIGIT_8:
        cursorY += 29;
        break;
      case KEY_CODE_LEFT:
      case KEY_DIGIT_4:
        cursorX -= 20;
        break;
      case KEY_CODE_RIGHT:
      case KEY_DIGIT_6:
        cursorX += 20;
        break;
      }
    if (cursorX < 10) {
      cursorX = 10;
    } else if (cursorX > 110) {
      cursorX = 110;
    }
    if (cursorY < 54) {
      cursorY = 54;
    } else if (cursorY > 112) {
      cursorY = 112;
    }
    // While a mismatched pair is showing, this runs every frame so its timer advances. While
    // waiting, it runs only on a pick press.
    if (matchState == MATCH_SHOWING_PAIR || matchState == MATCH_WAITING && mode != 0) {
      updateCardPick(graphics);
    }
    if (prevCursorY != cursorY || prevCursorX != cursorX) {
      redrawCards(graphics, -1, -1, prevCursorX, prevCursorY);
      prevCursorX = cursorX;
      prevCursorY = cursorY;
    }
    drawCursorSprite(graphics);
    if ((repaintFlags & FLAG_BLINK) == FLAG_BLINK) {
      drawImageRegion(graphics, messageImage, 22, 60, 0, 21, 75, 21);
    }
    if ((repaintFlags & FLAG_FLASH_A) == FLAG_FLASH_A) {
      drawImageRegion(graphics, messageImage, 18, 60, 0, ZERO_OFFSET, 84, 21);
    }
    if (stageState == SCREEN_PAUSE) {
      // The cards are redrawn every frame, so the pause bar is too.
      repaintFlags |= FLAG_CLEAR;
      drawBottomMenu(graphics);
    }
  }

  /**
   * Starts with each symbol 0 to 8 on two cards, then swaps every card with a random one. Swaps
   * keep the same set of values, so each symbol stays on exactly two cards. It also resets the
   * pick state for a new round.
   */
  public void shuffleCards() {
    int[] picks = new int[18];
    for (int i = 0; i < 18; i++) {
      cardSymbols[i] = i % 9;
      cardFlipped[i] = false;
    }
    Random random = new Random(System.currentTimeMillis());
    for (int i = 0; i < 18; i++) {
      // The absolute remainder lies from 0 to 23, and the later % 18 folds it into a card index.
      int pick = random.nextInt() % 24;
      if (pick < 0) pick = -pick;
      picks[i] = pick;
    }
    for (int i = 0; i < 18; i++) {
      int target = picks[i] % 18;
      int temp = cardSymbols[i];
      cardSymbols[i] = cardSymbols[target];
      cardSymbols[target] = temp;
    }
    matchState = MATCH_WAITING;
    matchCount = 0;
    firstPick = -1;
    secondPick = -1;
    pickCount = 0;
  }

  /**
   * A time-out leads to step 9, which shows the FLAG_FLASH_A message for about 2 s. Finding all 9
   * pairs leads to step 10, which shows FLAG_BLINK after 1 s and grants one life after 2 s; step
   * 11 then waits about 2 s. Both paths end in STATE_TRANSITION, back to the stage intro for the
   * next index.
   */
  public void updateBonusStage(Graphics graphics) {
    if (stageState != SCREEN_PAUSE && stageState != STATE_MENU && stageState != STATE_TRANSITION) {
      openPause();
    }
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      // On a fresh entry and on a return from the controls screen, changeScreen has dropped both
      // images, so both are reloaded here.
      if (menuImage == null && messageImage == null) {
        try {
          menuImage = Image.createImage("/bonus_card.png");
          messageImage = Image.createImage("/bonus_msg.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      // As in the spot stage, a nonzero pendingMode restores the paused step and its clock without
      // reshuffling the cards.
      if (pendingMode == 0) {
        cursorX = 10;
        prevCursorX = 10;
        cursorY = 54;
        prevCursorY = 54;
        startTime = nowTime = System.currentTimeMillis();
        elapsedSeconds = 0L;
        stageElapsed = 0L;
        shuffleCards();
      } else {
        pendingMode = 0;
        stageState = savedState;
        long elapsedDelta = nowTime - startTime;
        nowTime = System.currentTimeMillis();
        startTime = nowTime - elapsedDelta;
      }
      repaintFlags = FLAG_MASK_LOW;
      break;
    case STATE_SELECT:
      nowTime = System.currentTimeMillis();
      elapsedSeconds = (nowTime - startTime) / 1000L;
      if (elapsedSeconds != lastElapsed) {
        lastElapsed = elapsedSeconds;
        repaintFlags |= FLAG_ONE;
      }
      // elapsedSeconds counts whole seconds, so the time-out comes once it exceeds timeLimit, one
      // second after the shown timer reaches zero.
      if (elapsedSeconds > timeLimit) {
        startTime = nowTime = System.currentTimeMillis();
        stageState = 9;
        break;
      }
      if (matchCount == 9) {
        startTime = nowTime = System.currentTimeMillis();
        stageState = 10;
      }
      break;
    case STATE_TRANSITION:
      changeScreen(5, 0);
      return;
    case 9:
      // time is up
      repaintFlags |= FLAG_FLASH_A;
      if (isDelayOver(2004)) {
        stageState = STATE_TRANSITION;
      }
      break;
    case 10:
      // all pairs found: award an extra life
      nowTime = System.currentTimeMillis();
      stageElapsed = (nowTime - startTime) / 1000L;
      // Step 11 is entered in the same frame the life is added, so the life is granted only once.
      if (nowTime - startTime > 2000L) {
        remainingLives++;
        repaintFlags |= FLAG_TWO;
        stageState = 11;
        startTime = nowTime = System.currentTimeMillis();
        break;
      }
      if (nowTime - startTime > 1000L) {
        repaintFlags |= FLAG_BLINK;
      }
      break;
    case 11:
      if (isDelayOver(2003)) {
        stageState = STATE_TRANSITION;
      }
      break;
    case SCREEN_PAUSE:
      handleBottomMenu();
      break;
    }
    // Help or end game in the pause bar leaves the stage and drops its images: nothing to draw.
    if (menuImage != null) drawStageHud(graphics);
    repaintFlags = 0;
    // Clearing keyCode every frame makes each press act once in the bonus round, unlike the spot
    // stage.
    keyCode = 0;
  }

  // Draws a region of an image, clipped to the 120 pixel wide play area.
  public void drawImageRegion(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height) {
    // The clip is narrowed to the visible part of the region. For example, x -5 with width 20
    // clips from screen x 4 with width 15, and x 110 with width 20 clips from 114 with width 10.
    if (x < 0 && x + width > 120) {
      graphics.setClip(4, 0 + y, 120, height);
    } else if (x < 0) {
      graphics.setClip(4, 0 + y, width + x, height);
    } else if (x + width > 120) {
      graphics.setClip(4 + x, 0 + y, 120 - x, height);
    } else {
      graphics.setClip(4 + x, 0 + y, width, height);
    }
    graphics.drawImage(image, 4 + x - offsetX, 0 + y - offsetY, 16 | 4);
    graphics.setClip(4, 0, 120, 160);
  }

  // show != 0 draws the cursor at its position, otherwise restores the picture under its previous position
  public void drawPickCursor(Graphics graphics, int show) {
    int width = 12;
    int height = 12;
    // The square is narrowed so it stops at x 58, the gap before the right picture, and at y 128,
    // the picture's bottom: cursorX 50 gives width 8. Restoring copies from the picture image at
    // (x - 1, y - 26), the reverse of the left picture's placement at (1, 26).
    if (show != 0) {
      if (cursorX >= 46) width = 12 - (cursorX - 46);
      if (cursorY >= 116) height = 12 - (cursorY - 116);
      drawImageRegion(graphics, panImage, cursorX, cursorY, 33, 0, width, height);
    } else {
      if (prevCursorX >= 46) width = 12 - (prevCursorX - 46);
      if (prevCursorY >= 116) height = 12 - (prevCursorY - 116);
      drawImageRegion(graphics, menuImage, prevCursorX, prevCursorY, prevCursorX - 1, prevCursorY - 28 + 2, width, height);
    }
  }

  /**
   * The cursor is the 12 by 12 cell at source x 33 of panXO.png. Source x 0, 12 and 22 hold the
   * found, miss and hint marks.
   */
  public void drawCursorSprite(Graphics graphics) {
    drawImageRegion(graphics, panImage, cursorX, cursorY, 33, 0, 12, 12);
  }

  /**
   * Restores the picture under a 12 by 12 square placed 4 left and 5 up from the mark centre, then
   * draws the found mark on it.
   */
  public void drawFoundMark(Graphics graphics, int x, int y, int visible) {
    drawImageRegion(graphics, menuImage, x - 4, y - 5, x - 4 - 1, y - 28 - 3, 12, 12);
    drawImageRegion(graphics, panImage, x - 4, y - 5, 0, 0, 12, 12);
  }

  /**
   * The same mark on the right picture, 61 pixels further right: (x - 4) + 61 = x + 57.
   */
  public void drawFoundMarkRight(Graphics graphics, int x, int y, int visible) {
    drawImageRegion(graphics, panImage, x + 57, y - 5, 0, 0, 12, 12);
  }

  /**
   * visible 0 only restores the picture, which is how an expired miss mark is erased.
   */
  public void drawMissMark(Graphics graphics, int x, int y, int visible) {
    drawImageRegion(graphics, menuImage, x - 4, y - 5, x - 4 - 1, y - 28 - 3, 10, 10);
    if (visible != 0) {
      drawImageRegion(graphics, panImage, x - 4, y - 5, 12, 0, 10, 10);
    }
  }

  /**
   * frame alternates between 0 and 1 every 500 ms in drawSpotStage. Frame 0 restores the left
   * picture and frame 1 draws the mark, so the hint blinks. On the right side, drawSpotStage
   * restores the area before each call.
   */
  public void drawHintMarkLeft(Graphics graphics, int x, int y, int frame) {
    if (frame == 0) {
      drawImageRegion(graphics, menuImage, x - 4, y - 5, x - 4 - 1, y - 28 - 3, 11, 11);
    } else {
      drawImageRegion(graphics, panImage, x - 4, y - 5, 22, 0, 11, 11);
    }
  }

  public void drawHintMarkRight(Graphics graphics, int x, int y, int frame) {
    if (frame != 0) {
      drawImageRegion(graphics, panImage, x + 57, y - 5, 22, 0, 11, 11);
    }
  }

  /**
   * Needs layout.png loaded. It draws the header, the stage number from 6 pixel digits, the
   * separator between the pictures, one 3 pixel step per life, the remaining time, the time bar
   * and one icon per found difference.
   */
  public void drawStageTop(Graphics graphics) {
    if (layoutImage == null) return;
    drawImageRegion(graphics, layoutImage, 0, 0, 0, 0, 120, 26);
    drawImageRegion(graphics, layoutImage, 73, 1, (stageIndex + 1) / 10 * 6, 26, 6, 7);
    drawImageRegion(graphics, layoutImage, 81, 1, (stageIndex + 1) % 10 * 6, 26, 6, 7);
    drawImageRegion(graphics, layoutImage, 58, 26, 120, 0, 4, 52);
    drawImageRegion(graphics, layoutImage, 58, 78, 120, 0, 4, 52);
    drawImageRegion(graphics, layoutImage, 89, 9, 89, 9, 29, 7);
    for (int life = 0; life < remainingLives; life++) {
      drawImageRegion(graphics, layoutImage, 89 + life * 3, 12, 109, 26, 8, 6);
    }
    // elapsedSeconds is clamped to 0 to timeLimit, so the digits and the bar stay in range. For
    // example, 47 s left shows digits from source x 24 and 42 on row 39.
    long elapsed = elapsedSeconds;
    if (elapsed < 0L) {
      elapsed = 0L;
    } else if (elapsed > timeLimit) {
      elapsed = timeLimit;
    }
    int remaining = timeLimit - (int) elapsed;
    drawImageRegion(graphics, layoutImage, 9, 9, remaining / 10 * 6, 39, 6, 10);
    drawImageRegion(graphics, layoutImage, 17, 9, remaining % 10 * 6, 39, 6, 10);
    // The bar grows leftwards from x 120 as time passes: 30 of 60 s gives 90 * 30 / 60 = 45
    // pixels, drawn from x 75 with source x 45.
    int barWidth = 90 * (int) elapsed / timeLimit;
    if (barWidth > 0) {
      drawImageRegion(graphics, layoutImage, 120 - barWidth, 19, 90 - barWidth, 35, barWidth, 4);
    }
    // One 9 pixel icon per found difference, placed 10 pixels apart going left from x 76.
    for (int mark = 0; mark < correctCount; mark++) {
      drawImageRegion(graphics, layoutImage, 76 - mark * 10, 9, 100 - mark * 10, 26, 9, 9);
    }
  }

  /**
   * Shows logo.png. The right soft key exits the MIDlet, and any other key goes to the main menu.
   */
  public void drawLogoScreen(Graphics graphics) {
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      if (menuImage == null) {
        try {
          menuImage = Image.createImage("/logo.png");
        } catch (Exception e) {
          System.out.println(e);
        }
      }
      repaintFlags = FLAG_MASK_LOW;
      break;
    case STATE_SELECT:
      if (keyCode != 0) {
        if (keyCode == KEY_CODE_SOFT_RIGHT) {
          exitApp();
          keyCode = 0;
          return;
        }
        stageState = STATE_TRANSITION;
        keyCode = 0;
      }
      break;
    case STATE_TRANSITION:
      changeScreen(SCREEN_MENU, 0);
      return;
    }
    graphics.setColor(0);
    graphics.drawRect(3, -1, 121, 161);
    graphics.drawImage(menuImage, 4, 0, 16 | 4);
  }

  /**
   * Draws nothing in frames where repaintFlags is 0. Both pictures come from the same image, at x
   * 1 and x 62, and the five difference patches are pasted only on the right one, so the cursor
   * moves over the unchanged left copy.
   */
  public void drawSpotStage(Graphics graphics) {
    if (menuImage != null && repaintFlags != 0) {
      drawStageTop(graphics);
      drawImageRegion(graphics, menuImage, 1, 26, 0, 0, 57, 102);
      drawImageRegion(graphics, menuImage, 62, 26, 0, 0, 57, 102);
      for (int spot = 0; spot < 5; spot++) {
        drawImageRegion(graphics, menuImage, spriteX[stageId][spot] + 62, spriteY[stageId][spot] + 26 + 0, spriteOffsetX[stageId][spot], spriteFrame[stageId][spot],
          spriteW[stageId][spot], spriteH[stageId][spot]);
      }
      // Erases the cursor at its old place before the marks and borders are drawn; the cursor is
      // drawn again last, at its new place.
      drawPickCursor(graphics, 0);
      if (markX[5] != -1) {
        drawMissMark(graphics, markX[5], markY[5], 1);
      }
      // A miss mark whose timer has run out is erased and its slot freed. FLAG_HINT_MASK keeps the
      // drawing going on the next frame.
      if (markX[5] != -1 && hitFlashTimer == 0) {
        drawMissMark(graphics, markX[5], markY[5], 0);
        markY[5] = -1;
        markX[5] = -1;
        repaintFlags |= FLAG_HINT_MASK;
      }
      // After a time-out or game over, the right-picture area under each revealed hint is restored
      // and its patch redrawn before the blinking marks. In those steps stageElapsed is in
      // milliseconds, so the frame flips every 500 ms.
      if (stageState != STATE_MENU && stageState != STATE_SELECT) {
        for (int spot = 0; spot < 5; spot++) {
          drawImageRegion(graphics, menuImage, hintX[spot] + 58, hintY[spot] - 5, hintX[spot] - 4, hintY[spot] - 28 - 3, 11, 11);
        }
        for (int spot = 0; spot < 5; spot++) {
          drawImageRegion(graphics, menuImage, spriteX[stageId][spot] + 62, spriteY[stageId][spot] + 26 + 0, spriteOffsetX[stageId][spot], spriteFrame[stageId][spot],
            spriteW[stageId][spot], spriteH[stageId][spot]);
          if (hintX[spot] != -1) {
            drawHintMarkLeft(graphics, hintX[spot], hintY[spot], (int)(stageElapsed / 500L % 2L));
            drawHintMarkRight(graphics, hintX[spot], hintY[spot], (int)(stageElapsed / 500L % 2L));
          }
        }
      }
      for (int spot = 0; spot < 5; spot++) {
        if (markX[spot] != -1) {
          drawFoundMark(graphics, markX[spot], markY[spot], 1);
          drawFoundMarkRight(graphics, markX[spot], markY[spot], 1);
        }
      }
      drawImageRegion(graphics, layoutImage, 0, 26, 120, 0, 1, 52);
      drawImageRegion(graphics, layoutImage, 0, 78, 120, 0, 1, 52);
      drawImageRegion(graphics, layoutImage, 119, 26, 120, 0, 1, 52);
      drawImageRegion(graphics, layoutImage, 119, 78, 120, 0, 1, 52);
      drawImageRegion(graphics, layoutImage, 58, 26, 120, 0, 4, 52);
      drawImageRegion(graphics, layoutImage, 58, 78, 120, 0, 4, 52);
      drawImageRegion(graphics, layoutImage, 0, 128, 0, 49, 120, 3);
      drawImageRegion(graphics, layoutImage, 0, 129, 0, 49, 120, 3);
      drawImageRegion(graphics, layoutImage, 0, 130, 0, 49, 120, 3);
      drawImageRegion(graphics, layoutImage, 0, 131, 0, 49, 120, 3);
      prevCursorY = cursorY;
      prevCursorX = cursorX;
      drawPickCursor(graphics, 1);
      if ((repaintFlags & FLAG_BLINK) == FLAG_BLINK) {
        drawImageRegion(graphics, messageImage, 33, 60, 0, 0, 53, 37);
      }
      if ((repaintFlags & FLAG_FLASH_A) == FLAG_FLASH_A) {
        drawImageRegion(graphics, messageImage, 23, 60, 1, 38, 74, 39);
      }
      if ((repaintFlags & FLAG_FLASH_B) == FLAG_FLASH_B) {
        drawImageRegion(graphics, messageImage, 18, 60, 0, 78, 83, 37);
      }
      graphics.setColor(0x2b1faa);
      graphics.fillRect(4, 131, 120, 160);
      if (stageState == SCREEN_PAUSE) {
        drawBottomMenu(graphics);
      }
    }
  }

  // Marks the difference under the cursor as found, or records a miss and costs a life.
  public void checkSpotHit() {
    for (int spot = 0; spot < 5; spot++) {
      if (markX[spot] == -1) {
        int left = spriteX[stageId][spot] + 1;
        int top = spriteY[stageId][spot] + 26 + 0;
        int right = left + spriteW[stageId][spot];
        int bottom = top + spriteH[stageId][spot];
        // Hits are tested in left-picture coordinates with strict bounds. Example: spriteX 21,
        // spriteY 0, size 14 by 18 gives the box 22 to 36 by 26 to 44, so cursor (30, 35) hits and
        // marks the centre (29, 35).
        if (cursorX > left && cursorX < right && cursorY > top && cursorY < bottom) {
          markX[spot] = left + (right - left) / 2;
          markY[spot] = top + (bottom - top) / 2;
          repaintFlags = repaintFlags | FLAG_SIXTEEN | FLAG_FOUR;
          correctCount++;
          return;
        }
      }
    }
    // Reached when no unfound difference contains the cursor, including a press on a difference
    // already found. The press counts as a miss and costs a life.
    markX[5] = cursorX;
    markY[5] = cursorY;
    if (markY[5] < 31) markY[5] = 31;
    hitFlashTimer = 1;
    repaintFlags |= FLAG_TWO;
    remainingLives--;
  }

  // Places hint marks on every difference that was not found.
  public void revealHints() {
    for (int spot = 0; spot < 5; spot++) {
      if (markX[spot] == -1) {
        int left = spriteX[stageId][spot] + 1;
        int top = spriteY[stageId][spot] + 26 + 0;
        int right = left + spriteW[stageId][spot];
        int bottom = top + spriteH[stageId][spot];
        hintX[spot] = left + (right - left) / 2;
        hintY[spot] = top + (bottom - top) / 2;
        // The clamp keeps the mark's top-left corner, 4 left and 5 up of the centre, at x 4 or
        // more and y 28 or more, inside the left picture.
        if (hintX[spot] < 8) hintX[spot] = 8;
        if (hintY[spot] < 33) hintY[spot] = 33;
      }
    }
  }

  /**
   * Because updateSpotStage never clears keyCode, a held direction key moves the cursor 3 pixels
   * every frame. The fire keys clear keyCode first, so one press tests one hit. The cursor is
   * clamped to x 3 to 53 and y 28 to 123, over the left picture, and 1 is returned when it moved.
   */
  public int handleSpotInput() {
    switch (keyCode) {
    case KEY_CODE_SEND:
    case KEY_DIGIT_5:
      keyCode = 0;
      checkSpotHit();
      break;
    case KEY_CODE_RIGHT:
    case KEY_DIGIT_6:
      cursorX += 3;
      break;
    case KEY_CODE_LEFT:
    case KEY_DIGIT_4:
      cursorX -= 3;
      break;
    case KEY_CODE_DOWN:
    case KEY_DIGIT_8:
      cursorY += 3;
      break;
    case KEY_CODE_UP:
    case KEY_DIGIT_2:
      cursorY -= 3;
      break;
    }
    if (cursorX > 53) {
      cursorX = 53;
    } else if (cursorX < 3) {
      cursorX = 3;
    }
    if (cursorY < 28) {
      cursorY = 28;
    } else if (cursorY > 123) {
      cursorY = 123;
    }
    if (prevCursorY == cursorY && prevCursorX == cursorX) return 0;
    repaintFlags |= FLAG_HINT_MASK;
    return 1;
  }

  /**
   * After play, step 4 is a cleared stage, step 5 a time-out, step 6 game over and step 7 the
   * result panel. All of them end in STATE_TRANSITION, which returns to the stage intro.
   */
  public void updateSpotStage(Graphics graphics) {
    if (stageState != SCREEN_PAUSE) {
      if (stageState != STATE_MENU && stageState != STATE_TRANSITION) {
        openPause();
      }
      // openPause clears keyCode when it opens the bar, so this soft-key exit to the menu only
      // fires in STATE_MENU and STATE_TRANSITION, where openPause is skipped.
      if (keyCode == KEY_CODE_SOFT_RIGHT || keyCode == KEY_CODE_SOFT_LEFT) {
        changeScreen(SCREEN_MENU, 0);
        keyCode = 0;
        return;
      }
    }
    switch (stageState) {
    case STATE_MENU:
      stageState = STATE_SELECT;
      if (menuImage == null) {
        // stageOrder maps the stage index to a picture, and stageNumbers maps that picture to its
        // file. stageId is set only here, alongside the image load.
        int order = stageOrder[stageIndex];
        int number = stageNumbers[order];
        try {
          menuImage = Image.createImage(new StringBuffer().append("/").append(number).append(".png").toString());
          messageImage = Image.createImage("/stage_msg.png");
        } catch (Exception e) {
          System.out.println(new StringBuffer().append("Image Loading : ").append(e).toString());
        }
        stageId = stageOrder[stageIndex];
      }
      // A nonzero pendingMode means the player is returning from the controls screen opened from
      // the pause menu. The saved step is restored and the marks and cursor are kept, instead of
      // restarting the stage, and startTime is shifted as on resuming, so the time spent paused
      // and on that screen does not count.
      if (pendingMode == 0) {
        try {
          for (int i = 0; i < 6; i++) {
            markY[i] = -1;
            markX[i] = -1;
          }
          for (int i = 0; i < 5; i++) {
            hintY[i] = -1;
            hintX[i] = -1;
          }
        } catch (Exception e) {
          System.out.println(new StringBuffer().append("PRO_START ").append(e).toString());
        }
        cursorX = 25;
        prevCursorX = 25;
        cursorY = 50;
        prevCursorY = 50;
        hitFlashTimer = 0;
        correctCount = 0;
        pendingMisses = 0;
        keyCode = 0;
        startTime = nowTime = System.currentTimeMillis();
        elapsedSeconds = 0L;
        stageElapsed = 0L;
      } else {
        pendingMode = 0;
        stageState = savedState;
        long elapsedDelta = nowTime - startTime;
        nowTime = System.currentTimeMillis();
        startTime = nowTime - elapsedDelta;
      }
      repaintFlags = FLAG_MASK_LOW;
      break;
    case STATE_SELECT:
      handleSpotInput();
      nowTime = System.currentTimeMillis();
      elapsedSeconds = (nowTime - startTime) / 1000L;
      if (elapsedSeconds != lastElapsed) {
        lastElapsed = elapsedSeconds;
        repaintFlags |= FLAG_ONE;
      }
      // Each unfound difference costs a life: with 3 found, 2 lives are lost. If that leaves none,
      // the check below switches to step 6 instead.
      if (elapsedSeconds > timeLimit) {
        // time is up: every missed difference costs a life
        startTime = nowTime = System.currentTimeMillis();
        elapsedSeconds = timeLimit;
        revealHints();
        stageState = 5;
        remainingLives -= 5 - correctCount;
        repaintFlags |= FLAG_TWO;
      } else if (correctCount == 5) {
        startTime = nowTime = System.currentTimeMillis();
        stageState = 4;
      }
      // Checked after the time-out and clear tests, so a miss or time-out that uses up the last
      // life overrides them and goes to step 6.
      if (remainingLives <= 0) {
        startTime = nowTime = System.currentTimeMillis();
        revealHints();
        stageState = 6;
      }
      break;
    case 4:
      nowTime = System.currentTimeMillis();
      stageElapsed = (nowTime - startTime) / 1000L;
      // stageElapsed is whole seconds in this step, so the result comes after 4 s. The FLAG_BLINK
      // message appears after 1 s.
      if (stageElapsed > 3L) {
        startTime = nowTime = System.currentTimeMillis();
        stageState = 7;
        drawStageResult(graphics);
        break;
      }
      if (nowTime - startTime > 1000L && (repaintFlags & FLAG_BLINK) != FLAG_BLINK) {
        repaintFlags |= FLAG_BLINK;
      }
      break;
    // stageElapsed is milliseconds here. For 5 s the hint flags force a redraw every frame so the
    // hints blink; after that the FLAG_FLASH_A message shows, and at 7 s the result step begins.
    case 5:
      nowTime = System.currentTimeMillis();
      stageElapsed = nowTime - startTime;
      if (stageElapsed > 7000L) {
        stageState = 7;
        drawStageResult(graphics);
        startTime = nowTime = System.currentTimeMillis();
        break;
      }
      if (nowTime - startTime > 5000L) {
        if ((repaintFlags & FLAG_FLASH_A) != FLAG_FLASH_A) {
          repaintFlags |= FLAG_FLASH_A;
        }
        break;
      }
      repaintFlags = repaintFlags | FLAG_ONETWENTYEIGHT | FLAG_EIGHT | FLAG_SIXTEEN;
      break;
    // Same timing as step 5, with the FLAG_FLASH_B message. It skips the result and goes straight
    // to the stage intro, which finds no lives left and ends the game.
    case 6:
      nowTime = System.currentTimeMillis();
      stageElapsed = nowTime - startTime;
      if (stageElapsed > 7000L) {
        stageState = STATE_TRANSITION;
        startTime = nowTime = System.currentTimeMillis();
        break;
      }
      if (nowTime - startTime > 5000L) {
        if ((repaintFlags & FLAG_FLASH_B) != FLAG_FLASH_B) {
          repaintFlags |= FLAG_FLASH_B;
        }
        break;
      }
      repaintFlags = repaintFlags | FLAG_ONETWENTYEIGHT | FLAG_EIGHT | FLAG_SIXTEEN;
      break;
    // Holds the result panel for 3 s. drawStageResult drew it once, on entry.
    case 7:
      nowTime = System.currentTimeMillis();
      if (nowTime - startTime > 3000L) {
        stageState = STATE_TRANSITION;
      }
      break;
    // Drops this stage's images and goes to the stage intro. screenId is set directly, so the
    // intro starts at its STATE_MENU step.
    case STATE_TRANSITION:
      if (menuImage != null) menuImage = null;
      if (messageImage != null) messageImage = null;
      if (etcImage != null) etcImage = null;
      if (etcImage2 != null) etcImage2 = null;
      stageState = STATE_MENU;
      screenId = 5;
      break;
    case SCREEN_PAUSE:
      handleBottomMenu();
      break;
    }
    // A miss starts the timer at 1. Frame 2 sets FLAG_THIRTYTWO; after frame 30 the timer stops
    // and drawSpotStage erases the miss mark.
    if (hitFlashTimer != 0) {
      hitFlashTimer++;
      if (hitFlashTimer == 2) {
        repaintFlags |= FLAG_THIRTYTWO;
      } else if (hitFlashTimer > 30) {
        hitFlashTimer = 0;
        repaintFlags |= FLAG_SIXTYFOUR;
      }
    }
    drawSpotStage(graphics);
    repaintFlags = 0;
  }

  /**
   * All game state advances here, once per repaint, because each screen handler both updates its
   * state and draws. Screen 6 ends the MIDlet in the same way as exitApp.
   */
  public void paint(Graphics graphics) {
    switch (screenId) {
    case 1:
      drawLogoScreen(graphics);
      break;
    case 3:
      updateSpotStage(graphics);
      break;
    case 4:
      updateBonusStage(graphics);
      break;
    case 5:
      drawStageScreen(graphics);
      break;
    case 6:
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
      midlet = null;
      break;
    case 7:
      drawEnding(graphics);
      break;
    case SCREEN_MENU:
      drawGameMenu(graphics);
      break;
    case SCREEN_HELP:
      drawHelpScreen(graphics);
      break;
    case SCREEN_CONTROLS:
      drawControlsHandler(graphics);
      break;
    case SCREEN_RANKING:
      drawScoreboardScreen(graphics);
      break;
    }
  }

  /**
   * Only one key is tracked. A new press replaces the old one, and releasing any key clears it.
   */
  public void keyPressed(int keyCode) {
    this.keyCode = keyCode;
  }

  protected void keyReleased(int key) {
    keyCode = 0;
  }

  /**
   * Never returns. Each pass sleeps 1 ms and requests a repaint of the play area, so the game's
   * speed depends on how fast paint completes.
   */
  public void run() {
    while (true) {
      try {
        Thread.sleep(1L);
      } catch (Exception e) {
        System.out.println(new StringBuffer().append("run ").append(e).toString());
      }
      repaint(4, 0, 123, 160);
    }
  }

  public void exitApp() {
    midlet.destroyApp(false);
    midlet.notifyDestroyed();
    midlet = null;
  }

  /**
   * Copies the per-picture tables into the sprite arrays. Rows are pictures 0 to 11 and columns
   * are seven candidate differences; the tables give position, size, and source x and y in the
   * picture's image. It also fills stageNumbers and the card position tables.
   */
  public void initStageData() {
    int[][] spriteXs
      = {
        {
          21, 46, 16, 0, 27, 43, 3
        },
        {
          13, 37, 42, 9, 14, 50, 34
        },
        {
          11, 47, 0, 17, 2, 39, 15
        },
        {
          35, 5, 39, 35, 6, 39, 4
        },
        {
          24, 44, 0, 24, 25, 1, 2
        },
        {
          13, 0, 9, 18, 2, 17, 36
        },
        {
          13, 0, 29, 49, 25, 45, 7
        },
        {
          0, 47, 0, 37, 1, 41, 13
        },
        {
          32, 4, 40, 12, 5, 32, 39
        },
        {
          0, 19, 7, 23, 21, 5, 22
        },
        {
          21, 8, 29, 20, 23, 2, 49
        },
        {
          30, 0, 44, 25, 7, 39, 1
        }
      };
    int[][] spriteYs
      = {
        {
          0, 23, 27, 38, 52, 61, 75
        },
        {
          0, 0, 27, 47, 65, 70, 87
        },
        {
          0, 5, 17, 43, 56, 65, 79
        },
        {
          0, 13, 17, 33, 44, 52, 88
        },
        {
          0, 1, 23, 27, 58, 59, 82
        },
        {
          0, 16, 28, 44, 53, 81, 86
        },
        {
          8, 11, 13, 13, 43, 50, 89
        },
        {
          4, 20, 28, 46, 51, 64, 80
        },
        {
          1, 3, 31, 42, 59, 59, 77
        },
        {
          2, 13, 23, 32, 55, 73, 91
        },
        {
          0, 18, 34, 55, 73, 84, 91
        },
        {
          7, 19, 31, 50, 61, 61, 92
        }
      };
    int[][] spriteWs
      = {
        {
          14, 11, 11, 12, 12, 10, 12
        },
        {
          12, 10, 15, 12, 12, 7, 12
        },
        {
          25, 10, 10, 16, 13, 13, 17
        },
        {
          22, 18, 13, 19, 12, 12, 15
        },
        {
          18, 13, 9, 14, 13, 18, 15
        },
        {
          11, 8, 16, 15, 12, 12, 10
        },
        {
          13, 9, 12, 8, 10, 11, 14
        },
        {
          15, 10, 10, 13, 20, 16, 25
        },
        {
          14, 16, 17, 16, 13, 16, 18
        },
        {
          12, 23, 14, 14, 18, 27, 16
        },
        {
          14, 14, 11, 17, 10, 18, 8
        },
        {
          13, 10, 13, 13, 17, 18, 13
        }
      };
    int[][] spriteHs
      = {
        {
          18, 15, 14, 20, 10, 11, 11
        },
        {
          16, 16, 13, 15, 10, 13, 16
        },
        {
          21, 9, 20, 16, 12, 13, 17
        },
        {
          9, 12, 13, 13, 12, 11, 15
        },
        {
          11, 15, 16, 13, 19, 16, 16
        },
        {
          11, 10, 11, 12, 13, 8, 9
        },
        {
          13, 18, 14, 15, 10, 15, 13
        },
        {
          21, 16, 16, 15, 14, 15, 20
        },
        {
          16, 15, 11, 12, 13, 11, 15
        },
        {
          15, 9, 17, 15, 14, 10, 12
        },
        {
          11, 12, 12, 16, 10, 18, 12
        },
        {
          13, 15, 28, 11, 13, 20, 11
        }
      };
    int[][] spriteOffsetXs
      = {
        {
          0, 14, 25, 36, 0, 14, 24
        },
        {
          0, 12, 22, 37, 0, 50, 22
        },
        {
          0, 0, 25, 35, 10, 23, 36
        },
        {
          0, 22, 40, 0, 19, 31, 0
        },
        {
          0, 18, 31, 41, 0, 13, 40
        },
        {
          0, 11, 19, 35, 0, 12, 24
        },
        {
          0, 13, 22, 34, 42, 0, 22
        },
        {
          0, 15, 25, 35, 0, 20, 20
        },
        {
          0, 14, 30, 0, 16, 30, 29
        },
        {
          0, 12, 35, 0, 14, 14, 41
        },
        {
          0, 14, 28, 39, 0, 10, 28
        },
        {
          10, 0, 23, 36, 0, 36, 0
        }
      };
    int[][] spriteFrames
      = {
        {
          103, 103, 103, 103, 121, 118, 118
        },
        {
          103, 103, 103, 103, 119, 103, 116
        },
        {
          103, 124, 103, 103, 124, 124, 119
        },
        {
          103, 103, 103, 112, 115, 116, 125
        },
        {
          103, 103, 103, 103, 114, 118, 116
        },
        {
          103, 103, 103, 103, 114, 114, 114
        },
        {
          103, 103, 103, 103, 103, 116, 118
        },
        {
          103, 103, 103, 103, 124, 119, 134
        },
        {
          103, 103, 103, 119, 118, 114, 125
        },
        {
          103, 103, 103, 118, 112, 126, 120
        },
        {
          103, 103, 103, 103, 114, 115, 115
        },
        {
          103, 103, 103, 103, 118, 114, 131
        }
      };
    for (int i = 0; i < 12; i++) {
      for (int j = 0; j < 7; j++) {
        spriteX[i][j] = spriteXs[i][j];
        spriteY[i][j] = spriteYs[i][j];
        spriteW[i][j] = spriteWs[i][j];
        spriteH[i][j] = spriteHs[i][j];
        spriteOffsetX[i][j] = spriteOffsetXs[i][j];
        spriteFrame[i][j] = spriteFrames[i][j];
      }
    }
    stageNumbers[0] = 1;
    stageNumbers[1] = 2;
    stageNumbers[2] = 3;
    stageNumbers[3] = 4;
    stageNumbers[4] = 5;
    stageNumbers[5] = 6;
    stageNumbers[6] = 7;
    stageNumbers[7] = 8;
    stageNumbers[8] = 9;
    stageNumbers[9] = 10;
    stageNumbers[10] = 11;
    stageNumbers[11] = 12;
    cardBaseX[12] = 2;
    cardBaseX[6] = 2;
    cardBaseX[0] = 2;
    cardBaseX[13] = 22;
    cardBaseX[7] = 22;
    cardBaseX[1] = 22;
    cardBaseX[14] = 42;
    cardBaseX[8] = 42;
    cardBaseX[2] = 42;
    cardBaseX[15] = 62;
    cardBaseX[9] = 62;
    cardBaseX[3] = 62;
    cardBaseX[16] = 82;
    cardBaseX[10] = 82;
    cardBaseX[4] = 82;
    cardBaseX[17] = 102;
    cardBaseX[11] = 102;
    cardBaseX[5] = 102;
    cardBaseY[5] = 37;
    cardBaseY[4] = 37;
    cardBaseY[3] = 37;
    cardBaseY[2] = 37;
    cardBaseY[1] = 37;
    cardBaseY[0] = 37;
    cardBaseY[11] = 66;
    cardBaseY[10] = 66;
    cardBaseY[9] = 66;
    cardBaseY[8] = 66;
    cardBaseY[7] = 66;
    cardBaseY[6] = 66;
    cardBaseY[17] = 96;
    cardBaseY[16] = 96;
    cardBaseY[15] = 96;
    cardBaseY[14] = 96;
    cardBaseY[13] = 96;
    cardBaseY[12] = 96;
  }

  /**
   * Builds a random stage order and reshuffles which differences each picture uses. It then resets
   * lives, level, newRecordRank and stageIndex for a new game.
   */
  public void initStageOrder() {
    int[] shuffled = new int[12];
    Random random = new Random(System.currentTimeMillis());
    for (int i = 0; i < 12; i++) {
      int pick = random.nextInt() % 12;
      if (pick < 0) pick = -pick;
      shuffled[i] = pick;
      stageOrder[i] = i;
    }
    // Swapping each slot with a random slot keeps entries 0 to 11 a permutation.
    for (int i = 0; i < 12; i++) {
      int temp = stageOrder[i];
      stageOrder[i] = stageOrder[shuffled[i]];
      stageOrder[shuffled[i]] = temp;
    }
    // Stage indices 3 and 8 are bonus rounds and never read their entries, so those pictures move
    // to indices 12 and 14. Index 13 is also a bonus round.
    stageOrder[12] = stageOrder[3];
    stageOrder[14] = stageOrder[8];
    // The first seven random picks, folded to 0 to 6, drive the same swaps on every picture's
    // seven entries in all six tables. This keeps each entry's position, size and source together,
    // and only entries 0 to 4 are played.
    for (int i = 0; i < 7; i++) {
      shuffled[i] %= 7;
    }
    for (int i = 0; i < 12; i++) {
      for (int j = 0; j < 7; j++) {
        int tempOffsetX = spriteOffsetX[i][j];
        spriteOffsetX[i][j] = spriteOffsetX[i][shuffled[j]];
        spriteOffsetX[i][shuffled[j]] = tempOffsetX;
        int tempFrame = spriteFrame[i][j];
        spriteFrame[i][j] = spriteFrame[i][shuffled[j]];
        spriteFrame[i][shuffled[j]] = tempFrame;
        int tempX = spriteX[i][j];
        spriteX[i][j] = spriteX[i][shuffled[j]];
        spriteX[i][shuffled[j]] = tempX;
        int tempY = spriteY[i][j];
        spriteY[i][j] = spriteY[i][shuffled[j]];
        spriteY[i][shuffled[j]] = tempY;
        int tempW = spriteW[i][j];
        spriteW[i][j] = spriteW[i][shuffled[j]];
        spriteW[i][shuffled[j]] = tempW;
        int tempH = spriteH[i][j];
        spriteH[i][j] = spriteH[i][shuffled[j]];
        spriteH[i][shuffled[j]] = tempH;
      }
    }
    remainingLives = 5;
    newRecordRank = 0;
    level = 0;
    stageIndex = -1;
  }

  /**
   * Starts at the logo screen with the records loaded and a stage order ready. panXO.png and
   * layout.png are loaded once here and stay loaded, because changeScreen never drops them.
   */
  public boolean initGame() {
    screenId = 1;
    stageState = STATE_MENU;
    menuImage = null;
    messageImage = null;
    etcImage = null;
    etcImage2 = null;
    iconImage = null;
    loadRecords();
    level = 0;
    unusedCounter = 0;
    timeLimit = TIMER_MAX;
    initStageData();
    initStageOrder();
    try {
      panImage = Image.createImage("/panXO.png");
      layoutImage = Image.createImage("/layout.png");
    } catch (Exception e) {
      System.out.println(e);
    }
    clipWidth = 120;
    clipHeight = 128;
    return true;
  }

  public void releaseImages() {
    if (menuImage != null) menuImage = null;
    if (panImage != null) panImage = null;
    if (layoutImage != null) layoutImage = null;
    if (messageImage != null) messageImage = null;
    if (etcImage != null) etcImage = null;
    if (etcImage2 != null) etcImage2 = null;
    if (iconImage != null) iconImage = null;
  }
}
