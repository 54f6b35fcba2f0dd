#!/usr/bin/env python3
"""Makes every resource file of Haven Light under src/main/resources: blank placeholder art (flat-colour
PNG rectangles), five short MIDI tunes, the texts, the sprites' animation data and the 26 stage maps.
Run it from the project's root: python3 tools/make_resources.py"""
import os, re, struct, zlib

OUT = 'src/main/resources'
NAMES = re.findall(r'"([^"]+)"', re.search(r'resourceNames = \{(.*?)\};', open('src/main/java/GameResources.java').read(), re.S).group(1))
ROWS = {}
for stage, index, sprite in re.findall(r'table\[(\d+)\]\[(\d+)\] *= *(\d+);', open('src/main/java/GameResources.java').read()):
    ROWS.setdefault(int(stage), {0: 0})[int(index)] = int(sprite)
ROWS = [sorted(set(ROWS[i].values())) for i in range(26)]


def shorts(*values):
    return struct.pack('>%dh' % len(values), *values)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def pak(entries):
    key = len(entries) * 2 + 1
    return shorts(len(entries)) + b''.join(shorts(len(e)) + bytes((b + key) & 255 for b in e) for e in entries)


def midi(notes):
    events = b''.join(b'\x00\x90' + bytes([n, 90]) + b'\x60\x80' + bytes([n, 0]) for n in notes) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events


def text(s):
    return s.encode('utf-8')


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# Sprite data: one region (the whole image) drawn with its feet at the sprite's position; frame 0 and
# frame 1 differ only in the attack box ('always': both have it, 'frame1': only frame 1, None: neither).
def sprite_bin(w, h, sequences, attack=None, reach=30, delay=1):
    body = (-(w // 2), -h, w // 2, 0)
    hit = (0, -h, w // 2 + reach, 0)
    frames = [body + (hit if attack == 'always' else (0, 0, 0, 0)), body + (hit if attack else (0, 0, 0, 0))]
    data = shorts(1, 0, 0, w, h) + shorts(len(frames))
    for bounds in frames:
        data += shorts(1, 0, 0, -(w // 2), -h) + shorts(*bounds)
    data += shorts(len(sequences))
    for seq in sequences:
        data += shorts(len(seq)) + shorts(*[v for f in seq for v in (int(f), 0 if len(seq) > 40 else delay)])
    return data


PLAYER = ['00', '00', '00', '010', '010', '010', '01111100', '0110', '0110', '00', '0' * 45, '00', '000', '00', '000',
          '00', '000', '000', '00', '0000']
ENEMY = ['00', '00', '000', '000', '0000', '00000', '000', '00', '000', '0110', '0110', '011111111110', '000']
SPRITES = {  # id: (width, height, colour, sequences, attack, reach)
    0: (24, 48, (40, 90, 220), PLAYER, 'frame1', 30),
    8: (24, 24, (255, 255, 255), ['000'], None, 0), 9: (240, 320, (250, 250, 250), ['000000'], None, 0),
    10: (16, 16, (250, 230, 60), ['000'], None, 0), 11: (16, 16, (250, 200, 40), ['00'], None, 0),
    29: (24, 40, (200, 170, 80), ['00', '00', '00', '00', '000'], None, 0),
    30: (24, 24, (140, 90, 40), ['00', '00', '000'], 'always', 0), 31: (24, 24, (120, 120, 120), ['00', '00'], 'always', 0),
    32: (16, 40, (110, 70, 30), ['00', '00', '010', '00'], 'frame1', 20), 33: (24, 16, (90, 90, 100), ['00', '00', '00'], 'always', 0),
    34: (20, 40, (60, 60, 60), ['00', '00'], None, 0),
    37: (24, 6, (30, 30, 30), ['00'], None, 0), 38: (16, 16, (255, 255, 255), ['00'], None, 0),
    39: (32, 64, (80, 220, 220), ['00'], None, 0), 40: (32, 64, (220, 220, 80), ['00'], None, 0),
    41: (16, 16, (255, 120, 0), ['00', '00', '00', '00'], None, 0),
}
for i in range(1, 8):
    SPRITES[i] = (32, 56, (150, 20 * i, 40), ENEMY, 'always', 30) if i >= 5 else (24, 48, (200, 40 * i, 60), ENEMY, 'always', 30)
for i in list(range(12, 18)):
    SPRITES[i] = (16, 16, (255, 10 * i, 60), ['000'], None, 0)
for i in range(18, 26):
    SPRITES[i] = (12, 12, (40, 100 + 5 * i, 40), ['00'], None, 0)
for i in (26, 27, 35):
    SPRITES[i] = (10, 10, (250, 120, 200), ['00'], 'always', 0)
for i in (28, 36):
    SPRITES[i] = (24, 24, (250, 120, 200), ['000'], 'always', 0)

for i, (w, h, rgb, seqs, attack, reach) in SPRITES.items():
    write('sprite/%s.bin' % NAMES[i], sprite_bin(w, h, seqs, attack, reach, 2 if i == 9 else 1))
    if not 8 <= i <= 25:
        write('sprite/%s.pak' % NAMES[i], pak([png(w, h, rgb)]))
write('sprite/effect.pak', pak([png(*SPRITES[i][:3]) for i in range(8, 18)]))
write('sprite/mapEat.pak', pak([png(*SPRITES[i][:3]) for i in range(18, 26)]))

# Stage maps: 40 x 20 tiles of 16 pixels; rows 0-7 are a blocking wall, the rest is floor.
MISSION_EXITS = (2, 5, 7, 10, 12, 15, 18, 20, 23, 25)


def scene_object(name, x, y, direction=0, value=0):
    return struct.pack('>H', len(name)) + name.encode() + struct.pack('>bhhbb', 0, x, y, direction, value)


for stage in range(26):
    tiles = [(1 | 0x400) if r < 8 else (r + c) % 2 * 2 for r in range(20) for c in range(40)]
    objects = [scene_object('player', 40, 200), scene_object('arrowhead', 120, 160)]
    enemies = [i for i in ROWS[stage] if 1 <= i <= 7]
    for k, i in enumerate(enemies):
        objects.append(scene_object(NAMES[i], 300 + 90 * k, 170 + 30 * (k % 2), 0, 20 if i >= 5 else 5))
    for k, i in enumerate(i for i in ROWS[stage] if 29 <= i <= 34):
        objects.append(scene_object(NAMES[i], 150 + 60 * k, 150 if k % 2 else 240, 0, 0))
    if stage <= 16:
        objects.append(scene_object('dailog', 270, 200, 0, 7 + stage))
    exit_name = 'misson' if stage in MISSION_EXITS else 'stage'
    objects.append(scene_object(exit_name, 600, 200, 0, min(stage + 1, 25)))
    write('scene/map%02d.bin' % stage, struct.pack('>6H', 320, 640, 16, 16, 20, 40) + struct.pack('>800H', *tiles)
          + struct.pack('>h', len(objects)) + b''.join(objects))
write('scene/tiles.pak', pak([png(16, 16, (70, 110, 60)), png(16, 16, (90, 80, 70)), png(16, 16, (80, 120, 70))]))

# Screens, HUD and texts
write('loading.pak', pak([png(10, 10, (255, 60 * i, 0)) for i in range(3)]))
write('sound.pak', pak([midi([60, 64, 67, 72]), midi([62, 65, 69]), midi([55, 59, 62, 67]), midi([57, 60, 64]), midi([48, 55, 60, 64])]))
HELP = ('操作说明\n方向键或2/4/6/8：移动\n连按方向键：冲刺\n5或中心键：攻击，冲刺中攻击为冲刺攻击\n'
        '7、9：特技\n按住1或3：蓄气，松开释放\n0：能量满时放出无双\n左软键：暂停菜单\n\n'
        '打倒所有敌人后走到出口进入下一关。\n\n道具\n蛋糕、鸡腿、烤鸡、烤猪：恢复体力\n饮料：恢复能量\n'
        '钱袋、金元宝：增加金钱\n道具放久了会消失。\n\n机关\n稻草人：打破后可能掉出道具\n木桶、滚石：会撞倒人\n'
        '木棍：会突然挥出\n夹子：踩上去会被夹住\n小偷：被打中会丢下道具\n\n体力为零时游戏结束，\n可以原地复活或回到主菜单。')
write('menu.pak', pak([png(100, 20, (40 + 15 * i, 200 - 10 * i, 90 + 11 * i)) for i in range(14)]
                      + [png(40, 24, (40, 160, 40)), png(40, 24, (160, 40, 40)), png(12, 12, (255, 40, 40)), png(8, 8, (0, 0, 0)), text(HELP)]))
MISSIONS = ['第一章：村口\n山贼闯进了村子，阿明拿起木棍走出家门。', '第二章：竹林\n山贼逃进竹林，阿明紧追不舍。',
            '第三章：河岸\n河边的渡口被强盗占据。', '第四章：集市\n集市上混进了小偷和打手。', '第五章：山道\n通往山寨的路上布满机关。',
            '第六章：古庙\n破庙里藏着山贼的头目。', '第七章：关隘\n守关的恶霸拦住了去路。', '第八章：山寨外\n山寨的大门就在眼前。',
            '第九章：山寨\n最后的敌人聚集在山寨里。', '第十章：决战\n山贼大王亲自出手了。']
write('title.pak', pak([png(240, 120, (60, 40, 90))] + [text(m) for m in MISSIONS]))
DIALOGUES = [text('Ming\n村长，山贼往哪边跑了？\n村长\n往东边去了，你要小心！'), text('Ming\n这里怎么这么安静……\n山贼\n小子，你的钱留下吧！')]
write('talk.pak', pak([png(8, 8, (200, 200, 200)), png(8, 8, (150, 150, 150)), png(64, 80, (40, 90, 220)),
                       png(8, 8, (0, 0, 0)), png(8, 8, (0, 0, 0)), png(8, 8, (255, 255, 255)), png(8, 8, (120, 120, 120))]
                      + [DIALOGUES[i % 2] for i in range(17)]
                      + [text('山贼大王被打败了，\n村子又恢复了平静。\n\n避风港之光\n\n制作\n避风港之光制作组\n\n感谢游玩！')]))
write('gameOver.pak', pak([png(32, 40, (200, 200, 200 - 15 * i)) for i in range(10)]
                          + [png(160, 40, (160, 0, 0)), png(48, 24, (40, 160, 40)), png(48, 24, (160, 40, 40))]))
write('gameImage.pak', pak([png(24, 24, (200, 200, 200))] + [png(8, 8, (0, 0, 0))] * 3
                           + [png(8, 12, (255, 220, 0))] * 10 + [png(8, 12, (255, 255, 255))] * 10 + [png(8, 12, (255, 200, 60))] * 10
                           + [png(150, 48, (50, 50, 80)), png(1, 4, (220, 30, 30)), png(1, 4, (30, 120, 230)), png(8, 4, (100, 100, 100))]
                           + [png(64, 16, (80, 60, 20)), png(48, 20, (80, 20, 20)), png(48, 14, (200, 120, 0)), png(20, 20, (255, 0, 0)), png(8, 8, (0, 0, 0))]
                           + [png(4, 8, (200, 200, 200)), png(1, 4, (220, 30, 30)), png(40, 28, (50, 50, 80)), png(8, 8, (0, 0, 0))]
                           + [png(24, 24, (150, 20 * i, 40)) for i in range(4, 10)]
                           + [png(12, 12, (255, 100 + 15 * i, 0)) if i != 8 else png(12, 12, (60, 60, 60)) for i in range(11)]))
