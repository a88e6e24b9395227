package com.velnerix.bean;

/**
 * Paging fields. Send back the maxs from the previous response, and stop once end_page is true.
 */
public class BaseData {

    /**
     *  {
     //maxs 分页用，返回结果里有一个字段maxs，
     //
     //这是每次查询时返回的ID，你把查询的参数maxs等于
     //
     //上一次返回的maxs即可，直到maxs返回为-1，if方法如通
     //
     //知、直播列表、回放列表等，方法一样。
     maxs:"context_string";
     end_page:true //end_page ture表标示查询最后一页了
     }
     */
    public String maxs;
    public boolean end_page;
}
