package com.startapp.smtrail.api;

/**
 * Body of an answer whose fields nobody reads.
 */
public class DefaultResponse {
}
