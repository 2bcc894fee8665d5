// Stands in for Fabric Loader's mixin setup: a Java agent that applies the mixin configs of fabric.mod.json with the real Mixin.
package net.fabricmc.loader.impl.mixin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    /** Classes of the JDK, of Mixin and its libraries, and of this agent are never passed to Mixin. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "com/google/gson/",
        "net/fabricmc/loader/impl/mixin/"
    };

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        service.phases.accept(MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(service.transformerFactory.createTransformer()));
    }

    /** The mixin config names listed under "mixins" in the classpath's fabric.mod.json (names or {"config": name}). */
    private static List<String> mixinConfigs() throws Exception {
        List<String> configs = new ArrayList<>();
        // Only the first fabric.mod.json that the system class loader finds is read. The mixin
        // configs of other mods on the class path therefore go unapplied, where Fabric Loader
        // applies the configs of every mod.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("fabric.mod.json")) {
            if (in == null) return configs;
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!mod.has("mixins")) return configs;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // An object entry's environment field is ignored, so configs meant only for the
                // server are applied too. Fabric Loader applies only the configs meant for the
                // running side.
                configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        return configs;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || redefined != null || className == null) return null;
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            return result == bytes ? null : result;
        } catch (Throwable e) {
            // The JVM drops what a transformer throws and loads the class unchanged: say why.
            System.err.println("[mixin] could not transform " + name);
            e.printStackTrace();
            return null;
        }
    }
}
