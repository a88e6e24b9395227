/*
 * Response for the task screen data: two gold amounts, plus separate lists of novice, daily and
 * game tasks.
 */
package com.velnerix.bean;

import java.util.List;

public class TaskListResponse extends BaseResponse{
    /**
     * Starts non-null, so code that reads data on a freshly built instance needs no null check.
     */
    public TaskData data = new TaskData();
    public class TaskData{
        public int user_reward_gold;
        public int upper_gold;
        public List<TaskBean>  novice_tasks;
        public List<TaskBean>  daily_tasks;
        public List<TaskBean>  game_tasks;
    }
}
