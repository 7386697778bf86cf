/*
 * Declares an empty public class with no fields or methods.
 */
package com.g5e.pgpl;

public class UnusedStub {
}
