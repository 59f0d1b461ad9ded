/*
 * Defines MIN_SCALE, a float constant of 0.75 visible only within this file.
 */
package com.gartavia.rnd_and.commons

private const val MIN_SCALE = 0.75f
