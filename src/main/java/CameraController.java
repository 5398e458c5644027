/*
 * Aims an M3G camera at one car group through modes held in state: 0 follows at an offset along
 * the car's heading, 1 hides the car and sits at its position, 2 parks at the nearest track point
 * and turns toward the car, and 3, set by setModels, poses like mode 1 without hiding the car.
 * Each frame update picks the mode from the car's squared distance to the track polyline, then
 * updatePose places the camera. attachCamera must run before the perspective, zoom and pose
 * methods, and track must be set before update or mode 2, since they use camera and track
 * directly.
 */
import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class CameraController {
    public static float nearClip = 0.2f;
    public static float farClip = 2000.0f;
    private byte state;
    private Group currentModel;
    public Camera camera;
    public PolylinePath track;
    private Random random;
    private Transform transform;
    private float[] position;
    /**
     * Fixed at construction; turns the camera 180° about Y in attachCamera and reverses the
     * direction moveForward travels.
     */
    private boolean flipped;
    private float heightOffset;
    private float lateralOffset;
    private float aspect;
    private float fov;
    private float travelled;
    public boolean mirrored;
    /**
     * Counts update calls since construction or the last exit from trackside mode; random switches
     * do not clear it, so they recur every 100 frames.
     */
    private int stateFrames;

    public CameraController(boolean mirror) {
        flipped = mirror;
        random = new Random();
        position = new float[4];
        transform = new Transform();
        this.setState((byte)0, null);
        stateFrames = 0;
        fov = 50.0f;
    }

    public final void release() {
        currentModel = null;
        camera = null;
        if (track != null) {
            track.release();
        }
        track = null;
        random = null;
        transform = null;
        position = null;
        Runtime.getRuntime().gc();
    }

    public final void setModels(Group carGroup, Group reference) {
        this.setGroup(carGroup);
        this.setState((byte)3, reference);
    }

    public final void setGroup(Group group) {
        if (currentModel != null) {
            // The outgoing model is made visible again, and the new one is hidden only in mode 1,
            // so at most the current model is ever hidden.
            currentModel.setRenderingEnable(true);
        }
        currentModel = group;
        if (state == 1) {
            currentModel.setRenderingEnable(false);
        }
    }

    public final void attachCamera(Camera cam, int viewWidth, int viewHeight) {
        camera = cam;
        // Multiplying by 1.0f forces float division: a 240 by 320 view gives 0.75 rather than 0.
        aspect = viewWidth / (viewHeight * 1.0f);
        if (flipped) {
            camera.setOrientation(180.0f, 0.0f, 1.0f, 0.0f);
        } else {
            camera.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        }
        cam.setPerspective(fov, aspect, nearClip, farClip);
    }

    public final void setAspect(float viewAspect) {
        // Applies a temporary ratio without storing it; restoreAspect returns to the one from
        // attachCamera.
        camera.setPerspective(fov, viewAspect, nearClip, farClip);
    }

    public final void restoreAspect() {
        camera.setPerspective(fov, aspect, nearClip, farClip);
    }

    public final boolean isHidden() {
        boolean hidden = false;
        if (state == 1) {
            hidden = true;
        }
        return hidden;
    }

    public final void update(Group reference, Group carGroup1, Group carGroup2) {
        ++stateFrames;
        currentModel.getTranslation(position);
        // The car's x and z (elements 0 and 2) find its nearest track point; 9000 is about 95
        // units squared and 15000 about 122.
        int index = track.findNearestIndex(position[0], position[2]);
        float distSq = track.distanceSqFrom(index, position);
        if (state == 2) {
            // Trackside mode holds until the car is over about 95 units away, then returns to
            // chase with the mirror scale undone and the frame count cleared.
            if (distSq > 9000.0f) {
                this.setState((byte)0, null);
                camera.setScale(1.0f, 1.0f, 1.0f);
                stateFrames = 0;
            }
        } else {
            // Trackside starts after more than 20 frames in another mode once the car is in range,
            // and the return skips the random switch this frame.
            if (stateFrames > 20 && distSq < 9000.0f) {
                this.setState((byte)2, reference);
                return;
            }
            // Far from track points a switch is tried at frames 150, 250, 350 and so on; draws 0
            // and 1 give chase on either car, 2 and 3 the in-car view of either car unless already
            // in it, and 4 changes nothing.
            if (distSq > 15000.0f && stateFrames > 50 && stateFrames % 100 == 50) {
                switch (Math.abs(random.nextInt()) % 5) {
                    case 0: {
                        this.setState((byte)0, null);
                        this.setGroup(carGroup1);
                        break;
                    }
                    case 1: {
                        this.setState((byte)0, null);
                        this.setGroup(carGroup2);
                        break;
                    }
                    case 2: {
                        if (state == 1) break;
                        this.setState((byte)1, null);
                        this.setGroup(carGroup1);
                        break;
                    }
                    case 3: {
                        if (state == 1) break;
                        this.setState((byte)1, null);
                        this.setGroup(carGroup2);
                        break;
                    }
                }
            }
        }
    }

    public final boolean moveForward() {
        int dir = flipped ? 1 : -1;
        camera.translate(0.0f, 0.0f, dir * 1.5f);
        // Completes on the 47th call: 47 × 1.5 = 70.5 exceeds 69.5, while 46 calls reach only 69.
        boolean completed = (travelled += 1.5f) > 69.5f;
        if (completed) {
            this.reset();
        }
        return completed;
    }

    public final void reset() {
        camera.setScale(1.0f, 1.0f, 1.0f);
        camera.setOrientation(90.0f, 0.0f, 0.0f, 1.0f);
        this.setState((byte)0, null);
    }

    public final void zoom(boolean zoomIn) {
        if (zoomIn && fov < 65.0f) {
            camera.setPerspective(fov += 1.0f, aspect, nearClip, farClip);
        } else if (!zoomIn && fov > 50.0f) {
            camera.setPerspective(fov -= 1.0f, aspect, nearClip, farClip);
        }
        if (zoomIn) {
            // fov stays within 50 to 65 degrees; zooming in also shifts the camera sideways under
            // 0.05 units, negative whenever nextInt() % 2 is nonzero.
            int sign = random.nextInt() % 2 != 0 ? -1 : 1;
            camera.translate(random.nextFloat() % 0.05f * sign, 0.0f, 0.0f);
        }
    }

    public final void updatePose(World world, Racer racer) {
        GameResources.transformPoint(currentModel, world, transform, 0.0f, 0.0f, 0.0f, position);
        switch (state) {
            case 2: {
                camera.align(currentModel);
                break;
            }
            case 0: {
                // With angle 0 and offset 6.85, the unmirrored camera lands at z minus 6.85 facing
                // heading plus 180°; mirrored puts it on the other side facing the heading.
                double angleRad = Math.toRadians(racer.getRenderAngle());
                if (mirrored) {
                    camera.setTranslation((float)(position[0] + lateralOffset * Math.sin(angleRad)), position[1] + heightOffset, (float)(position[2] + lateralOffset * Math.cos(angleRad)));
                    camera.setOrientation(racer.getRenderAngle(), 0.0f, 1.0f, 0.0f);
                } else {
                    camera.setTranslation((float)(position[0] - lateralOffset * Math.sin(angleRad)), position[1] + heightOffset, (float)(position[2] - lateralOffset * Math.cos(angleRad)));
                    camera.setOrientation(racer.getRenderAngle() + 180.0f, 0.0f, 1.0f, 0.0f);
                }
                camera.postRotate(10.0f, -1.0f, 0.0f, 0.0f);
                break;
            }
            default: {
                // Modes 1 and 3: raised by heightOffset, facing the visual heading and rolled by
                // the racer's tilt.
                camera.setTranslation(position[0], position[1] + heightOffset, position[2]);
                if (mirrored) {
                    camera.setOrientation(racer.getVisualHeading(), 0.0f, 1.0f, 0.0f);
                } else {
                    camera.setOrientation(racer.getVisualHeading() + 180.0f, 0.0f, 1.0f, 0.0f);
                }
                camera.postRotate(racer.tilt, 0.0f, 0.0f, 1.0f);
            }
        }
    }

    public final void toggleState() {
        if (state == 0) {
            this.setState((byte)1, null);
        } else {
            this.setState((byte)0, null);
        }
    }

    public final boolean isTarget(Group group) {
        return group.equals(currentModel);
    }

    private void setState(byte n, Group reference) {
        if (currentModel != null) {
            currentModel.setRenderingEnable(true);
        }
        state = n;
        switch (state) {
            case 1: {
                currentModel.setRenderingEnable(false);
                lateralOffset = -1.0f;
                heightOffset = 1.5f;
                break;
            }
            case 2: {
                track.getNearestPoint(position);
                camera.setTranslation(position[0], 2.75f, position[1]);
                // M3G cameras look down -Z while setAlignment turns +Z toward the car's origin, so
                // the -1 scale on x and z makes the view face the car, with reference's Y axis as
                // up.
                camera.setScale(-1.0f, 1.0f, -1.0f);
                camera.setAlignment(currentModel, Node.ORIGIN, reference, Node.Y_AXIS);
                break;
            }
            case 3: {
                break;
            }
            default: {
                mirrored = false;
                lateralOffset = 6.85f;
                heightOffset = 2.75f;
            }
        }
    }
}
