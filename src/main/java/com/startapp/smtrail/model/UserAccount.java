/*
 * Holds an account id and an is_first_time integer, set by the constructor and read through
 * getters.
 */
package com.startapp.smtrail.model;

public class UserAccount {
    int id;
    int is_first_time;
    public UserAccount(int  id, int is_first_time){
        this.id = id;
        this.is_first_time = is_first_time;
    }
    public int getId(){return id;}
    public int getIsFirstTime(){return is_first_time;}
}
