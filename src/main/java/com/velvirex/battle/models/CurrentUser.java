package com.velvirex.battle.models;

/** The logged-in member, as UserLocalStore reads it back. */
public class CurrentUser {

    private final String memberid;

    public CurrentUser(String memberid) {
        this.memberid = memberid;
    }

    public String getMemberid() {
        return memberid;
    }
}
