/*
 * Tests the roster kept by UserManager.getIns: joins, updates, leaves and clear, plus how many
 * update notifications fire and the sorted list. Each test clears the manager first because its
 * state carries over from earlier calls. The expected sort order is host, presenter, panelist,
 * then the local user, then raised hands, then attendee, web attendee and LOD, and finally the
 * name.
 */
package com.gensee.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gensee.routine.UserInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    static List<String> names(List<UserInfo> users) {
        List<String> names = new ArrayList<>();
        for (UserInfo user : users) {
            names.add(user.getName());
        }
        return names;
    }

    @Test
    public void rosterFollowsJoinUpdateAndLeaveInItsSortedOrder() {
        UserManager manager = UserManager.getIns();
        manager.clear();
        AtomicInteger updates = new AtomicInteger();
        // Counts each notification the manager sends when the roster changes.
        manager.seUpdateUserInterface(updates::incrementAndGet);
        long me = 7;
        manager.userJoin(new UserInfo(1, "zed", UserInfo.ROLE_ATTENDEE, false), me);
        manager.userJoin(new UserInfo(2, "amy", UserInfo.ROLE_ATTENDEE, false), me);
        manager.userJoin(new UserInfo(3, "lod", UserInfo.ROLE_LOD, false), me);
        manager.userJoin(new UserInfo(4, "web", UserInfo.ROLE_ATTENDEE_WEB, false), me);
        manager.userJoin(new UserInfo(5, "hand", UserInfo.ROLE_LOD, true), me);
        manager.userJoin(new UserInfo(me, "me", UserInfo.ROLE_ATTENDEE, false), me);
        manager.userJoin(new UserInfo(8, "pan", UserInfo.ROLE_PANELIST, false), me);
        manager.userJoin(new UserInfo(9, "pre", UserInfo.ROLE_PRESENTOR, false), me);
        manager.userJoin(new UserInfo(10, "host", UserInfo.ROLE_HOST, false), me);
        // A null join is ignored: there are 9 users and 9 notifications, not 10.
        manager.userJoin(null, me);

        // Trace: host, pre and pan are ordered by role. "me" is the local id 7. "hand" is LOD but
        // has a raised hand, so it ranks above the attendees amy and zed, who are ordered by name.
        // web and then lod come last.
        assertEquals(List.of("host", "pre", "pan", "me", "hand", "amy", "zed", "web", "lod"),
                names(manager.getSortUserList()));
        assertEquals(9, manager.getUserCount());
        assertEquals(9, updates.get());
        // Two of the nine users are not counted in the student list.
        assertEquals(7, manager.getStudentUserList().size());
        assertEquals("lod", manager.getUserNameByUserId(3));
        // An unknown id yields an empty string, not null.
        assertEquals("", manager.getUserNameByUserId(99));
        assertEquals("me", manager.getLocalName());
        assertFalse(manager.isHost() || manager.isPanlist() || manager.isHandUp());

        // an update and a repeated join change the object already handed out
        UserInfo zed = manager.getUserByUserId(1);
        // The update changes the object handed out earlier, so the held reference now has its hand
        // up.
        manager.userUpdate(new UserInfo(1, "zed", UserInfo.ROLE_ATTENDEE, true), 0);
        assertTrue(zed.IsHandup());
        manager.userJoin(new UserInfo(1, "zoe", UserInfo.ROLE_HOST, false), me);
        assertSame(zed, manager.getUserByUserId(1));
        assertTrue(zed.IsHost() && "zoe".equals(zed.getName()));
        // An update for an id not on the roster adds nobody.
        manager.userUpdate(new UserInfo(42, "ghost", UserInfo.ROLE_HOST, false), 0);
        assertEquals(9, manager.getUserCount());
        // the local user joins again, as after a reconnect, and is then updated
        manager.userJoin(new UserInfo(me, "me", UserInfo.ROLE_ATTENDEE, false), me);
        manager.userUpdate(new UserInfo(me, "me", UserInfo.ROLE_PANELIST, true), 0);
        assertTrue(manager.isPanlist() && manager.isHandUp());

        manager.userLeave(1);
        manager.userLeave(10);
        assertEquals(7, manager.getUserCount());
        assertEquals("", manager.getUserNameByUserId(1));
        // Each of the seven calls after the first nine joins notifies once, including the update
        // for the unknown id 42: 9 + 7 = 16.
        assertEquals(16, updates.get());
        manager.clear();
        assertEquals(0, manager.getUserList().size());
    }

    @Test
    public void largeMixedRosterSortsByRoleLocalHandThenName() {
        UserManager manager = UserManager.getIns();
        manager.clear();
        int[] roles = {UserInfo.ROLE_ATTENDEE, UserInfo.ROLE_LOD, UserInfo.ROLE_HOST,
                UserInfo.ROLE_ATTENDEE_WEB, UserInfo.ROLE_PANELIST, UserInfo.ROLE_PRESENTOR};
        long me = 5;
        for (int i = 0; i < 60; i++) {
            // Roles cycle with i % 6 and every fourth user has a hand up. Because 37 and 100 share
            // no factor, i*37 % 100 gives 60 distinct names, so no two keys are equal.
            manager.userJoin(new UserInfo(i, "u" + (i * 37 % 100), roles[i % 6], i % 4 == 0), me);
        }

        List<UserInfo> sorted = manager.getSortUserList();
        assertEquals(60, sorted.size());
        for (int i = 1; i < sorted.size(); i++) {
            String before = sortKey(sorted.get(i - 1), me);
            String after = sortKey(sorted.get(i), me);
            // A strict less-than, so two equal keys would fail the test.
            assertTrue(before + " before " + after, before.compareTo(after) < 0);
        }
        manager.clear();
    }

    /** One character per rule, in the rule order, '0' where the user has the trait, then the name. */
    static String sortKey(UserInfo user, long me) {
        boolean[] traits = {user.IsHost(), user.IsPresentor(), user.IsPanelist(), user.getId() == me,
                user.IsHandup(), user.IsAttendee(), user.IsAttendeeWeb(), user.IsLodUser()};
        StringBuilder key = new StringBuilder();
        for (boolean trait : traits) {
            key.append(trait ? '0' : '1');
        }
        return key.append(user.getName()).toString();
    }
}
