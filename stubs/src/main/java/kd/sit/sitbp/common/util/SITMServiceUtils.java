package kd.sit.sitbp.common.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.hr.hrcs.service.HRCSService;
import kd.sit.sitcs.service.SocInsuranceCalService;

/**
 * Stand-in for the shared social-insurance layer's micro-service calls: each remote service is a
 * plain in-process stand-in, found by app and service name, its method called by name.
 */
public final class SITMServiceUtils {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("sitcs/SocInsuranceCalService", new SocInsuranceCalService());
        SERVICES.put("hrcs/IHRCSService", new HRCSService());
    }

    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(appId + "/" + serviceName + "." + methodName, e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " on " + appId + "/" + serviceName);
    }
}
