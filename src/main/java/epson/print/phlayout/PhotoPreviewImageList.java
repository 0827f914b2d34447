/*
 * Keeps an ordered list of images to print, each with an optional original filename, beside a
 * parallel list of per-image fit modes. Add, remove and clear change both lists at the same index,
 * so position i matches in each. Element is an index-bound handle for the image and its fit mode.
 */
package epson.print.phlayout;

import epson.print.EPImage;

import java.util.ArrayList;

public class PhotoPreviewImageList {



	private ArrayList<EpImageWrapper> mEpImageWrapperList = new ArrayList<EpImageWrapper>();
	private ArrayList<LayoutInfo> mLayoutInfoList = new ArrayList<LayoutInfo>();


	public static class EpImageWrapper {
		public EPImage epImage;
		public String orgFilename;


		public EpImageWrapper(String fn, String orgFn, int index) {
			epImage = new EPImage(fn, index);
			orgFilename = orgFn;
		}

		public String getArgumentFilename() {
			// Prefers the separately kept original filename, falling back to the EPImage's own
			// when none was given, as with add(String, int).
			return orgFilename == null ? epImage.getOriginalFileName() : orgFilename;
		}
	}


    private static class LayoutInfo {
        int fitMode = 0;
    }


	public int size() {
		return mEpImageWrapperList.size();
	}


	public void add(String fn, int index) {
		add(new EpImageWrapper(fn, null, index));
	}

	public void add(EpImageWrapper epImageWrapper) {
		mEpImageWrapperList.add(epImageWrapper);
        mLayoutInfoList.add(new LayoutInfo());
	}

	/**
	 * オリジナル画像　と　加工画像　両方のファイル名を保存
	 *
	 * @param epImgWrapper
	 */
	public void addOrgNameEpOrgName(EpImageWrapper epImgWrapper) {
		// Builds a new EPImage from the source's original file name and index rather than reusing
		// the passed object.
		EpImageWrapper wr = new EpImageWrapper(epImgWrapper.epImage.getOriginalFileName(), epImgWrapper.orgFilename, epImgWrapper.epImage.index);
		mEpImageWrapperList.add(wr);
        mLayoutInfoList.add(new LayoutInfo());
	}

	/**
	 * A null list leaves this list empty.
	 */
	public void setList(ArrayList<EpImageWrapper> epImgWrapperList) {
		clear();
		if (epImgWrapperList != null) {
			for (EpImageWrapper epImgWr : epImgWrapperList) {
				addOrgNameEpOrgName(epImgWr);
			}
		}
	}

	public ArrayList<String> getGalleryFileList() {
		ArrayList<String> ret = new ArrayList<String>();
		for (int iNo = 0; iNo < size(); ++iNo) {
			EPImage epImage = mEpImageWrapperList.get(iNo).epImage;
			// A null image still adds a null entry so result positions match list indices.
			if (epImage == null) {
				ret.add(null);
			} else {
				ret.add(epImage.loadImageFileName);
			}
		}
		return ret;
	}

	public EPImage get(int iNo) {
		return mEpImageWrapperList.get(iNo).epImage;
	}

	public ArrayList<String> getArgumentFileList() {
		ArrayList<String> ret = new ArrayList<String>();
		for (EpImageWrapper epImgWr : mEpImageWrapperList) {
			String arg = epImgWr.getArgumentFilename();
			ret.add(arg);
		}
		return ret;
	}

	/**
	 * Replaces only the image; the fit mode at that index is kept.
	 */
	public void set(int iNo, EPImage epImage) {
		mEpImageWrapperList.get(iNo).epImage = epImage;

	}

	public void clearExceptSrcFileName() {
	}

	public void clear() {
		mEpImageWrapperList.clear();
        mLayoutInfoList.clear();
	}


    public void remove(int iNo) {
		mEpImageWrapperList.remove(iNo);
        mLayoutInfoList.remove(iNo);
	}

	public Element getElement(int iNo) {
		if (0 <= iNo && iNo <= mEpImageWrapperList.size()) {
			return new Element(iNo);
		} else {
			throw new IndexOutOfBoundsException();
		}
	}

    public class Element {
		/**
		 * Stores the index, not the image, so after a remove the handle reads whatever now sits at
		 * that position.
		 */
		private int mIndex;

		Element(int iNo) {
			mIndex = iNo;
		}

		public EPImage getEPImage() {
			return get(mIndex);
		}

		public void setFitMode(int fitMode) {
            mLayoutInfoList.get(mIndex).fitMode = fitMode;
        }

		public int getFitMode() {
            return mLayoutInfoList.get(mIndex).fitMode;
        }
	}

}
