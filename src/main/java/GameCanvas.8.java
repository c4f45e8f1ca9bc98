/*
 * Parses animation data into per-group frame entries, builds trigger lists for the current layer's
 * tiles, picks the cell under the anchor point, edits 8-short slot records in colorTable and
 * repaints slots under a clip. All of it works on static state shared across calls. loadAnimation
 * fills frameGroups, frameOffsets and commandQueue, and the cell and item setters then pass packed
 * entries to checkConditions against that queue. Writers such as setSlotValue, setSlotRect,
 * markFlag and applyPath only set bits in clipFlags and dirtyFlags, and paintSlot later redraws
 * the flagged records and clears dirtyFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static int currentLevel;
	public static GameCanvas instance;
	private static boolean running2 = false;
	private static boolean active = true;
	public static boolean running = true;
	private static int tickCount = 0;
	private static int lastTick = 0;
	private static int elapsed = 0;
	private static long startTime = System.currentTimeMillis();
	private static int scriptPos;
	private static byte[][][] animationData;
	private static int[] cellIndex;
	private static int scrollX;
	private static int scrollY2;
	private static boolean dirty;
	private static byte flagByte;
	private static String animNames[] = new String[16];
	private static byte animSequences[][] = new byte[16][];
	private static boolean animTriggered[] = new boolean[16];
	private static boolean loaded = false;
	private static Image spriteSheet;
	/**
	 * The initializer builds a 128x160 image, stores it in bufferImage and keeps that image's
	 * Graphics.
	 */
	private static Graphics backBuffer = (bufferImage = Image.createImage(128, 160)).getGraphics();
	private static Sprite[] layerSprites;
	private static int cameraOffset;
	private static Graphics graphics2;
	private static int cursorMode;
	private static int delayCounter;
	private static Sprite currentSprite;
	private static short attributes[];
	private static Sprite[] actors;
	private static int[] resourceSizes;
	private static byte cacheSlot;
	public static int cameraX;
	private static int viewY;
	public static int offsetX;
	public static int offsetY;
	public static int viewWidth;
	private static int viewHeight;
	private static int currentGroup;
	public static int[] buttonBounds;
	public static Sprite[] uiSprites;
	private static Sprite[] iconSprites;
	private static short[] playerStats;
	private static short[][] cellTable;
	/**
	 * Each row holds records of 8 shorts: id, value, flags (4096 and 8192 bits used here), x, y,
	 * width, height, and a linked record index or -1.
	 */
	private static short[][] colorTable;
	private static int[] delayTimers;
	private static short blockInput;
	private static int paintX;
	private static int paintY;
	/**
	 * Per slot: bit 1 repaints the full screen, bit 2 the anchor-to-point box, bit 4 the
	 * buttonBounds rectangle, in that priority.
	 */
	private static int[] dirtyFlags;
	/**
	 * Per slot, one bit per record (bit n is record n) marks records to redraw, and -1 marks all
	 * of them.
	 */
	private static int[] clipFlags;
	private static int bandCount;
	private static int selectedIndex;
	private static boolean autoFire;
	private static int elapsedTime;
	/**
	 * One row per collision tile of the current layer: packed trigger entries, then the tile index
	 * and the tile's value 8 in the last two slots.
	 */
	private static int[][] commandQueue;
	private static int animStep;
	private static String bannerText;
	private static int bannerIndex;
	private static int anchorX;
	private static int anchorY;
	private static int pointX;
	private static int pointY;
	private static int bitFlags;
	private static int boxWidth;
	private static int boxHeight;
	private static int activeEffect2;
	private static short tileFlags[];
	private static short itemRecords[];
	private static short[][] sceneTable;
	private static short[] enemyTable;
	public static Cell cellGrid[][];
	public static Cell cellBackup[][];
	private static Cell collisionTiles[][];
	public static byte currentLayer = 0;
	private static int focusedItemId = -1;
	private static byte[][][] frameGroups;
	private static short[] frameCounts;
	private static short[] frameIndex;
	private static int[][] frameOffsets;
	private static byte[][] frameTypes;
	private static boolean busy = false;
	private static boolean isQueued = false;
	private static int anchorX2 = -1;
	private static int[][] frameParams;
	private static boolean frameReady;
	private static int[][] frameTargets;
	private static int pendingAnimation = -1;
	private static boolean frameActive = false;

	private static void loadAnimation(int idx) {
		byte[] data = readEntry(idx);
		int pos = 0;

		if (data.length > 0) {
			pendingAnimation = -1;
			// The group count is a signed byte, so a first byte of 0x80 or more gives a negative
			// count and the array allocation below fails.
			short groupCount = data[pos++];
			frameGroups = new byte[groupCount][][];
			frameCounts = new short[groupCount];
			frameOffsets = new int[groupCount][];
			frameTargets = new int[groupCount][];
			frameParams = new int[groupCount][];
			frameTypes = new byte[groupCount][];

			for (int g = 0; g < groupCount; g++) {
				// Counts and offsets in the blob are little-endian 16-bit: bytes 0x34, 0x12 give
				// 0x1234.
				frameCounts[g] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
				pos += 2;
				byte entryCount = data[pos++];
				// Two bytes after the entry count are skipped and never stored.
				pos += 2;
				frameGroups[g] = new byte[entryCount][];
				frameOffsets[g] = new int[entryCount];
				frameTargets[g] = new int[entryCount];
				frameParams[g] = new int[entryCount];
				frameTypes[g] = new byte[entryCount];

				for (int j = 0; j < entryCount; j++) {
					int entryStart = pos;
					byte type = data[pos++];
					frameTypes[g][j] = data[pos++];

					// Only type 2 entries carry a 16-bit target before the command count.
					if (type == 2) {
						int target = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8);
						frameTargets[g][j] = target;
						pos += 2;
					}

					short cmdCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
					pos += 2;
					int cmdStart = pos;

					for (int i = 0; i < cmdCount; i++) {
						// Each command starts with 2 skipped bytes, then a byte giving how many
						// opcodes follow.
						pos += 2;
						byte params = data[pos++];

						for (int k = 0; k < params; k++) {
							short param = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
							pos += 2;

							// Operands of opcodes 100 and above have their lengths looked up in
							// opSizes at param - 100, so opcode 105 skips opSizes[5] bytes.
							if (param >= 100) {
								int index = (param - 100);
								pos += opSizes[index];
							} else {
								switch (param) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41:
										pos += 2;
										pos += 2;
										break;
									case 13:
										pos++;
										pos += 2;
										pos += 2;
										break;
									case 22:
									case 32:
									case 42:
										pos++;
										break;
									case 23:
									case 24:
									case 43:
									case 44:
										pos += 4;
										break;
									// 34 to 36 add 2 bytes and fall through: 34 skips 2 + 2 = 4,
									// 35 skips 2 + 4 = 6, 36 skips 2 + 6 = 8, while 37, 38 and 39
									// skip 2, 4 and 6.
									case 34:
									case 35:
									case 36:
										pos += 2;
									case 37:
									case 38:
									case 39:
										pos += (((((param - 34) % 3) + 1) << 1));
										break;
								}
							}
						}
					}

					// The copy spans the entry's header and commands, and two extra bytes store
					// the offset of the first command as a little-endian short.
					int frameLen = pos - entryStart;
					frameGroups[g][j] = new byte[frameLen + 2];
					frameOffsets[g][j] = cmdStart - entryStart;
					System.arraycopy(data, entryStart, frameGroups[g][j], 0,
							frameLen);
					frameGroups[g][j][frameLen] = (byte) frameOffsets[g][j];
					frameGroups[g][j][frameLen + 1] = (byte) (frameOffsets[g][j] >> 8);
				}
			}

			// -1 in every frameIndex slot marks that no frame of the group has started yet.
			frameIndex = new short[groupCount];
			busy = false;
			frameActive = false;

			for (int i = 0; i < frameIndex.length; i++) {
				frameIndex[i] = -1;
			}

			for (int g = 0; g < frameCounts.length; g++) {
				byte[][] fg = frameGroups[g];

				for (int j = 0; j < fg.length; j++) {
					byte[] entry = fg[j];
					frameOffsets[g][j] = (entry[entry.length - 2] & 0xFF)
							+ ((entry[entry.length - 1] << 8) & 0xFF);
				}
			}

			anchorX2 = -1;
			isQueued = false;
			frameReady = false;
		}

		if (collisionTiles[currentLayer] != null) {
			commandQueue = new int[collisionTiles[currentLayer].length][];

			for (int i = 0; i < collisionTiles[currentLayer].length; i++) {
				// indexOfIdent turns the tile's value 7 into a group index, so the tile watches
				// that group's entries.
				int group = indexOfIdent(collisionTiles[currentLayer][i]
						.getValue(7));
				int[] triggers;

				if (frameCounts == null) {
					triggers = null;
				} else {
					triggers = null;
					byte[][] fg = frameGroups[group];

					// triggers is replaced for every entry whose offset lies before the two
					// trailing bytes, so the array kept is the one built from the last such entry
					// of the group.
					for (int j = 0; j < fg.length; j++) {
						byte[] entry = fg[j];

						if (frameOffsets[group][j] < entry.length - 2) {
							int p = frameOffsets[group][j];
							// Skips the command's 2 leading bytes to reach its opcode count.
							p += 2;
							byte params = entry[p++];
							int start = 0;

							// a saved resume point holds the position in the high and the index in the low 16 bits
							if ((frameParams[group][j] & 0xFFFF) != 0) {
								start = frameParams[group][j] & 0xFFFF;
								p = frameParams[group][j] >> 16;
								frameParams[group][j] = 0;
							}

							int count = 0;
							// Two spare slots past the opcodes hold the tile index and value 8,
							// and slots for non-trigger opcodes stay 0.
							triggers = new int[params + 2];

							// collect the trigger opcodes 141 to 146 of the first command
							for (int k = start; k < params; k++) {
								short op = (short) ((entry[p] & 0xFF) + ((entry[p + 1] & 0xFF) << 8));
								p += 2;

								if (op == 141 || op == 142 || op == 143 || op == 144 || op == 145 || op == 146) {
									int kind = 1;
									short id = (short) readShort(entry, p);
									p += 2;
									short value = (short) readShort(entry, p);
									p += 2;

									// 142 keeps only the low byte of id and ORs in a third short,
									// while 144 and 145 put value in the upper byte above the
									// extra short: value 3 and extra 7 give 0x0307.
									if (op == 142) {
										kind = 2;
										short extra = (short) readShort(entry, p);
										p += 2;
										value |= extra;
										id &= 0xFF;
									} else if (op == 143) {
										// Kind 4 is the same code setCellValue passes to
										// packEntry, and kind 1 matches replaceItemId.
										kind = 4;
									} else if (op == 146) {
										kind = 7;
									} else if (op == 144 || op == 145) {
										kind = op == 144 ? 5 : 6;
										short extra = (short) readShort(entry, p);
										p += 2;
										value = (short) (value << 8 | extra);
									}

									triggers[count++] = packEntry(kind, id, value);
								}
							}
						}
					}
				}

				commandQueue[i] = triggers;
				int lastIdx = commandQueue[i].length - 2;
				commandQueue[i][lastIdx] = i;
				commandQueue[i][lastIdx + 1] = collisionTiles[currentLayer][i]
						.getValue(8);
			}
		}
	}

	private static boolean updateState2(int slot, int value) {
		// Only the low byte changes: old 0x0305 with value 0x07 becomes 0x0307. The result
		// compares the whole previous short, upper byte included, with value.
		short oldValue = enemyTable[slot];
		enemyTable[slot] = (short) (enemyTable[slot] & ~0xFF);
		enemyTable[slot] = (short) (enemyTable[slot] | value);
		return oldValue != value;
	}

	public static void setCellValue(int cell, int value, int extra) {
		// Attribute 6 changes and the conditions check run only when the value is new, so
		// repeating a value does nothing.
		if (cellGrid[currentLayer][cell].getAttr(6) != value) {
			cellGrid[currentLayer][cell].setAttr(6, value);
			int packed = packEntry(4, value, extra);
			checkConditions(commandQueue, packed, -1);
		}
	}

	private static void applyCellValue(int cell, int value, int extra) {
		if (cellGrid[currentLayer][cell].getAttr(6) != value) {
			cellGrid[currentLayer][cell].setAttr(6, value);
			int packed = packEntry(4, value, extra);
			checkConditions(commandQueue, packed, -1);
		}
	}

	private static void updateSelection() {
		if (cellBackup[currentLayer] == null) {
			return;
		}

		// Mode 1 in the low nibble of bitFlags stops selection unless the group is 5, 6 or 7.
		int mode = bitFlags & 0xF;

		if (mode == 1 && currentGroup != 5 && currentGroup != 6 && currentGroup != 7) {
			return;
		}

		// The previous selection is kept so that later work runs only when the selection changes.
		int idx = selectedIndex;

		if (selectedIndex == -1 && currentGroup == 3) {
			selectedIndex = (short) Cell.nextRandom(23);
		}

		selectedIndex = -1;
		int count = cellBackup[currentLayer].length;
		int matchCount = 0;
		// itemRecords holds 8 shorts per group, so group 3 reads its count at index 24.
		int paramIndex = currentGroup << 3;
		boolean handled = false;

		// Time stops adding once autoFire is set, and the limit is 10000 when playerStats[16] is 0
		// and 20000 otherwise.
		if (!autoFire) {
			elapsedTime += elapsed;
		}

		if (elapsedTime >= ((playerStats[16] == 0) ? 10000 : 20000)) {
			autoFire = true;
		}

		for (int j = 0; j < count; j++) {
			int i = j;
			boolean res = false;
			short cellValue = cellBackup[currentLayer][i].getValue(5);
			short cellFlags = cellBackup[currentLayer][i].getAttr(6);

			// Only cells with bit 2 of attribute 6 take part, and they must match animStep, or be
			// 0 or 11 when animStep is 0.
			if ((cellFlags & 2) != 0) {
				if (animStep != 0) {
					if (cellBackup[currentLayer][i].getValue(5) != animStep) {
						continue;
					}
				} else if (cellBackup[currentLayer][i].getValue(5) != animStep && cellBackup[currentLayer][i]
						.getValue(5) != 11) {
					continue;
				}

				int anchorYCopy = anchorY;
				// Converts the cell's x into view space: with cameraX 200 and viewWidth 128 the
				// left edge is 136, so a cell at x 150 moves the anchor 14 to the right.
				int offsetAdjustX = cameraX - (viewWidth >> 1);
				int anchorXCopy = anchorX + (cellBackup[currentLayer][j].getX() - offsetAdjustX);

				if (cellValue == 4) {
					// Type 4 cells are counted while animStep is 4 and the group's item count
					// exceeds 1. With a count of 3, the second matching cell is chosen, and
					// isQueued blocks a repeat until loadAnimation clears it.
					if (4 == animStep && itemRecords[paramIndex] > 1 && !isQueued && itemRecords[paramIndex] - 1 > 0) {
						matchCount++;

						if (matchCount == itemRecords[paramIndex] - 1) {
							// 1000 keeps matchCount from equalling the target again.
							matchCount = 1000;
							res = true;
							handled = true;
							isQueued = true;
						}
					}
				} else if (cellValue == 6 || cellValue == 7 || cellValue == 8) {
					if (cellValue == animStep || (cellValue == 11 && animStep == 0)) {
						res = true;
					}
				} else {
					short leftA = cellBackup[currentLayer][i].getAttr(2);
					short topA = cellBackup[currentLayer][i].getAttr(3);
					short widthA = cellBackup[currentLayer][i].getValue(3);
					short heightA = cellBackup[currentLayer][i].getValue(4);
					int leftB = anchorXCopy;
					int topB = anchorYCopy;
					int widthB = 0;
					int heightB = 0;
					// The anchor is a zero-sized box, so the test passes only strictly inside:
					// left 10 and width 20 accept x 11 to 29 but not 10 or 30.
					res = (leftA < leftB + widthB) && (leftA + widthA > leftB) && (topA < topB + heightB)
							&& (topA + heightA > topB);
				}

				if (res && (cellValue == animStep || cellValue == 11 && animStep == 0)) {
					if (currentGroup == 1 && selectedIndex != -1) {
						break;
					}

					selectedIndex = i;
					break;
				}
			}
		}

		// Steps 4, 6, 7 and 8 last one pass and fall back to 0 here.
		if (4 == animStep || 6 == animStep || 7 == animStep || 8 == animStep) {
			animStep = 0;
		}

		if (selectedIndex != -1) {
			short itemId = cellBackup[currentLayer][selectedIndex].getValue(9);

			// In group 3 a hit on cell 2 is remapped to cell 5.
			if (currentGroup == 3 && selectedIndex == 2) {
				selectedIndex = 5;
			}

			if (idx != selectedIndex) {
				setSlotValue(9, 8, itemId);
				setStatusValue(9, 8, 0);

				if (focusedItemId != itemId) {
					focusedItemId = itemId;
				}

				// The banner appears only when attribute 1 differs from cell 14's. Matching cells
				// 10, 11, 12 or 13 gives dir 0, 3, 2 or 1, and no match gives -1.
				if (currentGroup == 3 && cellBackup[currentLayer][selectedIndex].getAttr(1) != cellGrid[currentLayer][14].getAttr(1)) {
					int dir = -1;

					if (cellBackup[currentLayer][selectedIndex].getAttr(1) == cellGrid[currentLayer][10].getAttr(1)) {
						dir = 0;
					} else if (cellBackup[currentLayer][selectedIndex].getAttr(1) == cellGrid[currentLayer][11].getAttr(1)) {
						dir = 3;
					} else if (cellBackup[currentLayer][selectedIndex].getAttr(1) == cellGrid[currentLayer][12].getAttr(1)) {
						dir = 2;
					} else if (cellBackup[currentLayer][selectedIndex].getAttr(1) == cellGrid[currentLayer][13].getAttr(1)) {
						dir = 1;
					}

					bannerText = (new String(getChunk(2571))) + ": " + countByType(2, 516, dir);
					bannerIndex = selectedIndex;
				} else {
					bannerText = null;
				}

				if (animStep == 0 || animStep == 11) {
					short newButtons;

					// A type 11 cell with value 10 not equal to -1 swaps record 7 of slot 9 to
					// that value, and activeEffect2 keeps the old value so it can be put back when
					// another cell is selected.
					if (cellBackup[currentLayer][selectedIndex].getValue(5) == 11) {
						newButtons = cellBackup[currentLayer][selectedIndex].getValue(10);

						if (newButtons != -1 && activeEffect2 == -1) {
							activeEffect2 = colorTable[9][7];
							setSlotValue(9, 7, newButtons);
						}
					} else if (activeEffect2 != -1) {
						setSlotValue(9, 7, activeEffect2);
						activeEffect2 = -1;
					} else if (bitFlags != 0x843) {
						setSlotValue(9, 7, 4100);
						activeEffect2 = -1;
					}

					writeMenuIndex(6);

					if (currentGroup == 1) {
						if (!handled) {
							if (selectedIndex <= 0) {
								selectItem();
							}

							autoSelectTarget();
						}

						setSlotValue(9, 8, itemId);
						setStatusValue(9, 8, 1);

						if (focusedItemId != itemId) {
							focusedItemId = itemId;
						}
					}
				}

				int animId = cellBackup[currentLayer][selectedIndex].getValue(7);
				playAnimation(animId);

				// A counted type 4 pick plays its animation, but the previous selection is
				// restored so it does not remain selected.
				if (handled) {
					selectedIndex = idx;
					return;
				}
			}
		} else {
			bannerText = null;

			if (idx != -1 && (animStep == 0 || animStep == 11)) {
				writeMenuIndex(5);
			}

			// The focused item is cleared only when isAtTarget is false.
			if (!isAtTarget()) {
				setSlotValue(9, 8, -1);
				setStatusValue(9, 8, 0);

				if (focusedItemId != -1) {
					focusedItemId = -1;
				}
			}
		}
	}

	private static int getSelectedStat() {
		int stat = -1;

		if (selectedIndex != -1) {
			int idx = selectedIndex;
			short itemIdx = cellBackup[currentLayer][idx].getValue(8);

			if (itemIdx != -1) {
				int group = cellBackup[currentLayer][idx].getValue(6);
				// enemyTable holds 6 shorts per group with the stat in the fifth, so group 3 reads
				// index 22.
				int slot = group * 6;
				stat = enemyTable[slot + 4];
			}
		}

		return stat;
	}

	private static int replaceItemId(int index, int value) {
		// tileFlags holds 12 shorts per index with the item id first: index 2 uses 24.
		int tileBase = index * 12;
		short prev = tileFlags[tileBase];
		tileFlags[tileBase] = (short) value;

		int packed = packEntry(1, value, index);
		checkConditions(commandQueue, packed, -1);
		return prev;
	}

	private static void playAnimation(int id) {
		if (id != -1) {
			// While some slot is active and nothing is pending, an inactive target is deferred
			// into pendingAnimation, and an already active target is left alone.
			if (hasActiveSlot() && pendingAnimation == -1) {
				if (!isSlotActive(indexOfIdent(id))) {
					pendingAnimation = indexOfIdent(id);
					return;
				}
			} else {
				// A request for the pending slot resets that slot and clears the pending mark, and
				// any other id resets its own slot.
				if (pendingAnimation == -1 || pendingAnimation != indexOfIdent(id)) {
					resetSlot(indexOfIdent(id));
				} else {
					resetSlot(pendingAnimation);
					pendingAnimation = -1;
				}
			}
		}
	}

	private static void setPath(int path) {
		if (cellTable != null && path != -1) {
			delayTimers[currentLevel] = path;
			applyPath(currentLevel);
		}
	}

	private static void applyPath(int level) {
		// Marks full repaint for the stored path, moves the cursor to that path's cellTable point
		// unless blockInput is set, and sets a non-negative bandCount back to 0.
		if (delayTimers[level] != -1) {
			dirtyFlags[delayTimers[level]] |= 1;

			if (blockInput == 0) {
				setCursor(cellTable[delayTimers[level]][0], cellTable[delayTimers[level]][1]);
			}

			if (bandCount > -1) {
				bandCount = 0;
			}
		}
	}

	private static void markFlag(int slot, int id) {
		int len = colorTable[slot].length;
		int num = 0;

		// Records are 8 shorts apart, so num counts records: a match at i = 16 sets bit 2. Only
		// the first match is flagged.
		for (int i = 0; i < len; i += 8) {
			short idx = colorTable[slot][i];

			if (idx == id) {
				clipFlags[slot] |= (1 << num);
				return;
			}

			num++;
		}
	}

	private static void setSlotValue(int slot, int num, int value) {
		// Field 1 of record num: record 8 is at 65.
		int idx = (num << 3) + 1;

		if (colorTable[slot][idx] != value) {
			colorTable[slot][idx] = (short) value;
			// Flag 8192 with mask 0 adds the bit without clearing any, and the record is marked
			// for redraw.
			setSlotFlags(slot, num, 8192, 0);
		}
	}

	/**
	 * Both slot arguments are ignored: index 64 is the first short of record 8 in slot 9 (8 << 3),
	 * and record 8 is marked.
	 */
	private static void setStatusValue(int unused1, int unused2, int value) {
		colorTable[9][64] = (short) value;
		setSlotFlags(9, 8, 8192, 0);
	}

	private static void setSlotFlags(int slot, int num, int value, int mask) {
		int idx = (num << 3) + 2;
		clipFlags[slot] |= 1 << num;
		// The mask bits are cleared before value is ORed in, so a bit in both ends up set.
		colorTable[slot][idx] &= ~((short) mask);
		colorTable[slot][idx] |= (short) value;
	}

	private static void setSlotRect(int slot, int num, int x, int y, int w, int h) {
		int idx = num << 3;
		clipFlags[slot] |= 1 << num;
		colorTable[slot][idx + 3] = (short) x;
		colorTable[slot][idx + 4] = (short) y;
		colorTable[slot][idx + 5] = (short) w;
		colorTable[slot][idx + 6] = (short) h;
	}

	private static void loadSlotRect(int slot, int num) {
		int idx = num << 3;
		buttonBounds[0] = colorTable[slot][idx + 3];
		buttonBounds[1] = colorTable[slot][idx + 4];
		buttonBounds[2] = colorTable[slot][idx + 5];
		buttonBounds[3] = colorTable[slot][idx + 6];
	}

	private static void clearSlotFlag(int slot, int num, int value) {
		int idx = (num << 3) + 2;
		// Unlike the other setters, this does not mark the record for redraw.
		colorTable[slot][idx] &= ~((short) value);
	}

	private static void clearSlotVisible(int slot, int num) {
		clipFlags[slot] |= 1 << num;
		// -4097 is ~4096, so only the 4096 flag is cleared.
		colorTable[slot][(num << 3) + 2] &= -4097;
	}

	private static void setSlotVisible(int slot, int num) {
		clipFlags[slot] |= 1 << num;
		colorTable[slot][(num << 3) + 2] |= 4096;
	}

	private static void paintSlot(int slot, int x, int y) {
		int clipW = 0;
		int clipH = 0;
		boolean clipped = false;
		paintX = x;
		paintY = y;

		if ((dirtyFlags[slot] & 1) == 1) {
			graphics2.setClip(0, 0, 128, 160);
			clipFlags[slot] = -1;
			dirty = true;
		} else if ((dirtyFlags[slot] & 2) == 2) {
			// The clip is the box spanning anchor and point, in screen coordinates, plus the box
			// size: anchor (50,40) and point (70,30) with a 10x8 box give 30 by 18.
			int clipX = Math.min(pointX, anchorX) - cameraX + (viewWidth >> 1) + offsetX - (boxWidth >> 1);
			int clipY = Math.min(pointY, anchorY) - viewY + (viewHeight >> 1) + offsetY;
			clipW = Math.abs(pointX - anchorX) + boxWidth;
			clipH = Math.abs(pointY - anchorY) + boxHeight;
			graphics2.setClip(clipX, clipY, clipW, clipH);
			clipped = true;
			clipFlags[slot] = -1;
		} else if ((dirtyFlags[slot] & 4) == 4) {
			graphics2.setClip(buttonBounds[0], buttonBounds[1], buttonBounds[2], buttonBounds[3]);
			clipped = true;
			clipFlags[slot] = -1;
		}

		boolean clipFlag = clipped;
		int slotIndex = slot;
		int count = colorTable[slotIndex].length;
		int clipX0 = 0;
		int clipY0 = clipX0;
		int clipW0 = clipY0;
		int clipH0 = clipW0;

		// The clip is read back after setClip and restored before each drawTile, so every record
		// draws under the same region.
		if (clipFlag) {
			clipX0 = graphics2.getClipX();
			clipY0 = graphics2.getClipY();
			clipW0 = graphics2.getClipWidth();
			clipH0 = graphics2.getClipHeight();
		}

		int argIndex = 0;

		for (int i = 0; i < count; i += 8) {
			// A record is redrawn when its own bit is set, or when its field 7 names a record
			// whose bit is set.
			if ((clipFlags[slotIndex] & (1 << argIndex)) == (1 << argIndex)
					|| (colorTable[slotIndex][i + 7] != -1 && (clipFlags[slotIndex] & (1 << colorTable[slotIndex][i + 7])) == (1 << colorTable[slotIndex][i + 7]))) {
				if (clipFlag) {
					graphics2.setClip(clipX0, clipY0, clipW0, clipH0);
				}

				drawTile(slotIndex, argIndex, clipFlag);
			}

			argIndex++;
		}

		// Only dirtyFlags is cleared here, and clipFlags keeps its bits.
		dirtyFlags[slot] = 0;
	}

	private static Sprite getSpriteFor(int id, int lvl) {
		if (id == 16) {
			return uiSprites[5];
		}

		if (id == 17) {
			return iconSprites[0];
		}

		if (id == 20) {
			return uiSprites[3];
		}

		if (id == 21) {
			return uiSprites[4];
		}

		if (id == 22) {
			return uiSprites[5];
		}

		if (id == 23) {
			return iconSprites[3];
		}

		if (id == 27) {
			// Id 27 loads the sprite named by sceneTable[lvl][2], reusing a loaded one or building
			// it into actors[cacheSlot]. With lvl -1 it returns the last currentSprite unchanged.
			int sheetId = lvl;

			if (lvl != -1) {
				short boundsIdx = sceneTable[sheetId][2];

				if (isSpriteLoaded(boundsIdx)) {
					currentSprite = getLoadedSprite(boundsIdx);
				} else {
					// The old sprite is released and dropped, and System.gc runs before the new
					// sprite is created in the same slot.
					resourceSizes[cacheSlot] = -235;

					if (actors[cacheSlot] != null) {
						actors[cacheSlot].release();
					}

					actors[cacheSlot] = null;
					System.gc();
					resourceSizes[cacheSlot] = boundsIdx;
					actors[cacheSlot] = createSprite(boundsIdx, 0, true, false);
					currentSprite = actors[cacheSlot];
					int cacheSlotLocal = cacheSlot + 2;
					// cacheSlot is set to 0 after each load, so later loads reuse slot 0.
					cacheSlot = (byte) 0;
				}
			}

			return currentSprite;
		}

		if (id == 28) {
			return uiSprites[2];
		}

		if (id == 19) {
			return uiSprites[0];
		}

		if (id == 18) {
			return uiSprites[1];
		}

		if (id == 24) {
			return iconSprites[6];
		}

		if (id == 25) {
			return iconSprites[7];
		}

		// Ids with no mapping above return null.
		return null;
	}

}
