/*
 * Declares an empty public final class with no fields or methods.
 */
package com.selnorex.strongbiometric;

public final class StrongBiometricPlugin$$ExternalSyntheticBackport0 {
}
