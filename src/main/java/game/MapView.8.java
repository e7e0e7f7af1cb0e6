package game;
import java.util.Vector;

public final class MapView implements AutoSettings {
	protected GameCanvas canvas;
	protected Vector entities;
	protected byte[] flags;
	protected short[] values;
	protected static short[][] dataTable;
	protected String[][] labels;
	protected String[] labels2;
	protected static int[][] costTable;
	protected static int[][] mapData2;
	protected short[] coords;
	protected byte dirtyFlags = 127;
	static short[][] tables;
	protected static int[] counters = new int[5];
	static byte choice = 0;
	public boolean paused = false;
	int tick = 0;
	protected GameData player;
	public short[][] priceTable = { { 2, 200, 50 }, { 5, 500, 20 },
			{ 10, 1000, 10 } };
	public static boolean active = false;
	static short[][] blankTable = new short[0][];
	static boolean canInput = true;
	private int stage;
	int blockY;
	private boolean confirming;
	private int subIndex;
	String[] messages;
	int cursor;
	short[] layout;
	private short[] layout2;
	private int pressTicks;
	private boolean active4;
	private int animFrame5;
	private int[][] presets;
	private static int frameCount = 0;
	private static boolean busy4 = false;
	private static boolean selecting = false;
	private static boolean confirming2 = false;
	private String[] lines;
	int[] dropTable;
	private int barProgress;
	private int barMax;
	int itemCount;
	int streak;
	int hintY;
	int textWidth;
	public boolean active3;
	public byte mode;
	public static int pageCount = 0;
	public boolean atEnd;
	static String[] detailLines = null;
	int idleTicks;
	public long lastInputTime;
	public boolean cursorMoved;
	int holdCount;
	private int[] bonuses;
	public byte inventoryTab;
	private int fireTimer;
	private int clipHeight;

	/**
	 * Handles one key press for the screen selected by blockY. Each action accepts two codes, such
	 * as -2 or 56 and -1 or 50. Up on a top row usually returns to mode 0 instead of moving.
	 */
	private void onKey(int key) {

		switch (blockY) {
		case 0: {
			// The local copy keeps the index from before this key, so a move onto entry 4 can be
			// detected below.
			int stage = this.stage;
			this.stage = canvas.getNextIndex(this.stage, 7, key, 19);

			if (this.stage > 1) {
				atEnd = false;
			} else {
				atEnd = true;
			}

			// The text is loaded and wrapped only on the key that moves the selection onto entry
			// 4, not on every key while it stays there.
			if (stage != this.stage && this.stage == 4) {
				canvas.loadResource(canvas.resourceFile, 24, 0);
				String[] lines = { "" };
				GameCanvas.readEntry(canvas.resourceData, GameData.textIndex, 5, 0,
						lines, false);
				// The wrap width is the gap between layout2[8] and layout2[6].
				this.lines = canvas.wrapMarkup(lines[0], '|', layout2[8] - layout2[6]);
			}

			switch (key) {
			// Leaving resets state and clears the key-tap tracking (last key, tap count,
			// double-tap), so the next screen starts without a pending tap.
			case -8:
			case -7:
				getStateValue(0, 6, true);
				player.clearState();
				this.stage = -1;
				canvas.lastKeyTime = System.currentTimeMillis();
				canvas.keyTapCount = 0;
				canvas.lastKey = -1;
				canvas.doubleTap = false;
				canvas.refresh();
				return;
			case -6:
			case -5:
			case -2:
			case 53:
			case 56:
				// Mode numbers are one above the list index, so entry 2 opens mode 3.
				canvas.enterMode(this.stage + 1);
				break;
			default:
				break;
			}
			break;
		}

		case 1:
			// Up on the first entry leaves to mode 0 instead of moving.
			if ((key != -1 && key != 50) || cursor >= 1) {

				int prev = cursor;
				switch (key) {
				case -8:
				case -7:
					canvas.enterMode(0);
					return;
				case -6:
				case -5:
				case 53: {
					// Maps the four cursor positions to the stat raised by addStat. Each confirm
					// spends one point from stats[9] and does nothing once it is zero.
					int[] msgs = { 7, 6, 5, 8 };
					if (player.stats[9] > 0) {
						player.addStat(1, msgs[cursor]);
						player.stats[9]--;
					}
					pressTicks = 0;
				}
				// falls through to refresh
				default:
					canvas.refresh();
					break;
				case -2:
				case 56:
					if (cursor < 3) {
						cursor++;
					}
					break;
				case -1:
				case 50:
					if (cursor > 0) {
						cursor--;
					}
					break;
				}

				// Only when the cursor actually moves is the description rebuilt, remeasured and
				// its scroll restarted from layout[34].
				if (prev != cursor) {
					pressTicks = 0;
					messages = canvas.splitLines(GameCanvas.texts[22]);
					detailLines = new String[1];
					detailLines[0] = messages[cursor];
					textWidth = GameCanvas.font.stringWidth(detailLines[0]);
					hintY = layout[34];
				}
				advanceScroll();
				return;
			}
			canvas.enterMode(0);
			break;

		case 2:
			if (atEnd) {
				// equipment slots, two per row
				if ((key != -1 && key != 50) || (cursor != 0 && cursor != 1)) {
					// slots maps grid positions, two per row, to equipment slot numbers; cursor
					// 0..5 is the grid.
					int[] slots = { 0, 5, 1, 4, 3, 2 };
					int prev = cursor;
					switch (key) {
					case -8:
					case -7:
						canvas.enterMode(0);
						break;
					case -6:
					case -5:
					case 53:
						// Unequipping is skipped while GameData.isLocked() is true. bonuses is
						// reset to four zeros after an unequip.
						if (!GameData.isLocked()) {
							player.unequip(slots[cursor]);
							bonuses = new int[4];
						}
						break;
					case -4:
					case 54:
						if (cursor < 5) {
							cursor++;
						}
						cursorMoved = true;
						idleTicks = 0;
						lastInputTime = System.currentTimeMillis();
						break;
					case -3:
					case 52:
						if (cursor > 0) {
							cursor--;
						}
						cursorMoved = true;
						idleTicks = 0;
						lastInputTime = System.currentTimeMillis();
						break;
					// Down moves one row (two positions). Stepping past the last row, for example
					// from 4 to 6, drops into the bag at cursor 0 and clears atEnd.
					case -2:
					case 56:
						if (cursor < 6) {
							cursor += 2;
							cursorMoved = true;
							idleTicks = 0;
							lastInputTime = System.currentTimeMillis();
						}
						if (cursor > 5) {
							cursor = 0;
							atEnd = false;
							cursorMoved = false;
						}
						break;
					case -1:
					case 50:
						if (cursor > 0) {
							cursor -= 2;
						}
						cursorMoved = true;
						idleTicks = 0;
						lastInputTime = System.currentTimeMillis();
						break;
					default:
						canvas.refresh();
						break;
					}
					// Slot info is shown only after a move that leaves the cursor non-negative,
					// since the cursor indexes slots.
					if (prev != cursor && cursor <= 9 && cursor >= 0) {
						canvas.showSlotInfo(GameData.equipped, slots[cursor], holdCount, false);
					}
					return;
				}
				// Reached by up on the top row (cursor 0 or 1). It clears the detail text and
				// returns to mode 0.
				detailLines = null;
				canvas.enterMode(0);
				break;
			} else if (!confirming) {
				// This is the bag screen. Up on the top row (cursor 0..4), with no submenu or
				// popup open, switches to the equipment grid instead.
				if ((key != -1 && key != 50) || cursor >= 5 || selecting || busy4) {

					// While cursorMoved is set, only -5, 53 and -7 get through.
					if (!cursorMoved || key == -5 || !cursorMoved || key == 53
							|| key == -7) {

						short id = 0;
						// While a popup is open (busy4), only confirm and back codes are handled,
						// and movement keys are ignored.
						if (!busy4 || key == -6 || key == -5 || key == 53
								|| key == -7) {
							int prev = cursor;
							switch (key) {
							case -8:
							case -7:
								// Back unwinds one layer per press: the detail view first, then
								// the popup, then the submenu, and only then the screen itself.
								if (cursorMoved) {
									cursorMoved = false;
									return;
								}
								if (busy4) {
									busy4 = false;
									break;
								}
								if (selecting) {
									selecting = false;
									break;
								}
								canvas.enterMode(0);
								bonuses = new int[4];
								return;
							case -6:
							case -5:
							case 53:
								if (cursorMoved) {
									cursorMoved = false;
									return;
								}
								// frameCount 3 means both enhancement costs were met, so
								// dismissing this popup starts the progress bar through
								// confirming.
								if (busy4) {
									busy4 = false;
									id = GameData.inventory[cursor][0];
									int type;
									if ((type = player.itemInfo(id, 1, null)) == 8) {
										player.applySlot(7, cursor);
									}
									if (frameCount == 3) {
										confirming = true;
										selecting = false;
										idleTicks = 0;
									}
									break;
								}
								// subIndex picks an entry of the submenu built when it was opened.
								// The same index means a different action for each item type.
								if (selecting) {
									if ((id = GameData.inventory[cursor][0]) != 0) {
										int type;
										if ((type = player.itemInfo(id, 1, null)) > 0 && type < 9) {
											// Types 3 and 7 carry an extra enhance entry at index
											// 2, so their discard is index 3. Other equipment
											// discards at index 2.
											if (type != 3 && type != 7) {
												switch (subIndex) {
												case 0:
													cursorMoved = true;
													canvas.showSlotInfo(GameData.inventory, cursor, holdCount, true);
													break;
												case 1:
													player.equip(type - 1, cursor);
													bonuses = new int[4];
													id = GameData.inventory[cursor][0];
													canvas.showSlotInfo(GameData.inventory, cursor, holdCount, true);
													computeStats(cursor);
													subIndex = -1;
													idleTicks = 0;
													lastInputTime = System.currentTimeMillis();
													break;
												case 2:
													canvas.showSlotInfo(GameData.inventory, cursor, holdCount, true);
													GameData.removeItem(cursor);
													// id is read again after removeItem so it reflects
													// what the slot holds now.
													id = GameData.inventory[cursor][0];
													subIndex = -1;
													break;
												default:
													break;
												}
											} else {
												switch (subIndex) {
												case 0:
													cursorMoved = true;
													canvas.showSlotInfo(GameData.inventory, cursor, holdCount, true);
													break;
												case 1:
													player.equip(type - 1, cursor);
													bonuses = new int[4];
													id = GameData.inventory[cursor][0];
													canvas.showSlotInfo(GameData.inventory, cursor, holdCount, true);
													computeStats(cursor);
													subIndex = -1;
													idleTicks = 0;
													lastInputTime = System.currentTimeMillis();
													break;
												case 2:
													// enhancement: needs gold and stones of item 58
													if (GameData.inventory[cursor][2] < 9) {
														// inventory[cursor][2] is the enhancement level, and
														// level / 4 picks the priceTable row. Its columns
														// are stones needed, gold needed and success
														// percent. Level 5 uses row 1: 5 stones, 500 gold
														// and a 20% chance. Only levels below 9 get here, so
														// the row stays within 0..2.
														if (player.stats[10] >= priceTable[GameData.inventory[cursor][2] / 4][1]) {
															if (GameData.countItem(58) >= priceTable[GameData.inventory[cursor][2] / 4][0]) {
																// frameCount records the outcome for the popup: 3
																// when both costs are met, 1 when gold suffices but
																// stones do not, 2 when gold is short.
																frameCount = 3;
																busy4 = true;
																idleTicks = 0;
																selecting = false;
																canvas.boxVisible = false;
																messages = canvas.splitLines(GameCanvas.texts[25]);
																detailLines = canvas.wrapMarkup(new StringBuffer()
																		.append(messages[3]).append("$1")
																		.append(priceTable[GameData.inventory[cursor][2] / 4][1])
																		.append("$").append(messages[4])
																		.append("$1")
																		.append(priceTable[GameData.inventory[cursor][2] / 4][0])
																		.append("$").append("\u4e2a").toString(),
																		'|', 100);
																break;
															}
															frameCount = 1;
															busy4 = true;
															idleTicks = 0;
															canvas.boxVisible = false;
															messages = canvas.splitLines(GameCanvas.texts[25]);
															detailLines = canvas.wrapMarkup(new StringBuffer()
																	.append("\u9700:").append(messages[4])
																	.append("$1")
																	.append(priceTable[GameData.inventory[cursor][2] / 4][0])
																	.append("$").append("\u4e2a,")
																	.append(messages[2]).toString(), '|', 100);
															break;
														}
														frameCount = 2;
														busy4 = true;
														idleTicks = 0;
														canvas.boxVisible = false;
														messages = canvas.splitLines(GameCanvas.texts[25]);
														detailLines = canvas.wrapMarkup(new StringBuffer()
																.append(messages[3]).append("$1")
																.append(priceTable[GameData.inventory[cursor][2] / 4][1])
																.append("$,").append(messages[1])
																.toString(), '|', 100);
														break;
													}
													busy4 = true;
													canvas.boxVisible = false;
													messages = canvas.splitLines(GameCanvas.texts[25]);
													detailLines = canvas.wrapMarkup(messages[0], '|', 100);
													break;
												case 3:
													canvas.showSlotInfo(GameData.inventory, cursor, holdCount, true);
													GameData.removeItem(cursor);
													id = GameData.inventory[cursor][0];
													subIndex = -1;
													break;
												default:
													break;
												}
											}
										} else if (type == 11) {
											switch (subIndex) {
											case 0:
												cursorMoved = true;
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												break;
											case 1: {
												GameData.removeItem(cursor);
												subIndex = -1;
												idleTicks = 0;
												lastInputTime = System.currentTimeMillis();
												getStateValue(0, 6, true);
												player.clearState();
												stage = -1;
												busy4 = false;
												selecting = false;
												// recordsSaved lets saveRecords(1) run at most once
												// across these uses.
												if (!canvas.recordsSaved) {
													saveRecords(1);
												}
												canvas.recordsSaved = true;
												// random(5) chooses the presets row that supplies
												// the four arguments.
												int preset = random(5);
												applyPreset(presets[preset][0], presets[preset][1], presets[preset][2],
														presets[preset][3]);
												canvas.lastKeyTime = System.currentTimeMillis();
												canvas.keyTapCount = 0;
												canvas.doubleTap = false;
												canvas.lastKey = -1;
												break;
											}
											case 2:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												subIndex = -1;
												break;
											default:
												break;
											}
										} else if (type == 13) {
											switch (subIndex) {
											case 0:
												cursorMoved = true;
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												break;
											case 1:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												player.addStat(2, 17);
												detailLines = canvas.wrapMarkup("\u4eb2\u5bc6\u5ea6\u589e\u52a02",
														'|', 100);
												busy4 = true;
												idleTicks = 0;
												selecting = false;
												canvas.boxVisible = false;
												break;
											case 2:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												subIndex = -1;
												break;
											default:
												break;
											}
										} else if (type >= 9 && type < 11) {
											switch (subIndex) {
											case 0:
												cursorMoved = true;
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												break;
											case 1:
												player.useItem(cursor);
												subIndex = -1;
												idleTicks = 0;
												lastInputTime = System.currentTimeMillis();
												break;
											case 2:
												if (type == 9) {
													// Hotkeys 4 and 5 hold a bag index for types 9 and
													// 10. dirtyFlags 127 sets all seven dirty bits.
													GameData.hotkeys[4] = cursor;
													dirtyFlags = 127;
												} else {
													GameData.hotkeys[5] = cursor;
													dirtyFlags = 127;
												}
												subIndex = -1;
												idleTicks = 0;
												lastInputTime = System.currentTimeMillis();
												break;
											case 3:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												subIndex = -1;
												// A discarded slot must not stay bound, so any
												// hotkey pointing at it is cleared to -1.
												if (GameData.hotkeys[4] == cursor) {
													GameData.hotkeys[4] = -1;
												}
												if (GameData.hotkeys[5] == cursor) {
													GameData.hotkeys[5] = -1;
												}
												break;
											case 4:
												subIndex = -1;
												idleTicks = 0;
												lastInputTime = System.currentTimeMillis();
												break;
											default:
												break;
											}
										} else if (type == 12) {
											switch (subIndex) {
											case 0:
												cursorMoved = true;
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												break;
											case 1:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												subIndex = -1;
												break;
											case 2:
												subIndex = -1;
												idleTicks = 0;
												lastInputTime = System.currentTimeMillis();
												break;
											default:
												break;
											}
										} else if (type == 14) {
											switch (subIndex) {
											case 0:
												cursorMoved = true;
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												break;
											case 1: {
												GameData.removeItem(cursor);
												// The tier passed to randomItem is level / 10 + 1,
												// so level 25 gives tier 3. A 0 back from randomItem
												// means no item, and gold from random(501) is
												// awarded instead.
												int level = player.getValue(11);
												int newId;
												if ((newId = player.randomItem(level / 10 + 1)) != 0) {
													int[] attrs = player.rollAttributes((byte) player.itemInfo(newId, 16, null));
													if (player.addItem((short) newId, (short) 0, (short) attrs[0],
															(short) 0, (short) attrs[1], (short) attrs[2],
															(short) attrs[3], (short) attrs[4],
															(short) attrs[5], (short) attrs[6])) {
														String[] name = { "" };
														player.itemInfo(newId, 0, name);
														detailLines = canvas.wrapMarkup(new StringBuffer()
																.append("\u83b7\u5f97").append(name[0])
																.toString(), '|', 100);
													}
												} else {
													int gold = random(501);
													player.addStat(gold, 10);
													detailLines = canvas.wrapMarkup(new StringBuffer()
															.append("\u83b7\u5f97").append(gold)
															.append("\u91d1").toString(), '|', 100);
												}
												busy4 = true;
												idleTicks = 0;
												selecting = false;
												canvas.boxVisible = false;
												subIndex = -1;
												break;
											}
											case 2:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												subIndex = -1;
												break;
											default:
												break;
											}
										} else if (type >= 15) {
											switch (subIndex) {
											case 0: {
												cursorMoved = true;
												String[] talents = canvas.splitLines(GameCanvas.texts[36]);
												canvas.splitLines(GameCanvas.texts[35]);
												// For these types inventory[cursor][2] packs grade *
												// 10 + step - 1, so 23 gives grade 2, step 4.
												// inventory[cursor][4] packs the talent: 0 means
												// none, otherwise talents[v % 5] at level v / 5 + 1,
												// so 7 is talents[2] at level 2.
												int grade = GameData.inventory[cursor][2] / 10;
												int step = GameData.inventory[cursor][2] % 10 + 1;
												String talent;
												if (GameData.inventory[cursor][4] == 0) {
													talent = "\u65e0";
												} else {
													talent = new StringBuffer()
															.append(talents[GameData.inventory[cursor][4] % 5])
															.append("; \u5929\u8d4b\u795e\u901a\u7b49\u7ea7:")
															.append(GameData.inventory[cursor][4] / 5 + 1)
															.toString();
												}
												// Lines of texts[39] are indexed by grade, and line
												// 4 is appended after the step number.
												detailLines = canvas.splitLines(GameCanvas.texts[39]);
												String quality = new StringBuffer().append(detailLines[grade])
														.append(step).append(detailLines[4]).toString();
												detailLines[0] = new StringBuffer()
														.append(player.itemName(GameData.inventory[cursor][0],
																GameData.inventory[cursor][2]))
														.append(" \u54c1\u8d28:").append(quality)
														.append("; \u5929\u8d4b\u795e\u901a: ")
														.append(talent).toString();
												detailLines = canvas.wrapMarkup(detailLines[0], '|', holdCount);
												break;
											}
											case 1:
												canvas.showItemDetail(id, GameData.inventory[cursor][2], holdCount);
												GameData.removeItem(cursor);
												id = GameData.inventory[cursor][0];
												subIndex = -1;
												break;
											case 2:
												subIndex = -1;
												idleTicks = 0;
												lastInputTime = System.currentTimeMillis();
												break;
											default:
												break;
											}
										}
									}
									selecting = false;
									break;
								}
								// Opening a submenu: the menu is texts[38] followed by a tail
								// chosen by type, and its length bounds the subIndex wrap.
								if ((id = GameData.inventory[cursor][0]) != 0) {
									subIndex = 0;
									selecting = true;
									int type;
									if ((type = player.itemInfo(id, 1, null)) != 3 && type != 7) {
										if (type == 12) {
											messages = canvas.splitLines(new StringBuffer()
													.append(GameCanvas.texts[38])
													.append(GameCanvas.texts[16])
													.toString());
										} else if (type >= 9 && type < 11) {
											messages = canvas.splitLines(new StringBuffer()
													.append(GameCanvas.texts[38])
													.append(GameCanvas.texts[17])
													.toString());
										} else if (type == 11 || type == 13) {
											messages = canvas.splitLines(new StringBuffer()
													.append(GameCanvas.texts[38])
													.append(GameCanvas.texts[12])
													.toString());
										} else if (type > 0 && type < 9) {
											messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[23]).toString());
										} else if (type == 14) {
											messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[12]).toString());
										} else {
											messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[16]).toString());
										}
									} else {
										messages = canvas.splitLines(new StringBuffer().append(GameCanvas.texts[38]).append(GameCanvas.texts[15]).toString());
									}
								}
								break;
							case -4:
							case 54:
								// The bag is 25 slots, five per row (cursor 0..24). Crossing a row
								// boundary shifts canvas.rowStep. streak counts row moves below
								// the third row and is reset to 0 while the cursor is within the
								// first three rows.
								if (!selecting && cursor < 24) {
									cursor++;
									if (cursor % 5 == 0) {
										canvas.rowStep++;

										if (cursor / 5 > 2) {
											streak++;
										} else {
											streak = 0;
										}
									}
									idleTicks = 0;
									lastInputTime = System.currentTimeMillis();
								}
								break;
							case -3:
							case 52:
								if (!selecting) {
									if (cursor > 0) {
										cursor--;
										if (cursor % 5 == 4) {
											canvas.rowStep--;

											if (cursor / 5 > 2) {
												streak--;
											} else {
												streak = 0;
											}
										}
									}
									idleTicks = 0;
									lastInputTime = System.currentTimeMillis();
								}
								break;
							case -2:
							case 56:
								if (!selecting) {
									// Down is allowed only while the target row is at most 4, that
									// is, while the cursor is below 20.
									if ((cursor + 5) / 5 <= 4) {
										cursor += 5;
										canvas.rowStep++;
										if (cursor / 5 > 2) {
											streak++;
										} else {
											streak = 0;
										}
									}
									idleTicks = 0;
									lastInputTime = System.currentTimeMillis();
									break;
								}
								// Inside a submenu, down and up wrap around its entries.
								if (subIndex < messages.length - 1) {
									subIndex++;
									break;
								}
								subIndex = 0;
								break;
							case -1:
							case 50:
								if (!selecting) {
									if (cursor / 5 > 0) {
										cursor -= 5;
										canvas.rowStep--;

										if (cursor / 5 > 2) {
											streak--;
										} else {
											streak = 0;
										}

										idleTicks = 0;
										lastInputTime = System.currentTimeMillis();
									}
									break;
								}
								if (subIndex > 0) {
									subIndex--;
									break;
								}
								subIndex = messages.length - 1;
								break;
							default:
								canvas.refresh();

								break;
							}

							// After a move, this returns early if the cursor is at or past
							// bagCapacity, a popup is open, or nothing moved.
							if (cursor >= GameData.bagCapacity || busy4
									|| prev == cursor) {
								return;
							}

							// Slots from bagSize on leave id at 0.
							if (cursor < GameData.bagSize) {
								id = GameData.inventory[cursor][0];
							}

							int type;
							// Types 1..6 get a stat comparison through computeStats; any other
							// type clears bonuses.
							if ((type = player.itemInfo(id, 1, null)) > 0 && type < 7) {
								computeStats(cursor);
								return;
							}
							bonuses = new int[4];
						}
					}
				} else {
					// dead check kept: key is always -1 or 50 here
					if (key != -1 && key != 50) {
						canvas.enterMode(0);
						atEnd = true;
						bonuses = new int[4];
						break;
					}
					atEnd = true;
					cursor = 4;
					bonuses = new int[4];
				}
				return;
			} else {
				// enhancement progress bar, then the roll
				if (frameCount != 5 && frameCount != 6) {
					// The bar only advances as calls arrive, by 10 points on every third call.
					// With barMax 100 the tenth step lands on the 28th call and the roll on the
					// 29th.
					if (barProgress < barMax) {
						if (animFrame5 % 3 == 0) {
							barProgress += 10;
						}
						animFrame5++;
					} else {
						// Bit 1 of unlockFlags makes enhancement always succeed. Otherwise
						// random(100) is compared with the row's success percent.
						if ((GameCanvas.unlockFlags >> 1 & 1) != 0) {
							frameCount = 5;
							detailLines = canvas.wrapMarkup(messages[7], '|', 100);
						} else if (random(100) < priceTable[GameData.inventory[cursor][2] / 4][2]) {
							frameCount = 5;
							detailLines = canvas.wrapMarkup(messages[7], '|', 100);
						} else {
							frameCount = 6;
							detailLines = canvas.wrapMarkup("\u5f3a\u5316\u5931\u8d25\uff01\u53f3\u952e\u83dc\u5355\u53ef\u4ee5\u5f00\u542f\u5b8c\u7f8e\u5f3a\u5316\uff01",
									'|', 100);
						}
						busy4 = true;
						barProgress = barMax;
					}
				}
				switch (key) {
				// Back is swallowed while the result is pending, and only confirm applies it.
				case -8:
				case -7:
					return;
				case -6:
				case -5:
				case 53:
					if (frameCount == 5) {
						canvas.refresh();
						// enhance receives the rolled outcome, and all enhancement state is
						// cleared so the bag resumes.
						player.enhance(cursor, true);
						busy4 = false;
						frameCount = 0;
						barProgress = 0;
						selecting = false;
						confirming = false;
						return;
					}
					if (frameCount == 6) {
						canvas.refresh();
						player.enhance(cursor, false);
						busy4 = false;
						frameCount = 0;
						barProgress = 0;
						selecting = false;
						confirming = false;
					}
					break;
				default:
					break;
				}
				return;
			}
		case 3:
			if ((key != -1 && key != 50) || cursor != 0 || selecting) {
				if (!busy4 || key == -6 || key == -5 || key == 53) {
					int prev = cursor;
					switch (key) {
					case -8:
					case -7:
						if (selecting) {
							confirming2 = false;
							selecting = false;
							break;
						}
						if (atEnd) {
							atEnd = false;
							break;
						}
						canvas.enterMode(0);
						break;
					case -6:
					case -5:
					case 53:
						// Confirm on a popup closes it and restores the skill description line.
						if (busy4) {
							busy4 = false;
							detailLines[0] = new StringBuffer()
									.append(GameData.skillTexts[cursor][0])
									.append("  \u7b49\u7ea7: ")
									.append(GameData.skills[cursor][2])
									.append(" ")
									.append(GameData.skillTexts[cursor][1])
									.append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
									.append(GameData.upgradeCost(GameData.skills[cursor][2] + 1))
									.append("\u91d1")
									.toString();

							textWidth = GameCanvas.font.stringWidth(detailLines[0]);
							hintY = layout[34];
							if (atEnd) {
								atEnd = false;
							}
							return;
						}
						if (atEnd) {
							if (player.stats[10] > 0) {
								int amount;
								// Gold is paid in installments. Each confirm pays cost / 15,
								// capped by the gold held and by what is still owed. With a cost
								// of 1500, 15 presses of 100 finish it; holding only 40 gold pays
								// 40. skills[cursor][7] holds the amount paid so far.
								if (player.stats[10] < GameData.upgradeCost(GameData.skills[cursor][2] + 1) / 15) {
									amount = player.stats[10];
								} else {
									amount = GameData.upgradeCost(GameData.skills[cursor][2] + 1) / 15;
								}

								if (GameData.skills[cursor][7] + amount > GameData.upgradeCost(GameData.skills[cursor][2] + 1)) {
									amount = GameData.upgradeCost(GameData.skills[cursor][2] + 1) - GameData.skills[cursor][7];
								}
								player.stats[10] -= amount;
								GameData.skills[cursor][7] += amount;

								// The paid amount is reset to 0 before levelUpSkill, so the next
								// level starts from nothing.
								if (GameData.skills[cursor][7] >= GameData.upgradeCost(GameData.skills[cursor][2] + 1)) {
									GameData.skills[cursor][7] = 0;
									busy4 = true;
									cursorMoved = false;
									idleTicks = 0;
									canvas.boxVisible = false;
									detailLines = canvas.wrapMarkup("\u672c\u6280\u80fd\u5df2\u5347\u7ea7", '|', 100);
									player.levelUpSkill(cursor);
									canvas.refresh();
								}
							}
							break;
						}
						if (selecting && !confirming2) {
							switch (subIndex) {
							case 0:
								selecting = false;
								// Level 9 is the cap; a popup is shown instead of the upgrade
								// view.
								if (GameData.skills[cursor][2] >= 9) {
									busy4 = true;
									cursorMoved = false;
									confirming2 = false;
									selecting = false;
									idleTicks = 0;
									canvas.boxVisible = false;
									detailLines = canvas.wrapMarkup("\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7\uff01", '|',
											100);
									break;
								}
								atEnd = true;
								break;
							case 1:
								// Binding is offered only when the menu has more than two entries.
								if (messages.length > 2) {
									confirming2 = true;
									subIndex = 0;
									messages = canvas.splitLines(GameCanvas.texts[20]);
									break;
								}
								selecting = false;
								break;
							default:
								selecting = false;
								break;
							}
							break;
						}
						if (confirming2) {
							// Only a skill above level 0 can be bound. subIndex 0..3 picks the
							// binding slot and 4 closes the menu.
							if (GameData.skills[cursor][2] > 0) {
								messages = canvas.splitLines(GameCanvas.texts[20]);

								switch (subIndex) {
								case 0:
								case 1:
								case 2:
								case 3:
									GameData.bindSkill(subIndex, cursor);
									break;
								default:
									break;
								}

								messages = canvas.splitLines(GameCanvas.texts[18]);
								dirtyFlags = 127;
								confirming2 = false;
								selecting = false;
								break;
							}
							if (subIndex == 4) {
								dirtyFlags = 127;
								confirming2 = false;
								selecting = false;
							}
							break;
						}
						// the linked skill must reach the required level first
						if (GameData.skills[GameData.skills[cursor][0]][2] >= GameData.skills[cursor][1]) {
							cursorMoved = false;
							subIndex = 0;
							selecting = true;
							idleTicks = 0;
							// Skills 1, 2, 3, 7, 12 and 13 use the texts[18] menu; the rest use
							// texts[19].
							if (cursor != 2 && cursor != 3 && cursor != 7 && cursor != 1
									&& cursor != 12 && cursor != 13) {
								messages = canvas.splitLines(GameCanvas.texts[19]);
								break;
							}
							messages = canvas.splitLines(GameCanvas.texts[18]);
							break;
						}
						busy4 = true;
						cursorMoved = false;
						idleTicks = 0;
						canvas.boxVisible = false;
						detailLines = canvas.wrapMarkup("\u8bf7\u5f00\u542f\u4e0a\u4e00\u5173\u8054\u6280\u80fd", '|', 100);
						break;
					case -2:
					case 56:
						if (!atEnd) {
							if (!selecting && !confirming2) {
								// Skills run from 0 to 13.
								if (cursor < 13) {
									cursor++;
								}

								cursorMoved = true;
								idleTicks = 0;
								lastInputTime = System.currentTimeMillis();
								break;
							}
							if (subIndex < messages.length - 1) {
								subIndex++;
								break;
							}
							subIndex = 0;
						}
						break;
					case -1:
					case 50:
						if (!atEnd) {
							if (!selecting && !confirming2) {
								if (cursor > 0) {
									cursor--;
								}

								cursorMoved = true;
								idleTicks = 0;
								lastInputTime = System.currentTimeMillis();
								break;
							}
							if (subIndex > 0) {
								subIndex--;
								break;
							}
							subIndex = messages.length - 1;
						}
						break;
					default:
						break;
					}
					// The description is rebuilt only when the cursor moved outside menus and
					// popups. The cost shown is for the next level.
					if (!selecting && cursor >= 0 && !busy4 && prev != cursor) {
						detailLines[0] = new StringBuffer()
								.append(GameData.skillTexts[cursor][0])
								.append("  \u7b49\u7ea7: ")
								.append(GameData.skills[cursor][2])
								.append(" ")
								.append(GameData.skillTexts[cursor][1])
								.append("\u5347\u7ea7\u6240\u9700\u4ef7\u683c")
								.append(GameData.upgradeCost(GameData.skills[cursor][2] + 1))
								.append("\u91d1").toString();

						textWidth = GameCanvas.font.stringWidth(detailLines[0]);
						hintY = layout[34];
					}
					advanceScroll();
				}
				return;
			}
			canvas.enterMode(0);
			break;
		case 4:
			if (active3) {
				handleKey3(key);
				return;
			}
			handleKey2(key);
			return;
		case 5:
			if ((key != -1 && key != 50) || cursor != 0 || selecting) {
				switch (key) {
				case -8:
				case -7:
					canvas.enterMode(0);
					// Leaving resets both rowStep and the scroll offset.
					canvas.rowStep = fireTimer = 0;
					return;
				// Left is ignored on this screen.
				case -3:
				case 52:
					return;
				case -2:
				case 56:
					// cursor is only 0 or 1; at 1, further downs scroll the text. fireTimer is the
					// negative scroll offset, floored at -((lines * lineHeight - clipHeight) /
					// lineHeight + 1). Twenty lines of 12 in a height of 120 give a floor of -11.
					cursor = cursor < 1 ? cursor + 1 : 1;
					if (cursor == 1
							&& fireTimer > -((lines.length
									* canvas.lineHeight - clipHeight)
									/ canvas.lineHeight + 1)) {
						fireTimer--;
						canvas.rowStep++;
						return;
					}
					break;
				case -1:
				case 50:
					if (cursor == 1 && fireTimer < 0) {
						fireTimer++;
						canvas.rowStep--;
					}

					cursor = cursor >= 1 ? cursor - 1 : 0;
					break;
				default:
					break;
				}
				return;
			}
			canvas.enterMode(0);
			canvas.rowStep = fireTimer = 0;
			break;
		case 6:
			panOffset(key);
			return;
		case 7:
			// A selection of 1 left on the canvas is acted on before the key. State is saved, play
			// resets to stage 0, and the key itself is consumed.
			if (canvas.selection == 1) {
				getStateValue(0, 6, true);
				saveState();

				stage = 0;
				reset(0);
				cursor = -1;
				canvas.selection = 0;
				return;
			}
			// selection is cleared so that only a fresh 1 triggers the branch above.
			canvas.selection = 0;
			if (!active4) {
				if ((key != -1 && key != 50) || cursor >= 1) {
					// The menu length is the line count of texts[1].
					cursor = canvas.getNextIndex(cursor,
							canvas.splitLines(GameCanvas.texts[1]).length,
							key, 28);

					switch (key) {
					case -8:
					case -7:
						canvas.enterMode(0);
						return;
					case -6:
					case -5:
					case 53:
						switch (cursor) {
						case 0:
							dirtyFlags = 127;
							stage = 0;
							reset(0);
							cursor = -1;
							canvas.refresh();
							player.clearState();
							getStateValue(0, 6, true);
							return;
						case 1:
							// From here on, keys go to handleKey4 through active4.
							active4 = true;
							cursor = 0;
							return;
						case 2:
							// Success of saveRecords(0) shows line 4 of texts[4]; failure shows
							// line 5.
							if (saveRecords(0)) {
								canvas.showMessage(GameCanvas.getLine(GameCanvas.texts[4], 4),
										null, 1, 8);
							} else {
								canvas.showMessage(GameCanvas.getLine(GameCanvas.texts[4], 5),
										null, 1, 8);
							}
							dirtyFlags = 127;
							break;
						case 3: {
							canvas.optionLines = GameCanvas.wrapByWidth(GameCanvas.texts[3], GameCanvas.gameWidth - 8);

							int[] widths = new int[canvas.optionLines.length];
							canvas.optionCount = canvas.measureLines(
									canvas.optionLines, widths, false);
							dropTable[0] = 0;
							canvas.inSubMenu = true;
							return;
						}
						case 4:
							dirtyFlags = 127;
							canvas.refresh();
							if (canvas.selection == 0) {
								canvas.isKeyMatch(canvas.getHelpText(4, 17), 5);
							}
							checkExit();
							return;
						default:
							break;
						}
						canvas.refresh();
						break;
					default:
						break;
					}
					return;
				}
				canvas.enterMode(0);
				active4 = false;
				return;
			}
			handleKey4(key);
			return;
		default:
			break;
		}
	}

}
