/*
 * Declares an empty public class with no fields or methods in this package.
 */
package android.support.v7.appcompat;

public class UnusedStub {

}
