/*
 * Maps annotated subclasses onto database tables by reflection over their public fields. SRTable
 * names the table and the primary-key field, SRField renames a column, SRNotField skips a field,
 * SRAutoIncrease marks a database-assigned key, and SRReference stores another SRObject by its
 * key. Reads build a SELECT from getQueryCols, run it through the shared MolizhenDBManager and
 * copy each cursor row into a new instance with setByCursor. Writes go the other way:
 * mapToContentValues turns fields into ContentValues for insert or update, and genReplaceSqlString
 * turns them into literal REPLACE statements for transactional batches. Dates are stored as
 * DATE_FMT text, booleans as 0 or 1, and JSON objects as their string form.
 */
package com.velnerix.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.db.MolizhenDBManager;
import com.velnerix.pojo.annotation.SRAutoIncrease;
import com.velnerix.pojo.annotation.SRField;
import com.velnerix.pojo.annotation.SRNotField;
import com.velnerix.pojo.annotation.SRReference;
import com.velnerix.pojo.annotation.SRTable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class SRObject
{
	private final static String TAG = "SRObject";
	/**
	 * date2Str and str2Date both use this pattern, so stored date text parses back to the same
	 * second.
	 */
	private final static String DATE_FMT = "yyyy-MM-dd HH:mm:ss";
	
	public static String date2Str(Date date)
	{
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FMT, Locale.CHINA); 
		return formatter.format(date);
	}
	
	public static Date str2Date(String str)
	{
		// Null, empty or unparseable text yields null instead of an exception.
		if(null!=str && !str.equals(""))
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FMT, Locale.CHINA); 
			return formatter.parse(str);
		}
		catch (ParseException e) { }
		return null;
	}
	
	/**
	 * Reads the key stored in the SRReference column, converts it to the type of the referenced
	 * class's primary-key field, and loads that object with its own query. Returns false and
	 * leaves the field unchanged when the target lacks SRTable, its key field does not exist, or
	 * no row matches.
	 */
	protected boolean loadReference(Field field, Cursor cursor)
	{
		try
		{
			Class<?> refCls = field.getType();
			if(!refCls.isAnnotationPresent(SRTable.class)) return false;
			String refPK = refCls.getAnnotation(SRTable.class).primaryKey();
			
			Class<?> refPKType = refCls.getField(refPK).getType();
            String colToRef = field.getAnnotation(SRReference.class).value();
            // getQueryCols selects the SRReference column for reference fields, so this column is
            // part of the query.
            int colIndex = cursor.getColumnIndex(colToRef);
            Object refVal = null;
			if(refPKType == String.class)
            {
                refVal = cursor.getString(colIndex);
            }
            else if (refPKType == Integer.class)
            {
                refVal = cursor.getInt(colIndex);
            }
            else if (refPKType == Long.class)
            {
                refVal = cursor.getLong(colIndex);
            }
            else if (refPKType == Short.class)
            {
                refVal = cursor.getShort(colIndex);
            }
            else if (refPKType == Float.class)
            {
                refVal = cursor.getFloat(colIndex);
            }
            else if (refPKType == Double.class)
            {
                refVal = cursor.getDouble(colIndex);
            }
            else if (refPKType == Boolean.class)
            {
                refVal = cursor.getInt(colIndex) != 0;
            }
            else if (refPKType == Date.class)
            {
                String str = cursor.getString(colIndex);
                refVal = str2Date(str);
            }
			// The referenced class needs a public no-argument constructor for newInstance.
			SRObject ref = (SRObject) refCls.newInstance();
			if(!ref.loadByPrimaryKey(refVal)) return false;
			field.set(this, ref);
			return true;
		}
		catch (InstantiationException e) { e.printStackTrace(); }
		catch (IllegalAccessException e) { e.printStackTrace(); }
		catch (NoSuchFieldException e) { e.printStackTrace(); }
		return false;
	}
	
	protected static boolean isStaticField(Field f)
	{
		int modifiers = f.getModifiers();
		return ((modifiers&Modifier.STATIC) != 0);
	}
	
	private static JSONObject str2Json(String str)
	{
		if(null!=str && !str.equals(""))
		try
		{
			return new JSONObject(str);
		}
		catch(Exception e) {}
		return null;
	}
	
	private static String json2Str(JSONObject json)
	{
		if(null != json)
		try
		{
			return json.toString();
		}
		catch(Exception e) {}
		return "";
	}
	
	/**
	 * Copies the cursor's current row into this object's public fields, matching each field by its
	 * SRField name or its own name. A column that is absent or SQL NULL sets the field to null. A
	 * field type outside the list below also ends up null because of the reset before the type
	 * switch. Mapped fields must therefore be wrapper types, since setting null on a primitive
	 * throws IllegalArgumentException.
	 */
	protected void setByCursor(Cursor cursor) throws IllegalArgumentException, IllegalAccessException
	{
		Class<?> c = getClass();
		Field fields[] = c.getFields();
		if(fields==null || fields.length<=0) return;
		for(int i=0;i<fields.length;++i)
		{
			Field f = fields[i];
			if(isStaticField(f)) continue;
			if(f.isAnnotationPresent(SRNotField.class)) continue;
			if(f.isAnnotationPresent(SRReference.class))
			{
				// The reference does its own lookup. If that lookup fails, the result is ignored
				// and the field keeps its previous value.
				loadReference(f, cursor);
				continue;
			}
			String colName;
			if(f.isAnnotationPresent(SRField.class))
				colName = f.getAnnotation(SRField.class).value();
			else colName = f.getName();
			Class<?> t = f.getType();
			int colIndex = cursor.getColumnIndex(colName);
			if(colIndex < 0)
			{
				f.set(this, null);
				continue;
			}
			if(cursor.isNull(colIndex))
			{
				f.set(this, null);
				continue;
			}
			f.set(this, null);
			if(t == String.class)
			{
				f.set(this, cursor.getString(colIndex));
			}
			else if(t == Integer.class)
			{
				f.set(this, cursor.getInt(colIndex));
			}
			else if(t == Long.class)
			{
				f.set(this, cursor.getLong(colIndex));
			}
			else if(t == Short.class)
			{
				f.set(this, cursor.getShort(colIndex));
			}
			else if(t == Byte.class)
			{
				// The value is read as an int and narrowed, so out-of-range values wrap. Example:
				// a stored 300 becomes 44.
				f.set(this, (byte) cursor.getInt(colIndex));
			}
			else if(t == Float.class)
			{
				f.set(this, cursor.getFloat(colIndex));
			}
			else if(t == Double.class)
			{
				f.set(this, cursor.getDouble(colIndex));
			}
			else if(t == Boolean.class)
			{
				// Booleans are stored as integers, and any nonzero value reads as true.
				f.set(this, cursor.getInt(colIndex)!=0);
			}
			else if(t == Date.class)
			{
				String str = cursor.getString(colIndex);
				f.set(this, str2Date(str));
			}
			else if(t == JSONObject.class)
			{
				String str = cursor.getString(colIndex);
				f.set(this, str2Json(str));
			}
		}
	}
	
	/**
	 * Builds the back-quoted, comma-separated SELECT list from the same fields that setByCursor
	 * fills, so both must skip and rename fields the same way. Example: fields user_id and name
	 * give `user_id`,`name`. Returns null when no field qualifies.
	 */
	protected static String getQueryCols(Class<?> c)
	{
		Field fields[] = c.getFields();
		if(fields==null || fields.length<=0)
			return null;
		StringBuffer colsBuf=new StringBuffer();
		for(int i=0; i<fields.length; ++i)
		{
			Field f = fields[i];
			if(isStaticField(f)) continue;
			if(f.isAnnotationPresent(SRNotField.class)) continue;
			String colName;
			if(f.isAnnotationPresent(SRField.class))
				colName = f.getAnnotation(SRField.class).value();
			else colName = f.getName();
			// A reference field selects its key column instead of any SRField name, because
			// loadReference reads from that column.
			if(f.isAnnotationPresent(SRReference.class))
				colName = f.getAnnotation(SRReference.class).value();
			if(colsBuf.length()>0) colsBuf.append(",");
			colsBuf.append("`");
			colsBuf.append(colName);
			colsBuf.append("`");
		}
		if(colsBuf.length() <= 0) return null;
		return colsBuf.toString();
	}
	
	/**
	 * Produces a WHERE fragment for the SRTable primary key, using pkValue or, when that is null,
	 * this object's own key field. String and Date keys are quoted with single quotes doubled,
	 * Boolean keys become 1 or 0, and other values use toString. Example: key "O'Neil" on field
	 * user_id gives `user_id`='O''Neil'. Returns null when the key field does not exist or has no
	 * value.
	 */
	protected String getPKeyCondition(Object pkValue)
	{
		Class<?> c = getClass();
		// Every caller checks for SRTable first, because table would be null here otherwise.
		SRTable table = c.getAnnotation(SRTable.class);
		String primaryKey = table.primaryKey();
		Field fpk = null;
		try
		{
			fpk = c.getField(primaryKey);
		}
		catch(NoSuchFieldException e) { }
		if(fpk == null) return null;
		String colName;
		if(fpk.isAnnotationPresent(SRField.class))
			colName = fpk.getAnnotation(SRField.class).value();
		else colName = fpk.getName();
		if(pkValue == null)
			try
			{
				pkValue = fpk.get(this);
			}
			catch (IllegalArgumentException e) { e.printStackTrace(); }
			catch (IllegalAccessException e) { e.printStackTrace(); }
		if(pkValue == null) return null;
		if(fpk.getType() == String.class)
		{
			pkValue = "'"+pkValue.toString().replace("'", "''")+"'";
		}
		else if(fpk.getType() == Date.class)
		{
			if(pkValue instanceof Date) pkValue = date2Str((Date) pkValue);
			pkValue = "'"+pkValue.toString().replace("'", "''")+"'";
		}
		else if(fpk.getType() == Boolean.class)
		{
			if(pkValue instanceof Boolean)
			{
				Boolean b = (Boolean) pkValue;
				pkValue = (b?1:0); // boolean -> int
			}
		}
		return String.format("`%s`=%s",colName,pkValue.toString());
	}
	
	/**
	 * Reads the primary-key field of obj, which may be this object or a referenced one; obj's
	 * class must carry SRTable. Returns null when that field does not exist or is unset.
	 */
	protected Object getPKeyValue(Object obj)
	{
		Class<?> c = obj.getClass();
		SRTable table = c.getAnnotation(SRTable.class);
		String primaryKey = table.primaryKey();
		try
		{
			Field fpk = c.getField(primaryKey);
			return fpk.get(obj);
		}
		catch(NoSuchFieldException e) { }
		catch (IllegalArgumentException e) { e.printStackTrace(); }
		catch (IllegalAccessException e) { e.printStackTrace(); }
		return null;
	}
	
	/**
	 * Fills this object from the row whose key equals pkey, or equals this object's own key when
	 * pkey is null. Returns false when the query cannot be built or no row matches.
	 */
	public boolean loadByPrimaryKey(Object pkey)
	{
		Class<?> c = getClass();
		if(!c.isAnnotationPresent(SRTable.class)) return false;
		SRTable table = c.getAnnotation(SRTable.class);
		String tabName = table.name();
		String pkeycond = getPKeyCondition(pkey);
		if(pkeycond == null) return false;

		String cols = getQueryCols(c);
		if(cols == null) return false;
		String sql = String.format("SELECT %s FROM `%s` WHERE %s", cols, tabName, pkeycond);

		// The cursor is closed on every path: right here when it is empty, otherwise in the
		// finally block.
		Cursor cursor = MolizhenDBManager.getShared().query(sql);
		if(!cursor.moveToFirst())
		{
			cursor.close();
			return false;
		}
		try
		{
			setByCursor(cursor);
		}
		catch(IllegalArgumentException e) { e.printStackTrace(); return false; }
		catch(IllegalAccessException e) { e.printStackTrace(); return false; }
		finally { cursor.close(); }
		return true;
	}
	
	/**
	 * Deletes the row that matches this object's current key, and does nothing when that key is
	 * null.
	 */
	public void delete()
	{
		Class<?> c = getClass();
		if(!c.isAnnotationPresent(SRTable.class)) return;
		SRTable table = c.getAnnotation(SRTable.class);
		String tabName = table.name();
		String pkeycond = getPKeyCondition(null);
		if(pkeycond == null) return;
		
		String sql = String.format("DELETE FROM `%s` WHERE %s", tabName, pkeycond);
		MolizhenDBManager.getShared().execute(sql);
	}
	
	/**
	 * Writes every mappable field into the row matching this object's key. Null fields are left
	 * out of the ContentValues, so they keep their stored value instead of becoming NULL. Returns
	 * false when there is no key or nothing to write.
	 */
	public boolean update()
	{
		Class<?> c = getClass();
		if(!c.isAnnotationPresent(SRTable.class)) return false;
		SRTable table = c.getAnnotation(SRTable.class);
		String tabName = table.name();
		String pkeycond = getPKeyCondition(null);
		if(pkeycond == null) return false;
		
		Field fields[] = c.getFields();
		if(fields==null || fields.length<=0) return false;
		
		ContentValues cvs = mapToContentValues();
		if(cvs==null || cvs.size() <= 0) return false;
		
		return MolizhenDBManager.getShared().update(tabName, cvs, pkeycond, null);
	}

	/**
	 * Adds one field to cvs under its column name, with the SRReference name taking priority over
	 * SRField, as in getQueryCols. Auto-increment fields are skipped so the database assigns them.
	 * A reference is stored as the referenced object's key, converted by that key's runtime class.
	 */
	protected void setContentValues(Field f, ContentValues cvs)
	{
		if(isStaticField(f)) return;
		if(f.isAnnotationPresent(SRNotField.class)) return;
		if(f.isAnnotationPresent(SRAutoIncrease.class)) return;
		String colName;
		if(f.isAnnotationPresent(SRReference.class))
			colName = f.getAnnotation(SRReference.class).value();
		else if(f.isAnnotationPresent(SRField.class))
			colName = f.getAnnotation(SRField.class).value();
		else colName = f.getName();
		Object val = null;
		try { val = f.get(this); }
		catch(IllegalArgumentException e) { e.printStackTrace(); }
		catch(IllegalAccessException e) { e.printStackTrace(); }
		if(val == null) return;
		Class<?> t;
		if(f.isAnnotationPresent(SRReference.class))
		{
			val = getPKeyValue(val);
			if(val == null) return;
			t = val.getClass();
		}
		else t = f.getType();
		
		if(t == Date.class)
			cvs.put(colName, date2Str((Date)val));
		else if(t == String.class)
			cvs.put(colName, String.valueOf(val));
		else if(t == Boolean.class)
		{
			Boolean b = (Boolean) val;
			cvs.put(colName, b?1:0); // boolean -> int
		}
		else if(t == Integer.class)
			cvs.put(colName, (Integer)val);
		else if(t == Long.class)
			cvs.put(colName, (Long)val);
		else if(t == Short.class)
			cvs.put(colName, (Short)val);
		else if(t == Float.class)
			cvs.put(colName, (Float)val);
		else if(t == Double.class)
			cvs.put(colName, (Double)val);
		else if(t == Byte.class)
			cvs.put(colName, (Byte) val);
		else if(t == JSONObject.class)
			cvs.put(colName, json2Str((JSONObject) val));
	}
	
	/**
	 * Updates the row when one with this key already exists, and inserts a new row otherwise. The
	 * existence test loads a throwaway instance with a full SELECT.
	 */
	public boolean insertOrUpdate()
	{
		Class<?> c = getClass();
		if(!c.isAnnotationPresent(SRTable.class)) return false;
		SRTable table = c.getAnnotation(SRTable.class);
		// 如果在缓存中能查到就update
		Object pkVal = getPKeyValue(this);
		if(pkVal != null)
		{
			try
			{
				SRObject old = (SRObject)c.newInstance();
				if(old.loadByPrimaryKey(pkVal)) return update();
			}
			catch (InstantiationException e) { e.printStackTrace(); }
			catch (IllegalAccessException e) { e.printStackTrace(); }
		}
		
		String tabName = table.name();
		Field fields[] = c.getFields();
		if(fields==null || fields.length<=0) return false;
		
		ContentValues cvs = mapToContentValues();
		if(cvs==null || cvs.size()<=0) return false;
		
		// If several fields carry SRAutoIncrease, the last one found receives the new id.
		Field f, autoIncField=null;
		for(int i=0;i<fields.length;++i)
		{
			f = fields[i];
			if(f.isAnnotationPresent(SRAutoIncrease.class))
				autoIncField = f;
		}
		long _id = MolizhenDBManager.getShared().insert(tabName, cvs);
		// A negative id is treated as a failed insert, and the auto-increment field is then left
		// untouched.
		if(_id < 0) return false;
		if(autoIncField != null)
		{
			// Writes the returned rowid back into the key field as an Integer or a Long, to match
			// the field's declared type.
			try { autoIncField.set(this, autoIncField.getType() == Integer.class ? (Object) Integer.valueOf((int) _id) : (Object) Long.valueOf(_id)); }
			catch (IllegalArgumentException e) { e.printStackTrace(); }
			catch (IllegalAccessException e) { e.printStackTrace(); }
		}
		return true;
	}
	
	/**
	 * Returns null only when the class lacks SRTable. An empty result means no field had a value,
	 * which callers treat as nothing to write.
	 */
	protected ContentValues mapToContentValues()
	{
		Class<?> c = getClass();
		if(!c.isAnnotationPresent(SRTable.class)) return null;
		
		ContentValues cvs = new ContentValues();
		Field f, fields[] = c.getFields();
		if(fields==null || fields.length<=0) return cvs;
		for(int i=0;i<fields.length;++i)
		{
			f = fields[i];
			setContentValues(f, cvs);
		}
		
		return cvs;
	}
	
	/**
	 * Re-reads this object's row using its current key. Returns false when the key is null or the
	 * row no longer exists.
	 */
	public boolean reload()
	{
		Object pk = getPKeyValue(this);
		if(pk == null) return false;
		return loadByPrimaryKey(pk);
	}
	
	/**
	 * Appends condition, order and pageInfo verbatim after WHERE, ORDER BY and LIMIT, and leaves
	 * out any null or empty part. Example: order "sortLetters,nickpy" and pageInfo "20,10" end the
	 * query with ORDER BY sortLetters,nickpy LIMIT 20,10, which SQLite reads as skipping 20 rows
	 * and taking 10.
	 */
	protected static <T> List<T> listByCondition(Class<T> cls, String condition, String order, String pageInfo)
	{
		List<T> objs=null;
		if(!cls.isAnnotationPresent(SRTable.class)) return objs;
		SRTable table = cls.getAnnotation(SRTable.class);
		String tabName = table.name();

		String cols = getQueryCols(cls);
		if(cols == null) return objs;
		String sql = String.format("SELECT %s FROM `%s`", cols, tabName);
		if(condition != null && !condition.equals("")) sql += " WHERE " + condition;
		// 先排序后分页
		if(order != null && !order.equals("")) sql += " ORDER BY " + order;
		if(pageInfo != null && !pageInfo.equals("")) sql += " LIMIT " + pageInfo;
		
		objs = listByCondition(cls, sql);
		
		return objs;
	}

	/**
	 * Runs a complete SQL statement and builds one instance per row. Returns null only for a class
	 * without SRTable or empty SQL. Otherwise it returns a list, which is empty when no row
	 * matches. If instantiation fails partway through, the rows built so far are still returned.
	 */
	protected static <T> List<T> listByCondition(Class<T> cls, String sql)
	{
		List<T> objs = null;
		if(!cls.isAnnotationPresent(SRTable.class) || TextUtils.isEmpty(sql)) return objs;

		Cursor cursor = MolizhenDBManager.getShared().query(sql);
		objs = new ArrayList<T>();
		if(!cursor.moveToFirst())
		{
			cursor.close();
			return objs;
		}
		try
		{
			T obj = cls.newInstance();
			((SRObject)obj).setByCursor(cursor);
			objs.add(obj);
			while(cursor.moveToNext())
			{
				obj = cls.newInstance();
				((SRObject)obj).setByCursor(cursor);
				objs.add(obj);
			}
		}
		catch(InstantiationException e) { e.printStackTrace(); }
		catch(IllegalAccessException e) { e.printStackTrace(); }
		finally { cursor.close(); }
		return objs;
	}
	
	/**
	 * Returns the first matching row as a new instance and ignores any further rows. Returns null
	 * when nothing matches or the class cannot be instantiated.
	 */
	public static <T> T loadByCondition(Class<T> cls, String condition)
	{
		T obj = null;
		if(!cls.isAnnotationPresent(SRTable.class)) return obj;
		SRTable table = cls.getAnnotation(SRTable.class);
		String tabName = table.name();

		String cols = getQueryCols(cls);
		if(cols == null) return obj;
		String sql = String.format("SELECT %s FROM `%s`", cols, tabName);
		if(condition != null && !condition.equals("")) sql += " WHERE " + condition;

		Cursor cursor = MolizhenDBManager.getShared().query(sql);
		if(!cursor.moveToFirst()) { cursor.close(); return obj; }
		try
		{
			obj = cls.newInstance();
			((SRObject)obj).setByCursor(cursor);
		}
		catch(InstantiationException e) { e.printStackTrace(); obj = null; }
		catch(IllegalAccessException e) { e.printStackTrace(); obj = null; }
		finally { cursor.close(); }
		
		return obj;
	}
	
	public static void removeAll(Class<?> cls)
	{
		if(!cls.isAnnotationPresent(SRTable.class)) return;
		SRTable table = cls.getAnnotation(SRTable.class);
		String tabName = table.name();
		
		String sql = "DELETE FROM "+tabName;
		MolizhenDBManager.getShared().execute(sql);
	}
	
	protected static void removeByCondition(Class<?> cls, String condition)
	{
		if(!cls.isAnnotationPresent(SRTable.class)) return;
		SRTable table = cls.getAnnotation(SRTable.class);
		String tabName = table.name();
		
		String sql = "DELETE FROM "+tabName;
		if(condition != null && !condition.equals("")) sql += " WHERE " + condition;
		MolizhenDBManager.getShared().execute(sql);
	}
	
	/**
	 * Builds a REPLACE statement with values written in as SQL literals for the batch path.
	 * Strings are quoted with single quotes doubled, Bytes are quoted, and other values, including
	 * booleans already turned into 1 or 0, print as they are. Columns and values come from the
	 * same loop, so their order always lines up. REPLACE overwrites any row with the same primary
	 * or unique key, so one statement covers both insert and update.
	 */
	protected String genReplaceSqlString(String tabName)
	{
		ContentValues cvs = mapToContentValues();
		if(cvs==null || cvs.size()<=0) return null;
		String colsStr = "";
		String valsStr = "";
		Set<Map.Entry<String, Object>> valSet = cvs.valueSet();
		for(Map.Entry<String, Object> e : valSet)
		{
			if(!colsStr.equals("")) colsStr += ",";
			colsStr += "`" + e.getKey() + "`";
			if(!valsStr.equals("")) valsStr += ",";
			Object val = e.getValue();
			if(val instanceof String)
			{
				String value = val.toString().replace("'", "''");
				valsStr += "'"+value+"'";
			}
			else if(val instanceof Byte)
				valsStr += "'"+val+"'";
			else valsStr += val;
		}
		return String.format("REPLACE INTO `%s` (%s) VALUES (%s)",tabName,colsStr,valsStr);
	}
	
	public static <T> int getCountOf(Class<T> cls, String condition)
	{
		int count=0;
		if(!cls.isAnnotationPresent(SRTable.class)) return count;
		SRTable table = cls.getAnnotation(SRTable.class);
		String tabName = table.name();
		
		String sql = "SELECT COUNT(1) AS c FROM `"+tabName+"`";
		if(condition != null && !condition.equals(""))
			sql += " WHERE " + condition;
		MolizhenDBManager.createShared(VelnerixApp.getAppContext());
		Cursor cursor = MolizhenDBManager.getShared().query(sql);
		if(!cursor.moveToFirst())
		{
			cursor.close();
			return count;
		}
		// COUNT returns exactly one row, and column 0 of that row holds the count.
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Saves the whole list in one transaction. All statements are built first, and then an
	 * optional DELETE, with beforeClear as its WHERE, runs before every REPLACE. A null list or a
	 * class without SRTable returns false before touching the database. Null elements and objects
	 * with no values are skipped, and any exception rolls everything back and returns false.
	 */
	public static <T> boolean insertOrUpdateList(Class<T> cls, List<T> list, String beforeClear)
	{
		if(null==list) return false;
		if(!cls.isAnnotationPresent(SRTable.class)) return false;
		SRTable table = cls.getAnnotation(SRTable.class);
		String tabName = table.name();
		ArrayList<String> sqlList = new ArrayList<String>();
		for(T o : list)
		{
			SRObject obj = (SRObject) o;
			if(obj == null) continue;
			String sql = obj.genReplaceSqlString(tabName);
			if(sql != null) sqlList.add(sql);
		}
		MolizhenDBManager db = MolizhenDBManager.getShared();
		// Holding the shared manager's monitor keeps other code that synchronizes on it from
		// running between begin and end.
		synchronized(db)
		{
			db.begin();
			try
			{
				if(beforeClear != null && !beforeClear.equals(""))
				{
					String sql = "DELETE FROM "+tabName+" WHERE "+beforeClear;
					// The clear runs inside the transaction, so a later failure also restores the
					// deleted rows.
					db.executeUnlock(sql);
				}
				for(String sql : sqlList) db.executeUnlock(sql);
				db.commit();
			}
			catch(Exception e) { db.rollback(); return false; }
			finally { db.end(); }
		}
		return true;
	}
}
