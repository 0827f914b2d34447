package com.epson.mobilephone.common.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.epson.guidelib.R;

/**
 * ガイドの1ページ: 作成時に渡されたパスのhtmlをWebViewに表示し、閉じるボタンで画面を閉じる。
 */
public class GuideWebviewFragment extends Fragment {

    private static final String ARG_HTML_PATH = "html_path";

    /** 閉じるボタンを受け取る画面 */
    public interface MyClickListener {
        void onClickClose();
    }

    private MyClickListener mListener;

    /**
     * @param htmlPath 表示するhtmlのパス(URL)
     */
    public static GuideWebviewFragment newInstance(String htmlPath) {
        GuideWebviewFragment fragment = new GuideWebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HTML_PATH, htmlPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = (MyClickListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_webview, container, false);
        WebView webView = view.findViewById(R.id.guide_webview);
        webView.loadUrl(requireArguments().getString(ARG_HTML_PATH));
        view.findViewById(R.id.guide_close_button).setOnClickListener(v -> mListener.onClickClose());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
