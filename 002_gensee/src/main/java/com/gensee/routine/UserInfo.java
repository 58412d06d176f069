package com.gensee.routine;

/**
 * A user of the room as the engine reports it: id, name, role bits and the raised hand.
 */
public class UserInfo {

	public static final int ROLE_HOST = 1;
	public static final int ROLE_PRESENTOR = 2;
	public static final int ROLE_PANELIST = 4;
	public static final int ROLE_ATTENDEE = 8;
	public static final int ROLE_ATTENDEE_WEB = 16;
	public static final int ROLE_LOD = 32;

	private long id;
	private String name;
	private int role;
	private boolean handup;

	public UserInfo(long id, String name, int role, boolean handup) {
		this.id = id;
		this.name = name;
		this.role = role;
		this.handup = handup;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean IsHost() {
		return (role & ROLE_HOST) != 0;
	}

	public boolean IsPresentor() {
		return (role & ROLE_PRESENTOR) != 0;
	}

	public boolean IsPanelist() {
		return (role & ROLE_PANELIST) != 0;
	}

	public boolean IsAttendee() {
		return (role & ROLE_ATTENDEE) != 0;
	}

	public boolean IsAttendeeWeb() {
		return (role & ROLE_ATTENDEE_WEB) != 0;
	}

	public boolean IsLodUser() {
		return (role & ROLE_LOD) != 0;
	}

	public boolean IsHandup() {
		return handup;
	}

	/**
	 * Takes over another object's state, so references already handed out stay current.
	 */
	public void copyUser(UserInfo user) {
		id = user.id;
		name = user.name;
		role = user.role;
		handup = user.handup;
	}
}
