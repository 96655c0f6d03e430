#!/usr/bin/env python3
"""Writes the data folders the builds read at run time (data/w1/, data/w2/ and their .jad files).

Everything written here is blank placeholder content: single-colour images (PNGs, sprite banks)
of the sizes the code needs, texts that are just each string's number, silent sound, plain
straight tracks and car figures chosen so that every loop in the code ends. Nothing is taken from
any original data.

Run: python3 tools/gen_data.py   (stdlib only; output goes next to this tools/ folder)
"""
import lzma
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


# ---- shared writers ------------------------------------------------------------------------

def png(w, h, rgb, corner=False):
    """A w x h PNG, 1-bit indexed colour with a one-entry palette: one plain colour. With corner,
    the top left pixel is palette entry 1, made clear by a tRNS chunk."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    rows = (b'\0' + b'\0' * ((w + 7) // 8)) * h          # filter byte 0, then index 0 everywhere
    if corner:
        rows = b'\0\x80' + rows[2:]
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb) + (b'\0\0\0' if corner else b''))
            + (chunk(b'tRNS', b'\xff\0') if corner else b'')
            + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


def pak(entries):
    """u16 LE count, count x u32 LE offsets relative to the end of this header, then the data."""
    head, offs, pos = struct.pack('<H', len(entries)), b'', 0
    for e in entries:
        offs += struct.pack('<I', pos)
        pos += len(e)
    return head + offs + b''.join(entries)


def u8(*v): return bytes(x & 0xFF for x in v)
def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)


def colour(i):
    """A muted colour per index (never 0xFF00FF, which the text and sprite code keys out)."""
    return (0x30 + i * 53 % 0xA0, 0x30 + i * 97 % 0xA0, 0x30 + i * 151 % 0xA0)


def silent_midi():
    """Format 0, one track: a tempo event and end of track after one 4/4 bar (2 s), no notes."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def silent_wav(samples=800):
    """8 kHz, 8-bit mono PCM, all samples at the mid level (silence), 0.1 s."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    data = b'\x80' * samples
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


def tga(w, h, rgb):
    """8-bit colour-mapped TGA, top-down, one palette entry (stored B,G,R), all pixels index 0."""
    head = u8(0, 1, 1) + u16(0, 1) + u8(24) + u16(0, 0) + u16(w, h) + u8(8, 0x20)
    return head + u8(rgb[2], rgb[1], rgb[0]) + b'\0' * (w * h)


def anim(img, w, h, dx, dy, seq_lens, at=None):
    """One ANIM.pak entry: 1 sprite (0x80|img, rect 0,0,w,h), 1 part (sprite 0 at dx,dy),
    1 composite frame (that part), one anim-frame per sequence slot (composite 0, duration 0 =
    hold, offset at[sequence] or 0,0), sequences of the given lengths. Counts u16 LE;
    per-composite part counts and per-sequence frame counts are one byte each (AnimPack reads
    them with readUnsignedByte)."""
    at = at or {}
    return (u16(1) + u8(0x80 | img, 0, 0, w, h, 0)
            + u16(1) + u16(0) + u8(dx, dy)
            + u16(1) + u8(1)
            + u16(sum(seq_lens)) + b''.join(u16(0) + u8(0, *at.get(q, (0, 0)))
                                            for q, n in enumerate(seq_lens) for _ in range(n))
            + u16(len(seq_lens)) + u8(*seq_lens))


def lzma_alone(raw):
    """An LZMA "alone" stream (props 0x5D: lc 3, lp 0, pb 2) whose bytes 5..12 hold the real
    unpacked size: Python writes -1 (size unknown) there, and W2's decoder reads the low 32 bits
    as the number of bytes to produce. The end marker after the data is never reached."""
    s = lzma.compress(raw, format=lzma.FORMAT_ALONE, filters=[
        {'id': lzma.FILTER_LZMA1, 'dict_size': 1 << 16, 'lc': 3, 'lp': 0, 'pb': 2}])
    return s[:5] + struct.pack('<Q', len(raw)) + s[13:]


def text_bank(n):
    """u16 count, then n strings (u16 length, bytes), each string its own number."""
    return u16(n) + b''.join(u16(len(str(i))) + str(i).encode() for i in range(n))


def car_record(head, rows, first_colour):
    """One CAR.pak record in the layout all three builds read (W1's loadCar, W2's loadRacer and
    loadCarData, W3's loadCar): head bytes, the same figures for every car, the 32 upgrade rows,
    then 4 colours."""
    return (head
            + u8(30, 40, 30, 20, 10)               # acceleration per gear (signed bytes)
            + u8(30) + u16(200) + u8(120, 140, 160)  # speed per gear (slot 1 is u16; the gears above it rise)
            + u8(10, 10, 10, 10, 100, 25, 35, 1, 1, 1)   # stats
            + u16(200, 1 << 12 | 0 << 10 | 200)    # top speed; class 1, type 0, 200 hp
            + u8(60) + u16(1200)                   # 0-100 time (tenths), weight
            + rows
            + u8(4) + b''.join(u8(*colour(first_colour + k)) for k in range(4)))


def straight_track(slot, n_points=40):
    """One TRACK.pak record in W1's loadTrack read order, which W3's runStep 3 reads too: a closed
    loop of straight, flat points (one lap = n_points x 1000 units), no roadside sprites, no
    traffic, no polygon objects, so every object word is 0 (no spawn, nothing points at a missing
    entry), and 3 rival rows. slot: the background (W1) or banner (W3) SPRITE slot."""
    grey = lambda v: u8(v, v, v)
    return (u8(slot)
            + u8(0x60, 0x90, 0xC0) + grey(0x50) + grey(0x40) + grey(0x30)   # sky, ground, fade
            + u16(8000)                                  # fog start (< 16000)
            + u8(0, 1)                                   # ROAD.pak entries of the two textures
            + u16(1000, 0, 1000)                         # row scale, near tint end, far tint start
            + grey(0x80) + grey(0x90) + grey(0xA0)
            + u16(500, 100, 100)                         # road half width, two more figures
            + grey(0xFF) + grey(0xC0)
            + u8(3, 0x07)                                # 3 lanes, lane masks
            + grey(0x20)                                 # HUD fill colour
            + u16(n_points) + b'\0\0\0' * n_points       # turn, pitch, flags per point
            + b''.join(grey(0x60 + 0x10 * k) for k in range(5))
            + u16(1000, 1000, 250, 0, 128, 64, 64, 0)    # last one: prop count 0
            + u16(0)                                     # roadside sprite segments
            + u16(0)                                     # polygon objects
            + u16(0)                                     # object placements
            + u16(*[0] * n_points)                       # object kind per point: none
            + u8(3) + (u8(90) + u16(100) + u8(60, 100) + u16(2000)) * 3)   # rivals


def road():
    """ROAD.pak for W1 and W3: the two road textures the tracks name (width <= 127, one palette
    entry)."""
    return pak([tga(16, 4, (0x70,) * 3), tga(16, 4, (0x68,) * 3)])


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---- W1 (GloftASP2: Game, AnimPack, AnimPlayer, SoundPlayer, Actor), 240x320 ---------------

def w1():
    out = os.path.join(ROOT, 'data', 'w1')

    # SPRITE.pak: 72 image slots, each u16 headLen, u16 tailLen, u16 frameLen, u16 frameCount,
    # head, tail, frames. The head is a whole PNG and the tail and frame are empty, so every
    # frame/palette index (0..3) yields the same image.
    size = {i: (64, 64) for i in range(72)}
    size[0] = (240, 320)                                 # splash, drawn centred
    size[1] = (240, 264)                                 # title/backdrop; a 240x67 cut at y 119
    size[2] = size[3] = (240, 1)                         # separator line, menu cursor line
    for i in range(4, 10): size[i] = (240, 96)           # track banners (240x48 cut from them)
    for i in list(range(10, 22)) + list(range(34, 51)): size[i] = (48, 32)   # car bodies, layers
    for i in range(65, 71): size[i] = (240, 94)          # track backgrounds (width >= 240)
    sprite = [u16(len(p), 0, 0, 1) + p for p in (png(*size[i], colour(i)) for i in range(72))]
    write(os.path.join(out, 'SPRITE.pak'), pak(sprite))

    # ANIM.pak: 32 packs. Every sprite uses image 0 = SPRITE slot 22, the slot the menus, the
    # help and the race all keep loaded. Packs 0..2 are fonts: sequence 0 holds one anim-frame per
    # glyph. Every pack has 64 sequences, so any sequence number below 64 the code asks for exists.
    glyphs = list(range(33, 127))                        # printable ASCII except space
    fonts = [(8, 12, 14), (6, 10, 12), (10, 16, 18)]     # glyph w, glyph h, line height
    packs = [anim(0, w, h, 0, 0, [len(glyphs)] + [1] * 63) for w, h, _ in fonts]
    packs += [anim(0, 32, 24, -16, -12, [1] * 64) for _ in range(3, 32)]
    write(os.path.join(out, 'ANIM.pak'), pak(packs))

    # FONT.pak entry 0: per font u16 glyphCount, u16 maxCode, s16 spacing, s16 lineHeight,
    # s16 spaceWidth, glyphCount x u16 code. maxCode 255 keeps every byte inside the table.
    write(os.path.join(out, 'FONT.pak'),
          pak([b''.join(u16(len(glyphs), 255, 1, lh, 4) + u16(*glyphs) for _, _, lh in fonts)]))

    # TEXT.pak: per entry u16 count, count x (u16 len, bytes). Menus 144; credits 79 (77 lines, then
    # the credits screen's soft key label, string 78); race 83.
    write(os.path.join(out, 'TEXT.pak'), pak([text_bank(n) for n in (144, 79, 83)]))

    # CAR.pak entries 0..6 (6 = the extra car the survival mode and the race's extra actor load).
    body = [34, 38, 42, 45, 47, 49, 34]                  # SPRITE slot of each car's body
    cars = []
    for c in range(7):
        rows = b''
        for part in range(8):
            for level in range(4):
                row = 1 + part * 4 + level
                # Level 0 of every part exists (the garage loops until it finds one). Parts 1..3
                # are drawn layers in SPRITE slots 10+4*car..: only cars 0..2 get levels for them,
                # so no layer lands on slots 22..33. Parts 4..7 get three priced levels.
                if level and 1 <= part <= 3 and c >= 3:
                    rows += u16(0xFFFF, 0xFFFF, 0)
                else:
                    price = 0 if part == 0 or level == 0 else 5 * 2 ** (level - 1)
                    effect = (1 << 13 | 5 * level) if part >= 4 else 0   # gears +5% a level
                    rows += u16(99 + row, price, effect)
        # body SPRITE slot, ANIM pack 25..30
        cars.append(car_record(u8(body[c], 25 + c % 6), rows, 40 + c * 4))
    write(os.path.join(out, 'CAR.pak'), pak(cars))

    # TRACK.pak entries 0..5: straight tracks of 120 points a lap whose background is SPRITE slot
    # 65 + track.
    write(os.path.join(out, 'TRACK.pak'), pak([straight_track(65 + t, 120) for t in range(6)]))
    write(os.path.join(out, 'ROAD.pak'), road())

    # BGM.pak: 20 tracks plus a spare final offset (the code gives the last entry length 0).
    write(os.path.join(out, 'BGM.pak'),
          pak([silent_midi()] * 8 + [silent_wav()] * 12 + [b'']))

    # Loose PNGs: the main menu badge and the promotion screen.
    loose = {'menu_new.png': (24, 12), 'Ads0.png': (240, 230), 'Ads1.png': (240, 230),
             'Ads2.png': (240, 230), 'arrow_left.png': (24, 24),
             'arrow_left_selected.png': (24, 24), 'arrow_right.png': (24, 24),
             'arrow_right_selected.png': (24, 24), 'menu_get.png': (80, 26),
             'menu_visit.png': (120, 13)}
    # the logo under the name the promotion screen loads, taken from the code itself
    with open(os.path.join(ROOT, 'src', 'main', 'java', 'Game.java')) as f:
        loose[re.search(r'"/(\w+_Logo\.png)"', f.read()).group(1)] = (120, 60)
    for k, (name, wh) in enumerate(sorted(loose.items())):
        write(os.path.join(out, name), png(*wh, colour(80 + k)))

    # The application properties the code reads; the promotion links stay empty.
    jad = ['MIDlet-1: GloftASP2,,GloftASP2', 'MIDlet-Name: W1', 'MIDlet-Vendor: W1',
           'MIDlet-Version: 1.0.0', 'MicroEdition-Profile: MIDP-2.0',
           'MicroEdition-Configuration: CLDC-1.1',
           'URL-PPTT: ', 'URL-MNBO: ', 'URL-MHMP: ', 'URL-OPERATOR: ']
    write(os.path.join(ROOT, 'data', 'w1.jad'), ('\n'.join(jad) + '\n').encode())


# ---- W2 (cMIDlet: GameCore, Racer, Animation), 176x208 ----------------------------------------

def bank(images, parts, frames, rgb, layers=4):
    """One sprite bank as GameCore.loadSprite parses it (all little-endian): 6 unread bytes;
    images (w, h); parts (image, dx, dy, flags 0); frames (first part, part count) followed by 4
    unread bytes each; 64 anim steps (frame 0, delay 20 frames: an animation ends after one step, so
    nothing waits forever, and the help pages, which read their back key only while it runs, get
    it nearly always); 64 sequences of one step each starting at step 0, so every setGroup
    (up to 45) and setFrame (below 64) the code uses exists; ARGB4444 palettes (mode 0x4444),
    one colour per layer, layers 0..3 (colour/variant choices, which fall back to layer 0 beyond
    that); pixel type 512 (1 bit per pixel) with all-zero pixels, i.e. every pixel is colour 0."""
    argb = lambda c: 0xF000 | (c[0] >> 4) << 8 | (c[1] >> 4) << 4 | c[2] >> 4
    return (b'\0' * 6
            + u16(len(images)) + b''.join(u8(w, h) for w, h in images)
            + u16(len(parts)) + b''.join(u8(i, dx, dy, 0) for i, dx, dy in parts)
            + u16(len(frames)) + b''.join(u8(n, 0) + u16(first) for first, n in frames)
            + b'\0\0\0\0' * len(frames)
            + u16(64) + u8(0, 20, 0, 0, 0) * 64
            + u16(64) + (u8(1, 0) + u16(0)) * 64
            + u16(0x4444) + u8(layers, 1) + u16(*(argb(tuple(min(255, v + 24 * k) for v in rgb))
                                                   for k in range(layers)))
            + u16(512) + b''.join(u16((w * h + 7) // 8) + b'\0' * ((w * h + 7) // 8)
                                  for w, h in images))


def sprite(w, h, dx, dy, rgb):
    """A bank with one w x h image drawn at (dx, dy) from the sprite's anchor. drawSpritePart
    scales by (w << 24) / (w << 16), which overflows from a width of 128, so a wider image is
    two halves side by side (two parts of one frame)."""
    if w < 128:
        return bank([(w, h)], [(0, dx, dy)], [(0, 1)], rgb)
    return bank([(w // 2, h), (w - w // 2, h)], [(0, dx, dy), (1, dx + w // 2, dy)], [(0, 2)], rgb)


def w2():
    out = os.path.join(ROOT, 'data', 'w2')

    def pakfile(name, entries):
        """u32 big-endian body length, then the pak body; the empty final entry gives the last
        real entry its length (lengths come from the next offset)."""
        body = pak(entries + [b''])
        write(os.path.join(out, name), struct.pack('>I', len(body)) + body)

    # loadTable skips 2 bytes of an entry, then unpacks the LZMA stream into the 64 KB decodeBuf.
    table = lambda raw: b'\0\0' + lzma_alone(raw)
    centred = lambda w, h, c: table(sprite(w, h, -(w // 2), -(h // 2), c))

    # INTERFACE.pak -> banks 2 (splash, drawn at 88,102: full 176x204 play area), 69 (menu
    # backdrop, drawn at 88,93), 88 (menu cursor marks), 89 (menu icon), 70 (arrows, icons),
    # 0 (race arrows, nitro, labels), 1 (HUD panel).
    pakfile('INTERFACE.pak', [centred(176, 204, colour(0)), centred(176, 160, colour(1)),
                              centred(8, 6, colour(2)), centred(16, 16, colour(3)),
                              centred(12, 12, colour(4)), centred(12, 12, colour(5)),
                              centred(40, 16, colour(6))])

    # FONT.pak: entries 0..2 = banks 71..73 (line steps 16, 11, 8): one image per font, one part
    # and one frame per printable character; part dx 2 is also the letter spacing (the code reads
    # part 0's dx for it), so glyphs sit 1 pixel apart. Entries 3..5: raw 256-byte maps from each
    # byte to its frame (printable ASCII 32..126 -> 0..94, everything else -> frame 0).
    chars = 95
    fonts = [table(bank([(w, h)], [(0, 2, 0)] * chars, [(i, 1) for i in range(chars)],
                        (0xE0, 0xE0, 0xE0), 1)) for w, h in ((7, 12), (5, 9), (4, 6))]
    cmap = bytes(b - 32 if 32 <= b < 127 else 0 for b in range(256))
    pakfile('FONT.pak', fonts + [cmap] * 3)

    # SPRITE1.pak -> banks 38, 39 (player effects), 40..49 (car bodies 0..9, one palette layer
    # per colour), 50/86 (police car), 87 (helicopter), 52 (traffic), 53..68 (optional car
    # layers). Vehicles are anchored at the bottom centre.
    car = lambda c: table(sprite(40, 24, -20, -24, colour(c)))
    pakfile('SPRITE1.pak', [centred(16, 16, colour(7)), centred(16, 16, colour(8))]
            + [car(10 + c) for c in range(11)] + [car(21), car(22)]
            + [car(23 + k) for k in range(16)])

    # MENU.pak (32 entries) -> banks 4..13 (car previews), 37, 14..23, 24..29 and 31..35
    # (preview overlays).
    pakfile('MENU.pak', [centred(64, 32, colour(40 + k)) for k in range(32)])

    # BACKGROUND.pak: entries 0..7 -> banks 90..97 (stage banners, drawn from their top left);
    # entry 8 = the tracks' background (bank 85), drawn once at 0,0 into the 176x64 sky image.
    pakfile('BACKGROUND.pak', [table(sprite(176, 32, 0, 0, colour(80 + k))) for k in range(8)]
            + [table(sprite(176, 64, 0, 0, (0x60, 0x90, 0xC0)))])

    # SCENERY.pak: entries 0..9 -> banks 74..83 (roadside sprites; 9 is also the roadblock, bank
    # 83) and entry 0 -> bank 84. Anchored at the bottom centre.
    pakfile('SCENERY.pak', [table(sprite(24, 32, -12, -32, colour(90 + k))) for k in range(9)]
            + [table(sprite(48, 16, -24, -16, colour(99)))])

    # ROAD.pak: the two textures the tracks name, LZMA (no skip); decodeRoadImage wants a 64x16
    # 8-bit colour-mapped TGA (at most 256 palette entries).
    pakfile('ROAD.pak', [lzma_alone(tga(64, 16, (0x70,) * 3)), lzma_alone(tga(64, 16, (0x68,) * 3))])

    # TEXT.pak, read raw into decodeBuf (so at most 64 KB): menus 153 lines, credits 108 (106
    # lines, then the credits screen's soft key label, string 107), race 51; each line is its own
    # number.
    pakfile('TEXT.pak', [text_bank(n) for n in (153, 108, 51)])

    # CAR.pak entries 0..10 (10 = the police car of mode 3 and the chaser), raw, in loadRacer /
    # loadCarData order. Every one of the 32 upgrade rows (8 parts x 4 levels) exists: text
    # indices 100..131 (< 153), prices 0 / 5 / 10 / 20 thousand, parts 4..7 add 5% speed a level.
    # 4 colours: the rival's colour is picked at random until it differs from the player's, so a
    # single colour would loop forever.
    rows = b''
    for row in range(32):
        part, level = divmod(row, 4)
        effect = (1 << 13 | 5 * level) if part >= 4 else 0
        rows += u16(100 + row, 0 if level == 0 else 5 * 2 ** (level - 1), effect)
    # The first 2 bytes are not read.
    pakfile('CAR.pak', [car_record(u8(0, 0), rows, 60 + c * 4) for c in range(11)])

    # TRACK.pak entries 0..7, LZMA (no skip), in loadTrack's read order: 200 straight flat
    # points, no type records (nothing else indexes them: all point flags are 0), no models, no
    # sprites, 3 rival rows.
    n_points = 200
    grey = lambda v: u8(v, v, v)
    track = (u8(8)                                       # BACKGROUND entry of the sky
             + u8(0x60, 0x90, 0xC0) + grey(0x50) + grey(0x40) + grey(0x30)   # colours
             + u16(4000)                                 # fog start (the fog divides by 8000 - it)
             + u8(0, 1)                                  # ROAD entries of the two sky images
             + u16(100, 100, 400)                        # sky row divisor; fade below / above
             + b'\0' * 9                                 # unused colours
             + u16(500, 100) + b'\0\0'                   # road half width, one more figure
             + grey(0xFF) + grey(0xC0)
             + u8(3, 0x07) + grey(0x20)                  # 3 lanes (0 divides by zero), masks
             + u16(n_points) + b'\0\0\0' * n_points      # turn, pitch, flags per point
             + b''.join(grey(0x60 + 0x10 * k) for k in range(5))
             + u16(1000, 1000, 250, 0, 128, 64, 64, 0)   # ... focal length, shades; 0 extras
             + u16(0) + u16(0) + u16(0)                  # type records, models, sprites
             + u16(*[0] * n_points)                      # point flags: nothing at any point
             + u8(3) + (u8(90) + u16(100) + u8(60, 100) + u16(2000)) * 3)   # rivals
    pakfile('TRACK.pak', [lzma_alone(track)] * 8)

    # BGM.pak: 11 tracks (the last one runs to the end of the body).
    pakfile('BGM.pak', [silent_midi()] * 11)

    # /glitch.pak: a plain MIDI file, no pak header.
    write(os.path.join(out, 'glitch.pak'), silent_midi())

    jad = ['MIDlet-1: cMIDlet,,cMIDlet', 'MIDlet-Name: W2', 'MIDlet-Vendor: W2',
           'MIDlet-Version: 1.0.0', 'MicroEdition-Profile: MIDP-2.0',
           'MicroEdition-Configuration: CLDC-1.1']
    write(os.path.join(ROOT, 'data', 'w2.jad'), ('\n'.join(jad) + '\n').encode())


# ---- W3 (GameMIDlet: GameEngine, GameLoop, Vehicle, AnimationPlayer, AnimationData), 128x160 ---

def w3():
    out = os.path.join(ROOT, 'data', 'w3')

    # SPRITE.pak: 114 image slots in W1's form (u16 headLen, u16 tailLen, u16 frameLen, u16
    # frameCount, head, tail, frames). Frame k is head + frame k + tail: the PNG with its palette
    # chunk swapped, so each of the 4 frames/colours (0..3) the code asks for is the same block in
    # its own colour (a rival car in another colour than the player's, a menu's highlighted and
    # locked rows). Entry 0 is the splash that GameMIDlet loads (frame 0) through loadSpriteImage.
    size = {i: (16, 16) for i in range(114)}
    size[0] = (128, 160)                                 # splash
    size[2] = (128, 144)                                 # title and menu backdrop: covers what the
                                                         # title (6..134) and menus (16..144) keep
    size[3] = size[4] = (128, 2)                         # separators
    for i in range(5, 13): size[i] = (128, 31)           # tier panels (128x31 images are built)
    for i in range(44, 56): size[i] = (128, 64)          # race/loading backgrounds, track banners
    for i in range(44, 52): size[i] = (128, 40)          # track banners: sky from panelTop down to the horizon (baseY)
    for i in range(56, 87): size[i] = (32, 20)           # car bodies and parts (carImageIds)
    for i in (99, 100, 101): size[i] = (32, 20)          # chaser, pursuer, traffic bodies
    # loadSpriteSet keys out the colour of a rendered frame's top left pixel, so the images it
    # renders sets from (car bodies, 87, 101, 113) leave that one pixel transparent: palette
    # entry 1, made clear by a tRNS chunk, which stays in the tail.
    corner = set(range(56, 87)) | {87, 101, 113}

    def paletted(w, h, i):
        """Head (signature, IHDR), tail (tRNS if any, IDAT, IEND) and 4 PLTE chunks."""
        p = [png(w, h, colour(i + 29 * k), i in corner) for k in range(4)]
        n = 12 + (6 if i in corner else 3)                 # PLTE chunk length
        return u16(33, len(p[0]) - 33 - n, n, 4) + p[0][:33] + p[0][33 + n:] + b''.join(q[33:33 + n] for q in p)
    write(os.path.join(out, 'SPRITE.pak'), pak([paletted(*size[i], i) for i in range(114)]))

    # ANIM.pak: sprite sets 0..41 (AnimationData, same tables as W1's AnimPack). Each set has one
    # sprite: a w x h block cut at 0,0 from the SPRITE slot that is loaded where the set is drawn
    # (AnimationPlayer counts image numbers from slot 26). Each set has 64 sequences, so any
    # sequence number below 64 the code asks for exists; an anim-frame's own offset places the
    # block from the anchor the code draws at. Sets 0..2 are fonts: sequence 0 holds one
    # anim-frame per glyph, drawn from the top left.
    glyphs = list(range(33, 127))                        # printable ASCII except space
    # slot (41 stays loaded throughout, 42 and 43 with the menus), glyph w, h, line height
    fonts = [(41, 6, 9, 10), (42, 5, 8, 10), (43, 6, 9, 10)]

    def sprite_set(slot, w, h, dx, dy, seq_lens, at=None):
        """anim() of image slot - 26 with its part at 0,0; each anim-frame at dx,dy, or at
        at[sequence] where given."""
        at = at or {}
        return anim(slot - 26, w, h, 0, 0, seq_lens, {q: at.get(q, (dx, dy)) for q in range(len(seq_lens))})

    centred = lambda slot, w, h, at=None: sprite_set(slot, w, h, -(w // 2), -(h // 2), [1] * 64, at)
    car = lambda slot: sprite_set(slot, 32, 20, -16, -20, [1] * 64)     # from its bottom centre
    sets = {k: sprite_set(slot, w, h, 0, 0, [len(glyphs)] + [1] * 63)
            for k, (slot, w, h, _) in enumerate(fonts)}
    sets[3] = centred(52, 7, 7, {2: (0, -7), 3: (-7, -7)})  # menu marks; 2/3: soft keys (corners)
    sets[4] = centred(55, 48, 24)                        # track figure (loading, results)
    for c in range(10):                                  # cars: body image of each (carImageIds)
        sets[5 + c] = car((56, 60, 64, 66, 70, 74, 78, 82, 84, 85)[c])
    sets[15] = sprite_set(87, 16, 8, -8, -8, [1] * 64)   # shadow, lights, wrecks (help, race)
    sets[16], sets[17] = centred(88, 8, 8), centred(89, 16, 16)   # effects; help figures
    sets[27], sets[28], sets[29] = car(99), car(100), car(101)    # chaser, pursuer, traffic
    sets[30], sets[31], sets[32] = centred(102, 8, 8), centred(103, 8, 8), centred(104, 8, 8)
    sets[41] = sprite_set(113, 16, 8, -8, -8, [1] * 64)  # dust
    for k in range(42):                                  # the rest: drawn by no screen here
        sets.setdefault(k, centred(41, 8, 8))
    write(os.path.join(out, 'ANIM.pak'), pak([sets[k] for k in range(42)]))

    # FONT.pak entry 0: W1's form (per font u16 glyphCount, u16 maxCode, s16 spacing, s16
    # lineHeight, s16 spaceWidth, glyphCount x u16 code).
    write(os.path.join(out, 'FONT.pak'),
          pak([b''.join(u16(len(glyphs), 255, 1, lh, 3) + u16(*glyphs) for _, _, _, lh in fonts)]))

    # TEXT.pak: 3 tables per language (entry = table + 3 * language), 7 languages, since the build
    # variant 0 shows the language list with codes 0..6. Menus 240 strings (up to 233 are read),
    # about 75 lines and its soft key label (76), race 240; each string is its own number.
    write(os.path.join(out, 'TEXT.pak'), pak([text_bank(n) for _ in range(7) for n in (240, 77, 240)]))

    # CAR.pak entries 0..9 (10 = the extra car of race kind 3 and the effect car: the same
    # record), in W1's record layout, which loadCar and loadStage 14 read. Header bytes: body
    # image (carImageIds[c][0]) and sprite set 5 + c (the garage's set of that car).
    cars = []
    for c in range(11):
        rows = b''
        for row in range(32):
            part, level = divmod(row, 4)
            price = 0 if part == 0 or level == 0 else 5 * 2 ** (level - 1)
            effect = (1 << 13 | 5 * level) if part >= 4 else 0      # gears +5% a level
            rows += u16(99 + row, price, effect)
        cars.append(car_record(u8((56, 60, 64, 66, 70, 74, 78, 82, 84, 85, 56)[c], 5 + c % 10),
                               rows, 40 + c * 4))
    write(os.path.join(out, 'CAR.pak'), pak(cars))

    # TRACK.pak entries 0..7, read by runStep 3 in W1's layout: banner = SPRITE 44 + track. 120
    # points a lap: 3 laps at full speed take about 70 s, with time to catch the rival and take it
    # down, so the race ends and pays inside the demo's 90 s; slower than about three quarters of
    # full speed on average, the demo's 90 s end the race first.
    write(os.path.join(out, 'TRACK.pak'), pak([straight_track(44 + t, 120) for t in range(8)]))
    write(os.path.join(out, 'ROAD.pak'), road())

    # BGM.pak: 19 tracks plus a spare final entry (loadMusic sizes an entry from the next offset).
    write(os.path.join(out, 'BGM.pak'), pak([silent_midi()] * 19 + [b'']))

    # The application properties the code reads. The portal addresses (Portal-URL, Portal-URL-n)
    # are left out: GameMIDlet then opens nothing.
    jad = ['MIDlet-1: GameMIDlet,,GameMIDlet', 'MIDlet-Name: W3', 'MIDlet-Vendor: W3',
           'MIDlet-Version: 1.0.0', 'MicroEdition-Profile: MIDP-2.0',
           'MicroEdition-Configuration: CLDC-1.1', 'SoundVolume: 3', 'FPS-Limit: 15']
    write(os.path.join(ROOT, 'data', 'w3.jad'), ('\n'.join(jad) + '\n').encode())


if __name__ == '__main__':
    w1()
    w2()
    w3()
