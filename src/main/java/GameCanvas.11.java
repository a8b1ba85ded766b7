import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing state is static and shared across the class. Drawing targets a 176x208 area, and
 * most methods restore the full clip before returning.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static int pixelX, pixelY;

    private static boolean ready = true;
    public static long frameTime = 0L;
    public static int state = -1;
    public static int frameCount = 0;
    public static boolean enabled = true;
    private static Graphics screenGraphics;
    public static DirectGraphics directGraphics = null;
    private static Image screenBuffer;
    private static Image backgroundImage;
    public static String[] strings;
    static int chosenCell;
    public static short[] colorIndices;
    public static byte[][] board;
    private static int[] pixelBuffer;

    public static int frame;

    private static Image barImage;
    private static Image cursorImage;
    private static Image cursorImage2;
    private static Image hudImage2;
    private static Image bottomImage;
    private static Image barImage2;
    private static Image cardBackImage;
    private static Image imageLeft, borderImage;
    private static Image panelImage;
    static Graphics scoreGraphics;
    static Graphics messageGraphics;
    static Graphics cursorGraphics;
    static Graphics digitGraphics;
    public static int initialIndex;
    private static int blinkTick;
    private static int[] selection;
    private static boolean compact;
    public static String statusText;
    public static int colorValue;
    private static int savedX;
    private static int savedY;
    public static int textY;
    private static boolean blinkOn;
    public static int animFrame;
    public static final int[] lookupTable;
    public static int activeSlot;
    public static int cycleCounter;
    public static int menuAction;
    public static int minutes, seconds;
    public static int cursorIndex;
    private static boolean optionOneOn;
    protected static int originX;
    protected static int originY;

    static int gridX;
    static int frameIndex;
    static int inputMode;
    static int gridY;
    static int cellWidth;
    static int cellHeight;
    static int columns;
    static int rows;

    public static boolean showFloatText;
    private static boolean drawDefaultHud;
    public static String label;
    public static int barX, barY;
    static char[] timeChars;
    public static int overlayOffset;
    public static int overlayHeight;
    public static int highlightY;
    public static int panelX;
    public static int spacing;
    public static int highlightX;
    private static int sliderX;
    private static int barFill;
    public static long flashUntil;
    public static boolean flashing;
    private static boolean captionsEnabled;
    private static int textBase, textBaseY;
    public static int subState, pendingState2;
    public static int passCount;
    public static int cameraTargetX, cameraTargetY;
    public static int cameraX, cameraY;

    private static byte[] byteBuffer;
    private static int playMode;

    private static void paintHud() {
        // Modes 101, 102, 103 and 9, mode 1 in state 0, and subState 6 draw their own backgrounds,
        // so the panel is not cleared for them.
        if (Match.gameMode != 101 && Match.gameMode != 102 && Match.gameMode != 103 && Match.gameMode != 9 && (Match.gameMode != 1 || Match.gameState != 0) && GameCanvas.subState != 6) {
            GameCanvas.clearPanel();
        }
        paintBar();
        if (GameCanvas.subState == 6) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 195, 176, 13);
            screenGraphics.fillRect(0, 195, 176, 13);
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.strings[(GameCanvas.initialIndex < 2) ? 45 : 46], 6, 195, 4, 0);
            GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.strings[145], 152, 196, 8, 0);
        }
        // After the power bar and the subState 6 footer, subStates 2 and 6 get no mode-specific
        // HUD.
        if (GameCanvas.subState == 2 || GameCanvas.subState == 6) {
            return;
        }
        // Reset every frame. Only the default case sets it, and mode 9 sets it on tick 1 alone, so
        // the branch at the end sees it only then.
        GameCanvas.drawDefaultHud = false;
        switch (Match.gameMode) {
            case 1: {
                GameCanvas.computeOrigin();
                if (Match.gameState <= 2) {
                    screenGraphics.setClip(0, 0, 176, 208);
                    GameCanvas.drawOverlay();
                    screenGraphics.drawImage(GameCanvas.hudImage2, 101, 5, 0);
                }
                if (Match.stateTimer <= 100) {
                    drawSlider();
                    break;
                }
                break;
            }
            case 2: {
                if (Match.gameState == 3) {
                    drawFloatTextHelper();
                    break;
                }
                break;
            }
            case 3: {
                if (Match.gameState == 3) {
                    GameCanvas.drawTopLayer();
                }
                if (Match.stateTimer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[99]);
                    break;
                }
                break;
            }
            case 4: {
                if (Match.gameState == 3) {
                    final String string = String.valueOf(GameCanvas.strings[129]) + ' ' + GameCanvas.strings[130];
                    GameCanvas.drawTopLayer();
                }
                if (Match.stateTimer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[96]);
                    break;
                }
                break;
            }
            case 5: {
                if (Match.gameState == 3) {
                    GameCanvas.drawTopLayer();
                }
                if (Match.stateTimer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[97]);
                    break;
                }
                break;
            }
            case 6: {
                if (Match.gameState == 3) {
                    GameCanvas.drawTopLayer();
                }
                if (Match.stateTimer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[101]);
                    break;
                }
                break;
            }
            case 7: {
                if (Match.gameState == 3) {
                    GameCanvas.drawTopLayer();
                }
                if (Match.stateTimer <= 250) {
                    GameCanvas.drawSlideBanner(GameCanvas.strings[102]);
                    break;
                }
                break;
            }
            case 8: {
                if (Match.gameState == 3 && Match.level == 1) {
                    final Actor actor = Match.homeTeam.players[0];
                    if (Match.direction == -1) {
                        // The indicator goes 7680 world units above home player 0 when direction
                        // is -1, or 5120 below when it is 1. The second projectPoint overwrites
                        // pixelX/pixelY, moving it to the other side when the active team is not
                        // on the left.
                        GameCanvas.projectPoint(actor.worldX - 1280, actor.worldY - 7680, 0);
                        if (GameCanvas.menuAction != 99 && !Match.activePlayer.team.leftSide) {
                            GameCanvas.projectPoint(actor.worldX + 1280, actor.worldY - 7680, 0);
                        }
                        Actor.indicator.screenX = GameCanvas.pixelX;
                        Actor.indicator.screenY = GameCanvas.pixelY;
                        // Animation is set only when it changes, so the running animation is not
                        // restarted every frame.
                        if (Actor.indicator.animation != 27) {
                            Actor.indicator.setAnimation(27, true);
                        }
                        Actor.indicator.draw(GameCanvas.screenGraphics, GameCanvas.originX, GameCanvas.originY);
                        Actor.indicator.update();
                    }
                    else if (Match.direction == 1) {
                        GameCanvas.projectPoint(actor.worldX - 1280, actor.worldY + 5120, 0);
                        if (GameCanvas.menuAction != 99 && !Match.activePlayer.team.leftSide) {
                            GameCanvas.projectPoint(actor.worldX + 1280, actor.worldY + 5120, 0);
                        }
                        Actor.indicator.screenX = GameCanvas.pixelX;
                        Actor.indicator.screenY = GameCanvas.pixelY;
                        if (Actor.indicator.animation != 28) {
                            Actor.indicator.setAnimation(28, true);
                        }
                        Actor.indicator.draw(GameCanvas.screenGraphics, GameCanvas.originX, GameCanvas.originY);
                        Actor.indicator.update();
                    }
                }
                if (Match.stateTimer <= 245) {
                    if (GameCanvas.menuAction == 99 && Match.count != 0) {
                        screenGraphics.setClip(0, 0, 176, 208);
                        drawPanel(30, 140, 116, 36, 6710886, 1);
                        drawPanel(30, 176, 116, 13, 0, 1);
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.setColor(3355443);
                        screenGraphics.drawLine(56, 158, 144, 158);
                        for (int i = 0; i < 5; ++i) {
                            screenGraphics.drawLine(56 + 18 * i, 141, 56 + 18 * i, 175);
                        }
                        // Icons 0 and 1 label the two result rows at y 144 and 162.
                        drawIcon(0, 35, 144);
                        drawFrame(screenGraphics, 35, 144);
                        drawIcon(1, 35, 162);
                        drawFrame(screenGraphics, 35, 162);
                        GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.strings[100], 88, 177, 1, 0);
                        // Results of the last (up to ten) shots, two per column
                        for (int i = 0; i < (Match.count - 1) % 10 + 1; ++i) {
                            Actor.indicator.setAnimation(Match.shotResults[i] ? 22 : 21, false);
                            Actor.indicator.sprite.drawFrame(screenGraphics, 65 + 18 * (i / 2), 149 + 18 * (i % 2), false, false, Actor.indicator.frame, 0);
                        }
                        break;
                    }
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.drawSlideBanner(GameCanvas.strings[100]);
                    break;
                }
                break;
            }
            case 9: {
                if (Match.stateTimer == 1) {
                    GameCanvas.drawDefaultHud = true;
                }
                if (GameCanvas.state == 5) {
                    GameCanvas.redrawDirtyTiles(GameCanvas.originX, GameCanvas.originY);
                    drawTimerPanel();
                }
                if (Match.stateTimer < 55) {
                    drawFloatTextHelper();
                    break;
                }
                // Tick 55 resets the animation once, so the bars start from frame 0 on tick 56.
                if (Match.stateTimer == 55) {
                    GameCanvas.resetAnimation();
                    break;
                }
                GameCanvas.animateBars(154, 44, 80, 8355711);
                // The label and card back are shown only for animFrame 5..74.
                if (GameCanvas.animFrame > 4 && GameCanvas.animFrame < 75) {
                    GameCanvas.drawMultilineText(GameCanvas.label, 50, 159, 13, 1, 4, 0, -1);
                    drawCardBack(5, 141);
                    break;
                }
                break;
            }
            case 101:
            case 102: {
                if (Match.gameMode == 101) {
                    GameCanvas.computeOrigin();
                    drawBackdrop();
                    drawBackdropAt(465 - GameCanvas.originX, 95 - GameCanvas.originY);
                    GameCanvas.clearScreen(104, true);
                    screenGraphics.setClip(0, 24, 176, 160);
                    drawOverlay();
                }
                // Mode 101 also draws the backdrop; both modes then draw screen 0 or 1.
                GameCanvas.drawScreen(Match.gameMode - 101);
                break;
            }
            case 103: {
                GameCanvas.computeOrigin();
                drawBackdrop();
                drawBackdropAt(465 - GameCanvas.originX, 95 - GameCanvas.originY);
                screenGraphics.setClip(0, 0, 176, 208);
                drawOverlay();
                GameCanvas.clearScreen(104, true);
                GameCanvas.animateBars(143, 32, 55, 8355711);
                if (GameCanvas.animFrame > 4 && GameCanvas.animFrame < 50) {
                    if (GameCanvas.animFrame < 30) {
                        screenGraphics.setClip(0, 146, 176, 27);
                        screenGraphics.setColor(8355711);
                        screenGraphics.fillRect(0, 146, 176, 27);
                        GameCanvas.textY = 148;
                        GameCanvas.drawMultilineText(GameCanvas.label, 50, 148, 13, 1, 4, 0, 3);
                    }
                    else {
                        screenGraphics.setClip(0, 146, 176, 27);
                        GameCanvas.drawIcon(GameCanvas.colorValue, 50, 153);
                        GameCanvas.drawText(GameCanvas.screenGraphics, GameCanvas.statusText, 73, 156, 4, 0);
                    }
                    drawCardBack(5, 124);
                }
                // Leaves on tick 60 or when a key in mask 8448 is down, switching to mode 1, state
                // 2. The early return skips the trailing HUD and the final clip reset.
                if (Match.stateTimer < 60 && !isKeyPressed(8448)) {
                    break;
                }
                GameCanvas.setState(2);
                GameCanvas.setScreen(51);
                GameCanvas.resetAnimation();
                Match.gameMode = 1;
                Match.gameState = 2;
                return;
            }
            default: {
                GameCanvas.drawDefaultHud = true;
                break;
            }
        }
        // While menuAction is 99 the target marker, top HUD image and caption are left out; only
        // the bottom bar is drawn.
        if (GameCanvas.drawDefaultHud) {
            if (GameCanvas.menuAction != 99) {
                if (Actor.targetMode == 1 || Actor.targetMode == 10) {
                    if (!Actor.targetHidden) {
                        GameCanvas.projectPoint(Actor.targetX, Actor.targetY, 0);
                        Actor.indicator.screenX = GameCanvas.pixelX;
                        Actor.indicator.screenY = GameCanvas.pixelY;
                        Actor.indicator.setAnimation(10, true);
                        Actor.indicator.draw(GameCanvas.screenGraphics, GameCanvas.originX, GameCanvas.originY);
                    }
                }
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.drawImage(GameCanvas.hudImage2, 101, 5, 0);
                paintBottomBar();
                paintFloatText();
            }
            else {
                paintBottomBar();
            }
        }
        else if (Match.gameMode == 8 && Match.gameState > 1) {
            screenGraphics.setClip(0, 0, 176, 208);
            if (GameCanvas.menuAction != 99) {
                screenGraphics.drawImage(GameCanvas.hudImage2, 101, 5, 0);
            }
            paintBottomBar();
        }
        else if ((Match.gameMode == 7 || Match.gameMode == 3 || Match.gameMode == 6 || Match.gameMode == 5 || Match.gameMode == 4) && Match.gameState > 3) {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.drawImage(GameCanvas.hudImage2, 101, 5, 0);
            paintBottomBar();
        }
        screenGraphics.setClip(0, 0, 176, 208);
    }

    // Power bar: the peak level is drawn first, the current level over it, the rest is greyed out
    private static void paintBar() {
        // The bar is drawn only while charging (actionState 5 with power of at least 3, or
        // actionState 2 or 3), while the controlled player is in action 3 or 4, or until frameTime
        // reaches powerBarUntil.
        if ((GameEngine.actionState != 5 || GameEngine.power < 3) && GameEngine.actionState != 2 && GameEngine.actionState != 3 && (GameEngine.controlled == null || (GameEngine.controlled.action != 3 && GameEngine.controlled.action != 4)) && GameCanvas.frameTime >= GameEngine.powerBarUntil) {
            return;
        }
        // A controlled player in action 3 or 4 hides the bar once past 49152 on x, toward +x for a
        // team not on the left side and toward -x for a left-side team.
        if (GameEngine.controlled != null && (GameEngine.controlled.action == 3 || GameEngine.controlled.action == 4)) {
            if (!GameEngine.controlled.team.leftSide) {
                if (GameEngine.controlled.posX >= 49152) {
                    return;
                }
            }
            else if (GameEngine.controlled.posX <= -49152) {
                return;
            }
        }
        int n = 0;
        if (GameEngine.peakPower != 0) {
            // Bar widths are scaled so that a value of 12 fills 45 pixels: power 6 gives 22, power
            // 12 gives 45. The peak width is capped at 45 below; the current width is not.
            n = 45 * GameEngine.peakPower / ((GameEngine.actionState == 2) ? 12 : 12);
            screenGraphics.setClip(GameCanvas.barX + 1, GameCanvas.barY + 1, (n < 45) ? n : 45, 6);
            // barImage holds several rows of art; shifting it up by 28 (peak) or 23 (current)
            // brings the wanted row under the 6-pixel clip.
            screenGraphics.drawImage(GameCanvas.barImage, GameCanvas.barX + 1, GameCanvas.barY + 1 - 28, 0);
        }
        final int n4 = 45 * GameEngine.power / ((GameEngine.actionState == 2) ? 12 : 12);
        screenGraphics.setClip(GameCanvas.barX + 1, GameCanvas.barY + 1, n4, 6);
        screenGraphics.drawImage(GameCanvas.barImage, GameCanvas.barX + 1, GameCanvas.barY + 1 - 23, 0);
        final int n5 = (n < n4) ? n4 : n;
        // Greys out everything right of the longer of the two fills up to 47 pixels. With a peak
        // of 20 and a current of 30 this is x + 31, 17 wide.
        screenGraphics.setClip(GameCanvas.barX + 1 + n5, GameCanvas.barY + 1, 47 - n5, 6);
        screenGraphics.setColor(8355711);
        screenGraphics.fillRect(GameCanvas.barX + 1 + n5, GameCanvas.barY + 1, 47 - n5, 6);
        screenGraphics.setClip(GameCanvas.barX, GameCanvas.barY, 46, 8);
        screenGraphics.drawImage(GameCanvas.barImage, GameCanvas.barX - 1, GameCanvas.barY - 1, 0);
        screenGraphics.setClip(GameCanvas.barX + 47, GameCanvas.barY + 1, 15, 6);
        screenGraphics.drawImage(GameCanvas.barImage, GameCanvas.barX + 47 - 46, GameCanvas.barY + 1 - 23, 0);
        screenGraphics.setClip(GameCanvas.barX, GameCanvas.barY, 47, 13);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(GameCanvas.barX, GameCanvas.barY, 46, 7);
        screenGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the score box into the 74x15 offscreen area behind scoreGraphics, then the clock on
     * its right part.
     */
    public static void paintLabel() {
        scoreGraphics.setClip(0, 0, 74, 15);
        scoreGraphics.setColor(16751166);
        scoreGraphics.fillRect(0, 0, 48, 15);
        scoreGraphics.setColor(16777215);
        scoreGraphics.drawRect(0, 0, 73, 14);
        scoreGraphics.setColor(15425025);
        scoreGraphics.drawRect(1, 1, 71, 12);
        if (GameCanvas.borderImage != null) {
            scoreGraphics.setClip(3, 2, 8, 7);
            scoreGraphics.drawImage(GameCanvas.borderImage, 3, 2, 0);
            scoreGraphics.setClip(39, 2, 8, 7);
            // Drawn 7 rows up, so the 2..8 clip shows image rows 7..13, the second icon of the
            // strip.
            scoreGraphics.drawImage(GameCanvas.borderImage, 39, -5, 0);
        }
        scoreGraphics.setClip(0, 1, 36, 13);
        // Score "home-away" is centred on x 25 inside the 36-pixel left box.
        GameCanvas.drawText(scoreGraphics, String.valueOf(Match.homeTeam.score) + "-" + Match.awayTeam.score, 25, 3, 1, 2);
        paintTimer();
    }

    private static void paintTimer() {
        scoreGraphics.setClip(48, 1, 27, 13);
        scoreGraphics.setColor(6381153);
        scoreGraphics.fillRect(48, 1, 27, 13);
        // With optionOneOn in mode 0 the digits are hidden for 5 of every 10 frames. The
        // background is still filled, so they vanish rather than freeze.
        if (GameCanvas.optionOneOn && GameCanvas.frameCount % 10 < 5 && Match.gameMode == 0) {
            return;
        }
        // Adding 48 turns each value into an ASCII digit. Each field has two digits, so minutes
        // and seconds must stay in 0..99; 7 minutes 5 seconds gives "07:05".
        GameCanvas.timeChars[0] = (char)(GameCanvas.minutes / 10 + 48);
        GameCanvas.timeChars[1] = (char)(GameCanvas.minutes % 10 + 48);
        GameCanvas.timeChars[2] = ':';
        GameCanvas.timeChars[3] = (char)(GameCanvas.seconds / 10 + 48);
        GameCanvas.timeChars[4] = (char)(GameCanvas.seconds % 10 + 48);
        GameCanvas.drawText(GameCanvas.scoreGraphics, String.valueOf(GameCanvas.timeChars), 62, 3, 1, 0);
    }

    private static void drawSlider() {
        // Timeline in stateTimer ticks: below 5 it slides from highlightX by spacing per tick,
        // 5..14 it rests at highlightY, and 15..20 it slides on from highlightY. From 21 to 34
        // sliderX keeps its last value, and from 35 on the float text takes over.
        if (Match.stateTimer < 35) {
            if (Match.stateTimer < 5) {
                GameCanvas.sliderX = GameCanvas.highlightX - Match.stateTimer * GameCanvas.spacing;
            }
            else if (Match.stateTimer < 15) {
                GameCanvas.sliderX = GameCanvas.highlightY;
            }
            else if (Match.stateTimer < 21) {
                GameCanvas.sliderX = GameCanvas.highlightY - (Match.stateTimer - 15) * GameCanvas.spacing;
            }
            // Blinks while resting between ticks 5 and 15
            if (Match.stateTimer <= 5 || Match.stateTimer >= 15 || Match.stateTimer % 4 >= 2) {
                screenGraphics.setClip(GameCanvas.sliderX - (GameCanvas.overlayOffset >> 1), GameCanvas.panelX, GameCanvas.overlayOffset, GameCanvas.overlayHeight);
                screenGraphics.drawImage(GameCanvas.imageLeft, GameCanvas.sliderX - (GameCanvas.overlayOffset >> 1), GameCanvas.panelX, 0);
            }
        }
        else {
            drawFloatTextHelper();
        }
    }

    private static void paintBottomBar() {
        if (GameCanvas.subState == 3 || GameCanvas.subState == 6) {
            return;
        }
        final GameEngine player = GameEngine.controlled;
        if (player != null) {
            // A meter above 107 starts a flash lasting 300 frameTime units. The colour alternates
            // with the parity of frameTime, and when it ends the meter is reset to 0.
            if (!GameCanvas.flashing && player.team.meter > 107) {
                GameCanvas.flashing = true;
                GameCanvas.flashUntil = GameCanvas.frameTime + 300L;
            }
            if (GameCanvas.flashing) {
                if (GameCanvas.frameTime < GameCanvas.flashUntil) {
                    screenGraphics.setClip(12, 183, 45, 6);
                    if (GameCanvas.frameTime % 2L == 0L) {
                        screenGraphics.setColor(16777215);
                    }
                    else {
                        screenGraphics.setColor(75421);
                    }
                    screenGraphics.fillRect(12, 183, 45, 6);
                }
                else {
                    GameCanvas.flashing = false;
                    player.team.meter = 0;
                }
            }
            else {
                // Meter 110 fills all 45 pixels; meter 55 gives 22.
                GameCanvas.barFill = player.team.meter * 45 / 110;
                screenGraphics.setClip(12, 183, 45, 6);
                // The image is drawn 33 pixels above the clip so that its meter row falls at y
                // 183.
                screenGraphics.drawImage(GameCanvas.barImage, 12, 150, 0);
                screenGraphics.setColor(8355711);
                screenGraphics.fillRect(12 + GameCanvas.barFill, 183, 45 - GameCanvas.barFill, 6);
            }
        }
        screenGraphics.setClip(10, 181, 86, 23);
        screenGraphics.drawImage(GameCanvas.barImage, 10, 181, 0);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.drawImage(GameCanvas.bottomImage, 12, 191, 0);
    }

    private static void paintFloatText() {
        if (GameCanvas.captionsEnabled && GameCanvas.showFloatText) {
            Actor.caption.screenX = GameCanvas.originX + 88;
            Actor.caption.screenY = 28 + GameCanvas.originY;
            Actor.caption.update();
            // The caption's animation frame selects which string after textBase is shown.
            final String s = new String(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame]);
            // Shift binds looser than minus, so this is (176 - width) / 2: text 60 pixels wide
            // starts at x 58.
            final int n = 176 - Font.getDefaultFont().stringWidth(s) >> 1;
            // Outline in four directions, then the text itself
            screenGraphics.setColor(16669468);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so textBaseY is the top of the text.
            screenGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], n + 1, GameCanvas.textBaseY, 20);
            screenGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], n, GameCanvas.textBaseY + 1, 20);
            screenGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], n - 1, GameCanvas.textBaseY, 20);
            screenGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], n, GameCanvas.textBaseY - 1, 20);
            screenGraphics.setColor(16766405);
            screenGraphics.drawString(GameCanvas.strings[GameCanvas.textBase + Actor.caption.frame], n, GameCanvas.textBaseY, 20);
            // Cleared after the last caption frame has been drawn, so that frame is still shown
            // once.
            if (((Actor) Actor.caption).finished) {
                GameCanvas.showFloatText = false;
            }
        }
    }

    public static void drawMessage(final String s) {
        // The offscreen message area is 82x12; text is centred on x 41.
        messageGraphics.setClip(0, 0, 82, 12);
        messageGraphics.setColor(0);
        messageGraphics.fillRect(0, 0, 82, 12);
        GameCanvas.drawText(GameCanvas.messageGraphics, s, 41, 0, 1, 0);
    }

    private static void drawArrow(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setClip(n2, n3, 13, 10);
        // cursorImage is a strip of 10-pixel rows plus a 2-pixel lead. Index n shows row n + 1,
        // e.g. n = 0 draws the image 12 pixels up.
        graphics.drawImage(GameCanvas.cursorImage, n2, n3 - (n + 1) * 10 - 2, 0);
    }

    private static void drawCheckmark(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setClip(n, n2, 15, 11);
        graphics.setColor(n3);
        graphics.drawLine(n + 1, n2 + 10, n + 13, n2 + 10);
        graphics.fillRect(n + 13, n2 + 1, 2, 10);
    }

    private static void drawFrame(final Graphics graphics, final int n, final int n2) {
        // A 1-pixel black outline just around a 13x10 icon drawn at (n, n2).
        graphics.setClip(n - 1, n2 - 1, 15, 12);
        graphics.setColor(0);
        graphics.drawRect(n - 1, n2 - 1, 14, 11);
    }

    private static void drawSmallIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.setClip(n2, n3, 8, 7);
        // panelImage rows are 7 pixels tall, and index n shows row n + 1.
        graphics.drawImage(GameCanvas.panelImage, n2, n3 - (n + 1) * 7, 0);
    }

    private static void drawIcon(final int n, final int n2, final int n3) {
        GameCanvas.screenGraphics.setClip(n2, n3, 13, 10);
        // Unlike drawArrow, index n shows row n of cursorImage2 with no skipped row.
        GameCanvas.screenGraphics.drawImage(GameCanvas.cursorImage2, n2, n3 - n * 10, 0);
    }

    private static void paintIcons() {
        if (GameCanvas.subState == 2) {
            return;
        }
        // In playMode 0 the selections index the strips directly; otherwise they are first mapped
        // through byteBuffer.
        if (GameCanvas.playMode == 0) {
            drawArrow(GameCanvas.cursorGraphics, GameCanvas.selection[0], 0, 0);
            drawArrow(GameCanvas.cursorGraphics, GameCanvas.selection[1], 0, 10);
        }
        else {
            drawArrow(GameCanvas.cursorGraphics, GameCanvas.byteBuffer[GameCanvas.selection[0]], 0, 0);
            drawArrow(GameCanvas.cursorGraphics, GameCanvas.byteBuffer[GameCanvas.selection[1]], 0, 10);
        }
        if (GameCanvas.playMode == 0) {
            drawSmallIcon(GameCanvas.digitGraphics, GameCanvas.selection[0], 0, 0);
            drawSmallIcon(GameCanvas.digitGraphics, GameCanvas.selection[1], 0, 7);
        }
        else {
            drawSmallIcon(GameCanvas.digitGraphics, GameCanvas.byteBuffer[GameCanvas.selection[0]], 0, 0);
            drawSmallIcon(GameCanvas.digitGraphics, GameCanvas.byteBuffer[GameCanvas.selection[1]], 0, 7);
        }
    }

    /**
     * n4 picks animation 13 + n4. When n4 is 1 the two copies sit n3 left and right of n;
     * otherwise they sit n3 above and below n2. Both cases are shifted 5 pixels down.
     */
    private static void paintDoubleSprite(final int n, int n2, final int n3, final int n4) {
        n2 += 5;
        Actor.arrowSprite.setAnimation(13 + n4, false);
        Actor.arrowSprite.update();
        if (n4 == 1) {
            Actor.arrowSprite.sprite.drawFrame(GameCanvas.screenGraphics, n - n3, n2, true, false, Actor.arrowSprite.frame, 0);
            Actor.arrowSprite.sprite.drawFrame(GameCanvas.screenGraphics, n + n3, n2, false, false, Actor.arrowSprite.frame, 0);
        }
        else {
            Actor.arrowSprite.sprite.drawFrame(GameCanvas.screenGraphics, n, n2 - n3, false, false, Actor.arrowSprite.frame, 0);
            Actor.arrowSprite.sprite.drawFrame(GameCanvas.screenGraphics, n, n2 + n3, false, true, Actor.arrowSprite.frame, 0);
        }
    }


}
