package kd.sit.sitbp.common.util;

import kd.hr.hbp.common.util.HRStringUtils;

/** Stand-in for the shared social-insurance layer's string helpers: the HR layer's, under this name. */
public class SITStringUtils extends HRStringUtils {
}
