/*
 * Checks that VoteAnswer.cloneData copies the answer's id, text, flags and result count but leaves
 * its user array empty. Equality ignores the users but does compare the result count and the
 * chosen flag.
 */
package com.gensee.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class VoteAnswerTest {

    @Test
    public void cloneKeepsTheAnswerButNotItsUsersAndEqualsIgnoresUsers() {
        VoteAnswer answer = new VoteAnswer();
        answer.setM_strId("a1");
        answer.setM_strText("yes");
        answer.setM_bCorrect(true);
        answer.setM_bChoose(true);
        answer.setM_nResultUser(3);
        answer.setArrayUsers(new long[] {1, 2, 3});

        // The copy equals the original even though it has no users.
        VoteAnswer copy = answer.cloneData();
        assertEquals(answer, copy);
        assertEquals(0, copy.getUsersSize());
        assertEquals("yes", copy.getM_strText());

        // A different result count alone is enough to make the two unequal.
        copy.setM_nResultUser(4);
        assertNotEquals(answer, copy);
        copy.setM_nResultUser(3);
        // Once the count matches again, a different chosen flag is also enough to make them
        // unequal.
        copy.setM_bChoose(false);
        assertNotEquals(answer, copy);
    }
}
