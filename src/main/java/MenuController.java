/*
 * Builds, lays out, paints and drives a set of text menus, one at a time, chosen by a static state
 * code. Setup is split into small numbered steps. configure wires in the app, the surfaces and two
 * fixed panels, and buildMenu fills mainPanel for the current state, one slice of work per call.
 * Key and pointer input go to the panel for the current state. handlePointer only raises pending
 * action or cancel flags, which the next handleKey consumes and turns into a per-state result
 * code. All data lives in static fields, so one menu is alive at a time, and release frees the
 * state-dependent parts.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuController {
   /**
    * Set by configure step 1. Supplies the titles, frame, soft-key bar and resume calls used by
    * layout, painting and input.
    */
   private static AppController gameApp;
   /**
    * Panel for every state except 11 and 12. buildMenu step 1 rebuilds it, and release frees it.
    */
   private static Layout mainPanel;
   /**
    * Built once by configure steps 5 to 10 and not touched by release. panelOne is shown in state
    * 11 and panelTwo in state 12.
    */
   private static Layout panelOne;
   private static Layout panelTwo;
   /**
    * Created by buildMenu step 0 for the current state and placed into a mainPanel row by a later
    * step. release disposes of it.
    */
   private static Label screen;
   /**
    * displayArea is where titles are built and goes into the first and third surface slots of a
    * panel. secondaryArea goes into the second slot.
    */
   private static Surface displayArea;
   private static Surface secondaryArea;
   /**
    * Height of the area given to configure step 4. layoutPanel reserves it for each title line,
    * and paint uses a quarter of it as the title's y.
    */
   private static int headerHeight;
   /**
    * Chooses which menu buildMenu builds and which panel gets input and painting. States 11 and 12
    * use the fixed panels; every other value uses mainPanel.
    */
   private static int state = 0;
   /**
    * Raised by handlePointer, then consumed and cleared by the next handleKey.
    */
   private static boolean actionPending;
   private static boolean cancelPending;
   /**
    * Set by buildMenu step 14 for states 5 to 10 and cleared at the start of every handleKey.
    */
   private static boolean needsRefresh;

   /**
    * Only stores the code. The menu for it is built by later buildMenu calls, so set the state
    * before step 0.
    */
   public static void setState(int newState) {
      state = newState;
   }

   /**
    * Does one slice of menu construction per call, keyed by step. Step 0 creates the label, 1
    * creates a fresh mainPanel, 2 to 12 set the title and fill rows, 13 lays the panel out and 14
    * flags a refresh. Steps that touch mainPanel or screen need steps 1 and 0 to have run first. A
    * step with no case for the current state does nothing.
    */
   public static void buildMenu(int step) {
      if (step == 0) {
         // State 1 picks one of two labels by whether saved progress exists. Steps 2 to 6 make the
         // same choice for their texts, so both must see the same hasProgress answer.
         if (state == 1) {
            if (AppController.hasProgress()) {
               screen = new Label(1638411);
            } else {
               screen = new Label(1638410);
            }
         } else {
            if (state == 5) {
               // Only levels 2, 3 and 4 get a label. Level 4 drops into default, which just
               // returns, and any other level leaves screen as it was.
               int level = LevelScreen.getHighestUnlocked();
               switch(level) {
               case 2:
                  screen = new Label(1703959);
                  return;
               case 3:
                  screen = new Label(1703958);
                  return;
               case 4:
                  screen = new Label(1703960);
               default:
                  return;
               }
            }

            if (state == 6 || state == 7) {
               screen = new Label(2097166);
               return;
            }

            if (state == 8) {
               screen = new Label(2097165);
               return;
            }

            if (state == 9) {
               screen = new Label(TutorialScreen.getPendingKey());
               return;
            }

            if (state == 10) {
               int[] slots;
               // Uses the first slot that is not -1, slot 0 before slot 1. With both at -1, no new
               // label is made.
               if ((slots = TutorialScreen.getPendingSlots())[0] != -1) {
                  screen = new Label(slots[0]);
                  return;
               }

               if (slots[1] != -1) {
                  screen = new Label(slots[1]);
                  return;
               }
            }
         }
      } else {
         if (step == 1) {
            mainPanel = null;
            (mainPanel = new Layout()).init(1, 5, 1);
            return;
         }

         if (step >= 2 && step <= 12) {
            Object placeholder = null;
            // Every state sets the title text and builds it onto displayArea before its rows are
            // filled. State 1 does the two in separate steps; the others do both in one step.
            // layoutPanel later reserves room for each title that exists.
            if (state == 1) {
               if (AppController.hasProgress()) {
                  if (step == 2) {
                     gameApp.setTitleText(Display.getText(86));
                     return;
                  }

                  if (step == 3) {
                     gameApp.buildTitle(0, displayArea);
                     return;
                  }

                  if (step == 4) {
                     // Row 0 holds the label made in step 0 rather than text.
                     mainPanel.setItemLabel(0, 1, null, screen, 0);
                     return;
                  }

                  if (step == 5) {
                     mainPanel.setItem(1, 1, Display.getText(87), null, 0);
                     return;
                  }

                  if (step == 6) {
                     // The prefix is the two characters backslash and n, not a newline character,
                     // because the Java literal escapes the backslash. The same pair appears as
                     // prefix or suffix in the rows below.
                     mainPanel.setItem(2, 1, new StringBuffer().append("\\n").append(Display.getText(88)).toString(), null, 0);
                     return;
                  }
               } else {
                  if (step == 2) {
                     gameApp.setTitleText(Display.getText(89));
                     return;
                  }

                  if (step == 3) {
                     gameApp.buildTitle(0, displayArea);
                     return;
                  }

                  if (step == 4) {
                     mainPanel.setItemLabel(0, 1, null, screen, 0);
                     return;
                  }

                  if (step == 5) {
                     mainPanel.setItem(1, 1, Display.getText(90), null, 0);
                     return;
                  }

                  if (step == 6) {
                     mainPanel.setItem(2, 1, new StringBuffer().append("\\n").append(Display.getText(91)).toString(), null, 0);
                     return;
                  }
               }
            } else if (state == 5) {
               // State 5 ties both the title and row 2 to the highest unlocked level. The title
               // covers levels 1 to 4, row 2 covers only levels 2 to 4, and step 0 made a label
               // only for levels 2 to 4.
               String title = null;
               int level = LevelScreen.getHighestUnlocked();
               if (step == 2) {
                  switch(level) {
                  case 1:
                     title = Display.getText(161);
                     break;
                  case 2:
                     title = Display.getText(162);
                     break;
                  case 3:
                     title = Display.getText(163);
                     break;
                  case 4:
                     title = Display.getText(164);
                  }

                  gameApp.setTitleText(title);
                  gameApp.buildTitle(0, displayArea);
                  return;
               }

               if (step == 3) {
                  mainPanel.setItemLabel(0, 1, null, screen, 0);
                  return;
               }

               if (step == 4) {
                  mainPanel.setItem(1, 1, Display.getText(165), null, 0);
                  return;
               }

               if (step == 5) {
                  switch(level) {
                  case 2:
                     mainPanel.setItem(2, 1, Display.getText(118), null, 0);
                     break;
                  case 3:
                     mainPanel.setItem(2, 1, Display.getText(119), null, 0);
                     break;
                  case 4:
                     mainPanel.setItem(2, 1, Display.getText(120), null, 0);
                  }

                  return;
               }
            } else if (state == 6) {
               String message = null;
               String[] args = new String[1];
               if (step == 2) {
                  gameApp.setTitleText(Display.getText(92));
                  gameApp.buildTitle(0, displayArea);
                  return;
               }

               if (step == 3) {
                  mainPanel.setItemLabel(0, 1, null, screen, 0);
                  return;
               }

               if (step == 4) {
                  // The message depends on the mode (0 to 2) and on whether exactly one or more
                  // than one item is completed.
                  int completed = LevelMenu.getCompleted();
                  switch(LevelMenu.getMode()) {
                  case 0:
                     if (completed == 1) {
                        message = Display.getText(100);
                     } else if (completed > 1) {
                        message = Display.getText(104);
                     }
                     break;
                  case 1:
                     if (completed == 1) {
                        message = Display.getText(101);
                     } else if (completed > 1) {
                        message = Display.getText(105);
                     }
                     break;
                  case 2:
                     if (completed == 1) {
                        message = Display.getText(102);
                     } else if (completed > 1) {
                        message = Display.getText(106);
                     }
                  }

                  // For more than one, the mode text gets the backslash-n pair and the text 96
                  // template appended, and the result is formatted with the count. For example,
                  // completed 3 in mode 0 gives text 104, the pair, then text 96 with its single
                  // argument set to 3.
                  if (completed > 1) {
                     String template = new StringBuffer().append(message).append("\\n").toString();
                     template = new StringBuffer().append(template).append(Display.getText(96)).toString();
                     args[0] = new StringBuffer().append("").append(completed).toString();
                     message = Display.format(template, args);
                  }

                  mainPanel.setItem(1, 1, message, null, 0);
                  return;
               }

               if (step == 5) {
                  mainPanel.setItem(2, 1, new StringBuffer().append("\\n").append(Display.getText(97)).toString(), null, 0);
                  return;
               }
            } else if (state == 7) {
               String message = null;
               String[] args = new String[1];
               if (step == 2) {
                  gameApp.setTitleText(Display.getText(92));
                  gameApp.buildTitle(0, displayArea);
                  return;
               }

               if (step == 3) {
                  mainPanel.setItemLabel(0, 1, null, screen, 0);
                  return;
               }

               if (step == 4) {
                  // Row 1 joins a mode-specific text and text 103 with a space.
                  switch(LevelMenu.getMode()) {
                  case 0:
                     message = new StringBuffer().append(Display.getText(48)).append(" ").append(Display.getText(103)).toString();
                     break;
                  case 1:
                     message = new StringBuffer().append(Display.getText(49)).append(" ").append(Display.getText(103)).toString();
                     break;
                  case 2:
                     message = new StringBuffer().append(Display.getText(50)).append(" ").append(Display.getText(103)).toString();
                  }

                  mainPanel.setItem(1, 1, message, null, 0);
                  return;
               }

               if (step == 5) {
                  String text;
                  // Exactly one completed uses text 99 as it is. Any other count, zero included,
                  // formats text 96 with the count as its only argument.
                  int completed = LevelMenu.getCompleted();
                  if (completed == 1) {
                     text = Display.getText(99);
                  } else {
                     text = Display.getText(96);
                     args[0] = new StringBuffer().append("").append(completed).toString();
                     text = Display.format(text, args);
                  }

                  mainPanel.setItem(2, 1, text, null, 0);
                  return;
               }

               if (step == 6) {
                  mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(98)).toString(), null, 0);
                  return;
               }

               if (step == 7) {
                  mainPanel.setItem(4, 1, new StringBuffer().append("\\n").append(Display.getText(97)).toString(), null, 0);
                  return;
               }
            } else if (state == 8) {
               if (step == 2) {
                  gameApp.setTitleText(Display.getText(92));
                  gameApp.buildTitle(0, displayArea);
                  return;
               }

               if (step == 3) {
                  // Unlike the other states, state 8 puts text in row 0 and the label in row 1.
                  mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(93)).append("\\n").toString(), null, 0);
                  return;
               }

               if (step == 4) {
                  mainPanel.setItemLabel(1, 1, null, screen, 0);
                  return;
               }

               if (step == 5) {
                  mainPanel.setItem(2, 1, Display.getText(94), null, 0);
                  return;
               }
            } else if (state == 9) {
               // Set on each of steps 2 to 12 in this state, so it is in place before step 13 lays
               // the panel out.
               mainPanel.centerItems = true;
               if (step == 2) {
                  gameApp.setTitleText(Display.getText(192));
                  gameApp.buildTitle(0, displayArea);
                  return;
               }

               if (step == 3) {
                  switch(LevelMenu.getMode()) {
                  case 0:
                     // Row 0 ends with an exclamation mark and the backslash-n pair. Rows 0 and 2
                     // both follow the mode.
                     mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(202)).append("!").append("\\n").toString(), null, 0);
                     break;
                  case 1:
                     mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(203)).append("!").append("\\n").toString(), null, 0);
                     break;
                  case 2:
                     mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(204)).append("!").append("\\n").toString(), null, 0);
                  }

                  return;
               }

               if (step == 4) {
                  mainPanel.setItemLabel(1, 1, null, screen, 0);
                  return;
               }

               if (step == 5) {
                  switch(LevelMenu.getMode()) {
                  case 0:
                     mainPanel.setItem(2, 1, new StringBuffer().append("\\n").append(Display.getText(214)).toString(), null, 0);
                     break;
                  case 1:
                     mainPanel.setItem(2, 1, new StringBuffer().append("\\n").append(Display.getText(215)).toString(), null, 0);
                     break;
                  case 2:
                     mainPanel.setItem(2, 1, new StringBuffer().append("\\n").append(Display.getText(216)).toString(), null, 0);
                  }

                  return;
               }
            } else if (state == 10) {
               mainPanel.centerItems = true;
               if (step == 2) {
                  gameApp.setTitleText(Display.getText(192));
                  gameApp.buildTitle(0, displayArea);
                  return;
               }

               if (step == 3) {
                  // The label goes in row 1 so that step 4 can put the slot's title in row 0 and
                  // its body in row 2.
                  mainPanel.setItemLabel(1, 1, null, screen, 0);
                  return;
               }

               if (step == 4) {
                  // Takes the first pending slot, slot 0 before slot 1, and clears it; slot stays
                  // 0 if neither is pending. handleKey later returns 37 only while slot 1 is still
                  // pending. So with both set, slot 0 is shown and cleared and the action gives
                  // 37; with only slot 1 set, it is cleared and the action gives 36.
                  int slot = 0;
                  int[] slots;
                  if ((slots = TutorialScreen.getPendingSlots())[0] != -1) {
                     slot = slots[0];
                     TutorialScreen.clearSlot(0);
                  } else if (slots[1] != -1) {
                     slot = slots[1];
                     TutorialScreen.clearSlot(1);
                  }

                  // Compares the slot with slotIds 3 to 21 in order, and the first match picks the
                  // title and body index. Ids 3, 4, 5 and 6 give 0, 2, 4 and 6. After that, each
                  // run of three ids shares one index: 7 to 9 give 1, 10 to 12 give 3, 13 to 15
                  // give 5, 16 to 18 give 7, and 19 to 21 give 11. In each run the first two ids
                  // also add the text 193 row in row 3 and the third does not. With no match, it
                  // returns with no rows set.
                  if (slot != TutorialScreen.slotIds[3]) {
                     if (slot != TutorialScreen.slotIds[4]) {
                        if (slot != TutorialScreen.slotIds[5]) {
                           if (slot != TutorialScreen.slotIds[6]) {
                              if (slot != TutorialScreen.slotIds[7]) {
                                 if (slot != TutorialScreen.slotIds[8]) {
                                    if (slot != TutorialScreen.slotIds[9]) {
                                       if (slot != TutorialScreen.slotIds[10]) {
                                          if (slot != TutorialScreen.slotIds[11]) {
                                             if (slot != TutorialScreen.slotIds[12]) {
                                                if (slot != TutorialScreen.slotIds[13]) {
                                                   if (slot != TutorialScreen.slotIds[14]) {
                                                      if (slot != TutorialScreen.slotIds[15]) {
                                                         if (slot != TutorialScreen.slotIds[16]) {
                                                            if (slot != TutorialScreen.slotIds[17]) {
                                                               if (slot != TutorialScreen.slotIds[18]) {
                                                                  if (slot != TutorialScreen.slotIds[19]) {
                                                                     if (slot != TutorialScreen.slotIds[20]) {
                                                                        if (slot != TutorialScreen.slotIds[21]) {
                                                                           return;
                                                                        }

                                                                        mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[11])).append("\\n").toString(), null, 0);
                                                                        mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[11]), null, 0);
                                                                     } else {
                                                                        mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[11])).append("\\n").toString(), null, 0);
                                                                        mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[11]), null, 0);
                                                                        mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                                                     }
                                                                  } else {
                                                                     mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[11])).append("\\n").toString(), null, 0);
                                                                     mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[11]), null, 0);
                                                                     mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                                                  }
                                                               } else {
                                                                  mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[7])).append("\\n").toString(), null, 0);
                                                                  mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[7]), null, 0);
                                                               }
                                                            } else {
                                                               mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[7])).append("\\n").toString(), null, 0);
                                                               mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[7]), null, 0);
                                                               mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                                            }
                                                         } else {
                                                            mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[7])).append("\\n").toString(), null, 0);
                                                            mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[7]), null, 0);
                                                            mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                                         }
                                                      } else {
                                                         mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[5])).append("\\n").toString(), null, 0);
                                                         mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[5]), null, 0);
                                                      }
                                                   } else {
                                                      mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[5])).append("\\n").toString(), null, 0);
                                                      mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[5]), null, 0);
                                                      mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                                   }
                                                } else {
                                                   mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[5])).append("\\n").toString(), null, 0);
                                                   mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[5]), null, 0);
                                                   mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                                }
                                             } else {
                                                mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[3])).append("\\n").toString(), null, 0);
                                                mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[3]), null, 0);
                                             }
                                          } else {
                                             mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[3])).append("\\n").toString(), null, 0);
                                             mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[3]), null, 0);
                                             mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                          }
                                       } else {
                                          mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[3])).append("\\n").toString(), null, 0);
                                          mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[3]), null, 0);
                                          mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                       }
                                    } else {
                                       mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[1])).append("\\n").toString(), null, 0);
                                       mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[1]), null, 0);
                                    }
                                 } else {
                                    mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[1])).append("\\n").toString(), null, 0);
                                    mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[1]), null, 0);
                                    mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                                 }
                              } else {
                                 mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[1])).append("\\n").toString(), null, 0);
                                 mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[1]), null, 0);
                                 mainPanel.setItem(3, 1, new StringBuffer().append("\\n").append(Display.getText(193)).toString(), null, 0);
                              }
                           } else {
                              mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[6])).append("\\n").toString(), null, 0);
                              mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[6]), null, 0);
                           }
                        } else {
                           mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[4])).append("\\n").toString(), null, 0);
                           mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[4]), null, 0);
                        }
                     } else {
                        mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[2])).append("\\n").toString(), null, 0);
                        mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[2]), null, 0);
                     }
                  } else {
                     mainPanel.setItem(0, 1, new StringBuffer().append(Display.getText(TutorialScreen.titleIds[0])).append("\\n").toString(), null, 0);
                     mainPanel.setItem(2, 1, Display.getText(TutorialScreen.bodyIds[0]), null, 0);
                  }

                  return;
               }
            }
         } else {
            // Lays out mainPanel with whatever rows the earlier steps set.
            if (step == 13) {
               layoutPanel(mainPanel);
               return;
            }

            // State 1 is left out, so its menu never raises needsRefresh.
            if (step == 14 && (state == 5 || state == 9 || state == 6 || state == 7 || state == 10 || state == 8)) {
               needsRefresh = true;
            }
         }
      }
   }

   /**
    * Wires up the menu one numbered step per call. Step 1 stores the app, 2 and 3 the surfaces and
    * 4 the header height; 5 and 6 create the fixed panels, 7 and 8 fill their single row, 9 and 10
    * lay them out, and 11 calls AppController.finishSetup. Steps 7 and 8 need 5 and 6. Steps 9 and
    * 10 need 1 to 4, because layoutPanel reads gameApp, headerHeight and both surfaces. Unknown
    * steps do nothing.
    */
   public static void configure(int step, Surface area, Surface secondary, AppController app) {
      switch(step) {
      case 1:
         gameApp = app;
         break;
      case 2:
         displayArea = area;
         break;
      case 3:
         secondaryArea = secondary;
         break;
      case 4:
         // Reads the area passed to this call, so that argument must not be null at step 4.
         headerHeight = area.getHeight();
         break;
      case 5:
         (panelOne = new Layout()).init(1, 5, 1);
         break;
      case 6:
         (panelTwo = new Layout()).init(1, 5, 1);
         break;
      case 7:
         // Text 74 is formatted with the single argument 5 before it goes into panelOne's row.
         String text = Display.format(Display.getText(74), new String[]{"5"});
         panelOne.setItem(0, 1, text, null, 0);
         break;
      case 8:
         panelTwo.setItem(0, 1, Display.getText(75), null, 0);
         break;
      case 9:
         layoutPanel(panelOne);
         break;
      case 10:
         layoutPanel(panelTwo);
         break;
      case 11:
         AppController.finishSetup();
         break;
      }
   }

   /**
    * Places the panel below the title lines and above the soft-key bar. If the content fits
    * without scrolling, it then shrinks the panel to the content height and centers it on the
    * screen. Panels always sit 10 pixels in from each side, so their width is the display width
    * minus 20.
    */
   private static void layoutPanel(Layout panel) {
      Label frame = gameApp.getFrame();
      int width = Display.getWidth();
      int height;
      // Shift binds looser than minus, so top is a quarter of the space outside the area. With
      // height 320 and a 30-high soft-key bar, areaHeight is 320 - 2 - 30 = 288 and top is (320 -
      // 288) >> 2 = 8.
      int areaHeight = (height = Display.getHeight()) - 2 - gameApp.getSoftKeyBar().getHeight();
      int top = height - areaHeight >> 2;
      // Frame margins 1 and 5 come off the usable height, but top is not moved by them.
      areaHeight -= frame.getMargin(1) + frame.getMargin(5);
      int titleBottom = 0;
      int titleCount = 0;
      // The second title counts only when the first exists.
      if (gameApp.getTitle(0) != null) {
         ++titleCount;
         if (gameApp.getTitle(1) != null) {
            ++titleCount;
         }
      }

      // leave room below each visible title line
      for(int index = 0; index < titleCount; ++index) {
         // Each title adds its header height plus half of frame margin 1 to titleBottom and top,
         // and removes the same from areaHeight. With headerHeight 20 and margin 8, one title adds
         // 24.
         titleBottom += headerHeight;
         areaHeight -= headerHeight;
         top += headerHeight;
         titleBottom += frame.getMargin(1) >> 1;
         areaHeight -= frame.getMargin(1) >> 1;
         top += frame.getMargin(1) >> 1;
      }

      // With no titles, 7 comes off the top and 7 off the bottom, 14 in all.
      if (titleCount == 0) {
         areaHeight -= 14;
         top += 7;
      }

      // The first placement uses the full area, and isScrollable is asked only after these bounds
      // are set.
      panel.setBounds(10, top, width - 20, areaHeight);
      if (!panel.isScrollable()) {
         // content fits: shrink to its height and center it vertically
         int contentHeight = panel.measureHeight(width - 20, areaHeight);
         // Centers on the whole screen height, not on the area: with height 320 and content 100,
         // the panel starts at 110. If that would reach the titles, the panel moves to 6 below
         // titleBottom instead.
         int panelY = height - contentHeight >> 1;
         if (titleBottom > 0 && panelY <= titleBottom) {
            panelY = titleBottom + 6;
         }

         panel.setBounds(10, panelY, width - 20, contentHeight);
      }

      // Surfaces are attached before layout() runs.
      panel.setSurfaces(displayArea, secondaryArea, displayArea);
      panel.layout();
   }

   /**
    * Frees only mainPanel, the label and the app's titles. panelOne, panelTwo and the configured
    * references stay, so configure need not run again for them.
    */
   public static void release() {
      if (mainPanel != null) {
         mainPanel.release();
         mainPanel = null;
      }

      if (screen != null) {
         screen.dispose();
         screen = null;
      }

      if (gameApp != null) {
         gameApp.releaseTitles();
      }

   }

   /**
    * Clears pending input and posts the command for the current state. States 11 and 12 scroll
    * their panel back to the top and post command 5. Other states post command 1 and show an
    * overlay with label 1638412. Existing commands are cleared before the new one is posted.
    */
   public static void reset() {
      actionPending = false;
      cancelPending = false;
      if (state == 11) {
         panelOne.scrollOffset = 0;
      } else if (state == 12) {
         panelTwo.scrollOffset = 0;
      }

      Display.clearCommands();
      if (state != 11 && state != 12) {
         Display.postCommand(1, 0);
         MessageOverlay.show(2, ResourceBundle.getInstance().getLabel(1638412));
      } else {
         Display.postCommand(5, 0);
      }
   }

   /**
    * Forwards the key to the panel for the current state, then turns a pending action into a
    * result code. State 1 gives 44, 5 gives 42, 6 and 7 give 41, 8 gives 35, 9 gives 36, and 10
    * gives 37 or 36. A pending cancel gives -3, and nothing pending gives -1. Action is checked
    * first, so if both are pending only the action is consumed and cancel waits for the next call.
    */
   public static int handleKey(int key) {
      if (needsRefresh) {
         needsRefresh = false;
      }

      if (state == 11) {
         panelOne.update(key);
      } else if (state == 12) {
         panelTwo.update(key);
      } else {
         // Outside states 11 and 12, buildMenu step 1 must already have run so that mainPanel
         // exists here.
         mainPanel.update(key);
      }

      if (actionPending) {
         actionPending = false;
         // Once the action is taken, the overlay shown by reset is hidden and the refresh flag is
         // dropped.
         MessageOverlay.hide();
         needsRefresh = false;
         if (state == 1) {
            // With saved progress, the resume is prepared and applied before 44 is returned.
            // Without it, 44 is returned directly.
            if (AppController.hasProgress()) {
               gameApp.prepareResume();
               gameApp.applyResume();
            }

            return 44;
         } else if (state == 5) {
            return 42;
         } else if (state == 6 || state == 7) {
            return 41;
         } else if (state == 8) {
            return 35;
         } else if (state == 9) {
            return 36;
         } else if (state == 10) {
            // Reads the slots as left by buildMenu step 4, which cleared the slot it showed.
            return TutorialScreen.getPendingSlots()[1] != -1 ? 37 : 36;
         } else {
            // States 11, 12 and any other code consume the action but report -1.
            return -1;
         }
      } else if (cancelPending) {
         cancelPending = false;
         MessageOverlay.hide();
         return -3;
      } else {
         return -1;
      }
   }

   /**
    * Draws the current state's panel and its frame, then title 0 if it exists. The title is
    * centered horizontally at a quarter of headerHeight from the top; with headerHeight 20, y is
    * 5.
    */
   public static void paint(Graphics g) {
      if (state == 11) {
         paintPanel(g, panelOne);
      } else if (state == 12) {
         paintPanel(g, panelTwo);
      } else {
         paintPanel(g, mainPanel);
      }

      if (gameApp.getTitle(0) != null) {
         int x = Display.getWidth() >> 1;
         int y = headerHeight >> 2;
         gameApp.drawTitle(g, 0, x, y, displayArea);
      }

   }

   /**
    * The frame is drawn after the contents, at the bounds the panel exposes in frameX, frameY,
    * frameWidth and frameHeight, so it lies on top of them.
    */
   private static void paintPanel(Graphics g, Layout panel) {
      panel.paint(g);
      int x = panel.frameX;
      int y = panel.frameY;
      int frameWidth = panel.frameWidth;
      int frameHeight = panel.frameHeight;
      gameApp.drawFrame(g, x, y, frameWidth, frameHeight);
   }

   /**
    * Passes the event to the current panel first (mainPanel only if it exists), then sets the
    * flags the next handleKey reads. With type 3, key code 1 raises action and 5 raises cancel,
    * the same numbers reset posts as commands. With type 0, a code that Display.mapKey turns into
    * 53 raises action.
    */
   public static void handlePointer(int keyCode, int type) {
      if (state == 11) {
         panelOne.handleInput(keyCode, type);
      } else if (state == 12) {
         panelTwo.handleInput(keyCode, type);
      } else if (mainPanel != null) {
         mainPanel.handleInput(keyCode, type);
      }

      int key = Display.mapKey(keyCode);
      if (type == 3) {
         if (keyCode == 1) {
            actionPending = true;
         }

         if (keyCode == 5) {
            cancelPending = true;
         }
      } else if (type == 0 && key == 53) {
         actionPending = true;
      }

   }
}
