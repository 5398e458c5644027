/*
 * Simulates one race car. It keeps the car's speed, heading, drift, body tilt, nitro, damage, lap
 * and route progress, and applies them to a car scene-graph group once per frame. updateState
 * dispatches on state: the first call switches to racing. State 1 reads keys to set acceleration,
 * nitro and steering, while state 2 steers toward points of paths[8] instead. Both driving states
 * then run move, handleWallCollision, checkFinishLine, updateRouteProgress, the optional
 * checkpoint check and updateLight in that order, and they pass the shared scratch arrays point
 * and positions from one step to the next. Before a driving frame runs, paths must hold the
 * polylines this class indexes.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class Racer {

    /**
     * Per-car-type tables indexed by carType, so carType must be 0 to 2; the constructor copies
     * the base top speed from here.
     */
    public final float[] baseTopSpeeds = {51.0F, 53.0F, 52.5F};
    /**
     * Read only for ChaserCar instances and indexed by world.difficulty, so difficulty must stay
     * within these 8 entries there.
     */
    public final float[] chaserSpeedBonus = {0.0F, 2.0F, 4.0F, 6.0F, 8.0F, 10.0F, 14.0F, 16.0F};
    /**
     * An instance array, so the raises made by applyUpgrades affect only this car; updateState
     * reads the carType entry as full-throttle acceleration.
     */
    public final float[] accelerations = {10.0F, 10.0F, 10.0F};
    /**
     * Bound on the absolute tilt in degrees. For example, type 1 reaches 6.3 after six 1.05 steps
     * and is clamped to 7 on the seventh.
     */
    public final float[] maxTilts = {3.0F, 7.0F, 5.25F};
    /**
     * Nitro drained per second. Player cars pick one with upgrade bits 12-13, and chasers always
     * use 6.0. At 15, a full tank of 100 lasts about 6.7 seconds of held nitro.
     */
    public final float[] nitroBurnRates = {15.0F, 6.0F, 4.0F, 2.0F};
    public GameMidlet midlet;
    public GameWorld world;
    public Group carGroup;
    public Group worldGroup;
    public Transform transform;
    private Light light;
    /**
     * Flame mesh from GameResources.addNos; it is rendered only while nitroActive, and its texture
     * alternates between flameImages.
     */
    public Mesh nosMesh;
    private Image2D[] flameImages;
    /**
     * Wheel nodes are found in carGroup by user IDs 1001, 1000 and 1002. Each driving frame spins
     * them a fixed 45 degrees, whatever the speed.
     */
    public Node[] wheels;
    /**
     * Roles used here: 0 and 1 are tested against movement in collisions, 2 places the light, 3 to
     * 6 set the nearPath flags, 7 is the lap route, 8 is the AI path and 9 holds checkpoints.
     */
    public PolylinePath[] paths;
    /**
     * Homogeneous scratch point. After move it holds the car's new world position, and the later
     * steps of a frame read point[0] and point[2] as that position.
     */
    public float[] point;
    public float[] tmpPoint;
    // previous x, previous z, current x, current z
    public float[] positions;
    /**
     * Filled by intersectSegment. handleWallCollision reads [0] and [1] as the hit x and z, and
     * [6] as an angle in degrees.
     */
    public float[] hitInfo;
    /**
     * Four homogeneous footprint corners, 16 floats, rebuilt by getCorners.
     */
    public float[] corners;
    /**
     * x and z of the nearest point on paths[2], written by updateLight.
     */
    private float[] nearest;
    /**
     * Two slots per lap: the even slot holds the halfway split and the odd slot the finish split,
     * both in milliseconds.
     */
    private int[] lapTimes;
    public float nitroBurnRate;
    public float topSpeed;
    /**
     * Yaw in degrees about the vertical axis; the drift angle is applied on top of it.
     */
    public float heading;
    public float driftAngle;
    /**
     * World units per second. updateSpeed clamps it to [0, topSpeed] before adding nitroSpeed on
     * top.
     */
    public float speed;
    /**
     * Kept between 0 and 15 (3 for chasers), and changes by nitroAcceleration per second.
     */
    public float nitroSpeed;
    public float tilt;
    public float acceleration;
    public float nitroAcceleration;
    /**
     * Tank level; refills set it to 100.
     */
    public float nitro;
    /**
     * Last frame's squared distance to the current route point; a larger value this frame counts
     * toward wrongWayFrames.
     */
    public float lastRouteDistance;
    public float modelWidth;
    public float modelLength;
    public float turnRate;
    /**
     * Kept between 0 and 100 by both collision paths; isWrecked compares it with 100.
     */
    public float damage;
    public float targetAngle;
    /**
     * Index into paths[8] that advances by 2 and wraps to 0.
     */
    public int aiPointIndex;
    public int lapTime;
    public int bestTime;
    /**
     * Index into paths[7] that moves in steps of 2, stops at pointCount - 2, and resets to 0 on a
     * completed lap.
     */
    public int routeIndex;
    public int nearestIndex;
    public int wrongWayFrames;
    public int racePosition;
    public int carType;
    /**
     * Index into paths[9] that starts at 2 and steps by 6; checkpoint number is (index - 2) / 6 +
     * 1, so 2 is checkpoint 1 and 8 is checkpoint 2.
     */
    public int checkpointIndex;
    /**
     * steerAi turns only while this is at least 5.
     */
    public int aiSteerTicks;
    /**
     * 0 before the start, 1 player-driven, 2 AI-driven.
     */
    public byte state;
    public byte lap;
    /**
     * Counts consecutive turning frames, capped at 2. isTurning needs 2, so drift starts on the
     * second turning frame in a row.
     */
    public byte turnFrames;
    public byte turnDirection;
    /**
     * Frames since the brake inputs were released, counted up to 11.
     */
    public byte accelFrames;
    public byte flameFrame;
    public boolean nitroActive;
    public boolean nearPath4;
    public boolean nearPath3;
    public boolean nearPath6;
    public boolean nearPath5;
    private boolean turning;
    public boolean wrongWay;
    /**
     * True only on the frame the finish line is crossed; updateRouteProgress reads it that same
     * frame to reset routeIndex.
     */
    public boolean lapCompleted;
    public boolean facingBack;
    public boolean infiniteNitro;
    /**
     * Latched so playSkid fires once per skid instead of every frame.
     */
    public boolean skidding;

    /**
     * With world.skipStats set, topSpeed stays at the base value, and nitroBurnRate and nitro stay
     * at zero. Otherwise chasers get the difficulty bonus and player cars get applyUpgrades.
     */
    public Racer(GameWorld world, GameMidlet midlet, int carType, Group carGroup, Group worldGroup, Light light, int upgrades, boolean facingBack, boolean infiniteNitro) {
        this.carGroup = carGroup;
        this.worldGroup = worldGroup;
        this.world = world;
        this.midlet = midlet;
        this.light = light;
        this.carType = carType;
        this.facingBack = facingBack;
        this.infiniteNitro = infiniteNitro;
        this.topSpeed = this.baseTopSpeeds[carType];
        if (!this.world.skipStats) {
            if (this instanceof ChaserCar) {
                this.topSpeed += this.chaserSpeedBonus[this.world.difficulty];
                this.nitroBurnRate = this.nitroBurnRates[1];
            } else {
                this.applyUpgrades(upgrades);
            }
        }
        // midlet must be set before this, since turnRate reads its soundVolume.
        this.updateTurnRate();
        this.wheels = new Node[3];
        this.wheels[0] = (Node) this.carGroup.find(1001);
        this.wheels[1] = (Node) this.carGroup.find(1000);
        this.wheels[2] = (Node) this.carGroup.find(1002);
        this.flameImages = new Image2D[2];
        this.flameImages[0] = GameResources.createImage2D("/flame1.png");
        this.flameImages[1] = GameResources.createImage2D("/flame2.png");
        this.nosMesh = GameResources.addNos(carType, this.carGroup);
        this.nosMesh.setRenderingEnable(false);
        this.transform = new Transform();
        this.positions = new float[4];
        this.hitInfo = new float[7];
        this.point = new float[4];
        this.tmpPoint = new float[4];
        this.nearest = new float[2];
        this.corners = new float[16];
        this.state = 0;
        this.modelWidth = GameResources.modelSizes[carType][0];
        this.modelLength = GameResources.modelSizes[carType][2];
        // Two split slots per lap, so lapTimes has length 2 * laps.
        this.lapTimes = new int[2 * this.world.laps];
        this.lapCompleted = false;
        // facingBack also reverses the finish-line crossing test and the sign of the turn applied
        // after a wall hit.
        if (facingBack) {
            this.heading = 180.0F;
        } else {
            this.heading = 0.0F;
        }
        // The axis sign differs from later setOrientation calls, but at 0 or 180 degrees both give
        // the same rotation.
        this.carGroup.setOrientation(this.heading, 0.0F, 1.0F, 0.0F);
        // flameFrame is still 0 here, so the first flame image is shown.
        this.nosMesh.getAppearance(0).getTexture(0).setImage(this.flameImages[this.flameFrame]);
        this.skidding = false;
        this.aiSteerTicks = 5;
    }

    /**
     * Reads the car's world position from its group and stores it as both the previous and current
     * position, so the first movement segment has zero length. It then restarts damage, lap,
     * route, checkpoint and wrong-way tracking.
     */
    public void resetState() {
        GameResources.transformPoint(this.carGroup, this.worldGroup, this.transform, 0.0F, 0.0F, 0.0F, this.point);
        this.positions[0] = (this.positions[2] = this.point[0]);
        this.positions[1] = (this.positions[3] = this.point[2]);
        this.damage = 0.0F;
        this.lap = 1;
        this.racePosition = 2;
        this.wrongWay = false;
        this.routeIndex = 0;
        this.checkpointIndex = 2;
        this.wrongWayFrames = 0;
        // Seeds the comparison base, so the first updateRouteProgress measures change from a real
        // distance instead of from 0.
        this.lastRouteDistance = this.paths[7].distanceSqFrom(this.routeIndex, this.point);
    }

    /**
     * turnRate is in degrees per second; for example, soundVolume 20 gives 75.
     */
    public final void updateTurnRate() {
        this.turnRate = (55.0F + this.midlet.soundVolume);
    }

    public final void refillNitro() {
        this.nitro = 100.0F;
    }

    /**
     * Per-frame driver. deltaTime is the frame time in seconds, keys the key state. State 0 starts
     * the race on its first frame, 1 is player control, 2 is AI driving after the finish. Any other
     * value leaves the car untouched.
     */
    public final void updateState(float deltaTime, int keys) {
        switch (this.state) {
            default:
                break;
            case 0:
                this.startRace();
                break;
            case 1:
                this.turning = false;
                // Milliseconds accumulated and truncated to int: 1000 plus a 0.0335 s frame gives
                // 1033.
                this.lapTime += deltaTime * 1000.0F;
                if ((this.world.hasKey(1, 2, keys)) || (this.world.key16Held) || (this.world.key17Held)) {
                    // Holding any of these inputs brakes at -15 per second and restarts the
                    // throttle ramp.
                    this.acceleration = -15.0F;
                    this.accelFrames = 0;
                } else {
                    // After a release, frames 1 to 10 accelerate at only 1.0, and frame 11 gets
                    // the full table value.
                    if (this.accelFrames <= 10) {
                        this.accelFrames++;
                    }
                    if (this.accelFrames > 10) {
                        this.acceleration = this.accelerations[this.carType];
                    } else {
                        this.acceleration = 1.0F;
                    }
                }

                if ((!this.world.hasKey(4, 2, keys)) && (!this.world.key4Held) && (!this.world.key14Held) && (!this.world.key15Held)) {
                    stopNitro();
                } else {
                    useNitro(deltaTime);
                    // Warns only between 0 and 20, so an empty tank shows the message from
                    // useNitro instead.
                    if (isNitroLow()) {
                        this.world.setMessage(GameResources.getText(23));
                    }

                }

                this.nosMesh.setRenderingEnable(this.nitroActive);

                if (this.world.hasKey(2, 2, keys) || (this.world.key14Held) || (this.world.key16Held)) {
                    // Drift opposite to this turn is unwound into heading at 30 degrees per second
                    // before the new turn starts. For example, drift 5 with a 0.05 s frame becomes
                    // 3.5.
                    if (this.driftAngle > 0.0F) {
                        float step = 30.0F * deltaTime;
                        this.heading = GameResources.normalizeAngle(this.heading + step);
                        this.driftAngle -= step;
                        if (this.driftAngle <= 0.0F) {
                            this.driftAngle = 0.0F;
                            this.turnFrames = 0;
                        }
                    }
                    // Steering needs more than 1.5 speed, so a stopped car cannot spin in place.
                    if (this.driftAngle <= 0.0F && Math.abs(this.speed) > 1.5F) {
                        this.turnDirection = -1;
                        this.turning = true;
                    }
                } else if ((this.world.hasKey(3, 2, keys)) || (this.world.key15Held) || (this.world.key17Held)) {
                    if (this.driftAngle < 0.0F) {
                        float step = 30.0F * deltaTime;
                        this.heading = GameResources.normalizeAngle(this.heading - step);
                        this.driftAngle += step;
                        if (this.driftAngle >= 0.0F) {
                            this.driftAngle = 0.0F;
                            this.turnFrames = 0;
                        }
                    }
                    if (this.driftAngle >= 0.0F && Math.abs(this.speed) > 1.5F) {
                        this.turnDirection = 1;
                        this.turning = true;
                    }
                }

                if (this.turning) {
                    this.heading = GameResources.normalizeAngle(this.heading + this.turnDirection * this.turnRate * deltaTime);
                    // The orientation drops the drift here; move adds it back when isTurning
                    // holds.
                    this.carGroup.setOrientation(this.heading, 0.0F, -1.0F, 0.0F);

                    if (this.turnDirection == -1) {
                        tiltLeft();
                    } else {
                        tiltRight();
                    }

                    if (++this.turnFrames > 2) {
                        this.turnFrames = 2;
                    }
                } else {
                    // Not turning: tilt eases back and turnFrames decays, which lets move start
                    // unwinding the drift.
                    resetTilt();
                    if (this.turnFrames > 0) {
                        --this.turnFrames;
                    }
                }

                // Order matters: the wall test uses the segment move just wrote, and
                // updateRouteProgress reads the lapCompleted flag set by checkFinishLine.
                this.move(deltaTime);
                this.handleWallCollision();
                this.checkFinishLine();
                this.updateRouteProgress();

                if (this.world.difficulty == 1) {
                    this.checkCheckpoint();
                }
                this.updateLight();

                for (int i = 0; i < this.wheels.length; ++i) {
                    this.wheels[i].preRotate(45.0F, -1.0F, 0.0F, 0.0F);
                }

                // Re-syncs the current position with point, which picks up any push-back from
                // handleWallCollision made after move stored it.
                this.positions[2] = this.point[0];
                this.positions[3] = this.point[2];
                break;

            case 2:
                // updateSpeed runs here and again inside move, so in this state speed and
                // nitroSpeed advance twice per frame.
                this.acceleration = -15.0F;

                this.updateSpeed(deltaTime);
                // Refreshes point with the current world position, which steerAi measures its
                // target from.
                GameResources.transformPoint(this.carGroup, this.worldGroup, this.transform, 0.0F, 0.0F, 0.0F, this.point);
                // steerAi writes its target into positions[0..1]; move then overwrites them with
                // the old current position.
                this.steerAi(deltaTime);

                this.move(deltaTime);
                this.handleWallCollision();
                this.checkFinishLine();
                this.updateRouteProgress();

                if (this.world.difficulty == 1) {
                    this.checkCheckpoint();
                }
                this.updateLight();

                for (int i = 0; i < this.wheels.length; ++i) {
                    this.wheels[i].preRotate(45.0F, -1.0F, 0.0F, 0.0F);
                }

                this.positions[2] = this.point[0];
                this.positions[3] = this.point[2];
                break;
        }
    }

    /**
     * lapNumber is 1-based, and index 0 is the halfway split and 1 the finish split; lap 2's
     * finish is slot 3.
     */
    public final int getLapTime(int lapNumber, int index) {
        return this.lapTimes[2 * (lapNumber - 1) + index];
    }

    public final void animateFlame() {
        if (this.nitroActive) {
            if (++this.flameFrame >= this.flameImages.length) {
                this.flameFrame = 0;
            }
            this.nosMesh.getAppearance(0).getTexture(0).setImage(this.flameImages[this.flameFrame]);
        }
    }

    /**
     * On finish, nitro is switched off and hidden, and AI steering starts from the current route
     * index. That index wraps to 0 if it is outside paths[8].
     */
    public final void setFinished(boolean b) {
        if (b) {
            this.stopNitro();
            this.nosMesh.setRenderingEnable(this.nitroActive);
            this.state = 2;
            this.paths[8].resetNearest();
            this.aiPointIndex = this.routeIndex;
            if (this.aiPointIndex >= this.paths[8].pointCount) {
                this.aiPointIndex = 0;
            }
        } else {
            this.state = 1;
        }
    }

    public final void updateLight() {
        // The light is skipped when there is no light or no path at index 2.
        if (this.light == null || this.paths[2] == null) {
            return;
        }
        this.paths[2].findNearestIndex(this.point[0], this.point[2]);
        this.paths[2].getNearestPoint(this.nearest);
        // The light follows the nearest point on paths[2] at a fixed height of 3.
        this.light.setTranslation(this.nearest[0], 3.0F, this.nearest[1]);
    }

    public final int getSpeedKmh() {
        // Truncates: speed 51 gives 114.0156, shown as 114.
        return (int) (this.speed * 2.2356F);
    }

    public final String getLapTimeText() {
        return GameResources.formatTime(this.lapTime);
    }

    public final boolean isNitroLow() {
        return this.nitro < 20.0F && this.nitro > 0.0F;
    }

    public final boolean isTurning() {
        return this.turnFrames >= 2;
    }

    public final boolean isRacing() {
        return this.state == 1;
    }

    public final float getRenderAngle() {
        return -this.heading;
    }

    public final float getVisualHeading() {
        // Includes drift, so it matches the rendered yaw; the wall collision uses it for the
        // impact angle.
        return -(this.heading + this.driftAngle);
    }

    public final float getPrevX() {
        return this.positions[0];
    }

    public final float getPrevZ() {
        return this.positions[1];
    }

    public final boolean isWrecked() {
        // With world.noDamage the car is never reported as wrecked, although damage still
        // accumulates.
        if (this.world.noDamage) {
            return false;
        }
        return this.damage >= 100.0F;
    }

    public final float distanceSqTo(float x, float z) {
        // Squared distance, so callers compare it with squared thresholds and no square root is
        // taken.
        float dx = this.getX() - x;
        float dz = this.getZ() - z;
        return dx * dx + dz * dz;
    }

    /**
     * The lap counts only while the car is on the last route point, at index pointCount - 2. The
     * previous-to-current step must cross gridZ in the driving direction, and the current x
     * must lie strictly between the line's ends.
     */
    public final boolean crossedFinishLine() {
        // Facing back, the step must go from above gridZ to below it. For example, with gridZ 10,
        // z going from 9.8 to 10.3 counts only for the normal direction.
        if (this.facingBack) {
            return (this.routeIndex == this.paths[7].pointCount - 2) && (this.positions[1] > world.gridZ) && (this.positions[3] < world.gridZ) && (this.positions[2] > world.leftBound) && (this.positions[2] < world.rightBound);
        } else {
            return (this.routeIndex == this.paths[7].pointCount - 2) && (this.positions[1] < world.gridZ) && (this.positions[3] > world.gridZ) && (this.positions[2] > world.leftBound) && (this.positions[2] < world.rightBound);
        }
    }

    /**
     * Overwrites point with the current position at y 0; callers get the squared distance to the
     * current route point.
     */
    public final float getRouteDistance() {
        this.point[0] = this.positions[2];
        this.point[1] = 0.0F;
        this.point[2] = this.positions[3];

        return this.paths[7].distanceSquaredTo(this.routeIndex, this.point);
    }

    /**
     * Lap decides first, then route index. Index pointCount - 2 counts as behind index 0 on the
     * same lap. On the same index, the car with the smaller squared distance to the route point is
     * ahead, and ties return false.
     */
    public final boolean isAheadOf(Racer a) {
        if (this.lap != a.lap) {
            if (this.lap > a.lap) {
                return true;
            }
            return false;
        }
        if (this.routeIndex != a.routeIndex) {
            if (this.routeIndex == this.paths[7].pointCount - 2 && a.routeIndex == 0) {
                return false;
            }
            if (this.routeIndex == 0 && a.routeIndex == this.paths[7].pointCount - 2) {
                return true;
            }
            if (this.routeIndex > a.routeIndex) {
                return true;
            }
            return false;
        }
        if (a.getRouteDistance() > this.getRouteDistance()) {
            return true;
        }
        return false;
    }

    /**
     * Zeroing deltaTime on the activation frame means no nitro burns on the frame it switches on.
     * With infiniteNitro the tank never drains.
     */
    public final void useNitro(float deltaTime) {
        // The last burn can overshoot below zero; for example, 0.1 left at rate 15 over 0.05 s
        // leaves -0.65, and the next call stops nitro.
        if (this.nitro > 0.0F) {
            this.animateFlame();
            if (!this.nitroActive) {
                this.nitroActive = true;
                deltaTime = 0.0F;
                if (!(this instanceof ChaserCar)) {
                    this.world.playNitro();
                }
            }
            if (!this.infiniteNitro) {
                this.nitro -= deltaTime * this.nitroBurnRate;
            }
        } else {
            this.stopNitro();

            if (!(this instanceof ChaserCar)) {
                this.world.setMessage(GameResources.getText(24));
            }
        }
    }

    public final float getNosProgress() {
        return this.nitro / 100.0F;
    }

    public final float getDamageRatio() {
        return this.damage / 100.0F;
    }

    /**
     * Only clears the flag; updateSpeed then lets nitroSpeed decay at 5 per second.
     */
    public final void stopNitro() {
        this.nitroActive = false;
    }

    /**
     * Releases every set path and drops all references, so any later call on this car throws
     * NullPointerException.
     */
    public void dispose() {
        this.midlet = null;
        this.world = null;
        this.carGroup = null;
        this.worldGroup = null;
        this.transform = null;
        this.light = null;
        this.nosMesh = null;
        this.flameImages = null;
        this.wheels = null;
        if (this.paths != null) {
            for (int i = 0; i < this.paths.length; i++) {
                if (this.paths[i] != null) {
                    this.paths[i].release();
                    this.paths[i] = null;
                }
            }
        }
        this.paths = null;
        this.point = null;
        this.tmpPoint = null;
        this.positions = null;
        this.hitInfo = null;
        this.corners = null;
        this.nearest = null;
        this.lapTimes = null;
        Runtime.getRuntime().gc();
    }

    public final void getPosition(float[] target) {
        target[0] = this.positions[2];

        // The fixed 0.5 matches the height used by the setTranslation calls.
        target[1] = 0.5F;

        target[2] = this.positions[3];
    }

    public final float getX() {
        return this.positions[2];
    }

    public final float getZ() {
        return this.positions[3];
    }

    /**
     * Builds the footprint rectangle centered on the local origin, with corners in order around it
     * and w = 1 so a Transform can map them. For example, width 2 and length 4 give (-1,2), (1,2),
     * (1,-2), (-1,-2). target needs at least 16 floats.
     */
    public final void getCorners(float[] target) {
        this.corners[0] = (-this.modelWidth) / 2.0F;
        this.corners[1] = 0.0F;
        this.corners[2] = this.modelLength / 2.0F;
        this.corners[3] = 1.0F;
        this.corners[4] = (-this.corners[0]);
        this.corners[5] = 0.0F;
        this.corners[6] = this.corners[2];
        this.corners[7] = 1.0F;
        this.corners[8] = (-this.corners[0]);
        this.corners[9] = 0.0F;
        this.corners[10] = (-this.corners[2]);
        this.corners[11] = 1.0F;
        this.corners[12] = this.corners[0];
        this.corners[13] = 0.0F;
        this.corners[14] = (-this.corners[2]);
        this.corners[15] = 1.0F;

        System.arraycopy(this.corners, 0, target, 0, this.corners.length);
    }

    public final void setPath(PolylinePath polyline, int i) {
        // paths must already be allocated with a length greater than i.
        this.paths[i] = polyline;
    }

    /**
     * Collision response between cars. It adds damage, trims speed by 5%, and moves the car back
     * to its previous position. It then tries a 0.6-unit nudge in direction angle (radians), plus
     * an 8-degree turn away from the side the local point (otherX, otherZ) lies on.
     */
    public void collideWithCar(float angle, float otherX, float otherZ) {
        // Damage grows with speed relative to the top speed including nitro. For example, speed 33
        // with topSpeed 51 adds 33 / 66 * 2.5 = 1.25.
        this.damage += this.speed / (this.topSpeed + 15.0F) * 2.5F;
        if (this.damage > 100.0F) {
            this.damage = 100.0F;
        }
        this.speed *= 0.95F;
        // The car is first snapped back to its previous position; if the nudge below is blocked,
        // it stays there.
        this.carGroup.setTranslation(this.positions[0], 0.5F, this.positions[1]);
        this.paths[0].findNearestIndex(this.positions[0], this.positions[1]);
        this.paths[1].findNearestIndex(this.positions[0], this.positions[1]);

        // sin goes to x and cos to z, so angle 0 nudges 0.6 along +z.
        float nudgeX = 0.6F * (float) Math.sin(angle);
        float nudgeZ = 0.6F * (float) Math.cos(angle);

        this.tmpPoint[0] = 0.0F;
        this.tmpPoint[1] = 0.0F;
        this.tmpPoint[2] = 0.0F;
        this.tmpPoint[3] = 1.0F;

        this.carGroup.getCompositeTransform(this.transform);
        this.transform.transform(this.tmpPoint);

        // point is laid out like positions (from x, from z, to x, to z), so intersectSegment tests
        // the path of the nudge.
        this.point[0] = this.positions[0];
        this.point[1] = this.positions[1];
        this.point[2] = this.tmpPoint[0] + nudgeX;
        this.point[3] = this.tmpPoint[2] + nudgeZ;

        // The inverse maps the other point into car space; a negative x there puts it on the car's
        // negative-x side.
        this.transform.invert();

        this.tmpPoint[0] = otherX;
        this.tmpPoint[1] = 0.0F;
        this.tmpPoint[2] = otherZ;
        this.tmpPoint[3] = 1.0F;
        this.transform.transform(this.tmpPoint);

        boolean onLeft;

        if (this.tmpPoint[0] < 0.0F) {
            onLeft = true;
        } else {
            onLeft = false;
        }

        boolean blocked = false;
        if (this.paths[0].intersectSegment(this.point, false, null)) {
            blocked = true;
        } else if (this.paths[1].intersectSegment(this.point, false, null)) {
            blocked = true;
        }
        if (!blocked) {
            this.carGroup.translate(nudgeX, 0.0F, nudgeZ);

            byte side;

            if (onLeft) {
                side = -1;
            } else {
                side = 1;
            }

            // The heading changes by 8 degrees, with the sign set by that side. It is not
            // normalized here.
            this.heading += side * 8.0F;

            this.carGroup.setOrientation(this.heading, 0.0F, -1.0F, 0.0F);

            this.carGroup.getCompositeTransform(this.transform);

            this.point[0] = 0.0F;
            this.point[1] = 0.0F;
            this.point[2] = 0.0F;
            this.point[3] = 1.0F;

            // Recomputes the world position after the nudge and turn, and stores it as the current
            // position.
            this.transform.transform(this.point);

            this.positions[2] = this.point[0];
            this.positions[3] = this.point[2];
        }
    }

    public final void addRoutePoint(float x, float z) {
        this.paths[7].addPoint(x, z);
    }

    /**
     * otherCorners holds four homogeneous corners, 16 floats, in group's space and is overwritten
     * with them in car space. The result is true if any edge has both ends inside the car
     * rectangle. It is also true if the ends share no outside side under outcodes.
     */
    public final boolean overlaps(float[] otherCorners, Group group) {
        float minX = (-this.modelWidth) / 2.0F;
        float maxX = this.modelWidth / 2.0F;
        float maxZ = this.modelLength / 2.0F;
        float minZ = (-this.modelLength) / 2.0F;
        byte code = 0;
        byte nextCode = 0;

        // Maps the other car's corners into this car's local space, where the car is an
        // axis-aligned box.
        group.getTransformTo(this.carGroup, this.transform);

        this.transform.transform(otherCorners);

        for (int i = 0; i < 4; i++) {
            float x = otherCorners[0 + i * 4];
            float z = otherCorners[2 + i * 4];
            // The modulo wraps the last edge back to the first corner: for i = 3 the index is 16 %
            // 16 = 0.
            float x2 = otherCorners[(0 + (i + 1) * 4) % otherCorners.length];
            float z2 = otherCorners[(2 + (i + 1) * 4) % otherCorners.length];

            code = computeOutcode(x, z, minX, maxX, minZ, maxZ);
            nextCode = computeOutcode(x2, z2, minX, maxX, minZ, maxZ);

            if ((code == 0) && (nextCode == 0)) {
                return true;
            }
            // Codes sharing no outside bit cannot be rejected outright, so the edge is counted as
            // overlapping without clipping.
            if ((code & nextCode) == 0) {
                return true;
            }
        }
        return false;
    }

    public final PolylinePath getCheckpointPath() {
        return this.paths[9];
    }

    /**
     * Tests the prev-to-current movement segment against paths 0 and then 1; the first hit wins.
     */
    public final void handleWallCollision() {
        float turn = 0.0F;
        boolean hit = false;
        this.paths[0].findNearestIndex(this.point[0], this.point[2]);
        this.paths[1].findNearestIndex(this.point[0], this.point[2]);

        if (this.paths[0].intersectSegment(this.positions, true, this.hitInfo)) {
            hit = true;
            // The turn is 12.5 degrees, with opposite signs for the two paths, and facingBack
            // flips both.
            turn = (this.facingBack ? -1 : 1) * 12.5F;
        } else if (this.paths[1].intersectSegment(this.positions, true, this.hitInfo)) {
            hit = true;
            turn = (this.facingBack ? 1 : -1) * 12.5F;
        }

        if (hit) {
            if (!(this instanceof ChaserCar)) {
                // Only non-chaser cars trigger world.forceFinish and the collision sound.
                this.world.forceFinish();
                this.world.playCollision();
            }

            double wallAngle = Math.toRadians(this.hitInfo[6]);
            double impact = Math.cos(wallAngle + Math.toRadians(getVisualHeading()));

            impact = Math.abs(impact);
            // The damage is 1 + 2.5 * |cos| * speed / (topSpeed + 15). For example, a square hit
            // at speed 33 with topSpeed 51 gives 1 + 1.25 = 2.25, capped at 100.
            impact *= (this.speed / (this.topSpeed + 15.0F));
            impact *= 2.5D;
            impact++;

            this.damage = ((float) Math.min(this.damage + impact, 100.0D));

            // Places the car 1.15 units from the hit point along wallAngle (sin to x, cos to z).
            this.point[0] = this.hitInfo[0];
            this.point[2] = this.hitInfo[1];
            this.point[0] += (float) (1.15F * Math.sin(wallAngle));
            this.point[2] += (float) (1.15F * Math.cos(wallAngle));

            this.carGroup.setTranslation(this.point[0], 0.5F, this.point[2]);
            this.heading += turn;

            this.carGroup.setOrientation(this.heading, 0.0F, -1.0F, 0.0F);

            this.speed *= 0.95F;
        }
    }

    public final void checkFinishLine() {
        if (crossedFinishLine()) {
            // Only race mode 0 records lap splits. The length check stops laps beyond laps
            // from writing past lapTimes.
            if ((this.world.difficulty == 0) && (2 * (this.lap - 1) + 1 < this.lapTimes.length)) {
                this.lapTimes[(2 * (this.lap - 1) + 1)] = this.lapTime;

                this.world.onLapSplit(this instanceof ChaserCar, this.lap, 1);
            }

            // The lap still increments when the split is not recorded.
            this.lap += 1;

            // A bestTime of 0 means none is set yet; for example, 61000 replaces 62500.
            if ((this.lapTime < this.bestTime) || (this.bestTime == 0)) {
                this.bestTime = this.lapTime;
            }
            this.lapCompleted = true;
            this.lapTime = 0;
        } else {
            this.lapCompleted = false;
        }
    }

    /**
     * accelFrames 10 makes the first unbraked frame reach 11 and get full acceleration right away.
     */
    public final void startRace() {
        this.state = 1;
        this.accelFrames = 10;
    }

    /**
     * With full nitro the speed settles at topSpeed + nitroSpeed: 51 is clamped first, then 15 is
     * added, giving 66. Below top speed, nitroSpeed is added every call, so it acts as extra
     * acceleration.
     */
    public final void updateSpeed(float deltaTime) {
        this.speed += this.acceleration * deltaTime;
        if (this.speed < 0.0F) {
            this.speed = 0.0F;
        } else if (this.speed > this.topSpeed) {
            this.speed = this.topSpeed;
        }
        boolean isChaser = this instanceof ChaserCar;

        if (this.nitroActive) {
            // Chasers build up 0.5 per second to a cap of 3, players 5 per second to 15, and the
            // boost decays at 5 per second when off.
            this.nitroAcceleration = (isChaser ? 0.5F : 5.0F);
        } else {
            this.nitroAcceleration = (-5.0F);
        }
        float maxNitroSpeed = isChaser ? 3.0F : 15.0F;
        this.nitroSpeed += this.nitroAcceleration * deltaTime;
        if (this.nitroSpeed < 0.0F) {
            this.nitroSpeed = 0.0F;
        } else if (this.nitroSpeed > maxNitroSpeed) {
            this.nitroSpeed = maxNitroSpeed;
        }
        this.speed += this.nitroSpeed;
    }

    public final void move(float deltaTime) {
        this.updateSpeed(deltaTime);
        if (isTurning()) {
            // Drift grows 15 degrees per second toward turnDirection and is clamped to ±25; one
            // second of turning gives 15.
            this.driftAngle += this.turnDirection * 15.0F * deltaTime;
            if (this.driftAngle < -25.0F) {
                this.driftAngle = (-25.0F);
            } else if (this.driftAngle > 25.0F) {
                this.driftAngle = 25.0F;
            }
            // Above 14 degrees of drift a player car skids.
            if ((Math.abs(this.driftAngle) > 14.0F) && (!(this instanceof ChaserCar))) {
                if (!this.skidding) {
                    this.skidding = true;
                    this.world.playSkid();
                }
            } else {
                this.skidding = false;
            }
            this.carGroup.setOrientation(this.heading + this.driftAngle, 0.0F, -1.0F, 0.0F);
        } else if (this.driftAngle != 0.0F) {
            // Let the drift angle unwind back into the heading
            float step = this.turnDirection * 15.0F * deltaTime;
            this.heading = GameResources.normalizeAngle(this.heading + step);
            this.driftAngle -= step;
            // Stops the unwinding at zero instead of overshooting, and resets turnFrames.
            if (this.turnDirection == -1 && this.driftAngle > 0.0F) {
                this.driftAngle = 0.0F;
                this.turnFrames = 0;
            } else if (this.turnDirection == 1 && this.driftAngle < 0.0F) {
                this.driftAngle = 0.0F;
                this.turnFrames = 0;
            }
            this.carGroup.setOrientation(this.heading + this.driftAngle, 0.0F, -1.0F, 0.0F);
        }
        this.point[0] = 0.0F;
        this.point[1] = 0.0F;
        // Moves speed * deltaTime along the car's local z axis, converted to world space.
        this.point[2] = this.speed * deltaTime;
        this.point[3] = 1.0F;
        // The composite transform maps the local forward step to the group's parent space, so
        // point becomes the new translation.
        this.carGroup.getCompositeTransform(this.transform);
        this.transform.transform(this.point);

        this.carGroup.setTranslation(this.point[0], this.point[1], this.point[2]);

        // The current position becomes the previous one, so positions describes the segment moved
        // this frame.
        this.positions[0] = this.positions[2];
        this.positions[1] = this.positions[3];
        this.positions[2] = this.point[0];
        this.positions[3] = this.point[2];
    }

    public final void tiltLeft() {
        // The step is per call, not per second, so tilt speed depends on frame rate; only child 0
        // leans, about the z axis.
        this.tilt -= 1.05F;
        if (this.tilt < -this.maxTilts[this.carType]) {
            this.tilt = (-this.maxTilts[this.carType]);
        }
        this.carGroup.getChild(0).setOrientation(this.tilt, 0.0F, 0.0F, 1.0F);
    }

    public final void tiltRight() {
        this.tilt += 1.05F;
        if (this.tilt > this.maxTilts[this.carType]) {
            this.tilt = this.maxTilts[this.carType];
        }
        this.carGroup.getChild(0).setOrientation(this.tilt, 0.0F, 0.0F, 1.0F);
    }

    public final void resetTilt() {
        // Eases toward 0 by 1.05 per call without crossing it; for example, 2.0 becomes 0.95, then
        // 0.
        if (this.tilt > 0.0F) {
            this.tilt -= 1.05F;
            if (this.tilt < 0.0F) {
                this.tilt = 0.0F;
            }
            this.carGroup.getChild(0).setOrientation(this.tilt, 0.0F, 0.0F, 1.0F);
        } else if (this.tilt < 0.0F) {
            this.tilt += 1.05F;
            if (this.tilt > 0.0F) {
                this.tilt = 0.0F;
            }
            this.carGroup.getChild(0).setOrientation(this.tilt, 0.0F, 0.0F, 1.0F);
        }
    }

    public final void checkHalfway() {
        // Halfway route point, kept on an even index
        int half = this.paths[7].pointCount / 2;
        // For example, pointCount 30 gives 15, raised to 16; 28 gives 14.
        if (half % 2 == 1) {
            half++;
        }
        int slot = (this.lap - 1) * 2;
        // The bound check stops laps beyond laps from writing past lapTimes.
        if (slot < this.lapTimes.length && this.routeIndex == half) {
            this.lapTimes[slot] = this.lapTime;
            this.world.onLapSplit(this instanceof ChaserCar, this.lap, 0);
        }
    }

    public final void checkCheckpoint() {
        // Triggers within about 14.1 units (200 squared).
        if (this.paths[9].distanceSquaredTo(this.checkpointIndex, this.point) < 200.0F) {
            this.world.passCheckpoint((this.checkpointIndex - 2) / 6 + 1);
            this.checkpointIndex += 6;
            // After the last checkpoint it wraps to the first, at index 2.
            if (this.checkpointIndex >= this.paths[9].pointCount) {
                this.checkpointIndex = 2;
            }
            refillNitro();
        }
    }

    public final void updateRouteProgress() {
        // A squared distance under 1000 (about 31.6 units) advances to the next route point.
        // Advancing stops at pointCount - 2 until the lap completes.
        float distanceSq = this.paths[7].distanceSquaredTo(this.routeIndex, this.point);
        if (this.lapCompleted) {
            this.routeIndex = 0;
            checkHalfway();
        } else if (distanceSq < 1000.0F && this.routeIndex != this.paths[7].pointCount - 2) {
            this.routeIndex += 2;
            checkHalfway();
        }
        // More than 60 consecutive frames of growing distance mark the car as going the wrong way.
        if (distanceSq > this.lastRouteDistance) {
            this.wrongWayFrames++;
        } else {
            this.wrongWayFrames = 0;
        }
        this.lastRouteDistance = distanceSq;
        this.wrongWay = this.wrongWayFrames > 60;
        // While going the wrong way the nearPath flags keep their last values. Otherwise each is
        // set if the car is within about 44.7 units (2000 squared) of that path, and nearestIndex
        // keeps paths[6]'s result.
        if (!this.wrongWay) {
            this.nearPath3 = false;
            this.nearPath4 = false;
            this.nearPath5 = false;
            this.nearPath6 = false;

            this.nearestIndex = this.paths[3].findNearestIndex(this.point[0], this.point[2]);
            if (this.paths[3].distanceSqFrom(this.nearestIndex, this.point) < 2000.0F) {
                this.nearPath3 = true;
            }
            this.nearestIndex = this.paths[4].findNearestIndex(this.point[0], this.point[2]);
            if (this.paths[4].distanceSqFrom(this.nearestIndex, this.point) < 2000.0F) {
                this.nearPath4 = true;
            }
            this.nearestIndex = this.paths[5].findNearestIndex(this.point[0], this.point[2]);
            if (this.paths[5].distanceSqFrom(this.nearestIndex, this.point) < 2000.0F) {
                this.nearPath5 = true;
            }
            this.nearestIndex = this.paths[6].findNearestIndex(this.point[0], this.point[2]);
            if (this.paths[6].distanceSqFrom(this.nearestIndex, this.point) < 2000.0F) {
                this.nearPath6 = true;
            }
        }
    }

    /**
     * Unpacks 2-bit fields: turbo bits 0-1, jet 2-3, fuel 4-5, weight 6-7, nitro type 12-13, grip
     * 14-15, nitro level 16-17. For example, 0x1005 gives turbo 1, jet 1 and nitro type 1, so
     * acceleration rises by 0.12, topSpeed by 1.5 and the burn rate is 6.
     */
    private void applyUpgrades(int upgrades) {
        int nitroType = (upgrades & 0x3000) >> 12;
        this.nitro = 100.0F;
        this.nitroBurnRate = this.nitroBurnRates[nitroType];
        int turboLevel = upgrades & 0x3;
        int jetLevel = (upgrades & 0xC) >> 2;
        int fuelType = (upgrades & 0x30) >> 4;
        int weightType = (upgrades & 0xC0) >> 6;
        int gripLevel = (upgrades & 0xC000) >> 14;
        int nitroLevel = (upgrades & 0x30000) >> 16;
        if (turboLevel > 0) {
            this.accelerations[this.carType] += turboLevel * 0.1F;
            this.topSpeed += turboLevel * 1.0F;
        }
        if (jetLevel > 0) {
            this.accelerations[this.carType] += jetLevel * 0.02F;
            this.topSpeed += jetLevel * 0.5F;
        }
        if (fuelType > 0) {
            this.accelerations[this.carType] += fuelType * 0.06F;
            this.topSpeed += fuelType * 1.0F;
        }
        if (weightType > 0) {
            this.accelerations[this.carType] += weightType * 0.03F;
            this.topSpeed += weightType * 0.5F;
        }
        if (gripLevel > 0) {
            this.accelerations[this.carType] += gripLevel * 0.1F;
            this.topSpeed += gripLevel * 1.5F;
        }
        if (nitroLevel > 0) {
            this.accelerations[this.carType] += nitroLevel * 0.1F;
            this.topSpeed += nitroLevel * 2.0F;
        }
    }

    /**
     * Outcode of (x, z) against the box x in [minX, maxX], z in [minZ, maxZ]. 8 means left, 4
     * right, 2 below, 1 above, and 0 inside.
     */
    private byte computeOutcode(float x, float z, float minX, float maxX, float minZ, float maxZ) {
        byte code = 0;
        // Bounds are inclusive; for example, x below minX and z above maxZ give 8 | 1 = 9.
        if (x < minX) {
            code = 8;
        } else if (x > maxX) {
            code = 4;
        }
        if (z < minZ) {
            code = (byte) (code | 2);
        } else if (z > maxZ) {
            code = (byte) (code | 1);
        }
        return code;
    }

    public final void steerAi(float deltaTime) {
        // Loads the target point into positions[0..1]. Within about 15.8 units (250 squared) it
        // advances by 2, wraps to 0 and reloads.
        this.paths[8].getPoint(this.aiPointIndex, this.positions);

        float distanceSq = this.paths[8].distanceSqFrom(this.aiPointIndex, this.point);

        if (distanceSq < 250.0F) 
        {
            this.aiPointIndex += 2;

            if (this.aiPointIndex >= this.paths[8].pointCount) 
            {
                this.aiPointIndex = 0;
            }

            this.paths[8].getPoint(this.aiPointIndex, this.positions);
        }

        float dx = this.point[0] - this.positions[0];
        float dz = this.positions[1] - this.point[2];
        float angle = this.heading + this.driftAngle;

        this.targetAngle = GameResources.angleOf(dx, dz, false);
        this.targetAngle = GameResources.normalizeAngle(this.targetAngle);

        angle = GameResources.normalizeAngle(angle);

        // Steers only above speed 5. Errors under 2.75 degrees count as on course, so tilt eases
        // back instead.
        if (this.speed > 5.0F && this.aiSteerTicks >= 5) {
            if (Math.abs(this.targetAngle - angle) >= 2.75F) {
                float error = Math.abs(this.targetAngle - angle);

                // Takes the short way round: target 350 and angle 10 differ by 340, so the target
                // becomes -10 and the error 20.
                if (Math.abs(this.targetAngle - angle) > 180.0F) {
                    this.targetAngle += this.targetAngle > angle ? -360.0F : 360.0F;
                    error = Math.abs(this.targetAngle - angle);
                }

                // The step is capped at the remaining error so the heading does not overshoot;
                // turnRate 75 over 0.05 s allows 3.75.
                float step = Math.min(this.turnRate * deltaTime, error);
                // The turn side comes from the sign of the target's x in car space, not from the
                // angle difference; this overwrites point, and move recomputes it.
                GameResources.transformPoint(this.worldGroup, this.carGroup, this.transform, this.positions[0], 0.0F, this.positions[1], this.point);

                if (this.point[0] < 0.0F) {
                    this.turnDirection = 1;
                } else {
                    this.turnDirection = -1;
                }
                if (this.turnDirection == -1) {
                    tiltLeft();
                } else {
                    tiltRight();
                }
                if (++this.turnFrames > 2) {
                    this.turnFrames = 2;
                }
                this.heading += step * this.turnDirection;
                this.carGroup.setOrientation(this.heading, 0.0F, -1.0F, 0.0F);
                // Returning here skips the tilt reset and the turnFrames decay below.
                return;
            }
            resetTilt();
            if (this.turnFrames > 0) {
                this.turnFrames--;
            }
        }
    }
}
