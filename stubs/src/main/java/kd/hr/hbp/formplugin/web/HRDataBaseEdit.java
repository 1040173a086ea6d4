package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;

/** Stand-in for the HR layer's base edit plug-in of basedata forms. */
public abstract class HRDataBaseEdit extends AbstractBasePlugIn {
}
