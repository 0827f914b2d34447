package com.epson.cameracopy.device;

/**
 * Wrapper for a width and height pair
 */
interface SizeWrapper {
    int getWidth();
    int getHeight();
}
