/*
 * Holds a user's profile, counters and follow flags, and can be built from a ContactsInfo record.
 * It derives a gender icon, a 'V:' level label and an uppercase index letter. Users are ordered by
 * that letter, so a sorted list groups them alphabetically.
 */
package com.velnerix.bean;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnerix.huangfeng.R;
import com.velnerix.pojo.ContactsInfo;

import java.io.Serializable;

public class UserBean implements Serializable, Comparable<UserBean> {
    public BindingBean binding = new BindingBean();
    public long gold;
    public long gem;
    public long total_gold;
    public int level;
    public boolean is_following;
    public boolean is_followed;
    public String announcement;
    public String user_id;
    public String ut;
    public String nickname;
    public String name;
    public String photo;
    public int gender;
    public String signature;
    public String nickpy;
    public double register_at;
    public int video_count;
    public int follower_count;
    public int following_count;
    public int favor_count;
    public String birthday;
    public String phone;
    public String email;
    public String live_id;
    public int gift_num;

    public UserBean(){}

    /**
     * Copies identity fields only. A null gender becomes 0, and counters, flags and binding keep
     * their defaults.
     */
    public UserBean(ContactsInfo uo){
        this.user_id = uo.user_id;
        this.nickname = uo.nickname;
        this.name = uo.name;
        this.photo = uo.photo;
        this.gender = uo.gender == null ? 0 : uo.gender;
        this.signature = uo.signature;
        this.nickpy = uo.nickpy;
    }

    public int getGenderIconResId(){
        return getGenderIconResId(gender);
    }

    /**
     * Only gender 2 maps to the girl icon; every other value, including 0 for unset, gets the boy
     * icon.
     */
    public int getGenderIconResId(int gender){
        return gender == 2 ? R.drawable.ic_gender_girl : R.drawable.ic_gender_boy;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Level 3 gives 'V:3'.
     */
    public String getLevel4Show() {
        return "V:" + getLevel();
    }

    /**
     * Cached result of getFirstLetter. It is computed once and never reset, so later changes to
     * nickname or nickpy do not update it.
     */
    private String firstLetter;

    @NonNull
    public String getFirstLetter() {
        if (TextUtils.isEmpty(firstLetter)) {
            char letter;

            // Uses the first character of nickpy when present and falls back to nickname, which
            // then must be non-empty for charAt(0).
            if (TextUtils.isEmpty(nickpy)) {
                letter = nickname.charAt(0);
            }else{
                letter = nickpy.charAt(0);
            }
            // Digits and symbols collapse to '#', so such users share one bucket: 'zoe' gives 'Z'
            // and '9x' gives '#'.
            if (!Character.isLetter(letter)) {
                letter = '#';
            }
            firstLetter = String.valueOf(letter).toUpperCase();
        }

        return firstLetter;
    }

    @Override
    public int compareTo(UserBean another) {
        // A null argument compares as equal. Otherwise the cached letters compare as strings, so
        // '#' (code 35) sorts before 'A' to 'Z'.
        if (another != null) {
            return getFirstLetter().compareTo(another.getFirstLetter());
        }
        return 0;
    }
}
