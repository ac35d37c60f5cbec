#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/assets/ (stdlib only).

Run from anywhere:  python3 tools/make_assets.py
The data is described below in plain Python: texts (STRINGS), item tables (DATA_SETS),
maps (MAPS), sprite sets (built in ui_sets()) and the pictures they cut from (RECTS).
The binary layouts are the ones GameLoop reads (big-endian DataInputStream):
  res.png       header: tables, strings, frame rectangles, groups, screen block, sprite table
  resUI.bin     sprite sets: image ids, pixel-row ids, frame list (row ids)
  resFrame.bin  pixel rows: each a list of pieces (rect << 20 | (dx+512) << 10 | (dy+512))
  resDataSets.bin  data sets: field names, descriptors, then records (strings, ints)
  resmap<N>.bin  maps, as GameLoop.loadMap reads them
Images are flat placeholders: one solid shape each, words drawn with a 5x7 pixel font.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
W, H = 800, 480  # the screen block of res.png

# ---------------------------------------------------------------- pixel font (5x7, bit 4 = left)
FONT = {
    'A': (14, 17, 17, 31, 17, 17, 17), 'B': (30, 17, 17, 30, 17, 17, 30), 'C': (14, 17, 16, 16, 16, 17, 14),
    'D': (30, 17, 17, 17, 17, 17, 30), 'E': (31, 16, 16, 30, 16, 16, 31), 'F': (31, 16, 16, 30, 16, 16, 16),
    'G': (14, 17, 16, 23, 17, 17, 15), 'H': (17, 17, 17, 31, 17, 17, 17), 'I': (14, 4, 4, 4, 4, 4, 14),
    'J': (7, 2, 2, 2, 2, 18, 12), 'K': (17, 18, 20, 24, 20, 18, 17), 'L': (16, 16, 16, 16, 16, 16, 31),
    'M': (17, 27, 21, 21, 17, 17, 17), 'N': (17, 17, 25, 21, 19, 17, 17), 'O': (14, 17, 17, 17, 17, 17, 14),
    'P': (30, 17, 17, 30, 16, 16, 16), 'Q': (14, 17, 17, 17, 21, 18, 13), 'R': (30, 17, 17, 30, 20, 18, 17),
    'S': (15, 16, 16, 14, 1, 1, 30), 'T': (31, 4, 4, 4, 4, 4, 4), 'U': (17, 17, 17, 17, 17, 17, 14),
    'V': (17, 17, 17, 17, 17, 10, 4), 'W': (17, 17, 17, 21, 21, 21, 10), 'X': (17, 17, 10, 4, 10, 17, 17),
    'Y': (17, 17, 10, 4, 4, 4, 4), 'Z': (31, 1, 2, 4, 8, 16, 31),
    '0': (14, 17, 19, 21, 25, 17, 14), '1': (4, 12, 4, 4, 4, 4, 14), '2': (14, 17, 1, 2, 4, 8, 31),
    '3': (31, 2, 4, 2, 1, 17, 14), '4': (2, 6, 10, 18, 31, 2, 2), '5': (31, 16, 30, 1, 1, 17, 14),
    '6': (6, 8, 16, 30, 17, 17, 14), '7': (31, 1, 2, 4, 8, 8, 8), '8': (14, 17, 17, 14, 17, 17, 14),
    '9': (14, 17, 17, 15, 1, 2, 12), '%': (24, 25, 2, 4, 8, 19, 3), '-': (0, 0, 0, 31, 0, 0, 0),
    '+': (0, 4, 4, 31, 4, 4, 0), '=': (0, 0, 31, 0, 31, 0, 0), '<': (2, 4, 8, 16, 8, 4, 2),
    '>': (8, 4, 2, 1, 2, 4, 8), '^': (4, 10, 17, 0, 0, 0, 0), '?': (14, 17, 1, 2, 4, 0, 4),
    '!': (4, 4, 4, 4, 4, 0, 4), ':': (0, 12, 12, 0, 12, 12, 0), '/': (0, 1, 2, 4, 8, 16, 0),
    '.': (0, 0, 0, 0, 0, 12, 12), ' ': (0,) * 7,
}
# The glyph order of the game's digit frames: '0'-'9', then 10 '%', 11 '-', 12 '+', 13 '=', 14 '>',
# 15 '?', 16 '@' (never reached), 17 'A'.
DIGITS = '0123456789%-+=>? A'


class Canvas:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.buf = bytearray(bytes(rgba) * (w * h))

    def fill(self, x, y, w, h, rgba):
        x0, y0, x1, y1 = max(x, 0), max(y, 0), min(x + w, self.w), min(y + h, self.h)
        if x1 <= x0 or y1 <= y0:
            return
        line = bytes(rgba) * (x1 - x0)
        for yy in range(y0, y1):
            o = (yy * self.w + x0) * 4
            self.buf[o:o + len(line)] = line

    def frame(self, x, y, w, h, t, rgba):
        self.fill(x, y, w, t, rgba)
        self.fill(x, y + h - t, w, t, rgba)
        self.fill(x, y, t, h, rgba)
        self.fill(x + w - t, y, t, h, rgba)

    def text(self, x, y, s, scale, rgba):
        for ch in s:
            for r, bits in enumerate(FONT.get(ch, FONT['?'])):
                for c in range(5):
                    if bits >> (4 - c) & 1:
                        self.fill(x + c * scale, y + r * scale, scale, scale, rgba)
            x += 6 * scale

    def word(self, x, y, w, h, s, scale, rgba):
        """Draws s centred in the box; '\n' splits lines."""
        lines = s.split('\n')
        th = len(lines) * 8 * scale - scale
        for i, ln in enumerate(lines):
            tw = len(ln) * 6 * scale - scale
            self.text(x + (w - tw) // 2, y + (h - th) // 2 + i * 8 * scale, ln, scale, rgba)

    def png(self):
        raw = b''.join(b'\0' + bytes(self.buf[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))

        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- colours
WHITE, BLACK, YELLOW = (255, 255, 255, 255), (0, 0, 0, 255), (255, 220, 60, 255)
GOLD, GREY, DARK = (200, 160, 64, 255), (128, 128, 128, 255), (40, 44, 56, 235)
PALETTE = [(220, 60, 60, 255), (60, 120, 220, 255), (60, 180, 80, 255), (230, 200, 60, 255),
           (170, 80, 200, 255), (60, 200, 200, 255), (230, 130, 50, 255), (200, 200, 200, 255)]

# ---------------------------------------------------------------- images: named rectangles
# RECTS[name] = (image id, w, h, fill, word, word colour, border colour, text scale)
# Image 0: interface, 1: map tiles, 2: units, 3: equipment looks (spriteTable; not drawn), 4: large panels.
IMG_UI, IMG_TILES, IMG_UNITS, IMG_LOOKS, IMG_BIG = 0, 1, 2, 3, 4
IMAGES = [IMG_UI, IMG_TILES, IMG_UNITS, IMG_LOOKS, IMG_BIG]
RECTS = {}


def R(name, img, w, h, fill, word=None, wcol=WHITE, border=None, scale=2):
    RECTS[name] = (img, w, h, fill, word, wcol, border, scale)
    return name


def ui_rects():
    for i, c in enumerate(PALETTE):
        R('dot%d' % i, IMG_UI, 14, 14, c, border=BLACK)
    # title and save/class pages
    for n, word, col in ((0, 'START', (42, 92, 170, 255)), (1, 'HELP', (42, 140, 110, 255)),
                         (2, 'SETTINGS', (120, 90, 170, 255)), (3, 'SAVE', (170, 110, 42, 255))):
        R('title%d' % n, IMG_UI, 220, 52, col, word, border=WHITE, scale=3)
    R('card', IMG_BIG, 200, 360, (52, 64, 90, 230), border=(150, 170, 210, 255))
    R('back', IMG_UI, 70, 70, (150, 50, 50, 255), 'BACK', border=WHITE)
    R('saved', IMG_UI, 180, 40, (60, 120, 80, 255), 'SAVED', border=WHITE)
    R('delete', IMG_UI, 140, 40, (240, 160, 160, 255), border=(160, 40, 40, 255))
    R('classbox', IMG_UI, 100, 100, (70, 70, 80, 255), border=GREY)
    R('classbox2', IMG_UI, 100, 100, (90, 80, 40, 255), border=GOLD)
    R('lv', IMG_UI, 44, 24, (0, 0, 0, 0), 'LV', YELLOW)
    R('ok', IMG_UI, 160, 60, (50, 140, 60, 255), 'OK', border=WHITE, scale=3)
    for c in range(3):
        R('classcard%d' % c, IMG_BIG, 240, 200, (52, 64, 90, 245), '\n\n\nHERO %d' % (c + 1), border=GREY)
        R('classcardhi%d' % c, IMG_BIG, 240, 200, (80, 90, 130, 250), '\n\n\nHERO %d' % (c + 1), YELLOW, YELLOW)
    R('intro', IMG_UI, 300, 80, (30, 30, 60, 255), 'INTRO', border=WHITE, scale=3)
    R('loadbar', IMG_UI, 200, 8, (60, 60, 60, 255), border=GREY)
    R('loadblock', IMG_UI, 40, 8, YELLOW)
    R('banner', IMG_UI, 440, 50, (20, 20, 40, 200), border=GOLD)
    R('panelbg', IMG_BIG, 760, 440, (228, 212, 172, 250), border=GOLD)  # parchment, as 'fill'
    # tile sheet pieces (set 1)
    R('corner', IMG_UI, 32, 32, GOLD, border=BLACK)
    R('corner20', IMG_UI, 20, 20, GOLD, border=BLACK)
    R('edgeh', IMG_UI, 64, 4, GOLD)
    R('edgev', IMG_UI, 4, 64, GOLD)
    R('edgeh32', IMG_UI, 34, 3, GOLD)
    R('edgev32', IMG_UI, 3, 34, GOLD)
    R('fill', IMG_UI, 60, 60, (228, 212, 172, 250))  # parchment: the game's texts are dark brown
    R('shade', IMG_UI, 60, 60, (0, 0, 0, 140))
    for n, ch in enumerate('<>^V'):
        R('arrow%d' % n, IMG_UI, 24, 24, (230, 130, 50, 255), ch, border=BLACK)
    R('cell', IMG_UI, 50, 50, (60, 70, 88, 255), border=(120, 130, 150, 255))
    R('cursor', IMG_UI, 56, 56, (0, 0, 0, 0), border=YELLOW)
    R('slotcell', IMG_UI, 50, 50, (80, 70, 50, 255), border=GOLD)
    R('lock', IMG_UI, 16, 16, GREY, 'L', BLACK, scale=2)
    R('skip', IMG_UI, 90, 40, (90, 90, 90, 255), 'SKIP', border=WHITE)
    R('socket', IMG_UI, 14, 14, GREY, border=BLACK)
    R('descbox', IMG_BIG, 300, 200, DARK, border=GOLD)
    R('softok', IMG_UI, 70, 50, (50, 140, 60, 255), 'OK', border=WHITE)
    R('softback', IMG_UI, 70, 50, (150, 50, 50, 255), 'BACK', border=WHITE)
    R('softclose', IMG_UI, 70, 70, (150, 50, 50, 255), 'X', border=WHITE, scale=4)
    R('pad', IMG_UI, 120, 120, (255, 255, 255, 60), border=(255, 255, 255, 160))
    R('knob', IMG_UI, 50, 50, (255, 255, 255, 150), border=WHITE)
    R('ptitle', IMG_UI, 200, 36, (42, 92, 170, 255), 'MENU', border=WHITE)
    R('ptitle17', IMG_UI, 200, 36, (42, 92, 170, 255), 'EQUIPMENT', border=WHITE)
    # HUD (set 2)
    R('hp', IMG_UI, 134, 15, (210, 40, 40, 255))
    R('mp', IMG_UI, 134, 15, (40, 90, 220, 255))
    R('exp', IMG_UI, 134, 15, (60, 190, 70, 255))
    R('barframe', IMG_UI, 138, 19, (0, 0, 0, 0), border=WHITE)
    R('plate', IMG_UI, 320, 30, (10, 10, 30, 200), border=GOLD)
    R('atk', IMG_UI, 100, 100, (200, 50, 50, 230), 'ATK', border=WHITE, scale=3)
    R('atkdown', IMG_UI, 100, 100, (120, 30, 30, 230), 'ATK', border=YELLOW, scale=3)
    R('portrait0', IMG_UI, 70, 70, (170, 60, 60, 255), 'P1', border=WHITE)
    R('portrait1', IMG_UI, 70, 70, (60, 90, 190, 255), 'P2', border=WHITE)
    R('portrait2', IMG_UI, 70, 70, (60, 150, 70, 255), 'P3', border=WHITE)
    R('skillbg', IMG_UI, 64, 64, (30, 30, 40, 200), border=GREY)
    R('skilllit', IMG_UI, 64, 64, (120, 110, 30, 220), border=YELLOW)
    R('glow', IMG_UI, 72, 72, (0, 0, 0, 0), border=YELLOW)
    R('hint', IMG_UI, 24, 24, YELLOW, 'V', BLACK)
    R('newmark', IMG_UI, 16, 16, (60, 200, 60, 255), 'E', BLACK, scale=1)
    R('plus', IMG_UI, 24, 24, YELLOW, '+', BLACK)
    R('plusdim', IMG_UI, 24, 24, (120, 100, 30, 255), '+', BLACK)
    R('potionbg', IMG_UI, 50, 50, (30, 30, 40, 200), border=GREY)
    R('potionhp', IMG_UI, 30, 36, (210, 40, 40, 255), 'HP', scale=1)
    R('potionmp', IMG_UI, 30, 36, (40, 90, 220, 255), 'MP', scale=1)
    R('status0', IMG_UI, 24, 24, (60, 200, 60, 255), 'P', BLACK)
    R('status1', IMG_UI, 24, 24, (60, 160, 230, 255), 'S', BLACK)
    R('status2', IMG_UI, 24, 24, (230, 220, 60, 255), 'Z', BLACK)
    R('statusbox', IMG_UI, 100, 36, (10, 10, 30, 180), border=GREY)
    for name, word, col in (('menu', 'MENU', (42, 92, 170, 230)), ('close', 'BACK', (150, 50, 50, 230)),
                            ('more', 'MORE', (120, 90, 170, 230)), ('shop', 'SHOP', (170, 110, 42, 230)),
                            ('town', 'TOWN', (42, 140, 110, 230))):
        R(name, IMG_UI, 70, 40, col, word, border=WHITE)
    R('nomp', IMG_UI, 60, 60, (0, 0, 0, 0), 'MP', (255, 80, 80, 255), (255, 80, 80, 255))
    for i in range(18):  # skill icons: three classes of six
        R('skill%d' % i, IMG_UI, 56, 56, PALETTE[i // 6], str(i % 6 + 1), BLACK, border=BLACK)
    for i in range(8):  # item icons: colour = kind
        R('icon%d' % i, IMG_UI, 40, 40, PALETTE[i], border=BLACK)
    R('icongold', IMG_UI, 40, 40, YELLOW, 'G', BLACK, BLACK)
    R('icongem', IMG_UI, 40, 40, (100, 230, 240, 255), 'D', BLACK, BLACK)
    R('iconnone', IMG_UI, 40, 40, (50, 50, 50, 255), border=GREY)
    R('hand', IMG_UI, 24, 24, YELLOW, '<', BLACK)
    R('times', IMG_UI, 16, 16, (0, 0, 0, 0), 'X', WHITE, scale=2)
    for i, w in enumerate(('EQUIP', 'REMOVE', 'USE', 'SELL', 'REFINE', 'SOCKET', 'ENCHANT', 'OPTION', 'OPTION',
                           'OPTION', 'DETAILS', 'DISCARD', 'BUY', 'SELL', 'EXIT')):
        R('row%d' % i, IMG_UI, 200, 44, (52, 64, 90, 255), w, border=(150, 170, 210, 255))
    R('lblprice', IMG_UI, 56, 20, (0, 0, 0, 0), 'PRICE', YELLOW, scale=1)
    R('lblgold', IMG_UI, 56, 20, (0, 0, 0, 0), 'GOLD', YELLOW, scale=1)
    # glyphs: large (menu digits), medium (HUD numbers), small (badges), big (7)
    for i, ch in enumerate(DIGITS):
        R('gm%d' % i, IMG_UI, 14, 18, (0, 0, 0, 0), ch, YELLOW)
        R('gs%d' % i, IMG_UI, 12, 16, (0, 0, 0, 0), ch, WHITE)
        R('gb%d' % i, IMG_UI, 24, 32, (0, 0, 0, 0), ch, WHITE, scale=4)
    # layout-set visuals (set 4)
    R('track', IMG_BIG, 12, 176, (30, 30, 40, 200), border=GREY)
    R('thumb', IMG_UI, 12, 30, GOLD)
    for name, word, col in (('refgold', 'GOLD', (170, 130, 40, 255)), ('refgem', 'GEMS', (60, 170, 190, 255))):
        R(name, IMG_UI, 140, 44, col, word, border=WHITE)
        R(name + 'hi', IMG_UI, 140, 44, col, word, YELLOW, YELLOW)
    R('roll1', IMG_UI, 136, 50, (50, 140, 60, 255), '1 ROLL', border=WHITE)
    R('roll3', IMG_UI, 136, 50, (150, 80, 170, 255), '3 ROLLS', border=WHITE)
    R('gift', IMG_UI, 64, 40, (150, 80, 170, 255), 'GIFT', border=WHITE)
    R('recharge', IMG_UI, 300, 40, (40, 50, 80, 230), 'RECHARGE BONUS', YELLOW, GOLD)
    R('claim', IMG_UI, 80, 40, (50, 140, 60, 255), 'CLAIM', border=WHITE)
    R('buybtn', IMG_UI, 140, 60, (52, 64, 90, 230), border=(150, 170, 210, 255))


TILE = 48
TILES = [  # tile value -> (name, colour, word, blocked)
    ('grass', (70, 150, 70, 255), None, False), ('path', (190, 160, 110, 255), None, False),
    ('water', (50, 90, 190, 255), None, True), ('wall', (110, 110, 120, 255), None, True),
    ('floor', (120, 120, 140, 255), None, False), ('tree', (30, 90, 40, 255), None, True),
    ('plaza', (200, 200, 190, 255), None, False), ('warp', (150, 80, 200, 255), 'W', False),
]


def unit_rects():
    for name, col, word, _ in TILES:
        R('t_' + name, IMG_TILES, TILE, TILE, col, word, border=tuple(c * 3 // 4 for c in col[:3]) + (255,))
    for c, col in enumerate(((200, 50, 50, 255), (50, 90, 210, 255), (50, 170, 70, 255))):
        R('hero%d' % c, IMG_UNITS, 36, 56, col, str(c + 1), WHITE, WHITE)
        R('hero%da' % c, IMG_UNITS, 36, 56, col, str(c + 1), YELLOW, YELLOW)
        R('hero%dh' % c, IMG_UNITS, 36, 56, (240, 240, 240, 255), str(c + 1), col, col)
    for m, (col, word) in enumerate((((150, 60, 180, 255), 'SLIME'), ((130, 90, 50, 255), 'WOLF'),
                                      ((180, 180, 170, 255), 'BONES'))):
        R('mon%d' % m, IMG_UNITS, 48, 40, col, word, BLACK, BLACK, scale=1)
        R('mon%dh' % m, IMG_UNITS, 48, 40, (255, 255, 255, 255), word, col, col, scale=1)
    for n, word in enumerate(NPCS):
        R('npc%d' % n, IMG_UNITS, 44, 60, (230, 200, 120, 255), word, BLACK, (120, 80, 30, 255), scale=1)
    R('look', IMG_LOOKS, 8, 8, GREY)


# ---------------------------------------------------------------- pixel rows and sprite sets
ROWS = []       # each row: list of piece ints
RECT_IDS = {}   # rect name -> index into the frame-rectangle table


def P(rect, dx=0, dy=0):
    """A drawn piece: rectangle rect centred at (dx, dy) from the anchor."""
    return RECT_IDS[rect] << 20 | (dx + 512) << 10 | (dy + 512)


def M(dx, dy):
    """A layout point: top byte 255 draws nothing; getPoint still reads dx, dy."""
    return 0xff000000 | (dx + 512) << 10 | (dy + 512)


def row(pieces):
    ROWS.append(list(pieces))
    return len(ROWS) - 1


def generic(n=24):
    """A frame no code draws on purpose: n small coloured dots."""
    return row(P('dot%d' % (i % 8)) for i in range(n))


def glyphs(prefix):
    return row(P('%s%d' % (prefix, i)) for i in range(len(DIGITS)))


def layout(points=None, n=60):
    """A panel layout: pieces 0..n-1 are points, piece n the panel background. Point 0 = title (its x
    also starts the confirm zone), 1 = bottom-right corner of the close zone, 2/3 = list box corners."""
    pts = {0: (-380, -215), 1: (400, 240), 2: (-300, -170), 3: (300, 130)}
    for i in range(4, n):
        pts[i] = (-315 + (i - 4) % 8 * 90, -140 + (i - 4) // 8 * 45)
    pts.update(points or {})
    return row([M(*pts[i]) for i in range(n)] + [P('panelbg')])


def ui_sets():
    """Returns the 17 sprite sets: each a list of row ids (its frames)."""
    s = [None] * 17
    s[0] = [generic(1)]                                            # title map (only needs to exist)
    # 1 tileVectors: borders, panel fills, arrows/cells/skip, description box
    t = [generic() for _ in range(17)]
    t[0] = row([P('corner', 16, 16), P('corner', -16, 16), P('corner', -16, -16), P('corner', 16, -16),
                P('edgeh', 0, 2), P('edgev', 2, 0), P('edgeh', 0, -2), P('edgev', -2, 0)])
    t[3] = row([P('corner20', 10, 10), P('corner20', -10, 10), P('corner20', -10, -10), P('corner20', 10, -10),
                P('edgeh32', 0, 1), P('edgev32', 1, 0), P('edgeh32', 0, -1), P('edgev32', -1, 0)])
    t[5] = row([P('fill', 30, 30)])
    t[7] = row([P('shade', 30, 30)])
    t[4] = row([P('arrow0', -12), P('arrow1', 12), P('arrow2'), P('arrow3'), P('cell', 19, 19), P('cursor', 19, 19),
                P('dot6'), P('dot7'), P('slotcell', 19, 19), P('lock', 36, 36), P('skip', -55, -30), P('dot7'),
                P('socket'), P('socket'), P('socket'), P('dot0'), P('dot2'), P('dot1')])
    t[8] = row([P('softok'), P('softback'), P('softclose')])
    t[16] = row([P('descbox')])
    s[1] = t
    # 2 itemVectors: HUD layout (0), HUD pieces (1), skill icons (8), item icons (9), menu rows (22), glyphs
    it = [generic() for _ in range(24)]
    hud = {0: (110, 14), 1: (110, 36), 2: (110, 58), 3: (-210, -55), 4: (-185, -165), 5: (-75, -215),
           6: (-80, -80), 7: (110, -110), 8: (45, 40), 9: (24, 82), 10: (-300, -40), 11: (-365, -40),
           12: (-40, 25), 13: (-115, 25), 14: (-190, 25), 15: (-265, 25), 16: (40, 120), 17: (-40, 75),
           18: (262, 22)}
    visible = {12: 'menu', 13: 'close', 14: 'more'}
    it[0] = row([P(visible[i], *hud[i]) if i in visible else M(*hud[i]) for i in range(19)])
    h1 = [P('dot%d' % (i % 8)) for i in range(52)]
    h1[0], h1[1], h1[2] = P('hp', 67, 7), P('mp', 67, 7), P('exp', 67, 7)
    h1[3] = P('plate', 0, 15)
    h1[8], h1[9] = P('atkdown'), P('atk')
    h1[12] = h1[13] = h1[14] = P('barframe', 67, 7)
    h1[15], h1[16] = P('portrait0'), P('portrait2')
    h1[22], h1[23], h1[25], h1[26], h1[27] = P('skillbg'), P('skilllit'), P('glow'), P('hint', 0, -50), P('newmark', 34, -6)
    h1[39], h1[40], h1[41] = P('plus', 20, -20), P('plusdim', 20, -20), P('plusdim', 20, -20)
    h1[42], h1[51] = P('town'), P('shop')
    h1[43], h1[44], h1[45], h1[46], h1[47] = P('status0'), P('status1'), P('status2'), P('plus', 20, 0), P('plusdim', 20, 0)
    h1[48], h1[49], h1[50] = P('potionbg', 6, 6), P('potionhp', 6, 6), P('potionmp', 6, 6)
    it[1] = row(h1)
    it[3] = row([P('pad'), P('knob')])
    it[5] = row([P('hand'), P('hand'), P('hand')])
    it[23] = row([P('ptitle17' if i == 17 else 'ptitle', 110, 0) for i in range(20)])
    it[6] = row([P('dot%d' % (i % 8)) for i in range(13)] + [P('times')])
    it[8] = row([P('skill%d' % i) for i in range(18)] + [P('dot7')] * 3 + [P('nomp')])
    icons = [P('icon%d' % (i % 8), 26, 26) for i in range(70)]
    icons[55], icons[64], icons[66] = P('iconnone', 26, 26), P('icongold'), P('icongem')
    it[9] = row(icons)
    it[22] = row([P('row%d' % i, 0, 12) for i in range(15)] + [P('lblprice', 25, 0), P('lblgold', 25, 0)])
    it[7] = glyphs('gb')
    for k in (10, 11, 12, 13, 14):
        it[k] = glyphs('gs')
    s[2] = it
    # 3 menuSprites: title buttons (0), save cards (1), level digits (2)
    title = row([P('title%d' % n, 0, -80 + 70 * n) for n in range(4)])
    save = [P('card', -240, 10), P('card', 0, 10), P('card', 240, 10), P('back', 362, -202)]
    for j in range(3):
        x = -240 + 240 * j
        save += [P('saved', x, -140), P('delete', x, 150), M(x, 150), P('classbox', x, -40), P('classbox2', x, -40),
                 P('portrait0', x, -40), P('portrait1', x, -40), P('portrait2', x, -40), P('lv', x - 20, 60)]
    s[3] = [title, row(save), glyphs('gm')]
    # 4 digitSprites: panel layouts and a few visuals
    d = [layout() for _ in range(31)]
    # frame 1 (RefineWindow): taps pick the bag's 55 px cells from point 15 + (15, -5) and paint centres the grid
    # between points 15 and 16, so 16 sits (270, 116) from 15 to draw each cell in the middle of its tap box
    d[1] = layout({2: (-250, -10), **{3 + k: (-370, -150 + 70 * k) for k in range(5)},
                   **{8 + k: (-130, -150 + 70 * k) for k in range(4)}, 12: (100, -200), 13: (150, -170),
                   14: (150, -140), 15: (55, -88), 16: (325, 28), 53: (80, 170), 54: (240, 170), 55: (0, -200)})
    d[8] = layout({4: (-240, 0), 5: (-80, 0), 6: (80, 0), 7: (240, 0), 2: (-60, 120), 3: (60, 120)})
    d[9] = layout({**{22 + i: (-220 + 220 * (i % 3), -60 + 120 * (i // 3)) for i in range(6)},
                   **{28 + i: (-220 + 220 * (i % 3), -60 + 120 * (i // 3)) for i in range(6)},
                   36: (-150, 170), 37: (150, 170), 42: (0, -170)})
    d[10] = layout({2: (-330, -170), 3: (-64, 116), 4: (-20, -130), 5: (340, 130), 6: (-20, -170), 7: (340, -140)})
    # frame 30 (LotteryPanel): the prize box 4-5 holds three lines; the roll buttons sit on their tap zones
    # (136x50 round points 11 and 12), each cost (13, 14) above its button
    d[30] = layout({2: (-330, -170), 3: (-50, 110), 4: (20, -150), 5: (370, -60), 6: (100, -25),
                    10: (200, 0), 11: (120, 140), 12: (280, 140), 13: (81, 105), 14: (234, 105)})
    ROWS[d[30]] += [P('roll1', 120, 140), P('roll3', 280, 140)]
    # RefineWindow's page bar, anchored 12 px left of and 166 px above point 16: its arrows sit on the tap zones
    # (40x40 from 5 px left of the anchor and 136 px below it) and the thumb runs 132 px
    d[13] = row([P('track', 15, 88), P('thumb', 15, 15), P('arrow2', 15, 20), P('arrow3', 15, 156)])
    d[19] = row([P('statusbox', 50, 18) if i in (1, 10) else P('dot%d' % (i % 8)) for i in range(11)])
    d[20] = row([P('refgold'), P('refgem'), P('dot2'), P('dot3'), P('dot4'), P('dot5'), P('refgoldhi'), P('refgemhi')])
    d[25] = row([P('gift')] + [P('dot%d' % (i % 8)) for i in range(1, 9)] + [P('buybtn')])
    d[26] = glyphs('gs')
    d[28] = row([P('dot0'), P('recharge'), P('claim')])
    s[4] = d
    s[5] = [generic()]  # not loaded by the game
    s[6] = [generic()]
    s[7] = [generic()]
    s[8] = [row([P('loadbar', 0, -10), P('loadblock', -80 + 40 * k, -10)]) for k in range(5)]
    s[9] = [row([P('banner', 0, -25)]) for _ in range(8)]
    for c in range(3):  # class pages: the chosen card is highlighted
        s[10 + c] = [row([P('panelbg')] + [P(('classcardhi%d' if k == c else 'classcard%d') % k, -267 + 267 * k, -26)
                                            for k in range(3)]
                         + [P('hero%d' % k, -267 + 267 * k, -80) for k in range(3)]
                         + [P('ok', 0, 185), P('back', 362, -202)])]
    for k in range(13, 17):  # one frame each: the intro is skipped
        s[k] = [row([P('intro')])]
    return s


# ---------------------------------------------------------------- units: groups of animations
# Group = one unit's look: animations 0 idle, 1 walk, 2 attack, 3 hurt, each a list of row ids.
# Groups 0-2 are the hero classes (type 1, swapped by class), 3-5 monsters, 6.. NPCs.
NPCS = ['TALK', 'SMITH', 'LOTTO', 'TRADE', 'LIST', 'PETS', 'BONUS', 'SHOP']
NPC_OPENS = [(0, 0), (6, 0), (14, 0), (20, 0), (20, 1), (20, 5), (21, 0), (23, 0)]  # (changeState id, screen)
HERO_GROUP, MONSTER_GROUP, NPC_GROUP = 0, 3, 6


def unit_groups():
    groups = []  # (type, [anim rows])
    for c in range(3):
        n, a, h = 'hero%d' % c, 'hero%da' % c, 'hero%dh' % c
        groups.append((1, [[row([P(n, 0, -20)])], [row([P(n, 0, -22)]), row([P(n, 0, -18)])],
                           [row([P(a, 0, -20), P('dot7', 22, -20)])], [row([P(h, 0, -20)])]]))
    for m in range(3):
        n, h = 'mon%d' % m, 'mon%dh' % m
        groups.append((0, [[row([P(n, 0, -16)])], [row([P(n, 0, -18)]), row([P(n, 0, -14)])],
                           [row([P(n, 0, -22)])], [row([P(h, 0, -16)])]]))
    for k in range(len(NPCS)):
        groups.append((0, [[row([P('npc%d' % k, 0, -22)])]]))
    return groups


# ---------------------------------------------------------------- data sets (resDataSets.bin)
# Each set: (column names, rows). Column 0 is the name (a string); the others are ints, read by
# GameLoop.readVectorValue(set, row, column). Columns the code reads are named; 'cN' are unused.
EQUIP_COLS = ['name', 'type', 'class', 'atk', 'def', 'hp', 'mp', 'luck', 'magic', 'c9', 'icon', 'c11', 'price',
              'grade', 'icon2', 'look', 'c16', 'c17', 'c18', 'c19', 'c20', 'c21', 'sockets', 'level']


def equip(name, typ, cls, atk, dfn, hp, price, grade, icon, level, sockets=0):
    r = ['%s/Gear for level %d and up./An excellent %s, stronger than the plain one.' % (name, level, name),
         typ, cls, atk, dfn, hp] + [0] * 18
    for col, v in (('price', price), ('grade', grade), ('icon', icon), ('icon2', icon), ('sockets', sockets),
                   ('level', level)):
        r[EQUIP_COLS.index(col)] = v
    return r


DATA_SETS = [
    # 0 equipment: type = worn slot 1-9 (1 weapon, 2 helmet, 3 armour, ...), class 0 any / 1-3 that class
    #   only, atk/def/hp.. = stats (columns 3-8), icon (= icon2) = item icon, price, grade = name colour 0-6
    #   and refine step, look = spriteTable column (0 = no change), sockets, level = level needed
    (EQUIP_COLS, [equip('Wooden Sword', 1, 0, 10, 0, 0, 100, 1, 0, 1), equip('Leather Cap', 2, 0, 0, 3, 0, 60, 1, 1, 1),
                  equip('Leather Armor', 3, 0, 0, 6, 0, 120, 1, 1, 1), equip('Boots', 4, 0, 0, 2, 0, 50, 1, 6, 1),
                  equip('Gloves', 5, 0, 2, 1, 0, 50, 1, 6, 1), equip('Copper Ring', 6, 0, 1, 1, 0, 80, 2, 3, 1),
                  equip('Amulet', 7, 0, 1, 1, 5, 150, 2, 3, 5), equip('Belt', 8, 0, 0, 2, 5, 90, 1, 6, 5),
                  equip('Cape', 9, 0, 0, 3, 0, 90, 1, 4, 5), equip('Iron Sword', 1, 1, 25, 0, 0, 600, 3, 0, 10, 1),
                  equip('Magic Staff', 1, 2, 20, 0, 10, 600, 3, 4, 10, 1), equip('Long Bow', 1, 3, 22, 0, 0, 600, 3, 2, 10, 1),
                  equip('Iron Armor', 3, 0, 0, 15, 10, 700, 3, 1, 10, 2), equip('Steel Sword', 1, 0, 45, 0, 0, 2000, 4, 0, 20, 3)]
     # ShopPage's best weapon (ids 98, 96, 97) and armour set (helmet, armour, boots, gloves at 359, 351, 355) for
     #   chapters 0, 1, 2; plain filler rows keep the ids in between
     + [equip('Spare Cape %d' % i, 9, 0, 0, 1, 0, 10, 1, 4, 1) for i in range(14, 96)]
     + [equip('Hero Blade %d' % (c + 1), 1, 0, 60 + 60 * c, 0, 0, 5000, 5, 0, max(1, 34 * c), 3) for c in (1, 2, 0)]
     + [equip('Spare Cape %d' % i, 9, 0, 0, 1, 0, 10, 1, 4, 1) for i in range(99, 351)]
     + [equip('Hero %s %d' % (part, c + 1), 2 + k, 0, 0, 20 + 20 * c, 20 * c, 3000, 5, 1, max(1, 34 * c))
        for c in (1, 2, 0) for k, part in enumerate(('Helm', 'Mail', 'Boots', 'Gloves'))]),
    # 1 consumables: kind 9 HP potion / 10 MP potion (value x10 restored), 14 fortune bag (three rewards:
    #   type, id, chance%), 15 town scroll (map, x, y, facing), 11 socket gem, 12 enchant stone,
    #   13 refine stone (stats in p3..p10), price, grade = name colour 0-6, icon. Gems start at row 10,
    #   enchant stones at 14 (Game2 finds them by kind).
    (['name', 'kind', 'p2', 'p3', 'p4', 'p5', 'p6', 'p7', 'p8', 'p9', 'p10', 'c11', 'price', 'grade', 'icon'],
     [['Small HP Potion', 9, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 20, 1, 0],
      ['HP Potion', 9, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 50, 1, 0],
      ['Large HP Potion', 9, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 120, 1, 0],
      ['Great HP Potion', 9, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 300, 1, 0],
      ['Small MP Potion', 10, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 20, 1, 1],
      ['MP Potion', 10, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 50, 1, 1],
      ['Large MP Potion', 10, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 120, 1, 1],
      ['Great MP Potion', 10, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 300, 1, 1],
      ['Fortune Bag', 14, 4, 100, 100, 6, 0, 50, 7, 0, 30, 0, 200, 1, 3],
      ['Town Scroll', 15, 68, 11, 10, 0, 0, 0, 0, 0, 0, 0, 80, 1, 4],
      ['Ruby', 11, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 500, 2, 0],
      ['Sapphire', 11, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 500, 2, 1],
      ['Emerald', 11, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 500, 2, 2],
      ['Topaz', 11, 0, 0, 0, 0, 20, 0, 0, 0, 0, 0, 500, 2, 3],
      ['Fire Stone', 12, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 400, 2, 6],
      ['Ice Stone', 12, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 400, 2, 5],
      ['Refine Stone', 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 300, 1, 7],
      ['Field Scroll', 15, 0, 13, 8, 1, 0, 0, 0, 0, 0, 0, 80, 1, 4]]),
    # 2 items (row = item id - the player's item offset): stack = inventory slot type, category (random
    #   grants pick by it; the pet challenge's armour rewards by category / 10), icon, price
    (['name', 'c1', 'stack', 'c3', 'category', 'c5', 'icon', 'c7', 'c8', 'c9', 'c10', 'c11', 'price'],
     [[n + '/Wanted for quests.', 0, 1, 0, cat, 0, icon, 0, 0, 0, 0, 0, price] for n, cat, icon, price in (
         ('Old Key', 1, 5, 10), ('Wolf Fang', 1, 6, 15), ('Slime Jelly', 2, 4, 5), ('Bone Charm', 2, 7, 25),
         ('Map Piece', 3, 3, 50))]),
    # 3 materials: type, tier, icon, price
    (['name', 'type', 'c2', 'c3', 'tier', 'c5', 'c6', 'c7', 'c8', 'c9', 'icon', 'c11', 'price'],
     [[n + '/Used for crafting.', typ, 0, 0, tier, 0, 0, 0, 0, 0, icon, 0, price] for n, typ, tier, icon, price in (
         ('Iron Ore', 1, 0, 7, 30), ('Silver Ore', 1, 1, 7, 80), ('Wood', 2, 0, 6, 10), ('Cloth', 3, 0, 4, 20),
         ('Crystal', 4, 2, 5, 200))]),
    # 4 skills: six per class (class c has skills 6c..6c+5): level needed, cooldown (ticks), MP cost at level 1
    (['name', 'level', 'cooldown', 'mp'],
     [[n, 1 + 4 * i, 20 + 10 * i, 5 + 3 * i] for names in (
         ('Slash', 'Cleave', 'Charge', 'War Cry', 'Whirl', 'Guard'),
         ('Fire Bolt', 'Ice Spike', 'Spark', 'Heal', 'Meteor', 'Shield'),
         ('Quick Shot', 'Arrow Rain', 'Trap', 'Dodge', 'Pierce', 'Focus')) for i, n in enumerate(names)]),
    # 5 lottery prizes, ten per page, as LotteryPanel's rows: id, type (0 equipment, 1 consumable, 2 item,
    #   4 souls, 5 gold), amount, rare (1 = highlighted), weight (chance = weight / page total)
    (['name', 'id', 'type', 'amount', 'rare', 'weight'],
     [['Iron Sword', 9, 0, 1, 1, 2], ['HP Potion', 1, 1, 5, 0, 20], ['MP Potion', 5, 1, 5, 0, 20],
      ['Ruby', 10, 1, 1, 1, 5], ['Gold', 0, 5, 500, 0, 25], ['Souls', 0, 4, 50, 0, 10],
      ['Fortune Bag', 8, 1, 1, 0, 8], ['Town Scroll', 9, 1, 2, 0, 5], ['Iron Armor', 12, 0, 1, 1, 2],
      ['Gold', 0, 5, 2000, 1, 3]]),
    # 6 trader stock: table (0 equipment, 1 consumable, 2 item, 3 material), id, price
    (['name', 'table', 'id', 'price'],
     [['Wooden Sword', 0, 0, 100], ['Leather Armor', 0, 2, 120], ['HP Potion', 1, 1, 50],
      ['MP Potion', 1, 5, 50], ['Town Scroll', 1, 9, 80], ['Field Scroll', 1, 17, 80],
      ['Iron Ore', 3, 0, 30]]),
    # 7 levels: level, EXP to the next level, HP, MP
    (['name', 'level', 'exp', 'hp', 'mp'], [['Lv%d' % n, n, n * n + 100, 100 + 20 * n, 50 + 10 * n] for n in range(1, 11)]),
    # 8 teleport points: map, tile x, tile y
    (['name', 'map', 'x', 'y'], [['Town', 68, 11, 10], ['Green Field', 0, 3, 8], ['Bonus Isle', 112, 7, 14]]),
    # 9 quests: item id, count, gold reward
    (['name', 'item', 'count', 'gold'], [['Bring 5 Slime Jelly', 2, 5, 200], ['Bring 3 Wolf Fangs', 1, 3, 300]]),
    # 10 achievements: gem reward
    (['name', 'gems'], [['First Level Up', 5], ['First Refine', 5], ['First Lottery', 5]]),
]
for r in DATA_SETS[1][1]:  # consumable names read 'name/description' too: the description by kind
    r[0] += '/' + {9: 'Restores HP.', 10: 'Restores MP.', 11: 'A gem for a socket.', 12: 'Enchants a weapon.',
                   13: 'Refines gear.', 14: 'Holds random rewards.', 15: 'Takes you to its map.'}[r[1]]

# ---------------------------------------------------------------- maps (resmap<N>.bin)
# Tiles: '.' grass, '=' path, '~' water, '#' wall, ',' floor, 'T' tree, 'o' plaza, 'W' warp.
TILE_CHARS = '.=~#,ToW'
MONSTERS = [  # name, group, HP, attack, defence, EXP, gold, drop (consumable id, -1 none)
    ('Slime', MONSTER_GROUP, 30, 6, 1, 10, 5, 0), ('Wolf', MONSTER_GROUP + 1, 60, 12, 3, 20, 10, 4),
    ('Bones', MONSTER_GROUP + 2, 100, 18, 6, 35, 20, 8)]
NPC_TEXT = ['Welcome to town, traveller.', 'I can refine and socket your gear.', 'Try your luck for diamonds!',
            'Buy and sell here.', 'Have a look at my list.', 'Send your pet into the arena!',
            'A gift for you, take it.', 'The store has special offers.']


def field(w, h, seed):
    g = [['T' if x in (0, w - 1) or y in (0, h - 1) else '.' for x in range(w)] for y in range(h)]
    for x in range(1, w - 1):
        g[h // 2][x] = '='
    for y in range(2, 5):
        for x in range(w - 7, w - 3):
            g[y][x] = '~'
    for k in range(seed % 5 + 3):
        g[3 + (k * 5) % (h - 6)][4 + (k * 7 + seed) % (w - 8)] = 'T'
    return g


def town():
    w, h = 22, 16
    g = [['#' if x in (0, w - 1) or y in (0, h - 1) else ',' for x in range(w)] for y in range(h)]
    for y in range(8, 13):
        for x in range(8, 15):
            g[y][x] = 'o'
    return g


MAP_NAMES = {0: 'Green Field', 1: 'East Meadow', 6: 'Old Road', 68: 'Town', 112: 'Bonus Isle'}
MAP_LEVELS = {0: 1, 1: 3, 6: 5, 68: 0, 112: 0}
MAP_COUNT = 113


def maps():
    """map number -> (grid, spawn points, actors, background colour). actors: (name, text, ints)."""
    out = {}
    for n in range(MAP_COUNT):
        out[n] = (field(14, 10, n), [(6, 5)], [], 0x306030)
    for n, count in ((0, 6), (1, 8), (6, 6)):
        g = field(26, 16, n)
        mons = []
        for k in range(count):
            name, grp, hp, atk, dfn, exp, gold, drop = MONSTERS[(k + n) % 3 if n else k % 2]
            x, y = 6 + (k * 5) % 16, 3 + (k * 3) % 10
            g[y][x] = '.'
            mons.append((name, '', [0, grp, x, y, hp, atk, dfn, exp, gold, drop, 0, 0, 1 + n]))
        out[n] = (g, [(3, 8), (22, 8)], mons, 0x306030)
    g = town()
    npcs = ['Elder', 'Smith', 'Lottery', 'Trader', 'Clerk', 'Pet Master', 'Fairy', 'Storekeeper']
    actors = []
    for k, (state, screen) in enumerate(NPC_OPENS):
        x, y = 3 + (k % 4) * 5, 3 if k < 4 else 6
        actors.append((npcs[k], NPC_TEXT[k], [1, NPC_GROUP + k, x, y, 100, 0, 0, 0, 0, -1, state, screen, 0]))
    out[68] = (g, [(11, 10)], actors, 0x202020)
    g = [['#' if x in (0, 15) or y in (0, 17) else ',' for x in range(16)] for y in range(18)]
    g[2][7] = 'W'
    out[112] = (g, [(7, 14)], [], 0x202040)
    for grid, spawns, _, _ in out.values():  # spawn tiles stay walkable
        for x, y in spawns:
            if TILES[TILE_CHARS.index(grid[y][x])][3]:
                grid[y][x] = '.'
    return out


# ---------------------------------------------------------------- texts (res.png strings[])
LABELS = {39: 'Your bag is full.', 40: 'Inventory full', 41: 'Gold', 81: 'Empty', 82: 'Save 1', 83: 'Save 2',
          84: 'Save 3', 86: 'Sold for ', 91: 'Discard this item?', 99: 'Level up! Now level ', 102: 'Obtained '}
TIPS = ['Tap ATK to attack the monster in front of you.', 'Skills cost MP; potions restore HP and MP.',
        'Talk to the townsfolk: they open the shops.', 'Refine your gear with gold or diamonds.',
        'Socket gems add to your attack and defence.', 'A town scroll takes you back to town.',
        'Monsters come back after a while.', 'Save often from the menu.', 'Pets can fight in the arena.',
        'Fortune bags hold random rewards.']
PETS = ['Slime Pit|50|80|10|2|5|1|1|20|4|200', 'Wolf Den|150|200|25|8|8|3|3|60|3|10',
        'Bone Yard|400|500|45|15|10|8|5|150|1|9', 'Spider Nest|600|700|60|20|12|10|6|200|3|14',
        'Orc Camp|900|1000|80|28|14|12|7|300|4|2000', 'Troll Bridge|1400|1500|100|36|15|14|8|400|5|4',
        'Dragon Lair|2500|2500|140|50|18|18|10|600|1|13', 'Demon Gate|4000|4000|200|70|20|25|12|900|4|8000']


def strings():
    names = [MAP_NAMES.get(n, 'Wilds %d' % n) for n in range(MAP_COUNT)]
    s = [''] * 17
    s[0] = s[11] = 'Start Game\nHelp\nSettings\nSave'
    s[3] = ('HOW TO PLAY\nMove with the pad at the bottom left.\nTap ATK to attack, the round buttons to cast '
            'skills.\nTap the potion buttons to heal.\nMENU opens your equipment, SHOP the store, TOWN takes '
            'you home.\nTalk to people in town to trade, refine, play the lottery or send your pet to the arena.')
    s[4] = 'Yes\nNo\nOK\nBack\nGame saved.\nThis slot cannot be used.\nOverwrite the saved game?'
    s[7] = '\n'.join(names)
    s[9] = '\n'.join(TIPS)
    s[10] = '\n'.join(LABELS.get(i, 'Text %d' % i) for i in range(110))
    s[12] = 'ABOUT\nA small action role-playing game.\nMade with placeholder art.'
    s[13] = '\n'.join(PETS)
    s[14] = 'Press OK to continue\nPress BACK to return\nPlease wait'
    s[16] = '\n'.join(str(MAP_LEVELS.get(n, 5)) for n in range(MAP_COUNT))
    return s


# ---------------------------------------------------------------- writers
class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v): self.b += struct.pack('>b', v)
    def ubyte(self, v): self.b += struct.pack('>B', v)
    def short(self, v): self.b += struct.pack('>h', v)
    def int(self, v): self.b += struct.pack('>i', v - (1 << 32) if v >= 1 << 31 else v)

    def utf(self, s):
        e = s.encode('utf-8')
        self.short(len(e))
        self.b += e

    def shorts(self, a):
        self.short(len(a))
        for v in a:
            self.short(v)

    def ints(self, a):
        self.short(len(a))
        for v in a:
            self.int(v)

    def utfs(self, a):
        self.short(len(a))
        for v in a:
            self.utf(v)


def pack_images():
    """Shelf-packs every rectangle into its image; returns (rect table, canvases)."""
    sizes, place = {}, {}
    for img in IMAGES:
        names = sorted((n for n, r in RECTS.items() if r[0] == img), key=lambda n: -RECTS[n][2])
        x = y = shelf = 0
        width = 1000 if img in (IMG_UI, IMG_BIG) else 256
        for n in names:
            w, h = RECTS[n][1], RECTS[n][2]
            if x + w > width:
                x, y, shelf = 0, y + shelf, 0
            place[n] = (x, y)
            x, shelf = x + w, max(shelf, h)
        sizes[img] = (width, y + shelf)
    canv = {i: Canvas(*sizes[i]) for i in sizes}
    table = []
    for n, (img, w, h, fill, word, wcol, border, scale) in RECTS.items():
        x, y = place[n]
        assert x + w <= 1023 and y + h <= 1023, n
        c = canv[img]
        c.fill(x, y, w, h, fill)
        if border:
            c.frame(x, y, w, h, 2 if min(w, h) > 20 else 1, border)
        if word:
            if fill[3] == 0:  # a word on nothing gets a dark shadow, readable on light and dark panels
                c.word(x + 1, y + 1, w, h, word, scale, BLACK)
            c.word(x, y, w, h, word, scale, wcol)
        RECT_IDS[n] = len(table)
        table.append((img << 22 | (x + 1024) << 11 | (y + 1024), 0 << 24 | w << 12 | h))
    return table, canv


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def picture(w, h, bg, shapes):
    c = Canvas(w, h, bg)
    for x, y, sw, sh, col, word, scale in shapes:
        c.fill(x, y, sw, sh, col)
        if word:
            c.word(x, y, sw, sh, word, scale, WHITE)
    return c.png()


def main():
    ui_rects()
    unit_rects()
    table, canv = pack_images()
    sets = ui_sets()
    groups = unit_groups()
    tile_rows = [row([P('t_' + t[0])]) for t in TILES]
    # resFrame.bin: every pixel row, each at least one piece
    fr = Out()
    for r in ROWS:
        assert r, 'empty pixel row'
        fr.ints(r)
    write('resFrame.bin', fr.b)
    # resUI.bin: image ids, row ids, frame list
    ui, ui_offsets = Out(), []
    for frames in sets:
        ui_offsets.append(len(ui.b))
        imgs = sorted({table[p >> 20 & 0xfff][0] >> 22 for r in frames for p in ROWS[r] if p >> 24 != 255})
        ui.shorts(imgs)
        ui.shorts(sorted(set(frames)))
        ui.shorts(frames)
    write('resUI.bin', ui.b)
    # resDataSets.bin
    ds, ds_offsets = Out(), []
    for cols, rows in DATA_SETS:
        ds_offsets.append(len(ds.b))
        ds.short(len(cols))
        ds.short(len(rows))
        for c in cols:
            ds.utf(c)
        for i in range(len(cols)):  # 0 = string 0; else int i-1, no shift, 32 bits
            ds.int(0 if i == 0 else 32 << 24 | (i - 1) << 8 | 1)
        ds.short(1)
        ds.short(len(cols) - 1)
        for r in rows:
            assert len(r) == len(cols), r
            ds.utf(r[0])
            for v in r[1:]:
                ds.int(v)
    write('resDataSets.bin', ds.b)
    # res.png: the header GameLoop's constructor reads
    h = Out()
    h.int(7 << 24 | 1 << 23)
    for t in ([0], ds_offsets, [0], IMAGES, ui_offsets, list(range(MAP_COUNT)), [0] * len(ROWS)):
        h.ints(t)
    h.utf('res')
    h.utfs(strings())
    h.ints([0])
    h.ints([0])
    h.shorts([0])
    h.short(len(table))
    for a, b in table:
        h.int(a)
        h.int(b)
    h.short(len(groups))
    for typ, anims in groups:
        h.int(typ << 4)
        h.byte(len(anims))
        for a in anims:
            h.shorts(a)
    h.byte(0)
    h.short(W)
    h.short(H)
    h.byte(0)
    h.short(5)  # spriteTable: equipment looks per class column; one unused image, so nothing changes
    for k in range(5):
        h.shorts([IMG_LOOKS] * (21 if k == 0 else 19))
    write('res.png', h.b)
    # maps
    hero_and_units = list(range(len(groups)))
    for n, (grid, spawns, actors, bg) in maps().items():
        m = Out()
        m.utf(MAP_NAMES.get(n, 'Wilds %d' % n))
        m.shorts([IMG_TILES, IMG_UNITS])
        m.shorts(tile_rows)
        m.short(0)
        m.short(0)
        m.b += bytes([0, 0, 0, 0, 0, 0, TILE, 0, TILE, 0, 0, 0])
        for v in (bg, 250, 0, 0, 0):
            m.int(v)
        m.short(len(spawns))
        for x, y in spawns:
            m.short(x)
            m.short(y)
        m.short(0)
        m.shorts(hero_and_units)
        m.short(len(actors))
        for name, text, ints in actors:
            m.utfs([name, text])
            m.ints(ints)
        m.ubyte(len(grid[0]))
        m.ubyte(len(grid))
        for line in grid:
            for ch in line:
                t = TILE_CHARS.index(ch)
                m.int(t | (0x10000 if TILES[t][3] else 0))
        write('resmap%d.bin' % n, m.b)
    # images
    for i, c in canv.items():
        write('%d.png' % i, c.png())
    write('cover.png', picture(W, H, (20, 30, 60, 255), [(150, 40, 500, 70, (60, 80, 140, 255), 'ADVENTURE', 5)]))
    write('rate.png', picture(125, 100, (0, 0, 0, 0), [(0, 0, 125, 100, (50, 140, 60, 255), 'RATE', 3)]))
    write('moregame.png', picture(125, 100, (0, 0, 0, 0), [(0, 0, 125, 100, (120, 60, 160, 255), 'MORE\nGAMES', 3)]))
    write('logo/exit.png', picture(W, H, (0, 0, 0, 255), [(250, 200, 300, 80, (40, 40, 40, 255), 'EXIT?', 5),
                                                          (0, H - 35, 60, 35, (160, 50, 50, 255), 'EXIT', 2),
                                                          (W - 60, H - 35, 60, 35, (50, 120, 60, 255), 'BACK', 2)]))
    write('logo/last.png', picture(W, H, (0, 0, 0, 255), [(250, 200, 300, 80, (40, 40, 40, 255), 'THANKS', 5)]))


if __name__ == '__main__':
    main()
