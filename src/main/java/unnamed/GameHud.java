/*
 * Draws the framed boxes, sliding bars and corner label boxes used across screens, and loads and
 * saves three completion scores through Engine's record buffers. Most drawing state is static and
 * shared between calls. reset sizes a centred half-height panel for drawBorder, and drawDialog and
 * drawPanel shift their box by frameOffset, which animate moves and resetAnimation restores.
 * drawSlide keeps its edges and widths between calls and grows dialogWidth by a fixed step on each
 * frame. The constructor builds the shared ClipDrawer from screenWidth and screenHeight, so both
 * must be set before an instance is made.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * This class holds the graphic/ui manager of the dialog boxes etc, for all
 * screen
 */
public final class GameHud {
    public long elapsed = 0L;
    public static int screenWidth;
    public static int screenHeight;
    public SoundManager soundManager;
    private GameScreen screen;
    public static byte rectY = 1;
    public static byte rectWidth = 2;
    public static byte rectHeight = 3;
    public static ClipDrawer painter;
    public static FrameTimer frameTimer;
    public static int musicScreen = 0;
    public static int noMusic = 10;
    private static Random random = new Random();
    int raceState;
    int raceLevel;
    public static int panelX;

    public static int panelY;
    public static boolean panelVisible;
    public static byte panelIndex;
    public static int loadStep = 0;
    public static int borderColor = -11500;
    public static int borderInset = 2;
    public static int borderThickness = 2;
    /**
     * Computed once when the class loads, so later changes to borderInset or borderThickness do
     * not update it.
     */
    public static int borderTotal = borderInset + borderThickness;
    public static int innerColor = -9810175;
    public static int outerColor = -16777216;
    public static int titleX = 0;
    public static int titleY = 0;
    public static int belowTitleY = 0;
    public static int tagStep = 1;
    public static int noColor = -1;
    private static int fillColor = -65536;
    public static int shadowColor = -16777216;
    public static boolean cursorSliding = false;
    public static int dialogWidth = 0;
    /**
     * Pixels that dialogWidth grows by on each drawSlide call while the cursor slides.
     */
    private static int dialogStep = 10;
    public static int leftEdge = 0;
    public static int rightEdge = 0;
    private static int midX = 0;
    public static int textRight = rightEdge + dialogWidth;
    public static int lineHeight = 1;
    public static boolean showText = false;
    public static boolean slideMode = false;
    public static boolean soundStruckOut = false;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelLeft;
    public static int panelTop;
    static byte actionLevel;
    private int frameOffset;
    private boolean animDone = false;
    private static int waitCount = 0;
    public static int animStep = 0;
    /**
     * Number of animate calls a non-persistent box stays still before it leaves.
     */
    private static int waitLimit = 15;
    private static int stepLimit;
    public static int stepTarget;
    public static boolean dialogActive = false;
    public static int triviaScore = 0;
    public static int racingScore = 0;
    public static int actionScore = 0;

    public GameHud() {
        painter = new ClipDrawer(screenWidth, screenHeight);
        frameTimer = new FrameTimer();
        screen = GameScreen.instance;
    }

    /**
     * Takes the remainder of the absolute random value by bound, so bound must not be zero.
     */
    public static int nextRandom(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * The remainder is taken before Math.abs, so the result lies between min and max inclusive:
     * for min 3 and max 5 the remainder is -2..2, its absolute value is 0..2, and adding 3 gives
     * 3..5.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Restarts the slide-in, then centres a full-width, half-height panel: a 240x320 screen gives
     * a 240x160 panel at left 0 and top 80.
     */
    public final void reset() {
        resetAnimation();
        panelWidth = screenWidth;
        panelHeight = screenHeight >> 1;
        panelLeft = (screenWidth - panelWidth) / 2;
        panelTop = (screenHeight - panelHeight) / 2;
    }

    public final void drawSlide(Graphics graphics, SpriteImage image, int offset, int y) {
        // Outside slideMode the two edges sit offset pixels either side of the centre, and midX
        // matches rightEdge: width 240 with offset 30 gives leftEdge 150, rightEdge 90 and a
        // 60-pixel line.
        if (!slideMode) {
            leftEdge = (screenWidth >> 1) + offset;
            rightEdge = (screenWidth >> 1) - offset;
            midX = (screenWidth >> 1) - offset;
        } else {
            // In slideMode rightEdge sits 24 pixels left of leftEdge, and midX keeps the value
            // from the last call made outside slideMode.
            leftEdge = (screenWidth >> 1) + offset;
            rightEdge = (screenWidth >> 1) + offset - 24;
        }
        if (!cursorSliding) {
            ClipDrawer.drawRegion(graphics, image, leftEdge, y, 0, 0, image.width, image.height, 0);
            painter.drawWithAlpha(graphics, midX, y + screen.getFontHeight() / 2 + lineHeight, leftEdge - rightEdge, lineHeight, fillColor, true);
            return;
        }
        // While the cursor slides, a shadow strip dialogWidth wide runs from rightEdge with the
        // image drawn at its end, and that end moves dialogStep pixels on each call.
        painter.drawWithAlpha(graphics, midX, y + screen.getFontHeight() / 2 + lineHeight, leftEdge - midX, lineHeight, fillColor, true);
        if (!slideMode) {
            painter.drawWithAlpha(graphics, rightEdge, y, dialogWidth, lineHeight, shadowColor, true);
            ClipDrawer.drawRegion(graphics, image, rightEdge + dialogWidth, y, 0, 0, image.width, image.height, 0);
            dialogWidth += dialogStep;
            textRight = rightEdge + dialogWidth;
            return;
        }
        if (!showText) {
            painter.drawWithAlpha(graphics, rightEdge, y, dialogWidth, lineHeight, shadowColor, true);
        }
        ClipDrawer.drawRegion(graphics, image, rightEdge + dialogWidth, y, 0, 0, image.width, image.height, 0);
        dialogWidth += dialogStep;
        // textRight records where the strip ends, and once it passes 10 pixels before leftEdge the
        // soundStruckOut flag is cleared.
        if ((textRight = rightEdge + dialogWidth) > leftEdge - 10) {
            soundStruckOut = false;
        }
    }

    /**
     * Both boxes get the width of string 19 plus 4 and the font height plus 4. A side is skipped
     * when its label matches string 18, ignoring case. Each box is filled with borderColor,
     * outlined in outerColor, and its label is centred using anchor 17 (HCENTER | TOP).
     */
    public final void drawNameTags(Graphics graphics, String left, String right) {
        screen.setFont(GameScreen.menuFont);
        // Widens the clip to the whole screen so the bottom corner boxes are not cut by a clip
        // left from earlier drawing.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int keyWidth = screen.stringWidth(GameScreen.strings.getString(19)) + 4;
        int keyHeight = screen.getFontHeight() + 4;
        if (!left.equalsIgnoreCase(GameScreen.strings.getString(18))) {
            painter.drawWithAlpha(graphics, 0, screenHeight - keyHeight - 1, keyWidth, keyHeight, borderColor, true);
            painter.drawWithAlpha(graphics, 0, screenHeight - keyHeight - 1, keyWidth, keyHeight, outerColor, false);
            GameScreen.instance.drawString(graphics, left, keyWidth >> 1, screenHeight - keyHeight + 2, 17);
        }
        if (!right.equalsIgnoreCase(GameScreen.strings.getString(18))) {
            painter.drawWithAlpha(graphics, screenWidth - keyWidth - 1, screenHeight - keyHeight - 1, keyWidth, keyHeight, borderColor, true);
            painter.drawWithAlpha(graphics, screenWidth - keyWidth - 1, screenHeight - keyHeight - 1, keyWidth, keyHeight, outerColor, false);
            GameScreen.instance.drawString(graphics, right, screenWidth - (keyWidth >> 1), screenHeight - keyHeight + 2, 17);
        }
    }

    /**
     * Wraps the text to the screen width minus both border totals, then sizes the box to the
     * number of lines times the font height plus 40, centred vertically: with a 12-pixel font and
     * 3 lines, the box is 76 high and starts at 122 on a 320-high screen.
     */
    public final void drawDialog(Graphics graphics, String text, String left, String right, int background, int lineColor, int edgeColor, boolean persistent) {
        screen.setFont(GameScreen.menuFont);
        GameScreen.textRenderer.layout(text, screenWidth - (borderTotal << 1));
        int boxHeight = screen.getFontHeight() * GameScreen.textRenderer.getLineCount() + 40;
        int boxTop = screenHeight - boxHeight >> 1;
        painter.drawWithAlpha(graphics, frameOffset, boxTop, screenWidth, boxHeight, background, true);
        // Each ring is one pixel further in on every side, so the edgeColor rings fill the outer
        // borderInset pixels and the lineColor rings sit just inside them.
        for (int n = 0; n < borderInset; n++) {
            painter.drawWithAlpha(graphics, frameOffset + n, boxTop + n, screenWidth - (n << 1), boxHeight - (n << 1), edgeColor, false);
        }
        for (int n = 0; n < borderThickness; n++) {
            painter.drawWithAlpha(graphics, frameOffset + borderInset + n, boxTop + borderInset + n, screenWidth - (n + borderInset << 1), boxHeight - (n + borderInset << 1), lineColor, false);
        }
        // The text is offset by frameOffset, so it moves with the box during the slide.
        GameScreen.textRenderer.paint(graphics, frameOffset + (screenWidth - GameScreen.textRenderer.getWidth() >> 1), screenHeight - screen.getFontHeight() * GameScreen.textRenderer.getLineCount() >> 1, 17);
        drawNameTags(graphics, left, right);
        animate(persistent);
    }

    /**
     * Uses the same frame as drawDialog with a caller-chosen height and no text, and the box
     * always stays on screen once it arrives.
     */
    public final void drawPanel(Graphics graphics, int height, String left, String right, int background, int lineColor, int edgeColor) {
        int top = screenHeight - height >> 1;
        painter.drawWithAlpha(graphics, frameOffset, top, screenWidth, height, background, true);
        for (int n = 0; n < borderInset; n++) {
            painter.drawWithAlpha(graphics, frameOffset + n, top + n, screenWidth - (n << 1), height - (n << 1), edgeColor, false);
        }
        for (int n = 0; n < borderThickness; n++) {
            painter.drawWithAlpha(graphics, frameOffset + borderInset + n, top + borderInset + n, screenWidth - (n + borderInset << 1), height - (n + borderInset << 1), lineColor, false);
        }
        drawNameTags(graphics, left, right);
        animate(true);
    }

    // Slides the box in, holds it, and slides it out again unless it is persistent
    private void animate(boolean persistent) {
        // dialogActive is set on every call and is cleared only when a persistent box is already
        // in place.
        dialogActive = true;
        // Starting from screenWidth, each step moves the box left by 2*(screenWidth/8), so on a
        // 240-wide screen it reaches 0 after the stepTarget of 4 steps (240, 180, 120, 60, 0).
        if (animStep != stepTarget && !animDone) {
            frameOffset -= 2 * (screenWidth / 8);
            animStep++;
        }
        if (animStep == stepTarget) {
            if (dialogActive && animDone && persistent) {
                dialogActive = false;
            }
            animDone = true;
            // Snaps to 0 so that rounding in screenWidth/8 cannot leave the box off the edge.
            frameOffset = 0;
            // A non-persistent box holds for waitLimit calls. It then steps past the target and
            // keeps moving left until stepLimit, where resetAnimation puts it back off the right
            // edge.
            if (!persistent && ++waitCount >= waitLimit) {
                animDone = false;
                animStep++;
            }
        }
        if (animStep >= stepLimit) {
            resetAnimation();
        }
    }

    /**
     * Places the box one screen width to the right, with 4 steps to arrive out of 8 in total.
     */
    public final void resetAnimation() {
        frameOffset = screenWidth;
        animDone = false;
        stepLimit = 8;
        stepTarget = 4;
        waitCount = 0;
        animStep = 0;
        dialogActive = false;
    }

    /**
     * Draws the same frame at x 0 in fixed colours, with no slide animation.
     */
    public final void drawFrame(Graphics graphics, int height, String left, String right) {
        int top = screenHeight - height >> 1;
        painter.drawWithAlpha(graphics, 0, top, screenWidth, height, borderColor, true);
        for (int n = 0; n < borderInset; n++) {
            painter.drawWithAlpha(graphics, n, top + n, screenWidth - (n << 1), height - (n << 1), innerColor, false);
        }
        for (int n = 0; n < borderThickness; n++) {
            painter.drawWithAlpha(graphics, 0 + borderInset + n, top + borderInset + n, screenWidth - (n + borderInset << 1), height - (n + borderInset << 1), outerColor, false);
        }
        drawNameTags(graphics, left, right);
    }

    /**
     * Reads from the start of the record in the same order saveScores writes (trivia, racing,
     * action). If no record is returned, the scores keep their current values.
     */
    public static void loadScores() {
        Engine.readPos = 0;
        if ((Engine.readBuffer = Engine.loadRecord()) != null) {
            triviaScore = Engine.readInt();
            racingScore = Engine.readInt();
            actionScore = Engine.readInt();
        }
        System.out.println("levelCompletedTrivia" + triviaScore);
        System.out.println("levelCompletedRacing" + racingScore);
    }

    public static void saveScores() {
        Engine.writePos = 0;
        // A fresh buffer with writePos at 0 means the three ints are always written from the
        // start, and the whole buffer is passed to saveRecord.
        Engine.writeBuffer = new byte[512];
        Engine.writeInt(triviaScore);
        Engine.writeInt(racingScore);
        Engine.writeInt(actionScore);
        Engine.saveRecord(Engine.writeBuffer);
        System.out.println("levelCompletedTrivia_saveeeeeeee" + triviaScore);
        System.out.println("levelCompletedRacing_saeeeeeeeee" + racingScore);
    }

    /**
     * Fills three nested rectangles, each inset inside the last, inside the panel bounds set by
     * reset, so the earlier fills show as rings: a 240x160 panel gives fills of 240x160, 236x156
     * and 232x152.
     */
    public static void drawBorder(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        painter.drawWithAlpha(graphics, panelLeft, panelTop, panelWidth, panelHeight, innerColor, true);
        painter.drawWithAlpha(graphics, panelLeft + borderInset, panelTop + borderInset, panelWidth - (borderInset << 1), panelHeight - (borderInset << 1), outerColor, true);
        painter.drawWithAlpha(graphics, panelLeft + borderInset + borderThickness, panelTop + borderInset + borderThickness, panelWidth - (borderInset + borderThickness << 1), panelHeight - (borderInset + borderThickness << 1), borderColor, true);
    }
}
