/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.velnerix.base;

public class AAA {
}
