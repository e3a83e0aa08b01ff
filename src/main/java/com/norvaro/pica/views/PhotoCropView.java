/*
 * Declares an empty class with no fields or methods.
 */
package com.norvaro.pica.views;

public class PhotoCropView {
}
