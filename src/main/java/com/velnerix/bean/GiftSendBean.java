/*
 * Sendable gift product. It extends the base product with a credit type, a sale flag, a product
 * type, a credit value and a gift id, and it is Serializable.
 */
package com.velnerix.bean;

import android.support.annotation.IntDef;

import java.io.Serializable;

public class GiftSendBean extends BaseProductBean implements Serializable{

    /**
     * gift_id;
     * product_id; 商品ID
     * product_name; 商品名称
     * product_image; 商品图片
     //credit_type; 积分类型（1游票，2游米，3免费）
     //on_sale; 下架true、未下架false
     //product_type;
     //credit_value;积分
     //sell_gem_price; 售出价格，单位游米
     */
    @CreditType
    public int credit_type;
    public boolean on_sale;
    public int product_type;
    public long credit_value;
    public int gift_id;

    /**
     * For lint checks, the IntDef limits credit_type to the three constants below: 1, 2 and 3. Per
     * the field note, 3 means free.
     */
    @IntDef({CREDIT_TYPE_YOU_PIAO, CREDIT_TYPE_YOU_MI, CREDIT_TYPE_FREE})
    public @interface CreditType {
    }

    public static final int CREDIT_TYPE_YOU_PIAO = 1;
    public static final int CREDIT_TYPE_YOU_MI = 2;
    public static final int CREDIT_TYPE_FREE = 3;

}
