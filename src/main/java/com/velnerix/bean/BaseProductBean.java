package com.velnerix.bean;

import com.velnerix.pojo.SRObject;

/**
 * Base of a sellable item. sell_gem_price is in gem units.
 */
public class BaseProductBean extends SRObject {
    /**
     *{
     product_id; //商品ID
     product_name; //商品名称
     product_image; //商品图片
     sell_gem_price; //售出价格，单位游米
     }
     */
    public String product_id;
    public String product_name;
    public String product_image;
    public int sell_gem_price;
}
