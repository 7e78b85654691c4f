package com.pelmelio.lfm2.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Profile;
import org.apache.maven.model.io.DefaultModelReader;

/**
 * Reads every POM as Gradle would resolve it for a JVM class path: a dependency of type aar
 * becomes a jar (the jar is made from the AAR by {@link AarWorkspaceReader}), and a
 * single-version range such as [1.12.1], which AndroidX uses to pin siblings, becomes the plain
 * version, so that a conflict between siblings can be settled by {@link HighestAndroidxSelector}.
 * {@link AarLifecycleParticipant} hands it to Maven's model processor.
 */
class AarModelReader extends DefaultModelReader {

    @Override
    public Model read(File input, Map<String, ?> options) throws IOException {
        return fix(super.read(input, options));
    }

    @Override
    public Model read(Reader input, Map<String, ?> options) throws IOException {
        return fix(super.read(input, options));
    }

    @Override
    public Model read(InputStream input, Map<String, ?> options) throws IOException {
        return fix(super.read(input, options));
    }

    private static Model fix(Model model) {
        List<Dependency> all = new ArrayList<>(model.getDependencies());
        if (model.getDependencyManagement() != null) {
            all.addAll(model.getDependencyManagement().getDependencies());
        }
        for (Profile profile : model.getProfiles()) {
            all.addAll(profile.getDependencies());
            if (profile.getDependencyManagement() != null) {
                all.addAll(profile.getDependencyManagement().getDependencies());
            }
        }
        for (Dependency dependency : all) {
            if ("aar".equals(dependency.getType())) {
                dependency.setType("jar");
            }
            String version = dependency.getVersion();
            if (version != null && version.matches("\\[[^,\\[\\]()]+\\]")) {
                dependency.setVersion(version.substring(1, version.length() - 1));
            }
        }
        return model;
    }
}
