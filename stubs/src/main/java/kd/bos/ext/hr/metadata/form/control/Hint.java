package kd.bos.ext.hr.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** Stand-in for the HR extension's hint control: prompt texts by prompt id. */
public class Hint extends Control {
    private final Map<Long, String> contents = new LinkedHashMap<>();

    public void setContent(Long id, String content) {
        contents.put(id, content);
    }

    public Map<Long, String> getContents() {
        return contents;
    }
}
