/*
 * Bundle for the fr locale; it adds nothing and inherits LibraryLoader_en's empty key set.
 */
package com.jacob.com;

public class LibraryLoader_fr extends LibraryLoader_en {
}
