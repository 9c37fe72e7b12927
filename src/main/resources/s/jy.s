# Stage 0: outside the walls. Each step waits for its trigger, then acts.
map 960 30
hero 40 170
自动触发 0 say 敌兵来了！^方向键行走，确定键或5键攻击。
自动触发 0 actor 红兵 300 150
自动触发 0 actor 红兵 320 190
时间触发 40 actor 蓝兵 340 170
人数触发 ALL_DEAD say 前面还有敌人，继续前进！
坐标触发 520 actor 刀兵 780 160
自动触发 0 actor 蓝兵 800 190
自动触发 0 actor 红兵 820 170
自动触发 0 actor 红兵 840 150
人数触发 ALL_DEAD state GAME_SAVE
