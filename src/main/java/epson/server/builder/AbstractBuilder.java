/*
 * Base for screens that inflate a layout into a given parent: the constructor keeps the parent and
 * an inflater from the context, and subclasses supply the layout, resource, build and refresh
 * steps.
 */
package epson.server.builder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class AbstractBuilder {
    protected LayoutInflater mLayoutInflater;
    
    protected ViewGroup mLayout;
    protected ViewGroup mParentView;
    protected boolean mBrowseForGet;
    
    public AbstractBuilder(Context context, ViewGroup parent) {
        mParentView = parent;
        mLayoutInflater = LayoutInflater.from(context);
    }

    protected abstract void buildLayout(ViewGroup parent);
    
    public abstract void setResource(Object resource);
    
    public abstract void build();
    
    public abstract void refresh();

}
