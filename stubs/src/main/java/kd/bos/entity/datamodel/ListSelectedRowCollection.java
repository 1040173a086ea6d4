package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in host: the rows selected in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
