/*
 * Links portal pipelines to Iris through reflection, so the code needs no compile-time Iris
 * dependency. findIris runs once during class initialisation, tries two API class names in turn,
 * and stores the API instance along with the assignPipeline and assignPipelineShadow methods.
 * registerEmissivePipelines then assigns each given pipeline to the emissive-entity program and,
 * when a shadow method was found, to the shadow-entity program.
 */
package de.selrivik.gateway_of_doom.client;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GatewayShaderCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("gateway_of_doom");
    private static final Access IRIS = findIris();

    private record Access(Object api, Method assign, Method shadow) {
    }

    private GatewayShaderCompat() {
    }

    private static Access findIris() {
        // A missing class moves on to the next name. Any other reflective or linkage failure logs
        // a warning and disables the compatibility instead of trying the remaining name.
        for (String name : new String[] {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                Class<?> type = Class.forName(name);
                Object api = type.getMethod("getInstance").invoke(null);
                Method assign = null;
                Method shadow = null;
                // Methods are matched by name only; if several overloads share a name, the last
                // one getMethods returns wins.
                for (Method method : type.getMethods()) {
                    if (method.getName().equals("assignPipeline")) {
                        assign = method;
                    }
                    if (method.getName().equals("assignPipelineShadow")) {
                        shadow = method;
                    }
                }
                return new Access(api, assign, shadow);
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | LinkageError error) {
                LOGGER.warn("Cannot initialize optional Iris compatibility", error);
                return null;
            }
        }
        return null;
    }

    public static void registerEmissivePipelines(Object... pipelines) {
        // Without Iris, or without assignPipeline, registration does nothing. A missing shadow
        // method only skips the shadow assignment.
        if (IRIS == null || IRIS.assign == null) {
            return;
        }
        try {
            Object program = enumValue(IRIS.assign, "EMISSIVE_ENTITIES");
            Object shadow = IRIS.shadow == null ? null : enumValue(IRIS.shadow, "SHADOW_ENTITIES");
            for (Object pipeline : pipelines) {
                IRIS.assign.invoke(IRIS.api, pipeline, program);
                if (shadow != null) {
                    IRIS.shadow.invoke(IRIS.api, pipeline, shadow);
                }
            }
        } catch (ReflectiveOperationException error) {
            // Unlike failures during lookup, a failure here is rethrown as an unchecked exception.
            throw new IllegalStateException("Cannot register Gateway portal pipelines with Iris", error);
        }
    }

    private static Object enumValue(Method method, String name) throws ReflectiveOperationException {
        // The enum type comes from the method's second parameter, so names like
        // "EMISSIVE_ENTITIES" resolve without compiling against Iris. An unknown name makes
        // valueOf throw, which surfaces as an InvocationTargetException and ends up as the
        // IllegalStateException in registerEmissivePipelines.
        return method.getParameterTypes()[1].getMethod("valueOf", String.class).invoke(null, name);
    }
}
