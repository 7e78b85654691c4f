package com.pelmelio.lfm2.build;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.RepositoryUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.building.DefaultModelProcessor;
import org.apache.maven.model.building.ModelProcessor;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner;
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver;
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector;
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector;
import org.eclipse.aether.util.repository.ChainedWorkspaceReader;

/**
 * Sets up POM reading and the repository session before any project is read: AndroidX conflicts go to the highest
 * version, and a request for the jar of an AAR-packaged artifact is answered with a jar made from
 * the AAR.
 */
@Named("aar")
@Singleton
public class AarLifecycleParticipant extends AbstractMavenLifecycleParticipant {

    @Inject
    private RepositorySystem repositorySystem;

    @Inject
    private ModelProcessor modelProcessor;

    @Override
    public void afterSessionStart(MavenSession session) {
        DefaultRepositorySystemSession repositorySession =
                (DefaultRepositorySystemSession) session.getRepositorySession();
        // Every POM read from here on, the project's and its dependencies', goes through it.
        ((DefaultModelProcessor) modelProcessor).setModelReader(new AarModelReader());
        // Maven's own transformer, with the version selector swapped.
        repositorySession.setDependencyGraphTransformer(new ChainedDependencyGraphTransformer(
                new ConflictResolver(new HighestAndroidxSelector(), new JavaScopeSelector(),
                        new SimpleOptionalitySelector(), new JavaScopeDeriver()),
                new JavaDependencyContextRefiner()));
        AarWorkspaceReader aarReader = new AarWorkspaceReader(repositorySystem, repositorySession,
                repositorySystem.newResolutionRepositories(repositorySession,
                        RepositoryUtils.toRepos(session.getRequest().getRemoteRepositories())));
        repositorySession.setWorkspaceReader(
                ChainedWorkspaceReader.newInstance(aarReader, repositorySession.getWorkspaceReader()));
    }
}
