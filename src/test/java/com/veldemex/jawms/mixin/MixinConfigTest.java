/*
 * Cross-checks the late mixin config against the compiled classes. Every compiled class in the
 * mixin package that carries @Mixin with a class-literal target must be listed exactly once, under
 * "client" exactly when its first target's internal name contains "/client/". Every listed name
 * must also load. mixinTargets reads each class's @Mixin annotation with ASM, without loading the
 * class.
 */
package com.veldemex.jawms.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldemex.jawms.bootstrap.JawmsLateMixinLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class MixinConfigTest {
    @Test
    void theLateConfigListsEveryMixinOnceWithTheClientOnesUnderClient() throws Exception {
        // Only the loader's first config is checked.
        String name = new JawmsLateMixinLoader().getMixinConfigs().get(0);
        JsonObject config;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(name)) {
            config = new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals("com.veldemex.jawms.mixin", config.get("package").getAsString());
        assertTrue(config.get("required").getAsBoolean());
        assertEquals("JAVA_8", config.get("compatibilityLevel").getAsString());

        // Each compiled @Mixin class, and whether its target is a client class.
        TreeMap<String, Boolean> expected = new TreeMap<String, Boolean>();
        // The path starts at this test's output location and resolves a sibling classes folder,
        // where the main mixin classes are expected to be.
        File folder = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI())
                .toPath().resolve("../classes/com/veldemex/jawms/mixin").normalize().toFile();
        // Files without an @Mixin class target, including any nested classes, give an empty list
        // and are left out.
        for (File file : folder.listFiles()) {
            List<String> targets = mixinTargets(file);
            if (!targets.isEmpty()) {
                // Only the first target decides the section.
                expected.put(file.getName().replace(".class", ""), targets.get(0).contains("/client/"));
            }
        }
        TreeMap<String, Boolean> listed = new TreeMap<String, Boolean>();
        for (String section : new String[] {"mixins", "client"}) {
            for (JsonElement entry : config.getAsJsonArray(section)) {
                // A listed name that does not load fails the test with ClassNotFoundException.
                Class.forName("com.veldemex.jawms.mixin." + entry.getAsString());
                // put returns non-null for a name seen before, so a duplicate within a section or
                // across both sections fails.
                assertEquals(null, listed.put(entry.getAsString(), section.equals("client")), entry + " listed twice");
            }
        }
        // Equality covers both the set of names and each name's client flag.
        assertEquals(expected, listed);
    }

    private static List<String> mixinTargets(File classFile) throws IOException {
        final List<String> targets = new ArrayList<String>();
        // SKIP_CODE is used because only annotations are read.
        new ClassReader(Files.readAllBytes(classFile.toPath())).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    // Returning null skips every annotation other than @Mixin.
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        // Returning this sends each array element to visit below.
                        return this;
                    }

                    @Override
                    public void visit(String name, Object value) {
                        // Only class literals are collected. Targets given as strings are not Type
                        // values, so a mixin naming its targets only that way yields an empty
                        // list.
                        if (value instanceof Type) {
                            targets.add(((Type) value).getInternalName());
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return targets;
    }
}
