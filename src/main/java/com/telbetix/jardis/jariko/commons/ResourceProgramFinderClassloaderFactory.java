/*
 * Supplies the class loader that ResourceProgramFinder searches. newInstance creates the factory
 * class named by the jardis.resourcesClassLoaderFactory system property through its no-arg
 * constructor. When that property is unset, it falls back to the loader that loaded this factory
 * code.
 */
package com.telbetix.jardis.jariko.commons;

public interface ResourceProgramFinderClassloaderFactory {
    ClassLoader createClassLoader();

    static ResourceProgramFinderClassloaderFactory newInstance() {
        String property = System.getProperty("jardis.resourcesClassLoaderFactory");
        if (property != null) {
            try {
                return (ResourceProgramFinderClassloaderFactory) Class.forName(property)
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (Exception e) {
                // Covers a missing class, a missing no-arg constructor and a class that does not
                // implement this interface, since the cast is inside the try.
                throw new RuntimeException(e);
            }
        } else {
            return new ResourceProgramFinderClassloaderFactory() {
                @Override
                public ClassLoader createClassLoader() {
                    return getClass().getClassLoader();
                }
            };
        }
    }
}
