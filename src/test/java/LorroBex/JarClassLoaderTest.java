/*
 * Writes a jar holding only the compiled StringPair class, then checks JarClassLoader against it.
 * The loader must define that class itself, return the same class on a second load, and hand other
 * names to its parent. Unknown names must raise ClassNotFoundException, and an absent jar file
 * must fail at construction.
 */
package LorroBex;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarClassLoaderTest {

    @Test
    void definesJarClassesItselfAndDelegatesOthers(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("pair.jar");
        // The class bytes come from the test classpath and are stored under their package path,
        // where the loader looks them up by class name.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
                InputStream in = StringPair.class.getResourceAsStream("/LorroBex/StringPair.class")) {
            out.putNextEntry(new JarEntry("LorroBex/StringPair.class"));
            in.transferTo(out);
        }
        JarClassLoader loader = new JarClassLoader(jar.toString(), getClass().getClassLoader());
        Class<?> pair = loader.loadClass("LorroBex.StringPair");
        assertSame(loader, pair.getClassLoader());
        // A class defined by another loader is a different Class object even with the same name,
        // which shows the loader took it from the jar and did not ask its parent.
        assertNotSame(StringPair.class, pair);
        assertSame(pair, loader.loadClass("LorroBex.StringPair"));
        // Sized is not in the jar, so the parent's class comes back.
        assertSame(Sized.class, loader.loadClass("LorroBex.Sized"));
        assertSame(String.class, loader.loadClass("java.lang.String"));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("LorroBex.NoSuchClass"));
        // A missing jar path fails in the constructor with an IOException, here with no parent
        // given.
        assertThrows(IOException.class, () -> new JarClassLoader(dir.resolve("missing.jar").toString(), null));
    }
}
