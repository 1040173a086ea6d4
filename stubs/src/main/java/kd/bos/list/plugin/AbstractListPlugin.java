package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

/** Stand-in host: the base of a list's plug-ins. */
public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }
}
