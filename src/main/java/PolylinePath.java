/*
 * Holds a closed polyline of interleaved x,y pairs read from bytes and answers queries on it:
 * nearest vertex, squared distance from a position, and crossings of a segment with nearby edges.
 * nearestIndex caches the last nearest vertex; the first findNearestIndex call scans all points,
 * later calls only a window around the cache, so calls should follow a moving position.
 * intersectSegment and getNearestPoint rely on that cache, and setLane pushes every point sideways
 * along its normal. Indices are even float offsets, and pointCount equals the float count.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class PolylinePath {
    private byte id;
    public int pointCount;
    private float[] points;
    /**
     * -1 until the first search, then the even array index of the last nearest point.
     */
    private int nearestIndex;
    private float startX;
    private float endX;
    private float prevX;
    private float curX;
    private float startY;
    private float endY;
    private float prevY;
    private float curY;
    private int floatCount;

    public PolylinePath(byte[] data, byte id) {
        this.id = id;
        nearestIndex = -1;
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // Data is a short float count then that many floats; a read failure is swallowed,
            // keeping what was filled.
            floatCount = dataStream.readShort();
            pointCount = floatCount;
            points = new float[floatCount];
            int i = 0;
            while (i < floatCount) {
                points[i] = dataStream.readFloat();
                ++i;
            }
            byteStream.close();
        } catch (Exception ignored) {}
    }

    public PolylinePath(PolylinePath original) {
        id = original.id;
        nearestIndex = original.nearestIndex;
        floatCount = original.floatCount;
        pointCount = original.pointCount;
        // Copies the array so setLane on one copy leaves the other unchanged.
        points = new float[floatCount];
        System.arraycopy(original.points, 0, points, 0, floatCount);
    }

    public final void setLane(int modelType) {
        // A first modelSizes value of 2 shifts points by 0.15 + 1 = 1.15.
        shiftPoints(0.15f + GameResources.modelSizes[modelType][0] / 2.0f);
    }

    public final int findNearestIndex(float posX, float posZ) {
        if (pointCount == 0) {
            return 0;
        }
        if (nearestIndex == -1) {
            float minDist = Float.MAX_VALUE;
            // Full backward scan; ties keep the higher index, found first.
            for (int i = floatCount - 2; i >= 0; i -= 2) {
                float dist;
                if ((dist = lengthSquared(posX - points[i], posZ - points[i + 1])) >= minDist) continue;
                minDist = dist;
                nearestIndex = i;
            }
        } else {
            float minDist = Float.MAX_VALUE;
            int i;
            int searchRange;
            // Path 11 searches 3 points starting one ahead of the cached point; other paths search
            // 5 starting two ahead.
            if (id == 11) {
                // Example with id not 11 and nearestIndex 10: checks 14, 12, 10, 8 and 6, wrapping
                // past either end by pointCount.
                i = nearestIndex + 2;
                searchRange = 3;
            } else {
                i = nearestIndex + 4;
                searchRange = 5;
            }
            if (i >= pointCount) {
                i -= pointCount;
            }
            int range = searchRange;
            while (range > 0) {
                float dist;
                // An out-of-range start index still uses up the window count.
                if (i + 1 < points.length) {
                    if ((dist = lengthSquared(posX - points[i], posZ - points[i + 1])) < minDist) {
                        minDist = dist;
                        nearestIndex = i;
                    }
                    i -= 2;
                    if (i < 0) {
                        i = pointCount + i;
                    }
                }
                --range;
            }
        }
        return nearestIndex;
    }

    public final void resetNearest() {
        nearestIndex = -1;
    }

    public final boolean intersectSegment(float[] segment, boolean needNormal, float[] result) {
        boolean intersects = false;
        int prevLocal = 0;
        // Starts three points ahead of the cache and walks back six edges, each from previous
        // point to current, stopping at the first crossing.
        int idx = (nearestIndex + 6) % floatCount;
        startX = segment[0];
        endX = segment[2];
        startY = segment[1];
        endY = segment[3];
        int j = 6;
        while (j > 0) {
            if ((prevLocal = idx - 2) < 0) {
                prevLocal = floatCount + prevLocal;
            }
            prevX = points[prevLocal];
            prevY = points[prevLocal + 1];
            curX = points[idx];
            curY = points[idx + 1];
            // Both parameters within 0 to 1 put the crossing on the given segment and on the edge.
            if (intersects = this.computeIntersection() && hitT >= 0.0f && hitT <= 1.0f && hitU >= 0.0f && hitU <= 1.0f) {
                break;
            }
            idx = prevLocal;
            --j;
        }
        if (intersects && needNormal) {
            // result needs seven slots: crossing point, segment start, the edge's end point, then
            // its normal angle.
            result[0] = startX + hitT * (endX - startX);
            result[1] = startY + hitT * (endY - startY);
            result[2] = segment[0];
            result[3] = segment[1];
            result[4] = curX;
            result[5] = curY;
            result[6] = this.normalAngle(idx, prevLocal, id == 0);
        }
        return intersects;
    }

    public final void getNearestPoint(float[] result) {
        // Uses the cache, so findNearestIndex must have run since the last resetNearest.
        result[0] = points[nearestIndex];
        result[1] = points[nearestIndex + 1];
    }

    public final void getPoint(int index, float[] result) {
        result[0] = points[index];
        result[1] = points[index + 1];
    }

    public final float distanceSquaredTo(int index, float[] segment) {
        // Reads x from element 0 and the second coordinate from element 2, as in an x,y,z
        // position; unlike distanceSqFrom it has no empty-path case.
        float dx = points[index] - segment[0];
        float dy = points[index + 1] - segment[2];
        return dx * dx + dy * dy;
    }

    public final void addPoint(float x, float y) {
        // Each call reallocates and copies the whole array.
        float[] oldPoints = new float[floatCount];
        System.arraycopy(points, 0, oldPoints, 0, floatCount);
        floatCount += 2;
        pointCount = floatCount;
        points = new float[floatCount];
        System.arraycopy(oldPoints, 0, points, 0, oldPoints.length);
        points[floatCount - 2] = x;
        points[floatCount - 1] = y;
        Runtime.getRuntime().gc();
    }

    public final float distanceSqFrom(int index, float[] segment) {
        if (pointCount == 0) {
            // An empty path reports the largest float, so it reads as far away.
            return Float.MAX_VALUE;
        }
        float dx = points[index] - segment[0];
        float dy = points[index + 1] - segment[2];
        return dx * dx + dy * dy;
    }

    public final void release() {
        points = null;
        Runtime.getRuntime().gc();
    }

    private float lengthSquared(float dx, float dy) {
        return dx * dx + dy * dy;
    }

    private float cross;
    private float hitT;
    private float hitU;

    // line-line intersection parameters; false when the lines are parallel
    private boolean computeIntersection() {
        // hitT runs along start to end, hitU along the edge prev to cur.
        cross = (curY - prevY) * (endX - startX) - (curX - prevX) * (endY - startY);
        if (cross == 0.0f) {
            return false;
        }
        hitT = ((curX - prevX) * (startY - prevY) - (curY - prevY) * (startX - prevX)) / cross;
        hitU = ((endX - startX) * (startY - prevY) - (endY - startY) * (startX - prevX)) / cross;
        return true;
    }

    private void shiftPoints(float offset) {
        int i = 0;
        while (i < floatCount) {
            int prevIdx;
            if ((prevIdx = i - 2) < 0) {
                prevIdx = points.length - 2;
            }
            // Points shift in place, so each normal after the first uses the already-shifted
            // previous point, while the first uses the unshifted last.
            float angle = this.normalAngle(i, prevIdx, id == 0);
            // Each point moves by offset along its normal: sine to x and cosine to the second
            // coordinate, left for path 0 and right otherwise.
            points[i] = (float)(points[i] + offset * Math.sin(Math.toRadians(angle)));
            points[i + 1] = (float)(points[i + 1] + offset * Math.cos(Math.toRadians(angle)));
            i += 2;
        }
    }

    private float normalAngle(int index, int prevIndex, boolean isLeft) {
        float angle = this.segmentAngle(index, prevIndex);
        // Path 0 takes the normal on one side, every other path the opposite side.
        return isLeft ? angle - 90.0f : angle + 90.0f;
    }

    private float segmentAngle(int index, int prevIndex) {
        return GameResources.angleOf(points[index] - points[prevIndex], points[index + 1] - points[prevIndex + 1], false);
    }
}
