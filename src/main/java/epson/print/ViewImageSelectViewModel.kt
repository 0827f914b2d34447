/*
 * Holds a photo-selection screen's state: add and delete flags, and the paths taken from the
 * chosen-photo map. Photo sharing stays off while it lives and is restored in onCleared.
 */
package epson.print

import androidx.lifecycle.ViewModel

class ViewImageSelectViewModel : ViewModel() {
    var isAddPhoto: Boolean = false
    var isDeletePhoto: Boolean = false
    var photoListFromIntent: ArrayList<String>
        private set

    init {
        IprintApplication.setPhotoAllowShared(false)
        photoListFromIntent = arrayListOf()
    }

    /**
     * True only when photos were added and none deleted.
     */
    fun shouldRefreshImageList() = isAddPhoto && !isDeletePhoto

    fun setSelectedPhotoList(selectedImages: Map<String, String>) {
        // Keeps only the map's keys, in its iteration order; the values are dropped.
        photoListFromIntent = ArrayList(selectedImages.keys)
    }

    fun noSelectedPhotos() = photoListFromIntent.isEmpty()

    fun hasSelectedPhotos() = photoListFromIntent.isNotEmpty()

    override fun onCleared() {
        super.onCleared()
        IprintApplication.setPhotoAllowShared(true)
    }
}
