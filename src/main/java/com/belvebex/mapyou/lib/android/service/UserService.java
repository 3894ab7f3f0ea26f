/*
 * Finds users through a shared BaseDao, either by id or by phone number normalized with
 * removeSpecialCharactersForPhoneNumber. When no user matches a number, it creates and saves one.
 * getInstance creates one instance on first use and returns it afterwards.
 */
package com.belvebex.mapyou.lib.android.service;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.entity.User;

public class UserService {
	private static UserService instance = null;
	private static final BaseDao<User> baseDao = BaseDao.getInstance();
	
	private UserService() {
		
	}
	
	public static UserService getInstance() {
		if(instance == null) {
			instance = new UserService();
		}
		return instance;
	}
	
	/**
	 * Returns null for a null number. Otherwise it returns a saved user whose phoneNumber is the
	 * normalized form, so a repeated call with the same number finds that row instead of creating
	 * a second one.
	 */
	public User getOrCreateUserByPhoneNumber(String phoneNumber) {
		User user = null;
		if(phoneNumber != null) {
			String phoneNumberWithoutSpecialCharacter = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber);
			String whereClause = MapyouAndroidCommonUtils.generatePhoneNumberWhereClauseForDB(
				phoneNumberWithoutSpecialCharacter, "phoneNumber");
			user = baseDao.getSingleObjectFromDB(whereClause, null, User.class);
			if(user == null) {
				user = new User();
				user.phoneNumber = phoneNumberWithoutSpecialCharacter;
				user.save();
			}
		}
		return user;
	}
	
	public User getUserById(Long userId) {
		return baseDao.getSingleObjectById(userId, User.class);
	}
}
