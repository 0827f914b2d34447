package com.epson.photopicker.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.epson.photopicker.data.helper.AndroidFileNameResolver
import com.epson.photopicker.data.helper.AndroidImageContentResolver
import com.epson.photopicker.data.helper.AndroidUriProvider
import com.epson.photopicker.data.helper.ImageCopier
import com.epson.photopicker.data.helper.PhotoSelectionManagerProvider
import com.epson.photopicker.data.repository.PhotoSelectionRepository

/**
 * Factory class for `PhotoPickerViewModel`.
 *
 * This factory provides the required dependencies to the ViewModel,
 * which it does not construct automatically. Since no default constructor
 * is available, we use this custom factory for proper dependency injection.
 *
 * @param context The context used to resolve system dependencies.
 */
class PhotoPickerViewModelFactory(
    private val context: Context
) : ViewModelProvider.Factory {
    /**
     * Creates a new instance of [PhotoPickerViewModel] with the required dependencies.
     *
     * @param modelClass The class of the ViewModel to create.
     * @return A newly created [PhotoPickerViewModel].
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A single content resolver wrapper is shared by the image copier and the file name
        // resolver.
        val resolver = AndroidImageContentResolver(context)
        val photoSelectionManager =  PhotoSelectionManagerProvider.get(context)
        val repository = PhotoSelectionRepository(
            photoManager = photoSelectionManager,
            imageCopier = ImageCopier(resolver, AndroidUriProvider()),
        )

        val fileNameResolver = AndroidFileNameResolver(resolver)
        // `modelClass` is ignored and a `PhotoPickerViewModel` is always built, so this factory
        // only serves requests for that class. Any other class fails when the caller uses the
        // result.
        @Suppress("UNCHECKED_CAST")
        return PhotoPickerViewModel(
            context,
            repository,
            fileNameResolver
        ) as T
    }
}
