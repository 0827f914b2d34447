/*
 * Backs the folder list view with an in-memory list of folder-info and thumbnail pairs. Items are
 * appended one at a time through addItem, which triggers a redraw. getView shows each folder's
 * last path segment, its image count and its thumbnail, or a warning icon when there is none.
 * releaseResource recycles every held bitmap and empties the list, so the adapter can be refilled
 * afterwards.
 */
package epson.print.imgsel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epson.print.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFolderAdapter extends BaseAdapter
{
    private LayoutInflater mLayoutInflater;
    private Resources mResources;
    private List<FolderInfoAndThumbnail> mFolderList = new ArrayList<FolderInfoAndThumbnail>();

    @Override
    public int getCount()
    {
        return mFolderList.size(); //FolderInfoAndThumbnail の配列数.
    }

    @Override
    public Object getItem(int position)
    {
        return mFolderList.get(position); //そのまんま戻します.
    }

    @Override
    public long getItemId(int position)
    {
        // Items have no stable id; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Widget の準備
        View view = convertView;
        // A recycled row is reused when offered. Otherwise a new row is inflated without attaching
        // it to parent, since the ListView adds it itself.
        if ( view == null )
        {
            view = mLayoutInflater.inflate( R.layout.listitem_image_folder, parent, false );
        }
        TextView flodernameView = (TextView) view.findViewById(R.id.folderNameText);

        FolderInfoAndThumbnail item = mFolderList.get(position);
        if (item == null)
        {
            return view;
        }
        String filename = item.mImageFolderInfo.mCanonicalName;
        // Only the last path segment is shown, e.g. /sdcard/DCIM/Camera displays Camera.
        flodernameView.setText(new File(filename).getName());

        TextView countView = (TextView)view.findViewById(R.id.imageVolumeText);
        countView.setText(mResources.getString(R.string.memcard_file_num_format, item.mImageFolderInfo.getImageCount()));

        // ImageView の準備
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        if ( item.mBitmap != null )
        {
            imageView.setImageBitmap(item.mBitmap);
        }
        else
        {
            // A null thumbnail shows the warning icon; setting it here also keeps a reused row
            // from showing the previous folder's bitmap.
            imageView.setImageResource( R.drawable.ic_action_warning );
        }

        return view;
    }

    /**
     * ImageFolderAdapter コンストラクタ
     * @param context このアダプターを表示するＵＩスレッドのコンテキスト.
     * LayoutInflater	内部処理のために使用
     * Resources	リソースを見つけるために使用
     */
    public ImageFolderAdapter(Context context)
    {
         /*
	     * View を put の前に作るために LayoutInflater
	     */
        mLayoutInflater = LayoutInflater.from(context);
        mResources = context.getResources();
    }

    /**
     * アイテムを追加する.
     * @param item		フォルダ情報
     * @param bitmap	サムネイル. フォルダを代表する画像。見つからない場合はnullでも可.
     */
    public void addItem(ImageFolderInfo item, Bitmap bitmap)
    {
        mFolderList.add(new FolderInfoAndThumbnail(item, bitmap));
        notifyDataSetChanged();
    }

    public ImageFolderInfo getFolderInfo(int position)
    {
        ImageFolderInfo item = mFolderList.get(position).mImageFolderInfo;
        return item;
    }

    public void releaseResource()
    {
        for (FolderInfoAndThumbnail item : mFolderList)
        {
            if (item.mBitmap != null)
            {
                // A recycled bitmap can no longer be drawn, so callers follow this with
                // notifyDataSetChanged to redraw the now empty list.
                item.mBitmap.recycle();
                item.mBitmap = null;
            }
        }
        mFolderList.clear();
    }

    /**
     * フォルダ情報とサムネイルを保持する内部クラス.
     */
    static class FolderInfoAndThumbnail
    {
        public ImageFolderInfo mImageFolderInfo;
        public Bitmap mBitmap; //サムネイル. フォルダを代表する画像。見つからない場合はnullでも可.

        public FolderInfoAndThumbnail(ImageFolderInfo folderInfo, Bitmap bitmap)
        {
            mImageFolderInfo = folderInfo;
            mBitmap = bitmap;
        }
    }
}
