# Stage 1: the camp. The last step ends the game.
map 1200 31
hero 40 170
自动触发 0 say 敌营就在前方，小心埋伏！
自动触发 0 actor 刀兵 320 160
自动触发 0 actor 蓝兵 340 190
人数触发 1 actor 红兵 400 170
人数触发 ALL_DEAD say 敌将就在营中。
坐标触发 800 actor JA 1100 170
时间触发 60 actor 刀兵 1120 150
人数触发 ALL_DEAD say 敌将已被击败，边关安宁了。
人数触发 ALL_DEAD state GAME_END
