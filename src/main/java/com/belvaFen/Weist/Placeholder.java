/*
 * Declares an empty final class with no members or behaviour.
 */
package com.belvaFen.Weist;

public final class Placeholder {
}
