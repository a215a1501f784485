/*
 * Declares an empty final class with no fields or methods.
 */
package com.midefen.apps.ave;

public final class StaticInterfaceHelper0 {
}
