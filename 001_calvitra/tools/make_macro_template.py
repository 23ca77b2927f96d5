#!/usr/bin/env python3
"""Writes src/main/resources/VersionInfo/macroTemplate.xlsm: a one-sheet macro-enabled workbook
whose xl/vbaProject.bin is a compound file holding a VBA project (MS-OVBA) with the ThisWorkbook
document module and a standard module Module1. Everything is written here from the formats'
specifications (OOXML SpreadsheetML, MS-CFB, MS-OVBA)."""
import struct, sys, uuid, zipfile, os

def ovba_compress(data: bytes) -> bytes:
    """MS-OVBA compressed container made of literal tokens only (valid, not size-optimal)."""
    out = bytearray(b'\x01')
    for start in range(0, max(len(data), 1), 4096):
        chunk = data[start:start + 4096]
        body = bytearray()
        for i in range(0, len(chunk), 8):
            body.append(0)  # flag byte: the next 8 tokens are literals
            body += chunk[i:i + 8]
        size = len(body) + 2
        out += struct.pack('<H', 0xB000 | (size - 3)) + body
    return bytes(out)

def rec(rid, payload):
    return struct.pack('<HI', rid, len(payload)) + payload

MODULES = [
    ('ThisWorkbook', 0x22, 'Attribute VB_Name = "ThisWorkbook"\r\nAttribute VB_Base = "0{00020819-0000-0000-C000-000000000046}"\r\n'
        'Attribute VB_GlobalNameSpace = False\r\nAttribute VB_Creatable = False\r\nAttribute VB_PredeclaredId = True\r\n'
        'Attribute VB_Exposed = True\r\nAttribute VB_TemplateDerived = False\r\nAttribute VB_Customizable = True\r\n'),
    ('Module1', 0x21, 'Attribute VB_Name = "Module1"\r\nPublic Sub ReportInfo()\r\n'
        '    MsgBox "Sheets in this workbook: " & ThisWorkbook.Sheets.Count\r\nEnd Sub\r\n'),
]

def dir_stream() -> bytes:
    name = b'VBAProject'
    d = bytearray()
    d += rec(0x0001, struct.pack('<I', 1))            # SYSKIND win32
    d += rec(0x0002, struct.pack('<I', 0x409))        # LCID
    d += rec(0x0014, struct.pack('<I', 0x409))        # LCIDINVOKE
    d += rec(0x0003, struct.pack('<H', 1252))         # CODEPAGE
    d += rec(0x0004, name)                            # NAME
    d += rec(0x0005, b'') + rec(0x0040, b'')          # DOCSTRING + unicode
    d += rec(0x0006, b'') + rec(0x003D, b'')          # HELPFILE1 + HELPFILE2
    d += rec(0x0007, struct.pack('<I', 0))            # HELPCONTEXT
    d += rec(0x0008, struct.pack('<I', 0))            # LIBFLAGS
    d += struct.pack('<HIIH', 0x0009, 4, 1, 0)        # VERSION (Reserved=4, major, minor)
    d += rec(0x000C, b'') + rec(0x003C, b'')          # CONSTANTS + unicode
    d += rec(0x000F, struct.pack('<H', len(MODULES))) # PROJECTMODULES count
    d += rec(0x0013, struct.pack('<H', 0xFFFF))       # PROJECTCOOKIE
    for mname, mtype, _ in MODULES:
        b = mname.encode('cp1252')
        d += rec(0x0019, b) + rec(0x0047, mname.encode('utf-16-le'))
        d += rec(0x001A, b) + rec(0x0032, mname.encode('utf-16-le'))
        d += rec(0x001C, b'') + rec(0x0048, b'')
        d += rec(0x0031, struct.pack('<I', 0))        # MODULEOFFSET: source starts the stream
        d += rec(0x001E, struct.pack('<I', 0))        # HELPCONTEXT
        d += rec(0x002C, struct.pack('<H', 0xFFFF))   # COOKIE
        d += struct.pack('<HI', mtype, 0)             # TYPE (procedural 0x21 / document 0x22)
        d += struct.pack('<HI', 0x002B, 0)            # TERMINATOR
    d += struct.pack('<HI', 0x0010, 0)                # dir terminator
    return bytes(d)

def project_stream() -> bytes:
    pid = '{' + str(uuid.UUID('6b1e3f0a-2c4d-4e8f-9a1b-3c5d7e9f1a2b')).upper() + '}'
    lines = [f'ID="{pid}"', 'Document=ThisWorkbook/&H00000000', 'Module=Module1', 'Name="VBAProject"',
             'HelpContextID="0"', 'VersionCompatible32="393222000"', 'CMG=""', 'DPB=""', 'GC=""', '',
             '[Host Extender Info]', '&H00000001={3832D640-CF90-11CF-8E43-00A0C911005A};VBE;&H00000000', '',
             '[Workspace]', 'ThisWorkbook=0, 0, 0, 0, C', 'Module1=0, 0, 0, 0, C', '']
    return '\r\n'.join(lines).encode('cp1252')

def projectwm_stream() -> bytes:
    out = bytearray()
    for mname, _, _ in MODULES:
        out += mname.encode('cp1252') + b'\0' + mname.encode('utf-16-le') + b'\0\0'
    return bytes(out + b'\0\0')

# ---- MS-CFB version 3 writer (512-byte sectors, all streams in the mini stream) ----
FREE, EOC, FATSECT = 0xFFFFFFFF, 0xFFFFFFFE, 0xFFFFFFFD

def cfb(tree) -> bytes:
    """tree: list of (name, bytes) for streams or (name, [children]) for storages, under Root."""
    entries = []  # dicts: name, type(1 storage, 2 stream, 5 root), data, children
    def add(name, node):
        e = {'name': name, 'children': [], 'data': None}
        entries.append(e)
        index = len(entries) - 1
        if isinstance(node, bytes):
            e['type'], e['data'] = 2, node
        else:
            e['type'] = 1
            for cname, cnode in node:
                e['children'].append(add(cname, cnode))
        return index
    root = add('Root Entry', tree)
    entries[root]['type'] = 5
    # mini stream: each stream in 64-byte mini sectors
    mini, minifat = bytearray(), []
    for e in entries:
        if e['type'] == 2:
            n = max(1, -(-len(e['data']) // 64))
            e['start'] = len(minifat)
            minifat += [len(minifat) + i + 1 for i in range(n - 1)] + [EOC]
            mini += e['data'] + b'\0' * (n * 64 - len(e['data']))
    def sectors(b):
        return max(1, -(-len(b) // 512))
    # directory entries: children of each storage as a red-black tree, all black, kept as a
    # balanced binary tree ordered by (length, upper-case name)
    def key(i):
        nm = entries[i]['name']
        return (len(nm), nm.upper())
    for e in entries:
        e.setdefault('left', FREE); e.setdefault('right', FREE); e['child'] = FREE
    def build(ids):
        if not ids:
            return FREE
        ids = sorted(ids, key=key)
        mid = len(ids) // 2
        entries[ids[mid]]['left'] = build(ids[:mid])
        entries[ids[mid]]['right'] = build(ids[mid + 1:])
        return ids[mid]
    for e in entries:
        e['child'] = build(e['children'])
    dirdata = bytearray()
    ministream_sects = sectors(mini)
    minifat_bytes = b''.join(struct.pack('<I', v) for v in minifat)
    minifat_bytes += struct.pack('<I', FREE) * ((-len(minifat_bytes) // 4) % 128)
    minifat_sects = sectors(minifat_bytes)
    dir_sects = -(-len(entries) // 4)
    # layout: [FAT][dir][minifat][ministream]
    nfat = 1
    while True:
        total = nfat + dir_sects + minifat_sects + ministream_sects
        if nfat * 128 >= total:
            break
        nfat += 1
    fat = [FATSECT] * nfat
    def chain(first, n):
        return [first + i + 1 for i in range(n - 1)] + [EOC]
    dir_start = nfat; fat += chain(dir_start, dir_sects)
    minifat_start = dir_start + dir_sects; fat += chain(minifat_start, minifat_sects)
    ms_start = minifat_start + minifat_sects; fat += chain(ms_start, ministream_sects)
    fat += [FREE] * (nfat * 128 - len(fat))
    for e in entries:
        nm = e['name'].encode('utf-16-le') + b'\0\0'
        if e['type'] == 5:
            start, size = ms_start, len(mini)
        elif e['type'] == 2:
            start, size = e['start'], len(e['data'])
        else:
            start, size = 0, 0
        d = nm + b'\0' * (64 - len(nm))
        d += struct.pack('<HBBIII', len(nm), e['type'], 1, e['left'], e['right'], e['child'])
        d += b'\0' * 16 + struct.pack('<I', 0) + b'\0' * 16
        d += struct.pack('<IQ', start, size)
        dirdata += d
    dirdata += (b'\0' * 64 + struct.pack('<HBBIII', 0, 0, 0, FREE, FREE, FREE) + b'\0' * 56) * (dir_sects * 4 - len(entries))
    header = bytearray(b'\xD0\xCF\x11\xE0\xA1\xB1\x1A\xE1' + b'\0' * 16)
    header += struct.pack('<HHHHH', 0x003E, 3, 0xFFFE, 9, 6) + b'\0' * 6
    header += struct.pack('<IIIIIIIII', 0, nfat, dir_start, 0, 4096, minifat_start, minifat_sects, EOC, 0)
    difat = list(range(nfat)) + [FREE] * (109 - nfat)
    header += b''.join(struct.pack('<I', v) for v in difat)
    body = b''.join(struct.pack('<I', v) for v in fat)
    body += bytes(dirdata)
    body += minifat_bytes + b'\0' * (minifat_sects * 512 - len(minifat_bytes))
    body += bytes(mini) + b'\0' * (ministream_sects * 512 - len(mini))
    return bytes(header) + body

def vba_project() -> bytes:
    vba = [('_VBA_PROJECT', b'\xCC\x61\xFF\xFF\x00\x00\x00'), ('dir', ovba_compress(dir_stream()))]
    vba += [(m, ovba_compress(src.encode('cp1252'))) for m, _, src in MODULES]
    return cfb([('VBA', vba), ('PROJECT', project_stream()), ('PROJECTwm', projectwm_stream())])

PARTS = {
    '[Content_Types].xml': '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
        '<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types">'
        '<Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/>'
        '<Default Extension="xml" ContentType="application/xml"/>'
        '<Default Extension="bin" ContentType="application/vnd.ms-office.vbaProject"/>'
        '<Override PartName="/xl/workbook.xml" ContentType="application/vnd.ms-excel.sheet.macroEnabled.main+xml"/>'
        '<Override PartName="/xl/worksheets/sheet1.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/>'
        '</Types>',
    '_rels/.rels': '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
        '<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">'
        '<Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument" Target="xl/workbook.xml"/>'
        '</Relationships>',
    'xl/workbook.xml': '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
        '<workbook xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main" '
        'xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships">'
        '<workbookPr codeName="ThisWorkbook"/><sheets><sheet name="Macros" sheetId="1" r:id="rId1"/></sheets></workbook>',
    'xl/_rels/workbook.xml.rels': '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
        '<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">'
        '<Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet" Target="worksheets/sheet1.xml"/>'
        '<Relationship Id="rId2" Type="http://schemas.microsoft.com/office/2006/relationships/vbaProject" Target="vbaProject.bin"/>'
        '</Relationships>',
    'xl/worksheets/sheet1.xml': '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
        '<worksheet xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main"><sheetPr codeName="Sheet1"/>'
        '<sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>Macro template: add your macros to this workbook and upload it.</t></is></c></row></sheetData>'
        '</worksheet>',
}

if __name__ == '__main__':
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'VersionInfo', 'macroTemplate.xlsm')
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, xml in PARTS.items():
            z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), xml)
        z.writestr(zipfile.ZipInfo('xl/vbaProject.bin', (1980, 1, 1, 0, 0, 0)), vba_project())
