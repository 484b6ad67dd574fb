/*
 * Carries one route record: descriptive texts, numeric category ids paired with their display
 * strings, a gpx string, distance and zone, plus a download flag, an ownership flag, an optional
 * SMTTrail and a set of waypoints. The large constructor fills every field except those four
 * runtime items, which callers attach later through setters. Identity rests on the id alone, so
 * two instances with different titles but the same id compare equal and hash alike, which lets
 * sets and maps keep one entry per id. Attaching a trail copies the current title into it, and
 * LogTrack writes most fields to the Android debug log.
 */
package com.startapp.smtrail.model;

import android.util.Log;

import com.startapp.smtrail.core.SMTTrail;

import java.util.Objects;
import java.util.Set;

import org.caltelin.gpx.beans.Waypoint;

public class MTrack {
    /**
     * Sole basis of equals and hashCode; held as a long although setId accepts only an int, which
     * widens without loss.
     */
    long id;
    String title;
    /**
     * Read and written through getDescription and setDescription, whose names differ from this
     * field's spelling.
     */
    String descripcion;
    String gpx;
    int zone;
    int distance;
    String difficulty;
    int id_style;
    int id_environment;
    int id_type;
    int id_mide_sensorial;
    int id_mide_physical;
    int id_entity;
    String string_mide_physical;
    String string_mide_sensorial;
    String string_mide_orientation;
    String string_mide_efford;
    String string_mide_difficult;
    String string_mide_severity;
    int id_mide_orientation;
    int id_mide_efford;
    int id_mide_difficult;
    int id_mide_severity;
    String zone_name;
    String string_route_type;
    String string_route_style;
    String string_route_environmet;
    /**
     * Boxed, so it stays null until setStateDownloaded or setIs_downloaded runs; the constructor
     * never assigns it.
     */
    Boolean is_downloaded;
    String route_movilitydesc;
    String route_sensorialdesc;
    String route_hearingdesc;
    String route_cognitivedesc;
    String route_image;
    /**
     * Public as well as settable through setTrail; assigning the field directly skips the title
     * copy that setTrail performs.
     */
    public SMTTrail trail;
    /**
     * Stored as the reference passed in, so getWaypoints hands back that same Set and changes made
     * through any holder are seen by all.
     */
    private Set<Waypoint> waypoints;
    /**
     * Defaults to false because the constructor never sets it; only setMine changes it.
     */
    private boolean mine;
    int id_mide_elders;
    String string_mide_elders;

    /**
     * Parameter order does not follow field order: the four numeric ids for orientation, efford,
     * difficult and severity come before the string labels, and for the elders pair the string
     * precedes the id. Neighbouring parameters of the same type can therefore be swapped without a
     * compile error; for example, exchanging string_route_type and string_route_style still
     * compiles.
     */
    public MTrack(long id,String title, String descripcion, String gpx, int zone,int distance, String difficulty, int id_style,
                  int id_environment, int id_type, int id_mide_sensorial, int id_mide_physical,
                  int id_entity, int id_mide_orientation, int id_mide_efford,int id_mide_difficult,
                  int id_mide_severity, String string_mide_physical, String string_mide_sensorial,
                  String string_mide_orientation, String string_mide_efford, String string_mide_difficult,
                  String string_mide_severity, String string_route_type, String string_route_style,
                  String string_route_environmet,String zone_name, String route_movilitydesc, String route_sensorialdesc,
                  String route_hearingdesc, String route_cognitivedesc, String route_image, String string_mide_elders, int id_mide_elders){
        this.id = id;
        this.title = title;
        this.descripcion = descripcion;
        this.gpx = gpx;
        this.zone = zone;
        this.distance = distance;
        this.difficulty = difficulty;
        this.id_style = id_style;
        this.id_environment =  id_environment;
        this.id_type = id_type;
        this.id_mide_sensorial = id_mide_sensorial;
        this.id_mide_physical = id_mide_physical;
        this.id_entity = id_entity;
        this.string_mide_physical = string_mide_physical;
        this.string_mide_sensorial = string_mide_sensorial;
        this.string_mide_orientation = string_mide_orientation;
        this.string_mide_efford = string_mide_efford;
        this.string_mide_difficult = string_mide_difficult;
        this.string_mide_severity = string_mide_severity;
        this.id_mide_orientation = id_mide_orientation;
        this.id_mide_efford = id_mide_efford;
        this.id_mide_difficult = id_mide_difficult;
        this.id_mide_severity = id_mide_severity;
        this.zone_name = zone_name;
        this.string_route_type = string_route_type;
        this.string_route_style = string_route_style;
        this.string_route_environmet = string_route_environmet;
        this.route_movilitydesc = route_movilitydesc;
        this.route_sensorialdesc = route_sensorialdesc;
        this.route_hearingdesc = route_hearingdesc;
        this.route_cognitivedesc = route_cognitivedesc;
        this.route_image = route_image;
        this.id_mide_elders = id_mide_elders;
        this.string_mide_elders = string_mide_elders;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals an MTrack even
     * with the same id; every field other than id is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MTrack mTrack = (MTrack) o;
        return id == mTrack.id;
    }

    @Override
    public int hashCode() {
        // Hashes the boxed id only, matching equals; changing the id through setId while the
        // object is a HashSet element or HashMap key leaves it filed under its old hash.
        return Objects.hash(this.id);
    }

    /**
     * Does the same assignment as setIs_downloaded; either may be used.
     */
    public void setStateDownloaded(Boolean state){is_downloaded = state;}

    /**
     * Returns the boxed flag, so unboxing the result into a boolean throws NullPointerException
     * while no setter has run yet.
     */
    public Boolean isDownloaded(){ return is_downloaded;}

    public void setIs_downloaded(Boolean isDownloaded){ this.is_downloaded = isDownloaded;}
    public void setId(int id){ this.id = id;}
    public void setTitle(String title){ this.title = title;}
    public void setDescription(String description){ this.descripcion = description;}
    public void setGpx(String gpx){ this.gpx = gpx;}
    public void setZone(int zone){ this.zone = zone;}
    public void setDistance(int distance) { this.distance = distance;}
    public void setDifficulty(String difficulty){ this.difficulty = difficulty;}
    public void setId_style(int id_style){this.id_style = id_style;}
    public void setId_environment(int id_environment){ this.id_environment = id_environment;}
    public void setId_type(int id_type){this.id_type = id_type;}
    public void setId_mide_sensorial(int id_mide_sensorial){this.id_mide_sensorial=id_mide_sensorial;}
    public void setId_mide_physical(int id_mide_physical){ this.id_mide_physical = id_mide_physical;}
    public void setId_mide_elders(int id_mide_elders){this.id_mide_elders=id_mide_elders;}
    public void setString_mide_elders(String string_mide_elders){this.string_mide_elders=string_mide_elders;}
    /**
     * Copies the current title into the trail's name, so the title must be set first: a later
     * setTitle does not reach an already attached trail. Passing null detaches the trail and skips
     * the name copy.
     */
    public void setTrail(SMTTrail trail) {
        this.trail = trail;
        if (trail != null) {
            trail.setName(title);
        }
    }
    public void setId_entity(int id_entity){ this.id_entity = id_entity; }
    public int getId_entity(){ return id_entity;}
    public void setWaypoints(Set<Waypoint> waypoints){this.waypoints = waypoints;}
    public String getDifficulty(){return difficulty;}
    public long getId(){return id;}
    public String getTitle(){return title;}
    public String getDescription(){return descripcion;}
    public String getGpx(){return gpx;}
    public int getZone(){return zone;}
    public int getDistance() {return distance;}
    public int getId_style(){return id_style;}
    public int getId_environment(){return id_environment;}
    public int getId_type(){return id_type;}
    public int getId_mide_sensorial(){return id_mide_sensorial;}
    public int getId_mide_physical(){return id_mide_physical;}
    public int getId_mide_elders(){return id_mide_elders;}
    public SMTTrail getTrail(){return trail;}
    public Set<Waypoint>getWaypoints(){return waypoints;}
    public int getId_mide_orientation(){return id_mide_orientation;}
    public int getId_mide_efford(){return id_mide_efford;}
    public int getId_mide_difficult(){return id_mide_difficult;}
    public int getId_mide_severity(){return id_mide_severity;}
    public String getString_mide_physical(){return string_mide_physical;}
    public String getString_mide_sensorial(){return string_mide_sensorial;}
    public String getString_mide_elders(){return string_mide_elders;}
    public String getString_mide_orientation(){return string_mide_orientation;}
    public String getString_mide_efford(){return string_mide_efford;}
    public String getString_mide_difficult(){return string_mide_difficult;}
    public String getString_mide_severity(){return string_mide_severity;}
    public String getString_route_type(){return string_route_type;}
    public String getString_route_style(){return string_route_style;}
    public String getString_route_environmet(){return string_route_environmet;}
    public String getZone_name(){return zone_name;}
    public String getRoute_movilitydesc(){return route_movilitydesc;}
    public String getRoute_sensorialdesc(){return route_sensorialdesc;}
    public String getRoute_hearingdesc(){return route_hearingdesc;}
    public String getRoute_cognitivedesc(){return route_cognitivedesc;}
    public String getRoute_image(){return  route_image;}
    public boolean isMine() {return mine;}
    public void setMine(boolean mine) {this.mine = mine;}

    /**
     * Writes one debug line under the fixed log tag SMTrail, with the tag argument prefixed to the
     * message; trail, waypoints, mine and the two elders fields are left out. For example,
     * LogTrack("load") starts the message with load, two spaces, then MTrack saved.
     */
    public void LogTrack(String tag){
        Log.d("SMTrail",tag+"  MTrack saved: id: " + id +" | title: " + title + " | isDonwloaded: " + is_downloaded + " | description: " + descripcion + " | gpx: " + gpx
        + " | difficulty: " + difficulty + " | distance: " + distance + " | zone_id: " + zone + " | id_style: " + id_style + " | id_type: " + id_type + " | id_environment: " + id_environment + " | id_mide_sensorial: "
        + id_mide_sensorial + " | id_mide_physical: " +id_mide_physical + " | id_entity: " + id_entity + " | id_mide_orientation: " + id_mide_orientation
        + " | id_mide_efford: " + id_mide_efford + " | id_mide_difficult: " + id_mide_difficult + " | id_mide_severity: " + id_mide_severity +
        " | zone_name: " + zone_name + " | string_route_type: " + string_route_type + " | string_route_style: " + string_route_style + " | string_route_environmet: "
        + string_route_environmet +" | string_mide_physical: " + string_mide_physical + " | string_mide_sensorial: " + string_mide_sensorial+" | string_mide_orientation: "
        + string_mide_orientation +" | string_mide_efford: " + string_mide_efford + " | string_mide_difficult: " + string_mide_difficult +  " | string_mide_severity: "
        + string_mide_severity +  " | route_movilitydesc: " + route_movilitydesc + " | route_sensorialdesc: " + route_sensorialdesc + " | route_hearingdesc: " + route_hearingdesc +
        " | route_cognitivedesc: " + route_cognitivedesc + " | route_image: " + route_image);
    }
}
