#!/usr/bin/env python3
"""Gives the string arrays type id 0x01 in the resource APK and in R.java.

The code reads its arrays by the raw ids 0x7f01xxxx. Debian's aapt always keeps type 0x01 for
attr, so public.xml gives the arrays 0x7f02xxxx; this step swaps types 1 and 2 of the package
(type ids of the spec and type chunks, and the first two names of the type string pool).
Usage: array_type_ids.py <resources.ap_> <R.java>
"""
import re, struct, sys, zipfile

RES_TABLE_PACKAGE, RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC = 0x0200, 0x0201, 0x0202
SWAP = {1: 2, 2: 1}


def patch_arsc(data):
    data = bytearray(data)
    _, header_size, _ = struct.unpack_from("<HHI", data, 0)
    pos = header_size
    while pos < len(data):
        ctype, chead, csize = struct.unpack_from("<HHI", data, pos)
        if ctype == RES_TABLE_PACKAGE:
            type_strings = struct.unpack_from("<I", data, pos + 8 + 4 + 256)[0]
            pool = pos + type_strings
            names = [read_string(data, pool, i) for i in range(2)]
            if names != ["attr", "array"]:
                sys.exit("unexpected type order: %s" % names)
            offsets = pool + struct.unpack_from("<H", data, pool + 2)[0]
            first, second = struct.unpack_from("<II", data, offsets)
            struct.pack_into("<II", data, offsets, second, first)
            sub = pos + chead
            while sub < pos + csize:
                stype, _, ssize = struct.unpack_from("<HHI", data, sub)
                if stype in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC) and data[sub + 8] in SWAP:
                    data[sub + 8] = SWAP[data[sub + 8]]
                sub += ssize
        pos += csize
    return bytes(data)


def read_string(data, pool, index):
    header_size = struct.unpack_from("<H", data, pool + 2)[0]
    _, _, flags, strings_start = struct.unpack_from("<IIII", data, pool + 8)
    offset = struct.unpack_from("<I", data, pool + header_size + 4 * index)[0]
    at = pool + strings_start + offset
    if flags & 0x100:  # UTF-8: char count, byte count, bytes
        at += 2 if data[at] & 0x80 else 1
        length = data[at] if not data[at] & 0x80 else ((data[at] & 0x7f) << 8) | data[at + 1]
        at += 2 if data[at] & 0x80 else 1
        return data[at:at + length].decode("utf-8")
    length = struct.unpack_from("<H", data, at)[0]
    return data[at + 2:at + 2 + 2 * length].decode("utf-16-le")


def main(apk, r_java):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    with zipfile.ZipFile(apk, "w") as z:
        for info, content in entries:
            if info.filename == "resources.arsc":
                content = patch_arsc(content)
            z.writestr(info, content)
    source = open(r_java).read()
    source = re.sub(r"(class array \{.*?\n    \})",
                    lambda m: m.group(1).replace("=0x7f02", "=0x7f01"), source, flags=re.S)
    open(r_java, "w").write(source)


if __name__ == "__main__":
    main(*sys.argv[1:3])
