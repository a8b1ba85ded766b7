import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static int pixelX;

	public static int frameCount;
	public static long frameTime = 0L;

	public static int gameState = -1;

	private static Graphics canvasGraphics;
	/**
	 * Two pixels of spacing between lines.
	 */
	private static final int lineHeight = Font.getDefaultFont().getHeight() + 2;
	private static Image hudImage, backgroundImage;
	static boolean needsRedraw2;
	public static boolean menuLoaded = false;
	static long timeMark;

	public static String[] strings;
	static int chosenCell;
	private static final boolean[] mirrorFlags = {
		false, true, true, true, false, true, true
	};
	public static int[][][] levelData;
	public static byte[][] board;
	private static int[] pixelBuffer;
	private static Image backgroundImage2;
	private static Image barImage, barImage2, imageLeft;
	static Graphics backBuffer;

	public static int initialIndex;
	private static final String footerText;
	public static int textY, animFrame, layoutCode, cycleCounter;
	public static String[] playerNames;
	private static final Font font;
	public static int menuAction, seconds;
	protected static int originX, originY;
	public static String label;
	public static int barY, overlayOffset, highlightX , highlightY, panelX,
			panelY,hoverIndex;
	static final byte[] charWidths;

	public static int blinkFrame, barX2;
	public static boolean movingRight;
	public static int barLeft, animPhase;
	public static boolean showBar;
	// ring buffer of recorded frames, 2580 shorts long
	private static short[] bufferShorts;
	/**
	 * baseValue marks the oldest kept packet, colorAccent the write position and colorHighlight
	 * the playback cursor, all within 0..2579.
	 */
	public static int baseValue, colorAccent, colorHighlight;
	/**
	 * Set after the first commit; tells a full ring from an empty one when baseValue equals
	 * colorAccent.
	 */
	public static boolean pendingClick;
	private static short[] frameBuffer;
	private static int packetLength;
	public static boolean confirmFlag;
	/**
	 * Counts forward playback steps; backward steps cannot exceed it.
	 */
	private static int replayDepth;
	private static long[] keyPressStart, keyHoldTime;
	/**
	 * hideTick holds the mask of the key now down.
	 */
	private static int hideTick, keysTapped, keysReleased, keysPrevious;
	public static int subState, baseColor, colorFill, colorAlt, colorLine;
	static String[] playerNames2;

	public static String[][] choiceNames;
	public static byte[] cellData;

	private static byte[] colorIndices2;

	private static void drawScreen(int phase) {
		if (phase != 0) {
			clearScreen(104, false);
			if (GameState.timer > 5 && GameState.timer < 172 || GameState.timer > 192
					&& GameState.timer < 358) {
				canvasGraphics.setClip(0, 0, 176, 208);
				canvasGraphics.setColor(8355711);
				canvasGraphics.fillRect(0, 154, 176, 24);
				canvasGraphics.setColor(16777215);
				canvasGraphics.drawRect(-1, 154, 178, 23);
			}

			if (GameState.timer > 5 && GameState.timer < 186) {
				scrollLine(50, 166, 0, 3, 161);
			}

			if (GameState.timer - 186 == 0) {
				resetAnimation();
			}

			if (GameState.timer > 192) {
				scrollLine(50, 166, 0, 3, 161);
			}
		}

		if (GameState.timer < 10 || GameState.timer > 176) {
			if (phase != 0) {
				if (GameState.timer > 196 && GameState.timer < 362) {
					phase = 2;
				} else {
					return;
				}
			}
		}

		if (phase == 0) {
			if (GameState.timer < 20 || GameState.timer >= 100) {
				if (GameState.timer == 100) {
					resetAnimation();
				} else if (GameState.timer > 100) {
					animateBars(142, 32, 80, 8355711);
					if (animFrame > 4 && animFrame < 75) {
						int offset = animFrame - 4;
						// Text scrolls 1 px per frame for one 13 px line, then holds for step - 13
						// frames; with step 15 and offset 30 the shift is 5 + 13 = 18.
						int step = 62 / (layoutCode == 235 ? 3 : 4);
						canvasGraphics.setClip(0, 144, 176, 30);
						canvasGraphics.setColor(8355711);
						canvasGraphics.fillRect(0, 154, 176, 30);
						textY = 147;
						drawMultilineText(
								label,
								50,
								147 - (offset <= 10 ? 0
										: (offset - 10) % step < 13 ? (offset - 10)
												% step + (offset - 10) / step * 13
												: (offset - 10) / step * 13 + 13),
								13, 1, 4, 0, 2);
						drawCardBack(5, 121);
					}
				}
			} else {
				animateBars(80, 53, 50, 8355711);
				if (animFrame > 4) {
					if (GameState.timer < 30 && animFrame < 45) {
						// Names slide 20 px per tick from timer 20, reaching 10 and 166 at timer
						// 29, where the fixed draw takes over.
						drawText(canvasGraphics, playerNames2[0], 190 - (GameState.timer - 20)
								* 20, 85, 4, 0);
						drawText(canvasGraphics, playerNames2[1], -14 + (GameState.timer - 20)
								* 20, 117, 8, 0);
						return;
					}
					if (animFrame < 45) {
						drawText(canvasGraphics, playerNames2[0], 10, 85, 4, 0);
						drawText(canvasGraphics, playerNames2[1], 166, 117, 8, 0);
					}

					if (animFrame < 47) {
						canvasGraphics.setClip(72, 100, 36, 15);
						canvasGraphics.drawImage(imageLeft, 72 - overlayOffset, 100, 0);
					}
				}
			}
		} else {
			canvasGraphics.setClip(0, 0, 176, 208);
			drawPatternedBox(8, 33, 160, 92);
			int index;
			// Each caption lasts 12 ticks: team name, then strings[103] with a name, then slot 0,
			// then slot k from 24 + 12k.
			if ((index = phase == 1 ? GameState.timer - 10 : GameState.timer - 196) >= 0
					&& index < 12) {
				drawText(canvasGraphics, playerNames2[phase - 1], 70, 154
						+ charWidths[1], 4, 0);
			}

			if (index >= 12 && index < 24) {
				drawText(canvasGraphics, strings[103] + ": "
						+ playerNames[phase - 1], 70, 154 + charWidths[1], 4, 0);
			}

			canvasGraphics.setClip(0, 0, 176, 208);
			canvasGraphics.setColor(16777215);
			int spare = 0;
			canvasGraphics.drawRect(62, 97, 52, 28);
			canvasGraphics.drawArc(62, 7, 52, 52, 180, 180);
			drawStatusDot(88, 115, 0, GameState.timer >= 34 && GameState.timer < 46
					|| GameState.timer < 236 && GameState.timer > 218);
			if (index >= 24 && index < 36) {
				drawText(canvasGraphics, strings[105
						+ cellData[(phase - 1) * 110 + 0 + 7]]
						+ "  " + choiceNames[phase - 1][0], 70, 154
						+ charWidths[1], 4, 0);
			}

			for (int slot = 1; slot < 11; slot++) {
				GameEngine piece;
				int pieceY;
				if ((piece = GameState.teams[phase - 1].players[slot]).role == 3) {
					pieceY = piece.lineY - 6;
				} else {
					if (piece.role == 2) {
						pieceY = piece.posY;
					} else {
						pieceY = piece.homeY;
					}
				}
				// Field positions scale into the 160 by 92 box: pieceY 33 gives 92 px and posX 21
				// gives 160 px, centred on x 88.
				int scaledY = (pieceY << 5) * 92 / 1056;
				int pieceX;
				drawStatusDot((pieceX = (piece.posX << 5) * 160 / 672) - 1 + 80 + 8,
						92 - (scaledY + 15 + 46) + 33, piece.role, (index - 24) / 12 == slot
								&& (phase == 1 ? GameState.timer % 12 < 6 : (GameState.timer - 186) % 12 < 6));
				if ((index - 24) / 12 == slot) {
					drawText(canvasGraphics, strings[105
							+ cellData[(phase - 1) * 110 + slot * 10 + 7]]
							+ "  " + choiceNames[phase - 1][slot], 70, 154 + charWidths[1], 4, 0);
				}
			}

			if (GameState.screen - 101 > 0 && index < 156) {
				drawIcon(phase - 1, 50, 159);
				canvasGraphics.setClip(50, 159, 14, 11);
				canvasGraphics.setColor(0);
				canvasGraphics.drawRect(50, 159, 13, 10);
				drawCardBack(5, 129);
			}

		}
	}

	private static void drawStatusDot(int x, int y, int state, boolean flash) {
		canvasGraphics.setClip(x - 2, y, 10, 10);
		if (state == 0 || state == 1) {
			canvasGraphics.setColor(48177);
		} else if (state == 2) {
			canvasGraphics.setColor(3645659);
		} else {
			canvasGraphics.setColor(13381181);
		}
		canvasGraphics.fillRect(x - 2, y, 4, 4);
		// Flashing dots are overdrawn on even ticks only.
		if (flash & GameState.timer % 2 == 0) {
			canvasGraphics.setColor(16768904);
			canvasGraphics.fillRect(x - 2, y, 4, 4);
		}
	}

	/**
	 * Upper and lower case share 0..25, digits follow at 26..35, anything else gives -1.
	 */
	private static int charToIndex(char ch) {
		if (ch >= 'A' && ch <= 'Z')
			return ch - 65;
		if (ch >= '0' && ch <= '9')
			return 26 + ch - 48;
		if (ch >= 'a' && ch <= 'z')
			return ch - 97;
		return -1;
	}

	private static int measureWidth(String text) {
		int width = 0;
		int lineSpan = lineHeight;
		int charW = 0;
		int maxWidth = 0;
		int lineStart = 0;
		if (text != null && text.length() != 0) {
			for (int index = 0; index < text.length(); ++index) {
				char ch = text.charAt(index);
				// Lines wrap once past 160 px or at '^'.
				if (maxWidth > 160 || ch == '^') {
					lineSpan += lineHeight;

					if (ch == '^') {
						maxWidth = 0;
					} else {
						width = lineStart;
						maxWidth = charW;
					}

				} else if (lineSpan == lineHeight) {
					lineStart = width;
					if (ch == 32)
						width += 7;
					else {
						charW = font.charWidth(ch);
						width += charW;
					}
					if (maxWidth < width)
						maxWidth = width;
				} else {
					charW = font.charWidth(ch);
					maxWidth += charW;
				}
			}
			return maxWidth;
		}
		return 0;
	}

	private static int drawText(Graphics graphics, String text, int x, int y,
			int align, int colorMode) {
		if (text != null && text.length() != 0) {
			int extra = 0;
			graphics.setFont(font);
			int caretFlag = 0;
			int lineSpan = lineHeight;
			int runWidth = 0;
			int blockWidth = 0;
			int drawX = x;
			int drawY = y;
			int spareA = 0;
			int spareB = 0;
			int spareC = 0;
			int color;
			switch (colorMode) {
			case 0:
				color = 16777215;
				break;
			case 1:
				color = 16777125;
				break;
			case 2:
				color = 0;
				break;
			case 3:
				color = 12237511;
				break;
			case 4:
				color = 16711680;
				break;
			case 5:
				color = 0;
				break;
			case 6:
				color = 10268415;
				break;
			default:
				color = 12237511;
				break;
			}
			int idx;

			for (idx = 0; idx < text.length(); ++idx) {
				char ch;
				// 94 is '^', the line break; spaces advance a fixed 7 px.
				if ((ch = text.charAt(idx)) == 94) {
					blockWidth = 0;
					lineSpan += lineHeight;
				} else if (lineSpan == lineHeight) {
					if (ch == ' ')
						runWidth += 7;
					else
						runWidth += font.charWidth(ch);
					if (blockWidth < runWidth)
						blockWidth = runWidth;
				} else
					blockWidth += font.charWidth(ch);
			}

			// Alignment bits follow the Graphics anchors: 8 right, 1 horizontal centre, 32 bottom,
			// 2 vertical centre; only the first line's width sets the start, later lines realign
			// at each '^'.
			if ((align & 8) != 0)
				drawX -= runWidth - 1;
			else if ((align & 1) != 0)
				drawX -= runWidth >> 1;

			if ((align & 32) != 0)
				drawY -= lineSpan;
			else if ((align & 2) != 0)
				drawY -= lineSpan >> 1;
			int total = 0;
			for (int pos = 0; pos < text.length(); ++pos) {
				char ch = text.charAt(pos);
				int charWidth = font.charWidth(ch);
				total += charWidth;
				if (ch == '^') {
					int caretWidth;
					if (ch == '^') {
						caretFlag = 94;
						caretWidth = 0;
					} else
						caretWidth = charWidth;

					drawX = x;

					for (int scan = pos + 1; scan < text.length(); ++scan) {
						char next = text.charAt(scan);
						int nextWidth = font.charWidth(next);
						if (next == 94)
							break;
						if (next == ' ')
							caretWidth += 7;
						else
							caretWidth += nextWidth;
					}

					total = 0;

					if (caretFlag != 94)
						--pos;
					else
						caretFlag = 0;

					if ((align & 8) != 0)
						drawX -= caretWidth - 1;
					else if ((align & 1) != 0)
						drawX -= caretWidth >> 1;

					drawY += lineHeight;
				} else if (ch == ' ')
					drawX += 7;
				else {
					graphics.setColor(color);
					// Each glyph is clipped to a 12 by 12 box, and that clip stays set on return.
					graphics.setClip(drawX, drawY, 12, 12);
					graphics.drawChar(ch, drawX, drawY, 0);
					drawX += charWidth;
				}
			}
			// Returns the width after the last '^', counting spaces at the font's width rather
			// than 7.
			return total;
		}
		return 0;
	}

	/**
	 * Counts '^' breaks; the search resumes two past each hit, so an adjacent "^^" counts once and
	 * a '^' at index 0 never counts; "a^b^c" gives 3.
	 */
	private static int countLines(String text) {
		int lines = 1;
		int found = -1;
		while ((found = text.indexOf(94, found + 2)) > 0)
			++lines;

		return lines;
	}

	private static void drawTitle() {
		clearScreen(initialIndex < 2 ? 45 : 46, false);
		if (blinkFrame != 0)
			drawText(canvasGraphics, strings[148], 88, 12, 1, 1);
		blinkFrame++;
		// The prompt is hidden one frame in sixteen.
		if (blinkFrame > 15)
			blinkFrame = 0;
		String title;
		// 15 px per line of the message.
		int titleHeight = countLines(title = strings[GameState.messageIndex]) * 15;
		if (animFrame < 44) {
			animateBars(163 - titleHeight + 22, titleHeight, 50, 8355711);
			if (animFrame >= 44) {
				animFrame = 43;
			}
		}
		drawMultilineText(strings[GameState.messageIndex], 47, 168 - titleHeight + 19, 13, 1,4, 0, -1);
		drawCardBack(5, 138 - titleHeight + 22);
	}

	private static void clearScreen(int messageIndex, boolean tall) {
		canvasGraphics.setClip(0, 0, 176, 208);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 176, 24);
		// The bottom band is 24 px when tall, else 13; -1 skips the caption.
		canvasGraphics.fillRect(0, 208 - (tall ? 24 : 13), 176, tall ? 24 : 13);
		if (messageIndex != -1)
			drawText(canvasGraphics, strings[messageIndex], 8, 195, 4, 0);
	}

	private static void drawStatusBar() {
		if (GameState.screen == 101 || GameState.screen == 103)
			clearScreen(-1, true);
		else if (GameState.screen == 102)
			clearScreen(-1, false);
	}

	private static void drawProgressBar() {
		showBar = (GameState.screen == 0 && menuAction != 99 || GameState.barOverride)
				&& (GameEngine.pendingEvent == null || GameEngine.pendingEvent.target.status == 0)
				&& GameEngine.controlled != null && GameEngine.controlled.isReady()
				&& GameEngine.rangeStart != GameEngine.rangeEnd;
		if (!showBar)
			return;
		// 875520 is 45 times 19456, so the fill spans -9728..9728 scaled into the 45 px bar;
		// showBar already ruled out a zero divisor.
		int step = 875520 / (GameEngine.rangeEnd - GameEngine.rangeStart);
		int fillW;
		int fillX;
		if ((fillX = barLeft + (-9728 - GameEngine.rangeStart) * 45
				/ (GameEngine.rangeEnd - GameEngine.rangeStart)) + step <= barLeft + 45)
			fillW = step;
		else
			fillW = barLeft + 45 - fillX;
		// Clips the fill at the bar's left edge; the right edge is capped above.
		if (fillX < barLeft) {
			fillW = fillX + fillW - barLeft;
			fillX = barLeft;
		}

		canvasGraphics.setClip(barLeft - 1, animPhase - 2, 60, 7);
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(barLeft, animPhase - 1, 45, 5);
		canvasGraphics.setColor(16777215);
		canvasGraphics.drawRect(barLeft - 1, animPhase - 2, 46, 6);
		canvasGraphics.setClip(barLeft + 47 + 8 - 3, animPhase - 1 - 3, 11, 9);
		canvasGraphics.drawImage(barImage, barLeft + 1 + 8 - 3,
				animPhase - 31 - 3, 0);
		canvasGraphics.setClip(0, 0, 176, 208);
		canvasGraphics.setColor(16754250);
		canvasGraphics.fillRect(fillX, animPhase - 1, fillW, 5);
		// the marker sweeps back and forth across the bar
		if (GameEngine.phase != 3
				&& (GameEngine.controlled == null || GameEngine.controlled.action != 4)
				|| GameState.screen != 0 && GameState.step != 8) {
			barX2 += movingRight ? GameEngine.controlled.markerSpeed : -GameEngine.controlled.markerSpeed;
			// The marker bounces at each end of the 45 px bar.
			if (barX2 >= barLeft + 45) {
				barX2 = barLeft + 45;
				movingRight = false;
			} else if (barX2 <= barLeft) {
				barX2 = barLeft;
				movingRight = true;
			}
		}

		canvasGraphics.setClip(barX2 - 3, animPhase - 2, 7, 7);
		canvasGraphics.drawImage(barImage, barX2 - 3 - 61, animPhase - 2 - 23, 0);
	}

	/**
	 * Returns false only in state 4 on the listed screens; the recording methods return at once
	 * when it is true, so frames are captured only in those cases.
	 */
	private static boolean canRecord() {
		if (gameState == 4
				&& (GameState.screen == 0 || GameState.step == 9 || GameState.screen == 1
						&& GameState.step == 0 && GameState.timer <= 14)) {
			return false;
		}
		return true;
	}

	private static void resetRecording() {
		if (canRecord())
			return;
		packetLength = 3;
		frameBuffer[1] = (short) originX;
		frameBuffer[2] = (short) originY;
	}

	public static void recordFrame(int kind, int x, int y, boolean flipX,
			boolean flipY, int value, int tag) {
		if (canRecord())
			return;
		// The tag must fit in 8 bits and x, y in 15 signed bits; the low bit of each coordinate
		// word carries its flip flag.
		frameBuffer[packetLength++] = (short) ((kind << 8) + tag);
		frameBuffer[packetLength++] = (short) ((x << 1) + (flipX ? 1 : 0));
		frameBuffer[packetLength++] = (short) ((y << 1) + (flipY ? 1 : 0));
		frameBuffer[packetLength++] = (short) value;
	}

	private static void commitRecording() {
		if (canRecord())
			return;
		int span;
		// While pendingClick is false nothing has been committed and baseValue equals colorAccent,
		// so all 2580 shorts count as free.
		if (baseValue >= colorAccent && pendingClick) {
			span = baseValue - colorAccent;
		} else {
			span = 2580 - colorAccent + baseValue;
		}

		// Reserves the trailing slot that repeats the packet length, so a packet with n sprites
		// takes 3 + 4n + 1 shorts, e.g. 12 for two sprites.
		packetLength++;

		// drop the oldest packets until the new one fits
		while (span <= packetLength) {
			// Each packet's first short is its own length, so adding it skips exactly one packet;
			// the strict <= keeps a free short so the write position never lands on baseValue.
			span += bufferShorts[baseValue];
			baseValue += bufferShorts[baseValue];
			if (baseValue >= 2580)
				baseValue -= 2580;
		}

		frameBuffer[0] = (short) packetLength;
		// The length sits at both ends so playback can step forward from the first short and
		// backward from the last.
		frameBuffer[packetLength - 1] = (short) packetLength;

		// An exact fit at the end takes the split path with a zero-length second copy, leaving
		// colorAccent at 0 rather than 2580.
		if (colorAccent + packetLength < 2580) {
			System.arraycopy(frameBuffer, 0, bufferShorts, colorAccent,
					packetLength);
			colorAccent += packetLength;
		} else {
			int tailLen = 2580 - colorAccent;
			System.arraycopy(frameBuffer, 0, bufferShorts, colorAccent, tailLen);
			System.arraycopy(frameBuffer, tailLen, bufferShorts, 0, packetLength
					- tailLen);
			colorAccent = packetLength - tailLen;
		}
		pendingClick = true;
	}

	private static boolean playbackStep() {
		try {
			// 68 combines the masks 64 and 4; without one of those keys, or confirmFlag, nothing
			// is drawn.
			if (!confirmFlag && !isKeyPressed(68) && !isKeyHeld(68))
				return false;
			// Busy-waits about 80 ms per step when confirmFlag drives playback.
			if (confirmFlag)
				for (long deadline = System.currentTimeMillis() + 80; System
						.currentTimeMillis() < deadline;) ;
			if (!confirmFlag && isKeyPressed(4) || isKeyHeld(4) || confirmFlag) {
				// Forward playback stops when the cursor reaches the write position, returning
				// true.
				if (colorHighlight == colorAccent)
					return true;

				packetLength = bufferShorts[colorHighlight];
				replayDepth++;

				if (colorHighlight + packetLength < 2580) {
					System.arraycopy(bufferShorts, colorHighlight, frameBuffer,
							0, packetLength);
				} else {
					int tailLen = 2580 - colorHighlight;
					System.arraycopy(bufferShorts, colorHighlight, frameBuffer,
							0, tailLen);
					System.arraycopy(bufferShorts, 0, frameBuffer, tailLen,
							packetLength - tailLen);
				}

				colorHighlight += packetLength;
				if (colorHighlight >= 2580)
					colorHighlight -= 2580;
			} else if (!confirmFlag && isKeyPressed(64) || isKeyHeld(64)) {
				if (colorHighlight == baseValue)
					return false;
				// Backward steps never pass the oldest packet and never outnumber the forward
				// steps taken.
				if (replayDepth <= 0)
					return false;

				replayDepth--;
				int prevIndex;
				if ((prevIndex = colorHighlight - 1) < 0)
					prevIndex += 2580;
				// Reads the length from the trailing copy just before the cursor.
				packetLength = bufferShorts[prevIndex];
				if (colorHighlight - packetLength >= 0) {
					System.arraycopy(bufferShorts, colorHighlight - packetLength,
							frameBuffer, 0, packetLength);
				} else {
					// The packet wraps: its last colorHighlight shorts sit at the start of the
					// buffer, its first part at the end.
					System.arraycopy(bufferShorts, 0, frameBuffer,
							packetLength - colorHighlight, colorHighlight);
					System.arraycopy(bufferShorts, 2580
							- (packetLength - colorHighlight), frameBuffer, 0,
							packetLength - colorHighlight);
				}

				colorHighlight -= packetLength;
				if (colorHighlight < 0)
					colorHighlight += 2580;
			}

			redrawDirtyTiles(frameBuffer[1], frameBuffer[2]);
			for (int idx = 3; idx < packetLength - 1; idx += 4) {
				int spriteType = frameBuffer[idx] >> 8;
				int spriteFrame = frameBuffer[idx] & 0xFF;
				// The arithmetic shift restores negative coordinates: x = -5 with flip set is
				// stored as -9 and read back as -5.
				int spriteX = frameBuffer[idx + 1] >> 1;
				int spriteY = frameBuffer[idx + 2] >> 1;
				boolean flipX = (frameBuffer[idx + 1] & 1) == 1;
				boolean flipY = (frameBuffer[idx + 2] & 1) == 1;
				short spriteParam = frameBuffer[idx + 3];
				Painter.sprites[spriteType].draw(canvasGraphics, spriteX, spriteY, flipX,
						flipY, spriteParam, spriteFrame);
			}
		} catch (Exception e) {
		}
		return false;
	}

	private static void renderReplay() {
		redrawDirtyTiles(frameBuffer[1], frameBuffer[2]);
		for (int idx = 3; idx < packetLength - 1; idx += 4) {
			int spriteType = frameBuffer[idx] >> 8;
			int spriteFrame = frameBuffer[idx] & 0xFF;
			int spriteX = frameBuffer[idx + 1] >> 1;
			int spriteY = frameBuffer[idx + 2] >> 1;
			boolean flipX = (frameBuffer[idx + 1] & 1) == 1;
			boolean flipY = (frameBuffer[idx + 2] & 1) == 1;
			short spriteParam = frameBuffer[idx + 3];
			Painter.sprites[spriteType].draw(canvasGraphics, spriteX, spriteY, flipX,
					flipY, spriteParam, spriteFrame);
		}
	}

	/**
	 * Must run once per frame before the key queries: tapped marks keys that went down since the
	 * last call, released those that went up.
	 */
	private static void updateKeyState() {
		keysTapped = ~keysPrevious & hideTick;
		keysReleased = keysPrevious & ~hideTick;
		keysPrevious = hideTick;
	}

	protected final void keyPressed(int keyCode) {
		int keyMask = keyToMask(keyCode);
		// A press is taken only while no key is down, so at most one key is tracked at a time.
		if (hideTick == 0) {
			hideTick = keyMask;
			int keyIndex = highestBit(keyMask);
			// Stores the time since the previous press of the same key, not how long it was held;
			// isKeyTapped compares it to detect quick repeats.
			keyHoldTime[keyIndex] = frameTime - keyPressStart[keyIndex];
			keyPressStart[keyIndex] = frameTime;
		}
	}

	protected final void keyReleased(int keyCode) {
		int keyMask = keyToMask(keyCode);
		hideTick &= ~keyMask;
	}

	public static boolean isKeyHeld(int mask) {
		if ((hideTick & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		// Side effect: in state 2 a fresh tap that includes a key from 0x3100 plays sound 10, on
		// every call in that frame.
		if (gameState == 2 && (keysTapped & mask) != 0
				&& (keysTapped & 0x3100) != 0)
			playSound(10);
		if ((keysTapped & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyReleased(int mask) {
		if ((keysReleased & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyTapped(int mask) {
		if (!isKeyPressed(mask))
			return false;
		int keyIndex = highestBit(mask);
		// Mask 256 allows a gap of under 10 between presses, other keys under 5, in frameTime
		// units.
		if (mask == 256) {
			if (keyHoldTime[keyIndex] < 10)
				return true;
			return false;
		}

		if (keyHoldTime[keyIndex] < 5)
			return true;
		return false;
	}

	public static boolean isAnyKeyHeld() {
		// Checks only fresh taps on the low twelve key bits; 4096 and 8192 are left out.
		return isKeyPressed(4095);
	}

	private static int keyToMask(int keyCode) {
		// FullCanvas codes -1 to -4 share masks with keypad 2, 8, 4 and 6, and -5 with 5; unknown
		// codes give 0.
		switch (keyCode) {
		case -1:
		case 50:
			return 1;
		case -2:
		case 56:
			return 16;
		case -3:
		case 52:
			return 64;
		case -4:
		case 54:
			return 4;
		case -5:
		case 53:
			return 256;
		case -6:
			return 8192;
		case -7:
			return 4096;
		case 35:
			return 512;
		case 42:
			return 2048;
		case 48:
			return 1024;
		case 49:
			return 128;
		case 51:
			return 2;
		case 55:
			return 32;
		case 57:
			return 8;
		default:
			return 0;
		}
	}

	private static void loadColors() {
		// Indices -1 and -2 fall back to white.
		baseColor = colorIndices2[0] == -1 || colorIndices2[0] == -2 ? 16777215
				: charToIndex(Painter.codes[colorIndices2[0]][4]);
		colorAlt = darkenColor(baseColor);
		colorFill = colorIndices2[1] == -1 || colorIndices2[1] == -2 ? 16777215
				: charToIndex(Painter.codes[colorIndices2[1]][4]);
		colorLine = darkenColor(colorFill);
	}

	/**
	 * Subtracts 128 from each channel, clamping at 0; white 16777215 becomes 8355711.
	 */
	private static int darkenColor(int color) {
		int redOut, greenOut, blueOut;
		if ((redOut = color >> 16 & 255) > 128)
			redOut -= 128;
		else
			redOut = 0;
		if ((greenOut = color >> 8 & 255) > 128)
			greenOut -= 128;
		else
			greenOut = 0;
		if ((blueOut = color & 255) > 128)
			blueOut -= 128;
		else
			blueOut = 0;
		return redOut << 16 | greenOut << 8 | blueOut;
	}

}
