/*
 * Declares an empty public class with no fields or methods.
 */
package com.calsato.android;

public class Placeholder {

}
