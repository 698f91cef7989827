/*
 * Stand-in for the old ad SDK's request: ad services are not rebuilt, so it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
