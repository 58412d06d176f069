/*
 * Keeps one process-wide set of room users keyed by user id, guarded by a read-write lock, plus a
 * reference to the local user's own entry. Join, leave and update change the map under the write
 * lock and then call an optional view listener once the lock is released. Readers copy entries
 * into new lists under the read lock, so callers iterate outside it. The local user's entry is the
 * same object stored in the map, so data merged by copyUser shows up in isHost and the other local
 * queries. getSortUserList orders a copy by role, local user, raised hand, attendee kind and then
 * name.
 */
package com.gensee.user;

import com.gensee.routine.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 用户管理
 * 
 */
public class UserManager {

	/**
	 * Guards userMap: the mutators take the write lock, and the list and lookup methods take the
	 * read lock.
	 */
	private ReentrantReadWriteLock userLock = new ReentrantReadWriteLock();
	/**
	 * Keyed by UserInfo.getId(), with initial capacity 8.
	 */
	private HashMap<Long, UserInfo> userMap = new HashMap<Long, UserInfo>(8);

	private UserInfo localInfo;

	private UpdateUserInterface updateUserInterface;

	public interface UpdateUserInterface {
		public void updateUserView();
	}

	/**
	 * Replaces any earlier listener; passing null turns notifications off.
	 */
	public void seUpdateUserInterface(UpdateUserInterface updateUserInterface) {
		this.updateUserInterface = updateUserInterface;
	}

	/**
	 * Each mutator calls this only after releasing the write lock, so the listener runs without
	 * holding it.
	 */
	private void updateUserView() {
		if (updateUserInterface != null) {
			updateUserInterface.updateUserView();
		}
	}

	private static volatile UserManager ins = null;

	private UserManager() {
	}

	/**
	 * Double-checked locking; the volatile field makes the fully built instance visible to threads
	 * that skip the synchronized block.
	 */
	static public UserManager getIns() {
		if (ins == null) {
			synchronized (UserManager.class) {
				if (ins == null) {
					ins = new UserManager();
				}
			}
		}
		return ins;
	}

	/**
	 * A new id stores the given object. A known id copies the new data into the existing object,
	 * so references already held, such as localInfo, stay current. For example, joining id 5 twice
	 * leaves the first object in the map, with the second call's fields copied into it. A null
	 * user returns without notifying.
	 */
	public void userJoin(UserInfo user, long localUserId) {
		if (user == null) {
			return;
		}
		userLock.writeLock().lock();
		try {
			long userId = user.getId();
			UserInfo oldUser = userMap.get(userId);
			// Keeps the local user's own entry, the one in the map, for isHost, isPanlist, isHandUp
			// and getLocalName.
			if (localUserId == userId) {
				localInfo = oldUser == null ? user : oldUser;
			}
			if (oldUser == null) {
				userMap.put(userId, user);
			} else {
				oldUser.copyUser(user);
			}
		} finally {
			userLock.writeLock().unlock();
		}
		updateUserView();
	}

	/**
	 * Removing an unknown id changes nothing, but the listener is still notified.
	 */
	public void userLeave(long userId) {
		userLock.writeLock().lock();
		try {
			userMap.remove(userId);
		} finally {
			userLock.writeLock().unlock();
		}
		updateUserView();
	}

	/**
	 * Only existing entries are merged; an id not in the map is not added, yet the listener is
	 * still called.
	 */
	public void userUpdate(UserInfo user, int updateFlag) {
		userLock.writeLock().lock();
		try {
			UserInfo oldUser = userMap.get(user.getId());
			if (oldUser != null) {
				oldUser.copyUser(user);
			}
		} finally {
			userLock.writeLock().unlock();
		}
		updateUserView();
	}

	/**
	 * Drops hosts and panelists; a user flagged only as presenter stays in the list.
	 */
	public List<UserInfo> getStudentUserList() {
		List<UserInfo> returnList = new ArrayList<UserInfo>();
		userLock.readLock().lock();
		try {
			// HashMap iteration order is undefined; use getSortUserList when order matters.
			Set<Map.Entry<Long, UserInfo>> entries = userMap.entrySet();
			for (Map.Entry<Long, UserInfo> entry : entries) {
				UserInfo user = entry.getValue();
				if (user.IsHost() || user.IsPanelist()) {
					continue;
				}
				returnList.add(user);
			}
		} finally {
			userLock.readLock().unlock();
		}
		return returnList;
	}

	public List<UserInfo> getUserList() {
		List<UserInfo> returnList = new ArrayList<UserInfo>();
		userLock.readLock().lock();
		try {
			Set<Map.Entry<Long, UserInfo>> entries = userMap.entrySet();
			for (Map.Entry<Long, UserInfo> entry : entries) {
				returnList.add(entry.getValue());
			}
		} finally {
			userLock.readLock().unlock();
		}
		return returnList;
	}

	public List<UserInfo> getSortUserList() {
		List<UserInfo> userList = getUserList();
		// Sorts the returned copy, not the map.
		Collections.sort(userList, new ComparatorSortUtil());
		return userList;
	}

	public UserInfo getUserByUserId(long userId) {
		UserInfo user = null;
		userLock.readLock().lock();
		try {
			user = userMap.get(userId);
		} finally {
			userLock.readLock().unlock();
		}
		return user;
	}

	public String getUserNameByUserId(long userId) {
		final UserInfo info = getUserByUserId(userId);
		if (info != null) {
			return info.getName();
		}
		// Unknown ids yield an empty string rather than null.
		return "";
	}

	/**
	 * Unlike the join and leave methods, no listener call follows.
	 */
	public void clear() {
		userLock.writeLock().lock();
		try {
			userMap.clear();
		} finally {
			userLock.writeLock().unlock();
		}
	}

	public UserInfo getMyUserInfo() {
		return localInfo;
	}

	/**
	 * These local queries return false or "" until the local user has joined.
	 */
	public boolean isHost() {
		return localInfo == null ? false : localInfo.IsHost();
	}

	public boolean isPanlist() {
		return localInfo == null ? false : localInfo.IsPanelist();
	}

	public boolean isHandUp() {
		return localInfo == null ? false : localInfo.IsHandup();
	}

	public String getLocalName() {
		return localInfo == null ? "" : localInfo.getName();
	}

	public int getUserCount() {
		int count = 0;
		userLock.writeLock().lock();
		try {
			count = userMap.size();
		} finally {
			userLock.writeLock().unlock();
		}
		return count;
	}

	/**
	 * Orders users by a fixed precedence, where the first rule that tells two users apart decides:
	 * host, presenter, panelist, local user, raised hand, attendee, web attendee, LOD user, then
	 * name. For example, a host against a panelist returns -1 at the first test, while two plain
	 * attendees with one hand raised are separated by the hand-up test.
	 */
	private class ComparatorSortUtil implements Comparator<UserInfo> {
		@Override
		public int compare(UserInfo lhs, UserInfo rhs) {
			if (lhs.IsHost() && !rhs.IsHost()) {
				return -1;
			} else if (rhs.IsHost() && !lhs.IsHost()) {
				return 1;
			} else if (lhs.IsPresentor() && !rhs.IsPresentor()) {
				return -1;
			} else if (rhs.IsPresentor() && !lhs.IsPresentor()) {
				return 1;
			} else if (lhs.IsPanelist() && !rhs.IsPanelist()) {
				return -1;
			} else if (rhs.IsPanelist() && !lhs.IsPanelist()) {
				return 1;
			} else if (localInfo != null && lhs.getId() == localInfo.getId() && rhs.getId() != localInfo.getId()) {
				return -1;
			} else if (localInfo != null && rhs.getId() == localInfo.getId() && lhs.getId() != localInfo.getId()) {
				return 1;
			}

			boolean lIsHandUp = lhs.IsHandup();
			boolean rIsHandUp = rhs.IsHandup();
			if (lIsHandUp != rIsHandUp) {
				if (lIsHandUp) {
					return -1;
				} else if (rIsHandUp) {
					return 1;
				}
			}
			if (lhs.IsAttendee() && !rhs.IsAttendee()) {
				return -1;
			} else if (rhs.IsAttendee() && !lhs.IsAttendee()) {
				return 1;
			} else if (lhs.IsAttendeeWeb() && !rhs.IsAttendeeWeb()) {
				return -1;
			} else if (rhs.IsAttendeeWeb() && !lhs.IsAttendeeWeb()) {
				return 1;
			} else if (lhs.IsLodUser() && !rhs.IsLodUser()) {
				return -1;
			} else if (rhs.IsLodUser() && !lhs.IsLodUser()) {
				return 1;
			} else {
				// Falls back to String.compareTo, which is case-sensitive.
				return lhs.getName().compareTo(rhs.getName());
			}
		}
	}
}
