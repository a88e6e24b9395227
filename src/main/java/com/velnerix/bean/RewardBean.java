/*
 * Holds one reward's name and how many of it.
 */
package com.velnerix.bean;

public class RewardBean {
    public String name;
    public int num;
}
