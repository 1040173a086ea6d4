package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in host: the base of a bill or basedata form's plug-ins. */
public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
