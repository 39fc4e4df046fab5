package com.jaltaro.usbjoygold;

/**
 * Declares an empty final class with no members.
 */
public final class ResourceRoot {}
