package kd.hr.hrcs.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the HR common service's prompts: the prompt rows stored (table hrcs_prompt: entity,
 * control, content) for an entity's control, as prompt id -> content.
 */
public class HRCSService {
    public Map<Long, String> queryPromptIdAndContent(String entity, String controlKey, DynamicObject dataEntity) {
        Map<Long, String> prompts = new LinkedHashMap<>();
        for (DynamicObject prompt : Store.get().query("hrcs_prompt", new QFilter("entity", "=", entity),
            new QFilter("control", "=", controlKey))) {
            prompts.put(prompt.getLong("id"), prompt.getString("content"));
        }
        return prompts;
    }
}
