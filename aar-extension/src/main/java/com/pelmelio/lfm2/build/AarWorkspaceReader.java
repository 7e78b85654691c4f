package com.pelmelio.lfm2.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;

/**
 * Answers a request for the plain jar of an artifact whose POM says packaging aar with a jar made
 * of the AAR's classes.jar and libs/*.jar, plus its AndroidManifest.xml, R.txt and res/ under
 * aar/&lt;group&gt;/&lt;artifact&gt;/, where the app's build finds them to make R. The jar is
 * cached beside the .aar in the local repository. Every other request goes on as usual.
 */
class AarWorkspaceReader implements WorkspaceReader {

    private final WorkspaceRepository repository = new WorkspaceRepository("aar");
    private final RepositorySystem repositorySystem;
    private final RepositorySystemSession session;
    private final List<RemoteRepository> remoteRepositories;

    AarWorkspaceReader(RepositorySystem repositorySystem, RepositorySystemSession session,
                       List<RemoteRepository> remoteRepositories) {
        this.repositorySystem = repositorySystem;
        this.session = session;
        this.remoteRepositories = remoteRepositories;
    }

    @Override
    public WorkspaceRepository getRepository() {
        return repository;
    }

    @Override
    public List<String> findVersions(Artifact artifact) {
        return Collections.emptyList();
    }

    @Override
    public File findArtifact(Artifact artifact) {
        if (!"jar".equals(artifact.getExtension()) || !artifact.getClassifier().isEmpty()) {
            return null;
        }
        try {
            File pom = localFile(new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(),
                    "", "pom", artifact.getVersion()));
            if (!pom.isFile() || !new String(Files.readAllBytes(pom.toPath()), StandardCharsets.UTF_8)
                    .contains("<packaging>aar</packaging>")) {
                return null;
            }
            Artifact aarArtifact = new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(),
                    "", "aar", artifact.getVersion());
            // Resolving the .aar comes back here with extension aar, which is passed over above.
            File aar = repositorySystem.resolveArtifact(session,
                    new ArtifactRequest(aarArtifact, remoteRepositories, null)).getArtifact().getFile();
            File jar = new File(aar.getParentFile(),
                    artifact.getArtifactId() + "-" + artifact.getVersion() + "-aar.jar");
            synchronized (AarWorkspaceReader.class) {
                if (!jar.isFile()) {
                    writeJar(aar, jar, "aar/" + artifact.getGroupId() + "/" + artifact.getArtifactId() + "/");
                }
            }
            return jar;
        } catch (IOException | ArtifactResolutionException e) {
            // Left to the usual resolution, which reports the missing jar.
            return null;
        }
    }

    private File localFile(Artifact artifact) {
        return new File(session.getLocalRepository().getBasedir(),
                session.getLocalRepositoryManager().getPathForLocalArtifact(artifact));
    }

    private static void writeJar(File aar, File jar, String resourcePrefix) throws IOException {
        File temporary = new File(jar.getPath() + ".tmp");
        Set<String> written = new HashSet<>();
        try (ZipFile zip = new ZipFile(aar);
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temporary.toPath()))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream classes = new ZipInputStream(zip.getInputStream(entry))) {
                        for (ZipEntry inner; (inner = classes.getNextEntry()) != null; ) {
                            if (!inner.isDirectory() && written.add(inner.getName())) {
                                copy(classes, out, inner.getName());
                            }
                        }
                    }
                } else if (name.equals("AndroidManifest.xml") || name.equals("R.txt") || name.startsWith("res/")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        copy(in, out, resourcePrefix + name);
                    }
                }
            }
        }
        Files.move(temporary.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copy(InputStream in, ZipOutputStream out, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        in.transferTo(out);
        out.closeEntry();
    }
}
