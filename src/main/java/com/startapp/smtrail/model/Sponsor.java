/*
 * Sponsor entity record that Android can pass between components as a Parcelable. Either the full
 * constructor or the id-and-name constructor builds it, writeToParcel flattens it, and CREATOR
 * rebuilds it through the Parcel constructor. Writing and reading must use the same order: one
 * int, then nine strings.
 */
package com.startapp.smtrail.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Sponsor implements Parcelable {
    int id;
    String entity_name;
    String entity_banner;
    String entity_logo;
    String entity_description;
    String entity_web;
    String entity_facebook;
    String entity_twitter;
    String entity_youtube;
    String entity_anagram;

    /**
     * Leaves the other eight strings null; they still parcel, because Parcel writes and reads null
     * strings.
     */
    public Sponsor(int id, String entity_name){
        this.id = id;
        this.entity_name = entity_name;
    }

    public Sponsor (int id, String entity_name, String entity_banner, String entity_logo, String entity_description,
                    String entity_web,String entity_facebook, String entity_twitter ,String entity_youtube,String entity_anagram) {
        this.id = id;
        this.entity_name = entity_name;
        this.entity_banner = entity_banner;
        this.entity_logo = entity_logo;
        this.entity_description = entity_description;
        this.entity_web = entity_web;
        this.entity_facebook = entity_facebook;
        this.entity_twitter = entity_twitter;
        this.entity_youtube = entity_youtube;
        this.entity_anagram = entity_anagram;
    }
    public int getId(){return id;}
    public String getEntity_name(){return entity_name;}
    public  String getEntity_banner(){return entity_banner;}
    public String getEntity_logo(){return entity_logo;}
    public String getEntity_description(){return entity_description;}
    public String getEntity_web(){return entity_web;}
    public String getEntity_facebook(){return entity_facebook;}
    public String getEntity_twitter(){return entity_twitter;}
    public String getEntity_youtube(){return entity_youtube;}
    public String getEntity_anagram(){return entity_anagram;}

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: id first, then the nine strings in field order. The
        // Parcel constructor must read them in exactly this sequence, otherwise values land in the
        // wrong fields.
        dest.writeInt(id);
        dest.writeString(entity_name);
        dest.writeString(entity_banner);
        dest.writeString(entity_logo);
        dest.writeString(entity_description);
        dest.writeString(entity_web);
        dest.writeString(entity_facebook);
        dest.writeString(entity_twitter);
        dest.writeString(entity_youtube);
        dest.writeString(entity_anagram);
    }

    /**
     * Android looks up this static field by name to unmarshal Sponsor objects, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Sponsor> CREATOR = new Parcelable.Creator<Sponsor>() {
        @Override
        public Sponsor createFromParcel(Parcel source) {
            return new Sponsor(source);
        }

        @Override
        public Sponsor[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects.
            return new Sponsor[size];
        }
    };

    /**
     * Reads fields in the sequence writeToParcel wrote them; a new field has to be added at the
     * same position in both methods.
     */
    public Sponsor(Parcel parcel){
        id = parcel.readInt();
        entity_name = parcel.readString();
        entity_banner = parcel.readString();
        entity_logo = parcel.readString();
        entity_description = parcel.readString();
        entity_web = parcel.readString();
        entity_facebook = parcel.readString();
        entity_twitter = parcel.readString();
        entity_youtube = parcel.readString();
        entity_anagram = parcel.readString();
    }
}
