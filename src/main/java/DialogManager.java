/*
 * Runs a single static modal dialog and two info panels for the game canvas: it builds, lays out,
 * draws and drives them. A caller first picks a screen with setState, then sends numbered build
 * commands to handleCommand. Command 1 creates the main Dialog, commands 2 to 12 fill the title
 * strings in screenItems and add text rows chosen by state, and command 13 lays the dialog out.
 * setResources loads the shared fonts, item array and spacing, and prepares the two panels step by
 * step. Each frame, keyEvent records action and back presses, pollEvent updates the active dialog
 * and turns those flags into a result code, and paint draws the dialog, its frame and the title.
 * States 11 and 12 send all of this to the first and second panel; every other state uses the main
 * dialog.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogManager {
   /**
    * Holds the title strings, border sprite and highlight font that the GameCanvasScreen helpers
    * read; it stays null until setResources mode 1.
    */
   private static Object[] screenItems = null;
   /**
    * Main dialog for every state except 11 and 12; command 1 replaces it and release disposes of
    * it and sets it to null.
    */
   private static Dialog dialog;
   /**
    * Panels created by setResources modes 5 and 6 and shown when state is 11 or 12; release leaves
    * them alone.
    */
   private static Dialog firstPanel;
   private static Dialog secondPanel;
   private static Object[] titleFont;
   private static Object[] bodyFont;
   /**
    * Line height of the title font, set by setResources mode 4; layoutDialog adds it once per
    * title line and paint draws the title at a quarter of it.
    */
   private static int spacing;
   /**
    * Selects which text handleCommand builds and which dialog keyEvent, pollEvent, paint and reset
    * act on.
    */
   private static int state = 0;
   /**
    * Set by keyEvent and consumed by pollEvent; reset clears both.
    */
   private static boolean actionPending = false;
   private static boolean backPending = false;
   /**
    * Set by command 14 in states 5 to 10 and cleared on each pollEvent.
    */
   private static boolean exitRequested = false;

   /**
    * No range check is made, so the state must be set before the build commands, which read it.
    */
   public static void setState(int newState) {
      state = newState;
   }

   public static void handleCommand(int command) {
      // Command 0 becomes -100, which matches no branch below, so 0 does nothing.
      if (command == 0) {
         command = -100;
      }

      // Gives a fresh main dialog with the same setup(1, 5, 1) as the panels; the commands that
      // add rows or lay out call methods on it, so it must come first.
      if (command == 1) {
         dialog = null;
         dialog = new Dialog();
         dialog.setup(1, 5, 1);
      } else if (command == 13) {
         // Lays out the main dialog with the current title lines and fonts; its number comes after
         // the text commands 2 to 12.
         layoutDialog(dialog);
      } else if (command >= 2 && command <= 12) {
         // Shared by the state 6 and state 7 branches, which fill it before adding it as row 1.
         String text = null;
         // State 1 picks one of two string sets by progress mode: command 2 sets the title, 3 lays
         // it out, 5 and 6 add rows 1 and 2, and the second row starts with a newline.
         if (state == 1) {
            if (GameCanvasScreen.isProgressMode()) {
               if (command == 2) {
                  GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(86));
               } else if (command == 3) {
                  GameCanvasScreen.layoutText(screenItems, 0, titleFont);
               } else if (command == 5) {
                  dialog.addImageItem(1, 1, GameCanvasScreen.readString(87), null, 0);
               } else if (command == 6) {
                  dialog.addImageItem(2, 1, "\\n" + GameCanvasScreen.readString(88), null, 0);
               }
            } else if (command == 2) {
               GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(89));
            } else if (command == 3) {
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 5) {
               dialog.addImageItem(1, 1, GameCanvasScreen.readString(90), null, 0);
            } else if (command == 6) {
               dialog.addImageItem(2, 1, "\\n" + GameCanvasScreen.readString(91), null, 0);
            }
         } else if (state == 5) {
            String title = null;
            // A level outside 1 to 4 leaves title null for command 2, and that null is passed to
            // setStringAt as is; level 1 adds no row 2 for command 5.
            int level = Settings.highestUnlocked();
            if (command == 2) {
               switch (level) {
                  case 1:
                     title = GameCanvasScreen.readString(161);
                     break;
                  case 2:
                     title = GameCanvasScreen.readString(162);
                     break;
                  case 3:
                     title = GameCanvasScreen.readString(163);
                     break;
                  case 4:
                     title = GameCanvasScreen.readString(164);
               }

               GameCanvasScreen.setStringAt(screenItems, title);
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 4) {
               dialog.addImageItem(1, 1, GameCanvasScreen.readString(165), null, 0);
            } else if (command == 5) {
               switch (level) {
                  case 2:
                     dialog.addImageItem(2, 1, GameCanvasScreen.readString(118), null, 0);
                     break;
                  case 3:
                     dialog.addImageItem(2, 1, GameCanvasScreen.readString(119), null, 0);
                     break;
                  case 4:
                     dialog.addImageItem(2, 1, GameCanvasScreen.readString(120), null, 0);
               }
            }
         } else if (state == 6) {
            if (command == 2) {
               GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(92));
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 4) {
               // Reward kind 0 to 2 and count pick a singular string for count 1 or a plural one
               // above 1; a count below 1 or another kind leaves text null.
               int count = Reward.getCount();
               switch (Reward.getKind()) {
                  case 0:
                     if (count == 1) {
                        text = GameCanvasScreen.readString(100);
                     } else if (count > 1) {
                        text = GameCanvasScreen.readString(104);
                     }
                     break;
                  case 1:
                     if (count == 1) {
                        text = GameCanvasScreen.readString(101);
                     } else if (count > 1) {
                        text = GameCanvasScreen.readString(105);
                     }
                     break;
                  case 2:
                     if (count == 1) {
                        text = GameCanvasScreen.readString(102);
                     } else if (count > 1) {
                        text = GameCanvasScreen.readString(106);
                     }
               }

               // For plural counts the template string 96 goes on a new line and formatTemplate
               // fills it with the count, so a count of 3 inserts "3".
               if (count > 1) {
                  String template = text + "\\n";
                  template = template + GameCanvasScreen.readString(96);
                  text = GameCanvasScreen.formatTemplate(template, new String[]{"" + count});
               }

               dialog.addImageItem(1, 1, text, null, 0);
            } else if (command == 5) {
               dialog.addImageItem(2, 1, "\\n" + GameCanvasScreen.readString(97), null, 0);
            }
         } else if (state == 7) {
            if (command == 2) {
               GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(92));
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 4) {
               // Each kind joins its own prefix string to string 103 with a space; another kind
               // leaves text null.
               switch (Reward.getKind()) {
                  case 0:
                     text = GameCanvasScreen.readString(48) + " " + GameCanvasScreen.readString(103);
                     break;
                  case 1:
                     text = GameCanvasScreen.readString(49) + " " + GameCanvasScreen.readString(103);
                     break;
                  case 2:
                     text = GameCanvasScreen.readString(50) + " " + GameCanvasScreen.readString(103);
               }

               dialog.addImageItem(1, 1, text, null, 0);
            } else if (command == 5) {
               int count = Reward.getCount();
               String line;
               // Only a count of exactly 1 uses string 99; any other count, 0 included, fills
               // template 96 with that count.
               if (count == 1) {
                  line = GameCanvasScreen.readString(99);
               } else {
                  line = GameCanvasScreen.readString(96);
                  line = GameCanvasScreen.formatTemplate(line, new String[]{"" + count});
               }

               dialog.addImageItem(2, 1, line, null, 0);
            } else if (command == 6) {
               dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(98), null, 0);
            } else if (command == 7) {
               dialog.addImageItem(4, 1, "\\n" + GameCanvasScreen.readString(97), null, 0);
            }
         } else if (state == 8) {
            if (command == 2) {
               GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(92));
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 3) {
               // State 8 adds a heading as row 0, ending in a newline, and body text as row 2.
               dialog.addImageItem(0, 1, GameCanvasScreen.readString(93) + "\\n", null, 0);
            } else if (command == 5) {
               dialog.addImageItem(2, 1, GameCanvasScreen.readString(94), null, 0);
            }
         } else if (state == 9) {
            // Set on every command from 2 to 12 while in this state, before any row is added.
            dialog.highlighted = true;
            if (command == 2) {
               GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(192));
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 3) {
               switch (Reward.getKind()) {
                  case 0:
                     // The heading row for each kind ends with "!" and a newline; a kind outside 0
                     // to 2 adds nothing.
                     dialog.addImageItem(0, 1, GameCanvasScreen.readString(202) + "!" + "\\n", null, 0);
                     break;
                  case 1:
                     dialog.addImageItem(0, 1, GameCanvasScreen.readString(203) + "!" + "\\n", null, 0);
                     break;
                  case 2:
                     dialog.addImageItem(0, 1, GameCanvasScreen.readString(204) + "!" + "\\n", null, 0);
               }
            } else if (command == 5) {
               switch (Reward.getKind()) {
                  case 0:
                     dialog.addImageItem(2, 1, "\\n" + GameCanvasScreen.readString(214), null, 0);
                     break;
                  case 1:
                     dialog.addImageItem(2, 1, "\\n" + GameCanvasScreen.readString(215), null, 0);
                     break;
                  case 2:
                     dialog.addImageItem(2, 1, "\\n" + GameCanvasScreen.readString(216), null, 0);
               }
            }
         } else if (state == 10) {
            dialog.highlighted = true;
            if (command == 2) {
               GameCanvasScreen.setStringAt(screenItems, GameCanvasScreen.readString(192));
               GameCanvasScreen.layoutText(screenItems, 0, titleFont);
            } else if (command == 4) {
               // Takes the award from pending slot 0 if it is set, otherwise from slot 1, and
               // clears that slot so the next showing takes the other; with both at -1 the award
               // stays 0. Example: pending {ids[5], ids[9]} shows ids[5] and clears slot 0, so
               // pollEvent still sees slot 1 and returns 37.
               int award = 0;
               int[] pending = Awards.getPending();
               if (pending[0] != -1) {
                  award = pending[0];
                  Awards.clearPending(0);
               } else if (pending[1] != -1) {
                  award = pending[1];
                  Awards.clearPending(1);
               }

               // ids 3 to 6 map alone to title and text indices 0, 2, 4 and 6. From ids 7 onward,
               // three ids share one index (1, 3, 5, 7, 11), and the first two of each group also
               // add string 193 as row 3. An award that matches none adds no rows.
               if (award == Awards.ids[3]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[0]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[0]), null, 0);
               } else if (award == Awards.ids[4]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[2]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[2]), null, 0);
               } else if (award == Awards.ids[5]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[4]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[4]), null, 0);
               } else if (award == Awards.ids[6]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[6]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[6]), null, 0);
               } else if (award == Awards.ids[7]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[1]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[1]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[8]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[1]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[1]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[9]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[1]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[1]), null, 0);
               } else if (award == Awards.ids[10]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[3]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[3]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[11]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[3]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[3]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[12]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[3]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[3]), null, 0);
               } else if (award == Awards.ids[13]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[5]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[5]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[14]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[5]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[5]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[15]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[5]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[5]), null, 0);
               } else if (award == Awards.ids[16]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[7]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[7]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[17]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[7]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[7]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[18]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[7]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[7]), null, 0);
               } else if (award == Awards.ids[19]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[11]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[11]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[20]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[11]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[11]), null, 0);
                  dialog.addImageItem(3, 1, "\\n" + GameCanvasScreen.readString(193), null, 0);
               } else if (award == Awards.ids[21]) {
                  dialog.addImageItem(0, 1, GameCanvasScreen.readString(Awards.titleIds[11]) + "\\n", null, 0);
                  dialog.addImageItem(2, 1, GameCanvasScreen.readString(Awards.textIds[11]), null, 0);
               }
            }
         }
      } else if (command == 14 && (state == 5 || state == 9 || state == 6 || state == 7 || state == 10 || state == 8)) {
         // Only command 14 in states 5 to 10 reaches here; any other unmatched command is ignored.
         exitRequested = true;
      }
   }

   /**
    * Only the argument that the mode names is used. Modes 5 and 6 must run before 7/8, which write
    * into the panels. Modes 1 to 4 must run before 9/10, because layout reads screenItems,
    * spacing, titleFont and bodyFont.
    */
   public static void setResources(int mode, Object[] newTitleFont, Object[] newBodyFont, Object[] newItems) {
      switch (mode) {
         case 1:
            screenItems = newItems;
            break;
         case 2:
            titleFont = newTitleFont;
            break;
         case 3:
            bodyFont = newBodyFont;
            break;
         case 4:
            // Mode 4 measures the title font passed in this call, not the stored titleFont, so it
            // must be passed again here.
            spacing = Dialog.lineHeight(newTitleFont);
            break;
         case 5:
            firstPanel = new Dialog();
            firstPanel.setup(1, 5, 1);
            break;
         case 6:
            secondPanel = new Dialog();
            secondPanel.setup(1, 5, 1);
            break;
         case 7:
            // The literal "5" is filled into template string 74 before it becomes row 0 of the
            // first panel.
            String message = GameCanvasScreen.formatTemplate(GameCanvasScreen.readString(74), new String[]{"5"});
            firstPanel.addImageItem(0, 1, message, null, 0);
            break;
         case 8:
            secondPanel.addImageItem(0, 1, GameCanvasScreen.readString(75), null, 0);
            break;
         case 9:
            layoutDialog(firstPanel);
            break;
         case 10:
            layoutDialog(secondPanel);
            break;
         case 11:
            // Mode 11 only tells the canvas that dialog loading has finished; it touches no state
            // here.
            GameCanvasScreen.finishDialogLoading();
      }

   }

   private static void layoutDialog(Dialog target) {
      // The heights of border sprite frames 1 and 5 are taken off the usable height, and half of
      // frame 1 is added per title line.
      AnimatedSprite sprite = GameCanvasScreen.getBorderSprite(screenItems);
      int screenWidth = GameCanvasScreen.getScreenWidth();
      int screenHeight = GameCanvasScreen.getScreenHeight();
      // The bottom edge leaves 2 pixels plus one highlight-font line free at the foot of the
      // screen.
      int bottom = screenHeight - 2 - Dialog.lineHeight(GameCanvasScreen.getHighlightFont(screenItems));
      // The shift binds after the minus, so this is (screenHeight - bottom) / 4. Example: screen
      // height 320 with a highlight line of 16 gives bottom 302 and top 4.
      int top = screenHeight - bottom >> 2;
      int height = bottom - (sprite.getFrameHeight(1) + sprite.getFrameHeight(5));
      int titleBottom = 0;
      int titleLines = 0;
      // A second title line counts only when the first is present, so titleLines is 0, 1 or 2.
      if (GameCanvasScreen.getStringAt(screenItems, 0) != null) {
         ++titleLines;
         if (GameCanvasScreen.getStringAt(screenItems, 1) != null) {
            ++titleLines;
         }
      }

      // Each title line moves top down and shrinks height by spacing plus half of frame 1.
      // Example: spacing 16 and frame 1 of height 8 give, for one line, top 24, titleBottom 20 and
      // height 20 less.
      for(int line = 0; line < titleLines; ++line) {
         titleBottom += spacing;
         height -= spacing;
         top += spacing;
         titleBottom += sprite.getFrameHeight(1) >> 1;
         height -= sprite.getFrameHeight(1) >> 1;
         top += sprite.getFrameHeight(1) >> 1;
      }

      // With no title, 7 pixels are kept above and below the box instead.
      if (titleLines == 0) {
         height -= 14;
         top += 7;
      }

      // The box always keeps a 10-pixel margin on each side; the first bounds are the largest
      // area, which needsScrolling is checked against.
      target.setBounds(10, top, screenWidth - 20, height);
      // when the text fits, shrink the box to it and centre it below the title
      if (!target.needsScrolling()) {
         int contentHeight = target.layoutHeight(screenWidth - 20, height);
         // This is (screenHeight - contentHeight) / 2. Example: 320 and 100 give 110; if that is
         // not below titleBottom, the box starts 6 pixels under the title.
         int centeredTop = screenHeight - contentHeight >> 1;
         if (titleBottom > 0 && centeredTop <= titleBottom) {
            centeredTop = titleBottom + 6;
         }

         target.setBounds(10, centeredTop, screenWidth - 20, contentHeight);
      }

      // Fonts are set after the final bounds and before layout, with the title font passed in both
      // the first and third positions.
      target.setFonts(titleFont, bodyFont, titleFont);
      target.layout();
   }

   /**
    * Disposes of only the main dialog and clears the title text; the panels and fonts stay for the
    * next showing.
    */
   public static void release() {
      if (dialog != null) {
         dialog.dispose();
         dialog = null;
      }

      if (screenItems != null) {
         GameCanvasScreen.clearText(screenItems);
      }

   }

   /**
    * Clears pending presses so input from an earlier screen is not reported. In the panel states
    * it also rewinds that panel's offset to 0 and sets soft key 5; every other state sets soft key
    * 1.
    */
   public static void reset() {
      actionPending = false;
      backPending = false;
      if (state == 11) {
         firstPanel.offset = 0;
      } else if (state == 12) {
         secondPanel.offset = 0;
      }

      GameCanvasScreen.resetSoftKeys();
      if (state == 11 || state == 12) {
         GameCanvasScreen.setSoftKey(5, 0);
      } else {
         GameCanvasScreen.setSoftKey(1, 0);
      }

   }

   /**
    * Updates the active dialog by delta, then reports input. It returns -1 if nothing happened, -3
    * for back, or a state-specific code for action. An action wins over a back press in the same
    * poll and leaves backPending set for the next call.
    */
   public static int pollEvent(int delta) {
      byte result = -1;
      if (exitRequested) {
         exitRequested = false;
      }

      if (state == 11) {
         firstPanel.update(delta);
      } else if (state == 12) {
         secondPanel.update(delta);
      } else {
         dialog.update(delta);
      }

      if (actionPending) {
         actionPending = false;
         int[] pending;
         exitRequested = false;
         // State 1 returns 44 at once and, in progress mode, first clears both progress flags on
         // screenItems.
         if (state == 1) {
            result = 44;
            if (GameCanvasScreen.isProgressMode()) {
               GameCanvasScreen.clearProgressFlag(screenItems);
               GameCanvasScreen.clearProgressResetFlag(screenItems);
            }

            return result;
         }

         // Action codes: 5 gives 42, 6 and 7 give 41, 8 gives 35, 9 gives 36, and 10 gives 37
         // while pending slot 1 still holds an award, otherwise 36. States 11, 12 and others keep
         // -1.
         if (state == 5) {
            result = 42;
         } else if (state != 6 && state != 7) {
            if (state == 8) {
               result = 35;
            } else if (state == 9) {
               result = 36;
            } else if (state == 10) {
               pending = Awards.getPending();
               result = (byte)(pending[1] != -1 ? 37 : 36);
            }
         } else {
            result = 41;
         }

         return result;
      } else {
         if (backPending) {
            backPending = false;
            result = -3;
         }

         return result;
      }
   }

   public static void paint(Graphics g) {
      if (state == 11) {
         paintDialog(g, firstPanel);
      } else if (state == 12) {
         paintDialog(g, secondPanel);
      } else {
         paintDialog(g, dialog);
      }

      if (GameCanvasScreen.getStringAt(screenItems, 0) != null) {
         int centerX = GameCanvasScreen.getScreenWidth() >> 1;
         int top = spacing >> 2;
         GameCanvasScreen.drawText(screenItems, g, 0, centerX, top, titleFont);
      }

   }

   /**
    * The frame is drawn after the content over the same rectangle, using the bounds that
    * layoutDialog set.
    */
   private static void paintDialog(Graphics g, Dialog target) {
      target.paint(g);
      int x = target.x;
      int y = target.y;
      int width = target.width;
      int height = target.height;
      GameCanvasScreen.drawFrame(screenItems, g, x, y, width, height);
   }

   public static void keyEvent(int key, int type) {
      // The key goes to the active dialog first; only the main dialog is checked for null, so in
      // states 11 and 12 the matching panel must already exist.
      if (state == 11) {
         firstPanel.keyEvent(key, type);
      } else if (state == 12) {
         secondPanel.keyEvent(key, type);
      } else if (dialog != null) {
         dialog.keyEvent(key, type);
      }

      int action = GameCanvasScreen.mapGameAction(key);
      // A type 3 event with key 1 marks an action and one with key 5 marks back; a type 0 event
      // whose mapped game action is 53 also marks an action.
      if (type == 3) {
         if (key == 1) {
            actionPending = true;
         }

         if (key == 5) {
            backPending = true;
         }
      } else if (type == 0 && action == 53) {
         actionPending = true;
      }

   }
}
