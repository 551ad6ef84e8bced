/*
 * Runs a whole small game inside one scene: resource loading, an intro logo, a language grid, a
 * sound prompt, menus, help and about pages, exit and quit prompts, a two-paddle falling-block
 * game and a staged score screen. The current screen is the pair screenState/screenSub.
 * changeState and changeStateWithFade store a pending pair and start exit slides, and update calls
 * enterState to apply the pair once every exit slide has ended. render draws from the same fields
 * and also starts the entry slides, which update then moves. handleKey reads soft keys from its
 * argument and directions from InputManager.
 */
package app.scene;

import core.GameHost;
import core.GameSettings;
import core.MidletHolder;
import core.MusicTracks;
import core.ResourceLoader;

import engine.InputManager;
import util.ParticleSystem;
import engine.RandomUtil;
import engine.Rect;
import engine.TextWrapper;

import gfx.BitmapFont;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.BundleManager;

/**
 * show must run before the first update or render that reaches a game state, because it creates
 * the two particle emitters. State 0.0 must run before everything else, because it fills every
 * font, image and sprite field that later states use.
 */
public final class GameScreen implements Scene { // Game Screen
    private GameHost host;
    private BitmapFont font; // regular text
    private BitmapFont smallFont; // small text
    private BitmapFont scoreFont; // score
    private ParticleSystem leftEmitter;
    private ParticleSystem rightEmitter;
    /**
     * Shared by all instances. enterState copies it into introTimer on entering 0.2, and update
     * subtracts the elapsed milliseconds from introTimer, so the logo stays about three seconds
     * unless a key shortens it.
     */
    private static int introDelay = 3000; // intro: how long the logo stays on screen
    private int introTimer; // intro: timer
    /**
     * Slot i of the language grid is painted with menuSprite frame menuFrameOrder[i], while the
     * code applied for slot i is languageCodes[i]; the two arrays must stay aligned slot by slot.
     */
    private int[] menuFrameOrder = {5, 4, 1, 0, 3, 2}; // language menu: banner frame order
    private String[] languageCodes = {"en", "de", "fr", "it", "es", "pt"}; // language menu: language codes
    /**
     * Filled row-major in state 0.1: even slots are the left column and odd slots the right
     * column, so slot index = row * 2 + column, which moveHorizontal relies on.
     */
    private Rect[] menuButtonRects = new Rect[6]; // language menu: banner positions
    private int selectedIndex; // language menu: cursor index
    /**
     * Plain 0xRRGGBB values; spawnSparks picks the left or right table by the paddle the spark
     * belongs to, with an occasional white spark instead.
     */
    private int[] sparkColorsLeft = {0xff1315, 0xc5100f, 0xa90e0d}; // colors for the left paddle sparks
    private int[] sparkColorsRight = {0x1294fe, 0x0e7afc, 0x1056c9}; // colors for the right paddle sparks
    /**
     * spawnParticles draws a random index up to 5 into these four-entry tables; any index past the
     * last entry falls back to entry 0, so the first color turns up more often than the others.
     */
    private int[] burstColors = {0xffff00, 0xf4de00, 0xecd700, 0xc8b400}; // main colors for the burst effect
    private int[] burstColorsAlt = {0xb14c15, 0xad5c2c, 0xb26739, 0xb28261}; // alternate colors for the burst effect
    private Image logoImage; // logo
    private Image bannerImage; // banner
    private Image groundTile; // background ground
    private Image menuButtonImage; // typical button frame
    private Image altButtonImage; // alternate button frame
    private Image footerImage; // footer area
    private Image centerBadgeImage; // middle banner
    private Image barImage; // bar (footer and score)
    private Image tileImage; // background
    private Image blockImage; // black block
    private Image blockImageAlt; // alternate (white) block
    private Sprite menuSprite; // options banner
    private Sprite sideArrowSprite; // arrow banner
    private Sprite iconSprite; // icons
    private Sprite leftBannerSprite; // large type banner
    private Sprite rightBannerSprite; // wide type banner
    private Sprite centerBannerSprite; // medium type banner
    private Sprite paddleSprite; // paddle
    private Sprite markerSprite; // score icon
    private Sprite pointerSprite; // arrow
    private TextWrapper mainText; // game texts
    private TextWrapper hintText; // hint texts
    private Rect[] menuItemRects; // main menu: positions
    private Rect[] subMenuRects; // pause menu: positions
    private Rect[] arrowRects = new Rect[2]; // scroll arrow positions
    private Rect[] paddleRects = new Rect[2]; // paddle positions
    /**
     * Hitboxes of the ten recycled left-side blocks. Each one is the block image shrunk by its
     * insets and foot, and render adds the insets back when it draws the image.
     */
    private Rect[] leftObstacleRects = new Rect[10]; // left-side (black/white): elemento de scroll
    private Rect[] rightObstacleRects = new Rect[10]; // right-side (black/white): elemento de scroll
    private Rect titleRect; // title: common position
    private Rect textRect; // text: common position
    private Rect panelRect; // panel: common position
    private int paddleOffsetX = 0;
    private int paddleOffsetY = 0;
    private int bottomMargin = 0;
    private int blockInsetX = 0;
    private int blockInsetY = 0;
    private int blockFootY = 4;
    private int altBlockInsetX = 0;
    private int altBlockInsetY = 0;
    private int altBlockFootY = 12;
    private int laneWidth = 0;
    private int laneHeight = 0;
    private int scrollSpeed = 0; // scrolling: general scroll speed
    private int extraSpeed = 0; // scrolling: scroll speed increase
    private int currentSpeed = 0; // scrolling: actual display speed
    private int tileRows = 0; // background: number of vertical rows
    private int scrollRange = 0; // background: scroll delta
    private int bgScrollA = 0; // background: first image scroll
    private int bgScrollB = 0; // background: second image scroll
    /**
     * Index 0 is the distance from the screen center to the outer lanes, index 1 the distance to
     * the inner lanes. They are chosen in state 0.1 from the ground tile size.
     */
    private int[] paddleHalfWidths = new int[2]; // scrolling: lane offsets from the screen center
    /**
     * Lanes 0 and 1 belong to the left paddle and lanes 2 and 3 to the right paddle; index 0 is
     * the leftmost lane and index 3 the rightmost.
     */
    private int[] laneCenters = new int[4]; // scrolling: horizontal positions
    /**
     * Each entry is 0 or 1 within its own side; the right paddle adds 2 to reach laneCenters.
     */
    private int[] paddleLaneIndex = new int[2]; // scrolling: current position
    private int[] paddleTargetX = new int[2]; // scrolling: target position
    /**
     * 0 means a block that must be caught (drawn with blockImage); 1 means a block that must not
     * touch the paddle (drawn with blockImageAlt). The kind decides both the hitbox size and the
     * collision rule.
     */
    private int[] leftObstacleKinds = new int[10]; // scrolling: left type of block (black/white)
    private int[] rightObstacleKinds = new int[10]; // scrolling: right type of block (black/white)
    /**
     * Moves down with the blocks every frame, so the next recycled block is placed relative to the
     * most recently placed one and not to a fixed screen row.
     */
    private int leftScrollY = 0; // scrolling: vertical spawn position (left)
    private int rightScrollY = 0; // scrolling: vertical spawn position (right)
    private int obstacleSpacing = 0; // scrolling: minimum Y distance between blocks
    /**
     * -1 means no block is highlighted. A collision sets the index and the blinking branch hides
     * that block on its off phases; the index stays set until a new game clears it.
     */
    private int highlightLeft = -1; // highlight effect: index of the highlighted left block
    private int highlightRight = -1; // highlight effect: index of the highlighted right block
    /**
     * Milliseconds inside the current 314 ms blink half-cycle; holdTimer counts the full 2200 ms
     * before the score screen takes over.
     */
    private int blinkPhase = 0; // highlight effect: position inside the current blink cycle
    private int holdTimer = 0; // highlight effect: timer
    /**
     * Starts at -panelHeight, which is fully above the screen, and rests at panelTopLimit. Update
     * moves it while panelSlidingIn or panelSlidingOut is set.
     */
    private int panelY; // overlay animation: current position
    private int panelTopLimit; // overlay animation: resting position
    private int panelHeight; // overlay animation: height
    private int contentTop; // overlay content: y position
    private int listTop; // overlay content: y position for text box
    private int contentBottom; // overlay content: height
    private int listHeight; // overlay content: height for text box
    private int panelWidth; // overlay content: width
    private int titleHeight; // title text: height
    private int titleTextTop; // title text: y position
    private int bannerWidth; // overlay content: width
    private int panelTextHeight; // overlay content: height
    private int tagWidth; // main banner: width
    private int badgeHeight; // main banner: height
    private int optionAreaHeight; // options banner: height
    private int scoreAreaHeight; // score: banner height
    private int altButtonWidth; // alternate button frame: width
    private String startLabel;
    private String aboutLabel;
    private String helpLabel;
    private String soundOnLabel;
    private String soundOffLabel;
    private String quitLabel;
    private String gameOverLabel;
    private String scoreLabel;
    private String bestScoreLabel;
    private String playAgainLabel;
    private String[] menuLabels;
    private String[] subMenuLabels;
    private boolean flashPending = false; // collision effect
    private boolean loading = false; // loading
    private boolean timedOut = false; // game: gameplay over?
    private boolean waitingStart = true; // game: start gameplay?
    private boolean blinkingSelect = false; // blink flag for the hit block
    private boolean blinkVisible = true; // highlight effect: block is visible?
    /**
     * Together with screenSub this selects the branch taken in update, render and handleKey: 0 is
     * the splash family, 1 the menu family and 2 the game family.
     */
    private int screenState; // screen state
    private int screenSub; // screen sub state
    private int cursorIndex = 0; // cursor index
    private int wobbleDir;
    private int wobbleOffset; // language menu: wobble offset
    private int wobbleStep;
    private int wobbleFrame = 0; // language menu: wobble frame
    /**
     * score is the real count used for records; displayScore only counts up toward it during the
     * staged score screen.
     */
    private int score; // game: overall score
    private int displayScore;
    private int bestScore; // score: top value
    /**
     * Reveal step of the score screen, from 0 to 5: step 2 shows the score, step 3 the best score,
     * and step 5 the play-again text, the footer bars and key handling.
     */
    private int level = 0;
    private int levelTimer = 0;
    private int scrollOffset = 0; // scroll: offset
    private int scrollMax = 0;
    private int visibleLines = 1;
    /**
     * Number of wrapped lines in hintText, set in enterState for the start hint; render uses it to
     * center those lines in titleRect.
     */
    private int lineCount = 1; // hint text lines count
    /**
     * Set while a state change waits for exit slides. While it is set the spawn counter and every
     * entry slide are frozen, and changeState ignores further requests.
     */
    private boolean transitioning = false; // used by sliding to flag we're transitioning between states
    /**
     * Blocks menu input and slide animations for a short time after a fade-style change; fadeTimer
     * is set to 1, so it normally lasts two update calls.
     */
    private boolean fading = false; // screen transition
    private boolean newGameRequested = false; // start a new game after the transition
    private boolean toggleSound = false; // music flag
    private boolean panelSlidingIn = false; // overlay animation: panel slide-in
    private boolean panelSlidingOut = false; // overlay animation: panel slide-out
    private boolean titleSlidingIn = false; // title animation: sliding-in
    private boolean titleSlidingOut = false; // title animation: sliding-out
    private boolean barSlidingIn = false; // score bar animation: sliding-in
    private boolean barSlidingOut = false; // score bar animation: sliding-out
    /**
     * The footer bars use two flags each: Filling asks the bar to slide on screen (set by
     * drawLeftBar/drawRightBar), and Animating makes it slide off (set by updateLeftBar).
     * Animating wins when both are set.
     */
    private boolean leftBarFilling = false; // footers: left pin
    private boolean leftBarAnimating = false; // footers: left pin
    private boolean rightBarFilling = false; // footers: right pin
    private boolean rightBarAnimating = false; // footers: right pin
    /**
     * While set, the running game logic in state 2.0 is skipped. changeState, changeStateWithFade,
     * hide and dispose set it; entering 2.0 and the start key clear it.
     */
    private boolean needsRefresh = true;
    private int paddleRestY = 0; // pads: stationary height
    private int fadeTimer = 0; // fade timer
    private int pendingState = 0; // new screen state
    private int pendingSub = 0; // new screen sub state
    private int scrollStep = 1; // arrow shake: step
    private int scrollDir = 1; // arrow shake: direction
    private int shakeOffset = 0; // arrow shake: offset
    private int barY = 0; // score bar position
    private int barRestY = 0; // score bar resting position
    private int spawnTimer = 0; // spawn timer
    /**
     * -1 means no staggered item is visible yet. Item idx is drawn once spawnedCount >= idx, and
     * "all shown" means spawnedCount == targetCount, which comes one interval after the last item
     * (index targetCount-1) appears.
     */
    private int spawnedCount = -1; // number of shown elements
    private int targetCount = 0; // number of elements to show
    private int leftBarWidth = 0;
    private int rightBarWidth = 0;
    private int moveDelta = 0;
    private int paddleMoveStep = 0;
    private int laneStep = 0;
    private int bgDrawX = 0; // background: X position
    private int bgTileHeight = 0; // background: height
    private int textX = 0; // text drawing: common X position
    private int textY = 0; // text drawing: common Y position
    private int tileW = 0; // background tiles: width
    private int tileH = 0; // background tiles: height
    private int tilesX = 0; // background tiles: number on horizontal axis
    private int tilesY = 0; // background tiles: number on vertical axis
    /**
     * The score box fields are computed lazily on the first running frame, using 0 as "not
     * computed yet"; scoreBoxY is recomputed every frame because it follows barY.
     */
    private int scoreBoxWidth = 0; // score: canvas: width
    private int scoreBoxX = 0; // score: canvas: X position
    private int scoreBoxY = 0; // score: canvas: Y position
    private String scoreText = ""; // score: text
    private int scoreTextWidth = 0; // score: text: width
    private int scoreDigitsWidth = 0; // score: digits: width
    private int scoreTextX = 0; // score: canvas: score position
    /**
     * Wall-clock times of the last lane switch per paddle, used to allow at most one switch per
     * 100 ms for each side separately.
     */
    private long lastLeftTap = 0L; // last time the player moved the left pad
    private long lastRightTap = 0L; // last time the player moved the right pad

    public GameScreen(GameHost host) {
        this.host = host; // game's reference
    }
    // updates the content
    public final void update(long delta) {
        // The early return also skips host.repaint at the end, so nothing is redrawn from this
        // method while the host reports a pause.
        if (this.host.isPaused()) {
            return; // nothing to update while the host is paused
        }
        // Everything below, including the repaint request, is skipped while loading is set.
        if (!loading) { // if we are in loading state, skip the frame update
            // Slides are frozen during a fade, so the exit slides queued by changeStateWithFade
            // only start moving once fading ends.
            if (!fading) { // slide animations
                if (footerImage != null) { // check if the left & right bars should be animated
                    // Exit has priority: while either bar is marked for hiding, no bar slides in,
                    // even one whose Filling flag is still set.
                    if (leftBarAnimating || rightBarAnimating) { // sliding out
                        if (leftBarWidth != footerImage.getWidth()) {
                            // The exit step is 1.5 times scrollSpeed; with scrollSpeed 10 and a
                            // footer 60 px wide the bar moves 15 px per frame and is hidden after
                            // four frames, with a fifth frame clearing the flags.
                            leftBarWidth += scrollSpeed + (scrollSpeed >> 1); // advance the horizontal offset by the scroll speed plus its half
                            if (leftBarWidth >= footerImage.getWidth()) {
                                leftBarWidth = footerImage.getWidth(); // bar completely hidden
                            }
                        } else {
                            // The flags are cleared only on the frame after the width reaches
                            // full, so the transition check in this same update still sees the bar
                            // as animating for one more frame.
                            leftBarAnimating = false; // finished hiding the bar
                            leftBarFilling = false;
                        }
                        if (rightBarWidth != footerImage.getWidth()) {
                            rightBarWidth += scrollSpeed + (scrollSpeed >> 1); // advance the horizontal offset by the scroll speed plus its half
                            if (rightBarWidth >= footerImage.getWidth()) {
                                rightBarWidth = footerImage.getWidth();
                            }
                        } else {
                            rightBarAnimating = false; // finished hiding the bar
                            rightBarFilling = false;
                        }
                    } else if (leftBarFilling || leftBarFilling == false && rightBarFilling) {
                        // Entry waits for any pending transition to finish; on the score screen
                        // (2.1) it also waits until level reaches 5, so the bars appear only after
                        // the whole result has been revealed.
                        if (!transitioning && (screenState != 2 || screenSub != 1 || level >= 5)) { // sliding in
                            if (leftBarFilling && leftBarWidth != 0) {
                                // Entry moves at plain scrollSpeed, slower than the 1.5x exit;
                                // leftBarWidth 0 means the bar is fully on screen.
                                leftBarWidth -= scrollSpeed;
                                if (leftBarWidth <= 0) {
                                    leftBarWidth = 0; // bar completely shown
                                }
                            }
                            if (rightBarFilling && rightBarWidth != 0) {
                                rightBarWidth -= scrollSpeed;
                                if (rightBarWidth <= 0) {
                                    rightBarWidth = 0;
                                }
                            }
                        }
                    }
                } else {
                    if (rightBarAnimating) {
                        rightBarAnimating = false; // there isn't any bar to fill
                    }
                    if (rightBarFilling) {
                        rightBarFilling = false; // there isn't any bar to fill
                    }
                }
                // The panel leaves at three times scrollSpeed and enters at twice scrollSpeed;
                // with scrollSpeed 10 and panelHeight 100 it leaves in four frames and needs about
                // five to come down to a rest of 6.
                if (panelSlidingOut) { // exit effects
                    if (panelY != -panelHeight) { // update
                        panelY -= (scrollSpeed << 1) + scrollSpeed;
                        if (panelY <= -panelHeight) {
                            panelY = -panelHeight; // complete: the panel is completely out of the canvas
                        }
                    } else {
                        panelSlidingOut = false; // finished sliding
                        panelSlidingIn = false;
                    }
                } else if (panelSlidingIn) {
                    // Entry waits for the transition so the new screen's panel only comes down
                    // after the old content has left.
                    if (!transitioning) {
                        if (panelY != panelTopLimit) { // update
                            panelY += scrollSpeed << 1;
                            if (panelY >= panelTopLimit) {
                                panelY = panelTopLimit; // complete: the panel is at the predefined height
                            }
                        } else {
                            panelSlidingIn = false; // finished sliding
                        }
                    }
                }
                if (titleRect != null) {
                    if (titleSlidingOut) {
                        // titleRect.height can change between screens (start hint, text blocks),
                        // so the hidden position is always computed from the current height.
                        if (titleRect.y != -titleRect.height) { // update
                            titleRect.y -= scrollSpeed + (scrollSpeed >> 1); // move upwards out of the canvas
                            if (titleRect.y <= -titleRect.height) {
                                titleRect.y = -titleRect.height; // complete: the title is completely out of the canvas
                            }
                        } else {
                            titleSlidingOut = false; // finished sliding
                            titleSlidingIn = false;
                        }
                    } else if (titleSlidingIn) {
                        if (!transitioning) {
                            if (titleRect.y != panelTopLimit) { // update
                                // The title comes down at scrollSpeed and rests at panelTopLimit,
                                // the same line as the panel.
                                titleRect.y += scrollSpeed; // move down
                                if (titleRect.y >= panelTopLimit) {
                                    titleRect.y = panelTopLimit; // complete: the title is at the predefined height
                                }
                            } else {
                                titleSlidingIn = false; // finished sliding
                            }
                        }
                    }
                } else {
                    if (titleSlidingOut) {
                        titleSlidingOut = false; // title doesn't exist
                    }
                    if (titleSlidingIn) {
                        titleSlidingIn = false;
                    }
                }
                if (barImage != null) {
                    if (barSlidingOut) { // score bar: exit effects
                        // barImage here is the top score bar; its hidden position is one full
                        // image height above the screen.
                        if (barY != -barImage.getHeight()) { // update
                            barY -= scrollSpeed + (scrollSpeed >> 1); // move upwards
                            if (barY <= -barImage.getHeight()) {
                                barY = -barImage.getHeight(); // complete: the bar is completely out of the canvas
                            }
                        } else {
                            barSlidingOut = false; // finished sliding
                            barSlidingIn = false;
                        }
                    } else if (barSlidingIn) { // score bar: enter effects
                        if (!transitioning) {
                            if (barY != barRestY) { // update
                                // The entry step is three quarters of scrollSpeed: with
                                // scrollSpeed 10 the step is 10 - 2 = 8 px per frame.
                                barY += scrollSpeed - (scrollSpeed >> 2); // move down
                                if (barY >= barRestY) {
                                    barY = barRestY; // complete: the bar is at the predefined height
                                }
                            } else {
                                barSlidingIn = false; // finished sliding
                            }
                        }
                    }
                } else {
                    if (barSlidingIn) {
                        barSlidingIn = false; // bar doesn't exist
                    }
                    if (barSlidingOut) {
                        barSlidingOut = false;
                    }
                }
            }
            // The staggered reveal counter does not advance while a state change is pending.
            if (!transitioning) { // content updates
                // Splash items (the six language slots) appear every 20 ms; all other screens use
                // 50 ms.
                int interval = screenState == 0 ? 20 : 50; // spawn time for each element in ms
                boolean canCount = false; // check if the spawn operation is permitted right now
                // Counting starts only once the panel, title and top bar have finished sliding in,
                // so items appear after their frame has arrived; the footer bars are not waited
                // for.
                if (!panelSlidingIn && !titleSlidingIn && !barSlidingIn) {
                    canCount = true;
                }
                if (canCount && spawnedCount < targetCount) { // update the time
                    spawnTimer += delta; // advance the time
                    // Subtracting the interval keeps leftover time, but at most one item appears
                    // per update: with interval 50 and a 120 ms frame the timer drops to 70, and
                    // the next frame spawns again without waiting.
                    if (spawnTimer >= interval) { // evaluate if each interval has elapsed
                        spawnTimer -= interval;
                        spawnedCount++; // "spawn"
                        // Guards the limit checked by render's "all shown" tests, which expect an
                        // exact match with targetCount.
                        if (spawnedCount > targetCount) {
                            spawnedCount = targetCount; // prevent the spawn counter from exceeding the limit
                        }
                    }
                }
            }
            switch (screenState) { // update
                case 0://init
                {
                    switch (screenSub) {
                        // All resources load synchronously in one frame. changeState switches
                        // straight to 0.1, because in state 0 it calls enterState directly without
                        // animations.
                        case 0: { // state 0.0: Loading resources
                            loading = true;
                            // The same index arrays are passed to the loader and then read back
                            // from its fonts, images and sprites arrays; a changed index must
                            // change in both places.
                            ResourceLoader.loadFonts(new int[]{0, 1, 2});
                            font = ResourceLoader.fonts[0];
                            smallFont = ResourceLoader.fonts[1];
                            scoreFont = ResourceLoader.fonts[2];
                            ResourceLoader.loadImages(new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
                            logoImage = ResourceLoader.images[2];
                            bannerImage = ResourceLoader.images[3];
                            groundTile = ResourceLoader.images[4];
                            menuButtonImage = ResourceLoader.images[5];
                            altButtonImage = ResourceLoader.images[6];
                            footerImage = ResourceLoader.images[7];
                            centerBadgeImage = ResourceLoader.images[8];
                            barImage = ResourceLoader.images[9];
                            tileImage = ResourceLoader.images[10];
                            blockImage = ResourceLoader.images[11];
                            blockImageAlt = ResourceLoader.images[12];
                            ResourceLoader.loadSprites(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
                            menuSprite = ResourceLoader.sprites[0];
                            sideArrowSprite = ResourceLoader.sprites[1];
                            iconSprite = ResourceLoader.sprites[2];
                            leftBannerSprite = ResourceLoader.sprites[3];
                            rightBannerSprite = ResourceLoader.sprites[4];
                            centerBannerSprite = ResourceLoader.sprites[5];
                            paddleSprite = ResourceLoader.sprites[6];
                            markerSprite = ResourceLoader.sprites[7];
                            pointerSprite = ResourceLoader.sprites[8];
                            changeState(0, 1); // enter state 0.1
                            loading = false;
                            break;
                        }
                        case 1: { // state 0.1: Loading data
                            loading = true;
                            selectedIndex = 0;
                            // Lays out a two-column, three-row grid: with width 240 and a sprite
                            // 60 px wide, gap = (240 - 120) / 3 = 40 and the columns start at 40
                            // and 140. With height 320, footer 20 and sprite height 40, top = (320
                            // - 20 - 120) / 4 = 45 and the rows start at 45, 130 and 215.
                            int gap = (GameHost.screenWidth - ((menuSprite.getWidth()) << 1)) / 3; // general horizontal offset
                            int top = (GameHost.screenHeight - footerImage.getHeight() - ((menuSprite.getHeight()) * 3)) / 4; // general vertical offset
                            int slot = 0;
                            for (int row = 0; row < 3; row++) { // iterate through the number of rows
                                int rowY = top + row * ((menuSprite.getHeight()) + top); // distribution by row
                                menuButtonRects[slot] = new Rect(gap, rowY, (menuSprite.getWidth()), (menuSprite.getHeight())); // first column
                                menuButtonRects[slot+1] = new Rect((gap << 1) + (menuSprite.getWidth()), rowY, (menuSprite.getWidth()), (menuSprite.getHeight())); // second column
                                slot += 2;
                            }
                            // The resting top is one eighth of the banner height, one
                            // thirty-second on screens up to 160 tall and one sixteenth up to 224,
                            // but at least 1 px. A 100 px banner on a 220 px screen rests at y 6.
                            panelHeight = bannerImage.getHeight(); // overlay banner: height set according to the banner
                            panelTopLimit = panelHeight >> 3; // overlay banner: default height
                            if (GameHost.screenHeight <= 160) {
                                panelTopLimit = panelHeight >> 5; // very small screens
                            } else if (GameHost.screenHeight <= 224) {
                                panelTopLimit = panelHeight >> 4; // small screens
                            }
                            if (panelTopLimit < 1) {
                                panelTopLimit = 1;
                            }
                            // The banner starts fully above the screen, and render's drawBanner
                            // later triggers the slide-in.
                            panelY = -panelHeight; // overlay banner: starting position
                            panelTextHeight = menuButtonImage.getHeight();
                            int arrowWidth = altButtonImage.getWidth();
                            // Title and text blocks share the alternate button width and are
                            // centered horizontally. The title starts at the resting line but is
                            // moved off screen by resetTitle below, so it slides in when first
                            // drawn.
                            titleRect = new Rect((GameHost.screenWidth >> 1) - (arrowWidth >> 1), panelTopLimit, arrowWidth, panelTextHeight); // title banner
                            int textRectY = (GameHost.screenHeight >> 1) - (panelTextHeight >> 1); // centered vertically
                            textRect = new Rect((GameHost.screenWidth >> 1) - (arrowWidth >> 1), textRectY, arrowWidth, panelTextHeight); // text banner
                            int paddleWidth = paddleSprite.getWidth(); // paddle image
                            tagWidth = centerBannerSprite.getWidth();
                            // badgeHeight is the center badge image height plus the paddle sprite
                            // width; it sizes the frame behind the badge on the start overlay.
                            badgeHeight = centerBadgeImage.getHeight() + paddleWidth;
                            // Despite the name, these thresholds are compared with the screen
                            // height. The first threshold not above the height picks the speed: a
                            // height of 320 gives tier 6 and speed 9, and a height of 300 gives
                            // tier 7 and speed 8. The trailing 0 matches every non-negative
                            // height.
                            int[] widthThresholds = {854, 800, 696, 640, 480, 400, 320, 260, 208, 176, 0}; // screen height thresholds
                            int[] levelSpeeds = {16, 15, 14, 13, 11, 10, 9, 8, 7, 6, 5}; // scroll speed for each threshold
                            int tier = 0;
                            while (tier < widthThresholds.length) {
                                if (GameHost.screenHeight < widthThresholds[tier]) {
                                    tier++;
                                    continue;
                                }
                                scrollSpeed = levelSpeeds[tier];
                                // Only the 640 tier (heights 640 to 695) gets one extra step on
                                // screens at least 480 wide, giving 14 instead of 13.
                                if (tier == 3 && GameHost.screenWidth >= 480) {
                                    scrollSpeed++; // slightly faster on wider screens
                                }
                                break;
                            }
                            extraSpeed = 0; // scroll speed increase
                            currentSpeed = 0; // current drawn scroll speed
                            // sprite insets for each known paddle height
                            int[] paddleOffsetXTable = {0, 0, 0, 0, 0, 1};
                            int[] paddleOffsetYTable = {0, 0, 0, 0, 0, 0};
                            int[] bottomMarginTable = {10, 12, 18, 24, 25, 36};
                            int[] blockInsetXTable = {0, 0, 0, 0, 0, 1};
                            int[] blockInsetYTable = {0, 0, 0, 0, 0, 0};
                            int[] blockFootYTable = {3, 4, 5, 7, 8, 11};
                            int[] altBlockInsetXTable = {0, 0, 0, 0, 0, 0};
                            int[] altBlockInsetYTable = {0, 0, 0, 0, 0, 0};
                            int[] altBlockFootYTable = {10, 14, 17, 24, 28, 36};
                            int tableIndex = -1;
                            switch (paddleSprite.getHeight()) {
                                case 45:
                                    tableIndex = 0;
                                    break;
                                case 57:
                                    tableIndex = 1;
                                    break;
                                case 79:
                                    tableIndex = 2;
                                    break;
                                case 105:
                                    tableIndex = 3;
                                    break;
                                case 116:
                                    tableIndex = 4;
                                    break;
                                case 158:
                                    tableIndex = 5;
                                    break;
                                default:
                                    paddleOffsetX = 0;
                                    paddleOffsetY = 0;
                                    // Defaults scale with the sprite sizes: a paddle 86 tall gives
                                    // bottomMargin 860 / 43 = 20, and a block 54 tall gives foot
                                    // 540 / 54 = 10.
                                    bottomMargin = (paddleSprite.getHeight() * 10) / 43; // default values
                                    blockInsetX = 0;
                                    blockInsetY = 0;
                                    blockFootY = (blockImage.getHeight() * 10) / 54; // default values
                                    altBlockInsetX = 0;
                                    altBlockInsetY = 0;
                                    altBlockFootY = (blockImageAlt.getHeight() * 10) / 17; // default values
                                    break;
                            }
                            if (tableIndex != -1) { // assigning new values
                                paddleOffsetX = paddleOffsetXTable[tableIndex];
                                paddleOffsetY = paddleOffsetYTable[tableIndex];
                                bottomMargin = bottomMarginTable[tableIndex];
                                blockInsetX = blockInsetXTable[tableIndex];
                                blockInsetY = blockInsetYTable[tableIndex];
                                blockFootY = blockFootYTable[tableIndex];
                                altBlockInsetX = altBlockInsetXTable[tableIndex];
                                altBlockInsetY = altBlockInsetYTable[tableIndex];
                                altBlockFootY = altBlockFootYTable[tableIndex];
                            }
                            // The paddle hitbox is the sprite minus the side insets, the top inset
                            // and bottomMargin: with a 45 px paddle, table row 0 gives laneHeight
                            // 45 - 0 - 10 = 35.
                            laneWidth = (paddleSprite.getWidth()) - (paddleOffsetX << 1);
                            laneHeight = (paddleSprite.getHeight()) - paddleOffsetY - bottomMargin;
                            // One more row than the screen needs, so a copy always covers the
                            // screen while it scrolls: with screen 320 and tile 100 this gives 4
                            // rows and a range of 400, with copy B stacked directly above copy A.
                            tileRows = GameHost.screenHeight / groundTile.getHeight() + 1; // Number of rows required for ground scrolling
                            scrollRange = tileRows * groundTile.getHeight(); // Scrolling threshold
                            bgScrollA = 0; // initial background scroll
                            bgScrollB = -scrollRange; // initial background scroll
                            // Lane distances from the center are tuned per ground tile width, and
                            // widths 320 and 480 are split again by tile height. Unknown sizes
                            // scale with the tile height: 200 px gives 150 and 64.
                            switch (groundTile.getWidth()) { // lane offsets for each background size
                                case 128:
                                    paddleHalfWidths[0] = 40;
                                    paddleHalfWidths[1] = 17;
                                    break;
                                case 176:
                                    paddleHalfWidths[0] = 55;
                                    paddleHalfWidths[1] = 23;
                                    break;
                                case 208:
                                    paddleHalfWidths[0] = 55;
                                    paddleHalfWidths[1] = 23;
                                    break;
                                case 220:
                                    paddleHalfWidths[0] = 40;
                                    paddleHalfWidths[1] = 17;
                                    break;
                                case 240:
                                    paddleHalfWidths[0] = 75;
                                    paddleHalfWidths[1] = 32;
                                    break;
                                case 320:
                                    if (groundTile.getHeight() >= 135) {
                                        paddleHalfWidths[0] = 101;
                                        paddleHalfWidths[1] = 43;
                                    } else {
                                        paddleHalfWidths[0] = 55;
                                        paddleHalfWidths[1] = 23;
                                    }
                                    break;
                                case 352:
                                    paddleHalfWidths[0] = 101;
                                    paddleHalfWidths[1] = 43;
                                    break;
                                case 360:
                                    paddleHalfWidths[0] = 113;
                                    paddleHalfWidths[1] = 48;
                                    break;
                                case 480:
                                    if (groundTile.getHeight() >= 202) {
                                        paddleHalfWidths[0] = 151;
                                        paddleHalfWidths[1] = 65;
                                    } else {
                                        paddleHalfWidths[0] = 75;
                                        paddleHalfWidths[1] = 32;
                                    }
                                    break;
                                case 640:
                                    paddleHalfWidths[0] = 113;
                                    paddleHalfWidths[1] = 48;
                                    break;
                                default:
                                    paddleHalfWidths[0] = (groundTile.getHeight() * 75) / 100;
                                    paddleHalfWidths[1] = (groundTile.getHeight()<<5) / 100;
                                    break;
                            }
                            // The four lane centers are mirrored around the screen center: width
                            // 240 with offsets 75 and 32 gives 45, 88, 152 and 195.
                            laneCenters[0] = (GameHost.screenWidth >> 1) - paddleHalfWidths[0];
                            laneCenters[1] = (GameHost.screenWidth >> 1) - paddleHalfWidths[1];
                            laneCenters[2] = (GameHost.screenWidth >> 1) + paddleHalfWidths[1];
                            laneCenters[3] = (GameHost.screenWidth >> 1) + paddleHalfWidths[0];
                            // Each language column is re-centered between its side's two lanes,
                            // replacing the x values of the earlier grid; with lanes 45 and 88 and
                            // a sprite 60 px wide the left column starts at 66 - 30 = 36.
                            int leftPaddleX = laneCenters[0] + ((laneCenters[1] - laneCenters[0]) >> 1) - ((menuSprite.getWidth()) >> 1);
                            int rightPaddleX = laneCenters[2] + ((laneCenters[3] - laneCenters[2]) >> 1) - ((menuSprite.getWidth()) >> 1);
                            int kIndex = 0;
                            for (int pass = 0; pass < 3; pass++) { // iterating through the 3 rows
                                menuButtonRects[kIndex].x = leftPaddleX; // and setting the horizontal component
                                menuButtonRects[kIndex + 1].x = rightPaddleX;
                                kIndex += 2;
                            }
                            // These four resets put every animated element off screen before the
                            // first menu; resetTitle needs the titleRect created above.
                            resetBars();
                            resetPanel();
                            resetTitle();
                            resetTopBar();
                            wobbleDir = 1; // wobble direction
                            wobbleOffset = 0; // reinitialization
                            // The wobble swings between minus and plus two steps: width 240 gives
                            // a step of 2 and an amplitude of 4 px. Landscape screens use height /
                            // 160 instead, and a step of 0 means no visible wobble.
                            wobbleStep = GameHost.screenWidth / 120; // wobble step
                            if (GameHost.screenWidth > GameHost.screenHeight) {
                                wobbleStep = GameHost.screenHeight / 160;
                            }
                            changeState(0, 2); // enter state 0.2
                            loading = false;
                            break;
                        }
                        case 2: { // state 0.2: Intro
                            // introTimer holds milliseconds; the state changes on the first update
                            // after it reaches zero or below.
                            if (introTimer > 0) {
                                introTimer -= delta; // timer: decrement
                            } else {
                                changeState(0, 3); // enter state 0.3
                            }
                            break;
                        }
                        case 3: { // state 0.3: Language menu - wobble effect
                            // wobbleFrame goes 1, then 2 which resets it to 0, so the offset moves
                            // on every second update.
                            wobbleFrame++;
                            if (wobbleFrame > 1) { // timer: increment
                                wobbleFrame = 0;
                                if (wobbleDir > 0) {
                                    wobbleOffset += wobbleStep; // increase elements' horizontal offset
                                    // With step 2 the offset runs 2, 4 (turn), 2, 0, -2, -4
                                    // (turn), -2, 0 and so on.
                                    if (wobbleOffset >= wobbleStep << 1) {
                                        wobbleDir = -1; // max threshold: change direction
                                    }
                                } else {
                                    wobbleOffset -= wobbleStep; // decrease elements' horizontal offset
                                    if (wobbleOffset <= -(wobbleStep << 1)) {
                                        wobbleDir = 1; // min threshold: change direction
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1: // main menu screen
                {
                    // Menu screens scroll the ground at half scrollSpeed, whatever the game speed
                    // is.
                    scrollBackground(false);
                    switch (screenSub) {
                        case 0: { // state 1.0: Main menu
                            // In practice the arrow shake only moves during the two updates of a
                            // fade.
                            updateScrollStep();
                            break;
                        }
                        case 1: { // state 1.1: Scrolling text
                            scrollList();
                            break;
                        }
                    }
                    break;
                }
                case 2: { // game screen
                    switch (screenSub) {
                        case 0: { // state 2.0: Game
                            // The game runs only after the start key has cleared waitingStart and
                            // needsRefresh is clear.
                            if (!needsRefresh && !waitingStart) { // only while the game is running
                                // blinkingSelect is set by a failed collision; from then on the
                                // board freezes and only the blink timers and emitters advance.
                                if (!blinkingSelect) {
                                    scrollBackground(true);
                                    if (!titleSlidingIn && !titleSlidingOut && !transitioning) { // game update
                                        // Acceleration after a (re)start is scrollSpeed / 6 per
                                        // frame, at least 1: speed 10 gives a step of 1, so full
                                        // speed comes after 10 frames, and speed 16 gives a step
                                        // of 2.
                                        if (currentSpeed < scrollSpeed) {
                                            int step = scrollSpeed / 6; // pad: acceleration
                                            if (step < 1) {
                                                step = 1;
                                            }
                                            currentSpeed += step;
                                            if (currentSpeed > scrollSpeed) {
                                                currentSpeed = scrollSpeed;
                                            }
                                        }
                                        // The paddles first rise together from below the screen to
                                        // paddleRestY, and lane moves are applied only after they
                                        // arrive.
                                        if (paddleRects[0].y != paddleRestY) { // pad update
                                            paddleRects[0].y -= currentSpeed; // move pads upwards
                                            if (paddleRects[0].y <= paddleRestY) {
                                                paddleRects[0].y = paddleRestY;
                                            }
                                            paddleRects[1].y = paddleRects[0].y; // both paddles synchronised
                                        } else {
                                            // Sideways movement is three times currentSpeed and
                                            // snaps to the target, so a paddle never overshoots
                                            // its lane.
                                            paddleMoveStep = (currentSpeed<<1) + currentSpeed;
                                            for (int i = 0; i < 2; i++) { // pad update
                                                if (paddleRects[i].x != paddleTargetX[i]) {
                                                    if (paddleRects[i].x < paddleTargetX[i]) {
                                                        paddleRects[i].x += paddleMoveStep; // pad moves to the right
                                                        if (paddleRects[i].x > paddleTargetX[i]) {
                                                            paddleRects[i].x = paddleTargetX[i];
                                                        }
                                                    } else if (paddleRects[i].x > paddleTargetX[i]) {
                                                        paddleRects[i].x -= paddleMoveStep; // pad moves to the left
                                                        if (paddleRects[i].x < paddleTargetX[i]) {
                                                            paddleRects[i].x = paddleTargetX[i];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Blocks do not move until the paddles are at rest, so nothing
                                    // can hit a paddle that is still rising.
                                    if (!titleSlidingIn && !titleSlidingOut && !transitioning && paddleRects[0].y == paddleRestY) { // block scroll update
                                        // extraSpeed from addScore raises only the block and
                                        // ground speed; currentSpeed itself stays capped at
                                        // scrollSpeed.
                                        laneStep = currentSpeed + extraSpeed;
                                        // The spawn cursors move with the blocks so that recycled
                                        // blocks keep their spacing relative to the last one
                                        // placed.
                                        leftScrollY += laneStep; // vertical offset update for the spawn positions
                                        rightScrollY += laneStep;
                                        for (int i = 0; i < 10; i++) { // iterating through blocks
                                            leftObstacleRects[i].y += laneStep;
                                            rightObstacleRects[i].y += laneStep;
                                        }
                                        for (int i = 0; i < 10; i++) { // iterating through blocks
                                            // A block is recycled only once its hitbox top is past
                                            // the bottom edge, so each side always has ten blocks
                                            // in circulation.
                                            if (leftObstacleRects[i].y > GameHost.screenHeight) { // if we exceeded the screen height
                                                leftScrollY -= obstacleSpacing * (2 + RandomUtil.nextInt(4)); // move the spawn position up by 2 to 5 spacings
                                                placeObstacle(0, i, leftScrollY); // placement with a random generation
                                            }
                                            if (rightObstacleRects[i].y > GameHost.screenHeight) { // if we exceeded the screen height
                                                rightScrollY -= obstacleSpacing * (2 + RandomUtil.nextInt(4)); // move the spawn position up by 2 to 5 spacings
                                                placeObstacle(1, i, rightScrollY); // placement with a random generation
                                            }
                                        }
                                    }
                                    if (!titleSlidingIn && !titleSlidingOut && !transitioning && paddleRects[0].y == paddleRestY) { // collision test for each block
                                        // The tolerance for a missed block is half of bottomMargin
                                        // on screens under 220 px tall and a quarter otherwise:
                                        // bottomMargin 24 gives 12 or 6.
                                        int hitLimit = GameHost.screenHeight < 220 ? (bottomMargin >> 1) : (bottomMargin >> 2);
                                        for (int lane = 0; lane < 10; lane++) { // iterating through blocks
                                            boolean hit = false;
                                            // A must-avoid block touching the paddle hitbox fails
                                            // the game at once.
                                            if (paddleRects[0].intersects(leftObstacleRects[lane]) && leftObstacleKinds[lane] == 1) { // white block caught
                                                highlight(0, lane); // collision effect
                                                spawnParticles(2, 0, lane); // burst: left
                                                hit = true;
                                            }
                                            if (paddleRects[1].intersects(rightObstacleRects[lane]) && rightObstacleKinds[lane] == 1) { // white block caught
                                                highlight(1, lane); // collision effect
                                                spawnParticles(2, 1, lane); // burst: right
                                                hit = true;
                                            }
                                            // A must-catch block fails when its top has passed the
                                            // paddle bottom plus bottomMargin minus the tolerance
                                            // while it is still on screen: paddle bottom 280,
                                            // margin 24 and tolerance 6 give a line at 298.
                                            if (leftObstacleRects[lane].y - blockInsetY >= paddleRects[0].bottom() + bottomMargin - hitLimit && leftObstacleRects[lane].y < GameHost.screenHeight && leftObstacleKinds[lane] == 0) { // black block missed
                                                highlight(0, lane); // collision effect
                                                spawnParticles(1, 0, lane); // burst: left
                                                hit = true;
                                            }
                                            if (rightObstacleRects[lane].y - blockInsetY >= paddleRects[1].bottom() + bottomMargin - hitLimit && rightObstacleRects[lane].y < GameHost.screenHeight && rightObstacleKinds[lane] == 0) { // black block missed
                                                highlight(1, lane); // collision effect
                                                spawnParticles(1, 1, lane); // burst: right
                                                hit = true;
                                            }
                                            // A point is scored only when this lane index produced
                                            // no failure this frame. Moving the caught block to
                                            // exactly screenHeight takes it out of the miss test
                                            // (which needs y below screenHeight), and it is
                                            // recycled once it moves past that line next frame.
                                            if (!hit) { // black blocks caught by the pads score a point
                                                if (paddleRects[0].intersects(leftObstacleRects[lane]) && leftObstacleKinds[lane] == 0) {
                                                    spawnParticles(0, 0, lane); // catch effect
                                                    addScore(); // every 15 points the scroll speed increases
                                                    leftObstacleRects[lane].y = GameHost.screenHeight; // move the block out of the canvas
                                                }
                                                if (paddleRects[1].intersects(rightObstacleRects[lane]) && rightObstacleKinds[lane] == 0) {
                                                    spawnParticles(0, 1, lane); // catch effect
                                                    addScore(); // every 15 points the scroll speed increases
                                                    rightObstacleRects[lane].y = GameHost.screenHeight; // move the block out of the canvas
                                                }
                                            } else { // game over
                                                // The flash is drawn once by the next render. Both
                                                // emitters stop, and the footer bars start hiding.
                                                // The loop still checks the remaining lane indices,
                                                // so a later failure in the same frame replaces the
                                                // highlighted index.
                                                flashPending = true;
                                                leftEmitter.halt();
                                                rightEmitter.halt();
                                                updateLeftBar();
                                            }
                                        }
                                    }
                                    // Running sparks use the current speed and five particles per
                                    // paddle; the idle branch below uses speed 0 and two.
                                    spawnSparks(currentSpeed, true);
                                } else {
                                    // The highlighted block toggles visibility every 314 ms; after
                                    // 2200 ms the score screen starts, so the block blinks about
                                    // seven times.
                                    if (blinkingSelect && !timedOut) { // blink element
                                        blinkPhase += delta; // increase timer
                                        if (blinkPhase > 314) {
                                            blinkPhase -= 314; // reset cycle timer
                                            blinkVisible = !blinkVisible; // change block visibility
                                        }
                                        holdTimer += delta; // increase timer
                                        if (holdTimer > 2200 && !timedOut) {
                                            // timedOut also stops drawRightBar from showing the
                                            // pause bar; the level, displayScore and speed values
                                            // are reset here so the score screen's reveal starts
                                            // from zero.
                                            timedOut = true;
                                            blinkVisible = true;
                                            displayScore = 0;
                                            level = 0;
                                            levelTimer = 0;
                                            extraSpeed = 0;
                                            currentSpeed = 0;
                                            changeState(2, 1); // enter state 2.1
                                            GameHost.sound.stop();
                                            GameHost.sound.play(MusicTracks.resultTrack, -1);
                                        }
                                    }
                                    spawnSparks(0, false);
                                }
                                // Both emitters are stepped on every game frame once the game has
                                // started, including during the blink, so particles already
                                // released finish their motion.
                                leftEmitter.update(); // particle system: left
                                rightEmitter.update(); // particle system: right
                            }
                            break;
                        }
                        case 1: { // state 2.1: Score
                            // The reveal steps every 300 ms once all five items have appeared. At
                            // step 4 it pauses: displayScore counts up by score / 8 per frame
                            // (score 40 gives a step of 5 and 8 frames), then waits 500 ms before
                            // showing a new record, and then moves to step 5.
                            if (spawnedCount == targetCount && timedOut && level < 5) {
                                if (level == 4) {
                                    // The break exits the whole case, so levelTimer does not run
                                    // while the count-up is in progress.
                                    if (displayScore != score) {
                                        int step = score >> 3;
                                        if (step < 1) {
                                            step = 1; // ensure minimum speed
                                        }
                                        displayScore += step;
                                        if (displayScore >= score) {
                                            displayScore = score;
                                            levelTimer = 0;
                                        }
                                        break;
                                    }
                                    // bestScore holds the record from before this game; it differs
                                    // from GameSettings.highScore only when enterState has just
                                    // stored a new record.
                                    if (bestScore != GameSettings.highScore) {
                                        levelTimer += delta; // increase timer
                                        if (levelTimer >= 500) {
                                            levelTimer -= 500; // result release delay
                                            bestScore = GameSettings.highScore;
                                        }
                                        break;
                                    }
                                }
                                levelTimer += delta;
                                if (levelTimer >= 300) {
                                    levelTimer -= 300;
                                    level++;
                                }
                            }
                            break;
                        }
                        case 2: { // state 2.2: Pause
                            updateScrollStep();
                            break;
                        }
                        case 3: { // state 2.3: Scrolling text
                            scrollList();
                            break;
                        }
                    }
                    break;
                }
            }
            // A fade starts with fadeTimer 1, so the first update with a positive delta drops it
            // to zero or below and the next update ends the fade. The transition check below waits
            // for that.
            if (fading) {
                if (fadeTimer > 0) {
                    fadeTimer -= delta;
                } else {
                    fadeTimer = 0;
                    fading = false;
                }
            } else if (transitioning) {
                // Only exit flags are checked; entry slides for the new screen start later, when
                // render draws it.
                if (!leftBarAnimating && !rightBarAnimating && !panelSlidingOut && !titleSlidingOut && !barSlidingOut) { // all exit animations finished
                    transitioning = false;
                    // The new game resets the board and calls changeState(2, 0), which starts a
                    // second, normal transition. enterState therefore runs for 2.0 on a later
                    // update, and the -1 pending values stored by the fade are never applied.
                    if (newGameRequested) { // start a new game
                        newGameRequested = false;
                        resetPaddles();
                        spawnObstacles();
                        highlightLeft = -1;
                        highlightRight = -1;
                        blinkPhase = 0;
                        holdTimer = 0;
                        blinkingSelect = false;
                        blinkVisible = true;
                        leftEmitter.reset();
                        rightEmitter.reset();
                        timedOut = false;
                        score = 0;
                        displayScore = 0;
                        level = 0;
                        levelTimer = 0;
                        extraSpeed = 0;
                        currentSpeed = 0;
                        changeState(2, 0); // enter state 2.0
                        GameHost.sound.stop();
                        GameHost.sound.play(MusicTracks.gameTrack, -1);
                    } else if (toggleSound) {
                        toggleSound = false;
                    } else {
                        enterState();
                    }
                }
            }
            // Repaint is requested once per update whenever the frame was not skipped.
            host.repaint();
        }
    } // update end

    // list scroll
    private void scrollList() {
        // Checked on every update, one font line per frame while the key condition holds, and
        // clamped to the range 0 to scrollMax. When the text is shorter than the list, scrollMax
        // is negative and neither direction moves.
        if ((InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) && scrollOffset > 0) {
            scrollOffset -= font.getHeight();
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        if ((InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) && scrollOffset < scrollMax) {
            scrollOffset += font.getHeight();
            if (scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }
        }
    } // list scroll
    // background scroll
    private void scrollBackground(boolean forced) {
        // In game mode the ground moves only when the blocks move (same guards as the block
        // update), so the two stay in step.
        if (forced) { // in-game scroll
            if (titleSlidingIn || titleSlidingOut || transitioning) {
                return;
            }
            if (paddleRects[0].y != paddleRestY) {
                return;
            }
        }
        if (forced) {
            moveDelta = currentSpeed + extraSpeed; // in-game: scroll according to the increased difficulty
        } else {
            moveDelta = scrollSpeed >> 1; // otherwise, shift background by half the default scroll speed
        }
        // The two copies leapfrog: with range 400, A = 390, B = -10 and a delta of 15, A passes
        // 400 and is placed at B - 400 = 5 - 400 = -395, directly above B.
        bgScrollA += moveDelta; // increment
        bgScrollB += moveDelta;
        if (bgScrollA > scrollRange) { // 1st image
            bgScrollA = bgScrollB - scrollRange; // restart the background
            // Returning here lets at most one copy wrap per call.
            return;
        } else if (bgScrollB > scrollRange) {
            bgScrollB = bgScrollA - scrollRange; // restart the background
        }
    } // end scroll
    // repositioning the block
    private void placeObstacle(int side, int lane, int y) {
        int left, width, height;
        // Side 0 draws lane 0 or 1 and side 1 draws lane 2 or 3; any other side value changes
        // nothing.
        if (side == 0) {
            leftObstacleKinds[lane] = RandomUtil.nextInt(2); // changing the type
            if (leftObstacleKinds[lane] == 0) { // calculating the horizontal position
                // The hitbox x is the lane center minus half the image width plus the side inset:
                // lane 88, image 40 wide and inset 0 give x 68, so the image is centered on the
                // lane.
                left = laneCenters[RandomUtil.nextInt(2)] - (blockImage.getWidth() >> 1) + blockInsetX;
                width = blockImage.getWidth() - (blockInsetX << 1);
                // The hitbox height leaves out the top inset and the foot, so the visible lower
                // part of the image does not count for collisions.
                height = blockImage.getHeight() - blockInsetY - blockFootY;
            } else {
                left = laneCenters[RandomUtil.nextInt(2)] - (blockImageAlt.getWidth() >> 1) + altBlockInsetX;
                width = blockImageAlt.getWidth() - (altBlockInsetX << 1);
                height = blockImageAlt.getHeight() - altBlockInsetY - altBlockFootY;
            }
            leftObstacleRects[lane].x = left;
            leftObstacleRects[lane].y = y;
            leftObstacleRects[lane].width = width;
            leftObstacleRects[lane].height = height;
        }
        else if(side == 1) {
            rightObstacleKinds[lane] = RandomUtil.nextInt(2); // changing the type
            if (rightObstacleKinds[lane] == 0) { // calculating the horizontal position
                left = laneCenters[2 + RandomUtil.nextInt(2)] - (blockImage.getWidth() >> 1) + blockInsetX;
                width = blockImage.getWidth() - (blockInsetX << 1);
                height = blockImage.getHeight() - blockInsetY - blockFootY;
            } else {
                left = laneCenters[2 + RandomUtil.nextInt(2)] - (blockImageAlt.getWidth() >> 1) + altBlockInsetX;
                width = blockImageAlt.getWidth() - (altBlockInsetX << 1);
                height = blockImageAlt.getHeight() - altBlockInsetY - altBlockFootY;
            }
            rightObstacleRects[lane].x = left;
            rightObstacleRects[lane].y = y;
            rightObstacleRects[lane].width = width;
            rightObstacleRects[lane].height = height;
        }
    } // repositioning the block
    // counter incrementing
    private void addScore() {
        // The score stops at 9999, which also stops further speed increases.
        if (score < 9999) {
            score++;
            if (score % 15 == 0) {
                // scroll speed increase
                int step = laneHeight / 60;
                if (step < 1) {
                    step = 1;
                }
                extraSpeed += step;
            }
        }
    } // end counter

    // draw
    public final void render(Graphics graphics) {
        Graphics gfx = graphics; // for easier typing
        // The scrolling ground is drawn on every screen except splash states 0.0 to 0.2, which get
        // a black fill instead; language and sound prompts (0.3 and 0.4) already show the ground.
        if (screenState != 0 || screenSub == 4 || screenSub == 3) { // draw ground
            // bgTileHeight 0 means the centered x and tile height are not yet cached; they are
            // computed on the first frame that draws ground.
            if (bgTileHeight == 0) { // calculating the horizontal center
                bgDrawX = (GameHost.screenWidth >> 1) - (groundTile.getWidth() >> 1);
                bgTileHeight = groundTile.getHeight();
            }
            for (int idx = 0; idx < tileRows; idx++) {
                // Anchor 20 is MIDP's TOP | LEFT, used for almost every image here; 17, used for
                // text, is TOP | HCENTER.
                gfx.drawImage(groundTile, bgDrawX, (idx * bgTileHeight) + bgScrollA, 20); // first background copy
                gfx.drawImage(groundTile, bgDrawX, (idx * bgTileHeight) + bgScrollB, 20); // second background copy
            }
        } else {
            gfx.setColor(0x0000);
            gfx.fillRect(0, 0, GameHost.screenWidth, GameHost.screenHeight); // clean
        }
        switch (screenState) { // main elements
            case 0: { // game intro
                switch (screenSub) {
                    case 2: { // state 0.2: Intro
                        gfx.drawImage(logoImage, (GameHost.screenWidth >> 1) - (logoImage.getWidth() >> 1), (GameHost.screenHeight >> 1 ) - (logoImage.getHeight() >> 1), 20);
                        break;
                    }
                    case 3: { // state 0.3: Language menu - wobble effect
                        for (int idx = 0; idx < 6; idx++) {
                            // Slots appear one by one as spawnedCount grows, in slot order.
                            if (spawnedCount >= idx){ // already shown
                                int shift = 0;
                                // Only the selected slot wobbles, and only once every slot has
                                // appeared.
                                if (idx == selectedIndex) { // current selection
                                    if (spawnedCount == targetCount) { // all shown
                                        shift = wobbleOffset; // update offset value
                                    }
                                }
                                menuSprite.setFrame(menuFrameOrder[idx]);
                                menuSprite.setPosition(menuButtonRects[idx].x + shift, menuButtonRects[idx].y);
                                menuSprite.paint(gfx);
                            }
                        }
                        break;
                    }
                    case 4: { // state 0.4: Sound prompt
                        drawTextBlock(graphics, textRect);
                    }
                }
                break;
            }
            case 1: { // main menu screen
                switch (screenSub) {
                    case 0: { // state 1.0: Main menu
                        drawBanner(gfx, panelY);
                        for (int idx = 0; idx < menuItemRects.length; idx++) {
                            if (spawnedCount >= idx) { // already shown
                                // A main-menu item uses the wider image when layoutScreen gave it
                                // the alternate width, which happens for the four longer-label
                                // languages.
                                if (menuItemRects[idx].width > menuButtonImage.getWidth()) { // based on the width of the item
                                    gfx.drawImage(altButtonImage, menuItemRects[idx].x, menuItemRects[idx].y, 20); //wider
                                } else {
                                    gfx.drawImage(menuButtonImage, menuItemRects[idx].x, menuItemRects[idx].y, 20);
                                }
                                if (spawnedCount == targetCount && idx == cursorIndex) { // selected item
                                    drawSideArrows(gfx, menuItemRects[idx].x, menuItemRects[idx].right(), menuItemRects[idx].centerY());
                                }
                                // Labels are centered in their item rectangle both ways; the text
                                // goes through char arrays because BitmapFont measures and draws
                                // from them.
                                textX = menuItemRects[idx].centerX() - (font.stringWidth(menuLabels[idx].toCharArray()) >> 1);
                                textY = menuItemRects[idx].centerY() - (font.getHeight() >> 1);
                                font.drawString(gfx, menuLabels[idx].toCharArray(), textX, textY, 20);
                            }
                        }
                        break;
                    }
                    case 1: { // state 1.1: Scrolling text
                        drawScrollText(graphics);
                        break;
                    }
                    case 2: { // state 1.2: Name and version
                        // render starts entry slides: whenever the title is away from its rest
                        // line and nothing is moving or fading, it sets the flag that update then
                        // acts on.
                        if (titleRect.y != panelTopLimit && !titleSlidingIn && !titleSlidingOut && !fading) {
                            titleSlidingIn = true;
                        }
                        drawTextBlockFrame(gfx, titleRect, aboutLabel);
                        if (spawnedCount == targetCount) { // all shown
                            drawButtonFrame(gfx, panelRect.centerX(), panelRect.centerY(), panelRect.width, panelRect.height);
                            // The logo and the two text lines are placed symmetrically around the
                            // panel center using half of titleTextTop, which layoutScreen sized
                            // from the logo and font heights.
                            int logoY = panelRect.centerY() - (titleTextTop >> 1);
                            gfx.drawImage(logoImage, panelRect.centerX() - (logoImage.getWidth() >> 1), logoY, 20);
                            int nameY = panelRect.centerY() + (titleTextTop >> 1) - (font.getHeight() << 1);
                            String nameLine = mainText.getLine(0);
                            font.drawString(gfx, nameLine.toCharArray(), (GameHost.screenWidth >> 1) - (font.stringWidth(nameLine.toCharArray()) >> 1), nameY, 20);
                            int versionY = nameY + font.getHeight();
                            String versionLine = mainText.getLine(1);
                            if (smallFont != null) { // second line in the small font when available
                                // The version line in the smaller font is pushed down so its
                                // bottom lines up with a regular line: font 12 and small font 8
                                // give an extra 4 px.
                                int smallVersionY = versionY + (font.getHeight() - smallFont.getHeight());
                                smallFont.drawString(gfx, versionLine.toCharArray(), (GameHost.screenWidth >> 1) - (smallFont.stringWidth(versionLine.toCharArray()) >> 1), smallVersionY, 20);
                            } else {
                                font.drawString(gfx, versionLine.toCharArray(), (GameHost.screenWidth >> 1) - (font.stringWidth(versionLine.toCharArray()) >> 1), versionY, 20);
                            }
                        }
                        break;
                    }
                    case 3: { // state 1.3: Exit prompt
                        drawBanner(gfx, panelY);
                        drawTextBlock(gfx, textRect);
                        break;
                    }
                }
                break;
            }
            case 2: { // game screen
                for (int idx = 0; idx < 10; idx++) {
                    // Blocks whose hitbox bottom is above the top edge are skipped; altBlockInsetY
                    // is 0 in every table entry and in the defaults.
                    if (leftObstacleRects[idx].bottom() >= -altBlockInsetY) { // visible
                        // While a failure blinks, only the highlighted block on that side
                        // disappears, and only on the off phase.
                        if (!blinkingSelect || blinkVisible || highlightLeft != idx) { // hidden while blinking
                            if (leftObstacleKinds[idx] == 0) {
                                // The image is drawn at the hitbox minus its insets, which undoes
                                // the shrinking done in placeObstacle and spawnObstacles.
                                gfx.drawImage(blockImage, leftObstacleRects[idx].x - blockInsetX, leftObstacleRects[idx].y - blockInsetY, 20); // black
                            } else {
                                gfx.drawImage(blockImageAlt, leftObstacleRects[idx].x - altBlockInsetX, leftObstacleRects[idx].y - altBlockInsetY, 20); // alternative
                            }
                        }
                    }
                    if (rightObstacleRects[idx].bottom() >= -altBlockInsetY) { // visible
                        if (!blinkingSelect || blinkVisible || highlightRight != idx) { // hidden while blinking
                            if (rightObstacleKinds[idx] == 0) {
                                gfx.drawImage(blockImage, rightObstacleRects[idx].x - blockInsetX, rightObstacleRects[idx].y - blockInsetY, 20); // black
                            } else {
                                gfx.drawImage(blockImageAlt, rightObstacleRects[idx].x - altBlockInsetX, rightObstacleRects[idx].y - altBlockInsetY, 20); // alternative
                            }
                        }
                    }
                }
                for (int idx = 0; idx < 2; idx++) {
                    // Frame 0 is the left paddle and frame 1 the right one, drawn at the hitbox
                    // minus the paddle insets.
                    paddleSprite.setFrame(idx); // one frame per paddle
                    paddleSprite.setPosition(paddleRects[idx].x - paddleOffsetX, paddleRects[idx].y - paddleOffsetY);
                    paddleSprite.paint(gfx);
                }
                // Sparks live in rightEmitter and catch and failure bursts in leftEmitter; both
                // are painted after the paddles, on top of them.
                rightEmitter.paint(gfx); // draw the particle system: right
                leftEmitter.paint(graphics); // draw particle system: left
                switch (screenSub) {
                    case 0: { // state 2.0: Game
                        // Before the start key the tiled background covers the board, and the hint
                        // title plus the center badge with its pointer are drawn over it.
                        if (waitingStart) { // start
                            drawTiledBackground(graphics); // draw background
                            if (titleRect.y != panelTopLimit && !titleSlidingIn && !titleSlidingOut && !fading) {
                                titleSlidingIn = true;
                            }
                            drawButtonFrame(gfx, titleRect.centerX(), titleRect.centerY(), titleRect.width, titleRect.height); // draw the banner
                            // The hint lines are centered vertically in the title, which
                            // enterState made taller by one font height per extra line.
                            int textHeight = font.getHeight() * lineCount;
                            int lineY = titleRect.centerY() - (textHeight >> 1);
                            for (int line = 0; line < lineCount; line++) {
                                font.drawString(gfx, hintText.getLine(line).toCharArray(), titleRect.centerX(), lineY, 17);
                                lineY += font.getHeight();
                            }
                            // The badge and pointer appear only after the single staggered item is
                            // counted.
                            if (spawnedCount == targetCount) { // all shown
                                int centerX = GameHost.screenWidth >> 1;
                                int centerY = GameHost.screenHeight >> 1;
                                drawButtonFrame(gfx, centerX, centerY, tagWidth, badgeHeight);
                                gfx.drawImage(centerBadgeImage, centerX - (centerBadgeImage.getWidth() >> 1), centerY - (centerBadgeImage.getHeight() >> 1), 20);
                                int pointerX = centerX + (tagWidth >> 2) - (pointerSprite.getWidth() >> 1) - paddleOffsetX + (pointerSprite.getWidth() >> 5);
                                int pointerY = centerY + (centerBadgeImage.getHeight() >> 1) - (pointerSprite.getHeight()) + (pointerSprite.getHeight() >> 3);
                                pointerSprite.setFrame(1);
                                pointerSprite.setPosition(pointerX, pointerY);
                                pointerSprite.paint(gfx);
                            }
                        } else { // running: score bar
                            // Once play starts, render requests the top score bar's slide-in the
                            // same way it does for the title and panel.
                            if (barY != barRestY && !barSlidingIn && !barSlidingOut) {
                                barSlidingIn = true;
                            }
                            gfx.drawImage(barImage, (GameHost.screenWidth >> 1) - (barImage.getWidth() >> 1), barY, 20);
                            // Cached on first use, with 0 meaning not yet set: a bar 120 wide with
                            // a 20 px icon gives a box 100 wide starting at center - 50 and a
                            // digit area 80 wide.
                            if (scoreBoxWidth == 0) {
                                scoreBoxWidth = barImage.getWidth() - (iconSprite.getWidth());
                                scoreBoxX = (GameHost.screenWidth >> 1) - (scoreBoxWidth >> 1);
                            }
                            scoreBoxY = barY + (barImage.getHeight() >> 1);
                            iconSprite.setFrame(8);
                            iconSprite.setPosition(scoreBoxX, scoreBoxY - ((iconSprite.getHeight()) >> 1));
                            iconSprite.paint(gfx);
                            scoreText = score+"";
                            scoreTextWidth = font.stringWidth(scoreText.toCharArray());
                            if (scoreDigitsWidth == 0) {
                                scoreDigitsWidth = scoreBoxWidth - (iconSprite.getWidth());
                            }
                            // The score is centered in the part of the box right of the icon: on a
                            // 240 screen that area runs from 90 to 170, and 120 + 50 - 40 = 130 is
                            // its middle, minus half the text width.
                            scoreTextX = (GameHost.screenWidth >> 1) + (scoreBoxWidth >> 1) - (scoreDigitsWidth >> 1) - (scoreTextWidth >> 1);
                            font.drawString(gfx, scoreText.toCharArray(), scoreTextX, scoreBoxY - (font.getHeight() >> 1), 20);
                        }
                        break;
                    }
                    case 1: { // state 2.1: Score
                        drawTiledBackground(graphics); // draw background
                        if (titleRect.y != panelTopLimit && !titleSlidingIn && !titleSlidingOut && !fading) {
                            titleSlidingIn = true;
                        }
                        drawTextBlockFrame(gfx, titleRect, gameOverLabel);
                        if (spawnedCount == targetCount) { // all shown
                            int frameWidth = panelRect.width;
                            int centerX = panelRect.centerX();
                            int centerY = panelRect.centerY();
                            drawButtonFrame(gfx, centerX, centerY, frameWidth, panelRect.height);
                            int lineY = centerY - (scoreAreaHeight >> 1);
                            // Each block of the result appears at its reveal step; the extra
                            // half-line gaps on screens at least 320 tall are added whether or not
                            // the block above is already shown.
                            if (level >= 2) {
                                String label = scoreLabel;
                                int labelX = centerX - (font.stringWidth(label.toCharArray()) >> 1);
                                font.drawString(gfx, label.toCharArray(), labelX, lineY, 20);
                                lineY += font.getHeight() + (font.getHeight() >> 1);
                                String value = displayScore+"";
                                int valueX = centerX - (scoreFont.stringWidth(value.toCharArray()) >> 1);
                                scoreFont.drawString(gfx, value.toCharArray(), valueX, lineY, 20);
                            }
                            if (GameHost.screenHeight >= 320) {
                                lineY += font.getHeight() >> 1;
                            }
                            if (level >= 3) {
                                int labelY = lineY + (scoreFont.getHeight() + (font.getHeight() >> 1));
                                String label = bestScoreLabel;
                                int labelX = centerX - (font.stringWidth(label.toCharArray()) >> 1);
                                font.drawString(gfx, label.toCharArray(), labelX, labelY, 20);
                                lineY = labelY + (font.getHeight() + (font.getHeight() >> 1));
                                String value = bestScore+"";
                                int valueX = centerX - (scoreFont.stringWidth(value.toCharArray()) >> 1);
                                scoreFont.drawString(gfx, value.toCharArray(), valueX, lineY, 20);
                            }
                            if (GameHost.screenHeight >= 320) {
                                lineY += font.getHeight() >> 1;
                            }
                            if (level >= 5) {
                                // mainText holds playAgainLabel wrapped in enterState. A one-line
                                // result draws the label itself, otherwise only the first two
                                // wrapped lines are drawn.
                                if (mainText.getHeight() == font.getHeight()) { // single line
                                    int labelY = lineY + (scoreFont.getHeight() + font.getHeight());
                                    String label = playAgainLabel;
                                    int labelX = centerX - (font.stringWidth(label.toCharArray()) >> 1);
                                    font.drawString(gfx, label.toCharArray(), labelX, labelY, 20);
                                } else {
                                    int firstY = lineY + (scoreFont.getHeight() + (font.getHeight() >> 1));
                                    String first = mainText.getLine(0);
                                    int firstX = centerX - (font.stringWidth(first.toCharArray()) >> 1);
                                    font.drawString(gfx, first.toCharArray(), firstX, firstY, 20);
                                    int secondY = firstY + font.getHeight();
                                    String second = mainText.getLine(1);
                                    int secondX = centerX - (font.stringWidth(second.toCharArray()) >> 1);
                                    font.drawString(gfx, second.toCharArray(), secondX, secondY, 20);
                                }
                            }
                        }
                        break;
                    }
                    case 2: { // state 2.2: Pause
                        drawTiledBackground(graphics); // draw background
                        drawSubMenu(graphics);
                        break;
                    }
                    case 3: { // state 2.3: Scrolling text
                        drawTiledBackground(graphics); // draw background
                        drawScrollText(graphics);
                        break;
                    }
                    case 4: { // state 2.4: Quit prompt
                        drawTiledBackground(graphics); // draw background
                        drawBanner(gfx, panelY);
                        drawTextBlock(gfx, textRect);
                        break;
                    }
                }
                break;
            }
        }
        // Footer bars are drawn in a second pass so they sit above the content; each draw call
        // also asks its bar to slide in.
        switch (screenState) {
            case 0: {
                switch (screenSub) {
                    case 3: { // state 0.3: Language menu
                        drawLeftBar(gfx);
                        break;
                    }
                    case 4: { // state 0.4: Sound prompt
                        drawLeftBar(gfx);
                        drawRightBar(gfx);
                    }
                }
                break;
            }
            case 1: {
                switch (screenSub) {
                    case 0: { // state 1.0: Main menu
                        drawLeftBar(gfx);
                        drawRightBar(gfx);
                        break;
                    }
                    case 1:
                    case 2:
                        drawRightBar(gfx); // state 1.1 or 1.2
                        break;
                    case 3: // state 1.3: Exit prompt
                        drawLeftBar(gfx);
                        drawRightBar(gfx);
                        break;
                }
                break;
            }
            case 2: {
                switch (screenSub) {
                    case 0: { // state 2.0: Game
                        if (waitingStart) { // start
                            drawLeftBar(gfx);
                        } else {
                            drawRightBar(gfx); // running
                        }
                        break;
                    }
                    case 1: { // state 2.1: Score
                        // The score screen's footer bars appear only after the reveal has
                        // finished, which is also when its keys start working.
                        if (level >= 5) {
                            drawLeftBar(gfx);
                            drawRightBar(gfx);
                        }
                        break;
                    }
                    case 2: { // state 2.2: Pause
                        drawLeftBar(gfx);
                        drawRightBar(gfx);
                        break;
                    }
                    case 3: // state 2.3: Scrolling text
                        drawRightBar(gfx);
                        break;
                    case 4: // state 2.4: Quit prompt
                        drawLeftBar(gfx);
                        drawRightBar(gfx);
                        break;
                }
                break;
            }
        }
        // collision - game over
        if (flashPending) {
            graphics.setColor(0xffffff); // flash effect
            graphics.fillRect(0, 0, GameHost.screenWidth, GameHost.screenHeight);
            flashPending = false;
        }
    } // draw end

    /**
     * The left footer uses barImage shifted left by leftBarWidth: with a footer and bar both 60
     * wide, x is 0 when shown and -60 when leftBarWidth is 60, fully hidden. Icon frame 4 sits at
     * the footer's center, pulled left by an eighth of the icon width.
     */
    private void drawLeftBar(Graphics graphics) {
        if (!leftBarFilling) {
            leftBarFilling = true;
        }
        int half = (iconSprite.getWidth()) >> 3;
        graphics.drawImage(barImage, footerImage.getWidth() - (barImage.getWidth()) - leftBarWidth, GameHost.screenHeight - footerImage.getHeight(), 20);
        iconSprite.setFrame(4);
        iconSprite.setPosition((footerImage.getWidth() >> 1) - ((iconSprite.getWidth())>> 1) - leftBarWidth - half, GameHost.screenHeight - (footerImage.getHeight() >> 1) - ((iconSprite.getHeight())>> 1));
        iconSprite.paint(graphics);
    }

    private void drawRightBar(Graphics graphics) {
        // In the running game the right bar is not asked back while a failure blinks or after
        // time-out, so it stays hidden until the score screen; it is never asked in during a
        // transition.
        if (screenState != 2 || screenSub != 0 || !blinkingSelect && !timedOut) {
            if (!rightBarFilling && !transitioning) {
                rightBarFilling = true;
            }
        }
        int half = (iconSprite.getWidth()) >> 3;
        // A mirror of the left bar: it slides off to the right as rightBarWidth grows to the
        // footer width.
        int barX = GameHost.screenWidth - footerImage.getWidth() + rightBarWidth;
        graphics.drawImage(barImage, barX, GameHost.screenHeight - footerImage.getHeight(), 20);
        int iconX = GameHost.screenWidth - (footerImage.getWidth() >> 1) - ((iconSprite.getWidth())>> 1) + rightBarWidth + half;
        // The icon frame depends on the screen: 5 on splash, on the exit prompt and on the score
        // and quit screens; 0 on the main menu; 7 in a running game; 6 elsewhere, including the
        // start overlay and the pause and help screens.
        switch (screenState) {
            case 0:
                iconSprite.setFrame(5);
                break;
            case 1:
                if (screenSub == 0) {
                    iconSprite.setFrame(0);
                } else if (screenSub == 3) {
                    iconSprite.setFrame(5);
                } else {
                    iconSprite.setFrame(6);
                }
                break;
            case 2:
                if (screenSub == 0) {
                    if (!waitingStart) {
                        iconSprite.setFrame(7);
                        break;
                    }
                } else if (screenSub == 4 || screenSub == 1) {
                    iconSprite.setFrame(5);
                    break;
                }
                iconSprite.setFrame(6);
                break;
        }
        iconSprite.setPosition(iconX, GameHost.screenHeight - (footerImage.getHeight() >> 1) - ((iconSprite.getHeight())>> 1));
        iconSprite.paint(graphics);
    }

    /**
     * The y parameter sets where the banner is drawn, while the slide-in test always reads panelY;
     * every caller passes panelY.
     */
    private void drawBanner(Graphics graphics, int y) {
        if (panelY != panelTopLimit && !panelSlidingIn && !panelSlidingOut && !fading) {
            panelSlidingIn = true;
        }
        graphics.drawImage(bannerImage, (GameHost.screenWidth >> 1) - (bannerImage.getWidth() >> 1), y, 20);
    }

    private void drawSubMenu(Graphics graphics) {
        drawBanner(graphics, panelY);
        // Same staggered drawing as the main menu, over the three pause items, with the side
        // arrows on the cursor item once all are shown.
        for (int idx = 0; idx < subMenuRects.length; idx++) {
            if (spawnedCount >= idx) { // already shown
                if (subMenuRects[idx].width > menuButtonImage.getWidth()){ // based on the width of the item
                    graphics.drawImage(altButtonImage, subMenuRects[idx].x, subMenuRects[idx].y, 20); // wider
                } else {
                    graphics.drawImage(menuButtonImage, subMenuRects[idx].x, subMenuRects[idx].y, 20);
                }
                if (spawnedCount == targetCount && idx == cursorIndex) { // selected item
                    drawSideArrows(graphics, subMenuRects[idx].x, subMenuRects[idx].right(), subMenuRects[idx].centerY());
                }
                textX = subMenuRects[idx].centerX() - (font.stringWidth(subMenuLabels[idx].toCharArray()) >> 1);
                textY = subMenuRects[idx].centerY() - (font.getHeight() >> 1);
                font.drawString(graphics, subMenuLabels[idx].toCharArray(), textX, textY, 20);
            }
        }
    }

    private void drawSideArrows(Graphics graphics, int leftX, int rightX, int centerY) {
        // The inset is four shake steps, plus two more for arrows at least 35 tall or one more
        // from 25: step 2 with a 30 px arrow gives 10 px. shakeOffset moves both arrows in or out
        // together.
        int arrowInset = scrollStep << 2;
        if (sideArrowSprite.getHeight() >= 35) { // larger arrows get more space
            arrowInset += scrollStep << 1;
        } else if (sideArrowSprite.getHeight() >= 25) {
            arrowInset += scrollStep;
        }
        sideArrowSprite.setFrame(0);
        sideArrowSprite.setTransform(0); // SPRITE_TRANS_NONE
        sideArrowSprite.setPosition(leftX + arrowInset + shakeOffset, centerY - ((sideArrowSprite.getHeight()) >> 1));
        sideArrowSprite.paint(graphics);
        sideArrowSprite.setTransform(3); // SPRITE_TRANS_ROT180
        sideArrowSprite.setPosition(rightX - (sideArrowSprite.getWidth()) - arrowInset - shakeOffset, centerY - ((sideArrowSprite.getHeight()) >> 1));
        sideArrowSprite.paint(graphics);
    }

    private void drawTiledBackground(Graphics graphics) {
        // tileW 0 means not yet cached; one extra column and row make sure the tiles cover the
        // screen edges whatever the division leaves over.
        if (tileW == 0) {
            tileW = tileImage.getWidth();
            tileH = tileImage.getHeight();
            tilesX = GameHost.screenWidth / tileW + 1;
            tilesY = GameHost.screenHeight / tileH + 1;
        }
        for (int col = 0; col < tilesX; col++) {
            for (int row = 0; row < tilesY; row++) {
                graphics.drawImage(tileImage, col * tileW, row * tileH, 20);
            }
        }
    }

    private void drawScrollText(Graphics graphics) {
        if (titleRect.y != panelTopLimit && !titleSlidingIn && !titleSlidingOut && !fading) {
            titleSlidingIn = true;
        }
        drawTextBlockFrame(graphics, titleRect, helpLabel);
        if (spawnedCount == targetCount) { // all shown
            drawButtonFrame(graphics, panelRect.centerX(), panelRect.centerY(), panelRect.width, panelRect.height);
            if (!loading) {
                // Each scroll arrow appears only when there is hidden text in its direction; with
                // a negative scrollMax neither shows.
                if (scrollOffset > 0) {
                    iconSprite.setFrame(1); // scroll indicator
                    iconSprite.setPosition(arrowRects[0].centerX() - ((iconSprite.getWidth()) >> 1), arrowRects[0].centerY() - ((iconSprite.getHeight()) >> 1));
                    iconSprite.paint(graphics);
                }
                if (scrollOffset < scrollMax) {
                    iconSprite.setFrame(2); // scroll indicator
                    iconSprite.setPosition(arrowRects[1].centerX() - ((iconSprite.getWidth()) >> 1), arrowRects[1].centerY()- ((iconSprite.getHeight()) >> 1));
                    iconSprite.paint(graphics);
                }
                // The clip limits drawing to the list band, and each line must also fit fully
                // inside the panel's vertical range. The clip is restored to the full screen
                // afterwards so later drawing is not cut.
                graphics.setClip(0, listTop, GameHost.screenWidth, listHeight); // scroll the text, only between the borders
                for (int idx = 0; idx < visibleLines; idx++) {
                    if(smallFont != null) {
                        if ((listTop + (idx * smallFont.getHeight()) - scrollOffset) > panelRect.y && (listTop + (idx * smallFont.getHeight()) - scrollOffset) + smallFont.getHeight() < panelRect.bottom()) {
                            smallFont.drawString(graphics, mainText.getLine(idx).toCharArray(), GameHost.screenWidth >> 1, (listTop + (idx * smallFont.getHeight()) - scrollOffset), 17);
                        }
                    } else {
                        if ((listTop + (idx * font.getHeight()) - scrollOffset) > panelRect.y && (listTop + (idx * font.getHeight()) - scrollOffset) + font.getHeight() < panelRect.bottom()) {
                            font.drawString(graphics, mainText.getLine(idx).toCharArray(), GameHost.screenWidth >> 1, (listTop + (idx * font.getHeight()) - scrollOffset), 17);
                        }
                    }
                }
                graphics.setClip(0, 0, GameHost.screenWidth, GameHost.screenHeight);
            }
        }
    }

    private void drawTextBlockFrame(Graphics graphics, Rect rect, String label) {
        // On the Spanish score screen the title frame is asked for the alternate button width,
        // which makes drawButtonFrame choose the wide sprite for the game-over label.
        boolean match = ResourceLoader.language.compareTo("es") == 0;
        if (match && screenState == 2 && screenSub == 1) {
            drawButtonFrame(graphics, rect.centerX(), rect.centerY(), altButtonImage.getWidth(), rect.height);
        } else {
            drawButtonFrame(graphics, rect.centerX(), rect.centerY(), rect.width, rect.height);
        }
        font.drawString(graphics, label.toCharArray(), rect.centerX() - (font.stringWidth(label.toCharArray()) >> 1), rect.centerY() - (font.getHeight() >> 1), 20);
    }

    private void drawTextBlock(Graphics graphics, Rect rect) {
        // The text block waits for its single staggered item, so it appears after the banner and
        // title slides.
        if (spawnedCount == targetCount) { // all shown
            drawButtonFrame(graphics, rect.centerX(), rect.centerY(), rect.width, rect.height);
            int textHeight = font.getHeight() * visibleLines;
            int lineY = rect.centerY() - (textHeight >> 1);
            for (int line = 0; line < visibleLines; line++) {
                font.drawString(graphics, mainText.getLine(line).toCharArray(), rect.centerX(), lineY, 17);
                lineY += font.getHeight();
            }
        }
    }

    private void drawButtonFrame(Graphics graphics, int centerX, int centerY, int width, int height) {
        // The frame is taller than the content by half the left sprite's height. Its width is
        // always the chosen sprite's own width, whatever width was requested.
        int frameHeight = height + (leftBannerSprite.getHeight() >> 1);
        // The sprite is chosen by width: exactly the center sprite's width picks that sprite;
        // narrower than both the alternate button and the right sprite picks the left one;
        // anything else gets the right one. A new Rect is created on every call.
        if (width == (centerBannerSprite.getWidth())) {
            Rect center = new Rect(centerX - ((centerBannerSprite.getWidth()) >> 1), centerY - (frameHeight >> 1), (centerBannerSprite.getWidth()), frameHeight);
            BitmapFont.drawFrame(graphics, centerBannerSprite, center);
            return;
        }
        if (width < altButtonImage.getWidth() && width < (rightBannerSprite.getWidth())) {
            Rect left = new Rect(centerX - ((leftBannerSprite.getWidth()) >> 1), centerY - (frameHeight >> 1), (leftBannerSprite.getWidth()), frameHeight);
            BitmapFont.drawFrame(graphics, leftBannerSprite, left);
            return;
        }
        Rect right = new Rect(centerX - ((rightBannerSprite.getWidth()) >> 1), centerY - (frameHeight >> 1), (rightBannerSprite.getWidth()), frameHeight);
        BitmapFont.drawFrame(graphics, rightBannerSprite, right);
    }

    /**
     * Soft keys are tested on the key code passed in, while directions, fire and digits are read
     * from InputManager.
     */
    public final void handleKey(int key) { // input handling
        switch (screenState) { // process keys
            case 0: { // state 0: Splash
                switch (screenSub) {
                    case 2: // state 0.2: Intro
                        // Any key cuts the remaining intro down to at most 100 ms.
                        if (introTimer > 100) { // shorten the intro
                            introTimer = 100;
                        }
                        break;
                    case 3: // state 0.3: Language menu
                        // Confirming a language enters 0.4, where enterState applies the code for
                        // the selected slot and loads its texts.
                        if (InputManager.isLeftSoftKey(key) || InputManager.isActionDown(5) || InputManager.isKeyDown(Canvas.KEY_NUM5) ) { // left soft key, fire or 5
                            changeState(0, 4); // enter state 0.4
                        } else if (InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) {
                            moveHorizontal(0);
                        } else if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) {
                            moveHorizontal(1);
                        } else if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) {
                            moveHorizontal(2);
                        } else if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) {
                            moveHorizontal(3);
                        }
                        break;
                    case 4: { // state 0.4: Sound prompt
                        // Either answer calls layoutScreen, which frees the language sprite,
                        // builds the menus and enters the main menu; the answer sets the sound
                        // state before that.
                        if (InputManager.isLeftSoftKey(key)) { // sound on
                            enableSound();
                            layoutScreen();
                        } else if (InputManager.isRightSoftKey(key)) { // sound off
                            disableSound();
                            layoutScreen();
                        }
                    }
                }
                break;
            }
            case 1: { // main menu screen
                switch (screenSub) {
                    case 0: { // state 1.0: Main menu
                        // The exit prompt uses a plain slide change, while menu selections go
                        // through changeStateWithFade, which also blocks input briefly.
                        if (InputManager.isRightSoftKey(key)) { // right soft key -> state 1.3
                            changeState(1, 3); // enter state 1.3
                        } else if (InputManager.isLeftSoftKey(key) || InputManager.isActionDown(5) || InputManager.isKeyDown(Canvas.KEY_NUM5)) { // left soft key, fire or 5
                            switch (cursorIndex) { // action depends on the cursor index
                                case 0:
                                    // The -1 pair is only a placeholder: the newGame flag makes
                                    // update build a fresh board and call changeState(2, 0)
                                    // instead.
                                    changeStateWithFade(-1, -1, true, false); // new game
                                    break;
                                case 1:
                                    changeStateWithFade(1, 1, false, false); // enter state 1.1
                                    break;
                                case 2:
                                    changeStateWithFade(-1, -1, false, true); // toggle sound
                                    break;
                                case 3:
                                    changeStateWithFade(1, 2, false, false); // enter state 1.2
                                    break;
                            }
                        } else if (InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) { // up
                            moveCursor(0);
                        } else if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) { // down
                            moveCursor(1);
                        }
                        break;
                    }
                    case 1: { // state 1.1: Scrolling text
                        if (InputManager.isRightSoftKey(key)) { // get back to the menu
                            changeState(1, 0); // enter state 1.0
                        }
                        break;
                    }
                    case 2: { // state 1.2: Name and version
                        if (InputManager.isRightSoftKey(key)) { // get back to the menu
                            changeState(1, 0); // enter state 1.0
                        }
                        break;
                    }
                    case 3: { // state 1.3: Exit prompt
                        if (InputManager.isRightSoftKey(key)) { // get back to the menu
                            changeState(1, 0); // enter state 1.0
                        } else if (InputManager.isLeftSoftKey(key)) { // exit the application
                            MidletHolder.exit();
                        }
                    }
                }
                break;
            }
            case 2: { // game screen
                switch (screenSub) {
                    case 0: { // state 2.0: Game
                        // Pausing is possible only in a running game with no failure in progress;
                        // the music switches to track 0, which the menus also start.
                        if (InputManager.isRightSoftKey(key) && !waitingStart) { // right soft key -> pause
                            if (!blinkingSelect && !timedOut) {
                                cursorIndex = 0;
                                changeState(2, 2); // enter state 2.2
                                GameHost.sound.stop();
                                GameHost.sound.play(0, -1);
                            }
                        } else if (waitingStart) { // start
                            if (InputManager.isLeftSoftKey(key) || InputManager.isActionDown(5) || InputManager.isKeyDown(Canvas.KEY_NUM5)) { // left soft key, fire or 5
                                waitingStart = false; // start
                                needsRefresh = false;
                                updateTitle();
                                updateLeftBar();
                            }
                        } else if (paddleRects[0].y == paddleRestY) { // pads in place
                            if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) { // left pad
                                if (System.currentTimeMillis() - lastLeftTap > 100L) { // at most one move every 100ms
                                    if (paddleLaneIndex[0] == 0) { // switch lane
                                        paddleLaneIndex[0] = 1;
                                    } else if (paddleLaneIndex[0] == 1) {
                                        paddleLaneIndex[0] = 0;
                                    }
                                    // The target is the left edge that centers the hitbox on the
                                    // lane: lane center 88 with laneWidth 40 gives x 68.
                                    paddleTargetX[0] = laneCenters[paddleLaneIndex[0]] - (laneWidth >> 1); // setting the target
                                    lastLeftTap = System.currentTimeMillis();
                                }
                            }
                            if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) { // right pad
                                if (System.currentTimeMillis() - lastRightTap > 100L) { // at most one move every 100ms
                                    if (paddleLaneIndex[1] == 0) { // switch lane
                                        paddleLaneIndex[1] = 1;
                                    } else if (paddleLaneIndex[1] == 1) {
                                        paddleLaneIndex[1] = 0;
                                    }
                                    paddleTargetX[1] = laneCenters[paddleLaneIndex[1] + 2] - (laneWidth >> 1); // setting the target
                                    lastRightTap = System.currentTimeMillis();
                                }
                            }
                        }
                        break;
                    }
                    case 1: { // state 2.1: Score
                        // Until the reveal reaches step 5 both soft keys are ignored on the score
                        // screen.
                        if (level >= 5) {
                            if (InputManager.isRightSoftKey(key)) { // back to the main menu
                                cursorIndex = 0;
                                changeState(1, 0); // enter state 1.0
                                GameHost.sound.stop();
                                GameHost.sound.play(0, -1);
                            } else if (InputManager.isLeftSoftKey(key)) {
                                changeStateWithFade(-1, -1, true, false); // new game
                            }
                        }
                        break;
                    }
                    case 2: { // state 2.2: Pause
                        if (InputManager.isRightSoftKey(key)) { // back to the game
                            // Returning to 2.0 goes through enterState, which clears needsRefresh;
                            // waitingStart is still false, so play resumes where it stopped.
                            changeState(2, 0); // enter state 2.0
                            GameHost.sound.stop();
                            GameHost.sound.play(MusicTracks.gameTrack, -1);
                        } else if (InputManager.isLeftSoftKey(key) || InputManager.isActionDown(5) || InputManager.isKeyDown(Canvas.KEY_NUM5)) { // left soft key, fire or 5
                            switch (cursorIndex) { // action depends on the cursor index
                                case 0:
                                    changeStateWithFade(-1, -1, false, true); // toggle sound
                                    break;
                                case 1:
                                    changeStateWithFade(2, 3, false, false); // enter state 2.3
                                    break;
                                case 2:
                                    changeStateWithFade(2, 4, false, false); // enter state 2.4
                                    break;
                            }
                        } else if (InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) { // up
                            moveCursor(0);
                        } else if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) { // down
                            moveCursor(1);
                        }
                        break;
                    }
                    case 3: { // state 2.3: Scrolling text
                        if (InputManager.isRightSoftKey(key)) { // get back to the pause menu
                            changeState(2, 2); // enter state 2.2
                        }
                        break;
                    }
                    case 4: { // state 2.4: Quit prompt
                        if (InputManager.isRightSoftKey(key)) { // get back to the pause menu
                            changeState(2, 2); // enter state 2.2
                        } else if (InputManager.isLeftSoftKey(key)) { // main menu
                            cursorIndex = 0;
                            changeState(1, 0); // enter state 1.0
                        }
                        break;
                    }
                }
                break;
            }
        }
    } // end key handling

    // moving the cursor in the language menu (two columns, three rows)
    private void moveHorizontal(int direction) {
        // Ignored during a fade or while items are still appearing, so the highlighted slot never
        // moves before all six are shown.
        if (!fading && spawnedCount == targetCount) { // only when idle
            switch (direction) {
                case 0: { // up
                    // Slots are row * 2 + column in a 3 by 2 grid: from slot 3, up gives 1, down
                    // gives 5, left gives 2, and right stays 3.
                    if (selectedIndex >= 2) { // minimum threshold
                        selectedIndex -= 2;
                    }
                    break;
                }
                case 1: { // down
                    if (selectedIndex <= 3) { // maximum threshold
                        selectedIndex += 2;
                    }
                    break;
                }
                case 2: // left column
                    if (selectedIndex % 2 == 1) {
                        selectedIndex--;
                    }
                    break;
                case 3: // right column
                    if (selectedIndex % 2 == 0) {
                        selectedIndex++;
                    }
                    break;
            }
        }
    } // end moving in the language menu

    // sound pornit
    private void enableSound() {
        // Sets the saved flag and both audio channels, and relabels the sound item, which is slot
        // 2 in the main menu and slot 0 in pause. Both label arrays must already exist (built when
        // entering 0.4).
        GameSettings.soundOn = true; // volume control
        GameHost.sound.setMusicEnabled(true); // music
        GameHost.sound.setEffectsEnabled(true); // effects
        menuLabels[2] = soundOnLabel; // banner main menu
        subMenuLabels[0] = soundOnLabel; // banner pause menu
    } // end sound pornit
    // sound oprit
    private void disableSound() {
        // The counterpart of enableSound: same fields, with the off label written into the same
        // two slots.
        GameSettings.soundOn = false; // volume control
        GameHost.sound.setMusicEnabled(false); // music
        GameHost.sound.setEffectsEnabled(false); // effects
        menuLabels[2] = soundOffLabel; // banner main menu
        subMenuLabels[0] = soundOffLabel; // banner pause menu
    } // end sound oprit

    // moving the cursor in the menu - wrapping
    private void moveCursor(int direction) {
        // Input is ignored until all items are shown and nothing is fading or transitioning, so
        // the cursor arrows never jump during animations.
        if (!fading && spawnedCount == targetCount) { // only when idle
            if (!transitioning) {
                switch (screenState) {
                    case 1: { // main menu screen
                        if (screenSub == 0) { // step the list upwards / downwards
                            if (direction == 0) {
                                if (cursorIndex > 0) {
                                    cursorIndex--;
                                } else {
                                    // Wraps in both directions: in the four-item main menu, up
                                    // from 0 goes to 3, and down from 3 gives (3 + 1) % 4 = 0.
                                    cursorIndex = 3;
                                }
                            } else if (direction == 1) {
                                cursorIndex = (cursorIndex + 1) % 4;
                            }
                        }
                        break;
                    }
                    case 2: { // game screen
                        if (screenSub == 2) { // step the list upwards / downwards
                            if (direction == 0) {
                                if (cursorIndex > 0) {
                                    cursorIndex--;
                                } else {
                                    cursorIndex = 2;
                                }
                            } else if (direction == 1) {
                                cursorIndex = (cursorIndex + 1) % 3;
                            }
                        }
                    }
                }
            }
        }
    } // end moving the cursor

    // initialization
    public final void show() {
        // Loads the saved settings and creates both emitters; starting at 0.0 makes the next
        // update load all resources.
        GameSettings.load(); // prefs
        leftEmitter = new ParticleSystem();
        rightEmitter = new ParticleSystem();
        screenState = 0; // set initial state
        screenSub = 0;
    } // end initialization

    // pausing
    public final void hide() {
        // Splash states are left alone. On any other screen the music stops and the game logic is
        // frozen by needsRefresh.
        if (screenState != 0) {
            GameHost.sound.stop();
            needsRefresh = true;
            if (screenState == 2 && screenSub == 0) {
                // A running game goes straight to the pause menu through enterState, with no exit
                // animation. All bars, the panel and the title are then snapped off screen so they
                // slide back in when drawn.
                if (!waitingStart && !blinkingSelect && !timedOut) { // a running game goes to the pause menu
                    cursorIndex = 0;
                    pendingState = screenState;
                    pendingSub = 2;
                    enterState();
                    resetBars();
                    resetPanel();
                    resetTitle();
                    resetTopBar();
                }
            }
        }
    } // end pausing

    // resuming
    public final void dispose() {
        // Restarts the music that matches the current screen: the game track in 2.0, the result
        // track in 2.1, and track 0 everywhere else outside the splash.
        if (screenState != 0) {
            GameHost.sound.stop();
            if (screenState == 2) {
                if (screenSub == 0 || screenSub == 1) { // game and score screens have their own music
                    if (screenSub == 0) {
                        GameHost.sound.play(MusicTracks.gameTrack, -1);
                    } else if (screenSub == 1) {
                        GameHost.sound.play(MusicTracks.resultTrack, -1);
                    }
                } else {
                    GameHost.sound.play(0, -1);
                }
            } else {
                GameHost.sound.play(0, -1);
            }
            // needsRefresh freezes a running game. A game-over blink keeps it clear so the blink
            // timer can still reach the score screen.
            needsRefresh = true;
            if (screenState == 2 && screenSub == 0) {
                if (blinkingSelect) {
                    needsRefresh = false; // keep the game-over blink running
                }
            }
        }
    } // end resuming

    // elements layout
    private void layoutScreen() {
        loading = true; // loading state
        // Sprite 0 is the language grid sprite; after this the language menu is never drawn again,
        // so the reference is dropped.
        ResourceLoader.unloadSprites(new int[]{0}); // free the language menu sprite
        menuSprite = null;
        System.gc();
        // A board is built here so the start screen has blocks and paddles to show behind its
        // overlay.
        resetPaddles();
        spawnObstacles();
        score = 0;
        displayScore = 0;
        // The menus are centered in the free band between the resting banner and the footer: rest
        // 6 and banner 100 on a 320 screen with a 20 px footer give 106 + (320 - 106 - 20) / 2 =
        // 203.
        int centerY = panelTopLimit + panelHeight + ((GameHost.screenHeight - panelTopLimit - panelHeight - footerImage.getHeight()) >> 1); // center of the free area
        int gap = menuButtonImage.getHeight() >> 3;
        if (GameHost.screenHeight <= 160) {
            gap = 1; // small devices
        } else if (GameHost.screenHeight <= 224) {
            gap = 2; // vertical spacing for menu items
        }
        // Four items 40 tall with a 5 px gap span 4 * 45 - 5 = 175 px, so the first item starts at
        // 203 - 87 = 116.
        int itemY = centerY - ((((4 * (menuButtonImage.getHeight() + gap)) - gap)) >> 1);
        if (GameHost.screenHeight <= 220) {
            itemY++; // small adjustment
        }
        int width = menuButtonImage.getWidth();
        boolean fr = ResourceLoader.language.compareTo("fr") == 0;
        boolean it = ResourceLoader.language.compareTo("it") == 0;
        boolean es = ResourceLoader.language.compareTo("es") == 0;
        boolean pt = ResourceLoader.language.compareTo("pt") == 0;
        // The four language codes checked here get the wider button image for every menu item.
        if (fr || it || es || pt) {
            width = altButtonImage.getWidth(); // wider buttons for longer labels
        }
        int itemX = (GameHost.screenWidth >> 1) - (width >> 1); // general horizontal offset
        menuItemRects = new Rect[4];
        for (int index = 0; index < 4; index++) { // main menu: component layout
            menuItemRects[index] = new Rect(itemX, itemY, width, menuButtonImage.getHeight());
            itemY += menuButtonImage.getHeight() + gap;
        }
        int subItemY = centerY - ((((3 * (menuButtonImage.getHeight() + gap)) - gap)) >> 1);
        subMenuRects = new Rect[3];
        for (int index = 0; index < 3; index++) { // pause menu: component layout
            subMenuRects[index] = new Rect(itemX, subItemY, width, menuButtonImage.getHeight());
            subItemY += menuButtonImage.getHeight() + gap;
        }
        // contentBottom is a height, not a y position: it is the space from contentTop down to a
        // margin above the footer. The panel, list and arrows are all derived from it.
        int margin = panelTextHeight >> 2; // general vertical offset
        contentTop = panelTopLimit + titleRect.height + margin;
        contentBottom = GameHost.screenHeight - contentTop - footerImage.getHeight() - margin;
        if (GameHost.screenHeight <= 160) {
            contentTop += font.getHeight() >> 2;
            contentBottom -= font.getHeight() >> 1;
        }
        // The list band is the content height minus two and a quarter footer heights; the scroll
        // arrows, each one footer tall, sit directly above and below it.
        listHeight = contentBottom - ((footerImage.getHeight()) << 1) - (footerImage.getHeight() >> 2);
        listTop = contentTop + (contentBottom >> 1) - (listHeight >> 1); // text: top of the list
        panelWidth = altButtonImage.getWidth(); // overlay banner
        int arrowX = (GameHost.screenWidth >> 1) - (footerImage.getWidth() >> 1);
        int upArrowY = contentTop + (contentBottom >> 1) - (listHeight >> 1) - footerImage.getHeight(); // above the list
        arrowRects[0] = new Rect(arrowX, upArrowY, footerImage.getWidth(), footerImage.getHeight()); // first scroll arrow
        int downArrowY = contentTop + (contentBottom >> 1) + (listHeight >> 1); // below the list
        arrowRects[1] = new Rect(arrowX, downArrowY, footerImage.getWidth(), footerImage.getHeight()); // second scroll arrow
        panelRect = new Rect((GameHost.screenWidth >> 1) - (panelWidth >> 1), contentTop, panelWidth, contentBottom); // panel intended for content text
        // titleTextTop reserves the logo plus about 2.75 font lines. titleHeight adds three more
        // lines for the about screen's panel and is capped at the content height.
        titleTextTop = (logoImage.getHeight()) + (font.getHeight() << 1) + font.getHeight() - (font.getHeight() >> 2);
        titleHeight = titleTextTop + (font.getHeight() * 3);
        if (GameHost.screenHeight <= 160) {
            titleHeight -= font.getHeight(); // small devices accommodation
        }
        if (titleHeight > contentBottom) {
            titleHeight = contentBottom; // just if needed
        }
        bannerWidth = (centerBannerSprite.getWidth());
        // scoreAreaHeight sizes the score lines, and optionAreaHeight adds three more lines for
        // the play-again text. Both are trimmed on small screens and capped at the content height.
        scoreAreaHeight = font.getHeight() * 5 + (font.getHeight() >> 1) + ((markerSprite.getHeight()) << 1);
        if (GameHost.screenHeight >= 320) {
            scoreAreaHeight += font.getHeight(); // larger devices accommodation
        }
        optionAreaHeight = scoreAreaHeight + (font.getHeight() * 3);
        if (GameHost.screenHeight <= 160) {
            optionAreaHeight -= font.getHeight() << 1; // small devices accommodation
        } else if (GameHost.screenHeight <= 224) {
            optionAreaHeight -= font.getHeight(); // just if needed
        }
        if (optionAreaHeight > contentBottom) {
            optionAreaHeight = contentBottom; // just if needed
        }
        altButtonWidth = altButtonImage.getWidth();
        // The first game after layout opens with the start overlay, and bestScore takes the stored
        // record so the score screen can tell whether it was beaten.
        waitingStart = true; // reinitialization
        bestScore = GameSettings.highScore;
        // Called while still in state 0, so the main menu is entered at once without exit
        // animations.
        changeState(1, 0); // enter state 1.0
        // Applying the sound state again sets the menu labels for the current setting and starts
        // track 0 when sound is on.
        if (GameSettings.soundOn) {
            enableSound();
            GameHost.sound.stop();
            GameHost.sound.play(0, -1);
        } else {
            disableSound();
        }
        loading = false; // exit loading state
    } // end elements layout

    // "Changes" state
    private void changeState(int state, int sub) {
        // Requests made during a transition are dropped, not queued.
        if (!transitioning) {
            needsRefresh = true;
            // The arrow shake is reset once, when leaving the splash for the menus.
            if (screenState == 0 && state == 1) {
                scrollStep = GameHost.screenWidth / 120;
                if (scrollStep < 1) {
                    scrollStep = 1; // at least 1
                }
                scrollDir = 1;
                shakeOffset = -scrollStep; // return to start position
            }
            // While a sound toggle is pending, state changes are ignored.
            if (!toggleSound) {
                if (screenState != 0) {
                    updateLeftBar();
                    boolean keepPanel = false;
                    // The panel stays in place between the main menu and its exit prompt, between
                    // pause and the quit prompt, and from the quit prompt to the main menu,
                    // because these screens share the banner.
                    if (screenState == 1 && state == 1 && ((screenSub == 0 && sub == 3) || (screenSub == 3 && sub == 0))) {
                        keepPanel = true;
                    }
                    if (screenState == 2 && state == 2 && ((screenSub == 2 && sub == 4) || (screenSub == 4 && sub == 2))) {
                        keepPanel = true;
                    }
                    if (screenState == 2 && state == 1 && screenSub == 4 && sub == 0) {
                        keepPanel = true;
                    }
                    if (!keepPanel) {
                        updatePanel();
                    }
                    updateTitle();
                    updateTopBar();
                }
                pendingState = state;
                pendingSub = sub;
                // From splash states the new state is entered at once; from any other state it is
                // entered by update after the exit slides finish.
                if (screenState != 0) {
                    transitioning = true; // the state is entered once the exit animations finish
                } else {
                    enterState(); // entry
                }
            }
        }
    } // end "Changes" state

    // state change with a short fade that blocks input
    private void changeStateWithFade(int state, int sub, boolean newGame, boolean toggle) {
        if (!fading && !transitioning) {
            needsRefresh = true;
            transitioning = true;
            fading = true;
            // A fadeTimer of 1 ms makes the fade last two updates, during which slides are frozen
            // and menu input is ignored.
            fadeTimer = 1;
            pendingState = state;
            pendingSub = sub;
            newGameRequested = newGame;
            toggleSound = toggle; // toggles the sound setting
            // A toggle flips and saves the setting immediately and does not start exit slides, so
            // the screen stays put and update only clears the flag.
            if (toggle) {
                GameSettings.soundOn = !GameSettings.soundOn;
                GameSettings.save();
                if (GameSettings.soundOn) {
                    enableSound();
                    GameHost.sound.stop();
                    GameHost.sound.play(0, -1);
                } else {
                    disableSound();
                }
            } else if (screenState != 0) {
                updateLeftBar();
                boolean keepPanel = false;
                if (screenState == 1 && state == 1 && ((screenSub == 0 && sub == 3) || (screenSub == 3 && sub == 0))) {
                    keepPanel = true;
                }
                if (screenState == 2 && state == 2 && ((screenSub == 2 && sub == 4) || (screenSub == 4 && sub == 2))) {
                    keepPanel = true;
                }
                if (screenState == 2 && state == 1 && screenSub == 4 && sub == 0) {
                    keepPanel = true;
                }
                if (!keepPanel) {
                    updatePanel();
                }
                updateTitle();
                updateTopBar();
            }
        }
    } // end state change with fade

    private void enterState() {
        // The new pair is applied first; the spawn target is then set by state, with the 0.3, 1.0,
        // 2.1 and 2.2 counts matching their item numbers.
        System.gc();
        screenState = pendingState;
        screenSub = pendingSub;
        switch (screenState) {
            case 0: // splash: state initialization
                spawnTargets(1);
                switch(screenSub) {
                    case 2:  // state 0.2: Intro
                        introTimer = introDelay; // timer reinitialization
                        break;
                    case 3: // state 0.3: Language menu
                        spawnTargets(6); // one per language
                        break;
                    case 4: // state 0.4: Sound prompt
                        // The language is applied only here, from the slot chosen in the grid; all
                        // labels are read from text set 0 after loadTexts.
                        ResourceLoader.setLanguage(languageCodes[selectedIndex]);
                        ResourceLoader.loadTexts(0);
                        cursorIndex = 0;
                        startLabel = ResourceLoader.texts[0].get(7);
                        aboutLabel = ResourceLoader.texts[0].get(10);
                        helpLabel = ResourceLoader.texts[0].get(8);
                        // The sound labels combine a shared prefix text with an on or an off
                        // suffix text, joined by a space.
                        soundOnLabel = ResourceLoader.texts[0].get(9) + " " + ResourceLoader.texts[0].get(15);
                        soundOffLabel = ResourceLoader.texts[0].get(9) + " " + ResourceLoader.texts[0].get(16);
                        quitLabel = ResourceLoader.texts[0].get(13);
                        gameOverLabel = ResourceLoader.texts[0].get(21);
                        scoreLabel = ResourceLoader.texts[0].get(22);
                        bestScoreLabel = ResourceLoader.texts[0].get(23);
                        playAgainLabel = ResourceLoader.texts[0].get(24);
                        if (GameSettings.soundOn) {
                            menuLabels = new String[]{startLabel, helpLabel, soundOnLabel, aboutLabel};
                            subMenuLabels = new String[]{soundOnLabel, helpLabel, quitLabel};
                        } else {
                            menuLabels = new String[]{startLabel, helpLabel, soundOffLabel, aboutLabel};
                            subMenuLabels = new String[]{soundOffLabel, helpLabel, quitLabel};
                        }
                }
                break;
            case 1: // main menu: state initialization
                switch(screenSub) {
                    case 0: // state 1.0: Main menu
                        spawnTargets(4); // one per menu item
                        break;
                    default:
                        spawnTargets(1);
                        break;
                }
                break;
            case 2: // game: state initialization
                switch(screenSub) {
                    case 0: // state 2.0: Game
                        spawnTargets(1);
                        // Entering the game clears needsRefresh, so resuming from pause continues
                        // at once; a fresh game still waits for the start key through
                        // waitingStart.
                        needsRefresh = false;
                        break;
                    case 1: // state 2.1: Score
                        spawnTargets(5); // one per score step
                        // The record is raised before saving; bestScore still holds the old value,
                        // which the staged reveal later catches up to.
                        if (score > GameSettings.highScore) { // highscore update
                            GameSettings.highScore = score;
                        }
                        GameSettings.save();
                        break;
                    case 2: // state 2.2: Pause
                        spawnTargets(3); // one per pause menu item
                        break;
                    default:
                        spawnTargets(1);
                        break;
                }
                break;
        }
        visibleLines = 1;
        lineCount = 1;
        boolean prepareScroll = false;
        switch (screenState) {
            case 0: { // game intro
                switch (screenSub) {
                    case 4: // state 0.4: Sound prompt
                        setHintText(ResourceLoader.texts[0].get(2));
                        break;
                }
                break;
            }
            case 1: { // main menu screen
                switch (screenSub) {
                    case 1: { // state 1.1: Scrolling text
                        prepareScroll = true;
                        break;
                    }
                    case 2: { // state 1.2: Name and version
                        String text = ((MIDlet) MidletHolder.instance).getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Name")).toUpperCase() + "\n"
                                + ResourceLoader.texts[0].get(17) + " "
                                + ((MIDlet) MidletHolder.instance).getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Version")).toUpperCase();
                        mainText = new TextWrapper(font); // create the block and set the text
                        mainText.wrap(text, GameHost.screenWidth);
                        panelRect.width = bannerWidth;
                        panelRect.x = (GameHost.screenWidth >> 1) - (panelRect.width >> 1);
                        panelRect.height = titleHeight;
                        panelRect.y = (GameHost.screenHeight >> 1) - (panelRect.height >> 1);
                        break;
                    }
                    case 3: { // state 1.3: Exit prompt
                        setHintText(ResourceLoader.texts[0].get(12));
                        break;
                    }
                }
                break;
            }
            case 2: { // game screen
                switch (screenSub) {
                    case 0: { // state 2.0: Game
                        if (waitingStart) { // start hint
                            String text = ResourceLoader.texts[0].get(25);
                            // The title grows by one font height per extra hint line: three lines
                            // with a 12 px font add 24 px.
                            titleRect.height = panelTextHeight;
                            int wrapWidth = titleRect.width - (titleRect.width >> 3);
                            if (hintText == null) {
                                hintText = new TextWrapper(font);
                            }
                            hintText.wrap(text, wrapWidth);
                            lineCount = hintText.getHeight() / font.getHeight();
                            if (lineCount > 1) {
                                titleRect.height = titleRect.height + ((lineCount - 1) * font.getHeight());
                            }
                        }
                    }
                    // falls through: state 2.0 also prepares the score panel
                    case 1: { // state 2.1: Score
                        // State 2.0 falls through to here, so the score panel and the wrapped
                        // play-again text are ready before the game ends.
                        panelRect.width = altButtonWidth;
                        panelRect.x = (GameHost.screenWidth >> 1) - (panelRect.width >> 1);
                        panelRect.height = optionAreaHeight;
                        panelRect.y = (GameHost.screenHeight >> 1) - (panelRect.height >> 1);
                        int wrapWidth = panelRect.width - (panelRect.width >> 3);
                        // Large screens keep a quarter of the panel width as margin instead of an
                        // eighth: a panel 200 wide wraps at 150 instead of 175.
                        if (GameHost.screenWidth >= 320 && GameHost.screenHeight >= 480) {
                            wrapWidth = panelRect.width - (panelRect.width >> 2);
                        }
                        mainText = new TextWrapper(font);
                        mainText.wrap(playAgainLabel, wrapWidth);
                        visibleLines = mainText.getHeight() / font.getHeight();
                        break;
                    }
                    case 3: { // state 2.3: Scrolling text
                        prepareScroll = true;
                        break;
                    }
                    case 4: { // state 2.4: Quit prompt
                        setHintText(ResourceLoader.texts[0].get(14));
                        break;
                    }
                }
                break;
            }
        }
        if (prepareScroll) {
            loading = true;
            // The help page is one text, three blank lines, then a second text, wrapped in the
            // small font when one was loaded.
            String text = ResourceLoader.texts[0].get(26) + "\n\n\n";
            String fullText = text + ResourceLoader.texts[0].get(28);
            panelRect.width = panelWidth;
            panelRect.x = (GameHost.screenWidth >> 1) - (panelRect.width >> 1);
            panelRect.height = contentBottom;
            panelRect.y = contentTop;
            int wrapWidth = panelRect.width - (panelRect.width >> 3);
            if (GameHost.screenWidth >= 320 && GameHost.screenHeight >= 480) {
                wrapWidth = panelRect.width - (panelRect.width >> 2);
            }
            if (smallFont != null) {
                mainText = new TextWrapper(smallFont);
                mainText.wrap(fullText, wrapWidth);
                visibleLines = mainText.getHeight() / smallFont.getHeight();
            } else {
                mainText = new TextWrapper(font);
                mainText.wrap(fullText, wrapWidth);
                visibleLines = (mainText.getHeight() / font.getHeight());
            }
            scrollOffset = 0;
            // scrollMax is how far the wrapped text is taller than the list band; a negative value
            // means the text fits and neither scroll key moves it.
            scrollMax = mainText.getHeight() - listHeight;
            loading = false;
        }
    } // end entry

    // footer bars reinitialization
    private void resetBars() {
        // A width equal to the footer image width means the bar is fully off screen, which is
        // where every bar starts.
        leftBarWidth = footerImage.getWidth();
        rightBarWidth = footerImage.getWidth();
        leftBarFilling = false;
        leftBarAnimating = false;
        rightBarFilling = false;
        rightBarAnimating = false;
    }

    // footer bars: start hiding the shown ones
    private void updateLeftBar() {
        // Despite the name, this starts hiding both footer bars. A bar already off screen is not
        // marked, so the transition check does not wait on it.
        leftBarFilling = false;
        rightBarFilling = false;
        if (leftBarWidth != footerImage.getWidth()) {
            leftBarAnimating = true;
        } else {
            leftBarAnimating = false;
        }
        if (rightBarWidth != footerImage.getWidth()) {
            rightBarAnimating = true;
        } else {
            rightBarAnimating = false;
        }
    }

    // score bar reinitialization
    private void resetTopBar() {
        // The bar rests a quarter of its height below the top, or three eighths on portrait
        // screens: a 40 px bar rests at 10 or 15.
        barRestY = barImage.getHeight() >> 2; // resting position
        if (GameHost.screenHeight > GameHost.screenWidth) {
            barRestY += barImage.getHeight() >> 3; // a bit lower on portrait screens
        }
        barY = -barImage.getHeight(); // starting position - above the canvas itself
        barSlidingIn = false; // animation controls
        barSlidingOut = false;
    } // end score bar reinitialization

    // score bar: start hiding it when shown
    private void updateTopBar() {
        // Same pattern as the footer bars: exit is marked only when the bar is not already fully
        // hidden.
        barSlidingIn = false;
        if (barY != -barImage.getHeight()) {
            barSlidingOut = true;
        } else {
            barSlidingOut = false;
        }
    }

    // the title
    private void resetTitle() {
        // The title hides one full height above the screen; this must be reset again whenever
        // titleRect.height changes, since the hidden test compares with it.
        titleRect.y = -titleRect.height;
        titleSlidingIn = false;
        titleSlidingOut = false;
    }

    // title: start hiding it when shown
    private void updateTitle() {
        titleSlidingIn = false;
        if (titleRect.y != -titleRect.height) {
            titleSlidingOut = true;
        } else {
            titleSlidingOut = false;
        }
    }

    // graphical elements
    private void resetPanel() { // panel reinitialization
        panelY = -panelHeight;
        panelSlidingOut = false;
        panelSlidingIn = false;
    }

    private void updatePanel() { // panel: start hiding it when shown
        panelSlidingIn = false;
        if (panelY != -panelHeight) {
            panelSlidingOut = true;
        } else {
            panelSlidingOut = false;
        }
    }

    // number of elements to show one after another
    private void spawnTargets(int count) {
        // -1 makes nothing visible until the first interval has passed.
        spawnTimer = 0; // reinitialization
        spawnedCount = -1; // reinitialization
        targetCount = count; // element count
    } // end spawn setup

    // arrow shake while fading
    private void updateScrollStep() {
        // While a fade lasts, the offset steps between -scrollStep and +scrollStep: with step 2 it
        // goes -2, 0, 2, turns, 0, -2, turns. The last value is kept after the fade ends.
        if (fading) {
            if (scrollDir > 0) {
                if (shakeOffset < scrollStep) {
                    shakeOffset += scrollStep;
                } else {
                    scrollDir = -1;
                }
            } else if (shakeOffset > -scrollStep) {
                shakeOffset -= scrollStep;
            } else {
                scrollDir = 1;
            }
        }
    } // end arrow shake

    // text for the centered text block
    private void setHintText(String  text) {
        // The text block starts at one button height and grows by one font height per extra
        // wrapped line; visibleLines then tells render how many lines to center.
        textRect.height = panelTextHeight;
        int wrapWidth = textRect.width - (textRect.width >> 3);
        mainText = new TextWrapper(font); // build and position the text
        mainText.wrap(text, wrapWidth);
        visibleLines = mainText.getHeight() / font.getHeight();
        if (visibleLines > 1) {
            textRect.height = textRect.height + ((visibleLines - 1) * font.getHeight()); // multi-line case
        }
    } // end text block

    // paddles for a new game
    private void resetPaddles() {
        // The left paddle starts in the outer left lane (index 0) and the right one in the outer
        // right lane (index 1, plus 2).
        paddleLaneIndex[0] = 0; // initialization
        paddleLaneIndex[1] = 1;
        // Rest is one paddle height plus the taller block image above the bottom edge, leaving
        // room under the paddles for blocks to pass before they count as missed.
        paddleRestY = GameHost.screenHeight - (paddleSprite.getHeight()) - (blockImage.getHeight() > blockImageAlt.getHeight() ? blockImage.getHeight() : blockImageAlt.getHeight()); // resting position for the paddles
        paddleTargetX[0] = laneCenters[paddleLaneIndex[0]] - (laneWidth >> 1); // setting the target
        paddleTargetX[1] = laneCenters[paddleLaneIndex[1] + 2] - (laneWidth >> 1); // setting the target
        // New hitboxes are created below the screen so update can raise them to the rest line when
        // the game starts.
        paddleRects[0] = new Rect(paddleTargetX[0], GameHost.screenHeight + paddleOffsetY, laneWidth, laneHeight); // starts below the canvas
        paddleRects[1] = new Rect(paddleTargetX[1], GameHost.screenHeight + paddleOffsetY, laneWidth, laneHeight); // starts below the canvas
    }

    // blocks for a new game
    private void spawnObstacles() {
        leftScrollY = 0; // initialization
        rightScrollY = 0; // initialization
        // Spacing is the paddle height plus an eighth: a 79 px paddle gives 79 + 9 = 88 px.
        obstacleSpacing = (paddleSprite.getHeight()) + ((paddleSprite.getHeight()) >> 3);
        for (int i = 0; i < 10; i++) { // iterating through blocks
            // The first block on each side starts one or two spacings above the top edge, and each
            // later one further up, so blocks are ordered by index from the lowest to the highest.
            if (i == 0) { // first block -> above the canvas
                leftScrollY = -(obstacleSpacing * (1 + RandomUtil.nextInt(2)));
                rightScrollY = -(obstacleSpacing * (1 + RandomUtil.nextInt(2)));
            } else {
                leftScrollY -= obstacleSpacing * (2 + RandomUtil.nextInt(4));
                rightScrollY -= obstacleSpacing * (2 + RandomUtil.nextInt(4));
            }
            // Each side draws its kind and lane on its own, so the two sides are not linked.
            leftObstacleKinds[i] = RandomUtil.nextInt(2); // the type of the block: black / white
            int left, height, width;
            if (leftObstacleKinds[i] == 0) { // black
                left = laneCenters[RandomUtil.nextInt(2)] - (blockImage.getWidth() >> 1) + blockInsetX;
                width = blockImage.getWidth() - (blockInsetX << 1);
                height = blockImage.getHeight() - blockInsetY - blockFootY;
            } else { // white
                left = laneCenters[RandomUtil.nextInt(2)] - (blockImageAlt.getWidth() >> 1) + altBlockInsetX;
                width = blockImageAlt.getWidth() - (altBlockInsetX << 1);
                height = blockImageAlt.getHeight() - altBlockInsetY - altBlockFootY;
            }
            leftObstacleRects[i] = new Rect(left, leftScrollY, width, height);
            rightObstacleKinds[i] = RandomUtil.nextInt(2); // the type of the block: black / white
            int left2, height2, width2;
            if (rightObstacleKinds[i] == 0) { // black
                left2 = laneCenters[2 + RandomUtil.nextInt(2)] - (blockImage.getWidth() >> 1) + blockInsetX;
                width2 = blockImage.getWidth() - (blockInsetX << 1);
                height2 = blockImage.getHeight() - blockInsetY - blockFootY;
            } else { // white
                left2 = laneCenters[2 + RandomUtil.nextInt(2)] - (blockImageAlt.getWidth() >> 1) + altBlockInsetX;
                width2 = blockImageAlt.getWidth() - (altBlockInsetX << 1);
                height2 = blockImageAlt.getHeight() - altBlockInsetY - altBlockFootY;
            }
            rightObstacleRects[i] = new Rect(left2, rightScrollY, width2, height2);
        }
    }

    // special effect
    private void highlight(int side, int index) {
        // Any side other than 0 or 1 only restarts the blink without marking a block.
        if (side == 0) {
            this.highlightLeft = index;
        }
        else if(side == 1) {
            this.highlightRight = index;
        }
        // Both blink timers restart on every hit, so a second failure in the same frame begins a
        // fresh 2200 ms hold.
        this.blinkPhase = 0;
        this.holdTimer = 0;
        this.blinkingSelect = true;
        this.blinkVisible = true;
    } // end special effect
    // particle emitter
    private void spawnParticles(int kind, int side, int lane) {
        // Particles start at the center of the block's hitbox on the given side, but every
        // particle goes into leftEmitter whatever the side.
        int startX = side == 0 ? leftObstacleRects[lane].centerX() : rightObstacleRects[lane].centerX(); // initial horizontal offset
        int startY = side == 0 ? leftObstacleRects[lane].centerY() : rightObstacleRects[lane].centerY(); // initial vertical offset
        // Velocities are a signed random value times half of scrollSpeed (at least 1) divided by
        // 10; particle size is capped at an eighth of the paddle width (at least 2).
        int speedUnit = scrollSpeed >> 1; // limits the speed that can be assigned
        if (speedUnit < 1) {
            speedUnit = 1;
        }
        int sizeRange = laneWidth >> 3; // particle size limit
        if (sizeRange < 2) {
            sizeRange = 2;
        }
        // Kind 0, a caught block, sends 30 small short-lived particles; kinds 1 and 2, the two
        // kinds of failure, send 120.
        int particleCount = 30;
        if (kind == 0) { // catch
            particleCount = 30;
        } else { // burst
            particleCount = 120;
        }
        int n = 0;
        while (n < particleCount) {
            int color;
            // Failures caused by touching a must-avoid block use the alternate palette; catches
            // and missed blocks use the main one.
            if (kind == 2) { // additional colors
                int colorIndex = RandomUtil.nextInt(6);
                if (colorIndex > burstColorsAlt.length - 1) {
                    color = burstColorsAlt[0];
                } else {
                    color = burstColorsAlt[colorIndex];
                }
            } else {
                int colorIndex = RandomUtil.nextInt(6);
                if (colorIndex > burstColors.length - 1) {
                    color = burstColors[0];
                } else {
                    color = burstColors[colorIndex];
                }
            }
            int life;
            int vx, vy;
            if (kind == 0) { // catch
                life = 3 + RandomUtil.nextInt(3);
                vx = ((RandomUtil.nextSigned(11) * speedUnit) / 10);
                vy = ((RandomUtil.nextSigned(11) * speedUnit) / 10);
            } else { // burst
                life = 6 + RandomUtil.nextInt(6);
                int spread = RandomUtil.nextSigned(26);
                vx = ((spread * speedUnit) / 10);
                // Burst particles with a wide horizontal spread get a narrower vertical draw.
                if (spread <= 15 && spread >= -15) {
                    vy = RandomUtil.nextSigned(26) * speedUnit / 10;
                } else {
                    vy = RandomUtil.nextSigned(21) * speedUnit / 10; // smaller vertical spread for wide horizontal ones
                }
            }
            // Catch particles draw from a size range half as large as bursts.
            int size = 1 + RandomUtil.nextInt(kind == 0 ? (sizeRange >> 1) + 1 : sizeRange); // catch / burst size
            int speed = scrollSpeed + extraSpeed;
            leftEmitter.emit(startX, startY, 0, speed, vx, vy, size, color, life); // set the particles up for the system
            n++;
        }
    } // end particle emitter
    // emitter spark
    private void spawnSparks(int speed, boolean active) {
        for (int s = 0; s < 2; s++) {
            int side = s; // easier way to assign each paddle
            // Each paddle emits from the bottom center of its hitbox, moved up by about the speed
            // while moving.
            int x = side == 0 ? paddleRects[0].centerX() : paddleRects[1].centerX(); // initial horizontal position
            int y = side == 0 ? paddleRects[0].bottom() : paddleRects[1].bottom(); // initial vertical position
            int sizeRange = laneWidth >> 3; // particle size limit
            if (sizeRange < 2) {
                sizeRange = 2;
            }
            int particleCount = 2; // sparks per paddle
            if (active) {
                particleCount = 5;
            }
            int halfSpeed = speed >> 1;
            if (speed > 0) { // move the start up while moving
                y -= halfSpeed << 1;
            }
            // The vertical spark velocity is an eighth of currentSpeed, at least 1, passed to
            // every spark alike.
            int speedUnit = currentSpeed >> 3; // vertical spark speed
            if (speedUnit < 1) {
                speedUnit = 1;
            }
            int jitterUnit = laneWidth >> 3; // random position spread
            if (jitterUnit < 2) {
                jitterUnit = 2;
            }
            for (int j = 0; j < particleCount; j++) {
                // The jitter adds up over the loop because x and y are changed in place, so later
                // sparks of the same paddle land further from the start point.
                x += RandomUtil.nextSigned(jitterUnit);
                y += RandomUtil.nextInt(jitterUnit << 1);
                int life = 20 + RandomUtil.nextInt(10);
                int size = 1 + RandomUtil.nextInt(sizeRange);
                int color;
                // A zero from the signed draw makes a white spark; otherwise the color comes from
                // the paddle's own table.
                if (RandomUtil.nextSigned(5) == 0) {
                    color = 0xffffff; // white spark
                } else if (side == 0) { // random color - 1st pad
                    int colorIndex = RandomUtil.nextInt(sparkColorsLeft.length);
                    color = sparkColorsLeft[colorIndex];
                } else { // random color - 2nd pad
                    int colorIndex = RandomUtil.nextInt(sparkColorsRight.length);
                    color = sparkColorsRight[colorIndex];
                }
                // All sparks from both paddles go into rightEmitter, which render paints before
                // leftEmitter.
                rightEmitter.emit(x, y, 0, halfSpeed, 0, speedUnit, size, color, life);
            }
        }
    } // end emitter spark
}// endclass
