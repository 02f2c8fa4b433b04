/*
 * Bundle for the en_US locale; it adds nothing and inherits LibraryLoader_en's empty key set.
 */
package com.jacob.com;

public class LibraryLoader_en_US extends LibraryLoader_en {
}
