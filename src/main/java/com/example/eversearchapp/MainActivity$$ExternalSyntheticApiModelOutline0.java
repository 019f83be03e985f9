/*
 * Declares an empty final class that has no fields or methods.
 */
package com.example.eversearchapp;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
