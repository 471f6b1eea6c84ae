// Stand-in for Fabric Loader's language adapter: creates an entrypoint object from its value string.
package net.fabricmc.loader.api;

public interface LanguageAdapter {
    <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException;
}
