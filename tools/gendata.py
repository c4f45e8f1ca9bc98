#!/usr/bin/env python3
"""Build the game's data resources from the readable source in data/.

Usage: python3 tools/gendata.py SRC_DIR OUT_DIR
   e.g. python3 tools/gendata.py data target/classes

Reads every *.txt file of SRC_DIR (in name order) and writes OUT_DIR/info.bar and
OUT_DIR/dataNNN.bar, the containers GameCanvas reads:
  info.bar     u8 G (number of data files), i32 N (number of entries), then N x i32
               (file << 24 | position of the entry inside that file)      [loadInfoFile]
  dataNNN.bar  i32 count, then count x (i32 length, bytes)               [readEntry/loadGroup]
All numbers in the containers are big-endian. The syntax of the source is described in
data/README.md. Python 3, standard library only.
"""
import os
import re
import shlex
import struct
import sys

DEFAULT_FILE = 7          # file of an entry whose header names none
MIN_FILES = 14            # loadGroup(13) is used, so animationData needs >= 14 slots
HEADER_FILES = range(7)   # loadCounts reads the count of data000..data006: all must exist
BULK_TEXT_FILES = (1, 2, 3, 5, 6)   # unloadGroup(g,-1) parses every entry as a chunk table


class SourceError(Exception):
    pass


# ----------------------------------------------------------------------------- numbers

def num(tok, where):
    """A number: 12, -3, 0x1F, or a text id written ENTRY:CHUNK (= ENTRY << 8 | CHUNK)."""
    try:
        if ':' in tok:
            e, c = tok.split(':')
            e, c = int(e, 0), int(c, 0)
            if not 0 <= c < 256:
                raise ValueError
            return e << 8 | c
        return int(tok, 0)
    except ValueError:
        raise SourceError('%s: not a number: %r' % (where, tok))


def pack(fmt, value, where):
    lo, hi = {'b': (-128, 255), 'h': (-32768, 65535), 'i': (-2**31, 2**32 - 1)}[fmt.lower()[-1]]
    if not lo <= value <= hi:
        raise SourceError('%s: %d does not fit %s' % (where, value, fmt))
    size = {'b': 1, 'h': 2, 'i': 4}[fmt.lower()[-1]]
    return (value & ((1 << (8 * size)) - 1)).to_bytes(size, 'little' if fmt[0] == '<' else 'big')


def text_bytes(s, where):
    try:
        return s.encode('latin-1')
    except UnicodeEncodeError:
        raise SourceError('%s: text must be Latin-1' % where)


# ----------------------------------------------------------------------------- lexing

def tokens(line):
    """Split a line into tokens; '#' outside quotes starts a comment; "..." is one token
    (kept with its quotes so that texts can be told from numbers)."""
    out, i, n = [], 0, len(line)
    while i < n:
        c = line[i]
        if c.isspace():
            i += 1
        elif c == '#':
            break
        elif c == '"':
            j, buf = i + 1, []
            while j < n and line[j] != '"':
                if line[j] == '\\' and j + 1 < n:
                    j += 1
                    buf.append({'n': '\n', 'r': '\r', 't': '\t', '"': '"', '\\': '\\'}
                               .get(line[j], '\\' + line[j]))
                else:
                    buf.append(line[j])
                j += 1
            if j >= n:
                raise SourceError('unterminated string: ' + line)
            out.append('"' + ''.join(buf))
            i = j + 1
        else:
            j = i
            while j < n and not line[j].isspace() and line[j] not in '#"':
                j += 1
            out.append(line[i:j])
            i = j
    return out


def is_text(tok):
    return tok.startswith('"')


# ----------------------------------------------------------------------------- entry kinds

def build_texts(lines, where):
    """Chunk table [loadChunks]: u16 count, then per chunk u8 len (0xFF -> u16 len) + bytes.
    Lines: CHUNK "text"   or   count N (forces the chunk count). Missing chunks are empty."""
    chunks, count = {}, 0
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        if toks[0] == 'count':
            count = num(toks[1], w)
            continue
        if len(toks) != 2 or not is_text(toks[1]):
            raise SourceError('%s: expected CHUNK "text"' % w)
        c = num(toks[0], w)
        if c in chunks:
            raise SourceError('%s: chunk %d given twice' % (w, c))
        chunks[c] = text_bytes(toks[1][1:], w)
    count = max(count, max(chunks) + 1 if chunks else 0)
    if count > 256:
        raise SourceError('%s: more than 256 chunks cannot be addressed' % where)
    out = bytearray(struct.pack('>H', count))
    for c in range(count):
        b = chunks.get(c, b'')
        if len(b) < 0xFF:
            out.append(len(b))
        else:
            out += b'\xff' + struct.pack('>H', len(b))
        out += b
    return bytes(out)


def build_tables(lines, where):
    """Big-endian short tables [readShortArray / readShortMatrix]:
      array K ... end    i32 n, then n*K i16 (the numbers between must be a multiple of K)
      matrix K ... end   i32 rows, then per row an 'array K'; a line 'row' (optionally followed
                         by numbers) starts a row, later lines add to it
      int N              a raw big-endian i32 (rarely needed)
    """
    out = bytearray()
    mode = None           # None | ('array', K, values) | ('matrix', K, rows)
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        head = toks[0]
        if mode is None:
            if head in ('array', 'matrix') and len(toks) == 2:
                mode = (head, num(toks[1], w), [])
            elif head == 'int':
                out += b''.join(pack('>i', num(t, w), w) for t in toks[1:])
            else:
                raise SourceError('%s: expected array/matrix/int' % w)
            continue
        kind, k, acc = mode
        if head == 'end':
            if kind == 'array':
                out += array_bytes(k, acc, w)
            else:
                out += struct.pack('>i', len(acc))
                for r, row in enumerate(acc):
                    out += array_bytes(k, row, '%s (row %d)' % (w, r))
            mode = None
            continue
        if kind == 'matrix':
            if head == 'row':
                acc.append([])
                toks = toks[1:]
            elif not acc:
                raise SourceError('%s: numbers before the first row' % w)
            acc[-1].extend(num(t, w) for t in toks)
        else:
            acc.extend(num(t, w) for t in toks)
    if mode is not None:
        raise SourceError('%s: missing end' % where)
    return bytes(out)


def array_bytes(k, values, w):
    if len(values) % k:
        raise SourceError('%s: %d numbers is not a multiple of %d' % (w, len(values), k))
    return struct.pack('>i', len(values) // k) + b''.join(pack('>h', v, w) for v in values)


def build_bytes(lines, where):
    """Raw bytes. Width words switch how later numbers are written:
    u8, be16, le16, be32, le32; "text" writes the Latin-1 bytes of the text."""
    fmt = {'u8': '>b', 'be16': '>h', 'le16': '<h', 'be32': '>i', 'le32': '<i'}
    cur, out = '>b', bytearray()
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        for t in toks:
            if t in fmt:
                cur = fmt[t]
            elif is_text(t):
                out += text_bytes(t[1:], w)
            else:
                out += pack(cur, num(t, w), w)
    return bytes(out)


def build_map(lines, where):
    """Tile map [loader command 20]: u8 width, u8 height, i32 (skipped), then width*height
    big-endian i16 tiles, row by row (low 14 bits = tileset frame, top 2 bits = transform,
    -1 = empty). Lines: one line of numbers per row; all rows must have the same length."""
    rows = [[num(t, '%s line %d' % (where, ln)) for t in toks] for ln, toks in lines]
    if not rows or any(len(r) != len(rows[0]) for r in rows):
        raise SourceError('%s: map rows must be non-empty and of one length' % where)
    out = bytearray(struct.pack('>BBi', len(rows[0]), len(rows), 0))
    for r in rows:
        out += b''.join(pack('>h', v, where) for v in r)
    return bytes(out)


def build_cells(lines, where):
    """Cell records [loadEntities]: per record u8 L, then L little-endian u16 words.
    One line per record: its words (word 0 = definition id)."""
    out = bytearray()
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        words = [num(t, w) for t in toks]
        if len(words) > 255:
            raise SourceError('%s: record too long' % w)
        out.append(len(words))
        out += b''.join(pack('<h', v, w) for v in words)
    return bytes(out)


def build_script(lines, where):
    """Script entry [loadAnimation; all numbers little-endian]:
      group ID                 u16 group id, u8 track count, 2 spare bytes
      track KIND INTERP [CELL] u8 kind, u8 interpolate, u16 cell (only for kind 2), u16 blocks
      block TIME               u16 time, u8 op count
      op CODE [ARG...]         u16 opcode, then each ARG as a u16; 'b:N' writes one byte
    The entry starts with a u8 group count. Counts are filled in by the generator."""
    groups = []
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        head, args = toks[0], toks[1:]
        if head == 'group':
            groups.append((num(args[0], w), []))
        elif head == 'track':
            if not groups:
                raise SourceError('%s: track outside a group' % w)
            kind, interp = num(args[0], w), num(args[1], w)
            hdr = bytes([kind & 0xff, interp & 0xff])
            if kind == 2:
                hdr += pack('<h', num(args[2], w), w)
            groups[-1][1].append((hdr, []))
        elif head == 'block':
            groups[-1][1][-1][1].append((num(args[0], w), []))
        elif head == 'op':
            ops = groups[-1][1][-1][1][-1][1]
            b = bytearray(pack('<h', num(args[0], w), w))
            for a in args[1:]:
                b += pack('>b', num(a[2:], w), w) if a.startswith('b:') else pack('<h', num(a, w), w)
            ops.append(bytes(b))
        else:
            raise SourceError('%s: expected group/track/block/op' % w)
    out = bytearray([len(groups)])
    if len(groups) > 127:
        raise SourceError('%s: at most 127 groups (signed count byte)' % where)
    for gid, tracks in groups:
        out += pack('<h', gid, where) + bytes([len(tracks), 0, 0])
        for hdr, blocks in tracks:
            out += hdr + pack('<h', len(blocks), where)
            for time, ops in blocks:
                out += pack('<h', time, where) + bytes([len(ops)]) + b''.join(ops)
    return bytes(out)


def build_midi(lines, where):
    """A minimal Standard MIDI File (format 0, one track) [SoundPlayer: audio/midi].
      tempo BPM            (default 120)
      program N            (default 0)
      note PITCH BEATS     (PITCH 0..127, or 0 for a rest; BEATS may be 0.5, 1, 2 ...)"""
    tpq, bpm, prog, notes = 96, 120, 0, []
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        if toks[0] == 'tempo':
            bpm = num(toks[1], w)
        elif toks[0] == 'program':
            prog = num(toks[1], w)
        elif toks[0] == 'note':
            notes.append((num(toks[1], w), int(float(toks[2]) * tpq)))
        else:
            raise SourceError('%s: expected tempo/program/note' % w)

    def vlq(v):
        b = [v & 0x7f]
        v >>= 7
        while v:
            b.insert(0, 0x80 | (v & 0x7f))
            v >>= 7
        return bytes(b)
    us = 60000000 // bpm
    trk = bytearray(b'\x00\xff\x51\x03' + us.to_bytes(3, 'big'))
    trk += b'\x00' + bytes([0xc0, prog & 0x7f])
    pending = 0
    for pitch, ticks in notes:
        if pitch == 0:
            pending += ticks
            continue
        trk += vlq(pending) + bytes([0x90, pitch, 100])
        trk += vlq(ticks) + bytes([0x80, pitch, 0])
        pending = 0
    trk += vlq(pending) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, tpq)
            + b'MTrk' + struct.pack('>I', len(trk)) + bytes(trk))


KINDS = {'texts': build_texts, 'tables': build_tables, 'bytes': build_bytes,
         'map': build_map, 'cells': build_cells, 'script': build_script, 'midi': build_midi}


def build_sprite(lines, where):
    """Sprite entry [Sprite.load(entry, 0); layout in Sprite.java's header comment]:
      u8 P palettes, u8 H line height, u8 G line gap, P x (fill RGB, line RGB),
      u16 F frames, F x (s8 ox, s8 oy, u8 w, u8 h, u8 style),
      u16 M modes, M x u16 (animation frames of the mode), then all animation frames
      (mode 0's first) as (u8 frame, u8 duration, s8 dx, s8 dy, u8 flags); all big-endian.
    Lines:
      palette R G B  R G B     fill colour (also the text colour), line colour
      lines H G                text line height and gap (font only; default 0 0)
      frame OX OY W H STYLE    style 1 = filled, 2 = outline, 4 = corner mark
      mode [F DUR DX DY FLAGS]...   one line per mode, 5 numbers per animation frame
                                    (flags 0x01/0x02 mirror, 0x10 hit event, 0x20 frame event)
    """
    pals, frames, modes, lh, gap = [], [], [], 0, 0
    for ln, toks in lines:
        w = '%s line %d' % (where, ln)
        v = [num(t, w) for t in toks[1:]]
        if toks[0] == 'palette' and len(v) == 6:
            pals.append(v)
        elif toks[0] == 'lines' and len(v) == 2:
            lh, gap = v
        elif toks[0] == 'frame' and len(v) == 5:
            frames.append(v)
        elif toks[0] == 'mode' and len(v) % 5 == 0:
            modes.append([v[i:i + 5] for i in range(0, len(v), 5)])
        else:
            raise SourceError('%s: expected palette/lines/frame/mode with the right numbers' % w)
    out = bytearray([len(pals), lh, gap])
    for p in pals:
        out += bytes(c & 0xff for c in p)
    out += struct.pack('>H', len(frames))
    for ox, oy, fw, fh, st in frames:
        out += pack('>b', ox, where) + pack('>b', oy, where) + bytes([fw, fh, st])
    out += struct.pack('>H', len(modes))
    for m in modes:
        out += struct.pack('>H', len(m))
    for m in modes:
        for f, dur, dx, dy, fl in m:
            if f >= len(frames):
                raise SourceError('%s: animation frame names frame %d of %d' % (where, f, len(frames)))
            out += bytes([f, dur]) + pack('>b', dx, where) + pack('>b', dy, where) + bytes([fl])
    return bytes(out)


KINDS['sprite'] = build_sprite


# ----------------------------------------------------------------------------- parsing

def parse(src_dir):
    """Returns {entry: (file, kind, lines, where)} and {alias: target}.
    An entry's body runs from its 'entry' line to the next 'entry' or 'alias' line."""
    entries, aliases, fills = {}, {}, []
    names = sorted(f for f in os.listdir(src_dir) if f.endswith('.txt'))
    if not names:
        raise SourceError('no *.txt in ' + src_dir)
    for name in names:
        cur = None

        def close():
            if cur is not None:
                eid, f, kind, lines, where = cur
                entries[eid] = (f, kind, lines, where)
        with open(os.path.join(src_dir, name), encoding='utf-8') as fh:
            for ln, raw in enumerate(fh, 1):
                toks = tokens(raw)
                if not toks:
                    continue
                w = '%s:%d' % (name, ln)
                if toks[0] == 'entry':
                    # entry ID KIND [file N]
                    close()
                    eid, kind = num(toks[1], w), toks[2]
                    if kind not in KINDS:
                        raise SourceError('%s: unknown kind %r' % (w, kind))
                    f = DEFAULT_FILE
                    if len(toks) >= 5 and toks[3] == 'file':
                        f = num(toks[4], w)
                    if eid in entries or eid in aliases:
                        raise SourceError('%s: entry %d defined twice' % (w, eid))
                    cur = (eid, f, kind, [], w)
                elif toks[0] == 'alias':
                    # alias ID... = TARGET : these entries share TARGET's stored bytes
                    close()
                    cur = None
                    if '=' not in toks:
                        raise SourceError('%s: alias A B ... = TARGET' % w)
                    k = toks.index('=')
                    for t in toks[1:k]:
                        aliases[num(t, w)] = num(toks[k + 1], w)
                elif toks[0] == 'fill':
                    # fill FROM TO file N : every id in FROM..TO not defined anywhere becomes an
                    # empty text table (u16 0) in file N (keeps bulk-cached files contiguous)
                    close()
                    cur = None
                    fills.append((num(toks[1], w), num(toks[2], w), num(toks[4], w), w))
                elif cur is None:
                    raise SourceError('%s: expected entry, alias or fill' % w)
                else:
                    cur[3].append((ln, toks))
        close()
    for lo, hi, f, w in fills:
        for e in range(lo, hi + 1):
            if e not in entries and e not in aliases:
                entries[e] = (f, 'texts', [], w + ' (fill)')
    return entries, aliases


def generate(src_dir, out_dir):
    entries, aliases = parse(src_dir)
    for a, t in aliases.items():
        if t not in entries:
            raise SourceError('alias %d -> %d: no such entry' % (a, t))
    files = {}                  # file -> [(entry, bytes)]
    place = {}                  # entry -> (file, position)
    for eid in sorted(entries):
        f, kind, lines, where = entries[eid]
        data = KINDS[kind](lines, where)
        files.setdefault(f, []).append((eid, data))
        place[eid] = (f, len(files[f]) - 1)
    for a, t in aliases.items():
        place[a] = place[t]
    for f in HEADER_FILES:
        files.setdefault(f, [])
    nfiles = max(MIN_FILES, max(files) + 1)
    count = max(place) + 1

    # checks that mirror what the loader code relies on
    chunk_slots = sum(len(files[f]) for f in HEADER_FILES)
    for eid, (f, kind, _, where) in entries.items():
        if kind == 'texts' and eid >= chunk_slots:
            raise SourceError('%s: text entry %d >= chunkCache size %d' % (where, eid, chunk_slots))
    for f in BULK_TEXT_FILES:
        ids = [e for e, _ in files[f]]
        if ids and ids != list(range(ids[0], ids[0] + len(ids))):
            raise SourceError('file %d: bulk-cached entries must be contiguous: %s' % (f, ids))
        for e in ids:
            if entries[e][1] != 'texts':
                raise SourceError('file %d holds entry %d, which is not a text table' % (f, e))
        if ids and any(pf == f for pe, (pf, _) in place.items() if pe < ids[0]):
            raise SourceError('file %d: an alias before its first entry' % f)
    # entries never defined point at the first entry of the default file (never read)
    filler = place.get(min(e for e, _ in files[DEFAULT_FILE])) if files.get(DEFAULT_FILE) else (0, 0)
    for f in BULK_TEXT_FILES:
        if filler[0] == f:
            raise SourceError('filler entry would fall into bulk file %d' % f)

    os.makedirs(out_dir, exist_ok=True)
    info = bytearray([nfiles]) + struct.pack('>i', count)
    for e in range(count):
        f, p = place.get(e, filler)
        info += struct.pack('>i', f << 24 | p)
    with open(os.path.join(out_dir, 'info.bar'), 'wb') as fh:
        fh.write(info)
    for f, items in sorted(files.items()):
        out = bytearray(struct.pack('>i', len(items)))
        for _, data in items:
            out += struct.pack('>i', len(data)) + data
        with open(os.path.join(out_dir, 'data%03d.bar' % f), 'wb') as fh:
            fh.write(out)
    return entries, files, count


def main(argv):
    if len(argv) != 3:
        sys.stderr.write('usage: gendata.py SRC_DIR OUT_DIR\n')
        return 2
    try:
        entries, files, count = generate(argv[1], argv[2])
    except SourceError as e:
        sys.stderr.write('gendata: %s\n' % e)
        return 1
    print('gendata: %d entries (ids 0..%d) in %d files -> %s'
          % (len(entries), count - 1, len(files), argv[2]))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))
