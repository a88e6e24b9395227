/*
 * Response body whose data holds a list of rewards.
 */
package com.velnerix.bean;

import java.util.List;

public class RewardsListResponse extends BaseResponse {
    public Data data;

    public class Data {
        public List<RewardBean> rewards;
    }
}
