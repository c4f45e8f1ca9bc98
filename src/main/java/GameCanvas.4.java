/*
 * Runs a canvas-based game screen entirely from static state. updateState is the entry point and
 * handles numbered actions: 2 advances one tick of commands and sprite animation, 3 paints, and 4
 * to 7 reset, leave, enter or restart a screen. Sprites live in parallel 64-entry arrays indexed
 * by a slot id, and spriteOrder keeps the ids in use at its front, so adding, removing and drawing
 * all walk that ordering. Animation raises event keys through addKey when a frame is flagged or a
 * sequence ends. A second group of helpers tracks numbered slots, their states and a pending
 * position, and saves progress through saveGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
  implements Runnable
{
  private static Graphics graphics;
  private static boolean active = true;
  static int screenIndex;
  /**
   * One entry per screen, indexed by screenIndex: the high bit records that the screen has run its
   * first update, and the low 31 bits hold the state number passed to handleScreen.
   */
  private static int[] screenStates;
  private static byte[][][] tableData;
  private static int[] tableOffsets;
  public static Sprite[] fonts = new Sprite[1];
  private static int scrollPosition;
  private static int scrollLimit;
  private static boolean statusBarDirty;
  private static byte statusFontLayer;
  private static byte[] leftSoftLabel;
  private static byte[] rightSoftLabel;
  private static boolean loaded = false;
  private static Graphics savedGraphics;
  private static int selectedItem;
  private static int screenOffset;
  private static int inputMode;
  private static Sprite[] sprites;
  private static byte commandMode;
  private static int inputCounter;
  private static int[] settings;
  private static int currentGroup;
  private static int selectedGroup;
  private static short highlightSprite;
  private static short selectorSprite;
  private static short iconSprite;
  private static short badgeSprite;
  private static short scrollUpSprite;
  private static short scrollDownSprite;
  private static short scrollLeftSprite;
  private static short scrollRightSprite;
  private static short menuCursorSprite;
  private static short menuArrowSprite;
  private static int[] slotTargets;
  private static int[] slotFlags;
  private static int selectionIndex;
  private static short[] menuEntries;
  private static boolean menuOpen;
  private static int[] savedCursor;
  private static int[] cursor;
  private static int[] savedScroll;
  private static byte menuLevel;
  private static short transitionSprite;
  private static int animationTimer;
  private static int leftCommand;
  private static int rightCommand;
  private static boolean keyHeld;
  private static int heldTicks;
  public static Cell[][] levels;
  private static Cell[] levelCells;
  public static byte currentLevel = 0;
  private static boolean gameOver;
  public static boolean suspended;
  private static int spriteCount;
  // Sprite slot ids; the first spriteCount entries are in use
  private static short[] spriteOrder = new short[64];
  private static Sprite[] spriteDefs = new Sprite[64];
  private static byte[] spriteLayers = new byte[64];
  private static short[] spriteX = new short[64];
  private static short[] spriteY = new short[64];
  private static byte[] spriteModes = new byte[64];
  private static byte[] spriteFrames = new byte[64];
  private static byte[] spriteFrameTimers = new byte[64];
  /**
   * Draw pass of each sprite; painting draws depth 1 first and depth 0 second, so depth 0 ends up
   * on top.
   */
  private static byte[] spriteDepths = new byte[64];
  /**
   * 1 plays once and then switches to the queued mode or finishes, 2 loops, 3 holds the last
   * frame; every branch raises endEvents when the last frame is passed.
   */
  private static byte[] spritePlayModes = new byte[64];
  /**
   * Position used at the sprite's most recent paint.
   */
  private static short[] lastX = new short[64];
  private static short[] lastY = new short[64];
  /**
   * Screen-space bounds measured at the sprite's most recent paint; all four are zeroed when the
   * sprite is not drawn.
   */
  private static short[] boundsX = new short[64];
  private static short[] boundsY = new short[64];
  private static short[] boundsW = new short[64];
  private static short[] boundsH = new short[64];
  /**
   * Mode queued for play mode 1 to switch to at the end of its sequence; -1 means none, and the
   * switch consumes it.
   */
  private static byte[] nextModes = new byte[64];
  private static byte[] nextPlayModes = new byte[64];
  private static short[] endEvents = new short[64];
  private static short[] hitEvents = new short[64];
  private static short[] lastFrameEvents = new short[64];
  // Flags: 4 = hold on last frame, 8 = finished, 0x10 = remove, 0x20 = changed, 0x40 = visible
  private static byte[] spriteFlags = new byte[64];
  private static byte[] spriteTransforms = new byte[64];
  private static byte[] spriteDrawLayers = new byte[64];
  private static int[] boundsBuffer = new int[4];
  private static byte[][][] levelChunks;
  private static short[] slotIdents;
  /**
   * A value of 0 or more counts as active for hasActiveSlot and isSlotActive; cancelSlot sets -2.
   */
  private static short[] slotStates;
  private static int[][] chunkChecksums;
  private static boolean positionPending = false;
  private static int pendingX = -1;
  private static int pendingY = -1;
  private static byte[][] completedSlots;
  private static int pendingSlot = -1;
  private static boolean slotBusy = false;
  private static int screenType;
  private static int scroll;

  public static void updateState(int slot, int action)
  {
    // Keeps the current Graphics in savedGraphics before any handler runs.
    savedGraphics = graphics;
    // the high bit of a screen state marks it as initialised
    if ((action == 3) && ((screenStates[screenIndex] & 0x80000000) == 0))
      return;
    // On the first tick the initialised bit is set and action 5 runs first, so selectSlot and
    // input clearing happen before any tick logic.
    if ((action == 2) && ((screenStates[screenIndex] & 0x80000000) == 0))
    {
      screenStates[screenIndex] |= 0x80000000;
      updateState(slot, 5);
    }
    // Because && binds tighter than ||, this resets hold tracking either for action 0 or 4 on
    // state 1, or whenever key mask 393248 reports a press, whatever the action.
    if (((action == 0) || (action == 4)) && ((screenStates[screenIndex] & 0x7fffffff) == 1) || wasKeyPressed(393248))
    {
      heldTicks = 0;
      keyHeld = false;
    }
    // The screen handler always sees the action before the generic handling below it.
    handleScreen(screenStates[screenIndex] & 0x7fffffff, slot, action);
    switch (action)
    {
    case 1:
      slotTargets[slot] = -1;
      break;
    case 2:
      {
        // When key mask 65536 is pressed the left command is chosen, otherwise key mask 131072
        // chooses the right one; -1 means that side has no command.
        int command = -1;
        if (wasKeyPressed(65536) && (leftCommand != -1))
          command = leftCommand;
        else if (wasKeyPressed(131072) && (rightCommand != -1))
          command = rightCommand;
        if (command != -1)
          processCommand(menuEntries[(command * 3) + 1], 0);
        // The timer grows by 5 per unsuspended tick and wraps to 0 once it passes 1000000.
        if (!suspended && ((animationTimer += 5) > 1000000))
          animationTimer = 0;
        if (!suspended)
        {
          // drop sprites marked for removal
          int index = 0;
          // Removal swaps the id with the last id in use and shrinks spriteCount without advancing
          // index, so the swapped-in sprite is checked too; the removed id stays past spriteCount
          // for addSprite to reuse.
          while (index < spriteCount)
          {
            short sm = spriteOrder[index];
            if ((spriteFlags[sm] & 0x10) != 0)
            {
              if (spriteCount > 0)
              {
                spriteCount--;
                short s = spriteOrder[index];
                spriteOrder[index] = spriteOrder[spriteCount];
                spriteOrder[spriteCount] = s;
                spriteDefs[s] = null;
              }
              continue;
            }
            index++;
          }
          // advance animations
          for (int l3 = 0; l3 < spriteCount; l3++)
          {
            short sm = spriteOrder[l3];
            if (sm < 0)
              continue;
            // Held sprites are skipped before the finished test, so a held sprite is never removed
            // until bit 4 is cleared.
            if ((spriteFlags[sm] & 4) != 0)
              continue;
            boolean finished = (spriteFlags[sm] & 8) != 0;
            // A finished sprite is marked for removal here and dropped by the removal loop on the
            // next tick.
            if (finished)
              spriteFlags[sm] |= 0x10;
            Sprite pa = spriteDefs[sm];
            if ((pa == null) || finished)
              continue;
            for (int i11 = 1; i11 > 0; i11--)
            {
              // The timer counts down once per tick; with a duration of 3 the frame advances on
              // every third tick.
              spriteFrameTimers[sm] = (byte)(spriteFrameTimers[sm] - 1);
              if (spriteFrameTimers[sm] <= 0)
              {
                int k8 = spriteFrames[sm] + 1;
                byte mode = spriteModes[sm];
                int frameCount = pa.getFrameCount((int)mode);
                // Any frame change marks the sprite as changed, even when the sequence ends.
                spriteFlags[sm] |= 0x20;
                if (k8 >= frameCount)
                {
                  if (spritePlayModes[sm] == 1)
                  {
                    if (nextModes[sm] != -1)
                    {
                      // The queued mode starts at frame 0 with its own first-frame duration and
                      // play mode, and the queue is cleared so it applies only once.
                      byte newMode = spriteModes[sm] = nextModes[sm];
                      spritePlayModes[sm] = nextPlayModes[sm];
                      nextModes[sm] = -1;
                      k8 = 0;
                      spriteFrameTimers[sm] = (byte)pa.getFrameDuration(newMode, 0);
                    }
                    else
                    {
                      spriteFlags[sm] |= 8;
                      addKey(endEvents[sm]);
                    }
                  }
                  else if (spritePlayModes[sm] == 2) //loop
                  {
                    k8 = 0;
                    spriteFrameTimers[sm] = (byte)pa.getFrameDuration(mode, 0);
                    addKey(endEvents[sm]);
                  }
                  else if (spritePlayModes[sm] == 3) //hold
                  {
                    // Hold clamps to the last frame and sets bit 4, which stops all later
                    // animation of this sprite.
                    k8 = frameCount - 1;
                    spriteFrameTimers[sm] = (byte)pa.getFrameDuration(mode, k8);
                    spriteFlags[sm] |= 4;
                    addKey(endEvents[sm]);
                  }
                  spriteFrames[sm] = (byte)k8;
                }
                else
                {
                  // Frame data uses five bytes per frame and the fifth holds flags; with a mode
                  // offset of 3 and frame 2 the index is (3 + 2) * 5 + 4 = 29.
                  byte frameFlags = pa.frameData[((pa.modeOffsets[mode] + k8) * 5) + 4];
                  if ((frameFlags & 0x10) != 0) //hit attack
                    addKey(hitEvents[sm]);
                  if ((frameFlags & 0x20) != 0)
                    addKey(lastFrameEvents[sm]);
                  spriteFrames[sm] = (byte)k8;
                  spriteFrameTimers[sm] = (byte)pa.getFrameDuration(mode, k8);
                }
              }
            }
          }
          return;
        }
      }
      break;
    case 3:
      {
        // Redraws slot 10 when the status bar needs repainting, a selection exists and at least
        // one soft command is set.
        if (statusBarDirty && (selectionIndex >= 0) && ((leftCommand != -1) || (rightCommand != -1)))
        {
          slotFlags[10] |= 1;
          paintSlot(10, 0, 0);
        }
        drawBars();
        // Two passes paint depth 1 and then depth 0.
        int pass = 2;
        while (pass > 0)
        {
          pass--;
          int depth = pass;
          for (int j7 = 0; j7 < spriteCount; j7++)
          {
            short ias = spriteOrder[j7];
            if (spriteDepths[ias] != depth)
              continue;
            Sprite pt;
            if (((pt = spriteDefs[ias]) != null) && ((spriteFlags[ias] & 8) == 0) && ((spriteFlags[ias] & 0x40) != 0))
            {
              byte layer = spriteLayers[ias];
              // The sprite's own layer is swapped for this slot's layer while drawing, then put
              // back so shared Sprite objects keep their layer.
              int previousLayer = pt.getLayer();
              pt.setLayer(layer);
              applyDrawLayer(graphics, spriteDrawLayers[ias]);
              pt.render(graphics, spriteModes[ias], spriteFrames[ias], spriteX[ias], spriteY[ias], spriteTransforms[ias], 0, 0);
              if (layer != previousLayer)
                pt.setLayer(previousLayer);
              lastX[ias] = spriteX[ias];
              lastY[ias] = spriteY[ias]; //last coordinates
              // Bounds come back in fixed point with 8 fractional bits; a left edge of -2560
              // becomes -10 pixels added to spriteX.
              pt.measureBounds(boundsBuffer, spriteModes[ias], spriteFrames[ias], 0, 0, 0, 0, 0);
              boundsX[ias] = (short)(spriteX[ias] + (boundsBuffer[0] >> 8));
              boundsY[ias] = (short)(spriteY[ias] + (boundsBuffer[1] >> 8));
              boundsW[ias] = (short)(boundsBuffer[2] - boundsBuffer[0] >> 8);
              boundsH[ias] = (short)(boundsBuffer[3] - boundsBuffer[1] >> 8);
            }
            else
            {
              boundsX[ias] = 0;
              boundsY[ias] = 0;
              boundsW[ias] = 0;
              boundsH[ias] = 0;
            }
          }
        }
        if (statusBarDirty)
        {
          if ((leftSoftLabel != null) || (rightSoftLabel != null))
          {
            // Clears a 12-pixel strip at the bottom of the 128-wide area only when a label will be
            // drawn into it.
            graphics.setClip(0, 148, 128, 12);
            graphics.setColor(0);
            graphics.fillRect(0, 148, 128, 12);
          }
          if (leftSoftLabel != null)
          {
            fonts[0].setLayer(statusFontLayer);
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit at the two bottom
            // corners, one pixel in from each edge.
            fonts[0].drawText(graphics, leftSoftLabel, 1, 160, 36);
          }
          if (rightSoftLabel != null)
          {
            fonts[0].setLayer(statusFontLayer);
            fonts[0].drawText(graphics, rightSoftLabel, 127, 160, 40);
          }
          statusBarDirty = false;
          return;
        }
      }
      break;
    case 4:
      cursor[menuLevel] = savedCursor[menuLevel];
      // Menu screen types 6 to 10 and 23 always start at the first entry; the others get back the
      // saved cursor position.
      if ((screenType != 6) && (screenType != 7) && (screenType != 8) && (screenType != 9) && (screenType != 10) && (screenType != 23))
        cursor[menuLevel] = savedCursor[menuLevel];
      else
        cursor[menuLevel] = 0;
      scroll = savedScroll[menuLevel];
      clearInputState();
      // Leaving a screen hides every menu decoration sprite; setSpriteVisible ignores ids below
      // zero, so unset ids are fine.
      setSpriteVisible(menuCursorSprite, false);
      setSpriteVisible(menuArrowSprite, false);
      setSpriteVisible(scrollUpSprite, false);
      setSpriteVisible(scrollDownSprite, false);
      setSpriteVisible(scrollLeftSprite, false);
      setSpriteVisible(scrollRightSprite, false);
      setSpriteVisible(highlightSprite, false);
      setSpriteVisible(selectorSprite, false);
      setSpriteVisible(iconSprite, false);
      setSpriteVisible(badgeSprite, false);
      if (transitionSprite != -1)
      {
        // The transition sprite is marked finished and its hold bit is cleared; without clearing
        // bit 4 the animation pass would skip it and never mark it for removal.
        markSpriteRemoved(transitionSprite);
        clearSpriteDirty(transitionSprite);
        transitionSprite = -1;
        return;
      }
      break;
    case 5:
      selectSlot(slot);
      clearInputState();
      return;
    case 6:
      menuOpen = false;
      updateState(slot, 4);
      stopMusic();
      return;
    case 7:
      stopMusic();
      updateState(slot, 5);
      // The cursor and scroll are stored per menu level so that action 4 can restore them.
      savedCursor[menuLevel] = cursor[menuLevel];
      savedScroll[menuLevel] = scroll;
      // On screen states other than those listed, and unless settings[5] is 2, one command runs:
      // 14 when an item is selected, 24 for group 1, 23 for any other group that is set.
      if (((screenStates[screenIndex] & 0x7fffffff) != 2)
        && ((screenStates[screenIndex] & 0x7fffffff) != 5)
        && ((screenStates[screenIndex] & 0x7fffffff) != 10)
        && ((screenStates[screenIndex] & 0x7fffffff) != 9)
        && ((screenStates[screenIndex] & 0x7fffffff) != 6)
        && ((screenStates[screenIndex] & 0x7fffffff) != 7)
        && ((screenStates[screenIndex] & 0x7fffffff) != 14)
        && ((screenStates[screenIndex] & 0x7fffffff) != 8)
        && ((screenStates[screenIndex] & 0x7fffffff) != 12)
        && (settings[5] != 2))
      {
        if (selectedItem != -1)
          processCommand(14, 0);
        else if (currentGroup == 1)
          processCommand(24, 0);
        else if (currentGroup != -1)
          processCommand(23, 0);
      }
      if (gameOver)
      {
        playMusic(55);
      }
      else if (((screenStates[screenIndex] & 0x7fffffff) != 5) && !suspended && (levelCells != null)
        && (currentLevel < levelCells.length) && (levelCells[currentLevel] != null)
        && (levelCells[currentLevel].getAttribute(12) != -1))
      {
        stopMusic();
        playMusic(levelCells[currentLevel].getAttribute(12));
        loaded = false;
      }
      if ((screenStates[screenIndex] & 0x7fffffff) == 9)
      {
        // State 9 runs a full tick and paint at once instead of waiting for the next frame.
        updateState(slot, 2);
        updateState(slot, 3);
        return;
      }
      break;
    default:
      break;
    }
  }

  private static short addSprite(Sprite sprite, int layer, int x, int y, int mode, int depth, int playMode, boolean flag, boolean flag1, int k1, int l1, int endEvent, int j2)
  {
    // Returns -1 when all 64 slots are in use; callers' setters ignore negative ids.
    if (spriteCount >= 64)
      return -1;
    // Takes the next free id from spriteOrder past the in-use prefix instead of searching for an
    // empty slot.
    short word0 = spriteOrder[spriteCount];
    spriteCount++;
    lastX[word0] = 0;
    lastY[word0] = 0;
    boundsX[word0] = 0;
    boundsY[word0] = 0;
    boundsW[word0] = 0;
    boundsH[word0] = 0;
    hitEvents[word0] = 0;
    lastFrameEvents[word0] = 0;
    spriteFlags[word0] = 0;
    spriteTransforms[word0] = 0;
    if (word0 >= 0)
    {
      spriteDefs[word0] = sprite;
      spriteLayers[word0] = (byte)layer;
      spriteX[word0] = (short)x;
      spriteY[word0] = (short)y;
      spriteTransforms[word0] = 0;
      // Sets mode and frame 0 and loads that frame's duration from the new definition, which is
      // why spriteDefs is assigned first.
      setSpriteFrame(word0, mode, 0);
      spriteDepths[word0] = (byte)depth;
      spritePlayModes[word0] = (byte)playMode;
      // Bit 1 records the flag argument; 0x40 makes every new sprite visible.
      spriteFlags[word0] |= (flag ? 1 : 0);
      spriteFlags[word0] |= 0x40;
      nextModes[word0] = -1;
      nextPlayModes[word0] = -1;
      endEvents[word0] = (short)endEvent;
      setSpriteLayer(word0, 0);
    }
    return word0;
  }

  private static void setSpriteVisible(short id, boolean state)
  {
    if (id < 0)
      return;
    if (state)
    {
      spriteFlags[id] |= 0x40;
    }
    else
    {
      spriteFlags[id] &= ~0x40;
    }
    // Any visibility change also marks the sprite as changed.
    spriteFlags[id] |= 0x20;
  }

  private static void setSpriteFrame(short slot, int mode, int frame)
  {
    if (slot < 0)
      return;
    spriteModes[slot] = (byte)mode;
    spriteFrames[slot] = (byte)frame;
    // The timer stays 0 when there is no definition, so the next tick advances the frame right
    // away.
    spriteFrameTimers[slot] = 0;
    if (spriteDefs[slot] != null)
      spriteFrameTimers[slot] = (byte)spriteDefs[slot].getFrameDuration(mode, frame);
    spriteFlags[slot] |= 0x20;
  }

  private static void markSpriteRemoved(short slot)
  {
    if (slot < 0)
      return;
    spriteFlags[slot] |= 8;
  }

  private static void clearSpriteDirty(short slot)
  {
    if (slot < 0)
      return;
    // Clears only bit 4 (hold on last frame), so a sprite marked finished can then reach removal.
    spriteFlags[slot] &= ~4;
  }

  private static void setSpritePosition(short slot, int x, int y)
  {
    if (slot < 0)
      return;
    spriteX[slot] = (short)x;
    spriteY[slot] = (short)y;
  }

  private static short findSprite(Sprite sprite, int mode)
  {
    for (int frame = 0; frame < spriteCount; frame++)
    {
      short slot = spriteOrder[frame];
      // Matches only sprites whose current mode is 0; the first match in spriteOrder wins.
      if ((spriteDefs[slot] == sprite) && (spriteModes[slot] == 0))
        return slot;
    }
    return -1;
  }

  private static void removeSpritesOf(Sprite sprite, int mode)
  {
    for (int frame = 0; frame < spriteCount; frame++)
    {
      short slot = spriteOrder[frame];
      // Sets the finished bit, so matching sprites are removed over the next two ticks.
      if ((spriteDefs[slot] == sprite) && (spriteModes[slot] == 0))
        spriteFlags[slot] |= 8;
    }
  }

  private static void setSpriteLayer(short slot, int layer)
  {
    if (slot < 0)
      return;
    spriteDrawLayers[slot] = (byte)layer;
  }

  private static void loadLevelChecksums(int mode)
  {
    byte[][] byteLevel = levelChunks[mode];
    for (int i = 0; i < byteLevel.length; i++)
    {
      byte[] bs = byteLevel[i];
      // Reads the last two bytes of each chunk for that chunk's stored value, so every chunk must
      // be at least two bytes long.
      chunkChecksums[mode][i] = (bs[bs.length - 2] & 0xff) + (bs[bs.length - 1] << 8 & 0xff);
    }
  }

  private static void resetSlot(int mode)
  {
    if (mode < 0)
      return;
    // Remembers the group that was current when the slot started; cancelSlot records completion
    // under that group.
    selectedGroup = currentGroup;
    slotStates[mode] = 0;
    slotBusy = false;
  }

  private static void cancelSlot(int mode)
  {
    // Records the slot as completed for the group in which it started, then sets it inactive.
    completedSlots[selectedGroup][mode] = 1;
    slotStates[mode] = -2;
    // The busy flag stays set while another slot is pending.
    if (pendingSlot == -1)
      slotBusy = false;
    clearPendingPosition();
    if ((levels != null) && (levels[currentLevel] != null))
    {
      // Switches currentGroup to the slot's group for the attribute update and save, then restores
      // it.
      int i = currentGroup;
      currentGroup = selectedGroup;
      applySelectedAttrs();
      saveGame();
      currentGroup = i;
    }
  }

  private static int indexOfIdent(int mode)
  {
    for (int frame = 0; frame < slotIdents.length; frame++)
      if (slotIdents[frame] == mode)
        return frame;
    return -1;
  }

  private static boolean hasActiveSlot()
  {
    if (slotStates != null)
      for (int mode = 0; mode < slotStates.length; mode++)
        if (slotStates[mode] >= 0)
          return true;
    return false;
  }

  private static boolean isSlotActive(int mode)
  {
    if (mode <= -1)
      return false;
    // Guards against ids beyond the array, negative ids and a null array.
    if ((slotStates != null) && (mode < slotStates.length) && (slotStates[mode] >= 0))
      return true;
    return false;
  }

  private static boolean isReady()
  {
    // A pending position blocks readiness even when slots are active.
    if (positionPending)
      return false;
    return hasActiveSlot();
  }

  private static void clearPendingPosition()
  {
    // Clears both coordinates and then the flag, so nothing stays pending.
    pendingX = -1;
    pendingY = -1;
    if (pendingX == -1)
      positionPending = false;
  }
}
