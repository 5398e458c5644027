"""Writes src/main/resources/splines.dat. Record: writeUTF "<track>_<route>_<id>.dat", s16 byte count,
s16 float count, big-endian float x,z pairs. A track is straights and bends (centre radius 60, turn > 0 = left)
from (0,-20) heading +z; start point (0,40); route 1 drives +z, route 2 -z. Ids: 0/1 walls 10 left(+x)/right of
the centre, in route-1 order; 2 centre line from the start; 4 light path; 10 lap route without the start point;
6/7/8/9 warnings before left/sharp-left/right/sharp-right bends (arrow frames 0/2/1/3); 11 six section points
(route-1 order); 12 three gates (end, trigger, end); 3 demo line, 5 camera spots (track 1 route 1 only)."""
import math, os, struct

R = 60.0
COURSES = {1: [(120, 180), (120, 180)],                                           # stadium oval, 617 long
           2: [(210, 90), (202, 90), (40, 90), (40, -90), (50, 90), (42, 90)]}    # L shape, 1150 long

def pieces(c):  # (arc length, signed turn in radians) per piece
    return [p for a, t in c for p in ((a, 0.0), (abs(t) * math.pi / 180 * R, math.radians(t)))]

def pos(c, s, off=0.0):  # point at centre-line distance s from (0,-20), shifted off to the left
    L = sum(p[0] for p in pieces(c))
    s, x, z, b = s % L, 0.0, -20.0, 0.0
    for n, t in pieces(c):
        u = min(s, n)
        if t == 0:
            x, z = x + u * math.sin(b), z + u * math.cos(b)
        else:
            k = math.copysign(R, t)
            cx, cz = x + k * math.cos(b), z - k * math.sin(b)
            b += math.copysign(u / R, t)
            x, z = cx - k * math.cos(b), cz + k * math.sin(b)
        s -= u
        if s <= 0:
            break
    return (x + off * math.cos(b), z - off * math.sin(b))

def rec(label, pts):
    body = struct.pack('>h', 2 * len(pts)) + b''.join(struct.pack('>ff', *p) for p in pts)
    return struct.pack('>H', len(label)) + label.encode() + struct.pack('>h', len(body)) + body

out = b''
for t, c in COURSES.items():
    L = sum(p[0] for p in pieces(c))
    line = lambda d, step, off=0.0, first=0: [pos(c, 60 + d * L * k / round(L / step), off)
                                              for k in range(first, round(L / step))]
    out += rec('%d_1_0.dat' % t, line(1, 10, 10)) + rec('%d_1_1.dat' % t, line(1, 10, -10))
    out += rec('%d_1_11.dat' % t, line(1, L / 6))
    for r, d in ((1, 1), (2, -1)):
        ids = {2: line(d, 12), 4: line(d, 12), 10: line(d, 25, first=1), 6: [], 7: [], 8: [], 9: []}
        ids[12] = [pos(c, 60 + d * L * f, o) for f in (0.1, 0.4, 0.7) for o in (10, 0, -10)]
        bends, s = [], 0.0
        for n, a in pieces(c):
            if a:  # driving distance from the start to the bend entry, warning zone id
                bends.append(((s - 60 if d > 0 else 60 - s - n) % L, 6 + 2 * (a * d < 0) + (abs(a) > 3)))
            s += n
        for u, i in sorted(bends):
            ids[i] += [pos(c, 60 + d * (u - 40)), pos(c, 60 + d * (u - 10))]
        if (t, r) == (1, 1):
            ids[3], ids[5] = line(1, 12, -3), [pos(c, 60 + L * (k + .5) / 3, -18) for k in range(3)]
        out += b''.join(rec('%d_%d_%d.dat' % (t, r, i), p) for i, p in sorted(ids.items()))
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(path, exist_ok=True)
open(os.path.join(path, 'splines.dat'), 'wb').write(out)
