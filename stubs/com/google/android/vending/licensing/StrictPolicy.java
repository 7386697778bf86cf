/*
 * Stand-in for the Play licensing library's StrictPolicy. The stand-in LicenseChecker refuses
 * whatever policy it is given, so this holds nothing.
 */
package com.google.android.vending.licensing;

/**
 * Unlike the library's, implements no Policy.
 */
public class StrictPolicy
{
}
