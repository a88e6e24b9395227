package com.velnerix.bean;

import java.util.ArrayList;

public class LevelResponse extends BaseResponse {

    /**
     * level_system
     minus(停止)：
     total_gold（用户游币总量）
     levels; level【level，除用户本身等级前的等级，记录这些等级需要的】
     user_total_gold（用户游币总量）
     user_level（用户等级）
     next_level 比级别高一级的，存储每个等级需要的总游币数:
     */


    /**
     {
     "status": 0,
     "data": {
     "user_level": 4,
     "user_total_gold": 233,
     "levels": [
     {
     "level": 1,
     "total_gold": 2
     },
     {
     "level": 2,
     "total_gold": 5
     },
     {
     "level": 3,
     "total_gold": 10
     },
     {
     "level": 4,
     "total_gold": 50
     }
     ]
     }
     }
     */

    public LevelData data;


    /**
     * Threshold list. In the sample, 233 gold is above level 4's threshold of 50.
     */
    public class LevelData {

        public long user_total_gold;
        public ArrayList<LevelBean> levels;
    }

}
