package com.pelmelio.lfm2.build;

import org.eclipse.aether.RepositoryException;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;
import org.eclipse.aether.util.graph.transformer.NearestVersionSelector;

/**
 * Settles version conflicts as Maven does (nearest wins), except for AndroidX, whose libraries are
 * released in lockstep and expect each other at the newest version asked for, as Gradle resolves
 * them: there the highest version wins.
 */
class HighestAndroidxSelector extends ConflictResolver.VersionSelector {

    private final NearestVersionSelector nearest = new NearestVersionSelector();

    @Override
    public void selectVersion(ConflictResolver.ConflictContext context) throws RepositoryException {
        nearest.selectVersion(context);
        ConflictResolver.ConflictItem winner = context.getWinner();
        if (winner == null || !winner.getNode().getArtifact().getGroupId().startsWith("androidx.")) {
            return;
        }
        for (ConflictResolver.ConflictItem item : context.getItems()) {
            if (item.getNode().getVersion() != null
                    && item.getNode().getVersion().compareTo(winner.getNode().getVersion()) > 0) {
                winner = item;
            }
        }
        context.setWinner(winner);
    }
}
