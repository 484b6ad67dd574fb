/*
 * Runtime-visible annotation carrying an optional array of strings, empty by default.
 */
package com.caltelin.kickoff.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KOSubscribe {

    String[] value() default {};

}
