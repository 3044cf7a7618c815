/*
 * Stand-in for DiffResult of the maker's "LTV detector" library, which cannot be had here.
 * Carries the outcome of DiffFinder.checkFile.
 */
package ch.glue.ltvdetector.diff;

import java.util.List;

/**
 * What changed in a PDF after the revision its widest signature covers.
 */
public class DiffResult {

    private final List<String> forbiddenDifferences;

    public DiffResult(final List<String> forbiddenDifferences) {
        this.forbiddenDifferences = forbiddenDifferences;
    }

    /**
     * @return true when every change after the signed revision is one an LTV update may make
     */
    public boolean areAllDifferencesAllowed() {
        return forbiddenDifferences.isEmpty();
    }

    /**
     * @return a description of each change that is not allowed
     */
    public List<String> getForbiddenDifferences() {
        return forbiddenDifferences;
    }
}
