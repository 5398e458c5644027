import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;

/**
 * Racer that trails a lead racer and adjusts its speed to the gap between them.
 */
public final class ChaserCar extends Racer {
    private boolean turning;
    private final float[] speedTable2 = new float[] {5.0f, 6.0f, 7.0f, 8.0f, 11.0f, 12.0f, 11.0f, 12.0f};
    private float[] targetPoint;
    private float baseSpeed;
    private float gapDistance;
    private int frameCount;

    public ChaserCar(GameWorld world1, GameMidlet midlet1, int classIndex, Group rootGroup, Group parentGroup, int routeIndex, boolean isPlayer2) {
        super(world1, midlet1, classIndex, rootGroup, parentGroup, null, routeIndex, isPlayer2, false);
        energy = 100.0f;
        turnSpeed = 90.0f;
        if (!world.isTraining) {
            // Outside training the base speed comes from the table by car type; training always
            // uses the first entry.
            baseSpeed = speedTable2[world.carType];
        } else {
            baseSpeed = speedTable2[0];
        }
        targetPoint = new float[3];
        lap = 1;
    }

    public final void resetState() {
        GameResources.transformPoint(rootGroup, trackGroup, transform, 0.0f, 0.0f, 0.0f, sensorPos);
        position[0] = sensorPos[0];
        position[1] = sensorPos[2];
        // The current and previous position pairs are both set to the spawn point, so the first
        // frame shows no movement.
        position[2] = sensorPos[0];
        position[3] = sensorPos[2];
        lap = 1;
        turnPhase = 2;
        routeIndex = 0;
        throttle = maxDamping[classIndex] + 1.0f;
    }

    public final void dispose() {
        targetPoint = null;
        super.dispose();
        Runtime.getRuntime().gc();
    }

    public final void updateWithLead(float deltaTime, Racer leadRacer, boolean leadFinished) {
        switch (mode) {
            case 1: {
                if (sensors[8] == null) {
                    return;
                }
                lapTime = (int)(lapTime + deltaTime * 1000.0f);
                ++sampleTimer;
                GameResources.transformPoint(rootGroup, trackGroup, transform, 0.0f, 0.0f, 0.0f, sensorPos);
                hideModel();
                ++frameCount;
                // Chasing only begins after 150 updates and stops once the lead has finished;
                // before that the car just follows its route.
                if (frameCount > 150 && !leadFinished) {
                    leadRacer.getPosition(targetPoint);
                    // Speed minus boost level of the lead, used as the speed reference for
                    // catching up.
                    gapDistance = leadRacer.speed - leadRacer.boostLevel;
                    float dx = sensorPos[0] - targetPoint[0];
                    float dz = sensorPos[2] - targetPoint[2];
                    float distSq = dx * dx + dz * dz;
                    switch (turnPhase) {
                        case 1: {
                            throttle = 0.25f;
                            if (distSq < 150.0f) {
                                steerAway(deltaTime);
                            }
                            // Beyond 20000 squared units the chaser is far behind: the world is
                            // told once per stretch, and speed is set from the lead's pace.
                            if (distSq > 20000.0f) {
                                if (!turning) {
                                    world.onChaserBlocked();
                                    turning = true;
                                }
                                // A slow lead caps the chaser at 25 rather than letting speed fall
                                // to lead pace minus 10.
                                if (gapDistance < 25.0f) {
                                    speed = Math.min(speed, 25.0f);
                                    break;
                                }
                                speed = gapDistance - 10.0f;
                                break;
                            }
                            // Within range the blocked flag clears and the throttle trails the
                            // lead's by 5, never below zero.
                            turning = false;
                            throttle = Math.max(0.0f, leadRacer.throttle - 5.0f);
                            speed = Math.min(maxSpeed, speed);
                            break;
                        }
                        default: {
                            steerAway(deltaTime);
                            if (!(distSq > 20000.0f)) break;
                            // Far behind outside phase 1, the chaser runs at the lead's pace plus
                            // its base speed, capped at maxSpeed.
                            speed = gapDistance + baseSpeed;
                            if (speed > maxSpeed) {
                                speed = maxSpeed;
                            }
                            throttle = maxDamping[classIndex];
                            break;
                        }
                    }
                }
                this.followRoute(deltaTime);
                this.updateMotion(deltaTime);
                this.handleTrackCollision();
                this.updateGate();
                this.updateSensors();
                for (int i = 0; i < wheelNodes.length; ++i) {
                    ((Transformable)wheelNodes[i]).preRotate(45.0f, -1.0f, 0.0f, 0.0f);
                }
                position[2] = sensorPos[0];
                position[3] = sensorPos[2];
                ((Node)mesh).setRenderingEnable(visible);
                break;
            }
        }
    }

    public final void updatePhysics(float deltaTime, float state1, float state2) {
        super.updatePhysics(deltaTime, state1, state2);
        // Clears the sample counter after each physics step so sampling restarts.
        sampleTimer = 0;
    }

    private void steerAway(float deltaTime) {
        // Fuel is drawn only while energy remains and no turn is in progress.
        if (energy > 0.0f) {
            if (turnState == 0) {
                this.consumeFuel(deltaTime);
            }
        }
    }
}
