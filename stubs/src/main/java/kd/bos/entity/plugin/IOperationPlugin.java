package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in host: the module's own server side of an operation, named by the form's metadata
 * ("operationPlugins": {operateKey: class}). The host runs it after its own part of the operation,
 * with the data entity as the store now holds it and the options the operation was invoked with.
 */
public interface IOperationPlugin {
    void afterExecute(DynamicObject dataEntity, OperateOption option);
}
