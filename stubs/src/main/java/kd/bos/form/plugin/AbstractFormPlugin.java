package kd.bos.form.plugin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** Stand-in host: the base of a form's plug-ins: its view, model, controls and page cache. */
public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;
    private final Set<String> clickListeners = new LinkedHashSet<>();

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The controls whose clicks reach this plug-in's beforeClick and click. */
    public void addClickListeners(String... keys) {
        Collections.addAll(clickListeners, keys);
    }

    public Set<String> getClickListeners() {
        return clickListeners;
    }
}
