"""Builds the sprite banks and animations of sprites.txt into the bytes /o.bin carries.

build(datadir) returns (loadall_bytes, [bank_record_bytes, ...]):
- loadall_bytes is what Player.loadAll reads (/o.bin section 3, after its u16 0):
  u16 count, then per animation: u8 bank, u8 number, s8 loop step (-1 = once), u8 steps,
  steps x (u8 frame, u8 ticks).
- each bank record is what Team.load reads (/o.bin section 4, after the 2 skipped bytes):
  s8 image slot (-1 = palette-indexed), u16 sheet width, u16 sheet height,
  u8 colour count, colour count x u16 0xRGB (fixed-colour banks; 0 = transparent),
  width*height x u8 pixels, u8 frame count, frame count x (u16 x, u16 y, u8 w, u8 h, s8 hot x,
  s8 hot y), u8 animation table size.
All numbers are big-endian.
"""
import os
import struct


def parse(path):
    indices = ''
    colours = ['.']
    rgb = [0]
    banks = {}
    bank = None
    frame = None
    for line in open(path, encoding='utf-8'):
        line = line.rstrip('\n')
        if not line.strip() or line.startswith('#'):
            frame = None
            continue
        words = line.split()
        if frame is not None and len(words) == 1 and words[0] not in ('frame', 'anim', 'bank'):
            frame['grid'].append(line)
            continue
        frame = None
        if words[0] == 'indices':
            indices = words[1]
        elif words[0] == 'colour':
            colours.append(words[1])
            rgb.append(int(words[2], 16))
        elif words[0] == 'bank':
            bank = {'image': -1, 'external': False, 'sheet': (0, 0), 'frames': [], 'anims': {}}
            banks[int(words[1])] = bank
            if words[2] == 'image':
                bank['image'] = int(words[3])
                bank['external'] = 'external' in words
                if 'sheet' in words:
                    i = words.index('sheet')
                    bank['sheet'] = (int(words[i + 1]), int(words[i + 2]))
        elif words[0] == 'frame':
            assert int(words[1]) == len(bank['frames']), line
            f = {'hot': None, 'at': None, 'grid': [], 'region': None, 'from': None}
            bank['frames'].append(f)
            kind = words[2]
            if kind == 'hot':
                f['hot'] = (int(words[3]), int(words[4]))
                if 'region' in words:
                    i = words.index('region')
                    f['region'] = tuple(int(w) for w in words[i + 1:i + 5])
                else:
                    if 'at' in words:
                        i = words.index('at')
                        f['at'] = (int(words[i + 1]), int(words[i + 2]))
                    frame = f
            elif kind == 'copy':
                f['from'] = int(words[3])
                f['hot'] = (int(words[5]), int(words[6]))
            elif kind in ('mirror', 'flip'):
                g = bank['frames'][int(words[3])]
                hot = g['hot']
                if g['from'] is not None:
                    g = bank['frames'][g['from']]
                w, h = len(g['grid'][0]), len(g['grid'])
                if kind == 'mirror':
                    f['grid'] = [row[::-1] for row in g['grid']]
                    f['hot'] = (w - 1 - hot[0], hot[1])
                else:
                    f['grid'] = g['grid'][::-1]
                    f['hot'] = (hot[0], h - 1 - hot[1])
            else:
                assert kind == 'blank', line
                f['region'] = (0, 0, 0, 0)
                f['hot'] = (0, 0)
        elif words[0] == 'anim':
            head, steps = line.split(':')
            head = head.split()
            loop = -1 if head[2] == 'once' else int(head[3])
            steps = [tuple(int(n) for n in s.split('/')) for s in steps.split()]
            assert -1 <= loop < len(steps), line
            bank['anims'][int(head[1])] = (loop, steps)
        else:
            raise ValueError('unknown line: ' + line)
    return indices, colours, rgb, banks


def layout(bank, letters):
    """Places the grids on the bank's sheet; returns (width, height, pixels)."""
    x = 0
    width, height = bank['sheet']
    for f in bank['frames']:
        if f['grid']:
            w, h = len(f['grid'][0]), len(f['grid'])
            assert all(len(row) == w for row in f['grid']), f['grid']
            if f['at'] is None:
                f['at'] = (x, 0)
                x += w
            f['region'] = f['at'] + (w, h)
            width = max(width, f['at'][0] + w)
            height = max(height, f['at'][1] + h)
    pixels = bytearray(width * height)
    used = bytearray(width * height)
    for f in bank['frames']:
        if f['grid']:
            fx, fy = f['at']
            for j, row in enumerate(f['grid']):
                for i, c in enumerate(row):
                    p = (fy + j) * width + fx + i
                    assert not used[p], 'frames overlap at %d,%d' % (fx + i, fy + j)
                    used[p] = 1
                    pixels[p] = letters.index(c)
    for f in bank['frames']:
        if f['from'] is not None:
            f['region'] = bank['frames'][f['from']]['region']
    return width, height, pixels


def record(bank, indices, colours, rgb):
    out = bytearray()
    if bank['external']:
        width, height, pixels = 0, 0, b''
        out += struct.pack('>bHHB', bank['image'], 0, 0, 0)
    elif bank['image'] < 0:
        width, height, pixels = layout(bank, indices)
        out += struct.pack('>bHHB', -1, width, height, 0)
    else:
        width, height, pixels = layout(bank, colours)
        out += struct.pack('>bHHB', bank['image'], width, height, len(rgb))
        for c in rgb:
            out += struct.pack('>H', c)
    out += pixels
    out += struct.pack('>B', len(bank['frames']))
    for f in bank['frames']:
        x, y, w, h = f['region']
        out += struct.pack('>HHBBbb', x, y, w, h, f['hot'][0], f['hot'][1])
    out += struct.pack('>B', max(bank['anims']) + 1 if bank['anims'] else 0)
    return bytes(out)


def build(datadir):
    indices, colours, rgb, banks = parse(os.path.join(datadir, 'sprites.txt'))
    assert sorted(banks) == list(range(len(banks))), 'banks must be numbered 0..n-1'
    records = [record(banks[n], indices, colours, rgb) for n in range(len(banks))]
    anims = bytearray()
    count = 0
    for n in range(len(banks)):
        for number, (loop, steps) in sorted(banks[n]['anims'].items()):
            for frame, ticks in steps:
                assert frame < len(banks[n]['frames']), (n, number, frame)
            anims += struct.pack('>BBbB', n, number, loop, len(steps))
            for frame, ticks in steps:
                anims += struct.pack('>BB', frame, ticks)
            count += 1
    return struct.pack('>H', count) + bytes(anims), records


if __name__ == '__main__':
    loadall, records = build(os.path.dirname(os.path.abspath(__file__)))
    print('animations: %d bytes; banks: %s bytes' % (len(loadall), [len(r) for r in records]))
