package com.velnerix.bean;

/**
 * Level number and the total gold needed to reach it.
 */
public class LevelBean {

    /**
     *  {
     level; 1（停止），存储每个level对应的总游币数，展示给用户从哪个级别升到哪个
     total_gold; 50即可。
     }
     */
    public int level;
    public long total_gold;
}
