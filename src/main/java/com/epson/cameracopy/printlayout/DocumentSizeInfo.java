/*
 * Holds one document size entry (display name, name resource index, unit, width, height, paper id)
 * and moves it between Android Parcels and a JSON array. writeToParcel and the private Parcel
 * constructor must keep the same field order, and makeDocumentSizeInfoList writes the same keys
 * that getDocumentSizeInfoList reads back. getDocSizeName(Context) prefers a localized resource
 * name over the stored text when the name index is in range.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import epson.print.R;

import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentSizeInfo implements Parcelable, Serializable {
	
	private static final long serialVersionUID = 4845251233379966243L;
	
	/**
	 * 用户定义的文档大小
	 */
	public static final int DOCSIZE_NAME_USER_DEFINE = 0;

	/**
	 * 文档大小单位：mm
	 */
	public static final int SCALE_TYPE_MM = 1;
	/**
	 * 文档大小单位：inch
	 */
	public static final int SCALE_TYPE_INCH = 2;
	
	/**
	 * 自动大小：-1
	 */
	public static final int PAPER_AUTO = -1;
	/**
	 * Letter dimensions are in inches and A4 dimensions in mm, matching SCALE_TYPE_INCH and
	 * SCALE_TYPE_MM.
	 */
	public static final double PAPER_LETTER_WIDTH = 8.5;
	public static final double PAPER_LETTER_HEIGHT = 11.0;
	public static final double PAPER_A4_WIDTH = 210.0;
	public static final double PAPER_A4_HEIGHT = 297.0;

	/**
	 * 用户定义的尺寸大小：-2
	 */
	public static final int PAPER_USER_DEFINE = -2;

	/**
	 * Free-text name, used by getDocSizeName(Context) only when mDocSizeNameId does not select a
	 * resource.
	 */
	private String mDocSizeName;
	/**
	 * Holds SCALE_TYPE_MM or SCALE_TYPE_INCH as read by the manuscript size classes; other values
	 * are stored unchanged.
	 */
	private int mScaleId;
	private double mWidth;
	private double mHeight;
	private int mPaperId;
	/**
	 * Index into DOCUMENT_SIZE_NAME; 0 and out-of-range values fall back to mDocSizeName.
	 */
	private int mDocSizeNameId;
	
	/**
	 * ドキュメントサイズNAME。
	 * 下記のIDとテキストを一致させること。
	 */
	private static final int[] DOCUMENT_SIZE_NAME = {
		R.string.papersize_auto,	 // 0(未使用)
		R.string.papersize_auto,	// 1
		R.string.papersize_a3,	 // 2
		R.string.papersize_a4,	 // 3
		R.string.papersize_a5,	 // 4
		R.string.papersize_a6,	 // 5
		R.string.papersize_b4,	 // 6
		R.string.papersize_b5,	 // 7
		R.string.papersize_b6,	 // 8
		R.string.papersize_letter, 		// 9
		R.string.papersize_legal,			// 10
		R.string.papersize_postcard,		// 11
		R.string.papersize_10x15,		// 12
		R.string.papersize_l,			// 13
		R.string.papersize_2l, 	// 14
		R.string.papersize_card,     // 15
		R.string.papersize_buzcard,       // 16
		R.string.papersize_passport, //17
	};
	
	public DocumentSizeInfo() {
	}
	
	public String getDocSizeName() {
		return mDocSizeName;
	}
	
	public String getDocSizeName(Context context) {
		String name;
		// Valid indexes run from 1 to length - 1 (17). Id 3 gives the papersize_a4 string, while
		// 0, negatives or 18 return mDocSizeName, which may be null.
		if (0 < mDocSizeNameId && mDocSizeNameId <= DOCUMENT_SIZE_NAME.length - 1) {
            name = context.getString(DOCUMENT_SIZE_NAME[mDocSizeNameId]);
        } else {
            name = mDocSizeName;
        }
		return name;
	}
	
	public void setDocSizeName(String docSizeName) {		
		mDocSizeName = docSizeName;
	}
	
	public int getScaleId() {
		return mScaleId;
	}
	public void setScaleId(int scaleId) {
		this.mScaleId = scaleId;
	}
	public double getWidth() {
		return mWidth;
	}
	public void setWidth(double width) {
		this.mWidth = width;
	}
	public double getHeight() {
		return mHeight;
	}
	public void setHeight(double height) {
		this.mHeight = height;
	}
	public int getPaperId() {
		return mPaperId;
	}
	public void setPaperId(int paperId) {
		mPaperId = paperId;
	}
	public int getDocSizeNameId() {
		return mDocSizeNameId;
	}
	public void setDocSizeNameId(int docSizeNameId) {
		this.mDocSizeNameId = docSizeNameId;
	}

	/**
	 * Copies name, unit, width, height and name index from docSize; mPaperId keeps its current
	 * value.
	 */
	public void update(DocumentSizeInfo docSize ) {
		mDocSizeName =docSize.mDocSizeName;
		mScaleId =docSize.mScaleId;
		mWidth =docSize.mWidth;
		mHeight =docSize.mHeight;
		mDocSizeNameId=docSize.mDocSizeNameId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // Only mDocSizeName decides equality, and two nulls match. Unit, dimensions and ids are
        // ignored, and the equality of CustomManuscriptSize and IdManuscriptSize relies on this.
        DocumentSizeInfo other = (DocumentSizeInfo) obj;
        if (mDocSizeName == null) {
            if (other.mDocSizeName != null) {
                return false;
            }
        } else if (!mDocSizeName.equals(other.mDocSizeName)) {
            return false;
        }

        return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order here must match the read order in DocumentSizeInfo(Parcel).
		out.writeString(mDocSizeName);
		out.writeInt(mScaleId);
		out.writeDouble(mWidth);
		out.writeDouble(mHeight);
		out.writeInt(mPaperId);
		out.writeInt(mDocSizeNameId);
	}

	public static final Parcelable.Creator<DocumentSizeInfo> CREATOR
			= new Parcelable.Creator<DocumentSizeInfo>() {
		@Override
		public DocumentSizeInfo createFromParcel(Parcel in) {
			return new DocumentSizeInfo(in);
		}

		@Override
		public DocumentSizeInfo[] newArray(int size) {
			return new DocumentSizeInfo[size];
		}
	};

	/**
	 * Reads fields in the exact order writeToParcel wrote them; reordering either side shifts
	 * every later field.
	 */
	private DocumentSizeInfo(Parcel in) {
	    mDocSizeName = in.readString();
	    mScaleId = in.readInt();
	    mWidth = in.readDouble();
	    mHeight = in.readDouble();
	    mPaperId = in.readInt();
	    mDocSizeNameId = in.readInt();
	}

	/**
	 * 从json数据对象中获取DocumentSizeInfo
	 * @param object json数据
	 * @return 得到的文档大小
	 */
	public static LinkedList<DocumentSizeInfo> getDocumentSizeInfoList(JSONObject object) throws JSONException {
		LinkedList<DocumentSizeInfo> documentSizeInfoList = new LinkedList<DocumentSizeInfo>();
		// A missing or non-array DocumentSizeInfoList key throws to the caller, unlike the
		// per-entry errors below.
		JSONArray jsonArray = object.getJSONArray("DocumentSizeInfoList");
		
		for(int i=0; i<jsonArray.length(); i++){ 
			DocumentSizeInfo docInfo = new DocumentSizeInfo();
			// Any entry lacking a key or holding a wrong type is logged and skipped, so the
			// returned list can be shorter than the array and may be empty.
			try {
				JSONObject selectedObj = jsonArray.getJSONObject(i);
				docInfo.setDocSizeName(selectedObj.getString("mDocSizeName"));
				docInfo.setScaleId(selectedObj.getInt("mScaleId"));
				docInfo.setWidth(selectedObj.getDouble("mWidth"));
				docInfo.setHeight(selectedObj.getDouble("mHeight"));
				docInfo.setPaperId(selectedObj.getInt("mPaperId"));
				docInfo.setDocSizeNameId(selectedObj.getInt("mDocSizeNameId"));
				
				documentSizeInfoList.add(docInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return documentSizeInfoList;
		
	}
	
	/**
	 * 生成document size info 的json数据
	 * @param list DocumentSizeInfo列表
	 * @return json对象数据
	 */
	public static JSONArray makeDocumentSizeInfoList(LinkedList<DocumentSizeInfo> list) throws JSONException {
		JSONArray jsonObj = new JSONArray();
		
		for (int i=0;i<list.size();i++){
			DocumentSizeInfo docsizeInfo = list.get(i);
			JSONObject jsonInfoObj = new JSONObject();
			try {
				// Keys mirror the names read by getDocumentSizeInfoList; renaming one side makes
				// every entry fail to parse there.
				jsonInfoObj.put("mDocSizeName", docsizeInfo.getDocSizeName());
				jsonInfoObj.put("mScaleId", docsizeInfo.getScaleId());
				jsonInfoObj.put("mWidth", docsizeInfo.getWidth());
				jsonInfoObj.put("mHeight", docsizeInfo.getHeight());
				jsonInfoObj.put("mPaperId", docsizeInfo.getPaperId());
				jsonInfoObj.put("mDocSizeNameId", docsizeInfo.getDocSizeNameId());
				jsonObj.put(jsonInfoObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonObj;
	}
}
