/*
 * Represents one row of the "contacts" table, keyed by the user_id field, and is read and written
 * through the reflective SRObject base. It is built either from separate values or from a UserBean
 * plus the owning login_id. Both of those constructors derive sortLetters from the first character
 * of nickpy. The static helpers list rows, clear the table or delete the rows that belong to one
 * login_id.
 */
package com.velnerix.pojo;

import com.velnerix.bean.UserBean;
import com.velnerix.pojo.annotation.SRTable;

import java.util.List;

/**
 * primaryKey names the Java field user_id, which SRObject looks up by reflection to build key
 * conditions.
 */
@SRTable(name = "contacts", primaryKey = "user_id")
public class ContactsInfo extends SRObject {
	public String user_id;
	public String name;
	public String nickname;
	/**
	 * Kept as an Integer wrapper because SRObject writes null into fields whose column is missing
	 * or NULL, and null cannot be set on an int.
	 */
	public Integer gender;
	public String photo;
	public String signature;
	public String nickpy;
	public String login_id;
	/**
	 * Holds "A" to "Z", or "#" when nickpy is null, empty or starts with anything else. It is
	 * stored as a column and is the first getAll sort key.
	 */
	public String sortLetters;  //显示数据拼音的首字母    

	/**
	 * SRObject creates rows with newInstance, which needs this public no-argument constructor.
	 */
	public ContactsInfo() {

	}

	public ContactsInfo(String user_id, String name, String nickname, int gender,String photo,String signature,String nickpy,String login_id) {
		super();
		this.user_id = user_id;
		this.name = name;
		this.nickname = nickname;
		this.gender = gender;
		this.photo = photo;
		this.signature = signature;
		this.nickpy = nickpy;
		this.login_id = login_id;
		// Example: nickpy "zhang" gives "Z". "3abc" gives "3", which fails the [A-Z] test below
		// and becomes "#".
		String sortString = (nickpy == null || nickpy.isEmpty()) ? "#" : nickpy.substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortString.matches("[A-Z]")) {
			this.sortLetters = sortString;
		} else {
			this.sortLetters = "#";
		}
	}
	
	public ContactsInfo(UserBean ub, String login_id) {
		this.user_id = ub.user_id;
		this.name = ub.name;
		this.nickname = ub.nickname;
		this.gender = ub.gender;
		this.photo = ub.photo;
		this.signature = ub.signature;
		this.nickpy = ub.nickpy;
		this.login_id = login_id;
		// Same derivation as the other constructor. ub must be non-null, since its fields are read
		// directly.
		String sortString = (ub.nickpy == null || ub.nickpy.isEmpty()) ? "#" : ub.nickpy.substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母
		if (sortString.matches("[A-Z]")) {
			this.sortLetters = sortString;
		} else {
			this.sortLetters = "#";
		}
	}

	public String getSortLetters() {
		return sortLetters;
	}
	
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public static List<ContactsInfo> getAll(String condition) {
		// Sorts by bucket letter, then by full pinyin, with no LIMIT. condition is placed verbatim
		// after WHERE.
		return SRObject.listByCondition(ContactsInfo.class, condition,"sortLetters,nickpy", null);
	}
	
	public static void removeAll() {
		SRObject.removeAll(ContactsInfo.class);
	}
	
	public static void removeByCondition(String login_id) {
		// Doubles single quotes so the id stays one SQL string literal. A null login_id becomes
		// the text "null" through String.valueOf.
		SRObject.removeByCondition(ContactsInfo.class, "login_id = '" + String.valueOf(login_id).replace("'", "''") + "'");
	}
}
