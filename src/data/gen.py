"""Writes the game's resource files from the readable sources beside it.

    python3 gen.py OUTDIR

Sources: strings.txt, teams.txt, colours.txt, formations.txt, grid.txt, font.txt, images.txt,
sounds.txt, and the sprite module gen_sprites.py when it is there. The byte layouts are the
ones GameCanvas's readers expect (multi-byte values big-endian unless said otherwise).
"""
import math
import os
import struct
import sys
import zlib

DATA = os.path.dirname(os.path.abspath(__file__))
POS = {"GK": 0, "DF": 1, "MF": 2, "FW": 3}


def lines(name):
    """The lines of a source, less comments and blank lines."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.strip() and not line.startswith("#"):
                yield line


def read_strings():
    table = []
    for line in lines("strings.txt"):
        if line[0] in " \t":
            table[-1] += line.lstrip()
        else:
            n, _, text = line.partition(" ")
            assert int(n) == len(table), "strings.txt: %s out of order" % n
            table.append(text)
    return table


def read_colours():
    kits, cards = {}, {}
    for line in lines("colours.txt"):
        w = line.split()
        if w[0] == "kit":
            kits[w[2]] = (int(w[1]), int(w[3], 16))
        else:
            cards[int(w[1])] = int(w[2], 16)
    for name, (i, rgb) in kits.items():
        cards[i + 1] = rgb
    return kits, cards


def read_formations():
    forms = []
    for line in lines("formations.txt"):
        w = line.split()
        if w[0] == "formation":
            forms.append((w[1], []))
        else:
            forms[-1][1].append([int(v) for v in w[1:]])
    return forms


def read_teams(kits, forms):
    names = [f[0] for f in forms]
    teams = []
    for line in lines("teams.txt"):
        w = line.split()
        if w[0] == "team":
            assert int(w[1]) == len(teams)
            teams.append({"short": w[2], "name": " ".join(w[3:]), "players": []})
        elif w[0] == "home":
            t = teams[-1]
            f = [p.split() for p in line.split("|")]
            t["home"] = [kits[c][0] for c in f[0][1:]]
            t["away"] = [kits[c][0] for c in f[1][1:]]
            t["form"] = names.index(f[2][1])
            t["ratings"] = [int(v) for v in f[3][1::2]]
            t["strength"] = int(f[4][1])
        else:
            teams[-1]["players"].append((POS[w[0]], [int(v) for v in w[1:7]], " ".join(w[7:])))
    assert len(teams) == 72 and all(len(t["players"]) == 11 for t in teams)
    return teams


def read_font():
    glyphs, marks, cur = [], [], None
    for line in lines("font.txt"):
        if line.startswith("glyph ") or line.startswith("mark "):
            cur = []
            (glyphs if line[0] == "g" else marks).append(cur)
        else:
            cur.append(line)
    return glyphs, marks


# Pictures

def png(w, h, px):
    """An RGBA PNG of the w*h*4 bytes px."""
    raw = b"".join(b"\0" + bytes(px[y * w * 4:(y + 1) * w * 4]) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgba(rgb, alpha=255):
    return bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha))


def fill(px, w, x, y, rw, rh, colour):
    for j in range(y, y + rh):
        px[(j * w + x) * 4:(j * w + x + rw) * 4] = colour * rw


def flag_colours(team):
    """Shirt and a second colour that differs from it, as crowd-card numbers."""
    shirt = team["home"][0]
    other = [c for c in team["home"][1:] + team["away"] if c != shirt][0]
    if shirt == 1:
        shirt, other = other, shirt  # no black first: the crowd's letters on it are black
    return shirt + 1, other + 1


def draw_flags(px, w, teams, cards, height, top, dim):
    """Flags of shirt, second colour, shirt in three stripes, row n+1 for team n."""
    grey = rgba(cards[13])
    fill(px, w, 0, top, w, height, grey)
    for n, t in enumerate(teams):
        a, b = (rgba(cards[c]) for c in flag_colours(t))
        y = top + (n + 1) * height
        fill(px, w, 0, y, w, height, a)
        fill(px, w, w // 3, y, w - 2 * (w // 3), height, b)
    if dim:
        fill(px, w, 0, top + 73 * height, w, height, rgba(0, 160))


def picture(spec, teams, cards):
    size, paint = (spec.split(None, 1) + [""])[:2]
    w, h = (int(v) for v in size.split("x"))
    px = bytearray(w * h * 4)
    words = paint.split()
    if words[:1] == ["flags"]:
        draw_flags(px, w, teams, cards, 10, 2, True)
    elif words[:1] == ["icons"]:
        draw_flags(px, w, teams, cards, 7, 0, False)
    elif words[:1] == ["card"]:
        rgb = cards[int(words[1])]
        for k, d in enumerate((0, 40, -40)):
            c = sum(max(0, min(255, ((rgb >> s) & 255) + d)) << s for s in (16, 8, 0))
            fill(px, w, k * 7, 0, 7, h, rgba(c))
    else:
        for word in words:
            if not (word[0].isdigit() or word.startswith("all:") or word.startswith("line:")):
                break  # the rest is the description
            rect, colour = word.rsplit(":", 1)
            colour = rgba(int(colour[:6], 16), int(colour[6:] or "ff", 16))
            if rect.startswith("line:"):
                x0, y0, x1, y1 = (int(v) for v in rect[5:].split(","))
                steps = max(abs(x1 - x0), abs(y1 - y0), 1)
                for i in range(steps + 1):
                    fill(px, w, x0 + (x1 - x0) * i // steps, y0 + (y1 - y0) * i // steps, 1, 1, colour)
            else:
                x, y, rw, rh = (0, 0, w, h) if rect == "all" else (int(v) for v in rect.split(","))
                fill(px, w, x, y, rw, rh, colour)
    return png(w, h, px)


def rle_sheet(w, h, bits, palettes, index):
    """A run-length sheet: 4 bytes, u16 width, u16 height, 1 byte, u8 bits, 4 bytes, u8 palette
    count, u8 colours each, the palettes as ARGB ints, then runs: (run - 1) << bits | index."""
    out = bytearray(4) + struct.pack(">HHxBxxxxBB", w, h, bits, len(palettes), len(palettes[0]))
    for p in palettes:
        for c in p:
            out += struct.pack(">I", c)
    i, longest = 0, 256 >> bits
    while i < len(index):
        n = 1
        while i + n < len(index) and index[i + n] == index[i] and n < longest:
            n += 1
        out.append((n - 1) << bits | index[i])
        i += n
    return bytes(out)


def stamp(index, w, rows, x0, y0):
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch == "X":
                index[(y0 + y) * w + x0 + x] = 1


def sheet(kind, w, h, n, teams, cards, glyphs, marks):
    ink = [[0, 0xFFFFFFFF]]
    index = [0] * (w * h)
    if kind == "font":
        for g, rows in enumerate(glyphs):
            stamp(index, w, rows, 0, g * 10 + 1)
        return rle_sheet(w, h, 1, ink, index)
    if kind == "accents":
        for m, rows in enumerate(marks):
            stamp(index, w, rows, 0, m * 3)
        return rle_sheet(w, h, 1, ink, index)
    if kind == "trophy":
        # A cup: bowl, stem, foot. Sheets 331-333, 335, 336 hold the left half only.
        half = n not in (330, 334)
        hw = w if half else w / 2.0
        for y in range(h):
            f = y / float(h)
            r = hw * (1 - f) if f < 0.45 else max(1.5, hw * 0.15) if f < 0.8 else hw * 0.7
            for x in range(w):
                if (w - x - 0.5 if half else abs(x + 0.5 - w / 2.0)) < r:
                    index[y * w + x] = 1
        return rle_sheet(w, h, 2, [[0, 0xFFE0B020], [0, 0xFF505050], [0, 0xFFF0C830]], index)
    if kind == "tiles":
        # Tiles 16 x 16, five a row, under a skipped first row: even tiles light, odd dark.
        for y in range(h):
            for x in range(w):
                index[y * w + x] = 1 + (x // 16) % 2 if y else 1
        return rle_sheet(w, h, 2, [[0, 0xFF38A048, 0xFF2C8C3C], [0, 0xFFB0A858, 0xFF9C9448]], index)
    # teamcolours: a key row (the card numbers 0-15, each its own), then per team a 13 x 10
    # block of card numbers, team t at block t + 1; block 0 is grey.
    index = list(range(16)) + [15] * (2 * w - 16) + [13] * (10 * w)
    for t in teams:
        a, b = flag_colours(t)
        index += ([a] * 4 + [b] * 5 + [a] * 4) * 10
    palette = [0xFF000000 | cards[c] for c in range(15)] + [0]
    return rle_sheet(w, h, 4, [palette], index)


# The files

def u16(v):
    return struct.pack(">H", v)


def object_data(strings):
    out = bytearray(u16(0))
    encoded = [s.encode("utf-8") for s in strings]
    out += u16(len(strings))
    at = 0
    for e in encoded:
        out += struct.pack(">I", at)
        at += 2 + len(e)
    for e in encoded:
        out += u16(len(e)) + e
    # The pitch map: 144 x 51 cells of (base tile, overlay tile or 0xFF); big checks of the two
    # grass tiles. The table's first int is the size of what follows it, 12 bytes included.
    cells = bytearray()
    for cy in range(51):
        for cx in range(144):
            cells += bytes(((cx // 4 + cy // 4) % 2, 0xFF))
    out += u16(1) + struct.pack(">I", 12 + len(cells)) + bytes(12) + cells
    try:
        sys.path.insert(0, DATA)
        import gen_sprites
        loadall, banks = gen_sprites.build(DATA)
    except ImportError:
        loadall, banks = u16(0), []  # no animations, no banks
    out += u16(0) + loadall + u16(len(banks))
    for record in banks:
        out += b"\0\0" + record
    return bytes(out)


def array_data(glyphs):
    grid = [[-1 if v == "." else int(v) for v in line.split()] for line in lines("grid.txt")]
    s1 = bytes([len(grid)]) + b"".join(bytes([len(r)]) + struct.pack("%db" % len(r), *r) for r in grid)
    # World-map markers, team t at (x, y) on the 225 x 160 map: a plain 12 x 6 layout.
    s2 = bytes([72]) + b"".join(b"\2" + struct.pack(">hh", 12 + t % 12 * 18, 14 + t // 12 * 24) for t in range(72))
    # Advance widths: letters and digits get their ink width plus a gap, the rest (the game
    # adds one) their ink width.
    widths = [max(len(r.rstrip(".")) for r in g) + (1 if i < 36 else 0) for i, g in enumerate(glyphs)]
    s3 = bytes([1, len(widths)] + widths)
    s4 = bytes([8]) + b"".join(b"\2" + struct.pack(">hh", round(10000 * math.cos(k * math.pi / 4)),
                                                     round(10000 * math.sin(k * math.pi / 4))) for k in range(8))
    s0 = b"\0"
    sections = [s0, s1, s2, s3, s4]
    offsets, at = [], 0
    for s in sections[:-1]:
        at += len(s)
        offsets.append(at)
    out = struct.pack(">5h", 4, *offsets) + b"".join(sections)
    assert len(out) <= 977
    return out


def database(teams):
    strength = bytes(t["strength"] for t in teams)
    records, rows, pool = bytearray(), bytearray(), bytearray()

    def name(text):
        e = text.encode("utf-8")
        pool.extend(e)
        return struct.pack(">hB", len(pool) - len(e), len(e))
    for i, t in enumerate(teams):
        r = t["ratings"]
        records += (name(t["name"]) + t["short"].encode("ascii") + bytes(t["home"] + t["away"])
                    + bytes([t["form"]]) + struct.pack(">h", 1 + 11 * i)
                    + bytes([r[0] << 6 | r[1] << 4 | r[2] << 2 | r[3]]))
        for pos, (pace, skill, attack, defence, skin, hair), who in t["players"]:
            rows += (name(who) + bytes([skin << 6 | hair << 3 | pos,
                                        defence << 6 | attack << 4 | skill << 2 | pace, 0, 0]))
    out = strength + records + rows + pool
    assert len(strength + records) == 1224 and len(strength + records + rows) == 6768
    assert len(out) <= 17900
    return out


def forms_data(forms):
    out = bytearray(struct.pack("b", len(forms)))
    for name, places in forms:
        for pos, across, along, home, line in places:
            out += struct.pack("5b", across, along, home, line, pos)
        out += name.encode("ascii").ljust(12, b"\0")
    return bytes(out)


def sounds_data():
    wav = (b"RIFF" + struct.pack("<I", 36 + 80) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
           + b"data" + struct.pack("<I", 80) + b"\x80" * 80)
    clips = [wav if line.split()[1] == "wav" else b"" for line in lines("sounds.txt")]
    return table_le(clips)


def table_le(items):
    """int32 LE count (items + 1), then that many int32 LE offsets, then the items."""
    out, at = [struct.pack("<I", len(items) + 1)], 0
    for item in items + [b""]:
        out.append(struct.pack("<I", at))
        at += len(item)
    return b"".join(out + items)


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    strings = read_strings()
    assert len(strings) >= 360
    kits, cards = read_colours()
    forms = read_formations()
    teams = read_teams(kits, forms)
    glyphs, marks = read_font()
    files = {"/o.bin": object_data(strings), "/array.bin": array_data(glyphs), "/db.bin": database(teams),
             "/form.bin": forms_data(forms), "/s.bin": sounds_data()}
    gfx = [b""] * 37
    entries = []
    for line in lines("images.txt"):
        if line[0] in " \t":
            entries[-1] += " " + line.strip()  # an indented line continues the paint above
        else:
            entries.append(line)
    for line in entries:
        what, name, spec = line.split(None, 2)
        path = strings[int(name[1:])] if name.startswith("@") else name
        if what == "gfx":
            gfx[int(name)] = picture(spec, teams, cards)
        elif what == "png":
            files[path] = picture(spec, teams, cards)
        else:
            size, kind = spec.split()[:2]
            w, h = (int(v) for v in size.split("x"))
            files[path] = sheet(kind, w, h, int(name[1:]), teams, cards, glyphs, marks)
    files["/gfx.bin"] = table_le(gfx)
    assert len(files["/gfx.bin"]) <= 70000
    for path, data in files.items():
        with open(os.path.join(outdir, path.lstrip("/")), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main(sys.argv[1])
