/*
 * Loads a fixed set of direction cue samples into one shared SoundPool, starts a TextToSpeech
 * engine, and turns a relative angle into a left, right or central cue or a spoken turn-back
 * message. load must run before any other method, because play, play2 and the next-point methods
 * use the pool and sound arrays it fills, and calling them earlier throws a NullPointerException.
 * play uses coarse bands and play2 uses 15-degree bands. Both pick the sample set from SMTApp
 * settings and share one turn-back timer, and both hand the message to speak.
 */
package com.startapp.smtrail;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class SMTSounds {
    public enum TypeWaypoint {DISTANCE, NEXT, SOUND}
    public enum SoundsTypeRegular {SOUNDS_TYPE_BELL, SOUNDS_TYPE_CLEF, SOUNDS_TYPE_CUE, SOUNDS_TYPE_HAPTIC, SOUNDS_TYPE_MUTE, SOUNDS_TYPE_CASTANET}
    /**
     * Only used for the centre band: DIFFERENT plays index 13, SAME plays index 0, and NONE plays
     * nothing.
     */
    public enum SoundsTypeCentral {SOUNDS_CENTRAL_SAME, SOUNDS_CENTRAL_DIFFERENT, SOUNDS_CENTRAL_NONE}

    /**
     * Each array holds 14 SoundPool sound IDs in one layout: index 0 is the centro file, odd
     * indices 1 to 11 are the files ending in l (15l up to 90l), even indices 2 to 12 are the
     * matching files ending in r, and 13 is a centro_2 file.
     */
    private static int[] sounds_type_bell = null;
    private static int[] sounds_type_clef = null;
    private static int[] sounds_type_cue = null;
    private static int[] sounds_type_haptic = null;
    private static int[] sounds_type_castanet = null;
    /**
     * Set by load; any of them can be passed to playNextPointSound.
     */
    public static int nextPoiSound, nextWaypointSound, nextMypointSound;
    private static int nextPoint;
    private static SoundPool pool;
    private static TextToSpeech tts;

    /**
     * Time in milliseconds of the last spoken turn-back, with 0 meaning none yet. play and play2
     * share it, so a message from either one silences both for 15 seconds.
     */
    private static long lastTurnBack = 0;
    private static String string_turn_back;

    public static void load(Context context) {
        // Up to four samples can sound at once; each array below keeps only IDs, and the audio
        // stays in the pool.
        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        sounds_type_bell = new int[14];
        sounds_type_clef = new int[14];
        sounds_type_cue = new int[14];
        sounds_type_haptic = new int[14];
        sounds_type_castanet = new int[14];

        // Read once here, so play and play2 can speak it without a Context.
        string_turn_back = context.getString(R.string.string_turn_back);

        // SOUNDS_TYPE_BELL
        sounds_type_bell[0] = pool.load(context, R.raw.campana_centro,   1);
        sounds_type_bell[1] = pool.load(context, R.raw.campana_15l,   1);
        sounds_type_bell[2] = pool.load(context, R.raw.campana_15r,   1);
        sounds_type_bell[3] = pool.load(context, R.raw.campana_30l,   1);
        sounds_type_bell[4] = pool.load(context, R.raw.campana_30r,   1);
        sounds_type_bell[5] = pool.load(context, R.raw.campana_45l,   1);
        sounds_type_bell[6] = pool.load(context, R.raw.campana_45r,   1);
        sounds_type_bell[7] = pool.load(context, R.raw.campana_60l,   1);
        sounds_type_bell[8] = pool.load(context, R.raw.campana_60r,   1);
        sounds_type_bell[9] = pool.load(context, R.raw.campana_75l,   1);
        sounds_type_bell[10] = pool.load(context, R.raw.campana_75r,   1);
        sounds_type_bell[11] = pool.load(context, R.raw.campana_90l,   1);
        sounds_type_bell[12] = pool.load(context, R.raw.campana_90r,   1);
        sounds_type_bell[13] = pool.load(context, R.raw.campana_centro_2,   1);

        // SOUNDS_TYPE_CLEF
        sounds_type_clef[0] = pool.load(context, R.raw.clave_centro,   1);
        sounds_type_clef[1] = pool.load(context, R.raw.clave_15l,   1);
        sounds_type_clef[2] = pool.load(context, R.raw.clave_15r,   1);
        sounds_type_clef[3] = pool.load(context, R.raw.clave_30l,   1);
        sounds_type_clef[4] = pool.load(context, R.raw.clave_30r,   1);
        sounds_type_clef[5] = pool.load(context, R.raw.clave_45l,   1);
        sounds_type_clef[6] = pool.load(context, R.raw.clave_45r,   1);
        sounds_type_clef[7] = pool.load(context, R.raw.clave_60l,   1);
        sounds_type_clef[8] = pool.load(context, R.raw.clave_60r,   1);
        sounds_type_clef[9] = pool.load(context, R.raw.clave_75l,   1);
        sounds_type_clef[10] = pool.load(context, R.raw.clave_75r,   1);
        sounds_type_clef[11] = pool.load(context, R.raw.clave_90l,   1);
        sounds_type_clef[12] = pool.load(context, R.raw.clave_90r,   1);
        sounds_type_clef[13] = pool.load(context, R.raw.clave_centro_2,   1);

        // SOUNDS_TYPE_CUE
        sounds_type_cue[0] = pool.load(context, R.raw.marimba_centro,   1);
        sounds_type_cue[1] = pool.load(context, R.raw.marimba_15l,   1);
        sounds_type_cue[2] = pool.load(context, R.raw.marimba_15r,   1);
        sounds_type_cue[3] = pool.load(context, R.raw.marimba_30l,   1);
        sounds_type_cue[4] = pool.load(context, R.raw.marimba_30r,   1);
        sounds_type_cue[5] = pool.load(context, R.raw.marimba_45l,   1);
        sounds_type_cue[6] = pool.load(context, R.raw.marimba_45r,   1);
        sounds_type_cue[7] = pool.load(context, R.raw.marimba_60l,   1);
        sounds_type_cue[8] = pool.load(context, R.raw.marimba_60r,   1);
        sounds_type_cue[9] = pool.load(context, R.raw.marimba_75l,   1);
        sounds_type_cue[10] = pool.load(context, R.raw.marimba_75r,   1);
        sounds_type_cue[11] = pool.load(context, R.raw.marimba_90l,   1);
        sounds_type_cue[12] = pool.load(context, R.raw.marimba_90r,   1);
        sounds_type_cue[13] = pool.load(context, R.raw.clave_centro_2,   1);

        // SOUNDS_TYPE_HAPTIC
        sounds_type_haptic[0] = pool.load(context, R.raw.haptico_centro,   1);
        sounds_type_haptic[1] = pool.load(context, R.raw.haptico_15l,   1);
        sounds_type_haptic[2] = pool.load(context, R.raw.haptico_15r,   1);
        sounds_type_haptic[3] = pool.load(context, R.raw.haptico_30l,   1);
        sounds_type_haptic[4] = pool.load(context, R.raw.haptico_30r,   1);
        sounds_type_haptic[5] = pool.load(context, R.raw.haptico_45l,   1);
        sounds_type_haptic[6] = pool.load(context, R.raw.haptico_45r,   1);
        sounds_type_haptic[7] = pool.load(context, R.raw.haptico_60l,   1);
        sounds_type_haptic[8] = pool.load(context, R.raw.haptico_60r,   1);
        sounds_type_haptic[9] = pool.load(context, R.raw.haptico_75l,   1);
        sounds_type_haptic[10] = pool.load(context, R.raw.haptico_75r,   1);
        sounds_type_haptic[11] = pool.load(context, R.raw.haptico_90l,   1);
        sounds_type_haptic[12] = pool.load(context, R.raw.haptico_90r,   1);
        sounds_type_haptic[13] = pool.load(context, R.raw.haptico_centro_2,   1);

        // SOUNDS_TYPE_CASTANET
        sounds_type_castanet[0] = pool.load(context, R.raw.castanet_centro,   1);
        sounds_type_castanet[1] = pool.load(context, R.raw.castanet_15l,   1);
        sounds_type_castanet[2] = pool.load(context, R.raw.castanet_15r,   1);
        sounds_type_castanet[3] = pool.load(context, R.raw.castanet_30l,   1);
        sounds_type_castanet[4] = pool.load(context, R.raw.castanet_30r,   1);
        sounds_type_castanet[5] = pool.load(context, R.raw.castanet_45l,   1);
        sounds_type_castanet[6] = pool.load(context, R.raw.castanet_45r,   1);
        sounds_type_castanet[7] = pool.load(context, R.raw.castanet_60l,   1);
        sounds_type_castanet[8] = pool.load(context, R.raw.castanet_60r,   1);
        sounds_type_castanet[9] = pool.load(context, R.raw.castanet_75l,   1);
        sounds_type_castanet[10] = pool.load(context, R.raw.castanet_75r,   1);
        sounds_type_castanet[11] = pool.load(context, R.raw.castanet_90l,   1);
        sounds_type_castanet[12] = pool.load(context, R.raw.castanet_90r,   1);
        sounds_type_castanet[13] = pool.load(context, R.raw.castanet_centro_2,   1);

        nextPoint = pool.load(context, R.raw.next_point,   1);
        nextWaypointSound = pool.load(context, R.raw.next_waypoint_sound,   1);
        nextPoiSound = pool.load(context, R.raw.next_poi_sound,   1);
        nextMypointSound = pool.load(context, R.raw.next_mypoint_sound,   1);

        // The engine starts asynchronously. The listener only logs the result, so a failed start
        // leaves tts non-null and is not reported any other way.
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                Log.d("Geko", "TTS loaded");
            } else {
                Log.d("Geko", "TTS error");
            }
        });
    }

    /**
     * Negates the angle and then picks a band, so positive input lands on the r entries and
     * negative input on the l entries. For example, play(-30) becomes 30, falls in [10,45) and
     * plays sounds[3] (30l), while play(20) becomes -20 and plays sounds[4] (30r). Only the 30, 60
     * and 90 samples are used on each side. Values of 225 or more on either side play nothing.
     */
    public static void play(float angle) {
        long now = System.currentTimeMillis();
        int[] sounds;
        // Any other setting, such as SOUNDS_TYPE_MUTE, reaches default and returns without sound.
        switch (SMTApp.settings.getSettingsSoundsSound()) {
            case SOUNDS_TYPE_BELL:
                sounds = sounds_type_bell;
                break;
            case SOUNDS_TYPE_CLEF:
                sounds = sounds_type_clef;
                break;
            case SOUNDS_TYPE_CUE:
                sounds = sounds_type_cue;
                break;
            case SOUNDS_TYPE_HAPTIC:
                sounds = sounds_type_haptic;
                break;
            case SOUNDS_TYPE_CASTANET:
                sounds = sounds_type_castanet;
                break;
            default: return;
        }
        angle = -angle;
        // The centre band is open at both ends, so exactly 10 or -10 falls into the first side
        // band.
        if (angle < 10 && angle > -10) {
            SoundsTypeCentral sc = SMTApp.settings.getSoundsCentral();
            if (sc == SoundsTypeCentral.SOUNDS_CENTRAL_DIFFERENT) {
                pool.play(sounds[13],1,1,0,0,1);
            } else if (sc == SoundsTypeCentral.SOUNDS_CENTRAL_SAME){
                pool.play(sounds[0],1,1,0,0,1);
            }
        } else if (angle < 45 && angle >= 10) {
            pool.play(sounds[3],1,1,0,0,1);
        } else if (angle < 75 && angle >= 45) {
            pool.play(sounds[7],1,1,0,0,1);
        } else if (angle < 135 && angle >= 75) {
            pool.play(sounds[11],1,1,0,0,1);
        } else if (angle < 225 && angle >= 135) {
            // Throttles speech to once per 15 seconds. With lastTurnBack at 10000 and now at
            // 20000, the gap of 10000 is under 15000, so nothing is said.
            if (lastTurnBack == 0 || now - lastTurnBack >= 15000) {
                lastTurnBack = now;
                speak(string_turn_back);
            }
        } else if (angle <= -10 && angle > -45) {
            pool.play(sounds[4],1,1,0,0,1);
        } else if (angle <= -45 && angle > -75) {
            pool.play(sounds[8],1,1,0,0,1);
        } else if (angle <= -75 && angle > -135) {
            pool.play(sounds[12],1,1,0,0,1);
        } else if (angle <= -135 && angle > -225) {
            if (lastTurnBack == 0 || now - lastTurnBack >= 15000) {
                lastTurnBack = now;
                speak(string_turn_back);
            }
        }
    }

    /**
     * Uses 15-degree bands centred on multiples of 15. For example, play2(-40) becomes 40, falls
     * in [37.5,52.5) and plays sounds[5] (45l). Unlike play, the outer side bands run to 135
     * inclusive, and anything beyond ±135 triggers turn-back with no upper limit.
     */
    public static void play2(float angle) {
        long now = System.currentTimeMillis();
        int[] sounds;
        switch (SMTApp.settings.getSettingsSoundsSound()) {
            case SOUNDS_TYPE_BELL:
                sounds = sounds_type_bell;
                break;
            case SOUNDS_TYPE_CLEF:
                sounds = sounds_type_clef;
                break;
            case SOUNDS_TYPE_CUE:
                sounds = sounds_type_cue;
                break;
            case SOUNDS_TYPE_HAPTIC:
                sounds = sounds_type_haptic;
                break;
            // SOUNDS_TYPE_CASTANET is not listed here, so with it selected play2 returns silently,
            // as it does for mute.
            default: return;
        }
        angle = -angle;

        if (angle < 7.5 && angle > -7.5) {
            SoundsTypeCentral sc = SMTApp.settings.getSoundsCentral();
            if (sc == SoundsTypeCentral.SOUNDS_CENTRAL_DIFFERENT) {
                pool.play(sounds[13],1,1,0,0,1);
            } else if (sc == SoundsTypeCentral.SOUNDS_CENTRAL_SAME){
                pool.play(sounds[0],1,1,0,0,1);
            }
        } else if (angle < 22.5 && angle >= 7.5) {
            pool.play(sounds[1],1,1,0,0,1);
        } else if (angle < 37.5 && angle >= 22.5) {
            pool.play(sounds[3],1,1,0,0,1);
        } else if (angle < 52.5 && angle >= 37.5) {
            pool.play(sounds[5],1,1,0,0,1);
        } else if (angle < 67.5 && angle >= 52.5) {
            pool.play(sounds[7],1,1,0,0,1);
        } else if (angle < 82.5 && angle >= 67.5) {
            pool.play(sounds[9],1,1,0,0,1);
        } else if (angle <= 135 && angle >= 82.5) {
            pool.play(sounds[11],1,1,0,0,1);
        } else if (angle <= -7.5 && angle > -22.5) {
            pool.play(sounds[2],1,1,0,0,1);
        } else if (angle <= -22.5 && angle > -37.5) {
            pool.play(sounds[4],1,1,0,0,1);
        } else if (angle <= -37.5 && angle > -52.5) {
            pool.play(sounds[6],1,1,0,0,1);
        } else if (angle <= -52.5 && angle > -67.5) {
            pool.play(sounds[8],1,1,0,0,1);
        } else if (angle <= -67.5 && angle > -82.5) {
            pool.play(sounds[10],1,1,0,0,1);
        } else if (angle <= -82.5 && angle >= -135) {
            pool.play(sounds[12],1,1,0,0,1);
        } else if (angle < -135 || angle > 135) {
            if (lastTurnBack == 0 || now - lastTurnBack >= 15000) {
                lastTurnBack = now;
                speak(string_turn_back);
            }
        }
    }

    private SMTSounds() {}

    /**
     * QUEUE_FLUSH drops anything being spoken or queued, so each message replaces the previous
     * one. The call does nothing if load never ran.
     */
    public static void speak(String s) {
        if (tts != null) {
            tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Halts speech only; samples already playing in the pool continue.
     */
    public static void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * Needs load to have run, since pool and nextPoint are set there.
     */
    public static void playNextPoint() {
        pool.play(nextPoint,1,1,0,0,1);
    }

    /**
     * sound must be an ID returned by pool.load, such as nextPoiSound, nextWaypointSound or
     * nextMypointSound.
     */
    public static void playNextPointSound(int sound) {
        pool.play(sound,1,1,0,0,1);
    }

    /**
     * Reports false when there is no engine, as well as when it is idle.
     */
    public static boolean isSpeaking() {
        if (tts != null) {
            return tts.isSpeaking();
        } else {
            return false;
        }
    }
}
