/*
 * Bundle for the fr_CA locale; it adds nothing and inherits LibraryLoader_en's empty key set.
 */
package com.jacob.com;

public class LibraryLoader_fr_CA extends LibraryLoader_en {
}
