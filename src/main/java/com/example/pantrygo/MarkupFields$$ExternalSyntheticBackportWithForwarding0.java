/*
 * Declares an empty final class with no fields or methods.
 */
package com.example.pantrygo;

public final class MarkupFields$$ExternalSyntheticBackportWithForwarding0 {
}
