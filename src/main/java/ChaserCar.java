/*
 * Drives a computer racer that paces a lead racer by rewriting its own speed and acceleration.
 * Work happens only in state 1 once paths[8] exists; after a 150-frame grace period it measures
 * squared ground distance to the lead and applies one rule set when racePosition is 1 and another
 * otherwise. The shared Racer steps then run in order: steering, moving, wall collision, finish
 * check and route progress. resetState reseeds position history and race counters.
 */
import javax.microedition.m3g.Group;

public final class ChaserCar extends Racer {
    private boolean farBehind;
    /**
     * Eight entries, so stageId must lie between 0 and 7.
     */
    private final float[] baseSpeeds = new float[] {5.0f, 6.0f, 7.0f, 8.0f, 11.0f, 12.0f, 11.0f, 12.0f};
    private float[] targetPoint;
    private float baseSpeed;
    private float leadSpeed;
    private int frameCount;

    public ChaserCar(GameWorld world, GameMidlet midlet, int carType, Group carGroup, Group worldGroup, int upgrades, boolean facingBack) {
        super(world, midlet, carType, carGroup, worldGroup, null, upgrades, facingBack, false);
        nitro = 100.0f;
        turnRate = 90.0f;
        if (!world.replay) {
            // Outside the demo replay the base speed comes from the table by stage; the replay
            // always uses the first entry.
            baseSpeed = baseSpeeds[world.stageId];
        } else {
            baseSpeed = baseSpeeds[0];
        }
        targetPoint = new float[3];
        lap = 1;
    }

    public final void resetState() {
        GameResources.transformPoint(carGroup, worldGroup, transform, 0.0f, 0.0f, 0.0f, point);
        // Previous and current x,z pairs both get the present point, so the first update sees no
        // movement.
        positions[0] = point[0];
        positions[1] = point[2];
        positions[2] = point[0];
        positions[3] = point[2];
        lap = 1;
        racePosition = 2;
        routeIndex = 0;
        // Starts one above the table acceleration for this car type.
        acceleration = accelerations[carType] + 1.0f;
    }

    public final void dispose() {
        targetPoint = null;
        super.dispose();
        Runtime.getRuntime().gc();
    }

    public final void updateWithLead(float deltaTime, Racer leadRacer, boolean leadFinished) {
        switch (state) {
            case 1: {
                if (paths[8] == null) {
                    return;
                }
                // Lap time is kept in milliseconds: a 0.05 s frame adds 50.
                lapTime = (int)(lapTime + deltaTime * 1000.0f);
                ++aiSteerTicks;
                GameResources.transformPoint(carGroup, worldGroup, transform, 0.0f, 0.0f, 0.0f, point);
                // Nitro is stopped every frame and re-enabled only through useNitroOnStraight
                // below.
                stopNitro();
                ++frameCount;
                if (frameCount > 150 && !leadFinished) {
                    leadRacer.getPosition(targetPoint);
                    // The lead's speed without its nitro part.
                    leadSpeed = leadRacer.speed - leadRacer.nitroSpeed;
                    float dx = point[0] - targetPoint[0];
                    float dz = point[2] - targetPoint[2];
                    float distSq = dx * dx + dz * dz;
                    switch (racePosition) {
                        case 1: {
                            acceleration = 0.25f;
                            // 150 is about 12.2 units squared and 20000 about 141.
                            if (distSq < 150.0f) {
                                useNitroOnStraight(deltaTime);
                            }
                            if (distSq > 20000.0f) {
                                // The ticker is chosen once per stretch of being far behind.
                                if (!farBehind) {
                                    world.chooseTicker();
                                    farBehind = true;
                                }
                                // Example: a lead at 40 gives speed 30; below 25 the chaser is
                                // only capped at 25.
                                if (leadSpeed < 25.0f) {
                                    speed = Math.min(speed, 25.0f);
                                    break;
                                }
                                speed = leadSpeed - 10.0f;
                                break;
                            }
                            // Within range the far-behind flag clears and the acceleration trails
                            // the lead's by 5, never below zero.
                            farBehind = false;
                            acceleration = Math.max(0.0f, leadRacer.acceleration - 5.0f);
                            speed = Math.min(topSpeed, speed);
                            break;
                        }
                        default: {
                            useNitroOnStraight(deltaTime);
                            // Within about 141 units speed is left to the normal racer logic.
                            if (!(distSq > 20000.0f)) break;
                            // Far behind outside phase 1, the chaser runs at the lead's pace plus
                            // its base speed, capped at topSpeed.
                            speed = leadSpeed + baseSpeed;
                            if (speed > topSpeed) {
                                speed = topSpeed;
                            }
                            // Restores the table acceleration after the reductions applied when
                            // racePosition is 1.
                            acceleration = accelerations[carType];
                            break;
                        }
                    }
                }
                this.steerAi(deltaTime);
                this.move(deltaTime);
                this.handleWallCollision();
                this.checkFinishLine();
                this.updateRouteProgress();
                for (int i = 0; i < wheels.length; ++i) {
                    // Wheels turn a fixed 45° per update whatever the speed.
                    wheels[i].preRotate(45.0f, -1.0f, 0.0f, 0.0f);
                }
                // Records the point sampled before move as the current position.
                positions[2] = point[0];
                positions[3] = point[2];
                nosMesh.setRenderingEnable(nitroActive);
                break;
            }
        }
    }

    public final void collideWithCar(float angle, float otherX, float otherZ) {
        super.collideWithCar(angle, otherX, otherZ);
        // Clears the steering tick counter after each collision, so steering waits five updates.
        aiSteerTicks = 0;
    }

    private void useNitroOnStraight(float deltaTime) {
        // Nitro is used only while some remains and no turn is in progress.
        if (nitro > 0.0f) {
            if (turnFrames == 0) {
                this.useNitro(deltaTime);
            }
        }
    }
}
