/*
 * Runs the level-select screen: twenty items in four sections of five, each item a run of
 * consecutive puzzles that share one mode, with a best score of 0–5 stars per item and sections
 * 2–4 opened by spending total stars. initScreen is called again and again with rising steps to
 * build the run tables, sprites and panels. After that, update and paint run every frame on the
 * shared static state, while handleKey mostly just raises request flags that update then acts on.
 * While an item is played, startRound, nextRound and chooseRating track its rounds, and finishLevel
 * turns the final rating into stars. update's starState sequence then animates the gain and moves
 * the carousel on. saveState, loadState and initState keep progress in one fixed field order.
 */
import javax.microedition.lcdui.Graphics;

public final class Settings {
   /**
    * Resource handle passed back to every GameCanvasScreen call that needs the level, panels or
    * fonts; set by the first init step.
    */
   private static Object[] res;
   /**
    * Mode id of each run of puzzles in section 1, one per item; slots past the last run stay 0.
    * Filled by initScreen from LevelData.modes1.
    */
   private static int[] modes1;
   private static int[] modes2;
   private static int[] modes3;
   private static int[] modes4;
   /**
    * Number of puzzles in each run of section 1, parallel to modes1; with at most five runs the
    * entries add up to the section's 25 puzzles (24 for section 4).
    */
   private static int[] counts1;
   private static int[] counts2;
   private static int[] counts3;
   private static int[] counts4;
   /**
    * Stars still missing to enter the selected item's section, from computeMissingStars; a
    * positive value shows the unlock popup, and only exactly 0 offers the start soft key.
    */
   private static int pointsNeeded;
   private static Dialog[] modePanels;
   private static Dialog[] starPanels;
   /**
    * Current section 1–4, derived from item in update.
    */
   private static int section;
   /**
    * Selected item, 1-based in 1..20; item n belongs to section (n-1)/5+1 and sits at index
    * (n-1)%5 of that section's arrays, so item 7 is stars2[1].
    */
   private static int item;
   /**
    * Puzzles counted as solved: an item adds its whole round count the first time it earns a star,
    * and the total is shown against 99.
    */
   private static int solvedCount;
   /**
    * Total stars over all items, compared with the unlock costs 10, 30 and 50.
    */
   private static int starCount;
   /**
    * Unlock flag per section: entry s-1 is 1 once section s is open; entry 0 is set at start so
    * section 1 is always open.
    */
   private static int[] unlocked;
   /**
    * Best star score 0..5 for each item of section 1; 0 means the item has never been rated.
    */
   private static int[] stars1;
   private static int[] stars2;
   private static int[] stars3;
   private static int[] stars4;
   private static boolean gameCompleted;
   /**
    * Mode of the selected item, refreshed every frame in update; chooseRating, startRound and
    * getTotalBonus branch on it.
    */
   private static int mode;
   /**
    * 1-based index into LevelData.puzzles for the round being played; starts at the item's first
    * puzzle and advances with nextRound.
    */
   private static int puzzle;
   private static int firstPuzzle;
   private static int round;
   /**
    * Rating of the last round; ratingSum below totals all ratings of the item so the last round
    * can average them.
    */
   private static int lastRating;
   private static int result;
   private static int ratingSum;
   private static int roundCount;
   private static int bonus;
   /**
    * Set to 20 by initScreen: four sections of five items.
    */
   private static int itemCount;
   private static AnimatedSprite background1;
   private static AnimatedSprite background2;
   private static AnimatedSprite background3;
   private static AnimatedSprite background4;
   private static AnimatedSprite starIcon;
   private static AnimatedSprite starCountIcon;
   private static AnimatedSprite fullStar;
   private static AnimatedSprite emptyStar;
   private static AnimatedSprite puzzleIcon;
   private static AnimatedSprite lockAnimation;
   private static AnimatedSprite itemAnimation;
   private static int starsX;
   private static Dialog popup;
   /**
    * Title and counter scroll state: offset in pixels, direction (1 forward, 0 back) and a
    * millisecond timer; the Temp copies are the working values that update writes back each frame.
    */
   private static int titleScroll;
   private static int titleScrollDir;
   private static int titleScrollTemp;
   private static int titleScrollDirTemp;
   private static int titleScrollTimer;
   private static int titleScrollTimerTemp;
   private static int countScroll;
   private static int countScrollDir;
   private static int countScrollTemp;
   private static int countScrollDirTemp;
   private static int countScrollTimer;
   private static int countScrollTimerTemp;
   private static String title;
   private static String[] titles;
   private static String starText;
   private static String countText;
   private static String roundsLabel;
   private static String[] unlockTexts;
   private static int starTextWidth;
   private static int countTextWidth;
   private static int[] unlockTextWidths;
   private static int[] unlockRowWidths;
   private static Object[] titleFont;
   private static Object[] textFont;
   private static int titleFontHeight;
   private static int textFontHeight;
   private static boolean startRequested;
   private static boolean menuRequested;
   private static boolean rateCheatRequested;
   private static boolean fillCheatRequested;
   private static boolean menuOpen;
   /**
    * Score the item had before its last improvement and how many stars that improvement added;
    * gainedStars above 0 starts the star sequence in update.
    */
   private static int previousStars;
   private static int gainedStars;
   private static int shownStars;
   private static boolean sectionUnlocked;
   private static boolean unlockAnimating;
   private static int starTimer;
   /**
    * Phase of the star-award sequence shared by update and paint: 0 idle, 1 short pause, 2 stars
    * revealed one by one, 3 hold, 4 item animation, 5 pick the next move, 6–9 carousel moves, 10
    * wait for the move and the unlock animation to end.
    */
   private static int starState = 0;
   private static boolean introEnded;
   private static boolean introScrolling;
   private static int introTimer;
   private static boolean cheats = false;
   private static int lastMode;
   private static int modeIndex;
   private static int countIndex;
   private static int runLength;
   private static AnimatedSprite[] starSprites = null;
   private static final int[] STAR_FRAMES = new int[]{-1, -1, -1, -1, -1};
   private static final int[] STAR_ANCHORS = new int[]{3, 3, 3, 3, 3};
   private static boolean softKeysDirty;
   private static boolean softKeysHeld = false;
   private static boolean resetTitleScroll = false;
   private static int cheatStars;
   private static int backgroundY;
   private static int starsY;
   private static int starHeight;
   private static boolean skipPaint;
   private static int scroll;
   private static int starAnimDuration;
   /**
    * Per-star sparkle animation time; cleared by applyResult and advanced only for stars already
    * revealed, capped at starAnimDuration.
    */
   private static int[] starTimers = new int[5];
   /**
    * -1 when unset; otherwise the next chooseRating uses this value once and clears it.
    */
   private static int forcedRating = -1;
   /**
    * Section (2–4) opened by the last tryUnlock; the popup shows while it is the current section
    * and sectionUnlocked is still set.
    */
   private static int unlockedSection = -1;
   /**
    * Section seen in the previous update, so the lock check runs only when the selection crosses
    * into another section.
    */
   private static int lastSection = -1;
   private static int lockedSection = -1;

   /**
    * True from the frame in which update serves a menu request until resumePending, a level
    * start or initState clears it.
    */
   public static boolean isPaused() {
      return menuOpen;
   }

   public static void resumePending() {
      menuOpen = false;
   }

   /**
    * Enables the digit-key commands in handleKey that fill or rate items.
    */
   public static void setCheats(boolean enabled) {
      cheats = enabled;
   }

   /**
    * Tests the section of the selected item against the unlock flags; section 1, and any item
    * outside 1..20, counts as unlocked.
    */
   private static boolean isSectionLocked() {
      boolean locked = false;
      switch(sectionOf(item)) {
      case 2:
         if (unlocked[1] == 0) {
            locked = true;
         }
         break;
      case 3:
         if (unlocked[2] == 0) {
            locked = true;
         }
         break;
      case 4:
         if (unlocked[3] == 0) {
            locked = true;
         }
      }

      return locked;
   }

   /**
    * Must run before applyResult writes the new score: it adds the item's round count to
    * solvedCount only while the stored score is still 0, so each item is counted once. Example:
    * item 7 with 4 rounds and stars2[1] == 0 adds 4.
    */
   private static void countSolved() {
      boolean unrated = false;
      switch(section) {
      case 1: {
         int index = item - 1;
         if (stars1[index] == 0) {
            unrated = true;
         }
         break;
      }
      case 2: {
         int index = item - 5 - 1;
         if (stars2[index] == 0) {
            unrated = true;
         }
         break;
      }
      case 3: {
         int index = item - 5 - 5 - 1;
         if (stars3[index] == 0) {
            unrated = true;
         }
         break;
      }
      case 4: {
         int index = item - 5 - 5 - 5 - 1;
         if (stars4[index] == 0) {
            unrated = true;
         }
         break;
      }
      }

      if (unrated) {
         solvedCount += roundCount;
      }

   }

   /**
    * Relies on applyResult having set gainedStars first; a score that did not improve adds 0.
    */
   private static void addStars() {
      starCount += gainedStars;
   }

   public static int getMode() {
      return mode;
   }

   /**
    * Moves to the next round and its puzzle together, so puzzle stays equal to firstPuzzle + round
    * - 1.
    */
   public static void nextRound() {
      puzzle++;
      round++;
   }

   public static int getPuzzle() {
      return puzzle;
   }

   public static int getRecord() {
      // puzzle is 1-based, hence the -1 when indexing LevelData.puzzles.
      return LevelData.puzzles[puzzle - 1];
   }

   public static int getMessageIndex() {
      // Same text id that initScreen uses for titles[item - 1] (readString(index + 168)).
      return 168 + (item - 1);
   }

   public static int getRound() {
      return round;
   }

   public static int getLimit() {
      return roundCount;
   }

   public static boolean isFirstRound() {
      return round == 1;
   }

   public static boolean isLastRound() {
      // Compares with the round count of the item shown when the carousel last came to rest.
      return round == roundCount;
   }

   public static int getBonusScore() {
      return bonus;
   }

   public static boolean isFinished() {
      return gameCompleted;
   }

   public static void markFinished() {
      gameCompleted = true;
   }

   // Loads the screen in steps; each call performs the part selected by step - base.
   public static void initScreen(int base, int step, Object[] titleFontData, Object[] textFontData, Object[] resources) {
      // Step offsets run from 0 to 132 and each call does one small piece. Later steps read what
      // earlier ones built (the popup needs lockAnimation, the texts need starCountIcon, the
      // layout needs starPanels), so steps must arrive in rising order.
      if (step == base) {
         res = resources;
         return;
      }
      if (step == base + 1) {
         modes1 = new int[5];
         return;
      }
      if (step == base + 2) {
         modes2 = new int[5];
         return;
      }
      if (step == base + 3) {
         modes3 = new int[5];
         return;
      }
      if (step == base + 4) {
         modes4 = new int[5];
         return;
      }
      if (step == base + 5) {
         counts1 = new int[5];
         return;
      }
      if (step == base + 6) {
         counts2 = new int[5];
         return;
      }
      if (step == base + 7) {
         counts3 = new int[5];
         return;
      }
      if (step == base + 8) {
         counts4 = new int[5];
         return;
      }
      // Resets the run scanner before section 1; steps 35, 61 and 87 do the same before each
      // following section.
      if (step == base + 9) {
         lastMode = 0;
         modeIndex = 0;
         countIndex = 0;
         runLength = 0;
         return;
      }
      // Groups consecutive puzzles of the same mode into items, one puzzle per step.
      if (step >= base + 10 && step <= base + 34) {
         if (step >= base + 10 && step <= base + 10 + 24) {
            int index = step - (base + 10);
            // runLength counts the puzzles since the last mode change; a change first stores it
            // and then zeroes it. Trace for modes A,A,B: index 0 opens run A with runLength 0,
            // index 1 raises it to 1, index 2 raises it to 2, stores counts1[0] = 2 and opens run
            // B.
            runLength++;
            if (LevelData.modes1[index] != lastMode) {
               if (lastMode != 0) {
                  counts1[countIndex] = runLength;
                  countIndex++;
               }

               lastMode = LevelData.modes1[index];
               modes1[modeIndex] = lastMode;
               runLength = 0;
               modeIndex++;
               return;
            }

            // The last puzzle has no later change to close its run, so the count is written here.
            // The first increment counted the puzzle before it, and the extra increment adds the
            // last puzzle itself: a run from index 2 to 24 ends with 23.
            if (index == 24) {
               runLength++;
               counts1[countIndex] = runLength;
            }
         }

         return;
      }
      if (step == base + 35) {
         lastMode = 0;
         modeIndex = 0;
         countIndex = 0;
         runLength = 0;
         return;
      }
      if (step >= base + 36 && step <= base + 60) {
         if (step >= base + 36 && step <= base + 36 + 24) {
            int index = step - (base + 36);
            runLength++;
            if (LevelData.modes2[index] != lastMode) {
               if (lastMode != 0) {
                  counts2[countIndex] = runLength;
                  countIndex++;
               }

               lastMode = LevelData.modes2[index];
               modes2[modeIndex] = lastMode;
               runLength = 0;
               modeIndex++;
               return;
            }

            if (index == 24) {
               runLength++;
               counts2[countIndex] = runLength;
            }
         }

         return;
      }
      if (step == base + 61) {
         lastMode = 0;
         modeIndex = 0;
         countIndex = 0;
         runLength = 0;
         return;
      }
      if (step >= base + 62 && step <= base + 86) {
         if (step >= base + 62 && step <= base + 62 + 24) {
            int index = step - (base + 62);
            runLength++;
            if (LevelData.modes3[index] != lastMode) {
               if (lastMode != 0) {
                  counts3[countIndex] = runLength;
                  countIndex++;
               }

               lastMode = LevelData.modes3[index];
               modes3[modeIndex] = lastMode;
               runLength = 0;
               modeIndex++;
               return;
            }

            if (index == 24) {
               runLength++;
               counts3[countIndex] = runLength;
            }
         }

         return;
      }
      if (step == base + 87) {
         lastMode = 0;
         modeIndex = 0;
         countIndex = 0;
         runLength = 0;
         return;
      }
      // Section 4 has only 24 puzzles, so this scan covers indices 0..23 and closes its last run
      // at 23.
      if (step >= base + 88 && step <= base + 111) {
         if (step >= base + 88 && step <= base + 88 + 23) {
            int index = step - (base + 88);
            runLength++;
            if (LevelData.modes4[index] != lastMode) {
               if (lastMode != 0) {
                  counts4[countIndex] = runLength;
                  countIndex++;
               }

               lastMode = LevelData.modes4[index];
               modes4[modeIndex] = lastMode;
               runLength = 0;
               modeIndex++;
               return;
            }

            if (index == 23) {
               runLength++;
               counts4[countIndex] = runLength;
            }
         }

         return;
      }
      // Four sections of five items.
      if (step == base + 112) {
         itemCount = 20;
         return;
      }
      if (step == base + 113) {
         background1 = new AnimatedSprite(393218);
         return;
      }
      if (step == base + 114) {
         background2 = new AnimatedSprite(393220);
         return;
      }
      if (step == base + 115) {
         background3 = new AnimatedSprite(393219);
         return;
      }
      if (step == base + 116) {
         background4 = new AnimatedSprite(393221);
         return;
      }
      if (step == base + 117) {
         starIcon = new AnimatedSprite(327809);
         return;
      }
      if (step == base + 118) {
         starCountIcon = new AnimatedSprite(327807);
         return;
      }
      if (step == base + 119) {
         puzzleIcon = new AnimatedSprite(-1);
         return;
      }
      if (step == base + 120) {
         lockAnimation = new AnimatedSprite(327804);
         lockAnimation.setTime(0);
         lockAnimation.setPlayMode(1);
         return;
      }
      if (step == base + 121) {
         itemAnimation = new AnimatedSprite(327799);
         itemAnimation.setTime(0);
         itemAnimation.setPlayMode(1);
         return;
      }
      if (step == base + 122) {
         fullStar = new AnimatedSprite(327805);
         return;
      }
      if (step == base + 123) {
         emptyStar = new AnimatedSprite(327806);
         return;
      }
      if (step == base + 124) {
         popup = new Dialog();
         popup.setup(1, 0, 1);
         popup.setLayoutMode(4);
         // The popup is as tall as the lock sprite plus 10 pixels, spans the screen less 5-pixel
         // margins and is centred vertically.
         int popupHeight = lockAnimation.getHeight() + 10;
         popup.setBounds(5, (GameCanvasScreen.getScreenHeight() >> 1) - (popupHeight >> 1), GameCanvasScreen.getScreenWidth() - 10, popupHeight);
         return;
      }
      // Reads starCount, solvedCount and the unlock flags, so progress must already be loaded or
      // initialised when this step runs.
      if (step == base + 125) {
         titleFont = titleFontData;
         textFont = textFontData;
         titleFontHeight = Dialog.lineHeight(titleFont);
         textFontHeight = Dialog.lineHeight(textFont);
         titles = new String[itemCount];

         for(int index = 0; index < titles.length; ++index) {
            titles[index] = GameCanvasScreen.readString(index + 168);
         }

         int cost;
         // Once every section is open, the target shown is the maximum of itemCount * 5 = 100
         // stars; otherwise it is the cost of the next locked section, e.g. 12/30.
         if ((cost = nextUnlockCost()) == 0) {
            starText = (new StringBuffer()).append(GameCanvasScreen.readString(109)).append(" ").append(starCount).append("/").append(itemCount * 5).append(" ").toString();
         } else {
            starText = (new StringBuffer()).append(GameCanvasScreen.readString(110)).append(" ").append(starCount).append("/").append(cost).append(" ").toString();
         }

         starTextWidth = GameCanvasScreen.measureText(starText, textFont);
         // The width includes the icon drawn after the text; paint uses it to place that icon.
         starTextWidth += starCountIcon.getWidth();
         roundsLabel = GameCanvasScreen.readString(61);
         // 99 equals the puzzles in the four LevelData tables scanned above (25 + 25 + 25 + 24).
         countText = (new StringBuffer()).append(GameCanvasScreen.readString(108)).append(" ").append(solvedCount).append("/").append(99).toString();
         countTextWidth = Dialog.stringWidth(textFont, countText) + 4;
         return;
      }
      if (step == base + 126) {
         resetTitleScroll = false;
         titleScroll = 0;
         titleScrollDir = 1;
         // A 1000 ms head start before the title takes its first scroll step.
         titleScrollTimer = 1000;
         return;
      }
      if (step == base + 127) {
         countScroll = 0;
         countScrollDir = 1;
         countScrollTimer = 1000;
         return;
      }
      if (step == base + 128) {
         buildUnlockTexts();
         return;
      }
      if (step == base + 129) {
         // Only a locked section gets a value here; update recomputes pointsNeeded every frame
         // anyway.
         if (isSectionLocked()) {
            pointsNeeded = computeMissingStars();
         }
         return;
      }
      if (step == base + 130) {
         buildModePanels();
         return;
      }
      if (step == base + 131) {
         buildStarPanels();
         return;
      }
      if (step == base + 132) {
         int width = GameCanvasScreen.getScreenWidth();
         int height = GameCanvasScreen.getScreenHeight();
         boolean compact = false;
         // Layout 0 keeps the stars at the very bottom; other layouts lift them by the height of
         // the small font.
         if (GameCanvasScreen.getBarHeight() == 0) {
            compact = true;
         }

         int titleHeight = Dialog.lineHeight(titleFont);
         int textHeight = Dialog.lineHeight(textFont);
         int backgroundHeight = background1.getHeight();
         AnimatedSprite star;
         starHeight = (star = Catalog.getInstance().getSprite(327805)).getHeight();
         if (compact) {
            starsY = height - (starHeight >> 1) - 2;
         } else {
            starsY = height - (starHeight >> 1) - 2 - Dialog.lineHeight(GameCanvasScreen.getHighlightFont(res));
         }

         // Places the background centre below the title (with a gap of an eighth of the title
         // height) and two text lines.
         backgroundY = (titleHeight >> 3) + titleHeight + (textHeight << 1) + (backgroundHeight >> 1);
         int starWidth;
         int rowWidth = (starWidth = star.getWidth()) * 5;
         // x of the first star's centre: the left edge of a star panel centred on screen, plus its
         // border, 4 pixels and half a star width; the same panel width is used in
         // createStarPanel.
         starsX = (width >> 1) - (rowWidth + (2 * starPanels[0].marginLeft + 4 + 20) >> 1) + starPanels[0].marginLeft + 2 + 2 + (starWidth >> 1);
         starAnimDuration = Catalog.getInstance().getSprite(393290).getDuration();
         PageCarousel.setPages(modePanels, starPanels);
         PageCarousel.enableArrows();
         PageCarousel.setItemSize(width);
         PageCarousel.setSpacingX(width);
         int shift = 0;
         if (compact) {
            shift = -4 * Math.abs(0);
         }

         // Row positions are handed to the carousel relative to the vertical centre of the screen.
         PageCarousel.setPageOffsetY(backgroundY + (backgroundHeight >> 1) + shift - (height >> 1));
         PageCarousel.setLayerOffsetY(starsY - (height >> 1));
         // On resume the level is restored and the carousel is parked on its last entry with a 500
         // ms intro delay, after which update plays the intro scroll.
         if (GameCanvasScreen.isSettingsFlag()) {
            GameCanvasScreen.clearSettingsFlag(res);
            GameCanvasScreen.clearSettingsResetFlag(res);
            PageCarousel.jumpToPage(PageCarousel.getPageCount() - 1);
            introTimer = 500;
            scroll = PageCarousel.getPosition();
            item = PageCarousel.getCurrentPage();
            section = 4;
            return;
         }

         // Normal entry has no intro: the carousel selects the saved item directly, and
         // jumpToPage takes a 0-based index.
         introTimer = 0;
         PageCarousel.reset();
         PageCarousel.jumpToPage(item - 1);
      }

   }

   /**
    * Builds one line for each lockable section 2–4 from template text 111 and the number of
    * missing stars; a section that is already open gets 0. The texts are fixed when built, so
    * stars earned later only show after initScreen runs again. Each row width adds the lock
    * sprite, the star icon and two spaces, so paintUnlockInfo can centre the whole row. Example:
    * 12 stars give 30 - 12 = 18 for section 3.
    */
   private static void buildUnlockTexts() {
      String[] args = new String[1];
      String template = GameCanvasScreen.readString(111);
      int spaceWidth = Dialog.charWidth(textFont, ' ');
      unlockTexts = new String[3];
      unlockTextWidths = new int[3];
      unlockRowWidths = new int[3];

      for(int index = 0; index < 3; ++index) {
         int target;
         switch(index) {
         case 0:
            target = 2;
            break;
         case 1:
            target = 3;
            break;
         default:
            target = 4;
         }

         StringBuffer buffer = (new StringBuffer()).append("");
         int missing = 0;
         switch(target) {
         case 2:
            if (unlocked[1] == 0) {
               missing = 10 - starCount;
            }
            break;
         case 3:
            if (unlocked[2] == 0) {
               missing = 30 - starCount;
            }
            break;
         case 4:
            if (unlocked[3] == 0) {
               missing = 50 - starCount;
            }
         }

         args[0] = buffer.append(missing).toString();
         unlockTexts[index] = template;
         unlockTexts[index] = GameCanvasScreen.formatTemplate(unlockTexts[index], args);
         unlockTextWidths[index] = GameCanvasScreen.measureText(unlockTexts[index], textFont);
         unlockRowWidths[index] = unlockTextWidths[index] + lockAnimation.getWidth() + starIcon.getWidth() + (spaceWidth << 1);
      }

   }

   /**
    * Panels are added in item order across the four loops, so panel index = item - 1.
    */
   private static void buildModePanels() {
      modePanels = new Dialog[itemCount];
      int index = 0;

      for(int position = 0; position < modes1.length; ++position) {
         createModePanel(position, modes1, index);
         ++index;
      }

      for(int position = 0; position < modes2.length; ++position) {
         createModePanel(position, modes2, index);
         ++index;
      }

      for(int position = 0; position < modes3.length; ++position) {
         createModePanel(position, modes3, index);
         ++index;
      }

      for(int position = 0; position < modes4.length; ++position) {
         createModePanel(position, modes4, index);
         ++index;
      }

   }

   /**
    * Mode ids 1–5 choose an icon. Any other value, such as 0 in an unused run slot, leaves the
    * panel without an icon, unsized and not focusable.
    */
   private static void createModePanel(int position, int[] modes, int index) {
      int modeId = modes[position];
      AnimatedSprite icon = null;
      switch(modeId) {
      case 1:
         icon = new AnimatedSprite(327796);
         break;
      case 2:
         icon = new AnimatedSprite(327802);
         break;
      case 3:
         icon = new AnimatedSprite(327800);
         break;
      case 4:
         icon = new AnimatedSprite(327798);
         break;
      case 5:
         icon = new AnimatedSprite(327797);
      }

      modePanels[index] = new Dialog();
      modePanels[index].setup(1, 1, 3);
      if (icon != null) {
         modePanels[index].addSpriteItem(0, 1, null, icon, 0);
         // Width is the icon plus the border and 2 pixels on each side.
         int panelWidth = icon.getWidth() + (2 * modePanels[index].marginLeft + 4);
         int screenHeight = GameCanvasScreen.getScreenHeight();
         int panelHeight = modePanels[index].layoutHeight(panelWidth, screenHeight);
         modePanels[index].measure(panelWidth, panelHeight, false);
         modePanels[index].animated = true;
      }
   }

   private static void buildStarPanels() {
      starPanels = new Dialog[itemCount];
      int index = 0;

      for(int position = 0; position < stars1.length; ++position) {
         createStarPanel(position, stars1, index);
         ++index;
      }

      for(int position = 0; position < stars2.length; ++position) {
         createStarPanel(position, stars2, index);
         ++index;
      }

      for(int position = 0; position < stars3.length; ++position) {
         createStarPanel(position, stars3, index);
         ++index;
      }

      for(int position = 0; position < stars4.length; ++position) {
         createStarPanel(position, stars4, index);
         ++index;
      }

   }

   /**
    * Shows stars[position] full stars followed by empty ones up to five; every panel refers to the
    * same full and empty star sprites.
    */
   private static void createStarPanel(int position, int[] stars, int index) {
      starSprites = new AnimatedSprite[5];

      for(int slot = 0; slot < stars[position]; ++slot) {
         starSprites[slot] = fullStar;
      }

      for(int slot = stars[position]; slot < 5; ++slot) {
         starSprites[slot] = emptyStar;
      }

      starPanels[index] = new Dialog();
      starPanels[index].setup(1, 1, 3);
      starPanels[index].setIcons(0, STAR_FRAMES, STAR_ANCHORS, null, starSprites);
      int rowWidth = 5 * fullStar.getWidth();
      // Must match the panel width that initScreen assumes when computing starsX.
      int panelWidth = rowWidth + (2 * starPanels[index].marginLeft + 4 + 20);
      int screenHeight = GameCanvasScreen.getScreenHeight();
      int panelHeight = starPanels[index].layoutHeight(panelWidth, screenHeight);
      starPanels[index].measure(panelWidth, panelHeight, false);
      starPanels[index].animated = false;
   }

   /**
    * Frees what initScreen built. Progress (unlocked, stars1..stars4, starCount, solvedCount) is
    * kept, so a later initScreen pass can rebuild the screen from it.
    */
   public static void release() {
      PageCarousel.release();
      titleFont = null;
      textFont = null;
      title = null;
      titles = null;
      starText = null;
      countText = null;
      roundsLabel = null;
      unlockTexts = null;
      modes1 = null;
      modes2 = null;
      modes3 = null;
      modes4 = null;
      counts1 = null;
      counts2 = null;
      counts3 = null;
      counts4 = null;
      if (popup != null) {
         popup.dispose();
         popup = null;
      }

      if (background1 != null) {
         background1.release();
         background1 = null;
      }

      if (background2 != null) {
         background2.release();
         background2 = null;
      }

      if (background3 != null) {
         background3.release();
         background3 = null;
      }

      if (background4 != null) {
         background4.release();
         background4 = null;
      }

      if (starIcon != null) {
         starIcon.release();
         starIcon = null;
      }

      if (starCountIcon != null) {
         starCountIcon.release();
         starCountIcon = null;
      }

      if (puzzleIcon != null) {
         puzzleIcon.release();
         puzzleIcon = null;
      }

      if (lockAnimation != null) {
         lockAnimation.release();
         lockAnimation = null;
      }

      if (itemAnimation != null) {
         itemAnimation.release();
         itemAnimation = null;
      }

      if (fullStar != null) {
         fullStar.release();
         fullStar = null;
      }

      if (emptyStar != null) {
         emptyStar.release();
         emptyStar = null;
      }

      if (modePanels != null) {
         for(int index = 0; index < modePanels.length; ++index) {
            modePanels[index].dispose();
         }

         modePanels = null;
      }

      if (starPanels != null) {
         for(int index = 0; index < starPanels.length; ++index) {
            starPanels[index].dispose();
         }

         starPanels = null;
      }

      if (starSprites != null) {
         for(int index = 0; index < starSprites.length; ++index) {
            starSprites[index].release();
         }

         starSprites = null;
      }

   }

   /**
    * Prepares a fresh pass through update. It clears every pending request, restarts the title
    * scroll and stores the current section in lastSection, so the lock check waits for the next
    * section change.
    */
   public static void resetGame() {
      startRequested = false;
      menuRequested = false;
      fillCheatRequested = false;
      rateCheatRequested = false;
      introEnded = false;
      unlockAnimating = false;
      resetTitleScroll = true;
      lastSection = section;
      lockedSection = -1;
      scroll = 0;
      GameCanvasScreen.setInputLocked(false);
      updateSoftKeys();
      softKeysDirty = false;
   }

   /**
    * During the intro only id 14 is offered, which handleKey treats as skip. Otherwise id 13
    * (menu) appears when the screen is idle, and id 1 (start) only while the carousel is at rest
    * and pointsNeeded is exactly 0.
    */
   private static void updateSoftKeys() {
      GameCanvasScreen.resetSoftKeys();
      if (introTimer <= 0 && !introEnded && !introScrolling) {
         if (introTimer <= 0 && PageCarousel.getState() != 3 && starState == 0) {
            GameCanvasScreen.setSoftKey(13, 0);
            if (!PageCarousel.isMoving() && pointsNeeded == 0) {
               GameCanvasScreen.setSoftKey(1, 0);
            }
         }

         return;
      }

      GameCanvasScreen.setSoftKey(14, 0);
   }

   /**
    * Runs once per frame. Pending requests are served first and return at once: 32 after starting
    * a level, 34 after opening the menu, 10 after a fill or rate command. 33 ends the star
    * sequence once the game is completed, and -1 means stay on this screen. update never clears
    * the request flags, so resetGame must run before the next pass or the same request repeats.
    */
   public static int update(int delta) {
      // Soft keys are rebuilt only once the carousel has settled or is in state 3; until then
      // softKeysDirty stays set.
      if (softKeysDirty && (PageCarousel.getState() == 3 || !PageCarousel.isMoving())) {
         updateSoftKeys();
         if (softKeysHeld) {
            softKeysDirty = false;
            softKeysHeld = true;
         }
      }

      if (startRequested) {
         int first = 1;

         // firstPuzzle is 1 plus the puzzle counts of every earlier item. Example: item 3 with
         // counts1 = {4, 6, …} gives 1 + 4 + 6 = 11.
         for(int index = 1; index < item; ++index) {
            if (index <= 5) {
               first += counts1[index - 1];
            } else if (index > 5 && index <= 10) {
               first += counts2[index - 1 - 5];
            } else if (index > 5 && index <= 15) {
               first += counts3[index - 1 - 5 - 5];
            } else if (index > 5 && index <= 20) {
               first += counts4[index - 1 - 5 - 5 - 5];
            }
         }

         firstPuzzle = first;
         startRound();
         menuOpen = false;
         GameCanvasScreen.saveProgress(res);
         return 32;
      }

      if (menuRequested) {
         GameCanvasScreen.setInputLocked(true);
         menuOpen = true;
         return 34;
      }

      // Marks the game as cheated, opens every section and gives every item 5 stars; solvedCount
      // becomes the sum of all run counts and starCount becomes 100.
      if (fillCheatRequested) {
         GameCanvasScreen.disableSaves();
         solvedCount = 0;
         starCount = itemCount * 5;
         gainedStars = 5;

         for(int index = 1; index < unlocked.length; ++index) {
            unlocked[index] = 1;
         }

         for(int index = 0; index < stars1.length; ++index) {
            stars1[index] = 5;
            solvedCount += counts1[index];
         }

         for(int index = 0; index < stars2.length; ++index) {
            stars2[index] = 5;
            solvedCount += counts2[index];
         }

         for(int index = 0; index < stars3.length; ++index) {
            stars3[index] = 5;
            solvedCount += counts3[index];
         }

         for(int index = 0; index < stars4.length; ++index) {
            stars4[index] = 5;
            solvedCount += counts4[index];
         }

         return 10;
      }

      // Uses the same order as finishLevel: countSolved before the score is written, then
      // applyResult stores it, then addStars adds the gain.
      if (rateCheatRequested) {
         countSolved();
         result = cheatStars;
         applyResult();
         addStars();
         return 10;
      }

      // introTimer counts down only while it is positive; reaching 0 ends the wait, and the next
      // block starts the intro scroll exactly once.
      if (!introEnded && introTimer > 0 && (introTimer -= delta) <= 0) {
         introTimer = 0;
         introEnded = true;
      }

      if (introEnded) {
         introEnded = false;
         introScrolling = true;
         softKeysDirty = true;
         PageCarousel.startSlide(PageCarousel.getPageCount(), 1, PageCarousel.fastestSpeed, false);
      }

      // The intro is over when the scroll stops; the soft keys are then refreshed to the normal
      // set.
      if (introScrolling && !PageCarousel.isMoving()) {
         introScrolling = false;
         softKeysDirty = true;
      }

      PageCarousel.update(delta);
      scroll = PageCarousel.getPosition();
      // item and section follow the carousel selection every frame; an item outside 1..20 leaves
      // section unchanged.
      if ((item = PageCarousel.getCurrentPage()) >= 1 && item < 6) {
         section = 1;
      } else if (item >= 6 && item < 11) {
         section = 2;
      } else if (item >= 11 && item < 16) {
         section = 3;
      } else if (item >= 16 && item < 21) {
         section = 4;
      }

      // The carousel lock is switched only on entering another section.
      if (lastSection != section) {
         lastSection = section;
         if (isSectionLocked()) {
            PageCarousel.setStopAtEnd(true, false);
            if (lockedSection != section) {
               lockedSection = section;
            }
         } else if (PageCarousel.isStopAtEnd()) {
            PageCarousel.setStopAtEnd(false, false);
         }
      }

      // pointsNeeded is recomputed every frame so an unlock takes effect at once; a positive value
      // keeps the carousel locked.
      if ((pointsNeeded = computeMissingStars()) > 0 && !PageCarousel.isStopAtEnd()) {
         PageCarousel.setStopAtEnd(true, false);
      }

      switch(section) {
      case 1:
         mode = modes1[item - 1];
         break;
      case 2:
         mode = modes2[item - 5 - 1];
         break;
      case 3:
         mode = modes3[item - 5 - 5 - 1];
         break;
      case 4:
         mode = modes4[item - 5 - 5 - 5 - 1];
      }

      // roundCount changes only while the carousel is at rest, so during a move it still holds the
      // previous item's value.
      if (!PageCarousel.isMoving()) {
         switch(section) {
         case 1:
            roundCount = counts1[item - 1];
            break;
         case 2:
            roundCount = counts2[item - 5 - 1];
            break;
         case 3:
            roundCount = counts3[item - 5 - 5 - 1];
            break;
         case 4:
            roundCount = counts4[item - 5 - 5 - 5 - 1];
         }
      }

      title = titles[item - 1];
      if (!PageCarousel.isMoving() && resetTitleScroll) {
         resetTitleScroll = false;
         titleScroll = 0;
         titleScrollDir = 1;
         titleScrollTimer = 1000;
      }

      // Scrolls the title back and forth when it is wider than the screen.
      titleScrollTimerTemp = titleScrollTimer;
      int titleWidth = Dialog.stringWidth(titleFont, title) + 4;
      titleScrollTemp = titleScroll;
      titleScrollDirTemp = titleScrollDir;
      int screenWidth = GameCanvasScreen.getScreenWidth();
      int titleOverflow;
      // Example: a 260-pixel title plus 4 on a 240-pixel screen overflows by 24, and with the
      // 12-pixel margins the offset runs from -12 to 36, one pixel per 40 ms. With the timer at 0
      // and a delta of 100, the loop runs three times (-60, -20, +20) and moves 3 pixels.
      if ((titleOverflow = titleWidth - screenWidth) <= 0) {
         titleScrollTemp = 0;
      } else {
         titleOverflow += 12;
         titleScrollTimerTemp -= delta;

         while(titleScrollTimerTemp < 0) {
            if (titleScrollDirTemp == 1) {
               ++titleScrollTemp;
            } else {
               --titleScrollTemp;
            }

            if (titleScrollTemp > titleOverflow) {
               titleScrollTemp = titleOverflow;
               titleScrollDirTemp = 0;
            } else if (titleScrollTemp < -12) {
               titleScrollTemp = -12;
               titleScrollDirTemp = 1;
            }

            titleScrollTimerTemp += 40;
         }
      }

      titleScroll = titleScrollTemp;
      titleScrollDir = titleScrollDirTemp;
      titleScrollTimer = titleScrollTimerTemp;

      // Same scrolling for the solved-puzzle counter.
      countScrollTimerTemp = countScrollTimer;
      countScrollTemp = countScroll;
      countScrollDirTemp = countScrollDir;
      // The space available leaves room for a space character and the puzzle icon drawn after the
      // counter.
      int countSpace = GameCanvasScreen.getScreenWidth() - Dialog.stringWidth(textFont, " ") - puzzleIcon.getWidth();
      int countOverflow;
      if ((countOverflow = countTextWidth - countSpace) <= 0) {
         countScrollTemp = 0;
      } else {
         countOverflow += 12;
         countScrollTimerTemp -= delta;

         while(countScrollTimerTemp < 0) {
            if (countScrollDirTemp == 1) {
               ++countScrollTemp;
            } else {
               --countScrollTemp;
            }

            if (countScrollTemp > countOverflow) {
               countScrollTemp = countOverflow;
               countScrollDirTemp = 0;
            } else if (countScrollTemp < -12) {
               countScrollTemp = -12;
               countScrollDirTemp = 1;
            }

            countScrollTimerTemp += 40;
         }
      }

      countScroll = countScrollTemp;
      countScrollDir = countScrollDirTemp;
      countScrollTimer = countScrollTimerTemp;
      // When the unlock animation ends, the sequence returns to idle and the lock sprite is
      // rewound to frame 0 for its next use.
      if (unlockAnimating) {
         lockAnimation.tick(delta);
         if (lockAnimation.isFinished()) {
            unlockAnimating = false;
            lockAnimation.setFrame(0);
            gainedStars = 0;
            starState = 0;
            softKeysDirty = true;
         }
      }

      // Sparkle time advances only for stars already revealed, so each star's animation starts
      // when that star appears.
      if (starState == 2 || starState == 3) {
         for(int index = 0; index < shownStars; ++index) {
            starTimers[index] += delta;
            if (starTimers[index] > starAnimDuration) {
               starTimers[index] = starAnimDuration;
            }
         }
      }

      // A gain set by applyResult starts the sequence with a 500 ms pause that shows the old
      // score.
      if (starState == 0) {
         if (gainedStars > 0) {
            starState = 1;
            starTimer = 500;
            softKeysDirty = true;
         }
      } else if (starState == 1) {
         if (starTimer > 0 && (starTimer -= delta) <= 0) {
            starTimer = 0;
            starState = 2;
            shownStars = 0;
         }
      } else if (starState == 2) {
         if (starTimer > 0 && (starTimer -= delta) <= 0) {
            starTimer = 0;
         }
      } else if (starState == 3) {
         if (starTimer > 0) {
            if ((starTimer -= delta) <= 0) {
               starTimer = 0;
            }
         } else if (previousStars == 0) {
            starState = 4;
            itemAnimation.setFrame(0);
         } else {
            starState = 5;
         }
      } else if (starState == 4) {
         itemAnimation.tick(delta);
         if (itemAnimation.isFinished()) {
            starState = 5;
         }
      } else if (starState == 5) {
         if (gameCompleted) {
            gameCompleted = false;
            gainedStars = 0;
            starState = 0;
            item = 1;
            // skipPaint makes the next paint draw nothing and clear the flag.
            skipPaint = true;
            DialogManager.setState(8);
            return 33;
         }

         if (sectionUnlocked) {
            starState = 9;
         } else {
            int nextStars = 0;
            int next;
            if ((next = item + 1) > itemCount) {
               next = 1;
            }

            switch(sectionOf(next)) {
            case 1:
               nextStars = stars1[next - 1];
               break;
            case 2:
               nextStars = stars2[next - 5 - 1];
               break;
            case 3:
               nextStars = stars3[next - 5 - 5 - 1];
               break;
            case 4:
               nextStars = stars4[next - 5 - 5 - 5 - 1];
            }

            if (nextStars == 0) {
               boolean nextLocked = false;
               int following;
               if ((following = item + 1) > itemCount) {
                  following = 1;
               }

               switch(sectionOf(following)) {
               case 2:
                  if (unlocked[1] == 0) {
                     nextLocked = true;
                  }
                  break;
               case 3:
                  if (unlocked[2] == 0) {
                     nextLocked = true;
                  }
                  break;
               case 4:
                  if (unlocked[3] == 0) {
                     nextLocked = true;
                  }
               }

               if (!nextLocked) {
                  starState = 7;
                  // Returns at once; the scroll itself starts on the next frame, in state 7.
                  return -1;
               }
            }

            starState = 8;
         }
      } else if (starState == 6) {
         int current;
         int target;
         if ((target = (current = PageCarousel.getCurrentPage()) - 1) < 1) {
            target = PageCarousel.getPageCount();
         }

         PageCarousel.startSlide(current, target, PageCarousel.baseSpeed, false);
         starState = 10;
      } else if (starState == 7) {
         int current;
         int target;
         if ((target = (current = PageCarousel.getCurrentPage()) + 1) > PageCarousel.getPageCount()) {
            target = 1;
         }

         PageCarousel.startSlide(current, target, PageCarousel.baseSpeed, true);
         starState = 10;
      } else if (starState == 8) {
         int current;
         int target = (current = PageCarousel.getCurrentPage()) + 1;
         switch(section) {
         case 1:
            target = 1;
            break;
         case 2:
            target = 6;
            break;
         case 3:
            target = 11;
            break;
         case 4:
            target = 16;
         }

         PageCarousel.startSlide(current, target, PageCarousel.baseSpeed, false);
         starState = 10;
      } else if (starState == 9) {
         // highestUnlocked returns 0 when only section 1 is open; sectionUnlocked is set only by
         // tryUnlock, which opens a section at the same time.
         int current = PageCarousel.getCurrentPage();
         int target = 0;
         switch(highestUnlocked()) {
         case 2:
            target = 6;
            break;
         case 3:
            target = 11;
            break;
         case 4:
            target = 16;
         }

         PageCarousel.startSlide(current, target, PageCarousel.fastSpeed, true);
         starState = 10;
      } else if (starState == 10 && !unlockAnimating && !PageCarousel.isMoving()) {
         if (sectionUnlocked) {
            sectionUnlocked = false;
            unlockAnimating = true;
         }

         if (!unlockAnimating) {
            gainedStars = 0;
            starState = 0;
            softKeysDirty = true;
         }
      }

      return -1;
   }

   /**
    * Begins the first round at firstPuzzle, which update computes before calling this. Mode 2
    * starts with a bonus of 50 per round, so 3 rounds give 150.
    */
   public static void startRound() {
      round = 1;
      puzzle = firstPuzzle;
      if (mode == 2) {
         bonus = roundCount * 50;
      } else {
         bonus = 0;
      }

      lastRating = 0;
      ratingSum = 0;
      result = 0;
      GameCanvasScreen.getMenu(res).reset();
   }

   /**
    * Draws nothing while a fill or rate command is pending, and draws nothing for one frame after
    * the game ends. paint also advances the star reveal in state 2, so the star sequence only
    * progresses while paint keeps being called.
    */
   public static void paint(Graphics graphics) {
      if (!skipPaint && !fillCheatRequested && !rateCheatRequested) {
         int width = GameCanvasScreen.getScreenWidth();
         GameCanvasScreen.getScreenHeight();
         int viewWidth = GameCanvasScreen.getScreenWidth();
         int baseScroll = 0;
         int offset = 0;
         boolean split = false;
         AnimatedSprite current = null;
         AnimatedSprite other = null;
         // While the carousel moves across a section border, two backgrounds are drawn side by side.
         drawBackground: {
            // In carousel state 2 the current section's background is always drawn centred.
            if (PageCarousel.getState() == 2) {
               switch(section) {
               case 1:
                  current = background1;
                  break;
               case 2:
                  current = background2;
                  break;
               case 3:
                  current = background3;
                  break;
               case 4:
                  current = background4;
               }

               current.draw(graphics, viewWidth >> 1, backgroundY);
            } else {
               if (PageCarousel.isMoving()) {
                  // A split is drawn when item 5 or 6 is selected and scroll lies strictly between
                  // the positions of items 6 and 5. The first background is then shifted by scroll
                  // minus the position of item 5, and the second is drawn one screen width to its
                  // right. Items 10/11 and 15/16 work the same way.
                  if (item != 5 && item != 6 || scroll >= PageCarousel.pagePosition(5) || scroll <= PageCarousel.pagePosition(6)) {
                     if (item != 10 && item != 11 || scroll >= PageCarousel.pagePosition(10) || scroll <= PageCarousel.pagePosition(11)) {
                        if (item != 15 && item != 16 || scroll >= PageCarousel.pagePosition(15) || scroll <= PageCarousel.pagePosition(16)) {
                           // Between the last and the first item the carousel wraps: a scroll
                           // above 0 or below getMinPos draws background1 with background4 one
                           // screen width to its left.
                           if (item == itemCount || item == 1) {
                              int minScroll = PageCarousel.getMinPos();
                              int scrollRange = PageCarousel.getWrapRange();
                              if (scroll < minScroll || scroll > 0) {
                                 AnimatedSprite first = background1;
                                 AnimatedSprite last = background4;
                                 if (scroll > 0) {
                                    offset = scroll;
                                 } else if (scroll < 0) {
                                    offset = scroll + scrollRange;
                                 }

                                 int x = (viewWidth >> 1) + offset;
                                 first.draw(graphics, x, backgroundY);
                                 last.draw(graphics, x - viewWidth, backgroundY);
                                 break drawBackground;
                              }

                              if (PageCarousel.getDirection() == 1 && scroll == minScroll - (viewWidth >> 1)) {
                                 baseScroll = -(scroll - minScroll);
                              }

                              if (PageCarousel.getDirection() == 2) {
                                 if (item == itemCount && scroll < PageCarousel.pagePosition(itemCount)) {
                                    split = true;
                                    current = background4;
                                    other = background1;
                                    baseScroll = PageCarousel.pagePosition(itemCount);
                                 } else if (item == 1 && scroll > 0) {
                                    split = true;
                                    current = background1;
                                    other = background4;
                                    offset = scroll;
                                 }
                              } else if (PageCarousel.getDirection() == 1) {
                                 if (item == itemCount && scroll < PageCarousel.pagePosition(itemCount)) {
                                    split = true;
                                    current = background4;
                                    other = background1;
                                    baseScroll = PageCarousel.pagePosition(itemCount);
                                 } else if (item == 1 && (scroll > 0 || scroll < PageCarousel.pagePosition(itemCount))) {
                                    split = true;
                                    current = background1;
                                    other = background4;
                                    if (scroll < 0) {
                                       int lastPosition = PageCarousel.pagePosition(itemCount);
                                       offset = -(scroll - lastPosition);
                                    } else {
                                       offset = scroll;
                                    }
                                 }
                              }
                           }
                        } else {
                           split = true;
                           current = background3;
                           other = background4;
                           baseScroll = PageCarousel.pagePosition(15);
                        }
                     } else {
                        split = true;
                        current = background2;
                        other = background3;
                        baseScroll = PageCarousel.pagePosition(10);
                     }
                  } else {
                     split = true;
                     current = background1;
                     other = background2;
                     baseScroll = PageCarousel.pagePosition(5);
                  }
               }

               // offset 0 means the pair is placed by scroll - baseScroll with the second
               // background to the right; otherwise it is placed by offset with the second
               // background to the left.
               if (split) {
                  if (offset == 0) {
                     int x = (viewWidth >> 1) + (scroll - baseScroll);
                     current.draw(graphics, x, backgroundY);
                     other.draw(graphics, x + viewWidth, backgroundY);
                  } else {
                     int x = (viewWidth >> 1) + offset;
                     current.draw(graphics, x, backgroundY);
                     other.draw(graphics, x - viewWidth, backgroundY);
                  }
               } else {
                  switch(section) {
                  case 1:
                     current = background1;
                     break;
                  case 2:
                     current = background2;
                     break;
                  case 3:
                     current = background3;
                     break;
                  case 4:
                     current = background4;
                  }

                  current.draw(graphics, viewWidth >> 1, backgroundY);
               }
            }
         }

         PageCarousel.paintPages(graphics);
         // Outside states 1–3 the carousel draws the star rows itself. During those states this
         // code draws the selected item's row: old stars full, revealed stars as sparkles and the
         // rest empty, each one star width plus 4 pixels apart.
         if (starState != 1 && starState != 2 && starState != 3) {
            PageCarousel.paintLayers(graphics);
         } else {
            AnimatedSprite star = Catalog.getInstance().getSprite(327805);
            AnimatedSprite sparkle = Catalog.getInstance().getSprite(393290);
            AnimatedSprite empty = Catalog.getInstance().getSprite(327806);
            sparkle.setTime(0);
            int starWidth = star.getWidth();
            int x = starsX;
            int y = starsY;
            if (starState == 1) {
               for(int index = 0; index < previousStars; ++index) {
                  star.draw(graphics, x, y);
                  x += starWidth + 4;
               }

               for(int index = 0; index < 5 - previousStars; ++index) {
                  empty.draw(graphics, x, y);
                  x += starWidth + 4;
               }
            } else if (starState == 2 || starState == 3) {
               // Reveals one star every 500 ms until old plus shown equals result. A first rating
               // then goes to the item animation (state 4) and an improvement goes to the hold
               // (state 3). Example: going from 2 to 5 stars takes three reveals, 1.5 s.
               if (starState == 2 && starTimer == 0) {
                  starTimer = 500;
                  if (previousStars + shownStars == result) {
                     if (previousStars == 0) {
                        starState = 4;
                     } else {
                        starState = 3;
                     }
                  } else {
                     ++shownStars;
                  }
               }

               for(int index = 0; index < previousStars; ++index) {
                  star.draw(graphics, x, y);
                  x += starWidth + 4;
               }

               for(int index = 0; index < shownStars; ++index) {
                  sparkle.setTime(starTimers[index]);
                  sparkle.draw(graphics, x, y);
                  x += starWidth + 4;
               }

               for(int index = 0; index < 5 - previousStars - shownStars; ++index) {
                  empty.draw(graphics, x, y);
                  x += starWidth + 4;
               }
            }
         }

         int titleY = titleFontHeight >> 3;
         if (title != null) {
            int areaWidth = GameCanvasScreen.getScreenWidth();
            int textWidth = Dialog.stringWidth(titleFont, title);
            int x = (areaWidth >> 1) - (textWidth >> 1);
            boolean fits = textWidth <= areaWidth - 4;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (!fits) {
               // An overlong title starts 2 pixels from the left, is clipped to the overlap of the
               // old clip and the title strip, and is shifted by titleScroll capped at the
               // overflow. Offsets from -12 to 0, and the last 12 past the cap, leave the text
               // still, which gives a pause of 480 ms at each end.
               x += (textWidth - areaWidth >> 1) + 2;
               int clipRight = clipX + clipWidth;
               int clipBottom = clipY + clipHeight;
               int left = Math.max(clipX, x);
               int top = Math.max(clipY, titleY);
               graphics.setClip(left, top, Math.max(left, Math.min(clipRight, x + (areaWidth - 4))) - left, Math.max(top, Math.min(clipBottom, titleY + Dialog.lineHeight(titleFont))) - top);
               if (titleScroll >= 0) {
                  x -= Math.min(textWidth - (areaWidth - 4), titleScroll);
               }
            }

            Dialog.drawString(titleFont, graphics, title, x, titleY, Graphics.TOP | Graphics.LEFT);
            // Restores the clip saved above so later drawing is not cut off.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         // The star total, the solved counter and the round count are hidden during the intro.
         if (introTimer <= 0 && !introScrolling) {
            int starTextY = backgroundY - (background1.getHeight() >> 1) - 2 * textFontHeight;
            // The text is placed half the icon width left of centre, and the icon goes half of
            // starTextWidth (text plus icon) further right, so the icon follows the text.
            int starTextX = (width >> 1) - (starCountIcon.getWidth() >> 1);
            Dialog.drawString(textFont, graphics, starText, starTextX, starTextY, Graphics.TOP | Graphics.HCENTER);
            int iconX = starTextX + (starTextWidth >> 1);
            int iconY = starTextY + (Dialog.lineHeight(textFont) >> 1);
            starCountIcon.drawAt(iconX, iconY);
            int countY = iconY - (Dialog.lineHeight(textFont) >> 1) + textFontHeight;
            if (countText != null) {
               int areaWidth = GameCanvasScreen.getScreenWidth();
               int spaceWidth = Dialog.stringWidth(textFont, " ");
               int fullWidth = Dialog.stringWidth(textFont, countText) + spaceWidth + puzzleIcon.getWidth();
               boolean fits = fullWidth <= areaWidth - 4;
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               // When counter, space and icon fit, they are centred as one row. Otherwise the
               // counter scrolls inside a clip that ends before the icon, and the icon stays fixed
               // at the right margin.
               if (fits) {
                  int textWidth = GameCanvasScreen.measureText((new StringBuffer()).append(countText).append(" ").toString(), textFont);
                  int rowWidth = textWidth + puzzleIcon.getWidth();
                  int textX = (areaWidth >> 1) - (puzzleIcon.getWidth() >> 1);
                  Dialog.drawString(textFont, graphics, countText, textX, countY, Graphics.TOP | Graphics.HCENTER);
                  puzzleIcon.drawAt(textX + (rowWidth >> 1), countY + (puzzleIcon.getHeight() >> 1));
               } else {
                  int textX = 2;
                  int clipRight = clipX + clipWidth;
                  int clipBottom = clipY + clipHeight;
                  int left = Math.max(clipX, 2);
                  int top = Math.max(clipY, countY);
                  graphics.setClip(left, top, Math.max(left, Math.min(clipRight, 2 + (areaWidth - 4 - spaceWidth - puzzleIcon.getWidth()))) - left, Math.max(top, Math.min(clipBottom, countY + Dialog.lineHeight(textFont))) - top);
                  if (countScroll >= 0) {
                     textX = 2 - Math.min(fullWidth - (areaWidth - 4), countScroll);
                  }

                  Dialog.drawString(textFont, graphics, countText, textX, countY, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  int iconRight = areaWidth - 2 - (puzzleIcon.getWidth() >> 1);
                  puzzleIcon.drawAt(iconRight, countY + (puzzleIcon.getHeight() >> 1));
               }
            }

            // roundCount is drawn only at rest because update refreshes it only then.
            if (!PageCarousel.isMoving()) {
               int roundsY = starsY - starHeight - (textFontHeight >> 1);
               Dialog.drawString(textFont, graphics, (new StringBuffer()).append(roundCount).append(" ").append(roundsLabel).toString(), width >> 1, roundsY, Graphics.TOP | Graphics.HCENTER);
            }
         }

         int itemStars = 0;
         switch(section) {
         case 1:
            itemStars = stars1[item - 1];
            break;
         case 2:
            itemStars = stars2[item - 5 - 1];
            break;
         case 3:
            itemStars = stars3[item - 5 - 5 - 1];
            break;
         case 4:
            itemStars = stars4[item - 5 - 5 - 5 - 1];
         }

         // A rated item at rest shows frame 3 of the item animation. During the star sequence that
         // frame is shown for an improved item, and the animation only plays in state 4 of a first
         // rating.
         if (itemStars > 0 && !PageCarousel.isMoving() && starState == 0) {
            paintItemAnimation(graphics, false);
         } else if (starState != 0 && previousStars > 0) {
            paintItemAnimation(graphics, false);
         } else if (starState != 0 && previousStars == 0 && starState == 4) {
            paintItemAnimation(graphics, true);
         }

         // The popup shows while the selected section is still locked, while the newly opened
         // section is selected, or while the unlock animation plays; in the last two cases only
         // the lock sprite is drawn, animated.
         if (pointsNeeded > 0 && introTimer <= 0 && !introEnded && !introScrolling || sectionUnlocked && unlockedSection == section || unlockAnimating) {
            popup.paint(graphics);
            int popupX = popup.x;
            int popupY = popup.y;
            int popupWidth = popup.width;
            int popupHeight = popup.height;
            GameCanvasScreen.drawFrame(res, graphics, popupX, popupY, popupWidth, popupHeight);
            if (!sectionUnlocked && !unlockAnimating) {
               paintUnlockInfo(graphics, false);
            } else {
               paintUnlockInfo(graphics, true);
            }
         }

         // Carousel arrows appear only when the screen is idle and the intro has finished.
         if (starState == 0 && introTimer <= 0) {
            PageCarousel.paintOverlay(graphics, false);
            return;
         }
      } else if (skipPaint) {
         skipPaint = false;
      }

   }

   /**
    * Lays out lock sprite, space, unlock text, space and star icon as one row centred on screen,
    * using the widths from buildUnlockTexts. Sections 2–4 map to rows 0–2, and section 1 falls
    * back to row 0.
    */
   private static void paintUnlockInfo(Graphics graphics, boolean animating) {
      int spaceWidth = Dialog.charWidth(textFont, ' ');
      int width = GameCanvasScreen.getScreenWidth();
      int height = GameCanvasScreen.getScreenHeight();
      if (animating) {
         lockAnimation.draw(graphics, width >> 1, height >> 1);
         return;
      }

      int index = 0;
      switch(section) {
      case 2:
         index = 0;
         break;
      case 3:
         index = 1;
         break;
      case 4:
         index = 2;
      }

      int y = height >> 1;
      int x = (width >> 1) - (unlockRowWidths[index] >> 1) + (lockAnimation.getWidth() >> 1);
      lockAnimation.draw(graphics, x, y);
      int textX = x + ((lockAnimation.getWidth() >> 1) + spaceWidth + (unlockTextWidths[index] >> 1));
      int textY = y - (textFontHeight >> 1);
      Dialog.drawString(textFont, graphics, unlockTexts[index], textX, textY, Graphics.TOP | Graphics.HCENTER);
      int iconX = textX + ((unlockTextWidths[index] >> 1) + spaceWidth + (starIcon.getWidth() >> 1));
      int iconY = textY + (textFontHeight >> 1);
      starIcon.draw(graphics, iconX, iconY);
   }

   /**
    * Draws at the top-left corner of the background area. Frame 3 is forced when not animating;
    * otherwise the frame advanced by update in state 4 is used.
    */
   private static void paintItemAnimation(Graphics graphics, boolean animating) {
      int x = (GameCanvasScreen.getScreenWidth() >> 1) - (background1.getWidth() >> 1);
      int y = backgroundY - (background1.getHeight() >> 1);
      if (!animating) {
         itemAnimation.setFrame(3);
      }

      itemAnimation.draw(graphics, x, y);
   }

   /**
    * Apart from carousel moves and the intro skip, this only records requests for update to serve.
    * Type 3 keys carry the soft-key ids set by updateSoftKeys: 1 starts, 13 opens the menu, 14
    * skips the intro.
    */
   public static void handleKey(int key, int type) {
      int action = GameCanvasScreen.mapGameAction(key);
      // Normal handling requires the intro to be over; carousel state 3 is excluded only while the
      // carousel is moving.
      if (introTimer <= 0 && (!PageCarousel.isMoving() || PageCarousel.getState() != 3)) {
         if (type == 3 && key == 1 || type == 0 && action == 53 && GameCanvasScreen.getLeftKeyId() != -1) {
            // Start is ignored while the carousel is moving.
            if (!PageCarousel.isMoving()) {
               startRequested = true;
               return;
            }
         } else {
            if (type == 3 && key == 13) {
               menuRequested = true;
               return;
            }

            if (type == 0) {
               if (starState == 0) {
                  // Moving the selection also refreshes the soft keys and restarts the title
                  // scroll for the new title.
                  if (action == 52 || action == 54) {
                     PageCarousel.handleKey(key, type);
                     updateSoftKeys();
                     softKeysDirty = true;
                     resetTitleScroll = true;
                     return;
                  }

                  // Key codes 48–51: 48 fills every item, and 49, 50 and 51 rate the selected item
                  // with 1, 3 or 5 stars, but only when its section is open.
                  if (type == 0 && cheats) {
                     if (key == 48) {
                        fillCheatRequested = true;
                        return;
                     }

                     if (pointsNeeded <= 0) {
                        if (key == 49) {
                           cheatStars = 1;
                           rateCheatRequested = true;
                           return;
                        }

                        if (key == 50) {
                           cheatStars = 3;
                           rateCheatRequested = true;
                           return;
                        }

                        if (key == 51) {
                           cheatStars = 5;
                           rateCheatRequested = true;
                           return;
                        }
                     }
                  }
               }
            } else if (type == 1) {
               PageCarousel.handleKey(key, type);
            }
         }
      } else if (type == 3 && key == 14 || type == 0 && action == 53) {
         PageCarousel.reset();
         PageCarousel.jumpToPage(0);
         introTimer = 0;
         introEnded = false;
         introScrolling = false;
         softKeysDirty = true;
         return;
      }

   }

   /**
    * True only when every item in all four sections has at least one star; once an unrated item is
    * found, the later sections are not checked.
    */
   public static boolean allFilled() {
      boolean filled = true;

      for(int index = 0; index < stars1.length; ++index) {
         if (stars1[index] == 0) {
            filled = false;
         }
      }

      if (filled) {
         for(int index = 0; index < stars2.length; ++index) {
            if (stars2[index] == 0) {
               filled = false;
            }
         }
      }

      if (filled) {
         for(int index = 0; index < stars3.length; ++index) {
            if (stars3[index] == 0) {
               filled = false;
            }
         }
      }

      if (filled) {
         for(int index = 0; index < stars4.length; ++index) {
            if (stars4[index] == 0) {
               filled = false;
            }
         }
      }

      return filled;
   }

   /**
    * Cost of the first locked section, checked in the order 2, 3, 4 (10, 30, 50 stars), or 0 when
    * all are open.
    */
   private static int nextUnlockCost() {
      if (unlocked[1] == 0) {
         return 10;
      }
      if (unlocked[2] == 0) {
         return 30;
      }
      if (unlocked[3] == 0) {
         return 50;
      }
      return 0;
   }

   /**
    * Stars missing for the current section: its cost minus starCount while it is locked, else 0.
    * Example: section 3 locked with 22 stars gives 8; once enough stars are held, the value is 0
    * or negative.
    */
   private static int computeMissingStars() {
      int missing = 0;
      switch(section) {
      case 2:
         if (unlocked[1] == 0) {
            missing = 10 - starCount;
         }
         break;
      case 3:
         if (unlocked[2] == 0) {
            missing = 30 - starCount;
         }
         break;
      case 4:
         if (unlocked[3] == 0) {
            missing = 50 - starCount;
         }
      }

      return missing;
   }

   public static void setForcedRating(int rating) {
      forcedRating = rating;
   }

   public static int getLastRating() {
      return lastRating;
   }

   /**
    * Rates the finished round 0–5 from the level's figures according to mode, unless
    * setForcedRating forced a value for this one call. Mode 1: fewer counts are better, 1 gives
    * 5, 5 gives 1, and more than 5 gives 0. Mode 2: a score of 1–9 gives 1, then bands at 10, 20,
    * 30 and 40 give 2 to 5. Mode 3: a count of at most 1 gives 5. Mode 4: progress 14 gives 5,
    * then 12, 10, 8 and 6 give 4 down to 1.
    */
   public static void chooseRating() {
      MenuScreen level = GameCanvasScreen.getMenu(res);
      int rating = 0;
      int count = level.getCount();
      int target = level.getTarget();
      if (forcedRating != -1) {
         rating = forcedRating;
         forcedRating = -1;
      } else {
         switch(mode) {
         case 1:
            if (count > 5) {
               rating = 0;
            } else if (count == 5) {
               rating = 1;
            } else if (count == 4) {
               rating = 2;
            } else if (count == 3) {
               rating = 3;
            } else if (count == 2) {
               rating = 4;
            } else if (count == 1) {
               rating = 5;
            }
            break;
         case 2: {
            int score;
            if ((score = level.getScore()) == 0) {
               rating = 0;
            } else if (score > 0 && score < 5) {
               rating = 1;
            } else if (score >= 5 && score < 10) {
               rating = 1;
            } else if (score >= 10 && score < 20) {
               rating = 2;
            } else if (score >= 20 && score < 30) {
               rating = 3;
            } else if (score >= 30 && score < 40) {
               rating = 4;
            } else if (score >= 40) {
               rating = 5;
            }
            break;
         }
         case 3:
            if (count > 1) {
               rating = 0;
            } else {
               rating = 5;
            }
            break;
         case 4: {
            int progress;
            if ((progress = GameCanvasScreen.getMenu(res).getProgress()) == 14) {
               rating = 5;
            } else if (progress >= 12) {
               rating = 4;
            } else if (progress >= 10) {
               rating = 3;
            } else if (progress >= 8) {
               rating = 2;
            } else if (progress >= 6) {
               rating = 1;
            } else {
               rating = 0;
            }
            break;
         }
         // Rates count against target: above the target gives 0, equal gives 1, and a count of 1
         // gives 5. The cases in between come from a table per target, e.g. target 5 with count 3
         // gives 3. Targets outside 3..7, and counts of 0 or less, leave 0.
         case 5:
            if (count > target) {
               rating = 0;
            } else if (count == target) {
               rating = 1;
            } else if (count == 1) {
               rating = 5;
            } else {
               switch(target) {
               case 3:
                  if (count == 2) {
                     rating = 3;
                  }
                  break;
               case 4:
                  if (count == 2) {
                     rating = 4;
                  } else if (count == 3) {
                     rating = 2;
                  }
                  break;
               case 5:
                  if (count == 2) {
                     rating = 4;
                  } else if (count == 3) {
                     rating = 3;
                  } else if (count == 4) {
                     rating = 2;
                  }
                  break;
               case 6:
                  if (count == 2) {
                     rating = 4;
                  } else if (count == 3) {
                     rating = 3;
                  } else if (count == 4) {
                     rating = 2;
                  } else if (count == 5) {
                     rating = 1;
                  }
                  break;
               case 7:
                  if (count == 2) {
                     rating = 4;
                  } else if (count == 3) {
                     rating = 3;
                  } else if (count == 4) {
                     rating = 2;
                  } else if (count == 5) {
                     rating = 2;
                  } else if (count == 6) {
                     rating = 1;
                  }
               }
            }
         }
      }

      lastRating = rating;
      ratingSum += lastRating;
      // Only the last round sets result; earlier rounds only add to ratingSum.
      if (round == roundCount) {
         // Mode 3 takes its result straight from the level instead of averaging.
         if (mode == 3) {
            result = GameCanvasScreen.getMenu(res).getStars();
            return;
         }

         // Average rating scaled by 1000, then rounded to whole stars.
         int average;
         int remaining = average = ratingSum * 1000 / roundCount;
         int digits = 0;

         // Counts the decimal digits; fewer than 4 means the mean rating is below 1, which gives 0
         // stars. Example: ratings 4, 5, 3 give 12000 / 3 = 4000 (four digits), while ratings 1,
         // 0, 1 give 666 and a result of 0.
         while(remaining > 0) {
            remaining /= 10;
            ++digits;
         }

         if (digits < 4) {
            result = 0;
            return;
         }

         // GameCanvasScreen splits the value into digits; when digit 1 is above 4 it rounds up,
         // and digit 0 becomes the star result.
         GameCanvasScreen.setDigits(average, digits);
         if (GameCanvasScreen.getDigitSlot(1) > 4) {
            GameCanvasScreen.incrementFirstDigit();
         }

         result = GameCanvasScreen.getDigitSlot(0);
      }
   }

   public static int getResult() {
      return result;
   }

   /**
    * Stores result for the selected item only when it beats the stored score. In that case
    * gainedStars is the difference and previousStars the old score; otherwise gainedStars stays 0
    * and the star sequence does not start. Example: 2 stored and a result of 4 give gainedStars 2.
    * The sparkle timers are cleared for the next reveal.
    */
   private static void applyResult() {
      gainedStars = 0;
      int stars = result;
      switch(section) {
      case 1: {
         int index = item - 1;
         if (stars > stars1[index]) {
            previousStars = stars1[index];
            gainedStars = stars - previousStars;
            stars1[index] = stars;
         }
         break;
      }
      case 2: {
         int index = item - 5 - 1;
         if (stars > stars2[index]) {
            previousStars = stars2[index];
            gainedStars = stars - previousStars;
            stars2[index] = stars;
         }
         break;
      }
      case 3: {
         int index = item - 5 - 5 - 1;
         if (stars > stars3[index]) {
            previousStars = stars3[index];
            gainedStars = stars - previousStars;
            stars3[index] = stars;
         }
         break;
      }
      case 4: {
         int index = item - 5 - 5 - 5 - 1;
         if (stars > stars4[index]) {
            previousStars = stars4[index];
            gainedStars = stars - previousStars;
            stars4[index] = stars;
         }
         break;
      }
      }

      for(int index = 0; index < 5; ++index) {
         starTimers[index] = 0;
      }

   }

   /**
    * A result of 0 changes nothing. Order matters: countSolved reads the old score, applyResult
    * replaces it and sets gainedStars, and addStars adds that gain.
    */
   public static void finishLevel() {
      if (result > 0) {
         countSolved();
         applyResult();
         addStars();
      }

   }

   /**
    * roundCount times 5 in mode 1, times 1 in mode 3, otherwise 0; e.g. 4 rounds in mode 1 give
    * 20.
    */
   public static int getTotalBonus() {
      int factor = 0;
      if (mode == 1) {
         factor = 5;
      } else if (mode == 3) {
         factor = 1;
      }

      return roundCount * factor;
   }

   /**
    * Opens at most one section per call: the first locked one, once starCount reaches its cost.
    * Setting unlockedSection and sectionUnlocked makes update jump there and play the unlock
    * animation after the current star sequence.
    */
   public static boolean tryUnlock() {
      int cost;
      if ((cost = nextUnlockCost()) != 0 && starCount >= cost) {
         for(int index = 1; index < 4; ++index) {
            if (unlocked[index] == 0) {
               unlocked[index] = 1;
               unlockedSection = index + 1;
               sectionUnlocked = true;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Scans sections 4 down to 2 and returns the first open one, or 0 when only section 1 is open;
    * setting index to 0 ends the loop.
    */
   public static int highestUnlocked() {
      int highest = 0;

      for(int index = 3; index > 0; --index) {
         if (unlocked[index] == 1) {
            highest = index + 1;
            index = 0;
         }
      }

      return highest;
   }

   /**
    * Items 1–5, 6–10, 11–15 and 16–20 map to sections 1–4; anything else gives 0.
    */
   private static int sectionOf(int itemNumber) {
      int sectionNumber = 0;
      if (itemNumber >= 1 && itemNumber < 6) {
         sectionNumber = 1;
      } else if (itemNumber >= 6 && itemNumber < 11) {
         sectionNumber = 2;
      } else if (itemNumber >= 11 && itemNumber < 16) {
         sectionNumber = 3;
      } else if (itemNumber >= 16 && itemNumber < 21) {
         sectionNumber = 4;
      }

      return sectionNumber;
   }

   /**
    * Writes section, item, solvedCount and starCount, then unlocked and stars1..stars4, each as a
    * length followed by its values; loadState reads them back in exactly this order. While the
    * carousel moves in state 3, the position is saved as item 1 of section 1.
    */
   public static DataBuffer saveState(DataBuffer buffer) {
      if (PageCarousel.isMoving() && PageCarousel.getState() == 3) {
         buffer.writeInt(1);
         buffer.writeInt(1);
      } else {
         buffer.writeInt(section);
         buffer.writeInt(item);
      }

      buffer.writeInt(solvedCount);
      buffer.writeInt(starCount);
      buffer.writeInt(unlocked.length);

      for(int index = 0; index < unlocked.length; ++index) {
         buffer.writeInt(unlocked[index]);
      }

      buffer.writeInt(stars1.length);

      for(int index = 0; index < stars1.length; ++index) {
         buffer.writeInt(stars1[index]);
      }

      buffer.writeInt(stars2.length);

      for(int index = 0; index < stars2.length; ++index) {
         buffer.writeInt(stars2[index]);
      }

      buffer.writeInt(stars3.length);

      for(int index = 0; index < stars3.length; ++index) {
         buffer.writeInt(stars3[index]);
      }

      buffer.writeInt(stars4.length);

      for(int index = 0; index < stars4.length; ++index) {
         buffer.writeInt(stars4[index]);
      }

      return buffer;
   }

   /**
    * Array sizes come from the buffer, so each array is rebuilt at the length that was written.
    */
   public static DataBuffer loadState(DataBuffer buffer) {
      section = buffer.readInt();
      item = buffer.readInt();
      solvedCount = buffer.readInt();
      starCount = buffer.readInt();
      int unlockedLength;
      unlocked = new int[unlockedLength = buffer.readInt()];

      for(int index = 0; index < unlockedLength; ++index) {
         unlocked[index] = buffer.readInt();
      }

      int length1;
      stars1 = new int[length1 = buffer.readInt()];

      for(int index = 0; index < length1; ++index) {
         stars1[index] = buffer.readInt();
      }

      int length2;
      stars2 = new int[length2 = buffer.readInt()];

      for(int index = 0; index < length2; ++index) {
         stars2[index] = buffer.readInt();
      }

      int length3;
      stars3 = new int[length3 = buffer.readInt()];

      for(int index = 0; index < length3; ++index) {
         stars3[index] = buffer.readInt();
      }

      int length4;
      stars4 = new int[length4 = buffer.readInt()];

      for(int index = 0; index < length4; ++index) {
         stars4[index] = buffer.readInt();
      }

      return buffer;
   }

   /**
    * Sets fresh progress (item 1, no stars, only section 1 open) and writes it through saveState,
    * so the buffer holds the same layout a later loadState expects.
    */
   public static DataBuffer initState(DataBuffer buffer) {
      // A level select kept loaded across a menu visit is rebuilt from the fresh values.
      menuOpen = false;
      section = 1;
      item = 1;
      solvedCount = 0;
      starCount = 0;
      unlocked = new int[5];
      unlocked[0] = 1;

      for(int index = 1; index < unlocked.length; ++index) {
         unlocked[index] = 0;
      }

      stars1 = new int[5];

      for(int index = 0; index < 5; ++index) {
         stars1[index] = 0;
      }

      stars2 = new int[5];

      for(int index = 0; index < 5; ++index) {
         stars2[index] = 0;
      }

      stars3 = new int[5];

      for(int index = 0; index < 5; ++index) {
         stars3[index] = 0;
      }

      stars4 = new int[5];

      for(int index = 0; index < 5; ++index) {
         stars4[index] = 0;
      }

      return saveState(buffer);
   }
}
