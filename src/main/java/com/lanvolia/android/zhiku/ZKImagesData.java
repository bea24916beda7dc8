/*
 * Declares an empty class that has no fields or methods.
 */
package com.lanvolia.android.zhiku;

public class ZKImagesData {

}
