#!/usr/bin/env python3
"""Writes the game's data set into src/main/resources (run from the repository root).

Each writer below follows the reader named beside it. Scripts are ScriptRunner commands:
rows end with ';', cells split on spaces; zone tables are "x,y/#script$" (IoUtil.parseTable drops the last row,
so every table ends with its row separator)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class Out(bytearray):  # java.io.DataOutputStream
    def b(self, *v): self.extend(struct.pack('>%db' % len(v), *v)); return self
    def ub(self, *v): self.extend(bytes(v)); return self
    def h(self, *v): self.extend(struct.pack('>%dh' % len(v), *v)); return self
    def i(self, *v): self.extend(struct.pack('>%di' % len(v), *v)); return self
    def utf(self, *v):
        for s in v: e = s.encode(); self.extend(struct.pack('>H', len(e)) + e)
        return self
    def rstr(self, s):  # IoUtil.readString: length byte, 255 = byte-swapped 16-bit length follows
        e = (s or '').encode()
        self.extend(bytes([len(e)]) if len(e) < 255 else b'\xff' + struct.pack('<H', len(e)))
        self.extend(e); return self
    def ints(self, a): return self.i(-1) if a is None else self.i(len(a), *a)    # IoUtil.readIntArray
    def shorts(self, a): return self.i(-1) if a is None else self.i(len(a)).h(*a)  # IoUtil.readShortArray


def put(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f: f.write(bytes(data))


def hime(d):  # GameDataLoader: int length, then the bytes XOR-ed with "Hime"
    return Out().i(len(d)) + bytes(c ^ b'Hime'[n % 4] for n, c in enumerate(d))


def png(w, h, rgb, cw, ch):  # flat colour, darker one-pixel outline round every cell
    dark = tuple(c // 2 for c in rgb)
    raw = b''.join(b'\0' + b''.join(bytes(dark if x % cw in (0, cw - 1) or y % ch in (0, ch - 1) else rgb)
                                    for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


FOLDERS = ['sprite', 'mappic', 'face', 'effect', 'fighter', 'other', 'emotion']
# image id: (columns, rows, cell width, cell height, colour) -- SpriteCache.loadImage: int columns, int rows, PNG
IMAGES = {
    1001: (6, 4, 24, 32, (60, 120, 220)),   # player, ShapeTable "4*2*3" = 24 frames
    1002: (6, 4, 24, 32, (200, 140, 60)),   # villagers
    1050: (1, 1, 160, 120, (120, 60, 160)), # story picture (game.bin task)
    1051: (1, 1, 160, 120, (60, 160, 120)), # mini-game picture (game.bin note)
    2001: (8, 1, 16, 16, (90, 170, 90)),    # tile sheet: tiles 1..7, cell 0 unused
    3001: (1, 1, 72, 113, (60, 120, 220)), 3002: (1, 1, 72, 113, (220, 120, 160)),  # portraits (typeId)
    3021: (1, 1, 36, 36, (60, 120, 220)), 3022: (1, 1, 36, 36, (220, 120, 160)),    # battle faces (typeId+20)
    4001: (3, 1, 32, 32, (250, 200, 40)),   # battle effect, 3 frames
    5001: (4, 1, 32, 40, (60, 120, 220)), 5002: (4, 1, 32, 40, (220, 120, 160)),    # fighters: stand/act/hit/down
    5003: (1, 1, 32, 28, (140, 110, 90)), 5004: (1, 1, 32, 40, (110, 110, 110)), 5005: (1, 1, 48, 56, (200, 60, 40)),
    6000: (1, 1, 120, 60, (230, 230, 230)), 6001: (1, 1, 120, 60, (200, 200, 230)), 6002: (1, 1, 120, 60, (230, 200, 200)),
    6021: (4, 1, 6, 6, (240, 220, 160)), 6026: (1, 1, 240, 14, (90, 90, 160)), 6027: (2, 1, 5, 14, (90, 90, 160)),
    6028: (4, 1, 6, 6, (240, 220, 160)), 6030: (1, 1, 9, 6, (255, 255, 255)), 6031: (1, 1, 12, 12, (128, 128, 128)),
    6032: (1, 2, 60, 8, (200, 80, 80)), 6033: (1, 1, 20, 10, (200, 200, 80)), 6034: (1, 1, 22, 10, (200, 200, 80)),
    6035: (1, 1, 16, 16, (240, 200, 40)), 6036: (2, 1, 6, 10, (255, 255, 255)), 6037: (2, 1, 10, 8, (200, 80, 80)),
    6038: (2, 1, 7, 7, (80, 200, 80)), 6039: (2, 1, 10, 10, (255, 255, 0)), 6040: (2, 1, 6, 10, (255, 255, 255)),
    6041: (6, 2, 20, 20, (100, 160, 200)), 6042: (1, 6, 24, 12, (160, 160, 200)), 6043: (6, 1, 14, 14, (160, 200, 160)),
    6044: (6, 1, 24, 24, (100, 160, 200)), 6045: (4, 1, 20, 20, (100, 160, 200)), 6046: (8, 1, 12, 12, (200, 160, 100)),
    6051: (12, 1, 5, 7, (255, 255, 255)), 6053: (12, 1, 7, 9, (255, 255, 255)),
    6054: (12, 1, 7, 9, (255, 80, 80)), 6055: (12, 1, 7, 9, (80, 255, 80)),
    6056: (12, 1, 7, 9, (80, 80, 255)), 6057: (12, 1, 7, 9, (80, 200, 255)),
    6062: (3, 1, 48, 64, (60, 120, 220)), 6071: (1, 1, 10, 10, (240, 200, 40)), 6075: (1, 1, 38, 20, (90, 90, 160)),
    6100: (2, 1, 24, 16, (80, 80, 80)), 6101: (2, 1, 24, 16, (80, 80, 80)),
    6104: (16, 14, 8, 16, (220, 220, 220)),  # glyphs for chars 33..255
    6105: (2, 1, 24, 12, (250, 200, 40)), 6106: (1, 1, 240, 320, (30, 40, 70)), 6107: (1, 1, 8, 8, (250, 250, 200)),
    6199: (1, 1, 16, 16, (40, 50, 90)),
    2003: (1, 1, 240, 320, (120, 160, 220)), 3010: (3, 1, 16, 16, (250, 60, 60)),  # imagemap view; map marker
    7001: (2, 1, 16, 16, (255, 255, 255)),  # emotion (addemotion)
}

# ---- device.bin (DeviceConfig.load / readSettings): 240x320 full screen, MicroEmulator key codes
dev = Out().i(0).b(1, 0)                      # one digit set; 0 = ASCII digits '0'..'9'
dev.b(-1, -2, -3, -4, -5, -6, -7)             # up, down, left, right, select, key one, key two
dev.ub(1, 1, 0).h(0, 0)                       # swapKeys (left soft = confirm), fastMode (touch zones), invertY (no touch.png)
dev.ub(2).h(0, 258, 111, 320, -6, 129, 258, 240, 320, -7)  # touch zones: bottom-left = confirm, bottom-right = cancel
dev.ub(0, 0).i(240, 320, 240, 320, 0, 0, 240, 320)         # no translate, no vibrate; view, item area, box
dev.b(2, 7, 14, 12, 0, 1)                     # medium font, ASCII width, row height, CJK width, text dy, sound on
dev.ub(1, 1, 1, 0, 0, 0).i(0).h(0, 0)         # normal font/menu, shadow, no doubling, extra, no debug, timeout
put('device.bin', dev)

# ---- tek.bin (SpriteCache.loadTexts): int count, UTF each; index = SpriteCache.TEXT_n
TEK = {0: '等级上限为', 2: '级，付费可突破上限', 11: '开启成功！等级上限已提升为', 12: '级',
       14: '游戏暂停', 15: '按确定键继续', 16: '存档成功', 18: '攻击', 19: '技能',
       # purchase questions (ScriptRunner.update) and their options; the battle and menu lists draw 20-23 as icons
       20: '是否付费突破等级上限？', 21: '是否确认付费购买？', 22: '是|否', 23: '是否付费开启自动回复？',
       24: '装备', 25: '状态', 26: '任务', 28: '存档', 29: '读档', 30: '音量', 31: '返回标题',
       32: '确定', 33: '取消', 34: '存档一', 35: '存档二', 36: '存档三', 37: '静音', 38: '小声', 39: '大声', 40: '无',
       41: '购买', 42: '出售', 43: '售价', 44: '回收价', 45: '金钱', 48: '装备请在装备栏中使用', 49: '已自动存档',
       51: '逃跑失败', 53: '战斗胜利', 54: '全军覆没', 57: '出现了', 58: '战斗开始', 59: '物品已达上限',
       60: '武器', 61: '防具', 62: '饰品', 63: '卸下', 64: '已完成的任务', 65: '未开启', 68: '是否开启声音？'}
put('tek.bin', Out().i(69).utf(*[TEK.get(n, '') for n in range(69)]))

# ---- gamedata.bin (GameDataLoader.loadGameData, FlagTable.load)
LABELS = ['开启自动回复需付费[$]元，是否开启？', '开启额外剧情需付费[$]元，是否开启？', '开启隐身需付费[$]元，是否开启？', '',
          '确认购买金钱吗？', '金钱已到账！', '金钱已达上限，是否花[$]元购买金钱？', '开启成功！']
MENU = [('新游戏', -1, 1), ('继续游戏', 1, 2), ('声音设置', 3, 3), ('游戏帮助', 2, 9), ('更多游戏', -1, 10),
        ('退出游戏', -1, 11), ('剧情回顾', 6, 12), ('小游戏', 7, 13), ('关于', 5, 14)]  # name, submenu, action
# paid features 0..9: (enabled, values); none unlocked by default
FLAGS = [(1, [5]), (1, [2000]), (1, [200]), (0, [0]), (1, [0]), (0, [0]), (1, [0]), (1, [150]), (1, [0]), (0, [0])]
LEVELS = {1: [1] + [20, 0, 0, 0, 0, 0, 0, 0] + [50, 20, 5, 3, 1, 2, 1, 1] + [100, 20, 5, 3, 1, 2, 1, 1]
          + [200, 25, 6, 4, 1, 3, 1, 1] + [400, 25, 6, 4, 1, 3, 1, 1],   # start level, then per level:
          2: [1] + [20, 0, 0, 0, 0, 0, 0, 0] + [50, 15, 8, 2, 1, 1, 2, 1] + [100, 15, 8, 2, 1, 1, 2, 1]
          + [200, 18, 9, 3, 1, 2, 2, 1] + [400, 18, 9, 3, 1, 2, 2, 1]}  # exp, +hp, +mp, +atk, +hit, +def, +eva, +spd
LEARN = {1: [2, 21], 2: [2, 20]}              # shortTables[unit]: level, skill item id (each starts with the other)
g = Out().i(len(LABELS)).utf(*LABELS).i(1).utf('村长：北边的林子里住着一只妖狐，千万小心。').i(len(MENU))
for name, sub, act in MENU: g.utf(name).i(sub, act)
g.ub(len(FLAGS), len(FLAGS))
for n, (on, vals) in enumerate(FLAGS): g.ub(n, on, 0, len(vals)).i(*vals)
g.i(len(LEARN))
for u in sorted(LEARN): g.i(len(LEARN[u])).h(*LEARN[u])
g.i(0).i(len(LEVELS))
for u in sorted(LEVELS): g.ints(LEVELS[u])
put('gamedata.bin', hime(g))

# ---- cfg.bin (GameDataLoader.loadConfig): musicEnabled stays false, so every payment asks SMSLib
c = Out().utf('', '').b(0).ub(0).i(1).ub(0).utf('').ub(0).i(0, 0, 0).i(0)
HELP = ['【操作】', '方向键移动，走到人物面前对话。', '确定键确认，取消键打开菜单。', '数字键7、9切换自动战斗与撤退。',
        '【菜单】', '队伍：查看状态', '装备：更换武器、防具、饰品', '物品：使用道具', '任务：查看任务', '系统：存档、读档、音量',
        '【战斗】', '攻击：普通攻击', '技能：消耗精力', '物品：使用道具', '逃跑：可能失败',
        '【商店】', '购买与出售道具', '【存档】', '三个存档位', '有些地方不能存档']  # longer than one screen: it scrolls
c.utf('http://example.com/games', '|'.join(HELP))
c.i(1).b(6).ub(0, 1, 0).i(0)                  # one override: feature 6 on, still locked
put('cfg.bin', hime(c))

# ---- exdata.bin (GameDataLoader.loadExData): about text, title hero frame per menu item, account values
ABOUT = ['示例RPG 1.0', '一个最小的演示数据集。', '', '类型：角色扮演', '平台：手机', '画面：竖屏', '',
         '策划：示例工作室', '程序：示例工作室', '美术：示例工作室', '音乐：示例工作室', '测试：示例工作室', '',
         '客服：示例工作室', '地址：示例市示例路', '', '版权所有：示例工作室', '感谢游玩！', '', '完']  # scrolls too
put('exdata.bin', hime(Out().utf('|'.join(ABOUT)).b(len(MENU)).ub(*[n % 3 for n in range(len(MENU))])
                       .ub(0).b(2).b(5, 3)))

# ---- property.bin (SpriteCache.loadSpriteDefs): id, name, stats, ability list, drop list (item, %), unused
def unit(tid, lv, exp, hp, mp, atk, df, spd, money, esc=0):  # stats 0..18 after typeId, baseSpeed
    return [tid, 0, lv, exp, hp, hp, mp, mp, atk, 5, df, 0, spd, 5, 5, esc, 0, 0, 0, 0, money]
UNITS = [(0, '妖狐', unit(5, 3, 60, 75, 50, 22, 20, 12, 100), [0, 20, 0], [2, 100]),  # blows barely hurt it: fire wins
         (1, '林风', unit(1, 1, 0, 80, 20, 18, 8, 10, 0, 50), [20], None),
         (2, '苏雪', unit(2, 1, 0, 60, 40, 14, 6, 11, 0, 50), [21], None),
         (3, '野狼', unit(3, 1, 10, 40, 0, 12, 3, 8, 15), [0], [1, 30]),
         (4, '山贼', unit(4, 2, 15, 60, 0, 15, 5, 9, 25), [0], [2, 20])]
p = Out().i(len(UNITS))
for uid, name, stats, acts, drops in UNITS: p.i(uid).rstr(name).ints(stats).shorts(acts).shorts(drops).shorts(None)
put('property.bin', p)

# ---- item.bin (SpriteCache.loadItems): types 0-5 usable, 10-12 equipment slots, 20-25 skills, 30 key items
# params: item [icon, effect layout, hp mode(1 = flat), hp, mp mode, mp]; equipment [icon, owner, 0, (stat, field, add)...];
# skill [icon, layout, mp cost, element stat, hp mode, hp (% of attack when hostile), mp mode, mp]
ITEMS = [(1, 0, '草药', '恢复五十点体力', 10, [0, 9, 1, 50, 0, 0]),
         (2, 0, '灵泉水', '恢复三十点精力', 20, [1, 9, 0, 0, 1, 30]),
         (10, 10, '铁剑', '攻击加五', 100, [2, 0, 0, 6, 0, 5]),
         (11, 11, '皮甲', '防御加四', 80, [3, 0, 0, 8, 0, 4]),
         (12, 12, '护身符', '闪避加五', 60, [4, 0, 0, 12, 0, 5]),
         (20, 24, '火球术', '对一个敌人造成四十点火焰伤害', 0, [5, 1, 5, 0, 1, 40, 0, 0]),
         (21, 20, '治愈术', '恢复一名队友六十点体力', 0, [6, 8, 4, 0, 1, 60, 0, 0]),
         (30, 30, '村长的信', '交给林中猎户的信', 0, [7])]
strs = [s for it in ITEMS for s in it[2:4]]
body, offs = Out(), []
for n, (iid, typ, name, desc, price, params) in enumerate(ITEMS):
    offs.append((iid, len(body)))
    body.h(iid, typ, 2 * n, 2 * n + 1, price, len(params), *params).h(0)
it = Out().i(max(i[0] for i in ITEMS)).i(len(strs)).utf(*strs).i(len(offs))
for iid, off in offs: it.h(iid).i(off)
put('item.bin', it.i(len(body)) + body)

# ---- event.bin (SpriteCache.loadFlags): id, set, toggleable (runs every time), script; the table holds
# count + count/10 ids, so ids 0..9 are all written (unused ones empty)
EVENTS = {0: (1, 'stage 4 0;fadein;say -1 1 这是哪里？我和苏雪好像走了很久……;aplayer 1;aplayer 2;money 100;item 1 1;'
                 'splayer 1;scene 0 7 15 0;'),                                          # opening (new game)
          1: (0, 'film 1;csound 50;pcenter 13 4 4;cserial 1 pause/free,1/ymoveto,8/continue/action/aspeed,1/cspeed,4/'
                 'xmove,-1/setx,13/sety,8/auto,0/turn,3/state,0/ymove,-1/xmoveto,12/trigger,5/over/;'
                 'caction 2 say,-1,0,灵鸦：北边林中有妖气，快去！/;csprite 5 信使 13 4 2 0 2 2 4*2*3 2 serial 1 0 2 0 0;'
                 'scenter 5;mark 1 10 13 3;delay 2;setname 5 灵鸦;mark 1;addemotion 1 1 0 0 2 0 0;say 5 1 嘎——！ 1;'
                 'clearemotion 1;text 北方林中 妖气冲天;flash 3 255 255 255;spro 0 3 -5 1;delay 10;text;'
                 'show 5 0;msprite 5 13 2 2;delay 5;show 5 1;image 50 0 10 0 -10;black 20 0 灵鸦飞向北方的天空……;image;'
                 'imagemap 3;delay 10;imagemap;fadeout;dsprite 5;dserial;in;scenter 0;film 0;ssound;psound 1.mid -1;'),
          3: (0, 'random 2;if random=0;item 1 2;info 获得草药两株。;end;if random=1;item 2 1;info 获得灵泉水一瓶。;end;'
                 'map 0 12 13 7;'),                                                     # chest, once, then opened
          5: (0, 'item 2 1;'),                                                          # the crow's gift (serial trigger)
          4: (0, 'money 500;levelup 0 1 1 1;levelup 0 1 2 1;amission 2 妖狐已被讨伐，回村报告;smission 2 1;'
                 'smission 1 0;opend 0 0;opend 1 1;opend 2 0;info 剧情回顾与小游戏已开启;'),    # boss rewards, once
          9: (1, 'paycall 1 0;')}                                                       # primary soft key on the map
ev = Out().i(10)
for eid in range(10): ev.i(eid).ub(0, EVENTS.get(eid, (0, ''))[0]).rstr(EVENTS.get(eid, (0, ''))[1])
put('event.bin', ev)

# ---- game.bin (SpriteCache.loadTaskData): ranges, scene pairs, story entries (name, image), mini-games (name, 3 params)
put('game.bin', Out().ub(0, 0, 2).utf('妖狐之战').ub(50).utf('林中秘闻').ub(50).ub(1).utf('林中追逐', '51', '200', '按确定键结束游戏'))

# ---- effect.bin (SpriteCache.loadLayouts): layout = header [side, kind, value per step] + one row per step
# of (effect image, frame, x, y, layer) groups; an empty row draws nothing
def layout(frames, vals=None):  # anchor 0, layer 1: drawn over the target; a value of 2 shakes the screen
    o = Out().h(len(frames) + 1, len(frames) + 2).b(0, 1, *(vals or [0] * len(frames)))
    for f in frames: o.h(5 if f is not None else 0).b(*([1, f, -16, -40, 1] if f is not None else []))
    return o
HIT, CRIT = layout([0, 1, 2], [0, 2, 0]), layout([0, 1, 2, 2], [0, 2, 2, 0])
LAYOUTS = [layout([2, 1, 0, 1, 2], [0, 0, 2, 0, 0]), HIT, CRIT, HIT, CRIT, HIT, CRIT, layout([1, 1, 1]), layout([0])]
put('effect.bin', Out().h(0, 0, len(LAYOUTS)) + b''.join(LAYOUTS))  # 1 fire, 2/3 enemy blow/critical, 4-7 heroes' blows/criticals, 8 heal, 9 item

# ---- maps (GameMap.readLayers): int w, int h, byte version (2: no overlay), ground, flags (>= 7 blocks), no animation
def tmap(rows, blocked='3', anim=b'\0'):  # 'w' = animation 1 (a negative cell), drawn each frame; blocks
    ground = bytes(255 if ch == 'w' else int(ch) for r in rows for ch in r)
    return Out().i(len(rows[0]), len(rows)).b(2) + ground + bytes(7 if str(t) in blocked or t == 255 else 0 for t in ground) + anim
VILLAGE = ['333333313333333'] + ['311111121111113'] + ['311111121111113'] * 2 + ['314411121114413'] * 3 \
    + ['311111121111113'] * 4 + ['31w111121111113'] * 2 + ['311111121111613'] + ['322222222222223'] + ['311111121111113'] * 4 + ['333333333333333']
VILLAGE = [r + '33333' if r[1] == '3' else r[:-1] + '111113' for r in VILLAGE]  # 20 wide: the camera scrolls
FIELD = ['333333313333333'] + ['311111121111113'] * 2 + ['311111151111113'] + ['311111121111113'] * 15 + ['333333323333333']
put('mapdata/0.map', tmap(VILLAGE, '34', bytes([1, 2, 8, 2, 7])))  # well: tiles 2 and 7, 8 ticks each
put('mapdata/1.map', tmap(FIELD))
put('mapdata/2.map', tmap(['1' * 15] * 12 + ['2' * 15] * 8, ''))  # battle background

# ---- scenes (GameMap.load): tile image, map, encounters, save allowed, zones, startup script, actors
def scene(tiles, mapno, encounters, zones, startup, actors, save=1):
    s = Out().ub(tiles, mapno).rstr(encounters).ub(save).rstr(zones).rstr(startup).i(len(actors))
    for aid, name, x, y, facing, mover, path, talk in actors:
        s.b(aid).rstr(name).h(x, y).b(facing, 2, 2, 2).rstr('4*2*3').rstr('2').rstr(mover).rstr(path).b(0).rstr(talk)
    return s
put('scene/0.sce', scene(1, 0, '', '7,0/#fadeout;scene 1 7 18 0;$12,14/#trigger 3;$13,10/#trigger 1;$',
    'fadein;nfopen 0;ftrigger 4 0;psound 1.mid -1;', [
    (1, '村长', 4, 4, 2, 'still', '', 'choose 1 0 你愿意去讨伐妖狐吗？ 是|否;if choice=1;say -2 0 0;halt;end;say 1 0 太好了，这封信你收好。;'
        'item 30 1;amission 1 前往北边林中讨伐妖狐;smission 1 1;'),
    (2, '店主', 10, 4, 2, 'still', '', 'choose 2 0 欢迎光临，要买还是要卖？ 买|卖;if choice=1;shop 1;halt;end;shop 0 1 1 10;'),
    (3, '村民', 7, 10, 2, 'auto', '', 'say 3 0 今天天气真好。;'),
    (4, '巡逻兵', 3, 16, 1, 'serial', 'xmove 3;wait 10;xmove -3;wait 10;', 'say 4 0 我在巡逻，别挡路。;')]))
put('scene/1.sce', scene(1, 1, '2 3 60 50 40 4 40 50 60;', '7,19/#fadeout;scene 0 7 1 2;$7,3/#if !event[4];say -1 0 前方妖气冲天……;'
    'fight 0 1 2 1 0 妖狐：又来了两个送死的。@林风：少废话，看招！&妖狐：可恶……我还会回来的！@;'
    'if result=1;trigger 4;end;if result=0;state -1 -1;end;end;$', 'fadein;nfopen 1;if cost[4];ftrigger 4 1;end;psound 2.mid -1;', [], save=0))  # the field refuses saving

# ---- dcn.bin (PaymentCodes): "Key:value" lines; codes and destinations in PaymentCodes.decodeString's form
def dj(s):
    m = {**{c: '3456789012'[n] for n, c in enumerate('0123456789')},
         **{c: 'DEFGHIJKLMNOPQRSTUVWXYZABC'[n] for n, c in enumerate('ABCDEFGHIJKLMNOPQRSTUVWXYZ')}}
    return ''.join(m.get(ch, ch) for ch in s) + '#'
put('dcn.bin', ('DJSMSCode1:%s\nDJSMSDest1:%s\nDJSMSDesc1:示例计费\nDJSMSShortCode1:0\n'
                'DJSMSCode2:%s\nDJSMSDest2:%s\nDJSMSDesc2:示例计费二\nDJSMSShortCode2:0\n'  # X: free first message
                'DJFreeCode:%s\nDJFreeDest:%s\n'
                % (dj('DX|00'), dj('10660000'), dj('DY|01'), dj('X10660002'), dj('MF|'), dj('10660001'))).encode())

# ---- audio (SoundManager, BattleScreen): one-note type-0 MIDI files
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 12) + bytes(
    [0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
for n in range(4): put('audio/%d.mid' % n, midi)

for iid, (cols, rows, cw, ch, rgb) in IMAGES.items():
    put('%s/%d.img' % (FOLDERS[iid // 1000 - 1], iid % 1000), Out().i(cols, rows) + png(cols * cw, rows * ch, rgb, cw, ch))
