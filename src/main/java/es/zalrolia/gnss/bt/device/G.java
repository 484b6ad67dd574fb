/*
 * Holds a single public constant string, TAG, and no other members.
 */
package es.zalrolia.gnss.bt.device;

public class G {

    public static final String TAG = "GNSS";

}
