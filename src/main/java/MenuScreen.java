/*
 * Runs the title menu and its sub-screens, with mode choosing which update and render routines run
 * each frame: the main item carousel, the help or about pages, an exit confirmation, and a network
 * prompt that is drawn in mode 8. The main menu reads KeyInput press flags to cycle through
 * menuItems. On confirm it starts a new game, loads a saved one through SaveSlots, opens pages or
 * hands over to other GameState states. Help and about text is wrapped into GameState.pageLines
 * and shown five lines per page. Option panels use the static layout tables: drawSlider grows a
 * bordered translucent panel over several calls, and renderOptionRow slides a cursor into place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
  /**
   * Empty strings mark unused positions, which cycleValidIndex skips. Each item's array index is
   * the action number that updateMainMenu switches on.
   */
  public static String[] menuItems = { "Ch\u01a1i", "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "Nhi\u1ec1u tr\u00f2 ch\u01a1i", "", "", "", "Tr\u1ee3 gi\u00fap", "Tr\u00ean", "Thoat va tai game tai http://downloads.example" };
  public static byte mode = 0;
  public static int selected = 0;
  public static int savedSelection = 0;
  public static boolean messageShown = false;
  public static String message = null;
  private static Image menuImage = null;
  private static int pageCount = 0;
  public static boolean panelReady = false;
  /**
   * Current half-height of the panel that drawSlider grows. Nothing in this class resets it.
   */
  public static int panelHalfHeight = 8;
  public static int panelColor = -1286268134;
  public static int outerBorderColor = 2689546;
  public static int innerBorderColor = 15577359;
  public static byte cursorOffset = 0;
  /**
   * When cursorOffset equals this value, the cursor is waiting to start its slide in
   * renderOptionRow.
   */
  public static byte cursorIdle = 100;
  /**
   * Each layout row is {-1, x, y, width, height}, and the first entry is never read.
   * getOptionTable maps option codes 327680 to 327683 to these four tables in order. The last
   * table is sized from UiFonts.wideTextWidth at the time the class loads.
   */
  private static int[][][] panelLayouts = { { { -1, 8, 98, 112, 60 }, { -1, 2, 80, 86, 16 } }, { { -1, 8, 98, 112, 60 }, { -1, 16, 80, 110, 16 } }, { { -1, 0, 102, 128, 58 }, { -1, 0, 86, 16, 16 } }, { { -1, UiFonts.wideTextWidth, 40, 128 - 2 * UiFonts.wideTextWidth, 80 } } };
  public static boolean startFlag = false;

  public static final void init()
  {
    selected = 0;
    messageShown = false;
    message = null;
    System.gc();
    menuImage = MathUtil.loadImage("Mainmenu", menuImage);
  }

  public static final void clearMessage() {
    messageShown = false;
  }

  public static final void update() {
    switch (mode) {
    case 0:
      updateMainMenu();
      return;
    // Modes 1 and 3 take no input. Mode 8 is drawn by render but has no case here, so update never
    // changes it.
    case 1:
    case 3:
      return;
    case 5:
    case 6:
      updatePages();
      return;
    case 7:
      updateExitConfirm();
      return;
    }
  }

  public static final void render(Graphics graphics) {
    switch (mode) {
    case 0:
      drawMainMenu(graphics);
      return;
    case 1:
    case 3:
      drawPlainBackground(graphics);
      return;
    case 5:
    case 6:
      drawPages(graphics);
      return;
    case 7:
      drawExitConfirm(graphics);
      return;
    case 8:
      drawNetworkPrompt(graphics);
      return;
    }
  }

  private static void drawNetworkPrompt(Graphics graphics) {
    MathUtil.drawDialog(graphics, "C\u1ea7n v\u00e0o m\u1ea1ng \u0111\u1ec3 s\u1eed d\u1ee5ng ch\u1ee9c n\u0103ng t\u01b0\u01a1ng t\u00e1c, cho d\u00f9 ngay l\u1eadp t\u1ee9c m\u1ea1ng?", "X\u00e1c \u0111\u1ecbnh", "Quay tr\u1edf l\u1ea1i", 61695, 344059, new short[] { 0, 10, 86, 108, 110 });
  }

  public static final void drawPlainBackground(Graphics graphics)
  {
    GameState.drawBackground(graphics, 0);
  }

  public static final void updateMainMenu() {
    selected = cycleValidIndex(menuItems, selected);
    // Mask 327680 combines flags 262144 and 65536, which softKeyToFlag gives for codes 5 and 53
    // and for code 6. An open confirm dialog takes the press first, then an open message, and only
    // after that the selected item.
    if (KeyInput.isPressedMask(327680))
    {
      if (GameState.confirmPending)
      {
        // Confirming only clears the current slot. The game starts on the next press, when the
        // slot is empty.
        SaveSlots.clearSlot(SaveSlots.currentSlot);
        GameState.confirmMessage = null;
        GameState.confirmPending = false;
      }
      else if (messageShown)
      {
        messageShown = false;
      }
      else switch (selected) {
        case 0:
          // When emulator checking is on and GameState.isEmulator returns true, the only effect is
          // a console message.
          if ((GameState.checkEmulator) && (GameState.isEmulator())) {
            System.out.println("H\u00e3y ch\u1ea1y tr\u00ean m\u00e1y th\u1eadt!");
          } else if (SaveSlots.roleSlots[(SaveSlots.currentSlot - 1)] != null) {
            // A save exists: ask before overwriting it
            GameState.confirmPending = true;
            GameState.confirmMessage = "X\u00e1c nh\u1eadn \u0111\u1ec3 x\u00f3a c\u00e1c l\u01b0u tr\u1eef?";
          }
          else
          {
            // Slot numbers are 1-based, since roleSlots is indexed with currentSlot - 1.
            // frameDelay is set before startGame, and DailyQuest.reset derives its frame-count
            // goals from it.
            GameState.progress = 0;
            GameState.levelIndex = 0;

            SaveSlots.loadRecord("RMS_Public_XK", 1);

            GameState.frameDelay = 50L;
            startFlag = false;
            GameState.startGame(0);
          }

          break;
        case 1:
          if ((GameState.checkEmulator) && (GameState.isEmulator())) {
            System.out.println("H\u00e3y ch\u1ea1y tr\u00ean m\u00e1y th\u1eadt!");
          } else if (SaveSlots.roleSlots[(SaveSlots.currentSlot - 1)] == null) {
            messageShown = true;
            message = "Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef!";
          } else {
            // All three records are read before loadLevel, which is passed GameState.levelIndex as
            // it stands after those loads.
            SaveSlots.loadRecord("RMS_Level_XK", SaveSlots.currentSlot);

            SaveSlots.loadRecord("RMS_Role_XK", SaveSlots.currentSlot);

            SaveSlots.loadRecord("RMS_Public_XK", 1);

            GameState.loadLevel(GameState.levelIndex);
          }
          break;
        case 6:
          // loadPages sets selected to 0 for paging, so savedSelection is what lets closePages and
          // backToMenu return the carousel to this item.
          savedSelection = 6;
          mode = 5;
          loadPages(GameState.helpTexts[0]);
          break;
        case 7:
          savedSelection = 7;
          mode = 6;
          loadPages(GameState.aboutTexts[0]);
          break;
        case 2:
          GameState.setState((byte) 20);
          break;
        case 8:
          savedSelection = 8;
          GameState.setState((byte) 21);
          break;
      }
    }
    else if ((KeyInput.isPressedMask(131072)) && 
      (GameState.confirmPending))
    {
      // Flag 131072, which softKeyToFlag gives for code 7, cancels the dialog and leaves the slot
      // untouched.
      GameState.confirmPending = false;
      GameState.confirmMessage = null;
    }
  }

  public static final void closePages()
  {
    // If resumePending was set when the pages were opened, closing them switches to state 7 and
    // clears the flag.
    if (GameState.resumePending)
    {
      GameState.setState((byte) 7);
      GameState.resumePending = false;
    }
    mode = 0;
    GameState.pageLines = null;
    selected = savedSelection;
  }

  public static final void drawMainMenu(Graphics graphics)
  {
    GameState.drawBackground(graphics, 0);
    graphics.setColor(16777215);
    SplashScreen.drawOutlinedText(graphics, "Ba R\u1ed3ng", 64, 70, 17, -1, 16711680);
    SplashScreen.drawOutlinedText(graphics, "Xem con r\u1ed3ng k\u1ef3 di\u1ec7u", 84, 95, 17, -1, 16711680);
    drawMenuItem(graphics);
    // The confirm dialog wins over the message dialog. Neither is drawn while
    // SplashScreen.pendingToMenu is set.
    if ((GameState.confirmPending) && (!SplashScreen.pendingToMenu))
    {
      MathUtil.drawDialog(graphics, GameState.confirmMessage, "X\u00e1c \u0111\u1ecbnh", "Quay tr\u1edf l\u1ea1i", 61695, 344059, new short[] { 0, 16, 70, 96, 70 });
      return;
    }
    if ((messageShown) && (!SplashScreen.pendingToMenu))
    {
      MathUtil.drawDialog(graphics, message, "X\u00e1c \u0111\u1ecbnh", null, 61695, 344059, new short[] { 0, 16, 70, 96, 70 });
      return;
    }
  }

  private static void drawMenuItem(Graphics graphics)
  {
    // Item 2 is drawn in its own colour, and the arrows around the text mark the carousel.
    TextRenderer.drawText(graphics, "<<  " + menuItems[selected] + "  >>", 64, 140, 3, selected == 2 ? 16711680 : 60159);
  }

  public static final void updatePages() {
    if (KeyInput.isPressedMask(131072))
      closePages();
    // Flag 8 moves to the next page and flag 4 to the previous one, keeping selected between 0 and
    // pageCount - 1.
    if (KeyInput.isPressedMask(8))
    {
      if (selected < pageCount - 1)
        selected += 1;
    }
    else if ((KeyInput.isPressedMask(4)) && 
      (selected > 0)) {
      selected -= 1;
    }
  }

  private static void updateExitConfirm()
  {
    // Either confirm flag quits the game, and flag 131072 returns to the main menu.
    if (KeyInput.isPressedMask(327680))
      GameState.quit();
    if (KeyInput.isPressedMask(131072))
      backToMenu();
  }

  private static void drawExitConfirm(Graphics graphics)
  {
    GameState.drawBackground(graphics, 0);
    MathUtil.drawText(graphics, "Cho d\u00f9 \u0111\u1ec3 tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i?", 64, 80, 33, 240895, -1);
    GameState.drawSoftKeys(graphics, "X\u00e1c \u0111\u1ecbnh", "Quay tr\u1edf l\u1ea1i", 240895, -1);
  }

  // Wraps the text into lines and splits them into pages of five lines.
  public static final void loadPages(String text)
  {
    GameState.pageLines = null;
    // Lines are wrapped to a width of 108 pixels in the small font.
    GameState.pageLines = MathUtil.wrapText(text, UiFonts.smallFont, 108);
    // Example: 12 wrapped lines give 11 / 5 + 1 = 3 pages, 10 lines give 2, and an empty result
    // still gives 1.
    pageCount = (GameState.pageLines.length - 1) / 5 + 1;
    selected = 0;
  }

  public static final void drawPages(Graphics graphics)
  {
    GameState.drawBackground(graphics, 0);
    if ((selected >= pageCount) || (selected < 0))
      selected = (selected + pageCount) % pageCount;
    int first = selected * 5;
    // Lines are spaced (fontHeight + 3) pixels apart starting at y 30. The last page may have
    // fewer than five lines.
    for (int line = 0; (line < 5) && (first + line < GameState.pageLines.length); line++)
      MathUtil.drawText(graphics, GameState.pageLines[(first + line)], 64, 30 + (UiFonts.fontHeight + 3) * line, 33, 16777215, -1);
    // Each arrow appears only when another page exists in that direction.
    if (selected != 0)
      MathUtil.drawText(graphics, "<<", 64 - UiFonts.wideTextWidth, 133, 40, 8421504, 16777215);
    if (selected != pageCount - 1)
      MathUtil.drawText(graphics, ">>", 64 + UiFonts.wideTextWidth, 133, 36, 8421504, 16777215);
    TextRenderer.drawText(graphics, "Quay tr\u1edf l\u1ea1i", 128, 160, 40, 16777215);
  }

  public static final void backToMenu()
  {
    mode = 0;
    selected = savedSelection;
  }

  // Moves the selection left or right, skipping empty entries.
  public static final int cycleValidIndex(String[] items, int index)
  {
    // Mask 10 (flags 8 and 2) moves forward, and mask 5 (flags 4 and 1) moves back; forward wins
    // if both are pressed. Empty entries are found by reference with ==, which matches the ""
    // literals in menuItems. Example: right from 2 passes the empty 3, 4 and 5 and lands on 6,
    // while left from 0 wraps to 8.
    if (KeyInput.isPressedMask(10))
    {
      index++;
      index %= items.length;
      while ((items[index] == null) || (items[index] == ""))
      {
        index++;
        index %= items.length;
      }
      return index;
    }
    if (KeyInput.isPressedMask(5))
    {
      index--;
      index = (index + items.length) % items.length;
      while ((items[index] == null) || (items[index] == ""))
      {
        index--;
        index %= items.length;
      }
      return index;
    }
    return index;
  }

  public static final void renderTitle(Graphics graphics, int option)
  {
    int[][] layouts = getOptionTable(option);
    drawSlider(graphics, layouts[0]);
  }

  public static final void renderOptionRow(Graphics graphics, int option)
  {
    int[] layout = getOptionTable(option)[1];
    switch (option)
    {
    // Option 327680 slides the cursor in from the left: the first call sets the offset to -2, then
    // each call raises it by 1 until it stops at 0. Option 327681 mirrors this from +2. Other
    // options leave the offset as it is.
    case 327680:
      if (cursorOffset == cursorIdle)
      {
        cursorOffset = -2;
      }
      else
      {
        cursorOffset += 1;
        if (cursorOffset >= 0)
          cursorOffset = 0;
      }
      break;
    case 327681:
      if (cursorOffset == cursorIdle)
      {
        cursorOffset = 2;
      }
      else
      {
        cursorOffset -= 1;
        if (cursorOffset <= 0)
          cursorOffset = 0;
      }
      break;
    }
    // x is the row's left edge plus half its width, shifted by the offset times that half. For row
    // {-1, 2, 80, 86, 16}, half is 43, so offsets -2, -1 and 0 give x -41, 2 and 45, with y at 77.
    int half = layout[3] >> 1;
    TextRenderer.drawText(graphics, GameState.cursorText, layout[1] + half + cursorOffset * half, layout[2] - 3, 17, GameState.cursorColor);
  }

  public static final int[][] getOptionTable(int option)
  {
    switch (option)
    {
    case 327680:
      return panelLayouts[0];
    case 327681:
      return panelLayouts[1];
    case 327682:
      return panelLayouts[2];
    case 327683:
      return panelLayouts[3];
    }
    // Any other option code gives null.
    return null;
  }

  // Draws the panel and grows it each frame until it reaches its full height.
  public static final void drawSlider(Graphics graphics, int[] layout)
  {
    // The panel is 8 pixels wider than the layout and 2 * panelHalfHeight tall. It is centred on y
    // + height / 2, shifted up by 2 pixels. The outer border sits one pixel outside the panel and
    // the inner border on its edge.
    MathUtil.fillTranslucentRect(graphics, layout[1] - 4, layout[2] + layout[4] / 2 - panelHalfHeight - 2, layout[3] + 8, panelHalfHeight << 1, panelColor);
    graphics.setColor(outerBorderColor);
    graphics.drawRect(layout[1] - 4 - 1, layout[2] + layout[4] / 2 - panelHalfHeight - 2 - 1, layout[3] + 8 + 1, (panelHalfHeight << 1) + 1);
    graphics.setColor(innerBorderColor);
    graphics.drawRect(layout[1] - 4, layout[2] + layout[4] / 2 - panelHalfHeight - 2, layout[3] + 8 - 1, (panelHalfHeight << 1) - 1);
    // Growth example: with height 60 the target half-height is 30, so from 8 it goes to 24, then
    // clamps to 30. Only the call after that sets panelReady.
    if (panelHalfHeight < layout[4] >> 1)
    {
      panelHalfHeight += 16;
      panelHalfHeight = panelHalfHeight < layout[4] >> 1 ? panelHalfHeight : layout[4] >> 1;
      return;
    }
    panelReady = true;
  }
}
