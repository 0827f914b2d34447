package com.onedrive.sdk.extensions;

import java.util.List;

/** Stand-in for the OneDrive SDK (not served): one page of a folder's items. */
public interface IItemCollectionPage {
    List<Item> getCurrentPage();

    /** The request of the next page, or null on the last page. */
    OneDriveService.ItemCollectionRequestBuilder getNextPage();
}
