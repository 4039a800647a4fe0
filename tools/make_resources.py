#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder art (one plain colour
per image), silent music and sounds, the text in Chinese, and the game data (map, roles, skills).
Run from the project's root: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def short(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def strings(*texts):
    return bytes([len(texts)]) + b''.join(utf(t) for t in texts)


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def img(width, height, rgb):
    """The .img format: int length, then the PNG with its first 45 bytes stored plus one."""
    data = png(width, height, rgb)
    return struct.pack('>i', len(data)) + bytes((b + 1) & 255 for b in data[:45]) + data[45:]


def sheet(width, height, rgb, regions):
    flat = [v for r in regions for v in r]
    return img(width, height, rgb) + short(len(flat), *flat)


def ani(width, height, rgb, regions, frames, sequences):
    """frames: lists of (sheet frame, dx, dy, transform); sequences: lists of (frame, ticks)."""
    data = sheet(width, height, rgb, regions) + short(len(frames))
    for parts in frames:
        flat = [v for p in parts for v in p]
        data += short(len(flat), *flat)
    data += short(len(sequences))
    for seq in sequences:
        flat = [v for s in seq for v in s]
        data += short(len(flat), *flat)
    rects = [v for parts in frames for v in (parts[0][1], parts[0][2], width, height)]
    return data + short(len(rects), *rects)


MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00'
SAMPLES = 80
WAV = (b'RIFF' + struct.pack('<I', 36 + SAMPLES) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
       + b'data' + struct.pack('<I', SAMPLES) + b'\x80' * SAMPLES)

# ---- front end ----
write('/logo/0.img', img(120, 60, (200, 40, 40)))
write('/str/info', strings('是否开启声音？', '已有存档，是否覆盖？', '是', '否', '音量', '大', '小'))
write('/str/help', utf(
    '【按键】\r\n方向键左右或数字键4、6：切换选项\r\n方向键或数字键2、4、6、8：行走\r\n'
    '左软键或数字键1：确认\r\n右软键或数字键3：取消，在地图上打开菜单\r\n中间键或数字键5：确认\r\n'
    '【地图】\r\n在地图上行走，碰到怪物就会进入战斗。树木和水会挡住去路。\r\n'
    '【战斗】\r\n每位队员轮流行动，可以攻击、使用技能或者逃跑。攻击时用左右键挑选目标。\r\n'
    '技能需要消耗法力，被封印时不能使用技能。中毒会每回合损失生命，眩晕会失去一回合。\r\n'
    '【成长】\r\n战斗胜利后获得经验，升级后各项能力提高，到达一定等级会学会新的技能，最高五十级。\r\n'
    '【菜单】\r\n在地图上按右软键打开菜单，可以查看状态、调节音量、存档或回到标题。\r\n'
    '【目标】\r\n打败地图深处的魔王，天下就会太平。'))
write('/str/about', utf('【关于】\r\n一款竖屏的角色扮演小游戏。\r\n画面、音乐和音效都是空白的占位素材。\r\n屏幕：240×320'))
write('/commonUI.bin', img(66, 18 * 9, (120, 60, 30)) + img(36, 16, (240, 220, 160)) + img(132, 131, (162, 142, 105)))
write('/portrait.img', img(77 * 4, 91, (230, 190, 160)))
write('/splash/portraitBack.img', img(77 * 4, 91, (90, 30, 30)))
write('/splash/name.img', img(27 * 4, 52, (255, 255, 200)))
write('/splash/str.img', img(120, 32, (255, 210, 0)))
write('/splash/strBack.img', img(240, 160, (60, 20, 20)))
for i in range(4):
    write('/splash/ss%d.img' % i, img(120, 90, (40, 80, 120)))
write('/unnamed/special/0.img', img(240, 80, (160, 0, 0)))
write('/unnamed/special/1.img', img(48, 48, (255, 255, 255)))
write('/unnamed/special/2.img', img(48, 48, (255, 200, 0)))
write('/cover/cover.img', img(240, 320, (40, 60, 110)))
write('/cover/top.img', img(240, 40, (20, 30, 60)))
write('/cover/bottom.img', img(147, 12, (80, 110, 60)))
write('/cover/cursor.img', img(12, 12, (255, 230, 0)))
for i in (1, 2, 3, 5):
    write('/unnamed/music/%d' % i, MIDI)
for i in (1, 2, 3):
    write('/unnamed/sound/%d' % i, WAV)

# ---- the game scene ----
write('/battle/shadow.img', img(22, 10, (40, 40, 40)))
write('/battle/marker.img', img(10, 8, (255, 240, 0)))
write('/battle/heal.img', img(8 * 13, 10, (60, 220, 60)))
write('/battle/damage.img', img(8 * 10, 10, (255, 255, 255)))
write('/map/tile.img', img(16 * 4, 16, (70, 140, 60)))

MAP = [  # '.' grass 0, ',' path 1, 'T' tree 2, '~' water 3; tiles from 2 on block
    'TTTTTTTTTTTTTTTTTTTTTTTT',
    'T......................T',
    'T..,,,,,,,,,,,,,,,,....T',
    'T..,...........T..,....T',
    'T..,..TTT......T..,..~~T',
    'T..,...........T..,..~~T',
    'T..,,,,,,,,,...T..,....T',
    'T.........,.......,....T',
    'T..~~~~...,...TTTTT....T',
    'T..~~~~...,............T',
    'T.........,,,,,,,,,....T',
    'T.....TTTTTTT.....,....T',
    'T.................,....T',
    'T..TT.....~~~~....,....T',
    'T..TT.....~~~~....,....T',
    'T.................,....T',
    'TTTTTTTTTT,TTTTTTTTTTTTT',
    'T.........,............T',
    'T..,,,,,,,,,,,,,,,,,...T',
    'T..,...TT.......,......T',
    'T..,...TT.......,..~~..T',
    'T..,............,..~~..T',
    'T..,..~~~~......,......T',
    'T..,............,,,,...T',
    'T..,,,,,,,,,.......,...T',
    'T..........,..TTT..,...T',
    'T..TTT.....,.......,...T',
    'T..........,.......,...T',
    'TTTTTTTTT..,..TTTTTTTTTT',
    'T..........,...........T',
    'T..~~~.....,.......~~..T',
    'T..........,...........T',
    'T........TT,TT.........T',
    'T........T...T.........T',
    'T........T...T.........T',
    'TTTTTTTTTTTTTTTTTTTTTTTT',
]
MOVERS = [  # kind, variant, row, column, enemy level; row 0 is the player
    (0, 0, 2, 4, 0),
    (1, 1, 5, 8, 1), (1, 1, 9, 14, 1), (2, 1, 13, 6, 2), (2, 2, 12, 20, 2),
    (1, 2, 20, 10, 3), (2, 2, 22, 18, 4), (1, 1, 26, 6, 3), (2, 2, 29, 16, 5),
    (3, 3, 33, 11, 10),
    (4, 4, 7, 21, 0),
]
data = bytes([len(MAP)])
for row in MAP:
    data += bytes([len(row)]) + bytes('.,T~'.index(c) for c in row)
data += bytes([2, len(MOVERS)])
for m in MOVERS:
    data += bytes([len(m)]) + short(*m)
write('/map.bin', data)

MOVER_COLOURS = [(30, 90, 220), (230, 120, 40), (150, 40, 180), (20, 20, 20), (80, 200, 230)]
for v, rgb in enumerate(MOVER_COLOURS):
    frames = [[(0, 0, 0, 0)], [(1, 0, 1, 0)]]
    write('/mover/%d.ani' % v, ani(16, 16, rgb, [(0, 0, 16, 16), (0, 0, 16, 15)], frames,
                                   [[(0, 2), (1, 2)]] * 4))

# heroes: sequences 0-4 for states 0 stand, 1 strike, 2 hurt, 3 weak, 4 fallen
HERO_COLOURS = [(40, 90, 200), (230, 230, 250), (200, 50, 40), (60, 60, 60), (150, 70, 200)]
for t, rgb in enumerate(HERO_COLOURS):
    frames = [[(0, -12, -40, 0)], [(0, -12, -38, 0)], [(1, -12, -30, 0)], [(2, -20, -12, 0)]]
    write('/unnamed/fightRole/%d.ani' % t, ani(40, 40, rgb, [(0, 0, 24, 40), (0, 0, 24, 30), (0, 0, 40, 12)], frames,
          [[(0, 3), (1, 3)], [(1, 2), (0, 2), (1, 2)], [(0, 1), (2, 3)], [(2, 3), (1, 3)], [(3, 5)]]))
ENEMY_SIZES = [(28, 24, (90, 200, 70)), (32, 28, (120, 40, 140)), (56, 56, (30, 0, 0))]
for e, (w, h, rgb) in enumerate(ENEMY_SIZES):
    write('/unnamed/fightRole/%d.ani' % (5 + e), ani(w, h, rgb, [(0, 0, w, h), (0, 0, w, h - 2)],
          [[(0, -w // 2, -h, 0)], [(1, -w // 2, -h + 2, 0)]], [[(0, 3), (1, 3)]]))


def role(name, ani_number, stats, growth, skills, enemy=False):
    data = utf(name) + bytes([ani_number])
    for i, value in enumerate(stats):
        if enemy and i in (1, 2):
            continue
        data += short(value)
        if i < 7:
            data += short(growth[i])
    return data + bytes([len(skills)]) + bytes(skills)


#         HP   MP  SP atk def  hit  crit r0  r1  r2  exp eff chance
HERO = [120, 30, 100, 20, 10, 9000, 1000, 10, 10, 10, 0, -1, 0]
HERO_GROWTH = [14, 4, 0, 4, 3, 20, 10]
records = [
    role('青云', 0, HERO, HERO_GROWTH, [0, 5, 4, 8, 6, 12]),
    role('白露', 1, [100, 40] + HERO[2:], [12, 6, 0, 3, 2, 20, 10], [2, 3, 10, 9, 14, 13, 12, 11]),
    role('赤枫', 2, HERO, HERO_GROWTH, [1, 7, 0, 5, 6, 4]),
    role('玄石', 3, [140] + HERO[1:4] + [14] + HERO[5:], [16, 3, 0, 3, 4, 20, 10], [6, 8, 7, 1, 0, 5]),
    role('紫烟', 4, HERO, HERO_GROWTH, [11]),
    role('草妖', 5, [40, 0, 0, 14, 4, 8000, 500, 0, 0, 0, 12, -1, 0], [8, 0, 0, 2, 1, 0, 0], [], True),
    role('毒蛛', 6, [60, 0, 0, 16, 6, 8000, 500, 20, 20, 20, 20, 0, 30], [10, 0, 0, 3, 2, 0, 0], [], True),
    role('魔王', 7, [600, 0, 0, 40, 20, 9000, 1000, 100, 100, 100, 500, 1, 20], [20, 0, 0, 3, 2, 0, 0], [], True),
]
table, body = b'', b''
for i, record in enumerate(records):
    table_end = 2 * len(records)
    table += short(table_end + len(body) - 2 * (i + 1))
    body += record
write('/fightRole.bin', table + body)

SKILLS = [  # name, MP cost, target (0 one enemy, 1 all enemies, 2 one ally, 3 all allies), value, effect, chance
    ('重击', 5, 0, 180, -1, 0), ('毒刃', 6, 0, 120, 0, 80), ('治疗', 6, 2, 40, 1, 0), ('复活', 12, 2, 50, 6, 0),
    ('鼓舞', 8, 3, 50, 9, 0), ('横扫', 10, 1, 100, -1, 0), ('雷击', 10, 0, 150, 1, 60), ('封印', 8, 1, 60, 2, 50),
    ('坚守', 8, 3, 50, 10, 0), ('群疗', 15, 3, 30, 1, 0), ('净化', 5, 2, 4, 8, 0), ('回春', 30, 2, 100, 7, 0),
    ('甘霖', 20, 3, 20, 4, 0), ('蓄力', 5, 2, 0, 5, 0), ('包扎', 4, 2, 80, 0, 0),
]
data = bytes([len(SKILLS)])
for s in SKILLS:
    data += bytes([5]) + short(*s[1:])
write('/skill.bin', data)
write('/str/skill', strings(*[s[0] for s in SKILLS]))
write('/str/game', strings(
    '攻击', '技能', '逃跑', '状态', '声音', '存档', '标题',
    '等级 *', '生命 ', '法力 ', '体力 ', '攻击 *  防御 *', '命中 *%  暴击 *%', '经验 ', '技能：',
    '升级到*级！', '已达等级上限', '战斗胜利，获得经验 *', '全军覆没……游戏结束', '打败了魔王，天下太平！游戏通关',
    '存档完成', '逃跑成功', '逃跑失败', '法力不足', '被封印，不能使用技能', '还没有学会技能', '中毒，损失生命 *',
    '眩晕，不能行动', '未命中', '暴击！', '学会了', '消耗法力 *'))
