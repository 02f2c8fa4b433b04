/*
 * Stand-in for JACOB's SafeArray: no stand-in COM object passes arrays, so it holds nothing.
 */
package com.jacob.com;

/**
 * A COM array.
 */
public class SafeArray {
}
