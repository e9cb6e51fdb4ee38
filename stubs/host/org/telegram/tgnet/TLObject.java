/*
 * Host stand-in: the base of every object the messaging app's network layer sends and receives.
 * Plain, written from this project's callers.
 */
package org.telegram.tgnet;

public class TLObject {
}
