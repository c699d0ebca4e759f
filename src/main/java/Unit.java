/**
 * Runs one unit on the level grid. It first picks frame tables and loads shared images, either by
 * type (configureType) or by the verticalOnly and altSkin flags (configure). spawn then places its
 * sprites on the shared actor lists, and a state machine in update drives it from there. tryMove
 * enters state 2. probeForward then either starts a cell-by-cell slide (state 3, advanced by
 * stepMove) or meets a resting unit and passes control to interact, which can put either side into
 * state 6. startAscend waits for that animation to end, frees the map cell and enters state 8;
 * restore, release and reset bring the unit back to rest.
 */
public final class Unit {
    /**
     * Sheet arrays are always the first argument of Sprite.applyFrameData. Each type and action
     * has its own array even when contents match, so editing one changes only the units and
     * actions that reference it. The exception is a field that aliases another array, as
     * TYPE5_FALL does.
     */
    public static final byte[] TYPE1_IDLE_SHEET = {0x00, 0x05, 0x0A};
    public static final byte[] TYPE1_ATTACK_SHEET = {0x00, 0x05, 0x0A};
    public static final byte[] TYPE1_WALK_SHEET = {0x00, 0x05, 0x0A};
    public static final byte[] TYPE1_DODGE_SHEET = {0x00, 0x05, 0x0A};
    /**
     * SECOND_SHEET with SECOND_FRAMES is applied only to secondSprite, which only type 1 units
     * have. spawn and startAscend pass true as the boolean argument.
     */
    public static final byte[] SECOND_SHEET = {0x06, 0x03, 0x01};
    /**
     * Applied to every unit's shadowSprite in spawn, also with the boolean argument true.
     */
    public static final byte[] SHADOW_SHEET = {0x14, 0x08, 0x01};
    public static final byte[] TYPE4_IDLE_SHEET = {0x07, 0x05, 0x05};
    public static final byte[] TYPE4_ATTACK_SHEET = {0x07, 0x05, 0x05};
    public static final byte[] TYPE4_WALK_SHEET = {0x07, 0x05, 0x05};
    public static final byte[] TYPE9_IDLE_SHEET = {0x0C, 0x05, 0x05};
    public static final byte[] TYPE9_ATTACK_SHEET = {0x0C, 0x05, 0x05};
    public static final byte[] TYPE9_WALK_SHEET = {0x0C, 0x05, 0x05};
    public static final byte[] TYPE10_IDLE_SHEET = {0x15, 0x06, 0x04};
    public static final byte[] TYPE10_WALK_SHEET = {0x15, 0x06, 0x04};
    public static final byte[] TYPE5_IDLE_SHEET = {0x10, 0x05, 0x06};
    public static final byte[] TYPE5_ATTACK_SHEET = {0x10, 0x05, 0x06};
    public static final byte[] TYPE5_WALK_SHEET = {0x10, 0x05, 0x06};
    public static final byte[] VERTICAL_IDLE_SHEET = {0x17, 0x05, 0x06};
    public static final byte[] VERTICAL_ATTACK_SHEET = {0x17, 0x05, 0x06};
    public static final byte[] VERTICAL_WALK_SHEET = {0x17, 0x05, 0x06};
    public static final byte[] HORIZONTAL_ALT_IDLE_SHEET = {0x23, 0x05, 0x06};
    public static final byte[] HORIZONTAL_ALT_ATTACK_SHEET = {0x23, 0x05, 0x06};
    public static final byte[] HORIZONTAL_ALT_WALK_SHEET = {0x23, 0x05, 0x06};
    public static final byte[] HORIZONTAL_IDLE_SHEET = {0x1B, 0x06, 0x05};
    public static final byte[] HORIZONTAL_ATTACK_SHEET = {0x1B, 0x06, 0x05};
    public static final byte[] HORIZONTAL_WALK_SHEET = {0x1B, 0x06, 0x05};
    public static final byte[] VERTICAL_ALT_IDLE_SHEET = {0x1F, 0x06, 0x05};
    public static final byte[] VERTICAL_ALT_ATTACK_SHEET = {0x1F, 0x06, 0x05};
    public static final byte[] VERTICAL_ALT_WALK_SHEET = {0x1F, 0x06, 0x05};
    /**
     * Frame lists are the third argument of applyFrameData and hold frame indices in play order.
     * They are public and mutable, so writing into one changes it for every unit referencing it.
     */
    public static final byte[] SECOND_FRAMES = {0x00, 0x01, 0x02};
    /**
     * For types 1, 4, 5 and 9, probeForward plays STEP_A to STEP_D for directions 0 to 3 while a
     * slide starts. startWalk and resumeMove play WALK_LEFT, WALK_RIGHT, WALK_UP and WALK_DOWN for
     * the same directions 0 to 3, in that order.
     */
    public static final byte[] TYPE1_STAND = {0x09};
    public static final byte[] TYPE1_STEP_A = {0x06, 0x07};
    public static final byte[] TYPE1_STEP_B = {0x04, 0x05};
    public static final byte[] TYPE1_STEP_C = {0x00, 0x01};
    public static final byte[] TYPE1_STEP_D = {0x02, 0x03};
    public static final byte[] TYPE1_WALK_LEFT = {0x28, 0x29, 0x2A, 0x2B};
    public static final byte[] TYPE1_WALK_RIGHT = {0x23, 0x24, 0x25, 0x26};
    public static final byte[] TYPE1_WALK_UP = {0x19, 0x1A, 0x1B, 0x1C};
    public static final byte[] TYPE1_WALK_DOWN = {0x1E, 0x1F, 0x20, 0x21};
    /**
     * Played only by enterDodge, together with TYPE1_DODGE_SHEET. When they finish, startAscend
     * starts the second sprite's bounce.
     */
    public static final byte[] TYPE1_DODGE_FRAMES = {0x2D, 0x2E, 0x2F, 0x30};
    /**
     * Nine frames used only by startSpecial. clearTile releases the cell once they have played.
     */
    public static final byte[] TYPE1_SPECIAL_FRAMES = {0x0A, 0x0B, 0x0C, 0x0B, 0x0C, 0x0B, 0x0C, 0x0B, 0x0C};
    /**
     * DEATH frames are shown by startHit, STRIKE frames by startStrike, and FALL frames by
     * startAscend for a struck unit.
     */
    public static final byte[] TYPE1_DEATH = {0x0F, 0x10, 0x11, 0x12, 0x13};
    public static final byte[] TYPE1_FALL = {0x16};
    /**
     * HIT lists alternate two frames five times. enterPushMode and enterFollowMode play them, and
     * startAscend proceeds only after they end.
     */
    public static final byte[] TYPE1_HIT = {0x0D, 0x0E, 0x0D, 0x0E, 0x0D, 0x0E, 0x0D, 0x0E, 0x0D, 0x0E};
    public static final byte[] TYPE1_STRIKE = {0x14, 0x15, 0x16};
    public static final byte[] TYPE4_STAND = {0x00};
    public static final byte[] TYPE4_STEP_A = {0x04};
    public static final byte[] TYPE4_STEP_B = {0x03};
    public static final byte[] TYPE4_STEP_C = {0x01};
    public static final byte[] TYPE4_STEP_D = {0x02};
    public static final byte[] TYPE4_WALK_LEFT = {0x04};
    public static final byte[] TYPE4_WALK_RIGHT = {0x03};
    public static final byte[] TYPE4_WALK_UP = {0x01};
    public static final byte[] TYPE4_WALK_DOWN = {0x02};
    public static final byte[] TYPE4_DEATH = {0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12};
    public static final byte[] TYPE4_FALL = {0x17};
    public static final byte[] TYPE4_HIT = {0x06, 0x07, 0x06, 0x07, 0x06, 0x07, 0x06, 0x07, 0x06, 0x07};
    public static final byte[] TYPE4_STRIKE = {0x13, 0x14, 0x15, 0x16, 0x17};
    public static final byte[] TYPE9_STAND = {0x00};
    public static final byte[] TYPE9_STEP_A = {0x04};
    public static final byte[] TYPE9_STEP_B = {0x02};
    public static final byte[] TYPE9_STEP_C = {0x01};
    public static final byte[] TYPE9_STEP_D = {0x01};
    public static final byte[] TYPE9_WALK_LEFT = {0x04};
    public static final byte[] TYPE9_WALK_RIGHT = {0x03};
    public static final byte[] TYPE9_WALK_UP = {0x01};
    public static final byte[] TYPE9_WALK_DOWN = {0x02};
    public static final byte[] TYPE9_DEATH = {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12};
    public static final byte[] TYPE9_FALL = {0x17};
    public static final byte[] TYPE9_HIT = {0x07, 0x06, 0x07, 0x06, 0x07, 0x06, 0x07, 0x06, 0x07, 0x06};
    public static final byte[] TYPE9_STRIKE = {0x13, 0x14, 0x15, 0x16, 0x17};
    public static final byte[] TYPE5_STAND = {0x00};
    public static final byte[] TYPE5_STEP_A = {0x03};
    public static final byte[] TYPE5_STEP_B = {0x02};
    public static final byte[] TYPE5_STEP_C = {0x04};
    public static final byte[] TYPE5_STEP_D = {0x01};
    public static final byte[] TYPE5_WALK_LEFT = {0x03};
    public static final byte[] TYPE5_WALK_RIGHT = {0x02};
    public static final byte[] TYPE5_WALK_UP = {0x04};
    public static final byte[] TYPE5_WALK_DOWN = {0x01};
    public static final byte[] TYPE5_DEATH = {0x0A, 0x0B, 0x0C, 0x0D, 0x0E};
    /**
     * This is the same array object as TYPE1_FALL, not a copy, so types 1 and 5 share one fall
     * frame list.
     */
    public static final byte[] TYPE5_FALL = TYPE1_FALL;
    public static final byte[] TYPE5_HIT = {0x05, 0x06, 0x05, 0x06, 0x05, 0x06, 0x05, 0x06, 0x05, 0x06};
    public static final byte[] TYPE5_STRIKE = {0x0F, 0x10, 0x11};
    /**
     * Type 10 has no step, death, fall, strike or attack tables. tryMove parks type 10 in state 5
     * before probeForward could need step frames, and interact only plays its walk frames.
     */
    public static final byte[] TYPE10_STAND = {0x06};
    public static final byte[] TYPE10_WALK_LEFT = {0x00, 0x01, 0x02, 0x03, 0x04};
    public static final byte[] TYPE10_WALK_RIGHT = {0x14, 0x15, 0x16, 0x17};
    public static final byte[] TYPE10_WALK_UP = {0x0C, 0x0D, 0x0E, 0x0F};
    public static final byte[] TYPE10_WALK_DOWN = {0x10, 0x11, 0x12, 0x13};
    public static final byte[] TYPE10_HIT = {0x07, 0x08, 0x07, 0x08, 0x07, 0x08, 0x07, 0x08, 0x07, 0x08};
    /**
     * configure uses the MIXED tables when exactly one of verticalOnly and altSkin is set, and the
     * MATCHED tables otherwise. The VERTICAL tables fill directions 0 and 1 only, the HORIZONTAL
     * tables directions 2 and 3 only.
     */
    public static final byte[] MIXED_STAND = {0x00};
    public static final byte[] VERTICAL_STEP_A = {0x05, 0x06};
    public static final byte[] VERTICAL_STEP_B = {0x03, 0x04};
    public static final byte[] HORIZONTAL_ALT_STEP_C = {0x01, 0x03};
    public static final byte[] HORIZONTAL_ALT_STEP_D = {0x05, 0x06};
    public static final byte[] VERTICAL_WALK_LEFT = {0x05, 0x06};
    public static final byte[] VERTICAL_WALK_RIGHT = {0x03, 0x04};
    public static final byte[] HORIZONTAL_ALT_WALK_UP = {0x01, 0x03};
    public static final byte[] HORIZONTAL_ALT_WALK_DOWN = {0x05, 0x06};
    public static final byte[] MIXED_DEATH = {0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17};
    public static final byte[] MIXED_FALL = {0x1C};
    public static final byte[] MIXED_HIT = {0x08, 0x09, 0x08, 0x09, 0x08, 0x09, 0x08, 0x09, 0x08, 0x09};
    public static final byte[] MIXED_STRIKE = {0x18, 0x19, 0x1A, 0x1B, 0x1C};
    public static final byte[] MATCHED_STAND = {0x00};
    public static final byte[] VERTICAL_ALT_STEP_A = {0x05, 0x06};
    public static final byte[] VERTICAL_ALT_STEP_B = {0x03, 0x04};
    public static final byte[] HORIZONTAL_STEP_C = {0x01, 0x03};
    public static final byte[] HORIZONTAL_STEP_D = {0x02, 0x04};
    /**
     * The VERTICAL_ALT walk lists have three frames each, while the other flag-based walk lists
     * have two.
     */
    public static final byte[] VERTICAL_ALT_WALK_LEFT = {0x03, 0x04, 0x05};
    public static final byte[] VERTICAL_ALT_WALK_RIGHT = {0x00, 0x01, 0x02};
    public static final byte[] HORIZONTAL_WALK_UP = {0x01, 0x03};
    public static final byte[] HORIZONTAL_WALK_DOWN = {0x05, 0x06};
    public static final byte[] MATCHED_DEATH = {0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14};
    public static final byte[] MATCHED_FALL = {0x1B};
    public static final byte[] MATCHED_HIT = {0x08, 0x09, 0x08, 0x09, 0x08, 0x09, 0x08, 0x09, 0x08, 0x09};
    public static final byte[] MATCHED_STRIKE = {0x18, 0x19, 0x1A, 0x1B};
    public static final byte[] SHADOW_FRAMES = {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};
    /**
     * configureType reads type to choose tables and image slots for 1, 4, 5, 9 and 10. spawn,
     * restore, tryMove and interact also test 6, 7, 11 and 12.
     */
    public int type;
    /**
     * speed is the per-update gain in moveProgress. It starts at 5, grows by accel in each
     * stepMove call and is capped at maxSpeed (30). tryMove, startWalk and resumeMove put it back
     * to 5.
     */
    public int speed;
    public int maxSpeed;
    /**
     * moveProgress counts along the current cell step. When it reaches stepLength, the map's
     * cellSize, stepMove moves the unit one cell and zeroes it.
     */
    public int moveProgress;
    public int stepLength;
    public int accel;
    /**
     * The bounce fields drive secondSprite in state 8 for type 1. startAscend captures the anchor
     * in bounceBaseX and bounceBaseY. bounceTick counts updates, bounceOffset swings sideways in
     * steps of 4, and bounceDir (1 or -1) says which way it moves.
     */
    public int bounceBaseX;
    public int bounceBaseY;
    public int bounceDir;
    public int bounceTick;
    public int bounceOffset;
    /**
     * configure and configureType create mainSprite and shadowSprite. Only configureType creates
     * secondSprite, and only for type 1, so every type 1 path that touches it needs configureType
     * first.
     */
    public Sprite mainSprite;
    public Sprite secondSprite;
    public Sprite shadowSprite;
    /**
     * update dispatches on state. 0 and 5 do nothing, 2 probes the next cell, 3 slides, 4 waits
     * for walk frames, 6 waits for an animation to end, 7 runs the type 1 special and 8 runs the
     * bounce.
     */
    public int state;
    /**
     * In stepMove, directions 0 and 1 change gridY by -1 and +1, and 2 and 3 change gridX by -1
     * and +1. Direction 4 is set at rest and matches no case in the frame switches.
     */
    public int direction;
    /**
     * gridX and gridY hold the current cell. The setup methods copy the starting cell into targetX
     * and targetY, and restore returns the unit there.
     */
    public int gridX;
    public int gridY;
    public int targetX;
    public int targetY;
    /**
     * struck is set only by startStrike and cleared by spawn and restore.
     */
    public boolean struck;
    /**
     * The frame fields are assigned by the setup methods and read by every animation method.
     * Fields a setup method does not assign stay null for that unit, for example frameAttack for
     * type 10 or frameStepC for a verticalOnly unit.
     */
    public byte[] frameStrike;
    public byte[] frameIdle;
    public byte[] frameAttack;
    public byte[] frameWalk;
    public byte[] frameStand;
    public byte[] frameStepA;
    public byte[] frameStepB;
    public byte[] frameStepC;
    public byte[] frameStepD;
    public byte[] frameWalkLeft;
    public byte[] frameWalkRight;
    public byte[] frameWalkUp;
    public byte[] frameWalkDown;
    public byte[] frameHit;
    public byte[] frameDeath;
    public byte[] frameFall;
    /**
     * Only configure sets these two flags. In tryMove, verticalOnly limits types 6, 7, 11 and 12
     * to directions 0 and 1; without it they are limited to 2 and 3.
     */
    public boolean verticalOnly;
    public boolean altSkin;

    /**
     * The constructor records only type and the speed limits. All sprites stay null until
     * configure or configureType runs, so calling spawn first would dereference null sprites.
     */
    public Unit(int type) {
        this.type = type;
        this.speed = 5;
        this.maxSpeed = 30;
        this.moveProgress = 0;
        this.mainSprite = null;
        this.secondSprite = null;
        this.shadowSprite = null;
    }

    // 生成角色
    public final void configure(int initialX, int initialY, boolean verticalOnly, boolean altSkin) {
        // Places the unit at the given cell and records it as the target cell, creates the main
        // and shadow sprites, and sets acceleration 3 and stepLength from the map's cellSize.
        // Frame tables are then chosen from the two flags. Unlike configureType, it creates no
        // secondSprite and leaves state and direction untouched.
        this.gridX = initialX;
        this.targetX = this.gridX;
        this.gridY = initialY;
        this.targetY = this.gridY;
        this.verticalOnly = verticalOnly;
        this.altSkin = altSkin;
        this.mainSprite = new Sprite();
        this.shadowSprite = new Sprite();
        this.speed = 5;
        this.accel = 3;
        this.stepLength = GameLogic.levelMap.cellSize;
        // Each image slot is loaded only while it is still null. The GameLogic cache is therefore
        // shared by all units, and each slot's file is read once.
        String extension = "_t.png";
        
        // 加载角色阴影
        if (GameLogic.imageCache[20] == null) {
            GameLogic.imageCache[20] = GraphicsHelper.loadImage("/sk" + extension);
        }
        
        // 使用标志组合来确定角色类型
        if (this.verticalOnly && !this.altSkin || !this.verticalOnly && this.altSkin) {
            this.frameStand = MIXED_STAND;
            this.frameDeath = MIXED_DEATH;
            this.frameFall = MIXED_FALL;
            this.frameHit = MIXED_HIT;
            this.frameStrike = MIXED_STRIKE;
        } else {
            this.frameStand = MATCHED_STAND;
            this.frameDeath = MATCHED_DEATH;
            this.frameFall = MATCHED_FALL;
            this.frameHit = MATCHED_HIT;
            this.frameStrike = MATCHED_STRIKE;
        }
        
        // Each of the four flag combinations fills step and walk frames for a single axis and
        // loads its own three image slots. The verticalOnly branches fill directions 0 and 1; the
        // others fill 2 and 3.
        if (this.verticalOnly) {
            if (this.altSkin) {
                this.frameStepA = VERTICAL_ALT_STEP_A;
                this.frameStepB = VERTICAL_ALT_STEP_B;
                this.frameWalkLeft = VERTICAL_ALT_WALK_LEFT;
                this.frameWalkRight = VERTICAL_ALT_WALK_RIGHT;
                this.frameStrike = MATCHED_STRIKE;
                this.frameIdle = VERTICAL_ALT_IDLE_SHEET;
                this.frameAttack = VERTICAL_ALT_ATTACK_SHEET;
                this.frameWalk = VERTICAL_ALT_WALK_SHEET;
                if (GameLogic.imageCache[31] == null) {
                    GameLogic.imageCache[31] = GraphicsHelper.loadImage("/klaa" + extension);
                }
                if (GameLogic.imageCache[32] == null) {
                    GameLogic.imageCache[32] = GraphicsHelper.loadImage("/klab" + extension);
                }
                if (GameLogic.imageCache[33] == null) {
                    GameLogic.imageCache[33] = GraphicsHelper.loadImage("/klac" + extension);
                }
            } else {
                this.frameStepA = VERTICAL_STEP_A;
                this.frameStepB = VERTICAL_STEP_B;
                this.frameWalkLeft = VERTICAL_WALK_LEFT;
                this.frameWalkRight = VERTICAL_WALK_RIGHT;
                this.frameStrike = MIXED_STRIKE;
                this.frameIdle = VERTICAL_IDLE_SHEET;
                this.frameAttack = VERTICAL_ATTACK_SHEET;
                this.frameWalk = VERTICAL_WALK_SHEET;
                if (GameLogic.imageCache[23] == null) {
                    GameLogic.imageCache[23] = GraphicsHelper.loadImage("/bara" + extension);
                }
                if (GameLogic.imageCache[24] == null) {
                    GameLogic.imageCache[24] = GraphicsHelper.loadImage("/barb" + extension);
                }
                if (GameLogic.imageCache[25] == null) {
                    GameLogic.imageCache[25] = GraphicsHelper.loadImage("/barc" + extension);
                }
            }
        } else if (this.altSkin) {
            this.frameStepC = HORIZONTAL_ALT_STEP_C;
            this.frameStepD = HORIZONTAL_ALT_STEP_D;
            this.frameWalkUp = HORIZONTAL_ALT_WALK_UP;
            this.frameWalkDown = HORIZONTAL_ALT_WALK_DOWN;
            this.frameIdle = HORIZONTAL_ALT_IDLE_SHEET;
            this.frameAttack = HORIZONTAL_ALT_ATTACK_SHEET;
            this.frameWalk = HORIZONTAL_ALT_WALK_SHEET;
            if (GameLogic.imageCache[35] == null) {
                GameLogic.imageCache[35] = GraphicsHelper.loadImage("/gora" + extension);
            }
            if (GameLogic.imageCache[36] == null) {
                GameLogic.imageCache[36] = GraphicsHelper.loadImage("/gorb" + extension);
            }
            if (GameLogic.imageCache[37] == null) {
                GameLogic.imageCache[37] = GraphicsHelper.loadImage("/gorc" + extension);
            }
        } else {
            this.frameStepC = HORIZONTAL_STEP_C;
            this.frameStepD = HORIZONTAL_STEP_D;
            this.frameWalkUp = HORIZONTAL_WALK_UP;
            this.frameWalkDown = HORIZONTAL_WALK_DOWN;
            this.frameIdle = HORIZONTAL_IDLE_SHEET;
            this.frameAttack = HORIZONTAL_ATTACK_SHEET;
            this.frameWalk = HORIZONTAL_WALK_SHEET;
            if (GameLogic.imageCache[27] == null) {
                GameLogic.imageCache[27] = GraphicsHelper.loadImage("/nika" + extension);
            }
            if (GameLogic.imageCache[28] == null) {
                GameLogic.imageCache[28] = GraphicsHelper.loadImage("/nikb" + extension);
            }
            if (GameLogic.imageCache[29] == null) {
                GameLogic.imageCache[29] = GraphicsHelper.loadImage("/nikc" + extension);
            }
        }
    }

    // 生成角色
    public final void configureType(int initialX, int initialY) {
        // Places the unit, zeroes state, sets direction 4 and gives it the same movement values as
        // configure. It then fills every frame table for types 1, 4, 9 and 5 and a reduced set for
        // type 10. Any other type gets sprites and the shadow image but no frame tables.
        this.gridX = initialX;
        this.targetX = this.gridX;
        this.gridY = initialY;
        this.targetY = this.gridY;
        this.speed = 5;
        this.accel = 3;
        this.stepLength = GameLogic.levelMap.cellSize;
        this.mainSprite = new Sprite();
        this.shadowSprite = new Sprite();
        this.state = 0;
        this.direction = 4;
        this.speed = 5;
        String extension = "_t.png";
        if (GameLogic.imageCache[20] == null) {
            GameLogic.imageCache[20] = GraphicsHelper.loadImage("/sk" + extension);
        }
        // Only type 1 gets a secondSprite and loads two image slots. Types 4, 9 and 5 load three
        // slots each; type 10 loads two.
        if (this.type == 1) {
            this.secondSprite = new Sprite();
            this.frameIdle = TYPE1_IDLE_SHEET;
            this.frameAttack = TYPE1_ATTACK_SHEET;
            this.frameWalk = TYPE1_WALK_SHEET;
            this.frameStand = TYPE1_STAND;
            this.frameStepA = TYPE1_STEP_A;
            this.frameStepB = TYPE1_STEP_B;
            this.frameStepC = TYPE1_STEP_C;
            this.frameStepD = TYPE1_STEP_D;
            this.frameWalkLeft = TYPE1_WALK_LEFT;
            this.frameWalkRight = TYPE1_WALK_RIGHT;
            this.frameWalkUp = TYPE1_WALK_UP;
            this.frameWalkDown = TYPE1_WALK_DOWN;
            this.frameDeath = TYPE1_DEATH;
            this.frameFall = TYPE1_FALL;
            this.frameHit = TYPE1_HIT;
            this.frameStrike = TYPE1_STRIKE;
            if (GameLogic.imageCache[0] == null) {
                GameLogic.imageCache[0] = GraphicsHelper.loadImage("/sya" + extension);
            }
            if (GameLogic.imageCache[6] == null) {
                GameLogic.imageCache[6] = GraphicsHelper.loadImage("/dd" + extension);
            }
        } else if (this.type == 4) {
            this.frameIdle = TYPE4_IDLE_SHEET;
            this.frameAttack = TYPE4_ATTACK_SHEET;
            this.frameWalk = TYPE4_WALK_SHEET;
            this.frameStand = TYPE4_STAND;
            this.frameStepA = TYPE4_STEP_A;
            this.frameStepB = TYPE4_STEP_B;
            this.frameStepC = TYPE4_STEP_C;
            this.frameStepD = TYPE4_STEP_D;
            this.frameWalkLeft = TYPE4_WALK_LEFT;
            this.frameWalkRight = TYPE4_WALK_RIGHT;
            this.frameWalkUp = TYPE4_WALK_UP;
            this.frameWalkDown = TYPE4_WALK_DOWN;
            this.frameDeath = TYPE4_DEATH;
            this.frameFall = TYPE4_FALL;
            this.frameHit = TYPE4_HIT;
            this.frameStrike = TYPE4_STRIKE;
            if (GameLogic.imageCache[7] == null) {
                GameLogic.imageCache[7] = GraphicsHelper.loadImage("/bofa" + extension);
            }
            if (GameLogic.imageCache[8] == null) {
                GameLogic.imageCache[8] = GraphicsHelper.loadImage("/bofb" + extension);
            }
            if (GameLogic.imageCache[9] == null) {
                GameLogic.imageCache[9] = GraphicsHelper.loadImage("/bofc" + extension);
            }
        } else if (this.type == 9) {
            this.frameIdle = TYPE9_IDLE_SHEET;
            this.frameAttack = TYPE9_ATTACK_SHEET;
            this.frameWalk = TYPE9_WALK_SHEET;
            this.frameStand = TYPE9_STAND;
            this.frameStepA = TYPE9_STEP_A;
            this.frameStepB = TYPE9_STEP_B;
            this.frameStepC = TYPE9_STEP_C;
            this.frameStepD = TYPE9_STEP_D;
            this.frameWalkLeft = TYPE9_WALK_LEFT;
            this.frameWalkRight = TYPE9_WALK_RIGHT;
            this.frameWalkUp = TYPE9_WALK_UP;
            this.frameWalkDown = TYPE9_WALK_DOWN;
            this.frameDeath = TYPE9_DEATH;
            this.frameFall = TYPE9_FALL;
            this.frameHit = TYPE9_HIT;
            this.frameStrike = TYPE9_STRIKE;
            if (GameLogic.imageCache[12] == null) {
                GameLogic.imageCache[12] = GraphicsHelper.loadImage("/unga" + extension);
            }
            if (GameLogic.imageCache[13] == null) {
                GameLogic.imageCache[13] = GraphicsHelper.loadImage("/ungb" + extension);
            }
            if (GameLogic.imageCache[14] == null) {
                GameLogic.imageCache[14] = GraphicsHelper.loadImage("/ungc" + extension);
            }
        } else if (this.type == 5) {
            this.frameIdle = TYPE5_IDLE_SHEET;
            this.frameAttack = TYPE5_ATTACK_SHEET;
            this.frameWalk = TYPE5_WALK_SHEET;
            this.frameStand = TYPE5_STAND;
            this.frameStepA = TYPE5_STEP_A;
            this.frameStepB = TYPE5_STEP_B;
            this.frameStepC = TYPE5_STEP_C;
            this.frameStepD = TYPE5_STEP_D;
            this.frameWalkLeft = TYPE5_WALK_LEFT;
            this.frameWalkRight = TYPE5_WALK_RIGHT;
            this.frameWalkUp = TYPE5_WALK_UP;
            this.frameWalkDown = TYPE5_WALK_DOWN;
            this.frameDeath = TYPE5_DEATH;
            this.frameFall = TYPE5_FALL;
            this.frameHit = TYPE5_HIT;
            this.frameStrike = TYPE5_STRIKE;
            if (GameLogic.imageCache[16] == null) {
                GameLogic.imageCache[16] = GraphicsHelper.loadImage("/spaa" + extension);
            }
            if (GameLogic.imageCache[17] == null) {
                GameLogic.imageCache[17] = GraphicsHelper.loadImage("/spab" + extension);
            }
            if (GameLogic.imageCache[18] == null) {
                GameLogic.imageCache[18] = GraphicsHelper.loadImage("/spac" + extension);
            }
        } else if (this.type == 10) {
            // Type 10 leaves frameAttack, the step, death, fall and strike tables unset.
            this.frameIdle = TYPE10_IDLE_SHEET;
            this.frameWalk = TYPE10_WALK_SHEET;
            this.frameStand = TYPE10_STAND;
            this.frameWalkLeft = TYPE10_WALK_LEFT;
            this.frameWalkRight = TYPE10_WALK_RIGHT;
            this.frameWalkUp = TYPE10_WALK_UP;
            this.frameWalkDown = TYPE10_WALK_DOWN;
            this.frameHit = TYPE10_HIT;
            if (GameLogic.imageCache[21] == null) {
                GameLogic.imageCache[21] = GraphicsHelper.loadImage("/rega" + extension);
            }
            if (GameLogic.imageCache[22] == null) {
                GameLogic.imageCache[22] = GraphicsHelper.loadImage("/regb" + extension);
            }
        }
    }

    // 重置动画
    private void refreshSprite() {
        // Shows the stand frames on the idle sheet and restarts the sprite. It runs whenever the
        // unit rests or begins a move.
        this.mainSprite.applyFrameData(this.frameIdle, false, this.frameStand);
        this.mainSprite.reset();
    }

    // 将角色放置在地图
    public final void spawn() {
        // Puts the shadow on actorsThird, hidden. Type 1 adds its main sprite to actorsSecond,
        // hidden, and its secondSprite to actorsThird. The other listed types add only the main
        // sprite to actorsSecond. Type 5 also shows its shadow, and the main sprite is placed on
        // the current cell.
        this.shadowSprite.applyFrameData(SHADOW_SHEET, true, SHADOW_FRAMES);
        this.shadowSprite.visible = false;
        GameLogic.actorsThird.addElement(this.shadowSprite);
        this.struck = false;
        if (this.type == 1) {
            refreshSprite();
            this.mainSprite.visible = false;
            this.secondSprite.applyFrameData(SECOND_SHEET, true, SECOND_FRAMES);
            this.secondSprite.visible = false;
            GameLogic.actorsSecond.addElement(this.mainSprite);
            GameLogic.actorsThird.addElement(this.secondSprite);
        } else if (this.type == 4 || this.type == 10 || this.type == 9 || this.type == 5 || this.type == 6 || this.type == 7 || this.type == 11 || this.type == 12) {
            refreshSprite();
            GameLogic.actorsSecond.addElement(this.mainSprite);
        }
        if (this.type == 5) {
            this.shadowSprite.visible = true;
            this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        }
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
    }

    /**
     * Puts the unit back on targetX/targetY, reclaims that tile, and clears any fall or bounce
     * state. A struck unit is returned from actorsFirst to actorsSecond to undo
     * startAscend.
     */
    public final void restore() {
        this.gridX = this.targetX;
        this.gridY = this.targetY;
        GameLogic.levelMap.tileAt(this.gridX, this.gridY).unit = this;
        refreshSprite();
        if (this.type == 1) {
            this.secondSprite.visible = false;
        }
        if (this.type == 1 || this.type == 4 || this.type == 10 || this.type == 9
                || this.type == 5 || this.type == 6 || this.type == 7
                || this.type == 11 || this.type == 12) {
            // This list move depends on struck still being true, so it must run before struck is
            // cleared further down. Clearing struck first would leave the sprite on actorsFirst.
            if (this.struck) {
                GameLogic.moveActor(this.mainSprite, GameLogic.actorsFirst, GameLogic.actorsSecond);
            }
        }
        this.mainSprite.visible = true;
        this.mainSprite.reset();
        // Only type 5 keeps a visible shadow at rest, matching spawn.
        if (this.type == 5) {
            this.shadowSprite.visible = true;
        } else {
            this.shadowSprite.visible = false;
        }
        this.shadowSprite.reset();
        this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.struck = false;

        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));

        // State 0 with direction 4 makes update a no-op until tryMove is called.
        this.state = 0;
        this.direction = 4;
    }

    /**
     * Starts a move in newDirection (0 to 3). Type 10 never moves and goes straight to state 5,
     * and types 6, 7, 11 and 12 are held to one axis. If canMove reports the way blocked,
     * startWalk plays walk frames in place. Otherwise the unit stays in state 2 and the next
     * update runs probeForward.
     */
    public final void tryMove(int newDirection) {
        refreshSprite();
        if (this.type == 10) {
            this.state = 5;
            return;
        }
        this.state = 2;
        if (this.type == 7 || this.type == 6
                || this.type == 11 || this.type == 12) {

            // 只能竖直移动的单位不能左右移动，反之亦然
            if (this.verticalOnly) {
                // Refusal sets state 5 and leaves direction unchanged, so the unit rests without
                // playing walk frames.
                if (newDirection == 2 || newDirection == 3) {
                    this.state = 5;
                    return;
                }
            } else if (newDirection == 0 || newDirection == 1) {
                this.state = 5;
                return;
            }
        } 
        
        this.direction = newDirection;
        // speed restarts at 5, so every new move accelerates from the same value.
        this.speed = 5;
        if (!GameLogic.levelMap.canMove(this.gridX, this.gridY, newDirection)) {
            startWalk();
            return;
        }

    }

    /**
     * Plays one pass of the walk frames for the current direction at the current cell. finishWalk
     * switches the unit to state 5 once the pass ends.
     */
    private void startWalk() {
        this.state = 4;
        this.moveProgress = 0;
        this.speed = 5;
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        // Direction 4, or any value outside 0 to 3, applies no frames, so the sprite keeps
        // whatever frames it already had.
        switch (this.direction) {
            case 0 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkLeft);
            case 1 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkRight);
            case 2 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkUp);
            case 3 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkDown);
            default -> {
            }
        }
    }

    /**
     * Ends a slide whose next cell is missing or has floor 100. It plays sound slot 1 and shows
     * the death frames on the attack sheet in state 6, and hides the shadow. struck is left as it
     * was, normally false after spawn or restore, so startAscend later hides the sprite instead of
     * showing fall frames.
     */
    private void startHit() {
        GameLogic.playTrack(GameLogic.soundIds[1]);
        this.moveProgress = 0;
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.state = 6;
        this.mainSprite.applyFrameData(this.frameAttack, false, this.frameDeath);
        this.mainSprite.reset();
        this.shadowSprite.visible = false;
    }

    /**
     * Runs for type 1 only. It plays sound slot 2 and the nine special frames in state 7, driven
     * by clearTile. Other types return with their state unchanged.
     */
    public final void startSpecial() {
        if (this.type != 1) {
            return;
        }
        GameLogic.playTrack(GameLogic.soundIds[2]);
        this.moveProgress = 0;
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.state = 7;
        this.mainSprite.applyFrameData(this.frameIdle, false, TYPE1_SPECIAL_FRAMES);
        this.mainSprite.reset();
    }

    /**
     * Each call advances the current state by one tick. States 0 and 5, and values without a case,
     * do nothing.
     */
    public final void update() {
        switch (this.state) {
            case 0 -> {
                return;
            }
            case 2 -> {
                // The unit may stay in state 2 when the next cell is held by a unit that is not
                // resting, so probeForward is retried on later calls.
                probeForward();
                break;
            }
            case 3 -> {
                stepMove();
                return;
            }
            case 4 -> {
                finishWalk();
                return;
            }
            case 5 -> {
                return;
            }
            case 6 -> {
                startAscend();
                return;
            }
            case 7 -> {
                clearTile();
                return;
            }
            case 8 -> {
                bounceUpdate();
                return;
            }
        }
    }

    /**
     * Waits for the walk frames to finish, then shows the stand frames and sets state 5. Only type
     * 5 realigns its shadow, because spawn and restore show the shadow only for type 5.
     */
    private void finishWalk() {
        if (this.mainSprite.finished) {
            refreshSprite();
            this.state = 5;
            this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
            if (this.type == 5) {
                this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
            }
        }
    }

    /**
     * Marks the unit as struck, so startAscend shows fall frames instead of hiding
     * it.
     */
    public final void startStrike() {
        this.moveProgress = 0;
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        // Only type 5 hides its shadow here. Other shadows stay as they are until startAscend
        // hides every shadow.
        if (this.type == 5) {
            this.shadowSprite.visible = false;
        }
        this.state = 6;
        this.struck = true;
        this.mainSprite.applyFrameData(this.frameAttack, false, this.frameStrike);
        this.mainSprite.setPosition(0, 0);
        this.mainSprite.reset();
    }

    /**
     * Works like startWalk, but returns right after setting state 4 when direction is outside 0 to
     * 3, leaving the sprites unplaced. finishWalk then waits on the animation the main sprite
     * already has.
     */
    public final void resumeMove() {
        this.state = 4;
        this.moveProgress = 0;
        this.speed = 5;
        switch (this.direction) {
            case 0 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkLeft);
            case 1 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkRight);
            case 2 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkUp);
            case 3 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkDown);
            default -> {
                return;
            }
        }
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
    }

    /**
     * Runs for type 1 only. Each call raises secondSprite one unit further above the anchor and
     * swings it sideways. faceX uses the offset from before this call's change. Starting at 0 with
     * bounceDir 1, the offset climbs 4, 8, … 24, flips, falls to -24 and flips again, so the sway
     * spans -24 to 24 around bounceBaseX.
     */
    private void bounceUpdate() {
        if (this.type != 1) {
            return;
        }
        this.bounceTick++;
        int faceX = this.bounceBaseX + this.bounceOffset;
        int faceY = this.bounceBaseY - this.bounceTick;
        // With a bounceDir other than 1 or -1, the offset would stay fixed and the sprite would
        // only rise.
        if (this.bounceDir == 1) {
            this.bounceOffset += 4;
            if (this.bounceOffset > 20) {
                this.bounceDir = -1;
            }
        } else if (this.bounceDir == -1) {
            this.bounceOffset -= 4;
            if (this.bounceOffset < -20) {
                this.bounceDir = 1;
            }
        }
        // Placement stops once faceY drops to -100 or below, that is after bounceBaseY + 100
        // ticks. For a base of 60, the last placement happens at tick 159. redrawNeeded is still
        // set on every call, and bounceTick keeps growing.
        if (faceY > -100) {
            this.secondSprite.placeAnimation(faceX, faceY);
        }
        GameLogic.redrawNeeded = true;
    }

    /**
     * Runs in state 6 on each update and does nothing until the current animation finishes. It
     * then frees the map cell with clearMonster and enters state 8, so the rest of the body runs
     * once per finished animation.
     */
    private void startAscend() {
        if (!this.mainSprite.finished) {
            return;
        }
        this.bounceOffset = 0;
        this.bounceDir = 1;
        this.state = 8;
        GameLogic.levelMap.clearMonster(this.gridX, this.gridY);
        // struck is set only by startStrike. A struck unit shows its fall frame and moves from
        // actorsSecond to actorsFirst. restore reverses this move, so the two list moves must stay
        // paired.
        if (this.struck) {
            this.mainSprite.applyFrameData(this.frameAttack, false, this.frameFall);
            this.mainSprite.setPosition(0, 0);
            GameLogic.moveActor(this.mainSprite, GameLogic.actorsSecond, GameLogic.actorsFirst);
        } else {
            this.mainSprite.visible = false;
        }
        this.shadowSprite.visible = false;
        // Other types end here. In state 8 their bounceUpdate returns at once, and release and
        // reset skip state 8, so only restore brings them back.
        if (this.type != 1) {
            return;
        }
        // For type 1, this starts the map timer, plays sound slot 6 and shows the second sprite at
        // the main sprite's position. bounceTick is zeroed so the rise starts from the anchor.
        GameLogic.levelMap.startTimer();
        GameLogic.playTrack(GameLogic.soundIds[6]);
        this.secondSprite.applyFrameData(SECOND_SHEET, true, SECOND_FRAMES);
        this.secondSprite.visible = true;
        // The bounce is anchored at the main sprite's current placed position, read from its
        // animation fields posX and posY.
        this.secondSprite.placeAnimation(this.mainSprite.animation.posX, this.mainSprite.animation.posY);
        this.bounceTick = 0;
        this.bounceBaseX = this.mainSprite.animation.posX;
        this.bounceBaseY = this.mainSprite.animation.posY;
    }

    /**
     * While the type 1 special animation is still running, GameLogic.inactive is held false. When
     * it ends, inactive returns to true, the sheep is cleared, and the cell is released. The tile may
     * already be missing, hence the null check.
     */
    private void clearTile() {
        if (this.type != 1) {
            return;
        }
        // inactive is written on every update while in state 7, not only once.
        GameLogic.inactive = false;
        if (!this.mainSprite.finished) {
            return;
        }
        GameLogic.inactive = true;
        GameLogic.levelMap.sheepCleared();
        FrameInfo tile = GameLogic.levelMap.tileAt(this.gridX, this.gridY);
        if (tile != null) {
            tile.unit = null;
        }
        this.mainSprite.visible = false;
        // State 8 then runs bounceUpdate on the bounce fields as they were last set; this path
        // does not reset them.
        this.state = 8;
    }

    /**
     * Advances the slide by one tick. speed grows by accel up to maxSpeed before it is added. From
     * speed 5 with accel 3, progress runs 8, 19, 33, so with a cellSize of 24 the cell changes on
     * the third tick. Leftover progress is dropped and speed is not reset between cells, so later
     * cells take fewer ticks until speed reaches 30.
     */
    private void stepMove() {
        int dt = 1;
        if (this.speed < this.maxSpeed) {
            this.speed += this.accel * dt;
            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }
        }
        this.moveProgress += this.speed * dt;
        if (this.moveProgress < this.stepLength) {
            // Between cells, the main sprite is drawn moveProgress along direction from its cell,
            // and the shadow copies the main sprite's position.
            this.mainSprite.placeAnimation(GameLogic.levelMap.screenXOffset(this.gridX, this.direction, this.moveProgress), GameLogic.levelMap.screenYOffset(this.gridY, this.direction, this.moveProgress));
            this.shadowSprite.placeAnimation(this.mainSprite.animation.posX, this.mainSprite.animation.posY);
            return;
        }
        this.moveProgress = 0;
        FrameInfo tile = GameLogic.levelMap.tileAt(this.gridX, this.gridY);
        // The current tile is released before gridX or gridY change. It is dereferenced without a
        // check, so the cell the unit stands on must exist on the map.
        tile.unit = null;
        // Directions 0 and 1 step gridY, 2 and 3 step gridX; any other value leaves the cell
        // unchanged.
        switch (this.direction) {
            case 0 -> {
                this.gridY--;
                break;
            }
            case 1 -> {
                this.gridY++;
                break;
            }
            case 2 -> {
                this.gridX--;
                break;
            }
            case 3 -> {
                this.gridX++;
            }
        }

        FrameInfo nextTile = GameLogic.levelMap.tileAt(this.gridX, this.gridY);
        // A missing tile, or a tile whose floor is 100, ends the slide in startHit with the
        // death frames. Only a valid tile takes ownership of the unit through its unit field.
        if (nextTile != null && nextTile.floor != 100) {
            nextTile.unit = this;
            // An object on the new tile is cast to DoorTile and told of the contact. If that
            // leaves this unit in state 4, 6 or 7, the slide ends here without snapping the
            // sprites to the cell.
            DoorTile door = (DoorTile) nextTile.object;
            if (door != null) {
                DoorTile doorCopy = (DoorTile) nextTile.object;
                doorCopy.onPlayerContact(this);
                if (this.state == 6 || this.state == 7) {
                    return;
                }
                if (this.state == 4) {
                    return;
                }
            }
            // canMove returning false means the slide stops on this cell. startWalk plays the walk
            // frames once, and finishWalk then parks the unit in state 5.
            if (!GameLogic.levelMap.canMove(this.gridX, this.gridY, this.direction)) {
                startWalk();
                return;
            }
            // A unit in the next cell sends this unit back to state 2, so the next update runs
            // probeForward and may call interact. An empty next cell keeps state 3, and the slide
            // continues.
            FrameInfo neighbor = GameLogic.levelMap.neighborAt(this.gridX, this.gridY, this.direction);
            if (neighbor != null) {
                Unit other = (Unit) neighbor.unit;
                if (other != null) {
                    this.moveProgress = 0;
                    this.state = 2;
                }
            }
            // Each completed cell snaps both sprites to the new cell's exact screen position.
            this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
            this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
            return;
        }
        startHit();
    }


    /**
     * Looks one cell ahead in direction. A missing or empty cell starts the slide in state 3; a
     * missing cell later makes stepMove call startHit. A unit in that cell is engaged only when it
     * rests in state 4 or 5. Otherwise this unit stays in state 2 and looks again on the next
     * update.
     */
    private void probeForward() {
        FrameInfo neighbor = GameLogic.levelMap.neighborAt(this.gridX, this.gridY, this.direction);
        Unit other = null;
        if (neighbor != null) {
            other = (Unit) neighbor.unit;
        }
        if (neighbor == null || other == null) {
            this.state = 3;
            // Direction 4, or any other value outside 0 to 3, sets state 3 without changing
            // frames.
            switch (this.direction) {
                case 0 -> this.mainSprite.applyFrameData(this.frameIdle, true, this.frameStepA);
                case 1 -> this.mainSprite.applyFrameData(this.frameIdle, true, this.frameStepB);
                case 2 -> this.mainSprite.applyFrameData(this.frameIdle, true, this.frameStepC);
                case 3 -> {
                    this.mainSprite.applyFrameData(this.frameIdle, true, this.frameStepD);
                    break;
                }
            }

        } else {
            if (other.state == 2 || other.state == 6) {
                return;
            }
            if (other.state != 5 && other.state != 4) {
                return;
            }
            this.moveProgress = 0;
            this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
            this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
            // interact may switch this unit to state 6 through push or dodge mode. Only when it
            // did not does this unit play walk frames in place and then park in state 5.
            other.interact(this, this.direction);
            if (this.state != 6) {
                startWalk();
            }
        }
    }

    /**
     * Resolves a meeting between the moving invoker and this resting unit; direction is the
     * invoker's direction. The checks run in order, and the early returns matter. Type 10 and type
     * 5 receivers are handled first. After that, invokers of type 4, 6 or 7, and two type 1 units,
     * cause nothing.
     */
    private void interact(Unit invoker, int direction) {
        if (this.state != 5 && this.state != 4) {
            return;
        }
        if (this.type == 10) {
            if (invoker.type == 5) {
                invoker.enterPushMode();
                this.enterFollowMode();
                return;
            }
            // The type 10 unit plays the walk frames it uses for the reverse direction; for
            // example, invoker direction 0 plays frameWalkRight. State 4 then lets finishWalk park
            // it again.
            switch (direction) {
                case 0 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkRight);
                case 1 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkLeft);
                case 2 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkDown);
                case 3 -> this.mainSprite.applyFrameData(this.frameWalk, false, this.frameWalkUp);
                default -> {
                    return;
                }
            }
            this.mainSprite.reset();
            this.state = 4;
            return;
        } else if (this.type == 5) {
            // A type 5 meeting a type 5 does nothing. Any other invoker puts this type 5 into push
            // mode and itself into follow mode, and both end in state 6.
            if (invoker.type != 5) {
                this.enterPushMode();
                invoker.enterFollowMode();
            }
            return;
        }
        if (invoker.type == 4
                || invoker.type == 6
                || invoker.type == 7) {
            return;
        }
        if ((invoker.type == 1 && this.type == 1)) {
            return;
        }
        // Receivers reaching here are neither type 5 nor type 10. A type 5 invoker enters push
        // mode and the receiver enters follow mode.
        if (invoker.type == 5) {
            invoker.enterPushMode();
            this.enterFollowMode();
        }
        // The four dodge checks always make the type 1 side dodge, whether it is invoker or
        // receiver, when the other side is type 9, 11 or 12.
        if (this.type == 1 && invoker.type == 9) {
            this.enterDodge();
        }
        if (this.type == 9 && invoker.type == 1) {
            invoker.enterDodge();
        }
        if (this.type == 1 && (invoker.type == 11
                || invoker.type == 12)) {
            this.enterDodge();
        }
        if ((this.type == 11
                || this.type == 12) && invoker.type == 1) {
            invoker.enterDodge();
        }
    }

    /**
     * Acts for type 5 only. It plays sound slot 5 and shows the hit frames in state 6 at the
     * current cell, and realigns the shadow without changing its visibility.
     */
    private void enterPushMode() {
        if (this.type != 5) {
            return;
        }
        GameLogic.playTrack(GameLogic.soundIds[5]);
        this.moveProgress = 0;
        this.state = 6;
        this.mainSprite.applyFrameData(this.frameIdle, false, this.frameHit);
        this.mainSprite.reset();
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
    }

    /**
     * Acts for every type except 5. It shows the hit frames in state 6 and makes the shadow
     * visible on the cell; startAscend hides the shadow again when the frames end.
     */
    private void enterFollowMode() {
        if (this.type == 5) {
            return;
        }
        this.moveProgress = 0;
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.state = 6;
        this.mainSprite.applyFrameData(this.frameIdle, false, this.frameHit);
        this.mainSprite.reset();
        this.shadowSprite.visible = true;
        this.shadowSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
    }

    /**
     * Acts for type 1 only. It starts the map timer, plays sound slot 0 and shows the dodge frames
     * on the dodge sheet in state 6. When they finish, startAscend sets the second sprite
     * bouncing.
     */
    private void enterDodge() {
        if (this.type != 1) {
            return;
        }
        GameLogic.levelMap.startTimer();
        GameLogic.playTrack(GameLogic.soundIds[0]);
        this.moveProgress = 0;
        this.mainSprite.placeAnimation(GameLogic.levelMap.screenX(this.gridX), GameLogic.levelMap.screenY(this.gridY));
        this.state = 6;
        this.mainSprite.applyFrameData(TYPE1_DODGE_SHEET, false, TYPE1_DODGE_FRAMES);
        this.mainSprite.reset();
    }

    /**
     * Parks the unit in state 5 with direction 4, where neighbours can engage it through interact.
     * A unit in state 4, 6 or 8 is left running.
     */
    public final void release() {
        if (this.state != 6 && this.state != 8 && this.state != 4) {
            this.direction = 4;
            this.state = 5;
        }
    }

    /**
     * Uses the same guard as release but sets state 0. A unit in state 0 still blocks a neighbour
     * in probeForward, but it is never passed to interact, so the mover keeps retrying in state 2.
     */
    public final void reset() {
        if (this.state != 6 && this.state != 8 && this.state != 4) {
            this.direction = 4;
            this.state = 0;
        }
    }
}
