/*
 * Maps subclasses to database rows by reflection over their public fields. SRTable supplies the
 * table name and primary key, SRField renames a column, SRNotField skips a field, SRReference
 * stores another mapped object by its key, and SRAutoIncrease marks a generated id. Reads build a
 * SELECT from getQueryCols, run it through the shared VelnerixDBManager and fill fields in
 * setByCursor. Writes go through mapToContentValues, either for ContentValues-based update and
 * insert or as REPLACE INTO text for batches. Dates are stored as DATE_FMT strings, booleans as
 * 1/0 and JSON as text; most failures are printed and returned as false, null or 0.
 */
package com.velnerix.db.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnerix.db.VelnerixDBManager;
import com.velnerix.pojo.annotation.SRAutoIncrease;
import com.velnerix.pojo.annotation.SRField;
import com.velnerix.pojo.annotation.SRNotField;
import com.velnerix.pojo.annotation.SRReference;
import com.velnerix.pojo.annotation.SRTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Object Mapping 基类
 * -- 需注意，对于日期类型的字段，将按照yyyy-MM-dd HH:mm:ss
 *    的格式保存为字串
 */
public abstract class SRObject {
	/**
	 * Used by both date2Str and str2Date so stored text parses back; this layout also sorts as
	 * text in time order, so a time of 3:05:09 PM is written as 15:05:09.
	 */
	private static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";
    private static final String TAG = "SRObject";

    /**
     * A new formatter is built on each call because SimpleDateFormat instances are not
     * thread-safe; the locale is fixed so output does not vary with device settings.
     */
    public static String date2Str(Date date) {
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FMT,
    			Locale.CHINA);
		return formatter.format(date);
    }
    
	/**
	 * Returns null for null, empty or unparseable text, printing the parse error instead of
	 * throwing.
	 */
	public static Date str2Date(String str) {
		if (str == null || str.equals(""))
			return null;
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FMT,
					Locale.CHINA);
			date = formatter.parse(str);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 将字串转换为JSON对象
	 */
	private static JSONObject str2Json(String str) {
		// Null, empty or malformed text all yield null; a parse error is only printed.
		if (str == null || str.equals(""))
			return null;
		JSONObject obj=null;
		try {
			obj = new JSONObject(str);
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return obj;
	}


	/**
	 * 将JSON对象转换为字串
	 */
	private static String json2Str(JSONObject json) {
		// A null object becomes an empty string, which str2Json turns back into null when the row
		// is read.
		String str = "";
		try {
			if (json != null)
				str = json.toString();
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * Reads the foreign-key column named by SRReference, converts it to the type of the referenced
	 * class's public primary-key field, and loads a new instance of that class by this key. The
	 * field is assigned only when that load finds a row; otherwise, or on any reflective error, it
	 * keeps its old value and false is returned.
	 */
	protected boolean loadReference(Field field, Cursor cursor) {
		boolean result = false;
		try {
			Class<?> refCls = field.getType();
			if(refCls.isAnnotationPresent(SRTable.class) == false)
				return result;
			SRTable refTab = refCls.getAnnotation(SRTable.class);
			String refPK = refTab.primaryKey();
			Class<?> refPKType = refCls.getField(refPK).getType();
			SRReference srRef = field.getAnnotation(SRReference.class);
			String colToRef = srRef.value(); 
			int colIndex = cursor.getColumnIndex(colToRef);
			Object refVal = null;
			// A key type not listed here leaves refVal null, so the new instance's own null key
			// makes getPKeyCondition return null and the load fails.
			if(refPKType == String.class)
				refVal = cursor.getString(colIndex);
			else if(refPKType == Integer.class)
				refVal = cursor.getInt(colIndex);
			else if(refPKType == Long.class)
				refVal = cursor.getLong(colIndex);
			else if(refPKType == Short.class)
				refVal = cursor.getShort(colIndex);
			else if(refPKType == Float.class)
				refVal = cursor.getFloat(colIndex);
			else if(refPKType == Double.class)
				refVal = cursor.getDouble(colIndex);
			else if(refPKType == Boolean.class)
				refVal = (cursor.getInt(colIndex) != 0);
			else if(refPKType == Date.class) {
				String str = cursor.getString(colIndex);
				refVal = str2Date(str);				
			}
			SRObject ref = (SRObject)refCls.newInstance();
			boolean loaded = ref.loadByPrimaryKey(refVal);
			if(loaded == false)
				return result;
			field.set(this, ref);
			result = true;
		} catch (Throwable e) {
			 e.printStackTrace();
		}
		return result;
	}
	/**
	 * Public static fields of subclasses are skipped by every field loop, so they never become
	 * columns.
	 */
	protected static boolean isStaticField(Field f) {
		int modifiers = f.getModifiers();
        return ((modifiers & Modifier.STATIC) != 0);
	}

	// 将cursor中数据填充到对应字段中
    protected void setByCursor(Cursor cursor) 
    		throws IllegalArgumentException, IllegalAccessException {
        // Columns are looked up by name, so the unspecified order of getFields does not matter
        // here.
        Class<?> cls = getClass();
        Field fields[] = cls.getFields();
        if(fields == null || fields.length <= 0)
        	return;
        for(int i = 0; i < fields.length; ++i) {
        	Field f = fields[i];        	
        	if(!isStaticField(f) && !f.isAnnotationPresent(SRNotField.class)) {
        		// 带SRNotField的字段在表、视图中不存在，仅作为程序中的冗余字段，在这处略过
        		
        		if(f.isAnnotationPresent(SRReference.class)) {
        			// Each reference field runs its own query per row through loadReference.
        			loadReference(f, cursor);
        			continue;
        		}
        		
        		String colName = null;
        		if(f.isAnnotationPresent(SRField.class)) {
        			SRField srField = f.getAnnotation(SRField.class);
        			colName = srField.value();
        		} else {
        			colName = f.getName();
        		}
        		Class<?> type = f.getType();
        		int colIndex = cursor.getColumnIndex(colName);
        		// 在cursor获得的列中未找到该字段，表示元数据未更新至程序中
        		if(colIndex < 0) {
        			// The field is cleared rather than left as is, so an instance that is loaded
        			// again does not keep a value from an earlier row.
        			f.set(this, null);
        			continue;
        		}
        		if(cursor.isNull(colIndex)) {
        			f.set(this, null);
        			continue;
        		}
        		f.set(this, null); // 确保缺省情况下为default值
        		if(type == String.class) {
        			f.set(this, cursor.getString(colIndex));
        		} else if(type == Integer.class) {
        			f.set(this, cursor.getInt(colIndex));
        		} else if(type == Long.class) {
        			f.set(this, cursor.getLong(colIndex));
        		} else if(type == Short.class) {
        			f.set(this, cursor.getShort(colIndex));
        		} else if(type == Byte.class) {
        			// The int is narrowed to a byte, so a stored 300 becomes 44.
        			f.set(this, (byte) cursor.getInt(colIndex));
        		} else if(type == Float.class) {
        			f.set(this, cursor.getFloat(colIndex));
        		} else if(type == Double.class) {
        			f.set(this, cursor.getDouble(colIndex));
        		} else if(type == Boolean.class) {
        			// Any nonzero integer counts as true, e.g. 2 gives true.
        			boolean val = (cursor.getInt(colIndex) != 0);
        			f.set(this, val);
        		} else if(type == Date.class) {
        			// Text that does not match DATE_FMT leaves the field null.
        			String str = cursor.getString(colIndex);
        			Date date = str2Date(str);
        			f.set(this, date);
        		} else if(type == JSONObject.class) {
        			String str = cursor.getString(colIndex);
        			JSONObject json = str2Json(str);
        			f.set(this, json);
        		}
        	}
        }
    }
    
    /**
     * 获得相应的sql语句中query部分
     */
    protected static String getQueryCols(Class<?> c) {
    	// Builds a backtick-quoted, comma-separated column list. For fields id with SRField "_id",
    	// name, and owner with SRReference "owner_id", it gives `_id`,`name`,`owner_id`. Null
    	// means no mappable field, and every caller treats that as failure.
    	Field fields[] = c.getFields();
        if(fields == null || fields.length <= 0)
        	return null;
        StringBuilder colsBuf = new StringBuilder();
    	for(int i = 0; i < fields.length; ++i) {
        	Field f = fields[i];      
        	
        	if(isStaticField(f))
        		continue;
        	if(f.isAnnotationPresent(SRNotField.class)) {
        		// 表示在表、视图中不存在该字段，仅作为程序中的冗余字段，在这处略过
        		continue;
        	}
        	
    		String colName = null;
    		if(f.isAnnotationPresent(SRField.class)) {
    			SRField srField = f.getAnnotation(SRField.class);
    			colName = srField.value();
    		} else {
    			colName = f.getName();
    		}
    		
    		// For a reference the foreign-key column wins over SRField, matching the column that
    		// loadReference reads.
    		if(f.isAnnotationPresent(SRReference.class)) {
    			SRReference srRef = f.getAnnotation(SRReference.class);
    			colName = srRef.value();
    		}
    		
    		if(colsBuf.length() > 0)
    			colsBuf.append(",");
    		colsBuf.append("`");
    		colsBuf.append(colName);
    		colsBuf.append("`");
    	}
    	if(colsBuf.length() <= 0)
    		return null;
    	return colsBuf.toString();
    }
    protected String getPKeyCondition(Object pkValue) {
    	// Builds a `column`=value clause for the primary key, using this instance's key when
    	// pkValue is null. Callers check for SRTable first, because it is read here without a null
    	// check.
    	Class<?> cls = getClass();
    	SRTable table = cls.getAnnotation(SRTable.class);
		String primaryKey = table.primaryKey();
		Field fpk = null;
		try {
			fpk = cls.getField(primaryKey);
		} catch (Throwable e) {
			 e.printStackTrace();
		}
		if(fpk == null)
			return null;
		String colName = null;
		if(fpk.isAnnotationPresent(SRField.class)) {
			SRField field = fpk.getAnnotation(SRField.class);
			colName = field.value();
		} else {
			colName = fpk.getName();
		}
		if(pkValue == null) {
	    	try {
	    		pkValue = fpk.get(this);
			} catch (Throwable e) {
				 e.printStackTrace();
			}
		}
    	if(pkValue == null)
    		return null;
    	// Single quotes are doubled, so the key a'b becomes 'a''b'.
    	if(fpk.getType() == String.class)
			pkValue = "'" + pkValue.toString().replace("'", "''") + "'";
		else if(fpk.getType() == Date.class) {
			// A Date is formatted with DATE_FMT; a String passed for a Date key is quoted as
			// given.
			if(pkValue instanceof Date) {
				pkValue = date2Str((Date)pkValue);
			}
			pkValue = "'" + pkValue.toString().replace("'", "''") + "'";
		}
		else if(fpk.getType() == Boolean.class) {
			// Booleans become 1 or 0 to match how setContentValues stores them; numbers use
			// toString unchanged.
			if(pkValue instanceof Boolean) {
				Boolean b = (Boolean)pkValue;
				pkValue = (b ? 1 : 0);
			}
			
		}
		return String.format("`%s`=%s", colName, pkValue.toString());
    }
    
    /**
     * 获取主键值
     */
    protected Object getPKeyValue(Object obj) {
    	// Works on any mapped object, not only this one. The class of obj must carry SRTable,
    	// since the annotation is read outside the try. A missing field or access error gives
    	// null.
    	Class<?> cls = obj.getClass();
    	SRTable table = cls.getAnnotation(SRTable.class);
		String primaryKey = table.primaryKey();
		Field fpk = null;
		try {
			fpk = cls.getField(primaryKey);
			return fpk.get(obj);
		} catch (Throwable e) {
			 e.printStackTrace();
		}
		return null;
    }
    
    /**
     * 按主键重新读取字段
     */
    public boolean loadByPrimaryKey(Object pkey) {
    	// Passing null uses this instance's own key. Only the first matching row is applied, and
    	// every path that gets a cursor closes it.
    	Class<?> cls = getClass();
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return false;
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        String pkeycond = getPKeyCondition(pkey);
        if(pkeycond == null)
        	return false;
        String cols = getQueryCols(cls);
        if(cols == null) { 
        	return false;
        }
        String sql = String.format("SELECT %s FROM `%s` WHERE %s", 
        		cols, tabName, pkeycond);
        Cursor cursor = VelnerixDBManager.getShared().query(sql);
        if(!cursor.moveToFirst()) {
        	// 表里是没有记录的
        	cursor.close();
            return false;
        }
        try {
            setByCursor(cursor);
            return true;
        } catch (Throwable e) {
           e.printStackTrace();
           return false;
        } finally {
           cursor.close();
        }
    }
    
    /**
     * 删除该实例
     */
    public void delete() {
    	// Deletes by this instance's current key and does nothing when the key is null.
    	Class<?> cls = getClass();
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return;
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        String pkeycond = getPKeyCondition(null);
        if(pkeycond == null)
        	return;
        String sql = String.format("DELETE FROM `%s` WHERE %s", 
         	tabName, pkeycond);
    	VelnerixDBManager.getShared().execute(sql);
    }
    
    /**
     * 更新该实例在数据库中对应的记录
     */
    public boolean update() {
        // Writes every mapped non-null field except SRAutoIncrease ones to the row matching the
        // current key. Null fields are left out, so they never clear a stored value.
        Class<?> cls = getClass();
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return false;
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        String pkeycond = getPKeyCondition(null);
        if(pkeycond == null)
        	return false;
        Field fields[] = cls.getFields();
        if(fields == null || fields.length <= 0)
        	return false;
        ContentValues cvs = mapToContentValues();
        if(cvs == null || cvs.size() <= 0)
        	return false;
        return VelnerixDBManager.getShared().update(tabName, cvs, pkeycond, null);
    }
    /**
     * Adds one field to cvs. A static, SRNotField or SRAutoIncrease field adds nothing, and
     * neither does a null value.
     */
    protected void setContentValues(Field f, ContentValues cvs) {
    	if(isStaticField(f) || f.isAnnotationPresent(SRNotField.class)
		    		|| f.isAnnotationPresent(SRAutoIncrease.class))
    		return;
    	String colName = null;
		// The column name comes first from SRReference, then from SRField, then from the field
		// name.
		if(f.isAnnotationPresent(SRReference.class)) {
			SRReference srRef = f.getAnnotation(SRReference.class);
			colName = srRef.value();
		} else if(f.isAnnotationPresent(SRField.class)) {
			SRField field = f.getAnnotation(SRField.class);
			colName = field.value();
		} else {
			colName = f.getName();
		}
		
		Object val = null;
		try {
			val = f.get(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(val == null)
			return;
		Class<?> type;
		if(f.isAnnotationPresent(SRReference.class)) {
			// A reference is stored as the referenced object's key, and its runtime class picks
			// the branch below.
			val = getPKeyValue(val);
			if(val == null)
				return;
			type = val.getClass();
		} else {
			type = f.getType();
		}
		if(type == Date.class) {
			Date date = (Date)val;
			cvs.put(colName, date2Str(date));
		} else {
			// A type matching no branch is skipped without notice.
			if(type == String.class) {
    			cvs.put(colName, String.valueOf(val));
			} else if(type == Boolean.class) {
				Boolean b = (Boolean)val;
    			cvs.put(colName, b ? 1 : 0);
    		} else if(type == Integer.class) {
    			cvs.put(colName, (Integer)val);
    		} else if(type == Long.class) {
    			cvs.put(colName, (Long)val);
    		} else if(type == Short.class) {
    			cvs.put(colName, (Short)val);
    		} else if(type == Float.class) {
    			cvs.put(colName, (Float)val);
    		} else if(type == Double.class) {
    			cvs.put(colName, (Double)val);
    		} else if(type == Byte.class) {
    			cvs.put(colName, (Byte)val);
    		} else if(type == JSONObject.class) {
				String str = json2Str((JSONObject) val);
    			cvs.put(colName, str);
    		}
		}
    }
    /**
     * 将当前实例插入/更新数据库中
     */
    public boolean insertOrUpdate() {
    	// Updates when the key is set and a row with it exists; otherwise inserts. The existence
    	// check loads into a throwaway instance so this object's fields are not overwritten.
    	Class<?> cls = getClass();
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return false;
        // 如果提供了主键且记录已存在，则按更新方式处理
        Object pkVal = getPKeyValue(this);
        if(pkVal != null) {
        	try {
				SRObject old = (SRObject)cls.newInstance();
				boolean loaded = old.loadByPrimaryKey(pkVal);
            	if(loaded)
            		return update();
			} catch (Throwable e) {
				e.printStackTrace();
			}
        }
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        Field fields[] = cls.getFields();
        if(fields == null || fields.length <= 0)
        	return false;
        ContentValues cvs = mapToContentValues();
        if(cvs == null || cvs.size() <= 0)
        	return false;
        Field autoIncField = null;
        // If several fields carry SRAutoIncrease, the last one found receives the new row id.
        for(int i = 0; i < fields.length; ++i) {
        	Field f = fields[i];
        	if(f.isAnnotationPresent(SRAutoIncrease.class))
        		autoIncField = f;
        }
        long _id = VelnerixDBManager.getShared().insert(tabName, cvs);
        // A negative id from the manager means the insert failed.
        if(_id < 0)
        	return false;
        if(autoIncField != null) {
        	try {
        		// The id is cast for Integer fields, so only values within int range keep their
        		// value; e.g. id 5 becomes Integer 5.
        		if(autoIncField.getType() == Integer.class)
        			autoIncField.set(this, Integer.valueOf((int) _id));
        		else
        			autoIncField.set(this, Long.valueOf(_id));
			} catch (Throwable e) {
				e.printStackTrace();
			}
        }
        return true;
    }
    
    /**
     * 这里有地方需要再优化一下，目前只是RawType简单map，没有考虑到
     * 其余类型的情况，以及对于null还是"null"字串的处理
     */
    protected ContentValues mapToContentValues() {
    	// Null when the class has no SRTable, empty when nothing maps; callers treat both as
    	// nothing to write.
    	Class<?> cls = getClass();        
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return null;        
        ContentValues cvs = new ContentValues();
        Field fields[] = cls.getFields();
        if(fields == null || fields.length <= 0)
        	return cvs;
        for(int i = 0; i < fields.length; ++i) {
        	Field f = fields[i];

        	setContentValues(f, cvs);
        }
        return cvs;
    }

    // 载入OK后，该Model应当和数据库中的一致，没有变更
    public boolean reload() {
    	// The class must carry SRTable, because getPKeyValue reads it. Returns false without a key
    	// and otherwise refreshes every field from the stored row.
    	Object pk = getPKeyValue(this);
    	if(pk == null)
    		return false;
        return loadByPrimaryKey(pk);
    }
    
    /**
     * Appends condition, order and pageInfo verbatim; in SQLite syntax a pageInfo of "20,10" skips
     * 20 rows and returns 10. Returns null for an unmapped class and an empty list when no row
     * matches.
     */
    protected static <T> List<T> listByCondition(Class<T> cls,
    		String condition, String order, String pageInfo) {
    	List<T> objs = null;
    	if(cls.isAnnotationPresent(SRTable.class) == false)
    		return objs;
    	SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
    	String cols = getQueryCols(cls);
    	if(cols == null)
    		return objs;
    	String sql = String.format("SELECT %s FROM `%s`", cols, tabName);
    	if(condition != null && !condition.equals("")) {
    		sql += " WHERE " + condition;
    	}
    	if(order != null && !order.equals("")) {
    		sql += " ORDER BY " + order;
    	}
    	if(pageInfo != null && !pageInfo.equals("")) {
    		sql += " LIMIT " + pageInfo;
    	}
    	objs = listByCondition(cls, sql);
    	return objs;
    }
    
    /**
     * Runs any SELECT text; result columns must carry the names setByCursor expects, and fields
     * without a matching column end as null. If a row fails to map, the rows mapped before it are
     * still returned.
     */
    protected static <T> List<T> listByCondition(Class<T> cls, String sql) {
    	List<T> objs = null;
    	if(cls.isAnnotationPresent(SRTable.class) == false ||
                TextUtils.isEmpty(sql))
    		return objs;
    	
    	Cursor cursor = VelnerixDBManager.getShared().query(sql);
    	objs = new ArrayList<T>();
        if(!cursor.moveToFirst()) {
        	// 表里是没有记录的
            cursor.close();
            return objs;
        }
        try {
        	T obj = cls.newInstance();
            ((SRObject)obj).setByCursor(cursor);
        	objs.add(obj);
            while(cursor.moveToNext()) {
            	obj = cls.newInstance();
                ((SRObject)obj).setByCursor(cursor);
                objs.add(obj);
            }
       } catch (Throwable e) {
			 e.printStackTrace();
       } finally {
          cursor.close();
       }
       return objs;
    }

    /**
     * 根据条件装载对象，如果找不到，那么返回null
     */
    public static <T> T loadByCondition(Class<T> cls, String condition) {
        // Only the first matching row is used; returns null when none matches or mapping fails.
        T obj = null;
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return null;
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        String cols = getQueryCols(cls);
        if(cols == null)
        	return null;
        String sql = String.format("SELECT %s FROM `%s`", cols, tabName);
        
        if(condition != null && !condition.equals(""))
        	sql += " WHERE " + condition;
        
        Cursor cursor = VelnerixDBManager.getShared().query(sql);
        if(!cursor.moveToFirst()) {
        	// 表里是没有记录的
            cursor.close();
            return obj;
        }
        try {
            obj = cls.newInstance();
            ((SRObject)obj).setByCursor(cursor);
       } catch (Throwable e) {
			 e.printStackTrace();
			 obj = null;
       } finally {
          cursor.close();
       }       
       return obj;
    }
    
    /**
     * 清除对应数据表中所有记录
     */
    public static void removeAll(Class<?> cls) {
    	if(cls.isAnnotationPresent(SRTable.class) == false)
        	return;
    	SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        // Removes every row; unlike the queries, the table name is not backtick-quoted.
        String sql = "DELETE FROM " + tabName;
        VelnerixDBManager.getShared().execute(sql);
    }

    public static void updateColumn(Class<?> cls, String key, String value) {
        if (cls.isAnnotationPresent(SRTable.class) == false)
            return;
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        // Sets the column on every row. key and value are inserted verbatim, so a text value must
        // carry its own quotes, e.g. 'x'.
        String sql = "UPDATE " + tabName + " SET " + key + " = " + value;
        VelnerixDBManager.getShared().execute(sql);
    }

    /**
     * 按条件清除对应数据表中记录
     */
    protected static void removeByCondition(Class<?> cls, String condition) {
    	if(cls.isAnnotationPresent(SRTable.class) == false)
        	return;
    	SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        String sql = "DELETE FROM " + tabName;
        // An empty or null condition deletes every row of the table.
        if(condition != null && !condition.equals(""))
        	sql += " WHERE " + condition;
        VelnerixDBManager.getShared().execute(sql);
    }
    
    /**
     * 将当前Object转换为对应的REPLACE INTO sql语句
     */
    protected String genReplaceSqlString(String tabName) {
        // Builds one REPLACE INTO statement from this object's mapped values. For name a'b and age
        // 3 it gives REPLACE INTO `t` (`name`,`age`) VALUES ('a''b',3). Names and values are
        // appended in the same pass, so they stay aligned whatever order ContentValues yields.
        ContentValues cvs = mapToContentValues();
        if(cvs == null || cvs.size() <= 0)
        	return null;
        String colsStr = "", valsStr = "";
        Set<Map.Entry<String, Object>> valSet = cvs.valueSet();
        for(Map.Entry<String, Object> e : valSet) {
        	if(!colsStr.equals(""))
                colsStr += ",";
            colsStr += "`" + e.getKey() + "`";
            
	        if(!valsStr.equals(""))
	            valsStr += ",";
            Object val = e.getValue();
            if(val instanceof String) {
				String value = val.toString().replace("'", "''");
				 valsStr += ("'" + value + "'");
            } else if(val instanceof Byte) {
                // Byte values are quoted; other numbers, including booleans already turned into
                // 1/0, go in as written.
                valsStr += "'" + val + "'";
            } else {
                valsStr += val;
            }
        }
        String sql = String.format("REPLACE INTO `%s` (%s) VALUES (%s)",
         	tabName, colsStr, valsStr);
        return sql;
    }
    
    /**
     * 获得特定表符合条件的记录数量
     */
    public static <T>int getCountOf(Class<T> cls, String condition) {
        int count = 0;
        if(cls.isAnnotationPresent(SRTable.class) == false)
        	return count;
        SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        // COUNT always returns one row, so the count is read from column 0.
        String sql = "SELECT COUNT(1) AS c FROM `" + tabName + "`";
        if(condition != null && !condition.equals(""))
        	sql += " WHERE " + condition;
        
        Cursor cursor = VelnerixDBManager.getShared().query(sql);
        if(!cursor.moveToFirst()) {
        	// 表里是没有记录的
            cursor.close();
            return count;
        }
        count = cursor.getInt(0);
        cursor.close();
       
        return count;
    }
    
    /**
     * 批量处理插入/更新记录
     */
    public static <T> boolean insertOrUpdateList(Class<T> cls, 
    		List<T> list, String beforeClear) {
    	// All statements are built before the transaction. Null elements and objects with nothing
    	// to write are skipped, and null list or unmapped class returns false.
    	boolean result = false;
    	if(list == null || 
    			cls.isAnnotationPresent(SRTable.class) == false)
    		return result;
    	SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
        ArrayList<String> sqlList = new ArrayList<String>();
        for(T o : list) {
        	SRObject obj = (SRObject)o;
        	if(obj == null)
        		continue;
        	String sql = obj.genReplaceSqlString(tabName);
        	if (sql == null)
                continue;
        	sqlList.add(sql);
        }
        VelnerixDBManager db = VelnerixDBManager.getShared();
        
        // The optional delete and every REPLACE run in one transaction while the manager's monitor
        // is held. Any Exception rolls the whole batch back and leaves the result false, and end
        // runs on every path.
        synchronized (db) {
        	db.begin();
            try {
                if(beforeClear != null && !beforeClear.equals("")) {
                	String sql = "DELETE FROM " + tabName + " WHERE " + beforeClear;
                	db.executeUnlock(sql);
                }
                for(String sql : sqlList) {
                	db.executeUnlock(sql);
                }
                db.commit();
                result = true;
            } catch (Exception e) {
            	db.rollback();
            } finally {
                db.end();
            }
		}
        return result;
    }
    
    protected static <T>int getCountByCondition(Class<T> cls, String condition) {
    	int count = 0;
    	if(cls.isAnnotationPresent(SRTable.class) == false)
    		return count;
    	
    	SRTable table = cls.getAnnotation(SRTable.class);
        String tabName = table.name();
    	// At least one mapped column is required even though the count query does not use them.
    	String cols = getQueryCols(cls);
    	if(cols == null)
    		return count;
    	String sql = String.format("SELECT count(*) AS cnt FROM `%s`", tabName);
    	if(condition != null && !condition.equals("")) {
    		sql += " WHERE " + condition;
    	}
    	// Returns 0 when no shared manager exists; the count is read by the alias cnt.
    	if (VelnerixDBManager.getShared() != null) {
            Cursor cursor = VelnerixDBManager.getShared().query(sql);
            if(!cursor.moveToFirst()) {
                // 表里是没有记录的
                cursor.close();
                return count;
            }
			try {
	            int colIndex = cursor.getColumnIndex("cnt");
				if (!cursor.isNull(colIndex)) {
					return cursor.getInt(colIndex);
				}
			} finally {
				cursor.close();
			}
        }
    	return count;
    }
}
