/**
 * Models every in-game object as one mutable record whose int type picks its behavior: doors, the
 * base, the input cursor, towers and their shots, walking and flying enemies, altars, portals,
 * draggable platforms and screen markers. A unit is built by load from a short[] record, either
 * from level data through create or from the static spawn helpers, and is then handed to Game.add.
 * Each frame, update moves it by its velocity and runs the branch for its type, and draw renders
 * it in screen space. Enemies walk PathFinder routes through moveTo and stepAlongPath, towers
 * cycle through updateTower, and static fields such as unitStrength, chaseTarget and the pending
 * platform slot connect units to each other.
 */
final class Unit
{
    /**
     * Counts draw calls for types 6, 15 and 17 whose parent is not a kind 2 altar. This class only
     * ever increments it.
     */
    private static int drawCount;
    /**
     * Starts at 999 in the static block. Nothing in this class raises it again.
     */
    static int nearestOffscreenDistance;
    /**
     * The bar is 40 by 4 pixels and is centered on screenX by subtracting barWidth >> 1, which is
     * 20 pixels.
     */
    private int barWidth = 40;
    private int barHeight = 4;
    /**
     * barHighColor and barBgColor fill the enemy health bar. barMidColor and barLowColor fill the
     * countdown bar drawn over a tower that a type 38 unit is holding.
     */
    private int barHighColor = 16711680;
    private int barBgColor = 16777215;
    private int barLowColor = 2248841;
    private int barMidColor = 15073794;
    /**
     * Indexed by tower level 0 to 2 and added to screenY to place the start point of a type 9
     * beam.
     */
    private static final int[] beamOffsets;
    /**
     * Its length, 5, caps how many pairs of side lines drawBeam draws, whatever width is passed.
     */
    private static final int[] beamColors;
    /**
     * Sixteen x,y pixel pairs, one per facingSlot. attack reads the pair at facingSlot << 1 to
     * offset a subtype 3 flame spawn. Example: facingSlot 2 reads entries 4 and 5, giving (-15,
     * -21).
     */
    private int[] slotOffsets = { 0, -23, -10, -24, -15, -21, -20, -15, -23, -9, -21, -1, -18, 4, -11, 6, -2, 7, 9, 6, 14, 3, 18,
            -1, 19, -10, 16, -16, 14, -23, 9, -24 };
    /**
     * Only read in this class. Cursor state 3 checks placement only while engaged is set and
     * retreating is clear, and cursor state 4 places a tower only while retreating is set.
     */
    static boolean engaged;
    static boolean retreating;
    /**
     * Cursor state 4 refuses to place a tower when leader is in the same cell as the cursor.
     */
    static Unit leader;
    /**
     * Milliseconds between type 12 drops by a type 20 unit. When the cell below is not tile 0 or
     * 2, the timer restarts at half this value, so the next try comes 1500 ms later.
     */
    private static int attackCooldown;
    /**
     * facingSlot, 0 to 15, is the turret slot that gets drawn. previousSlot holds the last
     * direction while aiming and is -1 once aligned. turning is true when the increasing way round
     * is shorter.
     */
    private int facingSlot = 0;
    private int previousSlot = -1;
    private boolean turning;
    /**
     * The animation kinds a type 41 unit can be given. isBeacon accepts exactly these four values.
     */
    private static int[] beaconKinds;
    /**
     * One [min, max) pixel Y range per levelId % 3, passed to Core.random to place a beacon.
     */
    private static int[][] spawnPoints;
    public static Unit chaseTarget;
    /**
     * Scratch corners for updateDrag, shared by all platforms: [0] top-left, [1] bottom-left, [2]
     * bottom-right, [3] top-right, each stored as {x, y} in pixels.
     */
    private static int[][] corners;
    /**
     * Links between units. subordinate is a follower, such as a door's second half, a portal's
     * exit or a panel's next panel. parent is the spawner, firing tower or lure source. target is
     * the route goal.
     */
    Unit subordinate;
    Unit parent;
    Unit target;
    int type;
    int teamId;
    int layer;
    // positions and velocities are fixed point with 8 fractional bits
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int screenX;
    int screenY;
    int flags;
    /**
     * Palette index passed to setPalette before drawing. attack sets 1 on slowed enemies. 2 is
     * used for hidden type 32 and 38 enemies and for type 34.
     */
    private int palette;
    /**
     * Slot meanings depend on type. For towers, [0] is the range in fixed point, [1] the beam
     * frames left, [3] the damage, [4] the shots fired in the current attack, [5] is 1 while a
     * type 38 unit holds the tower, and [6] and [7] are the platform team and slot. For enemies,
     * [0] is the slow updates left, [1] the health bar milliseconds, and [2] the portal hold or
     * the lure flag.
     */
    int[] stats;
    /**
     * Four entries for type 12, indexed by a portal's stats[3]. -1 marks a portal this unit has
     * already passed through, and both routeToNearest and the portal skip such entries.
     */
    private int[] blockedSlots;
    /**
     * Left, top, right and bottom in fixed point world coordinates. updateHitBox rebuilds it,
     * except for type 18, whose box is set once by load.
     */
    private int[] hitBox;
    int state;
    int timer;
    /**
     * Route nodes are read from the end. pathIndex starts at length - 1, the start cell, and
     * counts down toward the goal.
     */
    public PathFinder route;
    private int pathIndex;
    private int direction;
    int subtype;
    Animator animator;
    private SpriteSheet spriteSheet;
    private Animator statusIcon;
    /**
     * Pixel rectangle of the tile 8 region a platform may move within. It is null for other types,
     * which makes computeZoneBounds and isBlocked apply only to platforms.
     */
    private int[] zoneBounds = null;
    /**
     * Pixel rectangle below a platform, kept up to date by updateLabelRect each update.
     */
    int[] labelRect = null;
    /**
     * Towers carried by a platform, one per cell: 4, 6 or 8 slots depending on shape. It stays
     * null for units that are not platforms.
     */
    Unit[] occupants = null;
    private Unit attackTarget;
    int hp;
    int level;
    /**
     * Animation base per tower subtype, used when drawing the idle frame or starting an attack.
     * Only subtype 1 has a nonzero base, 1.
     */
    private static int[] frameOffsets;
    public static int[] frameIndices;
    /**
     * Base hit points per enemy kind: index 0 for type 12, 1 for type 13, 2 for type 20, 3 for
     * type 24, 4 for type 26, 5 for type 32, 6 for type 34, 7 for type 35, 8 for type 38 and 9 for
     * type 42. applyWave scales all ten in place, and spawnUnit and the health bar read them.
     */
    public static int[] unitStrength;
    /**
     * Platform slot parked by spawnAtCell for the next tower spawned while Game.restoring is set.
     * -1 means nothing is waiting.
     */
    private static int pendingSlotX;
    private static int pendingSlotY;
    /**
     * arrived makes stepAlongPath pick the next node. waypointX and waypointY are the fixed point
     * center of the cell being walked to.
     */
    private boolean arrived;
    private int waypointX;
    private int waypointY;
    
    /**
     * Reads a level record: [0] type, [1] team, [2] and [3] the pixel position, shifted 8 bits
     * into fixed point, [4] flags, [5] the starting animation, [6] the layer, and [7] onward
     * type-specific values. Cases that break reach the shared tail that plays data[5] and takes
     * the layer from data[6]. Cases that return set their own layer or keep 0. Example: x 100
     * becomes posX 25600.
     */
    private void load(final short[] data) {
        this.type = data[0];
        this.teamId = data[1];
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        this.flags = data[4];
        this.hitBox = new int[4];
        this.palette = 0;
        switch (this.type) {
            case 0: {
                this.stats = new int[1];
                this.stats[0] = 0;
                this.setSprite(Game.sprites[23]);
                // Registers the door in Game.doors. doorStates is reallocated to the new count, so
                // all door states start again at 0 whenever another door loads.
                Game.doors[Game.doorCount++] = this;
                Level.doorStates = new int[Game.doorCount];
                this.flags |= 0x400;
                // Animation 2 gets a second half from createUnit(0). That half has stats[0] 1, so
                // isSecondary makes update skip its door logic.
                if (data[5] == 2) {
                    this.subordinate = createUnit(0, this, null);
                    this.layer = 201;
                }
                else {
                    this.layer = 200;
                }
                this.setAnimation(data[5], -1);
                return;
            }
            case 1: {
                this.stats = new int[1];
                this.stats[0] = data[7];
                this.setSprite(Game.sprites[22]);
                // stats[0] from data[7] is a bit mask. draw shows blinking frame i + 1 for each
                // set bit i of the low four.
                Game.base = this;
                this.flags |= 0x400;
                break;
            }
            case 2: {
                this.stats = new int[1];
                this.setSprite(Game.sprites[12]);
                this.layer = 300;
                return;
            }
            case 3: {
                this.setSprite(Game.sprites[10]);
                break;
            }
            case 4: {
                this.state = 0;
                Game.cursor = this;
                this.flags |= 0x18;
                // Moves the camera to the cursor's loaded position before centering it.
                Game.cameraX = this.posX;
                Game.cameraY = this.posY;
                Game.centerCamera();
                this.layer = 100;
                return;
            }
            case 5: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[18]);
                break;
            }
            case 6: {
                this.stats = new int[1];
                this.setSprite(Game.sprites[13]);
                break;
            }
            case 7: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[14]);
                break;
            }
            case 8: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[15]);
                break;
            }
            case 9: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[16]);
                break;
            }
            case 10: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[17]);
                break;
            }
            case 12: {
                this.stats = new int[3];
                this.stats[0] = 0;
                this.stats[2] = 0;
                this.blockedSlots = new int[4];
                this.setSprite(Game.sprites[20]);
                break;
            }
            case 13: {
                this.stats = new int[3];
                this.stats[0] = 0;
                this.setSprite(Game.sprites[21]);
                break;
            }
            case 14: {
                this.stats = new int[2];
                this.setSprite(Game.sprites[24]);
                this.flags |= 0x400;
                this.flags |= 0x2000;
                break;
            }
            case 15: {
                this.stats = new int[6];
                this.setSprite(Game.sprites[13]);
                return;
            }
            case 17: {
                this.setSprite(Game.sprites[13]);
                break;
            }
            case 18: {
                // Type 18 is an undrawn trigger box. data[6] and data[7] are its width and height
                // in pixels. stats[2] is the mode read by update, and stats[3] is the id of a unit
                // to track.
                this.hitBox[0] = this.posX;
                this.hitBox[1] = this.posY;
                this.hitBox[2] = this.posX + (data[6] << 8);
                this.hitBox[3] = this.posY + (data[7] << 8);
                this.stats = new int[4];
                this.stats[0] = data[5];
                this.stats[1] = data[8];
                this.stats[2] = data[9];
                this.stats[3] = data[10];
                this.flags |= 0x10;
                this.layer = 0;
                return;
            }
            case 19: {
                this.setSprite(Game.sprites[13]);
                return;
            }
            case 20: {
                this.stats = new int[3];
                this.setSprite(Game.sprites[25]);
                return;
            }
            case 21: {
                this.setSprite(Game.sprites[26]);
                this.stats = new int[4];
                this.stats[0] = data[7];
                this.stats[1] = data[8];
                this.stats[2] = data[9];
                this.stats[3] = -1;
                break;
            }
            case 22: {
                this.setSprite(Game.sprites[25]);
                return;
            }
            case 23: {
                this.setSprite(Game.sprites[27]);
                this.flags |= 0x400;
                if (data[7] == 0) {
                    this.flags |= 0x2000;
                }
                this.layer = 200;
                this.setAnimation(data[5], -1);
                return;
            }
            case 24: {
                this.stats = new int[3];
                this.stats[0] = 0;
                this.setSprite(Game.sprites[28]);
                break;
            }
            case 25: {
                this.setSprite(Game.sprites[29]);
                this.flags |= 0x40C;
                break;
            }
            case 26: {
                this.stats = new int[3];
                // Flight speed in fixed point from a percentage. A Config.values[24] of 150 gives
                // (150 << 8) / 100 = 384, which is 1.5 pixels per update before Game.speed.
                this.stats[2] = (Config.values[24] << 8) / 100;
                this.setSprite(Game.sprites[31]);
                break;
            }
            case 27:
            case 34: {
                if (this.type == 34) {
                    this.stats = new int[3];
                    this.stats[0] = 0;
                }
                else {
                    this.stats = new int[1];
                }
                this.setSprite(Game.sprites[36]);
                break;
            }
            case 28: {
                this.stats = new int[1];
                // Kind 0 sets altarSetting and falls through into default, so kind 0 and any
                // unknown kind share the sheet 32 sprite and stats[0] 0. Every branch adds the
                // altar to Game.altars.
                switch (data[7]) {
                    case 0: {
                        Game.altarSetting = 5;
                    }
                    default: {
                        this.setSprite(Game.sprites[32]);
                        this.setAnimation(0, -1);
                        this.stats[0] = 0;
                        Game.altars[Game.altarCount++] = this;
                        break;
                    }
                    case 1: {
                        this.setSprite(Game.sprites[41]);
                        this.setAnimation(0, -1);
                        this.stats[0] = 1;
                        Game.altars[Game.altarCount++] = this;
                        break;
                    }
                    case 2: {
                        Game.altarSetting = 1;
                        this.setSprite(Game.sprites[43]);
                        this.setAnimation(0, -1);
                        this.stats[0] = 2;
                        Game.altars[Game.altarCount++] = this;
                        break;
                    }
                }
                // Replaces the animation set in the branch above with data[5].
                this.setAnimation(data[5], -1);
                this.layer = 200;
                this.flags |= 0x400;
                return;
            }
            case 29: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[19]);
                break;
            }
            case 30: {
                this.stats = new int[2];
                this.setSprite(Game.sprites[33]);
                this.flags |= 0x400;
                if (data[7] == 0) {
                    this.flags |= 0x2000;
                }
                break;
            }
            case 31: {
                this.setSprite(Game.sprites[34]);
                return;
            }
            case 32: {
                this.stats = new int[3];
                this.stats[0] = 0;
                this.setSprite(Game.sprites[35]);
                break;
            }
            case 33: {
                // Portal slots: stats[0] is the id of its exit unit, stats[1] the hold time given
                // to a captured enemy, stats[2] 0 registers it in Game.portals with its index in
                // stats[3], and stats[4] is the unreachable flag written by isUnreachable.
                this.stats = new int[5];
                this.stats[1] = data[8];
                this.setSprite(Game.sprites[37]);
                this.stats[0] = data[7];
                this.stats[2] = data[9];
                this.stats[4] = 0;
                this.state = 0;
                this.flags |= 0x400;
                this.setAnimation(data[5], -1);
                this.layer = 199;
                if (this.stats[2] == 0) {
                    Game.portals[Game.portalCount] = this;
                    this.stats[3] = Game.portalCount;
                    ++Game.portalCount;
                }
                return;
            }
            case 35: {
                this.stats = new int[3];
                this.stats[0] = 0;
                this.stats[2] = 0;
                this.setSprite(Game.sprites[38]);
                break;
            }
            case 36: {
                this.stats = new int[8];
                this.setSprite(Game.sprites[39]);
                break;
            }
            case 37: {
                this.stats = new int[2];
                this.setSprite(Game.sprites[40]);
                this.flags |= 0x400;
                if (data[7] == 0) {
                    this.flags |= 0x2000;
                }
                this.stats[1] = data[5];
                this.state = 0;
                break;
            }
            case 38: {
                this.stats = new int[4];
                this.stats[0] = 0;
                this.setSprite(Game.sprites[42]);
                break;
            }
            case 39: {
                this.setSprite(Game.sprites[43]);
                this.setAnimation(4, -1);
                this.layer = 199;
                this.flags |= 0x400;
                return;
            }
            case 40: {
                // stats[14] and stats[15] keep the loaded pixel position so refreshAllZones can
                // restore it. computeZoneBounds needs only the position and the tiles, so it can
                // run before the shape is known.
                this.stats = new int[16];
                this.stats[14] = data[2];
                this.stats[15] = data[3];
                this.labelRect = new int[4];
                this.zoneBounds = new int[4];
                this.computeZoneBounds();
                this.setSprite(Game.sprites[44]);
                // data[5] values 0, 2 or 4 select shape 0, 1 or 2 (square, two cells taller, or
                // four cells wider) with 4, 6 or 8 cells, and stats[11] keeps the count. Any other
                // value returns before the platform is registered, leaving occupants null.
                switch (data[5]) {
                    case 0: {
                        this.stats[8] = 0;
                        this.stats[11] = 4;
                        this.occupants = new Unit[4];
                        break;
                    }
                    case 2: {
                        this.stats[8] = 1;
                        this.stats[11] = 6;
                        this.occupants = new Unit[6];
                        break;
                    }
                    case 4: {
                        this.stats[8] = 2;
                        this.stats[11] = 8;
                        this.occupants = new Unit[8];
                        break;
                    }
                    default: {
                        return;
                    }
                }
                this.updateLabelRect();
                this.snapToGrid();
                Game.platforms[Game.platformCount] = this;
                ++Game.platformCount;
                // stats[12] is the resting animation, and stats[13] the one played while the
                // platform is dragged.
                this.stats[12] = data[5];
                this.stats[13] = data[5] + 1;
                this.setAnimation(data[5], -1);
                this.layer = 1;
                return;
            }
            case 41: {
                this.stats = new int[4];
                this.setSprite(Game.sprites[45]);
                this.flags |= 0x400;
                this.stats[0] = data[5];
                if (data[7] == 0) {
                    this.flags |= 0x2000;
                }
                // A beacon starts with its animation frozen by flag 0x4000 and sits at layer -1.
                // updateBeacon clears the flag when the beacon launches.
                if (this.isBeacon()) {
                    this.setAnimation(this.stats[0], -1);
                    this.layer = -1;
                    this.flags |= 0x4000;
                }
                else {
                    this.setAnimation(this.stats[0], -1);
                    this.layer = 0;
                }
                this.stats[3] = data[8];
                return;
            }
            case 42: {
                this.stats = new int[3];
                this.stats[0] = 0;
                this.setSprite(Game.sprites[47]);
                break;
            }
            default: {
                break;
            }
        }
        this.setAnimation(data[5], -1);
        this.layer = data[6];
    }
    
    private boolean isMarker() {
        switch (this.type) {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    final boolean isEnemy() {
        switch (this.type) {
            case 12:
            case 13:
            case 20:
            case 24:
            case 26:
            case 32:
            case 34:
            case 35:
            case 38:
            case 42: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Advances one unit by one update. The animator and status icon tick first, then the position
     * moves by the velocity, and then the type branch reads the new animation state, sets velocity
     * for the next update or removes the unit.
     */
    final void update() {
        // While Game.scripted is set, units with flag 0x100 (towers get 0x104 at spawn), enemies,
        // runners (27) and traps (39) skip the whole update.
        if (Game.scripted && ((this.flags & 0x100) != 0 || this.isEnemy() || this.type == 27 || this.type == 39)) {
            return;
        }
        // Flag 0x4000 freezes the animation. Animation time is scaled by Game.speed, but the
        // status icon is not.
        if (this.animator != null && (this.flags & 0x4000) == 0) {
            this.animator.update(Core.frameTime * Game.speed);
        }
        if (this.statusIcon != null) {
            this.statusIcon.update(Core.frameTime);
            // A status icon from sheet 12 on animation 1 damages this unit on every update, with
            // parent as the source and the reduced formula. Damage 20 at 100 percent takes 20 *
            // 100 / 100 * 10 / 100 = 2 hit points.
            if (this.statusIcon.getSheet() == Game.sprites[12] && this.statusIcon.getAnimation() == 1) {
                applyDamage(this, this.parent, true, 1);
            }
        }
        // Marker types 201 to 208 never move.
        if (!this.isMarker()) {
            this.posX += this.velX;
            this.posY += this.velY;
        }
        switch (this.type) {
            case 0: {
                // Only the primary half of a door runs this. A door whose route is missing or
                // empty gets a fresh PathFinder route to the base.
                if (!this.isSecondary()) {
                    if (this.route == null || this.route.length <= 0) {
                        if (this.route != null) {
                            this.route.release();
                            this.route = null;
                        }
                        this.route = new PathFinder();
                        this.target = Game.base;
                        this.route.find(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this);
                    }
                    // A door acts on its first update (state 0) and afterwards only while a door
                    // of its own team has its Game.doorTriggered entry set. doorIndex is that
                    // door, and the state 2 branch uses it for Level.doorStates.
                    boolean active = false;
                    int doorIndex = -1;
                    if (this.state == 0) {
                        active = true;
                    }
                    if (Game.doors != null && !active) {
                        for (int i = 0; i < Game.doorCount; ++i) {
                            if (Game.doors[i].teamId == this.teamId && Game.doorTriggered[i]) {
                                active = true;
                                doorIndex = i;
                                break;
                            }
                        }
                    }
                    if (active) {
                        switch (this.state) {
                            case 0: {
                                // Claims every trigger whose params[10] matches this team, then
                                // waits in state 4 with the timer idle at -1.
                                for (int i = 0; i < Game.triggerCount; ++i) {
                                    if (Game.triggers[i].params[10] == this.teamId) {
                                        Game.triggers[i].owner = this;
                                    }
                                }
                                this.state = 4;
                                this.timer = -1;
                                break;
                            }
                            case 2: {
                                // Timer 0 means the opening delay has elapsed. The door switches
                                // from animation 11 to looping 1 and reports state 1 in
                                // doorStates. When doorStates becomes 2, the closing animation 9
                                // starts, the door returns to state 4 and doorSignal becomes 1.
                                if (this.timer == 0) {
                                    this.timer = -1;
                                    if (this.animator.getAnimation() == 11) {
                                        this.animator.play(1, -1);
                                        if (this.subordinate != null) {
                                            this.subordinate.setAnimation(0, -1);
                                        }
                                    }
                                    Level.doorStates[doorIndex] = 1;
                                }
                                if (Level.doorStates[doorIndex] == 2) {
                                    if (this.animator.getAnimation() == 1) {
                                        // 950 ms are allowed for the closing animation when the
                                        // door was on animation 1. Otherwise the delay is 500 ms.
                                        this.timer = 950;
                                        this.animator.play(9, 1);
                                        if (this.subordinate != null && this.subordinate.animator.getAnimation() == 0) {
                                            this.subordinate.setAnimation(8, 1);
                                        }
                                    }
                                    else {
                                        this.timer = 500;
                                    }
                                    this.state = 4;
                                    Level.doorStates[doorIndex] = 0;
                                    Game.doorSignal = 1;
                                }
                                break;
                            }
                            case 3: {
                                // Entered from state 4 when doorSignal is 2. The door plays the
                                // opening animation 11 with a 950 ms wait, or waits only 500 ms if
                                // it was not on animation 2, and then moves to state 2.
                                if (this.animator.getAnimation() == 2) {
                                    this.animator.play(11, 1);
                                    if (this.subordinate != null) {
                                        this.subordinate.setAnimation(10, 1);
                                    }
                                    this.timer = 950;
                                }
                                else {
                                    this.timer = 500;
                                }
                                this.state = 2;
                                break;
                            }
                            case 4: {
                                if (Game.doorSignal == 2) {
                                    this.state = 3;
                                    break;
                                }
                                if (this.timer == 0) {
                                    this.timer = -1;
                                    if (this.animator.getAnimation() == 9) {
                                        this.animator.play(2, -1);
                                        if (this.subordinate != null) {
                                            this.subordinate.setAnimation(3, -1);
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if ((this.flags & 1) != 0) {
                            this.animator.setTransform(2);
                        }
                        else {
                            this.animator.setTransform(0);
                        }
                        // A timer of -1 is idle. Otherwise it counts down in milliseconds and
                        // stops at 0, which the states read as done.
                        if (this.timer != -1) {
                            this.timer -= Core.frameTime;
                            if (this.timer <= 0) {
                                this.timer = 0;
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                switch (this.state) {
                    case 0: {
                        // The base gets 20 hit points on its first update. Leaks are compared
                        // against this value, and the base's hp is never reduced.
                        this.hp = 20;
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        // The game ends when leaks reach hp. With hp 20, animation 6 starts at 15
                        // leaks and animation 5 at 5 leaks, each only while the status icon is
                        // finished or the warning is visible.
                        if (Game.leaks >= this.hp) {
                            this.state = 3;
                        }
                        else if (Game.leaks >= this.hp - 5 && ((this.statusIcon != null && this.statusIcon.isFinished()) || (Game.warningEnabled && Game.warningVisible))) {
                            this.animator.play(6, -1);
                        }
                        else if (Game.leaks >= this.hp - 15 && ((this.statusIcon != null && this.statusIcon.isFinished()) || (Game.warningEnabled && Game.warningVisible))) {
                            this.animator.play(5, -1);
                        }
                        this.showStatus(this);
                        break;
                    }
                    case 3: {
                        Game.gameOver = true;
                        this.state = 1;
                        Game.changeState(Game.GAME_OVER, false);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // hitFlashTimer is set to 5 by registerLeak. It counts down one per update and
                // plays sound 17 when it reaches 0.
                if (Game.hitFlashTimer > 0 && --Game.hitFlashTimer <= 0) {
                    Game.hitFlashTimer = 0;
                    Game.playSound(17);
                }
                return;
            }
            case 2:
            case 17:
            case 19:
            case 31: {
                // Effects remove themselves when their animation ends, unless they are hidden by
                // 0x2000 or were spawned by a kind 2 altar.
                if ((this.flags & 0x2000) == 0 && this.animator != null && this.animator.isFinished() && (this.parent.type != 28 || this.parent.stats[0] != 2)) {
                    Game.remove(this);
                }
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                switch (this.state) {
                    case 0:
                    case 1:
                    case 5:
                    case 7: {
                        return;
                    }
                    case 2: {
                        // The first tap selects the unit in the cursor's 48 pixel cell. A tower
                        // not held by a type 38 unit opens menu 6. In menu mode 16, a unit not on
                        // animation 1 with an empty runner slot opens menu 8. Anything else resets
                        // the cursor.
                        if (Game.selected == null) {
                            if ((Game.selected = Game.unitAtCell((Game.cursor.posX >> 8) / 48, (Game.cursor.posY >> 8) / 48)) != null && Game.isTower(Game.selected) && Game.selected.stats[5] != 1) {
                                Game.playSound(20);
                                Game.menuKind = 6;
                            }
                            else if (Game.selected != null && Game.getMenuMode() == 16 && Game.selected.animator.getAnimation() != 1) {
                                if (Game.altarRunners[Game.selected.stats[0]] != null) {
                                    Game.resetCursor();
                                    return;
                                }
                                Game.menuKind = 8;
                            }
                            else {
                                Game.resetCursor();
                            }
                        }
                        else {
                            switch (Game.menuKind) {
                                case 6: {
                                    final int[] sellBox = new int[4];
                                    final int[] upgradeBox = new int[4];
                                    // The sell button sits 80 pixels left of the tower. If the
                                    // tower is within 200 pixels of the left edge, the button goes
                                    // right and up when the tower is below y 240, or straight down
                                    // otherwise. Example: a tower at (150, 300) puts the button at
                                    // (230, 220).
                                    int sellX = Game.selected.screenX;
                                    int sellY = Game.selected.screenY;
                                    if (sellX - 200 < 0) {
                                        if (sellY > 240) {
                                            sellX += 80;
                                            sellY -= 80;
                                        }
                                        else {
                                            sellY += 80;
                                        }
                                    }
                                    else {
                                        sellX -= 80;
                                    }
                                    // The upgrade button sits 80 pixels to the right, or 80 pixels
                                    // below when the right position would pass x 780.
                                    int upgradeX = Game.selected.screenX;
                                    int upgradeY = Game.selected.screenY;
                                    if (upgradeX + 80 > 780) {
                                        upgradeY += 80;
                                    }
                                    else {
                                        upgradeX += 80;
                                    }
                                    Game.sprites[10].getSpriteBounds(sellBox, 6, sellX, sellY, 0);
                                    // Upgrades stop at level 2, so tower levels run 0 to 2,
                                    // matching the three beamOffsets entries.
                                    if (Game.canUpgrade(true) && Game.selected.level < 2) {
                                        Game.sprites[10].getSpriteBounds(upgradeBox, 6, upgradeX, upgradeY, 0);
                                        // Each button box is widened by 20 pixels on every side:
                                        // left and top shrink, right and bottom grow.
                                        for (int i = 0; i < 4; ++i) {
                                            if (i > 1) {
                                                upgradeBox[i] += 20;
                                            }
                                            else {
                                                upgradeBox[i] -= 20;
                                            }
                                        }
                                        if (containsPoint(Game.cursor.screenX, Game.cursor.screenY, upgradeBox)) {
                                            Game.towerAction(1, Game.selected);
                                        }
                                    }
                                    for (int i = 0; i < 4; ++i) {
                                        if (i > 1) {
                                            sellBox[i] += 20;
                                        }
                                        else {
                                            sellBox[i] -= 20;
                                        }
                                    }
                                    if (containsPoint(Game.cursor.screenX, Game.cursor.screenY, sellBox)) {
                                        Game.towerAction(2, Game.selected);
                                    }
                                    break;
                                }
                                case 8: {
                                    final int[] box = new int[4];
                                    Game.sprites[10].getSpriteBounds(box, 6, Game.selected.screenX, Game.selected.screenY, 0);
                                    for (int i = 0; i < 4; ++i) {
                                        if (i > 1) {
                                            box[i] += 20;
                                        }
                                        else {
                                            box[i] -= 20;
                                        }
                                    }
                                    // Menu 8 buys a runner for 50 gold. The runner starts at the
                                    // base and walks to the selected unit.
                                    if (Game.isInside(Game.touchX, Game.touchY, box) && Game.gold >= 50 && Game.selected.animator.getAnimation() != 1) {
                                        spawnUnit(27, 0, Game.base.posX, Game.base.posY, Game.base, Game.selected, 0);
                                        Game.gold -= 50;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            Game.resetCursor();
                        }
                        // Setting state 0 means each tap is handled once, whichever branch ran.
                        Game.cursor.state = 0;
                        return;
                    }
                    case 3: {
                        // A placement drag ends when neither dragging nor touching is set.
                        // Validity is rechecked only while engaged and not retreating; otherwise
                        // placementValid keeps its last value.
                        if (!Game.dragging && !Game.touching) {
                            Game.resetCursor();
                            return;
                        }
                        Game.showRange = true;
                        if (!Game.hasPlacement()) {
                            Game.placementValid = false;
                            return;
                        }
                        if (Unit.engaged && !Unit.retreating) {
                            if (Game.checkPlacement()) {
                                Game.placementValid = true;
                                return;
                            }
                            Game.placementValid = false;
                            return;
                        }
                        break;
                    }
                    case 4: {
                        // Releasing over button 1 or 3 with no menu open keeps the cursor state.
                        // Otherwise the tower is placed when the placement is valid, and the
                        // cursor resets.
                        if (!Game.isMenuOpen() && (Game.hitButton(Game.touchX, Game.touchY, 1) || Game.hitButton(Game.touchX, Game.touchY, 3))) {
                            break;
                        }
                        if (Unit.leader.cellIndex() != Game.cursor.cellIndex() && Game.placementValid && Unit.retreating) {
                            Game.towerAction(0, Game.cursor);
                        }
                        Game.resetCursor();
                        return;
                    }
                    case 6: {
                        Game.resetCursor();
                        return;
                    }
                    case 8: {
                        // Places a trap (type 39) at the cursor cell. Spawning it also marks that
                        // tile 2.
                        if (Game.trapPending) {
                            spawnNear(39, Game.cursor.cellIndex(), null, 0);
                            --Game.trapCount;
                        }
                        Game.resetCursor();
                        return;
                    }
                    case 9: {
                        // Spawns an effect at camera + (400, 240) pixels, which are the 102400 and
                        // 61440 fixed point offsets. It sets hp 0 on every ground enemy, so each
                        // one runs its death branch on its next update.
                        Game.bombCharges = 0;
                        spawnAt(19, 102400 + Game.cameraX, 61440 + Game.cameraY, this);
                        for (int i = 0; i < Game.entities.length; ++i) {
                            if (Game.entities[i] != null && Game.entities[i].isEnemy() && !Game.isAirborne(Game.entities[i])) {
                                Game.entities[i].hp = 0;
                            }
                        }
                        Game.shake(1000, 5, 5, 40);
                        Game.scripted = false;
                        Game.resetCursor();
                        return;
                    }
                    case 10: {
                        // While dragging, the platform is kept on animation stats[13]. State 11
                        // returns it to stats[12], clears the drag origin in stats[9] and
                        // stats[10], snaps it to the grid and ends the drag.
                        if (Game.movingPlatform.animator.getAnimation() != Game.movingPlatform.stats[13]) {
                            Game.movingPlatform.animator.play(Game.movingPlatform.stats[13], -1);
                            return;
                        }
                        break;
                    }
                    case 11: {
                        Game.movingPlatform.animator.play(Game.movingPlatform.stats[12], -1);
                        Game.movingPlatform.stats[9] = 0;
                        Game.movingPlatform.stats[10] = 0;
                        Game.movingPlatform.snapToGrid();
                        Game.movingPlatform = null;
                        Game.resetCursor();
                        Game.playSound(18);
                        break;
                    }
                    case 12: {
                        // Decelerates by adding the acceleration until the velocity on either axis
                        // reaches 0 or crosses to the acceleration's sign, then resets the cursor.
                        this.velX += this.accelX;
                        this.velY += this.accelY;
                        if ((this.accelX > 0 && this.velX >= 0) || (this.accelX < 0 && this.velX <= 0) || (this.accelY > 0 && this.velY >= 0) || (this.accelY < 0 && this.velY <= 0)) {
                            Game.resetCursor();
                            return;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36: {
                this.updateTower();
                return;
            }
            case 6: {
                switch (this.state) {
                    case 0: {
                        if (this.attackTarget != null && (this.attackTarget.flags & 0x40) == 0 && this.attackTarget.hp > 0) {
                            final int angle = this.angleTo(this.attackTarget);
                            // Homing speed: 2560 is 10 pixels per update, multiplied by Game.speed
                            // and split by Core.cos and Core.sin, which are scaled by 256. Y is
                            // negated because screen Y grows downward.
                            this.velX = 2560 * Game.speed * Core.cos(angle) / 256;
                            this.velY = -(2560 * Game.speed * Core.sin(angle) / 256);
                            this.direction = directionOf(this.velX, this.velY);
                            this.setAnimation(1 + this.direction, -1);
                            // Within 24 pixels (6144) on both axes, the bolt snaps onto the target
                            // and explodes on the next update.
                            if (containsPoint(this.posX, this.posY, new int[] { this.attackTarget.posX - 6144, this.attackTarget.posY - 6144, this.attackTarget.posX + 6144, this.attackTarget.posY + 6144 })) {
                                this.posX = this.attackTarget.posX;
                                this.posY = this.attackTarget.posY;
                                this.velY = 0;
                                this.velX = 0;
                                this.state = 1;
                                return;
                            }
                            break;
                        }
                        // A lost target is replaced only for a first bolt (stats[0] 0), by
                        // searching within the parent tower's range. Otherwise, or if nothing is
                        // found, the bolt explodes where it is.
                        if (this.stats[0] == 0) {
                            this.attackTarget = findNearestEnemy(this, this.parent.getRange());
                            if (this.attackTarget != null) {
                                return;
                            }
                        }
                        this.state = 1;
                        return;
                    }
                    case 1: {
                        Game.playSound(8);
                        spawnAt(17, this.posX, this.posY, this);
                        if (this.attackTarget != null && this.attackTarget.hp > 0) {
                            for (int i = 0; i < Game.targetCount; ++i) {
                                final Unit other = Game.targets[i];
                                if ((other.flags & 0x80) != 0) {
                                    boolean splash;
                                    // On the listed levels every targetable enemy takes the hit;
                                    // elsewhere only those within 120 pixels (30720) do. The
                                    // divisor is stats[0] + 1, so a second bolt deals half and a
                                    // third a third.
                                    switch (Game.levelId) {
                                        case 2:
                                        case 4:
                                        case 5:
                                        case 8:
                                        case 9:
                                        case 11: {
                                            splash = true;
                                            break;
                                        }
                                        default: {
                                            splash = false;
                                            break;
                                        }
                                    }
                                    if (splash) {
                                        applyDamage(other, this.parent, false, this.stats[0] + 1);
                                    }
                                    else {
                                        final int distance = Game.distance(this.posX - other.posX, this.posY - other.posY);
                                        if (distance < 30720 && distance < 255744) {
                                            applyDamage(other, this.parent, false, this.stats[0] + 1);
                                        }
                                    }
                                }
                            }
                        }
                        Game.remove(this);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 11: {
                if (this.animator.isFinished()) {
                    Game.remove(this);
                    return;
                }
                break;
            }
            case 12: {
                // A type 12 dropped by a type 20 unit starts untargetable on sheet 25. Once the
                // drop animation finishes, it gains flags 0x280, its walking sheet and a route.
                if (this.parent.type == 20 && this.animator.getSheet() == Game.sprites[25] && this.animator.isFinished()) {
                    this.flags |= 0x280;
                    this.animator.setSheet(Game.sprites[20]);
                    this.setSprite(Game.sprites[20]);
                    routeToNearest(this);
                }
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                // stats[2] is the hold time in milliseconds given by a portal. While it runs, the
                // unit neither follows its path nor runs its death check. When it ends, the unit
                // becomes targetable and reroutes from its new position.
                if (this.stats[2] > 0) {
                    this.stats[2] -= Core.frameTime;
                    if (this.stats[2] <= 0) {
                        this.flags |= 0x80;
                        this.stats[2] = 0;
                        routeToNearest(this);
                    }
                    break;
                }
                // On the first dead update, death plays animation 4 once and reports the kill and
                // a sound. The unit is removed when that animation ends.
                if (this.hp <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    if (this.animator.isFinished()) {
                        Game.remove(this);
                    }
                    if (this.animator.getAnimation() != 4) {
                        this.animator.play(4, 1);
                        Game.playSound(24);
                        Game.onKill(this.type);
                        break;
                    }
                }
                else {
                    stepAlongPath(this);
                }
                return;
            }
            case 13: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                if (this.hp <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    if (this.animator.isFinished()) {
                        spawnAt(17, this.posX, this.posY, this);
                        Game.remove(this);
                        break;
                    }
                    if (this.animator.getAnimation() != 4) {
                        this.animator.play(4, 1);
                        Game.playSound(25);
                        Game.onKill(this.type);
                        break;
                    }
                }
                else {
                    stepAlongPath(this);
                }
                return;
            }
            case 14:
            case 30:
            case 37: {
                this.updateIdleProp();
                return;
            }
            case 15: {
                this.updateShell();
                return;
            }
            case 18: {
                // Flag 0x800 latches the trigger. Mode 0 tests against the screen, and modes 1 and
                // 2 against the hit box of the unit with id stats[3], which is looked up until
                // found. Mode 1 never latches.
                if ((this.flags & 0x800) == 0) {
                    int[] area = null;
                    switch (this.stats[2]) {
                        case 0: {
                            area = Game.screenRect;
                            break;
                        }
                        case 1:
                        case 2: {
                            if (this.attackTarget == null) {
                                this.attackTarget = Game.findUnit(this.stats[3]);
                            }
                            if (this.attackTarget != null) {
                                area = this.attackTarget.hitBox;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (overlaps(this.hitBox, area) && this.stats[2] != 1) {
                        this.flags |= 0x800;
                    }
                    return;
                }
                break;
            }
            case 20: {
                // Drops a type 12 every attackCooldown milliseconds while outbound (stats[2] 0).
                this.timer += Core.frameTime;
                if (this.stats[2] == 0 && this.timer >= Unit.attackCooldown) {
                    this.timer = 0;
                    if (Game.tiles[this.cellIndex()] != 0 && Game.tiles[this.cellIndex()] != 2) {
                        this.timer = Unit.attackCooldown >> 1;
                    }
                    else {
                        spawnAt(12, this.posX, this.posY, this);
                    }
                }
                // After passing the base (stats[2] 1), the unit keeps its last velocity until its
                // hit box leaves the world, and is then removed.
                if (this.stats[2] == 1 && !overlaps(this.hitBox, Game.worldRect)) {
                    Game.remove(this);
                    break;
                }
                if (this.stats[2] == 0 && reachedGoal(this)) {
                    spawnAt(22, this.posX, this.posY, this);
                    this.stats[2] = 1;
                }
                if (this.hp <= 0) {
                    spawnAt(19, this.posX, this.posY - 16384, this);
                    Game.remove(this);
                    Game.onKill(this.type);
                    Game.playSound(8);
                }
                // Heads for a point 40 pixels (10240) above the base at Config.values[22] percent
                // of a pixel, multiplied by Game.speed. The velocity is recomputed every update,
                // so it follows the base.
                if (this.stats[2] == 0) {
                    final int speed = (Config.values[22] << 8) / 100;
                    final int targetX = Game.base.posX;
                    final int targetY = Game.base.posY - 10240;
                    this.velX = Game.velocityX(speed, targetX - this.posX, targetY - this.posY) * Game.speed;
                    this.velY = Game.velocityY(speed, targetX - this.posX, targetY - this.posY) * Game.speed;
                }
                return;
            }
            case 21: {
                // Dialog panel. stats[0] picks the side: 5 slides from x 870 to 700 at y 320, and
                // 10 from -70 to 100 at y 120. stats[1] and stats[2] are message numbers, and
                // stats[3] is the index of the one shown, -1 before the first. State 1 starts a
                // slide, 2 slides in by 20 pixels per update, 3 holds for 3500 ms and 4 slides
                // out.
                switch (this.state) {
                    case 0: {
                        // After the first message, the panel waits 750 ms before showing the
                        // second. Before the first message, state 1 has to be set from outside, as
                        // a parent panel does in state 3.
                        if (this.stats[3] != -1 && this.stats[3] < 1) {
                            this.timer += Core.frameTime;
                            if (this.timer > 750) {
                                this.state = 1;
                                return;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (this.stats[0] == 5) {
                            this.animator.setPosition(870, 320);
                        }
                        else if (this.stats[0] == 10) {
                            this.animator.setPosition(-70, 120);
                        }
                        this.state = 2;
                        ++this.stats[3];
                        return;
                    }
                    case 2: {
                        if (this.stats[0] == 5) {
                            this.animator.setPosition(this.animator.x - 20, 320);
                            if (this.animator.x <= 700) {
                                this.animator.setPosition(700, 320);
                                this.state = 3;
                                this.timer = 3500;
                                return;
                            }
                            break;
                        }
                        if (this.stats[0] == 10) {
                            this.animator.setPosition(this.animator.x + 20, 120);
                            if (this.animator.x >= 100) {
                                this.animator.setPosition(100, 120);
                                this.state = 3;
                                this.timer = 3500;
                                return;
                            }
                        }
                        break;
                    }
                    case 3: {
                        this.timer -= Core.frameTime;
                        // With 1166 ms left, the subordinate panel is started if it is idle, has
                        // shown nothing and has a first message.
                        if (this.timer <= 1166 && this.subordinate.state == 0 && this.subordinate.stats[3] == -1 && this.subordinate.stats[1] != -1) {
                            this.subordinate.state = 1;
                        }
                        if (this.timer <= 0) {
                            this.state = 4;
                        }
                        if (this.stats[0] == 5) {
                            this.animator.setPosition(700, 320);
                            return;
                        }
                        if (this.stats[0] == 10) {
                            this.animator.setPosition(100, 120);
                            return;
                        }
                        break;
                    }
                    case 4: {
                        if (this.stats[0] == 5) {
                            this.animator.setPosition(this.animator.x + 20, 320);
                            if (this.animator.x >= 870) {
                                this.state = 0;
                                this.timer = 0;
                            }
                        }
                        else if (this.stats[0] == 10) {
                            this.animator.setPosition(this.animator.x - 20, 120);
                            if (this.animator.x <= -70) {
                                this.state = 0;
                                this.timer = 0;
                            }
                        }
                        // The panel is removed after its second message, or when the next message
                        // slot holds -1. The script ends only if the subordinate is missing,
                        // removed (0x40) or never started.
                        if (this.state == 0 && (this.stats[3] >= 1 || this.stats[1 + this.stats[3] + 1] == -1)) {
                            Game.remove(this);
                            if ((this.subordinate != null && (this.subordinate.flags & 0x40) == 0 && this.subordinate.stats[3] != -1) || !Game.scripted) {
                                break;
                            }
                            Game.scripted = false;
                            Level.introDone = true;
                            Game.showDialog(8, 101, true);
                        }
                        break;
                    }
                    case 5: {
                        this.timer += Core.frameTime;
                        if (this.timer > 1000) {
                            this.state = 1;
                            this.timer = 0;
                            return;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 22: {
                // Type 22 finishes at the base: it leaves an effect there and counts one leak.
                if (this.animator != null && this.animator.isFinished()) {
                    spawnAt(19, Game.base.posX, Game.base.posY, this);
                    registerLeak();
                    Game.remove(this);
                }
                return;
            }
            case 23: {
                return;
            }
            case 24: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                if (this.hp <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    spawnAt(31, this.posX, this.posY, this);
                    Game.onKill(this.type);
                    Game.remove(this);
                    Game.playSound(25);
                    break;
                }
                stepAlongPath(this);
                return;
            }
            case 25: {
                if ((this.flags & 1) != 0) {
                    this.animator.setTransform(2);
                    return;
                }
                this.animator.setTransform(0);
                break;
            }
            case 26: {
                // Once closer to the base than the length of (400, 240) pixels, the flyer switches
                // once to attack animation 10 + direction, then loops animation 5 + direction.
                if (Game.distance(Game.base.posX - this.posX, Game.base.posY - this.posY) < Game.distance(102400, 61440) && this.animator.getAnimation() < 5) {
                    this.animator.play(10 + this.direction, 1);
                }
                if (this.animator.isFinished() && this.animator.getAnimation() == 10 + this.direction) {
                    this.animator.play(5 + this.direction, -1);
                }
                if (reachedGoal(this)) {
                    Game.remove(this);
                    spawnAt(17, this.posX, this.posY, this);
                    this.stats[2] = 1;
                    registerLeak();
                }
                if (this.hp <= 0) {
                    final int frame = this.animator.getSpriteFrame();
                    final int offsetY = this.animator.getSheet().getModuleY(this.animator.getSheet().getModule(frame, 0));
                    spawnAt(17, this.posX, this.hitBox[1] + (offsetY >> 8), this);
                    Game.remove(this);
                    Game.onKill(this.type);
                    Game.playSound(8);
                }
                // When the slow ends, flight speed returns to the Config.values[24] rate and the
                // normal palette.
                if (this.stats[0] > 0) {
                    --this.stats[0];
                    if (this.stats[0] == 0) {
                        this.stats[2] = (Config.values[24] << 8) / 100;
                        this.palette = 0;
                    }
                }
                final int speed = this.stats[2];
                final int targetX = Game.base.posX;
                final int targetY = Game.base.posY - 10240;
                this.velX = Game.velocityX(speed, targetX - this.posX, targetY - this.posY) * Game.speed;
                this.velY = Game.velocityY(speed, targetX - this.posX, targetY - this.posY) * Game.speed;
                return;
            }
            case 27: {
                // A runner stops and dies when it touches any target's hit box. On reaching its
                // altar, it sets that altar kind's state to 1 and frees its runner slot.
                if (this.animator.getAnimation() != 4) {
                    for (int i = 0; i < Game.targetCount; ++i) {
                        if (overlaps(Game.targets[i].hitBox, this.hitBox)) {
                            this.animator.play(4, 1);
                            this.velX = 0;
                            this.velY = 0;
                            break;
                        }
                    }
                }
                if (this.animator.getAnimation() == 4) {
                    if (this.animator.isFinished()) {
                        Game.remove(this);
                        break;
                    }
                }
                else if (stepAlongPath(this)) {
                    switch (this.target.stats[0]) {
                        case 0: {
                            Game.altarState0 = 1;
                            break;
                        }
                        case 1: {
                            Game.altarState1 = 1;
                            break;
                        }
                        case 2: {
                            Game.altarState2 = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    Game.remove(this);
                    Game.altarRunners[this.target.stats[0]] = null;
                    --Game.runnerCount;
                }
                return;
            }
            case 28: {
                this.updateAltar();
                return;
            }
            case 32: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                if (this.hp <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    spawnAt(31, this.posX, this.posY, this);
                    Game.onKill(this.type);
                    Game.remove(this);
                    Game.playSound(25);
                }
                else {
                    stepAlongPath(this);
                }
                // The lure lasts only while the unit stays within the luring tower's range,
                // parent.stats[0].
                if (this.parent != null && Game.distance(this.posX - this.parent.posX, this.posY - this.parent.posY) > this.parent.stats[0]) {
                    this.stats[2] = 0;
                    this.parent = null;
                }
                // palette 1 marks a slow and leaves visibility as it is. Otherwise the unit is
                // targetable (0x80, palette 0) only on tile 32 or while lured (stats[2] 1), and
                // untargetable with palette 2 anywhere else.
                if (this.palette != 1) {
                    if (Game.tiles[this.cellIndex()] == 32 || this.stats[2] == 1) {
                        this.showStatus(this);
                        this.palette = 0;
                        this.flags |= 0x80;
                        break;
                    }
                    this.palette = 2;
                    this.flags &= ~0x80;
                }
                return;
            }
            case 33: {
                switch (this.state) {
                    case 0: {
                        // Resolves the exit unit once, by id.
                        this.subordinate = Game.findUnit(this.stats[0]);
                        this.state = 1;
                        this.attackTarget = null;
                        return;
                    }
                    case 1: {
                        // Captures a living type 12 standing over the portal that has not used
                        // this portal yet. The enemy moves to the exit, becomes untargetable, is
                        // held for stats[1] ms, and has this portal marked as used in its
                        // blockedSlots. At most one capture happens per update, and never of the
                        // unit captured last.
                        if (this.stats[2] == 0 && this.stats[4] == 0) {
                            for (int i = 0; i < Game.targetCount; ++i) {
                                if (Game.targets[i].type == 12 && Game.targets[i].hp > 0 && containsPoint(this.posX, this.posY, Game.targets[i].hitBox)
                                        && Game.targets[i] != this.attackTarget && Game.targets[i].blockedSlots[this.stats[3]] != -1) {
                                    this.attackTarget = Game.targets[i];
                                    this.attackTarget.flags &= ~0x80;
                                    this.attackTarget.posX = this.subordinate.posX;
                                    this.attackTarget.posY = this.subordinate.posY;
                                    this.attackTarget.updateHitBox();
                                    this.attackTarget.velY = 0;
                                    this.attackTarget.velX = 0;
                                    this.timer = 0;
                                    this.attackTarget.stats[2] = this.stats[1];
                                    this.attackTarget.blockedSlots[this.stats[3]] = -1;
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 34: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                // Death and arrival both end in removal. Arriving at its altar sets that altar
                // kind's state to 2.
                if (this.animator.getAnimation() != 4 && this.hp <= 0) {
                    Game.onKill(this.type);
                    this.animator.play(4, 1);
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.animator.getAnimation() == 4) {
                    if (!this.animator.isFinished()) {
                        return;
                    }
                }
                else {
                    if (!stepAlongPath(this)) {
                        return;
                    }
                    switch (this.target.stats[0]) {
                        case 0: {
                            Game.altarState0 = 2;
                            break;
                        }
                        case 1: {
                            Game.altarState1 = 2;
                            break;
                        }
                        case 2: {
                            Game.altarState2 = 2;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                Game.remove(this);
                return;
            }
            case 35: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                    if (this.stats[0] == 0) {
                        this.palette = 0;
                    }
                }
                if (this.hp <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    Game.tiles[this.cellIndex()] = Game.baseTiles[this.cellIndex()];
                    spawnAt(31, this.posX, this.posY, this);
                    Game.onKill(this.type);
                    Game.remove(this);
                    Game.playSound(25);
                }
                else if (this.stats[2] == 0) {
                    // Within 384 pixels of the base, on a cell no other type 35 has claimed, the
                    // unit stops and marks its tile 2. It faces 3 when the base is further right
                    // than it is below, and 2 otherwise, then starts firing.
                    if (Game.distance(Game.base.posX - this.posX >> 8, Game.base.posY - this.posY >> 8) < 384 && !Game.isClaimed(this.cellIndex(), 35)) {
                        this.velX = 0;
                        this.velY = 0;
                        if (Game.base.posX - this.posX > Game.base.posY - this.posY) {
                            this.direction = 3;
                        }
                        else {
                            this.direction = 2;
                        }
                        this.animator.play(4 + this.direction, 1);
                        this.timer = 0;
                        this.stats[2] = 1;
                        this.flags &= ~0x200;
                        Game.tiles[this.cellIndex()] = 2;
                    }
                    else {
                        stepAlongPath(this);
                    }
                }
                else if (this.stats[2] == 1 && this.timer >= 6000) {
                    this.timer = 0;
                    this.animator.play(4 + this.direction, 1);
                    final Unit shell = spawnAt(15, this.posX, this.posY - 1280, this);
                    shell.layer = 300;
                    shell.attackTarget = this.attackTarget;
                    shell.state = 0;
                    shell.direction = shell.direction16To(shell.attackTarget);
                    final int frame = this.animator.getSpriteFrame();
                    final int[] anchor = this.animator.getSheet().getAnchors(frame);
                    // Shell curve in pixels. It starts at the firing anchor and ends where the
                    // target will be after 5 more updates of its velocity, 5 pixels lower. The
                    // control point takes the end's X and the start's Y when the end is lower, and
                    // the start's X and the end's Y otherwise. Example: start (100, 50) and end
                    // (300, 200) give control (300, 50).
                    shell.stats[0] = anchor[0] + (this.posX >> 8);
                    shell.stats[1] = anchor[1] + (this.posY >> 8);
                    shell.stats[4] = shell.attackTarget.posX + 5 * shell.attackTarget.velX >> 8;
                    shell.stats[5] = shell.attackTarget.posY + 5 * shell.attackTarget.velY + 1280 >> 8;
                    shell.stats[2] = shell.stats[5] > shell.stats[1] ? shell.stats[4] : shell.stats[0];
                    shell.stats[3] = shell.stats[5] > shell.stats[1] ? shell.stats[1] : shell.stats[5];
                    shell.timer = 0;
                    shell.velX = 0;
                    shell.velY = 0;
                }
                this.timer += Core.frameTime;
                return;
            }
            case 38: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                if (this.hp <= 0) {
                    // A dying type 38 frees the tower it was holding. It restores its own tile
                    // unless that tile is 64 or 4.
                    if (this.target != null && this.target != Game.base) {
                        this.target.stats[5] = 0;
                    }
                    this.velX = 0;
                    this.velY = 0;
                    if (Game.tiles[this.cellIndex()] != 64 && Game.tiles[this.cellIndex()] != 4) {
                        Game.tiles[this.cellIndex()] = Game.baseTiles[this.cellIndex()];
                    }
                    spawnAt(2, this.posX, this.posY, this);
                    Game.onKill(this.type);
                    Game.remove(this);
                    Game.playSound(25);
                    break;
                }
                switch (this.state) {
                    case 0: {
                        // Walks to the chosen tower. On arrival it holds the tower with stats[5]
                        // 1, becomes its parent, starts a 10000 ms countdown in stats[3] and marks
                        // its tile 2. If another unit holds the tower first, the target is dropped
                        // and chosen again on the next update.
                        if (this.target != null && (this.target.flags & 0x40) == 0) {
                            if (stepAlongPath(this)) {
                                this.state = 1;
                                this.velX = 0;
                                this.velY = 0;
                                this.direction = this.directionTo(this.target, 4);
                                this.animator.play(4 + this.direction, -1);
                                this.stats[3] = 10000;
                                if (this.target != Game.base) {
                                    this.target.stats[5] = 1;
                                    this.target.parent = this;
                                    if (Game.tiles[this.cellIndex()] != 64 && Game.tiles[this.cellIndex()] != 4) {
                                        Game.tiles[this.cellIndex()] = 2;
                                    }
                                }
                                break;
                            }
                            if (this.target != Game.base && this.target.stats[5] == 1) {
                                this.target = null;
                                this.state = 0;
                            }
                            break;
                        }
                        // With no live target, findPath picks the cheapest free tower or the base,
                        // and moveTo starts the walk there.
                        this.target = findPath(this);
                        moveTo(this, this.target);
                        if (Game.tiles[this.cellIndex()] != 64 && Game.tiles[this.cellIndex()] != 4) {
                            Game.tiles[this.cellIndex()] = Game.baseTiles[this.cellIndex()];
                        }
                        break;
                    }
                    case 1: {
                        if (this.stats[3] == -1) {
                            if (this.route != null) {
                                this.route.release();
                                this.route = null;
                            }
                            spawnAt(2, this.target.posX, this.target.posY, this);
                            Game.towerAction(2, this.target);
                            this.state = 0;
                            break;
                        }
                        // The countdown runs faster with speed: frameTime << (Game.speed - 1) is
                        // 1, 2 or 8 times frameTime for speed 1, 2 or 4. At -1, the tower is
                        // removed through towerAction(2).
                        this.stats[3] -= Core.frameTime << Game.speed - 1;
                        if (this.stats[3] <= 0) {
                            this.stats[3] = -1;
                        }
                        this.showStatus(this.target);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // A lure from a type 36 tower ends when that tower is removed or the unit leaves
                // its range.
                if (this.parent != null && this.parent.type == 36 && ((this.parent.flags & 0x40) != 0
                        || Game.distance(this.posX - this.parent.posX, this.posY - this.parent.posY) > this.parent.stats[0])) {
                    this.stats[2] = 0;
                    this.parent = null;
                }
                if (this.palette != 1) {
                    // Same visibility rule as type 32, plus the unit stays visible while holding a
                    // tower whose base tile is 32.
                    if (Game.tiles[this.cellIndex()] == 32 || this.stats[2] == 1 || (this.state == 1 && Game.baseTiles[this.cellIndex()] == 32)) {
                        this.showStatus(this);
                        this.palette = 0;
                        this.flags |= 0x80;
                        break;
                    }
                    this.palette = 2;
                    this.flags &= ~0x80;
                }
                return;
            }
            case 39: {
                this.updateTrap();
                return;
            }
            case 40: {
                this.updateLabelRect();
                this.updateDrag();
                return;
            }
            case 41: {
                this.updateBeacon();
                return;
            }
            case 42: {
                if (this.stats[0] > 0) {
                    --this.stats[0];
                }
                if (this.hp <= 0) {
                    this.velX = 0;
                    this.velY = 0;
                    spawnAt(31, this.posX, this.posY, this);
                    Game.onKill(this.type);
                    Game.remove(this);
                    Game.playSound(25);
                    break;
                }
                stepAlongPath(this);
                return;
            }
            case 201:
            case 203:
            case 205:
            case 207: {
                return;
            }
            case 202:
            case 204:
            case 206:
            case 208: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    public final void draw() {
        // The screen position is refreshed first, so every branch and every hit test that reads
        // screenX uses this frame's camera.
        this.updateScreenPosition();
        switch (this.type) {
            case 4: {
                if (Game.showRange) {
                    if (Game.selected != null) {
                        Game.drawTowerMenu(Game.selected);
                        return;
                    }
                    Game.drawPlacement();
                }
                return;
            }
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36: {
                this.animator.getSheet().setPalette(this.palette);
                // Slow towers draw base frame 2 + level from sheet 17 under their animation.
                if (this.isSlowTower()) {
                    Game.sprites[17].drawSprite(Core.graphics, 2 + this.level, this.screenX, this.screenY, 0);
                }
                // State 0, and state 2 for subtypes other than 0, draw an idle pose instead of the
                // running animation.
                if (this.state != 0 && (this.state != 2 || this.subtype == 0)) {
                    this.animator.setPosition(this.screenX, this.screenY);
                    this.animator.draw();
                    // Draws a muzzle effect on frame 0 at the sprite anchor. Levels above 1 reuse
                    // the tier 1 frames, offset by 16 per tier.
                    if (this.type == 7 && this.animator.getFrame() == 0) {
                        final int frame = this.animator.getSpriteFrame();
                        final int[] anchor = this.animator.getSheet().getAnchors(frame);
                        final int effectX = anchor[0] + this.screenX;
                        final int effectY = anchor[1] + this.screenY;
                        final int tier = this.level > 1 ? 1 : this.level;
                        Game.sprites[13].drawSprite(Core.graphics, 102 + this.direction + (tier << 4), effectX, effectY, 0);
                    }
                }
                else {
                    switch (this.subtype) {
                        case 0:
                        case 1: {
                            // Subtypes 0 and 1 show the last frame of animation frameOffsets +
                            // facingSlot + level * 16, so each level has its own block of 16
                            // facing animations.
                            this.animator.getSheet().drawFrame(Core.graphics, frameOffsets[this.subtype] + this.facingSlot + (this.level << 4),
                                    this.animator.getSheet().getFrameCount(frameOffsets[this.subtype] + this.facingSlot + (this.level << 4)) - 1, this.screenX, this.screenY, 0, 0, 0);
                            break;
                        }
                        case 2: {
                            this.animator.play(0 + this.level, -1);
                            this.animator.setPosition(this.screenX, this.screenY);
                            this.animator.draw();
                            break;
                        }
                        case 3: {
                            this.animator.play(0 + this.direction + (this.level << 4), -1);
                            this.animator.setPosition(this.screenX, this.screenY);
                            this.animator.draw();
                            break;
                        }
                        case 4: {
                            this.animator.play(0 + this.level, -1);
                            this.animator.setPosition(this.screenX, this.screenY);
                            this.animator.draw();
                            break;
                        }
                        case 5: {
                            this.animator.play(0 + this.level, 1);
                            this.animator.setPosition(this.screenX, this.screenY);
                            this.animator.draw();
                            break;
                        }
                        default: {
                            this.animator.setPosition(this.screenX, this.screenY);
                            this.animator.draw();
                            break;
                        }
                    }
                }
                // Countdown bar for a tower held by a type 38 unit. A parent.stats[3] of 7300 ms
                // fills 73 percent and shows 8, the seconds left rounded up.
                if (this.stats[5] == 1) {
                    Game.drawBar(this.screenX - (this.barWidth >> 1), (this.hitBox[1] >> 8) - (Game.cameraY >> 8) - 5, this.barWidth, this.barHeight, this.barMidColor, this.barLowColor,
                            this.parent.stats[3] * 100 / 10000);
                    Game.sprites[1].drawString(Core.graphics, String.valueOf(this.parent.stats[3] / 1000 + 1),
                            this.screenX, (this.hitBox[1] >> 8) - (Game.cameraY >> 8) - 5, 3);
                }
                if (this.statusIcon != null) {
                    drawStatusIcon(this);
                }
                // The beam is drawn while stats[1] > 0. attack sets it to 8 and each draw takes
                // one, so the width steps down from 8 to 1, capped at 5 side pairs. A target whose
                // screen position is still (0, 0) gets it computed first.
                if (this.type == 9 && this.attackTarget != null && this.stats[1] > 0) {
                    if (this.attackTarget.screenX == 0 && this.attackTarget.screenY == 0) {
                        this.attackTarget.updateScreenPosition();
                    }
                    drawBeam(this.screenX, this.screenY + beamOffsets[this.level], this.attackTarget.screenX,
                            this.attackTarget.screenY - this.attackTarget.animator.getSheet().getHeight(0) / 3, this.stats[1]);
                    --this.stats[1];
                }
                return;
            }
            case 6:
            case 15:
            case 17: {
                // Shots and effects spawned by a kind 2 altar draw their current frame directly
                // instead of through the animator.
                if (this.parent.type == 28 && this.parent.stats[0] == 2) {
                    this.animator.getSheet().drawFrame(Core.graphics, this.animator.getAnimation(), this.currentFrame(), this.screenX, this.screenY, 0, 0, 0);
                    break;
                }
                ++Unit.drawCount;
                break;
            }
            case 12: {
                // Type 12 units held by a portal are not drawn.
                if (this.stats[2] > 0) {
                    return;
                }
                break;
            }
            case 21: {
                // Panels draw only while sliding in, holding or sliding out, states 2 to 4.
                if (this.state != 0 && this.state != 1 && this.state != 5) {
                    break;
                }
                return;
            }
            case 37: {
                // Type 37 stays hidden on animations 23 and 24 until updateIdleProp reaches state
                // 3.
                if ((this.animator.getAnimation() != 23 && this.animator.getAnimation() != 24) || this.state == 3) {
                    break;
                }
                return;
            }
            case 201:
            case 203:
            case 205:
            case 207: {
                return;
            }
            case 202:
            case 204:
            case 206:
            case 208: {
                Game.drawOverlay();
                return;
            }
            default: {
                break;
            }
        }
        // Type 3 units are hidden once the wave count is above 0.
        if (Level.wave > 0 && this.type == 3) {
            return;
        }
        if (this.type != 18 && !this.isMarker()) {
            if ((this.flags & 0x2000) != 0) {
                return;
            }
            if (Game.movingPlatform == this && this.type == 40 && Game.cursor.state == 10) {
                Game.drawGrid(Game.cameraX >> 8, Game.cameraY >> 8, Game.gridHighlight);
            }
            this.animator.getSheet().setPalette(this.palette);
            if (this.type != 21) {
                this.animator.setPosition(this.screenX, this.screenY);
            }
            else {
                // Panels draw a filled box 342 by 103 pixels beside the animator, to the left for
                // side 5 and to the right for side 10, and the wrapped message text goes inside
                // it.
                Core.setColor(-1072952820);
                if (this.stats[0] == 5) {
                    Game.fillRect(Core.graphics, this.animator.x - 414, this.animator.y - 50, 342, 103);
                }
                else {
                    Game.fillRect(Core.graphics, this.animator.x + 73, this.animator.y - 49, 342, 103);
                }
            }
            this.animator.draw();
            if (this.type == 21) {
                Game.sprites[1].setPalette(0);
                final String text = Game.getText(197 + this.stats[1 + this.stats[3]]);
                Game.sprites[1].setStyle(1);
                final short[] lines = Game.sprites[1].wrapText(text, 281, false);
                final String shownText = Game.formatText(text);
                if (this.stats[0] == 5) {
                    Game.sprites[1].drawWrappedText(Core.graphics, shownText, lines, this.animator.x - 370, this.animator.y, 0, 5, 6, -1);
                }
                else if (this.stats[0] == 10) {
                    Game.sprites[1].drawWrappedText(Core.graphics, shownText, lines, this.animator.x + 92, this.animator.y, 0, 5, 6, -1);
                }
            }
            if (this.type == 40 && Game.showRange && Game.selected == null) {
                Game.drawGrid(Game.cameraX >> 8, Game.cameraY >> 8, Game.gridColor);
            }
            // The health bar shows for stats[1] ms after a hit, 5000 from applyDamage. Its fill is
            // hp * 100 / maxHp, so 30 of 120 gives 25. Hidden type 32 and 38 units skip the bar
            // through the labeled break, but their timer still runs down.
            if ((this.flags & 0x80) != 0 && this.hp > 0 && this.stats[1] > 0) {
                int maxHp = 100;
                healthBar: {
                    switch (this.type) {
                        case 12: {
                            maxHp = unitStrength[0];
                            break;
                        }
                        case 13: {
                            maxHp = unitStrength[1];
                            break;
                        }
                        case 20: {
                            maxHp = unitStrength[2];
                            break;
                        }
                        case 24: {
                            maxHp = unitStrength[3];
                            break;
                        }
                        case 26: {
                            maxHp = unitStrength[4];
                            break;
                        }
                        case 32: {
                            maxHp = unitStrength[5];
                            if (this.palette == 2) {
                                break healthBar;
                            }
                            break;
                        }
                        case 34: {
                            maxHp = unitStrength[6];
                            break;
                        }
                        case 35: {
                            maxHp = unitStrength[7];
                            break;
                        }
                        case 38: {
                            maxHp = unitStrength[8];
                            if (this.palette == 2) {
                                break healthBar;
                            }
                            break;
                        }
                        case 42: {
                            maxHp = unitStrength[9];
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    Game.drawBar(this.screenX - (this.barWidth >> 1), (this.hitBox[1] >> 8) - (Game.cameraY >> 8) - 5, this.barWidth, this.barHeight, this.barHighColor, this.barBgColor,
                            (this.hp > 0 ? this.hp : 0) * 100 / maxHp);
                }
                this.stats[1] -= Core.frameTime;
                if (this.stats[1] < 0) {
                    this.stats[1] = 0;
                }
            }
            if (this.statusIcon != null) {
                drawStatusIcon(this);
            }
            // The base draws one blinking overlay per set bit of stats[0], switching frames every
            // 3 frames, plus a faster flash while hitFlashTimer runs.
            if (this.type == 1 && Game.screenId != 12) {
                for (int i = 0; i < 4; ++i) {
                    if ((this.stats[0] & 1 << i) != 0) {
                        this.animator.getSheet().drawFrame(Core.graphics, i + 1, (Core.frameCounter % 6 < 3) ? 0 : 1, this.screenX, this.screenY, 0, 0, 0);
                    }
                }
                if (Game.hitFlashTimer > 0) {
                    this.animator.getSheet().drawFrame(Core.graphics, 7, (Core.frameCounter % 2 != 0) ? 0 : 1, this.screenX, this.screenY, 0, 0, 0);
                }
            }
            // The altar marker floats 100 pixels above kind 0 altars and 50 above the others.
            if (this.type == 28 && (this.animator.getAnimation() == 0 || this.animator.getAnimation() == 2)) {
                int lift = 50;
                if (this.stats[0] == 0) {
                    lift = 100;
                }
                Game.sprites[10].drawFrame(Core.graphics, 19, Core.frameCounter % Game.sprites[10].getFrameCount(19), this.screenX, this.screenY - lift, 0, 0, 0);
            }
        }
        // Targetable units outside the 800 by 480 screen lower nearestOffscreenDistance to their
        // distance from point (400, 240); only smaller values are kept.
        if ((this.flags & 0x80) != 0) {
            if (this.screenX > 0 && 800 > this.screenX && this.screenY > 0 && 480 > this.screenY) {
                return;
            }
            final int distance = Game.distance(400 - this.screenX, 240 - this.screenY);
            if (Unit.nearestOffscreenDistance > distance) {
                Unit.nearestOffscreenDistance = distance;
            }
        }
    }
    
    private boolean isSlowTower() {
        return this.type == 7 || this.type == 8;
    }
    
    /**
     * Draws a core line in color -1, then up to beamColors.length pairs of lines whose ends move
     * one more pixel diagonally at each step. The sides are chosen by the quadrant from the start
     * to the end.
     */
    private static void drawBeam(final int fromX, final int fromY, final int toX, final int toY, final int width) {
        // Example: width 3 draws the core line and three pairs; width 8 is capped to 5 pairs.
        int lineCount = width;
        if (lineCount > Unit.beamColors.length) {
            lineCount = Unit.beamColors.length;
        }
        Game.drawLine(Core.graphics, fromX, fromY, toX, toY, -1);
        if (fromX >= toX && fromY >= toY) {
            for (int i = 0; i < lineCount; ++i) {
                Game.drawLine(Core.graphics, fromX, fromY, toX + i + 1, toY - i - 1, Unit.beamColors[i]);
                Game.drawLine(Core.graphics, fromX, fromY, toX - i - 1, toY + i + 1, Unit.beamColors[i]);
            }
        }
        else if (fromX >= toX && fromY < toY) {
            for (int i = 0; i < lineCount; ++i) {
                Game.drawLine(Core.graphics, fromX, fromY, toX - i - 1, toY - i - 1, Unit.beamColors[i]);
                Game.drawLine(Core.graphics, fromX, fromY, toX + i + 1, toY + i + 1, Unit.beamColors[i]);
            }
        }
        else if (fromX <= toX && fromY <= toY) {
            for (int i = 0; i < lineCount; ++i) {
                Game.drawLine(Core.graphics, fromX, fromY, toX + i + 1, toY - i - 1, Unit.beamColors[i]);
                Game.drawLine(Core.graphics, fromX, fromY, toX - i - 1, toY + i + 1, Unit.beamColors[i]);
            }
        }
        else if (fromX <= toX && fromY > toY) {
            for (int i = 0; i < lineCount; ++i) {
                Game.drawLine(Core.graphics, fromX, fromY, toX + i + 1, toY + i + 1, Unit.beamColors[i]);
                Game.drawLine(Core.graphics, fromX, fromY, toX - i - 1, toY - i - 1, Unit.beamColors[i]);
            }
        }
    }
    
    /**
     * A null sheet leaves the unit unchanged. The animator is created lazily, so types that never
     * get a sprite keep animator null.
     */
    private void setSprite(final SpriteSheet sheet) {
        if (sheet == null) {
            return;
        }
        if (this.animator == null) {
            this.animator = new Animator();
        }
        this.animator.setSheet(sheet);
        this.spriteSheet = sheet;
    }
    
    /**
     * Does nothing for units with no animator, such as the cursor and trigger boxes.
     */
    public final void setAnimation(final int animation, final int loops) {
        if (this.animator != null) {
            this.animator.setAnimation(animation, loops, true);
        }
    }
    
    /**
     * Keeps the current frame when switching to the attack animation, if the new animation has
     * that many frames, so the pose does not jump. Subtype 0 loops its attack; the others play it
     * once.
     */
    public final void startAttackAnimation() {
        int frame = 0;
        if (!this.animator.isFinished()) {
            frame = this.animator.getFrame();
        }
        if (this.subtype == 4) {
            this.animator.play(3 + this.level, 1);
        }
        else if (this.subtype == 3) {
            this.animator.play(48 + this.direction + (this.level << 4), 1);
        }
        else if (this.subtype == 5) {
            this.animator.play(0 + this.level, 1);
        }
        else if (this.subtype == 0) {
            this.animator.play(0 + this.direction + (this.level << 4), -1);
        }
        else if (this.subtype == 2) {
            this.animator.play(3 + this.level, 1);
        }
        else {
            this.animator.play(frameOffsets[this.subtype] + this.direction + (this.level << 4), 1);
        }
        if (frame < this.animator.getFrameCount()) {
            this.animator.setFrame(frame);
        }
    }
    
    final void updateScreenPosition() {
        this.screenX = (this.posX >> 8) - (Game.cameraX >> 8);
        this.screenY = (this.posY >> 8) - (Game.cameraY >> 8);
    }
    
    final int pixelX() {
        return this.posX >> 8;
    }
    
    final int pixelY() {
        return this.posY >> 8;
    }
    
    /**
     * Row-major cell index of the unit's pixel position.
     */
    final int cellIndex() {
        return cellAt(this.posX >> 8, this.posY >> 8);
    }
    
    /**
     * Cells are 48 pixels, in row-major order. Pixel (100, 50) with 20 columns gives 2 + 1 * 20 =
     * 22.
     */
    static int cellAt(final int x, final int y) {
        return x / 48 + y / 48 * Game.columns;
    }
    
    final int cellX() {
        return (this.posX >> 8) / 48;
    }
    
    final int cellY() {
        return (this.posY >> 8) / 48;
    }
    
    /**
     * Bounds are inclusive. rect is left, top, right, bottom in the same units as x and y.
     */
    public static boolean containsPoint(final int x, final int y, final int[] rect) {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }
    
    /**
     * Overlap is inclusive, so boxes that only touch at an edge count as overlapping.
     */
    static final boolean overlaps(final int[] first, final int[] second) {
        return first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
    }
    
    /**
     * Hits attackTarget according to subtype: 0 a direct hit, 1 a bolt, 2 a beam hit, 3 a flame
     * cone, 4 a slowing pulse, 5 a lure. Type 12 units still dropping on sheet 25 are skipped.
     */
    private void attack() {
        if (this.attackTarget.type == 12 && this.attackTarget.animator.getSheet() == Game.sprites[25]) {
            return;
        }
        switch (this.subtype) {
            case 0: {
                applyDamage(this.attackTarget, this, false, 1);
                this.showStatus(this.attackTarget);
                Game.playSound(Core.random(9, 12));
                return;
            }
            case 1: {
                final int frame = this.animator.getSpriteFrame();
                final int[] anchor = this.animator.getSheet().getAnchors(frame);
                // The bolt starts at anchor pair stats[4], the shot number within this attack, so
                // each shot leaves from its own anchor and keeps that number as its damage
                // divisor.
                final Unit bolt = spawnAt(6, (anchor[this.stats[4] << 1] << 8) + this.posX, (anchor[(this.stats[4] << 1) + 1] << 8) + this.posY, this);
                bolt.attackTarget = this.attackTarget;
                bolt.state = 0;
                final int angle = bolt.angleTo(bolt.attackTarget);
                bolt.velX = 2560 * Game.speed * Core.cos(angle) / 256;
                bolt.velY = -(2560 * Game.speed * Core.sin(angle) / 256);
                bolt.direction = directionOf(bolt.velX, bolt.velY);
                bolt.setAnimation(1 + this.direction, -1);
                bolt.stats[0] = this.stats[4];
                Game.playSound(13);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                if (this.subtype == 2) {
                    Game.playSound(16);
                    this.showStatus(this.attackTarget);
                }
                // 255744 is 999 pixels in fixed point, an upper limit on every distance counted
                // here.
                final int maxDistance = 255744;
                switch (this.subtype) {
                    case 2: {
                        applyDamage(this.attackTarget, this, false, 1);
                        this.stats[1] = 8;
                        break;
                    }
                    case 3: {
                        // The flame flies at 3 pixels per update (768) along the turret slot's
                        // angle. Every targetable unit in range and in the same 16-way direction
                        // takes damage, and types 12, 13, 34 and 42 also get this tower as parent
                        // and a status icon.
                        final int angle = Core.toAngle(this.facingSlot * 22 + 90);
                        final Unit flame = spawnAt(11, this.posX + (this.slotOffsets[this.facingSlot << 1] << 8),
                                this.posY - 1280 + (this.slotOffsets[(this.facingSlot << 1) + 1] << 8), this);
                        flame.velX = 768 * Core.cos(angle) / 256;
                        flame.velY = -(768 * Core.sin(angle) / 256);
                        Game.playSound(15);
                        for (int i = 0; i < Game.targetCount; ++i) {
                            final Unit other = Game.targets[i];
                            final int distance;
                            if ((other.flags & 0x80) != 0
                                    && (distance = Game.distance(this.posX - other.posX, this.posY - other.posY)) < this.getRange() && distance < maxDistance
                                    && this.direction16To(other) == this.direction) {
                                applyDamage(other, this, false, 1);
                                if (other.type == 12 || other.type == 13 || other.type == 34 || other.type == 42) {
                                    other.parent = this;
                                    this.showStatus(other);
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        for (int i = 0; i < Game.targetCount; ++i) {
                            final Unit other = Game.targets[i];
                            final int distance;
                            if ((other.flags & 0x80) != 0 && other.type != 20
                                    && (distance = Game.distance(this.posX - other.posX, this.posY - other.posY)) < this.getRange() && distance < maxDistance) {
                                applyDamage(other, this, false, 1);
                                // The slow percent comes from towerStats row 12 + level. Each
                                // moving axis is reset to the type's base speed with its sign,
                                // then scaled. A base of 150 at 50 percent gives (150 << 8) * 50 /
                                // 100 / 100 = 192.
                                final int slowPercent = Config.towerStats[this.subtype + (12 + this.level) * 6];
                                if (other.velX != 0) {
                                    switch (other.type) {
                                        case 12:
                                        case 34: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[20];
                                                break;
                                            }
                                            other.velX = -Config.values[20];
                                            break;
                                        }
                                        case 13: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[21];
                                                break;
                                            }
                                            other.velX = -Config.values[21];
                                            break;
                                        }
                                        case 24: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[23];
                                                break;
                                            }
                                            other.velX = -Config.values[23];
                                            break;
                                        }
                                        case 32: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[25];
                                                break;
                                            }
                                            other.velX = -Config.values[25];
                                            break;
                                        }
                                        case 35: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[27];
                                                break;
                                            }
                                            other.velX = -Config.values[27];
                                            break;
                                        }
                                        case 38: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[28];
                                                break;
                                            }
                                            other.velX = -Config.values[28];
                                            break;
                                        }
                                        case 42: {
                                            if (other.velX > 0) {
                                                other.velX = Config.values[29];
                                                break;
                                            }
                                            other.velX = -Config.values[29];
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    other.velX = (other.velX << 8) * slowPercent / 100 / 100;
                                }
                                if (other.velY != 0) {
                                    switch (other.type) {
                                        case 12:
                                        case 34: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[20];
                                                break;
                                            }
                                            other.velY = -Config.values[20];
                                            break;
                                        }
                                        case 13: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[21];
                                                break;
                                            }
                                            other.velY = -Config.values[21];
                                            break;
                                        }
                                        case 24: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[23];
                                                break;
                                            }
                                            other.velY = -Config.values[23];
                                            break;
                                        }
                                        case 32: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[25];
                                                break;
                                            }
                                            other.velY = -Config.values[25];
                                            break;
                                        }
                                        case 35: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[27];
                                                break;
                                            }
                                            other.velY = -Config.values[27];
                                            break;
                                        }
                                        case 38: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[28];
                                                break;
                                            }
                                            other.velY = -Config.values[28];
                                            break;
                                        }
                                        case 42: {
                                            if (other.velY > 0) {
                                                other.velY = Config.values[29];
                                                break;
                                            }
                                            other.velY = -Config.values[29];
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    other.velY = (other.velY << 8) * slowPercent / 100 / 100;
                                }
                                if (other.type == 26) {
                                    other.stats[2] = (Config.values[24] << 8) / 100 * slowPercent / 100;
                                }
                                // stats[0] counts the slow down once per update. palette 1
                                // selects the slowed palette until stepAlongPath restores it.
                                other.stats[0] = Config.slowDurations[this.level];
                                other.palette = 1;
                            }
                        }
                        Game.playSound(14);
                        return;
                    }
                    case 5: {
                        for (int i = 0; i < Game.targetCount; ++i) {
                            final Unit other = Game.targets[i];
                            final int distance;
                            // Lured units get this tower as parent and stats[2] 1. That keeps them
                            // visible, and update ends the lure when they leave this tower's
                            // range.
                            if (Game.canBeLured(other) && (distance = Game.distance(this.posX - other.posX, this.posY - other.posY)) < this.getRange()
                                    && distance < maxDistance) {
                                other.parent = this;
                                other.stats[2] = 1;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Creates an icon on unit if it has none, choosing the sheet by this caller's type, then plays
     * an animation for that caller. If the icon already exists, only a type 5 caller goes on;
     * every other caller returns.
     */
    private void showStatus(final Unit unit) {
        if (unit != null && unit.statusIcon == null) {
            unit.statusIcon = new Animator();
            switch (this.type) {
                case 1: {
                    unit.statusIcon.setSheet(Game.sprites[13]);
                    break;
                }
                case 28: {
                    unit.statusIcon.setSheet(Game.sprites[10]);
                    break;
                }
                default: {
                    unit.statusIcon.setSheet(Game.sprites[12]);
                    break;
                }
            }
        }
        else if (this.type != 5) {
            return;
        }
        switch (this.type) {
            case 1: {
                if (Game.leaks == unit.hp - 5 && unit.animator.getAnimation() != 6) {
                    unit.statusIcon.play(24, 1);
                    return;
                }
                if (Game.leaks == unit.hp - 15 && unit.animator.getAnimation() != 5) {
                    unit.statusIcon.play(0, 1);
                    return;
                }
                break;
            }
            case 5: {
                if (unit.statusIcon.isFinished()) {
                    unit.statusIcon.play(1, 10);
                    return;
                }
                break;
            }
            case 7: {
                unit.statusIcon.play(0, 1);
                return;
            }
            case 9: {
                unit.statusIcon.play(6, 1);
                return;
            }
            case 28: {
                if (unit.statusIcon.isFinished()) {
                    unit.statusIcon.play(47, -1);
                }
                break;
            }
            case 38: {
                // A type 38 caller playing on another unit uses animation 4. Playing on itself, it
                // falls through into the type 32 case.
                if (unit.type != 38) {
                    unit.statusIcon.play(4, 1);
                    return;
                }
            }
            case 32: {
                if (unit.statusIcon.isFinished()) {
                    unit.statusIcon.play(3, 2);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The icon sits a third of the sheet height above the unit. Clearing it when finished is what
     * lets showStatus create the next one.
     */
    private static void drawStatusIcon(final Unit unit) {
        int iconY = unit.screenY - unit.animator.getSheet().getHeight(0) / 3;
        if (unit.type == 26) {
            return;
        }
        if (unit.type == 24) {
            iconY += 20;
        }
        if (unit.statusIcon.getSheet() == Game.sprites[10]) {
            iconY -= 20;
        }
        unit.statusIcon.setPosition(unit.screenX, iconY);
        unit.statusIcon.draw();
        if (unit.statusIcon.isFinished()) {
            unit.statusIcon = null;
        }
    }
    
    public final boolean isSecondary() {
        return this.type == 0 && this.stats[0] == 1;
    }
    
    /**
     * The cycle is: 0 finds a target, 2 turns toward it, 3 plays the attack and fires, and 1 waits
     * out the cooldown. A tower held by a type 38 unit (stats[5] 1) is forced to state 0 and loses
     * 0x100, so scripts no longer freeze it. Lure towers, subtype 5, are exempt.
     */
    private void updateTower() {
        if (this.subtype != 5) {
            if (this.stats[5] == 1) {
                this.state = 0;
                this.flags &= ~0x100;
                return;
            }
            if ((this.flags & 0x100) == 0) {
                this.flags |= 0x100;
            }
        }
        switch (this.state) {
            case 0: {
                if (this.attackTarget == null) {
                    this.attackTarget = findNearestEnemy(this, this.getRange());
                }
                if (this.attackTarget != null) {
                    this.state = 2;
                    this.timer = 0;
                    return;
                }
                break;
            }
            case 1: {
                this.timer += Core.frameTime;
                // The cooldown is towerStats row 30 divided by Game.speed: 1200 ms at speed 2
                // becomes 600.
                if (this.timer >= Config.towerStats[this.subtype + 180] / Game.speed) {
                    this.state = 0;
                    this.timer = 0;
                    return;
                }
                break;
            }
            case 2: {
                // Subtypes 0, 3 and 5 also attack on every aiming update.
                if (this.subtype == 3 || this.subtype == 0 || this.subtype == 5) {
                    this.attack();
                }
                // direction is recomputed every update, and facingSlot restarts from the previous
                // direction and steps one slot. Example: from 14 to 2, going up is 4 steps against
                // 12 going down, so facingSlot shows 15; the next update starts from 2 and is
                // aligned.
                this.previousSlot = this.direction;
                this.direction = this.directionTo(this.attackTarget, 16);
                this.facingSlot = this.previousSlot;
                final int from = this.previousSlot;
                final int to = this.direction;
                // turn clockwise when that way is shorter on the 16-step dial
                this.turning = (to > from ? to - from : to - from + 16) < (from > to ? from - to : from - to + 16);
                boolean aligned;
                if (this.facingSlot == this.direction) {
                    aligned = true;
                }
                else {
                    this.facingSlot += this.turning ? 1 : -1;
                    this.facingSlot = (this.facingSlot < 0) ? (this.facingSlot + 16) : (this.facingSlot % 16);
                    aligned = this.facingSlot == this.direction;
                }
                if (aligned) {
                    // Type 12 units held by a portal are dropped as targets.
                    if (this.attackTarget.type == 12 && this.attackTarget.stats[2] > 0) {
                        this.attackTarget = null;
                        this.state = 0;
                        this.timer = 0;
                        return;
                    }
                    this.previousSlot = -1;
                    if (this.subtype == 1 && (this.attackTarget == null || (this.attackTarget.flags & 0x40) != 0 || this.attackTarget.hp <= 0)) {
                        this.state = 0;
                        this.stats[4] = 0;
                        this.timer = 0;
                        this.attackTarget = null;
                        return;
                    }
                    this.state = 3;
                    this.stats[4] = 0;
                    this.startAttackAnimation();
                    this.timer = 0;
                    return;
                }
                this.timer += Core.frameTime;
                return;
            }
            case 3: {
                boolean fire = false;
                boolean instant = false;
                if (this.subtype != 3 && this.subtype != 0 && this.subtype != 5) {
                    if (this.subtype == 1) {
                        // Subtype 1 fires once at each frame number listed in
                        // Config.fireFrames[level], with stats[4] counting the shots. Other
                        // animated subtypes fire once, when the frame equals towerStats row 31.
                        if (this.stats[4] < Config.fireFrames[this.level].length && this.animator.getFrame() == Config.fireFrames[this.level][this.stats[4]]) {
                            fire = true;
                        }
                    }
                    else if (this.stats[4] == 0 && this.animator.getFrame() == Config.towerStats[this.subtype + 186]) {
                        fire = true;
                        this.stats[4] = 1;
                    }
                }
                else {
                    fire = true;
                }
                if (fire && this.attackTarget != null && this.attackTarget.hp > 0) {
                    this.attack();
                }
                if (this.subtype == 1 && fire) {
                    ++this.stats[4];
                }
                if (this.subtype == 0) {
                    instant = true;
                }
                if (!this.animator.isFinished() && !instant) {
                    this.timer += Core.frameTime;
                    break;
                }
                this.stats[4] = 0;
                // After the attack, the target is kept only if it is still alive, in range, not
                // removed (0x40) and targetable (0x80).
                if (this.attackTarget != null && (this.getRange() < Game.distance(this.posX - this.attackTarget.posX, this.posY - this.attackTarget.posY) || this.attackTarget.hp <= 0
                        || (this.attackTarget.flags & 0x40) != 0 || (this.attackTarget.flags & 0x80) == 0)) {
                    this.attackTarget = null;
                }
                this.state = 1;
                this.timer = 0;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The shell flies along a quadratic curve set up by its firer. stats[0] to stats[5] hold the
     * start, control and end points in pixels.
     */
    private void updateShell() {
        switch (this.state) {
            case 0: {
                this.timer += Core.frameTime;
                if (this.attackTarget != null && this.attackTarget.hp > 0) {
                    int duration = 375;
                    if (this.attackTarget.type == 1) {
                        duration = 1500;
                    }
                    if (this.timer >= duration) {
                        this.state = 1;
                        this.setAnimation(23, 1);
                        this.layer = 0;
                        this.timer = 0;
                        if (this.parent.type == 35) {
                            registerLeak();
                        }
                        return;
                    }
                    // progress runs from 0 to 256 over the duration. 150 ms of 375 gives (150 <<
                    // 8) / 375 = 102. A 1500 ms duration is used when the target is the base.
                    final int progress = (this.timer << 8) / duration;
                    Core.bezier(this.stats[0], this.stats[1], this.stats[2], this.stats[3], this.stats[4], this.stats[5], progress);
                    this.posX = Core.curveX << 8;
                    this.posY = Core.curveY << 8;
                    return;
                }
                this.attackTarget = null;
                Game.remove(this);
                return;
            }
            case 1: {
                // On frame 1 of the impact animation, attackTarget takes damage once for each
                // targetable entry in Game.targets. Shells fired by a type 35 deal none here; they
                // counted a leak on arrival instead.
                if (this.animator.getFrame() == 1 && this.parent.type != 35) {
                    for (int i = 0; i < Game.targetCount; ++i) {
                        if ((Game.targets[i].flags & 0x80) != 0) {
                            applyDamage(this.attackTarget, this.parent, false, 1);
                        }
                    }
                }
                if (this.animator.isFinished()) {
                    Game.remove(this);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * towerStats has rows of 6 indexed by subtype, and rows 20 to 29 hold the percent each tower
     * subtype deals to each enemy kind. Example: damage 40, percent 80 and divisor 2 give share 40
     * and 40 * 40 / 100 = 16 hit points; the reduced formula gives 16 * 10 / 100 = 1. Setting
     * stats[1] to 5000 shows the health bar.
     */
    private static void applyDamage(final Unit unit, final Unit source, final boolean reduced, final int divisor) {
        int percent = 100;
        switch (unit.type) {
            case 12: {
                if (unit.animator.getSheet() == Game.sprites[25]) {
                    return;
                }
                percent = Config.towerStats[source.subtype + 120];
                break;
            }
            case 13: {
                percent = Config.towerStats[source.subtype + 126];
                break;
            }
            case 20: {
                percent = Config.towerStats[source.subtype + 132];
                break;
            }
            case 24: {
                percent = Config.towerStats[source.subtype + 138];
                break;
            }
            case 26: {
                percent = Config.towerStats[source.subtype + 144];
                break;
            }
            case 32: {
                percent = Config.towerStats[source.subtype + 150];
                break;
            }
            case 34: {
                percent = Config.towerStats[source.subtype + 156];
                break;
            }
            case 35: {
                percent = Config.towerStats[source.subtype + 162];
                break;
            }
            case 38: {
                percent = Config.towerStats[source.subtype + 168];
                break;
            }
            case 42: {
                percent = Config.towerStats[source.subtype + 174];
                break;
            }
            default: {
                break;
            }
        }
        // Speed scaling: subtype 0, and any hit at speed 4, multiply the percent by Game.speed.
        // Subtype 3 adds 30 per speed step above 1.
        if (source.subtype == 0 || Game.speed == 4) {
            percent *= Game.speed;
        }
        if (source.subtype == 3) {
            percent += 30 * (Game.speed - 1);
        }
        final int share = percent / divisor;
        if (reduced) {
            unit.hp -= source.stats[3] * share / 100 * 10 / 100;
        }
        else {
            unit.hp -= source.stats[3] * share / 100;
        }
        unit.stats[1] = 5000;
    }
    
    /**
     * Only a visible type 37 on animation 23 or 24 acts. State 0 picks a wait of 2000 to 6000 ms,
     * and when it runs out, state 3 plays animation stats[1], taken from data[5], which draw then
     * shows.
     */
    private void updateIdleProp() {
        if ((this.flags & 0x2000) != 0) {
            return;
        }
        if (this.type != 37) {
            return;
        }
        if (this.animator.getAnimation() != 23 && this.animator.getAnimation() != 24) {
            return;
        }
        switch (this.state) {
            case 0: {
                this.timer = Core.random(2000, 6000);
                this.state = 1;
                return;
            }
            case 1: {
                this.timer -= Core.frameTime;
                if (this.timer < 0) {
                    this.state = 3;
                    this.setAnimation(this.stats[1], -1);
                    return;
                }
                break;
            }
            case 2: {
                if (this.animator.getAnimation() == this.stats[1] && this.animator.isFinished()) {
                    this.timer = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private boolean isBeacon() {
        return this.type == 41 && (this.stats[0] == 13 || this.stats[0] == 14 || this.stats[0] == 15 || this.stats[0] == 16);
    }
    
    /**
     * Waits 2666 to 8000 ms plus stats[3] seconds, then unfreezes and drifts left at 128 to 256,
     * half a pixel to one pixel per update, for 10 to 30 s. It then plays exit animation stats[0]
     * + 4 and is removed when that ends.
     */
    private void updateBeacon() {
        if ((this.flags & 0x2000) != 0) {
            return;
        }
        if (!this.isBeacon()) {
            return;
        }
        switch (this.state) {
            case 0: {
                this.timer = Core.random(2666, 8000);
                this.timer += this.stats[3] * 1000;
                this.state = 1;
                return;
            }
            case 1: {
                this.timer -= Core.frameTime;
                if (this.timer < 0) {
                    this.state = 2;
                    this.flags &= ~0x4000;
                    this.timer = Core.random(10000, 30000);
                    this.velX = -Core.random(128, 256);
                    this.velY = 0;
                    return;
                }
                break;
            }
            case 2: {
                this.timer -= Core.frameTime;
                if (this.timer < 0) {
                    this.state = 3;
                    this.setAnimation(this.stats[0] + 4, 1);
                    return;
                }
                break;
            }
            case 3: {
                if (this.animator.isFinished()) {
                    Game.remove(this);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * For each altar kind, the shared Game.altarState value 0, 1 or 2 selects animation 0, 1 or 2,
     * which is restarted only when it changes. Runners set 1, and type 34 units set 2.
     */
    private void updateAltar() {
        switch (this.stats[0]) {
            case 0: {
                if (Game.altarState0 == 0) {
                    if (this.animator.getAnimation() != 0) {
                        this.setAnimation(0, -1);
                        return;
                    }
                    break;
                }
                if (Game.altarState0 == 1) {
                    // Activation clears any pending strike and chase target. Capture by a type 34
                    // clears trap and bomb charges.
                    resetCommand(true, false);
                    if (this.animator.getAnimation() != 1) {
                        this.setAnimation(1, -1);
                        return;
                    }
                    break;
                }
                if (Game.altarState0 == 2) {
                    resetCommand(false, true);
                    // Captured kind 0: picks the first live tower not held by a type 38 as
                    // chaseTarget. When strikeReady is set and strikeTimer is 0, it hits that
                    // tower's cell, removes the tower through towerAction(2) and clears the
                    // strike.
                    if (Unit.chaseTarget == null || (Unit.chaseTarget.flags & 0x40) != 0 || Unit.chaseTarget.stats[5] != 1) {
                        for (int i = 0; i < Game.entityCount; ++i) {
                            if (Game.isTower(Game.entities[i]) && (Game.entities[i].flags & 0x40) == 0 && Game.entities[i].stats[5] != 1) {
                                Unit.chaseTarget = Game.entities[i];
                                this.showStatus(Unit.chaseTarget);
                                break;
                            }
                        }
                    }
                    if (Game.strikeReady && Game.strikeTimer == 0) {
                        if (Unit.chaseTarget != null) {
                            spawnNear(17, Unit.chaseTarget.cellIndex(), this, 0);
                            Game.towerAction(2, Unit.chaseTarget);
                        }
                        resetCommand(true, false);
                    }
                    if (this.animator.getAnimation() != 2) {
                        this.setAnimation(2, -1);
                        return;
                    }
                }
                break;
            }
            case 1: {
                if (Game.altarState1 == 0) {
                    if (this.animator.getAnimation() != 0) {
                        this.setAnimation(0, -1);
                        return;
                    }
                    break;
                }
                if (Game.altarState1 == 1) {
                    if (this.animator.getAnimation() != 1) {
                        this.setAnimation(1, -1);
                        return;
                    }
                    break;
                }
                if (Game.altarState1 == 2 && this.animator.getAnimation() != 2) {
                    this.setAnimation(2, -1);
                    return;
                }
                break;
            }
            case 2: {
                if (Game.altarState2 == 0) {
                    if (this.animator.getAnimation() != 0) {
                        this.setAnimation(0, -1);
                        return;
                    }
                    break;
                }
                if (Game.altarState2 == 1) {
                    resetCommand(true, false);
                    if (this.animator.getAnimation() != 1) {
                        this.setAnimation(1, -1);
                        return;
                    }
                    break;
                }
                if (Game.altarState2 == 2) {
                    resetCommand(false, true);
                    if (Game.strikeReady && Game.strikeTimer == 0) {
                        int cell;
                        // Captured kind 2: picks a cell whose tile is 0, trying cell 0 first and
                        // then random cells from 1 up, marks it 2 and strikes there.
                        for (cell = 0; Game.tiles[cell] != 0; cell = Core.random(1, Game.tiles.length)) {}
                        Game.tiles[cell] = 2;
                        spawnNear(17, cell, this, 0);
                        resetCommand(true, false);
                    }
                    if (this.animator.getAnimation() != 2) {
                        this.setAnimation(2, -1);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * strikeTimer -1 marks that no strike is pending. Clearing the strike also drops the chase
     * target's icon.
     */
    public static void resetCommand(final boolean clearStrike, final boolean clearCharges) {
        if (clearStrike) {
            if (Unit.chaseTarget != null) {
                Unit.chaseTarget.statusIcon = null;
                Unit.chaseTarget = null;
            }
            Game.strikeReady = false;
            Game.strikeTimer = -1;
        }
        if (clearCharges) {
            Game.trapCount = 0;
            Game.bombCharges = 0;
        }
    }
    
    /**
     * State 0 arms when any living ground enemy overlaps the trap. In state 3, once animation 6
     * ends, every ground enemy within 48 pixels (12288) is killed, the tile is restored and an
     * effect is left behind.
     */
    private void updateTrap() {
        switch (this.state) {
            case 0: {
                for (int i = 0; i < Game.targetCount; ++i) {
                    final Unit other = Game.targets[i];
                    if (other.isEnemy() && other.hp > 0 && !Game.isAirborne(other) && overlaps(this.hitBox, other.hitBox)) {
                        this.state = 3;
                        this.animator.play(6, 1);
                    }
                }
                break;
            }
            case 3: {
                if (this.animator.isFinished()) {
                    for (int i = 0; i < Game.targetCount; ++i) {
                        final Unit other = Game.targets[i];
                        if (other.isEnemy() && other.hp > 0 && !Game.isAirborne(other)
                                && Game.distance(this.posX - other.posX, this.posY - other.posY) < 12288) {
                            other.hp = 0;
                        }
                    }
                    Game.tiles[this.cellIndex()] = Game.baseTiles[this.cellIndex()];
                    Game.remove(this);
                    spawnAt(2, this.posX, this.posY, this);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Grows from the unit's cell along its row to the left and right, then up the leftmost column
     * and down the rightmost column, while the tiles are 8. Example: cells 3 to 5 across and 2 to
     * 4 down give pixels (144, 96) to (287, 239), inclusive.
     */
    private void computeZoneBounds() {
        if (this.zoneBounds == null) {
            return;
        }
        if (Game.tiles[this.cellIndex()] != 8) {
            return;
        }
        final int startX = this.cellX();
        final int startY = this.cellY();
        int left = startX;
        int right = startX;
        int top = startY;
        int bottom = startY;
        while (left - 1 >= 0 && Game.tiles[left - 1 + startY * Game.columns] == 8) {
            --left;
        }
        while (top - 1 >= 0 && Game.tiles[left + (top - 1) * Game.columns] == 8) {
            --top;
        }
        while (right + 1 <= Game.columns - 1 && Game.tiles[right + 1 + startY * Game.columns] == 8) {
            ++right;
        }
        while (bottom + 1 <= Game.rows - 1 && Game.tiles[right + (bottom + 1) * Game.columns] == 8) {
            ++bottom;
        }
        this.zoneBounds[0] = left * 48;
        this.zoneBounds[1] = top * 48;
        this.zoneBounds[2] = (right + 1) * 48 - 1;
        this.zoneBounds[3] = (bottom + 1) * 48 - 1;
    }
    
    /**
     * The rectangle is 100 pixels wide and spans 40 to 110 pixels below the platform position.
     * Taller platforms move it 48 pixels down, and wider ones 48 pixels right.
     */
    private void updateLabelRect() {
        if (this.labelRect == null) {
            return;
        }
        this.labelRect[0] = (this.posX >> 8) - 50;
        this.labelRect[1] = (this.posY >> 8) + 40;
        this.labelRect[2] = (this.posX >> 8) + 50;
        this.labelRect[3] = (this.posY >> 8) + 110;
        if (this.stats[8] == 1) {
            this.labelRect[1] += 48;
            this.labelRect[3] += 48;
            return;
        }
        if (this.stats[8] == 2) {
            this.labelRect[0] += 48;
            this.labelRect[2] += 48;
        }
    }
    
    /**
     * Only the platform being dragged moves. The X move is tested with the new left and right
     * edges at the old probe Ys, and the Y move with the new top and bottom edges at the old probe
     * Xs. So a blocked axis still lets the other axis slide. A true result from isBlocked blocks
     * that axis.
     */
    private void updateDrag() {
        int newPixelX = this.posX >> 8;
        int newPixelY = this.posY >> 8;
        boolean blockedX = false;
        boolean blockedY = false;
        if (Game.movingPlatform == this) {
            if (this.type == 40) {
                // The probe points sit 1 pixel inside the 96 pixel square around the platform
                // position, the shared corner of its four cells. They are stretched 48 pixels down
                // for the taller shape and 96 pixels right for the wider one.
                corners[0][0] = (this.posX >> 8) - 48 + 1;
                corners[0][1] = (this.posY >> 8) - 48 + 1;
                corners[1][0] = (this.posX >> 8) - 48 + 1;
                corners[1][1] = (this.posY >> 8) + 48 - 1;
                corners[2][0] = (this.posX >> 8) + 48 - 1;
                corners[2][1] = (this.posY >> 8) + 48 - 1;
                corners[3][0] = (this.posX >> 8) + 48 - 1;
                corners[3][1] = (this.posY >> 8) - 48 + 1;
                if (this.stats[8] == 1) {
                    corners[1][1] += 48;
                    corners[2][1] += 48;
                }
                else if (this.stats[8] == 2) {
                    corners[2][0] += 96;
                    corners[3][0] += 96;
                }
            }
            if (Game.cursor.state == 10) {
                // The target position is the drag origin in stats[9] and stats[10] plus the
                // finger's movement since the drag started.
                final int dragDeltaX = Game.dragX - Game.dragStartX;
                final int dragDeltaY = Game.dragY - Game.dragStartY;
                final int targetX = this.stats[9] + dragDeltaX;
                final int targetY = this.stats[10] + dragDeltaY;
                final int left = targetX - 48;
                int right = targetX + 48;
                final int top = targetY - 48;
                int bottom = targetY + 48;
                if (this.stats[8] == 1) {
                    bottom += 48;
                }
                else if (this.stats[8] == 2) {
                    right += 96;
                }
                if (isBlocked(left, corners[0][1], this) || isBlocked(left, corners[1][1], this) || isBlocked(right, corners[2][1], this)
                        || isBlocked(right, corners[3][1], this)) {
                    blockedX = true;
                }
                if (isBlocked(corners[0][0], top, this) || isBlocked(corners[1][0], bottom, this) || isBlocked(corners[2][0], bottom, this)
                        || isBlocked(corners[3][0], top, this)) {
                    blockedY = true;
                }
                if (!blockedX) {
                    newPixelX = targetX;
                }
                if (!blockedY) {
                    newPixelY = targetY;
                }
                this.posX = newPixelX << 8;
                this.posY = newPixelY << 8;
                // Occupant towers follow at 24 pixels (6144) either way, the centers of the cells
                // around the corner. Extra cells are a further 48 (12288) or 96 (24576) pixels
                // out.
                if (!blockedX || !blockedY) {
                    if (this.occupants[0] != null) {
                        this.occupants[0].posX = this.posX - 6144;
                        this.occupants[0].posY = this.posY - 6144;
                    }
                    if (this.occupants[1] != null) {
                        this.occupants[1].posX = this.posX - 6144;
                        this.occupants[1].posY = this.posY + 6144;
                    }
                    if (this.occupants[2] != null) {
                        this.occupants[2].posX = this.posX + 6144;
                        this.occupants[2].posY = this.posY + 6144;
                    }
                    if (this.occupants[3] != null) {
                        this.occupants[3].posX = this.posX + 6144;
                        this.occupants[3].posY = this.posY - 6144;
                    }
                    if (this.stats[8] == 1) {
                        if (this.occupants[4] != null) {
                            this.occupants[4].posX = this.posX - 6144;
                            this.occupants[4].posY = this.posY + 6144 + 12288;
                        }
                        if (this.occupants[5] != null) {
                            this.occupants[5].posX = this.posX + 6144;
                            this.occupants[5].posY = this.posY + 6144 + 12288;
                        }
                    }
                    else if (this.stats[8] == 2) {
                        if (this.occupants[4] != null) {
                            this.occupants[4].posX = this.posX + 6144 + 12288;
                            this.occupants[4].posY = this.posY - 6144;
                        }
                        if (this.occupants[5] != null) {
                            this.occupants[5].posX = this.posX + 6144 + 12288;
                            this.occupants[5].posY = this.posY + 6144;
                        }
                        if (this.occupants[6] != null) {
                            this.occupants[6].posX = this.posX + 6144 + 24576;
                            this.occupants[6].posY = this.posY - 6144;
                        }
                        if (this.occupants[7] != null) {
                            this.occupants[7].posX = this.posX + 6144 + 24576;
                            this.occupants[7].posY = this.posY + 6144;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns every platform to its loaded position, empties its slots by shape, and reapplies its
     * tiles, all of them as tile 1 since the slots are empty.
     */
    public static void refreshAllZones() {
        for (int i = 0; i < Game.platformCount; ++i) {
            if (Game.platforms[i] != null) {
                Game.platforms[i].posX = Game.platforms[i].stats[14] << 8;
                Game.platforms[i].posY = Game.platforms[i].stats[15] << 8;
                Game.platforms[i].computeZoneBounds();
                switch (Game.platforms[i].stats[8]) {
                    case 0: {
                        for (int j = 0; j < 4; ++j) {
                            Game.platforms[i].occupants[j] = null;
                        }
                        break;
                    }
                    case 1: {
                        for (int j = 0; j < 6; ++j) {
                            Game.platforms[i].occupants[j] = null;
                        }
                        break;
                    }
                    case 2: {
                        for (int j = 0; j < 8; ++j) {
                            Game.platforms[i].occupants[j] = null;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Game.platforms[i].updateLabelRect();
                Game.platforms[i].snapToGrid();
            }
        }
    }
    
    /**
     * Removes every type 6 bolt in Game.entities.
     */
    public static void clearSpawns() {
        for (int i = 0; i < Game.entityCount; ++i) {
            if (Game.entities[i].type == 6) {
                Game.remove(Game.entities[i]);
            }
        }
    }
    
    /**
     * Puts each tower back in slot stats[7] of the platform whose teamId equals the tower's
     * stats[6], then snaps the platform so that the towers and tiles follow it.
     */
    public static void refreshOccupants() {
        for (int i = 0; i < Game.platformCount; ++i) {
            for (int j = 0; j < Game.towerCount; ++j) {
                if (Game.isTower(Game.towers[j]) && Game.towers[j].stats[6] == Game.platforms[i].teamId) {
                    Game.platforms[i].occupants[Game.towers[j].stats[7]] = Game.towers[j];
                }
            }
            Game.platforms[i].snapToGrid();
        }
    }
    
    /**
     * Every unit other than a platform is always blocked. A point is free only inside zoneBounds
     * and on tile 8 or 1.
     */
    private static boolean isBlocked(final int x, final int y, final Unit unit) {
        if (unit.type != 40) {
            return true;
        }
        if (x >= unit.zoneBounds[0] && x <= unit.zoneBounds[2] && y >= unit.zoneBounds[1] && y <= unit.zoneBounds[3]) {
            if (Game.tiles[cellAt(x, y)] != 8 && Game.tiles[cellAt(x, y)] != 1) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Moves the position to the nearest cell corner. Example: pixel (130, 70) is in cell (2, 1)
     * with center (120, 72). x is not less than 120 and y is less than 72, so it snaps to (144,
     * 48).
     */
    public final void snapToGrid() {
        int cornerX = this.posX >> 8;
        int cornerY = this.posY >> 8;
        final int centerX = this.cellX() * 48 + 24;
        final int centerY = this.cellY() * 48 + 24;
        if (this.posX >> 8 < centerX && this.posY >> 8 < centerY) {
            cornerX = this.cellX() * 48;
            cornerY = this.cellY() * 48;
        }
        else if (this.posX >> 8 >= centerX && this.posY >> 8 < centerY) {
            cornerX = this.cellX() * 48 + 48;
            cornerY = this.cellY() * 48;
        }
        else if (this.posX >> 8 >= centerX && this.posY >> 8 >= centerY) {
            cornerX = this.cellX() * 48 + 48;
            cornerY = this.cellY() * 48 + 48;
        }
        else if (this.posX >> 8 < centerX && this.posY >> 8 >= centerY) {
            cornerX = this.cellX() * 48;
            cornerY = this.cellY() * 48 + 48;
        }
        this.posX = cornerX << 8;
        this.posY = cornerY << 8;
        // stats[0] to stats[3] become the cells up-left, down-left, down-right and up-right of the
        // corner, matching occupant slots 0 to 3. The taller shape adds two cells below, and the
        // wider shape four to the right.
        this.stats[0] = cellAt((this.posX >> 8) - 48, (this.posY >> 8) - 48);
        this.stats[1] = cellAt((this.posX >> 8) - 48, this.posY >> 8);
        this.stats[2] = cellAt(this.posX >> 8, this.posY >> 8);
        this.stats[3] = cellAt(this.posX >> 8, (this.posY >> 8) - 48);
        if (this.stats[8] == 1) {
            this.stats[4] = cellAt((this.posX >> 8) - 48, (this.posY >> 8) + 48);
            this.stats[5] = cellAt(this.posX >> 8, (this.posY >> 8) + 48);
        }
        else if (this.stats[8] == 2) {
            this.stats[4] = cellAt((this.posX >> 8) + 48, (this.posY >> 8) - 48);
            this.stats[5] = cellAt((this.posX >> 8) + 48, this.posY >> 8);
            this.stats[6] = cellAt((this.posX >> 8) + 96, (this.posY >> 8) - 48);
            this.stats[7] = cellAt((this.posX >> 8) + 96, this.posY >> 8);
        }
        // Empty cells get tile 1, and cells holding a tower get tile 4, with the tower moved to
        // its cell center.
        if (this.occupants[0] == null) {
            Game.tiles[this.stats[0]] = 1;
        }
        else {
            this.occupants[0].posX = this.posX - 6144;
            this.occupants[0].posY = this.posY - 6144;
            Game.tiles[this.stats[0]] = 4;
        }
        if (this.occupants[1] == null) {
            Game.tiles[this.stats[1]] = 1;
        }
        else {
            this.occupants[1].posX = this.posX - 6144;
            this.occupants[1].posY = this.posY + 6144;
            Game.tiles[this.stats[1]] = 4;
        }
        if (this.occupants[2] == null) {
            Game.tiles[this.stats[2]] = 1;
        }
        else {
            this.occupants[2].posX = this.posX + 6144;
            this.occupants[2].posY = this.posY + 6144;
            Game.tiles[this.stats[2]] = 4;
        }
        if (this.occupants[3] == null) {
            Game.tiles[this.stats[3]] = 1;
        }
        else {
            this.occupants[3].posX = this.posX + 6144;
            this.occupants[3].posY = this.posY - 6144;
            Game.tiles[this.stats[3]] = 4;
        }
        if (this.stats[8] == 1 || this.stats[8] == 2) {
            if (this.occupants[4] == null) {
                Game.tiles[this.stats[4]] = 1;
            }
            else {
                if (this.stats[8] == 1) {
                    this.occupants[4].posX = this.posX - 6144;
                    this.occupants[4].posY = this.posY - 6144 + 24576;
                }
                else if (this.stats[8] == 2) {
                    this.occupants[4].posX = this.posX + 6144 + 12288;
                    this.occupants[4].posY = this.posY - 6144;
                }
                Game.tiles[this.stats[4]] = 4;
            }
            if (this.occupants[5] == null) {
                Game.tiles[this.stats[5]] = 1;
            }
            else {
                if (this.stats[8] == 1) {
                    this.occupants[5].posX = this.posX + 6144;
                    this.occupants[5].posY = this.posY - 6144 + 24576;
                }
                else if (this.stats[8] == 2) {
                    this.occupants[5].posX = this.posX + 6144 + 12288;
                    this.occupants[5].posY = this.posY + 6144;
                }
                Game.tiles[this.stats[5]] = 4;
            }
        }
        if (this.stats[8] == 2) {
            if (this.occupants[6] == null) {
                Game.tiles[this.stats[6]] = 1;
            }
            else {
                this.occupants[6].posX = this.posX + 6144 + 24576;
                this.occupants[6].posY = this.posY - 6144;
                Game.tiles[this.stats[6]] = 4;
            }
            if (this.occupants[7] == null) {
                Game.tiles[this.stats[7]] = 1;
                return;
            }
            this.occupants[7].posX = this.posX + 6144 + 24576;
            this.occupants[7].posY = this.posY + 6144;
            Game.tiles[this.stats[7]] = 4;
        }
    }
    
    /**
     * Only tower types have a range. 0 elsewhere makes every distance test against it fail.
     */
    private int getRange() {
        switch (this.type) {
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36: {
                return this.stats[0];
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Odd marker types draw nothing and sit at layer -3. Even ones draw Game.drawOverlay at layer
     * -2.
     */
    public static Unit createMarker(final int type) {
        final Unit unit = new Unit();
        unit.type = type;
        switch (type) {
            case 201:
            case 203:
            case 205:
            case 207: {
                unit.flags |= 0x418;
                unit.layer = -3;
                break;
            }
            case 202:
            case 204:
            case 206:
            case 208: {
                unit.flags |= 0x418;
                unit.layer = -2;
                break;
            }
            default: {
                break;
            }
        }
        Game.add(unit);
        return unit;
    }
    
    public static Unit create(final short[] data) {
        final Unit unit = new Unit();
        unit.load(data);
        Game.add(unit);
        return unit;
    }
    
    /**
     * applyWave multiplies in place, so applying waves 1 to count compounds them.
     */
    public static void applyWaves(final int count) {
        for (int wave = 1; wave <= count; ++wave) {
            applyWave(wave);
        }
    }
    
    /**
     * from is inclusive and to is exclusive.
     */
    public static void applyWaveRange(int from, final int to) {
        while (from < to) {
            applyWave(from);
            ++from;
        }
    }
    
    public static void applyCurrentWave() {
        applyWave(Level.wave);
    }
    
    /**
     * Each strength is scaled by (Config.values[10 + i] + bonus) percent, then by the difficulty
     * percent, then by 105 percent while altar kind 1 is captured. Example: 100 at 110 plus bonus
     * 5 on the default difficulty gives 115. Waves from 30 on use bonus entry 3.
     */
    private static void applyWave(final int wave) {
        int difficultyPercent;
        switch (Game.difficulty) {
            case 0: {
                difficultyPercent = 97;
                break;
            }
            case 2: {
                difficultyPercent = 105;
                break;
            }
            default: {
                difficultyPercent = 100;
                break;
            }
        }
        final int bonus = (wave < 30) ? Game.waveBonus[wave / 10] : Game.waveBonus[3];
        for (int i = 0; i < 10; ++i) {
            Unit.unitStrength[i] = Unit.unitStrength[i] * (Config.values[i + 10] + bonus) / 100;
            Unit.unitStrength[i] = Unit.unitStrength[i] * difficultyPercent / 100;
            if (Game.altarState1 == 2) {
                Unit.unitStrength[i] = Unit.unitStrength[i] * 105 / 100;
            }
        }
    }
    
    /**
     * Type 0 makes the second half of a door at its parent's position, type 21 a dialog panel and
     * type 41 a beacon. Other types, or type 0 without a parent, return null.
     */
    public static Unit createUnit(final int type, final Unit parent, final int[] params) {
        Unit unit = null;
        switch (type) {
            case 0: {
                if (parent != null) {
                    unit = new Unit();
                    unit.type = type;
                    unit.palette = 0;
                    unit.parent = parent;
                    unit.setSprite(Game.sprites[23]);
                    unit.setAnimation(3, -1);
                    unit.stats = new int[1];
                    unit.stats[0] = 1;
                    unit.posX = parent.posX;
                    unit.posY = parent.posY;
                    unit.layer = 100;
                    Game.add(unit);
                }
                break;
            }
            case 21: {
                unit = new Unit();
                // Panel record at layer 301. params[0] is the animation, params[1] the side
                // (stats[0]), and params[2] and params[3] the two message numbers.
                unit.load(new short[] { (short)type, -1, 0, 0, 0, (short)params[0], 301, (short)params[1], (short)params[2], (short)params[3] });
                unit.flags |= 0xC;
                Game.add(unit);
                break;
            }
            case 41: {
                unit = new Unit();
                final int row = Game.levelId % 3;
                // Placed one cell past the right edge, at pixel x (columns+1)*48, with Y drawn
                // from spawnPoints[levelId % 3]. Its kind comes from beaconKinds, and those are
                // exactly the values isBeacon accepts.
                unit.load(new short[] { (short)type, -1, (short)((Game.columns + 1) * 48), (short)Core.random(Unit.spawnPoints[row][0], Unit.spawnPoints[row][1]), 0,
                        (short)Unit.beaconKinds[Core.random(0, Unit.beaconKinds.length)], -1, 1, 0 });
                unit.flags |= 4;
                Game.add(unit);
                break;
            }
            default: {
                break;
            }
        }
        return unit;
    }
    
    /**
     * Spawns at the center of cell (cellX, cellY). Cell (2, 1) gives pixels (120, 72), which is
     * (30720, 18432) in fixed point. A slotX of 65535 means no platform slot. Any other pair is
     * parked in pendingSlotX/Y, and the next tower spawned while Game.restoring takes it and
     * clears it.
     */
    public static Unit spawnAtCell(final int type, final int cellX, final int cellY, final int subtype, final int level, final int slotX, final int slotY) {
        final int x = cellX * 48 + 24 << 8;
        final int y = cellY * 48 + 24 << 8;
        if (slotX != 65535) {
            Unit.pendingSlotX = slotX;
            Unit.pendingSlotY = slotY;
        }
        else {
            Unit.pendingSlotX = -1;
            Unit.pendingSlotY = -1;
        }
        return spawnUnit(type, subtype, x, y, null, null, level);
    }
    
    /**
     * Converts a cell index to that cell's center pixel. Cell 22 with 20 columns is (2, 1), which
     * gives pixel (120, 72).
     */
    public static Unit spawnNear(final int type, final int cell, final Unit parent, final int subtype) {
        return spawn(type, subtype, cell % Game.columns * 48 + 24 << 8, cell / Game.columns * 48 + 24 << 8, parent);
    }
    
    /**
     * Spawns at a fixed point position with subtype 0.
     */
    public static Unit spawnAt(final int type, final int x, final int y, final Unit parent) {
        return spawn(type, 0, x, y, parent);
    }
    
    private static Unit spawn(final int type, final int subtype, final int x, final int y, final Unit parent) {
        return spawnUnit(type, subtype, x, y, parent, null, 0);
    }
    
    /**
     * Every spawn goes through load with team -1, no flags, animation 0 and layer 0. It then gets
     * type-specific setup and is added to Game.
     */
    private static Unit spawnUnit(final int type, final int subtype, final int x, final int y, final Unit parent, Unit target, final int level) {
        final Unit unit = new Unit();
        unit.load(new short[] { (short)type, -1, (short)(x >> 8), (short)(y >> 8), 0, 0, 0 });
        unit.parent = parent;
        switch (type) {
            case 2: {
                unit.layer = 202;
                switch (parent.type) {
                    case 38: {
                        unit.setAnimation(2, 1);
                        break;
                    }
                    default: {
                        unit.setAnimation(2, 1);
                        break;
                    }
                }
                unit.flags |= 4;
                break;
            }
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36: {
                unit.level = level;
                unit.subtype = subtype;
                // towerStats row 8 + level is the range in pixels, stored here in fixed point. Row
                // 4 + level is the damage.
                unit.stats[0] = Config.towerStats[unit.subtype + 6 * (8 + unit.level)] << 8;
                unit.stats[1] = 0;
                unit.stats[3] = Config.towerStats[unit.subtype + 6 * (4 + unit.level)];
                switch (unit.subtype) {
                    case 0: {
                        unit.setAnimation(0, 1);
                        unit.facingSlot = 6;
                        break;
                    }
                    case 1: {
                        unit.setAnimation(1, 1);
                        unit.stats[2] = 256;
                        unit.facingSlot = 7;
                        break;
                    }
                    case 2: {
                        unit.setAnimation(0, -1);
                        break;
                    }
                    case 3: {
                        unit.setAnimation(0, -1);
                        unit.direction = 6;
                        break;
                    }
                    case 4: {
                        unit.setAnimation(0, -1);
                        break;
                    }
                    case 5: {
                        unit.setAnimation(0, 1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                unit.layer = 200;
                unit.flags |= 0x104;
                unit.stats[6] = -1;
                unit.stats[7] = -1;
                // While a save is being restored, a tower with a parked slot takes it and leaves
                // its tile to the platform. Other towers mark their own cell tile 4.
                if (Game.restoring) {
                    if (Unit.pendingSlotX != -1) {
                        unit.stats[6] = Unit.pendingSlotX;
                        unit.stats[7] = Unit.pendingSlotY;
                        Unit.pendingSlotX = -1;
                        Unit.pendingSlotY = -1;
                        break;
                    }
                    Game.tiles[unit.cellIndex()] = 4;
                }
                break;
            }
            case 6: {
                unit.setAnimation(1, 1);
                unit.layer = 300;
                unit.flags |= 0x104;
                break;
            }
            case 11: {
                unit.setSprite(Game.sprites[13]);
                unit.animator.play(18, 1);
                unit.layer = 300;
                break;
            }
            case 12:
            case 13:
            case 24:
            case 32:
            case 34:
            case 35:
            case 38:
            case 42: {
                // Ground enemies take their level from the spawner and their hp from unitStrength.
                unit.flags |= 0x284;
                unit.level = parent.level;
                switch (type) {
                    case 12: {
                        unit.hp = unitStrength[0];
                        break;
                    }
                    case 13: {
                        unit.hp = unitStrength[1];
                        break;
                    }
                    case 24: {
                        unit.hp = unitStrength[3];
                        break;
                    }
                    case 32: {
                        unit.hp = unitStrength[5];
                        break;
                    }
                    case 34: {
                        unit.hp = unitStrength[6];
                        Unit altar = Game.altars[0];
                        int i = 0;
                        // Type 34 targets the first altar whose kind is not yet captured (state
                        // 2). If none is found, or the first one qualifies, it uses altars[0].
                        while (i < Game.altarCount) {
                            if ((Game.altars[i].stats[0] != 0 || Game.altarState0 == 2) && (Game.altars[i].stats[0] != 2 || Game.altarState2 == 2)
                                    && (Game.altars[i].stats[0] != 1 || Game.altarState1 == 2)) {
                                ++i;
                                continue;
                            }
                            if (i != 0) {
                                altar = Game.altars[i];
                            }
                            break;
                        }
                        target = altar;
                        break;
                    }
                    case 35: {
                        unit.hp = unitStrength[7];
                        unit.attackTarget = Game.base;
                        break;
                    }
                    case 38: {
                        unit.state = 0;
                        unit.hp = unitStrength[8];
                        if (unit.route == null) {
                            unit.route = new PathFinder();
                        }
                        if (target == null) {
                            target = findPath(unit);
                        }
                        break;
                    }
                    case 42: {
                        unit.hp = unitStrength[9];
                        break;
                    }
                    default: {
                        break;
                    }
                }
                unit.layer = 200;
                // A unit dropped by a type 20 plays the drop animation on sheet 25 and stays
                // untargetable until update swaps its sheet.
                if (unit.parent.type == 20) {
                    unit.setSprite(Game.sprites[25]);
                    unit.animator.play(8, 1);
                    unit.flags &= ~0x280;
                }
                else if (unit.type != 34 && unit.type != 38) {
                    routeToNearest(unit);
                }
                else {
                    moveTo(unit, target);
                }
                // Types 32 and 38 start hidden, with palette 2 and no 0x80. Type 34 uses palette 2
                // but stays targetable.
                if (unit.type != 32 && unit.type != 38) {
                    if (unit.type == 34) {
                        unit.palette = 2;
                        break;
                    }
                    unit.palette = 0;
                    break;
                }
                unit.palette = 2;
                unit.flags &= ~0x80;
                break;
            }
            case 15: {
                if (parent.type == 35) {
                    unit.setAnimation(22, -1);
                }
                else {
                    unit.setAnimation(20 + parent.level, -1);
                }
                unit.layer = 200;
                unit.flags |= 4;
                break;
            }
            case 17: {
                unit.flags |= 4;
                if (parent.type == 15) {
                    unit.setAnimation(23, 1);
                    unit.layer = 0;
                    break;
                }
                if (parent.type == 28) {
                    unit.setAnimation(23, 1);
                    break;
                }
                unit.layer = 300;
                unit.setAnimation(0, 1);
                break;
            }
            case 19: {
                if (unit.parent.type != 20 && unit.parent.type != 22) {
                    unit.setAnimation(19, 1);
                }
                else {
                    unit.setAnimation(24, 1);
                }
                unit.layer = 300;
                unit.flags |= 4;
                break;
            }
            case 20:
            case 26: {
                int strengthIndex = 4;
                final Unit base = Game.base;
                unit.flags |= 0x84;
                unit.level = parent.level;
                unit.layer = 201;
                unit.posX = x;
                unit.posY = y;
                // A spawner with a subordinate starts the flyer at x 0.
                if (parent.subordinate != null) {
                    unit.posX = 0;
                }
                switch (type) {
                    case 20: {
                        strengthIndex = 2;
                        unit.direction = unit.directionTo(base, 8);
                        unit.setAnimation(0 + unit.direction, -1);
                        break;
                    }
                    case 26: {
                        strengthIndex = 4;
                        unit.direction = unit.directionTo(base, 4);
                        unit.setAnimation(0 + unit.direction, -1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                unit.hp = unitStrength[strengthIndex];
                // Flight speed comes from Config.values[22] for type 20 and Config.values[24] for
                // type 26.
                final int speed = (Config.values[strengthIndex + 20] << 8) / 100;
                final int targetX = Game.base.posX;
                final int targetY = Game.base.posY - 10240;
                unit.velX = Game.velocityX(speed, targetX - unit.posX, targetY - unit.posY);
                unit.velY = Game.velocityY(speed, targetX - unit.posX, targetY - unit.posY);
                if (type == 20) {
                    unit.stats[2] = 0;
                }
                Game.playSound(23);
                break;
            }
            case 22: {
                unit.setAnimation(9, 1);
                unit.layer = 202;
                unit.flags |= 4;
                break;
            }
            case 27: {
                Game.altarRunners[target.stats[0]] = unit;
                ++Game.runnerCount;
                unit.flags |= 0x204;
                unit.layer = 200;
                moveTo(unit, target);
                break;
            }
            case 28: {
                if (unit.layer == 0) {
                    unit.layer = 201;
                }
                break;
            }
            case 31: {
                switch (parent.type) {
                    case 32: {
                        unit.setAnimation(4 + parent.animator.getAnimation(), 1);
                        break;
                    }
                    case 35: {
                        if (parent.stats[2] == 1) {
                            // The death effect follows the parent's animation with a per-type
                            // offset. A firing type 35 is on animation 4 + direction, so 4 is
                            // subtracted.
                            unit.setAnimation(8 + parent.animator.getAnimation() - 4, 1);
                            break;
                        }
                        unit.setAnimation(8 + parent.animator.getAnimation(), 1);
                        break;
                    }
                    case 42: {
                        unit.setAnimation(12 + parent.animator.getAnimation(), 1);
                        break;
                    }
                    default: {
                        unit.setAnimation(0 + parent.animator.getAnimation(), 1);
                        break;
                    }
                }
                unit.layer = parent.layer;
                unit.flags |= 4;
                break;
            }
            case 39: {
                Game.tiles[cellAt(x >> 8, y >> 8)] = 2;
                break;
            }
            default: {
                break;
            }
        }
        Game.add(unit);
        return unit;
    }
    
    /**
     * Returns the tower with the cheapest route for a type 38 unit, leaving unit.route on that
     * route. If no tower is found, it returns the base with route null.
     */
    private static Unit findPath(final Unit unit) {
        int bestCost = 268435455;
        int bestIndex = -1;
        if (unit.route == null) {
            unit.route = new PathFinder();
        }
        final byte[] savedTiles = new byte[Game.baseTiles.length];
        System.arraycopy(Game.baseTiles, 0, savedTiles, 0, Game.baseTiles.length);
        // Cells of towers already held by another type 38 are set to -1 in baseTiles during the
        // search, and the saved copy restores them afterwards.
        for (int i = 0; i < Game.towerCount; ++i) {
            if (Game.towers[i].type == 38 && Game.towers[i].state == 1 && Game.isTower(Game.towers[i].target)) {
                Game.baseTiles[Game.towers[i].target.cellIndex()] = -1;
            }
        }
        for (int i = 0; i < Game.towerCount; ++i) {
            if (Game.isTower(Game.towers[i]) && (Game.towers[i].flags & 0x40) == 0 && Game.towers[i].stats[5] == 0 && Game.towers[i].stats[6] == -1) {
                final int tileDistance = tileDistance(Game.towers[i], unit);
                final int cost;
                // A tower is skipped when its Manhattan tile distance is already not below the
                // best route cost, or is 0. A route cost of 0 or less means there is no path.
                if (bestCost > tileDistance && tileDistance >= 1
                        && (cost = unit.route.find(unit.posX >> 8, unit.posY >> 8, Game.towers[i].posX >> 8, Game.towers[i].posY >> 8, unit)) > 0
                        && cost < bestCost) {
                    bestCost = cost;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex != -1) {
            unit.route.find(unit.posX >> 8, unit.posY >> 8, Game.towers[bestIndex].posX >> 8, Game.towers[bestIndex].posY >> 8, unit);
        }
        else if (unit.route != null) {
            unit.route.release();
            unit.route = null;
        }
        System.arraycopy(savedTiles, 0, Game.baseTiles, 0, Game.baseTiles.length);
        if (unit.route != null) {
            return Game.towers[bestIndex];
        }
        return Game.base;
    }
    
    /**
     * A type 12 goes to the base or to the nearer unused, reachable portal by Manhattan distance.
     * If that goal has no path, it falls back to the base. The probe route is released so that
     * moveTo builds a fresh one.
     */
    public static void routeToNearest(final Unit unit) {
        if (unit.type == 12) {
            Unit destination = Game.base;
            int tileDistance = tileDistance(unit, destination);
            for (int i = 0; i < Game.portalCount; ++i) {
                final int portalDistance;
                if (unit.blockedSlots[i] != -1 && !isUnreachable(Game.portals[i]) && (portalDistance = tileDistance(unit, Game.portals[i])) < tileDistance) {
                    tileDistance = portalDistance;
                    destination = Game.portals[i];
                }
            }
            if (unit.route == null) {
                unit.route = new PathFinder();
            }
            if (unit.route.find(unit.posX >> 8, unit.posY >> 8, destination.posX >> 8, destination.posY >> 8, unit) <= 0) {
                destination = null;
            }
            if (unit.route != null) {
                unit.route.release();
                unit.route = null;
            }
            moveTo(unit, destination);
            return;
        }
        moveTo(unit, null);
    }
    
    /**
     * If there is no path to the destination, hp is set to 0 and the type's death branch handles
     * the rest.
     */
    private static void moveTo(final Unit unit, Unit destination) {
        if (destination == null) {
            destination = Game.base;
        }
        if (unit.route == null) {
            unit.route = new PathFinder();
            if (unit.route.find(unit.posX >> 8, unit.posY >> 8, destination.posX >> 8, destination.posY >> 8, unit) <= 0) {
                unit.hp = 0;
                return;
            }
        }
        unit.target = destination;
        unit.pathIndex = unit.route.length - 1;
        unit.velX = 0;
        unit.velY = 0;
        unit.direction = 0;
        if (unit.pathIndex == -1) {
            unit.hp = 0;
            return;
        }
        if (!Game.scripted) {
            // Outside scripts, the unit jumps to the center of the route's first cell: node (3, 5)
            // gives pixel (168, 264).
            unit.posX = unit.route.nodes.getX(unit.pathIndex) * 48 + 24 << 8;
            unit.posY = unit.route.nodes.getY(unit.pathIndex) * 48 + 24 << 8;
        }
        final int nodeX = unit.route.nodes.getX(unit.pathIndex);
        final int nodeY = unit.route.nodes.getY(unit.pathIndex);
        final int cornerX = nodeX * 48 << 8;
        final int cornerY = nodeY * 48 << 8;
        unit.waypointX = cornerX + 6144;
        unit.waypointY = cornerY + 6144;
        final int nextX = unit.route.nodes.getX(unit.pathIndex - 1);
        final int nextY = unit.route.nodes.getY(unit.pathIndex - 1);
        // The initial facing comes from the next node: 3 right, 1 left, 2 down, 0 up.
        if (nextX > nodeX) {
            unit.direction = 3;
        }
        else if (nextX < nodeX) {
            unit.direction = 1;
        }
        else if (nextY > nodeY) {
            unit.direction = 2;
        }
        else if (nextY < nodeY) {
            unit.direction = 0;
        }
        if (!Game.scripted) {
            unit.setAnimation(0 + unit.direction, -1);
        }
        // Setting arrived makes the next stepAlongPath set the velocity straight away.
        unit.arrived = true;
    }
    
    /**
     * Probes a route from the portal's source unit (id stats[0]) to the base, stores the result in
     * stats[4] and releases the route.
     */
    public static boolean isUnreachable(final Unit portal) {
        final Unit source = Game.findUnit(portal.stats[0]);
        final Unit base = Game.base;
        if (source.route == null) {
            source.route = new PathFinder();
        }
        final int cost = source.route.find(source.posX >> 8, source.posY >> 8, base.posX >> 8, base.posY >> 8, source);
        source.route.release();
        source.route = null;
        portal.stats[4] = (cost <= 0) ? 1 : 0;
        return cost <= 0;
    }
    
    private static int tileDistance(final Unit first, final Unit second) {
        return Core.abs(first.cellX() - second.cellX()) + Core.abs(first.cellY() - second.cellY());
    }
    
    /**
     * Returns the nearest living target strictly within range and closer than 999 pixels. Type 36
     * towers take any target, type 8 skips airborne ones, and the others need flag 0x80.
     */
    private static Unit findNearestEnemy(final Unit unit, final int range) {
        Unit nearest = null;
        int nearestDistance = 255744;
        for (int i = 0; i < Game.targetCount; ++i) {
            if (Game.targets[i].hp > 0) {
                final Unit candidate = Game.targets[i];
                boolean eligible = false;
                if (candidate.hp > 0) {
                    if (unit.type == 36) {
                        eligible = true;
                    }
                    else if (unit.type == 8 && Game.isAirborne(candidate)) {
                        eligible = false;
                    }
                    else {
                        eligible = (candidate.flags & 0x80) != 0;
                    }
                }
                final int distance;
                if (eligible && (distance = Game.distance(unit.posX - candidate.posX, unit.posY - candidate.posY)) < range && distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = candidate;
                }
            }
        }
        return nearest;
    }
    
    /**
     * Detects reaching the waypoint in the current direction, snapping onto it if the unit has
     * overshot, then sets the velocity toward the next node. Returns true only when reachedGoal
     * reports the route as done.
     */
    private static boolean stepAlongPath(final Unit unit) {
        switch (unit.direction) {
            case 0: {
                if (unit.posY < unit.waypointY) {
                    unit.posY = unit.waypointY;
                }
                if (unit.posY >= unit.waypointY && unit.posY + unit.velY <= unit.waypointY) {
                    unit.posY = unit.waypointY;
                    unit.arrived = true;
                }
                break;
            }
            case 1: {
                if (unit.posX < unit.waypointX) {
                    unit.posX = unit.waypointX;
                }
                if (unit.posX >= unit.waypointX && unit.posX + unit.velX <= unit.waypointX) {
                    unit.posX = unit.waypointX;
                    unit.arrived = true;
                }
                break;
            }
            case 2: {
                if (unit.posY > unit.waypointY) {
                    unit.posY = unit.waypointY;
                }
                if (unit.posY <= unit.waypointY && unit.posY + unit.velY >= unit.waypointY) {
                    unit.posY = unit.waypointY;
                    unit.arrived = true;
                }
                break;
            }
            case 3: {
                if (unit.posX > unit.waypointX) {
                    unit.posX = unit.waypointX;
                }
                if (unit.posX <= unit.waypointX && unit.posX + unit.velX >= unit.waypointX) {
                    unit.posX = unit.waypointX;
                    unit.arrived = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (unit.arrived) {
            // At the last node, nextIndex stays 0, so the unit keeps heading for the final cell.
            int nextIndex = unit.pathIndex - 1;
            if (reachedGoal(unit)) {
                return true;
            }
            if (nextIndex < 0) {
                nextIndex = 0;
            }
            if (unit.pathIndex == -1) {
                unit.hp = 0;
                return false;
            }
            final int nodeX = unit.route.nodes.getX(unit.pathIndex);
            final int nodeY = unit.route.nodes.getY(unit.pathIndex);
            final int cornerX = nodeX * 48 << 8;
            final int cornerY = nodeY * 48 << 8;
            unit.waypointX = cornerX + 6144;
            unit.waypointY = cornerY + 6144;
            final int nextX = unit.route.nodes.getX(nextIndex);
            final int nextY = unit.route.nodes.getY(nextIndex);
            final int nextCornerX = nextX * 48 << 8;
            final int nextCornerY = nextY * 48 << 8;
            int baseSpeed = 0;
            switch (unit.type) {
                case 12: {
                    baseSpeed = Config.values[20];
                    break;
                }
                case 13: {
                    baseSpeed = Config.values[21];
                    break;
                }
                case 24: {
                    baseSpeed = Config.values[23];
                    break;
                }
                case 27:
                case 34: {
                    baseSpeed = Config.values[20];
                    break;
                }
                case 32: {
                    baseSpeed = Config.values[25];
                    break;
                }
                case 35: {
                    baseSpeed = Config.values[27];
                    break;
                }
                case 38: {
                    baseSpeed = Config.values[28];
                    break;
                }
                case 42: {
                    baseSpeed = Config.values[29];
                    break;
                }
                default: {
                    break;
                }
            }
            // Normal speed is baseSpeed * Game.speed percent of a pixel: 150 at speed 2 gives (300
            // << 8) / 100 = 768, which is 3 pixels. A slowed unit keeps its current speed. When
            // the slow has ended, the palette is reset.
            int speed = baseSpeed * Game.speed;
            if ((unit.flags & 0x80) == 0) {
                speed = (speed << 8) / 100;
            }
            else if (unit.stats[0] == 0) {
                speed = (speed << 8) / 100;
                if (unit.type == 34) {
                    unit.palette = 2;
                }
                else {
                    unit.palette = 0;
                }
            }
            else if (unit.velX != 0 || unit.velY != 0) {
                speed = Core.abs((unit.velX != 0) ? unit.velX : unit.velY);
            }
            if (nextCornerY < cornerY) {
                unit.direction = 0;
                unit.velX = 0;
                unit.velY = -speed;
            }
            else if (nextCornerY > cornerY) {
                unit.direction = 2;
                unit.velX = 0;
                unit.velY = speed;
            }
            else if (nextCornerX < cornerX) {
                unit.direction = 1;
                unit.velX = -speed;
                unit.velY = 0;
            }
            else if (nextCornerX > cornerX) {
                unit.direction = 3;
                unit.velX = speed;
                unit.velY = 0;
            }
            final int cell = unit.cellIndex();
            // Tile 64 pushes the unit. Bit 1 of tileFlags selects the horizontal axis, and bit 2
            // the negative direction. Half the speed is added when the unit moves along that axis;
            // for example, speed 768 gains 384 or -384.
            if (Game.tiles[cell] == 64) {
                if ((Game.tileFlags[cell] & 1) == 0) {
                    if (unit.velY != 0) {
                        unit.velY += ((Game.tileFlags[cell] & 2) == 0) ? Core.abs(speed >> 1) : -Core.abs(speed >> 1);
                    }
                }
                else if (unit.velX != 0) {
                    unit.velX += ((Game.tileFlags[cell] & 2) == 0) ? Core.abs(speed >> 1) : -Core.abs(speed >> 1);
                }
            }
            unit.setAnimation(0 + unit.direction, -1);
            unit.pathIndex = nextIndex;
            unit.waypointX = nextCornerX + 6144;
            unit.waypointY = nextCornerY + 6144;
            unit.arrived = false;
        }
        return false;
    }
    
    /**
     * Ground units are done when they touch the base, which removes them and counts a leak, or
     * when they touch a target altar. Type 38 is done one node before the end, next to its tower.
     * Flyers are done once past the base's X in their direction of travel.
     */
    private static boolean reachedGoal(final Unit unit) {
        if (unit.type != 20 && unit.type != 26) {
            if (unit.target == Game.base && overlaps(unit.hitBox, unit.target.hitBox)) {
                Game.remove(unit);
                registerLeak();
                return true;
            }
            if (unit.type == 38 && unit.pathIndex - 2 == -1) {
                return true;
            }
            return unit.target.type == 28 && overlaps(unit.hitBox, unit.target.hitBox);
        }
        return (unit.velX > 0 && unit.posX > Game.base.posX) || (unit.velX < 0 && unit.posX < Game.base.posX);
    }
    
    /**
     * Leaks stop at 20, the base's hp. The flash starts at 5 updates unless one is already
     * running.
     */
    static void registerLeak() {
        if (++Game.leaks > 20) {
            Game.leaks = 20;
        }
        if (Game.hitFlashTimer == 0) {
            Game.hitFlashTimer = 5;
        }
        Game.vibrate(400);
    }
    
    /**
     * Clamps the frame to the last one, so a finished animation reports a frame that exists.
     */
    public final int currentFrame() {
        final int frame = this.animator.getFrame();
        if (frame >= this.animator.getFrameCount()) {
            return this.animator.getFrameCount() - 1;
        }
        return frame;
    }
    
    /**
     * Builds the box from the current frame rectangle, turning width and height into right and
     * bottom. It shifts the box by the frame offset, mirrored by flags 1 and 2, and falls back to
     * the module rectangle when the box is empty. It then converts to fixed point and adds the
     * position. Returns null when there is no animation.
     */
    private int[] updateHitBox() {
        if (this.animator != null && this.animator.sheet != null && this.animator.getAnimation() >= 0) {
            if (this.hitBox == null) {
                this.hitBox = new int[4];
            }
            final int frameId = this.animator.sheet.animationStart[this.animator.getAnimation()] + this.currentFrame();
            final int offsetX = this.animator.sheet.getOffsetX(frameId) << 8;
            final int offsetY = this.animator.sheet.getOffsetY(frameId) << 8;
            final int shiftX = (this.flags & 1) != 0 ? -offsetX : offsetX;
            final int shiftY = (this.flags & 2) != 0 ? -offsetY : offsetY;
            this.animator.sheet.getFrameRect(Core.max(this.animator.getAnimation(), 0), Core.max(this.currentFrame(), 0), 0, this.hitBox, this.animator.transform);
            this.hitBox[2] += this.hitBox[0];
            this.hitBox[3] += this.hitBox[1];
            this.hitBox[0] += shiftX >> 8;
            this.hitBox[2] += shiftX >> 8;
            this.hitBox[1] += shiftY >> 8;
            this.hitBox[3] += shiftY >> 8;
            if (this.hitBox[0] == this.hitBox[2] || this.hitBox[1] == this.hitBox[3]) {
                this.spriteSheet.getModuleRect(this.hitBox, Core.max(this.animator.getAnimation(), 0), this.isSlowTower() ? 0 : Core.max(this.animator.getFrame(), 0), 0, 0,
                        this.animator.transform);
            }
            this.hitBox[0] <<= 8;
            this.hitBox[1] <<= 8;
            this.hitBox[2] <<= 8;
            this.hitBox[3] <<= 8;
            this.hitBox[0] += this.posX;
            this.hitBox[1] += this.posY;
            this.hitBox[2] += this.posX;
            this.hitBox[3] += this.posY;
            return this.hitBox;
        }
        return null;
    }
    
    /**
     * Y is flipped so that up is positive. For 16 steps, half a sector is added before dividing so
     * that directions round to the nearest slot, and adding 12 rotates the slot numbering. Example
     * with a full circle of 360: angle 100 gives (111 << 4) / 360 = 4, and (4 + 12) % 16 = 0.
     */
    private int directionTo(final Unit unit, final int steps) {
        int result = -1;
        if (steps == 16) {
            result = -1;
            if (unit != null) {
                final int angle = Core.atan2(unit.posX - this.posX, this.posY - unit.posY);
                result = ((angle + (Core.fullCircle >> 5) << 4) / Core.fullCircle + 12) % 16;
            }
        }
        else if (steps == 8) {
            result = -1;
            if (unit != null) {
                final int angle = Core.atan2(unit.posX - this.posX, this.posY - unit.posY);
                result = ((angle + (Core.fullCircle >> 4) << 3) / Core.fullCircle + 6) % 8;
            }
        }
        else if (steps == 4) {
            result = -1;
            if (unit != null) {
                final int angle = Core.atan2(unit.posX - this.posX, this.posY - unit.posY);
                result = (angle / (Core.fullCircle >> 2) + 3) % 4;
                // A type 26 unit whose angle is between 184 and 200 gets a fifth direction, 4.
                if (this.type == 26 && angle <= 200 && angle >= 184) {
                    result = 4;
                }
            }
        }
        return result;
    }
    
    /**
     * Uses the same 16-step rounding as directionTo, but from a velocity. dy is negated because
     * screen Y grows downward.
     */
    private static int directionOf(final int dx, final int dy) {
        final int angle = Core.atan2(dx, -dy);
        return ((angle + (Core.fullCircle >> 5) << 4) / Core.fullCircle + 12) % 16;
    }
    
    private int direction16To(final Unit unit) {
        int result = -1;
        if (unit != null) {
            final int angle = Core.atan2(unit.posX - this.posX, this.posY - unit.posY);
            result = ((angle + (Core.fullCircle >> 5) << 4) / Core.fullCircle + 12) % 16;
        }
        return result;
    }
    
    private int angleTo(final Unit unit) {
        if (unit != null) {
            return Core.atan2(unit.posX - this.posX, this.posY - unit.posY);
        }
        return 0;
    }
    
    /**
     * On level 0, type 25 only has flags 0x30 set. Type 18 and units with 0x1000 keep their boxes.
     * All others refresh the hit box, set 0x20 when on screen, always set 0x10, and are removed on
     * leaving the world unless they are doors, beacons, type 26, or a type 12 dropped by a type
     * 20.
     */
    final void updateBounds() {
        if (Game.levelId == 0 && this.type == 25) {
            this.flags |= 0x30;
            return;
        }
        if (this.type == 18) {
            return;
        }
        if ((this.flags & 0x1000) != 0) {
            return;
        }
        this.updateHitBox();
        if (this.hitBox == null) {
            return;
        }
        if (overlaps(this.hitBox, Game.screenRect)) {
            this.flags |= 0x20;
        }
        else {
            this.flags &= ~0x20;
        }
        this.flags |= 0x10;
        if (!overlaps(this.hitBox, Game.worldRect) && this.type != 0 && !this.isBeacon() && this.type != 26 && (this.type != 12 || this.parent.type != 20)) {
            Game.remove(this);
        }
    }
    
    static {
        // Initial shared state: no offscreen target seen yet (999), a 3000 ms drop interval, and
        // both pending slot values at -1, meaning no platform slot is waiting.
        Unit.nearestOffscreenDistance = 999;
        Unit.engaged = false;
        Unit.retreating = false;
        Unit.attackCooldown = 3000;
        Unit.beaconKinds = new int[] { 13, 14, 15, 16 };
        Unit.spawnPoints = new int[][] { { 360, 560 }, { 440, 870 }, { 0, 0 } };
        Unit.corners = new int[4][2];
        Unit.frameOffsets = new int[] { 0, 1, 0, 0, 0, 0 };
        Unit.frameIndices = new int[] { 5, 6, 7, 9, 8, 10 };
        Unit.unitStrength = new int[10];
        Unit.pendingSlotX = -1;
        Unit.pendingSlotY = -1;
        beamColors = new int[] { 1721892822, -2011234403, -1442775206, -872284379, -301535450 };
        beamOffsets = new int[] { -53, -62, -78 };
    }
}
