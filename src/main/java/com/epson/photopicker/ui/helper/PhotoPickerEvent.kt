/*
 * Lists five singleton events, each a data object, so a when over PhotoPickerEvent can cover every
 * case.
 */
package com.epson.photopicker.ui.helper

sealed class PhotoPickerEvent {
    data object TryToLaunchPhotoPicker : PhotoPickerEvent()
    data object ReturnResult : PhotoPickerEvent()
    data object LaunchSaf : PhotoPickerEvent()
    data object SafSelectionNotice : PhotoPickerEvent()
    data object CannotAddMorePhotos : PhotoPickerEvent()
}
