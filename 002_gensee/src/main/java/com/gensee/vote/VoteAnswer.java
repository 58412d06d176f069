/*
 * Holds one vote answer: its id, text, whether it is correct, whether it was chosen, a result
 * count and the ids of the users who chose it. The constructor starts every field empty, false or
 * zero, so the strings are never null there. equals and cloneData cover the five scalar fields and
 * leave the user array out.
 */
package com.gensee.vote;

public class VoteAnswer {
    private String m_strId;
    private String m_strText;
    private boolean m_bCorrect;
    private boolean m_bChoose;
    private int m_nResultUser;
    public String getM_strId() {
        return m_strId;
    }
    public void setM_strId(String m_strId) {
        this.m_strId = m_strId;
    }
    public String getM_strText() {
        return m_strText;
    }
    public void setM_strText(String m_strText) {
        this.m_strText = m_strText;
    }
    public boolean isM_bCorrect() {
        return m_bCorrect;
    }
    public void setM_bCorrect(boolean m_bCorrect) {
        this.m_bCorrect = m_bCorrect;
    }
    public boolean isM_bChoose() {
        return m_bChoose;
    }
    public void setM_bChoose(boolean m_bChoose) {
        this.m_bChoose = m_bChoose;
    }
    public int getM_nResultUser() {
        return m_nResultUser;
    }
    public void setM_nResultUser(int m_nResultUser) {
        this.m_nResultUser = m_nResultUser;
    }
    public VoteAnswer() {
        m_strId = "";
        m_strText = "";
        m_bCorrect = false;
        m_bChoose = false;
        m_nResultUser = 0;
    }
    public long[] getM_users() {
        return m_users;
    }
    public void setM_users(long[] m_users) {
        this.m_users = m_users;
    }
    /**
     * Starts as an empty array, so getUsersSize returns 0 until users are set.
     */
    private long[] m_users = new long[0];

    public void setArrayUsers(long[] submitUsers) {
        // Keeps the caller's array itself, so later changes to it show here.
        m_users = submitUsers;
    }
    public int getUsersSize() {
        return m_users.length;
    }
    /**
     * The copy keeps the constructor's empty user array; m_users is not carried over.
     */
    public VoteAnswer cloneData() {
        VoteAnswer v = new VoteAnswer();
        v.m_strId = this.m_strId;
        v.m_strText = this.m_strText;
        v.m_bCorrect = this.m_bCorrect;
        v.m_bChoose = this.m_bChoose;
        v.m_nResultUser = this.m_nResultUser;
        return v;

    }
    @Override
    public boolean equals(Object o)
    {
        // Two answers are equal when id, text, both flags and the result count match, whatever
        // their user arrays.
        VoteAnswer v = (VoteAnswer) o;
        if (this.m_strId.equals(v.m_strId) && this.m_strText.equals(v.m_strText)
                && this.m_bCorrect == v.m_bCorrect && this.m_bChoose == v.m_bChoose
                && this.m_nResultUser == v.m_nResultUser) {
            return true;
        }
        return false;
    }


}
