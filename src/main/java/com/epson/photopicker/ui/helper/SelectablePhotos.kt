/*
 * Chooses how calculateSelectablePhotos sets the count: remaining room, or a fixed value.
 */
package com.epson.photopicker.ui.helper

sealed class SelectablePhotos {
    /**
     * With a maximum of 5 and 2 already selected, this yields 3.
     */
    object HandleByPhotoPicker : SelectablePhotos()
    data class Define(val value: Int) : SelectablePhotos()
}
