/*
 * Runs ActiveAndroid select queries through one lazily created shared instance; callers pass raw
 * SQL where and order-by fragments plus the model class, and get back either the first match or
 * the whole list.
 */
package com.belvebex.mapyou.lib.android.dao;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.util.List;

public class BaseDao<T extends Model> {

	private static BaseDao instance;
	private BaseDao(){}
	
	@SuppressWarnings("unchecked")
	public static BaseDao getInstance(){
		if(instance == null){
			instance = new BaseDao();
		}
		return instance;
	}
	
    public T getSingleObjectFromDB(String where, String orderBy, Class<T> clazz){
    	return new Select().from(clazz).where(where).orderBy(orderBy).executeSingle();
    }
	
    public List<T> getMultipleObjectsFromDB(String where, String orderBy, Class<T> clazz){
    	return new Select().from(clazz).where(where).orderBy(orderBy).execute();
    }
	
    public T getSingleObjectById(Long id, Class<T> clazz){
    	// The id is concatenated into the clause, so id 7 queries "Id=7".
    	return getSingleObjectFromDB("Id=" + id, null, clazz);
    }

}
