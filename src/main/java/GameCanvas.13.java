/*
 * Runs the game's screens on an MIDP Canvas, with all state held in static fields. keyPressed and
 * keyReleased turn device key codes into bits through mapKeyToMask; the state handlers test those
 * bits through wasKeyPressed and isKeyHeld. Each state handler branches on an event number: 0
 * builds the layout and sprites, 2 reads input and advances, 3 paints, and 1, 4 and 5 release,
 * hide or restore what setup created. Panels are configured through 14-short records in copyTo and
 * through parameters that showScreen writes into dataBuffer before a state is pushed. loadInfoFile
 * and the about screen read their data from resources in the application jar.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every handler works on one shared copy; the only instance methods are
 * the key callbacks and mapKeyToMask, which needs getGameAction.
 */
public final class GameCanvas extends Canvas implements Runnable
{
     /**
      * Read by the about screen for the MIDlet-Version application property.
      */
     public static GloftCSIV midlet;
     public static Thread gameThread;
     private static Graphics graphics;
     private static boolean running2 = false;
     private static int tickCount = 0;
     private static int lastTick = 0;
     private static int elapsed = 0;
     private static boolean active = true;
     static int currentLevel;
     /**
      * Start offsets into dataBuffer, indexed by level; showScreen writes at the offset for
      * currentLevel + 1.
      */
     private static int[] bufferOffsets;
     private static byte[] dataBuffer;
     /**
      * Write cursor into dataBuffer; showScreen resets it and advances it by 4 for each int
      * written.
      */
     private static int scriptPos;
     /**
      * The about screen sets slot 34 to null once its text has been split into lines.
      */
     private static byte[][][] chunkCache;
     private static byte[][][] animationData;
     /**
      * Filled by loadInfoFile in step with cellIndex: entry i's type and index come from the same
      * packed int.
      */
     private static byte[] entryTypes;
     private static int[] cellIndex;
     public static Sprite[] fonts = new Sprite[1];
     /**
      * Mask tested by wasKeyPressed; keyPressed does not write it directly.
      */
     private static int scrollX;
     /**
      * Mask tested by isKeyHeld.
      */
     private static int scrollY2;
     /**
      * Keys currently down: keyPressed sets a key's bit and keyReleased clears it.
      */
     private static int cursorY3;
     /**
      * Accumulates the bit of every accepted press; clearInputState zeroes it.
      */
     private static int flagR;
     private static int flagS;
     private static int clipX2;
     private static int clipY2;
     private static int animTick;
     private static int clipHeight;
     private static int fadeTarget;
     private static boolean[] animTriggered = new boolean[16];
     private static boolean loaded = false;
     private static Image spriteSheet;
     private static Image background;
     private static Graphics backGraphics;
     private static int[] healthTable;
     public static short[][][] mapData;
     private static int[] columnIndexes;
     private static int[] itemCounts;
     private static Graphics graphics2;
     private static boolean inMenu;
     private static boolean hintShown;
     private static boolean isPaused;
     private static Sprite currentLayer2;
     private static short[] itemIds;
     private static Sprite[] actors;
     private static byte cacheSlot;
     private static short[] menuOptions;
     private static int frameCounter;
     private static int speedClass;
     private static short lastAction;
     public static int cameraX;
     private static int viewY;
     public static int offsetX;
     public static int offsetY;
     public static int viewWidth;
     private static int viewHeight;
     private static boolean battleStarted;
     private static boolean inMenu2;
     private static byte[][] textLines;
     public static int[] buttonBounds;
     private static int animX;
     private static int animY;
     public static Sprite[] uiSprites;
     private static short[] playerStats;
     private static short[] flagValues;
     private static short[][] bestScoreTable;
     private static byte currentSet;
     private static byte classIndex;
     private static byte currentEntry;
     private static short[][] colorTable;
     private static int[] delayTimers;
     private static short blockInput;
     private static int[] dirtyFlags;
     private static int[] clipFlags;
     private static int bandCount;
     private static short[][] entryIds;
     private static int[] entryCounts;
     private static int[] cursorPositions;
     private static int[] entryScroll;
     private static byte activeList;
     private static byte prevSlot;
     private static byte lastSlot;
     /**
      * Added to scrollAccum on each about-screen update, in 1/256-pixel units, so 512 drifts 2
      * pixels per update.
      */
     private static int scrollSpeed;
     private static int scrollTop;
     /**
      * About-screen scroll position in 8.8 fixed point; scrollTop holds its integer part.
      */
     private static int scrollAccum;
     private static int scrollMin;
     private static int scrollMax;
     /**
      * Each value is a base index into enemyTable; the menu state reads offsets +1, +3 and +4 from
      * it.
      */
     private static int[] activeIndices;
     private static int activeCount;
     private static int visibleRows;
     private static int scrollOffset;
     private static int viewOffset;
     private static int selectedIndex;
     private static int anchorX;
     private static int anchorY;
     private static int bitFlags;
     /**
      * -1 when nothing is pending; the menu state merges it into bitFlags on event 1.
      */
     private static int pendingFlag;
     private static int activeEffect2;
     private static int clipBaseX;
     private static int clipBaseY;
     private static int cursorX2;
     private static int cursorY2;
     /**
      * Cursor row relative to the list; the drawn row index is cursorRow2 + 2 + scrollOffset.
      */
     private static int cursorRow2;
     private static int moveDelta;
     private static int idleTicks2;
     private static boolean dragging;
     private static boolean isRightSide;
     private static boolean locked;
     /**
      * Handle of the menu cursor sprite, -1 when there is none; it is removed before a new one is
      * added.
      */
     private static short hoverId;
     /**
      * Handle of the marker drawn beside the entry matching getSelectedStat, -1 when there is
      * none.
      */
     private static short bgmTrack;
     private static int repeatCount;
     private static short[] enemyTable;
     /**
      * For each set, records of four shorts that drawPanel reads for panel 24.
      */
     private static short[][] frameOffsets2;
     public static Cell[][] cellBackup;
     private static Cell[] activeCues;
     public static byte currentLayer = 0;
     private static short flagBits;
     public static boolean blinkEnabled;
     private static short[] copyFrom;
     /**
      * Packed 14-short records; record k occupies indices k*14 to k*14+13.
      */
     private static short[] copyTo;
     private static int copyIndex;
     /**
      * Holds the start offset, one offset per line break and the end offset, so the about text may
      * contain at most 198 line breaks.
      */
     private static int[] lineOffsets = new int[200];
     /**
      * Time of the last accepted soft-key press, used by the 500 ms check in keyPressed.
      */
     private static long lastKeyTime = 0L;
     private static long keyTime = 0L;
     
     /**
      * Runs a popup list of the entries in activeIndices beside an anchor point. Event 0 places it
      * and adds the cursor sprite, 2 handles keys and resolves a choice, 3 draws the list and its
      * label, 1 removes the cursor and applies pendingFlag, 4 hides the cursor and marker, and 5
      * restores them after an item has been chosen.
      */
     private static void runMenuState(int stateId, int event)
     {
          if(event == 2)
          {
               if(moveDelta != 0)
               {
                    // Bounds come from event 0's layout. With 3 visible rows scrollOffset and
                    // viewOffset are both -1, so the range is -1 to 1. With 2 rows it is -1 to 0,
                    // and with 1 row it is 0 to 0.
                    cursorRow2 = clampValue(cursorRow2 + moveDelta, -2 - scrollOffset, 2 + viewOffset);
                    // Integer division: a step of 1 moves the cursor sprite 7 pixels and a step of
                    // -1 moves it -7.
                    cursorY2 += moveDelta * 15 / 2;
                    setSpritePosition(hoverId, cursorX2, cursorY2);
                    // Puts field +3 of the entry under the cursor into slot 9, field 7; the list
                    // index wraps over 0..activeCount-1.
                    setSlotValue(9, 7, enemyTable[activeIndices[wrapIndex(animY + cursorRow2, 0, activeCount - 1)] + 3]);
                    activeEffect2 = -1;
                    moveDelta = 0;
               }
               if(removeKey(4))
               {
                    writeMenuIndex(8);
               }
               if(locked)
               {
                    idleTicks2++;
               }
               // 4352 is digit 8 plus the bit for key -2 or game action 6; 1028 is digit 2 plus
               // the bit for key -1 or game action 1. Either one scrolls and reselects animY.
               if(wasKeyPressed(4352))
               {
                    scrollMenu(1);
                    selectEntry(animY);
               }
               else if(wasKeyPressed(1028))
               {
                    scrollMenu(-1);
                    selectEntry(animY);
               }
               else if(wasKeyPressed(65536) || removeKey(9))
               {
                    popState();
                    return;
               }
               else
               {
                    // 393248 combines digit 5, key -5 or game action 8, and key -6 or 6.
                    if(wasKeyPressed(393248))
                    {
                         locked = true;
                    }
                    // locked alone satisfies this test, so a lock is resolved in the same update.
                    if(idleTicks2 > 2 || locked)
                    {
                         writeMenuIndex(7);
                         // Field +4 of the entry at animX + cursorRow2 is compared with
                         // getSelectedStat. playerStats[5] counts every attempt and playerStats[4]
                         // only the matches.
                         int entry = activeIndices[wrapIndex(animX + cursorRow2, 0, activeCount - 1)];
                         int selected = getSelectedStat();
                         short stat = enemyTable[entry + 4];
                         boolean matched = stat == selected;
                         if(matched)
                         {
                              playerStats[4]++;
                         }
                         playerStats[5]++;
                         if(stat == selected)
                         {
                              // On a match the selected cell's field 8 is played, key 265 is
                              // passed to addKey, and repeatCount resets so the next miss starts
                              // from the base record again.
                              if(selectedIndex != -1)
                              {
                                   playEvent(cellBackup[currentLayer][selectedIndex].getValue(8));
                              }
                              addKey(265);
                              repeatCount = 0;
                              return;
                         }
                         else
                         {
                              locked = false;
                              idleTicks2 = 0;
                              // The first miss writes record 5642; repeats add tickCount % 4 + 1,
                              // so repeatCount 1 with tickCount 10 writes 5645.
                              int recordId = 5642;
                              if(repeatCount != 0)
                              {
                                   recordId += tickCount % 4 + 1;
                              }
                              writeRecord(recordId, 0, 2, 0);
                              repeatCount++;
                         }
                    }
               }
               // Reached after scrolling or a missed choice, but not after exiting or a match.
               handleSoftKeys();
               return;
          }
          if(event == 3)
          {
               clipFlags[9] |= 256;
               processTile(stateId, 0);
               int rowCount = visibleRows;
               // The first drawn row sits 2 + scrollOffset entries before animX; with 3 rows that
               // is animX-1, animX, animX+1, each wrapped into the list.
               int firstIndex = wrapIndex(animX - 2 - scrollOffset, 0, activeCount - 1);
               // 1 while dragging has moved animY away from animX.
               int wrapped = animY != animX && dragging?1:0;
               int rowX = clipBaseX;
               int rowY;
               rowY = clipBaseY + 6;
               // The first clip spans only the 20-pixel column between the 6-pixel top and bottom
               // caps.
               graphics.setClip(clipBaseX, clipBaseY + 6, 20, 15 * visibleRows);
               int selected = getSelectedStat();
               // rowY advances in the loop header, while row advances at the end of the body.
               for(int row = 0; row < rowCount; rowY += 15)
               {
                    int index = wrapIndex(firstIndex + row, 0, activeCount - 1);
                    index = activeIndices[index];
                    short stat = enemyTable[index + 4];
                    int mode = 1;
                    // Mode 2 flashes the matching entry for 2 of every 21 ticks when bit 4 of
                    // flagBits is set, or marks the cursor row while locked; mode 0 is the plain
                    // cursor row and mode 1 every other row.
                    if(stat == getSelectedStat() && tickCount % 21 < 2 && (flagBits & 4) == 4 || locked && row == -(-cursorRow2 + (-2 - scrollOffset)))
                    {
                         mode = 2;
                    }
                    else if(row == -(-cursorRow2 + (-2 - scrollOffset)))
                    {
                         mode = 0;
                    }
                    uiSprites[3].setMode(mode);
                    uiSprites[3].draw(graphics, 8, rowX, rowY, 0, 0, 0);
                    uiSprites[3].draw(graphics, stat, rowX, rowY, 0, 0, 0);
                    graphics.setClip(clipBaseX, clipBaseY, 20, 6 + visibleRows * 15 + 6);
                    // The marker follows the entry whose stat matches; in the other branch it is
                    // removed and its handle reset to -1.
                    if(bgmTrack != -1 && stat == selected)
                    {
                         if((row != 0 || wrapped == 0) && (row != rowCount || wrapped != 0))
                         {
                              setSpritePosition(bgmTrack, rowX + 4, rowY + 4);
                         }
                         else if(bgmTrack != -1)
                         {
                              markSpriteRemoved(bgmTrack);
                              clearSpriteDirty(bgmTrack);
                              bgmTrack = -1;
                         }
                    }
                    row++;
               }
               // Piece 0 caps the top, piece 6 caps the bottom, and piece 2 fills each 15-pixel
               // row.
               for(int row = 0; row < visibleRows; ++row)
               {
                    if(row == 0)
                    {
                         uiSprites[4].draw(graphics, 0, rowX, clipBaseY, 0, 0, 0);
                    }
                    if(row == visibleRows - 1)
                    {
                         uiSprites[4].draw(graphics, 6, rowX, clipBaseY + 6 + visibleRows * 15, 0, 0, 0);
                    }
                    uiSprites[4].draw(graphics, 2, rowX, clipBaseY + 6 + row * 15, 0, 0, 0);
               }
               // The 80x15 label is drawn at full-screen clip on whichever side event 0 chose,
               // level with the cursor row at clipBaseY + 6 + row * 15.
               if(blockInput == 0)
               {
                    graphics.setClip(0, 0, 128, 160);
                    if(isRightSide)
                    {
                         fillBorderedRect(clipBaseX - 80 - 6, clipBaseY + 6 + -(-cursorRow2 + (-2 - scrollOffset)) * 15, 80, 15, 0, -2236963);
                         drawFrameById(enemyTable[activeIndices[wrapIndex(animX + cursorRow2, 0, activeCount - 1)] + 1], clipBaseX - 80 - 6, clipBaseY + 6 + -(-cursorRow2 + (-2 - scrollOffset)) * 15, 80, 15, 2560);
                         return;
                    }
                    fillBorderedRect(clipBaseX + 17 + 6, clipBaseY + 6 + -(-cursorRow2 + (-2 - scrollOffset)) * 15, 80, 15, 0, -2236963);
                    drawFrameById(enemyTable[activeIndices[wrapIndex(animX + cursorRow2, 0, activeCount - 1)] + 1], clipBaseX + 17 + 6, clipBaseY + 6 + -(-cursorRow2 + (-2 - scrollOffset)) * 15, 80, 15, 2560);
                    return;
               }
          }
          else
          {
               if(event == 0)
               {
                    setPath(12);
                    setSlotFlags(9, 8, 768, 768);
                    applyLayout(1057);
                    // Converts the anchor from world coordinates to screen coordinates relative to
                    // the camera and the view centre.
                    int menuX = anchorX - cameraX + (viewWidth >> 1) + offsetX;
                    int menuY = anchorY - viewY + (viewHeight >> 1) + offsetY;
                    // visibleRows is 1 to 3, and the list is 12 pixels of caps plus 15 per row.
                    // Java division truncates, so 3 rows give scrollOffset -1 and viewOffset -1,
                    // while 1 row gives -2 and -2.
                    visibleRows = clampValue(activeCount, 1, 3);
                    scrollOffset = (5 - visibleRows) / -2;
                    viewOffset = (6 - visibleRows) / -2;
                    int menuHeight = 6 + visibleRows * 15 + 6;
                    // The list moves 11 pixels right when its 52 pixels of room fit in the
                    // 128-pixel width, otherwise 26 pixels left. For menuX 30: 30+52 < 128 gives
                    // 41; 41 is not past 64, and 41+107 > 128, so it shifts left by 41+108-128 =
                    // 21 to end at 20.
                    if(menuX + 11 + 15 + 26 < 128)
                    {
                         menuX += 11;
                    }
                    else
                    {
                         menuX -= 26;
                    }
                    // Place the label on the side of the list that has room for it
                    if(menuX > 64)
                    {
                         isRightSide = true;
                         menuX += 11;
                    }
                    else
                    {
                         isRightSide = false;
                         if(menuX + 17 + 10 + 80 > 128)
                         {
                              menuX -= menuX + 17 + 11 + 80 - 128;
                         }
                    }
                    // Centres the list on the anchor and keeps it within 16..112-menuHeight; with
                    // 3 rows the height is 57, so the top lies between 16 and 55.
                    menuY = clampValue(menuY - (menuHeight >> 1), 16, 112 - menuHeight);
                    clipBaseX = menuX;
                    clipBaseY = menuY;
                    locked = false;
                    idleTicks2 = 0;
                    animY = animX;
                    if(hoverId != -1)
                    {
                         markSpriteRemoved(hoverId);
                         clearSpriteDirty(hoverId);
                         hoverId = -1;
                    }
                    // With 3 rows scrollOffset is -1, so the cursor starts 26 pixels below
                    // clipBaseY; on the left side it moves to the list's left edge and is drawn
                    // flipped.
                    cursorX2 = clipBaseX + 16 - 3;
                    cursorY2 = clipBaseY + scrollOffset * 15 + 36 + 5;
                    int flip = 0;
                    if(!isRightSide)
                    {
                         cursorX2 = clipBaseX + 3;
                         flip = 1;
                    }
                    hoverId = addSprite(uiSprites[4], 0, cursorX2, cursorY2, flip, 0, 2, false, false, -1, -1, 0, 0);
                    setSpriteLayer(hoverId, 2);
                    clearRightKey();
                    dirtyFlags[9] |= 1;
                    return;
               }
               if(event == 1)
               {
                    if(hoverId != -1)
                    {
                         markSpriteRemoved(hoverId);
                         clearSpriteDirty(hoverId);
                         hoverId = -1;
                    }
                    setSlotFlags(9, 8, 512, 768);
                    if(pendingFlag != -1)
                    {
                         // Keeps bits 12 to 15 of bitFlags (61440) and takes all lower bits from
                         // pendingFlag.
                         bitFlags = pendingFlag | bitFlags & 61440;
                         pendingFlag = -1;
                    }
                    cursorRow2 = 0;
                    return;
               }
               if(event == 5)
               {
                    disableButtons();
                    // Passes the selected cell's field 10 to selectItem, then restores key
                    // handling from the current layer's cue fields 8 and 9.
                    int item = cellBackup[currentLayer][selectedIndex].getValue(10);
                    selectItem(item, 4);
                    setKeyCodes(4100, 5, activeCues[currentLayer].getValue(8), activeCues[currentLayer].getValue(9));
                    writeMenuIndex(8);
                    // animX is reselected unless a drag has left animY elsewhere.
                    if(animY == animX || !dragging)
                    {
                         selectEntry(animX);
                    }
                    setSpriteVisible(hoverId, true);
                    enableButtons();
                    clearRightKey();
                    dirtyFlags[9] |= 1;
                    return;
               }
               if(event == 4)
               {
                    setSpriteVisible(hoverId, false);
                    if(bgmTrack != -1)
                    {
                         markSpriteRemoved(bgmTrack);
                         clearSpriteDirty(bgmTrack);
                         bgmTrack = -1;
                    }
               }
          }
     }
     
     /**
      * Runs a screen of text that scrolls upward, with the application version inserted into it.
      * Event 0 builds textLines, 2 steers the scroll speed from key input and wraps the position,
      * 3 draws the visible lines, 1 frees the text and 5 re-enables buttons.
      */
     private static void runAboutState(int stateId, int event)
     {
         if(event == 2)
         {
              // The soft key leaves through showScreen(25) when Settings.enabled and battleStarted
              // are both set, and through command 35 otherwise.
              if(wasKeyPressed(65536) || removeKey(9))
              {
                   if(Settings.enabled && battleStarted)
                   {
                        showScreen(25, 0, false);
                   }
                   else
                   {
                        processCommand(35, 1);
                   }
              }
              else
              {
                   // Held keys change the speed by 3328 per second of elapsed time; with elapsed
                   // 50 that is 166 per update, capped at ±8448 (33 pixels per update).
                   if(isKeyHeld(1028))
                   {
                        scrollSpeed = clampValue(scrollSpeed - (int)(3328L * elapsed / 1000L), -8448, 8448);
                   }
                   else if(isKeyHeld(4352))
                   {
                        scrollSpeed = clampValue(scrollSpeed + (int)(3328L * elapsed / 1000L), -8448, 8448);
                   }
                   else if(scrollSpeed < 512)
                   {
                        scrollSpeed = clampValue(scrollSpeed + (int)(3840L * elapsed / 1000L), -8448, 512);
                   }
                   else if(scrollSpeed > 512)
                   {
                        scrollSpeed = clampValue(scrollSpeed - (int)(3840L * elapsed / 1000L), 512, 8448);
                   }
              }
              // Scroll position is kept in 8.8 fixed point and wraps around at both ends
              if((scrollTop = (scrollAccum += scrollSpeed) >> 8) < scrollMin)
              {
                   scrollTop = scrollMax;
                   scrollAccum = scrollTop << 8;
              }
              else if(scrollTop > scrollMax)
              {
                   scrollTop = scrollMin;
                   scrollAccum = scrollTop << 8;
              }
              refreshState(stateId);
              bandCount = -1;
              if(battleStarted)
              {
                   setCursor(22, 0);
               }
         }
         else if(event == 3)
         {
              // Lines are spaced 7 pixels more than the font's line height.
              int lineHeight = fonts[0].getLineHeight() + 7;
              paintSlot(delayTimers[stateId], 0, 0);
              graphics2.setClip(0, 16, 128, 116);
              int textY = scrollTop >= 0?16 - scrollTop % lineHeight:-scrollTop + 16;
              int firstLine = scrollTop >= 0?scrollTop / lineHeight:0;
              int endLine;
              int line = firstLine;
              // Enough lines to cover the 116-pixel window plus one partial line; lines past the
              // text are skipped.
              for(endLine = 116 / lineHeight + 1 + firstLine; line < endLine; ++line)
              {
                   if(line < textLines.length)
                   {
                        fonts[0].drawString(graphics2, textLines[line], 64, textY + lineHeight * (line - firstLine), 17);
                   }
              }
         }
         else
         {
              if(event == 0)
              {
                  setPath(8);
                  runCommand(5, -1);
                  // Reads the version property as bytes.
                  byte[] version = ((MIDlet)midlet).getAppProperty("MIDlet-Version").getBytes();
                  byte[] text = getChunk(8704);
                  int pos = 0;

                  // Replace the "X." placeholder in the text with the MIDlet version
                  while(pos < text.length)
                  {
                      if(text[pos] == 88 && text[pos + 1] == 46)
                      {
                          // Writes a carriage return where the version will end; the copy then
                          // overwrites the placeholder, so the text keeps its length.
                          text[pos + version.length] = 13;
                          int index = 0;

                          while(index < version.length)
                          {
                              text[pos++] = version[index];
                              ++index;
                          }
                          break;
                      }
                      ++pos;
                  }

                  int lineHeight = fonts[0].getLineHeight() + 7;
                  int length = text.length;
                  int lineCount = 0;
                  lineOffsets[lineCount++] = 0;
                  int offset = 0;

                  while(offset < length)
                  {
                      byte ch = text[offset];
                      if(ch == 10 || ch == 13)
                      {
                          // Records the offset of the break byte itself, so every line after the
                          // first begins with that byte.
                          lineOffsets[lineCount++] = offset;
                      }
                      ++offset;
                  }

                  lineOffsets[lineCount] = length;
                  // Starting at -116 puts the first line at y 132, just below the window, so the
                  // text scrolls up into view.
                  scrollTop = -116;
                  scrollAccum = -116 << 8;
                  scrollSpeed = 512;
                  scrollMin = -116;
                  // Uses lineCount before the increment below, leaving one line of space past the
                  // text before the scroll wraps.
                  scrollMax = (lineCount + 1) * lineHeight;
                  // One array per segment between consecutive offsets; lineCount is then raised so
                  // the copy loop covers every segment.
                  textLines = new byte[lineCount++][];
                  int line = 0;

                  while(line < lineCount - 1)
                  {
                      int size = lineOffsets[line + 1] - lineOffsets[line];
                      textLines[line] = new byte[size];
                      System.arraycopy(text, lineOffsets[line], textLines[line], 0, size);
                      ++line;
                  }

                 chunkCache[34] = null;
                 removeKey(9);
              }
              else if(event == 1)
              {
                 // Clears bit 12 of bitFlags.
                 bitFlags &= -4097;
                 textLines = null;
                 battleStarted = false;
                 inMenu2 = false;
              }
              else if(event == 5)
              {
                 inMenu = false;
                 hintShown = false;
                 enableButtons();
              }
         }
     }
     
     /**
      * Copies the 14-short template into record copyIndex of copyTo, overrides fields 0 to 3
      * unless given -1, sets field 8 to offsetY + 19 and pushes state 10. With copyIndex 2 the
      * record is indices 28 to 41.
      */
     private static void setSlotValues(int value0, int value1, int value2, int value3)
     {
         System.arraycopy(copyFrom, 0, copyTo, copyIndex * 14, 14);
         if(value0 != -1)
         {
             copyTo[copyIndex * 14] = (short)value0;
         }

         if(value1 != -1)
         {
             copyTo[copyIndex * 14 + 1] = (short)value1;
         }

         if(value2 != -1)
         {
             copyTo[copyIndex * 14 + 2] = (short)value2;
         }

         if(value3 != -1)
         {
             copyTo[copyIndex * 14 + 3] = (short)value3;
         }

         // Only offsetY = -20 skips this write.
         if(offsetY + 19 != -1)
         {
             copyTo[copyIndex * 14 + 8] = (short)(offsetY + 19);
         }

         pushState(10);
     }
     
     /**
      * Estimates a panel's height from its optional image, title, body and list. Text wraps to
      * width - 10, less the wider of the frame and the image plus 2 when an image is shown. Image
      * size is read back from buttonBounds after each drawSpriteData call.
      */
     private static int measureMenuHeight(int width, int titleId, int bodyId, int spriteSet, int frame, int listFlag)
     {
         int imageHeight = 0;
         int titleHeight = 0;
         int bodyHeight = 0;
         int textWidth = width - 3 - 7;
         if(frame >= 0)
         {
             drawSpriteData(uiSprites[5], 12, 0);
             int imageWidth = buttonBounds[2];
             // spriteSet & 127 drops the top bit before indexing uiSprites.
             drawSpriteData(uiSprites[spriteSet & 127], frame, 0);
             textWidth -= (buttonBounds[2] >= imageWidth?buttonBounds[2]:imageWidth) + 2;
             imageHeight = buttonBounds[3];
         }

         if(titleId >= 0)
         {
             setFontFrame(fonts[0], 0);
             int lines = fonts[0].wrapLines(getChunk((short)titleId), textWidth);
             // The product of the line count and charWidths[0] is masked to its low 8 bits before
             // 3 is added; each extra line adds the font's line height.
             int firstLineHeight = (lines * fonts[0].charWidths[0] & 255) + 3;
             titleHeight = firstLineHeight + (lines - 1) * fonts[0].getLineHeight();
         }

         if(bodyId >= 0)
         {
             setFontFrame(fonts[0], 0);
             int lines = fonts[0].wrapLines(getChunk((short)bodyId), textWidth);
             int firstLineHeight = (lines * fonts[0].charWidths[0] & 255) + 3;
             bodyHeight = firstLineHeight + (lines - 1) * fonts[0].getLineHeight();
         }

         int total = 0;
         // Image and text sit side by side, so only the taller of the two counts.
         if(imageHeight > titleHeight + bodyHeight)
         {
             total += imageHeight;
         }
         else
         {
             total += titleHeight + bodyHeight;
         }

         if(listFlag > -1)
         {
             total += 12;
             // The font comes from the low 2 bits of field 6 in the record before copyIndex, and
             // field 10 of that record caps the total.
             int fontIndex = copyTo[(copyIndex - 1) * 14 + 6] & 3;

             // Add list entries until the panel's maximum height is reached
             for(int item = entryScroll[activeList]; item < entryCounts[activeList]; ++item)
             {
                  int lines = fonts[fontIndex].wrapLines(getChunk(entryIds[activeList][item]), width);
                  int itemHeight = (lines * fonts[fontIndex].charWidths[0] & 255) + (lines - 1) * fonts[fontIndex].getLineHeight();
                  // Every entry but the last gets a 4-pixel gap; the first entry that would pass
                  // the cap ends the list.
                  if(item < entryCounts[activeList] - 1)
                  {
                      itemHeight += 4;
                  }

                  if(total + itemHeight > copyTo[(copyIndex - 1) * 14 + 10])
                  {
                      break;
                  }

                  total += itemHeight;
              }
         }

         // 15 pixels are always added for the frame.
         total += 15;
         return clampValue(total, 0, total);
     }
     
     /**
      * Shifts the previous record's field 8 down by 40 when blinkEnabled is set, puts textId into
      * slot 24 field 6, then fills panel 24 from entry 0 of the given set before showing screen
      * 24.
      */
     private static void setupSelection(int textId, int set)
     {
          if(blinkEnabled)
          {
               copyTo[(copyIndex - 1) * 14 + 8] += 40;
          }
          Sprite sprite = getSpriteFor(20, -1);
          sprite.setMode(0);
          setSlotValue(24, 6, textId);
          currentSet = (byte)set;
          prevSlot = 0;
          drawPanel(24, 0, 0);
          showScreen(24, 0, false);
     }
     
     /**
      * Resets the selection, with screen 26 starting at class 1 or 2 depending on flagValues[1].
      * It then writes the screen id and arg as two 4-byte ints at the current level's offset in
      * dataBuffer and pushes state 9.
      */
     private static void showScreen(int screenId, int arg, boolean flag)
     {
         classIndex = 0;
         currentEntry = 0;
         if(screenId == 26)
         {
             classIndex = (byte)(flagValues[1] == 0?1:2);
         }

         scriptPos = bufferOffsets[currentLevel + 1];
         writeInt(dataBuffer, scriptPos, screenId);
         scriptPos += 4;
         writeInt(dataBuffer, scriptPos, arg);
         scriptPos += 4;
         pushState(9);
     }
     
     /**
      * Fills one of panels 24, 23, 26 or 22 for the given entry and slot. It returns true only for
      * 26 and 22.
      */
     private static boolean drawPanel(int panelId, int entry, int slot)
     {
         if(panelId == 24)
         {
             // Each record in the set is four shorts, so a set of length 12 has entries 0 to 2 and
             // out-of-range values wrap.
             currentEntry = (byte)wrapIndex(entry, 0, frameOffsets2[currentSet].length / 4 - 1);
             prevSlot = classIndex = (byte)clampValue(slot, 0, lastSlot);
             setSlotFlags(24, 1, 1, -1);
             int base = currentEntry << 2;
             setSlotValue(24, 9, frameOffsets2[currentSet][base + 2]);
             setSlotValue(24, 10, frameOffsets2[currentSet][base + 3]);
             // Field 0, when not negative, goes into colorTable[24][64] and field 1 shows in slot
             // 8; otherwise slot 8 is hidden.
             if(frameOffsets2[currentSet][base] > -1)
             {
                 colorTable[24][64] = frameOffsets2[currentSet][base];
                 setSlotValue(24, 8, frameOffsets2[currentSet][base + 1]);
                 clearSlotVisible(24, 8);
             }
             else
             {
                 setSlotVisible(24, 8);
             }

             addLine(5, 78, 117, 78, 1);
             dirtyFlags[24] |= 1;
         }
         else if(panelId == 23)
         {
              if(entry != 0)
              {
                   processCommand(32, 0);
              }
              else
              {
                   int choice = clampValue(slot, 0, 2);
                   // Here choice 1 is skipped in the direction of travel: from classIndex 0 it
                   // becomes 2, and from classIndex 2 it becomes 0.
                   if(flagValues[16] == 1 && findMaxLevel() >= 2 && choice == 1)
                   {
                        choice += choice - classIndex;
                   }
                   // When flagValues[16] is 2, options 1 and 2 fall back to 0.
                   if(flagValues[16] == 2 && (choice == 1 || choice == 2))
                   {
                        choice = 0;
                   }
                   classIndex = (byte)clampValue(choice, 0, 2);
              }
              setSlotFlags(23, 1, 1, -1);
              // Rows are 23 pixels apart, starting at y 75.
              int rowY = 77 + classIndex * 23 - 2;
              setSlotRect(23, 6, 2, rowY, 124, 10);

              for(int option = 0; option < 3; ++option)
              {
                   // Shift binds looser than addition, so for option 0 the indices are 82 and 58.
                   int first = (option + 10 << 3) + 2;
                   int second = (option + 7 << 3) + 2;
                   if(classIndex == option)
                   {
                        colorTable[23][first] = 512;
                   }
                   else
                   {
                        colorTable[23][first] = 512;
                        colorTable[23][second] = 512;
                        if(flagValues[16] == 1 && findMaxLevel() >= 2 && option == 1)
                        {
                             colorTable[23][first] = 512;
                             colorTable[23][second] = 512;
                        }
                        if(flagValues[16] == 2 && (option == 1 || option == 2))
                        {
                             colorTable[23][first] = 512;
                             colorTable[23][second] = 512;
                        }
                   }
              }
              if(blinkEnabled)
              {
                   // The underline is drawn 33 pixels higher when blinkEnabled is set, matching
                   // the shift applied in setupSelection.
                   addLine(2, rowY + 2 - 33, 121, rowY + 2 - 33, 1);
              }
              else
              {
                   addLine(2, rowY + 2, 121, rowY + 2, 1);
              }
              dirtyFlags[23] |= 1;
         }
         else
         {
              if(panelId == 26)
              {
                   // The class shown is the cursor position of the active list after navigate.
                   navigate(slot, true);
                   classIndex = (byte)cursorPositions[activeList];
                   setSlotValue(26, 11, 4356 + classIndex);
                   dirtyFlags[26] |= 1;
                   return true;
              }
              if(panelId == 22)
              {
                    // The entry wraps over the three rows of bestScoreTable.
                    currentEntry = (byte)wrapIndex(entry, 0, 2);
                    setSlotValue(22, 7, 4353 + currentEntry);
                    setSlotValue(22, 9, bestScoreTable[currentEntry][0]);
                    setSlotValue(22, 12, bestScoreTable[currentEntry][1]);
                    setSlotValue(22, 15, bestScoreTable[currentEntry][2]);
                    // The total includes column 3, which is not shown in a slot of its own.
                    setSlotValue(22, 18, bestScoreTable[currentEntry][0] + bestScoreTable[currentEntry][1] + bestScoreTable[currentEntry][2] + bestScoreTable[currentEntry][3]);
                    addLine(21, 27, 100, 27, 1);
                    return true;
              }
         }

         return false;
     }
   
     protected final void keyPressed(int keyCode)
     {
          int mask;
          // Soft keys are debounced to one press per 500 ms
          if((mask = this.mapKeyToMask(keyCode)) == 65536 || mask == 131072)
          {
               if((keyTime = System.currentTimeMillis()) - lastKeyTime < 500L)
               {
                    return;
               }
               lastKeyTime = keyTime;
          }
          // flagR accumulates presses and cursorY3 marks the key as down; a debounced soft key
          // changes neither.
          flagR |= mask;
          cursorY3 |= mask;
     }
     
     protected final void keyReleased(int keyCode)
     {
          // A release is recorded in flagS and clears the key's down bit in cursorY3.
          int mask = this.mapKeyToMask(keyCode);
          flagS |= mask;
          cursorY3 &= ~mask;
     }
     
     /**
      * Tests scrollY2 rather than the masks that keyPressed writes.
      */
     private static boolean isKeyHeld(int mask)
     {
         if((scrollY2 & mask) != 0)
         {
             return true;
         }
         return false;
     }
     
     /**
      * Tests scrollX rather than flagR.
      */
     private static boolean wasKeyPressed(int mask)
     {
         if((scrollX & mask) != 0)
         {
             return true;
         }
         return false;
     }

     /**
      * Zeroes every input mask, dropping both held and pending keys.
      */
     private static void clearInputState()
     {
          scrollX = 0;
          scrollY2 = 0;
          cursorY3 = 0;
          flagR = 0;
          flagS = 0;
     }
     
     // Maps a key code to its bit in the input masks
     private int mapKeyToMask(int keyCode)
     {
         // Digits 0 to 9 use bits 0 to 9, so 5 (code 53) maps to 32.
         if(keyCode >= 48 && keyCode <= 57)
         {
             return 1 << keyCode - 48;
         }

         if(keyCode == -1)
         {
             return 1024;
         }

         if(keyCode == -3)
         {
             return 2048;
         }

         if(keyCode == -2)
         {
             return 4096;
         }

         if(keyCode == -4)
         {
             return 8192;
         }

         if(keyCode == -5)
         {
             return 262144;
         }

         if(keyCode == 42)
         {
             return 32768;
         }

         if(keyCode == 35)
         {
             return 16384;
         }

         if(keyCode == -6)
         {
             return 131072;
         }

          if(keyCode == -7)
          {
               return 65536;
          }
          // Codes 6 and 7 map to the soft-key bits before getGameAction is consulted.
          if(keyCode == 6)
          {
               return 131072;
          }
          if(keyCode == 7)
          {
               return 65536;
          }
          int gameAction;
          // Any other key is replaced by its MIDP game action when it has one: UP, LEFT, DOWN,
          // RIGHT and FIRE map to the same bits as keys -1, -3, -2, -4 and -5. Unknown keys give
          // 0.
          if((gameAction = this.getGameAction(keyCode)) != 0)
          {
               keyCode = gameAction;
          }
          if(keyCode == 1)
          {
               return 1024;
          }
          if(keyCode == 2)
          {
               return 2048;
          }
          if(keyCode == 6)
          {
               return 4096;
          }
          if(keyCode == 5)
          {
               return 8192;
          }
          if(keyCode == 8)
          {
               return 262144;
          }
          if(keyCode == 35)
          {
               return 16384;
          }
          if(keyCode == 42)
          {
               return 32768;
          }
          return 0;
     }
     
     private static DataInputStream openResource(String name)
     {
         // The name is read from the root of the application jar.
         return new DataInputStream(("").getClass().getResourceAsStream("/" + name));
     }
     
     private static void loadInfoFile()
     {
         // If any read throws, close is skipped and the exception is swallowed; arrays allocated
         // before the failure stay in place.
         try
         {
             DataInputStream stream = openResource("info.bar");

             int count = stream.readUnsignedByte();
             // The first byte only sizes animationData; its inner arrays are left null.
             animationData = new byte[count][][];
             count = stream.readInt();
             entryTypes = new byte[count];
             cellIndex = new int[count];
             // Each entry packs a 7-bit type and a 24-bit index
             for(int index = 0; index < entryTypes.length; index++)
             {
                 int value = stream.readInt();
                 // Bits 24 to 30 give the type and the low 24 bits give the index; for example
                 // 50331690 yields type 3 and index 42. Bit 31 is dropped.
                 entryTypes[index] = (byte)(value >> 24 & 127);
                 cellIndex[index] = value & 16777215;
             }
             stream.close();
         }
         catch(Exception ex)
         {
         }
     }
 }
