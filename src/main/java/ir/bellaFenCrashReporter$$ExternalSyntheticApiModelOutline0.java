/*
 * Declares an empty abstract class in package ir with no members.
 */
package ir;

public abstract class bellaFenCrashReporter$$ExternalSyntheticApiModelOutline0 {}
