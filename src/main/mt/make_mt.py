# Writes src/main/resources/mt (the screen table Resources.loadScreenTable reads) from screens.txt
# beside this script. Run: python3 src/main/mt/make_mt.py
import os, struct

here = os.path.dirname(os.path.abspath(__file__))
screens, entries = {}, None
for line in open(os.path.join(here, 'screens.txt')):
    words = line.split('#')[0].split()
    if not words:
        continue
    if words[0] == 'screen':
        entries = []
        screens[int(words[1])] = (int(words[2]), entries)
    else:
        entries.append([int(w) for w in words])
out = bytearray(struct.pack('>b', max(screens) + 1))
for i in range(max(screens) + 1):
    layout, items = screens.get(i, (1, []))
    out += struct.pack('>bb', layout, len(items))
    for e in items:  # length byte counts the 3 header slots; fields 1 and 2 are not stored
        out += struct.pack('>bB', len(e) + 2, e[0]) + b''.join(struct.pack('>i', v) for v in e[1:])
open(os.path.join(here, '..', 'resources', 'mt'), 'wb').write(out)
