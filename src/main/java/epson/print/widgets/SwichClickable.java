package epson.print.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * チェック状態の変化をクリックリスナーへ通知するSwitch
 */
public class SwichClickable extends Switch implements CompoundButton.OnCheckedChangeListener {
	
	/** TAG */
	private static final String TAG = "SwichClickable";

	/**
	 * Called on every change of the checked state, whether it comes from a tap or from setChecked
	 * in code.
	 */
	View.OnClickListener onClicklistener = null;
	
	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public SwichClickable(Context context){
		// Each constructor registers the switch as its own checked listener. Setting another
		// checked listener later would replace it and stop the forwarding.
		super(context);
		// Listener登録
		setOnCheckedChangeListener(this);
	}
	
	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public SwichClickable(Context context, AttributeSet attrs){
		super(context, attrs);
		// Listener登録
		setOnCheckedChangeListener(this);
	}
	
	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyleAttr int
	 */
	public SwichClickable(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
		// Listener登録
		setOnCheckedChangeListener(this);
	}

	// @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// With no listener set, changes pass without any notice.
		if(this.onClicklistener!=null){
			this.onClicklistener.onClick(buttonView);
		}
	}
	
	// @see android.view.View#setOnClickListener(android.view.View.OnClickListener)
	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is only stored and never registered for ordinary clicks, so it runs only
		// through onCheckedChanged.
		this.onClicklistener = l;
	}
}
