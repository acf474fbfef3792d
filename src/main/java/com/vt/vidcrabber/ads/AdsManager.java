/*
 * Declares a public class with no fields or methods.
 */
package com.vt.vidcrabber.ads;

public class AdsManager {
}
