package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;

import net.jcip.annotations.Immutable;

/**
 * A request to apply a JSON patch to a JSON topic if a constraint is satisfied.
 */
@Immutable
public final class ApplyJSONPatchRequest {

    private final String path;
    private final String patch;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param patch the JSON patch
     * @param constraint the update constraint
     */
    public ApplyJSONPatchRequest(String path, String patch, UpdateConstraint constraint) {
        this.path = path;
        this.patch = patch;
        this.constraint = constraint;
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the JSON patch
     */
    public String getPatch() {
        return patch;
    }

    /**
     * @return the update constraint
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public String toString() {
        return "ApplyJSONPatchRequest[" + path + ", " + patch + ", " + constraint + "]";
    }
}
