/*
 * Holds one profile type id, set once through the constructor.
 */
package com.startapp.smtrail.model;

public class UserProfile {
    int id_type_profile;
    public UserProfile(int id_type_profile){
        this.id_type_profile = id_type_profile;
    }
}
