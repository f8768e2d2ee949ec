/*
 * Declares an empty final class; it carries no fields or methods.
 */
package com.belvaFen.Weist;

public final class PlayerParams {
}
