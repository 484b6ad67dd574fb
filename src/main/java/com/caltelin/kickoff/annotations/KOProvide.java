/*
 * Runtime-visible annotation carrying one optional string, empty unless given, readable through
 * reflection.
 */
package com.caltelin.kickoff.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KOProvide {

    String value() default "";
    
}
