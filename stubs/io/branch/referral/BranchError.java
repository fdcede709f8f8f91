/*
 * Stand-in for the Branch SDK's BranchError (io.branch.referral): why a link could not be made.
 */
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
