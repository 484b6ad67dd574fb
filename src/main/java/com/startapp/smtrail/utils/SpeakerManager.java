/*
 * Speaks short messages aloud, either as an accessibility announcement when touch exploration is
 * on or through a TextToSpeech engine otherwise. playMessage rereads the voice-labels preference
 * on each call and picks the route. The engine is shared in the tts field and created on first
 * use, with the first message spoken from its init callback. stopSpeakerManager releases the
 * engine so the next call builds a new one, while pauseSpeakerManager only halts current speech.
 */
package com.startapp.smtrail.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.Locale;

public class SpeakerManager {

    private SharedPreferences prefs;
    public TextToSpeech tts = null;
    public AccessibilityManager amanager;

    private boolean checkVoiceLabelsEnabled;
    public Context context;

    public SpeakerManager(Context context){
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        checkVoiceLabelsEnabled = prefs.getBoolean("settings_enable_voice_labels",false);
        Log.d("SMTrail", "[SpeakerManager] preference voice labels enabled" + checkVoiceLabelsEnabled);

        // The accessibility manager is used by every method to choose between the screen reader
        // and the engine.
        amanager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }



    public void playMessage(final String message, final int queueType) {
        // Reading the preference on each call lets a settings change take effect without
        // recreating this manager.
        checkVoiceLabelsEnabled = prefs.getBoolean("settings_enable_voice_labels",true);
        if(checkVoiceLabelsEnabled){
            if(amanager.isTouchExplorationEnabled()){
                playSMSwithTalkback(message);
            }
            else {
                playSMSwithTTS(message, queueType);
            }

        }


    }

    public void playSMSwithTalkback(final String message) {

        // The event is filled as an announcement carrying the message text and tagged with this
        // class and the app package.
        final AccessibilityEvent event = AccessibilityEvent.obtain();

        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(getClass().getName());
        event.setPackageName(context.getPackageName());
        event.getText().add(message);

        amanager.sendAccessibilityEvent(event);

    }

    @SuppressWarnings("deprecation")
    public void playSMSwithTTS(final String message, final int queueType) {

        checkVoiceLabelsEnabled = prefs.getBoolean("settings_enable_voice_labels",false);
        if(checkVoiceLabelsEnabled){
            // The engine initializes asynchronously, so the first message is spoken inside onInit,
            // while later calls find tts set and speak directly.
            if (tts == null) {

                tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            Log.d("SMTrail", "[SpeakerManager] TTS loaded");
                            // The language is set to the device's default locale once per engine,
                            // when it finishes loading.
                            tts.setLanguage(Locale.getDefault());
                            if (message != null) {
                                // From API 21 the four-argument speak is used with no parameter
                                // bundle and no utterance id; older devices use the three-argument
                                // form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    tts.speak(message, queueType, null, null);
                                } else {
                                    tts.speak(message, queueType, null);
                                }
                            }

                        } else {
                            Log.d("SMTrail", "[SpeakerManager] TTS error");
                        }
                    }
                });
            } else {
                if (message != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.speak(message, queueType, null, null);
                    } else {
                        tts.speak(message, queueType, null);
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void stopSpeakerManager(){
        if(amanager.isTouchExplorationEnabled()){
            if(amanager != null){
                amanager.interrupt();
            }
        }
        // An engine made while touch exploration was off is shut down even if it is on now.
        if(tts != null) {
            tts.stop();
            tts.shutdown();
            // Clearing the field makes the next playSMSwithTTS call build a fresh engine.
            tts = null;
        }

    }

    @SuppressWarnings("deprecation")
    public void pauseSpeakerManager(){
        // Pausing stops only the route that is active now and keeps the engine for reuse.
        if(amanager.isTouchExplorationEnabled()){
            amanager.interrupt();
        }
        else {
            if (tts != null) {
                tts.stop();
            }
        }
    }

}
