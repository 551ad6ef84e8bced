/*
 * Runs a racing game's whole screen flow as one state machine: resource loading, language and
 * sound prompts, menus, car shop, tutorial, the race and the result sheet. The host view calls
 * update with the elapsed time, then paint, and forwards keyPressed and keyReleased. state picks
 * the screen and subState the step within it. switchState only records a target and starts the
 * header and soft-key panels sliding away; update calls applyStateChange once the frame delay and
 * every slide have ended. Speed, steering, traffic slots, skid trails and score live in fields
 * shared by update, paint and the key handlers.
 */
package game.ui;

import app.racing.AudioConfig;
import app.racing.GameMidlet;
import app.racing.GameView;
import app.racing.Resources;
import app.racing.SaveData;
import app.racing.TuningTables;

import engine.InputManager;
import engine.ParticleSystem;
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
 * All screens share this one object. Layout values computed once, when the menus are first laid
 * out in applyStateChange, are reused by the shop, race and result screens, so those screens rely
 * on that step having run first.
 */
public class GameScreen {
    /**
     * The host view; update reads its pause flag and casts it to Canvas to request a repaint after
     * each frame.
     */
    private GameView view;
    /**
     * Both fonts come from Resources.fonts in the first loading step; smallFont draws almost every
     * label and number, largeFont only the score on the result screen.
     */
    private BitmapFont smallFont;
    private BitmapFont largeFont;
    private ParticleSystem particles;
    /**
     * Order matches the flag sprite frames and languageRects: flag i is drawn with frame i in slot
     * i. selectedLanguage indexes all three, and the chosen code is passed to
     * Resources.setLanguage when the sound prompt opens.
     */
    private String[] languageCodes = {"en", "de", "fr", "it", "es", "br"};
    /**
     * Two columns by three rows stored row by row, so slot = row * 2 + column; moveLanguageCursor
     * steps by 2 between rows and by 1 within a row on that basis.
     */
    private Rect[] languageRects = new Rect[6];
    private int selectedLanguage;
    /**
     * Crash particles take one of these entries at random, chosen with the array length, so
     * entries can be added or removed without other changes.
     */
    private int[] particleColors = {16350764, 16706723, 11275555, 4338478};
    /**
     * Time left on the logo screen: set to 3000 when it opens, reduced by elapsed in update and
     * cut to 100 by any key press.
     */
    private int introTimer;
    private Image logoImage;
    private Image horizonImage;
    private Image groundImage;
    private Image roadTile;
    private Image hudPanel;
    private Image barIcon;
    private Image lockImage;
    private Image cornerImage;
    private Image coinIcon;
    private Image speedIcon;
    private Image dashImage;
    private Image scoreboardImage;
    /**
     * One body image per car, indexed like selectedCar, SaveData.unlocked and the TuningTables
     * arrays; the shop draws the car at the current index and, during a slide, its neighbour.
     */
    private Image[] carBodies = new Image[5];
    private Sprite flagSprite;
    private Sprite softKeyIcons;
    private Sprite menuCellSprite;
    private Sprite textBoxSprite;
    private Sprite arrowSprite;
    private Sprite sliderSprite;
    /**
     * Frame carIndex is the driven car; the same sprite is drawn in the tutorial and the race and
     * is used for the pixel collision tests.
     */
    private Sprite playerSprite;
    private Sprite brakeSprite;
    /**
     * Indexed by trafficType 0..6; one sprite object per type is repositioned and rotated for
     * every slot using that type, both for collision checks and for drawing.
     */
    private Sprite[] trafficSprites = new Sprite[7];
    /**
     * Created lazily and rewrapped whenever a message, help or about screen opens, so its lines
     * always belong to the screen opened last.
     */
    private TextWrapper textWrapper;
    /**
     * Main menu cells (four) and pause menu cells (three), built once when leaving the language
     * screen and indexed like menuLabels and subLabels.
     */
    private Rect[] menuRects;
    private Rect[] subRects;
    /**
     * Up and down markers of the help text, placed just outside the text window; each is drawn
     * only while there is more text in its direction.
     */
    private Rect[] arrowRects = new Rect[2];
    /**
     * Left and right arrows beside the shop car, mirrored about the screen centre.
     */
    private Rect[] carArrowRects = new Rect[2];
    /**
     * On-screen left and right arrows for the tutorial and race; brakeRect sits between them at
     * the bottom edge. All three are set up in startRace.
     */
    private Rect[] steerRects = new Rect[2];
    private Rect brakeRect;
    /**
     * Box of the centred message screens; setMessage resets its height to one button and grows it
     * by one font line per extra wrapped line.
     */
    private Rect messageRect;
    /**
     * Shared frame of the help, about and result screens; setupScreen resizes and recentres it
     * whenever one of them opens.
     */
    private Rect panelRect;
    /**
     * Button under the shop car, also used for the retry button on the result sheet; it is
     * vertically centred on the soft-key row.
     */
    private Rect actionRect;
    /**
     * Box of the player's car: x is playerX minus half the width, and y stays at playerBaseY until
     * a crash, after which it slides down with the road.
     */
    private Rect playerRect;
    /**
     * Traffic slot i uses trafficRects[i] together with index i of every traffic array; a slot's
     * box is created on its first spawn and reused afterwards.
     */
    private Rect[] trafficRects = new Rect[3];
    /**
     * Screen selector, set to 0 by init and otherwise changed only in applyStateChange: 0 boot
     * (load, layout, logo, language, sound prompt as substates 0–4), 1 menus (main, help, about,
     * exit prompt, car shop as 0–4), 2 play (driving 0, result 1, pause 2, leave prompt 4,
     * tutorial 5).
     */
    private int state;
    private int subState;
    /**
     * Cursor shared by the main menu (0–3) and the pause menu (0–2); it is set to 0 when the pause
     * menu opens and when leaving play for the main menu.
     */
    private int selectedItem = 0;
    /**
     * Sideways bob of the selected language flag: bobOffset swings between plus and minus twice
     * bobStep, changing every second frame.
     */
    private int bobDir;
    private int bobOffset;
    private int bobStep;
    private int bobTick = 0;
    /**
     * Points toward the next score unit; each time it passes 100, 100 is taken off and score grows
     * by 1.
     */
    private int distanceTick = 0;
    private int score = 0;
    /**
     * HUD value that chases score by 2 per frame, so bonuses roll up on screen instead of jumping.
     */
    private int shownScore = 0;
    /**
     * Result counters that count up to score and rewardCoins during phases 1 and 2 of the result
     * sequence.
     */
    private int displayedScore = 0;
    /**
     * Coin figure on the shop HUD, moved toward SaveData.level by coinStep per frame.
     */
    private int displayedCoins = 0;
    private int rewardCoins = 0;
    private int displayedReward = 0;
    /**
     * Help text scroll in pixels, from 0 to scrollMax, changed in whole font lines.
     */
    private int scrollOffset = 0;
    private int scrollMax = 0;
    private int lineCount = 1;
    /**
     * Top y of the player's car while driving: just above the brake button at the bottom of the
     * screen.
     */
    private int playerBaseY = 0;
    /**
     * Target of the pending transition, stored by switchState and applied by applyStateChange.
     */
    private int nextState = 0;
    private int nextSubState = 0;
    /**
     * Oscillation set up on the first switch from state 0 to 1; updateMenuScroll moves scrollPos
     * between -scrollStep and scrollStep.
     */
    private int scrollStep = 1;
    private int scrollDir = 1;
    private int scrollPos = 0;
    /**
     * Header bar position: headerY is its live top, minus the bar height when hidden and
     * headerTargetY when fully shown.
     */
    private int headerTargetY = 0;
    private int headerY = 0;
    /**
     * Item reveal: revealCount counts from -1 to revealTotal, one step per 60 ms accumulated in
     * revealTimer.
     */
    private int revealTimer = 0;
    private int revealCount = -1;
    private int revealTotal = 0;
    /**
     * Soft-key panel offsets: 0 is fully on screen and hudOffsetMax (panel width plus hudGapX) is
     * fully off it.
     */
    private int hudOffsetLeft = 0;
    private int hudOffsetRight = 0;
    private int hudOffsetMax = 0;
    /**
     * Top and height of the title image; horizonY is a fraction of its height chosen by screen
     * size.
     */
    private int horizonY;
    private int horizonHeight;
    /**
     * Help layout: panel top and height, the clipped text window inside it and the panel width,
     * all fixed when the menus are laid out.
     */
    private int panelTop;
    private int textTop;
    private int panelHeight;
    private int textHeight;
    private int panelWidth;
    /**
     * About box size: the content is the logo plus text lines, the box adds three font lines and
     * is capped at panelHeight.
     */
    private int aboutBoxHeight;
    private int aboutContentHeight;
    private int aboutBoxWidth;
    private int buttonHeight;
    /**
     * Result sequence step (0 wait, 1 score count, 2 coin count, 3 sheet slide, 4 waiting for a
     * choice) and the time spent in the current wait.
     */
    private int phase = 0;
    private int phaseTimer = 0;
    /**
     * Result box sizes computed in startRace; the height is capped at panelHeight.
     */
    private int finalBoxHeight;
    private int finalContentHeight;
    private int finalBoxWidth;
    /**
     * Top of the retry sheet: it starts at the screen height, fully below the screen, and slides
     * up to sheetTargetY, one header bar height above the bottom.
     */
    private int sheetY = 0;
    private int sheetTargetY = 0;
    /**
     * Pixels all text is raised by: font height / 16 + 1, so a 16 px font gives 2.
     */
    private int textBaseOffset = 0;
    /**
     * Road scrolling: roadRepeat tiles per column, roadLength the column's total height, and two
     * column offsets that leapfrog each other.
     */
    private int roadRepeat = 0;
    private int roadLength = 0;
    private int roadOffsetA = 0;
    private int roadOffsetB = 0;
    /**
     * Margins of the soft-key panels: an eighth of the panel size, or a sixteenth on screens under
     * 240×320.
     */
    private int hudGapX = 0;
    private int hudGapY = 0;
    /**
     * Lane centres: 0 and 1 left of the screen centre for oncoming cars, 2 and 3 mirrored to the
     * right for cars going the player's way.
     */
    private int[] lanePositions = new int[4];
    /**
     * carIndex is the car being driven (sprite frame and tuning index); selectedCar is the car
     * shown in the shop, copied from carIndex when the shop opens.
     */
    private int carIndex = 0;
    private int selectedCar = 0;
    private int slideOffset = 0;
    private int slideStep = 0;
    /**
     * Player speed, starting at 50 each race; speedRemainder holds fractions of acceleration
     * between frames.
     */
    private int speed = 0;
    private int speedRemainder = 0;
    /**
     * Sideways pixels per frame, ramped by steerStep; steerBase is the handling rating while a key
     * is held, 1 after release, and 0 before any steering in the race.
     */
    private int steerSpeed = 0;
    /**
     * Frames left, after the brake key is released, before acceleration resumes.
     */
    private int brakeFrames = 0;
    private int steerBase = 0;
    private int steerStep = 0;
    /**
     * Centre x of the player's car; playerRect.x is derived from it after every move.
     */
    private int playerX = 0;
    /**
     * Hard side bounds of the car (edges) and the bounds it drifts back to with no input (limits),
     * all set in resetPlayer from the lanes.
     */
    private int leftEdge = 0;
    private int rightEdge = 0;
    private int leftLimit = 0;
    private int rightLimit = 0;
    /**
     * Live oncoming (left) and same-direction (right) cars as counted by spawnTraffic and
     * decremented, with a floor of 0, when a car leaves the screen.
     */
    private int leftCount = 0;
    private int rightCount = 0;
    private int[] trafficCounts = new int[4];
    /**
     * Tutorial-only motion: speed, car x between min and max, and the drawn road strip's centre y,
     * height and width.
     */
    private int tutorialSpeed = 0;
    private int tutorialX = 0;
    private int tutorialMinX = 0;
    private int tutorialMaxX = 0;
    private int tutorialRoadY = 0;
    private int tutorialRoadHeight = 0;
    private int tutorialRoadWidth = 0;
    /**
     * Two dash columns and six dash positions shared by both columns.
     */
    private int[] stripeX = new int[2];
    private int[] stripeY = new int[6];
    /**
     * Hint blink timer and visibility for the key the tutorial currently expects.
     */
    private int blinkTimer = 0;
    /**
     * Expected tutorial key: 0 left, 1 right, 2 brake, and -1 once the last one has been released.
     */
    private int tutorialStep = -1;
    private int tutorialTimer = 0;
    /**
     * Pixels per frame of every slide (panels and header, the result sheet at twice this), fixed
     * once by screen class.
     */
    private int animStep = 0;
    /**
     * Per-slot traffic state. trafficDir 0 is oncoming (drawn rotated 180°, moving down faster
     * than the road) and 1 the player's direction; trafficLane is 0 or 1 within that direction;
     * trafficAccel is ±1 during a speed drift.
     */
    private int[] trafficSpeed = new int[3];
    private int[] trafficType = new int[3];
    private int[] trafficTargetX = new int[3];
    private int[] trafficDir = new int[3];
    private int[] trafficLane = new int[3];
    private int[] trafficAccel = new int[3];
    /**
     * Skid marks: three trail sets used in turn, each with a Left trail laid skidOffsetY above the
     * car's centre and a Right trail skidOffsetY below it, up to 100 points each; skidGap is each
     * tyre line's sideways distance from a point and skidWidth its half thickness.
     */
    private int skidGap = 0;
    private int skidOffsetY = 0;
    private int skidSet = 0;
    private int skidTimer = 0;
    private int skidWidth = 0;
    private int skidLeftCount0 = 0;
    private int skidRightCount0 = 0;
    private int skidLeftCount1 = 0;
    private int skidRightCount1 = 0;
    private int skidLeftCount2 = 0;
    private int skidRightCount2 = 0;
    private int[] skidLeftX0 = new int[100];
    private int[] skidLeftY0 = new int[100];
    private int[] skidRightX0 = new int[100];
    private int[] skidRightY0 = new int[100];
    private int[] skidLeftX1 = new int[100];
    private int[] skidLeftY1 = new int[100];
    private int[] skidRightX1 = new int[100];
    private int[] skidRightY1 = new int[100];
    private int[] skidLeftX2 = new int[100];
    private int[] skidLeftY2 = new int[100];
    private int[] skidRightX2 = new int[100];
    private int[] skidRightY2 = new int[100];
    /**
     * Up to three "+20" popups; popupTraffic holds the slot that earned it, or -1 when the popup
     * slot is free.
     */
    private int[] popupX = new int[3];
    private int[] popupY = new int[3];
    private int[] popupTimer = new int[3];
    private int[] popupTraffic = new int[3];
    /**
     * Per side, Pressed means the key is held and Steering that sideways motion is running, which
     * outlasts the key while steerSpeed winds down.
     */
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    private boolean leftSteering = false;
    private boolean rightSteering = false;
    /**
     * braking is the held brake key; brakeHold stays set after release until brakeFrames runs out.
     */
    private boolean braking = false;
    private boolean brakeHold = false;
    /**
     * A shop slide toward the left or right neighbour car is in progress.
     */
    private boolean shiftLeftPending = false;
    private boolean shiftRightPending = false;
    /**
     * Per-slot flags: moving sideways toward trafficTargetX, drifting in speed, and near-miss
     * bonus already paid for this car.
     */
    private boolean[] trafficTurning = new boolean[3];
    private boolean[] trafficSpeedChanging = new boolean[3];
    private boolean[] trafficHit = new boolean[3];
    /**
     * Set during loading and layout steps and while help text is rewrapped; update skips its whole
     * body while it is set.
     */
    private boolean busy = false;
    /**
     * finishing: the race is over and the result sequence runs; crashed: the wreck is sliding off
     * the screen before that.
     */
    private boolean finishing = false;
    private boolean crashed = false;
    /**
     * True from the first menu layout until the tutorial has been finished; changes acceleration,
     * scroll, steering limits and skid behaviour.
     */
    private boolean tutorialMode = true;
    private boolean blinkOn = false;
    private boolean tutorialFinished = false;
    /**
     * transitioning is set by switchState and cleared by applyStateChange, or directly in update
     * when soundToggle marks a sound toggle that has no target state.
     */
    private boolean transitioning = false;
    private boolean soundToggle = false;
    /**
     * Header bar slide: slideInSidebar moves the bar down into view, slideOutSidebar moves it up
     * out of view.
     */
    private boolean slideInSidebar = false;
    private boolean slideOutSidebar = false;
    /**
     * Soft-key slides: the Out flags bring a panel on screen, the In flags take both panels off
     * it.
     */
    private boolean leftHudOut = false;
    private boolean leftHudIn = false;
    private boolean rightHudOut = false;
    private boolean rightHudIn = false;
    /**
     * Freezes the driving updates; false only while driving the race.
     */
    private boolean idle = true;
    /**
     * A skid is being laid now, and which of its two trails receive points.
     */
    private boolean skidActive = false;
    private boolean skidLeftOn = false;
    private boolean skidRightOn = false;
    private String playLabel;
    private String aboutLabel;
    private String helpLabel;
    private String soundOnLabel;
    private String soundOffLabel;
    private String quitLabel;
    private String gameOverLabel;
    private String scoreLabel;
    private String selectLabel;
    private String buyLabel;
    private String speedLabel;
    private String handlingLabel;
    private String brakeLabel;
    private String coinsLabel;
    private String retryLabel;
    private String tutorialTitle;
    private String resumeLabel;
    private String highScoreLabel;
    private String tutorialDoneLabel;
    private String[] menuLabels;
    private String[] subLabels;
    /**
     * Spawn history: the last type spawned in any slot and the last gap, both avoided by the next
     * spawn.
     */
    private int lastTrafficType = -1;
    private int lastLaneDelay = -1;
    /**
     * Per direction (0 oncoming, 1 same): how many consecutive spawns used the lane in lastSide.
     */
    private int[] sameSideCount = new int[2];
    private int[] lastSide = new int[2];
    /**
     * Scratch box for the near-miss zone, overwritten every time a zone is tested.
     */
    private Rect tempRect = new Rect();
    /**
     * Road tile x and height, cached on the first race paint.
     */
    private int bgTileX = 0;
    private int bgTileHeight = 0;
    private int labelX = 0;
    private int labelY = 0;
    /**
     * Result choice waiting for the sheet to slide away: 0 retry, 1 shop.
     */
    private int pendingOption = 0;
    private boolean pendingAction = false;
    /**
     * Scratch box reused by paintFrame.
     */
    private Rect tempBox = null;
    /**
     * Per-frame step of displayedCoins: a sixteenth of the last amount added or spent, at least 1.
     */
    private int coinStep = 0;
    /**
     * Shop lock shake; nudgeCount doubles as a millisecond wait between shakes and a swing counter
     * during one.
     */
    private int nudgeCount = 0;
    private int nudgeOffset = 0;
    private int nudgeDir = 0;
    private int nudgeStep = 0;
    private boolean nudging = false;
    /**
     * Frames to wait before a transition can be applied: 1 when leaving state 0, 5 otherwise.
     */
    private int stateDelay = 0;

    /**
     * Advances one frame; the timers treat elapsed as milliseconds. Nothing runs while the view is
     * paused or while busy is set by a loading or layout step, and the call ends by asking the
     * canvas to repaint, so paint always sees the state this call left.
     */
    public void update(long elapsed) {
        // A paused view stops all timers and animation, and no repaint is requested either.
        if (this.view.isPaused()) {
            return;
        }
        if (!busy) {
            // A pending switchState is finished here: the frame delay runs out first, a sound
            // toggle then just ends the transition with no state change, and any other switch
            // waits until every header and soft-key slide has stopped before applyStateChange
            // swaps in nextState.
            if (transitioning) {
                if (stateDelay > 0) {
                    stateDelay--;
                } else if (soundToggle) {
                    soundToggle = false;
                    transitioning = false;
                } else if (!leftHudOut && !rightHudOut && !slideInSidebar && !leftHudIn && !rightHudIn
                        && !slideOutSidebar) {
                    applyStateChange();
                }
            }
            // soft key panels slide in and out
            if (leftHudOut || rightHudOut || leftHudIn || rightHudIn) {
                if (hudPanel != null) {
                    // Offsets run from 0 (on screen) to hudOffsetMax (off screen). The Out flags
                    // pull a panel on; the In flags push both panels off, and a panel's pair of
                    // flags is cleared only when it reaches hudOffsetMax.
                    if (!leftHudIn && !rightHudIn) {
                        // Panels are not pulled on screen while the result sheet (state 2,
                        // substate 1) is up.
                        if ((leftHudOut || rightHudOut) && (state != 2 || subState != 1)) {
                            if (leftHudOut && hudOffsetLeft != 0) {
                                hudOffsetLeft -= animStep;
                                if (hudOffsetLeft <= 0) {
                                    hudOffsetLeft = 0;
                                }
                            }
                            if (rightHudOut && hudOffsetRight != 0) {
                                hudOffsetRight -= animStep;
                                if (hudOffsetRight <= 0) {
                                    hudOffsetRight = 0;
                                }
                            }
                        }
                    } else {
                        if (hudOffsetLeft != hudOffsetMax) {
                            hudOffsetLeft += animStep;
                            if (hudOffsetLeft >= hudOffsetMax) {
                                hudOffsetLeft = hudOffsetMax;
                            }
                        } else {
                            leftHudIn = false;
                            leftHudOut = false;
                        }
                        if (hudOffsetRight != hudOffsetMax) {
                            hudOffsetRight += animStep;
                            if (hudOffsetRight >= hudOffsetMax) {
                                hudOffsetRight = hudOffsetMax;
                            }
                        } else {
                            rightHudIn = false;
                            rightHudOut = false;
                        }
                    }
                } else {
                    if (rightHudIn) {
                        rightHudIn = false;
                    }
                    if (rightHudOut) {
                        rightHudOut = false;
                    }
                }
            }
            // header bar slides in and out
            if (scoreboardImage != null) {
                // headerY runs from minus the bar height, hidden above the screen, to
                // headerTargetY. A slide out takes priority over a slide in and clears both flags
                // once the bar is fully hidden.
                if (slideOutSidebar) {
                    if (headerY != -scoreboardImage.getHeight()) {
                        headerY -= animStep;
                        if (headerY <= -scoreboardImage.getHeight()) {
                            headerY = -scoreboardImage.getHeight();
                        }
                    } else {
                        slideOutSidebar = false;
                        slideInSidebar = false;
                    }
                } else if (slideInSidebar) {
                    if (headerY != headerTargetY) {
                        headerY += animStep;
                        if (headerY >= headerTargetY) {
                            headerY = headerTargetY;
                        }
                    } else {
                        slideInSidebar = false;
                    }
                }
            } else {
                if (slideInSidebar) {
                    slideInSidebar = false;
                }
                if (slideOutSidebar) {
                    slideOutSidebar = false;
                }
            }
            // Menus appear item by item: revealCount rises by one every 60 ms from -1 to
            // revealTotal and paint draws item i once revealCount reaches i. Four items are
            // complete after five steps, about 300 ms; input that picks an item waits for
            // revealCount == revealTotal.
            if (!transitioning && stateDelay <= 0 && revealCount < revealTotal) {
                revealTimer += elapsed;
                if (revealTimer >= 60) {
                    revealTimer -= 60;
                    revealCount++;
                    if (revealCount > revealTotal) {
                        revealCount = revealTotal;
                    }
                }
            }
            switch (state) {
                case 0:
                    switch (subState) {
                        // Runs once: busy blocks re-entry and stops update and repaint until every
                        // font, image and sprite the screens use is taken from Resources. The
                        // index lists must match the Resources tables, since later screens read
                        // these fields directly.
                        case 0:
                            if (!transitioning && !busy) {
                                busy = true;
                                Resources.loadFonts(new int[]{0, 1});
                                smallFont = Resources.fonts[0];
                                largeFont = Resources.fonts[1];
                                // Example: a 16 px font gives 16 >> 4 = 1, plus 1, so text is
                                // drawn 2 px higher than its box.
                                textBaseOffset = (smallFont.getHeight() >> 4) + 1;
                                Resources.loadImages(new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20});
                                logoImage = Resources.images[2];
                                horizonImage = Resources.images[3];
                                groundImage = Resources.images[4];
                                roadTile = Resources.images[5];
                                hudPanel = Resources.images[6];
                                barIcon = Resources.images[7];
                                lockImage = Resources.images[8];
                                cornerImage = Resources.images[9];
                                coinIcon = Resources.images[10];
                                speedIcon = Resources.images[11];
                                dashImage = Resources.images[12];
                                scoreboardImage = Resources.images[15];
                                carBodies = new Image[]{Resources.images[16], Resources.images[17], Resources.images[18],
                                        Resources.images[19], Resources.images[20]};
                                Resources.loadSprites(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
                                flagSprite = Resources.sprites[0];
                                softKeyIcons = Resources.sprites[1];
                                menuCellSprite = Resources.sprites[2];
                                textBoxSprite = Resources.sprites[3];
                                arrowSprite = Resources.sprites[4];
                                sliderSprite = Resources.sprites[5];
                                playerSprite = Resources.sprites[6];
                                brakeSprite = Resources.sprites[7];
                                trafficSprites = new Sprite[]{Resources.sprites[8], Resources.sprites[9], Resources.sprites[10],
                                        Resources.sprites[11], Resources.sprites[12], Resources.sprites[13], Resources.sprites[14]};
                                // switchState only records the target; the layout substate starts
                                // a couple of frames later, when update applies it.
                                switchState(0, 1, false);
                                busy = false;
                            }
                            break;
                        case 1:
                            if (!transitioning && !busy) {
                                busy = true;
                                selectedLanguage = 0;
                                // Flags sit in a 2×3 grid with equal gaps: three gaps across, four
                                // down above the soft-key row. Example: width 240 and 60 px flags
                                // give gapX 40, so columns start at 40 and 140.
                                int gapX = (GameView.screenWidth - (flagSprite.getWidth() << 1)) / 3;
                                int gapY = (GameView.screenHeight - hudPanel.getHeight() - flagSprite.getHeight() * 3) / 4;
                                int index = 0;
                                for (int row = 0; row < 3; row++) {
                                    int rowY = gapY + row * (flagSprite.getHeight() + gapY);
                                    languageRects[index] = new Rect(gapX, rowY, flagSprite.getWidth(), flagSprite.getHeight());
                                    languageRects[index + 1] = new Rect((gapX << 1) + flagSprite.getWidth(), rowY,
                                            flagSprite.getWidth(), flagSprite.getHeight());
                                    index += 2;
                                }
                                horizonHeight = horizonImage.getHeight();
                                horizonY = horizonHeight >> 3;
                                // The title image is placed an eighth of its height down on
                                // 320×480 and larger, a sixteenth from 240×320, and a
                                // thirty-second below that.
                                if (GameView.screenWidth < 320 || GameView.screenHeight < 480) {
                                    if (GameView.screenWidth >= 240 && GameView.screenHeight >= 320) {
                                        horizonY = horizonHeight >> 4;
                                    } else {
                                        horizonY = horizonHeight >> 5;
                                    }
                                }
                                buttonHeight = menuCellSprite.getHeight();
                                // Message boxes are one button tall and an eighth wider than a
                                // menu cell, centred on the screen.
                                int buttonWidth = menuCellSprite.getWidth() + (menuCellSprite.getWidth() >> 3);
                                int buttonY = (GameView.screenHeight >> 1) - (buttonHeight >> 1);
                                messageRect = new Rect((GameView.screenWidth >> 1) - (buttonWidth >> 1), buttonY, buttonWidth,
                                        buttonHeight);
                                // Enough tiles to cover the screen plus one: a 320 px screen and
                                // 100 px tiles give roadRepeat 4 and roadLength 400, and the
                                // second column starts a full length above the first.
                                roadRepeat = GameView.screenHeight / roadTile.getHeight() + 1;
                                roadLength = roadRepeat * roadTile.getHeight();
                                roadOffsetA = 0;
                                roadOffsetB = -roadLength;
                                initSoftKeys();
                                initHeader();
                                bobDir = 1;
                                bobOffset = 0;
                                // Bob step is 1/120 of the width, or 1/160 of the height in
                                // landscape; 240 px wide gives 2.
                                bobStep = GameView.screenWidth / 120;
                                if (GameView.screenWidth > GameView.screenHeight) {
                                    bobStep = GameView.screenHeight / 160;
                                }
                                switchState(0, 2, false);
                                busy = false;
                            }
                            break;
                        case 2:
                            // The logo stays until introTimer runs out; elapsed is subtracted each
                            // frame.
                            if (this.introTimer > 0) {
                                this.introTimer -= elapsed;
                                break;
                            }
                            switchState(0, 3, false);
                            break;
                        case 3:
                            // Every second frame the selected flag shifts by bobStep, turning at
                            // twice bobStep either way; with bobStep 2 it goes 0, 2, 4, 2, 0, -2,
                            // -4 and back.
                            bobTick++;
                            if (bobTick > 1) {
                                bobTick = 0;
                                if (bobDir > 0) {
                                    bobOffset += bobStep;
                                    if (bobOffset >= bobStep << 1) {
                                        bobDir = -1;
                                    }
                                } else {
                                    bobOffset -= bobStep;
                                    if (bobOffset <= -(bobStep << 1)) {
                                        bobDir = 1;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (subState) {
                        case 0:
                            updateMenuScroll();
                            break;
                        case 1:
                            // Each frame action 1 or key 2 is reported down, the text moves back
                            // one font line, clamped at 0; action 2 or key 8 moves it on, clamped
                            // at scrollMax.
                            if ((InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) && scrollOffset > 0) {
                                scrollOffset -= smallFont.getHeight();
                                if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                }
                            }
                            if (!InputManager.isActionDown(2) && !InputManager.isKeyDown(Canvas.KEY_NUM8)
                                    || scrollOffset >= scrollMax) {
                                break;
                            }
                            scrollOffset += smallFont.getHeight();
                            if (scrollOffset > scrollMax) {
                                scrollOffset = scrollMax;
                            }
                            break;
                        case 4:
                            // slideStep is set lazily to an eighth of the screen width, so a car
                            // swap animates in about eight frames; the new index is applied only
                            // when slideOffset reaches the full width, and the offset then returns
                            // to 0.
                            if (slideStep == 0) {
                                slideStep = GameView.screenWidth >> 3;
                            }
                            if (shiftLeftPending || shiftRightPending) {
                                if (slideOffset != GameView.screenWidth) {
                                    slideOffset += slideStep;
                                    if (slideOffset > GameView.screenWidth) {
                                        slideOffset = GameView.screenWidth;
                                    }
                                } else {
                                    if (shiftLeftPending) {
                                        shiftLeftPending = false;
                                        if (selectedCar > 0) {
                                            selectedCar--;
                                        }
                                    } else if (shiftRightPending) {
                                        shiftRightPending = false;
                                        if (selectedCar < 4) {
                                            selectedCar++;
                                        }
                                    }
                                    slideOffset = 0;
                                }
                            }
                            // The shop coin figure rolls toward the stored balance by coinStep per
                            // frame and is clamped so it lands exactly; buying lowers the balance
                            // first, so the figure then counts down.
                            if (displayedCoins != SaveData.level) {
                                if (displayedCoins < SaveData.level) {
                                    displayedCoins += coinStep;
                                    if (displayedCoins > SaveData.level) {
                                        displayedCoins = SaveData.level;
                                    }
                                } else {
                                    displayedCoins -= coinStep;
                                    if (displayedCoins < SaveData.level) {
                                        displayedCoins = SaveData.level;
                                    }
                                }
                            }
                            // nudgeStep is 0 until the shop first runs this code, then a sixteenth
                            // of the lock width, at least 1.
                            if (nudgeStep == 0) {
                                nudgeStep = lockImage.getWidth() >> 4;
                                if (nudgeStep < 1) {
                                    nudgeStep = 1;
                                }
                                nudgeOffset = 0;
                                nudgeDir = 1;
                                nudgeCount = 0;
                            }
                            if (!SaveData.unlocked[selectedCar]) {
                                // the lock shakes every second once the car is affordable
                                if (displayedCoins >= TuningTables.carPrices[selectedCar]) {
                                    // A shake is three swings right and back: the offset goes 0,
                                    // +s, 0, -s, 0, +s, … and stops at 0 after the third swing to
                                    // the right, where nudgeCount has reached 3.
                                    if (nudging) {
                                        if (nudgeDir > 0) {
                                            nudgeOffset += nudgeStep;
                                            if (nudgeOffset > 0) {
                                                nudgeCount++;
                                                nudgeDir = -1;
                                            }
                                        } else if (nudgeDir < 0) {
                                            nudgeOffset -= nudgeStep;
                                            if (nudgeOffset == 0) {
                                                if (nudgeCount >= 3) {
                                                    nudging = false;
                                                    nudgeCount = 0;
                                                }
                                            } else if (nudgeOffset < 0) {
                                                nudgeDir = 1;
                                            }
                                        }
                                    } else if (nudgeCount < 1000) {
                                        nudgeCount += elapsed;
                                        if (nudgeCount >= 1000) {
                                            nudgeCount = 0;
                                            nudging = true;
                                        }
                                    }
                                }
                                break;
                            }
                            // An owned car resets the shake, so a locked car shown next starts
                            // from rest.
                            if (nudging) {
                                nudging = false;
                            }
                            if (nudgeCount != 0) {
                                nudgeCount = 0;
                            }
                            if (nudgeDir != 1) {
                                nudgeDir = 1;
                            }
                            if (nudgeOffset != 0) {
                                nudgeOffset = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (subState) {
                        case 0:
                            // idle is false only while driving (set by applyStateChange for state
                            // 2, substate 0 and by resume); otherwise the road, the player,
                            // traffic and skid trails stand still.
                            if (!idle) {
                                if (!slideInSidebar && !slideOutSidebar && !transitioning) {
                                    // Both tile columns move down by the same step; when one
                                    // passes roadLength it is moved roadLength above the other, so
                                    // the stacked copies leave no gap. Example: length 400, A
                                    // reaching 405 while B is at 5 moves A to -395. Scrolling
                                    // pauses while the header slides or a transition is pending.
                                    roadOffsetA += calcScrollStep(speed);
                                    roadOffsetB += calcScrollStep(speed);
                                    if (roadOffsetA > roadLength) {
                                        roadOffsetA = roadOffsetB - roadLength;
                                    } else if (roadOffsetB > roadLength) {
                                        roadOffsetB = roadOffsetA - roadLength;
                                    }
                                }
                                if (!slideInSidebar && !slideOutSidebar && !transitioning) {
                                    // Steering uses the Pressed and Steering flags per side. The
                                    // first two checks cancel a coasting side while the opposite
                                    // key is held, and nothing moves while both keys are held.
                                    if (!crashed) {
                                        if (leftPressed && leftSteering && !rightPressed && rightSteering) {
                                            rightSteering = false;
                                        }
                                        if (rightPressed && rightSteering && !leftPressed && leftSteering) {
                                            leftSteering = false;
                                        }
                                        if (!leftPressed || !rightPressed) {
                                            if (!leftPressed && !rightPressed && !leftSteering && !rightSteering) {
                                                // drift back towards the driving lanes
                                                if (playerX < leftLimit) {
                                                    // The drift speed is speed/32, at least 1, and stops
                                                    // exactly at leftLimit; speed 160 drifts 5 px per
                                                    // frame.
                                                    playerX += calcSteerStepFor(speed);
                                                    if (playerX > leftLimit) {
                                                        playerX = leftLimit;
                                                    }
                                                    // playerX is the car's centre; the box is rebuilt
                                                    // from it after each move, here and in the other
                                                    // steering branches.
                                                    playerRect.x = playerX - (playerRect.width >> 1);
                                                } else if (playerX > rightLimit) {
                                                    playerX -= calcSteerStepFor(speed);
                                                    if (playerX < rightLimit) {
                                                        playerX = rightLimit;
                                                    }
                                                    playerRect.x = playerX - (playerRect.width >> 1);
                                                }
                                            } else if (!leftPressed && !leftSteering || rightPressed || rightSteering) {
                                                if ((rightPressed || rightSteering) && !leftPressed && !leftSteering) {
                                                    // While the key is held steerSpeed grows by
                                                    // steerStep each frame up to
                                                    // calcSteerLimitFor(speed); after release, which
                                                    // sets steerSpeed to that limit, it shrinks by
                                                    // steerStep and the coast ends at 0. Example: limit
                                                    // 7 and step 1 take seven frames to full sideways
                                                    // speed.
                                                    if (rightPressed && rightSteering) {
                                                        steerSpeed += steerStep;
                                                        if (steerSpeed >= calcSteerLimitFor(speed)) {
                                                            steerSpeed = calcSteerLimitFor(speed);
                                                        }
                                                    } else if (rightSteering) {
                                                        steerSpeed -= steerStep;
                                                        if (steerSpeed <= 0) {
                                                            steerSpeed = 0;
                                                            rightSteering = false;
                                                        }
                                                    }
                                                    // Motion stops at rightEdge; playerRect is only
                                                    // rebuilt when the car actually moves.
                                                    if (playerX < rightEdge) {
                                                        playerX += steerSpeed;
                                                        if (playerX > rightEdge) {
                                                            playerX = rightEdge;
                                                        }
                                                        playerRect.x = playerX - (playerRect.width >> 1);
                                                    }
                                                }
                                            } else {
                                                if (leftPressed && leftSteering) {
                                                    steerSpeed += steerStep;
                                                    if (steerSpeed >= calcSteerLimitFor(speed)) {
                                                        steerSpeed = calcSteerLimitFor(speed);
                                                    }
                                                } else if (leftSteering) {
                                                    steerSpeed -= steerStep;
                                                    if (steerSpeed <= 0) {
                                                        steerSpeed = 0;
                                                        leftSteering = false;
                                                    }
                                                }
                                                if (playerX > leftEdge) {
                                                    playerX -= steerSpeed;
                                                    if (playerX < leftEdge) {
                                                        playerX = leftEdge;
                                                    }
                                                    playerRect.x = playerX - (playerRect.width >> 1);
                                                }
                                            }
                                        }
                                        // Holding brake takes twice the car's deceleration off per
                                        // frame down to a floor of 20. After release brakeHold
                                        // keeps acceleration off for brakeFrames frames (25 minus
                                        // twice the handling rating, so 19 for handling 3), then a
                                        // start skid may be laid.
                                        if (braking) {
                                            if (speed > 20) {
                                                speed -= TuningTables.decelerations[carIndex] << 1;
                                                if (speed < 20) {
                                                    speed = 20;
                                                }
                                                // steerStep depends on the speed-based limit, so it
                                                // is recomputed whenever speed changes once a
                                                // steering key has set steerBase.
                                                if (steerBase > 0) {
                                                    steerStep = calcSteerStep(speed, steerBase);
                                                }
                                            } else if (!tutorialMode && skidActive) {
                                                skidActive = false;
                                            }
                                        } else if (brakeHold) {
                                            brakeFrames--;
                                            if (brakeFrames <= 0) {
                                                brakeHold = false;
                                                if (!tutorialMode) {
                                                    startSkidForCar();
                                                }
                                            }
                                        } else {
                                            // Acceleration adds calcAccelStep of the car's rating
                                            // each frame up to its top speed and refreshes
                                            // steerStep the same way braking does.
                                            if (speed < TuningTables.topSpeeds[carIndex]) {
                                                speed += calcAccelStep(TuningTables.accelerations[carIndex]);
                                                if (speed > TuningTables.topSpeeds[carIndex]) {
                                                    speed = TuningTables.topSpeeds[carIndex];
                                                }
                                                if (steerBase > 0) {
                                                    steerStep = calcSteerStep(speed, steerBase);
                                                }
                                            }
                                            // The running skid ends when skidTimer runs out; it
                                            // only counts down while neither braking nor waiting
                                            // out brakeHold.
                                            if (!tutorialMode && skidActive) {
                                                skidTimer -= elapsed;
                                                if (skidTimer <= 0) {
                                                    skidActive = false;
                                                }
                                            }
                                        }
                                    }
                                    // A crashed car slides down with the road each frame until it
                                    // leaves the screen.
                                    if (crashed) {
                                        playerRect.y += calcScrollStep(speed);
                                    }
                                }
                                // Traffic is moved before the skid and collision steps, so the
                                // collision checks below see this frame's positions.
                                updateTraffic();
                                // Every stored skid point scrolls down with the road. A trail is
                                // dropped as a whole once its last point, which was laid most
                                // recently and has scrolled least, passes the bottom edge.
                                if (skidLeftCount0 > 0) {
                                    for (int i = 0; i < skidLeftCount0; i++) {
                                        skidLeftY0[i] += calcScrollStep(speed);
                                    }
                                    if (skidLeftY0[skidLeftCount0 - 1] > GameView.screenHeight) {
                                        skidLeftCount0 = 0;
                                    }
                                }
                                if (skidRightCount0 > 0) {
                                    for (int i = 0; i < skidRightCount0; i++) {
                                        skidRightY0[i] += calcScrollStep(speed);
                                    }
                                    if (skidRightY0[skidRightCount0 - 1] > GameView.screenHeight) {
                                        skidRightCount0 = 0;
                                    }
                                }
                                if (skidLeftCount1 > 0) {
                                    for (int i = 0; i < skidLeftCount1; i++) {
                                        skidLeftY1[i] += calcScrollStep(speed);
                                    }
                                    if (skidLeftY1[skidLeftCount1 - 1] > GameView.screenHeight) {
                                        skidLeftCount1 = 0;
                                    }
                                }
                                if (skidRightCount1 > 0) {
                                    for (int i = 0; i < skidRightCount1; i++) {
                                        skidRightY1[i] += calcScrollStep(speed);
                                    }
                                    if (skidRightY1[skidRightCount1 - 1] > GameView.screenHeight) {
                                        skidRightCount1 = 0;
                                    }
                                }
                                if (skidLeftCount2 > 0) {
                                    for (int i = 0; i < skidLeftCount2; i++) {
                                        skidLeftY2[i] += calcScrollStep(speed);
                                    }
                                    if (skidLeftY2[skidLeftCount2 - 1] > GameView.screenHeight) {
                                        skidLeftCount2 = 0;
                                    }
                                }
                                if (skidRightCount2 > 0) {
                                    for (int i = 0; i < skidRightCount2; i++) {
                                        skidRightY2[i] += calcScrollStep(speed);
                                    }
                                    if (skidRightY2[skidRightCount2 - 1] > GameView.screenHeight) {
                                        skidRightCount2 = 0;
                                    }
                                }
                                // While a skid is active one point per frame is added to the
                                // current set: the Left arrays get one skidOffsetY above the car's
                                // centre when skidLeftOn, the Right arrays one below when
                                // skidRightOn. A trail stops growing at 100 points.
                                if (skidActive) {
                                    if (skidSet == 0) {
                                        if (skidLeftOn && skidLeftCount0 < 100) {
                                            skidLeftX0[skidLeftCount0] = playerRect.centerX();
                                            skidLeftY0[skidLeftCount0] = playerRect.centerY() - skidOffsetY;
                                            skidLeftCount0++;
                                        }
                                        if (skidRightOn && skidRightCount0 < 100) {
                                            skidRightX0[skidRightCount0] = playerRect.centerX();
                                            skidRightY0[skidRightCount0] = playerRect.centerY() + skidOffsetY;
                                            skidRightCount0++;
                                        }
                                    } else if (skidSet == 1) {
                                        if (skidLeftOn && skidLeftCount1 < 100) {
                                            skidLeftX1[skidLeftCount1] = playerRect.centerX();
                                            skidLeftY1[skidLeftCount1] = playerRect.centerY() - skidOffsetY;
                                            skidLeftCount1++;
                                        }
                                        if (skidRightOn && skidRightCount1 < 100) {
                                            skidRightX1[skidRightCount1] = playerRect.centerX();
                                            skidRightY1[skidRightCount1] = playerRect.centerY() + skidOffsetY;
                                            skidRightCount1++;
                                        }
                                    } else if (skidSet == 2) {
                                        if (skidLeftOn && skidLeftCount2 < 100) {
                                            skidLeftX2[skidLeftCount2] = playerRect.centerX();
                                            skidLeftY2[skidLeftCount2] = playerRect.centerY() - skidOffsetY;
                                            skidLeftCount2++;
                                        }
                                        if (skidRightOn && skidRightCount2 < 100) {
                                            skidRightX2[skidRightCount2] = playerRect.centerX();
                                            skidRightY2[skidRightCount2] = playerRect.centerY() + skidOffsetY;
                                            skidRightCount2++;
                                        }
                                    }
                                }
                                if (!crashed) {
                                    // Distance points count only while driving at the base line,
                                    // outside slides and transitions, at speed 50 or more and
                                    // below the 9999999 cap. points is speed/50, doubled from
                                    // speed 100: speed 150 gives 6 (12 in the left half), and each
                                    // time distanceTick passes 100 the score gains 1.
                                    if (!slideInSidebar && !slideOutSidebar && !transitioning && playerRect.y == playerBaseY
                                            && score < 9999999 && speed >= 50) {
                                        int points;
                                        if (speed >= 100) {
                                            points = speed / 50 << 1;
                                        } else {
                                            points = speed / 50;
                                        }
                                        // driving in the oncoming lanes doubles the points
                                        if (playerRect.right() - (playerRect.width >> 3) < GameView.screenWidth >> 1) {
                                            points <<= 1;
                                        }
                                        distanceTick += points;
                                        if (distanceTick > 100) {
                                            distanceTick -= 100;
                                            score++;
                                        }
                                    }
                                    // Collisions use the sprites' pixel-level collidesWith, so
                                    // each sprite is first placed at its current box with the
                                    // frame and rotation paint uses.
                                    if (playerRect.y == playerBaseY) {
                                        playerSprite.setFrame(carIndex);
                                        playerSprite.setPosition(playerRect.x, playerRect.y);
                                        // Only slots with a box and a type in 0..6 are tested.
                                        for (int i = 0; i < 3; i++) {
                                            if (trafficRects[i] != null && trafficType[i] >= 0 && trafficType[i] <= 6) {
                                                if (trafficDir[i] == 0) {
                                                    trafficSprites[trafficType[i]].setTransform(Sprite.TRANS_ROT180);
                                                } else {
                                                    trafficSprites[trafficType[i]].setTransform(Sprite.TRANS_NONE);
                                                }
                                                trafficSprites[trafficType[i]].setFrame(0);
                                                trafficSprites[trafficType[i]].setPosition(trafficRects[i].x, trafficRects[i].y);
                                                if (playerSprite.collidesWith(trafficSprites[trafficType[i]], true)) {
                                                    // Contact counts as a crash when the player's centre
                                                    // lies below the other car's top edge; otherwise it
                                                    // is handled as a side touch further down.
                                                    if (playerRect.centerY() > trafficRects[i].y) {
                                                        // head-on crash: explosion and end of the race
                                                        trafficTurning[i] = false;
                                                        trafficSpeedChanging[i] = false;
                                                        trafficSpeed[i] = 0;
                                                        // Particles start from the centre of the overlap of
                                                        // the two boxes.
                                                        int hitX = playerRect.intersection(trafficRects[i]).centerX();
                                                        int hitY = playerRect.intersection(trafficRects[i]).centerY();
                                                        // Particle limits scale with the player sprite width
                                                        // and have floors: a 32 px sprite gives maxSize 3,
                                                        // maxVelocity 3 and spread 1.
                                                        int maxSize;
                                                        if ((maxSize = (playerSprite.getWidth() >> 4) + 1) < 2) {
                                                            maxSize = 2;
                                                        }
                                                        int maxVelocity;
                                                        if ((maxVelocity = (playerSprite.getWidth() >> 4)
                                                                + (playerSprite.getWidth() >> 5)) < 1) {
                                                            maxVelocity = 1;
                                                        }
                                                        int count;
                                                        int maxLife;
                                                        // Faster crashes give bigger bursts: 150 particles
                                                        // at speed 200 or more, 100 from 100, 50 below, with
                                                        // maxLife 15, 12 or 10 added by chance to a base
                                                        // life of 5.
                                                        if (speed >= 200) {
                                                            count = 150;
                                                            maxLife = 15;
                                                        } else if (speed >= 100) {
                                                            count = 100;
                                                            maxLife = 12;
                                                        } else {
                                                            count = 50;
                                                            maxLife = 10;
                                                        }
                                                        int spread;
                                                        if ((spread = playerSprite.getWidth() >> 5) < 1) {
                                                            spread = 1;
                                                        }
                                                        // The start point wanders by a random step for each
                                                        // particle, so the burst spreads out from the
                                                        // contact point.
                                                        for (int n = 0; n < count; n++) {
                                                            hitX += RandomUtil.nextSigned(spread);
                                                            hitY += RandomUtil.nextSigned(spread);
                                                            int velX = RandomUtil.nextSigned(maxVelocity);
                                                            int velY = RandomUtil.nextSigned(maxVelocity);
                                                            int life = 5 + RandomUtil.nextInt(maxLife);
                                                            int size = 1 + RandomUtil.nextInt(maxSize);
                                                            int color = particleColors[RandomUtil.nextInt(particleColors.length)];
                                                            particles.add(hitX, hitY, velX, velY, 0, size, color, life);
                                                        }
                                                        // On the first crash frame input is cleared and
                                                        // speed is raised to at least 150, which keeps the
                                                        // road scrolling while the wreck slides off.
                                                        if (!crashed) {
                                                            crashed = true;
                                                            clearInput();
                                                            if (speed < 150) {
                                                                speed = 150;
                                                            }
                                                        }
                                                        // Leaving the slot loop here skips the checks on the
                                                        // remaining cars for this frame.
                                                        break;
                                                    }
                                                    // Any contact cancels the other car's lane change
                                                    // and speed drift.
                                                    trafficTurning[i] = false;
                                                    trafficSpeedChanging[i] = false;
                                                    // A same-direction car whose top lies below the
                                                    // player's box, less an eighth of its height, is
                                                    // stopped.
                                                    if (trafficDir[i] == 1
                                                            && trafficRects[i].y > playerRect.bottom() - (playerRect.height >> 3)) {
                                                        trafficSpeed[i] = 0;
                                                    } else {
                                                        // scale is the screen height in tenths of 320 px (10
                                                        // at 320 px); there a touched oncoming car gets
                                                        // speed 2 and a same-direction car 5, with one or
                                                        // two more on small screens.
                                                        int scale;
                                                        int oncomingSpeed = ((scale = GameView.screenHeight * 10 / 320) << 1) / 10;
                                                        int sameSpeed = scale * 5 / 10;
                                                        if (GameView.screenWidth < 240 || GameView.screenHeight < 300) {
                                                            if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200) {
                                                                sameSpeed++;
                                                            } else {
                                                                oncomingSpeed++;
                                                                sameSpeed += 2;
                                                            }
                                                        }
                                                        if (trafficDir[i] == 0) {
                                                            trafficSpeed[i] = oncomingSpeed;
                                                        } else {
                                                            trafficSpeed[i] = sameSpeed;
                                                        }
                                                        // side contact pushes the other car away
                                                        int minDistance = (playerRect.width + trafficRects[i].width) >> 1;
                                                        if (playerRect.centerX() < trafficRects[i].centerX()) {
                                                            int distance;
                                                            if ((distance = trafficRects[i].centerX() - playerRect.centerX()) < minDistance) {
                                                                trafficRects[i].x += (minDistance - distance) >> 2;
                                                                rightPressed = false;
                                                                rightSteering = false;
                                                                steerSpeed = 0;
                                                                trafficTurning[i] = true;
                                                            }
                                                        } else {
                                                            int distance;
                                                            if (playerRect.centerX() > trafficRects[i].centerX()
                                                                    && (distance = playerRect.centerX() - trafficRects[i].centerX()) < minDistance) {
                                                                trafficRects[i].x -= (minDistance - distance) >> 2;
                                                                leftPressed = false;
                                                                leftSteering = false;
                                                                steerSpeed = 0;
                                                                trafficTurning[i] = true;
                                                            }
                                                        }
                                                    }
                                                } else if (!leftPressed && !leftSteering && !rightPressed && !rightSteering) {
                                                    if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) {
                                                        steerLeft();
                                                    }
                                                    if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) {
                                                        steerRight();
                                                    }
                                                }
                                                // near miss bonus
                                                if (speed >= 100 && !trafficHit[i]) {
                                                    // The bonus zone is a strip just above the other
                                                    // car's top edge, slightly wider than the car and
                                                    // 3/16 of the player's height tall. Touching it at
                                                    // speed 100 or more pays 20 points once per spawned
                                                    // car, since trafficHit stays set until the slot
                                                    // respawns.
                                                    int zoneWidth = trafficRects[i].width + (playerRect.width >> 5);
                                                    int zoneHeight = (playerRect.height >> 2) - (playerRect.height >> 4);
                                                    tempRect.x = trafficRects[i].centerX() - (zoneWidth >> 1);
                                                    tempRect.y = trafficRects[i].y - zoneHeight;
                                                    tempRect.width = zoneWidth;
                                                    tempRect.height = zoneHeight;
                                                    if (playerRect.intersects(tempRect)) {
                                                        int side;
                                                        if (playerRect.centerX() > trafficRects[i].centerX()) {
                                                            side = -1;
                                                        } else {
                                                            side = 1;
                                                        }
                                                        // The popup goes beside the player on the side
                                                        // facing the other car, a font line and a quarter
                                                        // above that car's top.
                                                        int textWidth = smallFont.stringWidth("+20".toCharArray());
                                                        int popupPosX = 0;
                                                        int popupPosY = trafficRects[i].y - smallFont.getHeight()
                                                                - (smallFont.getHeight() >> 2);
                                                        if (side < 0) {
                                                            popupPosX = playerRect.x - textWidth;
                                                        } else if (side > 0) {
                                                            popupPosX = playerRect.right();
                                                        }
                                                        // The popup takes the first free slot (owner -1 and
                                                        // timer run out); with all three busy no popup
                                                        // appears, but the points still count.
                                                        for (int p = 0; p < popupTraffic.length; p++) {
                                                            if (popupTraffic[p] == -1 && popupTimer[p] <= 0) {
                                                                popupX[p] = popupPosX;
                                                                popupY[p] = popupPosY;
                                                                popupTimer[p] = 500;
                                                                popupTraffic[p] = i;
                                                                break;
                                                            }
                                                        }
                                                        trafficHit[i] = true;
                                                        score += 20;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // After a crash speed climbs by 5 per frame (10 on 240-wide screens
                            // 260–287 tall) while under 200, so road and traffic sweep past
                            // faster. Once the wreck is below the screen by more than the last
                            // traffic sprite's height, the result screen is opened.
                            if (crashed) {
                                if (speed < 200) {
                                    if (GameView.screenWidth == 240 && GameView.screenHeight >= 260
                                            && GameView.screenHeight <= 287) {
                                        speed += 10;
                                    } else {
                                        speed += 5;
                                    }
                                }
                                if (playerRect.y > GameView.screenHeight + trafficSprites[6].getHeight()) {
                                    crashed = false;
                                    // finishing makes the hand-over happen once: speeds and
                                    // steering are zeroed, the retry sheet is parked at the bottom
                                    // edge and the race music is replaced by
                                    // AudioConfig.musicResult.
                                    if (!finishing) {
                                        finishing = true;
                                        displayedScore = 0;
                                        displayedReward = 0;
                                        phase = 0;
                                        phaseTimer = 0;
                                        speed = 0;
                                        speedRemainder = 0;
                                        steerSpeed = 0;
                                        brakeFrames = 0;
                                        steerBase = 0;
                                        steerStep = 0;
                                        sheetY = GameView.screenHeight;
                                        sheetTargetY = GameView.screenHeight - scoreboardImage.getHeight();
                                        // From driving to result switchState keeps the header and
                                        // soft keys, so the HUD stays up behind the result box.
                                        switchState(2, 1, false);
                                        GameView.audio.stop();
                                        GameView.audio.play(AudioConfig.musicResult, -1);
                                    }
                                }
                            }
                            // Popups count down 500 ms and sink at half the road's scroll step; a
                            // slot becomes free when its timer reaches 0.
                            for (int i = 0; i < popupTraffic.length; i++) {
                                if (popupTraffic[i] != -1 && popupTimer[i] > 0) {
                                    popupTimer[i] -= elapsed;
                                    popupY[i] += calcScrollStep(speed) >> 1;
                                    if (popupTimer[i] <= 0) {
                                        popupTimer[i] = 0;
                                        popupTraffic[i] = -1;
                                    }
                                }
                            }
                            // shownScore catches up by 2 per frame and is clamped, so a +20 bonus
                            // takes ten frames to show.
                            if (shownScore != score) {
                                shownScore += 2;
                                if (shownScore > score) {
                                    shownScore = score;
                                }
                            }
                            // Particles are advanced with the same scroll step as the road.
                            this.particles.update(calcScrollStep(this.speed));
                            break;
                        case 1:
                            // Traffic keeps moving behind the result box.
                            updateTraffic();
                            if (finishing) {
                                // Result sequence: phase 0 waits 600 ms, phase 1 counts the score
                                // up and phase 2 the coin reward, each followed by a 600 ms wait,
                                // phase 3 slides the retry sheet up, and from phase 4 a choice
                                // slides it away again.
                                if (phase < 4) {
                                    if (phase == 1) {
                                        if (displayedScore != score) {
                                            int step;
                                            // Counters rise by an eighth of the target, at least
                                            // 1, per frame: score 50 rises 6, 12, …, 48, then
                                            // clamps at 50. phaseTimer restarts there, so the 600
                                            // ms wait begins only after the count.
                                            if ((step = score >> 3) < 1) {
                                                step = 1;
                                            }
                                            displayedScore += step;
                                            if (displayedScore >= score) {
                                                displayedScore = score;
                                                phaseTimer = 0;
                                            }
                                            break;
                                        }
                                    } else if (phase == 2) {
                                        if (displayedReward != rewardCoins) {
                                            int step;
                                            if ((step = rewardCoins >> 3) < 1) {
                                                step = 1;
                                            }
                                            displayedReward += step;
                                            if (displayedReward >= rewardCoins) {
                                                displayedReward = rewardCoins;
                                                phaseTimer = 0;
                                            }
                                            break;
                                        }
                                    } else if (phase == 3) {
                                        // The sheet moves at twice the slide step; the phase
                                        // advances on the frame after it arrives, with no wait.
                                        if (sheetY != sheetTargetY) {
                                            sheetY -= animStep << 1;
                                            if (sheetY < sheetTargetY) {
                                                sheetY = sheetTargetY;
                                            }
                                            break;
                                        }
                                        phase++;
                                        break;
                                    }
                                    // The surplus time carries over, so later waits are not
                                    // lengthened.
                                    phaseTimer += elapsed;
                                    if (phaseTimer >= 600) {
                                        phaseTimer -= 600;
                                        phase++;
                                    }
                                } else if (pendingAction && sheetY != GameView.screenHeight) {
                                    sheetY += animStep << 1;
                                    if (sheetY > GameView.screenHeight) {
                                        sheetY = GameView.screenHeight;
                                    }
                                    if (sheetY == GameView.screenHeight) {
                                        pendingAction = false;
                                        // Choice 1 returns to the car shop with menu music 0;
                                        // choice 0 restarts the race with the same car.
                                        if (pendingOption == 1) {
                                            switchState(1, 4, false);
                                            GameView.audio.stop();
                                            GameView.audio.play(0, -1);
                                        } else {
                                            startRace(true);
                                            switchState(2, 0, false);
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            updateMenuScroll();
                            break;
                        case 5:
                            // In the tutorial the car moves at its full steering limit while one
                            // key is held, clamped to a third of the road width either side of
                            // centre.
                            if (leftPressed && !rightPressed) {
                                if (tutorialX > tutorialMinX) {
                                    tutorialX -= calcSteerLimitFor(tutorialSpeed);
                                    if (tutorialX < tutorialMinX) {
                                        tutorialX = tutorialMinX;
                                    }
                                }
                            } else if (rightPressed && !leftPressed && tutorialX < tutorialMaxX) {
                                tutorialX += calcSteerLimitFor(tutorialSpeed);
                                if (tutorialX > tutorialMaxX) {
                                    tutorialX = tutorialMaxX;
                                }
                            }
                            // Speed follows the first car's tuning until the tutorial is finished,
                            // then stays where it was.
                            if (!tutorialFinished) {
                                if (braking) {
                                    if (tutorialSpeed > 20) {
                                        tutorialSpeed -= TuningTables.decelerations[0] << 1;
                                        if (tutorialSpeed < 20) {
                                            tutorialSpeed = 20;
                                        }
                                    }
                                } else if (tutorialSpeed < TuningTables.topSpeeds[0]) {
                                    tutorialSpeed += calcAccelStep(TuningTables.accelerations[0]);
                                    if (tutorialSpeed > TuningTables.topSpeeds[0]) {
                                        tutorialSpeed = TuningTables.topSpeeds[0];
                                    }
                                }
                            }
                            // Six dashes per column are one dash height apart; a dash passing the
                            // bottom of the tutorial road jumps up six dash heights, which makes
                            // an endless lane line.
                            for (int i = 0; i < 6; i++) {
                                stripeY[i] += calcScrollStep(tutorialSpeed);
                                if (stripeY[i] > tutorialRoadY + (tutorialRoadHeight >> 1)) {
                                    stripeY[i] -= dashImage.getHeight() * 6;
                                }
                            }
                            // the hint for the expected key blinks until it is pressed
                            if ((tutorialStep != 0 || !leftPressed) && (tutorialStep != 1 || !rightPressed)
                                    && (tutorialStep != 2 || !braking)) {
                                // The hint shows for 750 ms and hides for 250 ms; the surplus
                                // carries over so the rhythm does not drift.
                                blinkTimer += elapsed;
                                if (blinkOn) {
                                    if (blinkTimer >= 750) {
                                        blinkTimer -= 750;
                                        blinkOn = false;
                                    }
                                } else if (blinkTimer >= 250) {
                                    blinkTimer -= 250;
                                    blinkOn = true;
                                }
                            }
                            if (!tutorialFinished) {
                                // The last release starts a 250 ms wait; when it ends
                                // tutorialFinished is set and the timer restarts at 3750 ms for
                                // the done box.
                                if (tutorialTimer > 0) {
                                    tutorialTimer -= elapsed;
                                    if (tutorialTimer <= 0) {
                                        tutorialTimer = 3750;
                                        tutorialFinished = true;
                                    }
                                }
                                break;
                            }
                            // When the done box times out every input flag is cleared, so no key
                            // state carries into the race, which then starts.
                            if (tutorialTimer > 0) {
                                tutorialTimer -= elapsed;
                                if (tutorialTimer <= 0) {
                                    leftPressed = false;
                                    leftSteering = false;
                                    rightPressed = false;
                                    rightSteering = false;
                                    braking = false;
                                    brakeHold = false;
                                    switchState(2, 0, false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            ((Canvas) this.view).repaint();
        }
    }

    /**
     * Draws the current screen from the fields update set. Anchors follow Graphics: 20 is
     * TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT. Drawing the soft keys also starts their slide in,
     * since paintLeftSoftKey and paintRightSoftKey raise the Out flags.
     */
    public void paint(Graphics graphics) {
        // The driving and result screens draw only the scrolling road tiles from both column
        // offsets; every other screen clears to black and puts the ground image at the bottom,
        // twice side by side when the screen is wider than the image.
        if (state == 2 && (subState == 0 || subState == 1) && !tutorialMode) {
            if (roadTile != null) {
                // The tile position is cached on the first race paint; bgTileHeight 0 marks it as
                // not yet set.
                if (bgTileHeight == 0) {
                    bgTileX = (GameView.screenWidth >> 1) - (roadTile.getWidth() >> 1);
                    bgTileHeight = roadTile.getHeight();
                }
                for (int i = 0; i < roadRepeat; i++) {
                    graphics.drawImage(roadTile, bgTileX, i * bgTileHeight + roadOffsetA, 20);
                    graphics.drawImage(roadTile, bgTileX, i * bgTileHeight + roadOffsetB, 20);
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            if (groundImage != null) {
                if (GameView.screenWidth > groundImage.getWidth()) {
                    graphics.drawImage(groundImage, 0, GameView.screenHeight - groundImage.getHeight(), 20);
                    graphics.drawImage(groundImage, groundImage.getWidth(), GameView.screenHeight - groundImage.getHeight(), 20);
                } else {
                    graphics.drawImage(groundImage, (GameView.screenWidth >> 1) - (groundImage.getWidth() >> 1),
                            GameView.screenHeight - groundImage.getHeight(), 20);
                }
            }
        }
        switch (state) {
            case 0:
                switch (subState) {
                    case 2:
                        graphics.drawImage(logoImage, (GameView.screenWidth >> 1) - (logoImage.getWidth() >> 1),
                                (GameView.screenHeight >> 1) - (logoImage.getHeight() >> 1), 20);
                        break;
                    case 3:
                        // Each flag appears once revealCount reaches its index; the selected one
                        // bobs sideways only after all six are shown.
                        for (int i = 0; i < 6; i++) {
                            if (revealCount >= i) {
                                int offset = 0;
                                if (i == selectedLanguage && revealCount == revealTotal) {
                                    offset = bobOffset;
                                }
                                flagSprite.setFrame(i);
                                flagSprite.setPosition(languageRects[i].x + offset, languageRects[i].y);
                                flagSprite.paint(graphics);
                            }
                        }
                        break;
                    case 4:
                        paintMessage(graphics, messageRect);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subState) {
                    case 0:
                        paintTitle(graphics);
                        // Cells appear one by one with the reveal; the selected cell uses frame 0,
                        // the rest frame 1, and each label is centred in its cell.
                        for (int i = 0; i < menuRects.length; i++) {
                            if (revealCount >= i) {
                                if (i == selectedItem) {
                                    menuCellSprite.setFrame(0);
                                } else {
                                    menuCellSprite.setFrame(1);
                                }
                                menuCellSprite.setPosition(menuRects[i].x, menuRects[i].y);
                                menuCellSprite.paint(graphics);
                                labelX = menuRects[i].centerX() - (smallFont.stringWidth(menuLabels[i].toCharArray()) >> 1);
                                labelY = menuRects[i].centerY() - (smallFont.getHeight() >> 1);
                                smallFont.drawString(graphics, menuLabels[i].toCharArray(), labelX, labelY, 20);
                            }
                        }
                        break;
                    case 1:
                        paintHeader(graphics, helpLabel);
                        // Skipped while busy, because setupScreen rewraps the help text with busy
                        // set.
                        if (!busy) {
                            paintFrame(graphics, panelRect.centerX(), panelRect.centerY(), panelRect.width, panelRect.height);
                            // The up marker shows only when the text is scrolled down, the down
                            // marker only when scrollOffset is below scrollMax.
                            if (scrollOffset > 0) {
                                sliderSprite.setFrame(0);
                                sliderSprite.setPosition(arrowRects[0].centerX() - (sliderSprite.getWidth() >> 1),
                                        arrowRects[0].centerY() - (sliderSprite.getHeight() >> 1));
                                sliderSprite.paint(graphics);
                            }
                            if (scrollOffset < scrollMax) {
                                sliderSprite.setFrame(1);
                                sliderSprite.setPosition(arrowRects[1].centerX() - (sliderSprite.getWidth() >> 1),
                                        arrowRects[1].centerY() - (sliderSprite.getHeight() >> 1));
                                sliderSprite.paint(graphics);
                            }
                            // Lines are clipped to the text window and also skipped unless they
                            // lie wholly inside the panel; the clip is reset to the full screen
                            // afterwards.
                            graphics.setClip(0, textTop, GameView.screenWidth, textHeight);
                            // A line's y is the window top plus its index times the font height,
                            // minus scrollOffset; lines are centred on the screen with anchor 17.
                            for (int line = 0; line < lineCount; line++) {
                                int lineY;
                                if (smallFont != null
                                        && (lineY = textTop + line * smallFont.getHeight() - scrollOffset) > panelRect.y
                                        && lineY + smallFont.getHeight() < panelRect.bottom()) {
                                    smallFont.drawString(graphics, textWrapper.getLine(line).toCharArray(),
                                            GameView.screenWidth >> 1, lineY, 17);
                                }
                            }
                            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        }
                        break;
                    case 2:
                        {
                            paintHeader(graphics, aboutLabel);
                            paintFrame(graphics, panelRect.centerX(), panelRect.centerY(), panelRect.width, panelRect.height);
                            int logoY = panelRect.centerY() - (aboutContentHeight >> 1);
                            graphics.drawImage(logoImage, panelRect.centerX() - (logoImage.getWidth() >> 1), logoY, 20);
                            int nameY = panelRect.centerY() + (aboutContentHeight >> 1) - (smallFont.getHeight() << 1);
                            String nameLine = textWrapper.getLine(0);
                            smallFont.drawString(graphics, nameLine.toCharArray(),
                                    (GameView.screenWidth >> 1) - (smallFont.stringWidth(nameLine.toCharArray()) >> 1), nameY, 20);
                            int versionY = nameY + smallFont.getHeight();
                            String versionLine = textWrapper.getLine(1);
                            if (smallFont != null) {
                                smallFont.drawString(graphics, versionLine.toCharArray(),
                                        (GameView.screenWidth >> 1) - (smallFont.stringWidth(versionLine.toCharArray()) >> 1),
                                        versionY, 20);
                            }
                            break;
                        }
                    case 3:
                        paintTitle(graphics);
                        paintMessage(graphics, messageRect);
                        break;
                    case 4:
                        {
                            paintHud(graphics, false, true, true);
                            int statX;
                            // The stat column's x depends on the screen class: half the width plus
                            // one, two or three bar widths.
                            if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
                                statX = (GameView.screenWidth >> 1) + barIcon.getWidth();
                            } else if (GameView.screenWidth < 360 || GameView.screenHeight < 480) {
                                if (GameView.screenWidth >= 360 && GameView.screenHeight >= 400) {
                                    statX = (GameView.screenWidth >> 1) + barIcon.getWidth();
                                } else if ((GameView.screenWidth < 320 || GameView.screenHeight < 400)
                                        && GameView.screenWidth >= 240 && GameView.screenHeight >= 260) {
                                    statX = (GameView.screenWidth >> 1) + barIcon.getWidth() * 3;
                                } else {
                                    statX = (GameView.screenWidth >> 1) + (barIcon.getWidth() << 1);
                                }
                            } else {
                                statX = (GameView.screenWidth >> 1) + (barIcon.getWidth() << 1);
                            }
                            // The three stat lines are centred in the gap between the visible
                            // bottom of the header (headerTargetY plus the bar height) and the top
                            // of the car.
                            int statY = headerTargetY + scoreboardImage.getHeight()
                                    + (((GameView.screenHeight >> 1) - (carBodies[selectedCar].getHeight() >> 1)
                                    - (headerTargetY + scoreboardImage.getHeight())) >> 1)
                                    - ((smallFont.getHeight() * 3) >> 1);
                            // Bars are spaced 1.75 bar widths apart.
                            int barSpacing = (barIcon.getWidth() << 1) - (barIcon.getWidth() >> 2);
                            // For Italian labels the column moves further right and the bars
                            // closer together, by amounts chosen per screen class.
                            if (Resources.language.compareTo("it") == 0) {
                                if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
                                    statX += barIcon.getWidth() << 2;
                                    barSpacing -= barIcon.getWidth() >> 3;
                                } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 480) {
                                    statX += barIcon.getWidth() * 5 + (barIcon.getWidth() >> 1);
                                    barSpacing -= barIcon.getWidth() >> 2;
                                } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 400) {
                                    statX += barIcon.getWidth() << 1;
                                    barSpacing -= barIcon.getWidth() >> 2;
                                } else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 400) {
                                    statX += barIcon.getWidth() << 1;
                                } else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 260
                                        || GameView.screenWidth < 176 || GameView.screenHeight < 200) {
                                    statX += barIcon.getWidth() << 2;
                                } else {
                                    statX += (barIcon.getWidth() << 1) + (barIcon.getWidth() >> 1);
                                }
                            }
                            // Labels end at statX (anchor 24) and their bars start a quarter
                            // character to its right, vertically centred on the text line.
                            String speedText = speedLabel + ": ";
                            smallFont.drawString(graphics, speedText.toCharArray(), statX, statY - textBaseOffset, 24);
                            int barX = statX + (smallFont.charWidth() >> 2);
                            // One bar per rating point from TuningTables for the shown car.
                            for (int n = 0; n < TuningTables.speedRating[selectedCar]; n++) {
                                graphics.drawImage(barIcon, barX,
                                        statY + (smallFont.getHeight() >> 1) - (barIcon.getHeight() >> 1), 20);
                                barX += barSpacing;
                            }
                            int handlingY = statY + smallFont.getHeight();
                            String handlingText = handlingLabel + ": ";
                            smallFont.drawString(graphics, handlingText.toCharArray(), statX, handlingY - textBaseOffset, 24);
                            int handlingBarX = statX + (smallFont.charWidth() >> 2);
                            for (int n = 0; n < TuningTables.handlingRating[selectedCar]; n++) {
                                graphics.drawImage(barIcon, handlingBarX,
                                        handlingY + (smallFont.getHeight() >> 1) - (barIcon.getHeight() >> 1), 20);
                                handlingBarX += barSpacing;
                            }
                            int brakeY = handlingY + smallFont.getHeight();
                            String brakeText = brakeLabel + ": ";
                            smallFont.drawString(graphics, brakeText.toCharArray(), statX, brakeY - textBaseOffset, 24);
                            int brakeBarX = statX + (smallFont.charWidth() >> 2);
                            for (int n = 0; n < TuningTables.brakeRating[selectedCar]; n++) {
                                graphics.drawImage(barIcon, brakeBarX,
                                        brakeY + (smallFont.getHeight() >> 1) - (barIcon.getHeight() >> 1), 20);
                                brakeBarX += barSpacing;
                            }
                            int carX = (GameView.screenWidth >> 1) - (carBodies[selectedCar].getWidth() >> 1);
                            int carY = (GameView.screenHeight >> 1) - (carBodies[selectedCar].getHeight() >> 1);
                            // During a slide the current car and its neighbour are drawn one
                            // screen width apart, shifted by slideOffset. selectedCar changes only
                            // when the slide ends, and the key handler refuses a slide past either
                            // end, so the neighbour index stays within 0..4.
                            if (!shiftLeftPending && !shiftRightPending) {
                                graphics.drawImage(carBodies[selectedCar], carX, carY, 20);
                            } else if (shiftLeftPending) {
                                graphics.drawImage(carBodies[selectedCar - 1], carX - GameView.screenWidth + slideOffset, carY, 20);
                                graphics.drawImage(carBodies[selectedCar], carX + slideOffset, carY, 20);
                            } else if (shiftRightPending) {
                                graphics.drawImage(carBodies[selectedCar], carX - slideOffset, carY, 20);
                                graphics.drawImage(carBodies[selectedCar + 1], carX + GameView.screenWidth - slideOffset, carY, 20);
                            }
                            // The left arrow shows unless the first car is shown, the right one
                            // unless the last is; frames 2 and 3 mark the arrow whose slide is
                            // running.
                            if (selectedCar > 0) {
                                if (shiftLeftPending) {
                                    arrowSprite.setFrame(2);
                                } else {
                                    arrowSprite.setFrame(0);
                                }
                                arrowSprite.setPosition(carArrowRects[0].x, carArrowRects[0].y);
                                arrowSprite.paint(graphics);
                            }
                            if (selectedCar < 4) {
                                if (shiftRightPending) {
                                    arrowSprite.setFrame(3);
                                } else {
                                    arrowSprite.setFrame(1);
                                }
                                arrowSprite.setPosition(carArrowRects[1].x, carArrowRects[1].y);
                                arrowSprite.paint(graphics);
                            }
                            // The lock and price sit centred in the space between the car's bottom
                            // and the action button; the lock moves sideways by nudgeOffset.
                            if (!SaveData.unlocked[selectedCar]) {
                                int lockCenterY = (GameView.screenHeight >> 1) + (carBodies[selectedCar].getHeight() >> 1)
                                        + ((actionRect.y - ((GameView.screenHeight >> 1)
                                        + (carBodies[selectedCar].getHeight() >> 1))) >> 1);
                                int lockBlockHeight = lockImage.getHeight() + smallFont.getHeight() + (smallFont.getHeight() >> 2);
                                graphics.drawImage(lockImage, (GameView.screenWidth >> 1) + nudgeOffset,
                                        lockCenterY - (lockBlockHeight >> 1), 17);
                                // Price text and coin icon are centred as one group shifted right
                                // by half a character, with the icon right-aligned (anchor 24) at
                                // the group's end.
                                int priceY = lockCenterY + (lockBlockHeight >> 1) - smallFont.getHeight();
                                String price = TuningTables.carPrices[selectedCar] + "";
                                int priceWidth = smallFont.stringWidth(price.toCharArray()) + coinIcon.getWidth()
                                        + (coinIcon.getWidth() >> 3);
                                int priceShift = smallFont.charWidth() >> 1;
                                smallFont.drawString(graphics, price.toCharArray(),
                                        (GameView.screenWidth >> 1) - (priceWidth >> 1) + priceShift, priceY - textBaseOffset, 20);
                                graphics.drawImage(coinIcon, (GameView.screenWidth >> 1) + (priceWidth >> 1) + priceShift,
                                        priceY + (smallFont.getHeight() >> 1) - (coinIcon.getHeight() >> 1), 24);
                            } else if (SaveData.highScores[selectedCar] >= 0) {
                                int highLabelY = (GameView.screenHeight >> 1) + (carBodies[selectedCar].getHeight() >> 1)
                                        + ((actionRect.y - ((GameView.screenHeight >> 1)
                                        + (carBodies[selectedCar].getHeight() >> 1))) >> 1)
                                        - smallFont.getHeight();
                                smallFont.drawString(graphics, highScoreLabel.toCharArray(), GameView.screenWidth >> 1,
                                        highLabelY - textBaseOffset, 17);
                                int highValueY = highLabelY + smallFont.getHeight();
                                smallFont.drawString(graphics, (SaveData.highScores[selectedCar] + "").toCharArray(),
                                        GameView.screenWidth >> 1, highValueY - textBaseOffset, 17);
                            }
                            // An owned car shows the select button; a locked one shows buy, in
                            // frame 0 only once the rolling coin figure covers the price.
                            if (SaveData.unlocked[selectedCar]) {
                                menuCellSprite.setFrame(0);
                                menuCellSprite.setPosition(actionRect.x, actionRect.y);
                                menuCellSprite.paint(graphics);
                                smallFont.drawString(graphics, selectLabel.toCharArray(), actionRect.centerX(),
                                        actionRect.centerY() - (smallFont.getHeight() >> 1), 17);
                                break;
                            }
                            if (displayedCoins >= TuningTables.carPrices[selectedCar]) {
                                menuCellSprite.setFrame(0);
                            } else {
                                menuCellSprite.setFrame(1);
                            }
                            menuCellSprite.setPosition(actionRect.x, actionRect.y);
                            menuCellSprite.paint(graphics);
                            smallFont.drawString(graphics, buyLabel.toCharArray(), actionRect.centerX(),
                                    actionRect.centerY() - (smallFont.getHeight() >> 1), 17);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                    case 1:
                        // Skid marks go under traffic, traffic under the player, and popups and
                        // particles on top.
                        paintSkids(graphics);
                        paintTraffic(graphics);
                        playerSprite.setFrame(carIndex);
                        playerSprite.setPosition(playerRect.x, playerRect.y);
                        playerSprite.paint(graphics);
                        paintPopups(graphics);
                        this.particles.paint(graphics);
                        break;
                    default:
                        break;
                }
                switch (subState) {
                    case 0:
                        // The on-screen arrows and brake button follow the key flags and disappear
                        // once the car has crashed or the race is finishing.
                        if (!crashed && !finishing) {
                            if (leftPressed) {
                                arrowSprite.setFrame(2);
                            } else {
                                arrowSprite.setFrame(0);
                            }
                            arrowSprite.setPosition(steerRects[0].x, steerRects[0].y);
                            arrowSprite.paint(graphics);
                            if (rightPressed) {
                                arrowSprite.setFrame(3);
                            } else {
                                arrowSprite.setFrame(1);
                            }
                            arrowSprite.setPosition(steerRects[1].x, steerRects[1].y);
                            arrowSprite.paint(graphics);
                            if (braking) {
                                brakeSprite.setFrame(1);
                            } else {
                                brakeSprite.setFrame(0);
                            }
                            brakeSprite.setPosition(brakeRect.x, brakeRect.y);
                            brakeSprite.paint(graphics);
                            graphics.drawImage(cornerImage, GameView.screenWidth - cornerImage.getWidth(),
                                    GameView.screenHeight - cornerImage.getHeight(), 20);
                        }
                        paintHud(graphics, true, true, false);
                        break;
                    case 1:
                        {
                            paintHud(graphics, true, true, false);
                            // The result content is stacked down from the top of
                            // finalContentHeight: title, score label and score, a divider, coin
                            // label and coin reward.
                            int boxWidth = panelRect.width;
                            int centerX = panelRect.centerX();
                            int centerY = panelRect.centerY();
                            paintFrame(graphics, centerX, centerY, boxWidth, panelRect.height);
                            int titleY = centerY - (finalContentHeight >> 1);
                            int gap = smallFont.getHeight() >> 2;
                            int scoreLabelY;
                            // In Spanish the title is drawn as two fixed lines, which pushes
                            // everything below it down by one more gap.
                            if (Resources.language.compareTo("es") == 0) {
                                if (GameView.screenHeight < 160) {
                                    titleY += smallFont.getHeight() >> 2;
                                }
                                String firstLine = "FINAL";
                                String secondLine = "DE LA PARTIDA";
                                smallFont.drawString(graphics, firstLine.toCharArray(), centerX,
                                        titleY - (smallFont.getHeight() >> 1), 17);
                                smallFont.drawString(graphics, secondLine.toCharArray(), centerX,
                                        titleY + (smallFont.getHeight() >> 1), 17);
                                if (GameView.screenHeight < 160) {
                                    titleY -= smallFont.getHeight() >> 2;
                                }
                                scoreLabelY = titleY + ((smallFont.getHeight() << 1) + (gap << 1) + gap);
                            } else {
                                smallFont.drawString(graphics, gameOverLabel.toCharArray(), centerX, titleY, 17);
                                scoreLabelY = titleY + ((smallFont.getHeight() << 1) + (gap << 1));
                            }
                            // Score lines appear from phase 1 and coin lines from phase 2.
                            if (phase >= 1) {
                                smallFont.drawString(graphics, scoreLabel.toCharArray(), centerX, scoreLabelY, 17);
                            }
                            int scoreY = scoreLabelY + (smallFont.getHeight() + gap + (gap >> 1));
                            if (phase >= 1) {
                                largeFont.drawString(graphics, (displayedScore + "").toCharArray(), centerX, scoreY, 17);
                            }
                            int dividerY = scoreY + (largeFont.getHeight() + gap);
                            int dividerWidth;
                            int dividerHeight;
                            // The divider has a fixed pixel size per screen class and is drawn a
                            // quarter font line below dividerY.
                            if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
                                dividerWidth = 291;
                                dividerHeight = 4;
                            } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 400) {
                                dividerWidth = 218;
                                dividerHeight = 3;
                            } else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 400) {
                                dividerWidth = 193;
                                dividerHeight = 3;
                            } else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 260) {
                                dividerWidth = 144;
                                dividerHeight = 2;
                            } else if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200) {
                                dividerWidth = 105;
                                dividerHeight = 1;
                            } else {
                                dividerWidth = 76;
                                dividerHeight = 1;
                            }
                            graphics.setColor(16777215);
                            graphics.fillRect(centerX - (dividerWidth >> 1), dividerY + (smallFont.getHeight() >> 2),
                                    dividerWidth, dividerHeight);
                            int coinsLabelY = dividerY + (smallFont.getHeight() + gap);
                            if (phase >= 2) {
                                smallFont.drawString(graphics, coinsLabel.toCharArray(), centerX, coinsLabelY, 17);
                            }
                            int coinsY = coinsLabelY + (smallFont.getHeight() + gap);
                            // Below 160 px of height the coin line moves up by one gap.
                            if (GameView.screenHeight < 160) {
                                coinsY -= gap;
                            }
                            if (phase >= 2) {
                                String coins = displayedReward + "";
                                int iconGap;
                                // The coin amount and icon are centred as one group, with a gap of
                                // an eighth (largest screens) or a quarter of the icon width.
                                if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
                                    iconGap = coinIcon.getWidth() >> 3;
                                } else {
                                    iconGap = coinIcon.getWidth() >> 2;
                                }
                                int totalWidth = smallFont.stringWidth(coins.toCharArray()) + coinIcon.getWidth() + iconGap;
                                smallFont.drawString(graphics, coins.toCharArray(), centerX - (totalWidth >> 1),
                                        coinsY - textBaseOffset, 20);
                                graphics.drawImage(coinIcon, centerX + (totalWidth >> 1) - coinIcon.getWidth(),
                                        coinsY + (smallFont.getHeight() >> 1) - (coinIcon.getHeight() >> 1), 20);
                            }
                            // From phase 3 the retry sheet is the header image drawn at sheetY,
                            // with the retry button and a right-hand soft-key panel centred in its
                            // visible part.
                            if (finishing && phase >= 3) {
                                paintHeaderBar(graphics, sheetY);
                                int sheetCenterY = sheetY + ((GameView.screenHeight - sheetTargetY) >> 1);
                                menuCellSprite.setFrame(0);
                                menuCellSprite.setPosition(actionRect.x, sheetCenterY - (menuCellSprite.getHeight() >> 1));
                                menuCellSprite.paint(graphics);
                                smallFont.drawString(graphics, retryLabel.toCharArray(), actionRect.centerX(),
                                        sheetCenterY - (smallFont.getHeight() >> 1), 17);
                                int softX = GameView.screenWidth - hudPanel.getWidth();
                                int softY = sheetCenterY - (hudPanel.getHeight() >> 1);
                                graphics.drawImage(hudPanel, softX, softY, 20);
                                softKeyIcons.setFrame(7);
                                softKeyIcons.setPosition(softX + (hudPanel.getWidth() >> 1) - (softKeyIcons.getWidth() >> 1),
                                        softY + (hudPanel.getHeight() >> 1) - (softKeyIcons.getHeight() >> 1));
                                softKeyIcons.paint(graphics);
                            }
                            break;
                        }
                    case 2:
                        paintPauseMenu(graphics);
                        break;
                    case 4:
                        paintTitle(graphics);
                        paintMessage(graphics, messageRect);
                        break;
                    case 5:
                        paintTutorial(graphics);
                        // Once the tutorial is done, a framed box with the done label covers the
                        // middle of the screen.
                        if (tutorialFinished) {
                            int centerX = GameView.screenWidth >> 1;
                            int centerY = GameView.screenHeight >> 1;
                            int boxWidth = panelRect.width;
                            int boxHeight = smallFont.getHeight() << 2;
                            Rect box = new Rect(centerX - (boxWidth >> 1), centerY - (boxHeight >> 1), boxWidth, boxHeight);
                            BitmapFont.drawFrame(graphics, textBoxSprite, box);
                            smallFont.drawString(graphics, tutorialDoneLabel.toCharArray(), centerX,
                                    centerY - (smallFont.getHeight() >> 1), 17);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // soft key buttons
        switch (state) {
            // Cases that return draw at most the left panel; cases that break fall through to the
            // right panel drawn at the end. The driving screen shows neither.
            case 0:
                switch (subState) {
                    case 3:
                        paintLeftSoftKey(graphics);
                        return;
                    case 4:
                        paintLeftSoftKey(graphics);
                        break;
                    default:
                        return;
                }
                break;
            case 1:
                switch (subState) {
                    case 0:
                        paintLeftSoftKey(graphics);
                        break;
                    case 1:
                    case 2:
                    case 4:
                        paintRightSoftKey(graphics);
                        return;
                    case 3:
                        paintLeftSoftKey(graphics);
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        return;
                    case 2:
                        paintLeftSoftKey(graphics);
                        return;
                    case 4:
                        paintLeftSoftKey(graphics);
                        break;
                    case 5:
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        paintRightSoftKey(graphics);
    }

    /**
     * Routes one key press for the current screen. Actions are read through InputManager with
     * number keys as alternatives: 2 and 8 move cursors back and forward, 8 also brakes, 4 and 6
     * steer or slide, 5 confirms; soft keys come from keyCode. Most branches return after one
     * action.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case 0:
                switch (subState) {
                    case 2:
                        // A key on the logo shortens the remaining time to 100 ms instead of
                        // skipping at once.
                        if (this.introTimer > 100) {
                            this.introTimer = 100;
                            return;
                        }
                        break;
                    case 3:
                        // The language grid accepts input only once all six flags are shown;
                        // confirming opens the sound prompt.
                        if (revealCount == revealTotal) {
                            if (InputManager.isLeftSoftKey(keyCode) || InputManager.isActionDown(5)
                                    || InputManager.isKeyDown(Canvas.KEY_NUM5)) {
                                switchState(0, 4, false);
                                return;
                            }
                            if (InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) {
                                moveLanguageCursor(0);
                                return;
                            }
                            if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) {
                                moveLanguageCursor(1);
                                return;
                            }
                            if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) {
                                moveLanguageCursor(2);
                                return;
                            }
                            if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) {
                                moveLanguageCursor(3);
                                return;
                            }
                        }
                        break;
                    case 4:
                        // Sound prompt: the left soft key turns sound on, the right one off, and
                        // either opens the main menu.
                        if (InputManager.isLeftSoftKey(keyCode)) {
                            enableSound();
                            switchState(1, 0, false);
                            return;
                        }
                        if (InputManager.isRightSoftKey(keyCode)) {
                            disableSound();
                            switchState(1, 0, false);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 1:
                switch (subState) {
                    case 0:
                        // The right soft key asks to exit at any time; a selection waits for the
                        // reveal to finish.
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(1, 3, false);
                            return;
                        }
                        if (revealCount == revealTotal && (InputManager.isLeftSoftKey(keyCode)
                                || InputManager.isActionDown(5) || InputManager.isKeyDown(Canvas.KEY_NUM5))) {
                            // Item order matches menuLabels: play (car shop), help, sound toggle,
                            // about.
                            switch (selectedItem) {
                                case 0:
                                    switchState(1, 4, false);
                                    return;
                                case 1:
                                    switchState(1, 1, false);
                                    return;
                                case 2:
                                    // A sound toggle carries no target state; switchState flips
                                    // the setting and update then ends the transition in place.
                                    switchState(-1, -1, true);
                                    return;
                                case 3:
                                    switchState(1, 2, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) {
                            moveMenuCursor(0);
                            return;
                        }
                        if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) {
                            moveMenuCursor(1);
                            return;
                        }
                        break;
                    case 1:
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(1, 0, false);
                            return;
                        }
                        break;
                    case 2:
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(1, 0, false);
                            return;
                        }
                        break;
                    case 3:
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(1, 0, false);
                            return;
                        }
                        // Exit prompt: the left soft key quits through GameMidlet.exit, the right
                        // one goes back.
                        if (InputManager.isLeftSoftKey(keyCode)) {
                            GameMidlet.exit();
                            return;
                        }
                        break;
                    case 4:
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(1, 0, false);
                            return;
                        }
                        // While a car slide runs only the back key is handled.
                        if (!shiftLeftPending && !shiftRightPending) {
                            if (InputManager.isLeftSoftKey(keyCode) || InputManager.isActionDown(5)
                                    || InputManager.isKeyDown(Canvas.KEY_NUM5)) {
                                // Driving an owned car goes through the tutorial while
                                // tutorialMode is still set; carIndex takes the shop choice before
                                // startRace lays out the race with it.
                                if (SaveData.unlocked[selectedCar]) {
                                    carIndex = selectedCar;
                                    startRace(false);
                                    if (tutorialMode) {
                                        switchState(2, 5, false);
                                        return;
                                    }
                                    switchState(2, 0, false);
                                    return;
                                }
                                // buy the selected car
                                if (displayedCoins >= TuningTables.carPrices[selectedCar]
                                        && SaveData.level >= TuningTables.carPrices[selectedCar]) {
                                    SaveData.level -= TuningTables.carPrices[selectedCar];
                                    setCoinStep(TuningTables.carPrices[selectedCar]);
                                    SaveData.highScores[selectedCar] = -1;
                                    SaveData.unlocked[selectedCar] = true;
                                    SaveData.save();
                                }
                                return;
                            }
                            // A slide starts only if a neighbour exists in that direction; update
                            // applies the index change when the slide ends.
                            if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) {
                                if (!shiftLeftPending && !shiftRightPending && selectedCar > 0) {
                                    slideOffset = 0;
                                    shiftLeftPending = true;
                                }
                                return;
                            }
                            if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) {
                                if (!shiftLeftPending && !shiftRightPending && selectedCar < 4) {
                                    slideOffset = 0;
                                    shiftRightPending = true;
                                }
                                return;
                            }
                        }
                        break;
                    default:
                        return;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        // During a crash or the result hand-over keys are ignored; the right soft
                        // key opens the pause menu with menu music.
                        if (!crashed && !finishing) {
                            if (InputManager.isRightSoftKey(keyCode)) {
                                if (!finishing) {
                                    selectedItem = 0;
                                    switchState(2, 2, false);
                                    clearInput();
                                    GameView.audio.stop();
                                    GameView.audio.play(0, -1);
                                }
                                return;
                            }
                            // Controls act only while the car is at its base line, which a crash
                            // ends.
                            if (playerRect.y == playerBaseY) {
                                if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) {
                                    brake();
                                }
                                if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) {
                                    steerLeft();
                                }
                                if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) {
                                    steerRight();
                                    return;
                                }
                            }
                        }
                        break;
                    case 1:
                        // Result choices are accepted once the retry sheet has begun to show
                        // (phase 3 on).
                        if (phase >= 3) {
                            if (InputManager.isRightSoftKey(keyCode)) {
                                chooseResultOption(1);
                                return;
                            }
                            if (InputManager.isLeftSoftKey(keyCode) || InputManager.isActionDown(5)
                                    || InputManager.isKeyDown(Canvas.KEY_NUM5)) {
                                chooseResultOption(0);
                                return;
                            }
                        }
                        break;
                    case 2:
                        // Pause menu: resume restarts the race music, item 1 toggles sound, item 2
                        // opens the leave prompt.
                        if (revealCount == revealTotal && (InputManager.isLeftSoftKey(keyCode)
                                || InputManager.isActionDown(5) || InputManager.isKeyDown(Canvas.KEY_NUM5))) {
                            switch (selectedItem) {
                                case 0:
                                    switchState(2, 0, false);
                                    clearInput();
                                    GameView.audio.stop();
                                    GameView.audio.play(AudioConfig.musicRace, -1);
                                    return;
                                case 1:
                                    switchState(-1, -1, true);
                                    return;
                                case 2:
                                    switchState(2, 4, false);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        if (InputManager.isActionDown(1) || InputManager.isKeyDown(Canvas.KEY_NUM2)) {
                            moveMenuCursor(0);
                            return;
                        }
                        if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) {
                            moveMenuCursor(1);
                            return;
                        }
                        break;
                    case 4:
                        // Leave prompt: right returns to the pause menu, left resets the cursor
                        // and goes to the main menu.
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(2, 2, false);
                            return;
                        }
                        if (InputManager.isLeftSoftKey(keyCode)) {
                            selectedItem = 0;
                            switchState(1, 0, false);
                            return;
                        }
                        break;
                    case 5:
                        // In the tutorial the right soft key skips to the car shop; once it is
                        // finished, a key shortens the done box to 100 ms.
                        if (InputManager.isRightSoftKey(keyCode)) {
                            switchState(1, 4, false);
                            return;
                        }
                        if (tutorialFinished) {
                            if (tutorialTimer > 100) {
                                tutorialTimer = 100;
                                return;
                            }
                            break;
                        }
                        // These checks do not return, so one press call may start braking and
                        // steering together.
                        if (InputManager.isActionDown(2) || InputManager.isKeyDown(Canvas.KEY_NUM8)) {
                            brake();
                        }
                        if (InputManager.isActionDown(3) || InputManager.isKeyDown(Canvas.KEY_NUM4)) {
                            steerLeft();
                        }
                        if (InputManager.isActionDown(4) || InputManager.isKeyDown(Canvas.KEY_NUM6)) {
                            steerRight();
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends steering or braking when the matching key comes up, in the tutorial and while driving.
     * keyCode is matched against the action through InputManager.isAction or the number key, and
     * only while the flag is still set, so a release after clearInput does nothing.
     */
    public void keyReleased(int keyCode) {
        if (state == 2 && subState == 5) {
            if ((InputManager.isAction(3, keyCode) || keyCode == Canvas.KEY_NUM4) && leftPressed) {
                releaseLeft();
            }
            if ((InputManager.isAction(4, keyCode) || keyCode == Canvas.KEY_NUM6) && rightPressed) {
                releaseRight();
            }
            if ((InputManager.isAction(2, keyCode) || keyCode == Canvas.KEY_NUM8) && braking) {
                releaseBrake();
            }
        }
        if (state == 2 && subState == 0) {
            if (!crashed && !finishing) {
                if ((InputManager.isAction(3, keyCode) || keyCode == Canvas.KEY_NUM4) && leftPressed) {
                    releaseLeft();
                }
                if ((InputManager.isAction(4, keyCode) || keyCode == Canvas.KEY_NUM6) && rightPressed) {
                    releaseRight();
                }
                if ((InputManager.isAction(2, keyCode) || keyCode == Canvas.KEY_NUM8) && braking) {
                    releaseBrake();
                }
            } else {
                if (leftPressed || leftSteering) {
                    leftPressed = false;
                    leftSteering = false;
                }
                if (rightPressed || rightSteering) {
                    rightPressed = false;
                    rightSteering = false;
                }
                if (braking) {
                    braking = false;
                }
            }
        }
    }

    /**
     * Loads the save data and creates the particle pool; the next update then starts loading
     * resources from state 0, substate 0.
     */
    public void init() {
        SaveData.load();
        particles = new ParticleSystem();
        state = 0;
        subState = 0;
    }

    /**
     * Stops audio and freezes driving by setting idle. A race being driven, outside the tutorial,
     * a crash or finishing, switches straight to the pause menu through applyStateChange, skipping
     * switchState's delay and slides; soft keys and header are parked off screen so they slide in
     * again.
     */
    public void pause() {
        if (state != 0) {
            GameView.audio.stop();
            idle = true;
            // an interrupted race opens the pause menu
            if (state == 2 && subState == 0 && !tutorialMode && !crashed && !finishing) {
                selectedItem = 0;
                nextState = state;
                nextSubState = 2;
                applyStateChange();
                initSoftKeys();
                initHeader();
                clearInput();
            }
        }
    }

    /**
     * Restarts the music for the current screen: race or result music in play, menu music 0
     * elsewhere. Only the driving screen is unfrozen, and input is cleared so keys held during the
     * interruption do nothing.
     */
    public void resume() {
        if (state != 0) {
            GameView.audio.stop();
            if (state == 2 && (subState == 0 || subState == 1)) {
                if (subState == 0) {
                    GameView.audio.play(AudioConfig.musicRace, -1);
                } else if (subState == 1) {
                    GameView.audio.play(AudioConfig.musicResult, -1);
                }
            } else {
                GameView.audio.play(0, -1);
            }
            idle = true;
            if (state == 2 && subState == 0) {
                idle = false;
            }
            clearInput();
        }
    }

    /**
     * The view must also be a Canvas, since update casts it to request repaints.
     */
    public GameScreen(GameView view) {
        this.view = view;
    }

    /**
     * Returns the per-frame speed gain: value/10 in a race, value/5 in the tutorial. A value under
     * the divisor is added to speedRemainder instead, and whenever the remainder reaches the
     * divisor one more point is given. Example in a race with value 7: frames give 0, 1, 1, 0, 1,
     * …, about 0.7 per frame.
     */
    private int calcAccelStep(int value) {
        int divisor;
        if (tutorialMode) {
            divisor = 5;
        } else {
            divisor = 10;
        }
        int step;
        // small values accumulate until they add up to a whole step
        if ((step = value / divisor) < 1) {
            speedRemainder += value;
        }
        if (speedRemainder >= divisor) {
            speedRemainder -= divisor;
            step++;
        }
        return step;
    }

    /**
     * Pixels the road moves per frame: (speed/16 + 1) scaled by screen height against a 320 px
     * base, at least 1; while racing before a crash or finish the first three cars add 3, 2 and 1.
     * Example at 320 px: speed 100 gives 7, plus 3 for car 0 = 10; at 240 px scale is 7 and speed
     * 100 gives 4.
     */
    private int calcScrollStep(int value) {
        int step;
        if ((step = ((value >> 4) + 1) * (GameView.screenHeight * 10 / 320) / 10) < 1) {
            step = 1;
        }
        if (!tutorialMode && !crashed && !finishing) {
            if (carIndex == 0) {
                step += 3;
            } else if (carIndex == 1) {
                step += 2;
            } else if (carIndex == 2) {
                step++;
            }
        }
        if (step < 1) {
            step = 1;
        }
        return step;
    }

    /**
     * Full sideways speed for a given speed, scaled like the scroll step and at least 1: speed/16
     * - speed/64 in the tutorial, speed/16 + 1 in a race. At 320 px speed 50 gives 3 in the
     * tutorial and 4 in a race.
     */
    private int calcSteerLimitFor(int value) {
        int limit;
        if (tutorialMode) {
            limit = ((value >> 4) - (value >> 6)) * (GameView.screenHeight * 10 / 320) / 10;
        } else {
            limit = ((value >> 4) + 1) * (GameView.screenHeight * 10 / 320) / 10;
        }
        if (limit < 1) {
            limit = 1;
        }
        return limit;
    }

    /**
     * Drift speed back inside the lane limits: speed/32, at least 1; speed 160 gives 5.
     */
    private static int calcSteerStepFor(int value) {
        int step;
        if ((step = value >> 5) < 1) {
            step = 1;
        }
        return step;
    }

    /**
     * Ramp per frame while a key is held: half of limit/base, at least 1. At 320 px, speed 100
     * (limit 7) and handling 3 give 7/3 = 2, halved to 1.
     */
    private int calcSteerStep(int value, int base) {
        int step;
        if ((step = calcSteerLimitFor(value) / base >> 1) < 1) {
            step = 1;
        }
        return step;
    }

    /**
     * Wind-down per frame after release: half of limit/base, less a sixteenth of it from speed 100
     * to 199 or an eighth below 100, at least 1. The speed bands are read from the speed field,
     * not from value. Example at 320 px, speed 150, base 1: limit 10 and step 5, so the car coasts
     * two frames.
     */
    private int calcReleaseStep(int value, int base) {
        int limit = calcSteerLimitFor(value);
        int step;
        if (speed >= 200) {
            step = limit / base >> 1;
        } else if (speed >= 100) {
            step = (limit / base >> 1) - (limit / base >> 4);
        } else {
            step = (limit / base >> 1) - (limit / base >> 3);
        }
        if (step < 1) {
            step = 1;
        }
        return step;
    }

    /**
     * Traffic sideways speed: trafficSpeed/16, at least 1, so any speed under 32 gives 1 px per
     * frame.
     */
    private static int calcLaneChangeStep(int value) {
        int step;
        if ((step = value >> 4) < 1) {
            step = 1;
        }
        return step;
    }

    /**
     * Moves every live traffic slot one frame. Before a crash cars randomly change lane and speed,
     * slow as the player speeds up, match a car ahead in their lane, steer away from other cars
     * and the player, and respawn once off screen; after a crash they only move on until blocked.
     * Nothing runs while the header slides or a transition is pending.
     */
    private void updateTraffic() {
        if (!slideInSidebar && !slideOutSidebar && !transitioning) {
            for (int i = 0; i < 3; i++) {
                // A type of -1 marks an empty slot.
                if (trafficType[i] != -1 && trafficRects[i] != null) {
                    if (!crashed) {
                        // random lane changes
                        if (!trafficTurning[i]) {
                            // A car neither turning nor drifting starts a lane change when
                            // RandomUtil.nextInt(200) returns 0; it takes the other lane of its
                            // own direction, lanePositions 0/1 for oncoming cars and 2/3 for the
                            // others.
                            if (!trafficSpeedChanging[i] && RandomUtil.nextInt(200) == 0) {
                                trafficTurning[i] = true;
                                if (trafficDir[i] == 0) {
                                    if (trafficLane[i] == 0) {
                                        trafficLane[i] = 1;
                                        trafficTargetX[i] = lanePositions[1];
                                    } else {
                                        trafficLane[i] = 0;
                                        trafficTargetX[i] = lanePositions[0];
                                    }
                                } else if (trafficLane[i] == 0) {
                                    trafficLane[i] = 1;
                                    trafficTargetX[i] = lanePositions[3];
                                } else {
                                    trafficLane[i] = 0;
                                    trafficTargetX[i] = lanePositions[2];
                                }
                            }
                        } else if (trafficRects[i].centerX() != trafficTargetX[i]) {
                            if (trafficRects[i].centerX() < trafficTargetX[i]) {
                                trafficRects[i].x += calcLaneChangeStep(trafficSpeed[i]);
                                if (trafficRects[i].centerX() >= trafficTargetX[i]) {
                                    trafficRects[i].x = trafficTargetX[i] - (trafficRects[i].width >> 1);
                                    if (trafficRects[i].centerX() < trafficTargetX[i]) {
                                        trafficRects[i].x++;
                                    } else if (trafficRects[i].centerX() > trafficTargetX[i]) {
                                        trafficRects[i].x--;
                                    }
                                    if (trafficDir[i] == 0) {
                                        if (trafficTargetX[i] == lanePositions[0]) {
                                            trafficLane[i] = 0;
                                        } else if (trafficTargetX[i] == lanePositions[1]) {
                                            trafficLane[i] = 1;
                                        }
                                    } else if (trafficTargetX[i] == lanePositions[2]) {
                                        trafficLane[i] = 0;
                                    } else if (trafficTargetX[i] == lanePositions[3]) {
                                        trafficLane[i] = 1;
                                    }
                                    trafficTurning[i] = false;
                                }
                            } else if (trafficRects[i].centerX() > trafficTargetX[i]) {
                                trafficRects[i].x -= calcLaneChangeStep(trafficSpeed[i]);
                                if (trafficRects[i].centerX() <= trafficTargetX[i]) {
                                    trafficRects[i].x = trafficTargetX[i] - (trafficRects[i].width >> 1);
                                    if (trafficRects[i].centerX() < trafficTargetX[i]) {
                                        trafficRects[i].x++;
                                    } else if (trafficRects[i].centerX() > trafficTargetX[i]) {
                                        trafficRects[i].x--;
                                    }
                                    if (trafficDir[i] == 0) {
                                        if (trafficTargetX[i] == lanePositions[0]) {
                                            trafficLane[i] = 0;
                                        } else if (trafficTargetX[i] == lanePositions[1]) {
                                            trafficLane[i] = 1;
                                        }
                                    } else if (trafficTargetX[i] == lanePositions[2]) {
                                        trafficLane[i] = 0;
                                    } else if (trafficTargetX[i] == lanePositions[3]) {
                                        trafficLane[i] = 1;
                                    }
                                    trafficTurning[i] = false;
                                }
                            }
                        }
                        // random speed changes
                        if (!trafficSpeedChanging[i]) {
                            // A speed drift starts when nextInt(50) returns 0, with a random sign;
                            // trafficSpeed then moves one unit per frame until it hits a limit for
                            // its direction or nextInt(100) returns 0.
                            if (!trafficTurning[i] && RandomUtil.nextInt(50) == 0) {
                                trafficSpeedChanging[i] = true;
                                int change = RandomUtil.nextInt(2) == 0 ? 1 : -1;
                                trafficAccel[i] = change;
                            }
                        } else {
                            trafficSpeed[i] += trafficAccel[i];
                            // Limits scale with screen height: at 320 px (scale 10) oncoming cars
                            // stay between 2 and maxSpeed - 3, same-direction cars between 5 and
                            // the type's trafficMaxSpeed; screens under 240×300 get one or two
                            // units more.
                            int scale = GameView.screenHeight * 10 / 320;
                            int maxSpeed = TuningTables.trafficMaxSpeed[trafficType[i]] * scale / 10;
                            int minOncoming = (scale << 1) / 10;
                            int minSame = scale * 5 / 10;
                            if (GameView.screenWidth < 240 || GameView.screenHeight < 300) {
                                if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200) {
                                    maxSpeed++;
                                    minSame++;
                                } else {
                                    maxSpeed += 2;
                                    minOncoming++;
                                    minSame += 2;
                                }
                            }
                            if (trafficDir[i] == 0) {
                                if (trafficSpeed[i] <= minOncoming) {
                                    trafficSpeed[i] = minOncoming;
                                    trafficSpeedChanging[i] = false;
                                } else if (trafficSpeed[i] >= maxSpeed - 3) {
                                    trafficSpeed[i] = maxSpeed - 3;
                                    trafficSpeedChanging[i] = false;
                                }
                            } else if (trafficSpeed[i] <= minSame) {
                                trafficSpeed[i] = minSame;
                                trafficSpeedChanging[i] = false;
                            } else if (trafficSpeed[i] >= maxSpeed) {
                                trafficSpeed[i] = maxSpeed;
                                trafficSpeedChanging[i] = false;
                            }
                            if (trafficSpeedChanging[i] && RandomUtil.nextInt(100) == 0) {
                                trafficSpeedChanging[i] = false;
                            }
                        }
                        // oncoming cars get slower as the player speeds up
                        if (trafficDir[i] == 0) {
                            int scale = GameView.screenHeight * 10 / 320;
                            int maxSpeed = TuningTables.trafficMaxSpeed[trafficType[i]] * scale / 10;
                            int minOncoming = (scale << 1) / 10;
                            if (GameView.screenWidth < 240 || GameView.screenHeight < 300) {
                                if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200) {
                                    maxSpeed++;
                                } else {
                                    maxSpeed += 2;
                                    minOncoming++;
                                }
                            }
                            // range is the span above the oncoming minimum: at player speed 200 or
                            // more oncoming cars are capped at the minimum, from 100 at half the
                            // range, below that at the full range. Clearing trafficSpeedChanging
                            // here every frame means the drift branch above never applies
                            // trafficAccel to an oncoming car.
                            int range = maxSpeed - 3 - minOncoming;
                            if (speed >= 200) {
                                if (trafficSpeed[i] > minOncoming) {
                                    trafficSpeed[i] = minOncoming;
                                }
                            } else if (speed >= 100) {
                                if (trafficSpeed[i] > minOncoming + (range >> 1)) {
                                    trafficSpeed[i] = minOncoming + (range >> 1);
                                }
                            } else if (trafficSpeed[i] > minOncoming + range) {
                                trafficSpeed[i] = minOncoming + range;
                            }
                            trafficSpeedChanging[i] = false;
                        }
                        // Screen motion adds the road's scroll step: oncoming cars move down by
                        // their speed plus the scroll, same-direction cars by the scroll minus
                        // their speed, so a same-direction car faster than the road climbs the
                        // screen. Example: scroll 10 and speed 5 give +15 and +5.
                        int move;
                        if (trafficDir[i] == 0) {
                            move = trafficSpeed[i] + calcScrollStep(speed);
                        } else {
                            move = -trafficSpeed[i] + calcScrollStep(speed);
                        }
                        trafficRects[i].y += move;
                        // cars in the same lane adopt each other's speed
                        for (int other = 0; other < 3; other++) {
                            if (other != i && trafficRects[other] != null && trafficType[other] >= 0
                                    && trafficType[other] <= 6) {
                                // Of two overlapping cars in one lane and direction, the one
                                // behind in its direction of travel takes the other's speed (for
                                // oncoming cars the higher one on screen, for the others the lower
                                // one), and a car that was turning switches its target to the
                                // other lane.
                                if (trafficDir[i] == 0) {
                                    if (trafficDir[other] == 0 && trafficLane[other] == trafficLane[i]
                                            && trafficRects[i].intersects(trafficRects[other])) {
                                        if (trafficRects[i].y > trafficRects[other].y) {
                                            trafficSpeed[other] = trafficSpeed[i];
                                            trafficSpeedChanging[other] = false;
                                        } else {
                                            trafficSpeed[i] = trafficSpeed[other];
                                            trafficSpeedChanging[i] = false;
                                        }
                                        if (trafficTurning[i]) {
                                            if (trafficLane[i] == 0) {
                                                trafficLane[i] = 1;
                                                trafficTargetX[i] = lanePositions[1];
                                            } else {
                                                trafficLane[i] = 0;
                                                trafficTargetX[i] = lanePositions[0];
                                            }
                                        }
                                    }
                                } else if (trafficDir[i] == 1 && trafficDir[other] == 1
                                        && trafficLane[other] == trafficLane[i]
                                        && trafficRects[i].intersects(trafficRects[other])) {
                                    if (trafficRects[i].y > trafficRects[other].y) {
                                        trafficSpeed[i] = trafficSpeed[other];
                                        trafficSpeedChanging[i] = false;
                                    } else {
                                        trafficSpeed[other] = trafficSpeed[i];
                                        trafficSpeedChanging[other] = false;
                                    }
                                    if (trafficTurning[i]) {
                                        if (trafficLane[i] == 0) {
                                            trafficLane[i] = 1;
                                            trafficTargetX[i] = lanePositions[3];
                                        } else {
                                            trafficLane[i] = 0;
                                            trafficTargetX[i] = lanePositions[2];
                                        }
                                    }
                                }
                            }
                        }
                        // avoid other cars and the player
                        for (int other = 0; other < 3; other++) {
                            if (other != i && trafficRects[other] != null && trafficType[other] >= 0
                                    && trafficType[other] <= 6) {
                                if (trafficRects[i].intersects(trafficRects[other])) {
                                    // Overlapping cars of opposite directions both stop. For a
                                    // same-direction overlap the target becomes the lane on the
                                    // side away from the other car, used only once a turn starts,
                                    // and a car behind that is faster drops to one below the
                                    // other's speed.
                                    if (trafficDir[i] == 0 && trafficDir[other] == 1
                                            || trafficDir[i] == 1 && trafficDir[other] == 0) {
                                        trafficSpeed[i] = 0;
                                        trafficSpeed[other] = 0;
                                        trafficSpeedChanging[i] = false;
                                        trafficSpeedChanging[other] = false;
                                        continue;
                                    }
                                    if (trafficRects[i].centerX() < trafficRects[other].centerX()) {
                                        if (trafficDir[i] == 0) {
                                            trafficTargetX[i] = lanePositions[0];
                                        } else {
                                            trafficTargetX[i] = lanePositions[2];
                                        }
                                    } else if (trafficDir[i] == 0) {
                                        trafficTargetX[i] = lanePositions[1];
                                    } else {
                                        trafficTargetX[i] = lanePositions[3];
                                    }
                                    if (trafficDir[i] == 0) {
                                        if (trafficRects[i].y >= trafficRects[other].y || trafficSpeed[i] <= trafficSpeed[other]) {
                                            continue;
                                        }
                                        trafficSpeed[i] = trafficSpeed[other] - 1;
                                    } else {
                                        if (trafficRects[i].y <= trafficRects[other].y || trafficSpeed[i] <= trafficSpeed[other]) {
                                            continue;
                                        }
                                        trafficSpeed[i] = trafficSpeed[other] - 1;
                                    }
                                } else {
                                    // Overlapping the player likewise picks the lane away from the
                                    // player; an oncoming car above the player, or a
                                    // same-direction car below it, is capped at the player's speed
                                    // value.
                                    if (!trafficRects[i].intersects(playerRect)) {
                                        continue;
                                    }
                                    if (trafficRects[i].centerX() < playerRect.centerX()) {
                                        if (trafficDir[i] == 0) {
                                            trafficTargetX[i] = lanePositions[0];
                                        } else {
                                            trafficTargetX[i] = lanePositions[2];
                                        }
                                    } else if (trafficDir[i] == 0) {
                                        trafficTargetX[i] = lanePositions[1];
                                    } else {
                                        trafficTargetX[i] = lanePositions[3];
                                    }
                                    if (trafficDir[i] == 0) {
                                        if (trafficRects[i].y < playerRect.y) {
                                            if (trafficSpeed[i] > speed) {
                                                trafficSpeed[i] = speed;
                                            }
                                            trafficSpeedChanging[i] = false;
                                        }
                                        continue;
                                    }
                                    if (trafficRects[i].y <= playerRect.y) {
                                        continue;
                                    }
                                    if (trafficSpeed[i] > speed) {
                                        trafficSpeed[i] = speed;
                                    }
                                }
                                trafficSpeedChanging[i] = false;
                            }
                        }
                        // respawn cars that left the screen
                        if (trafficDir[i] == 0) {
                            // Oncoming cars leave once their top passes the bottom edge;
                            // same-direction cars once past it by a sixteenth of the screen, or
                            // once wholly more than a screen height above it. The counters drop
                            // with a floor of 0 and the slot respawns at once.
                            if (trafficRects[i].y > GameView.screenHeight) {
                                leftCount--;
                                if (leftCount < 0) {
                                    leftCount = 0;
                                }
                                if (trafficLane[i] == 0) {
                                    trafficCounts[0]--;
                                    if (trafficCounts[0] < 0) {
                                        trafficCounts[0] = 0;
                                    }
                                } else {
                                    trafficCounts[1]--;
                                    if (trafficCounts[1] < 0) {
                                        trafficCounts[1] = 0;
                                    }
                                }
                                trafficType[i] = -1;
                                spawnTraffic(i);
                            }
                        } else if (trafficRects[i].y > GameView.screenHeight + (GameView.screenHeight >> 4)
                                || trafficRects[i].bottom() < -GameView.screenHeight) {
                            rightCount--;
                            if (rightCount < 0) {
                                rightCount = 0;
                            }
                            if (trafficLane[i] == 0) {
                                trafficCounts[2]--;
                                if (trafficCounts[2] < 0) {
                                    trafficCounts[2] = 0;
                                }
                            } else {
                                trafficCounts[3]--;
                                if (trafficCounts[3] < 0) {
                                    trafficCounts[3] = 0;
                                }
                            }
                            trafficType[i] = -1;
                            spawnTraffic(i);
                        }
                    } else {
                        // after a crash cars stop when they run into the wreck
                        if (trafficSpeed[i] != 0) {
                            for (int other = 0; other < 3; other++) {
                                if (other != i && trafficRects[other] != null && trafficType[other] >= 0
                                        && trafficType[other] <= 6
                                        && (trafficRects[i].intersects(trafficRects[other]) && trafficSpeed[other] == 0
                                        || trafficRects[i].intersects(playerRect))) {
                                    trafficSpeed[i] = 0;
                                    break;
                                }
                            }
                        }
                        int move;
                        if (trafficDir[i] == 0) {
                            move = trafficSpeed[i] + calcScrollStep(speed);
                        } else {
                            move = -trafficSpeed[i] + calcScrollStep(speed);
                        }
                        trafficRects[i].y += move;
                    }
                }
            }
        }
    }

    /**
     * Refills traffic slot index above the screen: picks a type, a direction, a lane, a position
     * clear of cars in that lane and a starting speed that falls as the player goes faster.
     * Counters and spawn history persist between calls, so consecutive spawns vary.
     */
    private void spawnTraffic(int index) {
        trafficAccel[index] = 0;
        int previousType = trafficType[index];
        // The loop repeats until nextInt(7) gives a type equal to neither the last type spawned in
        // any slot nor this slot's previous type, which is -1 on a first spawn.
        do {
            trafficType[index] = RandomUtil.nextInt(7);
        } while (trafficType[index] == lastTrafficType || trafficType[index] == previousType);
        lastTrafficType = trafficType[index];
        // With no car counted in either direction the choice comes from nextInt(3) with 2 folded
        // into 1, favouring same-direction; one counted oncoming car forces same-direction, and
        // otherwise the new car is oncoming, so leftCount never exceeds 1.
        if (leftCount < 1 && rightCount < 1) {
            trafficDir[index] = RandomUtil.nextInt(3);
            if (trafficDir[index] > 1) {
                trafficDir[index] = 1;
            }
        } else if (leftCount >= 1) {
            trafficDir[index] = 1;
        } else {
            trafficDir[index] = 0;
        }
        if (trafficDir[index] == 0) {
            leftCount++;
        } else {
            rightCount++;
        }
        trafficLane[index] = RandomUtil.nextInt(2);
        // no more than three cars in a row on the same lane
        if (trafficDir[index] == 0) {
            // sameSideCount and lastSide are kept per direction; a fourth spawn in a row on one
            // lane flips to the other lane and restarts the count at 1.
            if (lastSide[0] == trafficLane[index]) {
                sameSideCount[0]++;
                if (sameSideCount[0] > 3) {
                    sameSideCount[0] = 1;
                    trafficLane[index] = (trafficLane[index] + 1) % 2;
                    lastSide[0] = trafficLane[index];
                }
            } else {
                sameSideCount[0] = 1;
                lastSide[0] = trafficLane[index];
            }
        } else if (lastSide[1] == trafficLane[index]) {
            sameSideCount[1]++;
            if (sameSideCount[1] > 3) {
                sameSideCount[1] = 1;
                trafficLane[index] = (trafficLane[index] + 1) % 2;
                lastSide[1] = trafficLane[index];
            }
        } else {
            sameSideCount[1] = 1;
            lastSide[1] = trafficLane[index];
        }
        int width = trafficSprites[trafficType[index]].getWidth();
        int height = trafficSprites[trafficType[index]].getHeight();
        if (trafficDir[index] == 0) {
            trafficTargetX[index] = lanePositions[trafficLane[index]];
        } else {
            trafficTargetX[index] = lanePositions[2 + trafficLane[index]];
        }
        int spawnX = trafficTargetX[index] - (width >> 1);
        // topY starts one car height above the screen and moves above any same-lane,
        // same-direction car it would overlap; then a gap of 1 + nextInt(3) car heights, never
        // equal to the previous spawn's gap, is added above that.
        int topY = -height;
        for (int other = 0; other < 3; other++) {
            if (other != index && trafficRects[other] != null && trafficType[other] >= 0 && trafficType[other] <= 6
                    && trafficDir[other] == trafficDir[index] && trafficLane[other] == trafficLane[index]
                    && topY + height > trafficRects[other].y) {
                topY = trafficRects[other].y - height;
            }
        }
        int gap;
        while ((gap = 1 + RandomUtil.nextInt(3)) == lastLaneDelay) {
        }
        int spawnY = topY - gap * height;
        lastLaneDelay = gap;
        if (trafficRects[index] == null) {
            trafficRects[index] = new Rect(spawnX, spawnY, width, height);
        } else {
            trafficRects[index].x = spawnX;
            trafficRects[index].y = spawnY;
            trafficRects[index].width = width;
            trafficRects[index].height = height;
        }
        // If the new box still overlaps such a car it is pushed three more car heights up.
        for (int other = 0; other < 3; other++) {
            if (other != index && trafficRects[other] != null && trafficType[other] >= 0 && trafficType[other] <= 6
                    && trafficDir[other] == trafficDir[index] && trafficLane[other] == trafficLane[index]
                    && trafficRects[index].intersects(trafficRects[other])) {
                trafficRects[index].y -= height * 3;
                break;
            }
        }
        // Speed limits are computed as in updateTraffic, with the same small-screen additions.
        int scale = GameView.screenHeight * 10 / 320;
        int maxSpeed = TuningTables.trafficMaxSpeed[trafficType[index]] * scale / 10;
        int minOncoming = (scale << 1) / 10;
        int minSame = scale * 5 / 10;
        if (GameView.screenWidth < 240 || GameView.screenHeight < 300) {
            if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200) {
                maxSpeed++;
                minSame++;
            } else {
                maxSpeed += 2;
                minOncoming++;
                minSame += 2;
            }
        }
        // Oncoming cars start at the minimum when the player is at 200 or more, within half the
        // range from 100, within the full range below that. Same-direction cars start between
        // minSame and maxSpeed, plus minSame or half of it at higher player speeds, capped at
        // maxSpeed; with minSame 5 and maxSpeed 9, a start of 7 at player speed 150 becomes 9.
        if (trafficDir[index] == 0) {
            int range = maxSpeed - 3 - minOncoming;
            if (speed >= 200) {
                trafficSpeed[index] = minOncoming;
            } else if (speed >= 100) {
                if (range < 2) {
                    range = 2;
                }
                trafficSpeed[index] = minOncoming + RandomUtil.nextInt(range >> 1);
            } else {
                trafficSpeed[index] = minOncoming + RandomUtil.nextInt(range);
            }
        } else {
            trafficSpeed[index] = minSame + RandomUtil.nextInt(maxSpeed - minSame);
            if (speed >= 200) {
                trafficSpeed[index] += minSame;
            } else if (speed >= 100) {
                trafficSpeed[index] += minSame >> 1;
            }
            if (trafficSpeed[index] > maxSpeed) {
                trafficSpeed[index] = maxSpeed;
            }
        }
        // A fresh car can be passed for the near-miss bonus again.
        trafficTurning[index] = false;
        trafficSpeedChanging[index] = false;
        trafficHit[index] = false;
    }

    /**
     * Draws "+20" for each popup slot that still has an owner and time left; positions are set by
     * the near-miss code and sink in update.
     */
    private void paintPopups(Graphics graphics) {
        for (int i = 0; i < popupTraffic.length; i++) {
            if (popupTraffic[i] != -1 && popupTimer[i] > 0 && trafficType[i] >= 0 && trafficType[i] <= 6) {
                smallFont.drawString(graphics, "+20".toCharArray(), popupX[i], popupY[i], 20);
            }
        }
    }

    /**
     * Drawing the left panel starts its slide: the first call outside a transition sets leftHudOut
     * and update then lowers hudOffsetLeft to 0. x is -hudOffsetLeft, so the panel enters from the
     * left edge; icon frame 9 is centred on it.
     */
    private void paintLeftSoftKey(Graphics graphics) {
        if (!leftHudOut && !transitioning) {
            leftHudOut = true;
        }
        int x = -hudOffsetLeft;
        int y = GameView.screenHeight - hudPanel.getHeight() - hudGapY;
        graphics.drawImage(hudPanel, x, y, 20);
        softKeyIcons.setFrame(9);
        softKeyIcons.setPosition(x + (hudPanel.getWidth() >> 1) - (softKeyIcons.getWidth() >> 1),
                y + (hudPanel.getHeight() >> 1) - (softKeyIcons.getHeight() >> 1));
        softKeyIcons.paint(graphics);
    }

    /**
     * The right panel enters from the right edge, x growing with hudOffsetRight, and its icon
     * frame follows the right key's action on each screen. Its slide is not started on the driving
     * screen after a crash or while finishing.
     */
    private void paintRightSoftKey(Graphics graphics) {
        if ((state != 2 || subState != 0 || !crashed && !finishing) && !rightHudOut && !transitioning) {
            rightHudOut = true;
        }
        int x = GameView.screenWidth - hudPanel.getWidth() + hudOffsetRight;
        int y = GameView.screenHeight - hudPanel.getHeight() - hudGapY;
        graphics.drawImage(hudPanel, x, y, 20);
        switch (state) {
            case 0:
                softKeyIcons.setFrame(5);
                break;
            case 1:
                if (subState == 0) {
                    softKeyIcons.setFrame(10);
                    break;
                }
                if (subState == 3) {
                    softKeyIcons.setFrame(5);
                    break;
                }
                softKeyIcons.setFrame(6);
                break;
            case 2:
                if (subState != 4 && subState != 1) {
                    softKeyIcons.setFrame(6);
                    break;
                }
                softKeyIcons.setFrame(5);
                break;
            default:
                break;
        }
        softKeyIcons.setPosition(x + (hudPanel.getWidth() >> 1) - (softKeyIcons.getWidth() >> 1),
                y + (hudPanel.getHeight() >> 1) - (softKeyIcons.getHeight() >> 1));
        softKeyIcons.paint(graphics);
    }

    /**
     * Title image centred horizontally at horizonY.
     */
    private void paintTitle(Graphics graphics) {
        graphics.drawImage(horizonImage, (GameView.screenWidth >> 1) - (horizonImage.getWidth() >> 1), horizonY, 20);
    }

    /**
     * Draws the tutorial: header, dashed lane lines clipped to the road strip, the car at
     * tutorialX, the controls, and the blinking number of the expected key.
     */
    private void paintTutorial(Graphics graphics) {
        paintHeader(graphics, tutorialTitle);
        graphics.setClip(0, tutorialRoadY - (tutorialRoadHeight >> 1), GameView.screenWidth, tutorialRoadHeight);
        graphics.setColor(16777215);
        for (int i = 0; i < 6; i++) {
            graphics.drawImage(dashImage, stripeX[0], stripeY[i], 17);
            graphics.drawImage(dashImage, stripeX[1], stripeY[i], 17);
        }
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        playerSprite.setFrame(carIndex);
        playerSprite.setPosition(tutorialX - (playerSprite.getWidth() >> 1),
                tutorialRoadY - (playerSprite.getHeight() >> 1) + (playerSprite.getHeight() >> 4));
        playerSprite.paint(graphics);
        if (leftPressed) {
            arrowSprite.setFrame(0);
        } else {
            arrowSprite.setFrame(2);
        }
        arrowSprite.setPosition(steerRects[0].x, steerRects[0].y);
        arrowSprite.paint(graphics);
        if (rightPressed) {
            arrowSprite.setFrame(1);
        } else {
            arrowSprite.setFrame(3);
        }
        arrowSprite.setPosition(steerRects[1].x, steerRects[1].y);
        arrowSprite.paint(graphics);
        if (braking) {
            brakeSprite.setFrame(0);
        } else {
            brakeSprite.setFrame(1);
        }
        brakeSprite.setPosition(brakeRect.x, brakeRect.y);
        brakeSprite.paint(graphics);
        // Hints are the number keys 4, 6 and 8, drawn one font line above the top of the brake
        // button and centred on the control they belong to.
        if (blinkOn) {
            int hintY = brakeRect.y - smallFont.getHeight();
            if (tutorialStep == 0) {
                smallFont.drawString(graphics, "4".toCharArray(), steerRects[0].centerX(), hintY, 17);
                return;
            }
            if (tutorialStep == 1) {
                smallFont.drawString(graphics, "6".toCharArray(), steerRects[1].centerX(), hintY, 17);
                return;
            }
            if (tutorialStep == 2) {
                smallFont.drawString(graphics, "8".toCharArray(), brakeRect.centerX(), hintY, 17);
            }
        }
    }

    /**
     * Pause menu cells appear with the reveal; the selected cell uses frame 0 and labels are
     * centred in their cells.
     */
    private void paintPauseMenu(Graphics graphics) {
        paintTitle(graphics);
        for (int i = 0; i < subRects.length; i++) {
            if (revealCount >= i) {
                if (i == selectedItem) {
                    menuCellSprite.setFrame(0);
                } else {
                    menuCellSprite.setFrame(1);
                }
                menuCellSprite.setPosition(subRects[i].x, subRects[i].y);
                menuCellSprite.paint(graphics);
                labelX = subRects[i].centerX() - (smallFont.stringWidth(subLabels[i].toCharArray()) >> 1);
                labelY = subRects[i].centerY() - (smallFont.getHeight() >> 1);
                smallFont.drawString(graphics, subLabels[i].toCharArray(), labelX, labelY, 20);
            }
        }
    }

    /**
     * Screens wider than the bar image get two copies side by side from x 0; otherwise one copy is
     * centred.
     */
    private void paintHeaderBar(Graphics graphics, int y) {
        if (GameView.screenWidth > scoreboardImage.getWidth()) {
            graphics.drawImage(scoreboardImage, 0, y, 20);
            graphics.drawImage(scoreboardImage, scoreboardImage.getWidth(), y, 20);
            return;
        }
        graphics.drawImage(scoreboardImage, (GameView.screenWidth >> 1) - (scoreboardImage.getWidth() >> 1), y, 20);
    }

    /**
     * Records the result choice and starts the header sliding off; update slides the sheet down
     * and acts once it is gone.
     */
    private void chooseResultOption(int option) {
        hideHeader();
        this.pendingOption = option;
        pendingAction = true;
    }

    /**
     * Only cars with some part on screen vertically are drawn; oncoming cars are rotated 180°.
     */
    private void paintTraffic(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            if (trafficType[i] != -1 && trafficRects[i].y <= GameView.screenHeight && trafficRects[i].bottom() >= 0) {
                if (trafficDir[i] == 0) {
                    trafficSprites[trafficType[i]].setTransform(Sprite.TRANS_ROT180);
                } else {
                    trafficSprites[trafficType[i]].setTransform(Sprite.TRANS_NONE);
                }
                trafficSprites[trafficType[i]].setFrame(0);
                trafficSprites[trafficType[i]].setPosition(trafficRects[i].x, trafficRects[i].y);
                trafficSprites[trafficType[i]].paint(graphics);
            }
        }
    }

    /**
     * The title is centred in the visible part of the bar: at rest headerY equals headerTargetY,
     * so with target -12 and a 40 px bar the visible 28 px centre at y 14.
     */
    private void paintHeader(Graphics graphics, String title) {
        paintHeaderBar(graphics, headerY);
        int centerY = headerY + scoreboardImage.getHeight() - ((headerTargetY + scoreboardImage.getHeight()) >> 1);
        smallFont.drawString(graphics, title.toCharArray(), GameView.screenWidth >> 1,
                centerY - (smallFont.getHeight() >> 1) - textBaseOffset, 17);
    }

    /**
     * Speed icon and a 3-digit speed at the left (0 after a crash or finish); on the right either
     * the coin figure before the coin icon or the rolling score ending half an icon width from the
     * edge.
     */
    private void paintHud(Graphics graphics, boolean showSpeed, boolean showScore, boolean showCoins) {
        paintHeaderBar(graphics, headerY);
        int centerY = headerY + scoreboardImage.getHeight() - ((headerTargetY + scoreboardImage.getHeight()) >> 1);
        int margin = coinIcon.getWidth() >> 1;
        int gap = coinIcon.getWidth() >> 3;
        if (showSpeed) {
            int iconX = margin;
            graphics.drawImage(speedIcon, iconX, centerY - (speedIcon.getHeight() >> 1), 20);
            int textX = iconX + (speedIcon.getWidth() + (gap << 1));
            int shownSpeed = this.speed;
            if (crashed || finishing) {
                shownSpeed = 0;
            }
            paintNumber(graphics, shownSpeed, textX, centerY - (smallFont.getHeight() >> 1) - textBaseOffset, 3, 0, false);
        }
        if (showCoins) {
            int iconX = GameView.screenWidth - coinIcon.getWidth() - margin;
            graphics.drawImage(coinIcon, iconX, centerY - (coinIcon.getHeight() >> 1), 20);
            paintNumber(graphics, displayedCoins, iconX - gap, centerY - (smallFont.getHeight() >> 1) - textBaseOffset, -1, 1,
                    false);
            return;
        }
        int rightX = GameView.screenWidth - margin;
        paintNumber(graphics, shownScore, rightX, centerY - (smallFont.getHeight() >> 1) - textBaseOffset, -1, 1, false);
    }

    /**
     * Draws a number digit by digit; align 0 pads to the given digit count from x,
     * align 1 ends the number at x.
     */
    private void paintNumber(Graphics graphics, int value, int x, int y, int digits, int align, boolean flag) {
        // Digits are drawn one per fixed slot as wide as "0", each centred in its slot, so numbers
        // do not shift as digits change.
        int halfDigit = smallFont.stringWidth("0".toCharArray()) >> 1;
        int remaining = value;
        int drawX = x;
        if (align == 0) {
            if (digits > 0) {
                boolean started = false;
                int divisor = 1;
                // divisor starts at 10 to the power digits - 1; a 3-digit field uses 100.
                for (int n = 0; n < digits - 1; n++) {
                    divisor *= 10;
                }
                for (int n = 0; n < digits; n++) {
                    int digit;
                    if (divisor >= 10) {
                        digit = remaining / divisor;
                    } else {
                        digit = remaining;
                    }
                    // Leading zeros leave empty slots; drawing starts at the first non-zero digit,
                    // or at the last slot when all are zero, so 0 still shows one digit. Example:
                    // 45 in 3 digits draws blank, 4, 5.
                    if (!started && digit != 0 || !started && digit == 0 && n == digits - 1) {
                        started = true;
                    }
                    if (started) {
                        smallFont.drawString(graphics, (digit + "").toCharArray(), drawX + halfDigit, y, 17);
                    }
                    drawX += smallFont.stringWidth("0".toCharArray());
                    remaining -= digit * divisor;
                    // divisor drops to 0 rather than 1 before the last digit, and the digit branch
                    // then uses the remaining value directly.
                    if ((divisor /= 10) < 10) {
                        divisor = 0;
                    }
                }
                return;
            }
        } else if (align == 1) {
            // Counts the digits, at least 1 so 0 is one digit, and the top digit's divisor: 1234
            // gives count 4 and divisor 1000.
            int count = 1;
            int divisor = 1;
            do {
                if ((remaining /= 10) > 0) {
                    divisor *= 10;
                    count++;
                }
            } while (remaining > 0);
            int rest = value;
            // The first slot starts count slot widths left of x, so the number ends exactly at x.
            int digitX = x - smallFont.stringWidth("0".toCharArray()) * count;
            for (int n = 0; n < count; n++) {
                int digit;
                if (divisor >= 10) {
                    digit = rest / divisor;
                } else {
                    digit = rest;
                }
                smallFont.drawString(graphics, (digit + "").toCharArray(), digitX + halfDigit, y, 17);
                digitX += smallFont.stringWidth("0".toCharArray());
                rest -= digit * divisor;
                if ((divisor /= 10) < 10) {
                    divisor = 0;
                }
            }
        }
    }

    /**
     * Message boxes show only once revealCount equals revealTotal; the wrapped lines are centred
     * as a block in the box.
     */
    private void paintMessage(Graphics graphics, Rect box) {
        if (revealCount == revealTotal) {
            paintFrame(graphics, box.centerX(), box.centerY(), box.width, box.height);
            int totalHeight = smallFont.getHeight() * lineCount;
            int lineY = box.centerY() - (totalHeight >> 1);
            for (int line = 0; line < lineCount; line++) {
                smallFont.drawString(graphics, textWrapper.getLine(line).toCharArray(), box.centerX(), lineY, 17);
                lineY += smallFont.getHeight();
            }
        }
    }

    /**
     * Builds the box from centre and size into the single tempBox and draws it with textBoxSprite;
     * the Rect is overwritten by the next call, so callers must not keep it.
     */
    private void paintFrame(Graphics graphics, int centerX, int centerY, int width, int height) {
        if (tempBox == null) {
            tempBox = new Rect(centerX - (width >> 1), centerY - (height >> 1), width, height);
        } else {
            if (tempBox.x != centerX - (width >> 1)) {
                tempBox.x = centerX - (width >> 1);
            }
            if (tempBox.y != centerY - (height >> 1)) {
                tempBox.y = centerY - (height >> 1);
            }
            if (tempBox.width != width) {
                tempBox.width = width;
            }
            if (tempBox.height != height) {
                tempBox.height = height;
            }
        }
        BitmapFont.drawFrame(graphics, textBoxSprite, tempBox);
    }

    /**
     * Moves within the 2×3 grid without wrapping: 0 up a row, 1 down a row, 2 left, 3 right.
     * Example: from slot 3 up gives 1, left gives 2, right stays at 3.
     */
    private void moveLanguageCursor(int direction) {
        if (revealCount == revealTotal) {
            switch (direction) {
                case 0:
                    if (selectedLanguage >= 2) {
                        selectedLanguage -= 2;
                        return;
                    }
                    break;
                case 1:
                    if (selectedLanguage <= 3) {
                        selectedLanguage += 2;
                        return;
                    }
                    break;
                case 2:
                    if (selectedLanguage % 2 == 1) {
                        selectedLanguage--;
                        return;
                    }
                    break;
                case 3:
                    if (selectedLanguage % 2 == 0) {
                        selectedLanguage++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns music and effects on, stores the setting and relabels the sound entries of both menus;
     * disableSound below mirrors it.
     */
    private void enableSound() {
        SaveData.soundOn = true;
        GameView.audio.setMusicEnabled(true);
        GameView.audio.setEffectsEnabled(true);
        menuLabels[2] = soundOnLabel;
        subLabels[1] = soundOnLabel;
    }

    private void disableSound() {
        SaveData.soundOn = false;
        GameView.audio.setMusicEnabled(false);
        GameView.audio.setEffectsEnabled(false);
        menuLabels[2] = soundOffLabel;
        subLabels[1] = soundOffLabel;
    }

    /**
     * Wraps around: back from the first item goes to the last (3 in the main menu, 2 in the pause
     * menu) and forward past the last returns to 0; ignored during a reveal or a transition.
     */
    private void moveMenuCursor(int direction) {
        if (revealCount == revealTotal && !transitioning) {
            switch (state) {
                case 1:
                    if (subState == 0) {
                        if (direction == 0) {
                            if (selectedItem > 0) {
                                selectedItem--;
                                return;
                            }
                            selectedItem = 3;
                            return;
                        }
                        if (direction == 1) {
                            selectedItem = (selectedItem + 1) % 4;
                            return;
                        }
                    }
                    break;
                case 2:
                    if (subState == 2) {
                        if (direction == 0) {
                            if (selectedItem > 0) {
                                selectedItem--;
                                return;
                            }
                            selectedItem = 2;
                            return;
                        }
                        if (direction == 1) {
                            selectedItem = (selectedItem + 1) % 3;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears InputManager and every steering and brake flag, so no steering or braking carries
     * over after a crash, pause or screen change.
     */
    private void clearInput() {
        InputManager.reset();
        leftPressed = false;
        leftSteering = false;
        rightPressed = false;
        rightSteering = false;
        braking = false;
        brakeHold = false;
    }

    /**
     * Example: a 250-coin purchase gives 15 per frame, settling in about 17 frames; amounts under
     * 32 give 1.
     */
    private void setCoinStep(int amount) {
        coinStep = amount >> 4;
        if (coinStep < 1) {
            coinStep = 1;
        }
    }

    /**
     * Prepares text and panels for the screen just entered: message screens wrap into messageRect,
     * about and result reposition panelRect, and help wraps and measures the scrolling text.
     * lineCount is reset to 1 first, so screens without text keep one line.
     */
    private void setupScreen() {
        lineCount = 1;
        boolean scrollText = false;
        switch (state) {
            case 0:
                switch (subState) {
                    case 4:
                        setMessage(Resources.texts[0].get(2));
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subState) {
                    case 1:
                        scrollText = true;
                        break;
                    case 2:
                        {
                            // The about text is the MIDlet-Name and MIDlet-Version attributes read
                            // through getAppProperty, with keys passed through
                            // BundleManager.rewriteJadParam2, upper-cased, with text entry 17
                            // between them; it is wrapped to the screen width.
                            String about = ((MIDlet) GameMidlet.instance)
                                    .getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Name")).toUpperCase()
                                    + "\n" + Resources.texts[0].get(17) + " "
                                    + ((MIDlet) GameMidlet.instance)
                                    .getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version")).toUpperCase();
                            if (textWrapper == null) {
                                textWrapper = new TextWrapper(smallFont);
                            }
                            textWrapper.wrap(about, GameView.screenWidth);
                            panelRect.width = aboutBoxWidth;
                            panelRect.x = (GameView.screenWidth >> 1) - (panelRect.width >> 1);
                            panelRect.height = aboutBoxHeight;
                            panelRect.y = (GameView.screenHeight >> 1) - (panelRect.height >> 1);
                            break;
                        }
                    case 3:
                        setMessage(Resources.texts[0].get(12));
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 1:
                        {
                            // The result box is centred, then raised by half of the header's
                            // hidden part: shift is -headerTargetY / 2 when the bar is partly
                            // above the screen, so 6 for a target of -12.
                            panelRect.width = finalBoxWidth;
                            panelRect.x = (GameView.screenWidth >> 1) - (panelRect.width >> 1);
                            panelRect.height = finalBoxHeight;
                            panelRect.y = (GameView.screenHeight >> 1) - (panelRect.height >> 1);
                            int shift;
                            if (scoreboardImage != null && (shift = (scoreboardImage.getHeight()
                                    - (headerTargetY + scoreboardImage.getHeight())) >> 1) > 0) {
                                panelRect.y -= shift;
                            }
                            break;
                        }
                    case 4:
                        setMessage(Resources.texts[0].get(14));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (scrollText) {
            busy = true;
            // The help text is the intro, three blank lines and the body, wrapped to seven eighths
            // of the panel width; lineCount is the wrapped height in font lines.
            String intro = Resources.texts[0].get(35) + "\n\n\n";
            String helpText = intro + Resources.texts[0].get(37);
            panelRect.width = panelWidth;
            panelRect.x = (GameView.screenWidth >> 1) - (panelRect.width >> 1);
            panelRect.height = panelHeight;
            panelRect.y = panelTop;
            int wrapWidth = panelRect.width - (panelRect.width >> 3);
            if (textWrapper == null) {
                textWrapper = new TextWrapper(smallFont);
            }
            textWrapper.wrap(helpText, wrapWidth);
            lineCount = textWrapper.getHeight() / smallFont.getHeight();
            // a German word too long for the panel is split by hand
            if (Resources.language.compareTo("de") == 0) {
                // Only the first line at least as wide as the panel is split into two; lineCount
                // is recounted after the insertion.
                for (int line = 0; line < lineCount; line++) {
                    if (smallFont.stringWidth(textWrapper.getLine(line).toCharArray()) >= panelRect.width) {
                        textWrapper.setLine(line, "H\u00d6CHST-");
                        textWrapper.insertLine(line + 1, "GESCHWINDIGKEIT,");
                        break;
                    }
                }
                lineCount = textWrapper.getHeight() / smallFont.getHeight();
            }
            scrollOffset = 0;
            // When the text fits the window, scrollMax is zero or negative, so no down marker is
            // drawn and scrolling down is refused.
            scrollMax = textWrapper.getHeight() - textHeight;
            busy = false;
        }
    }

    /**
     * Prepares a race. The first call from the shop (restart false) also fixes lanes, the tutorial
     * road, on-screen controls and result box sizes; a retry only resets player, traffic and
     * skids. Both paths then zero the score and counters, set speed 50 and start race music.
     */
    private void startRace(boolean restart) {
        if (!restart) {
            int outerOffset = 0;
            int innerOffset = 0;
            // Lane offsets come from the screen class or the road tile height; if neither matches,
            // both stay 0 and all lanes sit at the centre. Example: 240×320 gives lanes at 47, 97,
            // 143 and 193.
            if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640 || roadTile.getHeight() == 202) {
                outerOffset = 146;
                innerOffset = 48;
            } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 400 || roadTile.getHeight() == 151) {
                outerOffset = 109;
                innerOffset = 36;
            } else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 400 || roadTile.getHeight() == 135) {
                outerOffset = 97;
                innerOffset = 32;
            } else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 260 || roadTile.getHeight() == 100) {
                outerOffset = 73;
                innerOffset = 23;
            } else if (GameView.screenWidth >= 176 && GameView.screenHeight >= 200 || roadTile.getHeight() == 74) {
                outerOffset = 52;
                innerOffset = 16;
            } else if (roadTile.getHeight() == 54) {
                outerOffset = 38;
                innerOffset = 12;
            }
            lanePositions[0] = (GameView.screenWidth >> 1) - outerOffset;
            lanePositions[1] = (GameView.screenWidth >> 1) - innerOffset;
            lanePositions[2] = (GameView.screenWidth >> 1) + innerOffset;
            lanePositions[3] = (GameView.screenWidth >> 1) + outerOffset;
            // resetPlayer needs the lanes, since it places the car in lane 2 and derives its edges
            // from them; resetTraffic spawns into them too.
            resetPlayer();
            resetTraffic();
            // tutorial road
            tutorialRoadWidth = playerSprite.getWidth() << 2;
            tutorialRoadHeight = (playerSprite.getHeight() << 1) + (playerSprite.getHeight() >> 2);
            tutorialRoadY = (GameView.screenHeight >> 1) - (tutorialRoadHeight >> 2) + (tutorialRoadHeight >> 4);
            stripeX[0] = (GameView.screenWidth >> 1) - tutorialRoadWidth / 6;
            stripeX[1] = (GameView.screenWidth >> 1) + tutorialRoadWidth / 6;
            int stripeTop = tutorialRoadY - (tutorialRoadHeight >> 1);
            for (int i = 0; i < 6; i++) {
                stripeY[i] = stripeTop;
                stripeTop += dashImage.getHeight();
            }
            // The tutorial starts at speed 50, centred, steering clamped to a third of the road
            // width either side, at step 0 (left).
            tutorialSpeed = 50;
            tutorialX = GameView.screenWidth >> 1;
            tutorialMinX = tutorialX - tutorialRoadWidth / 3;
            tutorialMaxX = tutorialX + tutorialRoadWidth / 3;
            blinkOn = false;
            blinkTimer = 0;
            tutorialStep = 0;
            clearInput();
            // on-screen controls
            int centerX = GameView.screenWidth >> 1;
            // Arrows sit the same distance either side of centre, W/4 - W/16 + W/64 (48 on a 240
            // px screen), vertically centred on the brake button, which touches the bottom edge.
            int arrowOffset = (GameView.screenWidth >> 2) - (GameView.screenWidth >> 4) + (GameView.screenWidth >> 6);
            int brakeCenterY;
            int arrowY = (brakeCenterY = GameView.screenHeight - (brakeSprite.getHeight() >> 1)) - (arrowSprite.getHeight() >> 1);
            steerRects[0] = new Rect(centerX - arrowOffset - (arrowSprite.getWidth() >> 1), arrowY, arrowSprite.getWidth(),
                    arrowSprite.getHeight());
            steerRects[1] = new Rect(centerX + arrowOffset - (arrowSprite.getWidth() >> 1), arrowY, arrowSprite.getWidth(),
                    arrowSprite.getHeight());
            int brakeY = brakeCenterY - (brakeSprite.getHeight() >> 1);
            brakeRect = new Rect(centerX - (brakeSprite.getWidth() >> 1), brakeY, brakeSprite.getWidth(),
                    brakeSprite.getHeight());
            // result box size
            int boxWidth = menuCellSprite.getWidth() + (menuCellSprite.getWidth() >> 3);
            int lineGap = smallFont.getHeight() >> 2;
            finalContentHeight = smallFont.getHeight() * 6 + largeFont.getHeight() + lineGap * 6;
            finalBoxHeight = finalContentHeight + (smallFont.getHeight() << 1);
            if (finalBoxHeight > panelHeight) {
                finalBoxHeight = panelHeight;
            }
            finalBoxWidth = boxWidth - (boxWidth >> 3);
            // resetSkids reads playerRect, so it must follow resetPlayer.
            resetSkids();
        } else {
            resetPlayer();
            resetTraffic();
            resetSkids();
        }
        // Both paths: a new race begins with no particles, no crash, zero score and counters,
        // speed 50 and race music.
        particles.clear();
        finishing = false;
        crashed = false;
        distanceTick = 0;
        score = 0;
        shownScore = 0;
        displayedScore = 0;
        rewardCoins = 0;
        displayedReward = 0;
        phase = 0;
        phaseTimer = 0;
        speed = 50;
        speedRemainder = 0;
        steerSpeed = 0;
        brakeFrames = 0;
        steerBase = 0;
        steerStep = 0;
        GameView.audio.stop();
        GameView.audio.play(AudioConfig.musicRace, -1);
    }

    /**
     * Starts a transition to newState and newSubState, or with toggleSound flips and saves the
     * sound setting with no state change. Requests made while a transition is pending are dropped.
     * Leaving boot waits 1 frame, other states 5, and the panels, usually with the header, start
     * sliding away so update applies the change once they are off.
     */
    private void switchState(int newState, int newSubState, boolean toggleSound) {
        if (!transitioning) {
            crashed = false;
            idle = true;
            if (state == 0) {
                stateDelay = 1;
            } else {
                stateDelay = 5;
            }
            // Arriving at the menus from boot starts the scroll oscillation at -scrollStep, moving
            // up.
            if (state == 0 && newState == 1) {
                scrollStep = GameView.screenWidth / 120;
                if (scrollStep < 1) {
                    scrollStep = 1;
                }
                scrollDir = 1;
                scrollPos = -scrollStep;
            }
            this.soundToggle = toggleSound;
            // The toggle saves at once and restarts menu music when sound comes back on.
            if (toggleSound) {
                SaveData.soundOn = !SaveData.soundOn;
                SaveData.save();
                if (SaveData.soundOn) {
                    enableSound();
                    GameView.audio.stop();
                    GameView.audio.play(0, -1);
                } else {
                    disableSound();
                }
            } else {
                this.nextState = newState;
                this.nextSubState = newSubState;
                if (state == 0) {
                    hideSoftKeys();
                } else if (state != 2 || subState != 0 || this.nextState != 2 || this.nextSubState != 1) {
                    hideSoftKeys();
                    hideHeader();
                }
            }
            transitioning = true;
        }
    }

    /**
     * Swaps in nextState and nextSubState, runs that screen's entry step, lets setupScreen size
     * its text and panels and ends the transition. update calls it once a transition is ready;
     * pause calls it directly.
     */
    private void applyStateChange() {
        System.gc();
        // Runs once, on the first move from boot into the main menu: frees the flag sprite and
        // computes every later layout from the loaded images and fonts.
        if (state == 0 && nextState == 1 && nextSubState == 0) {
            // leaving the language screen: lay out the menus
            if (!busy) {
                busy = true;
                Resources.freeSprites(new int[]{0});
                flagSprite = null;
                System.gc();
                distanceTick = 0;
                score = 0;
                shownScore = 0;
                displayedScore = 0;
                rewardCoins = 0;
                displayedReward = 0;
                // Menus are centred between the title image and the soft-key row, with cells
                // overlapping slightly on smaller screens (negative spacing). Example: 40 px cells
                // with spacing -2 make a four-item block 4 × 38 + 2 = 154 px tall.
                int menuCenterY = horizonY + horizonHeight
                        + ((GameView.screenHeight - horizonY - horizonHeight - hudPanel.getHeight()) >> 1);
                int spacing = 0;
                if (GameView.screenWidth < 320 || GameView.screenHeight < 480) {
                    if (GameView.screenWidth >= 240 && GameView.screenHeight >= 320) {
                        spacing = -2;
                    } else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 300) {
                        spacing = -4;
                    } else if (GameView.screenWidth == 240 && GameView.screenHeight >= 260 && GameView.screenHeight <= 287) {
                        spacing = -6;
                    } else {
                        spacing = -3;
                    }
                }
                int menuY = menuCenterY - ((4 * (menuCellSprite.getHeight() + spacing) - spacing) >> 1);
                int width = menuCellSprite.getWidth();
                int height = menuCellSprite.getHeight();
                int boxWidth = menuCellSprite.getWidth() + (menuCellSprite.getWidth() >> 3);
                int menuX = (GameView.screenWidth >> 1) - (width >> 1);
                menuRects = new Rect[4];
                for (int n = 0; n < 4; n++) {
                    menuRects[n] = new Rect(menuX, menuY, width, menuCellSprite.getHeight());
                    menuY += menuCellSprite.getHeight() + spacing;
                }
                int pauseY = menuCenterY - ((3 * (menuCellSprite.getHeight() + spacing) - spacing) >> 1);
                subRects = new Rect[3];
                for (int n = 0; n < 3; n++) {
                    subRects[n] = new Rect(menuX, pauseY, width, menuCellSprite.getHeight());
                    pauseY += menuCellSprite.getHeight() + spacing;
                }
                // The help panel leaves one soft-key panel height plus a quarter button at top and
                // bottom; the text window inside leaves room for a marker and two gaps above and
                // below.
                int margin = buttonHeight >> 2;
                panelTop = hudPanel.getHeight() + margin;
                panelHeight = GameView.screenHeight - panelTop - hudPanel.getHeight() - margin;
                int arrowGap;
                if ((arrowGap = sliderSprite.getHeight() >> 2) < 1) {
                    arrowGap = 1;
                }
                textHeight = panelHeight - (sliderSprite.getHeight() << 1) - (arrowGap << 2);
                textTop = panelTop + (panelHeight >> 1) - (textHeight >> 1);
                panelWidth = boxWidth;
                // Landscape screens widen the help panel by a quarter, square ones by an eighth.
                if (GameView.screenWidth > GameView.screenHeight) {
                    panelWidth += boxWidth >> 2;
                } else if (GameView.screenWidth == GameView.screenHeight) {
                    panelWidth += boxWidth >> 3;
                }
                int arrowX = (GameView.screenWidth >> 1) - (sliderSprite.getWidth() >> 1);
                int upArrowY = textTop - sliderSprite.getHeight() - arrowGap;
                arrowRects[0] = new Rect(arrowX, upArrowY, sliderSprite.getWidth(), sliderSprite.getHeight());
                int downArrowY = textTop + textHeight + arrowGap;
                arrowRects[1] = new Rect(arrowX, downArrowY, sliderSprite.getWidth(), sliderSprite.getHeight());
                panelRect = new Rect((GameView.screenWidth >> 1) - (panelWidth >> 1), panelTop, panelWidth, panelHeight);
                // Later message boxes sit half their height below the centre, except on 240-wide
                // screens 260–287 tall.
                messageRect.y += messageRect.height >> 1;
                if (GameView.screenWidth == 240 && GameView.screenHeight >= 260 && GameView.screenHeight <= 287) {
                    messageRect.y -= messageRect.height >> 1;
                }
                // About content is the logo plus two and three quarter font lines; the box adds
                // three lines, one fewer at 160 px or lower.
                aboutContentHeight = logoImage.getHeight() + (smallFont.getHeight() << 1) + smallFont.getHeight()
                        - (smallFont.getHeight() >> 2);
                aboutBoxHeight = aboutContentHeight + smallFont.getHeight() * 3;
                if (GameView.screenHeight <= 160) {
                    aboutBoxHeight -= smallFont.getHeight();
                }
                if (aboutBoxHeight > panelHeight) {
                    aboutBoxHeight = panelHeight;
                }
                aboutBoxWidth = boxWidth;
                // The action button is shifted left by a small fraction of the cell width chosen
                // per screen class and centred vertically on the soft-key row.
                int actionShift;
                if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
                    actionShift = width >> 6;
                } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 480) {
                    actionShift = (width >> 5) + (width >> 7);
                } else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 480 || GameView.screenWidth < 240
                        || GameView.screenHeight < 320) {
                    actionShift = width >> 7;
                } else {
                    actionShift = width >> 6;
                }
                actionRect = new Rect((GameView.screenWidth >> 1) - (width >> 1) - actionShift,
                        GameView.screenHeight - (hudPanel.getHeight() >> 1) - (height >> 1) - hudGapY, width, height);
                // Shop arrows sit half the first car body's width from centre, mirrored; landscape
                // moves them out by an arrow width, square screens by half of one.
                int carArrowY = (GameView.screenHeight >> 1) - (arrowSprite.getHeight() >> 1);
                int carArrowX = (GameView.screenWidth >> 1) - (carBodies[0].getWidth() >> 1);
                if (GameView.screenWidth > GameView.screenHeight) {
                    carArrowX -= arrowSprite.getWidth();
                } else if (GameView.screenWidth == GameView.screenHeight) {
                    carArrowX -= arrowSprite.getWidth() >> 1;
                }
                carArrowRects[0] = new Rect(carArrowX, carArrowY, arrowSprite.getWidth(), arrowSprite.getHeight());
                carArrowRects[1] = new Rect(GameView.screenWidth - carArrowX - arrowSprite.getWidth(), carArrowY,
                        arrowSprite.getWidth(), arrowSprite.getHeight());
                // The coin figure starts equal to the balance, the tutorial is armed for the first
                // race, and the saved sound setting is applied to audio and menu labels.
                displayedCoins = SaveData.level;
                tutorialMode = true;
                if (SaveData.soundOn) {
                    enableSound();
                    GameView.audio.stop();
                    GameView.audio.play(0, -1);
                } else {
                    disableSound();
                }
                busy = false;
            }
        }
        state = nextState;
        subState = nextSubState;
        switch (state) {
            case 0:
                switch (subState) {
                    case 2:
                        this.introTimer = 3000;
                        break;
                    case 3:
                        startReveal(6);
                        break;
                    case 4:
                        // The chosen language's texts are loaded before any label is read; the
                        // menu label arrays follow the current sound setting.
                        Resources.setLanguage(languageCodes[selectedLanguage]);
                        Resources.loadTexts(0);
                        selectedItem = 0;
                        playLabel = Resources.texts[0].get(7);
                        aboutLabel = Resources.texts[0].get(10);
                        helpLabel = Resources.texts[0].get(8);
                        soundOnLabel = Resources.texts[0].get(9) + " " + Resources.texts[0].get(15);
                        soundOffLabel = Resources.texts[0].get(9) + " " + Resources.texts[0].get(16);
                        quitLabel = Resources.texts[0].get(13);
                        gameOverLabel = Resources.texts[0].get(21);
                        scoreLabel = Resources.texts[0].get(22);
                        selectLabel = Resources.texts[0].get(26);
                        buyLabel = Resources.texts[0].get(27);
                        speedLabel = Resources.texts[0].get(29);
                        handlingLabel = Resources.texts[0].get(30);
                        brakeLabel = Resources.texts[0].get(31);
                        coinsLabel = Resources.texts[0].get(28);
                        retryLabel = Resources.texts[0].get(33);
                        tutorialTitle = Resources.texts[0].get(25);
                        resumeLabel = Resources.texts[0].get(11);
                        highScoreLabel = Resources.texts[0].get(34);
                        tutorialDoneLabel = Resources.texts[0].get(23);
                        if (SaveData.soundOn) {
                            menuLabels = new String[]{playLabel, helpLabel, soundOnLabel, aboutLabel};
                            subLabels = new String[]{resumeLabel, soundOnLabel, quitLabel};
                            break;
                        }
                        menuLabels = new String[]{playLabel, helpLabel, soundOffLabel, aboutLabel};
                        subLabels = new String[]{resumeLabel, soundOffLabel, quitLabel};
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (subState) {
                    case 0:
                        startReveal(4);
                        break;
                    case 1:
                    case 2:
                        slideInSidebar = true;
                        break;
                    case 4:
                        // Returning to the shop after the tutorial was finished turns tutorial
                        // mode off for later races.
                        if (tutorialFinished) {
                            tutorialMode = false;
                        }
                        selectedCar = carIndex;
                        slideInSidebar = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        // Entering the drive clears crash and input state, unfreezes updates and
                        // slides the header in.
                        finishing = false;
                        crashed = false;
                        tutorialMode = false;
                        clearInput();
                        idle = false;
                        slideInSidebar = true;
                        break;
                    case 1:
                        // Result entry pays out: a new best is stored for the shop car, the reward
                        // is score/10 coins (score 257 gives 25), added to the balance and saved,
                        // and the coin step is set from it.
                        if (score > SaveData.highScores[selectedCar]) {
                            SaveData.highScores[selectedCar] = score;
                        }
                        rewardCoins = score / 10;
                        if (rewardCoins > 0) {
                            SaveData.level += rewardCoins;
                        }
                        SaveData.save();
                        setCoinStep(rewardCoins);
                        slideInSidebar = true;
                        break;
                    case 2:
                        startReveal(3);
                        break;
                    case 5:
                        slideInSidebar = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        setupScreen();
        transitioning = false;
    }

    /**
     * Sets the slide step once by screen class and parks both soft-key panels fully off screen
     * with no slide pending; they slide in when first painted.
     */
    private void initSoftKeys() {
        if (animStep == 0) {
            if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
                animStep = 15;
            } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 640) {
                animStep = 14;
            } else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 480) {
                animStep = 13;
            } else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 320) {
                animStep = 12;
            } else if (GameView.screenWidth >= 176 && GameView.screenHeight >= 220) {
                animStep = 11;
            } else {
                animStep = 10;
            }
        }
        hudGapX = hudPanel.getWidth() >> 3;
        hudGapY = hudPanel.getHeight() >> 3;
        if (GameView.screenWidth < 240 || GameView.screenHeight < 320) {
            hudGapX = hudPanel.getWidth() >> 4;
            hudGapY = hudPanel.getHeight() >> 4;
        }
        hudOffsetMax = hudPanel.getWidth() + hudGapX;
        hudOffsetLeft = hudOffsetMax;
        hudOffsetRight = hudOffsetMax;
        leftHudOut = false;
        leftHudIn = false;
        rightHudOut = false;
        rightHudIn = false;
    }

    /**
     * Cancels any slide in and starts a slide out for each panel not already fully off screen.
     */
    private void hideSoftKeys() {
        leftHudOut = false;
        rightHudOut = false;
        if (hudOffsetLeft != hudOffsetMax) {
            leftHudIn = true;
        } else {
            leftHudIn = false;
        }
        if (hudOffsetRight != hudOffsetMax) {
            rightHudIn = true;
            return;
        }
        rightHudIn = false;
    }

    /**
     * The bar's bottom ends 1.75 coin icon heights below the top edge, and the bar starts hidden
     * just above the screen; a 16 px icon and 40 px bar give headerTargetY -12.
     */
    private void initHeader() {
        headerTargetY = coinIcon.getHeight() + (coinIcon.getHeight() >> 1) + (coinIcon.getHeight() >> 2)
                - scoreboardImage.getHeight();
        headerY = -scoreboardImage.getHeight();
        slideInSidebar = false;
        slideOutSidebar = false;
    }

    /**
     * Slides the header up only if any of it is on screen; otherwise both flags stay clear.
     */
    private void hideHeader() {
        slideInSidebar = false;
        if (headerY != -scoreboardImage.getHeight()) {
            slideOutSidebar = true;
            return;
        }
        slideOutSidebar = false;
    }

    /**
     * Restarts the item reveal for total items; revealCount -1 means nothing is shown yet.
     */
    private void startReveal(int total) {
        revealTimer = 0;
        revealCount = -1;
        this.revealTotal = total;
    }

    /**
     * Moves scrollPos one step per call between -scrollStep and scrollStep, resting one call at
     * each end: -s, 0, s, s, 0, -s, -s, …
     */
    private void updateMenuScroll() {
        if (scrollDir > 0) {
            if (scrollPos < scrollStep) {
                scrollPos += scrollStep;
                return;
            }
            scrollDir = -1;
            return;
        }
        if (scrollPos > -scrollStep) {
            scrollPos -= scrollStep;
            return;
        }
        scrollDir = 1;
    }

    /**
     * Example: a text wrapping to three lines makes the box one button plus two font lines tall.
     */
    private void setMessage(String text) {
        messageRect.height = buttonHeight;
        int wrapWidth = messageRect.width - (messageRect.width >> 3);
        if (textWrapper == null) {
            textWrapper = new TextWrapper(smallFont);
        }
        textWrapper.wrap(text, wrapWidth);
        lineCount = textWrapper.getHeight() / smallFont.getHeight();
        if (lineCount > 1) {
            messageRect.height += (lineCount - 1) * smallFont.getHeight();
        }
    }

    /**
     * Places the car in lane 2 at its base line. Edges lie a quarter of the inner lane offset
     * outside the outer lanes; on 240×320 lanes 47 and 193 give edges 42 and 198 and drift limits
     * 43 and 197.
     */
    private void resetPlayer() {
        speed = 50;
        speedRemainder = 0;
        steerSpeed = 0;
        brakeFrames = 0;
        steerBase = 0;
        steerStep = 0;
        playerBaseY = GameView.screenHeight - playerSprite.getHeight() - brakeSprite.getHeight();
        playerX = lanePositions[2];
        int margin = ((GameView.screenWidth >> 1) - lanePositions[1]) >> 2;
        leftEdge = lanePositions[0] - margin;
        rightEdge = lanePositions[3] + margin;
        leftLimit = leftEdge + ((lanePositions[0] - leftEdge) >> 2);
        rightLimit = rightEdge - ((rightEdge - lanePositions[3]) >> 2);
        playerRect = new Rect(playerX - (playerSprite.getWidth() >> 1), playerBaseY, playerSprite.getWidth(),
                playerSprite.getHeight());
    }

    /**
     * Clears the counters, empties all three slots and spawns them again in order, so each spawn
     * sees the slots before it; popups are cleared as well.
     */
    private void resetTraffic() {
        for (int i = 0; i < trafficCounts.length; i++) {
            trafficCounts[i] = 0;
        }
        leftCount = 0;
        rightCount = 0;
        for (int i = 0; i < 3; i++) {
            trafficType[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            spawnTraffic(i);
        }
        for (int i = 0; i < popupTraffic.length; i++) {
            popupX[i] = 0;
            popupY[i] = 0;
            popupTimer[i] = 0;
            popupTraffic[i] = -1;
        }
    }

    /**
     * In the tutorial only the key flag is set and the hint hidden at step 0. In a race steering
     * restarts from sideways speed 0 with a ramp set by the car's handling, and a 250 ms skid on
     * both trails starts if none is running.
     */
    private void steerLeft() {
        leftPressed = true;
        if (tutorialMode) {
            if (tutorialStep == 0) {
                blinkOn = false;
            }
        } else {
            steerBase = TuningTables.handlingRating[carIndex];
            steerStep = calcSteerStep(speed, steerBase);
            steerSpeed = 0;
            leftSteering = true;
            if (!tutorialMode) {
                startSkid(true, true, 0);
            }
        }
    }

    /**
     * Mirror of steerLeft for the right side, with the tutorial hint at step 1.
     */
    private void steerRight() {
        rightPressed = true;
        if (tutorialMode) {
            if (tutorialStep == 1) {
                blinkOn = false;
            }
        } else {
            steerBase = TuningTables.handlingRating[carIndex];
            steerStep = calcSteerStep(speed, steerBase);
            steerSpeed = 0;
            rightSteering = true;
            if (!tutorialMode) {
                startSkid(true, true, 0);
            }
        }
    }

    /**
     * brakeFrames is set for the wait after release, 25 minus twice the handling rating; above
     * speed 50 a race lays a 1000 ms skid on both trails.
     */
    private void brake() {
        brakeFrames = 25 - (TuningTables.handlingRating[carIndex] << 1);
        braking = true;
        brakeHold = true;
        if (tutorialMode && tutorialStep == 2) {
            blinkOn = false;
        }
        if (!tutorialMode && speed > 50) {
            startSkid(true, true, 2);
        }
    }

    /**
     * In the tutorial, releasing left at step 0 moves on to step 1. In a race the car coasts:
     * steerSpeed jumps to the full limit and winds down by calcReleaseStep; if right is still
     * held, right steering restarts instead.
     */
    private void releaseLeft() {
        leftPressed = false;
        if (tutorialMode) {
            if (tutorialStep == 0) {
                blinkOn = false;
                blinkTimer = 0;
                tutorialStep = 1;
            }
        } else {
            steerBase = 1;
            steerStep = calcReleaseStep(speed, steerBase);
            steerSpeed = calcSteerLimitFor(speed);
            if (!rightPressed) {
                leftSteering = true;
            } else {
                steerRight();
            }
        }
    }

    /**
     * Mirror of releaseLeft; in the tutorial it moves from step 1 to step 2.
     */
    private void releaseRight() {
        rightPressed = false;
        if (tutorialMode) {
            if (tutorialStep == 1) {
                blinkOn = false;
                blinkTimer = 0;
                tutorialStep = 2;
            }
        } else {
            steerBase = 1;
            steerStep = calcReleaseStep(speed, steerBase);
            steerSpeed = calcSteerLimitFor(speed);
            if (!leftPressed) {
                rightSteering = true;
            } else {
                steerLeft();
            }
        }
    }

    /**
     * Releasing brake at tutorial step 2 ends the lessons and starts the 250 ms wait before the
     * done box.
     */
    private void releaseBrake() {
        braking = false;
        if (tutorialMode && tutorialStep == 2) {
            blinkOn = false;
            blinkTimer = 0;
            tutorialStep = -1;
            tutorialFinished = false;
            tutorialTimer = 250;
        }
    }

    /**
     * Sizes the tyre lines from the player box and screen class, empties all trails and lays the
     * start skid. Example: a 32 px wide car gives skidGap 16 - 8 + 2 + 0 = 10.
     */
    private void resetSkids() {
        skidGap = (playerRect.width >> 1) - (playerRect.width >> 2) + (playerRect.width >> 4) + (playerRect.width >> 6);
        skidOffsetY = (playerRect.height >> 1) - (playerRect.height >> 2);
        skidSet = 0;
        skidTimer = 0;
        skidWidth = 1;
        if (GameView.screenWidth >= 480 && GameView.screenHeight >= 640) {
            skidWidth = 3;
        } else if (GameView.screenWidth >= 360 && GameView.screenHeight >= 480) {
            skidWidth = 3;
        } else if (GameView.screenWidth >= 320 && GameView.screenHeight >= 480) {
            skidWidth = 2;
        } else if (GameView.screenWidth >= 240 && GameView.screenHeight >= 320) {
            skidWidth = 2;
        } else if (GameView.screenWidth >= 176 && GameView.screenHeight >= 220) {
            skidWidth = 1;
        }
        skidLeftCount0 = 0;
        skidRightCount0 = 0;
        skidLeftCount1 = 0;
        skidRightCount1 = 0;
        skidLeftCount2 = 0;
        skidRightCount2 = 0;
        for (int i = 0; i < 100; i++) {
            skidLeftX0[i] = -1;
            skidLeftY0[i] = -1;
            skidRightX0[i] = -1;
            skidRightY0[i] = -1;
            skidLeftX1[i] = -1;
            skidLeftY1[i] = -1;
            skidRightX1[i] = -1;
            skidRightY1[i] = -1;
            skidLeftX2[i] = -1;
            skidLeftY2[i] = -1;
            skidRightX2[i] = -1;
            skidRightY2[i] = -1;
        }
        skidActive = false;
        skidLeftOn = false;
        skidRightOn = false;
        startSkidForCar();
    }

    /**
     * A start skid is laid only at speed 50 or lower: cars 0 to 2 mark the Left trail, car 3 both,
     * car 4 the Right trail, for 500 ms, or 1000 ms on screens under 320×480.
     */
    private void startSkidForCar() {
        if (speed <= 50) {
            int duration = 1;
            if (GameView.screenWidth < 320 || GameView.screenHeight < 480) {
                duration = 2;
            }
            if (carIndex >= 0 && carIndex <= 2) {
                startSkid(true, false, duration);
                return;
            }
            if (carIndex == 3) {
                startSkid(true, true, duration);
                return;
            }
            if (carIndex == 4) {
                startSkid(false, true, duration);
            }
        }
    }

    /**
     * Begins a skid unless one is running: it moves to the next of the three trail sets in turn
     * and empties it, so at most three skids stay visible. duration 2 means 1000 ms, 1 means 500
     * ms, anything else 250 ms.
     */
    private void startSkid(boolean front, boolean rear, int duration) {
        if (!skidActive) {
            skidSet = (skidSet + 1) % 3;
            if (skidSet == 0) {
                skidLeftCount0 = 0;
                skidRightCount0 = 0;
            } else if (skidSet == 1) {
                skidLeftCount1 = 0;
                skidRightCount1 = 0;
            } else if (skidSet == 2) {
                skidLeftCount2 = 0;
                skidRightCount2 = 0;
            }
            if (duration == 2) {
                skidTimer = 1000;
            } else if (duration == 1) {
                skidTimer = 500;
            } else {
                skidTimer = 250;
            }
            this.skidLeftOn = front;
            this.skidRightOn = rear;
            skidActive = true;
        }
    }

    /**
     * Joins consecutive points of each trail into segments; a trail with a single point draws
     * nothing.
     */
    private void paintSkids(Graphics graphics) {
        if (skidLeftCount0 > 0) {
            for (int i = 0; i < skidLeftCount0 - 1; i++) {
                paintSkidSegment(graphics, 0, skidLeftX0[i], skidLeftY0[i], skidLeftX0[i + 1], skidLeftY0[i + 1]);
            }
        }
        if (skidRightCount0 > 0) {
            for (int i = 0; i < skidRightCount0 - 1; i++) {
                paintSkidSegment(graphics, 1, skidRightX0[i], skidRightY0[i], skidRightX0[i + 1], skidRightY0[i + 1]);
            }
        }
        if (skidLeftCount1 > 0) {
            for (int i = 0; i < skidLeftCount1 - 1; i++) {
                paintSkidSegment(graphics, 0, skidLeftX1[i], skidLeftY1[i], skidLeftX1[i + 1], skidLeftY1[i + 1]);
            }
        }
        if (skidRightCount1 > 0) {
            for (int i = 0; i < skidRightCount1 - 1; i++) {
                paintSkidSegment(graphics, 1, skidRightX1[i], skidRightY1[i], skidRightX1[i + 1], skidRightY1[i + 1]);
            }
        }
        if (skidLeftCount2 > 0) {
            for (int i = 0; i < skidLeftCount2 - 1; i++) {
                paintSkidSegment(graphics, 0, skidLeftX2[i], skidLeftY2[i], skidLeftX2[i + 1], skidLeftY2[i + 1]);
            }
        }
        if (skidRightCount2 > 0) {
            for (int i = 0; i < skidRightCount2 - 1; i++) {
                paintSkidSegment(graphics, 1, skidRightX2[i], skidRightY2[i], skidRightX2[i + 1], skidRightY2[i + 1]);
            }
        }
    }

    /** Draws one segment of the two tyre tracks as thick lines made of triangles. */
    private void paintSkidSegment(Graphics graphics, int side, int x1, int y1, int x2, int y2) {
        graphics.setColor(9209966);
        // Each point stands for two tyre lines skidGap either side of it; each line segment is a
        // band 2 × skidWidth wide, filled with four triangles spanning both ends.
        if (side == 0) {
            int leftFrom = x1 - skidGap;
            int leftTo = x2 - skidGap;
            graphics.fillTriangle(leftFrom - skidWidth, y1, leftFrom + skidWidth, y1, leftTo - skidWidth, y2);
            graphics.fillTriangle(leftFrom - skidWidth, y1, leftFrom + skidWidth, y1, leftTo + skidWidth, y2);
            graphics.fillTriangle(leftTo - skidWidth, y2, leftTo + skidWidth, y2, leftFrom - skidWidth, y1);
            graphics.fillTriangle(leftTo - skidWidth, y2, leftTo + skidWidth, y2, leftFrom + skidWidth, y1);
            int rightFrom = x1 + skidGap;
            int rightTo = x2 + skidGap;
            graphics.fillTriangle(rightFrom - skidWidth, y1, rightFrom + skidWidth, y1, rightTo - skidWidth, y2);
            graphics.fillTriangle(rightFrom - skidWidth, y1, rightFrom + skidWidth, y1, rightTo + skidWidth, y2);
            graphics.fillTriangle(rightTo - skidWidth, y2, rightTo + skidWidth, y2, rightFrom - skidWidth, y1);
            graphics.fillTriangle(rightTo - skidWidth, y2, rightTo + skidWidth, y2, rightFrom + skidWidth, y1);
            return;
        }
        if (side == 1) {
            int leftFrom = x1 - skidGap;
            int leftTo = x2 - skidGap;
            graphics.fillTriangle(leftFrom - skidWidth, y1, leftFrom + skidWidth, y1, leftTo - skidWidth, y2);
            graphics.fillTriangle(leftFrom - skidWidth, y1, leftFrom + skidWidth, y1, leftTo + skidWidth, y2);
            graphics.fillTriangle(leftTo - skidWidth, y2, leftTo + skidWidth, y2, leftFrom - skidWidth, y1);
            graphics.fillTriangle(leftTo - skidWidth, y2, leftTo + skidWidth, y2, leftFrom + skidWidth, y1);
            int rightFrom = x1 + skidGap;
            int rightTo = x2 + skidGap;
            graphics.fillTriangle(rightFrom - skidWidth, y1, rightFrom + skidWidth, y1, rightTo - skidWidth, y2);
            graphics.fillTriangle(rightFrom - skidWidth, y1, rightFrom + skidWidth, y1, rightTo + skidWidth, y2);
            graphics.fillTriangle(rightTo - skidWidth, y2, rightTo + skidWidth, y2, rightFrom - skidWidth, y1);
            graphics.fillTriangle(rightTo - skidWidth, y2, rightTo + skidWidth, y2, rightFrom + skidWidth, y1);
        }
    }
}
