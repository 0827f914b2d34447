/*
 * Base for builders that fill a given parent view; subclasses supply the resource, build and
 * refresh steps, and the layout inside the parent.
 */
package epson.print.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class AbstractBuilder {
	protected LayoutInflater mLayoutInflater;
	/**
	 * Left null here; buildLayout in a subclass or AbstractListBuilder sets it, so build must run
	 * first.
	 */
	protected ViewGroup mLayout;
	protected ViewGroup mParentView;

	public AbstractBuilder(Context context, ViewGroup parentView) {
		mParentView = parentView;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	public abstract void setResource(Object resource);
	public abstract void refresh();
	public abstract void build();
	protected abstract void buildLayout(ViewGroup parentView);
}
