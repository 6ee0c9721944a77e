/*
 * Runs the game's entities: the player, NPCs, enemies, bosses, type 8 and 9 objects, drop markers
 * and a pool of projectiles, all as one class, plus the shared tables read by loadData from two
 * bundled binary resources. Each frame, updateAll counts down status timers through
 * updateStatusEffects, calls update, which branches to updatePlayer, updateAi or runScript, then
 * moves pooled shots through updateProjectile. The state field packs idle, dying, inactive and
 * countdown ranges whose bounds computeStateRanges derives from the timings table, so loadData has
 * to run before any state value means anything. Non-player actors follow per-type action sequences
 * stepped by nextAction, jumpToStep and rewindSequence. setAction is the central switch that sets
 * animation, facing and timers for each action.
 */
package src;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * group, type and subType choose the code path and the row of each static table. Group 0 holds
 * level actors such as the player (type 0), NPCs (type 1), enemies, bosses (type 7) and objects
 * (types 8 and 9), and group 2 is the projectile pool built by resetPool. Instance fields belong
 * to one entity. The static fields hold the level lists, the player's inventory, input and aiming
 * state, and the data tables that every instance shares.
 */
public final class Actor implements Layouts, Hud, GameConstants, Listener, Renderable {
   /**
    * Actors of the current level. Collision, pickup, NPC and melee code scan this array, and
    * params entries index into it to find partner actors such as boss minions or an orbit centre.
    */
   public static Actor[] actors;
   /**
    * The type 0 actor. Enemy AI, targeting and hit checks measure distance to it and damage it
    * directly.
    */
   public static Actor player;
   /**
    * Set when a boss runs its arena action 150. setState clears it when that boss becomes inactive
    * and then restores the whole-map camera bounds.
    */
   public static Actor bossActor;
   /**
    * Wall-clock milliseconds of the last chest or object interaction. updatePlayer only lets the
    * action key dismiss a message once 500 ms have passed since this time.
    */
   public static long lastHitTime = 0L;
   /**
    * Base health for each type and subType; rows 0 to 7 hold 1, 0, 4, 4, 4, 4, 4 and 7 entries.
    * drawBossHealth and the orb display also read it as the maximum health.
    */
   public static byte[][] subtypeStats;
   /**
    * Per-type movement speeds scaled by 24/36 on load. Row 8 holds 18 special speeds indexed
    * directly: knockback, running, dashing, charges and fly-through moves.
    */
   public static short[][] speedTable;
   /**
    * Distance thresholds stored multiplied by 6. withinRange, beyondRange and distanceWithin
    * compare Manhattan distances against them by index.
    */
   public static short[] thresholds;
   /**
    * Boss arena half sizes per boss subType, row 0 for x and row 1 for y, multiplied by 24 on
    * load. The value -128 is left unscaled and means that axis is not limited.
    */
   public static short[][] rangeTable;
   /**
    * 63 durations and counts read on load; entries 2, 31 and 32 are adjusted before the state
    * ranges are derived from entries 23 to 27 and 32.
    */
   public static short[] timings;
   /**
    * Indexed by attack id. Row 0 holds the damage and row 1 the state to set on the target,
    * already converted from status codes to range tops at load.
    */
   public static int[][] attackTable;
   /**
    * Indexed [table][projectile type][subType]. Table 0 is damage, table 1 is the state applied on
    * hit (converted like attackTable row 1), and table 2 is flight speed scaled by 24/36.
    */
   public static int[][][] projectileTable;
   /**
    * Extra damage that bonusDamage and projectileBonusDamage add for the variant-one and
    * variant-three enemies.
    */
   public static byte[] bonusDamageTable;
   /**
    * init adds entry 1 or 2 to the starting health of type 4 subTypes 2 and 3. That surplus is
    * drawn as orbiting orbs and enables their contact damage.
    */
   public static byte[] extraBytes;
   public static short[] shortA;
   /**
    * Explosion animation per projectile type and subType. launchProjectile parks it in stunTimer,
    * and setAction(162) hands it to setAnimation.
    */
   public static short[][] impactAnimations;
   /**
    * Row 0 holds the explosion start and end sizes, row 1 the packed RGB colours over time, and
    * row 2 the explosion duration in entry 0.
    */
   public static int[][] gradientTable;
   /**
    * Shadow widths for three sizes, tripled on load; initShadows derives the drawing offsets from
    * these and the heights below.
    */
   public static short[] baseShadowWidths;
   public static short[] baseShadowHeights;
   public static short[] speedC;
   /**
    * Lob arc height factor, multiplied by 6 on load. updateProjectile scales it by shot distance
    * over thresholds[10].
    */
   public static short[] arcHeights;
   /**
    * Compass degrees per 8-way facing, with 0 as up. Movement code subtracts 90 before calling cos
    * and sin so that facing 0 maps to negative y.
    */
   public static final int[] angleDeg8 = new int[]{0, 90, 180, 270, 45, 135, 225, 315};
   /**
    * Together with offsetY8, the point 12 px from an attacker along its facing. takeHit probes
    * that point for a wall before it lets a melee hit land.
    */
   public static final int[] offsetX8 = new int[]{0, 12, 0, -12, 12, 12, -12, -12};
   public static final int[] offsetY8 = new int[]{-12, 0, 12, 0, 12, -12, -12, 12};
   /**
    * Twelve projectile actors in group 2, reused by spawnProjectile instead of allocating a new
    * shot each time.
    */
   public static Actor[] pool;
   /**
    * The 16 arrow headings in degrees at steps of 22.5, truncated. Index 0 points right and the
    * indices increase with screen y going down.
    */
   private static final int[] angles16 = new int[]{
      0, 22, 45, 67, 90, 112, 135, 157, 180, 202, 225, 247, 270, 292, 315, 337
   };
   /**
    * Drop markers. Actions 1, 81 and 92 revive markers[params[0]] at the dying actor's spot.
    * checkMarkers collects them through applyPickup using their type and subType.
    */
   public static Actor[] markers;
   /**
    * One row per hazard: 0 kind, 1 variant, 2 x, 3 y, 4 extra, 5 start delay, 6 active time, 7
    * pause time, 8 elapsed time, 9 on-screen flag, 10 phase (-1 off, 0 waiting, 1 active, 2
    * paused).
    */
   public static int[][] timedEvents;
   public static int tickTotal;
   /**
    * First icon frame for each type in drawIcon; subType is added to it, and NPCs use frame 6
    * instead.
    */
   public static final int[] groupSpriteIds = new int[]{18, 6, 9, 13};
   /**
    * Items taken from an opened chest; setAction(68) pops one per pickup animation, with itemCount
    * as the stack top.
    */
   public static int[] stack;
   /**
    * Keeps the "cannot take this" warning from repeating each frame. It resets once the player
    * stands on no refused marker.
    */
   public static boolean warned = false;
   /**
    * For NPC subTypes: animFrames seeds phaseTimer and animIndexes picks the animation, both
    * applied at the end of init.
    */
   public static final int[] animFrames = new int[]{0, 1, 0, 1, 0, 1, 0};
   public static final int[] animIndexes = new int[]{0, 0, 1, 1, 2, 3, 4};
   public static final int[] animSpeeds = new int[]{16, 16, 14, 16, 14, 33, 33};
   /**
    * Time since the current action or animation began, in frameDelta units. It is compared against
    * sprite.durations and the timings entries to end actions.
    */
   public int stateTime;
   /**
    * Reused per action: lob flight time, hold-off wait for actions 128 to 148, the count of shots
    * fired in action 57, and the drain interval while an actor holds a captive.
    */
   private int phaseTimer;
   public int action;
   /**
    * Index of the running entry in actionSequences[type][subType]; -1 right after restartSequence.
    */
   private int actionStep;
   public int animation;
   public boolean mirrored;
   public int facing;
   public Sprite sprite;
   /**
    * Manhattan distance to the player, refreshed by updateAi and updateProjectile before the range
    * checks. Lob shots reuse it as their ground y for the shadow.
    */
   private int distanceToTarget;
   public int velX;
   public int velY;
   /**
    * Reused: the knockback source point, the lob start point, an orbit centre in fixed point, or a
    * script's starting point, depending on the action running.
    */
   public int homeX;
   public int homeY;
   /**
    * Reused: the lob target point, or the orbit speed factors set for type 6 actors in init.
    */
   public int endX;
   public int endY;
   public int group;
   public int type;
   public int subType;
   /**
    * Hit points. Type 6 actors multiply it by 1000 and use it as a lifetime that stateTime is
    * compared against.
    */
   public int health;
   /**
    * Invulnerability countdown after a hit, during which the actor blinks. Pooled shots store
    * their explosion animation id here instead.
    */
   public int stunTimer;
   /**
    * Fixed-point position with 10 fraction bits; pixelX and pixelY always equal these shifted
    * right by 10 after any position setter.
    */
   public int fixedX;
   public int fixedY;
   public int pixelX;
   public int pixelY;
   /**
    * Per-actor data copied from the level. Its length tells hasScript whether the actor carries a
    * script block; fixed slots hold script mode, shield, minion indices and arena centre.
    */
   public int[] params;
   public int state;
   /**
    * Countdown for the periodic damage tick of the pull and attack effects, and for the player's
    * mash-to-escape count in the jump effect.
    */
   public int cooldown;
   // States above STATE_IDLE are countdown timers; each effect owns its own value range.
   public static int STATE_INACTIVE;
   public static int STATE_DYING;
   public static int STATE_IDLE;
   /**
    * Each effect owns a range: start, mid = start + 1000, end = mid + timing. A state set to the
    * end counts down, and once it drops into (start, mid] the effect stops. For example, with
    * timings[23] at 300, runEnd is walkEnd + 300, so the slowdown lasts 300 delta units. The
    * 1000-wide band keeps one frame's step from skipping into the next range.
    */
   public static int restStart;
   public static int restEnd;
   public static int restExtendEnd;
   public static int walkStart;
   public static int walkEnd;
   public static int runEnd;
   public static int jumpStart;
   public static int jumpMid;
   public static int jumpEnd;
   public static int pullStart;
   public static int pullMid;
   public static int pullEnd;
   public static int attackStart;
   public static int attackMid;
   public static int attackEnd;
   public static int hitStart;
   public static int hitMid;
   public static int hitEnd;
   public static int deathStart;
   public static int deathEnd;
   /**
    * These initializers run while deathEnd is still 0. computeStateRanges assigns the real values,
    * so the hold states are only valid after loadData.
    */
   public static int holdPlayerState = deathEnd + 1;
   public static int holdAllyState = holdPlayerState + 1;
   public boolean visible;
   /**
    * Number of items still on the chest stack.
    */
   public static int itemCount;
   /**
    * Key code of the direction held last frame, or 32 while the action key is held. updatePlayer
    * compares it with the previous frame to detect taps.
    */
   public static int holdDirection;
   public static int holdTimer;
   public static int prevHoldDirection;
   /**
    * Grace time after the keys are released before the running speed-up is reset.
    */
   public static int holdResetTimer;
   /**
    * Direction of the last tap; a second tap of the same direction while the repeat window is
    * still open starts a dash.
    */
   public static int lastDirection;
   public static int chargeTimer;
   public static int repeatTimer;
   /**
    * Item shown raised by the player; 128 is used for an NPC gift. lastHeldItem keeps the value it
    * replaced.
    */
   public static int heldItem;
   public static int lastHeldItem;
   /**
    * Index into actors of the NPC that findNearbyNpc picked, or -1. drawActor compares it with an
    * NPC's params[12] to choose the selected marker text.
    */
   public static int targetIndex;
   /**
    * By index as the code uses it: 0 heart count (max health is twice this), 1 starting health, 2
    * ammo cap, 3 armour points, 4 selected weapon, 5 melee attack offset, 6 current ranged weapon
    * slot in 5..9.
    */
   public static byte[] inventory;
   public static byte[] keys;
   /**
    * By index as the code uses it: 1..4 flags cleared by category 2 pickups, 5..9 ammo per ranged
    * weapon with -1 meaning not owned, 10 a one-time flag, 11 a collection count with milestones
    * at 5, 10 and 15, 12 pieces toward a heart, 13 and 14 capped at 5.
    */
   public static byte[] counters;
   public static short[] savedPosition;
   /**
    * Entry 0 is the current amount and entry 1 the maximum; category 0 item 0 adds 10 up to the
    * maximum.
    */
   public static short[] resources;
   /**
    * The only non-boss enemy allowed to move into an attack step; updateFocus picks the nearest
    * candidate and keeps it up to timings[38].
    */
   public static Actor focusTarget;
   /**
    * Enemies that are chasing or waiting to attack this frame; updateAll resets candidateCount
    * before the AI adds them.
    */
   public static Actor[] candidates;
   public static int candidateCount;
   public static int focusTimer;
   /**
    * Shield ring colours indexed by params[14]: the back arc and, below, the front arc drawn by
    * drawActor.
    */
   private static final int[] shieldBackColors = new int[]{13369344, 12386493, 180, 16744192};
   private static final int[] shieldColors = new int[]{16711680, 16711935, 255, 16762932};
   /**
    * Boss health bar geometry, centred horizontally on GameCanvas.centerX.
    */
   public static final int panelWidth = GameCanvas.screenWidth - GameCanvas.quarterWidth;
   public static final int panelX = GameCanvas.centerX - (panelWidth >> 1);
   public static int[] shadowWidths;
   public static int[] shadowOffsetX;
   public static int[] shadowHeights;
   public static int[] shadowOffsetY;
   /**
    * Shadow colours indexed [type - 2][subType - 1] for types 2 to 6 with subType 1 or more.
    */
   private static final int[][] shadowColors = new int[][]{
      {836284, 1223983, 16151552}, {2892225, 9578383, 11341575}, {836284, 11341575, 16151552},
      {2892225, 836284, 9578383}, {10502413, 836284, 16151552}
   };
   /**
    * Value placed in facing for non-arrow shots. drawProjectile uses it as the ball diameter,
    * while type 2 overrides it with 18.
    */
   private static final int[] projectileFacings = new int[]{-1, 12, -1, 18, 15, 21, -1};
   private static final int[][] projectileColors = new int[][]{
      new int[0], {255, 65280, 16711680}, new int[0], {255, 16711680}, {16776960, 65280},
      {65535, 16711935, 11206911}, new int[0]
   };
   /**
    * Per [type][subType] list of actions and control values, built by initSequences; null rows for
    * types 0 and 1.
    */
   public static int[][][] actionSequences;
   /**
    * Aiming mode: -1 off, 0 searching, 1 close lock that plays the shrinking ring, 2 cursor on
    * hoverTarget.
    */
   public static int targetMode;
   public static int targetDist;
   /**
    * Progress of the ring-shrink animation in delta units, or -1 when none runs; it finishes at
    * pullDuration.
    */
   public static int pullTimer;
   public static int pullDuration;
   /**
    * Aim cursor in fixed point, eased toward hoverTarget by updateTargeting; cursorVelX and
    * cursorVelY hold the last easing step.
    */
   public static int cursorX;
   public static int cursorY;
   public static int cursorVelX;
   public static int cursorVelY;
   /**
    * Current aim ring size growing toward the aimFull values; aimRingWidth is not changed here.
    */
   public static int aimWidth;
   public static int aimHeight;
   public static int aimFullWidth;
   public static int aimFullHeight;
   public static int aimRingWidth;
   public static boolean cursorMoving;
   /**
    * Enemy currently under the aim cursor; targets clear it when they die, turn inactive or become
    * untargetable.
    */
   public static Actor hoverTarget;
   /**
    * hoverTarget captured when the player starts shot action 57; the arrow flies to it when the
    * animation ends.
    */
   public static Actor pendingTarget;

   /**
    * Reads every table in a fixed order from two resource streams, so each block must match the
    * resource layout byte for byte. A table is filled only while its field is null, which lets
    * clearTables followed by another call reload everything. An IOException stops reading silently
    * and leaves later tables unset.
    */
   public static final void loadData() {
      InputStream input = GameCore.instance.getClass().getResourceAsStream("/de");
      DataInputStream stream = new DataInputStream(input);

      try {
         if (subtypeStats == null) {
            subtypeStats = new byte[8][];

            for (int row = 0; row < subtypeStats.length; row++) {
               // Row lengths are 1, 0, 4, 4, 4, 4, 4 and 7, so row 7 covers the seven boss
               // subTypes.
               subtypeStats[row] = new byte[row == 0 ? 1 : (row == 7 ? 7 : (row == 1 ? 0 : 4))];

               for (int col = 0; col < subtypeStats[row].length; col++) {
                  subtypeStats[row][col] = stream.readByte();
               }
            }
         }

         if (speedTable == null) {
            speedTable = new short[9][];

            for (int row = 0; row < speedTable.length; row++) {
               // Same shape as subtypeStats plus row 8 with 18 special speeds.
               speedTable[row] = new short[row == 0 ? 1 : (row == 7 ? 7 : (row == 1 ? 0 : (row == 8 ? 18 : 4)))];

               for (int col = 0; col < speedTable[row].length; col++) {
                  // Scales each speed by 24/36 with integer division: 36 becomes 24, and 10
                  // becomes 6 because the remainder is dropped.
                  speedTable[row][col] = (short)(stream.readShort() * 24 / 36);
               }
            }
         }

         if (thresholds == null) {
            thresholds = new short[32];

            for (int index = 0; index < thresholds.length; index++) {
               thresholds[index] = stream.readByte();
               // Stored times 6, so a stored byte of 4 becomes a threshold of 24 in Manhattan
               // pixels.
               thresholds[index] *= 6;
            }
         }

         if (rangeTable == null) {
            rangeTable = new short[2][7];

            for (int row = 0; row < rangeTable.length; row++) {
               for (int col = 0; col < rangeTable[row].length; col++) {
                  rangeTable[row][col] = stream.readByte();
                  // -128 stays as a marker that lockBossArena tests; any other byte becomes
                  // pixels, so 2 becomes 48.
                  if (rangeTable[row][col] != -128) {
                     rangeTable[row][col] *= 24;
                  }
               }
            }
         }

         if (timings == null) {
            timings = new short[63];

            for (int index = 0; index < timings.length; index++) {
               timings[index] = stream.readShort();
            }
         }

         // These three timing tweaks come before computeStateRanges because timings[32] sets the
         // width of the hold range.
         timings[2] <<= 1;
         timings[31] >>= 1;
         timings[32] >>= 1;
         // Must come before the attack and projectile tables, which convert status codes into the
         // range tops computed here.
         computeStateRanges();
         if (attackTable == null) {
            attackTable = new int[2][46];

            for (int row = 0; row < attackTable.length; row++) {
               for (int col = 0; col < attackTable[row].length; col++) {
                  attackTable[row][col] = stream.readByte();
                  if (row == 1) {
                     int status = attackTable[row][col];
                     // Status codes become range tops: 0 pullEnd, 1 runEnd, 2 jumpEnd, 3
                     // attackEnd, 4 hitEnd, and anything else STATE_IDLE, which takeHit treats as
                     // no status.
                     attackTable[row][col] = status == 0
                        ? pullEnd
                        : (status == 1 ? runEnd : (status == 2 ? jumpEnd : (status == 3 ? attackEnd : (status == 4 ? hitEnd : STATE_IDLE))));
                  }
               }
            }
         }

         if (projectileTable == null) {
            projectileTable = new int[3][7][];

            for (int table = 0; table < projectileTable.length; table++) {
               for (int row = 0; row < projectileTable[table].length; row++) {
                  // Layouts.tableSizes gives the subType count for each projectile type, and
                  // impactAnimations uses the same sizes.
                  projectileTable[table][row] = new int[Layouts.tableSizes[row]];

                  for (int col = 0; col < projectileTable[table][row].length; col++) {
                     projectileTable[table][row][col] = stream.readShort();
                     switch (table) {
                        case 1:
                           int status = projectileTable[table][row][col];
                           projectileTable[table][row][col] = status == 0
                              ? pullEnd
                              : (status == 1 ? runEnd : (status == 2 ? jumpEnd : (status == 3 ? attackEnd : (status == 4 ? hitEnd : STATE_IDLE))));
                           break;
                        case 2:
                           // Flight speed gets the same 24/36 scaling as speedTable.
                           projectileTable[table][row][col] = (short)(projectileTable[table][row][col] * 24 / 36);
                           break;
                        default:
                           break;
                     }
                  }
               }
            }
         }

         if (bonusDamageTable == null) {
            bonusDamageTable = new byte[8];

            for (int index = 0; index < bonusDamageTable.length; index++) {
               bonusDamageTable[index] = stream.readByte();
            }
         }

         if (extraBytes == null) {
            extraBytes = new byte[8];

            for (int index = 0; index < extraBytes.length; index++) {
               extraBytes[index] = stream.readByte();
            }
         }
         // The first stream is closed only after a full read; after an exception the code moves
         // straight on to the second resource.
         stream.close();
      } catch (IOException ignored) {
      }

      InputStream secondInput = GameCore.instance.getClass().getResourceAsStream("/ae");
      DataInputStream secondStream = new DataInputStream(secondInput);

      try {
         if (shortA == null) {
            shortA = new short[46];

            for (int index = 0; index < shortA.length; index++) {
               shortA[index] = secondStream.readShort();
            }
         }

         if (impactAnimations == null) {
            impactAnimations = new short[7][];

            for (int row = 0; row < impactAnimations.length; row++) {
               impactAnimations[row] = new short[Layouts.tableSizes[row]];

               for (int col = 0; col < impactAnimations[row].length; col++) {
                  impactAnimations[row][col] = secondStream.readShort();
               }
            }
         }

         if (gradientTable == null) {
            gradientTable = new int[3][];

            for (int row = 0; row < gradientTable.length; row++) {
               // Listener.gradientSizes sets how many entries each explosion row reads; row 1
               // reads three shorts per entry.
               gradientTable[row] = new int[Listener.gradientSizes[row]];

               for (int col = 0; col < gradientTable[row].length; col++) {
                  switch (row) {
                     case 0:
                        short size = secondStream.readShort();
                        // Explosion sizes are scaled by 24/36, like the speeds.
                        gradientTable[row][col] = size * 24 / 36;
                        break;
                     case 1:
                        short red = secondStream.readShort();
                        short green = secondStream.readShort();
                        short blue = secondStream.readShort();
                        // Packs three 0..255 shorts into 0xRRGGBB; 255, 128, 0 gives 0xFF8000.
                        gradientTable[row][col] = red << 16 | green << 8 | blue;
                        break;
                     default:
                        gradientTable[row][col] = secondStream.readShort();
                        break;
                  }
               }
            }
         }

         if (baseShadowWidths == null) {
            baseShadowWidths = new short[3];

            for (int index = 0; index < baseShadowWidths.length; index++) {
               // Shadow sizes are stored divided by 3 and multiplied back here.
               baseShadowWidths[index] = (short)(secondStream.readShort() * 3);
            }
         }

         if (baseShadowHeights == null) {
            baseShadowHeights = new short[3];

            for (int index = 0; index < baseShadowHeights.length; index++) {
               baseShadowHeights[index] = (short)(secondStream.readShort() * 3);
            }
         }

         if (speedC == null) {
            speedC = new short[0];

            for (int index = 0; index < speedC.length; index++) {
               speedC[index] = (short)(secondStream.readShort() * 6);
            }
         }

         if (arcHeights == null) {
            arcHeights = new short[1];

            for (int index = 0; index < arcHeights.length; index++) {
               // Stored divided by 6, like the thresholds.
               arcHeights[index] = (short)(secondStream.readShort() * 6);
            }
         }
         secondStream.close();
      } catch (IOException ignored) {
      }
   }

   /**
    * Lays the ranges end to end upward from 0. As a worked case with timings[32] = 50 and
    * timings[23] = 300: restEnd 1000, restExtendEnd 1050, walkEnd 2050, runEnd 2350, then jump
    * starts at 2350. The hold range (restStart, restExtendEnd] is never counted down by
    * updateStatusEffects. Death and the two hold states sit just above hitEnd.
    */
   private static void computeStateRanges() {
      STATE_INACTIVE = -2;
      STATE_DYING = -1;
      STATE_IDLE = 0;
      restStart = STATE_IDLE;
      restEnd = restStart + 1000;
      restExtendEnd = restEnd + timings[32];
      walkStart = restExtendEnd;
      walkEnd = walkStart + 1000;
      runEnd = walkEnd + timings[23];
      jumpStart = runEnd;
      jumpMid = jumpStart + 1000;
      jumpEnd = jumpMid + timings[24];
      pullStart = jumpEnd;
      pullMid = pullStart + 1000;
      pullEnd = pullMid + timings[25];
      attackStart = pullEnd;
      attackMid = attackStart + 1000;
      attackEnd = attackMid + timings[26];
      hitStart = attackEnd;
      hitMid = hitStart + 1000;
      hitEnd = hitMid + timings[27];
      deathStart = hitEnd + 1;
      deathEnd = deathStart;
      holdPlayerState = deathEnd + 1;
      holdAllyState = holdPlayerState + 1;
   }

   /**
    * Needs loadData first. Offsets centre each ellipse horizontally and put a third of its height
    * above the feet; for a width 30, height 12 shadow that is offsets 15 and 4.
    */
   public static final void initShadows() {
      shadowWidths = new int[]{baseShadowWidths[0], baseShadowWidths[1], baseShadowWidths[2]};
      shadowOffsetX = new int[]{baseShadowWidths[0] >> 1, baseShadowWidths[1] >> 1, baseShadowWidths[2] >> 1};
      shadowHeights = new int[]{baseShadowHeights[0], baseShadowHeights[1], baseShadowHeights[2]};
      shadowOffsetY = new int[]{baseShadowHeights[0] / 3, baseShadowHeights[1] / 3, baseShadowHeights[2] / 3};
   }

   /**
    * Takes the first inactive slot in the pool. When all 12 are busy it reuses the one with the
    * largest stateTime, the shot that has run longest. oldestTime starts at Integer.MIN_VALUE so a
    * slot is always chosen.
    */
   private static final boolean spawnProjectile(Actor owner, int projectileType, int projectileSubType, int fromX, int fromY, int toX, int toY) {
      int oldestTime = Integer.MIN_VALUE;
      Actor slot = null;

      for (int index = 0; index < 12; index++) {
         Actor candidate = pool[index];
         if (candidate.state == STATE_INACTIVE) {
            slot = candidate;
            break;
         }

         if (candidate.stateTime > oldestTime) {
            oldestTime = candidate.stateTime;
            slot = candidate;
         }
      }

      return slot.launchProjectile(owner, projectileType, projectileSubType, fromX, fromY, toX, toY);
   }

   /**
    * A zero-length shot returns false before any field is touched, so the chosen slot keeps its
    * old state.
    */
   private final boolean launchProjectile(Actor owner, int projectileType, int projectileSubType, int fromX, int fromY, int toX, int toY) {
      int deltaX = toX - fromX;
      int deltaY = toY - fromY;
      if (deltaX == 0 && deltaY == 0) {
         return false;
      }

      setState(STATE_IDLE);
      visible = true;
      // Action 160 marks the shot as in flight; setAction returns early for 160 and 161, so the
      // velocities set below stay.
      setAction(160);
      type = projectileType;
      subType = projectileSubType;
      boolean isArrow = type == 0;
      if (!isArrow && type != 6) {
         // Only shots from actors borrow the owner's sprite; type 6 shots come from timed events
         // with a null owner, so they share the arrow sprite with type 0.
         sprite = owner.sprite;
      } else {
         sprite = GameCore.arrowSprite;
      }

      // Arrow speed doubles once counters[11] reaches 15. The fixed-point vector is shifted down
      // 10 bits into a per-delta velocity that updateProjectile multiplies by frameDelta.
      int[] vector = GameCanvas.computeVector(deltaX, deltaY, projectileTable[2][type][subType] * (isArrow && counters[11] >= 15 ? 2 : 1));
      velX = vector[0] >> 10;
      velY = vector[1] >> 10;
      // Arrows snap to 16 headings: straight shots map right to 0, down to 4, left to 8, up to 12.
      // A diagonal down-right shot at 45 degrees gives 45 * 16 / 360 = 2, which is angles16[2].
      if (!isArrow && type != 6) {
         facing = type == 2 ? 18 : projectileFacings[type];
      } else {
         // Arrows pick one of 16 headings.
         facing = deltaX != 0 && deltaY != 0
            ? (GameCanvas.computeDirection(toX - fromX, toY - fromY) * 180 / 3217 << 4) / 360
            : (deltaX == 0 ? (deltaY > 0 ? 4 : 12) : (deltaX > 0 ? 0 : 8));
      }

      if (!isArrow && type != 6) {
         setPosition(fromX, fromY);
      } else {
         // An arrow starts one sprite width ahead of the shooter along its heading. The cos and
         // sin results are added straight into the fixed-point coordinates.
         setFixedPosition((fromX << 10) + GameCanvas.cos(angles16[facing]) * sprite.widths[0], (fromY << 10) + GameCanvas.sin(angles16[facing]) * sprite.widths[0]);
      }

      if (type == 2) {
         homeX = fromX;
         homeY = fromY;
         endX = toX;
         endY = toY;
         // Flight time for lobbed shots: Manhattan distance times speed over thresholds[10]. A
         // distance of 96 at speed 12 with a threshold of 48 gives 24 delta units.
         phaseTimer = (Math.abs(deltaX) + Math.abs(deltaY)) * projectileTable[2][type][subType] / thresholds[10];
      }

      // The explosion animation is parked in stunTimer until setAction(162) reads it back.
      stunTimer = impactAnimations[type][subType];
      GameCanvas.playSound(10, false);
      return true;
   }

   /**
    * In the special mode the pool is dropped, and checkProjectileHits treats a null pool as no
    * shots. Otherwise the existing objects are kept and only set inactive.
    */
   public static final void resetPool() {
      if (GameCore.isSpecialMode()) {
         pool = null;
         return;
      }

      if (pool == null) {
         pool = new Actor[12];

         for (int index = 0; index < 12; index++) {
            pool[index] = new Actor();
            pool[index].group = 2;
         }
      }

      for (int index = 0; index < 12; index++) {
         pool[index].setState(STATE_INACTIVE);
      }
   }

   /**
    * Item codes 0..6 are category 0 (the item itself), 7..12 keys (category 1, 0..5), 13..16
    * category 2 (0..3), and 17..21 weapons (category 3, 0..4). Code 15, for example, returns
    * category 2, item 2.
    */
   public static int decodeItem(boolean wantCategory, int item) {
      if (item >= 7 && item <= 12) {
         return wantCategory ? 1 : item - 7;
      } else if (item >= 13 && item <= 16) {
         return wantCategory ? 2 : item - 13;
      } else if (item >= 17 && item <= 21) {
         return wantCategory ? 3 : item - 17;
      } else {
         return wantCategory ? 0 : item;
      }
   }

   /**
    * A disabled event stays in phase -1 until something changes entry 10; an enabled one starts
    * waiting startDelay with elapsed time reset to 0.
    */
   public static void setTimedEvent(int index, int kind, int variant, int x, int y, int extra, int enabled, int startDelay, int activeTime, int pauseTime) {
      timedEvents[index][0] = kind;
      timedEvents[index][1] = variant;
      timedEvents[index][2] = x;
      timedEvents[index][3] = y;
      timedEvents[index][10] = enabled == 0 ? -1 : 0;
      timedEvents[index][4] = extra;
      timedEvents[index][8] = 0;
      timedEvents[index][5] = startDelay;
      timedEvents[index][6] = activeTime;
      timedEvents[index][7] = pauseTime;
   }

   /**
    * Loops backward over all events. For each one it sets the on-screen flag, with 12 px slack in
    * x and 24 px in y around the camera, then advances the phase clock.
    */
   public static final void updateTimedEvents() {
      tickTotal += GameCore.frameDelta;
      int index = timedEvents.length;

      while (--index >= 0) {
         int[] event = timedEvents[index];
         event[9] = 1;
         int x = event[2];
         int y = event[3];
         if (x + 12 < GameCore.cameraX) {
            event[9] = 0;
         } else if (x - 12 > GameCore.cameraX + GameCanvas.screenWidth) {
            event[9] = 0;
         } else if (y + 24 < GameCore.cameraY) {
            event[9] = 0;
         } else if (y - 24 > GameCore.cameraY + GameCanvas.screenHeight) {
            event[9] = 0;
         }

         if (event[10] != -1) {
            event[8] += GameCore.frameDelta;
            switch (event[10]) {
               case 0:
                  if (event[8] >= event[5]) {
                     event[10] = 1;
                     // Subtracting the threshold instead of zeroing it carries leftover time into
                     // the next phase, so long frames do not stretch the cycle.
                     event[8] -= event[5];
                  }
                  break;
               case 1:
                  if (event[8] >= event[6]) {
                     event[10] = 2;
                     event[8] -= event[6];
                     // Kinds 3 to 6 are shooters that fire a type 6 shot when the active time
                     // ends, only while on screen. The aim point is 24 px up for kind 3, right for
                     // 4, down for 5 and left for 6.
                     if (event[0] >= 3 && event[0] <= 6 && event[9] != 0) {
                        spawnProjectile(null, 6, event[1], x, y, x + (event[0] != 3 && event[0] != 5 ? (event[0] == 6 ? -24 : 24) : 0),
                           y + (event[0] != 4 && event[0] != 6 ? (event[0] == 3 ? -24 : 24) : 0));
                     }
                  }
                  break;
               case 2:
                  if (event[8] >= event[7]) {
                     event[10] = 1;
                     event[8] -= event[7];
                  }
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Kinds other than 3..6 are contact hazards that hurt only in phase 1. The hazard box is 6 or 8
    * px half height and half width depending on kind, checked against the actor's ±8 by ±5 box.
    * Hits are skipped while invulnerable or held, and the attack id is 41 plus the variant.
    */
   private final boolean checkTimedEventHit() {
      for (int index = 0; index < timedEvents.length; index++) {
         int[] event = timedEvents[index];
         if ((event[0] < 3 || event[0] > 6) && event[10] == 1) {
            int halfHeight = event[0] == 0 ? 6 : 8;
            if (pixelY - 5 <= event[3] + halfHeight && pixelY + 5 >= event[3] - halfHeight) {
               int halfWidth = event[0] == 1 ? 6 : 8;
               if (pixelX - 8 <= event[2] + halfWidth && pixelX + 8 >= event[2] - halfWidth && stunTimer <= 0
                  && (state <= restStart || state > restExtendEnd)) {
                  return takeHit(41 + event[1], this);
               }
            }
         }
      }

      return false;
   }

   /**
    * Picks the first NPC with params within thresholds[23], and only while aiming is off or
    * searching. That can be a gift NPC (subType 4) with params[16] at 0, a shop NPC (subType 5),
    * or any NPC whose params[15] is not 1. It also writes each NPC's distanceToTarget as a side
    * effect.
    */
   private boolean findNearbyNpc() {
      for (int index = 0; index < actors.length; index++) {
         Actor npc = actors[index];
         if (npc.visible && npc.type == 1 && (targetMode == -1 || targetMode == 0) && npc.params != null) {
            npc.distanceToTarget = Math.abs(npc.pixelX - pixelX) + Math.abs(npc.pixelY - pixelY);
            if (npc.withinRange(23)) {
               if (npc.subType == 4) {
                  if (npc.params[16] == 0) {
                     targetIndex = index;
                     return true;
                  }
               } else if (npc.subType == 5 && npc.params[16] != -1) {
                  targetIndex = index;
                  return true;
               }

               if (npc.params[15] != 1) {
                  targetIndex = index;
                  return true;
               }
            }
         }
      }

      return false;
   }

   private boolean tryPickup() {
      Actor found = null;

      // Starts at index 1, so actors[0] is never offered as a pickup.
      for (int index = 1; index < actors.length; index++) {
         Actor item = actors[index];
         if (item.visible) {
            if (item.type == 8) {
               if (item.params != null && Math.abs(item.pixelX - pixelX) < 24 && Math.abs(item.pixelY - pixelY) < 18) {
                  found = actors[index];
                  break;
               }
            } else if (item.type == 9 && item.action != -1) {
               // For type 9 objects params[0] selects the reach. With 0, it is half the frame
               // width and the full height; otherwise it is three widths and half the height. A
               // width-20 frame gives 10 or 60 px across.
               int rangeX = item.params[0] == 0
                  ? item.sprite.widths[item.facing] >> 1
                  : (item.sprite.widths[item.facing] << 1) + item.sprite.widths[item.facing];
               if (Math.abs(item.pixelX - pixelX) < rangeX) {
                  int rangeY = item.params[0] == 0 ? item.sprite.heights[item.facing] : item.sprite.heights[item.facing] >> 1;
                  if (Math.abs(item.pixelY - pixelY) < rangeY) {
                     found = actors[index];
                     break;
                  }
               }
            }
         }
      }

      if (found != null) {
         if (GameCanvas.isKeyHeld(32) && GameCore.messageType == -1) {
            lastHitTime = System.currentTimeMillis();
            // Only chests of subType 0 open for free. Every other chest and every type 9 object
            // needs keys[subType] to be nonzero, and one key is spent on opening.
            if ((found.type != 8 || found.subType == 0) && found.type != 9 || keys[found.subType] != 0) {
               if (found.type == 8) {
                  int count = 0;

                  for (int slot = 0; slot < found.params.length; slot++) {
                     if (found.params[slot] >= 0 && found.params[slot] <= 21) {
                        // Only params entries in the valid item range 0..21 go onto the stack;
                        // setAction(68) then pops and applies the first one at once.
                        stack[count++] = found.params[slot];
                     }
                  }

                  itemCount = count;
                  if (count > 0) {
                     setAction(68);
                  }

                  // params set to null marks the chest open: drawChest switches to frame 2, and
                  // tryPickup and other params checks skip it.
                  found.params = null;
               } else {
                  GameCanvas.playSound(0, false);
                  found.action = -1;
               }

               if (found.type != 8 || found.subType != 0) {
                  keys[found.subType]--;
               }

               return true;
            }

            // Without a key the player gets the locked message for this key colour, an error sound
            // and a vibration, and the method returns false.
            GameCore.showMessage(GameCanvas.getText(161), 16 + found.subType, 63);
            GameCanvas.playSound(4, false);
            GameCanvas.vibrate(500);
         } else if (found.action != 1) {
            found.action = 1;
         }
      }

      return false;
   }

   /**
    * Collects every marker within 12 px of the player. The last refused one (applyPickup false)
    * triggers a single warning, with text 154 for a full resource pickup and 64 otherwise.
    */
   private static final void checkMarkers() {
      Actor blocked = null;

      for (int index = 0; index < markers.length; index++) {
         Actor marker = markers[index];
         if (marker.state != STATE_INACTIVE && Math.abs(player.pixelX - marker.pixelX) <= 12
            && Math.abs(player.pixelY - marker.pixelY) <= 12) {
            if (applyPickup(marker.type, marker.subType)) {
               marker.setState(STATE_INACTIVE);
            } else {
               blocked = marker;
            }
         }
      }

      if (blocked == null) {
         warned = false;
         return;
      }

      if (!warned && GameCore.messageType != 7) {
         GameCanvas.playSound(4, false);
         GameCanvas.vibrate(500);
         GameCore.showMessage(GameCanvas.getText(blocked.type == 0 && blocked.subType == 0 ? 154 : 64), 7, 62);
         warned = true;
      }
   }

   /**
    * Returns false when the pickup is refused, so the marker stays on the ground. Unknown category
    * 0 items are accepted without effect.
    */
   public static boolean applyPickup(int category, int item) {
      switch (category) {
         case 0:
            switch (item) {
               case 0:
                  // Resource refill: refused when full; otherwise adds 10, capped at the maximum
                  // in resources[1].
                  if (resources[0] >= resources[1]) {
                     return false;
                  }

                  resources[0] += 10;
                  if (resources[0] > resources[1]) {
                     resources[0] = resources[1];
                  }
                  return true;
               case 1:
                  if (counters[10] == 1) {
                     return false;
                  }

                  counters[10] = 1;
                  return true;
               case 2:
                  // Each collection raises counters[11]. The 5th sets the resource maximum to 200,
                  // the 10th sets the ammo cap to 100, and the 15th only shows text; elsewhere 15
                  // or more doubles arrow speed, halves damage taken and reddens the shadow.
                  counters[11]++;
                  int textId = 108;
                  switch (counters[11]) {
                     case 5:
                        resources[1] = 200;
                        textId = 142;
                        break;
                     case 10:
                        inventory[2] = 100;
                        textId = 143;
                        break;
                     case 15:
                        textId = 144;
                        break;
                     default:
                        break;
                  }

                  if (textId != 108) {
                     player.setAction(70);
                     GameCore.showMessage(
                        GameCanvas.getText(158) + " " + counters[11] + " " + GameCanvas.getText(141) + ". " + GameCanvas.getText(textId), 4, 64
                     );
                  }
                  return true;
               case 3:
               case 4:
                  int slot = item == 3 ? 13 : 14;
                  if (counters[slot] >= 5) {
                     return false;
                  }

                  counters[slot]++;
                  return true;
               // Item 5 counts pieces: the first two are kept in counters[12], and the third falls
               // through to the heart code below and resets the count. Item 6 goes straight to the
               // heart code.
               case 5:
                  if (counters[12] < 2) {
                     counters[12]++;
                     return true;
                  }
                  break;
               case 6:
                  break;
               default:
                  return true;
            }

            // Heart containers: raise the maximum health.
            if (inventory[0] >= 8) {
               return false;
            }

            if (item == 5) {
               counters[12] = 0;
            }

            // A new heart raises the maximum by 2 health and refills health to it. Armour, if any
            // is left, is reset to the heart count.
            inventory[0]++;
            player.health = (byte)(inventory[0] << 1);
            if (inventory[3] > 0) {
               inventory[3] = inventory[0];
            }
            break;
         case 1:
            keys[item]++;
            break;
         case 2:
            if (counters[1 + item] == 0) {
               return false;
            }

            // Category 2 clears the matching flag; it is refused when the flag is already 0.
            counters[1 + item] = 0;
            break;
         case 3:
            byte weaponSlot = (byte)(5 + item);
            // A weapon not owned yet (counter -1) becomes the current ranged slot.
            if (!ownsWeapon(weaponSlot)) {
               inventory[6] = weaponSlot;
            }

            if (counters[weaponSlot] >= inventory[2]) {
               return false;
            }

            // Adds 10 ammo, or 11 when the counter was -1, so a new weapon starts at exactly 10;
            // the total is capped at inventory[2], and a weapon already at the cap refuses the
            // pickup.
            counters[weaponSlot] += 10 + (counters[weaponSlot] == -1 ? 1 : 0);
            if (counters[weaponSlot] > inventory[2]) {
               counters[weaponSlot] = inventory[2];
            }
            break;
         default:
            break;
      }

      return true;
   }

   /**
    * Clears all static input timers and held-item bookkeeping, then returns the player to the idle
    * action.
    */
   public final void resetInput() {
      repeatTimer = 0;
      chargeTimer = 0;
      lastDirection = 0;
      prevHoldDirection = 0;
      holdTimer = 0;
      holdDirection = 0;
      itemCount = 0;
      lastHeldItem = -1;
      heldItem = -1;
      targetIndex = -1;
      setAction(0);
   }

   /**
    * Returns false only when the periodic damage of the pull or attack effect kills the actor, and
    * updateAll then skips its update. The tick repeats every timings[28] or timings[29] and
    * ignores boss armour, but pauses while stunTimer runs.
    */
   private final boolean updateStatusEffects() {
      if ((state > pullMid && state <= pullEnd || state > attackMid && state <= attackEnd) && stunTimer == 0) {
         cooldown -= GameCore.frameDelta;
         if (cooldown < 0) {
            if (state > pullMid && state <= pullEnd) {
               cooldown = timings[28];
               if (!applyDamage(attackTable[0][44] + bonusDamage(44), true)) {
                  return false;
               }
            } else if (state > attackMid && state <= attackEnd) {
               cooldown = timings[29];
               if (!applyDamage(attackTable[0][45] + bonusDamage(45), true)) {
                  return false;
               }
            }
         }
      }

      // Held states in (restStart, restExtendEnd] and states from deathStart up are never counted
      // down here. Some boss subTypes count at timings[30] percent of the frame time.
      if (state < deathStart && (state <= restStart || state > restExtendEnd)) {
         if (type == 7 && subType != 0 && subType != 1 && subType != 5) {
            state -= GameCore.frameDelta * timings[30] / 100;
         } else {
            state -= GameCore.frameDelta;
         }

         // Reaching the lower 1000-wide band of any range ends the effect. The player returns to
         // idle if it was idle or frozen; bosses jump to step 3 or 4, and other actors restart
         // their sequence.
         if (state > walkStart && state <= walkEnd
            || state > jumpStart && state <= jumpMid
            || state > pullStart && state <= pullMid
            || state > attackStart && state <= attackMid
            || state > hitStart && state <= hitMid) {
            if (type == 0) {
               if (action == 0 || action == 3 || action == 4) {
                  setAction(0);
               }
            } else if (type == 7) {
               jumpToStep(subType != 0 && subType != 1 ? 3 : 4);
            } else {
               restartSequence();
            }

            setState(STATE_IDLE);
         }
      }

      return true;
   }

   /**
    * Returns false only after an actor's update has switched the game state, on player or final
    * boss death, and the rest of the frame is skipped.
    */
   public static final boolean updateAll() {
      if (GameCore.isSpecialMode()) {
         updatePaused();
         return true;
      }

      for (int index = 0; index < markers.length; index++) {
         markers[index].updateVisibility();
      }

      candidateCount = 0;

      for (int index = 0; index < actors.length; index++) {
         Actor actor = actors[index];
         // NPCs (type 1) and objects (types 8 and 9) only refresh visibility. While the player
         // holds an item pose, isPlayerBusy short-circuits the status effect step.
         if (actor.type != 1 && actor.type < 8) {
            if (actor.state != STATE_INACTIVE && (actor.state <= STATE_IDLE || isPlayerBusy() || actor.updateStatusEffects())) {
               // updateStatusEffects may have made the actor inactive, so it must not stay the
               // focus.
               if (actor.state == STATE_INACTIVE) {
                  if (focusTarget == actor) {
                     focusTarget = null;
                  }
               } else if (actor.isActive() && !actor.update()) {
                  return false;
               }

               actor.updateVisibility();
            }
         } else {
            actor.updateVisibility();
         }
      }

      // Runs after the loop because the AI calls above fill candidates for this frame.
      updateFocus();
      if (!GameCore.isSpecialMode() && !isPlayerBusy()) {
         for (int index = 0; index < pool.length; index++) {
            if (pool[index].isActive()) {
               pool[index].updateProjectile();
            }
         }
      }

      return true;
   }

   /**
    * Actors with a script and a script mode other than -1 only run their script, while params[3]
    * is 1. The player updates only while the camera follows and it is not held. Other actors
    * freeze while the player holds an item pose.
    */
   private final boolean update() {
      boolean free = true;
      if (hasScript() && params[2] != -1) {
         if (params[3] == 1) {
            runScript();
         }

         free = false;
      }

      if (free) {
         if (type == 0) {
            if (GameCore.cameraFollowing && state != STATE_INACTIVE && (state <= restStart || state > restExtendEnd)) {
               updatePlayer();
            }
         } else {
            if (isPlayerBusy()) {
               return true;
            }

            // Movement applies only for walking-type actions, knockback (2) and grabber actions 88
            // and 89. Type 7 subType 2 and action 42 move through walls; others use moveTo and
            // stay put while held.
            if (updateAi() && (action >= 16 && action <= 42 || action == 2 || action == 88 || action == 89)) {
               if (type == 7 && subType == 2 || action == 42) {
                  setFixedPosition(fixedX + velX, fixedY + velY);
               } else if (state <= restStart || state > restExtendEnd) {
                  moveTo(fixedX + velX, fixedY + velY);
               }

               if (type != 6 && action != 2 && action != 25) {
                  // Walking actions fall back to idle after timings[4]; type 7 keeps its action
                  // and only the pose changes.
                  if (stateTime >= timings[4]) {
                     if (type != 7) {
                        setAction(0);
                     }
                  } else if (action != 32) {
                     if (type == 7 && subType == 4) {
                        setDirectionalAnimation(12, 4);
                     } else if (isFinalBoss()) {
                        setDirectionalAnimation(43, 3);
                     } else if (!isArmoredBoss() && (type != 7 || subType != 2)) {
                        setDirectionalAnimation(3, 3);
                     }
                  }
               }
            }
         }
      }

      if (state < STATE_IDLE) {
         if (!updateDying()) {
            return false;
         }
      } else if (stunTimer > 0) {
         stunTimer -= GameCore.frameDelta;
         if (stunTimer < 0) {
            stunTimer = 0;
         }
      }

      // Inside (walkEnd, runEnd] time advances at half speed, matching the halved movement step,
      // so that status acts as a slowdown.
      stateTime += GameCore.frameDelta >> (state > walkEnd && state <= runEnd ? 1 : 0);
      return true;
   }

   /**
    * Returns false only after switching the game state: state 256 for the player and 512 for the
    * final boss once its death action runs. A running knockback (action 2) finishes first.
    */
   private final boolean updateDying() {
      if (state == STATE_DYING) {
         if (type == 0) {
            if (action != 2) {
               setAction(1);
            }

            if (action == 1) {
               GameCore.setState(256);
               return false;
            }
         } else if (action != 2) {
            // These two subTypes blow up instead of dying: step 4 of the type 5 sequence and step
            // 23 of the boss sequence both hold action 80, which leads into 81.
            if (type == 5 && subType == 3 || type == 7 && subType == 3) {
               if (action != 80 && action != 81) {
                  jumpToStep(type == 5 ? 4 : 23);
               }
            } else if (isFinalBoss()) {
               if (action == 1) {
                  GameCore.setState(512);
                  return false;
               }
            } else if (action == 1) {
               // Ordinary enemies play death action 1 and turn inactive once that animation ends.
               if (isAnimationDone()) {
                  setState(STATE_INACTIVE);
               }
            } else {
               setAction(1);
            }
         }
      }

      return true;
   }

   /**
    * The focus lasts at most timings[38]. Then, or when none is set, the nearest candidate by
    * distanceToTarget is chosen; a waiting enemy (action 20) is moved on to its next step.
    */
   private static final void updateFocus() {
      if (focusTarget != null) {
         focusTimer += GameCore.frameDelta;
         if (focusTimer > timings[38]) {
            focusTarget = null;
            focusTimer = 0;
         }
      }

      if (focusTarget == null) {
         int nearest = Integer.MAX_VALUE;
         Actor closest = null;

         for (int index = 0; index < candidateCount; index++) {
            if (candidates[index].distanceToTarget < nearest) {
               closest = candidates[index];
               nearest = candidates[index].distanceToTarget;
            }
         }

         focusTarget = closest;
         if (focusTarget != null) {
            if (focusTarget.action == 20) {
               focusTarget.nextAction();
            }

            focusTimer = 0;
         }
      }
   }

   /**
    * Three paths: an explosion ends after gradientTable[2][0]; a lob follows its arc; any other
    * shot flies straight and dies on walls, outside the map or off screen.
    */
   private final void updateProjectile() {
      updateVisibility();
      stateTime += GameCore.frameDelta;
      if (action == 162) {
         if (stateTime >= gradientTable[2][0]) {
            setState(STATE_INACTIVE);
         }
      } else if (type == 2) {
         if (state == STATE_IDLE) {
            // Lobbed shot: the ground position is kept for the shadow, the sprite follows a parabola.
            distanceToTarget = homeY + (endY - homeY) * stateTime / phaseTimer;
            // The arc height grows with shot distance. The sprite y is lifted by arcHeight * (h² -
            // (t - h)²) / h² with h half the flight time: 0 at both ends and the full height at
            // the midpoint. With phaseTimer 20 at t 5, that is 75%.
            int arcHeight = (Math.abs(endX - homeX) + Math.abs(endY - homeY)) * arcHeights[0] / thresholds[10];
            int half = phaseTimer >> 1;
            int halfSquared = half * half;
            setPosition(
               homeX + (endX - homeX) * stateTime / phaseTimer,
               distanceToTarget - arcHeight * (halfSquared - (stateTime - half) * (stateTime - half)) / halfSquared
            );
            if (stateTime >= phaseTimer) {
               setAction(162);
            }
         }
      } else {
         // Velocity is per delta unit in fixed point, so the step is scaled by frameDelta before
         // it is converted to pixels.
         int nextFixedX = fixedX + velX * GameCore.frameDelta;
         int nextFixedY = fixedY + velY * GameCore.frameDelta;
         int nextX = nextFixedX >> 10;
         int nextY = nextFixedY >> 10;
         // Collision flag 3 stops shots; lower flags let them pass over.
         if (outOfMap(nextX, nextY) || collisionAt(nextX, nextY) == 3) {
            setState(STATE_INACTIVE);
            return;
         }

         setFixedPosition(nextFixedX, nextFixedY);
         int toPlayerX = player.pixelX - pixelX;
         int toPlayerY = player.pixelY - pixelY;
         distanceToTarget = Math.abs(toPlayerX) + Math.abs(toPlayerY);
         // Only type 5 subType 1 shots still in their first flight can be aimed at and struck. An
         // arrow meeting them returns false and reflects them; otherwise the player's melee can
         // reflect them through checkMeleeHit.
         if (type == 5 && subType == 1 && action == 160) {
            considerAsTarget();
            if (checkProjectileHits() && action == 160) {
               checkMeleeHit();
            }
         }

         if (!visible && state != STATE_INACTIVE) {
            setState(STATE_INACTIVE);
         }
      }
   }

   /**
    * In the special mode only the player moves and ages; the other actors just refresh visibility.
    */
   private static void updatePaused() {
      for (int index = 0; index < actors.length; index++) {
         Actor actor = actors[index];
         actor.updateVisibility();
         if (actor.type == 0) {
            actor.updatePlayer();
            actor.stateTime += GameCore.frameDelta;
         }
      }
   }

   private void drawPaused() {
      sprite.drawFrame(GameCanvas.graphics, pixelX, pixelY, animation, sprite.frameIndex(animation, GameCore.tick));
   }

   /**
    * The params length identifies a script block: any params for the player and bosses, 17 entries
    * for NPC subTypes 4 and 5, 16 for other NPCs, and 12 for other types.
    */
   public final boolean hasScript() {
      if (params != null) {
         if (type == 0 || type == 7) {
            return true;
         }

         if (type == 1) {
            switch (subType) {
               case 4:
                  if (params.length == 17) {
                     return true;
                  }
                  break;
               case 5:
                  if (params.length == 17) {
                     return true;
                  }
                  break;
               default:
                  if (params.length == 16) {
                     return true;
                  }
                  break;
            }
         } else if (params.length == 12) {
            return true;
         }
      }

      return false;
   }

   private boolean isArmoredBoss() {
      return type == 7 && (subType == 0 || subType == 1);
   }

   /**
    * True when the actor is outside the view rectangle, overlaps a solid quarter tile, or overlaps
    * another actor.
    */
   private final boolean isBlocked() {
      return outOfView() || collisionAt(pixelX, pixelY) != 0 || actorAt(pixelX, pixelY);
   }

   /**
    * Moves in two half steps so a wall between the start and end is caught, each axis checked on
    * its own. Result codes: 0 free, 1 wall to the left, 2 to the right, 3 above, 4 below, 5 actor
    * or view edge, 6 both axes blocked. It stops after the first blocked pass.
    */
   private final int tryMove(int targetFixedX, int targetFixedY) {
      int stepX = targetFixedX - fixedX >> 1;
      int stepY = targetFixedY - fixedY >> 1;

      for (int pass = 0; pass < 2; pass++) {
         int result = 0;
         int nextX = fixedX + stepX >> 10;
         // The x step is tested first, and the y test then uses the x already moved, so a diagonal
         // move can slide along a wall on one axis.
         if (collisionAt(nextX, pixelY) != 0) {
            result = nextX < pixelX ? 1 : 2;
         } else if (!leavesView(nextX, pixelY) && !actorAt(nextX, pixelY)) {
            setFixedX(fixedX + stepX);
         } else {
            result = 5;
         }

         int nextY = fixedY + stepY >> 10;
         if (collisionAt(pixelX, nextY) != 0) {
            result = result == 0 ? (nextY < pixelY ? 3 : 4) : 6;
         } else if (!leavesView(pixelX, nextY) && !actorAt(pixelX, nextY)) {
            setFixedY(fixedY + stepY);
         } else {
            result = result == 0 ? 5 : 6;
         }

         if (result != 0) {
            return result;
         }
      }

      return 0;
   }

   /**
    * One step per axis; returns 0 when both moved, 1 when x was blocked, 2 when y was, and 3 for
    * both. The teleport loop in setAction relies on the 0 result.
    */
   private final int moveTo(int newFixedX, int newFixedY) {
      int blocked = 0;
      int nextX = newFixedX >> 10;
      if (collisionAt(nextX, pixelY) == 0 && !leavesView(nextX, pixelY) && !actorAt(nextX, pixelY)) {
         pixelX = nextX;
         fixedX = newFixedX;
      } else {
         blocked++;
      }

      int nextY = newFixedY >> 10;
      if (collisionAt(pixelX, nextY) == 0 && !leavesView(pixelX, nextY) && !actorAt(pixelX, nextY)) {
         pixelY = nextY;
         fixedY = newFixedY;
      } else {
         blocked += 2;
      }

      return blocked;
   }

   /**
    * Samples four points at offsets -4 and +5 around (x, y) and returns the first nonzero two-bit
    * flag, with 3 for anything outside the map. Most pooled shots only collide with tiles in the
    * tileFirst..tileLast range; type 5 subType 2 shots pass everything.
    */
   private final int collisionAt(int x, int y) {
      if (group == 2 && type == 5 && subType == 2) {
         return 0;
      }

      for (int column = 0; column < 2; column++) {
         int sampleX = x - 4 + column * 9;

         for (int row = 0; row < 2; row++) {
            int sampleY = y - 4 + row * 9;
            int tileX = sampleX / 24;
            int tileY = sampleY / 24;
            if (tileX < 0) {
               return 3;
            }

            if (tileX >= GameCore.mapWidth) {
               return 3;
            }

            if (tileY < 0) {
               return 3;
            }

            if (tileY >= GameCore.mapHeight) {
               return 3;
            }

            short tile = GameCore.tileMap[tileX][tileY];
            // For pooled shots, the first sample on a tile outside that range ends the whole check
            // with no collision.
            if (group == 2 && (tile < GameCore.tileFirst || tile > GameCore.tileLast)) {
               return 0;
            }

            // Each tile stores two collision bits per quarter.
            int quarter = (sampleX - tileX * 24 < 12 ? 0 : 1) | (sampleY - tileY * 24 < 12 ? 0 : 2);
            // Quarter 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right. A point 6 px in
            // and 14 px down in a tile is quarter 2, so bits 4 and 5 are read.
            int flags = GameCore.tileIds[tile & 0xff] >> (quarter << 1) & 3;
            if (flags != 0) {
               return flags;
            }
         }
      }

      return 0;
   }

   /**
    * The single-point form of collisionAt, used by the slide probes in moveWithSliding.
    */
   private final int tileCollisionAt(int x, int y) {
      int tileX = x / 24;
      int tileY = y / 24;
      if (tileX < 0) {
         return 3;
      } else if (tileX >= GameCore.mapWidth) {
         return 3;
      } else if (tileY < 0) {
         return 3;
      } else if (tileY >= GameCore.mapHeight) {
         return 3;
      }

      int column = x / 24;
      int row = y / 24;
      short tile = GameCore.tileMap[column][row];
      if (group == 2 && (tile < GameCore.tileFirst || tile > GameCore.tileLast)) {
         return 0;
      }

      int quarter = (x - column * 24 < 12 ? 0 : 1) | (y - row * 24 < 12 ? 0 : 2);
      return GameCore.tileIds[tile & 0xff] >> (quarter << 1) & 3;
   }

   /**
    * A player in the pull effect who steps on a trigger tile is released to idle.
    */
   public final int triggerAtPosition() {
      int trigger = triggerAt(pixelX, pixelY);
      if (trigger != -1 && player == this && state > pullMid && state <= pullEnd) {
         setState(STATE_IDLE);
      }

      return trigger;
   }

   /**
    * Tile indices are clamped first, so the pixel bounds checks are what reject points outside the
    * map. For x = -5, column 0 with left edge 0 and x below 0 gives -1. A nonzero high byte marks
    * a trigger, and bits 8 to 9 give its id 0..3.
    */
   private static int triggerAt(int x, int y) {
      int column = clampTileX(x);
      int row = clampTileY(y);
      if (column >= 0 && column < GameCore.mapWidth) {
         if (row >= 0 && row < GameCore.mapHeight) {
            if (GameCore.tileMap[column][row] >>> 8 == 0) {
               return -1;
            }

            int left = column * 24;
            if (x < left) {
               return -1;
            }

            if (x >= left + 24) {
               return -1;
            }

            int top = row * 24;
            if (y < top) {
               return -1;
            }

            if (y >= top + 24) {
               return -1;
            }

            return GameCore.tileMap[column][row] >>> 8 & 3;
         }

         return -1;
      }

      return -1;
   }

   public final int tileX() {
      int column = pixelX / 24;
      if (column < 0) {
         return 0;
      }

      if (column >= GameCore.mapWidth) {
         return GameCore.mapWidth - 1;
      }

      return column;
   }

   public final int tileY() {
      int row = pixelY / 24;
      if (row < 0) {
         return 0;
      }

      if (row >= GameCore.mapHeight) {
         return GameCore.mapHeight - 1;
      }

      return row;
   }

   private static int clampTileX(int x) {
      int column = x / 24;
      if (column < 0) {
         return 0;
      }

      if (column >= GameCore.mapWidth) {
         return GameCore.mapWidth - 1;
      }

      return column;
   }

   private static int clampTileY(int y) {
      int row = y / 24;
      if (row < 0) {
         return 0;
      }

      if (row >= GameCore.mapHeight) {
         return GameCore.mapHeight - 1;
      }

      return row;
   }

   /**
    * Overlap test of an 8 by 5 half-size box at (x, y) against other actors. It ignores type 6
    * actors, the final boss in actions 82 and 146, opened type 9 objects, held actors and actors
    * in action 82. Type 9 objects use half their frame size instead of the fixed box.
    */
   private final boolean actorAt(int x, int y) {
      for (int index = 0; index < actors.length; index++) {
         Actor other = actors[index];
         if (other.visible && other.state != STATE_INACTIVE && other != this) {
            if (other.type == 6) {
               continue;
            }

            if (other.type == 7 && other.subType == 6 && (other.action == 82 || other.action == 146)) {
               continue;
            }

            if (other.type == 9 && other.action == -1) {
               continue;
            }

            if ((other.state <= restEnd || other.state > restExtendEnd) && other.action != 82) {
               int otherX = other.pixelX;
               int halfWidth;
               if (other.type == 9) {
                  halfWidth = other.sprite.widths[other.facing] >> 1;
               } else {
                  halfWidth = 8;
               }

               if (x + 8 >= otherX - halfWidth && x - 8 <= otherX + halfWidth) {
                  int otherY = other.pixelY;
                  int halfHeight = other.type == 9 ? other.sprite.heights[other.facing] >> 1 : 5;
                  if (y + 5 >= otherY - halfHeight && y - 5 <= otherY + halfHeight) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   private final boolean outOfView() {
      return pixelX < GameCore.viewLeft
         || pixelX >= GameCore.viewRight
         || pixelY < GameCore.viewTop
         || pixelY >= GameCore.viewBottom;
   }

   private static final boolean outOfMap(int x, int y) {
      return x < 0
         || x >= GameCore.mapPixelWidth
         || y < 0
         || y >= GameCore.mapPixelHeight;
   }

   /**
    * Blocks only moves that go further outside the view, so an actor already outside can still
    * walk back in.
    */
   private final boolean leavesView(int x, int y) {
      return x < pixelX && x < GameCore.viewLeft
         || x > pixelX && x >= GameCore.viewRight
         || y < pixelY && y < GameCore.viewTop
         || y > pixelY && y >= GameCore.viewBottom;
   }

   /**
    * Decides whether update runs. The player, type 6 actors, charging actors (action 32) and
    * script modes above 0 always run. During a boss fight the boss runs outside its intro actions
    * 150 and 151, and others run when near the view rectangle. Lobbed shots always run because
    * their arc can leave the screen.
    */
   private boolean isActive() {
      if (state == STATE_INACTIVE) {
         return false;
      }

      if (group == 0) {
         if (hasScript() && params[2] > 0) {
            return true;
         }

         if (type <= 7) {
            switch (type) {
               case 0:
                  return true;
               case 6:
                  return true;
               default:
                  if (action == 32) {
                     return true;
                  }

                  if (bossActor != null) {
                     if (bossActor == this) {
                        if (action != 150 && action != 151) {
                           return true;
                        }
                     } else if (pixelX + 12 > GameCore.viewLeft
                        && pixelX - 12 < GameCore.viewRight
                        && pixelY + 12 > GameCore.viewTop
                        && pixelY - 48 < GameCore.viewBottom) {
                        return true;
                     }
                  }

                  if (hasScript() && params[2] == 3) {
                     return true;
                  }
                  break;
            }
         }
      } else if (group == 2 && type == 2) {
         return true;
      }

      return visible;
   }

   /**
    * The player hides while held, type 6 hides in action 154 or script mode 0, and boss subType 2
    * is forced visible or hidden in its fly-through and wait actions. Everything else uses the
    * on-screen test.
    */
   private void updateVisibility() {
      if (state == STATE_INACTIVE) {
         visible = false;
         return;
      }

      if (group == 0 && type <= 7) {
         switch (type) {
            case 0:
               if (state > restStart && state <= restExtendEnd) {
                  visible = false;
                  return;
               }
               break;
            case 6:
               if (action == 154) {
                  visible = false;
                  return;
               }

               if (params != null && params.length == 12 && params[2] == 0) {
                  visible = false;
                  return;
               }
               break;
            case 7:
               if (subType == 2) {
                  if (action >= 33 && action <= 40) {
                     visible = true;
                     return;
                  }

                  if (action >= 134 && action <= 137) {
                     visible = false;
                     return;
                  }
               }
               break;
            default:
               break;
         }
      }

      visible = isOnScreen();
   }

   /**
    * The margins are 12 px left and right, 24 px below and 48 px above, so tall sprites drawn
    * upward from the feet still count.
    */
   private final boolean isOnScreen() {
      return pixelX + 12 > GameCore.cameraX
         && pixelX - 12 < GameCore.cameraX + GameCanvas.screenWidth
         && pixelY + 24 > GameCore.cameraY
         && pixelY - 48 < GameCore.cameraY + GameCanvas.screenHeight;
   }

   /**
    * Only the first actor with a script is examined; the actor turns toward it when that actor's
    * params[1] equals scriptId, and the search then ends either way.
    */
   public final void faceScriptTarget(int scriptId) {
      for (int index = 0; index < actors.length; index++) {
         Actor other = actors[index];
         if (other.hasScript()) {
            if (type == 1) {
               if (other.params[1] == scriptId) {
                  faceDirection8(other.pixelX - pixelX, other.pixelY - pixelY);
                  return;
               }
            } else if (other.params[1] == scriptId) {
               faceDirection8(other.pixelX - pixelX, other.pixelY - pixelY);
            }

            return;
         }
      }
   }

   /**
    * Facings are 0 up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right, 6 down-left and 7
    * up-left, with screen y growing downward.
    */
   private void faceDirection8(int deltaX, int deltaY) {
      if (deltaX == 0) {
         facing = deltaY > 0 ? 2 : 0;
         return;
      }

      // Slope scaled by 1000; 414 and 2414 are tan(22.5) and tan(67.5).
      int slope = deltaY * 1000 / deltaX;
      // Delta (10, -10) gives slope -1000, between -2414 and -414 with deltaX above 0 and deltaY
      // below 0, so facing 4. A vertical-only delta was handled above to avoid dividing by zero.
      if (deltaY > 0) {
         if (deltaX > 0) {
            if (slope < 414) {
               facing = 1;
            } else if (slope > 2414) {
               facing = 2;
            } else {
               facing = 5;
            }
         } else if (slope > -414) {
            facing = 3;
         } else if (slope < -2414) {
            facing = 2;
         } else {
            facing = 6;
         }
      } else if (deltaX > 0) {
         if (slope > -414) {
            facing = 1;
         } else if (slope < -2414) {
            facing = 0;
         } else {
            facing = 4;
         }
      } else if (slope < 414) {
         facing = 3;
      } else if (slope > 2414) {
         facing = 0;
      } else {
         facing = 7;
      }
   }

   /**
    * Folds diagonals into a side: 4 and 5 become 1 (right), 6 and 7 become 3 (left).
    */
   private int facing4() {
      if (facing > 3) {
         if (facing >= 6) {
            return 3;
         }

         return 1;
      }

      return facing;
   }

   private void faceDirection4(int deltaX, int deltaY) {
      faceDirection8(deltaX, deltaY);
      facing = facing4();
   }

   /**
    * The player is placed with setPositionTracked so its start area is revealed. Enemies without a
    * running script begin their action sequence at the end, and in the special mode take a frozen
    * pose instead.
    */
   public final void init(int newGroup, int newType, int newSubType, int[] data, int x, int y) {
      setState(STATE_IDLE);
      stunTimer = 0;
      group = newGroup;
      type = newType;
      subType = newSubType;
      if (group == 0 && type == 0) {
         setPositionTracked(x, y);
      } else {
         setPosition(x, y);
      }

      switch (group) {
         case 0:
            if (type == 0 && GameCore.stage != 0) {
               GameCore.afterMenu = true;
            }

            if (type == 9) {
               // For type 9 objects data[0] picks the sprite frame, stored as facing 8 and up.
               facing = data[0] + 8;
               break;
            }

            if (type != 8) {
               facing = 2;
               // The player starts at inventory[1], NPCs at 1, boss subType 2 at 10, others at
               // their subtypeStats entry.
               health = type == 0
                  ? inventory[1]
                  : (type == 1 ? 1 : (type == 7 && subType == 2 ? 10 : subtypeStats[type][subType]));
               switch (type) {
                  case 4:
                     if (subType == 2) {
                        health += extraBytes[1];
                        break;
                     }

                     if (subType == 3) {
                        health += extraBytes[2];
                     }
                     break;
                  case 6:
                     // For type 6 actors health becomes a lifetime compared against stateTime.
                     health *= 1000;
                     setAction(152);
                     break;
                  default:
                     break;
               }
            }
            break;
         case 1:
            if (data[0] == 0) {
               setState(STATE_INACTIVE);
            }
            break;
         default:
            break;
      }

      if (data == null) {
         params = null;
      } else {
         params = new int[data.length];

         for (int index = 0; index < data.length; index++) {
            params[index] = data[index];
         }

         if (group == 0) {
            if (hasScript()) {
               setScriptMode(params[2]);
            } else if (params.length == 3) {
               if (type == 6) {
                  health = timings[18];
                  homeX = actors[params[2]].params[12] << 10;
                  homeY = actors[params[2]].params[13] << 10;
                  short[] orbitSpeeds = speedTable[8];
                  endX = endY = orbitSpeeds[12];
                  setAction(154);
               } else if (type == 5) {
                  setState(STATE_INACTIVE);
                  setAction(155);
                  return;
               }
            }
         }
      }

      if (group == 0) {
         if (type == 1) {
            phaseTimer = animFrames[subType];
            animation = animIndexes[subType];
            return;
         }

         if (type == 8 || type == 9) {
            action = 0;
            return;
         }

         if (type != 0 && type != 6) {
            if (hasScript() && params[2] != -1) {
               return;
            }

            if (GameCore.isSpecialMode()) {
               animation = isFinalBoss() ? 60 : 23;
               return;
            }

            restartSequence();
         }
      }
   }

   public static final void initInventory() {
      inventory = new byte[7];
      keys = new byte[6];
      resources = new short[2];
      counters = new byte[15];
      savedPosition = new short[2];
      stack = new int[8];
   }

   /**
    * Stores the shield colour index used by drawActor; -1 means no shield, and the final boss's
    * shots and melee are blocked while it is above -1.
    */
   private final void setShield(int shield) {
      params[14] = shield;
   }

   /**
    * Returns the status code (0 pull, 1 slow, 2 jump, 3 attack, 4 hit) for the state's range, or
    * -128 when none applies; drawActor shows text 13 plus the code.
    */
   private int statusIconIndex() {
      if (state > pullStart && state <= pullEnd) {
         return 0;
      } else if (state > walkStart && state <= runEnd) {
         return 1;
      } else if (state > jumpStart && state <= jumpEnd) {
         return 2;
      } else if (state > attackStart && state <= attackEnd) {
         return 3;
      } else if (state > hitStart && state <= hitEnd) {
         return 4;
      }

      return -128;
   }

   public final void setStatus(int status) {
      setState(status == 0 ? pullEnd : (status == 1 ? runEnd : (status == 2 ? jumpEnd : (status == 4 ? hitEnd : (status == -2 ? STATE_INACTIVE : STATE_IDLE)))));
   }

   /**
    * Runs side effects for the target state before assigning it, so the checks still see the old
    * state.
    */
   public final void setState(int newState) {
      if (newState == pullEnd) {
         cooldown = timings[28];
      } else if (newState != runEnd) {
         if (newState == jumpEnd) {
            // Applying the jump effect again while it runs cancels it: non-player actors restart
            // at step 0, the actor goes idle, and the recursive call assigns the state.
            if (state > jumpMid && state <= jumpEnd) {
               if (type != 0) {
                  jumpToStep(0);
               }

               setState(STATE_IDLE);
               return;
            }

            if (type == 0) {
               // For the player this cooldown is the number of held-key frames updatePlayer counts
               // to break free early.
               cooldown = timings[31];
            }

            setAction(3);
         } else if (newState == attackEnd) {
            cooldown = timings[29];
         } else if (newState == hitEnd) {
            if (state > hitMid && state <= hitEnd) {
               if (type != 0) {
                  jumpToStep(0);
               }

               setState(STATE_IDLE);
               return;
            }

            setAction(4);
         } else if (newState == restExtendEnd) {
            // Entering the hold resets stateTime, which grabbers compare with their lifetime to
            // release the captive.
            stateTime = 0;
         } else if (newState == deathEnd) {
            if (action != 90) {
               setAction(90);
            }
         } else if (newState == STATE_DYING) {
            if (focusTarget == this) {
               focusTarget = null;
            }

            if (group == 0 && type != 0) {
               clearTargeting();
            }
         } else if (newState == STATE_INACTIVE) {
            if (group == 2) {
               if (hoverTarget == this) {
                  hoverTarget = null;
               }
            } else if (group == 0) {
               if (type == 0) {
                  setAction(1);
               } else {
                  if (hoverTarget == this) {
                     hoverTarget = null;
                  }

                  // When the boss goes inactive, the arena bounds are lifted and the camera pans
                  // back to the player if it is not at the scroll minimum.
                  if (type == 7 && bossActor == this) {
                     bossActor = null;
                     GameCore.setCameraBounds(0, 0, GameCore.mapPixelWidth, GameCore.mapPixelHeight);
                     if (GameCore.scrollMinX != GameCore.cameraX || GameCore.scrollMinY != GameCore.cameraY) {
                        GameCore.moveCamera(player.pixelX - GameCanvas.centerX, player.pixelY - GameCanvas.centerY, timings[62]);
                     }
                  }
               }
            }

            visible = false;
         }
      }

      state = newState;
   }

   public final void setAnimation(int newAnimation) {
      if (newAnimation != animation) {
         animation = newAnimation;
      }
   }

   private void setAnimationMirrored(int newAnimation, boolean mirror) {
      if (newAnimation != animation) {
         animation = newAnimation;
      }

      if (mirrored != mirror) {
         mirrored = mirror;
      }
   }

   /**
    * Mode 1 always mirrors. Mode 2 mirrors when facing down, left or down-left/up-left. Mode 3
    * adds the 4-way facing and draws left as mirrored right. Mode 4 uses 8 directions: diagonals 4
    * and 7 take base + 3, 5 and 6 take base + 4, with 6 and 7 mirrored.
    */
   public final void setDirectionalAnimation(int baseAnimation, int mode) {
      boolean mirror = false;
      switch (mode) {
         case 1:
            mirror = true;
            break;
         case 2:
            if (facing != 2 && facing != 3 && facing < 6) {
               break;
            }

            mirror = true;
            break;
         case 3:
            // Base 3 facing left gives 3 + 3 - 2 = 4, which is the right-facing frame set,
            // mirrored.
            baseAnimation += facing4();
            if (facing != 3 && facing < 6) {
               break;
            }

            mirror = true;
            baseAnimation -= 2;
            break;
         case 4:
            if (facing <= 3) {
               baseAnimation += facing;
               if (facing == 3) {
                  baseAnimation -= 2;
                  mirror = true;
               }
               break;
            }

            baseAnimation += facing != 4 && facing != 7 ? 4 : 3;
            if (facing >= 6) {
               mirror = true;
            }
            break;
         default:
            break;
      }

      setAnimationMirrored(baseAnimation, mirror);
   }

   /**
    * Mode 2 only faces left or right, mode 3 faces four ways and mode 4 eight ways toward the
    * player.
    */
   private void faceByMode(int mode) {
      switch (mode) {
         case 2:
            facing = player.pixelX < pixelX ? 3 : 1;
            return;
         case 3:
            faceDirection4(player.pixelX - pixelX, player.pixelY - pixelY);
            return;
         case 4:
            faceDirection8(player.pixelX - pixelX, player.pixelY - pixelY);
            break;
         default:
            break;
      }
   }

   public final boolean isAnimationDone() {
      return stateTime >= sprite.durations[animation];
   }

   /**
    * Returns false only when the hit kills a level actor. Melee attacks whose probe point 12 px
    * ahead of the attacker is a hard wall are dropped, so hits do not pass through walls.
    */
   private boolean takeHit(int attack, Actor attacker) {
      if ((attack >= 0 && attack <= 4 || attack >= 10 && attack <= 30 || attack >= 33 && attack <= 40)
         && attacker.collisionAt(attacker.pixelX + offsetX8[attacker.facing], attacker.pixelY + offsetY8[attacker.facing]) == 3) {
         return true;
      }

      switch (group) {
         case 0:
            boolean wasStunned = state > jumpMid && state < jumpEnd;
            boolean pushBack = true;
            if (applyDamage(attackTable[0][attack] + bonusDamage(attack), false)) {
               int newState = attackTable[1][attack];
               // If the target is already in the jump or hit effect and the attack would set idle,
               // jump or hit, it is reset to idle instead. Otherwise the status applies when
               // acceptsStatus allows it, except on an armored boss in action 17.
               if (!wasStunned && (state <= hitMid || state > hitEnd) || newState != STATE_IDLE && newState != jumpEnd && newState != hitEnd) {
                  if (acceptsStatus(newState) && (!isArmoredBoss() || action != 17)) {
                     setState(newState);
                  }
               } else {
                  setState(STATE_IDLE);
               }

               // Enemies that react rewind to their loop start; an enemy in action 32 neither
               // rewinds nor gets pushed back.
               if (reactsToHit()) {
                  rewindSequence(1);
               } else if (type != 0) {
                  pushBack = false;
               }
            }

            if (attacker != null) {
               if (pushBack) {
                  // No push from attacks 14 and 40, from timed hazards 41 to 43, or on enemies
                  // that explode on death.
                  pushBack = attack != 14
                     && attack != 40
                     && (attack < 41 || attack > 43)
                     && (state != STATE_DYING || (type != 5 || subType != 3) && (type != 7 || subType != 3));
               }

               if (pushBack) {
                  knockBack(attacker.pixelX, attacker.pixelY);
               }
            }

            return health > 0;
         case 2:
            if (type == 5 && subType == 1) {
               reflect();
            }
            break;
         default:
            break;
      }

      return true;
   }

   /**
    * Returns false when the shot must stay alive. Subtype 4 arrows burst on contact and do no
    * damage in flight. Their explosion only deals damage before timings[61] and to an actor that
    * is not invulnerable.
    */
   private boolean hitByProjectile(Actor projectile) {
      int projectileType = projectile.type;
      int projectileSubType = projectile.subType;
      int projectileAction = projectile.action;
      // Held actors cannot be hit. Invulnerability only shields the player and bosses; other
      // enemies take every hit.
      if ((state <= restStart || state > restExtendEnd) && (stunTimer == 0 || type != 0 && type != 7)) {
         if (projectileSubType == 4 && (projectileType == 0 || projectileType == 6)) {
            if (projectileAction == 160 || projectileAction == 161) {
               projectile.setAction(162);
               return false;
            }

            if (projectile.stateTime >= timings[61] || stunTimer != 0) {
               return false;
            }
         }

         boolean exploded = projectileAction == 162;
         boolean wasStunned = state > jumpMid && state < jumpEnd;
         if (applyDamage(projectileTable[0][projectileType][projectileSubType] + projectileBonusDamage(projectileType, projectileSubType), false)) {
            if (reactsToHit()) {
               rewindSequence(1);
            }

            int newState = projectileTable[1][projectileType][projectileSubType];
            if (!wasStunned && (state <= hitMid || state >= hitEnd) || newState != STATE_IDLE && newState != jumpEnd && newState != hitEnd) {
               if (acceptsStatus(newState)) {
                  setState(newState);
               }
            } else {
               setState(STATE_IDLE);
            }
         }

         // An explosion also rewinds a reacting enemy and pushes it away from the blast.
         if (exploded && projectile.stateTime < timings[61] && reactsToHit()) {
            rewindSequence(1);
            knockBack(projectile.pixelX, projectile.pixelY);
         }
      }

      return true;
   }

   private final boolean isVariantThree() {
      return type == 2 && subType == 3 || type == 4 && subType == 3;
   }

   private final boolean isVariantOne() {
      return type == 2 && subType == 1 || type == 4 && subType == 1;
   }

   /**
    * Idle is never applied as a status. Variant three ignores the pull effect, and variant one
    * ignores the slow and jump effects.
    */
   private final boolean acceptsStatus(int newState) {
      if (newState == STATE_IDLE) {
         return false;
      } else if (isVariantThree() && newState == pullEnd) {
         return false;
      } else {
         return !isVariantOne() || newState != runEnd && newState != jumpEnd;
      }
   }

   /**
    * The weaknesses: variant one takes extra from attacks 2, 7 and 44, variant three from attacks
    * 3 and 8.
    */
   private final int bonusDamage(int attack) {
      if (isVariantOne()) {
         switch (attack) {
            case 2:
               return bonusDamageTable[0];
            case 7:
               return bonusDamageTable[1];
            case 44:
               return bonusDamageTable[7];
            default:
               break;
         }
      }

      if (isVariantThree()) {
         switch (attack) {
            case 3:
               return bonusDamageTable[2];
            case 8:
               return bonusDamageTable[3];
            default:
               break;
         }
      }

      return 0;
   }

   private final int projectileBonusDamage(int projectileType, int projectileSubType) {
      if (projectileType == 0 || projectileType == 6) {
         if (isVariantOne() && projectileSubType == 1) {
            return bonusDamageTable[2];
         }

         if (isVariantThree()) {
            switch (projectileSubType) {
               case 2:
                  return bonusDamageTable[5];
               case 3:
                  return bonusDamageTable[6];
               default:
                  break;
            }
         }
      }

      return 0;
   }

   /**
    * Action 161 ends the target and hit checks in updateProjectile, which require action 160.
    */
   private final void reflect() {
      velX = -velX;
      velY = -velY;
      if (hoverTarget == this) {
         hoverTarget = null;
      }

      setAction(161);
   }

   /**
    * Returns false when the actor is already dying or inactive, or when this hit kills it. The
    * player's damage goes through changePlayerHealth so armour absorbs it first.
    */
   private boolean applyDamage(int amount, boolean ignoreArmor) {
      if (state < STATE_IDLE) {
         return false;
      }

      if (type == 0) {
         changePlayerHealth(-amount);
      } else {
         // Armored bosses only lose health through ignoreArmor or while stunned in the jump or hit
         // effect; otherwise the hit only starts a stun timer.
         if (isArmoredBoss() && !ignoreArmor
            && (state <= jumpMid || state >= jumpEnd)
            && (state <= hitMid || state >= hitEnd)) {
            stunTimer = timings[36];
            return true;
         }

         health -= amount;
         stateTime = 0;
      }

      // Health 3 hit for 5 becomes -2, clamps to 0 and starts dying. Linked actors listed in
      // params then get their exit actions.
      if (health <= 0) {
         if (health < 0) {
            health = 0;
         }

         setState(STATE_DYING);
         if (type == 7) {
            switch (subType) {
               case 0:
               case 1:
                  for (int index = 0; index < 2; index++) {
                     actors[params[14 + index]].setAction(92);
                  }
                  break;
               case 3:
                  for (int index = 0; index < 2; index++) {
                     actors[params[14 + index]].setAction(83);
                  }
                  break;
               case 5:
               case 6:
                  for (int index = 0; index < (subType == 6 ? 4 : 2); index++) {
                     actors[params[26 + index]].setAction(83);
                  }
                  break;
               default:
                  break;
            }
         }

         return false;
      }

      // Invulnerability after a surviving hit: timings[33] for the player, timings[35] for bosses,
      // timings[34] for other enemies.
      stunTimer = timings[type == 0 ? 33 : (type == 7 ? 35 : 34)];
      return true;
   }

   private final void knockBack(int sourceX, int sourceY) {
      if (type == 0) {
         prevHoldDirection = 0;
         holdTimer = 0;
         holdDirection = 0;
         holdResetTimer = 0;
      }

      // The push direction is taken later from this source point. An exactly aligned axis is
      // nudged 2 px in x or 4 px in y so the away vector is never zero; the nudge skips collision.
      homeX = sourceX;
      homeY = sourceY;
      if (pixelX == homeX) {
         pixelX += 2;
         fixedX = pixelX << 10;
      }

      if (pixelY == homeY) {
         pixelY += 4;
         fixedY = pixelY << 10;
      }

      setAction(2);
   }

   public final void setPosition(int x, int y) {
      pixelX = x;
      pixelY = y;
      fixedX = x << 10;
      fixedY = y << 10;
   }

   private void setFixedPosition(int newFixedX, int newFixedY) {
      fixedX = newFixedX;
      fixedY = newFixedY;
      pixelX = newFixedX >> 10;
      pixelY = newFixedY >> 10;
   }

   /**
    * Like setPosition, but reveals the map around the new tile when the tile changes.
    */
   private void setPositionTracked(int x, int y) {
      int oldTileX = tileX();
      int oldTileY = tileY();
      pixelX = x;
      fixedX = x << 10;
      pixelY = y;
      fixedY = y << 10;
      if (oldTileX != tileX() || oldTileY != tileY()) {
         markVisited();
      }
   }

   private void setFixedX(int newFixedX) {
      int oldTileX = tileX();
      fixedX = newFixedX;
      pixelX = newFixedX >> 10;
      if (oldTileX != tileX()) {
         markVisited();
      }
   }

   private void setFixedY(int newFixedY) {
      int oldTileY = tileY();
      fixedY = newFixedY;
      pixelY = newFixedY >> 10;
      if (oldTileY != tileY()) {
         markVisited();
      }
   }

   /**
    * Marks the visited area 3 columns and 4 rows either side of the actor's tile, clamped to the
    * map; at column 1 that is columns 0 to 4.
    */
   private final void markVisited() {
      int column = tileX();
      int row = tileY();
      GameCore.walkable[column][row] = true;
      int left = column - 3;
      if (left < 0) {
         left = 0;
      }

      int right = column + 3;
      if (right >= GameCore.mapWidth) {
         right = GameCore.mapWidth - 1;
      }

      int top = row - 4;
      if (top < 0) {
         top = 0;
      }

      int bottom = row + 4;
      if (bottom >= GameCore.mapHeight) {
         bottom = GameCore.mapHeight - 1;
      }

      for (int x = left; x <= right; x++) {
         for (int y = top; y <= bottom; y++) {
            GameCore.walkable[x][y] = true;
         }
      }
   }

   /**
    * Reads input once per frame, picks speed and direction for the current action, moves with
    * sliding, then updates the aim state.
    */
   private void updatePlayer() {
      // The dash (action 64) skips projectile hits.
      if (action != 64) {
         checkProjectileHits();
      }

      // While frozen by the jump effect, each frame with the action key held counts cooldown down
      // to break free early. Clearing keyState makes the key count again only when input reports
      // it anew.
      if (state > jumpMid && state <= jumpEnd && action == 3) {
         if (GameCanvas.isKeyHeld(32)) {
            cooldown--;
            if (cooldown <= 0) {
               setState(STATE_IDLE);
               setAction(0);
            }

            GameCanvas.keyState = 0;
         }

         return;
      }

      short speed = 0;
      int dirX = 0;
      int dirY = 0;
      switch (action) {
         // The knockback speed decays linearly over timings[59] (see the step below). When it ends
         // the player resumes death, the frozen pose, the hit pose or idle.
         case 2:
            speed = speedTable[8][0];
            dirX = -(homeX - pixelX);
            dirY = -(homeY - pixelY);
            if (stateTime >= timings[59]) {
               if (state == STATE_DYING) {
                  setAction(1);
                  break;
               }

               if (state > jumpMid && state <= jumpEnd) {
                  setAction(3);
                  break;
               }

               if (state > hitMid && state <= hitEnd) {
                  setAction(4);
                  break;
               }

               setAction(0);
            }
            break;
         case 3:
         case 4:
            break;
         case 56:
         case 57:
         case 66:
            if (isAnimationDone()) {
               chargeTimer = 0;
               // The shot fires when the animation ends, aimed 10 px above the target's feet.
               // Without a target, only the auto mode (settings[0] is 1) fires 24 px ahead along
               // the facing. A shot spends one ammo and switches weapon when that counter is
               // empty.
               if (action == 57) {
                  int shotY = pixelY - 10;
                  boolean fired = false;
                  if (pendingTarget != null) {
                     if (spawnProjectile(this, 0, inventory[6] - 5, pixelX, shotY, pendingTarget.pixelX, pendingTarget.pixelY - 10)) {
                        fired = true;
                     }
                  } else if (GameCanvas.settings[0] == 1 && spawnProjectile(
                        this,
                        0,
                        inventory[6] - 5,
                        pixelX,
                        shotY,
                        pixelX + (facing == 3 ? -24 : (facing == 1 ? 24 : 0)),
                        shotY + (facing == 0 ? -24 : (facing == 2 ? 24 : 0))
                     )) {
                     fired = true;
                  }

                  if (fired) {
                     counters[inventory[6]]--;
                     if (!hasAmmo()) {
                        nextWeapon();
                     }
                  }
               }

               setAction(0);
            }
            break;
         case 65:
            // Action 65 lasts one frame; setAction(66) plays the release sound and vibration.
            setAction(66);
            break;
         case 68:
            // Each pickup animation pops the next chest item until the stack is empty.
            if (isAnimationDone()) {
               if (itemCount < 1) {
                  setHeldItem(-1);
                  setAction(0);
                  break;
               }

               setAction(68);
            }
            break;
         case 69:
            if (isAnimationDone()) {
               setHeldItem(-1);
               setAction(0);
            }
            break;
         case 70:
            if (isAnimationDone()) {
               setAction(0);
            }
            break;
         default:
            if (!isPlayerBusy()) {
               checkTimedEventHit();
            }

            // A charged hold (action 67) releases into action 65 once the key is let go.
            if (action == 67) {
               if (!GameCanvas.isKeyHeld(32)) {
                  setAction(65);
               }
               break;
            }

            if (state < STATE_IDLE) {
               return;
            }

            checkMarkers();
            if (action == 70) {
               break;
            }

            targetIndex = -1;
            // Messages of type 7 to 31 close with the action key, but only 500 ms after the last
            // interaction so the opening press does not close them.
            if (GameCore.messageType >= 7 && GameCore.messageType <= 31) {
               if (GameCanvas.isKeyHeld(32) && System.currentTimeMillis() >= lastHitTime + 500L) {
                  lastHitTime = 0L;
                  GameCanvas.keyState = 0;
                  GameCore.messageType = -1;
                  GameCore.messageTimer = 0;
                  return;
               }
            } else if (findNearbyNpc()) {
               if (GameCanvas.isKeyHeld(32)) {
                  interactWithNpc();
                  GameCanvas.keyState = 0;
                  return;
               }
            } else if (tryPickup()) {
               return;
            }

            // In auto mode the weapon key toggles between the melee entry inventory[5] and the
            // ranged slot; otherwise it steps to the next ranged weapon with ammo.
            if (GameCanvas.consumeKey(256)) {
               if (GameCanvas.settings[0] == 1) {
                  if (inventory[4] == inventory[5]) {
                     if (ownsAnyWeapon()) {
                        inventory[4] = inventory[6];
                     }
                  } else {
                     inventory[4] = inventory[5];
                  }
               } else {
                  nextWeapon();
               }
            }

            switch (action) {
               case 64:
                  // The dash moves at speedTable[8][2] along the facing. Afterwards a held
                  // direction goes straight into running, because holdTimer is preset to the run
                  // delay.
                  speed = speedTable[8][2];
                  switch (facing) {
                     case 0:
                        dirY = -10;
                        break;
                     case 1:
                        dirX = 10;
                        break;
                     case 2:
                        dirY = 10;
                        break;
                     case 3:
                        dirX = -10;
                        break;
                     default:
                        break;
                  }

                  if (isAnimationDone()) {
                     if (!GameCanvas.isKeyHeld(8) && !GameCanvas.isKeyHeld(16) && !GameCanvas.isKeyHeld(2) && !GameCanvas.isKeyHeld(4)) {
                        setAction(0);
                     } else {
                        holdTimer = timings[0];
                        setAction(16);
                     }
                  }
                  break;
               default:
                  int previousDirection = holdDirection;
                  // A vertical key overrides the horizontal one in holdDirection, though both axes
                  // still set their direction.
                  if (GameCanvas.isKeyHeld(8)) {
                     dirX = 10;
                     holdDirection = 8;
                  } else if (GameCanvas.isKeyHeld(16)) {
                     dirX = -10;
                     holdDirection = 16;
                  }

                  if (GameCanvas.isKeyHeld(2)) {
                     dirY = -10;
                     holdDirection = 2;
                  } else if (GameCanvas.isKeyHeld(4)) {
                     dirY = 10;
                     holdDirection = 4;
                  }

                  // On release, repeatTimer opens the double-tap window; after timings[2] it
                  // closes and the last tap is forgotten.
                  if (GameCanvas.keyState == 0) {
                     if (holdDirection != 0) {
                        holdDirection = 0;
                     }

                     if (previousDirection != 0) {
                        repeatTimer = 1;
                        setAction(0);
                     }

                     if (repeatTimer > 0) {
                        repeatTimer += GameCore.frameDelta;
                        if (repeatTimer >= timings[2]) {
                           lastDirection = 0;
                           holdDirection = 0;
                           repeatTimer = 0;
                        }
                     }
                  } else if (dirX != 0 || dirY != 0) {
                     if (previousDirection == 0) {
                        // Second tap in the same direction starts a dash.
                        if (holdDirection == lastDirection) {
                           // For example, tap right, release, then tap right again within
                           // timings[2]: the new press matches lastDirection and the dash begins.
                           setAction(64);
                           break;
                        }

                        lastDirection = holdDirection;
                     } else if (holdDirection == previousDirection) {
                        repeatTimer += GameCore.frameDelta;
                     } else if (repeatTimer != 0) {
                        repeatTimer = 0;
                     }
                  }

                  if (dirX == 0 && dirY == 0) {
                     velY = 0;
                     velX = 0;
                     if (holdResetTimer != 0) {
                        holdResetTimer -= GameCore.frameDelta;
                        if (holdResetTimer == 0 || holdResetTimer < 0) {
                           prevHoldDirection = 0;
                           holdTimer = 0;
                           holdDirection = 0;
                           holdResetTimer = 0;
                        }
                     }
                  } else {
                     // Holding the same direction for timings[0] switches to run speed;
                     // holdResetTimer then keeps the run for timings[1] after release.
                     if (previousDirection >= 2 && previousDirection <= 16) {
                        if (holdTimer >= timings[0]) {
                           speed = speedTable[8][1];
                           if (prevHoldDirection < timings[0]) {
                              holdResetTimer = timings[1];
                              prevHoldDirection = holdTimer;
                           }
                        } else {
                           prevHoldDirection = holdTimer;
                           holdTimer += GameCore.frameDelta;
                        }
                     }

                     if (speed != speedTable[8][1]) {
                        speed = speedTable[0][0];
                     }

                     faceDirection4(dirX, dirY);
                     if (action != 16) {
                        setAction(16);
                     } else {
                        setDirectionalAnimation(3, 3);
                     }
                  }

                  // Holding the action key charges; past timings[3] it becomes the charged action
                  // 67.
                  if (GameCanvas.isKeyHeld(32)) {
                     if (!GameCore.isSpecialMode()) {
                        chargeTimer += GameCore.frameDelta;
                        if (chargeTimer > timings[3]) {
                           setAction(67);
                        }

                        lastDirection = 0;
                     }

                     holdDirection = 32;
                     break;
                  }

                  // On release after charging, the player shoots when aiming with ammo (manual
                  // mode locked on, or auto mode with a ranged weapon selected). Otherwise it
                  // swings melee action 56.
                  if (chargeTimer > 0 && !GameCore.isSpecialMode()) {
                     if (GameCanvas.settings[0] == 0 && targetMode == 2 || GameCanvas.settings[0] == 1 && isRangedSelected()) {
                        if (hasAmmo()) {
                           if (targetMode == 2) {
                              faceDirection8((cursorX >> 10) - pixelX, (cursorY >> 10) - pixelY - 10);
                           } else {
                              facing = facing4();
                           }

                           setAction(57);
                           pendingTarget = hoverTarget;
                        }
                     } else {
                        setAction(56);
                     }
                  }
                  break;
            }
            break;
      }

      // The step is halved while slowed. During knockback it shrinks by stateTime / timings[59],
      // reaching 0 when the push ends.
      if (speed != 0) {
         int step = speed * GameCore.frameDelta;
         if (state > walkEnd && state <= runEnd) {
            step >>= 1;
         }

         int[] vector = GameCanvas.computeVector(dirX, dirY, step - (action == 2 ? step * stateTime / timings[59] : 0));
         velX = vector[0] >> 10;
         velY = vector[1] >> 10;
         moveWithSliding(step);
      }

      // Aiming runs only while the current ranged weapon has ammo and the mode allows it;
      // otherwise aiming is switched off.
      if (hasAmmo() && (GameCanvas.settings[0] == 0 || GameCanvas.settings[0] == 1 && isRangedSelected())) {
         updateTargeting();
         return;
      }

      if (targetMode != -1) {
         setTargetMode(-1);
      }
   }

   /**
    * Starts a story scene and drops walking, dashing or swinging poses so the player waits idle.
    */
   public final void showStory(int textId) {
      GameCore.startScene(textId);
      if (action == 64
         || action == 16
         || player.action >= 16 && player.action <= 16
         || player.action >= 56 && player.action <= 56) {
         player.setAction(0);
      }
   }

   /**
    * Talking clears the attention flag params[14]. The first talk shows story text 164 plus
    * params[13] and marks the NPC talked to. Later talks give the gift once (saving the level and
    * the game) or open shop params[16].
    */
   private final void interactWithNpc() {
      Actor npc = actors[targetIndex];
      if (npc.params[14] == 1) {
         npc.params[14] = 0;
      }

      if (npc.params[15] == 0) {
         if (npc.params[13] != -1) {
            showStory(164 + npc.params[13]);
         }

         npc.params[15] = 1;
         return;
      }

      if (npc.params[15] == 1 || npc.params[13] == -1) {
         if (npc.subType == 4) {
            if (npc.params[16] == 0) {
               setHeldItem(128);
               setAction(69);
               npc.params[16] = 1;
               if (npc.params[14] == 1) {
                  npc.params[14] = 0;
               }

               GameCore.saveLevelState(true);
               GameCanvas.saveGame(false);
            }
         } else if (npc.subType == 5 && npc.params[16] != -1) {
            GameCore.shopIndex = npc.params[16];
            GameCore.setState(20);
            if (npc.params[14] == 1) {
               npc.params[14] = 0;
            }
         }
      }
   }

   /**
    * Animations 33 to 35 are the item poses from actions 68 to 70; while they play, AI, status
    * effects and shots pause.
    */
   public static final boolean isPlayerBusy() {
      return player.animation >= 33 && player.animation <= 35;
   }

   public static final void setHeldItem(int item) {
      lastHeldItem = heldItem;
      heldItem = item;
   }

   /**
    * Only straight moves blocked by a wall (codes 1 to 4) try to slide. Actor or view-edge blocks
    * stop the move.
    */
   private void moveWithSliding(int step) {
      int blocked = tryMove(fixedX + velX, fixedY + velY);
      if ((velX == 0 || velY == 0) && blocked >= 1 && blocked <= 4) {
         boolean horizontalBlock = blocked == 1 || blocked == 2;
         boolean negativeSide = blocked == 1 || blocked == 3;

         // Probe around the corner and slide along the wall if there is room.
         for (int probe = 0; probe < 4; probe++) {
            // Probes 12 px past the blocked side, near offsets (5 or 8 px) on both sides first,
            // then 12 px. Moving right into a wall with free space at (x + 12, y - 5) slides up at
            // a quarter of the step.
            boolean firstSide = (probe & 1) == 0;
            boolean nearOffset = (probe & 2) == 0;
            int probeX;
            int probeY;
            if (horizontalBlock) {
               probeX = pixelX + (negativeSide ? -12 : 12);
               probeY = pixelY + (firstSide ? -(nearOffset ? 5 : 12) : (nearOffset ? 5 : 12));
            } else {
               probeX = pixelX + (firstSide ? -(nearOffset ? 8 : 12) : (nearOffset ? 8 : 12));
               probeY = pixelY + (negativeSide ? -12 : 12);
            }

            if (probeX >= 0
               && probeX < GameCore.mapPixelWidth
               && probeY >= 0
               && probeY < GameCore.mapPixelHeight
               && tileCollisionAt(probeX, probeY) == 0) {
               if (horizontalBlock) {
                  velX = 0;
                  velY = (firstSide ? -step : step) >> 2;
               } else {
                  velX = (firstSide ? -step : step) >> 2;
                  velY = 0;
               }

               tryMove(fixedX + velX, fixedY + velY);
               return;
            }
         }
      }
   }

   public static final boolean isRangedSelected() {
      return inventory[4] >= 5 && inventory[4] <= 9;
   }

   private static boolean hasAmmo() {
      return counters[inventory[6]] > 0;
   }

   /**
    * A counter of -1 means the weapon is not owned; 0 means owned but empty.
    */
   private static boolean ownsWeapon(int slot) {
      return counters[slot] >= 0;
   }

   /**
    * Steps the ranged slot through 5..9 at most five times; when no weapon has ammo the slot ends
    * back where it started and false is returned.
    */
   public static final boolean nextWeapon() {
      for (int attempt = 0; attempt < 5; attempt++) {
         inventory[6]++;
         if (inventory[6] > 9) {
            inventory[6] = 5;
         }

         if (hasAmmo()) {
            return true;
         }
      }

      return false;
   }

   private static boolean ownsAnyWeapon() {
      for (int offset = 0; offset < 5; offset++) {
         if (ownsWeapon(5 + offset)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Damage of 2 or more is halved at 15 collections, rounding toward more damage: -3 >> 1 is -2.
    * Armour absorbs damage first; with armour 2 and -5 damage, the -3 overflow is passed back in
    * and hits health. Healing is capped at twice the heart count.
    */
   public static final void changePlayerHealth(int delta) {
      if (delta < -1 && counters[11] >= 15) {
         delta >>= 1;
      }

      if (inventory[3] > 0 && delta < 0) {
         inventory[3] += delta;
         if (inventory[3] < 0) {
            changePlayerHealth(inventory[3]);
            inventory[3] = 0;
         }
      } else {
         player.health += delta;
         if (player.health > inventory[0] << 1) {
            player.health = (byte)(inventory[0] << 1);
         }
      }
   }

   /**
    * Returns false only when this actor dies or, for a pooled shot, when an arrow reflects it. The
    * player ignores arrows, enemies only take arrows, and lobbed shots hit only once they explode.
    */
   private boolean checkProjectileHits() {
      if (pool == null) {
         return true;
      }

      int centerY = pixelY - 10;

      for (int index = 0; index < pool.length; index++) {
         Actor shot = pool[index];
         if (shot.state != STATE_INACTIVE && shot.visible) {
            boolean inFlight = shot.action == 160 || shot.action == 161;
            if (shot.type != 2 || !inFlight) {
               if (group == 0) {
                  if (type == 0) {
                     if (shot.type == 0) {
                        continue;
                     }
                  } else if (shot.type != 0) {
                     continue;
                  }
               } else if (group == 2 && (type != 5 || subType != 1 || shot.type != 0)) {
                  continue;
               }

               // Hit radius by threshold index: in flight, arrows use 21, type 5 subType 2 uses 31
               // and others 26; exploding arrows use 22 and others 27. Distance is taken from a
               // point 10 px above the feet.
               int rangeIndex = inFlight
                  ? (shot.type == 0 ? 21 : (shot.type == 5 && shot.subType == 2 ? 31 : 26))
                  : (shot.type == 0 ? 22 : 27);
               if (distanceWithin(Math.abs(shot.pixelX - pixelX) + Math.abs(shot.pixelY - centerY), rangeIndex)) {
                  if (group == 0) {
                     if (type == 7) {
                        switch (subType) {
                           case 0:
                           case 1:
                              // Armored bosses destroy shots unless stunned. The last two bosses
                              // destroy them while shielded and let them pass in actions 101, 102
                              // and 146.
                              if (state > jumpMid && state <= jumpEnd || state > hitMid && state <= hitEnd) {
                                 break;
                              }

                              shot.setState(STATE_INACTIVE);
                              continue;
                           case 5:
                           case 6:
                              if (action != 101 && action != 102 && action != 146) {
                                 if (params[14] > -1) {
                                    shot.setState(STATE_INACTIVE);
                                    continue;
                                 }
                                 break;
                              }
                              continue;
                           default:
                              break;
                        }
                     }

                     if (hitByProjectile(shot)) {
                        if (inFlight) {
                           shot.setState(STATE_INACTIVE);
                        }

                        return health > 0;
                     }
                  } else if (group == 2) {
                     shot.setState(STATE_INACTIVE);
                     reflect();
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Dying actors, type 6 actors, the flying boss in its fly-out actions, and the final boss
    * outside action 148 cannot be hit. Neither can actors in hiding or intro actions 25, 150 and
    * 151.
    */
   private final boolean canBeHit() {
      if (state < STATE_IDLE) {
         return false;
      }

      switch (type) {
         case 6:
            return false;
         case 7:
            switch (subType) {
               case 2:
                  if (action >= 37 && action <= 40) {
                     return false;
                  }
                  break;
               case 6:
                  if (action != 148) {
                     return false;
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      switch (action) {
         case 25:
         case 150:
         case 151:
            return false;
         default:
            return true;
      }
   }

   private static boolean isUntargetableAction(int actionId) {
      return actionId == 78 || actionId == 25 || actionId == 132 || actionId == 58;
   }

   /**
    * Returns true when update should apply this frame's velocity. A false return skips movement,
    * for example after a projectile hit or at the end of certain actions.
    */
   private final boolean updateAi() {
      int toPlayerX = player.pixelX - pixelX;
      int toPlayerY = player.pixelY - pixelY;
      distanceToTarget = Math.abs(toPlayerX) + Math.abs(toPlayerY);
      if (canBeHit()) {
         boolean targeted = false;
         // Visible targetable enemies compete for the aim cursor, take melee hits and then
         // projectile hits; if the melee check kills them, the rest of the AI is skipped.
         if (visible && !isUntargetableAction(action)) {
            if (hasAmmo() && (GameCanvas.settings[0] == 0 || GameCanvas.settings[0] == 1 && isRangedSelected())) {
               targeted = true;
               considerAsTarget();
            } else if (hoverTarget == this) {
               hoverTarget = null;
            }

            if (stunTimer == 0 && !checkMeleeHit()) {
               return true;
            }

            if (!checkProjectileHits()) {
               return false;
            }
         }

         if (!targeted && hoverTarget == this) {
            hoverTarget = null;
         }

         // The jump and hit effects freeze the AI except while a knockback runs.
         if (action != 2 && (state > jumpMid && state <= jumpEnd || state > hitMid && state <= hitEnd)) {
            return true;
         }
      }

      // The player can be hurt only when alive, not invulnerable, not held and not in an item
      // pose.
      boolean playerHittable = player.state >= STATE_IDLE
         && player.stunTimer == 0
         && (player.state <= restStart || player.state > restExtendEnd)
         && !isPlayerBusy();
      if (action >= 0 && action <= 6) {
         switch (action) {
            case 0:
               // Idle waits timings[5] or until the player comes within thresholds[17], then
               // replays the current sequence step.
               if (stateTime <= timings[5] && !withinRange(17)) {
                  break;
               }

               jumpToStep(actionStep);
               break;
            case 2:
               int awayX = -(homeX - pixelX);
               int awayY = -(homeY - pixelY);
               short knockSpeed = speedTable[8][0];
               int[] knockVector = GameCanvas.computeVector(
                  awayX, awayY, (knockSpeed - knockSpeed * stateTime / timings[59]) * (GameCore.frameDelta >> (state > walkEnd && state <= runEnd ? 1 : 0))
               );
               velX = knockVector[0] >> 10;
               velY = knockVector[1] >> 10;
               if (stateTime >= timings[59]) {
                  if (state == STATE_DYING) {
                     setAction(1);
                     return false;
                  }

                  if (state > jumpMid && state <= jumpEnd) {
                     setAction(3);
                     break;
                  }

                  if (state > hitMid && state <= hitEnd) {
                     setAction(4);
                     break;
                  }

                  rewindSequence(1);
               }
               break;
            case 6:
               if (stateTime >= timings[8]) {
                  nextAction();
               }
               break;
            default:
               break;
         }
      } else if (action >= 16 && action <= 42) {
         // Fly-through actions move the actor in a straight line until it passes the camera edge
         // plus a margin (18 px across, 32 px vertically). Actions 33 to 36 also hurt the player
         // on contact.
         if (action >= 33 && action <= 40) {
            boolean horizontal = facing == 1 || facing == 3;
            int position = horizontal ? fixedX : fixedY;
            int flySpeed = speedTable[8][14] * GameCore.frameDelta >> (state > walkEnd && state <= runEnd ? 1 : 0);
            switch (facing) {
               case 0:
                  if (position < GameCore.cameraY - 32) {
                     nextAction();
                     break;
                  }

                  velY = -flySpeed;
                  break;
               case 1:
                  if (position > GameCore.cameraX + GameCanvas.screenWidth + 18) {
                     nextAction();
                     break;
                  }

                  velX = flySpeed;
                  break;
               case 2:
                  if (position > GameCore.cameraY + GameCanvas.screenHeight + 32) {
                     nextAction();
                     break;
                  }

                  velY = flySpeed;
                  break;
               case 3:
                  if (position < GameCore.cameraX - 18) {
                     nextAction();
                     break;
                  }

                  velX = -flySpeed;
                  break;
               default:
                  break;
            }

            if (playerHittable && action >= 33 && action <= 36 && withinRange(25)) {
               player.takeHit(35, this);
            }
         } else {
            boolean advance = false;
            // Chase and approach actions offer the enemy to updateFocus.
            if (type != 7 && (isChaseAction(action) || action == 20)) {
               candidates[candidateCount] = this;
               candidateCount++;
            }

            switch (action) {
               case 30:
               case 31: {
                  // The direction to the player is scaled to degrees and compared with angleDeg8:
                  // action 30 checks the four cardinals, 31 all eight. Within 4 degrees of one the
                  // step advances; otherwise the actor circles at right angles.
                  int angle = GameCanvas.computeDirection(player.fixedX - fixedX, player.fixedY - fixedY) * 180 / 3217;
                  int bestDiff = 360;
                  int bestIndex = 0;
                  int count = action == 30 ? 4 : angleDeg8.length;

                  for (int index = 0; index < count; index++) {
                     int diff = Math.abs(angleDeg8[index] - angle);
                     if (diff > 180) {
                        diff = 360 - diff;
                     }

                     if (diff < bestDiff) {
                        bestDiff = diff;
                        bestIndex = index;
                     }
                  }

                  faceDirection8(toPlayerX, toPlayerY);
                  if (bestDiff < 4) {
                     if (action == 41) {
                        if (withinRange(15)) {
                           advance = true;
                           break;
                        }

                        int forward = angleDeg8[facing] - 90 + 360;
                        int step = speedTable[type][subType] * GameCore.frameDelta;
                        velX = GameCanvas.cos(forward) * step >> 10;
                        velY = GameCanvas.sin(forward) * step >> 10;
                        break;
                     }

                     advance = true;
                     break;
                  }

                  // Circle sideways towards the nearest aligned direction.
                  int heading = angleDeg8[bestIndex] + (bestIndex == 0 && angle > count - 1 || angle < angleDeg8[bestIndex] ? -90 : 90);
                  heading += 360;
                  velX = GameCanvas.cos(heading) * speedTable[type][subType] * GameCore.frameDelta >> 10;
                  velY = GameCanvas.sin(heading) * speedTable[type][subType] * GameCore.frameDelta >> 10;
                  break;
               }
               case 32: {
                  int heading = angleDeg8[facing] - 90 + 360;
                  // The charge speed comes from row 8, starting at index 3 for type 3 and 7
                  // otherwise. It ends after timings[9] or on contact, with attack ids chosen by
                  // type and subType.
                  int step = speedTable[8][subType + (type == 3 ? 3 : 7)] * GameCore.frameDelta;
                  velX = GameCanvas.cos(heading) * step >> 10;
                  velY = GameCanvas.sin(heading) * step >> 10;
                  if (stateTime > timings[9]) {
                     advance = true;
                     break;
                  }

                  if (playerHittable && withinRange(25)) {
                     player.takeHit(
                        type == 3
                           ? (subType == 1 ? 16 : 18)
                           : (type == 4 ? (subType == 0 ? 20 : (subType == 1 ? 21 : (subType == 2 ? 23 : 26))) : 35),
                        this
                     );
                     advance = true;
                  }
                  break;
               }
               // Moves straight along its facing until within thresholds[14] or past timings[21].
               case 41:
                  if (!withinRange(14) && stateTime <= timings[21]) {
                     int heading = angleDeg8[facing] - 90 + 360;
                     int step = speedTable[8][16] * GameCore.frameDelta;
                     velX = GameCanvas.cos(heading) * step >> 10;
                     velY = GameCanvas.sin(heading) * step >> 10;
                     break;
                  }

                  advance = true;
                  break;
               case 42: {
                  // The final boss sweeps vertically, facing away from the player, and is clamped
                  // between params[31] and params[32] below the camera top.
                  boolean playerAbove = player.pixelY < pixelY;
                  facing = playerAbove ? 2 : 0;
                  if (playerAbove) {
                     if (pixelY > GameCore.cameraY + params[32]) {
                        pixelY = GameCore.cameraY + params[32];
                        advance = true;
                     }
                  } else if (pixelY < GameCore.cameraY + params[31]) {
                     pixelY = GameCore.cameraY + params[31];
                     advance = true;
                  }

                  velX = 0;
                  velY = speedTable[type][subType] * (playerAbove ? 1 : -1) * GameCore.frameDelta;
                  break;
               }
               default: {
                  short moveSpeed = speedTable[type][subType];
                  if (action == 25) {
                     if (stateTime > timings[11]) {
                        jumpToStep(7);
                        return true;
                     }

                     moveSpeed = speedTable[8][type == 5 && subType == 1 ? 11 : 15];
                  }

                  // Default movement heads toward the player; fleeing actions 20 and 22 reverse
                  // the vector at double speed.
                  int[] vector = GameCanvas.computeVector(toPlayerX, toPlayerY, moveSpeed * (GameCore.frameDelta >> (state > walkEnd && state <= runEnd ? 1 : 0)));
                  faceDirection4(toPlayerX, toPlayerY);
                  velX = vector[0] >> 10;
                  velY = vector[1] >> 10;
                  if (isFleeing()) {
                     velX = -(velX << 1);
                     velY = -(velY << 1);
                  }

                  switch (type) {
                     case 2:
                        if (subType == 3) {
                           if (playerHittable && withinRange(24)) {
                              player.takeHit(14, this);
                           }

                           if (action == 23 && stateTime > timings[7]) {
                              restartSequence();
                           }
                        }
                        break;
                     case 4:
                        // Type 4 subTypes 2 and 3 only hurt on contact while they still carry
                        // extra health.
                        if (subType != 2 && subType != 3 || health <= subtypeStats[type][subType] || !playerHittable || !withinRange(24)) {
                           break;
                        }

                        player.takeHit(subType == 2 ? 24 : 27, this);
                        break;
                     case 6:
                        // The grabber vanishes when its lifetime runs out or when the player is
                        // already held by something else. On contact it puts the player into the
                        // hold and switches to carrying action 89.
                        if (stateTime > health) {
                           setAction(92);
                           return true;
                        }

                        if (playerHittable && withinRange(29)) {
                           player.setState(restExtendEnd);
                           setAction(89);
                           if (subType == 1 || subType == 3) {
                              phaseTimer = GameCore.frameDelta;
                           }

                           stateTime = 0;
                        } else if (player.state > restEnd && player.state <= restExtendEnd) {
                           setAction(92);
                           return true;
                        }

                        return true;
                     case 7:
                        switch (subType) {
                           case 0:
                           case 1:
                              if (player.state > restEnd && player.state <= restExtendEnd) {
                                 nextAction();
                              } else if (state == STATE_IDLE && withinRange(24) && playerHittable) {
                                 player.takeHit(subType == 0 ? 33 : 34, this);
                              }

                              return true;
                           case 3:
                              // Boss subType 3 breaks off its attack pattern after timings[20] and
                              // jumps back to step 3, the branch-picking action 96.
                              if (stateTime >= timings[20] && (actionStep == 6 || actionStep == 20 || actionStep == 12)) {
                                 jumpToStep(3);
                                 return false;
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     default:
                        break;
                  }

                  // Actions 17 to 29 wait on thresholds[action - 17]: action 18 uses index 1.
                  // Fleeing waits until beyond it, approaching until within it; 19 and 20 switch
                  // to each other or to 149 depending on ranges 2 and 3.
                  if (action >= 17 && action <= 29) {
                     if (isFleeing()) {
                        if (action == 20) {
                           if (beyondRange(3)) {
                              if (beyondRange(2)) {
                                 setAction(19);
                              } else {
                                 setAction(149);
                              }
                           }

                           return true;
                        }

                        if (beyondRange(action - 17) || action == 22 && stateTime >= timings[6]) {
                           advance = true;
                        }
                     } else {
                        if (action == 19) {
                           if (withinRange(2)) {
                              if (withinRange(3)) {
                                 setAction(20);
                              } else {
                                 setAction(149);
                              }
                           }

                           return true;
                        }

                        if (withinRange(action - 17)) {
                           if (action != 19) {
                              advance = true;
                              break;
                           }

                           setAction(149);
                        }
                     }
                  }
                  break;
               }
            }

            // A step that leads into an attack only advances for the focus target, so one regular
            // enemy attacks at a time.
            if (advance) {
               if (type == 7) {
                  nextAction();
               } else if (nextIsAttack()) {
                  if (focusTarget == this) {
                     nextAction();
                  }
               } else {
                  nextAction();
               }
            } else if (type != 7 && nextIsAttack() && focusTarget != this && (action != 20 || action != 19) && withinRange(3)) {
               if (this != focusTarget) {
                  setAction(20);
               } else if (beyondRange(2)) {
                  setAction(19);
               } else {
                  setAction(149);
               }
            }
         }
      } else if (action >= 56 && action <= 61) {
         if (type != 7 && (action == 56 || action == 57)) {
            candidates[candidateCount] = this;
            candidateCount++;
         }

         switch (action) {
            case 57: {
               if (isFinalBoss()) {
                  params[30] += GameCore.frameDelta;
                  pixelY = GameCore.cameraY + params[facing == 2 ? 31 : 32];
                  fixedY = pixelY << 10;
               }

               // The shot type follows the shooter's type: type 2 fires 1, type 3 fires 2
               // (lobbed), type 4 fires 3, type 5 fires 4, bosses fire 5. phaseTimer counts the
               // shots fired in this action.
               int shotType = type - 1 - (type == 7 ? 1 : 0);
               int shotSubType = type == 2
                  ? subType - 1
                  : (type == 3
                     ? 0
                     : (type == 4 ? (subType == 1 ? 0 : 1) : (type == 5 ? (subType == 0 ? 0 : 1) : (subType == 3 ? 0 : (subType == 5 ? 1 : 2)))));
               if (phaseTimer == 0) {
                  if (stateTime > sprite.durations[animation] >> 1) {
                     spawnProjectile(this, shotType, shotSubType, pixelX, pixelY + (facing == 2 ? 1 : -16), player.pixelX, player.pixelY - 16);
                     phaseTimer = 1;
                  }
               } else if (phaseTimer == 1
                  && (type == 5 || type == 7 && subType == 3)
                  && stateTime > (sprite.durations[animation] >> 1) + (sprite.durations[animation] >> 1)) {
                  spawnProjectile(this, shotType, shotSubType, pixelX, pixelY + (facing == 2 ? 1 : -16), player.pixelX, player.pixelY - 16);
                  phaseTimer = 2;
               }

               if (isAnimationDone()) {
                  nextAction();
               }
               break;
            }
            case 59:
               // Melee damage lands only in a window from half to three quarters of the animation:
               // for a duration of 400, at 200 up to 299.
               if (withinRange(30)
                  && stateTime >= sprite.durations[animation] >> 1
                  && stateTime < sprite.durations[animation] - (sprite.durations[animation] >> 2)
                  && playerHittable) {
                  player.takeHit(39, this);
               }

               if (isAnimationDone()) {
                  nextAction();
               }
               break;
            default:
               if (withinRange(24)
                  && player.action != 2
                  && stateTime >= sprite.durations[animation] >> 1
                  && stateTime < sprite.durations[animation] - (sprite.durations[animation] >> 2)
                  && playerHittable) {
                  player.takeHit(
                     action == 58
                        ? 28
                        : (
                           type == 2
                              ? (subType == 0 ? 10 : (subType == 1 ? 11 : (subType == 2 ? 12 : 13)))
                              : (type == 3 ? (subType == 0 ? 15 : 17) : (type == 4 ? (subType == 2 ? 22 : 25) : (subType == 1 ? 28 : 29)))
                        ),
                     this
                  );
               }

               if (isAnimationDone()) {
                  nextAction();
               }
               break;
         }
      } else if (action >= 76 && action <= 83) {
         switch (action) {
            case 76:
               if (stateTime > timings[10]) {
                  nextAction();
               }
               break;
            case 77:
               if (isAnimationDone()) {
                  nextAction();
               }
               break;
            case 78:
            case 79:
               if (isAnimationDone()) {
                  nextAction();
               }
               break;
            case 80:
               // Action 80 is a fuse of timings[13]; 81 hurts nearby players during its first
               // timings[14] and then turns the actor inactive.
               if (stateTime > timings[13]) {
                  nextAction();
               }
               break;
            case 81:
               if (isAnimationDone()) {
                  setState(STATE_INACTIVE);
                  break;
               }

               if (stateTime < timings[14] && playerHittable && withinRange(28)) {
                  player.takeHit(30, this);
               }
               break;
            case 82:
               if (isAnimationDone()) {
                  if (isFinalBoss()) {
                     nextAction();
                     break;
                  }

                  restartSequence();
                  break;
               }

               // The entrance stomp pushes overlapping actors away. The final boss uses a larger
               // box and also damages the player, or other actors while stunned.
               for (int index = 0; index < actors.length; index++) {
                  Actor other = actors[index];
                  if (other != this
                     && (other == player || other.type >= 2 && other.type <= 7)
                     && other.state != STATE_INACTIVE
                     && (other.type != 7 || other.subType != 5)) {
                     int reachX = isFinalBoss() ? 32 : 10;
                     if (pixelX + reachX >= other.pixelX - reachX && pixelX - reachX <= other.pixelX + reachX) {
                        int reachY = isFinalBoss() ? 20 : 10;
                        if (pixelY + reachY >= other.pixelY - reachY && pixelY - reachY <= other.pixelY + reachY) {
                           if (isFinalBoss() && (other == player && playerHittable || other != player && stunTimer > 0)) {
                              other.takeHit(40, this);
                           }

                           other.knockBack(pixelX, pixelY);
                        }
                     }
                  }
               }
               break;
            case 83:
               if (isAnimationDone()) {
                  if (isFinalBoss()) {
                     nextAction();
                     break;
                  }

                  setState(STATE_INACTIVE);
               }
               break;
            default:
               break;
         }
      } else if (action >= 88 && action <= 92) {
         switch (action) {
            case 88:
            case 89: {
               // Grabbers wander: random nudges are added to the velocity, then it is rescaled to
               // their speed.
               velX += GameCanvas.randomInt(-6144, 6144) >> 6;
               velY += GameCanvas.randomInt(-6144, 6144) >> 6;
               int[] vector = GameCanvas.computeVector(velX, velY, speedTable[type][subType] * GameCore.frameDelta);
               velX = vector[0] >> 10;
               velY = vector[1] >> 10;
               break;
            }
            case 90:
               break;
            case 91:
               if (isAnimationDone()) {
                  if (params != null && params.length == 3) {
                     setState(deathEnd);
                     return false;
                  }

                  setAction(17);
                  return false;
               }

               return true;
            case 92:
               if (isAnimationDone()) {
                  setState(STATE_INACTIVE);
               }

               return true;
            default:
               return true;
         }

         Actor captive = player;
         if (action == 90) {
            if (params[1] == 0) {
               // Orbit around the centre point, with the partner mirrored on the other side.
               int angle = GameCanvas.computeDirection(fixedX - homeX, fixedY - homeY) + 1608;
               // The angle is advanced a quarter turn from the radius direction so the step is
               // tangent. The position is then renormalised to 72 px from the centre.
               fixedX += GameCanvas.cos(angle * 180 / 3217) * endX * GameCore.frameDelta >> 9;
               fixedY += GameCanvas.sin(angle * 180 / 3217) * endY * GameCore.frameDelta >> 9;
               int[] offset = GameCanvas.computeVector(fixedX - homeX >> 10, fixedY - homeY >> 10, 72);
               setFixedPosition(homeX + offset[0], homeY + offset[1]);
               actors[params[2] + 2].setFixedPosition(homeX - offset[0], homeY - offset[1]);
            }

            if (animation == 2) {
               if (isAnimationDone()) {
                  setState(STATE_INACTIVE);
               }

               return false;
            }

            // When the centre actor dies the orbiting actor plays its vanish animation.
            if (actors[params[2]].state < STATE_IDLE) {
               System.out.println("bbb");
               setAnimation(2);
               return false;
            }

            // State deathEnd means the pair is hunting. The first victim in reach of
            // thresholds[29] that is free to grab becomes the captive, and the state records
            // whether it was the player or the centre actor.
            if (state == deathEnd) {
               for (int attempt = 0; attempt < 2; attempt++) {
                  Actor victim = attempt == 0 ? player : actors[params[2]];
                  if (playerHittable || victim != player) {
                     distanceToTarget = Math.abs(victim.pixelX - pixelX) + Math.abs(victim.pixelY - pixelY);
                     if (victim.stunTimer == 0
                        && withinRange(29)
                        && (victim.state <= restEnd || victim.state > restExtendEnd)
                        && (victim.state <= hitMid || victim.state > hitEnd)
                        && (victim.state <= jumpMid || victim.state > jumpEnd)) {
                        victim.setState(restExtendEnd);
                        if (subType == 1 || subType == 3) {
                           phaseTimer = GameCore.frameDelta;
                        }

                        stateTime = 0;
                        setState(victim.type == 0 ? holdPlayerState : holdAllyState);
                        return false;
                     }
                  }
               }

               return false;
            }

            if (state == holdAllyState) {
               captive = actors[params[2]];
            }
         }

         if (action == 88) {
            if (animation == 2) {
               if (isAnimationDone()) {
                  setState(STATE_INACTIVE);
               }

               return true;
            }

            if (stateTime > health) {
               setAnimation(2);
               return true;
            }

            if (player.state <= restStart || player.state > restExtendEnd) {
               setAction(17);
            }
         } else {
            // The captive is carried at the grabber's position. A player whose hold has counted
            // down into the lower band is released as soon as the spot is free.
            captive.setFixedPosition(fixedX, fixedY);
            if (captive.type == 0) {
               if (captive.state > restStart && captive.state <= restEnd) {
                  if (!captive.isBlocked()) {
                     captive.setState(STATE_IDLE);
                     captive.stunTimer = timings[37];
                     if (action == 90) {
                        setState(deathEnd);
                     } else {
                        setAction(92);
                     }

                     return false;
                  }

                  return true;
               }

               // Mashing the action key shortens the hold.
               if (GameCanvas.isKeyHeld(32)) {
                  captive.state--;
                  GameCanvas.keyState = 0;
               }
            }

            // Draining grabbers damage the captive every timings[16] or timings[17] while it is
            // not invulnerable.
            if ((subType == 1 || subType == 3) && captive.stunTimer == 0) {
               phaseTimer += GameCore.frameDelta;
               boolean fastDrain = subType == 1;
               if (fastDrain && phaseTimer >= timings[16] || !fastDrain && phaseTimer >= timings[17]) {
                  captive.applyDamage(attackTable[0][fastDrain ? 31 : 32], true);
                  phaseTimer = 0;
               }
            }

            // After the grabber's lifetime the captive is dropped with the jump or hit effect.
            if (captive.state > restEnd && captive.state <= restExtendEnd && stateTime > health && !captive.isBlocked()) {
               captive.stunTimer = 0;
               captive.setState(subType == 2 ? jumpEnd : hitEnd);
               if (action == 90) {
                  setState(deathEnd);
               } else {
                  setAction(92);
               }
            }
         }

         if (action == 90) {
            return false;
         }
      } else if (action >= 96 && action <= 107) {
         switch (action) {
            case 97:
               if (isAnimationDone()) {
                  nextAction();
               }
               break;
            case 103:
               if (isAnimationDone()) {
                  transformBoss();
               }
               break;
            case 104:
            case 106:
               if (isAnimationDone()) {
                  if (action == 104) {
                     params[14] = 3;
                  }

                  nextAction();
               }
               break;
            case 107: {
               // The final boss tracks the player horizontally at the sweep edge until aligned
               // within 12 px. If timings[22] runs out first, params[30] sends it to step 10.
               boolean playerLeft = player.fixedX < fixedX;
               velX = speedTable[8][17] * (playerLeft ? -1 : 1) * GameCore.frameDelta;
               setPosition(fixedX + velX >> 10, GameCore.cameraY + params[facing == 2 ? 31 : 32]);
               if (pixelX > player.pixelX - 12 && pixelX <= player.pixelX + 12) {
                  nextAction();
                  break;
               }

               params[30] += GameCore.frameDelta;
               if (params[30] >= timings[22]) {
                  jumpToStep(10);
                  break;
               }

               setDirectionalAnimation(facing == 2 ? 51 : 50, 2);
               break;
            }
            default:
               faceDirection4(toPlayerX, toPlayerY);
               if (isAnimationDone()) {
                  nextAction();
               }
               break;
         }
      } else if (action >= 128 && action <= 148) {
         // Actions 128 to 148 wait phaseTimer (timings[38 + action - 128]). The fly-through waits
         // 134 to 137 then jump to a random fly-in step other than the one just used.
         if (stateTime >= phaseTimer) {
            if (action >= 134 && action <= 137) {
               int currentStep = action == 134 ? 8 : (action == 135 ? 4 : (action == 136 ? 16 : 12));
               int[] steps = new int[]{4, 8, 12, 16};

               int nextStep;
               while ((nextStep = pickRandom(steps)) == currentStep) {
               }

               jumpToStep(nextStep);
            } else {
               nextAction();
            }
         }
      } else {
         switch (action) {
            case 149:
               // Action 149 holds an enemy until it gains focus or its range to the player
               // changes.
               if (type != 7 && nextIsAttack()) {
                  candidates[candidateCount] = this;
                  candidateCount++;
                  if (focusTarget == this) {
                     jumpToStep(actionStep);
                     return true;
                  }

                  if (withinRange(3)) {
                     setAction(20);
                     return true;
                  }

                  if (beyondRange(2)) {
                     setAction(19);
                     return true;
                  }
               }

               return true;
            case 150:
               // The first visible boss to reach this claims bossActor, plays the alarm and locks
               // the arena.
               if (bossActor == null && visible) {
                  bossActor = this;
                  GameCanvas.playSound(8, false);
                  lockBossArena();
                  break;
               }

               return true;
            case 151:
               if (GameCore.cameraFollowing) {
                  break;
               }

               return true;
            case 152:
               if (isOnScreen()) {
                  if (type == 6) {
                     setAction(91);
                     return true;
                  }

                  nextAction();
               }

               return true;
            case 153:
               if (player.state > restEnd && player.state <= restExtendEnd) {
                  return true;
               }
               break;
            default:
               return true;
         }

         nextAction();
      }

      return true;
   }

   /**
    * Returns the next entry, wrapping to entry 0 at the end, or -1 for an empty sequence.
    */
   private int nextSequenceAction() {
      int[] sequence = actionSequences[type][subType];
      if (sequence.length == 0) {
         return -1;
      }

      if (actionStep + 1 >= sequence.length) {
         return sequence[0];
      }

      return sequence[actionStep + 1];
   }

   private static boolean isChaseAction(int actionId) {
      return actionId == 30 || actionId == 31 || actionId == 23;
   }

   private boolean nextIsAttack() {
      int next = nextSequenceAction();
      // Actions 6, 32 and 56 count as attacks for the focus rule.
      return next == 6 || next == 32 || next == 56;
   }

   private boolean isFleeing() {
      return action == 22 || action == 20;
   }

   private boolean isFinalBoss() {
      return type == 7 && subType == 6;
   }

   /**
    * The arena is centred on params[12] and params[13]; an axis with -128 spans the whole map. The
    * camera pans back to the player when the current view pokes outside the new bounds.
    */
   private final void lockBossArena() {
      short rangeX = rangeTable[0][subType];
      short rangeY = rangeTable[1][subType];
      GameCore.setCameraBounds(
         rangeX == -128 ? 0 : params[12] - rangeX,
         rangeY == -128 ? 0 : params[13] - rangeY,
         rangeX == -128 ? GameCore.mapPixelWidth : params[12] + rangeX,
         rangeY == -128 ? GameCore.mapPixelHeight : params[13] + rangeY
      );
      if (GameCore.scrollMinX > GameCore.cameraX
         || GameCore.scrollMinY > GameCore.cameraY
         || GameCore.scrollMaxX < GameCore.cameraX + GameCanvas.screenWidth
         || GameCore.scrollMaxY < GameCore.cameraY + GameCanvas.screenHeight) {
         GameCore.moveCamera(player.pixelX - GameCanvas.centerX, player.pixelY - GameCanvas.centerY, timings[62]);
      }
   }

   /**
    * A boss becomes the final boss (subType 6) with full health and the final sprite, then starts
    * at step 3 of the new sequence.
    */
   private final void transformBoss() {
      setState(STATE_IDLE);
      subType = 6;
      health = subtypeStats[type][subType];
      sprite = GameCore.sprites[5];
      lockBossArena();
      jumpToStep(3);
      GameCanvas.vibrate(500);
   }

   /**
    * Mode -1 and 0 set an idle pose (mode -1 only before the sequences exist). Modes 2 and 3
    * choose the walking animation and mode 3 records the start point and facing. Setting params[3]
    * to 1 arms the script for runScript.
    */
   public final void setScriptMode(int mode) {
      switch (mode) {
         case -1:
            if (actionSequences == null) {
               if (type == 6) {
                  setAnimation(0);
                  break;
               }

               setDirectionalAnimation(0, 3);
            }
            break;
         case 0:
            if (type == 6) {
               setAnimation(0);
               break;
            }

            setDirectionalAnimation(0, 3);
            break;
         case 2:
            params[5] = isFinalBoss() ? 43 : 3;
            params[6] = type == 7 && subType == 4 ? 4 : 3;
            break;
         case 3:
            params[5] = isFinalBoss() ? 43 : 3;
            params[6] = type == 7 && subType == 4 ? 4 : 3;
            homeX = pixelX;
            homeY = pixelY;
            facing = params[7] / 90;
            break;
         default:
            break;
      }

      params[3] = 1;
      if (mode != params[2]) {
         params[2] = mode;
      }
   }

   /**
    * Clearing params[3] on finishing stops runScript; the script mode stays in params[2].
    */
   private final void runScript() {
      boolean finished = false;
      switch (params[2]) {
         case 1:
            // A non-negative params[5] is a time limit. Otherwise params[6] counts down once per
            // animation loop until it reaches params[5]: params[6] 2 with params[5] -1 runs three
            // loops.
            if (params[5] >= 0) {
               if (stateTime >= params[5]) {
                  finished = true;
               }
               break;
            }

            if (isAnimationDone()) {
               params[6]--;
               if (params[6] <= params[5]) {
                  finished = true;
                  break;
               }

               // Subtracting the duration instead of zeroing keeps any overshoot in the next loop.
               stateTime -= sprite.durations[animation];
            }
            break;
         case 2: {
            int deltaX = params[7] - pixelX;
            int deltaY = params[8] - pixelY;
            int step = speedTable[type][subType] * (GameCore.frameDelta >> (state > walkEnd && state <= runEnd ? 1 : 0));
            // Walks to (params[7], params[8]) and stops within 6 px; params[9] set to 1 ignores
            // collision.
            if (Math.abs(deltaX) < 6 && Math.abs(deltaY) < 6) {
               finished = true;
               break;
            }

            int[] vector = GameCanvas.computeVector(deltaX, deltaY, step);
            faceDirection4(deltaX, deltaY);
            velX = vector[0] >> 10;
            velY = vector[1] >> 10;
            if (params[9] != 1 && (type != 7 || subType != 2) && action != 42) {
               if (type == 0) {
                  moveWithSliding(step);
               } else {
                  moveTo(fixedX + velX, fixedY + velY);
               }
            } else {
               setFixedPosition(fixedX + velX, fixedY + velY);
            }

            if (type == 7 && subType == 2) {
               break;
            }

            setDirectionalAnimation(params[5], params[6]);
            break;
         }
         case 3: {
            // Moves at angle params[7] and speed params[8] until the Manhattan distance from the
            // start point exceeds params[9]; params[10] set to 1 ignores collision.
            int heading = params[7] - 90 + 360;
            int step = params[8] * GameCore.frameDelta;
            velX = GameCanvas.cos(heading) * step >> 10;
            velY = GameCanvas.sin(heading) * step >> 10;
            if (params[10] != 1 && (type != 7 || subType != 2) && action != 42) {
               if (type == 0) {
                  moveWithSliding(step);
               } else {
                  moveTo(fixedX + velX, fixedY + velY);
               }
            } else {
               setFixedPosition(fixedX + velX, fixedY + velY);
            }

            if (type != 7 || subType != 2) {
               setDirectionalAnimation(params[5], params[6]);
            }

            if (Math.abs(homeX - pixelX) + Math.abs(homeY - pixelY) > params[9]) {
               finished = true;
            }
            break;
         }
         default:
            break;
      }

      if (finished) {
         params[3] = 0;
      }
   }

   /**
    * Returns false only when the player's hit kills this actor. The sword hits in the second half
    * of action 56 within thresholds[17] and only in front of the player. The spin (65) hits all
    * around within thresholds[18].
    */
   private final boolean checkMeleeHit() {
      if (player.action == 56) {
         if (withinRange(17) && player.stateTime >= player.sprite.durations[player.animation] >> 1) {
            if (player.facing == 0 && pixelY > player.pixelY) {
               return true;
            }

            if (player.facing == 2 && pixelY <= player.pixelY) {
               return true;
            }

            if (player.facing == 3 && pixelX > player.pixelX) {
               return true;
            }

            if (player.facing == 1 && pixelX <= player.pixelX) {
               return true;
            }

            if (group == 0 && type == 7 && subType == 6 && params[14] > -1) {
               return true;
            }

            // Attack ids 0 to 4 are the sword levels and 5 to 9 the spin levels, chosen by
            // inventory[5].
            return takeHit(0 + inventory[5], player);
         }
      } else if (player.action == 65 && withinRange(18)) {
         if (group == 0 && type == 7 && subType == 6 && params[14] > -1) {
            return true;
         }

         return takeHit(5 + inventory[5], player);
      }

      return true;
   }

   private boolean withinRange(int rangeIndex) {
      return distanceToTarget < thresholds[rangeIndex];
   }

   private static boolean distanceWithin(int distance, int rangeIndex) {
      return distance < thresholds[rangeIndex];
   }

   private boolean beyondRange(int rangeIndex) {
      return distanceToTarget >= thresholds[rangeIndex];
   }

   /**
    * Central action switch. Each range sets animation, facing, positions and timers, and the end
    * clears velocity and restarts stateTime when the action changes. Non-player actors entering an
    * untargetable action drop out of aiming first.
    */
   public final void setAction(int newAction) {
      if (type != 0 && isUntargetableAction(newAction)) {
         clearTargeting();
      }

      if (newAction >= 0 && newAction <= 6) {
         switch (newAction) {
            case 0:
               if (type == 0) {
                  prevHoldDirection = 0;
                  // Coming back from item or frozen poses, the player faces down.
                  if (action == 68 || action == 69 || action == 70 || action == 4 || action == 3) {
                     facing = 2;
                  }
               }

               setDirectionalAnimation(isFinalBoss() ? 40 : 0, 3);
               stateTime = 0;
               break;
            case 1:
               setAnimationMirrored(isFinalBoss() ? 59 : 17, false);
               stateTime = 0;
               // An enemy with a marker index drops that marker one pixel below its feet as it
               // dies.
               if (type != 0 && params != null && params[0] != -1) {
                  markers[params[0]].setState(STATE_IDLE);
                  markers[params[0]].setPosition(pixelX, pixelY + 1);
               }
               break;
            case 2:
               setDirectionalAnimation(isFinalBoss() ? 46 : 9, 3);
               stateTime = 0;
               break;
            case 3:
               setAnimation(isFinalBoss() ? 58 : 21);
               break;
            case 4:
               setAnimation(isFinalBoss() ? 59 : 22);
               break;
            case 5:
               setAnimation(isFinalBoss() ? 60 : 23);
               break;
            case 6:
               faceByMode(4);
               setDirectionalAnimation(24, 3);
               stateTime = 0;
               break;
            default:
               break;
         }
      } else if (newAction >= 16 && newAction <= 42) {
         if (newAction >= 33 && newAction <= 40) {
            // The fly-through action number picks the facing; actions 33 to 36 start just off
            // screen on the entry edge, 24 px to either side of the player's line.
            facing = newAction != 38 && newAction != 34
               ? (newAction != 40 && newAction != 36 ? (newAction != 37 && newAction != 33 ? 0 : 2) : 3)
               : 1;
            boolean horizontal = facing == 1 || facing == 3;
            if (newAction != 34 && newAction != 36 && newAction != 33 && newAction != 35) {
               setDirectionalAnimation(3, 3);
            } else {
               setDirectionalAnimation(24, 3);
               int startX = horizontal
                  ? GameCore.cameraX + (facing == 1 ? -18 : GameCanvas.screenWidth + 18)
                  : player.pixelX + GameCanvas.randomInt(-24, 24);
               int baseY;
               int offsetY;
               if (horizontal) {
                  baseY = player.pixelY;
                  offsetY = GameCanvas.randomInt(-24, 24);
               } else {
                  baseY = GameCore.cameraY;
                  offsetY = facing == 2 ? -32 : GameCanvas.screenHeight + 32;
               }

               setPosition(startX, baseY + offsetY);
            }
         } else {
            switch (newAction) {
               case 16:
                  setDirectionalAnimation(3, 3);
                  break;
               case 25:
                  setAnimation(32);
                  stateTime = 0;
                  clearTargeting();
                  break;
               case 32:
                  setDirectionalAnimation(24, 3);
                  stateTime = 0;
                  break;
               case 41:
                  setDirectionalAnimation(3, 4);
                  break;
               default:
                  if (newAction == 22) {
                     stateTime = 0;
                  }

                  if (type == 7) {
                     if (isArmoredBoss()) {
                        setAnimation(25);
                        break;
                     }

                     if (subType == 4) {
                        faceScriptTarget(0);
                        setDirectionalAnimation(3, 4);
                        break;
                     }
                  } else if (type == 6) {
                     setAnimation(1);
                     break;
                  }

                  setDirectionalAnimation(3, 3);
                  break;
            }
         }
      } else if (newAction >= 56 && newAction <= 61) {
         switch (newAction) {
            case 56:
               setDirectionalAnimation(6, 3);
               if (type == 0) {
                  chargeTimer = 0;
               } else if (type == 2 && subType == 3) {
                  setState(STATE_IDLE);
               }

               GameCanvas.playSound(7, false);
               break;
            case 57:
               if (isFinalBoss()) {
                  if (params[30] >= timings[22]) {
                     jumpToStep(10);
                     return;
                  }

                  setAnimation(facing == 2 ? 53 : 52);
                  phaseTimer = 0;
                  break;
               }

               if (type == 0) {
                  setDirectionalAnimation(12, 4);
                  break;
               }

               phaseTimer = 0;
               faceByMode(3);
               setDirectionalAnimation(12, 3);
               break;
            case 58:
               setAnimation(33);
               GameCanvas.playSound(7, false);
               break;
            case 59:
               faceScriptTarget(0);
               setDirectionalAnimation(24, 4);
               GameCanvas.playSound(7, false);
               break;
            default:
               break;
         }
      } else if (newAction >= 64 && newAction <= 70) {
         switch (newAction) {
            case 64:
               lastDirection = 0;
               repeatTimer = 0;
               setDirectionalAnimation(24, 3);
               break;
            case 65:
               setDirectionalAnimation(30, 3);
               stateTime = 0;
               break;
            case 66:
               GameCanvas.playSound(2, false);
               GameCanvas.vibrate(500);
               break;
            case 67:
               chargeTimer = 0;
               setDirectionalAnimation(27, 3);
               break;
            case 68:
               // Pops the next chest item and applies it at once, so the raised pose shows an item
               // already collected.
               int item = stack[--itemCount];
               setHeldItem(item);
               applyPickup(decodeItem(true, item), decodeItem(false, item));
               setAnimation(33);
               stateTime = 0;
               break;
            case 69:
               setAnimation(34);
               stateTime = 0;
               break;
            case 70:
               setAnimation(35);
               stateTime = 0;
               break;
            default:
               break;
         }
      } else if (newAction >= 76 && newAction <= 83) {
         switch (newAction) {
            case 76:
               faceByMode(3);
               setDirectionalAnimation(24, 3);
               break;
            case 77:
               faceByMode(3);
               setDirectionalAnimation(27, 3);
               break;
            case 78:
               setAnimation(30);
               break;
            case 79:
               setAnimation(31);
               break;
            case 80:
               setAnimation(34);
               break;
            case 81:
               setAnimation(35);
               if (params != null && params[0] != -1) {
                  markers[params[0]].setState(STATE_IDLE);
                  markers[params[0]].setPosition(pixelX, pixelY + 1);
               }
               break;
            case 82:
               if (isFinalBoss()) {
                  setAnimation(54);
               } else {
                  setAnimation(37);
               }

               stateTime = 0;
               break;
            case 83:
               if (isFinalBoss()) {
                  setAnimation(55);
                  break;
               }

               health = 0;
               setAnimation(38);
               break;
            default:
               break;
         }
      } else if (newAction >= 88 && newAction <= 92) {
         switch (newAction) {
            case 90:
               setAnimation(1);
               break;
            case 91:
               setAnimation(0);
               stateTime = 0;
               break;
            case 92:
               if (params != null && params[0] != -1) {
                  markers[params[0]].setState(STATE_IDLE);
                  markers[params[0]].setPosition(pixelX, pixelY + 1);
               }

               setAnimation(2);
               stateTime = 0;
               break;
            default:
               setAnimation(1);
               break;
         }
      } else if (newAction >= 96 && newAction <= 107) {
         if (newAction == 96) {
            // Boss subType 2 enters from the quadrant the player is in. Subtype 3 summons when
            // both minions are inactive, else picks a random attack step whose action differs from
            // the previous one.
            switch (subType) {
               case 2:
                  jumpToStep(pixelX < player.pixelX ? (pixelY < player.pixelY ? 6 : 18) : (pixelY < player.pixelY ? 14 : 10));
                  return;
               case 3:
                  if (actors[params[14]].state == STATE_INACTIVE && actors[params[15]].state == STATE_INACTIVE) {
                     jumpToStep(4);
                     return;
                  }

                  int[] steps = new int[]{6, 20, 12};

                  int step;
                  do {
                     step = pickRandom(steps);
                  } while (actionSequences[type][subType][step] == action);

                  stateTime = 0;
                  jumpToStep(step);
                  break;
               default:
                  break;
            }

            return;
         }

         switch (newAction) {
            case 97:
               setAnimation(24);
               stateTime = 0;

               for (int index = 0; index < 2; index++) {
                  actors[params[14 + index]].setAction(91);
               }
               break;
            case 98:
            case 100:
            case 105: {
               // Action 98 places two random minions 48 px either side across the line to the
               // player. 100 places the two fixed minions in slots 26 and 27. 105 removes the
               // shield and places four at the screen edges, but skips the summon if any of them
               // is still alive.
               boolean randomMinions = newAction == 98;
               int count = newAction == 105 ? 4 : 2;
               int firstSlot = randomMinions ? 14 : 26;
               if (newAction == 105) {
                  setShield(-1);

                  for (int index = 0; index < count; index++) {
                     if (actors[params[firstSlot + index]].state >= STATE_IDLE) {
                        nextAction();
                        return;
                     }
                  }
               }

               for (int index = 0; index < count; index++) {
                  Actor minion = actors[params[firstSlot + index]];
                  if (newAction == 105) {
                     switch (index) {
                        case 0:
                           minion.setPosition(GameCore.cameraX + 18, GameCore.cameraY + GameCanvas.centerY);
                           break;
                        case 1:
                           minion.setPosition(GameCore.cameraX + GameCanvas.screenWidth - 18, GameCore.cameraY + GameCanvas.centerY);
                           break;
                        case 2:
                           minion.setPosition(GameCore.cameraX + GameCanvas.centerX, GameCore.cameraY + 48);
                           break;
                        case 3:
                           minion.setPosition(GameCore.cameraX + GameCanvas.centerX, GameCore.cameraY + GameCanvas.screenHeight - 8);
                           break;
                        default:
                           break;
                     }

                     if (minion.isBlocked()) {
                        continue;
                     }
                  } else {
                     int angle = GameCanvas.computeDirection(player.fixedX - fixedX, player.fixedY - fixedY) * 180 / 3217;
                     int offsetX = GameCanvas.cos(angle + 90) * 48;
                     int offsetY = GameCanvas.sin(angle + 90) * 48;
                     switch (index) {
                        case 0:
                           minion.setFixedPosition(fixedX - offsetX, fixedY - offsetY);
                           break;
                        case 1:
                           minion.setFixedPosition(fixedX + offsetX, fixedY + offsetY);
                           break;
                        default:
                           break;
                     }
                  }

                  // A minion only spawns where it is not blocked; it gets fresh health, a
                  // restarted sequence and the entrance action 82.
                  if (!minion.isBlocked()) {
                     minion.setState(STATE_IDLE);
                     if (randomMinions) {
                        minion.subType = GameCanvas.randomInt(0, 4);
                        minion.sprite = GameCore.sprites[5];
                     } else if (newAction == 105) {
                        minion.subType = index;
                        minion.sprite = GameCore.sprites[5];
                     }

                     minion.health = subtypeStats[5][minion.subType];
                     minion.restartSequence();
                     minion.setAction(82);
                  }
               }

               if (newAction == 105) {
                  setAnimation(56);
                  break;
               }

               if (randomMinions) {
                  setAnimation(36);
                  break;
               }

               setDirectionalAnimation(27, 3);
               break;
            }
            case 99:
               setShield(2);
               faceDirection4(player.pixelX - pixelX, player.pixelY - pixelY);
               setDirectionalAnimation(24, 3);
               break;
            case 101:
               faceDirection4(player.pixelX - pixelX, player.pixelY - pixelY);
               setDirectionalAnimation(30, 3);
               break;
            case 102: {
               int minX = GameCore.cameraX + 18;
               int minY = GameCore.cameraY + 32;
               int maxX = GameCore.cameraX + GameCanvas.screenWidth - 18;
               int maxY = GameCore.cameraY + GameCanvas.screenHeight - 8;

               // Teleport to a free spot that is not too close to the player.
               int newX;
               // Retries random spots on screen until one is outside thresholds[16] of the player
               // and moveTo reports both axes free.
               int newY;
               do {
                  newX = GameCanvas.randomInt(minX, maxX);
                  newY = GameCanvas.randomInt(minY, maxY);
                  distanceToTarget = Math.abs(player.pixelX - newX) + Math.abs(player.pixelY - newY);
               } while (withinRange(16) || moveTo(newX << 10, newY << 10) != 0);

               setPosition(newX, newY);
               faceDirection4(player.pixelX - pixelX, player.pixelY - pixelY);
               setDirectionalAnimation(33, 3);
               break;
            }
            case 103:
               setAnimation(36);
               break;
            case 104:
               setAnimation(49);
               stateTime = 0;
               break;
            case 106:
               // The final boss sweep runs from just below the boss bar to the screen bottom,
               // relative to the camera.
               params[31] = 36 + GameCore.bossBarBottom;
               params[32] = GameCanvas.screenHeight;
               setAnimation(39);
               break;
            case 107:
               if (action == 42) {
                  params[30] = 0;
                  facing = facing == 0 ? 2 : 0;
               }
               break;
            default:
               break;
         }
      } else if (newAction >= 128 && newAction <= 155) {
         if (newAction >= 128 && newAction <= 148) {
            stateTime = 0;
            // Waits take their length from timings[38 + action - 128]; action 146 also centres the
            // actor on screen.
            phaseTimer = timings[38 + newAction - 128];
            if (newAction == 146) {
               setPosition(GameCore.cameraX + GameCanvas.centerX, GameCore.cameraY + GameCanvas.centerY);
            }
         }

         if (type != 6) {
            if (isFinalBoss()) {
               setAnimation(42);
               if (newAction == 145) {
                  setShield(3);
               }
            } else {
               switch (newAction) {
                  case 132:
                     setAnimation(32);
                     break;
                  case 138:
                     break;
                  case 149:
                     setDirectionalAnimation(0, 3);
                     break;
                  case 153:
                     setAnimation(26);
                     break;
                  default:
                     setDirectionalAnimation(0, 3);
                     break;
               }
            }
         }
      } else {
         if (newAction < 160 || newAction > 162) {
            // Values from 712 on are jumps to a sequence step.
            if (newAction >= 712 && newAction <= 912) {
               // 712 + n jumps so the next step is n: 715 sets actionStep 2, then nextAction runs
               // step 3. Loop markers and other unknown values are skipped.
               actionStep = newAction - 712 - 1;
            }

            nextAction();
            return;
         }

         switch (newAction) {
            case 160:
            case 161:
               // Shot flight actions keep the velocity set by launchProjectile, so they return
               // before the clearing below.
               if (action != newAction) {
                  action = newAction;
               }

               stateTime = 0;
               return;
            case 162:
               stateTime = 0;
               // stunTimer holds the explosion animation saved at launch.
               setAnimation(stunTimer);
               if (visible) {
                  GameCanvas.playSound(2, false);
                  GameCanvas.vibrate(500);
               }
               break;
            default:
               break;
         }
      }

      velX = 0;
      velY = 0;
      if (action != newAction) {
         stateTime = 0;
         action = newAction;
      }
   }

   private static final int pickRandom(int[] values) {
      return values[GameCanvas.randomInt(0, values.length)];
   }

   public final void drawIcon() {
      GameCanvas.setCameraClip();
      drawFramedIcon(sprite, type == 1 ? 6 : groupSpriteIds[type] + subType, pixelX, pixelY, GameCanvas.tintColors[type][subType]);
   }

   public final void draw() {
      if (sprite == null) {
         GameCanvas.setCameraClip();
         GameCanvas.graphics.setColor(255 << 8 * type);
         GameCanvas.graphics.fillArc(pixelX - 20, pixelY - 20, 40, 40, 0, 360);
         return;
      }

      switch (type) {
         case 8:
            drawChest();
            return;
         case 9:
            drawPickup();
            return;
         default:
            if (GameCore.isSpecialMode() && type != 0) {
               drawPaused();
               return;
            }

            drawActor();
      }
   }

   /**
    * An opened chest (params null) draws frame 2. Otherwise frame 1 draws, outlined for one frame
    * when tryPickup set action 1.
    */
   private void drawChest() {
      GameCanvas.setCameraClip();
      if (params == null) {
         drawFilled(sprite, 2, pixelX, pixelY, GameCanvas.tintColors[1][subType]);
         return;
      }

      if (action == 1) {
         GameCanvas.setCameraClip();
         drawOutline(sprite, 1, pixelX, pixelY, 16777215);
         action = 0;
      }

      drawFilled(sprite, 1, pixelX, pixelY, GameCanvas.tintColors[1][subType]);
   }

   private void drawPickup() {
      if (action != -1) {
         GameCanvas.setCameraClip();
         drawFilled(sprite, facing, pixelX, pixelY, GameCanvas.tintColors[1][subType]);
         if (action == 1) {
            drawOutline(sprite, facing, pixelX, pixelY, 16777215);
            action = 0;
         }
      }
   }

   private static void drawFilled(Sprite icon, int frame, int x, int y, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.fillRect(x - icon.offsetX[frame], y - icon.offsetY[frame], frameWidth(icon, frame), frameHeight(icon, frame));
      icon.drawAnim(GameCanvas.graphics, x, y, frame);
   }

   private static void drawOutline(Sprite icon, int frame, int x, int y, int color) {
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawRect(x - icon.offsetX[frame] - 1, y - icon.offsetY[frame] - 1, frameWidth(icon, frame) + 1, frameHeight(icon, frame) + 1);
   }

   /**
    * Draws a tinted box 2 px larger than the frame, a black border, a white highlight on the top
    * and right, then the frame content.
    */
   public static final void drawFramedIcon(Sprite icon, int frame, int x, int y, int color) {
      int left = x - icon.offsetX[frame];
      int top = y - icon.offsetY[frame];
      int width = frameWidth(icon, frame);
      int height = frameHeight(icon, frame);
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.fillRect(left - 2, top - 2, width + 4, height + 4);
      GameCanvas.graphics.setColor(0);
      GameCanvas.graphics.drawRect(left - 2, top - 2, width + 4 - 1, height + 4 - 1);
      GameCanvas.graphics.setColor(16777215);
      GameCanvas.graphics.fillRect(left - 1, top - 1, width + 2, 1);
      GameCanvas.graphics.fillRect(left + width + 1 - 1, top - 1, 1, height + 2);
      icon.drawContent(GameCanvas.graphics, left, top, frame);
   }

   /**
    * The frame sits in a box with 3 px margins; selected boxes get an extra outer border and a
    * white inner border.
    */
   public static final void drawSelectedIcon(Sprite icon, int frame, boolean selected, int x, int y, int color) {
      int left = x - (icon.offsetX[frame] + 3);
      int top = y - (icon.offsetY[frame] + 3);
      int width = frameWidth(icon, frame) + 6;
      int height = frameHeight(icon, frame) + 6;
      GameCanvas.graphics.setColor(0);
      if (selected) {
         GameCanvas.graphics.drawRect(left - 1, top - 1, width + 1, height + 1);
         GameCanvas.graphics.setColor(16777215);
      }

      GameCanvas.graphics.drawRect(left, top, width - 1, height - 1);
      left++;
      top++;
      width -= 2;
      height -= 2;
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.fillRect(left, top, width, height);
      icon.drawContent(GameCanvas.graphics, left + 2, top + 2, frame);
   }

   private static int frameWidth(Sprite icon, int frame) {
      // Flag 2 means the frame is rotated, so width and height swap.
      return (icon.flags[frame] & 2) != 0 ? icon.heights[frame] : icon.widths[frame];
   }

   private static int frameHeight(Sprite icon, int frame) {
      return (icon.flags[frame] & 2) != 0 ? icon.widths[frame] : icon.heights[frame];
   }

   private void drawActor() {
      if (GameCore.isSpecialMode() && (type != 0 || action == 0)) {
         int frozenAnimation = type == 7 && subType == 6 ? 60 : 23;
         sprite.drawFrame(GameCanvas.graphics, pixelX, pixelY, frozenAnimation, sprite.frameIndex(frozenAnimation, GameCore.tick));
         return;
      }

      // stunned covers the jump and hit effects and hides some auras while they last.
      boolean stunned = state > jumpMid && state <= jumpEnd || state > hitMid && state <= hitEnd;
      boolean drawBody = true;
      switch (type) {
         case 0:
            // Invulnerable actors blink: hidden when stunTimer % 250 is above 125, so in half of
            // each 250-unit cycle.
            if (stunTimer > 0 && stunTimer % 250 > 125 && state != STATE_DYING) {
               drawBody = false;
            }
            break;
         case 1:
            sprite.drawAnim(GameCanvas.graphics, pixelX, pixelY, animation);
            if (params != null) {
               boolean selected = params[12] == targetIndex;
               int marker = -1;
               // NPC marker text: the attention flag wins unless selected; then story, gift or
               // shop prompts, each with a selected and an unselected variant.
               if (params[14] == 1 && !selected) {
                  marker = 2;
               } else if (params[15] == 0) {
                  if (selected && params[13] != -1) {
                     marker = 1;
                  }
               } else if (subType == 4) {
                  if (params[16] == 0) {
                     marker = selected ? 4 : 3;
                  }
               } else if (subType == 5 && params[16] != -1) {
                  marker = selected ? 6 : 5;
               }

               if (marker != -1) {
                  GameCanvas.drawTextById(
                     marker == 2 ? 149 : (marker == 1 ? 148 : (marker == 4 ? 128 : (marker == 3 ? 129 : (marker == 6 ? 132 : 133)))),
                     pixelX,
                     pixelY - 32 - GameCanvas.fontHeight,
                     1
                  );
               }
            }

            return;
         case 2:
            if (subType == 3 && state >= STATE_IDLE && !stunned && action != 129 && action != 2) {
               GameCanvas.setCameraClip();
               GameCanvas.graphics.setColor(13828096);
               GameCanvas.graphics.fillArc(
                  pixelX - 18 - GameCanvas.randomInt(0, 2),
                  pixelY - 15 - GameCanvas.randomInt(0, 2) - 6,
                  36 + GameCanvas.randomInt(0, 2),
                  30 + GameCanvas.randomInt(0, 2),
                  0,
                  360
               );
               GameCanvas.graphics.setColor(16026112);
               GameCanvas.graphics.fillArc(
                  pixelX - 18 + GameCanvas.randomInt(1, 3),
                  pixelY - 15 + GameCanvas.randomInt(1, 3) - 6,
                  36 - GameCanvas.randomInt(3, 4),
                  30 - GameCanvas.randomInt(3, 4),
                  0,
                  360
               );
            }
            break;
         case 4: {
            if (subType != 2 && subType != 3 || health <= subtypeStats[type][subType] || stunned) {
               break;
            }

            // Extra health is shown as orbs circling the actor.
            int orbs = health - subtypeStats[type][subType];
            // Draws one orb per point of extra health, spaced 360 / orbs degrees apart and turning
            // with the tick; three orbs sit 120 degrees apart.
            int angle = GameCore.tick / 10;
            int remaining = orbs;

            while (--remaining >= 0) {
               sprite.drawFrame(
                  GameCanvas.graphics,
                  pixelX + (GameCanvas.sin(angle) * 12 >> 10),
                  pixelY + (GameCanvas.cos(angle) * 12 >> 10),
                  18,
                  sprite.frameIndex(18, GameCore.tick)
               );
               if (orbs > 1) {
                  angle += 360 / orbs;
               }
            }
            break;
         }
         case 7:
            switch (subType) {
               case 0:
               case 1:
                  // Held armored bosses draw their caught pose and nothing else.
                  if (state > restEnd && state <= restExtendEnd) {
                     sprite.drawFrame(GameCanvas.graphics, pixelX, pixelY, 27, sprite.frameIndex(27, GameCore.tick));
                     return;
                  }
                  break;
               case 5:
               case 6:
                  if (action == 146) {
                     drawBody = false;
                     break;
                  }

                  // The shield ring is skipped while the final boss enters, dies or waits, and
                  // when params[14] is below 0.
                  if (subType == 6 && (action == 82 || action == 83 || action == 147) || params[14] <= -1) {
                     break;
                  }

                  GameCanvas.setCameraClip();
                  GameCanvas.graphics.setColor(shieldBackColors[params[14]]);
                  GameCanvas.graphics.fillArc(
                     pixelX - 18 - GameCanvas.randomInt(0, 2),
                     pixelY - 36 - GameCanvas.randomInt(0, 2),
                     36 + GameCanvas.randomInt(0, 2),
                     36 + GameCanvas.randomInt(0, 2),
                     0,
                     360
                  );
                  GameCanvas.graphics.setColor(shieldColors[params[14]]);
                  GameCanvas.graphics.fillArc(
                     pixelX - 18 + GameCanvas.randomInt(1, 3),
                     pixelY - 36 + GameCanvas.randomInt(1, 3),
                     36 - GameCanvas.randomInt(3, 4),
                     36 - GameCanvas.randomInt(3, 4),
                     0,
                     360
                  );
                  break;
               default:
                  break;
            }

            if (stunTimer > 0 && stunTimer % 250 > 125) {
               drawBody = false;
            }
            break;
         default:
            break;
      }

      if (drawBody) {
         try {
            sprite.drawFrameMirrored(GameCanvas.graphics, pixelX, pixelY, animation, sprite.frameIndex(animation, stateTime), mirrored);
         } catch (IndexOutOfBoundsException e) {
            System.out.println("GroupType: " + group);
            System.out.println("Type: " + type);
            System.out.println("SubType: " + subType);
            System.out.println("Action: " + action);
            System.out.println("Animation: " + animation);
            System.out.println("Mirrored: " + mirrored);
            System.out.println("Position: " + fixedX + "," + fixedY);
            System.out.println("Position px: " + pixelX + "," + pixelY);
            System.out.println("current_time_mills: " + GameCore.tick);
            throw e;
         }
      }

      int icon;
      // State 0 is idle, so only active effects with a status code show their label above the
      // actor.
      if (state > STATE_IDLE && (icon = statusIconIndex()) != -128) {
         GameCanvas.drawTextById(13 + icon, pixelX, pixelY - 32 - GameCanvas.fontHeight, 1);
      }
   }

   /**
    * The fill is (panelWidth - 2) * health / max health: 100 px wide with 15 of 30 health fills 49
    * px.
    */
   public static void drawBossHealth() {
      GameCanvas.resetClip();
      GameCanvas.graphics.setColor(GameCanvas.colors[41]);
      GameCanvas.graphics.drawRect(panelX, GameCore.bossBarTop, panelWidth - 1, 5);
      GameCanvas.graphics.setColor(GameCanvas.colors[42]);
      GameCanvas.graphics.fillRect(panelX + 1, GameCore.bossBarTop + 1, panelWidth - 2, 4);
      GameCanvas.graphics.setColor(GameCanvas.colors[43]);
      GameCanvas.graphics.fillRect(
         panelX + 1, GameCore.bossBarTop + 1, (panelWidth - 2) * bossActor.health / subtypeStats[bossActor.type][bossActor.subType], 4
      );
   }

   public final void drawShadow() {
      switch (group) {
         case 0:
            switch (type) {
               case 5:
                  if (subType == 3) {
                     if (action == 81) {
                        return;
                     }
                     break;
                  }

                  if (animation != 32 && animation != 31) {
                     break;
                  }

                  return;
               case 7:
                  if (subType == 6 && action == 146) {
                     return;
                  }
                  break;
               case 9:
                  return;
               default:
                  break;
            }

            // Size 2 is used for the larger enemy types and boss subTypes 3 and 6; the rest use
            // size 1.
            int size = type != 2 && type != 4 && type != 5 && type != 6 && (type != 7 || subType != 3 && subType != 6) ? 1 : 2;
            switch (type) {
               case 0:
                  if (counters[11] >= 15) {
                     GameCanvas.graphics.setColor(16711680);
                  }
                  break;
               case 7:
                  GameCanvas.graphics.setColor(isFinalBoss() ? 0 : 3026478);
                  break;
               default:
                  if (type != 1 && type != 8 && subType >= 1) {
                     GameCanvas.graphics.setColor(shadowColors[type - 2][subType - 1]);
                  }
                  break;
            }

            GameCanvas.graphics.fillArc(pixelX - shadowOffsetX[size], pixelY - shadowOffsetY[size], shadowWidths[size], shadowHeights[size], 0, 360);
            break;
         case 2:
            if (type == 2) {
               if (action == 162) {
                  return;
               }

               // A lobbed shot's shadow stays on its ground line (distanceToTarget) while the
               // sprite follows the arc.
               GameCanvas.graphics.fillArc(pixelX - shadowOffsetX[0], distanceToTarget - shadowOffsetY[0], shadowWidths[0], shadowHeights[0], 0, 360);
               return;
            }
            break;
         default:
            break;
      }
   }

   public final void drawProjectile() {
      if (action == 162) {
         drawExplosion();
         return;
      }

      if (type != 0 && type != 6) {
         if (type == 2) {
            sprite.drawFrame(GameCanvas.graphics, pixelX, pixelY, facing, sprite.frameIndex(facing, stateTime));
            return;
         }

         // Energy balls store their diameter in facing.
         GameCanvas.setCameraClip();
         // Energy balls draw a coloured disc of diameter facing with a white core 2 px inside it.
         GameCanvas.graphics.setColor(projectileColors[type][subType]);
         int radius = facing >> 1;
         GameCanvas.graphics.fillArc(pixelX - radius, pixelY - radius, facing, facing, 0, 360);
         GameCanvas.graphics.setColor(16777215);
         GameCanvas.graphics.fillArc(pixelX - radius + 2, pixelY - radius + 2, facing - 4, facing - 4, 0, 360);
         return;
      }

      // Arrows pick frame facing, one of the 16 headings.
      sprite.drawFrame(GameCanvas.graphics, pixelX, pixelY, 0, facing);
   }

   private final void drawExplosion() {
      int duration = gradientTable[2][0];
      GameCanvas.setCameraClip();
      // The colour steps through gradientTable[1] from 0 to 5 as the explosion ages. Width and
      // height move from sizes 0 and 1 toward sizes 2 and 3: at half of a 300 duration, colour 3
      // is used and the size is about halfway.
      GameCanvas.graphics.setColor(gradientTable[1][6 * stateTime / duration]);
      int[] sizes = gradientTable[0];
      int remaining = duration - stateTime - 1;
      int width = sizes[2] + (sizes[0] - sizes[2]) * remaining / duration;
      int height = sizes[3] + (sizes[1] - sizes[3]) * remaining / duration;
      GameCanvas.graphics.fillArc(pixelX - (width >> 1), pixelY - (height >> 1), width, height, 0, 360);
   }

   /**
    * Sequence {513, 23, 56, 713}: restartSequence reaches 513, which is skipped to step 1 (action
    * 23), then 56. Then 713 jumps back to step 1. A rewind finds 513 and resumes at step 513 - 512
    * = 1.
    */
   public static final void initSequences() {
      // Values 512..712 mark loop starts, 712 and above jump to a step, the rest are actions.
      actionSequences = new int[][][]{
         null,
         null,
         {{513, 23, 56, 713}, {515, 26, 30, 57, 23, 56, 713}, {515, 26, 30, 57, 23, 56, 713}, {515, 26, 30, 57, 129, 23, 56, 129, 713}},
         {{513, 18, 23, 56, 713}, {517, 24, 31, 6, 32, 130, 713}, {515, 27, 57, 131, 713}, {517, 24, 31, 6, 32, 23, 56, 713}},
         {{517, 24, 31, 6, 32, 23, 56, 713}, {515, 28, 31, 57, 24, 31, 6, 32, 713}, {517, 24, 31, 6, 32, 23, 56, 713}, {513, 28, 31, 57, 24, 31, 6, 32, 713}},
         {{515, 29, 31, 57, 76, 77, 713}, {513, 21, 31, 78, 25, 132, 58, 79, 133, 713}, {515, 29, 31, 57, 76, 77, 713}, {513, 23, 56, 713, 80, 81}},
         {new int[0], new int[0], new int[0], new int[0]},
         {
            {516, 150, 151, 97, 17, 153, 716},
            {516, 150, 151, 97, 17, 153, 716},
            {515, 150, 151, 96, 34, 723, 40, 134, 36, 719, 38, 135, 33, 731, 39, 136, 35, 727, 37, 137},
            {515, 150, 151, 96, 98, 715, 29, 31, 57, 76, 77, 715, 21, 31, 78, 25, 132, 58, 79, 715, 23, 56, 715, 80, 81},
            {515, 150, 151, 31, 41, 138, 59, 139, 715},
            {515, 150, 151, 96, 99, 141, 715, 100, 142, 715, 101, 140, 102, 143, 57, 57, 57, 144, 715, 103},
            {516, 150, 151, 106, 104, 145, 42, 107, 57, 719, 83, 146, 82, 147, 105, 148, 716}
         }
      };
   }

   /**
    * Past the last entry the sequence restarts from the beginning.
    */
   private final void nextAction() {
      actionStep++;
      if (actionStep < actionSequences[type][subType].length) {
         setAction(actionSequences[type][subType][actionStep]);
         return;
      }

      restartSequence();
   }

   private final void jumpToStep(int step) {
      actionStep = step;
      setAction(actionSequences[type][subType][actionStep]);
   }

   private final void restartSequence() {
      rewindSequence(0);
   }

   /**
    * Mode 0 restarts at step 0. Mode 1 walks back to the nearest loop marker and resumes at the
    * step it names, or at step 0 when none is found.
    */
   private final void rewindSequence(int mode) {
      switch (mode) {
         case 0:
            actionStep = -1;
            break;
         case 1:
            do {
               if (--actionStep < 0) {
                  nextAction();
                  return;
               }
            } while (actionSequences[type][subType][actionStep] < 512 || actionSequences[type][subType][actionStep] > 712);

            actionStep = actionSequences[type][subType][actionStep] - 512 - 1;
            break;
         default:
            break;
      }

      nextAction();
   }

   /**
    * The player never rewinds; enemies in charge action 32 keep charging through hits.
    */
   private final boolean reactsToHit() {
      switch (type) {
         case 0:
            return false;
         default:
            return action != 32;
      }
   }

   /**
    * Mode 2 follows hoverTarget. In manual mode, coming within thresholds[19] locks into mode 1;
    * leaving thresholds[20] drops back to 0.
    */
   private final void updateTargeting() {
      if (targetMode == 2) {
         if (hoverTarget == null) {
            setTargetMode(0);
         } else {
            if (!hoverTarget.visible) {
               setTargetMode(0);
               hoverTarget = null;
               pendingTarget = null;
               return;
            }

            if (GameCanvas.settings[0] == 0 && distanceWithin(hoverTarget.distanceToTarget, 19)) {
               setTargetMode(1);
               pullTimer = 0;
            } else if (!distanceWithin(hoverTarget.distanceToTarget, 20)) {
               setTargetMode(0);
            }

            if (hoverTarget != null) {
               if (cursorMoving) {
                  // The cursor eases by a tenth of the remaining gap each frame and snaps once
                  // steps fall to 2 fixed units or less: a gap of 1000 moves 100, 90, 81 and so
                  // on.
                  cursorVelX = (hoverTarget.fixedX - cursorX) / 10;
                  cursorVelY = (hoverTarget.fixedY - cursorY) / 10;
                  cursorX += cursorVelX;
                  cursorY += cursorVelY;
                  if (Math.abs(cursorVelX) <= 2 && Math.abs(cursorVelY) <= 2) {
                     cursorMoving = false;
                     cursorX = hoverTarget.fixedX;
                     cursorY = hoverTarget.fixedY;
                  }
               } else {
                  cursorX = hoverTarget.fixedX;
                  cursorY = hoverTarget.fixedY;
               }

               targetDist = hoverTarget.distanceToTarget;
            }
         }

         if (cursorMoving) {
            cursorVelX = (aimFullWidth - aimWidth) / 10;
            cursorVelY = (aimFullHeight - aimHeight) / 10;
            aimWidth += cursorVelX;
            aimHeight += cursorVelY;
            if (Math.abs(cursorVelX) <= 2 && Math.abs(cursorVelY) <= 2) {
               aimWidth = aimFullWidth;
               aimHeight = aimFullHeight;
            }
         } else {
            if (aimWidth != aimFullWidth) {
               aimWidth = aimFullWidth;
            }

            if (aimHeight != aimFullHeight) {
               aimHeight = aimFullHeight;
            }
         }
      } else {
         // Switching aiming on starts the cursor at the player with an empty ring.
         if (targetMode == -1) {
            setTargetMode(0);
            cursorMoving = true;
            cursorX = fixedX;
            cursorY = fixedY;
            pullTimer = -1;
            aimWidth = 0;
            aimHeight = 0;
         } else if (targetMode == 1 && pullTimer == -1) {
            if (hoverTarget == null) {
               setTargetMode(0);
            } else if (GameCanvas.settings[0] == 1
               || GameCanvas.settings[0] == 0 && !distanceWithin(hoverTarget.distanceToTarget, 19) && distanceWithin(hoverTarget.distanceToTarget, 20)) {
               setTargetMode(0);
               cursorMoving = true;
               cursorX = fixedX;
               cursorY = fixedY;
            }
         }

         if (targetMode == 0) {
            hoverTarget = null;
         }

         if (action != 57) {
            pendingTarget = null;
         }

         // The lock ring shrinks from full size to nothing over pullDuration, then pullTimer
         // returns to -1.
         if (pullTimer >= 0) {
            aimWidth = aimFullWidth - aimFullWidth * pullTimer / pullDuration;
            aimHeight = aimFullHeight - aimFullHeight * pullTimer / pullDuration;
            pullTimer += GameCore.frameDelta;
            if (pullTimer >= pullDuration) {
               pullTimer = -1;
               aimWidth = 0;
               aimHeight = 0;
            }
         }
      }
   }

   /**
    * Enemies within thresholds[20] take the cursor from a farther target. In manual mode an enemy
    * within thresholds[19] locks at once into mode 1.
    */
   private final void considerAsTarget() {
      if (targetMode != -1 && targetMode != 1) {
         if (GameCanvas.settings[0] == 0 && withinRange(19)) {
            setTargetMode(1);
            hoverTarget = this;
            targetDist = distanceToTarget;
            return;
         }

         if (withinRange(20) && hoverTarget != this && (hoverTarget == null || hoverTarget != null && distanceToTarget < targetDist)) {
            targetDist = distanceToTarget;
            if (hoverTarget == null) {
               cursorMoving = true;
               cursorX = player.fixedX;
               cursorY = player.fixedY;
               pullTimer = 0;
               aimWidth = 0;
               aimHeight = 0;
            } else if (hoverTarget == this) {
               if (!cursorMoving) {
                  cursorX = fixedX;
                  cursorY = fixedY;
               }
            } else {
               cursorMoving = true;
            }

            if (targetMode != 2) {
               setTargetMode(2);
            }

            hoverTarget = this;
         }
      }
   }

   private void clearTargeting() {
      if (hoverTarget == this) {
         setTargetMode(0);
      }

      if (pendingTarget == this) {
         pendingTarget = null;
      }
   }

   /**
    * Mode 0 resets the best distance so any enemy in range can take the cursor; mode 1 drops the
    * hover target while the lock plays.
    */
   private static void setTargetMode(int mode) {
      switch (mode) {
         case 0:
            targetDist = Integer.MAX_VALUE;
            pullTimer = 0;
            break;
         case 1:
            pullTimer = 0;
            hoverTarget = null;
            break;
         default:
            break;
      }

      targetMode = mode;
   }

   @Override
   public final String toString() {
      return null;
   }

   /**
    * Releases the per-level lists; inventory and the data tables survive until clearAll.
    */
   public static final void clearLevel() {
      player = null;
      hoverTarget = null;
      GameCanvas.clearArray(actors);
      actors = null;
      GameCanvas.clearArray(pool);
      pool = null;
      GameCanvas.clearArray(markers);
      markers = null;
      GameCanvas.clearArray(timedEvents);
      timedEvents = null;
   }

   /**
    * Clears the level, the player's progress arrays, the shadow sizes, the sequences and the data
    * tables, so loadData, initShadows, initSequences and initInventory must run again before
    * further use.
    */
   public static final void clearAll() {
      clearLevel();
      inventory = null;
      resources = null;
      counters = null;
      savedPosition = null;
      stack = null;
      focusTarget = null;
      GameCanvas.clearArray(candidates);
      candidates = null;
      shadowWidths = null;
      shadowOffsetX = null;
      shadowHeights = null;
      shadowOffsetY = null;
      GameCanvas.clearArray(actionSequences);
      actionSequences = null;
      clearTables();
   }

   private static void clearTables() {
      GameCanvas.clearArray(subtypeStats);
      subtypeStats = null;
      GameCanvas.clearArray(speedTable);
      speedTable = null;
      thresholds = null;
      GameCanvas.clearArray(rangeTable);
      rangeTable = null;
      timings = null;
      GameCanvas.clearArray(attackTable);
      attackTable = null;
      GameCanvas.clearArray(projectileTable);
      projectileTable = null;
      bonusDamageTable = null;
      extraBytes = null;
      shortA = null;
      GameCanvas.clearArray(impactAnimations);
      impactAnimations = null;
      GameCanvas.clearArray(gradientTable);
      gradientTable = null;
      baseShadowWidths = null;
      baseShadowHeights = null;
      speedC = null;
      arcHeights = null;
   }
}
