/*
 * Builds a Mod Menu entrypoint out of two dynamic proxies instead of a class that implements the
 * API directly. create first checks that the requested type is the ModMenuApi interface. It then
 * proxies the return type of getModConfigScreenFactory, whose one-argument create builds the
 * screen class named by the entrypoint value, and proxies ModMenuApi so that
 * getModConfigScreenFactory hands back that factory. Every other call on either proxy goes to
 * fallback.
 */
package de.selrivik.gateway_of_doom.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;

public final class GatewayModMenuAdapter implements LanguageAdapter {
    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException {
        if (!type.isInterface() || !"com.terraformersmc.modmenu.api.ModMenuApi".equals(type.getName()))
            throw new LanguageAdapterException("Gateway Mod Menu adapter requires ModMenuApi");
        try {
            // The factory interface is found from the return type of the API method, so its name
            // never appears in this class.
            Class<?> factoryType = type.getMethod("getModConfigScreenFactory").getReturnType();
            Object factory = Proxy.newProxyInstance(factoryType.getClassLoader(), new Class<?>[]{factoryType}, (proxy, method, args) -> {
                // Only a create method with exactly one parameter builds a screen. Anything else,
                // such as Object methods or default methods, is handled by fallback.
                if (!method.getName().equals("create") || method.getParameterCount() != 1) return fallback(proxy, method, args);
                // The class is resolved on each create call with this adapter's class loader, and
                // initialized on first use. A wrong name fails here, at call time, not when the
                // entrypoint is made.
                Class<?> screen = Class.forName(value, true, getClass().getClassLoader());
                // The screen class needs a public constructor whose single parameter is exactly
                // the factory method's parameter type.
                Constructor<?> constructor = screen.getConstructor(method.getParameterTypes()[0]);
                return constructor.newInstance(args[0]);
            });
            Object entrypoint = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
                method.getName().equals("getModConfigScreenFactory") ? factory : fallback(proxy, method, args));
            return type.cast(entrypoint);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new LanguageAdapterException("Cannot create Gateway Mod Menu entrypoint", e);
        }
    }

    private static Object fallback(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods get fixed answers, and equals compares the proxies by identity.
        if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
            case "toString" -> "Gateway of Doom Mod Menu integration";
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == args[0];
            default -> throw new UnsupportedOperationException(method.toString());
        };
        // Default interface methods run their own body on the proxy. Abstract methods other than
        // the handled ones throw.
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        throw new UnsupportedOperationException(method.toString());
    }
}
