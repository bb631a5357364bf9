#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (standard library only).

Run from anywhere: python3 tools/make_data.py
Formats follow the reading code: ResourceLoader.openPack/readPackEntry (packs),
SpriteSheet.loadSpriteData/createImage (sprite entries and recoloured PNGs), loadTextTable (text.dat).
The art is placeholder (fills and boxes); the fonts are real pixel glyphs.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- PNG
def chunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)

def png(w, h, rows, pal, alpha=None, depth=8):
    """Indexed PNG (colour type 3); rows = lists of palette indices. PLTE follows IHDR directly."""
    raw = b''
    for r in rows:
        if depth == 8:
            raw += b'\0' + bytes(r)
        else:  # depth 1
            b = bytearray((w + 7) // 8)
            for x, v in enumerate(r):
                if v: b[x >> 3] |= 0x80 >> (x & 7)
            raw += b'\0' + bytes(b)
    d = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
    d += chunk(b'PLTE', b''.join(bytes(c) for c in pal))
    if alpha: d += chunk(b'tRNS', bytes(alpha))
    return d + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def rgb(v): return ((v >> 16) & 255, (v >> 8) & 255, v & 255)

# Colours of the plain (not recoloured) images; letter '.' is transparent.
COL = dict(k=0x000000, w=0xFFFFFF, r=0xE02020, g=0x20A040, b=0x2050D0, y=0xFFD040, e=0x808080,
           l=0xC8C8C8, o=0xFF8020, c=0x40C0E0, p=0xF080B0, n=0xB87333, s=0xC0C0C8, d=0xFFC820,
           t=0x404040, m=0xF0C8A0, u=0x203060, v=0x8060C0)
KEYS = '.' + ''.join(COL)
PAL = [(255, 0, 255)] + [rgb(COL[k]) for k in KEYS[1:]]
ALPHA = [0] + [255] * len(COL)

def plain_png(w, h, px):  # px: rows of letters
    return png(w, h, [[KEYS.index(ch) for ch in row] for row in px], PAL, ALPHA)

def recolour_png(w, h, px):
    """1-bit PNG for createImage: index 0 = ink (bytes 41-43 rewritten), 1 = FF00FF, transparent."""
    d = png(w, h, [[0 if ch != '.' else 1 for ch in row] for row in px],
            [(0, 0, 0), (255, 0, 255)], [255, 0], 1)
    assert d[33:41] == b'\0\0\0\x06PLTE' and d[44:47] == b'\xff\x00\xff'
    return d

def canvas(w, h, ch='.'): return [[ch] * w for _ in range(h)]

def blit(cv, bmp, x, y, ink=None):
    for j, row in enumerate(bmp):
        for i, ch in enumerate(row):
            if ch != '.' and 0 <= y + j < len(cv) and 0 <= x + i < len(cv[0]):
                cv[y + j][x + i] = ink or ch

def rect(w, h, fill, edge=None):
    return [''.join(edge if edge and (i in (0, w - 1) or j in (0, h - 1)) else fill
                    for i in range(w)) for j in range(h)]

# ---------------------------------------------------------------- fonts
# Main text font: caps and digits 7 rows high, lowercase descenders to row 8.
BIG = r'''
A .###./#...#/#...#/#####/#...#/#...#/#...#
B ####./#...#/#...#/####./#...#/#...#/####.
C .###./#...#/#..../#..../#..../#...#/.###.
D ####./#...#/#...#/#...#/#...#/#...#/####.
E #####/#..../#..../####./#..../#..../#####
F #####/#..../#..../####./#..../#..../#....
G .###./#...#/#..../#.###/#...#/#...#/.####
H #...#/#...#/#...#/#####/#...#/#...#/#...#
I ###/.#./.#./.#./.#./.#./###
J ..###/...#./...#./...#./#..#./#..#./.##..
K #...#/#..#./#.#../##.../#.#../#..#./#...#
L #..../#..../#..../#..../#..../#..../#####
M #...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#
N #...#/#...#/##..#/#.#.#/#..##/#...#/#...#
O .###./#...#/#...#/#...#/#...#/#...#/.###.
P ####./#...#/#...#/####./#..../#..../#....
Q .###./#...#/#...#/#...#/#.#.#/#..#./.##.#
R ####./#...#/#...#/####./#.#../#..#./#...#
S .####/#..../#..../.###./....#/....#/####.
T #####/..#../..#../..#../..#../..#../..#..
U #...#/#...#/#...#/#...#/#...#/#...#/.###.
V #...#/#...#/#...#/#...#/#...#/.#.#./..#..
W #...#/#...#/#...#/#.#.#/#.#.#/#.#.#/.#.#.
X #...#/#...#/.#.#./..#../.#.#./#...#/#...#
Y #...#/#...#/.#.#./..#../..#../..#../..#..
Z #####/....#/...#./..#../.#.../#..../#####
a ..../..../.##./...#/.###/#..#/.###
b #.../#.../###./#..#/#..#/#..#/###.
c ..../..../.###/#.../#.../#.../.###
d ...#/...#/.###/#..#/#..#/#..#/.###
e ..../..../.##./#..#/####/#.../.###
f .##/#../###/#../#../#../#..
g ..../..../.###/#..#/#..#/#..#/.###/...#/.##.
h #.../#.../###./#..#/#..#/#..#/#..#
i #/./#/#/#/#/#
j ..#/.../..#/..#/..#/..#/..#/#.#/.#.
k #.../#.../#..#/#.#./##../#.#./#..#
l #./#./#./#./#./#./.#
m ...../...../##.#./#.#.#/#.#.#/#.#.#/#.#.#
n ..../..../###./#..#/#..#/#..#/#..#
o ..../..../.##./#..#/#..#/#..#/.##.
p ..../..../###./#..#/#..#/#..#/###./#.../#...
q ..../..../.###/#..#/#..#/#..#/.###/...#/...#
r ..../..../#.##/##../#.../#.../#...
s ..../..../.###/#.../.##./...#/###.
t .#./.#./###/.#./.#./.#./..#
u ..../..../#..#/#..#/#..#/#..#/.###
v ...../...../#...#/#...#/#...#/.#.#./..#..
w ...../...../#...#/#...#/#.#.#/#.#.#/.#.#.
x ..../..../#..#/#..#/.##./#..#/#..#
y ..../..../#..#/#..#/#..#/#..#/.###/...#/.##.
z ..../..../####/...#/.##./#.../####
0 .###./#...#/#..##/#.#.#/##..#/#...#/.###.
1 .#./##./.#./.#./.#./.#./###
2 .###./#...#/....#/...#./..#../.#.../#####
3 #####/...#./..#../...#./....#/#...#/.###.
4 ...#./..##./.#.#./#..#./#####/...#./...#.
5 #####/#..../####./....#/....#/#...#/.###.
6 ..##./.#.../#..../####./#...#/#...#/.###.
7 #####/....#/...#./..#../.#.../.#.../.#...
8 .###./#...#/#...#/.###./#...#/#...#/.###.
9 .###./#...#/#...#/.####/....#/...#./.##..
! #/#/#/#/#/./#
? .###./#...#/....#/...#./..#../...../..#..
: ././#/././#/.
- ..../..../..../####
+ ...../..#../..#../#####/..#../..#..
* ...../..#../#.#.#/.###./#.#.#/..#..
. ./././././././#
# .#.#./.#.#./#####/.#.#./#####/.#.#./.#.#.
, ../../../../../.#/.#/#.
' #/#
% ##..#/##..#/...#./..#../.#.../#..##/#..##
/ ....#/....#/...#./..#../.#.../#..../#....
" #.#/#.#
= ...../...../#####/...../#####
'''
# Small font (fonts[9]: menu rows, notes in cells, digit sets, IGP text) and clue digits: 5 rows.
SMALL = r'''
A .#./#.#/###/#.#/#.#
B ##./#.#/##./#.#/##.
C .##/#../#../#../.##
D ##./#.#/#.#/#.#/##.
E ###/#../##./#../###
F ###/#../##./#../#..
G .##/#../#.#/#.#/.##
H #.#/#.#/###/#.#/#.#
I ###/.#./.#./.#./###
J ..#/..#/..#/#.#/.#.
K #.#/#.#/##./#.#/#.#
L #../#../#../#../###
M #...#/##.##/#.#.#/#...#/#...#
N #..#/##.#/#.##/#..#/#..#
O .#./#.#/#.#/#.#/.#.
P ##./#.#/##./#../#..
Q .#./#.#/#.#/##./.##
R ##./#.#/##./#.#/#.#
S .##/#../.#./..#/##.
T ###/.#./.#./.#./.#.
U #.#/#.#/#.#/#.#/###
V #.#/#.#/#.#/#.#/.#.
W #...#/#...#/#.#.#/##.##/#...#
X #.#/#.#/.#./#.#/#.#
Y #.#/#.#/.#./.#./.#.
Z ###/..#/.#./#../###
0 ###/#.#/#.#/#.#/###
1 .#./##./.#./.#./###
2 ##./..#/.#./#../###
3 ##./..#/.#./..#/##.
4 #.#/#.#/###/..#/..#
5 ###/#../##./..#/##.
6 .##/#../###/#.#/###
7 ###/..#/.#./.#./.#.
8 ###/#.#/###/#.#/###
9 ###/#.#/###/..#/##.
! #/#/#/./#
? ##./..#/.#./.../.#.
: ./#/./#
- .../.../###
+ .../.#./###/.#.
* .../#.#/.#./#.#
. ././././#
# #.#/###/#.#/###/#.#
, ../../../.#/#.
' #/#
% #.#/..#/.#./#../#.#
/ ..#/..#/.#./#../#..
" #.#/#.#
= .../###/.../###
'''
def glyphs(src, rows):
    g = {}
    for line in src.strip().split('\n'):
        r = line[2:].split('/')
        g[line[0]] = r + ['.' * len(r[0])] * (rows - len(r))
    return g

G_BIG, G_SMALL = glyphs(BIG, 9), glyphs(SMALL, 5)
PUNCT = '!?:-+*.#,\'%/"'  # charToIndex frames 36-42, then 44-49 (43 is the space)

def text_bitmap(g, s, scale=1):
    w = sum(len(g[c][0]) + 1 for c in s) - 1
    cv = canvas(w, len(next(iter(g.values()))))
    x = 0
    for c in s:
        blit(cv, g[c], x, 0)
        x += len(g[c][0]) + 1
    return [''.join(ch for ch in row for _ in range(scale)) for row in cv for _ in range(scale)]

# ---------------------------------------------------------------- sprite data (SpriteSheet.loadSpriteData)
def layout(mods, maxw=250):
    """Places module bitmaps left to right in rows; returns rects and the sheet canvas."""
    x = y = rowh = 0
    rects = []
    for m in mods:
        w, h = len(m[0]), len(m)
        assert all(len(r) == w for r in m), m
        if x + w > maxw: x, y, rowh = 0, y + rowh + 1, 0
        rects.append((x, y, w, h))
        x, rowh = x + w + 1, max(rowh, h)
    W = max(r[0] + r[2] for r in rects); H = max(r[1] + r[3] for r in rects)
    cv = canvas(W, H)
    for (x, y, w, h), m in zip(rects, mods): blit(cv, m, x, y)
    return rects, cv

def sprite(rects, frames, anims=()):
    """frames: lists of (module, ox, oy); anims: lists of (frame, ticks)."""
    b = struct.pack('<HIH', 991, 65795, len(rects))
    for r in rects: b += bytes(r)
    fm = [(0, 0, 0)]  # record 0: its ox/oy are global font offsets (frameModuleRecords[1], [2]); keep 0,0
    fr = b''; rc = b''
    for f in frames:
        fr += bytes([len(f), 0]) + struct.pack('<H', len(fm) if f else 0)
        fm += f
        if f:
            x0 = min(o[1] for o in f); y0 = min(o[2] for o in f)
            x1 = max(o[1] + rects[o[0]][2] for o in f); y1 = max(o[2] + rects[o[0]][3] for o in f)
            rc += struct.pack('<bbBB', x0, y0, min(x1 - x0, 255), min(y1 - y0, 255))
        else: rc += b'\0' * 4
    b += struct.pack('<H', len(fm)) + b''.join(struct.pack('<BbbB', m, ox, oy, 0) for m, ox, oy in fm)
    b += struct.pack('<H', len(frames)) + fr + rc
    af = [s for a in anims for s in a]
    b += struct.pack('<H', len(af)) + b''.join(bytes([f, t, 0, 0, 0]) for f, t in af)
    b += struct.pack('<H', len(anims)); n = 0
    for a in anims:
        b += bytes([len(a), 0]) + struct.pack('<H', n); n += len(a)
    return b

def text_font(g, space_w, oy):
    """Text font (> 15 modules): module 0 = space (height 6 -> 5 px per '^'), frames in
    charToIndex order: A-Z 0-25, 0-9 26-35, punctuation 36-49, '=' 75, a-z 76-101, others '?'."""
    keys = list(g)
    mods = [['.' * space_w] * 6] + [g[k] for k in keys]
    rects, cv = layout(mods)
    mid = lambda c: 1 + keys.index(c if c in keys else c.upper())
    order = [chr(65 + i) for i in range(26)] + [str(i) for i in range(10)] + list(PUNCT)
    fr = [[(mid(c), 0, oy)] for c in order[:43]] + [[(0, 0, 0)]] + \
         [[(mid(c), 0, oy)] for c in order[43:]]          # 43 = space, then # , ' % / "
    q = [(mid('?'), 0, oy)]
    while len(fr) < 75: fr.append(q)
    fr.append([(mid('='), 0, oy)])                         # 75 '=' (also '@')
    fr += [[(mid(chr(97 + i)), 0, oy)] for i in range(26)]  # 76-101 a-z ('$' = 76)
    while len(fr) < 143: fr.append(q)
    return sprite(rects, fr), cv

def digit_font(bitmaps):
    """Digit font (<= 15 modules): frames 0-8 = '1'-'9', 9 = '0', 10 = ':', 11 = '+'."""
    rects, cv = layout(bitmaps)
    return sprite(rects, [[(i, 0, 0)] for i in range(12)]), rects, cv

DORDER = '123456789' + '0:+'
def pad(b, w, h, x=None, y=0):
    cv = canvas(w, h); blit(cv, b, (w - len(b[0])) // 2 if x is None else x, y)
    return [''.join(r) for r in cv]
def stretch(b, cols, rows): return [''.join(b[r][c] for c in cols) for r in rows]

SEG = dict(a=[(x, 0) for x in range(5)], g=[(x, 3) for x in range(5)], d=[(x, 6) for x in range(5)],
           f=[(0, y) for y in range(4)], b=[(4, y) for y in range(4)],
           e=[(0, y) for y in range(3, 7)], c=[(4, y) for y in range(3, 7)])
SEGS = dict(zip('0123456789', ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc',
                              'abcdefg', 'abcdfg']))
def seven(d):
    cv = canvas(5, 7)
    for s in SEGS[d]:
        for x, y in SEG[s]: cv[y][x] = '#'
    return [''.join(r) for r in cv]

def italic(b):  # 4x7 -> 5x7, top rows leaning right
    return ['.' + r if y < 3 else r + '.' for y, r in enumerate(b)]

def cell_digit_styles():
    """Six looks for the digits typed into cells (5x7, same module rectangles in every style)."""
    A = {c: pad(G_BIG[c], 5, 7) for c in DORDER}
    S = G_SMALL
    st = [A,
          {c: stretch(S[c] if c != ':' else pad(S[c], 3, 5), [0, 0, 1, 2, 2], [0, 1, 1, 2, 3, 3, 4])
           for c in DORDER},                                               # B bold
          {c: seven(c) if c.isdigit() else A[c] for c in DORDER},           # C segments
          {c: pad(S[c], 5, 7, None, 1) for c in DORDER},                     # D small
          {c: pad(stretch(pad(S[c], 3, 5), [0, 1, 2], [0, 1, 1, 2, 3, 3, 4]), 5, 7) for c in DORDER},  # E tall
          {c: italic(pad(G_BIG['1'][:7], 4, 7, 0) if c == '1' else
                     stretch(pad(S[c], 3, 5), [0, 1, 1, 2], [0, 1, 1, 2, 3, 3, 4])) for c in DORDER}]  # F italic
    return [[s[c] for c in DORDER] for s in st]

# ---------------------------------------------------------------- plain sprite sheets
def bm(s): return s.strip().split('/')
def flip(b): return [r[::-1] for r in b]
def vflip(b): return b[::-1]
def rot(b): return [''.join(b[len(b) - 1 - j][i] for j in range(len(b))) for i in range(len(b[0]))]

UP5 = bm('..X../.XXX./XXXXX')
def arrows(c):  # up, right, down, left
    u = [r.replace('X', c) for r in UP5]
    return u, rot(u), vflip(u), flip(rot(u))
BIGL = bm('...X/..XX/.XXX/XXXX/.XXX/..XX/...X')

def icons():
    """fonts[0]: frames 0-68, sequences 0-7 (resources.md section 2, slot 0)."""
    M = []
    def mod(b): M.append(b); return len(M) - 1
    au = [mod(a) for a in arrows('b')]          # cursor move arrows
    ak = [mod(a) for a in arrows('k')]          # black arrows
    aw = [mod(a) for a in arrows('w')]          # white arrows (main menu)
    bl, br = mod([r.replace('X', 'w') for r in BIGL]), mod([r.replace('X', 'w') for r in flip(BIGL)])
    il = mod([r.replace('X', 'w') for r in bm('....X/...XX/..XXX/.XXXX/XXXXX/.XXXX/..XXX/...XX/....X')])
    ir = mod(flip(M[il]))
    clock = mod(bm('.kkkkk./kwwkwwk/kwwkwwk/kwwkkwk/kwwwwwk/kwwwwwk/.kkkkk.'))
    menu = mod(bm('kkkkkkk/kwwwwwk/kwkkkwk/kwwwwwk/kwkkkwk/kwwwwwk/kkkkkkk'))
    hl = mod(rect(11, 11, '.', 'r'))
    tailr = mod(bm('.k...../wwk..../wwwk.../wwwwk../wwwk.../wwk..../.k.....'))
    taild = mod(bm('.wwwww./kwwwwwk/.kwwwk./..kwk../...k...'))
    star = mod(bm('kkkkkk/kwwwwk/kwkkwk/kwwwwk/kkkkkk'))
    noff = mod(bm('kkkkkk/kwkwkk/kwwwwk/kwkwkk/kkkkkk'))
    non = mod(bm('kkkkkk/kgwgwk/kggggk/kgwgwk/kkkkkk'))
    clr = mod(bm('kkkkkk/kwkkwk/kwwwwk/kwkkwk/kkkkkk'))
    blk = mod(rect(6, 5, 'k'))
    clue = mod(bm('kkkkkk/kkwwwk/kwkwwk/kwwkwk/kkkkkk'))
    undo = mod(bm('..k..../.kk..../kkkkkk./.kk...k/..k...k/.....k.'))
    redo = mod(flip(M[undo]))
    lock = mod(bm('.kkkkk./.k...k./.k...k./kkkkkkk/kyyyyyk/kyykyyk/kyykyyk/kkkkkkk'))
    back = mod(bm('kkkkkkk/kwwkwwk/kwkkwwk/kkkkkkk/kwkkwwk/kwwkwwk/kkkkkkk'))
    ok = mod(bm('kkkkkkkk/kwwwwwgk/kwwwwggk/kgwwggwk/kggggwwk/kwggwwwk/kkkkkkkk'))
    new = mod(bm('rrrrrrr/rwrrrwr/rwwrrwr/rwrwrwr/rwrrwwr/rwrrrwr/rrrrrrr'))
    corners = mod(bm('bbb.....bbb/b.........b/b.........b/' + '.........../' * 5 +
                     'b.........b/b.........b/bbb.....bbb'))
    box_g, box_e, box_r = mod(rect(11, 11, '.', 'g')), mod(rect(11, 11, '.', 'e')), mod(rect(11, 11, '.', 'r'))
    ptr = mod(bm('..kkk../..kok../..kok../kkkokkk/.koook./..kok../...k...'))
    ptr2 = mod(bm('...kkk.../...kok.../...kok.../...kok.../...kok.../kkkkokkkk/.koooook./'
                  '..koook../...kok.../....k....'))
    F = [[] for _ in range(69)]
    F[1], F[2], F[3], F[4] = [(au[0], 3, 0)], [(au[1], 8, 3)], [(au[2], 3, 8)], [(au[3], 0, 3)]
    F[29], F[30] = [(clock, 0, 0)], [(menu, -1, -7)]
    F[31], F[32], F[33], F[34] = [(ak[0], -3, 0)], [(ak[1], -1, -3)], [(ak[2], -3, 0)], [(ak[3], -1, -3)]
    F[35], F[36], F[43] = [(hl, 0, 0)], [(tailr, -1, 0)], [(taild, 0, -1)]
    for k in range(3): F[37 + k] = [(bl, -51 - k, 0), (br, 47 + k, 0)]
    F[44], F[45], F[46], F[47] = [(star, 0, 0)], [(noff, 0, 0)], [(non, 0, 0)], [(clr, 0, 0)]
    F[48], F[49] = [(redo, 0, -6)], [(undo, 0, -6)]
    F[50], F[51], F[52] = [(lock, 0, 0)], [(back, 0, -7)], [(ok, 0, -7)]
    F[53], F[54], F[55] = [(il, 0, 0)], [(ir, -5, 0)], [(new, 0, 0)]
    F[57], F[58] = [(blk, 0, 0)], [(clue, 0, 0)]
    F[59], F[60], F[61], F[62] = [(corners, 0, 0)], [(box_g, 0, 0)], [(box_e, 0, 0)], [(box_r, 0, 0)]
    F[63], F[64] = [(aw[0], -2, -19), (aw[2], -2, 16)], [(aw[0], -2, -20), (aw[2], -2, 17)]
    F[65], F[66] = [(ptr, -3, -11)], [(ptr, -3, -10)]
    F[67], F[68] = [(ptr2, 0, -14)], [(ptr2, 0, -13)]
    A = [[(59, 6), (0, 6)],                                  # 0 idle cursor (loops)
         [(60, 2), (59, 2), (60, 2), (59, 2)],               # 1 digit typed
         [(61, 2), (59, 2), (61, 2), (59, 2)],               # 2 cell cleared
         [(62, 2), (59, 2), (62, 2), (59, 2)],               # 3 refused
         [(63, 4), (64, 4)],                                 # 4 main menu up/down
         [(37, 2), (38, 2), (39, 2)],                        # 5 left/right
         [(65, 4), (66, 4)], [(67, 4), (68, 4)]]             # 6, 7 tutorial pointers
    return M, F, A

def tiles():
    """fonts[1]: modules 0-6, 11x11 (0 clue cell, 1/2 3/4 5/6 down/across marks)."""
    diag = [''.join('t' if i == j else '.' for i in range(11)) for j in range(11)]
    M = [diag]
    for c in 'ycp':
        M.append([''.join('t' if i == j else (c if i < j else '.') for i in range(11)) for j in range(11)])
        M.append([''.join('t' if i == j else (c if i > j else '.') for i in range(11)) for j in range(11)])
    return M, [[(0, 0, 0)]], [[(0, 1)]]

def character():
    """fonts[2]: message-box character at (129, 119); sequences 0-5 (style s talking, s+1 done)."""
    body = canvas(26, 36)
    blit(body, rect(16, 14, 'm', 'k'), 5, 0)          # head
    blit(body, rect(22, 21, 'b', 'k'), 2, 15)         # body
    blit(body, bm('kk/kk'), 9, 5); blit(body, bm('kk/kk'), 15, 5)
    M = [[''.join(r) for r in body], bm('k....k/.kkkk.'), bm('kkkkkk'), bm('.kk./k..k/.kk.'),
         bm('kkkkkk/k....k/kkkkkk'), bm('.yyy./y...y/...y./..y../...../..y..')]
    base = (0, -27, -36)
    F = [[base, (1, -16, -27)], [base, (4, -16, -28)], [base, (2, -16, -26)], [base, (3, -15, -28), (5, -5, -36)]]
    A = [[(1, 4), (0, 4)], [(0, 1)], [(1, 4), (2, 4)], [(2, 1)], [(1, 4), (3, 4)], [(3, 1)]]
    return M, F, A

def trophies():
    """fonts[3]: sequences 0-2 = bronze, silver, gold cup (area 50..84 x 36..62 around (65,40))."""
    M = []
    for c in 'nsd':
        cv = canvas(22, 24)
        blit(cv, rect(14, 11, c, 'k'), 4, 0)
        blit(cv, rect(4, 6, '.', 'k'), 1, 2); blit(cv, rect(4, 6, '.', 'k'), 17, 2)
        blit(cv, rect(6, 3, c, 'k'), 8, 10); blit(cv, rect(4, 6, c, 'k'), 9, 12)
        blit(cv, rect(14, 5, c, 'k'), 4, 18)
        M.append([''.join(r) for r in cv])
    M.append(bm('.w./www/.w.'))
    F = []
    for k in range(3): F += [[(k, -11, -2)], [(k, -11, -2), (3, -5, 0)]]
    return M, F, [[(2 * k, 8), (2 * k + 1, 8)] for k in range(3)]

def win_anim():
    """win.dat: banner 'SOLVED!' at (65,65); 37 frames and 37 sequences (play(36, ...))."""
    t = text_bitmap(G_BIG, 'SOLVED!', 2)
    ban = canvas(len(t[0]) + 8, len(t) + 6, 'y'); blit(ban, t, 4, 3, 'k')
    M = [[''.join(r) for r in ban]] + [rect(len(ban[0]) + 4, len(ban) + 4, '.', c) for c in 'rgb']
    w, h = len(ban[0]), len(ban)
    F = [[(0, -w // 2, -h // 2), (1 + k % 3, -w // 2 - 2, -h // 2 - 2)] for k in range(37)]
    return M, F, [[((j + s) % 37, 3) for s in range(6)] for j in range(37)]

def plain_sheet(parts):
    M, F, A = parts
    rects, cv = layout(M)
    return sprite(rects, F, A), plain_png(len(cv[0]), len(cv), cv)

# ---------------------------------------------------------------- packs, text, sound
def pack(entries):
    """u16 LE count, count x u32 LE offsets (from the end of the header); the last offset is a
    terminator equal to the data length, so that every real entry has a size."""
    offs, n = [], 0
    for e in entries: offs.append(n); n += len(e)
    offs.append(n)
    return struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)

def font_width(g, sw, s):
    """Widest '^' line as SpriteSheet.measureText counts it (advance = glyph width + 1)."""
    best = 0
    for line in s.split('^'):
        w = 0
        for i, c in enumerate(line):
            if c == ' ': w += sw
            else: w += len(g[c][0]) + (1 if i < len(line) - 1 else 0)
        best = max(best, w)
    return best

def load_text():
    T = []
    for line in open(os.path.join(HERE, 'text.txt'), encoding='ascii'):
        line = line.rstrip('\n')
        if not line or line[0] == '#': continue
        i, _, s = line.partition(' ')
        assert int(i) == len(T), i
        T.append(s)
    assert len(T) == 216
    ok = set(G_BIG) | set(' ^')
    for i, s in enumerate(T):
        body = s.replace('`', '') if 182 <= i <= 191 else s
        assert s and set(body) <= ok | ({'$'} if i == 166 else set()) | ({'#'}), (i, s)
    for i in (103, 104): assert '^' in T[i]
    assert '$' in T[166] and '#' in T[181]
    lim = {i: 60 for i in (0, 1, 12, 13, 122, 128, 161, 205, 215)}
    lim.update({i: 90 for i in [54, 92, 93, 212, 213] + list(range(129, 160))})
    lim.update({i: 108 for i in (53, 62, 63, 72, 74, 111, 113, 115, 116, 118, 120, 121, 123, 124,
                                 125, 127, 160, 162, 163, 165, 166, 175)})
    lim.update({i: 105 for i in (30, 32, 41, 42, 43, 44, 48, 49, 57, 58, 109, 110, 203)})
    lim.update({i: 122 for i in (50, 51, 114, 117, 119, 126)})
    lim.update({94: 100, 95: 110, 149: 110, 103: 115, 104: 115})
    bad = []
    for i, s in enumerate(T):
        if i == 105: s = s.replace('#', '^')
        if i in (87, 88, 89, 90, 56):
            w = font_width(G_SMALL, 2, s.upper()); m = 66 if i == 56 else 126
        else:
            w = font_width(G_BIG, 3, s.replace('`', '').replace('$', '10').replace('#', '1.1.2')
                           if i in (166, 181) or 182 <= i <= 191 else s); m = lim.get(i, 126)
        if w > m: bad.append((i, s, w, m))
    assert not bad, bad
    for i in (103, 104, 149): assert font_width(G_BIG, 3, T[i].split('^')[0]) <= 110
    assert font_width(G_BIG, 3, T[47] + ': ' + T[202]) <= 105
    for i in range(182, 192):  # help pages: heading markup, at most 10 segments, no '^' at the ends
        assert T[i][0] == '`' and T[i][-1] != '^' and T[i].count('^') <= 9
    return T

def text_dat(T):
    b = bytes([len(T)])
    for s in T:
        u = s.encode('utf-8'); b += struct.pack('>H', len(u)) + u
    return b

def vlq(n):
    b = [n & 127]
    while n > 127: n >>= 7; b.insert(0, (n & 127) | 128)
    return bytes(b)

def midi(notes, prog=0, tempo=500000, vel=100):
    """Standard MIDI File, format 0, 96 ticks per quarter; notes = [(pitch or 0 = rest, ticks)]."""
    ev = b'\0\xff\x51\x03' + struct.pack('>I', tempo)[1:] + b'\0\xc0' + bytes([prog])
    wait = 0
    for p, t in notes:
        if p: ev += vlq(wait) + bytes([0x90, p, vel]) + vlq(t) + bytes([0x80, p, 0]); wait = 0
        else: wait += t
    ev += vlq(wait) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def seq(s, t=48):
    return [(int(n), t) for n in s.split()]

SOUNDS = [
    midi(seq('72 76 79') + [(84, 192)], 56),                  # 0 puzzle solved / reward
    midi(seq('67 64 60', 96) + [(55, 192)], 56),              # 1 time is up
    midi(seq('60 64 67 72 71 67 64 67 65 69 72 77 76 72 67 0 '
             '60 64 67 72 71 67 64 62 60 62 64 67 65 62 60 0', 72), 0, 600000, 80),  # 2 menu music
    midi(seq('79 84', 36), 9),                                # 3 hint: reveal a cell
    midi(seq('72 74 76 77 79 81 83 84', 24), 9),              # 4 hint: check the grid
    midi(seq('60 67 72', 48), 0),                             # 5 (not played by the code)
    midi(seq('72 79', 24), 9),                                # 6 game start / menu enter
    midi(seq('40 36', 48), 81),                               # 7 refused
    midi(seq('84', 24), 115),                                 # 8 digit typed
    midi(seq('81', 24), 115),                                 # 9 digit typed (other cell)
    midi(seq('76 69', 24), 115),                              # 10 cell cleared
]

# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    T = load_text()
    files['text.dat'] = text_dat(T)

    big, big_cv = text_font(G_BIG, 3, -1)
    # fonts[10] (message boxes, text at box y + 5): glyph tops 1 px below y, clear of the header line at y 10
    msg, _ = text_font(G_BIG, 3, 1)
    small, small_cv = text_font(G_SMALL, 2, 0)
    big_png = recolour_png(len(big_cv[0]), len(big_cv), big_cv)
    small_png = recolour_png(len(small_cv[0]), len(small_cv), small_cv)
    clue, _, clue_cv = digit_font([pad(G_SMALL[c], 3, 5) for c in DORDER])
    styles = cell_digit_styles()
    cell, rects, _ = digit_font(styles[0])
    style_pngs = []
    for bms in styles:
        cv = canvas(max(r[0] + r[2] for r in rects), max(r[1] + r[3] for r in rects))
        for (x, y, w, h), b in zip(rects, bms): blit(cv, b, x, y)
        style_pngs.append(recolour_png(len(cv[0]), len(cv), cv))

    t = text_bitmap(G_BIG, 'KAKURO', 2)
    sp = canvas(100, 32, 'u'); blit(sp, rect(100, 32, 'u', 'y'), 0, 0); blit(sp, t, 50 - len(t[0]) // 2, 9, 'w')
    splash = plain_png(100, 32, sp)
    ic, ic_png = plain_sheet(icons())
    tr, tr_png = plain_sheet(trophies())
    ch, ch_png = plain_sheet(character())
    ti, ti_png = plain_sheet(tiles())
    files['res.dat'] = pack([splash, ic, ic_png, tr, tr_png, clue,
                             recolour_png(len(clue_cv[0]), len(clue_cv), clue_cv),
                             small, small_png, big, big_png, msg, big_png, ch, ch_png, ti, ti_png])
    files['fntp.dat'] = pack([cell] + style_pngs)
    files['win.dat'] = pack(list(plain_sheet(win_anim())))
    igp = []
    for c in 'cpv':
        cv = canvas(90, 90, c); blit(cv, rect(90, 90, c, 'w'), 0, 0); blit(cv, rect(50, 50, 'w', 'k'), 20, 20)
        igp.append(plain_png(90, 90, cv))
    files['IGP.dat'] = pack(igp)
    files['sound.dat'] = pack(SOUNDS)

    def fill(c, band=None):
        pal = [rgb(c)] + ([rgb(band)] if band else [])
        rows = [[1 if band and 82 <= y < 112 else 0] * 130 for y in range(130)]
        return png(130, 130, rows, pal)
    files['s.dat'] = fill(0x1E2A44, 0x2E3E60)  # main menu: dark, the three menu rows on a band
    # game backgrounds 1..12 (/2.dat../13.dat): the light colour of each theme (boardFillColors)
    ALT = [13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894, 14480125,
           15462138, 14810804, 15070207, 16446969]
    for n, c in enumerate(ALT, 1): files['%d.dat' % (n + 1)] = fill(c)

    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f: f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))

if __name__ == '__main__':
    main()
