#!/usr/bin/env python3
"""Writes the binary data files of src/main/resources/r/ (their layout is in the README):
720896.bin (the menu script), 11599874.bin (the sprite table) and the placeholder images.
Run it after changing the script or the sprites: python3 data/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')

# ---- placeholder images: plain rectangles of one colour, by id

IMAGES = {}


def image(width, height, rgb):
    key = (width, height, rgb)
    if key not in IMAGES:
        IMAGES[key] = 786432 + len(IMAGES)
    return IMAGES[key]


def png(width, height, rgb):
    row = b'\0' + bytes(rgb) * width
    raw = zlib.compress(row * height)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', raw) + chunk(b'IEND', b''))

# ---- the sprite table: u8 type, int id, u8 persistent, int image id, u8 frames (or cells)

GREY, GREEN, RED, BLUE, ORANGE = (128, 128, 128), (64, 192, 64), (208, 64, 64), (64, 96, 224), (240, 160, 32)
YELLOW, WHITE, DARK, GOLD = (240, 224, 48), (240, 240, 240), (48, 48, 64), (255, 200, 0)

# the soft keys are used before the table is read: they are images of their own ids
SOFT_KEYS = {1507333: GREEN, 1507334: GREEN, 1507335: GREEN, 1507336: RED, 1507338: BLUE, 1507337: ORANGE}

SPRITES = [
    (1, 1507339, image(18, 2, WHITE), 9),  # the panels' frame, 9 cells of its border
    (0, 1638410, image(32, 32, GREEN), 1), (0, 1638411, image(32, 32, BLUE), 1),  # start pictures
    (0, 1638412, image(8, 8, WHITE), 1),  # the hint
    (0, 1638414, image(24, 24, (96, 160, 240)), 1), (0, 1638421, image(24, 24, (240, 96, 96)), 1),
    (0, 1638419, image(24, 24, (96, 224, 96)), 1), (0, 1638416, image(24, 24, (224, 160, 64)), 1),
    (0, 1638415, image(24, 24, (192, 96, 224)), 1),  # the level types 1 to 5
    (0, 1638418, image(112, 28, GOLD), 4),  # the mark of a level with coins, 4 frames
    (0, 1638422, image(60, 14, (64, 96, 192)), 1), (0, 1638423, image(60, 14, (64, 160, 96)), 1),
    (0, 1703936, image(60, 14, (192, 128, 64)), 1), (0, 1638424, image(60, 14, (160, 64, 160)), 1),  # groups
    (0, 1703938, image(48, 12, WHITE), 4),  # the pointer, 4 frames
    (0, 1703939, image(16, 16, DARK), 1),  # the board's background tile
    (0, 1703940, image(10, 10, YELLOW), 1), (0, 1703941, image(10, 10, GREY), 1),  # coin, no coin
    (0, 1703943, image(8, 8, YELLOW), 1), (0, 1703946, image(8, 8, WHITE), 1), (0, 1966095, image(8, 8, WHITE), 1),
    (0, 1703958, image(32, 32, (64, 160, 96)), 1), (0, 1703959, image(32, 32, (192, 128, 64)), 1),
    (0, 1703960, image(32, 32, (160, 64, 160)), 1),  # groups unlocked
    (0, 1900584, image(12, 12, GREY), 1), (0, 1900585, image(12, 12, GREEN), 1),
    (0, 1900586, image(12, 12, ORANGE), 1), (0, 1900587, image(12, 12, RED), 1),  # challenge level kinds
    (0, 2097159, image(60, 10, YELLOW), 6),  # a coin coming, 6 frames
    (0, 2097165, image(32, 32, GOLD), 1), (0, 2097166, image(32, 32, YELLOW), 1),  # end and batch pictures
    (0, 1507415, image(8, 16, WHITE), 1), (0, 1572915, image(8, 16, WHITE), 1),  # the board's arrows
    (1, 2031648, image(576, 48, (32, 48, 96)), 12),  # the trophy board, 12 places
    (1, 2097154, image(16, 48, DARK), 1),  # the board's text area
]
TROPHIES = [2031652, 2031649, 2031625, 2031628, 2031632, 2031644, 2031633, 2031636, 2031647, 2031641, 2031627,
            2031643, 2031630, 2031645, 2031624, 2031650, 2031654, 2031651, 2031637, 2031626, 2031639, 2097152,
            2031642, 2031635, 2031629]
for i, sprite in enumerate(TROPHIES):
    colour = GREY if i < 3 else (GOLD if i in (3, 4, 5, 6, 19, 20, 21) else (ORANGE if i > 21 else YELLOW))
    SPRITES.append((0, sprite, image(20, 20, colour), 1))
LOGO = image(96, 24, GOLD)

# ---- the menu script

MAIN, MODES, OPTIONS, PAUSE = 0, 1, 2, 3                     # panels
MAP, PLAY, MESSAGE, BOARD, CHALLENGE, NEW_GAME = 4, 5, 6, 7, 8, 9   # screens (choice nodes)
AFTER_RESULT, BACK_TO_GAME, UNLOCK, OPTION_TROPHY, HELP = 10, 11, 12, 13, 14  # conditions
NONE = 255

JUMPS = {0: MAIN, 1: MESSAGE, 2: NEW_GAME, 3: MODES, 4: BOARD, 5: OPTIONS, 6: HELP, 8: PLAY, 9: PAUSE,
         10: AFTER_RESULT, 11: CHALLENGE, 12: CHALLENGE, 13: CHALLENGE, 15: MESSAGE, 16: MESSAGE,
         17: BACK_TO_GAME, 18: CHALLENGE, 19: UNLOCK, 20: MESSAGE, 21: MAP, 22: MESSAGE, 23: MESSAGE,
         24: MESSAGE, 32: PLAY, 33: MESSAGE, 34: PAUSE, 35: MAIN, 36: AFTER_RESULT, 37: MESSAGE,
         38: MESSAGE, 39: MESSAGE, 41: OPTION_TROPHY, 42: MAP, 44: MAP}
GROUPS = [-1, -1, -1, -1, 0, -1, 1, 2, -1, -1, -1, -1, -1, -1, -1]


def images(*ids):
    return b''.join(struct.pack('>ib', i, 0) for i in ids)


def text_item(text, target):
    return bytes([0]) + struct.pack('>i', text) + images(-1, -1, -1) + bytes([target])


def image_item(picture):
    return bytes([4]) + struct.pack('>i', -1) + images(picture)


def choice_item(text, options, target):
    return (bytes([1]) + struct.pack('>i', text) + images(-1, -1, -1, -1) + bytes([len(options)])
            + b''.join(struct.pack('>i', o) for o in options) + images(*[-1] * len(options)) + bytes([target]))


def range_item(text, value, steps, target):
    return bytes([2]) + struct.pack('>i', text) + images(-1, -1, -1, -1) + bytes([value, steps, target])


def panel(title, style, left, right, items):
    return (bytes([len(items), 2, 3, style]) + struct.pack('>i', title) + images(-1) + bytes([0])
            + struct.pack('>bBbB', left, NONE, right, NONE) + b''.join(items))


PANELS = [
    panel(300, 1, 1, -1, [image_item(LOGO), text_item(301, 1), text_item(302, 2), text_item(303, 3),
                          text_item(304, 4), text_item(305, 5), text_item(306, 6), text_item(307, 7)]),
    panel(303, 1, 1, 5, [text_item(48, 11), text_item(49, 12), text_item(50, 13)]),
    panel(305, 1, 1, 5, [choice_item(320, [321, 322], NONE), range_item(323, 0, 2, NONE)]),
    panel(330, 1, 1, 5, [text_item(331, 14), text_item(305, 5), text_item(306, 6), text_item(332, 0)]),
]
CHOICES = [b'\0', b'\0', b'\0', b'\0', b'\0', bytes([1, 1])]  # the new game goes on to target 1
CONDITIONS = [bytes([16, 17]), bytes([18, 19]), bytes([20, 21]), bytes([22, 18]), bytes([24, 23])]


def script():
    bodies = PANELS + CHOICES + CONDITIONS
    count = 46
    head = bytes([count, 0]) + b''.join(struct.pack('>h', JUMPS.get(i, -1)) for i in range(count))
    head += bytes([3, len(PANELS), len(CHOICES), len(CONDITIONS)])
    head += b''.join(struct.pack('>b', g) for g in GROUPS)
    start = len(head) + 2 * len(bodies) + 1
    offsets = []
    for body in bodies:
        offsets.append(start)
        start += len(body)
    return head + b''.join(struct.pack('>h', o) for o in offsets) + bytes([MAIN]) + b''.join(bodies)


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, '720896.bin'), 'wb') as f:
        f.write(script())
    with open(os.path.join(OUT, '11599874.bin'), 'wb') as f:
        for kind, sprite, picture, frames in SPRITES:
            f.write(struct.pack('>BiBiB', kind, sprite, 1, picture, frames))
    for sprite, rgb in SOFT_KEYS.items():
        with open(os.path.join(OUT, '%d.png' % sprite), 'wb') as f:
            f.write(png(16, 12, rgb))
    for (width, height, rgb), picture in IMAGES.items():
        with open(os.path.join(OUT, '%d.png' % picture), 'wb') as f:
            f.write(png(width, height, rgb))


main()
