package com.dortaria.diffusion.topics.collections;

import com.dortaria.diffusion.topics.tree.ServerTopicPathUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link PathFilter} built from regions. Each region is a path and its descendants, less some excluded descendants
 * and their own descendants.
 */
@NotThreadSafe
public final class PathFilterImpl implements PathFilter {

    private final List<Region> theRegions = new ArrayList<>();

    /**
     * Include a region.
     *
     * @param path the path at the top of the region
     * @param excludedPaths descendants that are excluded from the region with their own descendants
     */
    public void include(String path, Set<String> excludedPaths) {
        theRegions.add(new Region(path, excludedPaths));
    }

    /**
     * @return whether no region has been included
     */
    public boolean isEmpty() {
        return theRegions.isEmpty();
    }

    @Override
    public boolean test(String path) {
        for (Region region : theRegions) {
            if (region.contains(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return theRegions.toString();
    }

    private static final class Region {
        private final String thePath;
        private final Set<String> theExcludedPaths;

        Region(String path, Set<String> excludedPaths) {
            thePath = path;
            theExcludedPaths = excludedPaths;
        }

        boolean contains(String path) {
            if (!ServerTopicPathUtilities.isEqualToOrParentOf(thePath, path)) {
                return false;
            }
            for (String excluded : theExcludedPaths) {
                if (ServerTopicPathUtilities.isEqualToOrParentOf(excluded, path)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return thePath + " less " + theExcludedPaths;
        }
    }
}
