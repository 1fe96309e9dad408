/*
 * Runs the whole game on one canvas. A background thread loops tick, clock update and repaint, and
 * after each repaint it blocks until paint has copied the back buffer to the screen; tick, paint
 * and the key handlers all synchronize on the canvas, so input and logic run one at a time. With
 * screenMode 15, the gameState value selects a menu, text, result or high-score screen, driven by
 * updateMenu and handleInput. With screenMode 14, updateGame advances builds, income, units,
 * missiles and explosions, and aiSpawn plays the opponent, all through static flat int tables
 * shared by these methods, where slots 0-3, unit records 0-139 and side 0 belong to the left base.
 * setupLevel must fill those tables from a levelConfigs string before a battle starts, and key
 * presses arrive as action codes in pressedAction, which each state handler consumes and resets to
 * 0.
 */
package game.war;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Raised by run just before it requests a repaint and cleared by paint under the canvas
     * monitor; run waits while it is set, so the logic advances exactly one tick per painted
     * frame.
     */
    static boolean                     waitingForPaint            = false;
    /**
     * Set when the player confirms the stage intro (state 17 becomes 19) and cleared by paint once
     * the loading screen has been drawn; updateMenu calls setupLevel only after that, so the
     * loading screen is visible during the level load.
     */
    static boolean                     startRequested             = false;
    /**
     * gameTime after which the level ends because a base reached zero health, or -1 while no base
     * has fallen; setupLevel resets it, and hitBase and the explosion damage code set it.
     */
    static int                         timeoutAt;

    /**
     * Per build slot: 0 for empty, or building type 1..4, which is the finished build id plus one.
     * Slots 0-3 are the left base and 4-7 the right, in the order upper-left, upper-right,
     * lower-left, lower-right.
     */
    static int[]                       slotType                   = new int[8];

    /**
     * Parallel arrays that make up the open action menu of the selected slot; menuIds is null
     * while select mode is on. Id codes: 0-3 build a building, 4-7 produce unit kind id-4, 8-11
     * sell building kind id-8, and 12 and up upgrade kind (id-12)%5 at level (id-12)/5.
     */
    static int[]                       menuIds;
    static int[]                       menuIcons;
    static String[]                    menuLabels;

    /**
     * menuCursor is the highlighted place among the four visible icons (0..3), and menuScroll the
     * index of the first visible entry, so the chosen entry is menuIds[menuScroll + menuCursor].
     */
    static int                         menuCursor;
    static int                         menuScroll;

    /**
     * A side's station exists only while its flag is set: finishing upgrade item 16 turns it on,
     * and damageStation turns it off when the station's health runs out.
     */
    static boolean[]                   stationActive              = new boolean[2];
    /**
     * Four build flags per side, read from the level config; allowedBuildings holds how many flags
     * are set per side, which is exactly the length of the build menu that buildMenu creates for
     * an empty slot.
     */
    static boolean[]                   buildingAllowed            = new boolean[8];
    static int[]                       allowedBuildings           = new int[2];

    /**
     * Completed buildings of the player's side and of the opponent's side; aiSpawn produces units
     * only after enemyBuildings is nonzero, and selling lowers ownBuildings.
     */
    static int                         ownBuildings;
    static int                         enemyBuildings;
    /**
     * Counts how many of the opponent's four scripted buildings have been started; at 4 the
     * scripted phase is over.
     */
    static int                         fixedBuildIndex;
    /**
     * Number of finished type-1 buildings per side; updateGame multiplies each income payment by
     * it, so a side with none earns nothing.
     */
    static int[]                       baseCount                  = new int[2];
    static int[]                       money                      = new int[2];
    /**
     * For each lane, the record index of the furthest-advanced unit, or -1; entries 0-11 hold left
     * units and 12-23 right units, and computeLaneLeaders rebuilds the table every update.
     */
    static int[]                       laneLeader                 = new int[24];
    /**
     * Base health per side, index 0 for the left base; explosions of type 8 and 12 lower hp and
     * clamp it at 0, and the health bars scale by hp over maxHp.
     */
    static int[]                       maxHp                      = new int[2];
    static int[]                       hp                         = new int[2];

    /* effect record, 8 ints: 0 type, 1 x, 2 y, 3 frame or current y, 4 tick, 5 side, 6 last frame, 7 damage */
    static int[]                       effects                    = new int[192];
    /**
     * A busy slot makes one progress step each time slotDelay milliseconds have passed, and the
     * item completes once progress passes 100, so production takes about 100 times the delay.
     */
    static int[]                       slotProgress               = new int[8];
    static int[]                       slotDelay                  = new int[8];

    //redraw flags
    static boolean                     redraw                     = true;
    /**
     * gameTime of the last full repaint of the bottom panel; drawMap repaints the panel when
     * redraw is set or when more than 2000 ms have passed.
     */
    static int                         lastRedrawTick             = 0;

    //constants
    public static final int[]          buildDelays                = {
            100, 150, 200, 250, 100, 150, 200, 250
    };

    /**
     * Milliseconds per progress step for units, indexed by queue index side*4 + kind; buildDelays
     * just above uses the same slot-base indexing for buildings. With about 100 steps per item, a
     * delay of 25 means roughly 2.5 s per unit and 100 roughly 10 s per building.
     */
    public static final int[]          unitDelays                 = { 25, 35, 50, 80, 25, 35, 50, 80 };

    /**
     * Per-step delays for upgrades, 15 per side: the player uses 15*side + (id-12), and the
     * opponent uses 15 + aiUpgrades when it holds the right base, or aiUpgrades when it holds the
     * left.
     */
    public static final int[]          upgradeDelays              = {
            20, 25, 30, 40, 40, 25, 30, 35, 45, 45, 35, 35, 40, 50, 50, 20, 25, 30, 40, 40,
            25, 30, 35, 45, 45, 35, 35, 40, 50, 50
    };

    /**
     * purchase charges the player buildCost[id] from the first four entries whichever side is
     * played, while aiSpawn charges the opponent buildCost[4 + building].
     */
    public static final int[]          buildCost                  = {
            1000, 1500, 2000, 1750,
            1000, 1500, 2000, 1750
    };

    /**
     * Refund for selling, indexed by building kind (slotType - 1).
     */
    public static final int[]          sellValue                  = { 750, 1000, 1200, 1050 };

    /**
     * Unit price by unit kind 0..3; the opponent pays the same prices.
     */
    public static final int[]          unitCost                   = { 25, 50, 75, 100 };

    /**
     * Upgrade price indexed by level*5 + kind, where kind 4 is the station; for example, kind 2 at
     * level 1 costs upgradeCost[7] = 300, and the first station level costs upgradeCost[4] = 200.
     */
    public static final int[]          upgradeCost                = {
            100, 200, 200, 200, 200, 200, 300, 300, 300, 300, 300, 400, 400, 400, 500
    };

    /**
     * Damage per strike indexed by kind + level*5, where kind 4 is the station; for example, a
     * kind-2 unit at level 1 strikes for attackPower[7] = 100.
     */
    public static final int[]          attackPower                = {
            20, 100, 50, 100, 25, 50, 150, 100, 150, 50, 90, 200, 150, 200, 75, 150, 300, 250, 300, 100
    };

    /**
     * Damage of a missile, indexed by the launcher side's kind-3 level, which addEffect also
     * stores as the missile's effect type.
     */
    public static final int[]          missileDamage              = { 100, 150, 200, 350 };

    /**
     * Starting health with the same kind + level*5 indexing as attackPower; for example, a level-1
     * station starts with unitStats[9] = 150.
     */
    public static final int[]          unitStats                  = {
            20, 100, 100, 100, 100, 50, 150, 150, 150, 150, 85, 200, 200, 200, 200, 100, 250, 250, 250, 250
    };

    /**
     * Remaining health of each side's station; finishBuilding fills it when the station is
     * activated, and damageStation lowers it.
     */
    public static int[]                stationHp                  = { 0, 0 };
    /**
     * setAttackTimer schedules the next strike at cooldownBase[level] plus a random part below
     * cooldownRange[level]; at level 0 that gives a wait of 3000 to 4499 ms.
     */
    public static int[]                cooldownBase               = { 3000, 2500, 1500, 1200 };
    public static int[]                cooldownRange              = { 1500, 1250, 1000, 850 };
    /**
     * Milliseconds between the one-step advances of each unit type; a unit moves only when more
     * than this many ms have passed since its last move.
     */
    public static int[]                moveIntervals              = { 300, 350, 100, 60 };
    /**
     * One entry per stage, read by setupLevel at fixed offsets: char 0 is the map number; 2-5 and
     * 7-10 are the left and right build flags; 12 and 17 are the left and right starting money; 22
     * and 24 are the left and right upgrade limits; base health is at 26 and 41 (left, right) when
     * the player is left, or at 36 and 31 when right; 46 and 51 hold the build order of a left or
     * right opponent; 56/61 are incomes and 66/69 are intervals in seconds, player first; 72-81
     * are spawn kinds; 83 is the time limit in seconds.
     */
    public static String[]             levelConfigs               = {
            "1_1001_1001_4000_3725_2_3_2000_2000_1700_2000_0120_0120_0025_0400_03_20_0011112223_0000",
            "2_1011_1011_9000_9995_3_3_4000_3000_3500_3500_0132_0132_0030_0030_03_20_0011122333_0000",
            "2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000",
            "3_1111_1111_2750_2750_2_2_6000_5000_4000_4000_0123_0123_0100_0020_03_20_0000001113_0000",
            "3_1111_1111_6500_6500_1_1_3000_3000_2500_2500_0122_0122_0050_0020_03_20_0111133333_0250"
            };
    //spawn intervals per difficulty, then opponent upgrade delays per difficulty
    static final int[]                 levelTimes                 = {
            3000, 2500, 1750,
            30000, 15000, 10000
        };

    /**
     * Difficulty 0..2; it picks the opponent's spawn interval and upgrade delay from levelTimes
     * and is part of the high-score table number.
     */
    static int                         difficultyIndex            = 0;

    //kills per unit type, 7 per side (5 types, total count, score)
    static int[]                       killStats                  = new int[14];
    /**
     * Score for each loss of unit type 0..3 and, at index 4, of a station.
     */
    static int[]                       killValues                 = { 5, 10, 25, 50, 75 };

    /**
     * gameTime when the level started; finishLevel replaces it with the length of the level, and
     * the results screen counts up to that.
     */
    static int                         startTick;
    static int                         resultTick;
    /**
     * Length of the level in milliseconds, or 0 for no limit; the last stage's "0250" gives
     * 250000.
     */
    static int                         timeLimit;
    static String[]                    difficultyNames            = { text( 48 ), text( 49 ), text( 50 ) };
    static String[]                    stageNames                 = { text( 34 ), text( 35 ), text( 36 ), text( 37 ), text( 38 ) };
    /**
     * The high-score table of the current scoreTable, loaded by enterHighScore and dropped again
     * when the table screen is left.
     */
    static String[]                    highNames;
    static int[]                       highScores;
    /**
     * Number of the stored high-score table, 1..30, built from side, difficulty and stage; scores
     * are saved under this number and names under 30 plus it.
     */
    static int                         scoreTable;
    static int                         scoreSlot;
    static int                         stageIndex                 = 0;

    static int                         clockMillis                = 238;

    static int                         nextAiUpgradeTick;
    static int                         aiUpgradeDelay;

    /**
     * Sprite of each building type, at building - 1 for the left base and building + 3 for the
     * right base.
     */
    private static final byte[]        buildingSprites            = { 4, 2, 1, 3, 8, 6, 9, 7 };

    /**
     * Each side is paid incomeAmount times its baseCount every incomeInterval milliseconds.
     */
    static int[]                       incomeAmount               = new int[2];
    static int[]                       incomeInterval             = new int[2];
    static int[]                       spawnTypes                 = new int[10];
    static final int[]                 incomeTick                 = new int[2];
    /**
     * The opponent's upgrades started so far and the total it may start, which is the sum of its
     * five upgrade limits.
     */
    static int                         aiUpgradeLimit;
    static int                         aiUpgrades;

    /**
     * Item in production per slot: -1 for none, 0..3 a building, 4..7 a unit of kind item-4, or an
     * upgrade id of 12 and up.
     */
    static int[]                       slotPending                = new int[8];
    /**
     * Units waiting for a producing building, per queue index side*4 + kind, capped at 9 by
     * purchase.
     */
    static int[]                       queuedUnits                = new int[8];
    static int[]                       slotStartTick              = new int[8];
    static boolean[]                   slotBusy                   = new boolean[8];

    /**
     * Limit and current level of each upgrade, indexed side*5 + kind, where kind 4 is the station.
     */
    private static int[]               upgradeLimits              = new int[10];
    private static int[]               upgradeLevels              = new int[10];
    /**
     * While a station is idle, stationNextTick is when it may fire next; while its fire icon
     * shows, it is when the icon last changed phase.
     */
    static int[]                       stationNextTick            = new int[2];
    static int[]                       stationState               = new int[2];
    /**
     * Building ids that the opponent starts in its slots 0, 1, 2 and 3, in that order.
     */
    static int[]                       buildOrder                 = new int[4];
    static int                         spawnInterval;
    static int                         lastSpawnTick;

    /**
     * True while the player moves the slot cursor, false while the slot's action menu is open.
     */
    static boolean                     selectMode                 = true;
    /**
     * True when the player holds the left base (slots 0-3, unit records 0-139, side 0) and the
     * opponent the right.
     */
    static boolean                     sideL                      = true;

    /**
     * Selected slot within the player's own four: 0 and 1 are the upper row, 2 and 3 the lower.
     */
    static int                         cursorSlot                 = 0;

    /* unit record, 14 ints: 0 type, 1 position, 2 lane, 3 last move tick, 4 attack timer, 5 missile launch position,
     * 6 hit icon tick, 7 health, 8 walk frame, 9 end position, 10 width, 11 hit icon, 12 attack icon, 13 walk frame tick */
    static int[]                       units                      = new int[280];

    static int[]                       unitCounters               = new int[12];

    /**
     * Screen y of each lane, 10 px apart; spawnUnit puts kind 3 in lanes 0-2, kind 2 in 3-5, kind
     * 1 in 6-8 and kind 0 in 9-11.
     */
    static int[]                       laneY                      = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110 };

    /**
     * updateMenu recognises the chosen entry by comparing its label with these same texts.
     */
    static String[]                    mainMenu                   = { text( 0 ), text( 2 ), text( 3 ), text( 4 ) };
    static int                         mainMenuIndex;

    /**
     * screenMode 14 is a battle and 15 anything else; gameState picks the screen or phase within
     * the mode.
     */
    static byte                        screenMode;
    static byte                        gameState;
    /**
     * While set, paint draws the popup text image over whatever screen is shown.
     */
    static boolean                     overlayVisible             = false;
    /**
     * resultType identifies the open dialog, and returnState is the state restored when a dialog,
     * a pause or a slide sequence ends.
     */
    static byte                        resultType                 = 0;
    static byte                        returnState                = 0;

    /**
     * Label shown by the menu states that display a choice just made or about to be made.
     */
    static String                      dialogText;
    String                             toastText                  = null;

    String                             dialogTitle                = null;
    String                             dialogLine1;
    String                             dialogLine2;

    static boolean                     toastPending;
    /**
     * Highlighted dialog option, 0 for the first.
     */
    static int                         dialogChoice;

    /**
     * Intensity 128..255 of the pulsing outline around the selected slot, stepped by pulseStep in
     * paint.
     */
    static int                         pulseAlpha                 = 0;
    static int                         pulseStep                  = 16;

    static int                         menuOffset;
    static int                         textHeight                 = 5;

    /**
     * Every frame is composed here and copied to the screen with one drawImage; the bottom panel
     * is left as it is between full redraws, so what was drawn there earlier stays visible.
     */
    Image                              backBuffer;
    Graphics                           backGraphics;

    /**
     * Source rectangles in the sprite sheet, filled with sprites and glyphs by init; every
     * drawSprite call indexes this array.
     */
    static Rect[]                      spriteRects;

    /**
     * Handed to loadGlyphs with spriteRects, so its character order decides which rectangle each
     * character is drawn from.
     */
    static String                      glyphChars                 = " АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯабвгдежзийклмнопрстуфхцчшщыъьэюя:.-!,*#$?1234567890()";

    static Image                       spriteSheet;

    /**
     * First visible line of the help list and of the stage text; setState resets stageTextScroll.
     */
    static int                         helpScroll;
    static int                         stageTextScroll;

    static volatile Thread             gameThread                 = null;

    /**
     * run keeps looping while this is true; choosing exit from the main menu clears it.
     */
    static boolean                     running;
    /**
     * Game clock in milliseconds; it stops while paused (state 0) or in a dialog (state 6), and
     * every in-game timer compares against it.
     */
    public static int                  gameTime                   = 0;
    public static int                  startMillis;
    /**
     * gameTime when setState last changed state, used to hold off input for 1500 or 2000 ms on
     * some screens.
     */
    private static int                 stateStartTime;

    /**
     * Camera scroll: dragDir is +1, -1 or 0, dragAction is the action that started the drag, and
     * dragStart is when it began.
     */
    static int                         dragVelocity;
    static int                         dragDir;
    static int                         dragAction;
    static int                         dragStart;

    /**
     * When false, menu transitions skip the sliding titles and popups and switch state at once.
     */
    static boolean                     animated                   = true;

    /**
     * Title images for the 71-px menu label slide: the current label and the label sliding in.
     */
    static Image                       leftTitleImage             = null;
    static Image                       rightTitleImage            = null;

    //slide transition globals
    static int                         slideDir;
    /**
     * Title slide: direction, start time, current x and the state to enter when it finishes.
     */
    static int                         slideStart                 = 0;
    static int                         slideX;
    static byte                        slideNextState;
    static Image                       textImage;

    //overlay animation parameters
    static int                         popupStart;
    /**
     * popupMode 0 slides the popup in and 1 slides it out; popupDone turns true after 400 ms, and
     * updateMenu waits on it.
     */
    static int                         popupMode;
    static boolean                     popupDone                  = true;
    static int                         popupX;
    static int                         popupY;
    static int                         popupWidth;
    static int                         popupTargetX;

    static Stage                       stage                      = new Stage();

    /**
     * Wall-clock milliseconds since startMillis, as of the last updateTimer.
     */
    public static int                  elapsedMs;

    /**
     * Images loaded by path; clearImageCache drops the large menu and map images.
     */
    static Hashtable                   imageCache;

    public static Random               random                     = new Random( System.currentTimeMillis() );

    /**
     * Screen is 132 wide; 176 high is used as a constant throughout.
     */
    static int                         screenWidth                = 132;
    static int                         clipHeight                 = 176;

    /**
     * Horizontal scroll of the 256-wide battlefield, 0..124; 0 shows the left base and 124 the
     * right.
     */
    static int                         cameraX                    = 0;
    static int                         cameraY                    = 0;
    /**
     * Current action code from mapKeyCode, 0 for none; handlers reset it after acting so one press
     * acts once, but a held key keeps it set for the drag code.
     */
    static int                         pressedAction              = 0;
    /**
     * pulseTick and lastQueueTick pace the outline pulse (100 ms) and the start of queued units
     * (500 ms).
     */
    static int                         pulseTick                  = 0;
    static int                         lastQueueTick              = 0;

    /**
     * Text split into lines of at most 124 px for the info, help and stage-text screens.
     */
    private static String[]            infoLines;
    private static String[]            helpLines;
    private static String[]            stageTextLines;

    /**
     * Twenty stage texts: 0-4 intros when playing left, 5-9 intros when playing right, 10-14
     * endings when left, 15-19 endings when right, each indexed by stage.
     */
    private static String[]            stageTexts                 = {
            ResourceLoader.getText( 57 ), ResourceLoader.getText( 58 ), ResourceLoader.getText( 59 ),
            ResourceLoader.getText( 60 ), ResourceLoader.getText( 61 ), ResourceLoader.getText( 71 ),
            ResourceLoader.getText( 72 ), ResourceLoader.getText( 73 ), ResourceLoader.getText( 74 ),
            ResourceLoader.getText( 75 ),
            ResourceLoader.getText( 62 ), ResourceLoader.getText( 63 ), ResourceLoader.getText( 64 ),
            ResourceLoader.getText( 65 ), ResourceLoader.getText( 66 ), ResourceLoader.getText( 76 ),
            ResourceLoader.getText( 77 ), ResourceLoader.getText( 78 ), ResourceLoader.getText( 79 ),
            ResourceLoader.getText( 80 )
    };

    /**
     * Message shown in the panel while no menu is open, for example after a failed purchase;
     * buildMenu clears it.
     */
    static String                      statusText;

    /**
     * For each image path, a table from sprite id to Rect, filled by loadGfxObj.
     */
    static Hashtable                   spriteMap;                                //OBJ sprite maps

    ResourceLoader                     resources                  = new ResourceLoader();

    //letters offered on the name entry screen
    static final int                   letterCount                = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
            .length();
    /**
     * Name typed on the name-entry screen, at most 8 characters.
     */
    static String                      nameInput                  = "";
    /**
     * Name-entry cursor: below letterCount it is a letter cell, letterCount is the erase button
     * and letterCount + 1 the confirm button.
     */
    static int                         letterCursor               = 0;


    public final void init()
    {
        // The loader gets its canvas before anything loads, and both caches must exist before
        // loadGfxObj clears spriteMap.
        ResourceLoader.screen = this;
        imageCache = new Hashtable();
        spriteMap = new Hashtable();

        loadGfxObj( "/gfx.obj" );

        //create backbuffer
        backBuffer = Image.createImage( screenWidth, 176 );
        backGraphics = backBuffer.getGraphics();
        // Room for 195 sprite rectangles: loadSprites fills the sheet's sprites and loadGlyphs the
        // font glyphs in the same array.
        spriteRects = new Rect[ 195 ];

        //load sprites
        resources.loadSprites( "/ingame.png", spriteRects );
        resources.loadGlyphs( glyphChars, spriteRects );

        // Kept as a whole image for drawSpriteFixed, which shifts the sheet so one Rect lands at a
        // point.
        spriteSheet = loadImage( "/ingame.png" );

        // Starts on the main menu with its first entry; loadTexts then splits the help and info
        // pages.
        resetState();

        loadTexts();

        //enter fullscreen mode
        setFullScreenMode( true );
    }


    private final void resetState()
    {
        screenMode = 15;
        gameState = 16;
        mainMenuIndex = 0;
    }


    private final void updateTimer()
    {
        //get time
        int dt = (int) ( System.currentTimeMillis() - startMillis );

        // elapsedMs is wall-clock time; only its change since the last call is added to gameTime,
        // and only outside states 0 and 6. Example: from 1000 to 1040 ms, gameTime gains 40 in
        // play and nothing while paused, so no in-game timer runs during a pause.
        if( elapsedMs != dt )
        {
            int dd = dt - elapsedMs; //time since last tick in ms

            if( gameState != 0 && gameState != 6 )
            {
                gameTime += dd;
            }

            elapsedMs = dt;
        }
    }


    public final void run()
    {
        while( running )
        {
            // One frame: logic first, then the clocks, then a paint request; the wait below keeps
            // the next tick from starting before this frame is on screen.
            tick();
            updateTimer();
            waitingForPaint = true;
            repaint();

            //wait until the frame has been painted
            synchronized( this )
            {
                // A failure while waiting is ignored, and the loop goes on with the next frame as
                // long as running stays true.
                try
                {
                    // The flag is raised before the repaint request, so a paint that finishes
                    // before this wait is not missed.
                    while( waitingForPaint )
                        wait();
                }
                catch( Throwable t )
                {}
            }
        }
    }

    /**
     * Synchronized with paint and the key handlers, so a key press never lands in the middle of an
     * update.
     */
    public final synchronized void tick()
    {
        if( screenMode == 14 )
        {
            // Battle logic stops while paused or in a dialog, but handleInput still runs so those
            // states can be left.
            if( gameState != 0 && gameState != 6 )
                updateGame();

            // handleInput also runs from keyPressed; calling it every tick lets actions that are
            // not reset, such as a held scroll key, act on every frame.
            handleInput();
            return;
        }

        // Outside a battle, menus update only here, never from keyPressed, so menu keys take
        // effect on the next tick.
        updateMenu();
    }

    /**
     * Draws the battlefield at cameraX: ground, build slots and stations, units lane by lane,
     * effects, then the bottom panel when due, and last the per-frame bars. Slot x values are
     * world positions: left slots at 0 and 38, right at 180 and 218.
     */
    final void drawMap( Graphics g )
    {
        // slotBase indexes slot and queue tables of the player's side (0 or 4), levelBase the
        // upgrade tables (0 or 5).
        int slotBase = ( sideL ? 0 : 4 );
        int levelBase = ( sideL ? 0 : 5 );

        // Map drawing is limited to the top 126 px; the panel below is redrawn only when needed
        // further down.
        clipHeight = 126;

        g.setClip( 0, 0, screenWidth, 126 ); //set clip on map area

        // cameraX holds the horizontal scroll offset, 0..124. The world is 256 wide and the screen
        // 132, and the stage draw is shifted by 16 in both directions.
        resources.drawStage( stage, cameraX + 16, cameraY + 16, 0, 0, screenWidth, 126, g );

        //left side slots, upper row
        if( cameraX < 38 )
            drawBuildSlot( g, 0, -cameraX, 82, sideL && cursorSlot == 0 && cameraX == 0 );

        // A 38-px slot is drawn only when some of it is on screen, and its outline only when it is
        // selected and the camera is at the player's own end.
        if( cameraX < 76 )
            drawBuildSlot( g, 1, 38 - cameraX, 82, sideL && cursorSlot == 1 && cameraX == 0 );

        //left station and its fire icon
        int stationX = 19 - cameraX + 3;
        // The station stands on y 112 (104 + 8), so its top is that far above the bottom by the
        // sprite's height.
        int stationY = 104 - spriteRects[ 5 ].height + 8;

        if( cameraX < 57 && stationActive[ 0 ] )
        {
            drawSprite( g, 5, stationX, stationY );
        }

        // stationState is -1 when the station is idle, and 0 or 1 for the two phases of its fire
        // icon.
        int stationIcon = stationState[ 0 ];
        // The left fire icon is sprite 163 or 164 for phase 0 or 1, drawn right of the station and
        // centred 5 px below its top.
        if( -1 != stationIcon )
        {
            int sprite = stationIcon + 163;
            int height = spriteRects[ sprite ].height;
            drawSprite( g, sprite, stationX + spriteRects[ 5 ].width, stationY + 5 - height / 2 );
        }

        //left side slots, lower row
        if( cameraX < 38 )
            drawBuildSlot( g, 2, -cameraX, 104, sideL && cursorSlot == 2 && cameraX == 0 );

        // The lower row is drawn after the station, so these slots overlap it.
        if( cameraX < 76 )
            drawBuildSlot( g, 3, 38 - cameraX, 104, sideL && cursorSlot == 3 && cameraX == 0 );

        //right side slots, upper row
        if( 180 - cameraX < screenWidth )
            drawBuildSlot( g, 4, 180 - cameraX, 82, !sideL && cursorSlot == 0 && cameraX >= 124 );

        // Right slots count as selected only when the camera has reached 124, the right end.
        if( 218 - cameraX < screenWidth )
            drawBuildSlot( g, 5, 218 - cameraX, 82, !sideL && cursorSlot == 1 && cameraX >= 124 );

        //right station and its fire icon
        int rightStationX = 199 - cameraX + 3;
        int rightStationY = 104 - spriteRects[ 10 ].height + 8;

        // The right station stands at world x 199 + 3, mirrored from the left one at 19 + 3.
        if( 199 - cameraX < screenWidth && stationActive[ 1 ] )
        {
            drawSprite( g, 10, rightStationX, rightStationY );
        }

        int rightStationIcon = stationState[ 1 ];
        // The right fire icon uses sprites 161 and 162 and is drawn left of the station, facing
        // the other way.
        if( -1 != rightStationIcon )
        {
            int sprite = rightStationIcon + 161;
            drawSprite( g, sprite, rightStationX - spriteRects[ sprite ].width,
                    rightStationY + 4 - spriteRects[ sprite ].height / 2 );
        }

        //right side slots, lower row
        if( 180 - cameraX < screenWidth )
            drawBuildSlot( g, 6, 180 - cameraX, 104, !sideL && cursorSlot == 2 && cameraX >= 124 );

        // Lower right slots are drawn after the right station, as on the left.
        if( 218 - cameraX < screenWidth )
            drawBuildSlot( g, 7, 218 - cameraX, 104, !sideL && cursorSlot == 3 && cameraX >= 124 );

        //units, lane by lane
        for( int lane = 0; lane < laneY.length; lane++ )
        {
            // Lanes are the outer loop, so lower lanes, which have larger y, are painted over
            // higher ones.
            for( int unitIndex = 0; unitIndex < 280; unitIndex += 14 )
            {
                int type = units[ unitIndex ];

                if( -1 == type || lane != units[ unitIndex + 2 ] )
                    continue;

                // Right units count their position from their own base, so it is mirrored as 96 -
                // position; 76 then moves both sides into world x. Example: a right unit at 30
                // lands at 96 - 30 + 76 = 142.
                int x = unitIndex < 140 ? units[ unitIndex + 1 ] : 96 - units[ unitIndex + 1 ];
                int y = laneY[ units[ unitIndex + 2 ] ];
                int width = units[ unitIndex + 10 ];

                x += 76;

                //check if in view
                if( x + width >= cameraX && x < cameraX + screenWidth )
                {
                    // The body sprite comes from unitSprite, which picks walk and attack frames
                    // for kind 0.
                    drawSprite( g, unitSprite( unitIndex ), x - cameraX, y );

                    int frame = 0;

                    // In play or while scrolling, the frame flips every 50 ms: gameTime % 100 of
                    // 70 gives 0, and 30 gives 1.
                    if( gameState == 14 || gameState == 8 )
                    {
                        frame = gameTime % 100 > 50 ? 0 : 1;
                    }

                    // Kinds 2 and 3 get an extra animated sprite on top, at a different place for
                    // each side.
                    if( type == 2 )
                    {
                        if( unitIndex < 140 )
                            frame += 11;
                        else
                            frame += 16;

                        drawSprite( g, frame, x + 1 - cameraX, y - 4 );
                    }
                    else if( type == 3 )
                    {
                        if( unitIndex < 140 )
                        {
                            frame += 63;
                            drawSprite( g, frame, x - 12 - cameraX, y + 2 );
                        }
                        else
                        {
                            frame += 65;
                            drawSprite( g, frame, x + 20 - cameraX, y + 2 );
                        }
                    }

                    // The hit icon is centred over the unit; it goes 0, 1, then off as updateGame
                    // steps it every 100 ms.
                    int hitIcon = units[ unitIndex + 11 ];

                    if( -1 != hitIcon )
                    {
                        int sprite = hitIcon + 156;
                        drawSprite( g, sprite, x + ( width >> 1 ) - ( spriteRects[ sprite ].width >> 1 ) - cameraX, y );
                    }

                    int attack = units[ unitIndex + 12 ];

                    //attack icon
                    if( -1 != attack )
                    {
                        // The attack icon is at the front of the unit: after its right edge for
                        // left units and before its left edge for right units. Icon phase 0 or 1
                        // selects sprite 87 or 86 on the left and 85 or 84 on the right, except
                        // kind 1, which has its own pair.
                        if( unitIndex < 140 )
                        {
                            if( type == 0 )
                            {
                                drawSprite( g, 87 - attack, x + width - cameraX, y + 1 );
                            }
                            else if( type == 1 )
                            {
                                if( attack == 0 )
                                    drawSprite( g, 167, x + width - cameraX, y + 1 );
                                else
                                    drawSprite( g, 168, x + width - cameraX, y + 0 );
                            }
                            else if( type == 2 )
                            {
                                drawSprite( g, 87 - attack, x + width - cameraX, y + 6 );
                            }
                            else if( type == 3 )
                            {
                                drawSprite( g, 87 - attack, x + 13 - cameraX, y + 5 );
                            }
                        }
                        else
                        {
                            int sprite = 85 - attack;

                            if( type == 0 )
                            {
                                drawSprite( g, sprite, x - spriteRects[ sprite ].width - cameraX, y + 1 );
                            }
                            else if( type == 1 )
                            {
                                int dy = 1;
                                int shieldSprite;

                                if( attack == 0 )
                                {
                                    shieldSprite = 165;
                                }
                                else
                                {
                                    shieldSprite = 166;
                                    dy = 0;
                                }

                                drawSprite( g, shieldSprite, x - spriteRects[ shieldSprite ].width - cameraX, y + dy );
                            }
                            else if( type == 2 )
                            {
                                drawSprite( g, sprite, x - spriteRects[ sprite ].width - cameraX, y + 6 );
                            }
                            else if( type == 3 )
                            {
                                drawSprite( g, sprite, x + 6 - cameraX, y + 5 );
                            }
                        }//other side
                    }
                }//in view
            }//units for
        }//lanes

        //effects and missiles
        for( int effect = effects.length - 8; effect >= 0; effect -= 8 )
        {
            // Records are drawn from the last to the first, the same order in which addEffect
            // hands them out.
            int type = effects[ effect + 0 ];

            if( -1 != type )
            {
                int x = effects[ effect + 1 ];

                // Types below 8 are missiles: type 0 or 1 draws sprite 172, 2 draws 173 and 3
                // draws 174, at the y that updateGame keeps in slot 3.
                if( type < 8 )
                {
                    //check if in view
                    if( x + 4 >= cameraX && x < cameraX + screenWidth )
                    {
                        int sprite = 172;

                        if( type > 4 )
                            sprite -= 3;

                        int frame;
                        if( ( frame = type & 3 ) != 0 )
                            frame--;

                        drawSprite( g, sprite + frame, x - cameraX, effects[ effect + 3 ] );
                    }
                }
                else
                {
                    // A frame of -1 means the explosion's random start time has not come yet, so
                    // nothing is drawn.
                    int frame = effects[ effect + 3 ];
                    int y = effects[ effect + 2 ];

                    if( -1 != frame )
                    {
                        // Explosions of types 8, 11 and 12 are centred on x and stand on y; types
                        // 9 and 10 are centred on both axes.
                        if( type != 10 && type != 9 )
                        {
                            frame += 67;
                            Rect rect = spriteRects[ frame ];
                            //check if in view
                            if( x + ( rect.width >> 1 ) >= cameraX && x < cameraX + screenWidth )
                            {
                                drawSprite( g, frame, x - ( rect.width >> 1 ) - cameraX, y - rect.height );
                            }
                        }
                        else
                        {
                            int sprite = frame + 158;
                            Rect rect = spriteRects[ sprite ];
                            //check if in view
                            if( x + ( rect.width >> 1 ) >= cameraX && x < cameraX + screenWidth )
                            {
                                drawSprite( g, sprite, x - ( rect.width >> 1 ) - cameraX, y - ( rect.height >> 1 ) );
                            }
                        }
                    }
                }
            }
        }

        //animated markers while the view scrolls
        if( gameState == 8 )
        {
            // Bouncing offset over one second: d = (gameTime % 1000) / 100 gives shift 0, 1, 2, 3,
            // 4, 5, 4, 3, 2, 1 for d = 0..9, moving the two markers towards each other and back.
            int shift;

            if( ( shift = 10 - gameTime % 1000 / 100 ) > 5 )
                shift = 10 - shift;

            drawSprite( g, 82, 44 + shift, 10 );
            drawSprite( g, 83, 88 - shift - 6, 10 );
        }

        // The panel costs many sprite calls, so it is repainted only on request or every 2 s;
        // drawing it sets clipHeight back to full height.
        if( redraw || gameTime - lastRedrawTick > 2000 )
        {
            clipHeight = 176;
            lastRedrawTick = gameTime;
            redraw = false;
            //draw UI
            g.setColor( 0 );
            g.fillRect( 0, 126, screenWidth, 134 );

            //draw bottom line
            g.setColor( 15589446 );
            // Two lines frame the panel's text row, y 126 to 134.
            g.drawLine( 0, 126, screenWidth, 126 );
            g.drawLine( 0, 134, screenWidth, 134 );

            drawSprite( g, 79, 0, 135 );

            //draw action info menu
            if( menuIds != null )
            {
                // The player's side picks the icon frame pair; the frame after the first marks the
                // cursor.
                int cursorSprite = sideL ? 77 : 74;

                for( int item = 0; item < 4 && item < menuIds.length; item++ )
                {
                    int x = 7 + item * 18;

                    //draw menu item icon
                    drawSprite( g, menuIcons[ menuScroll + item ], x + 1, 138 );

                    //draw cursor
                    if( item == menuCursor )
                    {
                        drawSprite( g, cursorSprite + 1, x, 138 );
                    }
                    else
                    {
                        drawSprite( g, cursorSprite, x, 138 );
                    }

                    //sell: draw mark, upgrade: draw stars, unit: draw queue and level
                    int id;
                    // Marks on each icon: a sell mark for ids 8-11, stars for upgrades, and the
                    // queue count and current level for units.
                    if( ( id = menuIds[ menuScroll + item ] ) >= 8 && id <= 11 )
                    {
                        drawSprite( g, 146, x + 1, 139 );
                    }
                    else if( id >= 12 )
                    {
                        // One star more than the level the upgrade starts from: id 17 gives
                        // (17-12)/5 = 1, so two stars.
                        int stars = ( id - 12 ) / 5;

                        for( int star = 0; star <= stars; star++ )
                        {
                            drawSprite( g, 147, x + 1, 148 - 5 * star );
                        }
                    }
                    else if( id >= 4 && id <= 7 )
                    {
                        int kind = id - 4;

                        int queued;
                        // A queue count of 1..9 shows as digit sprite 49 + count on a black
                        // square.
                        if( ( queued = queuedUnits[ slotBase + kind ] ) != 0 )
                        {
                            g.setColor( 0 );
                            g.fillRect( x + 18 - 5 - 4, 139, 7, 7 );
                            drawSprite( g, 49 + queued, x + 18 - 5 - 3, 140 );
                        }

                        int level;
                        // The unit kind's current upgrade level shows as sprite 151 + level, from
                        // level 1 on.
                        if( ( level = upgradeLevels[ levelBase + kind ] ) != 0 )
                        {
                            drawSprite( g, 151 + level, x + 2, 140 );
                        }
                    }
                }

                // Arrows appear when entries are hidden on the left (menuScroll > 0) or on the
                // right (more than four entries after menuScroll).
                if( menuScroll != 0 )
                {
                    drawSprite( g, 80, 1, 141 );
                }

                if( menuScroll + 4 < menuIds.length )
                {
                    drawSprite( g, 81, 80, 141 );
                }

                drawCenteredText( g, menuLabels[ menuScroll + menuCursor ], 0, 128, screenWidth, 5 );
            }
            else if( statusText != null )
            {
                drawCenteredText( g, statusText, 0, 128, screenWidth, 5 );
            }

            //draw money
            int cash;
            // Money above 9999 shows as 9999, one digit sprite 99 + d per place; 4735 draws 4, 7,
            // 3, 5.
            if( ( cash = sideL ? money[ 0 ] : money[ 1 ] ) > 9999 )
                cash = 9999;

            drawSprite( g, 99 + cash / 1000, 98, 139 );
            int rest = cash % 1000;
            drawSprite( g, 99 + rest / 100, 105, 139 );
            rest %= 100;
            drawSprite( g, 99 + rest / 10, 112, 139 );
            drawSprite( g, 99 + rest % 10, 119, 139 );

            //draw base health
            int side = sideL ? 0 : 1;
            // The clip narrows the full bar to 23 * hp / maxHp px, so 1000 of 2000 shows 11 px.
            g.setClip( 103, 148, 23 * hp[ side ] / maxHp[ side ], 5 );
            drawSpriteFixed( g, 151, 103, 148, 0 );

            // Sprite 179 is shown only while the action menu is open.
            if( !selectMode )
                drawSprite( g, 179, 36, 159 );
        }

        //draw opponent base health on the map
        int other = sideL ? 1 : 0;
        // The opponent's health bar is drawn on the map over its base each frame, at world x 10 or
        // 190, and only when on screen.
        int barX = 10;

        if( 1 == other )
            barX = 190;

        if( barX + 23 >= cameraX && barX < cameraX + screenWidth )
        {
            g.setColor( 0 );
            g.setClip( barX - cameraX, 64, 23, 5 );
            g.fillRect( barX - cameraX, 64, 23, 5 );
            g.setClip( barX - cameraX, 64, 23 * hp[ other ] / maxHp[ other ], 5 );
            drawSpriteFixed( g, 151, barX - cameraX, 64, 0 );
        }

        //progress bars of the slots
        for( int slot = 0; slot < 4; slot++ )
        {
            // Each of the four progress bars is clipped to progress * 28 / 100 px: 50 steps gives
            // 14 px, and 100 gives the full 28.
            g.setClip( 98, 158 + slot * 4, slotProgress[ slotBase + slot ] * 28 / 100, 3 );
            drawSpriteFixed( g, 150, 98, 158 + slot * 4, 0 );
        }
    }

    public final synchronized void paint( Graphics g )
    {
        //reset backbuffer clip for flush
        backGraphics.setClip( 0, 0, screenWidth, 176 );

        // The outline pulse moves 16 each 100 ms during play and turns at the ends: 240 goes to
        // 255 and starts down, and below 128 it resets to 128 and climbs.
        if( gameTime - pulseTick >= 100 && gameState == 14 )
        {
            pulseTick = gameTime;
            pulseAlpha += pulseStep;

            if( 255 < pulseAlpha )
            {
                pulseAlpha = 255;
                pulseStep = -16;
            }
            else if( 128 > pulseAlpha )
            {
                pulseAlpha = 128;
                pulseStep = 16;
            }
        }

        // In battle mode the map is always drawn, and states 0, 1 and 30 add a text banner over
        // it, state 6 the dialog and state 7 a message.
        if( screenMode == 14 )
        {
            drawMap( backGraphics );
            clipHeight = 176;

            if( gameState == 0 )
            {
                drawTitleBanner( backGraphics, text( 12 ) );
            }
            else if( gameState == 1 )
            {
                drawTitleBanner( backGraphics, text( 28 ) );
            }
            else if( gameState == 30 )
            {
                drawTitleBanner( backGraphics, text( 81 ) );
            }
            else if( gameState == 6 )
            {
                drawDialog( backGraphics );
            }
            else if( gameState == 7 )
            {
                drawToast( backGraphics );
            }

            clipHeight = 176;
        }
        else
        {
            clipHeight = 176;

            // In menu mode the state picks exactly one screen; unlisted states leave the back
            // buffer as it was.
            if( gameState == 18 || gameState == 17 )
            {
                drawStageText( backGraphics );
            }
            else if( gameState == 16 || gameState == 25 || gameState == 24 || gameState == 23
                    || gameState == 28 || gameState == 3 || gameState == 5 || gameState == 9
                    || gameState == 10 || gameState == 11 || gameState == 12 )
            {
                drawMainMenu( backGraphics );
            }
            else if( gameState == 19 || gameState == 31 )
            {
                // The loading screen: clearing startRequested here lets the next tick call
                // setupLevel after this screen is painted.
                drawBlank( backGraphics );
                startRequested = false;
            }
            else if( gameState == 20 )
            {
                drawTextList( backGraphics, infoLines, 0 );
            }
            else if( gameState == 21 )
            {
                drawTextList( backGraphics, helpLines, helpScroll );
            }
            else if( gameState == 2 )
            {
                drawResults( backGraphics );
            }
            else if( gameState == 4 )
            {
                drawHighScores( backGraphics );
            }
            else if( gameState == 29 )
            {
                drawNameEntry( backGraphics );
            }
        }

        // The popup is drawn last so it covers any screen, and drawPopupSlide moves it on each
        // paint.
        if( overlayVisible )
        {
            backGraphics.setClip( 0, 0, screenWidth, 176 );

            drawPopupSlide( backGraphics );
        }

        //copy backbuffer to screen
        g.setClip( 0, 0, screenWidth, 176 );
        // The back buffer is copied in one call, so the screen never shows a half-drawn frame.
        g.drawImage( backBuffer, 0, 0, 0 );

        //release the game thread
        synchronized( this )
        {
            // Clearing the flag under the monitor and notifying wakes run, which waits on this
            // same object.
            waitingForPaint = false;
            notifyAll();
        }
    }


    /**
     * Turns the loop on, starts the thread and resets the wall and game clocks to zero.
     */
    final synchronized void startThread()
    {
        running = true;

        gameThread = new Thread( this );
        gameThread.start();

        startMillis = (int) System.currentTimeMillis();
        gameTime = 0;
        elapsedMs = 0;
    }


    /**
     * Returns the cached image for a path, or loads it once and caches it.
     */
    public final Image loadImage( String filename )
    {
        Image img;

        if( ( img = (Image) imageCache.get( filename ) ) == null )
        {
            try
            {
                img = Image.createImage( filename );
            }
            catch( IOException e )
            {
            }

            imageCache.put( filename, img );
            return img;
        }

        return img;
    }

    /**
     * Loads the graphics object descriptor (OBJ file).
     */
    public final void loadGfxObj( String path )
    {
        // Reads the sprite-map file: a header string, a map count, then per map a file name, a
        // sprite count and five ints (id, x, y, width, height) per sprite. A read error is printed
        // and the maps read so far remain.
        try
        {
            spriteMap.clear();

            //open obj file
            InputStream in = getClass().getResourceAsStream( path );
            DataInputStream dis = new DataInputStream( in );

            //read version string
            resources.readString( dis );

            //read sprite map count
            int mapCount = resources.readInt( dis );

            // Each map's table goes into spriteMap under the name with its last four characters
            // replaced by ".png".
            for( int map = 0; map != mapCount; map++ )
            {
                Hashtable spriteRectMap = new Hashtable();

                //read sprite map name
                String filename = resources.readString( dis );

                //read sprite count
                int spriteCount = resources.readInt( dis );

                for( int sprite = 0; sprite != spriteCount; sprite++ )
                {
                    //read sprite id, x, y, width, height
                    int id = resources.readInt( dis );
                    // Each Rect gives the sprite's position and size within that map's image.
                    int x = resources.readInt( dis );
                    int y = resources.readInt( dis );
                    int width = resources.readInt( dis );
                    int height = resources.readInt( dis );

                    spriteRectMap.put( new Integer( id ), new Rect( x, y, width, height ) );
                }

                // Example: a map file name "foo.bmp" gives the key "/foo.png", matching the paths
                // given to loadImage.
                String key = "/" + filename.substring( 0, filename.length() - 4 ) + ".png";

                spriteMap.put( key, spriteRectMap );
            }

            //close obj file
            dis.close();
        }
        catch( IOException e )
        {
            // An unreadable file leaves spriteMap partly or wholly empty without stopping
            // start-up.
            System.err.println( e.toString() );
        }
    }


    /**
     * Fire means raw codes 10 or 9, the FIRE game action or the 5 key.
     */
    final boolean isConfirmKey( int k, int a )
    {
        if( k != 10 && k != 9 && a != FIRE && k != KEY_NUM5 )
        {
            return false;
        }

        return true;
    }

    /**
     * Called when a key has been pressed.
     */
    protected final synchronized void keyPressed( int k )
    {
        // The mapped action is handled at once and also stays in pressedAction, so tick sees it
        // again until a handler or key release clears it.
        pressedAction = mapKeyCode( k );

        if( pressedAction != 0 )
        {
            handleInput();
        }
    }

    /**
     * Called when a key has been released.
     */
    protected final synchronized void keyReleased( int k )
    {
        // Releasing any key clears the action; this is what stops a camera scroll in updateDrag.
        pressedAction = 0;
    }

    /**
     * Maps a key code to an action: 1 up, 2 down, 3 left, 4 right, 5 and 6 upper corners,
     * 9 fire, 10 pause, 11 exit, 12 cancel.
     */
    private final int mapKeyCode( int k )
    {
        //get the action for this key
        int a = 0;

        // getGameAction throws for codes it does not know; the action then stays 0, and the raw
        // code is checked below.
        try
        {
            a = getGameAction( k );
        }
        catch( IllegalArgumentException e )
        {
            System.err.println( e.toString() );
        }

        // Direction game actions take priority, so a device's own arrow keys and the numeric keys
        // both move.
        switch( a )
        {
            case UP:
                return 1;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case DOWN:
                return 2;
            default:
                //check if raw key code corresponds to a specific action
                switch( k )
                {
                    case KEY_STAR:
                        return 12;
                    case KEY_NUM1:
                        return 5;
                    case KEY_NUM2:
                        return 1;
                    case KEY_NUM3:
                        return 6;
                    case KEY_NUM4:
                        return 3;
                    case KEY_NUM6:
                        return 4;
                    case KEY_NUM7:
                        return 10;
                    case KEY_NUM8:
                        return 2;
                    case KEY_NUM9:
                        return 11;
                    default:
                        // A key with no mapping returns 0, which keyPressed ignores.
                        if( isConfirmKey( k, a ) )
                        {
                            return 9;
                        }

                        return 0;
                }
        }
    }


    /**
     * Also records when the state began, for the input delays some states use.
     */
    final synchronized void setState( byte typ )
    {
        stateStartTime = gameTime;

        // States 1 and 30 are the end-of-level banners shown over the map, so they keep battle
        // mode; every other state returns to menu mode.
        if( typ != 1 && typ != 30 )
        {
            screenMode = 15;
        }

        stageTextScroll = 0;
        gameState = typ;
    }


    //=================UI=================//

    /**
     * Draws the main menu.
     */
    final void drawMainMenu( Graphics g )
    {
        // The cover picture fills the screen behind a one-line label.
        g.drawImage( loadImage( "/cover.png" ), 0, 0, 0 );

        String label = mainMenu[ mainMenuIndex ];

        if( gameState == 24 )
        {
            label = sideL ? text( 9 ) : text( 10 );
        }
        else if( gameState == 3 )
        {
            label = difficultyNames[ difficultyIndex ];
        }
        else if( gameState == 10 )
        {
            label = stageNames[ stageIndex ];
        }

        // States that show a choice just made or about to be made use dialogText; state 23 uses it
        // unless it leads to side selection.
        if( gameState == 28 || gameState == 5 || gameState == 9 || gameState == 11 || gameState == 12
                || gameState == 23 && returnState != 24 )
        {
            label = dialogText;
        }

        // Outside the slide state the label is drawn once, centred at y 157.
        if( gameState != 25 )
        {
            drawCenteredText( g, label, 0, 157, screenWidth, textHeight );
            return;
        }

        // During a slide, the two 71-px title images move inside a 71 x 5 window at x 30. With
        // slideDir -1 at 200 ms, slideX = 30 - 71 * 200 / 400 = -5, so the old title sits at -5
        // and the new one at 66.
        g.setClip( 30, 157, 71, 5 );

        //slide animation of the menu title
        if( -1 == slideDir )
        {
            g.drawImage( leftTitleImage, slideX, 157, 0 );
            g.drawImage( rightTitleImage, slideX + 71, 157, 0 );
            return;
        }

        g.drawImage( leftTitleImage, slideX, 157, 0 );
        g.drawImage( rightTitleImage, slideX - 71, 157, 0 );
    }


    private final synchronized void clearImageCache()
    {
        // Frees the cover, the three map image sets, the stage images and the title images so the
        // next screen has room; the collector is asked to run afterwards.
        if( imageCache.containsKey( "/cover.png" ) )
        {
            imageCache.remove( "/cover.png" );
        }

        if( imageCache.containsKey( "/set1.png" ) )
        {
            imageCache.remove( "/set1.png" );
        }

        if( imageCache.containsKey( "/set2.png" ) )
        {
            imageCache.remove( "/set2.png" );
        }

        if( imageCache.containsKey( "/set3.png" ) )
        {
            imageCache.remove( "/set3.png" );
        }

        stage.graphics = null;
        stage.backImage = null;
        stage.image = null;

        textImage = null;
        leftTitleImage = null;
        rightTitleImage = null;

        Runtime.getRuntime().gc();
    }

    /**
     * Digit value of a character: '0'..'9' give 0..9 and letters from 'A' give 10 and up.
     */
    static final int digitValue( int c )
    {
        if( c < 65 )
        {
            return c - 48;
        }

        return c - 65 + 10;
    }


    /**
     * Four decimal digits from position i: "3725" gives 3000 + 700 + 20 + 5.
     */
    static final int readFourDigits( String s, int i )
    {
        return 1000 * digitValue( s.charAt( i++ ) )
                + 100 * digitValue( s.charAt( i++ ) )
                + 10 * digitValue( s.charAt( i++ ) )
                + digitValue( s.charAt( i ) );
    }


    /**
     * Two decimal digits from position i: "03" gives 3.
     */
    static final int readTwoDigits( String s, int i )
    {
        return 10 * digitValue( s.charAt( i++ ) ) + digitValue( s.charAt( i ) );
    }


    /**
     * Starts a new level.
     */
    final void setupLevel()
    {
        // No base has fallen yet, and the clock is updated so startTick and the AI timers start
        // from the current time.
        timeoutAt = -1;
        updateTimer();

        //reset unit data
        for( int unit = 0; unit < 280; unit += 14 )
        {
            // Only the type slot marks a record free; other fields are filled by spawnUnit.
            units[ unit ] = -1;
        }

        //reset unit counters
        for( int n = 0; n < 12; n++ )
        {
            unitCounters[ n ] = 0;
        }

        //get level data
        String s;
        // The first character picks the map file, so "1" loads "/map1.map".
        char mapId = ( s = levelConfigs[ stageIndex ] ).charAt( 0 );

        //load map
        resources.loadMap( "/map" + mapId + ".map", stage );

        // Stations start inactive with no fire icon, and neither side has a type-1 building.
        for( int side = 0; side < 2; side++ )
        {
            allowedBuildings[ side ] = 0;
            stationActive[ side ] = false;
            stationState[ side ] = -1;
            baseCount[ side ] = 0;
        }

        // pos walks the config string; each 4-char field is followed by an underscore, which is
        // why pos moves 5 per field.
        int pos = 2;
        int building;

        //load the buildings each side may build
        for( building = 0; building < 4; building++ )
        {
            // Flags for the left side sit at 2-5; a '1' allows the building, and anything else
            // forbids it.
            buildingAllowed[ building ] = s.charAt( pos++ ) == '1';

            if( buildingAllowed[ building ] )
                allowedBuildings[ 0 ]++;
        }

        // Skips the underscore so the right side's flags are read from 7-10.
        pos++;

        for( ; building < 8; building++ )
        {
            buildingAllowed[ building ] = s.charAt( pos++ ) == '1';

            if( buildingAllowed[ building ] )
                allowedBuildings[ 1 ]++;
        }

        // After the second flag block pos points at 12, the left side's starting money.
        pos++;

        //load money
        money[ 0 ] = readFourDigits( s, pos );
        // money[0] is always the left base: level 1 gives the left side 4000 and the right 3725,
        // whichever side is played.
        pos += 5;
        money[ 1 ] = readFourDigits( s, pos );
        pos += 5;

        // The upgrade limits at 22 and 24 are one digit each; the opponent's five limits add up to
        // aiUpgradeLimit.
        aiUpgradeLimit = 0;
        aiUpgrades = 0;

        //upgrade limits
        int firstLimit = digitValue( s.charAt( pos++ ) );
        // Each limit digit is followed by an underscore.
        pos++;

        int secondLimit = digitValue( s.charAt( pos++ ) );
        pos++;

        int n;
        // The first limit covers the left side's five kinds and the second the right's; level 1
        // played from the left gives the opponent 5 * 3 = 15 upgrades.
        for( n = 0; n < 5; n++ )
        {
            upgradeLimits[ n ] = firstLimit;

            if( !sideL )
                aiUpgradeLimit += firstLimit;
        }

        for( ; n < 10; n++ )
        {
            upgradeLimits[ n ] = secondLimit;

            if( sideL )
                aiUpgradeLimit += secondLimit;
        }

        //load base health
        if( sideL )
        {
            // Playing left: the health at 26 is the left base's and the one at 41, 15 chars
            // further, the right's, leaving pos at 46.
            maxHp[ 0 ] = readFourDigits( s, pos );
            hp[ 0 ] = maxHp[ 0 ];
            pos += 15;

            maxHp[ 1 ] = readFourDigits( s, pos );
            hp[ 1 ] = maxHp[ 1 ];
            pos += 5;
        }
        else
        {
            // Playing right: the field at 26 is skipped, the right base's health is read at 31 and
            // the left's at 36, leaving pos at 46 as well.
            pos += 5;

            maxHp[ 1 ] = readFourDigits( s, pos );
            hp[ 1 ] = maxHp[ 1 ];
            pos += 5;

            maxHp[ 0 ] = readFourDigits( s, pos );
            hp[ 0 ] = maxHp[ 0 ];
            pos += 10;
        }

        //building order of the opponent
        if( sideL )
        {
            // A left player faces the right opponent, whose build order is the second field at 51;
            // a right player faces the left opponent at 46.
            pos += 5;
        }

        // Each character is a building id 0..3, read as its digit value.
        for( int k = 0; k < 4; k++ )
        {
            buildOrder[ k ] = s.charAt( pos++ ) - 48;
        }

        // Both branches leave pos at 55 here, and the increment moves it to the income field at
        // 56.
        if( !sideL )
        {
            pos += 5;
        }

        // Past the underscore, the four income fields start with the player's amount.
        pos++;

        //income
        if( sideL )
        {
            // Playing left: amounts at 56 and 61 go to left and right, and intervals at 66 and 69
            // are seconds turned into ms; level 1 gives the left side 25 every 3000 ms.
            incomeAmount[ 0 ] = readFourDigits( s, pos );
            pos += 5;

            incomeAmount[ 1 ] = readFourDigits( s, pos );
            pos += 5;

            incomeInterval[ 0 ] = readTwoDigits( s, pos ) * 1000;
            pos += 3;

            incomeInterval[ 1 ] = readTwoDigits( s, pos ) * 1000;
        }
        else
        {
            // Playing right, the same fields fill the tables the other way round, so the first
            // amount and interval still belong to the player.
            incomeAmount[ 1 ] = readFourDigits( s, pos );
            pos += 5;

            incomeAmount[ 0 ] = readFourDigits( s, pos );
            pos += 5;

            incomeInterval[ 1 ] = readTwoDigits( s, pos ) * 1000;
            pos += 3;

            incomeInterval[ 0 ] = readTwoDigits( s, pos ) * 1000;
        }

        // From the second interval field at 69, 3 more reaches the spawn list at 72.
        pos += 3;

        //spawn types
        for( int k = 0; k < 10; k++ )
        {
            // Ten unit kinds, one of which aiSpawn draws at random each turn; the same loop sets
            // every upgrade level back to 0.
            spawnTypes[ k ] = s.charAt( pos++ ) - 48;
            upgradeLevels[ k ] = 0;
        }

        // Past the underscore, pos reaches the time limit at 83; "0000" gives no limit.
        pos++;

        // The limit is in seconds: "0250" becomes 250000 ms.
        timeLimit = readFourDigits( s, pos ) * 1000;

        // levelTimes holds three spawn intervals followed by three opponent upgrade delays,
        // indexed by difficulty.
        spawnInterval = levelTimes[ difficultyIndex ];
        // The first spawn turn comes once spawnInterval ms have passed from a gameTime of 0.
        lastSpawnTick = 0;

        // The opponent's first upgrade waits a full delay from now, 30000 ms on the first
        // difficulty.
        aiUpgradeDelay = levelTimes[ 3 + difficultyIndex ];
        nextAiUpgradeTick = gameTime + aiUpgradeDelay;

        //clear slots
        for( int k = 0; k < 8; k++ )
        {
            // Every slot starts empty and idle with no queue and no pending item.
            queuedUnits[ k ] = 0;
            slotPending[ k ] = -1;
            slotType[ k ] = 0;
            slotBusy[ k ] = false;
            slotProgress[ k ] = 0;
            slotStartTick[ k ] = 0;
        }

        // The type slot marks an effect record free.
        for( int k = 0; k < effects.length; k += 8 )
        {
            effects[ k ] = -1;
        }

        // The camera starts at the player's own base: 0 for the left, 124 for the right.
        cameraY = 0;

        if( sideL )
        {
            cameraX = 0;
        }
        else
        {
            cameraX = 124;
        }

        // No menu or message is open, and all building counts and the scripted-build counter start
        // at zero.
        menuIds = null;
        statusText = null;
        ownBuildings = 0;
        enemyBuildings = 0;
        fixedBuildIndex = 0;

        // Loss counts for both sides are cleared for the results screen.
        for( int k = killStats.length - 1; k >= 0; k-- )
        {
            killStats[ k ] = 0;
        }

        // The level's start time, against which the time limit is checked.
        startTick = gameTime;

        // Example: playing right on difficulty 1 and stage 2 gives table 15 + 5 + 2 + 1 = 23.
        scoreTable = sideL ? 0 : 15;
        scoreTable += difficultyIndex * 5 + stageIndex + 1;
        // The player starts moving the slot cursor, with an empty name for a later high score.
        selectMode = true;
        nameInput = "";

        redraw = true;
    }


    /**
     * Keeps the stage text inside its lines: at most 20 lines from the end and never below 0; a
     * text shorter than 20 lines therefore stays at 0.
     */
    private final void drawStageText( Graphics g )
    {
        if( stageTextScroll > stageTextLines.length - 20 )
            stageTextScroll = stageTextLines.length - 20;

        if( stageTextScroll < 0 )
            stageTextScroll = 0;

        drawTextList( g, stageTextLines, stageTextScroll );
    }


    /**
     * The loading screen: black with one centred message.
     */
    private final void drawBlank( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, screenWidth, 176 );

        drawCenteredText( g, text( 5 ), 0, 0, screenWidth, 176 );
    }


    /**
     * Draws a scrollable list of text lines; the first line is a centered title.
     */
    private final void drawTextList( Graphics g, String[] txtLines, int scroll )
    {
        fillTiles( g, 0, 0, screenWidth, 176 );

        for( int line = 0; line < 20; line++ )
        {
            if( line + scroll < txtLines.length && line + scroll >= 0 )
            {
                if( line + scroll == 0 )
                {
                    drawCenteredText( g, txtLines[ line + scroll ], 0, 10, screenWidth, 8 );
                }
                else
                {
                    resources.drawText( g, 0, 4, 10 + line * 8, spriteRects, txtLines[ line + scroll ] );
                }

                g.setColor( 16711680 );
            }
        }
    }

    /**
     * Help and info pages are split into lines up to 124 px wide, the screen width less the
     * margins.
     */
    final void loadTexts()
    {
        helpLines = ResourceLoader.splitText( text( 55 ), 124 );
        infoLines = ResourceLoader.splitText( text( 56 ), 124 );
    }

    /**
     * Drives every menu-mode state from pressedAction and the popup and slide timers: title slides
     * (25), the main menu (16), info and help pages, the side, difficulty and stage choices with
     * their popups (23, 24, 5, 9, 3, 11, 12, 10, 28), the stage text (27, 17, 18) and the loading
     * handshake (19). Each branch consumes the action or returns.
     */
    private final void updateMenu()
    {
        if( gameState == 25 )
        {
            //update title slide
            int dt;

            // After 400 ms the slide ends: the incoming image becomes the current title and the
            // state moves on.
            if( ( dt = gameTime - slideStart ) > 400 )
            {
                leftTitleImage = rightTitleImage;
                gameState = slideNextState;
                return;
            }

            if( -1 == slideDir )
            {
                // A left slide moves slideX from 30 to -41 over 400 ms; a right slide moves it
                // from 30 to 101.
                slideX = 30 - 71 * dt / 400;
                return;
            }

            slideX = 30 + 71 * dt / 400;
            return;
        }

        // The main menu: left and right rotate through the entries with wrap-around, and fire
        // picks one.
        if( gameState == 16 )
        {
            // The title image is built when first needed, because clearImageCache drops it when a
            // menu is left.
            if( animated && leftTitleImage == null )
            {
                leftTitleImage = makeTextImage( mainMenu[ mainMenuIndex ] );
            }

            if( pressedAction == 3 )
            {
                mainMenuIndex--;

                if( mainMenuIndex < 0 )
                    mainMenuIndex = mainMenu.length - 1;

                if( animated )
                {
                    showSlide( mainMenu[ mainMenuIndex ], -1, 0, (byte) 16 );
                }
            }
            else if( pressedAction == 4 )
            {
                mainMenuIndex++;

                if( mainMenuIndex >= mainMenu.length )
                    mainMenuIndex = 0;

                if( animated )
                {
                    showSlide( mainMenu[ mainMenuIndex ], 1, 0, (byte) 16 );
                }
            }
            else if( pressedAction == 2 )
            {
                if( 9 != menuOffset )
                    menuOffset++;
            }
            else if( pressedAction == 1 && menuOffset != 0 )
            {
                menuOffset--;
            }

            //check for selection
            if( pressedAction == 9 )
            {
                // Picking the first entry starts a game setup with the player on the left.
                if( mainMenu[ mainMenuIndex ].equals( text( 0 ) ) )
                {
                    sideL = true;

                    // Animated: a popup slides in, and state 23 then waits for it before sliding
                    // in the side choice and entering state 24.
                    if( animated )
                    {
                        showPopupText( text( 11 ) );
                        startPopup( 0, -popupWidth, 136 );
                        returnState = 24;
                        dialogText = text( 9 );
                        gameState = 23;
                    }
                    else
                    {
                        // Without animation the popup is placed centred at once and side selection
                        // starts right away.
                        startPopup( 0, ( screenWidth - popupWidth ) >> 1, 136 );
                        popupDone = true;
                        gameState = 24;
                    }
                }
                else if( mainMenu[ mainMenuIndex ].equals( text( 3 ) ) )
                {
                    setState( (byte) 20 );
                }
                else if( mainMenu[ mainMenuIndex ].equals( text( 2 ) ) )
                {
                    helpScroll = 0;
                    setState( (byte) 21 );
                }
                else if( mainMenu[ mainMenuIndex ].equals( text( 4 ) ) )
                {
                    //exit game
                    try
                    {
                        // The loop ends after the current frame, and the application is asked to
                        // close.
                        running = false;
                        gameThread = null;

                        War2056.getInstance().notifyDestroyed();
                    }
                    catch( Exception e )
                    {
                    }
                }
            }

            pressedAction = 0;
            return;
        }

        // The info page returns to the main menu on fire.
        if( gameState == 20 && pressedAction == 9 )
        {
            setState( (byte) 16 );
            pressedAction = 0;
            return;
        }

        // Help scroll has no bounds here; drawTextList shows only the lines that exist.
        if( gameState == 21 )
        {
            if( pressedAction == 1 )
            {
                helpScroll--;
            }
            if( pressedAction == 2 )
            {
                helpScroll++;
            }
            if( pressedAction == 9 )
            {
                setState( (byte) 16 );
            }

            pressedAction = 0;
            return;
        }

        // State 23 waits for the popup to finish its slide, then slides in dialogText and ends in
        // returnState.
        if( gameState == 23 )
        {
            //wait for the popup to finish, then slide in the next title
            if( popupDone )
            {
                showSlide( dialogText, -1, 0, returnState );
                return;
            }
        }
        else if( gameState == 24 )
        {
            // Side selection: left or right flips the side, and fire confirms with the popup
            // sliding out.
            if( pressedAction != 3 && pressedAction != 4 )
            {
                if( pressedAction == 9 )
                {
                    if( animated )
                    {
                        startPopup( 1, popupX, 136 );
                    }

                    dialogText = sideL ? text( 9 ) : text( 10 );
                    gameState = 5;
                    pressedAction = 0;
                    return;
                }
            }
            else
            {
                // Only two sides exist, so either direction flips; the slide direction follows the
                // key.
                sideL = !sideL;

                if( animated )
                {
                    int dir = -1;

                    if( pressedAction == 4 )
                        dir = 1;

                    String label = text( 10 );

                    if( sideL )
                        label = text( 9 );

                    showSlide( label, dir, 0, (byte) 24 );
                    return;
                }
            }
        }
        else if( gameState == 3 )
        {
            // Difficulty selection: left steps up and right steps down, each wrapping within 0..2.
            if( pressedAction != 3 && pressedAction != 4 )
            {
                if( pressedAction == 9 )
                {
                    if( animated )
                    {
                        startPopup( 1, popupX, 136 );
                    }

                    dialogText = difficultyNames[ difficultyIndex ];
                    gameState = 11;
                    pressedAction = 0;
                    return;
                }
            }
            else
            {
                int dir = -1;

                if( pressedAction == 3 )
                {
                    if( 2 == difficultyIndex )
                        difficultyIndex = 0;
                    else
                        difficultyIndex++;
                }
                else
                {
                    if( difficultyIndex == 0 )
                        difficultyIndex = 2;
                    else
                        difficultyIndex--;

                    dir = 1;
                }

                if( animated )
                {
                    showSlide( difficultyNames[ difficultyIndex ], dir, 0, (byte) 3 );
                    return;
                }
            }
        }
        else if( gameState == 10 )
        {
            // Stage selection: left steps up and right steps down, each wrapping within 0..4.
            if( pressedAction != 3 && pressedAction != 4 )
            {
                if( pressedAction == 9 )
                {
                    if( animated )
                    {
                        startPopup( 1, popupX, 136 );
                    }

                    dialogText = stageNames[ stageIndex ];
                    setState( (byte) 28 );
                    pressedAction = 0;
                    return;
                }
            }
            else
            {
                int dir = -1;

                if( pressedAction == 3 )
                {
                    if( 4 == stageIndex )
                        stageIndex = 0;
                    else
                        stageIndex++;
                }
                else
                {
                    if( stageIndex == 0 )
                        stageIndex = 4;
                    else
                        stageIndex--;

                    dir = 1;
                }

                if( animated )
                {
                    showSlide( stageNames[ stageIndex ], dir, 0, (byte) 10 );
                    return;
                }
            }
        }
        else
        {
            // State 27 runs once: it frees the menu images and splits the intro text of the chosen
            // side and stage, then enters state 17.
            if( gameState == 27 )
            {
                gameState = 17;

                clearImageCache();

                int base = sideL ? 0 : 5;
                stageTextLines = ResourceLoader.splitText( stageTexts[ base + stageIndex ], 124 );
                return;
            }

            // Loads the level only after paint has shown the loading screen and cleared
            // startRequested.
            if( gameState == 19 && !startRequested )
            {
                setupLevel();
                screenMode = 14;
                gameState = 14;
                return;
            }

            // Stage text: 17 is the intro, which leads to the loading screen, and 18 the ending,
            // which leads to the results.
            if( gameState == 17 || gameState == 18 )
            {
                if( pressedAction == 1 && stageTextScroll != 0 )
                {
                    stageTextScroll--;
                }

                if( pressedAction == 2 )
                {
                    stageTextScroll++;
                }

                if( pressedAction == 9 && gameState == 17 )
                {
                    gameState = 19;
                    startRequested = true;
                }
                else if( pressedAction == 9 && gameState == 18 )
                {
                    finishLevel();
                }

                pressedAction = 0;
                return;
            }

            // After the side is confirmed and the popup has left, the difficulty popup slides in
            // (state 9), or, without animation, the difficulty choice opens at once.
            if( gameState == 5 && popupDone )
            {
                if( animated )
                {
                    showPopupText( text( 51 ) );
                    startPopup( 0, -popupWidth, 136 );
                    gameState = 9;
                    return;
                }

                startPopup( 0, ( screenWidth - popupWidth ) >> 1, 136 );
                popupDone = true;
                gameState = 3;
                return;
            }

            // When the difficulty popup is in place, the choice starts at the first difficulty and
            // its name slides in.
            if( gameState == 9 && popupDone )
            {
                difficultyIndex = 0;
                returnState = 3;
                dialogText = difficultyNames[ 0 ];
                gameState = 23;
                return;
            }

            if( gameState == 5 && popupDone )
            {
                if( animated )
                {
                    showPopupText( text( 51 ) );
                    startPopup( 0, -popupWidth, 136 );
                    gameState = 9;
                    return;
                }

                startPopup( 0, ( screenWidth - popupWidth ) >> 1, 136 );
                popupDone = true;
                gameState = 3;
                return;
            }

            if( gameState == 9 && popupDone )
            {
                difficultyIndex = 0;
                returnState = 3;
                dialogText = difficultyNames[ 0 ];
                gameState = 23;
                return;
            }

            // After the difficulty is confirmed, the stage popup follows the same pattern as the
            // two steps before.
            if( gameState == 11 && popupDone )
            {
                if( animated )
                {
                    showPopupText( text( 53 ) );
                    startPopup( 0, -popupWidth, 136 );
                    gameState = 12;
                    return;
                }

                startPopup( 0, ( screenWidth - popupWidth ) >> 1, 136 );
                popupDone = true;
                gameState = 10;
                return;
            }

            // When the stage popup is in place, the choice starts at the first stage.
            if( gameState == 12 && popupDone )
            {
                stageIndex = 0;
                returnState = 10;
                dialogText = stageNames[ 0 ];
                gameState = 23;
                return;
            }

            // After the chosen stage has shown for 1500 ms, the popup is hidden and state 27
            // prepares the intro text.
            if( gameState == 28 && gameTime - stateStartTime > 1500 )
            {
                overlayVisible = false;
                gameState = 27;
            }
        }
    }

    /**
     * Advances the battle by one tick: end-of-level checks, menu refresh, slot production, income,
     * unit queues, unit movement and fights, station fire, missiles and explosions, then the
     * opponent. Nothing here runs during the end banners (states 1 and 30).
     */
    private final void updateGame()
    {
        if( gameState != 1 && gameState != 30 )
        {
            //time limit of the level
            if( timeLimit != 0 && gameTime - startTick > timeLimit )
            {
                // A time limit that runs out counts as a loss; the rest of this tick still runs.
                pressedAction = 0;
                setState( (byte) 1 );
            }

            //end of level after a base was destroyed
            if( -1 != timeoutAt && timeoutAt < gameTime )
            {
                // Three seconds after a base fell, the level ends based on both sides' health.
                int own = sideL ? hp[ 0 ] : hp[ 1 ];
                int foe = sideL ? hp[ 1 ] : hp[ 0 ];

                // The player wins only with health left and at least as much as the opponent: own
                // 300 against foe 0 wins, while own 0 loses even against foe 0.
                if( own != 0 && own >= foe )
                    setState( (byte) 30 );
                else
                    setState( (byte) 1 );

                pressedAction = 0;
                return;
            }

            // For 400 ms of every second the open menu is rebuilt on each tick, so labels, costs
            // and offered upgrades follow changes such as finished upgrades.
            if( gameTime % 1000 < 400 && menuIds != null )
            {
                buildMenu();
                redraw = true;
            }

            //update building timers
            for( int slot = 0; slot < 8; slot++ )
            {
                // One progress step per slotDelay ms; past 100 the item is handed to
                // finishBuilding, and the slot goes idle.
                if( slotBusy[ slot ] && gameTime - slotStartTick[ slot ] >= slotDelay[ slot ] )
                {
                    slotStartTick[ slot ] = gameTime;
                    slotProgress[ slot ]++;

                    if( slotProgress[ slot ] > 100 )
                    {
                        slotProgress[ slot ] = 0;
                        finishBuilding( slot );
                        slotBusy[ slot ] = false;
                        redraw = true;
                    }
                }
            }

            //update income
            for( int side = 0; side < 2; side++ )
            {
                // Pays for every whole interval that has passed since the last payment: amount 25,
                // 2 type-1 buildings, interval 3000 and 3010 ms elapsed give 25 * 2 * 1 = 50.
                int dt;

                if( ( dt = gameTime - incomeTick[ side ] ) >= incomeInterval[ side ] )
                {
                    incomeTick[ side ] = gameTime;
                    money[ side ] += incomeAmount[ side ] * baseCount[ side ] * ( dt / incomeInterval[ side ] );
                    redraw = true;
                }
            }

            //start queued units
            if( gameTime - lastQueueTick >= 500 )
            {
                // Every 500 ms each non-empty queue starts one unit in an idle producing building
                // of its side, if there is one; the unit was paid for when it was queued.
                lastQueueTick = gameTime;

                for( int kind = 0; kind < 8; kind++ )
                {
                    if( queuedUnits[ kind ] != 0 )
                    {
                        int freeSlot = findFreeSlot( kind );

                        if( -1 != freeSlot )
                        {
                            startBuilding( freeSlot, unitDelays[ kind ], 4 + ( kind & 3 ) );
                            queuedUnits[ kind ]--;
                        }
                    }
                }
            }

            //blink hit icons
            for( int unit = 0; unit < 280; unit += 14 )
            {
                // A hit starts the icon at 0; every 100 ms it moves to 1 and then off (-1).
                if( units[ unit + 11 ] != -1 && gameTime - units[ unit + 6 ] > 100 )
                {
                    units[ unit + 6 ] = gameTime;

                    if( units[ unit + 11 ] == 1 )
                        units[ unit + 11 ] = -1;
                    else
                        units[ unit + 11 ] = 1;
                }
            }

            //update unit states
            for( int unit = 0; unit < 280; unit += 14 )
            {
                // Free records have type -1 and are skipped.
                int type = units[ unit ];

                if( -1 == type )
                {
                    continue;
                }

                //check for move
                if( gameTime - units[ unit + 3 ] > moveIntervals[ type ] )
                {
                    // Each move advances one step; kind 0 stands still while its attack icon
                    // shows, while other kinds keep moving as they fire.
                    units[ unit + 3 ] = gameTime;

                    if( type != 0 || units[ unit + 12 ] == -1 )
                    {
                        units[ unit + 1 ]++;
                    }

                    //reached the opposing base
                    if( units[ unit + 9 ] <= units[ unit + 1 ] )
                    {
                        // A unit that reaches its end position hits the enemy base and disappears;
                        // kind 3 disappears without a hit, because its missile does the damage.
                        if( type != 3 )
                        {
                            int power = getAttackPower( unit, false );
                            int count;

                            if( type == 0 )
                                count = 1;
                            else
                                count = 3;

                            if( type == 1 )
                            {
                                damageStation( power, unit < 140 );
                            }

                            hitBase( 0, power, count, 12, unit < 140 );
                        }

                        // The record is freed at once, so it can take a new unit in the same tick.
                        units[ unit ] = -1;
                        continue;
                    }
                }

                if( type == 0 )
                {
                    //walk animation
                    if( gameTime - units[ unit + 13 ] > 250 )
                    {
                        // Kind 0 steps through walk frames 0..3 every 250 ms.
                        units[ unit + 13 ] = gameTime;

                        if( 3 <= units[ unit + 8 ] )
                            units[ unit + 8 ] = 0;
                        else
                            units[ unit + 8 ]++;
                    }
                }
                else if( type == 3 )
                {
                    //launch the missile once the launch position is reached
                    int pos = units[ unit + 1 ];

                    // Launch position -1 means the missile is already away, so each launcher fires
                    // once.
                    if( units[ unit + 5 ] != -1 && pos >= units[ unit + 5 ] )
                    {
                        boolean left;

                        if( !( left = unit < 140 ) )
                            pos = 96 - pos;

                        pos += 76;

                        int level = left ? upgradeLevels[ 3 ] : upgradeLevels[ 8 ];
                        // The missile's effect type is the launcher side's level for kind 3, which
                        // also selects its sprite and its missileDamage.
                        addEffect( pos, laneY[ units[ unit + 2 ] ] + 9, level, 0, left, false );
                        units[ unit + 5 ] = -1;
                    }
                }

                // Attack cycle: phase 0 on the strike, then phase 1 after 100 ms, then another 100
                // ms later setAttackTimer hides the icon and schedules the next strike.
                if( units[ unit + 12 ] != -1 )
                {
                    if( gameTime - units[ unit + 4 ] > 100 )
                    {
                        units[ unit + 4 ] = gameTime;

                        if( units[ unit + 12 ] == 1 )
                        {
                            setAttackTimer( unit, false );
                        }
                        else
                        {
                            units[ unit + 12 ] = 1;
                        }
                    }
                }
                else if( gameTime >= units[ unit + 4 ] )
                {
                    // When the scheduled time comes, the unit strikes the nearest target in range;
                    // with no target it simply waits for another cooldown.
                    if( tryAttack( unit, false ) )
                    {
                        units[ unit + 12 ] = 0;
                        units[ unit + 4 ] = gameTime;
                    }
                    else
                    {
                        setAttackTimer( unit, false );
                    }
                }
            }

            // Close-range fights are checked after all moves, so positions are from this tick.
            computeLaneLeaders();

            //update station fire
            for( int side = 0; side < 2; side++ )
            {
                // Station fire uses the same two-phase icon as units, with stationState standing
                // in for slot 12.
                if( stationState[ side ] != -1 )
                {
                    // While the icon shows, it changes phase after 100 ms and then returns to idle
                    // with a new cooldown.
                    if( gameTime - stationNextTick[ side ] > 100 )
                    {
                        stationNextTick[ side ] = gameTime;

                        if( stationState[ side ] == 1 )
                        {
                            setAttackTimer( side, true );
                            stationState[ side ] = -1;
                        }
                        else
                        {
                            stationState[ side ] = 1;
                        }
                    }
                }
                else if( gameTime >= stationNextTick[ side ] && stationActive[ side ] )
                {
                    // An idle active station fires when its time comes; with no target it waits
                    // another cooldown.
                    if( tryAttack( side, true ) )
                    {
                        stationState[ side ] = 0;
                    }
                    else
                    {
                        setAttackTimer( side, true );
                    }
                }
            }

            //update effects
            for( int effect = effects.length - 8; effect >= 0; effect -= 8 )
            {
                // Effect records are processed from last to first; age is negative while an
                // explosion waits for its random start.
                if( -1 != effects[ effect ] )
                {
                    int age = gameTime - effects[ effect + 4 ];

                    // Missile y grows by 1 px per 15 ms of age; from 100 down the missile hits the
                    // base with missileDamage[level] and level + 1 explosions.
                    if( 8 > effects[ effect ] )
                    {
                        //missile flight
                        int y;

                        // Missiles fall 1 px per 15 ms from their start y and hit the base at y
                        // 100, with damage missileDamage[level] and level + 1 explosions.
                        if( ( y = effects[ effect + 2 ] + age / 15 ) >= 100 )
                        {
                            int kind = effects[ effect ];
                            boolean right = effects[ effect + 5 ] != 0;
                            hitBase( effect, missileDamage[ kind ], kind + 1, 8, right );
                            effects[ effect ] = -1;
                        }
                        else
                        {
                            effects[ effect + 3 ] = y;
                        }
                    }
                    else if( age > 0 && age > 120 )
                    {
                        // Explosions advance one frame per 120 ms from frame -1, and the record is
                        // freed once the frame reaches its last frame.
                        effects[ effect + 4 ] = gameTime;

                        int frame;

                        if( ( frame = effects[ effect + 3 ] ) == effects[ effect + 6 ] )
                        {
                            int kind;

                            //explosions that hit a base
                            if( ( kind = effects[ effect + 0 ] ) == 8 || kind == 12 )
                            {
                                // Explosions of types 8 and 12 apply their share of damage to the
                                // target base on their last frame, so base health drops only as
                                // explosions finish.
                                int target = effects[ effect + 5 ];
                                int damage = effects[ effect + 7 ];
                                int current;

                                if( ( current = hp[ target ] ) < damage )
                                    hp[ target ] = 0;
                                else
                                    hp[ target ] = current - damage;

                                //hits that each left health can fell the base together
                                if( hp[ target ] == 0 && -1 == timeoutAt )
                                    timeoutAt = gameTime + 3000;

                                // Only missile explosions (type 8) also damage the target side's
                                // station.
                                if( kind == 8 )
                                {
                                    damageStation( damage, effects[ effect + 5 ] != 0 );
                                }
                            }

                            effects[ effect ] = -1;
                        }
                        else
                        {
                            effects[ effect + 3 ] = frame + 1;
                        }
                    }
                }
            }

            //update ai
            if( gameTime - lastSpawnTick > spawnInterval )
            {
                // The opponent gets one turn every spawnInterval ms.
                lastSpawnTick = gameTime;
                aiSpawn();
            }

            return;
        }
    }


    /**
     * Action routing for the game screen.
     */
    private final void handleInput()
    {
        // Handles battle-mode actions: pause and exit during play or scrolling, the end banners,
        // slot selection and the action menu, the pause dialog and the name entry, plus the
        // results and table screens that show afterwards. Each branch that acts resets
        // pressedAction, except where a held key must keep acting.
        if( gameState == 8 || gameState == 14 )
        {
            //pause current game
            if( pressedAction == 10 )
            {
                // The pause dialog remembers the current state so that its first option resumes
                // it.
                showDialog( (byte) 22, gameState, text( 67 ), text( 8 ), text( 7 ) );
                pressedAction = 0;
            }
            else if( pressedAction == 11 )
            {
                // Action 11 freezes the game in state 0, which shows a banner; fire restores the
                // saved state.
                returnState = gameState;
                gameState = 0;
                pressedAction = 0;
            }
        }

        // While scrolling, only the drag code handles keys.
        if( gameState == 8 )
        {
            updateDrag();
            return;
        }

        // The loss banner accepts fire only after 2 s; then the game returns to the main menu.
        if( gameState == 1 && pressedAction == 9 && gameTime - stateStartTime > 2000 )
        {
            clearImageCache();
            setState( (byte) 16 );
            pressedAction = 0;
            return;
        }

        // The win banner, after 2 s, loads the ending text of the side and stage and opens it in
        // state 18.
        if( gameState == 30 && pressedAction == 9 && gameTime - stateStartTime > 2000 )
        {
            int base = sideL ? 10 : 15;
            stageTextLines = ResourceLoader.splitText( stageTexts[ base + stageIndex ], 124 );
            setState( (byte) 18 );
            pressedAction = 0;
            return;
        }

        if( gameState == 14 )
        {
            // In select mode the cursor moves between the four slots. Out of it,
            // the action menu of the selected slot is open.
            if( selectMode )
            {
                //select mode: move the slot cursor
                if( pressedAction == 9 || pressedAction == 12 )
                {
                    // Fire or cancel opens the selected slot's menu from its first entry;
                    // buildMenu leaves select mode only if it builds a menu.
                    menuScroll = 0;
                    menuCursor = 0;
                    buildMenu();
                    pressedAction = 0;
                    redraw = true;
                    return;
                }

                // The left player's slots sit at the left of the screen, so moving right past the
                // second column scrolls the camera to the opponent.
                if( sideL )
                {
                    if( pressedAction == 3 )
                    {
                        // Left toggles between the two columns of the same row.
                        if( cursorSlot == 0 ) { cursorSlot = 1; }
                        else if( cursorSlot == 2 ) { cursorSlot = 3; }
                        else if( cursorSlot == 1 ) { cursorSlot = 0; }
                        else if( cursorSlot == 3 ) { cursorSlot = 2; }
                        pressedAction = 0;
                        return;
                    }

                    if( pressedAction == 4 )
                    {
                        // Right from the left column moves to the right column, and from the right
                        // column it starts a scroll.
                        if( cursorSlot == 0 )
                        {
                            cursorSlot = 1;
                            pressedAction = 0;
                            return;
                        }

                        if( cursorSlot == 2 )
                        {
                            cursorSlot = 3;
                            pressedAction = 0;
                            return;
                        }

                        if( cursorSlot == 1 || cursorSlot == 3 )
                        {
                            startDrag( 4 );
                            return;
                        }
                    }
                    else
                    {
                        if( pressedAction == 2 )
                        {
                            // Up and down both toggle rows: (cursor + 2) & 3 turns 1 into 3 and 3
                            // into 1.
                            cursorSlot = ( cursorSlot + 2 ) & 3;
                            pressedAction = 0;
                            return;
                        }

                        if( pressedAction == 1 )
                        {
                            // (cursor - 2) & 3 turns 0 into 2, because -2 & 3 is 2.
                            cursorSlot = ( cursorSlot - 2 ) & 3;
                            pressedAction = 0;
                            return;
                        }
                    }
                }
                else
                {
                    // Mirrored for the right player: right toggles columns, and left from the left
                    // column scrolls away.
                    if( pressedAction == 4 )
                    {
                        if( cursorSlot == 0 ) { cursorSlot = 1; }
                        else if( cursorSlot == 2 ) { cursorSlot = 3; }
                        else if( cursorSlot == 1 ) { cursorSlot = 0; }
                        else if( cursorSlot == 3 ) { cursorSlot = 2; }
                        pressedAction = 0;
                        return;
                    }

                    // Left moves from the right column to the left one, and from the left column
                    // starts a scroll towards the left base.
                    if( pressedAction == 3 )
                    {
                        if( cursorSlot == 1 )
                        {
                            cursorSlot = 0;
                            pressedAction = 0;
                            return;
                        }

                        if( cursorSlot == 3 )
                        {
                            cursorSlot = 2;
                            pressedAction = 0;
                            return;
                        }

                        if( cursorSlot == 0 || cursorSlot == 2 )
                        {
                            startDrag( 3 );
                            return;
                        }
                    }
                    else
                    {
                        if( pressedAction == 2 )
                        {
                            cursorSlot = ( cursorSlot + 2 ) & 3;
                            pressedAction = 0;
                            return;
                        }

                        if( pressedAction == 1 )
                        {
                            cursorSlot = ( cursorSlot - 2 ) & 3;
                            pressedAction = 0;
                            return;
                        }
                    }
                }
            }
            else
            {
                //action mode: scroll options
                if( pressedAction == 3 )
                {
                    // Left moves the cursor, or scrolls the list when the cursor is already on the
                    // first visible place.
                    if( menuScroll != 0 && menuCursor == 0 )
                        menuScroll--;
                    else if( menuCursor != 0 )
                        menuCursor--;

                    pressedAction = 0;
                    redraw = true;
                    return;
                }

                if( pressedAction == 4 )
                {
                    // Right stops at the last entry; otherwise it moves the cursor, or scrolls
                    // when the cursor is on the fourth place.
                    if( menuScroll + menuCursor != menuIds.length - 1 && menuCursor == 3 )
                        menuScroll++;
                    else if( menuScroll + menuCursor != menuIds.length - 1 && menuCursor != 3 )
                        menuCursor++;

                    pressedAction = 0;
                    redraw = true;
                    return;
                }

                // Fire carries out the chosen entry and closes the menu.
                if( pressedAction == 9 )
                {
                    purchase();
                    pressedAction = 0;
                    redraw = true;
                    return;
                }

                // Cancel or up closes the menu without doing anything.
                if( pressedAction == 12 || pressedAction == 1 )
                {
                    //bring back to select mode
                    selectMode = true;
                    menuIds = null;
                    pressedAction = 0;
                    redraw = true;
                    return;
                }
            }
        }
        else
        {
            // Leaving the high-score table drops it and the images before the main menu.
            if( gameState == 4 && pressedAction == 9 )
            {
                highNames = null;
                highScores = null;
                clearImageCache();

                setState( (byte) 16 );
                pressedAction = 0;
                return;
            }

            // Fire on the results screen starts the high-score check.
            if( gameState == 2 && pressedAction == 9 )
            {
                enterHighScore();
                return;
            }

            // Fire leaves the state-0 pause and resumes the saved state.
            if( gameState == 0 && pressedAction == 9 )
            {
                gameState = returnState;
                pressedAction = 0;
                return;
            }

            if( gameState == 6 )
            {
                // In the dialog, up or the upper corner keys pick the first option and down picks
                // the second.
                if( pressedAction == 1 || pressedAction == 5 || pressedAction == 6 )
                {
                    dialogChoice = 0;
                    return;
                }

                if( pressedAction == 2 || pressedAction == 7 || pressedAction == 8 )
                {
                    dialogChoice = 1;
                    return;
                }

                // The first option returns to the saved state; the second, in the pause dialog,
                // quits to the main menu.
                if( pressedAction == 9 )
                {
                    if( dialogChoice == 0 )
                    {
                        gameState = returnState;
                        pressedAction = 0;
                        return;
                    }

                    if( resultType == 22 )
                    {
                        //leave the game
                        clearImageCache();
                        setState( (byte) 16 );
                        pressedAction = 0;
                        return;
                    }
                }
            }
            else if( gameState == 29 )
            {
                // Name entry has its own key handling.
                updateNameEntry();
            }
        }
    }


    //==========DRAG=============

    final void startDrag( int typ )
    {
        // Action 4 scrolls right, 3 left and 0 stops; the drag timer restarts for each call.
        if( typ == 4 )
            dragDir = 1;

        if( typ == 3 )
            dragDir = -1;

        if( typ == 0 )
            dragDir = 0;

        dragStart = gameTime;
        dragVelocity = 0;
        dragAction = typ;
        gameState = 8;
    }


    final void updateDrag()
    {
        //other key pressed, start new drag
        if( pressedAction != dragAction )
        {
            // Any change of action, including a key release to 0, restarts the drag with the new
            // action, so releasing the key stops the scroll.
            startDrag( pressedAction );
            return;
        }

        int held;
        // The step per tick grows with the square of the hold time: after 200 ms the camera moves
        // 200 * 200 / 8000 = 5 px per tick, and after 400 ms 20 px.
        dragVelocity = ( held = gameTime - dragStart ) * dragDir;

        int newX;

        // At either end the camera stops; only the player's own end returns to play (state 14). At
        // the far end the state stays 8 until the player scrolls back.
        if( ( newX = cameraX + held * dragVelocity / 8000 ) > 124 )
        {
            newX = 124;
            startDrag( 0 );

            if( !sideL )
                gameState = 14;
        }
        else if( newX < 0 )
        {
            newX = 0;
            startDrag( 0 );

            if( sideL )
                gameState = 14;
        }

        cameraX = newX;
    }

    /**
     * Tells whether any of the side's four slots holds a finished building of the type.
     */
    private final boolean hasBuilding( int type, boolean left )
    {
        // slotType is set only when a building is finished, so a building still under construction
        // does not count.
        int base = left ? 0 : 4;

        for( int k = 0; k < 4; k++ )
        {
            if( slotType[ base + k ] == type )
                return true;
        }

        return false;
    }

    //=============DRAWING RESOURCES=============

    /**
     * Draws a green frame.
     */
    final void drawFrame( Graphics g, int x, int y, int width, int height, boolean drawOuter, boolean drawInner, boolean drawShadow )
    {
        // Inner rectangle in the lighter colour, outer and offset shadow in the darker one.
        g.setColor( 10866562 );

        if( drawInner )
            g.drawRect( x + 1, y + 1, width - 3, height - 3 );

        g.setColor( 9544826 );

        if( drawOuter )
            g.drawRect( x, y, width - 1, height - 1 );

        if( drawShadow )
            g.drawRect( x + 2, y + 2, width - 2, height - 2 );
    }

    /**
     * Draws a red frame.
     */
    final void drawFrameAlt( Graphics g, int x, int y, int width, int height, boolean drawOuter, boolean drawInner, boolean drawShadow )
    {
        // Same frame layout in two reds, with slightly different rectangle sizes.
        g.setColor( 16711680 );

        if( drawInner )
            g.drawRect( x + 1, y + 1, width - 2, height - 2 );

        g.setColor( 12582912 );

        if( drawOuter )
            g.drawRect( x, y, width, height );

        if( drawShadow )
            g.drawRect( x + 2, y + 2, width - 4, height - 4 );
    }

    /**
     * Draws the specified text aligned to the center of the specified box.
     */
    final void drawCenteredText( Graphics g, String label, int box_x, int box_y, int box_width, int box_height )
    {
        // Centres using the text's pixel width and the fixed 5-px text height.
        resources.drawText( g, 0, box_x + ( ( box_width - ResourceLoader.textWidth( label ) ) >> 1 ),
                box_y + ( ( box_height - textHeight ) >> 1 ), spriteRects, label );
    }

    /**
     * Draws the specified text at the specified location.
     */
    final void drawText( Graphics g, String label, int x, int y )
    {
        resources.drawText( g, 0, x, y, spriteRects, label );
    }

    /**
     * Draws the specified text aligned to the right side of the available space.
     */
    final void drawRightText( Graphics g, String label, int x, int y )
    {
        // x is the right edge, so columns of numbers line up on it.
        resources.drawText( g, 0, x - ResourceLoader.textWidth( label ), y, spriteRects, label );
    }

    /**
     * Draws the specified sprite centered in the specified box.
     */
    final void drawSpriteCentered( Graphics g, int s, int box_x, int box_y, int box_width, int box_height )
    {
        // Centres the sprite's own size within the box.
        Rect r = spriteRects[ s ];

        drawSprite( g, s, box_x + ( ( box_width - r.width ) >> 1 ), box_y + ( ( box_height - r.height ) >> 1 ) );
    }

    /**
     * Draws a building slot with its building and, if selected, a pulsing outline.
     */
    final void drawBuildSlot( Graphics g, int num, int xl, int yl, boolean cur )
    {
        // Draws a slot base, its building if any, and for the selected slot a pulsing diamond
        // outline in the player's colour, with the building drawn between the top and bottom edges
        // of the outline.
        int building = slotType[ num ];

        drawSprite( g, 0, xl, yl );

        if( cur )
        {
            // The pulse varies the green channel for the left player and the red channel for the
            // right.
            if( sideL )
            {
                g.setColor( 0, pulseAlpha, 0 );
            }
            else
            {
                g.setColor( pulseAlpha, 0, 0 );
            }

            //top diagonals
            g.drawLine( xl + 18, yl, xl + 36, yl + 10 );
            g.drawLine( xl, yl + 10, xl + 18, yl );
        }

        //draw building
        if( building != 0 )
        {
            // Right-base slots use the second half of buildingSprites.
            byte sprite = buildingSprites[ building - 1 ];

            if( num > 3 )
            {
                sprite = buildingSprites[ building - 1 + 4 ];
            }

            // The building is centred in the 38-px slot, with its bottom at yl + 19.
            drawSprite( g, sprite, xl + ( ( 38 - spriteRects[ sprite ].width ) >> 1 ), yl - spriteRects[ sprite ].height + 22 - 3 );
        }

        //bottom diagonals, drawn twice for thickness
        if( cur )
        {
            // The lower edges are drawn after the building, and doubled for thickness.
            g.drawLine( xl + 18, yl + 21, xl, yl + 10 );
            g.drawLine( xl + 36, yl + 10, xl + 18, yl + 21 );
            g.drawLine( xl + 18, yl + 21 + 1, xl, yl + 10 + 1 );
            g.drawLine( xl + 36, yl + 10 + 1, xl + 18, yl + 21 + 1 );
        }

        //blinking mark on an empty slot under construction
        int pending = slotPending[ num ];

        // An empty slot of the player's side with a building under way blinks a mark every other
        // half second, but only during play or scrolling.
        if( building == 0 && pending <= 3 && pending >= 0 && sideL == ( num < 4 ) && gameTime % 1000 > 500
                && ( gameState == 14 || gameState == 8 ) )
        {
            drawSprite( g, 155, xl + 12, yl + 2 );
        }
    }

    /**
     * Draws a sprite at the specified location.
     */
    final int drawSprite( Graphics g, int s, int x, int y )
    {
        // Every sprite is clipped to its own box, and the clip is then reset to the full screen,
        // so later drawing is not limited by an earlier clip.
        Rect spr = spriteRects[ s ];

        g.setClip( x, y, spr.width, spr.height );

        resources.drawSpriteFrame( g, s, x, y, 0 );

        g.setClip( 0, 0, screenWidth, 176 );

        // Returns the width for callers that lay sprites out in a row.
        return spr.width;
    }


    /**
     * Draws the sprite sheet positioned so that the sprite lands at the specified location; the caller sets the clip.
     */
    final void drawSpriteFixed( Graphics g, int s, int x, int y, int flags )
    {
        // Shifts the whole sheet by the sprite's sheet position; with a clip of 11 px on a 23-px
        // bar only the first 11 px appear.
        Rect spr = spriteRects[ s ];

        g.drawImage( spriteSheet, x - spr.x, y - spr.y, 0 );
    }


    /**
     * Sets up the UI for displaying a dialog.
     */
    final void showDialog( byte type, byte returnTo, String title, String yes, String no )
    {
        // Without option texts the dialog uses default ones.
        if( yes == null )
            yes = text( 19 );

        if( no == null )
            no = text( 20 );

        //init parameters
        resultType = type;
        returnState = returnTo;
        dialogTitle = title;
        dialogLine1 = yes;
        dialogLine2 = no;

        //reset UI
        dialogChoice = 0;

        // Opening the dialog freezes the game clock, because updateTimer skips state 6.
        gameState = 6;
    }


    /**
     * Draws a message box.
     */
    private final void drawDialog( Graphics g )
    {
        // Box width fits the widest of the three texts plus a 10-px margin on each side, and the
        // box is centred horizontally.
        g.setClip( 0, 0, screenWidth, 176 );

        //compute width
        int width = ResourceLoader.textWidth( dialogTitle );
        int width2 = ResourceLoader.textWidth( dialogLine1 );
        int width3 = ResourceLoader.textWidth( dialogLine2 );

        if( width < width2 )
            width = width2;
        if( width < width3 )
            width = width3;

        width += 20;
        int x = ( screenWidth - width ) >> 1;

        //draw message box
        g.setColor( 0 );
        // The box is 60 px high: a title row, then two option rows at y 53 and 73.
        g.fillRect( x, 33, width, 60 );

        drawFrame( g, x, 33, width, 20, true, true, true );
        drawFrame( g, x, 51, width, 22, true, true, true );
        drawFrame( g, x, 71, width, 22, true, true, true );
        drawFrame( g, x, 33, width, 60, true, true, false );

        //draw text
        drawCenteredText( g, dialogTitle, x, 33, width, 20 );
        drawCenteredText( g, dialogLine1, x, 53, width, 20 );
        drawCenteredText( g, dialogLine2, x, 73, width, 20 );

        //draw selection
        if( dialogChoice == 0 )
        {
            // The highlighted option gets a red frame just inside its row.
            drawFrameAlt( g, x + 2, 53, width - 4, 18, true, true, true );
            return;
        }

        drawFrameAlt( g, x + 2, 73, width - 4, 18, true, true, true );
    }

    /**
     * Draws a framed title banner with the specified text.
     */
    private final void drawTitleBanner( Graphics g, String txt )
    {
        // A single centred banner at y 55, 20 px wider than its text.
        g.setClip( 0, 0, screenWidth, 176 );
        int w = ResourceLoader.textWidth( txt ) + 20;
        int x = ( screenWidth - w ) / 2;

        g.setColor( 0 );
        g.fillRect( x, 55, w, 15 );

        drawFrame( g, x, 55, w, 15, false, true, true );
        drawCenteredText( g, txt, x, 55, w, 15 );
    }

    /**
     * Draws a message overlay.
     */
    private final void drawToast( Graphics g )
    {
        // Draws only once per request and then clears the flag.
        if( toastPending )
        {
            toastPending = false;

            int w = ResourceLoader.textWidth( toastText ) + 20;
            int x = ( screenWidth - w ) / 2;

            g.setColor( 0 );
            g.fillRect( x, 68, w, 20 );

            g.setColor( 10866562 );
            g.fillRect( x, 88, w, 20 );

            drawFrame( g, x, 68, w, 20, false, true, true );
            drawFrame( g, x, 86, w, 22, false, false, true );
            drawFrame( g, x, 68, w, 40, true, false, false );

            drawCenteredText( g, toastText, x, 68, w, 20 );
            drawCenteredText( g, text( 1 ), ( screenWidth - w ) / 2, 88, w, 20 );
        }
    }

    /**
     * Returns the generator's value when positive, otherwise its negation; callers take it modulo
     * a range to get an offset into that range.
     */
    static final int randomPositive()
    {
        int value;

        if( ( value = random.nextInt() ) > 0 )
        {
            return value;
        }

        return -value;
    }

    /**
     * Gives the sprite for the specified unit.
     */
    final int unitSprite( int unitIndex )
    {
        // Kind 0 uses its walk frame (26..29 on the left, 21..24 on the right) or, while its
        // attack icon shows, an attack pose; other kinds have one sprite per side.
        int type = units[ unitIndex ];

        if( unitIndex < 140 )
        {
            if( type == 0 )
            {
                if( -1 != units[ unitIndex + 12 ] )
                    return 30;

                return 26 + units[ unitIndex + 8 ];
            }

            if( type == 1 )
                return 14;

            if( type == 2 )
                return 13;

            return 15;
        }

        if( type == 0 )
        {
            if( -1 != units[ unitIndex + 12 ] )
                return 25;

            return 21 + units[ unitIndex + 8 ];
        }

        if( type == 1 )
            return 19;

        if( type == 2 )
            return 18;

        return 20;
    }

    /**
     * Spawns a group of effects scattered over an area, sharing the damage between them.
     */
    final void spawnWave( int x, int y, int width, int height, int count, int type, int damage, boolean rightSide )
    {
        // Scatters count explosions over a width by height area centred on x, y, each at x -
        // width/2 + random % width.
        int share;

        // Station explosions (type 11) carry no damage.
        if( type == 11 )
        {
            for( int i = 0; i < count; i++ )
            {
                addEffect( x - ( width >> 1 ) + ( randomPositive() % width ),
                        y - ( height >> 1 ) + ( randomPositive() % height ), type, 0, rightSide, true );
            }
        }
        else
        {
            // Damage is split so the parts add up exactly: 100 over 3 gives 33 and 33, and the
            // last gets the remaining 34.
            share = damage / count;

            for( int i = 0; i < count - 1; i++ )
            {
                addEffect( x - ( width >> 1 ) + ( randomPositive() % width ),
                        y - ( height >> 1 ) + ( randomPositive() % height ), type, share, rightSide, true );

                damage -= share;
            }

            addEffect( x - ( width >> 1 ) + ( randomPositive() % width ),
                    y - ( height >> 1 ) + ( randomPositive() % height ), type, damage, rightSide, true );
        }
    }

    /**
     * Spawns an effect
     */
    final void addEffect( int wx, int wy, int type, int hitPower, boolean rightSide, boolean useDelay )
    {
        //alloc an effect
        for( int i = effects.length - 8; i >= 0; i -= 8 )
        {
            // Takes the first free record counting down from the last; when all 24 are in use the
            // effect is dropped.
            if( -1 == effects[ i + 0 ] )
            {
                // Missiles start at once; their slot 3 is their current y, which updateGame sets.
                if( !useDelay )
                {
                    effects[ i + 4 ] = gameTime;
                }
                else
                {
                    int frames = 6;

                    int dt = gameTime;

                    // Explosions start up to 499 ms late so a group bursts unevenly; type 9 starts
                    // at once.
                    if( type != 9 )
                        dt += randomPositive() % 500;

                    // Types 9 and 10 have frames 0..2, and the others 0..6.
                    if( type == 10 || type == 9 )
                        frames = 2;

                    effects[ i + 4 ] = dt;
                    effects[ i + 3 ] = -1;
                    effects[ i + 6 ] = frames;

                    // Only types 8 and 12 carry damage to the base.
                    if( type == 8 || type == 12 )
                        effects[ i + 7 ] = hitPower;
                }

                // Slot 5 stores 1 for rightSide, which is the side a missile flies at or an
                // explosion damages.
                effects[ i + 5 ] = rightSide ? 1 : 0;
                effects[ i + 0 ] = type;
                effects[ i + 1 ] = wx;
                effects[ i + 2 ] = wy;

                return;
            }
        }
    }

    /**
     * Places a new unit of the specified type into a free record of its side.
     */
    final void spawnUnit( boolean left, int type )
    {
        // Puts a unit of the given kind into the first free record of its side; with all 10 taken
        // no unit is made.
        int base = 0;

        if( !left )
        {
            base = 140;
        }

        int n = 0;

        while( n < 10 )
        {
            if( units[ base + 0 ] == -1 )
            {
                units[ base + 0 ] = type;

                // Each kind uses three lanes, picked at random.
                int lane = randomPositive() % 3;
                int width = 20;
                int start = -96;
                int end = 192;

                if( !left )
                {
                    start += 20;
                    end += 20;
                }

                if( type == 3 )
                {
                    // Kind 3 walks from -96 (-76 on the right) and launches its missile at a
                    // random position of 96..152.
                    units[ base + 5 ] = 96 + randomPositive() % 57;
                }
                else if( type == 2 )
                {
                    // Kind 2 runs in lanes 3-5 and stops at 79 on the left (width 17) or at 96 on
                    // the right.
                    lane += 3;
                    end = 96;

                    if( left )
                        end -= 17;

                    width = 17;
                }
                else if( type != 3 )
                {
                    // Kinds 0 and 1 start at the base; on the right they start further by their
                    // width and on the left they stop short by it, so the two sides line up.
                    start = 0;
                    end = 96;

                    if( type == 0 )
                    {
                        lane += 9;

                        if( left )
                            end -= 6;
                        else
                            start += 6;

                        width = 6;
                        units[ base + 8 ] = 0;
                    }

                    if( type == 1 )
                    {
                        lane += 6;

                        if( left )
                            end -= 14;
                        else
                            start += 14;

                        width = 14;
                    }
                }

                units[ base + 1 ] = start;
                units[ base + 2 ] = lane;
                units[ base + 3 ] = gameTime;

                // Health comes from the side's current level for this kind, for example kind 1 at
                // level 2 gets unitStats[11] = 200.
                int level = left ? upgradeLevels[ type ] : upgradeLevels[ type + 5 ];
                int health = unitStats[ type + level * 5 ];

                units[ base + 7 ] = health;
                units[ base + 9 ] = end;
                units[ base + 10 ] = width;
                units[ base + 11 ] = -1;
                // The first attack check comes within 500 ms; setAttackTimer below then replaces
                // it with a full cooldown.
                units[ base + 4 ] = gameTime + randomPositive() % 500;
                units[ base + 12 ] = -1;

                setAttackTimer( base, false );
                return;
            }

            n++;
            base += 14;
        }
    }

    /**
     * Schedules the next attack of a unit, or of a station when station is set.
     */
    static final void setAttackTimer( int index, boolean station )
    {
        // For units, index is a record offset and the level comes from that record's side and
        // kind; for stations, index is the side.
        int base = index < 140 ? 0 : 5;
        int type = units[ index ];

        if( station )
        {
            // A station's level sits at kind 4 of its side: upgradeLevels[4] for the left, [9] for
            // the right.
            int level = upgradeLevels[ 4 + index * 5 ];
            stationNextTick[ index ] = gameTime + cooldownBase[ level ] + randomPositive() % cooldownRange[ level ];
            return;
        }

        int level = upgradeLevels[ base + type ];
        // Ends the unit's attack icon and sets the next attack, cooldownBase[level] plus a random
        // part below cooldownRange[level].
        units[ index + 4 ] = gameTime + cooldownBase[ level ] + randomPositive() % cooldownRange[ level ];
        units[ index + 12 ] = -1;
    }

    /**
     * Starts a title slide towards label and enters state 25; updateMenu moves it and goes to
     * nextState after 400 ms.
     */
    final void showSlide( String label, int dir, int unused, byte nextState )
    {
        if( animated )
        {
            rightTitleImage = makeTextImage( label );
            slideDir = dir;
            slideStart = gameTime;
        }

        slideNextState = nextState;
        gameState = 25;
    }

    /**
     * Renders a label into a black 71 x 5 image that can be slid as a whole.
     */
    final Image makeTextImage( String label )
    {
        Image image;
        Graphics g;

        ( g = ( image = Image.createImage( 71, 5 ) ).getGraphics() ).setColor( 0 );
        g.fillRect( 0, 0, 71, 5 );

        resources.drawTextInBox( g, 0, 0, 0, 71, 5, label );

        return image;
    }

    /**
     * Builds the popup image: its height is that of sprite 88, its width the text width plus 12.
     * The middle sprite is drawn at each x, then the two end caps, then the text.
     */
    final void showPopupText( String label )
    {
        textImage = null;
        Runtime.getRuntime().gc();

        int height = spriteRects[ 88 ].height;
        int width;

        textImage = Image.createImage( width = ResourceLoader.textWidth( label ) + 12, height );
        Graphics g = textImage.getGraphics();

        for( int x = 0; x < width; x++ )
        {
            drawSprite( g, 89, x, 0 );
        }

        drawSprite( g, 88, 0, 0 );
        drawSprite( g, 90, width - 3, 0 );
        drawCenteredText( g, label, 0, 0, width, height );

        popupWidth = width;
    }

    /**
     * Draws the popup and moves it by elapsed time; once 400 ms have passed it snaps to its end
     * position and sets popupDone.
     */
    final void drawPopupSlide( Graphics g )
    {
        g.drawImage( textImage, popupX, popupY, 0 );

        if( !popupDone )
        {
            int dt;

            if( ( dt = gameTime - popupStart ) > 400 )
            {
                popupDone = true;

                if( popupMode == 0 )
                {
                    popupX = ( screenWidth - popupWidth ) >> 1;
                }

                if( popupMode == 1 )
                {
                    popupX = -popupWidth;
                    return;
                }
            }
            else
            {
                if( popupMode == 0 )
                {
                    // Sliding in from -width covers width plus the centred x in 400 ms: with width
                    // 60 the centre is 36, so at 200 ms x = -60 + 96 * 200 / 400 = -12.
                    popupX = popupTargetX + ( ( ( screenWidth - popupWidth ) >> 1 ) + popupWidth ) * dt / 400;
                    return;
                }

                // Sliding out moves left by the same distance, from the centre to -width.
                if( popupMode == 1 )
                {
                    popupX = popupTargetX - ( ( ( screenWidth - popupWidth ) >> 1 ) + popupWidth ) * dt / 400;
                }
            }
        }
    }

    /**
     * Starts the popup slide: mode 0 slides in, mode 1 slides out.
     */
    final void startPopup( int mode, int startX, int y )
    {
        // Records the start x, places the popup there and shows it; drawPopupSlide then moves it.
        popupMode = mode;
        popupTargetX = startX;

        if( mode == 0 || 1 == mode )
        {
            popupY = y;
            popupX = startX;
        }

        popupDone = false;
        popupStart = gameTime;
        overlayVisible = true;
    }

    /**
     * Builds the action menu for the selected slot.
     */
    final void buildMenu()
    {
        // Builds the menu of the selected slot and leaves select mode. An empty slot offers the
        // allowed buildings, production buildings their units and a sale, and the upgrade building
        // its open upgrades and a sale.
        int base = sideL ? 0 : 4;

        statusText = null;

        int building;

        // An empty slot with a building already under way gets no menu, and the cursor stays in
        // select mode.
        if( ( building = slotType[ base + cursorSlot ] ) == 0 )
        {
            //empty slot: offer buildings
            if( -1 != slotPending[ base + cursorSlot ] )
            {
                return;
            }

            int side = sideL ? 0 : 1;
            int count;

            // The menu has exactly allowedBuildings[side] entries, one per set flag.
            menuIds = new int[ count = allowedBuildings[ side ] ];
            menuIcons = new int[ count ];
            menuLabels = new String[ count ];

            int n = 0;

            // Entries appear in building order and fill exactly allowedBuildings[side] places.
            if( buildingAllowed[ base ] )
            {
                // Entries appear in building order, each labelled with its cost.
                menuIds[ 0 ] = 0;
                menuIcons[ 0 ] = sideL ? 40 : 31;
                n++;
                menuLabels[ 0 ] = text( 13 ) + " (" + buildCost[ 0 ] + ")";
            }

            if( buildingAllowed[ base + 1 ] )
            {
                menuIds[ n ] = 1;
                menuIcons[ n ] = sideL ? 41 : 32;
                menuLabels[ n++ ] = text( 14 ) + " (" + buildCost[ 1 ] + ")";
            }

            if( buildingAllowed[ base + 2 ] )
            {
                menuIds[ n ] = 2;
                menuIcons[ n ] = sideL ? 42 : 33;
                menuLabels[ n++ ] = text( 15 ) + " (" + buildCost[ 2 ] + ")";
            }

            if( buildingAllowed[ base + 3 ] )
            {
                menuIds[ n ] = 3;
                menuIcons[ n ] = sideL ? 43 : 34;
                menuLabels[ n ] = text( 16 ) + " (" + buildCost[ 3 ] + ")";
            }
        }
        else if( 1 == building )
        {
            // A type-1 building makes kind-0 units; a type-2 building makes kind 1; a type-3
            // building makes kinds 2 and 3.
            menuIds = new int[ 2 ];
            menuIcons = new int[ 2 ];
            menuLabels = new String[ 2 ];

            menuIds[ 0 ] = 4;
            menuIds[ 1 ] = 8;
            menuIcons[ 0 ] = sideL ? 46 : 37;
            menuIcons[ 1 ] = sideL ? 40 : 31;
            menuLabels[ 0 ] = text( 21 ) + " (" + unitCost[ 0 ] + ")";
            menuLabels[ 1 ] = text( 17 ) + " (" + sellValue[ 0 ] + ")";
        }
        else if( 2 == building )
        {
            menuIds = new int[ 2 ];
            menuIcons = new int[ 2 ];
            menuLabels = new String[ 2 ];

            menuIds[ 0 ] = 5;
            menuIds[ 1 ] = 9;
            menuIcons[ 0 ] = sideL ? 45 : 36;
            menuIcons[ 1 ] = sideL ? 41 : 32;
            menuLabels[ 0 ] = text( 22 ) + " (" + unitCost[ 1 ] + ")";
            menuLabels[ 1 ] = text( 17 ) + " (" + sellValue[ 1 ] + ")";
        }
        else if( 3 == building )
        {
            menuIds = new int[ 3 ];
            menuIcons = new int[ 3 ];
            menuLabels = new String[ 3 ];

            menuIds[ 0 ] = 6;
            menuIds[ 1 ] = 7;
            menuIds[ 2 ] = 10;
            menuIcons[ 0 ] = sideL ? 47 : 38;
            menuIcons[ 1 ] = sideL ? 48 : 39;
            menuIcons[ 2 ] = sideL ? 42 : 33;
            menuLabels[ 0 ] = text( 23 ) + " (" + unitCost[ 2 ] + ")";
            menuLabels[ 1 ] = text( 24 ) + " (" + unitCost[ 3 ] + ")";
            menuLabels[ 2 ] = text( 17 ) + " (" + sellValue[ 2 ] + ")";
        }
        else if( 4 == building )
        {
            //upgrade building: offer the upgrades still available
            int count = 1;
            // While this slot is producing an upgrade, only the sale is offered, so one upgrade
            // runs per building.
            int levelBase = sideL ? 0 : 4;
            boolean idle = -1 == slotPending[ levelBase + cursorSlot ];

            if( idle )
            {
                int side = sideL ? 0 : 1;

                // A station that was destroyed is offered again from level 0.
                if( !stationActive[ side ] )
                {
                    upgradeLevels[ side * 5 + 4 ] = 0;
                }

                levelBase = sideL ? 0 : 5;

                // First counts the offers (sale included) to size the arrays, with the same checks
                // the fill loop uses below.
                if( hasBuilding( 1, sideL ) && upgradeLimits[ levelBase ] != upgradeLevels[ levelBase ] )
                    count++;

                if( hasBuilding( 2, sideL ) && upgradeLimits[ levelBase + 1 ] != upgradeLevels[ levelBase + 1 ] )
                    count++;

                if( hasBuilding( 3, sideL ) )
                {
                    if( upgradeLimits[ levelBase + 2 ] != upgradeLevels[ levelBase + 2 ] )
                        count++;

                    if( upgradeLimits[ levelBase + 3 ] != upgradeLevels[ levelBase + 3 ] )
                        count++;
                }

                if( upgradeLimits[ levelBase + 4 ] != upgradeLevels[ levelBase + 4 ] )
                    count++;
            }

            menuIds = new int[ count ];
            menuIcons = new int[ count ];
            menuLabels = new String[ count ];

            int n = 0;

            if( idle )
            {
                if( hasBuilding( 1, sideL ) && upgradeLimits[ levelBase ] != upgradeLevels[ levelBase ] )
                {
                    // An upgrade id holds kind and current level: kind 0 at level 1 gives id 17
                    // and costs upgradeCost[5] = 200.
                    menuIds[ 0 ] = 12 + 5 * upgradeLevels[ levelBase ];
                    menuIcons[ 0 ] = sideL ? 46 : 37;
                    menuLabels[ 0 ] = text( 18 ) + " (" + upgradeCost[ upgradeLevels[ levelBase ] * 5 ] + ")";
                    n = 1;
                }

                if( hasBuilding( 2, sideL ) && upgradeLimits[ levelBase + 1 ] != upgradeLevels[ levelBase + 1 ] )
                {
                    menuIds[ n ] = 13 + 5 * upgradeLevels[ levelBase + 1 ];
                    menuIcons[ n ] = sideL ? 45 : 36;
                    menuLabels[ n++ ] = text( 18 ) + " (" + upgradeCost[ upgradeLevels[ levelBase + 1 ] * 5 + 1 ] + ")";
                }

                if( hasBuilding( 3, sideL ) )
                {
                    if( upgradeLimits[ levelBase + 2 ] != upgradeLevels[ levelBase + 2 ] )
                    {
                        menuIds[ n ] = 14 + 5 * upgradeLevels[ levelBase + 2 ];
                        menuIcons[ n ] = sideL ? 47 : 38;
                        menuLabels[ n++ ] = text( 18 ) + " (" + upgradeCost[ upgradeLevels[ levelBase + 2 ] * 5 + 2 ] + ")";
                    }

                    if( upgradeLimits[ levelBase + 3 ] != upgradeLevels[ levelBase + 3 ] )
                    {
                        menuIds[ n ] = 15 + 5 * upgradeLevels[ levelBase + 3 ];
                        menuIcons[ n ] = sideL ? 48 : 39;
                        menuLabels[ n++ ] = text( 18 ) + " (" + upgradeCost[ upgradeLevels[ levelBase + 3 ] * 5 + 3 ] + ")";
                    }
                }

                if( upgradeLimits[ levelBase + 4 ] != upgradeLevels[ levelBase + 4 ] )
                {
                    menuIds[ n ] = 16 + 5 * upgradeLevels[ levelBase + 4 ];
                    menuIcons[ n ] = sideL ? 44 : 35;

                    int stationLevel;

                    // At level 0 the station entry builds the station, with its own label and
                    // upgradeCost[4].
                    if( ( stationLevel = upgradeLevels[ levelBase + 4 ] ) == 0 )
                    {
                        menuLabels[ n++ ] = text( 27 ) + " (" + upgradeCost[ 4 ] + ")";
                    }
                    else
                    {
                        menuLabels[ n++ ] = text( 18 ) + " (" + upgradeCost[ stationLevel * 5 + 4 ] + ")";
                    }
                }
            }

            // The sale is always the last entry.
            menuIds[ n ] = 11;
            menuIcons[ n ] = sideL ? 43 : 34;
            menuLabels[ n ] = text( 17 ) + " (" + sellValue[ 3 ] + ")";
        }

        selectMode = false;
    }

    /**
     * Performs the selected menu action.
     */
    final void purchase()
    {
        // Carries out the chosen entry for the player's side, charging its cost first; when money
        // is short, the status message is set and nothing starts. The menu then closes.
        int base = sideL ? 0 : 4;
        int id = menuIds[ menuScroll + menuCursor ];
        int side = sideL ? 0 : 1;

        if( id <= 3 )
        {
            //build
            int cost = buildCost[ id ];

            // A building starts only in the selected slot, with the delay at slot base plus id.
            if( money[ side ] >= cost )
            {
                money[ side ] -= cost;
                startBuilding( cursorSlot + base, buildDelays[ id + base ], id );
            }
            else
            {
                statusText = text( 25 );
            }
        }
        else
        {
            if( id <= 7 )
            {
                //queue a unit
                int cost = unitCost[ id - 4 ];

                if( money[ side ] >= cost )
                {
                    // A queue holds at most 9 units; a full queue leaves the money untouched.
                    if( 9 == queuedUnits[ base + id - 4 ] )
                    {
                        statusText = text( 26 );
                        return;
                    }

                    money[ side ] -= cost;
                    queuedUnits[ base + id - 4 ]++;
                    return;
                }

                statusText = text( 25 );
                return;
            }

            if( id <= 11 )
            {
                //sell
                int kind;

                // Selling clears the queues that only this building could serve; a type-1 sale
                // also lowers baseCount, which lowers income.
                if( ( kind = id - 8 ) == 0 )
                {
                    queuedUnits[ base ] = 0;
                    baseCount[ side ]--;
                }
                else if( kind == 1 )
                {
                    queuedUnits[ base + 1 ] = 0;
                }
                else if( kind == 2 )
                {
                    queuedUnits[ base + 2 ] = 0;
                    queuedUnits[ base + 3 ] = 0;
                }

                // The slot becomes empty and idle, and anything in production there is dropped.
                slotType[ base + cursorSlot ] = 0;
                slotPending[ base + cursorSlot ] = -1;
                ownBuildings--;
                money[ side ] += sellValue[ kind ];
                slotBusy[ base + cursorSlot ] = false;
                slotProgress[ base + cursorSlot ] = 0;
            }
            else
            {
                //upgrade
                int upgrade = id - 12;
                // upgrade is kind + 5 * level, so it indexes upgradeCost and, with the side,
                // upgradeDelays.
                int cost = upgradeCost[ upgrade ];

                if( money[ side ] >= cost )
                {
                    money[ side ] -= cost;
                    // The upgrade is produced in the upgrade building's slot, which blocks further
                    // upgrades there until it finishes.
                    startBuilding( cursorSlot + base, upgradeDelays[ 15 * side + upgrade ], id );
                }
                else
                {
                    statusText = text( 25 );
                }
            }
        }

        selectMode = true;
        menuIds = null;
    }

    final void startBuilding( int slot, int delay, int item )
    {
        // slotStartTick 0 makes the first progress step happen on the next update.
        slotProgress[ slot ] = 0;
        slotDelay[ slot ] = delay;
        slotPending[ slot ] = item;
        slotStartTick[ slot ] = 0;
        slotBusy[ slot ] = true;
    }

    /**
     * Applies what a slot just finished: a building, a unit or an upgrade level; the side follows
     * from the slot number.
     */
    final void finishBuilding( int slot )
    {
        int item = slotPending[ slot ];
        boolean left = slot < 4;

        if( item <= 3 )
        {
            // The building type is the build id plus one.
            slotType[ slot ] = item + 1;

            if( item == 0 )
            {
                if( left )
                    baseCount[ 0 ]++;
                else
                    baseCount[ 1 ]++;
            }

            // The two counters follow the player's and the opponent's side, whichever base is
            // left.
            if( sideL == left )
                ownBuildings++;
            else
                enemyBuildings++;
        }
        else if( item <= 7 )
        {
            // Unit items 4..7 are kinds 0..3.
            spawnUnit( left, item - 4 );
        }
        else
        {
            int levelBase;
            // The level to raise is at the slot's side base plus (item - 12) % 5; item 19 in a
            // right slot raises upgradeLevels[5 + 2] = [7].
            int index = ( levelBase = slot < 4 ? 0 : 5 ) + ( item - 12 ) % 5;

            if( upgradeLevels[ index ] < upgradeLimits[ index ] )
            {
                upgradeLevels[ index ]++;
            }

            //first station upgrade activates the station
            if( item == 16 )
            {
                // Item 16 is the station at level 0; after the raise its level is 1, so it starts
                // with unitStats[9] = 150 health and gets its first cooldown.
                int level = upgradeLevels[ levelBase + 4 ];
                int health = unitStats[ 4 + level * 5 ];
                int side = levelBase / 5;

                stationHp[ side ] = health;
                stationActive[ side ] = true;
                setAttackTimer( side, true );
            }
        }

        // The slot is free to take the next item.
        slotPending[ slot ] = -1;
    }

    /**
     * Finds an idle building that produces the unit of the specified queue index.
     */
    final int findFreeSlot( int index )
    {
        // Maps a queue index to the building that makes it: kind 0 needs type 1, kind 1 type 2,
        // kinds 2 and 3 type 3. Returns the first idle slot of that side holding one, or -1.
        int wanted = -1;
        int base = index < 4 ? 0 : 4;
        int kind;

        if( ( kind = index & 3 ) == 0 )
            wanted = 1;

        if( 1 == kind )
            wanted = 2;

        if( 2 == kind || 3 == kind )
            wanted = 3;

        for( int k = 0; k < 4; k++ )
        {
            if( slotType[ base + k ] == wanted && !slotBusy[ base + k ] )
                return base + k;
        }

        return -1;
    }

    /**
     * Opponent logic: builds in fixed order, then produces units and upgrades.
     */
    final void aiSpawn()
    {
        // The opponent's turn in three phases: start its next scripted building, otherwise or also
        // produce one random unit, then start an upgrade when its timer is due.
        int base = sideL ? 4 : 0;
        int side = sideL ? 1 : 0;

        // The opponent first places its four buildings in buildOrder. Each must be affordable, is
        // paid for, and takes the whole turn.
        if( 4 != fixedBuildIndex )
        {
            // The k-th scripted building always goes into the opponent's slot k.
            int building = buildOrder[ fixedBuildIndex ];
            int cost = buildCost[ 4 + building ];

            // When the next scripted building is too expensive, the turn goes on to the units, and
            // the building is tried again next turn.
            if( money[ side ] >= cost )
            {
                money[ side ] -= cost;
                startBuilding( base + fixedBuildIndex, buildDelays[ base + building ], building );
                fixedBuildIndex++;
                return;
            }
        }

        // Units come only once the opponent has a finished building.
        if( enemyBuildings != 0 )
        {
            boolean searching = true;
            int tries = 0;

            while( searching )
            {
                // A kind drawn from the ten spawn entries, so repeated entries are more likely:
                // "0011112223" gives kind 1 four times in ten.
                int kind = spawnTypes[ randomPositive() % 10 ];
                int cost = unitCost[ kind ];
                int freeSlot = findFreeSlot( base + kind );

                if( -1 != freeSlot )
                {
                    searching = false;

                    // When the drawn kind has an idle building but is too expensive, the turn ends
                    // without a unit.
                    if( money[ side ] >= cost )
                    {
                        money[ side ] -= cost;
                        startBuilding( freeSlot, unitDelays[ base + kind ], kind + 4 );
                    }

                    continue;
                }

                // After a kind with no idle building, it draws again; at most six draws are made.
                if( tries != 5 )
                {
                    tries++;
                    continue;
                }

                searching = false;
            }
        }

        // Every aiUpgradeDelay ms the opponent starts its next upgrade (12 + aiUpgrades) in its
        // first idle type-4 building, until aiUpgradeLimit is reached.
        if( aiUpgrades != aiUpgradeLimit && gameTime > nextAiUpgradeTick )
        {
            // The timer restarts even when no idle upgrade building is found, so that turn's
            // upgrade is lost.
            nextAiUpgradeTick = gameTime + aiUpgradeDelay;

            for( int k = 0; k < 4; k++ )
            {
                if( slotType[ base + k ] == 4 && !slotBusy[ base + k ] )
                {
                    // Upgrades cost the opponent nothing, and item 12 + n raises kind n % 5: the
                    // eighth upgrade (n = 7) is item 19, kind 2.
                    int offset = sideL ? 15 : 0;
                    startBuilding( base + k, upgradeDelays[ offset + aiUpgrades ], 12 + aiUpgrades );
                    aiUpgrades++;
                    return;
                }
            }
        }
    }

    /**
     * Finds the foremost unit of each side in every lane and lets them fight when close.
     */
    final void computeLaneLeaders()
    {
        // Finds the furthest-advanced unit of each side in each lane, then lets the two leaders of
        // a lane fight when their gap is below 20.
        for( int k = 0; k < 24; k++ )
        {
            laneLeader[ k ] = -1;
        }

        for( int unit = 0; unit < 280; unit += 14 )
        {
            if( units[ unit ] != -1 )
            {
                int pos = units[ unit + 1 ];
                int lane = units[ unit + 2 ];
                // Left units use keys 0-11, right units 12-23.
                int key = unit < 140 ? lane : lane + 12;

                if( -1 == laneLeader[ key ] )
                {
                    laneLeader[ key ] = unit;
                }
                else if( pos > units[ laneLeader[ key ] + 1 ] )
                {
                    laneLeader[ key ] = unit;
                }
            }
        }

        for( int lane = 0; lane < 12; lane++ )
        {
            int leftUnit = laneLeader[ lane ];
            int rightUnit = laneLeader[ lane + 12 ];

            if( -1 != leftUnit && -1 != rightUnit )
            {
                int pos = units[ leftUnit + 1 ];

                // Both positions count from their own base, so the gap is 96 minus both: 40 and 40
                // leave 16, which starts a fight.
                if( 96 - units[ rightUnit + 1 ] - pos < 20 )
                {
                    resolveClash( leftUnit, rightUnit );
                }
            }
        }
    }

    /**
     * Hand to hand fight: the unit with the earlier attack timer strikes.
     */
    final void resolveClash( int first, int second )
    {
        // The unit whose attack is due first strikes, and the left one on a tie.
        int attacker = first;
        int defender = second;

        if( units[ first + 4 ] > units[ second + 4 ] )
        {
            attacker = second;
            defender = first;
        }

        // When the attacker's power reaches the defender's health the defender is destroyed; a
        // weaker strike leaves the defender's health as it is and sets only the attacker's attack
        // state.
        if( getAttackPower( attacker, false ) >= units[ defender + 7 ] )
        {
            units[ attacker + 12 ] = 0;
            units[ attacker + 4 ] = gameTime;
            destroyUnit( defender );
            return;
        }

        // The attacker's timer is set to now, so the other unit is likely to have the earlier
        // timer at the next check.
        units[ attacker + 12 ] = 0;
        units[ attacker + 4 ] = gameTime;
    }

    final void destroyUnit( int index )
    {
        // Plays the unit's explosions at its world position, counts the loss for its side and
        // frees the record.
        int pos = units[ index + 1 ];
        int type = units[ index ];

        if( index >= 140 )
        {
            pos = 96 - pos;
        }

        int y = laneY[ units[ index + 2 ] ];

        if( type == 0 )
        {
            // Bigger kinds burst in more and wider explosions: 1, 5, 6 and 7 for kinds 0 to 3.
            spawnWave( pos + 76 + 3, y + 3, 1, 1, 1, 9, 0, index < 140 );
        }
        else if( type == 1 )
        {
            spawnWave( pos + 76 + 7, y + 5, 14, 10, 5, 10, 0, index < 140 );
        }
        else if( type == 2 )
        {
            spawnWave( pos + 76 + 8, y + 4, 17, 8, 6, 10, 0, index < 140 );
        }
        else if( type == 3 )
        {
            spawnWave( pos + 76 + 10, y + 4, 20, 9, 7, 10, 0, index < 140 );
        }

        // Losses are counted in the block of the side that lost the unit: 0-6 for the left, 7-13
        // for the right.
        int statBase = index < 140 ? 0 : 7;
        killStats[ statBase + type ]++;
        units[ index ] = -1;
    }

    /**
     * Attacks the nearest reachable enemy unit; returns false when there is none.
     */
    final boolean tryAttack( int index, boolean station )
    {
        // Finds the closest enemy unit ahead within reach and hits it: at or below the attacker's
        // power it is destroyed, otherwise it loses that much health and shows the hit icon.
        int minType = 0;
        int position;
        int maxType;
        int power;
        int searchBase;

        if( !station )
        {
            int type = units[ index ];
            position = units[ index + 1 ];
            // Kinds 0 and 1 can hit kinds 0-1, kind 2 can hit kinds 0-3, kind 3 only kinds 2-3; a
            // station hits any kind from its base at position 0.
            maxType = 1;

            if( type >= 2 )
                maxType = 3;

            if( type == 3 )
                minType = 2;

            power = getAttackPower( index, false );

            if( index < 140 )
                searchBase = 140;
            else
                searchBase = 0;
        }
        else
        {
            position = 0;
            maxType = 3;
            power = getAttackPower( index, true );

            if( index == 0 )
                searchBase = 140;
            else
                searchBase = 0;
        }

        int target = -1;
        int best = 10000;

        // Targets must have moved past position 3 and lie ahead (gap 0 or more); the smallest gap
        // wins. An attacker at 30 and a target at 50 are 96 - 50 - 30 = 16 apart.
        for( int k = searchBase + 140 - 14; k >= searchBase; k -= 14 )
        {
            int kind;
            int gap;

            if( ( kind = units[ k ] ) >= minType && kind <= maxType && units[ k + 1 ] > 3
                    && ( gap = 96 - units[ k + 1 ] - position ) < best && gap >= 0 )
            {
                best = gap;
                target = k;
            }
        }

        if( -1 == target )
        {
            return false;
        }

        int health;

        // A target whose health exceeds the power survives with health minus power.
        if( ( health = units[ target + 7 ] ) > power )
        {
            units[ target + 7 ] = health - power;
            units[ target + 11 ] = 0;
            units[ target + 6 ] = gameTime;
        }
        else
        {
            destroyUnit( target );
        }

        return true;
    }

    /**
     * Gives the attack power of a unit, or of a station when station is set.
     */
    final int getAttackPower( int index, boolean station )
    {
        // Power comes from kind and level, with kind 4 used for stations.
        if( !station )
        {
            int type = units[ index ];
            // The upgrade level of the unit's kind on its own side.
            int level = index < 140 ? upgradeLevels[ type ] : upgradeLevels[ 5 + type ];
            return attackPower[ type + level * 5 ];
        }

        // For a station, index is its side.
        int level = upgradeLevels[ 4 + index * 5 ];
        return attackPower[ 4 + level * 5 ];
    }

    /**
     * Damages a station; destroys it when its health runs out.
     */
    final void damageStation( int dmg, boolean rightSide )
    {
        // Only an active station takes damage; otherwise the call does nothing.
        int side = rightSide ? 1 : 0;

        if( stationActive[ side ] )
        {
            int health;

            // The station's health takes the damage. A hit equal to or above what remains
            // destroys the station and resets its level.
            if( ( health = stationHp[ side ] ) > dmg )
            {
                stationHp[ side ] = health - dmg;
                return;
            }

            // A destroyed station bursts at its base's centre (world x 38 or 218), counts as a
            // kind-4 loss for its side and falls back to level 0.
            int x = 38;

            if( rightSide )
            {
                x = 218;
                killStats[ 11 ]++;
            }
            else
            {
                killStats[ 4 ]++;
            }

            // Station explosions are type 11 and carry no damage.
            spawnWave( x, 104, 38, 22, 4, 11, 0, true );
            stationActive[ side ] = false;
            upgradeLevels[ side * 5 + 4 ] = 0;
        }
    }

    /**
     * Spawns the explosions of a hit on a base; a destroyed base ends the level after a delay.
     */
    final void hitBase( int senderIndex, int dmg, int count, int effectType, boolean rightSide )
    {
        // Spreads dmg over count explosions at a base; the health itself drops as the explosions
        // finish. remaining predicts whether this hit finishes the base.
        int side = rightSide ? 1 : 0;
        int remaining = hp[ side ] - dmg;

        int x = 38;

        if( rightSide )
        {
            x = 218;
        }

        // A hit that is not final bursts over the whole base area of 76 x 44 around the base
        // centre.
        int y = 104;
        int width = 76;
        int height = 44;

        //a single missile explodes where it landed
        if( effectType == 8 && 1 == count && remaining > 0 )
        {
            // A single missile that does not finish the base explodes where it landed, just below
            // its last y.
            x = effects[ senderIndex + 1 ];
            y = effects[ senderIndex + 3 ] + 5;
            width = 1;
            height = 1;
        }

        // A finishing hit always shows 10 explosions and sets the end of the level 3 s later, each
        // time it happens.
        if( remaining <= 0 )
        {
            count = 10;
            timeoutAt = gameTime + 3000;
        }

        // The effect type becomes the explosion type: 12 for units at the base, 8 for missiles.
        spawnWave( x, y, width, height, count, effectType, dmg, rightSide );
    }

    /**
     * Computes the kill statistics and shows the results screen.
     */
    final void finishLevel()
    {
        // Totals the loss counts into the two extra entries of each block: index 5 the number of
        // losses and index 6 the score. The player's figures come from the opponent's block, since
        // those are the units the player destroyed.
        clearImageCache();

        int ownScore = 0;
        int foeScore = 0;
        int ownKills = 0;
        int foeKills = 0;
        int own = 7;
        int foe = 0;

        if( !sideL )
        {
            own = 0;
            foe = 7;
        }

        // Example: an opponent that lost three kind-0 units and one kind-2 unit gives the player 3
        // * 5 + 1 * 25 = 40.
        for( int k = 0; k < 5; k++ )
        {
            ownScore += killStats[ own + k ] * killValues[ k ];
            foeScore += killStats[ foe + k ] * killValues[ k ];
            ownKills += killStats[ own + k ];
            foeKills += killStats[ foe + k ];
        }

        killStats[ own + 6 ] = ownScore;
        killStats[ foe + 6 ] = foeScore;
        killStats[ own + 5 ] = ownKills;
        killStats[ foe + 5 ] = foeKills;

        screenMode = 15;
        gameState = 2;
        resultTick = gameTime;
        // startTick now holds the level's length, counted from the level start.
        startTick = gameTime - startTick;
    }

    final void drawHighScores( Graphics g )
    {
        // Shows the current table with rank, name and score columns, sized by the header texts.
        fillTiles( g, 0, 0, screenWidth, 176 );

        drawCenteredText( g, text( 70 ), 0, 0, screenWidth, 30 );

        g.setColor( 8421504 );
        g.drawLine( 1, 30, 131, 30 );
        g.drawLine( 1, 38, 131, 38 );
        g.drawLine( 1, 46, 131, 46 );
        g.drawLine( 1, 128, 131, 128 );

        // Column lines follow the widths of the rank and score headers.
        int rankX = ResourceLoader.textWidth( text( 52 ) ) + 3;
        int nameRight = 131 - ResourceLoader.textWidth( text( 32 ) ) - 3;

        g.drawLine( rankX, 38, rankX, 128 );
        g.drawLine( nameRight, 38, nameRight, 128 );

        drawText( g, text( 29 ), 3, 32 );
        drawRightText( g, stageNames[ stageIndex ], 131, 32 );

        int y = 40;

        drawText( g, text( 52 ), 3, 40 );
        drawRightText( g, text( 33 ), nameRight, 40 );
        drawRightText( g, text( 32 ), 131, 40 );

        // Ranks 1 to 9 get a leading space so they line up with 10.
        for( int rank = 1; rank < 11; rank++ )
        {
            y += 8;

            if( rank == 10 )
            {
                drawRightText( g, "10", rankX - 2, y );
            }
            else
            {
                drawRightText( g, " " + rank, rankX - 2, y );
            }

            drawRightText( g, highNames[ rank - 1 ], nameRight - 2, y );
            drawRightText( g, formatScore( highScores[ rank - 1 ] ), 130, y );
        }
    }

    /**
     * Draws the results screen, counting up the values over time.
     */
    final void drawResults( Graphics g )
    {
        // The results screen counts values up over time from resultTick: the playing time after
        // 600 ms, the score after 800 ms, then each loss row 200 ms after the one before.
        fillTiles( g, 0, 0, screenWidth, 176 );

        drawCenteredText( g, text( 68 ), 0, 0, 131, 13 );
        drawCenteredText( g, text( 69 ), 0, 13, 131, 13 );

        g.setColor( 8421504 );
        g.drawLine( 1, 26, 131, 26 );
        g.drawLine( 1, 34, 131, 34 );
        g.drawLine( 1, 58, 131, 58 );
        g.drawLine( 1, 66, 131, 66 );

        // The label column is as wide as its widest label plus 4, and the counts column is split
        // in half for player and opponent.
        int labelRight = ResourceLoader.textWidth( text( 31 ) ) + 4;
        g.drawLine( labelRight, 34, labelRight, 58 );

        drawText( g, text( 29 ), 3, 28 );
        drawRightText( g, stageNames[ stageIndex ], 130, 28 );

        drawText( g, text( 30 ), 3, 36 );
        drawText( g, text( 31 ), 3, 44 );
        drawText( g, text( 32 ), 3, 52 );
        drawText( g, text( 33 ), 3, 60 );
        drawRightText( g, difficultyNames[ difficultyIndex ], 130, 60 );

        g.drawLine( 1, 88, 131, 88 );
        g.drawLine( 1, 96, 131, 96 );
        g.drawLine( 1, 144, 131, 144 );

        int middle = labelRight + ( 131 - labelRight ) / 2;
        g.drawLine( labelRight, 88, labelRight, 144 );
        g.drawLine( middle, 88, middle, 144 );

        drawText( g, text( 39 ), 3, 90 );
        drawRightText( g, text( 46 ), middle - 2, 90 );
        drawRightText( g, text( 47 ), 131, 90 );

        drawText( g, text( 40 ), 3, 98 );
        drawText( g, text( 41 ), 3, 106 );
        drawText( g, text( 42 ), 3, 114 );
        drawText( g, text( 43 ), 3, 122 );
        drawText( g, text( 44 ), 3, 130 );
        drawText( g, text( 45 ), 3, 138 );

        //durations are read in gmt, so the phone's time zone adds nothing
        Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        Date date = new Date();

        // Played time runs 30 times faster than real time until it reaches the level length: 1000
        // ms after opening it shows 30000 ms, which is 0:30.
        int shown;

        //played time
        if( ( shown = gameTime - resultTick ) > 600 )
        {
            int time;

            if( ( time = shown * 30 ) > startTick )
                time = startTick;

            date.setTime( time );
            calendar.setTime( date );

            String minutes;
            // Minutes and seconds under 10 get a leading space.
            if( ( minutes = "" + calendar.get( Calendar.MINUTE ) ).length() == 1 )
                minutes = " " + minutes;

            String seconds;
            if( ( seconds = "" + calendar.get( Calendar.SECOND ) ).length() == 1 )
                seconds = " " + seconds;

            drawRightText( g, minutes + ":" + seconds, 129, 36 );
        }

        date.setTime( clockMillis );
        calendar.setTime( date );
        drawRightText( g, calendar.get( Calendar.MINUTE ) + ":" + calendar.get( Calendar.SECOND ), 129, 44 );

        int own = 7;
        int foe = 0;

        if( !sideL )
        {
            own = 0;
            foe = 7;
        }

        // The score counts up one point per 15 ms: at 2300 ms it shows (2300 - 800) / 15 = 100, or
        // less if that is the final score.
        if( shown > 800 )
        {
            int score;

            if( ( score = ( shown - 800 ) / 15 ) > killStats[ own + 6 ] )
                score = killStats[ own + 6 ];

            drawRightText( g, formatScore( score ), 129, 52 );
        }

        int y = 98;
        int delay = 1000;

        // Rows 0-4 are the loss counts per kind and row 5 the total; each rises by one per 100 ms
        // until it reaches its value.
        for( int row = 0; row < 6; row++ )
        {
            if( shown > delay )
            {
                int ownCountShown;

                if( ( ownCountShown = ( shown - delay ) / 100 ) > killStats[ own + row ] )
                    ownCountShown = killStats[ own + row ];

                drawRightText( g, formatScore( ownCountShown ), middle - 2, y );

                int foeCountShown;

                if( ( foeCountShown = ( shown - delay ) / 100 ) > killStats[ foe + row ] )
                    foeCountShown = killStats[ foe + row ];

                drawRightText( g, formatScore( foeCountShown ), 130, y );
            }

            delay += 200;
            y += 8;
        }
    }

    /**
     * Pads a number with leading spaces to five characters.
     */
    final String formatScore( int value )
    {
        // Pads with spaces to five characters: 42 becomes "   42", and values above 9999 are not
        // padded.
        if( value > 9999 )
        {
            return "" + value;
        }

        if( value > 999 )
        {
            return " " + value;
        }

        if( value > 99 )
        {
            return "  " + value;
        }

        if( value > 9 )
        {
            return "   " + value;
        }

        return "    " + value;
    }

    /**
     * Fills an area with a checkered tile background and a border.
     */
    final void fillTiles( Graphics g, int left, int top, int width, int height )
    {
        // Tiles the area in a checkerboard of two sprites by (column + row) & 1, then draws the
        // top and bottom edges, the side edges and finally the four corners over them.
        int tileW = spriteRects[ 180 ].width;
        int tileH = spriteRects[ 180 ].height;

        for( int x = left; x < left + width; x += tileW )
        {
            for( int y = top; y < top + height; y += tileH )
            {
                drawSprite( g, 180 + ( ( x / tileW + y / tileH ) & 1 ), x, y );
            }
        }

        int edgeW = spriteRects[ 188 ].width;
        int edgeH = spriteRects[ 189 ].height;

        for( int x = left; x < left + width; x += edgeW )
        {
            drawSprite( g, 188, x, top );
            drawSprite( g, 189, x, top + height - edgeH );
        }

        int sideW = spriteRects[ 183 ].width;
        int sideH = spriteRects[ 182 ].height;

        for( int y = top; y < top + height; y += sideH )
        {
            drawSprite( g, 182, left, y );
            drawSprite( g, 183, left + width - sideW, y );
        }

        int cornerW = spriteRects[ 185 ].width;
        int cornerH = spriteRects[ 185 ].height;

        drawSprite( g, 184, left, top );
        drawSprite( g, 185, left, top + height - cornerH );
        drawSprite( g, 186, left + width - cornerW, top );
        drawSprite( g, 187, left + width - cornerW, top + height - cornerH );
    }

    /**
     * Inserts the score into the high score table, asking for a name when it qualifies.
     */
    final void enterHighScore()
    {
        // Loads the stored table, finds where the score belongs and, if it belongs in the top 10,
        // makes room and asks for a name; otherwise it shows the table.
        int rank = 0;
        int own = sideL ? 7 : 0;

        highNames = ResourceLoader.loadNames( 30 + scoreTable );
        highScores = ResourceLoader.loadScores( scoreTable );
        ResourceLoader.recordStore = null;

        int score = killStats[ own + 6 ];

        // A score equal to a stored one goes below it: with scores 500, 400, 300, a score of 400
        // takes rank 2.
        for( ; rank < 10 && highScores[ rank ] >= score; rank++ )
        {
        }

        if( rank != 10 )
        {
            // Moves entries from rank on down one place, dropping the tenth.
            for( int k = 8; k >= rank; k-- )
            {
                highNames[ k + 1 ] = highNames[ k ];
                highScores[ k + 1 ] = highScores[ k ];
            }

            // Only the score is set now; the name at that rank is replaced when the entry is
            // confirmed.
            highScores[ rank ] = score;
            scoreSlot = rank;
            gameState = 29;
            return;
        }

        gameState = 4;
        pressedAction = 0;
    }

    final void drawNameEntry( Graphics g )
    {
        // Shows the name so far in a box, an 8-column grid of letters, the erase and confirm
        // buttons under the grid at columns 3 and 4, and a frame around the cell under the cursor.
        fillTiles( g, 0, 0, screenWidth, 176 );

        drawCenteredText( g, text( 54 ), 0, 0, screenWidth, 44 );

        g.setColor( 0 );
        g.fillRect( 33, 43, 66, 35 );
        g.setColor( 10866562 );
        g.drawRect( 33, 43, 66, 35 );

        drawCenteredText( g, nameInput, 0, 43, screenWidth, 35 );

        //letter grid
        for( int row = 0; row < 4; row++ )
        {
            int y = 88 + 11 * row;

            for( int col = 0; col < 8; col++ )
            {
                // Cells past letterCount stay blank.
                int index = row * 8 + col;
                char letter = ' ';

                if( index < letterCount )
                {
                    letter = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                            .charAt( index );
                }

                drawCenteredText( g, "" + letter, 6 + 15 * col, y, 15, 11 );
            }
        }

        int cursorY = 132;
        int cursorX = 51;

        //erase and confirm buttons
        drawSpriteCentered( g, 175, 51, 132, 15, 11 );
        drawSpriteCentered( g, 176, 66, 132, 15, 11 );

        // Letter cells place the frame by column (cursor % 8) and row (cursor / 8); erase keeps
        // the first button's place, and confirm moves it 15 px right.
        if( letterCursor < letterCount )
        {
            cursorX = 6 + 15 * ( letterCursor % 8 );
            cursorY = 88 + 11 * ( letterCursor / 8 );
        }
        else if( letterCursor == letterCount + 1 )
        {
            cursorX += 15;
        }

        g.setColor( 10866562 );
        g.drawRect( cursorX, cursorY, 15, 11 );
    }

    static final void updateNameEntry()
    {
        // Right moves through the letters, then erase, then confirm, and stops there; left stops
        // at the first letter.
        if( pressedAction == 4 && letterCursor != letterCount + 1 )
        {
            letterCursor++;
        }

        if( pressedAction == 3 && letterCursor != 0 )
        {
            letterCursor--;
        }

        // Down moves one row; from the last row of letters it jumps to confirm.
        if( pressedAction == 2 )
        {
            if( letterCursor < letterCount - 8 )
            {
                letterCursor += 8;
            }
            else if( letterCursor < letterCount )
            {
                letterCursor = letterCount + 1;
            }
        }

        if( pressedAction == 1 )
        {
            // Up from a button goes to the letter cells above: erase to letterCount - 5, confirm
            // to letterCount - 4.
            if( letterCursor >= letterCount )
            {
                letterCursor = letterCount - 4 - 1 + ( letterCursor - letterCount );
            }
            else if( letterCursor >= 8 )
            {
                letterCursor -= 8;
            }
        }

        if( pressedAction == 9 )
        {
            //add a letter
            if( letterCursor < letterCount && nameInput.length() < 8 )
            {
                // Fire adds the letter under the cursor while the name is under 8 characters.
                nameInput = nameInput
                        + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                        .charAt( letterCursor );
            }

            //erase the last letter
            if( letterCursor == letterCount && nameInput.length() != 0 )
            {
                // Erase removes the last character; with an empty name it does nothing.
                nameInput = nameInput.substring( 0, nameInput.length() - 1 );
            }

            //confirm and store the table
            if( letterCursor == letterCount + 1 )
            {
                // Confirm stores the name at the new rank and saves both halves of the table, then
                // shows it.
                highNames[ scoreSlot ] = nameInput;
                ResourceLoader.saveNames( highNames, 30 + scoreTable );
                ResourceLoader.saveScores( highScores, scoreTable );
                ResourceLoader.recordStore = null;
                gameState = 4;
            }
        }

        // Every action is consumed here, so each press moves or types exactly once.
        pressedAction = 0;
    }

    static final String text( int k )
    {
        // Looks up a numbered text through the resource loader.
        return ResourceLoader.getText( k );
    }
}
