package com.velnerix.pojo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注继承于SRObject的子类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SRTable {
	/**
	 * 自定义表名
	 */
	public String name();
	/**
	 * 设定那个字段作为主键
	 */
	public String primaryKey();
}
